/*
 * Moves data between Excel sheets, read through XLSParser and jxl, and per-user field-to-header
 * mappings stored in the ImportModuleFields and FieldHeaderMapping tables. Reading goes through
 * getSheet and then getXLSHeaders. A failure list is made by calling writeHeadersToXls to create
 * the file, then writeRowsToXls to append rows to it. Mappings are saved by saveHeaders, read back
 * as an ordered map by getFieldHeaderMap and turned into a JSON string by getFieldHeaderMapAsJSON.
 * Most methods log failures and return null or nothing instead of throwing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.util.XLSParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class XLSImportUtil {
	
	private static final Logger LOGGER = Logger.getLogger(XLSImportUtil.class.getName());
	// Resource bundle used only to look up the parse-failure log message; it stays null if
	// building it throws in the constructor.
	private SDResourceBundle bnd = null;
	private static XLSImportUtil util = null; 
	
	public XLSImportUtil()
	{
		try
		{
			bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	// Creates the shared instance lazily; synchronized so that concurrent first calls do not build
	// two.
	public synchronized static XLSImportUtil getInstance() throws Exception
    {
        if(util==null)
        {
        	util = new XLSImportUtil();
        }
        return util;
    }
	
	// Returns the parsed sheet, or null after logging when opening or parsing fails; an exception
	// from closing the stream in the finally block goes to the caller.
	public Sheet getSheet(File xlsFile) throws Exception
	{
		FileInputStream fis = null;
		XLSParser xlsParser = new XLSParser();
		Sheet xlsSheet = null;
		try
		{
			fis = new FileInputStream(xlsFile);
			xlsSheet = xlsParser.getSheet(fis);
		}
		catch(Exception e)
		{
			String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
			LOGGER.log(Level.SEVERE, str,e);
		}
		finally
		{
			if(fis !=null)
			{
				fis.close();
			}
		}
		return xlsSheet;
	}
	
	// Copies the parser's header Vector into an ArrayList, or logs and returns null if reading the
	// headers fails.
	public ArrayList getXLSHeaders(Sheet xls)
	{
		XLSParser xlsParser = new XLSParser();
		try
		{
			Vector headerVec = xlsParser.getHeaders(xls);
			ArrayList headers = new ArrayList(headerVec);
			return headers;
		}
		catch(Exception e)
		{
			String str = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
			LOGGER.log(Level.SEVERE, str,e);
		}
		return null;
		
	}
	
	// Creates a new workbook at filePath with one sheet, "Failed List", at index 0 and writes each
	// header's toString into row 0, one column per list index. writeRowsToXls needs this file and
	// its first sheet to exist. Errors are only logged.
	public void writeHeadersToXls(String filePath, List headers)
	{
		try
		{
			File xls = new File(filePath);
			WritableWorkbook workbook = Workbook.createWorkbook(xls);
			workbook.createSheet("Failed List", 0);
			WritableSheet failedSheet = workbook.getSheet(0);
			for(int i=0;i<headers.size();i++)
			{
				Label label = new Label(i,0,headers.get(i).toString());
				failedSheet.addCell(label);
			}
			workbook.write();
			workbook.close();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error creating xls",e);
		}
	}
	
	public void writeRowsToXls(String filePath, List<List> rows)
	{
		Workbook wb = null;
		WritableWorkbook workbook = null;
		try
		{
			File failedRecords = new File(filePath);
			// A jxl Workbook is read-only, so the existing file is opened and a writable copy is
			// created over the same path to append to it.
			wb = Workbook.getWorkbook(failedRecords);
			workbook = Workbook.createWorkbook(failedRecords,wb);
			WritableSheet failedSheet = workbook.getSheet(0);
			int rowCount = rows.size(), j=0;
			// getRows is the number of rows already in the sheet, which is also the index of the
			// first empty row: after writeHeadersToXls it is 1, so the first appended row goes to
			// row 1 and the next to row 2.
			int failedRows = failedSheet.getRows();
			while(j<rowCount)
			{
				List failedRow = rows.get(j);
				for(int i=0;i<failedRow.size();i++)
				{
					// A null cell value is written as an empty cell.
					Label label = new Label(i,failedRows,failedRow.get(i) == null ? "" : failedRow.get(i).toString());
					failedSheet.addCell(label);
				}
				j++;
				failedRows++;
			}
			workbook.write();
			workbook.close();
			// Cleared after a successful close so that the finally block does not write and close
			// the workbook again; if an exception skips this line, finally still tries to flush
			// it.
			workbook = null;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "failed to write to xls",e);
		}
		finally
		{
			if(workbook != null)
			{
				try
				{
					workbook.write();
					workbook.close();
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "failed to close xls",e);
				}
			}
			if(wb != null)
			{
				wb.close();
			}
		}
	}
	
	// Replaces the current user's header for each field-name-to-header entry. Old mapping rows are
	// deleted one at a time inside the loop, while the new rows are gathered in newHeaderDO and
	// added in one call after it.
	public void saveHeaders(String module, HashMap fieldHeaderMap)
	{
		try
		{
			DataObject moduleDO = getModuleDO(module);
			Iterator it = fieldHeaderMap.entrySet().iterator();
			DataObject newHeaderDO 	= ResourcesUtil.getInstance().constructDataObject();
		    while (it.hasNext()) {
		        Map.Entry pair = (Map.Entry)it.next();
		        String field = (String)pair.getKey();
		        String header = (String)pair.getValue();
		        Long fieldID = (Long)moduleDO.getValue("ImportModuleFields","ID",(new Criteria(Column.getColumn("ImportModuleFields","FIELD"),field,0)));
		        Criteria headerCriteria = new Criteria(Column.getColumn("FieldHeaderMapping","FIELDID"),fieldID,0);
		        headerCriteria.and(new Criteria(Column.getColumn("FieldHeaderMapping","USERID"),ServiceDeskUtil.getInstance().getUserId(),0));
		        Row headerRow = moduleDO.getRow("FieldHeaderMapping",headerCriteria);
		        String userID = ServiceDeskUtil.getInstance().getUserId().toString();
		        if(headerRow != null)
		        {
		        	ResourcesUtil.getInstance().delete(headerRow);
		        }
				Row newHeaderRow = new Row("FieldHeaderMapping");
		        newHeaderRow.set("USERID", userID);
		        newHeaderRow.set("FIELDID", fieldID);
		        newHeaderRow.set("HEADER", header);
		        newHeaderDO.addRow(newHeaderRow);
		    }
		    ResourcesUtil.getInstance().add(newHeaderDO);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Data exception",e);
		}
	}
	
	public LinkedHashMap getFieldHeaderMap(String module)
	{
		LinkedHashMap fieldHeaderMap = new LinkedHashMap();
		try
		{	
			DataObject moduleDO = getModuleDO(module);
			Iterator it = moduleDO.getRows("ImportModuleFields");
			while(it.hasNext())
			{	
				Row r = (Row) it.next();
				String field = (String) r.get("FIELD");
	            Criteria headerCriteria = new Criteria(Column.getColumn("FieldHeaderMapping","FIELDID"),r.get("ID"),0);
	            headerCriteria.and(new Criteria(Column.getColumn("FieldHeaderMapping","USERID"),ServiceDeskUtil.getInstance().getUserId(),0));
	            String header = (String)moduleDO.getValue("FieldHeaderMapping","HEADER",headerCriteria);
	            fieldHeaderMap.put(field, header);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Data exception",e);  
			return null;
		}
		return fieldHeaderMap;
	}
	
	// Loads the module's ImportModuleFields rows together with their FieldHeaderMapping rows,
	// joined on ID to FIELDID and sorted by POSITION, holding mappings for all users; both callers
	// narrow to the current user ID. A null return makes the callers fail, log and give up in
	// turn.
	private DataObject getModuleDO(String module)
	{
		try
		{	
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ImportModuleFields"));
			Join headerJoin = new Join("ImportModuleFields","FieldHeaderMapping",new String[] {"ID"},new String[] {"FIELDID"},1);
			sql.addJoin(headerJoin);  
			sql.addSelectColumn(Column.getColumn("ImportModuleFields","*"));
			sql.addSelectColumn(Column.getColumn("FieldHeaderMapping","*"));
			sql.addSortColumn(new SortColumn(Column.getColumn("ImportModuleFields", "POSITION"), true));
			Criteria moduleCriteria =  new Criteria(Column.getColumn("ImportModuleFields","MODULE"), module,2,false);
	        sql.setCriteria(moduleCriteria);  
	        DataObject moduleDO = DataAccessUtil.getInstance().get(sql);
			return moduleDO;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Data exception",e);
			return null;
		}
	}
	
	// Builds an object with "fields" (the map's keys in iteration order, so a LinkedHashMap keeps
	// its order), "headers" and "map". For example, map {name=Name} with headers [Name, Email]
	// gives fields ["name"], headers ["Name","Email"] and map {"name":"Name"}. Returns null if
	// building fails.
	public String getFieldHeaderMapAsJSON(LinkedHashMap map, List headers)
	{
		ArrayList fields = new ArrayList();
		JSONStringer json = new JSONStringer();
		Iterator it = map.entrySet().iterator();
		while(it.hasNext())
		{	
			Map.Entry pair = (Map.Entry) it.next();
			fields.add(pair.getKey());
		}	
		try
		{
			JSONArray jFields = new JSONArray(fields);
			JSONArray jHeaders = new JSONArray(headers);
			JSONObject jmap = new JSONObject(map);
			String jsonData = json.object()
					.key("fields").value(jFields)
					.key("headers").value(jHeaders)
				    .key("map").value(jmap)
				    .endObject()
				    .toString();
			return jsonData;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "JSON Exception. Exception creating json object",e);
			return null;
		}
	}
}
