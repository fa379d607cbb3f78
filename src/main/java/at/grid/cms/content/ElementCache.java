/*
 * Holds already loaded CMS elements per user, keyed first by username and then by element id, so
 * repeated loads by the same user reuse one instance. Lookups, updates and removals act only while
 * enabled is set; when it is off, loadElement builds and loads a fresh element through the
 * application on every call. The clear methods ignore the flag.
 */
package at.grid.cms.content;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;

import java.util.HashMap;
import java.util.List;

public class ElementCache {

	HashMap<String, HashMap<Long, CmsElement>>cache = new HashMap<>();
	boolean enabled = false;
	CmsApplication app;
	
	public ElementCache(CmsApplication app){
		this.app = app;
	}

	/** User cache **/
	public HashMap<Long, CmsElement> getUserCache(CmsUser user){
		// An unknown user gets a new empty map that is not stored here; loadElement stores it
		// after adding the element.
		return cache.getOrDefault(user.getUsername(), new HashMap<>());
	}
	
	public void putUserCache(CmsUser user, HashMap<Long, CmsElement> usercache){
		cache.put(user.getUsername(), usercache);
	}
	
	public void putUserCache(String username, HashMap<Long, CmsElement> usercache){
		cache.put(username, usercache);
	}
	
	/** Element **/	
	public CmsElement loadElement(long id, String lang, String elementtype, CmsUser user){
		CmsElement element = null;
		HashMap<Long, CmsElement> usercache = null;
		// usercache is only assigned while caching is on, and the put further down is guarded by
		// the same flag.
		if(enabled){
			usercache = getUserCache(user);	
			element = usercache.get(id);			
		}
		if(element == null){
			// On a miss, the application creates an empty element of the given type, which then
			// loads its data for this id and language.
			element = app.createElementWithoutId(elementtype, user);
			element.load(id, lang, true, user);
		}
		
		if(enabled){
			usercache.put(id, element);
			putUserCache(user, usercache);
		}

		return element;
	}
	
	public void updateCache(long id, CmsElement element) {
		
		if(enabled){
			// Puts the element under this id into every user's map that already exists, so all
			// those users share the same instance; no map is created for users absent from the
			// cache.
			for(String username : cache.keySet()){
				HashMap<Long, CmsElement> usercache = cache.get(username);
				usercache.put(id, element);
				putUserCache(username, usercache);
			}	
		}
	}
	
	public void clear(){
		cache.clear();
	}
	
	public void clear(CmsUser user){
		HashMap<Long, CmsElement> usercache = cache.get(user.getUsername());
		// A user without a map is left alone, and an existing map is emptied but kept.
		if(usercache != null){
		usercache.clear();
		putUserCache(user, usercache);
		}
	}
	
	public void removeElement(long id) {
		if(enabled){
			for(String username : cache.keySet()){
				HashMap<Long, CmsElement> usercache = cache.get(username);
				usercache.remove(id);
				putUserCache(username, usercache);
			}	
		}	
	}
	
	public void removeElement(List<Long> ids){
		// A null id list changes nothing.
		if(enabled && ids != null){
			for(String username : cache.keySet()){
				HashMap<Long, CmsElement> usercache = cache.get(username);
				for(long id : ids){
					usercache.remove(id);
				}
				putUserCache(username, usercache);
			}	
		}
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("GRID-ontology cache\n");
		for(String username : cache.keySet()){
			sb.append("- " + username + ": " + cache.get(username).size() + "\n");
		}
		return sb.toString();
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
		
}
