/*
 * Dispatches element-editing requests by action name and writes each handler's returned HTML, XML
 * or plain text to the response. Multipart bodies are parsed first. Form fields go into a
 * CmsRequest. Each non-empty file part is copied into an UploadItem kept in a map by its new id,
 * and that id is put into the CmsRequest under the field's name. Element instances are cached in
 * the HTTP session under "cms_element" plus their id: getCurrentElement reads that cache and falls
 * back to the application, and setElement writes it. Most handlers apply the request to the cached
 * element with update before saving, relating or rendering, so unsaved form input survives between
 * calls.
 */
package at.grid.cms.servlet;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.CmsPermission;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementPdfExport;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import com.lowagie.text.DocumentException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

/**
 * Abstract servlet built on CmsServlet. It calls the inherited getUser, getApplication and
 * setNoCache, and every response it writes comes from one of the public handler methods below.
 */
public abstract class CmsElementServlet extends CmsServlet {
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Declared outside the try so the catch block can log and echo it; it is still null if the
        // failure happens before the action is read.
        String action = null;
        try {
            // Called before any output is written, so the no-cache settings apply to every
            // action's response.
            setNoCache(response);
            CmsUser user = getUser(request, response);
            CmsRequest req = new CmsRequest(request);
            // Maps each new upload id to its UploadItem. It stays empty for non-multipart requests
            // and is handed to every handler that calls update, so files from this request can be
            // attached there.
            HashMap<Long, UploadItem> uploads = new HashMap();
            // Only multipart requests are parsed here; plain requests reach the handlers through
            // the CmsRequest built from the servlet request.
            if (ServletFileUpload.isMultipartContent(request)) {
                try {
                    ServletFileUpload servletFileUpload = new ServletFileUpload(new DiskFileItemFactory());
                    // Reads the whole multipart body at once; the form fields in it are then only
                    // reachable through req. This is why the action fallback below reads
                    // "gridaction" from req.
                    List fileItemsList = servletFileUpload.parseRequest(request);
                    Iterator it = fileItemsList.iterator();
                    while (it.hasNext()) {
                        DiskFileItem fileItem = (DiskFileItem) it.next();
                        if (fileItem.isFormField()) {
                            // Text fields are decoded as UTF-8 and stored in req, where every
                            // handler's getParameter lookups find them.
                            req.put(fileItem.getFieldName(), fileItem.getString("UTF-8"));
                        } else {
                            // A file input submitted without a file has an empty name; it is
                            // skipped, so neither an UploadItem nor a req field is created for it.
                            if (!"".equals(fileItem.getName())) {
                                // Each upload gets a fresh id from the datastorage's
                                // "idfileupload" sequence and a file under the application's temp
                                // location. The upload also records the client's file name,
                                // content type, size and the current time.
                                UploadItem upload = new UploadItem(getApplication(), getApplication().getDatastorage().createId("idfileupload"), getApplication().getTempfileLocation(), fileItem.getName(), fileItem.getContentType(), fileItem.getSize(), new Date(), 1);
                                OutputStream os = upload.getOutputStream();
                                InputStream is = fileItem.getInputStream();
                                // Copies the uploaded bytes into the UploadItem's own storage and
                                // then closes both streams. An IOException here escapes to the
                                // outer catch, which answers with the generic error text.
                                IOUtils.copy(is, os);
                                is.close();
                                os.close();
                                // Registering the item under its id lets an element's update find
                                // the file from the id string stored in req on the next line.
                                uploads.put(upload.getId(), upload);
                                // The field's value becomes the decimal upload id, so a file part
                                // stored with id 4711 appears to the handlers as the parameter
                                // value "4711".
                                req.put(fileItem.getFieldName(), Long.toString(upload.getId()));
                            }
                        }
                    }
                }
                catch (FileUploadException ex) {
                    // A parse failure is only logged. No multipart fields reach req, so unless the
                    // query string carries "action", the request ends with "action not defined".
                    getApplication().getLogger().warning("Error while loading file: " + ex.getMessage());
                }
            }
            // A regular request parameter named "action" wins. The "gridaction" field read from
            // req covers forms sent as multipart.
            action = request.getParameter("action");
            if (action == null) {
                action = req.getParameter("gridaction");
            }
            // Diagnostic page showing the CMS and application versions, the user and login state,
            // the session element for an optional meta_id, and the current time.
            if ("version".equals(action) || "status".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print("GRIDontoloty version: <b>" + getApplication().getCmsVersion() + "</b><br/>");
                out.print("Application version: <b>" + getApplication().getVersion() + "</b><br/>");
                out.print("User: <b>" + user.getUsername() + " (" + (user.isAuthenticated() ? "logged in" : "NOT logged in") + ")</b><br/>");
                // Without a meta_id a null id is passed, for which getCurrentElement returns null
                // and the page prints "NONE".
                CmsElement ele = getCurrentElement(request.getSession(true), user, req.hasParameterValue("meta_id") ? Long.valueOf(req.getParameter("meta_id")) : null);
                out.print("Current element: <b>");
                if (ele == null) {
                    out.print("NONE");
                } else {
                    out.print("#" + ele.getId() + " : " + ele.getTitle());
                }
                out.print("</b><br/>");
                out.print(Util.formatDate(new Date(), Util.DATETIME_READ));
                out.close();
            } else if ("create".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                String method = req.getParameter("js", "gridelement");
                out.print(createElement(req, user).getId());
                out.close();
            } else if ("check_empty_trash".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print("Wirklich alles l\u00f6schen?");
                out.close();
            } else if ("empty_trash".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                if (user.isSuperadmin()) {
                    getApplication().getDatastorage().emptyTrash();
                } else {
                    out.print(getApplication().getResourceText("core.message.no_permission", user.getCurrentLocale()));
                }
                out.close();
            } else if ("load".equals(action)) {
                if ("xml".equalsIgnoreCase(req.getParameter("mode", "view"))) {
                    response.setContentType("text/xml;charset=UTF-8");
                } else {
                    response.setContentType("text/html;charset=UTF-8");
                }
                PrintWriter out = response.getWriter();
                out.print(showElement(req, user, true));
                out.close();
            } else if ("removefromsession".equals(action)) {
                String id = req.getParameter("id", "");
                req.getSession().removeAttribute("cms_element"+id);
            } else if ("show".equals(action)) {
                if ("xml".equalsIgnoreCase(req.getParameter("mode", "view"))) {
                    response.setContentType("text/xml;charset=UTF-8");
                } else {
                    response.setContentType("text/html;charset=UTF-8");
                }
                PrintWriter out = response.getWriter();
                out.print(showElement(req, user, false));
                out.close();
            } else if ("copy".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(copyElement(req, user, false));
                out.close();
            } else if ("button".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(runButtonAction(request, req, response, user, uploads));
                out.close();
            } else if ("addcomment".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(addComment(request, req, response, user, uploads));
                out.close();
            } else if ("deletecomment".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(deleteComment(request, req, response, user, uploads));
                out.close();
            } else if ("createrelation".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(createRelation(req, user, uploads));
                out.close();
            } else if ("addrelation".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(addRelation(req, user, uploads));
                out.close();
            } else if("checkaddrelation".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(checkSingleAddRelation(req, user, uploads));
                out.close();
            } else if ("deleterelation".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(deleteRelation(req, user, uploads));
                out.close();
            } else if ("moverelation".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(moveRelation(req, user, uploads));
                out.close();
            } else if ("searchrelation".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(searchRelation(req, user, uploads));
                out.close();
            } else if ("save".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(saveElement(req, user, uploads));
                out.close();
            } else if ("savemeta".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(saveMetaElement(req, user));
                out.close();
            } else if ("update".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(updateElement(req, user, uploads));
                out.close();
            } else if ("setworkflowstatus".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(setWorkflowStatus(req, user));
                out.close();
            } else if ("trash".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(trashElement(req, user, true));
                out.close();
            } else if ("untrash".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(trashElement(req, user, false));
                out.close();
            } else if ("unlock".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                unlockElement(req, user, uploads);
                out.close();
            } else if ("completedelete".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(completeDelete(request, req, response, user, uploads));
                out.close();
            } else if ("file".equals(action)) {
                // getFile sets its own content type and streams binary data, so no writer is
                // opened here.
                getFile(request, req, response);
            }
            else if("searchuser".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(searchUsers(req, user));
                out.close();
            }
            else if("sendmail".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(sendMail(req, user));
                out.close();
            }            
            else if ("deletefile".equals(action)) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(deleteFile(request, req, response, user, uploads));
                out.close();
            } else {
                if ((action == null) || "".equals(action)) {
                    response.setContentType("text/html;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print("action not defined");
                    out.close();
                } else if ("addupload".equals(action)) {
                    response.setContentType("text/html;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(addUpload(request, req, response, user, uploads));
                    out.close();
                }  
                else if("dialogtitle".equals(action)) {
                    response.setContentType("text/html;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    // Meta id parsed from "id"; a missing or non-numeric value throws and ends in
                    // the generic error message.
                    long id = Long.parseLong(req.getParameter("id"));
                    DataRecord rec = getApplication().getDatastorage().getElementMeta(id);
                    if(rec != null) {
                        // Prints the stored title followed by the element type in brackets, or the
                        // word "Element" when no meta record exists for the id.
                        out.print(rec.getString("title")+" ["+rec.getString("elementtype") +"]");
                    }
                    else {
                        out.print("Element");
                    }
                    out.close();
                }
                else {
                    response.setContentType("text/html;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    // The action comes straight from the request, so it is HTML-escaped before
                    // being echoed.
                    out.print("unknown action '" + CmsApplication.escapeHtml(action) + "'");
                    out.close();
                }
            }
        } catch (Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, "An error occured with action '" + action + "':" + ex.getMessage(), ex);
            PrintWriter out = response.getWriter();
            out.print("An error occured with action '" + CmsApplication.escapeHtml(action) + "'");
            out.close();
        }
    }

    @Override
    protected boolean verifyRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        return true;
    }

