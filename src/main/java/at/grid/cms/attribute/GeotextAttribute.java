/*
 * Abstract base for geotext attributes, built like GeoAttribute: it is marked virtual, ignores
 * input through both setValue overloads and clear, and accepts any text in checkValue.
 * getDatabaseValue returns null, and editing reuses the view markup.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import org.jdom.DataConversionException;
import org.jdom.Element;

public abstract class GeotextAttribute extends CmsAttribute {

  private final static int SIZE = 750;

  /**
   * Constructor: GeotextAttribute
   */
  public GeotextAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
    super(app, parent, xml);
    // Done in the constructor, so each subclass instance is virtual before any other call.
    setVirtual(true);
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#getDatabaseValue()
   */
  @Override
  public String getDatabaseValue() {
    // A Java null rather than the SQL literal "null" that the numeric attributes produce.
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
    // Always true, since a value passed to setValue(String) is dropped.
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
    // Edit markup equals view markup and ignores the name parameter.
    return getHTMLview(js);
  }

}
