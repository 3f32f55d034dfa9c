package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Report helpers that read and delete custom reports, their schedules, settings and module
 * mappings through DataAccessUtil and ResourcesUtil.
 */
public class ReportUtil {

    /**
     * Returns FIRST_NAME of the first AaaUser row matching userId, or an empty string when no row
     * matches.
     */
    public String getUserName(Long userId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        Column column1 = Column.getColumn("AaaUser", "USER_ID");
        Criteria cri = new Criteria(column1, userId, 0);
        sql.setCriteria(cri);
        DataObject dObject =  DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("AaaUser")) {
            Iterator it = dObject.getRows("AaaUser");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                return (String)userRow.get("FIRST_NAME");
            }
        }
        return "";
    }
    
    public String getOrganizationAddress() throws Exception {
        return "ACME";
    }
    
    /**
     * Returns the report id as a string when a row passes the filter below, otherwise "-1". For a
     * user without the SDAdmin role the filter is the report id AND (owner is ownerId OR (the
     * owner test against -1 AND IS_PUBLIC is true)). For SDAdmin it is the report id AND only the
     * owner test against -1.
     */
    public String canDeleteReport(Long reportId, Long ownerId) throws Exception {
        Criteria crit2 = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        Column column1  = Column.getColumn("CustomReport_Details", "REPORTID");
        Criteria crit1 = new Criteria(column1, reportId, 0);
        Column column3  = Column.getColumn("CustomReport_Details", "OWNERID");
        Criteria crit3 = new Criteria(column3,  new Long(-1), 1);
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
        	Column column2  = Column.getColumn("CustomReport_Details", "OWNERID");
            crit2 = new Criteria(column2, ownerId, 0);
            Column column4  = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
        	crit3 = crit3.and(column4, Boolean.TRUE, 0);
        }
        // crit2 is set only in the non-admin branch, so admins are filtered by crit3 alone.
        Criteria crit4 = crit2==null ? crit3 : crit2.or(crit3);
        Criteria crit5 = crit1.and(crit4);
        sql.setCriteria(crit5);
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
        DataObject dObject =  DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Details")) {
            Iterator it = dObject.getRows("CustomReport_Details");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                return userRow.get("REPORTID")+"";
            }
        }
        return "-1";
    }
    
    /**
     * Returns false without deleting when reportId is null or the report's OWNERID is "-1".
     * Calendar schedules and the compiled .jasper file are removed only when deleteAll is true.
     */
    public boolean deleteReport(Long userId, Long reportId, boolean deleteAll) throws Exception{
    	String log = "";
		if(reportId==null) {
			return false;
		}
    	HashMap hashReport = ReportUtil.getInstance().getReportInformation(reportId);
    	// FOLDER_ID stays a Long in getReportInformation, so this cast holds. OWNERID is stored
    	// there as a string, which is why it is compared with "-1" below.
    	Long folder_Id = (Long)hashReport.get("FOLDER_ID");
    	String report_Name = hashReport.get("REPORT_NAME").toString();
    	HashMap hashFolderNames = CustomReportUtil.getInstance().getFolderNames(folder_Id);
    	Object folder_Name = hashFolderNames.get(folder_Id.toString());

		if("-1".equals(hashReport.get("OWNERID"))){
			return false;
		}
		if(deleteAll){
			// Schedules are deleted before the report row. Their instance ids come from
			// ReportScheduleTask rows that reference this report.
			Vector instanceIds = getInstanceIds(reportId);
			if(!instanceIds.isEmpty()){
				// The log suffix is filled only when instances exist, so the system log entry
				// carries no schedule text otherwise.
				log = log.concat("\nAlso the following schedule instanceIds are deleted: "+instanceIds);
			}
			int size = instanceIds.size();

			for(int i=0;i<size;i++){
				deleteExistingCalendarSchedules(getScheduleID((Long)instanceIds.get(i)));	
			}
		}
		
		Column column1 = Column.getColumn("CustomReport_Details","REPORTID");
		Criteria cri = new Criteria(column1, reportId, 0);


		if(deleteAll ){
            // Path is <root>/reports/<userId>/<reportId>.jasper, for example
            // root/reports/5/1201.jasper. File.delete returns false rather than throwing when the
            // file is absent.
            String jasper_file = SDDataManager.getInstance().getRootDir();
            jasper_file += (File.separator + "reports" + File.separator + userId);
            jasper_file += (File.separator + reportId + ".jasper");
            (new File (jasper_file)).delete();
			
		}
        // Read before the row delete below, so the mail notification is built from details fetched
        // while the report still exists.
        HashMap reportConfig = getReportInformation(reportId);

		ResourcesUtil.getInstance().delete(cri);
		if(deleteAll){
			sendMailNotification(reportConfig, Boolean.FALSE, userId);
		}
		
		
		ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", 
	            "Report Deleted \n" +
	            "ReportID: " +reportId + "\n" +
	            "ReportName: "+report_Name +"\n" + 
	            "Folder ID: "+folder_Id +"\n"+ 
	            "Folder Name: "+folder_Name + log,
	            "Report Deleted", 
		            2, 3);
		
		return true;
	}
	  
    /**
     * Returns SCHEDULE_ID of the first Task_Input row for the instance, or null when there is
     * none.
     */
    private Long getScheduleID(Long instanceId) throws Exception {
        Long scheduleId = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Input"));
        Column column = Column.getColumn("Task_Input", "INSTANCE_ID");
        Criteria cri = new Criteria(column, instanceId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
        DataObject dObject = DataAccessUtil.getInstance().get("Task_Input", cri);
        if (dObject.containsTable("Task_Input")) {
            Iterator it = dObject.getRows("Task_Input");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                scheduleId = (Long) userRow.get("SCHEDULE_ID");
            }
        }
        return scheduleId;
    }

    
    /**
     * Returns the two sub-schedule ids of the first Composite row for scheduleId, or null when the
     * schedule is not composite. The caller's loop stops on that null.
     */
    private Long[] getScheduleIDs(Long scheduleId) throws Exception {
        Long subScheduleIds[] = new Long[2];
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Composite"));
        Column column = Column.getColumn("Composite", "SCHEDULE_ID");
        Criteria cri = new Criteria(column, scheduleId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Composite", "*"));
        DataObject dObject =  DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("Composite")) {
            Iterator it = dObject.getRows("Composite");
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                subScheduleIds[0] = (Long) userRow.get("SUB_SCHEDULE_ID1");
                subScheduleIds[1] = (Long) userRow.get("SUB_SCHEDULE_ID2");
                return subScheduleIds;
            }
        }
        return null;
    }
    
    /**
     * Collects the schedule and its composite chain, following only SUB_SCHEDULE_ID1 at each
     * level, then deletes them all in one call. For example, 10 -> (11,12) and 11 -> (13,14) with
     * 13 not composite deletes {10,11,12,13,14}.
     */
    private void deleteExistingCalendarSchedules(Long scheduleId) throws Exception {
        Vector v = new Vector();
        v.add(scheduleId);
        Long[] tmp = null;
        while ((tmp = getScheduleIDs(scheduleId)) != null) {
            v.add(tmp[0]);
            v.add(tmp[1]);
            scheduleId = tmp[0];
            
        }
         ResourcesUtil persistenceAPI = ResourcesUtil.getInstance();
         Criteria c =  new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), v.toArray(), 8);
         persistenceAPI.delete(c);
    }


    
    /**
     * Every INSTANCE_ID scheduled for the report. The result is empty when none exist.
     */
    private Vector getInstanceIds(Long reportId) throws Exception{
        Vector v = new Vector();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
        Column column1 = Column.getColumn("ReportScheduleTask", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("ReportScheduleTask", "*"));
        DataObject dObject =  DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ReportScheduleTask")) {
            Iterator it = dObject.getRows("ReportScheduleTask");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                v.add((Long)userRow.get("INSTANCE_ID"));
            } 
        }
        return v;
    }
 
