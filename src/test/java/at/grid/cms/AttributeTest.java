/*
 * Runs element-servlet requests as logged-in web clients against the running ONTOLOGY application
 * and checks the outcome through the element's XML, view and edit pages, and sometimes through the
 * application object itself. The tests cover relations and subelements, file uploads and downloads
 * with access checks, comments and who may delete them, and a save and reload of every attribute
 * type. A successful save answers with an empty body, so many checks compare the reply with "".
 * The shared users are created once before all tests, and ina's client is kept for the whole
 * class.
 */
package at.grid.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Attribute types, relations, uploads, comments through the element servlet. */
public class AttributeTest {

	/**
	 * The client logged in as ina. Each test creates its own elements with it, so the tests do not
	 * depend on one another's data.
	 */
	static WebClient ina;

	@BeforeAll
	public static void users() throws Exception {
		// chef is the only user created with the first flag set to true, and it is the user that
		// later removes an element completely.
		WebClient.createUser("ina", "pw", false, false);
		WebClient.createUser("otto", "pw", false, false);
		WebClient.createUser("chef", "pw", true, false);
		ina = new WebClient();
		ina.login("ina", "pw");
	}

	/**
	 * Builds the name/value pairs action, iddialogelement, idelement and attribute, with both ids
	 * set to the same element, and appends the extra pairs after them. For example, two extra
	 * pairs give an array of 8 + 4 = 12 strings.
	 */
	static String relation(WebClient c, String id, String action, String attribute, String... more) throws Exception {
		String[] p = new String[more.length + 8];
		p[0] = "action"; p[1] = action; p[2] = "iddialogelement"; p[3] = id;
		p[4] = "idelement"; p[5] = id; p[6] = "attribute"; p[7] = attribute;
		System.arraycopy(more, 0, p, 8, more.length);
		return c.get("element", p);
	}

	/**
	 * Each call logs in a new client as ina and loads the element in xml mode, so the element's
	 * stored state is read through the servlet.
	 */
	static String xml(String id) throws Exception {
		WebClient c = new WebClient();
		c.login("ina", "pw");
		return c.get("element", "action", "load", "meta_id", id, "mode", "xml");
	}

