package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for the help-desk request views. They build report SQL and status criteria, and they
 * keep StatusDefinition lookups in the shared cache.
 */
public class HdSelectQueryUtil extends SelectQueryUtil {

    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

    public String getSQLStringForReportType(String type,Long accountID,String siteId, boolean isAdmin) throws Exception {

        String query = "";
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        boolean isRequester = UserAdminUtil.getInstance().isRequester(userID);
        String siteCriteria = "";
        if(!isRequester) {//isAdmin, isTechncian
            siteCriteria = getSiteCriteriaForReport(siteId, isAdmin);
            // The leading " AND " is only added to a non-empty clause, because the clause is
            // appended directly after the fixed WHERE conditions.
            if(siteCriteria!=null && !siteCriteria.equals("")) {
                siteCriteria = " AND "+siteCriteria;
            }
        } else {
            // Requesters get no site clause. They are limited to their own scoped work orders, and
            // a null scope becomes an empty string so the concatenation below never inserts
            // "null".
            siteCriteria = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
            if(siteCriteria == null) {
                siteCriteria = "";
            }
        }
        String dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false);
        String requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
        // A non-null requester scope replaces the site clause rather than adding to it. For a
        // requester this also means the clause fetched at line 41 is appended once, not twice. For
        // anyone else the site restriction is dropped whenever this scope is non-null.
        if(requesterScopedCrit != null) {
            dashboardQueueCrit = dashboardQueueCrit + requesterScopedCrit;
            siteCriteria = "";
        }
        if("AaaUser".equals(type)) {
            // COUNT skips NULL, so each CASE ... ELSE NULL counts only the rows matching its
            // condition. Ordering by column 2 sorts the groups by OpenReq count, highest first.
            // Grouping by both name and ID keeps same-named entries apart.
            query = "Select AaaUser.FIRST_NAME , count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE, WorkOrderStates.OWNERID from WorkOrderStates INNER JOIN WorkOrder on WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN AaaUser on WorkOrderStates.OWNERID = AaaUser.USER_ID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by AaaUser.FIRST_NAME,WorkOrderStates.OWNERID order by 2 DESC";
        } else if("CategoryDefinition".equals(type)) {
            query = "Select CategoryDefinition.CATEGORYNAME , count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE, WorkOrderStates.CATEGORYID from WorkOrderStates INNER JOIN WorkOrder on WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN CategoryDefinition on WorkOrderStates.CATEGORYID = CategoryDefinition.CATEGORYID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by CategoryDefinition.CATEGORYNAME,WorkOrderStates.CATEGORYID order by 2 DESC";
        } else if("LevelDefinition".equals(type)) {
            query = "Select LevelDefinition.LEVELNAME , count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE,WorkOrderStates.LEVELID from WorkOrderStates INNER JOIN WorkOrder on WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN LevelDefinition on WorkOrderStates.LEVELID = LevelDefinition.LEVELID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by LevelDefinition.LEVELNAME,WorkOrderStates.LEVELID order by 2 DESC";
        } else if("PriorityDefinition".equals(type)) {
            query= "Select PriorityDefinition.PRIORITYNAME , count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE, WorkOrderStates.PRIORITYID from WorkOrderStates INNER JOIN WorkOrder on WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN PriorityDefinition on WorkOrderStates.PRIORITYID = PriorityDefinition.PRIORITYID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by PriorityDefinition.PRIORITYNAME,WorkOrderStates.PRIORITYID order by 2 DESC";
        } else if("ModeDefinition".equals(type)) {
            // Mode lives on WorkOrder rather than WorkOrderStates, so this query reaches
            // ModeDefinition through WorkOrder.MODEID.
            query = "select ModeDefinition.MODENAME, count(CASE when WorkOrderStates.STATUSID=1 THEN 1 ELSE NULL END) as OpenReq, count(CASE when StatusDefinition.INTERNALNAME='Onhold' THEN 1 ELSE NULL END) as OnHold, count(CASE when WorkOrderStates.ISOVERDUE = '1' AND StatusDefinition.ISPENDING = '1' THEN 1 ELSE NULL END) as OVERDUE, WorkOrder.MODEID from WorkOrderStates INNER JOIN StatusDefinition on WorkOrderStates.STATUSID = StatusDefinition.STATUSID LEFT JOIN WorkOrder on WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID LEFT JOIN ModeDefinition on ModeDefinition.MODEID = WorkOrder.MODEID LEFT JOIN WorkOrder_Queue on WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID where WorkOrder.ISPARENT = '1' and WorkOrderStates.STATUSID != 3 "+siteCriteria+dashboardQueueCrit+" group by ModeDefinition.MODENAME,WorkOrder.MODEID order by 2 DESC";
        }
        // An unrecognised type yields an empty string, not a query.
        return query;
    }

    /**
     * Returns a map of STATUSID to INTERNALNAME for the given type. The type is trimmed and
     * matched ignoring case. A null type means every status. Results are cached per type and
     * registered against the StatusDefinition table.
     */
    public static HashMap getStatusByType(String statusType) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("StatusDefinition");

        HashMap statusMap = null;

        String status = null;
        if(statusType != null)
        {
            status = statusType.trim();

            // An unrecognised non-null type (including a blank one) does no cache lookup here. It
            // falls through to the unfiltered query below and is stored under ALL_STATUS_NAMES.
            if(status != null && status.equalsIgnoreCase("pending"))
            {
            	statusMap = ((HashMap)CacheManager.getCacheRepository().getFromCache("PENDING_STATUS_NAMES", tableNames, true));
            }
            else if(status.equalsIgnoreCase("closed"))
            {
            	statusMap = (HashMap)CacheManager.getCacheRepository().getFromCache("CLOSED_STATUS_NAMES", tableNames, true);
            }
            else if(status.equalsIgnoreCase("onhold"))
            {
            	statusMap = (HashMap)CacheManager.getCacheRepository().getFromCache("ONHOLD_STATUS_NAMES", tableNames, true);
            }
            else if(status.equalsIgnoreCase("pending_timer_running"))
            {
            	statusMap = (HashMap)CacheManager.getCacheRepository().getFromCache("PENDING_TIMER_RUNNING_STATUS_NAMES", tableNames, true);
            }
        }
        else
        {
        	statusMap = (HashMap)CacheManager.getCacheRepository().getFromCache("ALL_STATUS_NAMES", tableNames, true);
        }

        // On a cache miss, the same type-to-filter mapping is rebuilt from the database. Each
        // branch here must stay in step with the cache keys used above and below, or a type would
        // be read from one key and written to another.
        if(statusMap == null) {
	        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StatusDefinition"));
	        sql.addSelectColumn(Column.getColumn("StatusDefinition", "INTERNALNAME"));
	        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
	        Criteria criteria = null;
	        if((status != null )&& (status.equalsIgnoreCase("pending")))
	        {
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),Boolean.TRUE,0);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("pending_timer_running")))
	        {
	            // "pending_timer_running" is the pending statuses that do not stop the clock, so
	            // it is always a subset of "pending".
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),Boolean.TRUE,0);
	            criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"),Boolean.FALSE,0));
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("closed")))
	        {
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),Boolean.FALSE,0);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("onhold")))
	        {
	            // "onhold" is selected by STATUSSTOPCLOCK alone, independent of ISPENDING.
	            criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"),Boolean.TRUE,0);
	        }
	        else
	        {
	            criteria = null;
	        }
	        sql.setCriteria(criteria);
	        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
	        Iterator iter =  dataObject.getRows("StatusDefinition");
	        statusMap = new HashMap();
	        while(iter.hasNext()) {
	            Row row= (Row)iter.next();
	            statusMap.put(row.get("STATUSID"), row.get("INTERNALNAME"));
	        }
	        // The map is stored under the same key the lookup above reads, so the next call for
	        // this type is served from the cache.
	        if((status != null )&& (status.equalsIgnoreCase("pending")))
	        {
	            CacheManager.getCacheRepository().addToCache("PENDING_STATUS_NAMES", statusMap, tableNames);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("pending_timer_running")))
	        {
	            CacheManager.getCacheRepository().addToCache("PENDING_TIMER_RUNNING_STATUS_NAMES", statusMap, tableNames);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("closed")))
	        {
	            CacheManager.getCacheRepository().addToCache("CLOSED_STATUS_NAMES", statusMap, tableNames);
	        }
	        else if((status != null )&& (status.equalsIgnoreCase("onhold")))
	        {
	            CacheManager.getCacheRepository().addToCache("ONHOLD_STATUS_NAMES", statusMap, tableNames);
	        }
	        else
	        {
	        	CacheManager.getCacheRepository().addToCache("ALL_STATUS_NAMES", statusMap, tableNames);
	        }
        }
        return statusMap;
     }
  

    /**
     * Collects the status IDs for a type. Their order follows HashMap key iteration and is not
     * guaranteed. An empty map gives an empty vector.
     */
    public Vector getStatusIdVec(String statusType)throws Exception
    {
		Vector statusVec = new Vector();
		HashMap status = getStatusByType(statusType);
		Set statusSet = status.keySet();
		Iterator statusIt = statusSet.iterator();
		while(statusIt.hasNext()){
		    statusVec.add(statusIt.next());
		}
		logger.log(Level.FINE,"getStatusIdVec {0}",statusVec);
		return statusVec;
    }
    
    public Criteria getStatusCriteria( String statusType) throws Exception
    {
    	return getStatusCriteria(statusType,null);
    }
    
    /**
     * The alias defaults to "wos", so the query this criteria is added to must define that alias.
     * Returns null when the type matches no status, so callers must handle a missing criteria.
     */
    public Criteria getStatusCriteria( String statusType, String tableAlias) throws Exception {
		Vector statusVec = getStatusIdVec(statusType);
		Criteria criteria = null;
		if(tableAlias == null )
		{
			tableAlias="wos";
		}
		if(statusVec!=null && !statusVec.isEmpty()) {
			// Several IDs use the array form of the criteria. Exactly one ID uses the single-value
			// form. The (Long) casts assume STATUSID values come back as Long.
			if(statusVec.size()>1) {
				long[] statusIDs = new long[statusVec.size()];
				for(int i=0;i<statusVec.size();i++){
					statusIDs[i] = (Long)statusVec.get(i);
				}
			    criteria = new Criteria(Column.getColumn(tableAlias, "STATUSID"), statusIDs, 8);
			} else {          
				criteria = new Criteria(Column.getColumn(tableAlias, "STATUSID"), (Long)statusVec.get(0), 0);
			}
			return criteria;
		}
		return null;
    }

    /**
     * A name is found only if it matches an INTERNALNAME exactly, because containsValue is
     * case-sensitive. The loop then returns the first ID whose name matches ignoring case.
     * Otherwise the result is null.
     */
    public Long getStatusID(String statusName)throws Exception
    {
    	HashMap statusMap = getStatusByType(null);
		if(statusMap.containsValue(statusName))
		{
			Vector statusVec = getStatusIdVec(null);
			for(int i=0; i < statusVec.size(); i++)
			{
				String status = (String)statusMap.get(statusVec.get(i));
				if(status.equalsIgnoreCase(statusName))
				{
					return (Long)statusVec.get(i);
				}
			}
		}
		return null;
    }
	
	/**
	 * Every recognised view replaces the incoming criteria entirely. Only an unrecognised view
	 * name returns it unchanged. The criteria refers to aliases "org" and "WOS1", and the pending,
	 * closed and overdue views also use the default "wos" alias, so the query must define all of
	 * them. values must hold a Long under ACCOUNTID.
	 */
	private Criteria getCriteria4MSP(Criteria theCrit, HashMap values, String viewName) throws Exception
	{
		Long accID = (Long)values.get("ACCOUNTID");
		Criteria crit_account = new Criteria(Column.getColumn("org", "ORG_ID"),accID,0);
		if (viewName.equals("All_ACCOUNT")) {
                    theCrit = crit_account;
                }
		
    	else if (viewName.equals("Open_ACCOUNT")) {
    		Long opid = getStatusID("Open");
    		Criteria open_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),opid,0);
    		if (crit_account != null){
    			theCrit = open_c.and(crit_account);    		}
    		else
    			theCrit = open_c;
        }

        else if (viewName.equals("Close_ACCOUNT")) {
        	Long cloid = getStatusID("Closed");
        	Criteria close_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),cloid,0);
        	if (crit_account != null){
    			theCrit = close_c.and(crit_account);
    		}
    		else
    			theCrit = close_c;
        }

        else if (viewName.equals("Onhold_ACCOUNT")) {
        	Long onholdid = getStatusID("Onhold");
        	Criteria onhold_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),onholdid,0);
        	if (crit_account != null){
    			theCrit = onhold_c.and(crit_account);
    		}
    		else
    			theCrit = onhold_c;
        }

        else if (viewName.equals("Pending_ACCOUNT")) {
        	Criteria crit_open = getStatusCriteria("pending");
        	if (crit_account != null){
    		    theCrit = crit_open.and(crit_account);
    		}
    		else
    			theCrit = crit_open;
        }

        else if (viewName.equals("Completed_ACCOUNT")) {
        	Criteria crit_comp = getStatusCriteria("closed");
        	if (crit_account != null){
        		theCrit = crit_comp.and(crit_account);
        	}
        	else
        		theCrit = crit_comp;
        }

        else if (viewName.equals("Overdue_ACCOUNT")) {
        	// Overdue means a pending status with ISOVERDUE set. A closed request flagged overdue
        	// is not counted.
        	Criteria crit_open = getStatusCriteria("pending");
        	Criteria crit_overdue =  new Criteria(Column.getColumn("WOS1", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_OD = crit_open.and(crit_overdue);
        	if (crit_account != null){
    			theCrit = crit_OD.and(crit_account);
    		}	
    		else
    			theCrit = crit_OD;
        }
		return theCrit;
	}
	
	/**
	 * Adds the account columns by joining the requester to CUSTOMER_REQUESTER and then to
	 * AaaOrganization. The query must already define alias "WO1". The "org" alias created here is
	 * the one getCriteria4MSP filters on.
	 */
	private SelectQueryImpl getSelectQuery4MSP(SelectQueryImpl	woSqImpl)
	{
		String[] baseTableColumns14 = {"REQUESTERID"};
		String[] referencedTableColumns14 = {"REQUESTER_ID"};
		Join join1 = new Join("WorkOrder", "CUSTOMER_REQUESTER", baseTableColumns14, referencedTableColumns14, "WO1", "custreq", 1);
		woSqImpl.addJoin(join1);

		String[] baseTableColumns15 = {"CUSTOMER_ID"};
		String[] referencedTableColumns15 = {"ORG_ID"};
		Join join2 = new Join("CUSTOMER_REQUESTER", "AaaOrganization", baseTableColumns15, referencedTableColumns15, "custreq", "org", 1);
		woSqImpl.addJoin(join2);

		woSqImpl.addSelectColumn(Column.getColumn("org", "NAME", "Account"));
		woSqImpl.addSelectColumn(Column.getColumn("org", "ORG_ID", "ORG_ID"));
		return 	woSqImpl;
	}
	
	/**
	 * This is the site counterpart of getCriteria4MSP, with the same replacement rule, the same
	 * aliases and the same overdue definition. It filters on SiteDefinition.SITEID, and values
	 * must hold a Long under SITEID. Unlike the account version, it has no "All" view.
	 */
	private Criteria getCriteriaForSite(Criteria theCrit, HashMap values, String viewName) throws Exception
	{
		Long siteID = (Long)values.get("SITEID");
		Criteria crit_account = new Criteria(Column.getColumn("SiteDefinition", "SITEID"),siteID,0);
		if (viewName.equals("Open_SITE")) {
    		Long opid = getStatusID("Open");
    		Criteria open_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),opid,0);
    		if (crit_account != null){
    			theCrit = open_c.and(crit_account);
    		}
    		else
    			theCrit = open_c;
        }

        else if (viewName.equals("Close_SITE")) {
        	Long cloid = getStatusID("Closed");
        	Criteria close_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),cloid,0);
        	if (crit_account != null){
        		theCrit = close_c.and(crit_account);
        	}
        	else
        		theCrit = close_c;
        }

        else if (viewName.equals("Onhold_SITE")) {
        	Long onholdid = getStatusID("Onhold");
        	Criteria onhold_c = new Criteria(Column.getColumn("WOS1", "STATUSID"),onholdid,0);
        	if (crit_account != null){
        		theCrit = onhold_c.and(crit_account);
        	}
        	else
        		theCrit = onhold_c;        		
        }

        else if (viewName.equals("Pending_SITE")) {
        	Criteria crit_open = getStatusCriteria("pending");
        	if (crit_account != null){
        		theCrit = crit_open.and(crit_account);
        	}
        	else
        		theCrit = crit_open;
        }

        else if (viewName.equals("Completed_SITE")) {
        	Criteria crit_comp = getStatusCriteria("closed");
        	if (crit_account != null){
        		theCrit = crit_comp.and(crit_account);
        	}
        	else
        		theCrit = crit_comp;
        }

        else if (viewName.equals("Overdue_SITE")) {
        	Criteria crit_open = getStatusCriteria("pending");
        	Criteria crit_overdue =  new Criteria(Column.getColumn("WOS1", "ISOVERDUE"), Boolean.TRUE, 0);
                Criteria crit_OD = crit_open.and(crit_overdue);
        	if (crit_account != null){
        		theCrit = crit_OD.and(crit_account);
        	}	
        	else
        		theCrit = crit_OD;
        }
		return theCrit;
	}
	
	/**
	 * Joins from the "wo" alias to SiteDefinition, whose alias is its table name so that
	 * getCriteriaForSite can refer to it. SDOrganization is joined with SITEID equal to ORG_ID,
	 * and its NAME is exposed as "Site".
	 */
	private SelectQueryImpl getSelectQueryForSite(SelectQueryImpl	woSqImpl)
	{
		String[] baseTableColumns15 = {"SITEID"};
		String[] referencedTableColumns15 = {"SITEID"};
		Join j1 = new Join("WorkOrder", "SiteDefinition", baseTableColumns15, referencedTableColumns15, "wo", "SiteDefinition", 1);
		woSqImpl.addJoin(j1);
        
		String[] baseTableColumns16 = {"SITEID"};
		String[] referencedTableColumns16 = {"ORG_ID"};
		Join j2 = new Join("SiteDefinition", "SDOrganization", baseTableColumns16, referencedTableColumns16, 1);
		woSqImpl.addJoin(j2);
        
		woSqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
		woSqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
		
		return woSqImpl;
	}
    
}
