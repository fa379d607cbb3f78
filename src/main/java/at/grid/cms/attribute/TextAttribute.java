package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Cms text attribute, implementing single-line text values
 */
public class TextAttribute extends CmsAttribute {

	protected int size = 250;
	private String value;

	private boolean password;

	/**
	 * Creates an attribute from a Cms shadow xml definition and an application
	 * instance
	 * 
	 * @param app
	 *            The parent Cms application
	 * @param xml
	 *            The xml definition
	 * @throws org.jdom.DataConversionException
	 *             If size is not a valid number
	 */
	public TextAttribute(final CmsApplication app, final CmsElement parent,
			final Element xml) throws DataConversionException {
		super(app, parent, xml);
		if (xml.getAttribute("size") != null)
			this.size = xml.getAttribute("size").getIntValue();
		this.password = checkXmlBoolean(xml,"password");
	}

	public void copyFrom(CmsAttribute att) {
		this.value = ((TextAttribute) att).value;
	}

	public String getValue() {
		return ( value == null ? "" : value );
	}

	public String getDatabaseValue() {
		return Util.toSqlString(value);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValue(DataRecord rs, boolean loadfull) {
		this.value = rs.getString(this.parent.getElementcode() + this.code);
	}
	
	public boolean checkValue(String value) {
		return true;
	}
	
	public boolean hasValue() {
		return (value != null && !"".equals(value));
	}
	
	public void clear() {
		value=null;
	}	
	
	public boolean isPassword() {
		return this.password;
	}

	/**
	 * Returns the attribute as an html view
	 * 
	 * @param js
	 *            javascript for the view
	 * @return the requested view as html-String
	 */
	protected String getHTMLview(String js) {
		if (isPassword()) return "***";
		if (hasLink())
			return "<a target=\"_new\" href=\""+getLink() + "\">" + escapeHtml(getValue()) + "</a>";
		return escapeHtml(getValue());
	}

	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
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

	protected String getHTMLedit(String name, String js) {
		StringBuilder html = new StringBuilder();
		html.append("<input id=\"cms_"+name+"\" name=\"").append(name).append("\" ");
		html.append("type=\"").append(isPassword() ? "password" : "text").append("\" size=\"45\" ");
		html.append("value=\"").append(escapeHtml(isPassword() ? "" : this.getValue())).append("\" />");
		return html.toString();
	}


	public int getType() {
		return 12;
	}
	
	public int getSize() {
		return this.size;
	}
}
