/*
 * Holds one uploaded file's metadata together with its location on disk, and moves it between
 * three states: a fresh web upload, a reference to an existing file, and a repository entry. Items
 * are built in one of two ways. The constructors that take file details mark them new and place
 * the file in a preliminary folder. The record-based constructor and create, or the storage's
 * loading calls, fill the item from stored data and mark it as existing. The on-disk name for web
 * uploads is built from the id and the name, so changeId and moveFile rename or relocate the file
 * and depend on the id being set first. Persistence goes through the application's data storage in
 * save and changeId.
 */
package at.grid.cms.content;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Element;

public class UploadItem {

    /**
     * Status for a file just received through the web and still in a preliminary location; only
     * this status gets the id-prefixed filename at construction and lets moveFile try a move
     * before copying.
     */
    public static final int WEBUPLOAD = 1;
    /**
     * Status for an item pointing at an existing file under its own name; moveFile copies such a
     * file and leaves the source in place.
     */
    public static final int FILEREFERENCE = 2;
    /**
     * Status of items read from a record or already moved; only in this status does deleteFile
     * remove the file, and toString omits its marker prefix.
     */
    public static final int REPOSITORY = 3;
    public static final String TABLE = "fileupload";

    private long id;
    private String name;
    private long filesize;
    private String contenttype;
    private Date uploaddate;
    private long idelement;
    private String elementtype; // name of the elementtype this item is connected to, for folder structure
    /**
     * The stored location; getFile may resolve a different path when this one no longer names a
     * regular file.
     */
    private File file; // currently the file
    private int status;
    private long detail;
    private CmsApplication app;

    private String fileinfo;
    private String filecomment;

    private String attributecode;

    /**
     * Starts true; create clears it for items read from a record, and the file-detail constructor
     * sets it true again.
     */
    private boolean newupload = true;

    private boolean deleted = false;
    private String md5 = null;

    private Properties props = new Properties();

    public UploadItem(CmsApplication app, File parentfolder, String filename, String contenttype, long filesize, Date uploaddate, int status) {
        // Draws a fresh id from the data storage under the key 'idfileupload' before delegating,
        // so the id-prefixed filename built in the other constructor already uses the final id.
        this(app, app.getDatastorage().createId("idfileupload"), parentfolder, filename, contenttype, filesize, uploaddate, status);
    }

    public UploadItem(CmsApplication app, long id, File parentfolder, String filename, String contenttype, long filesize, Date uploaddate, int status) {

        newupload = true;
        this.app = app;
        this.id = id;
        this.name = filename;
        this.filesize = filesize;
        this.contenttype = contenttype;
        this.uploaddate = uploaddate;
        // -1 and an empty type mean the item is not yet tied to an element; setReference fills
        // both.
        this.idelement = -1;
        this.elementtype = "";

        // initialize the file to a preliminary location
        if (status == UploadItem.WEBUPLOAD) {
            // will be moved into a new folder later, when elementtype is known
            this.file = new File(parentfolder, createFilename());
        } else {
            // For references and repository items the file keeps its given name, with no id
            // prefix.
            this.file = new File(parentfolder, filename);
        }

        this.status = status;
    }

    public UploadItem(CmsApplication app, DataRecord rs) {
        this.app = app;
        create(app, rs);
    }
    
    public UploadItem(CmsApplication app, long id) {
        this.app = app;
        // Set to -1 first so the item reads as invalid unless loadUploadItem assigns an id while
        // filling this object.
        this.id = -1;
        app.getDatastorage().loadUploadItem(this, id);
    }

    public UploadItem(CmsApplication app, long id, CmsUser u) {
        this.app = app;
        this.id = -1;
        app.getDatastorage().loadUploadItem(this, id, u);
    }

    /**
     * Fills the fields from a storage record and marks the item as an existing repository entry.
     * Null numeric columns fall back to defaults: size 0, element -1, detail 0. When the record
     * has no element type, the type is looked up from the element id, and that type selects the
     * upload folder used to resolve the path column. If the upload location cannot be accessed,
     * the id becomes -1, so isValid reports false while some fields may already be set.
     */
    public void create(CmsApplication app, DataRecord rs) {

        try {
            setNew(false);
            // initializing elements both for uploaded files as well as filereferences
            this.setId(rs.getLong("idfileupload"));
            this.name = rs.getString("name");
            this.filesize = rs.getLong("filesize") == null ? 0 : rs.getLong("filesize");
            this.contenttype = rs.getString("contenttype");
            this.uploaddate = rs.getDate("uploaddate", TimeZone.getDefault());
            this.idelement = rs.getLong("idelement") == null ? -1 : rs.getLong("idelement");

            String et = "";
            if (rs.isEmpty("elementtype")) {
                // no elementtype given, query elementtype of referenced element
                et = app.getDatastorage().getElementtypeById(idelement);
            } else {
                et = rs.getString("elementtype");
            }

            elementtype = et;

            this.file = app.getUploadFile(et, rs.getString("path"));
            this.status = UploadItem.REPOSITORY;
            this.filecomment = rs.getString("comment");
            this.fileinfo = rs.getString("fileinfo");

            this.attributecode = rs.getString("code");
            this.deleted = rs.getBoolean("deleted", false);

            this.detail = rs.getLong("iduploaddetail") == null ? 0 : rs.getLong("iduploaddetail");

            // Drops properties from any earlier use of this object so a reloaded item starts
            // without stale settings.
            props.clear();

        } catch (IOException ex) {
            this.setId(-1);
            Logger.getLogger(UploadItem.class.getName()).log(Level.SEVERE, "Cannot access file at upload location", ex);
        }

    }

