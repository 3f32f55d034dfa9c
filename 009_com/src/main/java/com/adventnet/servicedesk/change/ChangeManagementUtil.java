package com.adventnet.servicedesk.change;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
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
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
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
    private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.change.ChangeManagementUtil.class.getName());

    private ResourcesUtil rUtil = null;
    private ProblemAndChangeUtil pcUtil = null;

    private boolean b1 = true;

    public static DataAccessUtil dataAccess=null;

    public static ChangeTemplateUtil chgTpltUtil=null;

    public static ServiceDeskUtil serviceDeskUtil = null;
    
    public static final String STRING_ZERO = "0";

    
    
    public static RelationalAPI relApi=null;
    public static NotificationFactory notifFac=null;
    public static NotificationUtil nUtil=null;
    public static NotificationStringParser nParser = null;
    public static HdServiceDeskUtil hdUtil=null;
    /**
     * Per-thread cache of change data under keys such as "ChangeDetails", "ChangeDetailsFull" and
     * "ChangeResolutionDetails". Entries stay until reset, so a thread that is used again sees the
     * values of its earlier work.
     */
    public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();
    public static CMQueryUtil cmQUtil=null;
    public static CMCrossQueryUtil cmCQUtil=null;
    public static HdCMDBUtil hdCmdbUtil=null;
    public static CMDBUtil cmdbUtil=null;
    private HashMap<String, String> fieldIdVsI18NKeys = null;

    
    public static final String COPY_TEMPLATEERROR = "Template is deleted";
    
    public static final String COPY = "COPY";
    
    public static final String COPY_STATUSCOMMENTSERROR = "Error while fetching default statuscomments.kindly update it";

    private static ChangeSLAUtil changeSLAUtil = null;
    private static SLAUtil slaUtil = null;
    private static StringUtil strUtil = null;

   
    /**
     * Also fills the static helper fields, so they stay null until getInstance has run once. The
     * getInstance calls run in order; if one throws, the rest stay null, the error is only logged
     * and the partly filled instance is still kept.
     */
    private ChangeManagementUtil() {
        try {
            rUtil = ResourcesUtil.getInstance();
            pcUtil = ProblemAndChangeUtil.getInstance();
            dataAccess=DataAccessUtil.getInstance();
            chgTpltUtil=ChangeTemplateUtil.getInstance();
            serviceDeskUtil = ServiceDeskUtil.getInstance();
            
            relApi=RelationalAPI.getInstance();
            notifFac=NotificationFactory.getInstance();
            nUtil=NotificationUtil.getInstance();
            nParser=NotificationStringParser.getInstance();
            hdUtil=HdServiceDeskUtil.getInstance();
            cmQUtil=CMQueryUtil.getInstance();
            cmCQUtil=CMCrossQueryUtil.getInstance();
            cmAdmin=ChangeAdminUtil.getInstance();
            hdCmdbUtil=HdCMDBUtil.getInstance();
            cmdbUtil=CMDBUtil.getInstance();
            changeSLAUtil=ChangeSLAUtil.getInstance();
            slaUtil=SLAUtil.getInstance();
            strUtil=StringUtil.getInstance();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error getting instance of apis" + e.getMessage());
        }
    }

    /**
     * Builds the instance on the first call and returns that same one afterwards.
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
     * Reads through the per-thread cache, so the answer is for whichever change is cached in this
     * thread, not necessarily changeId. A null SLAID means no SLA.
     */
    public boolean doesChangeHaveSLA(Long changeId) throws Exception {
       DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
       Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
       return (slaId != null);
    }

    /**
     * Same cache rule as doesChangeHaveSLA; returns null when the change has no SLA.
     */
    public Long getChangeSLAID(Long changeId) throws Exception {
       DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
       Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
       return slaId;
    }

    /**
     * notifyCMCOCR maps role names to ChangeDetails column names. Each column holding a user ID
     * becomes a one-user list under that role's ID, and null columns are skipped. Nothing is sent
     * when no column is set, and any exception is logged rather than thrown.
     */
    public void notifyCMCOCR(DataObject chgDO, HashMap<String, String> notifyCMCOCR) {
        try {
        	logger.log(Level.FINER,"notifycmcocr() chdo::"+chgDO+" map::"+notifyCMCOCR);
            Row notifR = chgDO.getRow("ChangeDetails");
            Long chId = (Long) notifR.get("CHANGEID");
            HashMap<Long, ArrayList> roleVsId = new HashMap<Long, ArrayList>();
            Iterator<String> notifIt = notifyCMCOCR.keySet().iterator();
            while (notifIt.hasNext()) {
                String roleName = notifIt.next();
                String dbId = notifyCMCOCR.get(roleName);
                Long val = (Long) notifR.get(dbId);
                if (val != null) {
                    ArrayList usrId = new ArrayList(1);
                    usrId.add(val);
                    roleVsId.put(ChangeAdminUtil.getInstance().getRoleID(roleName), usrId);
                }
            }
			logger.log(Level.FINER,"notifycmcocr() rolevsid::"+roleVsId);
            if (!roleVsId.isEmpty()) {
                notifyRoles(roleVsId, chId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while notifying Users " + notifyCMCOCR, e);
        }
    }

    public Long getSDCMRoleID() throws Exception {
        return cmCQUtil.getSDCMRoleID();
    }

    /**
     * deletes a list of changes based on the changeids array passed as parameter
     *
     * @param changeIds
     */
    public void deleteChanges(String changeIds[],String cancelAssocProject) throws Exception {

        // Each ID goes through Long.parseLong, so a non-numeric entry throws and stops the loop;
        // changes deleted before it stay deleted. A false result is only logged and the loop goes
        // on.
        for (int i = 0; i < changeIds.length; i++) {
            String changeId = changeIds[i];
    		logger.log(Level.FINER,"deletechanges() changeid::"+changeId);
            boolean changeDeleted = deleteChange(new Long(Long.parseLong(changeId)),cancelAssocProject);
            if (!changeDeleted) {
                //log the change which could not be deleted
                logger.log(Level.WARNING, "Change with ID: {0} is not deleted", changeIds[i]);
            }
        }
    }
   
    public boolean deleteChange(Long changeId) throws Exception {
    	return deleteChange(changeId,null);
    }
    
	/**
	 * The incident mappings, attachment paths and child projects are read before
	 * cmQUtil.deleteChange, so the steps after the deletion work from lists taken while the change
	 * still existed. Project cancellation, attachment removal, the CMDB update and incident
	 * detaching run whatever deleteChange returned. Only the "is deleted" log needs a true result;
	 * the attempt line in delBuf is always logged.
	 */
	public boolean deleteChange(Long changeId,String cancelAssocProject) throws Exception {
		logger.log(Level.FINER,"deleteChange() changeid::"+changeId);
		DataObject dataObject = cmQUtil.getAllIncidentsOfChangeAsDO(changeId);
		List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("change", changeId,null);
		ArrayList<Long> childProjectIDs = ProjectChangeAssociationUtil.getInstance().getParentChildProjects(changeId);
		boolean res;
		StringBuffer delBuf = new StringBuffer();
		delBuf.append("User " + HdServiceDeskUtil.getInstance().getLoginName() + " trying to delete Change : " + changeId);
		res = cmQUtil.deleteChange(changeId);
		
		// Projects are cancelled only when cancelAssocProject is exactly "true"; null, as passed
		// by the one-argument overload, leaves them as they are.
		if ("true".equals(cancelAssocProject) && childProjectIDs.size() > 0) {
		    ProjectChangeAssociationUtil.getInstance().cancelChildProjectOnChangeDelete(childProjectIDs);
		}
		
		AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
		if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
		    DataObject changeDO = CMSubmission.getInstance().getChangeDetailsTable(changeId);
		    pcUtil.updateCMDB("change", "DeleteChange", changeDO);
		
		}
		
		Iterator woIdList = null;
		Iterator woIdCausedByChgList = null;
		// Either mapping table may be absent from the DataObject; a missing table leaves its
		// iterator null and skips that detach.
		if (dataObject.containsTable("IncidentToChangeMapping")) {
			woIdList = dataObject.getRows("IncidentToChangeMapping");
		}
		if (dataObject.containsTable("IncidentCausedByChange")) {
			woIdCausedByChgList = dataObject.getRows("IncidentCausedByChange");
		}
		if(woIdList != null) {
			WorkOrderUtil.getInstance().detachMappedIncidents(woIdList,"HASCHANGE");
		}
		if(woIdCausedByChgList != null) {
			WorkOrderUtil.getInstance().detachMappedIncidents(woIdCausedByChgList,"HASCAUSEDBYCHANGE");
		}
	    logger.log(Level.FINER,"deletechange() res::"+res);
	    if(res) {
	    	String user = SDUtil.getTechName(serviceDeskUtil.getUserId(), "N/A");
		    serviceDeskUtil.populateSystemLog("Change", "", "Change with ID: " + changeId + " is deleted", "", 2,3);
		    logger.log(Level.INFO, "Change with ID: " + changeId + " is deleted by " + user);
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Change", "", delBuf.toString() , "", 2,3);
	    return res;
	}

    /**
     * returns the change history for the change id mentioned
     *
     * @param changeId
     * @return
     */
    public ArrayList getChangeHistory(String changeId, Long userID) throws Exception {
        long start = System.currentTimeMillis();
		logger.log(Level.FINER,"getchangehistory() changeid::"+changeId+" userID::"+userID);
        // changeId must be numeric or this throws. Each entry of the result is a two-element list:
        // a map with USER_NAME, USER_ID, DATE and OPERATION, then a list of [label, previous,
        // current] triples.
        DataObject dataObject = cmQUtil.getChangeHistoryDO(new Long(changeId));
        ArrayList list = new ArrayList();
        if (dataObject.containsTable("ChangeHistory")) {

            Iterator hist = dataObject.getRows("ChangeHistory");
            while (hist.hasNext()) {
                ArrayList mainList = new ArrayList();
                HashMap histDetails = new HashMap();
                Row curRow = (Row) hist.next();
                histDetails.put("USER_NAME", SDUtil.getUserName((Long) curRow.get("OPERATIONOWNERID"), " "));
                histDetails.put("USER_ID",  curRow.get("OPERATIONOWNERID"));
                histDetails.put("DATE", (Long) curRow.get("OPERATIONTIME"));
                histDetails.put("OPERATION", curRow.get("OPERATION"));

                ArrayList histDiffDetails = new ArrayList();
                // Diff rows are picked from the DataObject already loaded, matching this history
                // row's HISTORYID, so no query runs per entry.
                Criteria crit = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"), curRow.get("HISTORYID"), 0);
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
                    }
                    if ("IMPACTID".equals(columnName)) {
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
                        // An empty previous stage is shown as "None"; the current stage must hold
                        // a number.
                        if(prev.equals("")){
                            diffDetails.add("None");
                        }else
                            diffDetails.add(cmAdmin.getStageName(new Long(prev), "None"));
                        diffDetails.add(cmAdmin.getStageName(new Long(curr), "None"));
                    } else if ("PRIORITYID".equals(columnName)) {
                        diffDetails.add("PRIORITY");
                        diffDetails.add(SDUtil.getPriorityName(new Long(prev), "None"));
                        diffDetails.add(SDUtil.getPriorityName(new Long(curr), "None"));
                    } else if ("Technician".equals(columnName)) {
                        diffDetails.add("Technician");
                        // The literal "None" stored for a technician means unassigned; any other
                        // value must be a user ID.
                        if (prev.equals("None")) {
                            diffDetails.add("UnAssigned"); // NO I18N
                        } else {
                            diffDetails.add(SDUtil.getUserName(new Long(prev), "UnAssigned"));
                        }
                        if (curr.equals("None")) {
                            diffDetails.add("UnAssigned"); //NO I18N
                        } else {
                            diffDetails.add(SDUtil.getUserName(new Long(curr), "UnAssigned")); //NO I18N
                        }
                    } else if ("CREATEDTIME".equals(columnName)) {
                        diffDetails.add(columnName);
                        // Creation times are stored as numbers and turned into text for userID.
                        diffDetails.add(getTimeAsString(userID, new Long(prev)));
                        diffDetails.add(getTimeAsString(userID, new Long(curr)));
                    }else {
                        // Any other column shows its raw text. A null or empty previous value is
                        // shown as "None"; the current value is passed on as stored.
                        diffDetails.add(columnName);
                        String value = (String) diffRow.get("PREV_VALUE");
                        if(value==null || value.equals("")){
                            value="None";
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
        logger.log(Level.FINEST, "Time Taken : getChangeHistory : $0 ms", (end - start));
        logger.log(Level.FINER,"getchangehistory() list::"+list);
        return list;
    }

    public DataObject getResolutionDetails(Long changeId) throws Exception {
        return cmQUtil.getChangeResolutionDO(changeId);
    }

    /**
     * Returns one entry, keyed by the CAB role ID, whose value lists [userId, first name] pairs.
     * With no CAB rows the value is null, not an empty list. Each CAB user needs a matching
     * AaaUser row in the same DataObject.
     */
    private HashMap<Long, ArrayList> getChangeCABUsers(Long changeId) throws Exception {
		logger.log(Level.FINER,"getchangecabusers() changeid::"+changeId);
        DataObject cabList = cmQUtil.getChangeCABUsersDO(changeId);
        HashMap<Long, ArrayList> cabVsUsr = new HashMap<Long, ArrayList>();
        ArrayList<ArrayList> wrap = new ArrayList<ArrayList>();
        cabVsUsr.put(ChangeAdminUtil.getInstance().getRoleID("CAB"), wrap);
        boolean isEmpty = true;
        Iterator<Row> iter = cabList.getRows("ChangeToCAB");
        while (iter.hasNext()) {
            isEmpty = false;
            Row row = iter.next();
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
		logger.log(Level.FINER,"getchangecabusers() cabuser::"+cabVsUsr);
        return cabVsUsr;
    }

    /**
     * type names both the request parameter and the ChangeResolution column, and type+"_ON" and
     * type+"_BY" must exist as columns too. The change must already have a ChangeResolution row.
     */
    public DataObject addValueFor(Long changeId, HttpServletRequest request, String type) throws Exception {
		logger.log(Level.FINER,"addvaluefor() changeid::"+changeId+" type::"+type);
        long start = System.currentTimeMillis();
        request.getParameter("CHANGEID");
        String value = request.getParameter(type);
        DataObject resolutionDO = getResolutionDetails(changeId);
        Row resRow = resolutionDO.getRow("ChangeResolution");
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        String prevRes = "None";
        String action = "ADD";
        // A null stored value makes this an ADD with "None" as the previous text; anything else is
        // an UPDATE.
        if (resRow.get(type) != null) {
            prevRes = (String) resRow.get(type);
            action = "UPDATE";
        }

        value = ServiceDeskUtil.getInstance().updateImageURLInData(value, changeId, request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), type, request.getRealPath("/"));
        
        value = pcUtil.getModifiedDescription(value);

        resRow.set(type, value);
        resRow.set(type + "_ON", new Long(System.currentTimeMillis()));
        resRow.set(type + "_BY", userId);
        resolutionDO.updateRow(resRow);
        // History is written only when the text differs after image URLs and the description are
        // rewritten. Both rows go into resolutionDO, so they are saved in the one update below.
        if (!prevRes.equals(value)) {
            Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()), HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
            resolutionDO.addRow(historyRow);
            // The diff row is linked to its history row through the HISTORYID just created.
            resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), type, prevRes, value, "Change"));
        }

        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "Time Taken : addCheckList : $0 ms", (end - start));
        logger.log(Level.FINER,"addvaluefor() do::"+resolutionDO);
        return ResourcesUtil.getInstance().update(resolutionDO);
    }

    public Long getMyOpenChangesCount(Long userId) throws Exception {
        return cmQUtil.getMyOpenChangesCount(userId);
    }
    
    /**
     * Closing means nextStatus equals ChangeAdminUtil.completedID. On close every stage is checked
     * in stage order except one whose latest decision is "skip" without a visit, or whose comments
     * are "preapp" in any case; a stage with no approval entry is always checked. Otherwise only
     * the current stage is checked, and only when moving to a higher stage ID, so moving back or
     * staying returns null. Example: going from stage 2 to stage 3 checks stage 2; going from 3 to
     * 2 checks none.
     */
    public JSONObject getCloseMandFields(Long changeId, Long currentStage, Long nextStage, Long nextStatus) throws Exception {
        logger.log(Level.FINE, "getCloseMandFields():: ChangeID: "+changeId+" FromStage: "+currentStage+" NextStage: "+nextStage+" NextStatus: "+nextStatus);
        JSONObject closeMandFields = null;
        Long compStId = ChangeAdminUtil.completedID;
        ArrayList<Long> closeMandStages = new ArrayList();
        boolean isClosing = ( nextStatus != null && nextStatus.equals(compStId) );
        if(isClosing) {
            LinkedHashMap stageApprMap = getLatestApprovalDecisionMap(changeId.toString());
            TreeMap stageMap = cmAdmin.getStageDetails();
            Iterator<Long> stagesItr = stageMap.keySet().iterator();
            while(stagesItr.hasNext()){
                Long stageId = stagesItr.next();
                if(stageApprMap.get(stageId) != null) {
                    HashMap<String, String> sgDetails = (HashMap) stageApprMap.get(stageId);
                    String skipStatus = sgDetails.get("latestDecision");
                    String isVisited = sgDetails.get("visited");
                    String comments = sgDetails.get("comments");
                    if(("skip".equals(skipStatus) && "false".equals(isVisited)) || "preapp".equalsIgnoreCase(comments)) {
                        continue;
                    }
                    closeMandStages.add(stageId);
                } else {
                    closeMandStages.add(stageId);
                }
            }
        } else {
            if ((currentStage!=null && nextStage!=null && currentStage < nextStage)) { // Only the current stage is checked when moving forward
                closeMandStages.add(currentStage);
            }
        }
        logger.log(Level.INFO, "getCloseMandFields():: Stages that are included for closure rule check: "+closeMandStages);
        if(closeMandStages.size() != 0) {
            //Fetching closure rules only for the collected stages
            closeMandFields = cmAdmin.getCloseMandFields(changeId, null, closeMandStages);
            // Nothing is stored for this thread when no stage was collected.
            setCloseMandFieldsInThreadLocal(new JSONObject().put("isclose_by_workflow", isClosing).put("close_mand_fields", closeMandFields));
        }
        return closeMandFields;
    }

    /**
     * Drops the whole per-thread map, including resolution details and close rules, not just the
     * change details.
     */
    public void resetThreadLocal() throws Exception {
        thLocalRef.set(null);
    }

    /**
     * The cache holds one change under the key "ChangeDetails" and ignores changeId once filled. A
     * later call for a different change in the same thread gets the first change back until
     * resetChangeDetailsInThreadLocal or resetThreadLocal runs. changeId is used only to load when
     * nothing is cached.
     */
    public DataObject getChangeDetailsFromThreadLocal (Long changeId) throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        DataObject chgDO = null;
        if (hMapLcl != null) {
            chgDO = (DataObject) hMapLcl.get("ChangeDetails");
            if (chgDO != null) {
                return chgDO;
            }
            return setChangeDetailsInThreadLocal(null, changeId);
        } else {
            return setChangeDetailsInThreadLocal(null, changeId);
        }
    }

    /**
     * A null chgDO is first loaded from changeId, and the map is created on first use in this
     * thread. The stored value replaces any change already cached.
     */
    public DataObject setChangeDetailsInThreadLocal (DataObject chgDO, Long changeId) throws Exception {
        if (chgDO == null) {
            chgDO = CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
        }
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeDetails", chgDO);
        return chgDO;
    }

    /**
     * Entries are set to null rather than removed; the getters treat null as empty and reload on
     * next use. Resolution details stay cached.
     */
    public void resetChangeDetailsInThreadLocal () {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("ChangeDetailsFull") != null || hMapLcl.get("ChangeDetails") != null) {
            hMapLcl.put("ChangeDetails", null);
            hMapLcl.put("ChangeDetailsFull", null);
        }
    }

    /**
     * Same cache rule as getChangeDetailsFromThreadLocal: whatever is cached is returned
     * regardless of changeId.
     */
    public DataObject getChangeResolutionDetailsFromThreadLocal (Long changeId) throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        DataObject chgDO = null;
        if (hMapLcl != null) {
            chgDO = (DataObject) hMapLcl.get("ChangeResolutionDetails");
            if (chgDO != null) {
                return chgDO;
            }

            return setChangeResolutionDetailsInThreadLocal(null, changeId);
        } else {
            return setChangeResolutionDetailsInThreadLocal(null, changeId);
        }
    }

}
