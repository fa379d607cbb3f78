/*
 * Represents a CMS user account as an element stored in the database. It declares the user's form
 * and storage schema, logs users in and out, and answers role checks per group. login loads the
 * record through the admin user, then either marks it authenticated or turns the same object back
 * into the anonymous user through setAnonymous, which is also the state after logout. Group roles
 * live in four relation attributes, and each role check also accepts every stronger role. The main
 * group id sits in a long attribute, and the loaded group object is cached in a field. preSave
 * trims the per-user Properties text in the settings attribute to the entries that differ from the
 * application defaults.
 */
package at.grid.cms.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.CmsPermission;
import at.grid.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.jdom.Element;

public class CmsUser extends CmsElement {

    /**
     * Role codes ordered from weakest to strongest. addGroup picks the relation attribute by these
     * values, and getRolename picks the resource key by them; CMS_ROLE_NONE has no relation
     * attribute.
     */
    public static final long CMS_ROLE_NONE = 0;
    public static final long CMS_ROLE_GUEST = 1;
    public static final long CMS_ROLE_AUTHOR = 2;
    public static final long CMS_ROLE_EDITOR = 3;
    public static final long CMS_ROLE_ADMIN = 4;
    /**
     * Only setAnonymous assigns this field. getSettings and preSave read the settings attribute
     * instead, so this field does not change what they return.
     */
    private Properties settings;
    /**
     * Is true only after a successful login. setAnonymous resets it to false, which covers every
     * failed login and every logout.
     */
    private boolean authenticated;
    /**
     * Cache for the main group element. setMainGroup and getMainGroup fill it, and setAnonymous
     * and a failed setMainGroup clear it, so a stale group never outlives a change made through
     * those methods.
     */
    private CmsGroup maingroup;

