package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.json.JSONObject;

/**
 * 
 * This class provide some common methods to get reader object, get headers, close the workbook etc&#46;&#46; for file importing.
 * 
 * */

public class ImportUtil {

    private static Logger logger = Logger.getLogger(ImportUtil.class.getName());
    /**
     * Only XLS and XLSX go to ExcelReader in getReader; CSV and MPP both fall through to the UTF-8
     * CSV reader.
     */
    public enum FileType{CSV, XLS, XLSX,MPP};
    /**
     * Import action codes. ProcessMappedFields starts with ADD_OR_UPDATE.
     */
    public static final int ADD_OR_UPDATE = 1;
    public static final int DELETE_AND_ADD = 2;
    public static final int IGNORE_DUPLICATE = 3;
    public static final String STATUS_KEY = "STATUS";
    /**
     * Holds the shared instance once getInstance has run at least once.
     */
    private static ImportUtil importUtil = null;

    /**
     * Returns the shared instance of ImportUtil, creating it on first use
     * 
     */
    public static ImportUtil getInstance () {
        // The first call creates the instance, and later calls return that same object.
        if( importUtil == null ) {
            importUtil = new ImportUtil();
        }
        return importUtil;
    }

    /**
     * To get the column headers/names from the imported file<br>
     * The given stream is always closed.
     * @return headers Headers/Column-names from the first row of the file (or of the given sheet)
     * @exception Exception while fetching header data , Error involved in the excel headers (See the MESSAGE in <code>ExcelException</code> for more details)
     */
    public Vector getHeadersFromFile( InputStream in, FileType fileType, int sheetNo ) throws ExcelException, Exception {
        Vector headers = new Vector();

        try {
            // The first line read is the header row, so these are the column names the mappings
            // refer to.
            ImportFileReader reader = getReader( in, fileType, sheetNo );
            headers.addAll( reader.getAllFieldsInLine() );
            reader.close();
        }
        finally {
            // The stream is closed here even when creating the reader or reading the header line
            // throws.
            in.close();
        }
        return headers;
    }

    /**
     * To read the data in the imported file<br>
     * XLS and XLSX files are read with ExcelReader, every other type as UTF-8 CSV
     * @return reader See ExcelReader,ImportCSVReader
     * @exception Exception if any exception occurs while creating the reader for parsing
     * 
     * */
    public ImportFileReader getReader( InputStream in, FileType fileType, int sheetNo ) throws ExcelException, Exception{
        ImportFileReader reader = null;
        if(fileType==FileType.XLS || fileType==FileType.XLSX){
            reader = new ExcelReader(in,sheetNo);
        }
        else{
            // The bytes are decoded as UTF-8 whatever the platform default charset is. The
            // separator is a comma and the quote character is a double quote.
            reader = new ImportCSVReader(new InputStreamReader(in, Charset.forName("UTF-8")), ',', '"', true, true);
        } 

        return reader;        
    }

    /**
     * Any exception from the project import is logged and null is returned, so callers must handle
     * a null result.
     */
    public JSONObject handleImport( Long attachmentId, JSONObject inputData ) throws Exception {
        JSONObject importResult = null;
        try {
            importResult = new ProjectImportForMS().importProject( attachmentId, inputData );
        } catch (Exception ex) {
            String str = "Unexpected error has occurred.";
            logger.log( Level.SEVERE, str, ex);
        } 
        return importResult;
    }
    
    /**
     * Stores one ImportHistory row. The file name goes through removeDirectoryTraversalChars
     * before it is saved, and the time is stored as epoch milliseconds.
     */
    public DataObject createImportHistory( String entity, Long userid, String fileName, JSONObject status ) throws Exception{
        Row r = new Row ("ImportHistory");

        r.set("ENTITY",entity);
        r.set("IMPORTEDBY",userid);
        r.set("FILENAME",SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName));
        r.set("IMPORTEDTIME",System.currentTimeMillis());
        r.set("IMPORTSTATUS",status);

        DataObject reqHoldDO = DataAccessUtil.getInstance().constructDataObject();
        reqHoldDO.addRow(r);
        reqHoldDO = DataAccessUtil.getInstance().add(reqHoldDO);

