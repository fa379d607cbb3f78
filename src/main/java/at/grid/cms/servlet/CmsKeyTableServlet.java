/*
 * Edits a keytable of per-language terms, for superadmins only. A "load" action fetches the table
 * by name and keeps it in the session under "currentKeytable", and later actions change that same
 * stored object. Each editing action first copies the submitted form fields into the table, then
 * saves, moves, removes or adds a row, and answers with the table's edit HTML.
 */
package at.grid.cms.servlet;

import at.grid.cms.content.Keytable;
import at.grid.cms.element.CmsUser;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CmsKeyTableServlet extends CmsServlet {

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CmsUser user = getUser(request, response);
		CmsRequest req = new CmsRequest(request);

		Keytable keytable = (Keytable) req.getSession().getAttribute("currentKeytable");
		
		// A missing id or the literal "undefined" becomes -1. Any other non-numeric id makes
		// parseLong throw.
		String idstr = req.getParameter("id", "-1");
		if ("undefined".equals(idstr)) idstr = "-1";
		Long id = Long.parseLong(idstr);

		String action = request.getParameter("action");

		// check for superadmins only
		if (!user.isSuperadmin()) {
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print("no permission");
			out.close();
		} else {
			// Once a table is loaded, an action matching none of these branches leaves the
			// response body empty.
			if ("load".equals(action)) {
				String name = request.getParameter("name");

				keytable = this.getApplication().getKeytable(name);
				req.getSession().setAttribute("currentKeytable", keytable);

				printKeytabelHtml(keytable, response);
			} else if (keytable == null) {
				printErrorMessage("No keytable loaded", response);
			} else if ("save".equals(action)) {
				// Applying the form first keeps unsaved edits when a row is then saved, moved,
				// removed or added.
				applyKeytableChanges(keytable, req);
				keytable.save();
				printKeytabelHtml(keytable, response);
			} else if ("up".equals(action)) {
				applyKeytableChanges(keytable, req);
				keytable.moveUp(id);
				printKeytabelHtml(keytable, response);
			} else if ("down".equals(action)) {
				applyKeytableChanges(keytable, req);
				keytable.moveDown(id);
				printKeytabelHtml(keytable, response);
			} else if ("delete".equals(action)) {
				applyKeytableChanges(keytable, req);
				keytable.remove(id);
				printKeytabelHtml(keytable, response);
			} else if ("addrow".equals(action)) {
				applyKeytableChanges(keytable, req);
				// A new row gets one empty term for each configured language.
				long newId = keytable.getNextId();
				for (String lang : this.getApplication().getLanguages()) {
					keytable.addTerm(newId, lang, "");
				}
				printKeytabelHtml(keytable, response);
			}
		}
	}

	/**
	 * An IOException from getWriter is dropped, leaving the body empty.
	 */
	protected void printKeytabelHtml(final Keytable keytable, HttpServletResponse response) {
		try {
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print(keytable.toHTMLedit());
			out.close();
		} catch (IOException e) {
		}
	}

	protected void printErrorMessage(String msg, HttpServletResponse response) {
		try {
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print(msg);
			out.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Form field names have the shape keytable.<code>.<id>.<lang>. For example,
	 * "keytable.colors.5.en" splits into id 5 and language "en", and its value replaces that term.
	 */
	private void applyKeytableChanges(Keytable keytable, CmsRequest req) {
		for (String p : req.getParameterNames()) {
			if (p.startsWith("keytable." + keytable.getCode() + ".")) {
				String[] split = p.split("\\.");
				keytable.addOrReplaceTerm(Long.parseLong(split[2]), split[3], req.getParameter(p));
			}
		}
	}

	@Override
	protected boolean verifyRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return true;
	}
}
