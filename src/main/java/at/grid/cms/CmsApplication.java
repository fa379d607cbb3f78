package at.grid.cms;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.content.ElementCache;
import at.grid.cms.content.Keytable;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsGroup;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.DataStorage;
import at.grid.cms.storage.SearchResult;
import at.grid.cms.user.AuthenticationModule;
import at.grid.cms.user.LDAPAuthentication;
import at.grid.cms.user.LocalAuthentication;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpSession;

import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/** 
 * Central GRIDcms application function and parameter storage. 
 * 
 * This class acts as a central point for keeping all application-wide information about the GRIDontology framework, such as
 * configuration, properties, managers, etc. Information is initialized in the corresponding initialise method ({@link #initialise(Properties)}),
 * more information about configuration can be found in this method too.
 * 
 */
public class CmsApplication {
	/** 
	 * This is the GRIDontology version code and also used when some application does not supply it's own version
	 * via the getVersion method.
	 */
	public static String version = "v3.2.1, 09.01.2017";

	/**
	 * Holding the last properties that have been set in the {@link #initialise(Properties)} method.
	 */
	private Properties props;
	/**
	 * All keytables that are used in this application instance
	 */
	private HashMap<String, Keytable> keytables = new HashMap<String, Keytable>();
	/**
	 * All default elements that are used in this application instance. 
	 * Map structure: key is the elementcode, value is the default element.
	 */
	private HashMap<String, CmsElement> elementtypes = new HashMap<String, CmsElement>();

	/**
	 * XML document of the configuration.
	 */
	private Document config;

	/**
	 * The database storage for this application instance.
	 */
	private DataStorage storage;

	/**
	 * List of log records.
	 */
	protected static List<LogRecord> logs = new ArrayList<LogRecord>();

	/**
	 * Current file location directory. 
	 * @deprecated old code, should be removed if no longer necessary
	 */
	private File currentDir = new File("");
	/**
	 * Authentication module that provides password-based authentication functionality.
	 */
	private AuthenticationModule authent = new LocalAuthentication();
	/**
	 * The admin user.
	 */
	private CmsUser adminuser;
	/**
	 * The default user.
	 */
	private CmsUser defaultuser;
	/**
	 * Application cache.
	 */
	protected ElementCache cache;

	/**
	 * Reference within session to currently logged in user.
	 */
	public final static String SESSION_USER = "user.currentUser";
	public final static String SESSION_SEARCHOBJECT = "search.object";

	/**
	 * Update counter, currently unused.
	 */
	private int updatev38counter = 0;

	/**
	 * Access point for other files that belong to ontologies.
	 */
	private OntologyFileAccess fileAccess = new OntologyFileAccessImpl();

	/**
	 * Main application logger.
	 */
	protected Logger logger;

	/**
	 * Standard constructor. Do not forget to initialise properties manually by calling {@link #initialise(Properties)}.
	 */
	public CmsApplication() {}
	
	/**
	 * Use this constructor to write some special code in the application constructor as well.
	 * @param props Application properties 
	 * @throws SQLException If database initialisation fails
	 */
	public CmsApplication(Properties props) throws SQLException {
		initialise(props);
	}

	/**
	 * Use this constructor to write some special code in the application constructor as well.
	 * @param props Application properties 
	 * @param dbcheck Database check flag passed on to initialisation
	 * @throws SQLException If database initialisation fails
	 */
	public CmsApplication(Properties props, boolean dbcheck) throws SQLException {
		initialise(props, getConfigurationInputStream(props), dbcheck);
	}

	/**
	 * Override this method in projects for process the elementtype list before an element is actually initialised.
	 * @param ets Element list
	 */
	protected void preInitialiseElements(List<Element> ets) {
	}

	/**
	 * Override this method to return an input stream for an alternative XML configuration 
	 * for configuring the application. Standard is, that the XML file definitions are read
	 * from the property value conf.elementtypes (taken from gridontology.properties).
	 * Return null for using default location.
	 * @return Input stream, null for using default location
	 * @throws IOException
	 */
	protected InputStream getConfigurationInputStream() throws IOException  {
		// Returning null lets the conf.elementtypes location decide.
		return null;
	}
	
	/**
	 * Returns the input stream for the configuration XML used for initializing the application. The XML file definitions are read
	 * from the location given by the property value conf.elementtypes.
	 * @return Input stream, null if not found or error
	 */
	protected InputStream getConfigurationInputStream(Properties props)  {
		return getConfigurationInputStream(props.getProperty("conf.elementtypes"));
	}
	
	/**
	 * This method tries to return the configuration XML file from somewhere determined by the given 
	 * URL and writes error logs if this could not be done.
	 * @param configurl URL
	 * @return Input stream, null if not found or error
	 */
	protected InputStream getConfigurationInputStream(String configurl)  {
		InputStream is = null;
		
		try {
			is = getConfigurationInputStream();
		} catch (IOException ex) {
			getLogger().log(Level.WARNING, "Could not open Inputstream from method getConfigurationInputStream() ");
		}

		// Sources are tried in order: the overridable hook, then a classpath resource, then a
		// plain file; the first stream that opens wins.
		if(is == null && configurl != null) {
			try {
				//load XML definitions from URL
				URL urlxml = getClass().getResource(configurl);
				if(urlxml != null) {
					is = urlxml.openStream();
				}
			}
			catch (MalformedURLException ex) {
				getLogger().log(Level.WARNING, "Not a valid URL (XML f\u00fcr elementtype definition): "+configurl );
			}
			catch (IOException ex) {
				getLogger().log(Level.WARNING, "Could not open Inputstream for : "+configurl);
			}
		}
		// The file fallback runs only when the classpath lookup gave nothing; directories and
		// missing paths are skipped silently.
		if(is == null && configurl != null) {
			//load XML definitions from file
			File f = new File(configurl);
			if (f.exists() && f.isFile()) {
				try {
					is = new FileInputStream(f);
				} 
				catch (FileNotFoundException ex) {
					getLogger().log(Level.WARNING, "Could not open Inputstream for : "+configurl);
				}
			}
		}
		// A null result is only logged here; initialise turns a null stream into an Error.
		if(is == null) {
			getLogger().log(Level.WARNING, "No element specification found at '"+configurl+"', aborting!");
		}
		return is;
	}

	/**
	 * Basic idea is to clean up the whole application and then reinit it with the original properties.
	 * 
	 * @throws SQLException
	 */
	public final void reinitialise() throws SQLException { 
		// Registered types, keytables and both cached users are cleared so that initialise and the
		// lazy getters rebuild them against the new storage.
		elementtypes.clear();
		keytables.clear();
		config = null;
		adminuser = null;
		defaultuser = null;
		// The old storage is closed before initialise creates a new instance from db.storageclass.
		storage.close();
		// The properties given to the earlier initialise call are used again.
		initialise(props);
	}
	
	/**
	 * Initialise this application, see {@link #initialise(Properties, InputStream, boolean, File, at.grid.util.ProgressHandler, int)} for details.
 	 * @param props
	 * @throws SQLException
	 */
	public final void initialise(Properties props) throws SQLException {
		initialise(props, getConfigurationInputStream(props), true);
	}
	
