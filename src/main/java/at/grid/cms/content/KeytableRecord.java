package at.grid.cms.content;

/**
 * data record which stores the id, term and sort of a keytable value
 */

public class KeytableRecord implements Comparable<KeytableRecord> {
    /**
     * A public mutable value; color null means no color is set.
     */
    public long id;
    public String term;
    public int sort;
    public Integer color = null;

    public KeytableRecord(long id, String term, int sort) {
        this.id = id;
        this.term = term;
        this.sort = sort;
    }
    
    @Override
    public String toString() {
        return this.term;
    }

    /**
     * sorting
     * @param o
     * @return
     */
    @Override
    public int compareTo(KeytableRecord o) {
        if(this.sort == o.sort) {
            return 0;
        }
        else if(this.sort < o.sort) {
            return -1;
        }
        else {
            return 1;
        }
    }
}
