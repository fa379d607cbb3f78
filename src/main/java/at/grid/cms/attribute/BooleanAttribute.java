/*
 * Keeps a yes/no attribute value and moves it between user input, the database and an HTML
 * checkbox. The value is false until set, and hasValue is always true, so an unset flag counts as
 * false.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class BooleanAttribute extends CmsAttribute {

	private boolean value = false;

	public BooleanAttribute(CmsApplication app, CmsElement parent, Element xml)
			throws DataConversionException {
		super(app, parent, xml);
	}

	@Override
	public void copyFrom(CmsAttribute att) {
		value = ((BooleanAttribute) att).value;
	}

	@Override
	public String getValue() {
		// setValue(String) reads "X" as true and "" as false, so this value goes back through it
		// unchanged.
		return value ? "X" : "";
	}

	@Override
	public String getDatabaseValue() {
		// A storage class whose name ends in DerbyDatastorage gets 't' or 'f'; every other storage
		// gets 'true' or 'false'. Both forms include the single quotes.
		String dbvalue = null;
		if (app.getDatastorage().getClass().getName()
				.endsWith("DerbyDatastorage")) {
			dbvalue = "'" + (value ? "t" : "f") + "'";
		} else {
			dbvalue = "'" + (value ? "true" : "false") + "'";
		}
		return dbvalue;
	}

	@Override
	public boolean hasValue() {
		return true;
	}

	public boolean isSet() {
		return value;
	}

	@Override
	public void clear() {
		value = false;
	}

	@Override
	public void setValue(String value) {
		// null, the empty string, false, f and no, in any case, give false; anything else,
		// including X, gives true.
		if (value == null || "".equals(value)
				|| "false".equalsIgnoreCase(value) || "f".equalsIgnoreCase(value)
				|| "no".equalsIgnoreCase(value))
			this.value = false;
		else
			this.value = true;
	}

	public void setValue(boolean f) {
		this.value = f;
	}

	@Override
	public void setValue(DataRecord rs, boolean loadfull) {
		try {
			if (app.getDatastorage().getClass().getName()
					.endsWith("DerbyDatastorage")) {
				// The column name is the element code followed by the attribute code. A value
				// other than t or f leaves the field unchanged. A null column throws, and the
				// catch below sets false and logs the error.
				String dbvalue = rs.getString(parent.getElementcode() + code);
				if (dbvalue.equalsIgnoreCase("f")) {
					value = false;
				} else if (dbvalue.equalsIgnoreCase("t")) {
					value = true;
				}
			} else {
				value = rs.getBoolean(parent.getElementcode() + code, false);
			}
		} catch (Exception e) {
			value = false;
			getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
	}

	@Override
	public boolean checkValue(String value) {
		return true;
	}

	@Override
	protected String getHTMLedit(String name, String js) {
		StringBuffer html = new StringBuffer();
		// An unchecked checkbox sends nothing with the form, so this hidden companion field, name
		// plus _checkbox with value yes, is always submitted next to it.
		html.append("<input type=\"hidden\" name=\"" + name
				+ "_checkbox\" value=\"yes\"> ");
		html.append("<input type=\"checkbox\" id=\"cms_" + name
				+ "\" name=\"" + name + "\" ");

		if (value)
			html.append("checked=\"checked\"");

		html.append("/>");
		return html.toString();
	}


	@Override
	public int getType() {
		return CmsAttribute.BOOLEAN;
	}
}
