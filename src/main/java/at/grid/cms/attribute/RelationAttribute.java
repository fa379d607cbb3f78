/*
 * Holds the ordered set of elements that one parent element links to under a relation code, loaded
 * from a record column, the datastorage or exported XML, and renders it as view, edit and search
 * HTML. The summaries list is the main state: add, delete, move and the accessors all work on it,
 * and trashed entries stay in it but are skipped by size, getValue and most rendering. For
 * subelement relations, full elements are also cached in fullelements, keyed by id or, while
 * unsaved, by the relation size at the moment they were added. Imported entries that cannot be
 * resolved are parked as ids in temporaryElements until applyTemporaryElementIds adds them.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.CmsPermission;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Reports type code 14 from getType; getHTMLeditSubelement uses isOfType(14) to recognise nested
 * relations and casts them back to this class.
 */
public class RelationAttribute extends CmsAttribute
{
	/**
	 * Values for direction: FROM_TO is the default and TO_FROM is chosen by the xml flag
	 * "inverse".
	 */
	public static final int      FROM_TO           = 1;
	public static final int      TO_FROM           = 2;
	
	/**
	 * Values for includetype, which decides how much of each related element getHTMLview prints.
	 */
	public static final int      INCLUDE_FULL      = 1;
	public static final int      INCLUDE_SUMMARY   = 2;
	public static final int      INCLUDE_TITLE     = 3;
	
	/**
	 * Values for searchmode; the constructor always sets SEARCH_KEYWORD, and SEARCH_DROPDOWN is
	 * only checked in getHTMLedit.
	 */
	public static final int      SEARCH_DROPDOWN   = 1;
	public static final int      SEARCH_KEYWORD    = 2;
	
	/**
	 * Values for category; CAT_SUBELEMENT switches copying, XML import, adding and rendering to
	 * work on full elements rather than summaries.
	 */
	public static final int CAT_STANDARD    = 1;
	public static final int CAT_SUBELEMENT  = 2;
	
	/**
	 * Ordered summaries of the related elements, trashed ones included, so raw indices into this
	 * list count trashed entries too.
	 */
	private ArrayList<CmsElementSummary>   elements;
	/**
	 * Cache of loaded full elements, keyed by element id, or by the value of size() right after
	 * adding when the element is unsaved (negative id).
	 */
	private HashMap<Long,CmsElement>       fullelements;
	
	/**
	 * Ids removed through delete since the last clear; add takes an id back out of this list when
	 * it is re-added.
	 */
	private ArrayList<Long>   deletedelements = new ArrayList<Long>();
	/**
	 * Ids from imported XML that could not be resolved by uuid; clear does not empty this list.
	 */
	private ArrayList<Long>   temporaryElements = new ArrayList<Long>(); 
	
	// contains mapping from 'temporary' (imported) element ids to actually written ids
	private HashMap<Long,Long>   idmapping = new HashMap<Long,Long>();
	
	private String               relationcode;
	private int                  direction;
	
	private Set<String>          elementtypes;
	private boolean              single;
	private String               inversefield;
	private int				     maxsize;
	private int				     includetype = INCLUDE_TITLE; 
	private String               table;
	private boolean				 allowAdd;
	private boolean				 allowSearch;
	private boolean				 doDeleteRemoved;
	private boolean              doRemoveRemoved;
	private int 				 category;
	private int					 searchmode;
	private String 				 sqlcondition;
	private String               autosort;
	
	/**
	 * Reads the relation definition from xml attributes; an unparsable "size" throws
	 * DataConversionException. Flags such as allowadd or deleteremoved are true only for the exact
	 * text "true", ignoring case.
	 */
	public RelationAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException
	{
		super(app, parent, xml);
		// elementcode may be a comma-separated list of allowed elementtypes
		this.elementtypes = new HashSet<String>();
		// A value such as "person,company" yields the two allowed types {"person","company"};
		// getElementtype returns whichever the set iterates first.
		this.elementtypes.addAll(Arrays.asList(xml.getAttributeValue("elementcodes").split(",")));
		this.relationcode = xml.getAttributeValue("relationcode");
		this.elements = new ArrayList<CmsElementSummary>();
		this.fullelements = new HashMap<Long,CmsElement>();

		this.direction = FROM_TO;
		if(checkXmlBoolean(xml, "inverse")) this.direction= TO_FROM;

		this.single = checkXmlBoolean(xml, "single");
		this.inversefield = xml.getAttributeValue("inversefield");
		
		this.maxsize = 0;
		// maxsize 0 means unlimited; allowMore treats any positive value as an upper bound on
		// non-trashed entries.
		if(xml.getAttribute("size") != null)
			this.maxsize = xml.getAttribute("size").getIntValue();

		// Anything other than "full" or "summary" in the include attribute, including a missing
		// one, leaves the title-only mode.
		this.includetype = INCLUDE_TITLE;
		if("full".equalsIgnoreCase(xml.getAttributeValue("include"))) this.includetype = INCLUDE_FULL; else
		if("summary".equalsIgnoreCase(xml.getAttributeValue("include"))) this.includetype = INCLUDE_SUMMARY; 
		
		this.table = "tdtarelation";
		this.allowAdd = "true".equalsIgnoreCase(xml.getAttributeValue("allowadd"));
		this.autosort = xml.getAttributeValue("autosort");
		this.sqlcondition = xml.getAttributeValue("condition");
		this.allowSearch = "true".equalsIgnoreCase(xml.getAttributeValue("allowsearch"));
		this.doDeleteRemoved = "true".equalsIgnoreCase(xml.getAttributeValue("deleteremoved"));
		this.doRemoveRemoved = "true".equalsIgnoreCase(xml.getAttributeValue("removeremoved"));
		
		String show = xml.getAttributeValue("category", "standard");
		if("subelement".equalsIgnoreCase(show)) {
			this.category = CAT_SUBELEMENT;
		} else {
			this.category = CAT_STANDARD;
		}
		
		this.searchmode = SEARCH_KEYWORD;
		
		// Multi-valued relations set the inherited field to null; setValue(DataRecord) loads them
		// from the datastorage rather than from columns of the record.
		if(!this.single) this.field = null;
	}
	
