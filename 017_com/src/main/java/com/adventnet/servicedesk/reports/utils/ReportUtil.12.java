package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.RowMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportUtil {

public String getActiveDBServer() throws Exception {
	// The name is looked up once and then served from the cache. The empty table list ties the
	// entry to no table.
	String dbserver =   (String)CacheManager.getCacheRepository().getFromCache("ACTIVEDBSERVER",new ArrayList(),true);
	if (dbserver == null) {
		dbserver = getActiveDBName();
		CacheManager.getCacheRepository().addToCache("ACTIVEDBSERVER",dbserver,new ArrayList());
	}
	return dbserver;
}


public  String getActiveDBName() throws Exception {
	return ConnectionUtil.getActiveDBServer();
}

public String getRequestHandlerClass() throws Exception {
    List tableName = new ArrayList(1);
    tableName.add("CustomReportSettings");
    // The cache entry is tied to CustomReportSettings, so changes to that table can invalidate it.
    String handleClass =   (String)CacheManager.getCacheRepository().getFromCache("REQUESTHANDLER",tableName,true);
    if ( handleClass == null) {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
        sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("CustomReportSettings")){
            // Only the first settings row is read. Any further rows are ignored.
            Row row = dObject.getFirstRow("CustomReportSettings");
            handleClass=(String)row.get("REQUESTHANDLERCLASS");
            
        }
        // "NA" is cached when no class is configured, so a missing value does not trigger a query
        // on every call. Callers must treat "NA" as "none".
        if (handleClass == null) {
            handleClass="NA";
        }
        CacheManager.getCacheRepository().addToCache("REQUESTHANDLER",handleClass,tableName);
    }
    return handleClass;
}

/***
* Returns the Module Names for the Given parent Id 
***/
public Iterator getModuleNamesBasedOnParentId(String parentid)  throws Exception{
    
    // Returns modules under the given parent whose mapping row has a BASE_SMID meeting criteria1.
    // Rows are sorted by MODULE_ID.
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));           
    sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String [] {"MODULE_ID"}, new String [] {"MODULE_ID"}, 1));    
    Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), parentid, 0);
    Criteria criteria1 = new Criteria(Column.getColumn("ReportSubModule_Mapping", "BASE_SMID"), null, 1);
    Criteria crr = criteria.and(criteria1);
    sql.setCriteria(crr);
    sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
    sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
    sql.addSortColumn(new SortColumn("Report_Modules", "MODULE_ID", true));
    return DataAccessUtil.getInstance().get(sql).getRows("Report_Modules");    
}

/**
 * Uses the same caching pattern as getRequestHandlerClass, with its own cache key "REPORTUTIL" and
 * column REPORTUTILCLASS.
 */
private static String getReportUtilClass() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        String handleClass =   (String)CacheManager.getCacheRepository().getFromCache("REPORTUTIL",tableName,true);
        if ( handleClass == null) {
                
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
                sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
                DataObject dObject = DataAccessUtil.getInstance().get(sql);
                if(dObject.containsTable("CustomReportSettings")){
                    Row row = dObject.getFirstRow("CustomReportSettings");
                    handleClass=(String)row.get("REPORTUTILCLASS");
                
                }
                
                if (handleClass == null) {
                        handleClass="NA";
                        
                }
                CacheManager.getCacheRepository().addToCache("REPORTUTIL",handleClass,tableName);
        }
        
        return handleClass;
        
}

/**
 * Each date token pair is resolved by one getFromToDate call, so the from and to values always
 * come from the same computed range. Index 0 is the start and index 1 is the end.
 */