	/**
	 * Initialise this application, see {@link #initialise(Properties, InputStream, boolean, File, at.grid.util.ProgressHandler, int)} for details.
	 * @param props
	 * @throws SQLException
	 */
	public final void initialise(Properties props, InputStream conf, boolean checkDatabase) throws SQLException {
		initialise(props, conf, checkDatabase, null, 0);
	}
	
	/**
	 * Initialise this application, see {@link #initialise(Properties, InputStream, boolean, File, at.grid.util.ProgressHandler, int)} for details.
	 * @param props
	 * @throws SQLException
	 */
	public final boolean initialise(Properties props, InputStream conf, boolean checkDatabase, ProgressHandler ph, int progressStep) throws SQLException {
		return initialise(props, conf, checkDatabase, null, ph, progressStep);
	}
	
	/**
	 * Initialise this application: reads the XML configuration, connects the data storage, creates
	 * the database tables and system users and registers all elementtypes.
	 * @param props
	 * @param conf
	 * @throws SQLException
	 */
	public final boolean initialise(Properties props, InputStream conf, boolean checkDatabase, File traceFile, ProgressHandler ph, int progressStep) throws SQLException {
		
		// The bundle is read only when a progress handler is given, and getString throws
		// MissingResourceException for a missing key.
		ResourceBundle bundle = ResourceBundle.getBundle("at/grid/cms/Bundle");
		// Each reported stage uses the next step number, and updateApplicationDatabase receives
		// the number after the last one used here.
		if(ph != null) ph.progress(bundle.getString("project.initializing"), progressStep++);
		
		// Properties are stored first because getProperty and the storage initialisation read them
		// through this object.
		this.props = props;
		//create cache
		this.cache = new ElementCache(this);

		//init authenticationmodul via properties
		if("ldap".equals(props.getProperty("authent.module"))) {
			LDAPAuthentication auth = new LDAPAuthentication();
			auth.setBase(props.getProperty("authent.module.ldap.base"));
			auth.setUrl(props.getProperty("authent.module.ldap.url"));
			// The port default is passed as the string "389".
			auth.setPort(props.getProperty("authent.module.ldap.port", "389"));
			authent = auth;
		}
		else 
			if("file".equals(props.getProperty("authent.module"))) {
				}

		if (conf != null) {

			getLogger().info("Trying to read XML from input stream ...");

			SAXBuilder builder = new SAXBuilder();
			try {
				// Parse or read failures throw java.lang.Error, not SQLException, so they pass
				// through catch blocks for Exception.
				config = builder.build(conf);
			} 
			catch (JDOMException ex) {
				getLogger().severe("ERROR while parsing configuration: "+ex.getMessage());
				config = null;
				throw new Error("Application error, unable to continue");
			} 
			catch (IOException ex) {
				getLogger().severe("ERROR while reading configuration: "+ex.getMessage());
				config = null;
				throw new Error("Application error, unable to continue");
			}
			finally {
				// The stream is closed on every path, including the parse failures above.
				Util.closeStream(conf);
			}

			// The class must implement DataStorage and have a public no-argument constructor; any
			// reflection or initialisation failure becomes an Error.
			String storageclassname = props.getProperty("db.storageclass");
			if(storageclassname == null) {
				getLogger().severe("FAILURE: Missing application storage definition [db.storageclass]");
				throw new Error("Application error, unable to continue");
			}

			//init database connection
			getLogger().fine( "Initialising datastorage '"+storageclassname+"'");
			try {
				Constructor con = Class.forName(storageclassname).getConstructor();
				storage = (DataStorage) con.newInstance();
				storage.initialise(this, props);
			} 
			catch (Exception ex) {
				getLogger().severe("FAILURE: "+ex.getMessage());
				throw new Error("Application error, unable to continue");
			}
			
			if(ph != null) ph.progress(bundle.getString("project.checking-db"), progressStep++);

			boolean success = getDatastorage().checkAndCreateDatabase(props);
			// Only the five- and six-argument overloads report false; the shorter ones discard it,
			// and no elementtypes are registered at this point.
			if(!success) {
				getLogger().warning("Database connection NOT established!");
				return false;
			}
			if(ph != null) ph.progress(bundle.getString("project.creating-tables"), progressStep++);
			getDatastorage().createDatabaseBaseTables();

			//register important keytables
			createLanguages();
			// getKeytable only creates and registers the in-memory keytable when absent.
			getKeytable("permissionlevel");
			getKeytable("workflowstatus");
			getKeytable("uploaddetail");

			//create system tables (user, profile, etc.)
			createSystemElementtypes();
			// Only the user and group tables exist at this point; other element tables are created
			// once the configured element types are registered below.
			getDatastorage().createDatabaseElementTables("user,group".split(","));

			//update database tables
			getDatastorage().updateDatabaseTables();

			//create default users
			getLogger().fine("Checking for system users ...");
			// checkUser gives a negative value when the user is missing, so each system user is
			// created once and repeated initialisation leaves them alone.
			if(getDatastorage().checkUser("_admin") < 0) {
				getDatastorage().createSystemUsers("_admin");
				getLogger().fine("System user '_admin' created");
			}
			if(getDatastorage().checkUser("_removed") < 0) {
				getDatastorage().createSystemUsers("_removed");
				getLogger().fine("System user '_removed' created");
			}

			//init elementtypes from configuration
			getAdminUser();
			// This needs the "user" type from createSystemElementtypes, otherwise
			// getDefaultElement throws; it is a fresh element with id -1, not the one returned by
			// getDefaultUser.
			CmsUser defaultUser = (CmsUser)createElement(-1, "user", getAdminUser());

			if(ph != null) ph.progress(bundle.getString("project.initializing-elements"), progressStep++);

			// Expects the configuration root to hold an elementtypes child with elementtype
			// entries.
			List<Element> ets = getConfig().getRootElement().getChild("elementtypes").getChildren("elementtype");
			// The hook runs before any configured type is registered, so it can reorder, add or
			// remove entries.
			preInitialiseElements(ets);
			CmsElement ele = null;

			for (Element et : ets) {
				String elementtype = et.getAttributeValue("code");
				if(!hasElementtype(elementtype)) {
					getLogger().info("Registering and initialising elementtype '"+elementtype+"'");		
					String classname = et.getAttributeValue("class");
					// Without a class attribute the plain CmsElement class is used; a given class
					// needs an accessible no-argument constructor.
					if (classname == null) classname = "at.grid.cms.element.CmsElement";
					try {	
						ele = (CmsElement) Class.forName(classname).newInstance();
						ele.initialise(this, defaultUser, new Long(-1), et);
					} 
					catch (ClassNotFoundException ex) {
						getLogger().severe("Class '"+et.getAttributeValue("class")+"' not found, check configuration");
					} catch (InstantiationException ex) {
						getLogger().severe("Class '"+et.getAttributeValue("class")+"' could not be instantiated");
					} catch (IllegalAccessException ex) {
						getLogger().severe("Empty constructor for class '"+et.getAttributeValue("class")+"' could not be accessed");
					}
					if(ele != null) {
						// The type is registered under the code the element reports, not the code
						// attribute read above.
						addElementtype(ele.getElementcode(), ele);
					}
				}
				else {
					//element already registered
					ele = getDefaultElement(elementtype);
					getLogger().fine("Elementtype '"+elementtype+"' already registered, checking initialisation ...");
					if(!ele.isInitialised()) {
						// Types initialised here get the shared default user, whereas new types
						// above get the local user element.
						ele.initialise(this, getDefaultUser(), Long.valueOf(-1L), et);							
					}	
					for (KeyAttribute att : ele.getKeyAttributes()) {
						att.getKeytable().verify();
						att.getKeytable().load();
					}
					getLogger().fine("Elementtype '"+elementtype+"', adding attributes ...");
					ele.initialiseFurtherAttributes(et);
					elementtypes.put(elementtype, ele);
				}
			}

			// Tables are created for every registered type, including user and group again.
			getDatastorage().createDatabaseElementTables(getElementtypes());

			try {
				// An SQLException from the hook is only logged; initialisation continues.
				postCreateTables();
			} 
			catch (SQLException ex) {
				getLogger().severe("Error while executing postCreateTables: "+ex.getMessage());
			}
			if(ph != null) ph.progress(bundle.getString("project.updating-db"), progressStep++);
			updateApplicationDatabase(ph, progressStep);
		} 
		else {
			// A missing configuration is fatal and ends in an Error.
			config = null;
			getLogger().severe("######### ALERT :  No configuration available !!!!!!!!!!!!!!!");
			throw new Error("Application error, unable to continue");
		}
		return true;
	}	

