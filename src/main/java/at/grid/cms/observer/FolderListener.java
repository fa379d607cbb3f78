/*
 * Callback contract for code notified when a watched folder gains files.
 */
package at.grid.cms.observer;

import java.util.ArrayList;

public interface FolderListener
{
    /**
     * Neue Files entdeckt
     */
    public void onNewFiles(FolderObserver f, ArrayList<String> newfiles);
    
}
