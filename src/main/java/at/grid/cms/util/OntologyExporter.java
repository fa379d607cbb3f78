/*
 * Exports an application's element types as tab-separated text: one file lists each data attribute
 * of every type's default element, and another lists each relation attribute. Both methods write a
 * German header row first. They then walk the element types in the order cms.getElementtypes()
 * returns them, writing one row per attribute with a running row number that starts at 1.
 */
package at.grid.cms.util;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// Writes the ontology structure and the relations of an application as tab-separated text files.
public class OntologyExporter {
  
  /**
   * Columns are separated by a tab, and rows end with a bare line feed on every platform.
   */
  static String TAB = "\t";
  static String EOL = "\n";
  
  public static void exportOntologyStructure(CmsApplication cms, File file) throws IOException {
    FileWriter fw = new FileWriter(file);
    fw.write("Zeile");
    fw.write(TAB + "Elementtyp");
    fw.write(TAB + "Attributgruppe");
    fw.write(TAB + "Attribut Label");
    fw.write(TAB + "Attribut Code");
    fw.write(TAB + "Attribut Typ");
    fw.write(TAB + "Pflichtfeld");
    fw.write(EOL);
    
    // The row counter continues across element types, so 3 attributes on the first type and 2 on
    // the second give rows 1 to 5.
    int line = 1;
    for (String elementType: cms.getElementtypes()) {
      CmsElement def = cms.getDefaultElement(elementType);
      for (CmsAttribute a: def.getDataAttributes()) {
        fw.write(Integer.toString(line));
        fw.write(TAB + elementType);
        fw.write(TAB + a.getAttributegroup());
        fw.write(TAB + a.getLabel());
        fw.write(TAB + a.getCode());
        fw.write(TAB + a.getTypeAsString());
        // The required column holds "X" or stays empty.
        fw.write(TAB + (a.isRequired() ? "X" : ""));
        fw.write(EOL);
        line++;
      }
    }
    
    fw.close();
  }

  public static void getRelations(CmsApplication cms, File file) throws IOException {
    FileWriter fw = new FileWriter(file);
    fw.write("Zeile");
    fw.write(TAB + "Elementtyp FROM");
    fw.write(TAB + "Elementtyp TO");
    fw.write(TAB + "Attribut Code");
    fw.write(TAB + "Attribut Label");
    fw.write(TAB + "Anzahl");
    fw.write(EOL);

    int line = 1;
    for (String elementType: cms.getElementtypes()) {
      CmsElement def = cms.getDefaultElement(elementType);
      for (RelationAttribute ra: def.getRelationAttributes()) {
        fw.write(Integer.toString(line));
        fw.write(TAB + elementType);
        {
          // The target types are joined with commas and no trailing comma, so types A and B give
          // "A,B", and no types give an empty column.
          boolean first = true;
          StringBuilder sb = new StringBuilder();
          for (String et: ra.getElementtypes()) {
            if (!first) {
              sb.append(",");
            }
            first = false;
            sb.append(et);
          }
          fw.write(TAB + sb.toString());
        }
        fw.write(TAB + ra.getCode());
        fw.write(TAB + ra.getLabel());
        // The cardinality column reads "[1]" for a single-valued relation and "[n]" otherwise.
        if (ra.isSizeOne()) {
          fw.write(TAB + "[1]");
        } else {
          fw.write(TAB + "[n]");
        }
        fw.write(EOL);
        line++;
      }
    }
    
    fw.close();
  }
}
