/*
 * Builds one data set: three persons with sirname "Suche" owned by kim, an address related to
 * Anton, and a person owned by lea whose read access hides it from kim. The data is then searched
 * three ways: CmsSqlSearch built in code, PersonSearch (an AbstractWebSearch) driven by a proxied
 * servlet request, and the element list helpers. The persons helper gives the shared base query
 * (person type, meta columns, firstname, free text "suche"), and each case adds conditions,
 * sorting or limits; firstnames reads the personfirstname column back in result order. The XLS and
 * PDF exports are read back with POI and ExportTest.pdfText to check headings, rows and sums.
 */
package at.grid.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.AbstractWebSearch;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.search.ListColumn;
import at.grid.cms.search.output.PdfSearchResult;
import at.grid.cms.search.output.XlsSearchResult;
import at.grid.cms.servlet.CmsRequest;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.cms.tests.ONTOLOGY;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Search, list search with XLS and PDF exports, element lists. */
public class SearchTest {

	/**
	 * Set once in data and read by every test; element ids are kept as strings, as the servlet
	 * answers them.
	 */
	static ONTOLOGY app;
	static CmsUser kim;
	static String anton, berta, carl, address;

	@BeforeAll
	public static void data() throws Exception {
		app = ONTOLOGY.getInstance();
		long kimId = WebClient.createUser("kim", "pw", false, false);
		WebClient.createUser("lea", "pw", false, false);
		// Elements are created through kim's servlet session, so kim is their creator.
		WebClient k = new WebClient().loginAs("kim");
		// Country and hobbies hold keytable row ids: Anton has country 1 and hobby 1, Berta
		// country 2 and hobby 2, and Carl country 1 with no hobby.
		anton = ElementServletTest.create(k, "sirname", "Suche", "firstname", "Anton", "age", "30", "country", "1", "hobbies", "1");
		berta = ElementServletTest.create(k, "sirname", "Suche", "firstname", "Berta", "age", "20", "country", "2", "hobbies", "2");
		carl = ElementServletTest.create(k, "sirname", "Suche", "firstname", "Carl", "age", "40", "country", "1");
		address = ElementServletTest.createType(k, "address", "street", "Ring 1", "city", "Wien");
		// Ticks the address on Anton's addresses attribute; the save that follows stores the
		// relation.
		AttributeTest.relation(k, anton, "addrelation", "addresses", "grid_addresses_" + address, "on");
		k.get("element", "action", "save", "meta_id", anton);
		WebClient l = new WebClient().loginAs("lea");
		String geheim = ElementServletTest.create(l, "sirname", "Suche", "firstname", "Geheim");
		// Read and write access 4 hide this person from kim, while the admin search further down
		// still finds it.
		l.get("element", "action", "savemeta", "meta_id", geheim, "meta_readaccess", "4", "meta_writeaccess", "4");
		// Kim is loaded as a CmsUser so searches can be built for him directly.
		kim = (CmsUser) app.loadElement(kimId, app.getAdminUser());
	}

	static List<String> firstnames(CmsSqlSearch s) {
		List<String> names = new ArrayList<>();
		// Result columns are named by element type plus attribute, such as personfirstname.
		for (DataRecord r : s.search().getResult()) names.add(r.getString("personfirstname"));
		return names;
	}

	static CmsSqlSearch persons() {
		return persons(kim);
	}

	static CmsSqlSearch persons(CmsUser u) {
		CmsSqlSearch s = new CmsSqlSearch(app, u);
		s.setElementtypes("person");
		s.addSelectMeta();
		s.addSelectAttribute(app.getDefaultElement("person").getAttribute("firstname"));
		// The free text "suche" matches the sirname of all four persons; access then decides which
		// of them a user sees.
		s.addWhereFreetext("suche");
		return s;
	}

