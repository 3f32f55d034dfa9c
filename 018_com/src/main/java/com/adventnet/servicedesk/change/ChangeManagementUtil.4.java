package com.adventnet.servicedesk.change;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ChangeManagementUtil {
	private static ChangeManagementUtil cmUtil = null;
	private static ChangeAdminUtil cmAdmin = null;
	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	private ResourcesUtil rUtil = null;
	public static DataAccessUtil dataAccess = null;
	public static ServiceDeskUtil serviceDeskUtil = null;
	public static NotificationFactory notifFac = null;
	public static CMQueryUtil cmQUtil = null;

	/**
	 * Current stage and status ids must parse as Long and exist in the admin maps, or this throws.
	 * Next ids may be blank, which leaves their names "", but must not be null.
	 */
	private LinkedHashMap getStatusDataToClient(String wfID, String userID, String changeID, String currentStageId,
			String currentStatusId, String nextStageId, String nextStatusId) throws Exception {

		LinkedHashMap stMap = new LinkedHashMap();

		ReadOnlyMap<Long, String> stageMap = cmAdmin.getAllStageIDWithName();
		ReadOnlyMap statusMap = cmAdmin.getAllStatusDefinition();

		String currentStatusName = statusMap.get(new Long(currentStatusId)).toString();
		String newStatusName = "";
		if (!nextStatusId.trim().equals("")) {
			newStatusName = statusMap.get(new Long(nextStatusId)).toString();
		}
		String currentStageName = stageMap.get(new Long(currentStageId)).toString();
		String newStageName = "";
		if (!nextStageId.trim().equals("")) {
			newStageName = stageMap.get(new Long(nextStageId)).toString();
		}

		// LinkedHashMap keeps these keys in insertion order for the client.
		stMap.put("wfId", wfID);
		stMap.put("userId", userID);
		stMap.put("changeId", changeID);
		stMap.put("currentStageId", currentStageId);
		stMap.put("currentStatusId", currentStatusId);
		stMap.put("newStageId", nextStageId);
		stMap.put("newStatusId", nextStatusId);
		stMap.put("currentStatusName", currentStatusName);
		stMap.put("newStatusName", newStatusName);
		stMap.put("currentStageName", currentStageName);
		stMap.put("newStageName", newStageName);

		logger.log(Level.FINER, "updatechangestatusdetails() map::" + stMap);

		return stMap;
	}

	public void notifyAndProcessWorkflow(Long chgID, Long sgID, Long stID, Long wfID, Long userID, String stComments)
			throws Exception {

		LinkedHashMap notificationDetailsMap = new LinkedHashMap();

		logger.log(Level.FINER, "notifyandprocessworkflow() chgid::" + chgID + " sgid::" + sgID + " stid:" + stID
				+ " wfid::" + wfID + " uid::" + userID + "stcomm::" + stComments);

		String chgIDStr = null;
		String sgIDStr = null;
		String stIDStr = null;
		String wfIDStr = null;

		if (chgID != null) {
			chgIDStr = chgID.toString();
		}

		if (sgID != null) {
			sgIDStr = sgID.toString();
		}

		if (stID != null) {
			stIDStr = stID.toString();
		}

		if (wfID != null) {
			wfIDStr = wfID.toString();
		}
		// Notify for the status just set, before any workflow rule moves the change further.
		LinkedHashMap prevStatusNotifDetails = cmUtil.updateChangeStatusNotification(chgIDStr, sgIDStr, stIDStr,
				stComments);

		LinkedHashMap currentStatusNotifDetails = null;

		TreeMap detailsMap = new TreeMap();
		// With no workflow, detailsMap stays empty, innerMap is null and no automatic step
		// happens. stIDStr must still be non-null, because new Long(null) throws.
		if (wfID != null && !wfID.equals("null")) {
			detailsMap = cmAdmin.getWorkflowConfigurationDetails(new Long(wfIDStr), new Long(sgIDStr), true);
		}
		TreeMap innerMap = (TreeMap) detailsMap.get(new Long(stIDStr));
		String nextStatusID = null;
		String nextStageID = null;

		// A workflow rule for this status advances the change as the system user. It records
		// comments tagged "bywfrule" and sends a second notification with no comments. nextstageid
		// is assumed present whenever nextstatusid is.
		if (innerMap != null && innerMap.get("nextstatusid") != null) {
			nextStatusID = innerMap.get("nextstatusid").toString();
			nextStageID = innerMap.get("nextstageid").toString();
			Long systemUID = HdServiceDeskUtil.getInstance().getSystemUser();
			cmUtil.updateChangeStageStatus(chgIDStr, nextStatusID, nextStageID, systemUID);
			updateChangeStatusComments(chgIDStr, nextStageID, nextStatusID, systemUID.toString(), "bywfrule");
			currentStatusNotifDetails = cmUtil.updateChangeStatusNotification(chgIDStr, nextStageID, nextStatusID,
					null);
		}

		// Keys are "StageName:StatusName". The earlier status goes in first. An identical key for
		// the later status would replace it.
		if (prevStatusNotifDetails != null) {
			notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(sgIDStr), false) + ":"
					+ cmAdmin.getStatusDisplayName(new Long(stIDStr), false), prevStatusNotifDetails);
		}

		if (currentStatusNotifDetails != null) {
			notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(nextStageID), false) + ":"
					+ cmAdmin.getStatusDisplayName(new Long(nextStatusID), false), currentStatusNotifDetails);
		}
		setNotificationDetailsInThreadLocal(notificationDetailsMap);

	}

	private void updateChangeStageStatus(String changeID, String statusID, String stageID, Long userID)
			throws Exception {
		cmQUtil.updateStageStatusDetails(changeID, statusID, stageID, userID);
	}
	/**
	 * Moves a change from prev to cur stage and status in one user transaction. Any exception
	 * rolls back and is rethrown to the caller.
	 */
	public void updateChangeByWorkFlow(String changeID, Long userID, String prevStageID, String prevStatusID,
			String curStageID, String curStatusID) throws Exception {
		Long compStId = ChangeAdminUtil.completedID;
		Long cancStId = ChangeAdminUtil.canceledID;
		try {
			Long changeIdL = null;
			Long prevStageIdL = null;
			Long curStatusIDL = null;
			Long curStageIDL = null;
			Long prevStatusIdL = null;

			if (changeID != null) {
				changeIdL = new Long(changeID);
			}
			if (prevStageID != null) {
				prevStageIdL = new Long(prevStageID);
			}
			if (prevStatusID != null) {
				prevStatusIdL = new Long(prevStatusID);
			}
			if (curStatusID != null) {
				curStatusIDL = new Long(curStatusID);
			}
			if (curStageID != null) {
				curStageIDL = new Long(curStageID);
			}

			// The close-mandatory check runs before the transaction begins. If any field is
			// unfilled, it throws before the transaction begins and nothing is written.
			JSONObject list= getCloseMandFields(changeIdL,prevStageIdL,curStageIDL,curStatusIDL);

			if(list != null && list.length() != 0){

				throw new ServiceDeskException("Close Mandatory fields need to be filled");

			}

			logger.log(Level.FINER, "updatechangebyworkflow() cid::" + changeID + " uid::" + userID + " prestage::"
					+ prevStageID + " prevStatus::" + prevStatusID + " curstage::" + curStageID + " curstatus::"
					+ curStatusID);
			ResourcesUtil.getInstance().getUserTransaction().begin();

			DataObject dobj = getChangeDetailsFromThreadLocal(changeIdL);
			Row detRow = dobj.getRow("ChangeDetails");

			// Read the stored stage and status before the row is overwritten. They are the "from"
			// side of the first history entry, which goes from the stored values to prev. The
			// second entry goes from prev to cur.
			Long prevToPrevStatusID = (Long) detRow.get("WFSTATUSID");
			Long prevToPrevStageID = (Long) detRow.get("WFSTAGEID");

			cmUtil.updateChangeStageStatusHistory(changeIdL, userID, prevToPrevStageID, prevStageIdL,
					prevToPrevStatusID, prevStatusIdL, "UPDATE");

			Long curStageIDNew = new Long(curStageID);

			// Approval details are updated twice, first for prev and then for cur, so both
			// transitions are processed in order. The row ends holding cur.
			detRow.set("WFSTATUSID", prevStatusIdL);
			detRow.set("WFSTAGEID", prevStageIdL);
			updateApprovalDetails(dobj, detRow, false);
			detRow.set("WFSTATUSID", curStatusIDL);
			detRow.set("WFSTAGEID", curStageIDL);
			updateApprovalDetails(dobj, detRow, false);

			logger.log(Level.FINER, "updatechangebyworkflow() row::" + detRow);

			Object prevCompTime = detRow.get("COMPLETEDTIME");
			Object curCompTime = null;
			boolean isCompTimeUpdated = false;

			// Entering Completed or Canceled stamps the current time in milliseconds. curStatusID
			// must not be null here.
			if (curStatusIDL.equals(compStId) || curStatusIDL.equals(cancStId)) {
				curCompTime = System.currentTimeMillis();
				detRow.set("COMPLETEDTIME", curCompTime);
				isCompTimeUpdated = true;
			} else {
				// Completed time is cleared when the status stored before this update was
				// Completed or Canceled. That is the stored status, not prevStatusID. Zero marks
				// it as cleared, and a history diff is still written for the change.
				if (prevToPrevStatusID.equals(compStId) || prevToPrevStatusID.equals(cancStId)) {
					curCompTime = 0L;
					detRow.set("COMPLETEDTIME", curCompTime);
					isCompTimeUpdated = true;
				}
			}

			dobj.updateRow(detRow);
			ResourcesUtil.getInstance().getPersistenceRemote().update(dobj);

			// From here userID is the system user, so the prev-to-cur history entry and the
			// completed-time diff are attributed to the system user, not the caller.
			userID = HdServiceDeskUtil.getInstance().getSystemUser();
			cmUtil.updateChangeStageStatusHistory(changeID, userID, prevStageID, curStageID, prevStatusID, curStatusID,
					"UPDATE");
			if (isCompTimeUpdated) {
				// A completed-time history diff is written only when the value actually changed. A
				// null previous value is recorded as "".
				if(prevCompTime == null || !prevCompTime.equals(curCompTime)){
					DataObject stHistoryDO = rUtil.getPersistenceRemote().constructDataObject();
					Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIdL, userID, "UPDATE",
							"Change");
					Object hisId = historyRow.get("HISTORYID");
					stHistoryDO.addRow(historyRow);
					if (prevCompTime == null && curCompTime != null) {
						stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
								"COMPLETEDTIME", "", curCompTime.toString(), "Change"));
					} else {
						stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,
								"COMPLETEDTIME", prevCompTime.toString(), curCompTime.toString(), "Change"));
					}
					logger.log(Level.FINER, "updateStagestatusdetails() completedtimedo ::" + stHistoryDO);
					rUtil.getPersistenceRemote().add(stHistoryDO);
				}
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();

		} catch (Exception e) {
			ServiceDeskUtil.rollback("Exception while updating change status by workflow.");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Null strings become null ids, and non-numeric strings throw NumberFormatException.
	 */
	public void updateChangeStageStatusHistory(String changeid, Long userID, String prevStg, String curStg,
			String prevSts, String curSts, String operation) throws Exception {

		logger.log(Level.FINER, "updatechangestagestatusHistory() changeid::" + changeid + " uid::" + userID
				+ " prevStg::" + prevStg + " curStg::" + curStg + " prevsts::" + prevSts + " cursts::" + curSts
				+ " operation::" + operation);
		Long changeidL = null;
		Long prevStgL = null;
		Long curStgL = null;
		Long prevStsL = null;
		Long curStsL = null;

		if (changeid != null) {
			changeidL = new Long(changeid);
		}
		if (prevStg != null) {
			prevStgL = new Long(prevStg);
		}
		if (curStg != null) {
			curStgL = new Long(curStg);
		}
		if (prevSts != null) {
			prevStsL = new Long(prevSts);
		}
		if (curSts != null) {
			curStsL = new Long(curSts);
		}

		updateChangeStageStatusHistory(changeidL, userID, prevStgL, curStgL, prevStsL, curStsL, operation);

	}

	public void updateChangeStageStatusHistory(Long changeid, Long userID, Long prevStgId, Long curStgId,
			Long prevStsId, Long curStsId, String operation) throws Exception {
		cmQUtil.updateChangeStageStatusHistory(changeid, userID, prevStgId, curStgId, prevStsId, curStsId, operation);
	}

	public LinkedHashMap getToAddress(String changeID, String stageID, String statusID) throws Exception {

		logger.log(Level.FINER,
				"gettoaddress() changeid::" + changeID + " stageid::" + stageID + " statusid::" + statusID);

		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = new LinkedHashMap<Long, LinkedHashMap>();

		TreeMap stagestatusMap = cmAdmin.getAllStageVsStatusDetails();

		// Lookup key joins the ids with an underscore, e.g. stage 3 and status 7 give "3_7". An
		// unknown pair gives null and the next line throws.
		String stageandstatusid = stageID + "_" + statusID;

		TreeMap statusdetails = (TreeMap) stagestatusMap.get(stageandstatusid);
		String notifyto_forctstatus = null;
		if (statusdetails.get("notify_currentstatusid") != null)
			notifyto_forctstatus = statusdetails.get("notify_currentstatusid").toString();

		if (notifyto_forctstatus != null && !notifyto_forctstatus.trim().equals("")) {
			// A comma-separated list of role ids, e.g. "1, 4" gives [1, 4]. Each part is trimmed,
			// and a non-numeric part throws NumberFormatException.
			String[] notifyto_ct = notifyto_forctstatus.split(",");

			ArrayList<Long> notifyRoles = new ArrayList<Long>();
			for (int i = 0; i < notifyto_ct.length; i++) {
				notifyRoles.add(Long.parseLong(notifyto_ct[i].trim()));
			}
			Criteria notCri = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeID, 0);
			notCri = notCri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), notifyRoles.toArray(),
					8));
			logger.log(Level.FINER, "gettoaddress() :: notcri : " + notCri);
			DataObject notDO = DataAccess.get("ChangeRoleUserMapping", notCri);

			// Every notify role gets an entry, even one with no mapped users. addCUsers depends on
			// that, since it puts into each role's map without a null check. Users are keyed by id
			// string, so a repeat keeps one entry with the latest address.
			for (int i = 0; i < notifyRoles.size(); i++) {
				LinkedHashMap userToAddressMap = new LinkedHashMap();
				Long roleId = notifyRoles.get(i);
				Iterator notItr = notDO.getRows("ChangeRoleUserMapping",
						new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleId, 0));
				while (notItr.hasNext()) {
					Row not = (Row) notItr.next();
					String toAddress = null;
					Long userId = (Long) not.get("USERID");
					toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");

					userToAddressMap.put(userId.toString(), toAddress);

				}
				roleToUserMap.put(roleId, userToAddressMap);
			}

			// Adds users derived from the change's own roles to roleToUserMap in place.
			cmUtil.addCUsers(null, changeID, roleToUserMap, notifyRoles);

		}
		logger.log(Level.FINER, "gettoaddress() addresstable::" + roleToUserMap);

		return roleToUserMap;
	}

	private void addCUsers(DataObject chgDo, String changeID, LinkedHashMap<Long, LinkedHashMap> roleToUserMap,
			ArrayList<Long> notifyRoles) throws Exception {
		logger.log(Level.FINER, "addcusers() chgdo::" + chgDo + " changeid::" + changeID + " addresstable::"
				+ roleToUserMap + " notifyRoles : " + notifyRoles);
		ReadOnlyMap<Long, String> idVsName = ChangeAdminUtil.getInstance().getRoleIdVsInternalName();

		Long chgIdL = new Long(changeID);

		// The chgDo argument is replaced by the thread-local change details. It falls back to a
		// database read when none are set.
		chgDo = getChangeDetailsFromThreadLocal(chgIdL);
		if (chgDo == null) {
			chgDo = cmQUtil.getCmCoCrDO(chgIdL);
		}

		Row vals = chgDo.getRow("ChangeDetails");

		for (int i = 0; i < notifyRoles.size(); i++) {
			Long userId = null;
			Long notifyto = notifyRoles.get(i);
			// Role internal names select whose address is added: ChangeManager, ChangeOwner and
			// ChangeRequester read a ChangeDetails column, and CAB adds every ChangeToCAB user. A
			// role id missing from idVsName throws NullPointerException.
			if (idVsName.get(notifyto).equals("ChangeManager")) {
				userId = (Long) vals.get("CHANGEMANAGERID");
			} else if (idVsName.get(notifyto).equals("ChangeOwner")) {
				userId = (Long) vals.get("TECHNICIANID");
			} else if (idVsName.get(new Long(notifyto)).equals("ChangeRequester")) {
				userId = (Long) vals.get("INITIATORID");
			} else if (idVsName.get(notifyto).equals("CAB")) {
				SelectQuery sq2 = new SelectQueryImpl(new Table("ChangeToCAB"));
				sq2.addSelectColumn(Column.getColumn("ChangeToCAB", "USERID"));
				sq2.addSelectColumn(Column.getColumn("ChangeToCAB", "CHANGEID"));
				Criteria cri2 = new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeID, 0);
				sq2.setCriteria(cri2);
				logger.log(Level.FINER, "getcusers() sql::" + RelationalAPI.getInstance().getSelectSQL(sq2));
				DataObject dObj2 = dataAccess.get(sq2);
				Iterator<Row> cabRows = dObj2.getRows("ChangeToCAB");
				while (cabRows.hasNext()) {
					String toaddress = null;
					Row cr = cabRows.next();
					Long cabUsr = (Long) cr.get("USERID");
					if (cabUsr != null) {
						toaddress = notifFac.getNotifyToAddress(cabUsr, "E-Mail");
						LinkedHashMap innerMap = roleToUserMap.get(notifyto);
						innerMap.put(cabUsr.toString(), toaddress);
					}
				}
			}
			if (userId != null) {
				String toaddress = notifFac.getNotifyToAddress(userId, "E-Mail");
				LinkedHashMap innerMap = roleToUserMap.get(notifyto);
				innerMap.put(userId.toString(), toaddress);
			}
		}
	}

	public void updateNonLoginKeyDetails(Long changeID, Long userID, String authkey) throws Exception {
		cmQUtil.updateNonLoginKeyDetails(changeID, userID, authkey);
	}

	/**
	 * Returns "successMap" and "failureMap". Each maps a role display name to the user names
	 * notified or not. A role with no users is put in failureMap with a null list.
	 */
	public LinkedHashMap updateChangeStatusNotification(String changeID, String stageID, String statusID,
			String comments) throws Exception {
		logger.log(Level.FINER, "updatechangestatusnotification() changeid::" + changeID + " stageid::" + stageID
				+ " statusid::" + statusID + " comments::" + comments);

		LinkedHashMap resultMap = new LinkedHashMap(); // To hold success and failure map
		LinkedHashMap successMap = new LinkedHashMap();
		LinkedHashMap failureMap = new LinkedHashMap();

		ReadOnlyMap roleIdVsDisplayName = cmAdmin.getRoleIdVsDisplayName();

		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = getToAddress(changeID, stageID, statusID);
		Iterator iter1 = roleToUserMap.keySet().iterator();

		while (iter1.hasNext()) {
			String notifyType = "Change_Status";
			String messageId = null;

			ArrayList successList = new ArrayList();
			ArrayList failureList = new ArrayList();
			Long roleId = (Long) iter1.next();
			LinkedHashMap userToAddressMap = roleToUserMap.get(roleId);

			if (userToAddressMap != null && !userToAddressMap.isEmpty()) {
				Iterator iter2 = userToAddressMap.keySet().iterator();
				while (iter2.hasNext()) {
					String userId = (String) iter2.next();
					String toAddress = "";
					Long notId = null;
					if (userToAddressMap.get(userId) != null)
						toAddress = (String) userToAddressMap.get(userId);
					if (toAddress != null && !toAddress.trim().equals("")) {

						// The template is built per user, so each recipient's content can differ.
						Hashtable templateDetails = cmAdmin.getNotificationTemplateDetails(stageID, statusID, changeID,
								userId, comments);
						logger.log(Level.FINER, "updatechangestatusnotification() tempdet::" + templateDetails);

						String subject = "";
						String content = "";
						if (templateDetails.get("subject") != null)
							subject = (String) templateDetails.get("subject");
						if (templateDetails.get("content") != null)
							content = (String) templateDetails.get("content");
						if (!subject.equals("") || !content.equals("")) {
							notId = ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeID), toAddress,
									subject, content, new Long("1"), null, notifyType, "Change");
							logger.log(Level.FINER, "updatechangestatusnotification() notid::" + notId);
						}
					}
					// A user counts as failed when there is no address, when both subject and
					// content are empty, or when sendNotification returns null.
					if (notId == null) {
						failureList.add(serviceDeskUtil.getUserName(new Long(userId)));
					} else {
						successList.add(serviceDeskUtil.getUserName(new Long(userId)));
					}
				}
				if (failureList.size() > 0)
					failureMap.put(roleIdVsDisplayName.get(roleId), failureList);
				if (successList.size() > 0)
					successMap.put(roleIdVsDisplayName.get(roleId), successList);
			} else {
				failureMap.put(roleIdVsDisplayName.get(roleId), null);
			}
		}

		Long statusIDL = new Long(statusID);
		Long stageIDL = new Long(stageID);
		boolean isCompl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Completed"));
		boolean isCncl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Canceled"));

		// Reaching Close with that stage's Completed or Canceled status also notifies the extra
		// completion recipients. This happens whatever the per-role results were.
		if (stageIDL.equals(ChangeAdminUtil.getInstance().getStageId("Close")) && (isCompl || isCncl)) {
			notifySplUsersOnCompletion(new Long(changeID));
		}
		resultMap.put("successMap", successMap);
		resultMap.put("failureMap", failureMap);
		return resultMap;
	}
}