    /**
     * Creates an element of the requested type, applies the request to it with no upload map, and
     * caches it in the session. With meta_id present the element is created under that id;
     * otherwise the application chooses the id. An unknown type throws IllegalArgumentException
     * before anything is created.
     */
    public CmsElement createElement(CmsRequest req, CmsUser user) {
         String elementtype = req.getParameter("elementtype");
        if (!getApplication().hasElementtype(elementtype)) {
            throw new IllegalArgumentException("Unknown elementtype '" + elementtype + "'");
        }
        String id = req.getParameter("meta_id");
        CmsElement e;
        if (id == null) {
            e = getApplication().createElement(elementtype, user);
        } else {
            e = getApplication().createElement(Long.parseLong(id), elementtype, user);
        }        
        e.update(req, user,null);
        setElement(req.getSession(), e);
        return e;
    }

    /**
     * Prefers a fresh copy from the application and falls back to the session copy only when that
     * load returns null. The result replaces any cached instance under the same key. A missing
     * meta_id, or an element found in neither place, throws IllegalArgumentException.
     */
    public CmsElement loadElement(CmsRequest req, CmsUser user) {
        String id = req.getParameter("meta_id");
        if (id == null) {
            throw new IllegalArgumentException("ID must not be null");
        }
        String lang = req.getParameter("lang");
        
        CmsElement e = getApplication().loadElement(Long.parseLong(id), user);
        if (e == null) {
            e = getCurrentElement(req.getSession(), user, Long.parseLong(id));
        }
        if (e == null) {
            throw new IllegalArgumentException("Cannot load element with ID=" + id + ", please check the log file");
        }
        getApplication().getLogger().info("Element loaded, ID = " + e.getId());
        setElement(req.getSession(), e);
        return e;
    }

