/*
 * Turns an entity list query into a downloadable report file in PDF, HTML, CSV or XLS. export
 * checks the format and title, and parseExportSelectQuery then rewrites the query's select columns
 * in place to use display names, add joins for referenced names and record which output columns
 * hold dates. getResponseForExport renders the rewritten SQL through the user's report designer
 * and writes the result to a file. The order matters: the query must be rewritten before
 * getSelectSQL turns it into SQL.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class ExportUtil {
    /**
     * Appended without a space to the capitalised entity name to form the default title, so
     * "request" gives "Requestexport".
     */
    private static final String EXPORT = "export";
    private static final String FORMAT = "format";
    private static final String TITLE = "title";
    /**
     * Keys of the Properties passed to generateSQLReport; several of them hold non-String values.
     */
    private static final String SQL_QUERY = "SQL_QUERY";
    private static final String DATE_COLUMN_INDEXES = "date_column_indexes";
    private static final String IS_INTERNAL_QUERY = "is_internal_query";
    private static final String FROM_LISTVIEW_EXPORT = "from_listview_export";
    private static final String REPORT_FILE = "report_file";
    private static final String LOGO = "logo";
    private static final String REPORT_TYPE = "report_type";
    private static final String EXPORT_ALL_PAGES = "EXPORT_ALL_PAGES";
    private static final String REPLACE_NULL_AS = "replace_null_as";

    /**
     * Compared after upper-casing, so "csv" is accepted.
     */
    private static final List<String> EXPORT_FORMATS = Arrays.asList("PDF", "HTML", "CSV", "XLS");
    /**
     * Exports the result of the given query as a report file
     * @param entity          entity
     * @param query           SelectQuery
     * @param userId          login user id
     * @param exportJson      format and title for exported File
     * @return                FileResponse
     * @throws Exception
     */
    public static FileResponse export(Entity entity, SelectQuery query, Long userId, JSONObject exportJson) throws Exception {

        String format = "PDF";
        String entityName = entity.getName();
        // substring(0, 1) needs a non-empty entity name.
        String title = entityName.substring(0, 1).toUpperCase() + entityName.substring(1) + EXPORT;
        if(exportJson != null) {
            if (exportJson.has(FORMAT)) {
                format = exportJson.getString(FORMAT).toUpperCase();
            }
            if (exportJson.has(TITLE)) {
                title = exportJson.getString(TITLE);
            }
        }
        // Rejects anything outside EXPORT_FORMATS with code 4001, naming the "format" parameter.
        if(!EXPORT_FORMATS.contains(format)){
            throw new SDPAPIException(4001 , FORMAT);
        }
        // Mutates query in place, so getResponseForExport below sees the rewritten columns and
        // joins.
        Vector<Integer> dateColumnIndexes = parseExportSelectQuery(entity, query);
        String exportedFile = getResponseForExport(entityName, query, userId, format, dateColumnIndexes, title);
        // Gives names such as "request_<millis>.csv", with the extension taken from the format in
        // lower case.
        String fileName = entityName + "_" + System.currentTimeMillis();
        FileResponse fr = new FileResponse("export");
        fr.setFilePath(exportedFile);
        fr.setFileName(fileName  + "." + format.toLowerCase());
        // Marks the generated file for deletion once the response has been served.
        fr.setToDelete(true);
        return fr;
    }
    /**
     * Rebuilds the select columns of the query for export, using display names as aliases
     * @param entity        entity
     * @param modifiedQuery SelectQuery
     * @return              indexes of the date and date-time columns
     * @throws Exception
     */
    private static Vector<Integer> parseExportSelectQuery(Entity entity, SelectQuery modifiedQuery ) throws Exception {
        // The original columns are captured before removeSelectColumns clears them, because the
        // loop rebuilds the select list from this copy.
        List<Column> selectColumns = modifiedQuery.getSelectColumns();
        int colSize = selectColumns.size();
        modifiedQuery = SDPMetaDataUtil.removeSelectColumns(modifiedQuery);
        modifiedQuery.getTableList();
        List<String> refEntList = new ArrayList<>();
        String oldColName = null;
        Vector<Integer> dateColumnIndexes = new Vector<>();
        // Indexes are 1-based and count only the columns actually added back, so they match
        // positions in the exported output.
        int columnIndex = 1;
        Field udfHolder;
        List<Field> udfHolders = EntityFields.getUDFHolderFields(entity);
        Map<Field, Map<String, Field>> udfMap = new HashMap<>();
        // Each UDF holder's dynamic fields are looked up once here, so the loop does not repeat
        // the lookup for every "holder.field" column.
        if(udfHolders != null && !udfHolders.isEmpty()){
            for(Field field : udfHolders){
                udfMap.put(field, UDFValueHandler.getDynamicFields(field));
            }
        }
        for(int index = 0; index < colSize; index++) {
            Column selectCol = selectColumns.get(index);
            oldColName = selectCol.getColumnAlias();
            String fieldName = oldColName;
            Field currentField = EntityFields.getFieldByName(entity, fieldName);
            Entity refEntity = currentField!=null ? currentField.getRefEntity() : null;
            String tableName = selectCol.getTableAlias();
            String colName = selectCol.getColumnName();
            // "field#name" columns of a referenced entity are exported once per field
            if(oldColName.contains("#")){
                int hashIndex = oldColName.indexOf('#');
                fieldName = oldColName.substring(0, hashIndex);
                String refEntityFieldName = oldColName.substring(hashIndex + 1);

                if(refEntList.contains(fieldName) || !refEntityFieldName.equals("name")){
                    continue;
                }
                refEntList.add(fieldName);
                currentField = EntityFields.getFieldByName(entity, fieldName);
            }
            // "holder.field" columns are dynamic fields of a UDF holder
            else if(oldColName.contains(".")){
                int hashIndex = oldColName.indexOf('.');
                String udfHolderName = oldColName.substring(0, hashIndex);
                 fieldName = oldColName.substring(hashIndex+1);
                 udfHolder = EntityFields.getFieldByName(entity, udfHolderName);
                 // Resolves the dynamic field from the map built above, keyed by the holder field
                 // found under the part before the dot.
                 currentField = udfMap.get(udfHolder).get(fieldName);
            }
            // for cached reference entities, join in and export the referenced name column
            else if(refEntity!=null && APIFrameworkUtil.isEntityDataCached(refEntity)){
                Field nameField = refEntity.getFieldByName("name");
                if(nameField!=null && !nameField.isDummyColumn()){
                    tableName = nameField.getTableName();
                    colName= nameField.getColumnName();
                    Field idField = refEntity.getIdentifierField();
                    String idTable = idField.getTableName();
                    Join j = new Join(currentField.getTableName(),idTable,new String[]{currentField.getColumnName()},new String[]{idField.getColumnName()} ,currentField.getTableName(),currentField.getName()+"_"+idTable,Join.LEFT_JOIN);
                    modifiedQuery.addJoin(j);
                    // When the name lives in another table, the first join QueryConstructor finds
                    // between the two tables is re-added under the alias "<field>_<nameTable>".
                    // For field "site" with id table "T1" and name table "T2", the aliases become
                    // "site_T1" and "site_T2".
                    if( !idTable.equals(tableName) ){
                        List<Join> joins = QueryConstructor.getJoins(Arrays.asList(idTable,tableName));
                        if(joins != null && !joins.isEmpty()) {
                            Join newJoin = joins.get(0);
                            j = new Join(newJoin.getBaseTableName(),newJoin.getReferencedTableName(),newJoin.getBaseTableColumns(),newJoin.getReferencedTableColumns(),currentField.getName()+"_"+idTable,currentField.getName()+"_"+tableName,Join.LEFT_JOIN);
                            modifiedQuery.addJoin(j);
                        }
                    }
                    tableName = currentField.getName()+"_"+tableName;
                }
            }
            // Columns with no resolved field are dropped and do not advance columnIndex.
            if(currentField != null) {
                String displayName = SDPAPIUtil.getI18NString(currentField.getDisplay_name());
                Column col = Column.getColumn(tableName, colName, displayName);
                modifiedQuery.addSelectColumn(col);
                // Example: subject, created_time (DATETIME) and due_by (DATE) added in that order
                // give [2, 3].
                if(currentField.getFieldType() == FieldType.DATE || currentField.getFieldType() == FieldType.DATETIME)
                    dateColumnIndexes.add(columnIndex);
                columnIndex++;
            }
        }
        return dateColumnIndexes;
    }

    private static String getResponseForExport(String entityName, SelectQuery query, Long userId, String format, Vector<Integer> dateColumnIndexes, String exportTitle) throws Exception{
        // Falls back to the capitalised entity name without the "export" suffix.
        if(exportTitle == null)
            exportTitle = entityName.substring(0, 1).toUpperCase() + entityName.substring(1);
        String queryStr = RelationalAPI.getInstance().getSelectSQL(query);
        Properties exportProp = new Properties();
        exportProp.setProperty(SQL_QUERY, queryStr);
        // Stored with put because the values are a Vector and Booleans, so a reader has to use get
        // rather than getProperty.
        exportProp.put(DATE_COLUMN_INDEXES , dateColumnIndexes);
        exportProp.put(IS_INTERNAL_QUERY, true);
        exportProp.put(FROM_LISTVIEW_EXPORT, true);
        // The logo path is built under the server root directory as
        // custom/customimages/CompanyLogo.gif.
        exportProp.setProperty(LOGO, SDDataManager.getInstance().getRootDir()+"custom"+ File.separator + "customimages" + File.separator + "CompanyLogo.gif");
        exportProp.setProperty(REPORT_TYPE, format);
        exportProp.setProperty(EXPORT_ALL_PAGES, "true");
        // Empty cells are rendered as "-" in the report.
        exportProp.setProperty(REPLACE_NULL_AS,"-");
        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
        // The designer is chosen by userId, and the report is built from the SQL string in
        // exportProp.
        ByteArrayOutputStream reportStream = crd.generateSQLReport(null,exportTitle,true,exportProp,null,false);
        // ReportUtil chooses the file name from the format, and that path becomes the
        // FileResponse's file path in export.
        String exportedFile = ReportUtil.getInstance().getReportFileName(format);
        ReportUtil.getInstance().writeStreamToFile(reportStream,exportedFile);
        return exportedFile;
    }
}
