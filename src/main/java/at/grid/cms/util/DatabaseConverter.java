/*
 * Converts the schema of a PostgreSQL CMS database: it moves element type and workflow status into
 * the element table, makes relations carry their own code, drops the old metadata tables and turns
 * sub-element tables into standalone element tables linked to their parent by a relation. Before
 * changing anything, it reads the old attribute metadata and writes an XML description of every
 * element type, a properties bundle of attribute labels and one Java class stub per type. The
 * shared state is the connection, the elementtypes list (filled by attributesToXml and read by
 * createClassFile) and props (filled by getAttributeXml and written by generateElementXml). The
 * order of calls in main matters, because updateDatabase drops the tables that attributesToXml and
 * getAttributeXml query, and convertSubelement writes columns that updateDatabase adds.
 */
package at.grid.cms.util;

import at.grid.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Methoden zur Änderung der Datenbankstruktur der CMS Datenbank
 * 
 * - elementtype und workflowstatus direkt in Element speichern
 * - native Relationen
 * - Sub-Elemente in eigenständige Elemente (mit Elternrelation) konvertieren
 */
public class DatabaseConverter {

  // ====================================================================
  // SQL-Server Konfiguration (System-Properties converter.db, converter.server,
  // converter.user, converter.password)
  // ====================================================================

  /** Name der Datenbank */
  static String name = System.getProperty("converter.db", "kai_grid_v39.12");
  /** Server-Adresse */
  static String server = System.getProperty("converter.server", "192.168.123.106");
  /** SQL-Benutzername */
  static String user = System.getProperty("converter.user", "jdoe");
  /** SQL-Passwort */
  static String pwd = System.getProperty("converter.password", "");

  /** Verbindung zum SQL-Server Server */
  private Connection conn;
  /** Liste aller Elementtypes */
  ArrayList<String> elementtypes = new ArrayList<String>();
  /**
   * Locale bundle entries keyed "attribute.<elementtype>.<code>" with the German label as value;
   * getAttributeXml adds them and generateElementXml stores them, and nothing here clears them
   * between calls.
   */
  Properties props = new Properties();

  // =====================================================================
  // KONSTRUKTOR
  // =====================================================================
  /**
   * Neuer Datenbankkonverter.
   * 
   * @param server IP-Adresse des PostgreSQL Servers
   * @param port Port des PostgreSQL Servers
   * @param dbname Name der Datenbank
   * @param user Benutzername
   * @param pwd Passwort
   * @throws SQLException
   * @throws ClassNotFoundException 
   */
  public DatabaseConverter(String server, String port, String dbname, String user, String pwd) throws SQLException, ClassNotFoundException {
    // PostgreSQL Treiber laden
    Class.forName("org.postgresql.Driver");
    // Verbindung herstellen
    conn = DriverManager.getConnection("jdbc:postgresql://" + server + ":" + port + "/" + dbname + "", user, pwd);
  }

  // =====================================================================
  // ÖFFENTLICHE METHODEN
  // =====================================================================
  /**
   * Führt ein SQL-Statement auf dem Statement aus und fängt die Exception ab
   * 
   * @param stmt Statement das zum Ausführen verwendet werden soll
   * @param sql SQL-Code als String
   * @return Ergebnis der SQL-Anfrage, 0 bei Fehler
   */
  private int executeUpdate(Statement stmt, String sql) {
    // Stays 0 when the statement fails, so the caller cannot tell a failure from a statement that
    // touched no rows.
    int result = 0;
    // Each failure is logged at SEVERE and swallowed, so a sequence of steps keeps going past
    // errors; with JDBC's default auto-commit each statement commits on its own, so rerunning on a
    // converted database only logs errors for renames and drops that no longer apply.
    try {
      // Führe SQL aus (normalerweise ALTER TABLE)
      result = stmt.executeUpdate(sql);
      // The full SQL text is logged on success, which makes the log a record of which steps
      // actually ran.
      Logger.getLogger(DatabaseConverter.class.getName()).info("OK - " + sql);
    } catch (SQLException ex) {
      // Fange Fehler ab
      Logger.getLogger(DatabaseConverter.class.getName()).log(Level.SEVERE, ex.getMessage());
    }
    return result;

  }

