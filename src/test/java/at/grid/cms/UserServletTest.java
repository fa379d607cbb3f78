/*
 * Drives the user, admin and version servlets over HTTP through WebClient, and calls CmsUser login
 * directly, once against an in-memory LDAP server. All tests but the LDAP one share the single
 * ONTOLOGY instance and the server WebClient starts, so users created in one test persist for the
 * others and each test uses its own usernames. The LDAP test builds a separate CmsApplication with
 * its own H2 database and authentication settings and closes it before stopping the directory
 * server.
 */
package at.grid.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.tests.ONTOLOGY;

import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** User servlet, LDAP login, admin servlet, version servlet. */
public class UserServletTest {

	@Test
	public void loginStatusAndLogout() throws Exception {
		WebClient.createUser("anna", "secret", false, false);
		WebClient c = new WebClient();
		// The check answers "0" for a session that is not logged in and "1" once it is.
		assertEquals("0", c.get("user", "action", "checkauthentication"));
		// the session gets a new id at the login
		assertTrue(c.send("user", "action", "login", "username", "anna", "password", "secret").headers().firstValue("Set-Cookie").orElse("").startsWith("JSESSIONID="));
		assertEquals("login successful", c.login("anna", "secret"));
		assertEquals("1", c.get("user", "action", "checkauthenticationforjs"));
		// A failed login on the same session also drops the earlier login, as the next check
		// answering "0" shows.
		assertEquals("login failed", c.login("nobody", "secret"));
		assertEquals("0", c.get("user", "action", "checkauthentication"));
		c.login("anna", "secret");
		String status = c.get("user", "action", "status");
		assertTrue(status.contains("anna@example.org"), status);
		// The status text must hold a date and time in the form dd.MM.yyyy HH:mm:ss; (?s) lets the
		// dots span line breaks.
		assertTrue(status.matches("(?s).*\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d.*"), status);
		assertEquals("user logged out", c.get("user", "action", "logout"));
		assertEquals("0", c.get("user", "action", "checkauthentication"));
		assertEquals("CmsUserServlet: action not defined", c.get("user", "action", ""));
		// An unknown action name is echoed back HTML-escaped, so "<x>" comes back as "&lt;x&gt;".
		assertEquals("unknown action '&lt;x&gt;'", c.get("user", "action", "<x>"));

		// the main group is the one of the user logged in last on the same object
		ONTOLOGY app = ONTOLOGY.getInstance();
		CmsGroup team = (CmsGroup) app.createElement("group", app.getAdminUser());
		team.setAttributeValue("groupname", "Team");
		team.setAttributeValue(at.grid.cms.element.CmsElement.META_READACCESS, "1");
		assertTrue(team.save());
		CmsUser bernd = (CmsUser) app.loadElement(WebClient.createUser("bernd", "secret", false, false), app.getAdminUser());
		bernd.setAttributeValue("maingroup", Long.toString(team.getId()));
		assertTrue(bernd.save());
		CmsUser u = app.createAnonymousUser();
		assertTrue(u.login("anna", "secret"));
		// The main group is looked up while anna is logged in, so the assertion after bernd's
		// login checks that it is resolved again rather than kept from anna.
		u.getMainGroup();
		u.logout();
		assertTrue(u.login("bernd", "secret"));
		assertEquals(team.getId(), u.getMainGroup().getId());
		// the user's texts come from the core bundle in the user's locale
		assertEquals("Keine Berechtigung", u.getResourceBundle().getString("message.no_permission"));
	}

	@Test
	public void loginFailsForWrongPasswordAndInactiveUser() throws Exception {
		WebClient.createUser("bert", "secret", false, false);
		// carl is created with the inactive flag set.
		WebClient.createUser("carl", "secret", false, true);
		WebClient c = new WebClient();
		assertEquals("login failed", c.login("bert", "wrong"));
		// The correct password still fails because carl is inactive.
		assertEquals("login failed", c.login("carl", "secret"));
		assertEquals("login failed", c.login("nobody", "secret"));
		assertEquals("0", c.get("user", "action", "checkauthentication"));
	}

