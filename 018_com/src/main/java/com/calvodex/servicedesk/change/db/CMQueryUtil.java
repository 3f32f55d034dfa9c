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
import com.adventnet.ds.query.Range;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import java.util.TreeMap;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import java.util.Set;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import org.json.JSONObject;
import java.util.Map;
import com.adventnet.servicedesk.common.StringUtil;
import java.net.URLEncoder;
import com.calvodex.servicedesk.change.CMApproval;
import java.util.HashSet;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.util.Collections;
import com.adventnet.ds.query.DataSet;
import java.sql.Connection;
import org.json.JSONArray;
import java.util.Arrays;
import java.util.Date;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.servicedesk.change.form.ApprovalForm;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.ReviewForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.ListIterator;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.servicedesk.change.form.CloseForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectUtil;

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
    

    


	
	/**
	 * To get initial details of workflow
	 * 
	 * @param wfid
	 * @param stageid
	 * @param selectAll
	 * @return Treemap
	 * @throws Exception
	 */
    public TreeMap getWFConfigurationDetails(Long wfid,Long stageid,Boolean selectAll)throws Exception{
        try
        {
        logger.log(Level.FINER,"getWFConfigurationDetails() wfid ::"+wfid+"stageid ::"+stageid+"selectAll ::"+selectAll);
        List tableNames=new ArrayList();
        tableNames.add("Change_StatusDefinition");
        tableNames.add("ChangeWF_Actions");
        tableNames.add("RolesToNotify");
        tableNames.add("ChangeRoles");
        tableNames.add("Change_StageDefinition");
        TreeMap hash=new TreeMap(); 
        // The cache key is the workflow id plus the selectAll flag, so one cached model serves
        // every stage. Stage filtering happens per row further down, never in the query.
        String name=wfid+"_"+selectAll.toString();
        // The cached model is registered against these table names, so it is tied to changes in
        // those five tables.
        CVTableModel cvmodel=(CVTableModel)CacheUtil.getFromCache("CHANGEWORKFLOW_DETAILS",name,tableNames,true);
        if(cvmodel==null)
         {
        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
        sql.addJoin(new Join("Change_StatusDefinition", "ChangeWF_Actions", new String[] {"WFSTATUSID"}, new String[] {"CURRENTSTATUSID"}, Join.LEFT_JOIN));
        // RolesToNotify is joined twice under separate aliases, once for the current status and
        // once for the next. This keeps the two role lists in separate columns.
        sql.addJoin(new Join("ChangeWF_Actions", "RolesToNotify", new String[] {"CURRENTSTATUSID"}, new String[] {"STATUSID"},"ChangeWF_Actions","CurrentStatusNotifyid",Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeWF_Actions", "RolesToNotify", new String[] {"NEXTSTATUSID"}, new String[] {"STATUSID"},"ChangeWF_Actions","NextStatusNotifyid",Join.LEFT_JOIN));
        // Each alias gets its own ChangeRoles join, so CSrole names the current-status roles and
        // NSrole names the next-status roles.
        sql.addJoin(new Join("RolesToNotify", "ChangeRoles",new String[] {"ROLEID"},new String[] {"ID"},"CurrentStatusNotifyid","CSrole", Join.LEFT_JOIN));
        sql.addJoin(new Join("RolesToNotify", "ChangeRoles",new String[] {"ROLEID"},new String[] {"ID"},"NextStatusNotifyid","NSrole", Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeWF_Actions", "Change_StatusDefinition", new String[] {"CURRENTSTATUSID"}, new String[] {"WFSTATUSID"},"ChangeWF_Actions","CurrentStatusid",Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeWF_Actions", "Change_StatusDefinition", new String[] {"NEXTSTATUSID"}, new String[] {"WFSTATUSID"},"ChangeWF_Actions","NextStatusid",Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeWF_Actions", "Change_StageDefinition", new String[] {"NEXTSTAGEID"}, new String[] {"WFSTAGEID"},"ChangeWF_Actions","NextStageid",Join.LEFT_JOIN));
        sql.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[] {"WFSTAGEID"}, new String[] {"WFSTAGEID"},"Change_StatusDefinition","CurrentStageid",Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISDELETED","isdeleted"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ACTIONNAME","actionname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID","currentstatusid"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME","currentstatusname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION","isprominent"));
        sql.addSelectColumn(Column.getColumn("NextStatusid","WFSTATUSID",  "nextstatusid"));
        sql.addSelectColumn(Column.getColumn("NextStatusid", "STATUSDISPLAYNAME","nextstatusname"));
        sql.addSelectColumn(Column.getColumn("CurrentStageid","WFSTAGEID","currentstageid"));
        sql.addSelectColumn(Column.getColumn("CurrentStageid","DISPLAYNAME","currentstagename"));
        sql.addSelectColumn(Column.getColumn("NextStageid","WFSTAGEID",  "nextstageid"));
        sql.addSelectColumn(Column.getColumn("NextStageid", "DISPLAYNAME","nextstagename"));
        sql.addSelectColumn(Column.getColumn("CurrentStatusNotifyid",  "ROLESTONOTIFYID"));
        sql.addSelectColumn(Column.getColumn("ChangeWF_Actions", "WFID"));
        sql.addSelectColumn(Column.getColumn("ChangeWF_Actions",  "CURRENTSTATUSID"));
        sql.addSelectColumn(Column.getColumn("CSrole","ID","notify_currentstatusid"));
        sql.addSelectColumn(Column.getColumn("CSrole", "DISPLAYNAME","notify_currentstatusname"));
        sql.addSelectColumn(Column.getColumn("NSrole","ID",  "notify_nextstatusid"));
        sql.addSelectColumn(Column.getColumn("NSrole", "DISPLAYNAME","notify_nextstatusname"));
        // comparator 1 against null selects rows whose ACTIONNAME is set; 0 is equality
        Criteria cri=new Criteria(Column.getColumn("Change_StatusDefinition", "ACTIONNAME"), null,1);
        cri=cri.and(new Criteria(Column.getColumn("ChangeWF_Actions", "WFID"), wfid,0));
        if(!selectAll)
        {
          cri=cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false,0));
        }
        sql.setCriteria(cri);
        // Row order matters. The notify strings build up row by row, and the last row seen for a
        // status replaces earlier ones in the result.
        SortColumn sc=new SortColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"),true);
        sql.addSortColumn(sc);
        sql.setRange(new Range(1, 0));
        logger.log(Level.FINER," sql in wfdetails : "+RelationalAPI.getInstance().getSelectSQL(sql));
                cvmodel=HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
               CacheUtil.addToCache("CHANGEWORKFLOW_DETAILS",name,cvmodel,tableNames);
         }
        
        HashMap hp=new HashMap();
        hash=new TreeMap();
        TreeMap clone=new TreeMap();
        TreeMap hs1 = new TreeMap();
        TreeMap ctTempNotifyName=new TreeMap();
        TreeMap ntTempNotifyName=new TreeMap();
        TreeMap ctTempNotifyId=new TreeMap();
        TreeMap ntTempNotifyId=new TreeMap();
        for(int i=0;i<cvmodel.getRowCount();i++)
        {
        hs1=new TreeMap();
        hp=(HashMap)cvmodel.getRow(i);
        // When a stage is given, rows from other stages leave the row map empty. With no
        // currentstatusid they are never added to the result.
        if(stageid!=null){
        DataObject cvobj=cvmodel.getDataObjectForRow(new int[]{i});
        Row cvrow= cvobj.getRow("CurrentStageid");
        if(cvrow.get("WFSTAGEID").toString().equals(stageid.toString())){
            java.util.Set set=hp.keySet();
            Iterator itr=set.iterator();
             while(itr.hasNext())
            {
                 Object obj=itr.next();
                // Only keys containing a space are copied, and only the token after the first
                // space is kept. For example, "X currentstatusid" becomes "currentstatusid". Null
                // values are skipped, so absent columns leave no key in the row map.
                if(obj.toString().indexOf(" ")!=-1){
            String key[]=obj.toString().split(" ");
            String key1=key[1];
            String value=(String)hp.get(obj.toString());
          if(hp.get(obj)!=null){
            hs1.put(key1, hp.get(obj));
            }
            }
          }
        }
        }
        else{
        java.util.Set set=hp.keySet();
            Iterator itr=set.iterator();
             while(itr.hasNext())
            {
                 Object obj=itr.next(); 
                if(obj.toString().indexOf(" ")!=-1){
            String key[]=obj.toString().split(" ");
            String key1=key[1];
            String value=(String)hp.get(obj.toString());
            if(hp.get(obj)!=null){
            hs1.put(key1, hp.get(obj));
              }
        }
        }
            }
             // The role lists keep accumulating across rows for the same current status, because
             // one joined row exists per role. Names are joined with ", " and a name already
             // present in the text is not repeated. For example, rows naming A, B, A give "A, B".
             if((hs1.get("notify_currentstatusname")!=null)&&(hs1.get("currentstatusid")!=null)){
                String ctRoleName="";
                if(ctTempNotifyName.get(hs1.get("currentstatusid"))!=null){
                String onog= ctTempNotifyName.get(hs1.get("currentstatusid")).toString();
                String fuck1=hs1.get("notify_currentstatusname").toString();
                if(onog.equals(fuck1) || (onog.indexOf(fuck1)!=-1))
                    ctRoleName=onog;
                else{
                ctRoleName=onog+", "+fuck1;
                }
                }else{
                ctRoleName=(String) hs1.get("notify_currentstatusname");
                }
                // The running value is kept per status id, so each later row for that status
                // carries the full list so far.
                ctTempNotifyName.put(hs1.get("currentstatusid"), ctRoleName);
                hs1.put("notify_currentstatusname", ctRoleName);
            }
             if((hs1.get("notify_nextstatusname")!=null)&&(hs1.get("currentstatusid")!=null)){
                String ntRoleName="";
                if(ntTempNotifyName.get(hs1.get("currentstatusid"))!=null){
                String onog= ntTempNotifyName.get(hs1.get("currentstatusid")).toString();
                String fuck1=hs1.get("notify_nextstatusname").toString();
                if(onog.equals(fuck1)|| (onog.indexOf(fuck1)!=-1) )
                    ntRoleName=onog;
                
                
                else{
                ntRoleName=onog+", "+fuck1;
                }
                }else{
                ntRoleName=(String) hs1.get("notify_nextstatusname");
                }
                ntTempNotifyName.put(hs1.get("currentstatusid"), ntRoleName);
                hs1.put("notify_nextstatusname", ntRoleName);
            }
             // Ids accumulate the same way but are joined with "," and no space. For example, role
             // ids 3 then 5 give "3,5".
             if((hs1.get("notify_currentstatusid")!=null)&&(hs1.get("currentstatusid")!=null)){
                String ctRoleId="";
                if(ctTempNotifyId.get(hs1.get("currentstatusid"))!=null){
                String onog= ctTempNotifyId.get(hs1.get("currentstatusid")).toString();
                String fuck1=hs1.get("notify_currentstatusid").toString();
                if(onog.equals(fuck1)|| (onog.indexOf(fuck1)!=-1) )
                    ctRoleId=onog;
                else{
                String oinog= ctTempNotifyId.get(hs1.get("currentstatusid")).toString();
                ctRoleId=oinog+","+fuck1;  
                }
                }else{
                ctRoleId=hs1.get("notify_currentstatusid").toString();
                }
                ctTempNotifyId.put(hs1.get("currentstatusid"), ctRoleId);
                hs1.put("notify_currentstatusid", ctRoleId);
            }
            if((hs1.get("notify_nextstatusid")!=null)&&(hs1.get("currentstatusid")!=null)){
                String ntRoleId="";
                if(ntTempNotifyId.get(hs1.get("currentstatusid"))!=null){
                String onog= ntTempNotifyId.get(hs1.get("currentstatusid")).toString();
                String fuck1=hs1.get("notify_nextstatusid").toString();
                if(onog.equals(fuck1)|| (onog.indexOf(fuck1)!=-1) )
                    ntRoleId=onog;
                else{
                String oinog= ntTempNotifyId.get(hs1.get("currentstatusid")).toString();
                ntRoleId=oinog+","+fuck1;  
                }
                }else{
                ntRoleId=hs1.get("notify_nextstatusid").toString();
                }
                ntTempNotifyId.put(hs1.get("currentstatusid"), ntRoleId);

                hs1.put("notify_nextstatusid", ntRoleId);
            }
       
        clone=(TreeMap)hs1.clone();
        // Rows without a current status id are dropped. When a status has several rows, the last
        // one wins, and it holds the complete accumulated lists.
        if(hs1.get("currentstatusid")!=null){
        Long statusid=(Long)hs1.get("currentstatusid");
            hash.put(statusid, hs1);
           }
        }
        logger.log(Level.FINER,"getWFConfigurationDetails() hash ::"+hash);
        return hash;
        }
        catch(Exception e)
        {
            // The exception is printed and then rethrown unchanged.
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * To updatestage and status
     * 
     * @param changeID
     * @param statusID
     * @param stageID
     * @param userID
     * @throws Exception
     */
    public void updateStageStatusDetails(String changeID,String statusID,String stageID,Long userID) throws Exception{
        
        logger.log(Level.FINER,"updatestagestatusdetails() changeid ::"+changeID+"statusid ::"+statusID+"stageID ::"+stageID+"userid ::"+userID);
        // The string ids are converted with new Long, which throws NumberFormatException for null
        // or non-numeric input before anything is changed.
        Long changeIDL= new Long(changeID);
        Long statusIDL= new Long(statusID);
        Long stageIDL= new Long(stageID);
        // The completed and canceled statuses of the Close stage are looked up by name. Both mark
        // the change as finished.
        Long compStId=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
        Long cnclStId=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
        // The change is read from the thread-local copy, and the updated copy is put back after
        // saving. This lets later calls in the same thread see the new stage and status.
        DataObject dobj=ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIDL);
        Row detRow = dobj.getRow("ChangeDetails");
        Object prevStValue = detRow.get("WFSTATUSID");
        Object prevSgValue = detRow.get("WFSTAGEID");
        Object prevCompTime = detRow.get("COMPLETEDTIME");
        Object curCompTime = null;
        boolean isCompTimeUpdated=false;
        detRow.set("WFSTATUSID", statusIDL);
        detRow.set("WFSTAGEID", stageIDL);
        // Approval details are updated after the new status and stage are set on the row, so they
        // see the new values.
        ChangeManagementUtil.getInstance().updateApprovalDetails(dobj,detRow,false);
        // Entering a finished status stamps COMPLETEDTIME with the current epoch milliseconds.
        // Leaving a finished status resets it to 0.
        if(statusIDL.equals(compStId)||statusIDL.equals(cnclStId)){
            curCompTime = System.currentTimeMillis();
            detRow.set("COMPLETEDTIME", curCompTime);
            isCompTimeUpdated=true;
        }
        else{
            if(prevStValue.equals(compStId)||prevStValue.equals(cnclStId)){
                curCompTime = 0L;
                detRow.set("COMPLETEDTIME", curCompTime);
                isCompTimeUpdated=true;
            }
        }
        // The row change is recorded on the data object before the object is sent for persistence.
        dobj.updateRow(detRow);
        logger.log(Level.FINER,"updateStagestatusdetails() changedo ::"+dobj);
        DataObject updatedDO=rUtil.getPersistenceRemote().update(dobj);
        ChangeManagementUtil.getInstance().setChangeDetailsInThreadLocal(updatedDO, changeIDL);
        //Adding history details
        if(prevSgValue!=null && !prevSgValue.toString().equals(stageID)) {
            DataObject sgHistoryDO=rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow= ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
            Object hisId=historyRow.get("HISTORYID");
            sgHistoryDO.addRow(historyRow);
            if(prevSgValue != null || stageID != null) {
                if(prevSgValue == null && stageID != null) {
                    sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","",stageID,"Change"));
                }
                else if(prevSgValue != null && stageID == null){
                    sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID",prevSgValue.toString(),"","Change"));
                }
                else {
                    sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID",prevSgValue.toString(),stageID,"Change"));
                }
            }
            logger.log(Level.FINER,"updateStagestatusdetails() stagedo ::"+sgHistoryDO);
            rUtil.getPersistenceRemote().add(sgHistoryDO);
        }
        // A status history entry follows the same rule as the stage entry, in its own history row.
        if(prevStValue!=null && !prevStValue.toString().equals(statusID)) {
            DataObject stHistoryDO=rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow= ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
            Object hisId = historyRow.get("HISTORYID");
            stHistoryDO.addRow(historyRow);
            if(prevStValue != null || statusID != null) {
                if(prevStValue == null && statusID != null) {
                    stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","",statusID,"Change"));
                }
                else if(prevStValue != null && statusID == null){
                    stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID",prevStValue.toString(),"","Change"));
                }
                else {
                    stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID",prevStValue.toString(),statusID,"Change"));
                }
            }
            logger.log(Level.FINER,"updateStagestatusdetails() statusdo ::"+stHistoryDO);
            rUtil.getPersistenceRemote().add(stHistoryDO);
        }
        
        // A completion-time entry is written only when the time was set above and differs from the
        // stored value. For example, a stored 0 that is reset to 0 adds no entry.
        if(isCompTimeUpdated && (prevCompTime == null || !prevCompTime.equals(curCompTime))){
            DataObject stHistoryDO=rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow= ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
            Object hisId = historyRow.get("HISTORYID");
            stHistoryDO.addRow(historyRow);
            if(prevCompTime == null && curCompTime != null) {
                stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"COMPLETEDTIME","",curCompTime.toString(),"Change"));
            }
            else {
                stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"COMPLETEDTIME",prevCompTime.toString(),curCompTime.toString(),"Change"));
            }
            logger.log(Level.FINER,"updateStagestatusdetails() completedtimedo ::"+stHistoryDO);
            rUtil.getPersistenceRemote().add(stHistoryDO);
        }
        
        // On completion or cancellation, the change's services and assets go to updateCMDB under
        // the "Nochange" key, together with the previous and new status ids.
        if(statusIDL.equals(compStId)||statusIDL.equals(cnclStId)){
         ArrayList serList = new ArrayList();  //No I18N
            ArrayList assList = new ArrayList();  //No I18N
            getServicesAssetsList(changeIDL, serList, assList); 
            HashMap serviceDiffMap=new HashMap(); //No I18N
            HashMap assetDiffMap=new HashMap(); //No I18N
            serviceDiffMap.put("Nochange", serList);
            assetDiffMap.put("Nochange", assList);
            CMSubmission.getInstance().updateCMDB((Long)prevStValue,statusIDL,serviceDiffMap,assetDiffMap);
        }
    }
    /**
     * To insert comments in change
     * @param changeID
     * @param stageID
     * @param statusID
     * @param userID
     * @param comments
     */
    public void updateStatusComments(String changeID,
    		String stageID,String statusID,String userID,String comments) throws Exception{
    	
    	// Any failure is printed and swallowed, including a non-numeric id, so callers never
    	// receive an exception from this method.
    	try {
    		logger.log(Level.FINER,"updatestatuscomments() changeid ::"+changeID+"stageid ::"+stageID+"userid ::"+userID+"comments ::"+comments);
        Long changeIDL= new Long(changeID);
        Long statusIDL= new Long(statusID); 
        Long stageIDL= new Long(stageID);
        Long userIDL=new Long(userID);
        DataObject commentsDO=rUtil.getPersistenceRemote().constructDataObject();
        Row commentsRow=new Row("ChangeStatusComments");
        commentsRow.set("CHANGEID",changeIDL);
        commentsRow.set("WFSTAGEID", stageIDL);
        commentsRow.set("WFSTATUSID", statusIDL);
        commentsRow.set("COMMENTS", comments);
        // COMMENTEDON is the current time in epoch milliseconds.
        commentsRow.set("COMMENTEDON", System.currentTimeMillis());
        commentsRow.set("COMMENTEDBY", userIDL);
        commentsDO.addRow(commentsRow);
        logger.log(Level.FINER,"updatestatuscomments() commentsrow ::"+commentsRow);
        rUtil.add(commentsDO);
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * <p> It will give details about a status.</p>
     *
     */
    public CVTableModel getStageStatusModel() throws Exception{

        List tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        tableNames.add("ChangeWF_Actions");
        tableNames.add("RolesToNotify");
        tableNames.add("ChangeRoles");
        tableNames.add("Change_StageDefinition");
        // The model is cached under ALLSTAGEVSSTATUS_DETAILS together with the five tables it
        // reads. A cache hit skips the query below entirely.
        CVTableModel cvmodel = (CVTableModel)CacheUtil.getFromCache("ALLSTAGEVSSTATUS_DETAILS", tableNames, true);
        if(cvmodel == null)
        {
        SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("Change_StatusDefinition") );
        sql.addJoin(new Join("Change_StatusDefinition", "ChangeWF_Actions", new String[] { "WFSTATUSID" },new String[]{"CURRENTSTATUSID" }, 1));
        sql.addJoin(new Join("Change_StatusDefinition", "RolesToNotify", new String[] { "WFSTATUSID" },new String[]{"STATUSID" }, 1));
        sql.addJoin(new Join("RolesToNotify", "ChangeRoles", new String[] { "ROLEID" },new String[]{"ID" }, 1));
        sql.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[] { "WFSTAGEID" },new String[]{"WFSTAGEID" }, 1));

        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISDELETED","isdeleted"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ACTIONNAME","actionname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID","currentstatusid"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSNAME","currentstatusname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME","currentstatusdispname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION","isprominent"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "NOTIFICATIONCONTENTID","notifyid"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "DESCRIPTION","description"));
        sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID","currentstageid"));
        sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME","currentstagename"));
        sql.addSelectColumn(Column.getColumn("RolesToNotify", "ROLESTONOTIFYID"));
        sql.addSelectColumn(Column.getColumn("ChangeRoles", "ID","notify_currentstatusid"));
        sql.addSelectColumn(Column.getColumn("ChangeRoles", "DISPLAYNAME","notify_currentstatusname"));


        // This ascending sort keeps all rows of one status next to each other.
        // getAllStageVsStatusDetails depends on that order to merge the notified roles of a
        // status.
        SortColumn sc = new SortColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"),true);
        sql.addSortColumn(sc);
        sql.setRange(new Range(1,0));

        cvmodel = HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
        logger.log(Level.FINER,"getStagestatusmodel() sql info ::"+RelationalAPI.getInstance().getSelectSQL(sql));
             // The model is added to the cache only after a fresh query. Later calls return this
             // same instance until the cache entry is rebuilt.
             CacheUtil.addToCache("ALLSTAGEVSSTATUS_DETAILS",cvmodel,tableNames);
        }
       return cvmodel;

    }

    public TreeMap getAllStageVsStatusDetails() throws Exception
    {
        try{
        TreeMap hash=new TreeMap();
        CVTableModel cvmodel = cmQUtil.getStageStatusModel();
        HashMap hp = new HashMap();
        TreeMap clone1 = new TreeMap();
        TreeMap innerHash = new TreeMap();
        for(int i=0; i< cvmodel.getRowCount();i++)
        {
             innerHash = new TreeMap();
            hp = (HashMap)cvmodel.getRow(i);
            Set set = hp.keySet();
            Iterator itr=set.iterator();

            while(itr.hasNext())
            {
                Object obj = itr.next();
                // Only keys that contain a space are copied, and the part after the first space
                // becomes the key. These are the names that the merge and key-building code below
                // read, such as "currentstatusid" and "notify_currentstatusname". A null or blank
                // value is stored as "".
                if(obj.toString().indexOf(" ")!=-1){
                    String[] key = obj.toString().split(" ");
                    String key1 = key[1];
                    String value = (String)hp.get(obj.toString());
                    if(hp.get(obj)!=null && !hp.get(obj).toString().trim().equals(""))
                    {
                        innerHash.put(key1, hp.get(obj));
                    }
                    else
                    {
                        innerHash.put(key1, "");
                    }
                }
            }
            // Rows come sorted by WFSTATUSID, and one status can have several rows because of the
            // RolesToNotify join. A row is merged only into the row directly before it, so the
            // sort in getStageStatusModel must stay for the merge to work.
            if(innerHash.get("currentstatusid")!=null && clone1.get("currentstatusid")!=null && innerHash.get("currentstatusid").equals(clone1.get("currentstatusid")))
            {
                String ctrolename = "";
                // Role names are joined with ", " and role ids with a plain ",". A value is added
                // only when the accumulated string does not already contain it as a substring.
                if(innerHash.get("notify_currentstatusname")!=null && !clone1.get("notify_currentstatusname").equals(innerHash.get("notify_currentstatusname")))
                {
                    String cc=(String)clone1.get("notify_currentstatusname");
                    String hh=innerHash.get("notify_currentstatusname").toString();
                    if(cc.indexOf(hh) == -1){
                     ctrolename=(String)clone1.get("notify_currentstatusname")+","+" "+(String)innerHash.get("notify_currentstatusname");
                    }
                    else{
                     ctrolename=(String)clone1.get("notify_currentstatusname");
                     }
                }
                else
                {
                 ctrolename=(String)clone1.get("notify_currentstatusname");
                }
                    innerHash.put("notify_currentstatusname", ctrolename);

                    String ctroleid = "";
                    if(innerHash.get("notify_currentstatusid")!=null && !(clone1.get("notify_currentstatusid").toString()).equals(innerHash.get("notify_currentstatusid").toString()))
                    {
                        String cc =clone1.get("notify_currentstatusid").toString();
                        String hh = innerHash.get("notify_currentstatusid").toString();
                        if(cc.indexOf(hh) == -1){
                            ctroleid=(clone1.get("notify_currentstatusid").toString())+","+(innerHash.get("notify_currentstatusid").toString());
                             }
                        else{
                            ctroleid=(clone1.get("notify_currentstatusid").toString());
                        }
                    }
                    else if(clone1.get("notify_currentstatusid")!=null)
                    {
                        ctroleid=(clone1.get("notify_currentstatusid").toString());

                    }
                    innerHash.put("notify_currentstatusid", ctroleid);
            }
            // The previous row is kept as its merged copy, not the raw row, so role names and ids
            // build up across all rows of one status. For example, roles A, B and C give "A, B,
            // C".
            clone1 = (TreeMap)innerHash.clone();
            Long statusid = (Long)innerHash.get("currentstatusid");
            // The key is "<stageid>_<statusid>", for example "3_12". Each later row of the same
            // status overwrites the entry under this key, so the last row holds every role merged
            // so far. Every row needs a non-null currentstageid and a currentstatusid that is a
            // Long.
            String key = innerHash.get("currentstageid").toString()+"_"+statusid.toString();
            hash.put(key, innerHash);
            }
        logger.log(Level.FINER, "Treemap in getAllStageVsStatusDetails:"+hash);
        return hash;
      }
      catch(Exception e)
      {
          e.printStackTrace();
          throw e;
      }
    }

    public DataObject getStageStatusModelforutil()throws Exception{
    try{
     ArrayList tableNames = new ArrayList();
        tableNames.add("Change_StageDefinition");
        tableNames.add("Change_StatusDefinition");
        DataObject stageStatDO = null;
        stageStatDO = (DataObject) CacheUtil.getFromCache("STAGE_STATUS_MODEL", tableNames, true);
             if(stageStatDO == null)
             {
                SelectQuery stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
	        Join join1= new Join("Change_StageDefinition", "Change_StatusDefinition", new String[]{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, 2);
		stageSQL.addJoin(join1);

		stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
		stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
		// Only stages and statuses whose ISDELETED is false are loaded, and the result is cached
		// under STAGE_STATUS_MODEL.
		Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition","ISDELETED") , Boolean.FALSE, 0);
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), Boolean.FALSE, 0));
                stageSQL.setCriteria(cri);
                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
                CacheUtil.addToCache("STAGE_STATUS_MODEL", stageStatDO,tableNames);
            }
             logger.log(Level.FINER, "do in stagestatusmodel for util::"+stageStatDO);
             return stageStatDO;
   }
   catch(Exception e){
   e.printStackTrace();
   throw e;
   }
   }

     public HashMap getStageStatusDetailsforBuffer(Long wfID)throws Exception{
     try{
     logger.log(Level.FINER, "getstagestatusdetailsforbuffer() wfid::"+wfID);
     DataObject dobj=getStageStatusModelforutil();
          // Insertion order is kept. Each stage entry "stage_<id>" maps to the stage display name
          // and is followed by its statuses, keyed "<stageid>,<statusid>". For example, "stage_2"
          // comes first, then "2,7" mapping to the status display name.
          HashMap map=new LinkedHashMap();
     String statusid="";
     String stageid="";
     String statusname="";
     String stagename="";
     String id="";
     String name="";
     String stageId="";
     Iterator stageItr=dobj.getRows("Change_StageDefinition");
     while(stageItr.hasNext()){
     Row stageRow=(Row)stageItr.next();
      stageid=stageRow.get("WFSTAGEID").toString();
      stagename=stageRow.get("DISPLAYNAME").toString();
     Criteria crit=new Criteria(Column.getColumn("Change_StatusDefinition","WFSTAGEID"),stageid,0);
      stageId="stage_"+stageid;
      // Each stage key is added only once, so its first position in the map is kept.
      if(map.get(stageId)== null ){
       map.put(stageId, stagename);

      }
     Iterator statusItr=dobj.getRows("Change_StatusDefinition", crit);
     while(statusItr.hasNext()){
     Row statusRow=(Row)statusItr.next();
     statusid=statusRow.get("WFSTATUSID").toString();
     statusname=statusRow.get("STATUSDISPLAYNAME").toString();
     id=stageid+","+statusid;
     name=statusname;
     map.put(id, name);
         
     }
     }

   logger.log(Level.FINER, "map in stagestatus details buffer: "+map);
   return map;

     }
     catch(Exception e){
     e.printStackTrace();
     throw e;

     }
     }

    /**
     * <p> It will add a new CAB Details.</p>
     * @param keyVals the keyVals will hold a information for CAB Details.
     */

    public DataObject addCABInfo(HashMap keyVals ) throws Exception {
        logger.log(Level.FINER,"addcabinfo() keyvals ::"+keyVals);
                long start = System.currentTimeMillis();
                StringBuffer cabBuf = new StringBuffer();
                DataObject cabDO = rUtil.getPersistenceRemote().constructDataObject();
                String name  = (String)keyVals.get("NAME");
                String desc = (String)keyVals.get("DESCRIPTION");
                String accId = (String) keyVals.get("accId");
                Long accIdL = null;
                if(accId!=null){
                    accIdL = new Long(accId);
                }
                // CABUSERS must be a non-null array. Each entry must parse as a Long, or the
                // method throws before anything is added.
                String[] users = (String [])((String[])(String[])keyVals.get("CABUSERS"));
                Row cabRow = new Row("CABDefinition");
                cabRow.set("NAME", name);
                cabRow.set("DESCRIPTION", desc);
                // This becomes the system log text, for example "Adding CAB \nName: X,
                // Description: Y, CAB Members ID: 4, 9".
                cabBuf.append("Adding CAB \n");
                cabBuf.append("Name: "+name);
                cabBuf.append(", Description: "+desc);

                cabDO.addRow(cabRow);

                cabBuf.append(", CAB Members ID: ");
                for(int i=0;i<users.length;i++) {
                    Row memberRow = new Row("CABMembers");
                    // Each member row takes the CABID value the CAB row holds at this point. The
                    // CAB and its members are then persisted together in one DataObject.
                    memberRow.set("CABID", cabRow.get("CABID"));
                    memberRow.set("USERID", new Long(users[i]));
                    if(i==0){
                        cabBuf.append(users[i]);
                    }
                    else {
                       cabBuf.append(", "+users[i]);
                    }
                    cabDO.addRow(memberRow);
                }
                cabDO = rUtil.add(cabDO);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","CAB",cabBuf.toString(),"", 2, 1);
                long end = System.currentTimeMillis();
                logger.log(Level.FINER,"addcabinfo() dataobject ::"+cabDO);
                logger.log(Level.FINEST,"Time Taken : addCAB : $0 ms", new Object[]{Long.valueOf(end - start)});
                return cabDO;
    }

    /**
     * <p> It will update a CAB Details.</p>
     * @param keyVals the keyVals will hold a information for CAB Details.
     */

    public DataObject updateCABInfo(HashMap keyVals ) throws Exception {
        logger.log(Level.FINER,"updatecabinfo() keyvals ::"+keyVals);
                long start = System.currentTimeMillis();
                String name  = (String)keyVals.get("NAME");
                String desc = (String)keyVals.get("DESCRIPTION");
                String accId = (String) keyVals.get("accId");
                Long accIdL = null;
                if(accId!=null){
                    accIdL = new Long(accId);
                }
                String[] users = (String [])((String[])(String[])keyVals.get("CABUSERS"));
                Long cabId = new Long((String)keyVals.get("CABID"));
                StringBuffer cabBuf = new StringBuffer();

                // Members are replaced, not merged. Every existing member row for this CAB is
                // deleted before the submitted list is added back.
                Criteria crit = new Criteria(Column.getColumn("CABMembers", "CABID"), cabId, 0);
                rUtil.getPersistenceRemote().delete(crit);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABDefinition"));
                sql.addSelectColumn(Column.getColumn("CABDefinition", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("CABDefinition","CABID"), cabId, 0));
                DataObject cabDO = DataAccessUtil.getInstance().get(sql);
                Row cabRow = cabDO.getRow("CABDefinition");
                ServiceDeskUtil.getInstance();
                // ORGID is written only under an MSP license. It is set to null when the request
                // has no accId.
                if(ServiceDeskUtil.isMSPLicense()){
                    cabRow.set("ORGID", accIdL);
                }
                cabRow.set("NAME", name);
                cabRow.set("DESCRIPTION", desc);
                cabBuf.append("Updating CAB \n");
                cabBuf.append("Name: "+name);
                cabBuf.append(", Description: "+desc);
                cabDO.updateRow(cabRow);
                cabBuf.append(", CAB Members ID: ");
                for(int i=0;i<users.length;i++) {
                    Row memberRow = new Row("CABMembers");
                    memberRow.set("CABID", cabRow.get("CABID"));
                    memberRow.set("USERID", new Long(users[i]));
                    if(i==0){
                        cabBuf.append(users[i]);
                    }
                    else {
                       cabBuf.append(", "+users[i]);
                    }
                    cabDO.addRow(memberRow);
                }
                cabDO = rUtil.update(cabDO);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","CAB",cabBuf.toString(),"",2, 2);
                long end = System.currentTimeMillis();
                logger.log(Level.FINER,"updatecabinfo() do ::"+cabDO);
                logger.log(Level.FINEST,"Time Taken : updateCAB : $0 ms", new Object[]{Long.valueOf(end - start)});
                return cabDO;
    }
       public Long getMyOpenChangesCount(Long userId) throws Exception
            {
        logger.log(Level.FINER,"getmyopenchangescount() userid ::"+userId);
        SelectQueryImpl sql = new SelectQueryImpl( Table.getTable("ChangeDetails") );
        Column col= Column.getColumn("ChangeDetails", "CHANGEID" );
        sql.addSelectColumn(col.count());
        // Counts the CHANGEID values of this technician's changes, filtered against the stage id
        // looked up for "Completed". The count query returns a single cell, read at row 0, column
        // 0.
        Criteria stCrit = new Criteria(Column.getColumn("ChangeDetails","STAGEID"),SDUtil.getStageID("Completed"),1);
        Criteria userCrit = new Criteria(Column.getColumn("ChangeDetails","TECHNICIANID"),userId,0);
        sql.setCriteria(stCrit.and(userCrit));
        CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
        logger.log(Level.FINER,"getmyopenchangescount() sql ::"+RelationalAPI.getInstance().getSelectSQL(sql));
        return (Long)impl.getValueAt(0,0);
        }

        public SelectQueryImpl getReasonForChangeSQL() throws Exception
    {
        // A new query is built on every call, so callers can set their own criteria without
        // affecting other callers.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReasonForChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ReasonForChangeDetails", "*"));
        return sql;
    }

      public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception{
          try{
        List tableNames=new ArrayList();
        tableNames.add("ReasonForChangeDetails");
        ReadOnlyMap data = (ReadOnlyMap)CacheUtil.getFromCache("ALL_REASONFORCHANGE_DETAILS",tableNames,true);
        if(data==null){
        HashMap hp = new HashMap();
        SelectQueryImpl sql = getReasonForChangeSQL();
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        Iterator iter = dobj.getRows("ReasonForChangeDetails");
        while(iter.hasNext())
        {
            Row row = (Row)iter.next();
            // The map goes from reason ID to NAME and includes deleted reasons.
            // getActiveReasonForChangeDetails falls back to it for a reason that is no longer
            // active.
            hp.put((Long)row.get("ID"), (String)row.get("NAME"));
        }
        data = new ReadOnlyMap(hp);
        CacheUtil.addToCache("ALL_REASONFORCHANGE_DETAILS",data,tableNames);
        }
        logger.log(Level.FINER, "data in getall reasonfor changedetails:"+data);
        return data;
    }
    catch(Exception e)
    {
        e.printStackTrace();
        throw e;
    }
    }


    public ReadOnlyMap<Long, String> getActiveReasonForChangeDetails(Long reasonID) throws Exception{
        try{
            logger.log(Level.FINER,"getactivereasonforchangedetails() reasonid ::"+reasonID);
            HashMap hp  = new HashMap();
            List tableNames=new ArrayList();
            tableNames.add("ReasonForChangeDetails");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_REASONFORCHANGE_DETAILS",tableNames,true);
            if(data == null){
                SelectQueryImpl sql=getReasonForChangeSQL();
                // Only reasons that are not deleted go into the active cache entry.
                Criteria crit = new Criteria(Column.getColumn("ReasonForChangeDetails", "ISDELETED"),Boolean.FALSE,0);
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dObj.getRows("ReasonForChangeDetails");
                while(iter.hasNext())
                {
                    Row row = (Row)iter.next();
                    hp.put((Long)row.get("ID"), (String)row.get("NAME"));
                }
                data = new ReadOnlyMap(hp);
                CacheUtil.addToCache("ACTIVE_REASONFORCHANGE_DETAILS", data, tableNames);
            }
            //To avoid to add reason as empty. when the selected reason is deleted by admin add the already selected reason manually.
            hp = new HashMap(data);
            // When reasonID is null or still active, the cached map itself is returned.
            if(reasonID != null && hp.get(reasonID) == null){
                ReadOnlyMap fullMap = getAllReasonForChangeDetails();
                hp.put(reasonID,fullMap.get(reasonID));
                data = new ReadOnlyMap(hp);
            }
            logger.log(Level.FINER, "data in get active reason for changedetails:"+data);
            return data;
        }
        catch(Exception e)
        {
           e.printStackTrace();
           throw e;
        }
    }

    public SelectQueryImpl getStageSQL() throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
        sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
        // Stages are sorted ascending by WFSTAGEID.
        sql.addSortColumn(new SortColumn(Column.getColumn("Change_StageDefinition","WFSTAGEID"),true));
        return sql;
    }

    public ReadOnlyMap getAllStageDefinition() throws Exception{
    try{
    ArrayList tableNames = new ArrayList();
    tableNames.add("Change_StageDefinition");
    ReadOnlyMap stageMap = (ReadOnlyMap)CacheUtil.getFromCache("ALLSTAGEID_DISPNAME_MAP",tableNames,true);
        if(stageMap == null)
        {
            LinkedHashMap map = new LinkedHashMap();
           SelectQueryImpl sql = getStageSQL();
           DataObject stageDO = dataAccess.get(sql);
           // The map follows the key order of STAGEVSORDER, not the WFSTAGEID sort of the query.
           // Each key is matched against the stage NAME column.
           Iterator stageIterator= STAGEVSORDER.keySet().iterator();
           while(stageIterator.hasNext())
           {
               Criteria crit=new Criteria(new Column("Change_StageDefinition","NAME"),stageIterator.next(),2);
               Row stageRow = stageDO.getRow("Change_StageDefinition", crit);
               map.put(stageRow.get("WFSTAGEID"),stageRow.get("DISPLAYNAME"));
           }
           // The read-only map is what gets cached and returned, so every caller shares one
           // instance until the cache entry is rebuilt.
           stageMap = new ReadOnlyMap(map);
           CacheUtil.addToCache("ALLSTAGEID_DISPNAME_MAP",stageMap,tableNames);

        }
        logger.log(Level.FINER, "map in getstagedetails:"+stageMap);
        return stageMap;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw e;
    }
  }