  /**
   * Führt notwendige Änderungen an der Datenbankstruktur durch
   * 
   * @throws SQLException
   */
  public void updateDatabase() throws SQLException {
    // Statement für ALTER TABLE
    Statement stmt = conn.createStatement();

    // tdtaElementLng.abstract => summary
    executeUpdate(stmt, "ALTER TABLE tdtaElementLng RENAME abstract TO summary");
        
    // tdtaElement neues Feld: elementtype (statt idElementtype)
    executeUpdate(stmt, "ALTER TABLE tdtaElement ADD elementtype VARCHAR(100)");
    // elementtype neu setzen
    executeUpdate(stmt, "UPDATE tdtaElement SET elementtype = tkeyElementtype.elementtypecode FROM tkeyElementtype WHERE tkeyElementtype.idElementtype = tdtaElement.idElementtype");
    // Altes Feld loeschen
    executeUpdate(stmt, "ALTER TABLE tdtaElement DROP idElementtype");

    // tdtaElement neues Feld: idworkflowstatus (statt tdtaElementLng.idstatus)
    executeUpdate(stmt, "ALTER TABLE tdtaElement ADD idworkflowstatus BIGINT");
    // idworkflowstatus neu setzen
    executeUpdate(stmt, "UPDATE tdtaElement SET idworkflowstatus = tdtaElementLng.idstatus FROM tdtaElementLng WHERE tdtaElementLng.idElement=tdtaElement.idElement");
    // Altes Feld loeschen
    executeUpdate(stmt, "ALTER TABLE tdtaElementLng DROP idstatus");

    // ───────────────────────────────────────────────────────────────────
    // Relationen native machen
    // ───────────────────────────────────────────────────────────────────
    // Textform und Reihenfolge in Relation speichern
    executeUpdate(stmt, "ALTER TABLE tdtaRelation ADD relationcode VARCHAR(100)");
    // orderfrom and orderto are only added here and are not filled, so existing relations keep
    // NULL in them.
    executeUpdate(stmt, "ALTER TABLE tdtaRelation ADD orderfrom INT");
    executeUpdate(stmt, "ALTER TABLE tdtaRelation ADD orderto INT");
    // relationcode neu setzen
    executeUpdate(stmt, "UPDATE tdtaRelation  SET relationcode = tkeyRelationtype.relationtypeterm FROM tkeyRelationtype WHERE tkeyRelationtype.idRelationtype = tdtaRelation.idRelationtype");
       
    // ───────────────────────────────────────────────────────────────────
    // Login IP
    // ───────────────────────────────────────────────────────────────────
    // Login IP hinzufügen
    executeUpdate(stmt, "ALTER TABLE tdtaUser ADD loginip VARCHAR(50)");

    // ───────────────────────────────────────────────────────────────────
    // Nullable Feldinformationen korrigieren
    // ───────────────────────────────────────────────────────────────────
    executeUpdate(stmt, "ALTER TABLE tdtaelement ALTER COLUMN metaowner DROP NOT NULL");
    // These columns must allow NULL before the later steps; the tdtaElement rows built by
    // convertSubelement copy metaowner and metacreator from the parent element, which may itself
    // hold NULL after this change.
    executeUpdate(stmt, "ALTER TABLE tdtaelement ALTER COLUMN metacreator DROP NOT NULL");
    executeUpdate(stmt, "ALTER TABLE tdtaelementlng ALTER COLUMN metatranslator DROP NOT NULL");

    // This must run after the UPDATE above that copies relationtypeterm into relationcode via
    // idRelationtype; dropping the column first would leave relationcode NULL. CASCADE also
    // removes objects that depend on the column.
    executeUpdate(stmt, "ALTER TABLE tdtaRelation DROP idrelationtype CASCADE ");
    // CASCADE removes any constraint or index built on idrelation together with the column.
    executeUpdate(stmt, "ALTER TABLE tdtaRelation DROP idrelation CASCADE ");
    // The constraint name is quoted because it starts with a dollar sign; if no such constraint
    // exists, the error is only logged and the run continues.
    executeUpdate(stmt, "ALTER TABLE tdtaelement DROP CONSTRAINT \"$1\";");
    executeUpdate(stmt, "ALTER TABLE tdtaelement ALTER metaowner DROP not null;");
    executeUpdate(stmt, "ALTER TABLE tdtaelement ALTER metacreator DROP not null;");

    // Config Tabelle anlegen
    executeUpdate(stmt, "CREATE TABLE cms_config (version INTEGER, datetime TIMESTAMP, PRIMARY KEY(version));");
    // Version auf 6 setzen
    executeUpdate(stmt, "INSERT INTO cms_config (version,datetime) VALUES (6,now())");

    // Nichtverwendete Tabellen löschen
    executeUpdate(stmt, "DROP TABLE tkeyRelationtypeSpec CASCADE ");
    // These tables include tkeyRelationtypeSpec, which getAttributeXml queries for allowed element
    // types, so XML generation must happen before this method runs.
    executeUpdate(stmt, "DROP TABLE tdtarelationatt CASCADE ");
    executeUpdate(stmt, "DROP TABLE tdtaAttributeRelLng CASCADE ");
    executeUpdate(stmt, "DROP TABLE tdtaAttributeRel CASCADE ");

    // The confirm flags are removed from relations; a missing column only produces a logged error.
    executeUpdate(stmt, "ALTER TABLE tdtaRelation DROP confirm ");
    executeUpdate(stmt, "ALTER TABLE tdtaRelation DROP confirminverse ");

    // tdtaattribute, tdtaattributesub and their Lng tables are the sources of both queries in
    // attributesToXml, so after this point those queries fail.
    executeUpdate(stmt, "DROP TABLE tdtaattributeLng CASCADE");
    executeUpdate(stmt, "DROP TABLE tdtaattribute CASCADE");
    executeUpdate(stmt, "DROP TABLE tdtaattributesubLng CASCADE");
    executeUpdate(stmt, "DROP TABLE tdtaattributesub CASCADE ");
    executeUpdate(stmt, "DROP TABLE tkeyoccurence CASCADE ");



// The key tables are dropped last, after the UPDATEs earlier in this method have copied
// elementtypecode into tdtaElement.elementtype and relationtypeterm into
// tdtaRelation.relationcode; dropping them earlier would leave those new columns empty.
executeUpdate(stmt, "DROP TABLE tkeyrelationtype CASCADE ");
executeUpdate(stmt, "DROP TABLE tkeyattributetype CASCADE ");
executeUpdate(stmt, "DROP TABLE tkeyelementtype CASCADE ");
executeUpdate(stmt, "DROP TABLE tkeyelementtypeLng CASCADE ");
    // Statement freigeben
    stmt.close();

  }