	@Test
	public void relations() throws Exception {
		String id = ElementServletTest.create(ina, "sirname", "Rel");
		// createrelation answers with the id of the new address. The save that follows gives it a
		// street and a city, and the title check further down expects "Ufer 9 Krems" rather than
		// the title given here.
		String a1 = relation(ina, id, "createrelation", "addresses", "elementtype", "address", "title", "Hauptstrasse");
		assertEquals("", ina.get("element", "action", "save", "meta_id", a1, "street", "Ufer 9", "city", "Krems"));
		String a2 = ElementServletTest.createType(ina, "address", "street", "Nebenweg 2", "city", "Graz");
		// With a search term that matches one element, checkaddrelation answers with just that
		// element's id.
		assertEquals(a2, relation(ina, id, "checkaddrelation", "addresses", "searchterm", "Nebenweg"));
		// Each search hit is offered as a form field named grid_addresses_<id>, and addrelation
		// then takes that field with the value "on".
		assertTrue(relation(ina, id, "searchrelation", "addresses", "searchterm", "Nebenweg").contains("name=\"grid_addresses_" + a2 + "\""));
		assertTrue(relation(ina, id, "addrelation", "addresses", "grid_addresses_" + a2, "on").contains("Nebenweg 2 Graz"));
		// Moving a2 up puts it before a1, which the XML check below confirms by comparing the
		// positions of the two address tags.
		relation(ina, id, "moverelation", "addresses", "relationid", a2, "direction", "up");
		assertEquals("", ina.get("element", "action", "save", "meta_id", id));
		String x = xml(id);
		assertTrue(x.contains("<title>Ufer 9 Krems</title>"), x);
		assertTrue(x.indexOf("<address id=\"" + a2) >= 0 && x.indexOf("<address id=\"" + a2) < x.indexOf("<address id=\"" + a1), x);

		relation(ina, id, "deleterelation", "addresses", "relationid", a1);
		assertEquals("", ina.get("element", "action", "save", "meta_id", id));
		x = xml(id);
		assertFalse(x.contains("<address id=\"" + a1), x);
		// the form field holds the related ids as a list
		assertEquals("", ina.get("element", "action", "save", "meta_id", id, "addresses", a1 + "," + a2));
		assertTrue(xml(id).contains("<address id=\"" + a1));

		// a subelement: created in the form, its fields named phones.<id>.<code>
		relation(ina, id, "createrelation", "phones", "elementtype", "phone");
		// The update form names the new phone's fields phones.<id>.phonenumber. The captured id is
		// used to fill the field, together with phones_subelement=yes.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"phones\\.(\\d+)\\.phonenumber\"")
				.matcher(ina.get("element", "action", "update", "meta_id", id));
		assertTrue(m.find());
		assertEquals("", ina.get("element", "action", "save", "meta_id", id, "phones_subelement", "yes",
				"phones." + m.group(1) + ".phonenumber", "0664 123"));
		// The phone number must show both in the XML and as an input value in edit mode, loaded by
		// a separate client.
		x = xml(id);
		assertTrue(x.contains("0664 123"), x);
		WebClient c = new WebClient();
		c.login("ina", "pw");
		assertTrue(c.get("element", "action", "load", "meta_id", id, "mode", "edit").contains("value=\"0664 123\""));

		// the last relation that is not in the trash, with the first one trashed
		at.grid.cms.tests.ONTOLOGY app = at.grid.cms.tests.ONTOLOGY.getInstance();
		java.util.List<Long> ids = app.loadElement(Long.parseLong(id), app.getAdminUser()).getRelationAttribute("addresses").getElementIds();
		// The first related address is trashed through the servlet. Clearing the cache makes the
		// next load read the relation again, so getLastElement must skip the trashed one and
		// return the second id.
		ina.get("element", "action", "trash", "meta_id", ids.get(0).toString());
		app.getCache().clear();
		assertEquals(ids.get(1), app.loadElement(Long.parseLong(id), app.getAdminUser()).getRelationAttribute("addresses").getLastElement().getId());
	}

	@Test
	public void uploadsDownloadAndDelete() throws Exception {
		String id = ElementServletTest.create(ina, "sirname", "Datei");
		// The file field documents.1 carries the upload, and gridaction=save stores it. The name
		// "R&D.txt" is checked below to come out escaped as R&amp;D in the view.
		ina.multipart("element", "documents.1", "hello.txt", "Hallo Welt".getBytes(), "gridaction", "save", "meta_id", id, "documents", "");
		ina.multipart("element", "documents.1", "R&D.txt", "R".getBytes(), "gridaction", "save", "meta_id", id, "documents", "");
		// addupload answers with the attribute group's HTML, and the check looks for the element's
		// main group marker in it.
		String added = ina.multipart("element", "photo.1", "pic.png", "PNG".getBytes(), "gridaction", "addupload", "meta_id", id, "photo", "", "attgroup", "main").body();
		assertTrue(added.contains("display: yes \" id=\"" + id + "_gridcms_element_attgroup_main\""), added);
		assertEquals("", ina.get("element", "action", "save", "meta_id", id));
		String view = new WebClient().loginAs("ina").get("element", "action", "load", "meta_id", id, "mode", "view");
		assertTrue(view.contains(">R&amp;D.txt</a>"), view);
		// The two patterns capture the upload ids from the document link and the image source, and
		// the download and file-path checks below use them.
		java.util.regex.Matcher doc = java.util.regex.Pattern.compile("<a href=\"/ONTOLOGY/element\\?action=file&meta_id=(\\d+)\">hello.txt</a>").matcher(view);
		java.util.regex.Matcher img = java.util.regex.Pattern.compile("<img src=\"/ONTOLOGY/element\\?action=file&meta_id=(\\d+)\">").matcher(view);
		assertTrue(doc.find() && img.find(), view);

		// A download returns the stored bytes as application/octet-stream, with the original name
		// in the disposition header.
		java.net.http.HttpResponse<String> file = ina.send("element", "action", "file", "meta_id", doc.group(1));
		assertEquals("Hallo Welt", file.body());
		assertEquals("application/octet-stream", file.headers().firstValue("Content-Type").orElse(""));
		assertTrue(file.headers().firstValue("CONTENT-DISPOSITION").orElse("").endsWith("filename=hello.txt"));
		// an update of the item keeps its file and name
		at.grid.cms.content.UploadItem item = new at.grid.cms.content.UploadItem(at.grid.cms.tests.ONTOLOGY.getInstance(), Long.parseLong(doc.group(1)));
		item.setFileComment("Kommentar");
		at.grid.cms.tests.ONTOLOGY.getInstance().getDatastorage().updateUploadItem(item);
		file = ina.send("element", "action", "file", "meta_id", doc.group(1));
		assertEquals("Hallo Welt", file.body());
		assertTrue(file.headers().firstValue("CONTENT-DISPOSITION").orElse("").endsWith("filename=hello.txt"));
		// An unknown id and a client that is not logged in both get the reply "no permission".
		assertEquals("no permission", ina.get("element", "action", "file", "meta_id", "999999"));
		assertEquals("no permission", new WebClient().get("element", "action", "file", "meta_id", doc.group(1)));

		ina.get("element", "action", "deletefile", "meta_id", id, "attribute", "documents", "attgroup", "main", "fileid", doc.group(1));
		assertEquals("", ina.get("element", "action", "save", "meta_id", id));
		assertFalse(new WebClient().loginAs("ina").get("element", "action", "load", "meta_id", id, "mode", "view").contains("hello.txt</a>"));

		// Uploaded images are stored as data/ontology/uploads/person/<id>_pic.png. After chef's
		// completedelete this file must be gone.
		java.io.File photo = new java.io.File("data/ontology/uploads/person/" + img.group(1) + "_pic.png");
		assertTrue(photo.isFile());
		WebClient root = new WebClient().loginAs("chef");
		assertEquals("Element removed", root.get("element", "action", "completedelete", "meta_id", id));
		assertFalse(photo.exists());
	}