public String fillDate(String query) throws Exception{

    ArrayList ht = null;
    if((query.indexOf("<from_today>") >0) || (query.contains("<to_today>"))){
        ht = getFromToDate("today");
        // replaceAll treats the token as a regex and the date text as a replacement pattern. '$'
        // or '\' in the date text would therefore be interpreted rather than copied.
        query = query.replaceAll("<from_today>",ht.get(0).toString());
        query = query.replaceAll("<to_today>",ht.get(1).toString());
       
    }
    if((query.indexOf("<from_thisweek>") >0) || (query.contains("<to_thisweek>"))){
        ht = getFromToDate("this_week");
        query = query.replaceAll("<from_thisweek>",ht.get(0).toString());
        query = query.replaceAll("<to_thisweek>",ht.get(1).toString());
    }

    if((query.indexOf("<from_lastweek>" )>0)|| (query.contains("<to_lastweek>"))){
        ht =getFromToDate("last_week");
        query = query.replaceAll("<from_lastweek>",ht.get(0).toString());
        query = query.replaceAll("<to_lastweek>",ht.get(1).toString());
    }
    if((query.indexOf("<from_thismonth>") > 0) || (query.contains("<to_thismonth>"))){
        ht = getFromToDate("this_month");
        query = query.replaceAll("<from_thismonth>",ht.get(0).toString());
        query = query.replaceAll("<to_thismonth>",ht.get(1).toString());
    }
    if((query.indexOf("<from_lastmonth>") > 0) || (query.contains("<to_lastmonth>"))){
        ht = getFromToDate("last_month");
        query = query.replaceAll("<from_lastmonth>",ht.get(0).toString());
        query = query.replaceAll("<to_lastmonth>",ht.get(1).toString());
    }
    if((query.indexOf("<from_thisquarter>")>0)|| (query.contains("<to_thisquarter>"))){
    	     ht = getFromToDate("current_quater");
             query = query.replaceAll("<from_thisquarter>",ht.get(0).toString());
             query = query.replaceAll("<to_thisquarter>",ht.get(1).toString());
    }
    if((query.indexOf("<from_lastquarter>")>0)|| (query.contains("<to_lastquarter>"))){
    	     ht = getFromToDate("last_quater");
             query = query.replaceAll("<from_lastquarter>",ht.get(0).toString());
             query = query.replaceAll("<to_lastquarter>",ht.get(1).toString());
    }
    if((query.indexOf("<from_yesterday>") > 0) || (query.contains("<to_yesterday>"))){
        ht = getFromToDate("yesterday");
        query = query.replaceAll("<from_yesterday>",ht.get(0).toString());
        query = query.replaceAll("<to_yesterday>",ht.get(1).toString());
    }
    if((query.indexOf("<from_thisyear>") > 0) || (query.contains("<to_thisyear>"))){
        ht = getFromToDate("this_year");
        query = query.replaceAll("<from_thisyear>",ht.get(0).toString());
        query = query.replaceAll("<to_thisyear>",ht.get(1).toString());
    }
    if((query.indexOf("<from_lastyear>") > 0) || (query.contains("<to_lastyear>"))){
        ht = getFromToDate("last_year");
        query = query.replaceAll("<from_lastyear>",ht.get(0).toString());
        query = query.replaceAll("<to_lastyear>",ht.get(1).toString());
    }
    
    return query;

}


/**
 * A report with no owner, or with owner -1, counts as a default report. An ID absent from the
 * report map gives false.
 */
