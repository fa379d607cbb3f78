/*
 * Counts as a value only when the underlying long is greater than zero. Editing shows the plain
 * view, so users never enter it directly.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class CounterAttribute extends LongAttribute {

	public CounterAttribute(CmsApplication app, CmsElement parent, Element xml)
			throws DataConversionException {
		super(app, parent, xml);
	}

	@Override
	public int getType() {
		return CmsAttribute.COUNTER;
	}

	@Override
	public boolean hasValue(){
		return super.hasValue() && getLong() > 0;
	}
	
	@Override
	protected String getHTMLedit(String name, String js) {
		return getHTMLview(js);
	}
}
