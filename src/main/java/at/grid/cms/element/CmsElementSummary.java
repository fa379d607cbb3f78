package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;

import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

/**
 * Element summary class for light weight element management
 *
 */
public class CmsElementSummary implements CmsElementPermission {

    private CmsApplication app;
    private long id;
    private java.util.UUID uuid;
    private String title;
    private String summary;
    private String lang;
    private String elementtype;
    private long workflowStatus;
    private boolean trash;
    private CmsElement parent;
    private long ownerId;
    private long creatorId;
    private java.util.Date lastedit;
    private long lasteditbyId;
    private long readAccess;
    private long writeAccess;
    private int oppositesortorder;
    private boolean saved;
    private CmsElement referenceElement;
    private CmsUser currentUser = null;
    private String iconFilePath = null;

    /**
     * Empty constructor is not supported.
     */
    public CmsElementSummary() {
        // Instances always need a source element, record or parent; there is no way to build an
        // empty summary.
        throw new UnsupportedOperationException("Empty constructor not supported");
    }

    /**
     * Constructor with reference to element summary.
     * @param summary reference element summary.
     */
    public CmsElementSummary(CmsElement summary) {
        // With no parent, the application and the current user both come from the summary element
        // itself.
        this(null, summary);
    }

    /**
     * The parent, when given, supplies the application. Otherwise the summary element does.
     */
    public CmsElementSummary(CmsElement parent, CmsElement summary) {
        this.parent = parent;
        this.referenceElement = summary;
        if (parent != null) {
            this.app = parent.getApplication();
        } else {
           this.app = summary.getApplication();
        }
        // If any read below throws, the exception is only logged. The fields not yet assigned keep
        // their Java defaults (0, null, false).
        try {
            this.id = summary.getId();
            this.uuid = summary.getUUID();
            this.lang = summary.getLang();
            this.title = summary.getTitle();
            this.summary = summary.getSummary();
            this.elementtype = summary.getElementcode();
            this.saved = !summary.isNew();
            this.currentUser = summary.getCurrentUser();
            this.ownerId = summary.getOwnerId();
            this.creatorId = summary.getCreatorId();
            // The last edit date is taken from the typed date attribute, not from its string
            // value.
            this.lastedit = ((DateAttribute) summary.getAttribute("meta_lastedit")).getDate();
            this.lasteditbyId = summary.getRelationAttribute("meta_lasteditby").getFirstElementId();

            this.readAccess = summary.getReadAccess();
            this.writeAccess = summary.getWriteAccess();
            this.workflowStatus = summary.getWorkflowStatus();

            this.trash = summary.isTrash();
            
            // The sort number uses the explicit value when present. Otherwise it is one past the
            // stored maximum (a maximum of 7 gives 8). With neither present it is 1.
            if (summary.getAttributeValue("oppositesortorder") != null) {
                this.oppositesortorder = summary.getAttributeValueInt("oppositesortorder");
            } else {
                if (summary.getAttributeValue("oppositesortordermax") != null) {
                    this.oppositesortorder = summary.getAttributeValueInt("oppositesortordermax") + 1;
                } else {
                    this.oppositesortorder = 1;
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(CmsElementSummary.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
    }
    
    
    /**
     * Initialization with backend record
     * @param parent parent element
     * @param rec backend record
     */
    public CmsElementSummary(CmsElement parent, DataRecord rec) {
            // The parent must be non-null here, because the application is read from it.
            this.parent = parent;
            this.app = parent.getApplication();
            // As in the element constructor, a failing read is logged and the remaining fields
            // stay at their defaults.
            try {

                this.id = rec.getLong("meta_id");
                String readuuid = rec.getString("meta_uuid");
                // A missing or empty stored UUID is replaced by a random one that exists only in
                // memory.
                if (readuuid != null && !"".equals(readuuid)) {
                    this.uuid = UUID.fromString(readuuid);
                } else {
                    this.uuid = UUID.randomUUID();
                }
                
                this.lang = rec.getString("meta_lang");
                this.title = rec.getString("meta_title");
                this.summary = rec.getString("meta_summary");
                this.elementtype = rec.getString("meta_elementtype");

                // Anything built from a backend record counts as already persisted.
                this.saved = true;

                this.ownerId = rec.getLong("meta_idgroup");
                this.creatorId = rec.getLong("meta_iduser");
                // This constructor reads the date in the JVM default time zone. The record
                // constructor taking an application uses the application's time zone.
                this.lastedit = rec.getDate("meta_lastedit", TimeZone.getDefault());
                this.lasteditbyId = rec.getLong("idmeta_lasteditby");

                this.readAccess = rec.getLong("idmeta_readaccess");
                this.writeAccess = rec.getLong("idmeta_writeaccess");
                this.workflowStatus = rec.getLong("idmeta_status");

                if (rec.getString("meta_trash").equalsIgnoreCase("true") || rec.getString("meta_trash").equalsIgnoreCase("t")) {
                    this.trash = true;
                } else {
                    this.trash = false;
                }

                // Records read through this constructor always get sort number 1, whatever the
                // record holds.
                this.oppositesortorder = 1;
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
            }
    }
    
    /**
     * Create a element summary from id and title
     *
     * @param id element id
     * @param title element title
     * @param app CMS application
     */
    public CmsElementSummary(long id, String title, String lang, CmsApplication app, CmsUser u) {
        this.id = id;
        this.title = title;
        this.lang = lang;
        // The UUID is left null. toJDOMElement then looks it up in the data storage by id.
        this.uuid = null;
        this.elementtype = app.getDatastorage().getElementtypeById(id);

        this.app = app;
        this.currentUser = u;
    }

    /**
     * Create a element summary from id and title and existing parent element
     *
     * @param parent existing parent element
     * @param id element id
     * @param title element title
     */
    public CmsElementSummary(CmsElement parent, long id, String title, String lang) {
        this.parent = parent;
        this.app = parent.getApplication();

        this.id = id;
        this.title = title;
        // Marked as saved, so save() does nothing for this summary.
        this.saved = true;
        this.trash = false;
        this.summary = "";
        this.lang = lang;
        // The element type and UUID are looked up in the data storage by id, which costs two
        // storage calls.
        this.elementtype = this.app.getDatastorage().getElementtypeById(id);
        this.uuid = app.getDatastorage().getElementUUIDById(id);
    }

    /**
     * Create a element summary from id and title and existing parent element
     *
     * @param parent existing parent element
     * @param id element id
     * @param title element title
     */
    public CmsElementSummary(CmsElement parent, long id, String title, String lang, UUID uuid, boolean trash) {
        this.parent = parent;
        this.app = parent.getApplication();

        this.id = id;
        this.title = title;
        this.saved = true;
        this.trash = trash;
        this.summary = "";
        this.lang = lang;
        this.elementtype = this.app.getDatastorage().getElementtypeById(id);
        // Unlike the constructor above, the caller supplies the UUID and trash flag, so no UUID
        // lookup happens.
        this.uuid = uuid;
    }

    /**
     * Create a new element summary from elementtype and title making a new id
     *
     * @param parent existing parent element
     * @param elementtype name of element
     * @param title new title
     */
    public CmsElementSummary(CmsElement parent, String elementtype, String title) {

        this.parent = parent;
        this.app = parent.getApplication();

        // The parent hands out the new id. save() later overwrites it with the id the stored
        // element ends up with.
        this.id = parent.createId();
        this.uuid = UUID.randomUUID();

        this.lang = parent.getLang();
        
        
        this.title = title;
        this.summary = "";
        
        // Not saved yet, so save() will persist this summary.
        this.saved = false;
        this.elementtype = elementtype;
        // New elements start at status 1 when the application supports workflow, and at 4
        // otherwise.
        if (parent.getApplication().supportWorkflow()) {
            this.workflowStatus = 1L;
        } else {
            this.workflowStatus = 4L;
        }
        this.trash = false;
        // Ownership and access groups are inherited from the parent. The creator and last editor
        // are the parent's current user.
        this.ownerId = parent.getOwnerId();
        this.creatorId = parent.getCurrentUser().getId();
        this.lastedit = new java.util.Date();
        this.lasteditbyId = parent.getCurrentUser().getId();
        this.readAccess = parent.getReadAccess();
        this.writeAccess = parent.getWriteAccess();
        // New elements get -1, while summaries read from storage get at least 1 unless a stored
        // value says otherwise.
        this.oppositesortorder = -1;
    }

    /**
     * Deprecated constructor
     * @param app CMS application class
     * @param rec data record from backend
     */
    @Deprecated
    public CmsElementSummary(CmsApplication app, DataRecord rec) {
        this(app, rec, null);
    }

    /**
     * Creates a new summary element using a data record, ca application and an user.
     * @param app CMS application object
     * @param rec backend data record
     * @param u user
     */
    public CmsElementSummary(CmsApplication app, DataRecord rec, CmsUser u) {
        this.app = app;
        this.currentUser = u;

        // There is no try block here, so exceptions from the record reads reach the caller.
        this.id = rec.getLong("meta_id");
        String readuuid = rec.getString("meta_uuid");
        if (readuuid != null && !"".equals(readuuid)) {
            this.uuid = UUID.fromString(readuuid);
        } else {
            this.uuid = UUID.randomUUID();
        }
        
        this.lang = rec.getString("meta_lang");
        this.title = rec.getString("meta_title");
        this.summary = rec.getString("meta_summary");
        this.elementtype = rec.getString("meta_elementtype");

        this.saved = true;

        this.ownerId = rec.getLong("meta_idgroup");
        this.creatorId = rec.getLong("meta_iduser");
        this.lastedit = rec.getDate("meta_lastedit", app.getTimeZone());
        this.lasteditbyId = rec.getLong("idmeta_lasteditby");

        this.readAccess = rec.getLong("idmeta_readaccess");
        this.writeAccess = rec.getLong("idmeta_writeaccess");
        this.workflowStatus = rec.getLong("idmeta_status");

        if (rec.getString("meta_trash").equalsIgnoreCase("true") || rec.getString("meta_trash").equalsIgnoreCase("t")) {
            this.trash = true;
        } else {
            this.trash = false;
        }

        if (rec.getString("oppositesortorder") != null) {
            this.oppositesortorder = rec.getInt("oppositesortorder");
        } else {
            if (rec.getString("oppositesortordermax") != null) {
                this.oppositesortorder = rec.getInt("oppositesortordermax") + 1;
            } else {
                this.oppositesortorder = 1;
            }
        }

    }

    /**
     * Update summary element from another summary element.
     * @param summary new information
     */
    public void update(CmsElementSummary summary) {
        // The update is ignored unless both id and element type match. Calling it with a different
        // element changes nothing.
        if (summary.getId() == this.getId() && summary.getElementtype().equals(this.getElementtype())) {
            this.uuid = summary.getUUID();
            this.lang = summary.getLang();
            this.title = summary.getTitle();
            this.summary = summary.getSummary();
            this.ownerId = summary.getOwnerId();
            this.creatorId = summary.getCreatorId();
            this.lastedit = summary.getLastEdit();
            this.lasteditbyId = summary.getLastEditById();
            this.readAccess = summary.getReadAccess();
            this.writeAccess = summary.getWriteAccess();
            this.workflowStatus = summary.getWorkflowStatus();
            this.trash = summary.isTrash();
            this.oppositesortorder = summary.getOppositeOrder();
        }
    }

    /**
     * Update summary element from another summary element.
     * @param summary new information
     */
    public void update(CmsElement summary) {
        // Unlike the summary overload, this one leaves the last edit date, last editor and sort
        // number untouched.
        if (summary.getId() == this.getId() && summary.getElementcode().equals(this.getElementtype())) {
            this.uuid = summary.getUUID();
            this.lang = summary.getLang();
            this.title = summary.getTitle();
            this.summary = summary.getSummary();
            this.ownerId = summary.getOwnerId();
            this.creatorId = summary.getCreatorId();
            this.readAccess = summary.getReadAccess();
            this.writeAccess = summary.getWriteAccess();
            this.workflowStatus = summary.getWorkflowStatus();
            this.trash = summary.isTrash();
        }
    }

    /**
     * Current CMS application
     *
     * @return cms application
     */
    public CmsApplication getApplication() {
        return app;
    }

    /**
     * Type of element
     *
     * @return element identifier
     */
    public String getElementcode() {
        return elementtype;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long newId) {
        this.id = newId;
    }
    
    /**
     * Universal Unique Identifier
     * @return UUID
     */
    public UUID getUUID() {
        return uuid;
    }
    
    /**
     * Language of element
     *
     * @return language
     */
    public String getLang() {
        return lang;
    }

    /**
     * Summary of element
     *
     * @return summary
     */
    public String getSummary() {
        return summary;
    }

    /**
     * Title of element
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Title of element
     *
     * @param t title of element
     */
    public void setTitle(String t) {
        this.title = t;
    }

    public long getWorkflowStatus() {
        return workflowStatus;
    }

    @Override
    public long getOwnerId() {
        return ownerId;
    }

    @Override
    public long getCreatorId() {
        return creatorId;
    }

    public long getLastEditById() {
        return lasteditbyId;
    }

    public java.util.Date getLastEdit() {
        return lastedit;
    }

    @Override
    public long getReadAccess() {
        return readAccess;
    }

    /**
     * Get the write access group for an element
     *
     * @return write access group
     */
    @Override
    public long getWriteAccess() {
        return writeAccess;
    }

    /**
     * Is element in trash
     *
     * @return true if in trash; else false
     */
    public boolean isTrash() {
        return trash;
    }

    /**
     * Checks is element is saved to backend
     *
     * @return false if read from backend; true if new
     */
    public boolean isNew() {
        return !saved;
    }

    /**
     * Set if element is saved or has modifications
     *
     * @param saved is element saved
     */
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /**
     * Get preferred sort order number if not manual sorting in application is
     * supported.
     *
     * @return sort order numer
     */
    public int getOppositeOrder() {
        return oppositesortorder;
    }

    /**
     * Elementtype of element
     *
     * @return elementtype
     */
    public String getElementtype() {
        return elementtype;
    }

    /**
     * Set current user
     *
     * @param u current user
     */
    public void setCurrentUser(CmsUser u) {
        currentUser = u;
    }

    /**
     * Current user who loaded the summary element
     *
     * @return current user
     */
    public CmsUser getCurrentUser() {
        // A parent's current user always takes precedence over the one stored in this summary.
        if (parent != null) {
            return parent.getCurrentUser();
        }
        return currentUser;
    }

    /**
     * Get element with all attributes.
     *
     * @return element with all attributes
     */
    public CmsElement getElement() {
        // Each call loads the full element again through the application.
        return getApplication().loadElement(getId(), getLang(), this.getCurrentUser());
    }

    /**
     * Get element with all attributes initialized with given user.
     *
     * @param u current user
     * @return full element
     */
    public CmsElement getElement(CmsUser u) {
        return getApplication().loadElement(getId(), getLang(), u);
    }

    /**
     * Get attribute from parent element specification
     *
     * @param code code of attribute to find
     * @return attribute read from the database
     */
    public CmsAttribute getAttribute(String code) {
        // The attribute definition comes from the default element of this type. Its value is then
        // read from the database for this id on every call.
        CmsElement e = app.getDefaultElement(elementtype);
        CmsAttribute att = e.getAttribute(code);
        att.readFromDatabase(id);
        return att;
    }

    /**
     * Convert element summary to basic element.
     *
     * @return basic element class
     */
    public CmsBasicElement toBasicElement() {
        return new CmsBasicElement(this);
    }

    /**
     * Save a new element summary.
     */
    public void save() {
        // save only new summary elements
        if (!isNew()) {
            return;
        }
        // save only not already saved elements
        if (referenceElement != null && !referenceElement.isNew()) {
            return;
        }
        // The flags and id are updated only after save returns, so a failing save leaves the
        // summary marked as new.
        CmsElement e = getApplication().createElement(this);
        e.save(true);

        saved = true;
        id = e.getId();
        if (referenceElement != null) {
            // The reference element is marked saved as well, so a second save through either
            // object is skipped.
            referenceElement.setSaved(true);
        }
    }

    /**
     * Set icon file name.
     *
     * @param filepath file name
     */
    public void setIconFile(String filepath) {
        iconFilePath = filepath;
    }

    /**
     * get icon file name.
     *
     * @return fie name
     */
    public String getIconFile() {
        return iconFilePath;
    }

    /**
     * This method builds an element named after the lowercased element code, with id, uuid and
     * lang attributes and title and summary children.
     */
    public Element toJDOMElement() {
        String l = this.lang;
        // A null language, title or summary is written as an empty string, so the XML never
        // carries null text.
        if (l == null) {
            l = "";
        }
        String elementcode = this.getElementcode();
        String uuid = "";
        if (this.getUUID() != null) {
            uuid = this.getUUID().toString();
        } else {
            // If no UUID is held, it is looked up by id in the storage. If the storage has none,
            // the uuid attribute is empty.
            if (app.getDatastorage().getElementUUIDById(this.getId()) != null) {
                uuid = app.getDatastorage().getElementUUIDById(this.getId()).toString();
            }
        }
        Element ele = new Element(elementcode.toLowerCase()).setAttribute("id", Long.toString(this.getId())).setAttribute("uuid", uuid).setAttribute("lang", l);
        String t = this.getTitle();
        if (t == null) {
            t = "";
        }
        ele.addContent(new Element("title").setText(t));
        String s = this.getSummary();
        if (s == null) {
            s = "";
        }
        ele.addContent(new Element("summary").setText(s));
        return ele;
    }

    @Override
    public String toString() {
        // Returns the title, which may be null for summaries built from partial data.
        return this.getTitle();
    }

}
