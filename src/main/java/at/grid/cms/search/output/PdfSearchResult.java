/*
 * Renders the rows of a web search as a landscape A4 PDF held in memory. createPdf writes a title
 * line and a borderless info table with user name, timestamp and, if enabled, search criteria and
 * sort. It then adds the result table from createTable, which has a header row, one row per record
 * and an optional sum row. While cells are filled, checkWidthOfColumn raises the per-field entries
 * in columnWidths, and these become relative column widths at the end. showColumn picks the
 * columns, and getByteArrayOfPdf and writeToFile each rebuild the document before reading fos.
 */
package at.grid.cms.search.output;

import at.grid.cms.content.UploadItem;
import at.grid.cms.search.AbstractWebSearch;
import at.grid.cms.search.ListColumn;
import at.grid.cms.storage.DataRecord;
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
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Create preprinted pdf search result 
 */
public class PdfSearchResult {

    /**
     * Holds the rendered PDF. createPdf swaps in a fresh stream on each run, so callers must run
     * it first, as both output methods do.
     */
    ByteArrayOutputStream fos = new ByteArrayOutputStream();
    AbstractWebSearch aws = null;
    /**
     * Longest content length seen per column field. Each createPdf resets it to 20 for every shown
     * column, and afterwards it is only ever raised. Columns that share a field share one entry.
     */
    HashMap<String, Integer> columnWidths = new HashMap<String, Integer>();

    //CONSTRUCTORS
    /**
     * Constructor
     */
    public PdfSearchResult(AbstractWebSearch aws) throws DocumentException, FileNotFoundException {
        // The search is kept so both output methods can pass it to createPdf.
        this.aws = aws;
    }

    /**
     * Creates a pdf with the result of the Search.
     */
    public void createPdf(AbstractWebSearch aws, String company, String topic) throws DocumentException {
        // Landscape A4. The writer attached below streams into the new fos until the document is
        // closed.
        Document document = new Document(PageSize.A4.rotate());
        fos = new ByteArrayOutputStream();
        PdfWriter.getInstance(document, fos);
        document.open();
        int colcount = 0;
        // Counts the shown columns for the table's column count and seeds their widths. This must
        // run before createTable, whose width checks unbox these map entries.
        for (ListColumn col : aws.getColumns()) {
            if (showColumn(col)) {
                colcount++;
                columnWidths.put(col.field, 20);
            }
        }

        document.addTitle("Suchergebnis");
        document.add(new Paragraph(company + " (" + topic + ")", fontTitle));
        document.add(emptyLine);

        // A one-column table, so each info line spans the full page width in its own row.
        PdfPTable tableinfo = new PdfPTable(1);
        tableinfo.setWidthPercentage(100);
        PdfPCell cell = new PdfPCell();
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPhrase(new Phrase(aws.getUser().getUsername() + ", " + Util.formatDate(new Date(), Util.DATETIME_READ), fontRow));
        tableinfo.addCell(cell);
        tableinfo.completeRow();
        if (aws.doShowSearchcriteria()) {
            PdfPCell cellSearchCriteria = new PdfPCell();
            cellSearchCriteria.setBorder(Rectangle.NO_BORDER);
            cellSearchCriteria.setPhrase(new Phrase(aws.getCriteriaInfo(), fontRow));
            tableinfo.addCell(cellSearchCriteria);
            tableinfo.completeRow();
        }
        if (aws.doShowSort()) {
            PdfPCell cellSort = new PdfPCell();
            cellSort.setBorder(Rectangle.NO_BORDER);
            cellSort.setPhrase(new Phrase(aws.getSortInfo(), fontRow));
            tableinfo.addCell(cellSort);
            tableinfo.completeRow();
        }
        document.add(tableinfo);
        document.add(emptyLine);

        PdfPTable table = createTable(colcount);
        document.add(table);
        // Closing the document flushes the remaining PDF bytes into fos, so reading fos before
        // this point gives an incomplete file.
        document.close();
    }

