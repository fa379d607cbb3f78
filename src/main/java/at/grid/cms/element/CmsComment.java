package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.util.Util;

import java.util.Date;

/**
 * A comment on an element, with author name, email, language and issue date; it renders as one
 * HTML table row.
 */
public class CmsComment {

    private String name;
    private int idcomment;
    private int idelement;
    private String lang;
    private Date issuedate;
    private String comment;
    private int iduser;
    private String email;

    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the idcomment
     */
    public int getIdcomment() {
        return idcomment;
    }

    /**
     * @param idcomment the idcomment to set
     */
    public void setIdcomment(int idcomment) {
        this.idcomment = idcomment;
    }

    /**
     * @return the idelement
     */
    public int getIdelement() {
        return idelement;
    }

    /**
     * @param idelement the idelement to set
     */
    public void setIdelement(int idelement) {
        this.idelement = idelement;
    }

    /**
     * @return the iduser
     */
    public int getIduser() {
        return iduser;
    }

    /**
     * @param iduser the iduser to set
     */
    public void setIduser(int iduser) {
        this.iduser = iduser;
    }

    /**
     * @return the issuedate
     */
    public Date getIssuedate() {
        return issuedate;
    }

    /**
     * @param issuedate the issuedate to set
     */
    public void setIssuedate(Date issuedate) {
        this.issuedate = issuedate;
    }

    /**
     * @return the lang
     */
    public String getLang() {
        return lang;
    }

    /**
     * @param lang the lang to set
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Name and comment text are HTML-escaped, but js and the ids go into the onclick handler
     * unchanged. js is used both as an object name and inside single quotes, so it must be a plain
     * identifier.
     */
    public String toHtml(String js, int idcomment, boolean withDeleteButton, long eleid, CmsApplication app) {

        StringBuffer button = new StringBuffer();
        if (withDeleteButton) {
            button.append("<br><button type=\"button\" onclick=\"");
            button.append(js);

            // With js "grid", idcomment 3 and eleid 10, this gives
            // grid.deleteComment(3,10,'grid').
            button.append(".deleteComment(" + idcomment + "," + eleid + ",'" + js + "')\">");
            button.append("Kommentar löschen");
            button.append("</button>");
        }
        return "<tr>"+
            "<td class=\"grid_ele_label\" valign=\"top\">"+escapeHtml(getName())+"<br>"+Util.formatDate(getIssuedate(),Util.DATETIME_READ)+"</td>"+
            "<td>"+escapeHtml(getComment())+button.toString()+"</td>"+
        "</tr>";
    }

    /**
     * The textarea id is "comment" plus the element id, for example "comment10", so the addComment
     * script can find the text by id.
     */
    public static String toHtmlEdit(CmsElement e, String js) {

        StringBuffer button = new StringBuffer();

        button.append("<button type=\"button\" onclick=\"");
        button.append(js);

        button.append(".addComment(" + e.getId() + ",'" + js + "','edit')\">");
        button.append("Kommentar hinzufügen");
        button.append("</button>");

        return "<tr>"+
            "<td class=\"grid_ele_label\" valign=\"top\">"+e.getApplication().getResourceText("core.attribute.comment.newcomment", e.getCurrentUser().getCurrentLocale())+"</td>"+
            "<td class=\"grid_ele_value\" valign=\"top\">"+
                "<textarea id=\"comment" + e.getId() + "\" cols=\"40\" rows=\"5\" ></textarea>"+
                "<br> " + button.toString()+"</td>"+
        "</tr>";
    }

    // escapes user supplied text for output in HTML
    private static String escapeHtml(String s) {
        // Null stays null, which string concatenation then prints as "null".
        if (s == null) {
            return null;
        }
        // The & is replaced first so the entities added by the later replacements are not escaped
        // twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