	private void createSystemElementtypes() {
		getLogger().fine("Registering and initialising elementtype 'user'");
		CmsUser u = new CmsUser();
		// The user type is initialised with itself as user, and the group type below reuses it.
		u.initialise(this, u, null);
		addElementtype("user", u);

		getLogger().fine("Registering and initialising elementtype 'group'");
		CmsGroup g = new CmsGroup();
		g.initialise(this, u, null);
		addElementtype("group", g);
	}
	
	/**
	 * Use this mthod for making application-specific database updates after system
	 * and element tables are created or updated, for example to create new non-definition table structures.
	 * This is called by {@link #initialise(Properties, InputStream, boolean, File, ProgressHandler, int)}.
	 * @param ph Progress handler
	 * @param progressStep Current progress step
	 */
	protected void updateApplicationDatabase(ProgressHandler ph, int progressStep) {
	}

	/**
	 * Returns the location of the default properties file for this GRIDcmsApplication. By default,
	 * this is the file gridontology.properties in at.grid.cms.
	 * @return properties file
	 */
	protected String getPropertiesLocation() {
		return "gridontology.properties";
	}

	/**
	 * Create core properties (not environment and project specific), loaded from the location
	 * given by {@link #getPropertiesLocation()}.
	 * 
	 * @return properties object
	 */
	protected Properties createProperties() {
		Properties p = new Properties();
		String url = getPropertiesLocation();
		try {
			getLogger().info("Loading properties from "+ url.toString());
			// The name is resolved relative to the package of CmsApplication itself, unlike line
			// 217, which uses the runtime class.
			try (InputStream is = CmsApplication.class.getResourceAsStream(url)) {
				p.load(is);
			}
		} catch (IOException ex) {
			getLogger().severe("Cannot access properties at "+url+", "+ex.getMessage());
		}

		//no properties should be added here

		return p;
	}

	/**
	 * Returns the version number of this application. Can be overwriten by parent application, but
	 * usually one should use the version method to check for specific versions.
	 * @return version number code
	 */
	public static String getCmsVersion() {
		return CmsApplication.version;
	}

	/**
	 * Returns the version number of this application, should be overwritten by descendants. Can be used
	 * for program code for checking for specific versions.
	 * @return version number code
	 */
	public String getVersion() {
		return "(no version)";
	}

	/**
	 * @return the fileAccess
	 */
	public OntologyFileAccess getFileAccess() {
		return fileAccess;
	}

	/**
	 * @param fileAccess the fileAccess to set
	 */
	public void setFileAccess(OntologyFileAccess fileAccess) {
		this.fileAccess = fileAccess;
	}

	/**
	 * Returns all properties of the application.
	 * @return properties
	 */
	public Properties getProperties() {
		return props;
	}

	/**
	 * Returns the value of the property prop of this application or a given default value.
	 * @param prop property name
	 * @param defaultValue value to return if the property is not known
	 * @return property value
	 */
	public String getProperty(String prop, String defaultValue) {
		return props.getProperty(prop, defaultValue);
	}

	/**
	 * Returns true if the application has a configuration XML file. Use default configuration-specific functions,
	 * for example {@link #getConfig()} or {@link #getElementtypes()}.
	 * @return True if a configuration is available
	 */
	public boolean hasConfig() {
		return (config != null);
	}

	/**
	 * XML configuration document.
	 * @return XML document
	 */
	public Document getConfig() {
		return config;
	}
	
	/**
	 * Returns the spatial reference system that is used in this application. Ontology systems usually do not have their 
	 * own internal spatial system, but can depend on a spatial system that is used in other applications as well. This 
	 * method returns an ID for this system, property "geo.srs", default is an empty string.
	 *
	 * @return Spatial reference system ID
	 */
	public String getSRS() {
		return getProperty("geo.srs", "");
	}
	
	/**
	 * Returns if the application is multilingual. Multilingual content in the GRIDcms framework is understood in the way that 
	 * the elements (id, attribute mapping etc.) are basically the same, however contain some language-specific attributes,
	 * such as title, description, keywords etc. In order to solve this, the GRIDcms framework must keep some information even
	 * in the single element definitions (again: elements are regarded as one even if they are multilingual). This method returns
	 * true for this state, false if not, and depends on property "conf.multilingual", default is "false".
	 * @return True for multilingual, false else
	 */
	public boolean isMultilingual() {
		return ("true".equalsIgnoreCase(getProperty("conf.multilingual", "false")));
	}
	
	/**
	 * Returns true if the application should support workflow management. The definitions are therefore clear to objects that are created
	 * within the GRIDontology framework, but should be adopted to each individual program code. For example this function could control whether a
	 * particular task or status button in a form is shown or not within data management.
	 * @return True for being enabled, false else 
	 */
	public boolean supportWorkflow() {
		return ("true".equalsIgnoreCase(getProperty("conf.workflow", "false")));
	}
	
	/**
	 * Returns whether metadata should be shown, corresponding property is "conf.showmeta", default is true.
	 * @return True if metadata should be shown, false else. 
	 */
	public boolean isShowMetadata() {
		return ("true".equalsIgnoreCase(getProperty("conf.showmeta", "true")));
	}

	/**
	 * Returns whether the old version of an element should be kept after editing,
	 * corresponding property is "conf.elementhistory", default is false.
	 * @return True, when the old element should be kept after editing, false otherwise
	 */
	public boolean isKeepElementHistory() {
		return ("true".equalsIgnoreCase(getProperty("conf.elementhistory", "false")));
	}
	
	/**
	 * Returns the project code, which is used for session keys and such. Default value is the
	 * name of the application class.
	 *  
	 * @return Project code
	 */
	public String getProjectCode() {
		return getProperty("conf.projectcode", getClass().getSimpleName());
	}

