/*
 * Holds one optional float for a CMS element, filled from form text or a data record, and written
 * out as text, as a SQL literal or as a plain text input. Null means unset; getFloatValue maps
 * unset to 0, so only hasValue tells unset from zero.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class FloatAttribute extends CmsAttribute {
  private Float value;

  public FloatAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
    super(app, parent, xml);
  }

  public void copyFrom(CmsAttribute att) {
    // att must be a FloatAttribute; the Float object can be shared because Float is immutable.
    value = ((FloatAttribute) att).value;
  }

  public String getValue() {
    return (value == null ? "" : value.toString());
  }

  public String getDatabaseValue() {
    // An unset value becomes the SQL literal null instead of an empty string.
    if (value == null)
      return "null";

    return getValue();
  }

  public void setValue(float f) {
    this.value = f;
  }

  public float getFloatValue() {
    if (value == null)
      return 0;

    return value.floatValue();
  }

  public void setValue(String value) {
    // Null or empty text clears the value; unparsable text such as "1,5" also clears it and is
    // logged as severe.
    if (("".equals(value)) || (value == null)) {
      this.value = null;
      return;
    }

    try {
      this.value = Float.parseFloat(value);
    } catch (Exception e) {
      this.value = null;
      getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public void setValue(DataRecord rs, boolean loadfull) {
    value = rs.getFloat(parent.getElementcode() + code);
  }

  public boolean checkValue(String value) {
    try {
      // A null argument throws a NullPointerException here and so also yields false.
      Float.parseFloat(value);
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
    return 3;
  }
}
