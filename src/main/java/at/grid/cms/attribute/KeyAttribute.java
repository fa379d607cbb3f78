/*
 * Links a CMS element to one entry of a keytable, keeping both the numeric id and its term text.
 * The table is chosen by the XML "table" attribute. Input arrives as an id, a term, a JDOM element
 * or a data record. id -1 with an empty term means unset, and hasValue tests only id >= 0. Term
 * lookups when a term is set use the element's language, while lookups by id, listing and
 * rendering use the current user's language.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class KeyAttribute extends CmsAttribute {
  /**
   * Negative means unset; clear sets -1, but setValueByTerm can keep any negative id the table
   * lookup returns.
   */
  private long      id;
  /**
   * Term text shown to users; it is empty whenever the attribute is unset.
   */
  private String    value;
  private Keytable  tbl;

  public KeyAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
    super(app, parent, xml);
    String tablename = xml.getAttributeValue("table");
    // Resolved once when the attribute is built; every lookup, listing and select rendering uses
    // this table.
    tbl = app.getKeytable(tablename);
    id = -1;
    value = "";
  }

  public Keytable getKeytable() {
    return this.tbl;
  }

  public void copyFrom(CmsAttribute att) {
    value = ((KeyAttribute) att).value;
    // Copies both fields without any table lookup, so the term stays in whatever language the
    // source used.
    id = ((KeyAttribute) att).id;
  }

  public String getValue() {
    return value;
  }

  public long getId() {
    return id;
  }

  public String getDatabaseValue() {
    // An unset key becomes the SQL literal null.
    if (id < 0)
      return "null";
    return Long.toString(id);
  }

  public String getTableCode() {
    return tbl.getCode();
  }

  public void setValue(String value) {
    try {
      if (value != null && !"".equals(value)) {
        // Numeric text is taken as an id; other text is a term, which is added to the table when
        // it is unknown.
        if (Util.isNumber(value)) {
          setValue(Long.parseLong(value));
        } else {
          Keytable keytable = getKeytable();
          long id = keytable.getIdByTerm(value, getParent().getLang());
          if (id < 0) {
            id = keytable.createNewId();
            keytable.addTerm(id, getParent().getLang(), value);
            keytable.save();
            // the new term exists in the element language only, which setValue(long) does not check
            this.id = id;
            this.value = value;
          } else {
            setValue(id);
          }
        }

      } else {
        clear();
      }
    } catch (Exception e) {
      // Any failure while looking up, creating or saving a term leaves the attribute unset and
      // logs it.
      clear();
      getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public void setTerm(String value, boolean createNew) {
    try {
      if (value != null && !"".equals(value)) {

        Keytable keytable = getKeytable();
        long id = keytable.getIdByTerm(value, getParent().getLang());
        if (id < 0) {
          // With createNew false an unknown term leaves id and value unchanged instead of clearing
          // them.
          if (createNew) {
            id = keytable.createNewId();
            keytable.addTerm(id, getParent().getLang(), value);
            keytable.save();
            // the new term exists in the element language only, which setValue(long) does not check
            this.id = id;
            this.value = value;
          }
        } else {
          setValue(id);
        }
      } else {
        clear();
      }
    } catch (Exception e) {
      clear();
      getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public void setValue(Element jdom) {
    if (jdom == null) {
      clear();
    } else if (jdom.getAttribute("id") != null) {
      try {
        setValue(jdom.getAttribute("id").getLongValue());
      } catch (DataConversionException ex) {
        clear();
        getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
      }
    } else {
      // Without an id the text is matched as a term in the current user's language, and no new
      // term is created.
      setValueByTerm(jdom.getText());
    }
  }

  // ids unknown to the keytable leave the current value unchanged
  public void setValue(long v) {
    try {
      if (v < 0) {
        clear();
      } else if (tbl.hasId(v, parent.getCurrentUser().getCurrentLanguage())) {
        id = v;
        value = tbl.getTerm(id, parent.getCurrentUser().getCurrentLanguage());
      }
    } catch (Exception e) {
      clear();
      getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
    }
  }

  public void setValueByTerm(String term) {
    // Uses the current user's language, not the element language that setValue(String) uses.
    setValueByTerm(term, parent.getCurrentUser().getCurrentLanguage());
  }

  public void setValueByTerm(String term, String lang) {
    if (term == null) {
      id = -1;
      value = "";
      getApplication().getLogger().log(Level.SEVERE,
        getCode() + " : term is 'null', setting ID to -1 and value to ''");
    } else {
      try {
        // The term is stored first and blanked again when the table returns a negative id, so an
        // unknown term ends with an empty value.
        value = term;
        id = tbl.getIdByTerm(term, lang);
        if (id < 0) {
          value = "";
        }
      } catch (Exception e) {
        id = -1;
        value = "";
        getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
      }
    }
  }

  public void setValue(DataRecord rs, boolean loadfull) {
    // The column is "id" followed by the element code and attribute code; a missing value defaults
    // to -1.
    id = rs.getLong("id" + parent.getElementcode() + code, (long) -1);
    if (id >= 0)
      value = tbl.getTerm(id, parent.getCurrentUser().getCurrentLanguage());
    else {
      id = -1;
      value = "";
    }
  }

  public boolean checkValue(String value) {
    try {
      // Non-numeric or null text makes parseLong throw, so the result is false; numeric text must
      // also exist in the table for the current language.
      return tbl.hasId(Long.parseLong(value), parent.getCurrentUser().getCurrentLanguage());
    } catch (Exception e) {
      return false;
    }
  }

  public boolean hasValue() {
    return id >= 0;
  }

  public void clear() {
    value = "";
    id = -1;
  }

  public ArrayList<KeytableRecord> getTableValues() {
    return tbl.toList(parent.getCurrentUser().getCurrentLanguage());
  }

  public KeytableRecord[] getTableValuesArray() {
    ArrayList<KeytableRecord> values = tbl.toList(parent.getCurrentUser().getCurrentLanguage());

    KeytableRecord[] tags = new KeytableRecord[values.size()];
    // Copies the list into an array of the same size, in list order.
    for (int ii = 0; ii <= (tags.length - 1); ii++) {
      tags[ii] = values.get(ii);
    }
    return tags;
  }

  @Override
  public int getType() {
    return 8;
  }

  @Override
  protected String getHTMLedit(String name, String js) {
    StringBuffer html = new StringBuffer();
    // The select is named after the field, gets the id "cms_" plus that name, and preselects the
    // stored id; the last argument is true only when the attribute is not required.
    html.append(tbl.toHTMLselect("cms_" + name, name, 1, id,
      parent.getCurrentUser().getCurrentLanguage(), false, !isRequired()));
    return html.toString();
  }

  @Override
  public Element toJDOMElement() {
    // For example id 5 with term "Wien" gives text "Wien" and id="5"; an unset key gives empty
    // text and id="-1".
    return new Element(code).setText(getValue()).setAttribute("id", Long.toString(getId()));
  }
}
