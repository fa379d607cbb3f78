/*
 * Renders a list of element ids into one A4 PDF held in memory, which callers fetch as bytes or
 * write to a file. createPdf loads each element for the given user. For each one it writes the
 * title, the visible data attributes laid out by type, comments when allowed, three metadata
 * fields and a generator line, then starts the next element on an odd page. A page event draws the
 * current element's title at the top and the page number at the bottom of each page. A failure
 * inside one element is logged and the remaining ids still render.
 */
package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.ImageAttribute;
import at.grid.cms.attribute.MultikeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.search.AbstractWebSearch;
import at.grid.util.Util;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Creates a PDF from a selection of elements, by passing the IDs to this class.
 * 
 */
public class CmsElementPdfExport {

    /**
     * Holds the finished PDF; createPdf replaces it with a fresh buffer on each run so repeated
     * calls do not append to old output.
     */
    ByteArrayOutputStream fos = new ByteArrayOutputStream();

    AbstractWebSearch aws = null;
    String[] ids = null;
    CmsApplication app = null;
    CmsUser user = null;

    Document document = null;
    PdfWriter writer = null;

    /**
     * Registered with the writer on each run; writeElementToPdf sets its header text before adding
     * content, so pages show the title of the element being written.
     */
    PageEvent pageEvent = new PageEvent();

    int fontFamily = Font.HELVETICA;
    /**
     * Each format pairs a font with spacing before and after a paragraph; e.g. titles use 14pt
     * bold with 10 after, sections 12pt underlined with 10 before and 8 after.
     */
    ParagraphFormat formatTitle = new ParagraphFormat(new Font(fontFamily, 14, Font.BOLD), 0, 10);
    ParagraphFormat formatSection = new ParagraphFormat(new Font(fontFamily, 12, Font.UNDERLINE), 10, 8);
    ParagraphFormat formatCommentTitle = new ParagraphFormat(new Font(fontFamily, 10, Font.UNDERLINE), 5, 3);
    ParagraphFormat formatAttribute = new ParagraphFormat(new Font(fontFamily, 10, Font.NORMAL), 0, 0);

   

    /**
     * Only stores its arguments; the PDF is built later by createPdf.
     */
    public CmsElementPdfExport(String[] ids, CmsApplication app, CmsUser user) throws DocumentException, FileNotFoundException {
        this.ids = ids;
        this.app = app;
        this.user = user;

    }

    /**
     * Sets custom font sizes for the PDF export.
     *
     * @param sizeTitle the title size
     * @param sizeSection the title size of a section
     * @param sizeAttribute the size of the text of an attribute
     */
    public void setFontSize(float sizeTitle, float sizeSection, float sizeAttribute) {
        // Changes the shared font objects in place, so it must run before createPdf; the comment
        // heading font keeps its size.
        formatTitle.font.setSize(sizeTitle);
        formatAttribute.font.setSize(sizeAttribute);
        formatSection.font.setSize(sizeSection);
    }

    /**
     * Closing the document at the end flushes the last page into fos, so the buffer is complete
     * only after this returns. The id parsing and element loading sit outside the per-element try,
     * so a non-numeric id ends the run before the document is closed.
     */
    public void createPdf() throws DocumentException {

        document = new Document(PageSize.A4);

        fos = new ByteArrayOutputStream();
        writer = PdfWriter.getInstance(document, fos);

        writer.setPageEvent(pageEvent);

        document.open();

        for (String id :  ids) {
            CmsElement element = app.loadElement(Long.parseLong(id), user);

            // Errors from a single element are logged with its id and skipped; whatever was
            // already added for that element stays in the document.
            try {
                writeElementToPdf(element);
            } catch (Exception ex) {
                app.getLogger().log(Level.SEVERE, "Error while creating PDF for element ID " + id + ", " + ex.toString());
            }
        }

        document.close();

    }

    public byte[] getByteArrayOfPdf() throws DocumentException {
        // Rebuilds the whole PDF on each call and returns a copy of the buffer's bytes.
        createPdf();
        return fos.toByteArray();
    }

    /**
     * creates a PDF-document and writes it to the given file
     *
     * @param outputfile the target file
     */
    public void writeToFile(File outputfile) throws FileNotFoundException, IOException, DocumentException {

        createPdf();
        
        // The file stream is closed by try-with-resources even if writing fails.
        try (FileOutputStream file = new FileOutputStream(outputfile)) {
            fos.writeTo(file);
        }
    }

    private com.lowagie.text.Paragraph createParagraph(String content, ParagraphFormat fmt) {
        Paragraph paragraph = new com.lowagie.text.Paragraph(content, fmt.font);
        paragraph.setSpacingBefore(fmt.spacingBefore);
        paragraph.setSpacingAfter(fmt.spacingAfter);

        return paragraph;

    }

