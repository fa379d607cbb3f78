package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.BooleanAttribute;
import at.grid.cms.attribute.ButtonAttribute;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.FloatAttribute;
import at.grid.cms.attribute.IntegerAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.LongAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.SectionAttribute;
import at.grid.cms.attribute.TextAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.CmsPermission;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.UploadItem;
import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.servlet.CmsRequest;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Stores one element and it's attributes. The basic methods to load, save and create elements
 * are implemented here and should be used by any extension.
 *
 */
public class CmsElement implements CmsElementPermission, Cloneable {

    public static final String META_ID = "meta_id";
    public static final String META_ELEMENTTYPE = "meta_elementtype";
    public static final String META_LANG = "meta_lang";
    public static final String META_CREATED = "meta_created";
    public static final String META_LASTEDIT = "meta_lastedit";
    public static final String META_LASTEDIT_USERNAME = "meta_lastedit_username";
    public static final String META_LASTEDITBY = "meta_lasteditby";
    public static final String META_STATUS = "meta_status";
    public static final String META_GROUPID = "meta_idgroup";
    public static final String META_GROUPNAME = "meta_idgroup_name";
    public static final String META_USERID = "meta_iduser";
    public static final String META_USERNAME = "meta_iduser_name";
    public static final String META_MIGRATEELEMENT = "meta_migrateelement";
    public static final String META_READACCESS = "meta_readaccess";
    public static final String META_WRITEACCESS = "meta_writeaccess";
    public static final String META_TRASH = "meta_trash";
    public static final String META_MASTERLANG = "meta_masterlang";
    public static final String META_ORIGMD5 = "meta_origmd5";

    public static final int PERMISSION_EVERYONE = 1;
    public static final int PERMISSION_AUTHENTICATED = 2;
    public static final int PERMISSION_GROUP = 3;
    public static final int PERMISSION_CREATOR = 4;
    protected CmsApplication app;
    private HashMap<String, CmsAttribute> map = new HashMap<String, CmsAttribute>();
    private ArrayList<CmsAttribute> meta = new ArrayList();
    private ArrayList<CmsAttribute> attributes = new ArrayList();
    private long id;
    private long originalId;
    private UUID uuid;
    private String lang;
    private String title;
    // user status
    private CmsUser currentUser;
    protected Element spec = new Element("elementtype");
    private String tablename;
    private String elementcode;
    private String hierarchyattributes;
    boolean removed = false;
    boolean newElement = false;
    boolean saved = false;
    boolean changed = false;
    ArrayList<Long> updateAfterSave = new ArrayList();
    public boolean ignoreRelationsDuringSave = false;
    ArrayList<ElementUpdateListener> updateListener = new ArrayList<ElementUpdateListener>();
    // element title and summary
    protected String titlespec;
    protected String summaryspec;
    // extension for comments
    protected boolean allowcomments = false;
    protected ArrayList<CmsComment> comments = new ArrayList<CmsComment>();
    private String statusmessage = null;
    private String warningmessage = null;
    private String errormessage = null;
    private String md5 = null; // MD5 checksum of current content

    /**
     * Creates a shallow clone of the current element. Use the copy method instead
     * to create an editable copy of the element.
     * 
     * @return a clone of the element or null if cloning fails
     */
    @Override
    public CmsElement clone() {
        try {
            return (CmsElement) super.clone();
        } catch (CloneNotSupportedException ex) {
            app.getLogger().log(Level.SEVERE, "CmsElement not clonable", ex);
            return null;
        }
    }

    public void initialise(CmsApplication app, CmsUser user, Element spec) {
        initialise(app, user, null, spec);
    }