    /**
     * Applies the request and this request's uploads to the session element and saves it. It
     * returns "" on success, "#WARNING#" plus the message when the element holds a warning, the
     * element's status message when save fails, or the exception text.
     */
    public String saveElement(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        try {
            String id = req.getParameter("meta_id");
            CmsElement e = getCurrentElement(req.getSession(), user, Long.parseLong(id));
            e.update(req, user, uploads);
            // Read before save() so the lock below is taken only for an element that was new when
            // this request arrived; this keeps the freshly created element locked for its creator.
            boolean isnew = e.isNew();
            if (e.save()) {
                getApplication().getLogger().info("Element saved, ID = " + e.getId());
                if(isnew) {
                    getApplication().getDatastorage().lockElement(Long.parseLong(id), user.getId());
                }
                // When the saved element is the logged-in user's own record, the user object is
                // reloaded so it reflects the saved values.
                if(e.getId() == user.getId()) {
                    user.reload();
                }
                if(e.hasWarningmessage()) {
                    String msg = e.getWarningmessage();
                    // The warning is cleared before returning so it is reported once, not again on
                    // the next save of the same session instance.
                    e.clearWarningmessage();
                    return("#WARNING#"+msg);

                }
                return "";
            } else {
                getApplication().getLogger().info("Element could not be saved saved, ID = " + e.getId() + ", " + e.getStatusmessage());
            }
            return e.getStatusmessage();
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return ex.getMessage();
        }
    }

    /**
     * Same save flow as saveElement but only meta fields are applied through updateMeta. It takes
     * no uploads, sets no lock and reports no warnings: "" on success, otherwise the status
     * message or exception text.
     */
    public String saveMetaElement(CmsRequest req, CmsUser user) {
        try {
            String id = req.getParameter("meta_id");
            CmsElement e = getCurrentElement(req.getSession(), user, Long.parseLong(id));
            e.updateMeta(req, user);
            if (e.save()) {
                getApplication().getLogger().info("Element saved, ID = " + e.getId());
                return "";
            } else {
                getApplication().getLogger().info("Element could not be saved saved, ID = " + e.getId() + ", " + e.getStatusmessage());
            }
            return e.getStatusmessage();
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return ex.getMessage();
        }
    }

    /**
     * Applies the request to the session element without saving and re-renders the edit form for
     * attgroup (default "_first"). When "updaterelation" names a relation attribute of the
     * element, that relation is first reloaded from storage; an unknown name is ignored.
     */
    public String updateElement(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        try {
            String id = req.getParameter("meta_id");
            CmsElement e = getCurrentElement(req.getSession(), user, Long.parseLong(id));
            String attgroup = req.getParameter("attgroup", "_first");
            String js = req.getParameter("js", "gridelement");
            e.update(req, user, uploads); 
            String relation = req.getParameter("updaterelation");
            if(relation != null) {
                RelationAttribute att = e.getRelationAttribute(relation);
                if(att != null) {
                    getApplication().getDatastorage().loadElementRelation(e, att);
                }
            }
            // The session element is the instance just updated; storing it again keeps the key
            // pointing at it.
            setElement(req.getSession(), e);
            return e.toHTMLEdit(attgroup, js);
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return ex.getMessage();
        }
    }

    /**
     * saveCopy stores a copy and returns its id. The copy is not yet in the session, so
     * getCurrentElement loads it from the application, and setElement then caches it under the new
     * id.
     */
    public String copyElement(CmsRequest req, CmsUser user, boolean forceload) {
        String method = req.getParameter("js", "gridelement");
        String id = req.getParameter("meta_id");
        String lang = req.getParameter("lang");
        String attgroup = req.getParameter("attgroup", "_first");
        CmsElement e = getCurrentElement(req.getSession(), user, Long.parseLong(id));
        long newId = e.saveCopy();
        e = getCurrentElement(req.getSession(), user, newId);
        setElement(req.getSession(), e);
        return Long.toString(newId);
    }

