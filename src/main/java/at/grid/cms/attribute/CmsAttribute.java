package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Base for one typed attribute of an element, configured from its XML definition. Subclasses hold
 * the value and supply parsing, database value and edit HTML.
 */
public abstract class CmsAttribute {

	/**
	 * Application in which this attribute is defined.
	 */
	protected CmsApplication app;
	/**
	 * Element this attribute belongs to
	 */
	protected CmsElement parent;

	/**
	 * Attribute Code
	 */
	protected String code;

	/**
	 * Is Multilingual: Value can be set for several locales
	 */
	protected boolean multilingual;

	/**
	 * Database store in Field
	 */
	protected String field;

	/**
	 * If true, don't store data in database
	 */
	protected boolean virtual;

	/**
	 * Avoid writing to this field
	 */
	protected boolean readonly;

	/**
	 * Hide this attribute
	 */
	protected boolean hidden;

	/**
	 * Show this field on Editing
	 */
	protected boolean showedit;

	/**
	 * Show this field on Viewing
	 */
	protected boolean showview;

	/**
	 * Attribute Value required
	 */
	protected boolean required;

	/**
	 * Attribute Group
	 */
	protected String attributegroup;

	/**
	 * Any custom properties
	 */
	protected HashMap<String, String> customproperties;

	/**
	 * Set through setMetdata. It switches resource keys to the core.attribute.meta. prefix.
	 */
	protected boolean metadata = false;

	/**
	 * Label (overrides the label from the resource texts)
	 */
	protected String label = null;

	protected String link = null;

	protected String dbreference = null;

	/**
	 * Empty constructor is not supported.
	 */
	public CmsAttribute() {
		// Subclasses must call the three-argument constructor.
		throw new UnsupportedOperationException(
				"Empty constructor not supported");
	}

	public CmsAttribute(CmsApplication app, CmsElement parent, Element xml)
			throws DataConversionException {
		this.parent = parent;
		this.app = app;
		customproperties = new HashMap<String, String>();
		// Set before initialiseAttribute so that a "group" XML attribute can override "main".
		setAttributegroup("main");
		// This runs before subclass field initialisers. Those initialisers then overwrite anything
		// a subclass override of initialiseAttribute assigned.
		initialiseAttribute(xml);
	}

	public CmsApplication getApplication() {
		return app;
	}

	/**
	 * Initialise Attribute with XML Definition
	 * 
	 * @param xml
	 */
	public void initialiseAttribute(Element xml) {
		code = xml.getAttributeValue("code");
		field = xml.getAttributeValue("field");
		dbreference = xml.getAttributeValue("dbreference");
		// Missing or non-boolean XML flags read as false.
		multilingual = checkXmlBoolean(xml, "multilingual");
		virtual = checkXmlBoolean(xml, "virtual");
		hidden = checkXmlBoolean(xml, "hidden");
		required = checkXmlBoolean(xml, "required");
		readonly = checkXmlBoolean(xml, "readonly");

		// show is case-insensitive: "edit", "view" or "none". "none" also hides the attribute, and
		// any other value or none at all shows it in both modes.
		String show = xml.getAttributeValue("show");
		if ("edit".equalsIgnoreCase(show)) {
			showedit = true;
			showview = false;
		} else if ("view".equalsIgnoreCase(show)) {
			showedit = false;
			showview = true;
		} else if ("none".equalsIgnoreCase(show)) {
			showedit = false;
			showview = false;
			hidden = true;
		} else {
			showedit = true;
			showview = true;
		}

		if (xml.getAttributeValue("group") != null)
			setAttributegroup(xml.getAttributeValue("group"));

		// XML attributes starting with "_" are custom properties
		List<Attribute> atts = xml.getAttributes();
		for (Attribute att : atts) {
			// The leading underscore is dropped, so "_width" is stored under "width".
			if (att.getName().startsWith("_"))
				customproperties.put(att.getName().substring(1), att.getValue());
		}
	}

	public abstract void copyFrom(CmsAttribute att);

	/**
	 * Clear Attribute Value;
	 */
	public abstract void clear();

