/*
 * Renders a clickable button instead of holding data. It is marked virtual, and its value methods
 * either do nothing or return empty strings. Both view and edit HTML call a JavaScript
 * buttonAction handler with the element id and attribute code. The label comes from the XML
 * buttontext or from resource texts.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class ButtonAttribute extends CmsAttribute {

	String buttontext = null;

	public ButtonAttribute(CmsApplication app, CmsElement parent, Element xml)
			throws DataConversionException {
		super(app, parent, xml);
		setVirtual(true);
		buttontext = xml.getAttributeValue("buttontext");
	}

	@Override
	public void copyFrom(CmsAttribute att) {
	}

	@Override
	public String getValue() {
		return "";
	}

	@Override
	public String getDatabaseValue() {
		return "";
	}

	@Override
	public void setValue(String value) {
	}

	@Override
	public void setValue(DataRecord rs, boolean loadfull) {
	}

	@Override
	public boolean checkValue(String value) {
		return true;
	}

	@Override
	public boolean hasValue() {
		return true;
	}

	@Override
	public void clear() {
	}

	@Override
	public int getType() {
		return CmsAttribute.BUTTON;
	}

	public void setButtonText(String txt) {
		buttontext = txt;
	}

	public String getButtonText() {
		// Without explicit text, the label is looked up in the current user's locale:
		// core.attribute.meta.CODE.button for metadata attributes,
		// app.attribute.ELEMENT.CODE.button otherwise.
		if (buttontext != null && !"".equals(buttontext))
			return buttontext;
		if (metadata)
			return app.getResourceText(
					"core.attribute.meta." + getCode() + ".button",
					parent.getCurrentUser().getCurrentLocale());
		else
			return app.getResourceText(
					"app.attribute." + parent.getElementcode() + "."
							+ getCode() + ".button", parent.getCurrentUser()
							.getCurrentLocale());
	}

	@Override
	protected String getHTMLview(String js) {
		StringBuilder html = new StringBuilder();
		// For js "grid", element id 7 and code "run", the handler becomes
		// grid.buttonAction(7,'run', 'view'); the edit variant differs only in passing 'edit'.
		html.append("<button type=\"button\" onclick=\"").append(js).append(".buttonAction(")
		.append(parent.getId()).append(",'").append(getCode()).append("', 'view')\">");
		html.append(getButtonText());
		html.append("</button>");
		return html.toString();
	}

	@Override
	protected String getHTMLedit(String name, String js) {
		StringBuilder html = new StringBuilder();
		html.append("<button type=\"button\" onclick=\"").append(js).append(".buttonAction(")
		.append(parent.getId()).append(",'").append(getCode()).append("', 'edit')\">");
		html.append(getButtonText());
		html.append("</button>");
		return html.toString();
	}

}
