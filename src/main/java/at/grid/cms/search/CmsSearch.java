/*
 * Holds the settings shared by database element searches: language, trash mode, element types and
 * sort order. Subclasses supply the query through runSearch(). Callers configure the search
 * through the setters and then call search(). search() times the run, attaches the user to the
 * result, and copies the result's sql and error flag into this object for later reads. clear()
 * resets the query settings between runs.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.SearchResult;
import at.grid.util.Util;

import java.util.Date;
import java.util.Set;

/** 
 * Klasse für die ELEMENT-SUCHE per Datenbank 
 */
public abstract class CmsSearch
{
    // Keine Angabe der Trash-Suche: nur elemente suchen, die nicht in trash sind
    public final static int NOTRASHONLY  = 1;
    
    // ausschließlich im TRASH suchen
    public final static int TRASHONLY    = 2;
    
    // im Trash und außerhalb suchen 
    public final static int IGNORETRASH  = 3;
    
    protected CmsApplication app;
    protected CmsUser user;
    
    // Sprache der Suche
    protected String lang;
    
    // Soll auch der Trash durchsucht werden
    protected int trashSearch = NOTRASHONLY;
    
    // Elementtype oder Liste von Elementtypen (kommasepariert)
    protected String elementtypes;
    
    // Sortierung für die Suche (null: keine Angabe)
    protected String sort = null;

    String sql;
    
    // Hat die Suche einen Fehler gehabt
    protected boolean error = false;
    
    private long searchtime;
    
    public CmsSearch(CmsApplication app, CmsUser u)
    {
        this.app    = app;
        user        = u;
    }
    
    public void clear()
    {
        // Sort, error and search time survive clear(), so a later search keeps the previous sort
        // unless it is set again.
        trashSearch         = NOTRASHONLY;
        lang                = null;
        elementtypes        = null;
        sql                 = null;
    }
    
    public CmsApplication getApplication()
    {
        return app;
    }
    
    public CmsUser getUser()
    {
        return user;
    }
    
    public String getLang()
    {
        return lang;
    }
    
    public void setLang(String lang)
    {
        this.lang = lang;
    }
    
    public boolean doSearchTrashOnly()
    {
        return trashSearch == TRASHONLY;
    }

    public boolean doSearchNoTrashOnly() 
    {
        return trashSearch == NOTRASHONLY;
    }
    
    public void setSearchTrash(boolean searchTrash)
    {
        // Only TRASHONLY or NOTRASHONLY can be chosen here; IGNORETRASH can only be set through
        // setIgnoreTrash().
        if(searchTrash)
            trashSearch = TRASHONLY;
        else
            trashSearch = NOTRASHONLY;
    }
    
    public void setIgnoreTrash()
    {
        trashSearch = IGNORETRASH;
    }

    public void setElementtypes(String elementtypes)
    {
        this.elementtypes = elementtypes;
    }

    public void setElementtypes(Set<String> elementtypes)
    {
        this.elementtypes = Util.toString(elementtypes);
    }

    public String getSort()
    {
        return sort;
    }

    public void setSort(String sort) 
    {
        this.sort = sort;
    }
    
    public String getSql()
    {
        return sql;
    }
    
    public boolean hasError()
    {
        return error;
    }
    
    public long getSearchTime()
    {
        return searchtime;
    }
    
    /**
     * Implemented by subclasses to build and execute the query; callers should go through search()
     * so timing, sql and error are recorded.
     */
    protected abstract SearchResult runSearch();
    
    public SearchResult search()
    {
        long time1 = new Date().getTime();
        SearchResult r = runSearch();
        // The user is attached here on every result, so runSearch implementations need not set it.
        r.setUser(getUser());
        sql             = r.getSql();
        error           = r.hasError();
        // Elapsed wall-clock milliseconds around runSearch(), e.g. a start of 1000 and an end of
        // 1250 give 250.
        searchtime      = new Date().getTime() - time1;
        
        return r;
    }
}
