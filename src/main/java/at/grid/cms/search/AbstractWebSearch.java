package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.servlet.CmsRequest;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.DataStorage;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Web list search that turns request parameters into a CmsSqlSearch. It keeps the result rows and
 * builds the HTML info, sort and export links around them. Subclasses usually override
 * getElementtype() and getAttributes(), or the create steps.
 */
public abstract class AbstractWebSearch
{
    private CmsSqlSearch search;
    
    private CmsApplication app;
    private CmsUser user;
    
    // Schon 1 mal nach dieser Search gesucht ?
    private boolean runsearch = false;

    private ArrayList<String>  searchcriteria = new ArrayList<>();
    protected List<DataRecord> result         = new ArrayList<>();
    private ArrayList<String>  errors         = new ArrayList<>();

    public String sortfield          = "meta_title";
    public String sortdirection      = "ASC";
    
    // Vom statischen ContextPath z.B.: /cms
    private String urlprefix   = "";
    
    private String requesturl = "";
    
    // Der Request selbst: um die original-parameter abzufragen
    protected CmsRequest request = null;
    
    // baseurl ist die URL ohne Request-URI und ohne Parameter,
    // enthält also nur Schema, Servername und Port
    private String baseurl;
    
    private ArrayList<ListColumn> columns = new ArrayList<>();
    
    protected boolean showSort           = true;
    protected boolean showSearchcriteria = true;
    
    protected boolean autosearch = false;
    
    public AbstractWebSearch(CmsApplication app, CmsUser u)
    {
        this.app      = app;
        user          = u;
    }
    

    /**
     * Only one action runs per request, checked in this order: reset, then resort, then a new
     * search. Resort needs an earlier search because it reuses the select and where built by that
     * search (after reset() they are built again from the resort request).
     */
    public final void initialise(CmsRequest req)
    {
        // Die URL
        urlprefix   = req.getContextPath();
        requesturl  = req.getRequest().getRequestURI();

        String url  = req.getRequest().getRequestURL().toString();
        // Cutting the request URI off the full URL leaves scheme, host and port. A URL ending in
        // /cms/list with the URI /cms/list keeps only what comes before it.
        baseurl = url.substring(0, url.length()-requesturl.length());
        
        // Reset Request
        if(req.hasParameter("reset"))
        {
            reset();
        }
        else
        // Resort
        if(req.hasParameter("resort"))
        {
            if(didSearch())
            {
                // after reset() (request is null) the search needs its select and where again
                if(request == null)
                {
                    createSelect(req);
                    createWhere(req);
                }
                setSort(req);
                runSearch();
            }
            else
            {
                addError("Neue Sortierung erst nach erstmaliger Suche möglich");
            }
        }
        else
        // Dann Suche
        if(req.hasParameter("runsearch") || doAutosearch())
        {
            // Kept so later getParameter calls read this request; a resort keeps the request from
            // the last search.
            request = req;// Parameter übernehmen

            // Parameterwerte, Searchbegriffe der letzten Suche löschen
            getSearch().clear();
            searchcriteria.clear();
            errors.clear();

            // Fehler- bzw. Ergebnislisten löschen
            result.clear();

            // Layout löschen
            columns.clear();

            // Sort, select and where are all set on the same search object, and the layout is
            // built before the query runs.
            setSort(req);
            createSelect(req);
            createWhere(req);
            createTableLayout(req);
            runSearch();
            runsearch    = true;
        }
    }
    
    protected void runSearch()
    {
        // Replaces the list instead of filling it, so a list obtained earlier from getResult()
        // keeps the old rows.
        result = getSearch().search().getResult();
    }
    
    public void setSort(CmsRequest req)
    {
        // Without a sort value the default order is used. sortfield and sortdirection keep their
        // previous values, and getSortInfo and getSortLink go on showing them.
        if(!req.hasParameterValue("sort"))
        {
            // Default-Sortierung
            getSearch().setSort(getDefaultSort());
        }
        else
        {
            sortfield       = req.getParameter("sort", "meta_title");
            sortdirection   = req.getParameter("sortdirection", "ASC");

            // Nur Feldnamen und ASC/DESC in die Sortierung übernehmen
            if(sortfield == null || !sortfield.matches("[A-Za-z0-9_.]+"))
                sortfield = "meta_title";
            if(!"ASC".equalsIgnoreCase(sortdirection) && !"DESC".equalsIgnoreCase(sortdirection))
                sortdirection = "ASC";

            getSearch().setSort(sortfield + " " + sortdirection);
        }
    }
    