    /**
     * The header is set first so the pages this element fills carry its title.
     */
    private void writeElementToPdf(CmsElement element) throws DocumentException, BadElementException, MalformedURLException, IOException {

        pageEvent.setHeader(element.getTitle());

        document.add(createParagraph(element.getTitle(), formatTitle));

        Iterator<CmsAttribute> it = element.getDataAttributes().iterator();
        CmsAttribute att;
        while (it.hasNext()) {
            att = it.next();
            addAttributeToDocument(att);
        }

        // create comments
        if (element.doAllowComments()) {

            document.add(createParagraph(app.getResourceText("core.element.comment", element.getCurrentUser().getCurrentLocale()), formatSection));
            // Fills element.comments from storage, so the loop below reads freshly loaded
            // comments.
            element.getApplication().getDatastorage().loadElementCommnets(element);
            for (CmsComment comment : element.comments) {
                document.add(createParagraph(comment.getName() + " (" + Util.formatDate(comment.getIssuedate(), Util.DATETIME_READ) + "):", formatCommentTitle));
                document.add(createParagraph(comment.getComment(), formatAttribute));
            }
        }

        // This heading is added even when none of the three metadata attributes is visible.
        document.add(createParagraph("Metadata", formatSection));
        it = element.getMetaAttributes().iterator();
        while (it.hasNext()) {
            att = it.next();
            // filter all meta-attributes that are not ID, Lastedit and lasteditby
            if ("meta_id".equals(att.getCode())
                    || "meta_lastedit".equals(att.getCode())
                    || "meta_lasteditby".equals(att.getCode())) {

                addAttributeToDocument(att);
            }
        }

        document.add(createParagraph(" ", formatAttribute));
        document.add(createParagraph("Generated by: " + user.getUsername() + ", " + Util.formatDate(new Date(System.currentTimeMillis()), Util.DATETIME_READ), formatAttribute));

        // Ends the current page; the check below reads the number of the page that is about to
        // start.
        document.newPage();
        // if the new page number is even, add an additional empty page so the next element starts on an odd page
        if (writer.getPageNumber() % 2 == 0) {
            // iText skips a new page on an empty page unless the page is marked as not empty
            writer.setPageEmpty(false);
            // E.g. an element ending on page 3 moves on to page 4, which is even, so this extra
            // break leaves page 4 blank and the next element begins on page 5.
            document.newPage();
        }
    }

    /**
     * renders a given CmsAttribute to a PDF document Layouts the attribute
     * according to the datatype
     */
    private void addAttributeToDocument(CmsAttribute att) throws DocumentException, BadElementException, MalformedURLException, IOException {

        // Hidden or view-disabled attributes produce nothing; the remaining branches choose a
        // layout by attribute type, with a plain label and value row as the fallback.
        if (!att.isShowView() || att.isHidden()) {
        } else if (att.getType() == 17) { // line
            document.add(createParagraph("", formatSection));
            document.add(createParagraph(att.getLabel(), formatSection));

        } else if (att.getType() == 18) { // subelement
            // ignored
        } else if (att.getType() == 14) { // relation

            boolean first = true;
            // Subelement relations print each full element as a numbered table; e.g. label 'Parts'
            // gives 'Parts 1', 'Parts 2'. Other relations list one row per summary that is not in
            // the trash, with the label only on the first row.
            if (((RelationAttribute) att).isSubelement()) {
                
                int count = 1;
                for (CmsElement sub : ((RelationAttribute) att).getFullElements()) {
                    insertSubelement(att.getLabel() + " " + count, sub);
                    count++;
                }
                
            } else {
                RelationAttribute relation = (RelationAttribute) att;
                
                for(CmsElementSummary e : relation.getElements()) {
                    if(!e.isTrash()) {
                        String content = e.getTitle();
                        // include type 2 adds the summary
                        if(relation.getIncludeType() == RelationAttribute.INCLUDE_SUMMARY) {
                            content = content + "\n" + e.getSummary();
                        }
                        insertLabelAndText(first ? att.getLabel() : "", content);
                        first = false;
                    }
                }
                
            }
        } else if (att.getType() == 10) { // multikey
            boolean first = true;
            MultikeyAttribute multikey = (MultikeyAttribute) att;
            // One row per value, with the label only on the first; an empty value list adds
            // nothing.
            for (String s : multikey.getValues()) {
                insertLabelAndText(first ? att.getLabel() : "", s);
                first = false;
            }

        } else if (att.getType() == 15) { // upload
            boolean first = true;
            Iterator<UploadItem> it = null;

            UploadAttribute uploadAttribute = (UploadAttribute) att;
            it = uploadAttribute.getUploadItems().iterator();


            UploadItem item;

            while (it.hasNext()) {
                item = it.next();
                // Only the resolved file name is printed, which for id-prefixed files includes the
                // id.
                insertLabelAndText(first ? att.getLabel() : "", item.getFilename());

                first = false;
            }
        } else if (att.getType() == 16) { // image
            boolean first = true;

            ImageAttribute imageAttribute = (ImageAttribute) att;

            for (UploadItem item : imageAttribute.getUploadItems()) {
                // Loads each image from its resolved path and scales it to 70 points wide; if the
                // file cannot be read the exception ends this element's output.
                Image image = Image.getInstance(item.getAbsolutePath());
                image.scaleAbsoluteWidth(70);
               
                if (first) {
                    insertImage(att.getLabel(), image);
                } else {
                    insertImage("", image);
                }
                first = false;
            }
        } else {
            insertLabelAndText(att.getLabel(), att.getValue());
        }
    }

