package at.grid.cms.swing;

import at.grid.cms.search.depricated.CmsSearchCore;

import java.util.ArrayList;

/**
 * CmsBasicElementContainer is an implementation of a container for basic
 * elements. The main differences to {@link ArrayList} is that it allows for
 * (de)select operations for single objects.
 *
 */
public class CmsBasicElementContainer extends ArrayList<CmsBasicElement> {

    private CmsBasicElement selected = null;

    public CmsBasicElementContainer() {
    }

    public CmsBasicElementContainer(CmsSearchCore s) {
        populate(s);
    }

    public void populate(CmsSearchCore s) {
        if (!s.hasNextRow()) {
            s.search();
        }
        while (s.hasNextRow()) {
            add(new CmsBasicElement(s.nextRow()));
        }
    }

    public void addElement(Object obj) {
        add((CmsBasicElement) obj);
    }

    public void removeElement(Object obj) {
        remove((CmsBasicElement) obj);
    }

    public void insertElementAt(Object obj, int index) {
        add(index, (CmsBasicElement) obj);
    }

    public void removeElementAt(int index) {
        remove(index);
    }

    public void setSelectedItem(Object anItem) {
        selected = (CmsBasicElement) anItem;
    }

    public Object getSelectedItem() {
        return selected;
    }

    public int getSize() {
        return size();
    }

    public Object getElementAt(int index) {
        return get(index);
    }

}