public boolean isDefaultReport(Long reportId) throws Exception{
    RowMap<String, Object> report = (RowMap) CustomReportUtil.getInstance().getReports().get(reportId);
    if(report != null){
        Long ownerId = report.getLong("OWNERID");
        return ownerId==null || ownerId.equals(-1L);
    }
    return false;
}


    /**
     * Each flag is stored under the user ID followed by a suffix, for example "42_canview". A null
     * userId yields keys starting with "null_".
     */
    public void setUserRole(Long userId,Boolean canView,Boolean canCreate,Boolean canModify,Boolean canDelete,Boolean showCustomSettings,Boolean showQueryReport, Boolean showManageFolder) throws Exception{
        getInstance().setUserReportProperties(userId+"_canview",canView);
        getInstance().setUserReportProperties(userId+"_cancreate",canCreate);
        getInstance().setUserReportProperties(userId+"_canmodify",canModify);
        getInstance().setUserReportProperties(userId+"_candelete",canDelete);
        getInstance().setUserReportProperties(userId+"_showcustomsettings",showCustomSettings);
        getInstance().setUserReportProperties(userId+"_showqueryreport",showQueryReport);
        getInstance().setUserReportProperties(userId+"_showmanagefolder",showManageFolder);
    }
    /**
     * Uses the same caching pattern, with key "REPORTSCHEDULER", but reads through ResourcesUtil
     * instead of DataAccessUtil.
     */
    public String getRequestSchedulerClass() throws Exception {
    List tableName = new ArrayList(1);
    tableName.add("CustomReportSettings");
      String handleClass =   (String)CacheManager.getCacheRepository().getFromCache("REPORTSCHEDULER",tableName,true);
    if ( handleClass == null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReportSettings"));
             sql.addSelectColumn(new Column("CustomReportSettings", "*"));
             DataObject dObject = ResourcesUtil.getInstance().get(sql);
             if(dObject.containsTable("CustomReportSettings")){
                Row row = dObject.getFirstRow("CustomReportSettings");
                handleClass=(String)row.get("REPORTSCHEDULERCLASS");
                
             }
             if (handleClass == null) {
             handleClass="NA";
             }
        CacheManager.getCacheRepository().addToCache("REPORTSCHEDULER",handleClass,tableName);
    }
    
    return handleClass;
}


    /**
     * Exceptions are only printed, so on any failure the caller gets an empty map rather than an
     * error. Criteria are set before the joins are added, which is fine because nothing runs until
     * getModifiedData.
     */
    public LinkedHashMap getData4DrillDownRpt(String identifier,String filter)
    {
    	LinkedHashMap mapToBeReturned = new LinkedHashMap();
    	try
    	{
    	    SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
    	    
    	    Criteria crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"), Boolean.TRUE, 0);
    	    
    	    sqlImpl=this.getCriteriaforSelectQuery(sqlImpl, crit, filter);
    	    
    	    sqlImpl=this.getSelectQueryJoin(sqlImpl);
    	    
    	    sqlImpl = this.getSelectandSortColumn(sqlImpl);
    	    
    	    sqlImpl = this.getGroupByClause(sqlImpl,identifier);
    	    mapToBeReturned=this.getModifiedData(sqlImpl,identifier);
    	    
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return mapToBeReturned;
    }
    
    /**
     * Keys are stored as their toString() form. Two keys with the same string keep only the value
     * met later. The order follows the HashMap's iteration order, not insertion order.
     */
    private LinkedHashMap convertMap(HashMap map)
    {
    	Set set = map.keySet();
		Iterator itr = set.iterator();
		LinkedHashMap mapToReturn = new LinkedHashMap(); 
		while(itr.hasNext())
		{
			Object obj=itr.next();
			String key=obj.toString();
			mapToReturn.put(key,map.get(obj));
		}
		return mapToReturn;
    }
    
    /**
     * Filter format is KEY=VALUE pairs joined by '&', for example "TECH=5&PRIO=null". A pair
     * without '=' is split on '@' instead. Every matching condition is ANDed onto crit, and
     * unknown keys are ignored.
     */
    private SelectQueryImpl getCriteriaforSelectQuery(SelectQueryImpl sqlImpl, Criteria crit, String filter) throws Exception {
        String[] crit1 = null;
        String[] crit2 = null;
        String[] crit3 = null;
        Object nullObj = null;
        Column dtCol=null;
        Criteria criter=null;
        
    	if(filter != null){
  	crit1 = filter.split("&");
		for(int k =0 ; k < crit1.length ; k++){
			crit2 = crit1[k].split("=");
			if(crit2.length <= 1){
				crit2=crit1[k].split("@");
			}
			if(crit2[0].equals("dateCrit")){
			
			    	// Holds the parsed day bounds for this one dateCrit pair, so a second dateCrit
			    	// pair starts from an empty map.
			    	Map map = new LinkedHashMap();
			    // dateCrit value is "type;from;to", with from and to in yyyy/MM/dd form. A type of
			    // "-1" adds no date condition at all.
			    crit3=crit2[1].split(";");
                          if( ! crit3[0].equals("-1")){
                          	    try{
                          		// Bounds are filled only when all three parts are present. A parse
                          		// failure is printed and leaves the map without bounds.
                          		if(crit3.length ==3){
                          		    // The from day starts at 00:00:00 and the to day ends at
                          		    // 23:59:59, so both end days are fully inside the range.
                          		    String dateStr_1 = crit3[1] + " 00:00:00";
                          		    String dateStr_2 = crit3[2] + " 23:59:59";
                          		    	Long fromTime = new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss"));
                          		    	Long toTime = new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss"));
                          		    map.put("fromdate", new Long(DateTime.dateInLong(dateStr_1,"yyyy/MM/dd hh:mm:ss")));
                          		    map.put("todate", new Long(DateTime.dateInLong(dateStr_2,"yyyy/MM/dd hh:mm:ss")));
                          		}
                          	    }catch(Exception e){
                             
                          		e.printStackTrace();
                          	    }
                          	    
			// Type codes map to columns: 1 created, 2 responded, 3 due by, 4 completed, 5
			// resolved.
			if(crit3[0].equals("2")){
			    dtCol = Column.getColumn("WorkOrder","RESPONDEDTIME");
			}
			else if(crit3[0].equals("1")){
			    dtCol = Column.getColumn("WorkOrder","CREATEDTIME");
			}
			else if(crit3[0].equals("3")){
			    dtCol=Column.getColumn("WorkOrder","DUEBYTIME");
			}
			else if(crit3[0].equals("4")){
			    dtCol=Column.getColumn("WorkOrder","COMPLETEDTIME");
			}
			else if(crit3[0].equals("5")){
			    dtCol=Column.getColumn("WorkOrder","RESOLVEDTIME");
			}

			    criter =  new Criteria(dtCol,  (Long)map.get("fromdate"), 4);
                                criter = criter.and(new Criteria(dtCol,  (Long)map.get("todate"), 6));
                                crit =crit.and(criter) ;
                          }
			}
			if(crit2[0].equals("TECH")){
			    // The literal value "null" selects rows whose column is null rather than parsing a
			    // number. The same rule holds for every ID key below.
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj, 0);
                                    }
			    else {
				criter=new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(crit2[1]), 0);
                                   
                                    }
			    
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("LVL")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj, 0);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),new Long(crit2[1]), 0);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("CAT")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj, 0);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),new Long(crit2[1]), 0);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("PRIO")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj, 0);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),new Long(crit2[1]), 0);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("STAT")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj, 0);
                                    }
			    else{
			    	// Status is the only ID parsed as Integer. The others are parsed as Long.
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),new Integer(crit2[1]), 0);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("MODE")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj, 0);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrder","MODEID"),new Long(crit2[1]), 0);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("IMP")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj, 0);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),new Long(crit2[1]), 0);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("URG")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj, 0);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),new Long(crit2[1]), 0);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("TYPE")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj, 0);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),new Long(crit2[1]), 0);
			    }
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("SLA")){
			    // Boolean.valueOf gives true only for "true", ignoring case. Any other value
			    // filters for ISOVERDUE false.
			    criter=new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),Boolean.valueOf(crit2[1]), 0);
			    crit=crit.and(criter);
			}
			if(crit2[0].equals("SITE")){
			    if(crit2[1].equals("null")){
			    	criter=new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj, 0);
                                    }
			    else{
			    	criter=new Criteria(Column.getColumn("WorkOrder","SITEID"),new Long(crit2[1]), 0);
			    }
			    crit=crit.and(criter);
			}
		}
        }
        // Runs after every filter condition is ANDed in, so the query carries the ISPARENT
        // condition plus the whole filter.
        sqlImpl.setCriteria(crit);
        // Site restriction is added only for restricted access. It runs after setCriteria, so it
        // applies to a query that already holds the filter criteria.
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            CustomReportDesigner reportDesigner = new CustomReportDesigner();
            reportDesigner.addSiteCriteria(sqlImpl,null,ServiceDeskUtil.getInstance().getUserId(),"WorkOrder",false);
        }
        
        return sqlImpl;
    }


    /**
     * Every join goes from a table already in the query, so the order matters. SDUser must precede
     * AaaUser, and SiteDefinition must precede SDOrganization. The filter columns on
     * WorkOrderStates depend on join1.
     */
    private SelectQueryImpl getSelectQueryJoin(SelectQueryImpl sqlImpl)
    {
    	//adding join for tables
    	   Join join1 = new Join("WorkOrder", "WorkOrderStates",new String [] {"WORKORDERID"},new String [] {"WORKORDERID"}, 1);
           sqlImpl.addJoin(join1);
           Join join2 = new Join("WorkOrderStates", "SDUser",new String [] {"OWNERID"},new String [] {"USERID"}, 1);
           sqlImpl.addJoin(join2);
           Join join3 = new Join("SDUser", "AaaUser",new String [] {"USERID"},new String [] {"USER_ID"}, 1);
           sqlImpl.addJoin(join3);
           Join join4 = new Join("WorkOrderStates", "CategoryDefinition",new String [] {"CATEGORYID"},new String [] {"CATEGORYID"}, 1);
           sqlImpl.addJoin(join4);
           Join join5 = new Join("WorkOrderStates", "PriorityDefinition",new String [] {"PRIORITYID"},new String [] {"PRIORITYID"}, 1);
           sqlImpl.addJoin(join5);
           Join join6 = new Join("WorkOrderStates", "LevelDefinition",new String [] {"LEVELID"},new String [] {"LEVELID"}, 1);
           sqlImpl.addJoin(join6);
           Join join7 = new Join("WorkOrderStates", "StatusDefinition",new String [] {"STATUSID"},new String [] {"STATUSID"}, 1);
           sqlImpl.addJoin(join7);
           Join join8 = new Join("WorkOrder", "ModeDefinition",new String [] {"MODEID"},new String [] {"MODEID"}, 1);
           sqlImpl.addJoin(join8);
           Join join9 = new Join("WorkOrderStates", "ImpactDefinition",new String [] {"IMPACTID"},new String [] {"IMPACTID"}, 1);
           sqlImpl.addJoin(join9);
           Join join10 = new Join("WorkOrderStates", "UrgencyDefinition",new String [] {"URGENCYID"},new String [] {"URGENCYID"}, 1);
           sqlImpl.addJoin(join10);
           Join join11 = new Join("WorkOrderStates", "RequestTypeDefinition",new String [] {"REQUESTTYPEID"},new String [] {"REQUESTTYPEID"}, 1);
           sqlImpl.addJoin(join11);
           Join join12 = new Join("WorkOrder", "SiteDefinition",new String [] {"SITEID"},new String [] {"SITEID"}, 1);
           sqlImpl.addJoin(join12);
           // Links the site to its organization by matching SITEID against ORG_ID.
           Join join13 = new Join("SiteDefinition", "SDOrganization",new String [] {"SITEID"},new String [] {"ORG_ID"}, 1);
           sqlImpl.addJoin(join13);
    	return sqlImpl;
    }

    /**
     * Adds three counts of WORKORDERID. The third carries the alias "TEMP" and is the one used for
     * sorting.
     */
    private SelectQueryImpl getSelectandSortColumn(SelectQueryImpl sqlImpl)
    {
    	//Add select Column
    	 sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID").count());
    	 sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID").count());
    	 
    	 Column woCnt = Column.getColumn("WorkOrder","WORKORDERID").count();
    	 woCnt.setTableAlias("TEMP");
    	 Column count = woCnt;
    	 sqlImpl.addSelectColumn(count);
    	
    	 //add Sort Column
           SortColumn sc = new SortColumn(count, false);
           sqlImpl.addSortColumn(sc);

    	return sqlImpl;
    
    }
    
    
    
}