    /**
     * Renders the element in the requested mode after checking the matching permission: VIEW for
     * view, meta and xml; EDIT for edit, trash and untrash; MANAGE for manage. A failed check
     * falls through to "no permission"; an unrecognised mode returns a message before any
     * permission check.
     */
    public String showElement(CmsRequest req, CmsUser user, boolean forceload) {
        String mode = req.getParameter("mode");
        String js = req.getParameter("js", "gridelement");
        String id = req.getParameter("meta_id");
        String lang = req.getParameter("lang");
        CmsElement e = getCurrentElement(req.getSession(), user, Long.parseLong(id));
        // reload unless the session holds this element in the requested language
        if (forceload || (e == null) || ((e.getId()) != (Long.parseLong(id))) || (lang != null && !e.getLang().equals(lang))) {
            e = loadElement(req, user);
        }
        String attgroup = req.getParameter("attgroup", "_first");
        if ("view".equals(mode)) {
            if (CmsPermission.check(e, user, CmsPermission.VIEW)) {
                return e.toHTMLView(attgroup, js);
            }
        } else if("edit".equals(mode)){
            if (CmsPermission.check(e, user, CmsPermission.EDIT)) {
                // A new element has no stored row yet, so its edit form is shown without touching
                // the lock table.
                if(e.isNew()) {
                    return e.toHTMLEdit(attgroup, js);
                }
                // When isElementLocked reports false for this id and user, a lock for the user is
                // recorded before the form is returned; otherwise the edit form is refused with
                // "element is locked".
                if(!getApplication().getDatastorage().isElementLocked(Long.parseLong(id), user.getId())) {
                    getApplication().getDatastorage().lockElement(Long.parseLong(id), user.getId());
                    return e.toHTMLEdit(attgroup, js);
                }
                else {
                    return "element is locked";
                }
            }
        } else if ("meta".equals(mode)) {
            if (CmsPermission.check(e, user, CmsPermission.VIEW)) {
                // Meta mode is the view renderer applied to the fixed "_meta" attribute group.
                return e.toHTMLView("_meta", js);
            }
        }
        else if("trash".equals(mode)) {
            if (CmsPermission.check(e, user, CmsPermission.EDIT)) {
                return e.toHTMLTrash(js);
            }
        }
        else if("untrash".equals(mode)) {
            if (CmsPermission.check(e, user, CmsPermission.EDIT)) {
                return e.toHTMLUntrash(js);
            }
        }
        else if("manage".equals(mode)) {
             if (CmsPermission.check(e, user, CmsPermission.MANAGE)) {
                return e.toHTMLManage(js);
            }
        }
        else if ("xml".equals(mode)) {
            if (CmsPermission.check(e, user, CmsPermission.VIEW)) {
                return e.toXML();
            }
        }
        else {
            return "unknown mode '" + CmsApplication.escapeHtml(mode) + "'";
        }
        return "no permission";
    }

    /**
     * With dotrash true the session element is moved to the trash, otherwise it is restored;
     * either way the element's returned info text is sent to the client. Failures are logged, and
     * their message is returned instead.
     */
    public String trashElement(CmsRequest req, CmsUser user, boolean dotrash) {
        try {
            String id = req.getParameter("meta_id");
            CmsElement e = getCurrentElement(req.getSession(), user, Long.parseLong(id));
            String trashinfo;
            if (dotrash) {
                trashinfo = e.moveToTrash();
            } else {
                trashinfo = e.restoreFromTrash();
            }
            getApplication().getLogger().info("Element trashed, ID = " + e.getId());
            return trashinfo;
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return ex.getMessage();
        }
    }


    /**
     * Creates a new element of the given type as a relation of w.e's attribute, titled "No title
     * (type)" when no title is sent. The dialog element is updated first so unsaved input is kept.
     * The new element is cached in the session and copies attributes from its parent w.e. Returns
     * the new id, or "-1" when EDIT is missing or addNew yields null.
     */
    public String createRelation(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        try {
            String elementtype = req.getParameter("elementtype");
            String title = req.getParameter("title", "No title (" + elementtype + ")");
            RelationElementWrapper w = getRelationWrapper(req, user, uploads);
            if(w.hasError()) {
                return w.error;
            }
            if(!CmsPermission.check(w.e, user, CmsPermission.EDIT)) {
                return "-1";
            }
            w.emain.update(req, user, uploads);
            CmsElementSummary ele = w.att.addNew(elementtype, title);
            if (ele == null) {
                return "-1";
            }
            CmsElement newele = getApplication().createElement(ele);
            setElement(req.getSession(), newele);
            newele.addAttributesFromParent(w.e);
            return Long.toString(ele.getId());
        } catch (Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return "Some error has occured: "+ex.getMessage();
        }
    }

