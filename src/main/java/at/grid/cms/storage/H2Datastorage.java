/*
 * Runs the storage layer on H2 through one shared connection instead of a pool. getConnection
 * opens it lazily from the db.* properties, freeConnection leaves it open for the next caller, and
 * close shuts the database down and clears it so a later call reopens it. getFieldType and the
 * sequence and rename statements supply H2 syntax, and setSequenceValue creates a sequence that
 * does not exist yet and then sets it again.
 */
package at.grid.cms.storage;

import at.grid.cms.CmsApplication;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class H2Datastorage extends DataStorage {

  
  /**
   * The single connection; it is null before the first getConnection and after close, which is
   * what isConnected reports.
   */
  private Connection conn;
  
  public H2Datastorage() {    
  }
  
  public H2Datastorage(CmsApplication app,Properties props) {
    super(app,props);
  }
  
  public String getDriver() {
    return "org.h2.Driver";
  }
  
  
  @Override
  public boolean isConnected() {
    return (this.conn!=null);
  }
  
  @Override
  public synchronized Connection getConnection() throws SQLException {
    if(this.conn==null) {
      Properties connectionProperties=new Properties();
      connectionProperties.setProperty("user", this.getProperties().getProperty("db.user"));
      String pwd=this.getProperties().getProperty("db.password"); 
      if(pwd!=null) connectionProperties.setProperty("password",pwd);
      this.conn=DriverManager.getConnection(this.getProperties().getProperty("db.uri"), connectionProperties);
    }
    return this.conn;
  }
  
  
  @Override
  public void close() {
    
    if(this.conn!=null) {
      try {
        // SHUTDOWN closes the H2 database before the JDBC connection is closed. If either step
        // throws, the error is logged and conn stays set.
        executeUpdate("SHUTDOWN",true);
        conn.close();
        conn=null;
      } catch(SQLException ex) {
        Logger.getLogger(H2Datastorage.class.getName()).log(Level.SEVERE, null, ex); 
      }
      
    }
   
  }
  
  @Override
  public synchronized void freeConnection(Connection conn) throws SQLException {
    // NOP        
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
      // H2 has a native BOOLEAN, unlike the CHAR(1) text used for Derby.
      case 1 : return "BOOLEAN";      
      case 2 : return "TIMESTAMP";
      case 3 : return "FLOAT";
      case 7 : return "INT";
      case 8 : return "BIGINT";
      case 9 : return "BIGINT";            
      case 10 : return null;
      case 12 : return "VARCHAR("+length+")";            
      case 13 : return "VARCHAR";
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
    return "binary";
  }
    
  
  @Override
  public boolean checkAndCreateDatabase(Properties props) throws SQLException {
     
     String user = props.getProperty("db.user");
     String uri = props.getProperty("db.uri");
     String password = props.getProperty("db.password");
    
     getApplication().getLogger().info("Checking database '"+uri+"' ... ");
     
     
    try {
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
    
    
    // Unlike Derby and MySQL, a failed connection here is logged and returns false instead of
    // throwing an Error.
    try {
       Connection c=DriverManager.getConnection(uri, p);
       if(c!=null) {
        getApplication().getLogger().info("Ok, database is available");
       }
       return true;
    } catch (SQLException ex) {
      getApplication().getLogger().severe("Database connection problem: "+ex.getMessage());
      return false;
    }
  }
  
 
  
  
  @Override
  protected boolean createDatabase(String uri_base,String template, String dbname,Properties p) {
    return false;
  }
  
  @Override
  protected String sqlRenameColumn(String table,String oldcol,String newcol) {
    // For example, ("doc", "a", "b") gives "ALTER TABLE doc ALTER a RENAME TO b".
    return "ALTER TABLE "+table+" ALTER "+oldcol +" RENAME TO "+newcol; 
  }
  
  
  @Override
  public long updateSequence(String sequence,long val) {
    // A negative count from executeUpdate is taken as failure and gives -1; any other count
    // returns val unchanged.
    int count=this.executeUpdate(this.sqlSequenceSetval(sequence, val),true);
    if(count>=0)
      return val;
    else
      return -1;
  }

  /**
   * The sequence is created when it does not exist; ALTER SEQUENCE is no query here.
   */
  @Override
  public long setSequenceValue(String sequence, long val) {
    // The first attempt fails with -1 when the sequence does not exist, so the sequence is created
    // and the value set again; the result is -1 if the second attempt also fails.
    if (updateSequence(sequence, val) < 0) {
      executeUpdate(sqlSequenceCreate(sequence), false);
    }
    return updateSequence(sequence, val);
  }

  @Override
  public String sqlSequenceSetval(String sequence,long val) {
    // For example, ("s", 100) gives "alter sequence s restart with 100", so the next value drawn
    // is 100.
    return "alter sequence "+sequence+" restart with "+val;     
  }
  
}
