/*
 * Reads spreadsheet rows for import, and separately checks a legacy XLS upload against sheet and
 * cell limits before any full load. The constructor loads one sheet through POI's workbook model
 * and keeps its row iterator. getAllFieldsInLine advances that iterator on each call until it
 * throws EOFException, and close releases the workbook. validateImportFile instead streams the
 * file's binary records through an event listener that counts sheets and cells. The listener
 * aborts by throwing LimitExceededException, which becomes an SDPAPIException for the input_file
 * field.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.MulBlankRecord;
import org.apache.poi.hssf.record.MulRKRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader implements ImportFileReader {
    /**
     * Cap on the running cell total that CellAndSheetCounter keeps across every sheet of an XLS
     * file during validation.
     */
    private static final long MAX_EXCEL_CELLS = 500000;
    private static final int MAX_EXCEL_SHEETS = 16;
    private static final String INPUT_FILE_FIELD = "input_file";
	private static Logger  logger = Logger.getLogger(ExcelReader.class.getName());
	private Workbook wbook = null;
	private Sheet currentSheet = null;
	/**
	 * Shared cursor over currentSheet's rows; each getAllFieldsInLine call resumes where the
	 * previous one stopped.
	 */
	private Iterator rowIterator = null;
	
	/**
	 * @param in
	 * @param sheetNo
	 * @throws IOException
	 * @throws ExcelException
	 */
	public ExcelReader(InputStream in, int sheetNo)
		throws IOException, ExcelException 
	{
		try{
			
			// Loads the whole workbook into memory; an out-of-range sheetNo makes getSheetAt
			// throw, which lands in the generic catch below and becomes error 5001.
			wbook = WorkbookFactory.create(in);
			currentSheet = wbook.getSheetAt(sheetNo);
			rowIterator = currentSheet.rowIterator();
			
		}catch (IOException ioe) {
            logger.log(Level.SEVERE, ioe.getMessage(),ioe.getStackTrace());
            // POI's format-detection message is mapped to error 5002 so callers can tell an
            // unrecognised file type from other read failures; any other IOException is rethrown
            // unchanged.
            if(ioe.getMessage().equals("Your InputStream was neither an OLE2 stream, nor an OOXML stream")){
            	
            	throw new ExcelException(String.valueOf(5002), 5002); 
            }
            throw ioe;
        } catch (Exception e) {
        	logger.log(Level.SEVERE, e.getMessage(),e.getStackTrace());
        	e.getCause();
        	// The workbook may already be open when getSheetAt or rowIterator fails, so it is
        	// closed and cleared before 5001 is signalled.
        	if(wbook != null) {
        		try {
        			wbook.close();
        		} catch (IOException closeEx) {
        			logger.log(Level.WARNING, closeEx.getMessage(), closeEx);
        		}
        		wbook = null;
        	}
        	throw new ExcelException(String.valueOf(5001), 5001);
        }
	}

	/**
	 * Validates XLS content using POI HSSF's event API. This walks the workbook
	 * bytes without DOM-materializing cell/sheet models, and enforces the worksheet
	 * and cell limits configured for imports.
	 */
	public static void validateImportFile(File file) throws SDPAPIException {
		CellAndSheetCounter counter = new CellAndSheetCounter();
		HSSFRequest request = new HSSFRequest();
		request.addListenerForAllRecords(counter);

		// The file system is opened read-only (second argument true), and try-with-resources
		// closes it on every exit path.
		try (POIFSFileSystem poifs = new POIFSFileSystem(file, true)) {
			new HSSFEventFactory().processWorkbookEvents(request, poifs);
		} catch (LimitExceededException e) {
			throw new SDPAPIException(e.getReason(), 4001, INPUT_FILE_FIELD, true);
		} catch (IOException e) {
			throw new SDPAPIException("Unable to validate XLS import file", 4001, INPUT_FILE_FIELD, true);
		} catch (RuntimeException e) {
			throw new SDPAPIException("XLS file is unreadable or corrupt.", 4001, INPUT_FILE_FIELD, true);
		}

		// A file that parses without any BoundSheetRecord still fails here, since sheetCount
		// stayed 0.
		if (counter.sheetCount == 0) {
			throw new SDPAPIException("XLS file is unreadable or contains no sheet data.", 4001, INPUT_FILE_FIELD, true);
		}
	}

	/**
	 * Receives every record in stream order; sheetCount and totalCellCount accumulate over the
	 * whole file and are never reset, so both limits are workbook-wide.
	 */
	private static final class CellAndSheetCounter implements HSSFListener {
		private long totalCellCount;
		private int sheetCount;

		@Override
		public void processRecord(org.apache.poi.hssf.record.Record record) {
			// One BoundSheetRecord is counted per sheet; throwing on the seventeenth stops the
			// event stream at once.
			if (record instanceof BoundSheetRecord) {
				validateSheetCount();
			} else {
				validateCellLimits(record);
			}
		}

		private void validateSheetCount() {
			sheetCount++;
			if (sheetCount > MAX_EXCEL_SHEETS) {
				throw new LimitExceededException("The uploaded workbook has too many sheets.");
			}
		}

		private void validateCellLimits(org.apache.poi.hssf.record.Record record) {
			int cellsInRecord = getCellCountIfCellRecord(record);
			if (cellsInRecord <= 0) {
				return;
			}

			totalCellCount += cellsInRecord;
			if (totalCellCount > MAX_EXCEL_CELLS) {
				throw new LimitExceededException("The uploaded XLS exceeds the allowed cell limit.");
			}
		}

		/**
		 * Single-cell records add one; MulRK and MulBlank records pack a run of adjacent cells in
		 * one row and add one per column they cover, so a MulBlank spanning five columns adds 5.
		 * Any other record adds 0, which validateCellLimits ignores.
		 */
		private static int getCellCountIfCellRecord(org.apache.poi.hssf.record.Record record) {
			switch (record.getSid()) {
				case org.apache.poi.hssf.record.NumberRecord.sid:
				case org.apache.poi.hssf.record.LabelSSTRecord.sid:
				case org.apache.poi.hssf.record.LabelRecord.sid:
				case org.apache.poi.hssf.record.BoolErrRecord.sid:
				case org.apache.poi.hssf.record.FormulaRecord.sid:
				case org.apache.poi.hssf.record.BlankRecord.sid:
				case org.apache.poi.hssf.record.RKRecord.sid:
					return 1;
				case org.apache.poi.hssf.record.MulRKRecord.sid:
					return ((org.apache.poi.hssf.record.MulRKRecord) record).getNumColumns();
				case org.apache.poi.hssf.record.MulBlankRecord.sid:
					return ((org.apache.poi.hssf.record.MulBlankRecord) record).getNumColumns();
				default:
					return 0;
			}
		}
	}

	private static final class LimitExceededException extends RuntimeException {
		private final String reason;

		LimitExceededException(String reason) {
			super(reason);
			this.reason = reason;
		}

		String getReason() {
			return reason;
		}
	}
	
	/**
	 * Clearing wbook after closing makes a second call do nothing.
	 */
	public void close()throws IOException {
		if(wbook !=null) {
			wbook.close();
			wbook=null;
		}
	}
	
	/**
	 * Returns the formatted values of the next row that has at least one existing cell, skipping
	 * rows whose cells are all missing. Missing cells become empty strings so positions stay
	 * aligned with columns: for getLastCellNum 3 and cells [missing, "a", missing] the result is
	 * ["", "a", ""], because nullCount 2 differs from size 3. A row with no cells reports -1, adds
	 * nothing and is skipped. When the iterator runs out, EOFException marks the end of data.
	 */
	public Vector getAllFieldsInLine()throws EOFException,IOException {
		
		Vector<String> fields = new Vector<String>();
		while(rowIterator.hasNext()) {
			Row row = (Row) rowIterator.next();
			int lastCellNum =row.getLastCellNum();
			int nullCount=0;
			for(int i=0; i<lastCellNum; i++) {
				
				Cell cell = row.getCell(i);
				if(cell==null) {
					
					fields.add("");
					nullCount++;
				}else {
					
					//Using DataFormatter method to format cell value
					DataFormatter formatter = new DataFormatter();
					String cellAsStr=formatter.formatCellValue(cell);
					fields.add(cellAsStr);
				}
			}
			if(lastCellNum>=0) {
				if (nullCount != fields.size()) {
					return fields;
				}
			}
			fields.clear();
		}
		throw(new EOFException());
	}
	
}