	@Test
	public void sqlSearchConditionsSortAndLimit() {
		CmsElement p = app.getDefaultElement("person");
		CmsSqlSearch s = persons();
		// Sorting by the age attribute gives ascending ages: Berta 20, Anton 30, Carl 40.
		s.setSort(p.getAttribute("age"));
		// kim does not see lea's element (read access: creator)
		assertEquals(Arrays.asList("Berta", "Anton", "Carl"), firstnames(s));

		s = persons();
		// Age >= 30 keeps Anton (30) and Carl (40), and the raw sort string orders them by
		// firstname descending; the generated SQL is the failure message.
		s.addWhereAttribute(p.getAttribute("age"), ">=", "30");
		s.setSort("personfirstname DESC");
		assertEquals(Arrays.asList("Carl", "Anton"), firstnames(s), s.getSql());

		s = persons();
		// A keytable term condition compares the term text, and Deutschland is Berta's country 2.
		s.addWhereKeytableTerm(p.getAttribute("country"), "=", "Deutschland");
		assertEquals(Arrays.asList("Berta"), firstnames(s));

		s = persons();
		// A multikeytable condition compares the stored row id, and only Anton has hobby 1.
		s.addWhereMultikeytableId(p.getAttribute("hobbies"), "=", "1");
		assertEquals(Arrays.asList("Anton"), firstnames(s));

		s = persons();
		// The lowercase pattern "ring%" matches the address "Ring 1", and the selected relation
		// column shows the related element as "Ring 1 Wien".
		s.addWhereRelationTerm(p.getAttribute("addresses"), "LIKE", "ring%");
		s.addSelectAttribute(p.getAttribute("addresses"));
		List<DataRecord> recs = s.search().getResult();
		assertEquals(1, recs.size());
		assertEquals("Ring 1 Wien", recs.get(0).getString("personaddresses"));

		s = persons();
		s.setSort("personfirstname");
		// Sorted by firstname ascending, the limit of 2 keeps Anton and Berta.
		s.setLimit("2");
		assertEquals(Arrays.asList("Anton", "Berta"), firstnames(s));

		assertTrue(firstnames(persons(app.getAdminUser())).contains("Geheim"));

		// a second OR group keeps the element type filter
		s = persons();
		// Carl already matches, and the address is not a person, so the OR group adds no rows and
		// the count stays three.
		s.addWhere(2, "e.idelement IN (" + carl + "," + address + ")");
		assertEquals(3, s.search().getResult().size(), s.getSql());
	}

	@Test
	public void searchUserAndHtmlSelect() throws Exception {
		WebClient root = new WebClient();
		WebClient.createUser("suchadmin", "pw", true, false);
		root.loginAs("suchadmin");
		// searchuser answers option markup carrying the user's id, or a German message when no
		// user matches.
		assertTrue(root.get("element", "action", "searchuser", "user", "kim").contains("value=\"" + kim.getId() + "\""));
		assertEquals("Keine Benutzer gefunden", root.get("element", "action", "searchuser", "user", "niemand"));

		String flat = app.getElementAsHtmlSelect("id", "name", "person", new HashSet<>(Arrays.asList(anton)), false, true, false);
		// The option text joins the title words with &nbsp;, and anton is marked selected.
		assertTrue(flat.contains("<OPTION value=\"" + anton + "\" selected=\"selected\" >Suche&nbsp;Anton</OPTION>"), flat);

		// Three levels of groups. Each pathid lists the ids from the top down, each followed by a
		// dot, and the tree select indents one, four and seven &nbsp; per level.
		CmsGroup top = group("Wurzel", null), child = group("Kind", top), grandchild = group("Enkel", child);
		String tree = app.getElementAsHtmlSelect("g", "g", "group", new HashSet<>(Arrays.asList(child.getAttributeValue("pathid"))), true, false, true);
		assertTrue(tree.contains(">&nbsp;Wurzel</OPTION>"), tree);
		assertTrue(tree.contains("selected=\"selected\" >&nbsp;&nbsp;&nbsp;&nbsp;Kind</OPTION>"), tree);
		assertTrue(tree.contains(">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Enkel</OPTION>"), tree);
		assertEquals(grandchild.getAttributeValue("pathid"), top.getId() + "." + child.getId() + "." + grandchild.getId() + ".");
	}

	/**
	 * Creates a group as admin, sets its parent before the save, and fails the test if the save
	 * does not succeed.
	 */
	static CmsGroup group(String name, CmsGroup parent) {
		CmsGroup g = (CmsGroup) app.createElement("group", app.getAdminUser());
		g.setAttributeValue("groupname", name);
		if (parent != null) g.setParentGroup(parent);
		assertTrue(g.save());
		return g;
	}

