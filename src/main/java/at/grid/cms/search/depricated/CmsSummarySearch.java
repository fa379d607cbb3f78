/*
 * Search subclass that adds nothing beyond CmsSearchCore's shared state; it is created with an
 * application and a user.
 */
package at.grid.cms.search.depricated;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.SearchResult;

public class CmsSummarySearch extends CmsSearchCore
{

	public CmsSummarySearch(CmsApplication app, CmsUser u)
	{
		super(app,u);
	}

	@Override
	protected SearchResult runSearch() {
		return null;
	}
	


	
	
}
