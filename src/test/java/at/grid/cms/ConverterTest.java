package at.grid.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.util.DatabaseConverter;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/** The database converter, run as its main, on an old-schema PostgreSQL database on this machine. */
public class ConverterTest {

	/**
	 * Server address without a database; each use appends the database name, such as postgres or
	 * gridcms_convert.
	 */
	static final String URI = "jdbc:postgresql://127.0.0.1:5432/";

	/** The old tables and rows that the converter reads. */
	static final String[] OLD_SCHEMA = {
		"CREATE SEQUENCE idelement START 100",
		"CREATE TABLE tkeyelementtype (idelementtype INT PRIMARY KEY, elementtypecode VARCHAR(100))",
		"CREATE TABLE tkeyattributetype (idattributetype INT PRIMARY KEY, attributetypeterm VARCHAR(100))",
		"CREATE TABLE tdtaattribute (idattribute INT PRIMARY KEY, idelementtype INT, idattributetype INT, code VARCHAR(100),"
			+ " attributesort INT, idoccurence INT, typespec VARCHAR(100), multilingual BOOLEAN, length VARCHAR(10), special BOOLEAN, allowdetailadd BOOLEAN)",
		"CREATE TABLE tdtaattributelng (idattribute INT, lang CHAR(2), attributeterm VARCHAR(100))",
		"CREATE TABLE tdtaattributesub (idattributesub INT PRIMARY KEY, subelement VARCHAR(100), idattributetype INT, code VARCHAR(100),"
			+ " typespec VARCHAR(100), multilingual BOOLEAN, length VARCHAR(10), allowdetailadd BOOLEAN)",
		"CREATE TABLE tdtaattributesublng (idattributesub INT, lang CHAR(2), attributesubterm VARCHAR(100))",
		"CREATE TABLE tkeyrelationtype (idrelationtype INT PRIMARY KEY, relationtypeterm VARCHAR(100))",
		"CREATE TABLE tkeyrelationtypespec (idrelationtype INT, elementtypefrom INT, elementtypeto INT)",
		"CREATE TABLE tkeycountry (idcountry INT, countrysort INT)",
		"CREATE TABLE tkeycountrylng (idcountry INT, lang CHAR(2), countryterm VARCHAR(100))",
		"CREATE TABLE tdtaelement (idelement BIGINT PRIMARY KEY, idelementtype INT, metaowner BIGINT NOT NULL, metacreator BIGINT NOT NULL,"
			+ " metamasterlang CHAR(2), metanews BOOLEAN, idreadaccess INT, idwriteaccess INT, sort INT, deleted BOOLEAN, mainid BIGINT,"
			+ " currentview BOOLEAN, currentedit BOOLEAN)",
		"CREATE TABLE tdtaelementlng (idelement BIGINT, lang CHAR(2), title VARCHAR(250), abstract TEXT, idstatus INT, metatranslator BIGINT NOT NULL,"
			+ " metacreated TIMESTAMP, metalastedit TIMESTAMP)",
		"CREATE TABLE tdtarelation (idrelation INT, elementfrom BIGINT, elementto BIGINT, idrelationtype INT, confirm BOOLEAN, confirminverse BOOLEAN)",
		"CREATE TABLE tdtauser (idelement BIGINT, username VARCHAR(100))",
		"CREATE TABLE tdtasubaddress (idsubaddress INT, idelement BIGINT, street VARCHAR(100))",
		"CREATE TABLE tdtasubaddresslng (idsubaddress INT, idelement BIGINT, lang CHAR(2), note VARCHAR(100))",
		"INSERT INTO tkeyelementtype VALUES (1, 'person'), (2, 'project')",
		"INSERT INTO tkeyattributetype VALUES (1, 'text'), (2, 'key'), (3, 'relation'), (4, 'longtext')",
		"INSERT INTO tdtaattribute VALUES (1, 1, 1, 'name', 1, 1, null, false, '80', false, false),"
			+ " (2, 1, 2, 'country', 2, 1, 'country', false, null, false, false),"
			+ " (3, 1, 3, 'projects', 3, 2, 'work', false, null, false, true),"
			+ " (4, 2, 4, 'description', 1, 1, null, true, null, false, false)",
		"INSERT INTO tdtaattributelng VALUES (1, 'de', 'Name'), (2, 'de', 'Land'), (3, 'de', 'Projekte'), (4, 'de', 'Beschreibung')",
		"INSERT INTO tdtaattributesub VALUES (1, 'subaddress', 1, 'street', null, false, '100', false)",
		"INSERT INTO tdtaattributesublng VALUES (1, 'de', 'Strasse')",
		"INSERT INTO tkeyrelationtype VALUES (7, 'work')",
		"INSERT INTO tkeyrelationtypespec VALUES (7, 1, 2)",
		"INSERT INTO tkeycountry VALUES (1, 1), (2, 2)",
		"INSERT INTO tkeycountrylng VALUES (1, 'de', 'Österreich'), (2, 'de', 'Deutschland')",
		"INSERT INTO tdtaelement VALUES (1, 1, 1, 1, 'de', false, 3, 4, 1, false, 1, true, true), (2, 2, 1, 1, 'de', false, 3, 4, 1, false, 2, true, true)",
		"INSERT INTO tdtaelementlng VALUES (1, 'de', 'Anna', 'Kurz', 4, 1, now(), now()), (2, 'de', 'Bau', '', 1, 1, now(), now())",
		"INSERT INTO tdtarelation VALUES (1, 1, 2, 7, false, false)",
		"INSERT INTO tdtasubaddress VALUES (10, 1, 'Ring 1'), (11, 1, 'Gasse 2')",
		"INSERT INTO tdtasubaddresslng VALUES (10, 1, 'de', 'a'), (11, 1, 'de', 'b')",
	};

