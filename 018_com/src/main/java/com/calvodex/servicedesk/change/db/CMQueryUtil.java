package com.calvodex.servicedesk.change.db;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil
{
	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

	private static CMQueryUtil cmQUtil = null;
    private ResourcesUtil rUtil = null;
    private ProblemAndChangeUtil pcUtil = null;
    public static DataAccessUtil dataAccess = null;
    public static ChangeTemplateUtil chgTpltUtil = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    public static final String STRING_ZERO = "0";
    public static NotificationFactory notifFac = null;
	public static NotificationUtil nUtil = null;
	public static NotificationStringParser nParser = null;
	public static HdServiceDeskUtil hdUtil = null;
	private static WorkOrderUtil woUtil = null;
	private static RelationalAPI relApi = null;
	private static AttachmentUtil attachUtil =null; 
	
	public static final String APPROVEDID = "approvedId";
	public static final String REJECTEDID = "rejectedId";
    
    
	
	/**
	 * Stage name to its position in the workflow, 1 for Submission through 6 for Close.
	 * LinkedHashMap keeps iteration in that same order.
	 */
	public static final LinkedHashMap STAGEVSORDER = new LinkedHashMap();
	static
	{		
		STAGEVSORDER.put("Submission",new Long(1));
		STAGEVSORDER.put("Planning",new Long(2));
		STAGEVSORDER.put("Approval",new Long(3));
		STAGEVSORDER.put("Implementation",new Long(4));
		STAGEVSORDER.put("Review",new Long(5));
		STAGEVSORDER.put("Close",new Long(6));
	}
	
	/**
	 * Fills the static helper fields as well. They stay null until getInstance has created the
	 * instance once.
	 */
	private CMQueryUtil() throws Exception
	{
		rUtil = ResourcesUtil.getInstance();
		pcUtil = ProblemAndChangeUtil.getInstance();
		dataAccess=DataAccessUtil.getInstance();
		serviceDeskUtil = ServiceDeskUtil.getInstance();
		notifFac = NotificationFactory.getInstance();
		nUtil = NotificationUtil.getInstance();
		nParser = NotificationStringParser.getInstance();
		hdUtil = HdServiceDeskUtil.getInstance();
		relApi = RelationalAPI.getInstance();
		attachUtil = AttachmentUtil.getInstance();
		woUtil = WorkOrderUtil.getInstance();
	}

	/**
	 * Lazily creates the single shared instance on first call. Later calls return that same
	 * object.
	 */
	public static CMQueryUtil getInstance() throws Exception
	{
		logger.entering("CMQueryUtil","getInstance()");

		if (cmQUtil == null)
		{
			cmQUtil = new CMQueryUtil();
		}

		logger.exiting("CMQueryUtil","getInstance()");

		return cmQUtil;
	}
	

	/**
	 * This method returns the DataObject for change to SLA matching. 
	 * @param changeId
	 * @throws Exception
	 */
	public DataObject getChangeDOForSLAMatching(Long changeId) throws Exception
	{
		long start = System.currentTimeMillis();
		logger.log(Level.FINE, "ChangeManagementUtil.getChangeDOForSLAMatching() start :: changeId : ", changeId.longValue());
		DataObject dataObject = null;
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		sql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
		// Left join, so a change with no linked services is still returned, with just its
		// ChangeDetails row.
		sql.addJoin(new Join("ChangeDetails", "ChangeToService", new String[] { "CHANGEID" }, new String[] { "CHANGEID" }, Join.LEFT_JOIN));
				
		Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
		sql.setCriteria(crit);
		logger.log(Level.FINE, "ChangeManagementUtil.getChangeDOForSLAMatching() sql : "+RelationalAPI.getInstance().getSelectSQL(sql));
		dataObject = LookUpUtil.getPersistence().get(sql);
		long end = System.currentTimeMillis();
		logger.log(Level.FINE, "ChangeManagementUtil.getChangeDOForSLAMatching() end.time taken : " + (end - start));
		return dataObject;
	}

	public DataObject getChangeDOWithSiteRule(String changeId) throws Exception
	{
    	logger.entering("ChangeManagementUtil","getChangeDO",new Object[]{changeId});
    	long start = System.currentTimeMillis();
    	DataObject dataObject = null;
    	// The per-thread map caches loaded change DataObjects for the current thread, so repeated
    	// lookups in one thread run the queries only once. It is created here if absent, so the
    	// result below is always stored.
    	HashMap hMapLcl = ChangeManagementUtil.getInstance().thLocalRef.get();//No I18N
    	if(hMapLcl==null) 
    	{
    		hMapLcl = new HashMap();
    		ChangeManagementUtil.getInstance().thLocalRef.set(hMapLcl);
    	}
    	// The cache is used only when both keys are set. getBasicDO stores just "ChangeDetails",
    	// so a lighter DataObject cached there never stands in for the full one. The reverse does
    	// happen: after this method runs, getBasicDO returns this full DataObject.
    	if(hMapLcl.get("ChangeDetailsFull")!=null && hMapLcl.get("ChangeDetails")!=null)//No I18N 
    	{
    		dataObject = (DataObject)hMapLcl.get("ChangeDetailsFull");//No I18N
    	}
    	else
    	{
	    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
	    	sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
			sql.addSelectColumn(Column.getColumn("ChangeResolution","*"));
			sql.addSelectColumn(Column.getColumn("Change_Fields", "*"));
			sql.addSelectColumn(Column.getColumn("ChangeToDescription","*"));
			sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
			
			
			String[] pkCol = new String[] { "CHANGEID" };
			sql.addJoin(new Join("ChangeDetails", "ChangeResolution", pkCol, pkCol,Join.LEFT_JOIN));
			
			
			sql.addJoin(new Join("ChangeDetails", "Change_Fields", pkCol, pkCol,Join.LEFT_JOIN));

			sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol,Join.LEFT_JOIN));

			sql.addJoin(new Join("ChangeDetails", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"},"ChangeDetails","SiteDefinition",Join.LEFT_JOIN));//No I18N


			pcUtil.addAaaUserToSQL(sql, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
			
			pcUtil.addAaaUserToSQL(sql, "INITIATORID", "ChangeDetails", "ChangeRequester");
			pcUtil.addAaaUserToSQL(sql, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
			pcUtil.addSdUserToSQL(sql, "INITIATORID", "ChangeDetails", "SDUser");

			// changeId must parse as a long. A non-numeric value throws NumberFormatException
			// before any query runs.
			Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			sql.setCriteria(crit);
			logger.log(Level.FINE, "sql in getchangedo:::" + RelationalAPI.getInstance().getSelectSQL(sql));
			dataObject = LookUpUtil.getPersistence().get(sql);
			
			//Service Table merging
			SelectQuery serviceSql = new SelectQueryImpl(Table.getTable("ChangeToService"));
			serviceSql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
			Criteria serviceCrit =  new Criteria(Column.getColumn("ChangeToService", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			serviceSql.setCriteria(serviceCrit);
			
			final DataObject serviceDO = dataAccess.get(serviceSql);
			// Merging adds the ChangeToService rows to the main DataObject, so later code sees one
			// object holding every table.
			dataObject.merge(serviceDO);
			
			//Asset table detail merging
			SelectQuery assetSql = new SelectQueryImpl(Table.getTable("ChangeToAsset"));
			assetSql.addSelectColumn(Column.getColumn("ChangeToAsset", "*"));
			Criteria assetCrit =  new Criteria(Column.getColumn("ChangeToAsset", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			assetSql.setCriteria(assetCrit);
			
			final DataObject assetDO = dataAccess.get(assetSql);
			dataObject.merge(assetDO);
			
			//Attachment table merging
			SelectQuery attSql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));
			attSql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));
			Criteria attCrit1 =  new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			attSql.setCriteria(attCrit1);
			
			final DataObject attDO = dataAccess.get(attSql);
			dataObject.merge(attDO);
			
			// Collect the attachment ids, load their details with getSDeskAttachmentAsDO() and merge the DOs
			ArrayList<Long> attachmentIds = new ArrayList<Long>();
			
			// Collects attachment ids so their details can be loaded in one call. The list is
			// empty when the change has no attachments.
			for (Iterator<Row> attchIds = attDO.getRows("ChangeFileAttachment"); attchIds.hasNext();) { // No I18N
				Row data = attchIds.next();
				attachmentIds.add((Long) data.get("ATTACHMENTID")); // No I18N
			}
			
			DataObject sdeskDO = attachUtil.getSDeskAttachmentAsDO(attachmentIds);
			// Merged only when a DataObject came back.
			if (sdeskDO != null) {
				dataObject.merge(sdeskDO);
			}
			
			
			// Must run after the ChangeToAsset rows are merged in, or there would be nothing to
			// filter. Both cache entries below hold the site-filtered DataObject.
			applySiteRule(dataObject, changeId);
			hMapLcl.put("ChangeDetails", dataObject);//No I18N
			hMapLcl.put("ChangeDetailsFull", dataObject);//No I18N
    	}

		long end = System.currentTimeMillis();
    	logger.log(Level.FINEST,"Time Taken : getChangeDO : $0 ms",(end-start));
    	logger.exiting("ChangeManagementUtil","getChangeDO",new Object[]{changeId});
    	return dataObject;	
	}
	
	public DataObject getChangeDetailsTableDO(Long changeId) throws Exception 
	{	
		Criteria detCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
		// Loads only the ChangeDetails row, with no joined tables.
		return DataAccess.get("ChangeDetails", detCri);
	}
	
	public DataObject getBasicDO(String changeId) throws Exception
	{
		logger.entering("ChangeManagementUtil","getBasicDO",new Object[]{changeId});
		long start = System.currentTimeMillis();
		DataObject dataObject = null;

		HashMap hMapLcl = ChangeManagementUtil.getInstance().thLocalRef.get();//No I18N

		// Reuses whatever "ChangeDetails" entry this thread holds. That may be the full DataObject
		// cached by getChangeDOWithSiteRule.
		if(hMapLcl!=null && hMapLcl.get("ChangeDetails")!=null)//No I18N 
		{
			dataObject = (DataObject)hMapLcl.get("ChangeDetails");//No I18N
		}
		else
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
			sql.addSelectColumn(Column.getColumn("Change_Fields", "*"));
			sql.addSelectColumn(Column.getColumn("ChangeToService","*"));
			sql.addSelectColumn(Column.getColumn("ChangeToAsset","*"));
			sql.addSelectColumn(Column.getColumn("ChangeToDescription","*"));
			sql.addSelectColumn(Column.getColumn("ChangeApprovalDetails","*"));
			sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));

			String[] pkCol = new String[] { "CHANGEID" };
			sql.addJoin(new Join("ChangeDetails", "Change_Fields", pkCol, pkCol,Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "ChangeToAsset", pkCol, pkCol,Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "ChangeToService", pkCol, pkCol,Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol,Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "ChangeApprovalDetails", pkCol, pkCol,Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"},"ChangeDetails","SiteDefinition",Join.LEFT_JOIN));//No I18N

			pcUtil.addAaaUserToSQL(sql, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
			pcUtil.addAaaUserToSQL(sql, "INITIATORID", "ChangeDetails", "AaaUser");
			pcUtil.addAaaUserToSQL(sql, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
			// Attachment details are joined into this single query, unlike the separate merge in
			// getChangeDOWithSiteRule.
			pcUtil.addSDeskAttachmentToSQL(sql, "ChangeDetails", "ChangeFileAttachment","CHANGEID", "CHANGEID");//No I18N

			Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			sql.setCriteria(crit);
			dataObject = LookUpUtil.getPersistence().get(sql);
			// Site filtering runs before caching, so the cached entry never holds assets outside
			// the site list.
			applySiteRule(dataObject, changeId);
			if(hMapLcl==null) 
			{
				hMapLcl = new HashMap();
				ChangeManagementUtil.getInstance().thLocalRef.set(hMapLcl);
			}
			// Only "ChangeDetails" is stored, which leaves getChangeDOWithSiteRule to build and
			// cache its fuller DataObject.
			hMapLcl.put("ChangeDetails", dataObject);//No I18N
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST,"Time Taken : getBasicDO : $0 ms",(end-start));
		logger.exiting("ChangeManagementUtil","getBasicDO",new Object[]{changeId});
		return dataObject;	
	}
	
	/**
	 * The criteria is applied as given. Only ChangeDetails columns are selected.
	 */
	public DataObject getAllChangeDO(Criteria crit) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		sq.setCriteria(crit);
		DataObject changeDetails = DataAccessUtil.getInstance().get(sq);  
		
		return changeDetails;
	}
	
	/**
	 * Drops from the given DataObject every ChangeToAsset row whose ASSETID is not in the site
	 * asset list returned for this change. Rows are collected first and deleted after the loop, so
	 * the row iterator is not changed while it is being walked.
	 */
	private void applySiteRule(DataObject dataObject,String changeId) throws Exception {
		Vector userAssets = pcUtil.getSiteAssetsForTech(new Long(changeId), "Change","IN");
		Iterator temp = dataObject.getRows("ChangeToAsset");
		Row row = null;
		List<Row> deleteRowList = new ArrayList<Row>();
		while(temp.hasNext()){
			row = (Row)temp.next();
			Long assetId = (Long)row.get("ASSETID");
			if(!userAssets.contains(assetId)){
				deleteRowList.add(row);
			}
		}
		for (Row deleteRow : deleteRowList) {
			dataObject.deleteRow(deleteRow);
		}
	}
	

	public void deleteChanges(String[] changeIds) throws Exception
	{
		Criteria crit = null;

		// Builds one OR criteria across all ids so the delete runs as a single call. With an empty
		// array crit stays null and is passed to delete as null.
		for (int i = 0; i < changeIds.length; i++)
		{
			String changeId = changeIds[i];
			logger.log(Level.FINER, "deletchanges() changeid ::" + changeId);
			Criteria curr = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);

			if (crit == null)
			{
				crit = curr;
			}
			else
			{
				crit = crit.or(curr);
			}
		}
		rUtil.getPersistenceRemote().delete(crit);
	}

	public boolean deleteChange(Long changeId) throws Exception
	{

		logger.log(Level.FINER, "deletchange() changeid ::" + changeId);
		// Loading through getChangeDOWithSiteRule also fills this thread's change cache. cmQUtil
		// is set here, since an instance exists only through getInstance.
		DataObject dataObject = cmQUtil.getChangeDOWithSiteRule(changeId.toString());
		// Returns false, with nothing deleted or updated, when no change row exists for the id.
		if(dataObject.containsTable("ChangeDetails")){

			// The recent-items list is updated before the delete, and only when a current user id
			// is available.
			if(HdServiceDeskUtil.getInstance().getUserId()!=null){
				HdServiceDeskUtil.getInstance().updateRecentItemsList(changeId, "Change", HdServiceDeskUtil.getInstance().getUserId() );
			}
			rUtil.getPersistenceRemote().delete(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL));
			return true;			
		}
		return false;
		}


	public DataObject getChangeHistoryDO(Long changeId) throws Exception
	{
		logger.log(Level.FINER, "getChangeHistoryDO() changeid ::" + changeId);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		
		pcUtil.addHistoryToSQL(sql, "Change", "ChangeHistory", "CHANGEID");
		pcUtil.addHistoryDiffToSQL(sql, "ChangeHistory", "ChangeHistoryDiff", "HISTORYID");		
		
		sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL));
		DataObject dataObject = LookUpUtil.getPersistence().get(sql);
		logger.log(Level.FINER, "getChangeHistoryDO() dataObject ::" + dataObject);
		return dataObject;

	}


	public DataObject getChangeResolutionDO(Long changeId) throws Exception
	{
		logger.log(Level.FINER, "getChangeResolutionDO() changeid ::" + changeId);
    	long start = System.currentTimeMillis();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeResolution"));
		sql.addSelectColumn(Column.getColumn("ChangeResolution", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), changeId, QueryConstants.EQUAL));
    	long end = System.currentTimeMillis();
    	DataObject dataObject = LookUpUtil.getPersistence().get(sql);
    	logger.log(Level.FINER, "getChangeResolutionDO() dataobject ::" + dataObject);
    	logger.log(Level.FINER,"Time Taken : getResolutionDetails : $0 ms",(end-start));
		return dataObject;
	}
	public DataObject getOldStageDO() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("StageDefinition");
		// The stage list is cached under one key tied to the StageDefinition table. A miss reloads
		// it sorted by STAGEID ascending and stores it again.
		DataObject dataObject = (DataObject)CacheManager.getCacheRepository().getFromCache("OLDSTAGENAMES",tableNames ,true); 
		if(dataObject == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StageDefinition"));
			sql.addSelectColumn(Column.getColumn("StageDefinition", "*"));
			SortColumn sc = new SortColumn(Column.getColumn("StageDefinition","STAGEID"),true);
			sql.addSortColumn(sc);
			dataObject = LookUpUtil.getPersistence().get(sql); 
			CacheManager.getCacheRepository().addToCache("OLDSTAGENAMES", dataObject,tableNames );
		}
		logger.log(Level.FINER, "getOldStageDO() dataobject ::" + dataObject);
		return dataObject; 
	}

	/**
	 * Returns null when the stage id is not defined. The lookup matches on the key's type, so
	 * stageId must be a Long to equal the STAGEID values.
	 */
	public String getStageName(Long stageId) throws Exception
	{
		logger.log(Level.FINER, "getStageName() stageid ::" + stageId);
		DataObject dataObject = getOldStageDO();
		Iterator iter = dataObject.getRows("StageDefinition");
		HashMap statusMap = new HashMap();
		while(iter.hasNext())
		{
			Row row = (Row) iter.next();
			statusMap.put(row.get("STAGEID"), row.get("NAME"));
		}
		if(statusMap.containsKey(stageId))
		{
			logger.log(Level.FINER, "getStageName() stageName ::" + statusMap.get(stageId));
			return (String)statusMap.get(stageId);	
		}
		return null;
		
	}

	public DataObject getChangeCABUsersDO(Long changeId) throws Exception
	{
		logger.log(Level.FINER, "getChangeCABUsersDO() changeid ::" + changeId);
		SelectQueryImpl sql =  getChangeCABSql();
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		// Left join, so a CAB entry whose USERID has no AaaUser row is still listed.
		sql.addJoin(new Join("ChangeToCAB", "AaaUser",       
				new String[] {"USERID"},new String[] {"USER_ID"}, Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, QueryConstants.EQUAL));
		DataObject cabList = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINER, "getChangeCABUsersDO() dataobject ::" + cabList);
		return cabList;
	}
	/**
	 * Maps WFSTATUSID to STATUSNAME for one stage, keeping query row order. Results are cached per
	 * stageId against Change_StatusDefinition.
	 */
	public LinkedHashMap getStatusNameForStage(Long stageId) throws Exception
	{
		try
		{
			logger.log(Level.FINER, "getStatusNameForStage() stageid ::" + stageId);
			LinkedHashMap map = new LinkedHashMap();
			List tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");
			ReadOnlyMap data = (ReadOnlyMap)CacheUtil.getFromCache("STATUSLISTFORSTAGE",stageId,tableNames,true);
			if(data==null)
			{		
				SelectQueryImpl sql =  getStatusSQL();
				sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId,QueryConstants.EQUAL));
				DataObject dobj = dataAccess.get(sql);
				Iterator itr = dobj.getRows("Change_StatusDefinition");
				Row stRow = null;

				while(itr.hasNext()){
					stRow=(Row)itr.next();
					map.put(stRow.get("WFSTATUSID"),stRow.get("STATUSNAME"));
				}
				data = new ReadOnlyMap(map);
				CacheUtil.addToCache("STATUSLISTFORSTAGE",stageId,data,tableNames );
			}
			else
				map = new LinkedHashMap(data);
			logger.log(Level.FINER, "getStatusNameForStage() map :: "+map);
			return map;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The exception is printed and then rethrown, so callers still see the failure.
			throw e;
		}
	}
    

    


}
