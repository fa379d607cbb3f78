/*
 * Drives the element and keytable servlets over HTTP through WebClient sessions for three users
 * made once before all tests: eva and fritz with both flags false, and root with the third flag
 * true, which the tests rely on for manage, empty_trash and completedelete. Each test creates its
 * own person through create, which asks the servlet for a new id and then saves the given field
 * pairs under it. Each test then checks the servlet's plain text answers and, for trash, delete
 * and workflow status, the stored element loaded through the ONTOLOGY singleton. Sessions carry
 * state between calls: an update waits in the session until save, and an element opened for
 * editing stays locked against other users until unlocked.
 */
package at.grid.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.content.Keytable;
import at.grid.cms.tests.ONTOLOGY;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Keytables, element lifecycle, copy, trash, workflow status through the
 * element and keytable servlets.
 */
public class ElementServletTest {

	/**
	 * Logged-in sessions shared by every test; because tests also share one database, each test
	 * works on elements it creates itself.
	 */
	static WebClient eva, fritz, root;

	@BeforeAll
	public static void users() throws Exception {
		WebClient.createUser("eva", "pw", false, false);
		WebClient.createUser("fritz", "pw", false, false);
		WebClient.createUser("root", "pw", true, false);
		eva = new WebClient();
		eva.login("eva", "pw");
		fritz = new WebClient();
		fritz.login("fritz", "pw");
		root = new WebClient();
		root.login("root", "pw");
	}

	/** Creates and saves a person through the servlet, answers its id. */
	static String create(WebClient c, String... fields) throws Exception {
		return createType(c, "person", fields);
	}

	/**
	 * Builds the save request as action=save, meta_id=<new id>, followed by the caller's
	 * name/value pairs, so fields must have an even length; for example ("sirname","Muster") gives
	 * action, save, meta_id, id, sirname, Muster. An empty answer from save means success, and
	 * anything else fails the calling test at once.
	 */
	static String createType(WebClient c, String type, String... fields) throws Exception {
		// The create action answers the new id as the whole response body.
		String id = c.get("element", "action", "create", "elementtype", type);
		String[] p = new String[fields.length + 4];
		p[0] = "action"; p[1] = "save"; p[2] = "meta_id"; p[3] = id;
		System.arraycopy(fields, 0, p, 4, fields.length);
		assertEquals("", c.get("element", p));
		return id;
	}

	static String show(WebClient c, String id, String mode) throws Exception {
		return c.get("element", "action", "load", "meta_id", id, "mode", mode);
	}

	@Test
	public void lifecycle() throws Exception {
		String id = create(eva, "sirname", "Muster", "firstname", "Max");
		String view = show(eva, id, "view");
		// The view page links the PDF export for this element by its id.
		assertTrue(view.contains("Muster") && view.contains("/ONTOLOGY/pdfexport?meta_id=" + id), view);
		assertTrue(show(eva, id, "meta").contains("grid_ele_tab_sel\" onclick=\"gridelement.showElementAttributes('main,_meta,_comments','_meta'"));
		assertTrue(show(eva, id, "xml").contains("<sirname>Muster</sirname>"));
		assertTrue(show(eva, id, "trash").contains("value=\"trash\""));
		assertTrue(show(eva, id, "untrash").contains("value=\"untrash\""));
		// An unknown mode is echoed back HTML-escaped, so "<x>" returns as &lt;x&gt;.
		assertEquals("unknown mode 'x'", show(eva, id, "x"));
		assertEquals("unknown mode '&lt;x&gt;'", show(eva, id, "<x>"));
		// Manage mode is refused for eva but served to root.
		assertEquals("no permission", show(eva, id, "manage"));
		assertTrue(show(root, id, "manage").contains("<table>"));

		// Update changes the firstname and answers the edit form with the new value; the save that
		// follows sends no fields and still stores Moritz, as dialogtitle then shows.
		String update = eva.get("element", "action", "update", "meta_id", id, "firstname", "Moritz");
		assertTrue(update.contains("value=\"Moritz\""), update);
		assertEquals("", eva.get("element", "action", "save", "meta_id", id));
		// The dialog title is sirname and firstname followed by the element type in brackets.
		assertEquals("Muster Moritz [person]", eva.get("element", "action", "dialogtitle", "id", id));
		String version = eva.get("element", "action", "version");
		// Without a meta_id, version reports no current element; status with a meta_id names it
		// with its title.
		assertTrue(version.contains("User: <b>eva (logged in)") && version.contains("Current element: <b>NONE"), version);
		assertTrue(eva.get("element", "action", "status", "meta_id", id).contains("Current element: <b>#" + id + " : Muster Moritz</b>"));
		// Dropping the element from the session and viewing it again shows Moritz, so the saved
		// value is read back rather than kept only in the session.
		eva.get("element", "action", "removefromsession", "id", id);
		assertTrue(show(eva, id, "view").contains("Moritz"));
		assertEquals("action not defined", eva.get("element", "action", ""));
		assertEquals("unknown action 'zz'", eva.get("element", "action", "zz"));
		assertEquals("unknown action '&lt;zz&gt;'", eva.get("element", "action", "<zz>"));
		// A meta_id that is not a number makes load fail, and the servlet answers with a generic
		// message naming the action.
		assertEquals("An error occured with action 'load'", eva.get("element", "action", "load", "meta_id", "x" + id));
	}

