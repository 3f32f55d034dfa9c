/*
 * Reads legacy Excel workbooks through JExcel and turns their rows into strings, header-keyed maps
 * or a JSON array of sheets. The instance path opens a stream with getSheet, keeps the settings
 * and workbook in fields, and then reads rows one at a time from the returned Sheet. The static
 * parseXLSToJSON opens a File itself, walks every sheet, row and cell, and closes the workbook
 * when done. Both paths format date cells in GMT with DATE_FORMAT.
 */
package com.calvodex.servicedesk.util;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.WorkbookSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class XLSParser {
	Vector columnHeaders= new Vector();
	/**
	 * These counters are static, so every instance shares them, and each row or column count call
	 * overwrites them.
	 */
	public static int currentSheetRowCount = 0;
	public static int currentSheetColumnCount = 0;
	public static int xlsSheetCount = 0;
   public WorkbookSettings ws= null;
   public Workbook workbook = null;
   /**
    * A date cell for the fifth of March at 14:07 renders as "05 Mar 2021, 14:07:00" style text,
    * always in GMT.
    */
   public static final String DATE_FORMAT = "dd MMM yyyy, HH:mm:ss";

	public Vector getHeaders(Sheet sheet) {
		int columnCount = sheet.getColumns();
		columnHeaders = new Vector();
		for (int i=0;i<columnCount;i++) {
			// columnHeaders is an instance field and is replaced on each call, so a second call
			// starts from an empty list.
			columnHeaders.add(sheet.getCell(i,0).getContents());
		}
		return columnHeaders;
	}

	public Sheet getSheet(InputStream fileInputStream) throws Exception{
		return getSheet(fileInputStream,0);
    }
	  
	/**
	 * A negative sheetNumber falls back to sheet 0, and an index past the end yields null. For
	 * example, with 3 sheets, 5 gives null and -2 gives the first sheet.
	 */
	public Sheet getSheet(InputStream fileInputStream,int sheetNumber) throws Exception{
	    Sheet s = null;
	   
	    if(sheetNumber < 0){
	    	sheetNumber = 0;
	    }
	     
	    ws= new WorkbookSettings();
	    ws.setEncoding("CP1252");
	    ws.setLocale(new Locale("en", "EN"));
	    workbook = Workbook.getWorkbook(fileInputStream,ws);
	    // This is refreshed on every call, so it reflects the most recently opened workbook.
	    xlsSheetCount = workbook.getNumberOfSheets();
	    if(sheetNumber < xlsSheetCount && sheetNumber >= 0) {
	    	s = workbook.getSheet(sheetNumber);
	    } else {
	    	return s;
	    }
	    return s;
    }
	  
	public int getCurrentSheetRowCount(Sheet s) {
	    return currentSheetRowCount =  s.getRows() ;
	 }
	  
	public int getCurrentSheetColCount(Sheet s) {
	    return currentSheetColumnCount =  s.getColumns() ;
	}
	  
	/**
	 * Returns one string per sheet column, or an empty list when row is at or past the row count.
	 */
	public ArrayList getRowFromSheet(Sheet s, int row) {
		Cell[] rowData = null;
		currentSheetRowCount = getCurrentSheetRowCount(s);
		currentSheetColumnCount = getCurrentSheetColCount(s);
		ArrayList rowDataList = new ArrayList(currentSheetColumnCount);
		if(row < currentSheetRowCount) {
			rowData = s.getRow(row);
			
			// jxl may return fewer cells than the sheet width. The out-of-bounds catch pads the
			// row, so with 4 columns and 2 cells the result is [a, b, "", ""].
			for(int col=0; col<currentSheetColumnCount;col++) {
				try {
					if(rowData[col].getType() == CellType.DATE || rowData[col].getType() == CellType.DATE_FORMULA) {
						TimeZone gmtZone = TimeZone.getTimeZone("GMT");
						SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
						format.setTimeZone(gmtZone);
						DateCell dateCell = (DateCell)rowData[col];
						String dateVal = format.format(dateCell.getDate());
						rowDataList.add(dateVal);
					}else{
						rowDataList.add(rowData[col].getContents().trim());
					}
				} catch(ArrayIndexOutOfBoundsException aiobee) {
					rowDataList.add("");
				} 
			}
		} 
		return rowDataList;
	}
	  
	/**
	 * Pairs header i with rowData entry i, so rowData needs at least as many entries as headers. A
	 * duplicate header keeps the later value, and null for either argument yields an empty map.
	 */
	public HashMap getRowFromSheet(ArrayList rowData,ArrayList headers) {
		HashMap rowHash = new HashMap();
		
		if(rowData!=null && headers!=null) {
			for(int i=0;i<headers.size();i++) {
			   rowHash.put(headers.get(i).toString(),rowData.get(i));
			}
		}
		return rowHash;
	}
	
	/**
	 * These are the key names of each sheet object in the JSON output.
	 */
	private enum JSONKeys {
		ID("id"),NAME("name"),ROWS("rows");
		
		String value = null;
		private JSONKeys(String value){
			this.value = value;
		}
	}
	
	private static Workbook getWorkbook(File excelFile) throws Exception {
		WorkbookSettings ws= new WorkbookSettings();
	    ws.setEncoding("CP1252");
	    ws.setLocale(new Locale("en", "EN"));
	    Workbook workbook = Workbook.getWorkbook(excelFile,ws);
	    return workbook;
	}
	
	/**
	 * Produces [{id, name, rows}], with both id and name set to the sheet name. Unlike
	 * getRowFromSheet, rows are not padded, so each row holds only the cells jxl returns.
	 */
	public static JSONArray parseXLSToJSON(File excelFile) throws Exception{		
		JSONArray sheetsArray = new JSONArray();
		Workbook wb = null;
		try {		
			wb = getWorkbook(excelFile);
			int sheetCount = wb.getNumberOfSheets();
			for(int s=0 ; s<sheetCount ; s++) {
				Sheet sheet = wb.getSheet(s);
				int rowCount = sheet.getRows();
				JSONArray rowsArray = new JSONArray();
				for(int r=0 ; r<rowCount ; r++) {
					JSONArray rowJson = new JSONArray();
					Cell[] rowData = sheet.getRow(r);
					for(int c=0 ; c<rowData.length; c++) {
						Cell cell = rowData[c];
						// The trimmed text is the default, and it is replaced only for date cells.
						String value = cell.getContents().trim();
						if(cell.getType() == CellType.DATE || cell.getType() == CellType.DATE_FORMULA) {
							TimeZone gmtZone = TimeZone.getTimeZone("GMT");
							SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
							format.setTimeZone(gmtZone);
							value = format.format(((DateCell) cell).getDate());
						}
						rowJson.put(value);
					}
					rowsArray.put(rowJson);
				}
				JSONObject sheetJson = new JSONObject()
				.put(JSONKeys.ID.value,sheet.getName())
				.put(JSONKeys.NAME.value,sheet.getName())
				.put(JSONKeys.ROWS.value,rowsArray);
				sheetsArray.put(sheetJson);		
			}
		} finally {
			if(wb != null) {
				wb.close();
			}
		}
		return sheetsArray;
	}
	
	/**
	 * Only constructs a parser and reads no file.
	 */
	public static void main(String arr[]) {
		try {
			new XLSParser();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