	/**
	 * For subelement relations each source subelement is loaded, copied and saved as a new
	 * element, so the two parents do not share subelements. Nested relations in the copy with the
	 * same relation code are cleared before saving. Standard relations just add the same
	 * summaries.
	 */
	@Override
	public void copyFrom(CmsAttribute att) {
		if(((RelationAttribute) att).isSubelement()) {
			ArrayList<Long> newIds = new ArrayList<Long>();
			for(long subId : ((RelationAttribute) att).getElementIds()) {
				CmsElement sub = (getApplication().loadElement(subId, getParent().getCurrentUser())).copy();
				
				for(RelationAttribute subatt : sub.getRelationAttributes()) {
					if(subatt.getRelationcode() == null) continue;
					if(subatt.getRelationcode().equals(((RelationAttribute) att).getRelationcode())) {
						subatt.clear();
					}
				}
			
				newIds.add(sub.saveCopy());
			}
			for(long subId : newIds) {
				this.add(subId);
			}
		} else {
			this.add(((RelationAttribute) att).getElements());
		}
	}
	
	/**
	 * Joins titles of non-trashed elements with "; ", for example "Alpha; Beta"; an empty relation
	 * yields an empty string.
	 */
	@Override
	public String getValue()
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for(CmsElementSummary e : elements)
		{
			if(!e.isTrash()) {
				if(!first) result.append("; ");
				result.append(e.getTitle());
				first = false;
			}
		}
		return result.toString();
	}
	
	/**
	 * Single relations give the first non-trashed id or the text "null". Multi relations give an
	 * SQL-style list such as "(12,45)", trashed entries included, and "(-1)" when empty so the
	 * list is never empty.
	 */
	@Override
	public String getDatabaseValue()
	{
		if(isSingle())
		{
			if(elements.isEmpty()) return "null";
			else return Long.toString(getFirstElementId());			
		}
		StringBuilder result = new StringBuilder();
		boolean first = true;
		
		result.append("(");
		for(CmsElementSummary e : elements)
		{
			if(!first) result.append(",");
			result.append(e.getId());
			first = false;
		}
		if(first) result.append("-1");
		result.append(")");
		
		return result.toString();
	}
	
	/**
	 * The value is here a comma separated list of ids
	 */
	@Override
	public void setValue(String value) 
	{
		// Hands the id list to the datastorage, which fills this attribute for the parent.
		parent.getApplication().getDatastorage().loadElementRelationByIds(parent, this, value);
	}

	/**
	 * If the attribute is single, the element is read directly from the record,
	 * otherwise the relation is loaded from the datastorage.
	 */
	@Override
	public void setValue(DataRecord rs, boolean loadfull)
	{
		// For single relations the related id, title and language come from columns named after
		// the parent's element code plus this attribute's code. For elementcode "article" and code
		// "author" those are "idarticleauthor", "articleauthor" and "articleauthorlang".
		if(isSingle())
		{
			try 
			{
				// A missing id column value defaults to -1, which takes the else branch and
				// empties the relation.
				long eleid = rs.getLong("id"+parent.getElementcode()+code, -1L);
				if(eleid >= 0)
				{
					String eletitle = rs.getString(parent.getElementcode()+code);
					String elelang = rs.getString(parent.getElementcode()+code + "lang"); 
					rs.getString(parent.getElementcode()+code + "uuid");
					
					CmsElementSummary es = new CmsElementSummary(getParent(), eleid, eletitle, elelang);
					// The relation is only set when the summary resolves an element code;
					// otherwise it is left as it was. Any exception in this block is swallowed.
					if(es.getElementcode() != null)
					{
						set(new CmsElementSummary(getParent(), eleid, eletitle, elelang));
					}
				}
				else
					clear();
			}
			catch(Exception e)
			{
				// TODO: Log error
			}
		}
		else
			parent.getApplication().getDatastorage().loadElementRelation(parent,this);
	}
	
	@Override
	public int getType() {
		return 14;
	}
	
	public boolean isSubelement() {
		return (category == CAT_SUBELEMENT);
	}

	/**
	 * Subelement relations export every cached full element in full; standard relations export one
	 * summary element per entry, trashed ones included.
	 */
	@Override
	public Element toJDOMElement() {
		Element e = new Element(code);
		if(isSubelement()) {
			for(CmsElement ele : getFullElements()) {
				e.addContent(ele.toJDOMElement(false, true));
			}
		}else {
			for(CmsElementSummary ele : elements) {
				e.addContent(ele.toJDOMElement());
			}
		}
		return e;
	}

	@Override
	public void setValue(Element jdom) {
		setValue(jdom, null);
	}
	
	/**
	 * Rebuilds the relation from exported XML, clearing it first. The zip, when given, is passed
	 * to element updates of subelements. A failing entry is logged and skipped without stopping
	 * the others.
	 */
	public void setValue(Element jdom, ZipFile zip) {
		clear();
		if(jdom != null) {
			List<Element> entries = jdom.getChildren();
			for(Element entry : entries)
			{
				try {
					if(isSubelement()) {
						// A subelement whose uuid already exists in storage is loaded and updated
						// in place; otherwise a new element of the entry's tag name is created and
						// filled.
						UUID uuid = UUID.fromString(entry.getAttributeValue("uuid"));
						long relId = app.getDatastorage().getElementId(uuid);
						long originalId = entry.getAttribute("id").getLongValue();
						// idmapping records exported id to the id of the newly created element,
						// which getIdMapping exposes after import.
						if(relId > 0) {
							CmsElement fullEle = parent.getApplication().loadElement(relId, parent.getCurrentUser());
							fullEle.update(entry, zip);
							this.addFullElement(fullEle);
						} else {
							CmsElement subele = app.createElement(entry.getName(), getParent().getCurrentUser());
							subele.update(entry, zip);
							this.addFullElement(subele);
							//add to mapping
							idmapping.put(originalId, subele.getId());
						}
					} else {
						// A missing or empty uuid, or one not found in storage, puts the exported
						// id into temporaryElements instead; parsing that id can throw and skip
						// the entry.
						String uuid = entry.getAttributeValue("uuid");
						CmsElementSummary elesum = null;
						if(uuid != null && !"".equals(uuid))
							elesum = app.getDatastorage().getElementSummary(getParent(), UUID.fromString(uuid));
						if (elesum != null) {
							add(elesum);
						}else
							//element not found by uuid
							temporaryElements.add(Long.parseLong(entry.getAttributeValue("id")));
						long relId = -1;
						if(uuid != null && !"".equals(uuid))
							relId = app.getDatastorage().getElementId(UUID.fromString(uuid));
					}
				} catch (Exception ex) {
					getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), "Error reading from XML : ID = " + entry.getAttributeValue("id") + " -> nothing added...");
				}
				
			}
		}
	}
	
	/**
	 * Subelement relations render as a table instead. For title and summary modes each non-trashed
	 * element becomes a link that loads it in view mode.
	 */
	@Override
	protected String getHTMLview(String js) 
	{
		StringBuilder html = new StringBuilder();
		
		if(isSubelement()) {
			return getHTMLviewSubelement(js);
		}
		
		String divstyle = "";
		if(getIncludeType() == INCLUDE_SUMMARY) divstyle = "style=\"background-color: #EEE\"";		
				
		for(CmsElementSummary e : getElements())
		{
			if(!e.isTrash()) {
				if(getIncludeType() == INCLUDE_TITLE || getIncludeType() == INCLUDE_SUMMARY) html.append("<div ").append(divstyle).append("><a class=\"grid_ele_link\" onclick=\"").append(js).append(".load(").append(e.getId()).append(",'view','").append(js).append("','true')\">");
				if(getIncludeType() == INCLUDE_TITLE || getIncludeType() == INCLUDE_SUMMARY)
				{
					html.append(escapeHtml(e.getTitle()));
					html.append("</a></div>");
				}
				if(getIncludeType() == INCLUDE_SUMMARY)
				{
					// The summary length comes from the property conf.relation.summarylength,
					// default -1 meaning no cut. With 100 and a 250-character summary, the first
					// 100 characters plus " (...)" are shown.
					int l = Integer.parseInt(getApplication().getProperty("conf.relation.summarylength", "-1"));
					String s = e.getSummary();
					if(l > 0 && s.length() > l) s = s.substring(0, l) + " (...)";
					html.append("<div style=\"margin-bottom: 15px\">");
					html.append(escapeHtml(s).replace("\n", "<br>"));
					html.append("</div>");
				}
			}
		}
		
		// The create control appears only when another element may be added, the current user has
		// EDIT permission on the parent, allowadd is set, and at least one allowed type passes the
		// EDIT check.
		if(allowMore() && CmsPermission.check(parent, parent.getCurrentUser(), CmsPermission.EDIT) && allowAdd)
		{
			Set<String> types = new HashSet<String>();
			for(String et : getElementtypes())
			{
				if(getApplication().getDefaultElement(et).checkPermission(CmsPermission.EDIT)) types.add(et);
			}
			if(!types.isEmpty())
			{
				app.getResourceUrl();
				// gridont_<code>_newtype
				String style = null;
				// With a single permitted type the type select is still emitted for the script to
				// read but hidden.
				if(types.size() == 1) style = "display: none";
				html.append(app.getElementtypesAsHtmlSelect("gridont_" + getCode() + "_newtype", "", types, style)); 
				
				String javascriptFunction = "createRelation";
				if(isSubelement()) javascriptFunction="createSubelement";
				
				// For a parent that is not yet saved, the script call gets an extra true argument.
				if(!getParent().isNew()) {
					html.append("<button type=\"button\"  onclick=\"" + js + "." + javascriptFunction + "(" + getParent().getId() + "," + getParent().getId() + ",'" + getCode() + "','" + getAttributegroup() + "','" + js + "','view','"+getRelationcode()+"')\" > neu erstellen</button>");
				} else {
					html.append("<button type=\"button\"  onclick=\"" + js + "." + javascriptFunction + "(" + getParent().getId() + "," + getParent().getId() + ",'" + getCode() + "','" + getAttributegroup() + "','" + js + "','view','"+getRelationcode()+"',true)\" > neu erstellen</button>");
				}
			}
		}

		return html.toString();
	}
	

	/**
	 * Builds a read-only table whose header columns come from the non-hidden data attributes of
	 * the default element of the first allowed type.
	 */
	private String getHTMLviewSubelement(String js) {
		StringBuilder html = new StringBuilder();
		
		CmsElement et = app.getDefaultElement(getElementtypes().iterator().next());
		
		html.append("<table border=\"1\" cellpadding=\"3px\" cellspacing=\"0\"><tr>");
		for(CmsAttribute att : et.getDataAttributes()) {
			if(att.isHidden()) continue;
			html.append("<td><b>").append(att.getLabel()).append("</b></td>");
		}
		html.append("</tr>");
		
		// Unsaved subelements (negative id) are fetched from the cache by position: the element at
		// loop index 0 uses key 1, matching the size()-based key addFullElement gives new
		// elements. counter grows for every entry here, trashed or not.
		int counter = 0;
		for(CmsElementSummary e : getElements())
		{
			CmsElement ele;
			if (e.getId() < 0) {
				//subelement not yet saved
				ele = getFullElement(counter+1);
			}else {
				ele = getFullElement(e.getId());
			}
			
			if(ele != null) {
				String css = ele.getSubelementCSS();
				
				html.append("<tr style=\"").append(css).append("\">");
				for(CmsAttribute att : ele.getDataAttributes()) {
					if(att.isHidden()) continue;
					String colAlign = "";
					if(att.isNumber()) {
						colAlign = "align=\"right\"";
					}
					html.append("<td ").append(colAlign).append(">").append(att.getFormattedValue().replaceAll("\n", "<br>")).append("</td>");
				}
				html.append("</tr>");
			}
			counter++;
		}
		
		html.append("</table>");
		return html.toString();
	}
	
	@Override
	protected String getHTMLedit(String name, String js) 
	{
		return getHTMLedit(name, parent.getId(), js);
	}
	
	/**
	 * parentid is the id sent back by the script calls, which nested subelement editors set to the
	 * top parent. The element list is followed by search and create controls while allowMore
	 * holds.
	 */
	protected String getHTMLedit(String name, long parentid, String js) 
	{
		String img = app.getResourceUrl();
		StringBuilder html = new StringBuilder();
		String attgroup = getAttributegroup();
		
		if(elements.size() > 0)
		{
			if(isSubelement()) {
				html.append(getHTMLeditSubelement(parentid,js));
			} else {
				for(CmsElementSummary e : elements)
				{
					if(!e.isTrash()) {
						html.append("<div>");
						html.append(getHTMLeditButtons(parentid, e.getId(), js));
						html.append("<a class=\"grid_ele_link\" onclick=\"").append(js).append(".load(").append(e.getId()).append(",'view','").append(js).append("','true')\">");
						html.append(escapeHtml(e.getTitle()));
						html.append("</a>");
						html.append("</div>");
					}
				}
			}
		}
		if(allowMore())
		{
			// The random suffix between 0 and 9999 makes the keyword input id differ between
			// renderings of the same attribute.
			String inputid = "gridont_" + getCode() + "_input"+ ((int) (10000 * Math.random()));
			if(allowSearch)
			{
				// Dropdown mode lists candidates with a select; keyword mode shows a text input
				// whose value searchRelation reads by its id.
				if(searchmode == SEARCH_DROPDOWN)
				{
					html.append(CmsElement.listAsSelect(app, "cms_"+code, code, elementtypes, parent.getCurrentUser()));
				}
				else
				{
					html.append("<input type=\"text\" size=\"15\" id=\""+inputid+"\" value=\"\">");
					html.append("<img onclick=\"" + js + ".searchRelation(" + parentid + "," + getParent().getId() + ",'" + getCode() + "','" + attgroup + "','" + inputid + "','" + js + "')\" src=\"" + img + "buttons/search.gif\"/> ");					
				}
			}
			if(allowAdd)
			{
				Set<String> types = new HashSet<String>();
				for(String et : getElementtypes())
				{
					if(getApplication().getDefaultElement(et).checkPermission(CmsPermission.EDIT)) types.add(et);					
				}
				if(!types.isEmpty())
				{
					// The separator is only printed when search controls precede the create
					// controls.
					if(allowSearch) html.append("&nbsp;|&nbsp;");
					String style = null;
					if(types.size() == 1) style = "display: none";
					html.append(app.getElementtypesAsHtmlSelect("gridont_" + getCode() + "_newtype", "", types, style)); 
				
					String javascriptFunction = "createRelation";
					if(isSubelement()) javascriptFunction="createSubelement";
					
					if(!getParent().isNew()) {
						html.append("<img onclick=\"" + js + "." + javascriptFunction + "(" + parentid + "," + getParent().getId() + ",'" + getCode() + "','" + attgroup + "','" + js + "','edit','" + getRelationcode()+"')\" src=\"" + img + "buttons/ele_add.gif\"/> ");
					} else {
						html.append("<img onclick=\"" + js + "." + javascriptFunction + "(" + parentid + "," + getParent().getId() + ",'" + getCode() + "','" + attgroup + "','" + js + "','edit','" + getRelationcode()+"', true)\" src=\"" + img + "buttons/ele_add.gif\"/> ");
					}
				}
			}
		}
		return html.toString();
	}
	
	/**
	 * Renders one editable row per cached subelement, with the row buttons on the left and the
	 * element's non-hidden attributes in a nested table. The hidden input marks the submitted form
	 * as containing subelements of this attribute.
	 */
	private String getHTMLeditSubelement(long parentid, String js) {
		app.getResourceUrl();
		StringBuffer html = new StringBuffer();
		
		app.getDefaultElement(getElementtypes().iterator().next());
		
		html.append("<input type=\"hidden\" name=\"" + getCode() +"_subelement\" value=\"yes\"> ");
		
		html.append("<table>");
		// Here counter grows only for rendered rows. It alternates the grey background and is also
		// the position used to look up unsaved subelements.
		int counter = 0;
		for(CmsElementSummary e : elements) {
			CmsElement ele;
			if (e.getId() < 0) {
				//subelement not yet saved
				ele = getFullElement(counter+1);
			}else {
				ele = getFullElement(e.getId());
			}
			if(ele != null) {
				if(counter % 2 == 0) {
					html.append("<tr>");
				} else {
					html.append("<tr style=\"background: #ddd\">");
				}
				html.append("<td valign=\"top\">");
				html.append(getHTMLeditButtons(parentid, e.getId(), js));
				html.append("</td>");
				html.append("<td><table>");
				
				for(CmsAttribute att : ele.getDataAttributes()) {
					if(att.isHidden()) continue;
					
					String labelclass = "grid_ele_label";
					if(att.isRequired()) labelclass += "_required";
				
					// Nested relation attributes receive the top parent id so their controls refer
					// to it. Every nested input name has the form code.elementId.attCode, for
					// example "items.-1.price".
					if(att.isOfType(14)) {
						if(att.isReadonly()) {
							html.append("<tr><td class=\""+labelclass+"\" valign=\"top\">").append(att.getLabel()).append("</td><td>").append(((RelationAttribute) att).getHTMLview(js)).append("</td></tr>");
						} else {
							html.append("<tr><td class=\""+labelclass+"\" valign=\"top\">").append(att.getLabel()).append("</td><td>").append(((RelationAttribute) att).getHTMLedit(getCode() + "." + e.getId() + "." + att.getCode(), getParent().getId(), js)).append("</td></tr>");
						}
					}else {
						if(att.isReadonly()) {
							html.append("<tr><td class=\""+labelclass+"\" valign=\"top\">").append(att.getLabel()).append("</td><td>").append(att.getHTMLview(js)).append("</td></tr>");
						} else {
							html.append("<tr><td class=\""+labelclass+"\" valign=\"top\">").append(att.getLabel()).append("</td><td>").append(att.getHTMLedit(getCode() + "." + e.getId() + "." + att.getCode(), js)).append("</td></tr>");
						}
					}
				}
				
				html.append("</table></td>");
				html.append("</tr>");
				counter++;
			}
		}
		
		html.append("</table>");
		return html.toString();
	}
	
	/**
	 * The up and down buttons appear only for multi relations without a size limit of one and
	 * without autosort; the delete button is always present.
	 */
	private String getHTMLeditButtons(long parentId, long relId, String js) {
		StringBuffer buttons = new StringBuffer();
		String img = app.getResourceUrl();
		if(!isSingle()&&!isSizeOne() && !hasAutosort())
		{
			buttons.append("<img src=\"" + img + "buttons/move_up.gif\" onclick=\"" + js + ".moveRelation(" + parentId + "," + getParent().getId() + ",'" + getCode() + "'," + relId + ",'up')\"");
			buttons.append(">");
			buttons.append("<img src=\"" + img + "buttons/move_down.gif\" onclick=\"" + js + ".moveRelation(" + parentId + "," + getParent().getId() + ",'" + getCode() + "'," + relId + ",'down')\"");
			buttons.append(">");
		}
		buttons.append("<img src=\"" + img + "buttons/ele_delete.gif\" onclick=\"" + js + ".deleteRelation(" + parentId + "," + getParent().getId() + ",'" + getCode() + "'," + relId + ",'" + getAttributegroup() + "')\">");
		return buttons.toString();
	}
	
	/**
	 * Searches candidate elements of the allowed types by free text, excluding ids already in the
	 * relation (trashed ones too), sorted by title. The result is rendered as a checkbox form.
	 */
	public String getHtmlRelationSearch(String term, CmsUser user, String idmain, String js, String attgroup)
	{
		CmsSqlSearch s = new CmsSqlSearch(app, user);
		s.addWhereFreetext(term);
		s.addSelectMeta();
		s.setElementtypes(getElementtypes());
		if(size() > 0) s.addWhere("e.idElement NOT IN " + Util.toSqlString(getElementIds()));
		s.setSort("el.title");

		// An extra SQL condition from the configuration joins the first allowed element type under
		// the alias "ele" so the condition can refer to it.
		if(sqlcondition != null)
		{
			s.addElementJoin(getElementtype(), "ele");
			s.addWhere(sqlcondition);
		}

		// The row limit comes from the property web.relsearch.maxcount, and null is passed when it
		// is not set.
		s.setLimit(getApplication().getProperty("web.relsearch.maxcount", null));
		List<DataRecord> recs = s.search().getResult();
				
		String inputid = "gridont_" + getCode() + "_search";
		// Without idmain the parent's own id is used in the repeated search call.
		if(idmain == null) idmain = Long.toString(getParent().getId());
		String img = app.getResourceUrl();
		// the search term is escaped since it is written back into an attribute value
		String escapedTerm = String.valueOf(term).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		StringBuilder html = new StringBuilder();
		html.append("Suche: <input type=\"text\" size=\"15\" id=\""+inputid+"\" value=\""+escapedTerm+"\">");
		html.append("<img onclick=\"" + js + ".searchRelation(" + idmain + "," + getParent().getId() + ",'" + getCode() + "','" + attgroup + "','" + inputid + "','" + js + "')\" src=\"" + img + "buttons/search.gif\"/> ");
		
		html.append("<form id=\"gridelement_"+getCode()+"_searchform\">");
		html.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
		for(DataRecord rec : recs)
		{
			// Each checkbox is named grid_<code>_<meta_id>, so a submitted form carries the chosen
			// ids in its field names; clicking the title toggles the box through jQuery.
			String id = "grid_" + getCode() + "_" + rec.getString("meta_id"); 
			html.append("<tr>");
			html.append("<td>");
			html.append("<input style=\"margin-right: 5px; float: left\" type=\"checkbox\" name=\"" + id + "\" id=\"" + id + "\">");
			html.append("</td>");
			html.append("<td>");  
			html.append("<img src=\"" + getApplication().getProperty("web.resourceurl", "") + "icons/" + rec.getString("meta_elementtype") + ".gif\"/>");
			html.append("</td>");
			
			html.append("<td>");
			html.append("<div style=\"cursor:pointer\" onclick=\"jQuery('#"+id+"').attr('checked', !jQuery('#"+id+"').attr('checked'))\">");
			html.append(escapeHtml(rec.getString("meta_title"))).append("</div>");
			html.append("</td>");
			
			html.append("</tr>");						
		}
		html.append("</table>");
		html.append("</form>");
				
		return html.toString();
	}
	
	/**
	 * The ampersand is replaced first so the entities produced by later replacements are not
	 * escaped again. A null text becomes the four letters "null" through String.valueOf.
	 */
	private static String escapeHtml(String text)
	{
		return String.valueOf(text).replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Runs the same filtered search as getHtmlRelationSearch, without sort or limit. It returns
	 * the id of the single match, or an empty string for zero or several matches.
	 */
	public String getCountRelationSearch(String term, CmsUser user)
	{
		CmsSqlSearch s = new CmsSqlSearch(app,user);
		s.addWhereFreetext(term);
		s.addSelectMeta();
		s.setElementtypes(getElementtypes());
		if(size() > 0) s.addWhere("e.idElement NOT IN " + Util.toSqlString(getElementIds()));
		if(sqlcondition != null)
		{
			s.addElementJoin(getElementtype(), "ele");
			s.addWhere(sqlcondition);
		}
		List<DataRecord> recs = s.search().getResult();
		if (recs.size() == 1) return recs.get(0).getString("meta_id");
		else return "";
	}
	
	
	public void addElementtype(String type)       { elementtypes.add(type);}
	public Set<String> getElementtypes()                        { return elementtypes; } 
	public String getElementtype()                              { return elementtypes.iterator().next();}
	public int getIncludeType()                                 { return includetype; }   
	public boolean isSingle()                                   { return single; }
	public String getInverseField()                             { return inversefield; }
	public boolean isSizeOne()                                  { return maxsize == 1; }
	/**
	 * A single relation accepts more only when every entry is trashed or none exists. Otherwise
	 * maxsize 0 is unlimited, and maxsize 3 with three non-trashed entries blocks adding.
	 */
	public boolean allowMore()                                  
	{ 
		if(isSingle())
		{
			for(CmsElementSummary e : elements)
			{
				if(!e.isTrash()) return false;
			}
			return true;
		}
		return (maxsize == 0 || maxsize > size()); 
	}
	public String getRelationcode()                             { return relationcode; }
	public String getTableName()                                { return table; }
	public RelationAttribute setDirection(int dir)               { this.direction = dir; return this; }
	public RelationAttribute setDeleteRemoved(boolean set)      { doDeleteRemoved = set; return this; } 
	public RelationAttribute setRemoveRemoved(boolean set)      { doRemoveRemoved = set; return this; }
	public RelationAttribute setAllowSearch(boolean set)        { this.allowSearch = set; return this; }
	public int getDirection()                                   { return direction; }
	public boolean hasAutosort()                                { return autosort != null; }
	public String getAutosort()                                 { return autosort; }
	public boolean deleteRemoved()                              { return doDeleteRemoved; }
	public boolean removeRemoved()                              { return doRemoveRemoved; }
	
	@Override
	public boolean checkValue(String value) 
	{
		return true;
	}
	
	@Override
	public boolean hasValue() 
	{
		return !elements.isEmpty();
	}
	
	/**
	 * Resets the summaries, the full element cache, the deleted ids and the id mapping, but not
	 * temporaryElements.
	 */
	@Override
	public void clear()
	{
		elements.clear();
		fullelements.clear();
		deletedelements.clear();
		idmapping.clear();
	}
	
	/**
	 * Returns the number of elements in the relation that are not in the trash,
	 * which may be zero if the relation is empty.
	 * @return the number of elements in the relation
	 */
	public int size()                             
	{ 
		int count = 0;
		for(CmsElementSummary e : elements )
		{
			if(!e.isTrash()) count++;
		}
		return count;
	}
	
	/**
	 * Counts only non-trashed entries, so a relation holding only trashed summaries is empty while
	 * hasValue is still true.
	 */
	public boolean isEmpty()                      { return this.size() == 0; }
	
	/**
	 * Does nothing when the element cannot be found in the cache or loaded.
	 */
	public void setElementAttribute(long id, String attcode, String attvalue)
	{
		CmsElement e = getFullElement(id);
		if(e != null) e.setAttributeValue(attcode, attvalue);
	}
	
	//contains mapping of (foreign) element ids to the new ids
	public HashMap<Long,Long> getIdMapping() {
		return idmapping;
	}
	
	public List<CmsElementSummary> getElements()
	{
		return getElements(true);
	}
	
	/**
	 * With all true the live list is returned, so callers' changes affect this attribute. With
	 * false a new list without trashed entries is built.
	 */
	public List<CmsElementSummary> getElements(boolean all)
	{
		if(all) return (List<CmsElementSummary>) elements;
		
		ArrayList<CmsElementSummary> recs = new ArrayList<CmsElementSummary>();
		for(CmsElementSummary ee : elements)
		{
			if(!ee.isTrash()) recs.add(ee);
		}
		return recs;
	}
	
	/**
	 * Returns the element summary with the given id.
	 * @param id the id of the element summary
	 * @return the element summary with given id or null if it is not contained
	 */
	public CmsElementSummary getElementSummary(long id)    
	{ 
		// Searches the full list including trashed entries and returns the first match.
		for(CmsElementSummary e : getElements())
		{
			if(e.getId() == id) return e;
		} 
		return null;
	}
	/**
	 * Returns the index of the element summary of the element with given id.
	 * @param id id of element
	 * @return the index of the element summary or -1 if no element with this id is contained in the relation
	 */
	public int getElementIndex(long id)    
	{ 
		// The index counts trashed entries, so it fits direct access to the elements list.
		CmsElementSummary e = getElementSummary(id);
		if(e == null) return -1;
		else return elements.indexOf(e);
	}
	
	public List<Long> getElementIds()
	{
		return getElementIds(true);
	}
	
	/**
	 * The no-argument form passes true and includes trashed ids; false skips them.
	 */
	public List<Long> getElementIds(boolean all) 
	{ 
		List<Long> result = new ArrayList<Long>();
		for(CmsElementSummary e : getElements()) 
		{
			if(!all && e.isTrash()) continue;
			result.add(e.getId());
		}
		return result;
	}
	
	/**
	 * Returns -1 when no non-trashed entry exists, which getDatabaseValue passes on for single
	 * relations.
	 */
	public long getFirstElementId() 
	{
		for(CmsElementSummary e : getElements()) 
		{
			if(!e.isTrash()) return e.getId();
		}
		return -1;
	}
	public String getFirstElementTitle() 
	{
		for(CmsElementSummary e : getElements()) 
		{
			if(!e.isTrash()) return e.getTitle();
		}
		return "";
	}
	public CmsElementSummary getFirstElement() 
	{
		for(CmsElementSummary e : getElements()) 
		{
			if(!e.isTrash()) return e;
		}
		return null;
	}
	/**
	 * Walks backwards from the end and returns the last non-trashed entry, or null.
	 */
	public CmsElementSummary getLastElement() 
	{
		for(int ii = elements.size() -1; ii>= 0; ii--)
		{
			CmsElementSummary e = getElementByIndex(ii);
			if(!e.isTrash()) return e;
		}
		for(CmsElementSummary e : getElements()) 
		{
		}
		return null;
	}
	
	/**
	 * Returns the element summary at given index.
	 * @param idx the index for which the element summary should be returned
	 * @return the element summary at given index
	 * @throws IllegalArgumentException if the index is out of range
	 */
	public CmsElementSummary getElementByIndex(int idx) 
	{ 
		// The bounds are those of the full list, trashed entries included.
		if(idx < 0 || idx >= elements.size()) throw new IllegalArgumentException("Illegal index for element of attribute '" + getIdentifier() + "'");
		else return getElements().get(idx);
	}
	
	/**
	 * Returns the element summary for element with given id.
	 * @param id id of the element
	 * @return the summary of the element or null if it is not contained
	 */
	public CmsElementSummary getElement(long id)  {
		int idx = getElementIndex(id);
		if(idx >= 0) return getElementByIndex(idx);
		else return null;
	}
	
	
	/**
	 * Returns the full element with given id. It is loaded and cached
	 * if it has not been loaded yet.
	 * @param id the id of the element
	 * @return the full element or null if it could not be loaded
	 */
	public CmsElement getFullElement(long id) 
	{ 
		// A successful load is cached; a null result is not stored, so the next call tries loading
		// again.
		CmsElement fullEle = fullelements.get(id);
		if(fullEle == null) {
			fullEle = parent.getApplication().loadElement(id, parent.getCurrentUser());
			if(fullEle != null)	fullelements.put(id, fullEle);
		}
		return fullEle; 
	}
	
	
	public Collection<CmsElement> getFullElements() {
		return fullelements.values();
	}
	
	/**
	 * Loads the summary by id and does nothing if storage returns null. For subelement relations
	 * the full element behind the summary is added instead.
	 */
	public void add(long elementid) 
	{
		CmsElementSummary elesum = app.getDatastorage().loadElementSummary(elementid, getParent().getCurrentUser());
		if(elesum != null) {
			if(isSubelement()) {
				addFullElement(elesum.getElement());
			} else {
				add(elesum);
			}
		}
	}
	
	/**
	 * Returns false for null or when allowMore refuses. A single relation is cleared first, which
	 * also empties the cache, deleted ids and id mapping. Unsaved entries (negative id) are always
	 * appended; a known id has its summary replaced at the same index.
	 */
	public boolean add(CmsElementSummary e) 
	{ 
		if(e == null) return false;
		
		if(isSingle()) clear();
		if(! allowMore() ) return false;
		
		if( (e.getId() < 0) || !contains(e.getId())) 
		{
			elements.add(e);
			// Re-adding an id that was deleted earlier takes it back off the deleted list.
			if(deletedelements.contains(e.getId())) deletedelements.remove(e.getId());
		}else {
			//If element exists, replace the summary with the new one
			elements.set(this.getElementIndex(e.getId()), e);
		}
		return true;
	}
	
	public void add(List<CmsElementSummary> elements) {
		for(CmsElementSummary e : elements) this.add(e);
	}
	
	/**
	 * Only records the ids; applyTemporaryElementIds later adds them through add(long).
	 */
	public void addTemporarily(List<CmsElementSummary> elements) {
		for(CmsElementSummary e : elements) {
			temporaryElements.add(e.getId());
		}
	}
	
	/**
	 * Subelement relations keep the full element in the cache; others wrap it in a new summary.
	 */
	public void add(CmsElement e) 
	{ 
		if(e != null) {
			if(isSubelement()) {
				addFullElement(e);
			}else {
				add(new CmsElementSummary(parent, e)); 
			}
		}
	}
	
	/**
	 * Only elements that are new or not yet contained are added. The cache entry is written only
	 * when add accepted the summary.
	 */
	public void addFullElement(CmsElement e) {
		if(e == null) return;
		if(e.getId() < 0 || !contains(e.getId())) {
			if(add(new CmsElementSummary(parent, e))) {
				if(e.getId() < 0) {
					// An unsaved element is keyed by the count after adding: the first new one in
					// an empty relation gets key 1, the next key 2.
					fullelements.put((long) this.size(), e);
				} else {
					fullelements.put(e.getId(), e); 
				}
			}
		}
	}
	
	/**
	 * Each set variant clears the whole relation before adding; set(long) with a negative id
	 * leaves it empty.
	 */
	public void set(CmsElement e) { this.clear(); this.add(e); }
	public void set(long id) { this.clear(); if(id >= 0) this.add(id); }
	public void set(CmsElementSummary e) { this.clear(); this.add(e); }
	/**
	 * Subelement relations get a freshly created full element; others get a placeholder summary
	 * titled "No title".
	 */
	public void addNew(String elementtype) 
	{ 
		if(isSubelement()) {
			addFullElement(app.createElement(elementtype, parent.getCurrentUser()));
		} else {
			add(new CmsElementSummary(parent, elementtype, "No title")); 
		}
	}
	/**
	 * Returns the new summary for standard relations and null for subelement relations.
	 */
	public CmsElementSummary addNew(String elementtype, String title)     
	{ 
		if(isSubelement()) {
			CmsElement ele = app.createElement(elementtype, parent.getCurrentUser());
			addFullElement(ele);
			return null;
		} else {
			CmsElementSummary ele = new CmsElementSummary(parent, elementtype, title);
			add(ele); // appends to the back of the list!
			return ele;
		}
	}
	
	/**
	 * Removes the entry at a raw list index, drops its cache entry and records its id as deleted.
	 * The index must be below size(), the count of non-trashed entries.
	 */
	public void delete(int index)               
	{ 
		if(index >= 0 && index < size()) { 
			// invalidate also the full element
			CmsElementSummary e = getElementByIndex(index);
			elements.remove(e);
			fullelements.remove(e.getId());
			this.deletedelements.add(e.getId());
			
			// Saved elements are also moved to the trash when deleteremoved is set, or else
			// removed when removeremoved is set.
			if(!e.isNew()) {
				if(deleteRemoved()) {
					CmsElement.moveToTrash(app, e.getId(), parent.getCurrentUser());
				} else if(removeRemoved()) {
					CmsElement.remove(app, e.getId(), getParent().getCurrentUser());
				}
			}
		}
	}
	
	/**
	 * Unlike delete(int), this only changes the relation's lists and never touches the element in
	 * storage; unknown ids are ignored.
	 */
	public void delete(long relid)              
	{
		CmsElementSummary e = getElementSummary(relid);
		if(e == null)
		{
			return;
		}
		
		elements.remove(e);
		fullelements.remove(e.getId());
		
		this.deletedelements.add(e.getId());
	}
	
	/**
	 * Drops the entry and its cache entry without recording the id in deletedelements.
	 */
	public void remove(long relid)
	{
		CmsElementSummary e = getElementSummary(relid);
		if(e == null) return;
		elements.remove(e);
		fullelements.remove(e.getId());
	}
	
	/**
	 * The ids are long values, so each call resolves to delete(long) and no element is trashed or
	 * removed in storage.
	 */
	public void deleteAll() 
	{
		List<Long> ids = this.getElementIds();
		for(long id : ids) {
			delete(id);
		}
	}
	
	/**
	 * Matches trashed entries as well.
	 */
	public boolean contains(long id) 
	{ 
		for(CmsElementSummary e : elements)
		{
			if(e.getId() == id) return true;
		}
		return false;
	}
	
	/**
	 * Compares titles exactly, trashed entries included.
	 */
	public boolean contains(String txt) 
	{ 
		for(CmsElementSummary e : elements)
		{
			if(e.getTitle().equals(txt)) return true;
		}
		return false;
	}

	/**
	 * Swaps nothing; it removes the entry and reinserts it at the next non-trashed position in the
	 * given direction. For [A, B(trashed), C], moving C up passes B and reaches index 0, giving
	 * [C, A, B].
	 */
	public void move(long id, String direction) 
	{
		getApplication().getLogger().log(Level.INFO, "Moving relation " + id + " of element " + parent.getId() + " " + direction);
		int idx = getElementIndex(id);
		if(idx < 0) return; // not found
		int dir = +1; // default down
		
		// Any direction text other than "up" or "down" leaves the order unchanged.
		if( "up".equalsIgnoreCase(direction)) dir = -1;
		else
		if( "down".equalsIgnoreCase(direction)) dir = +1;
		else return;  
		if(dir == -1 && idx==0) return; // are already on top
		if(dir == +1 && idx==elements.size()-1) return; // are already at last position
	
		boolean done = false;
		int newidx = idx;
		// The loop ends because newidx reaches 0 when moving up or the list size when moving down,
		// and both cases stop it.
		while(!done)
		{
			newidx = newidx + dir;
			if(newidx == 0)
			{  //move to top of list
				CmsElementSummary ele = elements.remove(idx);
				elements.add(newidx, ele);
				done = true;
			}
			else
			if(newidx >= elements.size())
			{
				CmsElementSummary ele = elements.remove(idx);
				elements.add(ele);
				done = true;
			}
			else
			if(!elements.get(newidx).isTrash())
			{
				CmsElementSummary ele = elements.remove(idx);
				elements.add(newidx, ele);
				done = true;
			}
		}
	}
	
	/**
	 * Returns the live list of ids parked during XML import.
	 */
	public ArrayList<Long> getTemporaryElementIds() {
		return temporaryElements;
	}
	/**
	 * Each parked id goes through add(long), so ids that storage cannot load are skipped; the list
	 * stays filled until clearTemporaryElementIds.
	 */
	public void applyTemporaryElementIds() {
		for(long id : temporaryElements) add(id);
	}
	public void clearTemporaryElementIds() {
		temporaryElements.clear();
	}
}
