/*
 * Decides read, write and manage access to CMS elements in two forms: getWhereClause builds an SQL
 * condition that filters rows of a given table alias, and check tests one loaded element in
 * memory. Both rank access levels so that a lower number is more open: ALL passes anyone,
 * AUTHENTICATED needs a logged-in user, and OWNER needs membership in the owning group.
 * Superadmins pass every test.
 */
package at.grid.cms.content;

import at.grid.cms.element.CmsElementPermission;
import at.grid.cms.element.CmsUser;
import at.grid.util.Util;

import java.util.List;

public class CmsPermission {
	public static final int ALL = 1;
	public static final int AUTHENTICATED = 2;
	public static final int OWNER = 3;
	public static final int CREATOR = 4;
	public static final int NONE = 5;

	/**
	 * Action codes for check; they reuse the numbers of the access levels but form a separate set.
	 */
	public static final int VIEW = 1;
	public static final int EDIT = 2;
	public static final int MANAGE = 3;
	
	public static String getWhereClause(CmsUser user, String tbl){
		if(user.isSuperadmin()) return "(1=1)";
		// A guest keeps level 1 and so matches only rows open to ALL, while an authenticated user
		// gets level 2 and matches both ALL and AUTHENTICATED rows; for example, idreadaccess 2
		// passes because 2 <= 2.
		int accesslevel = ALL;
		if(user.isAuthenticated()) accesslevel = AUTHENTICATED;
		List<Long> groupids = user.getGroupIds();
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		// Only the read branch requires workflow status 4 or no status; the write and creator
		// branches below match a row whatever its status.
		sb.append(" ((").append(tbl).append(".idworkflowstatus = 4 OR "+tbl+".idworkflowstatus IS NULL) AND (");
		sb.append(" "+tbl+".idreadaccess <= " + accesslevel);
		// The owner test is added only when the user belongs to groups, so no IN list is built
		// from an empty group list.
		if(!groupids.isEmpty())
			sb.append(" OR ("+tbl+".idreadaccess = 3 AND " + tbl+".metaowner IN " + Util.toSqlString(user.getGroupIds()) + ")");
		sb.append(")) OR (");
		sb.append(""+tbl+".idwriteaccess <= " + accesslevel);
		if(!groupids.isEmpty())
			sb.append(" OR ("+tbl+".idwriteaccess = 3 AND " + tbl+".metaowner IN " + Util.toSqlString(user.getGroupIds()) + ")");
		sb.append(") OR ("+tbl+".metacreator = " + user.getId() + ") ");
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Runs its tests in order and returns at the first that passes. The creator passes view and
	 * edit whatever the access level, manage needs OWNER write access plus admin rights in the
	 * owner group, and any unknown action code is refused.
	 */
	public static boolean check(CmsElementPermission element, CmsUser user, int action){
		// Superadmin
		if(user.isSuperadmin()) return true;
		
		// View
		else if(action == VIEW){
			// Creator only
			if(element.getCreatorId() == user.getId()) return true; 
			// Owner only
			else if(element.getReadAccess() == OWNER && user.isGuest(element.getOwnerId())) return true;
			// Authenticated users only
			else if(element.getReadAccess() == AUTHENTICATED && user.isAuthenticated()) return true;
			// All users
			else if(element.getReadAccess() == ALL) return true;
			// All others
			else return false;
		}
		
		// Edit
		else if(action == EDIT) {
			if(element.getId() == user.getId()) return true;
			// Creator only
			else if(element.getCreatorId() == user.getId()) return true; 
			// Owner only
			else if(element.getWriteAccess() == OWNER && user.isAuthor(element.getOwnerId())) return true;
			// Authenticated users only
			else if(element.getWriteAccess() == AUTHENTICATED && user.isAuthenticated()) return true;
			// All users
			else if(element.getWriteAccess() == ALL) return true;
			// All others
			else return false;
		}
		
		// Manage
		else if(action == MANAGE){
			// Owner admins only
			if(element.getWriteAccess() == OWNER && user.isAdmin(element.getOwnerId())) return true;
			// All others
			else return false;
		}
		else{
			// All others
			return false;
		}
}
}
