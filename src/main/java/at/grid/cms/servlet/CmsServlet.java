package at.grid.cms.servlet;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.util.Util;

import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CmsServlet extends HttpServlet {

	public CmsUser getUser(HttpServletRequest request, HttpServletResponse response) {
		CmsUser u = (CmsUser) getApplication().getSessionObject(request.getSession(), "user.currentUser");
		if (u == null) {
			// current user not in session (any more/anymore)
			// create a new anonymous user!
			Util.getLogger(this.getClass().getName()).log(Level.INFO, "No user in session, creating new anonymous user");
			u = getApplication().createAnonymousUser();
			getApplication().setSessionObject(request.getSession(), "user.currentUser", u);
		}
		return u;
	}
	
	protected String getRequestParameter(HttpServletRequest request, String param, String defaultvalue) {
		String result = request.getParameter(param);
		if (result == null) result = defaultvalue;
		return result;
	}
	
	public String getUrlBase(HttpServletRequest request) {
		String context = request.getContextPath();
		String server = request.getHeader("x-forwarded-host");
		
		if (server != null) {
			// proxy server
			context = "";
		}
		
		return context;
	}

	
	public String getClientIP(HttpServletRequest request) {
		String result = request.getHeader("x-forwarded-for");
		if (result == null) result = request.getRemoteAddr();
		return result;
	}
	
	public String getServerAddr(HttpServletRequest request) {
		String result = request.getHeader("x-forwarded-host");
		if (result == null) result = request.getHeader("host");
		if (result == null) result = request.getServerName();
		return result;
	}
	
	public void setNoCache(HttpServletResponse response) {
		// no cache
		response.setHeader("cache-control", "no-cache, must-revalidate, max-age=0");
		response.setHeader("pragma", "no-cache");
		response.setHeader("expires", "-1");
		response.setHeader("Last-Modified", (new Date()).toString());		
	}

	/** 
	 * Handles the HTTP <code>GET</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		verifyAndProcessRequest(request, response);
	} 

	/** 
	 * Handles the HTTP <code>POST</code> method.
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		verifyAndProcessRequest(request, response);
	}

	/** 
	 * Verifies the request and processes if allowed (by the user) 
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void verifyAndProcessRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (!verifyRequest(request, response)) {
			throw new ServletException("No permission to process request");
		}
		
		processRequest(request, response);
	}
	
	/** 
	 * Verifies the request
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected abstract boolean verifyRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	/** 
	 * Processes the request
	 * @param request servlet request
	 * @param response servlet response
	 */
	protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
	
	
	/** 
	 * Returns a short description of the servlet.
	 */
	@Override
	public String getServletInfo() {
		return "CMS base servlet (abstract)";
	}
	
	protected abstract CmsApplication getApplication();
}
