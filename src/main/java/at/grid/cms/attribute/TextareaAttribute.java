/*
 * Multi-line text attribute that keeps TextAttribute's value storage and view logic. It replaces
 * only the edit widget and turns newlines into <br> in the view. The definition's optional
 * "format" attribute is stored, and the size is forced to zero.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * An attribute for multi-line text values
 */
public class TextareaAttribute extends TextAttribute {

	private String format = "html";
	
	public TextareaAttribute(final CmsApplication app, final CmsElement parent,
			final Element xml) throws DataConversionException {
		super(app, parent, xml);
		if (xml.getAttribute("format")!=null) {
			this.format = xml.getAttributeValue("format");
		}
		// Runs after super() has read any size from the XML, so that setting is always replaced
		// with 0.
		this.size = 0;
	}

	public int getType() {
		return 13;
	}

	/**
	 * Returns the attribute as an html view, line breaks become &lt;br&gt;
	 * 
	 * @param js
	 *            javascript for the view
	 * @return the requested view as html-String
	 */
	protected String getHTMLview(String js) {
		// The parent escapes first, so the inserted <br> tags stay intact; a password attribute
		// yields "***" with no newlines.
		return super.getHTMLview(js).replace("\n","<br>");
	}

	protected String getHTMLedit(String name, String js) {
		StringBuffer html = new StringBuffer();
		html.append("<textarea id=\"cms_"+name+"\" name=\"" + name + "\" ");
		html.append("cols=\"40\" rows=\"5\">");
		html.append(escapeHtml(this.getValue()));
		html.append("</textarea>");
		return html.toString();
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
}
