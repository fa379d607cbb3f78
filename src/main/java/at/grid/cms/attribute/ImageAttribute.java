/*
 * Shows the items of an upload attribute as HTML image tags and reports type code 16.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class ImageAttribute extends UploadAttribute {

  public ImageAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
    super(app, parent, xml);
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#getValue()
   */
  @Override
  public String getValue() {
    StringBuffer result = new StringBuffer();
    // Adds one img tag per item, with its URL built from the servlet URL plus "element"; an
    // attribute with no items yields an empty string.
    for (UploadItem item : items) {
      result.append("<img src=\"" + item.getUrl(app.getServletUrl() + "element") + "\">");
    }
    return result.toString();
  }

  /**
   * @see at.grid.cms.attribute.CmsAttribute#getType()
   */
  @Override
  public int getType() {
    return 16;
  }

}
