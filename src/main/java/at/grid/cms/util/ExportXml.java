package at.grid.cms.util;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Klasse für den Export von XML-Daten. Exportiert die Elemente inklusive der
 * über Relationen verknüpften Elemente.
 * 
 */
public class ExportXml {
  
  /** 
   * Exportiere die übergebenen Elemente als XML
   * 
   * @param app Anwendungsobjekt
   * @param ids Liste mit Element-IDs die exportiert werden sollen
   * @param u Benutzer, mit dem die Elemente geladen werden
   * @return Export-Element mit allen exportierten Elementen
   */
  public static Element export(CmsApplication app, List<Long> ids, CmsUser u) {
    // Root element
    Element ele = new Element("export");
    // List for elements to export
    List<Long> processedids = new ArrayList<Long>();
    // May contain the same id more than once; the second loop skips ids that have already been
    // exported.
    List<Long> newids = new ArrayList<Long>();
    // Process all given ids
    for (long id : ids) {
      // Get element
      CmsElement e = app.loadElement(id, u);
      // Ignore new/nonexisting elements
      if (!e.isNew()) {
        // Mark element as exported
        ele.addContent(e.toJDOMElement());
        processedids.add(id);
        // Collect related elements
        for (RelationAttribute att : e.getRelationAttributes()) {
          // Ids from the given list are skipped here because the first loop handles them.
          for (Long relid : att.getElementIds()) {
            // Only one level of relations is followed. Elements related to those in newids are not
            // collected.
            if (!ids.contains(relid) && !processedids.contains(relid)) {
              newids.add(relid);
            }
          }
        }
      }
    }
    // Export relation data
    for (long id : newids) {
      // only export if not started yet
      if (!processedids.contains(id)) {
        // Get element
        CmsElement e = app.loadElement(id, u);
        // Ignore new/nonexisting elements
        if (!e.isNew()) {
          // Mark element as exported
          ele.addContent(e.toJDOMElement());
          processedids.add(id);
        }
      }
    }
    return ele;
  }
  
}