public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception 
{
	try{
		TreeMap map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("Change_StageDefinition");
		// The cache entry is registered against Change_StageDefinition and rebuilt from the
		// database whenever the lookup returns null.
		ReadOnlyMap data=(ReadOnlyMap)CacheUtil.getFromCache("ACTIVESTAGEID_DISPNAME_MAP",tableNames,true);
	
		if(data==null)
		{
			SelectQueryImpl sql = getStageSQL();
			Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
			sql.setCriteria(cri);
			DataObject stageDO = dataAccess.get(sql);
			Iterator stageItr = stageDO.getRows("Change_StageDefinition");
			while(stageItr.hasNext()){
				Row stageRow = (Row)stageItr.next();
				map.put(stageRow.get("WFSTAGEID"),stageRow.get("DISPLAYNAME"));
			}
			data=new ReadOnlyMap(map);
			CacheUtil.addToCache("ACTIVESTAGEID_DISPNAME_MAP",data,tableNames);
		}
		//data can't be modified as it holds reference to cache object. So create a temp map and work on it.
		map = new TreeMap(data);
		// A requested stage that is missing from the active set is added to the copy only, so the
		// cached active map never gains it. If the ID is not among all stages either, it is still
		// added with a null display name.
		if(stageID!=null && map.get(stageID)==null){
			ReadOnlyMap fullMap = getAllStageDefinition();
			map.put(stageID , fullMap.get(stageID)); //it will add only that particular requested stage, even if it is not active
			data = new ReadOnlyMap(map);
		}
		
		logger.log(Level.FINER,"active stage map::"+data);
		
		return data;
	}
	catch(Exception e){
		e.printStackTrace();
		throw e;
	}
}

//workflow definition

 public SelectQueryImpl getWorkflowSQL () throws Exception 
	{
	
	SelectQueryImpl sq =new SelectQueryImpl(Table.getTable("ChangeWF_Definition"));
	sq.addSelectColumn(Column.getColumn("ChangeWF_Definition","*"));
	sq.addSortColumn(new SortColumn(Column.getColumn("ChangeWF_Definition","NAME"),true));
	return sq;
	
	
	}

 public ReadOnlyMap<Long,String> getAllWorkflows () throws Exception 
	{
	try{
		TreeMap<Long,String> map = new TreeMap<Long,String>();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		ReadOnlyMap<Long,String> data=(ReadOnlyMap)CacheUtil.getFromCache("ALL_WF_MAP",tableNames,true);
		
		if(data==null){
		SelectQueryImpl sq = getWorkflowSQL();
		DataObject doObj = dataAccess.get(sq);
		Iterator wfItr = doObj.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
		Row wfRow = (Row)wfItr.next();
		map.put((Long)wfRow.get("ID"),(String)wfRow.get("NAME"));
		}
		data=new ReadOnlyMap(map);
		CacheUtil.addToCache("ALL_WF_MAP",data,tableNames);
		logger.log(Level.FINER,"get all workflow do::"+data);
		}
		return data;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}
 

 public ReadOnlyMap<Long,String> getActiveWorkflows (Long wfID) throws Exception 
	{
	try{
	
		logger.log(Level.FINER,"getactiveworkflows() wfid::"+wfID);
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		LinkedHashMap<Long,String> wfData =(LinkedHashMap<Long, String>) CacheUtil.getFromCache("ACTIVE_WF_MAP" ,tableNames ,true);
		
		
		if(wfData==null){
		wfData=new LinkedHashMap<Long,String>();
		SelectQueryImpl sql = getWorkflowSQL();
		sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition" , "ISDELETED") , Boolean.FALSE , QueryConstants.EQUAL));
		DataObject wfDO=dataAccess.get(sql);
		Iterator wfItr=wfDO.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
		Row wfRow=(Row)wfItr.next();
		wfData.put((Long)wfRow.get("ID"),(String)wfRow.get("NAME"));
		}
		CacheUtil.addToCache("ACTIVE_WF_MAP", wfData, tableNames);
		}
		// Workflows are read in NAME order because the query sorts on it, and the LinkedHashMap
		// keeps that order. The TreeMap-based workflow maps iterate by ID instead.
		if(wfID!=null && wfData.get(wfID)==null){
			wfData = new LinkedHashMap<Long,String>(wfData);
			ReadOnlyMap<Long,String> fullMap = getAllWorkflows();
			wfData.put(wfID, fullMap.get(wfID)); //it will add only that particular requested workflow, even if it is not active
		}
		ReadOnlyMap rWfMap= new ReadOnlyMap(wfData);
		
		logger.log(Level.FINER,"active stage map::"+wfData);
		
		return rWfMap;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	
	}
 
 public DataObject getWorkflowDO () throws Exception 
	{
		TreeMap map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		DataObject data=(DataObject)CacheUtil.getFromCache("CHANGE_WF_DO",tableNames,true);
	
		if(data==null)
		{
		SelectQueryImpl sq = getWorkflowSQL();
		data = dataAccess.get(sq);
		CacheUtil.addToCache("CHANGE_WF_DO",data,tableNames);
		}
	
		logger.log(Level.FINER,"getworkflowdo() dataobject ::"+data);
		return data;
	}

 public HashMap<Long,HashMap> getWorkflowsFullInfo () throws Exception 
	{
	try{
		HashMap innerMap=new HashMap();
		HashMap<Long,HashMap> outerMap= new HashMap<Long,HashMap>();
		
		DataObject doObj = getWorkflowDO();
		Iterator wfItr = doObj.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
			Row wfRow = (Row)wfItr.next();
			Long id=(Long)wfRow.get("ID");
			// A new inner map is started only for an ID not seen yet. A repeated ID would
			// overwrite the fields of the map already stored for it.
			if(outerMap.get(id)==null)
				innerMap=new HashMap();
			innerMap.put("id",wfRow.get("ID"));
			innerMap.put("isdefault", wfRow.get("ISDEFAULT"));
			innerMap.put("isemergency", wfRow.get("ISEMERGENCY"));
			outerMap.put(id, innerMap);
		}
		
		logger.log(Level.FINER,"get all workflow_full map::"+outerMap);
		return outerMap;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}

 
