/*
 * Holds a named set of search terms as string keys mapped to string values. Callers fill it with
 * put, read terms with get or a default, and clear it between searches; hasValue treats an empty
 * string like a missing key.
 */
package at.grid.cms.search;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SearchForm implements Serializable {

	Map<String, String> searchform = new HashMap<String, String>();
	String name = null;
	
	public SearchForm(String name) {
		this.name=name;
	}
	
	public void clear() {
		searchform.clear();
	}
	
	public void put(String key, String val) {
		searchform.put(key, val);
	}
	
	public String get(String key) {
		return searchform.get(key);
	}
	
	/**
	 * A key stored with a null value returns null rather than the default, since only presence is
	 * checked.
	 */
	public String get(String key, String defaultValue) {
		if(searchform.containsKey(key)) {
			return searchform.get(key);
		} else {
			return defaultValue;
		}
	}
	
	public Set<String> getKeys() {
		return searchform.keySet();
	}
	
	public boolean hasValue(String key) {
		return searchform.containsKey(key) && !"".equals(searchform.get(key));
	}
	
	public String toString() {
		return "SearchForm '"+name+"' with "+searchform.size()+" search terms";
	}
	
	public String toFullString() {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String,String> entry : searchform.entrySet()) {
			sb.append( entry.getKey()+" = "+entry.getValue()+"  ");
		}
		return sb.toString();
	}
}