        return reqHoldDO;
    }
    
    
    /**
     * Shared by all instances and keyed by entity name. getMandatoryFieldList puts fresh lists
     * into it on every call, so a change to a returned list lasts only until the next call.
     */
    public static Map< String, ArrayList< String > > mandatoryEntityFieldsMap = new HashMap< String , ArrayList< String >>();
 
    public ArrayList< String > getMandatoryFieldList( Entity entity ) {
        ArrayList< String > mandatoryFieldList = new ArrayList< String >();
        ArrayList< String > projectFields = new ArrayList< String >();
        ArrayList< String > taskFields = new ArrayList< String >();
        ArrayList< String > milestoneFields = new ArrayList<String>();
        projectFields.add("title");
        milestoneFields.add("id");
        milestoneFields.add("title");
        milestoneFields.add( "project" );

        taskFields.add("id");
        taskFields.add("title");
        mandatoryEntityFieldsMap.put("project", projectFields);
        mandatoryEntityFieldsMap.put("milestone", milestoneFields);
        mandatoryEntityFieldsMap.put("project_task", taskFields);
        // An entity name other than project, milestone or project_task gets an empty list.
        if( mandatoryEntityFieldsMap.containsKey( entity.getName() ) ) {
            mandatoryFieldList = mandatoryEntityFieldsMap.get( entity.getName() );
        }
        return mandatoryFieldList;
    }
    
    /**
     * Returns the metainfo fields of the entity for import. On a non-success status or any
     * exception it returns null and logs the error.
     */
    public JSONObject getModuleFieldForImport(String entityName) {
        JSONObject fields = null;
        try{
            JSONObject inputJson = new JSONObject();
            inputJson.put("for", "import");
            Entity entity = Entity.getByName( entityName );
            APIRequest req = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), null,"", EntityOperation.GET, new JSONObject().put( "for", "import" ) , ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, true,false,true,false,null);
            APIResult result = req.result;
            if(result.er.getFinalStatus()==MessageType.SUCCESS){

                JSONObject response = result.er.getResultJSON(EntityOperation.GET);

                fields = response.getJSONObject("metainfo").getJSONObject("fields");
                // These three fields are removed for project tasks, so they are never offered for
                // mapping.
                if ("project_task".equals(entityName)) {
                    fields.remove("milestone");
                    fields.remove("associated_entity");
                    fields.remove("estimated_effort");
                }
            }
            Iterator< String > keys = fields.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                JSONObject field = fields.getJSONObject( key );
                field.optString( "display_name" );
            }
        }
        catch( SDPAPIException e ) {
            String str = "Unexpected error has occurred.";
            logger.log(Level.SEVERE, str, e);
        }
        catch( Exception e ) {
            String str = "Unexpected error has occurred.";
            logger.log(Level.SEVERE, str, e);
        }
        return fields;
    }

    /**
     * To create a new Excel file with a 'Results' sheet and a 'Failed Records' sheet holding the imported columns and the failure reason<br>
     * @param failedheaders headers of the imported file, used as columns of the failed records sheet
     * @param resultRecordsDir directory in which the workbook is created
     * @return workbook Return workbook object - <code>Results.xls</code>, or null if it could not be created
     * 
     * */
    public WritableWorkbook createResultsFile(Vector failedheaders,  File resultRecordsDir ) 
    {
        // Stays null if the workbook cannot be created. If a later step throws, the partly built
        // workbook is still returned.
        WritableWorkbook workbook = null;
        ArrayList<String> resultheaders=new ArrayList<String>();
        resultheaders.add("Reference ID");
        resultheaders.add("Entity ID");
        resultheaders.add("Entity");
        resultheaders.add("Operation");
        try
        {
            File resultWorkBook = new File( resultRecordsDir,"Results.xls");
            workbook=Workbook.createWorkbook(resultWorkBook);
            workbook.createSheet("Results",0);
            WritableSheet resultsSheet = workbook.getSheet(0);
            //To set default headers

            for(int i=0 ; i< resultheaders.size() ; i++)
            {
                // Every cell written by this class goes through replaceVulnarableChar first.
                Label label = new Label(i,0,StringUtil.getInstance().replaceVulnarableChar(resultheaders.get(i)));
                resultsSheet.addCell(label);
            }

            workbook.createSheet("Failed Records",1);
            WritableSheet failedListSheet = workbook.getSheet(1);

            // To set the columns for failed list
            Label label = new Label(0,0,"Reason For Failure");
            failedListSheet.addCell(label);

            // To set the columns as per the imported columns
            for(int i=0 ; i< failedheaders.size() ; i++)
            {
                label = new Label(i+1,0,StringUtil.getInstance().replaceVulnarableChar(failedheaders.get(i).toString()));
                failedListSheet.addCell(label);
            }

        }
        catch( Exception ex ) {
            String str = "Unexpected error has occurred.";
            logger.log( Level.SEVERE, str, ex);
        }

        return workbook;
    }

    /**
     * To insert the failed data in the 2nd sheet
     * @param failedRow failed data
     * @param errorMessage reason for the failure, a default message is used when empty
     * @param failedSheet Failed Sheet,2nd sheet in the workbook created by <code>createResultsFile</code>
     * */
    public void insertFailedData( Vector failedRow, String errorMessage, WritableSheet failedSheet ) {

        try
        {
            // getRows is the number of rows already used, so it is the next free row index. Row 0
            // holds the headers, so the first failure goes to row 1.
            int failedRows = failedSheet.getRows();
            // A null or empty message is replaced by this default.
            if(errorMessage == null || errorMessage != null && "".equals(errorMessage))
            {
                errorMessage = "Unknown error, check if any fields (Parent Id/Parent Module/Others) have invalid input";
            }

            Label label = new Label(0,failedRows,StringUtil.getInstance().replaceVulnarableChar(errorMessage));
            failedSheet.addCell(label);									// To insert failed reason

            for(int i=0 ; i< failedRow.size() ; i++)
            {
                // If a value throws while being converted, the error is logged and the row is left
                // partly written.
                label = new Label(i+1,failedRows,StringUtil.getInstance().replaceVulnarableChar(failedRow.get(i).toString()));
                failedSheet.addCell(label);								//To insert failed data
            }
        }
        catch( Exception e ) {
            String str = "Unexpected error has occurred.";
            logger.log( Level.SEVERE, str, e);		
        }
    }

    /**
     * To insert the results in the first sheet
     * @param resultSheet Result sheet,1st sheet in the workbook created by <code>createResultsFile</code>
     * */
    public void insertResults( WritableSheet resultSheet, JSONObject responseJSON ) {
        try
        {
            // Appends one row with the same column order as the headers set in createResultsFile.
            // Keys missing from the JSON are written as empty strings.
            int resultRows = resultSheet.getRows();

            Label label = new Label(0,resultRows,StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("referenceID")));
            resultSheet.addCell(label);
            label = new Label(1,resultRows,StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("entityID")));
            resultSheet.addCell(label);
            label = new Label(2,resultRows,StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("entity")));
            resultSheet.addCell(label);
            label = new Label(3,resultRows,StringUtil.getInstance().replaceVulnarableChar(responseJSON.optString("operation")));
            resultSheet.addCell(label);
        }
        catch( Exception e ) {
            String str = "Unexpected error has occurred.";
            logger.log(Level.SEVERE, str, e);
        }
    }

    /**
     * To write and close the workbook.
     * @param failedWorkbook Workbook object returned by <code>createResultsFile</code> 
     * @exception IOException, Problem with File Access
     * @exception WriteException, While closing WritableWorkBook
     * */
    public void close(WritableWorkbook failedWorkbook) throws IOException, WriteException {

        // Cells added to the workbook reach the file only through write(), so write() must come
        // before close().
        failedWorkbook.write();
        failedWorkbook.close();
    }

    public Map< String, String > userAllowedModules() {

        Map< String, String > userAllowedModules = null;
        try {
            // A TreeMap keeps the keys in alphabetical order: milestone, project, task.
            userAllowedModules = new TreeMap< String, String >();

            userAllowedModules.put( "project", "common.projects" );
            userAllowedModules.put( "milestone", "sdp.project.details.milestones" );
            userAllowedModules.put( "task", "project.tasks" );
        }
        catch( Exception ex ) {
            String str = "Unexpected error has occurred.";
            logger.log( Level.SEVERE, str, ex);
        }
        return userAllowedModules;
    }
    
    // Allowed only when the current user attached the file for this module and it is not yet linked to an entity
    public Boolean hasAccessToAttachment( Long attachmentID, String module )
	{
		try
		{
			// All four conditions must match. The method returns true only if at least one row is
			// found, and any exception gives false.
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
			sqImpl.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
			criteria=criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), module, QueryConstants.EQUAL));
			criteria=criteria.and(new Criteria(Column.getColumn("SDeskAttachment", "IS_ENTITY_ASSOCIATED"), false, QueryConstants.EQUAL));
			sqImpl.setCriteria(criteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(sqImpl);
			if(dataObject.containsTable("SDeskAttachment"))
			{
				return true;
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}


    /**
     * The id created by an earlier import for the file's own id of a record of entityName, when that
     * record still stands (the reference table ImportIDMappings, as ImportData reads it).
     */
    public Long checkReferenceAndReturnId(Object refId, String entityName, Long userId) {
        return new ImportData(userId, new JSONObject()).checkReferenceAndReturnId(refId, entityName);
    }

    public boolean validateId(Long id, String entityName, Long userId) {
        return new ImportData(userId, new JSONObject()).validateId(id, entityName);
    }

    public void addReferenceToDB(Long createdId, Long inputId, String entityName, Long impHistoryId) {
        new ImportData(null, new JSONObject()).addReferenceToDB(createdId, inputId, entityName, impHistoryId);
    }

    /**
     * Whether this import (impHistoryId) created the record id of entityName.
     */
    public boolean isEntityCreatedByCurrentImport(Long id, String entityName, Long impHistoryId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ImportIDMappings", "CREATEDID"), id, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ImportIDMappings", "MODULE"), entityName, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("ImportIDMappings", "IMPORTID"), impHistoryId, QueryConstants.EQUAL));
            return DataAccessUtil.getInstance().get("ImportIDMappings", criteria).containsTable("ImportIDMappings");
        } catch (Exception e) {
            logger.log(Level.INFO, "exception while reading the import references", e);
        }
        return false;
    }

    /**
     * The row's cell under the header named columnName; null when no header has that name.
     */
    public String getCellValueFromRow(Vector headers, String columnName, Vector row) {
        int index = columnName == null ? -1 : headers.indexOf(columnName);
        if (index < 0 || index >= row.size()) {
            return null;
        }
        return String.valueOf(row.get(index));
    }

    private static JSONObject importConfig;

    /**
     * A key of a module's import settings (conf/import_config.json); a key the module lacks is
     * taken from "general".
     */
    public static Object getConfig(String module, String key) {
        if (importConfig == null) {
            try {
                importConfig = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getConfDir() + "import_config.json").toPath()), Charset.forName("UTF-8")));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "the import settings can not be read", e);
                return null;
            }
        }
        JSONObject moduleConfig = importConfig.optJSONObject(module);
        if (moduleConfig != null && moduleConfig.has(key)) {
            return moduleConfig.get(key);
        }
        return importConfig.getJSONObject("general").opt(key);
    }

    /**
     * Whether the entity is imported under a parent record (its import settings' is_subentity).
     */
    public boolean isSubEntity(String module, String entityName) {
        return Boolean.TRUE.equals(getConfig(entityName, ImportConstants.IS_SUBENTITY));
    }

    /**
     * The rule that an image fetched for an imported record's inline content must pass.
     */
    public com.adventnet.iam.security.UploadFileRule getUploadFileRuleForImport() {
        return new com.adventnet.iam.security.UploadFileRule("file", "image", 3000, new String[] { "jpeg", "jpg", "png", "gif" }, null, null);
    }
}
