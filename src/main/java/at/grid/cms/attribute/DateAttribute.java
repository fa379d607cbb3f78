/*
 * Holds one optional date for a CMS element and converts it between form text, a display string
 * and a database value. Form text goes through setValue(String), which picks a parse pattern and
 * then falls back through a fixed list of formats. Records load through setValue(DataRecord).
 * getValue formats with the configured pattern in the application time zone. A null value means
 * unset, and copyFrom and setDate store their own Date copy.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.util.Date;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class DateAttribute extends CmsAttribute {
  /**
   * Null means unset; isSet, hasValue and getValue all test this field.
   */
  private Date                   value;
  /**
   * Pattern taken from the XML "format" attribute, or Util.DATETIME_READ when that attribute is
   * missing; getValue, checkValue and the first parse attempt in setValue(String) use it.
   */
  private String                 format;

  public DateAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
    super(app, parent, xml);
    format = xml.getAttributeValue("format");
    if (format == null) format = Util.DATETIME_READ;
  }

  public void copyFrom(CmsAttribute att) {
    // att must be a DateAttribute because of the cast; copying the time keeps the two attributes
    // from sharing one mutable Date.
    value = (att.hasValue() ? new Date(((DateAttribute) att).getDate().getTime()) : null);
  }

  public String getValue() {
    return (value == null ? "" : Util.formatDate(value, format, app.getTimeZone()));
  }

  public String getDatabaseValue() {
    return Util.toSqlString(value, app.getTimeZone());
  }

  public void setDate(java.util.Date dt) {
    if (dt == null) value = null;
    else value = new Date(dt.getTime());
  }

  public java.util.Date getDate() {
    // Returns the stored Date itself, not a copy, so a caller that changes it changes this
    // attribute.
    return value;
  }

  public boolean isSet() {
    return (value != null);
  }

  public boolean hasValue() {
    return isSet();
  }

  public void setValue(String v) {
    // Null or empty text clears the date without logging anything.
    if ((v == null) || ("".equals(v))) {
      value = null;
      return;
    }

    boolean foundFormat = false;
    String dateFormat = format;

    // a two-digit year after the second dot selects the short date format
    String[] datesplit = v.split("\\.");
    // For example "1.2.24" splits into three parts whose last has two characters, so the short
    // pattern is used; "1.2.2024" has a four-character year and keeps the configured pattern.
    if (datesplit.length == 3 && datesplit[2].length() < 3) {
      dateFormat = Util.DATE_READ_SHORT;
    }

    // first try the default format
    try {
      value = Util.parseDate(v, dateFormat, app.getTimeZone());
      foundFormat = true;
    } catch (Exception e) {
      // failed to parse - volontarily empty
      value = null;
    }

    // The fallback formats are tried in order and the first that parses wins; if none parses,
    // value stays null and only a warning is logged.
    if (!foundFormat) {
      // try other formats
      String formats[] = { Util.DATE_READ_SHORT, Util.DATE_READ, Util.DATE_ISO, Util.DATE_FILE, Util.DATETIME_READ,
          Util.DATETIME_ISO, Util.DATETIME_FILE };
      for (String f : formats) {
        try {
          value = Util.parseDate(v, f, app.getTimeZone());
          foundFormat = true;
          break;
        } catch (Exception e) {
          // failed to parse - volontarily empty
          value = null;
        }
      }

      if (!foundFormat)
        getApplication().getLogger().log(Level.WARNING, "Invalid date '" + v + "', impossible to parse");
    }

  }

  public void setValue(DataRecord rs, boolean loadfull) {
    // The column name is the parent's element code followed directly by this attribute's code.
    value = rs.getDate(parent.getElementcode() + code, app.getTimeZone());
  }

  public boolean checkValue(String value) {
    try {
      // Only the configured pattern is tried here, not the short-year or fallback patterns that
      // setValue(String) uses.
      Util.parseDate(value, format, app.getTimeZone());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void clear() {
    value = null;
  }

  @Override
  protected String getHTMLedit(String name, String js) {
    String id = "cms_" + name;

    StringBuilder html = new StringBuilder();
    html.append("<input class=\"date\" id=\"").append(id).append("\" name=\"").append(name).append("\" ");
    html.append("type=\"text\" ");
    // An unset date renders as an empty value attribute.
    html.append("value=\"").append(getValue()).append("\" />");
    return html.toString();
  }

  @Override
  public int getType() {
    return 2;
  }

  private String getOptionsOfDatepicker(String currentLanguage) {

    if ("de".equals(currentLanguage))
      return "{dateFormat: 'dd.mm.yy' ,"
          + "monthNames: ['Jänner','Februar','März','April','Mai','Juni','Juli','August','September','Oktober',"
          + "'November','Dezember'],dayNamesMin: ['So', 'Mo', 'Di', 'Mi', 'Do', 'Fr', 'Sa']}";

    return "";
  }

}
