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
    sql.addJoin(new Join("ChangeDetails", "ChangeToService", new String[]{"CHANGEID" }, new String[]{"CHANGEID" }, 1));
    Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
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
		HashMap hMapLcl = (HashMap)ChangeManagementUtil.getInstance().thLocalRef.get();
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
			sql.addJoin(new Join("ChangeDetails", "ChangeResolution", pkCol, pkCol, 1));
			sql.addJoin(new Join("ChangeDetails", "Change_Fields", pkCol, pkCol, 1));
			sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol, 1));
			sql.addJoin(new Join("ChangeDetails", "SiteDefinition", new String[]{ "SITEID" }, new String[]{ "SITEID" }, "ChangeDetails", "SiteDefinition", 1));
			pcUtil.addAaaUserToSQL(sql, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
			pcUtil.addAaaUserToSQL(sql, "INITIATORID", "ChangeDetails", "ChangeRequester");
			pcUtil.addAaaUserToSQL(sql, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
			pcUtil.addSdUserToSQL(sql, "INITIATORID", "ChangeDetails", "SDUser");
			// changeId must parse as a long. It is parsed again for each of the later queries.
			Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), 0);
			sql.setCriteria(crit);
			logger.log(Level.FINE, "sql in getchangedo:::" + RelationalAPI.getInstance().getSelectSQL(sql));
			dataObject = LookUpUtil.getPersistence().get(sql);

			SelectQuery serviceSql = new SelectQueryImpl(Table.getTable("ChangeToService"));
			serviceSql.addSelectColumn(Column.getColumn("ChangeToService", "*"));
			Criteria serviceCrit = new Criteria(Column.getColumn("ChangeToService", "CHANGEID"), new Long(changeId), 0);
			serviceSql.setCriteria(serviceCrit);
			DataObject serviceDO = DataAccessUtil.getInstance().get(serviceSql);
			// The service, CI and attachment tables are each fetched by CHANGEID in their own
			// query and merged into the main object.
			dataObject.merge(serviceDO);

			SelectQuery ciSQL = new SelectQueryImpl(Table.getTable("ChangeToCI"));
			ciSQL.addSelectColumn(Column.getColumn("ChangeToCI", "*"));
			Criteria assetCrit = new Criteria(Column.getColumn("ChangeToCI", "CHANGEID"), new Long(changeId), 0);
			ciSQL.setCriteria(assetCrit);
			DataObject ciDO = DataAccessUtil.getInstance().get(ciSQL);
			dataObject.merge(ciDO);

			SelectQuery attSql = new SelectQueryImpl(Table.getTable("ChangeFileAttachment"));
			attSql.addSelectColumn(Column.getColumn("ChangeFileAttachment", "*"));
			Criteria attCrit1 = new Criteria(Column.getColumn("ChangeFileAttachment", "CHANGEID"), new Long(changeId), 0);
			attSql.setCriteria(attCrit1);
			DataObject attDO = DataAccessUtil.getInstance().get(attSql);
			dataObject.merge(attDO);

			
			// Attachment ids come only from the ChangeFileAttachment rows fetched just above. With
			// no attachments, the list passed on is empty.
			ArrayList<Long> attachmentIds = new ArrayList<Long>();
			Iterator<Row> attchIds = attDO.getRows("ChangeFileAttachment");
			while(attchIds.hasNext()) {
            Row data = (Row)attchIds.next();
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
		logger.log(Level.FINEST, "Time Taken : getChangeDO : $0 ms", new Object[]{ Long.valueOf(end - start) });
		logger.exiting("ChangeManagementUtil", "getChangeDO", new Object[]{ changeId });
		return dataObject;
	}

	public DataObject getChangeDetailsTableDO(Long changeId) throws Exception {
		Criteria detCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
		return DataAccessUtil.getInstance().get("ChangeDetails", detCri);
	}

	public DataObject getBasicDO(String changeId) throws Exception {
		logger.entering("ChangeManagementUtil", "getBasicDO", new Object[]{ changeId });
		long start = System.currentTimeMillis();
		DataObject dataObject = null;
		HashMap hMapLcl = (HashMap)ChangeManagementUtil.getInstance().thLocalRef .get();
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
			sql.addJoin(new Join("ChangeDetails", "Change_Fields", pkCol, pkCol, 1));
			sql.addJoin(new Join("ChangeDetails", "ChangeToCI", pkCol, pkCol, 1));
			sql.addJoin(new Join("ChangeDetails", "ChangeToService", pkCol, pkCol, 1));
			sql.addJoin(new Join("ChangeDetails", "ChangeToDescription", pkCol, pkCol, 1));
			sql.addJoin(new Join("ChangeDetails", "ChangeApprovalDetails", pkCol, pkCol, 1));
			sql.addJoin(new Join("ChangeDetails", "SiteDefinition", new String[]{ "SITEID" }, new String[]{ "SITEID" }, "ChangeDetails", "SiteDefinition", 1));
			pcUtil.addAaaUserToSQL(sql, "TECHNICIANID", "ChangeDetails", "ChangeOwner");
			pcUtil.addAaaUserToSQL(sql, "INITIATORID", "ChangeDetails", "AaaUser");
			pcUtil.addAaaUserToSQL(sql, "CHANGEMANAGERID", "ChangeDetails", "ChangeManager");
			pcUtil.addSDeskAttachmentToSQL(sql, "ChangeDetails", "ChangeFileAttachment", "CHANGEID", "CHANGEID");
			Criteria crit = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), 0);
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
		logger.log(Level.FINEST, "Time Taken : getBasicDO : $0 ms", new Object[]{ Long.valueOf(end - start) });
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
		Iterator temp = dataObject.getRows("ChangeToCI");
		List<Row> deleteRowList = new ArrayList<Row>();
		while (temp.hasNext()) {
			Row row = (Row)temp.next();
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
			Criteria curr = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId), 0);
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
		DataObject approvalStageDataObject = cmQUtil.getApprovalStageDO(new Criteria(Column.getColumn("ApprStageToChange", "CHANGEID"), new Long(changeId.longValue()), 0));
		// A change with no ChangeDetails row returns false, and nothing is deleted.
		if (dataObject.containsTable("ChangeDetails"))
		{
			if (HdServiceDeskUtil.getInstance().getUserId() != null)
			{
				HdServiceDeskUtil.getInstance().updateRecentItemsList(changeId, "Change", HdServiceDeskUtil.getInstance().getUserId());
			}
			// The change delete and the approval stage update share one user transaction, so both
			// are committed together. An exception before commit leaves this method without a
			// rollback call.
			rUtil.getUserTransaction().begin();
			rUtil.delete(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), 0));
			// getRow yields a single ApprovalStage row, so only that one is removed even if the
			// criteria matched several.
			Row row = approvalStageDataObject.getRow("ApprovalStage");
			if(row != null)
			{
				approvalStageDataObject.deleteRow(row);
				approvalStageDataObject = ResourcesUtil.getInstance().update(approvalStageDataObject);
			}
			rUtil.getUserTransaction().commit();
			return true;
		}
		return false;
	}

	public DataObject getApprovalStageDO(Criteria cri) throws Exception {
		logger.log(Level.FINER, "getapprovalstagedo() cri::" + cri);
		SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
		sql1.addSelectColumn(Column.getColumn("ApprStageToChange", "*"));
		sql1.addSelectColumn(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"));
		sql1.addJoin(new Join("ApprStageToChange", "ApprovalStage", new String[]{ "APPROVAL_STAGEID" }, new String[]{ "APPROVAL_STAGEID" }, 1));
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
		sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(changeId.longValue()), 0));
		DataObject dataObject = LookUpUtil.getPersistence().get(sql);

		logger.log(Level.FINER, "getChangeHistoryDO() dataObject ::" + dataObject);
		return dataObject;
	}

	public DataObject getChangeResolutionDO(Long changeId) throws Exception {
		logger.log(Level.FINER, "getChangeResolutionDO() changeid ::" + changeId);
		long end, start = System.currentTimeMillis();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable( "ChangeResolution" ));
		sql.addSelectColumn(Column.getColumn("ChangeResolution", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), changeId, 0));
		end = System.currentTimeMillis();
		DataObject dataObject = LookUpUtil.getPersistence().get(sql);
		logger.log(Level.FINER, "getChangeResolutionDO() dataobject ::" + dataObject);
		logger.log(Level.FINER, "Time Taken : getResolutionDetails : $0 ms", new Object[]{ Long.valueOf(end - start) });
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
		sql.addJoin(new Join("ChangeToCAB", "AaaUser", new String[]{ "USERID" }, new String[]{ "USER_ID" }, 1));
		sql.setCriteria(new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, 0));
		DataObject cabList = DataAccessUtil.getInstance().get(sql);
		logger.log(Level.FINER, "getChangeCABUsersDO() dataobject ::" + cabList);
		return cabList;
	}

  }
