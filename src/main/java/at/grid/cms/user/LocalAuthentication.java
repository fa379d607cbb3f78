package at.grid.cms.user;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.util.Util;

import java.util.logging.Level;

/**
 * Authentication using the local environment
 * 
 */
public class LocalAuthentication implements AuthenticationModule {

	@Override
	public CmsUser getUser(CmsApplication app, String username) {

		// check if user is existing
		long userid = app.getDatastorage().checkUser(username);

		// create an element that will represent the user of this application
		CmsUser u = (CmsUser) app.createElement("user", app.getAdminUser());
		// load user (if everything ok) if not return the empty new user element
		if (userid >= 0) {
			u = (CmsUser) app.loadElement(userid, app.getAdminUser());
		}

		return u;
	}

	@Override
	public boolean authenticate(CmsApplication app, String username, String password) {
		CmsUser u = getUser(app, username);
		String userpwd = u.getAttributeValue("password");
		String loginpwd = Util.md5(password);

		if (u.getBooleanAttribute("inactive").isSet()) {
			app.getLogger().log(Level.WARNING,
					"Cannot authenticate user with username " + username + ", user inactive");
			return false;
		}

		if (!userpwd.equals(loginpwd)) {
			app.getLogger().log(Level.WARNING,
					"Cannot authenticate user with username " + username + ", wrong password");
			return false;
		}

		return true;
	}

}
