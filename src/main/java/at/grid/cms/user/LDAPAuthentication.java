package at.grid.cms.user;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

/**
 * Authentication by an LDAP simple bind: the password is checked by binding as
 * <code>uid=username,base</code> at the configured LDAP server. The user record itself is the
 * local user element.
 * 
 */
public class LDAPAuthentication implements AuthenticationModule {

	private String base;
	private String url;
	private String port;

	public void setBase(String base) {
		this.base = base;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public CmsUser getUser(CmsApplication app, String username) {
		return new LocalAuthentication().getUser(app, username);
	}

	@Override
	public boolean authenticate(CmsApplication app, String username, String password) {
		// an empty password would be an anonymous bind, which always succeeds
		if (username == null || password == null || "".equals(password)) return false;
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url + ":" + port);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, "uid=" + username + "," + base);
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			new InitialDirContext(env).close();
			return true;
		} catch (NamingException ex) {
			app.getLogger().log(Level.WARNING, "Cannot authenticate user with username " + username + " by LDAP: " + ex.getMessage());
			return false;
		}
	}

}