    /**
     * Adds every related id encoded in parameter names, then refreshes the dialog element and
     * returns its edit form.
     */
    public String addRelation(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        try {
            RelationElementWrapper w = getRelationWrapper(req, user, uploads);
            if(w.hasError()) {
                return w.error;
            }
            // Parameters are named "grid_" plus the attribute code, one separator character, then
            // the target id. For code "authors", the parameter "grid_authors_123" is cut at length
            // 12+1 and adds id 123.
            String code = "grid_"+w.att.getCode();
            for(String p : req.getParameterNames()) {
                if(p.startsWith(code)) {
                    try {
                        String idrel = p.substring(code.length()+1);
                        w.att.add(Long.parseLong(idrel));
                    }
                    catch(Exception ex) {
                        getApplication().getLogger().log(Level.SEVERE, "Cannot add relation: "+ex.getMessage(), ex);
                    }
                }
            }
            w.emain.update(req, user, uploads);
            return w.emain.toHTMLEdit(w.attgroup, w.js);
        } catch (Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return "Some error has occured: "+ex.getMessage();
        }
    }

    /**
     * Removes one related id from w.e's relation attribute and returns the refreshed edit form. It
     * needs EDIT on w.e and refuses with "element is locked" when isElementLocked reports true for
     * the dialog element and this user.
     */
    public String deleteRelation(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        try {
            // Parsed before the wrapper is built, so a missing relationid fails at once and the
            // error path returns "Some error has occured".
            long relid = Long.parseLong(req.getParameter("relationid"));

            RelationElementWrapper w = getRelationWrapper(req, user, uploads);
            if(w.hasError()) {
                return w.error;
            }
            if(!CmsPermission.check(w.e, user, CmsPermission.EDIT)) {
                return "no permission";
            }
            if(getApplication().getDatastorage().isElementLocked(w.emain.getId(), user.getId())) {
                return "element is locked";
            }
            w.att.delete(relid);
            w.emain.update(req, user, uploads);
            return w.emain.toHTMLEdit(w.attgroup, w.js);
        } catch (Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return "Some error has occured: "+ex.getMessage();
        }
    }

    /**
     * Moves one relation entry in the given direction and returns the edit form. Permission is
     * checked on the dialog element emain here, not on the element that owns the attribute.
     */
    public String moveRelation(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        try {
            long relationid = Long.parseLong(req.getParameter("relationid"));
            String direction = req.getParameter("direction");
            RelationElementWrapper w = getRelationWrapper(req, user, uploads);
            if(w.hasError()) {
                return w.error;
            }
            if(!CmsPermission.check(w.emain, user, CmsPermission.EDIT)) {
                return "no permission";
            }
            // The request is applied before the reorder, so the rendered form shows both the
            // user's unsaved input and the new order.
            w.emain.update(req, user, uploads);
            w.att.move(relationid, direction);
            return w.emain.toHTMLEdit(w.attgroup, w.js);
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return "Some error has occured: "+ex.getMessage();
        }
    }

    /**
     * Returns the relation attribute's HTML search result for searchterm (default "%"). The
     * caller's idmain, js and attgroup are passed through so the result can call back into this
     * servlet.
     */
    public String searchRelation(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        try {
            String term = req.getParameter("searchterm", "%");
            String js = req.getParameter("js", "gridelement");
            String idmain = req.getParameter("idmain", null);
            String attgroup = req.getParameter("attgroup", "_first");

            RelationElementWrapper w = getRelationWrapper(req, user, uploads);
            if(w.hasError()) {
                return w.error;
            }
            w.emain.update(req, user, uploads);
            return w.att.getHtmlRelationSearch(term, user, idmain, js, attgroup);
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return "Some error has occured: "+ex.getMessage();
        }
    }

    /**
     * Returns, as text, the count reported by the relation attribute for searchterm (default "%");
     * a client can use it before adding a relation.
     */
    public String checkSingleAddRelation(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        try {
            String term = req.getParameter("searchterm", "%");
            RelationElementWrapper w = getRelationWrapper(req, user, uploads);
            if(w.hasError()) {
                return w.error;
            }
            return w.att.getCountRelationSearch(term, user);
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return "Some error has occured: "+ex.getMessage();
        }
    }

    /**
     * Resolves the three objects a relation action needs: the dialog element (emain), the element
     * that owns the relation (e), and its relation attribute (att). Problems are reported through
     * w.error rather than thrown. Non-numeric iddialogelement or idelement values throw, and
     * callers turn that into their error text.
     */
    protected RelationElementWrapper getRelationWrapper(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        RelationElementWrapper w = new RelationElementWrapper();
        String attribute = req.getParameter("attribute", null);
        Long idmain = new Long(req.getParameter("iddialogelement"));
        Long id = new Long(req.getParameter("idelement")); //id des relationselemetns über das ich zugriff habe
        w.js = req.getParameter("js", "gridelement");

        if(id == null) {
            w.error = "No ID provided";
            return w;
        }

        // When the addressed element is the dialog element itself, both fields point to the same
        // session instance.
        if(id.equals(idmain)) { //ich bins ncoh selber
            w.emain = getCurrentElement(req.getSession(), user, id);
            w.e = w.emain;
        }
        else {
            w.emain = getCurrentElement(req.getSession(), user, idmain);
            // Otherwise the addressed element must be a subelement held by one of the dialog
            // element's relation attributes. That attribute's group is used for rendering, and if
            // several attributes contain the id, the last one scanned wins.
            for(RelationAttribute a : w.emain.getRelationAttributes()) {
                if(a.isSubelement() && a.contains(id)) {                    
                    w.e = a.getFullElement(id);
                    w.attgroup = a.getAttributegroup();
                }
           }
        }

        

        // Reached when idelement is neither the dialog element nor a subelement of it.
        if(w.e == null) {
            w.error = "No element in session found";
            return w;
        }

        w.att = w.e.getRelationAttribute(attribute);
        if(w.att == null) {
            w.error = "No relation attribute '"+attribute+"'";
            return w;
        }

        // Falls back to the relation attribute's own group when no subelement attribute supplied
        // one.
        if(w.attgroup == null) {
            w.attgroup = w.att.getAttributegroup();
        }

        // The dialog element is updated from the request here, so every relation action keeps the
        // user's unsaved form values.
        w.emain.update(req, user, uploads);

        return w;

    }