    @Override
    public Element getSpecification() {
        // Builds the JDOM descriptor for the "user" element type: the table it is stored in, the
        // attribute shown as its title, the attributes in its summary, and one child per attribute
        // in form order.
        Element ele = new Element("elementtype");
        ele.setAttribute("class", "at.grid.cms.element.CmsUser")
                .setAttribute("code", "user")
                .setAttribute("table", "tdtauser")
                .setAttribute("title", "username")
                .setAttribute("summary", "sirname,firstname");

        // attribute group contact

        ele.addContent(new Element("attribute").setAttribute("code", "s_contact").setAttribute("type", "section").setAttribute("group", "kontakt"));
        // The "group" values gather attributes into form sections, and each "section" entry starts
        // a new section. username, email, sirname and maingroup are the only fields marked
        // required.
        ele.addContent(new Element("attribute").setAttribute("code", "username").setAttribute("type", "text").setAttribute("size", "40").setAttribute("field", "username").setAttribute("group", "kontakt").setAttribute("required", "true"));
        ele.addContent(new Element("attribute").setAttribute("code", "email").setAttribute("type", "text").setAttribute("size", "250").setAttribute("field", "email").setAttribute("group", "kontakt").setAttribute("required", "true"));
        ele.addContent(new Element("attribute").setAttribute("code", "organisation").setAttribute("type", "text").setAttribute("size", "250").setAttribute("field", "organisation").setAttribute("group", "kontakt"));
        ele.addContent(new Element("attribute").setAttribute("code", "firstname").setAttribute("type", "text").setAttribute("size", "250").setAttribute("field", "firstname").setAttribute("group", "kontakt"));
        ele.addContent(new Element("attribute").setAttribute("code", "sirname").setAttribute("type", "text").setAttribute("size", "250").setAttribute("field", "sirname").setAttribute("group", "kontakt").setAttribute("required", "true"));

        // attribute group credentials

        ele.addContent(new Element("attribute").setAttribute("code", "s_credentials").setAttribute("type", "section").setAttribute("group", "kontakt"));
        // The stored password is hidden and filled only by preSave from passwordinput1. The two
        // input fields are marked virtual and exist so that verifyElement can compare the two
        // entries.
        ele.addContent(new Element("attribute").setAttribute("code", "password").setAttribute("type", "text").setAttribute("size", "100").setAttribute("field", "password").setAttribute("password", "true").setAttribute("hidden", "true").setAttribute("group", "kontakt"));
        ele.addContent(new Element("attribute").setAttribute("code", "passwordinput1").setAttribute("type", "text").setAttribute("virtual", "true").setAttribute("field", "password1").setAttribute("size", "100").setAttribute("password", "true").setAttribute("group", "kontakt"));
        ele.addContent(new Element("attribute").setAttribute("code", "passwordinput2").setAttribute("type", "text").setAttribute("virtual", "true").setAttribute("field", "password2").setAttribute("size", "100").setAttribute("password", "true").setAttribute("group", "kontakt"));
        ele.addContent(new Element("attribute").setAttribute("code", "question").setAttribute("type", "text").setAttribute("size", "250").setAttribute("field", "question").setAttribute("group", "kontakt"));
        ele.addContent(new Element("attribute").setAttribute("code", "answer").setAttribute("type", "text").setAttribute("size", "250").setAttribute("field", "answer").setAttribute("group", "kontakt"));

        // attribute group status

        ele.addContent(new Element("attribute").setAttribute("code", "s_status").setAttribute("type", "section").setAttribute("group", "status"));
        ele.addContent(new Element("attribute").setAttribute("code", "inactive").setAttribute("type", "boolean").setAttribute("field", "inactive").setAttribute("group", "status"));
        ele.addContent(new Element("attribute").setAttribute("code", "superadmin").setAttribute("type", "boolean").setAttribute("field", "superadmin").setAttribute("hidden", "true").setAttribute("group", "status"));
        ele.addContent(new Element("attribute").setAttribute("code", "loggedin").setAttribute("type", "boolean").setAttribute("field", "loggedin").setAttribute("hidden", "true").setAttribute("group", "status"));
        // lastlogin is shown with day, month, year and seconds, for example 05.03.2021 14:07:09.
        ele.addContent(new Element("attribute").setAttribute("code", "lastlogin").setAttribute("type", "date").setAttribute("format", "dd.MM.yyyy HH:mm:ss").setAttribute("field", "lastlogin").setAttribute("group", "status"));
        ele.addContent(new Element("attribute").setAttribute("code", "loginip").setAttribute("type", "text").setAttribute("size", "250").setAttribute("field", "loginip").setAttribute("group", "status"));
        ele.addContent(new Element("attribute").setAttribute("code", "settings").setAttribute("type", "textarea").setAttribute("field", "settings").setAttribute("group", "status"));

        // attribute group groups

        ele.addContent(new Element("attribute").setAttribute("code", "s_groups").setAttribute("type", "section").setAttribute("group", "gruppen"));
        ele.addContent(new Element("attribute").setAttribute("code", "maingroup").setAttribute("type", "long").setAttribute("field", "maingroup").setAttribute("group", "gruppen").setAttribute("required", "true"));
        // Each role is a relation to elements with code "group". The role checks, addGroup,
        // getGroupIds and verifyElement read these four relations by their codes, so renaming a
        // code here breaks them.
        ele.addContent(new Element("attribute").setAttribute("code", "groupadmin").setAttribute("type", "relation").setAttribute("relationcode", "groupadmin").setAttribute("elementcodes", "group").setAttribute("group", "gruppen"));
        ele.addContent(new Element("attribute").setAttribute("code", "groupeditor").setAttribute("type", "relation").setAttribute("relationcode", "groupeditor").setAttribute("elementcodes", "group").setAttribute("group", "gruppen"));
        ele.addContent(new Element("attribute").setAttribute("code", "groupauthor").setAttribute("type", "relation").setAttribute("relationcode", "groupauthor").setAttribute("elementcodes", "group").setAttribute("group", "gruppen"));
        ele.addContent(new Element("attribute").setAttribute("code", "groupguest").setAttribute("type", "relation").setAttribute("relationcode", "groupguest").setAttribute("elementcodes", "group").setAttribute("group", "gruppen"));
        ele.addContent(new Element("attribute").setAttribute("code", "membership").setAttribute("type", "relation").setAttribute("relationcode", "membership").setAttribute("elementcodes", "group").setAttribute("virtual", "true").setAttribute("group", "gruppen"));

        return ele;
    }

    @Override
    public String getTitle() {
        // The title combines sirname and firstname with the username, as built by getFullname.
        return getFullname(getAttributeValue("sirname"), getAttributeValue("firstname"), getUsername());
    }

