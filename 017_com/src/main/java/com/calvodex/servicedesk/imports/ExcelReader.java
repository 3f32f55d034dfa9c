package com.calvodex.servicedesk.imports;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads one sheet, chosen by zero-based index, from an OLE2 or OOXML workbook, one physical row
 * per call.
 */
public class ExcelReader implements ImportFileReader {

    private static Logger logger = Logger.getLogger(ExcelReader.class.getName());
    private Workbook wbook = null;
    private Sheet currentSheet = null;
    private Iterator rowIterator = null;

    public ExcelReader(InputStream in, int sheetNo) throws IOException, ExcelException {
        try {
            /**
             * *Reading the workbook from the InputStream
             */
            wbook = WorkbookFactory.create(in);

            /**
             * *To access a particular sheet based on the sheet no
             */
            currentSheet = wbook.getSheetAt(sheetNo);

            /**
             * *Gets an iterator over the physical rows of the sheet
             */
            rowIterator = currentSheet.rowIterator();
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, ioe.getMessage(), ioe.getStackTrace());
                // Only this exact POI message text maps to FILE_FORMAT_MISMATCH; any other
                // IOException is rethrown unchanged.
                if(ioe.getMessage().equals("Your InputStream was neither an OLE2 stream, nor an OOXML stream")){
                    throw new ExcelException(String.valueOf(ExcelException.FILE_FORMAT_MISMATCH), ExcelException.FILE_FORMAT_MISMATCH);
                } else {
                    throw ioe;
                }            
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e.getStackTrace());
            e.getCause();
            // Any non-IO failure, such as a sheet index outside the workbook, is reported as
            // INVALID_SHEET_NO. The code's decimal text is also the message.
            throw new ExcelException(String.valueOf(ExcelException.INVALID_SHEET_NO), ExcelException.INVALID_SHEET_NO);
        }
    }

    /**
     * Releasing the workbook reference
     */
    @Override
    public void close() throws IOException {
        // Only drops the workbook reference; the stream passed to the constructor is not closed
        // here.
        if (wbook != null) {
            wbook = null;
        }
    }

    /**
     * @returns next line in the Excel sheet
     */
    @Override
    public Vector getAllFieldsInLine() throws EOFException, IOException {
        Vector fields = new Vector();

        /**
         * * Checks if another physical row exists
         */
        while (rowIterator.hasNext()) {

            /**
             * Gets the next physical row
             */
            Row row = (Row) rowIterator.next();

            /**
             * returns the number of the last populated cell in the row plus
             * one;
             */
            int lastCellNum = row.getLastCellNum();
            // Missing cells are added as empty strings, so index i in the vector stays cell i of
            // the row.
            int nullCount = 0;
            for (int i = 0; i < lastCellNum; i++) {
                Cell cell = row.getCell(i);
                if (cell == null) {
                    fields.add("");
                    nullCount++;
                } else {

                    // DataFormatter gives the text as the sheet shows it, such as a formatted date
                    // or number, not the raw stored value.
                    DataFormatter formatter = new DataFormatter();
                    String cellAsStr = formatter.formatCellValue(cell);
                    fields.add(cellAsStr);
                }

            }
            /**
             * last populated cell is not "-1" and the nullCount is not same as
             * size of vector
             */
            if (lastCellNum >= 0 && nullCount != fields.size()) {
                return fields;
            }
        }

        // Signals that no further non-empty row exists in the sheet.
        throw new EOFException();
    }
}