	/**
	 * Each project code can have several versions going on. To avoid synchronisation issues,
	 * this version code should always be raised when a new data model or elementtype definition
	 * is imposed on a running project. Default value is <code>0</code>.
	 * 
	 * @return Application code version
	 */
	public int getApplicationVersion() {
		// A non-numeric value throws NumberFormatException.
		return Integer.parseInt(getProperty("conf.applicationversion", "0"));
	}

	/**
	 * Returns all languages of this application. This information is used in order to provide multiple
	 * language options and translations throughout different places of the application. Language codes should 
	 * always be lowercase.
	 * Default value is de
	 * @return String list of language codes
	 */
	public ArrayList<String> getLanguages() {
		ArrayList<String> langs = new ArrayList<String>();
		// Entries are not trimmed, so "de, en" yields "de" and " en".
		for (String l : getProperty("conf.languages", "de").split(",")) {
			langs.add(l);
		}
		return langs;
	}

	/**
	 * Returns the primary language ("mother tongue") of the application, a subset of the list of languages given by {@link #getLanguages()}.
	 * Primary language should always be the first in this list, but property "conf.primarylang" can be used as well to declare this with more 
	 * precision.
	 * @return Default language of the application, de by default
	 */
	public String getPrimaryLang() {
		return getProperty("conf.primarylang", "de");
	}

	/**
	 * Returns the resource URL, which can then be used in the web environment to reference resources or files according
	 * to the connected web server, default is "/media/".
	 * @return Resource URL, always slash-terminated!
	 */
	public String getResourceUrl() {
		String url = getProperty("web.resourceurl", "/media/");
		// For example "/files" becomes "/files/".
		if(!url.endsWith("/")) url += "/";
		return url;
	}

	/**
	 * Returns the servlet URL, useful for referencing online content. Default is the project code
	 * enclosed in slashes.
	 * @return Servlet URL, always slash-terminated!
	 */
	public String getServletUrl() {
		// The default for project code "Shop" is "/Shop/".
		String url = getProperty("web.servleturl", "/"+getProjectCode()+"/");
		if(!url.endsWith("/")) url += "/";
		return url;
	}
	
	/**
	 * Return the application time zone. Useful when dealing with elements that are created online, 
	 * but were created somewhere within the world.
	 * Default is GMT+1
	 * 
	 * @return Time zone
	 */
	public TimeZone getTimeZone() {
		// Java maps an unrecognised id to GMT; "GMT+1" is a fixed offset with no daylight saving.
		return TimeZone.getTimeZone(getProperty("conf.timezone", "GMT+1"));
	}
	/**
	 * Collects all default user settings from this application and returns these properties. Users in the GRIDont applications can save 
	 * custom setting into the metainfo attribute saved with every user. Only some common keys should be used, no details, for example language,
	 * view options etc. Returns all properties beginning with <b>user.</b>. 
	 *  
	 * @return Default user settings
	 */
	public Properties getDefaultUserSettings() {
		Properties p = new Properties();
		for (String key : getProperties().stringPropertyNames()) {
			if(key.startsWith("user.")) {
				// Keys keep their "user." prefix.
				p.setProperty(key, getProperty(key, ""));
			}
		}
		return p;
	}

	/**
	 * Returns the authentication module used in this application, default ist LocalAuthentication.
	 * @return Authentication module used by this system
	 */
	public AuthenticationModule getAuthenticationModule() {
		return authent;
	}

	/**
	 * Returns the admin user structured separately, because this user is needed for other tasks
	 * @return Admin user
	 */
	public CmsUser getAdminUser() {
		if(adminuser == null) {
			// The id comes from checkUser, so the _admin row must exist for the load below to find
			// it.
			long userid = getDatastorage().checkUser("_admin");
			adminuser = new CmsUser();
			// initialise must run before attribute access, and superadmin and authenticated are
			// set before load.
			adminuser.initialise(this, adminuser, null);
			adminuser.getBooleanAttribute("superadmin").setValue(true);
			adminuser.setAuthenticated(true);
			adminuser.load(userid, adminuser);
		}
		return adminuser;
	}

	/**
	 * Returns the _default user structured separately, because this user is needed for other tasks
	 * @return Default user
	 */
	public CmsUser getDefaultUser() {
		if(defaultuser == null) {
			// The default user is built in memory only and never loaded from the database.
			defaultuser = new CmsUser();
			defaultuser.initialise(this, defaultuser, null);
			defaultuser.getBooleanAttribute("superadmin").setValue(false);
			defaultuser.setAuthenticated(true);
			defaultuser.setAttributeValue("username", "_default");
		}
		return defaultuser;
	}
	
	public CmsUser createAnonymousUser() {
		// The result has no database id, as createElementWithoutId passes -1.
		CmsUser u = (CmsUser) createElementWithoutId("user", this.getAdminUser());
		u.setAnonymous();
		return u;
	}

	/**
	 * This method looks for a localised version of the given resource code, first in the application
	 * bundle and then in the core bundle.
	 * @param code GRIDontology code  
	 * @param loc Locale
	 * @return Textual representation for resource code in locale
	 */
	public String getResourceText(String code, Locale loc) {
		if(code == null) return "";
		if(loc == null) loc = Locale.getDefault();

		String bundle = "";
		String resourceCode = code;
		String result = null;

		try { 
			//normal
			if (code.startsWith("core.")) {
				// The prefix only picks the bundle name for log messages; both bundles are
				// searched with the stripped code, so "core.x" and "app.x" both look up "x".
				resourceCode = code.substring(5);
				bundle = "CORE";
			}
			else if (code.startsWith("app.")) {
				resourceCode = code.substring(4);
				bundle = "APP";
			}
			else {
				resourceCode = code;
				bundle = "NONE";
			}

			// The application bundle, if conf.bundle is set, takes precedence over the core
			// bundle.
			ResourceBundle b = getApplicationResourceBundle(loc);
			if(b != null && b.containsKey(resourceCode)) result = b.getString(resourceCode);

			if(result == null) {
				b = ResourceBundle.getBundle("at.grid.cms.Bundle", loc);
				if(b != null && b.containsKey(resourceCode)) result = b.getString(resourceCode);
			}
			if(result == null) {
				getLogger().fine("No such resource in bundle '"+bundle+"': "+resourceCode);
				// Without a match the stripped code itself is returned.
				result = resourceCode;
			}

		} 
		catch (MissingResourceException ex) {
			// A bundle that cannot be found ends here, and null is returned.
			getLogger().severe("Exception, no such resource in bundle '"+bundle+"': "+resourceCode);
		}
		return result;
	}

	/**
	 * Returns the resource bundle by taking the property bundle.
	 * @param loc Locale
	 * @return Resource bundle
	 */
	protected ResourceBundle getApplicationResourceBundle(Locale loc) {
		String name = getProperty("conf.bundle", null);
		if(name != null) {
			return ResourceBundle.getBundle(name, loc);
		}
		return null;
	}

