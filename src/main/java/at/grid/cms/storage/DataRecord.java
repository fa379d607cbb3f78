/*
 * Holds one table row as a map from column name to string value. The row is built empty, copied
 * from a map, or read from the current row of a JDBC ResultSet for the columns a SearchResult
 * lists. SQL NULLs are stored as empty strings, and their column names are kept in a separate list
 * so that isNull can still tell them apart from real empty text. The typed getters parse the
 * stored string on each call and return the given default when the value is missing or empty.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

/**
 * Represents a record in a CMS datastorage
 * @see DataStorage
 */
public class DataRecord {
  
  
  /**
   * Column name to string value; every getter reads from this map.
   */
  HashMap<String,String> rec;  
  /**
   * The query this row came from, set only by the ResultSet constructor; while it is null,
   * getDataType answers Types.OTHER.
   */
  SearchResult result=null;
  private CmsApplication app;  
  /**
   * Columns that were SQL NULL when read. Only the ResultSet constructor fills this list, and add,
   * put and deleteColum leave it untouched, so a column overwritten later still reports isNull.
   */
  ArrayList<String> nullvalues=new ArrayList<String>();
  
  
  public DataRecord(HashMap<String,String> rec) {
    // The map is copied, so later changes to the caller's map do not reach this record.
    this.rec=new HashMap<String, String>(rec);
  }
  
  public DataRecord(CmsApplication app) {
    this.app=app;
    this.rec=new HashMap<String, String>();
  }
  
  public DataRecord(SearchResult dq,ResultSet rs) throws SQLException {
    
    this.app=dq.getApplication();
    this.result=dq;
    this.rec=new HashMap<String,String>();        
    for(String col : dq.getColumns()) {
      // A NULL value becomes "", so isEmpty and the typed getters treat it like empty text and
      // return their default.
      String val=rs.getString(col);
      if(val==null) {
        val="";
        this.nullvalues.add(col);
      }
      this.add(col, val);
    }
  }
  
  /**
   * Return true if the column of this record has a NULL value
   */
  public boolean isNull(String col) {
    return this.nullvalues.contains(col);
  }
  
  /**
   * Values come back in the order of cols, with null for any column the record lacks; for example
   * cols [a, b] gives {get("a"), get("b")}.
   */
  public Object[] getValues(List<String> cols) {
    Object[] result=new Object[cols.size()];
    int counter=0;
    for(String c : cols) {      
      result[counter]=this.get(c);
      counter++;
    }
    return result;
  }
  
  public void add(String key,String val) {
    this.rec.put(key,val);
  }
  
  public void put(String key,String val) {
    this.rec.put(key,val);
  }
  
  public String get(String key) {
    return this.rec.get(key);
  }
  
  public boolean isEmpty(String key) {
    String v=this.get(key);
    return (v==null || "".equals(v));
  }
  
  public void setMetaElementtype(String et) {
    // The keys are copied first because removing entries while iterating keySet would throw
    // ConcurrentModificationException.
    ArrayList<String> oldkeys=new ArrayList<String>();
    for(String k : rec.keySet()) {
      oldkeys.add(k);
    }
    
    // With et "doc", "meta_title" becomes "docmeta_title" and "idmeta_x" becomes "iddocmeta_x"
    // (the leading "id" is cut, et is inserted, and "id" is put back); other keys stay as they
    // are.
    for(String k : oldkeys) {
      if(k.startsWith("meta_")) {
        this.add(et+k,this.rec.get(k));
        this.rec.remove(k);
      } else if(k.startsWith("idmeta")) {
        this.add("id"+et+k.substring(2), this.rec.get(k));        
        this.rec.remove(k);
      }      
    }
    
  }
  
  /**
   * Return the datatype of a column of this record
   * @param key Column name
   * @return as defined in java.sql.Types
   * @see java.sql.Types
   */
  public int getDataType(String key) {
    if(result==null) return java.sql.Types.OTHER;
    return result.getColumnType(key);
  }
  
  public void deleteColum(String key) {
    rec.remove(key);
  }
 
  
  public String getString(String key) {
    return getString(key,null);
  }
  
  public String getString(String key, String def) {     
    return ((get(key)!=null) ? get(key) : def);
  }
  
   
  
  public Long getLong(String key) {
    return getLong(key,0L);
  }
  
  public Long getLong(String key,Long def) {
    // Non-empty text that is not a number makes Long.valueOf throw NumberFormatException. The
    // default here is 0, while getInt and getFloat default to null.
    return (isEmpty(key)) ? def :  Long.valueOf(get(key));
  }
  
  public Integer getInt(String key) {
    return getInt(key,null);
  }
  
   public Integer getInt(String key,Integer def) {
    return (isEmpty(key)) ? def :  Integer.valueOf(get(key));
  }
  
  public Float getFloat(String key) {
    return getFloat(key, null);
  }
  
     
  public Float getFloat(String key,Float def) {
    return (isEmpty(key)) ? def :  Float.valueOf(this.get(key));
  }
  
  public Boolean getBoolean(String key) {    
    return getBoolean(key,false);
  }
  
   public Boolean getBoolean(String key,Boolean def) {
    // Only "t" or "true", in any case, gives true; any other non-empty text, such as "1" or "yes",
    // gives false.
    return (isEmpty(key)) ? def : (("t".equalsIgnoreCase(this.get(key)) || "true".equalsIgnoreCase(this.get(key))) ? true : false);    
  }
   
   
    
  public Date getDate(String key, TimeZone tz) {
    return getDate(key, null,tz);
  }
  
  
  
  public Date getDate(String key, Date def,TimeZone tz) {
    // The value is tried first as an SQL datetime and then as an SQL date. If both fail, the
    // problem is logged and def is returned.
    if(isEmpty(key)){
      return def;
    } else {
      try {
        return Util.parseDate(this.get(key), Util.DATETIME_SQL,tz);
      } catch(ParseException e) {
        try {
          return Util.parseDate(this.get(key), Util.DATE_SQL,tz); 
        } catch(ParseException e2) {
          app.getLogger().log(Level.SEVERE,"Cannot parse date '"+this.get(key)+"'");
          return def;
        }        
      }
    }    
  }
  
  public String getDateAsString(String key, TimeZone tz, String format) {
    Date dt=getDate(key,tz);
    // A missing, empty or unparseable value gives "" rather than a formatted date.
    if(dt==null) return "";
    return Util.formatDate(dt, format,tz);    
  }
 
  
  @Override
  public String toString() {
    StringBuilder sb=new StringBuilder();
    // The order follows HashMap iteration, not insertion, and the text ends with ", ".
    for(Object k : rec.keySet()) {
      sb.append(k).append(" = ").append(this.get((String) k)).append(", ");
    }
    return sb.toString();
    
  }
  
}