	@Test
	public void commentsOnceEachAndAuthorDeletes() throws Exception {
		String id = ElementServletTest.create(ina, "sirname", "Kommentiert");
		// The comment sent by a client that is not logged in must not show up in the comments tab.
		new WebClient().get("element", "action", "addcomment", "id", id, "comment", "anonym");
		ina.get("element", "action", "addcomment", "id", id, "comment", "Erster Kommentar");
		ina.get("element", "action", "show", "meta_id", id, "mode", "view");
		String tab = ina.get("element", "action", "show", "meta_id", id, "mode", "view", "attgroup", "_comments");
		// Splitting with limit -1 gives one more part than there are matches, so the check demands
		// exactly one copy of the comment, even after the page had been shown once before.
		assertEquals(1, tab.split("Erster Kommentar", -1).length - 1, tab);
		assertFalse(tab.contains("anonym"));
		// The comment id is read from the deleteComment( call in the tab's HTML.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("deleteComment\\((\\d+),").matcher(tab);
		assertTrue(m.find());
		WebClient other = new WebClient().loginAs("otto");
		// otto did not write the comment, so his delete leaves it in place, while ina's delete
		// below removes it.
		other.get("element", "action", "deletecomment", "id", m.group(1), "eleid", id);
		assertTrue(ina.get("element", "action", "show", "meta_id", id, "mode", "view").contains("Erster Kommentar"));
		ina.get("element", "action", "deletecomment", "id", m.group(1), "eleid", id);
		assertFalse(new WebClient().loginAs("ina").get("element", "action", "load", "meta_id", id, "mode", "view").contains("Erster Kommentar"));
	}