	@Test
	public void permissionLevelsAndLocks() throws Exception {
		String id = create(eva, "sirname", "Geheim");
		WebClient anonymous = new WebClient();
		// Read 2 and write 4: anonymous cannot read the element, while fritz can read it but can
		// neither edit nor trash it.
		assertEquals("", eva.get("element", "action", "savemeta", "meta_id", id, "meta_readaccess", "2", "meta_writeaccess", "4"));
		assertFalse(show(anonymous, id, "view").contains("Geheim"));
		assertTrue(show(fritz, id, "view").contains("Geheim"));
		assertEquals("no permission", show(fritz, id, "edit"));
		assertEquals("Keine Berechtigung", fritz.get("element", "action", "trash", "meta_id", id));
		// Loaded as admin to prove the refused trash left the element untouched.
		assertFalse(ONTOLOGY.getInstance().loadElement(Long.parseLong(id), ONTOLOGY.getInstance().getAdminUser()).isTrash());

		// Swapped to read 4 and write 2, fritz may edit. Eva opens the edit form first and so
		// holds the lock until she unlocks it.
		assertEquals("", eva.get("element", "action", "savemeta", "meta_id", id, "meta_readaccess", "4", "meta_writeaccess", "2"));
		assertTrue(show(eva, id, "edit").contains("name=\"sirname\""));
		assertEquals("element is locked", show(fritz, id, "edit"));
		eva.get("element", "action", "unlock", "meta_id", id);
		assertTrue(show(fritz, id, "edit").contains("name=\"sirname\""));
		// Releases fritz's lock so no locked element is left behind.
		fritz.get("element", "action", "unlock", "meta_id", id);
	}

	@Test
	public void copyElement() throws Exception {
		String id = create(eva, "sirname", "Original", "age", "42");
		// Copy answers the new element's id.
		String copy = eva.get("element", "action", "copy", "meta_id", id);
		assertNotEquals(id, copy);
		// A fresh eva session reads the copy without anything held in the first session.
		WebClient again = new WebClient();
		again.login("eva", "pw");
		String xml = show(again, copy, "xml");
		assertTrue(xml.contains("<sirname>Original</sirname>") && xml.contains("<age>42</age>"), xml);
	}