	/** A list search as the framework's caller writes it. */
	public static class PersonSearch extends AbstractWebSearch {
		public PersonSearch(CmsApplication app, CmsUser u) {
			super(app, u);
		}

		protected String getElementtype() {
			return "person";
		}

		protected void createWhere(CmsRequest req) {
			super.createWhere(req);
			getSearch().addWhereFreetext(req.getParameter("q", ""));
			addSearchCriteria("Text: " + req.getParameter("q", ""));
		}

		protected void createTableLayout(CmsRequest req) {
			// The meta_id column renders a checkbox named sel, firstname links by meta_id, and age
			// is summed.
			addColumn("meta_id", "{meta_id}").setCheckbox("sel");
			addColumn("firstname", "{firstname}").setLink("firstname", "meta_id");
			addColumn("age", "{age}").setSumField("age", "");
		}

		protected String getAttributes() {
			return "firstname,age";
		}
	}

	/**
	 * Turns a query string into a CmsRequest over a proxied HttpServletRequest. A part without "="
	 * (such as runsearch) gets an empty value, only the first "=" splits, values are not
	 * URL-decoded, and a repeated key keeps its last value. Only the four methods named in the
	 * switch answer; every other call returns null.
	 */
	static CmsRequest request(String query) {
		Map<String, String[]> params = new HashMap<>();
		for (String p : query.split("&")) {
			String[] kv = p.split("=", 2);
			params.put(kv[0], new String[] { kv.length > 1 ? kv[1] : "" });
		}
		HttpServletRequest http = (HttpServletRequest) Proxy.newProxyInstance(SearchTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getParameterMap": return params;
					case "getContextPath": return "/ONTOLOGY";
					case "getRequestURI": return "/ONTOLOGY/list";
					case "getRequestURL": return new StringBuffer("http://localhost/ONTOLOGY/list");
					default: return null;
					}
				});
		return new CmsRequest(http);
	}

	@Test
	public void webSearchWithExports() throws Exception {
		PersonSearch ws = new PersonSearch(app, kim);
		// Sorting by age descending puts Carl (40) first, and the age sum is 30 + 20 + 40 = 90.
		ws.initialise(request("runsearch&q=suche&sort=age&sortdirection=DESC"));
		assertEquals(3, ws.getResult().size());
		assertEquals("40", ws.getResult().get(0).getString("age"));
		assertEquals(90.0, ws.getSum("age"));
		assertEquals("90", ws.getSumAsString("age", NumberFormat.getIntegerInstance(Locale.GERMAN)));
		assertTrue(ws.getSearchInfo().contains("Anzahl der Ergebnisse: <b>3</b>"), ws.getSearchInfo());
		assertEquals("Suchkriterien:\nText: suche", ws.getCriteriaInfo());
		assertEquals("Fehler: ", ws.getErrorInfo());
		// A sort link flips the direction for the column currently sorted (age DESC gives ASC) and
		// uses ASC for any other column.
		assertEquals("/ONTOLOGY/list?resort&sort=firstname&sortdirection=ASC", ws.getSortLink("firstname"));
		assertEquals("/ONTOLOGY/list?resort&sort=age&sortdirection=ASC", ws.getSortLink("age"));
		// Column 1 is the firstname link, and the first row is Carl.
		assertTrue(ws.getColumns().get(1).getContent(ws.getResult().get(0), true).contains(">Carl</a>"));

		// Both exports are switched on only for this block, and the finally block switches them
		// off again for the other tests.
		app.getProperties().setProperty("web.export.xls", "true");
		app.getProperties().setProperty("web.export.pdf", "true");
		try {
			String links = ws.getDownloadLinks();
			assertTrue(links.contains("href=\"/ONTOLOGY/export?exporttype=excel") && links.contains("href=\"/ONTOLOGY/export?exporttype=pdf"), links);
			// Splitting with limit -1 keeps trailing parts, so the count is exactly the number of
			// closing anchors: two.
			assertEquals(2, links.split("</a>", -1).length - 1, links);
			assertFalse(links.contains("<a/>"));
		} finally {
			app.getProperties().setProperty("web.export.xls", "false");
			app.getProperties().setProperty("web.export.pdf", "false");
		}

		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(new XlsSearchResult(ws).getByteArrayOfExcel("Firma", "Personen"))).getSheetAt(0);
		int head = -1;
		// the heads without a label in the bundle show their key
		for (Row r : sheet) if (r.getCell(0) != null && "list.PersonSearch.firstname".equals(r.getCell(0).getStringCellValue())) head = r.getRowNum();
		assertTrue(head > 0);
		assertEquals("list.PersonSearch.age", sheet.getRow(head).getCell(1).getStringCellValue());
		assertEquals("Carl", sheet.getRow(head + 1).getCell(0).getStringCellValue());
		// The age sum, 90, sits five rows below the heading.
		assertEquals("90", sheet.getRow(head + 5).getCell(1).getStringCellValue());
		// a text column marked for export shows its text
		ws.addColumn("age", "{age}", -1, true);
		sheet = new HSSFWorkbook(new ByteArrayInputStream(new XlsSearchResult(ws).getByteArrayOfExcel("Firma", "Personen"))).getSheetAt(0);
		assertEquals("40", sheet.getRow(head + 1).getCell(2).getStringCellValue());

		// only web addresses become link targets
		ListColumn web = new ListColumn("url", "{url}", ws).setHREF().setDatatype(java.sql.Types.VARCHAR);
		HashMap<String, String> url = new HashMap<>();
		url.put("url", "http://example.org/a");
		assertTrue(web.getContent(new DataRecord(url), true).contains("href=\"http://example.org/a\""));
		url.put("url", "javascript:void(0)");
		assertFalse(web.getContent(new DataRecord(url), true).contains("href="));

		String pdf = ExportTest.pdfText(new PdfSearchResult(ws).getByteArrayOfPdf("Firma", "Personen"));
		assertTrue(pdf.contains("Firma (Personen)") && pdf.contains("Carl") && pdf.contains("Berta"), pdf);

		// After reset, getSearchInfo still runs. The resort request then reruns the search sorted
		// by firstname ascending with no errors, and a DESC request puts Carl first.
		ws.reset();
		ws.getSearchInfo();
		ws.initialise(request("resort&sort=firstname&sortdirection=ASC&q=suche"));
		assertFalse(ws.hasErrors(), ws.getErrorInfo());
		assertEquals(3, ws.getResult().size());
		assertEquals("Anton", ws.getResult().get(0).getString("firstname"));
		assertEquals("/ONTOLOGY/list?resort&sort=firstname&sortdirection=DESC", ws.getSortLink("firstname"));
		ws.initialise(request("resort&sort=firstname&sortdirection=DESC&q=suche"));
		assertEquals("Carl", ws.getResult().get(0).getString("firstname"));
	}

	@Test
	public void basicElementLists() {
		SearchResult r = persons().search();
		ArrayList<CmsBasicElement> list = r.getResultAsBasicElements();
		assertEquals(3, list.size());
		// A column added without a type reports VARCHAR, also in a SearchResult copied from it,
		// while a typed column keeps INTEGER.
		r.addColumn("extra");
		assertEquals(java.sql.Types.VARCHAR, new SearchResult(r).getColumnType(r.getColumnCount() - 1));
		SearchResult typed = new SearchResult();
		typed.addColumn("n", java.sql.Types.INTEGER);
		assertEquals(java.sql.Types.INTEGER, typed.getColumnType(0));
		CmsBasicSearch bs = new CmsBasicSearch(app, kim, "person");
		bs.addSelectMeta();
		bs.addWhereFreetext("suche");
		bs.setSort("meta_title");
		assertEquals(3, bs.getBasicElementContainer().size());
		CmsElement e = app.loadElement(Long.parseLong(anton), kim);
		// The summary's basic element carries the element's id and its title, sirname then
		// firstname.
		CmsBasicElement b = new CmsElementSummary(e, e).toBasicElement();
		assertEquals(Long.parseLong(anton), b.getId());
		assertEquals("Suche Anton", b.getTitle());
		// The JDOM element is named after the element type.
		assertEquals("person", new CmsElementSummary(Long.parseLong(anton), "Suche Anton", "de", app, kim).toJDOMElement().getName());
		assertTrue(new at.grid.cms.search.depricated.CmsElementSearch(app, "person", kim).hasTableCol("meta_title"));
	}
}
