/*
 * Runs a database element search and wraps each result record in a CmsBasicElement inside a
 * container. The element types are fixed at construction, from a comma string or from a set.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.swing.CmsBasicElementContainer;

import java.util.Set;

public class CmsBasicSearch extends CmsSqlSearch
{
    private CmsBasicElement selected;
    
    CmsBasicElementContainer container;
    
    public CmsBasicSearch(CmsApplication app, CmsUser u, String elementtypes)
    {
        super(app, u);
        container = new CmsBasicElementContainer();
        setElementtypes(elementtypes);
    }
    
    public CmsBasicSearch(CmsApplication app, CmsUser u, Set<String> elementtypes)
    {
        super(app, u);
        setElementtypes(elementtypes);
    }
    
    
    /** 
     * Führt die Suche aus und liefert die gefundenen Elemente
     */
    public CmsBasicElementContainer getBasicElementContainer()
    {
        // Each call builds a new container and replaces the previous one, so results never pile up
        // across calls.
        container = new CmsBasicElementContainer();
        // Calls runSearch() directly rather than search(), so the sql, error flag and search time
        // kept by CmsSearch are not updated by this path.
        for(DataRecord rec : runSearch().getResult())
        {
            container.add(new CmsBasicElement(rec));
        }
        return container;
    }
    
    
}