    /**
     * @return byte-array of pdf-file
     */
    public byte[] getByteArrayOfPdf(String company, String topic) throws DocumentException {
        createPdf(aws, company, topic);
        return fos.toByteArray();
    }

    /**
     * Write pdf to outputfile
     *
     * @param outputfile
     * @param company
     * @param topic
     * @throws DocumentException
     */
    public void writeToFile(File outputfile, String company, String topic) throws FileNotFoundException, IOException, DocumentException {
        createPdf(aws, company, topic);
        // The stream is rebuilt by createPdf just above, so the file always holds the current
        // result.
        FileOutputStream file = new FileOutputStream(outputfile);
        fos.writeTo(file);
        file.close();
    }
    int fontFamily = Font.HELVETICA;
    Font fontColHead = new Font(fontFamily, 8, Font.BOLD);
    Font fontRow = new Font(fontFamily, 6, Font.NORMAL);
    Font fontSum = new Font(fontFamily, 6, Font.BOLD);
    Font fontTitle = new Font(fontFamily, 8, Font.BOLD);
    Font fontInfo = new Font(fontFamily, 7, Font.NORMAL);
    /**
     * Spacer paragraph reused between the title, the info table and the result table.
     */
    Paragraph emptyLine = new Paragraph("\n", fontInfo);

    /**
     * updates the columnWidths-object depending on the length of the
     * longest line of the text, so this method is really heuristic
     *
     * @param field field of the column to check
     * @param content String whose length is the width of the column
     */
    private void checkWidthOfColumn(String field, String content) {
        int length = 0;
        // Measures only the longest line, so "ab\ncdef" gives 4 rather than 7, and multi-line
        // headers are not counted at full length.
        if (content.contains("\n")) {
            String[] partsOfContent = content.split("\n");
            for (String string : partsOfContent) {
                if (length < string.length()) {
                    length = string.length();
                }
            }
        } else {
            length = content.length();
        }
        // Needs an existing entry for field. A missing key returns null, and unboxing it throws
        // NullPointerException.
        if (columnWidths.get(field) < length) {
            columnWidths.put(field, length);
        }
    }

    /**
     * updates the columnWidths-object with the given length
     *
     * @param field field of the column to check
     * @param length the width(length) of the column
     */
    private void checkWidthOfColumn(String field, int length) {
        // Same rule as above: only raises the stored width, and the field must already be seeded.
        if (columnWidths.get(field) < length) {
            columnWidths.put(field, length);
        }
    }