	/**
	 * Set Attribute Value from User Input (String)
	 * 
	 * @param value
	 */
	public abstract void setValue(String value);

	/**
	 * Set Attribute Value from JDOM
	 * 
	 * @param jdom
	 */
	public void setValue(Element jdom) {
		// A missing element clears the value instead of setting empty text.
		if (jdom == null)
			clear();
		else
			setValue(jdom.getText());
	}

	/**
	 * Set Attribute Value from Database
	 * 
	 * @param rs
	 * @param loadfull
	 */
	public abstract void setValue(DataRecord rs, boolean loadfull);

	public void readFromDatabase(long idelement) {
		app.getDatastorage().loadAttribute(this, idelement);
	}

	public void setMetdata() {
		metadata = true;
	}

	/**
	 * @param p the parent
	 */
	public void setParent(CmsElement p) {
		this.parent = p;
	}

	/**
	 * Set Label;
	 * 
	 * @param lbl
	 */
	public void setLabel(String lbl) {
		this.label = lbl;
	}

	/**
	 * Get Attribute Value as String
	 * 
	 * @return value
	 */
	public abstract String getValue();

	/**
	 * Get Attribute Value as formatted String
	 * 
	 * @return formatted value
	 */
	public String getFormattedValue() {
		try {
			if (this.isNumber()) {
				// Null or empty numbers format as "".
				if ("".equals(getValue()) || getValue() == null)
					return "";
				if (this.isOfType(CmsAttribute.FLOAT)) {
					return NumberFormat.getInstance(
							parent.getCurrentUser().getCurrentLocale()).format(
							Double.parseDouble(getValue()));
				} else {
					return NumberFormat.getIntegerInstance(
							parent.getCurrentUser().getCurrentLocale()).format(
							Long.parseLong(getValue()));
				}
			} else {
				return getValue();
			}
		} catch (Exception e) {
			// Any parse failure falls back to the unformatted value.
			return getValue();
		}
	}

	/**
	 * Get Value to be used as database value
	 * 
	 * @return database value
	 */
	public abstract String getDatabaseValue();

	public abstract boolean checkValue(String value);

	public String getDbreference() {
		return dbreference;
	}

	public boolean hasDbreference() {
		return dbreference != null;
	}

