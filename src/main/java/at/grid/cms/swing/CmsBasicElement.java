/*
 * Holds an element's id and title, plus a free-form map of string attributes. It is built from a
 * JDBC result-set row, a DataRecord, an element or summary, or explicit values, and its title
 * serves as its display text through toString.
 */
package at.grid.cms.swing;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * basic element - a class for representing an element only with basic
 * properties and some attributes.
 *
 * this is mostly intended for displaying elements - too light to do any sort of
 * updates on an element.
 *
 */
public class CmsBasicElement {

    private long id;
    private String title;
    private HashMap<String, String> attributes = new HashMap<>();

    /**
     * A cursor still before its first row is moved forward one step; a cursor already on a row is
     * read where it stands.
     */
    public CmsBasicElement(ResultSet rs) throws SQLException {
        if (rs.isBeforeFirst()) {
            rs.next();
        }
        if (rs.isAfterLast()) {
            throw new SQLException("no data in result set");
        }
        // Failures reading meta_id or meta_title are logged, not thrown, so any field not read
        // keeps its default: 0 for id, null for title.
        try {
            id = rs.getLong("meta_id");
            title = rs.getString("meta_title");
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getMessage(), e);

        }
    }

    /**
     * Reads the same meta_id and meta_title columns as the result-set constructor.
     */
    public CmsBasicElement(DataRecord rec) {

        id = rec.getLong("meta_id");
        title = rec.getString("meta_title");

    }

    public CmsBasicElement(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public CmsBasicElement(CmsElementSummary e) {
        this.id = e.getId();
        this.title = e.getTitle();
    }

    public CmsBasicElement(CmsElement e) {
        this.id = e.getId();
        this.title = e.getTitle();
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String t) {
        this.title = t;
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Returns this so calls can be chained, e.g. setAttribute("a","1").setAttribute("b","2"); a
     * repeated key replaces the earlier value.
     */
    public CmsBasicElement setAttribute(String att, String val) {
        attributes.put(att, val);
        return this;
    }

    public String getAttribute(String att) {
        return attributes.get(att);
    }

}
