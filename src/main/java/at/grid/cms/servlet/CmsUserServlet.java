/*
 * Answers user-session actions by name: status, login, logout and two authentication checks. Each
 * writes a short text reply, and the writer is closed in a finally block. The user comes from
 * getUser, which stores a new anonymous user when the session has none. Login puts the user back
 * into the session after every attempt.
 */
package at.grid.cms.servlet;

import at.grid.cms.element.CmsUser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CmsUserServlet extends CmsServlet {

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		PrintWriter out = response.getWriter();
		String action = request.getParameter("action");
		// "gridaction" is read only when "action" is absent.
		if (action == null) action = request.getParameter("gridaction");
		
		setNoCache(response);

		try {
			if("status".equals(action)) {
				out.print(getUser(request, response).toHTMLView("_first", "gridelement"));
			} else if("login".equals(action)) {
				if (login(request, response)) {
					out.print("login successful");
				} else {
					out.print("login failed");
				}
			} else if("logout".equals(action)) {
				getUser(request, response).logout();
				out.print("user logged out");
			} else if("checkauthentication".equals(action)) {
				// Replies "1" for an authenticated user, otherwise "0". The next branch gives the
				// same answer but also sets an HTML content type.
				if (getUser(request, response).isAuthenticated()) {
					out.print("1");
				} else {
					out.print("0");
				}
			} else if("checkauthenticationforjs".equals(action)) {
				response.setContentType("text/html;charset=UTF-8");
				if (getUser(request, response).isAuthenticated()) {
					out.print("1");
				} else {
					out.print("0");
				}
			} else if("".equals(action) || action == null) {
				out.print("CmsUserServlet: action not defined");
			} else {
				out.print("unknown action '" + escapeHtml(action) + "'");
			}
		} finally {            
			out.close();
		}
	}

	@Override
	protected boolean verifyRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// no more restriction needed for user servlet
		return true;
	}
	
	/**
	 * Escapes the five HTML-special characters so a requested action is echoed as text, e.g. "<b>"
	 * as "&lt;b&gt;".
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A missing username or password is passed as an empty string. The client IP comes only from
	 * the x-forwarded-for header and is null without it.
	 */
	private boolean login(HttpServletRequest request, HttpServletResponse response) {
		CmsUser u = getUser(request, response);
		String ip = request.getHeader("x-forwarded-for");
		boolean success = u.login(getRequestParameter(request, "username", ""), getRequestParameter(request, "password", ""), ip);
		if (success) {
			// a new session id, so an id known before the login does not become logged in
			request.changeSessionId();
			Logger.getLogger(this.getClass().getName()).log(Level.INFO, "User logged in as '" + u.getUsername() + "' with ID " + u.getId());
		} else {
			Logger.getLogger(this.getClass().getName()).log(Level.INFO, "User NOT logged in");
		}
		
		// Runs on both outcomes, so the session holds this user object after the id change or
		// after a failed attempt.
		getApplication().setSessionObject(request.getSession(), "user.currentUser", u);
		return success;
	}
	
}