/**
 * Flattens the cached report entry. Returns an empty map when the report is not in
 * CustomReportUtil's reports. MODULE_ID, FOLDER_ID and CHART_ID keep their original types, and the
 * other values become strings.
 */
public HashMap getReportInformation(Long reportId) throws Exception {

	HashMap<String,Object> report = (HashMap) CustomReportUtil.getInstance().getReports().get(reportId);
	HashMap hash = new HashMap();
	if(report !=null) {
		hash.put("REPORTID",reportId.toString());
		hash.put("REPORT_NAME",report.get("REPORT_NAME").toString());
		if(report.get("REPORT_DESC") !=null) {
			hash.put("REPORT_DESC",report.get("REPORT_DESC").toString());
		}
		hash.put("MODULE_ID",report.get("MODULE_ID"));	
		hash.put("FOLDER_ID",report.get("FOLDER_ID"));	
		hash.put("REPORTTYPE_ID",report.get("REPORTTYPE_ID").toString());
		hash.put("IS_PUBLIC",report.get("IS_PUBLIC").toString());	
		// OWNERID and REPORT_DESC are put only when present, so callers may get null for these
		// keys.
		if(report.get("OWNERID") !=null) {
			hash.put("OWNERID",report.get("OWNERID").toString());	
		}
		hash.put("REPORT_TITLE",report.get("REPORT_TITLE").toString());	
		if(report.get("CHART_ID") !=null) {
			hash.put("CHART_ID",report.get("CHART_ID"));	
		}

	}
	return hash;
}

    /**
     * Settings come from the first CustomReportSettings row and are cached under "reportsettings",
     * tied to that table.
     */
    public Hashtable getReportSettingVariables() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        // When the table is absent from the result, an empty table is returned and nothing is
        // cached, so the next call queries again.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("reportsettings", tableName, true);
        if(hash == null) {
            hash = new Hashtable(5);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            if (dObject.containsTable("CustomReportSettings")) {
                Iterator it = dObject.getRows("CustomReportSettings");
                Row userRow = null;
                if (it.hasNext()) {
                    userRow = (Row) it.next();
                    hash.put("stext_field_size", userRow.get("FSTEXTSIZE").toString());
                    hash.put("text_field_size", userRow.get("FTEXTSIZE").toString());
                    hash.put("date_field_size", userRow.get("FDATESIZE").toString());
                    hash.put("group_date_format", userRow.get("GROUPDATEFORMAT").toString());
                    hash.put("time_field_size", userRow.get("FTIMESIZE").toString());
                    hash.put("number_field_size", userRow.get("FNUMBERSIZE").toString());
                    hash.put("cell_width", userRow.get("CELLWIDTH").toString());
                    hash.put("cell_height", userRow.get("CELLHEIGHT").toString());
                    hash.put("replace_null_as", userRow.get("REPLACENULLAS").toString());
                    hash.put("date_format", userRow.get("DATEFORMAT").toString());
                    hash.put("removeTitle", userRow.get("REMOVETITLE").toString());
                    hash.put("disableLink", userRow.get("DISABLELINK").toString());
                    hash.put("groupPerPage", userRow.get("GROUPPERPAGE").toString());
                    hash.put("includeShare", userRow.get("INCLUDE_SHARE").toString());
                    // maxColsBC, labelLengthSBC, chartHeight and chartWidth hold Integer values
                    // from getInt. columnAliasLength keeps the raw column value, and every other
                    // entry is a string.
                    hash.put("maxColsBC", userRow.getInt("MAXCOLSBC"));
                    hash.put("labelLengthSBC", userRow.getInt("LABELLENGTHSBC"));
                    hash.put("fontpath", userRow.get("FONTPATH").toString());
                    hash.put("columnAliasLength", userRow.get("COLUMNALIASLENGTH"));
                    hash.put("chartHeight", userRow.getInt("CHARTHEIGHT"));
                    hash.put("chartWidth", userRow.getInt("CHARTWIDTH"));
                }
                // This is cached even when the table has no rows, which leaves an empty settings
                // table cached.
                CacheManager.getCacheRepository().addToCache("reportsettings", hash, tableName);
            }
        }
        return hash;
    }
    
    
    /**
     * Maps SUBREPORT_ID to title for summary reports of the module or of its parent module. The
     * LinkedHashMap keeps the order produced by sorting on the sub-report title.
     */
    public HashMap getSummarySubReports(Long moduleId) throws Exception {
        HashMap hash = new LinkedHashMap();
        try{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        Column column = Column.getColumn("Report_Modules", "MODULE_ID");
        Criteria cri = new Criteria(column, moduleId, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if (dObject.containsTable("Report_Modules")) {
            Iterator it = dObject.getRows("Report_Modules");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                Long tmp_id = (Long) userRow.get("PARENT_ID");
                if (tmp_id != null) parentId = tmp_id.toString();
            }
        }
        sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
        String[] bs1 = {"REPORTID"};
        String[] rf1 = {"REPORT_ID"};
        Join join1 = new Join("SummaryMainReportDetails", "SubReportMapping", bs1, rf1, 2);
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORTID"));
        sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORT_TITLE"));
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_ID"));
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "SUBREPORT_ID"));
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_TITLE"));
        cri = new Criteria(Column.getColumn("SummaryMainReportDetails", "MODULE_ID"), moduleId, 0);
        // The parent id is passed as a string while moduleId is a Long. Both are matched against
        // the same MODULE_ID column.
        if (parentId != null) cri = cri.or(Column.getColumn("SummaryMainReportDetails", "MODULE_ID"), parentId, 0);
        sql.setCriteria(cri);
        dObject = DataAccessUtil.getInstance().get(sql);
        dObject.sortRows("SubReportMapping", new SortColumn[] {new SortColumn(new Column("SubReportMapping", "REPORT_TITLE"), Boolean.TRUE)});
        if (dObject.containsTable("SubReportMapping")) {
            Iterator it = dObject.getRows("SubReportMapping");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                // If a SUBREPORT_ID repeats, the later title replaces the earlier one but keeps
                // the first one's place in the order.
                hash.put(userRow.get("SUBREPORT_ID").toString(), userRow.get("REPORT_TITLE").toString());
            }
        }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        return hash;
    }

  
    /**
     * A null userId falls back to the JVM default locale instead of a per-user one.
     */
    public Locale getLocale(Long userId) throws Exception{
        Locale locale = null;
        if(userId != null) {
            locale = ResourcesUtil.getInstance().getLocale(userId);
        }else{
            locale = Locale.getDefault();
        }
        return locale;
    }
    
    /**
     * Doubles every backslash. For example, a\b becomes a\\b and \\ becomes \\\\. index trails the
     * inserted characters so each original backslash is found once, and the loop ends through the
     * break once no backslash remains at or after index.
     */
    public static String escapeBackslash(String input) {
      StringBuffer s = new StringBuffer(input);
      int index = 0;
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if (c == '\\') {
          index = s.indexOf("\\", index);
          if (index < 0) break;
          s.insert(index, '\\');
          index = index + 2;
        }
      }
      return s.toString();
    }
    
    public String escapeSpecialCharacters(String string) {
        if ( string != null ) {
          // Backslashes are doubled before quotes are escaped so the backslash added for each
          // quote is not doubled again. For example, a"b\c becomes a\"b\\c. A null string is
          // returned unchanged.
          string = escapeBackslash( string ); 
          string = string.replaceAll("\"","\\\\\"");
        }
       return string;
    }
    
    /**
     * Reads DISPLAYLOGOINPO from the first SDOrgDetail row and caches the result under
     * "LOGOENABLED".
     */
    public boolean isOrgLogoEnabled() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("SDOrgDetail");
        Boolean logoEnabled = (Boolean) CacheManager.getCacheRepository().getFromCache("LOGOENABLED", tableName, true);
        if (logoEnabled == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrgDetail"));
            sql.addSelectColumn(Column.getColumn("SDOrgDetail", "*"));
            DataObject dObject =  DataAccessUtil.getInstance().get(sql);
            if (dObject.containsTable("SDOrgDetail")) {
                Iterator it = dObject.getRows("SDOrgDetail");
                Row userRow = null;
                if (it.hasNext()) {
                    userRow = (Row) it.next();
                    // A false setting is cached, but the local value stays null, so the method
                    // returns false through the null check below.
                    if ("true".equals(userRow.get("DISPLAYLOGOINPO").toString())) {
                        logoEnabled = true;
                        CacheManager.getCacheRepository().addToCache("LOGOENABLED", Boolean.TRUE, tableName);
                    }
                    else {
                        CacheManager.getCacheRepository().addToCache("LOGOENABLED", Boolean.FALSE, tableName);
                    }
                }
            }
        }
            // This is also reached with no SDOrgDetail row. In that case nothing is cached and
            // later calls query again.
            if (logoEnabled == null) {
                return false;
            }
            else {
                return logoEnabled;
            }
        }
    
    /**
     * A null reportTypeId adds no criteria, so module ids of every mapping are returned. Ids are
     * strings and may repeat.
     */
    public Vector getAvailableModules(String reportTypeId) throws Exception {
    	
    	Vector v = new Vector();
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportModuleMapping"));
        sql.addSelectColumn(Column.getColumn("ReportModuleMapping", "*"));
        Column column1 = Column.getColumn("ReportModuleMapping", "TYPE_ID");
        if (reportTypeId != null) {
         Criteria cri = new Criteria(column1, reportTypeId, 0);
         sql.setCriteria(cri);
        }
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ReportModuleMapping")) {
            Iterator it = dObject.getRows("ReportModuleMapping");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                v.add(userRow.get("MODULE_ID").toString());
            }
        }
        return v;
    	
    }

    /**
     * Returns null for a null id or an uncached report. A non-numeric reportId makes new Long
     * throw NumberFormatException.
     */
    public String getFolderID(String reportId) throws Exception{
        if(reportId != null){
    	HashMap<String,Object> report = (HashMap) CustomReportUtil.getInstance().getReports().get(new Long(reportId));
    	if(report !=null) {
            return report.get("FOLDER_ID").toString();
        }
        }
        return null;
    }    
    
    
    /**
     * Column ids from SubReportColumns whose SUBREPORT_ID is among subreportIds. Duplicates across
     * sub-reports are kept.
     */
    public ArrayList getSubReportColumnIds(Long[] subreportIds) throws Exception{
    	ArrayList v = new ArrayList();
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubReportColumns"));
        sql.addSelectColumn(Column.getColumn("SubReportColumns", "*"));
        Column column1 = Column.getColumn("SubReportColumns", "SUBREPORT_ID");
        Criteria cri = new Criteria(column1, subreportIds, 8);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SubReportColumns")) {
            Iterator it = dObject.getRows("SubReportColumns");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                v.add((Long)userRow.get("COLUMN_ID"));
            }
        }
        return v;
    }      
    
    
    /**
     * Column ids of summary main reports for the module or its parent. With filterDisplayCols set,
     * the extra join keeps only columns whose DISPLAY_STATUS is true.
     */
    public ArrayList getMainReportColumnIds(Long moduleId, boolean filterDisplayCols) throws Exception{
    	ArrayList v = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        Column column = Column.getColumn("Report_Modules", "MODULE_ID");
        Criteria cri = new Criteria(column, moduleId, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if (dObject.containsTable("Report_Modules")) {
            Iterator it = dObject.getRows("Report_Modules");
            Row userRow = null;
            if (it.hasNext()) {
                userRow = (Row) it.next();
                Long tmp_id = (Long) userRow.get("PARENT_ID");
                if (tmp_id != null) parentId = tmp_id.toString();
            }
        }    
        sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
        sql.addSelectColumn(Column.getColumn("SummaryMainReportColumns", "*"));
        String[] bs = {"REPORTID"};
        String[] rf = {"REPORTID"};
        Join join1 = new Join("SummaryMainReportDetails", "SummaryMainReportColumns", bs, rf, 2);
        sql.addJoin(join1);
        Column column1 = Column.getColumn("SummaryMainReportDetails", "MODULE_ID");
        cri = new Criteria(column1, moduleId, 0);
        if (parentId != null) cri = cri.or(column1, parentId, 0);
        if(filterDisplayCols) {
            String[] bs1 = {"COLUMN_ID"};
            String[] rf1 = {"COLUMN_ID"};
            Join join2 = new Join("SummaryMainReportColumns", "ReportColumnDetails", bs1, rf1, 2);
            sql.addJoin(join2);
            Column column2 = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
            cri = cri.and(column2, Boolean.TRUE, 0);
        }
        sql.setCriteria(cri);
        RelationalAPI.getInstance().getSelectSQL(sql);
        dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SummaryMainReportColumns")) {
            Iterator it = dObject.getRows("SummaryMainReportColumns");
            Row userRow = null;
            while (it.hasNext()) {
                userRow = (Row) it.next();
                v.add((Long)userRow.get("COLUMN_ID"));
            }
        }
        return v;
    }
    
}
