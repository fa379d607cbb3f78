/*
 * Builds an SQL SELECT over the element table e and its language row el by collecting select
 * expressions, JOIN clauses and WHERE conditions in lists, which createSql assembles and runSearch
 * executes. Attribute-based helpers derive table aliases from getAlias and add the joins they need
 * before adding their select item or condition, so a caller only has to name attributes. Joins are
 * deduplicated by table and alias, selects by their full text, and conditions by their text within
 * each OR group. Conditions live in numbered OR groups that are ANDed inside and ORed together,
 * and each group starts with the user's permission clause. clear resets the statement to the base
 * join and the permission condition.
 */
package at.grid.cms.search;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.content.CmsPermission;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.DataStorage;
import at.grid.cms.storage.SearchResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CmsSqlSearch extends CmsSearch implements Serializable {

    /**
     * Select items stored as "expression AS alias", in the order they follow the meta columns;
     * duplicates are kept out by comparing the whole text.
     */
    ArrayList<String> selects = new ArrayList<String>();
    /**
     * Bare expressions of each select item, kept in step with selects; createSql groups by every
     * entry that is not also in aggregates.
     */
    ArrayList<String> fields = new ArrayList<String>();
    /**
     * Aggregate expressions such as count(x); any entry switches createSql to aggregate mode,
     * which drops the meta id columns and adds GROUP BY.
     */
    ArrayList<String> aggregates = new ArrayList<String>();
    /**
     * Complete JOIN clauses in the order they were added, written after FROM; later joins may
     * refer to aliases introduced by earlier ones.
     */
    ArrayList<String> froms = new ArrayList<String>();
    /**
     * Maps an OR group number to its list of conditions; the conditions of one list are ANDed and
     * the groups are ORed.
     */
    HashMap<Integer, ArrayList<String>> wheres;
    /**
     * Either empty or "LIMIT " plus the text given to setLimit, appended as the last line of the
     * statement.
     */
    String limit = "";
    private SearchForm searchform;
    /**
     * When true, getAlias puts the code of the parent element in front of the attribute code.
     */
    private boolean useElementcodeInAlias = true;
    /**
     * Relation attributes whose term columns were selected; runSearch uses them to blank the terms
     * of deleted related elements.
     */
    private ArrayList<CmsAttribute> selectRelationAttributes = new ArrayList<CmsAttribute>();

    public CmsSqlSearch(CmsApplication app, CmsUser u) {
        super(app, u);
        wheres = new HashMap<Integer, ArrayList<String>>();
        wheres.put(1, new ArrayList<String>());
        // clear empties the map again, then re-creates group 1 holding only the permission clause
        // for alias e and adds the base join of el.
        clear();
        useElementcodeInAlias = true;
    }

    public CmsSqlSearch(CmsApplication app, CmsUser u, boolean elementcodeInAlias) {
        super(app, u);
        wheres = new HashMap<Integer, ArrayList<String>>();
        wheres.put(1, new ArrayList<String>());
        clear();
        useElementcodeInAlias = elementcodeInAlias;
    }

    @Override
    public void clear() {
        super.clear();
        selects.clear();
        aggregates.clear();
        fields.clear();
        froms.clear();
        // limit and selectRelationAttributes are not touched here; only the statement pieces and
        // the stored sql are reset.
        wheres.clear();
        sql = null;
        // Every statement needs el, since title, summary, the language filter and the language
        // joins all compare against el.lang.
        addInnerJoin("tdtaElementLng AS el ON e.idelement = el.idelement");
        // Group 1 is created by this call and seeded with the permission clause; the same clause
        // passed as the condition is then skipped as a duplicate, so it appears once.
        addWhere(CmsPermission.getWhereClause(user, "e"));
    }

    /**
     * Drops all OR groups but keeps selects and joins, so conditions can be rebuilt on the same
     * join set; group 1 is seeded again with the permission clause.
     */
    public void clearWhere() {
        wheres.clear();
        sql = null;
        addWhere(CmsPermission.getWhereClause(user, "e"));
    }

    /**
     * Assembles the statement from the collected lists; order is appended verbatim after ORDER BY
     * and may be null or empty to leave it out.
     */
    public String createSql(String order) {
        boolean first = true;

        // every OR group gets the trash, language and element type filters
        for (int orcount : wheres.keySet()) {
            if (doSearchTrashOnly()) {
                addWhere(orcount, "e.deleted");
            } else {
                if (doSearchNoTrashOnly()) {
                    addWhere(orcount, "NOT e.deleted");
                }
            }

            if (getApplication().isMultilingual() && getLang() != null) {
                // Example: a language of DE gives lower(el.lang) = 'de'; single quotes in the
                // language are doubled.
                addWhere(orcount, "lower(el.lang) = '" + getLang().toLowerCase().replace("'", "''") + "'");
            }

            if (elementtypes != null) {
                // The comma list becomes a quoted IN list: elementtypes news,event gives
                // e.elementtype IN ('news','event').
                addWhere(orcount, "e.elementtype IN ('" + elementtypes.replace("'", "''").replace(",", "','") + "')");
            }
        }

        StringBuilder sb = new StringBuilder();
        first = true;
        sb.append("SELECT DISTINCT");
        // With aggregates, meta_id and meta_uuid are left out because they would have to be
        // grouped; first then stays true, so the first select item gets no leading comma.
        if (!hasAggregate()) {
            sb.append("\n  e.idelement AS meta_id");
            sb.append("\n ,e.uuid AS meta_uuid");
            first = false;
        }
        for (String s : selects) {
            sb.append("\n  ");
            if (!first) {
                sb.append(",");
            }
            sb.append(s);
            first = false;
        }


        sb.append("\nFROM tdtaElement AS e");

        // From-Joins
        for (String s : froms) {
            sb.append("\n  ").append(s);
        }

        // Where
        sb.append("\nWHERE ");

        Set<Integer> wherekeys = wheres.keySet();
        boolean secondOr = false;
        // Each group becomes ( c1 AND c2 ... ) and groups are joined by OR; groups 1 {P, x=1} and
        // 2 {P, y=2} give ( (P) AND (x=1) ) OR ( (P) AND (y=2) ). Every condition gets its own
        // parentheses, so one containing OR stays inside its AND chain.
        for (int wherekey : wherekeys) {
            sb.append(secondOr ? " OR " : "").append(" (");
            boolean firstWhere = true;
            for (String s : wheres.get(wherekey)) {
                // Empty conditions are skipped; a group left with none is written as ( true ) so
                // the clause stays valid.
                if (!"".equals(s)) {
                    sb.append("\n  ").append(firstWhere ? "" : " AND ").append("(").append(s).append(")");
                    firstWhere = false;
                }
            }
            sb.append(firstWhere ? "true" : "").append("\n ) ");

            secondOr = true;
        }


        // Group By
        if (hasAggregate()) {
            first = true;
            sb.append("\nGROUP BY ");
            for (String s : fields) {
                if (!aggregates.contains(s)) {
                    if (!first) {
                        sb.append(",");
                    }
                    sb.append(s);
                    first = false;
                }
            }
        }

        // Order
        if (order != null && !"".equals(order)) {
            sb.append("\n ORDER BY ").append(order);
        }

        // An empty limit leaves only a trailing newline.
        sb.append("\n").append(limit);

        return sb.toString();
    }

    protected boolean hasAggregate() {
        // Aggregate mode is on as soon as one aggregate select item has been added.
        return !aggregates.isEmpty();
    }

    public void setSql(String s) {
        sql = s;
    }

    public void setSort(CmsAttribute att) {
        // The attribute is selected first so its alias exists as a result column, then the String
        // overload sorts by that alias; for key, relation and upload attributes the alias names
        // the term or file name column.
        addSelectAttribute(att);
        setSort(getAlias(att));
    }

    /*
     * SELECT Methoden
     */
    /**
     * Fügt eine Aggregate Funktion als SQL-Statement in die SELECT-Liste ein.
     * 
     * @param aggregate Aggregate Funktion (z.B. avg, max, min, count usw.)
     * @param field Feld, auf das die Funktion angewandt werden soll.
     * @param alias Alias des Feldes.
     */
    public void addSelect(String aggregate, String field, String alias) {
        // The aggregate is only recorded when the select item was new, so a repeated call adds
        // nothing; addSelect("count", "e.idelement", "n") adds count(e.idelement) AS n.
        if (addSelect(aggregate + "(" + field + ")", alias)) {
            aggregates.add(aggregate + "(" + field + ")");
        }
    }

    /**
     * Fügt ein SQL-Statement in die SELECT-Liste ein
     * 
     * @param field Komplettes SQL-Statement
     * @param alias Alias des Feldes
     * @return true, wenn das Statement neu eingefügt wurde
     */
    public boolean addSelect(String field, String alias) {
        String s = field + " AS " + alias;
        // Duplicates are judged on the whole "field AS alias" text, so the same expression under
        // another alias is added again, to both selects and fields.
        if (!selects.contains(s)) {
            selects.add(s);
            fields.add(field);
            return true;
        }
        return false;
    }

    public void addSelectElementtype(String alias) {
        addSelect("e.elementtype", alias);
    }

    public void addSelectTitle(String alias) {
        addSelect("el.title", alias);
    }

    public void addSelectSummary(String alias) {
        addSelect("el.summary", alias);
    }

    public void addSelectWorkflowstatus(String alias) {
        addSelect("e.idworkflowstatus", alias);
    }

    public void addSelectMeta() {
        addSelect("el.lang", "meta_lang");
        addSelectTitle("meta_title");
        addSelect("upper(el.title)", "meta_title_upper");
        addSelectSummary("meta_summary");
        addSelectElementtype("meta_elementtype");
        addSelect("e.metaowner", "meta_idgroup");
        addSelect("e.metacreator", "meta_iduser");
        addSelect("e.metamasterlang", "meta_masterlang");
        addSelect("el.metacreated", "meta_created");
        addSelect("el.metalastedit", "meta_lastedit");
        addSelect("el.metatranslator", "idmeta_lasteditby");
        // The last editor's name comes from the language row of the element whose id is in
        // el.metatranslator, in el's language; the left join keeps rows without such an element,
        // with NULL names.
        addLeftJoin("tdtaElementLng AS meta_lasteditbyele ON (meta_lasteditbyele.idelement=el.metatranslator AND lower(meta_lasteditbyele.lang)=lower(el.lang))");
        addSelect("meta_lasteditbyele.title", "meta_lasteditby");
        addSelect("meta_lasteditbyele.lang", "meta_lasteditbylang");
        addSelect("e.idreadaccess", "idmeta_readaccess");
        addSelect("e.idwriteaccess", "idmeta_writeaccess");
        addSelectWorkflowstatus("idmeta_status");
        addSelect("e.deleted", "meta_trash");
    }

    public void addSelectAttribute(CmsAttribute att) {

        // Picks the select helper by attribute type; attributes that are neither one of the three
        // special types nor standard attributes add nothing, and virtual ones are skipped without
        // error.
        if (att == null) {
            throw new IllegalArgumentException("Attribute is NULL");
        }
        if (att.isVirtual()) {
            return;
        }

        // SONDERBEHANDLUNG für KEY, UPLOAD und RELATION
        if (att.isOfType(8)) { // KEY
            addSelectKeyTerm(att);
        } else if (att.isOfType(15)) { // UPLOAD
            addSelectUploadItem(att);
        } else if (att.isOfType(14)) { // RELATION
            // Single relations keep the related id in a column of the element's own table, other
            // relations go through the relation table; both variants select a term under the alias
            // and an id under id plus alias.
            if (((RelationAttribute) att).isSingle()) {
                addSelectRelationSingleTerm(att);
                addSelectRelationSingleId(att);
            } else {
                addSelectRelationTerm(att);
                addSelectRelationId(att);
            }
        } else if (att.isStandardAttribute()) {

            // Multilingual fields come from the language table joined as elel, others from the
            // core table joined as ele, both named after the parent element's table.
            addCoreTableJoin(att.getParent(), att.isMultilingual());
            // Standard
            if (att.isMultilingual()) {
                addSelect("elel." + att.getField(), getAlias(att));
            } else {
                addSelect("ele." + att.getField(), getAlias(att));
            }
        }
    }

    public void addSelectAllAttributes(String elementtype) {
        // The application's default element of the type serves only to list its data attributes;
        // only those reporting isStandardAttribute are passed on, after all meta columns.
        CmsElement ele = app.getDefaultElement(elementtype);
        addSelectMeta();
        for (CmsAttribute att : ele.getDataAttributes()) {
            if (att.isStandardAttribute()) {
                addSelectAttribute(att);
            }
        }
    }

    public void addSelectRelationId(CmsAttribute att) {
        if (att == null || !att.isOfType(14)) {
            throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
        }
        if (((RelationAttribute) att).isSingle()) {
            throw new IllegalArgumentException("Attribute is a SINGLE relation attribute");
        }
        String code = getAlias(att);
        addRelationJoin(att, false);
        // For FROM_TO the current element is on the from side, so the other side's id is
        // elementTo, otherwise elementFrom; with alias ab this selects abrel.elementTo AS idab.
        if (((RelationAttribute) att).getDirection() == RelationAttribute.FROM_TO) {
            addSelect(code + "rel.elementTo", "id" + code);
        } else {
            addSelect(code + "rel.elementFrom", "id" + code);
        }
    }

    public void addSelectRelationTerm(CmsAttribute att) {
        if (att == null || !att.isOfType(14)) {
            throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
        }
        String code = getAlias(att);
        // Joins the relation row, the language row and the element row of the other side, giving
        // one result row per related element; title, language and deleted flag go under the alias,
        // alias+lang and alias+del.
        addRelationJoin(att, true);
        addSelect(code + "ele.title", code);
        addSelect(code + "ele.lang", code + "lang");
        addSelect(code + "e.deleted", code + "del");
        // Remembered so runSearch can read the del column of this attribute in each row.
        selectRelationAttributes.add(att);
    }

    public void addSelectRelationSingleTerm(CmsAttribute att) {
        if (att == null || !att.isOfType(14)) {
            throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
        }
        if (!((RelationAttribute) att).isSingle()) {
            throw new IllegalArgumentException("Attribute is not a SINGLE RELATION attribute");
        }
        String code = getAlias(att);
        String elementtype = ((RelationAttribute) att).getElementtype();

        // Reads the title of the element whose id is stored in ele.<field>, in el's language;
        // unlike the multiple variant, no deleted flag is selected.
        addRelationSingleJoin(att);
        addSelect(code + "ele.title", code);
        addSelect(code + "ele.lang", code + "lang");
    }

    public void addSelectRelationSingleId(CmsAttribute att) {
        if (att == null || !att.isOfType(14)) {
            throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
        }
        if (!((RelationAttribute) att).isSingle()) {
            throw new IllegalArgumentException("Attribute is not a SINGLE RELATION attribute");
        }
        String code = getAlias(att);
        String fld = att.getField();

        // Selects the stored id column itself as id plus alias, through the core table join.
        addCoreTableJoin(att.getParent(), false);
        addSelect("ele." + fld, "id" + code);
    }

    public void addSelectRelationCount(CmsAttribute att) {
        if (att == null || !att.isOfType(14)) {
            throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
        }
        RelationAttribute relatt = (RelationAttribute) att;
        if (relatt.isSingle()) {
            throw new IllegalArgumentException("Attribute is a SINGLE RELATION attribute");
        }

        if (relatt.getDirection() == RelationAttribute.FROM_TO) {
            // The relations are counted per element in a grouped subquery on the relation code and
            // left-joined as alias+counttbl, so the count adds one column without multiplying
            // rows; elements without relations get NULL rather than 0.
            addLeftJoin("(SELECT elementfrom AS id, count(elementto) AS count FROM tdtarelation WHERE relationcode='" + relatt.getRelationcode() + "' GROUP BY elementfrom) AS " + getAlias(att) + "counttbl ON " + getAlias(att) + "counttbl.id=e.idelement");
            addSelect(getAlias(att) + "counttbl.count", getAlias(att) + "count");
        } else {
            addLeftJoin("(SELECT elementto AS id, count(elementfrom) AS count FROM tdtarelation WHERE relationcode='" + relatt.getRelationcode() + "' GROUP BY elementto) AS " + getAlias(att) + "counttbl ON " + getAlias(att) + "counttbl.id=e.idelement");
            addSelect(getAlias(att) + "counttbl.count", getAlias(att) + "count");
        }
    }

    public void addSelectKeyTerm(CmsAttribute att) {
        if (att == null) {
            throw new IllegalArgumentException("Attribute is NULL");
        }
        String code = getAlias(att);
        // The cast throws ClassCastException for an attribute that is not a KeyAttribute. With
        // table code c and alias ab, the term and id come from tkeyclng as abtbl.cterm AS ab and
        // abtbl.idc AS idab.
        String tbl = ((KeyAttribute) att).getTableCode();
        addKeytableJoin(att);
        addSelect(code + "tbl." + tbl + "term", code);
        addSelect(code + "tbl.id" + tbl, "id" + code);
    }

    public void addSelectKeyId(CmsAttribute att) {
        if (att == null || !att.isOfType(8)) {
            throw new IllegalArgumentException("Attribute is NULL or not a KEY attribute");
        }
        String code = getAlias(att);
        String fld = att.getField();

        // Reads only the stored key id from the core table, without joining the key table.
        addCoreTableJoin(att.getParent(), false);
        addSelect("ele." + fld, "id" + code);
    }

    public void addSelectUploadItem(CmsAttribute att) {
        if (att == null) {
            throw new IllegalArgumentException("Attribute is NULL");
        }
        String code = getAlias(att);
        String fld = att.getField();

        String tbl = "tdtafileupload";
        // The upload table is left-joined on the element id as alias+tbl; an element with several
        // upload rows appears once per row, because DISTINCT only merges identical rows.
        addLeftJoin(tbl + " AS " + code + "tbl ON (e.idelement=" + code + "tbl.idelement)");

        addSelect(code + "tbl.idfileupload", "id" + code);
        addSelect(code + "tbl.path", code + "path");
        addSelect(code + "tbl.name", code);
    }

    public void removeSelect(String sel) {
        String remove = null;
        for (String s : selects) {
            // sel must be the bare expression: the item is found by the case-insensitive prefix
            // sel plus a space, the last match winning. removeSelect("el.title") matches el.title
            // AS meta_title but not upper(el.title) AS meta_title_upper.
            if (s.toLowerCase().startsWith(sel.toLowerCase() + " ")) {
                remove = s;
            }
        }
        // The item is removed only when fields holds sel with exactly the same case; aggregates is
        // left as it is.
        if (remove != null && fields.contains(sel)) {
            selects.remove(remove);
            fields.remove(sel);
        }
    }

    /**
     * Fügt LEFT JOINs für einen Elementtyp (auf alias 'ele') ein.
     * 
     * @param elementtype Code des Elementtyps
     */
    public void addElementJoin(String elementtype) {
        addElementJoin(elementtype, "ele");
    }

    /**
     * Fügt LEFT JOINs für einen Elementtyp auf einen bestimmten Alias (z.B. ele) ein.
     * 
     * @param elementtype Code des Elementtyps
     * @param alias Alias der Tabelle
     */
    public void addElementJoin(String elementtype, String alias) {
        CmsElement defaultElement = getApplication().getDefaultElement(elementtype);
        // Both the core table under alias and its language table under alias+l are joined, so with
        // ele the columns of ele and elel are available.
        addCoreTableJoin(defaultElement, alias, false);
        addCoreTableJoin(defaultElement, alias, true);
    }

    /*
     * FROM Joins
     */
    /**
     * Fügt einen INNER JOIN ein.
     * 
     * @param join INNER JOIN Statement (z.B. Table AS e ON ...)
     */
    public void addInnerJoin(String join) {
        // An existing join for the same table and alias wins, whatever its type or ON condition,
        // so a later join on the same alias is dropped.
        if (checkTableJoin(join)) {
            return;
        }
        froms.add("INNER JOIN " + join);
    }

    /**
     * Fügt einen LEFT JOIN ein.
     * 
     * @param join LEFT JOIN Statement (z.B. Table AS e ON ...)
     */
    public void addLeftJoin(String join) {
        if (checkTableJoin(join)) {
            return;
        }
        froms.add("LEFT JOIN " + join);
    }

    private boolean checkTableJoin(String join) {
        // Uses the text before the first uppercase ON, such as "tdtaRelation AS abrel ", and looks
        // for it case-insensitively in each stored clause; the trailing space keeps alias el from
        // matching ele.
        String s = join.split("ON")[0];

        for (String f : froms) {
            if (f.toLowerCase().contains(s.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fügt einen LEFT JOIN auf die Core-Table ein.
     * 
     * @param ele CmsElement
     * @param multilingual True, wenn auf Language-Table gejoint werden soll
     */
    protected void addCoreTableJoin(CmsElement ele, boolean multilingual) {
        addCoreTableJoin(ele, "ele", multilingual);
    }

    /**
     * Fügt einen LEFT JOIN auf die Core-Table ein.
     * 
     * @param ele CmsElement
     * @param tablealias Alias der Tabelle
     * @param multilingual True, wenn auf Language-Table gejoint werden soll
     */
    protected void addCoreTableJoin(CmsElement ele, String tablealias, boolean multilingual) {
        if (multilingual) {
            // The language table is the core table name plus lng, matched to the same element and
            // to el's language; core table tnews with alias ele gives tnewslng AS elel.
            addLeftJoin(ele.getTablename() + "lng AS " + tablealias + "l ON " + tablealias + "l.idelement=e.idelement AND lower(" + tablealias + "l.lang)=lower(el.lang)");
        } else {
            addLeftJoin(ele.getTablename() + " AS " + tablealias + " ON " + tablealias + ".idelement=e.idelement");
        }
    }

    /**
     * Fügt einen LEFT JOIN auf die Relation-Tabelle ein.
     * 
     * @param att Attribut der Relation
     * @param addElementTable True, wenn auf die Title-Table gejoint werden soll.
     */
    public void addRelationJoin(CmsAttribute att, boolean addElementTable) {
        if (att == null) {
            throw new IllegalArgumentException("Attribute is NULL");
        }
        // The attribute is cast to RelationAttribute without a type check, so other attribute
        // kinds fail with ClassCastException.
        String code = getAlias(att);

        if (((RelationAttribute) att).getDirection() == RelationAttribute.FROM_TO) {
            // The relation code is tested in the ON clause, so elements without a matching
            // relation keep their row with NULLs instead of being dropped.
            addLeftJoin("tdtaRelation AS " + code + "rel ON e.idElement=" + code + "rel.elementFrom AND " + code + "rel.relationcode='" + ((RelationAttribute) att).getRelationcode() + "' ");
            if (addElementTable) {
                addLeftJoin("tdtaElementLng AS " + code + "ele ON " + code + "rel.elementTo=" + code + "ele.idElement AND lower(" + code + "ele.lang)=lower(el.lang)");
            }
            // The other side's element row alias+e is joined in any case, since it supplies the
            // deleted flag read through alias+del.
            addLeftJoin("tdtaElement AS " + code + "e ON " + code + "rel.elementTo=" + code + "e.idElement ");
        } else {
            addLeftJoin("tdtaRelation AS " + code + "rel ON e.idElement=" + code + "rel.elementTo AND " + code + "rel.relationcode='" + ((RelationAttribute) att).getRelationcode() + "' ");
            if (addElementTable) {
                addLeftJoin("tdtaElementLng AS " + code + "ele ON " + code + "rel.elementFrom=" + code + "ele.idElement AND lower(" + code + "ele.lang)=lower(el.lang)");
            }
            addLeftJoin("tdtaElement AS " + code + "e ON " + code + "rel.elementFrom=" + code + "e.idElement ");
        }
    }

    /*
     * Fügt einen LEFT JOIN für ein RELATION SINGLE Attribut ein.
     */
    protected void addRelationSingleJoin(CmsAttribute att) {
        if (att == null || !att.isOfType(14)) {
            throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
        }
        String fld = att.getField();
        String code = getAlias(att);

        addCoreTableJoin(att.getParent(), false);
        // The related element's id sits in column fld of the core table, so the core join under
        // ele is added first; the language row is taken in el's language.
        addLeftJoin("tdtaelementlng AS " + code + "ele ON " + code + "ele.idelement=ele." + fld + " AND lower(" + code + "ele.lang)=lower(el.lang)");
    }

    /**
     * Fügt einen LEFT JOIN für ein KEY Attribut ein.
     * 
     * @param att Attribut der KEY
     */
    protected void addKeytableJoin(CmsAttribute att) {
        if (att == null || !att.isOfType(8)) {
            throw new IllegalArgumentException("Attribute is NULL or not a KEY attribute");
        }
        String tbl = ((KeyAttribute) att).getTableCode();
        String fld = att.getField();
        String code = getAlias(att);

        addCoreTableJoin(att.getParent(), false);
        // The key language table tkey<code>lng is matched on its id column to the key id stored in
        // ele.<field> and to el's language.
        addLeftJoin("tkey" + tbl + "lng AS " + code + "tbl ON " + code + "tbl.id" + tbl + "=ele." + fld + " AND lower(" + code + "tbl.lang)=lower(el.lang)");
    }

    /**
     * Fügt einen LEFT JOIN auf die Multikeytable-Relationtable für ein MULTIKEY Attribut ein.
     * 
     * @param att Attribut der MULTIKEY
     */
    protected void addMultikeytableRelationJoin(CmsAttribute att) {
        if (att == null || !att.isOfType(10)) {
            throw new IllegalArgumentException("Attribute is NULL or not a MULTIKEY attribute");
        }

        String tbl = ((MultikeyAttribute) att).getKeytable().getCode();
        String code = getAlias(att);

        // The ON clause refers to alias ele, so this join relies on a core table join under ele
        // being in the statement.
        addLeftJoin("tkey" + tbl + "rel AS " + code + "rel ON " + code + "rel.idelement=ele.idelement");
    }

    /**
     * Fügt einen LEFT JOIN zur Keytable-Relationtable und -termtable für ein MULTIKEY Attribut ein.
     * 
     * @param att Attribut der MULTIKEY
     */
    protected void addMultikeytableTermJoin(CmsAttribute att) {
        if (att == null || !att.isOfType(10)) {
            throw new IllegalArgumentException("Attribute is NULL or not a MULTIKEY attribute");
        }

        addMultikeytableRelationJoin(att);

        String tbl = ((MultikeyAttribute) att).getKeytable().getCode();
        String code = getAlias(att);

        // The core join is added after the relation join, and the term row is matched through the
        // relation row's key id and el's language.
        addCoreTableJoin(att.getParent(), false);
        addLeftJoin("tkey" + tbl + "lng AS " + code + "tbl ON " + code + "rel.id" + tbl + "=" + code + "tbl.id" + tbl + " AND lower(" + code + "tbl.lang)=lower(el.lang)");
    }

    /*
     * WHERE Methoden
     */
    /**
     * Fügt ein Where Statement in die WHERE-Liste ein. Eine neue OR-Gruppe beginnt mit der Berechtigungsbedingung.
     * 
     * @param orcount Nummer der OR-Gruppe
     * @param elementtable Alias der Elementtabelle für die Berechtigungsbedingung
     * @param where Where Statement
     */
    public void addWhere(int orcount, String elementtable, String where) {
        // A new group number starts an OR alternative seeded with the permission clause for
        // elementtable, so each alternative applies permissions on its own.
        if (wheres.get(orcount) == null) {
            ArrayList<String> newWheres = new ArrayList<String>();
            newWheres.add(CmsPermission.getWhereClause(user, elementtable));
            wheres.put(orcount, newWheres);
        }
        // Conditions are compared by exact text, so the same string added twice to one group is
        // kept once.
        if (!wheres.get(orcount).contains(where)) {
            wheres.get(orcount).add(where);
        }
    }

    public void addWhere(int orcount, String where) {
        addWhere(orcount, "e", where);
    }

    public void addWhere(String where) {
        // Plain conditions go to group 1, which clear always creates.
        addWhere(1, where);
    }

    /**
     * Fügt ein Where Statement für ein bestimmtes Feld in die WHERE-Liste ein.
     * 
     * @param field Datenbankfeld
     * @param comparator Vergleichsoperator
     * @param value Vergleichswert (in SQL-Form, also z.B. 1234, true, false, '2012-01-01T00:00:00')
     */
    public void addWhere(String field, String comparator, String value) {
        boolean toLower=false;
        // A comparator whose lower-case form ends in like is written as LIKE, and field and value
        // are both lower-cased so the match ignores case.
        if (comparator.toLowerCase().endsWith("like")) {
            comparator = "LIKE";
            toLower=true;
        }
        // A value quoted at both ends gets its inner quotes doubled: 'O'Neil' becomes 'O''Neil';
        // unquoted values such as numbers pass as they are.
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            value="'"+ value.substring(1, value.length()-1).replace("'", "''")+"'";
        }
        
        if (toLower) {
            field="lower("+field+")";
            value=value.toLowerCase();
        }
        
        addWhere(field + " " + comparator + " " + value);
    }

    /**
     * Fügt ein Where Statement auf einen Wert eines Attributs in die WHERE-Liste ein
     * 
     * @param att Attribut
     * @param comparator Vergleichsoperator
     * @param value Vergleichswert (unformatiert, also z.B. Teststring ohne '')
     */
    public void addWhereAttribute(CmsAttribute att, String comparator, String value) {
        addCoreTableJoin(att.getParent(), att.isMultilingual());
        String tablename = "ele";
        if (att.isMultilingual()) {
            tablename="elel";
        }

        // The value is quoted only for SQL-quoted attributes that are not quoted already;
        // afterwards each * becomes %, also under =. Value Ab* with comparator like on a quoted
        // field f gives lower(ele.f) LIKE 'ab%'.
        if (att.isSqlQuoted() && !(value.length() > 1 && value.startsWith("'") && value.endsWith("'"))) {
            value = "'" + value + "'";
        }

        // * als Wildcard
        value = value.replaceAll("\\*", "%");
        addWhere(tablename + "." + att.getField(), comparator, value);
    }

    /**
     * Fügt ein Where Statement auf den Term eines RELATION Attributs in die WHERE-Liste ein
     * 
     * @param att Attribut
     * @param comparator Vergleichsoperator
     * @param value Vergleichswert (unformatiert, also z.B. Teststring ohne '')
     */
    public void addWhereRelationTerm(CmsAttribute att, String comparator, String value) {
        if (att == null || !att.isOfType(14)) {
            throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
        }
        String code = getAlias(att);

        if (((RelationAttribute) att).isSingle()) {
            addRelationSingleJoin(att);
        } else {
            addRelationJoin(att, true);
        }

        // The value is always quoted here, and addWhere then doubles inner quotes, so it's becomes
        // 'it''s'. Both join paths name the related language row alias+ele, so one condition fits
        // single and multiple relations.
        value = "'" + value + "'";
        addWhere(code + "ele.title", comparator, value);
    }

    /**
     * Fügt ein Where Statement auf ein RELATION-Attribut in die WHERE-Liste ein, das auf keine Beziehung verweist
     * 
     * @param att Attribut
     */
    public void addWhereRelationNone(CmsAttribute att) {
        if (att == null || !att.isOfType(14)) {
            throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
        }
        String code = getAlias(att);

        if (((RelationAttribute) att).isSingle()) {
            String fld = att.getField();
            addCoreTableJoin(att.getParent(), false);
            // A single relation counts as empty when its stored id is 0 or below, or NULL.
            addWhere("ele." + fld + "<=0 OR ele." + fld + " IS NULL");
        } else {
            addRelationJoin(att, false);
            // Since the relation code sits in the left join's ON clause, relationcode is NULL
            // exactly when no matching relation row was joined.
            addWhere(code + "rel.relationcode IS NULL");
        }
    }

    /**
     * Fügt ein Where Statement auf die id der Gegenseite eines RELATION Attributs in die WHERE-Liste ein
     * 
     * @param att Attribut
     * @param comparator Vergleichsoperator
     * @param value Vergleichswert (unformatiert, also z.B. Teststring ohne '')
     */
    public void addWhereRelationId(CmsAttribute att, String comparator, String value) {
        addWhereRelationId(att, comparator, value, false);
    }

    /**
     * Fügt ein Where Statement auf die id der Gegenseite eines RELATION Attributs in die WHERE-Liste ein
     * 
     * @param att Attribut
     * @param comparator Vergleichsoperator
     * @param value Vergleichswert (unformatiert, also z.B. Teststring ohne '')
     * @param withNull Auch Elemente ohne Relation finden
     */
    public void addWhereRelationId(CmsAttribute att, String comparator, String value, boolean withNull) {
        if (att == null || !att.isOfType(14)) {
            throw new IllegalArgumentException("Attribute is NULL or not a RELATION attribute");
        }
        String code = getAlias(att);

        if (((RelationAttribute) att).isSingle()) {
            String fld = att.getField();

            addCoreTableJoin(att.getParent(), false);
            // The value is used without quoting; withNull adds an IS NULL alternative for elements
            // whose field holds no id.
            String where = "ele." + fld + " " + comparator + " " + value;
            if (withNull) {
                where = "(" + where + " OR ele." + fld + " IS NULL)";
            }
            addWhere(where);
        } else {
            addRelationJoin(att, false);
            String field = "rel.element" + (((RelationAttribute) att).getDirection() == RelationAttribute.FROM_TO ? "To" : "From");
            // With alias ab, FROM_TO, = and 42 this gives abrel.elementTo = 42; withNull turns it
            // into (abrel.elementTo = 42 OR abrel.elementTo IS NULL), which also keeps elements
            // without a relation.
            String where = code + field + " " + comparator + " " + value;

            if (withNull) {
                where = "(" + where + " OR " + code + field + " IS NULL)";
            }

            addWhere(where);
        }
    }

    /**
     * Fügt ein Where Statement auf den Term eines KEY Attributs.
     * 
     * @param att Attribut
     * @param comparator Vergleichsoperator
     * @param value Vergleichswert (unformatiert, also z.B. Teststring ohne '')
     */
    public void addWhereKeytableTerm(CmsAttribute att, String comparator, String value) {
        if (att == null) {
            throw new IllegalArgumentException("Attribute is NULL");
        }
        String code = getAlias(att);

        // addKeytableJoin rejects attributes that are not keys before the cast below runs; the
        // value is then quoted and its inner quotes doubled by addWhere.
        addKeytableJoin(att);
        String tbl = ((KeyAttribute) att).getTableCode();
        value = "'" + value + "'";
        addWhere(code + "tbl." + tbl + "term", comparator, value);
    }

    public void addWhereKeytableId(CmsAttribute att, String comparator, String value) {
        if (att == null) {
            throw new IllegalArgumentException("Attribute is NULL");
        }
        String fld = att.getField();

        addCoreTableJoin(att.getParent(), false);
        // Compares the stored key id directly with the raw value, so no key table join is needed.
        addWhere("ele." + fld + " " + comparator + " " + value);
    }

    public void addWhereMultikeytableId(CmsAttribute att, String comparator, String value) {
        if (att == null) {
            throw new IllegalArgumentException("Attribute is NULL");
        }
        // The class is checked before the cast; the raw value is compared with the relation
        // table's key id column, so an element matches through any one of its key rows.
        if (!(att instanceof MultikeyAttribute)) {
            throw new IllegalArgumentException("Attribute is not of type Multikey");
        }
        addMultikeytableRelationJoin(att);

        String fld = att.getField();
        String code = getAlias(att);
        String tbl = ((MultikeyAttribute) att).getKeytable().getCode();

        addWhere(code + "rel.id" + tbl + " " + comparator + " " + value);
    }

    /**
     * Fügt eine Freitextsuche über die Felder titel und summary in die WHERE-Liste ein.
     * 
     * @param value Freitext
     */
    public void addWhereFreetext(String value) {
        if (value != null) {
            // A null text adds no condition.
            addWhereFreetext(value, null);
        }
    }

    /**
     * Fügt eine Freitextsuche über die Feldlist in die WHERE-Liste ein.
     * 
     * @param value Freitext
     * @param fields List der Felder, die zusätzlich zu titel und summary durchsucht werden sollen (z.B. et_myfield).
     */
    public void addWhereFreetext(String value, String fields) {
        StringBuilder sb = new StringBuilder();
        // Builds one condition of case-insensitive substring matches on title, summary and each
        // extra field, ORed together; quotes are doubled, so Tom's gives lower(el.title) LIKE
        // '%tom''s%'.
        sb.append("lower(el.title) LIKE '%").append(value.toLowerCase().replaceAll("'", "''")).append("%'");
        sb.append(" OR lower(el.summary) LIKE '%").append(value.toLowerCase().replaceAll("'", "''")).append("%'");
        if (fields != null) {
            // Extra field names are split on commas without trimming and written as given.
            for (String f : fields.split(",")) {
                sb.append(" OR lower(").append(f).append(") LIKE '%").append(value.toLowerCase().replaceAll("'", "''")).append("%'");
            }
        }

        addWhere(sb.toString());
    }

    public void addWhereBoolean(String checkfield, boolean onlyTrue) {
        // A null field adds nothing; onlyTrue uses the field itself as condition, otherwise NULL
        // is treated like false.
        if (checkfield != null) {
            if (onlyTrue) {
                addWhere(checkfield);
            } else {
                addWhere("NOT " + checkfield + " OR " + checkfield + " IS NULL");
            }
        }
    }

    public void setLimit(String limit) {
        // Null removes the limit; any other text follows LIMIT as given, so 10 gives LIMIT 10.
        if (limit == null) {
            this.limit = "";
        } else {
            this.limit = "LIMIT " + limit;
        }
    }

    @Override
    protected SearchResult runSearch() {
        DataStorage ds = null;
        try {
            ds = getApplication().getDatastorage();
        } catch (Exception ex) {
            getApplication().getLogger().severe("This search works only for databases!");
            return null;
        }
        String sortspec = getSort();
        
        // The sort kept by the base class becomes the ORDER BY text.
        String fullsql = createSql(sortspec);
        SearchResult r = ds.executeQuery(fullsql, true);
        // A null query result is replaced by an empty result carrying the SQL, so the caller gets
        // an object whenever storage is available.
        if (r == null) {
            r = new SearchResult();
            r.setSql(fullsql);
        }

        if (!selectRelationAttributes.isEmpty()) {
            List<DataRecord> recs = r.getResult();
            if (recs != null) {
                for (DataRecord rec : recs) {
                    for (CmsAttribute att : selectRelationAttributes) {
                        // For each selected relation term, a row whose related element is flagged
                        // deleted gets an empty title and a null stored under the alias followed
                        // by id.
                        if (rec.getBoolean(getAlias(att) + "del", false)) {
                            rec.put(getAlias(att), "");
                            rec.put(getAlias(att) + "id", null);
                        }
                    }
                }
            }
        }
        return r;
    }

    public void setSearchForm(SearchForm frm) {
        this.searchform = frm;
    }

    public SearchForm getSearchform() {
        return searchform;
    }

    /**
     * Gibt den alias eines Feldes zurück. Je nach Konstruktor-Parameter wird der Elementcode vorangestellt.
     *
     * @param att Attribut
     * @return Alias des Feldes
     */
    public String getAlias(CmsAttribute att) {
        // Element code news and attribute code author give newsauthor, otherwise just author. All
        // table aliases derive from this, so without the prefix attributes of different elements
        // sharing a code share their joins, and checkTableJoin keeps only the first.
        if (useElementcodeInAlias) {
            return att.getParent().getElementcode() + att.getCode();
        } else {
            return att.getCode();
        }
    }
}