//Emergency workflow methods
 
 public ReadOnlyMap getAllEmergencyWorkflows () throws Exception 
	{
	try{
		TreeMap map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		ReadOnlyMap data=(ReadOnlyMap)CacheUtil.getFromCache("ALL_EMERGENCY_WF_MAP",tableNames,true);
	
		
		if(data==null){
			
		// This query does not filter ISDELETED, so deleted emergency workflows are included. That
		// lets getActiveEmergencyWorkflows still name an inactive requested workflow.
		SelectQueryImpl sq = getWorkflowSQL();
		sq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition","ISEMERGENCY"),Boolean.valueOf(true),QueryConstants.EQUAL));
		DataObject doObj = dataAccess.get(sq);
		Iterator wfItr = doObj.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
		Row wfRow = (Row)wfItr.next();
		map.put(wfRow.get("ID"),wfRow.get("NAME"));
		}
		data=new ReadOnlyMap(map);
		CacheUtil.addToCache("ALL_EMERGENCY_WF_MAP",data,tableNames);
		logger.log(Level.FINER,"get all emergency workflows::"+data);
		}
		return data;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}
 

 public ReadOnlyMap getActiveEmergencyWorkflows (Long wfID) throws Exception 
	{
	try{
	
		logger.log(Level.FINER,"getactiveemergencyworkflows() wfid::"+wfID);
		TreeMap map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		ReadOnlyMap data=(ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_EMERGENCY_WF_MAP",tableNames,true);
		
		
		if(data==null){
		SelectQueryImpl sql = getWorkflowSQL();
		sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition" , "ISDELETED") , Boolean.FALSE , QueryConstants.EQUAL).and
				(new Criteria(Column.getColumn("ChangeWF_Definition" , "ISEMERGENCY") , Boolean.TRUE , QueryConstants.EQUAL)));
		DataObject wfDO=dataAccess.get(sql);
		Iterator wfItr=wfDO.getRows("ChangeWF_Definition");
		while(wfItr.hasNext()){
		Row wfRow=(Row)wfItr.next();
		map.put(wfRow.get("ID"),wfRow.get("NAME"));
		}
		
		
		data=new ReadOnlyMap(map); 
		CacheUtil.addToCache("ACTIVE_EMERGENCY_WF_MAP", data, tableNames);
		}
		//data can't be modified as it holds reference to cache object. So create a temp map and work on it.
		map = new TreeMap(data);
		// A requested emergency workflow that is no longer active is added to the copy only. The
		// lookup goes to the full emergency map, so a non-emergency ID gets a null name.
		if(wfID!=null && map.get(wfID)==null){
			ReadOnlyMap fullMap = getAllEmergencyWorkflows();
			map.put(wfID, fullMap.get(wfID)); //it will add only that particular requested workflow, even if it is not active
			data = new ReadOnlyMap(map);
		}
		
		logger.log(Level.FINER,"active stage map::"+data);
		
		return data;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	
	}
 
	//method to get the default workflow name
	
	public String getDefaultWFName () throws Exception 
	{
	try{
		
		Criteria defCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
		
		
		// The default is picked from the cached DataObject in memory, not by a fresh query.
		Row wfRow = (getWorkflowDO().getRow("ChangeWF_Definition" , defCrit));
		logger.log(Level.FINER,"wfrow in default wf name::"+wfRow);
		String defaultWF=(wfRow.get("NAME")).toString(); 
		return defaultWF;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}
	
	//method to get the default workflow id
	
		public Long getDefaultWorkFlowID (String wfname) throws Exception 
		{
		try{
			// wfname is only logged. The default row is chosen by ISDEFAULT alone.
			logger.log(Level.FINER,"getdefaultworkflowid() wfname::"+wfname);
			
			Criteria defCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
			
			
			Row wfRow = (getWorkflowDO().getRow("ChangeWF_Definition" , defCrit));
			logger.log(Level.FINER,"wfrow in default wf name::"+wfRow);
			Long defaultWFID=(Long)wfRow.get("ID");
			
			return defaultWFID;
		}
		catch(Exception e){
		e.printStackTrace();
		throw e;
		}
		}
		
		
	public String getWorkflowName(String wId) throws Exception 
	{
	try{
		logger.log(Level.FINER,"getworkflowname() wfid::"+wId);
		
		ReadOnlyMap<Long,String>allWFs= getAllWorkflows();
		// wId must be a decimal number. Null or other text makes the Long constructor throw
		// NumberFormatException.
		String wfname = allWFs.get(new Long(wId));
		return wfname;
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}
	}

//method for saving stage ,status ,notify current roles,next roles details

public Boolean saveWFStatusDetails(String wfid,String ctstatusid,String ntstageid,String ntstatusid,String notify_current,String notify_next) throws Exception 
	{

	try{
		logger.log(Level.FINER,"savewfstatusdetails() wfid ::"+wfid+"ctstatusid ::"+ctstatusid+"ntstageid ::"+ntstageid+"ntstatusid ::"+ntstatusid+"nofity_current ::"+notify_current+"notify_next ::"+notify_next);
		Long wfidL=new Long(wfid);
		Long ctstatusidL=new Long(ctstatusid);
		Long ntstageidL=null;
		if(ntstageid!=null)
			ntstageidL=new Long(ntstageid);
		Long ntstatusidL=null;
		if(ntstatusid!=null)
			ntstatusidL=new Long(ntstatusid);
		// All role rows for the current status are deleted before the new ones are added, so the
		// status ends up with exactly the given roles. "null", "-1" or no value leaves it with
		// none.
		Criteria ctcri = new Criteria(Column.getColumn("RolesToNotify", "STATUSID"), ctstatusidL, QueryConstants.EQUAL);
		rUtil.getPersistenceRemote().delete(ctcri);
		logger.log(Level.FINE,"ct cri in savewf status details::"+ctcri);
		if(notify_current!=null && !notify_current.equals("null") && !notify_current.equals("-1")){
		DataObject ctDO = rUtil.getPersistenceRemote().constructDataObject();
		// In a comma list, each entry is trimmed and "-1" entries are skipped. For example, "3,
		// 5,-1" adds rows (status,3) and (status,5).
		if(notify_current.indexOf(",")!=-1){
		String ctid[]=notify_current.split(",");
		for(int i=0;i<ctid.length;i++){
		if(!ctid[i].trim().equals("-1")){						
		Row ctRow = new Row("RolesToNotify");
		ctRow.set("STATUSID",ctstatusidL);
		Long ctidL = new Long(ctid[i].trim());//Used trim to remove surrounding whitespaces
		ctRow.set("ROLEID",ctidL);
		ctDO.addRow(ctRow);
		}
		}
		}
		else{
		if(notify_current!=null && !notify_current.trim().equals("")){
		Row ctRow = new Row("RolesToNotify");
		ctRow.set("STATUSID",ctstatusidL);
		Long notify_currentL=new Long(notify_current);
		ctRow.set("ROLEID",notify_currentL);
		ctDO.addRow(ctRow);
		}

		}
		logger.log(Level.FINER,"ctDO in savewfstatus::"+ctDO);
		rUtil.getPersistenceRemote().add(ctDO);
		}
		
		 
		// The next status is replaced after the current one. If both IDs are the same, the
		// notify_next roles win.
		Criteria ntcri = new Criteria(Column.getColumn("RolesToNotify", "STATUSID"), ntstatusidL, QueryConstants.EQUAL);
		
		rUtil.getPersistenceRemote().delete(ntcri);
		logger.log(Level.FINER,"ntcri in save wf details::"+ntcri);
		if(notify_next!=null && !notify_next.equals("null")  && !notify_next.equals("-1")){
		DataObject ntDO = rUtil.getPersistenceRemote().constructDataObject();
		if(notify_next.indexOf(",")!=-1){
		String ntid[]=notify_next.split(",");
		for(int i=0;i<ntid.length;i++){
		if(!ntid[i].trim().equals("-1")){						
		Row ntRow = new Row("RolesToNotify");
		ntRow.set("STATUSID",ntstatusidL);
		Long ntidL = new Long(ntid[i].trim());//Used trim to remove surrounding whitespaces
		ntRow.set("ROLEID",ntidL);
		ntDO.addRow(ntRow);
		}
		}
		
		}
		else{
		if(notify_next!=null && !notify_next.trim().equals("")){
		Row ntRow = new Row("RolesToNotify");
		ntRow.set("STATUSID",ntstatusidL);
		Long notify_nextL=new Long(notify_next);
		ntRow.set("ROLEID",notify_nextL);
		ntDO.addRow(ntRow);
		}
		
		}
		logger.log(Level.FINER,"ntDO in save wfstatus::"+ntDO);
		rUtil.getPersistenceRemote().add(ntDO);
		}
		

		// Only the first ChangeWF_Actions row for this workflow and current status is updated.
		Criteria actionscri = new Criteria(Column.getColumn("ChangeWF_Actions", "CURRENTSTATUSID"), ctstatusidL, QueryConstants.EQUAL);
		
		actionscri = actionscri.and(new Criteria(Column.getColumn("ChangeWF_Actions", "WFID"), wfidL, QueryConstants.EQUAL));
		
		DataObject actionsDO = DataAccessUtil.getInstance().get("ChangeWF_Actions",actionscri);
		Row actionsRow = actionsDO.getRow("ChangeWF_Actions");
		// "0" for the next stage or next status is stored as null, which clears the transition
		// instead of pointing at ID 0.
		if(ntstageid!=null && !ntstageid.equals("0"))
		actionsRow.set("NEXTSTAGEID",ntstageidL);
		else actionsRow.set("NEXTSTAGEID",null);
		if(ntstatusid!=null && !ntstatusid.equals("0"))
		actionsRow.set("NEXTSTATUSID",ntstatusidL);
		else actionsRow.set("NEXTSTATUSID",null);
		actionsDO.updateRow(actionsRow);
		logger.log(Level.FINER,"actions do in save wfstatus details::"+actionsDO);
		rUtil.getPersistenceRemote().update(actionsDO);
		return true;
		
	}	
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}	
	}
public DataObject getCategoryVsChangeManager() throws Exception
{
	ArrayList tableNames=new ArrayList();
	tableNames.add("Category_ChangeManager");
	DataObject dObj=null;
	// The whole Category_ChangeManager table is cached as one DataObject under a key tied to that
	// table.
	dObj=(DataObject)CacheUtil.getFromCache("CATEGORY_CHANGEMANAGER_TABLE" ,tableNames,true);
	if(dObj==null)
	{
	SelectQuery catSQL =  new SelectQueryImpl(new Table("Category_ChangeManager"));
	catSQL.addSelectColumn(Column.getColumn("Category_ChangeManager","*"));
	dObj = dataAccess.get(catSQL);
	CacheUtil.addToCache("CATEGORY_CHANGEMANAGER_TABLE", dObj,tableNames);
	}
	logger.log(Level.FINER,"getcategoryvschangemanager() do::"+dObj);	
	return dObj;
}



//method for getting the map of the template vs workflow
public ReadOnlyMap<Long, Long> getMappedTemplateWF()throws Exception
{
	TreeMap<Long, Long> map= new TreeMap<Long, Long>();
	ArrayList tableNames= new ArrayList();
	tableNames.add("ChangeTemplate");
	ReadOnlyMap mTpltWF=(ReadOnlyMap)CacheUtil.getFromCache("MAPPED_TEMPLATE_WF",tableNames,true);
	if(mTpltWF==null)
	{
		DataObject dobj= getChTpltDO();
		// Deleted templates are filtered from the DataObject in memory, so only live templates map
		// to a workflow ID.
		Criteria crit=new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		Iterator<Row> itr=dobj.getRows("ChangeTemplate", crit);
		while(itr.hasNext())
		{
			Row row=itr.next();
			map.put((Long)row.get("TEMPLATEID"),(Long)row.get("WFID"));
		}
		mTpltWF=new ReadOnlyMap(map);
		CacheUtil.addToCache("MAPPED_TEMPLATE_WF", mTpltWF,tableNames);
	}
	logger.log(Level.FINER,"getmappedtemplatewf() map::"+mTpltWF);
	return mTpltWF; 
}

public void updateActionsTable(Long id)throws Exception
{
	logger.log(Level.FINER,"updateactionstable() id::"+id);
	// The new workflow's transitions are copied from the default workflow's configuration, one row
	// per status.
	Long defWF=ChangeAdminUtil.getInstance().getDefaultWFID();
	TreeMap detailsMap=ChangeAdminUtil.getInstance().getWorkflowConfigurationDetails(defWF,null,false);
	DataObject actionDO = rUtil.getPersistenceRemote().constructDataObject();
	SelectQueryImpl sql = getStatusSQL();
	// Only statuses with a non-null ACTIONNAME get an action row.
	sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ACTIONNAME"), null, QueryConstants.NOT_EQUAL));
	DataObject DO = dataAccess.get(sql);
	Iterator itr = DO.getRows("Change_StatusDefinition");
	while(itr.hasNext()){
		Row chrow = (Row)itr.next();
		Long ctStatusId = (Long)chrow.get("WFSTATUSID");

		TreeMap innerMap=(TreeMap)detailsMap.get(ctStatusId);
		if(innerMap!=null){
			Long nextStageId = null,nextStatusId=null;
			if(innerMap.get("nextstageid")!=null) {
				nextStageId = (Long)innerMap.get("nextstageid");
			}
			if(innerMap.get("nextstatusid")!=null) {
				nextStatusId = (Long)innerMap.get("nextstatusid");
			}

			Row actionrow=new Row("ChangeWF_Actions");
			actionrow.set("WFID",id);
			actionrow.set("CURRENTSTATUSID",ctStatusId);
			actionrow.set("NEXTSTAGEID",nextStageId);
			actionrow.set("NEXTSTATUSID",nextStatusId);
			actionDO.addRow(actionrow);
		}
		else{
			Row actionrow=new Row("ChangeWF_Actions");
			actionrow.set("WFID",id);
			actionrow.set("CURRENTSTATUSID",ctStatusId);
			actionDO.addRow(actionrow);
		}
	}
	logger.log(Level.FINER,"updateactionstable() actiondo::"+actionDO);
	// All action rows are added together in one DataObject.
	rUtil.add(actionDO);
}


//status definition

 public SelectQueryImpl getStatusSQL () throws Exception 
	{
	
	SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
	sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","*"));
	sql.addSortColumn(new SortColumn(Column.getColumn("Change_StatusDefinition","STATUSDISPLAYNAME"),true));
	return sql;
	
	}
	 
 

public ReadOnlyMap getAllStatusDefinition () throws Exception 
	{
	try{
		ArrayList tableNames = new ArrayList();
		tableNames.add("Change_StatusDefinition");
		ReadOnlyMap statusMap=(ReadOnlyMap)CacheUtil.getFromCache("ALLSTATUSID_DISPNAME_MAP",tableNames,true);
		
		if(statusMap==null){
			// The display-name sort from getStatusSQL is lost here, because the TreeMap orders
			// entries by status ID.
			TreeMap map = new TreeMap();
		SelectQueryImpl sq = getStatusSQL();
		DataObject statusDO = dataAccess.get(sq);
		Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
		while(statusItr.hasNext()){
		Row statusRow = (Row)statusItr.next();
		map.put(statusRow.get("WFSTATUSID"),statusRow.get("STATUSDISPLAYNAME"));
		}
		statusMap=new ReadOnlyMap(map);
		CacheUtil.addToCache("ALLSTATUSID_DISPNAME_MAP",statusMap,tableNames);
		}
		logger.log(Level.FINER,"all status map::"+statusMap);
		return statusMap;
		
	}
	catch(Exception e){
	e.printStackTrace();
	throw e;
	}

	}

    /**
     * Returns status id to display name for active statuses, plus the given status when it is not
     * active.
     */
    public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception {
        try {

            TreeMap map = new TreeMap();
            ArrayList<String> tableNames = new ArrayList<String>();
            tableNames.add("Change_StatusDefinition");
            ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVESTATUSID_DISPNAME_MAP", tableNames, true);

            if (data == null) {

                SelectQueryImpl sq = getStatusSQL();
                // Only statuses whose ISDELETED is false go into the active map.
                sq.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));
                DataObject statusDO = (DataObject) dataAccess.get(sq);
                Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
                while (statusItr.hasNext()) {
                    Row statusRow = (Row) statusItr.next();
                    // Keys are WFSTATUSID values and values are display names; TreeMap keeps the
                    // keys sorted.
                    map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSDISPLAYNAME"));
                }

                data = new ReadOnlyMap(map);
                // The entry is registered against the same table list it is read with.
                CacheUtil.addToCache("ACTIVESTATUSID_DISPNAME_MAP", data, tableNames);
            }
            // The cached map is copied before the requested status is added, so the cache entry
            // keeps only active statuses. A new ReadOnlyMap is returned only when a status was
            // added; otherwise the cached instance itself is returned.
            map = new TreeMap(data);
            // A status that is no longer active but is still asked for is added with its display
            // name from the full list, so it can still be shown. An id unknown to both lists is
            // added with a null name.
            if (statusID != null && map.get(statusID) == null) {
                ReadOnlyMap fullMap = getAllStatusDefinition();
                map.put(statusID, fullMap.get(statusID));
                data = new ReadOnlyMap(map);
            }
            logger.log(Level.FINER,
                    "active status map::" + data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Returns status id to internal name; unlike the active variants no ISDELETED filter is
     * applied here.
     */
    public ReadOnlyMap getAllStatusIdWithName() throws Exception {
        try {
            ArrayList<String> tableNames = new ArrayList<String>();
            tableNames.add("Change_StatusDefinition");
            ReadOnlyMap statusMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLSTATUSID_INAME_MAP", tableNames, true);
            if (statusMap == null) {
                TreeMap map = new TreeMap();
                SelectQueryImpl sql = getStatusSQL();
                DataObject statusDO = (DataObject) dataAccess.get(sql);
                Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
                while (statusItr.hasNext()) {
                    Row statusRow = (Row) statusItr.next();
                    // Same keys as the display name maps, but values come from STATUSNAME.
                    map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSNAME"));
                }
                statusMap = new ReadOnlyMap(map);
                CacheUtil.addToCache("ALLSTATUSID_INAME_MAP", statusMap, tableNames);
            }
            logger.log(Level.FINER,
                    "map in all status id with name::" + statusMap);
            return statusMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    // Active status map, plus the given status when it is not active
    public ReadOnlyMap getActiveStatusIdWithName(Long statusID) throws Exception {
        logger.log(Level.FINER,
                "getactivestatusidwithname() statusid::" + statusID);
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("Change_StatusDefinition");
        TreeMap map = (TreeMap) CacheUtil.getFromCache("ACTIVESTATUSID_INAME_MAP", tableNames, true);
        if (map == null) {
            map = new TreeMap();
            SelectQueryImpl sql = getStatusSQL();
            sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));
            DataObject statusDO = (DataObject) dataAccess.get(sql);
            Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
            while (statusItr.hasNext()) {
                Row statusRow = (Row) statusItr.next();
                map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSNAME"));
            }
            CacheUtil.addToCache("ACTIVESTATUSID_INAME_MAP", map, tableNames);
        }
        if (statusID != null && map.get(statusID) == null) {
            map = new TreeMap(map);
            ReadOnlyMap fullMap = getAllStatusIdWithName();
            map.put(statusID, fullMap.get(statusID));
        }
        ReadOnlyMap statusMap = new ReadOnlyMap(map);
        logger.log(Level.FINER,
                "getActivestatusidwithname() statusmap::" + statusMap);
        return statusMap;
    }


    // Status ID Versus Status Name
    public JSONObject getStatusID_NameJSON(Long curStId) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getstatusid_namejson() curStid ::" + curStId);
            // A status missing from both the active and the full map is stored with a null name,
            // and Hashtable rejects null values with a NullPointerException, which is rethrown
            // below. Copying into a Hashtable also loses the sorted key order of the TreeMap.
            Hashtable hash = new Hashtable(getActiveStatusDefinition(curStId));
            JSONObject statusid_NameJson = new JSONObject();
            Enumeration e = hash.keys();
//iterate through Hashtable keys Enumeration
            while (e.hasMoreElements()) {
                Object id = e.nextElement();
                Object name = hash.get(id);
                statusid_NameJson.put(id.toString(), name.toString());
            }
            logger.log(Level.FINER,
                    "get statusid_name json::" + statusid_NameJson);
            return statusid_NameJson;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    public SelectQueryImpl getChangeRolesSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRoles"));
        sql.addSelectColumn(Column.getColumn("ChangeRoles", "*"));
        return sql;
    }

    /**
     * Role id to the NAME column; getRoleIdVsDisplayName reads DISPLAYNAME from the same table and
     * caches under its own key.
     */
    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception {
        try {
            List<String> tableNames = new ArrayList<String>();
            tableNames.add("ChangeRoles");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDNAMEMAP", tableNames, true);
            if (data == null) {
                HashMap idVsIName = new HashMap();
                SelectQueryImpl sql = getChangeRolesSQL();
                DataObject dObj = (DataObject) dataAccess.get(sql);
                for (Iterator it = dObj.getRows("ChangeRoles"); it.hasNext();) {
                    Row catRow = (Row) it.next();
                    Long id = (Long) catRow.get("ID");
                    String name = (String) catRow.get("NAME");
                    idVsIName.put(id, name);
                }
                data = new ReadOnlyMap(idVsIName);
                CacheUtil.addToCache("CHANGE_ROLES_IDNAMEMAP", data, tableNames);
            }
            logger.log(Level.FINER, "data roleid info", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    public ReadOnlyMap<Long, String> getRoleIdVsDisplayName() throws Exception {
        try {
            List<String> tableNames = new ArrayList<String>();
            tableNames.add("ChangeRoles");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDDISPNAMEMAP", tableNames, true);
            if (data == null) {
                HashMap<Long,String> idVsIName = new HashMap();
                SelectQueryImpl sql = getChangeRolesSQL();
                DataObject dObj = (DataObject) dataAccess.get(sql);
                for (Iterator it = dObj.getRows("ChangeRoles"); it.hasNext();) {
                    Row catRow = (Row) it.next();
                    Long id = (Long) catRow.get("ID");
                    String name = (String) catRow.get("DISPLAYNAME");
                    idVsIName.put(id, name);
                }
                data = new ReadOnlyMap(idVsIName);
                CacheUtil.addToCache("CHANGE_ROLES_IDDISPNAMEMAP", data, tableNames);
            }
            logger.log(Level.FINER, "roleid vs display name data:::", data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Role id to internal name as JSON, with ids turned into string keys.
     */
    public JSONObject getRoleID_InternalNameModel() throws Exception {
        JSONObject roleJson = new JSONObject();
        try {
            ReadOnlyMap<Long, String> map = getRoleIdVsInternalName();
            Iterator itr = map.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<Long, String> me = (Map.Entry) itr.next();
                Long roleid = me.getKey();
                String name = me.getValue();
                roleJson.put(roleid.toString(), name);
            }
            logger.log(Level.FINER, "roleid internal name json::", roleJson);
            return roleJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception getting roleid_internalname Model ", e.getMessage());
            return roleJson;
        }
    }

    /**
     * Loads one row by its id column from one of six tables chosen by name.
     */
    public Row getInfoForCommonList(String id, String tablename) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getinfoforcommonlist() id ::" + id + "tablename ::" + tablename);
            // A non-numeric id throws NumberFormatException, which is rethrown like any other
            // failure.
            Long idL = new Long(id);
            DataObject dobj = null;
            SelectQueryImpl sql = null;
            Criteria cri = null;
            Row row = null;
            logger.log(Level.FINER,
                    "tablename :::", tablename);
            if (tablename.equals("Change_StageDefinition")) {
                sql = this.getStageSQL();
                sql.setCriteria(new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("Change_StageDefinition");
            } else if (tablename.equals("Change_ClosureCode")) {
                sql = this.changeClosureCodeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("Change_ClosureCode", "ID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("Change_ClosureCode");
            } else if (tablename.equals("ReasonForChangeDetails")) {
                sql = this.getReasonForChangeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ReasonForChangeDetails", "ID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("ReasonForChangeDetails");

            } else if (tablename.equals("ChangeWF_Definition")) {
                sql = this.getWorkflowSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("ChangeWF_Definition");
            } else if (tablename.equals("ChangeRoles")) {
                sql = this.getChangeRolesSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("ChangeRoles");
            } else if (tablename.equals("RiskDefinition")) {
                sql = this.getRiskDefinitionSQL();
                sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition", "RISKID"), idL, 0));
                dobj = this.dataAccess.get(sql);
                row = dobj.getRow("RiskDefinition");
            }
            logger.log(Level.FINER,
                    "row::", row);
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public boolean disableTempField(DataObject daObj) throws Exception {
        try {
            logger.log(Level.FINER,
                    "disableTempField() dobj ::" + daObj);
            Row theVals = daObj.getRow("ChangeDetails");
            Long sgId = (Long) theVals.get("WFSTAGEID");
            Long subId = ChangeAdminUtil.getInstance().getStageId("Submission");
            // Returns true only when the change has a stage and it is not the Submission stage. A
            // missing ChangeDetails row, a null stage id, or any exception, including one from a
            // null Submission id, gives false.
            if (sgId != null && !subId.equals(sgId)) {
                return true;

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on 'disableTemplateField() function call' ", e);
        }
        return false;
    }

    public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getpermissionenabledforroles() roleid::" + roleid);
            // roleid must be numeric; otherwise NumberFormatException is rethrown.
            Long roleidL = new Long(roleid);
            ArrayList editarr = new ArrayList();
            ArrayList viewarr = new ArrayList();
            ArrayList approvearr = new ArrayList();
            // The result holds three arrays of stage ids as strings, under editenabled,
            // viewenabled and approveenabled. A stage appears in every list whose permission flag
            // is true for the role.
            JSONObject permJSON = new JSONObject();
            // All three permission filters are built from this role criteria and applied to rows
            // of the one DataObject from getRoleVsStagePermissionDO.
            Criteria cri = new Criteria(Column.getColumn("ChangeRolesVsStages", "ROLEID"), roleidL, 0);
            Criteria editcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "EDITPERMISSION"), true, 0));
            DataObject dobj = getRoleVsStagePermissionDO();
            Iterator edititr = dobj.getRows("ChangeRolesVsStages", editcri);
            while (edititr.hasNext()) {
                Row editrow = (Row) edititr.next();
                String stageid = editrow.get("STAGEID").toString();
                editarr.add(stageid);
            }
            permJSON.put("editenabled", editarr);

            Criteria viewcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "VIEWPERMISSION"), true, 0));
            Iterator viewitr = dobj.getRows("ChangeRolesVsStages", viewcri);
            while (viewitr.hasNext()) {
                Row viewrow = (Row) viewitr.next();
                String stageid = viewrow.get("STAGEID").toString();
                viewarr.add(stageid);
            }
            Criteria approvecri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "APPROVEPERMISSION"), true, 0));
            Iterator approveitr = dobj.getRows("ChangeRolesVsStages", approvecri);
            while (approveitr.hasNext()) {
                Row approverow = (Row) approveitr.next();
                String stageid = approverow.get("STAGEID").toString();
                approvearr.add(stageid);
            }
            permJSON.put("approveenabled", approvearr);
            permJSON.put("viewenabled", viewarr);
            logger.log(Level.FINER,
                    "permission map::", permJSON);
            return permJSON;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    public DataObject getChangeRolesDO() throws Exception {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ChangeRoles");
        DataObject rolesDO = (DataObject) CacheUtil.getFromCache("GETCHANGEROLESDO", tableNames, true);
        if (rolesDO == null) {
            SelectQueryImpl sql = getChangeRolesSQL();
            rolesDO = (DataObject) dataAccess.get(sql);
            CacheUtil.addToCache("GETCHANGEROLESDO", rolesDO, tableNames);
        }
        logger.log(Level.FINER,
                "getchangerolesdo() rolesdo ::" + rolesDO);
        return rolesDO;
    }

    /**
     * Role id to display name for every role; used to fill in roles that are no longer active.
     */
    public ReadOnlyMap getAllChange_RolesMap() throws Exception {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ChangeRoles");
        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETALLCHANGEROLESMAP", tableNames, true);
        if (rmap == null) {
            HashMap map = new HashMap();
            SelectQueryImpl sql = getChangeRolesSQL();
            DataObject rolesDO = (DataObject) dataAccess.get(sql);
            Iterator rolesItr = rolesDO.getRows("ChangeRoles");
            while (rolesItr.hasNext()) {
                Row roleRow = (Row) rolesItr.next();
                map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME"));
            }
            rmap = new ReadOnlyMap(map);
            CacheUtil.addToCache("GETALLCHANGEROLESMAP", rmap, tableNames);
            logger.log(Level.FINER,
                    "getallchange_rolesmap() rmap ::" + rmap);
        }
        return rmap;
    }
    /**
     * Active roles, plus roleId when it is not active.
     */
    public ReadOnlyMap getActiveChange_RolesMap(Long roleId) throws Exception {
        logger.log(Level.FINER,
                "getactivechange_rolesmap() roleid::" + roleId);
        HashMap map = new HashMap();
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("ChangeRoles");
        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETACTIVECHANGEROLESMAP", tableNames, true);
        if (rmap == null) {
            SelectQueryImpl sql = this.getChangeRolesSQL();
            sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), false, 0));
            DataObject rolesDO = (DataObject) this.dataAccess.get(sql);
            Iterator rolesItr = rolesDO.getRows("ChangeRoles");

            while (rolesItr.hasNext()) {
                Row roleRow = (Row) rolesItr.next();
                map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME"));
            }
            rmap = new ReadOnlyMap(map);
            CacheUtil.addToCache("GETACTIVECHANGEROLESMAP", rmap, tableNames);

        }

        // Same pattern as for statuses: copy the cached active roles, then add the given role from
        // the full map if it is not active, leaving the cached entry unchanged.
        map = new HashMap(rmap);
        if (roleId != null && map.get(roleId) == null) {
            ReadOnlyMap fullMap = getAllChange_RolesMap();
            map.put(roleId, fullMap.get(roleId));
            rmap = new ReadOnlyMap(map);
        }
        logger.log(Level.FINER,
                "getactivechange_rolesmap() rmap::" + rmap);
        return rmap;
    }

    public HashMap<Long, String> getAllChangeRolesMap(boolean selectAll, HashMap activeIds) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getallchangerolesmap() selectAll ::" + selectAll + " activeids ::" + activeIds);
            ReadOnlyMap map = getAllChange_RolesMap();
            // With selectAll false the active-only role map is used; passing null adds no extra
            // role to it.
            if (!selectAll) {
                map = getActiveChange_RolesMap(null);
            }

            if (activeIds != null && activeIds.size() > 0) {
                Iterator<Long> activeIdLst = activeIds.keySet().iterator();
                while (activeIdLst.hasNext()) {
                    Long key = (Long) activeIdLst.next();
                    if (!map.containsKey(key)) {
                        String dispName = ChangeAdminUtil.getInstance().getRoleDisplayName(key);
                        if (dispName != null) {
                            map = populateToReadOnlyMap(map, key, dispName);
                        }
                    }

                }
            }
            logger.log(Level.FINER,
                    "all change roles map::", map);
            // The result is a new HashMap, so the caller may change it without touching the cached
            // maps.
            return new HashMap(map);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public HashMap getAllChangeRolesWithType(boolean selectAll, HashMap<Long, ArrayList> activeIds) throws Exception {
        try {
            logger.log(Level.FINER,
                    "getallchangeroleswithtype() selectall ::" + selectAll + " activeids ::" + activeIds);
            // LinkedHashMap keeps roles in the order their rows come from the cached DataObject,
            // with roles found through activeIds placed after them. Each value is a two-element
            // list: display name at index 0, user type at index 1.
            HashMap map = new LinkedHashMap();

            DataObject dataObject = getChangeRolesDO();

            Criteria crit = null;
            if (!selectAll) {
                crit = new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), false, 0);//no i18n
            }

            // With selectAll false only rows whose ISDELETED is false are taken; with selectAll
            // true no criteria is set and every cached role row is iterated.
            Iterator iter = dataObject.getRows("ChangeRoles", crit);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long roleId = (Long) row.get("ID");
                ArrayList<String> nameType = null;
                nameType = (ArrayList) map.get(roleId);
                if (nameType == null) {
                    nameType = new ArrayList<String>(2);
                    map.put(roleId, nameType);
                }
                nameType.add(0, (String) row.get("DISPLAYNAME"));
                nameType.add(1, (String) row.get("USERTYPE"));//no i18n
                map.put(roleId, nameType);
            }
            // Ids in activeIds that the active filter dropped are looked up again among all roles,
            // so roles still in use keep their name and type. Ids with no ChangeRoles row at all
            // stay out of the result.
            ArrayList<Long> deletedList = new ArrayList<Long>();
            if (activeIds != null && activeIds.size() > 0) {
                Iterator<Long> activeIdLst = activeIds.keySet().iterator();
                while (activeIdLst.hasNext()) {
                    Long roleId = activeIdLst.next();
                    if (!map.containsKey(roleId)) {
                        deletedList.add(roleId);
                    }

                }

                if (!deletedList.isEmpty()) {
                    Criteria crit1 = new Criteria(Column.getColumn("ChangeRoles", "ID"), deletedList.toArray(), 8);
                    Iterator ir = getChangeRolesDO().getRows("ChangeRoles", crit1);
                    while (ir.hasNext()) {
                        Row row = (Row) ir.next();
                        Long roleId = (Long) row.get("ID");
                        ArrayList<String> nameType = null;
                        nameType = (ArrayList) map.get(roleId);
                        if (nameType == null) {
                            nameType = new ArrayList<String>(2);
                            map.put(roleId, nameType);
                        }
                        nameType.add(0, (String) row.get("DISPLAYNAME"));
                        nameType.add(1, (String) row.get("USERTYPE"));//no i18n
                        map.put(roleId, nameType);
                    }
                }

            }
            logger.log(Level.FINER,
                    "getallchangeroleswithtype() map::" + map);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public SelectQueryImpl getNonLoginKeySQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("Change_NonLoginKeys"));
        sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
        return sql;
    }

    /**
     * Joins ApprStageToChange to ApprovalDetails on APPROVAL_STAGEID and applies the caller's
     * criteria to the joined query.
     */
    public DataObject getApprovalDetailsDO(Criteria cri) throws Exception {
        logger.log(Level.FINER,
                "getapprovaldetailsdo() cri::" + cri);
        SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
        sql1.addSelectColumn(Column.getColumn("ApprStageToChange", "*"));
        sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
        sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
        sql1.addJoin(new Join("ApprStageToChange", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 1));
        sql1.setCriteria(cri);
        DataObject dObj1 = DataAccessUtil.getInstance().get(sql1);
        logger.log(Level.FINER,
                "getapprovaldetailsdo() dobj::" + dObj1);
        return dObj1;
    }

	/**
	 * Accepts the key if it matches a non-login key for this user and change, or else the approval
	 * key of an approval by this user on a stage of the change. Bad numbers in userid or changeid
	 * throw; any failure inside the lookup returns false.
	 */
	public Boolean checkKeyWithUserid(String authkey, String userid, String changeid) throws Exception {
		logger.log(Level.FINER,"checkkeywithuserid() userid ::"+userid+" changeid ::"+changeid);
		Long useridL = new Long(userid);
		Long changeidL = new Long(changeid);
		DataObject dObj = null;
		try {
			SelectQueryImpl sql = getNonLoginKeySQL();

			Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeidL, 0);

			cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), useridL, 0));

			cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "AUTHKEY"), authkey, 0));

			sql.setCriteria(cri);

			dObj = dataAccess.get(sql);
			logger.log(Level.INFO,"checkKeyWithUserID() userid::"+userid+" changeid::"+changeid+" found::"+(dObj != null && !dObj.isEmpty()));
			if (dObj == null || dObj.isEmpty()) {
				Row row1 = null;
				Criteria crit1 = new Criteria(Column.getColumn("ApprStageToChange", "CHANGEID"), changeidL, 0);
				crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), useridL, 0));
				crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), authkey, 0));
				dObj = getApprovalDetailsDO(crit1);
				logger.log(Level.INFO,"checkKeyWithUserID():Old:  userid::"+userid+" changeid::"+changeid+" found::"+(dObj != null && !dObj.isEmpty()));
			}

			if (dObj.isEmpty()) {
				return false;
			}
			else {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null when the user has no non-login key for the change.
	 */
	public String getUserKeyForChange(Long userId, Long changeId) throws Exception {
		logger.log(Level.FINER,"getuserkeyforchange() userid::"+userId+" changeid::"+changeId);
		String key = null;
		SelectQueryImpl sql = getNonLoginKeySQL();

		Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeId, 0);
		cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), userId, 0));

		sql.setCriteria(cri);

		DataObject dObj = dataAccess.get(sql);
		Row row = dObj.getRow("Change_NonLoginKeys");

		if (row != null) {
			key = (String) row.get("AUTHKEY");
		}
		logger.log(Level.FINER,"getuserkeyforchange() key found::"+(key != null));
		return key;
	}

	public SelectQueryImpl getRoleVsStagePermissionSQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRolesVsStages"));
		sql.addSelectColumn(Column.getColumn("ChangeRolesVsStages", "*"));
		return sql;
	}

	public DataObject getRoleVsStagePermissionDO() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeRolesVsStages");
		// Cached under one key tied to ChangeRolesVsStages; a miss loads the whole table and
		// stores it.
		DataObject roleDO = (DataObject)CacheUtil.getFromCache("CHANGEROLESVSSTAGES_DETAILS", tableNames, true);
		if (roleDO == null){
			SelectQueryImpl roleSQL = getRoleVsStagePermissionSQL();
			roleDO = DataAccess.get(roleSQL);
			CacheUtil.addToCache("CHANGEROLESVSSTAGES_DETAILS", roleDO, tableNames);
		}
		logger.log(Level.FINER,"getrolevsstagepermissiondo() roledo::"+roleDO);
		return roleDO;
	}

	/**
	 * Builds a JSON object keyed by role id, each holding view, edit and approve flags for this
	 * stage only. A bad stageid throws; a failure while reading rows returns the entries built so
	 * far.
	 */
	public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception {
		logger.log(Level.FINER,"getrolevsstagepermissionmodel() stageid::"+stageid);
		JSONObject permJson = new JSONObject();
		Long stageIdL = new Long(stageid);
		try{
			DataObject permObj = getRoleVsStagePermissionDO();
			Iterator it1 = permObj.getRows("ChangeRolesVsStages");
			while (it1.hasNext()) {
				Row row = (Row)it1.next();
				Long sgId = (Long)row.get("STAGEID");
				if (sgId.equals(stageIdL)) {
					String roleId = row.get("ROLEID").toString();
					Boolean view = (Boolean)row.get("VIEWPERMISSION");
					Boolean edit = (Boolean)row.get("EDITPERMISSION");
					Boolean approve = (Boolean)row.get("APPROVEPERMISSION");

					Hashtable ht = new Hashtable();
					ht.put("viewPermission", view);
					ht.put("editPermission", edit);
					ht.put("approvePermission", approve);
					permJson.put(roleId, ht);
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception getting stage vs permission model",e);
			return permJson;
		}
		logger.log(Level.FINER,"getrolevsstagepermissionmodel() permjson::"+permJson);
		return permJson;
	}

	public JSONObject saveDownTime(LinkedHashMap map, String changeId) throws Exception {
		logger.log(Level.FINER,"savedowntime() map::"+map+" changeid ::"+changeId);
		try {
			JSONObject idmap = new JSONObject();
			String prevDT = "None";
			String action = "ADD";

			// Entries are read with map.get(i), so the map must be keyed by Integer 0 to size-1; a
			// key of any other type or a gap gives a null entry and a NullPointerException.
			for (int i=0; i<map.size(); i++) {
				// Each entry is added in its own DataObject with its own history row, so a failure
				// partway leaves the earlier entries saved.
				DataObject downDO = rUtil.getPersistenceRemote().constructDataObject();
				LinkedHashMap innermap = (LinkedHashMap)map.get(i);
				String desc = (String)innermap.get("desc");
				// The encoded text is only returned to the caller; the row keeps the raw text.
				// Spaces become "+" under URL encoding and are turned into "%20", so "a b" comes
				// back as "a%20b", while a typed "+" stays "%2B".
				desc = URLEncoder.encode(desc, "UTF-8");
				desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
				Row downRow = new Row("Change_DownTimeDetails");
				downRow.set("DESCRIPTION", (String)innermap.get("desc"));
				downRow.set("STARTTIME", (Long)innermap.get("start"));
				downRow.set("ENDTIME", (Long)innermap.get("end"));
				// The row takes its change id from the entry, while the history row uses the
				// changeId argument; callers must keep the two equal.
				downRow.set("CHANGEID", new Long((String)innermap.get("changeid")));
				downDO.addRow(downRow);

				Row historyRow = pcUtil.createHistoryRow(new Long(changeId), HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
				downDO.addRow(historyRow);
				downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC", prevDT, (String)innermap.get("desc"), "Change"));
				String startStr = ChangeManagementUtil.getInstance().getTimeAsString(null, (Long)innermap.get("start"));
				String endStr = ChangeManagementUtil.getInstance().getTimeAsString(null, (Long)innermap.get("end"));
				// A start or end of 0 or less gets no diff row; only positive times are recorded
				// in history.
				if (Long.valueOf((Long)innermap.get("start")).compareTo(Long.valueOf("0")) > 0) {
					downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME", "0", innermap.get("start").toString(), "Change"));
				}
				if (Long.valueOf((Long)innermap.get("end")).compareTo(Long.valueOf("0")) > 0) {
					downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME", "0", innermap.get("end").toString(), "Change"));
				}
				rUtil.add(downDO);
				// Cleared after each add so that later reads of this thread's downtime cache see
				// the new row.
				ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
				innermap.put("desc", desc);
				// DTID is read from the row only after it has been added.
				innermap.put("dtid", (Long)downRow.get("DTID"));
				innermap.put("startStr", startStr);
				innermap.put("endStr", endStr);
				idmap.put("dt_"+i, innermap);
			}
			logger.log(Level.FINER,"savedowntime() idmap::"+idmap);
			return idmap;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public SelectQueryImpl getDownTimeSQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_DownTimeDetails"));
		sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails","*"));
		return sql;
	}

	public DataObject getDownTimeDO(Long changeId) throws Exception {
		SelectQueryImpl sql = getDownTimeSQL();
		sql.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeId, 0));
		DataObject dobj = dataAccess.get(sql);
		return dobj;
	}

	/**
	 * Returns the downtimes keyed by Integer 0 to n-1, the same shape saveDownTime reads, with
	 * times both as user-formatted text and as raw longs.
	 */
	public LinkedHashMap getDownTimeDetails(Long changeId, Long userID) throws Exception {
		logger.log(Level.FINER,"getdowntimedetails() changeid::"+changeId+" userID::"+userID);
		LinkedHashMap outermap = new LinkedHashMap();
		LinkedHashMap innermap = new LinkedHashMap();

		// Reads this thread's cached downtime rows for the change rather than querying the
		// database.
		DataObject dobj = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeId);
		Iterator itr = dobj.getRows("Change_DownTimeDetails");
		int count = 0;
		while(itr.hasNext()) {
			innermap = (LinkedHashMap)outermap.get(count);
			if (innermap == null) {
				innermap = new LinkedHashMap();
			}
			Row row = (Row)itr.next();
			innermap.put("desc", row.get("DESCRIPTION"));
			innermap.put("start", ChangeManagementUtil.getInstance().getTimeAsString(userID, (Long)row.get("STARTTIME")));
			innermap.put("end", ChangeManagementUtil.getInstance().getTimeAsString(userID, (Long)row.get("ENDTIME")));
			innermap.put("startL", row.get("STARTTIME"));
			innermap.put("endL",row.get("ENDTIME"));
			innermap.put("dtid", row.get("DTID"));
			outermap.put(count, innermap);
			count++;
		}
		logger.log(Level.FINER,"getdowntimedetails() outermap::"+outermap);
		return outermap;
	}

	public void deleteDownTime(String changeid,String dtid) throws Exception {
		logger.log(Level.FINER,"deletedowntime() changeid ::"+changeid+" dtid ::"+dtid);
		try {
			Long changeidL = new Long(changeid);
			Long dtidL = new Long(dtid);
			Criteria crit = new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeidL, 0);
			Criteria crit1 = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtidL, 0);
			crit = crit.and(crit1);
			DataObject oldDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeidL);
			// The description is read from the cached rows before the delete, because the row is
			// gone afterwards. A dtid not in this change's cache gives a null row and the call
			// throws.
			Row dtRow = oldDO.getRow("Change_DownTimeDetails", crit1);
			String desc = dtRow.get("DESCRIPTION").toString();
			logger.log(Level.FINER,"deletedowntime() cri::"+crit);
			// The delete uses both change id and DTID, so only that downtime of this change is
			// removed.
			rUtil.getPersistenceRemote().delete(crit);
			DataObject downDO = rUtil.getPersistenceRemote().constructDataObject();
			Row historyRow = pcUtil.createHistoryRow(new Long(changeid), HdServiceDeskUtil.getInstance().getUserId(), "DELETE", "Change");
			historyRow.set("DESCRIPTION", desc);
			downDO.addRow(historyRow);
			downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC_DEL", "", HdServiceDeskUtil.getInstance().getUserId().toString(), "Change"));
			rUtil.add(downDO);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns raw start and end longs, or null on any failure, including a dtid not found for the
	 * change.
	 */
	public Hashtable getSingleDownTimeInfo(String changeid,String dtid) throws Exception {
		try {
			logger.log(Level.FINER,"getsingledowntimeinfo() changeid ::"+changeid+" dtid ::"+dtid);
			Long changeidL = new Long(changeid);
			Long dtidL = new Long(dtid);
			Hashtable ht = new Hashtable();
			DataObject dobj = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeidL);
			Criteria dtcri = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtidL, 0);
			Row row = dobj.getRow("Change_DownTimeDetails", dtcri);
			ht.put("desc", row.get("DESCRIPTION"));
			ht.put("start", row.get("STARTTIME"));
			ht.put("end", row.get("ENDTIME"));
			logger.log(Level.FINER,"getsingledowntimeinfo() hash::"+ht);
			return ht;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void updateSingleDownTimeInfo(String changeid,String dtid,String desc,String start,String end) throws Exception {
		logger.log(Level.FINER,"updatesingledowntimeinfo() changeid::"+changeid+" dtid::"+dtid+" desc::"+desc+" start ::"+start+" end::"+end);
		try{
			Long changeidL = new Long(changeid);
			Long dtidL = new Long(dtid);
			DataObject oldDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeidL);
			Criteria dtcri = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtidL, 0);
			Row dtRow = oldDO.getRow("Change_DownTimeDetails", dtcri);
			String prevDesc = "None";
			Long prevStart = new Long(0);
			Long prevEnd = new Long(0);
			Long startL = new Long("0");
			Long endL = new Long("0");
			// A blank start or end is stored as 0.
			if (!start.trim().equals("")) {
				startL = new Long(start);
			}
			if (!end.trim().equals("")) {
				endL = new Long(end);
			}
			String action = "UPDATE";
			prevDesc = (String)dtRow.get("DESCRIPTION");
			prevStart = (Long)dtRow.get("STARTTIME");
			prevEnd = (Long)dtRow.get("ENDTIME");
			dtRow.set("DESCRIPTION", desc);
			dtRow.set("STARTTIME", startL);
			dtRow.set("ENDTIME", endL);
			oldDO.updateRow(dtRow);
			// The history and the database are written only when something changed; otherwise the
			// row is changed only in the cached object, and that cache is cleared just below.
			if (!prevDesc.equals(desc) || !prevStart.equals(startL) || !prevEnd.equals(endL)) {
				Row historyRow = pcUtil.createHistoryRow(changeidL, HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
				historyRow.set("DESCRIPTION", desc);
				oldDO.addRow(historyRow);
				if (!prevDesc.equals(desc)){
					oldDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC", prevDesc, desc, "Change"));
				}
				if (prevStart.compareTo(startL) != 0) {
					// The new value recorded is the raw input string, so a blank field writes an
					// empty string here while the stored time is 0.
					oldDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME", prevStart.toString(), start, "Change"));
				}
				if (prevEnd.compareTo(endL) != 0) {
					oldDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME", prevEnd.toString(), end, "Change"));
				}
				rUtil.update(oldDO);
			}
			ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
			logger.log(Level.FINER,"updatesingledowntimeinfo() row::"+dtRow);
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	public Long getApprovedStatusId(Long stageId) throws Exception {
		try {
			logger.log(Level.FINER,"getapprovedstatusid() stageid::"+stageId);
			String [] statusArray = {"Accepted", "Approved", "Implementation - Completed", "Review - Successful", "Completed"};
			// Picks the prominent status of the stage whose name is one of these; none found, or
			// any error, returns null.
			Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, 8);
			cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), Boolean.TRUE, 0));
			logger.log(Level.FINER,"criteria for app. statusid:::" , cri);
			DataObject dobj = getStatusDOForStage(stageId);
			Row row = dobj.getRow("Change_StatusDefinition", cri);
			Long statusId = (Long)row.get("WFSTATUSID");
			logger.log(Level.FINER,"approved statusid:::" , statusId);
			return statusId;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public DataObject getStatusDOForStage(Long stageid) throws Exception {
		try {
			logger.log(Level.FINER,"getstatusdoforstage() stageid::"+stageid);
			List tableNames=new ArrayList();
			tableNames.add("Change_StatusDefinition");
			// Cached per stage id and tied to Change_StatusDefinition, so a miss loads only that
			// stage's statuses.
			DataObject statusDO =(DataObject)CacheUtil.getFromCache("STATUSDOFORSTAGE",stageid,tableNames,true);
			if(statusDO == null){
				SelectQueryImpl sql = getStatusSQL();
				sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageid, 0));
				statusDO = dataAccess.get(sql);
				CacheUtil.addToCache("STATUSDOFORSTAGE",stageid,statusDO,tableNames);
			}
			logger.log(Level.FINER,"getstatusdoforstage() statusDO ::"+statusDO);
			return statusDO;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * A TreeMap, so statuses come back sorted by WFSTATUSID; each value holds the action name and
	 * status name.
	 */
	public TreeMap getProminentStatusListForStage(Long stageid) throws Exception {
		try {
			logger.log(Level.FINER,"getprominentstatuslistforstage() stageid::"+stageid);
			TreeMap map = new TreeMap();
			HashMap innerMap = new HashMap();
			DataObject statusDO = getStatusDOForStage(stageid);
			Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), Boolean.TRUE, 0);
			Iterator itr = statusDO.getRows("Change_StatusDefinition", cri);
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				Long id = (Long)row.get("WFSTATUSID");
				logger.log(Level.FINE,"promi row:::" , row);
				logger.log(Level.FINE,"promi id::" , id);
				if (map.get(id) == null) {
					innerMap = new HashMap();
				}
				String actionname = (String)row.get("ACTIONNAME");
				String name = (String)row.get("STATUSNAME");
				innerMap.put("actionname", actionname);
				innerMap.put("name", name);
				map.put(id, innerMap);
			}
			logger.log(Level.FINER,"getprominentstatuslistforstage() map::"+map);
			return map;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public boolean deleteApproverInfo(Long changeId,Long apprvrId,Long userId) throws Exception {
		try {
			logger.log(Level.FINER,"deleteapproverinfo() changeid::"+changeId+" apprvrid::"+apprvrId);
			Criteria delCrit = new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, 0);
			Criteria delCrit1 = new Criteria(Column.getColumn("ChangeToCAB", "USERID"), apprvrId, 0);
			DataObject daob = rUtil.getPersistenceRemote().constructDataObject();
			Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeId, userId, "DELETE", "Change");
			// The history rows are added before the CAB member is deleted, and the member's
			// approvals are removed last. Returns true or throws.
			daob.addRow(historyRow);
			Object hisId = historyRow.get("HISTORYID");
			daob.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", apprvrId.toString(), "Change"));
			rUtil.getPersistenceRemote().add(daob);
			rUtil.getPersistenceRemote().delete(delCrit.and(delCrit1));
			logger.log(Level.FINER,"deleteapproverinfo() crit::"+delCrit+" delCrit1 ::"+delCrit1);
			CMApproval.getInstance().removeApprForRemovedCABMember(new Long(changeId.longValue()), new Long(apprvrId.longValue()));
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * returns status list for a particular stage
	 * 
	 * @param stageid
	 *            stage id
	 * @param selectAll
	 *            select all or active status values yes -> select all no ->
	 *            only active values for that stage
	 * @param curStatusID
	 *            current status id for change. included when select all no
	 * @param curStageID
	 *            current stage id for change. included when select all no
	 * @param permission
	 *            "withoutedit" or "withoutapproval" restricts the status names
	 * @return status list
	 */
	public LinkedHashMap<Long, String> getStatusListForStage(Long stageid,
			Boolean selectAll, Long curStatusID, Long curStageID,
			String permission) throws Exception {
		try {
			logger.log(
					Level.FINER,
					"getstatuslistforstage() stageid::"
							+ stageid
							+ "selectall::"
							+ selectAll
							+ "curstatusid ::"
							+ curStatusID
							+ "cutStageID::"
							+ curStageID
							+ "permission::"
							+ permission);
			LinkedHashMap map = new LinkedHashMap();
			String[] str = new String[] { "Accepted", "Approved", "Rejected",
					"Implementation - Completed", "Implementation - Back Out",
					"Review - Successful", "Review - Failed", "Completed",
					"Canceled" };
			Criteria cri = null;
			// "withoutedit" and "withoutapproval" test the same status names with different
			// comparators (8 and 9). Any other permission value, or null, adds no name filter.
			if((permission !=null) && (permission.equals("withoutedit"))){
				 cri = new Criteria(Column.getColumn("Change_StatusDefinition",
							"STATUSNAME"), str, 8);				
			}else if((permission!=null) && permission.equals("withoutapproval")){
				 cri = new Criteria(Column.getColumn("Change_StatusDefinition",
							"STATUSNAME"), str, 9);
			}
			
			// selectAll is unboxed here, so a null value throws.
			if (!selectAll) {
				if(cri != null){
					 cri = cri.and(new Criteria(Column.getColumn(
							"Change_StatusDefinition", "ISDELETED"),
							Boolean.FALSE, 0));
				}else{
					cri = new Criteria(Column.getColumn(
							"Change_StatusDefinition", "ISDELETED"),
							Boolean.FALSE, 0);
				}
				
				// The current status is ORed onto the whole criteria, so it is kept even when it
				// is deleted or excluded by the permission names. stageid must be non-null
				// whenever curStageID is given.
				if ((curStageID != null) && (stageid.equals(curStageID))
						&& (curStatusID != null)) {
					cri = cri.or(new Criteria(Column.getColumn(
							"Change_StatusDefinition", "WFSTATUSID"),
							curStatusID, 0));
				}
			}
			// Rows are filtered from this stage's status data object. The LinkedHashMap keeps the
			// order in which they come back.
			DataObject ds = getStatusDOForStage(stageid);
			Iterator statusItr = ds.getRows("Change_StatusDefinition", cri);
			while (statusItr.hasNext()) {
				Row row = (Row) statusItr.next();
				map.put(row.get("WFSTATUSID"), row.get("STATUSDISPLAYNAME"));
			}
			logger.log(Level.FINER, "status list for stage::" + map);
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Shared by both closure-code lookups. Callers add their own criteria through setCriteria.
	 */
	public SelectQueryImpl changeClosureCodeSQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(
				Table.getTable("Change_ClosureCode"));
		sql.addSelectColumn(Column.getColumn("Change_ClosureCode", "*"));
		SortColumn sc = new SortColumn(
				Column.getColumn("Change_ClosureCode", "NAME"), true);
		sql.addSortColumn(sc);
		return sql;
	}

	public ReadOnlyMap<Long, String> getChange_AllClosureCodeDef()
			throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("Change_ClosureCode");
			// A HashMap is used, so the NAME sort of the query is not kept in the returned map.
			HashMap<Long, String> hash = new HashMap<Long, String>();
			// Both closure-code caches are registered against Change_ClosureCode. Only the "ALL"
			// map holds deleted codes.
			ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache(
					"ALLCHANGECLOSURECODE_DETAILS", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = changeClosureCodeSQL();
				DataObject dataObject = dataAccess.get(sql);
				Iterator iter = dataObject.getRows("Change_ClosureCode");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put((Long) row.get("ID"), (String) row.get("NAME"));
				}
				data = new ReadOnlyMap(hash);
				CacheUtil.addToCache("ALLCHANGECLOSURECODE_DETAILS", data,
						tableNames);
			}
			logger.log(Level.FINER, "all change closure code details ::" + data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public ReadOnlyMap<Long, String> getChange_ActiveClosureCodeDef(
			Long closeId) throws Exception {
		try {
			logger.log(Level.FINER,
					"getchange_activeclosurecodedef() closeId ::" + closeId);
			HashMap<Long, String> hash = new HashMap<Long, String>();
			List tableNames = new ArrayList();
			tableNames.add("Change_ClosureCode");
			ReadOnlyMap<Long,String> data = (ReadOnlyMap) CacheUtil.getFromCache(
					"ACTIVECHANGECLOSURECODE_DETAILS", tableNames, true);
			if (data == null) {
				hash = new HashMap<Long, String>();
				SelectQueryImpl sql = changeClosureCodeSQL();
				sql.setCriteria(new Criteria(Column.getColumn(
						"Change_ClosureCode", "ISDELETED"), Boolean.FALSE,
						0));

				DataObject dataObject = dataAccess.get(sql);
				Iterator iter = dataObject.getRows("Change_ClosureCode");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put((Long) row.get("ID"), (String) row.get("NAME"));
				}
				data = new ReadOnlyMap(hash);
				CacheUtil.addToCache("ACTIVECHANGECLOSURECODE_DETAILS", data,
						tableNames);
			}
			// The active map is copied before closeId is added, so the cached map is never changed
			// for one caller. If closeId is not in the full map either, it is added with a null
			// name.
			hash = new HashMap<Long, String>(data);
			if ((closeId != null) && (hash.get(closeId) == null)) {
				ReadOnlyMap fullMap = getChange_AllClosureCodeDef();
				hash.put(closeId, (String) fullMap.get(closeId));
				data = new ReadOnlyMap(hash);
			}
			logger.log(Level.FINER, "active closure code def data::" + data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Shared base query for both risk maps, sorted by NAME.
	 */
	public SelectQueryImpl getRiskDefinitionSQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(
				Table.getTable("RiskDefinition"));
		sql.addSelectColumn(Column.getColumn("RiskDefinition", "*"));
		SortColumn sc = new SortColumn(
				Column.getColumn("RiskDefinition", "NAME"), true);
		sql.addSortColumn(sc);
		return sql;
	}

	public ReadOnlyMap<Long, String> getAllRiskDetails() throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("RiskDefinition");
			// The full and active risk maps are cached separately, both against RiskDefinition.
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache(
					"ALL_RISK_DETAILS", tableNames, true);
			if (data == null) {
				HashMap hp = new HashMap();
				SelectQueryImpl sql = getRiskDefinitionSQL();
				DataObject dobj = dataAccess.get(sql);
				Iterator iter = dobj.getRows("RiskDefinition");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hp.put((Long) row.get("RISKID"), (String) row.get("NAME"));
				}
				data = new ReadOnlyMap(hp);
				CacheUtil.addToCache("ALL_RISK_DETAILS", data, tableNames);
			}
			logger.log(Level.FINER, "data in getall risk details:" + data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public ReadOnlyMap<Long, String> getActiveRiskDetails(Long riskID)
			throws Exception {
		try {
			logger.log(Level.FINER, "getactiveriskdetails() riskid::" + riskID);
			HashMap hp = new HashMap();
			List tableNames = new ArrayList();
			tableNames.add("RiskDefinition");
			ReadOnlyMap<Long,String> data = (ReadOnlyMap) CacheUtil.getFromCache(
					"ACTIVE_RISK_DETAILS", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = getRiskDefinitionSQL();
				sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition",
						"ISDELETED"), Boolean.FALSE, 0));
				DataObject dObj = dataAccess.get(sql);
				Iterator iter = dObj.getRows("RiskDefinition");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hp.put((Long) row.get("RISKID"), (String) row.get("NAME"));
				}
				data = new ReadOnlyMap(hp);
				CacheUtil.addToCache("ACTIVE_RISK_DETAILS", data,
						tableNames);
			}
			// The cached active map is copied so the extra riskID does not leak into the cache. An
			// unknown riskID is mapped to null.
			hp = new HashMap(data);
			if ((riskID != null) && (hp.get(riskID) == null)) {
				ReadOnlyMap fullMap = getAllRiskDetails();
				hp.put(riskID, fullMap.get(riskID));
				data = new ReadOnlyMap(hp);
			}
			logger.log(Level.FINER,
					"data in get active risk for changedetails:" + data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public ReadOnlyMap<Long, String> getAllStageIDWithName() throws Exception {
		try {
			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StageDefinition");
			ReadOnlyMap stageMap = (ReadOnlyMap) CacheUtil.getFromCache(
					"ALLSTAGEID_INAME_MAP", tableNames, true);
			if (stageMap == null) {
				SelectQueryImpl sql = getStageSQL();
				DataObject stageDO = dataAccess.get(sql);
				LinkedHashMap<Long,String> hash = new LinkedHashMap<Long,String>();
				Iterator iter = stageDO.getRows("Change_StageDefinition");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put((Long) row.get("WFSTAGEID"), (String) row.get("NAME"));
				}
				stageMap = new ReadOnlyMap(hash);
				CacheUtil.addToCache("ALLSTAGEID_INAME_MAP", stageMap,
						tableNames);
			}
			logger.log(Level.FINER, "all stage id with name::", stageMap);
			return stageMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public ReadOnlyMap<Long, String> getActiveStageIDWithName(Long stageID)
			throws Exception {
		try {
			logger.log(Level.FINER,
					"getactivestageidwithname() stageID::" + stageID);
			LinkedHashMap<Long,String> hash = new LinkedHashMap<Long,String>();
			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StageDefinition");
			ReadOnlyMap<Long,String> data = (ReadOnlyMap) CacheUtil.getFromCache(
					"ACTIVESTAGEID_INAME_MAP", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = getStageSQL();
				Criteria cri = new Criteria(Column.getColumn(
						"Change_StageDefinition", "ISDELETED"), Boolean.FALSE,
						0);
				sql.setCriteria(cri);
				DataObject stageDO = dataAccess.get(sql);
				Iterator iter = stageDO.getRows("Change_StageDefinition");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put((Long) row.get("WFSTAGEID"), (String) row.get("NAME"));
				}
				data = new ReadOnlyMap(hash);
				CacheUtil.addToCache("ACTIVESTAGEID_INAME_MAP", data,
						tableNames);
			}
			// The copy keeps the cached map as it is and keeps the cached order. An unknown
			// stageID is added at the end with a null name.
			hash = new LinkedHashMap<Long,String>(data);
			if ((stageID != null) && (hash.get(stageID) == null)) {
				ReadOnlyMap fullMap = getAllStageIDWithName();
				hash.put(stageID, (String) fullMap.get(stageID));
				data = new ReadOnlyMap(hash);
			}
			logger.log(Level.FINER, "active stage id with name::" + data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public DataObject getChangeToClosureCodeDO(Long changeId) throws Exception {
		logger.log(Level.FINER,
				"getchangetoclosurecodedo() changeid::" + changeId);
		// Only query construction is timed here. The fetch on the last line falls outside the
		// measured span.
		long start = System.currentTimeMillis();
		SelectQueryImpl sql = new SelectQueryImpl(
				Table.getTable("ChangeToClosureCode"));
		sql.addSelectColumn(Column.getColumn("ChangeToClosureCode", "*"));
		sql.setCriteria(new Criteria(Column
				.getColumn("ChangeToClosureCode", "CHANGEID"), changeId,
				0));
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getResolutionDetails : $0 ms",
				new Object[] { Long.valueOf(end - start) });
		logger.log(Level.FINER, "getchangetoclosurecodedo() sql::"
				+ RelationalAPI.getInstance().getSelectSQL(sql));
		// This reads through LookUpUtil's persistence instead of dataAccess, so no cache is
		// involved.
		return LookUpUtil.getPersistence().get(sql);
	}

	public ReadOnlyMap<Long, Boolean> getDeletedStatusListForStage(Long stageid)
			throws Exception {
		try {
			logger.log(Level.FINER,
					"getdeletedstatuslistforstage() stageid::" + stageid);
			// Maps every status of the stage, deleted ones included, to its ISDELETED flag.
			HashMap<Long, Boolean> map = new LinkedHashMap<Long, Boolean>();
			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");
			ReadOnlyMap<Long, Boolean> statusMap = (ReadOnlyMap) CacheUtil.getFromCache(
					"ISDELETEDLISTFORSTAGE", stageid, tableNames, true);
			if (statusMap == null) {
				SelectQueryImpl sql = getStatusSQL();
				sql.setCriteria(new Criteria(Column.getColumn(
						"Change_StatusDefinition", "WFSTAGEID"), stageid,
						0));
				DataObject obj = dataAccess.get(sql);
				Iterator itr = obj.getRows("Change_StatusDefinition");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Long id = (Long) row.get("WFSTATUSID");
					Boolean delSt = (Boolean) row.get("ISDELETED");
					map.put(id, delSt);
				}
				statusMap = new ReadOnlyMap(map);
				logger.log(Level.FINER, "deleted status list for stage::"
						+ statusMap);
				CacheUtil.addToCache("ISDELETEDLISTFORSTAGE", stageid,
						statusMap, tableNames);
			}
			return statusMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void updateNonLoginKeyDetails(Long changeID, Long userID,
			String authkey) throws Exception {
		try {
			logger.log(Level.FINER, "updatenonloginkeydetails() changeid::"
					+ changeID + " userid::" + userID);
			DataObject NLDO = rUtil.getPersistenceRemote()
					.constructDataObject();
			Row row = new Row("Change_NonLoginKeys");
			row.set("CHANGEID", changeID);
			row.set("USERID", userID);
			row.set("AUTHKEY", authkey);
			NLDO.addRow(row);
			logger.log(Level.FINER, "updatenonloginkeydetails() do::" + NLDO);
			rUtil.add(NLDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID,
			String identifier) throws Exception {
		// userID is only logged. The criteria below are built for the user resolved in
		// getChangeIdsAssociatedWithUser.
		logger.log(Level.FINER,
				"getapprovedunapprovedcntsql() userid::" + userID
						+ " identifier::" + identifier);
		// Change table
		SelectQueryImpl changeSQL = new SelectQueryImpl(
				Table.getTable("ChangeDetails"));
		Column changeCol = Column.getColumn("ChangeDetails", "CHANGEID");
		changeSQL.addSelectColumn(changeCol);
		// Grouping by CHANGEID returns each matching change once.
		changeSQL.addGroupByColumn(changeCol);
		// add change criteria
		Criteria userChangeIdsCrit = getChangeIdsAssociatedWithUser(identifier);
		changeSQL.setCriteria(userChangeIdsCrit);
		logger.log(Level.FINER,
				"getapprovedunapprovedcntsql() returning SQL:: " + changeSQL);
		return changeSQL;
	}
	
	
	/**
	 * Collects the ids of changes where the user holds any role. A null userID means the current
	 * user. The set drops a change that is listed under several roles.
	 */
	public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception {
		if (userID == null) {
			userID = ServiceDeskUtil.getInstance().getUserId();
		}
		SelectQueryImpl changeRoleSQL = new SelectQueryImpl(
				Table.getTable("ChangeRoleUserMapping"));
		Column changeIdCol = Column.getColumn("ChangeRoleUserMapping",
				"CHANGEID");
		Column roleIdCol = Column
				.getColumn("ChangeRoleUserMapping", "ROLEID");
		Column userIdCol = Column
				.getColumn("ChangeRoleUserMapping", "USERID");
		changeRoleSQL.addSelectColumn(changeIdCol);
		changeRoleSQL.addSelectColumn(roleIdCol);
		changeRoleSQL.addSelectColumn(userIdCol);
		Criteria userIDCrit = new Criteria(Column.getColumn(
				"ChangeRoleUserMapping", "USERID"), userID,
				0);
		changeRoleSQL.setCriteria(userIDCrit);
		logger.log(Level.FINE, "getchangeidsassociatedwithuser():: changeRoleSQL"
				+ changeRoleSQL);
		DataObject roleDetails = DataAccessUtil.getInstance().get(
				changeRoleSQL);
		HashSet changeIds = new HashSet();
		for (Iterator<Row> ir = roleDetails.getRows("ChangeRoleUserMapping"); ir
				.hasNext();) {
			Row data = ir.next();
			changeIds.add(data.get("CHANGEID"));
		}
		return changeIds;
	}

	public Criteria getChangeIdsAssociatedWithUser(String identifier,
			String tableAlias, Long userID) throws Exception {
		// A null alias falls back to ChangeDetails. The alias must name a table or alias in the
		// caller's query that has CHANGEID, TECHNICIANID, CHANGEMANAGERID, INITIATORID, WFSTATUSID
		// and APPR_STATUSID.
		if (tableAlias == null) {
			tableAlias = "ChangeDetails";
		}

		// A null userID means the logged-in user. The same id is used for the role, CAB and column
		// checks.
		if (userID == null) {
			userID = ServiceDeskUtil.getInstance().getUserId();
		}
		// The role set is extended with CAB memberships, so a change is matched whether the user
		// is linked by role or by CAB.
		HashSet changeIds = getChangeIdsSetAssociatedWithUser(userID);
		SelectQueryImpl changeCABSQL = new SelectQueryImpl(
				Table.getTable("ChangeToCAB"));
		Column changeIdCol2 = Column.getColumn("ChangeToCAB", "CHANGEID");
		Column userIdCol2 = Column.getColumn("ChangeToCAB", "USERID");
		changeCABSQL.addSelectColumn(changeIdCol2);
		changeCABSQL.addSelectColumn(userIdCol2);
		Criteria userIDCrit1 = new Criteria(Column.getColumn("ChangeToCAB",
				"USERID"), userID, 0);
		changeCABSQL.setCriteria(userIDCrit1);
		logger.log(Level.FINE, "getchangeidsassociatedwithuser():: changecabsql "
				+ changeCABSQL);
		DataObject cabDetails = DataAccessUtil.getInstance().get(
				changeCABSQL);

		for (Iterator<Row> ir1 = cabDetails.getRows("ChangeToCAB"); ir1
				.hasNext();) {
			Row data = ir1.next();
			changeIds.add(data.get("CHANGEID"));
		}

		Criteria listViewCrit = new Criteria(Column.getColumn(tableAlias,
				"CHANGEID"), changeIds.toArray(), 8);

		Criteria roleCrit3 = new Criteria(Column.getColumn(tableAlias,
				"TECHNICIANID"), userID, 0);
		Criteria roleCrit4 = new Criteria(Column.getColumn(tableAlias,
				"CHANGEMANAGERID"), userID, 0);
		Criteria roleCrit5 = new Criteria(Column.getColumn(tableAlias,
				"INITIATORID"), userID, 0);
		// Base rule: the change is in the role/CAB set, or the user is its technician, change
		// manager or initiator. The identifier filters below are ANDed onto this whole OR.
		Criteria crit2 = roleCrit3.or(roleCrit4).or(roleCrit5);
		listViewCrit = listViewCrit.or(crit2);

		// The Close stage must define statuses named "Completed" and "Canceled". These ids drive
		// every identifier filter.
		Long compID = ChangeAdminUtil.getInstance().getStatusId(
				ChangeAdminUtil.getInstance().getStageId("Close"),
				"Completed");
		Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(
				ChangeAdminUtil.getInstance().getStageId("Close"),
				"Canceled");
		// Both status checks use comparator 1 against the Completed and Canceled ids. MY_CLOSED
		// instead uses comparator 0 on Completed only, so Canceled changes are not part of it.
		Criteria compCrit = new Criteria(Column.getColumn(tableAlias,
				"WFSTATUSID"), compID, 1);
		Criteria rejectedCrit = new Criteria(Column.getColumn(tableAlias,
				"WFSTATUSID"), rejectedID, 1);

		// An identifier that is null or not one of the four names gets the base criteria with no
		// status or approval filter.
		if ((identifier != null) && (identifier.equals("MY_UNAPPROVED"))) {
			// MY_UNAPPROVED and MY_APPROVED differ only in the APPR_STATUSID value (1 and 2). Both
			// apply the same two status checks as MY_OPEN.
			Criteria unApprCrit = new Criteria(Column.getColumn(tableAlias,
					"APPR_STATUSID"), new Long(1L), 0);
			listViewCrit = listViewCrit.and(unApprCrit).and(compCrit)
					.and(rejectedCrit);
		} else if ((identifier != null) && (identifier.equals("MY_APPROVED"))) {
			Criteria apprCri = new Criteria(Column.getColumn(tableAlias,
					"APPR_STATUSID"), new Long(2L), 0);
			listViewCrit = listViewCrit.and(apprCri).and(compCrit)
					.and(rejectedCrit);
		} else if ((identifier != null) && (identifier.equals("MY_OPEN"))) {
			listViewCrit = listViewCrit.and(compCrit).and(rejectedCrit);
		} else if ((identifier != null) && (identifier.equals("MY_CLOSED"))) {

			Criteria newCriteria1 = new Criteria(Column.getColumn(tableAlias,
					"WFSTATUSID"), compID, 0);
			Criteria closeCrit = newCriteria1;
			listViewCrit = listViewCrit.and(closeCrit);

		}

		logger.log(Level.FINE,
				"getchangeidsassociatedwithuser():: identifier" + identifier
						+ " list view crit " + listViewCrit);
		return listViewCrit;
	}

	/**
	 * Builds the criteria on the ChangeDetails table for the current user.
	 */
	public Criteria getChangeIdsAssociatedWithUser(String identifier)
			throws Exception {
		Criteria c = getChangeIdsAssociatedWithUser(identifier, null,
				null);
		return c;
	}
	
	
	/**
	 * Builds the criteria on the given alias for the current user.
	 */
	public Criteria getChangeIdsAssociatedWithUser(String identifier,
			String tableAlias) throws Exception {
		Criteria c = getChangeIdsAssociatedWithUser(identifier, tableAlias,
				null);
		return c;
	}
	
	
	public Boolean isEmergencyWorkflow(Long wfId) throws Exception {
		try {
			logger.log(Level.FINER, "isemergencyworkflow() wfid::" + wfId);
			Criteria crit = new Criteria(Column.getColumn(
					"ChangeWF_Definition", "ID"), wfId, 0);
			Row wfRow = getWorkflowDO().getRow("ChangeWF_Definition", crit);
			logger.log(Level.FINER, "wfrow in default wf name::" + wfRow);
			// ISEMERGENCY is unboxed, so a null value throws. The exception is printed and then
			// rethrown.
			if ((Boolean) wfRow.get("ISEMERGENCY")) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

    /**
     * Selects every ChangeTemplate column, sorted by NAME ascending. Callers add their own
     * criteria to the returned query.
     */
    public SelectQueryImpl getChTpltSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeTemplate", "NAME"), true));
        return sql;
    }

    /**
     * Returns the whole ChangeTemplate table, deleted templates included. Callers filter its rows
     * in memory, so it is queried only when the cache has no entry.
     */
    public DataObject getChTpltDO() throws Exception {

        List tableNames = new ArrayList();
        tableNames.add("ChangeTemplate");

        DataObject tpltDO = (DataObject) CacheUtil.getFromCache("CHANGE_TPLT_DO", tableNames, true);
        if (tpltDO == null) {
            SelectQueryImpl tpltSql = this.getChTpltSQL();
            tpltDO = dataAccess.get(tpltSql);
            CacheUtil.addToCache("CHANGE_TPLT_DO", tpltDO, tableNames);
        }
        logger.log(Level.FINER, "getchtpltdo() do::" + tpltDO);
        return tpltDO;
    }

    /**
     * Builds id to detail maps for templates that are not deleted. If activeTpltId is a deleted
     * template, it is appended last so a record already using it can still show it. A null
     * activeTpltId adds nothing.
     */
    public java.util.HashMap<Long, java.util.HashMap> getTemplatesFullInfo(Long activeTpltId) throws Exception {
        try {
            logger.log(Level.FINER, "gettemplatesfullinfo() activetplt::" + activeTpltId);
            java.util.HashMap innerMap = new java.util.HashMap();
            // LinkedHashMap keeps the order in which the rows were read, and the extra deleted
            // template stays at the end.
            java.util.LinkedHashMap<Long, java.util.HashMap> outerMap = new java.util.LinkedHashMap();

            DataObject doObj = this.getChTpltDO();
            // Filters the cached full template data instead of running a new query.
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0);
            Iterator tpltItr = doObj.getRows("ChangeTemplate", crit);
            boolean isPresent = false;
            while (tpltItr.hasNext()) {
                Row tpltRow = (Row) tpltItr.next();
                Long templateId = (Long) tpltRow.get("TEMPLATEID");
                if (templateId.equals(activeTpltId)) {
                    isPresent = true;
                }
                if (outerMap.get(templateId) == null) {
                    innerMap = new java.util.HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
            }
            logger.log(Level.FINER, "getTemplatesFullInfo():: All Active Templates Details " + outerMap);
            // isPresent is only false here when the id matched no row that is not deleted, so its
            // row is looked up again without the ISDELETED filter.
            if (!isPresent && activeTpltId != null) {
                Criteria crit1 = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), activeTpltId, 0);
                Row tpltRow = (Row) doObj.getRow("ChangeTemplate", crit1);

                Long templateId = (Long) tpltRow.get("TEMPLATEID");
                if (outerMap.get(templateId) == null) {
                    innerMap = new java.util.HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
                logger.log(Level.FINER, "getTemplatesFullInfo():: All Active Templates Details with deleted template " + outerMap);
            }
            return outerMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps every template id to its name, deleted ones included. TreeMap orders the entries by id.
     */
    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        try {
            TreeMap<Long, String> map = new TreeMap();

            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");

            ReadOnlyMap<java.lang.Long, java.lang.String> data = (ReadOnlyMap<java.lang.Long, java.lang.String>) CacheUtil.getFromCache("ALL_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sq = this.getChTpltSQL();
                DataObject doObj = dataAccess.get(sq);
                Iterator tpltItr = doObj.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
                CacheUtil.addToCache("ALL_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, "get all template map::" + data);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps templates that are not deleted to their names. If tpltID is given and is missing from
     * that map, it is added from the full map.
     */
    public ReadOnlyMap<Long, String> getActiveTemplates(Long tpltID) throws Exception {
        try {
            logger.log(Level.FINER, "getActiveTemplates() id::" + tpltID);
            TreeMap<Long, String> map = new TreeMap();

            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");

            // The cached map holds only templates that are not deleted; the extra tpltID entry is
            // never written back into it.
            ReadOnlyMap<java.lang.Long, java.lang.String> data = (ReadOnlyMap<java.lang.Long, java.lang.String>) CacheUtil.getFromCache("ACTIVE_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = this.getChTpltSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0));
                DataObject tpltDO = dataAccess.get(sql);
                Iterator tpltItr = tpltDO.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
                CacheUtil.addToCache("ACTIVE_TPLT_MAP", data, tableNames);
            }
            // Copies the cached map so that adding tpltID below does not change the shared cached
            // instance.
            map = new TreeMap(data);
            if (tpltID != null && map.get(tpltID) == null) {
                com.calvodex.servicedesk.common.ReadOnlyMap<Long, String> fullMap = this.getAllTemplates();
                map.put(tpltID, fullMap.get(tpltID));
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
            }
            logger.log(Level.FINER, "active template map::" + data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps emergency templates, deleted ones included, from id to name.
     */
    public ReadOnlyMap<Long, String> getAllEmergencyTemplates() throws Exception {
        try {
            TreeMap<Long, String> map = new TreeMap();

            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");

            ReadOnlyMap<java.lang.Long, java.lang.String> data = (ReadOnlyMap<java.lang.Long, java.lang.String>) CacheUtil.getFromCache("ALL_EMERGENCY_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sq = this.getChTpltSQL();
                sq.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0));
                DataObject doObj = dataAccess.get(sq);
                Iterator tpltItr = doObj.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
                CacheUtil.addToCache("ALL_EMERGENCY_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, "get all emergency templates::" + data);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same pattern as getActiveTemplates, limited to emergency templates. A missing tpltID is
     * looked up in the emergency-only full map.
     */
    public ReadOnlyMap<Long, String> getActiveEmergencyTemplates(Long tpltID) throws Exception {
        try {
            logger.log(Level.FINER, "getactiveemergencytemplates() id::" + tpltID);
            TreeMap<Long, String> map = new TreeMap();

            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");

            ReadOnlyMap<java.lang.Long, java.lang.String> data = (ReadOnlyMap<java.lang.Long, java.lang.String>) CacheUtil.getFromCache("ACTIVE_EMERGENCY_TPLT_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = this.getChTpltSQL();
                // Both conditions must hold: the template is not deleted and it is an emergency
                // template.
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0).and(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, 0)));

                DataObject tpltDO = dataAccess.get(sql);
                Iterator tpltItr = tpltDO.getRows("ChangeTemplate");
                while (tpltItr.hasNext()) {
                    Row tpltRow = (Row) tpltItr.next();
                    map.put((Long) tpltRow.get("TEMPLATEID"), (String) tpltRow.get("NAME"));
                }
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
                CacheUtil.addToCache("ACTIVE_EMERGENCY_TPLT_MAP", data, tableNames);
            }
            // Copies the cached map so that adding tpltID does not change the shared cached
            // instance.
            map = new TreeMap(data);
            if (tpltID != null && map.get(tpltID) == null) {
                com.calvodex.servicedesk.common.ReadOnlyMap<Long, String> fullMap = this.getAllEmergencyTemplates();
                map.put(tpltID, fullMap.get(tpltID));
                data = new ReadOnlyMap<java.lang.Long, java.lang.String>(map);
            }
            logger.log(Level.FINER, "get active emergency templates::" + data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the name from the row flagged ISDEFAULT in the cached template data.
     */
    public String getDefaultTemplateName() throws Exception {
        Criteria defCrit = new Criteria(Column.getColumn("ChangeTemplate", "ISDEFAULT"), Boolean.TRUE, 0);
        Row row = this.getChTpltDO().getRow("ChangeTemplate", defCrit);
        String defaultTplt = (String) row.get("NAME");
        return defaultTplt;
    }

    /**
     * Exact match on NAME against the cached template data, deleted templates included.
     */
    public Long getTemplateId(String tpltName) throws Exception {
        logger.log(Level.FINER, "gettemplateid() name::" + tpltName);
        Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tpltName, 0);
        Row row = this.getChTpltDO().getRow("ChangeTemplate", crit);
        Long tpltId = (Long) row.get("TEMPLATEID");
        logger.log(Level.FINER, "gettemplateid() id::" + tpltId);
        return tpltId;
    }

    /**
     * Builds a query for one template together with its rows from the six ChangeTplt_* tables, all
     * joined on TEMPLATEID.
     */
    public SelectQuery getChangeTemplateSQL(Object nameOrId) throws Exception {
        logger.log(Level.FINER, "getchangetemplatesql::" + nameOrId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        Join defFldVals = new Join("ChangeTemplate", "ChangeTplt_DefaultValues", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join udfFldVals = new Join("ChangeTemplate", "ChangeTplt_UDF", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join descVals = new Join("ChangeTemplate", "ChangeTplt_Desc", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join assetVals = new Join("ChangeTemplate", "ChangeTplt_Assets", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join serviceVals = new Join("ChangeTemplate", "ChangeTplt_Services", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
        Join cmVals = new Join("ChangeTemplate", "ChangeTplt_ChangeManager", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);

        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        // A numeric value is taken as the template id, anything else as the template name
        try {
            // A name made only of digits is read as an id. For example "42" gives TEMPLATEID = 42,
            // while "Minor" gives NAME = 'Minor'. nameOrId must not be null.
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tempID, 0);
        } catch (NumberFormatException nfe) {
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tempName, 0);
        }

        logger.log(Level.FINE, "getRequestTemplateSQL >> rtcr crit {0}", rtcr);

        sql.addJoin(defFldVals);
        sql.addJoin(udfFldVals);
        sql.addJoin(descVals);
        sql.addJoin(assetVals);
        sql.addJoin(serviceVals);
        sql.addJoin(cmVals);
        sql.setCriteria(rtcr);
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_DefaultValues", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_UDF", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Desc", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Assets", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Services", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_ChangeManager", "*"));
        logger.log(Level.FINER, "getChangetemplatesql() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    /**
     * A null id gives false. A non-numeric id throws NumberFormatException. Lookup uses the cached
     * template data, so deleted templates are found too.
     */
    public Boolean isEmergencyTemplate(String templateid) throws Exception {
        logger.log(Level.FINER, "isemergencytemplate() tempid::" + templateid);
        if (templateid != null) {
            Long tpltIdL = new Long(templateid);
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tpltIdL, 0);
            Row row = getChTpltDO().getRow("ChangeTemplate", crit);
            logger.log(Level.FINER, "isemergencytemplate() row::" + row);
            boolean emergency = (Boolean) row.get("ISEMERGENCY");
            return emergency;
        }
        return false;
    }

    /**
     * Each id must parse as a Long. Every deletion is written to the system log.
     */
    public void deleteCAB(String[] cabIds) throws Exception {
        try {
            for (int i = 0; i < cabIds.length; i++) {
                logger.log(Level.FINER, "deletecab() cabid::" + cabIds[i]);
                Criteria crit = new Criteria(Column.getColumn("CABDefinition", "CABID"), new Long(cabIds[i]), 0);
                rUtil.getPersistenceRemote().delete(crit);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", "CAB Id: " + cabIds[i] + " deleted", "", 2, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds grouped chart data for changes in the critTime window. mod and critTime must not be
     * null, because equals and and are called on them directly.
     */
    public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId) throws Exception {
        logger.log(Level.FINER, "getcvmodelforchart() mod::" + mod + " type::" + type + " cri::" + critTime + " siteid::" + siteId);
        if (mod.equals("CHANGETYPE")) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            // Because the query groups by CHANGETYPEID, every other selected column is wrapped in
            // maximum() so that it is valid in the grouped result. The name and alias keep the
            // result column readable by its plain name.
            Column col = Column.getColumn("ChangeDetails", "CHANGEID").maximum();
            col.setColumnName("CHANGEID");
            col.setColumnAlias("CHANGEID");

            Column colType = Column.getColumn("ChangeDetails", "CHANGETYPEID").maximum();
            colType.setColumnName("CHANGETYPEID");
            colType.setColumnAlias("CHANGETYPEID");

            Column colorCode = Column.getColumn("ChangeTypeDefinition", "COLORCODE").maximum();
            colorCode.setColumnName("COLORCODE");
            colorCode.setColumnAlias("COLORCODE");

            Column colorCodePK = Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID").maximum();
            colorCodePK.setColumnName("CHANGETYPEID");
            // A distinct alias keeps this column apart from the ChangeDetails CHANGETYPEID column,
            // which has the same name.
            colorCodePK.setColumnAlias("CTID");

            sql.addSelectColumn(col);
            sql.addSelectColumn(colType);
            // The count of changes per type is the chart value.
            sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
            sql.addGroupByColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
            sql.addSelectColumn(colorCode);
            sql.addSelectColumn(colorCodePK);

            sql.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[]{"CHANGETYPEID"}, new String[]{"CHANGETYPEID"}, 1));

            // The status id for "Completed" in the "Close" stage, used to build the WFSTATUSID
            // condition below.
            Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");

            Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
            Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2), 0);
            Criteria siteCri = null;
            // Site and group restriction is added only when a site is given and the lookup returns
            // a criteria.
            if (siteId != null) {
                siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
            }
            if (siteCri != null) {
                sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
            } else {
                sql.setCriteria(critTime.and(compCri).and(apprCri));
            }
            // Limits the chart to the first 100 grouped rows.
            sql.setRange(new Range(0, 100));
            CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
            logger.log(Level.FINER, "getcvmodelforchart() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
            return impl;
        } else {
            // Any mod other than URGENCY or IMPACT falls back to the priority tables and columns.
            String tableName = "PriorityDefinition";
            String columnName = "PRIORITYNAME";
            String pkCol = "PRIORITYID";
            if (mod.equals("URGENCY")) {
                tableName = "UrgencyDefinition";
                columnName = "NAME";
                pkCol = "URGENCYID";
            } else if (mod.equals("IMPACT")) {
                tableName = "ImpactDefinition";
                columnName = "NAME";
                pkCol = "IMPACTID";
            } else {
                mod = "PRIORITY";
            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            Column col = Column.getColumn("ChangeDetails", "CHANGEID").maximum();
            col.setColumnName("CHANGEID");
            col.setColumnAlias("CHANGEID");

            Column colType = Column.getColumn("ChangeDetails", pkCol).maximum();
            colType.setColumnName(pkCol);
            // Aliases are qualified with the table name because the ChangeDetails column and the
            // definition-table column share the name pkCol.
            colType.setColumnAlias("ChangeDetails." + pkCol);

            Column colorCodePK = Column.getColumn(tableName, pkCol).maximum();
            colorCodePK.setColumnName(pkCol);
            colorCodePK.setColumnAlias(tableName + "." + pkCol);

            sql.addSelectColumn(col);
            if (mod.equals("IMPACT")) {
                Column cc = Column.getColumn("ChangeDetails", pkCol).maximum();
                cc.setColumnName(pkCol);
                cc.setColumnAlias("ChangeDetails." + pkCol);
                sql.addSelectColumn(cc);
                sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
                sql.addJoin(new Join("ChangeDetails", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));
            } else {
                sql.addSelectColumn(colType);
                sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
                sql.addJoin(new Join("ChangeDetails", tableName, new String[]{pkCol}, new String[]{pkCol}, 1));

            }

            sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
            sql.addSelectColumn(colorCodePK);

            // The display name is also aggregated so that it is allowed alongside the GROUP BY on
            // pkCol.
            Column col1 = Column.getColumn(tableName, columnName).maximum();
            col1.setColumnName(columnName);
            col1.setColumnAlias(tableName + "." + columnName);
            sql.addSelectColumn(col1);

            // Same completed-status and approval filters as the CHANGETYPE branch.
            Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");

            Criteria compCri = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1);
            Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails", "APPR_STATUSID"), new Long(2), 0);
            Criteria siteCri = null;
            if (siteId != null) {
                siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
            }
            if (siteCri != null) {
                sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
            } else {
                sql.setCriteria(critTime.and(compCri).and(apprCri));
            }
            // Limits the chart to the first 100 grouped rows.
            sql.setRange(new Range(0, 100));
            CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);

            logger.log(Level.FINER, "getcvmodelforchart() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
            return impl;
        }
    }

	/**
	 * Counts changes per change type for a chart, joined to ChangeTypeDefinition for the color
	 * code. critTime must be non-null since the other criteria are chained onto it.
	 */
	public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime,String siteId) throws Exception
    {
        logger.log(Level.FINER, "getcvmodelforchangetypechart() cri::" + critTime + " siteid::" + siteId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "CHANGEID");
        Column colType = Column.getColumn("ChangeDetails", "CHANGETYPEID");
        Column colorCode = Column.getColumn("ChangeTypeDefinition","COLORCODE");
        Column colorCodePK = Column.getColumn("ChangeTypeDefinition","CHANGETYPEID");
        sql.addSelectColumn(col);
        sql.addSelectColumn(colType);
        sql.addSelectColumn(col.count());
        sql.addGroupByColumn(colType);
        sql.addSelectColumn(colorCode);
        sql.addSelectColumn(colorCodePK);
        sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition",new String[]{"CHANGETYPEID"},new String[]{"CHANGETYPEID"},1));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long("2"),0);
        Criteria siteCri = null;
        // Without a site ID, or when no restriction criteria comes back, the chart is not limited
        // by site or group.
        if(siteId != null)
        {
            siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
        }
        if(siteCri != null)
        {
            sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
        }
        else
        {
            sql.setCriteria(critTime.and(compCri).and(apprCri));
        }
        // At most 100 rows are returned.
        sql.setRange(new Range(0,100));
        logger.log(Level.FINER, "getcvmodelforchangetypechart() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
        return (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
    }

	/**
	 * Creates a change as a new record, not a copy.
	 */
	public DataObject addChange(HashMap bfKeyVals,String realPath) throws Exception
    {
        return addChange(bfKeyVals, realPath, "ADD");
    }

	public DataObject addChange(HashMap bfKeyVals,String realPath,String operation) throws Exception
    {
        logger.log(Level.FINER, "addchange() keyval::" + bfKeyVals + " realpath::" + realPath);
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        DataObject changeDO = rUtil.getPersistenceRemote().constructDataObject();
        Row changeRow = new Row("ChangeDetails");
        changeRow.set("TITLE",bfKeyVals.get("TITLE"));
        String reqId = (String)bfKeyVals.get("INITIATORID");
        String reqName = (String)bfKeyVals.get("reqName");
        boolean userEmpty = false;
        // When both the requester ID and name are blank, no initiator is recorded.
        if((reqId == null && (reqName == null || reqName.equals(""))) || (reqId != null && reqId.equals("") && (reqName == null || reqName.equals(""))))
        {
            userEmpty = true;
        }
        if(!userEmpty)
        {
            Long rId = null;
            if(reqId != null && !reqId.equals(""))
            {
                rId = new Long(reqId);
            }
            // A name without an ID is checked together with the logged-in user's ID.
            if(rId == null)
            {
                rId = userId;
            }
            if(ServiceDeskUtil.getInstance().isMSPLicense())
            {
                String siteIdStr = (String)bfKeyVals.get("SITEID");
                Long siteIdL = null;
                if(siteIdStr != null)
                {
                    siteIdL = new Long(siteIdStr);
                }
                reqId = woUtil.checkForUser(rId,reqName, siteIdL);
            }
            else
            {
                reqId = woUtil.checkForUser(rId,reqName);
            }
            // If checkForUser returns null, INITIATORID stays unset.
            if(reqId != null)
            {
                changeRow.set("INITIATORID",new Long(reqId));
            }
        }
        setValueToRow(changeRow,bfKeyVals,"TECHNICIANID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"CATEGORYID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"SUBCATEGORYID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"ITEMID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"PRIORITYID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"URGENCYID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"RISKID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"IMPACTID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"SITEID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"GROUPID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"WFID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"TEMPLATEID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"CHANGETYPEID","-1","Long");
        // A missing or "-1" stage starts the change at the Submission stage.
        if(bfKeyVals.get("WFSTAGEID")==null || bfKeyVals.get("WFSTAGEID").equals("-1"))
        {
            changeRow.set("WFSTAGEID",ChangeAdminUtil.getInstance().getStageId("Submission"));
        }
        else
        {
            setValueToRow(changeRow,bfKeyVals,"WFSTAGEID","-1","Long");
        }
        setValueToRow(changeRow,bfKeyVals,"WFSTATUSID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"REASONFORCHANGEID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"CHANGEMANAGERID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"ISRETROSPECTIVE","-1","Boolean");
        setValueToRow(changeRow,bfKeyVals,"ISEMERGENCY","-1","Boolean");

        Row resRow = new Row("ChangeResolution");
        resRow.set("CHANGEID",changeRow.get("CHANGEID"));
		if(bfKeyVals.get("IMPACTDESC") != null && !bfKeyVals.get("IMPACTDESC").equals(""))
		{
			resRow.set("IMPACTDESC",bfKeyVals.get("IMPACTDESC"));
			resRow.set("IMPACTDESC_ON",new Long(System.currentTimeMillis()));
			resRow.set("IMPACTDESC_BY",HdServiceDeskUtil.getInstance().getUserId());
		}
        if(bfKeyVals.get("SERVICEID") != null){
            // SERVICEID and ASSETID hold String arrays. Each entry must parse as a Long and gets
            // one link row.
            String[] services = (String[])bfKeyVals.get("SERVICEID");
            for (int cnt=0;cnt<services.length;cnt++) {
                Row serRow = new Row("ChangeToService");
                serRow.set("CHANGEID",changeRow.get("CHANGEID"));
                serRow.set("SERVICEID",new Long(services[cnt]));
                changeDO.addRow(serRow);
            }
        }
        if(bfKeyVals.get("ASSETID") != null){
            String[] assets = (String[])bfKeyVals.get("ASSETID");
            for (int cnt=0;cnt<assets.length;cnt++) {
                Row assetRow = new Row("ChangeToAsset");
                assetRow.set("CHANGEID",changeRow.get("CHANGEID"));
                assetRow.set("ASSETID",new Long(assets[cnt]));
                changeDO.addRow(assetRow);
            }
        }
        // WFSTATUSID is required, and a missing key fails here.
        Long statusId = new Long(bfKeyVals.get("WFSTATUSID").toString());
        Long compId = ChangeAdminUtil.getInstance().completedID;
        Long cancId = ChangeAdminUtil.getInstance().canceledID;
        // A completed or canceled status counts as closing. COMPLETEDTIME then falls back to now
        // if none was given and gets its own history diff below, so compTimeL is set whenever
        // itsClosing is true.
        Boolean itsClosing = statusId.equals(compId) || statusId.equals(cancId);
        Long compTimeL = null;
        String schStartTime = (String)bfKeyVals.get("SCHEDULEDSTARTTIME");
        String schEndTime = (String)bfKeyVals.get("SCHEDULEDENDTIME");
        String compTime = (String)bfKeyVals.get("COMPLETEDTIME");
        if(schStartTime != null && !schStartTime.equals(""))
        {
            long crTime  = com.adventnet.servicedesk.common.DateTime.dateInLong(schStartTime);
            changeRow.set("SCHEDULEDSTARTTIME",new Long(crTime));
        }
        if(schEndTime != null && !schEndTime.equals("")){
            long crTime  = com.adventnet.servicedesk.common.DateTime.dateInLong(schEndTime);
            changeRow.set("SCHEDULEDENDTIME",new Long(crTime));
        }
        if(compTime != null && !compTime.equals(""))
        {
            compTimeL = com.adventnet.servicedesk.common.DateTime.dateInLong(compTime);
            changeRow.set("COMPLETEDTIME",compTimeL);
        }
        else if(itsClosing )
        {
            compTimeL = System.currentTimeMillis();
            changeRow.set("COMPLETEDTIME",compTimeL);
            logger.log(Level.FINE, "addChange(): status is getting closed.. updating the completed time: ");
        }
        pcUtil.addUDFFields("Change_Fields","CHANGEID",changeRow.get("CHANGEID"),bfKeyVals, changeDO);
        changeRow.set("CREATEDTIME",System.currentTimeMillis());

        String fullDesc = (String)bfKeyVals.get("FULL_DESCRIPTION");
        Row descRow = new Row("ChangeToDescription");
        // A COPY leaves the description out here because the modified description needs the new
        // change ID, which exists only after the add below.
        if(operation == null || operation.equals("COPY"))
        {
            changeDO.addRow(changeRow);
        }
        else            //New records
        {
            fullDesc = pcUtil.getModifiedDescription(fullDesc);
			// The summary column keeps the HTML-stripped text trimmed to 245 characters, and the
			// full text goes to ChangeToDescription.
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc, 245);
            changeRow.set("DESCRIPTION",trimmedDesc);
            changeDO.addRow(changeRow);
            descRow.set("CHANGEID", changeRow.get("CHANGEID"));
            descRow.set("FULL_DESCRIPTION", fullDesc);
            changeDO.addRow(descRow);
        }

        changeDO.addRow(resRow);
        String stComment = null;
        stComment = (String)bfKeyVals.get("STATUSCOMMENTS");

        // Approval details are filled in before the first add so they are stored with the change.
        ChangeManagementUtil.getInstance().updateApprovalDetails(changeDO, changeRow, false);
        changeDO = rUtil.add(changeDO,new ArrayList());
        Long changeID = (Long) changeDO.getFirstValue("ChangeDetails","CHANGEID");
        Row historyRow = null;
        Object hisId = null;
        // Runs after the first add so changeID is the stored ID. OLDCHANGEID must be a Long in the
        // map.
        if(operation != null && operation.equals("COPY"))
        {
            fullDesc = ChangeManagementUtil.getInstance().getModifiedDesc(fullDesc, "Change", changeID, (Long) bfKeyVals.get("OLDCHANGEID"));
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc, 245);
            changeRow.set("DESCRIPTION",trimmedDesc);
            changeDO.updateRow(changeRow);
            descRow.set("CHANGEID", changeRow.get("CHANGEID"));
            descRow.set("FULL_DESCRIPTION", fullDesc);
            changeDO.addRow(descRow);

            historyRow = pcUtil.createHistoryRow(changeID, userId, "COPY", "Change");
			changeDO.addRow(historyRow);
            changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "ChangeDetails", "", "", "Change"));
            Long oldChangeId = (Long)bfKeyVals.get("OLDCHANGEID");
            hisId = historyRow.get("HISTORYID");
            changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "CHANGEID", oldChangeId.toString(), changeID.toString(), "Change"));
        }
        else
        {
            historyRow = pcUtil.createHistoryRow(changeID, userId, "CREATE", "Change");

            changeDO.addRow(historyRow);
            changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "ChangeDetails", "", "", "Change"));
            hisId = historyRow.get("HISTORYID");
            String[] images = null;
            Object img = bfKeyVals.get("INLINEIMAGES");
            // INLINEIMAGES may arrive as one String or as a String array. A single value is
            // wrapped so the call below always gets an array.
            if(img instanceof String)
            {
                images =new String[1];
                images[0]=(String)img;
            }
            else
            {
                images = (String[])img;
            }
            // Image URLs are rewritten with the change ID, so this must follow the add.
            fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData(fullDesc, changeRow.get("CHANGEID"), images, (String)bfKeyVals.get("MOD_IND"), (String)null, realPath);
            descRow.set("FULL_DESCRIPTION", fullDesc);
            changeDO.updateRow(descRow);
        }
        // The initial stage and status are recorded as history diffs with an empty old value.
        Long sgId = (Long) changeRow.get("WFSTAGEID");
        if(sgId != null)
        {
            changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "WFSTAGEID", "", sgId.toString(), "Change"));
        }
        Long stId = (Long) changeRow.get("WFSTATUSID");
        if(stId != null)
        {
            changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "WFSTATUSID", "", stId.toString(), "Change"));
        }
        if(itsClosing)
        {
            changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "COMPLETEDTIME", "", compTimeL.toString(), "Change"));
        }
        // The second write stores the history rows and description changes gathered after the
        // first add. SLA is then applied to the stored change.
        changeDO = rUtil.update(changeDO,new ArrayList());
        changeDO = ChangeManagementUtil.getInstance().applySLAForChange(changeDO,true,true,true,true,null);
        Row chgR = changeDO.getRow("ChangeDetails");
        Long chId = (Long)chgR.get("CHANGEID");
        Long stageID = (Long)chgR.get("WFSTAGEID");
        Long statusID = (Long)chgR.get("WFSTATUSID");
        if((chId != null) & (stageID != null) && statusID != null && userId != null)
        {
            String chIdS = chId.toString();
            String stageIDS = stageID.toString();
            String statusIDS = statusID.toString();
            String userIdS = userId.toString();
            // Status comments are written only when change, stage, status and user IDs are all
            // known.
            ChangeManagementUtil.getInstance().updateChangeStatusComments(chIdS,stageIDS,statusIDS, userIdS, stComment);
        }
        logger.log(Level.FINER, "addchange() do::" + changeDO);
        return changeDO;
    }

    /**
     * Copies one form value into the row. Values equal to comp or to "0" leave the column unset. A
     * "Long" value such as "42" is stored as 42L, and any type other than Integer or Long is
     * stored as the raw string. Every key read here must hold a String.
     */
    public void setValueToRow(Row row, HashMap<String,String> keyVals, String colName, String comp, String type) throws Exception
    {
        logger.log(Level.FINER, "setvaluetorow() row::" + row + " keyval::" + keyVals + "colname::" + colName + "comp::" + comp + "type::" + type);
        String value = keyVals.get(colName);
		// ISEMERGENCY takes its value from the ISEMERGENCYHID key, not from its own key.
		if(colName.equals("ISEMERGENCY"))
		{
			value = keyVals.get("ISEMERGENCYHID");
		}
        if(value != null && !value.equals(comp) && !value.equals("0"))
        {
            Object val = value;
            if(type.equals("Integer"))
            {
                val = new Integer(value);
            }
            else if(type.equals("Long"))
            {
                if(value != null && !value.equals("0") && !value.equals("-1"))
                {
                    val = new Long(value);
                }
            }
            row.set(colName,val);
        }
        // Boolean columns are always set, even when the key is missing. Only a value that
        // Boolean.valueOf reads as true ("true" in any case) gives true, while null, "-1" or "yes"
        // give false. This overwrites any raw string the block above may have stored.
        if(type.equals("Boolean"))
        {
            if(value != null && !Boolean.valueOf(value).equals(false))
            {
                row.set(colName,true);
            }
            else
            {
                row.set(colName,false);
            }
        }
    }

    public ArrayList getSubmittedUserList(Long itemId, String notifyTo) throws Exception
    {
        logger.log(Level.FINER, "getsubmitteduserlist() itemid::" + itemId + "notifyto::" + notifyTo);
        Criteria crit = new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), new Long(itemId),0);
        ArrayList list = new ArrayList();
        // notifyTo is a comma-separated list of user IDs. When it is null or empty, every CAB
        // member of the change is returned. Results are the USERID values as strings.
        if(notifyTo != null && !notifyTo.equals(""))
        {
            String[] notify = notifyTo.split(",");
            Long[] selectedIds = new Long[notify.length];
            for(int i=0; i<notify.length; i++)
            {
                // Empty entries leave a null slot, so "5,,7" gives [5, null, 7].
                if(!notify[i].equals(""))
                {
                    selectedIds[i] = Long.parseLong(notify[i]);
                }
            }
            crit = crit.and(new Criteria(Column.getColumn("ChangeToCAB", "USERID"),selectedIds, 8));
        }
        SelectQueryImpl sql = getChangeCABSql();
        sql.setCriteria(crit);
        DataObject currentList = dataAccess.get(sql);
        Iterator users = currentList.getRows("ChangeToCAB");
        while(users.hasNext())
        {
            Row row = (Row)users.next();
            list.add(row.get("USERID").toString());
        }
        logger.log(Level.FINER, "getsubmitteduserlist() list::" + list);
        return list;
    }

    public SelectQueryImpl getChangeCABSql() throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeToCAB"));
        sql.addSelectColumn(Column.getColumn("ChangeToCAB", "*"));
        return sql;
    }

    public DataObject getChangeCAB(Long changeId) throws Exception
    {
        logger.log(Level.FINER, "getchangecab() changeid::" + changeId);
        SelectQueryImpl sql = getChangeCABSql();
        sql.setCriteria(new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, 0));
        DataObject currentList = dataAccess.get(sql);
        logger.log(Level.FINER, "getchangecab() do::" + currentList);
        return currentList;
    }

    /**
     * Adds one ChangeToCAB row per user ID. A single history row is shared by all members and made
     * on the first one, so an empty list writes no history. Each member gets its own CAB_MEMBER
     * diff.
     */
    public void updateChangeCAB(Long changeId,ArrayList<String> updateList, Long loginUserID) throws Exception
    {
        logger.log(Level.FINER, "updatechangecab() changeid::" + changeId + " list::" + updateList + " uid::" + loginUserID);
        DataObject currentList = rUtil.getPersistenceRemote().constructDataObject();
        Row historyRow = null;

        Iterator<String> ir = updateList.iterator();
        while(ir.hasNext())
        {
            String userId = ir.next();
            Long userIdL = new Long(userId);
            Row row = new Row("ChangeToCAB");
            row.set("CHANGEID",changeId);
            row.set("USERID",userIdL);
            currentList.addRow(row);
            if(historyRow == null){
                historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeId), loginUserID, "ADD", "Change");
                currentList.addRow(historyRow);
            }
            Object hisId = historyRow.get("HISTORYID");
            currentList.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", userId, "Change"));
        }
        logger.log(Level.FINER, "updatechangecab() currentlist::" + currentList);
        currentList = rUtil.getPersistenceRemote().update(currentList);
    }

    public DataObject getCmCoCrDO(Long changeId) throws Exception
    {
        logger.log(Level.FINER, "getcmcocrdo() changeid::" + changeId);

        ChangeManagementUtil.getInstance();
        HashMap hMapLcl = ChangeManagementUtil.thLocalRef.get();

        DataObject dObj = (DataObject)hMapLcl.get("ChangeDetailsFull");
        logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetailsFull' from Thread Local:: " + dObj);

        // When the thread-local map holds ChangeDetailsFull, that object is returned and no query
        // runs. changeId is used only for the query.
        if(dObj != null)
        {
            return dObj;
        }

	    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails","TECHNICIANID"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEMANAGERID"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails","INITIATORID"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
        // The three aliases join user details separately for technician, requester and change
        // manager.
        pcUtil.addAaaUserToSQL( sq,"TECHNICIANID","ChangeDetails","ChangeOwner");
        pcUtil.addAaaUserToSQL( sq,"INITIATORID","ChangeDetails","ChangeRequester");
        pcUtil.addAaaUserToSQL( sq,"CHANGEMANAGERID","ChangeDetails","ChangeManager");
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),new Long(changeId),0);
        sq.setCriteria(crit);
        dObj = dataAccess.get(sq);
        logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetails-CMCRCO' fetched:: " + dObj);

	    return dObj;
    }

    public DataObject getChangeRoleUserMappingDO(Long changeId) throws Exception
    {
        logger.log(Level.FINER, "getchangeroelusermappingdo() changeid::" + changeId);

        SelectQueryImpl sq = getChangeRoleUserMappingSQL();
        sq.setCriteria(new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"), new Long(changeId), 0));
        DataObject dObj = dataAccess.get(sq);
        logger.log(Level.FINER, "getchangeroleusermappingdo() dobj::" + dObj);

	    return dObj;
    }

	/**
	 * Role names are resolved to ids, then the change's role mappings are filtered in memory.
	 * Because the result is a set, a user holding two of the roles appears once.
	 */
	public HashSet<Long> getFilteredRoleIDs(Long changeId, ArrayList<String> roles) throws Exception{
		logger.log(Level.INFO,"getfilteredroleids() criteria to appled for roles ::"+roles );
		ArrayList roleIds=new ArrayList();
		for(int i=0; i<roles.size(); i++){
			Long roleId=ChangeAdminUtil.getInstance().getRoleID(roles.get(i));
			roleIds.add(roleId);
		}
		HashSet<Long> userIds= new HashSet<Long>();
		DataObject dObj= getChangeRoleUserMappingDO(changeId);
		Criteria crit= new Criteria(Column.getColumn("ChangeRoleUserMapping","ROLEID"), roleIds.toArray(), QueryConstants.IN);
		Iterator roleItr= dObj.getRows("ChangeRoleUserMapping", crit);
		while(roleItr.hasNext()){
			Row useridRow=(Row)roleItr.next();
			userIds.add((Long)useridRow.get("USERID"));
		}
		logger.log(Level.INFO, "getfilteredroleids() - User Ids for the above given roles::"+userIds);
		return userIds;
	}
	
	public void deleteNonLoginKeys(Long changeId, ArrayList usersToBeDeleted)throws Exception{
		logger.log(Level.FINER,"deletenonloginkeys() changeid::"+changeId+" userstobedeleted::"+usersToBeDeleted );
		Criteria delCrit=new Criteria(Column.getColumn("Change_NonLoginKeys","CHANGEID"), changeId, QueryConstants.EQUAL);
		// Both criteria are ANDed, so the same users' keys on other changes are kept.
		Criteria delCrit1=delCrit.and(new Criteria(Column.getColumn("Change_NonLoginKeys","USERID"),  usersToBeDeleted.toArray(), QueryConstants.IN));
		logger.log(Level.FINER,"deletenontloginkeys() cri::"+delCrit1 );
		rUtil.getPersistenceRemote().delete(delCrit1);
	}

	public void saveCmCoCrValues(Long changeId, Long nCmId, Long nCrId,
			Long nTechId) throws Exception{
		logger.log(Level.FINER, "savecmcocrvalues() changeid::"+changeId +" ncmid::"+nCmId+" nCrId::"+nCrId+" nTechid::"+nTechId);
		// All three ids are written in one UPDATE on the change's ChangeDetails row.
		UpdateQuery upQ=new UpdateQueryImpl("ChangeDetails");
		Criteria crit=new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
		upQ.setCriteria(crit);
		upQ.setUpdateColumn("CHANGEMANAGERID", nCmId);
		upQ.setUpdateColumn("INITIATORID", nCrId);
		upQ.setUpdateColumn("TECHNICIANID", nTechId);
		rUtil.add(upQ,null);
	}
	public SelectQueryImpl getRolesToNotifySQL () throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RolesToNotify"));
		Column column = Column.getColumn("RolesToNotify", "*");
		sql.addSelectColumn(column);
		return sql;
	}
	// Maps each status id to a comma-separated list of role ids; cached against the RolesToNotify table
	public ReadOnlyMap<Long, String> getStatusToRolesModel() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("RolesToNotify");
		
		HashMap<Long, String> hash= new HashMap<Long, String>();
		ReadOnlyMap<Long, String> stToRoles = (ReadOnlyMap)CacheUtil.getFromCache("ROLESTONOTIFY_MAP", tableNames,true);

		if(stToRoles == null){
			SelectQueryImpl sql = getRolesToNotifySQL();
			DataObject rolesDO = dataAccess.get(sql);
			Iterator itr= rolesDO.getRows("RolesToNotify");
			while(itr.hasNext()){
				Row catRow=(Row)itr.next();
				Long stid=(Long)catRow.get("STATUSID");
				String roleid=catRow.get("ROLEID").toString();				
				// Role ids of one status are joined in row order. For example, rows (5, 1) and (5,
				// 3) give 5 -> "1,3".
				if(hash.get(stid)!=null){
					roleid=hash.get(stid)+","+roleid;
					hash.put(stid, roleid);
				}
				else
					hash.put(stid, roleid);
			}
			stToRoles = new ReadOnlyMap(hash);
			// Later calls take the map from the cache instead of querying RolesToNotify again.
			CacheUtil.addToCache("ROLESTONOTIFY_MAP", stToRoles, tableNames);
		}
		logger.log(Level.FINER,"getstatustorolesmodel() map::"+stToRoles);
		return stToRoles;
	}
	/**
	 * Unapproved changes (APPR_STATUSID 1) that are neither Completed nor Canceled in the Close
	 * stage, newest CREATEDTIME first. The LinkedHashMap keyed by change id string keeps that
	 * order.
	 */
	public HashMap getUnapprovedChangesforGV(Criteria critTime, Long siteID) throws Exception{
		logger.log(Level.FINER,"getunapprovedchangesforGV() cri::"+critTime+" siteid::"+siteID);
		HashMap outerMap = new LinkedHashMap();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col= Column.getColumn("ChangeDetails", "*");
		Column col1=Column.getColumn("ChangeTypeDefinition", "*");
		sql.addSelectColumn(col);
		sql.addSelectColumn(col1);
		// LEFT JOIN keeps changes that have no type; their colorcode and typename stay "".
		sql.addJoin(new Join("ChangeDetails" ,"ChangeTypeDefinition",new String[ ] {"CHANGETYPEID"},new String[] { "CHANGETYPEID" } ,Join.LEFT_JOIN));
		Long compID  =ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
		Long rejID  =ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
		Criteria compCri=new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);
		Criteria compCri1=new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),rejID,QueryConstants.NOT_EQUAL);
		compCri=compCri.and(compCri1);
		Criteria apprCri=new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long(1),QueryConstants.EQUAL);
		Criteria siteCri = null;
		if(siteID!=null){
			siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID.toString());
		}
		if(siteCri!=null){
			sql.setCriteria(compCri.and(apprCri).and(siteCri));
		}else{
			sql.setCriteria(compCri.and(apprCri));
		}
		sql.addSortColumn(new SortColumn(Column.getColumn("ChangeDetails", "CREATEDTIME"), false));
		// Rows are limited after sorting, so at most the 100 newest changes are returned.
		sql.setRange(new Range(0, 100));
		logger.log(Level.FINER,"getunapprovedchangesforGV()::"+RelationalAPI.getInstance().getSelectSQL(sql));
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		HashMap innerMap = new LinkedHashMap();
		Iterator iter = daob.getRows("ChangeDetails");
		while(iter.hasNext()){
			Row change = (Row)iter.next();
			String changeId = change.get("CHANGEID").toString();
			String title = change.get("TITLE").toString();
			String colorCode = "";
			String typeName = "";
			if(outerMap.get(changeId)==null){
				innerMap = new HashMap();
			}
			Long changeTypeId=(Long)change.get("CHANGETYPEID");
			if(changeTypeId != null)
			{
				Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"),changeTypeId,QueryConstants.EQUAL);
				// The joined type row is read from the same DataObject, so no extra query runs per
				// change.
				Row ctRow = daob.getRow("ChangeTypeDefinition",cr);
				colorCode = ctRow.get("COLORCODE").toString();
				typeName = ctRow.get("NAME").toString();
			}
			innerMap.put("title", title);
			innerMap.put("typeid",changeTypeId);
			innerMap.put("colorcode", colorCode);
			innerMap.put("typename", typeName);
			outerMap.put(changeId,innerMap);
			logger.log(Level.FINER,"getunapprovedchangesforgv() map::"+outerMap);
		}

		return outerMap;
	}
	/**
	 * Approved changes (APPR_STATUSID 2) within critTime, excluding the Completed and Canceled
	 * statuses of the Close stage. critTime must be non-null because .and is called on it.
	 */
	public HashMap<Long,HashMap> getApprovedChangesForGV(Criteria critTime, Long siteID) throws Exception{
		logger.log(Level.FINER,"getapprovedchangesforGV() crit::"+critTime+" siteid::"+siteID);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col= Column.getColumn("ChangeDetails", "*");
		Column col1=Column.getColumn("ChangeTypeDefinition", "*");
		sql.addSelectColumn(col);
		sql.addSelectColumn(col1);
		sql.addJoin(new Join("ChangeDetails" ,"ChangeTypeDefinition",new String[ ] {"CHANGETYPEID"},new String[] { "CHANGETYPEID" } ,Join.LEFT_JOIN));
		Long compID  =ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
		Long rejID  =ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
		Criteria compCri=new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);
		Criteria compCri1=new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),rejID,QueryConstants.NOT_EQUAL);
		compCri=compCri.and(compCri1);
		Criteria apprCri=new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long(2),QueryConstants.EQUAL);
		Criteria siteCri = null;
		if(siteID!=null){
			siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID.toString());
		}
		if(siteCri!=null){
			sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
		}else{
			sql.setCriteria(critTime.and(compCri).and(apprCri));
		}
		// No sort column is set, so the 100 rows kept are whichever the database returns first.
		// The HashMap keyed by change id keeps no order either.
		sql.setRange(new Range(0, 100));
		logger.log(Level.FINE,"getapprovedchangesforGV() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
		DataObject daob = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINE,"getapprovedchangesforGV() dataobject::"+daob);
		HashMap chData;
		HashMap<Long,HashMap> data = new HashMap();
		Iterator iter = daob.getRows("ChangeDetails");
		while(iter.hasNext()){
			Row change = (Row)iter.next();
			chData = new HashMap();
			data.put((Long)change.get("CHANGEID"), chData);
			Long changeTypeId=(Long)change.get("CHANGETYPEID");
			chData.put("CHANGEID", change.get("CHANGEID"));
			chData.put("CHANGETYPEID", changeTypeId);
			chData.put("TITLE", change.get("TITLE"));
			// For a change without a type, the COLORCODE and NAME keys are absent from its map.
			if(changeTypeId != null){
				Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"),changeTypeId,QueryConstants.EQUAL);
				Row ctRow = daob.getRow("ChangeTypeDefinition",cr);
				chData.put("COLORCODE", ctRow.get("COLORCODE"));
				chData.put("NAME", ctRow.get("NAME"));
			}
		}
		logger.log(Level.FINER,"getapprovedchangesforgv() data::"+data);
		return data;
	}

	/**
	 * Returns the AUTHKEY of the first matching row, or null when the user has no key for this
	 * change.
	 */
	public String getUserKeyForGivenChange(Long userId, Long changeId) throws Exception {
		logger.log(Level.FINER,"getuserkeyforgivenchange() userid::"+userId+" changeid::"+changeId);
		String key=null;
		SelectQuery sql = new SelectQueryImpl(new Table("Change_NonLoginKeys"));
		sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
		Criteria cri=new Criteria(Column.getColumn("Change_NonLoginKeys","CHANGEID"), changeId, QueryConstants.EQUAL);
		cri=cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys","USERID"), userId, QueryConstants.EQUAL));
		sql.setCriteria(cri);
		DataObject dObj=dataAccess.get(sql);
		Row row=dObj.getRow("Change_NonLoginKeys");
		if(row!=null)
			key=(String)row.get("AUTHKEY");
		logger.log(Level.FINER,"getuserkeyforgivenchange() key::"+key);
		return key;
	}

	public SelectQueryImpl getChangeRoleUserMappingSQL () throws Exception{
		SelectQueryImpl sql= new SelectQueryImpl(new Table("ChangeRoleUserMapping"));
		sql.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "*"));
		return sql;
	}
	/**
	 * Role ids are cached per user and change in a thread local. An empty result is cached as
	 * well, so a user with no roles is not queried again on the same thread.
	 */
	public ArrayList getChangeRoleIDsOfUser(String userid, String changeid) throws Exception{
		logger.log(Level.FINER,"getchangeroleidsofuser() userid::"+userid+" changeid::"+changeid);
		List roleList= ChangeManagementUtil.getInstance().getUsersRoleFromThreadLocal(userid,changeid) ;
		if(roleList==null){
			ArrayList roleArr=new ArrayList();
			// Non-numeric userid or changeid strings throw NumberFormatException here.
			Long useridL=new Long(userid);
			Long changeidL=new Long(changeid);
			Criteria cri= new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), useridL, QueryConstants.EQUAL);
			cri=cri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"),changeidL,QueryConstants.EQUAL));

			SelectQueryImpl sql=getChangeRoleUserMappingSQL();
			sql.setCriteria(cri);
			DataObject dobj=dataAccess.get(sql);
			Iterator itr= dobj.getRows("ChangeRoleUserMapping");
			while(itr.hasNext()){
				Row row=(Row)itr.next();
				Long roleid=(Long)row.get("ROLEID");
				roleArr.add(roleid);
			}
			logger.log(Level.FINER,"getchangeroleidsofuser() arraylist::"+roleArr);
			// The cached list is made unmodifiable, and callers get a fresh ArrayList copy they
			// may change without touching the cache.
			roleList=Collections.unmodifiableList(roleArr);
			ChangeManagementUtil.getInstance().setUsersRolesInThreadLocal(userid,changeid,roleList);
		}
		return new ArrayList(roleList);
	}
	/**
	 * Maps each role id to a list of [user id, first name] pairs, with rows read in ROLEID order.
	 */
	public HashMap<Long, ArrayList> getGivenChangeRoles(Long changeId) throws Exception{

		logger.log(Level.FINER,"getgivenchangeroles() changeid::"+changeId);
		Connection con=null;
		HashMap<Long,ArrayList> idVsUsers=new HashMap<Long,ArrayList>();
		try{
			SelectQueryImpl sq=getChangeRoleUserMappingSQL();
			String col1[] = {"USERID"};
			String col2[] = {"USER_ID"};
			// LEFT JOIN keeps mapping rows that have no AaaUser match; for those both USER_ID and
			// FIRST_NAME come back null.
			sq.addJoin(new Join("ChangeRoleUserMapping","AaaUser",col1,col2,Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("ChangeRoleUserMapping","*"));
			sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
			sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
			Criteria crit=new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"),new Long(changeId.longValue()),QueryConstants.EQUAL);
			sq.setCriteria(crit);
			SortColumn sortBy  = new SortColumn(Column.getColumn("ChangeRoleUserMapping","ROLEID"),true);
			sq.addSortColumn(sortBy);
			// The connection is closed in the finally block even when the query throws. The
			// DataSet is closed only on the normal path.
			con=relApi.getConnection();
			DataSet vals=relApi.executeQuery(sq,con);
			while(vals.next()){
				Long roleId=(Long)vals.getValue("ROLEID");
				ArrayList<ArrayList> usersArr=null;
				usersArr=idVsUsers.get(roleId);
				if(usersArr==null){
					usersArr=new ArrayList<ArrayList>();
					idVsUsers.put(roleId, usersArr);
				}
				Long userId=(Long)vals.getValue("USER_ID");
				String name=(String)vals.getValue("FIRST_NAME");
				ArrayList user=new ArrayList(2);
				user.add(userId);
				user.add(name);
				usersArr.add(user);
			}
			vals.close();
		}
		finally{	
			if(con!=null)
				con.close();
		}
		logger.log(Level.FINER,"getgivenchangeroles() idvsusers::"+idVsUsers);
		return idVsUsers;
	}

	/**
	 * Returns the matching ChangeToCAB rows. An empty DataObject means the user is not on the
	 * change's CAB.
	 */
	public DataObject checkUserAsChangeCAB(String userid, String changeid) throws Exception{
		logger.log(Level.FINER,"checkuseraschangecab() userid::"+userid+"changeid::"+changeid);
		Long useridL=new Long(userid);
		Long changeidL=new Long(changeid);
		SelectQueryImpl sql= getChangeCABSql();
		Criteria cri=new Criteria(Column.getColumn("ChangeToCAB","USERID"),useridL,QueryConstants.EQUAL);
		cri=cri.and(new Criteria(Column.getColumn("ChangeToCAB","CHANGEID"),changeidL,QueryConstants.EQUAL));
		sql.setCriteria(cri);
		DataObject dobj=dataAccess.get(sql);
		logger.log(Level.FINER,"checkuseraschangecab() do::"+dobj);
		return dobj;
	}
	/**
	 * Adds or updates the change's ChangeToClosureCode row and puts the history rows into the same
	 * DataObject, so a single rUtil.update writes both. A null userID falls back to the current
	 * user.
	 */
	public DataObject updateChangeClosureCode(Long changeId, Long closeId, String comments, Long userID, String authKey,String[] images,String mode,String path,String type) throws Exception{
		logger.log(Level.FINER,"updatechangeclosurecode() changeid::"+changeId+"closeid::"+closeId+"coments::"+comments+"uid::"+userID+"authkey::"+(authKey != null ? "****" : null)+"image::"+images+"mode::"+mode+"path::"+path+"type::"+type);
		DataObject changeClosureDO = getChangeToClosureCodeDO(changeId);
		Row clsRow = null;
		String action = "ADD";
		Long prevClsId = null;
		String prevClsComments = "None";
		if(userID==null){
			userID=HdServiceDeskUtil.getInstance().getUserId();
		}
		// Image URLs are rewritten before the description is modified, and only then is an empty
		// result turned into null. This stores a blank comment as null rather than "".
		comments = ServiceDeskUtil.getInstance().updateImageURLInData(comments, changeId, images,mode,type,path,true,userID);
		comments=pcUtil.getModifiedDescription(comments);
		if(comments != null && comments.equals("")){
			comments = null;
		}
		// An existing ChangeToClosureCode row makes this an UPDATE. Its previous id and comments
		// are read before the row is overwritten so the history diff can show the old values.
		if(changeClosureDO != null && changeClosureDO.getRow("ChangeToClosureCode")!= null){
			clsRow = changeClosureDO.getRow("ChangeToClosureCode");
			action = "UPDATE";
			if(clsRow.get("ID") != null){
				prevClsId = (Long)clsRow.get("ID");
				prevClsComments =(String) clsRow.get("COMMENTS");
			}
		}
		else{ 
			changeClosureDO = rUtil.getPersistenceRemote().constructDataObject();
			clsRow = new Row("ChangeToClosureCode");
		}
		clsRow.set("COMMENTS", comments);
		// CLOSED_ON and CLOSED_BY are reset on every call, so an update also takes the current
		// time and user.
		clsRow.set("CLOSED_ON" , new Long(System.currentTimeMillis()));
		clsRow.set("CLOSED_BY" , userID);
		clsRow.set("ID" , closeId);
		clsRow.set("CHANGEID" , changeId);
		if(action.equals("ADD")){
			changeClosureDO.addRow(clsRow);
		}
		
		else{
			changeClosureDO.updateRow(clsRow);
		}
		// Only the case where an existing row already had a closure code equal to closeId reaches
		// this branch. Every other case, including a first-time ADD or a changed code, takes the
		// else branch and records both code and comments.
		if(prevClsId != null && ((prevClsId == null) || prevClsId.equals(closeId))){
			// With the same closure code, a history entry is written only when the comments
			// changed. A stored null comment always counts as changed.
			if((prevClsComments == null) || (prevClsComments != null) && !(prevClsComments.equals(comments))){
				Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()) , userID ,action ,"Change");
				changeClosureDO.addRow(historyRow);
				changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Close Comments", prevClsComments,comments ,"Change" ));
			}
		}
		else{
			ReadOnlyMap<Long,String> clsDtls  = getChange_AllClosureCodeDef();
			String prevClose = "None";
			if(action.equals("UPDATE")){
				// For an ADD the previous code stays "None". Ids are turned into names through the
				// closure code definition map, and an id that is not in the map yields null.
				prevClose = clsDtls.get(prevClsId);
			}
			String close = clsDtls.get(closeId);
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()) , userID ,action ,"Change");
			changeClosureDO.addRow(historyRow);
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Close Code", prevClose, close , "Change"));
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Close Comments", prevClsComments, comments, "Change"));
		}
		logger.log(Level.FINER, "updatechangeclosurecode() do::" + changeClosureDO);
		return rUtil.update(changeClosureDO,new ArrayList());
	}

    public void updateChangeStageStatusHistory(Long changeid,Long userID,Long prevStgId,Long curStgId,Long prevStsId,Long curStsId,String operation)throws Exception{
        logger.log(Level.FINER, "updatechangestagestatushistory() changeid::" + changeid + " userid::" + userID + " prevStgId::" + prevStgId + " curStgId::" + curStgId
                + " prevStsId::" + prevStsId + " curStsId::" + curStsId + " operation::" + operation);
        // A null operation is recorded as "UPDATE".
        if(operation==null){
            operation ="UPDATE";
        }
        DataObject historyDO = rUtil.getPersistenceRemote().constructDataObject();
        Row sgHistoryRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeid.longValue()),userID,operation,"Change");
        // HISTORYID is taken from the header row before anything is saved, so every diff row
        // points at the same history entry. The header and diffs are then persisted together by
        // one add call.
        Object hisId = sgHistoryRow.get("HISTORYID");
        historyDO.addRow(sgHistoryRow);
        // A stage diff is written only when the stage actually changed. A null side is recorded as
        // an empty string, and equal ids add nothing. The header row is added even when neither
        // stage nor status changed.
        if(prevStgId==null && curStgId!=null){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTAGEID", "", curStgId.toString(),"Change"));
        }else if(prevStgId!=null && curStgId==null){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTAGEID", prevStgId.toString(),"","Change"));
        }else if(prevStgId!=null && curStgId!=null && !prevStgId.equals(curStgId)){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTAGEID", prevStgId.toString(), curStgId.toString(),"Change"));
        }
        // Status is checked independently of stage, so one history entry can carry both diffs.
        if(prevStsId==null && curStsId!=null){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTATUSID", "", curStsId.toString(),"Change"));
        }else if(prevStsId!=null && curStsId==null){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTATUSID", prevStsId.toString(),"","Change"));
        }else if(prevStsId!=null && curStsId!=null && !prevStsId.equals(curStsId)){
            historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "WFSTATUSID", prevStsId.toString(), curStsId.toString(),"Change"));
        }
        logger.log(Level.FINER, "updatechangestagestatushistory() do::" + historyDO);
        rUtil.getPersistenceRemote().add(historyDO);
    }
    
    /**
     * There is no criteria, so this returns the status comments of every change.
     */
    public DataObject getStatusCommentsDO(boolean ascending) throws Exception{
    	logger.log(Level.FINER, "getStatusCommentsdo() ascending::" + ascending);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
        sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
        java.util.List sortlist = new ArrayList();
        SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"),ascending);
        sortlist.add(sc);
        sql.addSortColumns(sortlist);
        DataObject dataObject = dataAccess.get(sql);
        logger.log(Level.FINER, "getStatuscommentsdo() do::" + dataObject);
        return dataObject;
    } 
    
    /**
     * A null wfStageId returns the comments for every stage of the change. Results are ordered by
     * COMMENTEDON in the requested direction.
     */
    public DataObject getStatusCommentsDO(boolean ascending, Long changeId, Long wfStageId) throws Exception{
    	logger.log(Level.FINER, "getStatusCommentsdo() ascending::" + ascending);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
        sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
        Criteria cgCrit = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeId, 0);
        if(wfStageId != null) {
        	cgCrit = cgCrit.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), wfStageId, 0));
        }
        sql.setCriteria(cgCrit);
        java.util.List sortlist = new ArrayList();
        SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"),ascending);
        sortlist.add(sc);
        sql.addSortColumns(sortlist);
        DataObject dataObject = dataAccess.get(sql);
        logger.log(Level.FINER, "getStatuscommentsdo() do::" + dataObject);
        return dataObject;
    }
    
    public String duplicateWorkflow(String wfid,String wfname,String desc,Boolean isemergency) throws Exception{
        logger.log(Level.FINER, "duplicatedworkflow() wfid::" + wfid + " wfname::" + wfname + " desc::" + desc + " isemergency::" + isemergency);
        try{
            // The definition row and all action rows are written inside one user transaction. On
            // any exception the catch rolls back and rethrows, so no half-copied workflow remains.
            rUtil.getUserTransaction().begin();
            DataObject newDO = rUtil.getPersistenceRemote().constructDataObject();
            Row wfRow = new Row("ChangeWF_Definition");
            wfRow.set("NAME",wfname);
            wfRow.set("DESCRIPTION",desc);
            wfRow.set("ISEMERGENCY",isemergency);
            newDO.addRow(wfRow);
            logger.log(Level.FINER, "duplicateworkflow() wfdo::" + newDO);
            rUtil.add(newDO);
            // ID is read from wfRow after rUtil.add, which depends on the add filling in the
            // generated key. Every action row below uses it as WFID.
            Long dupWfId = (Long)wfRow.get("ID");
            DataObject actionDO = rUtil.getPersistenceRemote().constructDataObject();
            // wfid must parse as a Long. Otherwise the NumberFormatException is caught, the
            // transaction is rolled back and the exception rethrown.
            TreeMap detailsMap = ChangeAdminUtil.getInstance().getWorkflowConfigurationDetails(new Long(wfid),null,false);
            Set dset = detailsMap.keySet();
            Iterator itr = dset.iterator();
            // This adds one action row per stage key of the source workflow, visited in ascending
            // TreeMap key order. An empty configuration map leaves the copy with a definition row
            // and no actions.
            while(itr.hasNext()){
                Long stId = (Long)itr.next();
                Row actionRow = new Row("ChangeWF_Actions");
                TreeMap innerMap = (TreeMap)detailsMap.get(stId);
                actionRow.set("WFID",dupWfId);
                actionRow.set("CURRENTSTATUSID",(Long)innerMap.get("currentstatusid"));
                actionRow.set("NEXTSTAGEID",(Long)innerMap.get("nextstageid"));
                actionRow.set("NEXTSTATUSID",(Long)innerMap.get("nextstatusid"));
                actionDO.addRow(actionRow);
            }
            logger.log(Level.FINER, "duplicateworkflow() actiondo::" + actionDO);
            rUtil.add(actionDO);
            rUtil.getUserTransaction().commit();
            logger.log(Level.FINER, "duplicateworkflow() dupid::" + dupWfId);
            return dupWfId.toString();
        }
        catch(Exception e){
            ServiceDeskUtil.rollback("Exception while duplicating workflow.");
            e.printStackTrace();
            throw e;
        }

    }
    
    /**
     * A new query object is built on every call, so criteria a caller adds do not carry over to
     * others.
     */
    public SelectQueryImpl getChangeTypeSQL() throws Exception {
    	SelectQueryImpl typeSql = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
        typeSql.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "*"));
        return typeSql;
    }
    
    public DataObject getChangeTypeDO() throws Exception {
    	java.util.List tableNames = new ArrayList();
        tableNames.add("ChangeTypeDefinition");
    	// Cache entries are tied to ChangeTypeDefinition. On a miss the table is read in full and
    	// stored, and the same DataObject is returned to every later caller.
    	DataObject typeDO = (DataObject)CacheUtil.getFromCache("CHANGETYPEMAP", tableNames,true);
        if(typeDO==null){
        	SelectQueryImpl typeSql = getChangeTypeSQL();
        	typeDO = dataAccess.get(typeSql);
            CacheUtil.addToCache("CHANGETYPEMAP", typeDO,tableNames);
        }
        logger.log(Level.FINER, "getchangetypedo() do:::" + typeDO);
        return typeDO;
    }
    
    public HashMap<String, HashMap> getChangeTypeWithColorCodeMap() throws Exception{
    	try{
    		DataObject typeDO = getChangeTypeDO();
    		Iterator iter = typeDO.getRows("ChangeTypeDefinition");
    		HashMap<Long,String> colorCodes = new HashMap<Long,String>();
    		HashMap<Long,String> changeTypes = new HashMap<Long,String>();
    		// Both inner maps are keyed by CHANGETYPEID and include deleted types, because
    		// getChangeTypeDO applies no ISDELETED filter.
    		HashMap vals = new HashMap();
    		while(iter.hasNext()){
    			Row type = (Row)iter.next();
    			colorCodes.put((Long)type.get("CHANGETYPEID"),(String)type.get("COLORCODE"));
    			changeTypes.put((Long)type.get("CHANGETYPEID"),(String)type.get("NAME"));
    		}
    		vals.put("Colors", colorCodes);
    		vals.put("Names", changeTypes);
    		logger.log(Level.FINER, "change type with colordo::",vals);
    		return vals;
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    public DataObject addChangeAnalysisValue(Long changeId,String type,String desc,String[] images,String mode,String path,Long reviewDate,Long userId) throws Exception{
        logger.log(Level.FINER, "addchangeanalysisvalue() changeid::" + changeId + " type::" + type + " desc::" + desc + " images::" + images + " mode::" + mode + " path::" + path + " reviewdate::" + reviewDate + " userid::" + userId);
        DataObject resolutionDO = ChangeManagementUtil.getInstance().getChangeResolutionDetailsFromThreadLocal(changeId);
        Row resRow = resolutionDO.getRow("ChangeResolution");
        // "None" and 0 stand in as old values when the column is empty, so the first history diff
        // shows them. The action is UPDATE only when the column already holds text.
        String prevRes="None";
        Long prevSchedule=0L;
        String action="ADD";
        if(resRow.get(type)!=null){
            prevRes = (String)resRow.get(type);
            prevSchedule = (Long)resRow.get("NEXT_REVIEW_ON");
            action="UPDATE";
        }
        desc = ServiceDeskUtil.getInstance().updateImageURLInData(desc, changeId,images, mode, type, path);
        desc = pcUtil.getModifiedDescription(desc);
        // After this desc may be null. prevRes.equals(desc) is then false, so clearing a value
        // always records a history diff.
        if(desc!=null && desc.equals("")){
            desc = null;
        }
        if(type!=null && type.equals("REVIEW")){
            resRow.set("NEXT_REVIEW_ON",reviewDate);
        }
        resRow.set(type,desc);
        // type names a column of ChangeResolution, and type+"_ON" and type+"_BY" must exist as
        // well. For example, "REVIEW" writes REVIEW, REVIEW_ON and REVIEW_BY.
        resRow.set(type+"_ON",(long)System.currentTimeMillis());
        resRow.set(type+"_BY",userId);
        resolutionDO.updateRow(resRow);
        // Other types log history only when the text changed. REVIEW also logs when the review
        // date differs, and there reviewDate must be non-null because compareTo is called on it.
        if(!type.equals("REVIEW")){
            if(!prevRes.equals(desc)){
                Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()),HdServiceDeskUtil.getInstance().getUserId(),action,"Change");
                resolutionDO.addRow(historyRow);
                if(!prevRes.equals(desc)){
                    resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), type, prevRes, desc,"Change"));
                }
            }
        }
        if(type.equals("REVIEW")){
            if(!prevRes.equals(desc) || (prevSchedule.compareTo(reviewDate)!=0)){
                Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()),HdServiceDeskUtil.getInstance().getUserId(),action,"Change");
                resolutionDO.addRow(historyRow);
                if(!prevRes.equals(desc)){
                    resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), type, prevRes, desc,"Change"));
                }
                if(prevSchedule.compareTo(reviewDate)!=0){
                    resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "CHANGE_REVIEW_DATE", prevSchedule.toString(), reviewDate.toString(),"Change"));
                }
            }
        }
        logger.log(Level.FINER, "addchangeanalysisvalue() do::" + resolutionDO);
        // The resolution row and any history rows are saved in a single update.
        return rUtil.update(resolutionDO,new ArrayList());
    }
    
    public ReadOnlyMap<Long, String> getActiveChangeTypeDefinition(Long typeID) throws Exception {

        logger.log(Level.FINER, "getactivechangetypedefinition() typeid::" + typeID);
        try {
            HashMap hash = new HashMap();
            java.util.List tableNames = new ArrayList();
            tableNames.add("ChangeTypeDefinition");
            // Only active types are cached under this key. A cache hit skips the query, and the
            // entry is tied to ChangeTypeDefinition.
            ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ACTIVECHANGE_TYPE_DETAILS", tableNames,true);
            if (data == null) {
                SelectQueryImpl sql = getChangeTypeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTypeDefinition", "ISDELETED"), Boolean.FALSE, 0));
                DataObject dataObject = dataAccess.get(sql);
                Iterator iter = dataObject.getRows("ChangeTypeDefinition");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
                }
                data = new ReadOnlyMap<Long, String>(hash);
                CacheUtil.addToCache("ACTIVECHANGE_TYPE_DETAILS", data, tableNames);
            }
            // The cached map is copied before any change so the shared cached instance stays
            // untouched. A requested type that is not active, such as a deleted one, gets its name
            // from the all-types map so it still resolves. If that id is absent there too, it maps
            // to null. A map built this way is returned but never cached.
            hash = new HashMap(data);
            if(typeID!=null && hash.get(typeID)==null){
                ReadOnlyMap fullMap = getAllChangeTypeDefinition();
                hash.put(typeID,fullMap.get(typeID));
                data = new ReadOnlyMap(hash);
            }
            logger.log(Level.FINER, "active change type def::",data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    public ReadOnlyMap<Long, String> getAllChangeTypeDefinition() throws Exception {
        try {
            java.util.List tableNames = new ArrayList();
            tableNames.add("ChangeTypeDefinition");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ALLCHANGE_TYPE_DETAILS", tableNames,true);
            if (data == null) {
            	SelectQueryImpl sql = getChangeTypeSQL();
                DataObject dataObject = dataAccess.get(sql);
                Iterator iter = dataObject.getRows("ChangeTypeDefinition");
                HashMap hash = new HashMap();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
                }
                data = new ReadOnlyMap<Long, String>(hash);
                logger.log(Level.FINER, "all change type def::",data);
                CacheUtil.addToCache("ALLCHANGE_TYPE_DETAILS", data, tableNames);
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Object getDeletedValue(String tableName,String columnID ,String columnName,Long idValue) throws Exception{
        logger.log(Level.FINER, "getdeletedvalue() tablenname::" + tableName + " colid::" + columnID + " colname::" + columnName + " idvalue::" + idValue);
        Object valValue = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, columnID));
        sql.addSelectColumn(Column.getColumn(tableName, columnName));
        // Only rows flagged ISDELETED match. The result is null when the id exists but is not
        // deleted, or does not exist at all. tableName must have an ISDELETED column.
        Criteria c1 = new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.TRUE, 0);
        c1 = c1.and(new Criteria(Column.getColumn(tableName, columnID), idValue, 0));
        sql.setCriteria(c1);
        DataObject dataObject = rUtil.getPersistenceRemote().get(sql);
        if(!dataObject.isEmpty() && dataObject.containsTable(tableName)){
            Row row = dataObject.getRow(tableName);
            valValue = row.get(columnName);
        }
        logger.log(Level.FINER, "getdeletedvalue() value::" + valValue);
        return valValue;
    }



    /**
     * This builds a new map holding every entry of data plus id. An existing id is overwritten by
     * val, and data itself is not modified.
     */
    public ReadOnlyMap populateToReadOnlyMap(ReadOnlyMap data, Object id, Object val){
        logger.log(Level.FINER, "populatetoreadonlymap() data::" + data + " id::" + id + " val::" + val);
        HashMap map = new HashMap();
        Iterator it = data.keySet().iterator();
        while(it.hasNext()){
            Object key = it.next();
            Object value = data.get(key);
            map.put(key, value);
        }
        map.put(id,val);
        ReadOnlyMap resData = new ReadOnlyMap(map);
        logger.log(Level.FINER, "populatetoreadonlymap() resdata::" + resData);
        return resData;
    }
	public void getServicesAssetsList(Long changeId,ArrayList serList,ArrayList assList) throws Exception{
		logger.log(Level.FINER, "getservicesassetlist() changeid::" + changeId + " serlist::" + serList + " asslist::" + assList);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
		sql.addSelectColumn(Column.getColumn("ChangeToAsset", "*"));
		String [] pkCol ={"CHANGEID"};
		// Both link tables are joined on CHANGEID. Ids are appended to the caller's lists, which
		// are not cleared, so calling twice with the same lists repeats entries.
		sql.addJoin(new Join("ChangeDetails", "ChangeToAsset",pkCol,pkCol,1));
		sql.addJoin(new Join("ChangeDetails", "ChangeToService",pkCol,pkCol,1));
		Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
		sql.setCriteria(crit);
		DataObject dataObject = dataAccess.get(sql);
		logger.log(Level.FINER, "getservicesssetslist() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
		Iterator serIter = dataObject.getRows("ChangeToService");
		while(serIter.hasNext()){
			Row serRow = (Row)serIter.next();
			serList.add((Long)serRow.get("SERVICEID"));
		}
		Iterator assIter = dataObject.getRows("ChangeToAsset");
		while(assIter.hasNext()){
			Row assRow = (Row)assIter.next();
			assList.add((Long) assRow.get("ASSETID"));
		}
	}
        
	public DataObject getAllIncidentsOfChangeAsDO(Long changeId) throws Exception
	   {
	   logger.log(Level.FINER, "getallincidenttsofchagneasdo()  changeid::" + changeId);
	   SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
	   sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
	   String pkCol[] =
	     { "CHANGEID" };  
	   
	   sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping","*"));
	   sql.addSelectColumn(Column.getColumn("IncidentCausedByChange","*"));
	   
	    sql.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", pkCol, pkCol,1));
	    sql.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", pkCol, pkCol,1));
	    Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), 0);
	    sql.setCriteria(crit);
	   
	  
	   DataObject dataObject = LookUpUtil.getPersistence().get(sql);
	   logger.log(Level.FINER, "getallincidentsofchangeasdo() do::" + dataObject);
	   return dataObject;
	   }
    
    /**
     * The LinkedHashMap keeps stages in the order they first appear in the query result. Each
     * value is a map with "name" and "desc".
     */
    public LinkedHashMap getOldStatusDetails() throws Exception{
            DataObject dataObject = getOldStageDO();
            Iterator iter = dataObject.getRows("StageDefinition");
            HashMap innerMap = new HashMap();
            LinkedHashMap hash = new LinkedHashMap();
            while(iter.hasNext()){
                Row row = (Row) iter.next();
                if(hash.get(row.get("STAGEID"))==null){
                    innerMap = new HashMap();
                }
                innerMap.put("name", row.get("NAME"));
                innerMap.put("desc", row.get("DESCRIPTION"));
                hash.put(row.get("STAGEID"), innerMap);
            }
            logger.log(Level.FINER, "getoldstatusdetails() map::" + hash);

            return hash;
        }



	/**
	 * Each key must be a Long old stage ID and each value a "stageId,statusId" string, or "-1" to
	 * skip that stage. For example, "12,34" moves changes on old stage 12 to new stage 12 and
	 * status 34. A value without a comma fails at the split.
	 */
	public void saveMigrateStatus(LinkedHashMap newStatusMap) throws Exception
	{
		logger.log(Level.INFO,"savemigratestatus() map::"+newStatusMap);
		try
		{
			Long oldStatusId = null;
			String newStatusVal="",newStageId="",newStatusId="";
			Set stSet = newStatusMap.keySet();
			Iterator stItr = stSet.iterator();
			DataObject stDO = null;
			DataObject dummyDO = rUtil.getPersistenceRemote().constructDataObject();

			while(stItr.hasNext())
			{
				oldStatusId = (Long)stItr.next();
				newStatusVal = newStatusMap.get(oldStatusId).toString();
				if(newStatusVal != null && !newStatusVal.equals("-1"))
				{
					newStageId = newStatusVal.split(",")[0];
					newStatusId = newStatusVal.split(",")[1];
					Long newStageIdL = new Long(newStageId);
					Long newStatusIdL = new Long(newStatusId);

					// Changes are matched on the old STAGEID column, not on any status column,
					// because the map keys are old stage IDs.
					Criteria stCri = new Criteria(Column.getColumn("ChangeDetails", "STAGEID"), oldStatusId, 0);
					stDO = DataAccess.get("ChangeDetails", stCri);
					Iterator itr = stDO.getRows("ChangeDetails");
					while(itr.hasNext())
					{
						Row stRow = (Row)itr.next();
						stRow.set("WFSTAGEID", newStageIdL);
						stRow.set("WFSTATUSID", newStatusIdL);
						stDO.updateRow(stRow);
					}
					rUtil.getPersistenceRemote().update(stDO);
					logger.log(Level.FINER,"savemigratestatus() do::"+stDO);
					Row dummyRow = new Row("ChangeMigration_Dummy");
					dummyRow.set("OLDSTAGEID", oldStatusId);
					dummyRow.set("NEWSTAGEID", newStageIdL);
					dummyRow.set("NEWSTATUSID", newStatusIdL);
					dummyDO.addRow(dummyRow);
				}
			}
			// Mapping rows are saved only after every stage's changes have been updated. If one
			// update throws, no mapping rows are written at all. isChgStatusMigNotDone reports the
			// migration as done only once these rows exist.
			rUtil.getPersistenceRemote().update(dummyDO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	public JSONObject getChangeMigDummyInfo() throws Exception
	{
		DataObject dObj = DataAccess.get("ChangeMigration_Dummy", (Criteria) null);
		Iterator itr = dObj.getRows("ChangeMigration_Dummy");
		JSONObject jObj = new JSONObject();
		while(itr.hasNext())
		{
			Row row = (Row)itr.next();
			logger.log(Level.FINER,"getchangemigdummyinfo row::"+row);
			Long oldStageId = (Long)row.get("OLDSTAGEID");
			Long newStageId = (Long)row.get("NEWSTAGEID");
			Long newStatusId = (Long)row.get("NEWSTATUSID");
			String newStageName = ChangeAdminUtil.getInstance().getStageDisplayName(newStageId, true);
			String newStatusName = ChangeAdminUtil.getInstance().getStatusDisplayName(newStatusId, true);

			JSONArray jArr = new JSONArray();
			jArr.put(newStageName);
			jArr.put(newStatusName);
			logger.log(Level.FINER,"getchangemigdummyinfo jsonarray::"+jArr);
			// Each old stage ID string maps to [new stage name, new status name]. A repeated old
			// ID keeps only the last row read.
			jObj.put(oldStageId.toString(), jArr);
		}
		return jObj;
	}

	public boolean isChgStatusMigNotDone() throws Exception
	{
		boolean isMigNotDone=true;
		List tableNames = new ArrayList();
		tableNames.add("ChangeMigration_Dummy");
		// The result is cached under "CHANGESTATUSMIGRATION" together with the table list. While
		// that entry exists, later calls skip the query.
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache("CHANGESTATUSMIGRATION",tableNames, true);
		if(dObj == null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeMigration_Dummy"));
			Column primaryCol = Column.getColumn("ChangeMigration_Dummy", "ID");
			// Only the ID column is fetched, since just the emptiness of the table matters.
			sql.addSelectColumn(primaryCol);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("CHANGESTATUSMIGRATION",dObj,tableNames);
		}
		// Any row in the mapping table means the migration has run, so the method returns false.
		if(!dObj.isEmpty())
		{
			isMigNotDone = false;
		}
		logger.log(Level.INFO,"isChgStatusMigNotDone():: Is Change Old Status-New Stage Status migration done? : "+isMigNotDone);

		return isMigNotDone;
	}

	public String getWFName(Long wfId) throws Exception
	{
		logger.log(Level.FINER,"getwfname() wfid::"+wfId);
		SelectQueryImpl sq = getWorkflowSQL();
		sq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), wfId, 0));
		DataObject dObj = dataAccess.get(sq);
		// The workflow is assumed to exist. With no match, reading NAME fails.
		Row row = dObj.getRow("ChangeWF_Definition");
		logger.log(Level.FINER,"getwfname() row:::"+row);
		return (row.get("NAME")).toString();
	}

	public HashMap getActionStatusForStage(Long stageid, Boolean canAppr, Boolean canEdit) throws Exception
	{
		try
		{
			logger.log(Level.FINER,"getactionstatusforstage() stageid::"+stageid+ " canappr::"+canAppr+" canedit::"+canEdit);
			String[] statusArray = {"Accepted", "Approved", "Rejected", "Implementation - Completed", "Implementation - Back Out", "Review - Successful", "Review - Failed", "Completed", "Canceled"};
			HashMap map = new LinkedHashMap();
			HashMap innerMap = new LinkedHashMap();

			Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageid, 0);
			// Approve-only callers and edit-only callers get opposite name filters on statusArray.
			// When both flags are equal, there is no name filter and every non-deleted status of
			// the stage is returned.
			if(canAppr && !canEdit)
			{
				cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, 8));
			}
			else if(!canAppr && canEdit)
			{
				cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, 9));
			}
			cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));

			SelectQueryImpl sql = getStatusSQL();
			sql.setCriteria(cri);

			DataObject obj = dataAccess.get(sql);
			Iterator itr = obj.getRows("Change_StatusDefinition");

			while(itr.hasNext())
			{
				Row row = (Row) itr.next();
				Long id = (Long) row.get("WFSTATUSID");
				if(map.get(id) == null)
				{
					innerMap = new HashMap();
				}
				String actionname = (String) row.get("ACTIONNAME");
				// A blank action name falls back to the status display name.
				if(actionname == null || (actionname.trim()).equals(""))
				{
					actionname = (String) row.get("STATUSDISPLAYNAME");
				}
				String name = (String) row.get("STATUSNAME");
				innerMap.put("actionname", actionname);

				List arr = Arrays.asList(statusArray);
				// The operation comes from statusArray, which is wider than getApproveStatusArray.
				// Rejected, Back Out, Failed and Canceled also count as "approve" here.
				if(arr.contains(name))
				{
					innerMap.put("operation", "approve");
				}
				else
				{
					innerMap.put("operation", "edit");
				}
				map.put(id, innerMap);
			}
			logger.log(Level.FINER," Action status for stage value: "+ map);
			return map;
		} catch (Exception e) {
			logger.log(Level.SEVERE," Exception getting all stageid with name: " , e.getMessage());
		}
		return null;
	}

	public JSONObject getTemplateWFModel(String tId, String wId)
	{
		logger.log(Level.FINER,"gettemplatewfmodel() tid::"+tId+" wid::"+wId);

		JSONObject genAndEmerg = new JSONObject();
		try
		{
			//Emergency Templates
			JSONObject eTpltWFJson = new JSONObject();
			ArrayList eAllTplts=new ArrayList();
			ReadOnlyMap<Long,String> emTplts = getActiveEmergencyTemplates(null);

			boolean givenEmTpltPresent = false;
			Iterator<Long> itr=emTplts.keySet().iterator();
			while(itr.hasNext()) {
				JSONObject eTpltJson = new JSONObject();
				Long tpltIdL=itr.next();
				String tpltId=tpltIdL.toString();
				String tpltName=emTplts.get(tpltIdL);
				if( tId!=null && tId.equals(tpltId) ) {
					givenEmTpltPresent=true;
				}
				ArrayList aTplt=new ArrayList();
				aTplt.add(tpltId);
				aTplt.add(tpltName);
				eTpltJson.put("ANENTRY", aTplt);
				eAllTplts.add(eTpltJson);
			}
			// An emergency template that is given but not active is still listed, so the current
			// selection can be shown. This only happens when it really is an emergency template.
			if( givenEmTpltPresent==false && tId != null && ChangeTemplateUtil.getInstance().isEmergencyTemplate(tId) ) {
				ArrayList aTplt=new ArrayList();
				JSONObject eTpltJson = new JSONObject();
				aTplt.add(tId);
				aTplt.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
				eTpltJson.put("ANENTRY", aTplt);
				eAllTplts.add(eTpltJson);
			}
			eTpltWFJson.put("TEMPLATE_LIST", eAllTplts);

			ArrayList eAllWFs=new ArrayList();
			ReadOnlyMap<Long,String> emWFs = getActiveEmergencyWorkflows(null);

			Iterator<Long> itr1=emWFs.keySet().iterator();
			boolean givenEmWfPresent = false;

			while(itr1.hasNext()) {
				JSONObject eWFJson = new JSONObject();
				Long WFIdL=itr1.next();
				String WFId=WFIdL.toString();
				String WFName=(String)emWFs.get(WFIdL);
				if( wId!=null && wId.equals(WFId) ) {
					givenEmWfPresent=true;
				}
				ArrayList aWF=new ArrayList();
				aWF.add(WFId);
				aWF.add(WFName);
				eWFJson.put("ANENTRY", aWF);
				eAllWFs.add(eWFJson);
			}

			// wId must parse as a Long when it is not null.
			if( givenEmWfPresent==false && wId != null && ChangeAdminUtil.getInstance().isEmergencyWorkflow(new Long(wId)) ) {
				ArrayList aWF=new ArrayList();
				JSONObject eWFJson = new JSONObject();
				aWF.add(wId);
				aWF.add(ChangeAdminUtil.getInstance().getWorkFlowName(wId));
				eWFJson.put("ANENTRY", aWF);
				eAllWFs.add(eWFJson);
			}
			eTpltWFJson.put("WORKFLOW_LIST", eAllWFs);

			genAndEmerg.put("EMERGENCY", eTpltWFJson);

			//General Templates
			JSONObject gTpltWFJson = new JSONObject();
			ArrayList gAllTplts=new ArrayList();
			ReadOnlyMap<Long,String> tpltMap = getActiveTemplates(null);

			Iterator itr2=tpltMap.entrySet().iterator();
			boolean givenTpltPresent = false;

			while(itr2.hasNext()) {
				Map.Entry<Long,String> tpltPair = (Map.Entry)itr2.next();
				JSONObject gTpltJson = new JSONObject();
				Long tpltId1=tpltPair.getKey();
				String tpltName1=tpltPair.getValue();
				if( tId!=null && tId.equals(tpltId1.toString()) ) {
					givenTpltPresent=true;
				}
				ArrayList aTplt1=new ArrayList();
				// General entries carry IDs as Long, while emergency entries carry them as String.
				aTplt1.add(tpltId1);
				aTplt1.add(tpltName1);
				gTpltJson.put("ANENTRY", aTplt1);
				gAllTplts.add(gTpltJson);
			}
			// For the general list, a given template that is not active is appended without a type
			// check. tId must parse as a Long.
			if(givenTpltPresent==false && tId != null) {
				ArrayList aTplt1=new ArrayList();
				JSONObject gTpltJson = new JSONObject();
				aTplt1.add(tId);
				aTplt1.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
				gTpltJson.put("ANENTRY", aTplt1);
				gAllTplts.add(gTpltJson);
			}
			gTpltWFJson.put("TEMPLATE_LIST", gAllTplts);

			ArrayList gAllWFs=new ArrayList();
			ReadOnlyMap<Long,String> wfMap = getActiveWorkflows(null);

			Iterator itr3=wfMap.entrySet().iterator();
			boolean givenWfPresent = false;

			while(itr3.hasNext()) {
				Map.Entry<Long,String> wfPair = (Map.Entry)itr3.next();
				JSONObject gWFJson = new JSONObject();
				Long WFId=wfPair.getKey();
				String WFName=wfPair.getValue();
				if( wId!=null && wId.equals(WFId.toString()) ) {
					givenWfPresent=true;
				}
				ArrayList aWF=new ArrayList();
				aWF.add(WFId);
				aWF.add(WFName);
				gWFJson.put("ANENTRY", aWF);
				gAllWFs.add(gWFJson);
			}

			if( givenWfPresent==false && wId != null ) {
				ArrayList aWF=new ArrayList();
				JSONObject gWFJson = new JSONObject();
				aWF.add(wId);
				aWF.add(ChangeAdminUtil.getInstance().getWorkFlowName(wId));
				gWFJson.put("ANENTRY", aWF);
				gAllWFs.add(gWFJson);
			}
			gTpltWFJson.put("WORKFLOW_LIST", gAllWFs);

			genAndEmerg.put("GENERAL", gTpltWFJson);

		}
		catch(Exception e){
			logger.log(Level.SEVERE," Exception while getting All Templates and WFs model"+ e.getMessage());
			return genAndEmerg;
		}
		logger.log(Level.FINER,"gettemplatewfmodel() model::"+genAndEmerg);
		return genAndEmerg;
	}

	public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception
	{
		logger.log(Level.FINER,"getchangecountfortech() techid::"+techId+ " starttime::"+startTime+" endtime::"+endTime);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		Criteria startCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(startTime), 4);
		Criteria endCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(endTime), 6);

		Criteria timeCrit = startCrit.and(endCrit);
		// The time window is combined with the changes tied to this technician in any role.
		Criteria roleCrit = getChangeIdsAssociatedWithUser(null, null, techId);
		sql.setCriteria(timeCrit.and(roleCrit));

		DataObject daob = DataAccessUtil.getInstance().get(sql);
		Iterator iter = daob.getRows("ChangeDetails");

		HashMap techCounts = new HashMap();

		while(iter.hasNext())
		{
			Row woRow = (Row)iter.next();
			Long dueByTime  = (Long)woRow.get("SCHEDULEDENDTIME");
			if(dueByTime != null)
			{
				Date dueDate = new Date(dueByTime.longValue());
				// grouped by day of the month
				Object key = dueDate.getDate();
				ArrayList list = (ArrayList)techCounts.get(key);
				if(list == null)
				{
					list = new ArrayList();
				}
				HashMap values = new HashMap();
				values.put("ITEMID",woRow.get("CHANGEID"));
				values.put("TITLE",woRow.get("TITLE"));
				values.put("DESCRIPTION",woRow.get("DESCRIPTION"));
				values.put("STATUSID",woRow.get("WFSTATUSID"));
				values.put("STAGEID",woRow.get("WFSTAGEID"));
				values.put("PRIORITYID",woRow.get("PRIORITYID"));
				list.add(values);
				techCounts.put(key, list);
			}
		}
		logger.log(Level.FINER,"getchangecountfortech() map::"+techCounts);
		return techCounts;
	}

	public DataObject getChangeResolutionDetails(Long changeid) throws Exception
	{
		logger.log(Level.FINER,"getchangeresolutiondetails() chagneid::"+changeid);
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeResolution"));
			sql.addSelectColumn(Column.getColumn("ChangeResolution", "*"));
			Criteria crit =new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), new Long(changeid.longValue()), 0);
			sql.setCriteria(crit);
			DataObject resDO = DataAccessUtil.getInstance().get(sql);

			SelectQuery attSql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));
			attSql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));
			Criteria attCrit1 =new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), new Long(changeid.longValue()), 0);
			attSql.setCriteria(attCrit1);

			DataObject attDO = dataAccess.get(attSql);
			// The result holds the resolution rows, the change-attachment link rows and, when
			// present, the attachment detail rows.
			resDO.merge(attDO);
			java.util.ArrayList<Long> attachmentIds = new java.util.ArrayList<Long>();

			Iterator<Row> attchIds = attDO.getRows("ChangeFileAttachment");

			while(attchIds.hasNext()) {
				Row data = attchIds.next();
				attachmentIds.add((Long) data.get("ATTACHMENTID"));
			}

			// This is called even when the change has no attachments, and a null result is
			// skipped.
			DataObject sdeskDO = attachUtil.getSDeskAttachmentAsDO(attachmentIds);
			if(sdeskDO != null) {
				resDO.merge(sdeskDO);
			}
			logger.log(Level.FINER,"getchangeresolutiondetails() do::"+resDO);
			return resDO;

		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	public String saveNewStatusForOldStatus(String newStageId, String newStatusName) throws Exception
	{
		try
		{
			logger.log(Level.FINER,"savenewstatusforoldstatus() newstageid::"+newStageId+" newstatusname::"+newStatusName);
			Long newStageIdL = new Long(newStageId);
			DataObject statusDO = rUtil.getPersistenceRemote().constructDataObject();
			Row stRow = new Row("Change_StatusDefinition");

			stRow.set("STATUSNAME", newStatusName);
			stRow.set("STATUSDISPLAYNAME", newStatusName);
			stRow.set("DESCRIPTION", "Status added to migrate old stage");
			stRow.set("WFSTAGEID", newStageIdL);
			statusDO.addRow(stRow);
			// The added DataObject comes back with the generated WFSTATUSID. Its string form is
			// used as the status half of the "stageId,statusId" values given to saveMigrateStatus.
			statusDO = rUtil.getPersistenceRemote().add(statusDO);

			Long newStId = (Long)statusDO.getRow("Change_StatusDefinition").get("WFSTATUSID");
			logger.log(Level.FINER,"savenewstatusforoldstatus() id::"+newStId);
			return newStId.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	public Boolean isMigrateStatusEnabled() throws Exception
	{
		DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MigrateChangeStatus",0);
		Criteria c2 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"ISENABLED",0);
		c1 = c1.and(c2);
		String confVal = (String)globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", c1);
		logger.log(Level.FINER,"ismigrationstatusenabled() confVal::"+confVal);
		// Only a value of "true", ignoring case, enables migration. A missing entry means
		// disabled.
		if(confVal != null && confVal.equalsIgnoreCase("true"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public ArrayList<String> getApproveStatusArray() {

		ArrayList appStatusArray = new ArrayList();
		appStatusArray.add("Accepted");
		appStatusArray.add("Approved");
		appStatusArray.add("Implementation - Completed");
		appStatusArray.add("Review - Successful");
		appStatusArray.add("Completed");
		return appStatusArray;

	}

	public DataObject getLatestApprovalDecisionDO(Long changeId, Long currentStageId) throws Exception {

		try {
			logger.log(Level.FINE, "getlatestapprovaldecisionDO() changeid::"+changeId+", current stage id :: "+currentStageId);

			// This relies on the iteration order of the stage definitions. Stages are collected up
			// to and including the current one. If currentStageId is not found, every stage is
			// included.
			ReadOnlyMap allStage = getAllStageDefinition();
			Iterator stageItr = allStage.keySet().iterator();
			ArrayList stagesUptoCurrentStage = new ArrayList();
			Long stageId;
			while(stageItr.hasNext()) {
				stageId = (Long) stageItr.next();
				stagesUptoCurrentStage.add(stageId);
				if(stageId.equals(currentStageId)) {
					break;
				}
			}

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
			sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
			Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"),changeId,0);
			cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"),stagesUptoCurrentStage.toArray(),8));

			sql.setCriteria(cri);

			List sortlist = new ArrayList();
    		// With ascending set to false, the newest comment comes first.
    		SortColumn sc= new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"),false);
    		sortlist.add(sc);
    		sql.addSortColumns(sortlist);

			DataObject dataObject = dataAccess.get(sql);
			logger.log(Level.FINE, "getlatestapprovaldecisionDO() dataobject::"+dataObject);
			return dataObject;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Returns, per stage id at or before the current stage's order, a map with "visited" and
	 * "latestDecision". It also holds stage, status, commenter, time and comments when the
	 * decision is "approve" or "reject". Stages come in the stage definition map's key order, and
	 * the skip check depends on that order.
	 */
	public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception {

		logger.log(Level.FINE,"getlatestapprovaldecisionMAP() changeid::"+changeId);

		Long changeIdL = new Long(changeId);
		LinkedHashMap latestDecMap = new LinkedHashMap();

		ReadOnlyMap sgMap = getAllStageDefinition();

		ReadOnlyMap statusmap = ChangeAdminUtil.getInstance().getAllStatusDefinition();

		ArrayList sgList = new ArrayList();

		sgList.addAll(sgMap.keySet());

		ArrayList apprStArray = new ArrayList();
		ArrayList rejStArray = new ArrayList();

		for (int i = 0; i < sgList.size(); i++) {
			// Approved and rejected ids from every stage go into two flat lists, so a status id
			// matches whichever stage's comment carries it.
			HashMap stMap = (HashMap)getApprovedRejectedId().get(sgList.get(i));
			apprStArray.add((Long)stMap.get("approvedId"));
			rejStArray.add((Long)stMap.get("rejectedId"));
		}
		
		ChangeAdminUtil.getInstance().getStageId("Close");

		ReadOnlyMap stageInternalNameMap = getAllStageIDWithName();

		DataObject changeDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIdL);

		Row changeRow = changeDO.getRow("ChangeDetails");

		Long currentStageId = (Long) changeRow.get("WFSTAGEID"); 

		Long currentStageOrderId = (Long) STAGEVSORDER.get((String) stageInternalNameMap.get(currentStageId));
		
 		DataObject dataObject = getLatestApprovalDecisionDO(changeIdL, currentStageId);

		Long prevStageCommentedTime = 0l;
		
		for (int i = 0; i < sgList.size(); i++) {
			
			Long stageOrderId = (Long) STAGEVSORDER.get((String)stageInternalNameMap.get((Long)sgList.get(i)));
			
			// A stage whose internal name has no STAGEVSORDER entry gives a null order here, and
			// unboxing it throws.
			if(stageOrderId <= currentStageOrderId){

				HashMap<String, String> detailsMap = new HashMap<String, String>();

				Criteria sgCri = new Criteria(Column.getColumn("ChangeStatusComments","WFSTAGEID"),sgList.get(i),0);

				Row row = dataObject.getRow("ChangeStatusComments",sgCri);

				logger.log(Level.FINE,"getlatestapprovaldecisionMAP() row::"+row);

				String latestDecision = null;
				String wasStageVisited = "false";

				// Defaults: the current stage is "inProgress" and earlier stages are "skip". Only
				// a comment row that is not older than the last accepted one can replace these.
				if(currentStageId.equals((Long)sgList.get(i))) {
					latestDecision = "inProgress";
				}
				else {
					latestDecision = "skip";	
				}

				if(row != null){

					wasStageVisited = "true";

					Long statusId =(Long) row.get("WFSTATUSID");

					Long stageId = (Long)row.get("WFSTAGEID");
					
					Long commentedTime = (Long)row.get("COMMENTEDON");
					
					// a comment older than the previous stage's one means this stage was skipped
					if(commentedTime < prevStageCommentedTime){
						logger.log(Level.FINE,"Stage id : "+sgList.get(i)+" is considered as skipped. commentedTime : "+commentedTime+" . previousStageCommentedTime : "+prevStageCommentedTime);
					}
					else{
						// Example: the previous stage was commented at 1000. A comment here at 900
						// leaves the default decision, while one at 1200 is checked against the
						// approve and reject lists.
						if (apprStArray.contains(statusId)) {
							latestDecision = "approve";
						}
						else if (rejStArray.contains(statusId)) {
							latestDecision = "reject";
						}
						// The threshold moves on even when the status is neither approved nor
						// rejected.
						prevStageCommentedTime = commentedTime;
					}

					if(!(latestDecision.equals("skip")) && !(latestDecision.equals("inProgress"))){
						detailsMap.put("stageName", sgMap.get(stageId).toString());
						detailsMap.put("statusName", statusmap.get(statusId).toString());
						detailsMap.put("commentedBy", ServiceDeskUtil.getInstance().getUserName((Long) row.get("COMMENTEDBY")));
						detailsMap.put("commentedOn", ChangeManagementUtil.getInstance().getTimeAsString(serviceDeskUtil.getUserId(), (Long)row.get("COMMENTEDON")));
						detailsMap.put("comments", (String) row.get("COMMENTS"));

					}
				}

				// "visited" is "true" whenever a comment row exists, even if the stage was treated
				// as skipped.
				detailsMap.put("visited", wasStageVisited);
				detailsMap.put("latestDecision", latestDecision);
				latestDecMap.put(sgList.get(i), detailsMap);
			}
		}
		logger.log(Level.FINE,"getlatestapprovaldecistion() decision::"+latestDecMap);
		return latestDecMap;
	}

	/**
	 * Finds the prominent status among the four listed rejection-type names in this stage's status
	 * set. Any failure is printed and gives null, including when no row matches and the null row
	 * is read, so callers must allow a null id.
	 */
	public Long getRejectedStatusId(Long stageId) throws Exception{
		try {
			logger.log(Level.FINER,"getrejectedstatusid() stageid::"+stageId);
			String[] statusArray = { "Rejected", "Implementation - Back Out", "Review - Failed", "Canceled" }; 
			Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray,8);
			cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), Boolean.TRUE, 0));

			logger.log(Level.FINER,"criteria for rejected statusid:::",cri);

			DataObject dobj = this.getStatusDOForStage(stageId);

			// Only the first matching row is used when several qualify.
			Row row = dobj.getRow("Change_StatusDefinition",cri);

			Long statusId = (Long)row.get("WFSTATUSID");

			logger.log(Level.FINER,"rejected statusid:::" ,statusId);

			return statusId;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds stage id -> {"approvedId", "rejectedId"}, and either value may be null.
	 */
	public HashMap getApprovedRejectedId() throws Exception {

		HashMap innerMap = new HashMap();
		HashMap outerMap = new HashMap();

		ReadOnlyMap stageMap = getAllStageDefinition();

		Iterator stageItr = stageMap.entrySet().iterator();

		while (stageItr.hasNext()) {
			Map.Entry me = (Map.Entry) stageItr.next();
			Long stageVal = (Long)me.getKey();

			// Stage keys are distinct, so every stage gets a fresh inner map. Reusing one map
			// would make all stages share the last stage's ids.
			if (outerMap.get((Object)stageVal) == null) {
				innerMap = new HashMap();
			}
			Long approvedId = getApprovedStatusId(stageVal);
			Long rejectedId = getRejectedStatusId(stageVal);
			innerMap.put("approvedId", approvedId);
			innerMap.put("rejectedId", rejectedId);
			outerMap.put((Object)stageVal,(Object) innerMap);
		}
		logger.log(Level.FINER,"getapprovedrejectedid() map::"+outerMap);
		return outerMap;
	}

	/**
	 * Sets one downtime column, named by field, to modifiedDate. History is written only when the
	 * value actually changes.
	 */
	public void saveDTSpotEdit(Long changeId,Long dtId, Long modifiedDate, String field) throws Exception {

		logger.log(Level.FINER,"savedtspotedit() changeid::"+changeId+ " dtId::"+dtId+" modifiedDate::"+modifiedDate+" field::"+field);

		try {
			Criteria dtCri = new Criteria(Column.getColumn("Change_DownTimeDetails","DTID"),dtId,0);

			DataObject dtDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeId);

			Long prevVal = null;
			String desc = null;

			// With no downtime rows, prevVal stays null and the comparison below throws. The catch
			// prints and rethrows it, and nothing is saved.
			if(!dtDO.isEmpty()) {
				Row dtRow = dtDO.getRow("Change_DownTimeDetails",dtCri);
				prevVal = (Long)dtRow.get(field);
				desc = (String)dtRow.get("DESCRIPTION");
				dtRow.set(field, modifiedDate);
				dtDO.updateRow(dtRow);
			}

			if(prevVal.compareTo(modifiedDate) != 0) {
				Row historyRow = pcUtil.createHistoryRow(changeId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Change");
				historyRow.set("DESCRIPTION", desc);

				dtDO.addRow(historyRow);
				// The diff row is tied to the history row through its HISTORYID. The field is
				// recorded as "DT_" plus the column name.
				dtDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_"+field, prevVal.toString(), modifiedDate.toString(), "Change"));
			}
			logger.log(Level.FINER,"savedtspotedit() do::"+dtDO);
			DataAccess.update(dtDO);
			// Drops this thread's cached downtime data so later reads see what was just saved.
			ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Failures are printed and not passed on to the caller.
	 */
	public void deleteChangeWFAttchment(String attId) throws Exception {
		try {

			logger.log(Level.FINER,"deletechangewfattachment() attid::"+attId);
			
			Criteria crit = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"), attId, 2);

			rUtil.getPersistenceRemote().delete(crit);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one list value to the table named by "tablename" and returns its new id. Exceptions are
	 * printed and rethrown.
	 */
	public Long addCommonListValues(HashMap detailsMap) throws Exception {
		try {
			
			logger.log(Level.FINER,"addcommonlistvalues() detailsmap::"+detailsMap);

			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");
			String mode = (String) detailsMap.get("mode");
			Long id = null;
			String usertype = (String)detailsMap.get("usertype");
			String module = (String)detailsMap.get("module");
			Boolean isEmergency = false;
			Boolean isDefault = false;
			String tableName = (String)detailsMap.get("tablename");

			DataObject newDO = rUtil.getPersistenceRemote().constructDataObject();
			DataObject dobj = null;

			Row row = new Row(tableName);
			row.set("NAME", name);
			row.set("DESCRIPTION", description);
			
			if(module != null && (module).equals("changeworkflow")){
				
				isEmergency = (Boolean)detailsMap.get("isemergency");
				isDefault = (Boolean)detailsMap.get("isdefault");
				
				row.set("ISEMERGENCY",isEmergency);
				
				// A null "isdefault" fails on unboxing here. Only the first existing default row
				// is cleared.
				if(isDefault){						
					
					Criteria newcr1 = new Criteria(Column.getColumn(tableName, "ISDEFAULT"), Boolean.TRUE, 0);
					dobj = DataAccessUtil.getInstance().get(tableName,newcr1);
					
					Row row1 = dobj.getRow(tableName,newcr1);
					if(row1 != null){
						row1.set("ISDEFAULT",false);
						dobj.updateRow(row1);
					}
					
					row.set("ISDEFAULT", isDefault);
				}
			}

			if(module != null && (module.equals("changeroles") || module.equals("changestage"))){

				row.set("DISPLAYNAME", name);

				if(module.equals("changeroles")){
					row.set("USERTYPE", usertype);	
				}
			}

			newDO.addRow(row);

			logger.log(Level.FINER,"addcommonlistvalues() newdo::"+newDO);

			// The new row is stored before the old default is cleared, so both are briefly marked
			// default.
			rUtil.add(newDO);

			if(dobj != null){
				rUtil.update(dobj);
			}

			// The key column depends on module, and it is read only after the row has been added.
			if(module.equals("changestage")){
				id =(Long) row.get("WFSTAGEID");
			}else if(module.equals("risk")){
				id =(Long) row.get("RISKID");
			}
			else{
				id =(Long) row.get("ID");
			}

			if(module != null && module.equals("changeroles")){
				String viewid = (String)detailsMap.get("view_id");
				String editid = (String)detailsMap.get("edit_id");
				String approveid = (String)detailsMap.get("approve_id");

				DataObject rvsstageDO = rUtil.getPersistenceRemote().constructDataObject();
				Map map = getAllStageDefinition();
				Iterator itr = map.entrySet().iterator();
				while(itr.hasNext()){
					// The new role gets one row per stage, with each permission explicitly true or
					// false.
					Row rvsstageRow = new Row("ChangeRolesVsStages");
					Map.Entry me = (Map.Entry) itr.next();
					Long stageid =(Long) me.getKey();
					String stageStr = me.getKey().toString();

					rvsstageRow.set("ROLEID", id);
					rvsstageRow.set("STAGEID", stageid);
					// A permission is granted when the stage id's text occurs anywhere in the
					// matching id string.
					if(editid.indexOf(stageStr) !=-1){
						rvsstageRow.set("EDITPERMISSION", true);
					}else{
						rvsstageRow.set("EDITPERMISSION", false);
					}

					if(viewid.indexOf(stageStr) !=-1){
						rvsstageRow.set("VIEWPERMISSION", true);	
					}else{
						rvsstageRow.set("VIEWPERMISSION", false);	
					}
					if(approveid.indexOf(stageStr) !=-1){
						rvsstageRow.set("APPROVEPERMISSION", true);
					}else{
						rvsstageRow.set("APPROVEPERMISSION", false);
					}
					
					rvsstageDO.addRow(rvsstageRow);
				}
				logger.log(Level.FINER,"addcommonlistvalues() rvsstagedo::"+rvsstageDO);

				rUtil.add(rvsstageDO);
			}
			
			if(module != null && module.equals("changeworkflow")){
			
				this.updateActionsTable(id);

				if(detailsMap.get("attname") != null){
					String attName = (String)detailsMap.get("attname");
					String attPath = (String)detailsMap.get("attpath");
					String attSize = (String)detailsMap.get("attsize");
					Long userId = HdServiceDeskUtil.getInstance().getUserId();

					AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, new Long(id), System.currentTimeMillis(), null);
				}
			}

			return id;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Updates the row whose key column ("columnname") equals "id". It returns "internalname" and
	 * "isprominent". Exceptions are printed and rethrown.
	 */
	public HashMap editCommonListValues(HashMap detailsMap) throws Exception {
		try {

			logger.log(Level.FINER,"editcommonlistvalues() detailsmap::"+detailsMap);

			String tableName = (String)detailsMap.get("tablename");
			Long id =new Long((String)detailsMap.get("id"));

			String columnname = (String)detailsMap.get("columnname");
			String module =  (String)detailsMap.get("module");
			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");

			Boolean isdeleted = (Boolean)detailsMap.get("isdeleted");

			DataObject dobj = null;

			Criteria newcr = new Criteria(Column.getColumn(tableName, columnname), id, 0);
			DataObject newDO = DataAccessUtil.getInstance().get(tableName,newcr);

			Row row = newDO.getRow(tableName, newcr);

			String existDispName = null;

			if(tableName.equalsIgnoreCase("CHANGEROLES")){
				existDispName =(String) row.get("DISPLAYNAME");
			}

			String internalName = "";

			Boolean isprominent = false;

			if(row != null){

				// Roles and stages keep NAME as their internal name and change only DISPLAYNAME;
				// other modules rename NAME itself.
				if(module != null && (module.equals("changeroles") || module.equals("changestage"))){
					row.set("DISPLAYNAME", name);

					internalName = row.get("NAME").toString();
				}else{
					row.set("NAME", name);
				}

				row.set("DESCRIPTION", description);
				row.set("ISDELETED", isdeleted);

				if(module != null && module.equals("changeworkflow")){
					
					Boolean isEmergency = (Boolean)detailsMap.get("isemergency");
					Boolean isDefault = (Boolean)detailsMap.get("isdefault");

					row.set("ISEMERGENCY",isEmergency);
					
					if(isDefault){
															
						// clear the default flag on every other record
						Criteria newcr1 = new Criteria(Column.getColumn(tableName,"ISDEFAULT"),Boolean.TRUE,0);
						newcr1 = newcr1.and(new Criteria(Column.getColumn(tableName,"ID"),id,1));
											
						dobj = DataAccessUtil.getInstance().get(tableName,newcr1);
												
						Row row1 = dobj.getRow(tableName,newcr1);
						if(row1 != null){
							row1.set("ISDEFAULT", false);
							dobj.updateRow(row1);
						}
						
						logger.log(Level.FINER,"editcommonlistvalues() dobj::"+dobj);
						row.set("ISDEFAULT", isDefault);
					}

					if(detailsMap.get("attname") != null){
						String attName = (String)detailsMap.get("attname");
						String attSize = (String)detailsMap.get("attsize");
						Long userId = HdServiceDeskUtil.getInstance().getUserId();
						AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, id, System.currentTimeMillis(), null);
					}
				}
				// The ChangeOwner role's user type is never changed here.
				if(module != null && module.equals("changeroles") && !internalName.equals("ChangeOwner")){
					String usertype = (String)detailsMap.get("usertype");				
					row.set("USERTYPE", usertype);
				}

			}
			HashMap map = new HashMap();
			// internalname stays empty unless module is changeroles or changestage.
			map.put("internalname", internalName);
			map.put("isprominent", isprominent);

			newDO.updateRow(row);
			rUtil.update(newDO);

			if(dobj != null){
				rUtil.update(dobj);
			}
			if(module != null && module.equals("changeroles")){
				isprominent = Boolean.valueOf(row.get("ISPROMINENT").toString());
				map.put("isprominent", isprominent);

				String viewid = (String)detailsMap.get("view_id");
				String editid = (String)detailsMap.get("edit_id");
				String approveid = (String)detailsMap.get("approve_id");

				Criteria maincr = new Criteria(Column.getColumn("ChangeRolesVsStages","ROLEID"),id,0);
				Map stmap = getAllStageDefinition();
				Iterator itr = stmap.entrySet().iterator();
				while(itr.hasNext()){
					Map.Entry me = (Map.Entry) itr.next();
					String stageid = me.getKey().toString();

					Criteria crit = maincr.and(new Criteria(Column.getColumn("ChangeRolesVsStages","STAGEID"),stageid,0));
					DataObject roleDO = DataAccessUtil.getInstance().get("ChangeRolesVsStages",crit);

					Row row1 = roleDO.getRow("ChangeRolesVsStages",maincr);
					// Only existing role-stage rows are updated. A stage with no row for this role
					// gets none here.
					if(row1 != null){
						
						if(editid.indexOf(stageid) !=-1){
							row1.set("EDITPERMISSION", true);
						}else{
							row1.set("EDITPERMISSION", false);
						}
						if(viewid.indexOf(stageid) !=-1){
							row1.set("VIEWPERMISSION", true);
						}else{
							row1.set("VIEWPERMISSION", false);
						}
						
						if(approveid.indexOf(stageid) !=-1){
							row1.set("APPROVEPERMISSION", true);
						}else{
							row1.set("APPROVEPERMISSION", false);
						}

						roleDO.updateRow(row1);
						rUtil.update(roleDO);
						logger.log(Level.FINER,"editcommonlistvalues() rolesdo::"+roleDO);

					}
				}
				String roleName = row.get("NAME").toString();

				// keep the report column display name in step with the renamed role
				if(!name.equals(existDispName) && (roleName.equals("ChangeManager") || roleName.equals("ChangeOwner") ||roleName.equals("ChangeRequester"))){
					Criteria rpCri = new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),existDispName,0);
					if(roleName.equals("ChangeRequester")){
						rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.change.rfc.changerequester",0));
					}
					else if (roleName.equals("ChangeOwner")) {
						rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.change.rfc.changeowner",0));
					}
					else if(roleName.equals("ChangeManager")) {
						rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"),"sdp.admin.changemanager",0));
						// This AND applies to both alternatives above, so for ChangeManager only
						// FIRST_NAME columns match.
						rpCri = rpCri.and(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"),"FIRST_NAME",0));
					}

					DataObject reportObj = DataAccessUtil.getInstance().get("ReportColumnDetails",rpCri);

					if(!reportObj.isEmpty()){
						// Only the first matching report column is renamed.
						Row reportRow = reportObj.getRow("ReportColumnDetails");
						reportRow.set("DISPLAY_NAME",name);

						reportObj.updateRow(reportRow);
					}
					logger.log(Level.FINER,"editcommonlistvalues() reportobj::"+reportObj);

					rUtil.update(reportObj);
				}

			}
			return map;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Adds a workflow row to the table named by "tablename". When "isdefault" is true, the
	 * workflow that was default until now loses the flag, so at most one row stays default.
	 * "isdefault" must be present because it is unboxed.
	 */
	public Long addAndConfigureWorkflow(HashMap detailsMap) throws Exception
	{
		try{
			logger.log(Level.FINER,"addandconfigureworkflow() detailsmap::"+detailsMap);
			
			String tableName = (String)detailsMap.get("tablename");
			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");
			Boolean isEmergency= (Boolean)detailsMap.get("isemergency");
			Boolean isDefault= (Boolean)detailsMap.get("isdefault");
			
			// The current default is read before the insert, so the new row cannot match this
			// query.
			Criteria newcr1 = new Criteria(Column.getColumn(tableName,"ISDEFAULT"),Boolean.TRUE,0);
			DataObject dobj =DataAccessUtil.getInstance().get(tableName,newcr1);
			
			DataObject newDO = rUtil.getPersistenceRemote().constructDataObject();
			
			
			Row row = new Row(tableName);
			row.set("NAME",name);
			row.set("DESCRIPTION",description);
			row.set("ISEMERGENCY",isEmergency);
			// Only the single row returned by getRow is cleared. This keeps one default, provided
			// no more than one existed before.
			if(isDefault)
			{
				Row row1 = dobj.getRow(tableName,newcr1);
				if(row1!=null)
				{
					row1.set("ISDEFAULT",false);
					dobj.updateRow(row1);
				}
				row.set("ISDEFAULT",isDefault);
			}
			
				
			newDO.addRow(row);
			// The insert happens before the old default is cleared. If the update below fails, two
			// rows can be marked default.
			rUtil.add(newDO);
			
			rUtil.update(dobj);
			// The ID is read only after rUtil.add. updateActionsTable and the attachment both
			// depend on it.
			Long id = (Long)row.get("ID");
			
			updateActionsTable(id);
			if(detailsMap.get("attname")!=null)
			{
				String attName =(String)detailsMap.get("attname");
				String attSize= (String)detailsMap.get("attsize");
				
				Long userId = HdServiceDeskUtil.getInstance().getUserId();	
				AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, new Long (id), System.currentTimeMillis(), null);
			}
			logger.log(Level.FINER,"addandconfigureworkflow() id::"+id);
			
			return id;
		}
		catch(Exception  e)
		{
			e.printStackTrace();	
			throw e;
		}		
	}
	
	/**
	 * Updates an existing workflow by its string "id", which must parse as a Long or the call
	 * throws. If no row matches, no field is set.
	 */
	public void updateAndConfigureWorkflow(HashMap detailsMap) throws Exception
	{
		try{
			logger.log(Level.FINER,"updateandconfigureworkflow() map::"+detailsMap);
			
			
			String tableName = (String)detailsMap.get("tablename");
			Long id = new Long((String)detailsMap.get("id"));
			String name = (String)detailsMap.get("name");
			String description = (String)detailsMap.get("description");
			Boolean isEmergency= (Boolean)detailsMap.get("isemergency");
			Boolean isdeleted= (Boolean)detailsMap.get("isdeleted");
			Boolean isDefault= (Boolean)detailsMap.get("isdefault");

			
			Criteria newcr = new Criteria(Column.getColumn(tableName,"ID"),id,0);
			DataObject newDO =DataAccessUtil.getInstance().get(tableName,newcr);
			
			Row row = newDO.getRow(tableName, newcr);
			if(row != null)
			{
				row.set("NAME",name);
				row.set("DESCRIPTION",description);
				row.set("ISEMERGENCY",isEmergency);
				row.set("ISDELETED",isdeleted);
				if(isDefault)
				{
					// clear the default flag on any other workflow
					Criteria newcr1 = new Criteria(Column.getColumn(tableName,"ISDEFAULT"),Boolean.TRUE,0);
					// Skips this workflow's own ID, so its flag is not cleared and then set again
					// in the same call.
					newcr1 = newcr1.and(new Criteria(Column.getColumn(tableName,"ID"), id,1));
					DataObject dobj =DataAccessUtil.getInstance().get(tableName,newcr1);
					Row row1 = dobj.getRow(tableName,newcr1);
					if(row1!=null)
					{
						row1.set("ISDEFAULT",false);
						dobj.updateRow(row1);
					}
					rUtil.update(dobj);
					row.set("ISDEFAULT",isDefault);
				}
			}		
			
			newDO.updateRow(row);
			logger.log(Level.FINER,"updateandconfigureworkflow() newdo::"+newDO);
			rUtil.update(newDO);
			
			if(detailsMap.get("attname")!=null)
			{
				String attName =(String)detailsMap.get("attname");
				String attSize= (String)detailsMap.get("attsize");
				
				Long userId = HdServiceDeskUtil.getInstance().getUserId();	
				AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, id, System.currentTimeMillis(), null);
			}
		}
		catch(Exception  e)
		{
			e.printStackTrace();	
			throw e;
		}		
	}
	
	/**
	 * Inserts a change type from the request map. Values are stored as given, with no conversion.
	 * The returned DataObject is the one rUtil.add gives back.
	 */
	public DataObject addColorCodeConfiguration(String configType, HashMap requestMap)
	throws Exception
	{
		logger.log(Level.FINER,"addcolorcodeconfiguration() configtype::"+configType+" requestmap::"+requestMap);
		
		StringBuffer typeBuf = new StringBuffer();
		String tableName="ChangeTypeDefinition";	
		String columnName = "CHANGETYPEID";
		
		DataObject ctDO = rUtil.getPersistenceRemote().constructDataObject();
		Row ctRow = new Row(tableName);	
		typeBuf.append(configType+" details\n");
		ctRow.set("NAME",requestMap.get("name"));
		ctRow.set("DESCRIPTION",requestMap.get("desc"));
		ctRow.set("COLORCODE",requestMap.get("color"));
		ctRow.set("ISPREAPPROVED",requestMap.get("ispreapproved"));
		
		typeBuf.append("Name: \""+requestMap.get("name")+"\"");
		typeBuf.append(", Description: \""+requestMap.get("desc")+"\"");
		typeBuf.append(", Color Code: \""+requestMap.get("color")+"\"");
		typeBuf.append(", IsPreApproved: \""+requestMap.get("ispreapproved")+"\"");
		ctDO.addRow(ctRow);
		
		ctDO = rUtil.add(ctDO);
		
		logger.log(Level.FINER,"addcolorcodeconfiguration() ctdo::"+ctDO);
		
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType,
		typeBuf.toString(), "", 2,
		1);
		return ctDO;        
	}
	
	
	
	/**
	 * Loads one change type by "ctId" and overwrites its fields. The key must exist, and the row
	 * must be found for the update to run.
	 */
	public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap)
	throws Exception
	{
		logger.log(Level.FINER,"updatecolorcodeconfiguration() configtype::"+configType+" requestmap::"+requestMap);
		
		StringBuffer  typeBuf = new StringBuffer();
		String tableName = "ChangeTypeDefinition";
		String columnName = "CHANGETYPEID";
		String ctId = requestMap.get("ctId").toString();
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName,"*"));
		sql.setCriteria(new Criteria(Column.getColumn(tableName,columnName), (String)ctId, 0));
		DataObject ctDO = DataAccessUtil.getInstance().get(sql);
		Row ctRow  = ctDO.getRow(tableName);		
		ctRow.set("NAME",requestMap.get("name"));
		ctRow.set("DESCRIPTION",requestMap.get("desc"));
		ctRow.set("COLORCODE",requestMap.get("color"));
		// Any value whose text is "true", in any case, becomes true. Everything else becomes
		// false. A missing "ispreapproved" throws.
		ctRow.set("ISPREAPPROVED",Boolean.valueOf(requestMap.get("ispreapproved").toString()));
		
		typeBuf.append(configType+" details\n");
		typeBuf.append("Name: \""+requestMap.get("name")+"\"");
		typeBuf.append(", Description: \""+requestMap.get("desc")+"\"");
		typeBuf.append(", Color Code: \""+requestMap.get("color")+"\"");
		typeBuf.append(", IsPreApproved: \""+Boolean.valueOf(requestMap.get("ispreapproved").toString())+"\"");					
		
		// ISDELETED is set after the audit text is built, so the system log does not record it.
		ctRow.set("ISDELETED",requestMap.get("isdeleted"));
		ctDO.updateRow(ctRow);
		logger.log(Level.FINER,"updatecolorcodeconfiguration() do::"+ctDO);
		ctDO = rUtil.update(ctDO);
		ServiceDeskUtil.getInstance().populateSystemLog("Admin",configType,
				typeBuf.toString(), "", 2,
				2);
			   
		return ctDO;           
	}
	
	/**
	 * Tries a hard delete for each ID. If the delete throws, the row is kept and marked ISDELETED.
	 * The method returns "failure" if any ID fell back, and "success" only if every delete
	 * succeeded.
	 */
	public String deleteColorCodeConfiguration(String configType, String configId[]) throws Exception
	{
		logger.log(Level.FINER,"deletecolorcodeconfiguration() configtype::"+configType+" configid::"+configId);
	    ArrayList<Long> ids = new ArrayList<Long>();
		String tableName = "ChangeTypeDefinition";
		String columnName = "CHANGETYPEID";
		String successMsg = "success";
		
		for( int i =0; i < configId.length; i++)
		{
			// A non-numeric ID throws here, outside the try. The loop stops, and the IDs before it
			// stay deleted.
			ids.add(new Long(configId[i]));
			try
			{
				Criteria crit = new Criteria(Column.getColumn(tableName,columnName),new Long(configId[i]),0);
				logger.log(Level.FINER,"deletecolorcodeconfiguration() crit::"+crit);
				rUtil.getPersistenceRemote().delete(crit);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType,
						"Id: "+configId[i]+" deleted." , "", 2,
						3);
			}
			catch(Exception e)
			{
				// the type is still referenced, so mark it deleted instead
				UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
				Criteria cri = new Criteria(Column.getColumn(tableName,columnName),new Long(configId[i]),0);
				sql.setCriteria(cri);
				sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
				rUtil.getPersistenceRemote().update(sql);	
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",
						configType,"Error in deleting "+configType, e.toString(),
						1, 3);
				successMsg = "failure";
			}
		}
	
		return successMsg;
	}
	
	
	/**
	 * Returns all CABs with their members and member user rows. The result is cached under
	 * "CHANGE_ALL_CAB" together with the list of tables it reads.
	 */
	public DataObject getAllCABDO() throws Exception
	{
		List chgCABTables = new ArrayList();
		chgCABTables.add("CABDefinition");
		chgCABTables.add("CABMembers");
		chgCABTables.add("AaaUser");
		DataObject chgCABDO = (DataObject) CacheManager.getCacheRepository().getFromCache("CHANGE_ALL_CAB",
		    chgCABTables, true);		
		
		if ( chgCABDO == null )
		{
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table
			    .getTable("CABDefinition"));
			sqlImpl.addSelectColumn(Column.getColumn("CABDefinition", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("CABMembers", "*"));
			sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
			
			sqlImpl.addJoin(new Join("CABDefinition", "CABMembers",
			    new String[] { "CABID"}, new String[] {"CABID"},
			    1));			
			
			sqlImpl.addJoin(new Join("CABMembers","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},1));
						
			// Sorted by CAB name, then by member first name.
			sqlImpl.addSortColumn(new SortColumn(Column.getColumn("CABDefinition", "NAME"), true));
			sqlImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
			
			logger.log(Level.FINER,"sql in getall cab:: "+RelationalAPI.getInstance().getSelectSQL(sqlImpl));
			
			chgCABDO =  DataAccessUtil.getInstance().get(sqlImpl);
			
			CacheManager.getCacheRepository().addToCache("CHANGE_ALL_CAB", chgCABDO, chgCABTables);
		}
		
		return chgCABDO;
	}
	
	/**
	 * Maps each CAB ID to a one-entry map from CAB name to member user IDs. A CAB with no members
	 * gets an empty list. The LinkedHashMap keeps CABs in the order the rows are read. Any
	 * exception is logged and null is returned instead of being thrown.
	 */
	public HashMap<Long,LinkedHashMap> getAllCAB() throws Exception
	{
		try
		{
		    	DataObject daob = getAllCABDO();
				HashMap<Long,LinkedHashMap> cabidVsUserids = new LinkedHashMap<Long,LinkedHashMap>();
				
				Iterator iter = daob.getRows("CABDefinition"); 			
				while(iter.hasNext())
				{
					LinkedHashMap<String,ArrayList> cabnameVsUserids = new LinkedHashMap<String,ArrayList>();  
					Row curCAB = (Row)iter.next();
					Long cabId =(Long) curCAB.get("CABID");			
					String cabName = (String)curCAB.get("NAME");
					
					Criteria crit1 = new Criteria (Column.getColumn("CABMembers","CABID"),cabId,0);
					Iterator members = daob.getRows("CABMembers",crit1);
					ArrayList<Long> users = new ArrayList();
					
					// The list is stored before it is filled. Members added below still show up in
					// the map.
					cabnameVsUserids.put(cabName, users);
					while(members.hasNext())
					{
						Row mem = (Row)members.next();
						Long userId = (Long)mem.get("USERID");
						
						users.add(userId);	
					}
					cabidVsUserids.put(cabId, cabnameVsUserids);				
				}
			
			logger.log(Level.FINER,"Hashmap in getAllCAB:",cabidVsUserids);
			
			return cabidVsUserids;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception in get all cab: ", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Returns the user IDs in the escalation list of the given notification type. The list is
	 * empty when the notification has no ESCALATETOID.
	 */
	public ArrayList<Long> getUsersToBeNotified(String notifyType) throws Exception
	{

		DataObject notDO = nUtil.getNotificationDetails(notifyType);
		Row notRow = notDO.getRow("NotificationContent");
		
		Object escid = (Object)notRow.get("ESCALATETOID");
		ArrayList<Long> techUsers = new ArrayList<Long>();
		
		if(escid != null)
		{
			SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
			sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
			Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),escid,0);
			sqlimpl.setCriteria(escCrit);
			DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
			Iterator<Row> iter = escDo.getRows("EscalateToN");
			escDo.size("EscalateToN");
			while(iter.hasNext())
			{
				Row escRow = iter.next();
				Long ownerId =(Long) escRow.get("USERID");
				techUsers.add(ownerId);
			}						
		}
		
		return techUsers;
	}
	/*
	* Returns trimmed details of a change, including its full description,
	* for use from Projects.
	*/
	public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
		sql.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
		
		String pkCol[] = {"CHANGEID"};
		sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol, 1));
		
		sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),changeid, 0));
		
		DataObject dob =  DataAccessUtil.getInstance().get(sql);
		Map map = new HashMap();
		if(dob.containsTable("ChangeDetails")){
			Row row = dob.getRow("ChangeDetails");
			map.put("TITLE", row.get("TITLE"));
			map.put("PRIORITYID", (Long)row.get("PRIORITYID"));
			map.put("SCHEDULEDENDTIME", (Long)row.get("SCHEDULEDENDTIME"));
			map.put("WFSTAGEID", (Long)row.get("WFSTAGEID"));
			map.put("TECHNICIANID", (Long)row.get("TECHNICIANID"));
			
			
			if(dob.containsTable("ChangeToDescription")){
				Row row1 = dob.getRow("ChangeToDescription");
				map.put("FULL_DESCRIPTION", row1.get("FULL_DESCRIPTION"));
			}
		}
		return map;
	}
	/**
	 * Returns the IDs of the changes that pass the site and group restriction criteria. The list
	 * is empty when none match.
	 */
	public List<Long> getAllChangeID(Long userId) throws Exception
	{
		logger.log(Level.FINE,"In getallchangeId for the user "+userId);		   
		List<Long> changeID = new ArrayList<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));		   
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));		  		   
	  	Criteria siteCrit;
		try {
			siteCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
			sql.setCriteria(siteCrit);			   
			DataObject dataObject = DataAccess.get(sql);			   
			if(!dataObject.isEmpty())
			{				
				Iterator changesItr = dataObject.getRows("ChangeDetails");
				while(changesItr.hasNext())
				{
					Row changeRow = (Row)changesItr.next();
					Long chngeId = (Long)changeRow.get("CHANGEID");
					changeID.add(chngeId); 
				}						  
			}  
		}catch (Exception e) {
			logger.log(Level.FINE,"Exception while processing getallchangeId "+e);
			throw e;
		}
			return changeID;
	}   
	
		
	/**
	 * Returns display values for one change, or an empty map when the ID is not found. STAGE and
	 * STATUS come from the workflow stage and status columns.
	 */
	public HashMap getTrimmedChangeDetails(Long changeid) throws Exception
	{
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
		sql.addJoin(new Join("ChangeDetails", "StageDefinition",new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
	
		sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),changeid, 0));
		
		DataObject dob =  DataAccessUtil.getInstance().get(sql);

		HashMap map = new HashMap();
		if(dob.containsTable("ChangeDetails")){
			Row row = dob.getRow("ChangeDetails");
			map.put("CHANGEID", row.get("CHANGEID"));
			map.put("TITLE", row.get("TITLE"));
			map.put("STAGE", ChangeAdminUtil.getInstance().getStageDisplayName((Long)row.get("WFSTAGEID"),true));
			map.put("STATUS", ChangeAdminUtil.getInstance().getStatusDisplayName((Long)row.get("WFSTATUSID"),true));
			
			map.put("PRIORITY", CommonUtil.getInstance().getDispPriorityName((Long)row.get("PRIORITYID")));
			map.put("TECHNICIAN", SDUtil.getTechName((Long)row.get("TECHNICIANID"),"sdp.common.na"));
			// The raw technician ID is kept next to the display name in TECHNICIAN.
			map.put("OWNERID", row.get("TECHNICIANID"));

		}
		
		return map;
	}
      /**
       * Maps the ChangeManager, ChangeOwner and ChangeRequester roles to the keys CHANGEMANAGER,
       * TECHNICIAN and INITIATOR. Other roles are ignored. On an error, whatever was collected so
       * far is returned, possibly an empty map.
       */
      public Map getCMCOCRDisplayNames() throws Exception
    {
        HashMap CMCOCRMap = new HashMap();
        try
        {        	
        	DataObject roleDO = getChangeRolesDO();           
        	if(roleDO != null)
        	{ 		
        		logger.log(Level.FINE,"Role's Dataobject"+roleDO);
        		Iterator roleIter = roleDO.getRows("ChangeRoles");
        		while(roleIter.hasNext())
        		{
        			Row roleRow = (Row)roleIter.next();
        			String roleName = (String) roleRow.get("NAME");
        			
        			if(roleName.equals("ChangeManager"))
        			{
        				CMCOCRMap.put("CHANGEMANAGER", roleRow.get("DISPLAYNAME"));
        			}else if(roleName.equals("ChangeOwner"))
        			{
        				CMCOCRMap.put("TECHNICIAN", roleRow.get("DISPLAYNAME"));
        			}else if(roleName.equals("ChangeRequester"))
        			{
        				CMCOCRMap.put("INITIATOR", roleRow.get("DISPLAYNAME"));
        			}
        		}
        		
        		logger.log(Level.FINE,"Role's DisplayNames"+CMCOCRMap);
        	}
        }catch (Exception e) {
        	e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while fetching display names for cm,co,cr");
		}
        return CMCOCRMap;
    }

	/**
	 * Assembles the submission, planning, review, approval, implementation and closure parts of
	 * one change. Throws if the change is not found.
	 */
	public ChangeForm getChangeForm( Long changeId, Long userId ) throws RemoteException, DataAccessException, Exception
	{
		try
		{
			logger.log(Level.INFO,"In getchangeform for change"+changeId+" for user "+userId );
			ChangeForm changeFormObject=new ChangeForm();
			SubmissionForm submissionFormObject=new SubmissionForm();
			PlanningForm planningFormObject=new PlanningForm();
			ApprovalForm approvalFormObject=new ApprovalForm();
			ImplementationForm implForm=new ImplementationForm();
			ReviewForm reviewFormObject=new ReviewForm();
			ArrayList<Long> assetList=new ArrayList<Long>();
			ArrayList<Long> serviceList=new ArrayList<Long>();
			HashMap attachmentDetails=new HashMap();
			HashMap<String,Long> basicRolesMap=new HashMap<String,Long>();
			JSONObject changeRolesMap=new JSONObject();
			HashMap hp= new HashMap();
			DataObject changeOb=getChangeDOWithSiteRule(changeId+"");
	        if(changeOb.isEmpty()){
	        throw new Exception("Change does not exists");
	        }
	    
	        // Both rows are read without a null check, so the change must have a ChangeDetails row
	        // and a ChangeToDescription row.
	        Row changeRow=changeOb.getRow("ChangeDetails");
	        Row descRow=changeOb.getRow("ChangeToDescription");
	        
			submissionFormObject.setFullDescription((String)descRow.get("FULL_DESCRIPTION"));
			submissionFormObject.setTitle((String)changeRow.get("TITLE"));
			submissionFormObject.setTemplateId((Long)changeRow.get("TEMPLATEID"));
			// Null columns are skipped, so the form keeps its own default for them instead of
			// receiving null.
			if((Long) changeRow.get("WFID") != null)
			{
			submissionFormObject.setWorkflowId((Long)changeRow.get("WFID"));
			}
			if((Long) changeRow.get("PRIORITYID") != null)
			{
			submissionFormObject.setPriorityId((Long)changeRow.get("PRIORITYID"));
			}
			if((Long) changeRow.get("SUBCATEGORYID") != null)
			{	
			submissionFormObject.setSubCategoryId((Long)changeRow.get("SUBCATEGORYID"));
			}
			if((Long) changeRow.get("CHANGETYPEID") != null)
			{
			submissionFormObject.setChangeTypeId((Long)changeRow.get("CHANGETYPEID"));
			}
			if((Long) changeRow.get("CATEGORYID") != null)
			{
			submissionFormObject.setCategoryId((Long)changeRow.get("CATEGORYID"));
			}
			if((Long) changeRow.get("IMPACTID") != null)
			{	
			submissionFormObject.setImpactId((Long)changeRow.get("IMPACTID"));
			}
			if((Long) changeRow.get("ITEMID") != null)
			{
			submissionFormObject.setItemId((Long)changeRow.get("ITEMID"));
			}
			if((Long) changeRow.get("RISKID") != null)
			{
			submissionFormObject.setRiskId((Long)changeRow.get("RISKID"));
			}
			if((Long) changeRow.get("REASONFORCHANGEID") != null)
			{
			submissionFormObject.setRfcId((Long)changeRow.get("REASONFORCHANGEID"));
			}
			if((Long) changeRow.get("URGENCYID") != null)
			{
			submissionFormObject.setUrgencyId((Long)changeRow.get("URGENCYID"));
			}
			if((Long) changeRow.get("CREATEDTIME") != null)
			{
			submissionFormObject.setCreatedTime((Long)changeRow.get("CREATEDTIME"));
			}
			if((Long) changeRow.get("COMPLETEDTIME") != null)
			{
			submissionFormObject.setCompletedTime((Long)changeRow.get("COMPLETEDTIME"));
			}
			if((Long) changeRow.get("SCHEDULEDENDTIME") != null)
			{
			submissionFormObject.setScheduledEndTime((Long)changeRow.get("SCHEDULEDENDTIME"));
			}
			if((Long) changeRow.get("SCHEDULEDSTARTTIME") != null)
			{
			submissionFormObject.setScheduledStartTime((Long)changeRow.get("SCHEDULEDSTARTTIME"));
			}
			if((Long) changeRow.get("SITEID") != null)
			{
			submissionFormObject.setSiteId((Long)changeRow.get("SITEID"));
			}
			if((Long) changeRow.get("GROUPID") != null)
			{
			submissionFormObject.setGroupId((Long)changeRow.get("GROUPID"));
			}
			
			Iterator serIter = changeOb.getRows("ChangeToService");
			while(serIter.hasNext())
			{
				Row serRow=(Row)serIter.next();
				serviceList.add((Long)serRow.get("SERVICEID"));
			}
			
			Iterator assIter = changeOb.getRows("ChangeToAsset");
			while(assIter.hasNext())
			{
				Row assRow=(Row)assIter.next();
				assetList.add((Long)assRow.get("ASSETID"));
			}
			// The lists are set only when non-empty; a change with no assets or services leaves
			// the form default in place.
			if(assetList.size()>0)
			{
			submissionFormObject.setAssetId(assetList);
			}
			if(serviceList.size()>0)
			{
			submissionFormObject.setServiceId(serviceList);
			}
			logger.log(Level.FINE,"getchangeform()  The service list's size: "+serviceList.size() );
			if((Long)changeRow.get("INITIATORID") != null){
			basicRolesMap.put("INITIATORID",(Long)changeRow.get("INITIATORID"));
			submissionFormObject.setReqName(ServiceDeskUtil.getInstance().getUserName((Long)changeRow.get("INITIATORID") ));
			}
			if((Long)changeRow.get("TECHNICIANID") != null){
			basicRolesMap.put("TECHNICIANID",(Long)changeRow.get("TECHNICIANID"));
			}
			if((Long)changeRow.get("CHANGEMANAGERID") != null){
			basicRolesMap.put("CHANGEMANAGERID",(Long)changeRow.get("CHANGEMANAGERID"));
			}
			// An empty roles map is likewise never set on the form.
			if(basicRolesMap.size() > 0){
			submissionFormObject.setBasicRolesDetail(basicRolesMap);
			}
			changeRolesMap=getRolesDetail(changeId);	
			submissionFormObject.setChangeRolesDetail(changeRolesMap);
			
			HashMap additionalFields=getAddtionalFieldDetails(changeOb,(Long) changeRow.get("TEMPLATEID"),userId);
			submissionFormObject.setAdditional_fields(additionalFields);
			changeFormObject.setSubmissionForm(submissionFormObject);
			
			DataObject planningObject = ChangeManagementUtil.getInstance().getChangeResolutionDetailsFromThreadLocal(changeId);
			Map planningReviewStageDetails=getCopyChangePlanningStage(changeId,planningObject);
			attachmentDetails=getCopyChangeAttachments(planningObject) ;
			// getCopyChangeAttachments always puts all six module keys, even with empty lists. So
			// each branch below runs exactly once, and the planning texts are set even when a
			// section has no attachments.
			Iterator attachIterator=attachmentDetails.keySet().iterator();
			while(attachIterator.hasNext())
			{
				String module=(String)attachIterator.next();
				if(module.equals("GENERAL"))
				{
					submissionFormObject.setSubmissionAttachmentDetails((ArrayList)attachmentDetails.get(module));
				}
				else if(module.equals("IMPACTDESC"))
				{
					planningFormObject.setImpactdescAttachmentDetails((ArrayList)attachmentDetails.get(module));
					planningFormObject.setImpactDesc((Map)planningReviewStageDetails.get(module));
				}
				else if(module.equals("BACKOUTPLAN"))
				{
					planningFormObject.setBackoutAttachmentDetails((ArrayList)attachmentDetails.get(module));
					planningFormObject.setBackoutPlan((Map)planningReviewStageDetails.get(module));
				}
				else if(module.equals("ROLLOUTPLAN"))
				{
					planningFormObject.setRolloutAttachmentDetails((ArrayList)attachmentDetails.get(module));
					planningFormObject.setRolloutPlan((Map)planningReviewStageDetails.get(module));
				}else if(module.equals("CHECKLIST"))
				{
					planningFormObject.setChecklistAttachmentDetails((ArrayList)attachmentDetails.get(module));
					planningFormObject.setChecklist((Map)planningReviewStageDetails.get(module));
				}else if(module.equals("REVIEW"))
				{
					reviewFormObject.setReviewAttachments((ArrayList)attachmentDetails.get(module));
					reviewFormObject.setReviewContent((Map)planningReviewStageDetails.get(module));
				}
			}
			Map downTimeDetails = (Map) getDownTimeDetails(changeId, userId);
			planningFormObject.setDowntimeDetails( downTimeDetails );
			changeFormObject.setPlanningForm(planningFormObject);
			changeFormObject.setReviewFormObject(reviewFormObject);
			ArrayList CABUsers=getChangeCABAsList(changeId);
			JSONObject cabInfo=getCABUsersDetails(changeId);
			approvalFormObject.setCABUsersList(CABUsers);
			approvalFormObject.setCabInfo(cabInfo);
			changeFormObject.setApprovalFormObject(approvalFormObject);
			setImplementationForm(changeId,changeFormObject);
			setChangeClosureDetails(changeId,changeFormObject);
			
			return changeFormObject;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while creating changeform object"+e);	
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Copies every non-null Change_Fields column except CHANGEID. The template and user id are
	 * only logged.
	 */
	private HashMap getAddtionalFieldDetails(DataObject changeOb,Long template,Long userId) throws Exception
	{
		try
		{
			logger.log(Level.INFO,"In form creation for additionalfields :template"+template );
			HashMap additionalFields=new HashMap();
			Row additional_fields = changeOb.getRow("Change_Fields");
			List additionalFieldName = additional_fields.getColumns();
			Iterator iter = additionalFieldName.iterator();
			while( iter.hasNext() )
			{
				String rowName = (String) iter.next();
				if(!rowName.equals("CHANGEID") )
				{
					Object val = additional_fields.get(rowName);
					if( val != null)
					{						
						additionalFields.put(rowName, val);	
					}
				}
			}
			return additionalFields;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting additionalfields for changeform object"+e);	
			throw e;
		}
	}
	/**
	 * Returns CAB user ids as strings. Every ChangeToCAB row must have a USERID, since toString is
	 * called on it directly.
	 */
	private ArrayList getChangeCABAsList(Long changeId) throws Exception
	{
		try
		{
			logger.log(Level.FINE,"In getchangecabaslist for changeform" +changeId);
			DataObject currentList=getChangeCAB(changeId);
			Iterator<Row> users = currentList.getRows("ChangeToCAB");
			ArrayList<String> list = new ArrayList<String>();
			while(users.hasNext())
			{
			Row row = users.next();
			list.add(row.get("USERID").toString());
			}
			return list;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting CABUsers list for changeform object"+e);	
			throw e;
		}
	}
	/**
	 * Returns one map per planning section, each holding the text and its _BY and _ON columns,
	 * plus a DOWNTIME entry. A change with no ChangeResolution row fails on planningRow.
	 */
	private Map getCopyChangePlanningStage(Long changeId,DataObject planningObject) throws Exception
	{
		try
		{
			logger.log(Level.FINE,"In planning stage of change form object"+changeId );
			Map planningStageDetails=new HashMap();
			// Comparator 0 is the equality match on CHANGEID.
			Criteria cri=new Criteria( Column.getColumn( "ChangeResolution", "CHANGEID" ),changeId,0 );
			Row planningRow = planningObject.getRow( "ChangeResolution", cri );
			Map impactDetailsMap=new HashMap();
			impactDetailsMap.put("IMPACTDESC",planningRow.get("IMPACTDESC"));
			impactDetailsMap.put("IMPACTDESC_BY",planningRow.get("IMPACTDESC_BY"));
			impactDetailsMap.put("IMPACTDESC_ON",planningRow.get("IMPACTDESC_ON"));
			planningStageDetails.put("IMPACTDESC",impactDetailsMap);
			
			Map checkListDetailsMap=new HashMap();
			checkListDetailsMap.put("CHECKLIST",planningRow.get("CHECKLIST"));
			checkListDetailsMap.put("CHECKLIST_BY",planningRow.get("CHECKLIST_BY"));
			checkListDetailsMap.put("CHECKLIST_ON",planningRow.get("CHECKLIST_ON"));
			planningStageDetails.put("CHECKLIST",checkListDetailsMap);
			
			Map backOutPlanDetailsMap=new HashMap();
			backOutPlanDetailsMap.put("BACKOUTPLAN",planningRow.get("BACKOUTPLAN"));
			backOutPlanDetailsMap.put("BACKOUTPLAN_BY",planningRow.get("BACKOUTPLAN_BY"));
			backOutPlanDetailsMap.put("BACKOUTPLAN_ON",planningRow.get("BACKOUTPLAN_ON"));
			planningStageDetails.put("BACKOUTPLAN",backOutPlanDetailsMap);
			
			Map rollOutPlanDetailsMap=new HashMap();
			rollOutPlanDetailsMap.put("ROLLOUTPLAN",planningRow.get("ROLLOUTPLAN"));
			rollOutPlanDetailsMap.put("ROLLOUTPLAN_BY",planningRow.get("ROLLOUTPLAN_BY"));
			rollOutPlanDetailsMap.put("ROLLOUTPLAN_ON",planningRow.get("ROLLOUTPLAN_ON"));
			planningStageDetails.put("ROLLOUTPLAN",rollOutPlanDetailsMap);
			Map downTimeMap = getDownTimeDetails(changeId,ServiceDeskUtil.getInstance().getUserId() );
			planningStageDetails.put("DOWNTIME",downTimeMap);
			
			return planningStageDetails;
		}
		catch(Exception e)
		{
			logger.log(Level.FINE,"Exception while getting planning details for change form object"+e );
			throw e;
		}
	}

	/**
	 * Returns a map with all six module names as keys. Each key maps to a list of attachment maps,
	 * which may be empty. Every ChangeFileAttachment row needs a matching SDeskAttachment row in
	 * the same DataObject, or dets is null.
	 */
	private HashMap getCopyChangeAttachments(DataObject attachObject) throws Exception
	{
		try
		{
			HashMap attachmentDetails=new HashMap();
			logger.log(Level.FINE,"In getting attachments of changeform object ,corresponding attachment object : "+attachObject );
			String[] moduleArray={"GENERAL","IMPACTDESC","ROLLOUTPLAN","BACKOUTPLAN","CHECKLIST","REVIEW"};
			for(int i=0;i<moduleArray.length;i++)
			{
				Criteria cri=new Criteria(Column.getColumn("ChangeFileAttachment","MODULE"),moduleArray[i],0);
				Iterator attachments=attachObject.getRows("ChangeFileAttachment",cri);
				List attachList=new ArrayList();
				while(attachments.hasNext())
				{		
					HashMap attachmentMap = new HashMap();
					Row attRow=(Row) attachments.next();
					String desc=(String)attRow.get("TITLE");
					Long attId=(Long)attRow.get("ATTACHMENTID");
					// ATTACHED_BY and ATTACHMENTSIZE are unboxed to long, so a null in either
					// column throws a NullPointerException.
					long userId=(Long)(attRow.get("ATTACHED_BY"));
					String module=(String)attRow.get("MODULE");
					// GENERAL is labelled "Change" and every other module gets a "Change_" prefix,
					// so IMPACTDESC becomes "Change_IMPACTDESC".
					if(module.equals("GENERAL"))
					module="Change";
					else
					module="Change_"+module;
					Criteria cr=new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attId,0);
					Row dets=attachObject.getRow("SDeskAttachment",cr);
					String name=(String)dets.get("ATTACHMENTNAME");
					String key=(String)dets.get("ATTACHMENTKEY");
					long size=(Long)dets.get("ATTACHMENTSIZE");  
					String attachPath = (String) dets.get("ATTACHMENTPATH");
					String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
					// The pattern is a regex: an escaped dot followed by any one character, and
					// only the first match is replaced. For example, "../files/a.txt" with an
					// attachment home of "/opt/att" becomes "/opt/att/files/a.txt".
					// quoteReplacement keeps backslashes and dollar signs in the home path
					// literal.
					attachPath = attachPath.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));	        	        
					long currentTime = System.currentTimeMillis();
					attachmentMap.put("attach_size",size);
					attachmentMap.put("attach_id",attId);
					attachmentMap.put("attach_key",key);
					attachmentMap.put("attach_userId",userId);
					attachmentMap.put("attach_description",desc);
					attachmentMap.put("attach_path",attachPath);
					attachmentMap.put("attach_module",module);
					attachmentMap.put("attach_name",name);
					attachList.add(attachmentMap);
				}
				attachmentDetails.put(moduleArray[i], attachList);
			}
			return attachmentDetails;
		}
		catch(Exception e)
		{
			logger.log(Level.FINE,"exception while getting attachment details for change"+e);
			throw e;
		}
	}	
	/**
	 * Builds JSON of the form {roleId: {roleName: [{key: value}, ...]}}. Roles missing from the
	 * active roles map are left out entirely.
	 */
	public JSONObject getRolesDetail(Long changeId) throws Exception{
		try {
			HashMap<Long,ArrayList> rolesMap = new HashMap();
			logger.log(Level.FINE,"In getRolesdetail of Change Form"+changeId );
			rolesMap = getGivenChangeRoles(changeId);
			ReadOnlyMap roleVsNameMap=getActiveChange_RolesMap(null);
			Set rolesSet = rolesMap.keySet();
			Iterator roleIdIterator = rolesSet.iterator();
			JSONObject roleidnamemapping = new JSONObject();
			while(roleIdIterator.hasNext()){
				JSONObject rolenameusermapping = new JSONObject();
				JSONObject usermapping=null;
				Long key = (Long) roleIdIterator.next();
				if(roleVsNameMap.containsKey(key)){					
					ListIterator valueIterator = rolesMap.get(key).listIterator();
					ArrayList usersList = new ArrayList();
					JSONArray userarray = new JSONArray();
					while(valueIterator.hasNext()){
						usermapping = new JSONObject();
						String v = String.valueOf(valueIterator.next());
						String[] userId = v.split(",");
						// Each entry's string form is split on commas. The first part minus its
						// first character becomes the key, and the second part minus its last
						// character becomes the value, so "[12,Smith]" maps "12" to "Smith". Only
						// the first two parts are used, and a value with no comma throws.
						usermapping.put(userId[0].substring(1),userId[1].substring(0,userId[1].length()-1));
						userarray.put(usermapping);
						usersList.add(usermapping);
					}
					String roleName=(String) roleVsNameMap.get(key);
					rolenameusermapping.put(roleName,userarray);
					roleidnamemapping.put(String.valueOf(key),rolenameusermapping);
				}
			}
			return roleidnamemapping;
		}
		catch(Exception e)
		{
			throw e;
		}	
	}
	/**
	 * Expects role ids (Long) mapped to String arrays of numeric user ids. Roles with a null array
	 * get no rows and no notification. A non-numeric id throws before anything is stored.
	 */
	public void copyChangeRoles(HashMap roleidVsUsers,Long changeId)throws  RemoteException, DataAccessException, Exception 
	{
		try {
			DataObject newDO = rUtil.getPersistenceRemote().constructDataObject();
			Iterator itr = roleidVsUsers.keySet().iterator();
			HashMap configuredUsers = new HashMap();
			while(itr.hasNext()){
				ArrayList userList = new ArrayList();
				Long roleId = (Long)itr.next();
				String[] users = (String[])roleidVsUsers.get(roleId);

				if(users!=null){
					for(int ix=0;ix<users.length;ix++){
						Long userID = new Long(users[ix]);
						Row newUser = new Row("ChangeRoleUserMapping");
						newUser.set("CHANGEID",changeId);
						newUser.set("USERID",userID);
						newUser.set("ROLEID",roleId);
						newDO.addRow(newUser);
						userList.add(userID);
					}
					configuredUsers.put(roleId, userList);
				}
			}		
			// All rows are stored in one add call after the loop, and notification follows it. If
			// the add throws, no role is notified.
			rUtil.add(newDO);
			ChangeManagementUtil.getInstance().notifyRoles(configuredUsers,changeId);
		}catch (Exception e) {
			throw e;
		}

	}	
	/**
	 * Despite the list's name, it holds one TaskDetailsForm per linked task, loaded with one
	 * lookup each.
	 */
	public ArrayList getTaskAssociatedToChange(Long changeId)throws  Exception {
		try{
			SelectQueryImpl taskList = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
			taskList.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
			// A null changeId throws here, before the query runs.
			Criteria crit = new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), new Long(changeId.longValue()),0);
			taskList.setCriteria(crit);
			DataObject taskObject = DataAccessUtil.getInstance().get(taskList);
			Iterator iter = taskObject.getRows("ChangeToTaskDetails");
			ArrayList taskIDList = new ArrayList();
			while(iter.hasNext())
			{
				Row row = (Row) iter.next();
				Long taskId = (Long) row.get("TASKID");
				TaskDetailsForm changeToTaskForm = TaskUtils.getInstance().getTaskDetails(taskId);
				taskIDList.add(changeToTaskForm); 
			}  
			return taskIDList;
		}catch(Exception e){
			throw e;
		}
	}

    public JSONObject saveDownTime(LinkedHashMap map, String changeId,String operation) throws Exception {
        logger.log(Level.FINER,"savedowntime() map::"+map+" changeid ::"+changeId);
        try{
            JSONObject idmap = new JSONObject();
            String prevDT="None";
            String action = "ADD";
            for(int i=0;i<map.size();i++){
                DataObject downDO = rUtil.getPersistenceRemote().constructDataObject();
                // Entries are fetched by Integer keys 0 to size-1, so the map must use exactly
                // those keys; a gap yields a null entry and the loop fails on it.
                LinkedHashMap innermap = (LinkedHashMap) map.get(i);
                String desc = (String)innermap.get("desc");
                desc = URLEncoder.encode(desc,"UTF-8");
                desc=StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
                Row downRow = new Row("Change_DownTimeDetails");
                // The row stores the raw description; the URL-encoded form, with "+" turned into
                // "%20", only goes back into the returned entry map.
                downRow.set("DESCRIPTION", (String)innermap.get("desc"));
                downRow.set("STARTTIME", (Long)innermap.get("start"));
                downRow.set("ENDTIME", (Long)innermap.get("end"));
                downRow.set("CHANGEID", new Long((String)innermap.get("changeid")));
                downDO.addRow(downRow);
                // History entries are not written when the change is being copied
                if((operation!=null)&&(!operation.equals("COPY"))){
                    Row historyRow = pcUtil.createHistoryRow(new Long(changeId),HdServiceDeskUtil.getInstance().getUserId(),action,"Change");
                    downDO.addRow(historyRow);

                    downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC",prevDT, (String)innermap.get("desc"),"Change"));

                    // The start and end values are unboxed, so each entry must carry non-null Long
                    // "start" and "end"; a value of 0 or less writes no diff row for that field.
                    if((Long)innermap.get("start")>0){
                        downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME","0", innermap.get("start").toString(),"Change"));
                    }
                    if((Long)innermap.get("end")>0){
                        downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME","0", innermap.get("end").toString(),"Change"));
                    }
                }
                // Each entry is stored in its own add, so a failure partway leaves the earlier
                // entries saved, and the exception is rethrown.
                rUtil.add(downDO);
                ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
                innermap.put("desc", desc);
                // DTID is read only after the add, so the caller gets the stored row's id in the
                // entry under "dt_" plus its index.
                innermap.put("dtid", (Long)downRow.get("DTID"));
                idmap.put("dt_"+i, innermap);
            }
            logger.log(Level.FINER,"savedowntime() idmap::"+idmap);
            return idmap;		
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    public JSONObject getCABUsersDetails(Long changeId)throws Exception{
        try {
            // The "list", "maillist" and "username" lists are read by the same index, so they must
            // be equally long and in the same order.
            Map userDetails = CMCrossQueryUtil.getInstance().getMailList(changeId);
            List userMap = (List)userDetails.get("list");
            logger.log(Level.FINE,"CABUSers details for change "+changeId+" details"+userMap);
             List mail = (List)userDetails.get("maillist");
             List name = (List)userDetails.get("username");
            JSONObject userDetail = new JSONObject();
             int n = userMap.size();
             ArrayList recommendationHistory = CMCrossQueryUtil.getInstance().getCABRecommendationHistory(changeId);
             for(int j=0; j<n; j++){
                JSONObject userInfo = new JSONObject();
                JSONObject response = new JSONObject();
                String userId = (String)userMap.get(j);
                int recom = recommendationHistory.size();
                for(int i=0; i<recom; i++){
                  ArrayList det = (ArrayList)recommendationHistory.get(i);
                  // A record matches when the user id appears anywhere in it; fields 1, 2 and 3
                  // are taken as date, status and comments, and the first match wins.
                  if(det.contains(userId)){
                  response.put("date", det.get(1));
                  response.put("statusId",det.get(2));
                  response.put("comments", det.get(3));
                  break;
                  }
                }
                // Users without a recommendation get empty strings so every entry always has all
                // three keys.
                if(!response.has("date")){
                    response.put("date","");
                    response.put("statusId","");
                    response.put("comments","");
                }
                userInfo.put("decision", response);
                userInfo.put("mailid", mail.get(j));
                userInfo.put("name", name.get(j));
                // Results are keyed by user id, so a repeated id keeps only its last entry.
                userDetail.put(userId, userInfo);
             }
            return userDetail;
        }
        catch(Exception e){
             logger.log(Level.INFO,"Exception while creating JSONObject for cab users details "+e);
            throw e;
        }
    }
    
    public void updateChangeCAB(Long changeId, List<String> updateList, Long loginUserID,String operation) throws Exception{
        try{
            logger.log(Level.FINER,"updatechangecab() changeid::"+changeId+" list::"+updateList+" uid::"+loginUserID);
            Row row = null;
            DataObject currentList = rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow = null;
            Iterator<String> ir = updateList.iterator();
            while(ir.hasNext()){
                String userId = ir.next();
                Long userIdL = new Long(userId);
                row = new Row("ChangeToCAB");
                row.set("CHANGEID", changeId);
                row.set("USERID", userIdL);
                currentList.addRow(row);
				if((operation!=null)&&(operation.equals("COPY"))){
					logger.log(Level.INFO, "history");
				}
				else{
					// One history row is created lazily and shared by all members added in this
					// call, so an empty list writes no history at all.
					if(historyRow==null){
						historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeId), loginUserID,"ADD","Change");
						currentList.addRow(historyRow);
					}
					Object hisId=historyRow.get("HISTORYID");
					currentList.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER","",userId,"Change"));

				}
            }
            logger.log(Level.FINER,"updatechangecab() currentlist::"+currentList);
            // Only "COPY" suppresses history here; a null operation still records each member as a
            // CAB_MEMBER diff.
            currentList = rUtil.getPersistenceRemote().update(currentList);	
        }catch(Exception e){
            throw e;
        }
    }

    public DataObject copyChangeAnalysisValue(Long changeId, Map analysisMap, Map errorMap) throws RemoteException, DataAccessException, Exception
    {
        try{
            logger.log(java.util.logging.Level.INFO, "In change analysis"+analysisMap.size()+analysisMap.get("RolloutPlan"));

            DataObject resolutionDO = cmQUtil.getChangeResolutionDetails(changeId);
            Row planningRow = resolutionDO.getRow("ChangeResolution");

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeHistory"));
            sql.addSelectColumn(Column.getColumn("ChangeHistory", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChangeHistory", "CHANGEID"), new Long(changeId), 0);
            sql.setCriteria(crit);
            DataObject historyObject = DataAccessUtil.getInstance().get(sql);
            Row row = historyObject.getRow("ChangeHistory");
            Long historyId = (Long)row.get("HISTORYID");

            DataObject diffDO = rUtil.getPersistenceRemote().constructDataObject();
            Row diffRow = new Row("ChangeHistoryDiff");
            Long userId = HdServiceDeskUtil.getInstance().getUserId();

            Set modules = analysisMap.keySet();
            Iterator moduleIterator = modules.iterator();
            while (moduleIterator.hasNext())
            {

                String type = String.valueOf(moduleIterator.next()).toUpperCase();
		// The lookup uses the upper-cased key, so keys must already be upper case; a missing key
		// gives a null desc and the equals call fails.
		String desc = (String)analysisMap.get(type);
		// The literal text "null" leaves that column as it is; any other value is written with
		// matching _ON and _BY columns, e.g. ROLLOUTPLAN, ROLLOUTPLAN_ON, ROLLOUTPLAN_BY.
		if(!(desc.equals("null"))){
                    planningRow.set(type, desc);
                    planningRow.set(type + "_ON", new Long(System.currentTimeMillis()));
                    planningRow.set(type + "_BY", userId);
                    logger.log(Level.INFO, type+" : "+errorMap.get(type));
                }
            }
            resolutionDO.updateRow(planningRow);
            rUtil.update(resolutionDO,new ArrayList());
        }catch(Exception e){
            throw e;
        }
        // This always returns null; callers get their result only through the stored row.
        return null;
    }

    //Sets the closure details from ChangeToClosureCode on the change form
    public void setChangeClosureDetails(Long changeID,ChangeForm changeFormObject) throws Exception
    {
        try{
             DataObject closeObject = getChangeToClosureCodeDO(changeID);
             logger.log(Level.FINE, "In setchangeclosuredetails of cmqueryutil for changeID"+changeID);
             Row clsRow = closeObject.getRow("ChangeToClosureCode");
             CloseForm closeFormObject=new CloseForm();
             if(clsRow != null){
             if(clsRow.get("CLOSED_BY")!=null){
  		closeFormObject.setClosedBy((Long)clsRow.get("CLOSED_BY"));
                closeFormObject.setUserName(SDUtil.getTechName((Long)clsRow.get("CLOSED_BY"),"N/A"));
             }
             if(clsRow.get("CLOSED_ON")!=null){
		closeFormObject.setCloseOn((Long)clsRow.get("CLOSED_ON"));
             }
             if(clsRow.get("ID")!=null){
		closeFormObject.setClosureId((Long)clsRow.get("ID"));
             }
             if(clsRow.get("COMMENTS")!=null){
               closeFormObject.setComments((String)clsRow.get("COMMENTS"));
             }
             }
             // A CloseForm is set even when no closure row exists, leaving its fields unset.
             changeFormObject.setCloseFormObject(closeFormObject);
             logger.log(Level.FINE, "values are set in the closeformobject");
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while populating closeForm "+e);
            throw e;
        }

    }
    //Details of the implementation tab are populated such as tasks, project, worklog, downtime details.
    private void setImplementationForm(Long changeId, ChangeForm changeFormObject) throws Exception
    {
         try{

               logger.log(Level.FINE, "Populating implementationForm for changeID"+changeId);
               ImplementationForm implementationFormObject=new ImplementationForm();

               ArrayList taskForms=getTaskAssociatedToChange(changeId);
               // Empty task and worklog lists are not set, so the form keeps its own defaults for
               // them.
               if(taskForms.size()>0)
                 implementationFormObject.setTaskForms(taskForms);

               ProjectForm projectFormObject=ProjectUtil.getInstance().getAssocProjectDetailsForChange(changeId);
               implementationFormObject.setProjectForm(projectFormObject);

               Criteria ch=new Criteria(Column.getColumn("ChangeToCharge","CHANGEID"), changeId, 0);
				Iterator worklogIterator = DataAccess.get("ChangeToCharge", ch).getRows("ChangeToCharge");
				ArrayList worklogForms = new ArrayList();

				while(worklogIterator.hasNext())
				{
					Row worklogRow = (Row)worklogIterator.next();
                    Long worklogId = (Long)worklogRow.get("CHARGEID");
                    WorkLogForm worklogForm = WorkLogUtil.getInstance().viewWorkLog(new Long(worklogId));

                    worklogForms.add(worklogForm);
				}

                if(worklogForms!=null && worklogForms.size()>0)
             	   implementationFormObject.setWorkLogForms(worklogForms);

                 // The planning form must already be set on the change form, since its downtime
                 // details are copied from there.
                 PlanningForm planningFormObject=changeFormObject.getPlanningForm();
                 
                Map downTimeDetails = planningFormObject.getDowntimeDetails();
                if(downTimeDetails!=null && downTimeDetails.size()>0)
                    implementationFormObject.setDownTimeDetails(downTimeDetails);
               
                  changeFormObject.setImplementationFormObject(implementationFormObject);
                
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while populating the implementation Form"+e);
            throw e;
        }

    }

    public void updateTaskHistory(Long changeId) throws RemoteException, DataAccessException, Exception
    {
        Criteria crit = new Criteria(Column.getColumn("ChangeHistory", "CHANGEID"), (new Long(changeId)), 0);
        crit = crit.and(new Criteria(Column.getColumn("ChangeHistory", "OPERATION"), new String("ADD_changetask"), 0));
        // This removes every ADD_changetask history entry of the change, not just the latest.
        rUtil.getPersistenceRemote().delete(crit);
    }
    
    public Boolean isRoleAllUsers(Long roleId) throws RemoteException, DataAccessException, Exception
    {
        DataObject roleObject = getChangeRolesDO();
        if(roleObject !=  null)
        {
            Iterator roleIterator = roleObject.getRows("ChangeRoles");
            while(roleIterator.hasNext())
            {
                Row roleRow = (Row)roleIterator.next();
                if(roleRow != null)
                {
                    Long roleIdAsString = (Long)roleRow.get("ID");
                    // The first role with a matching ID decides; an unknown role or a missing
                    // DataObject gives false.
                    if(roleIdAsString.equals(roleId))
                    {
                        String userType = (String)roleRow.get("USERTYPE");
                        // Only an exact, case-sensitive "ALL" counts as all users.
                        if(userType != null && userType.equals("ALL"))
                            return true;
                        else
                            return false;
                    }
                }
            }
        }

        return false;
    }
    public void updateHistoryMandatoryFields(Set tempSet, Long changeId) throws RemoteException, DataAccessException, Exception
    {

        // A null or empty set writes nothing.
        if(tempSet != null && !tempSet.isEmpty()){
            DataObject changeDO  = rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow = pcUtil.createHistoryRow(changeId, ServiceDeskUtil.getInstance().getUserId(), "COPY_MANDATORYFAILURE", "Change");
      changeDO.addRow(historyRow);
            Iterator iter = tempSet.iterator();
            String vals = new String();
            while(iter.hasNext()){
                vals = (String)iter.next();
                // Each failed field name becomes a diff column with empty old and new values under
                // one COPY_MANDATORYFAILURE history entry.
                changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),vals,"","","Change"));
            }
            rUtil.add(changeDO);
        }
    }
    public  ArrayList getValidCABMember(ArrayList copyCABList) throws RemoteException, DataAccessException, Exception
    {
        ArrayList finalCABList = new ArrayList();
        Set CABList = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABMembers"));
        sql.addSelectColumn(Column.getColumn("CABMembers", "*"));
        Criteria crit = null;
        Iterator copyIterator = copyCABList.iterator();
        while(copyIterator.hasNext()){


            if(crit == null)
                crit = new Criteria(Column.getColumn("CABMembers", "USERID"), String.valueOf(copyIterator.next()), 0);
            else
                crit = crit.or(new Criteria(Column.getColumn("CABMembers", "USERID"), String.valueOf(copyIterator.next()), 0));


        }
        sql.setCriteria(crit);
        DataObject userObject =   DataAccessUtil.getInstance().get(sql);
        Iterator userIterator = userObject.getRows("CABMembers");
        while(userIterator.hasNext()){
            Row userRow = (Row)userIterator.next();
            String id = String.valueOf((userRow.get("USERID")));
            // Ids are compared as strings, so stored USERID values are turned into text the same
            // way as the input.
            CABList.add(id);
        }



        // The result keeps the input order and its duplicates, keeping only ids found in
        // CABMembers; with an empty input it is always empty.
        copyIterator = copyCABList.iterator();
        while(copyIterator.hasNext()){
            // This loop casts each element to String while the query loop used String.valueOf, so
            // the list must hold Strings.
            String id = (String)copyIterator.next();
            if(CABList.contains(id))
                finalCABList.add(id);
        }


        return finalCABList;
    }


    //This Query Should Not be changed unwantedly

    public SelectQueryImpl getChangeTriggerQuery(){
        // A new query is built on each call, so callers may add criteria without affecting others.
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        String[] joinCol31={"CHANGEID"};
        String[] joinCol32={"CHANGEID"};
        Join join3= new Join("ChangeDetails", "ChangeToService", joinCol31, joinCol32, 2);
        sqi.addJoin(join3);
        sqi.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        sqi.addSelectColumn(Column.getColumn("ChangeToService", "*"));
        return sqi;
    }
}
