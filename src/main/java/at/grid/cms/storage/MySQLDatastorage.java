package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.util.db.ConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

public class MySQLDatastorage extends DataStorage {

  
   /**
    * The result ignores the sequence name and always reads the highest id in cms_sequence.
    */
   protected long sequenceid=-1;
   
  
  public MySQLDatastorage() {
  }

  public MySQLDatastorage(CmsApplication app,Properties props) {
    super(app,props);
  }

  /**
   * The connection pool is built here, so that both constructors get it.
   */
  @Override
  public void postInitialise(CmsApplication app, Properties props) {
    super.postInitialise(app, props);
    
    String poolsize=props.getProperty("db.poolsize","5");
    
    String dbdriver=this.getDriver();
    
    try {
      pool=new ConnectionPool(dbdriver, props.getProperty("db.uri"), props.getProperty("db.user"),  props.getProperty("db.password"), 1, Integer.parseInt(poolsize), true);
    } catch(SQLException ex) {
      this.getApplication().getLogger().log(Level.SEVERE,"SQL Exception",ex);
    } catch(NumberFormatException ex) {
      this.getApplication().getLogger().log(Level.SEVERE,"Poolsize is could not be parsed",ex);          
    }
 
    
  }
    
  public String getDriver() {
    return "com.mysql.cj.jdbc.Driver";
  }
  
  @Override
  public String verifyProperties() {
    Properties p=getProperties();
    if(p.getProperty("db.user")==null) return "Missing database user [db.user]";
    if(p.getProperty("db.uri")==null) return "Missing database URI [db.uri]";
    return null;
  }
  
  
  @Override
  public String sqlSequenceNextval(String sequence) {
    
    return "SELECT MAX(DISTINCT id) AS nextval FROM cms_sequence";
    
  }

  @Override
  public String sqlSequenceCreate(String sequence) {
    return "CREATE TABLE IF NOT EXISTS cms_sequence (id BIGINT NOT NULL AUTO_INCREMENT, PRIMARY KEY (id))";
  }

  /**
   * MySQL has no sequences: every id is a new row of cms_sequence, which is created on first use.
   */
  @Override
  public synchronized long createId(String sequence) {
    if (executeUpdate("INSERT INTO cms_sequence () VALUES ()", false) < 0) {
      executeUpdate(sqlSequenceCreate(sequence), true);
      executeUpdate("INSERT INTO cms_sequence () VALUES ()", true);
    }
    return super.createId(sequence);
  }

  @Override
  public String getByteArrayFieldType() {
    return "LONGBLOB";
  }

  /**
   * The MySQL form of a statement: table names in lower case (they are case sensitive on the
   * server), the column key quoted, timestamps without the 1970-2038 range,
   * and booleans kept as 't'/'f' or 'true'/'false' text, so that a boolean column used as a
   * condition is compared with those values.
   */
  @Override
  protected UnaryOperator<String> sqlDialect() {
    return sql -> SqlDialect.outsideLiterals(sql, s -> SqlDialect.textBooleans(s.toLowerCase()
        .replaceAll("(?<!primary )(?<!foreign )\\bkey\\b", "`key`")
        .replaceAll("\\btimestamp\\b", "datetime")));
  }
  
  // atttype is the CMS attribute type code
  @Override
  public String getFieldType(int atttype,int length) {
    // Type 13 is TEXT. Types 10 and 15 to 18 give null, and any unlisted code throws.
    switch(atttype) {
      case 1 : return "BOOLEAN";
      case 2 : return "TIMESTAMP";
      case 3 : return "FLOAT";
      case 7 : return "INT";
      case 8 : return "BIGINT";                         
      case 9 : return "BIGINT";
      case 10 : return null;
      case 12 : return "VARCHAR("+length+")";
      case 13 : return "TEXT";
      case 14 : return "BIGINT";
      case 15 : return null;
      case 16 : return null;
      case 17 : return null;
      case 18 : return null;
      case 22 : return "BIGINT";
      default : throw new IllegalArgumentException("Unknown attribute type: "+atttype);
    }
  }
  
  
  /**
   * Returns true if the database already existed or was just created. It throws an Error if
   * creation is not possible either.
   */
  @Override
  public boolean checkAndCreateDatabase(Properties props) {
    
    String user = props.getProperty("db.user");
    String uri = props.getProperty("db.uri");
    String password = props.getProperty("db.password");
    
    getApplication().getLogger().log(Level.INFO,"Checking database '"+uri+"' ... ");
    try {
      java.lang.Class.forName(this.getDriver());
    } catch (ClassNotFoundException cnfe) {
      System.out.println("Can't find class for database driver: " + getDriver());
      throw new Error("Application error, unable to continue");
    }
    
    Properties p=new Properties();
    if(user!=null) p.setProperty("user", user);
    if(password!=null) p.setProperty("password", password);
    
    try {    
      DriverManager.getConnection(uri,p);
      getApplication().getLogger().log(Level.INFO,"Ok, database is available");
      return true;
    } catch(SQLException e) {
      
      getApplication().getLogger().log(Level.WARNING,"Cannot establish connection to database '"+uri+"', trying to initialise database");
      
      // Connection failed, try to create the database
      if(createDatabase(uri.substring(0,uri.lastIndexOf("/")+1),"",uri.substring(uri.lastIndexOf("/")+1),p)) {
        this.getApplication().getLogger().log(Level.INFO,"Ok, database successfully initialised");
        return true;
      }
      
      getApplication().getLogger().log(Level.SEVERE,"Cannot initialise database, terminating");
      throw new Error("Application error, unable to continue");
    }
  
  }
  
 
  
  
  /**
   * If the connection fails, this returns false so the caller can decide what to do. If the CREATE
   * statement fails once connected, an Error is thrown.
   */
  @Override
  protected boolean createDatabase(String uri_base,String template, String dbname,Properties p) {
    
    String sqlCreate="CREATE DATABASE "+dbname+" CHARACTER SET utf8";
    
    
     try { 
      Connection c=DriverManager.getConnection(uri_base,p);
      try {
        c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).execute(sqlCreate); // SQL is MySQL specific
        getApplication().getLogger().log(Level.INFO,"Database '"+dbname+"' created");
        return true;
      } catch(SQLException ex) {
        getApplication().getLogger().log(Level.SEVERE,"Cannot create database using SQL: "+sqlCreate+ " TEMPLATE="+template+", terminating",ex);
        throw new Error("Application error, unable to continue");
      }
      
      
    } catch(SQLException ex) {
      getApplication().getLogger().log(Level.WARNING,"SQL Error : "+ex.getMessage());
      return false;
    }
  }
  
}
