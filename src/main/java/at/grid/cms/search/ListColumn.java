/*
 * Describes one column of a search result list: which record fields it draws on, an HTML template
 * line with {field} placeholders, and optional extras such as checkboxes, buttons, images, element
 * links, row colours and a summary cell. It is configured through constructors and chainable
 * setters that return this. getHead then builds the header text from resource texts and sort
 * links, getContent fills the template for one DataRecord, and calculateSummaryOfField reduces a
 * whole result list. Header texts, icon URLs and element titles all come through the owning
 * AbstractWebSearch, so it must be set before those methods run.
 */
package at.grid.cms.search;

import at.grid.cms.storage.DataRecord;

import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ListColumn {

	/**
	 * Button kinds stored in buttontype; zero means no button, since hasButton tests buttontype >
	 * 0.
	 */
	public static final int BUTTON_ADD = 1;
	public static final int BUTTON_EDIT = 2;
	public static final int BUTTON_ADD_OR_EDIT = 3;
	public static final int BUTTON_ACTION = 4;

	/**
	 * the fields which are used for the list (comma separated)
	 */
	public String field = null;

	/**
	 * list template line
	 */
	String template = null;

	/**
	 * define the alignment, default: LEFT
	 */
	String align = "LEFT";

	/**
	 * if != null output a checkbox and use this value as checkbox field name
	 */
	String checkbox = null;

	/**
	 * link this field with another field
	 */
	HashMap<String, String> link = null;

	/**
	 * URL wraps the field as HREF
	 */
	boolean href = false;

	/**
	 * Set by setSumField and setCountField; calculateSummaryOfField checks the sum first, so a
	 * column with fields and both settings yields only the sum.
	 */
	String sumField = null;
	String countField = null;
	String sumFieldTitle = null;
	String countFieldTitle = null;

	/**
	 * templates whose content is a comma separated list of related element ids
	 */
	ArrayList<String> relationFields = new ArrayList<String>();

	/**
	 * fields whose header gets no sort link
	 */
	ArrayList<String> noSort = new ArrayList<String>();

	/**
	 * if >= 0 show an image in this field, with the given width if > 0
	 */
	int imagewidth = -1;

	/**
	 * give the columns datatype for correct formating, if 0 try to format from
	 * database meta-data
	 */
	int datatype = 0;

	/**
	 * use this background color for even and odd lines
	 */
	String bgColor1 = null;
	String bgColor2 = null;

	/**
	 * Returned by visibleForExport; action button columns force it to false.
	 */
	boolean outputVisibility = false;

	/**
	 * Owning search, used for resource texts, the user's locale, sort links, the resource URL and
	 * element titles.
	 */
	AbstractWebSearch aws = null;

	String header = null;
	int buttontype = 0;
	String elementtype = null;
	String javascript = null;
	String attributes = null;
	String linkfield = null;
	/**
	 * When set, overrides any NumberFormat passed into getContent.
	 */
	NumberFormat format = null;
	String dateFormat = null;

	public ListColumn(String field, String template, AbstractWebSearch aws) {
		this.field = field;
		this.template = template;
		this.aws = aws;
	}

	/**
	 * size goes to imagewidth, so 0 shows an image without a width and any negative value shows no
	 * image.
	 */
	public ListColumn(String field, String template, int size,
			AbstractWebSearch aws, boolean outputVisibility) {
		this.field = field;
		this.template = template;
		this.imagewidth = size;
		this.outputVisibility = outputVisibility;
		this.aws = aws;
	}

	public ListColumn(String field, String template, String name,
			AbstractWebSearch aws) {
		this.field = field;
		this.template = template;
		checkbox = name;
		this.aws = aws;
	}

	/**
	 * The id field is put first, so idfield meta_id with otherfields title gives the field list
	 * meta_id,title; datatype is fixed to Types.OTHER, so getContent prints every field as a plain
	 * string instead of asking the record for its type.
	 */
	public ListColumn(int buttontype, String idfield, String otherfields,
			String elementtype, String template, String js, String attributes,
			AbstractWebSearch aws) {
		this.buttontype = buttontype;
		this.template = template;
		this.linkfield = idfield;
		this.field = idfield + "," + otherfields;
		this.elementtype = elementtype;
		this.javascript = js;
		this.attributes = attributes;
		this.datatype = Types.OTHER;
		this.aws = aws;
	}

	/**
	 * Builds a button that calls buttonAction on the given JavaScript object with the row's
	 * meta_id; getContent fills {meta_id}, and the empty header makes getHead look up a resource
	 * key ending in a dot.
	 */
	public static ListColumn createActionButton(String javacript,
			String jsmethod, String label, AbstractWebSearch aws) {

		ListColumn c = new ListColumn("meta_id", "", aws);
		c.linkfield = c.field;
		c.javascript = javacript;
		c.aws = aws;
		c.template = "<button style=\"float:right\" onclick=\"" + c.javascript
				+ ".buttonAction({meta_id},'"
				+ jsmethod + "')\">" + label + "</button>";

		c.outputVisibility = false;
		c.header = "";
		c.buttontype = ListColumn.BUTTON_ACTION;
		return c;
	}

	public void setDateFormat(String fmt) {
		dateFormat = fmt;
	}

	public ListColumn setHREF() {
		this.href = true;
		return this;
	}

	public String getAlign() {
		return align;
	}

	public ListColumn setAlign(String align) {
		this.align = align;
		return this;
	}

	public String getCheckboxName() {
		return checkbox;
	}

	public ListColumn setCheckbox(String checkbox) {
		this.checkbox = checkbox;
		return this;
	}

	public String getLink(String f) {
		if (link == null) {
			return null;
		}
		return link.get(f);
	}

	public ListColumn setLink(String f, String link) {
		if (this.link == null) {
			this.link = new HashMap<String, String>();
		}
		this.link.put(f, link);
		return this;
	}

	public ListColumn setBackgroundColor(String color1, String color2) {
		this.bgColor1 = color1;
		this.bgColor2 = color2;
		return this;
	}

	public ListColumn setBackgroundColor(String color1) {
		setBackgroundColor(color1, color1);
		return this;
	}

	/**
	 * Alternates by row index: with colours A and B, rows 0, 2 and 4 get A while rows 1 and 3 get
	 * B.
	 */
	public String getBackgroundColors(int count) {
		if (count % 2 == 0) {
			return bgColor1;
		} else {
			return bgColor2;
		}
	}

	public String getFirstBackgroundColor() {
		return bgColor1;
	}

	public String getSecondBackgroundColor() {
		return bgColor2;
	}

	/**
	 * Only the first colour is checked; the one-colour setter fills both.
	 */
	public boolean hasBackgroundColor() {
		return bgColor1 != null;
	}

	public ListColumn setDatatype(int type) {
		datatype = type;
		return this;
	}

	public int getDatatype() {
		return datatype;
	}

	public int getImageWidth() {
		return imagewidth;
	}

	public ListColumn setHeader(String h) {
		header = h;
		return this;
	}

	public String getHeader() {
		return header;
	}

	public int getButtonType() {
		return buttontype;
	}

	public String getElementtype() {
		return elementtype;
	}

	public String getAttributes() {
		return attributes;
	}

	public String getLinkfield() {
		return this.linkfield;
	}

	public boolean hasButton() {
		return buttontype > 0;
	}

	public boolean hasImage() {
		return imagewidth >= 0;
	}

	public boolean visibleForExport() {
		return outputVisibility;
	}

	public boolean hasImageWidth() {
		return imagewidth > 0;
	}

	public boolean hasCheckbox() {
		return checkbox != null;
	}

	public boolean hasLink(String f) {
		return link != null && link.containsKey(f);
	}

	/**
	 * return all database column names with information for this list column
	 */
	public String[] getFields() {
		// A null field list yields an empty array so callers can loop without a null check; split
		// keeps spaces, so "a, b" gives the field " b".
		if (field == null) {
			return new String[0];
		}
		return field.split(",");
	}

	/**
	 * check if this list column has any content or link or is a button
	 * 
	 * @param rec
	 *            the data record where to look for content or actions
	 */
	public boolean hasContent(DataRecord rec) {
		// Buttons always count as content; otherwise one non-empty field or one linked field is
		// enough.
		if (hasButton()) {
			return true;
		}
		for (String f : getFields()) {
			if (rec.isEmpty(f) == false || hasLink(f)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * return the title/head line for this column, optionally with sort links
	 */
	public String getHead(boolean withHTMLlink, boolean html) {

		// An explicit header bypasses the template: the text comes from the key app.list.<search
		// class simple name>.<header> in the user's locale.
		if (header != null) {
			return aws.getApplication().getResourceText(
					"app.list." + aws.getClass().getSimpleName() + "."
							+ header, aws.getUser().getCurrentLocale());
		}

		String t = template;
		// Image columns use just the bare placeholder; with html false they also lose the sort
		// link, while with html true the loop decides per field again.
		if (hasImage()) {
			withHTMLlink = false;
			t = "{" + field + "}";
		}
		for (String f : getFields()) {
			String replacetext = aws.getApplication().getResourceText(
					"app.list." + aws.getClass().getSimpleName() + "." + f,
					aws.getUser().getCurrentLocale());

			// With html set, the caller's withHTMLlink is ignored and each field is linked unless
			// registered through setNoSort.
			if (html) {
				withHTMLlink = !isNoSort(f);
			}

			// make a link from header column?
			if (withHTMLlink) {
				String sortlink = aws.getSortLink(f);
				replacetext = "<a href=\"" + sortlink + "\">" + replacetext
						+ "</a>";
			}

			// Each {field} placeholder becomes its localized title; placeholders for fields not in
			// the list stay as they are.
			t = t.replace("{" + f + "}", replacetext);
		}
		return t;
	}

	/**
	 * return one cell content for this column
	 * 
	 * @param rec
	 *            , the data record
	 */
	public String getContent(DataRecord rec, boolean withHTMLlink) {
		return getContent(rec, withHTMLlink, null);
	}

	public String getContent(DataRecord rec, boolean withHTMLlink,
			NumberFormat fmt) {
		String t = template;

		// A format set on the column wins over the one passed in.
		if (format != null) {
			fmt = format;
		}

		// Button columns swap the template for an icon: add creates a new element of elementtype
		// with the stored attributes, edit loads the row by its link field, and add-or-edit picks
		// add when the link field is empty.
		if (hasButton()) {
			String iconadd = "<img style=\"float:right\" onclick=\""
					+ javascript + ".create('" + getElementtype() + "','"
					+ getAttributes() + "','" + javascript + "')\" src=\""
					+ aws.getApplication().getResourceUrl()
					+ "buttons/ele_edit.gif\">";
			String iconedit = "<img style=\"float:right\" onclick=\""
					+ javascript + ".load({" + getLinkfield()
					+ "},'edit')\" src=\""
					+ aws.getApplication().getResourceUrl()
					+ "buttons/ele_edit.gif\">";

			if (getButtonType() == ListColumn.BUTTON_ADD) {
				t = iconadd;
			} else if (getButtonType() == ListColumn.BUTTON_EDIT) {
				t = iconedit;
			} else if (getButtonType() == ListColumn.BUTTON_ACTION) {
				// action buttons keep their template
			} else if (getButtonType() == ListColumn.BUTTON_ADD_OR_EDIT) {
				if (rec.isEmpty(getLinkfield())) {
					t = iconadd;
				} else {
					t = iconedit;
				}
			}
		}

		// Each field is formatted by its SQL type, escaped, optionally wrapped as a link, then
		// substituted into t.
		for (String f : getFields()) {
			String replacetext = "<unknown_type>";
			int type = Types.OTHER;
			// A datatype of 0 asks the record for each field's type; any other value applies to
			// every field of the column.
			if (datatype == 0) {
				type = rec.getDataType(f);
			} else {
				type = datatype;
			}

			// A set dateFormat replaces all three default patterns, so date, timestamp and time
			// fields in one column share it.
			if (type == Types.DATE) {
				replacetext = rec.getDateAsString(f,
						TimeZone.getDefault(),
						(dateFormat == null ? "dd.MM.yyyy" : dateFormat));
			} else if (type == Types.TIMESTAMP) {
				replacetext = rec.getDateAsString(f,
						TimeZone.getDefault(),
						(dateFormat == null ? "dd.MM.yyyy HH:mm" : dateFormat));
			} else if (type == Types.TIME) {
				replacetext = rec.getDateAsString(f,
						TimeZone.getDefault(), (dateFormat == null ? "HH:mm" : dateFormat));
			} else if (type == Types.BOOLEAN || type == Types.BIT) {
				// Booleans print X for true and nothing for false or a missing value.
				replacetext = rec.getBoolean(f, false) ? "X" : "";
			} else if (type == Types.INTEGER || type == Types.SMALLINT
					|| type == Types.BIGINT) {
				replacetext = rec.getString(f, "");
				if (!rec.isEmpty(f)) {
					// meta_id never goes through fmt, so ids are printed as plain digits without
					// grouping.
					if (fmt == null || "meta_id".equals(f)) {
						replacetext = Long.toString(rec.getInt(f));
					} else {
						replacetext = fmt.format(rec.getInt(f));
					}
				} else {
					replacetext = "";
				}

			} else if (type == Types.FLOAT || type == Types.DOUBLE
					|| type == Types.REAL || type == Types.DECIMAL
					|| type == Types.NUMERIC) {

				replacetext = rec.getString(f, "");
				if (!rec.isEmpty(f)) {
					if (fmt == null) {
						// Without a format the value passes through float, so it prints like 3.5
						// or 1.0E7 and keeps only float precision.
						replacetext = Float.toString(rec.getFloat(f));
					} else {
						replacetext = fmt.format(rec.getFloat(f));
					}
				} else {
					replacetext = "";
				}
			} else {
				replacetext = rec.getString(f, "");
			}

			// Escaping runs only for HTML output or href columns, and before the links below are
			// added so their markup is not escaped.
			if ((withHTMLlink || href) && replacetext != null) {
				replacetext = escapeHtml(replacetext);
			}

			// The link id comes from the field named in setLink; an empty id turns the cell into a
			// non-breaking space, and an empty value gets a localized no-title text so the link
			// still has a label.
			if (withHTMLlink && hasLink(f)) {
				String linkid = rec.get(getLink(f));
				if (!"".equals(linkid)) {

					if (replacetext == null || "".equals(replacetext)) {
						replacetext = aws.getApplication().getResourceText(
								"core.message.no_title",
								aws.getUser().getCurrentLocale());
					}

					replacetext = "<a onclick=\"gridelement.load(" + linkid
							+ ",'view','gridelement')\">" + replacetext + "</a>";
				} else {
					replacetext = "&nbsp;";
				}
			}
			// Only web addresses and values without a scheme become link targets.
			if (href && String.valueOf(replacetext).matches("(?i)(https?|ftp|mailto):.*|[^:]*")) {
				// The same escaped text serves as link target and label, opening in a window named
				// _new.
				replacetext = "<a target=\"_new\" href=\"" + replacetext + "\">"
						+ replacetext + "</a>";
			}

			// relationFields holds template strings, so this fires when the current template
			// equals one passed to setRelationField; the cell becomes one link per comma-separated
			// id labelled with the escaped element title, so 4,7 gives two links separated by
			// <br>, and each id must parse as a long.
			if (relationFields.contains(t)) {
				t = "";
				String[] ids = replacetext.split(",");
				if (!ids[0].equals("")) {
					for (String id : ids) {
						t += "<a onclick=\"gridelement.load(" + id
								+ ",'view','gridelement')\">"
								+ escapeHtml(aws.getApplication().getDatastorage()
										.getElementTitle(Long.parseLong(id)))
								+ "</a><br>";
					}
				}
			} else {
				t = t.replace("{" + f + "}", replacetext);
			}
		}
		return t;
	}

	/**
	 * return the image id for this result set
	 * 
	 * @param rec
	 */
	public long getImageId(DataRecord rec) {
		// Uses the value of the last listed field and parses it as a long; an empty value or a
		// column without fields makes the parse throw NumberFormatException.
		String id = null;
		for (String f : getFields()) {
			id = rec.getString(f, "");
		}
		return Long.parseLong(id);
	}

	/**
	 * col is compared against the template in getContent, not against a field name.
	 */
	public void setRelationField(String col) {
		relationFields.add(col);
	}

	public ListColumn setNoSort(String noSort) {
		this.noSort.add(noSort);
		return this;
	}

	private boolean isNoSort(String f) {
		return this.noSort.contains(f);
	}

	/**
	 * Replaces the five HTML-special characters with entities; null passes through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public ListColumn setSumField(String field, String title) {
		sumField = field;
		sumFieldTitle = title;
		return this;
	}

	/**
	 * The sum adds each record's float value of the first field, skipping nulls, and returns right
	 * after that field, so values 1.5, null and 2 give 3.5. An empty title shows the number alone
	 * in the user's locale; otherwise title and number use the default locale. Counting uses the
	 * number of records, and with neither setting the cell is a dash.
	 */
	public String calculateSummaryOfField(List<DataRecord> result) {

		if (sumField != null) {
			double sum = 0;
			for (String f : getFields()) {
				for (DataRecord r : result) {
					Float s = r.getFloat(f);
					if (s != null) {
						sum += s;
					}
				}
				if ("".equals(sumFieldTitle)) {
					return "" + NumberFormat.getNumberInstance(aws.getUser().getCurrentLocale()).format(sum);
				} else {
					return sumFieldTitle + " " +  NumberFormat.getNumberInstance().format(sum);
				}
			}
		}
		if (countField != null) {
			if ("".equals(countFieldTitle)) {
				return "" + NumberFormat.getNumberInstance().format(result.size());
			} else {
				return countFieldTitle + " " + NumberFormat.getNumberInstance().format(result.size());
			}
		}

		return "-";

	}

	public ListColumn setCountField(String field, String title) {
		countField = field;
		countFieldTitle = title;
		return this;
	}

	public ListColumn setNumberFormat(NumberFormat fmt) {
		format = fmt;
		return this;
	}

}
