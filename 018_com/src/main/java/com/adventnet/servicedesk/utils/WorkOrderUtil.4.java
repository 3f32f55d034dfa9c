package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderUtil{

    private static DBUtilities dbUtils = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Sets the SLA id and the due-by times on the work order row of the
     * given DataObject.
     * The matching SLA is found by iterating through all the SLA's and
     * checking the work order against the criteria stored in the
     * SLA_SelectQuery table.
     */
    public DataObject getSLAID(DataObject woDO) throws Exception{
        // Read before the try so the catch block can still reset the SLA fields on this row.
        Row woRow = woDO.getRow("WorkOrder");
        try{
            // Matching runs against this clone, so the DepartmentDefinition and SDUser rows added
            // below never reach woDO; only woRow, taken from the original, receives the SLA
            // fields.
            DataObject dup_woDO = (DataObject)woDO.clone();
            
            //Adding relation info to duplicate DO
            Long woDeptID = (Long)dup_woDO.getValue("WorkOrder","DEPTID",(Criteria)null);
            if(woDeptID != null) {
                Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"),woDeptID,0);
                DataObject userDO = DataAccessUtil.getInstance().get("DepartmentDefinition",deptCrit);
                if(userDO.containsTable("DepartmentDefinition")) {
                    Row row = userDO.getRow("DepartmentDefinition");
                    dup_woDO.addRow(row);
                }
            }
            

            Long requesterID = (Long)dup_woDO.getValue("WorkOrder","REQUESTERID",(Criteria)null);
            if(requesterID != null){
                Criteria reqCrit = new Criteria(Column.getColumn("SDUser", "USERID"),requesterID,0);
                DataObject userDO = DataAccessUtil.getInstance().get("SDUser",reqCrit);
                if( userDO.containsTable("SDUser") ){
                    Row row = userDO.getFirstRow("SDUser");
                    dup_woDO.addRow( row );
                }
            }
            
            
            Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
            Long createdTime = (Long) woRow.get("CREATEDTIME");
            Long siteID = null;
            Long slaSiteID = null;
            if(woRow.get("SITEID")!= null){
                siteID = new Long(woRow.get("SITEID").toString());
                slaSiteID = siteID;
            }

            Long matchID = null;
            // Catalog templates never reach the lookup below, so they get no first-response due
            // time.
            Boolean isFrEnabled = Boolean.FALSE;
            if (isCatalogTemplate.booleanValue() == true) {
                Long serviceTemplateId = (Long)woRow.get("TEMPLATEID");
                matchID = this.getServiceSLA(serviceTemplateId,siteID);
            }
            else {
                matchID = this.getMatchingSLA(siteID, dup_woDO);
                SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));				
                sql.addSelectColumn(Column.getColumn("SLADefinition","SLAID"));				
                sql.addSelectColumn(Column.getColumn("SLADefinition","IS_FR_ENABLED"));				
                Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition","SLAID"),matchID,0);
                sql.setCriteria(slaCrit);
                DataObject tempSlaDO = DataAccessUtil.getInstance().get(sql);
                if(!tempSlaDO.isEmpty()){				
                    isFrEnabled = (Boolean)tempSlaDO.getValue("SLADefinition","IS_FR_ENABLED",slaCrit);
                }				
            }
            // -1 stays when no SLA matched or first response is not enabled; resolveColumnValue
            // shows "-1" in these columns as none.
            long dueByTime = -1;
            long frDue = -1;
            if (matchID!=null) {
                Long woId = null;
                // WORKORDERID may hold a UniqueValueHolder instead of a Long, so its value is
                // unwrapped before the timer call.
                Object obj = woRow.get("WORKORDERID");
                if ((obj instanceof Long)) {
                    woId = (Long)obj;
                }
                else {
                    UniqueValueHolder uvh = (UniqueValueHolder)obj;
                    woId = (Long)uvh.getValue();
                }
                dueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId,"SLA",null,isCatalogTemplate);
                if(isFrEnabled)
                {
                    frDue = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId,"FR_SLA",null,isCatalogTemplate);
                }
            }
            logger.log(Level.INFO,"slaID "+matchID+" dueByTime "+dueByTime);
            woRow.set("SLAID", matchID);
            woRow.set("DUEBYTIME", new Long(dueByTime));
            woRow.set("FR_DUETIME", new Long(frDue));
        }
        catch( Exception e ){
            woRow.set("SLAID", null);
            woRow.set("DUEBYTIME", new Long(0));
            logger.log(Level.SEVERE, " Exception while trying to getSLAID()", e);
        }
        woDO.updateRow(woRow);
        return woDO;
    }

    private Long getMatchingSLA( Long siteID , DataObject dupwoDO ) throws Exception{
        Long matchID = null;
        DataObject slaDO = getSLADO(siteID);
        Iterator itSLA = slaDO.getRows("SLADefinition");
        Iterator itSLASQ = slaDO.getRows("SLA_SelectQuery");
        while(itSLA.hasNext()){
            Row slaRow = (Row)itSLA.next();
            // SLADefinition and SLA_SelectQuery rows are paired by position, so the n-th query row
            // is taken as the query of the n-th SLA; the loop is driven by the SLA rows alone.
            Row slaSQRow = (Row)itSLASQ.next();
            Long slaID = (Long)slaRow.get("SLAID");
            Long queryID = (Long)slaSQRow.get("QUERYID");

            SelectQuery sq = QueryUtil.getSelectQuery(queryID);
            Criteria queryCriteria = sq.getCriteria();
            logger.log( Level.FINE, " slaID " + slaID + " queryID " + queryID );
            logger.log( Level.FINE, " queryCriteria " + queryCriteria );

            try{
                boolean aa = matches( dupwoDO, queryCriteria );
                
                // The first SLA whose criteria match wins, and getSLADO sorts by ORDERID
                // ascending, so the lowest ORDERID has priority; null is returned when none match.
                if( aa ){
                    matchID = slaID;
                    logger.log(Level.FINE, " slaID -----------> "+slaID);
                    break;
                }
            }
            catch( Exception e ){
                logger.log(Level.SEVERE, " Exception while trying to get the match workorder row, against the sla. ");                
            }	
        }
        logger.log(Level.FINE,"getMatchingSLA >>> matching slaID is  " + matchID );
        return matchID;
    }
    
    /**
    * This method retrieves the SLA ID for a particular Service and returns it.
    **/
    private Long getServiceSLA(Long serviceTemplateId, Long siteID) throws Exception{
        // All catalog templates are loaded, and the one with the given TEMPLATEID gives the SLAID.
        Criteria serviceTemplates = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"),Boolean.TRUE,0);
        DataObject stDO = DataAccessUtil.getInstance().get("RequestTemplate_List",serviceTemplates);
        Criteria serviceSLA = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),serviceTemplateId,0);
        Long slaId = (Long)stDO.getValue("RequestTemplate_List","SLAID", serviceSLA);
        logger.log(Level.FINE, "Service SLA is "+slaId);
        return slaId;
    }
    
    /** Returns the delivery time text of a service, built from the due-by values of its SLA, or null when it is hidden or unavailable **/
    public String getDeliveryTime(Long serviceTemplateId) {
        if(serviceTemplateId == null){
            return null;
        }
        try{
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria reqF = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", 0);
            Criteria param = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ShowSLATime", 0);
            if(!globalConfigDO.isEmpty()){
                Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", reqF.and(param));
                if(globalConfigRow != null){
                    String configuredValue = (String)globalConfigRow.get("PARAMVALUE");
                    if(configuredValue != null){
                        // Only a case-insensitive "false" hides the time; a missing row or any
                        // other value shows it.
                        if(configuredValue.equalsIgnoreCase("false")){
                            return null;
                        }
                    }
                }
            }
            Long slaId = getServiceSLA(serviceTemplateId, null);
            if(slaId==null) return null;
            
            Criteria slaCr = new Criteria(Column.getColumn("SLADefinition","SLAID"),slaId,0);
            DataObject slaDo = DataAccessUtil.getInstance().get("SLADefinition",slaCr);
            if(slaDo.isEmpty()) return null;
            
            Row slaRow = slaDo.getRow("SLADefinition");
            
            String days = slaRow.get("DUEBYDAYS").toString();
            String hours = slaRow.get("DUEBYHOURS").toString();
            String minutes = slaRow.get("DUEBYMINUTES").toString();
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            // The order days, hours, minutes fills the placeholders of the bundle message in that
            // order.
            String vals[] = new String[3];
            vals[0] = days;
            vals[1] = hours;
            vals[2] = minutes;
            Locale locale = ResourcesUtil.getInstance().getLocale(userID);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            return bnd.getString("sdp.requests.newrequest.deliverytime", vals);
        }
        catch(Exception e){
            return null;
        }
    }

    
    /**
     * Takes two arguments , the first one is the woDO and
     * the second one is the SLA criteria defined in the
     * SLA_SelectQuery table.
     * The Criteria will be traversed inorder and depending
     * on whether an OR / AND condition, the matching will be
     * done for the columns specified in the Criteria.
     */
    public boolean matches(DataObject dataObject,Criteria criteria)throws Exception{
        // A missing criteria matches every work order.
        if( criteria == null ){
            return true;
        }
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        if(  lc == null && rc == null ){
            // Lowest level criteria: check it against the rows of its own table
            String tableName = criteria.getColumn().getTableAlias();
            return isTableRowPresentForCriteria(dataObject,criteria,tableName);
        }
        String oper = criteria.getOperator();
        if( oper.equals( " AND " ) ){


            if(lc!=null && rc!=null){

            if(lc.getColumn()!=null&&rc.getColumn()!=null){
            String lcColumnName = lc.getColumn().getColumnName();
            String rcColumnName = rc.getColumn().getColumnName();
            //TO_CC_BCC and RECIPIENT_EMAIL have to be checked
            //together against the same row.
            
                if ( ( lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL") ) || ( lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC") ) ){
                    
                    Criteria joinedCrit = lc.and(rc);
                    String tableName = lc.getColumn().getTableAlias();
                    return isTableRowPresentForCriteria(dataObject,joinedCrit,tableName);
                }
                else {
                    return this.matches( dataObject , lc ) && this.matches( dataObject , rc );
                }
            }
            else {

            return this.matches( dataObject , lc ) && this.matches( dataObject , rc );
            
            }
                }
            else {
           
            return this.matches( dataObject , lc ) && this.matches( dataObject , rc );
            }
        }
        else{
            return this.matches( dataObject , lc ) || this.matches( dataObject , rc );
        }
    }
   
    /**
     * This method will return the select query used for 
     * checking the matching SLA for Workorder.
     * This is created by joining all the tables like
     * SLAEscalation , SLA_SelectQuery, EscalateToMediator
     * and EscalateToN .
     */
    private SelectQueryImpl createSLASelectQuery(Long siteID){
        SelectQueryImpl sqi=new SelectQueryImpl( Table.getTable( "SLADefinition" ) );
        String joinCol11[] ={"SLAID"};
        String joinCol12[] ={"SLAID"};
        Join join1 = new Join( "SLADefinition" , "SLAEscalation", joinCol11, joinCol12, 2 );
        sqi.addJoin( join1 );
        
        String joinCol41[] ={"SLAID"};
        String joinCol42[] ={"SLAID"};
        Join join4 = new Join( "SLADefinition" , "SLA_SelectQuery", joinCol41, joinCol42, 2 );
        sqi.addJoin( join4 );
        
        String joinCol51[] ={"ESCALATETOID"};
        String joinCol52[] ={"ESCALATETOID"};
        Join join5 = new Join( "SLAEscalation" , "EscalateToMediator", joinCol51, joinCol52, 2 );
        sqi.addJoin( join5 );
        
        String joinCol61[] ={"ESCALATETOID"};
        String joinCol62[] ={"ESCALATETOID"};
        Join join6 = new Join( "EscalateToMediator" , "EscalateToN", joinCol61, joinCol62, 1 );
        sqi.addJoin( join6 );
       
        sqi.addSelectColumn( Column.getColumn( "SLADefinition" , "*") );
        sqi.addSelectColumn( Column.getColumn( "SLAEscalation" , "*") );
        sqi.addSelectColumn( Column.getColumn( "SLA_SelectQuery" , "*") );
        sqi.addSelectColumn( Column.getColumn( "EscalateToMediator" , "*") );
        sqi.addSelectColumn( Column.getColumn( "EscalateToN" , "*") );
        
        sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition","SITEID"),siteID,0));
        logger.log(Level.FINE, "createSLASelectQuery >>> sql is " + sqi);
        return sqi;
    }

    /**
     * This method will return the SLADO for a particular siteID.
     * @param siteID site of the work order
     * @return DataObject slaDO .
     */
    public DataObject getSLADO(Long siteID) throws Exception{
        Long slaSiteID = null;
        if(siteID!= null){
            slaSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 6);
        }
        // With no referred site the lookup falls back to the "DEFAULT_SITE" key.
        String dynaKey = (slaSiteID==null)?"DEFAULT_SITE":slaSiteID.toString();
        
        DataObject slaDO = (DataObject) CacheUtil.getFromCache("SLA_DO", dynaKey);
        if(slaDO == null)
        {
            SelectQueryImpl sql = this.createSLASelectQuery(slaSiteID);
            // Deleted SLAs and service SLAs are left out; service SLAs are reached through the
            // request template instead.
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition","ISDELETED"),Boolean.FALSE, 0)));
            sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition","ISSERVICESLA"),Boolean.FALSE, 0)));
            // Ascending ORDERID fixes the order in which getMatchingSLA tries the SLAs.
            SortColumn sc= new SortColumn(Column.getColumn("SLADefinition","ORDERID"),true);
            sql.addSortColumn(sc);
            slaDO =  DataAccessUtil.getInstance().get(sql);
            
            // Adding to cache
            if(slaDO != null && "DEFAULT_SITE".equals(dynaKey))
            {
                List tableNames = new ArrayList(6);
                tableNames.add("SLADefinition");
                tableNames.add("SLAEscalation");
                tableNames.add("SLA_SelectQuery");
                tableNames.add("EscalateToMediator");
                tableNames.add("EscalateToN");
                tableNames.add("SiteConfigSettings");
                CacheUtil.addToCache("SLA_DO", dynaKey, slaDO,tableNames);
            }
        }
        logger.log(Level.FINE, "SLA data for site " + siteID + " : " + slaDO);
        return slaDO;
    }

    public String resolveColumnValue(SDResourceBundle bundle,String columnName, Object value, HttpServletRequest request)throws Exception{
        // Null column name or value gives the "none" text, so the later null checks on value never
        // see null.
        if(columnName==null || value==null){
            return bundle.getString("sdp.admin.requesterDef.none");
        }
    
        String resultStr = "";
        if(columnName.equals("OWNERID")){
            resultStr = SDUtil.getUserName(new Long(value.toString()),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("CATEGORYID")){
            // These branches cast value to String, so value must arrive as a String here; the
            // OWNERID branch accepts any type through toString.
            resultStr = SDUtil.getCategoryName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("SUBCATEGORYID")){
            resultStr = SDUtil.getSubCategoryName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("ITEMID")){
            resultStr = SDUtil.getItemName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("LEVELID")){
            resultStr = SDUtil.getLevelName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("STATUSID")){
            resultStr = SDUtil.getStatusName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("PRIORITYID")){
            resultStr = SDUtil.getPriorityName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("WORKSTATIONID")){
            Criteria c1 = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), value, 0);
            resultStr = (String)dbUtils.getResultObject("SystemInfo", c1, "WORKSTATIONNAME");
        } else if ("CIID".equals(columnName)) {
        	resultStr = WorkOrderToCIUtil.getInstance().getNamesForCIIDs(value.toString());
        } else if(columnName.equals("MODEID")){
            resultStr = SDUtil.getModeName(new Long((String)value),bundle.getString("sdp.admin.requesterDef.none"));
        } else if(columnName.equals("DUEBYTIME") || columnName.equals("FR_DUETIME")  || columnName.equals("OPERATIONTIME")  || columnName.equals("ASSIGNEDTIME")  || columnName.equals("CREATEDTIME") ||  columnName.equals("STARTTIME")    ||  columnName.equals("COMPLETEDTIME") ||  columnName.equals("RESOLVEDTIME") || columnName.equals("LAST_TECH_UPDATE") || columnName.startsWith("UDF_DATE") || columnName.startsWith("GUDF_DATE") || "RESPONDEDTIME".equalsIgnoreCase(columnName)){
            // Time columns: "-1" means no time set
            if(("-1").equals(value)){
                resultStr=bundle.getString("sdp.admin.requesterDef.none");                    }
                    else{
                resultStr = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(), new Long((String)value),bundle.getString("sdp.common.na"));
            }
        }
        else if(columnName.equals("OPERATIONOWNERID")){
          resultStr = SDUtil.getUserName(new Long(value.toString()),bundle.getString("sdp.admin.requesterDef.none"));          
        }
        else if(columnName.equals("QUEUEID")){
          Criteria c1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), value, 0);
          resultStr = (String)dbUtils.getResultObject("QueueDefinition", c1, "QUEUENAME");          
        }
        else if(columnName.equals("TEMPLATEID")){
          resultStr = WOTemplateUtil.getInstance().getTemplateName(new Long(value.toString()));          
        }
        else if(columnName.equals("REQUESTTYPEID")){
          Criteria c2 = new Criteria(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"), value, 0);
          resultStr = (String)dbUtils.getResultObject("RequestTypeDefinition", c2, "NAME");          
        }
        else if(columnName.equals("URGENCYID")){
          Criteria c2 = new Criteria(Column.getColumn("UrgencyDefinition", "URGENCYID"), value, 0);
          resultStr = (String)dbUtils.getResultObject("UrgencyDefinition", c2, "NAME");          
          
        }else if(columnName.equals("IMPACTID")){
          Criteria c2 = new Criteria(Column.getColumn("ImpactDefinition", "IMPACTID"), value, 0);
          resultStr = (String)dbUtils.getResultObject("ImpactDefinition", c2, "NAME");                    
            
            }else if(columnName.equals("SITEID")){
			// These branches pass null as the fallback name, so the result may be null instead of
			// the "none" text.
			resultStr = SDUtil.getSiteName(new Long(value.toString()),(null));
		}else if(columnName.equals("REQUESTERID")){
			resultStr = SDUtil.getUserName(new Long(value.toString()),(null));
		} else if(columnName.equals("DEPTID")){
            resultStr = HdServiceDeskUtil.getInstance().getDeptName(new Long(value.toString()));
        }else if(columnName.equals("SLAID")){
            Criteria c2 = new Criteria(Column.getColumn("SLADefinition", "SLAID"), value, 0);
            resultStr = (String)dbUtils.getResultObject("SLADefinition", c2, "SLANAME");
        } else if(columnName.equals("TIMESPENTONREQ")){
            if(value != null) {
                resultStr = getDisplayTime(new Long(value.toString()));
            }
        } else if(columnName.equals("CLOSURECODEID")){
            if(value != null){
                resultStr = getClosureCode(new Long(value.toString()));
            }
            else {
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }
        } else if(columnName.equals("SERVICEID")){
            Hashtable hash = SDUtil.serviceDefinition((Long)null,Boolean.TRUE.booleanValue());
            if(value != null){
                resultStr = (String)hash.get(new Long((String)value));
            }
            // A service id missing from the definitions falls back to the "none" text.
            if(resultStr == null){
                resultStr = bundle.getString("sdp.admin.requesterDef.none");
            }

        }
        else{
            // Columns without a special rule are shown as their raw value.
            resultStr = value.toString();
        }
        
        return resultStr;
    }
    
}