    protected String getDefaultSort()
    {
        return "meta_title ASC";
    }
    
    protected boolean doAutosearch()
    {
        return autosearch;
    }
    
    /**
     * Standard: nur -einen- Elementtype durchsuchen festlegen
     * baut select und search  per Default ganz einfach wie folgt auf:
     * -Immer: die Meta-Felder
     * -Dann:  alle angegebenen Attribute (in getAttributes() )
     */
    protected void createSelect(CmsRequest req)
    {
        getSearch().addSelectMeta();

        // Needs both an element type and an attribute list; otherwise only the meta fields are
        // selected. Each comma-separated name is looked up on the default element of that type.
        if(getAttributes() != null && getElementtype() != null)
        {
            CmsElement ele = getApplication().getDefaultElement(getElementtype());
            for(String att : getAttributes().split(","))
            {
                getSearch().addSelectAttribute(ele.getAttribute(att));
            }
        }
    }

    /**
     * Standard: nur -einen- Elementtype durchsuchen
     */
    protected void createWhere(CmsRequest req)
    {
        if(getElementtype() != null)
            getSearch().setElementtypes(getElementtype());
    }

    /**
     * Standard: Tabelle entsprechend der getAttributes() anlegen
     */
    protected void createTableLayout(CmsRequest req)
    {
        // For "title,date" this gives column title with template {title}, linked via meta_id, and
        // column date with template {date}.
        if(getAttributes() != null && getElementtype() != null)
        {
            boolean first = true;
            for(String att : getAttributes().split(","))
            {
                if(first)
                {
                    addColumn(att , "{"+att+"}").setLink(att, "meta_id");
                }
                else
                {
                    addColumn(att , "{"+att+"}");
                }
                first = false;
            }
        }
    }

    /**
     * Liste aller anzuzeigenden Attribute, durch Beistrich getrennt, für das Tabellenlayout
     */
    protected String getAttributes()
    {
        return null;
    }

    /**
     * Welcher Elementtype wird durchsucht?
     */
    protected String getElementtype()
    {

        return null;
    }
    
    public CmsApplication getApplication()
    {
        return app;
    }
    
    public CmsUser getUser()
    {
        return user;
    }
    
    public void setRequestUrl(String url)
    {
        requesturl = url;
    }

    public void setUrlPrefix(String url)
    {
        urlprefix = url;
    }
    
    public String getUrlprefix()
    {
        return urlprefix;
    }
    
    public String getBaseURL()
    {
        return baseurl;
    }
    
    protected DataStorage getDatastorage()
    {
        return getApplication().getDatastorage();
    }
    
    /**
     * Created lazily. reset() drops it so the next call builds a fresh one, and no SQL from the
     * old search survives.
     */
    protected CmsSqlSearch getSearch()
    {
        if(search == null)
        {
            search = new CmsSqlSearch(getApplication(), getUser(), searchMultipleElementTypes());
        }
        return search;
    }
    
    public String getSearchSql()
    {
        return getSearch().getSql();
    }

    /**
     * Default <code>false</code>: Jede searchsuche durchsucht nur einen elementtype!
     */
    protected boolean searchMultipleElementTypes()
    {
        return false;
    }
    
    public List<DataRecord> getResult()
    {
        return result;
    }
    
    /**
     * true, wenn result noch leer
     */
    public boolean isEmpty()
    {
        return result.isEmpty();
    }
    
    /** 
     * Wurde schon ein Searchrequest mit 
     * runsearch durchgeführt?
     */
    public boolean didSearch()
    {
        return runsearch;
    }

    /**
     * einen Parameterwert des request beziehen
     */
    public String getParameter(String param, String defaultvalue)
    {
        // Before the first search and after reset() there is no request, so the default is
        // returned.
        if(request == null)
            return defaultvalue;
        return request.getParameter(param, defaultvalue);
    }

    /**
     * Eine Liste von Parametern des Requests beziehen (für Mehrfachparameter)
     */
    public ArrayList<String> getParameters(String param)
    {
        if(request == null)
            return new ArrayList<>();
        return request.getParameters(param);
    }

    /**
     * Eine Liste von Parametern des Requests beziehen (für Mehrfachparameter mit Default-Wert)
     */
    public ArrayList<String> getParameters(String param, String defaultvalue)
    {
        // The default is wrapped in a one-element list, even when it is null.
        ArrayList<String> defval = new ArrayList<>();
        defval.add(defaultvalue);
        
        if(request == null)
            return defval;
        
        if(request.hasParameter(param))
            return request.getParameters(param);
        else
            return defval;
    }