    public void setProperty(String key, String val) {
        props.setProperty(key, val);
    }

    public String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }
    
    /**
     * Replaces the file and takes over its name.
     * @param f the new file
     */
    public void updateFile(File f) {
        file = f;
        name = f.getName();
    }

    /**
     * Builds a new item under a fresh id that refers to this item's current file in its folder.
     * The status FILEREFERENCE keeps the name unprefixed and no file is copied here. The attribute
     * code and element link are carried over, and setReference also creates the type folder.
     * Returns null when there is no file.
     */
    public UploadItem copy(CmsApplication app) {

        File f = this.getFile();

        if (f == null) {
            return null;
        }

        UploadItem item = new UploadItem(app, app.getDatastorage().createId("idfileupload"), f.getParentFile(), this.getFilename(), this.getContenttype(), this.getFilesize(), this.getUploaddate(), UploadItem.FILEREFERENCE);
        item.setAttributecode(this.getAttributeCode());
        item.setReference(this.idelement, this.elementtype);

        return item;
    }

    public boolean isValid() {
        // Assigned ids are non-negative; -1 marks a failed load or an inaccessible upload
        // location.
        return getId() >= 0;
    }

    public boolean isNew() {
        return newupload;
    }

    public void setNew(boolean flag) {
        this.newupload = flag;
    }

    public void createId() {
        this.id = app.getDatastorage().createId("idfileupload");
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getElementtype() {
        return elementtype;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean flg) {
        deleted = flg;
    }

    @Deprecated
    public void setReference(long idelement) {
        // Each call costs a storage lookup to find the element type for the id.
        setReference(idelement, app.getDatastorage().getElementtypeById(idelement));
    }

    /**
     * A null type is stored as an empty string. Only the type folder is created here; the file
     * stays where it is until moveFile runs. On an access error the id is set to -1, which
     * invalidates the item.
     */
    public void setReference(long idelement, String elementtype) {
        if(elementtype == null)
            elementtype = "";
        this.idelement = idelement;
        this.elementtype = elementtype;

        try {
            File fld = new File(app.getFileLocation(), elementtype);
            fld.mkdirs();
        } catch (IOException ex) {
            this.setId(-1);
            Logger.getLogger(UploadItem.class.getName()).log(Level.SEVERE, "Cannot access file at upload location", ex);
        }
    }

    public OutputStream getOutputStream() throws IOException {


        // Opens the file resolved by getFile for writing, replacing any existing contents; the
        // caller must close the stream.
        return new FileOutputStream(getFile());
    }

    public String getFileInfo() {
        return fileinfo;
    }

    public void setFileInfo(String fileinfo) {
        this.fileinfo = fileinfo;
    }

    public String getFileComment() {
        return filecomment;
    }

    public void setFileComment(String c) {
        this.filecomment = c;
    }

    /**
     * Returns the stored file when it is a regular file. Otherwise it looks for the same name in
     * the upload folder for the element type and returns that if it exists. If neither is found,
     * it falls back to the stored file even though it is missing. Access errors during the lookup
     * are ignored so the fallback still applies. Returns null only when no file was ever set.
     */
    public File getFile() {
        if(file == null)
            return null;
        if(file.isFile())
            return file;
        try{
            File f = app.getUploadFile(elementtype, file.getName());
            if(f.isFile())
                return f;
        }catch(IOException e){}
        return file;
    }

    public String getFilename() {
        // Uses the resolved file, so it can differ from name; e.g. a web upload with id 42 and
        // name 'a.pdf' gives '42_a.pdf'.
        return getFile().getName();
    }

    public String getAbsolutePath() {
        return getFile().getAbsolutePath();
    }
    
    public String getAttributeCode() {
        return attributecode;
    }

    public void setAttributecode(String code) {
        this.attributecode = code;
    }

    public String getUrl(String urlbase) {
        // Links by id only; e.g. base '/cms' and id 7 give '/cms?action=file&meta_id=7'.
        return urlbase + "?action=file&meta_id=" + getId();
    }
    
    /**
     * Changes the Id and the filename, moves the file and updates the UploadItem in the DB.
     * @param app the application
     * @param newId the new id
     * @return this item
     */
    public UploadItem changeId(CmsApplication app, long newId) throws IOException {

        // The old path is captured before the id changes, because createFilename reads the new id;
        // e.g. '5_a.pdf' becomes '9_a.pdf' for new id 9 in the same folder. If the move throws,
        // the id and file field are already changed and the storage is not updated.
        String oldPath = file.getAbsolutePath();
        setId(newId);
        file = new File(file.getParentFile(), createFilename());

        Files.move(Paths.get(oldPath), Paths.get(file.getAbsolutePath()));


        app.getDatastorage().updateUploadItem(this);

        return this;
    }

    public void save(CmsApplication app) {
        app.getDatastorage().saveUploadItem(this);
    }

    /**
     * Relocates the file into the given folder under the id-prefixed name and makes the item a
     * repository item. Web uploads are moved, falling back to copying and then deleting the
     * source. Other statuses are copied and the source kept. Even when the copy fails, the item
     * afterwards points at the new path and reports REPOSITORY.
     */
    public void moveFile(File newFolder) {

        newFolder.mkdirs();
        
        File newFile = new File(newFolder, createFilename());

        // deleteOriginal is set only after a failed move and cleared again if the copy fails, so
        // the source is removed only once a copy exists.
        boolean deleteOriginal = false;
        boolean copyFile = true;

        if (status == WEBUPLOAD) {
            copyFile = !app.getFileAccess().move(getFile(), newFile);
            if (copyFile) {
                deleteOriginal = true;
                app.getLogger().log(Level.WARNING, "File '" + getFile().getPath() + "' could not be moved to '" + newFolder.getPath() + "', trying to copy");
            }
        }

        if (copyFile) {
            boolean success = app.getFileAccess().copy(getFile(), newFile);
            if (!success) {
                app.getLogger().log(Level.SEVERE, "File '" + getFile().getPath() + "' could not be copied!");
                deleteOriginal = false;
            }
        }

        if (deleteOriginal) {
            // Reached only after a failed move and a successful copy, so the original is removed as a
            // move would have done.
            app.getFileAccess().delete(getFile());
        }

        file = newFile;
        status = REPOSITORY;

    }

    public void deleteFile() {
        // Only repository files are removed, so references and preliminary uploads leave their
        // source on disk.
        if (getFile().exists() && status == REPOSITORY) {
            app.getFileAccess().delete(getFile());
        }
    }

    /**
     * @return the filesize
     */
    public long getFilesize() {
        return filesize;
    }
    
    public String createFilename() {
        // Prefixes the id; e.g. id 12 and name 'x.png' give '12_x.png'. Used for web uploads and
        // after moving or renumbering.
        return getId() + "_" + name;
    }

    /**
     * @return the contenttype
     */
    public String getContenttype() {
        return contenttype;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the idelement
     */
    public long getIdelement() {
        return idelement;
    }

    /**
     * @return the uploaddate
     */
    public Date getUploaddate() {
        return uploaddate;
    }

    public long getUploadDetail() {
        return detail;
    }

    public void setUploadDetail(long detail) {
        this.detail = detail;
    }
    
    public boolean isImage() {
        // Decided only by the extension of the display name, ignoring case; the content type is
        // not consulted.
        String fn = getName().toLowerCase();
        return fn.endsWith(".jpg") || fn.endsWith(".jpeg") || fn.endsWith(".tiff") || fn.endsWith(".tif") || fn.endsWith(".gif") || fn.endsWith(".png");
    }

    public boolean isAudio() {
        String fn = getName().toLowerCase();
        return fn.endsWith(".au") || fn.endsWith(".wav") || fn.endsWith(".mp3");
    }

    public boolean isInRepository() {
        return status == UploadItem.REPOSITORY;
    }

    @Override
    public String toString() {
        // A leading '* ' marks items not yet in the repository.
        if (status != UploadItem.REPOSITORY) {
            return "* " + getName();
        }

        return getName();
    }
    
    public Element toJDOMElement() {
        
        // Null content type, info and comment become empty attributes; the path attribute is the
        // folder of the resolved file, so a file with a parent is required.
        Element e = new Element("uploaditem");
                
        e.setAttribute("id", Long.toString(getId()))
                .setAttribute("name", getName())
                .setAttribute("contenttype", getContenttype()==null?"":getContenttype())
                .setAttribute("filename", getFilename())
                .setAttribute("deleted", deleted?"YES":"NO")
                .setAttribute("fileinfo",getFileInfo()==null?"":getFileInfo())
                .setAttribute("filecomment", getFileComment()==null?"":getFileComment())
                .setAttribute("filesize", Long.toString(getFilesize()))
                .setAttribute("path", getFile().getParentFile().getAbsolutePath())
                .setAttribute("detail", Long.toString(getUploadDetail()));
        return e;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    /**
     * Compares two UploadItems based on name and filesize
     * @param item the item to compare with
     * @return true if name and filesize are equal
     */
    public boolean compareByNameAndSize(UploadItem item) {
        // Returns false when this item's name is null; the argument itself must not be null.
        return getName() != null  && getName().equals(item.getName()) && getFilesize() == item.getFilesize();

    }
    
    /**
     * compares to item based on filename
     * @param item the item to compare with
     * @return true if the filenames are equal
     */
    public boolean compareByFilename(UploadItem item) {
        // Compares the resolved on-disk names, so items with equal names but different ids differ
        // when their files carry the id prefix.
        return getFilename()!=null && getFilename().equals(item.getFilename());
    }
}
