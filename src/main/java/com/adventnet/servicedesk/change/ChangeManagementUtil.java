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
import com.calvodex.servicedesk.utils.SmsConfigUtil;
import java.util.Hashtable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import java.util.UUID;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import java.util.Locale;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.ds.query.SelectQuery;
import java.util.Arrays;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import java.util.Vector;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import java.util.Set;
import com.calvodex.servicedesk.change.form.ApprovalForm;
import org.json.JSONArray;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import java.util.Collection;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;
import java.io.File;
import java.io.IOException;
import java.util.ListIterator;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.adventnet.ds.query.util.QueryUtil;
import java.util.LinkedHashSet;
import java.util.Date;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;

/**
 * One instance, created by getInstance, is shared by all callers; request-specific data is kept
 * per thread in thLocalRef rather than in instance fields.
 */
public class ChangeManagementUtil {

    /**
     * Created on the first getInstance call and reused afterwards; several methods call cmUtil
     * directly instead of this, so they rely on getInstance having already run.
     */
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

    
    
    /**
     * These public statics, like dataAccess, chgTpltUtil and serviceDeskUtil above, stay null
     * until the constructor assigns them from each helper's getInstance.
     */
    public static RelationalAPI relApi=null;
    public static NotificationFactory notifFac=null;
    public static NotificationUtil nUtil=null;
    public static NotificationStringParser nParser = null;
    public static HdServiceDeskUtil hdUtil=null;
    /**
     * Per-thread map behind every get, set and reset pair below. The setters create it on demand,
     * resetThreadLocal drops it whole, and its entries otherwise stay for the life of the thread,
     * so a thread that handles another request still sees them unless something resets them.
     */
    public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();
    public static CMQueryUtil cmQUtil=null;
    public static CMCrossQueryUtil cmCQUtil=null;
    public static HdCMDBUtil hdCmdbUtil=null;
    public static CMDBUtil cmdbUtil=null;
    private HashMap<String, String> fieldIdVsI18NKeys = null;

    
    /**
     * Same text as the exception copyChange throws when the source change's template is deleted;
     * that throw uses the literal rather than this constant.
     */
    public static final String COPY_TEMPLATEERROR = "Template is deleted";
    
    public static final String COPY = "COPY";
    
    /**
     * Same text as the STATUSCOMMENTS fallback getSubmissionStageValues stores when the resource
     * bundle lookup fails.
     */
    public static final String COPY_STATUSCOMMENTSERROR = "Error while fetching default statuscomments.kindly update it";

    private static ChangeSLAUtil changeSLAUtil = null;
    private static SLAUtil slaUtil = null;
    private static StringUtil strUtil = null;

   
    /**
     * All handles are fetched in one try block, so an exception from one getInstance leaves that
     * handle and every later one null, with only a SEVERE log entry to show for it.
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
     * Returns the one shared instance, building it, and with it the static helper handles, on the
     * first call.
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
     * Reads SLAID from the thread-local ChangeDetails, which is loaded for changeId only when the
     * slot is empty; a slot already filled for another change is answered from instead.
     */
    public boolean doesChangeHaveSLA(Long changeId) throws Exception {
       DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
       Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
       return (slaId != null);
    }

    /**
     * Same lookup as doesChangeHaveSLA, returning the SLA id itself, or null when the change has
     * none.
     */
    public Long getChangeSLAID(Long changeId) throws Exception {
       DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
       Long slaId = (Long) changeDO.getFirstValue("ChangeDetails", "SLAID");
       return slaId;
    }

    /**
     * The map pairs a role name with the name of the ChangeDetails column holding that role's
     * user. Each column with a value becomes a one-user list under the role's id from
     * ChangeAdminUtil, and the assignment templates go out through notifyRoles with chgDO's change
     * id. Any exception is logged, not thrown.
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
                // The column must hold a Long user id; a null column is skipped, so a role with no
                // user is left out of the notification.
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

    /**
     * Delegates to the cross-query helper for the change-manager role id.
     */
    public Long getSDCMRoleID() throws Exception {
        return cmCQUtil.getSDCMRoleID();
    }

