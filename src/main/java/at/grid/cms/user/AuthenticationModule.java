package at.grid.cms.user;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;

/**
 * AuthenticationModule introduces an Interface for authentification. Third
 * party implementations have to provide these functions in order to register a
 * module.
 * 
 */
public interface AuthenticationModule {

	public CmsUser getUser(CmsApplication app, String username);

	public boolean authenticate(CmsApplication app, String username, String password);

}
