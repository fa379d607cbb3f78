/*
 * Builds an .xls workbook from a web search: a title block, a header row, one row per result
 * record and an optional sum row. The constructor creates all cell styles on the single workbook
 * wb through prepareFormat. createExcel then adds a sheet and fills it through setCellValue and
 * setCellImage. Image columns are loaded through UploadItem, optionally resized, and cached in
 * images. Both output methods call createExcel before writing wb, so every call adds another sheet
 * to the same workbook.
 */
package at.grid.cms.search.output;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.UploadItem;
import at.grid.cms.search.AbstractWebSearch;
import at.grid.cms.search.ListColumn;
import at.grid.cms.storage.DataRecord;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsSearchResult {

    //VARIABLES
    protected AbstractWebSearch aws = null;
    protected CmsApplication app = null;
    /**
     * One workbook per instance. Every style below is created from it and belongs to it.
     */
    protected Workbook wb = new HSSFWorkbook();
    protected CellStyle csNormal = wb.createCellStyle();
    protected CellStyle csBold = wb.createCellStyle();
    protected CellStyle csBoldNoWrap = wb.createCellStyle();
    protected CellStyle csTitle = wb.createCellStyle();
    protected CellStyle csSubtitle = wb.createCellStyle();
    protected CellStyle csData = wb.createCellStyle();
    protected CellStyle csDataNoWrap = wb.createCellStyle();
    protected CellStyle csBorder = wb.createCellStyle();
    /**
     * Decoded and already resized images, keyed by base URL plus cell content. Records with the
     * same key reuse one image instead of reading and scaling it again.
     */
    protected HashMap<String, BufferedImage> images = new HashMap<String, BufferedImage>();

    //CONSTRUCTORS
    /**
     * Constructor
     */
    public XlsSearchResult(AbstractWebSearch aws) throws IOException {
        this.aws = aws;
        this.app = aws.getApplication();
        // The styles must be prepared here because createExcel uses them.
        prepareFormat();
    }

    protected void createExcel(String company, String topic) {
        int row = 0;
        double imgscale = 2.0;
        Sheet hsheet = wb.createSheet();
        // Row layout: title at row 0, topic at 2 and user/date at 4. Criteria and sort follow from
        // row 6 when enabled. With both shown the header lands on row 9, and with neither on row
        // 7.
        setCellValue(hsheet, row++, 0, csTitle, company);
        row++;
        setCellValue(hsheet, row++, 0, csTitle, topic);
        row++;

        setCellValue(hsheet, row++, 0, csBoldNoWrap, aws.getUser().getUsername() + ", " + Util.formatDate(new Date(), Util.DATETIME_READ));
        row++;
        if (aws.doShowSearchcriteria()) {
            setCellValue(hsheet, row++, 0, csDataNoWrap, aws.getCriteriaInfo());
        }
        if (aws.doShowSort()) {
            setCellValue(hsheet, row++, 0, csDataNoWrap, aws.getSortInfo());
        }
        row++;

        int col = 0;
        for (ListColumn column : aws.getColumns()) {
            // The same filter is used for the header and sum rows, and the autosize loop below
            // also follows it. Checkbox columns are left out, and image columns appear only when
            // marked visibleForExport. These loops must agree so that cells line up by col.
            if (!column.hasCheckbox() && (column.hasImage() && column.visibleForExport() || !column.hasImage())) {
                setCellValue(hsheet, row, col++, csBold, column.getHead(false, false));
            }
        }
        row++;
        for (DataRecord rec : aws.getResult()) {

            col = 0;
            for (ListColumn column : aws.getColumns()) {
                // Image columns marked visibleForExport take the image path here.
                if (column.hasImage() && column.visibleForExport()) {

                    try {
                        // Used only as the cache key; the image itself is read from the file
                        // UploadItem resolves.
                        String url = aws.getBaseURL() + column.getContent(rec, false);
                        BufferedImage img = null;
                        if (images.containsKey(url)) {
                            img = images.get(url);
                        } else {
                            UploadItem item = new UploadItem(app, column.getImageId(rec), aws.getUser());
                            img = ImageIO.read(item.getFile());
                            // null for a format the image reader does not know
                            if (img == null) {
                                throw new IOException("Unsupported image format: " + item.getFile());
                            }
                            if (column.hasImageWidth()) {
                                // Resizing happens before caching, so cached images already have
                                // the column width.
                                img = Util.resizeImage(img, column.getImageWidth());
                            }
                            images.put(url, img);
                        }

                        setCellImage(hsheet, row, col++, column.getImageWidth(), img);

                    } catch (IOException ex) {
                        // A failed read is logged and replaced by a text cell. col still advances,
                        // so later columns stay in place.
                        Logger.getLogger(XlsSearchResult.class.getName()).log(Level.SEVERE, null, ex);
                        setCellValue(hsheet, row, col++, csData, "no Image found");
                    }
                } else if (!column.hasCheckbox() && !column.hasImage()) {
                    String cont = column.getContent(rec, false);
                    // Same link stripping as in the PDF output. Each <br>-separated piece keeps
                    // the text between its first '>' and the next '<', one entry per line.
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
                    setCellValue(hsheet, row, col++, csData, cont);
                }
            }

            row++;
        }

//add empty line        
        if (aws.hasSumFields()) {
            // Leaves one empty row between the data and the sums.
            row++;
            col = 0;
            for (ListColumn column : aws.getColumns()) {
                if (!column.hasCheckbox() && (column.hasImage() && column.visibleForExport() || !column.hasImage())) {
                    setCellValue(hsheet, row, col++, csData, column.calculateSummaryOfField(aws.getResult()));
                }
            }
        }
//autosize columns
        int columnCount = 0;
        for (ListColumn column : aws.getColumns()) {
            if (!column.hasCheckbox() && (column.hasImage() && column.visibleForExport() || !column.hasImage())) {
                // Image columns are not autosized, but columnCount still advances so each index
                // matches the position used in the header row.
                if (!column.hasImage()) {
                    hsheet.autoSizeColumn(columnCount);
                }
                columnCount++;
            }
        }
    }

    /**
     * Styles...
     */
    protected final void prepareFormat() {
        org.apache.poi.ss.usermodel.Font fontNormal = wb.createFont();
        fontNormal.setFontHeightInPoints((short) 10);
        csNormal.setFont(fontNormal);
        csNormal.setWrapText(true);

        org.apache.poi.ss.usermodel.Font fontBold = wb.createFont();
        fontBold.setFontHeightInPoints((short) 11);
        fontBold.setBold(true);
        csBold.setFont(fontBold);
        csBold.setWrapText(true);

        // Copies the bold font and wrapping from csBold, then turns wrapping off.
        csBoldNoWrap.cloneStyleFrom(csBold);
        csBoldNoWrap.setWrapText(false);

        org.apache.poi.ss.usermodel.Font fontTitle = wb.createFont();
        fontTitle.setFontHeightInPoints((short) 16);
        fontTitle.setBold(true);
        csTitle.setFont(fontTitle);
        csTitle.setWrapText(false);

        org.apache.poi.ss.usermodel.Font fontSubtitle = wb.createFont();
        fontSubtitle.setFontHeightInPoints((short) 15);
        csSubtitle.setFont(fontSubtitle);
        csSubtitle.setWrapText(false);

        csBorder.setBorderBottom(BorderStyle.THIN);
        csBorder.setBottomBorderColor(IndexedColors.BLACK.getIndex());

        csData.setFont(fontNormal);
        csData.setBorderTop(BorderStyle.DASHED);
        csData.setVerticalAlignment(VerticalAlignment.TOP);
        // Day.month.year pattern for numeric date values in data cells.
        csData.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy"));
        csData.setWrapText(true);

        csDataNoWrap.cloneStyleFrom(csData);
        csDataNoWrap.setWrapText(false);
    }

    /**
     * Sets value to cell.
     */
    protected void setCellValue(Sheet sheet, int row, int col, CellStyle style, String value) {
        Row r = sheet.getRow(row);
        if (r == null) {
            r = sheet.createRow(row);
        }
        // Existing rows are reused, so several cells can go into one row. createCell replaces any
        // cell already at this position.
        Cell c = r.createCell(col);
        // A null style falls back to csData.
        if (style != null) {
            c.setCellStyle(style);
        } else {
            c.setCellStyle(csData);
        }
        c.setCellValue(value);
    }

    /**
     * Sets image to cell.
     */
    protected void setCellImage(Sheet sheet, int row, int col, int width, BufferedImage img) {

        try {
            // Always sets column 0 to 12800 units of 1/256 character width, which is 50
            // characters, whichever column holds the image.
            sheet.setColumnWidth(0, 12800);
            int height = img.getHeight();
            Row r = sheet.getRow(row);
            if (r == null) {
                r = sheet.createRow(row);
            }
            // Converts pixels to points at 0.75 pt per pixel, halves the result to match
            // resize(0.5), and adds one point. A 200 px high image gives 200*0.5*0.75+1 = 76
            // points.
            r.setHeightInPoints(height * (float) 0.5 * (float) 0.75 + 1);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes the image as JPEG whatever its source format, matching PICTURE_TYPE_JPEG
            // below.
            ImageIO.write(img, "JPG", baos);
            int pictureIdx = wb.addPicture(baos.toByteArray(), Workbook.PICTURE_TYPE_JPEG);
            wb.getCreationHelper();

            // anchor the picture to the given cell
            Drawing drawing = sheet.createDrawingPatriarch();
            // Starts at the top-left of cell (row, col). The end offsets use half the given width
            // and half the pixel height.
            HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, (int) (width * 0.5), (int) (height * 0.5), (short) col, row, (short) (col + 1), row);

            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
            Picture pict = drawing.createPicture(anchor, pictureIdx);
            // Scales the picture to half its native size, which the row height set above accounts
            // for.
            pict.resize(0.5);

        } catch (IOException ex) {
            Logger.getLogger(XlsSearchResult.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * @return byte-array of xls-file
     */
    public byte[] getByteArrayOfExcel(String company, String topic) {
        createExcel(company, topic);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // On IOException the error is logged, and whatever bytes were written are returned,
            // possibly none.
            wb.write(output);
            output.close();
        } catch (IOException ex) {
            Logger.getLogger(XlsSearchResult.class.getName()).log(Level.SEVERE, null, ex);
        }
        return output.toByteArray();
    }

    /**
     * Writes the xls-file to outputfile
     */
    public void writeToFile(File outputfile, String company, String topic) throws FileNotFoundException, IOException {
        createExcel(company, topic);
        // Unlike getByteArrayOfExcel, errors while opening or writing the file propagate to the
        // caller.
        FileOutputStream fos = new FileOutputStream(outputfile); // writes to output-file
        wb.write(fos);
        fos.close();
    }
}
