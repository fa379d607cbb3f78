/*
 * Checked exception used to report that permission was denied.
 */
package at.grid.cms.content;

/**
 * Permission denied Exception
 */
public class PermissionException extends Exception {
    public PermissionException() {
    }

    public PermissionException(String msg) {
        super(msg);
    }
}
