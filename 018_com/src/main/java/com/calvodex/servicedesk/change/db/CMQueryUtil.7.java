package com.calvodex.servicedesk.change.db;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database helper for change management. Builds queries and cached lookup
 * maps for change closure codes, risks, stages and statuses, and builds
 * change-to-user association criteria.
 */
public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class
			.getName());
	private ResourcesUtil rUtil = null;
	/**
	 * This is static and set from outside. Every cached lookup that misses its cache uses it.
	 */
	public static DataAccessUtil dataAccess = null;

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

}
