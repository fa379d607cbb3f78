/*
 * Holds the uploaded files of one CMS element attribute as UploadItem objects kept in three lists:
 * active items, items flagged deleted, and items queued for removal. Items come in through the
 * addUpload overloads, from stored records in setValue(DataRecord, boolean), or from an XML/ZIP
 * import that writes files into the application's temp location after a canonical-path check.
 * Deleting flags an item and moves it from items to itemsDeleted. removeDeletedItems or purge then
 * move itemsDeleted into itemsToBeRemoved, which stays filled until clearItemsToBeRemoved.
 * Rendering uses only active items, while serialization, the database value and the filename lists
 * cover deleted items too.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class UploadAttribute extends CmsAttribute {

	/**
	 * Left at 0 when the XML has no maxcount; 0 or a negative value means no limit, and 1 makes
	 * isSingle true, so adding a non-deleted item replaces the active ones.
	 */
	protected int maxcount;
	/**
	 * Active uploads: these are the only ones rendered, counted by size and hasValue, and searched
	 * by getUploadItemById.
	 */
	protected List<UploadItem> items;
	/**
	 * Items flagged deleted that are still returned by getAllUploadItems, so they still appear in
	 * toJDOMElement, getDatabaseValue and getFilenames.
	 */
	protected List<UploadItem> itemsDeleted;
	/**
	 * Filled only by removeDeletedItems or purge and exposed by getRemovedUploadItems.
	 */
	protected List<UploadItem> itemsToBeRemoved;
	protected String extensions = null;
	protected String extensionDesc = null;
	
	public UploadAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
		super(app, parent, xml);
		
		if(xml.getAttribute("maxcount") != null)
			maxcount = xml.getAttribute("maxcount").getIntValue();
		if(xml.getAttribute("extensions") != null)
		{
			// The text before the first semicolon becomes extensions and the text after it becomes
			// the description; for example "pdf;Documents" gives "pdf" and "Documents".
			extensions = xml.getAttributeValue("extensions").split(";")[0];
			extensionDesc = xml.getAttributeValue("extensions").split(";")[1];
		}
		
		
		items = new ArrayList<UploadItem>();
		itemsDeleted = new ArrayList<UploadItem>();
		itemsToBeRemoved = new ArrayList<UploadItem>();
	}
	
	public String getExtensions() {
		return extensions;
	}
	
	public String getExtensionDescription() {
		return extensionDesc;
	}
	
	@Override
	public void copyFrom(CmsAttribute att) {
		try {
			// att must be an UploadAttribute; this local list includes the source's deleted items
			// and hides the field of the same name.
			List<UploadItem> items = ((UploadAttribute) att).getAllUploadItems();
			// clear keeps the previous items as deleted instead of dropping them.
			this.clear();
			
			for(UploadItem item : items) {
				// Each source file is copied into the temp location under its display name; the
				// copy keeps the source's deleted flag, so addUpload sorts it into items or
				// itemsDeleted.
				File f = new File(app.getTempfileLocation(), item.getName());
				app.getFileAccess().copy(item.getFile(), f);
				UploadItem itemCopy = new UploadItem(app, f.getParentFile(), f.getName(), "", f.length(), new Date(), 1);
				itemCopy.setAttributecode(att.getCode());
				itemCopy.setDeleted(item.isDeleted());
				this.addUpload(itemCopy);
			}
		} catch (IOException e) {
		}
	}
	
	@Override
	public String getValue() {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for(UploadItem item: items) {
			if(!first) result.append(", ");
			// Each active item becomes a link under the servlet's "element" path with its
			// HTML-escaped name, and links are joined by ", ".
			result.append("<a href=\"").append(item.getUrl(app.getServletUrl() + "element")).append("\">").append(CmsApplication.escapeHtml(item.getName())).append("</a>");
			first = false;
		}
		return result.toString();
	}
	
	/**
	 * The value is already HTML (links to the files).
	 */
	@Override
	protected String getHTMLview(String js) {
		return getValue();
	}

	@Override
	public void setValue(String value) {
		// The value is either one existing file path or a comma-separated list of paths; entries
		// that are not regular files are skipped.
		File f = new File(value);
		if(f.isFile()) addUpload(f);
		else {
			String[] split = value.split(",");
			for(String filename: split) {
				f = new File(filename);
				if(f.isFile()) addUpload(f);
			}
		}
	}
	
	@Override
	public void setValue(DataRecord rs, boolean loadfull) {
		// Existing items are first flagged deleted, then the stored items for this element and
		// code are split by their deleted flag.
		clear();
		ArrayList<UploadItem> uploadItems = app.getDatastorage().getUploadItems(parent.getId(), getCode(), true);

		for(UploadItem item : uploadItems) {
			if(item.isDeleted()) itemsDeleted.add(item);
			else items.add(item);
		}
	}
	
	/**
	 * Setzt die Werte anhand einer XML Datei
	 * @param jdom Elemente-Knoten des XML-Baumes
	 */
	public void setValue(Element jdom, ZipFile zip) {
		
		if(jdom == null) 
			return;
		
		// Uploads
		StringBuilder sb = new StringBuilder();
		// Each uploaditem child is matched by its filename attribute against the current items,
		// deleted ones included; a match is kept as is, and anything else is written to the temp
		// location and added.
		List<Element> items = jdom.getChildren("uploaditem");
		sb.append(items.size()).append(" UploadItems found, added: ");
		

		// Snapshot taken before any additions, so only items that existed before the import can be
		// deleted at the end.
		List<UploadItem> itemsOrigs = this.getAllUploadItems();
		List<UploadItem> itemsOrigInSource = new ArrayList<UploadItem>();
		
		// finde alle neuen Dateinamen
		for(Element item : items) {
			
			try {
				
				String filename = item.getAttributeValue("filename", "");

				//check if file already contained from previous import
				boolean foundInOrig = false;
				for (UploadItem itemOrig : itemsOrigs)
				{
					boolean sameName = filename.equals(itemOrig.getFilename());
					if (sameName) { //file already contained
						foundInOrig = true;
						//add to list of items in source
						itemsOrigInSource.add(itemOrig);
						break;
					}
				}
				
				//skip if file already found in original upload list
				if (foundInOrig ) continue;
				
				// The name attribute gives the temp file name, with filename as the fallback.
				String originalFilename = item.getAttributeValue("name");
				if(originalFilename == null) {
					originalFilename = filename;
				}
				
				File f = new File(app.getTempfileLocation(), originalFilename);

				// extract the filename without extension :
				String filenameWithoutExt = Util.getFileNameWithoutExtension(f);
				String filenameExt = Util.getFileExtension(f);
				int counter = 1;
				String filenamePlus = "";
				// Avoids overwriting by putting a counter before the extension: if "report.pdf"
				// exists the next tries are "report1.pdf", then "report2.pdf".
				while (f.exists()) {
					filenamePlus = filenameWithoutExt+counter+("." + filenameExt);
					counter ++;
					f = new File (app.getTempfileLocation(), filenamePlus);
				}
				// Checked on the final name, so a name that resolves outside the temp folder
				// throws here and the catch below skips that element.
				if(!isInsideTempfileLocation(f)) {
					throw new IOException("upload path outside of temp folder: " + originalFilename);
				}

				if(zip != null) {
					// Looked up by filename, then by name; if neither entry exists nothing is
					// written, but the item is still added below.
					ZipEntry e = zip.getEntry(item.getAttributeValue("filename"));
					if(e == null)
						e = zip.getEntry(item.getAttributeValue("name"));
					if(e != null) {
						try (InputStream is = zip.getInputStream(e); FileOutputStream fos = new FileOutputStream(f)) {
							Util.copy(is, fos);
						}
					}
					else
						app.getLogger().severe("cannot find upload in ZIP: " + filename);
				}
				// -1 is the fallback handed to Util.parseLong when the id attribute is absent.
				long itemId = Util.parseLong(item.getAttributeValue("id", "-1"), -1L);
				UploadItem newItem = addUpload(f);
				// If the exported id is free in storage, the new item takes it. When the item's
				// own id is lower, the idfileupload sequence is raised first; for example, itemId
				// 50 against a new id of 12 sets the sequence to 51 and the item becomes 50.
				if(itemId >= 0 && !app.getDatastorage().hasUpload(itemId)) {
					if(newItem.getId() < itemId) {
						app.getDatastorage().setSequenceValue("idfileupload", itemId + 1);
					}
					
					newItem.setId(itemId);
					app.getDatastorage().createId("idfileupload");
				}
				sb.append(f.getName()).append(", ");
			}
			catch(IOException ex) {
				Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		
		
		//delete all remaining items that are not contained anymore in imported file
		sb.append("deleted: ");
		// Earlier items whose filename did not appear in the source are flagged deleted; remove
		// returns false for those already in itemsDeleted, so none is listed twice.
		for(UploadItem item : itemsOrigs) {
			if (!itemsOrigInSource.contains(item)) {
					item.setDeleted(true);
					if(this.items.remove(item)) itemsDeleted.add(item);
					sb.append(item.getName()).append(", ");
			}			
		}
		
	}
	
	@Override
	public boolean checkValue(String value) {
		return true;
	}
	
	@Override
	public boolean hasValue() {
		return !items.isEmpty();
	}
	
	@Override
	public void clear() {
		// Items stay listed as deleted; clearWithoutDelete, in contrast, empties both lists
		// without flagging anything.
		for(UploadItem item : items) {
			item.setDeleted(true);
		}
		itemsDeleted.addAll(items);
		items.clear();
	}
	
	public void clearWithoutDelete() {
		itemsDeleted.clear();
		items.clear();
	}
	
	@Override
	public String getDatabaseValue() {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		result.append("(");
		// Ids of active and deleted items go inside parentheses, for example ids 4 and 9 give
		// "(4,9)"; with no items the result is "(-1)".
		for(UploadItem item :  getAllUploadItems()) {
			if(!first) result.append(",");
			result.append(item.getId());
			first = false;
		}
		if(first) result.append("-1");
		result.append(")");
		return result.toString();
	}
	
	@Override
	public int getType() {
		return 15;
	}
	
	public boolean isSingle() {
		return (maxcount == 1);
	}
	
	@Override
	protected String getHTMLedit(String name, String js) {
		StringBuilder html = new StringBuilder();
		String img = app.getResourceUrl();
		// The hidden input carries the field name; each active item gets its id, a link and a
		// trash icon that calls the script's deleteUpload with element id, code and item id.
		html.append("<input type=\"hidden\" meta_id=\"cms_").append(name).append("\" name=\"").append(name).append("\" />");
		for(UploadItem item : items) {
			html.append("[").append(item.getId()).append("] ");
			html.append("<a href=\"").append(item.getUrl(app.getServletUrl() + "element")).append("\">").append(CmsApplication.escapeHtml(item.getName())).append("</a>");
			html.append("&nbsp;<img src=\"").append(img + "buttons/ele_trash.gif\" onclick=\"" + js + ".deleteUpload(").append(parent.getId()).append(",'").append(getCode()).append("',").append(item.getId()).append(")\">");
			html.append("<br>");
		}
		// With maxcount 3, one item shows both the file input and the add button; with two items
		// only the input shows, because 2 is less than 3 but not less than 2.
		if(maxcount <= 0 || items.size() < maxcount) {
			html.append("<input type=\"file\" meta_id=\"cms_").append(name).append("\" name=\"").append(name).append(".1\" />");
		}
		if(maxcount <= 0 || items.size() < maxcount - 1) {
			html.append("&nbsp;&nbsp;<img onclick=\"" + js + ".addUpload2(").append(parent.getId()).append(",'").append(getCode()).append("',2,'").append(app.getServletUrl()).append("','" + (js ) + "')\" src=\"").append(img).append("buttons/ele_add.gif\"><br/>");
		}
		html.append("<div id=\"gridont_" + parent.getId() + "_" + getCode() + "_newfiles\">");
		html.append("</div>");
		// The apply button calls the script's addUpload with the attribute group as well, so files
		// can be stored before the whole element is saved.
		html.append("&nbsp;&nbsp;Zwischenspeichern:&nbsp; <img onclick=\"" + js + ".addUpload(").append(parent.getId()).append(",'").append(getCode()).append("',2,'").append(app.getServletUrl()).append("','").append(getAttributegroup()).append("','" + (js ) + "')\" src=\"").append(img).append("buttons/apply.gif\"><br/>");

		return html.toString();						
	}
	
	@Override
	public String toHTMLedit(String style, String js)
	{
		StringBuilder html = new StringBuilder();
		html.append("<tr style=\"").append(style).append("\"><td class=\"grid_ele_label\" valign=\"top\">");	
		html.append(getLabel());
		html.append("</td><td id=\"gridcms_dlg_element_").append(parent.getId()).append("_").append(getCode()).append("\" class=\"grid_ele_value\" valign=\"top\">");
		html.append(getHTMLedit(getCode(), js ));
		html.append("</td></tr>");
		return html.toString();		
	}
	
	@Override
	public Element toJDOMElement() {
		// One child element per item, deleted ones included, under an element named by the
		// attribute code.
		Element e = new Element(code);
		for(UploadItem item :  getAllUploadItems()) {
			e.addContent(item.toJDOMElement());
		}
		return e;
		
	}
	
	public String getFilenames() {
		return getFilenames(",");
	}
	
	public String getFilenames(String separator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for(UploadItem item :  getAllUploadItems()) {
			if(!first) sb.append(separator);
			sb.append(item.getName());
			first = false;
		}
		return sb.toString();
	}
	
	public ArrayList<String> getFilenamesAsArrayList() {
		ArrayList<String> names = new ArrayList<String>();
		for(UploadItem item :  getAllUploadItems()) {
			names.add(item.getName());
		}
		return names;
	}
	
	public boolean hasUploads() { return items.size() > 0; }
	
	public void addUpload(String id, HashMap<Long, UploadItem> uploads) {
		try {
			// An id that does not parse or is missing from the map ends in the catch, which logs
			// and adds nothing.
			UploadItem item = uploads.get(Long.parseLong(id));
			item.setReference(parent.getId(), parent.getElementcode());
			if(item.isDeleted()) itemsDeleted.add(item);
			else items.add(item);
		} catch (Exception ex) {
			Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, "Cannot add upload: " + ex.getMessage(), ex);
		}
	}
	
	public void addUpload(UploadItem item) {
		try {
			// Virtual attributes leave the item's parent reference unchanged.
			if(!isVirtual()) item.setReference(parent.getId(), parent.getElementcode());
			if(isSingle() && !item.isDeleted()) items.clear();
			
			UploadItem foundItem = null;
			// Matching is by id against active items only. With a match, a deleted incoming item
			// replaces it in itemsDeleted; a non-deleted duplicate is ignored.
			for (UploadItem it: items){
				if (it.getId() == item.getId()) 
					foundItem = it;
			}
			
			if (foundItem != null){
				if(item.isDeleted()) {itemsDeleted.add(item);items.remove(foundItem);}
			}else {
				if(item.isDeleted()) itemsDeleted.add(item);
				else  items.add(item);
			}
			
		} catch (Exception ex) {
			Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, "Cannot add upload: " + ex.getMessage(), ex);
		}
	}
	
	
	public UploadItem addUpload(File f) {
		String mimetype = "";
		// The mimetype is left empty, and the file's current length and time are recorded.
		UploadItem item = new UploadItem(app, f.getParentFile(), f.getName(), mimetype, f.length(), new Date(), 2);
		item.setAttributecode(code);
		addUpload(item);
		return item;
	}
	
	public UploadItem addUpload(String filename, ZipFile zip) {

		UploadItem item = null;
		
		try {
			// Only the last path component is used to find the ZIP entry, and any IOException
			// makes the method return null.
			File f = new File(app.getTempfileLocation(), filename);
			if(!isInsideTempfileLocation(f)) {
				throw new IOException("upload path outside of temp folder: " + filename);
			}
			
			if(zip != null) {
				ZipEntry e = zip.getEntry(f.getName());
				if(e != null) {
					InputStream is = zip.getInputStream(e);
					FileOutputStream fos = new FileOutputStream(f);
					Util.copy(is, fos);
					
					Util.closeStream(is);
					Util.closeStream(fos);
				}
			}
			
			return addUpload(f);		
		} catch (IOException e) {
			// do nothing
		}
		
		return item; 
	}
	
	private boolean isInsideTempfileLocation(File f) throws IOException {
		// The trailing separator makes a sibling such as "/tmp/cms2" fail against the base
		// "/tmp/cms"; canonical paths resolve ".." segments first.
		String base = new File(app.getTempfileLocation(), ".").getCanonicalPath();
		if(!base.endsWith(File.separator)) base = base + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}
	
	public UploadItem getUploadItemById(long id) {
		for(UploadItem item : items) {
			if(item.getId() == id) {
				return item;
			}
		}
		return null;
	}
	
	public List<UploadItem> getUploadItems() { return items; }
	
	public List<UploadItem> getAllUploadItems() {
		ArrayList<UploadItem> allitems = new ArrayList<UploadItem>();
		allitems.addAll(items);
		allitems.addAll(itemsDeleted);
		return allitems;
	}
	
	public ArrayList<UploadItem> getImageUploadItems() {
		return getImageUploadItems(-1);
	}
	public ArrayList<UploadItem> getImageUploadItems(long detail) {
		ArrayList<UploadItem> imageitems = new ArrayList<UploadItem>();
		
		for(UploadItem item : items) {
			// A negative detail accepts any detail value; the overload above passes -1.
			if(item.isImage() && (detail < 0 || item.getUploadDetail() == detail)) {
				imageitems.add(item);
			}
		}
		
		return imageitems;
	}
	
	public UploadItem getUploadItem(int index) {
		// An index at or past the end gives null.
		if(items.size() <= index) return null;
		else return items.get(index);
	}
	
	public UploadItem getFirstUploadItem() {
		if(size() > 0) {
			return getUploadItem(0);
		}
		return null;
	}
	
	public String getFirstUploadItemName() {
		if(size() > 0) {
			return getFirstUploadItem().getName();
		}
		return "";
	}
	
	public File getFirstUploadItemFile() {
		if(size() > 0) {
			return getFirstUploadItem().getFile();
		}
		return null;
	}
	
	public int size() { return items.size(); }
	
	public void deleteUpload(long id) {
		UploadItem item = getUploadItemById(id);
		if(item != null) deleteUpload(item);
	}
	
	public void deleteUpload(UploadItem item) {
		// The flag is set first; if equality-based removal fails, the active item with the same id
		// is removed. The given item lands in itemsDeleted either way.
		item.setDeleted(true);
				
		boolean success = items.remove(item);
		if(!success) {
			UploadItem item2 = getUploadItemById(item.getId());
			if(item2 != null)
				items.remove(item2);
		}
		itemsDeleted.add(item);
	}
	
	/**
	 * schiebt alle geloeschten Items in ein eigenes itemToRemove.. 
	 */	
	public void removeDeletedItems() {
		// Does the same as purge: the deleted items move over, and itemsToBeRemoved keeps growing
		// until clearItemsToBeRemoved.
		itemsToBeRemoved.addAll(itemsDeleted);
		itemsDeleted.clear();
		
	}
	
	/**
	 * löscht die Listen der noch offen stehenden Item-Löschoperationen
	 */	
	public void clearItemsToBeRemoved() {
		itemsToBeRemoved.clear();
	}
	
	/**
	 * schiebt alle geloeschten Items in die Liste der zu entfernenden Items
	 */
	public void purge() {
		itemsToBeRemoved.addAll(itemsDeleted);
		itemsDeleted.clear();
	}
	
	public List<UploadItem> getRemovedUploadItems() {
		// Returns the list itself, so callers see later changes.
		return itemsToBeRemoved;
	}
}
