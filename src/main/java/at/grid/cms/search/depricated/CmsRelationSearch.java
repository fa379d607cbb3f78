/*
 * Holds the criteria for a relation search: a relation code, a source id string and an inverse
 * flag. All three are set in the constructor and can be changed through setters. The rest of the
 * search state, execution and output comes from CmsSearchCore.
 */
package at.grid.cms.search.depricated;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.SearchResult;

public class CmsRelationSearch extends CmsSearchCore
{
	String relationcode;
	String sourceids;
	boolean invers;

	public CmsRelationSearch(CmsApplication app, CmsUser u, String relationcode, String sourceids, boolean invers)
	{
		super(app,u);
		this.relationcode=relationcode;
		this.sourceids=sourceids;
		this.invers=invers;
	}

	public boolean isInvers()
	{
		return invers;
	}

	public void setInvers(boolean invers)
	{
		this.invers = invers;
	}

	public String getRelationcode()
	{
		return relationcode;
	}

	public void setRelationcode(String relationcode)
	{
		this.relationcode = relationcode;
	}

	public String getSourceids()
	{
		return sourceids;
	}

	public void setSourceids(String sourceids)
	{
		this.sourceids = sourceids;
	}

	@Override
	public void setElementtypes(String elementtypes)
	{

	}

	@Override
	protected SearchResult runSearch()
	{
		return null;
	}

}