    /**
     * Eine Liste von Parametern des Requests beziehen (für Mehrfachparameter mit Default-Wert)
     */
    public ArrayList<String> getParameters(String param, ArrayList<String> defaultvalue)
    {
        if(request == null)
            return defaultvalue;
        
        if(request.hasParameter(param))
            return request.getParameters(param);
        else
            return defaultvalue;
    }

    /**
     * einen Parameter des request prüfen: wurde er im request übergeben UND hatte er einen Wert z.B. ?param=1?
     */
    public boolean hasParameterValue(String param)
    {
        if(request == null)
            return false;
        return request.hasParameterValue(param);
    }
    
    public boolean doShowSearchcriteria()
    {
        return showSearchcriteria;
    }
    
    public boolean doShowSort()
    {
        return showSort;
    }
    
    /**
     * Criteria, errors, columns and runsearch stay as they are; only the request, the search
     * object and the rows go.
     */
    public void reset()
    {
        // Sortierung bleibt unverändert (bei Reset)

        request = null;
        
        // neue Suche anlegen, damit keine alte SQL erhalten bleibt
        search = null;
        
        result.clear();
    }
    
    /** 
     * Summe über Einzelwerte in einer Liste, z.B. für Suchresultate
     */
    public double getSum(String field)
    {
        double sum = 0;
        if(getResult() == null)
            return sum;
        for(DataRecord rec : getResult())
        {
            // Records with an empty field are skipped; the others add their value as float.
            if(!rec.isEmpty(field))
                sum += rec.getFloat(field);
        }
        return sum;
    }
    
    public String getSumAsString(String field, NumberFormat format)
    {
        double s = getSum(field);
        // A total of zero gives an empty string instead of a formatted 0. This includes no rows,
        // only empty fields, or values that cancel out.
        if(s == 0)
            return "";
        return format.format(s);
    }
    
    /** 
     * Eine Info über die Suchkriterien in die searchlist hinzufügen
     */
    protected void addSearchCriteria(String s)
    {
        searchcriteria.add(s);
    }
    
    /**
     * Liste der hinzugefügten searchinfos (für spätere Ausgabe)
     */
    public ArrayList<String> getSearchCriteria()
    {
        return searchcriteria;
    }
    
    /** 
     * Einen Fehler in die searcherrors hinzufügen
     */
    protected void addError(String s)
    {
        errors.add(s);
    }
    
    /**
     * Liste der hinzugefügten Errors (für spätere Ausgabe)
     */
    public ArrayList<String> getErrors()
    {
        return errors;
    }
    
    public boolean hasErrors()
    {
        return !getErrors().isEmpty();
    }
    
    /**
     * Info über Anzahl der Treffer etc. in HTML
     */
    public String getSearchInfo()
    {
        StringBuilder sb = new StringBuilder();
        Locale loc = getUser().getCurrentLocale();
        sb.append(app.getResourceText("app.searchinfo.numberofresults", loc)).append(": <b>");
        if(getResult() != null)
            sb.append(getResult().size());
        else
            sb.append("-");
        sb.append("</b>").append("&nbsp;&nbsp;&nbsp;");
        sb.append(app.getResourceText("app.searchinfo.searchtime", loc)).append(": ").append(getSearch().getSearchTime()).append("&nbsp;&nbsp;&nbsp;");

        return sb.toString();
    }
    
    public String getDownloadLinks()
    {
        return getDownloadLinks("xls,pdf");
    }
    
    /** Export-Links in HTML
     *  @param exportTypes festlegen welche Typen nutzbar sind
     */
    public String getDownloadLinks(String exportTypes)
    {
        StringBuilder sb = new StringBuilder();
        Locale loc = getUser().getCurrentLocale();
        sb.append(app.getResourceText("app.searchinfo.download", loc)).append(":  ");
        // Each link needs both the application property set to "true" and its type in exportTypes,
        // matched as a substring. The topic text comes from the resource key app.topic plus the
        // simple class name.
        if("true".equalsIgnoreCase(getApplication().getProperty("web.export.xls", "false")) && exportTypes.indexOf("xls") >= 0)
        {
            sb.append("<a href=\"").append(app.getServletUrl()).append("export?exporttype=excel&topic="+getApplication().getResourceText("app.topic."+getClass().getSimpleName(), loc)+"\">").append("<img border=\"0\" src=\"").
                append(app.getResourceUrl()).append("icons/excel.gif\" /></a> "); 
        }
        if("true".equalsIgnoreCase(getApplication().getProperty("web.export.pdf", "false")) && exportTypes.indexOf("pdf") >= 0)
        {
            sb.append("<a href=\"").append(app.getServletUrl()).append("export?exporttype=pdf&topic="+getApplication().getResourceText("app.topic."+getClass().getSimpleName(), loc)+"\" > ").
                    append("<img border=\"0\" src=\"").append(app.getResourceUrl()).append("icons/pdf.gif\"> </a>"); 
            sb.append("&nbsp;&nbsp;&nbsp;");
        }
        return sb.toString();
    }
    
