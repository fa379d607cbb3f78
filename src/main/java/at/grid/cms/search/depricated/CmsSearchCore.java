/*
 * Holds the shared state of a search and turns its result into HTML or rows. Callers set criteria
 * (element types, freetext, sort, an id list, WHERE fragments, joins) and display columns, then
 * call search(). search() delegates to the subclass's runSearch, caches the SearchResult and
 * copies its SQL. Rendering, size, row navigation and the result accessors read that cached
 * result, so they need search() to have run; some of them return empty or null values when it has
 * not. Columns and headers default to meta_title/meta_summary and Title/Summary until the first
 * column is added.
 */
package at.grid.cms.search.depricated;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CmsSearchCore extends CmsSearch
{
	public static final int ASCENDING=1;
	public static final int DESCENDING=2;
	
	/**
	 * Null means no free-text term; setFreetext(String) maps "" to null.
	 */
	String freetext=null;
	boolean freetextExact=false;
	int sortdirection=ASCENDING;
	String whereClause="";
	
	
	
	
	/**
	 * Copied from the last non-null result in search(); stays null until then.
	 */
	String sql=null;
	/**
	 * WHERE fragments built by subclasses, kept in the order they were added.
	 */
	ArrayList<String> attributeSearch=new ArrayList<>();
	/**
	 * Comma-separated element ids; null means no id limit is set.
	 */
	String ids=null;
	
	int rowPointer=0;
	
	/**
	 * Attribute codes used in conditions; the list is created on first use and is null until then.
	 */
	private ArrayList<String> searchcols=null;
	/**
	 * Display column codes; created together with tablecolheaders so that the two lists stay
	 * index-aligned.
	 */
	private ArrayList<String> tablecols=null;
	/**
	 * Maps a display column to the row field whose value becomes the element id in that cell's
	 * link.
	 */
	HashMap<String, String> tablecolref = new HashMap<String, String>();
	List<TableJoin> tablejoins = new ArrayList<TableJoin>();
	
	String elementtypes[] = null;
	SearchResult searchresult;

	public static final int FORMAT_TABLE=1;
	public static final int FORMAT_LIST=2;
	/**
	 * FORMAT_TABLE or FORMAT_LIST; any other value makes toHtml log an error and return an empty
	 * string.
	 */
	int outputformat;

	
	private ArrayList<String> tablecolheaders=null;
	
	/**
	 * Adds a leading icon column to table output.
	 */
	boolean showIcon=true;
	

	public CmsSearchCore(CmsApplication app, CmsUser u)
	{
		super(app,u);
		this.outputformat=FORMAT_TABLE;
	}
	
	@Override
	public CmsApplication getApplication()
	{
		return app;
	}
	
	@Override
	public CmsUser getUser()
	{
		return user;
	}
	
	@Override
	public void setElementtypes(String elementtypes)
	{
		// A null argument keeps the current types. Parts are not trimmed, so "a, b" gives "a" and
		// " b".
		if (elementtypes!=null)
		{
			this.elementtypes=elementtypes.split(",");
		}
	}
	
	@Override
	public void setElementtypes(Set<String> elementtypes)
	{
		// The array is sized from the set and filled in the set's iteration order.
		this.elementtypes=new String[elementtypes.size()];
		Iterator<String> it = elementtypes.iterator();
		for (int ii=0;ii<this.elementtypes.length;ii++)
		{
			this.elementtypes[ii]=it.next();
		}
	}
		
	public String[] getElementtypes()
	{
		return elementtypes;
	}	

	public void setFreetext(String t)
	{
		// An empty string maps to null; the two-argument overload stores "" as given.
		if ("".equals(t))
		{
			freetext=null;
		}
		else
		{
			freetext=t;
		}
	}
	
	public void setFreetext(String t, boolean exact)
	{
		this.freetext=t;
		this.freetextExact=exact;
	}
	
	public String getFreetext()
	{
		return freetext;
	}

	
	public void setFreetextExact(boolean exact)
	{
		this.freetextExact=exact;
	}
	
	public boolean getFreetextExact()
	{
		return freetextExact;
	}

	
	public void setSortfield(String f)
	{
		// Writes the sort field inherited from CmsSearch and resets the direction to ascending.
		this.sort=f;
		this.sortdirection=ASCENDING;
	}
	
	public void setSortfield(String f, int direction)
	{
		this.sort=f;
		this.sortdirection=direction;
	}
	
	public String getSortfield()
	{
		return sort;
	}
	
	public int getSortdirection()
	{
		return sortdirection;
	}
	
	public void setWhereClause(String s)
	{
		whereClause = s;
	}
	
	public String getWhereClause()
	{
		return whereClause;
	}
	
	
	/**
	 * Limit search to provided ElementIds
	 * 
	 * @param ids List of ElementIds (comma separated)
	 */
	public void setIds(String ids)
	{
		// Null or empty input leaves any earlier id list in place.
		if (ids==null || "".equals(ids)) {return;}
		this.ids=ids;
	}
	
	public void setIds(List<Long> ids)
	{
		// Joins the ids with commas, so [3, 7] gives "3,7"; an empty list yields "", which the
		// string overload ignores.
		StringBuffer sb = new StringBuffer();
		boolean first=true;
		for (long id :ids)
		{
			if (!first) {sb.append(",");}
			first=false;
			sb.append(id);
		}
		setIds(sb.toString());
	}
	
	public String getIds() { return ids; }
	
	public void setOutputFormat(int format)
	{
		outputformat=format;
	}
	
	/**
	 * 
	 * @param format list or table
	 */
	public void setOutputFormat(String format)
	{
		// Only "list", in any case, picks the list view; null or any other text falls back to the
		// table view.
		if ("list".equalsIgnoreCase(format))
		{
			setOutputFormat(FORMAT_LIST);
		}
		else
		{
			setOutputFormat(FORMAT_TABLE);
		}
	}
	
	public void addTableCol(String c)
	{
		addTableCol(c,c);
	}

	public void addTableCols(String cols)
	{
		for (String c :cols.split(","))
		{
		addTableCol(c);
		}
	}

	public void addTableCol(String c, String h)
	{
		if (tablecols==null)
		{
			tablecols = new ArrayList<String>();
			tablecolheaders = new ArrayList<String>();
		}
		tablecols.add(c);
		tablecolheaders.add(h);
	}
	
	public void setTableCols(String tc)
	{
		// Appends in the same way as addTableCols; columns added earlier are kept.
		String cols[] = tc.split(",");
		for (String c : cols)
		{
			addTableCol(c);
		}
	}
	
	public void addTableColReference(String col, String field)
	{
		tablecolref.put(col, field);
	}
	

	public void setTableColReference(String refs)
	{
		String cols[] = refs.split(",");
		for (String col : cols)
		{
			// Each entry has the form column:field, for example "title:meta_id"; entries without a
			// colon are skipped and any parts after the second are ignored.
			String def[] = col.split(":");
				if (def.length>1)
				{
					addTableColReference(def[0],def[1]);
				}
		}
	}

	protected void addSearchCol(String c)
	{
		if (searchcols==null)
		{
			searchcols = new ArrayList<String>();
		}
		// Duplicates are kept.
		searchcols.add(c);
	}
	
	public void addTableJoin(TableJoin j)
	{
		tablejoins.add(j);
	}
	
	public void addRelationJoin(RelationAttribute att, String relationtable, String fields)
	{
		String f1,f2;
		// Chooses which end of the relation row matches this element: with FROM_TO the element is
		// elementfrom and the related element is elementto; otherwise the two are reversed.
		if (att.getDirection()==RelationAttribute.FROM_TO)
		{
			f1="elementfrom";
			f2="elementto";
		}
		else
		{
			f1="elementto";
			f2="elementfrom";
		}
		
		// First join: the relation table, aliased t_<code>, matched on t_<code>.f1 =
		// tdtaelement.idelement.
		TableJoin j = new TableJoin(TableJoin.LEFT_JOIN,"tdtaelement","tdtaelement","idelement",att.getTableName(),"t_"+att.getRelationcode(),f1,null);

		j.setCondition("t_"+att.getRelationcode() + ".relationcode = '"+att.getRelationcode()+"'"); // NOT idrelationcode!!!!!
		addTableJoin(j);

		// The second join refers to the first join's alias, so it must be added after it:
		// relationtable.idelement = t_<code>.f2. Each field is selected as <code>_<field>, so code
		// parent with field title gives parent_title.
		j = new TableJoin(TableJoin.LEFT_JOIN,j.getJointableAlias(),f2,relationtable,"idelement");
		String flds[] = fields.split(",");
		for (String f : flds)
		{
			j.addSelectField(f, att.getRelationcode()+ "_"+f);
		}
		addTableJoin(j);

		
	}
	
	public List<TableJoin> getTableJoins()
	{
		return tablejoins;
	}
	
	public void setShowIcon(boolean flg)
	{
		showIcon=flg;
	}
	
	public void setShowIcon(String flg)
	{
		showIcon="yes".equalsIgnoreCase(flg);
	}
	
	
	public String[] getTableCols()
	{
		// Without added columns the defaults are returned; they are not stored, so getTableColList
		// still returns null.
		if (tablecols==null)
		{
			String tc[] = new String[2];
			tc[0]="meta_title";
			tc[1]="meta_summary";
			return tc;
		}
		return tablecols.toArray(new String[]{});
	}
	
	public List<String> getTableColList()
	{
		return tablecols;
	}
	
	public List<String> getSearchColList()
	{
		return searchcols;
	}
	
	/**
	 * Returns all Codes of attributes that are needed to run this search
	 * - table cols
	 * - search cols
	 */
	public List<String> getAttributeCodes()
	{
		List<String> lst = new ArrayList<String>();
		// Uses the raw lists, so the default columns are not included; table columns come first
		// and duplicates stay.
		if (this.getTableColList()!=null)
		{
			lst.addAll(this.getTableColList());
		}
		if (this.getSearchColList()!=null)
		{
			lst.addAll(this.getSearchColList());
		}
		
		return lst;
	}
	
	public String[] getTableColHeaders()
	{
		// Headers follow the same default rule as getTableCols and line up with those columns by
		// index.
		if (tablecolheaders==null)
		{
			String tc[] = new String[2];
			tc[0]="Title";
			tc[1]="Summary";
			return tc;
		}
		return tablecolheaders.toArray(new String[]{});						
	}
	
	public boolean hasTableCol(String c)
	{		
		// Includes the default columns when none were added.
		return Arrays.asList(getTableCols()).contains(c);
	}	
	
	public ArrayList<String> getAttributeSearch()
	{
		return attributeSearch;
	}
	

	@Override
	protected abstract SearchResult runSearch();
	
	@Override
	public SearchResult search()
	{
		// A null result leaves the sql of any earlier run unchanged.
		searchresult=runSearch();
		
		if (searchresult!=null)
		{
			sql=searchresult.getSql();
		}
					
		return searchresult;
	}
	

	public String toHtml(String js)
	{
		// Logs a warning and returns an empty string when search() has not run.
		if (searchresult==null)
		{
			Logger.getLogger(getClass().getName()).log(Level.WARNING,"Search not executed");				
			return "";
		}
		if (outputformat==FORMAT_TABLE)
		{
			return toHtmlTable(js);
		}
		if (outputformat==FORMAT_LIST)
		{
			return toHtmlList(js);
		}
		Logger.getLogger(getClass().getName()).log(Level.SEVERE,"Unknown output format: "+outputformat);				
		return "";
	}
	
	private String toHtmlTable(String js)
	{
				
		String img =app.getResourceUrl();
		
		String[] cols=getTableCols();
		boolean even=false;
		String bkg="";
		// The colspan of the count row also covers the icon column: two columns plus the icon
		// gives 3.
		int countCols = cols.length;
		if (showIcon) {countCols++;}

		StringBuffer htmlbody=new StringBuffer();
		htmlbody.append("<tbody>");
		// The body is built first and closes the table; the header, which needs only countCols and
		// the result size, is built afterwards, and the body is appended after it.
		for (DataRecord row : searchresult.getResult())
		{
			// Rows alternate with a grey background, starting with an unshaded first row.
			if (even)
			{
				bkg=" background: #DDDDDD;";
			}
			else
			{
				bkg="";
			}

			htmlbody.append("\n<tr id=\"cms.search."+row.get("meta_id")+"\" style=\"border-top: 1px solid black;"+bkg+"\">");
			if (showIcon)
			{
				htmlbody.append("<td valign=\"top\"><img onclick=\""+js+".showElement("+row.get("meta_id")+",'view')\" src=\""+img+"buttons/ele_view.gif\"></td>");
			}
			for (String col : cols)
			{
				htmlbody.append("<td valign=\"top\">");
				// Referenced columns become links whose showElement call takes the id from the
				// mapped field instead of meta_id.
				if (tablecolref.containsKey(col))
				{
					htmlbody.append("<a style=\"cursor: pointer\" onclick=\""+js+".showElement("+row.get(tablecolref.get(col))+",'view')\">");				
					htmlbody.append(CmsApplication.escapeHtml(row.get(col)));
					htmlbody.append("</a>");				
				}
				else
				{
					htmlbody.append(CmsApplication.escapeHtml(row.get(col)));
				}
				htmlbody.append("</td>");				
			}
			htmlbody.append("</tr>");

			
			even=!even;
			
		}		
		htmlbody.append("</tbody>");

		htmlbody.append("</table>");
		
		// Add header to table
		
		StringBuffer html = new StringBuffer();
		html.append("<table width=\"100%\" cellpadding=\"3\" cellspacing=\"0\" rules=\"rows\">");
		html.append("<thead>");
		html.append("<tr style=\"background: #BBBBBB; border-top: 2px solid black;\">");
		html.append("<td colspan=\""+countCols+"\">");
		html.append("Anzahl Suchergebnisse: "+searchresult.size());
		html.append("</td>");
		html.append("</tr>");		
		
		html.append("<tr style=\"background: #BBBBBB; border-bottom: 2px solid black;\">");
		if (showIcon)
		{
			html.append("<td>&nbsp;</td>");
		}
		for (String head : getTableColHeaders())
		{
			html.append("<td valign=\"top\">");
			html.append(CmsApplication.escapeHtml(head));
			html.append("</td>");			
		}		
		html.append("</tr>");		
		html.append("</thead>");

		html.append(htmlbody);
		
		return html.toString();
	
	}

	private String toHtmlList(String js)
	{
				
		app.getResourceUrl();
		
		String[] cols=getTableCols();
		// Falls back to meta_id as the title when the column list is empty; with the default
		// columns, meta_title is the title and meta_summary is the text.
		String titleCol="meta_id";
		String textCol=null;
		if (cols.length>0)
		{
			titleCol=cols[0];
		}
		if (cols.length>1)
		{
			textCol=cols[1];
		}
		
		boolean even=false;
		String bkg;

		StringBuffer html = new StringBuffer();
		html.append("<table width=\"100%\" cellpadding=\"3\" cellspacing=\"0\" border=\"0\">");

		html.append("<thead>");
		html.append("<tr style=\"background: #BBBBBB; border-top: 2px solid black;\">");
		html.append("<td>");
		html.append("Anzahl Suchergebnisse: "+searchresult.size());
		html.append("</td>");
		html.append("</tr>");				
		html.append("</thead>");

		html.append("<tbody>");
		for (DataRecord row : searchresult.getResult())
		{
			if (even)
			{
				bkg=" background: #DDDDDD;";
			}
			else
			{
				bkg="";
			}
			html.append("\n<tr id=\"cms.search."+row.get("meta_id")+"\" style=\"border-top: 1px solid black;"+bkg+"\"><td>");
			
			html.append("<p style=\"font-weight: bold; cursor: pointer; margin: 5px 0px;"+bkg+"\"><a onclick=\""+js+".showElement("+row.get("meta_id")+",'view')\">");
			html.append(CmsApplication.escapeHtml(row.get(titleCol))+"</a></p>");
			// The text paragraph is skipped when there is no second column or when its value is
			// null or empty.
			if (textCol!=null && row.get(textCol)!=null && !"".equals(row.get(textCol)))
			{
				html.append("<p style=\"margin: 5px 15px;"+bkg+"\">"+CmsApplication.escapeHtml(row.get(textCol))+"</p>");
			}
			html.append("</td></tr>");
			
			even=!even;			
		}
		html.append("</tbody>");

		html.append("</table>");
		
		return html.toString();
	
	}

	
	
	/**
	 * Needs search() to have run; values and labels are passed through escapeHtml, and includeNone
	 * puts an empty-valued "-" option first.
	 */
	public String toHtmlSelect(String name, String id, String valueField, String contentField, boolean includeNone)
	{
		StringBuffer html = new StringBuffer();
		html.append("<select name=\""+name+"\" id=\""+id+"\">");
		if (includeNone)
		{
			html.append("<option value=\"\">-</option>");
		}
		
		for (DataRecord row : searchresult.getResult())
		{
			html.append("<option value=\""+CmsApplication.escapeHtml(row.get(valueField))+"\">"+CmsApplication.escapeHtml(row.get(contentField))+"</option>");
		}
		
		html.append("</select>");

		
		return html.toString();
		
	}

	@Override
	public String getSql()
	{
		return sql;
	}
	
	public int size()
	{
		// Needs search() to have run; unlike getResult, it does no null check.
		return this.searchresult.size();
	}
	
	public DataRecord nextRow()
	{
		// The cursor lives in SearchResult; returns null before search() or when no row is left in
		// that direction.
		if (searchresult==null) {return null;}
		if (searchresult.hasNextRow())
		{
			return searchresult.nextRow();
		}
		return null;	
		
		
	}
	
	public DataRecord previousRow()
	{
		if (searchresult==null) {return null;}
		if (searchresult.hasPreviousRow())
		{
			return searchresult.previousRow();
		}
		return null;	
		
		
	}
	
	
	public boolean hasNextRow()
	{
		if (searchresult==null) {return false;}
		return searchresult.hasNextRow();
	}

	public boolean hasPreviousRow()
	{
		if (searchresult==null) {return false;}
		return searchresult.hasPreviousRow();
	}

	public List<DataRecord> getResult()
	{
		// Returns an empty list before search(), whereas getResultIds returns null.
		if (searchresult==null) {return new ArrayList<DataRecord>();}
		return this.searchresult.getResult();
	}
	
	public SearchResult getResultTable()
	{
		return this.searchresult;
	}

	public ArrayList<Long> getResultIds()
	{
		if (searchresult==null) {return null;}
		return this.searchresult.getResultIds();
	}
	
	public List<CmsElementSummary> getResultAsElementSummary()
	{
		ArrayList<CmsElementSummary> resultlist = new ArrayList<CmsElementSummary>();
		// Wraps each record in order; the list is empty before search().
		for (DataRecord rec : getResult())
		{
			resultlist.add(new CmsElementSummary(this.getApplication(),rec));
		}
		return resultlist;
	}
	
}
