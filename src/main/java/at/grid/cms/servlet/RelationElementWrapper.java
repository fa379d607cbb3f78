package at.grid.cms.servlet;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.element.CmsElement;

public class RelationElementWrapper {
	public CmsElement e = null;
	/** main element from where the relation wrapper was instanciated */
	public CmsElement emain = null;
	public RelationAttribute att = null;
	public String error = null;
	public String js = "gridelement";
	public String attgroup = null;
	
	public boolean hasError() {
		return error != null;
	}
}
