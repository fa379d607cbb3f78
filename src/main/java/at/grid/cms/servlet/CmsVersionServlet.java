/*
 * Renders an HTML page with the application and CMS versions, the server time, the client IP and
 * the server name. When the grid_debug parameter is present, it adds the license check result, the
 * session attribute names and the current user. It also lists every request header and each
 * parameter's first value. Values taken from the request are escaped before output.
 */
package at.grid.cms.servlet;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CmsVersionServlet extends CmsServlet {
	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String debug = request.getParameter("grid_debug");
		// Presence alone counts, so "?grid_debug=" with an empty value turns debug on.
		boolean isDebug = debug != null;
		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		try {
			out.println("<html>");
			out.println("<head>");
			out.println("<title>Version Information</title>");
			out.println("</head>");
			out.println("<body>");
			out.println("<h1>" + getApplication().getProjectCode().toUpperCase() + " Application</h1>");
			out.println("<p>Version " + getApplication().getVersion() + " (GRIDcms version " + CmsApplication.getCmsVersion() + ")<br>NOW is " + Util.formatDate(new Date(), Util.DATETIME_READ) + "<br>" +
			"(c) by Example Ltd (2008-2009)</p>");
			out.println("<p>");
			// getClientIP prefers the x-forwarded-for header over the socket address.
			// getServerAddr tries x-forwarded-host, then host, then the server name.
			out.println("<br>Client IP-Adresse: " + escapeHtml(getClientIP(request)));
			out.println("<br>Server name: " + escapeHtml(getServerAddr(request)));
			if (isDebug) {
				out.print("<br><br><b>License information</b>");
				// The license is checked against the same server name and client address shown
				// above.
				if (!getApplication().checkLicense(getServerAddr(request), getClientIP(request))) {
					out.println("<br>&nbsp;&nbsp;license = NO");
				} else {
					out.println("<br>&nbsp;&nbsp;license = yes");
				}
				// session variables
				Enumeration<String> session_items = request.getSession().getAttributeNames();
				out.print("<br><br><b>Session attributes</b>");
				while (session_items.hasMoreElements()) {
					String session_item = session_items.nextElement();
					out.print("<br>&nbsp;&nbsp;" + escapeHtml(session_item));
				}
				
				out.print("<br><br><b>Current user</b>");
				// getUser creates and stores an anonymous user when the session holds none, so
				// viewing this section can add one.
				CmsUser u = getUser(request, response);
				out.print("<br>" + u.toHTMLView("_first", "gridelement"));

				// request headers
				out.print("<br><br><b>Request Headers</b>");
				Enumeration e = request.getHeaderNames();
				while (e.hasMoreElements()) {
					String hn = (String) e.nextElement();
					out.println("<br>" + escapeHtml(hn));
					out.print(" = " + escapeHtml(request.getHeader(hn)));
				}
				out.print("<br>&nbsp;&nbsp;remoteAddr = " + escapeHtml(request.getRemoteAddr()));
				out.print("<br>&nbsp;&nbsp;remoteHost = " + escapeHtml(request.getRemoteHost()));
				out.print("<br>&nbsp;&nbsp;server Name = " + escapeHtml(request.getServerName()));	
				
				// parameters
				out.print("<br><br><b>Parameters</b>");
				e = request.getParameterNames();
				while (e.hasMoreElements()) {
					String hn = (String) e.nextElement();
					out.println("<br>&nbsp;&nbsp;" + escapeHtml(hn));
					// Only the first value of a repeated parameter is shown.
					out.print(" = " + escapeHtml(request.getParameter(hn)));
				}			
			}
			out.println("</p>");
			out.println("</body>");
			out.println("</html>");
		} finally { 
			// Closes the writer even if a section throws, so the body ends where output stopped.
			out.close();
		}
	} 

	/**
	 * Replaces the five HTML-special characters with entities. A null input stays null and is
	 * printed as "null" by the concatenation.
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
