/*
 * Gives the application one place to reach its relational database: an abstract storage that
 * borrows pooled connections and runs SQL text built by many overridable sqlXxx methods. Most
 * methods report failure by logging and returning -1, null, '-' or an empty SearchResult instead
 * of throwing. Subclasses supply property checks, column types and database creation, and may
 * replace any statement builder or set a dialect rewriter that every statement passes through. The
 * same instance creates and migrates the schema, keeping version numbers as rows of the config
 * table, and reads and writes elements, key tables, relations, uploads, history, locks, users and
 * location numbers. initialise must run first, and updateDatabaseTables records the starting
 * version that updateDatabaseTablesAfterInit later reads.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.cms.OntologyFileAccess;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.TextAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.CmsPermission;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsComment;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.util.Util;
import at.grid.util.db.ConnectionPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Subclasses must supply verifyProperties, getFieldType(int, int) and checkAndCreateDatabase; the
 * statement builders here use nextval, setval, now() and bytea and can be overridden one by one
 * where a database needs other text.
 */
public abstract class DataStorage {

  /**
   * Set only by initialise; most error paths log through this application's logger, so a storage
   * built with the no-argument constructor cannot report errors until initialise has run.
   */
  private CmsApplication app;
  protected Properties props;
  /**
   * Never assigned in this class: getConnection throws a NullPointerException while it is null,
   * and close and freeConnection use it without a check.
   */
  protected ConnectionPool pool;
  /**
   * Tables queued for creation during one sqlDatabaseElementTablesCreate pass; hasTable still
   * reports such a table as missing until the statements run, so this list keeps a shared link,
   * relation or upload table from being created twice.
   */
  ArrayList<String> newtables = new ArrayList<String>();
  /**
   * Stays -1 until updateDatabaseTables runs; sqlDatabaseUpdateAfterInit compares it with 17, and
   * -1 counts as below 17.
   */
  int dbversionBeforeUpdate = -1;
  
  /**
   * While traceFileWriter is set, executeUpdate appends every statement it receives, ended by a
   * semicolon.
   */
  File traceFile = null;
  OutputStream traceOutputStream = null;
  PrintWriter traceFileWriter = null;

  /**
   * Leaves app, props and pool unset; initialise has to be called before any other method.
   */
  public DataStorage() {
  }

  /**
   * Matches the last case of sqlDatabaseUpdate; getRequiredDatabaseVersion computes its number
   * from the switch itself rather than reading this constant.
   */
  public static final int DBVERSION = 21;

  /**
   * Runs initialise at construction, so a failed property check surfaces here as an Error.
   */
  public DataStorage(CmsApplication app, Properties props) {
    initialise(app,props);
  }

  public CmsApplication getApplication() {
    return app;
  }

  /**
   * True only when a connection could be borrowed; any exception, including the
   * NullPointerException from a missing pool, gives false, and the connection is handed straight
   * back.
   */
  public boolean isConnected() {
    boolean result = false;
    try {
      Connection c = getConnection();
      result = true;
      freeConnection(c);
    } catch (Exception ex) {
    }
    return result;
  }

  public String getConnectionInfo() {
    String dburi = getProperties().getProperty("db.uri");
    int idx = dburi.lastIndexOf("/");
    if (idx < 0) {
      idx = 0;
    }
    if (idx == dburi.length() - 1) {
      idx = 0;
    }
    StringBuilder sbuf = new StringBuilder();
    sbuf.append(dburi.substring(idx + 1));
    sbuf.append(" (").append(getProperties().getProperty("db.user")).append(")");
    return sbuf.toString();
  }

  /**
   * Stores app and props before calling verifyProperties so the subclass can read them through
   * getProperties; a non-null answer is logged as SEVERE and ends start-up with an Error, and
   * postInitialise runs only after a passed check. Being final, a subclass cannot change this
   * order.
   */
  final public void initialise(CmsApplication app, Properties props) {
    this.app = app;
    this.props = props;
    String v = verifyProperties();
    if (v != null) {
      getApplication().getLogger().log(Level.SEVERE, "Properties verification failed: " + v);
      throw new Error("Application error, unable to continue");
    }
    postInitialise(app, props);
  }

  /**
   * Runs last in initialise, with app and props already stored and verified; the base version does
   * nothing.
   */
  public void postInitialise(CmsApplication app, Properties props) {
    // hook for subclasses
  }

  public Properties getProperties() {
    return props;
  }

  /**
   * Returns null when the properties are usable, otherwise a message that initialise logs before
   * throwing.
   */
  public abstract String verifyProperties();

  /**
   * Creates the parent directory and opens the file through the given file access; from then on
   * executeUpdate traces every statement until closeTraceFile runs.
   */
  public void setTraceFile(File f, OntologyFileAccess fileAccess) throws IOException {
    traceFile = f;
    fileAccess.mkdirs(f.getParentFile());
    traceOutputStream = fileAccess.outputStream(f);
    traceFileWriter = new PrintWriter(traceOutputStream); 
  }

  /**
   * Closes the writer, then the stream, ignoring close errors; a file with length 0 is deleted,
   * and clearing all three fields makes executeUpdate stop tracing. Deletion goes through the
   * application's file access, not the one given to setTraceFile.
   */
  public void closeTraceFile() {
    if (traceFileWriter!=null) traceFileWriter.close();
    if (traceOutputStream!=null) try { traceOutputStream.close(); } catch (IOException ex) {} 
    if (traceFile!=null && traceFile.length()==0) {
      app.getFileAccess().delete(traceFile);
    }
    traceFile = null;
    traceFileWriter = null;
    traceOutputStream = null;
  }

  /**
   * Has the database write a script of itself to f, packs f as the single entry of a zip beside it
   * with the same base name, and removes f: f = /dumps/cms.sql gives /dumps/cms.zip holding the
   * entry cms.sql. The zip file is returned even when writing failed, since IO errors are only
   * logged.
   */
  public File createSqlDump(File f, OntologyFileAccess fileaccess) {
    FileInputStream fis = null;
    ZipOutputStream zipOut = null;
    OutputStream fos = null;
    fileaccess.mkdirs(f.getParentFile());
    File zipfile = new File(f.getParentFile(), Util.getFileNameWithoutExtension(f)+".zip");
    // Runs through executeQuery with warnings on, so a failing script statement is only logged and
    // the zip step still runs on whatever f holds.
    executeQuery("script to '"+f.getAbsolutePath()+"'",true);
    try {
      fos = fileaccess.outputStream(zipfile);
      zipOut = new ZipOutputStream(fos);
      fis = new FileInputStream(f);
      ZipEntry zipEntry = new ZipEntry(f.getName());
      zipOut.putNextEntry(zipEntry);
      final byte[] bytes = new byte[1024];
      int length;
      // read returns -1 at the end of the stream, which ends the loop; each chunk of up to 1024
      // bytes is copied unchanged.
      while ((length = fis.read(bytes)) >= 0) {
        zipOut.write(bytes, 0, length);
      }
    } catch (FileNotFoundException ex) {
      Logger.getLogger(DataStorage.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(DataStorage.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      // Each close sits in its own try so one failure does not skip the rest; f is deleted only
      // after its input stream closed without error, so when the input stream was never opened the
      // delete is skipped.
      try { zipOut.close(); } catch (Exception ex) {}
      try { fis.close(); 
      fileaccess.delete(f); 
      } catch (Exception ex) {}
      try { fos.close(); } catch (Exception ex) {}
    }
    return zipfile;
  }
  
  
  // ===========================================================================
  // db operations 
  // ===========================================================================
  
  public synchronized Connection getConnection() throws SQLException {
    // Fails at once with a NullPointerException carrying a message when no pool has been set;
    // being synchronized, borrowing and returning connections happen one thread at a time on this
    // instance.
    if (pool == null) {
      throw new NullPointerException("Connection pool not initialised");
    }
    // With a dialect the pooled connection is wrapped so statements are rewritten on the way
    // through; freeConnection unwraps it before handing it to the pool, while closeConnection
    // closes whatever it is given.
    UnaryOperator<String> dialect = sqlDialect();
    return dialect == null ? pool.getConnection() : SqlDialect.wrap(pool.getConnection(), dialect);
  }

  /**
   * Returns how a statement is put into the SQL dialect of this storage, null where the SQL is
   * sent as it is given. Every statement sent through a connection of {@link #getConnection()}
   * passes it.
   */
  protected UnaryOperator<String> sqlDialect() {
    return null;
  }

  /**
   * Closes all connections the pool holds; pool is used without a null check here.
   */
  public void close() {
    pool.closeAllConnections();
  }

  /**
   * Closes the connection outright instead of returning it to the pool, and does not unwrap a
   * dialect wrapper first.
   */
  public void closeConnection(Connection conn) throws Exception {
    conn.close();
  }

  /**
   * Removes any dialect wrapper added by getConnection, so the pool is given back the unwrapped
   * connection.
   */
  public synchronized void freeConnection(Connection conn) throws SQLException {
    pool.free(SqlDialect.unwrap(conn));
  }

  /**
   * One-statement form; the result is that statement's update count, or -1 on error.
   */
  public synchronized int executeUpdate(String sql, boolean showWarning) {
    ArrayList<String> sqls = new ArrayList<String>();
    sqls.add(sql);
    return executeUpdate(sqls, showWarning);
  }

  /**
   * Several statements go out as one batch; the debug path is used only by the retry inside the
   * three-argument form.
   */
  public synchronized int executeUpdate(ArrayList<String> sqls, boolean showWarning) {
    return executeUpdate(sqls, showWarning, false);
  }

  /**
   * Returns the summed update count, or -1 when the connection or any statement fails. One
   * statement is run with executeUpdate; several go out as a JDBC batch whose per-statement counts
   * are added, so counts 1, 0 and 3 give 4. In debug mode each statement is sent through the
   * one-statement form instead, so failures are logged one by one, and the count stays 0. An empty
   * list borrows and frees a connection and returns 0.
   */
  public synchronized int executeUpdate(ArrayList<String> sqls, boolean showWarning, boolean debug) {
    long performanceMillis = new java.util.Date().getTime();
    int count = 0;
    String sql = "";
    // Statements are traced before they run, so the trace file also holds statements that then
    // fail; a write error is logged and does not stop execution.
    if (traceFileWriter != null) {

      // write all sqls to trace file
      for (String s : sqls) {
        try {
          traceFileWriter.println(s + ";");
          traceFileWriter.flush();
        } catch (Exception ex) {
          app.getLogger().severe("Cannot write to trace file: " + ex.getMessage());
        }
      }
    }
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        if (sqls.size() > 1) {
          if (debug) {
            for (String s : sqls) {
              executeUpdate(s, showWarning);
            }
          } else {
            for (String s : sqls) {
              sql = s;
              stmt.addBatch(s);
            }
            int[] counts = stmt.executeBatch();
            for (int c : counts) {
              count += c;
            }
          }
        } else if (sqls.size() == 1) {
          sql = sqls.get(0);
          count = stmt.executeUpdate(sql);
          // Only single statements get a PERFORMANCE line at FINER level, with newlines flattened
          // so it stays on one log line.
          getApplication().getLogger().finer("PERFORMANCE: "+((new java.util.Date().getTime()-performanceMillis))+" ms, UPDATE count = "+count+", SQL = "+sql.replace("\n"," "));
        }
        stmt.close();
      } catch (SQLException ex) {
        // Errors are logged and retried only when showWarning is set; the retry reruns every
        // statement one at a time with debug on so the failing one is named, but this call still
        // returns -1 whatever the retry achieves. With showWarning false a failure is silent apart
        // from the -1.
        if (showWarning) {
          getApplication().getLogger().log(Level.WARNING, "SQL error using: " + sqls.toString()
                  + "\n                    " + ex.getMessage() + " NextException: " + ex.getNextException()
                  + (!debug ? "\n... trying again" : ""));
          if (!debug) executeUpdate(sqls, showWarning, true);
        }
        count = -1;
      }
      // Reached after success and after an SQL error in a statement, so the connection goes back
      // to the pool in both cases.
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
      count = -1;
    }
    return count;
   }

  /**
   * executeQuery without warnings: an SQL error yields an empty SearchResult and no log line.
   */
  public SearchResult runQuery(String sql) {
    return executeQuery(sql, false);
  }
  
