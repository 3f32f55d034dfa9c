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
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SLA matching and due-by time calculation for work orders.
 */
public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Returns the shifted due-by time for a reopened request, or -1 when it is unchanged or cannot
     * be computed.
     */
    public long getDueByTimeForReopenedRequests(Long siteId,Long slaId,long completedTime,long oldDueByTime,Boolean isOD, Long workorderID,boolean isCatalogTemplate)
    {
        long newDueByTime = -1;
        try
        {
        	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RequestOnHold"));
        	sqi.setCriteria(new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), workorderID, 0));
        	// Newest HOLDID comes first, so the row read below is the latest hold.
        	SortColumn sc = new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"),false);
        	sqi.addSortColumn(sc);
        	sqi.addSelectColumn(Column.getColumn("RequestOnHold", "*"));
        	DataObject rohDO = DataAccessUtil.getInstance().get(sqi);
        	
        	Boolean addNewEntry = false;
        	long endTime = System.currentTimeMillis();
        	if(!rohDO.isEmpty() && rohDO.containsTable("RequestOnHold")){
        		Row rohFirstRow = rohDO.getRow("RequestOnHold");
        		Long endTimeLong = (Long)rohFirstRow.get("ENDTIME");
        		logger.log(Level.FINE, " rohDO is not empty. endTimeLong:" + endTimeLong);
        		// An ENDTIME of 0 marks a hold that is still open; it is closed at the current
        		// time instead of adding a new row.
        		if(endTimeLong != 0l){
        			addNewEntry = true;
        		}else{
        			rohFirstRow.set("ENDTIME", endTime);
        			removeOnHoldSchedule(workorderID);
        			rohDO.updateRow(rohFirstRow);
        			ResourcesUtil.getInstance().update(rohDO);
        		}
        	}else{
       			addNewEntry = true;
       		}
        	// A request with no completion time gets no hold row.
        	if(addNewEntry && completedTime>0){
        		Row reqHoldRow = new Row("RequestOnHold");
                reqHoldRow.set("WORKORDERID", workorderID);
                reqHoldRow.set("STARTTIME", new Long(completedTime));
                reqHoldRow.set("ENDTIME", new Long(endTime));
                removeOnHoldSchedule(workorderID);
                if(isOD != null && isOD){
                	reqHoldRow.set("ISAFTEROVERDUE", true);
                }
                DataObject reqHoldDO = ResourcesUtil.getInstance().constructDataObject();
                reqHoldDO.addRow(reqHoldRow);
                ResourcesUtil.getInstance().add(reqHoldDO);
        	}
        	HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId,"SLA",null,isCatalogTemplate);
        	boolean isOverRideOH = false;
        	if(slaDetails != null)
        	{
        		// A 24-hour SLA overrides operational hours when the working delta is measured.
        		isOverRideOH = (Boolean)slaDetails.get("IS24HourSLA");
        	}else{
        		logger.log(Level.FINE, "SLAID :{0} do not exists under the given siteID {1} called from getDueByTimeForReopenedRequests()", new Object[]{slaId, siteId});
        	}
        	TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        	HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone,completedTime,isOverRideOH,siteId);
        	long workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(completedTime,endTime,siteId,operationalDetails);

        	// Overdue requests, or a zero working delta, leave the result at -1. Otherwise the
        	// working time between completion and now is added to the old due-by time, counted
        	// from its own day's operational hours.
        	if(isOD==null || !isOD){
                if(workingDelta != 0 ) {
                    operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone,oldDueByTime,isOverRideOH,siteId);
                    newDueByTime = WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails,oldDueByTime,siteId,workingDelta);
                }
        	}
        }catch(Exception e){
        	// Any failure also returns -1.
        	logger.log(Level.INFO," Exception getting duebytime for reopened request",e);
        }
        return newDueByTime;
    }
    
    /**
     * Sets SLAID, DUEBYTIME and FR_DUETIME on the WorkOrder row and returns the same DataObject.
     */
    public DataObject getSLAID(DataObject woDO)
        throws Exception
    {
        Row woRow = woDO.getRow("WorkOrder");
        try
        {
	    // The department and requester rows are added to a clone only, so they are used for
	    // criteria matching but never reach the returned DataObject.
	    DataObject dup_woDO = (DataObject)woDO.clone();
		Long woDeptID = (Long)dup_woDO.getValue("WorkOrder", "DEPTID",(Criteria) null);
		if(woDeptID != null) {
			Criteria deptCrit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), woDeptID, 0);
			DataObject userDO = DataAccessUtil.getInstance().get("DepartmentDefinition", deptCrit);
			if(userDO.containsTable("DepartmentDefinition"))
			{
				Row row = userDO.getRow("DepartmentDefinition");
				dup_woDO.addRow(row);
			}
		}
		Long requesterID = (Long) dup_woDO.getValue("WorkOrder", "REQUESTERID",(Criteria) null);
		if(requesterID != null) {
			Criteria reqCrit = new Criteria(Column.getColumn("SDUser", "USERID"), requesterID, 0);
			DataObject userDO = DataAccessUtil.getInstance().get("SDUser", reqCrit);
			if (userDO.containsTable("SDUser"))
			{
				Row row = userDO.getFirstRow("SDUser");
				dup_woDO.addRow(row);
			}
		}
		
		Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
		Long createdTime = (Long)woRow.get("CREATEDTIME");
		Long siteID = null;
		Long slaSiteID = null;
	    if(woRow.get("SITEID") != null){
	        siteID = new Long(woRow.get("SITEID").toString());
	        slaSiteID = siteID;
	    }
	    Long matchID = null;
		// Catalog template requests take the SLA of their service template; all others are matched
		// against SLA criteria.
		if(isCatalogTemplate){
			Long serviceTemplateId = (Long) woRow.get("TEMPLATEID");
			matchID = getServiceSLA(serviceTemplateId, siteID);
		}
		else{
			matchID = getMatchingSLA(siteID, dup_woDO);
		}
	    long dueByTime = -1;
	    long frDue = -1;
	    if(matchID != null)
	    {
	        Long woId = null;
	        Object obj = woRow.get("WORKORDERID");
	        // WORKORDERID may still be a UniqueValueHolder rather than a Long; its value is
	        // unwrapped.
	        if (obj instanceof Long)
	        {
	            woId = (Long)obj;
	        } else {
	            UniqueValueHolder uvh = (UniqueValueHolder)obj;
	            woId = (Long) uvh.getValue();
	        }
			
	        dueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId,"SLA",null,isCatalogTemplate); 
	        frDue = WorkOrderTimerUtil.getInstance().getDueByTime(matchID,createdTime,siteID,woId,"FR_SLA",null,isCatalogTemplate);
	    }
	    // With no matching SLA, both due times are stored as -1.
	    logger.log(Level.INFO,"slaID " + matchID + " dueByTime " + dueByTime);
	    woRow.set("SLAID",matchID);
	    woRow.set("DUEBYTIME",new Long(dueByTime));
	    woRow.set("FR_DUETIME",new Long(frDue));
        }
        catch (Exception e)
        {
            // On failure DUEBYTIME is 0, unlike the -1 of no match, and FR_DUETIME is left as it
            // was.
            woRow.set("SLAID",null);
            woRow.set("DUEBYTIME",new Long(0));
            logger.log(Level.SEVERE," Exception while trying to getSLAID()",e);
        }
        woDO.updateRow(woRow);
        return woDO;
    }
    
    /**
     * Returns the ID of the first non-service SLA of the site whose query criteria match the work
     * order, or null.
     */
    private Long getMatchingSLA(Long siteID,DataObject dupwoDO)
        throws Exception
    {
        Long matchID = null;
        DataObject slaDO = getSLADO(siteID);
        
        Iterator itSLA = slaDO.getRows("SLADefinition");
        Iterator itSLASQ = slaDO.getRows("SLA_SelectQuery");
        
        while(itSLA.hasNext())
        {
            Row slaRow = (Row)itSLA.next();
            // SLADefinition and SLA_SelectQuery rows are walked in step, assuming their positions
            // line up one for one.
            Row slaSQRow = (Row)itSLASQ.next();
            Long slaID = (Long)slaRow.get("SLAID");
            Long queryID = (Long)slaSQRow.get("QUERYID");
            SelectQuery sq = QueryUtil.getSelectQuery(queryID);
            Criteria queryCriteria = sq.getCriteria();
            logger.log(Level.FINE," slaID " + slaID + " queryID " + queryID);
            logger.log(Level.FINE," queryCriteria " + queryCriteria);
            try
            {
		boolean isMatch = matches(dupwoDO,queryCriteria);

                // The first match in ORDERID order wins; later SLAs are not tested.
                if (isMatch)
                {
                    matchID = slaID;
                    logger.log(Level.FINE," slaID -----------> " + slaID);
                    break;
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE," Exception while trying to get the match workorder row, against the sla. ");
                // A criteria that fails to evaluate only skips that SLA.
                continue;
            }
        }
        logger.log(Level.FINE,"getMatchingSLA >>> matching slaID is  "+ matchID);
        return matchID;
    }
    
    protected Long getServiceSLA(Long serviceTemplateId,Long siteID) throws Exception
	{
		DataObject allTemplatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
		Criteria serviceSLA = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), serviceTemplateId, 0);
		// Returns null when the template is not in the cache or has no SLA.
		Long slaId = (Long)allTemplatesDO.getValue("RequestTemplate_List", "SLAID",serviceSLA);
		logger.log(Level.FINE,"Service SLA is "+slaId);
		return slaId;
	}

	public String getDeliveryTime(Long serviceTemplateId) {
		return getDeliveryTime(serviceTemplateId, null);
	}

	public String getDeliveryTime(Long serviceTemplateId, Long siteId) {
		if (serviceTemplateId == null) {
			return null;
		}
		try {
			DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria reqF = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", 0);
			Criteria param = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ShowSLATime", 0);
			// Delivery time is hidden only when ShowSLATime is set to "false", ignoring case; a
			// missing setting shows it.
			if (!globalConfigDO.isEmpty()) {
				Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", reqF.and(param));
				if (globalConfigRow != null) {
					String configuredValue = (String)globalConfigRow.get("PARAMVALUE");
					if(configuredValue!=null && configuredValue.equalsIgnoreCase("false")){
						return null;
					}
				}
			}
			Long slaId = getServiceSLA(serviceTemplateId, null); 
			if (slaId == null) {
				return null;
			}
			Criteria slaCr = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0);
			DataObject slaDo = DataAccessUtil.getInstance().get("SLADefinition", slaCr);
			if (slaDo.isEmpty()) {
				return null;
			}
			Row slaRow = slaDo.getRow("SLADefinition");
			String days = slaRow.get("DUEBYDAYS").toString();
			String hours = slaRow.get("DUEBYHOURS").toString();
			String minutes = slaRow.get("DUEBYMINUTES").toString();
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			String[] vals = new String[3];
			// Values go in as days, hours, minutes, matching the message placeholders.
			vals[0] = days; vals[1] = hours; vals[2] = minutes;
	        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
	        SDResourceBundle bnd = new SDResourceBundle(locale);
			return bnd.getString("sdp.requests.newrequest.deliverytime", vals);
		} catch (Exception e) {
			return null;
		}
	}
    
    /**
     * Evaluates a criteria tree against the rows held in the DataObject instead of querying the
     * database.
     */
    public boolean matches(DataObject dataObject, Criteria criteria)
    throws Exception {
        // A null criteria matches everything, so an SLA with no query conditions matches any
        // request.
        if (criteria == null) {
            return true;
        }
        Criteria lc = criteria.getLeftCriteria();
        Criteria rc = criteria.getRightCriteria();
        // A leaf criteria matches when the table named by its column alias has a row meeting it.
        if (lc == null && rc == null) {
            String tableName = criteria.getColumn().getTableAlias();
            return isTableRowPresentForCriteria(dataObject, criteria, tableName);
        } else {
        	
            String oper = criteria.getOperator();
            if (oper.equals(" AND ")) {
                if((lc != null && rc != null) && (lc.getColumn() != null && rc.getColumn() != null)){
                	
                String lcColumnName = lc.getColumn().getColumnName();
                String rcColumnName = rc.getColumn().getColumnName();
                // The recipient and its TO/CC/BCC type are tested as one joined criteria, so both
                // must hold on the same recipient row, not each on any row.
                if((lcColumnName.equals("TO_CC_BCC") && rcColumnName.equals("RECIPIENT_EMAIL")) || (lcColumnName.equals("RECIPIENT_EMAIL") && rcColumnName.equals("TO_CC_BCC"))){
                	// A recipient-email condition with comparator 3 is evaluated as the absence of a row matching its negation
                	boolean negate = false;
                	if(lcColumnName.equals("RECIPIENT_EMAIL") && lc.getComparator()==3){
                		lc = lc.negate();
                		negate = true;
                	}
                	else if(rcColumnName.equals("RECIPIENT_EMAIL") && rc.getComparator()==3){
                		rc = rc.negate();
                		negate = true;
                	}
                	Criteria joinedCrit = lc.and(rc);
                	String tableName = lc.getColumn().getTableAlias();
                	if(negate){
                		return !isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
                	}
                	return isTableRowPresentForCriteria(dataObject, joinedCrit, tableName);
                }
                else{
                	// Any other AND pair is split and both sides are evaluated recursively.
                	return matches(dataObject, lc) && matches(dataObject, rc);
                }
                }
                else{
                return matches(dataObject, lc) && matches(dataObject, rc);
                }
            } else {
                // Any operator other than AND is treated as OR.
                return matches(dataObject, lc) || matches(dataObject, rc);
            }
        }
    }
    
	private SelectQueryImpl createSLASelectQuery(Long siteId) {
		SelectQueryImpl sqi = new SelectQueryImpl(
				Table.getTable("SLADefinition"));

		String[] joinCol11 = { "SLAID" };
		String[] joinCol12 = { "SLAID" };
		Join join1 = new Join("SLADefinition", "SLAEscalation", joinCol11,
				joinCol12, 2);
		sqi.addJoin(join1);

		String[] joinCol41 = { "SLAID" };
		String[] joinCol42 = { "SLAID" };
		Join join4 = new Join("SLADefinition", "SLA_SelectQuery", joinCol41,
				joinCol42, 2);
		sqi.addJoin(join4);

		String[] joinCol51 = { "ESCALATETOID" };
		String[] joinCol52 = { "ESCALATETOID" };
		Join join5 = new Join("SLAEscalation", "EscalateToMediator", joinCol51,
				joinCol52, 2);
		sqi.addJoin(join5);

		String[] joinCol61 = { "ESCALATETOID" };
		String[] joinCol62 = { "ESCALATETOID" };
		Join join6 = new Join("EscalateToMediator", "EscalateToN", joinCol61,
				joinCol62, 1);
		sqi.addJoin(join6);

		sqi.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		sqi.addSelectColumn(Column.getColumn("SLAEscalation", "*"));
		sqi.addSelectColumn(Column.getColumn("SLA_SelectQuery", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sqi.addSelectColumn(Column.getColumn("EscalateToN", "*"));

		sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition",
				"SITEID"), siteId, 0));
		logger.log(Level.FINE,
				"createSLASelectQuery >>> sql is " + sqi);
		return sqi;
	}
    
    /**
     * Loads the site's SLAs with escalation and query rows.
     */
    public DataObject getSLADO(Long siteID) throws Exception
    {
        Long slaSiteID = null;
        if(siteID != null){
			slaSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID,6);
		}
        // Requests without a site use the DEFAULT_SITE key.
        String dynaKey = slaSiteID == null?"DEFAULT_SITE":slaSiteID.toString();
	DataObject slaDO = (DataObject) CacheUtil.getFromCache("SLA_DO",dynaKey);
	if(slaDO == null)
	{
		SelectQueryImpl sql = createSLASelectQuery(slaSiteID);
		// Deleted SLAs and service SLAs are never candidates for criteria matching.
		sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, 0)));
		sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.FALSE, 0)));
		// Ascending ORDERID sets the precedence getMatchingSLA relies on.
		SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"),true);
		sql.addSortColumn(sc);

		slaDO = DataAccessUtil.getInstance().get(sql);
		if(slaDO != null)
		{
			// Only the default-site result is cached; every other site queries on each call. The
			// table list ties the cache entry to those tables.
			if("DEFAULT_SITE".equals(dynaKey))
			{
				List tableNames = new ArrayList(6);
				tableNames.add("SLADefinition");
				tableNames.add("SLAEscalation");
				tableNames.add("SLA_SelectQuery");
				tableNames.add("EscalateToMediator");
				tableNames.add("EscalateToN");
				tableNames.add("SiteConfigSettings");
				CacheUtil.addToCache("SLA_DO",dynaKey,slaDO,tableNames);
			}
		}
	}
	logger.log(Level.FINE,"SLA data for site " + siteID + " : "+ slaDO );
        return slaDO;
    }
}
