package com.calvodex.servicedesk.change.db;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.change.CMApproval;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Queries and updates for change non-login keys, role and stage permissions, downtimes, stage
 * statuses and CAB approvers, writing history rows for downtime and approver changes.
 */
public class CMQueryUtil
{
	/** The Logger **/
	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

	private ResourcesUtil rUtil=null;
	private ProblemAndChangeUtil pcUtil=null;
	public static DataAccessUtil dataAccess = null;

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
			logger.log(Level.INFO,"checkKeyWithUserID() userid::"+userid+" changeid::"+changeid+" Object \n"+dObj);
			if (dObj == null || dObj.isEmpty()) {
				Row row1 = null;
				Criteria crit1 = new Criteria(Column.getColumn("ApprStageToChange", "CHANGEID"), changeidL, 0);
				crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), useridL, 0));
				crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), authkey, 0));
				dObj = getApprovalDetailsDO(crit1);
				logger.log(Level.INFO,"checkKeyWithUserID():Old:  userid::"+userid+" changeid::"+changeid+" Object \n"+dObj);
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

}