	@Test
	public void trashUntrashAndDelete() throws Exception {
		ONTOLOGY app = ONTOLOGY.getInstance();
		// The ampersand in the name checks that the trash confirmation escapes it as &amp;.
		String id = create(eva, "sirname", "Weg & Steg");
		assertTrue(show(eva, id, "trash").contains("'Weg &amp; Steg"));
		assertEquals("element is moved to trash", eva.get("element", "action", "trash", "meta_id", id));
		assertTrue(app.loadElement(Long.parseLong(id), app.getAdminUser()).isTrash());
		assertEquals("element is restored", eva.get("element", "action", "untrash", "meta_id", id));
		assertFalse(app.loadElement(Long.parseLong(id), app.getAdminUser()).isTrash());
		assertEquals("Wirklich alles l\u00f6schen?", eva.get("element", "action", "check_empty_trash"));
		eva.get("element", "action", "trash", "meta_id", id);
		// Emptying the trash is refused for anonymous users and for eva; only root's call removes
		// the trashed element from storage.
		assertEquals("Keine Berechtigung", new WebClient().get("element", "action", "empty_trash"));
		assertEquals("Keine Berechtigung", eva.get("element", "action", "empty_trash"));
		assertTrue(app.hasElement(Long.parseLong(id)));
		root.get("element", "action", "empty_trash");
		assertFalse(app.hasElement(Long.parseLong(id)));

		String id2 = create(eva, "sirname", "Ganz weg");
		// Complete delete removes an element that is not in the trash, and only root may do it.
		assertEquals("Keine Berechtigung", eva.get("element", "action", "completedelete", "meta_id", id2));
		assertEquals("Element removed", root.get("element", "action", "completedelete", "meta_id", id2));
		assertFalse(app.hasElement(Long.parseLong(id2)));
	}

	@Test
	public void workflowStatus() throws Exception {
		String id = create(eva, "sirname", "Status");
		// Setting status 1 answers the view, which shows the status as "open".
		String view = eva.get("element", "action", "setworkflowstatus", "meta_id", id, "status", "1");
		assertTrue(view.contains(">open<"), view);
		ONTOLOGY app = ONTOLOGY.getInstance();
		assertEquals(1, app.loadElement(Long.parseLong(id), app.getAdminUser()).getWorkflowStatus());
	}

	@Test
	public void keytables() throws Exception {
		assertEquals("no permission", eva.get("keytable", "action", "load", "name", "country"));
		// A separate root session starts with no keytable in it, which is why save before load
		// answers "No keytable loaded".
		WebClient admin = new WebClient();
		admin.login("root", "pw");
		assertEquals("No keytable loaded", admin.get("keytable", "action", "save"));
		String html = admin.get("keytable", "action", "load", "name", "country");
		// Input names are keytable.<table>.<row id>.<language>.
		assertTrue(html.contains("<td>de</td>") && html.contains("name=\"keytable.country.1.de\" value=\"\u00d6sterreich\""), html);
		html = admin.get("keytable", "action", "save", "keytable.country.1.de", "Austria");
		assertTrue(html.contains("value=\"Austria\""), html);
		// addrow appends row 4 after the three existing rows; up and down move it past Schweiz,
		// delete drops it, and the last save stores the table with three rows and row 1 renamed
		// Austria.
		html = admin.get("keytable", "action", "addrow");
		assertTrue(html.contains("keytable.country.4.de"), html);
		admin.get("keytable", "action", "save", "keytable.country.4.de", "Italien");
		html = admin.get("keytable", "action", "up", "id", "4");
		assertTrue(html.indexOf("Italien") < html.indexOf("Schweiz"), html);
		html = admin.get("keytable", "action", "down", "id", "4");
		assertTrue(html.indexOf("Italien") > html.indexOf("Schweiz"), html);
		html = admin.get("keytable", "action", "delete", "id", "4");
		assertFalse(html.contains("Italien"), html);
		admin.get("keytable", "action", "save");

		// Loaded fresh from storage to prove the servlet's save persisted the changes.
		Keytable kt = new Keytable(ONTOLOGY.getInstance(), "country");
		kt.load();
		assertEquals("Austria", kt.getTerm(1, "de"));
		assertEquals("Land", kt.getName("de"));
		assertEquals(3, kt.size());
	}
}
