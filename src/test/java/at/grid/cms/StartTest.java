/*
 * Checks that after a request to version the shared ONTOLOGY application has its element table,
 * the _admin user and the person type, and that the page shows its version. It also checks that
 * TestApplication.main prints "Person".
 */
package at.grid.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.tests.ONTOLOGY;
import at.grid.cms.tests.TestApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Start and TestApplication. */
public class StartTest {

	@Test
	public void startInitialisesOntologyAndServesVersion() throws Exception {
		String version = new WebClient().get("version");
		ONTOLOGY app = ONTOLOGY.getInstance();
		assertTrue(app.getDatastorage().hasTable("tdtaelement"));
		assertTrue(app.getDatastorage().checkUser("_admin") >= 0);
		assertTrue(app.hasElementtype("person"));
		assertTrue(version.contains("Version " + app.getVersion()), version);
	}

	@Test
	public void testApplicationPrintsGermanText() {
		// Output is captured in a buffer and restored in finally, even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true, StandardCharsets.UTF_8));
		try {
			TestApplication.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("Person", bos.toString(StandardCharsets.UTF_8).trim());
	}
}