	/**
	 * Adds entries of all attributes found on all elements in this application, only used in special cases!
	 * @return Array list of attributes
	 */
	public ArrayList<String> getApplicationResourceKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		for (String et : getElementtypes()) {
			for (CmsAttribute att : getDefaultElement(et).getDataAttributes()) {
				// The code is capitalised, so attribute "title" of type "picture" gives
				// "attribute.picture.title = Title"; an empty code would throw.
				String val = att.getCode().substring(0,1).toUpperCase()+att.getCode().substring(1);
				keys.add("attribute."+et+"."+att.getCode()+" = "+val);
			}
		}
		return keys;
	}

	/**
	 * Returns the data storage object of the current application. This object already has a database connection.
	 * @return Data storage for this application 
	 */
	public DataStorage getDatastorage() {
		return storage;
	}

	/**
	 * Returns the version of the database.
	 * @return Database version
	 */
	public int getDatabaseVersion() {
		return getDatastorage().getDatabaseVersion();
	}

	/**
	 * Use this method for creating some standard keytables after the basic database tables
	 * are created. For keytables that have some predefined semantic role in the GRIDcms 
	 * only those keys with some GRIDcms-specific entries are needed. For getting all roles
	 * all possible/necessary keys should be added after the given method is called, {@link #getKeytable(String)}
	 * is a context-tolerant method for this.
	 * 
	 * @throws SQLException
	 */
	public void createDatabaseKeytables(Keytable tbl) throws SQLException {
		// Role ids are 0 to 4, and id 3 exists only when workflow support is on.
		if ("role".equals(tbl.getCode())) {
			tbl.addTerm(0, "de", "-");
			tbl.addTerm(1, "de", "gast");
			tbl.addTerm(2, "de", "autor");
			if(supportWorkflow()) tbl.addTerm(3, "de", "editor");
			tbl.addTerm(4, "de", "admin");
			tbl.addName("de", "Benutzerrolle");
		} 
		else 
			if ("permissionlevel".equals(tbl.getCode())) {
				tbl.addTerm(1, "de", "jeder");
				tbl.addTerm(2, "de", "angemeldet");
				tbl.addTerm(3, "de", "gruppe");
				tbl.addTerm(4, "de", "ersteller");
				tbl.addName("de", "Berechtigungslevel");
			}
			else
				if ("workflowstatus".equals(tbl.getCode())) {
					tbl.addTerm(1, "de", "open");
					tbl.addTerm(4, "de", "published");
					tbl.addName("de", "Workflowstatus");
				}
				else {

					if(hasConfig()) {
						// Other tables take their terms from configuration entries whose table
						// attribute matches the keytable code.
						List<Element> ets = getConfig().getRootElement().getChild("keytables").getChildren("keytable");
						for (Element et : ets) {
							if (tbl.getCode().equals(et.getAttributeValue("table"))) {
								List<Element> items = et.getChildren("item"); 
								for (Element item : items) {
									try {
										// An id that is not a long is logged and that item
										// skipped.
										tbl.addTerm(item.getAttribute("id").getLongValue(), item.getAttributeValue("lang"), item.getAttributeValue("term"));
									} catch (DataConversionException ex) {
										getLogger().severe("ERROR while adding keytable term '"+item.getAttributeValue("term")+"' for table '"+tbl.getCode()+"': "+ex.getMessage());
									}
								}
								
								items = et.getChildren("name"); 
								for (Element item : items) {
									tbl.addName(item.getAttributeValue("lang"), item.getAttributeValue("term"));
								}
							}
						}
					}					
				}
		
		// Save runs in every case, even when no terms were added.
		tbl.save();
	}

	/**
	 * Creates the necessary language entries in the database.
	 */
	public void createLanguages() {
		// Defaults to the primary language, whereas getLanguages defaults to "de".
		String languages = getProperty("conf.languages", getPrimaryLang());
		for (String lang : languages.split(",")) createLanguage(lang);
	}

	/**
	 * Checks whether the given language is available for this application setup. If not, it tries to 
	 * add this language to the available languages.
	 * 
	 * @param lang
	 */
	public void createLanguage(String lang) {
		int nextsort = getDatastorage().checkLanguage(lang);
		// A negative result means the language exists; otherwise it is the sort position for the
		// new entry.
		if (nextsort < 0) {
			getLogger().info("Ok, language '"+lang+"' is available");
		}
		else {
			getLogger().info("Language '"+lang+"' is not available, trying to add it ...");
			if(getDatastorage().createLanguage(lang, nextsort)) {
				getLogger().info("Ok, language '"+lang+"' added");
			}
		}
	}

	/**
	 * Returns SQL statements belonging to the table creation, empty by default.
	 * 
	 * @return SQL list
	 */
	public ArrayList<String> postCreateTablesSql() {
		return new ArrayList<String>();
	}

	/**
	 * Some functionalities must be done after creating standard elements, override this
	 * method for them.
	 * 
	 * @throws SQLException
	 */
	public void postCreateTables() throws SQLException {
	}

	/**
	 * Standard elements that are present in this application. Standard elements should not
	 * in general be edited because they are for internal use only.
	 * 
	 * @return Default elements
	 */
	public Collection<CmsElement> getDefaultElements() {
		return elementtypes.values();
	}


	/**
	 * Returns a standard element.
	 * 
	 * @param elementtype Elementtype code
	 * @return Element with code elementcode
	 * @throws IllegalArgumentException
	 */
	public CmsElement getDefaultElement(String elementtype) {
		CmsElement e = elementtypes.get(elementtype);
		if(e == null) throw new IllegalArgumentException("Unknown elementtype '"+elementtype+"'");
		return e;
	}

	/**
	 * Use this method to create a non-loaded new element.
	 * 
	 * @param elementtype
	 * @return Element with elementtype code and empty content
	 */
	public CmsElement createElement(String elementtype, CmsUser u) {
		//create instance
		CmsElement edef = getDefaultElement(elementtype);
		// Unlike the id-based variants, this path does not call setCreation.
		CmsElement e = edef.createNewInstance(this, edef.getSpecification(), u);
		e.setDefaultAttributes();
		return e;
	}

	/**
	 * Creates a new element from XML without loading it from database. This method is useful if you have the XML doc but want to check it before writing
	 * it to the database.
	 * @param doc
	 * @param u
	 * @return New element with content set by XML
	 */
	public CmsElement createElement(Document doc, CmsUser u) {
		return createElement(doc, u, null);
	}	
	
	/**
	 * Creates a new element from XML without loading it from database. This method is useful if you have the XML doc but want to check it before writing
	 * it to the database.
	 * @param doc
	 * @param u
	 * @param zip Optional ZIP file from which to read binaries
	 * @return New element with content set by XML
	 */
	public CmsElement createElement(Document doc, CmsUser u, ZipFile zip) {
		String et = doc.getRootElement().getChild("meta").getChildText("meta_elementtype");
		// The elementtype is read from meta/meta_elementtype and must already be registered.
		if (!hasElementtype(et)) {
			getLogger().severe("Unknown elementtype '"+et+"'");
			return null;
		}
		CmsElement e = createElement(et, u);
		if (e == null) {
			getLogger().severe("Cannot create default element for elementtype '"+et+"'");
			return null;
		}
		else {
			// Dates are parsed in the application time zone and set before update applies the XML
			// content.
			Date dtCreated = Util.parseDate(doc.getRootElement().getChild("meta").getChildText("meta_created"), Util.DATETIME_READ, getTimeZone(), null);
			if (dtCreated != null) ((DateAttribute) e.getAttribute("meta_created")).setDate(dtCreated);
			Date dtLastEdit = Util.parseDate(doc.getRootElement().getChild("meta").getChildText("meta_lastedit"), Util.DATETIME_READ, getTimeZone(), null);
			if (dtLastEdit != null) ((DateAttribute) e.getAttribute("meta_lastedit")).setDate(dtLastEdit);
			e.update(doc.getRootElement(), zip);
			getLogger().info("Element "+e.getElementcode().toUpperCase()+" created from XML, original ID "+e.getOriginalId()+", new ID "+e.getId()+": "+e.getTitle());
			return e;
		}
	}

	/**
	 * Use this method to create a non-loaded new element.
	 * 
	 * @param elementtype
	 * @return Element with elementtype code and empty content, but without any ids! This object is then used as business object only and cannot be used with the database.
	 */
	public CmsElement createElementWithoutId(String elementtype, CmsUser u) {

		//create instance
		CmsElement e = getDefaultElement(elementtype).createNewInstance(u, -1);
		e.setCreation(u);
		e.setDefaultAttributes();
		return e;
	}
	
	/**
	 * Use this method to create a new element with given id for the given user.
	 * 
	 * @param idelement Element id
	 * @param elementtype elementtype
	 * @param u User
	 * @return Element
	 */
	public CmsElement createElement(long idelement, String elementtype, CmsUser u) {
		//create instance
		CmsElement e = getDefaultElement(elementtype).createNewInstance(u, idelement);
		e.setCreation(u);
		e.setDefaultAttributes();
		return e;
	}
	
	/**
	 * Creates an element from an element summary, taking over title and access and owner information.
	 * @param ele ElementSummary
	 * @return Element with same key information as the element summary
	 */
	public CmsElement createElement(CmsElementSummary ele) {
		//fullfill basic requirements
		CmsElement e = createElement(ele.getId(), ele.getElementtype(), ele.getCurrentUser());
		e.setTitle(ele.getTitle());
		e.setMetaAttributeValue("readaccess", Long.toString(ele.getReadAccess()));
		e.setMetaAttributeValue("writeaccess", Long.toString(ele.getWriteAccess()));
		e.setMetaAttributeValue("idgroup", Long.toString(ele.getOwnerId()));
		e.setMetaAttributeValue("iduser", Long.toString(ele.getCreatorId()));
		e.setMetaAttributeValue("lasteditby", Long.toString(ele.getLastEditById()));
		e.setDefaultAttributes();
		return e;
	}

	/**
	 * Returns a loaded element object from GRIDcms core. This object is identified by its unique id.
	 * 
	 * @param id
	 * @param user
	 * @return Loaded element or null if none is found
	 */
	public CmsElement loadElement(long id, CmsUser user) {
		return loadElement(id, user.getCurrentLanguage(), true, user);
	}

	/**
	 * Returns a loaded element object from GRIDcms core or null if element does not exist. This
	 * object is identified by its unique UUID.
	 * 
	 * @param uuid
	 * @param user
	 * @return Loaded element or null if none is found
	 */
	public CmsElement loadElement(UUID uuid, CmsUser user) {
		long id = getDatastorage().getElementId(uuid);
		// Ids of zero or less count as not found.
		if(id > 0) {
			return loadElement(id, user);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the loaded element object from GRIDcms core, the complete language-specific attribute content is
	 * loaded for the element.
	 * 
	 * @param id
	 * @param lang
	 * @param user
	 */
	public CmsElement loadElement(long id, String lang, CmsUser user) {
		return loadElement(id, lang, true, user);
	}

	/**
	 * Returns a (loaded) element object from GRIDcms core.
	 * 
	 * @param id
	 * @param lang
	 * @param user
	 * @return Loaded element or null if none is found
	 */
	public CmsElement loadElement(long id, String lang, boolean full, CmsUser user) {
		String elementtype = getElementtypeForElement(id);
		if(elementtype == null) return null;
		// The cache path does not receive the full flag.
		if(cache != null) {
			return getCache().loadElement(id, lang, elementtype, user);
		}
		else {
			CmsElement e = createElementWithoutId(elementtype, user);
			e.load(id, lang, full, user);
			return e;
		}
	}
	
	/**
	 * Returns the GRIDcms application cache.
	 * @return Cache object
	 */
	public ElementCache getCache() {
		return cache;
	}

	/**
	 * Checks whether an element with the given id exists in this installation.
	 *  
	 * @param id
	 * @return True for existence, false else
	 */
	public boolean hasElement(long id) {
		return getDatastorage().hasElement(id);
	}

	/**
	 * All elementtypes defined in the configuration.
	 * 
	 * @return List of elementtypes, for example [user, group, picture, ...]
	 */
	public ArrayList<String> getElementtypes() {
		// A copy, in HashMap order, which is unspecified.
		ArrayList<String> result = new ArrayList<String>();
		for (String s : elementtypes.keySet()) {
			result.add(s);
		}
		return result;
	}

	/**
	 * Checks the elementtype for the given element id in the database. This method is used
	 * when an element is to be created.
	 * 
	 * @param id
	 * @return Elementtype or null if element is not found
	 */
	public String getElementtypeForElement(long id) {
		return getDatastorage().getElementtypeById(id);
	}

	public boolean hasElementtype(String type) {
		return (elementtypes.containsKey(type));
	}

	public void addElementtype(String elementtypecode, CmsElement element) {
		elementtypes.put(elementtypecode, element);
	}

	/**
	 * Keytables that are present in this program instance, not necessarily all
	 * necessary keytables.
	 * 
	 * @param keycode
	 * @return Keytable
	 */
	public synchronized Keytable getKeytable(String keycode) {
		Keytable tbl = keytables.get(keycode);
		if (tbl == null) {
			tbl = new Keytable(this, keycode);
			keytables.put(keycode, tbl);
		}
		return tbl;
	}

	/**
	 * Keytables that are present in this program instance, not necessarily all
	 * necessary keytables. Map structure: key is keytable code, value is keytable
	 * 
	 * @return Map of keytables
	 */
	public HashMap<String, Keytable> getKeytables() {
		// Returns the live map, so changes affect this application.
		return keytables;
	}
	
	/**
	 * Codes of the keytables that are present in this program instance, not necessarily all
	 * necessary keytables, sorted alphabetically.
	 * 
	 * @return Sorted list of keytable codes
	 */
	public List<String> getKeytableNames() {
		List<String> list = new ArrayList<String>(keytables.keySet());
		Collections.sort(list);
		return list;
	}

	/**
	 * System keytables. The core applications bring along some keytables by default.
	 * By submitting this keytable list it can suppressed that the keytable is implemented
	 * in the application domain.
	 * 
	 * @return List of system keytables
	 */
	public ArrayList<String> getSystemKeytables() {
		ArrayList<String> names = new ArrayList<String>();
		names.add("role");
		names.add("permissionlevel");
		names.add("workflowstatus");
		return names;
	}

	/**
	 * Returns the current or last file location directory.
	 * @return Current directory
	 * @deprecated old code, should be removed if no longer necessary
	 */
	@Deprecated
	public File getCurrentDir() {
		return currentDir;
	}

	/**
	 * Sets the current file location directory
	 * @param currentDir New current directory
	 * @deprecated old code, should be removed if no longer necessary
	 */
	@Deprecated
	public void setCurrentDir(File currentDir) {
		this.currentDir = currentDir;
	}

	/**
	 * Returns the temporary file location directory from the properties as file object.
	 * If the location does not exist it will be automatically created.
	 * 
	 * @return File of temporary location 
	 * @throws IOException if there is a problem with the file 
	 */
	public File getTempfileLocation() throws IOException {
		String result = getProperty("upload.location.temp", null);
		if(result != null) {
			File f = new File(result);
			//create folder
			if(!f.exists()) f.mkdirs();
			if(f.isDirectory()) return f;
			throw new IOException("Temporary folder is a file, should be a folder: "+f.getAbsolutePath());
		}
		throw new IOException("no upload folder specified in configuration");
	}
	
	/**
	 * Returns the upload location directory from the properties as file object.
	 * If the upload location does not exist it will be automatically created.
	 * 
	 * @return File of upload location 
	 * @throws IOException if there is a problem with the file 
	 */
	public File getFileLocation() throws IOException {
		String result = getProperty("upload.location", null);
		if(result != null) {
			File f = new File(result);
			//create folder
			if(!f.exists()) f.mkdirs();
			if(!f.exists()) throw new IOException("Upload location does not exist: "+f.getAbsolutePath());
			if(f.isDirectory()) return f;
			throw new IOException("Upload location is a file, should be a folder: "+f.getAbsolutePath());
		}
		throw new IOException("no upload folder specified in configuration");
	}
	
	/**
	 * Returns the subdirectory with the name et within the upload location.
	 * If the upload location does not exist it will be automatically created.
	 * 
	 * @return File of upload location, including elementtype
	 * @throws IOException if there is a problem with the file 
	 */
	public File getFileLocation(String et) throws IOException {
		// The elementtype subdirectory itself is not created here.
		return new File(getFileLocation(), et);
	}

	/**
	 * Returns the file within the elementtype subdirectory of the upload location.
	 * If the upload location does not exist it will be automatically created.
	 *  
	 * @return File of upload location 
	 * @throws IOException if there is a problem with the file 
	 */
	public File getUploadFile(String elementtype, String filename) throws IOException {
		File fld = getFileLocation(elementtype);
		return new File(fld, filename);		
	}

	/**
	 * License check, always returns <code>false</code>.
	 */
	public boolean checkLicense(String server, String ip) {
		return false;
	}

	/**
	 * Returns the application name as string including version information.
	 * @return Name of application
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("GridCMS Application:      "+getClass().getSimpleName());
		sb.append("\nVersion:                  "+ getVersion());
		sb.append("\nGRIDontology Version:     "+ getCmsVersion());
		sb.append("\nProject code:             "+ getProjectCode());
		return sb.toString();
	}

	/**
	 * Returns an HTML SELECT-list for all elementtypes of this application.
	 * @param id HTML id
	 * @param name HTML name
	 * @return HTML SELECT object
	 */
	public String getElementtypesAsHtmlSelect(String id, String name) {
		HashSet<String> types = new HashSet<String>();
		// Option order follows the HashSet and is unspecified.
		for(String et : getElementtypes()) types.add(et);
		return getElementtypesAsHtmlSelect(id, name, types, null);
	}
	
	/**
	 * @param id HTML id
	 * @param name HTML name
	 * @param elementtypes Elementtypes that elements must have to be add in the list
	 * @param style Optional style attribute for SELECT object
	 * @return HTML SELECT object
	 */
	public String getElementtypesAsHtmlSelect(String id, String name, Set<String> elementtypes, String style) {
		StringBuffer html = new StringBuffer();
		html.append("<SELECT id=\"").append(id).append("\" ");
		if(style != null && !"".equals(style)) html.append("style=\"").append(style).append("\" ");
		html.append("name=\"").append(name).append("\">");
		for (String et : elementtypes) {
			html.append("<OPTION value=\""+et+"\">"+et+"</OPTION>");
		}
		html.append("</SELECT>");
		return html.toString();
	}
	

	/**
	 * Returns an HTML SELECT-list for a set of given elements.
	 * @param id HTML id
	 * @param name HTML name
	 * @param elementtype Elementtype code
	 * @param select List of keys of the items that should be selected
	 * @param hierarchy If hierarchical indentation should be used
	 * @param withEmpty If empty option should be added
	 * @param usePathId If <code>true</code> then the GRIDont path ID will be used instead of the element ID for output values
	 * @return Select object with given options
	 */
	public String getElementAsHtmlSelect(String id, String name, String elementtype, ArrayList<String> select, boolean hierarchy, boolean withEmpty, boolean usePathId) {
		return getElementAsHtmlSelect(id, name, elementtype, select, hierarchy, withEmpty, usePathId, null, 0);
	}
	
	/**
	 * Returns an HTML SELECT-list for a set of given elements.
	 * @param id HTML id
	 * @param name HTML name
	 * @param elementtype Elementtype code
	 * @param select List of keys of the items that should be selected
	 * @param hierarchy If hierarchical indentation should be used
	 * @param withEmpty If empty option should be added
	 * @param usePathId If <code>true</code> then the GRIDont path ID will be used instead of the element ID for output values
	 * @param whereclause Optional Where clause
	 * @param maxwidth Values greater than 0 limit the width of the list
	 * @return Select object with given options
	 */
	public String getElementAsHtmlSelect(String id, String name, String elementtype, ArrayList<String> select, boolean hierarchy, boolean withEmpty, boolean usePathId, String whereclause, int maxwidth) {
		Set<String> selects = new HashSet<String>();
		// Empty keys are dropped, so they never mark an option as selected.
		for (String rec : select) if(!"".equals(rec)) selects.add(rec);
		return getElementAsHtmlSelect(id, name, elementtype, selects, hierarchy, withEmpty, usePathId, whereclause, maxwidth);
	}
	
	/**
	 * Returns an HTML SELECT-list for a set of given elements.
	 * @param id HTML id
	 * @param name HTML name
	 * @param elementtype Elementtype code
	 * @param select List of keys of the items that should be selected
	 * @param hierarchy If hierarchical indentation should be used
	 * @param withEmpty If empty option should be added
	 * @param usePathId If <code>true</code> then the GRIDont path ID will be used instead of the element ID for output values
	 * @return Select object with given options
	 */
	public String getElementAsHtmlSelect(String id, String name, String elementtype, Set<String> select, boolean hierarchy, boolean withEmpty, boolean usePathId) {
		return getElementAsHtmlSelect(id, name, elementtype, select, hierarchy, withEmpty, usePathId, null, 0);
	}
		
	/**
	 * Returns an HTML SELECT-list for a set of given elements.
	 * @param id HTML id
	 * @param name HTML name
	 * @param elementtype Elementtype code
	 * @param select List of keys of the items that should be selected
	 * @param hierarchy If hierarchical indentation should be used
	 * @param withEmpty If empty option should be added
	 * @param usePathId If <code>true</code> then the GRIDont path ID will be used instead of the element ID for output values
	 * @param whereclause Optional Where clause
	 * @param maxwidth Values greater than 0 limit the width of the list
	 * @return Select object with given options
	 */
	public String getElementAsHtmlSelect(String id, String name, String elementtype, Set<String> select, boolean hierarchy, boolean withEmpty, boolean usePathId, String whereclause, int maxwidth) {
		
		CmsSqlSearch s = new CmsSqlSearch(this, this.adminuser, false);
		CmsElement e = getDefaultElement(elementtype);
		// Hierarchy mode needs both the pathid and pathname attributes, and the check runs before
		// any search is built.
		if(hierarchy && (e.getAttribute("pathid") == null || e.getAttribute("pathname") == null)) throw new IllegalArgumentException("Elementtype '"+elementtype+"' is not a hierarchy element");
		s.setElementtypes(elementtype);
		s.addSelectMeta(); 
		if(hierarchy) {
			s.addSelectAttribute(e.getAttribute("pathname"));
			s.addSelectAttribute(e.getAttribute("pathid"));
		}
		// In hierarchy mode rows are ordered by the pathname attribute, otherwise by the element
		// title column.
		if(hierarchy) s.setSort(e.getAttribute("pathname"));
		else s.setSort("el.title");
		
		// The elementtype join is added only when a where clause is given.
		if (whereclause != null) {
			s.addElementJoin(elementtype);
			s.addWhere(whereclause);
		}
		SearchResult result = s.search();

		StringBuilder html = new StringBuilder();	
		String style = "";
		// Any positive maxwidth gives the same fixed limit of 220 pixels; zero or less adds no
		// style.
		if(maxwidth > 0) style = " style=\"max-width: 220px\" ";
		html.append("<SELECT id=\""+id+"\" name=\""+name+"\" "+style+">\n");
		if(withEmpty) html.append("  <OPTION value=\"\">-</OPTION>\n");
		for (DataRecord rec : result.getResult()) {
			String t = escapeHtml(rec.getString("meta_title"));
			String indent = "";
			if (hierarchy) {
				String pathid = rec.getString("pathid");
				int level = 0;
				if (pathid != null) {
					// Split takes a regular expression, so the dot is escaped; an unescaped dot
					// would match every character and yield no parts.
					String[] parts = pathid.split("\\.");
					// Depth is the number of dots in the path id, so "1.4.7" gives level 2 and a
					// root entry "1" gives level 0.
					level = parts.length-1;
				}
				// The cap keeps the substring below within the twelve blanks of the literal; a
				// deeper path would otherwise throw StringIndexOutOfBoundsException.
				if (level > 10) level = 10;
				if(level > 0) indent = "            ".substring(0,level);
				// The indent is written three times plus one blank, so level 2 becomes seven
				// blanks, and the OPTION line below turns each into a non-breaking space.
				t = indent+indent+indent+" "+t;
			}
			String htmlvalue;
			if(usePathId) htmlvalue = rec.getString("pathid");
			else htmlvalue = rec.getString("meta_id");
			String sel = "";
			// Selection compares the raw, unescaped value (path id or element id, by usePathId),
			// so callers must pass keys in that raw form.
			if (select.contains(htmlvalue)) sel= " selected=\"selected\"";
			// The title is escaped before blanks become entities, so the ampersands of the added
			// non-breaking spaces are not escaped again.
			html.append("  <OPTION value=\""+escapeHtml(htmlvalue)+"\""+sel+" >"+t.replace(" ", "&nbsp;")+"</OPTION>\n");
		}
		html.append("</SELECT>");
		return html.toString();
	}

	/**
	 * Encodes the HTML special characters of the given text.
	 * @param s Text
	 * @return Encoded text, null if text is null
	 */
	public static String escapeHtml(String s) {
		// Null passes through as null rather than becoming an empty string.
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// The single quote becomes a numeric entity, which is valid in attribute values
				// quoted either way.
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a list of logs for this application.
	 * @return List of logs
	 */
	public static List<LogRecord> getLogs() {
		return logs;
	}	

	/**
	 * Returns all logs with log level higher or equal to l.
	 * @return List of logs
	 */
	public static List<LogRecord> getLogs(Level l) {
		List<LogRecord> result = new ArrayList<LogRecord>();
		for (LogRecord r : logs) {
			// Comparison is on the numeric level, so asking for WARNING (900) also returns SEVERE
			// (1000) records.
			if(r.getLevel().intValue() >= l.intValue()) result.add(r);
		}
		return result;
	}	

	/**
	 * Returns a logger that can be used for logging events.
	 * @return Logger object
	 */
	public Logger getLogger() {
		if (logger == null) {
			final CmsApplication appref = this;
			// The named logger is shared across the JVM, so each instance that reaches this branch
			// adds one more forwarding handler to the same logger.
			logger = Logger.getLogger("GRIDcmsLogger");
			// Parent handlers are turned off so records leave only through the forwarding handler
			// below, not also through the root logger.
			logger.setUseParentHandlers(false);
			logger.addHandler( new Handler() {			
				@Override
				public void publish(LogRecord record) {
					Util.getLogger("at.grid.cms").log(record);
				}
				@Override
				public void flush() {}
				@Override
				public void close() throws SecurityException {}	
			} );
			
		}
		return logger;
	}

	/**
	 * When the logger of the class is set, this is used. Else a logger named GRIDcmsLogger
	 * is created that forwards its records to the logger of the Util class.
	 * @param logger
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * Returns a session object that is attached to the current application project code.
	 * @param session Servlet session 
	 * @param code Session object type, for example "search" or "user", up to specific application
	 * @return Session object or null
	 */
	public Object getSessionObject(HttpSession session, String code) {
		// The project code prefix keeps applications that share one session apart, for example
		// "Shop.search".
		String k = getProjectCode()+"."+code;
		return session.getAttribute(k);
	}

	/**
	 * Sets a session object. Should always call getSessionObject and setSession attribute. When a session is closed, 
	 * setSessionObject should be called with a <code>null</code> <code>Object</code>.
	 * @param session Servlet session 
	 * @param code Session object type, for example "search" or "user", up to specific application.
	 * @param o Session object, set to <code>null</code> for reset 
	 */
	public void setSessionObject(HttpSession session, String code, Object o) {
		String k = getProjectCode()+"."+code;
		session.setAttribute(k, o);
	}
	
	/**
	 * This method syncs the given application. Returns <code>false</code> if the data storage of the
	 * target application is not connected.
	 * 
	 * The method takes more than one step: {@link #preSyncApplication(CmsApplication)} is called first and {@link #postSyncApplication(CmsApplication)} 
	 * afterwards. If one of these methods return <code>false</code> synchronisation 
	 * is stopped and <code>false</code> is also returned.
	 * 
	 * @param app Target application
	 * @return Success 
	 */
	public boolean syncApplication(CmsApplication app) {
		// A target whose storage is not connected fails before either hook runs.
		if(!app.getDatastorage().isConnected()) return false;
		
		boolean flg = preSyncApplication(app);
		if(!flg) return false;
		
		flg = postSyncApplication(app);
	
		return flg;
	}
	
	/**
	 * Method before synchronisation with given application.
	 * @param app Target application
	 * @return Success in synchronisation should continue (default <code>true</code>)
	 */
	protected boolean preSyncApplication(CmsApplication app) {
		return true;
	}
	
	/**
	 * Method after synchronisation with given application.
	 * @param app Target application
	 * @return Success in synchronisation should be reported as successful (default is <code>true</code>)
	 */
	protected boolean postSyncApplication(CmsApplication app) {
		return true;
	}
}