    /**
     * Free-text search over "user" elements. Each hit is rendered as an "item" checkbox carrying
     * its meta_id, the values that sendMail reads from "item". An empty result gives "Keine
     * Benutzer gefunden" ("no users found").
     */
    public String searchUsers(CmsRequest req, CmsUser user) {
        String term = req.getParameter("user", "%");
        
        CmsSqlSearch s = new CmsSqlSearch(getApplication(), user);
        s.addWhereFreetext(term);
        s.addSelectMeta();
        s.setElementtypes("user");        
        List<DataRecord> recs = s.search().getResult();
        StringBuilder html = new StringBuilder();
        if (recs.isEmpty()) {
            html.append("Keine Benutzer gefunden");
        } else {
            for (DataRecord rec : recs) {
                String checked = "";
                // A single hit is pre-checked, so a search that finds exactly one user needs no
                // extra click.
                if(recs.size() == 1) {
                    checked = "checked=\"checked\"";
                }

                String id = rec.getString("meta_id");
                html.append("<input style=\"margin-right: 5px; float: left\" type=\"checkbox\" "+checked+"name=\"item\" value=\""+id+"\">");
                // Clicking the title toggles, via jQuery, the checked state of the element whose
                // id is the record id.
                html.append("<div style=\"cursor:pointer\" onclick=\"jQuery('#"+id+"').attr('checked', !jQuery('#"+id+"').attr('checked'))\">");
                html.append(rec.getString("meta_title"));
                html.append("</div>");
            }
        }
        return html.toString();
    }

    /**
     * Mails the session element as a PDF to the users checked in "item" and to the comma-separated
     * addresses in "mailadress". Each message has one Bcc recipient, the sender's "email"
     * attribute as From, and the "mail.smtp" host. It returns a success line or the list of
     * recipients whose message failed.
     */
    public String sendMail(CmsRequest req, CmsUser user) {
        String errormessage = "error while mail sending to following adresses: ";
        boolean error = false;
        
        ArrayList<String> users = req.getParameters("item");
        // An absent meta_id defaults to "", which Long.parseLong rejects; the exception reaches
        // processRequest's catch.
        Long id = Long.parseLong(req.getParameter("meta_id", ""));
        String subject = req.getParameter("subject", "");
        String mailtext = req.getParameter("emailtext", "");
        String[] mailadress = req.getParameter("mailadress", "").split(",");

        CmsElement e = getCurrentElement(req.getSession(),user,id);
        String[] ids = new String[] {""+e.getId()};
        CmsElementPdfExport pdf = null;
        try {
            // The export is built once and shared by every message; a DocumentException or missing
            // file at this point is only logged.
            pdf = new CmsElementPdfExport(ids,getApplication(),user);
        } catch (DocumentException ex) {
            Logger.getLogger(CmsElementServlet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CmsElementServlet.class.getName()).log(Level.SEVERE, null, ex);
        }

        if(users != null && users.size()>0) {
            for(String u : users) {
                try {
                    MultiPartEmail email = new MultiPartEmail();
                    email.setHostName(getApplication().getProperty("mail.smtp", ""));
                    email.setFrom(user.getAttributeValue("email"));
                    // Each "item" value is a user element id; the user is loaded to read its
                    // "email" attribute.
                    email.addBcc(((CmsUser)getApplication().loadElement(Long.parseLong(u), user)).getAttributeValue("email"));
                    email.setSubject(subject);

                    // add the attachment
                    javax.activation.DataSource source = null;

                        source = new ByteArrayDataSource(pdf.getByteArrayOfPdf(), "application/pdf");
                    
                    // The attachment is named after the element's title with a ".pdf" suffix.
                    email.attach(source, e.getTitle()+".pdf", "attachment", "attachment");

                    // set the message text
                    email.setMsg(mailtext);

                    // send the email
                    email.send();
                } catch (EmailException | DocumentException ex) {
                    Logger.getLogger(CmsElementServlet.class.getName()).log(Level.SEVERE, null, ex);
                    error = true;
                    // On failure the user is loaded again to put its address into the error list,
                    // and the loop goes on with the next user.
                    errormessage += " "+((CmsUser)getApplication().loadElement(Long.parseLong(u), user)).getAttributeValue("email")+",";
                }

            }
        }
        // Splitting an empty parameter yields one empty string, so this check skips the address
        // loop when nothing was entered.
        if(mailadress != null && !"".equals(mailadress[0])) {
            for(String address : mailadress) {
                try {
                    MultiPartEmail email = new MultiPartEmail();
                    email.setHostName(getApplication().getProperty("mail.smtp", ""));
                    email.setFrom(user.getAttributeValue("email"));
                    email.addBcc(address);
                    email.setSubject(subject);

                    // add the attachment
                    javax.activation.DataSource source = null;

                        source = new ByteArrayDataSource(pdf.getByteArrayOfPdf(), "application/pdf");

                    email.attach(source, e.getTitle()+".pdf", "attachment", "attachment");

                    // set the message text
                    email.setMsg(mailtext);

                    // send the email
                    email.send();
                } catch (EmailException | DocumentException ex) {
                    Logger.getLogger(CmsElementServlet.class.getName()).log(Level.SEVERE, null, ex);
                    error = true;
                    errormessage += " "+address+",";
                }

            }
        }
        // A single failure in either loop is enough to return the error list instead of the
        // success line.
        if(error) {
            return errormessage;
        }
        else {
            return "all mails were successfully sent";
        }
        
    }
    
