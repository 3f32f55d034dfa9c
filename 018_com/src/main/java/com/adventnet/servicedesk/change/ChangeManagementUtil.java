package com.adventnet.servicedesk.change;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ChangeManagementUtil {

	private static ChangeManagementUtil cmUtil = null;

	private static ChangeAdminUtil cmAdmin = null;

	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());

	private ResourcesUtil rUtil = null;

	private ProblemAndChangeUtil pcUtil = null;

	private boolean b1 = true;

	public static DataAccessUtil dataAccess = null;

	public static ChangeTemplateUtil chgTpltUtil = null;

	public static ServiceDeskUtil serviceDeskUtil = null;

	public static final String STRING_ZERO = "0";

	public static RelationalAPI relApi = null;

	public static NotificationFactory notifFac = null;

	public static NotificationUtil nUtil = null;

	public static NotificationStringParser nParser = null;

	public static HdServiceDeskUtil hdUtil = null;

	public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();

	public static CMQueryUtil cmQUtil = null;

	public static CMCrossQueryUtil cmCQUtil = null;

	public static HdCMDBUtil hdCmdbUtil = null;

	public static CMDBUtil cmdbUtil = null;

	private HashMap<String, String> fieldIdVsI18NKeys = null;

	public static final String COPY_TEMPLATEERROR = "Template is deleted";

	public static final String COPY = "COPY";

	public static final String COPY_STATUSCOMMENTSERROR = "Error while fetching default statuscomments.kindly update it";

	private static ChangeSLAUtil changeSLAUtil = null;
	private static SLAUtil slaUtil = null;

	/**
	 * Creates a new instance of ChangeManagementUtil.
	 */
	private ChangeManagementUtil() {
		try {
			this.rUtil = ResourcesUtil.getInstance();
			this.pcUtil = ProblemAndChangeUtil.getInstance();
			this.dataAccess = DataAccessUtil.getInstance();
			this.chgTpltUtil = ChangeTemplateUtil.getInstance();
			this.serviceDeskUtil = ServiceDeskUtil.getInstance();
			this.relApi = RelationalAPI.getInstance();
			this.notifFac = NotificationFactory.getInstance();
			this.nUtil = NotificationUtil.getInstance();
			this.nParser = NotificationStringParser.getInstance();
			this.hdUtil = HdServiceDeskUtil.getInstance();
			this.cmQUtil = CMQueryUtil.getInstance();
			this.cmCQUtil = CMCrossQueryUtil.getInstance();
			this.cmAdmin = ChangeAdminUtil.getInstance();
			this.hdCmdbUtil = HdCMDBUtil.getInstance();
			this.cmdbUtil = CMDBUtil.getInstance();
			this.changeSLAUtil = ChangeSLAUtil.getInstance();
			this.slaUtil = SLAUtil.getInstance();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error getting instance of apis" + e.getMessage());
		}
	}

	/**
	 * @return ChangeManagementUtil Returns the active instance of ChangeManagementUtil class.
	 */
	public static ChangeManagementUtil getInstance() {
		logger.entering("ChangeManagementUtil", "getInstance()");
		if (cmUtil == null) {
			cmUtil = new ChangeManagementUtil();
		}
		logger.exiting("ChangeManagementUtil", "getInstance()");
		return cmUtil;
	}
	
	/**
	 * @return boolean Returns true if the SLAID of the change in the ChangeDetails table is set.
	 * @param Long changeId
	 */
	public boolean doesChangeHaveSLA(Long changeId) throws Exception{
		DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
		Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
		return (slaId != null) ? true : false;
	}

	/**
	 * @return void Notifies the users whose IDs are held in the given change columns, keyed by role name.
	 * @param DataObject
	 *            chgDO
	 */
	public void notifyCMCOCR(DataObject chgDO, HashMap<String, String> notifyCMCOCR) {
		try {
			logger.log(Level.FINER, "notifycmcocr() chdo::" + chgDO + " map::" + notifyCMCOCR);
			Row notifR = chgDO.getRow("ChangeDetails");

			Long chId = (Long) notifR.get("CHANGEID");

			HashMap<Long, ArrayList> roleVsId = new HashMap<Long, ArrayList>();
			Iterator<String> notifIt = notifyCMCOCR.keySet().iterator();
			String roleName = null;
			String dbId = null;
			Long val = null;
			ArrayList usrId = null;
			while (notifIt.hasNext()) {
				roleName = notifIt.next();
				dbId = (String) notifyCMCOCR.get(roleName);
				val = (Long) notifR.get(dbId);
				if (val != null) {
					// OCR Needs to be handled for multiple values.
					usrId = new ArrayList(1);
					usrId.add(val);
					roleVsId.put(ChangeAdminUtil.getInstance().getRoleID(roleName), usrId);
				}
			}
			logger.log(Level.FINER, "notifycmcocr() rolevsid::" + roleVsId);
			if (!roleVsId.isEmpty()) {
				notifyRoles(roleVsId, chId);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while notifying Users " + notifyCMCOCR, e);
		}
	}

	/**
	 * @return Long Returns RoleID of SDChangeManager.
	 */
	public Long getSDCMRoleID() throws Exception {
		return cmCQUtil.getSDCMRoleID();
	}

	/**
	 * @return void Deletes the mentioned changes one by one.
	 * @param String[] changeIds
	 */
	public void deleteChanges(String[] changeIds) throws Exception {
		for (int i = 0; i < changeIds.length; i++) {
			String changeId = changeIds[i];
			logger.log(Level.FINER, "deletechanges() changeid::" + changeId);

			boolean changeDeleted = deleteChange(new Long(Long.parseLong(changeId)));
			if (!changeDeleted) {
				logger.log(Level.WARNING, "Change with ID: {0} is not deleted", changeIds[i]);
			}
		}
	}

	/**
	 * @return boolean Deletes mentioned change details and returns true if deletion of change is success.
	 * @param Long
	 *            changeId
	 */
	public boolean deleteChange(Long changeId) throws Exception {
		logger.log(Level.FINER, "deleteChange() changeid::" + changeId);

		DataObject dataObject = cmQUtil.getAllIncidentsOfChangeAsDO(changeId);

		List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("change", changeId, null);

		boolean res = cmQUtil.deleteChange(changeId);

		AttachmentUtil.getInstance().deleteAttachments(attachmentPath);

		if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
			DataObject changeDO = CMSubmission.getInstance().getChangeDetailsTable(changeId);
			pcUtil.updateCMDB("change", "DeleteChange", changeDO);
		}

		Iterator woIdList = null;
		Iterator woIdCausedByChgList = null;

		if (dataObject.containsTable("IncidentToChangeMapping")) {
			woIdList = dataObject.getRows("IncidentToChangeMapping");
		}
		if (dataObject.containsTable("IncidentCausedByChange")) {
			woIdCausedByChgList = dataObject.getRows("IncidentCausedByChange");
		}

		if (woIdList != null) {
			WorkOrderUtil.getInstance().detachMappedIncidents(woIdList, "HASCHANGE");
		}
		if (woIdCausedByChgList != null) {
			WorkOrderUtil.getInstance().detachMappedIncidents(woIdCausedByChgList, "HASCAUSEDBYCHANGE");
		}

		logger.log(Level.FINER, "deletechange() res::" + res);
		if (res) {
			String user = SDUtil.getTechName(serviceDeskUtil.getUserId(), "N/A");
			serviceDeskUtil.populateSystemLog("Change", "", "Change with ID: " + changeId + " is deleted", "", 2, 3);
			logger.log(Level.INFO, "Change with ID: " + changeId + " is deleted by " + user);
		}
		return res;
	}

	/**
	 * @return ArrayList Returns the history of the change; each entry is a list holding the map of history
	 *         details and the list of field differences (field, previous value, current value).
	 * @param String
	 *            changeId, Long userID
	 */
	public ArrayList getChangeHistory(String changeId, Long userID) throws Exception {
		long start = System.currentTimeMillis();
		logger.log(Level.FINER, "getchangehistory() changeid::" + changeId + " userID::" + userID);

		DataObject dataObject = cmQUtil.getChangeHistoryDO(new Long(changeId));

		ArrayList list = new ArrayList();
		if (dataObject.containsTable("ChangeHistory")) {
			Iterator hist = dataObject.getRows("ChangeHistory");
			Row curRow = null;
			while (hist.hasNext()) {
				ArrayList mainList = new ArrayList();
				HashMap histDetails = new HashMap();
				curRow = (Row) hist.next();

				histDetails.put("USER_NAME", SDUtil.getUserName((Long) curRow.get("OPERATIONOWNERID"), " "));
				histDetails.put("USER_ID", curRow.get("OPERATIONOWNERID"));
				histDetails.put("DATE", (Long) curRow.get("OPERATIONTIME"));
				histDetails.put("OPERATION", curRow.get("OPERATION"));

				ArrayList histDiffDetails = new ArrayList();
				Criteria crit = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"),
						curRow.get("HISTORYID"), 0);
				Iterator diff = dataObject.getRows("ChangeHistoryDiff", crit);
				while (diff.hasNext()) {
					Row diffRow = (Row) diff.next();
					ArrayList diffDetails = new ArrayList();
					String columnName = (String) diffRow.get("COLUMNNAME");
					String prev = (String) diffRow.get("PREV_VALUE");
					String curr = (String) diffRow.get("CURRENT_VALUE");

					if ("CATEGORYID".equals(columnName)) {
						diffDetails.add("CATEGORY");
						diffDetails.add(SDUtil.getCategoryName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getCategoryName(new Long(curr), "None"));
					} else if ("IMPACTID".equals(columnName)) {
						diffDetails.add("IMPACT");
						diffDetails.add(SDUtil.getImpactName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getImpactName(new Long(curr), "None"));
					} else if ("SUBCATEGORYID".equals(columnName)) {
						diffDetails.add("SUB CATEGORY");
						diffDetails.add(SDUtil.getSubCategoryName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getSubCategoryName(new Long(curr), "None"));
					} else if ("ITEMID".equals(columnName)) {
						diffDetails.add("ITEM");
						diffDetails.add(SDUtil.getItemName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getItemName(new Long(curr), "None"));
					} else if ("STAGEID".equals(columnName)) {
						diffDetails.add("STATUS");
						if (prev.equals("")) {
							diffDetails.add("None");
						} else {
							diffDetails.add(this.cmAdmin.getStageName(new Long(prev), "None"));
						}
						diffDetails.add(this.cmAdmin.getStageName(new Long(curr), "None"));
					} else if ("PRIORITYID".equals(columnName)) {
						diffDetails.add("PRIORITY");
						diffDetails.add(SDUtil.getPriorityName(new Long(prev), "None"));
						diffDetails.add(SDUtil.getPriorityName(new Long(curr), "None"));
					} else if ("Technician".equals(columnName)) {
						diffDetails.add("Technician");
						if (prev.equals("None")) {
							diffDetails.add("UnAssigned");
						} else {
							diffDetails.add(SDUtil.getUserName(new Long(prev), "UnAssigned"));
						}
						if (curr.equals("None")) {
							diffDetails.add("UnAssigned");
						} else {
							diffDetails.add(SDUtil.getUserName(new Long(curr), "UnAssigned"));
						}
					} else if ("CREATEDTIME".equals(columnName)) {
						diffDetails.add(columnName);
						diffDetails.add(getTimeAsString(userID, new Long(prev)));
						diffDetails.add(getTimeAsString(userID, new Long(curr)));
					} else {
						diffDetails.add(columnName);
						String value = (String) diffRow.get("PREV_VALUE");
						if ((value == null) || (value.equals(""))) {
							value = "None";
						}
						diffDetails.add(value);
						diffDetails.add(diffRow.get("CURRENT_VALUE"));
					}
					histDiffDetails.add(diffDetails);
				}
				mainList.add(histDetails);
				mainList.add(histDiffDetails);
				list.add(mainList);
			}
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getChangeHistory : $0 ms", new Object[] { Long.valueOf(end - start) });
		logger.log(Level.FINER, "getchangehistory() list::" + list);
		return list;
	}

	/**
	 * @return DataObject Returns Resolution Details for given changeId.
	 * @param Long
	 *            changeId
	 */
	public DataObject getResolutionDetails(Long changeId) throws Exception {
		return this.cmQUtil.getChangeResolutionDO(changeId);
	}

	/**
	 * @return HashMap Returns Map of Role and list of Techs who belong to the CAB for mentioned change.
	 * @param Long
	 *            changeId
	 */
	private HashMap<Long, ArrayList> getChangeCABUsers(Long changeId) throws Exception {
		logger.log(Level.FINER, "getchangecabusers() changeid::" + changeId);
		DataObject cabList = this.cmQUtil.getChangeCABUsersDO(changeId);
		HashMap cabVsUsr = new HashMap();
		ArrayList<ArrayList> wrap = new ArrayList();
		cabVsUsr.put(ChangeAdminUtil.getInstance().getRoleID("CAB"), wrap);
		boolean isEmpty = true;

		Iterator iter = cabList.getRows("ChangeToCAB");
		while (iter.hasNext()) {
			isEmpty = false;
			Row row = (Row) iter.next();
			Long userId = (Long) row.get("USERID");
			ArrayList user = new ArrayList(2);
			user.add(0, userId);
			Criteria critUser = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
			Row nameR = cabList.getRow("AaaUser", critUser);
			String usrName = (String) nameR.get("FIRST_NAME");
			user.add(1, usrName);
			wrap.add(user);
		}
		if (isEmpty) {
			cabVsUsr.put(ChangeAdminUtil.getInstance().getRoleID("CAB"), null);
		}

		logger.log(Level.FINER, "getchangecabusers() cabuser::" + cabVsUsr);
		return cabVsUsr;
	}

	/**
	 * @return DataObject Returns Resolution Details DataObject after adding value.
	 * @param Long
	 *            changeId, HttpServletRequest request, String type
	 */
	public DataObject addValueFor(Long changeId, HttpServletRequest request, String type) throws Exception {
		logger.log(Level.FINER, "addvaluefor() changeid::" + changeId + " type::" + type);
		long start = System.currentTimeMillis();
		request.getParameter("CHANGEID");
		String value = request.getParameter(type);
		DataObject resolutionDO = getResolutionDetails(changeId);
		Row resRow = resolutionDO.getRow("ChangeResolution");
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		String prevRes = "None";
		String action = "ADD";
		if (resRow.get(type) != null) {
			prevRes = (String) resRow.get(type);
			action = "UPDATE";
		}
		value = ServiceDeskUtil.getInstance().updateImageURLInData(value, changeId,
				request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), type,
				request.getRealPath("/"));
		value = this.pcUtil.getModifiedDescription(value);
		resRow.set(type, value);
		resRow.set(type + "_ON", new Long(System.currentTimeMillis()));
		resRow.set(type + "_BY", userId);
		resolutionDO.updateRow(resRow);
		if (!prevRes.equals(value)) {
			Row historyRow = this.pcUtil.createHistoryRow(new Long(changeId.longValue()),
					HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
			resolutionDO.addRow(historyRow);
			resolutionDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), type, prevRes, value,
					"Change"));
		}
		long end = System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : addCheckList : $0 ms", new Object[] { Long.valueOf(end - start) });
		logger.log(Level.FINER, "addvaluefor() do::" + resolutionDO);
		return ResourcesUtil.getInstance().update(resolutionDO, getEscapeList());
	}

	/**
	 * @return Long Returns Open Changes Count for given user.
	 * @param Long
	 *            userId
	 */
	public Long getMyOpenChangesCount(Long userId) throws Exception {
		return this.cmQUtil.getMyOpenChangesCount(userId);
	}

	/**
	 * @return ArrayList Returns List of Strings that need to be considered for escaping html tags.
	 */
	public ArrayList getEscapeList() {
		ArrayList escapeList = new ArrayList();
		return escapeList;
	}

	public JSONObject getCloseMandFields(Long changeId, Long currentStage, Long nextStage, Long nextStatus) throws Exception{
	    logger.log(Level.FINE, "getCloseMandFields():: ChangeID: "+changeId+" FromStage: "+currentStage+" NextStage: "+nextStage+" NextStatus: "+nextStatus);
		Long compStId = ChangeAdminUtil.completedID;
		ArrayList<Long> closeMandStages = new ArrayList<>();
		final boolean isClosing = (nextStatus!=null && nextStatus.equals(compStId));
	    JSONObject closeMandFields = null;
	    if(isClosing){
			LinkedHashMap stageApprMap = this.getLatestApprovalDecisionMap(changeId.toString());
			TreeMap stageMap = this.cmAdmin.getStageDetails();
			Iterator<Long> stagesItr 	=  stageMap.keySet().iterator();
			while(stagesItr.hasNext()){
				Long stageId = stagesItr.next();
				if(stageApprMap.get(stageId)!=null){
					HashMap<String, String> sgDetails = (HashMap)stageApprMap.get(stageId);
					String skipStatus 	= sgDetails.get("latestDecision");
					String isVisited 	= sgDetails.get("visited");
					String comments 	= sgDetails.get("comments");
					/* Skip the stages that were skipped by user and are not already visited*/
					if("skip".equals(skipStatus) && "false".equals(isVisited) || "preapp".equalsIgnoreCase(comments)){ continue; }
					closeMandStages.add(stageId);
				}else{
					closeMandStages.add(stageId);
				}
			}
		}else if(currentStage!=null && nextStage!=null && currentStage<nextStage){
			closeMandStages.add(currentStage);
		};
		logger.log(Level.INFO, "getCloseMandFields():: Stages that are included for closure rule check: "+closeMandStages);
		if(closeMandStages.size() != 0){
			closeMandFields = this.cmAdmin.getCloseMandFields(changeId, null, closeMandStages);
			this.setCloseMandFieldsInThreadLocal(new JSONObject().put("isclose_by_workflow", isClosing).put("close_mand_fields", closeMandFields));
		}
		return closeMandFields;
	}
	
	
	public void resetThreadLocal() throws Exception{
			this.thLocalRef.set(null);
	}

	public DataObject getChangeDetailsFromThreadLocal(Long changeId) throws Exception{
		
		HashMap hMapLcl = this.thLocalRef.get();
		DataObject chgDO = null;
		if(hMapLcl != null){
			chgDO = (DataObject)hMapLcl.get("ChangeDetails");
			if(chgDO != null){
				return chgDO;
			}
			else{
				return setChangeDetailsInThreadLocal(null, changeId);
			}
		}
		return setChangeDetailsInThreadLocal(null, changeId);
	}
	/**
	 * Caches the change details in the thread local; fetches them when chgDO is null.
	 */
	public DataObject setChangeDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception{
		
		if(chgDO == null){
			chgDO = CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
		}
		HashMap hMapLcl = this.thLocalRef.get();
		if(hMapLcl == null){
			hMapLcl = new HashMap();
			this.thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ChangeDetails",chgDO);
		return chgDO;
	}
	
	public void resetChangeDetailsInThreadLocal(){
		
		HashMap hMapLcl = this.thLocalRef.get();
		if(hMapLcl == null){
			return;
		}
		else if((hMapLcl.get("ChangeDetailsFull") != null) || (hMapLcl.get("ChangeDetails") != null)){
			hMapLcl.put("ChangeDetails",null);
			hMapLcl.put("ChangeDetailsFull",null);
		}
	}

	public DataObject getChangeResolutionDetailsFromThreadLocal(Long changeId) throws Exception{
		
		HashMap hMapLcl = this.thLocalRef.get();
		DataObject chgDO = null;
		if(hMapLcl != null){
			chgDO = (DataObject)hMapLcl.get("ChangeResolutionDetails");
			if(chgDO != null){
				return chgDO;
			}
			else{
				return setChangeResolutionDetailsInThreadLocal(null, changeId);
			}
		}
		return setChangeResolutionDetailsInThreadLocal(null, changeId);
	}
		/**
		 * Caches the change resolution details in the thread local; fetches them when chgDO is null.
		 */
	public DataObject setChangeResolutionDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception{
		
		if(chgDO == null){
			chgDO = this.cmQUtil.getChangeResolutionDetails(changeId);
		}
		HashMap hMapLcl = this.thLocalRef.get();
		if(hMapLcl == null){
			hMapLcl = new HashMap();
			this.thLocalRef.set(hMapLcl);
		}
		hMapLcl.put("ChangeResolutionDetails",chgDO);
		return chgDO;
	}
}
