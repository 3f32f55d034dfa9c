package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.RowMap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.io.IOUtils;

public class ReportUtil {

    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    public static String pdf_FontName = "FontName";
    public static String pdf_FontEncoding = "Encoding";
    public static String pdf_FontEmbedded = "Embedded";

    protected static ArrayList<String> reservedKeywordsList = new ArrayList<String>();
    protected static ArrayList<String> reservedTableList = new ArrayList<String>();

    /**
     * Reads the cached GlobalConfig rather than the database. This is true only when
     * REPORTS/PRINT_OVERFLOW_HEADER is "true" in any letter case. A missing row gives false.
     */
    public boolean isPrintOverFlowEnabled() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "REPORTS", QueryConstants.EQUAL);
        Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PRINT_OVERFLOW_HEADER", QueryConstants.EQUAL);
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String print_enabled = null;
        Object obj =  globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", criteria.and(criteria1));
        if(obj != null) {
            print_enabled = obj.toString();
            if(print_enabled.equalsIgnoreCase("true")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Clears the shared static list first, so repeated calls do not pile up entries. The returned
     * list is that shared instance, not a copy.
     */
    public ArrayList<String> initReservedTableList() throws Exception {
    	reservedTableList.clear();
    	reservedTableList.add("AaaAccHttpSession");
    	reservedTableList.add("AaaPassword");
    	reservedTableList.add("RememberMeDetails");
    	reservedTableList.add("CustomFunctionDetails");
    	reservedTableList.add("AdminAuditHistoryJson");
    	reservedTableList.add("MobileAuthKey");
    	reservedTableList.add("COMMONPASSWORD");
    	reservedTableList.add("PasswordInfo");
    	reservedTableList.add("BackupSchedule");
    	reservedTableList.add("ChatJson");
    	// These tables are reserved only in an MDH setup.
    	if(MDHSettings.getInstance().isMDHSetup()) {
    		reservedTableList.add("UserAdditionalFields_multiselect");
    		reservedTableList.add("UserAdditionalFields_history");
    		reservedTableList.add("UserAdditionalFields_historydiff");
    		reservedTableList.add("CustomPickListValues");
    	}
    	return reservedTableList;
    }

    private void initReservedKeywordsList() throws Exception {
        String dbType = getActiveDBServer();
        
        reservedKeywordsList.add("update");
        reservedKeywordsList.add("insert");
        reservedKeywordsList.add("delete");
        reservedKeywordsList.add("alter");
        reservedKeywordsList.add("drop");
        reservedKeywordsList.add("truncate");
        reservedKeywordsList.add("into");
        reservedKeywordsList.add("create");

        // Only mssql, mysql and postgres are accepted. Any other type throws after the eight
        // common keywords have already been added.
        if ("mssql".equals(dbType)) {
            reservedKeywordsList.add("exec");
            reservedKeywordsList.add("xp_cmdshell");
            reservedKeywordsList.add("sp_rename");
        } else if ("mysql".equals(dbType)) {
            reservedKeywordsList.add("load_file");
            reservedKeywordsList.add("infile");
        }  else if ("postgres".equals(dbType)) {
            reservedKeywordsList.add("exec");
            reservedKeywordsList.add("copy");
        } else  {
            logger.log(Level.SEVERE, "Unsupported DB Type: {0}", dbType);
            throw new Exception("Unsupported DB Type: "+dbType);
        }
    }

    /**
     * The class is loaded by reflection at run time. Returns null when it cannot be loaded or any
     * call fails.
     */
    public String isFileProtectionRequired() {
        String isFileProtectionRequired= null;
        try {
            Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
            Method getInstance = PIIUtil.getMethod("getInstance");
            Object userObj = getInstance.invoke(PIIUtil);
            Method method = userObj.getClass().getMethod("isFileProtectionRequired");
            isFileProtectionRequired = (String)method.invoke(userObj);
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception while obtaining file protection required status");
            e.printStackTrace();
        }
        return isFileProtectionRequired;
    }

    /**
     * A non-null userId gets that user's file-protection password, with true passed as the Boolean
     * argument. A null userId gets the common password. Returns null on any failure.
     */
    public String getPasswordForUserId(Long userId) {
        String password= null;
        try {

            if(userId != null) {
                Class UserAdminUtil = Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
                Method getInstance = UserAdminUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(UserAdminUtil);
                Method method = userObj.getClass().getMethod("getFileProtectPassword", Long.class, Boolean.class);
                password =(String)method.invoke(userObj, userId, true);
            }else {
                Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
                Method getInstance = PIIUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(PIIUtil);
                Method method = userObj.getClass().getMethod("getCommonFileProtectPassword");
                password = (String)method.invoke(userObj);
            }

        }catch(Exception e) {
            logger.log(Level.INFO, "Exception while obtaining password for userId "+userId);
            e.printStackTrace();
        }
        return password;
    }

    public void zipTheFile(String inputFile, String destination, String password) throws Exception{
        try {
            ZipFile zipFile = new ZipFile(destination);
            File sourceFile = new File(inputFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(0);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(8);
            parameters.setCompressionLevel(5);
            parameters.setPassword(password);
            zipFile.addFile(sourceFile, parameters);
        }catch(Exception e) {
            throw new Exception("Exception while zipping the input file "+inputFile);
        }
    }

    public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream byteArrayOutputStream, String password,String fileType){
        ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
        ZipOutputStream zipOS = new ZipOutputStream(zippedData);
        try {
           
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(0);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(8);
            parameters.setCompressionLevel(5);
            parameters.setSourceExternalStream(true);
            // The entry name is the current time in milliseconds plus the lower-cased type, so a
            // null fileType throws here and is caught below.
            parameters.setFileNameInZip(System.currentTimeMillis()+"."+fileType.toLowerCase());
            parameters.setPassword(password);
            long length = byteArrayOutputStream.size();
             int offset = 0;
             int chunkSize ;
             // write the data in chunks of at most 1 MB
             if(length > (1024 * 1024)){
                chunkSize= (1024 * 1024);
             }else{
                 chunkSize = byteArrayOutputStream.size();
             }
             ZipEntry entry = new ZipEntry(System.currentTimeMillis()+"."+fileType.toLowerCase());
             zipOS.putNextEntry(new File(System.currentTimeMillis()+"."+fileType.toLowerCase()), parameters);
            // For an empty stream the length and chunk size are both 0, so nothing is written and
            // the archive holds an empty entry.
            while(offset<length){
                zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                offset += chunkSize;
                // The chunk stays at 1 MB while more than 1 MB remains. Otherwise it shrinks to
                // exactly the remaining bytes, so the last write ends at the buffer's end.
                if((length - offset) > chunkSize){
                    chunkSize = chunkSize;
                }else{
                    chunkSize = byteArrayOutputStream.size() - offset;
                }
            }
            zipOS.closeEntry();
            zipOS.finish();
            
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception while trying to zip report file");
            e.printStackTrace();
        }finally{
            // Closing a ByteArrayOutputStream has no effect, so the returned buffer can still be
            // read after this.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    /**
     * Exports every page, writes nulls as empty text, and uses the designer of the user from
     * ServiceDeskUtil.
     */
    public ByteArrayOutputStream export(String sqlQuery, String exportFormat, String reportTitle, DefaultReportCustomizer rendererClass) throws Exception{
        Properties prop = new Properties();
        prop.setProperty("EXPORT_ALL_PAGES", "true");
        prop.setProperty("report_type", exportFormat);
        prop.setProperty("SQL_QUERY", sqlQuery);
        prop.setProperty("replace_null_as", "");
        prop.put("is_from_flexi_export",Boolean.TRUE);
        CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
        return crd.generateSQLReport(null, reportTitle, true, prop, rendererClass, false);
    }

    /**
     * Types are matched exactly in upper case. Any other value gives the bare millisecond
     * timestamp with no extension.
     */
    public String getReportFileName(String fileType){
        String fileName = System.currentTimeMillis()+"";

        if("PDF".equals(fileType)){
            fileName = fileName+".pdf";
        }else if("XLS".equals(fileType)){
            fileName = fileName+".xls";
        }else if("CSV".equals(fileType)){
            fileName = fileName+".csv";
        }else if("HTML".equals(fileType)){
            fileName = fileName+".html";
        }
        return fileName;
    }

    public CoreReportDesigner getDesignerObject(Long userId,HttpServletRequest req) throws Exception{
        return DesignerObject.getDesignerObject(userId);
    }

    public DataObject getWidgetDetailsDO(Long reportId) throws Exception {
        DataObject widgetDO = null;
        try {
            // A null reportId returns null, and so does any query failure, which is only printed.
            if(reportId != null){
                SelectQueryImpl widgetSql = new SelectQueryImpl(new Table("Widgets"));
                String cols1[] = {"WIDGETID"};
                String cols2[] = {"WIDGETID"};
                Join reportWidgetJoin = new Join("Widgets", "ReportWidget", cols1,cols2,1);
                widgetSql.addJoin(reportWidgetJoin);
                widgetSql.addSelectColumn(Column.getColumn("Widgets", "*"));
                widgetSql.addSelectColumn(Column.getColumn("ReportWidget", "*"));
                Column reportCol = Column.getColumn("ReportWidget", "REPORTID");
                Criteria widgetCriteria = new Criteria(reportCol,reportId,QueryConstants.EQUAL);
                widgetSql.setCriteria(widgetCriteria);
                widgetDO=DataAccessUtil.getInstance().get(widgetSql);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return widgetDO;
    }

    public void addWidgetDetailsToSavedReport(DataObject widgetDO,boolean isPrivate,Long userId) throws Exception {
        Row reportWidgetRow = null;
        // For a private copy, widget links created by other users are removed and the remaining
        // links are marked not public before anything is copied.
        if(isPrivate){
            Criteria othersCriteria = new Criteria(Column.getColumn("ReportWidget","CREATEDBY"),userId,QueryConstants.NOT_EQUAL);
            widgetDO.deleteRows("ReportWidget", othersCriteria);
            if(!widgetDO.isEmpty()&&(widgetDO.containsTable("ReportWidget"))){
                Iterator itr = widgetDO.getRows("ReportWidget");
                while(itr.hasNext()){
                    reportWidgetRow = (Row)itr.next();
                    reportWidgetRow.set("ISPUBLIC",false);
                }
            }
        }
        try{
            // Widget rows and their ReportWidget links are copied into a new data object and added
            // together. Failures while adding are only logged.
            if(!widgetDO.isEmpty()&&(widgetDO.containsTable("ReportWidget"))){
                DataObject newWidgetDO = ResourcesUtil.getInstance().constructDataObject();
                Iterator widgetItr = widgetDO.getRows("Widgets");
                while(widgetItr.hasNext()){
                    newWidgetDO.addRow((Row)widgetItr.next());
                }
                widgetItr = widgetDO.getRows("ReportWidget");
                while(widgetItr.hasNext()){
                    newWidgetDO.addRow((Row)widgetItr.next());
                }
                ResourcesUtil.getInstance().add(newWidgetDO);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public ArrayList getAllowedReportForUser(Long userId) throws Exception {
		SelectQueryImpl sql = getReportItemsQuery(null, null, userId);
		Connection conn = null;
		Statement stmt = null;
		ArrayList reportList = new ArrayList();
		ResultSet dst = null;
		try {
			RelationalAPI api = RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get report list for user");
			stmt = conn.createStatement();
			// The helpdesk criteria must be applied before the SQL text is generated on the next
			// line, or they are not part of the query.
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			dst = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
			while (dst.next()) {
				reportList.add(new Long(dst.getLong("ID")));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closed in reverse order of opening, each quietly, so one failing close does not skip
			// the rest.
			DBUtilities.closeQuietly(dst);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);

		}
		return reportList;
    }

    public Long getStatusId_Report() throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"), "sdp.admin.change.status",QueryConstants.EQUAL);
        crit= crit.and(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"),"STATUSDISPLAYNAME",QueryConstants.EQUAL));
        DataObject do1=DataAccessUtil.getInstance().get("ReportColumnDetails", crit);
        Row row= do1.getRow("ReportColumnDetails");
        return (Long) row.get("COLUMN_ID");
    }

    public DataObject getStageStatusModel() throws Exception {
        try {
             // The cached model is used when present. Otherwise only stages and statuses whose
             // ISDELETED is false are loaded.
             DataObject stageStatDO = (DataObject) CacheUtil.getFromCache("STAGE_STATUS_MODEL", null,true);
            if (stageStatDO == null) {
                SelectQuery stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
                Join join1 = new Join("Change_StageDefinition","Change_StatusDefinition", new String[] {"WFSTAGEID"}, new String[]{"WFSTAGEID"},2);
                stageSQL.addJoin(join1);

                stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition","*"));
                stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition","*"));
                Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition","ISDELETED"), false, QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"), false, QueryConstants.EQUAL));
                stageSQL.setCriteria(cri);
                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
            }
            return stageStatDO;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns distinct values of one column, aliased by its own name and sorted ascending.
     */
    public SelectQueryImpl constructSQL(String table_name, String column_name) {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table_name));
        sql.addSelectColumn(Column.getColumn(table_name, column_name, column_name).distinct());
        sql.addSortColumn(new SortColumn(table_name, column_name, true));
        return sql;
    }

    public HashMap getStageStatusDetailsForChange() throws Exception {
        try {
            DataObject dobj = getStageStatusModel();
            // A LinkedHashMap keeps insertion order. Each "stage_<id>" entry therefore comes
            // before that stage's statuses, keyed "<stageId>,<statusId>". For stage 3 with status
            // 7: "stage_3" maps to the stage name and "3,7" to the status name.
            HashMap map = new LinkedHashMap<String, String>();
            HashMap<String, String> stagemap = new HashMap<String, String>();
            String statusid = "";
            String stageid = "";
            String statusname = "";
            String stagename = "";
            String id = "";
            String name = "";
            Criteria crit;
            String stageId ="";
            Row stageRow,statusRow;
            Iterator stageItr,statusItr;

            stageItr = dobj.getRows("Change_StageDefinition");
            while (stageItr.hasNext()) {
                stageRow = (Row)stageItr.next();
                stageid = stageRow.get("WFSTAGEID").toString();
                stagename = stageRow.get("DISPLAYNAME").toString();
                crit = new Criteria(Column.getColumn("Change_StageDefinition","WFSTAGEID"), stageid, QueryConstants.EQUAL);
                stageId = "stage_"+stageid;
                // A stage key is written only once, while status keys are always put.
                if(map.get(stageId)==null){
                    map.put(stageId, stagename);
                }
                statusItr = dobj.getRows("Change_StatusDefinition",crit);

                while (statusItr.hasNext()) {
                    statusRow = (Row)statusItr.next();
                    statusid = statusRow.get("WFSTATUSID").toString();
                    statusname = statusRow.get("STATUSDISPLAYNAME").toString();
                    id = stageid + ","+ statusid;
                    name = statusname;
                    map.put(id, name);
                }
            }
            logger.log(Level.FINE, "map in stagestatus details buffer: " +map);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Defaults to false when the setting cannot be read.
     */
    public boolean isReportAverageAsDoubleDisabled(){
        boolean isReportAverageAsDoubleDisabled = false;
        try{
			isReportAverageAsDoubleDisabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("REPORTS", "DISABLE_REPORT_AVG_DOUBLE");
		}catch(Exception e){
			e.printStackTrace();
		}
        return isReportAverageAsDoubleDisabled;
    }
    public HashMap applyOtherLanguageStyle(String locale)throws Exception
	{
        HashMap fontStyle = new HashMap<String,Object>();
        boolean defaultFont = Boolean.TRUE;
        // English uses the configured font path, embedded with Identity-H, but only if that file
        // exists.
        if("en".equals(locale)){
            String custom_font_path = getReportSettingVariables().get("fontpath").toString();
            logger.log(Level.FINE,"Custom Font");
            File f = new File(custom_font_path);
            if(f.exists()){
                fontStyle.put(pdf_FontName, custom_font_path);
                fontStyle.put(pdf_FontEncoding,"Identity-H");
                fontStyle.put(pdf_FontEmbedded,true);

                defaultFont = Boolean.FALSE;
            }
            
        }else if ("ru".equals(locale)){
            logger.log(Level.FINE,"RussianFont ");
            // These fixed Windows font paths exist only on Windows hosts. Elsewhere the default
            // font below is used.
            File f =new File("C:\\Windows\\fonts\\tahoma.ttf");
            if(f.exists()){
                fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\tahoma.ttf");
                fontStyle.put(pdf_FontEncoding,"Cp1251");
                fontStyle.put(pdf_FontEmbedded,true);
                defaultFont = Boolean.FALSE;
            }
        }else if("ar".equals(locale) || "cs".equals(locale) || "hr".equals(locale)||"vi".equals(locale)){
            logger.log(Level.FINE,"ArabicFont / czechFont / Croatian");
            File f = new File("C:\\Windows\\fonts\\arial.ttf");
            if(f.exists()){   
                fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\arial.ttf");
                fontStyle.put(pdf_FontEncoding,"Identity-H");
                fontStyle.put(pdf_FontEmbedded,true);
                defaultFont = Boolean.FALSE;
            }
        }else if ("th".equals(locale)) {
                logger.log(Level.INFO, "Thai Font :::"+locale);
                File f = new File("C:\\Windows\\fonts\\tahoma.ttf");
                if (f.exists()) {
                    fontStyle.put(pdf_FontName, "C:\\Windows\\fonts\\tahoma.ttf");
                    fontStyle.put(pdf_FontEncoding,"Identity-H");
                    fontStyle.put(pdf_FontEmbedded,true);
                    defaultFont = Boolean.FALSE;
                }
            }
                
        // Reached for unmatched locales, or when the locale's font file is absent: a non-embedded
        // Helvetica-Oblique with Cp1252.
        if(defaultFont){
            logger.log(Level.INFO, "Normal Font :::"+locale);
            fontStyle.put(pdf_FontName, "Helvetica-Oblique");
            fontStyle.put(pdf_FontEncoding,"Cp1252");
            fontStyle.put(pdf_FontEmbedded,false);
        }
                
        return fontStyle;	
    }
    
    public ByteArrayOutputStream exportToCSV(Long reportId) throws Exception {
        RowMap<String,Object> report = (RowMap)CustomReportUtil.getInstance().getReports().get(reportId);
        // The report is generated as its owner, not as the current user.
        Long userId =report.getLong("OWNERID");
        String reportFormat="CSV";
        return generateReport(reportId,userId,reportFormat,null,null);
    }

}