    /**
     * Sets the numeric workflow status from "status" on the session element and saves it, after an
     * EDIT check. A failed save is only logged, and the "_first" view is rendered in either case.
     */
    public String setWorkflowStatus(CmsRequest req, CmsUser user) {
        try {
            long id = Long.parseLong(req.getParameter("meta_id"));
            int status = Integer.parseInt(req.getParameter("status"));
            String js = req.getParameter("js", "gridelement");

            CmsElement e = getCurrentElement(req.getSession(), user, id);

            if(!CmsPermission.check(e, user, CmsPermission.EDIT)) {
                return "no permission";
            }

            e.setWorkflowStatus(status);
            if (!e.save()) {
                getApplication().getLogger().info("Element could not be saved saved, ID = " + e.getId() + ", " + e.getStatusmessage());
            }
            return e.toHTMLView("_first", js);
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return "Some error has occured: "+ex.getMessage();
        }
    }


    /**
     * Streams a stored upload to the client as an attachment named after its original file name.
     * Permission is decided by UploadItem.isValid for the current user; an invalid item gets "no
     * permission" as HTML. Errors are logged only, so the client may receive an empty or partial
     * body.
     */
    public void getFile(HttpServletRequest request, CmsRequest req, HttpServletResponse response) {
        try {
            long fileid = Long.parseLong(req.getParameter("meta_id"));
            CmsUser u = getUser(request, response);
            UploadItem item = new UploadItem(getApplication(), fileid, u);
            if(!item.isValid()) {
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print("no permission");
                out.close();
                return;
            }

            OutputStream os = response.getOutputStream();
            FileInputStream fis = new FileInputStream(item.getFile());

            response.setContentType(item.getContenttype());
            response.setHeader("CONTENT-DISPOSITION", "attachment;filename="+item.getName());
            response.setHeader("AGE-VALUE", "0");
            IOUtils.copy(fis, os);
            fis.close();
            os.close();
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        }

    }

    /**
     * Attaches the files parsed in processRequest, whose ids are already in req, to the session
     * element and returns its edit form for the "attgroup" parameter. Refused without EDIT, or
     * when isElementLocked reports true for this element and user.
     */
    public String addUpload(HttpServletRequest request, CmsRequest req, HttpServletResponse response, CmsUser user, HashMap<Long, UploadItem> uploads) {
            try {
            long id = Long.parseLong(req.getParameter("meta_id"));
            String js = req.getParameter("js", "gridelement");

            CmsUser u = getUser(request, response);
            CmsElement e = getCurrentElement(request.getSession(), u, id);
            if(!CmsPermission.check(e, u, CmsPermission.EDIT)) {
                return "no permission";
            }
            if(getApplication().getDatastorage().isElementLocked(e.getId(), user.getId())) {
                return "element is locked";
            }
            e.update(req, user, uploads);
            return e.toHTMLEdit(req.getParameter("attgroup"), js);
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return "Some error has occured: "+ex.getMessage();
        }
    }

    /**
     * Applies the request, then runs the element's button action named by buttoncode. It renders
     * the group of the attribute with that code ("_first" when there is none), in edit mode when
     * mode is "edit" and in view mode otherwise. Missing or non-numeric ids throw to
     * processRequest.
     */
    public String runButtonAction(HttpServletRequest request, CmsRequest req, HttpServletResponse response, CmsUser user, HashMap<Long, UploadItem> uploads) {
        long id = Long.parseLong(req.getParameter("id"));
        CmsElement e = getCurrentElement(request.getSession(), user, id);
        e.update(req, user, uploads);
        String buttoncode = req.getParameter("buttoncode");
        e.actionButton(buttoncode);        
        CmsAttribute att = e.getAttribute(buttoncode);
        String attgroup = "_first";
        if(att != null) {
            attgroup = att.getAttributegroup();
        }
        
        String js = req.getParameter("js", "gridelement");
        String mode = req.getParameter("mode", "view");
        if(mode.equals("edit")) {
            return e.toHTMLEdit(attgroup, js);
        }
        else {
            return e.toHTMLView(attgroup, js);
        }
    }

