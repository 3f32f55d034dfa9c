/*
 * Reads an uploaded spreadsheet into a jxl Sheet and its header row, writes a "Failed List"
 * workbook of rejected rows, and stores each user's mapping from import fields to spreadsheet
 * column headers. Rejected rows are written in two steps: writeHeadersToXls first creates the file
 * with its header row, then each writeRowsToXls call appends below the last used row. Field
 * mappings come from getModuleDO, which loads a module's ImportModuleFields rows in POSITION order
 * with their left-joined FieldHeaderMapping rows. saveHeaders replaces the current user's mapping,
 * getFieldHeaderMap reads it back, and getFieldHeaderMapAsJSON serialises it for a client. Most
 * failures are logged and reported as null or an unchanged file rather than thrown.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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

public final class XLSImportUtil    {

    private Logger logger = Logger.getLogger(XLSImportUtil.class.getName());
    /**
     * One instance is shared by all callers. Messages are looked up with the bundle of the user
     * current at each call.
     */
    private static XLSImportUtil util = null;

    public XLSImportUtil()  {
        try    {
            logger = Logger.getLogger(XLSImportUtil.class.getName());
        }
        catch(Exception e)  {
            e.printStackTrace();
        }
    }

    /**
     * Creates the shared instance lazily; the method is synchronized so that concurrent first
     * calls create only one instance.
     */
    public static synchronized XLSImportUtil getInstance() throws Exception  {
        if(util == null)    {
            util = new XLSImportUtil();
        }
        return util;
    }

    /**
     * Looks the key up in the bundle of the user current at this call; on any exception the key
     * itself is returned as the message.
     */
    private String getMessage(String key)    {
        try {
            return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key);
        }
        catch(Exception e)  {
            return key;
        }
    }

    /**
     * A failure to open or parse the file is logged with a localised message, and null is returned
     * instead of being thrown. The finally block closes the stream on both paths, and an exception
     * from close does propagate to the caller.
     */
    public Sheet getSheet(File xlsFile)throws Exception   {
        FileInputStream fis = null;
        XLSParser xlsParser = new XLSParser();
        Sheet xlsSheet = null;
        String str = null;
        try {
            fis = new FileInputStream(xlsFile);
            xlsSheet = xlsParser.getSheet(fis);
        }
        catch (Exception e) {
            str = getMessage("sdp.inventory.importAssetAction.parseFailure");
            logger.log(Level.SEVERE, str, e);
            return xlsSheet;
        }
        finally  {
            if(fis != null)  {
                fis.close();
            }
        }
        return xlsSheet;
    }

    /**
     * The parser's header Vector is copied into an ArrayList in the same order; null is returned
     * if parsing fails.
     */
    public ArrayList getXLSHeaders(Sheet xls)    {
        XLSParser xlsParser = new XLSParser();
        String str = null;
        try {
            Vector headerVec = xlsParser.getHeaders(xls);
            ArrayList headers = new ArrayList(headerVec);
            return headers;
        }
        catch (Exception e) {
            str = getMessage("sdp.inventory.importAssetAction.parseFailure");
            logger.log(Level.SEVERE, str, e);
        }
        return null;
    }
    
    /**
     * Creates a new workbook at filePath with one sheet, "Failed List", and writes header i's
     * toString into column i of row 0. This must run before writeRowsToXls, which opens this file
     * and writes into sheet 0.
     */
    public void writeHeadersToXls(String filePath, List headers)    {
        WritableWorkbook workbook = null;
        try {
            File xls = new File(filePath);
            workbook = Workbook.createWorkbook(xls);
            workbook.createSheet("Failed List", 0);
            WritableSheet failedSheet = workbook.getSheet(0);

            for(int i=0;i<headers.size();i++)   {
                Label label = new Label(i, 0, headers.get(i).toString());
                failedSheet.addCell(label);
            }

            // Setting workbook to null after a successful close stops the finally block from
            // writing and closing it a second time. If an earlier step throws, the finally block
            // still tries to write whatever cells were added.
            workbook.write();
            workbook.close();
            workbook = null;
        }
        catch(Exception e)  {
            logger.log(Level.SEVERE, "Error creating xls", e);
        }
        finally {
            if(workbook != null) {
                try {
                    workbook.write();
                    workbook.close();
                }
                catch(Exception e) {
                    logger.log(Level.SEVERE, "failed to close xls", e);
                }
            }
        }
    }

    /**
     * jxl cannot edit a file in place, so the existing file is read into wb and a writable copy
     * aimed at the same file is built from it. New rows start at getRows(), the count of rows
     * already used. For example, after writeHeadersToXls the first appended row goes to index 1
     * and the next to index 2.
     */
    public void writeRowsToXls(String filePath, List<List> rows) {
        Workbook wb = null;
        WritableWorkbook workbook = null;
        try {
            File failedRecords = new File(filePath);
            wb = Workbook.getWorkbook(failedRecords);
            workbook = Workbook.createWorkbook(failedRecords, wb);
            WritableSheet failedSheet = workbook.getSheet(0);
            int rowCount = rows.size();
            int failedRows = failedSheet.getRows();

            for(int j=0;j<rowCount;j++) {
                List failedRow = rows.get(j);

                for(int i=0;i<failedRow.size();i++) {
                    // A null cell value is written as an empty cell.
                    Label label = new Label(i, failedRows, failedRow.get(i) == null ? "" : failedRow.get(i).toString());
                    failedSheet.addCell(label);
                }

                // The target row advances once per input row, so an empty inner list still leaves
                // a blank row.
                failedRows++;
            }

            workbook.write();
            workbook.close();
            workbook = null;
        }
        catch(Exception e)  {
            logger.log(Level.SEVERE, "failed to write to xls", e);
        }
        finally {
            if(workbook != null) {
                try {
                    workbook.write();
                    workbook.close();
                }
                catch(Exception e) {
                    logger.log(Level.SEVERE, "failed to close xls", e);
                }
            }
            // The read-only source workbook is closed last, after the writable copy has been
            // written.
            if(wb != null) {
                wb.close();
            }
        }
    }

    //To save to db permanently.
    public void saveHeaders(String module, HashMap fieldHeaderMap)   {
        // For each field/header pair, the field's ID is resolved from the already-loaded module
        // rows, the current user's existing mapping for that field is deleted if one was loaded,
        // and a new row is queued. All queued rows are added in one call at the end. If any step
        // throws, nothing queued is added, and delete calls made before the failure are not
        // reversed by this method.
        try {
            DataObject moduleDO = getModuleDO(module);
            Iterator it = fieldHeaderMap.entrySet().iterator();
            DataObject newHeaderDO = ResourcesUtil.getInstance().constructDataObject();

            while(it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String field = (String) pair.getKey();
                String header = (String) pair.getValue();
                // The ID is read from the DataObject loaded above, not by a new query, matching
                // the first ImportModuleFields row whose FIELD equals the key.
                Long fieldID = (Long) moduleDO.getValue("ImportModuleFields", "ID", new Criteria(Column.getColumn("ImportModuleFields", "FIELD"), field, QueryConstants.EQUAL));
                Criteria headerCriteria = new Criteria(Column.getColumn("FieldHeaderMapping", "FIELDID"), fieldID, QueryConstants.EQUAL);
                headerCriteria.and(new Criteria(Column.getColumn("FieldHeaderMapping", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
                Row headerRow = moduleDO.getRow("FieldHeaderMapping", headerCriteria);
                String userID = ServiceDeskUtil.getInstance().getUserId().toString();

                if(headerRow != null)   {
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
        catch(Exception e)  {
            logger.log(Level.SEVERE, "Data exception", e);
        }
    }

    /**
     * The map keeps getModuleDO's POSITION order, with one entry per module field and the current
     * user's header as its value. Null is returned on any failure.
     */
    public LinkedHashMap getFieldHeaderMap(String module)   {
        LinkedHashMap fieldHeaderMap = new LinkedHashMap();

        try {
            DataObject moduleDO = getModuleDO(module);
            Iterator it = moduleDO.getRows("ImportModuleFields");

            while(it.hasNext()) {
                Row r = (Row)it.next();
                String field = (String)r.get("FIELD");
                Criteria headerCriteria = new Criteria(Column.getColumn("FieldHeaderMapping", "FIELDID"), r.get("ID"), QueryConstants.EQUAL);
                headerCriteria.and(new Criteria(Column.getColumn("FieldHeaderMapping", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
                String header = (String)moduleDO.getValue("FieldHeaderMapping", "HEADER", headerCriteria);
                fieldHeaderMap.put(field, header);
            }

            return fieldHeaderMap;
        }
        catch(Exception e)  {
            logger.log(Level.SEVERE, "Data exception", e);
        }
        return null;
    }

    /**
     * Loads every ImportModuleFields row whose MODULE matches the given value under LIKE, sorted
     * ascending by POSITION. The left join keeps fields that have no header mapping. The
     * DataObject holds mappings for all users, so callers filter by USERID themselves. Null is
     * returned on failure.
     */
    private DataObject getModuleDO(String module)   {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ImportModuleFields"));
            Join headerJoin = new Join("ImportModuleFields", "FieldHeaderMapping", new String[]{"ID"}, new String[]{"FIELDID"}, Join.LEFT_JOIN);
            sql.addJoin(headerJoin);
            sql.addSelectColumn(Column.getColumn("ImportModuleFields", "*"));
            sql.addSelectColumn(Column.getColumn("FieldHeaderMapping", "*"));
            sql.addSortColumn(new SortColumn(Column.getColumn("ImportModuleFields", "POSITION"), true));
            Criteria moduleCriteria = new Criteria(Column.getColumn("ImportModuleFields", "MODULE"), module, QueryConstants.LIKE, false);
            sql.setCriteria(moduleCriteria);
            DataObject moduleDO = DataAccessUtil.getInstance().get(sql);
            return moduleDO;
        }
        catch(Exception e)  {
            logger.log(Level.SEVERE, "Data exception", e);
        }
        return null;
    }

    /**
     * Builds one JSON object with three members: "fields" (the map's keys in iteration order),
     * "headers" (the given list) and "map" (the map as an object). For example, map {name=Asset
     * Name} with headers [Asset Name, Serial] gives fields [name], headers [Asset Name, Serial]
     * and map {name: Asset Name}. Null is returned if building fails.
     */
    public String getFieldHeaderMapAsJSON(LinkedHashMap map, List headers)   {
        ArrayList fields = new ArrayList();
        JSONStringer json = new JSONStringer();
        Iterator it = map.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            fields.add(pair.getKey());
        }

        try {
            JSONArray jFields = new JSONArray(fields);
            JSONArray jHeaders = new JSONArray(headers);
            JSONObject jmap = new JSONObject(map);
            String jsonData = json.object()
                                .key("fields").value(jFields)
                                .key("headers").value(jHeaders)
                                .key("map").value(jmap)
                                .endObject().toString();
            return jsonData;
        }
        catch(Exception e)   {
            logger.log(Level.SEVERE, "JSON Exception. Exception creating json object", e);
        }

        return null;
    }
}