	/**
	 * Returns the first column of the first row as text. The query must return a row, because the
	 * result of rs.next() is not checked.
	 */
	static String value(Connection c, String sql) throws Exception {
		ResultSet rs = c.createStatement().executeQuery(sql);
		rs.next();
		return rs.getString(1);
	}

	@Test
	public void convertOldDatabase() throws Exception {
		// These statements run while connected to the postgres database, because PostgreSQL cannot
		// drop the database a session is connected to.
		StorageTest.execute(URI + "postgres", "postgres", "", "DROP DATABASE IF EXISTS gridcms_convert", "CREATE DATABASE gridcms_convert");
		StorageTest.execute(URI + "gridcms_convert", "postgres", "", OLD_SCHEMA);
		// The output folder is deleted first so that the files read below come from this run.
		// Util.delete also works when the folder does not exist.
		File out = new File("c:/temp/kai/gridcms_convert");
		at.grid.util.Util.delete(out);
		System.setProperty("converter.server", "127.0.0.1");
		System.setProperty("converter.db", "gridcms_convert");
		System.setProperty("converter.user", "postgres");
		DatabaseConverter.main(new String[0]);
		Document xml = new SAXBuilder().build(new File(out, "kai_gridcms_convert_elementtypes.xml"));
		Element types = xml.getRootElement().getChild("elementtypes");
		// Three element types come out of the two rows of tkeyelementtype.
		assertEquals(3, types.getChildren("elementtype").size());
		Element person = (Element) types.getChildren("elementtype").get(0);
		assertEquals("at.grid.kai.element.PersonElement", person.getAttributeValue("class"));
		// Index 1 is the attribute with sort 2, country, whose old typespec names the country
		// table. It becomes a key attribute on the field idcountry.
		Element country = (Element) person.getChildren("attribute").get(1);
		assertEquals("key", country.getAttributeValue("type"));
		assertEquals("idcountry", country.getAttributeValue("field"));
		// The old relation attribute names relation type work (id 7), which leads from element
		// type 1 to type 2. It therefore becomes a relation to the element code project.
		Element projects = (Element) person.getChildren("attribute").get(2);
		assertEquals("project", projects.getAttributeValue("elementcodes"));
		Element keytable = (Element) xml.getRootElement().getChild("keytables").getChildren("keytable").get(0);
		// The second item is Deutschland, which has countrysort 2 in tkeycountry.
		assertEquals("Deutschland", ((Element) keytable.getChildren("item").get(1)).getAttributeValue("term"));
		Properties labels = new Properties();
		labels.load(new FileReader(new File(out, "kai_gridcms_convert_bundle.properties")));
		// Labels come from tdtaattributelng and are stored under the key
		// attribute.<elementcode>.<code>.
		assertEquals("Name", labels.getProperty("attribute.person.name"));
		assertTrue(Files.readString(new File(out, "SubaddressElement.java").toPath()).contains("public class SubaddressElement extends CmsElement"));

		try (Connection c = DriverManager.getConnection(URI + "gridcms_convert", "postgres", "")) {
			// In the converted tables, element type ids become codes, idstatus 4 becomes
			// idworkflowstatus, abstract becomes summary, and relation type 7 becomes the code
			// work.
			assertEquals("person", value(c, "SELECT elementtype FROM tdtaelement WHERE idelement = 1"));
			assertEquals("4", value(c, "SELECT idworkflowstatus FROM tdtaelement WHERE idelement = 1"));
			assertEquals("Kurz", value(c, "SELECT summary FROM tdtaelementlng WHERE idelement = 1"));
			assertEquals("work", value(c, "SELECT relationcode FROM tdtarelation WHERE elementfrom = 1 AND elementto = 2"));
			// The two subaddress rows of element 1 become two address elements with new ids from
			// the sequence, which starts at 100, and idelementalt keeps 1. Element 1 gains two
			// address relations, and the note b joined by the street Gasse 2 shows that each
			// language row stays with its own address.
			assertEquals("2", value(c, "SELECT count(*) FROM tdtaeleaddress WHERE idelement >= 100 AND idelementalt = 1"));
			assertEquals("2", value(c, "SELECT count(*) FROM tdtaelement WHERE elementtype = 'address'"));
			assertEquals("2", value(c, "SELECT count(*) FROM tdtarelation WHERE elementfrom = 1 AND relationcode = 'address'"));
			assertEquals("b", value(c, "SELECT l.note FROM tdtaeleaddresslng l JOIN tdtaeleaddress a USING (idelement) WHERE a.street = 'Gasse 2'"));
		}
	}
}