    /**
     * Builds "sirname, firstname (username)" and leaves out any part that is null or empty. For
     * example ("Muster","Max","mm") gives "Muster, Max (mm)", (null,"Max","mm") gives "Max (mm)",
     * and (null,null,"mm") gives just "mm". If the username is null and a name is present, the
     * text "null" appears inside the parentheses.
     */
    public static String getFullname(String sirname, String firstname, String username) {
        String n = "";
        if (sirname == null || "".equals(sirname)) {
            // nothing to do here...
        } else {
            n = sirname;
        }
        if (firstname == null || "".equals(firstname)) {
            // nothing to do here...
        } else {
            // The comma goes in only when a sirname came first, so a lone firstname has no leading
            // separator.
            if (!"".equals(n)) {
                n += ", ";
            }
            n += firstname;
        }
        if (!"".equals(n)) {
            n += " (" + username + ")";
        } else {
            n = username;
        }
        return n;
    }

    /**
     * A non-empty "sprache" attribute wins. Otherwise the language is taken from user settings,
     * then from the application default settings, then "de". The result is always lower-cased, so
     * "DE" becomes "de".
     */
    public String getCurrentLanguage() {
        CmsAttribute att = null;
        if (hasAttribute("sprache")) {
            att = getKeyAttribute("sprache");
        }
        String lang = null;
        if (att != null) {
            lang = att.getValue().toLowerCase();
        }
        if (lang == null || "".equals(lang)) {
            lang = getSettings().getProperty("user.language", getApplication().getDefaultUserSettings().getProperty("user.language", "de")).toLowerCase();
        }
        return lang;
    }

    /**
     * The country is taken from user settings, then from the default settings, then "de". It is
     * upper-cased, so the fallback yields "DE" and the default locale becomes de_DE.
     */
    public String getCurrentCountry() {
        return getSettings().getProperty("user.country", getApplication().getDefaultUserSettings().getProperty("user.country", "de")).toUpperCase();
    }

    public Locale getCurrentLocale() {
        String lang = getCurrentLanguage();
        String country = getCurrentCountry();
        return new Locale(lang, country);
    }

