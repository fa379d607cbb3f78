package at.grid.cms.element;

/**
 * Read-only view of an element's id, owner, creator and access levels.
 */
public interface CmsElementPermission {

    /**
     * @return the id
     */
    public long getId() ;

    /**
     * @return the owner
     */
    public long getOwnerId();

    /**
     * @return the creator
     */
    public long getCreatorId();

    public long getReadAccess();

    public long getWriteAccess();
}