	/**
	 * @return the parent
	 */
	public CmsElement getParent() {
		return parent;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	public void setLink(String l) {
		link = l;
	}

	public boolean hasLink() {
		return link != null;
	}

	public String getLink() {
		return link;
	}

	public CmsAttribute forceMultilingual() {
		this.multilingual = true;
		return this;
	}

	/**
	 * Get Label for this attribute.
	 * 
	 * @return name of this attribute
	 */
	public String getLabel() {
		// Precedence: explicit label, then metadata key, then core keys for the user and group
		// elements, then app keys.
		if (label != null)
			return label;
		else if (metadata)
			return app.getResourceText("core.attribute.meta." + getCode(),
					parent.getCurrentUser().getCurrentLocale());
		else if (getParent().getElementcode().equals("user")
				|| getParent().getElementcode().equals("group"))
			return app.getResourceText("core.attribute."
					+ parent.getElementcode() + "." + getCode(), parent
					.getCurrentUser().getCurrentLocale());
		else
			return app.getResourceText("app.attribute."
					+ parent.getElementcode() + "." + getCode(), parent
					.getCurrentUser().getCurrentLocale());
	}

	/**
	 * @return the virtual
	 */
	public boolean isVirtual() {
		return virtual;
	}

	public CmsAttribute setVirtual(boolean virtual) {
		this.virtual = virtual;
		return this;
	}

	public boolean isHidden() {
		return hidden;
	}

	public CmsAttribute setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * @return the data already present
	 */
	public abstract boolean hasValue();

	/**
	 * @return the showedit
	 */
	public boolean isShowEdit() {
		return showedit;
	}

	/**
	 * @param showedit
	 *            the showedit to set
	 */
	public void setShowEdit(boolean showedit) {
		this.showedit = showedit;
	}

	/**
	 * @return the showview
	 */
	public boolean isShowView() {
		return showview;
	}

	/**
	 * @param showview
	 *            the showview to set
	 */
	public void setShowView(boolean showview) {
		this.showview = showview;
	}

	/**
	 * @return the readonly
	 */
	public boolean isReadonly() {
		return readonly;
	}

	/**
	 * @param readonly
	 *            the readonly to set
	 */
	public CmsAttribute setReadonly(boolean readonly) {
		this.readonly = readonly;
		return this;
	}

	public boolean isGeoAttribute() {
		return false;
	}

	public boolean isSqlQuoted() {
		// Only DATE, TEXT, TEXTAREA and BOOLEAN values need quotes in SQL.
		if (this.isOfType(CmsAttribute.DATE))
			return true;
		if (this.isOfType(CmsAttribute.TEXT))
			return true;
		if (this.isOfType(CmsAttribute.TEXTAREA))
			return true;

		if (this.isOfType(CmsAttribute.BOOLEAN))
			return true;

		return false;
	}

	/**
	 * @return the attributegroup
	 */
	public String getAttributegroup() {
		return attributegroup;
	}

	/**
	 * @param attributegroup
	 *            the attributegroup to set
	 */
	public CmsAttribute setAttributegroup(String attributegroup) {
		this.attributegroup = attributegroup;
		return this;
	}

	/**
	 * @param key
	 * @return the Custom Property Value
	 */
	public String getCustomProperty(String key) {
		return this.customproperties.get(key);
	}

	public boolean isMultilingual() {
		return multilingual;
	}

	public String getField() {
		return field;
	}

	public Element toJDOMElement() {
		// The element is named by the attribute code, so the code must be a valid XML name.
		return new Element(code).setText(getValue());
	}

	public String toXML() {
		XMLOutputter out = new XMLOutputter(
				Format.getRawFormat());
		return out.outputString(toJDOMElement());
	}

	/**
	 * @param js
	 *            JS Element
	 * 
	 * @return HTML for showing this attribute.
	 */
	public String toHTMLview(String style, String js) {
		// hidden takes precedence over the show flags. An empty string means nothing is rendered.
		if (!isHidden() && isShowView()) {
			return toHTML(getHTMLview(js));
		}
		return "";
	}

	/**
	 * @param js
	 *            JS Element
	 * 
	 * @return HTML for modifying this attribute.
	 */
	public String toHTMLedit(String style, String js) {
		if (!isHidden() && isShowEdit()) {
			// Readonly attributes show their view HTML inside the edit form.
			if (this.isReadonly())
				return toHTML(getHTMLview(js));
			else
				return toHTML(getHTMLedit(getCode(), js));
		}
		return "";
	}

	private String toHTML(String component) {
		StringBuffer html = new StringBuffer();

		String labelclass = "grid_ele_label";
		// Required attributes get the label class grid_ele_label_required.
		if (this.isRequired())
			labelclass += "_required";

		html.append("<tr><td class=\"" + labelclass + "\" valign=\"top\">");
		html.append(getLabel());
		html.append("</td><td class=\"grid_ele_value\" valign=\"top\">");
		html.append(component);
		html.append("</td></tr>");

		return html.toString();
	}

	protected String getHTMLview(String js) {
		// Subclasses that override this must escape their output themselves.
		return escapeHtml(this.getFormattedValue());
	}

	/**
	 * Covers element text and both quote styles of attribute values. null is passed through.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	protected abstract String getHTMLedit(String name, String js);

	/**
	 * Get Attribute Type according to Constants
	 * 
	 * @return type constant
	 */
	public abstract int getType();

	/**
	 * Get Name of Attribute Type
	 * 
	 * @return name of the type as string
	 */
	public String getTypeAsString() {
		return this.getClass().getSimpleName().replace("Attribute", "");
	}

	/**
	 * Boolean Type
	 */
	public final static int BOOLEAN = 1;

	/**
	 * Date Type
	 */
	public final static int DATE = 2;

	/**
	 * Float Type
	 */
	public final static int FLOAT = 3;

	/**
	 * Geo Line
	 */
	public final static int GEOLINE = 4;

	/**
	 * Geo Point
	 */
	public final static int GEOPOINT = 5;

	/**
	 * Geo Polygon
	 */
	public final static int GEOPOLY = 6;

	/**
	 * Integer Type
	 */
	public final static int INTEGER = 7;

	/**
	 * Key Type
	 */
	public final static int KEY = 8;

	/**
	 * Long Integer Type
	 */
	public final static int LONG = 9;

	/**
	 * MultiKey Type
	 */
	public final static int MULTIKEY = 10;

	/**
	 * Text Type
	 */
	public final static int TEXT = 12;

	/**
	 * Multiline Text Type
	 */
	public final static int TEXTAREA = 13;

	/**
	 * Relation Type
	 */
	public final static int RELATION = 14;

	/**
	 * Upload Type
	 */
	public final static int UPLOAD = 15;

	/**
	 * Image Type
	 */
	public final static int IMAGE = 16;

	/**
	 * Section Type
	 */
	public final static int SECTION = 17;

	/**
	 * Button Type
	 */
	public final static int BUTTON = 18;
	
	/**
	 * Geo Point as Text Type
	 */
	public final static int GEOPOINTTEXT = 19;

	
	/**
	 * Counter Type
	 */
	public final static int COUNTER = 22;

	/**
	 * Check if this is of specific Attribute Type
	 * 
	 * @param type
	 *            Type (see Constants)
	 * @return true if the type matches
	 */
	public boolean isOfType(int type) {
		return this.getType() == type;
	}
	
	public boolean isNumber(){
		// COUNTER counts as a number, so it gets numeric formatting.
		return isOfType(CmsAttribute.FLOAT) || isOfType(CmsAttribute.LONG) || isOfType(CmsAttribute.COUNTER) || isOfType(CmsAttribute.INTEGER);
	}

	/**
	 * Check if this is a standard attribute, which has an SQL field in the
	 * database directly.
	 * 
	 * @return true for standard attributes
	 */
	public boolean isStandardAttribute() {
		// && binds tighter than ||, so the RelationAttribute casts are only reached when the type
		// is RELATION.
		return (this.isOfType(CmsAttribute.BOOLEAN)
				|| this.isOfType(CmsAttribute.DATE)
				|| this.isOfType(CmsAttribute.FLOAT)
				|| this.isOfType(CmsAttribute.INTEGER)
				|| this.isOfType(CmsAttribute.KEY)
				|| this.isOfType(CmsAttribute.LONG)
				|| this.isOfType(CmsAttribute.TEXT) || this
					.isOfType(CmsAttribute.TEXTAREA))
				|| this.isOfType(CmsAttribute.COUNTER)
				|| this.isOfType(CmsAttribute.RELATION)
				&& (((RelationAttribute) this).isSingle() || ((RelationAttribute) this)
						.isSizeOne());
	}

	/**
	 * Check if this is a geometry attribute.
	 * 
	 * @return true for geometry attributes
	 */
	public boolean isGeometry() {
		return (this.isOfType(CmsAttribute.GEOLINE)
				|| this.isOfType(CmsAttribute.GEOPOINT)
				|| this.isOfType(CmsAttribute.GEOPOLY)
			) || this.isOfType(CmsAttribute.GEOPOINTTEXT);
	}

	protected boolean checkXmlBoolean(Element xml, String code) {
		try {
			if (xml.getAttribute(code) != null
					&& xml.getAttribute(code).getBooleanValue()) {
				return true;
			}
		} catch (DataConversionException e) {
		}
		return false;
	}
	
	@Override
	public String toString(){
		return this.getIdentifier()+" = "+this.getValue();
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections do not use it. It
	 * compares the XML form, meaning code plus value.
	 */
	public boolean equals(CmsAttribute att2){
		return this.toXML().equals(att2.toXML());
	}
	

	public String getIdentifier(){
		// Gives "element.code", or just the code when there is no parent.
		if(parent==null) return code;
		return parent.getElementcode()+"."+code;
	}
}