    /**
     * Info über die aktuelle Sort-Einstellung (Welches Feld?, Aufwärts..)
     */
    public String getSortInfo()
    {
        StringBuilder sb = new StringBuilder();
        Locale loc       = getUser().getCurrentLocale();
        
        sb.append(app.getResourceText("app.sort.intro", loc));
        // The default field shows as "Standard"; other fields use the key app.list plus the class
        // name plus the field.
        if(sortfield.equals("meta_title"))
            sb.append("\n").append("Standard");
        else
            sb.append("\n").append(getApplication().getResourceText("app.list."+getClass().getSimpleName()+"."+sortfield, loc));
        sb.append(" ").append(app.getResourceText("app.sort.direction."+sortdirection, loc));
        
        return sb.toString();
        
    }
    
    /** 
     * Generiert einen Link für das Resorting nach newsort
     */
    public String getSortLink(String newsort)
    {
        String newdirection = "ASC";
        // Any other field starts with ASC.
        if(newsort.equals(sortfield))  // Nochmal nach dem selben Tabellenfeld, also Richtung wechseln
            newdirection = "ASC".equalsIgnoreCase(sortdirection) ? "DESC" : "ASC";
        return requesturl + "?resort&sort="+newsort+"&sortdirection="+newdirection;
    }
    
    public String getRedirectLink(String newsort, String sortdirection)
    {
        return requesturl + "?resort&sort="+newsort+"&sortdirection="+sortdirection;
    }
    
    /**
     * Info über die Suchkriterien selbst
     */
    public String getCriteriaInfo()
    {
        StringBuilder sb = new StringBuilder();
        Locale loc       = getUser().getCurrentLocale();
        
        sb.append(getApplication().getResourceText("app.search.criteria", loc)).append(":");
        for(String s : getSearchCriteria())
        {
            sb.append("\n").append(s);
        }
        
        return sb.toString();
    }
    
    /**
     * Info über die Fehler der Suche
     */
    public String getErrorInfo()
    {
        StringBuilder sb = new StringBuilder();
        Locale loc       = getUser().getCurrentLocale();
        
        sb.append(getApplication().getResourceText("app.search.errors", loc)).append(": ");
        for(String s : getErrors())
        {
            sb.append("\n").append(s);
        }
        
        return sb.toString();
    }
    
    // ----------------- Spalten für die Ausgabe --------
    
    public ListColumn addColumn(ListColumn col)
    {
        if(columns == null)
            columns = new ArrayList<>();
        columns.add(col);
        return col;
    }
    
    /**
     * Gibt alle im Web anzuzeigenden Spalten dieses Tables zurück
     */
    public ArrayList<ListColumn> getColumns()
    {
        return columns;
    }
    
    public int getColumnCount()
    {
        if(columns == null)
            return 0;
        return columns.size();
    }
    
    public ListColumn addColumn(String code, String template)
    {
        ListColumn c = new ListColumn(code, template, this);
        addColumn(c);
        return c;
    }

    public ListColumn addColumn(String code, String template, int size, boolean outputVisibilty)
    {
        ListColumn c = new ListColumn(code, template, size, this, outputVisibilty);
        addColumn(c);
        return c;
    }

    public ListColumn addColumn(String code, String template, String name)
    {
        ListColumn c = new ListColumn(code, template, name, this);
        addColumn(c);
        return c;
    }

    
    
    /**
     * @return the sortfield
     */
    public String getSortfield() {
        return sortfield;
    }
    
    /**
     * hat die Resultatliste Felder die summiert werden? 
     */
    public boolean hasSumFields()
    {
        for(ListColumn col : columns)
            if(col.sumField != null)
                return true;
        return false;
    }
}