  /**
   * Subelement in eigenstaendiges Element konvertieren
   * 
   * @param origTableCode Kuerzel der Original-Tabelle
   * @param newTableCode Kuerzel des Neuen Elements (neue Tabellen)
   * @param relationcode Kuerzel der Relation (Elternelement->Neues Element)
   * @throws SQLException 
   */
  public void convertSubelement(String origTableCode, String newTableCode, String relationcode) throws SQLException {
    // Statement für ALTER TABLE
    Statement stmt = conn.createStatement();

    // ───────────────────────────────────────────────────────────────────
    // Tabelle muss erstellt/ersetzt werden -> IDs ersetzen
    // ───────────────────────────────────────────────────────────────────
    executeUpdate(stmt, "CREATE TABLE tdtaEle" + newTableCode + " AS SELECT nextval('idelement') AS idelementneu,* FROM tdta" + origTableCode);
    // idelement umbenannt   
    executeUpdate(stmt, "ALTER TABLE tdtaEle" + newTableCode + " RENAME idelement TO idelementalt");
    // idelementneu -> element    
    executeUpdate(stmt, "ALTER TABLE tdtaEle" + newTableCode + " RENAME idelementneu TO idelement");
    // Primary Key
    executeUpdate(stmt, "ALTER TABLE tdtaEle" + newTableCode + " ADD PRIMARY KEY(idElement)");

    // Lng Tabellen neu erstellen
    executeUpdate(stmt, "CREATE TABLE tdtaEle" + newTableCode + "Lng AS SELECT * FROM tdta" + origTableCode + "Lng");
    // The copied Lng rows still carry the parent's old idelement. The join on the original table's
    // own key column id<origTableCode>, present in both copies, assigns each row the newly
    // allocated id. For example, origTableCode "subaddress" joins on idsubaddress. The primary key
    // on (idElement, lang) can only be added after this, because several sub rows of one parent
    // share its old idelement.
    executeUpdate(stmt, "UPDATE tdtaEle" + newTableCode + "Lng SET idelement = tdtaEle" + newTableCode + ".idElement FROM tdtaEle" + newTableCode + " WHERE tdtaEle" + newTableCode + ".id" + origTableCode + "=tdtaEle" + newTableCode + "Lng.id" + origTableCode + "");
    // Primary Key
    executeUpdate(stmt, "ALTER TABLE tdtaEle" + newTableCode + "Lng ADD PRIMARY KEY(idElement,lang)");

    // ───────────────────────────────────────────────────────────────────
    //  Alte Tabellen löschen
    // ───────────────────────────────────────────────────────────────────
    // Lng löschen
    executeUpdate(stmt, "DROP TABLE tdta" + origTableCode + "Lng");
    // Andere Tabelle löschen
    executeUpdate(stmt, "DROP TABLE tdta" + origTableCode);

    // ───────────────────────────────────────────────────────────────────
    //  tdtaElement-Einträge erstellen für neue Tabelle
    // ───────────────────────────────────────────────────────────────────
    executeUpdate(stmt, "INSERT INTO tdtaElement(idelement,metamasterlang,metaowner,metacreator,"
            + "metanews,idreadaccess,idwriteaccess,sort,deleted,mainid,currentview,currentedit,"
            + "elementtype,idworkflowstatus) "
            + "SELECT o.idelement,'de',e.metaowner,e.metacreator,"
            + "'f',e.idreadaccess,e.idwriteaccess,1,e.deleted,"
            + "o.idelement,'t','t','" + newTableCode + "',"
            + "e.idworkflowstatus FROM tdtaEle" + newTableCode + " AS o "
            + "INNER JOIN tdtaElement AS e ON (o.idelementalt=e.idelement) ");

    // Titel und Sprache Einträge
    executeUpdate(stmt, "INSERT INTO tdtaElementLng(idelement,lang,title,summary,metatranslator,metacreated,metalastedit) "
            + "SELECT o.idelement,'de','(neu)','',2,now(),now() "
            + "FROM tdtaEle" + newTableCode + " AS o ");

    // Relation Einträge
    executeUpdate(stmt, "INSERT INTO tdtaRelation (elementfrom,elementto,relationcode) "
            + "SELECT idElementAlt,idElement,'" + relationcode + "' "
            + "FROM tdtaEle" + newTableCode);

    // Statement freigeben
    stmt.close();
  }

