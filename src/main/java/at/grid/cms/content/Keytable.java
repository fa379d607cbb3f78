/*
 * Holds one keytable in memory and mirrors it to the data storage of a CmsApplication. A keytable
 * is a coded list of ID/term pairs, kept once per language. The constructor fills it through
 * initialise() and load(), or has the application create the tables when they are missing. Edits
 * go through addTerm, addOrReplaceTerm, moveUp, moveDown and remove, and only save() writes them
 * back to storage. Many lookups read just the list the HashMap yields first, so they rely on every
 * language list holding the same IDs in the same order. The table can also be rendered as HTML
 * select or edit forms and exported to or imported from XML.
 */
package at.grid.cms.content;

import at.grid.cms.CmsApplication;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Keytable {
    
    private CmsApplication app;
    /**
     * Code of the table, used both for the storage table name "tkey"+code and as prefix or suffix
     * of its column names, for example id<code>, <code>term, <code>sort and <code>color in load().
     */
    private String keycode;
    /**
     * Display names of the table per language, keyed by the language exactly as passed in, not
     * lowercased, and not emptied by clear().
     */
    private HashMap<String, String> name;
    /**
     * Records per language, keyed by the lowercased language code; list order is the display order
     * used by getIndex, moveUp and moveDown.
     */
    private HashMap<String,ArrayList<KeytableRecord>> keytable;
    /**
     * Highest ID seen by load, addTerm or addOrReplaceTerm, or -1 when none; getNextId counts up
     * from it.
     */
    private long lastId;
    
    public Keytable(CmsApplication app, String keycode) {
        this.app = app;
        this.keycode = keycode;
        // Set before initialise() so that load() can raise it from the stored IDs.
        this.lastId = -1;
        initialise();
    }

    public CmsApplication getApplication() {
        return app;
    }
    
    /**
     * Re-runs initialise() when the storage table has gone, which replaces both maps and so drops
     * any unsaved terms and names.
     */
    public void verify() {
        if(!this.app.getDatastorage().hasTable("tkey"+this.keycode)) {
            this.initialise();
        }
    }
    
    /**
     * Fresh maps come first, so a keytable whose tables are just being created stays empty instead
     * of holding stale data.
     */
    private void initialise() {
        this.name = new HashMap<String, String>();
        this.keytable = new HashMap<String,ArrayList<KeytableRecord>>();
        
        if(!this.app.getDatastorage().hasTable("tkey"+this.keycode)) {
            try {
                // A newly created table holds no rows, so load() is skipped; if creation fails the
                // error is logged and load() still runs.
                this.app.createDatabaseKeytables(this);
                return;
            } catch (SQLException ex) {
                getApplication().getLogger().log(Level.SEVERE,"Cannot create keytable '"+keycode+"': "+ex.getMessage(),ex);
            }
        }
        load();
    }
        
    /**
     * Rebuilds the maps from storage: each row whose language is one of the application languages
     * becomes a record in that language's list. Colour is set only when its column is not empty.
     */
    public void load() {
        this.name.clear();
        this.keytable.clear();
        ArrayList<String> languages = app.getLanguages();
        int countitem = 0;
        // read data
        SearchResult dq = getApplication().getDatastorage().getKeytable(keycode); 
        for(DataRecord row : dq.getResult()) {
            String lang = row.get("lang");
            // Rows in languages the application does not list are dropped, so they never reach the
            // maps.
            if(languages.contains(lang)) {
                KeytableRecord rec = new KeytableRecord(row.getLong("id"+this.keycode),row.get(this.keycode+"term"),row.getInt(this.keycode+"sort"));
                if(!row.isEmpty(this.keycode + "color")) {
                    rec.color = row.getInt(this.keycode + "color");
                }
                if(rec.id > this.lastId) {
                    this.lastId =rec.id;
                }                
                // Keys are lowercased here and in every lookup, so "DE" and "de" share one list.
                ArrayList<KeytableRecord> tbl = this.keytable.get(lang.toLowerCase());
                if(tbl==null) {
                    tbl = new ArrayList<KeytableRecord>();
                    this.keytable.put(lang.toLowerCase(), tbl);
                }
                tbl.add(rec);
                countitem++;
            }
        }
        // make sure all languages are existing
        for(String l : languages) {
            if(!this.keytable.containsKey(l.toLowerCase())) {
                ArrayList<KeytableRecord> tbl = new ArrayList<KeytableRecord>();
                this.keytable.put(l.toLowerCase(), tbl);
            }
        }
        
        // read keytable names
        List<DataRecord> rows = this.getApplication().getDatastorage().getKeytableNames(this.keycode).getResult(); 
        for(DataRecord row : rows) {
            this.addName(row.getString("lang"), row.getString("term"));
        }
        
    }
    
    /**
     * Replaces the terms with the items of a <keytable> element, adds its <name> entries and then
     * saves. Items whose id attribute is not a whole number are skipped without a message. Names
     * already held stay unless overwritten by the same language.
     */
    public void initialise(Element et) {
        clear();
        remove(lastId);
        List<Element> items = et.getChildren("item");
        for(Element item : items) {
            // keytable data
            try {
                this.addTerm(item.getAttribute("id").getLongValue(), item.getAttributeValue("lang"), item.getAttributeValue("term"),item.getAttributeValue("color"));
            } catch (DataConversionException e) {
            }               
        }
        
        // keytable name
        items = et.getChildren("name");
        for(Element item : items) {
            this.addName(item.getAttributeValue("lang"), item.getAttributeValue("term"));
        }
        
        // save it to database
        this.save();
        
    }
    
    /**
     * Empties only the records and resets lastId; the names map is kept.
     */
    public void clear() {
        this.keytable.clear();
        lastId = -1;
    }
    
    public ArrayList<String> getLanguages() {
        return this.app.getLanguages();
    }
    
    /**
     * The language is stored as given, so getName and hasName must be called with the same
     * spelling, for example "de", not "DE".
     */
    public void addName(String lang, String term) {
        this.name.put(lang, term);
    }
    
    /**
     * Falls back to the table code when no name exists for the language, so the result is never
     * null for a stored code.
     */
    public String getName(String lang) {
        String term = this.name.get(lang);
        if(term==null) {
            return this.getCode();
        }
        else {
            return term;
        }
    }
    
    public String getName() {
        return getName("de");
    }
    
    public boolean hasName(String lang) {
        return (this.name.get(lang)!=null);
    }
    
    /**
     * Adds a term without colour; same rules as the four-argument version.
     */
    public KeytableRecord addTerm(long id, String lang, String term) {
        return addTerm(id,lang,term,null);
    }
    
    /**
     *
     * @param id        ID 
     * @param lang      Language 
     * @param term      term
     * @param color     color as integer text
     * @return          the new record or null if the ID is already in use
     */
    public KeytableRecord addTerm(long id, String lang, String term, String color) {
        // Creates the list for a new language, so a term in an unconfigured language still gets
        // stored.
        ArrayList<KeytableRecord> tbl = this.keytable.get(lang.toLowerCase());
        if(tbl==null) {
            tbl = new ArrayList<KeytableRecord>();
            this.keytable.put(lang.toLowerCase(), tbl);
        }
        // search max sort+test duplicate id
        int sort = 0;
        for(KeytableRecord rec : tbl){
            if(rec.id==id) {
                getApplication().getLogger().log(Level.SEVERE,"ID "+id+" already in use in keytable '"+this.keycode+"'");
                return null;
            }
            if(rec.sort>sort) {
                sort= rec.sort;
            }
        }
        // The new record goes to the end with the largest sort plus one: with sorts 1, 2 and 5 it
        // gets 6, and in an empty list it gets 1.
        KeytableRecord rec = new KeytableRecord(id,term,sort+1);
        if(color!=null) {
            // Integer.MIN_VALUE is passed as the fallback, and that result leaves color null
            // instead of storing it.
            int c = Util.parseInt(color,Integer.MIN_VALUE);
            if(c!=Integer.MIN_VALUE) {
                rec.color = c;
            }
        }
        tbl.add(rec);
        // Keeps lastId at the largest ID added, so getNextId does not hand out one already in use.
        if(id>this.lastId) {
            this.lastId=id;
        }
        return rec;
    }
    
    /**
     * adds or replace a data term
     * @param id        // ID
     * @param lang      // language
     * @param term      // term
     */
    public void addOrReplaceTerm(long id, String lang, String term) {
        // Works like addTerm, but an existing ID gets its term overwritten in place, keeping its
        // sort, position and colour; a new ID is appended with the next sort value.
        ArrayList<KeytableRecord> tbl = this.keytable.get(lang.toLowerCase());
        if(tbl==null) {
            tbl = new ArrayList<KeytableRecord>();
            this.keytable.put(lang.toLowerCase(), tbl);
        }
        // search max sort+test duplicate id
        int sort = 0;
        for(KeytableRecord rec : tbl){
            if(rec.id==id) {
                rec.term = term;
                //todo: set color
                return;
            }
            if(rec.sort>sort) {
                sort= rec.sort;
            }
        }
        tbl.add(new KeytableRecord(id,term,sort+1));
        if(id>this.lastId) {
            this.lastId=id;
        }
    }
    
    /**
     * Writes the in-memory state to storage in this order: the table is created first when
     * missing, then filled from the records, then given the names. Filling needs the table to
     * exist.
     */
    public void save() {
        // first check if table exist
        if(!this.app.getDatastorage().hasTable("tkey"+this.getCode())) {
            // create empty keytable
            this.getApplication().getDatastorage().createKeytable(this);
        }
        // load keytable data
        this.getApplication().getDatastorage().populateKeytable(this);
        // add name of the keytable
        this.getApplication().getDatastorage().setKeytableNames(this);
    }
    
    /**
     * Counts only the list the map yields first, which equals every list as long as they are kept
     * parallel; 0 when no language is loaded.
     */
    public int size() {
        Iterator<ArrayList<KeytableRecord>> it = this.keytable.values().iterator();
        if(it.hasNext()) {
            return it.next().size();
        }
        else {
            return 0;
        }
    }

    /**
     * Increments lastId before returning it, so after IDs 3 and 7 it returns 8, then 9; each call
     * reserves a new value even if unused.
     */
    public long getNextId() {
        this.lastId++;
        return this.lastId;
    }
    
    /**
     * method to find out the next possible new id in the table
     * @return id
     */
    public long createNewId() {
        if(this.keytable.values().isEmpty()) {
            return 1;
        }
        ArrayList<KeytableRecord> recs = this.keytable.values().iterator().next();
        if(recs==null) {
            return 1;
        }
        long result = -1;
        for(KeytableRecord rec : recs) {
            result = Math.max(result, rec.id);
        }
        return result+1;
    }
    
    /**
     * Returns the live map, not a copy, so changes through it change this keytable.
     */
    public HashMap<String, ArrayList<KeytableRecord>> getTable() {
        return this.keytable;
    }
    
    /**
     * When the language has no list, the error text itself is returned as the term and logged as
     * SEVERE. An unknown ID logs a warning and returns an empty string.
     */
    public String getTerm(long id, String lang) {
        ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
        if(tbl==null) {
            String error = "ERROR: language '"+lang+"' for table '"+this.getCode()+"' not defined";
            getApplication().getLogger().log(Level.SEVERE,error);
            return error;
        }
        for(KeytableRecord rec : tbl) {
            if(rec.id == id) {
                return rec.term;
            }
        }
        String error = "Keytable error, ID " + id +" not found for language '"+lang+"' in table '"+this.getCode()+"'";
        getApplication().getLogger().log(Level.WARNING, error);
        return "";
    }
    
    /**
     * returns the ID of the specified term
     * @param term
     * @param lang
     * @return ID or -1 if ID not found
     */
    public long getIdByTerm(String term, String lang) {
        return getIdByTerm(term, lang, false);
    }
    
    /**
     * Matches terms case-insensitively within one language and returns the first match in list
     * order; ignoreError only suppresses the warning for a missing term, not the message for a
     * missing language.
     */
    public long getIdByTerm(String term, String lang, boolean ignoreError) {
        ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
        if(tbl==null) {
            String error = "ERROR: language '"+lang+"' for table '"+this.getCode()+"' not defined (term '"+term+"')";
            getApplication().getLogger().log(Level.SEVERE,error);
            return -1;
        }
        
        for(KeytableRecord rec : tbl) {
            if(rec.term!=null && rec.term.equalsIgnoreCase(term))
                return rec.id;
        }
        if(!ignoreError) {
            String error = "ERROR: Term '"+term+"' not found for attribute '"+this.getCode()+"'";
            getApplication().getLogger().log(Level.WARNING,error);
        }
        return -1;
    }    
    
    public long getIdByTermAndCreate(String term, String lang) {
        // Looks the term up quietly; only when it is missing is a new ID taken from createNewId,
        // added to this one language and saved at once. For example, with IDs 3 and 7 loaded and
        // "blue" absent, "blue" gets ID 8.
        long id = getIdByTerm(term, lang, true);
        if(id<0) {
            id = this.createNewId();
            this.addTerm(id, lang, term);
            this.save();
        }
        return id;
    }
    
    /**
     * check if id exist in language
     * @param id
     * @param lang
     * @return true if exist
     */
    public boolean hasId(long id, String lang) {
        // Returns false both for an unknown language and for an ID missing from its list.
        ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
        if(tbl==null) {
            return false;
        }
        for(KeytableRecord rec : tbl) {
            if(rec.id == id) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * returns position of ID in the table, first index is 0. Returns -1 if not found
     * @param id    ID to search
     * @return      index or -1 if not found
     */
    public int getIndex(long id) {
        // The position is taken from the first list only, so it is the shared position only while
        // all lists are parallel.
        if(this.keytable.isEmpty()) {
            return -1;
        }
        ArrayList<KeytableRecord> records = this.keytable.values().iterator().next();
        int counter=0;
        for(KeytableRecord rec : records) {
            if(rec.id==id) {
                return counter;
            }
            counter++;
        }
        return -1;
    }
    
    /**
     * get ID of index
     * @param idx       index to read (starting with 0)
     * @return id
     */
    public long getId(int idx) {
        // Throws IndexOutOfBoundsException for no languages or an index outside 0 to size()-1,
        // where getIdSafe returns -1 instead.
        if(this.keytable.isEmpty()) {
            throw new IndexOutOfBoundsException("Keytable '"+this.getCode()+"' is empty");
        }
        ArrayList<KeytableRecord> records = this.keytable.values().iterator().next();
        if(idx<0 || idx>=records.size()) {
            throw new IndexOutOfBoundsException("Keytable '"+this.getCode()+"' has only "+this.size()+" elements");
        }
        return records.get(idx).id;
    }
    
    /**
     * get ID of index
     * @param idx       index to read (starting with 0)
     * @return id or -1 if the index is out of range
     */
    public long getIdSafe(int idx) {
        if(this.keytable.isEmpty()) {
            return -1;
        }
        ArrayList<KeytableRecord> records = this.keytable.values().iterator().next();
        if(idx<0 || idx>=records.size()) {
            return -1;
        }
        return records.get(idx).id;
    }

    /**
     * Searches every language for an exact, case-sensitive match and returns the first hit; the
     * order of languages follows HashMap iteration, which is not defined. Null returns -1.
     */
    public long getId(String term) {
        if(term==null) {
            return -1;
        }
        for(String lang : this.keytable.keySet()) {
            for(KeytableRecord rec : this.keytable.get(lang.toLowerCase())) {
                if(term.equals(rec.term)) {
                    return rec.id;
                }
            }
        }
        return -1;
    }
    
    public String getCode() {
        return this.keycode;
    }
    
    /**
     * Builds an SQL IN list in list order, such as "(3,7,12)". With no languages it returns
     * "(-1)"; if the first list exists but is empty, the result is "()".
     */
    public String getIdsAsSql() {
        StringBuffer result = new StringBuffer();
        if(this.keytable.isEmpty()) {
            return "(-1)";
        }
        ArrayList<KeytableRecord> tbl = this.keytable.values().iterator().next();
        boolean first = true;
        result.append("(");
        for(KeytableRecord rec : tbl) {
            if(!first) {
                result.append(",");
            }
            result.append(""+rec.id);
            first = false;
        }
        result.append(")");

        return result.toString();
    }
    
    /**
     * Same IDs as getIdsAsSql but sorted ascending, so the order differs from the display order
     * after moveUp or moveDown.
     */
    public ArrayList<Long> getIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        Iterator<ArrayList<KeytableRecord>> iter = this.keytable.values().iterator();
        if(iter.hasNext()) {
            ArrayList<KeytableRecord> tbl = this.keytable.values().iterator().next();
            for(KeytableRecord rec : tbl) {
                ids.add(rec.id);
            }
            // sort it
            Collections.sort(ids);
        }
        return ids;
    }
    
    /**
     * returns a complete record (id, term and sort)
     * @param id    // id of the record
     * @param lang  // language
     * @return      // complete Keytable record or null
     */
    public KeytableRecord getRecord(long id, String lang) {
        // Returns the stored record itself, so changing its term, sort or color changes the
        // keytable.
        if(keytable==null) {
            return null;
        }
        ArrayList<KeytableRecord> recs = this.keytable.get(lang.toLowerCase());
        if(recs!=null) {
            for(KeytableRecord rec : recs) {
                if(rec.id==id) {
                    return rec;
                }
            }
        }
        return null;
    }

    /**
     * Reads the colour from the first list only; null both when the ID is absent and when the
     * record has no colour.
     */
    public Integer getColor(long id) {
        if(!this.keytable.values().iterator().hasNext()) {
            return null;
        }
        ArrayList<KeytableRecord> recs = this.keytable.values().iterator().next();
        if(recs!=null) {
            for(KeytableRecord rec : recs) {
                if (rec.id == id) {
                    return rec.color;
                }
            }
        }
        return null;
    }
    
    /**
     * Swaps the record with its predecessor at the same index in every language list. Index 0 or
     * an unknown ID leaves the table unchanged.
     */
    public void moveUp(long id) {
        int idx = this.getIndex(id);
        if(idx>0) {
            for(ArrayList<KeytableRecord> records : this.getTable().values()) {
                KeytableRecord record = records.get(idx);
                records.remove(idx);
                records.add(idx-1, record);
            }
        }
    }
    
    /**
     * Mirrors moveUp: the last position (size()-1) and unknown IDs are left unchanged, otherwise
     * the record swaps with its successor in every list.
     */
    public void moveDown(long id) {
        int idx = this.getIndex(id);
        if(idx>=0 && idx<this.size()-1) {
            for(ArrayList<KeytableRecord> records : this.getTable().values()) {
                KeytableRecord record = records.get(idx);
                records.remove(idx);
                records.add(idx+1, record);
            }
        }
    }
    
    /**
     * Removes the record at the ID's index from every language list, relying on parallel lists;
     * storage is not touched until save().
     */
    public void remove(long id) {
        int idx = this.getIndex(id);
        if(idx>=0 && idx<this.size()) {
            for(ArrayList<KeytableRecord> records : this.getTable().values()) {
                records.remove(idx);
            }
        }
    }
    
    /**
     * Delegates to storage with this table's code; the in-memory records are not changed here.
     */
    public void updateId(long oldId, long newId) {
        getApplication().getDatastorage().updateKeytableId(this.keycode, oldId, newId);
    }
    
    @Override
    public String toString() {
        // Uses the German name, or the table code when none is set.
        return getName();
    }
    
    /**
     * creates an ArrayList of KeytableRecords 
     * @param lang  // language
     * @return ArrayList of KeytableRecords
     */
    public ArrayList<KeytableRecord> toList(String lang) {
        return toList(lang, false);
    }
    
    /**
     * creates an ArrayList of KeytableRecords 
     * @param lang          // language
     * @param addEmpty      // true to append an empty line on the top 
     * @return              // ArrayList of KeytableRecords
     */
    public ArrayList<KeytableRecord> toList(String lang, boolean addEmpty) {
        // Returns a new list holding the stored records themselves. An unknown language is logged
        // and yields an empty list, or only the placeholder when addEmpty is set.
        ArrayList<KeytableRecord> terms = new ArrayList<KeytableRecord>();
        ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
        if(tbl==null) {
            String error = "ERROR: language '"+lang.toLowerCase()+"' not defined";
            getApplication().getLogger().log(Level.SEVERE,error);
            tbl = new ArrayList<KeytableRecord>();
        }
        if(addEmpty) {
            // The placeholder has ID -1, term "-" and sort -1, so callers can tell it apart from
            // stored records.
            terms.add(new KeytableRecord(-1,"-",-1));
        }
        for(KeytableRecord rec : tbl) {
            terms.add(rec);
        }
        return terms;
    }
    
    
    /**
     * Single selected ID, no empty option.
     */
    public String toHTMLselect(String id, String name, int size, long select, String lang, boolean multiple) {
        return toHTMLselect(id, name, size, select, lang, multiple, false);
    }
    
    /**
     * creates a HTML Select/option box
     * @param id        //ID
     * @param name      //name of the select box
     * @param size      //size of the select box
     * @param select    //select ID
     * @param lang      //language of the keytable
     * @param multiple  //true to allow multiple selection
     * @param addEmpty  //true to add an empty option on the top
     * @return          //The HTML code with option boxes
     */
    public String toHTMLselect(String id, String name, int size, long select, String lang, boolean multiple, boolean addEmpty) {
        // Wraps the single ID in a set; passing -1 marks nothing as selected but makes the set
        // non-empty, so the empty option is not preselected either.
        Set<Long> selects = new HashSet<Long>();
        selects.add(new Long(select));
        return toHTMLselect(id, name, size, selects, lang, multiple, addEmpty);
    }
    
    /**
     * Converts string IDs to numbers, skipping empty strings; any other non-numeric entry makes
     * Long.parseLong throw NumberFormatException.
     */
    public String toHTMLselect(String id, String name, int size, ArrayList<String> select, String lang, boolean multiple, boolean isEmpty) {
        Set<Long> selects = new HashSet<Long>();
        for(String rec : select) {
            if(!"".equals(rec)) {
                long id_rec = Long.parseLong(rec);
                selects.add(id_rec);
            }
        }
        return toHTMLselect(id, name, size, selects, lang, multiple, isEmpty);
    }
    
    /**
     * Set of selected IDs, no empty option.
     */
    public String toHTMLselect(String id, String name, int size, Set<Long> select, String lang, boolean multiple) {
        return toHTMLselect(id, name, size, select, lang, multiple, false);
    }
    
    /**
     * creates a HTML Select/option box
     * @param id        //ID
     * @param name      //name of the select box
     * @param size      //size of the select box
     * @param select    //set of select IDs
     * @param lang      //language od the keytable
     * @param multiple  //true to allow multiple selection
     * @param hasEmpty  //true to add an empty option line
     * @return          //The HTML code with all options defined and selected specified
     */
    public String toHTMLselect(String id, String name, int size, Set<Long> select, String lang, boolean multiple, boolean hasEmpty) {
        // Options follow list order and terms are HTML-escaped; the empty option with value "" is
        // marked selected only when the set is empty. For example, the set {7} with hasEmpty
        // produces "-" unselected and the option with value 7 selected.
        StringBuffer sb = new StringBuffer();
        ArrayList<KeytableRecord> tbl = keytable.get(lang.toLowerCase());
        // An unknown language is logged and rendered as a select without options instead of
        // failing.
        if(tbl==null) {
            String error = "ERROR: language '"+lang.toLowerCase()+"' not defined";
            getApplication().getLogger().log(Level.SEVERE,error);
            tbl = new ArrayList<KeytableRecord>();
        }
        sb.append("<select id=\"" + id + "\" name=\"" + name + "\" size=\""+size+"\" "+(multiple ? "multiple" : "") + ">");
        if(hasEmpty) {
            sb.append("<option value=\"\"");
            if(select.isEmpty()) {
                sb.append(" selected=\"selected\"");
            }
            sb.append(">-</option>");
        }
        for(KeytableRecord rec : tbl) {
            sb.append("<option value=\"" + rec.id + "\"");
            if(select.contains(new Long(rec.id))) {
                sb.append(" selected=\"selected\"");
            }
            sb.append(">" + escapeHtml(rec.term) +"</option>");
        }
        sb.append("</select>");
        return sb.toString();
    }
    
    /**
     * Builds the editing form: a header row with one column per application language, then one row
     * per index in display order. Each row has ID, up and down links, a delete link, and a text
     * input per language.
     */
    public String toHTMLedit() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("<div><h3>EDIT KEYTABLE "+getCode().toUpperCase()+": </h3></div>");
        sb.append("<form>");
        sb.append("<table border=\"0\"  cellspacing=\"0\">");
        sb.append("<tbody><tr>&nbsp;<td>&nbsp;</td> <td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td>"); //indent is the 4 empty cell
        ArrayList<String> languages = app.getLanguages();
        for(String lang : languages) {
            sb.append("<td>"+lang+"</td><td>&nbsp;</td>"); //space to fill the text
        }
        int count = size();
        String img = app.getResourceUrl();
        ArrayList<String> systemKeytables = app.getSystemKeytables();
        // Rows come from getId(ii) for 0 to size()-1, so order and count follow the first language
        // list.
        for(int ii=0; ii<count; ii++) {
            long id = this.getId(ii);
            sb.append("<tr>");
            sb.append("<td>"+id+"</td>");
            sb.append("<td><a onclick=\"gridelement.loadKeyTable('up','',"+id+")\"><img border=\"0\" src=\""+img+"buttons/move_up.gif\"></a></td>");
            sb.append("<td><a onclick=\"gridelement.loadKeyTable('down','',"+id+")\"><img border=\"0\" src=\""+img+"buttons/move_down.gif\"></a></td>");
            sb.append("<td>");
            // System keytables listed by the application get no delete link and, further down, no
            // add-row button, so their rows can only be edited and reordered.
            if(!systemKeytables.contains(this.getCode())) {
                sb.append("<a onclick=\"gridelement.loadKeyTable('delete','',"+id+")\"><img border=\"0\" src=\""+img+"buttons/ele_delete.gif\"></a>");
            }
            sb.append("</td>");
            for(String lang : languages) {
                // Input names have the form keytable.<code>.<id>.<lang>, such as
                // keytable.col.7.de; a term missing in one language shows as empty because getTerm
                // returns "" and logs a warning.
                sb.append("<td><input name=\"keytable." + this.getCode() + "." + id + "." + lang + "\" value=\"" + escapeHtml(this.getTerm(id, lang)) + "\" type=\"text\"><td>");
            }
            sb.append("</tr>");
        }
        sb.append("</tbody> </table>");
        if(!systemKeytables.contains(this.getCode())) {
            sb.append("<button type=\"button\" value=\"add row\" onclick=\"gridelement.loadKeyTable('addrow','',"+(-1)+")\" >add row</button>");
        }
        sb.append("<button type=\"button\" value=\"Save\" onclick=\"gridelement.saveKeyTable()\" >OK</button>");
        sb.append("</form>");
        return sb.toString();
    }
    
    /**
     * Null becomes "". For example, a<b"c becomes a&lt;b&quot;c.
     */
    private static String escapeHtml(String text) {
        if(text==null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for(int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Pretty-prints the element from toXMLElement().
     */
    public String toXML() {
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        return out.outputString(toXMLElement());
    }
    
    /**
     * Writes one item per record per language, using the lowercased language keys; color is
     * written only when set. No name elements are written, so initialise(Element) on this output
     * keeps only the names it already has.
     */
    public Element toXMLElement() {
        Element ele = new Element("keytable").setAttribute("table", getCode());
        Set<String> languages = getTable().keySet();
        for(String lang : languages) {
            ArrayList<KeytableRecord> records = getTable().get(lang);
            for(KeytableRecord rec : records) {
                Element item = new Element("item").setAttribute("id",Long.toString(rec.id)).setAttribute("lang", lang).setAttribute("term", rec.term);
                if(rec.color!=null) {
                    item.setAttribute("color",Integer.toString(rec.color));
                }
                ele.addContent(item);
            }
        }
        return ele;
    }
}
