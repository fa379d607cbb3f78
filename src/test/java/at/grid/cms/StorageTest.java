/*
 * Runs one element lifecycle against H2, PostgreSQL, the MySQL driver on MariaDB, and Derby. Each
 * run uses its own CmsApplication built from test.properties, with the storage class, URI and
 * credentials overridden and element history on. The lifecycle saves a person twice, clears the
 * cache so the load reads from the database, and checks that typed values, the history count,
 * free-text search, trash and removal all work; the storage is closed in finally. The server tests
 * first drop the test database over plain JDBC so the storage meets a missing database, and the
 * file tests delete their directories first.
 */
package at.grid.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.tests.ONTOLOGY;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Each storage initialises the application and runs the element lifecycle. */
public class StorageTest {

	/**
	 * The storage class is given by simple name and prefixed with the storage package; a null
	 * password leaves the value from the file.
	 */
	static Properties properties(String storageclass, String uri, String user, String password) throws Exception {
		Properties p = new Properties();
		try (InputStream is = ONTOLOGY.class.getResourceAsStream("test.properties")) {
			p.load(is);
		}
		p.setProperty("db.storageclass", "at.grid.cms.storage." + storageclass);
		p.setProperty("db.uri", uri);
		p.setProperty("db.user", user);
		if (password != null) p.setProperty("db.password", password);
		// History is on, so the two saves below give two history entries.
		p.setProperty("conf.elementhistory", "true");
		return p;
	}

	/** The same steps on every storage: create, save, load, search, trash, delete. */
	static void lifecycle(Properties p) throws Exception {
		CmsApplication app = new CmsApplication(p);
		try {
			// On a fresh store the _admin user must already exist with a positive id.
			assertTrue(app.getDatastorage().checkUser("_admin") > 0);
			CmsUser admin = app.getAdminUser();
			CmsElement e = app.createElement("person", admin);
			e.setAttributeValue("sirname", "Speicher");
			e.setAttributeValue("age", "5");
			e.setAttributeValue("height", "1.5");
			e.setAttributeValue("birthday", "01.02.1953");
			e.setAttributeValue("active", "true");
			e.setAttributeValue("country", "2");
			assertTrue(e.save(), e.getStatusmessage());
			// the history is kept per second on MySQL (its driver sends no fractions to MariaDB)
			Thread.sleep(1000);
			e.setAttributeValue("notes", "zweimal gespeichert");
			assertTrue(e.save());

			// Clearing the cache makes the load read every value back from the database.
			app.getCache().clear();
			CmsElement l = app.loadElement(e.getId(), admin);
			assertEquals("Speicher", l.getAttributeValue("sirname"));
			assertEquals("5", l.getAttributeValue("age"));
			assertEquals("1.5", l.getAttributeValue("height"));
			assertEquals("01.02.1953", l.getAttributeValue("birthday"));
			// "true" reads back as "X", and country row 2 reads back as its term Deutschland.
			assertEquals("X", l.getAttributeValue("active"));
			assertEquals("Deutschland", l.getAttributeValue("country"));
			// numbered on the first save (MySQL draws all ids from one sequence)
			assertTrue(Long.parseLong(l.getAttributeValue("number")) > 0);
			assertEquals(2, l.getHistory().size());

			CmsSqlSearch s = new CmsSqlSearch(app, admin);
			s.setElementtypes("person");
			s.addSelectMeta();
			s.addWhereFreetext("speicher");
			s.setLimit("1");
			assertEquals(1, s.search().getResult().size());

			l.moveToTrash();
			app.getCache().clear();
			assertTrue(app.loadElement(e.getId(), admin).isTrash());
			// The same search now finds nothing, so trashed elements are left out of search
			// results.
			assertEquals(0, s.search().getResult().size());
			app.loadElement(e.getId(), admin).remove();
			assertFalse(app.hasElement(e.getId()));
		} finally {
			app.getDatastorage().close();
		}
	}

	static void execute(String uri, String user, String password, String... sqls) throws Exception {
		try (Connection c = DriverManager.getConnection(uri, user, password)) {
			for (String sql : sqls) c.createStatement().execute(sql);
		}
	}

	@Test
	public void h2() throws Exception {
		at.grid.util.Util.delete(new java.io.File("data/storage"));
		lifecycle(properties("H2Datastorage", "jdbc:h2:./data/storage/h2", "sa", null));
	}

	@Test
	public void h2SequenceIsCreatedWhenSet() {
		// Setting importseq on the shared H2 store answers 50, and the next createId also answers
		// 50.
		assertEquals(50, ONTOLOGY.getInstance().getDatastorage().setSequenceValue("importseq", 50));
		assertEquals(50, ONTOLOGY.getInstance().getDatastorage().createId("importseq"));
	}

	@Test
	public void postgresqlCreatesItsDatabase() throws Exception {
		// Connects to the postgres maintenance database to drop gridcms_test.
		execute("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "", "DROP DATABASE IF EXISTS gridcms_test");
		lifecycle(properties("PostgresDatastorage", "jdbc:postgresql://127.0.0.1:5432/gridcms_test", "postgres", null));
	}

	@Test
	public void mysqlOnMariadb() throws Exception {
		execute("jdbc:mysql://127.0.0.1:3306/", "root", "", "DROP DATABASE IF EXISTS gridcms_test");
		lifecycle(properties("MySQLDatastorage", "jdbc:mysql://127.0.0.1:3306/gridcms_test", "root", ""));
	}

	@Test
	public void derby() throws Exception {
		at.grid.util.Util.delete(new java.io.File("data/storage/derby"));
		lifecycle(properties("DerbyDatastorage", "jdbc:derby:data/storage/derby;create=true", "cms", null));
	}
}
