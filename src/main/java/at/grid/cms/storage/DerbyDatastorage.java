/*
 * Connects the storage layer to an embedded Derby database. postInitialise builds a connection
 * pool from the db.* properties. checkAndCreateDatabase connects with create=true, so the database
 * is made on first start, and setDerbyHome chooses the directory Derby keeps its files in.
 * getFieldType maps CMS attribute codes to Derby column types, and sqlDialect returns a rewrite
 * that turns statements in the common SQL form into Derby syntax.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.util.db.ConnectionPool;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.function.UnaryOperator;
import java.util.Properties;
import java.util.logging.Level;

public class DerbyDatastorage extends DataStorage {

  
  protected long sequenceid=-1;
  
  public DerbyDatastorage() {
  }

  public DerbyDatastorage(CmsApplication app,Properties props) {
    super(app,props);
  }

  /**
   * The connection pool is built here, so that both constructors get it. The pool holds 1 to
   * db.poolsize connections, default 5. If creation fails, the error is logged and pool stays
   * unset.
   */
  @Override
  public void postInitialise(CmsApplication app, Properties props) {
    super.postInitialise(app, props);
    
    String poolsize=props.getProperty("db.poolsize","5");
    
    String dbdriver=this.getDriver();
    
    try {
      pool=new ConnectionPool(dbdriver, props.getProperty("db.uri"), props.getProperty("db.user"), props.getProperty("db.password"), 1, Integer.parseInt(poolsize), true);
    } catch(SQLException ex) {
      this.getApplication().getLogger().log(Level.SEVERE,"SQL Exception",ex);
    } catch(NumberFormatException ex) {
      this.getApplication().getLogger().log(Level.SEVERE,"Poolsize is could not be parsed",ex);          
    }
 
    
  }
    
  public final String getDriver() {
    return "org.apache.derby.jdbc.EmbeddedDriver";
  }
  
  @Override
  public String verifyProperties() {
    Properties p=getProperties();
    // The first missing property is reported; null means the required settings are present, and
    // db.password may be absent.
    if(p.getProperty("db.user")==null) return "Missing database user [db.user]";
    if(p.getProperty("db.uri")==null) return "Missing database URI [db.uri]";
    return null;
  }
  
  
  // atttype is the CMS attribute type code
  @Override
  public String getFieldType(int atttype,int length) {
    switch(atttype) {
      // CHAR(1), because Derby booleans are kept as 't'/'f' text here. Codes 10 and 15 to 18
      // return null instead of a column type.
      case 1 : return "CHAR(1)";
      case 2 : return "TIMESTAMP";
      case 3 : return "FLOAT";
      case 7 : return "INT";
      case 8 : return "BIGINT";                         
      case 9 : return "BIGINT";
      case 10 : return null;
      case 12 : return "VARCHAR("+length+")";
      // The same width that sqlDialect uses when it rewrites TEXT.
      case 13 : return "VARCHAR(10000)";
      case 14 : return "BIGINT";
      case 15 : return null;
      case 16 : return null;
      case 17 : return null;
      case 18 : return null;
      case 22 : return "BIGINT";
      default : throw new IllegalArgumentException("Unknown attribute type: "+atttype);
    }
  }

  @Override
  public String getByteArrayFieldType() {
    return "BLOB";
  }

  /**
   * Derby has no INFORMATION_SCHEMA; its tables are listed in SYS.SYSTABLES.
   */
  @Override
  public ArrayList<String> getTableNames() {
    ArrayList<String> tables = new ArrayList<String>();
    for (DataRecord rec : executeQuery("SELECT tablename FROM SYS.SYSTABLES WHERE tabletype='T'", true).getResult()) {
      // Derby stores unquoted table names in upper case, so the names are lowered here.
      tables.add(rec.getString("tablename").toLowerCase());
    }
    return tables;
  }

  @Override
  public String sqlSequenceNextval(String sequence) {
    // SYSIBM.SYSDUMMY1 has exactly one row, so this yields a single value labelled nextval.
    return "SELECT NEXT VALUE FOR " + sequence + " AS nextval FROM SYSIBM.SYSDUMMY1";
  }

  /**
   * The Derby form of a statement: no closing semicolon, no ON UPDATE CASCADE, sequences of
   * BIGINT from 1, TEXT as VARCHAR, now() as CURRENT_TIMESTAMP, FETCH FIRST for LIMIT, the
   * column key quoted, and booleans as 't'/'f' text (see getFieldType).
   */
  @Override
  protected UnaryOperator<String> sqlDialect() {
    // For example, "SELECT key FROM t WHERE d < now() LIMIT 10;" loses its trailing semicolon and
    // becomes SELECT "KEY" FROM t WHERE d < CURRENT_TIMESTAMP FETCH FIRST 10 ROWS ONLY, while
    // "CREATE SEQUENCE s" gains AS BIGINT START WITH 1. The lookbehinds leave PRIMARY KEY and
    // FOREIGN KEY alone only when a single space precedes key.
    return sql -> SqlDialect.outsideLiterals(sql.trim().replaceAll(";$", ""), s -> SqlDialect.textBooleans(s
        .replaceAll("(?i)\\s+on\\s+update\\s+cascade", "")
        .replaceAll("(?i)\\b(create\\s+sequence\\s+\\w+)\\s*$", "$1 AS BIGINT START WITH 1")
        .replaceAll("(?i)\\btext\\b", "VARCHAR(10000)")
        .replaceAll("(?i)\\bnow\\(\\)", "CURRENT_TIMESTAMP")
        .replaceAll("(?i)\\blimit\\s+(\\d+)", "FETCH FIRST $1 ROWS ONLY")
        .replaceAll("(?i)(?<!primary )(?<!foreign )\\bkey\\b", "\"KEY\"")));
  }



  public void setDerbyHome() {
    // This has to run before Derby's engine boots, since derby.system.home is read at that point.
    // With db.home unset or empty, user.home /home/u and project code cms, the directory is
    // /home/u/.cms.
    String derbyHome=this.getApplication().getProperty("db.home", null);
    if(derbyHome==null || derbyHome.equalsIgnoreCase("")) {
      String userHomeDir = System.getProperty("user.home", ".");
      String systemDir = userHomeDir + "/."+this.getApplication().getProjectCode();
      System.setProperty("derby.system.home", systemDir);
      getApplication().getLogger().log(Level.INFO,"Derby database location : "+systemDir);
    } else {
      System.setProperty("derby.system.home", derbyHome);
      getApplication().getLogger().log(Level.INFO,"Derby database location : "+derbyHome);
    }
  }
  
  
  @Override
  public boolean checkAndCreateDatabase(Properties props) {
     
     String user = props.getProperty("db.user");
     String uri = props.getProperty("db.uri");
     String password = props.getProperty("db.password");

    try {
      // Loading the class registers the embedded driver; if it is absent, an Error stops the
      // application.
      Class.forName(getDriver());
    } catch (ClassNotFoundException cnfe) {
      System.out.println("Can't find class for database driver: " + getDriver());
      throw new Error("Application error, unable to continue");
    }

    Properties p = new Properties();
    if (user != null) {
      p.setProperty("user", user);
    }
    if (password != null) {
      p.setProperty("password", password);
    }
    // create=true makes Derby create the database when it does not exist, so one connect serves as
    // both check and creation; the connection is closed right away.
    p.setProperty("create","true");

 
    try {
      DriverManager.getConnection(uri, p).close();
      getApplication().getLogger().log(Level.INFO,"Ok, database is available");
      return true;
    } catch (SQLException ex) {
      // Any SQLException ends in an Error rather than false, so startup cannot continue without
      // the database.
      getApplication().getLogger().log(Level.INFO,"Cannot initialise database, terminating");
      throw new Error("Application error, unable to continue");

    }
    
  }
  
  
  @Override
  protected boolean createDatabase(String uri_base,String template, String dbname,Properties p) {
    // Always false, because Derby creates the database through the create attribute in
    // checkAndCreateDatabase.
    return false;
  }
  
}
