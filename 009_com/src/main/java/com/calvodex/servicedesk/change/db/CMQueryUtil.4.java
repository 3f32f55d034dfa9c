package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

// Reads and caches workflow, stage, status and template mapping data, and saves workflow status settings.
public class CMQueryUtil {

	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

	private ResourcesUtil rUtil = null;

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
				Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition", "ISDELETED"), Boolean.FALSE, 0);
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
				sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ISDELETED"), Boolean.FALSE, 0));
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
				sq.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ISEMERGENCY"), Boolean.valueOf(true), 0));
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
				sql.setCriteria(new Criteria(Column.getColumn("ChangeWF_Definition", "ISDELETED"), Boolean.FALSE, 0).and(new Criteria(Column.getColumn("ChangeWF_Definition", "ISEMERGENCY"), Boolean.TRUE, 0)));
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
			Criteria defCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, 0);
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
			Criteria defCrit = new Criteria(Column.getColumn("ChangeWF_Definition", "ISDEFAULT"), Boolean.TRUE, 0);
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
			Criteria ctcri = new Criteria(Column.getColumn("RolesToNotify", "STATUSID"), ctstatusidL, 0);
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
			Criteria ntcri = new Criteria(Column.getColumn("RolesToNotify", "STATUSID"), ntstatusidL, 0);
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
			Criteria actionscri = new Criteria(Column.getColumn("ChangeWF_Actions", "CURRENTSTATUSID"), ctstatusidL, 0);
			actionscri = actionscri.and(new Criteria(Column.getColumn("ChangeWF_Actions", "WFID"), wfidL, 0));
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
			Criteria crit = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.FALSE, 0);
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
		sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "ACTIONNAME"), null, 1));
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
}
