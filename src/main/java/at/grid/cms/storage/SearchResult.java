package at.grid.cms.storage;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.element.CmsUser;
import at.grid.cms.swing.CmsBasicElement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * SearchResult encapsulates the result set from a search and provides method
 * for easy access functions.
 *
 */
public class SearchResult {

    // the list of data records
    List<DataRecord> result = new ArrayList<>();

    // the current row for access
    int rowPointer = 0;

    // columns in result
    List<String> columns = new ArrayList<>();
    // column types / used if initialized from scratch
    List<Integer> columntypes = new ArrayList<>();

    String idcolumn = "meta_id";

    // sql statement that is executed in this search
    String sql;

    // signifies if an error in the search process occurred
    boolean error = false;

    // backend application
    CmsApplication app;

    // user in search context
    CmsUser user = null;

    /**
     * simple constructor, the empty result usually requires an execution.
     */
    public SearchResult() {
        error = true;
    }

    protected CmsApplication getApplication() {
        return app;
    }

    /**
     *
     * @param rs the result set
     * @param app
     * @throws SQLException
     */
    public SearchResult(ResultSet rs, CmsApplication app) throws SQLException {
        this(rs, null, app);
    }

    /**
     * initialies a new search result with data from a result set, will create
     * the data records and list of columns
     *
     * @param rs the result set
     * @param u the user
     * @param app
     * @throws SQLException
     */
    public SearchResult(ResultSet rs, CmsUser u, CmsApplication app) throws SQLException {
        this.app = app;
        this.user = u;
        if (rs == null) {
            error = true;
            return;
        }
        int count = rs.getMetaData().getColumnCount();
        columns = new ArrayList<>();
        columntypes = new ArrayList<>();
        for (int ii = 0; ii < count; ii++) {
            columns.add(rs.getMetaData().getColumnLabel(ii + 1).toLowerCase(Locale.ENGLISH));
            columntypes.add(rs.getMetaData().getColumnType(ii + 1));
        }
        while (rs.next()) {
            DataRecord rec = new DataRecord(this, rs);
            result.add(rec);
        }
    }

    /**
     * initialize a new SearchResult from a different SearchResult.
     *
     * This will get the columns from the result-set and init the datastructure.
     * The result records need to be added afterwards
     *
     * @param res the search result
     */
    public SearchResult(SearchResult res) {
        columns = new ArrayList<>();
        columntypes = new ArrayList<>();
        int count = res.getColumnCount();
        for (int ii = 0; ii < count; ii++) {
            columns.add(res.getColumn(ii));
            columntypes.add(res.getColumnType(ii));
        }
    }

    /**
     * sets the user in this context
     *
     * @param u
     */
    public void setUser(CmsUser u) {
        this.user = u;
    }

    /**
     * adds a column to the search, will also add an empty string value in every
     * record. Warning: this is very inefficient.
     *
     * @param col the columnname
     */
    public void addColumn(String col) {
        columns.add(col);
        columntypes.add(Types.VARCHAR);
        for (DataRecord rec : result) {
            rec.add(col, "");
        }
    }

    public void addRecord(DataRecord rec) {
        result.add(rec);
    }

