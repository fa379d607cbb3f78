/*
 * Describes the group element that users are organised into, and builds its field layout as an XML
 * specification. The specification holds a name, a description, a single parent-group relation,
 * hidden path fields and inverse user relations for admins, authors, guests and, when workflow is
 * on, editors. The pathid and pathname fields are derived from the parent chain by updatePath.
 * That method runs after setParentGroup, before each save (once the parent has been reloaded from
 * the relation) and after creation. Permissions depend on whether the current user is a
 * superadmin.
 */
package at.grid.cms.element;

import at.grid.cms.content.CmsPermission;
import org.jdom.Element;

/**
 * CMS element for group and user management
 *
 */
public class CmsGroup extends CmsElement {


    /**
     * Cached parent group; null means the group is a root. It is filled by setParentGroup and
     * rebuilt from the parentgroup relation in preSave, and updatePath reads it.
     */
    CmsGroup parent = null;
    
    
    @Override
    public Element getSpecification() {
        // Maps the element to table tdtagroup, with groupname serving as the title and description
        // as the summary.
        Element ele = new Element("elementtype");
        ele.setAttribute("class", "at.grid.cms.element.CmsGroup").setAttribute("code", "group")
                .setAttribute("table", "tdtagroup").setAttribute("title", "groupname")
                .setAttribute("summary", "description");
        ele.addContent(new Element("attribute").setAttribute("code", "s_info").
                setAttribute("type", "section").setAttribute("group", "info"));
        ele.addContent(new Element("attribute").setAttribute("code", "groupname").
                setAttribute("type", "text").setAttribute("size", "40").setAttribute("field", "groupname").
                setAttribute("group", "info").setAttribute("required", "true"));
        ele.addContent(new Element("attribute").setAttribute("code", "description").
                setAttribute("type", "text").setAttribute("size", "250").setAttribute("field", "description").
                setAttribute("group", "info"));
        // A single relation to another group, stored in field parentgroup; preSave takes its first
        // element as the parent.
        ele.addContent(new Element("attribute").setAttribute("code", "parentgroup").
                setAttribute("type", "relation").setAttribute("relationcode", "parentgroup").
                setAttribute("elementcodes", "group").setAttribute("single", "yes").
                setAttribute("field", "parentgroup").setAttribute("group", "info"));
        // Hidden fields that updatePath fills in, so users never enter them directly.
        ele.addContent(new Element("attribute").setAttribute("code", "pathname").
                setAttribute("type", "textarea").setAttribute("field", "pathname").setAttribute("hidden", "true").
                setAttribute("group", "info"));
        ele.addContent(new Element("attribute").setAttribute("code", "pathid").
                setAttribute("type", "textarea").setAttribute("field", "pathid").setAttribute("hidden", "true").
                setAttribute("group", "info"));
        ele.addContent(new Element("attribute").setAttribute("code", "s_info").
                setAttribute("type", "section").setAttribute("group", "admins"));
        // Inverse relations, so membership is held on the user side under the relation codes
        // groupadmin, groupeditor, groupauthor and groupguest.
        ele.addContent(new Element("attribute").setAttribute("code", "admins").
                setAttribute("type", "relation").setAttribute("inverse", "true").
                setAttribute("relationcode", "groupadmin").
                setAttribute("elementcodes", "user").setAttribute("group", "admins"));
        
        // The editors section exists only when the application supports workflow, so the
        // specification differs between applications.
        if (getApplication().supportWorkflow()) {
            ele.addContent(new Element("attribute").setAttribute("code", "s_info").
                setAttribute("type", "section").setAttribute("group", "editors"));
            ele.addContent(new Element("attribute").setAttribute("code", "editors").
                setAttribute("type", "relation").setAttribute("inverse", "true").
                setAttribute("relationcode", "groupeditor").
                setAttribute("elementcodes", "user").setAttribute("group", "editors"));
        }
        
        ele.addContent(new Element("attribute").setAttribute("code", "s_info").
                setAttribute("type", "section").setAttribute("group", "authors"));
        ele.addContent(new Element("attribute").setAttribute("code", "authors").
                setAttribute("type", "relation").setAttribute("inverse", "true").
                setAttribute("relationcode", "groupauthor").
                setAttribute("elementcodes", "user").setAttribute("group", "authors"));
        ele.addContent(new Element("attribute").setAttribute("code", "s_info").
                setAttribute("type", "section").setAttribute("group", "guests"));
        ele.addContent(new Element("attribute").setAttribute("code", "guests").
                setAttribute("type", "relation").setAttribute("inverse", "true").
                setAttribute("relationcode", "groupguest").
                setAttribute("elementcodes", "user").setAttribute("group", "guests"));
        return ele;
    }

    /**
     * Turn Group to anonymous group.
     */
    public void setAnonymous() {
        // Only the id and the name change here; pathid and pathname keep their old values until
        // updatePath runs, for example in preSave.
        setId(-1L);
        setAttributeValue("groupname", "anonymous");
        setAttributeValue("description", "");
    }

    /**
     * set parent group of group.
     * @param g parent group
     */
    public void setParentGroup(CmsGroup g) {
        // The relation and the cached parent are both set before updatePath, because updatePath
        // builds the path from the parent's stored path values.
        getRelationAttribute("parentgroup").add(g);
        parent = g;
        updatePath();
    }
    
    /**
     * Get parent group
     * @return parent group
     */
    public CmsGroup getParentGroup() {
        return parent;
    }
    
    /**
     * Example: a root group with id 5 named Staff gets pathid "5." and pathname "Staff". A child
     * with id 12 named Editors then gets "5.12." and "Staff / Editors". A child's path is only as
     * current as its parent's stored values.
     */
    protected void updatePath() {
        if(getParentGroup() == null) {
            setAttributeValue("pathid", Long.toString(getId()) + ".");
            setAttributeValue("pathname", getAttributeValue("groupname"));
        } else {
            String parentPathId = getParentGroup().getAttributeValue("pathid");
            String parentPathName = getParentGroup().getAttributeValue("pathname");
            setAttributeValue("pathid", parentPathId + Long.toString(getId()) + ".");
            setAttributeValue("pathname", parentPathName + " / " + getAttributeValue("groupname"));
        }
    }

    @Override
    protected void preSave() {
        // The parent is reset first so that a group whose relation is now empty becomes a root.
        // Otherwise the first related summary is loaded as a full element and cast to CmsGroup.
        parent = null;
        if (getRelationAttribute("parentgroup").size() > 0) {
            parent = (CmsGroup)getRelationAttribute("parentgroup").getFirstElement().getElement();
        }
        updatePath();
    }

    @Override
    protected void postCreate() {
        // Builds the path of a newly created group from its own id and name, plus the parent's
        // path if one is already cached.
        updatePath();
    }

    /**
     * Superadmin gets every permission; otherwise view and manage are
     * granted and every other action is denied.
     */
    @Override
    public boolean checkPermission(int action) {
        CmsUser u = getCurrentUser();
        if(u.isSuperadmin()) {
            return true;
        }
        if (action == CmsPermission.VIEW) {
            return true;
        } else if (action == CmsPermission.EDIT) {
            return false;
        } else if (action == CmsPermission.MANAGE) {
            return true;
        }
        return false;
    }
}
