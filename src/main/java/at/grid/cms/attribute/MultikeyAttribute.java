/*
 * Holds a set of keytable entries for one element as a map from entry id to term, filled from
 * database rows, JDOM XML, form ids or term strings. Terms are looked up in the current user's
 * language through the keytable named by the definition's "table" attribute. The private add
 * method is the only place entries enter the map, so an id already present keeps its first term.
 * Bulk setters clear the map before filling it, while addId, addTerm and the remove methods change
 * one entry at a time.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class MultikeyAttribute extends CmsAttribute {

	/**
	 * Keyed by keytable id; as a HashMap, getValue, getValues, getIds and the XML output follow
	 * hash order, not the order entries were added.
	 */
	private HashMap<Long,String> values;
	private Keytable tbl;

	/**
	 * Creates an attribute from a Cms shadow xml definition and an application
	 * instance
	 * 
	 * @param app
	 *            The parent Cms application
	 * @param xml
	 *            The xml definition
	 */
	public MultikeyAttribute(final CmsApplication app,
			final CmsElement parent, final Element xml)
			throws DataConversionException {
		super(app, parent, xml);
		// The keytable is resolved once here; every later term lookup and the SQL table names
		// depend on it.
		this.tbl = app.getKeytable(xml.getAttributeValue("table"));
		this.values = new HashMap<Long,String>();
	}

	/**
	 * Returns the keytable that's used for this attribute
	 * 
	 * @return The Keytable
	 */
	public Keytable getKeytable() {
		return this.tbl;
	}

	public void copyFrom(CmsAttribute att) {
		clear();
		// The argument must be a MultikeyAttribute or the cast throws; copying through add gives
		// the same id-term pairs.
		for (long id : ((MultikeyAttribute) att).values.keySet()) {
			add(id,((MultikeyAttribute) att).values.get(id));
		}
	}

	/**
	 * Returns the value(s) as a string.
	 * Multiple values are concatenated using ", " as separator.
	 * 
	 * @return The comma-separated values
	 */
	public String getValue() {
		// An empty map yields an empty string; terms "a" and "b" give "a, b" in hash order.
		StringBuffer result = new StringBuffer();
		boolean first=true;
		for (String s : values.values()) {
			if (!first) result.append(", ");
			result.append(s);
			first=false;
		}
		return result.toString();
	}

	/**
	 * Returns all values as a String array.
	 * 
	 * @return The values as String array
	 */
	public String[] getValues() {
		ArrayList<String> list = new ArrayList<String>();
		for (String s: values.values()) {
			list.add(s);
		}
		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Returns the IDs belonging to the attributes values
	 * 
	 * @return An array of Longs
	 */
	public Long[] getIds() {
		ArrayList<Long> list = new ArrayList<Long>();
		for (Long k : values.keySet()) {
			list.add(k);
		}
		Long[] result = new Long[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Returns a list of all keywords of the associated keytable in the
	 * specified language.
	 * 
	 * @param lang
	 *            The ISO language code
	 * @return A String array of all keywords
	 */
	public String[] getKeys(String lang) {
		ArrayList<String> keys = new ArrayList<String>();

		HashMap<String,ArrayList<KeytableRecord>> table = tbl.getTable();

		for(KeytableRecord k : table.get(lang)) {
			keys.add(k.term);
		}

		String[] result = new String[keys.size()];
		keys.toArray(result);

		return result;
	}

	public String getDatabaseValue() {
		StringBuffer result = new StringBuffer();
		boolean first=true;
		// Builds a parenthesized id list, e.g. ids 3 and 7 give "(3,7)"; with no ids, first stays
		// true and the result is "(-1)" rather than empty parentheses.
		result.append("(");
		for (Long s : values.keySet()) {
			if (!first) result.append(",");
			result.append(s);
			first=false;
		}
		if (first)
			result.append("-1");
		result.append(")");
		return result.toString();
	}

	private void add(long id, String value) {
		// A repeated id is ignored rather than overwritten.
		if (!values.containsKey(new Long(id))) {
			values.put(new Long(id), value);
		}
	}

	public void addId(long id) {
		if (!values.containsKey(new Long(id))) {
			try {
				// A lookup failure is caught and logged, leaving the map unchanged.
				String term = tbl.getTerm(id, this.parent.getCurrentUser().getCurrentLanguage());
				add(id,term);
			} catch (Exception e) {
				this.getApplication().getLogger().log( Level.SEVERE, e.getMessage(), "ID not found in keytable : " + id + " -> nothing added..." );
			}
		}
	}

	public void addTerm(String term) {
		try {
			long id = tbl.getIdByTerm(term,
					this.parent.getCurrentUser().getCurrentLanguage());
			// A negative id from the lookup is skipped without logging; only exceptions are
			// logged.
			if (id >= 0) add(id,term);
		} catch (Exception e) {
			this.getApplication().getLogger().log( Level.SEVERE, e.getMessage(), "Term not found in keytable : " + term + " -> nothing added..." );
		}
	}

	public void removeId(long id) {
		if (values.containsKey(new Long(id))) {
			values.remove(id);
		}
	}

	public void removeTerm(String term) {
		try {
			long id = tbl.getIdByTerm(term,
					this.parent.getCurrentUser().getCurrentLanguage());
			values.remove(id);
		} catch (Exception e) {
			this.getApplication().getLogger().log( Level.SEVERE, e.getMessage(), "Term not found in keytable : " + term + " -> nothing added..." );
		}
	}

	public HashMap<Long,String> getRelations() {
		// Returns the live map, so changes made by callers alter this attribute directly.
		return values;
	}
	
	public void setValue(String value) {
		throw new UnsupportedOperationException("This is not supported with MultikeyAttributes. Use addById() or addByTerm() instead");
	}
	
	public void setValue(ArrayList<String> values) {
		this.values.clear();
		for (String v : values) {
			try {
				// Each string is parsed as an id and passed to addId; a non-numeric value is
				// logged and skipped, so the map can end up smaller than the list.
				addId(Long.parseLong(v));
			} catch (Exception ex) {
				getApplication().getLogger().severe("Cannot add ID " + v);
			};
		}
	}
	
	public void setValuesByIds(long[] ids) {
		this.values.clear();
		for (long id : ids) {
			if (id>=0L) {
				try {
					String value = tbl.getTerm(id,this.parent.getCurrentUser().getCurrentLanguage());
					add(id,value);
				} catch (Exception e) {
					getApplication().getLogger().severe("ID not found in keytable: " + id+"  "+e);
				}
			}
		}
	}

	public void setValuesByTerms(String[] terms) {
		this.values.clear();
		for (String term : terms) {
			try {
				long id = tbl.getIdByTerm(term,
						this.parent.getCurrentUser().getCurrentLanguage());
				if (id >= 0) add(id,term);
			} catch (Exception e) {
				this.getApplication().getLogger().log( Level.SEVERE, e.getMessage(), "Term not found in keytable: '"+term + "'  "+e );
			}
		}
	}

	public void setValue(DataRecord rs,boolean loadfull) {
		// Both arguments are ignored and values are reloaded from the keytable's own tables: for
		// code "x" it joins tkeyxlng with tkeyxrel on idx, keeping rows for the parent's id and
		// language.
		String sql = "SELECT tkey"+tbl.getCode()+"lng.id"+tbl.getCode()+" AS id, "+tbl.getCode()+"term AS term FROM tkey"+tbl.getCode()
			+"lng INNER JOIN tkey"+tbl.getCode()+"rel ON (tkey"+tbl.getCode()+"lng.id"+tbl.getCode()+"=tkey"+tbl.getCode()+"rel.id"+tbl.getCode()+")"
			+" WHERE idelement = "+parent.getId()+" AND lang='"+parent.getLang()+"'";

		SearchResult result = this.app.getDatastorage().executeQuery(sql, true);
		// Cleared only after the query returns, then refilled from its rows.
		clear();
		for(DataRecord rec : result.getResult()) {
			add(rec.getLong("id"),rec.getString("term"));
		}
	}
	
	public boolean checkValue(String value) {
		return false;
	}

	public boolean hasValue() {
		return !values.isEmpty();
	}

	public void clear() {
		values.clear();
	}

	public String getTableName() {
		return tbl.getCode();
	}

	protected String getHTMLedit(String name, String js) {
		StringBuffer html = new StringBuffer();

		// The stored ids are handed to the keytable so the generated select reflects the current
		// selection; the last flag is the negation of isRequired().
		html.append( tbl.toHTMLselect("cms_"+name,name, 5, values.keySet(),
						this.parent.getCurrentUser().getCurrentLanguage(),
						true, !this.isRequired()) );

		return html.toString();
	}
	
	public Element toJDOMElement() {
		// Produces the shape setValue(Element) reads back: one entry child per id, carrying the id
		// attribute and the term as text.
		Element jdom = new Element(this.code);
		for (Map.Entry<Long, String> e : values.entrySet()) {
			jdom.addContent(new Element("entry")
				.setAttribute("id", Long.toString(e.getKey()))
				.setText(e.getValue()));
		}
		return jdom;
	}
	
	public void setValue(Element jdom) {
		// Cleared first, so a null element leaves the attribute empty.
		clear();
		if (jdom!=null) {
			@SuppressWarnings("unchecked")
			List<Element> entries = (List<Element>) jdom.getChildren("entry");
			for (Element entry : entries) {
				try {
					this.add(entry.getAttribute("id").getLongValue(), entry.getText());
				} catch (DataConversionException ex) {
					this.getApplication().getLogger().log(Level.SEVERE, ex.getMessage(),
							"Error reading from XML : "+entry.toString() + " -> nothing added..." );
				}
			}
			
			// no entry elements: read the text as comma-separated terms
			if (entries.isEmpty()) {
				String txt = jdom.getText();
				if (txt!=null && !"".equals(txt)) {
					// For text "red, blue" the split gives "red" and " blue", which are trimmed
					// and resolved by addTerm; terms not in the keytable add nothing.
					String[] ts = txt.split(",");
					for (String t : ts) {
						addTerm(t.trim());
					}
				}
			}
		}
	}

	public int getType() {
		return 10;
	}
}