    /**
     * Loads the "at.grid.cms.Bundle" family for the user's locale, following the standard
     * ResourceBundle lookup and fallback rules.
     */
    public ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("at.grid.cms.Bundle", getCurrentLocale());
    }

    /**
     * The anonymous user gets the application default settings object itself. Every other user
     * gets a fresh Properties parsed from the settings attribute on each call, so changes made to
     * the returned object are lost unless they are written back into that attribute.
     */
    public Properties getSettings() {
        if (isAnonymous()) {
            return getApplication().getDefaultUserSettings();
        }

        Properties p = new Properties();
        String attvalue = getAttributeValue("settings");
        // A null attribute gives empty settings. A read error is ignored and keeps whatever
        // entries were parsed before it.
        if (attvalue != null) {
            StringReader r = new StringReader(attvalue);
            try {
                p.load(r);
            } catch (IOException e) {
            }
        }
        return p;
    }

    /**
     * Serializes the current settings in Properties.store format. With a null comment, store still
     * writes a timestamp comment line. On an IOException the error is logged and an empty string
     * is returned.
     */
    public String getSettingsAsString() {
        String userSettings = "";
        try {
            StringWriter sw = new StringWriter();
            getSettings().store(sw, null);
            userSettings = sw.toString();
        } catch (IOException ex) {
            getApplication().getLogger().log(Level.SEVERE, "Cannot transform user settings into a string", ex);
        }
        return userSettings;
    }

    /**
     * Same as the three-argument login, but with no client ip recorded.
     */
    public boolean login(String username, String password) {
        return login(username, password, null);
    }

    /**
     * Looks up the user id by name, loads that record into this object, then either authenticates
     * it or reverts it to anonymous. The return value is the authenticated flag, which only the
     * final branch sets to true.
     */
    public boolean login(String username, String password, String ip) {
        // checkUser signals an unknown username with a negative id.
        long userid = getApplication().getDatastorage().checkUser(username);
        if (userid < 0) {
            setAnonymous(); // load(-1) keeps the element as it is
        }
        // The load runs through the admin user so that the record can be read before anyone is
        // authenticated.
        load(userid, getApplication().getAdminUser()); // this is required to access the user data
        setAttributeValue("loginip", ip); // security logging for ip addresse from which the login is started
        if (isAnonymous()) {
            // the user requested are not available
            getApplication().getLogger().log(Level.WARNING, "Cannot authenticate user with username " + username + ", user not found");
        } else if (getBooleanAttribute("inactive").isSet()) {
            // the user is set to inactive, it's anonymous and not authenticated
            getApplication().getLogger().log(Level.WARNING, "Cannot authenticate user with username " + username + ", user inactive");
            // The inactive check comes before the password check, so the authentication module is
            // never asked about inactive accounts.
            setAnonymous();
        } else if (!app.getAuthenticationModule().authenticate(app, getUsername(), password)) {
            // authentication failed
            setAnonymous();
        } else {
            // the login was okay!
            setAuthenticated(true);
            // The last-login update runs only on success, after the authenticated flag is set.
            getApplication().getDatastorage().updateLastLogin(this, ip);
        }
        return isAuthenticated();
    }

    /**
     * Records the logout in the datastorage first, then turns this same object into the anonymous
     * user.
     */
    public void logout() {
        getApplication().getDatastorage().updateLogout(this);
        setAnonymous();
    }

    /**
     * Anonymity is decided purely by the username "anonymous", so a stored account with that
     * username also counts as anonymous here.
     */
    public boolean isAnonymous() {
        return "anonymous".equals(getUsername());
    }

    /**
     * Turns this object into the anonymous user: id -1, placeholder names, no group roles, no main
     * group, no superadmin flag, default settings and the application's primary language. login,
     * logout and every failed login rely on this reset.
     */
    public void setAnonymous() {
        setId(-1);
        setAttributeValue("username", "anonymous");
        setAttributeValue("sirname", "Anonymous");
        setAttributeValue("organisation", "");
        setAttributeValue("email", "");
        getRelationAttribute("groupadmin").clear();
        getRelationAttribute("groupeditor").clear();
        getRelationAttribute("groupauthor").clear();
        getRelationAttribute("groupguest").clear();
        // and last but not least, we reset the main group to the default
        setAttributeValue("maingroup", "-1");
        // The cached group is dropped along with the id, so a later load cannot return the
        // previous user's group from the cache.
        maingroup = null;
        setAttributeValue("superadmin", "false");
        setAttributeValue("lastlogin", null);
        setAttributeValue("loginip", null);
        settings = getApplication().getDefaultUserSettings();
        // The settings attribute is refilled from the defaults, so preSave later finds no
        // differences and stores no entries.
        setAttributeValue("settings", getSettingsAsString());
        setLang(app.getPrimaryLang());
        setAuthenticated(false);
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getUsername() {
        return getAttributeValue("username");
    }

    /**
     * Reads the stored flag on this user. postLoad, postCreate and checkPermission ask this of the
     * acting user.
     */
    public boolean isSuperadmin() {
        return getBooleanAttribute("superadmin").isSet();
    }

    /**
     * Returns null when the id is 0 or negative, or when the group cannot be loaded. A positive id
     * is loaded only once and then served from the cache.
     */
    public CmsGroup getMainGroup() {
        long groupid = getLongAttribute("maingroup").getLong();
        if (groupid > 0) {
            // we have a valid group id
            if (maingroup == null) {
                // the maingroup might already be loaded
                maingroup = (CmsGroup) app.loadElement(groupid, this);
            }
            // A group that is not found comes back as a new element, and this check treats that as
            // a missing group.
            if (maingroup.isNew()) {
                // something went wrong here, the group id is not valid
                getApplication().getLogger().warning("Cannot load maingroup for user '" + toString() + "' with groupID " + groupid);
                // The cache is kept on failure, so later calls log the warning again without
                // retrying the load.
                return null;
            } else {
                return maingroup; // we are all set here
            }
        }
        return null;
    }

    /**
     * Reads the raw id without loading the group. It can be -1 or 0 when no main group is set.
     */
    public long getMainGroupId() {
        return getLongAttribute("maingroup").getLong();
    }

    /**
     * Loads the group with this user passed to loadElement.
     */
    public void setMainGroup(long id) {
        setMainGroup(id, this);
    }

    /**
     * Stores the id first and then loads the group with u passed to loadElement. If no such group
     * exists, the id falls back to -1 and the cache to null, so getMainGroupId reports -1
     * afterwards.
     */
    public void setMainGroup(long id, CmsUser u) {
        // we set the id
        getLongAttribute("maingroup").setValue(id);
        maingroup = (CmsGroup) app.loadElement(id, u);
        if (maingroup.isNew()) {
            getLongAttribute("maingroup").setValue(-1);
            maingroup = null;
            getApplication().getLogger().warning("Cannot set maingroup for user '" + toString() + "', group not found");
        }
    }

    /**
     * Adds the group to the relation for the given role. CMS_ROLE_NONE and unknown values add
     * nothing. The role is cast to int before matching, so only its low 32 bits choose the case.
     */
    public void addGroup(long idgroup, long role) {
        switch ((int) role) {
            case (int) CMS_ROLE_AUTHOR:
                getRelationAttribute("groupauthor").add(idgroup);
                break;
            case (int) CMS_ROLE_EDITOR:
                getRelationAttribute("groupeditor").add(idgroup);
                break;
            case (int) CMS_ROLE_ADMIN:
                getRelationAttribute("groupadmin").add(idgroup);
                break;
            case (int) CMS_ROLE_GUEST:
                getRelationAttribute("groupguest").add(idgroup);
                break;
        }
    }

    /**
     * Requires a non-empty email containing "@". It then creates a random password, saves it
     * through the password input fields and mails it to that address. The return value is an empty
     * string on success and the error text otherwise.
     */
    public String resetPassword() {
        String mailaddress = getAttributeValue("email");
        if (mailaddress != null && !"".equals(mailaddress) && mailaddress.indexOf("@") >= 0) {
            String chLetter = "abcdefghijklmnopqrstuvwxyzABCDEFGHJKLMNOPQRSTUVWXYZ";
            String chNumber = "1234567890";
            String chOther = "-_!§$%&/=?+*#.:,;";
            // Each of the 10 characters first picks one of these 8 pools and then a random
            // character within that pool. On average about 5 in 8 characters are letters, 2 in 8
            // are digits and 1 in 8 is a symbol.
            String[] chSelect = {chLetter, chLetter, chLetter, chLetter, chLetter, chNumber, chNumber, chOther};
            int pwdLength = 10;
            SecureRandom random = new SecureRandom();
            StringBuilder pwd = new StringBuilder();
            for (int counter = 0; counter < pwdLength; counter++) {
                int idx = random.nextInt(chSelect.length);
                String ch = chSelect[idx];
                idx = random.nextInt(ch.length());
                pwd.append(ch.substring(idx, idx + 1));
            }

            try {
                MultiPartEmail email = new MultiPartEmail();
                email.setHostName(getApplication().getProperty("mail.smtp", ""));
                email.setFrom(mailaddress);
                email.addTo(mailaddress);
                email.setSubject("New password");
                // Filling both inputs with the same value lets verifyElement pass the match check
                // and lets preSave hash the value into the password field during save.
                setAttributeValue("passwordinput1", pwd.toString());
                setAttributeValue("passwordinput2", pwd.toString());
                save();
                email.setMsg("Das neue Passwort lautet\n  " + pwd.toString());
                email.send();
                getApplication().getLogger().info("Password reset for user '" + getUsername() + "'");
                // The empty string signals success to callers, while both failure paths return a
                // message.
                return "";
            } catch (EmailException ex) {
                String msg = "Cannot reset password, error while sending email: " + ex.getMessage();
                getApplication().getLogger().warning(msg);
                Logger.getLogger(CmsUser.class.getName()).log(Level.SEVERE, null, ex);
                return msg;
            }
        }
        String msg = "Cannot reset password, no email address provided";
        getApplication().getLogger().warning(msg);
        return msg;
    }

    /**
     * The checks are ordered by role strength. Any stronger role also grants the weaker one, so a
     * user listed only in groupeditor for group 7 gets true from isGuest(7), isAuthor(7) and
     * isEditor(7), but false from isAdmin(7).
     */
    public boolean isGuest(long idgroup) {
        return getRelationAttribute("groupguest").contains(idgroup) || getRelationAttribute("groupauthor").contains(idgroup) || getRelationAttribute("groupeditor").contains(idgroup) || getRelationAttribute("groupadmin").contains(idgroup);
    }

    /**
     * Same rule as the long overload, with the group given as a string and passed to contains.
     */
    public boolean isGuest(String group) {
        return getRelationAttribute("groupguest").contains(group) || getRelationAttribute("groupauthor").contains(group) || getRelationAttribute("groupeditor").contains(group) || getRelationAttribute("groupadmin").contains(group);
    }

    /**
     * True for the author, editor or admin relations of the group.
     */
    public boolean isAuthor(long idgroup) {
        return getRelationAttribute("groupauthor").contains(idgroup) || getRelationAttribute("groupeditor").contains(idgroup) || getRelationAttribute("groupadmin").contains(idgroup);
    }

    public boolean isAuthor(String group) {
        return getRelationAttribute("groupauthor").contains(group) || getRelationAttribute("groupeditor").contains(group) || getRelationAttribute("groupadmin").contains(group);
    }

    /**
     * True for the editor or admin relations of the group.
     */
    public boolean isEditor(long idgroup) {
        return getRelationAttribute("groupeditor").contains(idgroup) || getRelationAttribute("groupadmin").contains(idgroup);
    }

    public boolean isEditor(String group) {
        return getRelationAttribute("groupeditor").contains(group) || getRelationAttribute("groupadmin").contains(group);
    }

    /**
     * Only the admin relation counts.
     */
    public boolean isAdmin(long idgroup) {
        return getRelationAttribute("groupadmin").contains(idgroup);
    }

    public boolean isAdmin(String group) {
        return getRelationAttribute("groupadmin").contains(group);
    }

    /**
     * Collects the ids from all four role relations plus the main group id. Duplicates are kept
     * and the main group id is added even when it is -1. For example, guest [3], admin [5] and
     * main group 5 give [3, 5, 5].
     */
    public List<Long> getGroupIds() {
        List<Long> ids = getRelationAttribute("groupguest").getElementIds();
        ids.addAll(getRelationAttribute("groupauthor").getElementIds());
        ids.addAll(getRelationAttribute("groupeditor").getElementIds());
        ids.addAll(getRelationAttribute("groupadmin").getElementIds());
        ids.add(getLongAttribute("maingroup").getLong());
        return ids;
    }

    /**
     * Maps a role code to its localized name in u's locale. Any value outside 0 to 4 gets the
     * core.role.undefined text.
     */
    public static String getRolename(CmsUser u, long role) {
        if (role == CmsUser.CMS_ROLE_NONE) {
            return u.getApplication().getResourceText("core.role.none", u.getCurrentLocale());
        }
        if (role == CmsUser.CMS_ROLE_GUEST) {
            return u.getApplication().getResourceText("core.role.guest", u.getCurrentLocale());
        }
        if (role == CmsUser.CMS_ROLE_AUTHOR) {
            return u.getApplication().getResourceText("core.role.author", u.getCurrentLocale());
        }
        if (role == CmsUser.CMS_ROLE_EDITOR) {
            return u.getApplication().getResourceText("core.role.editor", u.getCurrentLocale());
        }
        if (role == CmsUser.CMS_ROLE_ADMIN) {
            return u.getApplication().getResourceText("core.role.admin", u.getCurrentLocale());
        }
        return u.getApplication().getResourceText("core.role.undefined", u.getCurrentLocale());
    }

    /**
     * Runs after a load and adjusts editability according to the acting user from getCurrentUser,
     * not according to the user being loaded.
     */
    @Override
    protected void postLoad() {
        // this method is run after the user has been loaded from the database
        boolean forcemaingroup = getApplication().getProperty("user.forcemaingroup", "false").equalsIgnoreCase("true");
        // The lock is set before the superadmin branch, and that branch never clears it, so with
        // user.forcemaingroup even a superadmin sees maingroup as read-only.
        if (forcemaingroup) {
            // assgining of the maingroup is set to readonly
            getAttribute("maingroup").setReadonly(true);
        }
        // Only for a superadmin does the hidden superadmin flag become visible and the group
        // relations become searchable.
        if (getCurrentUser().isSuperadmin()) {
            // the current user is a superadmin
            getAttribute("superadmin").setHidden(false);
            ((RelationAttribute) getAttribute("groupadmin")).setAllowSearch(true);
            ((RelationAttribute) getAttribute("groupeditor")).setAllowSearch(true);
            ((RelationAttribute) getAttribute("groupauthor")).setAllowSearch(true);
            ((RelationAttribute) getAttribute("groupguest")).setAllowSearch(true);
            ((RelationAttribute) getAttribute("membership")).setAllowSearch(true);
        } else {
            // other users may not change status and group assignments
            getAttribute("inactive").setReadonly(true);
            // For everyone else the status and all group assignments are read-only, including the
            // user's own record.
            getAttribute("maingroup").setReadonly(true);
            getAttribute("groupadmin").setReadonly(true);
            getAttribute("groupeditor").setReadonly(true);
            getAttribute("groupauthor").setReadonly(true);
            getAttribute("groupguest").setReadonly(true);
            getAttribute("membership").setReadonly(true);
        }
    }

    /**
     * Fills a new record from configuration before it is first edited: a default main group from
     * user.maingroup, and a creator and an owning group from the default user settings. Then it
     * applies the same editability rules as postLoad.
     */
    @Override
    protected void postCreate() {
        // we write the configuration into the new user record
        String maingroup = getApplication().getProperty("user.maingroup", "");
        long maingroupid = -1;
        if (!"".equals(maingroup)) {
            maingroupid = getApplication().getDatastorage().checkGroup(maingroup);
        }
        // A resolved id of 0 or more is stored. The read-only lock from user.forcemaingroup only
        // applies when a default group was actually found.
        if (maingroupid >= 0) {
            getLongAttribute("maingroup").setValue(maingroupid);
            boolean forcemaingroup = getApplication().getProperty("user.forcemaingroup", "false").equalsIgnoreCase("true");
            if (forcemaingroup) {
                getAttribute("maingroup").setReadonly(true);
            }
        }
        // we write the creator into the new user record
        String creator = getApplication().getDefaultUserSettings()
                .getProperty("user.creator", null);
        // When the creator setting is "self" or missing, meta_iduser is left as it is. Any other
        // name is looked up, and only a positive id is used.
        if (creator != null && "self".equals(creator)) {
            // nothing to do here...
        } else if (creator != null) {
            long creatorid = getApplication().getDatastorage().checkUser(creator);
            if (creatorid > 0) {
                getLongAttribute("meta_iduser").setValue(creatorid);
            }
        }
        // we now set the owner for the new user
        String owner = getApplication().getDefaultUserSettings().getProperty(
                "user.forceowner", null);
        // The owning group is applied only when user.forceowner names a group that resolves to a
        // positive id.
        if (owner != null) {
            long ownerid = getApplication().getDatastorage().checkGroup(owner);
            if (ownerid > 0) {
                getLongAttribute("meta_idgroup").setValue(ownerid);
            }
        }

        // we have to set all kind of default things here
        if (getCurrentUser().isSuperadmin()) {
            // Same visibility rules as in postLoad, here applied to a newly created record.
            getAttribute("superadmin").setHidden(false);
            ((RelationAttribute) getAttribute("groupadmin")).setAllowSearch(true);
            ((RelationAttribute) getAttribute("groupeditor")).setAllowSearch(true);
            ((RelationAttribute) getAttribute("groupauthor")).setAllowSearch(true);
            ((RelationAttribute) getAttribute("groupguest")).setAllowSearch(true);
            ((RelationAttribute) getAttribute("membership")).setAllowSearch(true);
        } else {
            getAttribute("inactive").setReadonly(true);
            getAttribute("maingroup").setReadonly(true);
            getAttribute("groupadmin").setReadonly(true);
            getAttribute("groupeditor").setReadonly(true);
            getAttribute("groupauthor").setReadonly(true);
            getAttribute("groupguest").setReadonly(true);
            getAttribute("membership").setReadonly(true);
        }
    }

    /**
     * Hashes a new password, if one was typed, and rewrites the settings attribute so that it
     * keeps only the entries that differ from the defaults.
     */
    @Override
    protected void preSave() {
        // we need to compose the user settings property object
        // the settings property contains the set of all
        // non-default settings
        String pwd1 = getAttributeValue("passwordinput1");
        // An empty or null input leaves the stored hash unchanged, so saving without typing a
        // password keeps the old one.
        if (pwd1 != null && !"".equals(pwd1)) {
            setAttributeValue("password", Util.md5(pwd1));
        }
        StringWriter w = new StringWriter();
        Properties defaults = getApplication().getDefaultUserSettings();
        // a new object, we forget all default settings here
        Properties storesettings = new Properties();
        // getSettings re-parses the attribute on every call inside this loop. For example, with
        // defaults user.language=de, settings holding user.language=de and user.country=AT store
        // only user.country=AT.
        for (String k : getSettings().stringPropertyNames()) {
            if (!getSettings().get(k).equals(defaults.get(k))) {
                storesettings.put(k, getSettings().get(k));
            }
        }
        try {
            storesettings.store(w, null);
        } catch (IOException e) {
        }
        // For the anonymous user getSettings returns the defaults themselves, so nothing differs
        // and the attribute ends up holding only the store header.
        setAttributeValue("settings", w.toString());
    }

    /**
     * Returns false to refuse the save. A missing main group is first taken from the first admin
     * group, then the first editor group, then the first author group. Guest groups are never used
     * for this.
     */
    @Override
    public boolean verifyElement() {
        // the return value is used to indicate whether this saving
        // operation is okay (true) or not (false)
        if (getMainGroupId() <= 0) {
            // this user has no main group defined
            if (!getRelationAttribute("groupadmin").isEmpty()) {
                // the user is an admin for one or more groups
                // we use the first group ID as a main group
                setMainGroup(getRelationAttribute("groupadmin").getFirstElementId());
                // The log shows the id after setMainGroup, which is -1 if that group could not be
                // loaded.
                getApplication().getLogger().warning("No maingroup defined, set to ID=" + getMainGroupId());
            } else if (!getRelationAttribute("groupeditor").isEmpty()) {
                // the user is an editor for one or more groups
                // we use the first group ID as a main group
                setMainGroup(getRelationAttribute("groupeditor").getFirstElementId());
                getApplication().getLogger().warning("No maingroup defined, set to ID=" + getMainGroupId());
            } else if (!getRelationAttribute("groupauthor").isEmpty()) {
                // the user is an author for one or more groups
                // we use the first group ID as a main group
                setMainGroup(getRelationAttribute("groupauthor").getFirstElementId());
                getApplication().getLogger().warning("No maingroup defined, set to ID=" + getMainGroupId());
            } else {
                // we cannot save this user without a group
                getApplication().getLogger().warning("Cannot save user, no maingroup defined");
                return false;
            }
        }

        // we check for password mismatch
        String pwd1 = getAttributeValue("passwordinput1");
        String pwd2 = getAttributeValue("passwordinput2");
        // Both inputs null is accepted. A set first input needs an equal second input, and a set
        // second input alone fails. An empty string and null count as a mismatch.
        if (pwd1 != null) {
            if (!pwd1.equals(pwd2)) {
                // we have a mismatch for both passwords
                getApplication().getLogger().warning("Password mismatch, cannot save user");
                return false;
            }
        } else if (pwd2 != null) {
            // passwordinput2 is set, passwordinput1 = null
            getApplication().getLogger().warning("Password mismatch, cannot save user");
            return false;
        }
        return true;
    }

    /**
     * A superadmin acting user may do anything. Other users may view and manage any user record,
     * may edit only their own record (matching ids), and are denied every other action.
     */
    @Override
    public boolean checkPermission(int action) {
        CmsUser u = getCurrentUser();
        if (u.isSuperadmin()) {
            // superadmin may do anything
            return true;
        }
        // regular users have only very limited permissions
        if (action == CmsPermission.VIEW) {
            return true;
        }
        if (action == CmsPermission.EDIT) {
            // only the user himself
            return u.getId() == getId();
        }
        if (action == CmsPermission.MANAGE) {
            return true;
        }
        // all other actions are denied
        return false;
    }
}
