package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * The section attributes are virtual attributes which are used to label attributes
 */
public class SectionAttribute extends CmsAttribute {

	String text=null;
		
	/**
	 * Creates an attribute from a Cms shadow xml definition
	 * and an application instance
	 *
	 * @param app The parent Cms application
	 * @param xml The xml definition
	 */
	public SectionAttribute(final CmsApplication app, final CmsElement parent,final Element xml)
		throws DataConversionException {
		super(app, parent, xml);
		this.setVirtual(true);
	}

	public void copyFrom(CmsAttribute att) {
	}

	public String getValue() {
		return ( text==null ? "" : text );
	}

	public String getDatabaseValue() {
		return "";
	}

	public boolean checkValue(String value) {
		return true;
	}
	
	public void setValue(String value) {
			text = value;
	}

	public void setValue(DataRecord rs, boolean loadfull) {
	}
	
	public boolean hasValue() {
		return true;
	}

	public void clear() {
	}

	protected String getHTMLedit(String name, String js) {
		return "";
	}
	
	public String toHTMLview(String style, String js) {
		StringBuffer html = new StringBuffer();

		if (text==null) {
			html.append("<tr><td colspan=\"2\" valign=\"top\" class=\"grid_ele_section\">");
			html.append(this.getLabel());
			html.append("</td></tr>");
		} else {
			html.append("<tr><td valign=\"top\" class=\"grid_ele_section\">");
			html.append(this.getLabel());
			html.append("</td><td valign=\"top\" class=\"grid_ele_section\">");
			html.append(this.getValue());
			html.append("</td></tr>");
		}

		return html.toString();
	}

	public String toHTMLedit(String style, String js) {
		return toHTMLview(style, null);
	}

	public int getType() {
		return 17;
	}
}