    /**
     * Initialises the element and creates all attributes specified in the element specification.
     * The attributes are listed in the CMS.xml file but can be overwritten.
     * @param app   the application
     * @param user  the current user
     * @param idelement  the element ID or null for a new element
     * @param spec  the CMS.xml element specification (a JDOM element)
     */
    public CmsElement initialise(CmsApplication app, CmsUser user, Long idelement, Element spec) {
        this.app = app;
        if (spec != null) {
            this.spec = spec;
        } else {
            this.spec = getSpecification();
        }
        newElement = true;
        this.currentUser = user;
        if (user != null) {
            this.lang = user.getCurrentLanguage();
        } else {
            this.lang = this.app.getDefaultUser().getLang();
        }
        if (this.spec != null) {
            this.tablename = this.spec.getAttributeValue("table");
            this.elementcode = this.spec.getAttributeValue("code");
            titlespec = this.spec.getAttributeValue("title");
            summaryspec = this.spec.getAttributeValue("summary");
            allowcomments = "true".equalsIgnoreCase(this.spec.getAttributeValue("comment"));
        }
        comments = new ArrayList<CmsComment>();
        // define internal attributes, only if they are not already set.
        if (meta == null) {
            meta = new ArrayList<CmsAttribute>();
        }
        if (attributes == null) {
            attributes = new ArrayList<CmsAttribute>();
        }
        if (map == null) {
            map = new HashMap<String, CmsAttribute>();
        }
        try {
            if (getAttribute("s_metadata") == null) {
                addMetaAttribute(new SectionAttribute(getApplication(), this, new Element("attribute").setAttribute("code", "s_metadata").setAttribute("type", "section")));
            }
            if (getAttribute(META_ID) == null) {
                addMetaAttribute(new LongAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_ID).setAttribute("type", "long").setAttribute("virtual", "true").setAttribute("readonly", "true")));
            }
            if (getAttribute(META_ELEMENTTYPE) == null) {
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_ELEMENTTYPE).setAttribute("type", "text").setAttribute("field", "elementtype").setAttribute("size", "100").setAttribute("readonly", "true")));
            }
            // create the correct meta_lang
            String hiddenlang = "true";
            if (getApplication().isMultilingual()) {
                hiddenlang = "false";
            }
            if (getAttribute(META_LANG) == null) {
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_LANG).setAttribute("type", "text").setAttribute("virtual", "true").setAttribute("readonly", "true").setAttribute("hidden", hiddenlang)));
            }
            if (getAttribute(META_CREATED) == null) {
                addMetaAttribute(new DateAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_CREATED).setAttribute("type", "date").setAttribute("field", "metacreated").setAttribute("format", Util.DATETIME_READ).setAttribute("readonly", "true")).forceMultilingual());
            }
            if (getAttribute(META_LASTEDIT) == null) {
                addMetaAttribute(new DateAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_LASTEDIT).setAttribute("type", "date").setAttribute("field", "metalastedit").setAttribute("format", Util.DATETIME_READ).setAttribute("readonly", "true")).forceMultilingual());
            }
            if (getAttribute(META_LASTEDITBY) == null) {
                addMetaAttribute(new RelationAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_LASTEDITBY).setAttribute("type", "relation").setAttribute("relationcode", "lasteditby").setAttribute("field", "metatranslator").setAttribute("elementcodes", "user").setAttribute("single", "true").setAttribute("readonly", "true")).forceMultilingual());
            }
            if (getAttribute(META_STATUS) == null) {
                addMetaAttribute(new KeyAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_STATUS).setAttribute("type", "key").setAttribute("field", "idworkflowstatus").setAttribute("table", "workflowstatus")).setHidden(this.app.supportWorkflow()));
            }
            if (getAttribute(META_GROUPID) == null) {
                addMetaAttribute(new LongAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_GROUPID).setAttribute("type", "long").setAttribute("field", "metaowner")));
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_GROUPNAME).setAttribute("type", "text").setAttribute("virtual", "true").setAttribute("size", "200").setAttribute("readonly", "true")));
            }
            if (getAttribute(META_USERID) == null) {
                addMetaAttribute(new LongAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_USERID).setAttribute("type", "long").setAttribute("field", "metacreator")));
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_USERNAME).setAttribute("type", "text").setAttribute("virtual", "true").setAttribute("size", "200").setAttribute("readonly", "true")));
            }
            if (getAttribute(META_MIGRATEELEMENT) == null) {
                addMetaAttribute(new RelationAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_MIGRATEELEMENT).setAttribute("type", "relation").setAttribute("field", "migrateelement").setAttribute("elementcodes", getElementcode()).setAttribute("single", "true").setAttribute("allowsearch", "true").setAttribute("relationcode", "migrateelement").setAttribute("show", "edit").setAttribute("group", "_meta")));
            }
            if (getAttribute("meta_migratebutton") == null) {
                addMetaAttribute(new ButtonAttribute(getApplication(), this, new Element("attribute").setAttribute("code", "meta_migratebutton").setAttribute("type", "button").setAttribute("show", "edit").setAttribute("group", "_meta")));
            }
            if (getAttribute(META_READACCESS) == null) {
                addMetaAttribute(new KeyAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_READACCESS).setAttribute("type", "key").setAttribute("field", "idreadaccess").setAttribute("table", "permissionlevel")));
            }
            if (getAttribute(META_WRITEACCESS) == null) {
                addMetaAttribute(new KeyAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_WRITEACCESS).setAttribute("type", "key").setAttribute("field", "idwriteaccess").setAttribute("table", "permissionlevel")));
            }
            if (getAttribute(META_TRASH) == null) {
                addMetaAttribute(new BooleanAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_TRASH).setAttribute("type", "boolean").setAttribute("field", "deleted")));
            }
            if (getAttribute(META_MASTERLANG) == null) {
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_MASTERLANG).setAttribute("type", "text").setAttribute("field", "metamasterlang").setAttribute("multilingual", "false").setAttribute("size", "5")).setHidden(this.app.isMultilingual()));
            }
            if (getAttribute(META_ORIGMD5) == null) {
                addMetaAttribute(new TextAttribute(getApplication(), this, new Element("attribute").setAttribute("code", META_ORIGMD5).setAttribute("type", "text").setAttribute("field", "origmd5").setAttribute("size", "250").setAttribute("hidden", "true").setAttribute("readonly", "true")));
            }
            // set default values for security
            setMetaAttributeValue("readaccess", Long.toString(getDefaultReadaccess()));
            setMetaAttributeValue("writeaccess", Long.toString(getDefaultWriteaccess()));
        } catch (JDOMException e) {
            // cannnot happen
        }
        // initialise data attributes
        createAttributes(this.spec, false);
        // set ID and creation data if new element
        if (idelement == null) {
            setId(-1);
        } else {
            setId(idelement);
        }
        if (user != null) {
            setCreation(user);
        }
        this.setWorkflowStatus(getDefaultWorkflowstatus());
        return this;
    }

    /**
     * Returns true if this element has been initialised.
     * @return  true if the element is initialised
     */
    public boolean isInitialised() {
        return elementcode != null;
    }

    /**
     * Initialises additional attributes after the initialisation has been called. This is mostly used
     * to provide proxy elements.
     * @param spec
     */
    public void initialiseFurtherAttributes(Element spec) {
        createAttributes(spec, true);

    }

    /**
     * Sets a new user. This method should only be used for proxy elements
     * @param user
     */
    public void setCurrentUser(CmsUser user) {
        this.currentUser = user;
        if (user != null) {
            this.lang = user.getCurrentLanguage();
            setUserGroup(user);
        }
    }

    /**
     * Creates the attributes within this element from the element specification.
     * @param et
     * @param include if true the attribute spefication is added to the element specification
     */
    public void createAttributes(Element et, boolean include) {
        List<Element> atts = et.getChildren("attribute");
        for (Element att : atts) {
            String attcode = att.getAttributeValue("code");
            if (getAttribute(attcode) == null) {
                if (include) {
                    // copy the attribute to the spec
                    Element newatt = new Element(att.getName());
                    for (Object oldatt : att.getAttributes()) {
                        newatt.setAttribute(((Attribute) oldatt).getName(), ((Attribute) oldatt).getValue());
                    }
                    spec.addContent(newatt);
                }
                // create the attribute
                String type = att.getAttributeValue("type");
                String attClass = att.getAttributeValue("class");
                if (attClass == null) {
                    attClass = "at.grid.cms.attribute." + type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase() + "Attribute";
                }
                CmsAttribute a = null;
                try {
                    Constructor con = Class.forName(attClass).getConstructor(CmsApplication.class, CmsElement.class, Element.class);
                    a = (CmsAttribute) con.newInstance(getApplication(), this, att);
                } catch (Exception ex) {
                    getApplication().getLogger().log(Level.SEVERE, "FAILURE: " + ex.getMessage(), ex);
                    throw new Error("Application error, unable to continue: " + ex.getMessage());
                }
                if (a != null) {
                    addAttribute(a);
                }
            }

        }

    }

    /** Load element from result of some query.
     *
     * @param rs    Database Cursor to read from
     * @param u     user loading the record
     * @param loadfull true, if resuls must be complete (used by search)
     */
    public void create(DataRecord rs, CmsUser u, boolean loadfull) {
        try {
            new Date().getTime();
            if (elementcode.equalsIgnoreCase("location")) {
                int i=0;}

            preLoad();
            // read new values from JDBC
            setId(rs.getLong(META_ID));
            String readuuid = rs.getString("meta_uuid");
            if (readuuid != null && !"".equals(readuuid)) {
                uuid = UUID.fromString(readuuid);
            } else {
                uuid = UUID.randomUUID();
            }
            lang = rs.getString(META_LANG);
            // load all meta information
            rs.setMetaElementtype(getElementcode());
            for (CmsAttribute att : meta) {
                if (!att.isVirtual()) {
                    att.setValue(rs, true);
                }
            }
            setAttributeValue(META_GROUPNAME, getApplication().getDatastorage().checkGroup(getLongAttribute(META_GROUPID).getLong()));
            setAttributeValue(META_USERNAME, getApplication().getDatastorage().checkUser(getLongAttribute(META_USERID).getLong()));
            
            // load all attributes
            for (CmsAttribute att : attributes) {
                try {
                    if (!att.isVirtual()) {
                    att.setValue(rs, true);
                    }
                } catch (Exception e) {
                    getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
                }
            }
            currentUser = u;
            postLoad();
            setSaved(true);
        } catch (Exception e) {
            clear();
            getApplication().getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Process POST update and set attributes
     * @param request
     * @param uploads list of uploaded files
     */
    public void update(CmsRequest request, CmsUser u, HashMap<Long, UploadItem> uploads) {
        this.currentUser = u;
        preUpdate();
        for (CmsAttribute att : attributes) {
            if (request.getParameter(att.getCode()) != null || request.hasParameter(att.getCode() + "_checkbox") || request.hasParameter(att.getCode() + "_subelement")) {
                if ((att.isOfType(15) || att.isOfType(16)) && uploads != null) {
                    int counter = 1;
                    String fileid = request.getParameter(att.getCode() + "." + counter);
                    while (fileid != null && !"".equals(fileid)) {
                        ((UploadAttribute) att).addUpload(fileid, uploads);
                        counter++;
                        fileid = request.getParameter(att.getCode() + "." + counter );
                    }
                } else if (att.isOfType(10)) {
                    ((MultikeyAttribute) att).setValue(request.getParameters(att.getCode()));
                } else if (att.isOfType(14) && !((RelationAttribute)att).isSingle())   {
                    // get all values from request
                    if (((RelationAttribute)att).isSubelement()) {
                        // load all subelement values
                        for (String param : request.getParameterNames()) {
                            if (param.startsWith(att.getCode() + ".")) {
                                if (param.endsWith("_checkbox")) {
                                    String p = param.substring(0, param.length()-9);
                                    String[] split = p.substring(att.getCode().length()+1).split("\\.");
                                    if (!request.hasParameter(p)) {
                                        // set element attribute 
                                        ((RelationAttribute)att).setElementAttribute(Long.parseLong(split[0]), split[1], "false");
                                    }
                                }
                                String[] split = param.substring(att.getCode().length()+1).split("\\.");
                                // set element attribute 
                                ((RelationAttribute)att).setElementAttribute(Long.parseLong(split[0]), split[1], request.getParameter(param));
                            }
                            
                        } 
                    } else {
                        att.setValue(request.getParameter(att.getCode()));
                    }
                } else {
                    att.setValue(request.getParameter(att.getCode()));
                }
            }
        }
        // if specified add direct relations (main element is sub-element for relations)
        String relcode = request.getParameter("relationcode");
        if (relcode != null) {
            for (RelationAttribute att : getRelationAttributes()) {
                if (relcode.equals(att.getRelationcode())) {
                    long relid = Long.parseLong(request.getParameter("relationid", "-1"));
                    if (relid >= 0 && getApplication().hasElement(relid)) {
                        att.add(relid);
                    }
                }
            }
        }
        // update meta permissions if set
        if (request.getParameter("meta_idgroup") != null) {
            getAttribute(META_GROUPID).setValue(request.getParameter("meta_idgroup"));
        }
        if (request.getParameter("meta_iduser") != null) {
            getAttribute(META_USERID).setValue(request.getParameter("meta_iduser"));
        }
        if (request.getParameter("meta_readaccess") != null) {
            getAttribute(META_READACCESS).setValue(request.getParameter("meta_readaccess"));
        }
        if (request.getParameter("meta_writeaccess") != null) {
            getAttribute(META_WRITEACCESS).setValue(request.getParameter("meta_writeaccess"));
        }
        // set the elements status
        try {
            int newStatus = Integer.parseInt(request.getParameter(META_STATUS));
        this.setWorkflowStatus(newStatus);
        } catch (Exception e) {
            
        }

        postUpdateElement();
        setSaved(false);
        // call update listener if available
        for (ElementUpdateListener listener : updateListener) {
            listener.elementUpdated(this);
        }
    }
    
    /**
     * Updates only the meta information
     * @param request
     * @param u
     */
    public void updateMeta(CmsRequest request, CmsUser u) {
        this.currentUser = u;
        for (CmsAttribute att : meta) {
            if (request.getParameter(att.getCode()) != null) {
                att.setValue(request.getParameter(att.getCode()));
            }
        }
    }
    
        /**
         * Update/set all attributes with a hashmap of values, e.g. from a configuration
         * file
         */
        public void update(HashMap<String, String> map, CmsUser u) {
            this.currentUser = u;
            preUpdate();
            for (CmsAttribute att : attributes) {
                if (map.containsKey(att.getCode())) {
                    att.setValue(map.get(att.getCode()));
                }
            }
            // update meta permissions if set
            if (map.containsKey(META_GROUPID)) getAttribute(META_GROUPID).setValue(map.get(META_GROUPID));
            if (map.containsKey(META_USERID)) getAttribute(META_USERID).setValue(map.get(META_USERID));
            if (map.containsKey(META_READACCESS)) getAttribute(META_READACCESS).setValue(map.get(META_READACCESS));
            if (map.containsKey(META_WRITEACCESS)) getAttribute(META_WRITEACCESS).setValue(map.get(META_WRITEACCESS));
            // set the elements status
            try {
                int newStatus = Integer.parseInt(map.get(META_STATUS));
            this.setWorkflowStatus(newStatus);
            } catch (Exception e) {

            }
            // update last edit
            ((DateAttribute)getAttribute(META_LASTEDIT)).setDate(new Date());
            ((RelationAttribute)getAttribute(META_LASTEDITBY)).set(u);
            postUpdateElement();
            setSaved(false);
            // call update listener if available
            for (ElementUpdateListener listener : updateListener) {
                listener.elementUpdated(this);
            }

        }
    
    /**
     * Updates the full element from an XML representation.
     * @param xml   the XML representation of the element
     */
    public void update(String xml)  {
        try {
            SAXBuilder sb = new SAXBuilder();
            Document doc = sb.build(new StringReader(xml));
            update(doc);
        } catch (JDOMException ex) {
            app.getLogger().log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            app.getLogger().log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Updates the full element from an XML representation.
     * @param doc   the XML representation of the element
     */
    public void update(Document doc)  {
        update(doc, null);
    }

    /**
     * Updates the full element from an XML representation.
     * @param doc   the XML representation of the element
     */
    public void update(Document doc, ZipFile zip)  {
        update(doc.getRootElement(), zip);
    }
    
    /**
     * Update only the META data of the element
     * @param root
     */
    public void update_meta(Element root){
        // set meta data
        Element eleMeta = root.getChild("meta");
        if (eleMeta != null) {
            // find if there is an element with the same ID
            originalId = Long.parseLong(eleMeta.getChildText("meta_id"));
            String content = eleMeta.getChildText("meta_created");
            Date dt = Util.parseDate(content, Util.DATETIME_READ, app.getTimeZone(), null);
            if (dt != null) {
                getDateAttribute("meta_created").setDate(dt);
            }
            content = eleMeta.getChildText("meta_lastedit");
            dt = Util.parseDate(content, Util.DATETIME_READ, app.getTimeZone(), dt);
            if (dt != null) {
                getDateAttribute("meta_lastedit").setDate(dt);
            }
            // set owner of element if user can be found
            content = eleMeta.getChildText("meta_iduser_name");
            long iduser = getApplication().getDatastorage().checkUser(content);
            if (iduser > 0) {
                getLongAttribute("meta_iduser").setValue(iduser);
                getAttribute("meta_iduser_name").setValue(content);
            }
            // set the trash flag, if true then in trash
            content = eleMeta.getChildText("meta_trash");
            if ((content != null && (content.equalsIgnoreCase("x") || content.equalsIgnoreCase("true") || 
                    content.equalsIgnoreCase("yes") || content.equalsIgnoreCase("wahr") || content.equalsIgnoreCase("ja")) )) {
                setTrash(true);
            }
        }

    }

    /**
     * Updates the full element from an XML representation.
     * @param root   the XML representation of the element
     */
    public void update(Element root, ZipFile zip)  {
        // set meta data
        Element eleMeta = root.getChild("meta");
        if (eleMeta != null && eleMeta.getChildText("meta_id") != null) {
            // find if there is an element with the same ID
            originalId = Long.parseLong(eleMeta.getChildText("meta_id"));
        }
        // set uuid if not empty
        if (root.getAttributeValue("uuid") != null) {
            uuid = UUID.fromString(root.getAttributeValue("uuid"));
        }

        // initialise all attributes
        Element eleData = root.getChild("data");
        for (CmsAttribute att : attributes) {
            if (att.getCode() != null && !att.isVirtual() && !att.isOfType(18) && !att.isOfType(17) && !att.isVirtual()) {
                if (att.isOfType(15) || att.isOfType(16)) {
                    ((UploadAttribute)att).setValue(eleData.getChild(att.getCode()), zip);
                } else if (att.isOfType(14)) {
                    ((RelationAttribute)att).setValue(eleData.getChild(att.getCode()), zip);
                } else {
                    att.setValue(eleData.getChild(att.getCode()));
                }
            }
        }
        // check all relations and replace relation ids if set
        for (RelationAttribute att : getRelationAttributes()) {
            for (Long l : att.getIdMapping().keySet()) {
                long oldId = l;
                applyIdMapping(oldId, att.getIdMapping().get(oldId), true);
            }
        }
        // call updater after aall attributes have been set
        postUpdateElement();
        setSaved(false);
        // call update listener if available
        for (ElementUpdateListener listener : updateListener) {
            listener.elementUpdated(this);
        }
    }
    
    public void update(CmsElement source, ZipFile zip) {
        update(source, zip, false);
    }
    public void update(CmsElement source, ZipFile zip, boolean ignoreRelations) {
        this.originalId = source.getId();
        // initialise all attributes
        for (CmsAttribute att : attributes) {
            if (att.getCode() != null && !att.isVirtual() && !att.isOfType(18) && !att.isOfType(17)) {
                if (att.isOfType(15) || att.isOfType(16)) {
                    ((UploadAttribute)att).setValue(source.getAttribute(att.getCode()).toJDOMElement(), zip);
                } else if (att.isOfType(14)) {
                    // add all elements temporarily. Relations are not deleted
                    if (ignoreRelations) {
                        ((RelationAttribute)att).addTemporarily(source.getRelationAttribute(att.getCode()).getElements());
                    } else if (((RelationAttribute)att).isSubelement()) {
                        for (CmsElement sub : source.getRelationAttribute(att.getCode()).getFullElements()) {
                            ((RelationAttribute)att).add(sub);
                        }
                    } else {
                        ((RelationAttribute)att).add(source.getRelationAttribute(att.getCode()).getElements());
                    }
                } else if (att.isOfType(8)) {
                    ((KeyAttribute)att).setTerm(source.getAttributeValue(att.getCode()), true);
                } else if (att.isOfType(10)) {
                    ((MultikeyAttribute)att).setValuesByTerms(((MultikeyAttribute)source.getAttribute(att.getCode())).getValues());
                } else {
                    att.setValue(source.getAttributeValue(att.getCode()));
                }
                int i = 0;
            }
        }
        postUpdateElement();
        setSaved(false);
        // call update listener if available
        for (ElementUpdateListener listener : updateListener) {
            listener.elementUpdated(this);
        }
    }

    /**
     * Runs the post update handlers of the element and its sub elements.
     */
    public void update()  {
        postUpdateElement();
    }
    
    public void addUpdateListener(ElementUpdateListener listener) {
        updateListener.add(listener);
    }

    public CmsApplication getApplication() {
        return this.app;
    }

    public void setApplication(CmsApplication app) {
        this.app = app;
    }

    public CmsUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Returns the element specification.
     * @return
     */
    public Element getSpecification() {
        return spec;
    }

    /**
     * Returns the element name, usually this is the translation of app.element.xxx
     * where xxx is the elementcode.
     * @return
     */
    public String getName() {
        return  getApplication().getResourceText("app.element." + getElementcode(), getCurrentUser().getCurrentLocale());
    }


    /**
     * Set the element user
     */
    public void setUser(CmsUser u) {
        getLongAttribute(META_USERID).setValue(u.getId());
    }

    /**
     * Set the element user and group
     */
    public void setUserGroup(CmsUser u) {
        getLongAttribute(META_GROUPID).setValue(u.getMainGroupId());
        getLongAttribute(META_USERID).setValue(u.getId());
    }

    /**
     * Set creation and last edit-date for only element
     * @param u
     */
    public void setCreation(CmsUser u) {
        setUserGroup(u);
        // set creation date
        ((DateAttribute)getAttribute(META_CREATED)).setDate(new java.util.Date());
        ((DateAttribute)getAttribute(META_LASTEDIT)).setDate(new java.util.Date());
        setAttributeValue(META_MASTERLANG, this.lang);
    }

    /**
     * Returns the user ID of the current element
     */
    public long getCreatorId() {
        return this.getLongAttribute(META_USERID).getLong();
    }

    /**
     * Returns the group ID of the current element
     */
    public long getOwnerId() {
        return this.getLongAttribute(META_GROUPID).getLong();
    }

    /**
     * Returns the element creation date as a string
     * @return
     */
    public String getCreatedAsString() {
        return getAttributeValue(META_CREATED);
    }

    /**
     * Returns last edit date as a string
     * @return
     */
    public String getLastEditAsString() {
        return getAttributeValue(META_LASTEDIT);
    }

    /**
     * returns the read permission, see {@link #PERMISSION_EVERYONE}, {@link #PERMISSION_AUTHENTICATED},
     * {@link #PERMISSION_GROUP}, {@link #PERMISSION_CREATOR}
     */
    public long getReadAccess() {
        return ((at.grid.cms.attribute.KeyAttribute)getAttribute(META_READACCESS)).getId();
    }

    /**
     * returns the write permission, see {@link #PERMISSION_EVERYONE}, {@link #PERMISSION_AUTHENTICATED},
     * {@link #PERMISSION_GROUP}, {@link #PERMISSION_CREATOR}
     */
    public long getWriteAccess() {
        return ((at.grid.cms.attribute.KeyAttribute)getAttribute(META_WRITEACCESS)).getId();
    }

    /**
     * Returns the trash status
     * @return true if the element is in trash
     */
    public boolean isTrash() {
        return  ((BooleanAttribute)getAttribute(META_TRASH)).isSet();
    }

    public void workflowAction(int action) {
        preWorkflow();
        if (action == 1) {
            setWorkflowStatus(4);
        } else if (action == 2) {
            setWorkflowStatus(1);
        }
        postWorkflow();
    }
    /*
     * set the workflow status
     */
    public void setWorkflowStatus(int status) {
        preWorkflow();
        this.setAttributeValue(META_STATUS, Integer.toString(status));
        postWorkflow();
    }

    public String getWorkflowStatusText() {
        return this.getAttributeValue(META_STATUS);
    }

    public int getWorkflowStatus() {
        return Integer.parseInt(getAttribute(META_STATUS).getDatabaseValue());
    }

    /**
     * Clear all attributes (set values to null)
     */
    public void clear() {
        // clear all attribute values
        for (CmsAttribute att : attributes) {
            att.clear();
        }
        setSaved(false);
    }

    /**
    * Returns true if comments are activated
    */
    public boolean doAllowComments() {
       return this.allowcomments;
    }

     /**
     * Return list of comments
     */
    public ArrayList<CmsComment> getComments(){
       return comments;
    }

    /**
     * Add a comment
     */
    public void addComment(CmsComment cmsComment) {
        comments.add(cmsComment);
    }

    /**
     * Returns true if the current element is a NEW element. This means elements loaded from XML
     * are new elements.
     * @return
     */
    public boolean isNew() {
        return newElement;
    }

    /**
     * Set new flag externally
     * @param flg
     */
    public void setNew(boolean flg) {
        newElement = flg;
    }

    /**
     * Mark the element as saved
     * @param flg   flag saved
     */
    public void setSaved(boolean flg) {
        this.saved = flg;
        // this is also a change of the element
        if (!flg) setChanged(true);
    }
    /**
     * Returns true if the current element has been saved to the database or by an import
     * @return  true, if saved
     */
    public boolean isSaved() {
        return this.saved;
    }

    /**
     * Returns true if this element has data.
     * @return
     */
    public boolean hasContent() {
        for (CmsAttribute att : getDataAttributes()) {
            if (att.hasValue()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Mark the element as changed
     * @param changed   flag changed
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Returns the last status message. The status message will be automatically cleared on next save.
     * @return
     */
    public String getStatusmessage() {
        return statusmessage;
    }

    public void setStatusmessage(String statusmessage) {
        this.statusmessage = statusmessage;
    }

    public void clearStatusmessage() {
        statusmessage = null;
    }

    public boolean hasStatusmessage() {
        return statusmessage != null;
    }


    public String getWarningmessage() {
        return warningmessage;
    }

    public void setWarningmessage(String msg) {
        warningmessage = msg;
    }

    public void clearWarningmessage() {
        warningmessage = null;
    }

    public boolean hasWarningmessage() {
        return warningmessage != null;
    }


    public String getErrormessage() {
        return errormessage;
    }

    public void setErrormessage(String msg) {
        errormessage = msg;
    }

    public void clearErrormessage() {
        errormessage = null;
    }

    public boolean hasErrormessage() {
        return errormessage != null;
    }


    public long createId() {
        return app.getDatastorage().createId("idelement");
    }
    

    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Set the element ID
     */
    public void setId(long id) {
        if (id != this.id) {
            newElement = true;
            for (CmsAttribute att : getAttributes()) {
                att.setParent(this);
            }
        }
        this.id = id;
        getLongAttribute(META_ID).setValue(this.id);
    }

    /**
     * Returns the original ID of the element. This is used for element imports.
     * @return
     */
    public long getOriginalId() {
        return originalId;
    }
    /**
     * Returns the UUID of the element
     * @return
     */
    public java.util.UUID getUUID() {
        return uuid;
    }
    /**
     * Returns the UUID of the element
     * @return
     */
    public String getUUIDasString() {
        return uuid == null ? "" : uuid.toString();
    }

    /**
     * Creates a new UUID and saves it in this element
     * @return
     */
    public java.util.UUID createNewUUID() {
        uuid = UUID.randomUUID();
        return uuid;
    }

    public void setUUID(String uuid) {
        if (uuid != null && ! "".equals(uuid)) {
            this.uuid = UUID.fromString(uuid);
        }
    }

    public String getLang() {
        return lang.toLowerCase();
    }

    public void setLang(String lang) {
            this.lang = lang.toLowerCase();
    }

    /**
     * Returns a MD5 checksum of the current version of the element. The checksum is used in the
     * {@link HistoryController}.
     * @return
     */

    public String getMD5() {
        return getMD5(new ArrayList<String>());
    }

    /**
     * Returns a MD5 checksum of the current version without metainformation of the element.
     * The checksum is used in the {@link HistoryController}.
     * @return
     */

    public String getMD5withoutMeta() {
        return getMD5withoutMeta(null);
    }
     /**
     * Returns a MD5 checksum of the current version without metainformation of the element.
     * The checksum is used in the {@link HistoryController}.
     * @return
     */

    public String getMD5withoutMeta(String ignoreAttributes) {
        ArrayList<String> attcodes = new ArrayList<String>();
        for (CmsAttribute meta : getMetaAttributes()) {
            attcodes.add(meta.getCode());
        }
        if (ignoreAttributes != null) {
            attcodes.addAll(new ArrayList(Arrays.asList(ignoreAttributes.split(","))));
        }
        return getMD5(attcodes);
    }

    /**
     * Returns a MD5 checksum of the current version of the element. The checksum is used in the
     * {@link HistoryController}.
     * @param ignoreAttributes      list of attributes that are ignored, e.g. modifydate
     * @return
     */

    public String getMD5(String ignoreAttributes) {
        if (ignoreAttributes == null) {
            return getMD5(new ArrayList<String>());
        } else {
            return getMD5(new ArrayList<String>(Arrays.asList(ignoreAttributes.split(","))));
        }
    }
    /**
     * Returns a MD5 checksum of the current version of the element. The checksum is used in the
     * {@link HistoryController}.
     * @param ignoreAttributes      list of attributes that are ignored, e.g. modifydate
     * @return
     */
    public String getMD5(ArrayList<String> ignoreAttributes) {
        StringBuilder sb = new StringBuilder();
        for (CmsAttribute att : getAttributes()) {
            if (!att.isVirtual() && 
                    !att.isOfType(17) &&
                    !att.isOfType(18) &&
                    !META_LASTEDIT.equals(att.getCode()) &&
                    (ignoreAttributes == null || !ignoreAttributes.contains(att.getCode())) ) {
                sb.append(att.getCode() + "=" + att.getValue());
            }
        }
        return Util.md5(sb.toString());
    }

    public void updateMD5() {
        md5 = getMD5();
    }

    /**
     * Stores the current MD5 checksum in the element attribute META_ORIGMD5
     * Note, the attribute must be saved to set the new MD5 checksum
     */
    public void storeOriginalMD5() {
        setAttributeValue(META_ORIGMD5, getMD5());
    }

    public void setOriginalMD5(String origmd5) {
        setAttributeValue(META_ORIGMD5, origmd5);
    }

    /**
     * Returns the original MD5 checksum of the element, if set or null if not set
     * @return
     */
    public String getOriginalMD5() {
        return getAttributeValue(META_ORIGMD5);
    }

    /**
     * Compares the content from element e with the current element (without meta data)
     * @param e
     * @return
     */
    public boolean compareContent(CmsElement e) {
        if (e == null) {
            return false;
        }
        if (!e.getElementcode().equals(getElementcode())) {
            return false;
        }
        for (CmsAttribute att : getDataAttributes()) {
            CmsAttribute att2 = e.getAttribute(att.getCode());
            if (!att.equals(att2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the element is marked as changed or the MD5 checksum differs from
     * the checksum stored on the last load or save.
     * @return
     */
    public boolean hasChanged() {
        return changed || !getMD5().equals(md5);
    }

    public boolean hasChanged(String oldMD5) {
        return changed || !getMD5().equals(oldMD5);
    }

    /**
     * Adds a attribute to the element meta attributes
     * @param att
     */
    private void addMetaAttribute(CmsAttribute att) {
        att.setMetdata();
        this.meta.add(att);
        map.put(att.getCode(), att);
    }

    /**
     * Adds a attribute to the element specific attributes
     * @param att
     */
    protected void addAttribute(CmsAttribute att) {
        this.attributes.add(att);
        map.put(att.getCode(), att);
    }

    /**
     * Adds a attribute to the element specific attributes
     * @param att
     */
    protected void addAttribute(int idx, CmsAttribute att) {
        this.attributes.add(idx, att);
        map.put(att.getCode(), att);
    }

    /**
     * Returns meta information. These attributes are available for every Element and are equal for all extensions
     */
    public ArrayList<CmsAttribute> getMetaAttributes() {
        return meta;
    }

    /**
     * Returns element spacific information
     */
    public ArrayList<CmsAttribute> getDataAttributes() {
        return attributes;
    }

    /**
     * Returns element specific information from an attribute group only
     */
    public ArrayList<CmsAttribute> getDataAttributes(String group) {
        if ("_first".equals(group)) {
            group = getAttributeGroups().get(0);
        }
        ArrayList<CmsAttribute> result = new ArrayList<CmsAttribute>();
        for (CmsAttribute att : attributes) {
            if (group != null && !att.getAttributegroup().equals(group)) {
                continue;
            }
            result.add(att);
        }
        return result;
    }

    /**
     * Returns all attributes
     */
    public ArrayList<CmsAttribute> getAttributes() {
        return getAttributes(null);
    }

    public boolean hasAttribute(String attcode) {
        return getAttribute(attcode) != null;
    }

    public boolean hasAttributeValue(String attcode) {
        String v = getAttributeValue(attcode);
        return !(v == null || "".equals(v));
    }
    /**
     * Returns all attributes of an attribute group. Note, the element meta information are in a
     * virtual attribute group called "meta".
     */
    public ArrayList<CmsAttribute> getAttributes(String group) {
        if ("_first".equals(group)) {
            group = getAttributeGroups().get(0);
        }
        ArrayList<CmsAttribute> result = new ArrayList<CmsAttribute>();
        for (CmsAttribute att : meta) {
            if (group != null && !"meta".equals(group)) {
                continue;
            }
            result.add(att);
        }
        for (CmsAttribute att : attributes) {
            if (group != null && !att.getAttributegroup().equals(group)) {
                continue;
            }
            result.add(att);
        }
        return result;
    }

    /**
     * Returns all attribute groups
     * @return
     */
    public ArrayList<String> getAttributeGroups() {
        ArrayList<String> result = new ArrayList<String>();
        for (CmsAttribute att : attributes) {
            if (!result.contains(att.getAttributegroup())) {
                result.add(att.getAttributegroup());
            }
        }
        result.add("_meta");
        if (getApplication().supportWorkflow()) {
            result.add("_workflow");
        }
        if (doAllowComments()) {
            result.add("_comments");
        }
        return result;
    }

    /**
     * Returns all KEY attributes
    */
    public ArrayList<KeyAttribute> getKeyAttributes() {
        return getKeyAttributes(getAttributes());
    }
    /**
     * Returns all META KEY attributes
    */
    public ArrayList<KeyAttribute> getMetaKeyAttributes() {
        return getKeyAttributes(getMetaAttributes());
    }
    /**
     * Returns all DATA KEY attributes
    */
    public ArrayList<KeyAttribute> getDataKeyAttributes() {
        return getKeyAttributes(getDataAttributes());
    }
    private ArrayList<KeyAttribute> getKeyAttributes(ArrayList<CmsAttribute> all) {
        ArrayList<KeyAttribute> result = new ArrayList<KeyAttribute>();
        for (CmsAttribute att : all) {
            if (att.isOfType(8)) {
                result.add((KeyAttribute) att);
            }
        }
        return result;
    }

    /**
     * Returns all RELATION attributes
    */
    public ArrayList<RelationAttribute> getRelationAttributes() {
        return getRelationAttributes(getAttributes());
    }
    
    /**
     * Returns all RELATION attributes from a list of relations
     * @param all
     * @return
     */
    public ArrayList<RelationAttribute> getRelationAttributes(ArrayList<CmsAttribute> all) {
        ArrayList<RelationAttribute> result = new ArrayList<RelationAttribute>();
        for (CmsAttribute att : all) {
            if (att.isOfType(14)) {
                result.add((RelationAttribute) att);
            }
        }
        return result;
    }

    /**
     * Returns a relation attribute or NULL if not of type {@link RelationAttribute}
     * @param code
     * @return
     */
    public RelationAttribute getRelationAttribute(String code) {
        CmsAttribute att = map.get(code);
        if (att != null && att.isOfType(14)) {
            return (RelationAttribute) att;
        } else {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type RELATION: '" + code + "'");
            return null;
        }
    }

    /**
     * Returns a boolean attribute or NULL if not of type {@link BooleanAttribute}
     * @param code
     * @return
     */
    public BooleanAttribute getBooleanAttribute(String code) {
        CmsAttribute att = map.get(code);
        if (att != null && att.isOfType(1)) {
            return (BooleanAttribute) att;
        } else {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type BOOLEAN: '" + code + "'");
            return null;
        }
    }

    /**
     * Returns a key attribute or NULL if not of type {@link KeyAttribute}
     * @param code
     * @return
     */
    public KeyAttribute getKeyAttribute(String code) {
        CmsAttribute att = map.get(code);
        if (att != null && att.isOfType(8)) {
            return (KeyAttribute) att;
        } else {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type KEY: '" + code + "'");
            return null;
        }
    }

    /**
     * Returns a long attribute or NULL if not of type {@link LongAttribute}
     * @param code
     * @return
     */
    public LongAttribute getLongAttribute(String code) {
        CmsAttribute att = map.get(code);
        if (att != null && att.isOfType(9)) {
            return (LongAttribute) att;
        } else {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type LONG: '" + code + "'");
            return null;
        }
    }

    /**
     * Returns an integer attribute or NULL if not of type {@link IntegerAttribute}
     * @param code
     * @return
     */
    public IntegerAttribute getIntegerAttribute(String code) {
        CmsAttribute att = map.get(code);
        if (att != null && att.isOfType(7)) {
            return (IntegerAttribute) att;
        } else {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type INTEGER: '" + code + "'");
            return null;
        }
    }

    /**
     * Returns a float attribute or NULL if not of type {@link FloatAttribute}
     * @param code
     * @return
     */
    public FloatAttribute getFloatAttribute(String code) {
        CmsAttribute att = map.get(code);
        if (att != null && att.isOfType(3)) {
            return (FloatAttribute) att;
        } else {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type FLOAT: '" + code + "'");
            return null;
        }
    }

    /**
     * Returns a date attribute or NULL if not of type {@link DateAttribute}
     * @param code
     * @return
     */
    public DateAttribute getDateAttribute(String code) {
        CmsAttribute att = map.get(code);
        if (att != null && att.isOfType(2)) {
            return (DateAttribute) att;
        } else {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type DATE: '" + code + "'");
            return null;
        }
    }

    /**
     * Returns all upload attributes
     * @return
     */
    public ArrayList<UploadAttribute> getUploadAttributes() {
        ArrayList<UploadAttribute> result = new ArrayList<UploadAttribute>();
        for (CmsAttribute att : getAttributes()) {
            if (att.isOfType(15) || att.isOfType(16)) {
                result.add((UploadAttribute) att);
            }
        }
        return result;
    }

    /**
     * Retuirnes a uplod attribute
     * @param code
     * @return
     */
    public UploadAttribute getUploadAttribute(String code) {
        CmsAttribute att = map.get(code);
        if (att != null && (att.isOfType(15) || att.isOfType(16))) {
            return (UploadAttribute) att;
        } else {
            getApplication().getLogger().log(Level.WARNING, "Attribute is not of type UPLOAD: '" + code + "'");
            return null;
        }
    }
    
    /**
     * Returns the attribute or null if attribute does not exist.
     * @param code
     */
    public CmsAttribute getAttribute(String code) {
        return map.get(code);
    }

    /**
     * Returns the value of an attribute.
     */
    public String getAttributeValue(String code) {
        if ("uuid".equalsIgnoreCase(code)) {
            return getUUIDasString();
        } else {
            CmsAttribute att = getAttribute(code);
            if (att != null) {
                return att.getValue();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the value of an attribute. If not set the default value is returned.
     */
    public String getAttributeValue(String code, String defaultvalue) {
        CmsAttribute att = getAttribute(code);
        if (att != null) {
            if (att.getValue() == null) {
                return defaultvalue;
            } else {
                return att.getValue();
            }
        } else {
            return defaultvalue;
        }
    }

    public int getAttributeValueInt(String code) {
        String v = getAttributeValue(code);
        if (v == null || "".equalsIgnoreCase(v)) {
            return -9999;
        } else {
            return Integer.parseInt(v);
        }
    }

    public long getAttributeValueLong(String code) {
        String v = getAttributeValue(code);
        if (v == null || "".equalsIgnoreCase(v)) {
            return -9999;
        } else {
            return Long.parseLong(v);
        }
    }

    public float getAttributeValueFloat(String code) {
        String v = getAttributeValue(code);
        if (v == null || "".equalsIgnoreCase(v)) {
            return 0.0f;
        } else {
            return Float.parseFloat(v);
        }
    }

    public boolean getAttributeValueBoolean(String code) {
        String v = getAttributeValue(code);
        if (v == null || "".equals(v)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets attribute values from properties. Missing key terms are created,
     * relations are looked up by title.
     */
    public void setAttributes(Properties props) {
        Iterator<Object> it = props.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String val = props.getProperty(key);
            CmsAttribute att = getAttribute(key);
            if (att != null) {
                if (att.isOfType(8)) {
                    Keytable keytable = ((KeyAttribute)att).getKeytable();
                    long id = keytable.getIdByTerm(val, getLang());
                    if (id < 0) {
                        id = keytable.createNewId();
                        keytable.addTerm(id, getLang(), val);
                        keytable.save();
                    }
                    ((KeyAttribute)att).setValue(id);
                } else if (att.isOfType(14)) {
                    // search for correct name
                    Set<String> elementtypes = ((RelationAttribute)att).getElementtypes();
                    CmsSqlSearch s = new CmsBasicSearch(app, currentUser, elementtypes);
                    s.addWhere("el.meta_title", "=", Util.toSqlString(val));
                    List <DataRecord>recs = s.search().getResult();
                    if (recs.size() == 1) {
                        (((RelationAttribute)att)).add(recs.get(0).getLong(CmsElement.META_ID));
                    }
                } else {
                    att.setValue(val);
                }
            }
        }
    }
    /**
     * Set the value of an attribute.
     */
    public void setAttributeValue(String code, String value) {
        CmsAttribute att = getAttribute(code);
        if (att != null) {
            att.setValue(value);
        } else {
            getApplication().getLogger().log(Level.WARNING, "Unknown attribute '" + code + "'");
        }
    }

    public void setAttributeValueByTerm(String code, String term) {
        CmsAttribute att = getAttribute(code);
        if (att != null && att.isOfType(8)) {
            KeyAttribute k = (KeyAttribute) att;
            k.setValueByTerm(term);
        } else {
            getApplication().getLogger().log(Level.WARNING, "Unknown key attribute '" + code + "'");
        }
    }

   /**
     * get the values of an multikey attribute.
     */
    public String[] getAttributeMultikeyValues(String code) {
        CmsAttribute att = getAttribute(code);
        if (att != null && att.isOfType(10)) {
            MultikeyAttribute mk = (MultikeyAttribute)att;
            return mk.getValues();
        } else {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
            return null;
        }
    }

   /**
     * get the values of an multikey attribute.
     */
    public Long[] getAttributeMultikeyValueIds(String code) {
        CmsAttribute att = getAttribute(code);
        if (att != null && att.isOfType(10)) {
            MultikeyAttribute mk = (MultikeyAttribute)att;
            return mk.getIds();
        } else {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
            return null;
        }
   }

   /**
     * get the values of an multikey attribute.
     */
    public String[] getAttributeMultikeyKeys(String code) {
        CmsAttribute att = getAttribute(code);
        if (att != null && att.isOfType(10)) {
            MultikeyAttribute mk = (MultikeyAttribute)att;
            return mk.getKeys(lang);
        } else {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
            return null;
        }
    }

   /**
     * set the values of an multikey attribute.
     */
    public void setAttributeMultikeyValues(String code, long[] values) {
        CmsAttribute att = getAttribute(code);
        if (att != null && att.isOfType(10)) {
            MultikeyAttribute mk = (MultikeyAttribute)att;
            mk.setValuesByIds(values);
        } else {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
        }
    }

   /**
     * set the values of an multikey attribute.
     */
    public void setAttributeMultikeyTerms(String code, String[] terms) {
        CmsAttribute att = getAttribute(code);
        if (att != null && att.isOfType(10)) {
            MultikeyAttribute mk = (MultikeyAttribute)att;
            mk.setValuesByTerms(terms);
        } else {
            getApplication().getLogger().log(Level.WARNING, "Unknown multikey attribute '" + code + "'");
        }
    }

    /**
     * Set the value of an meta attribute.
     */
    public void setMetaAttributeValue(String code, String value) {
        if (!code.startsWith("meta_")) {
            code = "meta_" + code;
        }
        CmsAttribute att = getAttribute(code);
        if (att != null) {
            att.setValue(value);
        } else {
            getApplication().getLogger().log(Level.WARNING, "Unknown meta attribute '" + code + "'");
        }
    }

    public String getAttributeLabel(String att) {
        if (META_ID.equals(att)) {
            return  getApplication().getResourceText("core.attribute.meta_id", getCurrentUser().getCurrentLocale());
        } else if ("meta_title".equals(att)) {
            return  getApplication().getResourceText("core.attribute.meta_title", getCurrentUser().getCurrentLocale());
        } else if ("meta_summary".equals(att)) {
            return  getApplication().getResourceText("core.attribute.meta_summary", getCurrentUser().getCurrentLocale());
        } else {
            return hasAttribute(att) ? getAttribute(att).getLabel() : att;
        }
    }

    /**
     * Marks the element as REMOVED and sets the translator and last edit date.
     * Note:    the element is not physically removed but marked as deleted.
     */
    public String moveToTrash() {
        return setTrash(true);
    }

    /**
     * Reactivates the element (clears TRASH flag) and sets the translator and last edit date.
     */
    public String restoreFromTrash() {
        return setTrash(false);
    }

    /**
     * Sets the TRASH status and marks the element as REMOVED and sets the translator and last edit date.
     * Note:    the element is not physically removed but marked as deleted.
     * @param flg       if true an element is set to TRASH otherwise undeleted
     */
    private String setTrash(boolean flg) {
        if (! CmsPermission.check(this, getCurrentUser(), CmsPermission.EDIT)) {
            return getApplication().getResourceText("core.message.no_permission", getCurrentUser().getCurrentLocale());
        }
        String result = null;
        if (flg) {
            preTrash();
        } else {
            preUntrash();
        }
        setMetaAttributeValue("trash", flg ? "true" : "false");
        getApplication().getDatastorage().setElementTrash(this, flg);
        getApplication().getDatastorage().setElementLastEdit(id, getCurrentUser());
        if (result == null) {
            if (flg) {
                postTrash();
            } else {
                postUntrash();
            }
        }

        return "element is " + (flg ? "moved to trash" : "restored");

    }

    /**
     * Moves an element to trash.
     *
     * @param app   the application interface
     * @param id    the elements id
     * @param u     the current user
     */
    public static void moveToTrash(CmsApplication app, long id, CmsUser u) {
        CmsElementSummary ele = app.getDatastorage().loadElementSummary(id, u);
        if (ele != null && CmsPermission.check(ele, u, CmsPermission.EDIT)) {
            ele.getElement().moveToTrash();
        }
    }
    @Deprecated
    public static void moveToTrash(at.grid.cms.element.CmsElementSummary e) {
        at.grid.cms.element.CmsElement ele = e.getElement();
        if (ele == null) {
            return;
        }
        String out = ele.moveToTrash();
        if (out != null) {
            e.getApplication().getLogger().log(Level.WARNING, "An error occured during TRASH: " + out);
        }
    }

    /**
     * Restores an element from trash
     * @param e     the element summary
     */
    public static void restoreFromTrash(at.grid.cms.element.CmsElementSummary e) {
        at.grid.cms.element.CmsElement ele = e.getElement();
        String out = ele.setTrash(false);
        if (out != null) {
            e.getApplication().getLogger().log(Level.WARNING, "An error occured during UNTRASH: " + out);
        }
    }

    public void setReadPermission(long permissionlevel) {
        if (permissionlevel >= CmsElement.PERMISSION_EVERYONE && permissionlevel <= CmsElement.PERMISSION_CREATOR) {
            getKeyAttribute(CmsElement.META_READACCESS).setValue(permissionlevel);
        }
    }

    public void setWritePermision(long permissionlevel) {
        if (permissionlevel >= CmsElement.PERMISSION_EVERYONE && permissionlevel <= CmsElement.PERMISSION_CREATOR) {
            getKeyAttribute(CmsElement.META_WRITEACCESS).setValue(permissionlevel);
        }
    }

    /**
     * Sets the owner group form groupname. If the groupname could not be found
     * the GROUP ID is not changed.
     * @param groupname the groupname
     */
    public void setOwner(String groupname) {
        long groupid = getApplication().getDatastorage().checkGroup(groupname);
        if (groupid >= 0) {
            getLongAttribute(META_GROUPID).setValue(groupid);
            setAttributeValue(META_GROUPNAME, groupname);
        }
    }
    /**
     * Load element and store current user, language is set to user language.
     *
     * @param id        elements id to load
     * @param user      the current user
     */
    public void load(long id, CmsUser user ){
        load(id, user.getCurrentLanguage(), true, user);
    }

    /**
     * Load element and store current user.
     *
     * @param id        elements id to load
     * @param lang      load this language
     * @param user      the current user
     */
    public void load(long id, String lang, CmsUser user ){
        load(id, lang, true, user);
    }
    
        /**
     * Load element and store current user.
     *
     * @param id        elements id to load
     * @param loadfull  fully load element without any SqlSearch-results
     * @param user      the current user
     */
    public void load(long id, boolean loadfull, CmsUser user ){
        load(id, user.getCurrentLanguage(), loadfull, user);
    }

    /**
     * Load element and store current user
     *
     * @param id        elements id to load
     * @param lang      load this language
     * @param loadfull  fully load element without any SqlSearch-results
     * @param user      the current user
     */
    public void load(long id, String lang, boolean loadfull, CmsUser user ){
        getApplication().getDatastorage().loadElement(this, id, lang, loadfull, user);
        if (getId() > 0) {
            newElement = false;
            md5 = getMD5();
        }
    }
    
        /**
     * Load element and store current user
     *
     * @param uuid        elements id to load
     * @param lang      load this language
     * @param loadfull  fully load element without any SqlSearch-results
     * @param user      the current user
     */
    public void load(UUID uuid, String lang, boolean loadfull, CmsUser user ){
        getApplication().getDatastorage().loadElement(this, uuid, lang, loadfull, user);
        if (getId() > 0) {
            newElement = false;
            md5 = getMD5();
        }
    }

    /**
     * Load element and store current user
     *
     * @param condition SQL where condition
     * @param lang      load this language
     * @param loadfull  fully load element without any SqlSearch-results
     * @param user      the current user
     */
    public void load(String condition, String lang, boolean loadfull, CmsUser user ){
        getApplication().getDatastorage().loadElement(this, condition, lang, loadfull, user);
        newElement = false;
        md5 = getMD5();
    }

    /**
     * Reload element from database.
     */
    public void reload()throws IllegalAccessError {
        if (isRemoved()) {
            throw new IllegalAccessError("The element has been removed and is no longer available");
        }
        this.clear();
        load(getId(), currentUser);
    }

    /**
     * Saves the whole element to the database.
     * @return if the save was successful
     */
    public boolean save() {
        return save(false, false);
    }
    /**
     * Saves the whole element to the database.
     * @param forcesave     forcesave the element even user has no write permission.
     * @return if the save was successful
     */
    public boolean save(boolean forcesave) {
        return save(forcesave, false);
    }

    /**
     * Saves the whole element to the database.
     * @param forcesave     forcesave the element even user has no write permission.
     * @param ignoreRelations   ignore all relations in element, this method is used for
     *                          migration and bulk update
     * @return if the save was successful
     *
     */
    public boolean save(boolean forcesave, boolean ignoreRelations) {
        if (getId() <= 0) {
            getApplication().getLogger().warning("Element cannot be saved, ID is not set");
            return false;
        }
        if (isRemoved()) {
            throw new IllegalAccessError("The element has been removed and is no longer available");
        }
        // check write permission
        if (!CmsPermission.check(this, currentUser, CmsPermission.EDIT)) {
            if (!forcesave) {
                setStatusmessage(getApplication().getResourceText("core.message.save_no_permission", getCurrentUser().getCurrentLocale()));
                return false;
            }
        }
        if (!checkPermission(CmsPermission.EDIT)) {
            if (!forcesave) {
                setStatusmessage(getApplication().getResourceText("core.message.save_no_permission", getCurrentUser().getCurrentLocale()));
                return false;
            }
        }
        ignoreRelationsDuringSave = ignoreRelations;
        ((DateAttribute)getAttribute(META_LASTEDIT)).setDate(new java.util.Date());
        ((RelationAttribute)getAttribute(META_LASTEDITBY)).set(currentUser);
        setAttributeValue(META_ELEMENTTYPE, getElementcode());
        getRelationAttribute(META_MIGRATEELEMENT).clear();
        preSave();
        // verify element (only if not forced)
        if (!forcesave && !verify(null)) {
            return false;
        }
        getApplication().getDatastorage().saveElement(this, ignoreRelations);
        // save current version to cache
        app.getCache().updateCache(getId(), this);
        newElement = false;
        postSave();
        clearStatusmessage();
        // do update after save of all updateAfterSave elements
        for (long eleId : updateAfterSave) {
            getApplication().loadElement(eleId, getUser()).save(true);
        }
        updateAfterSave.clear();
        md5 = getMD5();
        ignoreRelationsDuringSave = false;
        // set saved to changed
        setChanged(ignoreRelations);
        return true;
    }

    /**
     * Creates a copy of the current element with a new ID and UUID.
     * @return the copy
     */
    public CmsElement copy() {
        return copy(new ArrayList<String>());
    }

    /**
     * Creates a copy of the current element with a new ID and UUID.
     * @param ignoreAttributes  do not copy listed attributes
     * @return the copy
     */
    public CmsElement copy(String ignoreAttributes) {
        return copy(new ArrayList<String>(Arrays.asList(ignoreAttributes.split(","))));
    }

    /**
     * Creates a copy of the current element with a new ID and UUID.
     * @param ignoreAttributes  do not copy listed attributes
     * @return the copy
     */
    public CmsElement copy(ArrayList<String> ignoreAttributes) {
        if (isRemoved()) {
            throw new IllegalAccessError("The element has been removed and is no longer available");
        }
        CmsElement copy = getApplication().createElement(getElementcode(), getCurrentUser());
        copy.preCopy();
        copy.setId(copy.createId());
        copy.uuid = UUID.randomUUID();
        // set all attributes from old attributes
        for (CmsAttribute att : getDataAttributes()) {
            if (ignoreAttributes.contains(att.getCode()) || ignoreAttributes.contains(att.getCode())) {
                continue;
            }
            copy.getAttribute(att.getCode()).copyFrom(att);
        }
        copy.postCopy();
        return copy;
    }

    /**
     * Saves a copy of the current element to the database. All relations are copied too.
     * 
     */
    public long saveCopy() {
       CmsElement copy = copy();
       copy.save(true);
       return copy.getId();
    }

    /**
     * Saves a copy of the current element to the database without copying RELATIONS.
     * Note: we have to read the element again to avoid a copy of all relations in the
     * copy-method
     *
     */
    public CmsElement saveCopyWithoutRelations() {
        if (isRemoved()) {
            throw new IllegalAccessError("The element has been removed and is no longer available");
        }
        CmsElement ele = getApplication().loadElement(getId(), getCurrentUser());
        ele.preCopy();
        ele.setId(createId());
        ele.uuid = UUID.randomUUID();
        if (ele.save()) {
            ele.setSaved(true);
        }
        // clear all relations from copied element
        for (RelationAttribute rel : ele.getRelationAttributes()) {
            boolean current = rel.deleteRemoved();
            rel.setDeleteRemoved(false);
            rel.clear();
            rel.setDeleteRemoved(current);
        }
        ele.save();
        return ele;
    }

    /**
     * Removes an element from storage (DELETE)
     */
    public void remove() {
        if (this.isNew()) {
            return;
        }
        preRemove();
        ArrayList<Long> idsToDelete = new ArrayList<Long>();
        // check if there are elements that should be removed with this element
        for (CmsAttribute att : getRelationAttributes(getDataAttributes())) {
            if (((RelationAttribute)att).deleteRemoved()) {
                // add all relation elements to delete, they will be deleted after the super element
                for (CmsElementSummary e : ((RelationAttribute)att).getElements()) {
                    idsToDelete.add(e.getId());
                }
            }
        }
        boolean success = getApplication().getDatastorage().removeElement(this);
        if (success) {
            // remove all uploads
            for (UploadAttribute att: getUploadAttributes()) {
                for (UploadItem item: att.getAllUploadItems()) {
                    item.deleteFile();
                }
            }
            for (long idDelete : idsToDelete) {
                remove(getApplication(), idDelete, getCurrentUser());
            }
            postRemove();
            removed = true;
        }
    }

    /**
     * static version of the element delete method
     * @param app   the application interface
     * @param id    the elements id
     * @param u     the current user
     */
    public static void remove(CmsApplication app, long id, CmsUser u) {
        CmsElement ele = app.loadElement(id, u);
        if (ele != null) {
            ele.remove();
        }
    }

    /**
     * Returns a list of previous versions of the element that can be restored
     * @return
     */
    public ArrayList<Date> getHistory() {
        return app.getDatastorage().getElementHistoryDates(getId());
    }

    public void revertToHistory(Date dt) {
        String xml = app.getDatastorage().getElementHistory(getId(), dt);
        if (xml != null) {
            update(xml);
        }
    }

    /**
     * Applies an ID mapping, e.g. on import.
     * @param oldId
     * @param newId
     */
    public void applyIdMapping(long oldId, long newId) {
        applyIdMapping(oldId, newId, false);
    }

    /**
     * Applies an ID mapping, e.g. on import. Does nothing by default and can be
     * overwritten in extensions.
     * @param oldId id to replace
     * @param newId replacement id
     * @param isRelation true if the mapping comes from a relation attribute
     */
    public void applyIdMapping(long oldId, long newId, boolean isRelation) {
    }

    /**
     * Returns this element as a JDOM element
     * @return
     */
    public Element toJDOMElement() {
        return toJDOMElement(true, true);
    }

    /**
     * Returns this element as a JDOM element
     * @return
     */
    public Element toJDOMElement(boolean withMeta, boolean withData) {
        // do some preliminary saves of the element
        preShow("view");
        // output 1-st level
        Element ele = new Element(getElementcode().toLowerCase()).
                setAttribute("id", Long.toString(getId())).
                setAttribute("uuid", getUUID().toString()).
                setAttribute("lang", this.lang);
        if (withMeta) {
            Element eleMeta = new Element("meta");
            for (CmsAttribute att : meta) {
                if (att.getCode() != null && !att.isOfType(18) && !att.isOfType(17)) {
                    eleMeta.addContent(att.toJDOMElement());
                }
            }
            eleMeta.addContent(new Element(META_LASTEDIT_USERNAME).setText(getCurrentUser().getUsername()));
            eleMeta.addContent(new Element("uuid").setText(getUUID().toString()));
            ele.addContent(eleMeta);
        }
        if (withData) {
            Element eleData = new Element("data");
            for (CmsAttribute att : attributes) {
                if (att.getCode() != null && !att.isOfType(18) && !att.isOfType(17) && !att.isVirtual()) {
                    eleData.addContent(att.toJDOMElement());
                }
            }
            ele.addContent(eleData);
        }
        // do some cleanup for the element
        postShow("view");
        return ele;
    }

    /**
     * Returns this element as a XML string
     * @return
     */
    public String toXML() {
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        return out.outputString(toJDOMElement());
    }
    private String getButtonsAsHtml(String js) {
        String img = app.getResourceUrl();
        StringBuffer html = new StringBuffer();
        html.append("<table width=\"100%\">");
        html.append("<tr style=\"background:#AAAAAA\">");
        html.append("<td align=\"right\" >");
        if (CmsPermission.check(this, currentUser, CmsPermission.EDIT)) {
            html.append("<img style=\"float:right\" onclick=\"" + js + ".updateElement();" + js + ".show(" + getId() + ",'trash')\" src=\"" + img + "buttons/ele_trash.gif\">");
        }
        if (CmsPermission.check(this, currentUser, CmsPermission.EDIT)) {
            html.append("<img style=\"float:right\" onclick=\"" + js + ".updateElement();" + js + ".show(" + getId() + ",'edit')\" src=\"" + img + "buttons/ele_edit.gif\">");
        }
        if (CmsPermission.check(this, currentUser, CmsPermission.VIEW)) {
            html.append("<img style=\"float:right\" onclick=\"" + js + ".updateElement();" + js + ".show(" + getId() + ",'view')\" src=\"" + img + "buttons/ele_view.gif\">");
        }
        if (CmsPermission.check(this, currentUser, CmsPermission.EDIT)) {
            html.append("<img style=\"float:right\" onclick=\"" + js + ".updateElement();" + js + ".show(" + getId() + ",'copy')\" src=\"" + img + "buttons/ele_copy.gif\">");
        }
        html.append("</td></tr>");
        html.append("</table>");
        return html.toString();
    }

    public String getAttributegroupsAsHtml(ArrayList<String> attgroups, String attributegroup, String js) {
        String img = app.getResourceUrl();
        StringBuffer groups = new StringBuffer();
        String servletUrl = app.getServletUrl();
        groups.append(attgroups.get(0));
        for (String s : attgroups.subList(1, attgroups.size())) {
            groups.append("," + s);
        }
        StringBuffer html = new StringBuffer();
        html.append("<table class=\"grid_ele_tab\"><tr>");
        html.append("<td class=\"grid_ele_tab_space\">&nbsp;</td>");
        for (String s : attgroups.subList(0, attgroups.size())) {
            String tabtitle = s;
            String style = "grid_ele_tab_content";
            if (s.equals(attributegroup)) {
                style = "grid_ele_tab_sel";
            }
            if ("main".equals(s) ) {
                tabtitle = getApplication().getResourceText("core.attributegroup.main", getCurrentUser().getCurrentLocale());
            } else if ("_meta".equals(s) ) {
               tabtitle = getApplication().getResourceText("core.attributegroup.meta", getCurrentUser().getCurrentLocale());
            } else if ("_comments".equals(s) ) {
               tabtitle = getApplication().getResourceText("core.attributegroup.comments", getCurrentUser().getCurrentLocale());
            } else {
                tabtitle = getApplication().getResourceText("app.attribute." + getElementcode() + ".attributegroup." + s, getCurrentUser().getCurrentLocale());
            }
            html.append("<td id=\"" + getId() + "_gridcms_element_attgroup_" + s + "_tab\" class=\"" + style + "\" onclick=\"" + js + ".showElementAttributes('" + groups + "','" + s + "','" + getId() + "')\">" + tabtitle + "</td>");
            html.append("<td style=\"border-bottom: 1px solid black\">&nbsp;</td>");
        }
        html.append("<td class=\"grid_ele_tab_space\" width=\"100%\" align=\"right\">");
        if (getCurrentUser().isAuthenticated()) {
            if (!isTrash() && CmsPermission.check(this, currentUser, CmsPermission.EDIT)) {
                html.append("<img style=\"float:right\" onclick=\"" + js + ".trash(" + getId() + ",'" + js + "')\" src=\"" + img + "buttons/ele_trash.gif\">");
            }
            if (!isTrash() && CmsPermission.check(this, currentUser, CmsPermission.EDIT)) {
                html.append("<img style=\"float:right\" onclick=\"" + js + ".update(" + getId() + ",'edit','" + js + "')\" src=\"" + img + "buttons/ele_edit.gif\">");
            }
            if (CmsPermission.check(this, currentUser, CmsPermission.VIEW)) {
                html.append("<img style=\"float:right\" onclick=\"" + js + ".update(" + getId() + ",'view','" + js +"')\" src=\"" + img + "buttons/ele_view.gif\">");
            }
            if (CmsPermission.check(this, currentUser, CmsPermission.VIEW) && ! isNew()) {
                html.append("<a href=\"" + servletUrl + "pdfexport?meta_id=" + getId() + "\" ><img border=\"0\" style=\"float:right\" src=\"" + img + "icons/pdf.gif\"> </a>");
            }
            if ("true".equalsIgnoreCase(getApplication().getProperty("mail.enable_element_mail", "true"))
                    && CmsPermission.check(this, currentUser, CmsPermission.VIEW)) {
                html.append("<img style=\"float:right\" onclick=\"" + js + ".sendElementAsEmail("+getId()+")\" src=\"" + img + "buttons/ele_email.gif\">");
            }
            if (CmsPermission.check(this, currentUser, CmsPermission.EDIT)) {
                html.append("<img style=\"float:right\" onclick=\"" + js + ".copy(" + getId() + ",'" + js + "')\" src=\"" + img + "buttons/ele_copy.gif\">");
            }
            if (isTrash() && CmsPermission.check(this, currentUser, CmsPermission.EDIT)) {
                html.append("<img style=\"float:right\" onclick=\"" + js + ".untrashElement(" + getId() + ")\" src=\"" + img + "buttons/ele_untrash.gif\">");
            }
            if (isTrash() && CmsPermission.check(this, currentUser, CmsPermission.MANAGE)) {
                html.append("<img style=\"float:right\" onclick=\"" + js + ".update(" + getId() + ",'remove','" + js + "')\" src=\"" + img + "buttons/ele_remove.gif\">");
            }
        }
        html.append("</td>");
        html.append("</tr></table>");
        return html.toString();
    }

    public String getFormFooter(String action) {
        StringBuffer html = new StringBuffer();
        html.append("<form action=\"" + app.getServletUrl() + "element\" id=\"gridelement_dlg_del_form\" method=\"POST\" enctype=\"multipart/form-data\" >");
        html.append("<input type=\"hidden\" name=\"meta_id\" value=\"" + getId() + "\" />");
        html.append("<input type=\"hidden\" name=\"meta_lang\" value=\"" + getLang() + "\" />");
        html.append("<input id=\"gridcms_dlg_element_form_action\" type=\"hidden\" name=\"action\" value=\"" + action + "\" />");
        html.append("</form>");
        return html.toString();
    }

    private CmsElement getElement() {
        return this;
    }

    /**
     * Returns the element as seen within a relation of a parent element.
     * includetype 1 shows all attributes, 3 shows only the title.
     */
    public String toHTMLRelationView(long parentId, String attribute, String js, int includetype, boolean first, boolean last) {
        String img = app.getResourceUrl();
        StringBuffer buttons = new StringBuffer();
        buttons.append("<img src=\"" + img + "buttons/ele_edit.gif\" onclick=\"alert('edit')\">");
        buttons.append("<img src=\"" + img + "buttons/move_up.gif\" onclick=\"" + js + ".moveRelation(" + parentId + ",'" + attribute + "'," + getId() + ",'up')\"");
        if (first) {
            buttons.append(" style=\"visibility:hidden\"");
        }
        buttons.append(">");
        buttons.append("<img src=\"" + img + "buttons/move_down.gif\" onclick=\"" + js + ".moveRelation(" + parentId + ",'" + attribute + "'," + getId() + ",'down')\"");
        if (last) {
            buttons.append(" style=\"visibility:hidden\"");
        }
        buttons.append(">");
        buttons.append("<img src=\"" + img + "buttons/ele_trash.gif\" onclick=\"" + js + ".deleteRelation(" + parentId + ",'" + attribute + "'," + getId() + ")\">");
        StringBuffer html = new StringBuffer();
        if (includetype == RelationAttribute.INCLUDE_FULL) {
            boolean even = false;
            String bkg = "";
            html.append("<table width=\"100%\">");
            html.append("<tr><td colspan=\"2\">");
            html.append(buttons);
            html.append("</td></tr>");
            for (CmsAttribute att : attributes) {
                if (!att.isGeoAttribute()) {
                    bkg = even ? " background: #DDDDDD;" : "";
                    html.append(att.toHTMLview(bkg, null));
                    even = !even;
                }
            }
            html.append("</table>");
        } else if (includetype == RelationAttribute.INCLUDE_TITLE) {
            html.append(buttons);
            html.append(getTitle());
            html.append("<br>");
        }
        return html.toString();
    }

    public String toHTMLView(String attributegroup, String js) {
        if (!CmsPermission.check(this, getCurrentUser(), CmsPermission.VIEW)) {
            return "no permission";
        }
        return toHtml(attributegroup, "view", js);
    }

    public String toHTMLEdit(String attributegroup, String js) {
        if (!CmsPermission.check(this, getCurrentUser(), CmsPermission.EDIT)) {
            return getApplication().getResourceText("core.message.no_permission", getCurrentUser().getCurrentLocale());
        }
        return toHtml(attributegroup, "edit", js);
    }

    /**
     * Returns the element as an HTML form with one table per attribute group
     * @param attributegroup    the visible attribute group or "_first"
     * @param mode              either "edit" or "view"
     * @param js                the javascript object name
     */
    public String toHtml(String attributegroup, String mode, String js) {
        app.getResourceUrl();
        StringBuilder html = new StringBuilder();
        String bkg = "";
        ArrayList<String> attgroups = getAttributeGroups();
        preShow(mode);
        html.append("<form action=\"").append(app.getServletUrl()).append("element\" id=\"gridelement_dlg_form\" method=\"POST\" enctype=\"multipart/form-data\" >");
        if ("_first".equals(attributegroup)) {
            attributegroup = getAttributeGroups().get(0);
        }
        html.append(getAttributegroupsAsHtml(attgroups, attributegroup, js));
        for (String attgroup : attgroups.subList(0, attgroups.size())) {
            String visible = "none";
            if (attgroup.equalsIgnoreCase(attributegroup)) {
                visible = "yes";
            }
            html.append("<table style=\"display: " + visible + " \" id=\"" + getId() + "_gridcms_element_attgroup_" + attgroup + "\" width=\"100%\">");
            if ("_meta".equalsIgnoreCase(attgroup) && getApplication().isShowMetadata()) {
                boolean even = false;
                bkg = even ? " background: #DDDDDD;" : "";
                even = !even;
                if (app.isMultilingual()) {
                    bkg = even ? " background: #DDDDDD;" : "";
                    even = !even;
                }
                for (CmsAttribute att : meta) {
                    bkg = even ? " background: #DDDDDD;" : "";
                    if ("edit".equalsIgnoreCase(mode) && CmsPermission.check(this, currentUser, CmsPermission.MANAGE)) {
                        html.append(att.toHTMLedit(bkg, js));
                    } else {
                        html.append(att.toHTMLview(bkg, null));
                    }
                    even = !even;
                }
            } else if ("_comments".equalsIgnoreCase(attgroup) && doAllowComments() && getCurrentUser().isAuthenticated()) {
                getApplication().getDatastorage().loadElementCommnets(this);
                for (CmsComment c : getComments()) {
                    // only the author and superadmins may edit a comment
                    if (getCurrentUser().getId() != c.getIduser() && !currentUser.isSuperadmin()) {
                        html.append(c.toHtml(js, c.getIdcomment(), false, getId(), getApplication()));
                    } else {
                        html.append(c.toHtml(js, c.getIdcomment(), true, getId(), getApplication()));
                    }
                }
                html.append(CmsComment.toHtmlEdit(this, js));
            } else if ("_workflow".equalsIgnoreCase(attgroup)) {
                if (getApplication().supportWorkflow()) {
                    boolean even = false;
                    bkg = even ? " background: #DDDDDD;" : "";
                    CmsAttribute wrkflw = getAttribute(META_STATUS);
                    if ("edit".equalsIgnoreCase(mode)) {
                        html.append(wrkflw.toHTMLedit(bkg, js));
                    } else {
                        html.append(wrkflw.toHTMLview(bkg, null));
                    }
                }
            } else {
                for (CmsAttribute att : getDataAttributes(attgroup)) {
                    boolean even = false;
                    if (!att.isGeoAttribute() && !att.isHidden()) {
                        bkg = even ? " background: #DDDDDD;" : "";
                        if ("edit".equalsIgnoreCase(mode)) {
                            html.append(att.toHTMLedit(bkg, js));
                        } else {
                            html.append(att.toHTMLview(bkg, js));
                        }
                        even = !even;
                    }
                }
            }
            html.append("</table>");
        }
        html.append(getFormFooter("save"));
        html.append("</form>");
        postShow(mode);
        return html.toString();
    }

    public String toHTMLTrash(String js) {
        StringBuffer html = new StringBuffer();
        boolean even = false;
        String bkg = "";
        html.append("<p>" + getApplication().getResourceText("core.message.move_to_trash", getCurrentUser().getCurrentLocale()) + "<br>");
        html.append("[" + getId() + "] '" + CmsApplication.escapeHtml(getTitle()) + "'<br>");
        html.append(getFormFooter("trash"));
        return html.toString();
    }

    public String toHTMLUntrash(String js) {
        StringBuffer html = new StringBuffer();
        boolean even = false;
        String bkg = "";
        html.append("<p>" + getApplication().getResourceText("core.message.remove_from_trash", getCurrentUser().getCurrentLocale()) + "<br>");
        html.append("[" + getId() + "] '" + CmsApplication.escapeHtml(getTitle()) + "'<br>");
        html.append(getFormFooter("untrash"));
        return html.toString();
    }

    public String toHTMLManage(String js) {
        StringBuffer html = new StringBuffer();
        boolean even = false;
        String bkg = "";
        html.append(getButtonsAsHtml(js));
        html.append("<table>");
        html.append(getAttribute(META_READACCESS).toHTMLedit("", js));
        html.append(getAttribute(META_WRITEACCESS).toHTMLedit("", js));
        html.append(getAttribute(META_GROUPID).toHTMLedit("", js));
        html.append(getAttribute(META_USERID).toHTMLedit("", js));
        html.append("</table>");
        html.append(getFormFooter("savemeta"));
        return html.toString();
    }

    public String toHTMLWorkflow() {
        return "not yet implemented";
    }

    public static String listAsSelect(CmsApplication app, String id, String name, Set<String>elementtypes, CmsUser user) {
        StringBuffer html = new StringBuffer();
        CmsSqlSearch s = new CmsSqlSearch(app, user);
        s.addSelectMeta();
        s.setElementtypes(elementtypes);
        List <DataRecord>recs = s.search().getResult();
        html.append("<select id=\"" + id + "\" name=\"" + name + "\">");
        for (DataRecord rec: recs) {
            html.append("<option value=" + rec.get(CmsElement.META_ID) + ">" + CmsApplication.escapeHtml(rec.get("meta_title")) + "</option>");
        }
        html.append("</select>");
        return html.toString();
    }

    /**
     * Override this method to overwrite the subelement css file that is loaded to change the display
     * of subelements. A typical css file could contain code such as
     * <mycode>.gridcms_subele_mycode span { display none;}</mycode>
     * @return
     */
    public String getSubelementCSS() {
        return "";
    }

    protected void preCreate() {
     }

    protected void postCreate() {
    }

    protected void preLoad() {
    }

    protected void postLoad() {
    }

    protected void preSave() {
    }
    protected void postSave() {
    }

    protected void preCopy() {
    }

    protected void postCopy() {
    }

    protected void preUpdate() {
     }

    /*
     * prevents overwriting update post for initial update
     */
    public final void preUpdateElement() {
        preUpdate();
    }

       /*
     * prevents overwriting update post for initial update
     */
    public final void postUpdateElement() {
        postUpdate();
        for (RelationAttribute att : getRelationAttributes()) {
           if (att.isSubelement()) {
               for (CmsElement e: att.getFullElements()) {
                   e.postUpdate();
               }
           }
        }
    }
    /**
     * Override the method update in extensions and runs if the element is set via the
     * update method or during initialisation of element.
     */
    protected void postUpdate() {
    }

    protected void preWorkflow()  {
    }

    protected void postWorkflow()  {
    }

    protected void preTrash() {
    }

    protected void postTrash() {
    }

    protected void preUntrash() {
    }

    protected void postUntrash() {
    }

    protected void preRemove() {
    }

    protected void postRemove() {
    }

    /**
     * Perform any pre-show stuff, such as permission processing etc.
     * it's called before the element is shown (with edit or view only)
     * @param  mode     either "EDIT" or "VIEW"
     */
    protected void preShow(String mode) {
     }

    /**
     * Perform any cleanup after the element is shown in edit or view mode
     * @param mode      either "EDIT" or "VIEW"
     */
    protected void postShow(String mode) {
    }

     /**
      * Verify if all required input is set after a user edited an element.
      * Missing data are collected in the statusmesage.
      * @param prefix
      * @return true if element is okay
      */
    public final boolean verify(String prefix) {

        StringBuilder sb = new StringBuilder();
        if (prefix == null) {
            sb.append(getApplication().getResourceText("core.message.attribute_not_set", getCurrentUser().getCurrentLocale()));
        }
        boolean founderror = false;
        for (CmsAttribute att : getDataAttributes()) {
           if (att.isVirtual()) {
               continue;
           }
           if (att.isRequired() && !att.hasValue()) {
               sb.append("\n- '").append(prefix == null ? "" : prefix + ".").append(att.getLabel()).append("'");
               founderror = true;
           }
           if (att.isOfType(12)) {

           }
           // loop all subelements and verify
           if (att.isOfType(14) && ((RelationAttribute)att).isSubelement()) {
                for (long idsub:((RelationAttribute)att).getElementIds()) {
                   CmsElement sub = ((RelationAttribute)att).getFullElement(idsub);
                   if (sub == null) {
                       sb.append("\n").append("Fehler bei '" + getTitle() + "' ... Sub-Element mit ID " + idsub + " nicht gefunden");
                   } else {
                       boolean verified = sub.verify(att.getLabel());
                       if (!verified) {
                           sb.append("\n").append(sub.getStatusmessage());
                           founderror = true;
                       }
                   }
                }
           }
        }
        if (founderror) {
            setStatusmessage(sb.toString());
            getApplication().getLogger().warning(sb.toString());
            return false;
        } else {
            return this.verifyElement();
        }
        
   }

    /**
      * Verify if all required input is set after a user edited an element.
      * Cal this method a validator
      * @return true if element is okay
      */
    protected boolean verifyElement() {
        return true;
    }

    public boolean checkPermission(int action) {
        return true;
    }

    /**
     * Returns the list of update listener
     * @return
     */
    public ArrayList<ElementUpdateListener> getUpdateListener() {
        return updateListener;
    }

   protected int getDefaultReadaccess() {
        return  getAccessLevel("conf.default.readaccess", "owner");
   }

   protected int getDefaultWriteaccess() {
        return  getAccessLevel("conf.default.writeaccess", "creator");
   }

   protected int getAccessLevel(String type, String defaultvalue) {
        String level = getApplication().getProperty(type, defaultvalue);
        if ("public".equalsIgnoreCase(level)) {
            return CmsElement.PERMISSION_EVERYONE;
        } else if ("authenticated".equalsIgnoreCase(level)) {
            return CmsElement.PERMISSION_AUTHENTICATED;
        } else if ("owner".equalsIgnoreCase(level)) {
            return CmsElement.PERMISSION_GROUP;
        } else if ("creator".equalsIgnoreCase(level)) {
            return CmsElement.PERMISSION_CREATOR;
        } else {
            getApplication().getLogger().warning("Cannot read identify access setting: " + level);
            return CmsElement.PERMISSION_GROUP;
        }

   }

  protected int getDefaultWorkflowstatus() {
        if (app.supportWorkflow()) {
            return 1;
        } else {
            return 4;
        }
  }

  /**
   * Create a new instance of the current element. This is only used if elements
   * have to be loaded from history.
   * @return
   */
   public CmsElement createNewInstance(CmsUser user, long idElement) {
       return createNewInstance(app, spec, user, idElement);
   }

   /**
   * Create a new instance of an element. This is only used if elements
   * have to be loaded from history.
   */
   public CmsElement createNewInstance(CmsApplication app, Element xml,  CmsUser user) {
        return createNewInstance(app, xml, user, createId());
   }

   /**
   * Create a new instance of an element. This is only used if elements
   * have to be loaded from history.
   */
   public CmsElement createNewInstance(CmsApplication app, Element xml, CmsUser user, long idelement) {
        String classname = xml.getAttributeValue("class");
        if (classname == null) {
            classname = "at.grid.cms.element.CmsElement";
        }
        CmsElement e = null;
        try {
            e = (CmsElement) Class.forName(classname).newInstance();
        } catch (ClassNotFoundException ex) {
            getApplication().getLogger().log(Level.SEVERE, "Class '" + classname + "' not found", ex);
        } catch (InstantiationException ex) {
            getApplication().getLogger().log(Level.SEVERE, "Class '" + xml.getAttributeValue("class") + "' could not be instantiated", ex);
        } catch (IllegalAccessException ex) {
            getApplication().getLogger().log(Level.SEVERE, "Empty constructor for class '" + xml.getAttributeValue("class") + "' could not be accessed", ex);
        }
        e.initialise(app, user, idelement, xml);
        e.preCreate();
        e.uuid = UUID.randomUUID();
        e.setCurrentUser(user);
        e.setId(idelement);
        e.setCreation(user);
        e.postCreate();
        e.md5 = e.getMD5();
        return e;
    }

    /**
     * Returns a summary of the element built from the summary specification.
     * @return
     */
   public String getSummary() {
        if (summaryspec != null && ! "".equals(summaryspec)) {
            StringBuffer sb = new StringBuffer();
            for (String s : summaryspec.split(",")) {
               if (getAttributeValue(s) != null) {
                   sb.append(getAttributeValue(s)).append(" " );
               };
            }
            return sb.toString().trim();
        } else {
            return "";
        }
   }

   /**
    * Returns the element title built from the title specification
    * @return
    */
   public String getTitle() {
        if (title != null) {
            return title;
        } else if (titlespec != null && ! "".equals(titlespec)) {
            StringBuffer sb = new StringBuffer();
            for (String s : titlespec.split(",")) {
               if (getAttributeValue(s) != null) {
                   sb.append(getAttributeValue(s)).append(" " );
               };
            }
            String result = sb.toString().trim();
            if (result.isEmpty()) {
                return getApplication().getResourceText("core.message.no_title", getCurrentUser().getCurrentLocale());
            } else {
                return result;
            }
        } else {
            for (CmsAttribute att : getAttributes()) {
                if (att.isOfType(12) || att.isOfType(13) ) {
                    return att.getValue();
                }
            }
            return getApplication().getResourceText("core.message.no_title", getCurrentUser().getCurrentLocale());
        }
   }

   public void setTitle(String t) {
       if (titlespec != null && ! "".equals(titlespec)) {
           String attcode = titlespec.split(",")[0];
            setAttributeValue(attcode, t);
       } else {
           title = t;
       }
   }

   /**
    * Returns the element code from the element specification
    * @return
    */
   public String getElementcode() {
       if (elementcode != null) {
           return elementcode;
       } else {
           throw new UnsupportedOperationException("No elementcode defined!");
       }
   }

   /**
        * Returns the table name for storage. All virtual elements should overwrite this method an return a null.
    * @return
    */
    public String getTablename() {
        if (tablename != null) {
            return this.tablename;
        } else {
            throw new UnsupportedOperationException("No table name defined!");
        }
    }
    

    @Override
    public String toString() {
        return "< " + getId() + ", " + getTitle() + " >";
    }

    /**
     * Retuns true, if the provided element is the same element as the current one by UUID.
     * @param ele
     * @return
     */
    public boolean isSameElement(CmsElement ele) {
        if (uuid == null) {
            return false;
        } else {
            return uuid.equals(ele.getUUID());
        }
    }

    /**
     * Returns a comaparator that can be used to sort an element list by title.
     * @return
     */
    public static Comparator<CmsElement> titleComparator() {
        return new Comparator<CmsElement>(){
            public int compare(CmsElement o1, CmsElement o2) {
               return prep(o1.getTitle()).compareToIgnoreCase(prep(o2.getTitle()));
            }

            private String prep(String s) {
                return  s.toLowerCase().replace('ä', 'a').replace('ö', 'o').replace('ü', 'u').replace('ß', 's').replace('é', 'e').replace('è', 'e');
            }
        };
    }

    /**
     * Returns a comaparator that can be used to sort an element list by ID.
     * @return
     */
    public static Comparator<CmsElement> idComparator() {
        return new Comparator<CmsElement>(){
            public int compare(CmsElement o1, CmsElement o2) {
               return new Long(o1.getId()).compareTo(new Long(o2.getId()));
            }
        };
    }

    public static Comparator<CmsElement> attributeComparator(String attcode){
        return new AttributeComparator(attcode);
    }

    static class AttributeComparator implements Comparator<CmsElement> {

        String attcode;
        public AttributeComparator(String attcode) {
           this.attcode = attcode;
        }
        public int compare(CmsElement o1, CmsElement o2) {
           if (o1 != null && o2 != null) {
               if (!o1.getElementcode().equals(o2.getElementcode())) {
                   return o1.getElementcode().compareTo(o2.getElementcode());
               } else if (o1.hasAttributeValue(attcode)) {
                   if (! o2.hasAttributeValue(attcode)) {
                       return 1;
                   } else  if (o1.getAttribute(attcode).isOfType(2) && o2.getAttribute(attcode).isOfType(2)) {
                       return ((DateAttribute)(o1.getAttribute(attcode))).getDate().compareTo(((DateAttribute)(o2.getAttribute(attcode))).getDate());
                   } else if (o1.getAttribute(attcode).isNumber() && o2.getAttribute(attcode).isNumber()) {
                       Double v1 = Util.parseDouble(o1.getAttributeValue(attcode), 0d);
                       Double v2 = Util.parseDouble(o2.getAttributeValue(attcode), 0d);
                       return v1.compareTo(v2);
                   } else {
                       return o1.getAttributeValue(attcode).compareToIgnoreCase(o2.getAttributeValue(attcode));
                   }
               } else if (o2.hasAttributeValue(attcode)) {
                   return -1;

               } else {
                   return 0;
               }
           } else {
               return 0;
           }
        }
    }

    /**
     * Returns the current user
     * @return
     */
    public CmsUser getUser() {
        return currentUser;
    }

    /**
     * Create default values in the element
     */
    public void setDefaultAttributes() {
    }

    /**
     * This methis is called if the button is pressed in a editMode
     * @param buttoncode
     */

    public final void actionButton(String buttoncode) {
        if ("meta_migratebutton".equals(buttoncode)) {
            long idMigrate = getRelationAttribute(META_MIGRATEELEMENT).getFirstElementId();
            if (idMigrate >= 0) {
                CmsElement migrate = getApplication().loadElement(idMigrate, getCurrentUser());
                // read all relation from migrated element
                for (RelationAttribute att : getRelationAttributes()) {
                    // todo: should not migrate relation meta, e.g. subelement
                    RelationAttribute migrateAtt = migrate.getRelationAttribute(att.getCode());
                    ArrayList<Long> removeFromMigrate = new ArrayList<Long>();
                    if (migrateAtt != null && (att.isEmpty() || !att.isSingle() && !att.isSizeOne())) {
                        // add all elements from migrated attribute to current attribute
                        for (CmsElementSummary ele : migrateAtt.getElements()) {
                            att.add(ele);
                            removeFromMigrate.add(ele.getId());
                            if (!updateAfterSave.contains(ele.getId())) {
                                updateAfterSave.add(ele.getId());
                            }
                        }
                        // remove all added from the master
                        for (long eleid : removeFromMigrate) {
                            migrateAtt.delete(eleid);
                        }
                    }
                }
                migrate.save(true);
            }
        }
        actionButtonLocal(buttoncode);
    }

    /**
     * Do button action
     * @param buttoncode
     */
    public void actionButtonLocal(String buttoncode) {
    }


    /**
     * Adds atributes from a parent element. This method can be used to
     * extend elements with all attributes from a parent element and must be implemented
     * in the user-defined Element class of type CmsElement.
     * It assumes that the implementing element returns the element type of
     * the implementing element when calling the method getElementcode() of the parent-element.
     * Keys or relation are not copied.
     *
     * <pre>
     * Example: Implementing addAttributesFromParent in an element Location:
     *  public void addAttributesFromParent(CmsElement parent) {
     *      String attributes="";
     *      for (CmsAttribute att: ((CmsElement)parent).getAttributes()) {
     *          if (!att.isVirtual()
     *
     *              && !(
     *              "meta_id".equals(att.getCode()))
     *
     *              ) {
     *
     *              att=att.clone();
     *              att.setParent(this);
     *              this.addAttribute(att);
     *              System.out.println("atributes: "+attributes+"  att-parent:"+att.getParent()+" att:"+att.getCode());
     *          }
     *      }
     *  }
     * </pre>
     * @param parent the parent-element (must be of same type as the implementing element)
     */
    public void addAttributesFromParent(CmsElement parent) {
        app.getLogger().log(Level.INFO, "Method addAttributeFromParent not implemented!");
    }

}
