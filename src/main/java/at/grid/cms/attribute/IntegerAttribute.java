/*
 * Holds one optional int for a CMS element, filled from form text or a data record, and written
 * out as text, a SQL literal or a text input. An optional DecimalFormat from the XML "format"
 * attribute affects only getFormattedValue. Null means unset, and getIntValue and getValueAsInt
 * both turn that into 0.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.text.DecimalFormat;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class IntegerAttribute extends CmsAttribute {
  private Integer       value;
  /**
   * Stays null when no pattern is configured; a malformed pattern makes the DecimalFormat
   * constructor throw, so construction fails.
   */
  private DecimalFormat format = null;

  public IntegerAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
    super(app, parent, xml);

    String f = xml.getAttributeValue("format");
    if (f != null)
      format = new DecimalFormat(f);
  }

  public void copyFrom(CmsAttribute att) {
    // att must be an IntegerAttribute; sharing the immutable Integer is enough for a copy.
    value = ((IntegerAttribute) att).value;
  }

  public void setValue(int v) {
    value = v;
  }

  public String getValue() {
    return (value == null ? "" : Integer.toString(value));
  }

  @Override
  public String getFormattedValue() {
    // With a pattern such as "#,##0" the value 1234 formats with grouping; an unset value gives an
    // empty string.
    if (format != null)
      return (value == null ? "" : format.format(value));
    return super.getFormattedValue();
  }

  public int getIntValue() {
    if (value == null)
      return 0;

    return value.intValue();
  }

  public int getValueAsInt() {
    if (value == null)
      return 0;

    return value.intValue();
  }

  public String getDatabaseValue() {
    // Unset becomes the SQL literal null.
    if (value == null)
      return "null";

    return getValue();
  }

  public void setValue(String value) {
    // Only the empty string clears directly; null falls through to parseInt, which throws, so the
    // value is cleared and the exception logged.
    if ("".equals(value)) {
      this.value = null;
      return;
    }

    try {
      // Text outside the int range, such as "3000000000", fails here and also ends as null with a
      // severe log entry.
      this.value = Integer.parseInt(value);
    } catch (Exception e) {
      this.value = null;
      getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public void setValue(DataRecord rs, boolean loadfull) {
    // The column name is the parent's element code followed by this attribute's code.
    value = rs.getInt(parent.getElementcode() + code);
  }

  public boolean checkValue(String value) {
    try {
      Long.parseLong(value);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public boolean hasValue() {
    return (value != null);
  }

  public void clear() {
    value = null;
  }

  @Override
  protected String getHTMLedit(String name, String js) {
    StringBuffer html = new StringBuffer();
    html.append("<input id=\"cms_" + name + "\" name=\"" + name + "\" ");
    html.append("type=\"text\" ");
    html.append("value=\"" + getValue() + "\" />");
    return html.toString();
  }

  @Override
  public int getType() {
    return 7;
  }
}
