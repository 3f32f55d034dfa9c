package com.calvodex.servicedesk.change.db;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.adventnet.ds.query.Range;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import java.util.Set;
import java.util.TreeMap;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import java.util.Enumeration;
import java.util.Hashtable;
import org.json.JSONObject;
import java.util.Map;
import java.util.Comparator;
import com.adventnet.servicedesk.common.StringUtil;
import java.net.URLEncoder;
import com.calvodex.servicedesk.change.CMApproval;
import java.util.HashSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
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

public class CMQueryUtil {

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

	private  static WorkOrderUtil woUtil = null;

	private static RelationalAPI relApi = null;

	private static AttachmentUtil attachUtil = null;

	public static final String APPROVEDID = "approvedId";
	public static final String REJECTEDID = "rejectedId";
	
	/**
	 * LinkedHashMap keeps insertion order, so iterating gives the stages in their order, 1 through
	 * 6. Keys are compared with equals, so lookups with ordinary string literals match the new
	 * String keys. The values are Long, so callers must compare them against Long values.
	 */
	public static final LinkedHashMap STAGEVSORDER = new LinkedHashMap();
	
	static{
		STAGEVSORDER.put(new String("Submission"), 1l);
		STAGEVSORDER.put(new String("Planning"), 2l);
		STAGEVSORDER.put(new String("Approval"), 3l);
		STAGEVSORDER.put(new String("Implementation"), 4l);
		STAGEVSORDER.put(new String("Review"), 5l);
		STAGEVSORDER.put(new String("Close"), 6l);
	}

	/**
	 * The constructor fills static fields through "this", so the static helpers stay null until
	 * getInstance has run once.
	 */
	private CMQueryUtil() throws Exception {
		this.rUtil = ResourcesUtil.getInstance();
		this.pcUtil = ProblemAndChangeUtil.getInstance();
		this.dataAccess = DataAccessUtil.getInstance();
		this.serviceDeskUtil = ServiceDeskUtil.getInstance();
		this.notifFac = NotificationFactory.getInstance();
		this.nUtil = NotificationUtil.getInstance();
		this.nParser = NotificationStringParser.getInstance();
		this.hdUtil = HdServiceDeskUtil.getInstance();
		this.relApi = RelationalAPI.getInstance();
		this.attachUtil = AttachmentUtil.getInstance();
		this.woUtil = WorkOrderUtil.getInstance();
		this.chgTpltUtil = ChangeTemplateUtil.getInstance();
	}

	/**
	 * Lazily builds the single shared instance. There is no locking, so two threads calling this
	 * first can each build one, and the later assignment wins.
	 */
	public static CMQueryUtil getInstance() throws Exception {
		logger.entering("CMQueryUtil", "getInstance()");
		if (cmQUtil == null) {
			cmQUtil = new CMQueryUtil();
		}
		logger.exiting("CMQueryUtil", "getInstance()");
		return cmQUtil;
	}

  public DataObject getChangeDOForSLAMatching(Long changeId) throws Exception
  {
    long start = System.currentTimeMillis();
    // changeId must not be null; unboxing it for the log call throws before any query runs.
    logger.log(Level.FINE, "ChangeManagementUtil.getChangeDOForSLAMatching() start :: changeId : ", Long.valueOf(changeId.longValue()));

    DataObject dataObject = null;
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
    sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
    sql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
    // Selects the change together with its ChangeToService rows, matched on CHANGEID.
    sql.addJoin(new Join("ChangeDetails", "ChangeToService", new String[]{"CHANGEID" }, new String[]{"CHANGEID" }, Join.LEFT_JOIN));
    Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
    sql.setCriteria(crit);
    logger.log(Level.FINE, "ChangeManagementUtil.getChangeDOForSLAMatching() sql : " + RelationalAPI.getInstance().getSelectSQL(sql));
    dataObject = DataAccessUtil.getInstance().get(sql);
    long end = System.currentTimeMillis();
    logger.log(Level.FINE,"ChangeManagementUtil.getChangeDOForSLAMatching() end.time taken : " + (end - start));

    return dataObject;
  }
	public DataObject getChangeDOWithSiteRule(String changeId) throws Exception {
		logger.entering("ChangeManagementUtil", "getChangeDO", new Object[]{ changeId });
		long start = System.currentTimeMillis();
		DataObject dataObject = null;
		HashMap hMapLcl = ChangeManagementUtil.getInstance().thLocalRef.get();
		if (hMapLcl == null)
		{
			hMapLcl = new HashMap();
			ChangeManagementUtil.getInstance().thLocalRef.set(hMapLcl );
		}
		// The thread-local entries carry no change id, so once both are set, this method returns
		// the stored object for any changeId passed on the same thread. Both keys are needed here
		// because getBasicDO sets only "ChangeDetails", and its lighter object must not be handed
		// out as the full one.
		if ((hMapLcl.get("ChangeDetailsFull") == null) || (hMapLcl.get("ChangeDetails") == null))
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
			sql.addSelectColumn(Column.getColumn("ChangeResolution", "*"));
			sql.addSelectColumn(Column.getColumn("Change_Fields", "*"));
			sql.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
			sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
			String[] pkCol = new String[1];
			pkCol[0] = "CHANGEID";
			sql.addJoin(new Join("ChangeDetails", "ChangeResolution", pkCol, pkCol, Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "Change_Fields", pkCol, pkCol, Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol, Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "SiteDefinition", new String[]{ "SITEID" }, new String[]{ "SITEID" }, "ChangeDetails", "SiteDefinition", Join.LEFT_JOIN));
			pcUtil.addAaaUserToSQL(sql, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
			pcUtil.addAaaUserToSQL(sql, "INITIATORID", "ChangeDetails", "ChangeRequester");
			pcUtil.addAaaUserToSQL(sql, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
			pcUtil.addSdUserToSQL(sql, "INITIATORID", "ChangeDetails", "SDUser");
			// changeId must parse as a long. It is parsed again for each of the later queries.
			Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			sql.setCriteria(crit);
			logger.log(Level.FINE, "sql in getchangedo:::" + RelationalAPI.getInstance().getSelectSQL(sql));
			dataObject = LookUpUtil.getPersistence().get(sql);

			SelectQuery serviceSql = new SelectQueryImpl(Table.getTable("ChangeToService"));
			serviceSql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
			Criteria serviceCrit = new Criteria(Column.getColumn("ChangeToService", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			serviceSql.setCriteria(serviceCrit);
			DataObject serviceDO = DataAccessUtil.getInstance().get(serviceSql);
			// The service, CI and attachment tables are each fetched by CHANGEID in their own
			// query and merged into the main object.
			dataObject.merge(serviceDO);

			SelectQuery ciSQL = new SelectQueryImpl(Table.getTable("ChangeToCI"));
			ciSQL.addSelectColumn(Column.getColumn("ChangeToCI", "*"));
			Criteria assetCrit = new Criteria(Column.getColumn("ChangeToCI", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			ciSQL.setCriteria(assetCrit);
			DataObject ciDO = DataAccessUtil.getInstance().get(ciSQL);
			dataObject.merge(ciDO);

			SelectQuery attSql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));
			attSql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));
			Criteria attCrit1 = new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			attSql.setCriteria(attCrit1);
			DataObject attDO = DataAccessUtil.getInstance().get(attSql);
			dataObject.merge(attDO);

			
			// Attachment ids come only from the ChangeFileAttachment rows fetched just above. With
			// no attachments, the list passed on is empty.
			ArrayList<Long> attachmentIds = new ArrayList<Long>();
			Iterator<Row> attchIds = attDO.getRows("ChangeFileAttachment");
			while(attchIds.hasNext()) {
            Row data = attchIds.next();
            attachmentIds.add((Long) data.get("ATTACHMENTID"));
			}
			// Getting the SDAttachment data object For the above Attachment
			DataObject sdeskDO = attachUtil.getSDeskAttachmentAsDO(attachmentIds);
     		// A null result adds nothing, and the object keeps only its change-side attachment
     		// rows.
     		if (sdeskDO != null) {
					dataObject.merge(sdeskDO);
			}
			
			applySiteRule(dataObject, changeId);
			// The full object is stored under both keys, so a later getBasicDO on this thread
			// returns it rather than running its own query.
			hMapLcl.put("ChangeDetails", dataObject);
			hMapLcl.put("ChangeDetailsFull", dataObject);
		}
		else
		{
			dataObject = (DataObject)hMapLcl.get("ChangeDetailsFull");
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getChangeDO : {0} ms", new Object[]{ Long.valueOf(end - start) });
		logger.exiting("ChangeManagementUtil", "getChangeDO", new Object[]{ changeId });
		return dataObject;
	}

	public DataObject getChangeDetailsTableDO(Long changeId) throws Exception {
		Criteria detCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("ChangeDetails", detCri);
	}

	public DataObject getBasicDO(String changeId) throws Exception {
		logger.entering("ChangeManagementUtil", "getBasicDO", new Object[]{ changeId });
		long start = System.currentTimeMillis();
		DataObject dataObject = null;
		HashMap hMapLcl = ChangeManagementUtil.getInstance().thLocalRef .get();
		// Reuses whatever "ChangeDetails" object this thread already holds, including the fuller
		// one from getChangeDOWithSiteRule. Otherwise it queries, applies the site rule and stores
		// the result.
		if ((hMapLcl != null) && (hMapLcl.get("ChangeDetails") != null)) {
			dataObject = (DataObject)hMapLcl.get("ChangeDetails");
		}
		else {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
			sql.addSelectColumn(Column.getColumn("Change_Fields", "*"));
			sql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
			sql.addSelectColumn(Column.getColumn("ChangeToCI", "*"));
			sql.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
			sql.addSelectColumn(Column.getColumn("ChangeApprovalDetails", "*"));
			sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
			String[] pkCol = new String[1];
			pkCol[0] = "CHANGEID";
			sql.addJoin(new Join("ChangeDetails", "Change_Fields", pkCol, pkCol, Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "ChangeToCI", pkCol, pkCol, Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "ChangeToService", pkCol, pkCol, Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol, Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "ChangeApprovalDetails", pkCol, pkCol, Join.LEFT_JOIN));
			sql.addJoin(new Join("ChangeDetails", "SiteDefinition", new String[]{ "SITEID" }, new String[]{ "SITEID" }, "ChangeDetails", "SiteDefinition", Join.LEFT_JOIN));
			pcUtil.addAaaUserToSQL(sql, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
			pcUtil.addAaaUserToSQL(sql, "INITIATORID", "ChangeDetails", "AaaUser");
			pcUtil.addAaaUserToSQL(sql, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
			pcUtil.addSDeskAttachmentToSQL(sql, "ChangeDetails", "ChangeFileAttachment", "CHANGEID", "CHANGEID");
			Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			sql.setCriteria(crit);
			dataObject = LookUpUtil.getPersistence().get(sql);
			applySiteRule(dataObject, changeId);
			// The map is created only when absent so entries put there by other methods on this
			// thread are kept.
			if (hMapLcl == null) {
				hMapLcl = new HashMap();
				ChangeManagementUtil.getInstance().thLocalRef.set(hMapLcl );
			}
			hMapLcl.put("ChangeDetails", dataObject);
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getBasicDO : {0} ms", new Object[]{ Long.valueOf(end - start) });
		logger.exiting("ChangeManagementUtil", "getBasicDO", new Object[]{ changeId });
		return dataObject;
	}

	public DataObject getAllChangeDO(Criteria crit) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		sq.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
		sq.setCriteria(crit);
		DataObject changeDetails = DataAccessUtil.getInstance().get(sq);
		return changeDetails;
	}

	/**
	 * Removes from the in-memory object every ChangeToCI row whose CIID is not in the asset list
	 * from getSiteAssetsForTech. Only the DataObject is changed; nothing is written to the
	 * database here. changeId must parse as a long.
	 */
	private void applySiteRule(DataObject dataObject, String changeId) throws Exception {
		Vector userAssets = getSiteAssetsForTech(new Long(changeId), "IN");
		Iterator rows = dataObject.getRows("ChangeToCI");
		List<Row> deleteRowList = new ArrayList<Row>();
		while (rows.hasNext()) {
			Row row = (Row)rows.next();
			Long assetId = (Long)row.get("CIID");
			if (!userAssets.contains(assetId)) {
				deleteRowList.add(row );
			}
		}
		// Rows are collected first and deleted afterwards so the iterator from getRows is not used
		// while its rows are removed.
		for (Row deleteRow : deleteRowList )
		{
			dataObject.deleteRow(deleteRow );
		}
	}

	/**
	 * Builds one OR criteria over all ids so a single delete call covers them. An empty array
	 * leaves crit null when it reaches rUtil.delete. An id that is not numeric throws
	 * NumberFormatException before anything is deleted.
	 */
	public void deleteChanges(String[] changeIds) throws Exception {
		Criteria crit = null;
		for (int i = 0; i < changeIds.length; ++i) {
			String changeId = changeIds[i];
			logger.log(Level.FINER, "deletchanges() changeid ::" + changeId);
			Criteria curr = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			if (crit == null) {
				crit = curr;
			}
			else {
				crit = crit.or(curr);
			}
		}
		rUtil.delete(crit);
	}

	public boolean deleteChange(Long changeId) throws Exception {
		logger.log(Level.FINER, "deletchange() changeid ::" + changeId);
		// Uses the static cmQUtil, so getInstance must have run before this. Loading through
		// getChangeDOWithSiteRule also fills or reuses this thread's cached change object.
		DataObject dataObject = cmQUtil.getChangeDOWithSiteRule(changeId.toString());
		DataObject approvalStageDataObject = cmQUtil.getApprovalStageDO(new Criteria(Column.getColumn("ApprStageToChange", "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL));
		// A change with no ChangeDetails row returns false, and nothing is deleted.
		if (dataObject.containsTable("ChangeDetails"))
		{
			if (HdServiceDeskUtil.getInstance().getUserId() != null)
			{
				HdServiceDeskUtil.getInstance().updateRecentItemsList(changeId, "Change", HdServiceDeskUtil.getInstance().getUserId());
			}
			// The change delete and the approval stage update share one user transaction, so both
			// are committed together. An exception before commit rolls the transaction back and
			// is rethrown.
			try {
			rUtil.getUserTransaction().begin();
			rUtil.delete(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL));
			// getRow yields a single ApprovalStage row, so only that one is removed even if the
			// criteria matched several.
			Row row = approvalStageDataObject.getRow("ApprovalStage");
			if(row != null)
			{
				approvalStageDataObject.deleteRow(row);
				approvalStageDataObject = ResourcesUtil.getInstance().update(approvalStageDataObject);
			}
			rUtil.getUserTransaction().commit();
			} catch (Exception e) {
				ServiceDeskUtil.rollback("Exception while deleting change.");
				throw e;
			}
			return true;
		}
		return false;
	}

	public DataObject getApprovalStageDO(Criteria cri) throws Exception {
		logger.log(Level.FINER, "getapprovalstagedo() cri::" + cri);
		SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
		sql1.addSelectColumn(Column.getColumn("ApprStageToChange", "*"));
		sql1.addSelectColumn(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"));
		sql1.addJoin(new Join("ApprStageToChange", "ApprovalStage", new String[]{ "APPROVAL_STAGEID" }, new String[]{ "APPROVAL_STAGEID" }, Join.LEFT_JOIN));
		sql1.setCriteria(cri);
		DataObject dObj1 = DataAccessUtil.getInstance().get(sql1);
		logger.log(Level.FINER, "getapprovalstagedo() dobj::" + dObj1);
		return dObj1;
	}

	public DataObject getChangeHistoryDO(Long changeId) throws Exception {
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

	public DataObject getChangeResolutionDO(Long changeId) throws Exception {
		logger.log(Level.FINER, "getChangeResolutionDO() changeid ::" + changeId);
		long end, start = System.currentTimeMillis();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable( "ChangeResolution" ));
		sql.addSelectColumn(Column.getColumn("ChangeResolution", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), changeId, QueryConstants.EQUAL));
		end = System.currentTimeMillis();
		DataObject dataObject = LookUpUtil.getPersistence().get(sql);
		logger.log(Level.FINER, "getChangeResolutionDO() dataobject ::" + dataObject);
		logger.log(Level.FINER, "Time Taken : getResolutionDetails : {0} ms", new Object[]{ Long.valueOf(end - start) });
		return dataObject;
	}

	public DataObject getOldStageDO() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("StageDefinition");
		// Stage definitions are cached under "OLDSTAGENAMES" together with the StageDefinition
		// table name. The database is queried only when the cache returns null.
		DataObject dataObject = (DataObject)CacheManager.getCacheRepository().getFromCache("OLDSTAGENAMES", tableNames, true);
		if (dataObject == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("StageDefinition"));
			sql.addSelectColumn(Column.getColumn("StageDefinition", "*"));
			SortColumn sc = new SortColumn(Column.getColumn("StageDefinition", "STAGEID"), true);
			sql.addSortColumn(sc);
			dataObject = LookUpUtil.getPersistence().get(sql);
			CacheManager.getCacheRepository().addToCache("OLDSTAGENAMES", dataObject, tableNames);
		}
		logger.log(Level.FINER, "getOldStageDO() dataobject ::" + dataObject);
		return dataObject;
	}

	public String getStageName(Long stageId) throws Exception {
		logger.log(Level.FINER, "getStageName() stageid ::" + stageId);
		DataObject dataObject = getOldStageDO();
		Iterator iter = dataObject.getRows("StageDefinition");
		// The id-to-name map is rebuilt on every call from the cached stage object.
		HashMap statusMap = new HashMap();
		while (iter.hasNext()) {
			Row row = (Row)iter.next();
			statusMap.put(row.get("STAGEID"), row.get("NAME"));
		}
		// The map keys are the STAGEID objects from the rows, so a lookup matches only when
		// stageId is of the same type and value. An unknown or null stageId returns null.
		if (statusMap.containsKey(stageId)) {
			logger.log(Level.FINER, "getStageName() stageName ::" + statusMap.get(stageId));
			return (String)statusMap.get(stageId);
		}
		return null;
	}

	public DataObject getChangeCABUsersDO(Long changeId) throws Exception {
		logger.log(Level.FINER, "getChangeCABUsersDO() changeid ::" + changeId);
		SelectQueryImpl sql = getChangeCABSql();
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		// Adds each CAB member's user id and first name to the query from getChangeCABSql, joining
		// ChangeToCAB.USERID to AaaUser.USER_ID.
		sql.addJoin(new Join("ChangeToCAB", "AaaUser", new String[]{ "USERID" }, new String[]{ "USER_ID" }, Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, QueryConstants.EQUAL));
		DataObject cabList = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINER, "getChangeCABUsersDO() dataobject ::" + cabList);
		return cabList;
	}


 /**
  * Returns status id to status name for one stage, in the order the query returned the rows.
  * Results are cached per stage id, and the cache entry is tied to Change_StatusDefinition.
  */
 public LinkedHashMap getStatusNameForStage(Long stageId) throws Exception    
    {
	 try
	 {
		logger.log(Level.FINER,"getStatusNameForStage() stageid ::"+stageId);
		LinkedHashMap map = new LinkedHashMap();
		List tableNames= new ArrayList();
   		tableNames.add("Change_StatusDefinition"); //NO I18N
        ReadOnlyMap data = (ReadOnlyMap)CacheUtil.getFromCache("STATUSLISTFORSTAGE",stageId,tableNames,true);   //NO I18N
        if(data==null){
    		SelectQueryImpl sql = getStatusSQL();
            sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL));
    		DataObject dobj = DataAccessUtil.getInstance().get(sql);
    		Iterator itr = dobj.getRows("Change_StatusDefinition");  //No i18n
    		while(itr.hasNext())
    		{
    			Row stRow = (Row)itr.next();
	    		map.put(stRow.get("WFSTATUSID"), stRow.get("STATUSNAME"));  //NO I18N
    		}
    	data=new ReadOnlyMap(map);
        CacheUtil.addToCache("STATUSLISTFORSTAGE",stageId,data,tableNames);   //NO I18N
  
    }
        else
        {
            // Callers get a new map, so their edits never touch the cached ReadOnlyMap.
            map=new LinkedHashMap(data);
        }
		logger.log(Level.FINER,"getStatusNameForStage() map :: "+map);
		return map;
	 }
	 catch(Exception e)
	 {
		 e.printStackTrace();
		 throw e;
	 }
	 
    }
 
 /**
  * Builds one entry per current status id for workflow wfid. Each entry maps column aliases to
  * values. When stageid is given, only statuses whose current stage equals it are returned.
  */
 public TreeMap getWFConfigurationDetails(Long wfid,Long stageid,Boolean selectAll) throws Exception
 
 {
	 try
	 {
		 logger.log(Level.FINER,"getWFConfigurationDetails() wfid ::"+wfid+"stageid ::"+stageid+"selectAll ::"+selectAll);
		 List tableNames=new ArrayList();
		 tableNames.add("Change_StatusDefinition");   //NO i18N
		 tableNames.add("ChangeWF_Actions");
		 tableNames.add("RolesToNotify");
		 tableNames.add("ChangeRoles");
		 tableNames.add("Change_StageDefinition");
		 TreeMap hash=new TreeMap();
		  // The cache key holds only the workflow and selectAll, for example "5_true". Stage
		  // filtering runs on every call after the cached model is read. selectAll must not be
		  // null, because it is dereferenced here and unboxed below.
		  String name=wfid+"_"+selectAll.toString();
		 CVTableModel cvmodel=(CVTableModel)CacheUtil.getFromCache("CHANGEWORKFLOW_DETAILS",name,tableNames,true);
		 if(cvmodel==null)
		 {
			 SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
			 sql.addJoin(new Join("Change_StatusDefinition","ChangeWF_Actions",new String[]{"WFSTATUSID"},new String[]{"CURRENTSTATUSID"},
					 Join.LEFT_JOIN));
			 // RolesToNotify, ChangeRoles and Change_StatusDefinition are each joined twice under
			 // separate aliases: once for the current status and once for the next status. The
			 // select columns depend on these aliases.
			 sql.addJoin(new Join("ChangeWF_Actions","RolesToNotify",new String[]{"CURRENTSTATUSID"},new String[]{"STATUSID"},
					 "ChangeWF_Actions","CurrentStatusNotifyid",Join.LEFT_JOIN));   //NO i18N
			 sql.addJoin(new Join("ChangeWF_Actions","RolesToNotify",new String[]{"NEXTSTATUSID"},new String[]{"STATUSID"},
					 "ChangeWF_Actions","NextStatusNotifyid",Join.LEFT_JOIN));  //NO i18N
			 sql.addJoin(new Join("RolesToNotify","ChangeRoles",new String[]{"ROLEID"},new String[]{"ID"},
					 "CurrentStatusNotifyid","CSrole",Join.LEFT_JOIN));    //NO i18N
			 sql.addJoin(new Join("RolesToNotify","ChangeRoles",new String[]{"ROLEID"},new String[]{"ID"},
					 "NextStatusNotifyid","NSrole",Join.LEFT_JOIN));    //NO i18N
			 sql.addJoin(new Join("ChangeWF_Actions","Change_StatusDefinition",new String[]{"CURRENTSTATUSID"},new String[]{"WFSTATUSID"},
					 "ChangeWF_Actions","CurrentStatusid",Join.LEFT_JOIN));    //NO i18N
			 sql.addJoin(new Join("ChangeWF_Actions","Change_StatusDefinition",new String[]{"NEXTSTATUSID"},new String[]{"WFSTATUSID"},
					 "ChangeWF_Actions","NextStatusid",Join.LEFT_JOIN));    //NO i18N
			 sql.addJoin(new Join("ChangeWF_Actions","Change_StageDefinition",new String[]{"NEXTSTAGEID"},new String[]{"WFSTAGEID"},
					 "ChangeWF_Actions","NextStageid",Join.LEFT_JOIN));    //NO i18N

			 sql.addJoin(new Join("Change_StatusDefinition","Change_StageDefinition",new String[]{"WFSTAGEID"},new String[]{"WFSTAGEID"},
					 "Change_StatusDefinition","CurrentStageid",Join.LEFT_JOIN));    //NO i18N
			 
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ISDELETED","isdeleted"));
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ACTIONNAME","actionname"));
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","WFSTATUSID","currentstatusid"));
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","STATUSDISPLAYNAME","currentstatusname"));
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ISPROMINENTACTION","isprominent"));
			 sql.addSelectColumn(Column.getColumn("NextStatusid","WFSTATUSID","nextstatusid"));
			 sql.addSelectColumn(Column.getColumn("NextStatusid","STATUSDISPLAYNAME","nextstatusname"));


			 sql.addSelectColumn(Column.getColumn("CurrentStageid","WFSTAGEID","currentstageid"));
			 sql.addSelectColumn(Column.getColumn("CurrentStageid","DISPLAYNAME","currentstagename"));

			 sql.addSelectColumn(Column.getColumn("NextStageid","WFSTAGEID","nextstageid"));
			 sql.addSelectColumn(Column.getColumn("NextStageid","DISPLAYNAME","nextstagename"));

			 sql.addSelectColumn(Column.getColumn("CurrentStatusNotifyid","ROLESTONOTIFYID"));

			 sql.addSelectColumn(Column.getColumn("ChangeWF_Actions","WFID"));
			 sql.addSelectColumn(Column.getColumn("ChangeWF_Actions","CURRENTSTATUSID"));

			 sql.addSelectColumn(Column.getColumn("CSrole","ID","notify_currentstatusid"));
			 sql.addSelectColumn(Column.getColumn("CSrole","DISPLAYNAME","notify_currentstatusname"));

			 sql.addSelectColumn(Column.getColumn("NSrole","ID","notify_nextstatusid"));
			 sql.addSelectColumn(Column.getColumn("NSrole","DISPLAYNAME","notify_nextstatusname"));

			Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "ACTIONNAME"), null,QueryConstants.NOT_EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("ChangeWF_Actions","WFID"),wfid,QueryConstants.EQUAL));
			// Deleted statuses are included only when selectAll is true.
			if(!selectAll)
			 {
				cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL));
			 }
			sql.setCriteria(cri);
			// The hash built below is a TreeMap keyed by status id, so this sort order does not
			// carry into the returned map.
			SortColumn sc = new SortColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), true);
			sql.addSortColumn(sc);
			 sql.setRange(new Range(1,0));
			 logger.log(Level.FINER," sql in wfdetails : "+RelationalAPI.getInstance().getSelectSQL(sql));
			 cvmodel=HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
			 CacheUtil.addToCache("CHANGEWORKFLOW_DETAILS",name,cvmodel,tableNames);
		 }
			HashMap hp=new HashMap();
		 hash= new TreeMap();
		 TreeMap clone1=new TreeMap();
			 TreeMap innerHash=new TreeMap();
			 TreeMap ctNotifyName = new TreeMap();
			 TreeMap ntNotifyName = new TreeMap();
			 TreeMap ctNotifyId = new TreeMap();
			 TreeMap ntNotifyId = new TreeMap();

			 for(int i=0;i<cvmodel.getRowCount();i++)
			 {
				 // Each row starts from an empty map. A row from another stage adds no
				 // currentstatusid, so it is never put into hash.
				 innerHash=new TreeMap();
				 hp = (HashMap)cvmodel.getRow(i);
				 if(stageid!=null)
				 {
					DataObject cvobj= cvmodel.getDataObjectForRow(new int[]{i});
					Row cvrow = cvobj.getRow("CurrentStageid");
					// Both ids are compared as strings, so the match does not depend on the
					// numeric type of the column.
					if(cvrow.get("WFSTAGEID").toString().equals(stageid.toString()))
					{
						 Set set = hp.keySet();
						 Iterator itr =set.iterator();
						 while(itr.hasNext())
						 {
							 Object obj = itr.next();
							 // row keys hold "<table> <alias>"; the alias becomes the key
							 if(obj.toString().indexOf(" ")!=-1)
							 {
								 String[] key = obj.toString().split(" ");
								 String key1=key[1];
								 String value=(String)hp.get(obj.toString());
								 if(hp.get(obj)!=null)
								 {
								 	innerHash.put(key1,hp.get(obj));
								 }
							 }
						 }
					}
				}
				else
				{

					 Set set = hp.keySet();
					 Iterator itr =set.iterator();
					 while(itr.hasNext())
					 {
						 Object obj = itr.next();
						 // Same alias extraction as the stage-filtered branch. Null values are
						 // skipped, so an absent key means the value was null.
						 if(obj.toString().indexOf(" ")!=-1)
						 {
							 String[] key = obj.toString().split(" ");
							 String key1=key[1];
							 String value=(String)hp.get(obj.toString());
							 if(hp.get(obj)!=null)
							 {
							 	innerHash.put(key1,hp.get(obj));
							 }
						 }
					 }
				}
				// One status can produce several rows, one per action and role joined. Role names
				// for the same current status are accumulated across those rows. For example,
				// "Approver" and then "Manager" for status 7 give "Approver, Manager". A name that
				// already appears as a substring of the accumulated text is not added again.
				if(innerHash.get("notify_currentstatusname")!=null && innerHash.get("currentstatusid")!=null){
					String ctRoleName = ""; 
					if(ctNotifyName.get(innerHash.get("currentstatusid"))!=null){
						String old = ctNotifyName.get(innerHash.get("currentstatusid")).toString();
						String newValue = innerHash.get("notify_currentstatusname").toString(); 
						if(!old.equals(newValue) && old.indexOf(newValue) == -1){
							ctRoleName = old + ", " + newValue;
						} else {
							ctRoleName = old;
						}
					}
					else{
						ctRoleName = (String)innerHash.get("notify_currentstatusname");
					}	
					ctNotifyName.put(innerHash.get("currentstatusid"),ctRoleName);
					innerHash.put("notify_currentstatusname",ctRoleName);
				}

				if(innerHash.get("notify_nextstatusname")!=null && innerHash.get("currentstatusid")!=null){
					String ntRoleName = ""; 
					if(ntNotifyName.get(innerHash.get("currentstatusid"))!=null){
						String old = ntNotifyName.get(innerHash.get("currentstatusid")).toString();
						String newValue = innerHash.get("notify_nextstatusname").toString(); 
						if(!old.equals(newValue) && old.indexOf(newValue) == -1){
							ntRoleName = old + ", " + newValue;
						} else {
							ntRoleName = old;
						}
					}
					else{
						ntRoleName = (String)innerHash.get("notify_nextstatusname");
					}	
					ntNotifyName.put(innerHash.get("currentstatusid"),ntRoleName);
					innerHash.put("notify_nextstatusname",ntRoleName);
				}
				if(innerHash.get("notify_currentstatusid")!=null && innerHash.get("currentstatusid")!=null){
					String ctRoleId = ""; 
					if(ctNotifyId.get(innerHash.get("currentstatusid"))!=null){
						String old = ctNotifyId.get(innerHash.get("currentstatusid")).toString();
						String newValue = innerHash.get("notify_currentstatusid").toString();
						if(!old.equals(newValue) && old.indexOf(newValue) == -1){
							// Ids are joined with "," and no space, unlike names, which use ", ".
							// For example, 3 then 8 gives "3,8".
							ctRoleId = old + "," + newValue;
						} else {
							ctRoleId = ctNotifyId.get(innerHash.get("currentstatusid")).toString();
						}
					}
					else{
					    ctRoleId = innerHash.get("notify_currentstatusid").toString();
					}	
					ctNotifyId.put(innerHash.get("currentstatusid"),ctRoleId);
					innerHash.put("notify_currentstatusid",ctRoleId);
				}
				if(innerHash.get("notify_nextstatusid")!=null && innerHash.get("currentstatusid")!=null){
					String ntRoleId = ""; 
					if(ntNotifyId.get(innerHash.get("currentstatusid"))!=null){
						String old = ntNotifyId.get(innerHash.get("currentstatusid")).toString();
						String newValue = innerHash.get("notify_nextstatusid").toString();
						if(!old.equals(newValue) && old.indexOf(newValue) == -1){
							ntRoleId = old + "," + newValue;
						} else {
							ntRoleId = old;
						}
					}
					else{
						ntRoleId = innerHash.get("notify_nextstatusid").toString();
					}	
					ntNotifyId.put(innerHash.get("currentstatusid"),ntRoleId);
					innerHash.put("notify_nextstatusid",ntRoleId);
				}
				clone1= (TreeMap)innerHash.clone();
				// A later row for the same status replaces the earlier entry. The kept map
				// therefore holds the last row's other columns together with all accumulated role
				// lists.
				if(innerHash.get("currentstatusid")!=null)
				{
					Long statusid=(Long)innerHash.get("currentstatusid");
					hash.put(statusid,innerHash);
				}
		 }
		 logger.log(Level.FINER,"getWFConfigurationDetails() hash ::"+hash);
 		return hash;
 
	 }catch(Exception e)
	 {
		 e.printStackTrace();
		 throw e;
	 }
 }  
 
 /**
  * Moves a change to a new stage and status. It sets or resets the completed time, writes one
  * history record per changed field, and updates the CMDB when the new status is Completed or
  * Canceled.
  */
 public void updateStageStatusDetails(String changeID,String statusID,String stageID,Long userID) throws Exception
 {
     logger.log(Level.FINER,"updatestagestatusdetails() changeid ::"+changeID+"statusid ::"+statusID+"stageID ::"+stageID+"userid ::"+userID);
	 // Ids that are null or not numeric fail here, before anything is written.
	 Long changeIDL= new Long(changeID);
	 Long statusIDL= new Long(statusID);
	 Long stageIDL= new Long(stageID);
	 // Completed and Canceled under the Close stage are the two statuses that set the completed
	 // time and trigger the CMDB update.
	 Long compStId			= ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
     Long cnclStId			= ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");

	 DataObject dobj=ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIDL); 
	 Row detRow = dobj.getRow("ChangeDetails");
	 Object prevStValue = detRow.get("WFSTATUSID");
	 Object prevSgValue = detRow.get("WFSTAGEID");
	 Object prevCompTime = detRow.get("COMPLETEDTIME");
     Object curCompTime = null;
     boolean isCompTimeUpdated = false;
	 // The new stage and status are set before updateApprovalDetails, so it receives the row with
	 // the new values.
	 detRow.set("WFSTATUSID", statusIDL);
	 detRow.set("WFSTAGEID", stageIDL);	 
	 ChangeManagementUtil.getInstance().updateApprovalDetails(dobj,detRow,false);    
	 // Entering Completed or Canceled stamps the current time, even when moving from one to the
	 // other. Leaving them resets the time to 0.
	 if(statusIDL.equals(compStId) || statusIDL.equals(cnclStId)) {
	 	curCompTime = System.currentTimeMillis();
    	 detRow.set("COMPLETEDTIME",curCompTime);
         isCompTimeUpdated = true;
     } else if(prevStValue.equals(compStId) || prevStValue.equals(cnclStId)){
		 curCompTime = 0L;
    	 detRow.set("COMPLETEDTIME",curCompTime);
         isCompTimeUpdated = true;

	 }
	 dobj.updateRow(detRow); 
	 logger.log(Level.FINER,"updateStagestatusdetails() changedo ::"+dobj); 
	 // The change row is stored first, and the returned object replaces the thread-local copy.
	 // History rows are added separately afterwards.
	 DataObject updatedDO = rUtil.update(dobj);
	 ChangeManagementUtil.getInstance().setChangeDetailsInThreadLocal(updatedDO, changeIDL);
	  
	 // A stage history record is written only when a previous stage exists and differs from
	 // stageID by string form. A null stageID is recorded with an empty new value.
	 if(prevSgValue != null && !prevSgValue.toString().equals(stageID))
 	 {
		DataObject sgHistoryDO = rUtil.constructDataObject();
		Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
		Object hisId = historyRow.get("HISTORYID");
		sgHistoryDO.addRow(historyRow);
		if(prevSgValue != null || stageID != null){
			if(prevSgValue == null && stageID != null){
				sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","",stageID,"Change"));
			}
			else if(prevSgValue != null && stageID == null){
				sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID",prevSgValue.toString(),"","Change"));
			}
			else{
				sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID",prevSgValue.toString(),stageID,"Change"));      
			}
		}
		logger.log(Level.FINER,"updateStagestatusdetails() stagedo ::"+sgHistoryDO);
		rUtil.add(sgHistoryDO);
 	} 
	 // Same rule for status: previous and new values are compared as strings.
	 if(prevStValue != null && !prevStValue.toString().equals(statusID))
 	 {
		DataObject stHistoryDO = rUtil.constructDataObject();
		Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
		Object hisId = historyRow.get("HISTORYID");
		stHistoryDO.addRow(historyRow);
		if(prevStValue != null || statusID != null){
			if(prevStValue == null && statusID != null){
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","",statusID,"Change"));
			}
			else if(prevStValue != null && statusID == null){
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID",prevStValue.toString(),"","Change"));
			}
			else{
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID",prevStValue.toString(),statusID,"Change"));      
			}
		}
		logger.log(Level.FINER,"updateStagestatusdetails() statusdo ::"+stHistoryDO);
		rUtil.add(stHistoryDO);
 	} 
    // No completed-time history is written when the value does not change, for example when the
    // reset is 0 and it was already 0.
    if(isCompTimeUpdated && !curCompTime.equals(prevCompTime))
    {
	   DataObject stHistoryDO = rUtil.constructDataObject();
	   Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
	   Object hisId = historyRow.get("HISTORYID");
	   stHistoryDO.addRow(historyRow);
	   // An empty string stands for the missing previous completed time.
	   if(prevCompTime == null && curCompTime != null){
		   stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"COMPLETEDTIME","",curCompTime.toString(),"Change"));
	   }
	   else
	   {
		   stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"COMPLETEDTIME",prevCompTime.toString(),curCompTime.toString(),"Change"));
	   }
	   logger.log(Level.FINER,"updateStagestatusdetails() completedtimedo ::"+stHistoryDO);
	   rUtil.add(stHistoryDO);
    }
    
    // The services and assets linked to the change are passed under the "Nochange" key, together
    // with the previous and new status ids.
    if(statusIDL.equals(compStId) || statusIDL.equals(cnclStId)){
        Boolean isEmergencyChange = (Boolean)detRow.get("ISEMERGENCY");
     	 ArrayList serList = new ArrayList();
     	 ArrayList assList = new ArrayList();
         getServicesAssetsList(changeIDL,serList,assList);
         HashMap serviceDiffMap = new HashMap();
     	 HashMap assetDiffMap = new HashMap();
         serviceDiffMap.put("Nochange", serList);    	 
         assetDiffMap.put("Nochange", assList);    
         CMSubmission.getInstance().updateCMDB((Long)prevStValue,statusIDL,serviceDiffMap,assetDiffMap,isEmergencyChange);
    }
 }

	/**
	 * Inserts one ChangeStatusComments row. The parameter order is stageID then statusID, the
	 * reverse of updateStageStatusDetails. Failures, including unparsable ids, are printed and not
	 * rethrown, so the caller cannot tell whether the row was stored.
	 */
	public void updateStatusComments(String changeID, String stageID, String statusID, String userID, String comments) throws Exception
	{
		try
		{
			logger.log(Level.FINER,"updatestatuscomments() changeid ::"+changeID+"stageid ::"+stageID+"userid ::"+userID+"comments ::"+comments);
			Long changeIDL = new Long(changeID);
			Long statusIDL = new Long(statusID);
			Long stageIDL  = new Long(stageID);
			Long userIDL   = new Long(userID);
			DataObject commentsDO=rUtil.constructDataObject();
			Row commentsRow = new Row("ChangeStatusComments");     
			commentsRow.set("CHANGEID",changeIDL);
			commentsRow.set("WFSTAGEID",stageIDL);
			commentsRow.set("WFSTATUSID",statusIDL); 
			commentsRow.set("COMMENTS",comments);  
			// COMMENTEDON holds epoch milliseconds.
			commentsRow.set("COMMENTEDON",Long.valueOf(System.currentTimeMillis()));  
			commentsRow.set("COMMENTEDBY",userIDL);  
			commentsDO.addRow(commentsRow);
			logger.log(Level.FINER,"updatestatuscomments() commentsrow ::"+commentsRow);
			rUtil.add(commentsDO); 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

    public CVTableModel getStageStatusModel() throws Exception {

        List tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        tableNames.add("ChangeWF_Actions");
        tableNames.add("RolesToNotify");
        tableNames.add("ChangeRoles");
        tableNames.add("Change_StageDefinition");


        // The same table list is passed to addToCache below. The two lists must stay in step so
        // the entry is looked up and stored against the same tables.
        CVTableModel cvmodel = (CVTableModel) CacheUtil.getFromCache("ALLSTAGEVSSTATUS_DETAILS", tableNames,true);


        if (cvmodel == null) {

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));

            sql.addJoin(new Join("Change_StatusDefinition", "ChangeWF_Actions", new String[]{"WFSTATUSID"}, new String[]{"CURRENTSTATUSID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("Change_StatusDefinition", "RolesToNotify", new String[]{"WFSTATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("RolesToNotify", "ChangeRoles", new String[]{"ROLEID"}, new String[]{"ID"}, Join.LEFT_JOIN));
            sql.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[]{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, Join.LEFT_JOIN));

            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISDELETED", "isdeleted"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ACTIONNAME", "actionname"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID", "currentstatusid"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSNAME", "currentstatusname"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME", "currentstatusdispname"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION", "isprominent"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "NOTIFICATIONCONTENTID", "notifyid"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "DESCRIPTION", "description"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID", "currentstageid"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME", "currentstagename"));
            sql.addSelectColumn(Column.getColumn("RolesToNotify", "ROLESTONOTIFYID"));
            sql.addSelectColumn(Column.getColumn("ChangeRoles", "ID", "notify_currentstatusid"));
            sql.addSelectColumn(Column.getColumn("ChangeRoles", "DISPLAYNAME", "notify_currentstatusname"));

            // This sort is what lets getAllStageVsStatusDetails merge the roles of one status from
            // consecutive rows. Do not drop it or add a sort column ahead of it.
            SortColumn sc = new SortColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), true);
            sql.addSortColumn(sc);
            sql.setRange(new Range(1, 0));

            cvmodel = HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
            logger.log(Level.FINER, "getStagestatusmodel() sql info ::" + RelationalAPI.getInstance().getSelectSQL(sql));

            CacheUtil.addToCache("ALLSTAGEVSSTATUS_DETAILS", cvmodel, tableNames);
        }
        return cvmodel;


    }

    /**
     * Returns one map per stage and status pair, keyed "stageid_statusid", built from the cached
     * stage and status model.
     */
    public TreeMap getAllStageVsStatusDetails() throws Exception {
        try {
            TreeMap hash = new TreeMap();

            CVTableModel cvmodel = cmQUtil.getStageStatusModel();

            HashMap hp = new HashMap();


            TreeMap clone1 = new TreeMap();
            TreeMap innerHash = new TreeMap();


            for (int i = 0; i < cvmodel.getRowCount(); i++) {

                innerHash = new TreeMap();
                hp = (HashMap) cvmodel.getRow(i);
                Set set = hp.keySet();
                Iterator itr = set.iterator();
                while (itr.hasNext()) {
                    Object obj = itr.next();
                    // Only row keys that contain a space are copied, and the token after the first
                    // space becomes the inner key. A key like "A b" is stored under "b". Keys
                    // without a space are dropped.
                    if (obj.toString().indexOf(" ") != -1) {
                        String key[] = obj.toString().split(" ");
                        String key1s = key[1];
                        String value1 = (String) hp.get(obj.toString());

                        // Null or blank values are stored as "" rather than left out, so the merge
                        // below can read every key and compare strings.
                        if ((hp.get(obj) != null) && !hp.get(obj).toString().trim().equals("")) {

                            innerHash.put(key1s, hp.get(obj));

                        } else {
                            innerHash.put(key1s, "");
                        }
                    }
                }

                //when this row has the same status id as the previous row, merge their notified roles
                if (innerHash.get("currentstatusid") != null && clone1.get("currentstatusid") != null && (innerHash.get("currentstatusid").equals(clone1.get("currentstatusid")))) {
                    String ctrolename = "";
                    if (innerHash.get("notify_currentstatusname") != null && !clone1.get("notify_currentstatusname").equals(innerHash.get("notify_currentstatusname"))) {
                        String cc = (String) clone1.get("notify_currentstatusname");
                        String hh = innerHash.get("notify_currentstatusname").toString();
                        // A role name that already occurs anywhere in the merged text, even as
                        // part of a longer name, is not added again.
                        if (cc.indexOf(hh) == -1) {
                            ctrolename = (String) clone1.get("notify_currentstatusname") + "," + " " + (String) innerHash.get("notify_currentstatusname");
                        } else {
                            ctrolename = (String) clone1.get("notify_currentstatusname");
                        }
                    } else {
                        ctrolename = (String) clone1.get("notify_currentstatusname");
                    }
                    innerHash.put("notify_currentstatusname", ctrolename);


                    String ctroleid = "";
                    // Ids are joined with "," and no space, while names are joined with ", ". Code
                    // that splits either list has to use the matching separator.
                    if (innerHash.get("notify_currentstatusid") != null && !clone1.get("notify_currentstatusid").toString().equals(innerHash.get("notify_currentstatusid").toString())) {
                        String cc = clone1.get("notify_currentstatusid").toString();
                        String hh = innerHash.get("notify_currentstatusid").toString();
                        if (cc.indexOf(hh) == -1) {
                            ctroleid = clone1.get("notify_currentstatusid").toString() + "," + innerHash.get("notify_currentstatusid").toString();
                        } else {
                            ctroleid = clone1.get("notify_currentstatusid").toString();
                        }
                    } else if (clone1.get("notify_currentstatusid") != null) {
                        ctroleid = clone1.get("notify_currentstatusid").toString();
                    }
                    innerHash.put("notify_currentstatusid", ctroleid);


                }//end of current status id if condition

                // The copy becomes the previous row for the next pass, so a later row with the
                // same status builds on every role merged so far.
                clone1 = (TreeMap) innerHash.clone();
                Long statusid = (Long) innerHash.get("currentstatusid");
                // Key is stage id and status id joined by "_", e.g. stage 2 and status 7 give
                // "2_7". Rows for one status share a key, so the last, fully merged row replaces
                // the earlier ones.
                String key = innerHash.get("currentstageid").toString() + "_" + statusid.toString();
                // currentstageid must be present here, or toString fails.
                hash.put(key, innerHash);


            }//end of outer for loop

            logger.log(Level.FINER, "Treemap in getAllStageVsStatusDetails:" + hash);
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;

        }//end of catch block
    }//end of getAllStageVsStatusDetails()


    /**
     * Loads stages together with their statuses, leaving out any stage or status whose ISDELETED
     * is true. The result is cached under "STAGE_STATUS_MODEL".
     */
    public DataObject getStageStatusModelforutil() throws Exception {
        try {
            SelectQuery stageSQL = null;
            ArrayList tableNames = new ArrayList();
            tableNames.add("Change_StageDefinition");
            tableNames.add("Change_StatusDefinition");

            DataObject stageStatDO = null;

            stageStatDO = (DataObject)CacheUtil.getFromCache("STAGE_STATUS_MODEL",tableNames,true);
            if(stageStatDO == null)
            {
                stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));

                Join join1 = new Join("Change_StageDefinition","Change_StatusDefinition",new String[] {"WFSTAGEID"},new String[] {"WFSTAGEID"},Join.INNER_JOIN);

                stageSQL.addJoin(join1);
                stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
                stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));

                Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));

                stageSQL.setCriteria(cri);

                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
                CacheUtil.addToCache("STAGE_STATUS_MODEL",stageStatDO,tableNames);
            }

            logger.log(Level.FINER, "do in stagestatusmodel for util::" + stageStatDO);
            return stageStatDO;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Builds a flat, ordered map: a "stage_<id>" entry holding the stage display name, followed by
     * "<stageid>,<statusid>" entries for that stage's statuses. Example: "stage_2", then "2,5" and
     * "2,6". The wfID argument is only logged.
     */
    public HashMap getStageStatusDetailsforBuffer(Long wfID) throws Exception {
		 try {
			 logger.log(Level.FINER, "getstagestatusdetailsforbuffer() wfid::" + wfID);
			 DataObject dobj = getStageStatusModelforutil();
			 Iterator stageItr = null;
			 Iterator statusItr = null;
			 HashMap map = new LinkedHashMap();
			 String statusid = "", stageid = "", statusname = "", stagename = "",id="",name="",stageId="";

			 stageItr =  dobj.getRows("Change_StageDefinition");
			 while(stageItr.hasNext())
			 {
				 Row stageRow  = (Row) stageItr.next();
				 stageid = stageRow.get("WFSTAGEID").toString();
				 stagename = (String)stageRow.get("DISPLAYNAME").toString();

				 Criteria crit = new Criteria(Column.getColumn("Change_StatusDefinition","WFSTAGEID"),stageid,QueryConstants.EQUAL);
				 stageId = "stage_"+stageid;
				 // The stage entry is written only once, so it keeps its first position in the
				 // LinkedHashMap, ahead of its statuses.
				 if(map.get(stageId) == null)
				 {
					 map.put(stageId,stagename);
				 }

				 statusItr = dobj.getRows("Change_StatusDefinition",crit);
				 while(statusItr.hasNext())
				 {
					 Row statusRow = (Row) statusItr.next();
					 statusid = statusRow.get("WFSTATUSID").toString();
					 statusname = statusRow.get("STATUSDISPLAYNAME").toString();
					 id = stageid+","+statusid;
					 name =statusname;

					 map.put(id,name);

				 }
			 }


			 logger.log(Level.FINER, "map in stagestatus details buffer: " + map);
			 return map;
		 } catch (Exception e) {
			 e.printStackTrace();
			 throw e;

		 }


	 }

    /**
     * CABUSERS must be a non-null array of numeric user id strings. A non-numeric id throws
     * NumberFormatException, and each repeated id adds one more member row.
     */
    public DataObject addCABInfo(HashMap keyVals)throws Exception
	 {
		logger.log(Level.FINER,"addcabinfo() keyvals ::"+keyVals);
		long start = System.currentTimeMillis();
		StringBuffer cabBuf = new StringBuffer();
		DataObject cabDO = rUtil.constructDataObject();
		String name = (String)keyVals.get("NAME");
		String desc = (String)keyVals.get("DESCRIPTION");
		String[] users = (String[])keyVals.get("CABUSERS");

		Row cabRow = new Row("CABDefinition");
		cabRow.set("NAME",name);
		cabRow.set("DESCRIPTION",desc);

		cabBuf.append("Adding CAB \n");
		cabBuf.append("Name: "+name);
		cabBuf.append(", Description: "+desc);

		cabDO.addRow(cabRow);
		cabBuf.append(", CAB Members ID: ");

		for(int i=0;i<users.length;i++)
		{
			Row memberRow = new Row("CABMembers");
			// The CABID comes from the definition row before it is saved. That ties every member
			// row to the CAB that rUtil.add creates below.
			memberRow.set("CABID",cabRow.get("CABID"));
			memberRow.set("USERID",new Long(users[i]));
			// The system log lists member ids comma separated, e.g. "12, 15".
			if(i==0)
			{
				cabBuf.append(users[i]);
			}
			else
			{
				cabBuf.append(", "+users[i]);
			}
			cabDO.addRow(memberRow);
		}
		cabDO = rUtil.add(cabDO);
		// The same call is made by updateCABInfo, except the last argument is 2 there instead of
		// 1.
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", cabBuf.toString(), "", 2, 1);

		long end = System.currentTimeMillis();
		logger.log(Level.FINER,"addcabinfo() dataobject ::"+cabDO);
		logger.log(Level.FINEST,"Time Taken : addCAB : {0} ms",(end-start));
		return cabDO;
	 }


	 /**
	  * CABID must name an existing CAB. CABUSERS is the complete new member list, because every
	  * current member row is deleted first and only the listed users are added back.
	  */
	 public DataObject updateCABInfo(HashMap keyVals)throws Exception
	 {
		logger.log(Level.FINER,"updatecabinfo() keyvals ::"+keyVals);
		long start = System.currentTimeMillis();
		String name = (String)keyVals.get("NAME");
		String desc = (String)keyVals.get("DESCRIPTION");
		String[] users = (String[])keyVals.get("CABUSERS");
		Long cabId = new Long((String)keyVals.get("CABID"));
		StringBuffer cabBuf = new StringBuffer();
		//delete old records and create new records

		Criteria crit = new Criteria(Column.getColumn("CABMembers","CABID"),cabId,QueryConstants.EQUAL);
		// Members are deleted before the definition is read, so the update below only adds the new
		// member rows and never meets the old ones.
		rUtil.delete(crit);

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABDefinition"));
		sql.addSelectColumn(Column.getColumn("CABDefinition","*"));
		Criteria c1 = new Criteria(Column.getColumn("CABDefinition","CABID"),cabId,QueryConstants.EQUAL);
		sql.setCriteria(c1);
		DataObject cabDO = DataAccessUtil.getInstance().get(sql);
		Row cabRow = cabDO.getRow("CABDefinition");
		cabRow.set("NAME",name);
		cabRow.set("DESCRIPTION",desc);

		cabBuf.append("Updating CAB \n");
		cabBuf.append("Name: "+name);
		cabBuf.append(", Description: "+desc);

		cabDO.updateRow(cabRow);
		cabBuf.append(", CAB Members ID: ");

		for(int i=0;i<users.length;i++)
		{
			Row memberRow = new Row("CABMembers");
			memberRow.set("CABID",cabRow.get("CABID"));
			memberRow.set("USERID",new Long(users[i]));
			if(i==0)
			{
				cabBuf.append(users[i]);
			}
			else
			{
				cabBuf.append(", "+users[i]);
			}
			cabDO.addRow(memberRow);
		}
		cabDO = rUtil.update(cabDO);

		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CAB", cabBuf.toString(), "", 2, 2);

		long end = System.currentTimeMillis();
		logger.log(Level.FINER,"updatecabinfo() do ::"+cabDO);
		logger.log(Level.FINEST,"Time Taken : updateCAB : {0} ms",(end-start));
		return cabDO;

	}


	public Long getMyOpenChangesCount(Long userId)throws Exception
	{
		logger.log(Level.FINER,"getmyopenchangescount() userid ::"+userId);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col = Column.getColumn("ChangeDetails","CHANGEID");
		sql.addSelectColumn(col.count());
		Criteria stCrit = new Criteria(Column.getColumn("ChangeDetails","STAGEID"),SDUtil.getStageID("Completed"),QueryConstants.NOT_EQUAL);
		Criteria userCrit = new Criteria(Column.getColumn("ChangeDetails","TECHNICIANID"),userId,QueryConstants.EQUAL);
		sql.setCriteria(stCrit.and(userCrit));
		CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
		logger.log(Level.FINER,"getmyopenchangescount() sql ::"+RelationalAPI.getInstance().getSelectSQL(sql));
		// A COUNT query without grouping returns exactly one row, so cell (0,0) holds the count.
		return (Long)(impl.getValueAt(0,0));
	}

    /**
     * Selects every column of ReasonForChangeDetails with no criteria. Callers add their own
     * criteria to the returned query.
     */
    public SelectQueryImpl getReasonForChangeSQL() throws Exception{

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReasonForChangeDetails"));
        Column col = Column.getColumn("ReasonForChangeDetails", "*");

        sql.addSelectColumn(col);

        return sql;
    }



    /**
     * Maps every reason id to its name, deleted ones included. The map is read-only and cached
     * under "ALL_REASONFORCHANGE_DETAILS".
     */
    public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws Exception {
        try {
            List tableNames= new ArrayList();
            tableNames.add("ReasonForChangeDetails");
            ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_REASONFORCHANGE_DETAILS",tableNames,true);
            if(data==null){
                HashMap hp = new HashMap();
                SelectQueryImpl sql = getReasonForChangeSQL();
                DataObject dobj = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dobj.getRows("ReasonForChangeDetails");
                while (iter.hasNext()) {
                    Row row = (Row)iter.next();
                    hp.put((Long)row.get("ID"), (String) row.get("NAME"));
                }
                data = new ReadOnlyMap(hp);
                CacheUtil.addToCache("ALL_REASONFORCHANGE_DETAILS", data, tableNames);
            }
            logger.log(Level.FINER,"data in getall reasonfor changedetails:"+data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


    }//end of getAllReasonForChangeDetails()

    /**
     * Returns the active reasons, and also reasonID when it is given but no longer active. This
     * lets an existing change still show the reason it was saved with.
     */
    public ReadOnlyMap<Long,String> getActiveReasonForChangeDetails(Long reasonID)throws Exception{
        try {
            logger.log(Level.FINER,"getactivereasonforchangedetails() reasonid ::"+reasonID);
            HashMap hp = new HashMap();
            List tableNames= new ArrayList();
            tableNames.add("ReasonForChangeDetails");
            ReadOnlyMap<Long,String> data = (ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_REASONFORCHANGE_DETAILS",tableNames , true);

            if(data==null){
                SelectQueryImpl sql = getReasonForChangeSQL();
                Criteria crit = new Criteria(Column.getColumn("ReasonForChangeDetails","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
                sql.setCriteria(crit);
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                Iterator iter = dObj.getRows("ReasonForChangeDetails");
                while (iter.hasNext()) {
                    Row row = (Row)iter.next();
                    hp.put((Long)row.get("ID"), (String) row.get("NAME"));
                }
                data = new ReadOnlyMap(hp);
                CacheUtil.addToCache("ACTIVE_REASONFORCHANGE_DETAILS", data, tableNames);
            }
            // The cached map is shared, so the requested reason is added to a copy and the cache
            // keeps only active reasons.
            hp = new HashMap(data);
            //a reason that is no longer active is still added when it is the one asked for
            if(reasonID!=null && hp.get(reasonID)==null){
                ReadOnlyMap fullMap = getAllReasonForChangeDetails();
                // If reasonID is missing from the full map too, it is added with a null name.
                hp.put(reasonID,fullMap.get(reasonID));
                data = new ReadOnlyMap(hp);
            }
            logger.log(Level.FINER,"data in get active reason for changedetails:"+data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }//end of getactivereasonforchangedetails()


    /**
     * Selects all stage columns sorted by WFSTAGEID. getAllStageDefinition then reorders stages by
     * STAGEVSORDER.
     */
    public SelectQueryImpl getStageSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
        Column col = Column.getColumn("Change_StageDefinition", "*");

        sql.addSelectColumn(col);
        sql.addSortColumn(new SortColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), true));

        return sql;
    }

    /**
     * Maps WFSTAGEID to DISPLAYNAME in STAGEVSORDER order. If STAGEVSORDER is empty, an empty map
     * is built and cached.
     */
    public ReadOnlyMap getAllStageDefinition() throws Exception {
        try {
            ArrayList tableNames =new ArrayList();
            tableNames.add("Change_StageDefinition");
            ReadOnlyMap stageMap =(ReadOnlyMap) CacheUtil.getFromCache("ALLSTAGEID_DISPNAME_MAP",tableNames,true);
            if(stageMap==null){
                LinkedHashMap map = new LinkedHashMap();
                SelectQueryImpl sql = getStageSQL();
                DataObject stageDO = DataAccessUtil.getInstance().get(sql);
                //stages are listed in the order kept in STAGEVSORDER
                Iterator stageIterator = STAGEVSORDER.keySet().iterator();
                while (stageIterator.hasNext()) {

                    // Each STAGEVSORDER key must match a stage present in stageDO, because the
                    // matched row is read straight away.
                    Criteria crit = new Criteria(new Column("Change_StageDefinition", "NAME"), stageIterator.next(), QueryConstants.LIKE);
                    Row stageRow = stageDO.getRow("Change_StageDefinition", crit);
                    map.put(stageRow.get("WFSTAGEID"), stageRow.get("DISPLAYNAME"));


                }

                stageMap= new ReadOnlyMap(map);
                CacheUtil.addToCache("ALLSTAGEID_DISPNAME_MAP",stageMap,tableNames);
            }
            logger.log(Level.FINER,"map in getstagedetails:"+stageMap);
            return stageMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }


    }//end of getAllStageDefinition()

	/**
	 * Returns non-deleted stages as ID to display name, ordered by ID. The base map is cached
	 * under ACTIVESTAGEID_DISPNAME_MAP together with the table it is built from.
	 */
	public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception {
		try {
			TreeMap map = new TreeMap();
			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StageDefinition");
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVESTAGEID_DISPNAME_MAP", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = getStageSQL();
				Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
				sql.setCriteria(cri);
				DataObject stageDO = DataAccessUtil.getInstance().get(sql);
				Iterator stageItr = stageDO.getRows("Change_StageDefinition");
				while (stageItr.hasNext()) {
					Row stageRow = (Row) stageItr.next();
					map.put(stageRow.get("WFSTAGEID"), stageRow.get("DISPLAYNAME"));
				}
				data = new ReadOnlyMap(map);
				CacheUtil.addToCache("ACTIVESTAGEID_DISPNAME_MAP", data, tableNames);
			}
			map = new TreeMap(data);
			// A stage that is no longer active but is passed in, such as the one a record already
			// points to, is added from the full map so it can still be shown. The copy leaves the
			// cached active map untouched. If the ID is unknown there too, it maps to null.
			if ((stageID != null) && (map.get(stageID) == null)) {
				ReadOnlyMap fullMap = getAllStageDefinition();
				map.put(stageID, fullMap.get(stageID));
				data = new ReadOnlyMap(map);
			}
			logger.log(Level.FINER, "active stage map::" + data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Every workflow query starts from this one, with all columns sorted by NAME ascending.
	 * Callers add their own criteria.
	 */
	public SelectQueryImpl getWorkflowSQL() throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChangeWF_Definition"));
		sq.addSelectColumn(Column.getColumn("ChangeWF_Definition", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("ChangeWF_Definition", "NAME"), true));
		return sq;
	}

	/**
	 * All workflows, deleted ones included, as ID to name. The same table feeds several cache
	 * keys, one for each filter.
	 */
	public ReadOnlyMap<Long, String> getAllWorkflows() throws Exception {
		try {
			TreeMap<Long, String> map = new TreeMap<>();
			ArrayList tableNames = new ArrayList();
			tableNames.add("ChangeWF_Definition");
			ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ALL_WF_MAP", tableNames, true);
			if (data == null) {
				SelectQueryImpl sq = getWorkflowSQL();
				DataObject doObj = DataAccessUtil.getInstance().get(sq);
				Iterator wfItr = doObj.getRows("ChangeWF_Definition");
				while (wfItr.hasNext()) {
					Row wfRow = (Row) wfItr.next();
					// Ordered by ID, not by the NAME sort of the query. Deleted workflows are
					// included.
					map.put((Long) wfRow.get("ID"), (String) wfRow.get("NAME"));
				}
				data = new ReadOnlyMap(map);
				CacheUtil.addToCache("ALL_WF_MAP", data, tableNames);
				logger.log(Level.FINER, "get all workflow do::" + data);
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public ReadOnlyMap<Long, String> getActiveWorkflows(Long wfID) throws Exception {
		try {
			logger.log(Level.FINER, "getactiveworkflows() wfid::" + wfID);
			ArrayList tableNames = new ArrayList();
			tableNames.add("ChangeWF_Definition");
			// LinkedHashMap keeps the NAME order of the query. The TreeMap-based methods return
			// entries ordered by ID instead.
			LinkedHashMap<Long, String> wfData = (LinkedHashMap<Long, String>) CacheUtil.getFromCache("ACTIVE_WF_MAP", tableNames, true);
			if(wfData == null) {
				wfData = new LinkedHashMap<>();
				SelectQueryImpl sql = getWorkflowSQL();
				sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
				DataObject wfDO = DataAccessUtil.getInstance().get(sql);
				Iterator wfItr = wfDO.getRows("ChangeWF_Definition");
				while (wfItr.hasNext()) {
					Row wfRow = (Row) wfItr.next();
					wfData.put((Long) wfRow.get("ID"), (String) wfRow.get("NAME"));
				}
				CacheUtil.addToCache("ACTIVE_WF_MAP",wfData,tableNames);
			}
			// Same rule as for stages: a deleted workflow that is passed in is added back under
			// its name from the full list.
			if (wfID != null && wfData.get(wfID) == null) {
				ReadOnlyMap<Long, String> fullMap = getAllWorkflows();
				// copy so the cached map of active workflows is left unchanged
				wfData = new LinkedHashMap<>(wfData);
				wfData.put(wfID, fullMap.get(wfID));
			}
			ReadOnlyMap rWfMap = new ReadOnlyMap(wfData);
			logger.log(Level.FINER, "active stage map::" + wfData);
			return rWfMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The whole workflow table, cached as a DataObject and shared by the default-workflow lookups
	 * and getWorkflowsFullInfo.
	 */
	public DataObject getWorkflowDO() throws Exception {
		TreeMap map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeWF_Definition");
		DataObject data = (DataObject) CacheUtil.getFromCache("CHANGE_WF_DO", tableNames, true);
		if (data == null) {
			SelectQueryImpl sq = getWorkflowSQL();
			data = DataAccessUtil.getInstance().get(sq);
			CacheUtil.addToCache("CHANGE_WF_DO", data, tableNames);
		}
		logger.log(Level.FINER, "getworkflowdo() dataobject ::" + data);
		return data;
	}

	/**
	 * Builds a map from workflow ID to a map holding its id, isdefault and isemergency values,
	 * read from the cached workflow DataObject.
	 */
	public HashMap<Long, HashMap> getWorkflowsFullInfo() throws Exception {
		try {
			HashMap innerMap = new HashMap();
			HashMap<Long, HashMap> outerMap = new HashMap();
			DataObject doObj = getWorkflowDO();
			Iterator wfItr = doObj.getRows("ChangeWF_Definition");
			while (wfItr.hasNext()) {
				Row wfRow = (Row) wfItr.next();
				Long id = (Long) wfRow.get("ID");
				// A new inner map is created only for an ID not seen yet, so each workflow gets
				// its own entry.
				if (outerMap.get(id) == null) {
					innerMap = new HashMap();
				}
				innerMap.put("id", wfRow.get("ID"));
				innerMap.put("isdefault", wfRow.get("ISDEFAULT"));
				innerMap.put("isemergency", wfRow.get("ISEMERGENCY"));
				outerMap.put(id, innerMap);
			}
			logger.log(Level.FINER, "get all workflow_full map::" + outerMap);
			return outerMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Emergency workflows regardless of ISDELETED, used as the fallback for
	 * getActiveEmergencyWorkflows.
	 */
	public ReadOnlyMap getAllEmergencyWorkflows() throws Exception {
		try {
			TreeMap map = new TreeMap();
			ArrayList tableNames = new ArrayList();
			tableNames.add("ChangeWF_Definition");
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_EMERGENCY_WF_MAP", tableNames, true);
			if (data == null) {
				SelectQueryImpl sq = getWorkflowSQL();
				sq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ISEMERGENCY"), Boolean.valueOf(true), QueryConstants.EQUAL));
				DataObject doObj = DataAccessUtil.getInstance().get(sq);
				Iterator wfItr = doObj.getRows("ChangeWF_Definition");
				while (wfItr.hasNext()) {
					Row wfRow = (Row) wfItr.next();
					map.put(wfRow.get("ID"), wfRow.get("NAME"));
				}
				data = new ReadOnlyMap(map);
				CacheUtil.addToCache("ALL_EMERGENCY_WF_MAP", data,tableNames);
				logger.log(Level.FINER, "get all emergency workflows::" + data);
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public ReadOnlyMap getActiveEmergencyWorkflows(Long wfID) throws Exception {
		try {
			logger.log(Level.FINER, "getactiveemergencyworkflows() wfid::" + wfID);
			TreeMap map = new TreeMap();
			ArrayList tableNames = new ArrayList();
			tableNames.add("ChangeWF_Definition");
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVE_EMERGENCY_WF_MAP", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = getWorkflowSQL();
				sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ChangeWF_Definition", "ISEMERGENCY"), Boolean.TRUE, QueryConstants.EQUAL)));
				DataObject wfDO = DataAccessUtil.getInstance().get(sql);
				Iterator wfItr = wfDO.getRows("ChangeWF_Definition");
				while (wfItr.hasNext()) {
					Row wfRow = (Row) wfItr.next();
					map.put(wfRow.get("ID"), wfRow.get("NAME"));
				}
				data = new ReadOnlyMap(map);
				CacheUtil.addToCache("ACTIVE_EMERGENCY_WF_MAP", data,tableNames);
			}
			map = new TreeMap(data);
			// A workflow missing from the active emergency map is looked up only among emergency
			// workflows. A non-emergency ID therefore maps to null.
			if ((wfID != null) && (map.get(wfID) == null)) {
				ReadOnlyMap fullMap = getAllEmergencyWorkflows();
				map.put(wfID, fullMap.get(wfID));
				data = new ReadOnlyMap(map);
			}
			logger.log(Level.FINER, "active stage map::" + data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Reads the first ISDEFAULT row of the cached workflow DataObject. At least one workflow must
	 * be marked default for NAME to be read.
	 */
	public String getDefaultWFName() throws Exception {
		try {
			Criteria defCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
			Row wfRow = getWorkflowDO().getRow("ChangeWF_Definition", defCrit);
			logger.log(Level.FINER, "wfrow in default wf name::" + wfRow);
			String defaultWF = wfRow.get("NAME").toString();
			return defaultWF;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * wfname is only logged. The result is always the ID of the workflow marked ISDEFAULT, taken
	 * from the cached workflow DataObject.
	 */
	public Long getDefaultWorkFlowID(String wfname) throws Exception {
		try {
			logger.log(Level.FINER, "getdefaultworkflowid() wfname::" + wfname);
			Criteria defCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
			Row wfRow = getWorkflowDO().getRow("ChangeWF_Definition", defCrit);
			logger.log(Level.FINER, "wfrow in default wf name::" + wfRow);
			Long defaultWFID = (Long) wfRow.get("ID");
			return defaultWFID;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public String getWorkflowName(String wId) throws Exception {
		try {
			logger.log(Level.FINER, "getworkflowname() wfid::" + wId);
			ReadOnlyMap<Long, String> allWFs = getAllWorkflows();
			// wId must be a numeric string, or new Long throws NumberFormatException. An ID not in
			// the table returns null.
			return allWFs.get(new Long(wId));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Replaces the notify roles of the current and next status and the next stage and status on
	 * the (wfid, ctstatusid) ChangeWF_Actions row. wfid and ctstatusid must be numeric, or new
	 * Long throws before anything is written.
	 */
	public Boolean saveWFStatusDetails(String wfid, String ctstatusid, String ntstageid, String ntstatusid, String notify_current, String notify_next) throws Exception {
		try {
			logger.log(Level.FINER, "savewfstatusdetails() wfid ::" + wfid + "ctstatusid ::" + ctstatusid + "ntstageid ::" + ntstageid + "ntstatusid ::" + ntstatusid + "nofity_current ::" + notify_current + "notify_next ::" + notify_next);
			Long wfidL = new Long(wfid);
			Long ctstatusidL = new Long(ctstatusid);
			Long ntstageidL = null;
			if(ntstageid != null) {
				ntstageidL = new Long(ntstageid);
			}
			Long ntstatusidL = null;
			if(ntstatusid != null) {
				ntstatusidL = new Long(ntstatusid);
			}
			Criteria ctcri = new Criteria(Column.getColumn("RolesToNotify", "STATUSID"), ctstatusidL, QueryConstants.EQUAL);
			// Existing roles for the status are deleted before the new ones are added, so a save
			// replaces the role list rather than appending to it.
			this.rUtil.delete(ctcri);
			logger.log(Level.FINE, "ct cri in savewf status details::" + ctcri);
			// notify_current is a comma-separated list of role IDs. A whole value of "null" or
			// "-1" means no roles, and "-1" entries inside a list are skipped. For example,
			// "3,-1,7" adds rows for roles 3 and 7.
			if ((notify_current != null) && (!notify_current.equals("null")) && (!notify_current.equals("-1"))) {
				DataObject ctDO = this.rUtil.constructDataObject();
				if (notify_current.indexOf(",") != -1) {
					String[] ctid = notify_current.split(",");
					for (int i = 0; i < ctid.length; i++) {
						if (!ctid[i].trim().equals("-1")) {
							Row ctRow = new Row("RolesToNotify");
							ctRow.set("STATUSID", ctstatusidL);
							Long ctidL = new Long(ctid[i].trim());
							ctRow.set("ROLEID", ctidL);
							ctDO.addRow(ctRow);
						}
					}
				} else if ((notify_current != null) && (!notify_current.trim().equals(""))) {
					Row ctRow = new Row("RolesToNotify");
					ctRow.set("STATUSID", ctstatusidL);
					Long notify_currentL = new Long(notify_current);
					ctRow.set("ROLEID", notify_currentL);
					ctDO.addRow(ctRow);
				}
				logger.log(Level.FINER, "ctDO in savewfstatus::" + ctDO);
				this.rUtil.add(ctDO);
			}
			Criteria ntcri = new Criteria(Column.getColumn("RolesToNotify", "STATUSID"), ntstatusidL, QueryConstants.EQUAL);
			this.rUtil.delete(ntcri);
			logger.log(Level.FINER, "ntcri in save wf details::" + ntcri);
			if ((notify_next != null) && (!notify_next.equals("null")) && (!notify_next.equals("-1"))) {
				DataObject ntDO = this.rUtil.constructDataObject();
				if (notify_next.indexOf(",") != -1) {
					String[] ntid = notify_next.split(",");
					for (int i = 0; i < ntid.length; i++) {
						if (!ntid[i].trim().equals("-1")) {
							Row ntRow = new Row("RolesToNotify");
							ntRow.set("STATUSID", ntstatusidL);
							Long ntidL = new Long(ntid[i].trim());
							ntRow.set("ROLEID", ntidL);
							ntDO.addRow(ntRow);
						}
					}
				} else if ((notify_next != null) && (!notify_next.trim().equals(""))) {
					Row ntRow = new Row("RolesToNotify");
					ntRow.set("STATUSID", ntstatusidL);
					Long notify_nextL = new Long(notify_next);
					ntRow.set("ROLEID", notify_nextL);
					ntDO.addRow(ntRow);
				}
				logger.log(Level.FINER, "ntDO in save wfstatus::" + ntDO);
				this.rUtil.add(ntDO);
			}
			Criteria actionscri = new Criteria(Column.getColumn("ChangeWF_Actions", "CURRENTSTATUSID"), ctstatusidL, QueryConstants.EQUAL);
			actionscri = actionscri.and(new Criteria(Column.getColumn("ChangeWF_Actions", "WFID"), wfidL, QueryConstants.EQUAL));
			DataObject actionsDO = DataAccessUtil.getInstance().get("ChangeWF_Actions", actionscri);
			// Only the first matching row is updated, so one actions row is expected per workflow
			// and current status.
			Row actionsRow = actionsDO.getRow("ChangeWF_Actions");
			// Null or "0" clears the next stage. Any other value is stored as parsed above.
			if (ntstageid != null && !ntstageid.equals("0")) {
				actionsRow.set("NEXTSTAGEID", ntstageidL);
			} else {
				actionsRow.set("NEXTSTAGEID", null);
			}
			if (ntstatusid != null && !ntstatusid.equals("0")) {
				actionsRow.set("NEXTSTATUSID",ntstatusidL);
			} else {
				actionsRow.set("NEXTSTATUSID", null);
			}
			actionsDO.updateRow(actionsRow);
			logger.log(Level.FINER, "actions do in save wfstatus details::" + actionsDO);
			this.rUtil.update(actionsDO);
			return Boolean.valueOf(true);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public DataObject getCategoryVsChangeManager() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("Category_ChangeManager");
		DataObject dObj = null;
		dObj = (DataObject) CacheUtil.getFromCache("CATEGORY_CHANGEMANAGER_TABLE", tableNames, true);
		if (dObj == null) {
			SelectQuery catSQL = new SelectQueryImpl(new Table("Category_ChangeManager"));
			catSQL.addSelectColumn(Column.getColumn("Category_ChangeManager", "*"));
			dObj = DataAccessUtil.getInstance().get(catSQL);
			CacheUtil.addToCache("CATEGORY_CHANGEMANAGER_TABLE",dObj,tableNames);
		}
		logger.log(Level.FINER, "getcategoryvschangemanager() do::" + dObj);
		return dObj;
	}

	/**
	 * Maps each non-deleted template ID to its workflow ID. The ISDELETED filter is applied to the
	 * template DataObject in memory, not in a query.
	 */
	public ReadOnlyMap<Long, Long> getMappedTemplateWF() throws Exception {
		TreeMap<Long, Long> map = new TreeMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeTemplate");
		ReadOnlyMap mTpltWF = (ReadOnlyMap) CacheUtil.getFromCache("MAPPED_TEMPLATE_WF", tableNames,true);
		if(mTpltWF == null) {
			DataObject dobj = getChTpltDO();
			Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
			Iterator itr = dobj.getRows("ChangeTemplate",crit);
			while(itr.hasNext()) {
				Row row = (Row)itr.next();
				map.put((Long)row.get("TEMPLATEID"), (Long)row.get("WFID"));
			}
			mTpltWF = new ReadOnlyMap(map);
			CacheUtil.addToCache("MAPPED_TEMPLATE_WF", mTpltWF,tableNames);
		}
		logger.log(Level.FINER, "getmappedtemplatewf() map::" + mTpltWF);
		return mTpltWF;
	}

	/**
	 * Creates one ChangeWF_Actions row per status that has an ACTIONNAME for workflow id. Next
	 * stage and status are copied from the default workflow's configuration, keyed by current
	 * status ID.
	 */
	public void updateActionsTable(Long id) throws Exception {
		logger.log(Level.FINER, "updateactionstable() id::" + id);
		Long defWF = ChangeAdminUtil.getInstance().getDefaultWFID();
		TreeMap detailsMap = ChangeAdminUtil.getInstance().getWorkflowConfigurationDetails(defWF, null, false);
		DataObject actionDO = this.rUtil.constructDataObject();
		SelectQueryImpl sql = getStatusSQL();
		sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ACTIONNAME"), null, QueryConstants.NOT_EQUAL));
		DataObject DO = DataAccessUtil.getInstance().get(sql);
		Iterator itr = DO.getRows("Change_StatusDefinition");
		while (itr.hasNext()) {
			Row chrow = (Row) itr.next();
			Long ctStatusId = (Long) chrow.get("WFSTATUSID");
			TreeMap innerMap = (TreeMap) detailsMap.get(ctStatusId);
			if (innerMap != null) {
				Long nextStageId = null;
				Long nextStatusId = null;
				if (innerMap.get("nextstageid") != null) {
					nextStageId = (Long) innerMap.get("nextstageid");
				}
				if (innerMap.get("nextstatusid") != null) {
					nextStatusId = (Long) innerMap.get("nextstatusid");
				}
				Row actionrow = new Row("ChangeWF_Actions");
				actionrow.set("WFID", id);
				actionrow.set("CURRENTSTATUSID", ctStatusId);
				actionrow.set("NEXTSTAGEID", nextStageId);
				actionrow.set("NEXTSTATUSID", nextStatusId);
				actionDO.addRow(actionrow);
			} else {
				Row actionrow = new Row("ChangeWF_Actions");
				actionrow.set("WFID", id);
				actionrow.set("CURRENTSTATUSID", ctStatusId);
				actionDO.addRow(actionrow);
			}
		}
		logger.log(Level.FINER, "updateactionstable() actiondo::" + actionDO);
		this.rUtil.add(actionDO);
	}

	/**
	 * All status columns sorted by display name. updateActionsTable and getAllStatusDefinition
	 * build on it.
	 */
	public SelectQueryImpl getStatusSQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
		sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME"), true));
		return sql;
	}

	/**
	 * All statuses as WFSTATUSID to display name, ordered by ID and cached.
	 */
	public ReadOnlyMap getAllStatusDefinition() throws Exception {
		try {
			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");
			ReadOnlyMap statusMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLSTATUSID_DISPNAME_MAP", tableNames, true);
			if (statusMap == null) {
				TreeMap map = new TreeMap();
				SelectQueryImpl sq = getStatusSQL();
				DataObject statusDO = DataAccessUtil.getInstance().get(sq);
				Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
				while (statusItr.hasNext()) {
					Row statusRow = (Row) statusItr.next();
					map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSDISPLAYNAME"));
				}
				statusMap = new ReadOnlyMap(map);
				CacheUtil.addToCache("ALLSTATUSID_DISPNAME_MAP", statusMap, tableNames);
			}
			logger.log(Level.FINER, "all status map::" + statusMap);
			return statusMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * Callers pass the status currently held by a record, or null for the plain active list.
     * Exceptions are printed and rethrown unchanged.
     */
    public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception {
        try {

            // The TreeMap keeps entries ordered by WFSTATUSID, so callers that iterate get
            // statuses in ID order, not query order.
            TreeMap map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("Change_StatusDefinition");

            // This cache entry holds display names of non-deleted statuses only.
            // ALLSTATUSID_INAME_MAP and ACTIVESTATUSID_INAME_MAP hold internal names, so the three
            // keys must stay distinct even though all are tied to Change_StatusDefinition.
            ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVESTATUSID_DISPNAME_MAP", tableNames, true);

            if (data == null) {

                SelectQueryImpl sq = this.getStatusSQL();
                // This ISDELETED criterion is the only thing that separates the active cache entry
                // from the full one. Dropping it would let deleted statuses into every active
                // list.
                sq.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, QueryConstants.EQUAL));

                DataObject statusDO = DataAccessUtil.getInstance().get(sq);
                Iterator statusItr = statusDO.getRows("Change_StatusDefinition");

                while (statusItr.hasNext()) {
                    Row statusRow = (Row) statusItr.next();
                    map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSDISPLAYNAME"));
                }

                /* Making 'data' as ReadOnly map */
                data = new ReadOnlyMap(map);

                /* Adding Status Map into Cache */
                CacheUtil.addToCache("ACTIVESTATUSID_DISPNAME_MAP", data, tableNames);

            }

            /* Copy data to 'map' because 'data' is a read only map */
            map = new TreeMap(data);

            /* If the given Status ID is not among the active ones then fetch it from All Status Map and put it into Active Map */
            if (statusID != null && map.get(statusID) == null) {
                // This falls back to the full status list so a record still sitting in a deleted
                // status can show its current status beside the active ones.
                ReadOnlyMap fullMap = this.getAllStatusDefinition();
                map.put(statusID, fullMap.get(statusID));

                // The wider map is rebuilt only when an extra entry was added. Otherwise the
                // cached instance itself is returned and the copy above is dropped, so the cached
                // entry never carries a caller's inactive status.
                data = new ReadOnlyMap(map);
            }

            logger.log(Level.FINER, "active status map::" + data);

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /*
     getAllStatusIdWithName()
     returns all(active & inactive) statusid,statusname in Map Format     
     */
    public ReadOnlyMap getAllStatusIdWithName() throws Exception {
        try {
            ArrayList tableNames = new ArrayList();
            tableNames.add("Change_StatusDefinition");
            ReadOnlyMap statusMap = (ReadOnlyMap) CacheUtil.getFromCache("ALLSTATUSID_INAME_MAP", tableNames, true);
            if (statusMap == null) {
                TreeMap map = new TreeMap();
                // No criteria is set here, so deleted statuses are included. That is why this map
                // can serve as the fallback for the active lookups.
                SelectQueryImpl sql = this.getStatusSQL();
                DataObject statusDO = DataAccessUtil.getInstance().get(sql);
                Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
                while (statusItr.hasNext()) {
                    Row statusRow = (Row) statusItr.next();
                    map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSNAME"));
                }
                statusMap = new ReadOnlyMap(map);
                CacheUtil.addToCache("ALLSTATUSID_INAME_MAP", statusMap, tableNames);
            }
            logger.log(Level.FINER, "map in all status id with name::" + statusMap);
            return statusMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /*
     getActiveStatusIdWithName()
     returns only active statusid & statusname in Map format.If statusid is passed,
     then return this status also in map though it is inactive(inorder to handle dependencies)
     */
    public ReadOnlyMap getActiveStatusIdWithName(Long statusID) throws Exception {
        logger.log(Level.FINER, "getactivestatusidwithname() statusid::" + statusID);
        ArrayList tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        TreeMap map = (TreeMap) CacheUtil.getFromCache("ACTIVESTATUSID_INAME_MAP", tableNames, true);
        if (map == null) {
            map = new TreeMap();
            SelectQueryImpl sql = this.getStatusSQL();
            sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
            DataObject statusDO = DataAccessUtil.getInstance().get(sql);
            Iterator statusItr = statusDO.getRows("Change_StatusDefinition");
            while (statusItr.hasNext()) {
                Row statusRow = (Row) statusItr.next();
                map.put(statusRow.get("WFSTATUSID"), statusRow.get("STATUSNAME"));
            }
            CacheUtil.addToCache("ACTIVESTATUSID_INAME_MAP", map, tableNames);
        }
        if (statusID != null && map.get(statusID) == null) {// checking if inactive status id is passed, if yes, add it along with active statusmap( inorder to handle dependencies)
            ReadOnlyMap fullMap = this.getAllStatusIdWithName();
            map = new TreeMap(map);
            map.put(statusID, fullMap.get(statusID));
        }
        ReadOnlyMap statusMap = new ReadOnlyMap(map);// convert map into readonlymap
        logger.log(Level.FINER, "getActivestatusidwithname() statusmap::" + statusMap);
        return statusMap;
    }

    public JSONObject getStatusID_NameJSON(Long curStId) throws Exception {
        try {
            logger.log(Level.FINER, "getstatusid_namejson() curStid ::" + curStId);
            // Hashtable accepts no null keys or values, so every status ID and name in the
            // returned map must be non-null here. The JSON keys are the IDs as strings, and
            // Hashtable does not keep the TreeMap's ID order.
            Hashtable hash = new Hashtable(this.getActiveStatusDefinition(curStId));
            JSONObject statusid_NameJson = new JSONObject();
            Enumeration e = hash.keys();
            while (e.hasMoreElements()) {
                Object id = e.nextElement();
                Object name = hash.get(id);
                statusid_NameJson.put(id.toString(), name.toString());
            }
            logger.log(Level.FINER, "get statusid_name json::" + statusid_NameJson);
            return statusid_NameJson;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Every column of ChangeRoles is selected and no criteria is set. Callers add their own
     * filter, or get deleted roles as well.
     */
    public SelectQueryImpl getChangeRolesSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeRoles"));
        sql.addSelectColumn(Column.getColumn("ChangeRoles", "*"));
        return sql;
    }

    /**
     * Deleted roles are kept, so an ID stored on an old record still resolves. Internal names and
     * display names are cached under separate keys, both tied to ChangeRoles.
     */
    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws Exception {
        try {
            List tableNames = new ArrayList();
            tableNames.add("ChangeRoles");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDNAMEMAP", tableNames, true);
            if (data == null) {
                HashMap idVsIName = new HashMap();
                SelectQueryImpl sql = getChangeRolesSQL();
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                Row catRow = null;
                Iterator it = dObj.getRows("ChangeRoles");
                while (it.hasNext()) {
                    catRow = (Row) it.next();
                    // ID is cast straight to Long, so a non-Long value in that column fails here
                    // with a ClassCastException.
                    Long id = ((Long) catRow.get("ID"));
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
            List tableNames = new ArrayList();
            tableNames.add("ChangeRoles");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap) CacheUtil.getFromCache("CHANGE_ROLES_IDDISPNAMEMAP", tableNames, true);
            if (data == null) {
                HashMap<Long, String> idVsIName = new HashMap<Long, String>();
                SelectQueryImpl sql = this.getChangeRolesSQL();
                DataObject dObj = DataAccessUtil.getInstance().get(sql);
                Row catRow = null;
                Iterator it = dObj.getRows("ChangeRoles");
                while (it.hasNext()) {
                    catRow = (Row) it.next();
                    Long id = ((Long) catRow.get("ID"));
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
     * Any failure is logged and swallowed. The caller then gets an empty or partly filled JSON
     * object instead of an exception.
     */
    public JSONObject getRoleID_InternalNameModel() throws Exception {
        JSONObject roleJson = new JSONObject();
        try {
            ReadOnlyMap<Long, String> map = this.getRoleIdVsInternalName();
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
     * id must parse as a Long, or a NumberFormatException is thrown before any query runs. A table
     * name not listed below returns null, and a null table name throws a NullPointerException.
     */
    public Row getInfoForCommonList(String id, String tablename) throws Exception {
        try {
            logger.log(Level.FINER, "getinfoforcommonlist() id ::" + id + "tablename ::" + tablename);
            Long idL = new Long(id);

            DataObject dobj = null;
            SelectQueryImpl sql = null;
            Criteria cri = null;
            Row row = null;
            logger.log(Level.FINER, "tablename :::", tablename);
            if (tablename.equals("Change_StageDefinition")) {
                sql = getStageSQL();
                sql.setCriteria(new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), idL, QueryConstants.EQUAL));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("Change_StageDefinition");
            } else if (tablename.equals("Change_ClosureCode")) {
                sql = changeClosureCodeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("Change_ClosureCode", "ID"), idL, QueryConstants.EQUAL));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("Change_ClosureCode");
            } else if (tablename.equals("ReasonForChangeDetails")) {
                sql = this.getReasonForChangeSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ReasonForChangeDetails", "ID"), idL, QueryConstants.EQUAL));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("ReasonForChangeDetails");
            } else if (tablename.equals("ChangeWF_Definition")) {
                sql = this.getWorkflowSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), idL, QueryConstants.EQUAL));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("ChangeWF_Definition");
            } else if (tablename.equals("ChangeRoles")) {
                sql = getChangeRolesSQL();
                sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ID"), idL, QueryConstants.EQUAL));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("ChangeRoles");
            } else if (tablename.equals("RiskDefinition")) {
                sql = this.getRiskDefinitionSQL();
                sql.setCriteria(new Criteria(Column.getColumn("RiskDefinition", "RISKID"), idL, QueryConstants.EQUAL));
                dobj = DataAccessUtil.getInstance().get(sql);
                row = dobj.getRow("RiskDefinition");
            }
            logger.log(Level.FINER, "row::", row);
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This returns true only when the change has a stage that is not Submission. A missing stage,
     * a Submission stage, or any exception returns false. That includes a missing ChangeDetails
     * row or a null Submission ID.
     */
    public boolean disableTempField(DataObject daObj) throws Exception {
        try {
            logger.log(Level.FINER, "disableTempField() dobj ::" + daObj);
            Row theVals = daObj.getRow("ChangeDetails");
            Long sgId = (Long) theVals.get("WFSTAGEID");
            Long subId = ChangeAdminUtil.getInstance().getStageId("Submission");
            if (sgId == null || subId.equals(sgId)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception on 'disableTemplateField() function call' ", e);
            return false;
        }
    }

    /**
     * roleid must parse as a Long. The role-stage rows are loaded once, then filtered three times,
     * giving stage IDs as strings with edit, view and approve permission for this role.
     */
    public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception {
        try {
            logger.log(Level.FINER, "getpermissionenabledforroles() roleid::" + roleid);
            Long roleidL = new Long(roleid);
            ArrayList editarr = new ArrayList();
            ArrayList viewarr = new ArrayList();
            ArrayList approvearr = new ArrayList();
            JSONObject permJSON = new JSONObject();
            Criteria cri = new Criteria(Column.getColumn("ChangeRolesVsStages", "ROLEID"), roleidL, QueryConstants.EQUAL);
            Criteria editcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "EDITPERMISSION"), true, QueryConstants.EQUAL));
            DataObject dobj = this.getRoleVsStagePermissionDO();
            // Only rows matching both the role and the edit flag are returned, so a role with no
            // edit rights gives an empty list, not a missing key.
            Iterator<Row> edititr = dobj.getRows("ChangeRolesVsStages", editcri);
            while (edititr.hasNext()) {
                Row editrow = edititr.next();
                String stageid = editrow.get("STAGEID").toString();
                editarr.add(stageid);
            }
            permJSON.put("editenabled", editarr);
            Criteria viewcri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "VIEWPERMISSION"), true, QueryConstants.EQUAL));
            Iterator<Row> viewitr = dobj.getRows("ChangeRolesVsStages", viewcri);
            while (viewitr.hasNext()) {
                Row viewrow = viewitr.next();
                String stageid = viewrow.get("STAGEID").toString();
                viewarr.add(stageid);
            }
            Criteria approvecri = cri.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "APPROVEPERMISSION"), true, QueryConstants.EQUAL));
            Iterator<Row> approveitr = dobj.getRows("ChangeRolesVsStages", approvecri);
            while (approveitr.hasNext()) {
                Row approverow = approveitr.next();
                String stageid = approverow.get("STAGEID").toString();
                approvearr.add(stageid);
            }
            permJSON.put("approveenabled", approvearr);
            permJSON.put("viewenabled", viewarr);
            logger.log(Level.FINER, "permission map::", permJSON);
            return permJSON;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The DataObject from the query is cached as is under GETCHANGEROLESDO, covering all roles
     * including deleted ones.
     */
    public DataObject getChangeRolesDO() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeRoles");
        DataObject rolesDO = (DataObject) CacheUtil.getFromCache("GETCHANGEROLESDO", tableNames, true);
        if (rolesDO == null) {
            SelectQueryImpl sql = this.getChangeRolesSQL();
            rolesDO = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("GETCHANGEROLESDO", rolesDO, tableNames);
        }
        logger.log(Level.FINER, "getchangerolesdo() rolesdo ::" + rolesDO);
        return rolesDO;
    }

    public ReadOnlyMap getAllChange_RolesMap() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeRoles");
        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETALLCHANGEROLESMAP", tableNames, true);
        if (rmap == null) {
            HashMap map = new HashMap();
            SelectQueryImpl sql = this.getChangeRolesSQL();
            DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
            Iterator rolesItr = rolesDO.getRows("ChangeRoles");
            while (rolesItr.hasNext()) {
                Row roleRow = (Row) rolesItr.next();
                map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME"));
            }
            rmap = new ReadOnlyMap(map);
            CacheUtil.addToCache("GETALLCHANGEROLESMAP", rmap, tableNames);
            logger.log(Level.FINER, "getallchange_rolesmap() rmap ::" + rmap);
        }
        return rmap;
    }

    /**
     * Callers pass the role already stored on a record, or null for the plain active list. A
     * deleted role that is passed in is added so it can still be shown and selected.
     */
    public ReadOnlyMap getActiveChange_RolesMap(Long roleId) throws Exception {
        logger.log(Level.FINER, "getactivechange_rolesmap() roleid::" + roleId);
        HashMap map = new HashMap();
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeRoles");

        ReadOnlyMap rmap = (ReadOnlyMap) CacheUtil.getFromCache("GETACTIVECHANGEROLESMAP", tableNames, true);
        if (rmap == null) {
            SelectQueryImpl sql = this.getChangeRolesSQL();
            sql.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), false, QueryConstants.EQUAL));
            DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
            Iterator rolesItr = rolesDO.getRows("ChangeRoles");
            while (rolesItr.hasNext()) {
                Row roleRow = (Row) rolesItr.next();
                map.put(roleRow.get("ID"), roleRow.get("DISPLAYNAME"));
            }
            rmap = new ReadOnlyMap(map);
            CacheUtil.addToCache("GETACTIVECHANGEROLESMAP", rmap, tableNames);
        }
        // Without this copy, adding the caller's role would go into the shared cached entry, and
        // every later caller would see that deleted role as active.
        map = new HashMap(rmap);  // Copy the data to map because rmap is read only.

        // The extra role is read from the full map, which also uses DISPLAYNAME, so the added
        // entry has the same kind of name as the active ones.
        if (roleId != null && map.get(roleId) == null) {
            ReadOnlyMap fullMap = this.getAllChange_RolesMap();
            map.put(roleId, fullMap.get(roleId));
            rmap = new ReadOnlyMap(map);
        }
        logger.log(Level.FINER, "getactivechange_rolesmap() rmap::" + rmap);
        return rmap;
    }

    public HashMap<Long, String> getAllChangeRolesMap(boolean selectAll, HashMap activeIds) throws Exception {
        try {
            logger.log(Level.FINER, "getallchangerolesmap() selectAll ::" + selectAll + " activeids ::" + activeIds);
            Map map = new HashMap(this.getAllChange_RolesMap());
            // When selectAll is true, deleted roles are included. When it is false, only
            // non-deleted roles are returned, with none forced in.
            if (!selectAll) {
                map = new HashMap(getActiveChange_RolesMap(null));
            }
            // Only the keys of activeIds are used. Each ID not already present gets the name from
            // getRoleDisplayName, and IDs with no name are left out.
            if ((activeIds != null) && (activeIds.size() > 0)) {
                Iterator<Long> activeIdLst = (Iterator<Long>) activeIds.keySet().iterator();
                while (activeIdLst.hasNext()) {
                    Long key = activeIdLst.next();
                    if (!map.containsKey(key)) {
                        String dispName = ChangeAdminUtil.getInstance().getRoleDisplayName(key);
                        if (dispName != null) {
                            map.put(key, dispName);
                        }
                    }
                }
            }
            logger.log(Level.FINER, "all change roles map::", map);
            // The result is handed back as a new HashMap, so the caller gets a map separate from
            // the cached one.
            return new HashMap(map);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
   
    /**
     * Gets the Details of change roles
     * @return - Map<Long, ArrayList> - {key - Role ID , ArrayList <displayname, usertype>} in ascending order of role_order
     * @throws Exception
     */
	public HashMap getAllChangeRolesWithType(long changeId, boolean selectAll, HashMap<Long,ArrayList> activeIds)throws Exception{
		try{
			logger.log(Level.FINER,"getallchangeroleswithtype() selectall ::"+selectAll+" activeids ::"+activeIds);

			// TEMPLATEID is unboxed into a long, so a null template ID throws here.
			long tempId = (Long) ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeId).getRow("ChangeDetails").get("TEMPLATEID");
			
			// chgTpltUtil starts as null and must be assigned before this method is called.
			final HashMap<Long,Long> tempRoles = chgTpltUtil.getChangeTemplateRoles(tempId);
			
			// Roles missing from the template's order map sort ahead of ordered roles, and ordered
			// roles sort by their template order value. The TreeMap treats keys as equal when this
			// returns 0, so template order values are expected to be distinct per role.
			Map map = new TreeMap<Long,ArrayList>(new Comparator<Long>() {
				public int compare(Long roleid1, Long roleid2) {
					if(!tempRoles.containsKey(roleid1)) {
						return Integer.MIN_VALUE;
					}
					if (!tempRoles.containsKey(roleid2)) {
						return Integer.MAX_VALUE;
					}
					return (int) (tempRoles.get(roleid1)-tempRoles.get(roleid2));
				}
			});

			
			DataObject dataObject = getChangeRolesDO();
			Criteria crit = null; 
			// The criteria group as (not deleted AND in template) OR mandatory name.
			// ChangeManager, ChangeOwner and ChangeRequester are therefore returned even when
			// deleted or outside the template. When selectAll is true the criteria stay null and
			// every role row is read.
			if(!selectAll){
				crit = new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), false, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "ID"), tempRoles.keySet().toArray(), QueryConstants.IN));
				String[] mandatoryRoles = {"ChangeManager", "ChangeOwner","ChangeRequester"};
				crit = crit.or(new Criteria(Column.getColumn("ChangeRoles", "NAME"), mandatoryRoles, QueryConstants.IN));
			}
		
			Iterator iter = dataObject.getRows("ChangeRoles", crit);
			
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				Long roleid = (Long)row.get("ID");
				ArrayList<String> nameType = null;
				nameType = (ArrayList)map.get(roleid);
				if(nameType==null) {
					nameType = new ArrayList<String>(2);
					map.put(roleid, nameType);
				}
				// For a new list this gives [displayName, userType]. Adding at index 0 and 1
				// shifts any earlier entries back rather than replacing them.
				nameType.add(0, (String)row.get("DISPLAYNAME"));
				nameType.add(1, (String)row.get("USERTYPE"));
				map.put(roleid,nameType);
			}
			// Copying into a LinkedHashMap keeps the sorted order but drops the comparator. The
			// roles added below are then appended after the template roles, and containsKey uses
			// ID equality instead of template order.
			map = new LinkedHashMap(map);
			ArrayList<Long> deletedList = new ArrayList<Long>();			
			// Active IDs that the filter dropped, such as deleted roles or roles no longer in the
			// template, are read without the filter so roles already in use keep their name and
			// type.
			if(activeIds != null && activeIds.size() >0){
				Iterator<Long> activeIdLst = activeIds.keySet().iterator();
				while(activeIdLst.hasNext()){
					Long roleid = activeIdLst.next();
					if(!map.containsKey(roleid)){
						deletedList.add(roleid);
					}
				}
				if(!deletedList.isEmpty()){
					Criteria crit1 = new Criteria(Column.getColumn("ChangeRoles", "ID"), deletedList.toArray(), QueryConstants.IN);
					Iterator ir = getChangeRolesDO().getRows("ChangeRoles",crit1);				  
					while(ir.hasNext()){
						Row row = (Row)ir.next();
						Long roleid = (Long)row.get("ID");
						ArrayList<String> nameType = null;
						nameType = (ArrayList)map.get(roleid);
						if(nameType==null) {
							nameType = new ArrayList<String>(2);
							map.put(roleid, nameType);
						}
						nameType.add(0, (String)row.get("DISPLAYNAME"));
						nameType.add(1, (String)row.get("USERTYPE"));
						map.put(roleid,nameType);
					}
				}
			}
			logger.log(Level.FINER,"getallchangeroleswithtype() map::"+map);
			return (LinkedHashMap)map;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}  
   
    /**
     * Gets the SQL Query for getting details of change non login key
     * @return - SelectQuery
     * @throws Exception
     */
   public SelectQueryImpl getNonLoginKeySQL() throws Exception{
   	SelectQueryImpl sql =new SelectQueryImpl(new Table("Change_NonLoginKeys"));
   	sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
   	return sql;
   }
   
   /**
    * Gets the details of Approval 
    * @param cri
    * @return - DataObject containing details of Approval - ApprStageToChange, ApprovalDetails
    * @throws Exception
    */
   public DataObject getApprovalDetailsDO(Criteria cri) throws Exception{
   	logger.log(Level.FINER,"getapprovaldetailsdo() cri::"+cri);
   	SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
   	sql1.addSelectColumn(Column.getColumn("ApprStageToChange", "*"));
   	sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
   	sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
   	sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
   	sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
   	Join join21 = new Join("ApprStageToChange", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.LEFT_JOIN);
   	sql1.addJoin(join21);
   	sql1.setCriteria(cri);
   	DataObject dObj1 = DataAccessUtil.getInstance().get(sql1);
   	logger.log(Level.FINER,"getapprovaldetailsdo() dobj::"+dObj1);
   	return dObj1;
   }
   /**
    * Authenticates Userid and authkey for Change
    * @param authkey
    * @param userid
    * @param changeid
    * @return true - if Authenticated
    * @return false - if Not Authenticated
    * @throws Exception
    */
   public Boolean checkKeyWithUserid (String authkey,String userid, String changeid) throws Exception {
   	logger.log(Level.FINER,"checkkeywithuserid() userid ::"+userid+" changeid ::"+changeid);
   	// These conversions run outside the try, so a non-numeric userid or changeid throws instead of
   	// returning false.
   	Long useridL=new Long(userid);
   	Long changeidL=new Long(changeid);
   	DataObject dObj = null;
   	try{
   		SelectQueryImpl sql = getNonLoginKeySQL();
   		Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeidL, QueryConstants.EQUAL);
   		cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), useridL, QueryConstants.EQUAL));
   		cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "AUTHKEY"), authkey, QueryConstants.EQUAL));
   		sql.setCriteria(cri);
   		dObj = DataAccessUtil.getInstance().get(sql);
   		logger.log(Level.INFO,"checkKeyWithUserID() userid::"+userid+" changeid::"+changeid+" key row found::"+(dObj != null && !dObj.isEmpty()));
   		// The non-login key table is checked first. The approval key of an approver on this change
   		// is tried only when that finds no row, and either match authenticates.
   		if(dObj == null || dObj.isEmpty()){
   			Row row1 = null;
   			Criteria crit1 = new Criteria(Column.getColumn("ApprStageToChange", "CHANGEID"), changeidL, QueryConstants.EQUAL);
   			crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), useridL, QueryConstants.EQUAL));
   			crit1=crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), authkey, QueryConstants.EQUAL));
   			dObj = getApprovalDetailsDO(crit1);
   			logger.log(Level.INFO,"checkKeyWithUserID():Old:  userid::"+userid+" changeid::"+changeid+" key row found::"+(dObj != null && !dObj.isEmpty()));
   		}
   		if(dObj.isEmpty())
   			return false;
   		else return true;
   	}
   	catch(Exception e){
   		e.printStackTrace();
   		return false;
   	}
   }
   
   /**
    * Gets the key for the combination of Userid and change
    * @param userId
    * @param changeId
    * @return - key if exists
    * @return - null - if not exists
    * @throws Exception
    */
   public String getUserKeyForChange(Long userId, Long changeId) throws Exception{
   	logger.log(Level.FINER,"getuserkeyforchange() userid::"+userId+" changeid::"+changeId);
   	String key = null;
   	SelectQueryImpl sql = getNonLoginKeySQL();
   	Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeId, QueryConstants.EQUAL);
   	cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), userId, QueryConstants.EQUAL));
   	sql.setCriteria(cri);
   	DataObject dObj = DataAccessUtil.getInstance().get(sql);
   	// Only the first matching row's key is returned, and null when there is none.
   	Row row = dObj.getRow("Change_NonLoginKeys");
   	if(row != null){
   		key = (String)row.get("AUTHKEY");
   	}
   	logger.log(Level.FINER,"getuserkeyforchange() key found::"+(key != null));
   	return key;
   }
   
   /**
    * Gets the SQL Query for getting details of role vs stage permission table 
    * @return - SelectQuery
    * @throws Exception
    */
   public SelectQueryImpl getRoleVsStagePermissionSQL() throws Exception{
   	SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("ChangeRolesVsStages"));
   	sql.addSelectColumn(Column.getColumn("ChangeRolesVsStages", "*"));
   	return sql;
   }
   
   /**
    * Gets the details of role vs stage permission 
    * @return - DataObject
    * @throws Exception
    */
   public DataObject getRoleVsStagePermissionDO() throws Exception{
       ArrayList tableNames = new ArrayList();
       tableNames.add("ChangeRolesVsStages");
       // On a cache miss the whole ChangeRolesVsStages table is loaded and cached, so every stage
       // is served from one cached object.
       DataObject roleDO = (DataObject) CacheUtil.getFromCache("CHANGEROLESVSSTAGES_DETAILS",tableNames,true);
       if(roleDO == null){
           SelectQueryImpl roleSQL = getRoleVsStagePermissionSQL();
           roleDO = DataAccessUtil.getInstance().get(roleSQL);
           CacheUtil.addToCache("CHANGEROLESVSSTAGES_DETAILS", roleDO, tableNames);
       }
   	logger.log(Level.FINER,"getrolevsstagepermissiondo() roledo::"+roleDO);
   	return roleDO;
   }
   
   /**
    * Gets the details of role vs stage permission with respect to stage id
    * @param stageid
    * @return - JSONObject with role id as key and viewPermission, editPermission, approvePermission as values
    * @throws Exception
    */
   public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception{
   	logger.log(Level.FINER,"getrolevsstagepermissionmodel() stageid::"+stageid);
   	JSONObject permJson = new JSONObject();
   	// A non-numeric stageid throws here, outside the try, instead of returning an empty model.
   	Long stageIdL = new Long(stageid);
   	try{
   		DataObject permObj = getRoleVsStagePermissionDO();
   		Iterator it1 = permObj.getRows("ChangeRolesVsStages");
   		while(it1.hasNext()){
   			Row row = (Row)it1.next();
   			Long sgId = (Long)row.get("STAGEID");
   			// Rows are filtered by stage in memory because the cached object holds all stages.
   			if(sgId.equals(stageIdL)){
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
   		// On failure the roles collected so far are returned, so the result may be partial.
   		return permJson;
   	}
   	logger.log(Level.FINER,"getrolevsstagepermissionmodel() permjson::"+permJson);
   	return permJson;
   }
   
   /**
    * Add details of Change Downtime
    * @param map
    * @param changeId
    * @return - {"dt_keyid": keyid exceeds by 1 starting with 0, "desc": Description, "startStr": Downtime Start value as String, "endStr": Downtime End value as String, "dtid": downtime id from db, "changeid": change id}
    * @throws Exception
    */
   public JSONObject saveDownTime(LinkedHashMap map, String changeId) throws Exception{
   	logger.log(Level.FINER,"savedowntime() map::"+map+" changeid ::"+changeId);
   	try{
   		JSONObject idmap = new JSONObject();
   		String prevDT = "None";
   		String action = "ADD";
   		for(int i=0; i<map.size(); i++){
   			DataObject downDO = rUtil.constructDataObject();
   			// The map must be keyed by Integer 0..size-1, because get(i) boxes i to an Integer. A
   			// missing index gives null and fails on the next line.
   			LinkedHashMap innermap = (LinkedHashMap)map.get(i);
   			String desc = (String)innermap.get("desc");
   			// Only the returned copy is URL-encoded. The row stores the raw text. Replacing "+"
   			// turns encoded spaces into %20, for example "db down" becomes "db+down" and then
   			// "db%20down".
   			desc = URLEncoder.encode(desc, "UTF-8");
   			desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
   			Row downRow = new Row("Change_DownTimeDetails");
   			downRow.set("DESCRIPTION" , (String)innermap.get("desc"));
   			downRow.set("STARTTIME" , (Long)innermap.get("start"));
   			downRow.set("ENDTIME" , (Long)innermap.get("end"));
   			downRow.set("CHANGEID" , new Long((String)innermap.get("changeid")));
   			downDO.addRow(downRow);
   			
   			Row historyRow = this.pcUtil.createHistoryRow(new Long(changeId), HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
   			downDO.addRow(historyRow);
   			
   			downDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC", prevDT, (String)innermap.get("desc"), "Change"));
   			String startStr = ChangeManagementUtil.getInstance().getTimeAsString(null, (Long)innermap.get("start"));
   			String endStr = ChangeManagementUtil.getInstance().getTimeAsString(null, (Long)innermap.get("end"));
   			// Start and end history entries are written only for values above 0. Unboxing a null
   			// start or end throws.
   			if((Long.valueOf((Long)innermap.get("start"))).compareTo(Long.valueOf("0")) > 0){
   				downDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME", "0", innermap.get("start").toString(), "Change"));
   			}
   			if((Long.valueOf((Long)innermap.get("end"))).compareTo(Long.valueOf("0")) > 0){
   				downDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME", "0", innermap.get("end").toString(), "Change"));
   			}
   			// Each entry is added in its own DataObject, so entries saved before a failing one
   			// stay saved.
   			rUtil.add(downDO);
                        // The thread-local downtime cache is reset after each add so later reads
                        // within the thread see the new row.
                        ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
   			innermap.put("desc" , desc);
   			innermap.put("dtid", (Long)downRow.get("DTID"));
   			innermap.put("startStr", startStr);
   			innermap.put("endStr", endStr);
   			// Result keys are "dt_0", "dt_1" and so on, following the input indexes.
   			idmap.put("dt_"+i, innermap);
   		}
   		logger.log(Level.FINER,"savedowntime() idmap::"+idmap);
   		return idmap;
   	}catch(Exception e){
   		e.printStackTrace();
   		throw e;
   	}	
   }
   
   /**
    * Gets the SQL Query for getting details of change downtime
    * @return - SelectQuery
    * @throws Exception
    */
   public SelectQueryImpl getDownTimeSQL() throws Exception{
   	SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("Change_DownTimeDetails"));
   	sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails", "*"));
   	return sql;
   }
   
   /**
    * Gets the details of change downtime with respect to change id
    * @param changeId
    * @return - DataObject for Change_DownTimeDetails containing details of change downtime
    * @throws Exception
    */
   public DataObject getDownTimeDO(Long changeId) throws Exception{
   	SelectQueryImpl sql = getDownTimeSQL();
   	sql.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
   	DataObject dobj = DataAccessUtil.getInstance().get(sql);
   	return dobj;
   }
   
   /**
    * Gets the details of change downtime in the format of map
    * @param changeId
    * @param userID
    * @return - Map - {keyid: {"desc": Description, "start": downtime start value, "end" : downtime end value, "startL": downtime start value as long, "endL": downtime end value as long, "dtid" : downtime id}}
    * @throws Exception
    */
   public LinkedHashMap getDownTimeDetails(Long changeId, Long userID) throws Exception{
   	logger.log(Level.FINER,"getdowntimedetails() changeid::"+changeId+" userID::"+userID);
   	LinkedHashMap outermap = new LinkedHashMap();
   	LinkedHashMap innermap = new LinkedHashMap();
   	int count = 0;
    	DataObject dobj = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeId);
   	Iterator itr = dobj.getRows("Change_DownTimeDetails");
   	while(itr.hasNext()){
   		innermap = (LinkedHashMap)outermap.get(count);
   		if(innermap == null) {
   			innermap = new LinkedHashMap();
   		}
   		Row row = (Row)itr.next();
   		innermap.put("desc", row.get("DESCRIPTION"));
   		innermap.put("start", ChangeManagementUtil.getInstance().getTimeAsString(userID, (Long)row.get("STARTTIME")));
   		innermap.put("end", ChangeManagementUtil.getInstance().getTimeAsString(userID, (Long)row.get("ENDTIME")));
   		innermap.put("startL", row.get("STARTTIME"));
   		innermap.put("endL", row.get("ENDTIME"));
   		innermap.put("dtid", row.get("DTID"));
   		// Keys are Integer 0..n-1 in row order, the same shape saveDownTime reads with get(i).
   		outermap.put(count, innermap);
   		count++;
   	}
   	logger.log(Level.FINER,"getdowntimedetails() outermap::"+outermap);
   	return outermap;
   }
   
   /**
    * Delete downtime details
    * @param changeid
    * @param dtid
    * @throws Exception
    */
   public void deleteDownTime(String changeid, String dtid) throws Exception{
   	logger.log(Level.FINER,"deletedowntime() changeid ::"+changeid+" dtid ::"+dtid);
   	try{
   		Long changeidL = new Long(changeid);
   		Long dtidL = new Long(dtid);
   		// The delete matches both change and downtime ID, so a dtid belonging to another change
   		// deletes nothing.
   		Criteria crit = new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeidL, QueryConstants.EQUAL);
   		Criteria crit1 = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtidL, QueryConstants.EQUAL);
   		crit = crit.and(crit1);
                DataObject oldDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeidL);
                // The description is read from the thread-local copy before the delete, because
                // the row no longer exists afterwards. A dtid that is not in this change's
                // downtime gives a null row and throws before anything is deleted.
                Row dtRow = oldDO.getRow("Change_DownTimeDetails",crit1);
   		String desc = dtRow.get("DESCRIPTION").toString();
   		logger.log(Level.FINER,"deletedowntime() cri::"+crit);
   		rUtil.delete(crit);
   		DataObject downDO = rUtil.constructDataObject();
   		Row historyRow = this.pcUtil.createHistoryRow(new Long(changeid), HdServiceDeskUtil.getInstance().getUserId(), "DELETE", "Change");
   		historyRow.set("DESCRIPTION" , desc);
   		downDO.addRow(historyRow);
		downDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC_DEL", "", HdServiceDeskUtil.getInstance().getUserId().toString(), "Change"));
   		rUtil.add(downDO);
   	}catch(Exception e){
   		e.printStackTrace();
   		throw e;
   	}
   }
   
   /**
    * Gets the details of change downtime with respect to change id and downtime id
    * @param changeid
    * @param dtid
    * @return - Hashtable - {"desc": Description, "start" : downtime start value, "end" : downtime end value}
    * @throws Exception
    */
   public Hashtable getSingleDownTimeInfo(String changeid, String dtid) throws Exception{
   	try{
   	   	logger.log(Level.FINER,"getsingledowntimeinfo() changeid ::"+changeid+" dtid ::"+dtid);
   	   	Long changeidL = new Long(changeid);
   		Long dtidL = new Long(dtid);
	   	Hashtable ht = new Hashtable();
            // Everything, including the numeric conversions, is inside the try. A non-numeric ID
            // or an unknown dtid therefore returns null rather than throwing.
            DataObject dobj = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeidL);
   		Criteria dtcri = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtidL, QueryConstants.EQUAL);
   		Row row = dobj.getRow("Change_DownTimeDetails", dtcri);
   		ht.put("desc", row.get("DESCRIPTION"));
   		ht.put("start", row.get("STARTTIME"));
   		ht.put("end", row.get("ENDTIME"));
   		logger.log(Level.FINER,"getsingledowntimeinfo() hash::"+ht);
   		return ht;
   	}catch(Exception e){
   		e.printStackTrace();
   		return null;
   	}
   }
   
   /**
    * Update the change downtime details
    * @param changeid
    * @param dtid
    * @param desc
    * @param start
    * @param end
    * @throws Exception
    */
   public void updateSingleDownTimeInfo(String changeid, String dtid, String desc, String start, String end)throws Exception{
   	logger.log(Level.FINER,"updatesingledowntimeinfo() changeid::"+changeid+" dtid::"+dtid+" desc::"+desc+" start ::"+start+" end::"+end);
   	try{
   		Long changeidL = new Long(changeid);
   		Long dtidL = new Long(dtid);
                DataObject oldDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeidL);
   		Criteria dtcri = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtidL, QueryConstants.EQUAL);
   		Row dtRow = oldDO.getRow("Change_DownTimeDetails", dtcri);
	   	String prevDesc = "None";
   		Long prevStart = new Long(0);
   		Long prevEnd = new Long(0);
   		Long startL = new Long("0");
		Long endL = new Long("0");
   		// A blank start or end is stored as 0.
   		if(!start.trim().equals("")) {
   			startL = new Long(start);
   		}
   		if(!end.trim().equals("")){
   			endL = new Long(end);
   		}
   		String action = "UPDATE";
   		
   		// A null stored description makes the equals check below throw.
   		prevDesc = (String)dtRow.get("DESCRIPTION");
   		prevStart = (Long)dtRow.get("STARTTIME");
   		prevEnd = (Long)dtRow.get("ENDTIME");
   		dtRow.set("DESCRIPTION",desc);
   		dtRow.set("STARTTIME", startL);
   		dtRow.set("ENDTIME", endL);
   		oldDO.updateRow(dtRow);
   		// History is added and rUtil.update runs only when the description, start or end actually
   		// changed. An unchanged call writes nothing to the database.
   		if(!prevDesc.equals(desc) || !prevStart.equals(startL) || !prevEnd.equals(endL)){
   			Row historyRow = this.pcUtil.createHistoryRow(changeidL, HdServiceDeskUtil.getInstance().getUserId(), action, "Change" );
   			historyRow.set("DESCRIPTION" , desc);
   			oldDO.addRow(historyRow);
   			if(!prevDesc.equals(desc)) {
   				oldDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC", prevDesc, desc, "Change"));
   			}
   			if(prevStart.compareTo(startL)!= 0){
   				// The diff records the raw input string, so a blank start is logged as "" while 0
   				// is stored. The same holds for end.
   				oldDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME", prevStart.toString(), start, "Change" ));
   			}
   			if(prevEnd.compareTo(endL)!= 0){
   				oldDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME", prevEnd.toString(), end, "Change" ));
   			}
   			rUtil.update(oldDO);	
   		}
                // The reset runs whether or not anything was written, so the next read reloads
                // from the database.
                ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
   		logger.log(Level.FINER,"updatesingledowntimeinfo() row::"+dtRow);
   	}catch(Exception e){
   		e.printStackTrace();
   		throw e;
   	}
   }

	public Long getApprovedStatusId(Long stageId) throws Exception {
		try {
			logger.log(Level.FINER, "getapprovedstatusid() stageid::"+stageId);
			// A status counts as approved only if its name is in this list and it is marked as a
			// prominent action.
			final String[] statusArray = { "Accepted", "Approved",
					"Implementation - Completed", "Review - Successful",
					"Completed" };// No I18N
			Criteria cri = new Criteria(Column.getColumn(
					"Change_StatusDefinition", "STATUSNAME"), statusArray,
					QueryConstants.IN);// No I18N
			cri = cri.and(new Criteria(Column.getColumn(
					"Change_StatusDefinition", "ISPROMINENTACTION"), // No I18N
					Boolean.TRUE, QueryConstants.EQUAL));

			logger.log(Level.FINER, "criteria for app. statusid:::", cri);// No I18N
			DataObject dobj = getStatusDOForStage(stageId);

			Row row = dobj.getRow("Change_StatusDefinition", cri);// No I18N
			Long statusId = (Long) row.get("WFSTATUSID");// No I18N
			logger.log(Level.FINER, "approved statusid:::", statusId);// No I18N
			return statusId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * Returns all status rows for the stage, deleted ones included; callers filter the DataObject
	 * themselves.
	 */
	public DataObject getStatusDOForStage(Long stageid) throws Exception {
		try {
			logger.log(Level.FINER, "getstatusdoforstage() stageid::"+stageid);
			List tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");// No I18N
			// Cached per stage id and registered against Change_StatusDefinition; the same
			// DataObject is shared by every caller for that stage.
			DataObject statusDO = (DataObject) CacheUtil.getFromCache(
					"STATUSDOFORSTAGE", stageid, tableNames, true);// No I18N
			if (statusDO == null) {
				SelectQueryImpl sql = this.getStatusSQL();
				sql.setCriteria(new Criteria(Column.getColumn(
						"Change_StatusDefinition", "WFSTAGEID"), stageid,
						QueryConstants.EQUAL));// No I18N
				statusDO = DataAccessUtil.getInstance().get(sql);
				CacheUtil.addToCache("STATUSDOFORSTAGE", stageid, statusDO,
						tableNames);// No I18N

			}
			logger.log(Level.FINER, "getstatusdoforstage() statusDO ::"+statusDO);
			return statusDO;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public TreeMap getProminentStatusListForStage(Long stageid)
			throws Exception {
		try {
			logger.log(Level.FINER, "getprominentstatuslistforstage() stageid::"+stageid);
			TreeMap map = new TreeMap();
			HashMap innerMap = new HashMap();
			DataObject statusDO = getStatusDOForStage(stageid);
			Criteria cri = new Criteria(Column.getColumn(
					"Change_StatusDefinition", "ISPROMINENTACTION"), // No I18N
					Boolean.TRUE, QueryConstants.EQUAL);

			Iterator itr = statusDO.getRows("Change_StatusDefinition", cri); // No I18N
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Long id = (Long) row.get("WFSTATUSID");// No I18N
				logger.log(Level.FINE, "promi row:::", row);
				logger.log(Level.FINE, "promi id::", id);
				// Each new id gets a fresh inner map. A repeated id would reuse the map already
				// stored and overwrite its two entries, so one entry per id remains.
				if (map.get(id) == null) {
					innerMap = new HashMap();
				}
				String actionname = (String) row.get("ACTIONNAME");// No I18N
				String name = (String) row.get("STATUSNAME");// No I18N
				innerMap.put("actionname", actionname);// No I18N
				innerMap.put("name", name);// No I18N
				map.put(id, innerMap);
			}
			logger.log(Level.FINER, "getprominentstatuslistforstage() map::"+map);
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * The history and history-diff rows are stored before the CAB row is deleted, and approvals
	 * tied to the removed member are cleared last. changeId and apprvrId must be non-null, since
	 * both are unboxed and apprvrId is turned into text.
	 */
	public boolean deleteApproverInfo(Long changeId, Long apprvrId, Long userId)
			throws Exception {
		try {
			logger.log(Level.FINER, "deleteapproverinfo() changeid::"+changeId+" apprvrid::"+apprvrId);
			Criteria delCrit = new Criteria(Column.getColumn("ChangeToCAB",
					"CHANGEID"), changeId, QueryConstants.EQUAL);// No I18N
			Criteria delCrit1 = new Criteria(Column.getColumn("ChangeToCAB",
					"USERID"), apprvrId, QueryConstants.EQUAL);// No I18N
			DataObject daob = rUtil.constructDataObject();
			Row historyRow = ProblemAndChangeUtil.getInstance()
					.createHistoryRow(changeId, userId,
							"DELETE",
							"Change");
			daob.addRow(historyRow);
			Object hisId = historyRow.get("HISTORYID");

			Row historyDiffRow = ProblemAndChangeUtil.getInstance()
					.createHistoryDiffRow(hisId, "CAB_MEMBER", "",
							apprvrId.toString(), "Change");
			daob.addRow(historyDiffRow);
			rUtil.add(daob);
			rUtil.delete(delCrit.and(delCrit1));
			logger.log(Level.FINER, "deleteapproverinfo() crit::"+delCrit+" delCrit1 ::"+delCrit1);
			CMApproval.getInstance().removeApprForRemovedCABMember(
					new Long(changeId.longValue()), new Long(apprvrId.longValue())); // No I18N
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public LinkedHashMap<Long, String> getStatusListForStage(Long stageid,
			Boolean selectAll, Long curStatusID, Long curStageID,
			String permission) throws Exception {
		try {
			logger.log(Level.FINER, "getstatuslistforstage() stageid::"+stageid+"selectall::"+selectAll +
					"curstatusid ::"+curStatusID +"cutStageID::"+curStageID+"permission::"+permission);

			LinkedHashMap map = new LinkedHashMap();
			final String[] statusArray = { "Accepted", "Approved", "Rejected",
					"Implementation - Completed", "Implementation - Back Out",
					"Review - Successful", "Review - Failed", "Completed",
					"Canceled" };
			Criteria cri = null;
			// The two permission values apply different comparators to the same name list; any
			// other value, or null, adds no name filter.
			if (permission != null && permission.equals("withoutedit")) {
				cri = new Criteria(Column.getColumn("Change_StatusDefinition",
						"STATUSNAME"), statusArray, QueryConstants.IN);// No I18N
			} else if (permission != null
					&& permission.equals("withoutapproval")) {
				cri = new Criteria(Column.getColumn("Change_StatusDefinition",
						"STATUSNAME"), statusArray, QueryConstants.NOT_IN);// No I18N
			}
			// selectAll is unboxed here, so a null value throws instead of meaning either choice.
			if (!selectAll) {
				if (cri != null) {
					cri = cri
							.and(new Criteria(Column.getColumn(
									"Change_StatusDefinition", "ISDELETED"), // No I18N
									Boolean.FALSE, QueryConstants.EQUAL));
				} else {
					cri = new Criteria(Column.getColumn(
							"Change_StatusDefinition", "ISDELETED"), // No I18N
							Boolean.FALSE, QueryConstants.EQUAL);
				}

				// The current status is OR-ed in after the other filters, so it stays listed even
				// when deleted or left out by the name filter; stageid must be non-null whenever
				// curStageID is set.
				if (curStageID != null && stageid.equals(curStageID)) {
					if (curStatusID != null) {
						cri = cri
								.or(new Criteria(Column.getColumn(
										"Change_StatusDefinition", "WFSTATUSID"), curStatusID, QueryConstants.EQUAL));// No I18N
					}
				}
			}
			// Rows are read from the cached stage DataObject, so the map's order follows that
			// DataObject's row order.
			DataObject ds = getStatusDOForStage(stageid);
			Iterator statusItr = ds.getRows("Change_StatusDefinition", cri);// No
																			// I18N

			while (statusItr.hasNext()) {
				Row row = ((Row) statusItr.next());
				map.put(row.get("WFSTATUSID"), row.get("STATUSDISPLAYNAME"));// No
																				// I18N
																				// No
																				// I18N
			}
			logger.log(Level.FINER, "status list for stage::"+map);
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * All closure-code columns, sorted by NAME; the active-code method adds its own criteria to
	 * this query.
	 */
	public SelectQueryImpl changeClosureCodeSQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("Change_ClosureCode"));
		sql.addSelectColumn(Column.getColumn("Change_ClosureCode",
				"*")); // No I18N
		SortColumn sc = new SortColumn(Column.getColumn(
				"Change_ClosureCode", "NAME"), true);
		sql.addSortColumn(sc);
		return sql;
	}

	/**
	 * This method returns All the Closure Code for Change
	 * 
	 * @Returns ReadOnlyMap Which returns Key: CloseCodeID Value:
	 *          CloseCodeName
	 * @throws Exception
	 */
	public ReadOnlyMap<Long, String> getChange_AllClosureCodeDef()
			throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("Change_ClosureCode");// Nod18n
			// A HashMap is used, so the NAME sort of the query is not kept in the returned map.
			HashMap<Long, String> hash = new HashMap<Long, String>();
			ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil
					.getFromCache("ALLCHANGECLOSURECODE_DETAILS", tableNames,
							true);
			if (data == null) {
				SelectQueryImpl sql = changeClosureCodeSQL();
				DataObject dataObject = DataAccessUtil.getInstance().get(sql);
				Iterator iter = dataObject
						.getRows("Change_ClosureCode");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put((Long) row.get("ID"),
							(String) row.get("NAME"));
				}
				// The map is cached as a ReadOnlyMap, so callers share one instance and get a copy
				// only from the active-code method.
				data = new ReadOnlyMap(hash);
				CacheUtil.addToCache("ALLCHANGECLOSURECODE_DETAILS", data,
						tableNames);
			}
			logger.log(Level.FINER, "all change closure code details ::"+data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This method return the Closure Code for Change which is not Deleted
	 * 
	 * @param closeId
	 * @returns ReadOnlyMap which contains Key: CloseCodeID Value: CloseCodeName
	 * @throws Exception
	 */
	public ReadOnlyMap<Long, String> getChange_ActiveClosureCodeDef(Long closeId)
			throws Exception {
		try {
			logger.log(Level.FINER, "getchange_activeclosurecodedef() closeId ::"+closeId);

			HashMap<Long, String> hash = new HashMap<Long, String>();
			List tableNames = new ArrayList();
			tableNames.add("Change_ClosureCode");// Nod18n

			ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil
					.getFromCache("ACTIVECHANGECLOSURECODE_DETAILS", tableNames,
							true);
			if (data == null) {
				hash = new HashMap<Long, String>();
				SelectQueryImpl sql = changeClosureCodeSQL();
				sql.setCriteria(new Criteria(Column.getColumn(
						"Change_ClosureCode",
						"ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));

				DataObject dataObject = DataAccessUtil.getInstance().get(sql);

				Iterator iter = dataObject
						.getRows("Change_ClosureCode");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put((Long) row.get("ID"),
							(String) row.get("NAME"));
				}
				data = new ReadOnlyMap(hash);
				CacheUtil.addToCache("ACTIVECHANGECLOSURECODE_DETAILS", data,
						tableNames);
			}
			// The cached map is copied before anything is added, so the extra entry below never
			// reaches the cache. Example: active {1:A, 2:B} with closeId 5 returns {1:A, 2:B,
			// 5:C}, while the cache still holds {1:A, 2:B}.
			hash = new HashMap<Long, String>(data);
			// A deleted closure code still set on a record is added back from the full list so it
			// can show in edit. If the id is missing from the full list too, it is stored with a
			// null name.
			if (closeId != null && hash.get(closeId) == null) { // if
																// id not
																// in the
																// map to
																// show
																// in edit
				ReadOnlyMap fullMap = getChange_AllClosureCodeDef();
				hash.put(closeId, (String) fullMap.get(closeId));
				data = new ReadOnlyMap(hash);
			}
			logger.log(Level.FINER, "active closure code def data::"+data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This method is used to return the SelectQuery for all the risk definitions, sorted by name
	 * @returns SelectQueryImpl
	 * @throws Exception
	 */
	public SelectQueryImpl getRiskDefinitionSQL() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("RiskDefinition")); // NO I18N
		sql.addSelectColumn(Column.getColumn("RiskDefinition", "*")); // NO I18N
		SortColumn sc = new SortColumn(Column.getColumn(
				"RiskDefinition", "NAME"), true);// NO I18N
		sql.addSortColumn(sc);
		return sql;
	}

	/**
	 * This method is used to return all the risk definitions as Read only map
	 * @Returns ReadOnlyMap<Long,String> map which contains riskID,riskValue as Key and Value respectively
	 * @throws Exception
	 */
	public ReadOnlyMap<Long, String> getAllRiskDetails() throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("RiskDefinition"); // NO I18N
			ReadOnlyMap data = (ReadOnlyMap) CacheUtil.getFromCache(
					"ALL_RISK_DETAILS", tableNames, true);// NO I18N
			if (data == null) {
				HashMap hp = new HashMap();
				SelectQueryImpl sql = getRiskDefinitionSQL();
				DataObject dobj = DataAccessUtil.getInstance().get(sql);
				Iterator iter = dobj.getRows("RiskDefinition"); // NO I18N
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hp.put((Long) row.get("RISKID"),
							((String) row.get("NAME")));// NO I18N
				}
				data = new ReadOnlyMap(hp);
				CacheUtil.addToCache("ALL_RISK_DETAILS", data,
						tableNames);	// NO I18N
			}
			logger.log(Level.FINER, "data in getall risk details:"+data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This method is used get risk details which is not deleted
	 * @param riskID
	 * @returns ReadOnlyMap<Long,String> which contains riskID,riskValue as Key and Value respectively
	 * @throws Exception
	 */
	public ReadOnlyMap<Long, String> getActiveRiskDetails(Long riskID)
			throws Exception {
		try {
			logger.log(Level.FINER, "getactiveriskdetails() riskid::"+riskID);
			HashMap hp = new HashMap();
			List tableNames = new ArrayList();
			tableNames.add("RiskDefinition"); // NO I18N
			ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil
					.getFromCache("ACTIVE_RISK_DETAILS", tableNames,
							true); // NO I18N
			if (data == null) {
				SelectQueryImpl sql = getRiskDefinitionSQL();
				sql.setCriteria(new Criteria(Column.getColumn(
						"RiskDefinition", "ISDELETED"),
						Boolean.FALSE, QueryConstants.EQUAL)); 			// NO I18N
				DataObject dObj = DataAccessUtil.getInstance().get(sql);
				Iterator iter = dObj.getRows("RiskDefinition"); // NO I18N
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hp.put((Long) row.get("RISKID"),
							((String) row.get("NAME")));// NO I18N
				}
				data = new ReadOnlyMap(hp);
				CacheUtil.addToCache("ACTIVE_RISK_DETAILS", data,
						tableNames); // NO I18N
			}
			// Same copy-then-add step as for closure codes: a deleted risk still on a record is
			// added to the returned map only, never to the cached one.
			hp = new HashMap(data);
			if (riskID != null && hp.get(riskID) == null) {
				ReadOnlyMap fullMap = getAllRiskDetails();
				hp.put(riskID, fullMap.get(riskID));
				data = new ReadOnlyMap(hp);
			}
			logger.log(Level.FINER, "data in get active risk for changedetails:"+data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This method is used to get all stages associated with change details
	 * 
	 * @returns ReadOnlyMap<Long,String> which maps StageId as Key, Stage Name as Value
	 * @throws Exception
	 */
	public ReadOnlyMap<Long, String> getAllStageIDWithName() throws Exception {
		try {

			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StageDefinition");
			ReadOnlyMap stageMap = (ReadOnlyMap) CacheUtil.getFromCache(
					"ALLSTAGEID_INAME_MAP", tableNames, true);
			// A LinkedHashMap keeps the row order of getStageSQL, unlike the closure-code and risk
			// maps.
			if (stageMap == null) {
				SelectQueryImpl sql = getStageSQL();
				DataObject stageDO = DataAccessUtil.getInstance().get(sql);
				LinkedHashMap<Long, String> hash = new LinkedHashMap<Long, String>();
				Iterator iter = stageDO.getRows("Change_StageDefinition");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put((Long) row.get("WFSTAGEID"),
							(String) row.get("NAME"));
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
	
	/**
	 * This method is used to get all stages associated with change details which is active
	 * 
	 * @returns ReadOnlyMap<Long,String> which maps StageId as Key, Stage Name as Value
	 * @throws Exception
	 */
	public ReadOnlyMap<Long, String> getActiveStageIDWithName(Long stageID)
			throws Exception {
		try {
			logger.log(Level.FINER, "getactivestageidwithname() stageID::"+stageID);
			LinkedHashMap<Long, String> hash = new LinkedHashMap<Long, String>();
			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StageDefinition");
			ReadOnlyMap<Long, String> data = (ReadOnlyMap<Long, String>) CacheUtil
					.getFromCache("ACTIVESTAGEID_INAME_MAP", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = getStageSQL();
				Criteria cri = new Criteria(Column.getColumn(
						"Change_StageDefinition",
						"ISDELETED"), Boolean.FALSE,
						QueryConstants.EQUAL);
				sql.setCriteria(cri);
				DataObject stageDO = DataAccessUtil.getInstance().get(sql);

				Iterator iter = stageDO.getRows("Change_StageDefinition");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put((Long) row.get("WFSTAGEID"),
							(String) row.get("NAME"));
				}
				data = new ReadOnlyMap(hash);
				CacheUtil.addToCache("ACTIVESTAGEID_INAME_MAP", data, tableNames);
			}
			// The LinkedHashMap copy keeps the stage order from the query, and a deleted current
			// stage added below comes last.
			hash = new LinkedHashMap<Long, String>(data);
			if (stageID != null && hash.get(stageID) == null) {
				ReadOnlyMap fullMap = getAllStageIDWithName();
				hash.put(stageID, (String) fullMap.get(stageID));
				data = new ReadOnlyMap(hash);
			}
			logger.log(Level.FINER, "active stage id with name::"+data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This method is used to get the DataObject which contains details about the ChangeToClosureCode
	 * 
	 * @param changeId
	 * @returns DataObject
	 * @throws Exception
	 */
	public DataObject getChangeToClosureCodeDO(Long changeId) throws Exception {
		logger.log(Level.FINER, "getchangetoclosurecodedo() changeid::"+changeId);
		// The timer stops before the fetch, so the logged time covers only building the query.
		long start = System.currentTimeMillis();
		SelectQueryImpl sql = new SelectQueryImpl(Table
				.getTable("ChangeToClosureCode"));
		sql.addSelectColumn(Column.getColumn("ChangeToClosureCode", // No I18N
				"*"));
		sql.setCriteria(new Criteria(Column.getColumn(
				"ChangeToClosureCode", "CHANGEID"), changeId,
				QueryConstants.EQUAL)); // No I18N
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getResolutionDetails : {0} ms", // No I18N
				new Object[] { Long.valueOf(end - start) });
		logger.log(Level.FINER, "getchangetoclosurecodedo() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
		// Unlike the other reads here, this one skips the cache and goes to persistence on every
		// call.
		return LookUpUtil.getPersistence().get(sql);
	}

	/**
	 * This method is used to get Boolean map for showing UI for Deleted status while editing the status
	 * @param stageid
	 * @returns ReadOnlyMap<Long,Boolean> map which contains statusId and ISDELETED details
	 * @throws Exception
	 */
	public ReadOnlyMap<Long, Boolean> getDeletedStatusListForStage(Long stageid)
			throws Exception {
		try {
			logger.log(Level.FINER, "getdeletedstatuslistforstage() stageid::"+stageid);
			// Holds every status of the stage with its ISDELETED flag, so the edit UI can mark a
			// deleted current status.
			HashMap<Long, Boolean> map = new LinkedHashMap<Long, Boolean>();
			ArrayList tableNames = new ArrayList();
			tableNames.add("Change_StatusDefinition");
			ReadOnlyMap<Long, Boolean> statusMap = (ReadOnlyMap<Long, Boolean>) CacheUtil
					.getFromCache("ISDELETEDLISTFORSTAGE", stageid, tableNames,
							true);
			if (statusMap == null) {
				// Queried directly rather than through getStatusDOForStage, so this map and that
				// DataObject are cached apart.
				SelectQueryImpl sql = getStatusSQL();
				sql.setCriteria(new Criteria(Column.getColumn(
						"Change_StatusDefinition",
						"WFSTAGEID"), stageid, QueryConstants.EQUAL));
				DataObject obj = DataAccessUtil.getInstance().get(sql);
				Iterator itr = obj.getRows("Change_StatusDefinition");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					Long id = (Long) row.get("WFSTATUSID");
					Boolean delSt = (Boolean) row.get("ISDELETED");
					map.put(id, delSt);
				}
				statusMap = new ReadOnlyMap(map);

				logger.log(Level.FINER, "deleted status list for stage::"+statusMap);

				CacheUtil.addToCache("ISDELETEDLISTFORSTAGE", stageid,
						statusMap, tableNames);// No I18N
			}
			return statusMap;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * This method is used to store the non-login key of a user for a change
	 * @param changeID
	 * @param userID
	 * @param authkey
	 * @throws Exception
	 */
	public void updateNonLoginKeyDetails(Long changeID, Long userID,
			String authkey) throws Exception {
		try {
			// Only the ids are logged; the auth key is not.
			logger.log(Level.FINER, "updatenonloginkeydetails() changeid::"+changeID+" userid::"+userID);
			DataObject NLDO = rUtil.constructDataObject();
			Row row = new Row("Change_NonLoginKeys");
			row.set("CHANGEID", changeID);
			row.set("USERID", userID);
			row.set("AUTHKEY", authkey);
			NLDO.addRow(row);

			logger.log(Level.FINER, "updatenonloginkeydetails() adding key row for changeid::"+changeID);
			rUtil.add(NLDO);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 *This method returns the Select Query for the changes associated with the user
	 *
	 * @param userID
	 * @param identifier
	 * @returns SelectQueryImpl
	 * @throws Exception
	 */
	public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID,
			String identifier) throws Exception {
		// userID is only logged; the change ids come from the criteria built from identifier.
		logger.log(Level.FINER, "getapprovedunapprovedcntsql() userid::"+userID+" identifier::"+identifier);
		SelectQueryImpl changeSQL = new SelectQueryImpl(Table.getTable("ChangeDetails"));//No I18N
		Column changeCol = Column.getColumn("ChangeDetails", "CHANGEID");//No I18N
		changeSQL.addSelectColumn(changeCol);
		// Grouping on CHANGEID yields one row per change even when several joined rows match.
		changeSQL.addGroupByColumn(changeCol);

		Criteria userChangeIdsCrit = getCritieriaForChangeIdsAssociatedWithUser(identifier);
		changeSQL.setCriteria(userChangeIdsCrit);

		logger.log(Level.FINER, "getapprovedunapprovedcntsql() returning SQL:: "+changeSQL);
		return changeSQL;
	}

	public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception {

		// A null userID falls back to the user of the current request.
		if(userID==null){
			userID=ServiceDeskUtil.getInstance().getUserId();
		}
		SelectQueryImpl changeRoleSQL = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));//No I18N

		Column changeIdCol=Column.getColumn("ChangeRoleUserMapping", "CHANGEID");//No I18N
		Column roleIdCol=Column.getColumn("ChangeRoleUserMapping", "ROLEID");//No I18N
		Column userIdCol=Column.getColumn("ChangeRoleUserMapping", "USERID");//No I18N

		changeRoleSQL.addSelectColumn(changeIdCol);
		changeRoleSQL.addSelectColumn(roleIdCol);
		changeRoleSQL.addSelectColumn(userIdCol);


		Criteria userIDCrit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userID, QueryConstants.EQUAL);//No I18N

		changeRoleSQL.setCriteria(userIDCrit);

		logger.log(Level.FINE, "getchangeidsassociatedwithuser():: changeRoleSQL" +changeRoleSQL);

		DataObject roleDetails = DataAccessUtil.getInstance().get(changeRoleSQL);

		// A set, so a change is listed once even when the user holds several roles in it.
		HashSet changeIds = new HashSet();

		Iterator<Row> ir = roleDetails.getRows("ChangeRoleUserMapping");//No I18N
		while (ir.hasNext()) {
			Row data = ir.next();
			changeIds.add(data.get("CHANGEID"));//No I18N
		}
		return changeIds;

	}

    /**
     * Builds the criterion for changes associated with a user. A null alias defaults to
     * "ChangeDetails", and a null user defaults to the current user. tableAlias must name a table
     * with CHANGEID, TECHNICIANID, CHANGEMANAGERID, INITIATORID, WFSTATUSID and APPR_STATUSID
     * columns.
     */
    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier, String tableAlias, Long userID) throws Exception
    {
        if(tableAlias == null)
        {
            tableAlias = "ChangeDetails";
        }
        if(userID == null)
        {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }
        HashSet changeIds = getChangeIdsSetAssociatedWithUser(userID);
        SelectQueryImpl changeCABSQL = new SelectQueryImpl(Table.getTable("ChangeToCAB"));
        Column changeIdColumn = Column.getColumn("ChangeToCAB", "CHANGEID");
        Column userIdColumn = Column.getColumn("ChangeToCAB", "USERID");
        changeCABSQL.addSelectColumn(changeIdColumn);
        changeCABSQL.addSelectColumn(userIdColumn);
        Criteria userIdCriteria = new Criteria(Column.getColumn("ChangeToCAB", "USERID"), userID, QueryConstants.EQUAL);
        changeCABSQL.setCriteria(userIdCriteria);
        logger.log(Level.FINE, (new StringBuilder()).append("getchangeidsassociatedwithuser():: changecabsql ").append(changeCABSQL).toString());
        DataObject cabDetails = DataAccessUtil.getInstance().get(changeCABSQL);
        Row data;
        // CAB change ids are added to the set returned above. A change reached both ways appears
        // once, because it is a set.
        for(Iterator rowIterator = cabDetails.getRows("ChangeToCAB"); rowIterator.hasNext(); changeIds.add(data.get("CHANGEID")))
        {
            data = (Row)rowIterator.next();
        }

        // The id set combines ids from getChangeIdsSetAssociatedWithUser with every change whose
        // CAB includes the user. Role matches are OR'd in next, so a change qualifies through any
        // one of these routes.
        Criteria listViewCrit = new Criteria(Column.getColumn(tableAlias, "CHANGEID"), changeIds.toArray(), QueryConstants.IN);
        Criteria technicianCrit = new Criteria(Column.getColumn(tableAlias, "TECHNICIANID"), userID, QueryConstants.EQUAL);
        Criteria managerCrit = new Criteria(Column.getColumn(tableAlias, "CHANGEMANAGERID"), userID, QueryConstants.EQUAL);
        Criteria initiatorCrit = new Criteria(Column.getColumn(tableAlias, "INITIATORID"), userID, QueryConstants.EQUAL);
        Criteria roleCrit = technicianCrit.or(managerCrit).or(initiatorCrit);
        // The identifier filters below are added to this combined criterion, so they narrow every
        // route of association, not just the role match.
        listViewCrit = listViewCrit.or(roleCrit);
        // Both status ids are looked up under the "Close" stage, by the names "Completed" and
        // "Canceled".
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        Criteria compCrit = new Criteria(Column.getColumn(tableAlias, "WFSTATUSID"), compID, QueryConstants.NOT_EQUAL);
        Criteria rejectedCrit = new Criteria(Column.getColumn(tableAlias, "WFSTATUSID"), rejectedID, QueryConstants.NOT_EQUAL);
        // The identifier match is exact and case-sensitive. A null or unrecognised identifier
        // returns the association criterion with no status or approval filter.
        if(identifier != null && identifier.equals("MY_UNAPPROVED"))
        {
            Criteria unApprCrit = new Criteria(Column.getColumn(tableAlias, "APPR_STATUSID"), new Long(1L), QueryConstants.EQUAL);
            listViewCrit = listViewCrit.and(unApprCrit).and(compCrit).and(rejectedCrit);
        } else
        if(identifier != null && identifier.equals("MY_APPROVED"))
        {
            Criteria apprCri = new Criteria(Column.getColumn(tableAlias, "APPR_STATUSID"), new Long(2L), QueryConstants.EQUAL);
            listViewCrit = listViewCrit.and(apprCri).and(compCrit).and(rejectedCrit);
        } else
        if(identifier != null && identifier.equals("MY_OPEN"))
        {
            listViewCrit = listViewCrit.and(compCrit).and(rejectedCrit);
        } else
        if(identifier != null && identifier.equals("MY_CLOSED"))
        {
            // MY_CLOSED matches only the Completed status of the Close stage. Canceled changes are
            // left out of it.
            Criteria closeStatusCriteria = new Criteria(Column.getColumn(tableAlias, "WFSTATUSID"), compID, QueryConstants.EQUAL);
            listViewCrit = listViewCrit.and(closeStatusCriteria);
        }
        logger.log(Level.FINE, (new StringBuilder()).append("getchangeidsassociatedwithuser():: identifier").append(identifier).append(" list view crit ").append(listViewCrit).toString());
        return listViewCrit;
    }

    /**
     * A canceled or trashed change's tasks that are still pending are canceled too: they take the
     * status whose internal name is Canceled.
     */
    public void cancelTasksAssociatedToChange(Long changeId) throws Exception
    {
        DataObject statusDO = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Canceled", QueryConstants.EQUAL));
        if(statusDO.isEmpty())
        {
            logger.log(Level.WARNING, "No Canceled status for the tasks of change " + changeId);
            return;
        }
        Object canceledId = statusDO.getFirstValue("StatusDefinition", "STATUSID");
        SelectQuery taskSQL = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
        taskSQL.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        taskSQL.addJoin(new Join("ChangeToTaskDetails", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
        taskSQL.addJoin(new Join("TaskDetails", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN));
        taskSQL.setCriteria(new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), changeId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL)));
        DataObject tasksDO = DataAccessUtil.getInstance().get(taskSQL);
        Iterator tasks = tasksDO.getRows("TaskDetails");
        while(tasks.hasNext())
        {
            Row task = (Row) tasks.next();
            task.set("STATUSID", canceledId);
            tasksDO.updateRow(task);
        }
        DataAccessUtil.getInstance().update(tasksDO);
    }

    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier) throws Exception
    {
        return getCritieriaForChangeIdsAssociatedWithUser(identifier, null, null);
    }

    public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier, String tableAlias) throws Exception
    {
        return getCritieriaForChangeIdsAssociatedWithUser(identifier, tableAlias, null);
    }

    /**
     * Expects a ChangeWF_Definition row for wfId with a non-null ISEMERGENCY value. Any exception
     * is printed and then rethrown to the caller.
     */
    public Boolean isEmergencyWorkflow(Long wfId)
        throws Exception
    {
        try
        {
            logger.log(Level.FINER, (new StringBuilder()).append("isemergencyworkflow() wfid::").append(wfId).toString());
            Criteria crit = new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), wfId, QueryConstants.EQUAL);
            Row wfRow = getWorkflowDO().getRow("ChangeWF_Definition", crit);
            logger.log(Level.FINER, (new StringBuilder()).append("wfrow in default wf name::").append(wfRow).toString());
            if(((Boolean)wfRow.get("ISEMERGENCY")).booleanValue())
            {
                return Boolean.valueOf(true);
            } else
            {
                return Boolean.valueOf(false);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Selects all ChangeTemplate columns sorted by NAME ascending. Callers narrow it with
     * setCriteria, and this query itself never filters out deleted templates.
     */
    public SelectQueryImpl getChTpltSQL()
        throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        sql.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeTemplate", "NAME"), true));
        return sql;
    }

    public DataObject getChTpltDO()
        throws Exception
    {
        List tableNames = new ArrayList();
        tableNames.add("ChangeTemplate");
        // The template DataObject is cached under "CHANGE_TPLT_DO", tied to the ChangeTemplate
        // table. It holds every template, deleted ones included, so lookups on it can return
        // deleted templates.
        DataObject tpltDO = (DataObject)CacheUtil.getFromCache("CHANGE_TPLT_DO", tableNames, true);
        if(tpltDO == null)
        {
            SelectQueryImpl tpltSql = getChTpltSQL();
            tpltDO = DataAccessUtil.getInstance().get(tpltSql);
            CacheUtil.addToCache("CHANGE_TPLT_DO", tpltDO, tableNames);
        }
        logger.log(Level.FINER, (new StringBuilder()).append("getchtpltdo() do::").append(tpltDO).toString());
        return tpltDO;
    }

    /**
     * Returns template id to a map of templateid, name, wfid, isdefault and isemergency, for
     * non-deleted templates. The map keeps insertion order, with the active template last when it
     * had to be added.
     */
    public HashMap<Long, HashMap> getTemplatesFullInfo(Long activeTpltId)
        throws Exception
    {
        try
        {
            logger.log(Level.FINER, (new StringBuilder()).append("gettemplatesfullinfo() activetplt::").append(activeTpltId).toString());
            HashMap innerMap = new HashMap();
            LinkedHashMap<Long, HashMap> outerMap = new LinkedHashMap();
            DataObject doObj = getChTpltDO();
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
            Iterator tpltItr = doObj.getRows("ChangeTemplate", crit);
            boolean isPresent = false;
            do
            {
                if(!tpltItr.hasNext())
                {
                    break;
                }
                Row tpltRow = (Row)tpltItr.next();
                Long templateId = (Long)tpltRow.get("TEMPLATEID");
                if(templateId.equals(activeTpltId))
                {
                    isPresent = true;
                }
                // A fresh inner map is created for each id not yet in the result, so templates
                // never share one map.
                if(outerMap.get(templateId) == null)
                {
                    innerMap = new HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
            } while(true);
            logger.log(Level.FINER, (new StringBuilder()).append("getTemplatesFullInfo():: All Active Templates Details ").append(outerMap).toString());
            // The active template is appended after the loop even when it is deleted, so it is
            // always present in the result. It comes from the uncached-criteria DataObject, which
            // holds deleted rows too, and it must exist in ChangeTemplate.
            if(!isPresent && activeTpltId != null)
            {
                Criteria crit1 = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), activeTpltId, QueryConstants.EQUAL);
                Row tpltRow = doObj.getRow("ChangeTemplate", crit1);
                Long templateId = (Long)tpltRow.get("TEMPLATEID");
                if(outerMap.get(templateId) == null)
                {
                    innerMap = new HashMap();
                }
                innerMap.put("templateid", templateId);
                innerMap.put("name", tpltRow.get("NAME"));
                innerMap.put("wfid", tpltRow.get("WFID"));
                innerMap.put("isdefault", tpltRow.get("ISDEFAULT"));
                innerMap.put("isemergency", tpltRow.get("ISEMERGENCY"));
                outerMap.put(templateId, innerMap);
                logger.log(Level.FINER, (new StringBuilder()).append("getTemplatesFullInfo():: All Active Templates Details with deleted template ").append(outerMap).toString());
            }
            return outerMap;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps every template id to its name, deleted ones included, ordered by id. The map is cached
     * under "ALL_TPLT_MAP".
     */
    public ReadOnlyMap<Long, String> getAllTemplates()
        throws Exception
    {
        try
        {
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ALL_TPLT_MAP", tableNames, true);
            if(data == null)
            {
                SelectQueryImpl sq = getChTpltSQL();
                DataObject doObj = DataAccessUtil.getInstance().get(sq);
                Row tpltRow;
                for(Iterator tpltItr = doObj.getRows("ChangeTemplate"); tpltItr.hasNext(); map.put((Long)tpltRow.get("TEMPLATEID"), (String)tpltRow.get("NAME")))
                {
                    tpltRow = (Row)tpltItr.next();
                }

                data = new ReadOnlyMap<Long, String>(map);
                CacheUtil.addToCache("ALL_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, (new StringBuilder()).append("get all template map::").append(data).toString());
            }
            return data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    public ReadOnlyMap<Long, String> getActiveTemplates(Long tpltID)
        throws Exception
    {
        try
        {
            logger.log(Level.FINER, (new StringBuilder()).append("getActiveTemplates() id::").append(tpltID).toString());
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_TPLT_MAP", tableNames, true);
            if(data == null)
            {
                SelectQueryImpl sql = getChTpltSQL();
                // The cached active map holds only templates whose ISDELETED is false.
                sql.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
                DataObject tpltDO = DataAccessUtil.getInstance().get(sql);
                Row tpltRow;
                for(Iterator tpltItr = tpltDO.getRows("ChangeTemplate"); tpltItr.hasNext(); map.put((Long)tpltRow.get("TEMPLATEID"), (String)tpltRow.get("NAME")))
                {
                    tpltRow = (Row)tpltItr.next();
                }

                data = new ReadOnlyMap<Long, String>(map);
                CacheUtil.addToCache("ACTIVE_TPLT_MAP", data, tableNames);
            }
            // The cached map is copied into a new TreeMap before the requested id is added, so the
            // extra entry goes only into this call's result and the cached active-template map
            // stays unchanged for other callers.
            map = new TreeMap(data);
            // A requested id that is not among the active templates, such as a deleted one the
            // caller still references, is added with its name from the full template map. Every
            // other caller keeps seeing active templates only.
            if(tpltID != null && map.get(tpltID) == null)
            {
                ReadOnlyMap fullMap = getAllTemplates();
                map.put(tpltID, (String)fullMap.get(tpltID));
                data = new ReadOnlyMap<Long, String>(map);
            }
            logger.log(Level.FINER, (new StringBuilder()).append("active template map::").append(data).toString());
            return data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Emergency templates are mapped id to name, deleted ones included. The map is cached under
     * "ALL_EMERGENCY_TPLT_MAP".
     */
    public ReadOnlyMap<Long, String> getAllEmergencyTemplates()
        throws Exception
    {
        try
        {
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ALL_EMERGENCY_TPLT_MAP", tableNames, true);
            if(data == null)
            {
                SelectQueryImpl sq = getChTpltSQL();
                sq.setCriteria(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, QueryConstants.EQUAL));
                DataObject doObj = DataAccessUtil.getInstance().get(sq);
                Row tpltRow;
                for(Iterator tpltItr = doObj.getRows("ChangeTemplate"); tpltItr.hasNext(); map.put((Long)tpltRow.get("TEMPLATEID"), (String)tpltRow.get("NAME")))
                {
                    tpltRow = (Row)tpltItr.next();
                }

                data = new ReadOnlyMap<Long, String>(map);
                CacheUtil.addToCache("ALL_EMERGENCY_TPLT_MAP", data, tableNames);
                logger.log(Level.FINER, (new StringBuilder()).append("get all emergency templates::").append(data).toString());
            }
            return data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    public ReadOnlyMap<Long, String> getActiveEmergencyTemplates(Long tpltID)
        throws Exception
    {
        try
        {
            logger.log(Level.FINER, (new StringBuilder()).append("getactiveemergencytemplates() id::").append(tpltID).toString());
            TreeMap<Long, String> map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("ChangeTemplate");
            ReadOnlyMap<Long, String> data = (ReadOnlyMap)CacheUtil.getFromCache("ACTIVE_EMERGENCY_TPLT_MAP", tableNames, true);
            if(data == null)
            {
                SelectQueryImpl sql = getChTpltSQL();
                // Active emergency templates must be both not deleted and flagged ISEMERGENCY.
                sql.setCriteria((new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, QueryConstants.EQUAL)));
                DataObject tpltDO = DataAccessUtil.getInstance().get(sql);
                Row tpltRow;
                for(Iterator tpltItr = tpltDO.getRows("ChangeTemplate"); tpltItr.hasNext(); map.put((Long)tpltRow.get("TEMPLATEID"), (String)tpltRow.get("NAME")))
                {
                    tpltRow = (Row)tpltItr.next();
                }

                data = new ReadOnlyMap<Long, String>(map);
                CacheUtil.addToCache("ACTIVE_EMERGENCY_TPLT_MAP", data, tableNames);
            }
            // The cached map is copied first, so adding the requested id changes only this call's
            // result, never the cached active emergency map.
            map = new TreeMap(data);
            // A requested id outside the active emergency set is added using its name from all
            // emergency templates, including deleted ones.
            if(tpltID != null && map.get(tpltID) == null)
            {
                ReadOnlyMap fullMap = getAllEmergencyTemplates();
                map.put(tpltID, (String)fullMap.get(tpltID));
                data = new ReadOnlyMap<Long, String>(map);
            }
            logger.log(Level.FINER, (new StringBuilder()).append("get active emergency templates::").append(data).toString());
            return data;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the name of the row that getRow picks among templates with ISDEFAULT true. Deleted
     * templates are included, because the cached DataObject holds them.
     */
    public String getDefaultTemplateName()
        throws Exception
    {
        Criteria defCrit = new Criteria(Column.getColumn("ChangeTemplate", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
        Row row = getChTpltDO().getRow("ChangeTemplate", defCrit);
        String defaultTplt = (String)row.get("NAME");
        return defaultTplt;
    }

    /**
     * Matches NAME exactly against all templates, deleted ones included. The template must exist,
     * because its row is read without a check.
     */
    public Long getTemplateId(String tpltName)
        throws Exception
    {
        logger.log(Level.FINER, (new StringBuilder()).append("gettemplateid() name::").append(tpltName).toString());
        Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tpltName, QueryConstants.EQUAL);
        Row row = getChTpltDO().getRow("ChangeTemplate", crit);
        Long tpltId = (Long)row.get("TEMPLATEID");
        logger.log(Level.FINER, (new StringBuilder()).append("gettemplateid() id::").append(tpltId).toString());
        return tpltId;
    }

    /**
     * Builds the query for one template with its default values, UDF, description, CI, service and
     * change manager rows. All six child tables are joined on TEMPLATEID with the same join type.
     */
    public SelectQuery getChangeTemplateSQL(Object nameOrId)
        throws Exception
    {
        logger.log(Level.FINER, (new StringBuilder()).append("getchangetemplatesql::").append(nameOrId).toString());
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
        Join defFldVals = new Join("ChangeTemplate", "ChangeTplt_DefaultValues", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, Join.LEFT_JOIN);
        Join udfFldVals = new Join("ChangeTemplate", "ChangeTplt_UDF", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, Join.LEFT_JOIN);
        Join descVals = new Join("ChangeTemplate", "ChangeTplt_Desc", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, Join.LEFT_JOIN);
        Join assetVals = new Join("ChangeTemplate", "ChangeTplt_CI", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, Join.LEFT_JOIN);
        Join serviceVals = new Join("ChangeTemplate", "ChangeTplt_Services", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, Join.LEFT_JOIN);
        Join cmVals = new Join("ChangeTemplate", "ChangeTplt_ChangeManager", new String[] {
            "TEMPLATEID"
        }, new String[] {
            "TEMPLATEID"
        }, Join.LEFT_JOIN);
        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        // A numeric value is taken as the template id, anything else as the template name
        try
        {
            // The value's string form is parsed, so 42L and "42" both select template id 42, while
            // "Standard" selects by name. A name made only of digits is therefore looked up as an
            // id.
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tempID, QueryConstants.EQUAL);
        }
        catch(NumberFormatException nfe)
        {
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("ChangeTemplate", "NAME"), tempName, QueryConstants.EQUAL);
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
        sql.addSelectColumn(Column.getColumn("ChangeTplt_CI", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_Services", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeTplt_ChangeManager", "*"));
        logger.log(Level.FINER, (new StringBuilder()).append("getChangetemplatesql() sql::").append(RelationalAPI.getInstance().getSelectSQL(sql)).toString());
        return sql;
    }

    /**
     * A null id gives false. Otherwise the id must be numeric, or new Long throws
     * NumberFormatException, and the template must exist in ChangeTemplate.
     */
    public Boolean isEmergencyTemplate(String templateid)
        throws Exception
    {
        logger.log(Level.FINER, (new StringBuilder()).append("isemergencytemplate() tempid::").append(templateid).toString());
        if(templateid != null)
        {
            Long tpltIdL = new Long(templateid);
            Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), tpltIdL, QueryConstants.EQUAL);
            Row row = getChTpltDO().getRow("ChangeTemplate", crit);
            logger.log(Level.FINER, (new StringBuilder()).append("isemergencytemplate() row::").append(row).toString());
            if(((Boolean)row.get("ISEMERGENCY")).booleanValue())
            {
                return Boolean.valueOf(true);
            }
        }
        return Boolean.valueOf(false);
    }

    /**
     * Deletes each CAB definition by id and writes one system log entry per deleted id. Any
     * exception, including a non-numeric id, is printed and rethrown. Ids after the failing one
     * are not processed.
     */
    public void deleteCAB(String cabIds[])
        throws Exception
    {
        try
        {
            for(int i = 0; i < cabIds.length; i++)
            {
                logger.log(Level.FINER, (new StringBuilder()).append("deletecab() cabid::").append(cabIds[i]).toString());
                Criteria crit = new Criteria(Column.getColumn("CABDefinition", "CABID"), new Long(cabIds[i]), QueryConstants.EQUAL);
                rUtil.delete(crit);
                ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
                String s = (new StringBuilder()).append("CAB Id: ").append(cabIds[i]).append(" deleted").toString();
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.getInstance();
                instance.populateSystemLog("Admin", "CAB", s, "", 2, 3);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

	public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId) throws Exception {

		logger.log(Level.FINER, "getcvmodelforchart() mod::"+mod+" type::"+type+" cri::"+critTime+" siteid::"+siteId);
		// A null mod throws here. Any value other than URGENCY or IMPACT is charted by priority.
		if(!mod.equals("CHANGETYPE")){
			String tableName = "PriorityDefinition";
			String columnName = "PRIORITYNAME";
			String pkCol = "PRIORITYID";
			if(mod.equals("URGENCY")){
				tableName = "UrgencyDefinition";
				columnName = "NAME";
				pkCol = "URGENCYID";
			}
			else if(mod.equals("IMPACT")){
				tableName = "ImpactDefinition";
				columnName = "NAME";
				pkCol = "IMPACTID";
			}
			else{
				mod = "PRIORITY";
			}
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			// Columns outside the GROUP BY are wrapped in MAX so the query stays valid. The column
			// name is reset so the alias reads as the plain column.
			Column col = Column.getColumn("ChangeDetails","CHANGEID").maximum();
			col.setColumnName("CHANGEID");
			col.setColumnAlias("CHANGEID");

			Column colType = Column.getColumn("ChangeDetails",pkCol).maximum();
			colType.setColumnName(pkCol);
			// Both id columns share pkCol, so the table-qualified aliases keep the ChangeDetails
			// and definition values apart in the model.
			colType.setColumnAlias("ChangeDetails."+pkCol);

			Column colorCodePK = Column.getColumn(tableName,pkCol).maximum();
			colorCodePK.setColumnName(pkCol);
			colorCodePK.setColumnAlias(tableName+"."+pkCol);

			sql.addSelectColumn(col);
			if(mod.equals("IMPACT")){
				Column cc = Column.getColumn("ChangeDetails",pkCol).maximum();
				cc.setColumnName(pkCol);
				cc.setColumnAlias("ChangeDetails."+pkCol);
				sql.addSelectColumn(cc);
				sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
				sql.addJoin(new Join("ChangeDetails",tableName,new String[]{pkCol},new String[]{pkCol},Join.LEFT_JOIN));
			}
			else{
				sql.addSelectColumn(colType);
				sql.addGroupByColumn(Column.getColumn("ChangeDetails", pkCol));
				sql.addJoin(new Join("ChangeDetails",tableName,new String[]{pkCol},new String[]{pkCol},Join.LEFT_JOIN));
			}

			sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());

			sql.addSelectColumn(colorCodePK);
			Column col1 = Column.getColumn(tableName,columnName).maximum();
			col1.setColumnName(columnName);
			col1.setColumnAlias(tableName+"."+columnName);
			sql.addSelectColumn(col1);

			Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
			// Changes in the Close stage's Completed status are left out, and only APPR_STATUSID 2
			// is counted.
			Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);

			Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long (2),QueryConstants.EQUAL);
			Criteria siteCri = null;
			// A null siteId is passed as "-2" rather than skipping the site restriction.
			siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId==null?"-2":siteId);
			if(siteCri != null) {
				// critTime must not be null, since the other criteria are chained onto it.
				sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
			}
			else {
				sql.setCriteria(critTime.and(compCri).and(apprCri));
			}

			// At most 100 groups are returned.
			sql.setRange(new Range(0,100));
			CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
			logger.log(Level.FINER, "getcvmodelforchart() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
			return impl;
		}

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col = Column.getColumn("ChangeDetails","CHANGEID").maximum();
		col.setColumnName("CHANGEID");
		col.setColumnAlias("CHANGEID");

		Column colType = Column.getColumn("ChangeDetails","CHANGETYPEID").maximum();
		colType.setColumnName("CHANGETYPEID");
		colType.setColumnAlias("CHANGETYPEID");
		Column colorCode = Column.getColumn("ChangeTypeDefinition","COLORCODE").maximum();
		colorCode.setColumnName("COLORCODE");
		colorCode.setColumnAlias("COLORCODE");

		Column colorCodePK = Column.getColumn("ChangeTypeDefinition","CHANGETYPEID").maximum();
		colorCodePK.setColumnName("CHANGETYPEID");
		// Aliased CTID so it does not collide with the CHANGETYPEID alias from ChangeDetails.
		colorCodePK.setColumnAlias("CTID");

		sql.addSelectColumn(col);
		sql.addSelectColumn(colType);

		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID").count());
		sql.addGroupByColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));

		sql.addSelectColumn(colorCode);
		sql.addSelectColumn(colorCodePK);
		sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition",new String[]{"CHANGETYPEID"},new String[]{"CHANGETYPEID"},Join.LEFT_JOIN));

		Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
		Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);

		Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long (2),QueryConstants.EQUAL);
		Criteria siteCri = null;
		siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId==null?"-2":siteId);
		if(siteCri != null) {
			sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
		}
		else {
			sql.setCriteria(critTime.and(compCri).and(apprCri));
		}

		sql.setRange(new Range(0,100));
		CVTableModelImpl impl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
		logger.log(Level.FINER, "getcvmodelforchart() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
		return impl;
	}

	/**
	 * Same counts per change type as the CHANGETYPE chart, but without MAX wrappers. A null siteId
	 * here means no site restriction.
	 */
	public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception {

		logger.log(Level.FINER, "getcvmodelforchangetypechart() cri::"+critTime+" siteid::"+siteId);

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		Column col = Column.getColumn("ChangeDetails","CHANGEID");
		Column colType = Column.getColumn("ChangeDetails","CHANGETYPEID");
		Column colorCode = Column.getColumn("ChangeTypeDefinition","COLORCODE");
		Column colorCodePK = Column.getColumn("ChangeTypeDefinition","CHANGETYPEID");
		sql.addSelectColumn(col);
		sql.addSelectColumn(colType);
		sql.addSelectColumn(col.count());
		sql.addGroupByColumn(colType);
		sql.addSelectColumn(colorCode);
		sql.addSelectColumn(colorCodePK);
		sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition",new String[]{"CHANGETYPEID"},new String[]{"CHANGETYPEID"},Join.LEFT_JOIN));

		Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
		Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);
		Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long (2),QueryConstants.EQUAL);
		Criteria siteCri = null;
		if(siteId != null) {
			siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteId);
		}
		if(siteCri != null) {
			sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
		}
		else {
			sql.setCriteria(critTime.and(compCri).and(apprCri));
		}

		sql.setRange(new Range(0,100));
		logger.log(Level.FINER, "getcvmodelforchangetypechart() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
		return(CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
	}

	/**
	 * Defaults to the ADD operation.
	 */
	public DataObject addChange(HashMap bfKeyVals, String realPath) throws Exception {
		return addChange(bfKeyVals,realPath,"ADD");
	}

	/**
	 * Any operation other than COPY, including null, is recorded as a CREATE with inline images
	 * rewritten in the description.
	 */
	public DataObject addChange(HashMap bfKeyVals, String realPath, String operation) throws Exception {

		logger.log(Level.FINER, "addchange() keyval::"+bfKeyVals+" realpath::"+realPath);

		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		DataObject changeDO = rUtil.constructDataObject();
		Row changeRow = new Row("ChangeDetails");
		changeRow.set("TITLE", bfKeyVals.get("TITLE"));

		String reqId = (String) bfKeyVals.get("INITIATORID");
		String reqName = (String) bfKeyVals.get("reqName");
		
		boolean userEmpty = false;
		// The requester counts as absent only when both the id and the name are null or empty. A
		// name with no id still goes through the user lookup.
		if(reqId == null && (reqName == null || reqName.equals("")) || ((reqId!=null && reqId.equals("")) && (reqName == null || reqName.equals("")))) {
			userEmpty = true;
		}
		
	    if(!userEmpty) {
	    	Long rId  = null;
	    	if(reqId != null && !reqId.equals("")) {
	            rId = new Long(reqId);
	        }
	        // With a name but no id, the lookup is seeded with the current user's id.
	        if(rId == null) {
	            rId = userId;
	        }
	        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
	            String siteIdStr = (String) bfKeyVals.get("SITEID");
	            Long siteIdL = null;
	            if(siteIdStr != null) {
	                siteIdL = new Long(siteIdStr);
	            }
	            reqId = woUtil.checkForUser(rId,reqName,siteIdL);
	        }
	        else {
	            reqId = woUtil.checkForUser(rId, reqName);
	        }
	        // If checkForUser returns null, INITIATORID stays unset rather than failing the add.
	        if (reqId != null) {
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
		// A missing stage, or the value "-1", starts the change in the Submission stage.
		if(bfKeyVals.get("WFSTAGEID") == null || bfKeyVals.get("WFSTAGEID").equals("-1")) {
			changeRow.set("WFSTAGEID",ChangeAdminUtil.getInstance().getStageId("Submission"));
		}
		else {
			setValueToRow(changeRow,bfKeyVals,"WFSTAGEID","-1","Long");
		}
		setValueToRow(changeRow,bfKeyVals,"WFSTATUSID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"REASONFORCHANGEID","-1","Long");
        setValueToRow(changeRow,bfKeyVals,"CHANGEMANAGERID","-1","Long");
		setValueToRow(changeRow,bfKeyVals,"ISRETROSPECTIVE","-1","Boolean");

		// ISEMERGENCY is always written: true only for an emergency template, false otherwise.
		if(bfKeyVals.get("TEMPLATEID") != null && chgTpltUtil.isEmergencyTemplate((String) bfKeyVals.get("TEMPLATEID"))){
			changeRow.set("ISEMERGENCY",Boolean.TRUE);
		}
		else{
			changeRow.set("ISEMERGENCY",Boolean.FALSE);
		}

		Row resRow = new Row("ChangeResolution");
		// Child rows take CHANGEID from changeRow before the add, so they must be built from this
		// same row.
		resRow.set("CHANGEID", changeRow.get("CHANGEID"));
		if(bfKeyVals.get("IMPACTDESC") != null && !bfKeyVals.get("IMPACTDESC").equals("")){
			resRow.set("IMPACTDESC", bfKeyVals.get("IMPACTDESC"));
			resRow.set("IMPACTDESC_ON", new Long(System.currentTimeMillis()));
			resRow.set("IMPACTDESC_BY", HdServiceDeskUtil.getInstance().getUserId());
		}

		if(bfKeyVals.get("SERVICEID") != null) {
			String[] services = (String[])bfKeyVals.get("SERVICEID");
			for(int cnt =0; cnt < services.length; cnt++) {
				Row serRow = new Row("ChangeToService");
				serRow.set("CHANGEID", changeRow.get("CHANGEID"));
				serRow.set("SERVICEID", new Long (services[cnt]));
				changeDO.addRow(serRow);
			}
		}
		if(bfKeyVals.get("ASSETID") != null)
		{
			String[] assets = (String[])bfKeyVals.get("ASSETID");

			// Ids that are not assets are logged and skipped, not rejected. A non-numeric id
			// throws NumberFormatException.
			for(int cnt =0; cnt < assets.length; cnt++) {
				Long ciid = new Long(assets[cnt]);
				CMDBUtil cmdbUtil = CMDBUtil.getInstance();
				if(!cmdbUtil.isAsset(cmdbUtil.getCITypeId(ciid)))
				{
					logger.log(Level.SEVERE, "Vulnerablity spotted. Attempt to add non-asset component as asset");
				}
				else
				{
					Row assetRow = new Row("ChangeToCI");
					assetRow.set("CHANGEID", changeRow.get("CHANGEID"));
					assetRow.set("CIID", new Long (assets[cnt]));
					changeDO.addRow(assetRow);
				}
			}
		}

		// WFSTATUSID is required: a missing key throws here. Only the completed or canceled status
		// counts as closing.
		Long statusId = new Long(bfKeyVals.get("WFSTATUSID").toString());
		Long compId = ChangeAdminUtil.getInstance().completedID;
		Long cancId = ChangeAdminUtil.getInstance().canceledID;
		Boolean itsClosing = (statusId.equals(compId) || statusId.equals(cancId));
		Long compTimeL = null;
		String schStartTime = (String) bfKeyVals.get("SCHEDULEDSTARTTIME");
		String schEndTime = (String) bfKeyVals.get("SCHEDULEDENDTIME");
		String compTime = (String) bfKeyVals.get("COMPLETEDTIME");
		if(schStartTime != null && !(schStartTime.equals(""))){
		  long crTime = DateTime.dateInLong(schStartTime);
		  changeRow.set("SCHEDULEDSTARTTIME",  new Long(crTime));
		}
		if(schEndTime != null && !(schEndTime.equals(""))){
		  long crTime = DateTime.dateInLong(schEndTime);
		  changeRow.set("SCHEDULEDENDTIME",  new Long(crTime));
		}
		// An explicit completed time wins. Otherwise a closing change is stamped with the current
		// time.
		if(compTime != null && !(compTime.equals(""))){
		  compTimeL = DateTime.dateInLong(compTime);
		  changeRow.set("COMPLETEDTIME",  compTimeL);
		}
		else if(itsClosing) {
		  compTimeL = System.currentTimeMillis();
		  changeRow.set("COMPLETEDTIME",  compTimeL);
		  logger.log(Level.FINE, "addChange(): status is getting closed.. updating the completed time: ");
		}

		pcUtil.addUDFFields("Change_Fields","CHANGEID",changeRow.get("CHANGEID"),bfKeyVals,changeDO);
		changeRow.set("CREATEDTIME", System.currentTimeMillis());

		String fullDesc = (String) bfKeyVals.get("FULL_DESCRIPTION");
		Row descRow = new Row("ChangeToDescription");
		// A COPY gets its description only after the add, since getModifiedDesc needs the new
		// CHANGEID; every other operation stores the description with the first add.
		if((operation != null) && !(operation.equals("COPY"))){
			fullDesc = pcUtil.getModifiedDescription(fullDesc);
			// The short DESCRIPTION column holds at most 245 characters of the de-HTMLed text.
			// FULL_DESCRIPTION keeps the whole text.
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc,245);
			changeRow.set("DESCRIPTION", trimmedDesc);
			changeDO.addRow(changeRow);
			descRow.set("CHANGEID", changeRow.get("CHANGEID"));
			descRow.set("FULL_DESCRIPTION", fullDesc);
			changeDO.addRow(descRow);
		}
		else {
			changeDO.addRow(changeRow);
		}
		changeDO.addRow(resRow);

		// Read before the add, so the comment is used after the change is saved.
		String stComment = (String) bfKeyVals.get("STATUSCOMMENTS");
		ChangeManagementUtil.getInstance().updateApprovalDetails(changeDO,changeRow,false);
        changeDO = rUtil.add(changeDO);

		Long changeID = (Long) changeDO.getFirstValue("ChangeDetails","CHANGEID");
		Row historyRow = null;
		Object hisId = null;
		// OLDCHANGEID must be a non-null Long in the map for COPY, or the cast or toString fails.
		if((operation != null) && (operation.equals("COPY"))){
			fullDesc = ChangeManagementUtil.getInstance().getModifiedDesc(fullDesc,"Change",changeID,(Long)bfKeyVals.get("OLDCHANGEID"));
			String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc,245);
			changeRow.set("DESCRIPTION", trimmedDesc);
			changeDO.updateRow(changeRow);
			descRow.set("CHANGEID", changeRow.get("CHANGEID"));
			descRow.set("FULL_DESCRIPTION", fullDesc);
			changeDO.addRow(descRow);

			// A COPY history also records the CHANGEID change from the source change to the new
			// one.
			historyRow = pcUtil.createHistoryRow(changeID,userId,"COPY","Change");
			changeDO.addRow(historyRow);
			changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "ChangeDetails", "", "", "Change"));

			Long oldChangeId = (Long) bfKeyVals.get("OLDCHANGEID");
            hisId = historyRow.get("HISTORYID");
			changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"CHANGEID", oldChangeId.toString(), changeID.toString(),"Change"));

		}

		else{
			historyRow = pcUtil.createHistoryRow(changeID,userId,"CREATE","Change");
			changeDO.addRow(historyRow);
			changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "ChangeDetails", "", "", "Change"));
			hisId = historyRow.get("HISTORYID");
			String[] images = null;
			Object img = bfKeyVals.get("INLINEIMAGES");
			// INLINEIMAGES may be a single String or a String[], so it is turned into an array
			// before the image URLs are rewritten.
			if(img instanceof String)
			{
				 images = new String[1];
				 images[0] = (String) img;
			}
			else
			{
				 images = (String[]) img;
			}
			fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData(fullDesc,
			changeRow.get("CHANGEID"),
			images,
			(String) bfKeyVals.get("MOD_IND"),
			(String) null,
			realPath);
			descRow.set("FULL_DESCRIPTION", fullDesc);
			// descRow was added before the first add, so it is updated here, not added again.
			changeDO.updateRow(descRow);
		}

		Long sgId = (Long) changeRow.get("WFSTAGEID");
		if(sgId != null) {
			changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "WFSTAGEID", "", sgId.toString(), "Change"));
		}
		Long stId = (Long) changeRow.get("WFSTATUSID");
		if(stId != null) {
			changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "WFSTATUSID", "", stId.toString(), "Change"));
		}

		// compTimeL is never null here: a closing change gets either the supplied COMPLETEDTIME or
		// the current time.
		if(itsClosing) {
			changeDO.addRow(pcUtil.createHistoryDiffRow(hisId, "COMPLETEDTIME", "", compTimeL.toString(), "Change"));
		}


		// The second write saves the history rows and any COPY description. SLA is then applied to
		// the saved object.
		changeDO = rUtil.update(changeDO);
		changeDO = ChangeManagementUtil.getInstance().applySLAForChange(changeDO,true,true,true,true,null);

		Row chgR = changeDO.getRow("ChangeDetails");
		Long chId = (Long) chgR.get("CHANGEID");
		Long stageID = (Long) chgR.get("WFSTAGEID");
		Long statusID = (Long) chgR.get("WFSTATUSID");
		// Status comments are written only when the change id, stage, status and user are all
		// known.
		if(chId != null & stageID != null & statusID != null & userId != null)
		{
			String chIdS = chId.toString();
			String stageIDS = stageID.toString();
			String statusIDS = statusID.toString();
			String userIdS = userId.toString();
			ChangeManagementUtil.getInstance().updateChangeStatusComments(chIdS,stageIDS,statusIDS,userIdS,stComment);
		}
		logger.log(Level.FINER, "addchange() do::"+changeDO);

		return changeDO;
	}

    public void setValueToRow(Row row,HashMap<String, String> keyVals,String colName,String comp,String type) throws Exception
    {
        logger.log(Level.FINER,"setvaluetorow() row::"+row+" keyval::"+keyVals+"colname::"+colName+"comp::"+comp+"type::"+type);
        String value = keyVals.get(colName);
        // A value equal to comp, or "0", leaves the column untouched. For example, with comp "-1"
        // a value of "-1" sets nothing for non-Boolean types.
        if(value!=null && !value.equals(comp) && !value.equals("0"))
        {
            Object val = value;
            if(type.equals("Integer"))
            {
                val = new Integer(value);
            }
            else if(type.equals("Long") && value!= null && !value.equals("0") && !value.equals("-1"))
            {
                val = new Long(value);
            }
            row.set(colName, val);
        }
        // Boolean columns are always written, and this overrides any string set above.
        // Boolean.valueOf is true only for "true" in any case, so "TRUE" gives TRUE, while null,
        // "yes" or "1" give FALSE.
        if(type.equals("Boolean"))
        {
            if(value!=null && !Boolean.valueOf(value).equals(false))
            {
                row.set(colName, Boolean.TRUE);
            }
            else
            {
                row.set(colName, Boolean.FALSE);
            }
        }
    }

    public ArrayList getSubmittedUserList(Long itemId,String notifyTo) throws Exception
    {
        logger.log(Level.FINER,"getsubmitteduserlist() itemid::"+itemId+"notifyto::"+notifyTo);
        Criteria crit = new Criteria(Column.getColumn("ChangeToCAB","CHANGEID"),new Long(itemId.longValue()),QueryConstants.EQUAL);
        ArrayList list = new ArrayList(); 
        if(notifyTo!=null && !notifyTo.equals(""))
        {
            String[] notify = notifyTo.split(",");
            Long[] selectedIds =new Long[notify.length];
            for(int i=0;i<notify.length;i++)
            {
                // Empty tokens, as in "5,,7", leave a null slot in selectedIds. A non-numeric
                // token throws NumberFormatException.
                if(!notify[i].equals(""))
                selectedIds[i] = Long.parseLong(notify[i]);
            }
            // Narrows the CAB rows of the change to the user IDs listed in notifyTo. A null or
            // empty notifyTo returns every CAB member.
            crit = crit.and(new Criteria(Column.getColumn("ChangeToCAB","USERID"),selectedIds,QueryConstants.IN));
        }
        SelectQueryImpl sql = getChangeCABSql();
        sql.setCriteria(crit);
        DataObject currentList = DataAccessUtil.getInstance().get(sql);
        Iterator users = currentList.getRows("ChangeToCAB");
        while(users.hasNext())
        {
            Row row = (Row) users.next();
            // IDs are returned as strings, not Longs.
            list.add(row.get("USERID").toString());
        }
        logger.log(Level.FINER,"getsubmitteduserlist() list::"+list);
        return list;
    }

    public SelectQueryImpl getChangeCABSql() throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeToCAB"));
        sql.addSelectColumn(Column.getColumn("ChangeToCAB","*"));
        return sql;
    }

    public DataObject getChangeCAB(Long changeId) throws Exception
    {
        logger.log(Level.FINER,"getchangecab() changeid::"+changeId);
        SelectQueryImpl sql = getChangeCABSql();
        sql.setCriteria(new Criteria(Column.getColumn("ChangeToCAB","CHANGEID"),changeId,QueryConstants.EQUAL));
        DataObject currentList = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINER,"getchangecab() do::"+currentList);
        return currentList;
    }

    public void updateChangeCAB(Long changeId,ArrayList<String> updateList,Long loginUserID) throws Exception
    {
        logger.log(Level.FINER,"updatechangecab() changeid::"+changeId+" list::"+updateList+" uid::"+loginUserID);
        DataObject currentList = rUtil.constructDataObject();
        Row historyRow = null;
        for(Iterator<String> ir = updateList.iterator(); ir.hasNext();)
        {
            String userId = ir.next();
            Long userIdL = new Long(userId);
            Row row = new Row("ChangeToCAB");
            row.set("CHANGEID", changeId);
            row.set("USERID", userIdL);
            currentList.addRow(row);
            
            //Creating History
            if(historyRow == null)
            {
                historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeId.longValue()),loginUserID ,"ADD","Change");
                currentList.addRow(historyRow);
            }
            // Each diff row points at the shared HISTORYID. It records an empty old value and the
            // added user ID as the new value.
            Object hisId = historyRow.get("HISTORYID");
            currentList.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", userId, "Change"));
        }
        logger.log(Level.FINER,"updatechangecab() currentlist::"+currentList);
        currentList = rUtil.update(currentList);
    }

    public DataObject getCmCoCrDO(Long changeId) throws Exception
    {
        logger.log(Level.FINER,"getcmcocrdo() changeid::"+changeId);
        ChangeManagementUtil.getInstance();
        HashMap hMapLcl = ChangeManagementUtil.thLocalRef.get();
        // A DataObject already held in the thread-local under "ChangeDetailsFull" is returned
        // as-is and the query is skipped. A freshly fetched result is not stored back.
        DataObject dObj = (hMapLcl != null) ? (DataObject) hMapLcl.get("ChangeDetailsFull") : null;
        logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetailsFull' from Thread Local:: "+ dObj);
        if(dObj==null)
        {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));

            // One join per role column, under the aliases ChangeOwner, ChangeRequester and
            // ChangeManager, so the three user lookups stay apart.
            pcUtil.addAaaUserToSQL(sq, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
            pcUtil.addAaaUserToSQL(sq, "INITIATORID", "ChangeDetails", "ChangeRequester");
            pcUtil.addAaaUserToSQL(sq, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
                        
            Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),new Long(changeId.longValue()),QueryConstants.EQUAL);
            sq.setCriteria(crit);

            dObj = DataAccessUtil.getInstance().get(sq);
            logger.log(Level.FINE, "getCmCoCrDO() 'ChangeDetails-CMCRCO' fetched:: "+dObj);
        }
        return dObj;
    }

    public DataObject getChangeRoleUserMappingDO(Long changeId) throws Exception
    {
        logger.log(Level.FINER,"getchangeroelusermappingdo() changeid::"+changeId);
        SelectQueryImpl sq = getChangeRoleUserMappingSQL();
        sq.setCriteria(new Criteria(Column.getColumn("ChangeRoleUserMapping","CHANGEID"),new Long(changeId.longValue()),QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINER,"getchangeroleusermappingdo() dobj::"+dObj);
        return dObj;
    }

    /**
     * Returns the user IDs, not role IDs, mapped to the change under any of the given role names.
     * The filter runs in memory on the fetched rows. The set collapses a user who holds several of
     * the roles.
     */
    public HashSet<Long> getFilteredRoleIDs(Long changeId,ArrayList<String> roles) throws Exception
    {
        logger.log(Level.INFO, "getfilteredroleids() criteria to appled for roles ::" +roles);
        ArrayList<Long> roleIds = new ArrayList<Long>();
        for(int i=0;i<roles.size();i++){
            Long roleId = ChangeAdminUtil.getInstance().getRoleID(roles.get(i));
            roleIds.add(roleId);
        }
        
        HashSet<Long> userIds = new HashSet<Long>();
        DataObject dObj = getChangeRoleUserMappingDO(changeId);
        Criteria crit = new Criteria(Column.getColumn("ChangeRoleUserMapping","ROLEID"), roleIds.toArray(),QueryConstants.IN);
        Iterator roleItr = dObj.getRows("ChangeRoleUserMapping", crit);
        while (roleItr.hasNext()) {
            Row useridRow = (Row) roleItr.next();
            userIds.add((Long) useridRow.get("USERID"));
        }
        logger.log(Level.INFO, "getfilteredroleids() - User Ids for the above given roles::" +userIds);
        return userIds;
    }

    public void deleteNonLoginKeys(Long changeId,ArrayList usersToBeDeleted) throws Exception
    {
        logger.log(Level.FINER,"deletenonloginkeys() changeid::"+changeId+" userstobedeleted::"+usersToBeDeleted);
        Criteria delCrit = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeId, QueryConstants.EQUAL);
        // Only keys of this change that belong to the listed users are deleted.
        Criteria delCrit1 = delCrit.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), usersToBeDeleted.toArray(), QueryConstants.IN));
        logger.log(Level.FINER,"deletenontloginkeys() cri::"+delCrit1);
        rUtil.delete(delCrit1);
    }

    public void saveCmCoCrValues(Long changeId, Long nCmId, Long nCrId, Long nTechId) throws Exception
    {
        logger.log(Level.FINER,"savecmcocrvalues() changeid::"+changeId+" ncmid::"+nCmId+" nCrId::"+nCrId+" nTechid::"+nTechId);
        UpdateQuery upQ = new UpdateQueryImpl("ChangeDetails");
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
        
        upQ.setCriteria(crit);
        
        // All three role columns of the change row are written in a single update statement.
        upQ.setUpdateColumn("CHANGEMANAGERID", nCmId);
        upQ.setUpdateColumn("INITIATORID", nCrId);
        upQ.setUpdateColumn("TECHNICIANID", nTechId);

        
        rUtil.update(upQ);
    }

    public SelectQueryImpl getRolesToNotifySQL() throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RolesToNotify"));
        sql.addSelectColumn(Column.getColumn("RolesToNotify","*"));
        return sql;
    }

    public ReadOnlyMap<Long,String> getStatusToRolesModel() throws Exception
    {
        ArrayList tableNames = new ArrayList();
        tableNames.add("RolesToNotify");
        HashMap<Long, String> hash = new HashMap<Long, String>();
        // The map is cached under "ROLESTONOTIFY_MAP" against the RolesToNotify table. It is
        // rebuilt from the table only on a cache miss.
        ReadOnlyMap<Long,String> stToRoles = (ReadOnlyMap)CacheUtil.getFromCache("ROLESTONOTIFY_MAP",tableNames,true);
        if(stToRoles==null)
        {
            SelectQueryImpl sql =getRolesToNotifySQL();
            DataObject rolesDO = DataAccessUtil.getInstance().get(sql);
            Iterator itr = rolesDO.getRows("RolesToNotify");
            while(itr.hasNext())
            {
                Row catRow = (Row) itr.next();
                Long stid = (Long) catRow.get("STATUSID");
                String roleid = catRow.get("ROLEID").toString();
                // Several rows for one status are joined into one comma-separated string in row
                // order. For example, status 3 with roles 10 and 12 gives "10,12".
                if(hash.get(stid)!=null)
                {
                        roleid = hash.get(stid)+","+roleid;
                        hash.put(stid, roleid);
                        continue;
                }
                hash.put(stid, roleid);
            }
            // It is wrapped read-only before caching because the same instance is handed to every
            // caller.
            stToRoles = new ReadOnlyMap<Long,String>(hash);
            CacheUtil.addToCache("ROLESTONOTIFY_MAP", stToRoles, tableNames);
        }
        logger.log(Level.FINER,"getstatustorolesmodel() map::"+stToRoles);
        return stToRoles;
    }
   
    public HashMap getUnapprovedChangesforGV(Criteria critTime,Long siteID) throws Exception
    {
        logger.log(Level.FINER,"getunapprovedchangesforGV() cri::"+critTime+" siteid::"+siteID);
        // LinkedHashMap keeps the query's CREATEDTIME order for the caller. The result holds at
        // most 100 entries because of the range set below.
        HashMap innerMap = new LinkedHashMap();
        HashMap outerMap = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "*");
        Column col1 = Column.getColumn("ChangeTypeDefinition", "*");
        sql.addSelectColumn(col);
        sql.addSelectColumn(col1);
        sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition", new String[] {"CHANGETYPEID"}, new String[] {"CHANGETYPEID"},Join.LEFT_JOIN));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
        Long rejID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
        // Both closing statuses are excluded, so only changes that are neither Completed nor
        // Canceled under the Close stage are returned.
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);
        Criteria compCri1 = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),rejID,QueryConstants.NOT_EQUAL);
        compCri = compCri.and(compCri1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long(1),QueryConstants.EQUAL);
        Criteria siteCri =null;
        // A null siteID is passed on as "-2". When no site or group restriction comes back, only
        // the status and approval filters apply.
        siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID==null?"-2":siteID.toString());
        if(critTime!=null)
            compCri = critTime.and(compCri);
        if(siteCri!=null)
        {sql.setCriteria(compCri.and(apprCri).and(siteCri));}
        else
            sql.setCriteria(compCri.and(apprCri));
        // Newest changes come first, so the 100-row range keeps the most recent ones.
        sql.addSortColumn(new SortColumn(Column.getColumn("ChangeDetails","CREATEDTIME"),false));
        sql.setRange(new Range(0,100));
        logger.log(Level.FINER,"getunapprovedchangesforGV()::"+RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = daob.getRows("ChangeDetails");
        while(iter.hasNext())
        {
            Row change = (Row) iter.next();
            String changeId = change.get("CHANGEID").toString();
            String title = change.get("TITLE").toString();
            String colorCode = "";
            String typeName = "";
            // This if governs only the next line. The lookups and puts below run for every row, so
            // a repeated CHANGEID overwrites its entry.
            if(outerMap.get(changeId)==null)
                innerMap = new HashMap();
                Long changeTypeId = (Long) change.get("CHANGETYPEID");
                if(changeTypeId!=null)
                {
                    Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition","CHANGETYPEID"),changeTypeId,QueryConstants.EQUAL);
                    Row ctRow = daob.getRow("ChangeTypeDefinition", cr);
                    colorCode = ctRow.get("COLORCODE").toString();
                    typeName = ctRow.get("NAME").toString();
                }
                innerMap.put("title", title);
                innerMap.put("typeid", changeTypeId);
                innerMap.put("colorcode",colorCode);
                innerMap.put("typename",typeName);
                outerMap.put(changeId,innerMap);
                logger.log(Level.FINER,"getunapprovedchangesforgv() map::"+outerMap);
            }
            return outerMap;
    }

    public HashMap<Long,HashMap> getApprovedChangesForGV(Criteria critTime,Long siteID) throws Exception
    {
        logger.log(Level.FINER,"getapprovedchangesforGV() crit::"+critTime+" siteid::"+siteID);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Column col = Column.getColumn("ChangeDetails", "*");
        Column col1 = Column.getColumn("ChangeTypeDefinition", "*");
        sql.addSelectColumn(col);
        sql.addSelectColumn(col1);
        sql.addJoin(new Join("ChangeDetails","ChangeTypeDefinition", new String[] {"CHANGETYPEID"}, new String[] {"CHANGETYPEID"},Join.LEFT_JOIN));
        Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
        Long rejID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
        Criteria compCri = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID,QueryConstants.NOT_EQUAL);
        Criteria compCri1 = new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),rejID,QueryConstants.NOT_EQUAL);
        compCri = compCri.and(compCri1);
        Criteria apprCri = new Criteria(Column.getColumn("ChangeDetails","APPR_STATUSID"),new Long(2),QueryConstants.EQUAL);
        Criteria siteCri = null;
        siteCri = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange(siteID==null?"-2":siteID.toString());
        // critTime is always ANDed first, so it must not be null here.
        if(siteCri!=null)
            sql.setCriteria(critTime.and(compCri).and(apprCri).and(siteCri));
        else
            sql.setCriteria(critTime.and(compCri).and(apprCri));
        sql.setRange(new Range(0,100));
        logger.log(Level.FINE,"getapprovedchangesforGV() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        logger.log(Level.FINE,"getapprovedchangesforGV() dataobject::"+daob);
        // This is a plain HashMap keyed by CHANGEID, so the caller gets no row order.
        HashMap<Long,HashMap> data = new HashMap();
        Iterator iter = daob.getRows("ChangeDetails");
        while(iter.hasNext())
        {
            Row change = (Row) iter.next();
            HashMap chData = new HashMap();
            data.put((Long) change.get("CHANGEID"),chData);
            Long changeTypeId = (Long) change.get("CHANGETYPEID");
            chData.put("CHANGEID", change.get("CHANGEID"));
            chData.put("CHANGETYPEID", changeTypeId);
            chData.put("TITLE", change.get("TITLE"));
            // COLORCODE and NAME are added only when the change has a type. Callers must allow for
            // them being absent.
            if(changeTypeId!=null)
            {
                Criteria cr = new Criteria(Column.getColumn("ChangeTypeDefinition","CHANGETYPEID"),changeTypeId,QueryConstants.EQUAL);
                Row ctRow = daob.getRow("ChangeTypeDefinition", cr);
                chData.put("COLORCODE", ctRow.get("COLORCODE"));
                chData.put("NAME", ctRow.get("NAME"));
            }
        }
        logger.log(Level.FINER,"getapprovedchangesforgv() data::"+data);
        return data;
    }

    public String getUserKeyForGivenChange(Long userId, Long changeId) throws Exception
    {
        logger.log(Level.FINER,"getuserkeyforgivenchange() userid::"+userId+" changeid::"+changeId);
        String key = null;
        SelectQuery sql = new SelectQueryImpl( new Table("Change_NonLoginKeys"));
        sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
        Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"),changeId,QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"),userId,QueryConstants.EQUAL));
        sql.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // Only the first matching key row is read. With no row the method returns null.
        Row row = dObj.getRow("Change_NonLoginKeys");
        if(row!=null)
        {
            key = (String) row.get("AUTHKEY");
        }
        logger.log(Level.FINER,"getuserkeyforgivenchange() key::"+key);
        return key;
    }
    
    public SelectQueryImpl getChangeRoleUserMappingSQL() throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeRoleUserMapping"));
        sql.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "*"));
        return sql;
    }
    
    public ArrayList getChangeRoleIDsOfUser(String userid , String changeid) throws Exception
    {
        logger.log(Level.FINER,"getchangeroleidsofuser() userid::"+userid+" changeid::"+changeid);
        // Roles are cached per user and change in the thread-local, so the query below runs once
        // per pair on a thread.
        List roleList = ChangeManagementUtil.getInstance().getUsersRoleFromThreadLocal(userid, changeid);
        if(roleList==null)
        {
            ArrayList roleArr= new ArrayList();
            // Both IDs must parse as numbers, otherwise NumberFormatException is thrown before any
            // query.
            Long useridL = new Long(userid);
            Long changeidL = new Long(changeid);
            Criteria cri = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"),useridL,QueryConstants.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"),changeidL,QueryConstants.EQUAL));
            SelectQueryImpl sql = getChangeRoleUserMappingSQL();
            sql.setCriteria(cri);
            DataObject dobj = DataAccessUtil.getInstance().get(sql);
            Iterator itr = dobj.getRows("ChangeRoleUserMapping");
            while(itr.hasNext())
            {
               Row row = (Row) itr.next();
               Long roleid = (Long) row.get("ROLEID");
               roleArr.add(roleid);
            }
            logger.log(Level.FINER,"getchangeroleidsofuser() arraylist::"+roleArr);
            // The cached list is unmodifiable. The method returns a fresh copy so callers can
            // change it without touching the cache.
            roleList = Collections.unmodifiableList(roleArr);
            ChangeManagementUtil.getInstance().setUsersRolesInThreadLocal(userid, changeid, roleList);
        }
        return new ArrayList(roleList);
    }
	

	public HashMap<Long,ArrayList> getGivenChangeRoles(Long changeId) throws Exception{
		logger.log(Level.FINER,"getgivenchangeroles() changeid::"+changeId);
		Connection con = null;
		HashMap<Long,ArrayList> idVsUsers = new HashMap<Long,ArrayList>();
		try {
						
			SelectQueryImpl sq = getChangeRoleUserMappingSQL();
			String[] col1 = {"USERID"};
			String[] col2 = {"USER_ID"};
			sq.addJoin(new Join("ChangeRoleUserMapping","AaaUser",col1,col2,Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaUser","AaaUserContactInfo",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("ChangeRoleUserMapping","*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
			Criteria crit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), new Long(changeId), QueryConstants.EQUAL);
			sq.setCriteria(crit);
			// Rows come sorted by ROLEID, but the result is a HashMap, so only the order of users
			// within each role reflects the query.
			SortColumn sortBy = new SortColumn(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), true);
			sq.addSortColumn(sortBy);
			
			con = relApi.getConnection();
			DataSet vals = relApi.executeQuery(sq,con);
			// Each role maps to a list of users. Each user is a three-element list of userId,
			// FIRST_NAME and EMAILID. An empty email is stored as null, so callers only need a
			// null check. A change with no mappings yields an empty map.
			while(vals.next()){
				Long roleId = (Long)vals.getValue("ROLEID");
				ArrayList<ArrayList> usersArr = null;
				usersArr = idVsUsers.get(roleId);
				if(usersArr == null){
					usersArr = new ArrayList<ArrayList>();
					idVsUsers.put(roleId,usersArr);
				}	
				Long userId = (Long)vals.getValue("USER_ID");
				String name = (String)vals.getValue("FIRST_NAME");
				String emailID = (String)vals.getValue("EMAILID");
				if("".equals(emailID))emailID=null;
				ArrayList user = new ArrayList(3);
				user.add(userId);
				user.add(name);
				user.add(emailID);				
				usersArr.add(user);
			}vals.close();
		} finally {
			if(con != null){
				con.close();
			}
		}
		logger.log(Level.FINER,"getgivenchangeroles() idvsusers::"+idVsUsers);
		return idVsUsers;
	}
	
		
	/**
	 * Both ids are parsed with new Long, so a null or non-numeric string throws
	 * NumberFormatException before any query runs.
	 */
	public DataObject checkUserAsChangeCAB(String userid,String changeid) throws Exception
	{
		logger.log(Level.FINER,"checkuseraschangecab() userid::"+userid+"changeid::"+changeid);
		Long useridL=new Long(userid);
		Long changeidL=new Long(changeid);
		SelectQueryImpl sql=getChangeCABSql();
		Criteria cri=new Criteria(Column.getColumn("ChangeToCAB","USERID"),useridL,QueryConstants.EQUAL);
		cri=cri.and(new Criteria(Column.getColumn("ChangeToCAB","CHANGEID"),changeidL,QueryConstants.EQUAL));
		sql.setCriteria(cri);
		
		DataObject dobj = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINER,"checkuseraschangecab() do::"+dobj);
		return dobj;
	}
	
	public DataObject updateChangeClosureCode(Long changeId,Long closeId,String comments,Long userID,String authKey,String[] images,String mode,String path,String type)throws Exception{
		logger.log(Level.FINER,"updatechangeclosurecode() changeid::"+changeId+"closeid::"+closeId+"coments::"+comments+"uid::"+userID+"authkey::"+(authKey != null ? "****" : null)+"image::"+images+"mode::"+mode+"path::"+path+"type::"+type);
		DataObject changeClosureDO = getChangeToClosureCodeDO(changeId);
		Row clsRow = null;
		String action = "ADD";
		Long prevClsId = null;
		String prevClsComments = "None";
		// A null userID falls back to the current session user, and that user is recorded as both
		// CLOSED_BY and the history author.
		if(userID == null){
			userID = HdServiceDeskUtil.getInstance().getUserId();
		}
		// Image URLs are rewritten before the empty-to-null normalisation, so text that ends up
		// empty after rewriting is stored as null.
		comments = ServiceDeskUtil.getInstance().updateImageURLInData(comments,changeId, images, mode, type, path, true, userID);
		comments = pcUtil.getModifiedDescription(comments);
		if((comments != null) && comments.equals("")){
			comments = null;
		}
		
		// With no existing closure row, a fresh DataObject and row are built and the action stays
		// ADD. Otherwise the existing row is updated in place, and its previous code and comments
		// are kept for the history diff.
		if((changeClosureDO == null) || (changeClosureDO != null && changeClosureDO.getRow("ChangeToClosureCode") == null)){
			changeClosureDO = rUtil.constructDataObject();
			clsRow = new Row("ChangeToClosureCode");
		}else{
			clsRow = changeClosureDO.getRow("ChangeToClosureCode");
			action = "UPDATE";
			if(clsRow.get("ID") != null){
				prevClsId = (Long) clsRow.get("ID");
				prevClsComments = (String) clsRow.get("COMMENTS");
			}
		}
		clsRow.set("COMMENTS",comments);
		clsRow.set("CLOSED_ON", new Long(System.currentTimeMillis()));
		clsRow.set("CLOSED_BY",userID);
		clsRow.set("ID", closeId);
		clsRow.set("CHANGEID", changeId);
		if(action.equals("ADD")){
			changeClosureDO.addRow(clsRow);
		}else{
			changeClosureDO.updateRow(clsRow);
		}

		// A history row is written with both code and comment diffs when there was no previous
		// close code or it differs from closeId. When the code is unchanged, the else branch
		// records only a comments diff, and only when the comments differ. For example, 5 -> 5
		// with comments "a" -> "b" gives a single "Close Comments" diff.
		if((prevClsId == null) || (prevClsId != null && (prevClsId != null && !prevClsId.equals(closeId)))){
			ReadOnlyMap<Long, String> clsDtls = getChange_AllClosureCodeDef();
			String prevClose = "None";
			if(action.equals("UPDATE"))
				prevClose = clsDtls.get(prevClsId);
			String close = clsDtls.get(closeId);
			
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId), userID, action,"Change");
			changeClosureDO.addRow(historyRow);
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Close Code",prevClose,close,"Change"));
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Close Comments",prevClsComments,comments,"Change"));
			
		}else if(prevClsComments == null || (prevClsComments != null && !prevClsComments.equals(comments))){
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId), userID, action,"Change");
			changeClosureDO.addRow(historyRow);
			changeClosureDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"Close Comments",prevClsComments,comments,"Change"));
		}
		logger.log(Level.FINER,"updatechangeclosurecode() do::"+changeClosureDO);
		return rUtil.update(changeClosureDO);			
	}
	

	public void updateChangeStageStatusHistory(Long changeid,Long userID, Long prevStgId,Long curStgId,Long prevStsId,Long curStsId,String operation)throws Exception{
		logger.log(Level.FINER,"updatechangestagestatushistory() changeid::"+changeid+" userid::"+userID+" prevStgId::"+prevStgId+" curStgId::"+curStgId+" prevStsId::"+prevStsId+" curStsId::"+curStsId+" operation::"+operation);
		// A null operation is recorded as UPDATE.
		if(operation == null){operation = "UPDATE";}
		
		// The history row is always added, even when neither stage nor status changed. In that
		// case no diff rows accompany it.
		DataObject historyDO =rUtil.constructDataObject();
		Row sgHistoryRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeid), userID, operation, "Change");
		Object hisId = sgHistoryRow.get("HISTORYID");
		historyDO.addRow(sgHistoryRow);
		
		// A missing side is written as an empty string. For example, prevStgId 3 and curStgId null
		// give a diff from "3" to "".
		if((prevStgId == null) && (curStgId != null)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","","" + curStgId,"Change"));
		}else if((prevStgId != null) && (curStgId == null)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","" + prevStgId,"","Change"));
		}else if((prevStgId != null) && (curStgId != null) && !prevStgId.equals(curStgId)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","" + prevStgId,"" + curStgId,"Change"));
		}
		
		if((prevStsId == null) && (curStsId != null)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","","" + curStsId,"Change"));
		}else if((prevStsId != null) && (curStsId == null)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","" + prevStsId,"","Change"));
		}else if((prevStsId != null) && (curStsId != null) && !prevStsId.equals(curStsId)){
			historyDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","" + prevStsId,"" + curStsId,"Change"));
		}
		logger.log(Level.FINER,"updatechangestagestatushistory() do::"+historyDO);
		rUtil.add(historyDO);
	
	}

	public DataObject getStatusCommentsDO(boolean ascending)throws Exception{
		logger.log(Level.FINER,"getStatusCommentsdo() ascending::"+ascending);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
		sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
		List sortlist = new ArrayList();
		SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"), ascending);
		sortlist.add(sc);
		sql.addSortColumns(sortlist);
		DataObject dataObject=DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINER,"getStatuscommentsdo() do::"+dataObject);
		return dataObject;
	}
	
	public DataObject getStatusCommentsDO(boolean ascending,Long changeId,Long wfStageId)throws Exception{
		logger.log(Level.FINER,"getStatusCommentsdo() ascending::"+ascending);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
		sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
		Criteria cgCrit = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"),changeId,QueryConstants.EQUAL);
		// A null wfStageId returns the comments of every stage of the change.
		if(wfStageId != null){
			cgCrit = cgCrit.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"),wfStageId,QueryConstants.EQUAL));
		}
		sql.setCriteria(cgCrit);
		List sortlist = new ArrayList();
		SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"), ascending);
		sortlist.add(sc);
		sql.addSortColumns(sortlist);
		DataObject dataObject=DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINER,"getStatuscommentsdo() do::"+dataObject);
		return dataObject;
	}
	
	public String duplicateWorkflow(String wfid,String wfname,String desc,Boolean isemergency)throws Exception{
		logger.log(Level.FINER,"duplicatedworkflow() wfid::"+wfid+" wfname::"+wfname+" desc::"+desc+" isemergency::"+isemergency);
		try{
			// The new definition and all its copied action rows are added in one user transaction.
			// Any failure rolls back and is rethrown, so no half-copied workflow is left behind.
			rUtil.getUserTransaction().begin();
			DataObject newDO = rUtil.constructDataObject();
			Row wfRow = new Row("ChangeWF_Definition");
			wfRow.set("NAME",wfname);
			wfRow.set("DESCRIPTION",desc);
			wfRow.set("ISEMERGENCY", isemergency);
			newDO.addRow(wfRow);
			logger.log(Level.FINER,"duplicateworkflow() wfdo::"+newDO);
			rUtil.add(newDO);
			// The ID is read only after add, so the value of the stored row is the one used for
			// the copied actions.
			Long dupWfId = (Long) wfRow.get("ID");
			
			DataObject actionDO = rUtil.constructDataObject();
			TreeMap detailsMap =ChangeAdminUtil.getInstance().getWorkflowConfigurationDetails(new Long(wfid), null, false);
			TreeMap innerMap = null;
			Set dset = detailsMap.keySet();
			Iterator itr = dset.iterator();
			// One ChangeWF_Actions row is created per key of the source configuration, keeping its
			// current status, next stage and next status under the new WFID. Only definition and
			// action rows are copied.
			while(itr.hasNext()){
				Long stId = (Long) itr.next();
				Row actionRow = new Row("ChangeWF_Actions");
				innerMap = (TreeMap) detailsMap.get(stId);
				actionRow.set("WFID", dupWfId);
				actionRow.set("CURRENTSTATUSID",(Long)innerMap.get("currentstatusid"));
				actionRow.set("NEXTSTAGEID",(Long)innerMap.get("nextstageid"));
				actionRow.set("NEXTSTATUSID",(Long)innerMap.get("nextstatusid"));
				actionDO.addRow(actionRow);
			}
			logger.log(Level.FINER,"duplicateworkflow() actiondo::"+actionDO);
			rUtil.add(actionDO);
			rUtil.getUserTransaction().commit();
			logger.log(Level.FINER,"duplicateworkflow() dupid::"+dupWfId);
			return dupWfId.toString();
		}catch(Exception e){
			ServiceDeskUtil.rollback("Exception while duplicating workflow.");
			e.printStackTrace();
			throw e;
		}
		
	}

	
	public SelectQueryImpl getChangeTypeSQL()throws Exception{
		
		SelectQueryImpl typeSql = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
		typeSql.addSelectColumn(Column.getColumn("ChangeTypeDefinition","*"));
		return typeSql;
		
	}

	public DataObject getChangeTypeDO()throws Exception{
		
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeTypeDefinition");
		// Cached under CHANGETYPEMAP and keyed to ChangeTypeDefinition. A miss loads every type,
		// including deleted ones, and stores the result.
		DataObject typeDO =  (DataObject) CacheUtil.getFromCache ("CHANGETYPEMAP" , tableNames, true);	
		if(typeDO == null){
			SelectQueryImpl typeSql = getChangeTypeSQL();
			typeDO  = DataAccessUtil.getInstance().get(typeSql);
			CacheUtil.addToCache ("CHANGETYPEMAP" , typeDO , tableNames );
		}
		logger.log(Level.FINER,"getchangetypedo() do:::"+typeDO);
		return typeDO;
		
	}

	/*
	 * Returns a map holding:
	 * "Colors = HashMap" ---> typeID vs colorCode
	 * "Names = HashMap" ---> typeID vs TypeName
	 */
	public HashMap<String,HashMap> getChangeTypeWithColorCodeMap()throws Exception{
		try{
			DataObject typeDO = getChangeTypeDO();
			Iterator iter = typeDO.getRows("ChangeTypeDefinition");
			HashMap<Long,String> colorCodes = new HashMap<Long,String>();
			HashMap<Long,String> changeTypes = new HashMap<Long,String>();
			HashMap vals = new HashMap();
			// Both maps are keyed by CHANGETYPEID. A repeated id keeps the values of the last row
			// read.
			while(iter.hasNext()){
				Row type = (Row) iter.next();
				colorCodes.put((Long)type.get("CHANGETYPEID"),(String) type.get("COLORCODE"));
				changeTypes.put((Long)type.get("CHANGETYPEID"),(String)type.get("NAME"));
			}
			vals.put("Colors", colorCodes);
			vals.put("Names", changeTypes);
			logger.log(Level.FINER,"change type with colordo::",vals);
			return vals;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		
	}
		
	public DataObject addChangeAnalysisValue(Long changeId, String type, String desc, String images[], String mode, String path,Long reviewDate,Long userId)throws Exception{
		logger.log(Level.FINER,"addchangeanalysisvalue() changeid::"+changeId+" type::"+type+" desc::"+desc+" images::"+images+" mode::"+mode+" path::"+path+" reviewdate::"+reviewDate+" userid::"+userId);
		DataObject resolutionDO = ChangeManagementUtil.getInstance().getChangeResolutionDetailsFromThreadLocal(changeId);
		Row resRow = resolutionDO.getRow("ChangeResolution");
		String prevRes = "None";
		Long prevSchedule = 0L ;
		String action = "ADD";
		if(resRow.get(type) != null){
			prevRes = (String) resRow.get(type); 
			prevSchedule = (Long)resRow.get("NEXT_REVIEW_ON");
			action = "UPDATE";
		}	
		desc = ServiceDeskUtil.getInstance().updateImageURLInData(desc,changeId, images, mode, type, path);
		desc = pcUtil.getModifiedDescription(desc);
		// An empty description after image rewriting is stored as null.
		if((desc != null) && desc.equals("")){
			desc = null;
		}
		if((type != null) && type.equals("REVIEW")){
			resRow.set("NEXT_REVIEW_ON",reviewDate);
		}
		// type is used as a column name and as a prefix: type, type+"_ON" and type+"_BY" must all
		// exist in ChangeResolution. It must also be non-null, because type.equals is called
		// below.
		resRow.set(type, desc);
		resRow.set(type+"_ON", new Long(System.currentTimeMillis()));
		resRow.set(type+"_BY",userId);
		resolutionDO.updateRow(resRow);

		// Non-REVIEW types get a history row only when the text changed. prevRes is "None" for a
		// first entry, so a null or new desc always differs and is logged.
		if(!type.equals("REVIEW") && !prevRes.equals(desc)){
			// The history author is the current session user, not the userId parameter that was
			// stamped on the row.
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId), HdServiceDeskUtil.getInstance().getUserId(), action,"Change");
			resolutionDO.addRow(historyRow);
			if(!prevRes.equals(desc)){
				resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),type,prevRes,desc,"Change"));										
			}
		}
		// A REVIEW entry is logged when either its text or its review date changed, with one diff
		// per changed field. prevSchedule starts at 0 for a first entry, so any non-null
		// reviewDate counts as changed. reviewDate must be non-null here, because compareTo would
		// throw on null.
		if(type.equals("REVIEW") && ((!prevRes.equals(desc)) || prevSchedule.compareTo(reviewDate) != 0)){
			Row historyRow = pcUtil.createHistoryRow(new Long(changeId), HdServiceDeskUtil.getInstance().getUserId(), action,"Change");
			resolutionDO.addRow(historyRow);
			if(!prevRes.equals(desc)){
				resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),type,prevRes,desc,"Change"));										
			}
			if(prevSchedule.compareTo(reviewDate) != 0){
				resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),"CHANGE_REVIEW_DATE",prevSchedule.toString(),reviewDate.toString(),"Change"));										
			}
			
			
		}
		logger.log(Level.FINER,"addchangeanalysisvalue() do::"+resolutionDO);
		return rUtil.update(resolutionDO);
		
	}
	
	public ReadOnlyMap<Long, String> getActiveChangeTypeDefinition(Long typeID) throws Exception {
		logger.log(Level.FINER,"getactivechangetypedefinition() typeid::"+typeID);
		try {
			HashMap hash = new HashMap();
			List tableNames = new ArrayList();
			tableNames.add("ChangeTypeDefinition");
			ReadOnlyMap<Long, String> data =  (ReadOnlyMap) CacheUtil.getFromCache ("ACTIVECHANGE_TYPE_DETAILS", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = getChangeTypeSQL();
				// Only types not marked deleted are cached under ACTIVECHANGE_TYPE_DETAILS.
				sql.setCriteria(new Criteria(Column.getColumn("ChangeTypeDefinition","ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
				DataObject dataObject = DataAccessUtil.getInstance().get(sql);
				Iterator iter = dataObject.getRows("ChangeTypeDefinition");
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
				}
				data = new ReadOnlyMap(hash);
				CacheUtil.addToCache ("ACTIVECHANGE_TYPE_DETAILS", data, tableNames);
			}

			// Works on a copy so the cached ReadOnlyMap is never modified. A typeID that is not
			// among the active types, such as a deleted type still set on a change, is added with
			// its name from the full map. That keeps its name resolvable for the caller without
			// affecting other callers.
			hash = new HashMap(data);
			if(typeID !=null && hash.get(typeID)==null){
			    ReadOnlyMap fullMap = getAllChangeTypeDefinition();
			    hash.put(typeID,fullMap.get(typeID));
			    data = new ReadOnlyMap(hash);
			}

			logger.log(Level.FINER,"active change type def::",data);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Unlike the active variant, this includes deleted types and is cached separately under
	 * ALLCHANGE_TYPE_DETAILS.
	 */
	public ReadOnlyMap<Long, String> getAllChangeTypeDefinition() throws Exception {
		try {
			List tableNames = new ArrayList();
			tableNames.add("ChangeTypeDefinition");
			ReadOnlyMap<Long, String> data =  (ReadOnlyMap) CacheUtil.getFromCache ("ALLCHANGE_TYPE_DETAILS", tableNames, true);
			if (data == null) {
				SelectQueryImpl sql = getChangeTypeSQL();
				DataObject dataObject = DataAccessUtil.getInstance().get(sql);
				Iterator iter = dataObject.getRows("ChangeTypeDefinition");
				HashMap hash = new HashMap();
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					hash.put(row.get("CHANGETYPEID"), row.get("NAME"));
				}
				data = new ReadOnlyMap(hash);
                logger.log(Level.FINER,"all change type def::",data);
                CacheUtil.addToCache ("ALLCHANGE_TYPE_DETAILS", data, tableNames);
            }
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


    /**
     * Reads columnName only from a row flagged ISDELETED true with the given id. Returns null when
     * no such row exists.
     */
    public Object getDeletedValue(String tableName, String columnID, String columnName, Long idValue) throws Exception{

        logger.log(Level.FINER, "getdeletedvalue() tablenname::"+tableName+" colid::"+columnID+" colname::"+columnName+" idvalue::"+idValue);

        Object valValue = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, columnID));
        sql.addSelectColumn(Column.getColumn(tableName, columnName));
        Criteria c1 = new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL);
        c1 = c1.and(new Criteria(Column.getColumn(tableName, columnID), idValue, QueryConstants.EQUAL));

        sql.setCriteria(c1);
        DataObject dataObject = rUtil.get(sql);

        if(!dataObject.isEmpty() && dataObject.containsTable(tableName)){
            Row row = dataObject.getRow(tableName);
            valValue = row.get(columnName);
        }

        logger.log(Level.FINER, "getdeletedvalue() value::"+valValue);
        return valValue;

    }

    /**
     * Copies data into a new map and then puts id/val last, so val replaces any existing value for
     * id. The map passed in is not modified.
     */
    public ReadOnlyMap populateToReadOnlyMap(ReadOnlyMap data, Object id, Object val){

        logger.log(Level.FINER, "populatetoreadonlymap() data::"+data+" id::"+id+" val::"+val);

        HashMap map= new HashMap();
        Iterator it= data.keySet().iterator();

        while(it.hasNext()){
            Object info=it.next();
            Object num=data.get(info);
            map.put(info,num);
        }

        map.put(id,val);
        ReadOnlyMap resData= new ReadOnlyMap(map);
        logger.log(Level.FINER, "populatetoreadonlymap() resdata::"+resData);
        return resData;
    }

    /**
     * Appends SERVICEID values to serList and CIID values to assList. The lists are not cleared
     * first, so calling again with the same lists adds the ids again.
     */
    public void getServicesAssetsList(Long changeId, ArrayList serList, ArrayList assList) throws Exception{

        logger.log(Level.FINER, "getservicesassetlist() changeid::"+changeId+" serlist::"+serList+" asslist::"+assList);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeToCI", "*"));
        sql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
        String[] pkCol = {"CHANGEID"};
        // Both child tables are joined on CHANGEID from ChangeDetails, and their rows are read
        // from the result separately below.
        sql.addJoin(new Join("ChangeDetails", "ChangeToCI", pkCol, pkCol, Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeDetails", "ChangeToService", pkCol, pkCol, Join.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);

        logger.log(Level.FINER, "getservicesssetslist() sql::"+RelationalAPI.getInstance().getSelectSQL(sql));

        Row serRow = null;
        Iterator serIter = dataObject.getRows("ChangeToService");
        while(serIter.hasNext()){
            serRow = (Row)serIter.next();
            serList.add((Long)serRow.get("SERVICEID"));
        }
        Row assRow = null;
        Long ciid = null;
        Iterator assIter = dataObject.getRows("ChangeToCI");
        CMDBUtil.getInstance();
        while(assIter.hasNext()){
            assRow = (Row)assIter.next();
            ciid = (Long)assRow.get("CIID");

            assList.add(ciid);
        }

    }


    public DataObject getAllIncidentsOfChangeAsDO(Long changeId) throws Exception{

        logger.log(Level.FINER, "getallincidenttsofchagneasdo()  changeid::"+changeId);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        String[] pkCol = {"CHANGEID"};
        sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "*"));
        sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "*"));
        sql.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", pkCol, pkCol, Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", pkCol, pkCol, Join.LEFT_JOIN));

        // changeId must not be null, since longValue() is called on it.
        Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dataObject = LookUpUtil.getPersistence().get(sql);
        logger.log(Level.FINER, "getallincidentsofchangeasdo() do::"+dataObject);
        return dataObject;
    }

    /**
     * Returns STAGEID mapped to {"name", "desc"} from the old stage definitions, in the order
     * getOldStageDO returns rows.
     */
    public LinkedHashMap getOldStatusDetails() throws Exception {
        DataObject dataObject = getOldStageDO();
        Iterator iter = dataObject.getRows("StageDefinition");
        HashMap innerMap = new HashMap();

        Row row = null;
        LinkedHashMap hash = new LinkedHashMap();
        while (iter.hasNext()) {
            row = (Row)iter.next();
            if(hash.get(row.get("STAGEID")) == null) {
                innerMap = new HashMap();
            }
            innerMap.put("name", row.get("NAME"));
            innerMap.put("desc", row.get("DESCRIPTION"));
            hash.put(row.get("STAGEID"), innerMap);
        }

        logger.log(Level.FINER, "getoldstatusdetails() map::"+hash);
        return hash;
    }

    /**
     * Each value must be "newStageId,newStatusId", for example "3,7" moves every ChangeDetails row
     * whose STAGEID equals the key to WFSTAGEID 3 and WFSTATUSID 7. A value of "-1" skips that old
     * stage. Non-numeric parts throw NumberFormatException, which is printed and rethrown.
     */
    public void saveMigrateStatus(LinkedHashMap newStatusMap) throws Exception{
        logger.log(Level.INFO, "savemigratestatus() map::"+newStatusMap);
        try {

            Long oldStatusId = null;
            String newStatusVal = "";
            String newStageId = "";
            String newStatusId = "";
            Set stSet = newStatusMap.keySet();
            Iterator stItr = stSet.iterator();
            Criteria stCri;
            DataObject stDO = null;
            DataObject dummyDO = rUtil.constructDataObject();

            while(stItr.hasNext()){
                oldStatusId = (Long)stItr.next();
                newStatusVal = newStatusMap.get(oldStatusId).toString();
                if(newStatusVal != null && !newStatusVal.equals("-1")){
                    newStageId = newStatusVal.split(",")[0];
                    newStatusId = newStatusVal.split(",")[1];
                    Long newStageIdL = new Long(newStageId);
                    Long newStatusIdL = new Long(newStatusId);
                    stCri = new Criteria(Column.getColumn("ChangeDetails", "STAGEID"), oldStatusId, QueryConstants.EQUAL);
                    stDO = DataAccessUtil.getInstance().get("ChangeDetails", stCri);
                    Row stRow;
                    Iterator itr = stDO.getRows("ChangeDetails");
                    while (itr.hasNext()) {
                        stRow = (Row)itr.next();
                        stRow.set("WFSTAGEID", newStageIdL);
                        stRow.set("WFSTATUSID", newStatusIdL);
                        stDO.updateRow(stRow);
                    }
                    // ChangeDetails is updated once per map entry, while the ChangeMigration_Dummy
                    // rows are written only after the loop. A failure on a later entry therefore
                    // leaves earlier stage updates in place with no dummy rows recorded for them.
                    rUtil.update(stDO);

                    logger.log(Level.FINER, "savemigratestatus() do::"+stDO);

                    // These rows are the migration record. isChgStatusMigNotDone treats any row
                    // here as "done", and getChangeMigDummyInfo reads them back.
                    Row dummyRow = new Row("ChangeMigration_Dummy");
                    dummyRow.set("OLDSTAGEID", oldStatusId);
                    dummyRow.set("NEWSTAGEID", newStageIdL);
                    dummyRow.set("NEWSTATUSID", newStatusIdL);
                    dummyDO.addRow(dummyRow);
                }
            }
            rUtil.update(dummyDO);
        }
        catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps each OLDSTAGEID (as a string) to [new stage display name, new status display name]. If
     * several rows share an old stage id, the last one read wins.
     */
    public JSONObject getChangeMigDummyInfo() throws Exception{
        DataObject dObj = null;
        Iterator itr = null;
        Row row = null;
        Long oldStageId = null;
        Long newStageId = null;
        Long newStatusId = null;
        JSONObject jObj = new JSONObject();
        JSONArray jArr;
        dObj = DataAccessUtil.getInstance().get("ChangeMigration_Dummy", (Criteria)null);
        itr = dObj.getRows("ChangeMigration_Dummy");
        while(itr.hasNext()){
            row = (Row)itr.next();
            logger.log(Level.FINER, "getchangemigdummyinfo row::"+row);
            oldStageId = (Long)row.get("OLDSTAGEID");
            newStageId = (Long)row.get("NEWSTAGEID");
            newStatusId = (Long)row.get("NEWSTATUSID");
            String newStageName = ChangeAdminUtil.getInstance().getStageDisplayName(newStageId, true);
            String newStatusName = ChangeAdminUtil.getInstance().getStatusDisplayName(newStatusId, true);
            jArr = new JSONArray();
            jArr.put(newStageName);
            jArr.put(newStatusName);
            logger.log(Level.FINER, "getchangemigdummyinfo jsonarray::"+jArr);
            jObj.put(oldStageId.toString(), jArr);
        }
        return jObj;
    }
    /**
     * Returns true while ChangeMigration_Dummy has no rows and false once any row exists. The
     * result is cached under "CHANGESTATUSMIGRATION" and tied to that table, so the query only
     * runs when the cache has no entry.
     */
    public boolean isChgStatusMigNotDone() throws Exception{
        boolean isMigNotDone = true;
        List tableNames = new ArrayList();
        tableNames.add("ChangeMigration_Dummy");
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("CHANGESTATUSMIGRATION", tableNames, true);
        if(dObj == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeMigration_Dummy"));
            Column primaryCol = Column.getColumn("ChangeMigration_Dummy", "ID");
            sql.addSelectColumn(primaryCol);
            dObj = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("CHANGESTATUSMIGRATION", dObj, tableNames);
        }
        if(!dObj.isEmpty()){
            isMigNotDone = false;
        }
        logger.log(Level.INFO, "isChgStatusMigNotDone():: Is Change Old Status-New Stage Status migration done? : " + isMigNotDone);
        return isMigNotDone;
    }

    public String getWFName(Long wfId) throws Exception {

        logger.log(Level.FINER, "getwfname() wfid::"+wfId);

        SelectQueryImpl sq = getWorkflowSQL();
        // Looks up the workflow by ID, and NAME is read from the single ChangeWF_Definition row
        // returned.
        sq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), wfId, QueryConstants.EQUAL));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Row row = dObj.getRow("ChangeWF_Definition");

        logger.log(Level.FINER, "getwfname() row:::"+row);

        return (row.get("NAME")).toString();
    }

    public HashMap getActionStatusForStage(Long stageid, Boolean canAppr, Boolean canEdit) throws Exception {
        try{
            logger.log(Level.FINER, "getactionstatusforstage() stageid::"+stageid+" canappr::"+canAppr+" canedit::"+canEdit);

            String[] statusArray = new String[] { "Accepted", "Approved","Rejected", "Implementation - Completed", "Implementation - Back Out", "Review - Successful", "Review - Failed", "Completed", "Canceled"};
            HashMap map = new LinkedHashMap();
            HashMap innerMap = new LinkedHashMap();
            Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageid, QueryConstants.EQUAL);
            // With only canAppr, results are limited by STATUSNAME against statusArray one way;
            // with only canEdit, the other way. When both or neither are set, no status-name
            // filter applies. Both flags are unboxed, so null throws.
            if(canAppr && !canEdit){
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"),statusArray, QueryConstants.IN));
            }else if(!canAppr && canEdit){
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"),statusArray, QueryConstants.NOT_IN));
            }
            // Deleted status definitions are always excluded, whatever the flags.
            cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"),Boolean.FALSE, QueryConstants.EQUAL));
            SelectQueryImpl sql = getStatusSQL();
            sql.setCriteria(cri);
            DataObject obj = DataAccessUtil.getInstance().get(sql);
            Row row;
            Iterator itr = obj.getRows("Change_StatusDefinition");
            while (itr.hasNext()) {
                row = (Row)itr.next();
                Long id = (Long)row.get("WFSTATUSID");
                if(map.get(id) == null){
                    innerMap = new HashMap();
                }

                String actionname = (String)row.get("ACTIONNAME");
                // A blank or null ACTIONNAME falls back to STATUSDISPLAYNAME.
                if(actionname == null || actionname.trim().equals("")){
                    actionname = (String)row.get("STATUSDISPLAYNAME");
                }
                String name = (String)row.get("STATUSNAME");

                innerMap.put("actionname", actionname);
                List arr = Arrays.asList(statusArray);
                // Statuses named in statusArray are tagged "approve"; every other status is tagged
                // "edit". This uses the same list that drives the filters above.
                if (arr.contains(name))
                {
                    innerMap.put("operation", "approve");
                }else{
                    innerMap.put("operation", "edit");
                }
                map.put(id, innerMap);
            }

            logger.log(Level.FINER, " Action status for stage value: "+map);
            return map;
        }catch(Exception e){
            logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
            return null;
        }
    }

    /**
     * Builds {"EMERGENCY": {...}, "GENERAL": {...}}. Each part holds TEMPLATE_LIST and
     * WORKFLOW_LIST entries of the form {"ANENTRY": [id, name]}. The given tId and wId are
     * appended when they are not among the active ones, so a current selection still appears in
     * the lists.
     */
    public JSONObject getTemplateWFModel(String tId, String wId) {

        logger.log(Level.FINER, "gettemplatewfmodel() tid::"+tId+" wid::"+wId);

        JSONObject genAndEmerg = new JSONObject();

        try {

            JSONObject eTpltWFJson = new JSONObject();
            ArrayList eAllTplts = new ArrayList();
            ReadOnlyMap<Long,String> emTplts = getActiveEmergencyTemplates(null);
            boolean givenEmTpltPresent = false;

            for (Iterator<Long> itr = emTplts.keySet().iterator(); itr.hasNext(); ) {

                JSONObject eTpltJson = new JSONObject();
                Long tpltIdL = itr.next();
                String tpltId = tpltIdL.toString();
                String tpltName = emTplts.get(tpltIdL);

                if(tId != null && tId.equals(tpltId)){

                    givenEmTpltPresent = true;
                }
                ArrayList aTplt = new ArrayList();
                aTplt.add(tpltId);
                aTplt.add(tpltName);
                eTpltJson.put("ANENTRY", aTplt);

                eAllTplts.add(eTpltJson);

            }

            // An inactive given template is added to the emergency list only if it is an emergency
            // template. The general list below adds it without that check.
            if(!givenEmTpltPresent && tId != null && ChangeTemplateUtil.getInstance().isEmergencyTemplate(tId)){
                ArrayList aTplt = new ArrayList();
                JSONObject eTpltJson = new JSONObject();
                aTplt.add(tId);
                aTplt.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));
                eTpltJson.put("ANENTRY", aTplt);
                eAllTplts.add(eTpltJson);
            }

            eTpltWFJson.put("TEMPLATE_LIST", eAllTplts);
            ArrayList eAllWFs = new ArrayList();

            ReadOnlyMap<Long,String> emWFs= getActiveEmergencyWorkflows(null);
            boolean givenEmWfPresent = false;

            for (Iterator<Long> itr = emWFs.keySet().iterator(); itr.hasNext(); ) {

                JSONObject eWFJson = new JSONObject();
                Long WFIdL = itr.next();
                String WFId = WFIdL.toString();
                String WFName = emWFs.get(WFIdL);

                if(wId != null && wId.equals(WFId)){

                    givenEmWfPresent = true;
                }
                ArrayList aWF = new ArrayList();
                aWF.add(WFId);
                aWF.add(WFName);
                eWFJson.put("ANENTRY", aWF);
                eAllWFs.add(eWFJson);
            }

            if(!givenEmWfPresent && wId != null && ChangeAdminUtil.getInstance().isEmergencyWorkflow(new Long(wId))){
                ArrayList aWF = new ArrayList();
                JSONObject eWFJson = new JSONObject();
                aWF.add(wId);
                aWF.add(ChangeAdminUtil.getInstance().getWorkFlowName(wId));
                eWFJson.put("ANENTRY", aWF);
                eAllWFs.add(eWFJson);
            }

            eTpltWFJson.put("WORKFLOW_LIST", eAllWFs);
            genAndEmerg.put("EMERGENCY", eTpltWFJson);

            JSONObject gTpltWFJson = new JSONObject();

            ArrayList gAllTplts = new ArrayList();

            ReadOnlyMap<Long,String> tpltMap = getActiveTemplates(null);
            Iterator itr2 = tpltMap.entrySet().iterator();
            boolean givenTpltPresent = false;

            while (itr2.hasNext()) {
                Map.Entry<Long,String> tpltPair = (Map.Entry)itr2.next();
                JSONObject gTpltJson = new JSONObject();

                Long tpltId = tpltPair.getKey();
                String tpltName = tpltPair.getValue();

                if(tId != null && tId.equals(tpltId.toString())){

                    givenTpltPresent = true;
                }
                ArrayList aTplt = new ArrayList();
                aTplt.add(tpltId);
                aTplt.add(tpltName);
                gTpltJson.put("ANENTRY", aTplt);

                gAllTplts.add(gTpltJson);

            }

            if(!givenTpltPresent && tId != null){

                ArrayList aTplt = new ArrayList();
                JSONObject gTpltJson = new JSONObject();
                aTplt.add(tId);

                aTplt.add(ChangeTemplateUtil.getInstance().getTemplateName(new Long(tId)));

                gTpltJson.put("ANENTRY", aTplt);
                gAllTplts.add(gTpltJson);
            }

            gTpltWFJson.put("TEMPLATE_LIST", gAllTplts);

            ArrayList gAllWFs = new ArrayList();

            ReadOnlyMap<Long,String> wfMap= getActiveWorkflows(null);
            Iterator itr3 = wfMap.entrySet().iterator();
            boolean givenWfPresent = false;

            while (itr3.hasNext()) {
                Map.Entry<Long,String> wfPair = (Map.Entry)itr3.next();
                JSONObject gWFJson = new JSONObject();
                Long WFId = wfPair.getKey();
                String WFName = wfPair.getValue();

                if(wId != null && wId.equals(WFId.toString())){

                    givenWfPresent = true;

                }
                ArrayList aWF = new ArrayList();
                aWF.add(WFId);
                aWF.add(WFName);
                gWFJson.put("ANENTRY", aWF);

                gAllWFs.add(gWFJson);

            }

            if(!givenWfPresent && wId != null){
                ArrayList aWF = new ArrayList();
                JSONObject gWFJson = new JSONObject();
                aWF.add(wId);

                aWF.add(ChangeAdminUtil.getInstance().getWorkFlowName(wId));

                gWFJson.put("ANENTRY", aWF);
                gAllWFs.add(gWFJson);
            }
            gTpltWFJson.put("WORKFLOW_LIST", gAllWFs);
            genAndEmerg.put("GENERAL", gTpltWFJson);
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while getting All Templates and WFs model"+e.getMessage());
            return genAndEmerg;
        }

        logger.log(Level.FINER, "gettemplatewfmodel() model::"+genAndEmerg);
        return genAndEmerg;

    }

    /**
     * Returns day-of-month keys mapped to lists of change summaries, not numeric counts. Only
     * changes tied to techId whose SCHEDULEDENDTIME lies in the startTime/endTime window are read.
     * Rows with no SCHEDULEDENDTIME are skipped.
     */
    public HashMap getChangeCountForTech(Long techId , long startTime, long endTime) throws Exception{

        logger.log(Level.FINER, "getchangecountfortech() techid::"+techId+" starttime::"+startTime+" endtime::"+endTime);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));

        Criteria startCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(startTime), QueryConstants.GREATER_EQUAL);
        Criteria endCrit = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), Long.valueOf(endTime), QueryConstants.LESS_EQUAL);
        Criteria timeCrit = startCrit.and(endCrit);

        Criteria roleCrit = getCritieriaForChangeIdsAssociatedWithUser(null, null, techId);
        sql.setCriteria(timeCrit.and(roleCrit));

        DataObject daob = DataAccessUtil.getInstance().get(sql);
        Row woRow = null;
        Iterator iter= daob.getRows("ChangeDetails");

        HashMap techCounts = new HashMap();

        while(iter.hasNext()){
            woRow = (Row)iter.next();
            Long dueByTime = (Long)woRow.get("SCHEDULEDENDTIME");
            if(dueByTime != null) {
                Date dueDate = new Date(dueByTime.longValue());
                // Date.getDate() is the day of the month (1 to 31) in the default time zone.
                // Changes ending on the 5th of different months therefore share key 5, and the
                // range passed in decides which months can appear.
                Object key = dueDate.getDate();
                ArrayList list= (ArrayList)techCounts.get(key);
                if(list == null) {
                    list = new ArrayList();
                }
                HashMap values = new HashMap();
                values.put("ITEMID", woRow.get("CHANGEID"));
                values.put("TITLE", woRow.get("TITLE"));
                values.put("DESCRIPTION", woRow.get("DESCRIPTION"));
                values.put("STATUSID", woRow.get("WFSTATUSID"));
                values.put("STAGEID", woRow.get("WFSTAGEID"));
                values.put("PRIORITYID", woRow.get("PRIORITYID"));
                list.add(values);
                techCounts.put(key,list);
            }
        }
        logger.log(Level.FINER, "getchangecountfortech() map::"+techCounts);
        return techCounts;

    }

    public DataObject getChangeResolutionDetails(Long changeid) throws Exception {

        logger.log(java.util.logging.Level.FINER, "getchangeresolutiondetails() chagneid::" + changeid);

        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeResolution"));
            sql.addSelectColumn(Column.getColumn("ChangeResolution", "*"));

            Criteria crit = new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), new Long(changeid.longValue()), QueryConstants.EQUAL);
            sql.setCriteria(crit);

            DataObject resDO = DataAccessUtil.getInstance().get(sql);

            SelectQuery attSql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));
            attSql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));

            Criteria attCrit1 = new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), new Long(changeid.longValue()), QueryConstants.EQUAL);
            attSql.setCriteria(attCrit1);

            DataObject attDO = DataAccessUtil.getInstance().get(attSql);

            // The result combines the resolution rows, the ChangeFileAttachment link rows, and the
            // SDeskAttachment rows for the linked IDs.
            resDO.merge(attDO);

            ArrayList<Long> attachmentIds = new ArrayList();
            Iterator<Row> attchIds = attDO.getRows("ChangeFileAttachment");
            while (attchIds.hasNext()) {
                Row data = attchIds.next();
                attachmentIds.add((Long) data.get("ATTACHMENTID"));
            }
            // attachmentIds can be empty when the change has no attachments. A null result is
            // simply not merged.
            DataObject sdeskDO = attachUtil.getSDeskAttachmentAsDO(attachmentIds);

            if (sdeskDO != null) {
                resDO.merge(sdeskDO);
            }

            logger.log(java.util.logging.Level.FINER, "getchangeresolutiondetails() do::" + resDO);

            return resDO;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public String saveNewStatusForOldStatus(String newStageId, String newStatusName) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "savenewstatusforoldstatus() newstageid::" + newStageId + " newstatusname::" + newStatusName);

            // newStageId must parse as a long, otherwise NumberFormatException is rethrown.
            Long newStageIdL = new Long(newStageId);

            DataObject statusDO = this.rUtil.constructDataObject();
            Row stRow = new Row("Change_StatusDefinition");
            stRow.set("STATUSNAME", newStatusName);
            // The status name also serves as its display name.
            stRow.set("STATUSDISPLAYNAME", newStatusName);
            stRow.set("DESCRIPTION", "Status added to migrate old stage");
            stRow.set("WFSTAGEID", newStageIdL);
            statusDO.addRow(stRow);

            statusDO = this.rUtil.add(statusDO);

            // WFSTATUSID is read from the DataObject returned by add, and returned as a String.
            Long newStId = (Long) statusDO.getRow("Change_StatusDefinition").get("WFSTATUSID");
            logger.log(java.util.logging.Level.FINER, "savenewstatusforoldstatus() id::" + newStId);
            return newStId.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Boolean isMigrateStatusEnabled() throws Exception {
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();

        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MigrateChangeStatus", QueryConstants.EQUAL);

        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISENABLED", QueryConstants.EQUAL);

        c1 = c1.and(c2);
        // This reads the cached global configuration, not the database.
        String confVal = (String) globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", c1);

        logger.log(java.util.logging.Level.FINER, "ismigrationstatusenabled() confVal::" + confVal);

        // Only a value of "true", in any letter case, enables migration. A missing entry means
        // disabled.
        if ((confVal != null) && (confVal.equalsIgnoreCase("true"))) {
            return true;
        }
        return false;
    }

    /**
     * A new list is built on every call, so callers may modify it.
     */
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

            logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecisionDO() changeid::" + changeId + ", current stage id :: " + currentStageId);

            ReadOnlyMap allStage = getAllStageDefinition();

            // Stages are collected in the definition map's order up to and including the current
            // stage. If the current stage is not found, every stage is collected.
            Iterator stageItr = allStage.keySet().iterator();
            ArrayList stagesUptoCurrentStage = new ArrayList();

            while (stageItr.hasNext()) {

                Long stageId = (Long) stageItr.next();

                stagesUptoCurrentStage.add(stageId);

                if (stageId.equals(currentStageId)) {
                    break;
                }

            }

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
            sql.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));

            Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeId, QueryConstants.EQUAL);

            cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), stagesUptoCurrentStage.toArray(), QueryConstants.IN));

            sql.setCriteria(cri);

            List sortlist = new ArrayList();

            // The second argument false sorts COMMENTEDON newest first, so callers that take the
            // first row per stage get the latest decision.
            SortColumn sc = new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTEDON"), false);

            sortlist.add(sc);

            sql.addSortColumns(sortlist);

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);

            logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecisionDO() dataobject::" + dataObject);

            return dataObject;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the query fails. The exception is printed, not rethrown.
        return null;

    }

    public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception {

        logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecisionMAP() changeid::" + changeId);

        Long changeIdL = new Long(changeId);

        LinkedHashMap latestDecMap = new LinkedHashMap();

        ReadOnlyMap sgMap = getAllStageDefinition();

        ReadOnlyMap statusmap = ChangeAdminUtil.getInstance().getAllStatusDefinition();

        ArrayList sgList = new ArrayList();

        sgList.addAll(sgMap.keySet());

        ArrayList<Long> apprStArray = new ArrayList();
        ArrayList<Long> rejStArray = new ArrayList();

        for (int i = 0; i < sgList.size(); i++) {

            // Each stage entry holds "approvedId" and "rejectedId". A stage missing from this map
            // would throw on the next line.
            HashMap stMap = (HashMap) getApprovedRejectedId().get(sgList.get(i));
            apprStArray.add((Long) stMap.get("approvedId"));
            rejStArray.add((Long) stMap.get("rejectedId"));
        }

        ChangeAdminUtil.getInstance().getStageId("Close");
        ReadOnlyMap stageInternalNameMap = getAllStageIDWithName();
        DataObject changeDO = ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIdL);
        Row changeRow = changeDO.getRow("ChangeDetails");
        Long currentStageId = (Long) changeRow.get("WFSTAGEID");
        Long currentStageOrderId = (Long) STAGEVSORDER.get((String) stageInternalNameMap.get(currentStageId));

        DataObject dataObject = getLatestApprovalDecisionDO(changeIdL, currentStageId);

        Long prevStageCommentedTime = Long.valueOf(0L);
        // The stale-comment check depends on sgList being in stage order, because each stage is
        // compared with the last accepted comment time.
        for (int i = 0; i < sgList.size(); i++) {
            Long stageOrderId = (Long) STAGEVSORDER.get((String) stageInternalNameMap.get((Long) sgList.get(i)));

            // Only stages up to and including the current one are reported. Every stage's internal
            // name needs an entry in STAGEVSORDER, or unboxing the null order throws.
            if (stageOrderId <= currentStageOrderId) {
                HashMap<String, String> detailsMap = new HashMap();

                Criteria sgCri = new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), sgList.get(i), QueryConstants.EQUAL);

                // getRow returns the first matching row. With the newest-first sort this is the
                // latest comment for the stage.
                Row row = dataObject.getRow("ChangeStatusComments", sgCri);

                logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecisionMAP() row::" + row);

                String latestDecision = null;

                String wasStageVisited = "false";

                // The current stage defaults to "inProgress" and every earlier stage to "skip",
                // until a matching comment says otherwise.
                if (currentStageId.equals(sgList.get(i))) {
                    latestDecision = "inProgress";
                } else {
                    latestDecision = "skip";
                }

                if (row != null) {
                    wasStageVisited = "true";
                    Long statusId = (Long) row.get("WFSTATUSID");
                    Long stageId = (Long) row.get("WFSTAGEID");
                    Long commentedTime = (Long) row.get("COMMENTEDON");

                    // A comment older than the one kept for the previous stage is treated as stale
                    // and the stage stays at its default decision. For example, stage A commented
                    // at 200 and stage B at 150 leaves B as "skip", and 200 is still the time to
                    // beat.
                    if (commentedTime < prevStageCommentedTime) {
                        logger.log(java.util.logging.Level.FINE, "Stage id : " + sgList.get(i) + " is considered as skipped. commentedTime : " + commentedTime + " . previousStageCommentedTime : " + prevStageCommentedTime);
                    } else {
                        if (apprStArray.contains(statusId)) {
                            latestDecision = "approve";
                        } else if (rejStArray.contains(statusId)) {
                            latestDecision = "reject";
                        }
                        // Any comment that is not stale advances the time mark, even when its
                        // status is neither approved nor rejected.
                        prevStageCommentedTime = commentedTime;
                    }

                    // Details are filled only for an approve or reject decision. A stage can still
                    // report visited "true" with a "skip" or "inProgress" decision.
                    if ((!latestDecision.equals("skip")) && (!latestDecision.equals("inProgress"))) {

                        detailsMap.put("stageName", sgMap.get(stageId).toString());

                        detailsMap.put("statusName", statusmap.get(statusId).toString());

                        detailsMap.put("commentedBy", ServiceDeskUtil.getInstance().getUserName((Long) row.get("COMMENTEDBY")));

                        detailsMap.put("commentedOn", ChangeManagementUtil.getInstance().getTimeAsString(serviceDeskUtil.getUserId(), (Long) row.get("COMMENTEDON")));

                        detailsMap.put("comments", (String) row.get("COMMENTS"));

                    }

                }

                detailsMap.put("visited", wasStageVisited);

                detailsMap.put("latestDecision", latestDecision);

                latestDecMap.put(sgList.get(i), detailsMap);

            }
        }

        logger.log(java.util.logging.Level.FINE, "getlatestapprovaldecistion() decision::" + latestDecMap);

        return latestDecMap;

    }

    public Long getRejectedStatusId(Long stageId) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "getrejectedstatusid() stageid::" + stageId);

            String[] statusArray = {"Rejected", "Implementation - Back Out", "Review - Failed", "Canceled"};

            // A rejected status is one of these names that is also flagged as a prominent action
            // within the given stage. If several match, the first row wins.
            Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSNAME"), statusArray, QueryConstants.IN);

            cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), Boolean.TRUE, QueryConstants.EQUAL));

            logger.log(java.util.logging.Level.FINER, "criteria for rejected statusid:::", cri);

            DataObject dobj = getStatusDOForStage(stageId);

            Row row = dobj.getRow("Change_StatusDefinition", cri);
            Long statusId = (Long) row.get("WFSTATUSID");

            logger.log(java.util.logging.Level.FINER, "rejected statusid:::", statusId);

            return statusId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the catch, so callers get null rather than an exception.
        return null;
    }

    public HashMap getApprovedRejectedId() throws Exception {
        HashMap innerMap = new HashMap();
        HashMap outerMap = new HashMap();

        ReadOnlyMap stageMap = getAllStageDefinition();
        Iterator stageItr = stageMap.entrySet().iterator();
        while (stageItr.hasNext()) {
            Map.Entry me = (Map.Entry) stageItr.next();

            Long stageVal = (Long) me.getKey();
            // Map keys are distinct, so each stage always gets its own inner map. Reusing one map
            // would make every stage share the last pair.
            if (outerMap.get(stageVal) == null) {
                innerMap = new HashMap();
            }
            Long approvedId = getApprovedStatusId(stageVal);
            // rejectedId can be null, because getRejectedStatusId returns null when no status
            // matches or the lookup fails.
            Long rejectedId = getRejectedStatusId(stageVal);

            innerMap.put("approvedId", approvedId);

            innerMap.put("rejectedId", rejectedId);

            outerMap.put(stageVal, innerMap);
        }

        logger.log(java.util.logging.Level.FINER, "getapprovedrejectedid() map::" + outerMap);

        return outerMap;
    }

    public void saveDTSpotEdit(Long changeId, Long dtId, Long modifiedDate, String field) throws Exception {
        logger.log(java.util.logging.Level.FINER, "savedtspotedit() changeid::" + changeId + " dtId::" + dtId + " modifiedDate::" + modifiedDate + " field::" + field);

        try {
            Criteria dtCri = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtId, QueryConstants.EQUAL);

            DataObject dtDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeId);
            Long prevVal = null;
            String desc = null;

            if (!dtDO.isEmpty()) {

                Row dtRow = dtDO.getRow("Change_DownTimeDetails", dtCri);

                // field is used directly as a column name of Change_DownTimeDetails, so it must
                // name a Long column there.
                prevVal = (Long) dtRow.get(field);
                desc = (String) dtRow.get("DESCRIPTION");
                dtRow.set(field, modifiedDate);
                dtDO.updateRow(dtRow);
            }
            // A history entry and its diff row are written only when the stored value actually
            // changes.
            if (prevVal.compareTo(modifiedDate) != 0) {

                Row historyRow = pcUtil.createHistoryRow(changeId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Change");

                historyRow.set("DESCRIPTION", desc);
                dtDO.addRow(historyRow);

                // The diff field name is the column name prefixed with "DT_", for example
                // "DT_STARTTIME" for field "STARTTIME".
                dtDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_" + field, prevVal.toString(), modifiedDate.toString(), "Change"));

            }

            logger.log(java.util.logging.Level.FINER, "savedtspotedit() do::" + dtDO);

            DataAccessUtil.getInstance().update(dtDO);

            // The cached downtime details are reset after the write, so later reads in this thread
            // fetch the updated rows.
            ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void deleteChangeWFAttchment(String attId) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "deletechangewfattachment() attid::" + attId);

            Criteria crit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attId, QueryConstants.LIKE);

            this.rUtil.delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Long addAndConfigureWorkflow(HashMap detailsMap) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "addandconfigureworkflow() detailsmap::" + detailsMap);

            String tableName = (String) detailsMap.get("tablename");
            String name = (String) detailsMap.get("name");
            String description = (String) detailsMap.get("description");

            // Both flags are unboxed without a null check, so callers must always put isemergency
            // and isdefault in the map.
            Boolean isEmergency = (Boolean) detailsMap.get("isemergency");
            Boolean isDefault = (Boolean) detailsMap.get("isdefault");

            Criteria newcr1 = new Criteria(Column.getColumn(tableName, "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);

            DataObject dobj = DataAccessUtil.getInstance().get(tableName, newcr1);

            DataObject newDO = this.rUtil.constructDataObject();
            Row row = new Row(tableName);

            row.set("NAME", name);
            row.set("DESCRIPTION", description);
            row.set("ISEMERGENCY", isEmergency);

            // Only one row per table should be the default. The current default is cleared before
            // the new row takes the flag. When isDefault is false, ISDEFAULT is left unset on the
            // new row.
            if (isDefault.booleanValue()) {
                Row row1 = dobj.getRow(tableName, newcr1);
                if (row1 != null) {
                    row1.set("ISDEFAULT", Boolean.valueOf(false));

                    dobj.updateRow(row1);
                }

                row.set("ISDEFAULT", isDefault);
            }

            newDO.addRow(row);

            this.rUtil.add(newDO);

            // The old default is updated after the new row is added. If the add fails, the
            // existing default is kept.
            this.rUtil.update(dobj);

            Long id = (Long) row.get("ID");

            updateActionsTable(id);
            if (detailsMap.get("attname") != null) {
                String attName = (String) detailsMap.get("attname");
                String attSize = (String) detailsMap.get("attsize");
                Long userId = HdServiceDeskUtil.getInstance().getUserId();
                // The attachment is stored under module "ChangeWF" and keyed by the workflow's ID.
                AttachmentUtil.getInstance().addAttachments(attName, attSize + "", "ChangeWF", userId, new Long(id.longValue()), System.currentTimeMillis(), null);
            }

            logger.log(java.util.logging.Level.FINER, "addandconfigureworkflow() id::" + id);

            return id;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void updateAndConfigureWorkflow(HashMap detailsMap) throws Exception {
        try {
            logger.log(java.util.logging.Level.FINER, "updateandconfigureworkflow() map::" + detailsMap);

            String tableName = (String) detailsMap.get("tablename");
            // The id arrives as a String and must parse as a long.
            Long id = new Long((String) detailsMap.get("id"));
            String name = (String) detailsMap.get("name");
            String description = (String) detailsMap.get("description");

            Boolean isEmergency = (Boolean) detailsMap.get("isemergency");
            Boolean isdeleted = (Boolean) detailsMap.get("isdeleted");
            Boolean isDefault = (Boolean) detailsMap.get("isdefault");

            Criteria newcr = new Criteria(Column.getColumn(tableName, "ID"), id, QueryConstants.EQUAL);

            DataObject newDO = DataAccessUtil.getInstance().get(tableName, newcr);

            Row row = newDO.getRow(tableName, newcr);

            if (row != null) {
                row.set("NAME", name);
                row.set("DESCRIPTION", description);
                row.set("ISEMERGENCY", isEmergency);

                // ISDELETED is written only when it is false. This method never marks a workflow
                // deleted.
                if (!isdeleted.booleanValue()) {
                    row.set("ISDELETED", isdeleted);
                }

                if (isDefault.booleanValue()) {
                    Criteria newcr1 = new Criteria(Column.getColumn(tableName, "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);

                    // This excludes the row being edited, so only other rows lose the default
                    // flag.
                    newcr1 = newcr1.and(new Criteria(Column.getColumn(tableName, "ID"), id, QueryConstants.NOT_EQUAL));

                    DataObject dobj = DataAccessUtil.getInstance().get(tableName, newcr1);

                    Row row1 = dobj.getRow(tableName, newcr1);
                    if (row1 != null) {
                        row1.set("ISDEFAULT", Boolean.valueOf(false));

                        dobj.updateRow(row1);
                    }
                    this.rUtil.update(dobj);

                    row.set("ISDEFAULT", isDefault);
                }
            }

            newDO.updateRow(row);

            logger.log(java.util.logging.Level.FINER, "updateandconfigureworkflow() newdo::" + newDO);

            this.rUtil.update(newDO);

            if (detailsMap.get("attname") != null) {
                String attName = (String) detailsMap.get("attname");
                String attSize = (String) detailsMap.get("attsize");
                Long userId = HdServiceDeskUtil.getInstance().getUserId();
                AttachmentUtil.getInstance().addAttachments(attName, attSize + "", "ChangeWF", userId, id, System.currentTimeMillis(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public DataObject addColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {

        logger.log(java.util.logging.Level.FINER, "addcolorcodeconfiguration() configtype::" + configType + " requestmap::" + requestMap);

        StringBuffer typeBuf = new StringBuffer();
        // Every config type is written to ChangeTypeDefinition. configType only labels the system
        // log text.
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";
        DataObject ctDO = this.rUtil.constructDataObject();
        Row ctRow = new Row(tableName);
        // The log text reads like: "Priority details", then a newline, then Name: "X",
        // Description: "Y", Color Code: "Z", IsPreApproved: "true".
        typeBuf.append(configType + " details" + "\n");
        ctRow.set("NAME", requestMap.get("name"));
        ctRow.set("DESCRIPTION", requestMap.get("desc"));
        ctRow.set("COLORCODE", requestMap.get("color"));
        ctRow.set("ISPREAPPROVED", requestMap.get("ispreapproved"));
        typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
        typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
        typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        typeBuf.append(", IsPreApproved: \"" + requestMap.get("ispreapproved") + "\"");

        ctDO.addRow(ctRow);
        ctDO = this.rUtil.add(ctDO);

        logger.log(java.util.logging.Level.FINER, "addcolorcodeconfiguration() ctdo::" + ctDO);

        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 1);

        return ctDO;
    }

    public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap) throws Exception {
        logger.log(Level.FINER, "updatecolorcodeconfiguration() configtype::" + configType + " requestmap::" + requestMap);
        StringBuffer typeBuf = new StringBuffer();
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";

        // Both "ctId" and "ispreapproved" must be present in requestMap, because toString() on a
        // missing key throws NullPointerException before anything is written.
        String ctId = requestMap.get("ctId").toString();

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), (Object) ctId, QueryConstants.EQUAL));
        DataObject ctDO = DataAccessUtil.getInstance().get(sql);
        // The criteria match a single CHANGETYPEID, so the first ChangeTypeDefinition row is the
        // one being edited.
        Row ctRow = ctDO.getRow(tableName);
        ctRow.set("NAME", requestMap.get("name"));
        ctRow.set("DESCRIPTION", requestMap.get("desc"));
        ctRow.set("COLORCODE", requestMap.get("color"));
        // Boolean.valueOf(String) is true only for "true" in any case, so any other text, such as
        // "yes" or "1", stores false.
        ctRow.set("ISPREAPPROVED", Boolean.valueOf(requestMap.get("ispreapproved").toString()));
        // The audit text is built from the request values, not from the stored row, and is written
        // only after rUtil.update returns. A failed update therefore leaves no system log entry.
        typeBuf.append(configType + " details\n");
        typeBuf.append("Name: \"" + requestMap.get("name") + "\"");
        typeBuf.append(", Description: \"" + requestMap.get("desc") + "\"");
        typeBuf.append(", Color Code: \"" + requestMap.get("color") + "\"");
        typeBuf.append(", IsPreApproved: \"" + Boolean.valueOf(requestMap.get("ispreapproved").toString()) + "\"");
        ctRow.set("ISDELETED", requestMap.get("isdeleted"));
        ctDO.updateRow(ctRow);
        logger.log(Level.FINER, "updatecolorcodeconfiguration() do::" + ctDO);
        // The DataObject returned by the update replaces the local one and is what the caller
        // receives.
        ctDO = rUtil.update(ctDO);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, typeBuf.toString(), "", 2, 2);
        return ctDO;
    }

    public String deleteColorCodeConfiguration(String configType, String[] configIds) throws Exception {
        logger.log(Level.FINER, "deletecolorcodeconfiguration() configtype::" + configType + " configid::" + configIds);
        String tableName = "ChangeTypeDefinition";
        String columnName = "CHANGETYPEID";
        String successMsg = "success";
        ArrayList<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < configIds.length; i++) {
            // Ids are parsed outside the try block, so a non-numeric id aborts the whole call. Ids
            // earlier in the array stay deleted or marked as deleted.
            ids.add(new Long(configIds[i]));
            try {
                // Configuration can be removed from the DB only if there are no other references which refer to it.
                // If the delete fails, the row is marked as deleted instead.
                Criteria crit = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), QueryConstants.EQUAL);
                logger.log(Level.FINER, "deletecolorcodeconfiguration() crit::" + crit);
                rUtil.delete(crit);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Id: " + configIds[i] + " deleted.", "", 2, 3);
            } catch (Exception ex) {
                //Delete is not possible, we will mark the row as deleted.
                UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
                Criteria cri = new Criteria(Column.getColumn(tableName, columnName), new Long(configIds[i]), QueryConstants.EQUAL);
                sql.setCriteria(cri);
                sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
                rUtil.update(sql);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", configType, "Error in deleting " + configType, ex.toString(), 1, 3);
                // One failed hard delete turns the overall result into "failure", but the loop
                // still goes on to the remaining ids.
                successMsg = "failure";
            }
        }
        return successMsg;
    }

    /*Gets all cab details - cab no, cab name, and cab members (cached)*/
    public DataObject getAllCABDO() throws Exception {
        List chgCABTables = new ArrayList();
        chgCABTables.add("CABDefinition");
        chgCABTables.add("CABMembers");
        chgCABTables.add("AaaUser");
        // The same table list is passed when reading and when storing, so both calls refer to the
        // one "CHANGE_ALL_CAB" entry.
        DataObject chgCABDO = (DataObject) CacheManager.getCacheRepository().getFromCache("CHANGE_ALL_CAB", chgCABTables, true);
        if (chgCABDO == null) {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("CABDefinition"));
            sqlImpl.addSelectColumn(Column.getColumn("CABDefinition", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("CABMembers", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
            sqlImpl.addJoin(new Join("CABDefinition", "CABMembers", new String[]{"CABID"}, new String[]{"CABID"}, Join.LEFT_JOIN));
            sqlImpl.addJoin(new Join("CABMembers", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            // Rows are sorted by CAB name and then by member first name, and getAllCAB keeps this
            // order.
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("CABDefinition", "NAME"), true));
            sqlImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
            logger.log(Level.FINER, "sql in getall cab:: " + RelationalAPI.getInstance().getSelectSQL(sqlImpl));
            chgCABDO = DataAccessUtil.getInstance().get(sqlImpl);
            CacheManager.getCacheRepository().addToCache("CHANGE_ALL_CAB", chgCABDO, chgCABTables);
        }
        return chgCABDO;
    }

    /*Returns a hashmap of cabid and cabname & its users*/
    public HashMap<Long, LinkedHashMap> getAllCAB() throws Exception {
        try {
            DataObject daob = getAllCABDO();
            // LinkedHashMap keeps the order of the CABDefinition rows. Each value holds exactly
            // one entry, mapping the CAB name to its member ids.
            HashMap<Long, LinkedHashMap> cabidVsUserids = new LinkedHashMap<Long, LinkedHashMap>();

            Iterator iter = daob.getRows("CABDefinition");
            while (iter.hasNext() == true) {
                LinkedHashMap<String, ArrayList> cabnameVsUserids = new LinkedHashMap<String, ArrayList>();
                Row curCAB = (Row) iter.next();
                Long cabId = (Long) curCAB.get("CABID");
                String cabName = (String) curCAB.get("NAME");
                Criteria crit1 = new Criteria(Column.getColumn("CABMembers", "CABID"), (Object) cabId, QueryConstants.EQUAL);
                Iterator members = daob.getRows("CABMembers", crit1);
                // A CAB without members still gets an entry, with an empty list.
                ArrayList<Long> users = new ArrayList<Long>();
                cabnameVsUserids.put(cabName, users);
                while (members.hasNext() == true) {
                    Row mem = (Row) members.next();
                    Long userId = (Long) mem.get("USERID");
                    users.add(userId);
                }
                cabidVsUserids.put(cabId, cabnameVsUserids);
            }
            logger.log(Level.FINER, "Hashmap in getAllCAB:", cabidVsUserids);
            return cabidVsUserids;
        } catch (Exception e) {
            // Any failure is logged and the method returns null rather than throwing, so callers
            // must check for null.
            logger.log(Level.SEVERE, " Exception in get all cab: ", e.getMessage());
        }
        return null;
    }

    public ArrayList<Long> getUsersToBeNotified(String notifyType) throws Exception {
        //get Notification details

        DataObject notDO = nUtil.getNotificationDetails(notifyType);
        Row notRow = notDO.getRow("NotificationContent");
        Object escid = notRow.get("ESCALATETOID");
        ArrayList<Long> techUsers = new ArrayList<Long>();
        // With no ESCALATETOID on the notification content, the result is an empty list, not null.
        if (escid != null) {
            SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
            sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
            Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, QueryConstants.EQUAL);
            sqlimpl.setCriteria(escCrit);
            DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
            Iterator<Row> iter = escDo.getRows("EscalateToN");
            escDo.size("EscalateToN");
            while (iter.hasNext()) {
                Row escRow = iter.next();
                Long ownerId = (Long) escRow.get("USERID");
                techUsers.add(ownerId);
            }
        }
        return techUsers;
    }

    /* Get trimmed change details - only needed data is returned
     For projects page
     */
    public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"));
        sql.addSelectColumn(Column.getColumn("ChangeToDescription", "*"));
        String[] pkCol = {"CHANGEID"};
        sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol, Join.LEFT_JOIN));
        // At most one change matches. If none matches, an empty map is returned.
        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Map map = new HashMap();
        if (dob.containsTable("ChangeDetails")) {
            Row row = dob.getRow("ChangeDetails");
            map.put("TITLE", row.get("TITLE"));
            map.put("PRIORITYID", (Long) row.get("PRIORITYID"));
            map.put("SCHEDULEDENDTIME", (Long) row.get("SCHEDULEDENDTIME"));
            map.put("WFSTAGEID", (Long) row.get("WFSTAGEID"));
            map.put("WFSTATUSID", (Long) row.get("WFSTATUSID"));
            map.put("TECHNICIANID", (Long) row.get("TECHNICIANID"));
            map.put("CHANGEMANAGERID", (Long) row.get("CHANGEMANAGERID"));
            // FULL_DESCRIPTION is left out of the map when the change has no description row.
            if (dob.containsTable("ChangeToDescription")) {
                Row row1 = dob.getRow("ChangeToDescription");
                map.put("FULL_DESCRIPTION", row1.get("FULL_DESCRIPTION"));

            }
            // The requester, and the department derived from the requester, both come from
            // INITIATORID. Each lookup is a separate call outside this query.
            map.put("REQUESTERID", row.get("INITIATORID"));

            map.put("REQUESTER", ServiceDeskUtil.getInstance().getUserName((Long) row.get("INITIATORID")));
            Long deptId = ServiceDeskUtil.getInstance().getUserDeptID((Long) row.get("INITIATORID"));
            map.put("DEPARTMENTID", deptId);
            map.put("DEPARTMENT", ServiceDeskUtil.getInstance().getDepartmentName(deptId));

        }
        return map;
    }

    //Get all changeID for permission
    public List<Long> getAllChangeID(Long userId) throws Exception {
        logger.log(Level.FINE, "In getallchangeId for the user " + userId);
        List<Long> changeID = new ArrayList<Long>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        try {
            // This criteria limits the ids to changes allowed by the site and group restrictions,
            // so the list is not every change in the table.
            Criteria siteCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
            sql.setCriteria(siteCrit);
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            if (!dataObject.isEmpty()) {
                Iterator changesItr = dataObject.getRows("ChangeDetails");
                while (changesItr.hasNext()) {
                    Row changeRow = (Row) changesItr.next();
                    Long chngeId = (Long) changeRow.get("CHANGEID");
                    changeID.add(chngeId);
                }
            }
            return changeID;
        } catch (Exception e) {
            // The error is logged at FINE and rethrown, so callers still see the failure.
            logger.log(Level.FINE, "Exception while processing getallchangeId " + e);
            throw e;
        }
    }

    /* Get trimmed change details - only needed data is returned*/
    public HashMap getTrimmedChangeDetails(Long changeid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
        // No StageDefinition columns are selected. The displayed stage comes from WFSTAGEID, not
        // from STAGEID.
        sql.addJoin(new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
        sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        HashMap map = new HashMap();
        // When the change id does not match, the map is returned empty, without any keys.
        if (dob.containsTable("ChangeDetails")) {
            Row row = dob.getRow("ChangeDetails");

            map.put("CHANGEID", row.get("CHANGEID"));
            map.put("TITLE", row.get("TITLE"));
            map.put("STAGE", ChangeAdminUtil.getInstance().getStageDisplayName((Long) row.get("WFSTAGEID"), true));
            map.put("STATUS", ChangeAdminUtil.getInstance().getStatusDisplayName((Long) row.get("WFSTATUSID"), true));
            map.put("PRIORITY", CommonUtil.getInstance().getDispPriorityName((Long) row.get("PRIORITYID")));
            map.put("TECHNICIAN", SDUtil.getTechName((Long) row.get("TECHNICIANID"), "sdp.common.na"));
            ReadOnlyMap changeTypes = getAllChangeTypeDefinition();
            // CHANGETYPE is null when the change's type id is not among the definitions returned
            // by getAllChangeTypeDefinition.
            map.put("CHANGETYPE", (String) changeTypes.get((Long) row.get("CHANGETYPEID")));
            // The end time is formatted for the current user, with "sdp.common.na" passed as the
            // fallback key.
            map.put("SCHEDULEDENDTIME", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) row.get("SCHEDULEDENDTIME"), "sdp.common.na"));
            // OWNERID holds the raw technician id, while TECHNICIAN holds the display name.
            map.put("OWNERID", row.get("TECHNICIANID"));

        }
        return map;
    }

    //Method to get the displayNames of CM,CO,CR
    public Map getCMCOCRDisplayNames() throws Exception {
        HashMap CMCOCRMap = new HashMap();
        try {

            DataObject roleDO = getChangeRolesDO();
            if (roleDO != null) {
                logger.log(Level.FINE, "Role's Dataobject" + roleDO);
                Iterator roleIter = roleDO.getRows("ChangeRoles");
                while (roleIter.hasNext()) {
                    Row roleRow = (Row) roleIter.next();
                    String roleName = (String) roleRow.get("NAME");
                    // The map keys follow the ChangeDetails column names for each role. Roles with
                    // any other NAME are ignored.
                    if (roleName.equals("ChangeManager")) {
                        CMCOCRMap.put("CHANGEMANAGER", roleRow.get("DISPLAYNAME"));
                    } else if (roleName.equals("ChangeOwner")) {
                        CMCOCRMap.put("TECHNICIAN", roleRow.get("DISPLAYNAME"));
                    } else if (roleName.equals("ChangeRequester")) {
                        CMCOCRMap.put("INITIATOR", roleRow.get("DISPLAYNAME"));
                    }
                }
                logger.log(Level.FINE, "Role's DisplayNames" + CMCOCRMap);
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while fetching display names for cm,co,cr");


        }
        return CMCOCRMap;
    }

    /**
     * Creating ChangeForm object holding the submission, planning, review, approval,
     * implementation and closure details of the given change.
     */
    public ChangeForm getChangeForm(Long changeId, Long userId) throws RemoteException, DataAccessException, Exception {
        try {
            logger.log(Level.INFO, "In getchangeform for change" + changeId + " for user " + userId);
            ChangeForm changeFormObject = new ChangeForm();
            SubmissionForm submissionFormObject = new SubmissionForm();
            PlanningForm planningFormObject = new PlanningForm();
            ApprovalForm approvalFormObject = new ApprovalForm();
            ImplementationForm implementationFormObject = new ImplementationForm();
            ReviewForm reviewFormObject = new ReviewForm();
            ArrayList<Long> assetList = new ArrayList<Long>();
            ArrayList<Long> serviceList = new ArrayList<Long>();
            HashMap attachmentDetails = new HashMap();
            HashMap<String, Long> basicRolesMap = new HashMap();
            JSONObject changeRolesMap = new JSONObject();
            HashMap additionalFields = new HashMap();
            DataObject changeOb = getChangeDOWithSiteRule(String.valueOf(changeId));
            // An empty result means the change is missing or is filtered out by the site rule.
            if (changeOb.isEmpty()) {
                throw new Exception("Change does not exists");
            }
            Row changeRow = changeOb.getRow("ChangeDetails");
            Row descRow = changeOb.getRow("ChangeToDescription");

            // This assumes a ChangeToDescription row is always present; a null row throws here.
            submissionFormObject.setFullDescription((String) descRow.get("FULL_DESCRIPTION"));
            submissionFormObject.setTitle((String) changeRow.get("TITLE"));
            submissionFormObject.setTemplateId((Long) changeRow.get("TEMPLATEID"));
            if (changeRow.get("WFID") != null) {
                submissionFormObject.setWorkflowId((Long) changeRow.get("WFID"));
            }
            if (changeRow.get("PRIORITYID") != null) {
                submissionFormObject.setPriorityId((Long) changeRow.get("PRIORITYID"));
            }
            if (changeRow.get("SUBCATEGORYID") != null) {
                submissionFormObject.setSubCategoryId((Long) changeRow.get("SUBCATEGORYID"));
            }
            if (changeRow.get("CHANGETYPEID") != null) {
                submissionFormObject.setChangeTypeId((Long) changeRow.get("CHANGETYPEID"));
            }
            if (changeRow.get("CATEGORYID") != null) {
                submissionFormObject.setCategoryId((Long) changeRow.get("CATEGORYID"));
            }
            if (changeRow.get("IMPACTID") != null) {
                submissionFormObject.setImpactId((Long) changeRow.get("IMPACTID"));
            }
            if (changeRow.get("ITEMID") != null) {
                submissionFormObject.setItemId((Long) changeRow.get("ITEMID"));
            }
            if (changeRow.get("RISKID") != null) {
                submissionFormObject.setRiskId((Long) changeRow.get("RISKID"));
            }
            if (changeRow.get("REASONFORCHANGEID") != null) {
                submissionFormObject.setRfcId((Long) changeRow.get("REASONFORCHANGEID"));
            }
            if (changeRow.get("URGENCYID") != null) {
                submissionFormObject.setUrgencyId((Long) changeRow.get("URGENCYID"));
            }
            if (changeRow.get("CREATEDTIME") != null) {
                submissionFormObject.setCreatedTime((Long) changeRow.get("CREATEDTIME"));
            }
            if (changeRow.get("COMPLETEDTIME") != null) {
                submissionFormObject.setCompletedTime((Long) changeRow.get("COMPLETEDTIME"));
            }
            if (changeRow.get("SCHEDULEDENDTIME") != null) {
                submissionFormObject.setScheduledEndTime((Long) changeRow.get("SCHEDULEDENDTIME"));
            }
            if (changeRow.get("SCHEDULEDSTARTTIME") != null) {
                submissionFormObject.setScheduledStartTime((Long) changeRow.get("SCHEDULEDSTARTTIME"));
            }
            if (changeRow.get("SITEID") != null) {
                submissionFormObject.setSiteId((Long) changeRow.get("SITEID"));
            }
	    if (changeRow.get("GROUPID") != null) {
                submissionFormObject.setGroupId((Long) changeRow.get("GROUPID"));
            }           
	    Iterator serIter = changeOb.getRows("ChangeToService");
            while (serIter.hasNext()) {
                Row serRow = (Row) serIter.next();
                serviceList.add((Long) serRow.get("SERVICEID"));
            }
            CMDBUtil cmdbUtil = CMDBUtil.getInstance();
            Iterator assIter = changeOb.getRows("ChangeToCI");
            while (assIter.hasNext()) {
                Row assRow = (Row) assIter.next();
                Long ciid = (Long) assRow.get("CIID");
                assetList.add(ciid);
            }
            // With no linked CIs or services the setters are skipped, so the form keeps its own
            // default rather than an empty list.
            if (assetList.size() > 0) {
                submissionFormObject.setAssetId(assetList);
            }
            if (serviceList.size() > 0) {
                submissionFormObject.setServiceId(serviceList);
            }
            logger.log(Level.FINE, "getchangeform()  The service list's size: " + serviceList.size());


            if (changeRow.get("INITIATORID") != null) {
                basicRolesMap.put("INITIATORID", (Long) changeRow.get("INITIATORID"));
                submissionFormObject.setReqName(ServiceDeskUtil.getInstance().getUserName((Long) changeRow.get("INITIATORID")));
            }
            if (changeRow.get("TECHNICIANID") != null) {
                basicRolesMap.put("TECHNICIANID", (Long) changeRow.get("TECHNICIANID"));
            }
            if (changeRow.get("CHANGEMANAGERID") != null) {
                basicRolesMap.put("CHANGEMANAGERID", (Long) changeRow.get("CHANGEMANAGERID"));
            }
            // Basic roles are attached only when at least one of initiator, technician or change
            // manager is set.
            if (basicRolesMap.size() > 0) {
                submissionFormObject.setBasicRolesDetail(basicRolesMap);
            }

            changeRolesMap = getRolesDetail(changeId);
            submissionFormObject.setChangeRolesDetail(changeRolesMap);

            // getting additional field information
            additionalFields = getAddtionalFieldDetails(changeOb, (Long) changeRow.get("TEMPLATEID"), userId);
            submissionFormObject.setAdditional_fields(additionalFields);

            // all the submission form informations gathered put it into changeform object
            changeFormObject.setSubmissionForm(submissionFormObject);

            // getting planning ,review  stage informations

            DataObject planningObject = ChangeManagementUtil.getInstance().getChangeResolutionDetailsFromThreadLocal(changeId);
            Map planningReviewStageDetails = getCopyChangePlanningStage(changeId, planningObject);
            attachmentDetails = getCopyChangeAttachments(planningObject);

            // getCopyChangeAttachments always returns all six module keys, even with empty lists,
            // so every branch below runs once. The planning texts are set only inside this loop,
            // so dropping a module from its array also drops that plan text.
            Iterator attachIterator = attachmentDetails.keySet().iterator();
            while (attachIterator.hasNext()) {
                String module = (String) attachIterator.next();
                if (module.equals("GENERAL")) {
                    submissionFormObject.setSubmissionAttachmentDetails((ArrayList) attachmentDetails.get(module));
                } else if(module.equals("IMPACTDESC")) {
                    planningFormObject.setImpactdescAttachmentDetails((ArrayList) attachmentDetails.get(module));
                    planningFormObject.setImpactDesc((Map)planningReviewStageDetails.get(module));
                }else if (module.equals("BACKOUTPLAN")) {
                    planningFormObject.setBackoutAttachmentDetails((ArrayList) attachmentDetails.get(module));
                    planningFormObject.setBackoutPlan((Map)planningReviewStageDetails.get(module));
                }else if (module.equals("ROLLOUTPLAN")) {
                    planningFormObject.setRolloutAttachmentDetails((ArrayList) attachmentDetails.get(module));
                    planningFormObject.setRolloutPlan((Map)planningReviewStageDetails.get(module));
                }else if (module.equals("CHECKLIST")) {
                    planningFormObject.setChecklistAttachmentDetails((ArrayList) attachmentDetails.get(module));
                    planningFormObject.setChecklist((Map)planningReviewStageDetails.get(module));
                }else if (module.equals("REVIEW")){
                    reviewFormObject.setReviewAttachments((ArrayList) attachmentDetails.get(module));
                    reviewFormObject.setReviewContent((Map)planningReviewStageDetails.get(module));
                }
            }
            //downtime details
            Map downTimeDetails = getDownTimeDetails(changeId,userId);
            planningFormObject.setDowntimeDetails(downTimeDetails);
            // all the planning stage informations gathered put it into changeform object
            changeFormObject.setPlanningForm(planningFormObject);
            changeFormObject.setReviewFormObject(reviewFormObject);
            // approval stage
            ArrayList CABUsers = getChangeCABAsList(changeId);
            JSONObject cabInfo = getCABUsersDetails(changeId);
            approvalFormObject.setCABUsersList(CABUsers);
            approvalFormObject.setCabInfo(cabInfo);
            changeFormObject.setApprovalFormObject(approvalFormObject);

            // Implementation and closure details are written last onto the same form object, after
            // the submission, planning, review and approval parts are set.
            setImplementationForm(changeId,changeFormObject);

            setChangeClosureDetails(changeId, changeFormObject);

            return changeFormObject;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while creating changeform object" + e);
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Getting the non-null additional field values of the change (except CHANGEID) to store into changeform
     */
    private HashMap getAddtionalFieldDetails(DataObject changeOb, Long template, Long userId) throws Exception {
        try {
            logger.log(Level.INFO, "In form creation for additionalfields :template" + template);
            HashMap additionalFields = new HashMap();
            // Every change is expected to have a Change_Fields row; a null row throws on
            // getColumns.
            Row additional_fields = changeOb.getRow("Change_Fields");
            List additionalFieldName = additional_fields.getColumns();
            Iterator iter = additionalFieldName.iterator();
            while (iter.hasNext()) {
                String rowName = (String) iter.next();
                // CHANGEID is the row key, not an additional field, and null values are dropped so
                // unset fields do not appear in the map.
                if (rowName.equals("CHANGEID")) {
                    continue;
                }
                Object val = additional_fields.get(rowName);
                if (val != null) {
                    additionalFields.put(rowName, val);
                }
            }
            return additionalFields;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting additionalfields for changeform object" + e);
            throw e;
        }
    }

    /**
     * Getting CABUsers list into ArrayList format from change currently setted CAB users
     */
    private ArrayList getChangeCABAsList(Long changeId) throws Exception {
        try {
            logger.log(Level.FINE, "In getchangecabaslist for changeform" + changeId);
            DataObject currentList = getChangeCAB(changeId);
            Iterator<Row> users = currentList.getRows("ChangeToCAB");
            ArrayList<String> list = new ArrayList<String>();
            while (users.hasNext()) {
                Row row = users.next();
                // User ids are stored as strings, not Longs.
                list.add(row.get("USERID").toString());
            }
            return list;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting CABUsers list for changeform object" + e);
            throw e;
        }
    }

    /**
     * getting planing stage and downtime details of the given change id
     */
    private Map getCopyChangePlanningStage(Long changeId, DataObject planningObject) throws Exception {
        try {
            logger.log(Level.FINE, "In planning stage of change form object" + changeId);
            Map planningStageDetails = new HashMap();
            Criteria cri = new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), changeId, QueryConstants.EQUAL);
            // The resolution row for this change must be present in planningObject. A null row
            // fails on the first get below.
            Row planningRow = planningObject.getRow("ChangeResolution", cri);
            Map impactDetailsMap = new HashMap();
            impactDetailsMap.put("IMPACTDESC", planningRow.get("IMPACTDESC"));
            impactDetailsMap.put("IMPACTDESC_BY", planningRow.get("IMPACTDESC_BY"));
            impactDetailsMap.put("IMPACTDESC_ON", planningRow.get("IMPACTDESC_ON"));
            planningStageDetails.put("IMPACTDESC", impactDetailsMap);


            Map checkListDetailsMap = new HashMap();
            checkListDetailsMap.put("CHECKLIST", planningRow.get("CHECKLIST"));
            checkListDetailsMap.put("CHECKLIST_BY", planningRow.get("CHECKLIST_BY"));
            checkListDetailsMap.put("CHECKLIST_ON", planningRow.get("CHECKLIST_ON"));
            planningStageDetails.put("CHECKLIST", checkListDetailsMap);

            Map backOutPlanDetailsMap = new HashMap();
            backOutPlanDetailsMap.put("BACKOUTPLAN", planningRow.get("BACKOUTPLAN"));
            backOutPlanDetailsMap.put("BACKOUTPLAN_BY", planningRow.get("BACKOUTPLAN_BY"));
            backOutPlanDetailsMap.put("BACKOUTPLAN_ON", planningRow.get("BACKOUTPLAN_ON"));
            planningStageDetails.put("BACKOUTPLAN", backOutPlanDetailsMap);

            Map rollOutPlanDetailsMap = new HashMap();
            rollOutPlanDetailsMap.put("ROLLOUTPLAN", planningRow.get("ROLLOUTPLAN"));
            rollOutPlanDetailsMap.put("ROLLOUTPLAN_BY", planningRow.get("ROLLOUTPLAN_BY"));
            rollOutPlanDetailsMap.put("ROLLOUTPLAN_ON", planningRow.get("ROLLOUTPLAN_ON"));
            planningStageDetails.put("ROLLOUTPLAN", rollOutPlanDetailsMap);
            
            // This downtime lookup uses the session user, not the caller's userId. getChangeForm
            // never reads the DOWNTIME entry; it loads downtime again itself.
            Map downTimeMap = getDownTimeDetails(changeId, ServiceDeskUtil.getInstance().getUserId() );
            planningStageDetails.put("DOWNTIME", downTimeMap);
            
            return planningStageDetails;
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while getting planning details for change form object" + e);
            throw e;
        }
    }

    /**
     * getting attachment details, grouped by module, from corresponding change planning details
     */
    private HashMap getCopyChangeAttachments(DataObject attachObject) throws Exception {
        try {
            HashMap attachmentDetails = new HashMap();
            logger.log(Level.FINE, "In getting attachments of changeform object ,corresponding attachment object : " + attachObject);

            // The order of this array decides the insertion order only. Each module gets its own
            // list, empty when no attachment matches.
            String[] moduleArray = {"GENERAL", "IMPACTDESC", "ROLLOUTPLAN", "BACKOUTPLAN", "CHECKLIST","REVIEW"};
            for (int i = 0; i < moduleArray.length; i++) {
                Criteria cri = new Criteria(Column.getColumn("ChangeFileAttachment", "MODULE"), moduleArray[i], QueryConstants.EQUAL);
                Iterator attachments = attachObject.getRows("ChangeFileAttachment", cri);
                List attachList = new ArrayList();
                while (attachments.hasNext()) {
                    HashMap attachmentMap = new HashMap();
                    Row attRow = (Row) attachments.next();
                    String desc = (String) attRow.get("TITLE");
                    Long attId = (Long) attRow.get("ATTACHMENTID");
                    // Unboxing into a primitive throws NullPointerException when ATTACHED_BY is
                    // null. The same applies to ATTACHMENTSIZE below.
                    long userId = (Long) attRow.get("ATTACHED_BY");
                    String module = (String) attRow.get("MODULE");
                    // Module labels map "GENERAL" to "Change" and every other module to "Change_"
                    // plus its name, for example "Change_ROLLOUTPLAN".
                    if (module.equals("GENERAL")) {
                        module = "Change";
                    } else {
                        module = "Change_" + module;
                    }
                    Criteria cr = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attId, QueryConstants.EQUAL);
                    // Each attachment must have a matching SDeskAttachment row in the same
                    // DataObject. Otherwise dets is null and the next line throws.
                    Row dets = attachObject.getRow("SDeskAttachment", cr);
                    String name = (String) dets.get("ATTACHMENTNAME");
                    String key = (String) dets.get("ATTACHMENTKEY");
                    long size = (Long) dets.get("ATTACHMENTSIZE");
                    String attachPath = (String) dets.get("ATTACHMENTPATH");
                    String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
                    // The pattern is a regex: a literal dot followed by any one character, and
                    // only its first match is replaced by the attachment home. For example,
                    // "../files/a.txt" with home "/sd/att" becomes "/sd/att/files/a.txt".
                    // quoteReplacement keeps backslashes and '$' in the home path from being read
                    // as group references.
                    attachPath = attachPath.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));
                    long entryTime = System.currentTimeMillis();

                    attachmentMap.put("attach_size", size);
                    attachmentMap.put("attach_id", attId);
                    attachmentMap.put("attach_key", key);
                    attachmentMap.put("attach_userId", userId);
                    attachmentMap.put("attach_description", desc);
                    attachmentMap.put("attach_path", attachPath);
                    attachmentMap.put("attach_module", module);
                    attachmentMap.put("attach_name", name);
                    attachList.add(attachmentMap);
                }
                attachmentDetails.put(moduleArray[i], attachList);
            }
            return attachmentDetails;
        } catch (Exception e) {
            logger.log(Level.FINE, "exception while getting attachment details for change" + e);
            throw e;
        }
    }

    public JSONObject getRolesDetail(Long changeId) throws Exception {
        try 
        {
            HashMap<Long,ArrayList> existingMap = new HashMap();
            logger.log(Level.FINE, "In getRolesdetail of Change Form" + changeId);
            HashMap<Long,ArrayList> rolesMap = getGivenChangeRoles(changeId);
            ReadOnlyMap<Long, String> roleVsNameMap = getActiveChange_RolesMap(null);
            Set rolesSet = rolesMap.keySet(); 
            Iterator roleIdIterator =rolesSet.iterator();
            JSONObject roleidnamemapping = new JSONObject();
            while(roleIdIterator.hasNext())
            {
                JSONObject rolenameusermapping = new JSONObject();
                JSONObject usermapping = null;
                Long key = (Long)roleIdIterator.next();
                // Role ids with no entry in the active roles map are left out of the result.
                if(roleVsNameMap.containsKey(key))
                {
                    ListIterator valueIterator = rolesMap.get(key).listIterator();
                    ArrayList usersList = new ArrayList();
                    JSONArray userarray = new JSONArray();
                    while(valueIterator.hasNext())
                    {
                        usermapping = new JSONObject();
                        List user = (List) valueIterator.next();
                        // Each role entry is a list of user id, name and email. The id becomes the
                        // key and the name the value, for example {"5": "Ann"}.
                        usermapping.put(String.valueOf(user.get(0)), String.valueOf(user.get(1)));
                        userarray.put(usermapping);
                        usersList.add(usermapping);
                    }
                    String roleName = roleVsNameMap.get(key);
                    rolenameusermapping.put(roleName,userarray);
                    // Resulting shape: {"<roleId>": {"<roleName>": [{first part: second part},
                    // ...]}}.
                    roleidnamemapping.put(String.valueOf(key),rolenameusermapping);
                }
            }
            return roleidnamemapping;
        } catch (Exception e) {
            throw e;
        }
    }
    public void copyChangeRoles(HashMap roleidVsUsers,Long changeId) throws RemoteException, DataAccessException, Exception 
    {
        try {
            DataObject newDO = rUtil.constructDataObject();
            Iterator itr = roleidVsUsers.keySet().iterator();
            HashMap configuredUsers = new HashMap();
            while(itr.hasNext())
            {                                      
                ArrayList userList = new ArrayList();
                Long roleId = (Long)itr.next();
                // Values must be String arrays; any other type throws ClassCastException. A role
                // with a null array is skipped and left out of the notification map.
                String[] users = (String[]) roleidVsUsers.get(roleId);
                if(users != null){
                for(int ix=0;ix<users.length;ix++){
                // Each user entry must parse as a long, or NumberFormatException aborts the copy
                // before anything is stored.
                Long userID = new Long(users[ix]);
                Row newUser = new Row("ChangeRoleUserMapping");
                newUser.set("CHANGEID", changeId);
                newUser.set("USERID", userID);
                newUser.set("ROLEID", roleId);
                newDO.addRow(newUser);
                userList.add(userID);
                }
                configuredUsers.put(roleId,userList);
             }
            }
            // All mapping rows are stored in one add after the loop. Roles are notified only after
            // that add succeeds, so a failed store sends no notifications.
            rUtil.add(newDO);
            ChangeManagementUtil.getInstance().notifyRoles(configuredUsers,changeId);
        } catch (Exception e) {
            throw e;
        }
        
    }
    public ArrayList getTaskAssociatedToChange(Long changeId) throws Exception
    {
        try
        {
            SelectQueryImpl taskList = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
            taskList.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL);
                        
            taskList.setCriteria(crit);
            DataObject taskObject = DataAccessUtil.getInstance().get(taskList);
            Iterator iter = taskObject.getRows("ChangeToTaskDetails");
            ArrayList taskIDList = new ArrayList();
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                Long taskId = (Long)row.get("TASKID");
                // Details are fetched one task at a time, and the list holds TaskDetailsForm
                // objects, not task ids. A change with no tasks returns an empty list.
                TaskDetailsForm changeToTaskForm = TaskUtils.getInstance().getTaskDetails(taskId);
                taskIDList.add(changeToTaskForm);
            }
            return taskIDList;
        }
        catch(Exception e)
        {
            throw e;
        }
    }


    /**
     * It saves the list of down time details to the database.
     * @param map
     * @param changeId
     * @param operation
     * @return idmap, keyed "dt_" + index, each entry holding the encoded desc and the new DTID
     */
    public JSONObject saveDownTime(LinkedHashMap map, String changeId, String operation) throws Exception
    {
        logger.log(Level.FINER, "savedowntime() map::" + map + " changeid ::" + changeId);
        try
        {
            JSONObject idmap = new JSONObject();
            String prevDT = "None";
            String action = "ADD";
            for (int i = 0; i < map.size(); i++)
            {
                DataObject downDO = rUtil.constructDataObject();
                // The outer map is read by position, so it must be keyed by the integers 0 to
                // size-1; any other key yields null and a ClassCastException or
                // NullPointerException further down.
                LinkedHashMap innermap = (LinkedHashMap) map.get(i);
                String desc = (String) innermap.get("desc");
                // The encoded text goes only into the returned entry (see the put below); the
                // database row keeps the raw description.
                desc = URLEncoder.encode(desc, "UTF-8");
                // URLEncoder turns a space into "+", so this rewrites it as "%20". For example "db
                // down" becomes "db%20down".
                desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
                Row downRow = new Row("Change_DownTimeDetails");
                downRow.set("DESCRIPTION", (String) innermap.get("desc"));
                downRow.set("STARTTIME", (Long) innermap.get("start"));
                downRow.set("ENDTIME", (Long) innermap.get("end"));
                downRow.set("CHANGEID", new Long((String) innermap.get("changeid")));
                downDO.addRow(downRow);
                // History is written only when an operation is given and it is not "COPY"; a null
                // operation writes no history either.
                if (operation != null && !operation.equals("COPY"))
                {
                    Row historyRow = pcUtil.createHistoryRow(new Long(changeId), HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
                    downDO.addRow(historyRow);
                    downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC", prevDT, (String) innermap.get("desc"), "Change"));
                    // A start or end time of zero or less gets no diff row, so unset times leave
                    // no trace in the history.
                    if (Long.valueOf((Long) innermap.get("start")).compareTo(Long.valueOf("0")) > 0)
                    {
                        downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME", "0", innermap.get("start").toString(), "Change"));
                    }
                    if (Long.valueOf((Long) innermap.get("end")).compareTo(Long.valueOf("0")) > 0)
                    {
                        downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME", "0", innermap.get("end").toString(), "Change"));
                    }
                }
                // Each entry is added in its own call, so if a later entry fails, the earlier ones
                // stay saved and the exception is rethrown.
                rUtil.add(downDO);
                // The cached downtime details for the thread are cleared after every add so later
                // reads in the same thread see the new row.
                ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
                innermap.put("desc", desc);
                // DTID is read only after the add, and this changes the caller's own inner map,
                // not a copy.
                innermap.put("dtid", (Long) downRow.get("DTID"));
                idmap.put("dt_" + i, innermap);
            }
            logger.log(Level.FINER, "savedowntime() idmap::" + idmap);
            return idmap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Returns the details of the CAB users of a change, keyed by user id.
     * @param changeId
     * @return JSONObject of user id to cabuserdetails, where cabuserdetails is
     * {"decision":{"date":"","statusId":"","comments":""},"mailid":"","name":""}
     * @throws Exception
     */
    public JSONObject getCABUsersDetails(Long changeId) throws Exception
    {
        try
        {
            Map userDetails = CMCrossQueryUtil.getInstance().getMailList(changeId);
            List userMap = (List) userDetails.get("list");
            logger.log(Level.FINE, "CABUSers details for change " + changeId + " details" + userMap);
            List mail = (List) userDetails.get("maillist");
            List name = (List) userDetails.get("username");
            JSONObject userDetail = new JSONObject();
            int n = userMap.size();
            ArrayList recommendationHistory = CMCrossQueryUtil.getInstance().getCABRecommendationHistory(changeId);
            for (int j = 0; j < n; j++)
            {
                JSONObject userInfo = new JSONObject();
                JSONObject response = new JSONObject();
                String userId = (String) userMap.get(j);
                int recom = recommendationHistory.size();
                for (int i = 0; i < recom; i++)
                {
                    ArrayList det = (ArrayList) recommendationHistory.get(i);
                    // A recommendation matches if the user id appears anywhere in its list, and
                    // the first match wins. Positions 1 to 3 hold date, status id and comments.
                    if (det.contains(userId))
                    {
                        response.put("date", det.get(1));
                        response.put("statusId", det.get(2));
                        response.put("comments", det.get(3));
                        break;
                    }
                }
                // Users with no recommendation get empty strings, so every decision always has all
                // three keys.
                if (!response.has("date"))
                {
                    response.put("date", "");
                    response.put("statusId", "");
                    response.put("comments", "");
                }
                userInfo.put("decision", response);
                // The mail and name lists are read at the same index as the user list, so all
                // three must have the same length and order.
                userInfo.put("mailid", mail.get(j));
                userInfo.put("name", name.get(j));
                userDetail.put(userId, userInfo);
            }
            return userDetail;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while creating JSONObject for cab users details " + e);
            throw e;
        }
    }


    /**
     * Updates list of cab users to the database
     * @param changeId
     * @param updateList
     * @param loginUserID
     * @param operation
     * @throws Exception
     */
    public void updateChangeCAB(Long changeId, List<String> updateList, Long loginUserID, String operation) throws Exception
    {
        try
        {
            logger.log(Level.FINER, "updatechangecab() changeid::" + changeId + " list::" + updateList + " uid::" + loginUserID);
            DataObject currentList = this.rUtil.constructDataObject();
            Row historyRow = null;
            Iterator ir = updateList.iterator();
            while (ir.hasNext())
            {
                String userId = (String) ir.next();
                // Every id must be numeric, or a NumberFormatException stops the whole update
                // before anything is written.
                Long userIdL = new Long(userId);
                Row row = new Row("ChangeToCAB");
                row.set("CHANGEID", changeId);
                row.set("USERID", userIdL);
                currentList.addRow(row);
                if ((operation != null) && (operation.equals("COPY")))
                {
                    logger.log(Level.INFO, "history");
                }
                else
                {
                    // One history row is shared by every member added in this call. It is created
                    // on the first member, so an empty list writes no history.
                    if (historyRow == null)
                    {
                        historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeId.longValue()), loginUserID, "ADD", "Change");

                        currentList.addRow(historyRow);
                    }
                    Object hisId = historyRow.get("HISTORYID");

                    currentList.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", userId, "Change"));
                }
            }
            logger.log(Level.FINER, "updatechangecab() currentlist::" + currentList);
            currentList = this.rUtil.update(currentList);
        }
        catch (Exception e)
        {
            throw e;
        }
    }


    /**
     * Updates the value of analysis tab during Copy operation
     * @param changeId
     * @param analysisMap
     * @param errorMap
     * @return always null
     * @throws RemoteException
     *
     */
    public DataObject copyChangeAnalysisValue(Long changeId, Map analysisMap, Map errorMap)
            throws RemoteException, DataAccessException, Exception
    {
        try
        {
            logger.log(Level.INFO, "In change analysis" + analysisMap.size() + analysisMap.get("RolloutPlan"));
            DataObject resolutionDO = cmQUtil.getChangeResolutionDetails(changeId);
            Row planningRow = (Row) resolutionDO.getRow("ChangeResolution");
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeHistory"));
            sql.addSelectColumn(Column.getColumn("ChangeHistory", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChangeHistory", "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject historyObject = DataAccessUtil.getInstance().get(sql);
            Row row = historyObject.getRow("ChangeHistory");
            Long historyId = (Long) row.get("HISTORYID");
            DataObject dataObj = rUtil.constructDataObject();
            Row dataRow = new Row("ChangeHistoryDiff");
            Long userId = HdServiceDeskUtil.getInstance().getUserId();
            Set modules = analysisMap.keySet();
            Iterator moduleIterator = modules.iterator();
            while (moduleIterator.hasNext())
            {
                Object moduleKey = moduleIterator.next();
                String type = String.valueOf(moduleKey).toUpperCase();
                // The value is looked up with the original key, and its upper-cased form names
                // the column. A null value makes the equals call throw.
                String desc = (String) analysisMap.get(moduleKey);

                // The literal text "null" marks a field to leave unchanged. Any other value also
                // stamps the matching _ON and _BY columns with the current time and user.
                if (!desc.equals("null"))
                {
                    planningRow.set(type, desc);
                    planningRow.set(type + "_ON", new Long(System.currentTimeMillis()));
                    planningRow.set(type + "_BY", userId);
                    logger.log(Level.INFO, type + " : " + errorMap.get(type));
                }
            }
            resolutionDO.updateRow(planningRow);
            resolutionDO = rUtil.update(resolutionDO);
            return null;
        }
        catch (Exception e)
        {
            throw e;
        }
    }



    public void setChangeClosureDetails(Long changeID, ChangeForm changeFormObject) throws Exception
    {
        try
        {
            DataObject closeObject = getChangeToClosureCodeDO(changeID);
            logger.log(Level.FINE, "In setchangeclosuredetails of cmqueryutil for changeID" + changeID);
            Row clsRow = closeObject.getRow("ChangeToClosureCode");
            CloseForm closeFormObject = new CloseForm();
            // A CloseForm is always attached, and it stays empty when the change has no closure
            // row. Each field is copied only when it is not null.
            if (clsRow != null)
            {
                if (clsRow.get("CLOSED_BY") != null)
                {
                    closeFormObject.setClosedBy((Long) clsRow.get("CLOSED_BY"));
                    // A technician name that cannot be resolved shows as "N/A".
                    closeFormObject.setUserName(SDUtil.getTechName((Long) clsRow.get("CLOSED_BY"), "N/A"));
                }
                if (clsRow.get("CLOSED_ON") != null)
                {
                    closeFormObject.setCloseOn((Long) clsRow.get("CLOSED_ON"));
                }
                if (clsRow.get("ID") != null)
                {
                    closeFormObject.setClosureId((Long) clsRow.get("ID"));
                }
                if (clsRow.get("COMMENTS") != null)
                {
                    closeFormObject.setComments((String) clsRow.get("COMMENTS"));
                }
            }
            changeFormObject.setCloseFormObject(closeFormObject);
            logger.log(Level.FINE, "values are set in the closeformobject");
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while populating closeForm " + e);
            throw e;
        }
    }


    private void setImplementationForm(Long changeId, ChangeForm changeFormObject) throws Exception
    {
        try
        {
            logger.log(Level.FINE, "Populating implementationForm for changeID" + changeId);
            ImplementationForm implementationFormObject = new ImplementationForm();
            ArrayList taskForms = getTaskAssociatedToChange(changeId);
            // Task, worklog and downtime values are set only when non-empty, so otherwise the form
            // keeps its defaults.
            if (taskForms.size() > 0)
            {
                implementationFormObject.setTaskForms(taskForms);
            }
            Criteria ch = new Criteria(Column.getColumn("ChangeToCharge", "CHANGEID"), changeId, QueryConstants.EQUAL);
            DataObject worklogObject = DataAccessUtil.getInstance().get("ChangeToCharge", ch);
            Iterator worklogIterator = worklogObject.getRows("ChangeToCharge");
            ArrayList worklogForms = new ArrayList();
            while (worklogIterator.hasNext())
            {
                Row worklogRow = (Row) worklogIterator.next();
                Long worklogId = (Long) worklogRow.get("CHARGEID");
                // Each worklog is loaded on its own by its CHARGEID, so there is one lookup per
                // ChangeToCharge row.
                WorkLogForm worklogForm = WorkLogUtil.getInstance().viewWorkLog(new Long(worklogId.longValue()));
                worklogForms.add(worklogForm);
            }
            if ((worklogForms != null) && (worklogForms.size() > 0))
            {
                implementationFormObject.setWorkLogForms(worklogForms);
            }
            // The planning form must already be set on the change form, or this throws.
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
            Map downTimeDetails = planningFormObject.getDowntimeDetails();
            if ((downTimeDetails != null) && (downTimeDetails.size() > 0))
            {
                implementationFormObject.setDownTimeDetails(downTimeDetails);
            }
            changeFormObject.setImplementationFormObject(implementationFormObject);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while populating the implementation Form" + e);
            throw e;
        }
    }


    public void updateTaskHistory(Long changeId)
            throws RemoteException, DataAccessException, Exception
    {
        Criteria crit = new Criteria(Column.getColumn("ChangeHistory", "CHANGEID"), new Long(changeId.longValue()), QueryConstants.EQUAL);

        // Only history rows of this change whose operation is "ADD_changetask" are deleted.
        crit = crit.and(new Criteria(Column.getColumn("ChangeHistory", "OPERATION"), new String("ADD_changetask"), QueryConstants.EQUAL));

        rUtil.delete(crit);
    }


    public Boolean isRoleAllUsers(Long roleId)
            throws RemoteException, DataAccessException, Exception
    {
        DataObject roleObject = getChangeRolesDO();
        if (roleObject != null)
        {
            Iterator roleIterator = roleObject.getRows("ChangeRoles");
            while (roleIterator.hasNext())
            {
                Row roleRow = (Row) roleIterator.next();
                // The scan stops at the first row whose ID matches. It returns true only if
                // USERTYPE is exactly "ALL"; a missing table or role gives false.
                if (roleRow != null)
                {
                    Long roleIdAsString = (Long) roleRow.get("ID");
                    if (roleIdAsString.equals(roleId))
                    {
                        String userType = (String) roleRow.get("USERTYPE");
                        if ((userType != null) && (userType.equals("ALL")))
                        {
                            return Boolean.valueOf(true);
                        }
                        break;
                    }
                }
            }
        }
        return Boolean.valueOf(false);
    }



    public void updateHistoryMandatoryFields(Set tempSet, Long changeId)
            throws RemoteException, DataAccessException, Exception
    {
        // Nothing is written for a null or empty set. Otherwise one "COPY_MANDATORYFAILURE"
        // history row is written, with one diff row per field name and empty old and new values.
        if ((tempSet != null) && (!tempSet.isEmpty()))
        {
            DataObject changeDO = rUtil.constructDataObject();
            Row historyRow = pcUtil.createHistoryRow(changeId, ServiceDeskUtil.getInstance().getUserId(), "COPY_MANDATORYFAILURE", "Change");

            changeDO.addRow(historyRow);
            Iterator iter = tempSet.iterator();
            String vals = new String();
            while (iter.hasNext())
            {
                vals = (String) iter.next();
                changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), vals, "", "", "Change"));
            }

            rUtil.add(changeDO);
        }
    }



    public ArrayList getValidCABMember(ArrayList copyCABList)
            throws RemoteException, DataAccessException, Exception
    {
        ArrayList finalCABList = new ArrayList();
        Set CABList = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABMembers"));
        sql.addSelectColumn(Column.getColumn("CABMembers", "*"));
        Criteria crit = null;
        Iterator copyIterator = copyCABList.iterator();
        while (copyIterator.hasNext())
        {
            // The OR criteria has one term per id. With an empty list it stays null, but the
            // result is still empty, because only ids from the input are kept.
            if (crit == null)
            {
                crit = new Criteria(Column.getColumn("CABMembers", "USERID"), String.valueOf(copyIterator.next()), QueryConstants.EQUAL);
            }
            else
            {
                crit = crit.or(new Criteria(Column.getColumn("CABMembers", "USERID"), String.valueOf(copyIterator.next()), QueryConstants.EQUAL));
            }
        }
        sql.setCriteria(crit);
        DataObject userObject = DataAccessUtil.getInstance().get(sql);
        Iterator userIterator = userObject.getRows("CABMembers");
        while (userIterator.hasNext())
        {
            Row userRow = (Row) userIterator.next();
            String id = String.valueOf(userRow.get("USERID"));
            CABList.add(id);
        }
        // The input order and any duplicates are kept. Ids are compared as strings, so the input
        // elements must be Strings.
        copyIterator = copyCABList.iterator();
        while (copyIterator.hasNext())
        {
            String id = (String) copyIterator.next();
            if (CABList.contains(id))
            {
                finalCABList.add(id);
            }
        }
        return finalCABList;
    }



    public SelectQueryImpl getChangeTriggerQuery()
    {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        String[] joinCol31 = { "CHANGEID" };
        String[] joinCol32 = { "CHANGEID" };
        Join join3 = new Join("ChangeDetails", "ChangeToService", joinCol31, joinCol32, Join.INNER_JOIN);

        sqi.addJoin(join3);
        sqi.addSelectColumn(Column.getColumn("ChangeDetails", "*"));

        sqi.addSelectColumn(Column.getColumn("ChangeToService", "*"));

        return sqi;
    }


    public HashMap getChangeInfoForAttachment(String attachID)
    {
        HashMap changeInfo = new HashMap();
        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));

            sql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChangeFileAttachment", "ATTACHMENTID"), attachID, QueryConstants.EQUAL);

            sql.setCriteria(crit);
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Row changeRow = dataObject.getRow("ChangeFileAttachment");
            String changeID = changeRow.get("CHANGEID").toString();
            String module = (String) changeRow.get("MODULE");
            Long stageID = getChangeStageForModule(module);
            changeInfo.put("STAGEID", stageID);
            changeInfo.put("CHANGEID", changeID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return changeInfo;
    }


    private Long getChangeStageForModule(String module)
            throws Exception
    {
        String stageName = null;
        if ("GENERAL".equalsIgnoreCase(module))
        {
            stageName = "Submission";
        }
        else if ("REVIEW".equalsIgnoreCase(module))
        {
            stageName = "Review";
        }
        else if (("ROLLOUTPLAN".equalsIgnoreCase(module)) || ("IMPACTDESC".equalsIgnoreCase(module)) || ("BACKOUTPLAN".equalsIgnoreCase(module)) || ("CHECKLIST".equalsIgnoreCase(module)))
        {
            stageName = "Planning";
        }
        return ChangeAdminUtil.getInstance().getStageId(stageName);
    }


    public Vector getSiteAssetsForTech(Long id, String oper)
            throws Exception
    {
        Vector assetVec = new Vector();

        String baseTable = "ChangeDetails";
        String assetTable = "ChangeToCI";
        String baseColumn = "CHANGEID";
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable));
        Join assetJoin = new Join(baseTable, assetTable, new String[] { baseColumn },
                new String[] { baseColumn }, Join.LEFT_JOIN);

        sql.addJoin(assetJoin);

        Join resLocation = new Join(assetTable, "CI",
                new String[] { "CIID" }, new String[] { "CIID" }, Join.LEFT_JOIN);

        sql.addJoin(resLocation);
        sql.addSelectColumn(Column.getColumn(assetTable, "*"));
        sql.addSelectColumn(Column.getColumn(baseTable, "*"));
        sql.addSelectColumn(Column.getColumn("CI", "*"));

        Criteria crit = new Criteria(Column.getColumn(baseTable, baseColumn), id, QueryConstants.EQUAL);

        Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
        Criteria siteCrit = pcUtil.getSiteRestrictionCritWithOper(loggedUser, "CI", oper);
        // "NOT_IN" with no site criteria returns nothing without querying. For other operations, a
        // null site criteria means no site restriction.
        if ((siteCrit == null) && ("NOT_IN".equals(oper)))
        {
            return assetVec;
        }
        if ((crit != null) && (siteCrit != null))
        {
            crit = crit.and(siteCrit);
        }
        sql.setCriteria(crit);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if (dataObject.containsTable(assetTable))
        {
            Iterator iter = dataObject.getRows(assetTable);
            while (iter.hasNext())
            {
                Row assetRow = (Row) iter.next();

                assetVec.add((Long) assetRow.get("CIID"));
            }
        }
        return assetVec;
    }


    public ArrayList<HashMap> getAssetsForChange(Long changeId)
            throws Exception
    {
        ArrayList newCIs = new ArrayList();
        ArrayList cis = new ArrayList();
        // The asset list is filled as an output argument, and the services list passed here is
        // thrown away.
        getServicesAssetsList(changeId, new ArrayList(), cis);
        Iterator iter = cis.iterator();

        while (iter.hasNext())
        {
            Long ciid = (Long) iter.next();
            String ciName = CMDBUtil.getInstance().getCINameToDisplay(ciid);
            HashMap ciObj = new HashMap();
            ciObj.put("id", ciid);
            ciObj.put("text", ciName);
            newCIs.add(ciObj);
        }
        StringUtil.getInstance().sortListOfHashmaps(newCIs);
        return newCIs;
    }


    public ArrayList<HashMap> getServicesForChange(Long changeId)
            throws Exception
    {
        ArrayList services = new ArrayList();
        ArrayList<HashMap> toSortServices = new ArrayList();
        getServicesAssetsList(changeId, services, new ArrayList());
        Iterator iter = services.iterator();
        Hashtable servicesOptions = SDUtil.serviceDefinition();
        while (iter.hasNext())
        {
            HashMap serObj = new HashMap();
            Long serviceid = (Long) iter.next();
            // A service id missing from the service definitions gives a null text entry.
            String ciName = (String) servicesOptions.get(serviceid);
            serObj.put("id", serviceid);
            serObj.put("text", ciName);
            toSortServices.add(serObj);
        }
        StringUtil.getInstance().sortListOfHashmaps(toSortServices);
        return toSortServices;
    }

    public HashMap<Long, ArrayList> getCabIDVsUsers(long changeId) throws Exception{
        HashMap<Long, ArrayList> cabidVsUsersMap = new HashMap<Long, ArrayList>();
        HashMap<String, ArrayList> cab = CMCrossQueryUtil.getInstance().getMailList(changeId);
        ArrayList cabUserName = cab.get("username");
        ArrayList<String> cabUserIds = cab.get("list");
        ArrayList cabUsersValueList = new ArrayList();
        for(int i=0;i<cabUserIds.size();i++) {
            ArrayList userValue = new ArrayList();
            long userId = Long.parseLong(cabUserIds.get(i));
            userValue.add(Long.valueOf(userId));
            userValue.add(cabUserName.get(i));
            // This uses the static serviceDeskUtil, which must already be set before this method
            // is called.
            String emailID = serviceDeskUtil.getUserEMailID(Long.valueOf(userId));
            // An empty email address is stored as null, so callers only need to check for null.
            if("".equals(emailID)) {
                emailID = null;
            }
            userValue.add(emailID);
            cabUsersValueList.add(userValue);
        }
        // The map stays empty when the change has no CAB users. Otherwise its one key is the CAB
        // role id, and each value entry is [userId, name, email].
        if(cabUsersValueList.size() != 0) {
            Long cabRoleId = ChangeAdminUtil.getInstance().getRoleID("CAB");
            cabidVsUsersMap.put(cabRoleId, cabUsersValueList);
        }
        return cabidVsUsersMap;
    }
  }