    /**
     * Sets the Alignment of the Cell
     *
     * @param col ListColumn to check
     * @param cell the Cell, which Alignment will be set
     */
    private void setAlignment(ListColumn col, PdfPCell cell) {
        if ("center".equalsIgnoreCase(col.getAlign())) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        } else if ("right".equalsIgnoreCase(col.getAlign())) {
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        } else {
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        }
    }

    //PRIVATE METHODS
    /**
     * Creation of the Table with the complete content
     */
    private PdfPTable createTable(int colcount) throws BadElementException, DocumentException {
        PdfPTable table = new PdfPTable(colcount);
        // The first row is repeated at the top of every page the table spans.
        table.setHeaderRows(1);
        table.setWidthPercentage(100);
        // write header row
        for (ListColumn col : aws.getColumns()) {
            if (showColumn(col)) {
                PdfPCell cell = new PdfPCell();
                cell.setGrayFill(0.9f);
                // Header widths use the longest line of the header text.
                checkWidthOfColumn(col.field, col.getHead(false, false));
                cell.setPhrase(new Phrase(col.getHead(false, false), fontColHead));
                setAlignment(col, cell);
                table.addCell(cell);
            }
        }
        table.completeRow();

        // write values        
        for (DataRecord dataRecord : aws.getResult()) {
            for (ListColumn col : aws.getColumns()) {
                if (showColumn(col)) {
                    if (!col.hasImage()) {
                        PdfPCell cell = new PdfPCell();
                        String cont = col.getContent(dataRecord, false);
                        // Keeps only the visible text of link markup. For example, "<a
                        // onclick=...>Foo</a><br><a ...>Bar</a>" is split on <br>. Each piece
                        // keeps the text between its first '>' and the next '<', which gives
                        // "Foo\nBar\n". Pieces without a '>' are dropped.
                        if (cont.contains("onclick=\"gridelement.")) {
                            String sum = "";
                            String[] list = cont.split("<br>");
                            for (String ele : list) {
                                if (ele.split(">").length > 1) {
                                    ele = ele.split(">")[1].split("<")[0];
                                    ele = ele + "\n";
                                    sum = sum + ele;
                                }
                            }
                            cont = sum;
                        }

                        // Counts the full length including line breaks, unlike the header check,
                        // which measures only the longest line.
                        checkWidthOfColumn(col.field, cont.length());
                        cell.setPhrase(new Phrase(cont, fontRow));
                        setAlignment(col, cell);
                        table.addCell(cell);
                    } else {
                        Image img = null;
                        // The image file is resolved through UploadItem from the record's image
                        // id. If loading throws IOException, the error is logged and img stays
                        // null.
                        UploadItem item = new UploadItem(aws.getApplication(), col.getImageId(dataRecord), aws.getUser());
                        try {
                            if (col.hasImageWidth()) {
                                img = Image.getInstance(item.getAbsolutePath());
                                // Scales the image to the column's configured width. Without a
                                // configured width, the image keeps its native size.
                                img.scaleAbsoluteWidth(col.getImageWidth());
                            } else {
                                img = Image.getInstance(item.getAbsolutePath());
                            }
                        } catch (IOException ex) {
                            Logger.getLogger(PdfSearchResult.class.getName()).log(Level.SEVERE, null, ex);

                        }
                        PdfPCell cell = new PdfPCell();
                        // a missing image leaves the cell empty
                        if (img != null) {
                            // The image width in points is compared with the character counts of
                            // the text cells.
                            checkWidthOfColumn(col.field, (int) img.getWidth());
                            cell.setImage(img);
                        }

                        table.addCell(cell);
                    }
                }
            }
            table.completeRow();
        }

        // Each shown column gets its summary over the whole result in bold. The summary is
        // computed twice, once for the width check and once for the cell.
        if (aws.hasSumFields()) {
            for (ListColumn col : aws.getColumns()) {
                if (showColumn(col)) {
                    PdfPCell cell = new PdfPCell();
                    checkWidthOfColumn(col.field, col.calculateSummaryOfField(aws.getResult()));
                    cell.setPhrase(new Phrase(col.calculateSummaryOfField(aws.getResult()), fontSum));
                    setAlignment(col, cell);
                    table.addCell(cell);
                }
            }
        }
        table.completeRow();

        // adjust the columns corresponding to their length
        float[] colwidthsFloat = new float[colcount];
        int i = 0;
        for (ListColumn col : aws.getColumns()) {
            if (showColumn(col)) {
                // Long widths are compressed logarithmically so long texts do not crowd out short
                // columns. A width of 20 gives ln(400) ≈ 5.99, and 100 gives ln(10000) ≈ 9.21.
                // Smaller widths use integer division by 10, so 11 gives 1.
                if (columnWidths.get(col.field) > 11) {
                    colwidthsFloat[i] = (float) Math.log(columnWidths.get(col.field) * columnWidths.get(col.field));
                } else {
                    colwidthsFloat[i] = columnWidths.get(col.field) / 10;
                }
                i++;
            }
        }
        // These are relative widths. The array length matches colcount because this loop and the
        // counting loop in createPdf both filter with showColumn.
        table.setWidths(colwidthsFloat);

        return table;
    }

    /**
     *
     * @param col
     * @return true if this column should be in pdf
     */
    protected boolean showColumn(ListColumn col) {       
        // Checkbox columns never appear in the PDF. Image columns appear only when marked
        // visibleForExport, and all other columns are shown.
        if(col.hasCheckbox()){
            return false;
        }
        if (col.hasImage() && !col.visibleForExport()) {
            return false;
        }
        return true;
    }
}