    public void setIdColumn(String columnname) {
        this.idcolumn = columnname;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    // getters/setters/etc.
    /**
     * gets a list of all column names in this result set
     *
     * @return
     */
    public List<String> getColumns() {
        return columns;
    }

    /**
     * checks if this result has a particular column
     *
     * @param col
     * @return
     */
    public boolean hasColumn(String col) {
        return columns.contains(col);
    }

    public int getColumnCount() {
        return columns.size();
    }

    /**
     * returns the column name at index
     *
     * @param index
     * @return
     */
    public String getColumn(int index) {
        return columns.get(index);
    }

    /**
     * adds a column to result
     *
     * @param label
     * @param type
     */
    public void addColumn(String label, int type) {
        columns.add(label);
        columntypes.add(type);
    }

    /**
     * gets the type of a column
     *
     * @param index
     * @return
     */
    public int getColumnType(int index) {
        return columntypes.get(index);
    }

    /**
     * gets the type of a particular columns
     *
     * @param label
     * @return
     */
    public int getColumnType(String label) {
        int idx = columns.indexOf(label);
        if (idx < 0) {
            return Types.OTHER;
        }
        return columntypes.get(idx);
    }

    /**
     * gets the number of returned rows
     *
     * @return
     */
    public int size() {
        return result.size();
    }

    public boolean isEmpty() {
        return result.isEmpty();
    }

    /**
     * checks if an error occurred during search.
     *
     * @return
     */
    public boolean hasError() {
        return error;
    }

    /**
     * gets the first row after search
     *
     * @return
     */
    public DataRecord firstRow() {
        if (!isEmpty()) {
            rowPointer = 1; // 1-indexed row
            return result.get(rowPointer - 1); // 0-indexed arraylist
        }
        return null;
    }

    /**
     * gets the next row
     *
     * @return
     */
    public DataRecord nextRow() {
        if (hasNextRow()) {
            rowPointer++;
            return result.get(rowPointer - 1);
        }
        return null;
    }

    /**
     * gets the previous row
     *
     * @return
     */
    public DataRecord previousRow() {
        if (hasPreviousRow()) {
            rowPointer--;
            return result.get(rowPointer - 1);
        }
        return null;
    }

    /**
     * checks if another row exists after the current row
     *
     * @return
     */
    public boolean hasNextRow() {
        return rowPointer < size();
    }

    /**
     * checks if a row exists before the current row
     *
     * @return
     */
    public boolean hasPreviousRow() {
        return rowPointer > 1;
    }

    /**
     * gets the result as list, the order of the records is the same as the one
     * returned from the database/search query.
     *
     * @return the result or null if none/no search performed
     */
    public List<DataRecord> getResult() {
        if (result == null) {
            getApplication().getLogger().log(Level.WARNING, "No result");
            return null;
        }
        return result;
    }

    /**
     * gets all metaid-s from the result of this search
     *
     * @return an not-null arraylist with the ids.
     */
    public ArrayList<Long> getResultIds() {
        ArrayList<Long> l = new ArrayList<>();
        if (result == null) {
            return l;
        }

        // search for the column meta_id
        if (!hasColumn(idcolumn)) {
            return l;
        }

        for (DataRecord item : result) {
            l.add(Long.parseLong(item.get(idcolumn)));
        }

        return l;
    }

    /**
     * gets all metaid-s from the result of this search but ensure each id is
     * contained only one time.
     *
     * @return an not-null arraylist with the ids in order of first occurrence
     */
    public ArrayList<Long> getDistinctResultIds() {
        ArrayList<Long> l = new ArrayList<>();
        if (result == null) {
            return l;
        }

        // search for the column meta_id
        if (!hasColumn(idcolumn)) {
            return l;
        }

        for (DataRecord item : result) {
            Long id = Long.parseLong(item.get(idcolumn));
            if (!l.contains(id)) {
                l.add(id);
            }
        }

        return l;
    }

    /**
     * gets the records of this search as element summaries
     *
     * @return an not-null arraylist with the element summaries.
     */
    public ArrayList<CmsElementSummary> getResultAsElementSummary() {
        ArrayList<CmsElementSummary> resultlist = new ArrayList<>();

        for (DataRecord rec : getResult()) {
            resultlist.add(new CmsElementSummary(app, rec, user));
        }

        return resultlist;
    }

    /**
     * gets the records of this search as basic elements
     *
     * @return an not-null arraylist with the basic elements.
     */
    public ArrayList<CmsBasicElement> getResultAsBasicElements() {
        ArrayList<CmsBasicElement> resultlist = new ArrayList<>();

        for (DataRecord rec : getResult()) {
            resultlist.add(new CmsBasicElement(rec));
        }

        return resultlist;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Number of records : " + this.size()).append("\n");
        for (DataRecord rec : getResult()) {
            sb.append(rec.toString()).append("\n");
        }
        return sb.toString();
    }

}
