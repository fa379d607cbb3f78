/*
 * Dispatches admin actions by name: it marks the response uncacheable, resolves the session user,
 * and answers the built-in status, reinitialise and infos actions. Any other action goes to the
 * subclass hook localAction. Each branch writes a small HTML body, closes the writer and returns.
 * An unhandled action or any exception produces a short message with the action name escaped.
 */
package at.grid.cms.servlet;

import at.grid.cms.element.CmsUser;
import at.grid.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CmsAdminServlet extends CmsServlet {

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = null;
		try {
			setNoCache(response);
			CmsUser user = getUser(request, response);
			CmsRequest req = new CmsRequest(request);


			action = request.getParameter("action");
			// The "action" parameter wins, and "gridaction" is read only when it is absent, taking
			// its first value.
			if (action == null) action = req.getParameter("gridaction");

			// status action from CMS !
			if ("version".equals(action) || "status".equals(action)) {
				response.setContentType("text/html;charset=UTF-8");
				PrintWriter out = response.getWriter();
				out.print("GRIDontoloty version: <b>" + getApplication().getCmsVersion() + "</b><br/>");
				out.print("Application version: <b>" + getApplication().getVersion() + "</b><br/>");
				out.print("User: <b>" + user.getUsername() + " (" + (user.isAuthenticated() ? "logged in" : "NOT logged in") + ")</b><br/>");
				out.print("Database: <b>" + getApplication().getDatastorage().getConnectionInfo() + "</b><br/>");
				out.print("<br/>");
				out.print("Now (server time): " + Util.formatDate(new Date(), Util.DATETIME_READ));

				out.close();
				return;
			}

			// actions
			// ====================================================================

			if ("reinitialise".equals(action) & user.isSuperadmin()) {
				response.setContentType("text/html;charset=UTF-8");
				PrintWriter out = response.getWriter();
				getApplication().reinitialise();
				out.print(getApplication().toString());
				out.close();
				return;
			}

			if ("infos".equals(action)) {
				response.setContentType("text/html;charset=UTF-8");
				PrintWriter out = response.getWriter();
				// Replies with three values joined by '#', where a missing property is empty text.
				// For example, width 600, height 400 and no mail text give "600#400#".
				out.print(
					getApplication().getProperty("web.dialog.width", "") + "#" + 
					getApplication().getProperty("web.dialog.height", "") + "#" + 
					getApplication().getProperty("mail.element.text", ""));
				out.close();
				return;
			}

			// A subclass returns true once it has written the response, and false leads to the
			// unknown-action message.
			if (localAction(request, response, action)) {
				return;
			}

			// no action processed
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print("unknown action '" + escapeHtml(action) + "'");
			out.close();
			return;
			
		} catch (Exception ex) {
			// The raw action goes only into the log, while the text sent back is escaped.
			getApplication().getLogger().log(Level.SEVERE, "An error occured with action '" + action + "':" + ex.getMessage(), ex);
			PrintWriter out = response.getWriter();
			out.print("An error occured with action '" + escapeHtml(action) + "'");
			out.close();
		}
	}

	protected boolean localAction(HttpServletRequest request, HttpServletResponse response, String action) {
		return false;
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "<a>" becomes "&lt;a&gt;". Null
	 * stays null.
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
	 * Returns true, so verifyAndProcessRequest always goes on to processRequest.
	 */
	@Override
	protected boolean verifyRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return true;
	}
}