	@Test
	public void ldapLoginChecksPasswordByBind() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		// Port 0 lets the system pick a free port, read back with getListenPort below.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
		ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=lena,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: lena", "cn: Lena",
				"sn: Lena", "userPassword: ldap-secret");
		ldap.startListening();
		try {
			Properties p = new Properties();
			// Starts from the shared test properties, then points the database at data/ldap and
			// switches authentication to the LDAP module with this server's base, address and
			// port.
			try (InputStream is = ONTOLOGY.class.getResourceAsStream("test.properties")) {
				p.load(is);
			}
			p.setProperty("db.uri", "jdbc:h2:./data/ldap/db");
			p.setProperty("authent.module", "ldap");
			p.setProperty("authent.module.ldap.base", "ou=people,dc=example,dc=org");
			p.setProperty("authent.module.ldap.url", "ldap://127.0.0.1");
			p.setProperty("authent.module.ldap.port", Integer.toString(ldap.getListenPort()));
			CmsApplication app = new CmsApplication(p);
			// lena also exists locally with another password; the three logins below expect only
			// the LDAP password to work and the local one to be refused.
			WebClient.createUser(app, "lena", "local-secret", false, false);

			CmsUser login = (CmsUser) app.createElement("user", app.getAdminUser());
			assertFalse(login.login("lena", "wrong"));
			assertFalse(login.login("lena", "local-secret"));
			assertTrue(login.login("lena", "ldap-secret"));
			app.getDatastorage().close();
		} finally {
			// Passing true also closes open client connections while shutting down.
			ldap.shutDown(true);
		}
	}

	@Test
	public void adminServlet() throws Exception {
		WebClient.createUser("root1", "rootpw", true, false);
		long dora = WebClient.createUser("dora", "secret", false, false);
		WebClient c = new WebClient();
		// An anonymous client may read the status page, which names the user as not logged in.
		String status = c.get("admin", "action", "status");
		assertTrue(status.contains("Database: <b>") && status.contains("Now (server time)"), status);
		assertTrue(status.contains("User: <b>anonymous (NOT logged in)</b>"), status);
		// With web.dialog.width unset the infos answer is "##"; after the property is set and the
		// application reinitialised it starts with "600".
		assertEquals("##", c.get("admin", "action", "infos"));
		assertEquals("unknown action '&lt;x&gt;'", c.get("admin", "action", "<x>"));
		c.login("dora", "secret");
		// A user who is not superadmin gets the same reply as for an unknown action name.
		assertEquals("unknown action 'reinitialise'", c.get("admin", "action", "reinitialise"));
		c.login("root1", "rootpw");
		// Posting password fields to the element update form must not echo them: the returned form
		// holds passwordinput1 with an empty value.
		String form = c.get("element", "action", "update", "meta_id", Long.toString(dora), "passwordinput1", "neu", "passwordinput2", "neu");
		assertTrue(form.contains("name=\"passwordinput1\" type=\"password\" size=\"45\" value=\"\""), form);
		ONTOLOGY.getInstance().getProperties().setProperty("web.dialog.width", "600");
		String reinit = c.get("admin", "action", "reinitialise");
		assertTrue(reinit.startsWith("GridCMS Application:      ONTOLOGY"), reinit);
		assertEquals("600##", c.get("admin", "action", "infos"));
		// The property is removed again so later tests do not see the width of 600.
		ONTOLOGY.getInstance().getProperties().remove("web.dialog.width");
		assertTrue(ONTOLOGY.getInstance().hasElementtype("person"));
		assertEquals("user logged out", c.get("user", "action", "logout"));
		assertEquals("unknown action 'reinitialise'", c.get("admin", "action", "reinitialise"));
		WebClient guess = new WebClient();
		// Guessing a password for _admin fails, and the session stays without admin rights.
		assertEquals("login failed", guess.login("_admin", "guess"));
		assertEquals("unknown action 'reinitialise'", guess.get("admin", "action", "reinitialise"));
		assertEquals("no permission", guess.get("keytable", "action", "load", "name", "country"));
		// dora is still expected to log in with her first password after the update request above.
		assertEquals("login successful", new WebClient().login("dora", "secret"));
	}

	@Test
	public void versionServletWithDebug() throws Exception {
		WebClient c = new WebClient();
		// Gives this client a session before the version requests.
		c.get("user", "action", "checkauthentication");
		String plain = c.get("version");
		assertFalse(plain.contains("License information"));
		// grid_debug=1 adds debug output; the parameter p holding "<b>" must appear escaped, never
		// as raw markup.
		String debug = c.get("version", "grid_debug", "1", "p", "<b>");
		assertTrue(debug.contains("license = NO"), debug);
		assertTrue(debug.contains("ONTOLOGY.user.currentUser"), debug);
		assertTrue(debug.contains("<b>Current user</b><br><form"), debug);
		assertTrue(debug.contains("&lt;b&gt;") && !debug.contains("<b></p>"), debug);
	}
}
