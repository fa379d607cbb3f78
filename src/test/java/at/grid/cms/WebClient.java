/*
 * Test helper that starts the server once per test run via Start.start(0) on a free port and talks
 * to it with java.net.http, each instance keeping its own cookies so it acts as one browser
 * session. Every request is a POST: name/value pairs are form-encoded for plain requests, while
 * multipart bodies are built by hand. The static createUser methods save users directly through
 * the application objects, without HTTP.
 */
package at.grid.cms;

import at.grid.cms.element.CmsUser;
import at.grid.cms.tests.ONTOLOGY;
import at.grid.cms.tests.Start;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;

/**
 * Test helper: starts the program's own wiring once on a free port and talks to it over HTTP,
 * one session (cookie) per client.
 */
public class WebClient {

	/**
	 * Shared by all clients and tests; set on the first call to base and not stopped here.
	 */
	private static Server server;

	/**
	 * The per-instance cookie store keeps the session cookie, so two WebClients are two separate
	 * sessions.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * Synchronized so that concurrent first callers start only one server.
	 */
	public static synchronized String base() throws Exception {
		if (server == null) server = Start.start(0);
		return "http://127.0.0.1:" + Start.getPort(server) + "/ONTOLOGY/";
	}

	/** GET servlet?k1=v1&k2=v2..., answers the body. */
	public String get(String servlet, String... params) throws Exception {
		return send(servlet, params).body();
	}

	/**
	 * For responses that must be checked as raw bytes rather than text.
	 */
	public HttpResponse<byte[]> bytes(String servlet, String... params) throws Exception {
		return http.send(request(servlet, params), HttpResponse.BodyHandlers.ofByteArray());
	}

	public HttpResponse<String> send(String servlet, String... params) throws Exception {
		return http.send(request(servlet, params), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpRequest request(String servlet, String... params) throws Exception {
		StringBuilder q = new StringBuilder();
		// Reads params as pairs, so ("action","login","username","anna") gives
		// action=login&username=anna; an odd last argument is ignored.
		for (int i = 0; i + 1 < params.length; i += 2) {
			q.append(q.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], StandardCharsets.UTF_8))
					.append("=").append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		// Even get sends a POST, with the query string as a form body.
		return HttpRequest.newBuilder(URI.create(base() + servlet))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(q.toString())).build();
	}

	/** POSTs a multipart form: fields as name/value pairs, then one file field. */
	public HttpResponse<String> multipart(String servlet, String fileField, String fileName, byte[] content, String... fields) throws Exception {
		// The nanoTime suffix gives each request its own boundary.
		String boundary = "----gridcms" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The closing boundary carries the extra "--" that ends the multipart body.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpRequest r = HttpRequest.newBuilder(URI.create(base() + servlet))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return http.send(r, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Creates a user element by code, as the README says, in the group of _admin; answers its id.
	 */
	public static long createUser(String username, String password, boolean superadmin, boolean inactive) {
		return createUser(ONTOLOGY.getInstance(), username, password, superadmin, inactive);
	}

	/**
	 * The user's main group is the id of the _admin group, and both password fields get the same
	 * value; a failed save throws with the element's status message, so tests cannot go on with an
	 * id of a user that was never stored.
	 */
	public static long createUser(CmsApplication app, String username, String password, boolean superadmin, boolean inactive) {
		CmsUser u = (CmsUser) app.createElement("user", app.getAdminUser());
		u.setAttributeValue("username", username);
		u.setAttributeValue("sirname", username);
		u.setAttributeValue("email", username + "@example.org");
		u.setAttributeValue("maingroup", Long.toString(app.getDatastorage().checkGroup("_admin")));
		u.setAttributeValue("passwordinput1", password);
		u.setAttributeValue("passwordinput2", password);
		// The two flags are set through their boolean attribute objects rather than as string
		// values.
		u.getBooleanAttribute("superadmin").setValue(superadmin);
		u.getBooleanAttribute("inactive").setValue(inactive);
		if (!u.save()) throw new IllegalStateException("user not saved: " + u.getStatusmessage());
		return u.getId();
	}

	/** Logs in as the user with password "pw", answers this client. */
	public WebClient loginAs(String user) throws Exception {
		// The servlet's reply is dropped; callers see whether the login worked only through later
		// requests.
		login(user, "pw");
		return this;
	}

	/** Logs in as the user, answers the servlet's reply. */
	public String login(String user, String password) throws Exception {
		return get("user", "action", "login", "username", user, "password", password);
	}
}
