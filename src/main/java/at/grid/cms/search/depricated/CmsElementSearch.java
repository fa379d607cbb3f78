/*
 * Builds SQL WHERE fragments for one element type and adds them to CmsSearchCore's attribute list.
 * The constructor creates an element without an id, which is used to look up attribute definitions
 * and the table name. Each addAttributeSearch call validates the operator and the attribute. It
 * then renders a fragment chosen by the attribute's type, escapes or number-parses the value, and
 * records the attribute code as a search column. Fragments accumulate in call order.
 */
package at.grid.cms.search.depricated;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.SearchResult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class CmsElementSearch extends CmsSearchCore
{
	/**
	 * The trimmed, upper-cased operator is checked against this list, so " like " passes; the
	 * operator text is then inserted into the SQL exactly as given.
	 */
	private static final List<String> COMPARATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=", "LIKE", "NOT LIKE", "ILIKE");
	/**
	 * Template element that is used only for attribute lookup and for the table name.
	 */
	CmsElement ele;
	
	public CmsElementSearch(CmsApplication app, String elementtype, CmsUser u)
	{
		super(app,u);
		ele=app.createElementWithoutId(elementtype,u);
		
		// Default sort is title, ascending, via setSortfield.
		setSortfield("title");
	}
	
	@Override
	public void setElementtypes(String elementtypes)
	{
		
	}
	
	public void addAttributeIsNullSearch(String att, boolean isnull)
	{
		CmsAttribute a=ele.getAttribute(att);
		if (a==null) {throw new IllegalArgumentException("Unknown attribute '"+att+"' for elementtype "+ele.getElementcode());}

		// Uses the attribute code itself as the column name, not the attribute's field, and
		// registers no search column; att "price" with isnull false gives "<table>.price IS NOT
		// NULL ".
		attributeSearch.add(ele.getTablename()+"."+att+" IS "+(isnull?"":"NOT ")+"NULL ");

	}
	public void addAttributeSearch(String att, String val)
	{
		addAttributeSearch(att,val,"=",false);
	}

	public void addAttributeSearch(String att, String val, String compare)
	{
		addAttributeSearch(att,val,compare,false);
	}

	public void addAttributeSearch(String att, String val, String compare, boolean exact)
	{
		addAttributeSearch(att,val,compare,exact,false);
	}

	public void addAttributeSearch(String att, String val, String compare, boolean exact, boolean orNull)
	{
		// A null or empty value adds no condition and returns before the operator is checked.
		if (val==null || "".equals(val)) { return; }
		// A null operator fails here with a NullPointerException.
		if (!COMPARATORS.contains(compare.trim().toUpperCase())) {throw new IllegalArgumentException("Unknown compare operator '"+compare+"'");}

		String wheresql="";

		CmsAttribute a=ele.getAttribute(att);
		if (a==null) {throw new IllegalArgumentException("Unknown attribute '"+att+"' for elementtype "+ele.getElementcode());}
		// text attributes: case-insensitive substring match unless exact
		if (a.isOfType(12) || a.isOfType(13))
		{
			if (exact)
			{
				wheresql=ele.getTablename()+"."+a.getField()+" "+compare+" '"+val.replace("'", "''")+"'";
			}
			else
			{
				if ("=".equals(compare))
				{
					// A non-exact "=" becomes a case-insensitive substring match: the value
					// O'Brien gives LOWER(<table>.<field>) LIKE '%o''brien%'.
					wheresql="LOWER("+ele.getTablename()+"."+a.getField()+") LIKE '%"+val.toLowerCase().replace("'", "''")+"%'";
				}
				else
				{
					// Other operators keep the % wrapping, so "<>" compares against '%value%'
					// literally unless the operator is a LIKE variant.
					wheresql="LOWER("+ele.getTablename()+"."+a.getField()+") "+compare+" '%"+val.toLowerCase().replace("'", "''")+"%'";

				}
			}
			// The parentheses keep the OR bound to this one fragment.
			if (orNull) {wheresql="("+wheresql+" OR "+ele.getTablename()+"."+a.getField()+" IS NULL)";}
		}
		else if (a.isOfType(8))
		{
			// sqlNumber normalises the value, so " 1e3 " is written as 1000 and a non-number
			// throws before any fragment is stored.
			wheresql=ele.getTablename()+"."+a.getField()+" "+compare+" "+sqlNumber(val);
			if (orNull) {wheresql="("+wheresql+" OR "+ele.getTablename()+"."+a.getField()+" IS NULL)";}
		}
		else if (a.isOfType(10))
		{
			String t = ((MultikeyAttribute)a).getTableName();
			// Matches elements that have a row in tkey<t>rel whose id<t> column compares true
			// against the number; orNull is not applied in this branch.
			wheresql = "tdtaelement.idelement IN (SELECT idelement FROM tkey"+t+"rel WHERE id"+t+" "+compare+" "+sqlNumber(val)+" )";

		}
		else if (a.isOfType(14) && !((RelationAttribute)a).isSingle())
		{
			// Only attributes that are not single take this branch; single ones fall through to
			// the quoted-or-number branch at the end.
			String t = ((RelationAttribute)a).getTableName();
			if (((RelationAttribute)a).getDirection()==RelationAttribute.FROM_TO) // normal
			{
				// With FROM_TO the element is the source, so elementfrom is selected where
				// elementto matches; the other direction swaps the two columns. The relation code
				// is compared as a quoted literal.
				wheresql = "tdtaelement.idelement IN (SELECT elementfrom FROM "+t+" WHERE elementto "+compare+" "+sqlNumber(val)+" AND relationcode='"+((RelationAttribute)a).getRelationcode()+"')";
			}
			else
			{
				wheresql = "tdtaelement.idelement IN (SELECT elementto FROM "+t+" WHERE elementfrom "+compare+" "+sqlNumber(val)+" AND relationcode='"+((RelationAttribute)a).getRelationcode()+"')";
			}
		}
		else if (a.isOfType(1))
		{
			boolean check=false;
			// Only t, true, yes and ok, in any case, count as true; any other value, such as "no"
			// or "1", is false. The operator is ignored in this branch.
			if ("t".equalsIgnoreCase(val) || "true".equalsIgnoreCase(val) || "yes".equalsIgnoreCase(val) || "ok".equalsIgnoreCase(val))
			{
				check=true;
			}
			if (check)
			{
				wheresql=ele.getTablename()+"."+a.getField();
				if (orNull) {wheresql="("+wheresql+" OR "+ele.getTablename()+"."+a.getField()+" IS NULL)";}
			}
			else
			{
				// In the false case with exact false, "no" gives "(not <table>.<field> or
				// <table>.<field> IS NULL)"; exact true without orNull drops the NULL test.
				wheresql="(not "+ele.getTablename()+"."+a.getField();
				if (!exact || (orNull)) {wheresql+=" or "+ele.getTablename()+"."+a.getField()+" IS NULL";}
				wheresql+=")";
			}
		}
		else
		{
			// isSqlQuoted decides between a quoted literal with doubled quotes and a parsed
			// number.
			if (a.isSqlQuoted()) {val = "'" + val.replace("'", "''") + "'";} else {val = sqlNumber(val);}
			wheresql=ele.getTablename()+"."+a.getField()+" "+compare+" "+val;
			if (orNull) {wheresql="("+wheresql+" OR "+ele.getTablename()+"."+a.getField()+" IS NULL)";}
		}

		attributeSearch.add(wheresql);
		// Records the code so that getAttributeCodes includes it.
		addSearchCol(att);
	}

	/**
	 * Unquoted values are numbers; anything else throws NumberFormatException.
	 */
	private static String sqlNumber(String val)
	{
		// Trimming first lets " 42 " parse; toPlainString writes 1E+3 as 1000 instead of using
		// exponent notation.
		return new BigDecimal(val.trim()).toPlainString();
	}

	public CmsElement getElement()
	{
		return ele;
	}

	@Override
	protected SearchResult runSearch()
	{

		return null;
	}



}
