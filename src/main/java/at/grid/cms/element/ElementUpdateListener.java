package at.grid.cms.element;

/**
 * Listener that is notified when an element has been updated.
 */
public interface ElementUpdateListener {
    
    public void elementUpdated(CmsElement element);
    
}