  // ─────────────────────────────────────────────────────────────────────────
  // XML-Beschreibungen der Elementtypen generieren
  // ─────────────────────────────────────────────────────────────────────────
  /**
   * Generiert die Elementtyp-XML Beschreibung und erstellt mittels der
   * Label-Beschreibungen eine ResourceBundle.
   * 
   * @param xmlfile XML-Datei
   * @param propFile Java-Properties für Attribut-Namen
   * @param packagename Paket für Klassen
   * @throws IOException
   */
  public void generateElementXml(File xmlfile, File propFile, String packagename) throws IOException {
    // XML
    BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlfile), Charset.forName("UTF-8")));
    // Class mapping is written only when a package name is given. The call also fills elementtypes
    // and props, which the store below and a later createClassFile depend on.
    fw.write(attributesToXml(packagename, packagename != null));
    // Closing the writer flushes the buffered UTF-8 output to the file.
    fw.close();
    // Properties
    // ACHTUNG: so gehen UTF-Zeichen verloren
    props.store(new FileWriter(propFile), "Created from IRMI database");
    // Printed to standard output after both files are written; an IOException from either write
    // skips this line.
    System.out.println("XML and ResourceBundle generated");
  }

  /**
   * Create XML setup of database and optionally set the class file mapping
   * 
   * @param packagename java package of element classes for mapping
   * @param setClassFile set class file mapping packagename + classname
   * @return XML representation
   */
  public String attributesToXml(String packagename, boolean setClassFile) {
    // Declared outside the try block so the catch can log the query that was running when the
    // error occurred.
    String sql = "";
    // Holds the code of the element type whose block is open; because rows are sorted by type, a
    // change in code marks where one block ends and the next begins.
    String et = null;
    // Cleared so that repeated calls do not list a type twice for createClassFile.
    elementtypes.clear();
    // Distinct typespec values of key attributes; each one later becomes a keytable section.
    ArrayList<String> keytables = new ArrayList<String>();
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    sb.append("\n<gridcms>");
    sb.append("\n    <!-- ============================================= ");
    sb.append("\n          ELEMENTTYPES ");
    sb.append("\n         ============================================= --> \n");
    sb.append("\n  <elementtypes>");
    // Any SQLException ends the build early, and the text assembled so far is returned without its
    // closing tags.
    try {
      // This statement drives the outer loops; per-attribute queries use separate statements so
      // this result set stays open.
      Statement stmt = conn.createStatement();
      // DTAELEMENT
      sql = "select *, attributeterm as attterm from tdtaattribute inner join tkeyelementtype using (idelementtype) inner join tkeyattributetype using (idattributetype) inner join tdtaattributelng using (idattribute) where lang='de' order by elementtypecode,attributesort";
      // Joins each attribute with its element type, attribute type and German label, ordered by
      // element type and then attributesort, so all attributes of one type arrive together in
      // display order.
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        // On the first row et is null, so the comparison is false and a block is opened without a
        // closing tag before it.
        if (!rs.getString("elementtypecode").equals(et)) {
          if (et != null) {
            sb.append("\n    </elementtype>\n");
          }
          et = rs.getString("elementtypecode");
          elementtypes.add(et);
          sb.append("\n    <!-- ============================================= ");
          sb.append("\n          Element " + et.toUpperCase());
          sb.append("\n         ============================================= --> ");
          sb.append("\n    <elementtype ");
          if (setClassFile) {
            // The class name is the code with its first letter upper case and the rest lower case
            // plus "Element", for example "projecttask" becomes "ProjecttaskElement";
            // createClassFile uses the same rule, so the mapping matches the generated files.
            sb.append("class=\"" + packagename + "." + et.substring(0, 1).toUpperCase() + et.substring(1).toLowerCase() + "Element\" ");
          }
          // The table name tdtaele<code> is the lower-case form of the tdtaEle<code> tables that
          // convertSubelement creates, which PostgreSQL folds to lower case because they are
          // unquoted.
          sb.append("code=\"" + et + "\" table=\"tdtaele" + et + "\">");
        }
        // Attributes of type info or georelation produce no XML entry.
        if (!"info".equals(rs.getString("attributetypeterm")) && !"georelation".equals(rs.getString("attributetypeterm"))) {
          // A separate statement is needed because executing a query on stmt would close the
          // result set being iterated.
          Statement attStmt = conn.createStatement();
          String item = getAttributeXml(attStmt, rs, et);
          attStmt.close();
          if (item != null) {
            sb.append(item);
          }
        }
        // Both key and multikey attributes name a key table in typespec; contains() keeps each
        // table once.
        if ("key".equals(rs.getString("attributetypeterm")) || "multikey".equals(rs.getString("attributetypeterm"))) {
          if (!keytables.contains(rs.getString("typespec"))) {
            keytables.add(rs.getString("typespec"));
          }
        }
      }
      // Closes the block of the last main element type before the sub-element part starts.
      sb.append("\n    </elementtype>\n");
      // DTAELEMENTSUB
      et = null;
      // The aliases supply the columns getAttributeXml reads: idoccurence is fixed to 1 and
      // special to false, so sub attributes never become multikey or virtual, and single relations
      // apply to them.
      sql = "select *, 1 as idoccurence, attributesubterm as attterm, false as special from tdtaattributesub inner join tkeyattributetype using (idattributetype) inner join tdtaattributesublng using (idattributesub) where lang='de' order by subelement,idattributesub";
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        if (!rs.getString("subelement").equals(et)) {
          if (et != null) {
            sb.append("\n    </elementtype>\n");
          }
          et = rs.getString("subelement");
          // Sub-element codes are listed too, so createClassFile also writes classes for them.
          elementtypes.add(et);
          sb.append("\n    <!-- ============================================= ");
          sb.append("\n          (Sub)Element " + et.toUpperCase());
          sb.append("\n         ============================================= --> ");
          sb.append("\n    <elementtype ");
          if (setClassFile) {
            sb.append("class=\"" + packagename + "." + et.substring(0, 1).toUpperCase() + et.substring(1).toLowerCase() + "Element\" ");
          }
          sb.append("code=\"" + et + "\" table=\"tdtaele" + et + "\">");
        }
        // A fresh statement is used for the same reason as in the main loop: queries on stmt would
        // close rs.
        String item = getAttributeXml(conn.createStatement(), rs, et);
        if (item != null) {
          sb.append(item);
        }
        // Only attributes whose type term is key are collected here.
        if ("key".equals(rs.getString("attributetypeterm")) && !keytables.contains(rs.getString("typespec"))) {
          keytables.add(rs.getString("typespec"));

        }
      }
      sb.append("\n    </elementtype>\n");
      sb.append("\n  </elementtypes>\n");
      // KEY TABLES
      sb.append("\n    <!-- ============================================= ");
      sb.append("\n          KEYTABLES ");
      sb.append("\n         ============================================= --> \n");
      sb.append("\n  <keytables>");
      // For each collected code, tkey<code> is joined with tkey<code>lng on id<code> and sorted by
      // <code>sort; a code "country" would read tkeycountry, tkeycountrylng, idcountry,
      // countrysort and countryterm.
      for (String keycode : keytables) {
        sb.append("\n    <keytable table=\"" + keycode + "\">");
        ResultSet rs2 = stmt.executeQuery("SELECT * FROM tkey" + keycode + " AS k INNER JOIN tkey" + keycode + "lng AS kl ON (k.id" + keycode + " = kl.id" + keycode + ") ORDER BY " + keycode + "sort");
        while (rs2.next()) {
          // All languages are fetched, but only German rows become items.
          if ("de".equals(rs2.getString("lang"))) {
            sb.append("\n      <item id=\"" + rs2.getString("id" + keycode) + "\" lang=\"" + rs2.getString("lang") + "\" term=\"" + rs2.getString(keycode + "term") + "\" />");
          }
        }
        sb.append("\n    </keytable>");
      }
      sb.append("\n  </keytables>");
      // end of document
      sb.append("\n</gridcms>");
      stmt.close();
    } catch (SQLException ex) {
      // The message carries both the last query text and the driver's error.
      Util.getLogger(this.getClass().getName()).log(Level.WARNING, "SQL error using: " + sql.toString() + "\n                    " + ex.getMessage());
    }
    return sb.toString();
  }

  /**
   * Get the XML representation of the attribute (DTAELEMENT and DTAELEMENTSUB use
   * same code here)
   * 
   * @param stmt SQL Statement
   * @param rs ResultSet of data
   * @param elementtype Code of element
   * @return XML representation of attribute
   * @throws SQLException 
   */
  private String getAttributeXml(Statement stmt, ResultSet rs, String elementtype) throws SQLException {
    // Data
    String type = rs.getString("attributetypeterm");
    // For sub attributes this is always 1 through the alias. For keys, 2 and 4 turn a key into a
    // multikey; for relations, 1 and 3 make it single.
    int idoccurence = rs.getInt("idoccurence");
    String attributeterm = rs.getString("attterm");
    String typespec = rs.getString("typespec");
    String code = rs.getString("code");
    // getBoolean returns false for SQL NULL, so a missing flag counts as not multilingual.
    boolean multilingual = rs.getBoolean("multilingual");
    // Read as text so it can be copied straight into the size attribute, defaulting to "20" below
    // when NULL.
    String length = rs.getString("length");
    boolean virtual = rs.getBoolean("special");
    boolean invrelation = false;
    // Starts as the relation term and is replaced by the id from tkeyrelationtype when a matching
    // row exists.
    String relationtype = typespec;
    boolean subrelation = false;


    // Change data
    StringBuffer sb = new StringBuffer();
    if (length == null) {
      length = "20";
    }
    // Maps old type terms onto new ones: longtext becomes textarea and int becomes integer.
    // invrelation, hierarchy and sub all become relation, with invrelation and sub also setting
    // their flags. key stays key unless the occurrence is 2 or 4. All other terms pass through
    // unchanged.
    if ("longtext".equals(type)) {
      type = "textarea";
    } else if ("int".equals(type)) {
      type = "integer";
    } else if ("invrelation".equals(type)) {
      type = "relation";
      invrelation = true;
    } else if ("key".equals(type)) {
      if ((idoccurence == 2) || (idoccurence == 4)) {
        type = "multikey";
      }
    } else if ("hierarchy".equals(type)) {
      type = "relation";
    } else if ("sub".equals(type)) {
      type = "relation";
      subrelation = true;
    }

    // This local variable shadows the field of the same name and collects allowed element type
    // codes as a comma-separated list.
    StringBuffer elementtypes = new StringBuffer();
    // Use relation type name
    if ("relation".equals(type)) {
      ResultSet rs2;
      // Reuses the statement passed in; running the second query on it closes this result set,
      // which has already been read by then.
      rs2 = stmt.executeQuery("SELECT idrelationtype FROM tkeyrelationtype WHERE relationtypeterm = '" + typespec + "'");
      if (rs2.next()) {
        relationtype = rs2.getString(1);
      }
      // Get allowed elementtypes
      StringBuffer sql = new StringBuffer();
      // For an inverse relation, the current type is the target, so the query returns source type
      // codes; otherwise it returns target codes of relations starting at the current type.
      if (invrelation) {
        sql.append("SELECT etfrom.elementtypecode AS fromcode ");
      } else {
        sql.append("SELECT etto.elementtypecode AS tocode ");
      }
      sql.append("FROM   tkeyRelationtypeSpec AS rts ");
      sql.append("       INNER JOIN tkeyRelationtype AS rt USING (idRelationtype) ");
      sql.append("       INNER JOIN tkeyElementtype AS etfrom ON (rts.elementtypefrom=etfrom.idElementtype) ");
      sql.append("       INNER JOIN tkeyElementtype AS etto ON (rts.elementtypeto=etto.idElementtype) ");
      sql.append("WHERE  rt.relationtypeterm='" + typespec + "' ");
      if (invrelation) {
        sql.append("       AND etto.elementtypecode='" + elementtype + "'");
      } else {
        sql.append("       AND etfrom.elementtypecode='" + elementtype + "'");
      }
      rs2 = stmt.executeQuery(sql.toString());
      while (rs2.next()) {
        // A comma goes before every code except the first, giving for example "address,person".
        if (elementtypes.length() > 0) {
          elementtypes.append(",");
        }
        elementtypes.append(rs2.getString(1));
      }
    }

    // Attribute

    sb.append("\n      <attribute ");
    if (code != null) {
      sb.append(" code=\"" + code + "\" ");
    }

    // Pads the code to 20 characters for aligned output; a 4-character code gets 16 spaces, and
    // codes of 20 or more characters get none.
    if (code != null && code.length() < 20) {
      sb.append("                    ".substring(code.length()));
    }
    sb.append(" type=\"" + type + "\" ");

    // Pads the type to 15 characters in the same way.
    if (type.length() < 15) {
      sb.append("               ".substring(type.length()));
    }

    if (virtual) {
      sb.append(" virtual=\"true\"");
    }
    // A button uses the term as its button text and gets an empty label and no bundle entry.
    if ("button".equals(type)) {
      // button
      sb.append(" jsfunction=\"\" ");
      sb.append(" buttontext=\"" + attributeterm + "\" ");
      sb.append(" label=\"\" ");
    } else if ("section".equals(type)) {
      // section
      sb.append(" label=\"" + attributeterm + "\" ");
      // With a null code, the key ends in "null", for example "attribute.address.null".
      props.setProperty("attribute." + elementtype + "." + code, attributeterm);
    } else {
      // others
      sb.append(" label=\"" + attributeterm + "\" ");

      // Add to locale-bundle
      props.setProperty("attribute." + elementtype + "." + code, attributeterm);


      // add type information
      if ("image".equals(type)) {
        // images get no type information
      } else if ("upload".equals(type)) {
        // -1 sets no limit on the number of uploads.
        sb.append(" maxcount=\"-1\" ");
      } else if ("relation".equals(type)) {
        sb.append(" relationcode=\"" + typespec + "\" ");
        sb.append(" elementcodes=\"" + elementtypes.toString() + "\" ");
        // A sub relation gets a category named after its relation, allows adding and removes
        // detached elements when they are deleted from the relation.
        if (subrelation) {
          // category=	
          sb.append(" category=\"" + typespec + "\"");
          sb.append(" allowadd=\"true\"");
          sb.append(" allowsearch=\"false\"");
          sb.append(" deleteremoved=\"true\"");
        } else {
          // A single relation is stored in the field id<code>; occurrences 2 and 4 leave the
          // relation multi-valued with no field.
          if ((idoccurence == 1) || (idoccurence == 3)) {
            sb.append(" single=\"true\"");
            sb.append(" field=\"id" + code + "\"");
          }
          if (invrelation) {
            // inverse=
            sb.append(" inverse=\"true\"");
          }
          // allowdetailadd comes from the attribute row itself.
          if (rs.getBoolean("allowdetailadd")) {
            // allowadd=
            sb.append(" allowadd=\"true\"");
          }
          sb.append(" allowsearch=\"true\"");
          sb.append(" deleteremoved=\"false\"");
        }
      } else if ("multikey".equals(type)) {
        // A multikey names its key table only and gets no field, unlike a key.
        sb.append(" table=\"" + typespec + "\" ");
      } else if ("text".equals(type)) {
        sb.append(" multilingual=\"" + (multilingual ? "true" : "false") + "\" ");
        sb.append(" size=\"" + length + "\" ");
        sb.append(" field=\"" + code + "\" ");
      } else if ("textarea".equals(type)) {
        sb.append(" multilingual=\"" + (multilingual ? "true" : "false") + "\" ");
        sb.append(" field=\"" + code + "\" ");
      } else if ("key".equals(type)) {
        // A key stores its value in the column id<typespec>, matching the id column of the key
        // table emitted under keytables.
        sb.append(" table=\"" + typespec + "\" ");
        sb.append(" field=\"id" + typespec + "\" ");
      } else {
        sb.append(" field=\"" + code + "\" ");
      }
    }
    // end of element
    sb.append("/>");
    // The tag is self-closing, so each attribute is one element.
    return sb.toString();
  }

  /**
   * Erstelle die Java-Klassen fuer die gefundenen Elementtypen.
   * 
   * @param packagename package name e.g.: at.grid.kai.element
   * @param path Pfad wohin Dateien gespeichert werden sollen 
   */
  public void createClassFile(String packagename, File path) {
    // Iterates the types collected by the last attributesToXml call; if that was never called, the
    // list is empty and no file is written.
    for (String elementtype : elementtypes) {
      StringBuilder sb = new StringBuilder();
      // Same capitalization rule as the class attribute in attributesToXml, so the file names
      // match the XML mapping.
      String et = elementtype.substring(0, 1).toUpperCase() + elementtype.substring(1).toLowerCase();
      String classname = et + "Element";
      sb.append("package ").append(packagename).append(";\n");
      sb.append("\n");
      sb.append("import at.grid.cms.element.CmsElement;\n");
      sb.append("\n");
      sb.append("/**\n");
      sb.append(" * " + et + " element\n");
      sb.append(" * @author jdoe\n");
      sb.append(" */\n");
      // Each generated class extends CmsElement, and its getSummary and getTitle return an empty
      // string.
      sb.append("public class " + classname + " extends CmsElement {\n");
      sb.append("\n");
      sb.append("  // =====================================================================\n");
      sb.append("  // SUMMARY AND TITLE\n");
      sb.append("  // =====================================================================\n");
      sb.append("  /**\n");
      sb.append("   * Get the summary for the element\n");
      sb.append("   * @return\n");
      sb.append("   */\n");
      sb.append("  @Override\n");
      sb.append("  public String getSummary() {\n");
      sb.append("    return \"\";\n");
      sb.append("  }\n");
      sb.append("\n");
      sb.append("  /**\n");
      sb.append("   * Get the title for the element\n");
      sb.append("   * @return\n");
      sb.append("   */\n");
      sb.append("  @Override\n");
      sb.append("  public String getTitle() {\n");
      sb.append("    return \"\";\n");
      sb.append("  }\n");
      sb.append("  // =====================================================================\n");
      sb.append("  // TRIGGER\n");
      sb.append("  // =====================================================================\n");
      sb.append("  // =====================================================================\n");
      sb.append("  // PRIVATE METHODS\n");
      sb.append("  // =====================================================================\n");
      sb.append("}\n");

      // FileWriter replaces an existing file of the same name; a write failure is logged and the
      // loop moves on to the next type.
      try {
        FileWriter fw = new FileWriter(new File(path, classname + ".java"));
        fw.write(sb.toString());
        fw.close();
      } catch (IOException ex) {
        Logger.getLogger(DatabaseConverter.class.getName()).log(Level.SEVERE, null, ex);
      }

    }
  }

  // =====================================================================
  // MAIN
  // =====================================================================
  /**
   * Einsprungpunkt für die Konvertierung.
   * 
   * @param args
   * @throws IOException
   * @throws SQLException
   * @throws ClassNotFoundException 
   */
  public static void main(String[] args) throws IOException, SQLException, ClassNotFoundException {
    // Konverter erzeugen
    DatabaseConverter kai = new DatabaseConverter(server, "5432", name, user, pwd);
    // Pfad zur Speicherung: absoluter Pfad des Ausgabeverzeichnisses
    File outputpath = new File("c:/temp/kai/" + name);
    // Beschreibung der Elementtypen
    String fn1 = "kai_" + name + "_elementtypes.xml"; // ELEMENT_TYPES
    // Property File
    String fn2 = "kai_" + name + "_bundle.properties"; // Properties
    // Package-Name: Paketname für Java-Klassendateien
    String packagename = "at.grid.kai.element";
    // Erzeuge das Ausgabeverzeichnis
    outputpath.mkdirs();
    // Beschreibung und Klassendateien der alten Elementtypen, solange die alten Tabellen bestehen
    kai.generateElementXml(new File(outputpath, fn1), new File(outputpath, fn2), packagename);
    // Must follow generateElementXml, which fills elementtypes, and both must run before
    // updateDatabase drops the metadata tables.
    kai.createClassFile(packagename, outputpath);
    // ---------------------------------------------------------------------
    // 1. Führe Änderungen an der Datenbankstruktur durch
    // ---------------------------------------------------------------------
    kai.updateDatabase();
    // ---------------------------------------------------------------------
    // 2. Konvertiere Subelemente in Elemente
    // ---------------------------------------------------------------------
    // Jeder Aufruf dieser Funktion entspricht einer neuen Tabelle + eines Sub-Elements
    // Funktion benötigt Tabellenkürzel der ursprünglichen Einträge aus tdtaElementSub...
    kai.convertSubelement("suberdaslicense", "erdaslicense", "erdaslicense");
    // Arguments are the old table suffix, the new table suffix and the relation code; for example,
    // tdtasubaddress becomes tdtaEleaddress, linked from its parent by the relation "address".
    // These calls come after updateDatabase because they write the elementtype, idworkflowstatus
    // and relationcode columns it adds.
    kai.convertSubelement("subaddress", "address", "address");
    kai.convertSubelement("subcontact", "contactdetails", "contactdetails");
    kai.convertSubelement("subprojecttask", "projecttask", "projecttask");
  }
}