  /**
   * Hands back the JDBC result set itself, or null when the statement failed; the connection is
   * returned to the pool before the caller reads the rows.
   */
  public ResultSet executeQueryForResultSet(String sql, boolean showWarning) {
    ResultSet rs = null;
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        rs = stmt.executeQuery(sql);
      } catch (Exception ex) {
        if (showWarning) {
          getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql 
                  + "\n                    Exception.Message : " + ex.getMessage(),ex);
        }
      }
      freeConnection(conn);
    } catch (Exception ex) {
      getApplication().getLogger().log(Level.SEVERE, "Database connection error: "+ex.getMessage(), ex);
    }
    return rs;
  }
  
  /**
   * Never returns null: on a connection or SQL error the caller gets an empty SearchResult, with
   * the SQL error logged only when showWarning is set. On success the rows are wrapped in a
   * SearchResult that also records the SQL text.
   */
  public SearchResult executeQuery(String sql, boolean showWarning) {
    SearchResult dq = new SearchResult();
    try {
      Connection conn = getConnection();
      try {
        long performanceMillis = new java.util.Date().getTime();
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sql);
        dq = new SearchResult(rs,getApplication());
        dq.setSql(sql);
        // Statements that start like the one built by sqlGetConfig(key) are left out of the FINER
        // performance log; every other query gets a line with its elapsed milliseconds.
        if (!sql.startsWith("SELECT stringval AS val FROM config"))
          app.getLogger().finer("PERFORMANCE: "+((new java.util.Date().getTime()-performanceMillis))+" ms, SQL = "+sql.replace("\n"," "));
      } catch (Exception ex) {
        if (showWarning) {
          getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql 
                  + "\n                    Exception.Message : " + ex.getMessage(),ex);
        }
      }
      freeConnection(conn);
    } catch (Exception ex) {
      getApplication().getLogger().log(Level.SEVERE, "Database connection error: "+ex.getMessage(), ex);
    }
    return dq;
  }
  
  /**
   * Compares f case-insensitively with each column label, columns numbered from 1 as JDBC does, so
   * 'ID' matches a label 'id'.
   */
  public static boolean checkResultSetForField(ResultSet rs,String f) throws SQLException {
    for (int ii=1; ii<=rs.getMetaData().getColumnCount(); ii++) {
      if (f.equalsIgnoreCase(rs.getMetaData().getColumnLabel(ii))) return true;
    }
    return false;
  }

  // ===========================================================================
  // DB table/field info 
  // ===========================================================================
  
  public String getFieldType(CmsAttribute att) {
    // Only attributes of type 12 carry a length, read through the TextAttribute cast; for every
    // other type 0 is passed on to getFieldType(int, int).
    int length = 0;
    if (att.isOfType(12)) {
      length = ((TextAttribute) att).getSize();
    }
    return getFieldType(att.getType(), length);
  }

  /**
   * Maps an attribute type code and a length to the column type used in CREATE and ALTER
   * statements; each subclass supplies it.
   */
  public abstract String getFieldType(int type, int length);

  /**
   * Column type for binary data, used by the history table and migration step 15; subclasses
   * replace it where bytea is not known.
   */
  public String getByteArrayFieldType() {
    return "bytea";
  }

  // ===========================================================================
  // Database version 
  // ===========================================================================
  
  public int getDatabaseVersion() {
    // The schema version is kept under the config key 'ontologyversion'; application versions use
    // their application code as key.
    return getDatabaseVersion("ontologyversion");
  }
  
  public int getDatabaseApplicationVersion(String applicationcode) {
    return getDatabaseVersion(applicationcode);
  }
    
  /**
   * Adds a new config row rather than changing one, so earlier version rows remain and reads take
   * the largest value.
   */
  public void setDatabaseApplicationVersion(String applicationcode, int version) {
    executeUpdate(sqlSetVersion(applicationcode, version), true); 
  }
  
  /**
   * Takes the largest intval stored for the key, not the newest row, so rows 19, 21 and 20 give
   * 21. When none is found, 'ontologyversion' falls back to the highest version in the cms_config
   * table; any other key, or no row at all, gives 0. Queries run without warnings, so a missing
   * table also ends in 0.
   */
  private int getDatabaseVersion(String key) {
    DataRecord row = null;
    row = executeQuery(sqlGetVersion(key), false).firstRow();
    if (row != null && !row.isEmpty("version")) {
      return row.getInt("version", 0);
    }
    // The cms_config query runs for any key, but its answer is used only for 'ontologyversion'.
    row = executeQuery(sqlGetOldVersion(), false).firstRow();
    if (row != null && !row.isEmpty("version") && "ontologyversion".equals(key)) {
      return row.getInt("version", 0);
    }
    return 0;
  }

  /**
   * max() returns one row even when no row has the key, so the empty case is decided by the
   * version value, not by the row count.
   */
  public String sqlGetVersion(String key) {
    return "SELECT max(intval) AS version FROM config WHERE key='" + key + "'";
  }
  
  public String sqlGetOldVersion() {
    return "SELECT max(version) AS version FROM cms_config";
  }
  
  /**
   * now() fills datetime, which with key forms the config table's primary key.
   */
  protected String sqlSetVersion(String key, int version) {
    return "INSERT INTO config (datetime,key,intval) VALUES (now(),'" + key + "'," + version + ")";
  }

  // ===========================================================================
  // Config / Properties 
  // ===========================================================================
  public boolean hasConfig(String key) {
    // True only for a value that is neither absent nor the empty string.
    String config = getConfig(key);
    return config!=null&&!"".equals(config);
  }
  public String getConfig(String key) {
    // Rows come newest first, so firstRow is the latest value; only stringval is read, so values
    // stored as intval by sqlSetVersion are not seen here. null when the key has no row.
    DataRecord row = executeQuery(sqlGetConfig(key),false).firstRow();
    if (row!=null) return row.getString("val");
    return null;
  }

  /**
   * Rows come oldest first and each one overwrites the property before it, so the newest row per
   * key wins: rows 'a' then 'b' for key x give x=b. Where stringval is null or empty the intval
   * text is used, which is how version keys appear here.
   */
  public Properties getConfig() {
    Properties props = new Properties();
    List<DataRecord> recs = executeQuery(sqlGetConfig(),false).getResult();
    for (DataRecord rec : recs) {
      String val = rec.getString("stringval");
      if (val==null || "".equals(val)) val = rec.getString("intval");
      props.setProperty(rec.getString("key"), val);
    }

    return props;
  }
  
  /**
   * One entry per distinct key, in the order the database returns them.
   */
  public ArrayList<String> getConfigKeys() {
    ArrayList<String> result = new ArrayList<String>();
    List<DataRecord> recs = executeQuery(sqlGetConfigKeys(),false).getResult();
    for (DataRecord rec : recs) {
      result.add(rec.get("key"));
    }
    return result;
  }
  
  /**
   * Deletes every stored row for the key, older ones included, then inserts a single new row; the
   * two statements run separately, so a failing insert leaves the key absent.
   */
  public void setConfig(String key, String val) {
    executeUpdate(sqlDelConfig(key),true);
    executeUpdate(sqlSetConfig(key,val), true);
  }
  
  /**
   * Removes all rows for the key, so hasConfig turns false and getConfig(key) returns null.
   */
  public void removeConfig(String key) {
    executeUpdate(sqlDelConfig(key),true);
  }
  
  /**
   * Newest first by datetime; getConfig(key) relies on this order and on the alias val.
   */
  public String sqlGetConfig(String key) {
    return "SELECT stringval AS val FROM config WHERE key='"+key+"' ORDER BY datetime DESC";
  }

  public String sqlGetConfigKeys() {
    return "SELECT DISTINCT key FROM config";
  }
  
  /**
   * Oldest first so that getConfig() overwrites older values with newer ones.
   */
  public String sqlGetConfig() {
    return "SELECT key,intval,stringval FROM config ORDER BY datetime ASC";
  }

  /**
   * Key and value are not wrapped in quotes here, so Util.toSqlString has to return complete SQL
   * literals.
   */
  protected String sqlSetConfig(String key,String val) {
    return "INSERT INTO config (datetime,key,stringval) VALUES (now(),"
            +Util.toSqlString(key)+","+Util.toSqlString(val)+")";
  }
  
  protected String sqlDelConfig(String key) {
    return "DELETE FROM config WHERE key = "+Util.toSqlString(key);
  }
  // ===========================================================================
  // Elements
  // ===========================================================================
  
  public int getElementtypeCount(String elementtype) {
    // Counts non-deleted elements of the type; 0 when the query fails, because executeQuery then
    // yields no row.
    DataRecord rec = executeQuery(sqlGetElementtypeCount(elementtype, null, null), true).firstRow(); 
    if (rec!=null) {
      return rec.getInt("count");
    }
    return 0;
  }
  
  public int getElementtypeCount(String elementtype, String tbl, String cond) {
    DataRecord rec = executeQuery(sqlGetElementtypeCount(elementtype, tbl, cond), true).firstRow(); 
    if (rec!=null) {
      return rec.getInt("count");
    }
    return 0;
  }
  
  
  /**
   * Only with both tbl and cond is the count narrowed to elements whose idelement appears in tbl
   * under cond; cond alone or neither gives the plain count of non-deleted elements of the type,
   * and tbl alone is ignored.
   */
  protected String sqlGetElementtypeCount(String elementtype, String tbl, String cond) {
    if (tbl != null && cond != null) {
      return "SELECT count(*) AS count FROM tdtaElement WHERE elementtype = "+Util.toSqlString(elementtype) 
              +" AND NOT deleted "
              +" AND idelement IN (SELECT idelement FROM "+tbl+" WHERE "+cond+")";
    } else 
    if (cond != null) {
      return "SELECT count(*) AS count FROM tdtaElement WHERE elementtype = "+Util.toSqlString(elementtype) 
              +" AND NOT deleted";
    } else {
      return "SELECT count(*) AS count FROM tdtaElement WHERE elementtype = "+Util.toSqlString(elementtype) 
              +" AND NOT deleted";
    }
  }
  
  // ===========================================================================
  // Sequences / Ids
  // ===========================================================================
  public long createId(String sequence) {
    // Draws the next value of the named sequence and creates the sequence on first use: a failed
    // nextval gives an empty result, which triggers CREATE SEQUENCE and a second try. Both steps
    // run without warnings, so this expected failure is not logged. Returns -1 when the value
    // still cannot be read, logging the sequence name in upper case.
    SearchResult result = executeQuery(sqlSequenceNextval(sequence), false);
    if (result == null || result.isEmpty()) {
      // sequence does not exist --> create
      executeUpdate(sqlSequenceCreate(sequence), false);
      result = executeQuery(sqlSequenceNextval(sequence), false);
    }
    if (result == null || result.isEmpty()) {
      // sequence does not exist --> error
      getApplication().getLogger().log(Level.SEVERE, "Cannot access or create sequence " + sequence.toUpperCase());
    } else {
      DataRecord row = result.firstRow();
      if (row != null) {
        getApplication().getLogger().log(Level.FINE, "New ID created for '" + sequence + "': " + row.getLong("nextval"));
        return row.getLong("nextval");
      } else {
        getApplication().getLogger().log(Level.SEVERE, "Cannot retrieve sequence value for " + sequence.toUpperCase());
      }
    }
    return -1;
  }

  /**
   * Sets the sequence to val through setval and returns the value the database reports; -1 when
   * the statement fails, for example because the sequence does not exist.
   */
  @Deprecated
  public long updateSequence(String sequence, long val) {
    SearchResult result = executeQuery(sqlSequenceSetval(sequence, val), false);
    if (result != null && !result.isEmpty()) {
      return result.firstRow().getLong("setval");
    }
    return -1;
  }
  
  /**
   * set the current value of a sequence, the sequence is created if it does not exist 
   */
  public long setSequenceValue(String sequence, long val) {
    // A result of 0 or less is taken as failure, so a val of 0 or below always goes on to CREATE
    // SEQUENCE and a second setval.
    long id = updateSequence(sequence, val);
    if (id>0) {
      return id;
    }
    else {
      // assume that the sequence does not exist
      executeUpdate(sqlSequenceCreate(sequence),false);
      SearchResult result = executeQuery(sqlSequenceSetval(sequence, val), false);
      if (result == null || result.isEmpty()) {
        // sequence does not exist --> error
        getApplication().getLogger().log(Level.SEVERE, "Cannot access or create sequence " + sequence.toUpperCase());
      } else {
        DataRecord row = result.firstRow();
        if (row != null) {
          getApplication().getLogger().log(Level.FINE, "New ID created for '" + sequence + "': " + row.getLong("setval"));
          return row.getLong("setval");
        } else {
          getApplication().getLogger().log(Level.SEVERE, "Cannot retrieve sequence value for " + sequence.toUpperCase());
        }
      }
    }
    return -1;
  }
  
  /**
   * Aliased nextval, the column name createId reads.
   */
  public String sqlSequenceNextval(String sequence) {
    return "SELECT nextval('" + sequence + "') AS nextval";
  }

  /**
   * Aliased setval, the column name updateSequence and setSequenceValue read.
   */
  public String sqlSequenceSetval(String sequence, long val) {
    return "SELECT setval('" + sequence + "'," + val + ") AS setval";
  }

  public String sqlSequenceCreate(String sequence) {
    return "CREATE SEQUENCE " + sequence;
  }

  // ===========================================================================
  // Tables and Fields
  // ===========================================================================
  
  public ArrayList<String> getTableNames() {
    // Lists tables of the schema whose name upper-cases to PUBLIC, returned in lower case so
    // callers can test prefixes such as tkey without caring how the database stores names.
    ArrayList<String> tables = new ArrayList<String>();
    List<DataRecord> recs = executeQuery("select table_name from INFORMATION_SCHEMA.TABLES WHERE upper(table_schema)='PUBLIC'",true).getResult();
    for (DataRecord rec : recs) {
      tables.add(rec.getString("table_name").toLowerCase());
    }
    return tables;
  }
  public boolean hasTable(String tbl) {
    // Existence is judged by whether SELECT * FROM tbl LIMIT 1 runs, so any SQL error on that
    // probe also reads as a missing table.
    return getTableFieldnames(tbl.toUpperCase()) != null;
  }

  public ArrayList<String> getTableFieldnames(String tbl) {
    // Returns the column names in upper case, or null when the probe fails, which callers read as
    // a missing table; an empty table still yields its columns because they come from the result
    // set metadata, not from rows.
    ArrayList<String> result = null;
    String sql = sqlSelectAllLimitOne(tbl);
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        // setMaxRows(1) on top of LIMIT 1 keeps the probe to at most one row.
        stmt.setMaxRows(1);
        ResultSet rs = stmt.executeQuery(sql);
        int count = rs.getMetaData().getColumnCount();
        result = new ArrayList<String>();
        for (int ii = 0; ii < count; ii++) {
          result.add(rs.getMetaData().getColumnName(ii + 1).toUpperCase());
        }
        stmt.close();
      } catch (SQLException ex) {
        // table does not exist
      }
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
    }
    return result;
  }

  public boolean hasTableField(String tbl, String fld) {
    // getTableFieldnames stores names upper-cased, so fld is upper-cased before the lookup; false
    // when the table is missing.
    ArrayList<String> fields = getTableFieldnames(tbl);
    return fields != null && fields.contains(fld.toUpperCase());
  }

  public String sqlSelectAllLimitOne(String tablename) {
    return "SELECT * FROM " + tablename + " LIMIT 1";
  }

  // ===========================================================================
  // languages
  // ===========================================================================
  
  public int checkLanguage(String lang) {
    // check if language is already present in database, return sort number for missing languages
    String sql1 = sqlLanguageSelectId(lang);
    // Returns -1 when lang already exists in tkeyLanguage or when a query fails, otherwise the
    // next sort number, the current maximum plus one. With sorts 1 to 3 and 'fr' missing the
    // answer is 4; on an empty table max() is SQL NULL, getInt reads it as 0, and the answer is 1.
    String sql2 = sqlLanguageMaxSort();
    boolean ok = false;
    int result = -1;
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sql1);
        if (rs.next()) {
          ok = true;
        } else {
          rs = stmt.executeQuery(sql2);
          if (rs.next()) {
            result = rs.getInt(1) + 1;
          }
        }
        stmt.close();
      } catch (SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql1, ex);
      }
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
    }
    return result;
  }

  public String sqlLanguageSelectId(String lang) {
    return "SELECT idLanguage FROM tkeyLanguage WHERE lang = '" + lang + "'";
  }

  public String sqlLanguageMaxSort() {
    return "SELECT max(languagesort) FROM tkeyLanguage";
  }

  // ===========================================================================
  // DB creation
  // ===========================================================================
  
  public abstract boolean checkAndCreateDatabase(Properties p) throws SQLException;

  /**
   * Connects straight to the server with DriverManager, outside the pool, and issues CREATE
   * DATABASE with the owner taken from p's 'user'. A refused connection is logged as a warning and
   * gives false; a connection that works but cannot create the database ends start-up with an
   * Error.
   */
  protected boolean createDatabase(String uri, String dbname, String template, Properties p) {
    String sql = sqlCreateDatabase(dbname, p.getProperty("user"), template);
    boolean result = false;
    try {
      // connect to the server
      Connection c = DriverManager.getConnection(uri, p);
      try {
        // create new database, based on template if given
        if (template != null) {
          // sqlCreateDatabase does not add the TEMPLATE clause, so it is appended here once, after
          // ENCODING and OWNER.
          sql += " TEMPLATE="+template;
        }
        c.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY).execute(sql);
        getApplication().getLogger().log(Level.INFO, "Database '" + dbname + "' created");
        result = true;
      } catch (SQLException ex) {
        // cannot create
        getApplication().getLogger().log(Level.SEVERE, "Cannot create database using SQL: '" + sql + "', terminating", ex);
        throw new Error("Application error, unable to continue");
      }
    } catch (SQLException ex) {
      // cannot connect to the server
      getApplication().getLogger().log(Level.WARNING, "No template '" + template + "' on server using URI '" + uri + "'");
    }
    return result;
  }

  protected String sqlCreateDatabase(String dbName, String dbOwner, String template) {
    return "CREATE DATABASE " + dbName + " ENCODING='utf8' OWNER=" + dbOwner;
  }

  // ===========================================================================
  // DB update
  // ===========================================================================
  
  /**
   * add a new language
   * @param lang
   * @param nextsort 
   */
  public boolean createLanguage(String lang, int nextsort) {
    // Inserts the language and its name row in one batch, using the code as its own name: 'fr'
    // with sort 4 gives ('fr','fr',4) and ('fr','fr','fr'). True when the batch counted at least
    // one row; -1 on error gives false.
    ArrayList<String> sql = new ArrayList<String>();
    sql.add(sqlLangaugeAdd(lang, nextsort));
    sql.add(sqlLangaugeAddLng(lang));
    return executeUpdate(sql, true) > 0;
  }

  public String sqlLangaugeAdd(String lang, int nextsort) {
    return "INSERT INTO tkeyLanguage (idlanguage,lang,languagesort) VALUES ('" + lang + "','" + lang + "'," + nextsort + ")";
  }

  public String sqlLangaugeAddLng(String lang) {
    return "INSERT INTO tkeyLanguagelng (idlanguage,lang,languageterm) VALUES ('" + lang + "','" + lang + "','" + lang + "')";
  }
  
  // ===========================================================================
  // Tables - Base/system tables
  // ===========================================================================
  
  public void createDatabaseBaseTables() {
    // Runs the statements one at a time, so a failure is logged and the remaining tables are still
    // attempted; the INFO line is written either way.
    ArrayList<String> sqls = sqlDatabaseBaseTablesCreate();
    for (String sql : sqls) {
      executeUpdate(sql, true);
    }
    getApplication().getLogger().log(Level.INFO, "Core database tables created");
  }

  public ArrayList<String> sqlDatabaseBaseTablesCreate() {
    // Builds statements only for tables that do not exist yet, so a complete database yields an
    // empty list.
    ArrayList<String> result = new ArrayList<String>();
    if (!hasTable("tkeylanguage")) {
      result.add("CREATE TABLE tkeyLanguage ("
              + "  idLanguage       CHAR(2) NOT NULL,"
              + "  lang             CHAR(2),"
              + "  languageSort     INTEGER,"
              + "PRIMARY KEY (idLanguage))");
    }
    if (!hasTable("tkeyLanguageLng")) {
      result.add("CREATE TABLE tkeyLanguageLng ("
              + "  idLanguage       CHAR(2) NOT NULL REFERENCES tkeyLanguage(idLanguage) ON UPDATE CASCADE ON DELETE CASCADE,"
              + "  lang             CHAR(2) NOT NULL REFERENCES tkeyLanguage(idLanguage) ON UPDATE CASCADE ON DELETE CASCADE,"
              + "  languageTerm     VARCHAR(100) NOT NULL,"
              + "PRIMARY KEY (idLanguage, lang))");
    }
    if (!hasTable("config")) {
      // When config is new, its first rows decide the starting version: with cms_config present
      // its highest version is copied; with no tdtaelement the version is set to
      // getRequiredDatabaseVersion and the application version stored under the project code, so
      // updateDatabaseTables finds nothing to migrate. With tdtaelement but no cms_config nothing
      // is stored, the version reads as 0 and every step runs.
      result.add("CREATE TABLE config (datetime TIMESTAMP, key VARCHAR(100), intval INTEGER, stringval TEXT, PRIMARY KEY(datetime,key));");
      if (hasTable("cms_config")) {
        result.add("INSERT INTO config (datetime,key,intval) SELECT now(),'ontologyversion',max(version) FROM cms_config");
      } else if (!hasTable("tdtaelement")) {
        result.add("INSERT INTO config (datetime,key,intval) VALUES (now(),'ontologyversion'," + getRequiredDatabaseVersion() + ")");
        result.add("INSERT INTO config (datetime,key,intval) VALUES (now(),'" + app.getProjectCode() + "'," + app.getApplicationVersion() + ")");
      }
    }
    if (!hasTable("tdtasystemlog")) {
      result.add("CREATE TABLE tdtasystemlog (idsystemlog BIGINT, logdate TIMESTAMP, "
              + "type VARCHAR(100), sourceclass VARCHAR(250), sourcemethod VARCHAR(250), "
              + "message TEXT, stack TEXT,PRIMARY KEY (idsystemlog))");
      // sqlAddLog draws its ids from this sequence with nextval('idsystemlog').
      result.add("CREATE SEQUENCE idsystemlog");
    }
    if (!hasTable("tdtaElementHistory")) {
      // The data column holds the deflated XML written by insertElementHistory.
      result.add("CREATE TABLE tdtaElementHistory (idelement BIGINT, savedate TIMESTAMP, data " + getByteArrayFieldType() + ")");
    }
    return result;
  }

  /**
   * Recognises the earlier layout by tdtaelement having IDELEMENTTYPE but no ELEMENTTYPE, converts
   * it statement by statement and returns true; any other database, or one without tdtaelement, is
   * left untouched and gives false. Each statement runs on its own with warnings on, so a failing
   * step is logged and the rest still run.
   */
  public boolean migrateDatabaseV38() {
    // check if database is version 3/8
    ArrayList<String> elementFields = getTableFieldnames("tdtaelement");
    if (elementFields != null) {
      if (elementFields.contains("IDELEMENTTYPE") && !elementFields.contains("ELEMENTTYPE")) {
        getApplication().getLogger().info("Updating v38 database version ...");
        // summary is the column name that sqlElementUpdate and sqlElementInsert write in
        // tdtaelementlng.
        executeUpdate("ALTER TABLE tdtaElementLng RENAME abstract TO summary", true);
        // elementttype
        executeUpdate("ALTER TABLE tdtaElement ADD elementtype VARCHAR(100)", true);
        // The type code is copied from tkeyElementtype before idElementtype is dropped and,
        // further down, before tkeyElementtype itself is dropped; the workflow status and relation
        // codes follow the same copy-then-drop order.
        executeUpdate("UPDATE tdtaElement SET elementtype = tkeyElementtype.elementtypecode "
                + "FROM tkeyElementtype WHERE tkeyElementtype.idElementtype = "
                + "tdtaElement.idElementtype", true);
        executeUpdate("ALTER TABLE tdtaElement DROP idElementtype", true);
        // element status
        executeUpdate("ALTER TABLE tdtaElement ADD idworkflowstatus BIGINT", true);
        executeUpdate("UPDATE tdtaElement SET idworkflowstatus = tdtaElementLng.idstatus "
                + "FROM tdtaElementLng WHERE tdtaElementLng.idElement="
                + "tdtaElement.idElement", true);
        executeUpdate("ALTER TABLE tdtaElementLng DROP idstatus", true);
        // relations
        executeUpdate("ALTER TABLE tdtaRelation ADD relationcode VARCHAR(100)", true);
        executeUpdate("ALTER TABLE tdtaRelation ADD orderfrom INT", true);
        executeUpdate("ALTER TABLE tdtaRelation ADD orderto INT", true);
        executeUpdate("UPDATE tdtaRelation "
                + " SET relationcode = tkeyRelationtype.relationtypeterm "
                + "FROM tkeyRelationtype WHERE tkeyRelationtype.idRelationtype = "
                + "tdtaRelation.idRelationtype", true);
        // user
        executeUpdate("ALTER TABLE tdtaUser ADD loginip VARCHAR(50)", true);
        // nullable
        executeUpdate("ALTER TABLE tdtaelement ALTER COLUMN metaowner DROP NOT NULL", true);
        executeUpdate("ALTER TABLE tdtaelement ALTER COLUMN metacreator DROP NOT NULL", true);
        executeUpdate("ALTER TABLE tdtaelementlng ALTER COLUMN metatranslator DROP NOT NULL", true);
        executeUpdate("ALTER TABLE tdtaRelation DROP idrelationtype CASCADE ", true);
        executeUpdate("ALTER TABLE tdtaRelation DROP idrelation CASCADE ", true);
        // remove constraint
        executeUpdate("ALTER TABLE tdtaelement DROP CONSTRAINT \"$1\";", true);

        executeUpdate("ALTER TABLE tdtaelement ALTER metaowner DROP not null;", true);
        executeUpdate("ALTER TABLE tdtaelement ALTER metacreator DROP not null;", true);

        // database version
        executeUpdate("CREATE TABLE cms_config (version INTEGER, datetime TIMESTAMP, PRIMARY KEY(version));", true);
        // Records version 6 in cms_config, which getDatabaseVersion falls back to while config has
        // no version row, so updateDatabaseTables continues with step 7.
        executeUpdate("INSERT INTO cms_config (version,datetime) VALUES (6,now())", true);

        // remove unused tables
        executeUpdate("DROP TABLE tkeyRelationtypeSpec CASCADE ", true);
        executeUpdate("DROP TABLE tdtarelationatt CASCADE ", true);
        executeUpdate("DROP TABLE tdtaAttributeRelLng CASCADE ", true);
        executeUpdate("DROP TABLE tdtaAttributeRel CASCADE ", true);
        executeUpdate("ALTER TABLE tdtaRelation DROP confirm ", true);
        executeUpdate("ALTER TABLE tdtaRelation DROP confirminverse ", true);
        executeUpdate("DROP TABLE tdtaattributeLng CASCADE", true);
        executeUpdate("DROP TABLE tdtaattribute CASCADE", true);
        executeUpdate("DROP TABLE tdtaattributesubLng CASCADE", true);
        executeUpdate("DROP TABLE tdtaattributesub CASCADE ", true);
        executeUpdate("DROP TABLE tkeyoccurence CASCADE ", true);
        executeUpdate("DROP TABLE tkeyrelationtype CASCADE ", true);
        executeUpdate("DROP TABLE tkeyattributetype CASCADE ", true);
        executeUpdate("DROP TABLE tkeyelementtype CASCADE ", true);
        executeUpdate("DROP TABLE tkeyelementtypeLng CASCADE ", true);
        
        // Each subelement table is turned into an element type of its own only when it exists;
        // migrateSubelement relies on the idelement sequence and the tdtaElement columns converted
        // above.
        if (hasTable("tdtasuberdaslicense")) {
          migrateSubelement("suberdaslicense", "erdaslicense", "erdaslicense");
        }
        if (hasTable("tdtasubaddress")) {
          migrateSubelement("subaddress", "address", "address");
        }
        if (hasTable("tdtasubcontact")) {
          migrateSubelement("subcontact", "contactdetails", "contactdetails");
        }
        if (hasTable("tdtasubprojecttask")) {
          migrateSubelement("subprojecttask", "projecttask", "projecttask");
        }
        if (hasTable("tdtasubofferte")) {
          migrateSubelement("subofferte", "teilofferte", "teilofferte");
        }
        return true;
      }
    }
    return false;
  }
  
  /**
   * Turns rows of tdta<origTableCode> into elements of type newTableCode linked to the element
   * they belonged to. For ('subaddress','address','address') each row is copied into
   * tdtaEleaddress with a new id from the idelement sequence, its former idelement kept as
   * idelementalt; the Lng rows are copied and remapped; the old tables are dropped; tdtaElement
   * and tdtaElementLng rows are created, inheriting owner, creator, access, deleted flag and
   * workflow status from the parent; and a parent-to-new-element relation with relationcode is
   * added.
   */
  public void migrateSubelement(String origTableCode, String newTableCode, String relationcode) {
    getApplication().getLogger().info("Migrating former subelement '"+origTableCode+"' ...");
    executeUpdate("CREATE TABLE tdtaEle"+newTableCode+ " AS SELECT nextval('idelement') AS idelementneu,"
            + "* FROM tdta"+origTableCode, true);
    // The column swap leaves idelement holding the new element id and idelementalt the parent's
    // id, which the element and relation inserts below join on.
    executeUpdate("ALTER TABLE tdtaEle"+newTableCode+" RENAME idelement TO idelementalt", true);
    executeUpdate("ALTER TABLE tdtaEle"+newTableCode+" RENAME idelementneu TO idelement", true);
    executeUpdate("ALTER TABLE tdtaEle"+newTableCode+" ADD PRIMARY KEY(idElement)", true);
    
    executeUpdate("CREATE TABLE tdtaEle"+newTableCode+"Lng AS SELECT * FROM tdta"+origTableCode+"Lng", true);
    // The copied Lng rows still carry the parent's idelement, so it is overwritten with the new id
    // by joining on the id<origTableCode> column both tables hold.
    executeUpdate("UPDATE tdtaEle"+newTableCode+"Lng SET idelement = tdtaEle"+newTableCode+".idElement "
            + "FROM tdtaEle"+newTableCode+" WHERE tdtaEle"+newTableCode+".id"+origTableCode+"="
            + "tdtaEle"+newTableCode+"Lng.id"+origTableCode+"", true);
    executeUpdate("ALTER TABLE tdtaEle"+newTableCode+"Lng ADD PRIMARY KEY(idElement,lang)", true);
    
    // remove old tables    
    executeUpdate("DROP TABLE tdta"+origTableCode+"Lng", true);    
    executeUpdate("DROP TABLE tdta"+origTableCode, true);    

    // add new element
    executeUpdate("INSERT INTO tdtaElement"
            + "(idelement,metamasterlang,metaowner,metacreator,metanews,idreadaccess,idwriteaccess,sort,deleted,mainid,currentview,currentedit,elementtype,idworkflowstatus) "
            + "SELECT o.idelement,'de',e.metaowner,e.metacreator,'f',e.idreadaccess,e.idwriteaccess,1,e.deleted,o.idelement,'t','t','"+newTableCode+"',e.idworkflowstatus "
            + "FROM tdtaEle"+newTableCode+" AS o "
            + "INNER JOIN tdtaElement AS e ON (o.idelementalt=e.idelement) ", true);
    // add new element translation
    executeUpdate("INSERT INTO tdtaElementLng"
            + "(idelement,lang,title,summary,metatranslator,metacreated,metalastedit) "
            + "SELECT o.idelement,'de','(neu)','',2,now(),now() "
            + "FROM tdtaEle"+newTableCode+" AS o ", true);

    // create relations
    executeUpdate("INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT idElementAlt,idElement,'"+relationcode+"' FROM tdtaEle"+newTableCode, true);

  }
  
  // ===========================================================================
  // DB update
  // ===========================================================================
  
  public void updateDatabaseTables() {
    // Applies migration steps from the stored version plus one upward until sqlDatabaseUpdate
    // returns null. With version 18 stored, steps 19, 20 and 21 run and each success adds a config
    // row with its number; step 22 returns null and ends the loop. A step whose statements fail is
    // logged and not recorded, and the loop still moves on to the next step; a step with an empty
    // list counts as done.
    boolean updated = false;
    int version = getDatabaseVersion();
    // Kept for updateDatabaseTablesAfterInit, which decides from this starting version whether
    // more statements are needed.
    dbversionBeforeUpdate = version;
    int checkversion = version + 1;
    // execute=true lets steps such as 13, 16 and 18 act on the database while their lists are
    // being built.
    ArrayList<String> sqls = sqlDatabaseUpdate(checkversion,true);
    while (sqls != null) {
      getApplication().getLogger().log(Level.INFO, "Updating databsae to version " + checkversion + " using the following SQL's");
      for (String sql : sqls) {
        getApplication().getLogger().log(Level.INFO, "- " + sql);
      }
      if (!sqls.isEmpty() && executeUpdate(sqls, true) < 0) {
        getApplication().getLogger().log(Level.WARNING, "Error while updating database to version " + checkversion);
      } else {
        if (sqls.isEmpty())
          getApplication().getLogger().log(Level.INFO, "No specific SQL's to be executed");
        executeUpdate(sqlSetVersion("ontologyversion", checkversion), true);
        getApplication().getLogger().log(Level.INFO, "Database updated to version " + checkversion);
        updated = true;
      }
      checkversion++;
      sqls = sqlDatabaseUpdate(checkversion, true);
    }
    if (!updated) {
      getApplication().getLogger().log(Level.INFO, "System database is up to date");
    }
  }
  
  /**
   * update the database after initialisation (ie after element classes are already initialised)
   */
  public void updateDatabaseTablesAfterInit() {
    // Runs once the element classes exist, so statements can be derived from the default elements;
    // null from sqlDatabaseUpdateAfterInit means nothing to do. Nothing is recorded in config, so
    // whether it acts again depends only on dbversionBeforeUpdate.
    boolean updated = false;
    ArrayList<String> sqls = sqlDatabaseUpdateAfterInit();
    if (sqls != null) {
      getApplication().getLogger().log(Level.INFO, "Updating databsae after initialisation from initial version "+dbversionBeforeUpdate+" using the following SQL's");
      for (String sql : sqls) {
        getApplication().getLogger().log(Level.INFO, "- " + sql);
      }
      if (!sqls.isEmpty() && executeUpdate(sqls, true) < 0) {
        getApplication().getLogger().log(Level.WARNING, "Error while updating database ");
      } else {
        if (sqls.isEmpty())
          getApplication().getLogger().log(Level.INFO, "No specific SQL's to be executed");
        getApplication().getLogger().log(Level.INFO, "Database updated");
        updated = true;
      }
    } 
    if (!updated) {
      getApplication().getLogger().log(Level.INFO, "No updates after initialisation required");
    }
  }
    
  /**
   * return null if no further update is required
   */
  public ArrayList<String> sqlDatabaseUpdate(int version, boolean execute) {
    // Each case holds the statements that bring the schema from version-1 to version; an empty
    // list is a step with nothing to run and null marks the end. With execute=false the direct
    // data changes of steps 13, 16 and 18 are skipped, but steps 9, 16, 18, 20 and 21 still query
    // the database while building their lists.
    ArrayList<String> sqls = new ArrayList<String>();
    switch (version) {
      case 1:
        sqls.add("ALTER TABLE tdtaelement ADD trash BOOLEAN");
        sqls.add("UPDATE tdtaelement SET trash = 'f'");
        break;
      case 2:
        sqls.add("ALTER TABLE tdtaelementlng ADD lasteditby BIGINT");
        break;
      case 3:
        sqls.add("UPDATE tdtaelement SET idworkflowstatus = 4");
        break;
      case 4:
        sqls.add("ALTER TABLE tdtauser ADD loginip VARCHAR(250)");
        break;
      case 5:
        sqls.add("ALTER TABLE tdtafileupload ADD code VARCHAR(100)");
        break;
      case 6:
        sqls.add("ALTER TABLE tdtaelement RENAME trash TO deleted");
        sqls.add("ALTER TABLE tdtauser RENAME pwd TO password");
        sqls.add("ALTER TABLE tdtauser RENAME active TO inactive");
        // After renaming active to inactive, the stored values are negated to match the new name.
        sqls.add("UPDATE tdtauser SET inactive = NOT inactive");
        sqls.add("ALTER TABLE tdtaelement RENAME iduser TO metacreator");
        sqls.add("ALTER TABLE tdtaelement RENAME idgroup TO metaowner");
        sqls.add("ALTER TABLE tdtaelement RENAME masterlang TO metamasterlang");
        sqls.add("ALTER TABLE tdtaelementlng RENAME lastedit TO metalastedit");
        sqls.add("ALTER TABLE tdtaelementlng RENAME lasteditby TO metatranslator");
        sqls.add("ALTER TABLE tdtaelementlng RENAME created TO metacreated");
        break;
      case 7:
        break;
      case 8: // add idelement to tdtaGroup and tdtaUser
        // Fills idelement from the element sequence for groups and users; step 9 turns those
        // values into their element ids.
        sqls.add("UPDATE tdtaGroup SET idelement = nextval('idelement')");
        sqls.add("UPDATE tdtaUser SET idelement = nextval('idelement')");
        break;
      case 9: // move tdtaGroup and tdtaUser to tdtaElement
        // get group id and admin user id
        SearchResult userSearch = this.executeQuery("SELECT idelement FROM tdtaGroup", false);
        long idgroup = -1;
        if (userSearch != null && userSearch.size() > 0) {
          idgroup = userSearch.getResult().get(0).getLong("idelement");
        }
        userSearch = this.executeQuery("SELECT iduser,idelement FROM tdtaUser WHERE superadmin", false);
        long idadmin = -1;
        if (userSearch != null && userSearch.size() > 0) {
          idadmin = userSearch.getResult().get(0).getLong("iduser");
        }
        // move group to element
        sqls.add("UPDATE tdtaGroup SET idgroup = idelement");
        sqls.add("ALTER TABLE tdtaGroup DROP idelement");
        sqls.add(sqlRenameColumn("tdtaGroup", "idgroup", "idelement"));
        sqls.add("INSERT INTO tdtaElement (idelement,elementtype,idworkflowstatus,metaowner,metacreator,idreadaccess,idwriteaccess,deleted,metamasterlang) "
                + "SELECT idelement,'group',4," + idgroup + "," + idadmin + ",3,4,'f','" + app.getPrimaryLang() + "' FROM tdtaGroup");
        sqls.add("INSERT INTO tdtaElementLng (idelement,lang,title,summary,metacreated,metalastedit,metatranslator)  "
                + "SELECT idelement,'" + app.getPrimaryLang() + "',groupname,description,now(),now()," + idadmin + " FROM tdtaGroup");
        sqls.add("INSERT INTO tdtaGroupLng SELECT idelement,'" + app.getPrimaryLang() + "' FROM tdtaGroup");
        // move user to element
        userSearch = this.executeQuery("SELECT idelement FROM tdtaUser WHERE iduser=" + idadmin, false);
        idadmin = -1;
        if (userSearch != null && userSearch.size() > 0) {
          idadmin = userSearch.getResult().get(0).getLong("idelement");
        }
        sqls.add("UPDATE tdtaUser SET iduser = idelement");
        sqls.add("ALTER TABLE tdtaUser DROP idelement");
        sqls.add(sqlRenameColumn("tdtaUser", "iduser", "idelement"));
        sqls.add("INSERT INTO tdtaElement (idelement,elementtype,idworkflowstatus,metaowner,metacreator,idreadaccess,idwriteaccess,deleted,metamasterlang) "
                + "SELECT idelement,'user',4," + idgroup + "," + idadmin + ",3,4,'f','" + app.getPrimaryLang() + "' FROM tdtaUser");
        sqls.add("INSERT INTO tdtaElementLng (idelement,lang,title,summary,metacreated,metalastedit,metatranslator)  "
                + "SELECT idelement,'" + app.getPrimaryLang() + "',username,fullname,now(),now()," + idadmin + " FROM tdtaUser");
        sqls.add("INSERT INTO tdtaUserLng SELECT idelement,'" + app.getPrimaryLang() + "' FROM tdtaUser");
        // move relations to user to group
        sqls.add("INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT iduser,idgroup,'groupguest' FROM trelusergroup WHERE idrole=1");
        sqls.add("INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT iduser,idgroup,'groupauthor' FROM trelusergroup WHERE idrole=2");
        sqls.add("INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT iduser,idgroup,'groupeditor' FROM trelusergroup WHERE idrole=3");
        sqls.add("INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) SELECT iduser,idgroup,'groupadmin' FROM trelusergroup WHERE idrole=4");
        break;
      case 10:
        break;
      case 11:
        sqls.add("ALTER TABLE tdtafileupload ADD comment TEXT ");
        break;
      case 12:
        sqls.add("ALTER TABLE tdtafileupload ADD fileinfo TEXT ");
        break;
      case 13:
        // Alters and fills the table at once instead of returning statements: the uuid column is
        // added, then each element gets its own random UUID through one prepared statement. The
        // list stays empty, so updateDatabaseTables only records the version.
        if (execute) {
          executeUpdate("ALTER TABLE tdtaelement ADD uuid VARCHAR(36) ", true);
          PreparedStatement stmt = null;
          String sql = "UPDATE tdtaelement SET uuid = ? WHERE idelement = ?";
          try {
            Connection conn = getConnection();
            stmt = conn.prepareStatement(sql);
            // executeQuery borrows a second connection here while the prepared statement holds the
            // first one.
            List<DataRecord> recs = executeQuery("SELECT idelement FROM tdtaelement", true).getResult();
            for (DataRecord rec : recs) {
              UUID uuid = UUID.randomUUID();
              stmt.setString(1, uuid.toString());
              stmt.setLong(2, rec.getLong("idelement"));
              stmt.executeUpdate();
            }
            stmt.close();
            freeConnection(conn);
          } catch (SQLException ex) {
            Logger.getLogger(DataStorage.class.getName()).log(Level.SEVERE, null, ex);
          }

        }
        break;
      case 14:
        sqls.add("ALTER TABLE tdtauser ADD idsprache INT ");
        break;
      case 15:
        sqls.add("ALTER TABLE tdtaElementHistory ADD data " + getByteArrayFieldType());
        break;
      case 16:
        if (!hasTable("tkeyuploaddetail") && execute) {
          new Keytable(app, "uploaddetail");
        }
        sqls.add("ALTER TABLE tdtaFileUpload ADD iduploaddetail BIGINT ");
        break;
      case 17: // add constraint
        break;
      case 18:
        // in case keytable was not created in step 16, create now
        if (!hasTable("tkeyuploaddetail") && execute) {
          new Keytable(app, "uploaddetail");
        }
        // The column is added only when step 16 did not already add it.
        if (!hasTableField("tdtafileupload", "iduploaddetail")) {
          sqls.add("ALTER TABLE tdtaFileUpload ADD iduploaddetail BIGINT ");
        }
        break;
      case 19:
        sqls.add("ALTER TABLE tdtaFileUpload ADD deleted BOOLEAN");
        sqls.add("UPDATE tdtaFileUpload SET deleted = 'f'");
        break;
      case 20:
        // Adds a <code>color column to every key table except the lng ones, code being the name
        // after 'tkey': tkeystatus gains statuscolor.
        ArrayList<String> tableNames = getTableNames();
        for (String tableName : tableNames) {
          if (tableName.toLowerCase().startsWith("tkey") && !tableName.toLowerCase().endsWith("lng")) {
            String code = tableName.toLowerCase().substring(4);
            sqls.add("ALTER TABLE " + tableName + " ADD " + code + "color INT");
          }
        }        
        break;
      case 21: 
        sqls.add("ALTER TABLE tdtafileupload ADD elementtype VARCHAR(100)");
        // deleted may already exist from step 19, so it is added and defaulted only when missing.
        if (!hasTableField("tdtaFileUpload", "deleted")) {
          sqls.add("ALTER TABLE tdtaFileUpload ADD deleted BOOLEAN");
          sqls.add("UPDATE tdtaFileUpload SET deleted = 'f'");
        }
        break;
      default:
        // null is the end marker that updateDatabaseTables and getRequiredDatabaseVersion stop on.
        return null;
    }
    return sqls;
  }
  
  /**
   * update the database after initialisation (ie after element classes are already initialised)
   * return null if no further update is required
   */
  public ArrayList<String> sqlDatabaseUpdateAfterInit() {
    // For a database that started below version 17, adds a foreign key from each data key
    // attribute column of every default element to its key table: keycode 'status' on field
    // idstatus gives ALTER TABLE <element table> ADD FOREIGN KEY (idstatus) REFERENCES tkeystatus
    // (idstatus) ON UPDATE CASCADE.
    ArrayList<String> sqls = new ArrayList<String>();
    if (dbversionBeforeUpdate < 17) {
      for (CmsElement e : getApplication().getDefaultElements()) {
        for (KeyAttribute att : e.getDataKeyAttributes()) {
          String keycode = att.getTableCode();
          sqls.add("ALTER TABLE " + e.getTablename() + " ADD FOREIGN KEY (" + att.getField() + ") REFERENCES tkey" + keycode + " (id" + keycode + ") ON UPDATE CASCADE");
        }
      }
    }
    // null rather than an empty list tells the caller nothing needs to run.
    if (sqls.isEmpty()) return null;
    return sqls;
  }

  public int getRequiredDatabaseVersion() {
    // Counts forward until the first step that returns null, with execute=false so no step alters
    // data: with steps 1 to 21 defined, step 22 returns null and 21 is returned. Steps returning
    // an empty list still count.
    int version = 1;
    while (sqlDatabaseUpdate(version,false) != null) {
      version++;
    }
    return version - 1;
  }

  // ===========================================================================
  // DB update operations 
  // ===========================================================================

  protected String sqlRenameColumn(String table, String oldcol, String newcol) {
    return "ALTER TABLE " + table + " RENAME " + oldcol + " TO " + newcol;
  }

  public void renameColumn(String table, String oldcol, String newcol) {
    executeUpdate(sqlRenameColumn(table, oldcol, newcol), true);
  }

  // ===========================================================================
  // Elementtypen
  // ===========================================================================
  
  public void createDatabaseElementTables(String[] elementtypes) {
    // Runs the generated statements, then those from the application's postCreateTablesSql, one at
    // a time, so a failing statement is logged and later ones still run; the list order is
    // therefore the creation order.
    ArrayList<String> sqls = sqlDatabaseElementTablesCreate(elementtypes);
    sqls.addAll(getApplication().postCreateTablesSql());
    for (String sql : sqls) {
      executeUpdate(sql, true);
    }
  }
  public void createDatabaseElementTables(ArrayList<String> elementtypes) {
    createDatabaseElementTables(elementtypes.toArray(new String[0]));
  }
  
  protected ArrayList<String> sqlDatabaseElementTablesCreate(String elementtypes[]) {
    // Builds, in dependency order, the statements for a set of element types: missing key tables
    // first, then the shared tdtaelement and tdtaelementlng tables or ALTERs adding missing meta
    // columns, then each element's own tables, and last the lock and comment tables that reference
    // tdtaelement and tdtauser. newtables is reset because it tracks only tables queued in this
    // pass.
    newtables.clear();
    ArrayList<String> result = new ArrayList<String>();
    ArrayList<CmsElement> elements = new ArrayList<CmsElement>();
    for (String et : elementtypes) {
      CmsElement ele = getApplication().getDefaultElement(et);
      // get element attributes 
      elements.add(ele);
      for (KeyAttribute att : ele.getKeyAttributes()) {
        // make sure the keytable is loaded
        att.getKeytable();
      }
    }
    // check keytable

    for (Keytable tbl : getApplication().getKeytables().values()) {
      if (!hasTable("tkey" + tbl.getCode())) {
        result.addAll(sqlKeytableCreate(tbl));
      }
    }

    // prepare sequence and table statements
    ArrayList<String> fields1 = getTableFieldnames("tdtaelement");
    ArrayList<String> fields2 = getTableFieldnames("tdtaelementlng");
    // The idelement sequence is created together with tdtaelement, only when that table is new.
    if (fields1 == null) {
      result.add("CREATE SEQUENCE idelement;");
    }
    StringBuilder sql1 = new StringBuilder();
    StringBuilder sql2 = new StringBuilder();
    if (fields1 == null) {
      sql1.append("CREATE TABLE tdtaelement (idelement BIGINT, uuid VARCHAR(36), ");
    }
    if (fields2 == null) {
      sql2.append("CREATE TABLE tdtaelementlng (idelement BIGINT REFERENCES tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, lang CHAR(2), ");
      sql2.append("title VARCHAR(250), summary ").append(getFieldType(13, 0)).append(", ");
    }
    // add meta fields
    if (elementtypes.length>0) {
      for (CmsAttribute att : getApplication().getDefaultElement(elementtypes[0]).getMetaAttributes()) {
        // Virtual attributes and multi-valued relation attributes get no column here; multi
        // relations live in their own tables built by sqlElementCreateTables.
        if (!att.isVirtual() && (!att.isOfType(14) || ((RelationAttribute) att).isSingle())) {
          // Multilingual attributes go to tdtaelementlng and all others to tdtaelement; on an
          // existing table a column is added only when its upper-case name is missing.
          if (att.isMultilingual()) {
            if (fields2 == null) {
              sql2.append(att.getField()).append(" ").append(getFieldType(att)).append(", ");
            } else if (!fields2.contains(att.getField().toUpperCase())) {
              result.add("ALTER TABLE tdtaelementlng ADD " + att.getField() + " " + getFieldType(att));
            }
          } else {
            if (fields1 == null) {
              sql1.append(att.getField()).append(" ").append(getFieldType(att)).append(", ");
            } else if (!fields1.contains(att.getField().toUpperCase())) {
              result.add("ALTER TABLE tdtaelement ADD " + att.getField() + " " + getFieldType(att));
            }
          }
        }
      }
    }
    // Each column append ends with ', ', so the PRIMARY KEY clause both closes the list and ends
    // the statement.
    if (fields1 == null) {
      sql1.append("PRIMARY KEY (idelement));");
      result.add(sql1.toString());
    }
    if (fields2 == null) {
      sql2.append("PRIMARY KEY (idelement,lang));");
      result.add(sql2.toString());
    }

    // add data fields

    for (CmsElement element : elements) {

      // Element tables follow tdtaelement and tdtaelementlng in the list because they reference
      // both.
      result.addAll(sqlElementCreateTables(element));

    }


    // check locking table
    if (!hasTable("tdtaelementlock")) {
      result.add("CREATE TABLE tdtaelementlock ("
              + "idelement  bigint   REFERENCES tdtaelement(idelement) ON UPDATE CASCADE ON DELETE CASCADE, "
              + "iduser     bigint   REFERENCES tdtauser(idelement) ON UPDATE CASCADE ON DELETE CASCADE,"
              + "locktime   TIMESTAMP,"
              + "PRIMARY KEY (idelement,iduser))");
    }
    // check comment table
    if (!hasTable("tdtacomment")) {
      // Comments are removed with their element through ON DELETE CASCADE and follow its id
      // changes through ON UPDATE CASCADE.
      result.add("CREATE TABLE tdtacomment ("
              + "idcomment  bigint, "
              + "idelement  bigint   REFERENCES tdtaelement(idelement) ON UPDATE CASCADE ON DELETE CASCADE, "
              + "lang       VARCHAR(2), issuedate TIMESTAMP, comment " + getFieldType(13, 0) + ", "
              + "iduser     bigint, name VARCHAR(250), email VARCHAR(250), "
              + "PRIMARY KEY (idcomment))");
    }
    return result;
  }

  /**
   * Produces the statements for one element's data table and its language table (same name plus
   * 'lng'): a CREATE for a missing table, otherwise an ALTER per missing column. Type 10
   * attributes get a tkey<table>rel link table, multi relations of type 14 a relation table, types
   * 15 and 16 the shared tdtafileupload table and its sequence, and geometries a column added
   * afterwards; multilingual attributes other than type 8 go to the language table and the rest to
   * the data table.
   */
  protected ArrayList<String> sqlElementCreateTables(CmsElement ele) {
    
    // tables/statements 
    ArrayList<String> result = new ArrayList<String>();
    StringBuilder sql3 = new StringBuilder();
    StringBuilder sql4 = new StringBuilder();

    ArrayList<String> fields3 = getTableFieldnames(ele.getTablename());
    ArrayList<String> fields4 = getTableFieldnames(ele.getTablename() + "lng");
    if (fields3 == null) {
      sql3.append("CREATE TABLE ").append(ele.getTablename()).append(" (idelement BIGINT REFERENCES tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, ");
    } else {
      if (!fields3.contains("IDELEMENT")) {
        result.add("ALTER TABLE " + ele.getTablename() + " ADD idelement BIGINT");
      }
    }
    if (fields4 == null) {
      sql4.append("CREATE TABLE ").append(ele.getTablename()).append("lng (idelement BIGINT, lang CHAR(2), ");
    } else {
      if (!fields4.contains("IDELEMENT")) {
        result.add("ALTER TABLE " + ele.getTablename() + "lng ADD idelement BIGINT");
      }
      if (!fields4.contains("LANG")) {
        result.add("ALTER TABLE " + ele.getTablename() + "lng ADD lang CHAR(2)");
      }
    }

    for (CmsAttribute att : ele.getDataAttributes()) {
      String dbref = att.getDbreference();
      // dbref becomes a REFERENCES clause that sets the column to NULL when the target row is
      // deleted; an empty string leaves the column unreferenced.
      if (dbref != null) {
        dbref = " REFERENCES " + dbref + " ON UPDATE CASCADE ON DELETE SET NULL ";
      } else {
        dbref = "";
      }
      // Virtual and geo attributes get no ordinary column.
      if (!att.isVirtual() && !att.isGeoAttribute()) {
        if (att.isOfType(10)) {
          String tbl = ((MultikeyAttribute) att).getTableName();
          // newtables keeps a link or relation table shared by several attributes or element types
          // from being queued twice in the same pass, since hasTable reports false until the
          // statements run.
          if (!hasTable("tkey" + tbl + "rel") && !newtables.contains("tkey" + tbl + "rel")) {
            result.add("CREATE TABLE tkey" + tbl + "rel (idelement BIGINT REFERENCES tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, "
                    + "id" + tbl + " BIGINT REFERENCES tkey" + tbl + " ON UPDATE CASCADE ON DELETE CASCADE, PRIMARY KEY (idelement,id" + tbl + "));");
            newtables.add("tkey" + tbl + "rel");
          }
        } else if (att.isOfType(14) && !((RelationAttribute) att).isSingle()) {
          String tbl = ((RelationAttribute) att).getTableName();
          if (!hasTable(tbl) && !newtables.contains(tbl)) {
            result.add("CREATE TABLE " + tbl + " (elementfrom BIGINT REFERENCES tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, elementto BIGINT REFERENCES tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, relationcode VARCHAR(100), orderfrom INT,orderto INT,PRIMARY KEY (elementfrom,elementto,relationcode));");
            newtables.add(tbl);
          }
        } else if (att.isOfType(15) || att.isOfType(16)) {
          // create upload table (only once)
          if (!hasTable("tdtafileupload") && !newtables.contains("tdtafileupload")) {
            String s = "CREATE TABLE tdtafileupload (idfileupload BIGINT, idelement BIGINT REFERENCES tdtaelement (idelement) ON UPDATE CASCADE ON DELETE CASCADE, "
                    + "iduploaddetail BIGINT REFERENCES tkeyUploadDetail (iduploaddetail) ON UPDATE CASCADE ON DELETE CASCADE, "
                    + "name VARCHAR(250), filesize INT, uploaddate TIMESTAMP, contenttype VARCHAR(100), path " + getFieldType(13, 0)
                    + ", urlbase VARCHAR(100), code VARCHAR(100), elementtype VARCHAR(100), title TEXT, deleted BOOLEAN, comment TEXT, fileinfo TEXT, PRIMARY KEY (idfileupload));";
            if (!result.contains(s)) {
              result.add(s);
            }
            s = "CREATE SEQUENCE idfileupload";
            if (!result.contains(s)) {
              result.add(s);
            }
            newtables.add("tdtafileupload");
          }
        } else if (!att.isOfType(8) && att.isMultilingual()) {
          if (fields4 == null) {
            sql4.append(att.getField()).append(" ").append(getFieldType(att)).append(dbref).append(", ");
          } else if (!fields4.contains(att.getField().toUpperCase())) {
            result.add("ALTER TABLE " + ele.getTablename() + "lng ADD " + att.getField() + " " + getFieldType(att));
            if (att.hasDbreference()){
              result.add("ALTER TABLE " + ele.getTablename() + "lng ADD FOREIGN KEY (" + att.getField() + ")  " + dbref);
            }
          }
        } else {
          if (att.isOfType(8)) {
            String keycode = ((KeyAttribute) att).getTableCode();
            if (fields3 == null) {
              // Key attribute columns reference tkey<code> and follow its id changes through ON
              // UPDATE CASCADE.
              sql3.append(att.getField()).append(" ").append(getFieldType(att)).append(" REFERENCES tkey").append(keycode).append(" ON UPDATE CASCADE, ");
            } else if (!fields3.contains(att.getField().toUpperCase())) {
              result.add("ALTER TABLE " + ele.getTablename() + " ADD " + att.getField() + " " + getFieldType(att));
              result.add("ALTER TABLE " + ele.getTablename() + " ADD FOREIGN KEY (" + att.getField() + ") REFERENCES tkey" + keycode + " (id" + keycode + ") ON UPDATE CASCADE");
            }
          } else {
            if (fields3 == null) {
              sql3.append(att.getField()).append(" ").append(getFieldType(att)).append(dbref).append(", ");
            } else if (!fields3.contains(att.getField().toUpperCase())) {
              result.add("ALTER TABLE " + ele.getTablename() + " ADD " + att.getField() + " " + getFieldType(att));
              if (att.hasDbreference()){
                result.add("ALTER TABLE " + ele.getTablename() + " ADD FOREIGN KEY (" + att.getField() + ")  " + dbref);
              }
            }  
          }
        }
      }
    }
    if (fields3 == null) {
      // The replace turns 'PRIMARY KEY (idelementx))' into 'PRIMARY KEY (idelement))', whose
      // second parenthesis closes the CREATE TABLE column list.
      sql3.append("PRIMARY KEY (idelementx))".replace("x", ""));
    }
    if (fields4 == null) {
      // Ties each language row to the matching tdtaelementlng row, so deleting or renaming that
      // row cascades here; the same replace yields 'FOREIGN KEY (idelement,lang)'.
      sql4.append("FOREIGN KEY (idelementx,lang) REFERENCES tdtaelementlng (idelement,lang) ON DELETE CASCADE ON UPDATE CASCADE,".replace("x", ""));
      sql4.append("PRIMARY KEY (idelement,lang));");
    }
    if (fields3 == null) {
      result.add(sql3.toString());
    }
    if (fields4 == null) {
      result.add(sql4.toString());
    }
    
    // add geometries
    for (CmsAttribute att : ele.getDataAttributes()) {
      // Geometry columns are added with the AddGeometryColumn function after the CREATE, with the
      // application's SRS and 2 dimensions; they come last because the table has to exist first.
      if (att.isGeometry()) {
        result.add("SELECT AddGeometryColumn('" + ele.getTablename() + "', '" + att.getCode() + "', "
                + getApplication().getSRS() + ", '" + getFieldType(att) + "', 2);");
      }
    }
    
    return result;
  }

  public SearchResult getKeytable(String keycode) {
    return executeQuery(sqlKeytable(keycode), true);
  }

  /**
   * For keycode 'status' this reads SELECT * FROM tkeystatus AS k INNER JOIN tkeystatuslng AS kl
   * ON (k.idstatus = kl.idstatus) ORDER BY statussort, one row per id and language.
   */
  public String sqlKeytable(String keycode) {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT * FROM tkey").append(keycode).append(" AS k INNER JOIN tkey").append(keycode).append("lng AS kl ");
    sql.append("ON (k.id").append(keycode).append(" = kl.id").append(keycode).append(") ORDER BY ").append(keycode).append("sort");
    return sql.toString();
  }
  
  public void createKeytable(Keytable tbl) {
    executeUpdate(sqlKeytableCreate(tbl),true);
  }

  /**
   * Produces the shared tdtaKeytableNames table once, then tkey<code> with id, sort and color
   * columns and tkey<code>lng with one term per language: code 'status' gives tkeystatus
   * (idstatus, statussort, statuscolor) and tkeystatuslng (idstatus, lang, statusterm). Nothing is
   * produced for tables that already exist.
   */
  public ArrayList<String> sqlKeytableCreate(Keytable tbl) {
    ArrayList<String> result = new ArrayList<String>();
    if (!hasTable("tdtaKeytableNames")) {
      result.add("CREATE TABLE tdtaKeytableNames ("
              + "  code VARCHAR(250), "
              + "  lang CHAR(2) REFERENCES tkeylanguage(idlanguage) ON DELETE CASCADE ON UPDATE CASCADE, "
              + "  term VARCHAR(250), PRIMARY KEY (code,lang));");
    }
    if (!hasTable("tkey" + tbl.getCode())) {
      result.add("CREATE TABLE tkey" + tbl.getCode() + " ("
              + "  id" + tbl.getCode() + " BIGINT, "
              + tbl.getCode() + "sort INTEGER, "
              + tbl.getCode() + "color INTEGER, "
              + "PRIMARY KEY (id" + tbl.getCode() + "));");
      result.add("CREATE TABLE tkey" + tbl.getCode() + "lng ("
              + "  id" + tbl.getCode() + " BIGINT REFERENCES tkey" + tbl.getCode() + "(id" + tbl.getCode() + ") ON DELETE CASCADE ON UPDATE CASCADE, "
              + " lang CHAR(2) REFERENCES tkeylanguage(idlanguage) ON DELETE CASCADE ON UPDATE CASCADE, "
              + tbl.getCode() + "term VARCHAR(250), PRIMARY KEY (id" + tbl.getCode() + ",lang));");
    }
    return result; 
  }
  
  public void populateKeytable(Keytable tbl) {
    // Writes the in-memory key table to the database: ids no longer in it are deleted and all term
    // rows removed; then for each language every record gets its sort, its 1-based position in
    // that language's list, and color by UPDATE, or by INSERT when the UPDATE changed no row,
    // followed by a new term row. Where languages order ids differently the last language iterated
    // decides the sort. An empty key table leaves the database untouched.
    if (tbl.size()>0) {
      executeUpdate(sqlKeytablePopulatePrepare(tbl.getCode(), tbl.getIdsAsSql()), true);
      for (String lang : tbl.getTable().keySet()) {
        ArrayList<KeytableRecord> t = tbl.getTable().get(lang);
        int sort = 1;
        for (KeytableRecord rec : t) {
          int count = executeUpdate(sqlKeytablePopulateUpdate(tbl.getCode(),sort,rec.color,rec.id),true);
          // A count of -1 from an error does not lead to an insert; only 0 does.
          if (count==0) {
            executeUpdate(sqlKeytablePopulateInsert(tbl.getCode(),sort,rec.color,rec.id),true);
          }
          sort++;
          executeUpdate(sqlKeytablePopulateInsertLng(tbl.getCode(),rec.id,lang,rec.term),true);
        }
      }
    }
  }
  
  public ArrayList<String> sqlKeytablePopulatePrepare(String keycode, String ids) {
    ArrayList<String> sqls = new ArrayList<String>();
    // ids follows NOT IN as given, so getIdsAsSql has to return a parenthesised list.
    sqls.add("DELETE FROM tkey"+keycode+" WHERE id"+keycode+" NOT IN "+ids);
    sqls.add("DELETE FROM tkey"+keycode+"lng");
    return sqls;
  }
  
  public String sqlKeytablePopulateUpdate(String keycode,int sort,Integer color,long id) {
    // A null color is written as SQL null, not as quoted text.
    return "UPDATE tkey"+keycode+" SET "+keycode+"sort="+sort+","+keycode+"color="+(color==null ? "null" : color)+"" +
            "  WHERE id"+keycode+" = "+id;
    
  }
  
  public String sqlKeytablePopulateInsert(String keycode, int sort, Integer color, long id) {
    return "INSERT INTO tkey"+keycode+" (id"+keycode+","+keycode+"sort,"+keycode+"color) VALUES ("+id+","+sort+","+(color==null ? "null" : color)+")";
    
  } 
  
  public String sqlKeytablePopulateInsertLng(String keycode, long id, String lang, String term) {
    return "INSERT INTO tkey"+keycode+"lng (id"+keycode+",lang,"+keycode+"term) VALUES ("+id+",'"+lang+"',"+Util.toSqlString(term)+")";
  }
  
  public SearchResult getKeytableNames(String keycode) {
    return executeQuery(sqlKeytableNames(keycode), true);
  }

  public String sqlKeytableNames(String keycode) {
    return "SELECT * FROM tdtaKeytableNames WHERE code='" + keycode + "'";
  }
  
  public void setKeytableNames(Keytable tbl) {
    // Replaces all names of the key table: the delete runs first on its own, then one insert per
    // language as a batch.
    executeUpdate(sqlKeytableNamesDelete(tbl.getCode()), true);
    ArrayList<String> langs = tbl.getLanguages();
    ArrayList<String> sqls = new ArrayList<String>();
    for (String lang : langs) {
      sqls.add(sqlKeytableNamesInsert(lang, tbl.getName(lang), tbl.getCode()));
    }
    executeUpdate(sqls, true);
  }
  
  public String sqlKeytableNamesDelete(String keycode) {
    return "DELETE FROM tdtaKeytableNames WHERE code='" + keycode + "'";
  }

  public String sqlKeytableNamesInsert(String lang, String name, String keycode) {
    return "INSERT INTO tdtaKeytableNames (lang,term,code) VALUES ("
            + Util.toSqlString(lang) + "," + Util.toSqlString(name) + "," + Util.toSqlString(keycode) + ")";
  } 
  
  public void updateKeytableId(String keycode, long oldId, long newId) {
    // Only the main key table is updated; the term rows and element columns that reference it
    // follow through their ON UPDATE CASCADE clauses.
    executeUpdate(sqlUpdateKeytableId(keycode, oldId, newId),true);
  }
  
  protected String sqlUpdateKeytableId(String keycode, long oldId, long newId) {
    return "UPDATE tkey"+keycode+" SET id"+keycode+" = "+newId+" WHERE id"+keycode+" = "+oldId;
  }
  // ===========================================================================
  // Log
  // ===========================================================================
  
  public void addLog(LogRecord record) {
    // Stores a java.util.logging record in tdtasystemlog with its time formatted in the
    // application's time zone and the thrown exception's stack as one frame per line; without a
    // thrown exception the stack is empty.
    StringBuilder stack = new StringBuilder();
    if (record.getThrown()!=null) {
      for (StackTraceElement trace : record.getThrown().getStackTrace()) {
        stack.append(trace.toString()).append("\n");
      }
    }
    executeUpdate(sqlAddLog(Util.formatDate(new Date(record.getMillis()),Util.DATETIME_SQL, getApplication().getTimeZone()), 
            record.getLevel().getName(), record.getMessage(), record.getSourceClassName(), record.getSourceMethodName(), stack.toString()),true);
  }
  
  protected String sqlAddLog(String dt, String level, String msg, String sourceclass, String sourcemethod, String stack) {
    return "INSERT INTO tdtasystemlog (idsystemlog,logdate,type,message,sourceclass,sourcemethod,stack) "
            + "VALUES (nextval('idsystemlog'), '"+dt+"','"+level+"',"+Util.toSqlString(msg)+",'"+sourceclass+"','"+sourcemethod+"',"+Util.toSqlString(stack)+")";
  }

  // ===========================================================================
  // Elements
  // ===========================================================================
  
  public List<Long> getElementsInDatabase(String ids) {
    // Returns which of the given ids have a tdtaelement row; ids must be a parenthesised SQL list
    // such as (3,8,12), and an id without a row is simply absent from the result. Errors are
    // logged and give an empty list.
    List<Long> result = new ArrayList<Long>();
    String sql = sqlElementsInDatabase(ids);
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
          result.add(rs.getLong(1));
        }
        stmt.close();
      } catch (SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, ex);
      }
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
    }
    return result;
  }
  
  
  public String sqlElementsInDatabase(String ids) {
    return "SELECT idelement FROM tdtaelement WHERE idelement in "+ids;
  }
  
  public String getElementtypeById(long id) {
    // null when no element has this id.
    DataRecord row = executeQuery(sqlElementtypeById(id), true).firstRow();
    if (row != null) {
      return row.getString("elementtype");
    }
    return null;
  }

  public String sqlElementtypeById(long id) {
    return "SELECT elementtype FROM tdtaelement WHERE idelement = " + id;
  }
  
  public UUID getElementUUIDById(long id) {
    // null when the element is missing or has no UUID yet; a malformed stored value makes
    // UUID.fromString throw IllegalArgumentException.
    DataRecord row = executeQuery(sqlElementUUIDById(id), true).firstRow();
    if (row != null) {
      if (row.isEmpty("uuid")) {
        // no UUID assigned yet
        return null;
      }
      return UUID.fromString(row.getString("uuid"));
    }
    return null;
  }

  public String sqlElementUUIDById(long id) {
    return "SELECT uuid FROM tdtaelement WHERE idelement = " + id;
  }

  public boolean isDeleted(long id) {
    // A missing element reads as not deleted.
    DataRecord row = executeQuery(sqlIsDeleted(id), true).firstRow();
    return row!=null ? row.getBoolean("deleted") : false;
  }

  public String sqlIsDeleted(long id) {
    return "SELECT deleted FROM tdtaElement WHERE idElement="+id;
  }
  
  public String getElementTitle(long id) {
    // Title in the element's master language, the language codes compared in lower case; null when
    // not found.
    DataRecord row = executeQuery(sqlElementTitle(id), true).firstRow();
    if (row != null) {
      return row.getString("title");
    }
    return null;
  }
  
  
  public void updateElementTitle(CmsElementSummary ele) {
    updateElementTitle(ele.getId(), ele.getCurrentUser());
  }
  
  public void updateElementTitle(long id, CmsUser user) {
    // Loads the whole element as the given user and writes its title into the tdtaElementLng row
    // for the element's current language; nothing happens when loading returns null.
    CmsElement e = getApplication().loadElement(id,user);
    if (e!=null) {
      String title = e.getTitle();
      String lang =e.getLang();
      executeUpdate("UPDATE tdtaElementLng SET title = " + Util.toSqlString(title) + " WHERE idelement = " + id+" AND lang = "+Util.toSqlString(lang), true);
    }
  }

  public String sqlElementTitle(long id) {
    return "SELECT el.title FROM tdtaelementlng AS el INNER JOIN tdtaelement AS e ON (e.idelement=el.idelement AND lower(el.lang)=lower(e.metamasterlang)) WHERE e.idelement = " + id;
  }
  
  public long getElementId(UUID uuid) {
    // -1 when no element carries this UUID.
    DataRecord row = executeQuery(sqlElementId(uuid), true).firstRow();
    if (row != null) {
      return row.getLong("idelement");
    }
    return -1;
  }

  protected String sqlElementId(UUID uuid) {
    return "SELECT idelement FROM tdtaelement WHERE uuid='" + uuid.toString() + "'";
  }
  
  public CmsElementSummary getElementSummary(CmsElement parent, UUID uuid) {
    // null for a null uuid or when no element has it; otherwise a summary in the master language,
    // matched here without lower-casing, unlike sqlElementTitle.
    CmsElementSummary result = null;
    if (uuid==null) return null;
    DataRecord row = executeQuery(sqlElementSummary(uuid),true).firstRow();
    if (row!=null) {
      result = new CmsElementSummary(parent,row.getLong("meta_id"),row.getString("meta_title"),row.getString("meta_lang"),uuid,row.getBoolean("meta_trash"));
    }
    return result;
  }
  
  protected String sqlElementSummary(UUID uuid) {
    return "SELECT e.idelement AS meta_id,"
            + "el.title AS meta_title,"
            + "el.lang AS meta_lang,"
            + "e.deleted AS meta_trash "
            + "FROM tdtaelement AS e "
            + "INNER JOIN tdtaElementLng AS el ON (e.idelement=el.idelement AND e.metamasterlang = el.lang) "
            + "WHERE uuid='"+uuid.toString()+"'";
  }
  
  public String getElementAttribute(long id, String att) {
    // Reads one column straight from the element's data table: the element type gives the default
    // element, which names the table and the attribute's field. null when the element, attribute,
    // table or field name, or row is missing.
    String et = getElementtypeById(id);
    if (et==null) return null;
    CmsElement e = app.getDefaultElement(et);
    CmsAttribute a = e.getAttribute(att);
    if (a!=null) {
      String t = e.getTablename();
      String f = a.getField();
      if (t!=null && f!=null) {
        DataRecord rec = executeQuery("SELECT "+f+" as v FROM "+t+" WHERE idelement = "+id,true).firstRow();
        if (rec != null) {
          return rec.getString("v");
        }
      }      
    }
    return null;
  }
  
  public String getObservationFullNumber(long id, boolean withPrefix, boolean withSuffix) {
    // Joins an observation to its location through a 'locationobservation' relation and joins the
    // numbers with a dot, optionally wrapped in the location's prefix and suffix: prenumber 'A',
    // number 12, observation 3 and postnumber 'b' give 'A12.3b' with both flags and '12.3' with
    // neither. An empty string when no location is related.
    String sql = "SELECT l.prenumber AS locprenumber, l.postnumber AS locpostnumber, "
            + "l.number AS locnumber, o.number AS obsnumber FROM tdtaEleLocation AS l "
            + "INNER JOIN tdtaRelation AS r ON (l.idelement=r.elementfrom AND r.relationcode='locationobservation') "
            + "INNER JOIN tdtaEleObservation AS o ON (o.idelement=r.elementto) "
            + "WHERE o.idelement="+id;
    DataRecord rec = executeQuery(sql,true).firstRow();
    if (rec!=null) {
      return (withPrefix ? rec.getString("locprenumber") : "")+rec.getString("locnumber")+"."+rec.getString("obsnumber")+(withSuffix ? rec.getString("locpostnumber") : "");
    }
    return "";
  }
  
  public boolean hasElement(long id) {
    // True when a tdtaelement row has the id, deleted or not.
    DataRecord row = executeQuery(sqlHasElement(id), true).firstRow();
    return row != null;
  }

  public String sqlHasElement(long id) {
    return "SELECT idelement FROM tdtaelement WHERE idelement = " + id;
  }
  
  public boolean hasUpload(long id) {
    DataRecord row = executeQuery(sqlHasUpload(id), true).firstRow();
    return row != null;
  }

  public String sqlHasUpload(long id) {
    return "SELECT idfileupload FROM tdtafileupload WHERE idfileupload = " + id;
  }
  
  public DataRecord getElementMeta(long id) {
    // One row joining the element with its master-language row; null when not found.
    return executeQuery(sqlElementMeta(id), true).firstRow();
  }
  
  public String sqlElementMeta(long id) {
    return "SELECT * FROM tdtaelementlng AS el INNER JOIN tdtaelement AS e "
            + "ON (e.idelement=el.idelement AND el.lang=e.metamasterlang) WHERE e.idelement = " + id;
  }

  public void setElementTrash(CmsElement ele, boolean flg) {
    // The cached copy is dropped before the flag is written, so the next load reads the new state
    // from the database.
    app.getCache().removeElement(ele.getId());
    executeUpdate(sqlElementTrash(Arrays.asList(new Long[]{ele.getId()}), flg), true);
  }
  
  public void setElementTrash(long id, boolean flg) {
    app.getCache().removeElement(id);
    executeUpdate(sqlElementTrash(Arrays.asList(new Long[]{id}), flg), true);
  }
  
  public void setElementTrash(ArrayList<Long> ids, boolean flg) {
    app.getCache().removeElement(ids);
    executeUpdate(sqlElementTrash(ids, flg), true);
  }
  
  public String sqlElementTrash(List<Long> ids, boolean flag) {
    // Util.toSqlString(ids, false) has to produce a parenthesised list, as it follows IN directly.
    return " UPDATE tdtaElement SET deleted = '" + (flag?"t":"f") + "' WHERE idelement IN " + Util.toSqlString(ids, false);
  }
  
  public void emptyTrash() {
    // Physically removes every element flagged deleted; rows in the tables built here with ON
    // DELETE CASCADE on idelement, such as the language, data, lock, comment and relation tables
    // from sqlElementCreateTables, go with it.
    executeUpdate(sqlEmptyTrash(), true); 
  }
  
  protected String sqlEmptyTrash() {
    return "DELETE FROM tdtaElement WHERE deleted";
  }
  
  public void setElementLastEdit(long id, CmsUser u) {
    // Both statements touch every language row of the element, not only the current language.
    executeUpdate(sqlElementLastEditUser(id, u), true);
    executeUpdate(sqlElementLastEditDate(id), true);
  }
  
  
  public String sqlElementLastEditUser(long id, CmsUser u) {
    return " UPDATE tdtaElementLng SET metatranslator = "+u.getId()+" WHERE idelement = "+id;
  }

  public String sqlElementLastEditDate(long id) {
    return " UPDATE tdtaElementLng SET metalastedit = now() WHERE idelement = "+id;
  }

  // ===========================================================================
  // load/save elements
  // ===========================================================================
  public void loadAttribute(CmsAttribute att, long idelement) {
    // Reads one attribute's value through a search run as the admin user and limited to the
    // element; the attribute is cleared first, so with no row it ends up empty.
    CmsSqlSearch s = new CmsSqlSearch(app,app.getAdminUser());
    s.addSelectAttribute(att);
    s.addWhere("e.idelement","=",Long.toString(idelement));
    SearchResult result = s.search();
    att.clear();
    if (!result.isEmpty()) {
      att.setValue(result.getResult().get(0),true);
    }
  }
  
  
  public CmsElementSummary loadElementSummary(long id, CmsUser u) {
    // Selects the summary fields under meta_ and idmeta_ aliases and builds the summary from the
    // first row; null when the search returns nothing for this user.
    CmsSqlSearch s = new CmsSqlSearch(app,u);
    s.addSelect("el.lang","meta_lang");
    s.addSelectTitle("meta_title");
    s.addSelectSummary("meta_summary");
    s.addSelectElementtype("meta_elementtype");
    s.addSelect("e.metaowner","meta_idgroup");
    s.addSelect("e.metacreator","meta_iduser");
    s.addSelect("el.metalastedit","meta_lastedit");
    s.addSelect("el.metatranslator","idmeta_lasteditby");
    s.addSelect("e.idreadaccess","idmeta_readaccess");
    s.addSelect("e.idwriteaccess","idmeta_writeaccess");
    s.addSelectWorkflowstatus("idmeta_status");
    s.addSelect("e.deleted","meta_trash");
    s.addWhere("e.idelement = "+id);
    CmsElementSummary ele = null;
    SearchResult result = s.search();
    DataRecord rec = result.firstRow();
    if (rec != null) {
      ele = new CmsElementSummary(app, rec,u);
    }
    return ele;
  }
      
  public void loadElement(CmsElement ele, long id, String lang, boolean loadfull, CmsUser user) {
    loadElement(ele, sqlElementWhereId(id), lang, loadfull, user);
  }

  public void loadElement(CmsElement ele, UUID uuid, String lang, boolean loadfull, CmsUser user) {
    loadElement(ele, sqlElementWhereUUID(uuid), lang, loadfull, user);
  }

  public void loadElement(CmsElement ele, String condition, String lang, boolean loadfull, CmsUser user) {
    // Searches with all attributes of the element type and trash ignored, so deleted elements load
    // too, then fills ele from the first row; when nothing matches, the SQL is logged as SEVERE
    // and ele stays as it was.
    CmsSqlSearch s = new CmsSqlSearch(getApplication(), user);
    s.addSelectAllAttributes(ele.getElementcode());
    s.setIgnoreTrash();
    s.addWhere(condition);
    SearchResult search = s.search();
    if (search.isEmpty()) {
      getApplication().getLogger().log(Level.SEVERE, "Cannot load Element with condition '" + condition + "' - no database record found using SQL '"+s.getSql()+"'");
    } else {
      ele.create(search.getResult().get(0), user, loadfull);
    }
  }

  public String sqlElementWhereId(long id) {
    return "e.idelement = " + id;
  }

  public String sqlElementWhereUUID(UUID uuid) {
    return "e.uuid = '"+uuid.toString()+"'";
  }

  public void loadElementCommnets(CmsElement ele){
    // Replaces the element's comment list with its tdtacomment rows, oldest first; ids are read
    // with getInt.
    List<DataRecord> list = executeQuery("select * from tdtacomment where idelement = " + ele.getId() + " ORDER BY issuedate ASC",true).getResult();
    ele.getComments().clear();
    for (DataRecord dataRecord : list) {
      CmsComment cmsComment = new CmsComment();
      cmsComment.setName(dataRecord.getString("name"));
      cmsComment.setIdcomment(dataRecord.getInt("idcomment"));
      cmsComment.setIdelement(dataRecord.getInt("idelement"));
      cmsComment.setLang(dataRecord.getString("lang"));
      cmsComment.setIssuedate(dataRecord.getDate("issuedate",getApplication().getTimeZone()));
      cmsComment.setComment(dataRecord.getString("comment"));
      cmsComment.setIduser(dataRecord.getInt("iduser"));
      cmsComment.setEmail(dataRecord.getString("email"));
      ele.addComment(cmsComment);
    }
  }
  
  // ===========================================================================
  // Elements - save
  // ===========================================================================
  
  public void saveElement(CmsElement ele) {
    saveElement(ele, false);
  }
    
  /**
   * Writes an element and what hangs off it: the main rows from sqlElementUpdate, then per
   * attribute the multikey, relation and upload rows, all collected into one list run by a single
   * executeUpdate. Files are moved or deleted and history written only when that call did not
   * return -1. New related elements and subelements are saved before the batch, so those saves
   * stand even if it fails. With ignoreRelations, relations other than subelements are skipped and
   * no history is written.
   */
  public void saveElement(CmsElement ele, boolean ignoreRelations) {
    // create new ids for step id attributes without value
    for (CmsAttribute att : ele.getDataAttributes()) {
      // Type 22 attributes without a value take the next number of a sequence named
      // <elementcode>_<attcode>, created by createId on first use: element 'offer' with attribute
      // 'number' draws from 'offer_number'.
      if (att.isOfType(22) && !att.hasValue()) {
        att.setValue(Long.toString(createId(att.getParent().getElementcode() + "_" + att.getCode())));
      }
    }
    ArrayList<String> sqls = sqlElementUpdate(ele);
    
    ArrayList<UploadItem> uploadsToMove = new ArrayList<UploadItem>();
    ArrayList<UploadItem> uploadsToDelete = new ArrayList<UploadItem>();

    // Only upload detail ids known to the uploaddetail key table are written; any other becomes -1
    // and is then stored as SQL null.
    ArrayList<Long> uploadDetailIds = app.getKeytable("uploaddetail").getIds();

    for (CmsAttribute att : ele.getDataAttributes()) {
      if (!att.isVirtual()) {
        if (att.isOfType(2)) {
          // ignore
        } else if (att.isOfType(10)) {
          String tbl = ((MultikeyAttribute) att).getTableName();
          // Multikey values are rewritten in full: all link rows of the element are deleted, then
          // reinserted from the attribute's current value.
          sqls.add(sqlElementDeleteMultikey(tbl, ele.getId()));
          sqls.add(sqlElementInsertMultikey(tbl, ele.getId(), att.getDatabaseValue()));
        } else if (att.isOfType(14) && !((RelationAttribute) att).isSingle()) {
          if (ignoreRelations && !((RelationAttribute) att).isSubelement()) continue;
          String tbl = ((RelationAttribute) att).getTableName();
          // Relation rows of this code and direction are deleted and rebuilt from the attribute,
          // numbered from 1 in list order.
          sqls.add(sqlElementDeleteRelation(tbl, ele.getId(), ((RelationAttribute) att).getRelationcode(), ((RelationAttribute) att).getDirection()));
          int counter = 1;
          String relationcode = ((RelationAttribute) att).getRelationcode();
          // Only related elements that are new or still have a tdtaelement row are linked, so a
          // summary pointing at a vanished element is dropped.
          List<Long> idsInDatabase = getElementsInDatabase(((RelationAttribute) att).getDatabaseValue());
          int i = 1;
          for (CmsElementSummary e : ((RelationAttribute)att).getElements(false)) {
            if ((e.isNew() || idsInDatabase.contains(e.getId()))) {
              // Subelements are saved in full, and new elements saved so they have a row before
              // the relation insert runs in the batch.
              if (((RelationAttribute) att).isSubelement()) { 
                  ((RelationAttribute)att).getFullElement(e.getId()).save(true);
              }
              if (e.isNew()) {
                // wenn die beziehung auf ein neues element hinzeigt -> speichern
                getApplication().getLogger().log(Level.INFO, "Saving new relation element: "+e.toString());
                e.save();
              }
              // counter and i rise together in this loop, so both order columns get the element's
              // position.
              sqls.add(sqlElementInsertRelation(tbl, ele.getId(), e.getId(), relationcode, counter,i, ((RelationAttribute) att).getDirection()));
              i++;
              counter++;
            }
          }
          // With deleteRemoved, elements linked before but no longer in the attribute are put in
          // the trash and keep a relation row with order -1 after the current ones; when the
          // parent itself is in the trash, still-contained elements are trashed too.
          if (((RelationAttribute) att).deleteRemoved()) {
            for (long relId : ((RelationAttribute) att).getElementIds()) {
              if (!((RelationAttribute) att).contains(relId)) {
                relationcode = ((RelationAttribute) att).getRelationcode();
                sqls.add(sqlElementTrash(Arrays.asList(relId), true));
                sqls.add(sqlElementInsertRelation(tbl, ele.getId(), relId, relationcode, counter,-1, ((RelationAttribute) att).getDirection()));
                counter++;
              } else {
                if (ele.isTrash()) {
                  sqls.add(sqlElementTrash(Arrays.asList(relId), true));
                }
              }
            }
          }
        } else if (att.isOfType(15) || att.isOfType(16)) {
          String tbl = "fileupload";
          // All upload rows of this attribute code are removed and reinserted; deleting by item id
          // as well removes a row with that id stored under another element or code.
          sqls.add(sqlElementDeleteUpload(tbl, ele.getId(), ((UploadAttribute) att).getCode()));
          for (UploadItem item : ((UploadAttribute) att).getAllUploadItems()) {
            item.setReference(ele.getId(),ele.getElementcode());
            // Items not yet in the repository are only queued; their files move after the database
            // write succeeds.
            if (!item.isInRepository()) uploadsToMove.add(item);
            sqls.add(sqlElementDeleteUpload(tbl, item.getId()));
            // check referenced id
            long idUploadDetail = item.getUploadDetail();
            if (!uploadDetailIds.contains(idUploadDetail)) {
              idUploadDetail = -1;
            }
            sqls.add(sqlElementInsertUpload(tbl, item.getId(), ele.getId(), item.getName(), item.getContenttype(), item.getFilesize(), item.getUploaddate(), item.createFilename(), ((UploadAttribute) att).getCode(), item.getFileComment(), item.getFileInfo(), idUploadDetail, item.getElementtype(), item.isDeleted()));
          }
          // filesystem: collect files to be deleted
          for (UploadItem item : ((UploadAttribute) att).getRemovedUploadItems()) {
            uploadsToDelete.add(item);
          }
          ((UploadAttribute) att).clearItemsToBeRemoved();
        } 
      }
    }
    
    // store in database
    int result = executeUpdate(sqls, true);
    // go on only if really saved in database
    if (result >= 0) {
      // filesystem: new uploads
      for (int ii=0; ii<uploadsToMove.size(); ii++) {
        UploadItem item = uploadsToMove.get(ii);
        try {
          // rename upload, if two items have same filename
          for (int jj=ii+1;jj<uploadsToMove.size(); jj++) {
            if (uploadsToMove.get(jj).getName().equals(item.getName())) {
              item.setStatus(2);
              break;
            }
          }
          getApplication().getLogger().log(Level.INFO, "adding file " + item.getId());
          // Each file goes into a folder named after the element code under the application's file
          // location.
          item.moveFile(new File(getApplication().getFileLocation(), ele.getElementcode()));
        } catch (IOException ex) {
          getApplication().getLogger().log(Level.SEVERE, "Cannot move file to target location, location does not exist", ex);
        }
      }
      // filesystem: delete old files
      for (UploadItem item : uploadsToDelete) {
        getApplication().getLogger().log(Level.INFO, "deleting file " + item.getId());
        item.deleteFile();
      }
      // update status
      ele.setSaved(true);
      // History is kept only when the application enables it, the element reports a change and
      // relations were not ignored; the XML is deflated before insertElementHistory stores it.
      if (!ignoreRelations &&app.isKeepElementHistory() && ele.hasChanged()){
        String xml = ele.toXML();
        byte[] xmlZip = Util.deflate(xml);
        try {
          insertElementHistory(ele.getId(),xmlZip);
          try {
          // wait so that a element saved before is not overwritten with same time stamp
            Thread.sleep(2);
          } catch (InterruptedException ex) {}
          } catch (SQLException ex) {
          Logger.getLogger(DataStorage.class.getName()).log(Level.SEVERE, null, ex);
        }
      }
    }
    getApplication().getLogger().log(Level.INFO, "Element '"+ele.getElementcode()+"' saved, ID = "+ele.getId());
  }
  
  
  /**
   * Stores one history row with the current time and the compressed bytes through a prepared
   * statement; unlike most methods here it throws SQLException, and the connection is freed in
   * finally either way. getElementHistory keys its map on savedate, so two saves in one
   * millisecond share a key.
   */
  public void insertElementHistory(long id, byte[] zip) throws SQLException {
    Connection conn = getConnection();
    try (PreparedStatement prep = conn.prepareStatement("INSERT INTO tdtaElementHistory (idelement, savedate, data) VALUES (?, ?, ?)")) {
      Date dt = new Date();
      prep.setLong(1, id);
      prep.setTimestamp(2, new java.sql.Timestamp(dt.getTime()));
      prep.setBytes(3, zip);
      prep.execute();
    } finally {
      freeConnection(conn);
    }
  }
           
  public ArrayList<String> sqlElementUpdate(CmsElement ele) {
    // A new element gets the insert statements instead. Otherwise up to four UPDATEs: tdtaelement,
    // the data table, tdtaelementlng and the language table, the last two for the current language
    // only, compared in lower case. The data and language table statements are left out when no
    // attribute has a column there, as 'SET' followed directly by WHERE would not parse.
    if (ele.isNew()) {
      return sqlElementInsert(ele);
    }
    ArrayList<String> result = new ArrayList<String>();
    boolean first3 = true;
    boolean first4 = true;
    StringBuilder sql1 = new StringBuilder();
    StringBuilder sql2 = new StringBuilder();
    StringBuilder sql3 = new StringBuilder();
    StringBuilder sql4 = new StringBuilder();
    sql1.append("UPDATE tdtaelement SET ");
    sql2.append("UPDATE tdtaelementlng SET ");
    sql3.append("UPDATE ").append(ele.getTablename()).append(" SET ");
    sql4.append("UPDATE ").append(ele.getTablename()).append("lng SET ");
    
    // metadata
    sql1.append("uuid = ").append("'").append(ele.getUUID().toString()).append("'");
    sql2.append("title = ").append(Util.toSqlString(ele.getTitle()));
    sql2.append(",summary = ").append(Util.toSqlString(ele.getSummary()));
    for (CmsAttribute att : ele.getMetaAttributes()) {
      if (!att.isVirtual()) {
        if (att.isMultilingual()) {
          // getDatabaseValue is appended as is, so it has to be a complete SQL literal, quoted
          // where needed.
          sql2.append(",").append(att.getField()).append(" = ").append(att.getDatabaseValue());
        } else {
          sql1.append(",").append(att.getField()).append(" = ").append(att.getDatabaseValue());
        }
      }
    }
    sql1.append(" WHERE idelement = ").append(ele.getId()).append(" ");
    sql2.append(" WHERE idelement = ").append(ele.getId()).append(" AND lower(lang) = '").append(ele.getLang().toLowerCase()).append("' ");

    // elementspezifische felder
    for (CmsAttribute att : ele.getDataAttributes()) {
      if (!att.isVirtual()) {
        if (att.getField() != null) {
          if (att.isMultilingual()) {
            if (!first4) {
              sql4.append(",");
            }
            sql4.append(att.getField()).append(" = ").append(att.getDatabaseValue());
            first4 = false;
          } else {
            if (!first3) {
              sql3.append(",");
            }
            // A single relation to an element not saved yet saves that element first, so its id
            // exists when the reference column is written.
            if (att.isOfType(14) && ((RelationAttribute)att).size()>0 && ((RelationAttribute)att).getFirstElement().isNew()) {
              // erst element speichern
              ((RelationAttribute)att).getFirstElement().save();
            }
            sql3.append(att.getField()).append(" = ").append(att.getDatabaseValue());
            first3 = false;
          }
        }
      }
    }
    
    sql3.append(" WHERE idelement = ").append(ele.getId()).append(" ");
    
    sql4.append(" WHERE idelement = ").append(ele.getId()).append(" AND lower(lang) = '").append(ele.getLang().toLowerCase()).append("' ");
    
    // tdtaelement comes first and the data table before tdtaelementlng; saveElement's batch runs
    // them in this order.
    result.add(sql1.toString());
    if (!first3) {
      result.add(sql3.toString());
    }
    result.add(sql2.toString());
    if (!first4) {
      result.add(sql4.toString());
    }

    return result;
  }

  public ArrayList<String> sqlElementInsert(CmsElement ele) {
    // Returns four INSERTs in dependency order: tdtaelement, the data table that references it,
    // tdtaelementlng, then the language table whose key references tdtaelementlng. Column and
    // value lists are built by two passes over the same attributes with the same filters, so their
    // positions line up; an element without data attributes still gets rows holding only idelement
    // and, for the language table, lang.
    ArrayList<String> result = new ArrayList<String>();

    StringBuilder sql1 = new StringBuilder();
    StringBuilder sql2 = new StringBuilder();
    StringBuilder sql3 = new StringBuilder();
    StringBuilder sql4 = new StringBuilder();

    sql1.append("INSERT INTO tdtaelement (idelement,uuid");
    sql2.append("INSERT INTO tdtaelementlng (idelement,lang,title,summary");
    sql3.append("INSERT INTO ").append(ele.getTablename()).append(" (idelement");
    sql4.append("INSERT INTO ").append(ele.getTablename()).append("lng (idelement,lang");

    // metadata
    for (CmsAttribute att : ele.getMetaAttributes()) {
      if (!att.isVirtual()) {
        if (att.isMultilingual()) {
          sql2.append(",").append(att.getField());
        } else {
          sql1.append(",").append(att.getField());
        }
      }
    }
    sql1.append(") VALUES (").append(ele.getId()).append(",'").append(ele.getUUID().toString()).append("'");
    sql2.append(") VALUES (").append(ele.getId()).append(",'").append(ele.getLang()).append("'");
    sql2.append(",").append(Util.toSqlString(ele.getTitle())).append(",").append(Util.toSqlString(ele.getSummary())).append("");
    for (CmsAttribute att : ele.getMetaAttributes()) {
      if (!att.isVirtual()) {
        if (att.isMultilingual()) {
          sql2.append(",").append(att.getDatabaseValue());
        } else {
          sql1.append(",").append(att.getDatabaseValue());
        }
      }
    }
    sql1.append(")");
    sql2.append(")");

    // elementspezifische felder
    for (CmsAttribute att : ele.getDataAttributes()) {
      if (!att.isVirtual()) {
        if (att.getField() != null) {
          if (att.isMultilingual()) {
            sql4.append(",").append(att.getField());
          } else {
            sql3.append(",").append(att.getField());
          }
        }
      }
    }
    sql3.append(") VALUES (").append(ele.getId());
    sql4.append(") VALUES (").append(ele.getId()).append(",'").append(ele.getLang()).append("'");
    for (CmsAttribute att : ele.getDataAttributes()) {
      if (!att.isVirtual()) {
        if (att.getField() != null) {
          if (att.isMultilingual()) {
            sql4.append(",").append(att.getDatabaseValue());
          } else {
            if (att.isOfType(14) && ((RelationAttribute)att).size()>0 && ((RelationAttribute)att).getFirstElement().isNew()) {
              // erst element speichern
              ((RelationAttribute)att).getFirstElement().save();
            }
            sql3.append(",").append(att.getDatabaseValue());
          }
        }
      }
    }
    sql3.append(")");
    sql4.append(")");
    result.add(sql1.toString());
    result.add(sql3.toString());
    result.add(sql2.toString());
    result.add(sql4.toString());
    
    return result;
  }

  public String sqlElementDeleteMultikey(String tablename, long idelement) {
    return "DELETE FROM tkey" + tablename + "rel WHERE idelement = " + idelement;
  }

  /**
   * values must be a parenthesised id list; the INSERT ... SELECT links only ids that exist in
   * tkey<table>, so unknown ids are dropped without an error.
   */
  public String sqlElementInsertMultikey(String tablename, long idelement, String values) {
    return "INSERT INTO tkey" + tablename + "rel (idelement,id" + tablename + ") SELECT " + idelement + ",id" + tablename + " FROM tkey" + tablename + " WHERE id" + tablename + " IN " + values;
  }

  public String sqlElementDeleteRelation(String tablename, long idelement, String relationcode, int direction) {
    // For FROM_TO the element is elementfrom; any other direction treats it as elementto.
    String sql = "DELETE FROM " + tablename + " WHERE relationcode = '" + relationcode + "' AND ";
    if (direction == RelationAttribute.FROM_TO) {
      sql += "elementfrom = " + idelement;
    } else {
      sql += "elementto = " + idelement;
    }
    return sql;
  }

  public String sqlElementInsertRelation(String tablename, long idelement, long relid, String relationcode, int order, int relorder, int direction) {
    // order belongs to the parent's side and relorder to the related element's: parent 10, related
    // 20, order 3, relorder 2 give (10,20,code,3,2) for FROM_TO and (20,10,code,2,3) otherwise.
    // loadElementRelation sorts by the related side's order column, which holds relorder.
    String sql = "INSERT INTO " + tablename + " (elementfrom,elementto,relationcode,orderfrom,orderto) VALUES (";
    if (direction == RelationAttribute.FROM_TO) {
      sql += idelement + "," + relid + ",'" + relationcode + "'," + order + "," + relorder + ")";
    } else {
      sql += relid + "," + idelement + ",'" + relationcode + "'," + relorder + "," + order + ")";
    }
    return sql;
  }

  public String sqlElementDeleteUpload(String tablename, long idelement, String code) {
    // tablename is prefixed with tdta, so 'fileupload' targets tdtafileupload; this form removes
    // one attribute's uploads of an element.
    return "DELETE FROM tdta" + tablename + " WHERE idelement = " + idelement + " AND code = '" + code + "'";
  }

  public String sqlElementDeleteUpload(String tablename, long idupload) {
    // Removes one upload by its id column id<tablename>, whatever element it belongs to.
    return "DELETE FROM tdta" + tablename + " WHERE id" + tablename + " = " + idupload;
  }

  /* ===========================================================================
   * relations
   =========================================================================== */

  public boolean hasRelation(long elementFrom, long elementTo, String code) {
    SearchResult result = executeQuery(sqlHasRelation(elementFrom, elementTo ,code), true);
    return !result.isEmpty();
  }
    
  public String sqlHasRelation(long elementFrom, long elementTo, String code) {
    return "SELECT elementfrom FROM tdtaRelation WHERE elementfrom="+elementFrom+" AND elementTo="+elementTo+" AND relationcode="+Util.toSqlString(code);
  }

  // ===========================================================================
  // fileuploads
  // ===========================================================================

  public void saveUploadItem(UploadItem item) {
    // Inserts a row for one upload without deleting first, so an id already stored fails on the
    // primary key and is only logged; the path comes from createFilename, whereas updateUploadItem
    // stores getFilename.
    ArrayList<Long> uploadDetailIds = app.getKeytable("uploaddetail").getIds();
        // check referenced id
    long idUploadDetail = item.getUploadDetail();
    if (!uploadDetailIds.contains(idUploadDetail)) {
      idUploadDetail = -1;
    }
    executeUpdate(sqlElementInsertUpload("fileupload", item.getId(), item.getIdelement(), item.getName(), item.getContenttype(), item.getFilesize(), item.getUploaddate(), item.createFilename(), item.getAttributeCode(), item.getFileComment(), item.getFileInfo(), idUploadDetail, item.getElementtype(), item.isDeleted()), true);
  }


  public String sqlElementInsertUpload(String tablename, long idupload, long idelement, String filename, String contenttype, long filesize, Date uploaddate, String path, String code, String comment, String fileinfo, long idUploadDetail, String elementtype, boolean deleted) {
    // urlbase is always stored empty; a null comment or file info becomes an empty string, a
    // negative upload detail null, deleted 't' or 'f', and the upload date is formatted in the
    // application's time zone.
    return "INSERT INTO tdta" + tablename + " (id" + tablename + ",idelement,name,contenttype,filesize,uploaddate,urlbase,path,code,comment,fileinfo,iduploaddetail,elementtype,deleted) VALUES (" + idupload + "," + idelement + "," + Util.toSqlString(filename) + "," + Util.toSqlString(contenttype) + "," + filesize + ",'" + Util.formatDate(uploaddate, Util.DATETIME_SQL, getApplication().getTimeZone()) + "','',"+Util.toSqlString(path)+"," + Util.toSqlString(code) + "," + (comment==null ? "''" : Util.toSqlString(comment)) + "," + (fileinfo==null ? "''" : Util.toSqlString(fileinfo)) + "," + (idUploadDetail<0 ? "null" : idUploadDetail) + "," + Util.toSqlString(elementtype) + ","+(deleted ? "'t'" : "'f'")+")";
  }

  public void updateUploadItem(UploadItem item) {
    // Overwrites every column of the upload row by id, with the same upload detail check as
    // saveUploadItem; no row is added when the id is missing.
    ArrayList<Long> uploadDetailIds = app.getKeytable("uploaddetail").getIds();
        // check referenced id
    long idUploadDetail = item.getUploadDetail();
    if (!uploadDetailIds.contains(idUploadDetail)) {
      idUploadDetail = -1;
    }
    executeUpdate(sqlUpdateUploadItem(item.getId(), item.getIdelement(), item.getName(), item.getContenttype(), 
            item.getFilesize(), item.getUploaddate(), item.getFilename(), item.getAttributeCode(), 
            item.getFileComment(), item.getFileInfo(), idUploadDetail, item.getElementtype(), item.isDeleted()),true);
  }
  
  public String sqlUpdateUploadItem(long idupload, long idelement, String filename, String contenttype, long filesize, Date uploaddate, String path, String code, String comment, String fileinfo, long idUploadDetail, String elementtype, boolean deleted) {
    return "UPDATE tdtafileupload SET "+
            " idelement = "+idelement+
            ",name = "+Util.toSqlString(filename)+
            ",contenttype = "+Util.toSqlString(contenttype)+
            ",filesize = "+filesize+
            ",uploaddate = '"+ Util.formatDate(uploaddate, Util.DATETIME_SQL, getApplication().getTimeZone()) +
            "',urlbase = ''"+
            ",path = "+Util.toSqlString(path)+
            ",code = "+Util.toSqlString(code)+
            ",comment = "+(comment==null ? "''" : Util.toSqlString(comment))+
            ",fileinfo = "+(fileinfo==null ? "''" : Util.toSqlString(fileinfo))+
            ",iduploaddetail = "+(idUploadDetail<0 ? "null" : idUploadDetail)+
            ",elementtype = "+Util.toSqlString(elementtype)+
            ",deleted = "+ (deleted ? "'t'" : "'f'")+
            " WHERE id"+"fileupload"+" = "+idupload;
  }
  
  public ArrayList<UploadItem> getUploadItems(long idelement, String attcode) {
    return getUploadItems(idelement, attcode, false);
  }
  public ArrayList<UploadItem> getUploadItems(long idelement, String attcode, boolean includeDeleted) {
    // Items of one element and attribute code in id order; items flagged deleted are dropped in
    // Java unless includeDeleted is set.
    ArrayList<UploadItem> items = new ArrayList<UploadItem>();
    SearchResult result = app.getDatastorage().executeQuery(sqlGetUploadItems(idelement, attcode), true);
    for (DataRecord rec : result.getResult()) {       
      if (!includeDeleted && rec.getBoolean("deleted")) continue;
      items.add(new UploadItem(app, rec));
    }   
    return items;
  }

  protected String sqlGetUploadItems(long idelement, String attcode) {
    return "SELECT * FROM tdtaFileUpload WHERE idelement = " + idelement + " AND code = '" + attcode + "' ORDER BY idfileupload";
  }
  
  public ArrayList<UploadItem> getUploadItems(String elementIds, String code) {
    return getUploadItems(elementIds, code, false);
  }
  
  public ArrayList<UploadItem> getUploadItems(String elementIds, String code, boolean includeDeleted) {
    // elementIds is a comma-separated id list placed inside IN ( ); the order is whatever the
    // database returns.
    ArrayList<UploadItem> items = new ArrayList<UploadItem>();
    SearchResult result = app.getDatastorage().executeQuery(sqlGetUploadItems("idelement IN (" + elementIds + ")", code), true);
    for (DataRecord rec : result.getResult()) {
      if (!includeDeleted && rec.getBoolean("deleted")) continue;
      items.add(new UploadItem(app, rec));
    }
    return items;
  }
    
  public ArrayList<UploadItem> getUploadItems() {
    return getUploadItems(false);
  }
    
  public ArrayList<UploadItem> getUploadItems(boolean includeDeleted) {
    // Lists uploads of every element stored under the attribute code 'files'.
    ArrayList<UploadItem> items = new ArrayList<UploadItem>();
    SearchResult result = app.getDatastorage().executeQuery(sqlGetUploadItems("true", "files"), true);
    for (DataRecord rec : result.getResult()) {
      if (!includeDeleted && rec.getBoolean("deleted")) continue;
      items.add(new UploadItem(app, rec));
    }
    return items;
  }
  
  public ArrayList<UploadItem> getAllUploadItems() {
    // Every upload row of any code, deleted ones included.
    ArrayList<UploadItem> items = new ArrayList<UploadItem>();
    SearchResult result = app.getDatastorage().executeQuery(sqlGetUploadItems("true", null), true);
    for (DataRecord rec : result.getResult()) {
      items.add(new UploadItem(app, rec));
    }
    return items;
  }
  
  protected String sqlGetUploadItems(String sql, String code) {
    // sql is a raw WHERE condition, 'true' matching every row; a null code leaves out the code
    // filter.
    return "SELECT * FROM tdtaFileUpload WHERE "+sql + (code==null ? "" : " AND code = '" + code+"'");
  }

  public int updateUploadItemComment(long idUpload, String comment) {
    return executeUpdate(sqlUpdateUploadItemComment(idUpload, comment),true);
  }
  
  protected String sqlUpdateUploadItemComment(long idUpload, String comment) {
    return "UPDATE tdtaFileUpload SET comment = "+Util.toSqlString(comment)+" WHERE idFileUpload = "+idUpload;
  }
  
  public int updateUploadItemInfos(long idUpload, String comment, long uploadDetail) {
    if (uploadDetail == 0)
      uploadDetail = 1;
    return executeUpdate(sqlUpdateUploadItemInfos(idUpload, comment, uploadDetail),true);
  }
  
  protected String sqlUpdateUploadItemInfos(long idUpload, String comment, long uploadDetail) {
    return "UPDATE tdtaFileUpload SET comment = "+Util.toSqlString(comment)+", idUploaddetail = "+uploadDetail+" WHERE idFileUpload = "+idUpload;
  }
  
  public int updateUploadItemFileInfo(long idUpload, String fileinfo) {
    return executeUpdate(sqlUpdateUploadItemFileInfo(idUpload, fileinfo),true);
  }
  
  protected String sqlUpdateUploadItemFileInfo(long idUpload, String fileinfo) {
    return "UPDATE tdtaFileUpload SET fileinfo = "+Util.toSqlString(fileinfo)+" WHERE idFileUpload = "+idUpload;
  }
  
  // ===========================================================================
  // history
  // ===========================================================================
  
  public ArrayList<Date> getElementHistoryDates(long id) {
    // Save times of the element's history entries, ascending.
    ArrayList<Date> result = new ArrayList<Date>();
    result.addAll(getElementHistory(id).keySet());
    Collections.sort(result);
    return result;
  }
  
  public TreeMap<Date,String> getElementHistory(long id) {
    // Maps each save time to the inflated XML stored then, in ascending time order; rows with the
    // same savedate collapse to the last one read. Errors are logged and whatever was read so far
    // is returned.
    TreeMap<Date,String> map = new TreeMap<Date,String>();
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sqlGetElementHistory(id));
        while (rs.next()) {
          Date dt = new Date(rs.getTimestamp("savedate").getTime());
          byte[] bytes = rs.getBytes("data");
          String xml = Util.inflate(bytes);
          if (dt!=null) {
            map.put(dt,xml);
          } 
        }
      } catch (Exception ex) {
        getApplication().getLogger().log(Level.SEVERE, "SQL error: " + ex.getMessage(), ex);
      }
      freeConnection(conn);
    } catch (Exception ex) {
      getApplication().getLogger().log(Level.SEVERE, "Database connection error: "+ex.getMessage(), ex);
    }
    return map;
  }
  
  public String sqlGetElementHistory(long id) {
    return "SELECT * FROM tdtaElementHistory WHERE idelement = "+id+" ORDER BY savedate ASC";
  }
  
  public String getElementHistory(long id, java.util.Date dt) {
    // Finds the version saved at exactly dt, matched as the text of java.sql.Timestamp.toString;
    // returns null when nothing matches, and SQL errors inside are dropped without a log line.
    String xml = null;
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        String sql = sqlGetElementHistory(id, dt);
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
          byte[] bytes = rs.getBytes("data");
          xml = Util.inflate(bytes);
        }
      } catch (Exception ex) {
      }
      freeConnection(conn);
    } catch (Exception ex) {
      getApplication().getLogger().log(Level.SEVERE, "Database connection error: "+ex.getMessage(), ex);
    }
    return xml;
  }
  
  public String sqlGetElementHistory(long id, java.util.Date dt) {
    Timestamp ts = new Timestamp(dt.getTime());
    return "SELECT * FROM tdtaElementHistory WHERE idelement = "+id+" AND savedate = '"+ts.toString()+"'";
  }
  
  // ===========================================================================
  // changing ids
  // ===========================================================================
  
  public void changeId(CmsElement ele, long newId) {
    // Only tdtaElement is updated; tables declared with ON UPDATE CASCADE on idelement follow it.
    // The in-memory id changes only when a row was actually updated.
    String sql = sqlElementChangeId(ele.getId(), newId);
    getApplication().getLogger().log(Level.INFO, sql);
    int result = executeUpdate(sql, true);
    if (result>0)
      ele.setId(newId);
  }
  
  public String sqlElementChangeId(long oldId, long newId) {
    return "UPDATE tdtaElement SET idelement = " + newId + " WHERE idelement = " + oldId;
  }
  
  // ===========================================================================
  // lock / unlock / remove
  // ===========================================================================
  public void lockElement(long idelement, long iduser) {
    // Clears the element's lock rows, whoever holds them, before inserting a lock for this user,
    // so one lock row remains after the call.
    executeUpdate(sqlUnlockElement(idelement,iduser),true);
    executeUpdate(sqlLockElement(idelement,iduser),true);
  }

  public void unlockElement(long idelement, long iduser) {
    executeUpdate(sqlUnlockElement(idelement,iduser),true);
  }

  protected String sqlLockElement(long idelement, long iduser) {
    return "INSERT INTO tdtaelementlock (idelement,iduser,locktime) VALUES ("+idelement+","+iduser+","+Util.toSqlString(new Date(),app.getTimeZone())+")";
  }

  protected String sqlUnlockElement(long idelement, long iduser) {
    return "DELETE FROM tdtaelementlock WHERE idelement="+idelement;
  }
  
  public boolean isElementLocked(long idelement, long iduser) {
    // True when another user holds a lock younger than conf.locktime minutes, 20 by default; the
    // caller's own lock never counts. With 20, a lock set 15 minutes ago by someone else blocks,
    // one set 25 minutes ago does not.
    return !executeQuery(sqlIsElementLocked(idelement,iduser),true).isEmpty();
  }

  protected String sqlIsElementLocked(long idelement, long iduser) {
    Date dt = new Date();
    // Minutes from conf.locktime become milliseconds, 20 giving 1,200,000, subtracted from now to
    // get the oldest lock time that still counts.
    dt.setTime(dt.getTime()-(1000*60*Long.parseLong(app.getProperty("conf.locktime", "20"))));
    return "SELECT idelement FROM tdtaelementlock WHERE idelement="+idelement+" AND iduser!="+iduser+" AND locktime>"+Util.toSqlString(dt, app.getTimeZone());
  }    
  
  public boolean removeElement(CmsElement ele) {
    // Deletes the element row directly, bypassing the trash flag; true only when a row was
    // deleted.
    if (executeUpdate(sqlElementRemove(ele.getId()),true) > 0) {
      return true;
    }
    return false;
  }
  
  protected String sqlElementRemove(long idelement) {
    return " DELETE FROM tdtaElement WHERE idelement = "+idelement;
  }
  
  // ===========================================================================
  // FileUpload
  // ===========================================================================
  
  /**
   * loads upload item from repository with given id
   * if upload is not found in database the item is left unchanged
   * @param item
   * @param id 
   */
  public void loadUploadItem(UploadItem item, long id) {
    String sql = sqlUploadItemLoad(id);
    SearchResult result = executeQuery(sql, true);
    if (!result.isEmpty()) {
      item.create(getApplication(), result.firstRow());
    }
  }
  
  /**
   * loads upload item from repository with given id if user has read access to corresponding element 
   * if upload is not found in database the item is left unchanged
   * @param item
   * @param id 
   */
  public void loadUploadItem(UploadItem item, long id, CmsUser u) {
    String sql = sqlUploadItemLoad(id, u);
    SearchResult result = executeQuery(sql, true);
    if (!result.isEmpty()) {
      item.create(getApplication(), result.firstRow());
    }
  }
  
  protected String sqlUploadItemLoad(long idupload) {
    return "SELECT * FROM tdtafileupload WHERE idfileupload = "+idupload;
  }
  
  /**
   * Joins the upload to its element so CmsPermission's condition on alias e limits which uploads
   * the user can load.
   */
  protected String sqlUploadItemLoad(long id, CmsUser u) {
    return "SELECT * FROM tdtafileupload as f INNER JOIN tdtaelement as e ON f.idelement = e.idelement "
            + " WHERE f.idfileupload = "+id +" AND "
            +CmsPermission.getWhereClause(u,"e");
  }

  // ===========================================================================
  // Elementrelations
  // ===========================================================================
  
  public void loadElementRelationByIds(CmsElement parent, RelationAttribute att, String ids) {
    // Adds the elements of a comma-separated id list to the attribute: blank entries are skipped,
    // a non-numeric entry throws NumberFormatException, and an empty list returns without
    // searching. Unlike loadElementRelation it does not skip ids already present and sets no sort.
    // Subelement attributes get fully loaded elements, others summaries.
    CmsSqlSearch s = new CmsSqlSearch(app,parent.getCurrentUser());
    s.setIgnoreTrash();
    s.addSelect("el.lang","meta_lang");
    s.addSelectTitle("meta_title");
    s.addSelectSummary("meta_summary");
    s.addSelectElementtype("meta_elementtype");
    s.addSelect("e.metaowner","meta_idgroup");
    s.addSelect("e.metacreator","meta_iduser");
    s.addSelect("el.metalastedit","meta_lastedit");
    s.addSelect("el.metatranslator","idmeta_lasteditby");
    s.addSelect("e.idreadaccess","idmeta_readaccess");
    s.addSelect("e.idwriteaccess","idmeta_writeaccess");
    s.addSelectWorkflowstatus("idmeta_status");
    s.addSelect("e.deleted","meta_trash");
    
    List<Long> idlist = new ArrayList<Long>();
    for (String id : ids.split(",")) {
      if (!"".equals(id.trim())) idlist.add(Long.parseLong(id.trim()));
    }
    if (idlist.isEmpty()) return;
    s.addWhere("e.idelement IN "+Util.toSqlString(idlist));
    SearchResult result = s.search();
    for (DataRecord rec : result.getResult()) {
      CmsElementSummary ele = new CmsElementSummary(parent, rec);
      if (att.isSubelement()) {
        att.addFullElement(parent.getApplication().loadElement(ele.getId(),parent.getCurrentUser()));
      } else {
        att.add(ele);
      }
    }
  }
  
  public void loadElementRelation(CmsElement parent, RelationAttribute att) {
    // Fills att with elements related to parent, found through the inverse field of the related
    // type's table pointing at parent, through tdtaRelation rows with parent as elementfrom
    // (FROM_TO, sorted by orderTo), or rows with parent as elementto (sorted by orderFrom). The
    // join alias is the attribute code plus 'rel'. Ids already in att are skipped.
    CmsSqlSearch s = new CmsSqlSearch(app,parent.getCurrentUser());
    s.setIgnoreTrash();
    
    s.addSelect("el.lang","meta_lang");
    s.addSelectTitle("meta_title");
    s.addSelectSummary("meta_summary");
    s.addSelectElementtype("meta_elementtype");
    s.addSelect("e.metaowner","meta_idgroup");
    s.addSelect("e.metacreator","meta_iduser");
    s.addSelect("el.metalastedit","meta_lastedit");
    s.addSelect("el.metatranslator","idmeta_lasteditby");
    s.addSelect("e.idreadaccess","idmeta_readaccess");
    s.addSelect("e.idwriteaccess","idmeta_writeaccess");
    s.addSelectWorkflowstatus("idmeta_status");
    s.addSelect("e.deleted","meta_trash");
    String code = att.getCode();
    // With an inverse field no sort is set here; only an autosort orders the result.
    if (att.getInverseField()!=null) {
      String et = att.getElementtype();
      String tbl = app.getDefaultElement(et).getTablename();
      s.addInnerJoin(tbl+" AS rel ON (rel.idelement=e.idelement AND rel."+att.getInverseField()+" = "+parent.getId()+")");
    } else 
    if (att.getDirection() == RelationAttribute.FROM_TO){
      s.addInnerJoin("tdtaRelation AS "+code+"rel ON e.idElement="+code+"rel.elementTo AND "+code+"rel.relationcode='"+att.getRelationcode()+"' ");
      s.setSort(code+"rel.orderTo");
      s.addSelect(code+"rel.orderTo", "sortorder");
      s.addWhere(code+"rel.elementFrom="+parent.getId());
    } else {
      s.addInnerJoin("tdtaRelation AS "+code+"rel ON e.idElement="+code+"rel.elementFrom AND "+code+"rel.relationcode='"+att.getRelationcode()+"' ");
      s.setSort(code+"rel.orderFrom");
      s.addSelect(code+"rel.orderFrom", "sortorder");
      s.addWhere(code+"rel.elementTo="+parent.getId());
    }
    if (att.hasAutosort()) {
      // An autosort on 'ele.' needs the related type's table joined as ele and the column selected
      // under its dotted name with '_', so 'ele.name' is selected as ele_name; any autosort
      // replaces the relation order.
      if (att.getAutosort().toLowerCase().startsWith("ele.")) {
        s.addElementJoin(att.getElementtype(), "ele");
        s.addSelect(att.getAutosort(),att.getAutosort().replace(".","_"));
      }
      s.setSort(att.getAutosort());
    }
    SearchResult result = s.search();
    // create elements 
    for (DataRecord rec : result.getResult()) {
      CmsElementSummary ele = new CmsElementSummary(parent, rec);
      if (!att.contains(ele.getId())) {
        if (att.isSubelement()) {
          att.addFullElement(parent.getApplication().loadElement(ele.getId(),parent.getCurrentUser()));
        } else {
          att.add(ele);
        }
      }
    }
  }
  
  
  /**
   * Related ids of several elements, ordered by orderfrom for FROM_TO and orderto otherwise;
   * DISTINCT covers the id and both order columns, so an id linked with different orders appears
   * more than once.
   */
  public ArrayList<Long> getRelationIds(ArrayList<Long> elementids, String relationcode, boolean FROM_TO) {
    ArrayList<Long> result = new ArrayList<Long>();
    List<DataRecord> recs = executeQuery(sqlRelationIds(elementids, relationcode, FROM_TO),true).getResult();
    for (DataRecord rec : recs) {
      result.add(rec.getLong("id"));
    }
    return result;
  }
  
  /**
   * elementid of 0 or less drops the element condition and returns the far-side ids of every
   * relation with this code.
   */
  public ArrayList<Long> getRelationIds(long elementid, String relationcode, boolean FROM_TO) {
    ArrayList<Long> result = new ArrayList<Long>();
    List<DataRecord> recs = executeQuery(sqlRelationIds(elementid, relationcode, FROM_TO),true).getResult();
    for (DataRecord rec : recs) {
      result.add(rec.getLong("id"));
    }
    return result;
  }

  
  protected String sqlRelationIds(long elementid, String relationcode, boolean FROM_TO) {
    return "SELECT element"+(FROM_TO ? "to" : "from")+" AS id FROM tdtarelation WHERE relationcode = "+Util.toSqlString(relationcode)+(elementid>0 ? " AND element"+(FROM_TO ? "from" : "to")+"="+elementid : "")+"";
  }
  
   protected String sqlRelationIds(ArrayList<Long> elementids, String relationcode, boolean FROM_TO) {
    return "SELECT DISTINCT element"+(FROM_TO ? "to" : "from")+" AS id, orderfrom, orderto FROM tdtarelation WHERE element"+(FROM_TO ? "from" : "to")+" IN "+
            Util.toSqlString(elementids,false)+" AND relationcode = "+Util.toSqlString(relationcode)+"ORDER BY "+(FROM_TO ? "orderfrom" : "orderto");
  }

  // ===========================================================================
  // Users / groups
  // ===========================================================================
  
  public long checkUser(String username) {
    // check if user exist
    long result = -1;
    // -1 when no user has the name, its element is deleted, or a query fails; otherwise the user's
    // element id.
    String sql = sqlUserGetId(username);
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          result = rs.getLong("idelement");
        }
        stmt.close();
      } catch (SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, ex);
      }
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
    }
    return result;
  }
  
  public String checkUser(long iduser) {
    // check if user exist
    String result = "-";
    // '-' when no non-deleted user has this id or a query fails.
    String sql = sqlUserGetName(iduser);
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          result = rs.getString("username");
        }
        stmt.close();
      } catch (SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, ex);
      }
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
    }
    return result;
  }

  
  public String getUserFullName(String username) {
    // check if user exist
    String result = "";
    // Empty string when the user is not found; the name comes from CmsUser.getFullname with
    // surname, first name and username. Deleted users are not excluded here.
    String sql = sqlUserFullname(username);
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          result = CmsUser.getFullname(rs.getString("sirname"),rs.getString("firstname"),username);
        }
        stmt.close();
      } catch (SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, ex);
      }
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
    }
    return result;
  }

  public ArrayList<String> getUsernames() {
    return getUsernames(false);
  }
  
  public ArrayList<String> getUsernames(boolean all) {
    // get users from database   
    ArrayList<String> result = new ArrayList<String>();
    // Only users whose element is not deleted; names starting with an underscore are left out
    // unless all is set.
    List<DataRecord> recs = executeQuery(sqlUserGetNames(),true).getResult();
    for (DataRecord rec : recs) {
      String name = rec.getString("username");
      if (all || !name.startsWith("_")) {
        result.add(name);
      }
    }
    return result;
  }
  
  protected String sqlUserGetId(String username) {
    // check if user exist
    return "SELECT u.idelement "
            + "FROM tdtaUser AS u "
            + "INNER JOIN tdtaelement AS e ON (u.idelement=e.idelement) "
            + "WHERE username = " + Util.toSqlString(username) + " AND NOT e.deleted";
  }
  
  protected String sqlUserGetName(long id) {
    // check if user exist
    return "SELECT u.username "
            + "FROM tdtaUser AS u "
            + "INNER JOIN tdtaelement AS e ON (u.idelement=e.idelement) "
            + "WHERE u.idelement = " + id+" AND NOT e.deleted";
  }
  
  protected String sqlUserGetNames() {
    return "SELECT u.username "
            + "FROM tdtaUser AS u "
            + "INNER JOIN tdtaelement AS e ON (u.idelement=e.idelement) "
            + "WHERE NOT e.deleted";
  }

  String sqlUserFullname(String username) {
    return "SELECT sirname,firstname FROM tdtaUser WHERE username = "+Util.toSqlString(username); 
  }
  
  public long checkGroup(String groupname) {
    // check if group exist
    long result = -1;
    // -1 when no non-deleted group has the name or a query fails.
    String sql = sqlGroupGetId(groupname);
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          result = rs.getLong("idelement");
        }
        stmt.close();
      } catch (SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, ex);
      }
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
    }
    return result;
  }
  
  protected String sqlGroupGetId(String groupname) {
    // check if group exist
    return "SELECT g.idelement "
            + "FROM tdtaGroup AS g "
            + "INNER JOIN tdtaelement AS e ON (g.idelement=e.idelement) "
            + "WHERE g.groupname = " + Util.toSqlString(groupname) + " AND NOT e.deleted";
  }
  
  public String checkGroup(long idgroup) {
    // check if group exist
    String result = "-";
    // '-' when no non-deleted group has this id or a query fails.
    String sql = sqlGroupGetName(idgroup);
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          result = rs.getString("groupname");
        }
        stmt.close();
      } catch (SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE, "SQL error using: " + sql, ex);
      }
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
    }
    return result;
  }
  
  protected String sqlGroupGetName(long id) {
    return "SELECT g.groupname "
            + "FROM tdtaGroup AS g "
            + "INNER JOIN tdtaelement AS e ON (g.idelement=e.idelement) "
            + "WHERE g.idelement = " + id+" AND NOT e.deleted";
  }
  
  public void updateLastLogin(CmsUser u, String loginip) {
    // Stores the login time in the application's time zone, the client address and loggedin 't';
    // updateLogout clears only loggedin.
    executeUpdate(sqlUserUpdateLogin(u.getId(), loginip), true);
  }
  
  protected String sqlUserUpdateLogin(long userid, String ip) {
    return "UPDATE tdtaUser SET lastlogin = '"
            +Util.formatDate(new Date(), Util.DATETIME_SQL, getApplication().getTimeZone())
            +"', loginip = "+Util.toSqlString(ip)+", loggedin='t' WHERE idelement = "+userid;
  }
 
  public void updateLogout(CmsUser u) {
    executeUpdate(sqlUserUpdateLogout(u.getId()), true);
  }
  
  protected String sqlUserUpdateLogout(long userid) {
    return "UPDATE tdtaUser SET loggedin='f' WHERE idelement = "+userid;
  }
  
  public void createSystemUsers(String username) {
    // Creates an admin group and an admin user named after username in one batch.
    executeUpdate(sqlCreateSystemUsers(username), true);
  }
  
  /**
   * admin will be created for admin group
   * @param username 
   */
  protected ArrayList<String> sqlCreateSystemUsers(String username) {
    // Draws two ids from the idelement sequence while building, so they are used up even if the
    // batch fails. The group is inserted with null owner and creator and the user with the group
    // as owner; the trailing UPDATEs make the group its own owner and the user creator and
    // translator of both, references filled in once both rows are in place.
    ArrayList<String> sqls = new ArrayList<String>();
    long groupid = createId("idelement");
    // create group
    sqls.add("INSERT INTO tdtaElement (idelement,elementtype,uuid,idworkflowstatus,metaowner,metacreator,idreadaccess,idwriteaccess,deleted,metamasterlang) "
            + "VALUES ("+groupid+",'group','"+UUID.randomUUID().toString()+"',4,null,null,4,4,'f','de') ");
    sqls.add("INSERT INTO tdtaElementLng (idelement,lang,title,summary,metatranslator,metacreated,metalastedit) "
            + "VALUES ("+groupid+",'de','"+username+"','System admin',null,now(),now())");
    sqls.add("INSERT INTO tdtaGroup (idElement,groupname,description) VALUES ("+groupid+",'"+username+"','')");
    sqls.add("INSERT INTO tdtaGroupLng (idElement,lang) VALUES ("+groupid+",'"+app.getPrimaryLang()+"')");
    // create user
    long userid = createId("idelement");
    sqls.add("INSERT INTO tdtaElement (idelement,elementtype,uuid,idworkflowstatus,metaowner,metacreator,idreadaccess,idwriteaccess,deleted,metamasterlang) "
            + "VALUES ("+userid+",'user','"+UUID.randomUUID().toString()+"',4,"+groupid+",null,4,4,'f','de') ");
    sqls.add("INSERT INTO tdtaElementLng (idelement,lang,title,summary,metatranslator,metacreated,metalastedit) "
            + "VALUES ("+userid+",'de','"+username+"','System admin',null,now(),now())");
    sqls.add("INSERT INTO tdtaUser (idElement,username,password,sirname,email,inactive,superadmin,maingroup,settings) VALUES ("+userid+",'"+username+"','','System admin','','f','t',"+groupid+",'')");
    sqls.add("INSERT INTO tdtaUserLng (idElement,lang) VALUES ("+userid+",'"+app.getPrimaryLang()+"')");
    sqls.add("UPDATE tdtaElement SET metaowner = "+groupid+" WHERE idelement = "+groupid);
    sqls.add("UPDATE tdtaElement SET metacreator = "+userid+" WHERE idelement = "+groupid);
    sqls.add("UPDATE tdtaElementLng SET metatranslator = "+userid+" WHERE idelement = "+groupid);
    sqls.add("UPDATE tdtaElement SET metacreator = "+userid+" WHERE idelement = "+userid);
    sqls.add("UPDATE tdtaElementLng SET metatranslator = "+userid+" WHERE idelement = "+userid);
    return sqls;                        
  }
    
  public long getNextCounter(String table,String field) {
    // Plain max+1 over the whole table, without condition or gap search.
    return getNextCounter(table, field, null,false);
  }
  
  public long getNextCounter(String table,String field,String condition, boolean closegap) {
    // Next free number of field: by default max+1, with closegap the value just above the smallest
    // number whose successor is unused. For 1, 2 and 5: max gives 6; closegap finds 2 (3 free) and
    // 5 (6 free), takes the least, 2, and answers 3. An empty table makes the result SQL NULL,
    // read as 0 and raised to 1; no row also gives 1, an SQL error -1.
    String sql = closegap ? sqlNextCounterCloseGap(table,field,condition) : sqlNextCounter(table,field,condition);
    long result = -1;
    try {
      Connection conn = getConnection();
      try {
        java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
          result = rs.getLong("counter");
        } else {
          result = 1;
        }
        stmt.close();
      } catch (SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE, "SQL error using " + sql, ex);
      }
      freeConnection(conn);
    } catch (SQLException ex) {
      getApplication().getLogger().log(Level.SEVERE, "SQL connection error", ex);
    }
    if (result == 0)
      result++;
    return result;
  }
  
  public String sqlNextCounter(String table,String field,String condition) {
    return "SELECT (max("+field+")+1) AS counter FROM "+table+(condition==null ? "" : " WHERE "+condition);
  }
  
  /**
   * condition is applied only inside the NOT EXISTS subquery, not to the outer rows; mo and mi
   * alias the same table.
   */
  public String sqlNextCounterCloseGap(String table,String field,String condition) {
    return "SELECT  MIN("+field+") + 1 AS counter "+
    "FROM "+table+" AS mo "+
    " WHERE NOT EXISTS (SELECT NULL FROM "+table+" AS mi WHERE mi."+field+" = mo."+field+" + 1 "+(condition==null ? "" : " AND "+condition) + " )";
  }
           
  // ===========================================================================
  // Location
  // ===========================================================================
  
  public long getNextLocationNumber(long idlocation) {
    // Next number among non-building locations other than idlocation, across all plans.
    return getNextLocationNumber("NOT l.building AND l.idelement!="+idlocation);    
  }
  
  public long getNextLocationNumberForPlan(long idlocation, long idplan) {
    // With an idplan only locations linked to that plan through 'locationplan' count; a negative
    // idplan counts locations without any plan instead, by excluding every location that has one.
    String cond = "NOT l.building AND l.idelement!="+idlocation+" AND r1.elementto = "+idplan;
    if (idplan<0)
      cond = "l.idelement NOT IN (SELECT l.idelement FROM tdtaelelocation AS l " +
        "LEFT JOIN tdtarelation AS r1 ON (l.idelement=r1.elementfrom AND r1.relationcode='locationplan') "+
        "LEFT JOIN tdtaRelation AS r2 ON (r2.elementfrom=r1.elementto AND r2.relationcode='planbuilding') "+
        "WHERE NOT l.building AND l.idelement!="+idlocation+""+
        " AND r1.elementto is not null) AND NOT l.building AND l.idelement!="+idlocation+"";
    return getNextLocationNumber(cond);    
  }
  
  public long getNextBuildingNumber(long idlocation) {
    // Next number among buildings other than idlocation.
    String cond = "l.building AND l.idelement!="+idlocation;
    return getNextLocationNumber(cond);    
  }

  public long getNextLocationNumberForBuilding(long idlocation, long idbuilding) {
    // With an idbuilding only locations whose plan belongs to that building through 'planbuilding'
    // count; a negative idbuilding counts locations not placed under any building.
    String cond = "NOT l.building AND l.idelement!="+idlocation+" AND r2.elementto = "+idbuilding;
    if (idbuilding<0)
      cond = "l.idelement NOT IN (SELECT l.idelement FROM tdtaelelocation AS l " +
        "LEFT JOIN tdtarelation AS r1 ON (l.idelement=r1.elementfrom AND r1.relationcode='locationplan') "+
        "LEFT JOIN tdtaRelation AS r2 ON (r2.elementfrom=r1.elementto AND r2.relationcode='planbuilding') "+
        "WHERE NOT l.building AND l.idelement!="+idlocation+""+
        " AND r2.elementto is not null) AND NOT l.building AND l.idelement!="+idlocation+"";
    return getNextLocationNumber(cond);    
  }
  protected long getNextLocationNumber(String sqlcondition) {
    // max()+1 over the joined non-deleted locations; 1 only when no row comes back.
    DataRecord rec = executeQuery(sqlNextLocationNumber(sqlcondition),true).firstRow();
    if (rec!=null) {
      return rec.getLong("counter");
    } 
    return 1;
  }
  
  protected String sqlNextLocationNumber(String condition) {
    // r1 joins a location to its plan and r2 that plan to its building, both LEFT JOINs so
    // locations without them stay in; callers' conditions refer to the aliases l, e, r1 and r2.
    return "SELECT max(l.number)+1 AS counter FROM tdtaelelocation AS l "
            + "INNER JOIN tdtaElement AS e ON (l.idelement=e.idelement) "
            + "LEFT JOIN tdtarelation AS r1 ON (l.idelement=r1.elementfrom AND r1.relationcode='locationplan') "
            + "LEFT JOIN tdtaRelation AS r2 ON (r2.elementfrom=r1.elementto AND r2.relationcode='planbuilding') "
            + "WHERE NOT e.deleted "+(condition==null ? "" : " AND "+condition);
  }
  
  public boolean hasLocationNumber(long number) {
    // True when a non-deleted, non-building location already has the number.
    return hasLocationNumber("NOT l.building AND l.number="+number);
  }
  
  public boolean hasLocationNumberForPlan(long number, long idplan) {
    // Same plan rules as getNextLocationNumberForPlan: a negative idplan checks only locations
    // without a plan.
    String cond = "NOT l.building AND l.number="+number+" AND r1.elementto = "+idplan;
    if (idplan<0)
      cond = "l.idelement NOT IN (SELECT l.idelement FROM tdtaelelocation AS l " +
        "LEFT JOIN tdtarelation AS r1 ON (l.idelement=r1.elementfrom AND r1.relationcode='locationplan') "+
        "LEFT JOIN tdtaRelation AS r2 ON (r2.elementfrom=r1.elementto AND r2.relationcode='planbuilding') "+
        "WHERE NOT l.building"+
        " AND r1.elementto is not null) AND NOT l.building AND l.number="+number+"";
    return hasLocationNumber(cond);
  }
  
  public boolean hasLocationNumberForBuilding(long number, long idbuilding) {
    // Same building rules as getNextLocationNumberForBuilding: a negative idbuilding checks only
    // locations not under any building.
    String cond = "NOT l.building AND l.number="+number+" AND r2.elementto = "+idbuilding;
    if (idbuilding<0)
      cond = "l.idelement NOT IN (SELECT l.idelement FROM tdtaelelocation AS l " +
        "LEFT JOIN tdtarelation AS r1 ON (l.idelement=r1.elementfrom AND r1.relationcode='locationplan') "+
        "LEFT JOIN tdtaRelation AS r2 ON (r2.elementfrom=r1.elementto AND r2.relationcode='planbuilding') "+
        "WHERE NOT l.building"+
        " AND r2.elementto is not null) AND NOT l.building AND l.number="+number+"";
    return hasLocationNumber(cond);
  }
  
  public boolean hasBuildingNumber(long number) {
    String cond = "l.building AND l.number="+number;
    return hasLocationNumber(cond);
  }

  protected boolean hasLocationNumber(String sqlcondition) {
    // Any row means the number is taken.
    DataRecord rec = executeQuery(sqlGetLocationNumber(sqlcondition),true).firstRow();
    if (rec!=null) {
      return true;
    } 
    return false;
  }
  
  protected String sqlGetLocationNumber(String condition) {
    return "SELECT l.number AS number FROM tdtaelelocation AS l "
            + "INNER JOIN tdtaElement AS e ON (l.idelement=e.idelement) "
            + "LEFT JOIN tdtarelation AS r1 ON (l.idelement=r1.elementfrom AND r1.relationcode='locationplan') "
            + "LEFT JOIN tdtaRelation AS r2 ON (r2.elementfrom=r1.elementto AND r2.relationcode='planbuilding') "
            + "WHERE NOT e.deleted "+(condition==null ? "" : " AND "+condition);
  }
  
  public ArrayList<Long> getLocationGroupsInUse() {
    // Ids of non-deleted elements that are the target of a 'locationgroup' relation from at least
    // one non-deleted element; an id repeats once per such relation, as there is no DISTINCT.
    return executeQuery(sqlLocationGroupsInUse(),true).getResultIds();
  }
  
  protected String sqlLocationGroupsInUse() {
    return "SELECT g.idelement AS meta_id "
            + "FROM tdtaElement AS g INNER JOIN tdtaRelation AS r ON (g.idelement=r.elementto AND r.relationcode='locationgroup') "
            + "INNER JOIN tdtaElement AS l ON (r.elementfrom=l.idelement) WHERE NOT g.deleted AND NOT l.deleted";
  }
  
  public String getLocationNumberTitle(long id) {
    // Formats as '[number] title', for example '[12] Hall'; empty when the location has no row.
    DataRecord rec = executeQuery(sqlLocationNumberTitle(id), true).firstRow();
    if (rec != null) {
      return "[" + rec.getString("number") + "] " + rec.getString("titel");
    }
    return "";
  }

  protected String sqlLocationNumberTitle(long id) {
    return "SELECT number,titel FROM tdtaelelocation WHERE idelement = " + id;
  }

  public int getTemplateItemSortMax() {
    // Largest itemsort across the three template tables; 0 when all are empty or unreadable.
    Integer max = 0;
    DataRecord rec = executeQuery("SELECT max(itemsort) AS max FROM tdtaelelocationgroup", true).firstRow();
    max = rec == null ? max : Math.max(max, rec.getInt("max", 0));
    rec = executeQuery("SELECT max(itemsort) AS max FROM tdtaelelocationtemplate", true).firstRow();
    max = rec == null ? max : Math.max(max, rec.getInt("max", 0));
    rec = executeQuery("SELECT max(itemsort) AS max FROM tdtaeleobservationtemplate", true).firstRow();
    max = rec == null ? max : Math.max(max, rec.getInt("max", 0));
    return max;
  }
  
  public void insertComment(String comment, CmsUser user, long id) {
    // Numbers the comment with getNextCounter on tdtacomment (max+1) and stores it with an empty
    // language and the current time; email goes through String.valueOf, so a missing value is
    // stored as the text 'null'. The statement is printed to standard output and built again for
    // executeUpdate, each time with its own getNextCounter call.
    System.out.println("INSERT INTO tdtacomment (idcomment, idelement, lang ,issuedate,comment, iduser,name,email) VALUES (" + getNextCounter("tdtacomment", "idcomment") +"," + id + ",'',now()," + Util.toSqlString(comment) + "," + user.getId() + "," + Util.toSqlString(user.getTitle()) +"," + Util.toSqlString(String.valueOf(user.getAttributeValue("email"))) +")");
    executeUpdate("INSERT INTO tdtacomment (idcomment, idelement, lang ,issuedate,comment, iduser,name,email) VALUES (" + getNextCounter("tdtacomment", "idcomment") +"," + id + ",'',now()," + Util.toSqlString(comment) + "," + user.getId() + "," + Util.toSqlString(user.getTitle()) +"," + Util.toSqlString(String.valueOf(user.getAttributeValue("email"))) +")",true);
  }
  
  public long getUserIdOfComment(long id) {
    // The first row's user id, or 0 when the comment is not found.
    List<DataRecord> result = executeQuery("SELECT iduser FROm tdtacomment where idcomment = " + id,true).getResult();
    for (DataRecord dataRecord : result) {
      return dataRecord.getLong("iduser");
    }
    return 0;
  }
  
  public void removeComment(long id) {
    executeUpdate("DELETE FROM tdtacomment WHERE idcomment=" + id,true);
  }
  
  public void addEventReference(long idevent, long idelement) {
    // Deletes the pair before inserting it, so repeated calls leave a single row.
    executeUpdate(sqlRemoveEventReference(idevent,idelement),true);
    executeUpdate(sqlAddEventReference(idevent,idelement),true);
  }
  
  protected String sqlAddEventReference(long idevent, long idelement) {
    return "INSERT INTO trelEventElement (idevent,idelement) values ("+idevent+","+idelement+")";
  }
  
  protected String sqlRemoveEventReference(long idevent, long idelement) {
    return "DELETE FROM trelEventElement where idevent="+idevent+" AND idelement="+idelement;
  }
  
  /**
   * The base storage answers false for any properties; subclasses can override it.
   */
  public boolean checkConnection(Properties projectProperties){return false;}
}
