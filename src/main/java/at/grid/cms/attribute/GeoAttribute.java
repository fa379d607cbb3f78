/*
 * Abstract base for geo attributes that marks itself virtual and takes no value of its own. Both
 * setValue overloads and clear do nothing, checkValue accepts any text, and getDatabaseValue
 * returns null. Editing shows the same markup as viewing.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.DataConversionException;
import org.jdom.Element;

public abstract class GeoAttribute extends CmsAttribute {

  /**
   * Constructor: GeoAttribute
   */
  public GeoAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
    super(app, parent, xml);
    // Set in the constructor, so every subclass is virtual from construction on.
    setVirtual(true);
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#getDatabaseValue()
   */
  @Override
  public String getDatabaseValue() {
    // Returns a Java null, not the SQL text "null" that the numeric attributes in this package
    // return.
    return null;
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#setValue(java.lang.String)
   */
  @Override
  public void setValue(String value) { /* emtpy */
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#setValue(at.grid.cms.storage.DataRecord, boolean)
   */
  @Override
  public void setValue(DataRecord rs, boolean loadfull) { /* empty */
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#checkValue(java.lang.String)
   */
  @Override
  public boolean checkValue(String value) {
    // Any text passes because setValue(String) discards it anyway.
    return true;
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#clear()
   */
  @Override
  public void clear() { /* empty */
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#isGeoAttribute()
   */
  @Override
  public boolean isGeoAttribute() {
    return true;
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#getHTMLedit(java.lang.String, java.lang.String)
   */
  @Override
  protected String getHTMLedit(String name, String js) {
    // The edit form is the view form; the field name is not used.
    return getHTMLview(js);
  }

}
