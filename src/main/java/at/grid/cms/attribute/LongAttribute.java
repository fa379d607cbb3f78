/*
 * Holds one optional long for a CMS element, filled from form text or a data record, and written
 * out as text, as a SQL literal or as a text input. Null means unset; getLong maps it to 0.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class LongAttribute extends CmsAttribute {
  private Long value;

  public LongAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
    super(app, parent, xml);
  }

  public void copyFrom(CmsAttribute att) {
    value = ((LongAttribute) att).value;
  }

  public String getValue() {
    return (value == null ? "" : value.toString());
  }

  public String getDatabaseValue() {
    // For example, with hasDbreference() true a value of 0 is written as null, while without it 0
    // is written as "0".
    if ((value == null) || (hasDbreference() && (value == 0)))
      return "null";

    return getValue();
  }

  public void setValue(long value) {
    this.value = value;
  }

  public long getLong() {
    if (value == null)
      return 0;

    return value;
  }

  public void setValue(String value) {
    // Only the empty string clears directly; null reaches parseLong, which throws, so the value is
    // cleared and only the message is logged, without a stack trace.
    if ("".equals(value)) {
      this.value = null;
      return;
    }

    try {
      this.value = Long.parseLong(value);
    } catch (Exception e) {
      this.value = null;
      app.getLogger().severe(e.getMessage());
    }
  }

  public void setValue(DataRecord rs, boolean loadfull) {
    // The column name is the parent's element code followed by the attribute code, and null is
    // passed as the default.
    value = rs.getLong(parent.getElementcode() + code, null);
  }

  public boolean checkValue(String value) {
    try {
      // Accepts any text that fits a long; null or non-numeric text gives false.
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
    return 9;
  }
}