    /**
     * deletes a list of changes based on the changeids array passed as parameter
     *
     * @param changeIds
     */
    public void deleteChanges(String changeIds[],String cancelAssocProject) throws Exception {

        // Ids are parsed one at a time, so a non-numeric entry throws NumberFormatException and
        // stops the loop, leaving earlier ids deleted and later ones untouched; a false result
        // from deleteChange is only logged as a warning.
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
   
    /**
     * Passing null means no child project is cancelled, since deleteChange cancels them only for
     * the exact text true.
     */
    public boolean deleteChange(Long changeId) throws Exception {
    	return deleteChange(changeId,null);
    }
    
	/**
	 * The incident mappings, attachment paths and child projects are read before
	 * cmQUtil.deleteChange, so the steps after the deletion work from lists taken while the change
	 * still existed. Project cancellation, the CMDB update and incident detaching run whatever
	 * deleteChange returned. Attachment removal and the "is deleted" log need a true result;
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
		// Read before the row is deleted so updateCMDB below still receives the change's details;
		// it stays null when the CMDB is off, in which case updateCMDB is not called either.
		DataObject cmdbChangeDO = HdServiceDeskUtil.getInstance().isCMDBEnabled() ? CMSubmission.getInstance().getChangeDetailsTable(changeId) : null;
		res = cmQUtil.deleteChange(changeId);
		
		// Comparing the literal first makes a null flag simply count as not true.
		if ("true".equals(cancelAssocProject) && childProjectIDs.size() > 0) {
		    ProjectChangeAssociationUtil.getInstance().cancelChildProjectOnChangeDelete(childProjectIDs);
		}
		
		if (res) {
			AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
		}
		if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
		    pcUtil.updateCMDB("change", "DeleteChange", cmdbChangeDO);
		
		}
		
		Iterator woIdList = null;
		Iterator woIdCausedByChgList = null;
		// Either mapping table may be absent from the DataObject when the change had no such
		// incidents; incidents linked through IncidentToChangeMapping are detached with HASCHANGE
		// and those from IncidentCausedByChange with HASCAUSEDBYCHANGE.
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
	    	// The deleter's name falls back to N/A when the current user id has no technician
	    	// name.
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
        // Returns one entry per ChangeHistory row, each a two-item list: first a map with
        // USER_NAME, USER_ID, DATE and OPERATION, then a list of [label, previous, current]
        // triples taken from the ChangeHistoryDiff rows sharing that HISTORYID. Both tables come
        // from one DataObject, so the diff rows are filtered in memory rather than queried per
        // history row.
        long start = System.currentTimeMillis();
		logger.log(Level.FINER,"getchangehistory() changeid::"+changeId+" userID::"+userID);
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
                Criteria crit = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"), curRow.get("HISTORYID"), QueryConstants.EQUAL);
                Iterator diff = dataObject.getRows("ChangeHistoryDiff", crit);
                while (diff.hasNext()) {
                    Row diffRow = (Row) diff.next();
                    ArrayList diffDetails = new ArrayList();
                    String columnName = (String) diffRow.get("COLUMNNAME");
                    String prev = (String) diffRow.get("PREV_VALUE");
                    String curr = (String) diffRow.get("CURRENT_VALUE");
                    // Id columns are shown as names: a diff (PRIORITYID, 3, 4) becomes [PRIORITY,
                    // name of priority 3, name of priority 4], with None for an id that has no
                    // name. The ids are parsed with new Long, so a value that is not a number
                    // throws out of the method; STAGEID alone accepts an empty previous value and
                    // shows None for it.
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
                        diffDetails.add(getTimeAsString(userID, new Long(prev)));
                        diffDetails.add(getTimeAsString(userID, new Long(curr)));
                    }else {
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
        logger.log(Level.FINEST, "Time Taken : getChangeHistory : {0} ms", (end - start));
        logger.log(Level.FINER,"getchangehistory() list::"+list);
        return list;
    }

    /**
     * Thin delegate to the query helper for the ChangeResolution DataObject of one change.
     */
    public DataObject getResolutionDetails(Long changeId) throws Exception {
        return cmQUtil.getChangeResolutionDO(changeId);
    }

    /**
     * Returns a map with the single key of the CAB role id. Its value lists one [user id,
     * FIRST_NAME] pair per ChangeToCAB row, the name read from the AaaUser rows in the same
     * DataObject, or is null when the change has no CAB members; callers such as
     * deleteNonLoginKeys and replaceRolesVariables test for null rather than for an empty list.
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
            Criteria critUser = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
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
     * Updates one ChangeResolution text column named by type, with the new value taken from the
     * request parameter of the same name. The column's type_ON and type_BY siblings get the
     * current time and user, and a history row with an ADD or UPDATE diff is added only when the
     * text changed, before the whole DataObject is saved and the saved copy returned.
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
        // A null column counts as the text None and makes the operation ADD; so a new value that
        // is literally None leaves no history entry.
        if (resRow.get(type) != null) {
            prevRes = (String) resRow.get(type);
            action = "UPDATE";
        }

        // Inline images are rewritten first, then getModifiedDescription runs, and the comparison
        // with prevRes below sees that final text rather than the raw parameter.
        value = ServiceDeskUtil.getInstance().updateImageURLInData(value, changeId, request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), type, request.getRealPath("/"));
        
        value = pcUtil.getModifiedDescription(value);

        resRow.set(type, value);
        resRow.set(type + "_ON", new Long(System.currentTimeMillis()));
        resRow.set(type + "_BY", userId);
        resolutionDO.updateRow(resRow);
        if (!prevRes.equals(value)) {
            Row historyRow = pcUtil.createHistoryRow(new Long(changeId.longValue()), HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
            resolutionDO.addRow(historyRow);
            resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), type, prevRes, value, "Change"));
        }

        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "Time Taken : addCheckList : {0} ms", (end - start));
        logger.log(Level.FINER,"addvaluefor() do::"+resolutionDO);
        return ResourcesUtil.getInstance().update(resolutionDO);
    }

    /**
     * Delegates the open-change count for one user to the query helper.
     */
    public Long getMyOpenChangesCount(Long userId) throws Exception {
        return cmQUtil.getMyOpenChangesCount(userId);
    }
    
    /**
     * Returns the close-mandatory fields still to fill for a move, or null when no stage needs
     * checking. A move into the completed status, ChangeAdminUtil.completedID, checks every stage
     * from cmAdmin.getStageDetails except those whose latest decision was skip with visited false,
     * or whose comments are preapp; stages without any decision are checked too. Any other move
     * checks only the stage being left. A non-empty stage list also stores the result, with the
     * isclose_by_workflow flag, in the thread-local CloseMandFields slot.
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
            // Forward means a larger stage id: going from stage 2 to 3 checks [2], while 3 to 2
            // checks nothing and returns null. The Longs are unboxed for the comparison, hence the
            // null checks first.
            if ((currentStage!=null && nextStage!=null && currentStage < nextStage)) { // Only the current stage is checked when moving forward
                closeMandStages.add(currentStage);
            }
        }
        logger.log(Level.INFO, "getCloseMandFields():: Stages that are included for closure rule check: "+closeMandStages);
        if(closeMandStages.size() != 0) {
            //Fetching closure rules only for the collected stages
            closeMandFields = cmAdmin.getCloseMandFields(changeId, null, closeMandStages);
            setCloseMandFieldsInThreadLocal(new JSONObject().put("isclose_by_workflow", isClosing).put("close_mand_fields", closeMandFields));
        }
        return closeMandFields;
    }

    /**
     * Drops every thread-local slot at once, including cached roles, the PreApp flag,
     * close-mandatory fields and notification results, not just the change details.
     */
    public void resetThreadLocal() throws Exception {
        thLocalRef.set(null);
    }

    /**
     * The slot is not keyed by change id: whatever ChangeDetails DataObject is cached is returned
     * even for a different changeId, and only an empty slot loads this one through
     * setChangeDetailsInThreadLocal. Work that moves between changes on one thread must reset
     * first, as getALLChangeDO and sendAllEscalationNotifications do.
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
     * With a null chgDO the details are fetched for changeId; either way the DataObject replaces
     * the slot's content and is returned, the thread map being created if needed.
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
     * Nulls both the ChangeDetails and ChangeDetailsFull slots when either is set, so the next
     * getChangeDetailsFromThreadLocal reloads; the keys stay in the map with null values.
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
     * Same single-slot rule as the change details: a cached resolution DataObject is returned
     * whatever changeId is asked for, and only an empty slot loads it.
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


    /**
     *
     * Sets chgDO to ThreadLocal
     *
     * @param chgDO
     * @param changeId
     * @return
     * @throws Exception
     */
    public DataObject setChangeResolutionDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception {
        if (chgDO == null) {
            chgDO = cmQUtil.getChangeResolutionDetails(changeId);
        }
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeResolutionDetails", chgDO);

        return chgDO;
    }

    /**
     *
     * Clears the resolution details in ThreadLocal
     *
     */
    public void resetChangeResolutionDetailsInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("ChangeResolutionDetails") != null) {
            hMapLcl.put("ChangeResolutionDetails", null);
        }
    }

    /**
     * Returns the down-time details of the change, loading them into the ThreadLocal if absent
     *
     * @param changeId
     * @return
     * @throws Exception
     */
    public DataObject getChangeDownTimeDetailsFromThreadLocal(Long changeId) throws Exception {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            // Not keyed by change id either, so the down-time slot needs
            // resetChangeDownTimeDetailsInThreadLocal before another change is read on this
            // thread.
            DataObject chgDO = (DataObject) hMapLcl.get("ChangeDownTimeDetails");
            if (chgDO != null) {
                return chgDO;
            } else {
                return setChangeDownTimeDetailsInThreadLocal(null, changeId);
            }
        } else {
            return setChangeDownTimeDetailsInThreadLocal(null, changeId);
        }
    }

    /**
     * Sets the down-time details in ThreadLocal.
     *
     * @param chgDO
     * @param changeId
     * @return
     * @throws Exception
     */
    public DataObject setChangeDownTimeDetailsInThreadLocal(DataObject chgDO, Long changeId) throws Exception {
        if (chgDO == null) {
            chgDO = cmQUtil.getDownTimeDO(changeId);
        }
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ChangeDownTimeDetails", chgDO);

        return chgDO;
    }

    /**
     *
     * Clears the down-time details in ThreadLocal
     *
     */
    public void resetChangeDownTimeDetailsInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("ChangeDownTimeDetails") != null) {
            hMapLcl.put("ChangeDownTimeDetails", null);
        }
    }

    /**
     * The method returns the roles of the user from threadlocal
     *
     * @param userId - The userId
     * @param changeId - The changeid
     * @return List - The list of roles of the user for the change.
     */
    public List getUsersRoleFromThreadLocal(String userId, String changeId) {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            // Keys combine both ids, so user 5 on change 12 is ROLEIDS_5_12 and, unlike the
            // details slots, these entries never collide across changes; null means nothing was
            // cached or there is no map yet.
            return (List) hMapLcl.get("ROLEIDS_" + userId + "_" + changeId);
        } else {
            return null;
        }
    }

    /**
     * The method sets the role of the user in threadlocal
     *
     * @param userId - The userId
     * @param changeId - The changeid
     * @param roleIds - The list of roles of the user for the change.
     */
    public void setUsersRolesInThreadLocal(String userId, String changeId, List roleIds) {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("ROLEIDS_" + userId + "_" + changeId, roleIds);
    }

    /**
     * Sets preApp flag in ThreadLocal
     *
     */
    private void setPreAppFlagInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        // Any non-null value marks the flag; updateChangeStatusDetails sets it only around its
        // recursive pre-approval call and tests it for null.
        hMapLcl.put("PreApp", new Object());
    }

    /**
     *
     * Clears preApp flag in ThreadLocal
     *
     */
    private void resetPreAppFlagInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        // Stores null rather than removing the key; getPreAppFlagFromThreadLocal treats an absent
        // key and a null value alike.
        hMapLcl.put("PreApp", null);
    }

    /**
     *
     * Returns preApp FlagFromThreadLocal
     */
    private Object getPreAppFlagFromThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl != null) {
            Object result = hMapLcl.get("PreApp");
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns CloseMandFieldsFromThreadLocal
     */
    public JSONObject getCloseMandFieldsFromThreadLocal() throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        // Reads the map without a null check, so it expects a map on this thread, such as the one
        // getCloseMandFields creates when it stores fields; the value itself is null when nothing
        // was stored.
        JSONObject closeMandFields = (JSONObject) hMapLcl.get("CloseMandFields");
        return closeMandFields;
    }

    /**
     * Sets CloseMandFieldsInThreadLocal
     */
    public void setCloseMandFieldsInThreadLocal(JSONObject closeMandFields) throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("CloseMandFields", closeMandFields);
    }

    /**
     * ResetCloseMandFieldsInThreadLocal
     */
    public void resetCloseMandFieldsInThreadLocal() {

        HashMap hMapLcl = thLocalRef.get();
        if (hMapLcl == null) {
            return;
        }
        if (hMapLcl.get("CloseMandFields") != null) {
            hMapLcl.put("CloseMandFields", null);
        }
    }

    /**
     * Removes the non-login access keys of users in delList who no longer play a part in the
     * change. Anyone in ChangeRoleUserMapping, the technician, change manager and initiator, and
     * the CAB members keep their key; with delList [5, 9] and 5 still the technician, only 9 is
     * passed to cmQUtil.deleteNonLoginKeys, and nothing is called when no one is left.
     */
    public void deleteNonLoginKeys(Long changeId, ArrayList delList) throws Exception {
        logger.log(Level.FINER, "deletenonloginkeys() changeid::" + changeId + " dellist::" + delList);

        ArrayList<Long> playingUsrs = new ArrayList<Long>();
        DataObject dObj = cmQUtil.getChangeRoleUserMappingDO(changeId);
        Iterator<Row> rows = dObj.getRows("ChangeRoleUserMapping");
        while (rows.hasNext()) {
            Row entry = rows.next();
            Long uId = (Long) entry.get("USERID");
            playingUsrs.add(uId);
        }

        // Uses the thread-local details, so the cached change must be changeId.
        DataObject obj = getChangeDetailsFromThreadLocal(changeId);
        Row data = obj.getRow("ChangeDetails");
        playingUsrs.add((Long) data.get("TECHNICIANID"));
        playingUsrs.add((Long) data.get("CHANGEMANAGERID"));
        playingUsrs.add((Long) data.get("INITIATORID"));


        HashMap cabMap = getChangeCABUsers(changeId);
        ArrayList cab = (ArrayList) cabMap.get(ChangeAdminUtil.getInstance().getRoleID("CAB"));
        if (cab != null) {
            Iterator cabIterator = cab.iterator();
            while (cabIterator.hasNext()) {
                ArrayList temp = (ArrayList) cabIterator.next();
                playingUsrs.add((Long) temp.get(0));
            }
        }

        logger.log(Level.INFO, "Playing Users " + playingUsrs + " Users to be deleted " + delList);
        Iterator<Long> ir = delList.iterator();
        ArrayList usersToBeDeleted = new ArrayList();
        while (ir.hasNext()) {
            Long uId = ir.next();
            if (!playingUsrs.contains(uId)) {
                usersToBeDeleted.add(uId);
            }
        }
        logger.log(Level.FINER, "deletenonloginkeys() userstobedeleted::" + usersToBeDeleted);
        if (!usersToBeDeleted.isEmpty()) {
            cmQUtil.deleteNonLoginKeys(changeId, usersToBeDeleted);
        }
    }

    /**
     * Assignment notice: the ChangeAssigned and ChangeAssigned_SMS templates with indicator
     * CH_NOT_TECH, the change loaded because none is passed.
     */
    public void notifyRoles(HashMap<Long, ArrayList> roles, Long changeId) {
        notifyRoles(roles, changeId, null);
    }

    /** As above, the mails filled from the change's DataObject at hand (null: read it). */
    public void notifyRoles(HashMap<Long, ArrayList> roles, Long changeId, DataObject changeDO) {
        // Both template types go through the same sender; a disabled one is skipped there.
        ArrayList notTypes = new ArrayList();
        notTypes.add("ChangeAssigned");
        notTypes.add("ChangeAssigned_SMS");
        String notInd = "CH_NOT_TECH";
        notifyRoles(changeId, roles, notTypes, notInd, changeDO);
    }

    /**
     * Same delivery path as notifyRoles, with the ChangeRoleRemoval template and indicator
     * CH_NOT_REMOVAL_TECH.
     */
    public void notifyRemovedUsers(HashMap<Long, ArrayList> roles, Long changeId) {
        notifyRemovedUsers(roles, changeId, null);
    }

    public void notifyRemovedUsers(HashMap<Long, ArrayList> roles, Long changeId, DataObject changeDO) {
        ArrayList notTypes = new ArrayList();
        notTypes.add("ChangeRoleRemoval");
        String notInd = "CH_NOT_REMOVAL_TECH";
        notifyRoles(changeId, roles, notTypes, notInd, changeDO);
    }

    /**
     * Public entry for arbitrary templates; the change is loaded from CMSubmission since no
     * DataObject is given.
     */
    public void notifyRoles(Long changeId, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd) {
        notifyRoles(changeId, roles, notTypes, notInd, null);
    }

    /**
     * For each enabled template type, subject and content are filled from the change once, then
     * per role $RoleName in the subject is set to the role's display name and messages go to the
     * role's users. Content holding $NonLoginLink or $ApprovalLink sends one message per user so
     * each gets a personal link; otherwise the role's addresses are joined and sent once. The
     * catch is outside all loops, so an exception stops the remaining roles and templates and is
     * only logged.
     */
    private void notifyRoles(Long changeId, HashMap<Long, ArrayList> roles, ArrayList notTypes, String notInd, DataObject changeDO) {
        logger.log(Level.FINER, "notifyroles() roles::" + roles + " changeid::" + changeId);
        try {
            if (!roles.isEmpty()) {
                DataObject chgDO = (changeDO != null) ? changeDO : CMSubmission.getInstance().getChangeDO(changeId);
                nUtil.getReplaceListForChange();
                String type = null;
                boolean hasNonLogin = false;
                for (int count = 0; count < notTypes.size(); count++) {
                    String notType = (String) notTypes.get(count);
                    String to = null;
                    if (nUtil.isNotificationEnabled(notType)) {
                        String subjectOrg = nParser.getSubjectConfiguration(notType);
                        String content = nParser.getContentConfiguration(notType);

                        // hasNonLogin depends on the template content only, so it is decided once
                        // per template type for all roles.
                        hasNonLogin = verifyNonLoginLink(subjectOrg, content);
                        subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());
                        content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);

                        Iterator<Long> it = roles.keySet().iterator();
                        while (it.hasNext()) {
                            // Reset per role, then switched to SMS inside the user loop when the
                            // template name contains _SMS after its first character.
                            type = "E-Mail";
                            Long role = it.next();
                            String roleName = ChangeAdminUtil.getInstance().getRoleDisplayName(role);
                            logger.log(Level.FINER, "notifyroles() rolename::" + roleName);
                            String subject = replaceVariable(subjectOrg, "$RoleName", roleName);
                            ArrayList<Long> users = roles.get(role);
                            String toAddresses = "";
                            Hashtable notifDetails = null;
                            for (int i = 0; i < users.size(); i++) {
                                Long usrId = users.get(i);
                                logger.log(Level.FINER, "notifyroles() userid::" + usrId);
                                if (notType.indexOf("_SMS") > 0) {
                                    type = "SMS";
                                }
                                // A null or empty address skips the user for joining; with
                                // hasNonLogin it also means no message for that user.
                                to = NotificationFactory.getInstance().getNotifyToAddress(usrId, type);
                                if (to != null && !to.equals("")) {
                                    if (!hasNonLogin) {
                                        if (toAddresses.equals("")) {
                                            toAddresses = to;
                                        } else {
                                            toAddresses = toAddresses + "," + to;
                                        }
                                    }
                                }

                                // Non-login links are per user, so each user is mailed separately;
                                // otherwise all addresses of the role are sent in one mail after the last user.
                                if ((hasNonLogin && to != null && !to.equals("")) || (i == users.size() - 1 && !toAddresses.equals(""))) {
                                    // Example without per-user links: users A, B and C with
                                    // addresses a, none and c collect a,c and send once at C, the
                                    // last index; if C had no address the send still happens at C
                                    // with a alone.
                                    if (!hasNonLogin) {
                                        to = toAddresses;
                                    }

                                    // Links are filled per send with usrId, which in the joined
                                    // case is the role's last user.
                                    notifDetails = replaceLink(subject, content, usrId, changeId);
                                    // Sends when outgoing mail is configured or, for SMS, when the
                                    // SMS gateway is; otherwise it warns and breaks out of this
                                    // role's user loop, and the next role tries again.
                                    if ((HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() || (type.equals("SMS") && SmsConfigUtil.getInstance().isSMSGatewayConfigured())) || (!type.equals("E-Mail") && !type.equals("SMS"))) {
                                        pcUtil.sendNotification(changeId, to, (String) notifDetails.get("subject"), (String) notifDetails.get("content"), new Long("1"), null, notInd, "Change",type);
                                    } else {
                                        logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while notifying Roles " + roles, e);
            e.printStackTrace();
        }
    }

    /**
     * Sends one template to each user and answers user id to notification id, null for users not
     * reached. Change_SLA is sent even when its template is disabled. additionParam entries are
     * plain text replacements applied before the change variables, which is how
     * sendEscalationNotification supplies $SLAEscLevel and $SLAEscTime. A template with
     * ESCALATETOID replaces the users argument with the EscalateToN users of that id.
     */
    public HashMap<Long, Long> notifyUsingTemplate(List<Long> users, Long changeId, String notifTpltName, DataObject chgDO, HashMap<String, String> additionParam) throws Exception {
        logger.log(Level.INFO, "ChangeManagementUtil.notifyusingtemplate() :: users : " + users + " changeid : " + changeId + " notiftpltname : " + notifTpltName);
        logger.log(Level.FINE, "ChangeManagementUtil.notifyusingtemplate() :: chgDO : " + chgDO);

        HashMap<Long, Long> notIds = new HashMap<Long, Long>();
        try {
            if ((notifTpltName.equalsIgnoreCase("Change_SLA")) || nUtil.isNotificationEnabled(notifTpltName)) {
                String subjectOrg = nParser.getSubjectConfiguration(notifTpltName);
                String content = nParser.getContentConfiguration(notifTpltName);
                if (additionParam != null) {
                    for (String key : additionParam.keySet()) {
                        String value = additionParam.get(key);
                        subjectOrg = subjectOrg.replace(key, value);
                        content = content.replace(key, value);
                    }

                }
                subjectOrg = nUtil.getReplacedString(subjectOrg, chgDO, nUtil.getReplaceListForChange());
                content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);

                logger.log(Level.INFO, "ChangeManagementUtil.notifyusingtemplate() ::  Parsed <<SUBJECT>>" + subjectOrg + "<<CONTENT>>" + content);


                DataObject notDO = nUtil.getNotificationDetails(notifTpltName);

                Row notRow = notDO.getRow("NotificationContent");
                Object escid = notRow.get("ESCALATETOID");
                if (escid != null) {
                    if (users == null) {
                        users = new ArrayList<Long>();
                    }
                    SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));
                    sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
                    Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, QueryConstants.EQUAL);
                    sqlimpl.setCriteria(escCrit);

                    DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);
                    Iterator<Row> iter = escDo.getRows("EscalateToN");
                    int sz = escDo.size("EscalateToN");
                    // The list built here replaces the caller's users, so the passed ids are not
                    // notified for such a template.
                    users = new ArrayList<Long>(sz);
                    for (int i = 0; iter.hasNext(); i++) {
                        Row escRow = iter.next();
                        Long ownerId = (Long) escRow.get("USERID");
                        users.add(ownerId);
                    }
                }


                String to = null;
                String type = "E-Mail";
                for (int i = 0; i < users.size(); i++) {
                    Long usrId = users.get(i);
                    // Each user is entered with null first, so one without an address still
                    // appears in the result.
                    notIds.put(usrId, null);
                    if (notifTpltName.indexOf("_SMS") > 0) {
                        to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                        type = "SMS";
                    } else {
                        to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                    }
                    if (to != null && !to.equals("")) {
                        Hashtable notifDetails = replaceLink(subjectOrg, content, usrId, changeId);
                        String notInd = "CH_NOT_TECH";
                        Long notId = null;
                        HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
                        // With outgoing mail unconfigured, an e-mail, or an SMS when the SMS
                        // settings' smsMail is true, ends the method at once, returning the map
                        // with only the users handled so far.
                        if ((!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && (type.equals("E-Mail") || (type.equals("SMS") && (hmp.get("smsMail").toString()).equals("true"))))) {
                            logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                            return notIds;
                        }
                        // A failed send is logged and leaves null for that user, and the loop goes
                        // on to the next user.
                        try {
                          notId = pcUtil.sendNotification(changeId, to, (String) notifDetails.get("subject"), (String) notifDetails.get("content"), new Long("1"), null, notInd, "Change",type);
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID " + usrId + " for Change " + changeId + " with subject" + subjectOrg + " : " + e.getMessage());
                            e.printStackTrace();
                        }                        
                        notIds.put(usrId, notId);
                        logger.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: Mail sent to userID " + usrId + " for Change " + changeId + " with subject" + subjectOrg);
                    }

                }
            } else {
                logger.log(Level.INFO, "ChangeManagementUtil.notifyUsingTemplate():: notification template " + notifTpltName + " is not enabled");
            }
        } catch (Exception e) {
            // On any other failure every user is set to null, which also overwrites ids of
            // messages already sent in this call.
            logger.log(Level.SEVERE, "ChangeManagementUtil.notifyUsingTemplate():: Error while sending mail to userID " + users + " for Change " + changeId + " : " + e.getMessage());
            for (Long userId : users) {
                notIds.put(userId, null);
            }
        }
        return notIds;
    }

    /**
     * Notifies everyone with a stake in the approval: ChangeApprover role holders, CAB members,
     * the technician and the change manager, gathered in a set so each user gets one message. The
     * ApproveAction_Change template is filled first with change values and then with the approval
     * values from apprDO. Missing outgoing mail configuration ends the method at the first user
     * with an address; other failures are logged.
     */
    public void notifyCABAction(Long changeId, DataObject apprDO) {
        logger.log(Level.FINER, "notifycabaction() changeid::" + changeId + " apprdo::" + apprDO);
        try {
            HashSet<Long> users = new HashSet<Long>();
            ArrayList<String> roles = new ArrayList<String>();
            roles.add("ChangeApprover");
            HashSet<Long> approverIds = cmQUtil.getFilteredRoleIDs(changeId, roles);
            users.addAll(approverIds);
            DataObject cabDO = cmQUtil.getChangeCABUsersDO(changeId);
            Iterator roleItr1 = cabDO.getRows("ChangeToCAB");
            while (roleItr1.hasNext()) {
                Row useridRow = (Row) roleItr1.next();
                users.add((Long) useridRow.get("USERID"));
            }

            DataObject chgDO = CMSubmission.getInstance().getChangeDO(changeId);
            Row details = chgDO.getRow("ChangeDetails");
            if (details.get("TECHNICIANID") != null) {
                users.add((Long) details.get("TECHNICIANID"));
            }
            if (details.get("CHANGEMANAGERID") != null) {
                users.add((Long) details.get("CHANGEMANAGERID"));
            }

            logger.log(Level.INFO, "notifyCABAction():: List of users to be notified::" + users);
            if (!users.isEmpty()) {
                String notInd = "CH_NOT_TECH";
                nUtil.getReplaceListForChange();
                String notType = "ApproveAction_Change";
                if (nUtil.isNotificationEnabled(notType)) {
                    String subject = nParser.getSubjectConfiguration(notType);
                    String content = nParser.getContentConfiguration(notType);
                    subject = nUtil.getReplacedString(subject, chgDO, nUtil.getReplaceListForChange());
                    content = getReplacedString(content, chgDO, nUtil.getReplaceListForChange(), null);
                    subject = NotificationUtil.getInstance().getReplacedString(subject, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());
                    content = NotificationUtil.getInstance().getReplacedString(content, apprDO, NotificationUtil.getInstance().getReplaceListForRequestApproval());

                    String to = null;
                    Iterator<Long> it = users.iterator();
                    while (it.hasNext()) {
                        String type = "E-Mail";
                        Long usrId = it.next();
                        // notType is fixed above without _SMS, so e-mail addresses are used.
                        if (notType.indexOf("_SMS") > 0) {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "SMS");
                            type = "SMS";
                        } else {
                            to = NotificationFactory.getInstance().getNotifyToAddress(usrId, "E-Mail");
                        }
                        if (to != null && !to.equals("")) {
                            Hashtable notifDetails = replaceLink(subject, content, usrId, changeId);
                            if (HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                                pcUtil.sendNotification(changeId, to, (String) notifDetails.get("subject"), (String) notifDetails.get("content"), new Long("1"), null, notInd, "Change",type);
                            } else {
                                logger.log(Level.WARNING, "Oops!!! Outgoing mail server is not configured. Not sending mail.");
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while notifying Roles on CAB Action ", e);
            e.printStackTrace();
        }
    }

    /**
     * Expands $ChangeRoles into one line per role, each a br tag, the role's display name, a colon
     * and the users' names joined by commas. Users come from the role mapping, then the manager,
     * owner and requester map and the CAB map are laid over it with putAll, so on a shared role id
     * the later map wins. An owner Ann and CAB members Bo and Cy give <br/>Owner: Ann<br/>CAB:
     * Bo,Cy, the labels being display names, for each role cmAdmin.getAllChangeRoles returns.
     */
    public String replaceRolesVariables(String text, Long changeId) throws Exception {
        logger.log(Level.FINER, "replacerolesvariables() text::" + text + " changeid::" + changeId);
        if (text.contains("$ChangeRoles")) {
            HashMap<Long, ArrayList> roleVsUsers = CMSubmission.getInstance().getChangeRoles(changeId);
            HashMap<Long, ArrayList> cRoleVsUsers = CMSubmission.getInstance().getCmCoCrValuesInHM(changeId);

            HashMap<Long, ArrayList> cabVsUsers = getChangeCABUsers(changeId);
            roleVsUsers.putAll(cRoleVsUsers);
            roleVsUsers.putAll(cabVsUsers);
            HashMap<Long, String> idVsName = cmAdmin.getAllChangeRoles(false, roleVsUsers);
            StringBuilder allRoles = new StringBuilder();
            Iterator<Long> roleNames = idVsName.keySet().iterator();

            while (roleNames.hasNext()) {
                Long roleId = roleNames.next();
                allRoles.append("<br/>" + ChangeAdminUtil.getInstance().getRoleDisplayName(roleId) + ": ");
                ArrayList<ArrayList> users = roleVsUsers.get(roleId);
                // A role without users keeps its label with nothing after the colon; each user
                // entry is an [id, name] list and only the name at index 1 is printed.
                if (users != null) {
                    int size = users.size();
                    int i;
                    for (i = 0; i < size - 1; i++) {
                        allRoles.append(users.get(i).get(1) + ",");
                    }
                    allRoles.append(users.get(size - 1).get(1));
                }
            }
            String allRolesStr = allRoles.toString();
            text = text.replaceAll("\\$ChangeRoles", allRolesStr);
        }
        logger.log(Level.FINER, "replacerolesvariables() text::" + text);
        return text;
    }


    /**
     * Replaces $ followed by a role's name, for each role in getAllChange_RolesMap, with that
     * role's comma-joined user names, built from the same merged role maps as
     * replaceRolesVariables. A role named in the text but without users is replaced by an empty
     * string. Roles are tried in map order and matched as plain substrings.
     */
    public String replaceSingleRolesVariables(String text, Long changeId) throws Exception {
    	logger.log(Level.FINER, "replacesinglerolesvariables() text::"+text+" changeid::"+changeId);
        HashMap<Long, ArrayList> roleVsUsers = CMSubmission.getInstance().getChangeRoles(changeId);
        HashMap<Long, ArrayList> cRoleVsUsers = CMSubmission.getInstance().getCmCoCrValuesInHM(changeId);
        HashMap<Long, ArrayList> cabVsUsers = getChangeCABUsers(changeId);
        roleVsUsers.putAll(cRoleVsUsers);
        roleVsUsers.putAll(cabVsUsers);

        Map rolemap = CMQueryUtil.getInstance().getAllChange_RolesMap();
        Iterator roleItr = rolemap.entrySet().iterator();

        StringBuilder allRoles = new StringBuilder();
        while(roleItr.hasNext()){
            Map.Entry<Long,String> rolePair = (Map.Entry<Long, String>) roleItr.next();
            Long roleId = rolePair.getKey();
            String roleName = rolePair.getValue();
            if(text.contains("$"+roleName)){
                allRoles = new StringBuilder();
                ArrayList<ArrayList> users = roleVsUsers.get(roleId);
                if(users != null){
                    int size = users.size();
                    for(int i=0; i<size-1; i++){
                        allRoles.append(users.get(i).get(1) + ",");
                    }
                    allRoles.append(users.get(size-1).get(1));//Adding only the name - i.e index 1

                }
            }
            String allRolesStr = allRoles.toString();

            //Replacing every occurrence of this role variable
            while(text.indexOf("$"+roleName) != -1) {
                // replaceVariable changes only the first occurrence, so the loop repeats until
                // none is left.
                text = replaceVariable(text, "$"+roleName, allRolesStr);
            }
        }
        logger.log(Level.FINER, "replacesinglerolevariables() text::"+text);
        return text;
    }

    /**
     * Fills $StatusComments and $StatusSetBy. A null comment prints as a dash. Dollar signs in the
     * comment are swapped for ##_## before insertion and swapped back after, and quoteReplacement
     * keeps backslashes literal, so the comment cost $5 reaches the text unchanged. The swap-back
     * turns every ##_## in the text into $, including any that were there before. $StatusSetBy
     * gets the user's name, or a dash without a user.
     */
    public String replaceStatusComments(String retText,String comments,Long userID) throws Exception
    {
    	logger.log(Level.FINER, "replacestatuscomments() text::"+retText+" comments::"+comments);
        if(comments == null)
        {
            comments = "-";
        }
        else if(comments != null)
        {
            comments = comments.replaceAll("\\$", "##_##");
        }
        retText = retText.replaceAll("\\$StatusComments",Matcher.quoteReplacement(comments));
        retText = retText.replaceAll("##_##", "\\$");
        logger.log(Level.FINER, "replacestatuscomments() rettext::"+retText);
        if(retText != null && retText.contains("$StatusSetBy"))
        {
            String userName;
            if(userID == null)
            {
                userName = "-";
            }
            else
            {
                userName = ServiceDeskUtil.getInstance().getUserName(userID);
            }
            retText = retText.replaceAll("\\$StatusSetBy",userName);
        }
        return retText;
    }

    /**
     * Runs the substitution chain in order: change column values through NotificationUtil, then
     * $ChangeRoles, single role variables, status comments and setter, and finally the downtime
     * table. The change id comes from the ChangeDetails row, which chgDO must contain.
     */
    public String getReplacedString(String text, DataObject chgDO,ArrayList colNames,String comments,Long userID) throws Exception
    {
    	logger.log(Level.FINER, "getreplacedstring() text::"+text+" chgdo::"+chgDO+" colnames::"+colNames+" comments::"+comments);
        String retText = nUtil.getReplacedString(text,chgDO,colNames);
        Row chRow = chgDO.getRow("ChangeDetails");
        Long changeId = (Long) chRow.get("CHANGEID");
        retText = replaceRolesVariables(retText,changeId);
        retText = replaceSingleRolesVariables(retText,changeId);
        retText = replaceStatusComments(retText,comments,userID);
        retText = replaceDowntimeVariable(retText,chgDO);
        logger.log(Level.FINER, "getreplacedstring() rettext::"+retText);
        return retText;
    }
    /**
     * Same chain without a user, so $StatusSetBy becomes a dash.
     */
    public String getReplacedString(String text, DataObject chgDO,ArrayList colNames,String comments) throws Exception
    {
        return getReplacedString(text,chgDO,colNames,comments,null);
    }
    /**
     * Replaces $Downtime with an HTML table of the change's down-time windows, headed by localized
     * column titles, with each description, start and end HTML-escaped. The \b after the name
     * keeps longer words such as $Downtimes untouched. With no windows the variable is removed.
     * Any exception is printed and the text returned without that replacement.
     */
    public String replaceDowntimeVariable(String source, DataObject changeDO){
        try{
            Long changeId=(Long)changeDO.getFirstValue("ChangeDetails", "CHANGEID");
            if(source.contains("$Downtime")){
                LinkedHashMap downtimeDetails = cmQUtil.getDownTimeDetails(changeId, serviceDeskUtil.getUserId());
                String replaceText = "";
                if(downtimeDetails.size() > 0){
                    SDResourceBundle bnd = new SDResourceBundle(serviceDeskUtil.getUserId());
                    replaceText = "<table cellspacing=\"10\"><tr><td>"+bnd.getString("sdp.change.downtime.schedule.description")+"</td><td>"
                    +bnd.getString("sdp.change.downtime.schedule.starttime")+"</td><td>"+bnd.getString("sdp.change.downtime.schedule.endtime")+"</td></tr>";
                    Iterator itr=downtimeDetails.keySet().iterator();
                    while(itr.hasNext()){
                        LinkedHashMap dtMap = (LinkedHashMap)downtimeDetails.get(itr.next());
                        replaceText+="<tr><td>"+escapeHtml(dtMap.get("desc"))+"</td><td>"+escapeHtml(dtMap.get("start"))+"</td><td>"+escapeHtml(dtMap.get("end"))+"</td></tr>";
                    }
                    replaceText+="</table>";
                    // quoteReplacement makes $ and backslashes inside the values literal for
                    // replaceAll.
                    replaceText = Matcher.quoteReplacement(replaceText);
                    source=source.replaceAll("\\$Downtime\\b",replaceText);
                }else{
                    source=source.replaceAll("\\$Downtime\\b",replaceText);
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return source;
    }
    /**
     * String.valueOf turns null into the text "null". For example, a<b becomes a&lt;b.
     */
    private static String escapeHtml(Object value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Only these five characters change; everything else, including non-ASCII text, is
            // copied as is.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    public ArrayList getAttachments(DataObject chgDO) throws Exception
    {
        return cmCQUtil.getAttachments(chgDO);
    }
    /**
     * Builds the final subject and content for one user: $ChangeLink becomes the scheme, web URL
     * and ChangeDetails.do with CHANGEID, and $NonLoginLink the non-login context's
     * ChangeDetails.sd URL carrying CHANGEID, USERID and KEY. The key is the one already stored
     * for this user and change, or a new random UUID that is saved through
     * updateNonLoginKeyDetails after the text is built. hasNonLogin comes back as the text true or
     * false, and the subject comes back unchanged.
     */
    public Hashtable replaceLink(String subject, String content, Long userid, Long changeId) throws Exception
    {
    	logger.log(Level.INFO, "replacelink()  userid::"+userid+" changeid::"+changeId);
        Hashtable ht = new Hashtable();
        Boolean entryAvailable = false;
        // Checking for variable $NonLoginLink in the mailbody
        Boolean isUnique = verifyNonLoginLink(subject, content);
        ht.put("hasNonLogin",isUnique.toString());

        String key=null;
        // A userid of -1 gets no key, so $NonLoginLink stays in the content as written.
        if(userid != -1L)
        {
            key = AccessTheChange.getInstance().getUserKeyForGivenChange(userid,changeId);
            if(key != null)
            {
                entryAvailable = true;
            }
            else
            {
                key =  UUID.randomUUID().toString();
                entryAvailable = false;
            }
        }
        String url = HdServiceDeskUtil.getInstance().getScheme()+"://"+hdUtil.getSDWebUrl()+"/ChangeDetails.do?CHANGEID=";
        String toReplace = "ChangeLink";
        url  = url+changeId;
        content = content.replaceAll("\\$"+toReplace, url);
        if(key != null)
        {
            String urlSd = HdServiceDeskUtil.getInstance().getScheme()+"://"+hdUtil.getSDWebUrl()+"/"+hdUtil.getNonLoginContextName()+"/ChangeDetails.sd?CHANGEID=";
            String toReplaceNL = "NonLoginLink";
            urlSd  = urlSd+changeId+"&USERID="+userid+"&KEY="+key;
            content = content.replaceAll("\\$"+toReplaceNL, urlSd);
        }
        ht.put("subject",subject);
        ht.put("content",content);
        if(!entryAvailable && key != null)
        {
            updateNonLoginKeyDetails(changeId,userid,key);
        }
        return ht;
    }
    /**
     * Static, yet it reads cmCQUtil, which the constructor sets; getInstance must have run.
     */
    public static Boolean isLoginUser(String userid) throws Exception
    {
    	logger.log(Level.FINER, "isloginuser() userid::"+userid);
        return cmCQUtil.isLoginUser(userid);
    }
    /**
     * Loads the change through the site rule and hands it to the DataObject overload.
     */
    public HashMap getChangeDetails(String changeId, HttpServletRequest request) throws Exception
    {
    	logger.log(Level.FINER, "getchangedetails() changeid::"+changeId);
        return getChangeDetails(cmQUtil.getChangeDOWithSiteRule(changeId),request);
    }
    /**
     * Flattens a change DataObject into a map for display: raw ids under their column names and
     * readable names under short keys such as CATEGORY, STAGE and APPRSTATUS, with localized
     * fallbacks like not assigned or not analysed. The DataObject must hold ChangeDetails,
     * ChangeResolution and ChangeToDescription rows. Services become an ordered id to name map and
     * assets an id to display name map. SITEID and SITE are only present when sites are enabled.
     */
    public HashMap getChangeDetails(DataObject dataObject,HttpServletRequest request) throws Exception
    {
    	logger.log(Level.FINER, "getchangedetails() do::"+dataObject);
        logger.entering("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
        long start = System.currentTimeMillis();
        Row problemRow = dataObject.getRow("ChangeDetails");
        Row resolutionRow = dataObject.getRow("ChangeResolution");
        Row descRow = dataObject.getRow("ChangeToDescription");

        SDResourceBundle bnd1 = new SDResourceBundle(request);
        String notAssigned = bnd1.getString("sdp.common.notassigned");
        String notanalyzed =bnd1.getString("sdp.itil.common.notanalysed");
        bnd1.getString("sdp.admin.requesterDef.none");
        String noSite = bnd1.getString("sdp.admin.org.technician.organizationdefault");
        Long changeId = (Long)problemRow.get("CHANGEID");

        HashMap details = new HashMap();
        Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
        ReadOnlyMap changeTypes = ChangeAdminUtil.getAllChangeTypeDefinition();

        details.put("CHANGEID"  , changeId );
        details.put("TITLE" , problemRow.get("TITLE"));
        details.put("FULL_DESCRIPTION" , descRow.get("FULL_DESCRIPTION"));
        details.put("SCHEDULEDENDTIME",problemRow.get("SCHEDULEDENDTIME"));
        details.put("SCHEDULEDSTARTTIME",problemRow.get("SCHEDULEDSTARTTIME"));
        details.put("CREATEDTIME",problemRow.get("CREATEDTIME"));
        details.put("COMPLETEDTIME",problemRow.get("COMPLETEDTIME"));
        pcUtil.checkAndAddDetail(
                dataObject,details,
                "AaaUser",   "INITIATORID" , problemRow.get("INITIATORID"),
                "FIRST_NAME",
                "INITIATOR",
                "UnKnown");

        pcUtil.checkAndAddDetail(
                dataObject,details,
                "ChangeOwner",   "TECHNICIANID" , problemRow.get("TECHNICIANID"),
                "FIRST_NAME",
                "TECHNICIAN",
                notAssigned);

        pcUtil.checkAndAddBooleanDetail(
                dataObject,details,
                "SDUser",   "INITIATORID" , problemRow.get("INITIATORID"),
                "ISVIPUSER","ISVIPUSER",
                Boolean.FALSE);

        details.put("CATEGORYID",problemRow.get("CATEGORYID"));
        details.put("SUBCATEGORYID",problemRow.get("SUBCATEGORYID"));
        details.put("ITEMID",problemRow.get("ITEMID"));
        details.put("PRIORITYID",problemRow.get("PRIORITYID"));
        details.put("STAGEID", problemRow.get("STAGEID"));
        details.put("URGENCYID", problemRow.get("URGENCYID"));
        details.put("CHANGETYPEID", problemRow.get("CHANGETYPEID"));
        details.put("APPR_STATUSID", problemRow.get("APPR_STATUSID"));
        details.put("IMPACTID",problemRow.get("IMPACTID"));

        // With sites enabled SITEID is also set on the request as an attribute, even when it is
        // null.
        if(ServiceDeskUtil.getInstance().isSiteEnabled()) {
            if((problemRow.get("SITEID")!=null) && !problemRow.get("SITEID").equals("")){
                details.put("SITEID", problemRow.get("SITEID"));
            }else{
                details.put("SITEID",null);
            }
            request.setAttribute("SITEID", problemRow.get("SITEID"));
        }
        String unassigned = bnd1.getString("sdp.common.notassigned");
        String notanalyzed1 = bnd1.getString("sdp.itil.common.notanalysed");
        String na = bnd1.getString("sdp.common.na");
        // Urgency and change type fall back to not analysed when unset; a set id missing from the
        // definitions gives null.
        String urgency = notanalyzed1;
        if(problemRow.get("URGENCYID") != null) {
            urgency = (String) urgencies.get(problemRow.get("URGENCYID"));
        }
        String changeType = notanalyzed1;
        if(problemRow.get("CHANGETYPEID") != null) {
            changeType = (String) changeTypes.get(problemRow.get("CHANGETYPEID"));
        }
        details.put("CATEGORY",SDUtil.getCategoryName((Long)problemRow.get("CATEGORYID"),unassigned));
        details.put("SUBCATEGORY", SDUtil.getSubCategoryName((Long)problemRow.get("SUBCATEGORYID"),unassigned));
        details.put("ITEM",SDUtil.getItemName((Long)problemRow.get("ITEMID"),unassigned));
        details.put("PRIORITY",SDUtil.getPriorityName((Long)problemRow.get("PRIORITYID"), unassigned));
        details.put("STAGE",cmAdmin.getStageName((Long)problemRow.get("STAGEID"), unassigned));
        details.put("APPRSTATUS",ApprovalUtil.getApprStatusName((Long)problemRow.get("APPR_STATUSID"), na));
        details.put("URGENCY",urgency);
        details.put("CHANGETYPE",changeType);
        if(ServiceDeskUtil.getInstance().isSiteEnabled())
            details.put("SITE",SDUtil.getSiteName((Long)problemRow.get("SITEID"), noSite));
        details.put("IMPACT",SDUtil.getImpactName((Long)problemRow.get("IMPACTID"), notanalyzed));
        // IMPACTDESC becomes a single space rather than null when empty, so the key is present
        // either way.
        if (resolutionRow.get("IMPACTDESC") != null) {
            details.put("IMPACTDESC", resolutionRow.get("IMPACTDESC"));
        }else {
            details.put("IMPACTDESC", " ");
        }

        LinkedHashMap serviceMap= new LinkedHashMap();
        if(dataObject.containsTable("ChangeToService")){
            Iterator iter = dataObject.getRows("ChangeToService");
            Hashtable serMap = SDUtil.serviceDefinition(null, true);
            while(iter.hasNext()){
                Row serRow	= (Row) iter.next();
                serviceMap.put(serRow.get("SERVICEID"),serMap.get(serRow.get("SERVICEID")));
            }//end of while loop
        }
        details.put("SERVICEID" , serviceMap);

        HashMap assetMap = new HashMap();
        if(dataObject.containsTable("ChangeToCI")){
            Iterator iter = dataObject.getRows("ChangeToCI");

            while(iter.hasNext()){
                Row assetRow	= (Row) iter.next();
                Long ciid = (Long)assetRow.get("CIID");
                String assetName = cmdbUtil.getCINameToDisplay(ciid);
                assetMap.put(ciid,assetName);
            }//end of while loop
        }
        details.put("ASSETID" , assetMap);

        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "Time Taken : getChangeDetails : {0} ms", new Object[]{(end - start)});
        logger.exiting("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
        logger.log(Level.FINER, "getchangedetails() details::"+details);
        // showing the VIP icons to the MSP technicians
		ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        // INITIATOR is replaced through getVipIconForMSP, which reads the ISVIPUSER and
        // INITIATORID entries put above.
        if(serviceDeskUtil.isMSPLicense())
        {
        	getVipIconForMSP(details);
        }
        return details;
    }

    /**
     * Turns each key and value into a CommonListForm with id key.toString() and name
     * value.toString(), in the map's iteration order.
     */
    public static ArrayList getAsArrayList(Map mapOrHash) throws Exception
    {
    	logger.log(Level.FINER, "getasarraylist() map::"+mapOrHash);
        ArrayList list = new ArrayList(mapOrHash.size());
        Iterator iter= mapOrHash.keySet().iterator();
        while(iter.hasNext()) {
            Object key=iter.next();
            CommonListForm form = new CommonListForm();
            form.setName(mapOrHash.get(key).toString());
            form.setId(key.toString());
            list.add(form);
        }
        logger.log(Level.FINER, "getasarraylist() list::"+list);
        return list;
    }    

    /**
     * Returns dObj, statusId, stageId and wfId from the thread-local ChangeDetails, so the cached
     * details must be for changeId; with several rows the last one wins. Any exception is printed
     * and null returned.
     */
    public HashMap getChangeDetailsForActionSet(String changeId)throws Exception{
    	logger.log(Level.FINER, "getchangedetailsforactionset() changeid::"+changeId);
        try{
            HashMap map= new LinkedHashMap();
            Long cId = new Long(changeId);
            DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);

            Iterator itr = obj.getRows("ChangeDetails");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                logger.log(Level.FINER, "getchangedetailsforactionset() row::"+row);
                Long statusId = (Long)row.get("WFSTATUSID");
                Long stageId = (Long) row.get("WFSTAGEID");
                Long wfId = (Long)row.get("WFID");
                map.put("dObj", obj);
                map.put("statusId", statusId);
                map.put("stageId", stageId);
                map.put("wfId", wfId);
            }
            logger.log(Level.FINER, "getchangedetailsforactionset() map::"+map);
            return map;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Maps an extension to its icon class; jpg and jpeg share a class, and any other extension
     * gets null from the map.
     */
    public HashMap getAttClasses() throws Exception
    {
        HashMap classMap = new HashMap();
        classMap.put("pdf", "attachicon-pdf");
        classMap.put("bmp", "attachicon-bmp");
        classMap.put("doc", "attachicon-doc");
        classMap.put("gif", "attachicon-gif");
        classMap.put("jpg", "attachicon-jpg");
        classMap.put("jpeg", "attachicon-jpg");
        classMap.put("png", "attachicon-png");
        classMap.put("txt", "attachicon-txt");
        logger.log(Level.FINER, "getattclasses() map::"+classMap);
        return classMap;

    }

	/**
	 * Moves a change out of the given stage and status. When the workflow configures a next stage
	 * and status for it, the change goes there through updateChangeByWorkFlow, with comments
	 * stored for both, the second by the system user as bywfrule; otherwise the given stage and
	 * status are saved directly. Every status announced adds a stage:status entry, in display
	 * names, to the thread-local notificationDetails map.
	 */
	public LinkedHashMap updateChangeStatusDetails(String authKey, String changeID, String stageID, String userID, String operation, String statusID, String wfID,
			String comments)
					throws Exception {

		// The map is shared through the thread-local, so the recursive pre-approval call below
		// adds to the same map the outer call returns.
		LinkedHashMap notificationDetailsMap = getNotificationDetailsFromThreadLocal();
		String configParamValue =getChangeConfigParamValue("StatusUpdateNotification", "IsViewable");
		
		if (notificationDetailsMap == null) {
			notificationDetailsMap = new LinkedHashMap();
			setNotificationDetailsInThreadLocal(notificationDetailsMap);
		}
		logger.log(Level.FINER,"updatechangestatusdetails() changeid::"+changeID+" stageid::"+stageID+" userid::"+userID+" operation::"+operation+" statusid::"+statusID+" wfid::"+wfID+"comments::"+comments);
		String currentStageId = stageID;
		String currentStatusId = statusID;
		String nextStageId = "";
		String nextStatusId = "";
		LinkedHashMap sentMap=null;
		LinkedHashMap resultMap=null;
		
		try {
			Long appSgID=ChangeAdminUtil.getInstance().getStageId("Approval");
			Long appStID = ChangeAdminUtil.getInstance().getStatusId(appSgID,"Approved");
			DataObject chgDO = getChangeDetailsFromThreadLocal(Long.parseLong(changeID));
			Row changeRow = chgDO.getRow("ChangeDetails");
			
			Long changeTypeID = (Long) changeRow.get("CHANGETYPEID");
			// A pre-approved change type has its Approval stage passed through automatically
			// further down.
			Boolean preApprSt=isChangePreApproved(changeTypeID);
			
			logger.log(Level.INFO, "updateChangeStatusDetails(): To trigger auto approval ?: changeID"+changeID+"IsPreapproved: "+preApprSt+" changetypeid: "+changeTypeID+" > "+nextStageId+" apsg"+appSgID);
			
			Long userIDL=Long.parseLong(userID);
			Object preAppProc=getPreAppFlagFromThreadLocal();
			Long systemUID= HdServiceDeskUtil.getInstance().getSystemUser();
			TreeMap detailsMap = new TreeMap();
			// wfID may be the text null; without a workflow detailsMap stays empty and the direct
			// branch runs.
			if(wfID!=null && !wfID.equals("null")){
				detailsMap = cmAdmin.getWorkflowConfigurationDetails(new Long(wfID), new Long(stageID), true);
			}
			// The configuration is keyed by Long status id; its entry holds nextstatusid and
			// nextstageid when the workflow moves on from this status.
			TreeMap innerMap = (TreeMap) detailsMap.get(new Long(statusID));
			if(innerMap != null && innerMap.get("nextstatusid") != null){
				if (innerMap != null && innerMap.get("nextstatusid") != null) {
					logger.log(Level.FINE, "updateChangeStatusDetails() :: Next stage-status configured in workflow : nextStageId -> "+nextStageId+", nextStatusId -> "+nextStatusId);
					nextStatusId = innerMap.get("nextstatusid").toString();
					nextStageId = innerMap.get("nextstageid").toString();

					updateChangeByWorkFlow(changeID,Long.parseLong(userID),stageID,statusID,nextStageId,nextStatusId);
					updateChangeStatusComments(changeID,stageID,statusID,userID,comments);

					updateChangeStatusComments(changeID,nextStageId,nextStatusId,systemUID.toString(),"bywfrule");
					
					Locale locale = ResourcesUtil.getInstance().getLocale(userIDL);
					SDResourceBundle bnd = new SDResourceBundle(locale);
					String nextComments=bnd.getString("sdp.changedetails.comment.byworkflow");
					
					// Inside the pre-approval pass only the status reached is announced. Outside
					// it, a pre-approved change heading into Approval announces only the status
					// being left, since the recursive pass announces where it ends up; otherwise
					// both are announced, the reached one with the localized by-workflow comment
					// and the system user.
					if(preAppProc!=null) {
						logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(nextStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusId), false));
						sentMap= updateChangeStatusNotification(changeID, nextStageId, nextStatusId, nextComments, systemUID);
							notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(nextStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusId), false), sentMap);
					} else if(preAppProc==null && preApprSt && (nextStageId.equals(appSgID.toString())) ) { //for pre-approved - skipping pre_app from configured state
						logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(currentStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(currentStatusId), false));
						sentMap= updateChangeStatusNotification(changeID, currentStageId, currentStatusId, comments, userIDL);
							notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(currentStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(currentStatusId), false), sentMap);
					} else {
						logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(currentStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(currentStatusId), false));
						sentMap= updateChangeStatusNotification(changeID, currentStageId, currentStatusId, comments, userIDL);
							notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(currentStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(currentStatusId), false), sentMap);
						
						logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(nextStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusId), false));
						sentMap= updateChangeStatusNotification(changeID, nextStageId, nextStatusId, nextComments, systemUID);
							notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(nextStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusId), false), sentMap);
					}
				}
			} else {
				logger.log(Level.FINE, "updateChangeStatusDetails() :: Next stage-status not configured in workflow.");	
				// No workflow move: the requested stage and status themselves are stored and
				// announced. updateChangeStageStatus takes the status before the stage.
				updateChangeStageStatus(changeID,statusID,stageID,Long.parseLong(userID));
				updateChangeStatusComments(changeID,stageID,statusID,userID,comments);
				logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(stageID), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(statusID), false));
				sentMap= updateChangeStatusNotification(changeID, stageID, statusID, comments, userIDL);
				notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(stageID), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(statusID), false), sentMap);
				
			}
			if(nextStageId.equals(appSgID.toString()) && preApprSt && preAppProc==null){ //skipping pre_app from configured state

				// The flag stops the inner call from recursing again and from attaching
				// notificationDetails; the inner call moves the change from Approval to its
				// Approved status as the system user with comments preapp, and its result map is
				// what this call returns.
				setPreAppFlagInThreadLocal();
				resultMap=updateChangeStatusDetails(null, changeID, appSgID.toString(), systemUID.toString(), "edit", appStID.toString(), wfID, "preapp");
				resetPreAppFlagInThreadLocal();
			}else{
				// The client data reports the given stage and status as current and the workflow's
				// next ones as new, blank when there was no move.
				resultMap=getStatusDataToClient(wfID, userID, changeID, currentStageId, currentStatusId, nextStageId, nextStatusId);
			}
			
			// Notification results are only exposed when the StatusUpdateNotification IsViewable
			// setting is true, compared ignoring case, and only by the outermost call.
			if("true".equalsIgnoreCase(configParamValue) && preAppProc==null) {
				resultMap.put("notificationDetails", notificationDetailsMap );
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw (e);
		}
		return resultMap;
	}

	
	/**
	 * True when the content asks for a per-user link, $NonLoginLink or $ApprovalLink; null content
	 * gives false.
	 */
	public Boolean verifyNonLoginLink(String subject, String content) {
		if (content != null && (content.contains("$NonLoginLink") || content.contains("$ApprovalLink"))) {
			return true;

		}
		return false;
	}
	

	
	/**
	 * Resolves the ids to stage and status names for the caller; blank next ids, meaning no
	 * workflow move, give empty new names.
	 */
	private LinkedHashMap getStatusDataToClient(String wfID, String userID, String changeID, String currentStageId, String currentStatusId, String nextStageId,
			String nextStatusId) throws Exception {
		LinkedHashMap stMap = new LinkedHashMap();
		ReadOnlyMap<Long, String> stageMap=cmAdmin.getAllStageIDWithName(); 
		ReadOnlyMap statusMap = cmAdmin.getAllStatusDefinition();
		String currentStatusName =statusMap.get(new Long(currentStatusId)).toString();
		String newStatusName = "";
		if (!nextStatusId.trim().equals("")) {
			newStatusName = statusMap.get(new Long(nextStatusId)).toString();
		}
		String currentStageName = stageMap.get(new Long(currentStageId)).toString();
		String newStageName = "";
		if (!nextStageId.trim().equals("")) {
			newStageName = stageMap.get(new Long(nextStageId)).toString();
		}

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

		logger.log(Level.FINER,"updatechangestatusdetails() map::"+stMap);
		return stMap;
	}

	/**
	 * Announces the status the change is in first, then, when the workflow configures a next stage
	 * and status, moves there as the system user with bywfrule comments and announces that too,
	 * crediting userID. The results, keyed stage:status, replace the thread-local
	 * notificationDetails map rather than adding to it. It calls through cmUtil, so getInstance
	 * must have run.
	 */
	public void notifyAndProcessWorkflow(Long chgID, Long sgID, Long stID, Long wfID, Long userID, String stComments) throws Exception {
		LinkedHashMap notificationDetailsMap = new LinkedHashMap();
		logger.log(Level.FINER, "notifyandprocessworkflow() chgid::" + chgID + " sgid::" + sgID + " stid:" + stID + " wfid::" + wfID + " uid::" + userID + "stcomm::" + stComments);
		String chgIDStr=null,sgIDStr=null,stIDStr=null,wfIDStr=null;
		if(chgID!=null) {
			chgIDStr=chgID.toString();
		}
		if(sgID!=null) {
			sgIDStr=sgID.toString();
		}
		if(stID!=null) {
			stIDStr=stID.toString();
		}
		if(wfID!=null) {
			wfIDStr=wfID.toString();
		}
		LinkedHashMap prevStatusNotifDetails = cmUtil.updateChangeStatusNotification(chgIDStr, sgIDStr, stIDStr, stComments, userID);
		LinkedHashMap currentStatusNotifDetails = null;
		TreeMap detailsMap = new TreeMap();
		if(wfID!=null && !wfID.equals("null")){
			detailsMap = cmAdmin.getWorkflowConfigurationDetails(new Long(wfIDStr), new Long(sgIDStr), true);
		}
		TreeMap innerMap = (TreeMap) detailsMap.get(new Long(stIDStr));
		String nextStatusID=null, nextStageID=null;
		
		if(innerMap != null && innerMap.get("nextstatusid") != null){
			nextStatusID=innerMap.get("nextstatusid").toString();
			nextStageID=innerMap.get("nextstageid").toString();
			Long systemUID= HdServiceDeskUtil.getInstance().getSystemUser();
			cmUtil.updateChangeStageStatus(chgIDStr, nextStatusID, nextStageID, systemUID);
			updateChangeStatusComments(chgIDStr,nextStageID,nextStatusID,systemUID.toString(),"bywfrule");
			
			currentStatusNotifDetails = cmUtil.updateChangeStatusNotification(chgIDStr, nextStageID, nextStatusID, null, userID);
		}
		
		if(prevStatusNotifDetails!=null) {
			notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(sgIDStr), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(stIDStr), false), prevStatusNotifDetails);
		}
		if(currentStatusNotifDetails!=null) {
			notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(nextStageID), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusID), false), currentStatusNotifDetails);
		}
		setNotificationDetailsInThreadLocal(notificationDetailsMap);
	}

	/**
	 * Argument order is status then stage, matching cmQUtil.updateStageStatusDetails.
	 */
	private void updateChangeStageStatus(String changeID, String statusID, String stageID, Long userID) throws Exception {
		cmQUtil.updateStageStatusDetails(changeID, statusID, stageID, userID);
	}

	/**
	 * After an approval of the change was acted on (through the approval link of the key): when
	 * the change's workflow approves its approval stage by itself (ChangeWF_Definition's
	 * AUTO_APPROVE_APPRSTAGE) and no approval of the change's stage is pending any more, the change
	 * takes the stage's Approved status, or Rejected when one was denied, as a workflow update.
	 * Answers the status taken (STATUSID, STATUSNAME); null when the change stays.
	 */
	public Map checkAndAutoApprove(Long changeId, String key, Long userId) throws Exception {
		DataObject changeDO = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
		if (changeDO.isEmpty()) {
			return null;
		}
		Row change = changeDO.getFirstRow("ChangeDetails");
		Long wfId = (Long) change.get("WFID");
		Long stageId = (Long) change.get("WFSTAGEID");
		// A change outside any workflow, or not in a workflow stage, is left alone.
		if (wfId == null || stageId == null) {
			return null;
		}
		DataObject wfDO = DataAccessUtil.getInstance().get("ChangeWF_Definition", new Criteria(Column.getColumn("ChangeWF_Definition", "ID"), wfId, QueryConstants.EQUAL));
		// The flag is read through its string form, so null or anything but true, ignoring case,
		// counts as off.
		if (wfDO.isEmpty() || !Boolean.parseBoolean(String.valueOf(wfDO.getFirstValue("ChangeWF_Definition", "AUTO_APPROVE_APPRSTAGE")))) {
			return null;
		}
		SelectQuery approvalsSQ = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
		approvalsSQ.addJoin(new Join("ApprStageToChange", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN));
		approvalsSQ.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
		// Approvals belong to the change through ApprStageToChange and are limited to the change's
		// current stage, leaving out those marked deleted.
		approvalsSQ.setCriteria(new Criteria(Column.getColumn("ApprStageToChange", "CHANGEID"), changeId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), stageId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
		Iterator approvals = DataAccessUtil.getInstance().get(approvalsSQ).getRows("ApprovalDetails");
		Long pending = ApprovalUtil.getApprStatusId("Pending Approval");
		Long denied = ApprovalUtil.getApprStatusId("Denied");
		boolean any = false;
		boolean rejected = false;
		while (approvals.hasNext()) {
			Object status = ((Row) approvals.next()).get("STATUSID");
			// One pending or status-less approval means the stage is still open, so nothing
			// changes.
			if (status == null || status.equals(pending)) {
				return null;
			}
			any = true;
			// A single Denied makes the outcome Rejected: statuses Approved and Denied give
			// Rejected, Approved alone gives Approved, and Approved plus Pending Approval returns
			// null before reaching here.
			rejected = rejected || status.equals(denied);
		}
		String statusName = rejected ? "Rejected" : "Approved";
		// No approvals at all leaves statusId null, as does a stage without a status of that name,
		// and the change stays where it is.
		Long statusId = any ? cmAdmin.getStatusId(stageId, statusName) : null;
		if (statusId == null) {
			return null;
		}
		Object prevStatus = change.get("WFSTATUSID");
		// The move stays in the same stage, from the stored WFSTATUSID to the new status, and goes
		// through the close-mandatory check and transaction of updateChangeByWorkFlow.
		updateChangeByWorkFlow(changeId.toString(), userId, stageId.toString(), String.valueOf(prevStatus), stageId.toString(), statusId.toString());
		// The key is logged only as given or none, not its value.
		logger.log(Level.INFO, "Change {0} auto {1} (approval key {2})", new Object[]{changeId, statusName, key != null ? "given" : "none"});
		Map result = new HashMap();
		result.put("STATUSID", statusId);
		result.put("STATUSNAME", statusName);
		return result;
	}

	/**
	 * Stores a workflow move from the previous stage and status to the current ones.
	 * Close-mandatory fields are checked first and any missing ones abort with
	 * ServiceDeskException. In one user transaction the cached ChangeDetails row is set to the
	 * previous values and then to the current ones, each time recomputing APPR_STATUSID,
	 * COMPLETEDTIME is adjusted, the row saved and two stage and status history entries written.
	 * Any exception rolls back and is rethrown.
	 */
	public void updateChangeByWorkFlow(String changeID, Long userID, String prevStageID, String prevStatusID, String curStageID, String curStatusID) throws Exception {

		Long compStId = ChangeAdminUtil.completedID;
    	Long cancStId = ChangeAdminUtil.canceledID;
		try{
			//mandatory fields check
			Long changeIdL=null;
			Long prevStageIdL =null;
			Long curStatusIDL =null;
			Long curStageIDL =null;
			Long prevStatusIdL = null;
			if(changeID!=null) {
				changeIdL=Long.parseLong(changeID);
			}
			if(prevStageID!=null) {
				prevStageIdL= Long.parseLong(prevStageID);
			}
			if(prevStatusID!=null) {
				prevStatusIdL= Long.parseLong(prevStatusID);
			}
			if(curStatusID!=null) {
				curStatusIDL= Long.parseLong(curStatusID);
			}
			if(curStageID!=null) {
				curStageIDL= Long.parseLong(curStageID);
			}
			// Runs before any write, so a refused move leaves the change untouched.
			JSONObject list = getCloseMandFields(changeIdL,prevStageIdL,curStageIDL,curStatusIDL);
			
			
			if(list!=null && list.length()!=0 ){
				throw new ServiceDeskException("Close Mandatory fields need to be filled");
			}
			logger.log(Level.FINER, "updatechangebyworkflow() cid::" + changeID + " uid::" + userID + " prestage::" + prevStageID +" prevStatus::" + prevStatusID + " curstage::" + curStageID + " curstatus::" + curStatusID);

			ResourcesUtil.getInstance().getUserTransaction().begin();

			// Works on the thread-local details, which must belong to changeID; the same
			// DataObject is edited in place and saved, so later reads on this thread see the new
			// state.
			DataObject dobj = getChangeDetailsFromThreadLocal(changeIdL);
			Row detRow = dobj.getRow("ChangeDetails");
			
			//Previous Status and stage details
			Long prevToPrevStatusID=(Long)detRow.get("WFSTATUSID");
			Long prevToPrevStageID=(Long)detRow.get("WFSTAGEID");
			// First history entry, from the stored stage and status to the previous ones, is
			// credited to the caller; the second, further down, goes from previous to current as
			// the system user.
			cmUtil.updateChangeStageStatusHistory(changeIdL,userID,prevToPrevStageID,prevStageIdL,prevToPrevStatusID,prevStatusIdL,"UPDATE");
			Long curStageIdL = new Long(curStageID);			
				
			detRow.set("WFSTATUSID",prevStatusIdL);
		    detRow.set("WFSTAGEID",prevStageIdL);
		    // The pass for the previous values matters: when the current values match none of
		    // updateApprovalDetails' rules the value set for the previous ones is kept, so leaving
		    // Approval's approved status for a later stage keeps the 2 it set.
		    updateApprovalDetails(dobj,detRow,false);
		    
		    //Change table with present stage and status details
		    detRow.set("WFSTATUSID",curStatusIDL);
		    detRow.set("WFSTAGEID",curStageIDL);
		    updateApprovalDetails(dobj,detRow,false);
		    logger.log(Level.FINER, "updatechangebyworkflow() row::"+detRow);
	        Object prevCompTime =  detRow.get("COMPLETEDTIME");  
	        Object curCompTime = null;
	        // Entering completed or canceled stamps COMPLETEDTIME with now; leaving either, judged
	        // by the status stored before this move, resets it to 0; otherwise it is untouched.
	        boolean isCompTimeUpdated = false;
		   //update completedtime 
	        if ( curStatusIDL.equals(compStId)  || curStatusIDL.equals(cancStId) ){
	        	curCompTime = System.currentTimeMillis();
	        	detRow.set("COMPLETEDTIME", curCompTime);
	        	isCompTimeUpdated=true;
	        } else if (prevToPrevStatusID.equals(compStId)  || prevToPrevStatusID.equals(cancStId) ){
	        	curCompTime = (long)0;
	        	detRow.set("COMPLETEDTIME", curCompTime);
	        	isCompTimeUpdated=true;
	        }
			dobj.updateRow(detRow);
			ResourcesUtil.getInstance().update(dobj);
			// From here the history is credited to the system user rather than the caller.
			userID=HdServiceDeskUtil.getInstance().getSystemUser();
			cmUtil.updateChangeStageStatusHistory(changeID,userID,prevStageID,curStageID,prevStatusID,curStatusID,"UPDATE");
			// A COMPLETEDTIME history diff is written only when the value really changed, from an
			// empty previous text when there was none.
			if(isCompTimeUpdated && (prevCompTime == null || !(prevCompTime.equals(curCompTime)))){
				DataObject stHistoryDO = rUtil.constructDataObject();
				Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIdL, userID, "UPDATE",
						 "Change");
				Object hisId = historyRow.get("HISTORYID");
				stHistoryDO.addRow(historyRow);
				if ( prevCompTime == null && curCompTime != null)
				{
					stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "COMPLETEDTIME", "",curCompTime.toString(),  "Change" ));
				}
				else
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "COMPLETEDTIME", prevCompTime.toString(),curCompTime.toString(),  "Change" ));
				logger.log(Level.FINER, "updateStagestatusdetails() completedtimedo ::"+stHistoryDO);
				rUtil.add(stHistoryDO);
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}catch (Exception e) {
			ServiceDeskUtil.rollback("Exception while updating change status by workflow.");
			e.printStackTrace();
			throw (e);
		}
	}
	
	/**
	 * Parses each string id, nulls staying null, and delegates; a non-numeric id throws
	 * NumberFormatException.
	 */
	public  void updateChangeStageStatusHistory(String changeid,Long userID,String prevStg,String curStg,String prevSts,String curSts,String operation) throws Exception {
		logger.log(Level.FINER, "updatechangestagestatusHistory() changeid::" + changeid + " uid::" + userID + " prevStg::" + prevStg + " curStg::" + curStg + " prevsts::" + prevSts+" cursts::"+curSts+" operation::"+operation);
		Long changeidL=null,prevStgL=null,curStgL=null,prevStsL=null,curStsL=null;
		if(changeid!=null) {
			changeidL=Long.parseLong(changeid);
		}
		if(prevStg!=null) {
			prevStgL=Long.parseLong(prevStg);
		}
		if(curStg!=null) {
			curStgL=Long.parseLong(curStg);
		}
		
		if(prevSts!=null) {
			prevStsL=Long.parseLong(prevSts);
		}
		if(curSts!=null) {
			curStsL=Long.parseLong(curSts);
		}
		updateChangeStageStatusHistory(changeidL, userID, prevStgL, curStgL, prevStsL, curStsL, operation);
	}

	public  void updateChangeStageStatusHistory(Long changeid,Long userID,Long prevStgId,Long curStgId,Long prevStsId,Long curStsId,String operation) throws Exception {
		cmQUtil.updateChangeStageStatusHistory( changeid, userID, prevStgId, curStgId, prevStsId, curStsId, operation);
	}
	
	/**
	 * Resolves who hears about a stage and status: the status's notify_currentstatusid lists role
	 * ids separated by commas, so 4, 7 gives roles 4 and 7 in that order. Returns role id to a map
	 * of user id text to e-mail address, which may be null, with users from ChangeRoleUserMapping;
	 * addCUsers then adds the change manager, owner, requester and CAB members for those roles. An
	 * empty map means nothing is configured.
	 */
	public LinkedHashMap getToAddress(String changeID,String stageID,String statusID) throws Exception {
		logger.log(Level.FINER, "gettoaddress() changeid::" + changeID + " stageid::" + stageID + " statusid::" + statusID);
		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = new LinkedHashMap<Long, LinkedHashMap>();
		TreeMap stagestatusMap=cmAdmin.getAllStageVsStatusDetails();
		// The stage-vs-status map is keyed by the stage id, an underscore and the status id.
		String stageandstatusid=stageID+"_"+statusID;
		TreeMap statusdetails =(TreeMap)stagestatusMap.get(stageandstatusid);
		String notifyto_forctstatus=null;
		if(statusdetails.get("notify_currentstatusid")!=null) {
			notifyto_forctstatus=statusdetails.get("notify_currentstatusid").toString();
		}
		
		if((notifyto_forctstatus!=null) && (!notifyto_forctstatus.trim().equals(""))) {
			String notifyto_ct[]=notifyto_forctstatus.split(",");
			ArrayList notifyRoles = new ArrayList();
			for (int i=0; i<notifyto_ct.length; i++){				
				notifyRoles.add(Long.parseLong(notifyto_ct[i].trim()));
			}
			Criteria notCri = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeID, QueryConstants.EQUAL);
			notCri= notCri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), notifyRoles.toArray(), QueryConstants.IN));
			logger.log(Level.FINER,"gettoaddress() :: notcri : "+notCri);
			DataObject notDO = DataAccessUtil.getInstance().get("ChangeRoleUserMapping", notCri);
			for(int i=0;i<notifyRoles.size();i++){									
				LinkedHashMap userToAddressMap = new LinkedHashMap();
				Long roleId = (Long)notifyRoles.get(i);
				Iterator notItr = notDO.getRows("ChangeRoleUserMapping",new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleId, QueryConstants.EQUAL));
				while(notItr.hasNext()){	
					Row not = (Row) notItr.next();
					String toAddress = null;
					Long userId = (Long) not.get("USERID");
					toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");				
					userToAddressMap.put(userId.toString(),toAddress);
				}
				roleToUserMap.put(roleId, userToAddressMap);
			}
			cmUtil.addCUsers(null,changeID,roleToUserMap,notifyRoles);
		}
		logger.log(Level.FINER, "gettoaddress() addresstable::"+roleToUserMap);
		return  roleToUserMap;
	}
	
	
	/*
     * Fills roleToUserMap with the notification addresses of the users holding each role to notify
     */
    private void addCUsers(DataObject chgDo, String changeID, LinkedHashMap<Long, LinkedHashMap> roleToUserMap,ArrayList<Long> notifyRoles) throws Exception{
    	logger.log(Level.FINER, "addcusers() chgdo::"+chgDo +" changeid::"+changeID+" addresstable::"+roleToUserMap+" notifyRoles : "+notifyRoles);
        // The chgDo argument is replaced by the thread-local details, with getCmCoCrDO only used
        // when those come back null. Every role in notifyRoles must have an internal name in
        // getRoleIdVsInternalName and an inner map in roleToUserMap, which getToAddress creates.
        ReadOnlyMap idVsName = ChangeAdminUtil.getInstance().getRoleIdVsInternalName();
        Long chgIdL = new Long(changeID);
        chgDo =getChangeDetailsFromThreadLocal(chgIdL);
		if(chgDo==null){
    		chgDo = cmQUtil.getCmCoCrDO(chgIdL);
    	}
        Row vals = chgDo.getRow("ChangeDetails");
        for(int i=0; i < notifyRoles.size(); i++){
        	Long userId =null;
        	String toaddress = null;
        	Long notifyto = notifyRoles.get(i);
        	// Manager, owner and requester come from ChangeDetails columns and CAB members from a
        	// ChangeToCAB query; putting by user id text means a user already listed for the role
        	// is simply overwritten.
        	if(((String)idVsName.get(notifyto)).equals("ChangeManager")){
        		userId = (Long) vals.get("CHANGEMANAGERID");	        		
	        }		        
	        else if(((String)idVsName.get(notifyto)).equals("ChangeOwner")){
	            userId = (Long) vals.get("TECHNICIANID");
	        }	        
	        else if(((String)idVsName.get(new Long(notifyto))).equals("ChangeRequester")){
	            userId = (Long) vals.get("INITIATORID");
	        }
	        else if(((String)idVsName.get(notifyto)).equals("CAB")){
	        	SelectQuery sq2 = new SelectQueryImpl(new Table("ChangeToCAB"));
				sq2.addSelectColumn(Column.getColumn("ChangeToCAB", "USERID"));
				sq2.addSelectColumn(Column.getColumn("ChangeToCAB", "CHANGEID"));
				Criteria cri2 = new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeID, QueryConstants.EQUAL);
				sq2.setCriteria(cri2);
				logger.log(Level.FINER,"getcusers() sql::"+RelationalAPI.getInstance().getSelectSQL(sq2));
				DataObject dObj2 = DataAccessUtil.getInstance().get(sq2);
	        	Iterator<Row> cabRows =  dObj2.getRows("ChangeToCAB");
	        	while(cabRows.hasNext()) {
	        		toaddress = null;
	        		Row cr = cabRows.next();
	        		Long cabUsr =  (Long) cr.get("USERID");
	        		if(cabUsr !=null) {
        				toaddress=notifFac.getNotifyToAddress(cabUsr,"E-Mail");
	        			LinkedHashMap innerMap = roleToUserMap.get(notifyto);
        	            innerMap.put(cabUsr.toString(),toaddress);			
	        		}
	        	}
	        
	        }
	        if(userId !=null){
	        	
	        	toaddress=notifFac.getNotifyToAddress(userId,"E-Mail");
	            LinkedHashMap innerMap = roleToUserMap.get(notifyto);
	            innerMap.put(userId.toString(),toaddress);
				
	        }
	    }
        
    }
    
    public void updateNonLoginKeyDetails(Long changeID,Long userID,String authkey) throws Exception {
		cmQUtil.updateNonLoginKeyDetails(changeID, userID, authkey);
    }

    /*
	 * Update the Status Change notification 
	 */
	public LinkedHashMap updateChangeStatusNotification(String changeID,String stageID,String statusID,String comments, Long actionTakenBy)throws Exception{
		// Sends the status-change notice for one stage and status and reports, per role display
		// name, whose notice went out in successMap and whose did not in failureMap. A first
		// template fetch for user -1 reveals whether the content needs per-user links; if so each
		// distinct user gets an own message, otherwise all addresses are collected and one message
		// goes out after the loop. A user in several roles is mailed once. Closing as Completed or
		// Canceled also notifies the ChangeClosed users and the project owner.
		logger.log(Level.FINER,"updatechangestatusnotification() changeid::"+changeID +" stageid::"+stageID+" statusid::"+statusID+" comments::"+comments);
		LinkedHashMap resultMap = new LinkedHashMap();
		Hashtable templateDetails = null;
		LinkedHashMap successMap = new LinkedHashMap();
		LinkedHashMap failureMap = new LinkedHashMap();
		boolean hasNonLogin = true;
		boolean isDuplicate = false;
		String toAddresses="";
		String subject="";
		String content="";
		
		templateDetails = cmAdmin.getNotificationTemplateDetails(stageID,statusID,changeID,"-1",comments,actionTakenBy);
		if(!"true".equals((String)templateDetails.get("hasNonLogin"))){
			hasNonLogin=false;
		}

		ReadOnlyMap roleIdVsDisplayName = cmAdmin.getRoleIdVsDisplayName();
		
		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = getToAddress(changeID,stageID,statusID);
		
		//Adding the notification feature to all users config
        Iterator iter1 = roleToUserMap.keySet().iterator();
        ArrayList<String> usersList = new ArrayList<String>();
        Long notId =null;
        String notifyType ="Change_Status";
        while(iter1.hasNext())
        {
        	String messageId=null;
        	ArrayList successList = new ArrayList();
        	ArrayList failureList = new ArrayList();
        	Long roleId = (Long)iter1.next();
        	LinkedHashMap userToAddressMap = roleToUserMap.get(roleId);
        	if(userToAddressMap != null && !userToAddressMap.isEmpty()) {
        		Iterator iter2 = userToAddressMap.keySet().iterator();
        		while(iter2.hasNext())
                {
        			// A user seen in an earlier role is marked duplicate: it is not mailed again
        			// but still counts as a success for this role, through notId 0.
        			isDuplicate = false;
        			String userId = (String)iter2.next();
	        		if(usersList.contains(userId)){
	        			isDuplicate = true;
	        		}
        			String toAddress="";
	        		notId =null;
	        		if( (String)userToAddressMap.get(userId) != null) {
	        			toAddress =(String) userToAddressMap.get(userId);
	        		}
	        		if(toAddress != null && !toAddress.trim().equals("")) {
	        			usersList.add(userId);
	        			if(hasNonLogin && !isDuplicate){
		        			// Per-user rendering: a template that comes out with empty subject and
		        			// content sends nothing, leaving notId null and the user a failure.
		        			templateDetails = cmAdmin.getNotificationTemplateDetails(stageID,statusID,changeID,userId,comments, actionTakenBy);
		            		logger.log(Level.FINER,"updatechangestatusnotification() tempdet::"+templateDetails);
		            		subject="";
		            		content="";
		        			if(templateDetails.get("subject")!=null){
		        				subject=(String)templateDetails.get("subject");
		        				}
		        			if(templateDetails.get("content")!=null){
		        				content=(String)templateDetails.get("content");
		        			}
		        			if(!(subject.equals("") && content.equals(""))){
		        				notId = ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeID), toAddress, subject, content, new Long("1"), null, notifyType,"Change");
			        			logger.log(Level.FINER,"updatechangestatusnotification() notid::"+notId);	
		        				
		        			}
		        		}
		        		else{
		        			// 0 marks a pending success; the real send for these users happens
		        			// once after the loop.
		        			notId=0l;
		        			if(!isDuplicate){
		        				if(toAddresses.equals("")){
			        				toAddresses=toAddress;
			        			}
			        			else{
			        				toAddresses = toAddresses+","+toAddress;
			        			}
		        			}
		        			
		        		}
	        		}
	        		
	        		 // A user without an address also lands here with notId null and is listed as
	        		 // a failure.
	        		 if(notId == null){
	        			 failureList.add(serviceDeskUtil.getUserName(new Long(userId)));
	        		 }
	        		 else{
	        		 	successList.add(serviceDeskUtil.getUserName(new Long(userId)));
	        		 }
                } //while
        		if(failureList.size() > 0){
             	   failureMap.put(roleIdVsDisplayName.get(roleId), failureList);
	            }
	            if(successList.size() > 0){
	            	successMap.put(roleIdVsDisplayName.get(roleId), successList);	            		 
	            }			
        	}
	        else{
	        	// A role with no users is listed as a failure with a null list.
	        	failureMap.put(roleIdVsDisplayName.get(roleId), null);
	        }	        			        
        }//while
        // Joined send. Roles Owner {u1: a} and CAB {u1: a, u2: no address} give one mail to a,
        // success Owner [u1] and CAB [u1], failure CAB [u2]. If that send returns null, each role
        // in both maps gets its success names added to its failure list, the rest of successMap
        // moves into failureMap and successMap is emptied, giving failure CAB [u2, u1] and Owner
        // [u1].
        if(!hasNonLogin){
			// In this case templateDetails is still the first rendering, the one made for user -1.
			if(templateDetails.get("subject")!=null){
				subject=(String)templateDetails.get("subject");
				}
			if(templateDetails.get("content")!=null){
				content=(String)templateDetails.get("content");
			}
			if(!(subject.equals("") && content.equals("")) && !"".equals(toAddresses)){
				notId = ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeID), toAddresses, subject, content, new Long("1"), null, notifyType,"Change");
    			if(notId == null){
    				Iterator roleIter = failureMap.keySet().iterator();
    				while(roleIter.hasNext()) {
    					String roleID = (String)roleIter.next();
    					if(failureMap.get(roleID) != null && successMap.get(roleID) != null) {
    						ArrayList users = (ArrayList)failureMap.get(roleID);
    						users.addAll((ArrayList)successMap.get(roleID));
    					}
    				}
    				successMap.keySet().removeAll(failureMap.keySet());
    				failureMap.putAll(successMap);
    				successMap.clear();
    			}
			}
		}
		Long statusIDL = new Long(statusID);
        Long stageIDL = new Long(stageID);
        // Completed and Canceled are looked up within the given stage, and only the Close stage
        // triggers the closing notices.
        boolean isCompl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Completed"));
        boolean isCncl = statusIDL.equals(ChangeAdminUtil.getInstance().getStatusId(stageIDL, "Canceled"));
        if(stageIDL.equals(ChangeAdminUtil.getInstance().getStageId("Close")) && (isCompl || isCncl)){
        	notifySplUsersOnCompletion(new Long(changeID));
            ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(new Long(changeID), "Notify_Project_onChange_Closed_Cancelled_Rejected");
        }
       
        resultMap.put("successMap", successMap);
        resultMap.put("failureMap", failureMap); 

		return resultMap;
	}
	
    /**
     * Notify the users configured for the ChangeClosed notification once the change is closed
     *
     * @param changeID Long 
     */
    private void notifySplUsersOnCompletion(Long changeID) throws Exception{
    	// Users are only looked up while the ChangeClosed template is enabled; the thread-local
    	// details feed the template, so they must be this change's.
    	ArrayList<Long> clsTechUsers=new ArrayList<>();
    	
    	if(nUtil.isNotificationEnabled("ChangeClosed")){
    		clsTechUsers = cmQUtil.getUsersToBeNotified("ChangeClosed");
    	}
        
        if(clsTechUsers!=null && clsTechUsers.size()!=0){
            logger.log(Level.FINE,"addChange(): Notify Close Tech users "+Arrays.asList(clsTechUsers));
            DataObject changeDO = getChangeDetailsFromThreadLocal(changeID);
            cmUtil.notifyUsingTemplate(clsTechUsers, changeID, "ChangeClosed", changeDO, null);
        }
        
    }
	
	public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String identifier) throws Exception{
		return cmQUtil.getApprovedUnApprovedCntSQL(userID, identifier);
	}
	
	public Criteria getCritieriaForChangeIdsAssociatedWithUser(String identifier)throws Exception{
		return  cmQUtil.getCritieriaForChangeIdsAssociatedWithUser(identifier);
	}
	
	public HashSet getChangeIdsSetAssociatedWithUser(Long userID) throws Exception{
		  return cmQUtil.getChangeIdsSetAssociatedWithUser(userID);
	}
	
	/**
	 * Returns the status comments of a change, optionally of one stage, as a map from 0, 1, 2 and
	 * so on in row order to comments, stageid, statusname, commentedby and commentedon, the time
	 * formatted for userID. count is a new key on every pass, so each row gets its own inner map.
	 * Any exception is printed and null returned.
	 */
	public LinkedHashMap getStatusCommentsForStage(String changeID,String stageID,Long userID)throws Exception{
		try {
			logger.log(Level.FINER,"getstatuscommentsforstage() changeid::"+changeID +" stageid::"+stageID+" userID::"+userID);
			Long changeIdL = Long.parseLong(changeID);
			Long stageIDL =null;
			if(stageID != null) {
			stageIDL = Long.parseLong(stageID);
			}
			DataObject dataObject = cmQUtil.getStatusCommentsDO(true, changeIdL, stageIDL);
			LinkedHashMap commentsMap = new LinkedHashMap();
			LinkedHashMap innerMap = new LinkedHashMap();
			Criteria cri = new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeID, QueryConstants.EQUAL);
			if(stageID != null) {
			cri = cri.and(new Criteria(Column.getColumn("ChangeStatusComments", "WFSTAGEID"), stageID, QueryConstants.EQUAL));
			}
			logger.log(Level.FINER,"getstatuscommentsforstage() cri::"+cri);
			Iterator itr = dataObject.getRows("ChangeStatusComments",cri);
			int count =0;
			while(itr.hasNext()) {
				if(commentsMap.get(count)==null){
					innerMap = new LinkedHashMap();
					}
				Row row = (Row) itr.next();
				if(row.get("COMMENTS")==null) {
					innerMap.put("comments",null);
				}
				else {
					innerMap.put("comments",row.get("COMMENTS").toString());
				}
				Long statusid = (Long) row.get("WFSTATUSID");
				ReadOnlyMap statusmap = cmAdmin.getAllStatusDefinition();
				Long stageid = (Long)row.get("WFSTAGEID");
				innerMap.put("stageid",stageid);
				innerMap.put("statusname",statusmap.get(statusid).toString());
				innerMap.put("commentedby",ServiceDeskUtil.getInstance().getUserName((Long)row.get("COMMENTEDBY")));
				innerMap.put("commentedon",getTimeAsString(userID, (Long)row.get("COMMENTEDON")));
				commentsMap.put(count, innerMap);
				count++;
			}
			logger.log(Level.FINER, "getstatuscommentsforstage() map::"+commentsMap);
			return commentsMap;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	return null;	
	}
	
	public void updateChangeStatusComments(String changeID,String stageID,String statusID, String userID, String comments) throws Exception {
		cmQUtil.updateStatusComments(changeID, stageID, statusID, userID, comments);
	}
	
	/**
	 * Builds display strings for the calendar view from the thread-local details: stage and status
	 * display names, site, NA when none, group, technician name, category chain, priority,
	 * urgency, change type, formatted schedule times, overdue flag text and SLA name. Unset
	 * technician, urgency and change type give null values.
	 */
	public HashMap<String, String> getCalendarChangeDetails(Long changeId, Long userId) throws Exception {
	    logger.log(Level.FINER, "getcalendarchangedetails() changeid::"+changeId +" uid::"+userId);
	    HashMap<String, String> calVals = new HashMap<String, String>(9);
	    DataObject changeDO = getChangeDetailsFromThreadLocal(changeId);
	    Row aVal = changeDO.getRow("ChangeDetails");
	    calVals.put("TITLE", (String)aVal.get("TITLE"));
	    calVals.put("WFSTAGEID", ChangeAdminUtil.getInstance().getStageDisplayName((Long)aVal.get("WFSTAGEID"), true));
	    calVals.put("WFSTATUSID", ChangeAdminUtil.getInstance().getStatusDisplayName((Long)aVal.get("WFSTATUSID"), true));
	    calVals.put("SITE", SDUtil.getSiteName((Long)aVal.get("SITEID"), "NA"));
	    calVals.put("GROUP", QueueUtil.getInstance().getQueueName((Long)aVal.get("GROUPID"), (Long)aVal.get("SITEID")));
	    Long tech = (Long)aVal.get("TECHNICIANID");
	    if(tech != null) {
	        calVals.put("TECHNICIANID", (String)hdUtil.getAllTechnician().get(tech));
	    }
	    else {
	        calVals.put("TECHNICIANID", null);
	    }
	    calVals.put("CATEGORYID", SDUtil.getCategoryName((Long)aVal.get("CATEGORYID"), ""));
        calVals.put("SUBCATEGORYID", SDUtil.getSubCategoryName((Long)aVal.get("SUBCATEGORYID"), ""));
        calVals.put("ITEMID", SDUtil.getItemName((Long)aVal.get("ITEMID"), ""));
	    calVals.put("PRIORITYID", SDUtil.getPriorityName((Long)aVal.get("PRIORITYID"), ""));
	    Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
	    ChangeAdminUtil cmAdmin = ChangeManagementUtil.cmAdmin;
	    ReadOnlyMap changeTypes = ChangeAdminUtil.getAllChangeTypeDefinition();
	    Long urgency = (Long)aVal.get("URGENCYID");
	    if(urgency != null) {
	        calVals.put("URGENCYID", (String)urgencies.get(urgency));
	    }
	    else {
	        calVals.put("URGENCYID", null);
	    }
	    Long changeType = (Long)aVal.get("CHANGETYPEID");
	    if(changeType != null) {
	        calVals.put("CHANGETYPEID", (String)changeTypes.get(changeType));
	    }
	    else {
	        calVals.put("CHANGETYPEID", null);
	    }
	    calVals.put("SCHEDULEDSTARTTIME", getTimeAsString(userId, (Long)aVal.get("SCHEDULEDSTARTTIME")));
	    calVals.put("SCHEDULEDENDTIME", getTimeAsString(userId, (Long)aVal.get("SCHEDULEDENDTIME")));
	    Object overDue = aVal.get("ISOVERDUE");
	    calVals.put("ISOVERDUE", overDue == null ? null : overDue.toString());
	    calVals.put("SLAID", ChangeSLAUtil.getInstance().getName((Long)aVal.get("SLAID")));
	    logger.log(Level.FINER, "getcalendarchangedetails() calval::"+calVals);
	    return calVals;
	}
    
    /**
     * Deletes the change attachment.
     * @param attId
     * @throws Exception
     */
    public void deleteChangeAttachment(Long attId) throws Exception {
    	cmCQUtil.deleteChangeAttachment(attId);
    }
    
    public CVTableModelImpl getCVModelForChart(String mod, String type, Criteria critTime, String siteId) throws Exception {
        return cmQUtil.getCVModelForChart(mod, type, critTime, siteId);
    }
    
	public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception {
		return cmQUtil.getCVModelForChangeTypeChart(critTime, siteId);
	}
	
	public HashMap getUnapprovedChangesforGV(Criteria crit, Long siteId) throws Exception {
	    return cmQUtil.getUnapprovedChangesforGV(crit, siteId);
	}
	
	public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit, Long siteId) throws Exception {
	    return cmQUtil.getApprovedChangesForGV(crit, siteId);
	}
	
	/**
	 * Answers whether a change type is pre-approved from a cached list of ChangeTypeDefinition ids
	 * whose ISPREAPPROVED is true, kept under PREAPPR_CTIDS with that table named as its
	 * dependency; a cache miss queries the ids, stores them and answers from the fresh list.
	 */
	public static boolean isChangePreApproved(Long ctID) throws Exception {
	    logger.log(Level.FINER, "ischangepreapproved() ctid::"+ctID);
	    List tableNames = new ArrayList();
	    tableNames.add("ChangeTypeDefinition");
	    ArrayList ctypeList = (ArrayList)SDCacheUtil.getFromCache("PREAPPR_CTIDS", tableNames, true);
	    if (ctypeList == null){
	    	ArrayList apprCtList= new ArrayList();
	        SelectQueryImpl selq = new SelectQueryImpl(Table.getTable("ChangeTypeDefinition"));
	        selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"));
	        selq.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "ISPREAPPROVED"));
			Criteria crit = new Criteria(Column.getColumn("ChangeTypeDefinition","ISPREAPPROVED"),true, QueryConstants.EQUAL);
	        selq.setCriteria(crit);
	        DataObject daob = DataAccessUtil.getInstance().get(selq);
	        Iterator iter = daob.getRows("ChangeTypeDefinition");
	        while (iter.hasNext()) {
	        	Row row = (Row) iter.next();
	        	apprCtList.add((Long)row.get("CHANGETYPEID"));
	        }
	        SDCacheUtil.addToCache("PREAPPR_CTIDS", apprCtList, tableNames);
	        return apprCtList.contains(ctID);
	    }else {
	    	logger.log(Level.FINER, "ischangepreapproved() list::"+ctypeList);
	    	return ctypeList.contains(ctID);
	    }
	}
	
	/**
	 * Reads CHANGETYPEID from the thread-local details, so they must belong to changeId.
	 */
	public boolean isGivenChangePreApproved(Long changeId) throws Exception {
	    DataObject chgDO = getChangeDetailsFromThreadLocal(changeId);
	    Long changeTypeID = (Long)chgDO.getFirstValue("ChangeDetails", "CHANGETYPEID");
	    return isChangePreApproved(changeTypeID);
	
	}
	
	public DataObject getChangeDO(String changeId) throws Exception {
		  DataObject dataObject = null;
		  return dataObject;
	}

	public void updateChangeDetails(DataObject doObj, HttpServletRequest request){
	    
	    }

	 public String checkForUser(Long userID, String userName, String sitestr) throws Exception {
			String returnVal = WorkOrderUtil.getInstance().checkForUser(userID,userName);
			return returnVal;
		}
	public HashMap getChangeCountForTech(Long techId, long startTime, long endTime) throws Exception {
	    return cmQUtil.getChangeCountForTech(techId, startTime, endTime);
	}
	 
	/**
	 * display name --  sdp.admin.change.stage .. to cross check and get the strid is stageid.
	 * database table name -- ReportColumnDetails
	 * @throws Exception
	 */
	public String getStageId_Report() throws Exception{
		
		Criteria crit = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "sdp.admin.change.stage", QueryConstants.EQUAL);
		crit=  crit.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "DISPLAYNAME", QueryConstants.EQUAL));
		DataObject dataObject= DataAccessUtil.getInstance().get("ReportColumnDetails", crit);
		Row row = dataObject.getRow("ReportColumnDetails");
		logger.log(Level.FINER, "getstageid_report() row::"+row);
		// COLUMN_ID is returned as text; the row matching the stage display name and DISPLAYNAME
		// column must exist.
		String stageId = row.get("COLUMN_ID").toString();
		logger.log(Level.FINER, "getstageid_report() stageid::"+stageId);
		
		return stageId;
	 }
	public LinkedHashMap getLatestApprovalDecisionMap(String changeId) throws Exception {
		return cmQUtil.getLatestApprovalDecisionMap(changeId);
	}
	/**
	 * <p>It replaces a string variable with a specified value
	 * within a message string</p>
	 * @param content the message string
	 * @param variable the string variable to be replaced
	 * @param replaceVal the replace value
	 * @return The message string with the string variable replaced by its value.
	 */
	public String replaceVariable(String content,String variable,String replaceVal){
	    StringBuffer contentBfr = new StringBuffer(content);
	    // Only the first occurrence is replaced: content $A and $A with variable $A and value x
	    // gives x and $A, so callers loop for all. A missing variable returns the content
	    // unchanged.
	    int startIx = content.indexOf(variable);
	    if(startIx != -1){
	        int endIx = startIx+variable.length();
	        contentBfr = contentBfr.replace(startIx,endIx,replaceVal);
	    }
	    return contentBfr.toString();
	}

	public Map getTrimmedChangeDetailsForProject(Long changeid) throws Exception{
		return cmQUtil.getTrimmedChangeDetailsForProject(changeid);
	}
    
	public HashMap getTrimmedChangeDetails(Long changeid) throws Exception{

		return cmQUtil.getTrimmedChangeDetails(changeid);
	}
	
    /**
     * Reads CATEGORYID and its name, empty when unknown, from the thread-local details into catId
     * and catName; with several rows the last one wins, and any exception is printed and null
     * returned.
     */
    public HashMap getCategoryForChange(String changeId) throws Exception{

        logger.log(Level.FINER, "getchangedetailsforactionset() changeid::"+changeId);
        try{
            HashMap map = new LinkedHashMap();
            Long cId = new Long(changeId);
            DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);
            Iterator itr = obj.getRows("ChangeDetails");
            while(itr.hasNext()){
                Row row = (Row)itr.next();
                logger.log(Level.FINER, "getchangedetailsforactionset() row::"+row);
                Long categoryId = (Long)row.get("CATEGORYID");
                String categoryName = SDUtil.getCategoryName(categoryId,"");
                map.put("catId",categoryId);
                map.put("catName", categoryName);
            }
            logger.log(Level.FINE, "getcategorydetailsforchange() map::"+map);
            return map;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
    * Returns Site and Group restriction criteria for the change records based on the users role
    * @param siteId
    * @return 
    * @throws java.lang.Exception
    */
    public  Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId) throws Exception
    {
        // A null alias means the criteria are built on the ChangeDetails table.
        return getSiteAndGroupRestrictionCriteriaForChange(siteId, null);
    }
    
    /**
     * Returns a criteria restricting the change records by site and group according to the user's roles.
     * SDAdmin users, and users with ViewChanges but no narrower view role, get no restriction when
     * all sites ("-2") or no site ("0") is selected; otherwise the criteria combines the selected or
     * associated sites, the user's queues and the changes associated with the user.
     *
     * @param siteId
     * @param tableAlias in the case of joins use the appropriate table name wherethe criteria has to be generated
     * @return criteria
     * @throws java.lang.Exception 
     */
     public   Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, String tableAlias) throws Exception
    {
        Credential cred = AuthUtil.getUserCredential();
        Criteria siteCrit = null;
        Criteria noSiteCrit = null;
        Criteria queuCrit = null;
        Criteria finalCrit = null;
        Criteria roleCriteria = null ;
        Criteria calenderSiteCrit = null;

        Boolean isQueueRes = false;
        Boolean isSiteRes = false;
        Boolean isAssignedToHim = false;
        Boolean isAll = false;
        Map sites = new Hashtable() ;

        if(tableAlias == null){
            tableAlias = "ChangeDetails";
        }

        List roleList = cred.getRoles();

        // Exactly one of the four flags ends up true: with ViewChanges the first of ViewQueueReq,
        // ViewScopedReq, ViewAssociatedSiteData or, on an MSP license, ViewAssociatedAccountData
        // decides, and with none of them the user sees all; without ViewChanges the user sees only
        // associated changes.
        if (roleList.contains("ViewChanges"))
        {
            if(roleList.contains("ViewQueueReq"))
            {
                isQueueRes = true;
                Vector vect = TechAutoAssignUtil.getInstance().getQueueForTech(cred.getUserId());
                queuCrit = getQueueTechCriteria(vect, tableAlias);
            }
            else if (roleList.contains("ViewScopedReq"))
            {
                isAssignedToHim = true;
            }
            else if (roleList.contains("ViewAssociatedSiteData"))
            {
                isSiteRes = true;
            }
            else if(ServiceDeskUtil.getInstance().isMSPLicense() && roleList.contains("ViewAssociatedAccountData"))
            {
                isSiteRes = true;
            }
            else
            {
                isAll = true;
            }
        }
        else
        {
            isAssignedToHim = true;
        }

        // All sites, -2, is expanded to the user's sites for everyone except an SDAdmin with
        // unrestricted view, plus changes without a site when the user has
        // ViewRequestsNotInAnySite; with no sites and no such role there is no site criterion.
        if(siteId.equals("-2") && (!roleList.contains("SDAdmin")||!isAll))
        {
            //all sites
            sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()) ;
            if(sites != null && !sites.isEmpty()) // To show changes without sites alone if there is no site
            {
                Object[] siteArr = sites.keySet().toArray();
                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),siteArr,QueryConstants.IN);
                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
                {
                    siteCrit = siteCrit.or(new Criteria(Column.getColumn(tableAlias,"SITEID"),null,QueryConstants.EQUAL));
                }
            }
            else
            {
                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
                {
                    siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),null,QueryConstants.EQUAL);
                }
            }
        }
        else
        {
            // Reached for an SDAdmin with full view on -2 or for any other id: empty, -2 and 0 add
            // no site criterion, -1 selects changes without a site, and any other id must be a
            // site the user may see, else the method throws.
            if(siteId.equals("") || siteId.equals("-2") || siteId.equals("0"))
            {
                // No site selected
            }
            else if(siteId.equals("-1"))
            {
                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),null,QueryConstants.EQUAL);
            }
            else
            {
                //Get site,check for previledge and add criteria
                Boolean siteAccess = false;
                // With ViewChanges or one of the narrower view roles the id must be among the
                // user's sites; a user with none of these may only name their own site. These two
                // branches parse the id as a Long.
                if(roleList.contains("ViewChanges"))
                {
                    sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()) ;
                    if(sites != null && !sites.isEmpty())
                    {
                        siteAccess = sites.containsKey(Long.valueOf(siteId));
                    }                
                }
                else if(roleList.contains("ViewQueueReq") || roleList.contains("ViewScopedReq") || roleList.contains("ViewAssociatedSiteData"))
                {
                    sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                    if(sites != null && !sites.isEmpty())
                    {
                        siteAccess = sites.containsKey(Long.valueOf(siteId));
                    }                
                }
                else if(!roleList.contains("ViewChanges"))
                {
                    String siteIDForRequester = ServiceDeskUtil.getInstance().getUserSite(cred.getUserId()).toString();
                    siteAccess = siteIDForRequester.equals(siteId);
                }
                if(!siteAccess)
                {
                    throw new Exception("Site mentioned does not falls under the scope of user");
                }
                siteCrit = new Criteria(Column.getColumn(tableAlias,"SITEID"),siteId,QueryConstants.EQUAL);
            }
        }
        
        //If user has the role to get requests associated to him	
        roleCriteria = cmQUtil.getCritieriaForChangeIdsAssociatedWithUser(null, tableAlias);
        // roleCriteria above selects the changes associated with the user, built for the same
        // table alias; restricted users combine it with site or queue criteria here.
        if(!roleList.contains("SDAdmin") && !isAll)
        {
            // For all sites, site-restricted users get their sites OR associated changes,
            // queue-restricted users associated changes OR their queues, and scoped users
            // associated changes only. A ViewQueueReq user with queues 3 and 4 thus gets
            // associated OR GROUPID IN (3, 4).
            if(siteId.equals("-2")){
                if(isSiteRes)
                {
                    if(siteCrit != null){
                        finalCrit = siteCrit.or(roleCriteria);
                    }
                    else{
                        finalCrit = roleCriteria;
                    }
                	
                }
                if(isQueueRes)
                {
                    Criteria roleOrGroupCrit = roleCriteria;
                    if(queuCrit != null)
                    {
                        roleOrGroupCrit = roleOrGroupCrit.or(queuCrit);
                    }
                    finalCrit = roleOrGroupCrit;
                }
                if(isAssignedToHim){
                    finalCrit = roleCriteria;
                }
            }
            else
            {
                // A site-restricted user with a specific site gets only the site criterion,
                // without the associated-changes criterion; with no site, the associated changes.
                if(isSiteRes)
                {
                    finalCrit = (siteCrit != null) ? siteCrit : roleCriteria;
                }
                // Queue and scoped users with a specific site get that site AND their queue or
                // associated criterion.
                if(isQueueRes)
                {
                    Criteria roleOrGroupCrit = roleCriteria;
                    if(queuCrit != null)
                    {
                        roleOrGroupCrit = roleOrGroupCrit.or(queuCrit);
                    }
                    if(siteCrit != null){
                        finalCrit = siteCrit.and(roleOrGroupCrit);
                    }else{
                        finalCrit = roleOrGroupCrit;
                    }                
                }
                if(isAssignedToHim)
                {
                    if(siteCrit != null){
                        finalCrit = siteCrit.and(roleCriteria);
                    }
                    else{
                        finalCrit = roleCriteria;
                    }
                }
            }
        }
        else
        {
            // SDAdmin users and users with full view: all sites or 0 means no restriction at all,
            // signalled by null; otherwise only the site criterion, which is also null for an
            // empty id.
            if(siteId.equals("-2") || siteId.equals("0"))
            {
                return (Criteria)null;
            }
            finalCrit = siteCrit;
        }
        logger.log(Level.FINE,"Criteria used in sgt"+finalCrit);
        return finalCrit;
    }
    
    /**
    * queue Criteria for technician
    * @param queue
    * @return 
    */
    public  Criteria getQueueTechCriteria(Vector queue, String tableAlias)
    {
        Criteria crit_q = null;
        if(tableAlias == null){
            tableAlias = "ChangeDetails";
        }
        // Null when the technician has no queues, which leaves the caller's criterion without a
        // queue part.
        if(queue != null && queue.size() != 0){
            crit_q = new Criteria(Column.getColumn(tableAlias,"GROUPID"),queue.toArray(),QueryConstants.IN);
        }
        return(crit_q);
    }
    public  Criteria getQueueTechCriteria(Vector queue)
    {
        return getQueueTechCriteria(queue, null);
    }
    
  /**
  * Bulk assigns the given changes to the owner.
  * A change is assigned only if the user is allowed to edit it,
  * else these changes will be retrieved in map and shown to user with the appropriate message.
  * @param changes
  * @param userID
  * @param ownerID
  * @return map of the change ids that were restricted from edit or by site 
  * @throws java.lang.Exception 
  */
  public  HashMap changeBulkAssign(String[] changes ,Long userID ,Long ownerID)
      throws Exception
  {
      HashMap idMap = new HashMap();
      try
      {
        ArrayList tableName = new ArrayList();
        tableName.add("ChangeDetails");
        
        ArrayList editRestrictList = new ArrayList();
        ArrayList siteRestrictList = new ArrayList();
        // Changes are loaded in one query; ids that match no row are neither assigned nor listed.
        Criteria detCri = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),changes,QueryConstants.IN);   
        DataObject bulkDO = DataAccessUtil.getInstance().get("ChangeDetails",detCri);
        Iterator itr = bulkDO.getRows("ChangeDetails");
        while(itr.hasNext())
        {
            Row chRow = (Row) itr.next();
            // A DataObject with just this change's row is what the permission checks and
            // assignOwner receive.
            DataObject singleDO = bulkDO.getDataObject(tableName, chRow);
            Long changeId = (Long)chRow.get("CHANGEID");
            logger.log(Level.INFO,"changebulkassign changeid::"+changeId);
            Long submnStageId = ChangeAdminUtil.getInstance().getStageId("Submission");
            
                // The user may assign when the Submission stage's MAIN section is editable for
                // them or global edit is allowed; otherwise the id goes to editrestrictlist and is
                // skipped.
                Hashtable<String, Boolean> subPermVals = AccessTheChange.getInstance().getUIPermissionsForChange(singleDO, null, changeId.toString(), submnStageId, userID).get("MAIN");
            boolean editSubmnTab = subPermVals.get("edit").booleanValue();
            boolean cmcoEdit = AccessTheChange.getInstance().toAllowGlobalEdit(userID, changeId, singleDO);
            
            boolean siteRestriction = false;
            logger.log(Level.INFO,"changebulkassign permission::"+((editSubmnTab || cmcoEdit)));
            if (!editSubmnTab && !cmcoEdit){
                editRestrictList.add(changeId);
                continue;
            }
            // A false result from assignOwner puts the id in siterestrictlist.
            siteRestriction = ProblemAndChangeUtil.getInstance().assignOwner(changeId,ownerID,"Change",singleDO);
            if(!siteRestriction){
                siteRestrictList.add(changeId);
            }
        }
        idMap.put("editrestrictlist",editRestrictList);
        idMap.put("siterestrictlist",siteRestrictList);
        logger.log(Level.INFO,"changebulkassign editRestrictList::"+editRestrictList+"::siteRestrictList::"+siteRestrictList);
    }
    catch(Exception e)
    {
        // Exceptions are printed only; when the failure comes before the lists are stored the
        // returned map is empty.
        e.printStackTrace();
    }
    return idMap;
  } 
  
    /**
     * Loads each change with the site rule, keyed by id. The thread-local details are cleared
     * after each load so nothing cached for one change is reused for the next. A failure is logged
     * and rethrown, losing the map built so far.
     */
    public HashMap<Long, DataObject> getALLChangeDO(List<Long> changeID)throws Exception {
        logger.log(Level.INFO, "IN change api,get all operation..\n Getting Dataobjects for the list of changeId's" + changeID);
        HashMap<Long, DataObject> changeDOMap = new HashMap<Long, DataObject>();

        Iterator<Long> changeIDIterator = changeID.iterator();
        try {
            while (changeIDIterator.hasNext()) {

                Long changeId = changeIDIterator.next();
                DataObject changeDO = cmQUtil.getChangeDOWithSiteRule(changeId.toString());
                changeDOMap.put(changeId, changeDO);
                this.resetChangeDetailsInThreadLocal();
            }
            return changeDOMap;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting dataobjects for getall operation(change api)\n" + e);
            throw e;
        }
    }
  
   /**
    * A null userID means the current user; the localized sdp.common.na text is what SDUtil
    * receives as the fallback.
    */
   public String getTimeAsString(Long userID, Long dateVal) throws Exception {
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
            String naStr = bnd.getString("sdp.common.na");
            return SDUtil.getTimeAsString(userID,dateVal,naStr);
    }
   
    /**
     * Same defaults as getTimeAsString, formatting through SDUtil.getDateAsString.
     */
    public String getDateAsString(Long userID,Long dateVal) throws Exception{
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getDateAsString(userID,dateVal,naStr,true);
    }

    /**
     * Maps each Change_Fields alias, lowercased, to its column name; aliases differing only in
     * case end as one entry, the last read winning.
     */
    public HashMap getUDFAliasesMap() throws Exception {
        DataObject obj = pcUtil.getColumnAliases("Change_Fields");
        Iterator iter = obj.getRows("ColumnAliases");
        HashMap<String, String> udfFields = new HashMap<String, String>();
        while (iter.hasNext()) {
            Row current = (Row) iter.next();
            String aliasName = (String) current.get("ALIASNAME");
            aliasName = aliasName.toLowerCase();
            udfFields.put(aliasName, (String) current.get("COLUMNNAME"));
        }
        return udfFields;
    }
    
     /**
      * Copies a change into a new one inside one user transaction: validated submission values are
      * added as a new change, then its submission attachments, roles, planning texts and
      * down-times, planning attachments, CAB members and tasks follow. A deleted template aborts
      * before anything is written. After commit the Add automatic actions run for the new change.
      * Returns CHANGEID and MANDATORYSKIPPED, true when template-mandatory fields could not be
      * filled; any failure rolls back and is rethrown.
      */
     public HashMap copyChange(Long changeId,Long userID)throws Exception{
        Long newChangeId;
        Long Copyresult = null;
        try {
            logger.log(Level.INFO, " In copy change of changeManagement for changeid"+changeId+" by user "+userID);
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ChangeForm changeFormObject = cmQUtil.getChangeForm(changeId,userID);
            SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
            Long tempID = submissionFormObject.getTemplateId();
            Boolean isDeleted = ChangeTemplateUtil.getInstance().isTemplateDeleted(tempID);
            if(isDeleted){
                throw new Exception("Template is deleted");
            }
            // Clears the cached ChangeDetails of the source so later lookups on this thread load
            // afresh rather than returning the source change's details.
            this.resetChangeDetailsInThreadLocal();
            changeFormObject.getPlanningForm();
            ArrayList udf_Fields = chgTpltUtil.getUDFFields();
            Hashtable  availableReq = HdServiceDeskUtil.getInstance().getAllUser();
            HashMap values = this.getSubmissionStageValues(submissionFormObject,changeId,udf_Fields,availableReq);
            // COPY tells addChange this is a copy; OLDCHANGEID in values names the source.
            DataObject newChangeObject = CMSubmission.getInstance().addChange(values,"","COPY");
            Row newChangeRow = newChangeObject.getRow("ChangeDetails");
            newChangeId =  (Long)newChangeRow.get("CHANGEID");
            Boolean isMandatorySkipped = logSkippedMandatoryFields(values, tempID, newChangeId, udf_Fields);
            this.copyChangeAttachments(changeFormObject, newChangeId ,"SUBMISSION");
            this.copychangeRoles(submissionFormObject,newChangeId,userID);
            this.copyPlanningStageDetails(changeFormObject,newChangeId,changeId);
            this.copyChangeAttachments(changeFormObject, newChangeId, "PLANNING");
            this.copyApprovalStage(changeFormObject,newChangeId,changeId,userID,availableReq);
            this.copyImplementationDetails(changeId,changeFormObject,newChangeId);
            ResourcesUtil.getInstance().getUserTransaction().commit();
            ActionExecutionUtil.getInstance().invokeAutoActionExecutor(newChangeObject, null, newChangeId, "Add", "change", null);
            Copyresult = newChangeId;
            HashMap result = new HashMap();
            result.put("CHANGEID",Copyresult);
            result.put("MANDATORYSKIPPED",false);
            if(isMandatorySkipped){
                result.put("MANDATORYSKIPPED",true);
            }
            return result;    
        }catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while copying a change");
            e.printStackTrace();
            throw e;
        }

    }
     
    /**
     * Copies the source's down-time windows with start and end set to 0 and the new change id; the
     * form's maps are changed in place before cmQUtil.saveDownTime stores them as COPY.
     */
    private void copyDownTimeDetails(ChangeForm changeFormObject,Long changeId,Long oldChangeId)throws Exception{
        try{
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
           LinkedHashMap downTimeMap = (LinkedHashMap)planningFormObject.getDowntimeDetails();
            Set downTimeSet = downTimeMap.keySet();
            Iterator downTimeIterator = downTimeSet.iterator();
            while( downTimeIterator.hasNext())
            {
                Map  downTime = (Map)downTimeMap.get(downTimeIterator.next());
                downTime.put("start", new Long("0"));
                downTime.put("end", new Long("0"));
                downTime.put("changeid", String.valueOf(changeId));
            }
            cmQUtil.saveDownTime(downTimeMap,String.valueOf(changeId),"COPY");
        }catch(Exception e){
            throw e;
        }
    }
    
    /**
     * Keeps CAB member ids that are still known users, then lets getValidCABMember filter them;
     * updateChangeCAB runs even with an empty list, giving the copy no CAB.
     */
    private void copyApprovalStage(ChangeForm changeFormObject,Long changeId,Long oldChangeId,Long userID,Hashtable availableReq)throws Exception{
        try{
            ApprovalForm approvalFormObject = changeFormObject.getApprovalFormObject();
            List CABList = approvalFormObject.getCABUsersList();
            ArrayList copyCABList = new ArrayList();
            ArrayList finalCABList = new ArrayList();
            logger.log(Level.FINE,"In copy change-approval stage existing change"+oldChangeId+
                    "  new change"+changeId+" with list"+CABList);
            if(CABList !=null && !CABList.isEmpty()){
                Iterator cabListIterator = CABList.iterator();
                while(cabListIterator.hasNext()){
                    String  cabId = (String)cabListIterator.next();
                    Long.valueOf(cabId);
                    if(availableReq.containsKey(Long.valueOf(cabId))){
                        copyCABList.add(cabId);
                    }
                }
                if(copyCABList!=null && !copyCABList.isEmpty()){
                  finalCABList = CMQueryUtil.getInstance().getValidCABMember(copyCABList);
                }
            }
            cmQUtil.updateChangeCAB(changeId, finalCABList,userID,"COPY");
        }catch(Exception e){
            logger.log(Level.INFO,"Exception while copying approval stage"+e);
            e.printStackTrace();
            throw e;
        }
    }

  /**
   * Copies the additional role assignments. Each role id key maps to JSON text of one object whose
   * single key is the role name and whose value is an array of one-entry objects from user id to
   * user name. A user is kept when still available, among all users for all-users roles and among
   * the site's technicians otherwise. Every role is saved, possibly with no users.
   */
  private void copychangeRoles (SubmissionForm submissionFormObject,Long changeId,Long userId)throws Exception{
      try{
          Map changeRolesDetail = new HashMap();
          JSONObject rolesVsUsers = submissionFormObject.getChangeRolesDetail();
          Iterator roleKey =  rolesVsUsers.keys();
          Long siteId = submissionFormObject.getSiteId();
          Hashtable allUSers = HdServiceDeskUtil.getInstance().getAllUser();
          Hashtable  techniciansAlone = HdServiceDeskUtil.getInstance().getAllTechnician(siteId);
          HashMap roleidVsUsers = new HashMap();
          while(roleKey.hasNext())
          {
              String roleId = (String)roleKey.next();
              Long id = Long.parseLong(roleId);
              Hashtable availableTech = new Hashtable();
              Boolean isAlluserRole = CMQueryUtil.getInstance().isRoleAllUsers(id);
              if(isAlluserRole){
                    availableTech = allUSers;
              }
              else{
                    availableTech = techniciansAlone;
              }
              String rolevalues = rolesVsUsers.getString(roleId);
              JSONObject roleJobject = new JSONObject(rolevalues);
              Iterator roleNameKey = roleJobject.keys();
              String roleName = (String) roleNameKey.next();
              JSONArray userArray = roleJobject.getJSONArray(roleName);
              int len = userArray.length();
              ArrayList<String> userList = new ArrayList();
              for(int i=0 ;i<len;i++)
              {
                  JSONObject userPair = userArray.getJSONObject(i);
                  Iterator userNameKey = userPair.keys();
                  String user_Id = (String) userNameKey.next();
                  Set techSet = availableTech.keySet();
                  Long user = Long.valueOf(user_Id);
                  //For copy handle user is inactive or deleted
                  if(techSet.contains(user)){
                      userList.add(user_Id);
                  }
                  else{
                      logger.log(Level.INFO," Technician "+userPair.get(user_Id) +"is deleted");
                  }
              }
              String[] user = new String[userList.size()];
              userList.toArray(user);
              
              roleidVsUsers.put(id, user);
         }
          CMSubmission.getInstance().saveChangeRoles(roleidVsUsers,changeId,userId,"copyChange");
      }catch(Exception e){
          e.printStackTrace();
          throw e;
      }
  }
    
  /**
   * Copies the four planning texts, ImpactDesc, Checklist, RolloutPlan and BackoutPlan, with their
   * inline images through getModifiedDesc, and records Success or Inline image Failure per module
   * before the down-times follow. String.valueOf turns a missing text into the word null, which is
   * what goes into resultMap for it.
   */
  void copyPlanningStageDetails(ChangeForm changeFormObject,Long changeId,Long oldChangeId)  throws Exception {
     try{
          
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
            Map<String,String> impactMap = planningFormObject.getImpactDesc();
            Map<String,String> rollOutPlan = planningFormObject.getRolloutPlan();
            Map<String,String> backOutPlan = planningFormObject.getBackoutPlan();
            Map<String,String> checkList = planningFormObject.getChecklist();
            Map<String,String> resultMap = new HashMap();
            Map errorMap = new HashMap();
            logger.log(Level.FINE,"In copy change-Planning stage ,existing change"+oldChangeId+
                   " new change"+changeId+" with values impact"+impactMap.values()+" rollout"+rollOutPlan.values()+
                    " backout "+backOutPlan+" checklist "+checkList);
            String[] module = {"ImpactDesc","Checklist","RolloutPlan","BackoutPlan"};
            for (int i =0 ;i<module.length;i++) {
                String result = null;
                if(module[i].equals("ImpactDesc")){
                    result = impactMap.get("IMPACTDESC");
                }
                else if(module[i].equals("Checklist")){
                    result = checkList.get("CHECKLIST");
                }
                else if(module[i].equals("RolloutPlan")){
                    result = rollOutPlan.get("ROLLOUTPLAN");
                }
                else if(module[i].equals("BackoutPlan")){
                    result = backOutPlan.get("BACKOUTPLAN");
                }
                String desc = String.valueOf(result);
                //A shorter description means some inline images could not be copied
                String modified_desc = this.getModifiedDesc(desc,module[i].toUpperCase(),changeId,oldChangeId);
                if(modified_desc.length() < desc.length()){
                    errorMap.put(module[i].toUpperCase(),"Inline image Failure");
                }
                else{
                    errorMap.put(module[i].toUpperCase(),"Success");
                }
                resultMap.put(module[i].toUpperCase(),modified_desc);
            }
            cmQUtil.copyChangeAnalysisValue(changeId, resultMap, errorMap);
            this.copyDownTimeDetails(changeFormObject,changeId,oldChangeId);
        }
     catch(Exception e){
         logger.log(Level.INFO,"Exception while copying planning stage"+e);
         throw e;
     }
    }
	/** Method to get the submission stage values to be copied to a new change*/ 
	public HashMap getSubmissionStageValues(SubmissionForm submissionFormObject,Long changeId,ArrayList udfDetails,Hashtable availableReq) throws Exception
	{
		try
		{
			logger.log(Level.FINE,"In submissionstagevalues for changeId"+changeId);
			HashMap values = new HashMap();
			values.put("TITLE", submissionFormObject.getTitle());
			
			if(submissionFormObject.getFullDescription() != null)
			{
				values.put("FULL_DESCRIPTION", submissionFormObject.getFullDescription());				
			}
			
			/**Check changeType is valid or not*/
			Long changeTypeId = submissionFormObject.getChangeTypeId();
			// Each lookup id below is copied as text only when still among the active definitions;
			// a retired one is logged and left out, and a null one is skipped silently.
			Map changeTypeMap = cmQUtil.getActiveChangeTypeDefinition(null);
		
			if(changeTypeId != null && !changeTypeMap.isEmpty() && changeTypeMap.keySet().contains(changeTypeId))
			{
				values.put("CHANGETYPEID",String.valueOf(changeTypeId));
			}
			
			else if(changeTypeId != null)
			{
				logger.log(Level.INFO,"Change type value is set for not further usage,hence it is not copied ");
			}
			
			/**Check ReasonForChange is valid or not*/
			Long rfcId = submissionFormObject.getRfcId();
			Map reasonForChangeMap = cmQUtil.getActiveReasonForChangeDetails(null);
			
			if(rfcId != null && !reasonForChangeMap.isEmpty() && reasonForChangeMap.keySet().contains(rfcId))
			{
				values.put("REASONFORCHANGEID",String.valueOf(rfcId));
			}
			
			else if(rfcId != null)
			{
				logger.log(Level.INFO," Reason for change value is set for not further usage,hence it is not copied ");
			}
			
			/**Check RiskId is valid or not*/
			Long riskID = submissionFormObject.getRiskId();
			Map riskMap = cmQUtil.getActiveRiskDetails(null);
			
			if(riskID != null && !riskMap.isEmpty() && riskMap.keySet().contains(riskID))
			{
				values.put("RISKID",String.valueOf(riskID));
			}
			
			else if(riskID != null)
			{
				logger.log(Level.INFO," Risk value which is set for not further usage,hence it is not copied ");
			}
			
			
			/**Check PriorityId is valid or not*/
			Long priorityID = submissionFormObject.getPriorityId();
			Map priorityMap = WorkOrderUtil.getInstance().priorityDefinition(null);
			
			if(priorityID != null && !priorityMap.isEmpty() && priorityMap.keySet().contains(priorityID))
			{
				values.put("PRIORITYID",String.valueOf(priorityID));
			}
			
			else if(priorityID != null)
			{
				logger.log(Level.INFO,"Priority value : "+SDUtil.getPriorityName(priorityID, null)+" which is set for not further usage,hence it is not copied ");
			}
			
			
			/**Check ImpactID is valid or not*/
			Long impactID = submissionFormObject.getImpactId();
			Map impactMap = SDUtil.impactDefinition(null);
			if(impactID != null && !impactMap.isEmpty() && impactMap.keySet().contains(impactID))
			{
				values.put("IMPACTID",String.valueOf(impactID));
			}
			
			else if(impactID != null)
			{
				logger.log(Level.INFO,"Impact value : "+SDUtil.getImpactName(impactID, null)+" which is set for not further usage,hence it is not copied ");
			}
			

			/**Check UrgencyID is valid or not*/
			Long urgencyID = submissionFormObject.getUrgencyId();
			Map urgencyMap = SDUtil.urgencyDefinition(null);
			if(urgencyID != null && !urgencyMap.isEmpty() && urgencyMap.keySet().contains(urgencyID))
			{
				values.put("URGENCYID",String.valueOf(urgencyID));
			}
			
			else if(urgencyID != null)
			{
				logger.log(Level.INFO,"Urgency value : "+SDUtil.getUrgencyName(urgencyID, null)+" which is set for not further usage,hence it is not copied ");
			}
			
			
			/**Copy the CSI details to changeSubmission values if the Category,SubCategory and Item id mapping is perfect*/
			copyCSIValues(submissionFormObject,values);

			
			/**Copy the service and asset to ChangeSubmission values*/
			copyAssetServices(submissionFormObject, values);
			
			//Site and group
			
			Long siteId = submissionFormObject.getSiteId();
			// The site is kept when still valid; the group only when the site was kept or there
			// was none, and when the two are still related.
			AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
			if(siteId != null)
			{
				Boolean isvalid = sdpBridge.isValidSite(siteId);
				if(isvalid)
				{
					values.put("SITEID", String.valueOf(siteId));
				}
				
				else
				{
					logger.log(Level.INFO," Site value "+SDUtil.getSiteName(siteId, null)+" which is set for not further usage,hence  not copied ");
				}
			}						
			
			Long groupId = submissionFormObject.getGroupId();
			if(groupId != null && ((siteId != null && values.containsKey("SITEID"))|| siteId == null))
			{
				Boolean isSGrelated = sdpBridge.isSGRelated(siteId, groupId);
				if(isSGrelated)
				{
					values.put("GROUPID", String.valueOf(groupId));
				}
				
				else
				{
					logger.log(Level.INFO," Group value "+QueueUtil.getInstance().getQueueName(groupId, null)+ "which is set for not further usage,hence  not copied ");
				}
			}
			
			/**Copy the basic roles used to changeSubmission if they are valid checking the site asociations*/						
			copyBasicRoles(submissionFormObject, values,availableReq);				
			/**Copy the additional fields to changeSubmission if their values are still valid*/
			copyAdditionalFields(submissionFormObject, values,udfDetails);
				
			/**The workflow stage and status are reset to Submission / Requested*/			
			values.put("WFSTATUSID", String.valueOf(ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Submission"), "Requested")));
			values.put("WFSTAGEID", String.valueOf(ChangeAdminUtil.getInstance().getStageId("Submission")));
			try
			{
				Locale locale = ResourcesUtil.getInstance().getLocale(serviceDeskUtil.getUserId());
				SDResourceBundle bnd = new SDResourceBundle(locale);
				// Localized default comment for the new status; on failure the fixed English text
				// is stored instead.
				values.put("STATUSCOMMENTS",bnd.getString("sdp.change.copy.statuscomments"));
			}
			catch(Exception e)
			{
				logger.log(Level.INFO,"Exception while fetching resourcebundle "+e);				
					values.put("STATUSCOMMENTS","Error while fetching default statuscomments.kindly update it");
			}
			
			/**Get the values to copy for templates*/
			values.put("TEMPLATEID", String.valueOf(submissionFormObject.getTemplateId()));
			
			/**Get the values to copy for workflow*/			
			Long wfId = submissionFormObject.getWorkflowId();
			// The workflow is kept only when still active; otherwise WFID is absent from values.
			Map workFlowMap = cmQUtil.getActiveWorkflows(null);
			
			if(wfId != null && workFlowMap != null && workFlowMap.containsKey(wfId))
			{
				values.put("WFID", String.valueOf(wfId));
			}
						
			// OLDCHANGEID is stored as a Long, unlike the text values above.
			values.put("OLDCHANGEID",changeId );
			
			return values;
		}
		
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in change management"+e);
			e.printStackTrace();
			throw e;
		}
	}
	
	/** Method to copy the basic roles of the submission form if they are still valid*/
	private void copyBasicRoles(SubmissionForm submissionFormObject,HashMap values,Hashtable availableReq) throws Exception
	{
		/**Get the values to copy for Site,Group,Technician and Requester*/
		Long groupId = submissionFormObject.getGroupId();
		Long siteId = submissionFormObject.getSiteId();
		AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
		Map roles = null;
		if(submissionFormObject.getBasicRolesDetail() != null)
		{
			roles = submissionFormObject.getBasicRolesDetail();
			Iterator roleIterator = roles.keySet().iterator();
			while(roleIterator.hasNext())
			{
				String key = (String)roleIterator.next();
				// Roles map a ChangeDetails column such as TECHNICIANID or CHANGEMANAGERID to a
				// user id; any other key, such as INITIATORID, needs the user to be in
				// availableReq.
				Long id = (Long)roles.get(key);
				Map techSites = HdServiceDeskUtil.getInstance().getUserSites(id);
				if(key.equals("TECHNICIANID") && id != null)
				{
					// The technician is checked in this order. If a group was copied, the
					// technician must be related to it. Otherwise, with a site, the technician's
					// sites must include it. Otherwise, with no site, the technician must be in
					// availableReq. Otherwise, with neither site nor group, the technician's sites
					// must include 0.
					if(values.containsKey("GROUPID"))
					{
						if((groupId != null && sdpBridge.isGTRelated(groupId, id)))
						{						
						values.put(key, String.valueOf(roles.get(key)));
						}						
					}
					
					else if((siteId != null && (techSites != null && techSites.containsKey(siteId))))
					{
						values.put(key, String.valueOf(roles.get(key)));
					}
					
					else if((siteId == null) && (availableReq.containsKey(id)))
					{
						values.put(key, String.valueOf(roles.get(key)));
					}
					
					else if(siteId == null && groupId == null)
					{						
						if(techSites != null && techSites.containsKey(0l))
						{
							values.put(key, String.valueOf(roles.get(key)));
						}
						logger.log(Level.INFO," Technician value "+serviceDeskUtil.getUserName(id)+" which is set for not further usage,hence  not copied ");						
					}
				}
				
				/**Check if ChangeManager is valid*/
				else if(key.equals("CHANGEMANAGERID") && id != null)
				{
					// A change manager must still hold the change-manager role, whose id comes
					// from cmCQUtil.getSDCMRoleID.
					LinkedHashMap cmHash = hdUtil.getUsersforRole(cmCQUtil.getSDCMRoleID(), null);
					if((cmHash != null && cmHash.containsKey(id)))
					{
						values.put(key, String.valueOf(roles.get(key)));
					}					
					
					else
					{
						logger.log(Level.INFO," Change Manager value "+serviceDeskUtil.getUserName(id)+" which is set for not further usage,hence  not copied ");
					}
				}
				
				else if(id != null && (availableReq.keySet().contains(id)))
				{
					values.put(key, String.valueOf(roles.get(key)));
				}
				
				else
				{
					logger.log(Level.INFO," Requester value "+serviceDeskUtil.getUserName(id)+"which is set for not further usage,hence  not copied ");
				}
			}
		}
		
		// reqName is only carried when the requester itself was copied; otherwise it is empty.
		if(values.containsKey("INITIATORID") && submissionFormObject.getReqName()!=null)
			values.put("reqName",String.valueOf(submissionFormObject.getReqName()));
		else
			values.put("reqName","");
	}
	
	/**Method to copy the Asset and Services in the Submission form to the main submission fields*/
	private void copyAssetServices(SubmissionForm submissionFormObject,HashMap values) throws Exception
	{
		// Assets are copied as given, as text ids; services only while still in the service
		// definitions.
		if(submissionFormObject.getAssetId() != null)
		{
			String assetString [] = new String[submissionFormObject.getAssetId().size()];
			Collection<Long> assetsList = submissionFormObject.getAssetId();
			Object [] asset = assetsList.toArray();
			for(int i=0;i<submissionFormObject.getAssetId().size();i++)
			{
				assetString[i] = String.valueOf(asset[i]);
			}
			values.put("ASSETID",assetString);
		}		
		
		if(submissionFormObject.getServiceId() != null)
		{	
			ArrayList<String> serviceArrayList = new ArrayList<String>();
			Collection<Long> servicesList = submissionFormObject.getServiceId();
			Object [] services = servicesList.toArray();
			Long serviceId;
			Map serviceMap = SDUtil.serviceDefinition();
			for(int i=0;i<submissionFormObject.getServiceId().size();i++)
			{
				serviceId = (Long)services[i];
				if(serviceMap.keySet().contains(serviceId))
				{
					serviceArrayList.add(String.valueOf(services[i]));
				}
				
				else
				{
					logger.log(Level.INFO," ServicesAffected has a value which is set for not further usage,hence  not copied ");
				}
			}
			
			String serviceString[] = new String[serviceArrayList.size()];
			serviceArrayList.toArray(serviceString);
			values.put("SERVICEID",serviceString);
		}		
	}
	
	/**Method to copy additional fields to the ChangeSubmissionForm*/
	private void copyAdditionalFields(SubmissionForm submissionFormObject,HashMap values, List udf_Fields) throws Exception
	{
		// Date fields and null values are not copied. A UDF_CHAR field is copied only when a field
		// definition of that name exists and, for a pick list, its value is still allowed, so
		// value C with allowed A and B is dropped; any other field goes through as text.
		Map additionalFields = submissionFormObject.getAdditional_fields();
		Set additionalset = additionalFields.keySet();
		Iterator keyIterator = additionalset.iterator();
		while(keyIterator.hasNext())
		{
			String fieldName = String.valueOf(keyIterator.next());
			Object fieldValue = additionalFields.get(fieldName);
			if(!fieldName.startsWith("UDF_DATE") && fieldValue != null)
			{
				if(fieldName.startsWith("UDF_CHAR"))
				{
					Iterator udfIterator = udf_Fields.iterator();
					while(udfIterator.hasNext())
					{
						FieldDetail fd = (FieldDetail)udfIterator.next();
						if(fd.getName().equals(fieldName))
						{
							if(fd.getType().equals("Pick List"))
							{
								List allowedValues = fd.getAllowedValues();
								if(allowedValues.contains(fieldValue))
								{
									values.put(fieldName, String.valueOf(fieldValue));
									break;
								}
								else
								{
									logger.log(Level.INFO," Additional Field Value "+fieldValue+" is set for not further usage,hence not copied ");
								}
							}
							else
							{
								values.put(fieldName, String.valueOf(fieldValue));
								break;
							}
						}
					}
				}
				
				else
				{
					values.put(fieldName, String.valueOf(fieldValue));
				}
			}
		}
	}
	
	/**Method to copy  CSI values(Category,SubCategory,Item IDs) to the ChangeSubmissionForm
	 * if the CategoryId,SubCategoryId and ItemId are valid*/
	private void copyCSIValues(SubmissionForm submissionFormObject,HashMap values) throws Exception
	{
		// Category, subcategory and item are copied as a chain: each needs the one before it
		// copied and still associated, so a retired subcategory also drops its item.
		Long categoryID = submissionFormObject.getCategoryID();
		Long subCategoryID = submissionFormObject.getSubCategoryId();
		Long itemID = submissionFormObject.getItemId();
		AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
		Boolean isvalidCat = sdpBridge.isValidCategory(categoryID);
		if((categoryID != null && isvalidCat))
		{		
			values.put("CATEGORYID", String.valueOf(categoryID));
			if(subCategoryID != null)
			{
				Boolean isCS = sdpBridge.isCSAssociated(categoryID, subCategoryID);
				if(isCS)
				{
					values.put("SUBCATEGORYID", String.valueOf(subCategoryID));
					if(itemID != null)
					{
						Boolean isSI = sdpBridge.isSIAssociated(subCategoryID, itemID);
						if(isSI)
						{
							values.put("ITEMID", String.valueOf(itemID));
						}
						
						else
						{
							logger.log(Level.INFO,"Item :"+SDUtil.getItemName(itemID, null)+" which are set for not further usage,hence  not copied ");
							
						}					
					}			
				}
				
				else if(subCategoryID != null)
				{
					logger.log(Level.INFO,"Sub category value : "+SDUtil.getSubCategoryName(subCategoryID, null)+" which are set for not further usage,hence  not copied ");
				}				
			}
		}
		
		else if(categoryID != null)
		{
			logger.log(Level.INFO,"Category value : "+SDUtil.getCategoryName(categoryID, null)+" which is  set for not further usage,hence  not copied ");
			
		}
	}
	
	
	
	/** Method to copy the inline images of a description to the new change and rewrite their paths*/
	public String getModifiedDesc(String description,String moduleName,Long changeID,Long oldChangeId) throws Exception 
	{
		try{
		boolean error = false;
		String modDesc = null;
		// A null description returns null.
		if(description != null) {
		// Each piece after a split on <img is one image tag: the path runs from just after src="
		// to the first " /> or, failing that, to ">.
		String [] descriptionParts = description.split("<img");
		String inline_image = null;
		modDesc = description;
		for(int i=1;i<descriptionParts.length;i++) {
			error = false;
			int srcPosition = descriptionParts[i].indexOf("src=\"")+"src= ".length();
			int endPosition = descriptionParts[i].indexOf("\" />");
			if(endPosition==-1){
				endPosition = descriptionParts[i].indexOf("\">");
			}
			String srcPath = descriptionParts[i].substring(srcPosition,endPosition);
			String destPath = new String();
			
			String attachmentPathHome = serviceDeskUtil.getServerHomeDir();
			// For a module folder, the image name is what follows the module name and one
			// separator in the source path, and the target is inlineimages, Change, the new id and
			// the module under the server home; for Change itself the name follows the old change
			// id and the target has no module folder. A CHECKLIST image
			// inlineimages/Change/10/CHECKLIST/a.png for new change 20 goes to
			// inlineimages/Change/20/CHECKLIST/a.png.
			if(!moduleName.equals("Change")) {
				int moduleIndex = srcPath.indexOf(moduleName);
				inline_image = srcPath.substring((moduleIndex+1+moduleName.length()));
				destPath = attachmentPathHome+File.separator+"inlineimages"+File.separator+"Change"+File.separator+changeID+File.separator+moduleName.toUpperCase();
			}
			else{
				int length=srcPath.indexOf(String.valueOf(oldChangeId));
				inline_image = srcPath.substring((length+String.valueOf(oldChangeId).length()+1));
				destPath = attachmentPathHome+File.separator+"inlineimages"+File.separator+"Change"+File.separator+changeID;
			}
			
			try {
				String sourcePath = attachmentPathHome+File.separator+srcPath;
				// Both the source under the server home and the target file under its folder are
				// compared after canonical resolution, so a path or image name whose .. segments
				// resolve outside them fails the check and takes the error path.
				if(!isInsideDirectory(new File(attachmentPathHome), new File(sourcePath)) || !isInsideDirectory(new File(destPath), new File(destPath+File.separator+inline_image)))
				{
					throw new IOException("Inline image path is outside the attachment directory : "+srcPath);
				}
				FileGenerator fileGen = new FileGenerator();
				fileGen.createDirectoryOrFile(destPath,"");
				destPath = destPath+ File.separator +inline_image;
				fileGen.copyFile(sourcePath, destPath);
				
				try
        		{
                    // A failed replication event is only logged; the copy still counts as done.
                    ReplMasterModule.logCreateEvent(2, ReplicationUtil.pathFromInlineImagesDir(destPath));
            		
        		}
            	catch (Exception e)
        		{
            		logger.log(Level.SEVERE, "#################   FILE REPLICATION SERVICE IN MASTER FAILED FILE SYNC WILL NOT OCCUR IN CASE FOS IS ENABLED #################");            		
        			e.printStackTrace();
        		}				
			}
			
			catch(Exception e){
				e.printStackTrace();
				error = true;
			}
			// On error the tag written as <img src="path" /> is removed from the text, which
			// copyPlanningStageDetails notices as a shorter description; on success the path is
			// replaced by the target with the server home cut off, leaving a path that starts with
			// the separator.
			if(error){
				descriptionParts[i].indexOf("<br />");
				String sub = "<img src=\""+srcPath+"\" />";
				modDesc = modDesc.replace(sub,"");
				logger.log(Level.FINE,"the modified desc"+modDesc);
			}
			else {
				destPath = destPath.replace(attachmentPathHome, "");
				modDesc = modDesc.replace(srcPath,destPath);
			}
		}
		} return modDesc;
		}
		
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * Compares canonical paths, so .. and symbolic links are resolved first; the base plus a
	 * trailing separator must prefix the target, so /data/home2 is not inside /data/home, and the
	 * base itself is not inside itself.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	
	/** Method to Copy Attachments for the Submission or Planning Stage*/
	private void copyChangeAttachments(ChangeForm changeFormObject,Long changeId, String stage) throws Exception
	{
		// Copies attachment files for SUBMISSION, one list, or for any other stage the four
		// planning lists, then records them. Each attachment becomes a list [name, size, path,
		// key, description, module], whose positions copyAttachmentDBwithHistory relies on.
		try
		{
			ArrayList changeAttachments = new ArrayList();
			SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
			PlanningForm planningFormObject = changeFormObject.getPlanningForm();
			///getting attachments for the modules of the stage
			
				if(!stage.equals("SUBMISSION"))
				{				
					changeAttachments.add(planningFormObject.getImpactdescAttachmentDetails());
					changeAttachments.add(planningFormObject.getRolloutAttachmentDetails());
					changeAttachments.add(planningFormObject.getBackoutAttachmentDetails());
					changeAttachments.add(planningFormObject.getChecklistAttachmentDetails());
				}
				else
				{
					changeAttachments.add(submissionFormObject.getSubmissionAttachmentDetails());
				}

			
			ListIterator iterator = changeAttachments.listIterator();
			while(iterator.hasNext())
			{
				String moduleName = null;
				String error_message=new String();
				String error_content[] = null;
				String error_fileNames[] = null;
				String error_Exceptions[] = null;
				ArrayList changeAttachment = (ArrayList)iterator.next();
					if(changeAttachment.size() > 0)
					{
						ArrayList arrList = new ArrayList();
						ListIterator attachIterator = changeAttachment.listIterator();
						while(attachIterator.hasNext())
						{
							HashMap attachMap = (HashMap)attachIterator.next();
							ArrayList attachList = new ArrayList();
							moduleName = (String)attachMap.get("attach_module");   
							attachList.add((String)attachMap.get("attach_name"));
							attachList.add(String.valueOf(attachMap.get("attach_size")));
							attachList.add(String.valueOf(attachMap.get("attach_path")));
							attachList.add(String.valueOf(attachMap.get("attach_key")));
							attachList.add(String.valueOf(attachMap.get("attach_description")));
							attachList.add(String.valueOf(attachMap.get("attach_module")));
							arrList.add(attachList);
							logger.log(Level.INFO,"Attachment list"+arrList);
						}
						try
						{
							AttachmentUtil.getInstance().copyAttachments(arrList, System.currentTimeMillis(), moduleName, changeId);
							logger.log(Level.FINE,"Attachment list"+arrList);
							
						}
						catch(Exception e )
						{
							error_message=e.getMessage();
							logger.log(Level.FINE,"In copying attachments for stage "+stage+" is "+e.getMessage());
						}
						// A copy failure's message is parsed for per-file errors: one shaped like
						// {a.txt=reason,b.txt=reason} gives names a.txt and b.txt, the leading
						// brace removed, and error texts starting at the equals sign; a message
						// without one marks All Files as failed; no message means every file is
						// recorded.
						if(error_message.length()>0 && error_message.contains("="))
						{
							int n = error_message.split(",").length;
							error_content = new String[n];
							error_content = error_message.split(",");
							error_fileNames = new String[n];
							error_Exceptions = new String[n];
							for(int i=0;i<n;i++)
								{
									error_fileNames[i]=error_content[i].substring(0,error_content[i].indexOf("="));
									error_Exceptions[i]=error_content[i].substring(error_content[i].indexOf("="));
									if(error_fileNames[i].charAt(0)=='{')
									{
										error_fileNames[i]=error_fileNames[i].substring(1);
										logger.log(Level.FINE,"File causing exception"+error_fileNames[i]);
									}
								}
							copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
						}
						else if(error_message.length()>0)
						{
							error_fileNames = new String[1];
							error_Exceptions = new String[1];
							error_fileNames[0]="All Files";
							error_Exceptions[0]=error_message;
							copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
						}
						else
						{
							error_fileNames = new String[1];
							error_Exceptions = new String[1];
							copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
						}
					}
			}
		}
		
		catch(Exception e)
		{
			throw e;
		}
	}
	/**
	 * Registers the copied files of one list through a single addAttachments call: names and sizes
	 * joined by commas and descriptions joined by $##, under the module of the last successful
	 * file. A file counts as failed when its name equals an error name, or in every case when the
	 * only error name is All Files.
	 */
	void copyAttachmentDBwithHistory(ArrayList arrList,Long changeId,String[] error_files,String[] error_Exceptions) throws Exception{
	    try{
	    String names=null;String sizes=null;String desc=null;String moduleName=null;
	    Iterator fileIterator = arrList.listIterator();
	    Map historyDetails = new HashMap();
	    while(fileIterator.hasNext()){
                List fileDetails=(List)fileIterator.next();
                String fileName = (String)fileDetails.get(0);
                boolean isErrFile=false;
                int i=0;
                if(error_files.length == 1 && "All Files".equals(error_files[0])){
                    isErrFile = true;
                }else{
                for(i = 0; i<error_files.length; i++){
                    if(fileName.equals(error_files[i])){
                        isErrFile = true;
                        break;
                    }
                }
                }
                if(isErrFile){
                    historyDetails.put(fileName,"Failure:"+error_Exceptions[i]);
                }else if(isErrFile==false ){
                    if(names==null){
                    names =(String)fileDetails.get(0);
                    sizes=(String)fileDetails.get(1);
                    desc=(String)fileDetails.get(4);
                    }
                    else{
                    names =names+","+(String)fileDetails.get(0);
                    sizes=sizes+","+(String)fileDetails.get(1);
                    desc=desc+"$##"+(String)fileDetails.get(4);
                    }
                    historyDetails.put(fileName,"Success");
                    moduleName=(String)fileDetails.get(5);
                }
            }
                AttachmentUtil.getInstance().addAttachments(names,sizes,moduleName,HdServiceDeskUtil.getInstance().getUserId(),changeId,System.currentTimeMillis(),desc);
	    } catch(Exception e){
	    	throw e;
	    }
	}

    	/**
    	 * Copies each task of the source's implementation stage as new: attached to the new
    	 * change, status Open, schedule, actual times, completion, extra cost and comments
    	 * cleared, created by the current user now. Task history is updated once after all tasks,
    	 * and nothing happens when the source has no task list.
    	 */
    	public void copyImplementationDetails(Long oldChangeID, ChangeForm changeFormObject,Long newChangeID) throws Exception{
    	    try{
    	    	 ImplementationForm implementationFormObject = changeFormObject.getImplementationFormObject();
    	    	 List taskList = implementationFormObject.getTaskForms();
    	    	 Long userID = ServiceDeskUtil.getInstance().getUserId();
    	    	 logger.log(Level.FINE,"In copy change-implementation stage for (change to be copied)changeID"+oldChangeID+" copied change"+newChangeID+" with task list"+taskList);
    	    	 if(taskList!=null){
    	    	 for(int i=0; i<taskList.size(); i++){
    	    		logger.log(Level.FINE,"In copying implementation stage : task details"+taskList.get(i));
    	  	   		TaskDetailsForm changeToTaskForm = (TaskDetailsForm) taskList.get(i);
    	  	   		String desc = changeToTaskForm.getDescription();
    	  	   		changeToTaskForm.setDescription(desc);
    	  	   		changeToTaskForm.setAssocentity(newChangeID);
    	  	   		changeToTaskForm.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
    	  	   		changeToTaskForm.setSchedStartTime(null);
    	  	   		changeToTaskForm.setActualEndTime(null);
    	  	   		changeToTaskForm.setSchedEndTime(null);
    	  	   		changeToTaskForm.setActualStartTime(null);
    	  	   		changeToTaskForm.setPerOfCompletion(null);
    	  	   		changeToTaskForm.setAdditionalCost(null);
    	  	   		changeToTaskForm.setComments(null);
    	  	   		changeToTaskForm.setCreatedBy(userID);
    	  	   		changeToTaskForm.setCreatedDate(System.currentTimeMillis());
    	  	   		TaskUtils.getInstance().addTaskPrePostHandlings(changeToTaskForm);
    	  	   }
    	    	 CMQueryUtil.getInstance().updateTaskHistory(newChangeID);
    	    	 }
    	    	}
    	    	catch(Exception e){
    	    		logger.log(Level.INFO,"Exception while copying implementation stage"+e);
    	    		e.printStackTrace();
    	    		throw e;
    	    	}
    	}
    	/**
    	 * Works out which template-mandatory fields the copy could not fill. Mandatory names with
    	 * a display-to-DB mapping become DB column names; the rest are matched to user-defined
    	 * fields whose lowercased display name equals them and become form names. If values lacks
    	 * any of these, the missing set is written to the new change's history and true is
    	 * returned; mandatory PRIORITYID and UDF_CHAR1 with only PRIORITYID copied records
    	 * UDF_CHAR1.
    	 */
    	private Boolean logSkippedMandatoryFields( HashMap values, Long tempId, Long changeId,ArrayList udf_fields ) throws Exception{
                    ChangeTemplateUtil tpltObj = ChangeTemplateUtil.getInstance();
    	    Set manValues=tpltObj.gettemplateMandatoryFields(tempId);
    	    Set manFields=new HashSet();Set tempSet=new HashSet();
    	    HashMap displayDBMap= tpltObj.getdisplayDBNameMapping();
    	    HashMap manDispDB=new HashMap();
            if(displayDBMap !=null && !displayDBMap.isEmpty()){
                Set displaySet=displayDBMap.keySet();
                Iterator displayIter=displaySet.iterator();
                while(displayIter.hasNext()){
                    String fieldName=(String)displayIter.next();
                    if(manValues.contains(fieldName)){
                        manFields.add(displayDBMap.get(fieldName));
                        manValues.remove(fieldName);
                    }
                }
            }
            if(manValues !=null && !manValues.isEmpty()){
    	    	    String fieldName=null;
    	    	    Iterator manValueIterator=manValues.iterator();
    	    	    while(manValueIterator.hasNext()){
    	    		    String manValue=(String)manValueIterator.next();
    	    		    Iterator udfIterator=udf_fields.iterator();
    	    		    while(udfIterator.hasNext()){
        	    		    FieldDetail fd=(FieldDetail)udfIterator.next();
        	    		        if(fd.getIsUDF()) {
        				    fieldName=fd.getDisplayName();
        				    if(fieldName.toLowerCase().equals(manValue)){
        					    manFields.add(fd.getFormName());
        					    break;
        				    }
        		         }
        	    	    }
    	    	    }
            }
            if(!values.keySet().containsAll(manFields)){
                tempSet=new HashSet(manFields);
                Object[] compareFields=tempSet.toArray();
                Boolean retValue=tempSet.removeAll((values.keySet()));
                logger.log(Level.INFO, "Following mandatory fields are not set in the copy change process" + tempSet );
                CMQueryUtil.getInstance().updateHistoryMandatoryFields(tempSet,changeId);
                return true;
            }
            return false;
	}

	/**
	 * Like cmQUtil.getChangeDOWithSiteRule, but an exception is printed and null returned.
	 */
	public DataObject getChangeDOWithSiteRule(String changeId){
		DataObject dataObject = null;
		try {
			dataObject = cmQUtil.getChangeDOWithSiteRule(changeId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	/**
	 * This overload saves the DataObject itself.
	 */
	public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA) throws Exception{
		return applySLAForChange(changeDO, hasSLAFieldsChanged, hasSSTChanged, hasSETChanged, hasSiteChanged, currentSLA, false);
	}

	/**
	 * As above; with savedByCaller the DataObject is only filled, for the caller (the v3 API's
	 * change listener) writes it with the change.
	 */
	public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA, boolean savedByCaller) throws Exception{

		Long methodStartTime = System.currentTimeMillis();
		logger.log(Level.FINE,"applySLAForChange() start : "+methodStartTime);
		Row changeRow = changeDO.getRow("ChangeDetails");

		Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"),"Completed");
		Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"),"Canceled");

		// Changes closed as completed or canceled are returned untouched and not saved.
		boolean completed = changeRow.get("WFSTATUSID").equals(closeCompleted);
		boolean cancelled = changeRow.get("WFSTATUSID").equals(closeCancelled);
		logger.log(Level.FINE,"Status id : "+changeRow.get("WFSTATUSID")+" closeCompletedId : "+closeCompleted+" closeCancelled : "+closeCancelled);

		if(completed || cancelled){//sla need not be applied for completed or cancelled change
			return changeDO;
		}		

		boolean hasSLAChanged = false;

		// A history row is added up front so every diff below can point at its HISTORYID; it is
		// deleted again at the end if no diff joined it.
		Row historyRow = pcUtil.createHistoryRow((Long)changeRow.get("CHANGEID"),1L,"UPDATE","Change");
		Object hisId = historyRow.get("HISTORYID");
		changeDO.addRow(historyRow);

		//matching sla condition
		if(hasSLAFieldsChanged){//if none of the fields that influence sla matching have been changed we need not apply sla
			logger.log(Level.FINE, "applySLAForChange() : hasSLAFieldsChanged : "+hasSLAFieldsChanged+". Match and set new SLA");

			Long newSLA = getMatchingSLA(changeDO);
			// Any difference counts, including gaining or losing an SLA: current SLA 5 and no
			// match set SLAID to null with the diff 5 to empty text.
			if((currentSLA != null && newSLA!=null && !currentSLA.equals(newSLA)) || (currentSLA!=null && newSLA==null) || (newSLA!=null && currentSLA==null) ){//change in sla

				hasSLAChanged = true;
				String currentSLAStr=null, newSLAStr=null;

				if(currentSLA==null){
					currentSLAStr="";
				}
				else{
					currentSLAStr=currentSLA.toString();
				}

				if(newSLA==null){
					newSLAStr="";
				}
				else{
					newSLAStr =newSLA.toString();
				}
				changeRow.set("SLAID",newSLA);
				changeDO.updateRow(changeRow);
				changeDO.addRow(pcUtil.createHistoryDiffRow(hisId,"SLAID",currentSLAStr,newSLAStr,"Change"));

			}
		}

		// The scheduled end is recalculated when the SLA, the start or the site changed, with the
		// old SLA passed so setScheduledEndTimeBySLA can tell whether it had a due time.
		if(hasSLAChanged || hasSSTChanged || hasSiteChanged){

			logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : "+hasSLAChanged+" hasSSTChanged : "+hasSSTChanged+" hasSiteChanged "+hasSiteChanged+". Calculate and set new SET.");
			setScheduledEndTimeBySLA(changeRow,changeDO,currentSLA,hisId);
		}

		// Escalations are recalculated on any of those or an end-time change: existing pipeline
		// entries are cleared and repopulated, and the overdue flag is checked against now,
		// sharing the history row.
		if(hasSLAChanged || hasSSTChanged || hasSETChanged || hasSiteChanged){
			logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : "+hasSLAChanged+" hasSSTChanged : "+hasSSTChanged+"hasSETChanged : "+hasSETChanged+" hasSiteChanged "+hasSiteChanged+". Calculate new escalations.");
			ArrayList<Row> rows = new ArrayList();
			rows.add(changeRow);

			ArrayList<Long> changeIds = new ArrayList();
			// Only a Long CHANGEID is passed on for clearing; otherwise no existing escalations
			// are cleared.
			if(changeRow.get("CHANGEID") instanceof Long){
				changeIds.add((Long)changeRow.get("CHANGEID"));
			}

			HashMap changeToEsc = calculateEscalationsBySLA(rows);
			slaUtil.clearEscalationsInPipeleine(changeIds, "Change");//clearing existing escalations
			slaUtil.populateEscalations(changeToEsc, "Change");//inserting new escalation time
			checkForOverdue(changeDO,hisId,System.currentTimeMillis());
		}

		if(changeDO.getRow("ChangeHistoryDiff",new Criteria(new Column("ChangeHistoryDiff","HISTORYID"),hisId,QueryConstants.EQUAL))==null){//no diff was created, so remove historyrow created
			changeDO.deleteRow(historyRow);
		}
		
		logger.log(Level.FINE, "applySLAForChange() : dataObject to be updated in DB : "+changeDO);
		// With savedByCaller the filled DataObject is returned unsaved.
		if (!savedByCaller) {
		changeDO = ResourcesUtil.getInstance().update(changeDO);
		}
		logger.log(Level.FINE,"applySLAForChange() end : "+System.currentTimeMillis()+"\nDuration for applySLAForChange() : "+(System.currentTimeMillis()-methodStartTime) );

		return changeDO;
	}

	/**
	 * setScheduledEndTimeBySLA takes changeRow, dObj and previousSLA and based on the new SLA and sst calculates scheduled end time. Row and dObj are updated with the calculated SET. History is also created for the same.
	 * @param changeRow
	 * @param dObj
	 * @param previousSLA
	 * @param hisId
	 * @throws Exception
	 */
	private void setScheduledEndTimeBySLA(Row changeRow,DataObject dObj,Long previousSLA,Object hisId) throws Exception{

		logger.log(Level.FINE , "setScheduledEndTimeBySLA() : changeRow : "+changeRow+" dObj : "+dObj+"previousSLA : "+previousSLA+" hisId : "+hisId);
		if(changeRow==null || dObj==null){
			return ;
		}

		Long slaId = (Long)changeRow.get("SLAID");
		Long siteId = (Long)changeRow.get("SITEID");
		Long scheduledStartTime = (Long)changeRow.get("SCHEDULEDSTARTTIME");
		Long scheduledEndTime = (Long)changeRow.get("SCHEDULEDENDTIME");
		String scheduledEndTimeStr = "";
		if(scheduledEndTime!=null){
			scheduledEndTimeStr=scheduledEndTime.toString();
		}		

		// No start time, null or 0, means nothing to compute and the row is not updated.
		if(scheduledStartTime==null || scheduledStartTime.equals(0L)){
			logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduledStartTime : "+scheduledStartTime+". returning.");
			return;
		}

		Boolean dueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
		logger.log(Level.FINE , "setScheduledEndTimeBySLA() : slaId : "+slaId+" dueDefined : "+dueDefined);


		// An SLA with a due time sets the end to the start plus its agreed time, with a history
		// diff; otherwise the end is reset to 0 only when the previous SLA had a due time, and is
		// left as it is in every other case.
		if(dueDefined){

			Long dueTime = calculateScheduledEndTime(scheduledStartTime,slaId,siteId);

			logger.log(Level.FINE , "setScheduledEndTimeBySLA() : calculated dueTime : "+dueTime);

			changeRow.set("SCHEDULEDENDTIME",dueTime);
			dObj.addRow(pcUtil.createHistoryDiffRow(hisId,"SCHEDULEDENDTIME",scheduledEndTimeStr,dueTime.toString(),"Change"));
		}

		else{//when time from the start of change is used in escalation

			Boolean prevSLADueDefined = changeSLAUtil.getIsDueTimeDefined(previousSLA);//whether the previous sla has due defined

			logger.log(Level.FINE , "setScheduledEndTimeBySLA() : previousSLAId : "+previousSLA+" prevSLADueDefined : "+prevSLADueDefined);

			if(prevSLADueDefined){

				changeRow.set("SCHEDULEDENDTIME",0L);
				logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduled end time reset");
				dObj.addRow(pcUtil.createHistoryDiffRow(hisId,"SCHEDULEDENDTIME",scheduledEndTimeStr,"","Change"));
			}

		}
		dObj.updateRow(changeRow);
	}
	/**
	 * For each ChangeDetails row: no SLA gives null, an SLA with a non-zero end before currentTime
	 * gives true, anything else false. An end of 1000 at time 2000 is overdue, an end of 0 never
	 * is, and a later end can turn true back to false. A changed value is set with an ISOVERDUE
	 * diff under hisId, or under a new history row per change when hisId is null.
	 */
	public void checkForOverdue(DataObject dObj, Object hisId, Long currentTime) throws Exception {
		logger.log(Level.INFO, "checkForOverdue() start :: dObj : " + dObj + " currentTime : " + currentTime);
		Iterator<Row> rows = dObj.getRows("ChangeDetails");
		while (rows.hasNext()) {
			Row changeRow = rows.next();
			Long slaId = (Long) changeRow.get("SLAID");
			Long changeId = (Long) changeRow.get("CHANGEID");
			Long set = (Long) changeRow.get("SCHEDULEDENDTIME");
			Long sst = (Long) changeRow.get("SCHEDULEDSTARTTIME");
			Boolean isOverDue = (Boolean) changeRow.get("ISOVERDUE");
			Boolean newOverDue = false;

			if (slaId == null) {
				newOverDue = null;
			} else if(slaId!=null && set!=null && (!set.equals(0L))){
					if (set < currentTime) {
						newOverDue = true;
					}
				}

			if (newOverDue != isOverDue) {
				changeRow.set("ISOVERDUE", newOverDue);

				Object tempHisId = null;
				if (hisId == null) {
					Row hisRow  = pcUtil.createHistoryRow(changeId, 1L, "UPDATE", "Change");
					dObj.addRow(hisRow);
					tempHisId = hisRow.get("HISTORYID");
				} else {
					tempHisId = hisId;
				}
				dObj.addRow(pcUtil.createHistoryDiffRow(tempHisId, "ISOVERDUE", (isOverDue == null) ? null : isOverDue.toString(), (newOverDue == null) ? null : newOverDue.toString(), "Change"));
				dObj.updateRow(changeRow);
			}
					
	logger.log(Level.INFO, "checkForOverdue() end :: dObj(updated with new overdue) : "+dObj);
		}
	}
	/**
	 * calculateEscalationsBySLA takes the list of change rows and returns a mapping of calculated escalations for each change.
	 * It maps the change id to escalation list which in turn holds a map of escalation details like escalationId and escalation time.
	 * @param changeRows
	 * @return
	 * @throws Exception
	 */
	public HashMap calculateEscalationsBySLA(ArrayList<Row> changeRows) throws Exception{

		HashMap changeToEsc = new HashMap();
		Iterator<Row> changeRowItr = changeRows.iterator();

		while(changeRowItr.hasNext()){//calculating for each change row

			Row changeRow = changeRowItr.next();
			Long scheduledStartTime = (Long)changeRow.get("SCHEDULEDSTARTTIME");
			Long scheduledEndTime = (Long)changeRow.get("SCHEDULEDENDTIME");
			Long siteId = (Long)changeRow.get("SITEID");
			Long slaId = (Long)changeRow.get("SLAID");
			Long chId = (Long)changeRow.get("CHANGEID");

			logger.log(Level.INFO, "calculateEscalationsBySLA() :  for change ("+chId+"), changeRow : " +changeRow+ " scheduledStartTime : "+scheduledStartTime+"scheduledEndTime : "+scheduledEndTime+"siteId : "+siteId+"slaId : "+slaId);

			if(scheduledStartTime==null || scheduledEndTime==null || scheduledStartTime.equals(0L) || scheduledEndTime.equals(0L) || slaId==null){//sst and set needs a non-null non-zero value. slaId null means no sla is applied and no need for calculating escalations
				logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ("+chId+"), continue to next change row.");
				continue;
			}
			ArrayList escalations = new ArrayList();
			HashMap<String, Long> escalationMap = null;
			boolean isDueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
			// overrideOH from the SLA's agreed time is passed for all three flags of the time
			// helpers below.
			boolean overrideOH = (Boolean)changeSLAUtil.getAgreedTimeDetails(slaId).get("overrideOH");
			Long durationOfChange = null;

			logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ("+chId+"), isDueDefined : "+isDueDefined+" overrideOH : "+overrideOH);

			Iterator escItr = changeSLAUtil.getEscalations(slaId).iterator();

			if(!isDueDefined){//durationOfChange is calculated only when due is not defined.
				durationOfChange = slaUtil.getTimeDuration(scheduledStartTime,scheduledEndTime,siteId,overrideOH,overrideOH,overrideOH);
				logger.log(Level.INFO, "calculateEscalationsBySLA() : for change ("+chId+"), calculated duration of change : "+ durationOfChange);
			}

			while(escItr.hasNext()){//calculating for each escalation

				HashMap escalation = (HashMap)escItr.next();
				logger.log(Level.FINE, "calculateEscalationsBySLA() : for change ("+chId+"), for each escalation, escalation : " + escalation);

				Long id = (Long)escalation.get("id");
				Long level = (Long)escalation.get("level");
				Long days = (Long)escalation.get("days");
				Long hours = (Long)escalation.get("hours");
				Long minutes = (Long)escalation.get("minutes");
				Long percentage = (Long)escalation.get("percentage");

				Long escTime = null;
				if(isDueDefined){//escalation time is calculated with respect to sla due time
					escTime = slaUtil.findTime(scheduledEndTime, days, hours, minutes, siteId, overrideOH, overrideOH, overrideOH);
				}
				else{//escalation time is calculated with respect to start time of change.
					// With a start-to-end duration of 36,000,000 ms and 50 percent, the escalation
					// falls 18,000,000 ms after the start; the product is taken before dividing by
					// 100, so integer truncation happens once.
					escTime = slaUtil.findTime(scheduledStartTime,durationOfChange * percentage/100,siteId,overrideOH,overrideOH,overrideOH);
				}

				escalationMap = new HashMap<String, Long>();
				escalationMap.put("id", id);
				escalationMap.put("escalationTime", escTime);
				escalations.add(escalationMap);

				logger.log(Level.INFO, "calculateEscalationsBySLA() :for change ("+chId+"), for escalation("+id+"), calculated escalationMap : " + escalationMap);
			}

			changeToEsc.put(chId, escalations);

		}
		return changeToEsc;
	}

	/**
	 * Returns the first active SLA, in the order getActiveSlaConditionIdMap gives for the change's
	 * site or the default site, whose stored condition criteria match the change DataObject; null
	 * when none matches.
	 */
	public Long getMatchingSLA(DataObject dataObject) throws Exception{

		Long methodStartTime = System.currentTimeMillis();
		logger.log(Level.FINE,"getMatchingSLA() start : "+methodStartTime);

		logger.log(Level.FINE,"getMatchingSLA() : dataObject : "+dataObject);
		Row changeRow = dataObject.getRow("ChangeDetails");
		logger.log(Level.FINE,"getMatchingSLA() changeRow at the beginning : "+changeRow);
		Long currSLAId = (Long)changeRow.get("SLAID");

		Long siteId = (Long)changeRow.get("SITEID");

		if(siteId==null){//if no site is defined, the default one is applied.
			siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		}

		boolean matchFound = false;
		Long newSLAId = null;

		LinkedHashMap slaVsConditionIdMap = changeSLAUtil.getActiveSlaConditionIdMap(siteId);
		Iterator slaItr = slaVsConditionIdMap.keySet().iterator();

		while(slaItr.hasNext()){//first matching active sla wins

			Long slaId = (Long)slaItr.next();
			Long conditionQueryId = (Long)slaVsConditionIdMap.get(slaId);
			Criteria crit = QueryUtil.getSelectQuery(conditionQueryId).getCriteria();
			logger.log(Level.FINE,"getMatchingSLA() : for each active sla in order -> slaId : "+slaId+". criteria : "+crit);

			matchFound = WorkOrderUtil.getInstance().matches(dataObject, crit);

			if(matchFound){
				newSLAId = slaId;
				logger.log(Level.FINE,"getMatchingSLA() : matched SLA id : "+newSLAId);
				break;
			}
		}

		logger.log(Level.FINE,"getMatchingSLA() end : "+System.currentTimeMillis()+"\nDuration for getMatchingSLA() : "+(System.currentTimeMillis()-methodStartTime) );

		return newSLAId;
	}

	/**
	 * Adds the SLA's agreed days, hours and minutes to the start through SLAUtil.findTime for the
	 * site, passing overrideOH for all three flags.
	 */
	public Long calculateScheduledEndTime(Long scheduledStartTime, Long slaId, Long siteId) throws Exception{
		HashMap agreedTimeMap = changeSLAUtil.getAgreedTimeDetails(slaId);
		logger.log(Level.FINE , "calculateScheduledEndTime() : agreedTime for this sla : "+agreedTimeMap);
		return slaUtil.findTime(scheduledStartTime, (Long)agreedTimeMap.get("days"), (Long)agreedTimeMap.get("hours"), (Long)agreedTimeMap.get("minutes"), siteId, (Boolean)agreedTimeMap.get("overrideOH"), (Boolean)agreedTimeMap.get("overrideOH"), (Boolean)agreedTimeMap.get("overrideOH"));
	}
    
    /**
     * Exceptions are printed and an empty map returned.
     */
    public Map getCMCOCRDisplayNames(){
    	Map cmcrcoMap = new HashMap();
    	try {
			cmcrcoMap = cmQUtil.getCMCOCRDisplayNames();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return cmcrcoMap;
    }

    /**
     * This method tries to update the approval details for the given {@code changeRow} for the given {@code changeDO}.
     * It retrieves the change type Id for the given {@code changeRow} and checks whether the type is "Pre-approved" or not and if so,
     * gets the approved status Id and updates it to the given {@code changeDO}.
     * @param changeDO the DataObject of the change for which the operation to be performed.
     * @param changeRow the Row of the change for which the operation to be performed.
     * @throws Exception
     */
    public void updateApprovalDetails(DataObject changeDO, Row changeRow, boolean isPreApprovalReset) throws Exception {
        Long appStg = cmAdmin.getStageId("Approval"); // NO I18N
        Long appSts = cmAdmin.getApprovedStatusId(appStg); // NO I18N
        Long rejSts = cmAdmin.getStatusId(appStg, "Rejected"); // NO I18N
        Long stgId = (Long) changeRow.get("WFSTAGEID"); // NO I18N
        Long stsId = (Long) changeRow.get("WFSTATUSID"); // NO I18N
        logger.log(Level.INFO, "updateApprovalDetails() :: current stage id : " + stgId + ", current status id : " +stsId + " ,isPreApprovalReset : " + isPreApprovalReset);
        
        // Rules, first match wins: at Approval with its approved status gives 2; at Approval with
        // Rejected gives 3; a pre-approved change type gives 2; at Submission, Planning or
        // Approval, or with isPreApprovalReset, gives 1; otherwise the stored value stays, a null
        // read as 1. A change that is not pre-approved moving into a later stage keeps whatever it
        // held.
        Long approvalStatusId = (Long)changeRow.get("APPR_STATUSID"); // NO I18N
        if(approvalStatusId == null){
        	approvalStatusId = 1L;
        }

        //If it is not already approved, get it's change type, and check whether it has been "Pre-Approved"
        //If it has been pre-approved, set approval status id as approved
        if(stgId!= null && stsId!= null && appStg.equals(stgId) && appSts.equals(stsId)) {
            approvalStatusId = 2L;
        }
        else if(stgId!= null && stsId!= null && appStg.equals(stgId) && rejSts.equals(stsId)) {
            approvalStatusId = 3L;
        }
        else {
            Long changeTypeId = (Long)changeRow.get("CHANGETYPEID"); // NO I18N
            logger.log(Level.INFO, "updateApprovalDetails() :: changeTypeId : " +changeTypeId);
            //Check if change has been pre-approved
            if(isChangePreApproved(changeTypeId)) {
                approvalStatusId = 2L;
            }
            else {
                Long submnId = cmAdmin.getStageId("Submission"); // NO I18N
                Long plngId = cmAdmin.getStageId("Planning"); // NO I18N
                logger.log(Level.INFO, "The current Stage: "+stgId);
                if(stgId.equals(submnId) || stgId.equals(plngId) || stgId.equals(appStg) || isPreApprovalReset) {
                	approvalStatusId = 1L;
                }	
            }
        }
        logger.log(Level.INFO, "updateApprovalDetails() :: approval status set as : " +approvalStatusId);
        //update the approval status in the change row
        changeRow.set("APPR_STATUSID", approvalStatusId); // NO I18N
        changeDO.updateRow(changeRow);
    }

    /**
     * Returns notification details from thread local reference
     * @return LinkedHashMap Notification details
     * @throws Exception
     */

    public LinkedHashMap getNotificationDetailsFromThreadLocal() throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        // Null when there is no thread map or no entry.
        if(hMapLcl != null){
            LinkedHashMap ndMap = (LinkedHashMap)hMapLcl.get("notificationDetails");  // NO I18N
            if(ndMap != null){
                return ndMap;
            }
        }
        return null;
    }
    
    /**
     * Sets notification details to thread local reference
     * @param ndMap
     * @throws Exception
     */
    public void setNotificationDetailsInThreadLocal(LinkedHashMap ndMap) throws Exception {
        HashMap hMapLcl = thLocalRef.get();
        if(hMapLcl == null){
            hMapLcl = new HashMap();
            thLocalRef.set(hMapLcl);
        }
        hMapLcl.put("notificationDetails", ndMap); // NO I18N

    }
    
    /**
     * This method gets the mapping of all change users  with  user roles.
     * @param changeDetailsObj data object with "ChangeDetails" table.
     * @return <Long, HashMap<String, Long>>: Example of output <"1234", <"ChangeRequester", "373831000000104001">, <"ChangeManager", "373831000000161059">, <"ChangeOwner", "373831000000109023">>
     * @throws Exception
     */
    public HashMap<Long, HashMap<String, Long>> getCUsers(DataObject changeDetailsObj) throws Exception {
        
        logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() called");
        
        HashMap<Long, HashMap<String, Long>> cUsersMap = new HashMap<Long, HashMap<String, Long>>();
        
        // One entry per ChangeDetails row; roles with no user hold null values.
        Iterator it = changeDetailsObj.getRows("ChangeDetails");
        while(it.hasNext()){
            Row row = (Row) it.next();
            HashMap<String, Long> cUsers = new HashMap<String, Long>();
            cUsers.put("ChangeRequester", (Long)row.get("INITIATORID")); // NO I18N
            cUsers.put("ChangeManager", (Long)row.get("CHANGEMANAGERID")); // NO I18N
            cUsers.put("ChangeOwner", (Long)row.get("TECHNICIANID")); // NO I18N
            Long changeId = (Long)row.get("CHANGEID"); // NO I18N
            cUsersMap.put(changeId, cUsers);
        }
        
        logger.log(Level.FINE, "ChangeManagementUtil.getCUsers() returning " + cUsersMap);
        
        return cUsersMap;
    }
    
    /**
     * This method fetches all the users with roles which have email address configured.
     * If no users fetched then, it just adds the change owner and manager to the list of users with email configured. 
     * @param changeId Change Id
     * @param roles Roles for which original list of users to be fetched
     * @param changeDetailsObj data object with "ChangeDetails" table.
     * @return List<Long> - List of user ids.
     * @throws Exception
     */
    public List<Long> getUsersForEscalation(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception {
        // Narrows the role users to those with a non-blank e-mail address. If none remain, the
        // change manager and then the owner are added when they have one, so the list stays empty
        // only when neither does. The change must be present in changeDetailsObj.
        logger.log(Level.FINE, "ChangeManagementUtil.getUsersWithEmailAddressForEscalation() :: changeId : " + changeId + ", roles : " + roles + ", changeDetailsObj : " + changeDetailsObj);
        List<Long> userIds = getUsersForRoles(changeId, roles, changeDetailsObj);
        
        HashSet<Long> toRemoveUserIds = new HashSet<Long>();
        
        for (int i=0; i<userIds.size(); i++) {
            String to=NotificationFactory.getInstance().getNotifyToAddress(userIds.get(i),"E-Mail"); // NO I18N
            if( to == null || to.trim().equals("") ){
                toRemoveUserIds.add(userIds.get(i));
            }
        }
        userIds.removeAll(toRemoveUserIds);
        
        if(userIds.size() == 0) {
            HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
            Long crUserId = cUsers.get("ChangeRequester"); // NO I18N
            Long cmUserId = cUsers.get("ChangeManager"); // NO I18N
            Long coUserId = cUsers.get("ChangeOwner"); // NO I18N
            
            if(cmUserId != null && NotificationFactory.getInstance().getNotifyToAddress(cmUserId,"E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(cmUserId,"E-Mail").trim().equals("")) {// NO I18N
                userIds.add(cmUserId);
            }
            if(coUserId != null && NotificationFactory.getInstance().getNotifyToAddress(coUserId,"E-Mail")!=null && !NotificationFactory.getInstance().getNotifyToAddress(coUserId,"E-Mail").trim().equals("")) {// NO I18N
                userIds.add(coUserId);
            }
        }
        
        logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning " + userIds);
        
        return userIds;
    }

    /**
     * This method gets the mapping of users with corresponding roles.
     * If CAB user id is fetched then, it just adds the fetched CAB user id to the list. 
     * @param changeId Change Id
     * @param roles Role to search for
     * @param changeDetailsObj data object with "ChangeDetails" table.
     * @return List<Long>
     */
    public List<Long> getUsersForRoles(Long changeId, ArrayList<Long> roles, DataObject changeDetailsObj) throws Exception {
        
        // Collects user ids for the given role ids: ChangeRoleUserMapping entries, then requester,
        // manager and owner from the details when their roles are asked for, then CAB members.
        // Only CAB members are checked against the list, so a user holding a mapped role who is
        // also the owner appears twice.
        logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() :: changeId : " + changeId + ", roles : " + roles + ", changeDetailsObj : " + changeDetailsObj);
        
        List<Long> userIds = new ArrayList<Long>();
        
        DataObject userRoleDO = cmQUtil.getChangeRoleUserMappingDO(changeId);
        Criteria critRoles = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roles.toArray(), QueryConstants.IN); // NO I18N
        Iterator itUsers = userRoleDO.getRows("ChangeRoleUserMapping", critRoles); // NO I18N
        while(itUsers.hasNext()) {
            Row rowUser = (Row)itUsers.next();
            Long userId = (Long) rowUser.get("USERID"); // NO I18N
            userIds.add(userId);
        }
        Long crId = cmAdmin.getRoleID("ChangeRequester"); // NO I18N
        Long cmId = cmAdmin.getRoleID("ChangeManager"); // NO I18N
        Long coId = cmAdmin.getRoleID("ChangeOwner"); // NO I18N
        
        HashMap<String, Long> cUsers = getCUsers(changeDetailsObj).get(changeId);
        // Each of requester, manager and owner is added when its role id is in roles and the
        // user is set.
        if(roles.contains(crId) && cUsers.get("ChangeRequester") != null) {
            userIds.add(cUsers.get("ChangeRequester"));
        }
        if(roles.contains(cmId) && cUsers.get("ChangeManager") != null) {
            userIds.add(cUsers.get("ChangeManager"));
        }
        if(roles.contains(coId) && cUsers.get("ChangeOwner") != null) {
            userIds.add(cUsers.get("ChangeOwner"));
        }

        Long cabId = cmAdmin.getRoleID("CAB"); // NO I18N
        if(roles.contains(cabId)){
            SelectQuery sqCAB = new SelectQueryImpl(new Table("ChangeToCAB"));
            sqCAB.addSelectColumn(Column.getColumn("ChangeToCAB", "USERID")); // NO I18N
            sqCAB.addSelectColumn(Column.getColumn("ChangeToCAB", "CHANGEID")); // NO I18N
            Criteria crCAB =  new Criteria(Column.getColumn("ChangeToCAB", "CHANGEID"), changeId, QueryConstants.EQUAL);// NO I18N
            sqCAB.setCriteria(crCAB);
            logger.log(Level.FINER,"getcusers() sql::" +  RelationalAPI.getInstance().getSelectSQL(sqCAB));
            DataObject dObjCAB = DataAccessUtil.getInstance().get(sqCAB);
            Iterator<Row> cabRows = dObjCAB.getRows("ChangeToCAB");
            while(cabRows.hasNext()){
                Row cabRow = cabRows.next();
                Long cabUserId =(Long) cabRow.get("USERID");// NO I18N
                if(cabUserId != null){
                    // Adds the CAB user only when not yet listed; the boolean result is ignored.
                    boolean dummy = userIds.contains(cabUserId)?true:userIds.add(cabUserId);
                }
            }
        }
        
        logger.log(Level.FINE, "ChangeManagementUtil.getUsersForRoles() returning " + userIds);
        
        return userIds;
    }

    /**
     * Escalates a particular escalation of a change SLA.
     * @param changeId Change Id to escalate for
     * @param escId escalation id
     * @param escalationTime Escalation time
     * @param changeDetailsObj Change details data object
     * @param escPipelineObj DataObject which may have records in pipeline table - ChangeSLAEscPipeline and also space to add history tables
     * @return {@code true} if escalation notification sent successfully, {@code false} otherwise
     */
    public boolean sendEscalationNotification(Long changeId, Long escId, Long escalationTime, DataObject changeDetailsObj, DataObject escPipelineObj) throws Exception {
        // Sends one escalation: recipients come from the escalation's roles through
        // getUsersForEscalation, and the Change_SLA template gets $SLAEscLevel and $SLAEscTime. No
        // recipients counts as handled and returns true. A history row is added to escPipelineObj
        // with one SLA_ESC_NOTIF diff, suffixed by the level, per user reached, and removed when
        // nobody was; the caller saves escPipelineObj. Exceptions give false.
        logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: changeId : " + changeId + ", escalation id : " + escId);

        boolean notified        = false;
        String  notifType       = "Change_SLA"; // NO I18N
        List<Long> toIds = new ArrayList<Long>();

        try{

            ArrayList<Long> roles = ChangeSLAUtil.getInstance().getRolesForEsclation(escId);
            toIds = getUsersForEscalation(changeId, roles, changeDetailsObj);
            logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Users for sending escalation notifications for change id : " +changeId+ ", escalation id : " + escId + ", recipient user ids : " + toIds);
            
            if(toIds.isEmpty()) {
                logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: No users found for sending escalation notifications for change id : " +changeId+ " and escalation id : " + escId);
                return true;
            }
            Row historyRow = pcUtil.createHistoryRow(changeId, 1L, "UPDATE" , "Change"); // NO I18N
            escPipelineObj.addRow(historyRow);
            
            HashMap<String, String> additionalParam = new HashMap<String, String>();
            String escLevel = changeSLAUtil.getEscalationLevel(escId).toString();
            String escTime = ServiceDeskUtil.getTimeAsString(null, escalationTime, null);
            
            additionalParam.put("$SLAEscLevel", escLevel);
            additionalParam.put("$SLAEscTime", escTime);
            
            HashMap<Long, Long> userToNotificationIds = cmUtil.notifyUsingTemplate(toIds, changeId, notifType, changeDetailsObj, additionalParam);
            
            for(Long userId : userToNotificationIds.keySet()) {
                Long notId = userToNotificationIds.get(userId);
                if(notId != null) {
                    notified = true;
                    Row historyDiffRow = pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "SLA_ESC_NOTIF_"+escLevel, null, userId.toString(), "Change"); // NO I18N
                    escPipelineObj.addRow(historyDiffRow);
                }
            }
            
            if(!notified) {
                escPipelineObj.deleteRow(historyRow);
            }
            
            logger.log(Level.FINE, "ChangeManagemeentUtil.sendEscalationNotification() :: Escalation notifications sent for change id " +changeId+ " and escalation id " + escId);

            return notified;
        }
        catch( Exception e ){
            e.printStackTrace();
            String msg = "Exception while sending mail notification for Change SLA escalation for Escalation Id "+ escId+" to User Id "+toIds; // No I18N
            logger.log(Level.SEVERE, msg );
        }
        
        return false;
    }
    
    
    /**
     * This method finds all the changes which are in pipeline table
     * and escalates them one by one.
     * @return List<Long> ids of ChangeSLAEscPipeline table row for which notifications have been sent correctly.
     */
    public List<Long> sendAllEscalationNotifications(DataObject escPipelineObj) throws Exception{
        // Handles the pipeline rows grouped by change in first-seen order: for each change the
        // whole thread-local is reset and loaded with that change, so helpers reading it see the
        // right one, and each escalation row of the change is sent. Returns the pipeline row ids
        // whose sending returned true; an exception on one row is logged and the rest go on.
        logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications()");
        
        String escPipelineTable = "ChangeSLAEscPipeline"; // NO I18N

        LinkedHashSet<Long> changeIds = new LinkedHashSet<Long>();
        //Get all distinct change ID's to be escalated
        Iterator itChange = escPipelineObj.getRows(escPipelineTable);
        while(itChange.hasNext()) {
            Row rowChange = (Row)itChange.next();
            Long changeId = (Long) rowChange.get("ITEMID"); // NO I18N
            changeIds.add(changeId);
        }
        logger.log(Level.INFO, "ChangeManagementUtil.sendAllEscalationNotifications() :: changeIds for sending escalation notification : " + changeIds);
        
        List<Long> escIdsNotifiedSuccessfully = new ArrayList<Long>();
        
        //For each change ID, set all the thread local and escalate for that change ID, collecting the pipeline row ids whose escalation notifications have gone properly
        for (Long changeId : changeIds) {            
            logger.log(Level.FINE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Sending escalation notifications for change id "+changeId);
            resetThreadLocal();
            setChangeDetailsInThreadLocal(null, changeId);
            // A separate details DataObject is what the templates and recipient lookups receive.
            DataObject changeDetailsObj =  CMSubmission.getInstance().fetchChangeDetailsTable(changeId);
            
            // Go through all escalations available in ChangeSLAEscPipeline table and send escalation notifications one by one.
            Criteria critChangeId = new Criteria(Column.getColumn(escPipelineTable, "ITEMID"), changeId, QueryConstants.EQUAL);
            Iterator itEscRow = escPipelineObj.getRows(escPipelineTable, critChangeId);
            while(itEscRow.hasNext()) {
                Row rowEsc = (Row)itEscRow.next();
                Long escId = (Long) rowEsc.get("ESCALATIONID"); // NO I18N
                Long id = (Long) rowEsc.get("ID"); // NO I18N
                Long escalationTime = (Long) rowEsc.get("ESCALATIONTIME"); // NO I18N
                try{
                    boolean notified = false;
                    notified = cmUtil.sendEscalationNotification(changeId, escId, escalationTime, changeDetailsObj, escPipelineObj);
                    if(notified) {
                        escIdsNotifiedSuccessfully.add(id);
                    }
                }
                catch( Exception e ){ 
                    logger.log(Level.SEVERE, "ChangeManagementUtil.sendAllEscalationNotifications() :: Exception while escalating Change-" + changeId +" to escalation-"+escId);                   e.printStackTrace();
                }
            }
            
            
        }
        
        return escIdsNotifiedSuccessfully;
    }

    /**
     * This method checks for all the changes in the system - whether they are overdue or not (based on SLA escalations) and marks them overdue.
     * @param escStartTime Start time of the current escalation.
     * @throws Exception 
     */
    public void checkAndMarkOverdueForAllChanges(Long escStartTime) throws Exception{
        
        // Marks overdue the changes that have an SLA, are flagged false, end before escStartTime
        // and are not closed as completed or canceled. checkForOverdue gets no history id, so each
        // changed change gets its own history row, and the whole DataObject is saved. Rows with an
        // end of 0 match the query but stay false.
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.INFO, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() start : " + new Date(methodStartTime));
        
        Criteria critSLADef = new Criteria(Column.getColumn("ChangeDetails", "SLAID"), null, QueryConstants.NOT_EQUAL); // NO I18N
        Criteria critNotOverdue = new Criteria(Column.getColumn("ChangeDetails", "ISOVERDUE"), false, QueryConstants.EQUAL); // NO I18N
        Criteria critSchEnd = new Criteria(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"), escStartTime, QueryConstants.LESS_THAN); // NO I18N
        Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed"); // NO I18N
        Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        Criteria critClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, QueryConstants.EQUAL); // NO I18N
        critClosed = critClosed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, QueryConstants.EQUAL));
        
        Criteria finalCriteria = critSLADef.and(critNotOverdue).and(critSchEnd).and(critClosed.negate());
        DataObject changeDetails = cmQUtil.getAllChangeDO(finalCriteria);
        
        checkForOverdue(changeDetails, null, escStartTime);
        
        ResourcesUtil.getInstance().update(changeDetails);
        
        logger.log(Level.INFO, "ChangeManagementUtil.checkAndMarkOverdueForAllChanges() end : " + new Date(System.currentTimeMillis())
                + "\nDuration for ChangeManagementUtil.checkAndMarkOverdueForAllChanges() : " + (System.currentTimeMillis() - methodStartTime));
    }
    
    
   
    
    /**
     * Any exception is printed and null returned.
     */
    public Long getSIteIdForChange(Long changeid) {
		Long siteId = null;
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "SITEID"));
			sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
			Criteria c = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, QueryConstants.EQUAL);
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			siteId = (Long) dob.getRow("ChangeDetails").get("SITEID");
		} catch (Exception e) {
			logger.log(Level.INFO,
					"ChangeManagementUtil.getSiteIdForchange() : Exception while getting sitedid for change {0} ",
					changeid);
			e.printStackTrace();
		}
		return siteId;
	}


    /**
     * This method checks all changes in the ChangeSLAEscPipeline table and removes those that are closed or cancelled.
     * @throws Exception
     */
    public void clearClosedChangesFromPipeline() throws Exception {
        
        // Deletes the escalation pipeline rows of changes closed as completed or canceled. The
        // join only filters, the rows loaded being pipeline rows; the delete criterion ITEMID !=
        // -100 matches each loaded row whose ITEMID differs from -100, and update then writes the
        // deletions. Failures are logged and rethrown.
        logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() method start"); // NO I18N
        try{
            
            DataObject dataObject = null;
            
            Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed"); // NO I18N
            Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeSLAEscPipeline"));
            sq.addSelectColumn(Column.getColumn("ChangeSLAEscPipeline", "*"));
            sq.addJoin(new Join("ChangeSLAEscPipeline", "ChangeDetails", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), new Column("ChangeDetails", "CHANGEID"), QueryConstants.EQUAL), Join.INNER_JOIN));
            Criteria closed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCompleted, QueryConstants.EQUAL);
            closed = closed.or(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closeCancelled, QueryConstants.EQUAL));
            sq.setCriteria(closed);
            logger.log(Level.FINE, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: Query for getting closed changes pipeline rows : "+RelationalAPI.getInstance().getSelectSQL(sq)); // NO I18N
            
            dataObject = DataAccessUtil.getInstance().get(sq);
            
            dataObject.deleteRows("ChangeSLAEscPipeline", new Criteria(new Column("ChangeSLAEscPipeline", "ITEMID"), -100, QueryConstants.NOT_EQUAL)); // NO I18N
            logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: dataObject (with delete rows operation) : "+dataObject); // NO I18N
            
            ResourcesUtil.getInstance().update(dataObject);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while clearing closed changes in escalation pipeline : "); // NO I18N
            e.printStackTrace();
            throw e;
        }
        
        logger.log(Level.INFO, "ChangeManagementUtil.clearClosedChangesFromPipeline() :: method end"); // NO I18N
    }
    
    /**
     * Expects the INITIATOR, ISVIPUSER and INITIATORID keys that getChangeDetails fills and
     * replaces INITIATOR in place.
     */
    public void getVipIconForMSP(HashMap hm) throws Exception {
		String reqstrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon((String) hm.get("INITIATOR"),
				(Boolean) hm.get("ISVIPUSER"), (Long) hm.get("INITIATORID"));
		hm.put("INITIATOR", reqstrName);
	}
    
    /**
     * Reads every ChangeConfigurations row once and caches the DataObject under
     * CHANGE_CONFIGURATIONS with that table named as its dependency.
     */
    public DataObject getChangeConfigurationDO() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeConfigurations");
		DataObject chgConfigurations = (DataObject) CacheUtil.getFromCache("CHANGE_CONFIGURATIONS",tableNames, true);
		if (chgConfigurations == null) {
			SelectQueryImpl configSql = new SelectQueryImpl(Table.getTable("ChangeConfigurations"));
			configSql.addSelectColumn(Column.getColumn("ChangeConfigurations", "*"));
			chgConfigurations = DataAccessUtil.getInstance().get(configSql);
			CacheUtil.addToCache("CHANGE_CONFIGURATIONS", chgConfigurations, tableNames);
		}
		logger.log(Level.FINER, "Change configurations ::" + chgConfigurations);
		return chgConfigurations;
	}
    
    /**
     * PARAMVALUE of the row with this CATEGORY and PARAMETER; a missing row or any failure is
     * logged and gives null, which updateChangeStatusDetails treats as not true.
     */
    public String getChangeConfigParamValue(String category, String parameter) {

		String result = null;
		try {
			DataObject changeConfigDO = this.getChangeConfigurationDO();
			Criteria categoryCrit = new Criteria(Column.getColumn("ChangeConfigurations", "CATEGORY"), category,
					QueryConstants.EQUAL);
			Criteria parameterCrit = new Criteria(Column.getColumn("ChangeConfigurations", "PARAMETER"), parameter,
					QueryConstants.EQUAL);
			Criteria finalCrit = categoryCrit.and(parameterCrit);
			Row configRow = changeConfigDO.getRow("ChangeConfigurations", finalCrit);
			result = (String) configRow.get("PARAMVALUE");

		} catch (Exception e) {
			logger.log(Level.INFO, "Error while fetching changeConfigurations " + e);
		}

		return result;
	}

	/**
	 * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries; a new list
	 * is made per call.
	 */
	public List<String> getUnwantedFieldsForChangeFAFR() {
		List<String> unwantedFieldsForChangeFDR = Arrays.asList("STATUSCOMMENTS", "DESCRIPTION");
		return unwantedFieldsForChangeFDR;
	}

}