    /**
     * Adds one borderless row with the label and the text; relative widths 25:70 give the label
     * column about 26% of the table width.
     */
    private void insertLabelAndText(String label, String title) throws DocumentException {

        PdfPTable table = new PdfPTable(2);

        // a table with two columns
        table.setWidths(new int[]{25, 70});


        PdfPCell cell = new PdfPCell();
        cell.setBorder(0);
        cell.setPhrase(new Phrase(label, formatAttribute.font));
        table.addCell(cell);

        cell.setPhrase(new Phrase(title, formatAttribute.font));
        table.addCell(cell);

        table.completeRow();

        // define where the table should appear on the page
        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        // add the table to the PDF stream
        document.add(table);

    }

    /**
     * Writes one three-column row for each visible attribute of the element that is not of type
     * 18: the caption on the first row only, then label and value. Widths 25:20:50 split the table
     * about 26%, 21% and 53%. An element with no such attributes adds an empty table.
     */
    private void insertSubelement(String lbl, CmsElement ele) throws DocumentException {

        PdfPTable table = new PdfPTable(3);

        // a table with three columns
        table.setWidths(new int[]{25, 20, 50});

        boolean first = true;

        for (CmsAttribute att : ele.getDataAttributes()) {

            if (att.isHidden() || !att.isShowView() || att.isOfType(18)) {
                continue;
            }

            PdfPCell cell = new PdfPCell();
            cell.setBorder(0);
            cell.setPhrase(new Phrase(first ? lbl : "", formatAttribute.font));
            table.addCell(cell);

            cell.setPhrase(new Phrase(att.getLabel(), formatAttribute.font));
            table.addCell(cell);

            cell.setPhrase(new Phrase(att.getValue(), formatAttribute.font));
            table.addCell(cell);


            table.completeRow();

            // define where the table should appear on the page
            table.setHorizontalAlignment(Element.ALIGN_LEFT);

            first = false;

        }

        document.add(table);

    }

    private void insertImage(String label, Image image) throws DocumentException {

        PdfPTable table = new PdfPTable(2);

        // a table with two columns
        table.setWidths(new int[]{25, 70});


        PdfPCell cell = new PdfPCell();
        cell.setBorder(0);
        cell.setPhrase(new Phrase(label, formatAttribute.font));
        table.addCell(cell);

        // The image fills the second cell in place of text.
        cell.setImage(image);
        table.addCell(cell);

        table.completeRow();

        // define where the table should appear on the page
        table.setHorizontalAlignment(Element.ALIGN_LEFT);

        // add the table to the PDF stream
        document.add(table);

    }

    /**
     * At each page end, draws the header and the page number centred on the text area, 10 points
     * above the top margin and 10 points below the bottom margin.
     */
    class PageEvent extends PdfPageEventHelper {

        String header = "";

        public void setHeader(String h) {
            this.header = h;
        }

        public PageEvent() {
        }

        public void onEndPage(PdfWriter writer, Document document) {
            PdfContentByte cb = writer.getDirectContent();
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
                    new Phrase(header), (document.right() - document.left()) / 2 + document.leftMargin(), document.top() + 10, 0);
            ColumnText.showTextAligned(cb, Element.ALIGN_CENTER,
                    new Phrase("Seite " + document.getPageNumber()), (document.right() - document.left()) / 2 + document.leftMargin(), document.bottom() - 10, 0);
        }
    }

    /**
     * Bundles a font with paragraph spacing; the font object is shared, so setFontSize affects
     * every paragraph built afterwards.
     */
    class ParagraphFormat {

        Font font;
        float spacingBefore = 0;
        float spacingAfter = 0;

        public ParagraphFormat(Font f, float spaceBefore, float spaceAfter) {
            this.font = f;
            this.spacingAfter = spaceAfter;
            this.spacingBefore = spaceBefore;
        }
    }
}