    /**
     * Stores the comment only for an authenticated user, yet always returns the "_comments" edit
     * view.
     */
    public String addComment(HttpServletRequest request, CmsRequest req, HttpServletResponse response, CmsUser user, HashMap<Long, UploadItem> uploads) {
        long id = Long.parseLong(req.getParameter("id"));        
        CmsElement e = getCurrentElement(request.getSession(), user, id);
        e.update(req, user, uploads);
        String comment = req.getParameter("comment", "");
        if(user.isAuthenticated()) {
            getApplication().getDatastorage().insertComment(comment, user, e.getId());
        }        
        
        String js = req.getParameter("js", "gridelement");        
        // The element is reloaded from the application so the rendered comments include the new
        // one. This reloaded copy is not put into the session.
        e = getApplication().loadElement(id, user);
        return e.toHTMLEdit("_comments", js);
    }

    /**
     * Permanently removes the session element when the user has MANAGE permission; otherwise it
     * returns the localized no-permission text.
     */
    public String completeDelete(HttpServletRequest request, CmsRequest req, HttpServletResponse response, CmsUser user, HashMap<Long, UploadItem> uploads) {
        CmsElement e = getCurrentElement(req.getSession(), user, Long.parseLong(req.getParameter("meta_id")));
            if (CmsPermission.check(e, user, CmsPermission.MANAGE)) {
                e.remove();
                return "Element removed";
            }
        return getApplication().getResourceText("core.message.no_permission", user.getCurrentLocale());

    }

    /**
     * Deletes comment "id" only when the user wrote it or is a superadmin; otherwise nothing
     * changes. The "_comments" view of element "eleid", freshly loaded from the application, is
     * returned either way.
     */
    public String deleteComment(HttpServletRequest request, CmsRequest req, HttpServletResponse response, CmsUser user, HashMap<Long, UploadItem> uploads) {
        long id = Long.parseLong(req.getParameter("id"));
        long eleid = Long.parseLong(req.getParameter("eleid"));
        CmsElement e = getApplication().loadElement(eleid, user);
        long userid = getApplication().getDatastorage().getUserIdOfComment(id);
        if(user.getId() == userid || user.isSuperadmin()) {
            getApplication().getDatastorage().removeComment(id);
        }

        String js = req.getParameter("js", "gridelement");
        return e.toHTMLView("_comments", js);
    }


    /**
     * Removes one stored file from the named upload attribute and returns the edit form. An
     * attribute that is missing or not an UploadAttribute throws at the cast and yields the error
     * text.
     */
    public String deleteFile(HttpServletRequest request, CmsRequest req, HttpServletResponse response, CmsUser user, HashMap<Long, UploadItem> uploads) {
        try {
            long id = Long.parseLong(req.getParameter("meta_id"));
            String attribute = req.getParameter("attribute");
            String attgroup = req.getParameter("attgroup");
            long fileid = Long.parseLong(req.getParameter("fileid"));
            String js = req.getParameter("js", "gridelement");
            
            CmsUser u = getUser(request, response);
            CmsElement e = getCurrentElement(request.getSession(), u, id);
            if(!CmsPermission.check(e, u, CmsPermission.EDIT)) {
                return "no permission";
            }
            e.update(req, user, uploads);
            ((UploadAttribute)e.getAttribute(attribute)).deleteUpload(fileid);
            return e.toHTMLEdit(attgroup, js);
        }
        catch(Exception ex) {
            getApplication().getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            return "Some error has occured: "+ex.getMessage();
        }
    }



    /**
     * Releases this user's lock on the element when the user has EDIT permission; otherwise
     * nothing happens and nothing is returned.
     */
    public void unlockElement(CmsRequest req, CmsUser user, HashMap<Long, UploadItem> uploads) {
        long id = Long.parseLong(req.getParameter("meta_id"));
        CmsElement e = getCurrentElement(req.getSession(), user, id);
        if(CmsPermission.check(e, user, CmsPermission.EDIT)) {
            getApplication().getDatastorage().unlockElement(id, user.getId());
        }
    }



    /**
     * Uses the same "cms_element" plus id key that getCurrentElement and removefromsession use,
     * and replaces any instance already stored there.
     */
    public void setElement(HttpSession session, CmsElement e) {
        session.setAttribute("cms_element"+e.getId(), e);
    }

    /**
     * Shorthand for the full lookup with the default subelement id -1 and putInSession true.
     */
    protected CmsElement getCurrentElement(HttpSession session, CmsUser user, Long id) {
        return getCurrentElement(session, user, id, -1l, true);
    }

    /**
     * Returns null for a null id. A session hit returns the cached instance itself, so changes
     * made through update persist across requests. A miss returns the application's freshly loaded
     * element without caching it; callers call setElement when they want it cached.
     */
    protected CmsElement getCurrentElement(HttpSession session, CmsUser user, Long id, Long idsubelement, boolean putInSession) {
        if(id == null) {
            return null;
        }
        CmsElement e = (CmsElement) session.getAttribute("cms_element"+id);
        if (e == null) {
            e = getApplication().loadElement(id, user);
            return e;
        }
        if (e.getId() != idsubelement) {
        }
        return e;
    }




   
}
