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
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMApproval;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query and cache helpers for change status, stage, closure-code and risk lookups. The read
 * methods print and rethrow errors, except getApprovedStatusId and updateNonLoginKeyDetails, which
 * drop them.
 */
public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class
			.getName());
	private ResourcesUtil rUtil = null;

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
					8);// No I18N
			cri = cri.and(new Criteria(Column.getColumn(
					"Change_StatusDefinition", "ISPROMINENTACTION"), // No I18N
					Boolean.TRUE, 0));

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
						0));// No I18N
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
					Boolean.TRUE, 0);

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
					"CHANGEID"), changeId, 0);// No I18N
			Criteria delCrit1 = new Criteria(Column.getColumn("ChangeToCAB",
					"USERID"), apprvrId, 0);// No I18N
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
						"STATUSNAME"), statusArray, 8);// No I18N
			} else if (permission != null
					&& permission.equals("withoutapproval")) {
				cri = new Criteria(Column.getColumn("Change_StatusDefinition",
						"STATUSNAME"), statusArray, 9);// No I18N
			}
			// selectAll is unboxed here, so a null value throws instead of meaning either choice.
			if (!selectAll) {
				if (cri != null) {
					cri = cri
							.and(new Criteria(Column.getColumn(
									"Change_StatusDefinition", "ISDELETED"), // No I18N
									Boolean.FALSE, 0));
				} else {
					cri = new Criteria(Column.getColumn(
							"Change_StatusDefinition", "ISDELETED"), // No I18N
							Boolean.FALSE, 0);
				}

				// The current status is OR-ed in after the other filters, so it stays listed even
				// when deleted or left out by the name filter; stageid must be non-null whenever
				// curStageID is set.
				if (curStageID != null && stageid.equals(curStageID)) {
					if (curStatusID != null) {
						cri = cri
								.or(new Criteria(Column.getColumn(
										"Change_StatusDefinition", "WFSTATUSID"), curStatusID, 0));// No I18N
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
						"ISDELETED"), Boolean.FALSE, 0));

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
						Boolean.FALSE, 0)); 			// NO I18N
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
						0);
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
				0)); // No I18N
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getResolutionDetails : $0 ms", // No I18N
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
						"WFSTAGEID"), stageid, 0));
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


		Criteria userIDCrit = new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userID, 0);//No I18N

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
 

}