	@Test
	public void everyTypeRoundTrips() throws Exception {
		// The values cover each attribute type. The two-digit year 90 comes back as 1990. The
		// checkbox is checked by active=on together with active_checkbox=yes. The repeated hobbies
		// parameter selects keys 1 and 3, and the country is given by its term and stored with id
		// 2.
		String id = ElementServletTest.create(ina, "sirname", "Typ", "firstname", "Toni", "notes", "Zeile 1\nZeile <2>",
				"age", "42", "population", "1234567890123", "height", "1.85", "birthday", "24.12.90",
				"active", "on", "active_checkbox", "yes", "country", "Deutschland", "hobbies", "1", "hobbies", "3");
		String x = xml(id);
		for (String v : new String[] { "<sirname>Typ</sirname>", "Zeile &lt;2&gt;</notes>", "<age>42</age>",
				"<population>1234567890123</population>", "<height>1.85</height>", "<birthday>24.12.1990</birthday>",
				"<active>X</active>", "<country id=\"2\">Deutschland</country>", "<entry id=\"1\">Lesen</entry>",
				"<entry id=\"3\">Musik</entry>" }) {
			assertTrue(x.contains(v), v + " in " + x);
		}
		// The element gets a number when it is created. After the save below the number must be
		// unchanged, and the next element created must get this number plus 1.
		java.util.regex.Matcher number = java.util.regex.Pattern.compile("<number>(\\d+)</number>").matcher(x);
		assertTrue(number.find(), x);
		WebClient c = new WebClient().loginAs("ina");
		String view = c.get("element", "action", "load", "meta_id", id, "mode", "view");
		// The view shows the decimal with a comma (1,85), turns the line break into <br> and
		// escapes the angle brackets.
		assertTrue(view.contains(">1,85</td>"), view);
		assertTrue(view.contains("Zeile 1<br>Zeile &lt;2&gt;") && view.contains(">Lesen, Musik<") && view.contains(">Check</button>"), view);
		String edit = c.get("element", "action", "load", "meta_id", id, "mode", "edit");
		assertTrue(edit.contains("name=\"active\" checked=\"checked\"") && edit.contains("<option value=\"2\" selected=\"selected\">Deutschland"), edit);
		c.get("element", "action", "unlock", "meta_id", id);

		// deselect a key, uncheck, empty numbers, key by id
		assertEquals("", ina.get("element", "action", "save", "meta_id", id, "hobbies", "2", "active_checkbox", "yes",
				"height", "", "age", "", "population", "", "country", "1"));
		x = xml(id);
		assertTrue(x.contains("<entry id=\"2\">Wandern</entry>") && !x.contains("Lesen") && x.contains("<active />")
				&& x.contains("<height />") && x.contains("<age />") && x.contains("<population />") && x.contains("<country id=\"1\">"), x);
		assertTrue(x.contains(number.group()), x);
		long next = Long.parseLong(number.group(1)) + 1;
		assertTrue(xml(ElementServletTest.create(ina, "sirname", "Zwei")).contains("<number>" + next + "</number>"));

		// The button action answers with script that calls buttonAction with the element id, the
		// button code and the mode.
		String button = ina.get("element", "action", "button", "id", id, "buttoncode", "check", "mode", "edit");
		assertTrue(button.contains("buttonAction(" + id + ",'check', 'edit')"), button);

		// multikey values set by ids or terms replace the old ones; unknown terms are left out
		at.grid.cms.tests.ONTOLOGY app = at.grid.cms.tests.ONTOLOGY.getInstance();
		at.grid.cms.element.CmsElement e = app.loadElement(Long.parseLong(id), app.getAdminUser());
		// Each call replaces the earlier key values, so after setting {1,3} and then {3} only
		// Musik is left. With terms, Tauchen matches no key and is left out, so only Lesen is
		// stored.
		e.setAttributeMultikeyValues("hobbies", new long[] { 1, 3 });
		e.setAttributeMultikeyValues("hobbies", new long[] { 3 });
		assertEquals("Musik", e.getAttributeValue("hobbies"));
		e.setAttributeMultikeyTerms("hobbies", new String[] { "Lesen", "Tauchen" });
		assertEquals("Lesen", e.getAttributeValue("hobbies"));
		// an update from a map keeps the access levels it does not hold
		String write = e.getAttributeValue(at.grid.cms.element.CmsElement.META_WRITEACCESS);
		// The map holds only firstname and is copied into a HashMap so that the map passed in can
		// be changed. The write access must stay as it was.
		e.update(new java.util.HashMap<>(java.util.Map.of("firstname", "Map")), app.getAdminUser());
		assertEquals(write, e.getAttributeValue(at.grid.cms.element.CmsElement.META_WRITEACCESS));
	}
}
