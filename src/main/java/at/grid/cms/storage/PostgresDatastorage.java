/*
 * Runs the storage layer on PostgreSQL through a connection pool built in postInitialise from the
 * db.* properties. checkAndCreateDatabase first connects to the configured database. If that
 * fails, it derives the server's base URI and tries to create the database while connected to each
 * of several well-known databases in turn, throwing an Error only when every attempt fails.
 * getFieldType maps CMS attribute codes to PostgreSQL column types.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.util.db.ConnectionPool;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;

public class PostgresDatastorage extends DataStorage {

  
  
  public PostgresDatastorage() {
    
  }
  
  
  public PostgresDatastorage(CmsApplication app,Properties props) {
    super(app,props);    
  }
  
  
  @Override
  public void postInitialise(CmsApplication app, Properties props) {
    super.postInitialise(app, props);
    
    // Without db.poolsize, the pool holds up to 5 connections.
    String poolsize=props.getProperty("db.poolsize","5");
    
    String dbdriver=this.getDriver();
    String dburi=props.getProperty("db.uri");
    String dbuser=props.getProperty("db.user");
    
    // The URI and user are logged, but the password is not.
    this.getApplication().getLogger().info("Creating postgresql datastorage class for database "+dburi+" with user "+dbuser+" ...");
    
    try {
      // The pool holds from 1 to poolsize connections. On an SQL or number error the failure is
      // logged and pool stays unset.
      pool=new ConnectionPool(dbdriver, dburi, dbuser, props.getProperty("db.password"), 1, Integer.parseInt(poolsize), true);
      this.getApplication().getLogger().info("Connection pool created");
    } catch(SQLException ex) {
      this.getApplication().getLogger().log(Level.SEVERE,"Could not create connection pool to DB : "+ex.getMessage(),ex);
    } catch(NumberFormatException ex) {
      this.getApplication().getLogger().log(Level.SEVERE,null,ex);          
    }
 
    
  }
  
  public String getDriver() {
    return "org.postgresql.Driver";
  }
  
  
  
  @Override
  public String verifyProperties() {
    Properties p=getProperties();
    if(p.getProperty("db.user")==null) return "Missing database user [db.user]";
    if(p.getProperty("db.uri")==null) return "Missing database URI [db.uri]";
    return null;
  }
  
  
  // atttype is the CMS attribute type code
  @Override
  public String getFieldType(int atttype,int length) {
    switch(atttype) {
      // PostgreSQL has a native BOOLEAN; codes 10 and 15 to 18 return null instead of a column
      // type.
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
   * Returns true if the database already existed or has been created. It throws an Error if every
   * attempt fails.
   */
  @Override
  public boolean checkAndCreateDatabase(Properties props) {
    
    String user = props.getProperty("db.user");
    String uri = props.getProperty("db.uri");
    String pwd = props.getProperty("db.password");
    
    getApplication().getLogger().log(Level.INFO,"Checking database '"+uri+"' ... ");
    try {
      java.lang.Class.forName(this.getDriver());
    } catch (ClassNotFoundException cnfe) {
      System.out.println("Can't find class for database driver: " + getDriver());
      throw new Error("Application error, unable to continue");
    }
    
    Properties p=new Properties();
    if(user!=null) p.setProperty("user", user);
    if(pwd!=null) p.setProperty("password", pwd);
    
    try {    
      // A successful connect returns at once, so the creation path below runs only when the
      // database cannot be reached.
      DriverManager.getConnection(uri,p);
      getApplication().getLogger().log(Level.INFO,"Ok, database is available");
      return true;
    } catch(SQLException e) {
      String uri_base=(uri.substring(0,uri.lastIndexOf("/")))+"/";
      getApplication().getLogger().log(Level.WARNING,"Cannot establish connection to database '"+uri+"', trying to initialise database");
      // Each attempt connects to one existing database and passes the target name and that
      // database's name. The order is template0, template1, template_postgis, postgres, template2,
      // and the first success stops the chain.
      if(createDatabase(uri_base+"template0",uri.substring(uri.lastIndexOf("/")+1),"template0",p)) {
        getApplication().getLogger().log(Level.INFO,"Using template 'template0'");
      } else if(createDatabase(uri_base+"template1",uri.substring(uri.lastIndexOf("/")+1),"template1",p)) {
        getApplication().getLogger().log(Level.INFO,"Using template 'template1'");
      } else if(createDatabase(uri_base+"template_postgis",uri.substring(uri.lastIndexOf("/")+1),"template_postgis",p)) {
        getApplication().getLogger().log(Level.INFO,"Using template 'template_postgis'");
      } else if(createDatabase(uri_base+"postgres",uri.substring(uri.lastIndexOf("/")+1),"postgres",p)) {
        getApplication().getLogger().log(Level.INFO,"Using template 'postgres'");
      } else if(createDatabase(uri_base+"template2",uri.substring(uri.lastIndexOf("/")+1),"template2",p)) {
        getApplication().getLogger().log(Level.INFO,"Using template 'template2'");        
      } else {
       getApplication().getLogger().log(Level.SEVERE,"Cannot initialise database, terminating");
       throw new Error("Application error, unable to continue");
      }
    }
    
    // Reached only after one of the creation attempts has succeeded.
    getApplication().getLogger().log(Level.INFO,"Ok, database successfully initialised");
    
    return true;
  }
  

  /**
   * For example, ("cms", "u", "template0") gives "CREATE DATABASE cms ENCODING='utf8' OWNER=u";
   * createDatabase adds the template.
   */
  @Override
  protected String sqlCreateDatabase(String dbName, String dbOwner, String template) {
    // Both the name and the owner are inserted as given, without quoting.
    return "CREATE DATABASE "+dbName+" ENCODING='utf8' OWNER="+dbOwner;
  }

}
