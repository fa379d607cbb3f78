/*
 * Copies servlet request parameters into a map from name to a list of values, which can also be
 * filled by hand. It optionally keeps the originating request and its session. Single-value
 * getters return the first stored value, while getParameters drops empty strings.
 */
package at.grid.cms.servlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CmsRequest {

	Map<String, ArrayList<String>> params = new HashMap<String, ArrayList<String>>();
	private HttpSession session = null;
	private HttpServletRequest request = null;

	public CmsRequest() {
	}

	public CmsRequest(HttpServletRequest req) {
		request = req;
		// HttpServletRequest.getSession() creates a session when none exists yet.
		this.setSession(req.getSession());
		setParameters(req.getParameterMap());
	}
	
	/**
	 * Built this way, there is no request or session, so getSession returns null and
	 * getContextPath throws a NullPointerException.
	 */
	public CmsRequest(Map<String, String[]> parameterMap) {
		setParameters(parameterMap);
	}
	
	private void setParameters(Map<String, String[]> parameterMap) {
		for (String p : parameterMap.keySet()) {
			String[] vals = parameterMap.get(p);
			ArrayList<String> parameterValues = new ArrayList<String>();
			for (String v : vals) {
				parameterValues.add(v);
			}

			params.put(p, parameterValues);
		}
	}

	/**
	 * Appends rather than replaces. Putting "a" twice gives ["a", "a"], and getParameter still
	 * returns the first.
	 */
	public void put(String param, String value) {
		ArrayList<String> parameterValues = params.get(param);
		if (parameterValues == null) {
			parameterValues = new ArrayList<String>();
		}
		parameterValues.add(value);
		params.put(param, parameterValues);
	}

	public String getParameter(String param) {
		ArrayList<String> parameterValues = params.get(param);
		if (parameterValues == null) {
			return null;
		}
		return parameterValues.get(0);
	}

	public String getParameter(String param, String defaultValue) {
		String result = getParameter(param);
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}

	public boolean hasParameter(String param) {
		return getParameter(param) != null;
	}
	
	/**
	 * True only when the first value is present and is not the empty string.
	 */
	public boolean hasParameterValue(String param) {
		return getParameter(param) != null && !"".equals(getParameter(param));
	}

	public ArrayList<String> getParameters(String param) {
		ArrayList<String> parameterValues = params.get(param);
		if (parameterValues == null) {
			return new ArrayList<String>();
		}

		ArrayList<String> result = new ArrayList<String>();
		for (String s : parameterValues) {
			if (!"".equals(s)) {
				result.add(s);
			}
		}
		return result;
	}

	/**
	 * Writes each name, then its comma-joined values, then an '&'. For example, id with values 1
	 * and 2 gives "id1,2&". The order of names follows the HashMap and is unspecified.
	 */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		for (String p : params.keySet()) {
			boolean first = true;
			ArrayList<String> v = params.get(p);
			sb.append(p);
			for (String s : v) {
				if (!first) {
					sb.append(",");
				}
				sb.append(s);
				first = false;
			}
			sb.append("&");
			
		}
		return sb.toString();
	}

	private void setSession(HttpSession session) {
		this.session = session;
	}

	public HttpSession getSession() {
		return session;
	}

	/**
	 * Returns the map's live key set, not a copy.
	 */
	public Set<String> getParameterNames() {
		return params.keySet();
	}

	public String getContextPath() {
		return request.getContextPath();
	}

	public HttpServletRequest getRequest() {
		return request;
	}
}
