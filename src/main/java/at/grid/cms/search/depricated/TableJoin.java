/*
 * Describes one SQL join and renders it with getJoin. A join has a type string; a joined table or
 * subquery with an optional alias; the field matched in it; and the reference alias and field it
 * is matched to. An optional extra condition can be ANDed into the ON clause. Select fields and
 * their aliases are only collected here for callers to read; getJoin does not emit them.
 */
package at.grid.cms.search.depricated;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableJoin
{
	
	public static final String LEFT_JOIN = "LEFT";
	public static final String INNER_JOIN = "INNER";
	public static final String RIGHT_JOIN = "RIGHT";

	
	/**
	 * Fields in insertion order; duplicates are allowed.
	 */
	List<String> fields;
	/**
	 * One alias per field; a later alias for the same field replaces the earlier one.
	 */
	Map<String, String> aliases;
	
	String joinsql;
	String reftable;
	String reftablealias;
	String jointable;
	String jointablealias;
	String reffield;
	String joinfield;
	String jointype;
	String condition;
	
	public TableJoin(String type, String reftable, String reffield, String jointable, String joinfield)
	{
		// The reference alias equals the table name; there is no join alias and no subquery.
		this(type,reftable,reftable,reffield,jointable,null,joinfield,null);
	}
	
	public TableJoin(String type, String refsql, String reftable, String reffield, String jointable, String joinfield)
	{
		// The first string becomes the subquery; with no alias, the jointable name serves as the
		// subquery's alias in getJoin.
		this(type,reftable,reftable,reffield,jointable,null,joinfield,refsql);
	}

	public TableJoin(String type, String reftable, String refalias, String reffield, String jointable, String joinalias, String joinfield, String joinsql) {
		this.joinsql = joinsql;
		this.reffield = reffield;
		this.reftable = reftable;
		this.joinfield = joinfield;
		this.jointable = jointable;
		this.jointablealias = joinalias;
		this.reftablealias  = refalias;
		this.jointype = type;
		fields = new ArrayList<>();
		aliases = new HashMap<>();
	}
	
	
	/**
	 * add a field to the select
	 * @param field name of field (no alias needed)
	 */
	public void addSelectField(String field)
	{
		fields.add(field);
	}
	
	/**
	 * 
	 * @param field name of field
	 * @param alias alias for field name
	 */
	public void addSelectField(String field, String alias)
	{
		fields.add(field);
		aliases.put(field, alias);
	}
	
	public List<String> getFields()
	{
		return fields;
	}
	public boolean hasAlias(String field)
	{
		return aliases.containsKey(field);
	}
	
	public String getAlias(String field)
	{
		return aliases.get(field);
	}
	
	public String getJointableAlias()
	{
		// Falls back to the table name so that the ON clause has a name to use.
		if (jointablealias==null)
		{
			return jointable;
		}
		else
		{
			return jointablealias;
		}
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getJoin()
	{
		StringBuffer sb = new StringBuffer(" ");
		sb.append(jointype);
		sb.append(" JOIN ");
		// Example: LEFT, jointable x, joinfield id and reference tdtaelement.idelement, with no
		// alias or subquery, give " LEFT JOIN x ON (x.id = tdtaelement.idelement) ".
		if (joinsql != null) {sb.append("("+joinsql+") AS ");}
		// a subquery is named by the alias
		sb.append(joinsql != null ? getJointableAlias() : jointable);
		// A subquery has already received its AS above, so the alias is added here only for a
		// plain table.
		if (jointablealias!=null && joinsql == null)
		{
			sb.append(" AS "+jointablealias);
		}
		sb.append(" ON (");
		sb.append(getJointableAlias());
		sb.append(".");
		sb.append(joinfield);
		sb.append(" = ");
		sb.append(reftablealias);
		sb.append(".");
		sb.append(reffield);
		if (condition!=null)
		{
			sb.append(" AND "+condition);
		}
		sb.append(") ");
		
		return sb.toString();
		
	}
	
	
	
}
