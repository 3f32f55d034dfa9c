package com.adventnet.servicedesk.change;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ApprovalForm;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeManagementUtil {
    
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    private ProblemAndChangeUtil pcUtil = null;
    public static ChangeTemplateUtil chgTpltUtil =null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    public static CMQueryUtil cmQUtil = null;
    /**
     * Bulk assign will asign owner to multiple records
     * @param changes
     * @param userID
     * @param ownerID
     * @return
     * @throws Exception
     */
    public HashMap changeBulkAssign(String[] changes, Long userID, Long ownerID) throws Exception {
    	HashMap idMap = new HashMap();
        try {
            ArrayList tableName = new ArrayList();
            tableName.add("ChangeDetails");
            ArrayList editRestrictList = new ArrayList();
            ArrayList siteRestrictList = new ArrayList();
            Criteria detCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changes, 8);
            DataObject bulkDO = (DataObject) DataAccess.get("ChangeDetails", detCri);
            
            Iterator itr = bulkDO.getRows("ChangeDetails");
            while (itr.hasNext()) {
                Row chRow = (Row) itr.next();
                // A per-change DataObject holding only this ChangeDetails row, which is what the
                // permission checks are given.
                DataObject singleDO = (DataObject) bulkDO.getDataObject(tableName, chRow);
                Long changeId = (Long) chRow.get("CHANGEID");
                logger.log(Level.INFO,"changebulkassign changeid::" + changeId);
                boolean siteRestriction = false;
                boolean editSubmnTab = false;
                Long submnStageId = ChangeAdminUtil.getInstance().getStageId("Submission");
                Hashtable subPermVals = (Hashtable) AccessTheChange.getInstance().getUIPermissionsForChange(singleDO, null, changeId.toString(), submnStageId, userID).get("MAIN");

                // Unboxing throws if "edit" is absent, which ends the loop through the outer catch
                // and skips the remaining changes.
                editSubmnTab = (Boolean) subPermVals.get("edit");
                boolean cmcoEdit = AccessTheChange.getInstance().toAllowGlobalEdit(userID, changeId, singleDO);
                logger.log(Level.INFO,"changebulkassign permission::" + (editSubmnTab || cmcoEdit));
                // Owner is assigned only when the user may edit the Submission stage or has global
                // edit on the change. Otherwise the id goes to editRestrictList.
                if (!editSubmnTab && !cmcoEdit) {
                    editRestrictList.add(changeId);
                }
                else{
                    siteRestriction = ProblemAndChangeUtil.getInstance().assignOwner(changeId, ownerID, "Change", singleDO);
                    // assignOwner returning false puts the change in siteRestrictList. Changes
                    // already assigned earlier in the loop keep their new owner.
                    if (!siteRestriction){
                	siteRestrictList.add(changeId);
                    }
                }
            }
            idMap.put("editrestrictlist", editRestrictList);
            idMap.put("siterestrictlist", siteRestrictList);
            logger.log(Level.INFO,"changebulkassign editRestrictList::" + editRestrictList + "::siteRestrictList::" + siteRestrictList);
            return idMap;
        } catch (Exception e) {
            // The exception is swallowed, so the caller can get a map without either list key.
            e.printStackTrace();
        }
        return idMap;
    }
    
    /** Returns the data objects of the given changes, keyed by change id.
     * @param changeID
     * @return
     * @throws Exception
     */
    public HashMap<Long,DataObject> getALLChangeDO(List<Long> changeID) throws Exception {
        logger.log(Level.INFO,"IN change api,get all operation..\n Getting Dataobjects for the list of changeId's" + changeID);
        HashMap<Long,DataObject> changeDOMap = new HashMap<Long,DataObject>();
        Iterator<Long> changeIDIterator = changeID.iterator();
        Long changeId = null;
        DataObject changeDO = null;
            try {
                // A duplicate id overwrites its earlier entry, and a null id throws at toString.
                // Any failure is rethrown, so no partial map is returned.
                while (changeIDIterator.hasNext()) {
                    changeId = (Long) changeIDIterator.next();
                    changeDO = cmQUtil.getChangeDOWithSiteRule(changeId.toString());
                    changeDOMap.put(changeId, changeDO);
                    // Runs once per change id, including the last, before the next fetch.
                    resetChangeDetailsInThreadLocal();
                }
                return changeDOMap;

            } catch (Exception e) {
                logger.log(Level.INFO,"Exception while getting dataobjects for getall operation(change api)\n"+e);
                throw e;
            } 
            
      }
    /**
     * Method to get time value in string
     * 
     * @param userID
     * @param dateVal
     * @return String
     * @throws Exception
     */
    public String getTimeAsString(Long userID, Long dateVal) throws Exception {
      // A null user falls back to the current user; the locale of that user picks the
      // sdp.common.na text passed to SDUtil.
      if (userID == null) {
          userID = HdServiceDeskUtil.getInstance().getUserId();
      }
      Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String naStr = bnd.getString("sdp.common.na");
        return SDUtil.getTimeAsString(userID, dateVal, naStr);
    }
    
    /**
     * Method to get date value in string
     * 
     * @param userID
     * @param dateVal
     * @return String
     * @throws Exception
     */
     public String getDateAsString(Long userID, Long dateVal) throws Exception {
                 // A null user falls back to the current user, whose locale picks the
                 // sdp.common.na text passed to SDUtil.
                 if (userID == null) {
          userID = HdServiceDeskUtil.getInstance().getUserId();
          }
         Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                 SDResourceBundle bnd = new SDResourceBundle(locale);
                 String naStr = bnd.getString("sdp.common.na");
                 return SDUtil.getDateAsString(userID, dateVal, naStr,Boolean.TRUE);
           }
    
     /**
      * Get the aliases for the udf.
      * 
      * @return
      * @throws Exception
      */
    public HashMap getUDFAliasesMap() throws Exception {
        DataObject obj = pcUtil.getColumnAliases("Change_Fields");
        Iterator iter = obj.getRows("ColumnAliases");
        HashMap<String, String> udfFields = new HashMap<String, String>();
        while (iter.hasNext()) {
            Row current = (Row) iter.next();
            String aliasName = (String) current.get("ALIASNAME");
            // Keys are lower-cased, so aliases that differ only in case collapse into one entry
            // and the later row wins. A null alias throws.
            aliasName = aliasName.toLowerCase();
            udfFields.put(aliasName, (String) current.get("COLUMNNAME"));
        }
        return udfFields;
    }
   
    public HashMap copyChange(Long changeId, Long userID) throws Exception {
        Long Copyresult = null;

        try {
            logger.log(Level.INFO, " In copy change of changeManagement for changeid" + changeId + " by user " + userID);
            // Begin transaction
            ResourcesUtil.getInstance().getUserTransaction().begin();
            ChangeForm changeFormObject = (ChangeForm) cmQUtil.getChangeForm(changeId, userID);
            SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
            Long tempID = submissionFormObject.getTemplateId();
            Boolean isDeleted = ChangeTemplateUtil.getInstance().isTemplateDeleted(tempID);
            // A deleted template stops the copy before the new change is added; the catch rolls
            // back and rethrows.
            if (isDeleted) {
            	throw new Exception("Template is deleted");
             }
             // Runs after the source change has been read and before the new change is added.
             resetChangeDetailsInThreadLocal();
             PlanningForm planningFormObject = changeFormObject.getPlanningForm();
             ArrayList udf_Fields = chgTpltUtil.getUDFFields();
	     Hashtable availableReq = HdServiceDeskUtil.getInstance().getAllUser();
	     HashMap values = getSubmissionStageValues(submissionFormObject, changeId, udf_Fields,availableReq);

	     DataObject newChangeObject = CMSubmission.getInstance().addChange(values, "", "COPY");
             Row newChangeRow = newChangeObject.getRow("ChangeDetails");
             Long newChangeId = (Long) newChangeRow.get("CHANGEID");
           // Has to run after addChange, since it needs the new change id. Its result is returned
           // to the caller as MANDATORYSKIPPED.
           Boolean isMandatorySkipped =  logSkippedMandatoryFields(values, tempID, newChangeId, udf_Fields);
            // Submission attachments and roles follow creation; planning attachments follow the
            // planning copy; approval and implementation come last.
            copyChangeAttachments(changeFormObject, newChangeId, "SUBMISSION");
            copychangeRoles(submissionFormObject, newChangeId, userID);
           copyPlanningStageDetails(changeFormObject, newChangeId, changeId);
           copyChangeAttachments(changeFormObject, newChangeId, "PLANNING");
           copyApprovalStage(changeFormObject, newChangeId, changeId, userID, availableReq);
	   copyImplementationDetails(changeId,changeFormObject,newChangeId);
            // committing after copying all stages
             ResourcesUtil.getInstance().getUserTransaction().commit();
             ActionExecutionUtil.getInstance().invokeAutoActionExecutor(newChangeObject, null, newChangeId, "Add", "change", null);
             Copyresult = newChangeId;
             HashMap result = new HashMap();
             result.put("CHANGEID", Copyresult);
             result.put("MANDATORYSKIPPED", false);
             if(isMandatorySkipped){
            	 result.put("MANDATORYSKIPPED", true);
             }
            return result;
        } catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while copying a change");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This API copies the downtime details under the planning stage
     * 
     * @param changeFormObject
     * @param changeId
     * @param oldChangeId
     * @throws Exception
     */
    private void copyDownTimeDetails(ChangeForm changeFormObject, Long changeId, Long oldChangeId) throws Exception {
        try {
            PlanningForm planningFormObject = (PlanningForm) changeFormObject.getPlanningForm();
            LinkedHashMap downTimeMap = (LinkedHashMap) planningFormObject.getDowntimeDetails();
            Set downTimeSet = (Set) downTimeMap.keySet();
            Iterator downTimeIterator = downTimeSet.iterator();
            while (downTimeIterator.hasNext()) {
                Map downTime = (Map) downTimeMap.get(downTimeIterator.next());
                // Start and end are reset to 0 so the copy carries no schedule, and changeid is
                // pointed at the new change. This edits the maps held by the source change's form
                // in place.
                downTime.put("start", new Long("0"));
                downTime.put("end", new Long("0"));
                downTime.put("changeid", String.valueOf(changeId));
            }
            cmQUtil.saveDownTime(downTimeMap, String.valueOf(changeId), "COPY");
        }

        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Copies the approval stage
     * 
     * @param changeFormObject
     * @param changeId
     * @param oldChangeId
     * @throws Exception
     */
    private void copyApprovalStage(ChangeForm changeFormObject, Long changeId, Long oldChangeId, Long userID, Hashtable availableReq) throws Exception {
        try {
            ApprovalForm approvalFormObject = changeFormObject.getApprovalFormObject();
            List CABList = approvalFormObject.getCABUsersList();
            ArrayList copyCABList = new ArrayList();
            ArrayList finalCABList = new ArrayList();
            logger.log(Level.FINE, "In copy change-approval stage existing change" + oldChangeId + " " + " new change" + changeId + " with list" + CABList);
            if ((CABList != null) && !CABList.isEmpty()) {
                Iterator cabListIterator = CABList.iterator();

                while (cabListIterator.hasNext()) {
                    String cabId = (String) cabListIterator.next();
                    Long cabIdInt = Long.valueOf(cabId);
                    // A CAB member is kept only if still present among all users, then narrowed
                    // again by getValidCABMember. A non-numeric id throws and aborts the copy.
                    if (availableReq.containsKey(Long.valueOf(cabId))) {
                        copyCABList.add(cabId);
                    }
                }
                if ((copyCABList != null) && (!copyCABList.isEmpty())) {
                    finalCABList = (ArrayList) CMQueryUtil.getInstance().getValidCABMember(copyCABList);
                }
            }
            // Runs even when nothing survived the filters, so the new change can get an empty CAB.
            cmQUtil.updateChangeCAB(changeId, finalCABList, userID, "COPY");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying approval stage" + e);
            e.printStackTrace();
            throw e;
        }
    }

    private void copychangeRoles(SubmissionForm submissionFormObject, Long changeId, Long userId) throws Exception {
        try {
            HashMap roleVsuser = new HashMap();
            JSONObject rolesVsUsers = submissionFormObject.getChangeRolesDetail();
            // Each key is a role id whose value is a JSON string of the form {roleName: [{userId:
            // userName}, ...]}.
            Iterator<String> roleKey = rolesVsUsers.keys();
            Long siteId = submissionFormObject.getSiteId();
            Hashtable allUSers = HdServiceDeskUtil.getInstance().getAllUser();
            Hashtable techniciansAlone = HdServiceDeskUtil.getInstance().getAllTechnician(siteId);
            HashMap roleidVsUsers = new HashMap();

            while (roleKey.hasNext()) {
                String roleId = roleKey.next();
                Long id = Long.parseLong(roleId);
                Hashtable availableTech = new Hashtable();
                Boolean isAlluserRole = CMQueryUtil.getInstance().isRoleAllUsers(id);
                // All-user roles check members against every user, other roles only against the
                // technicians of the change's site.
                if (isAlluserRole) {
                    availableTech = allUSers;
                } else {
                    availableTech = techniciansAlone;
                }
                String rolevalues = rolesVsUsers.getString(roleId);
                JSONObject roleJobject = new JSONObject(rolevalues);
                Iterator roleNameKey = roleJobject.keys();
                // Only the first key of each role object is read, as the role name. An empty role
                // object makes next() throw and aborts the copy.
                String roleName = (String) roleNameKey.next();
                JSONArray userArray = roleJobject.getJSONArray(roleName);
                int len = userArray.length();
                ArrayList userList = new ArrayList();
                for (int i = 0; i < len; i++) {
                    JSONObject userPair = userArray.getJSONObject(i);
                    Iterator userNameKey = userPair.keys();
                    String user_Id = (String) userNameKey.next();
                    Set techSet = availableTech.keySet();
                    Long user = Long.valueOf(user_Id);
                    // Users missing from the chosen pool are dropped and logged. For example, with
                    // users 12 and 40 where only 12 is known, the role is saved as ["12"]. A role
                    // may end up saved with an empty array.
                    if (techSet.contains(user)) {
                        userList.add(user_Id);
                    } else {
                        logger.log(Level.INFO, " Technician " + userPair.get(user_Id) + "is deleted");
                    }
                }
                String user[] = new String[userList.size()];
                userList.toArray(user);
                roleidVsUsers.put(id, user);
            }
            CMSubmission.getInstance().saveChangeRoles(roleidVsUsers, changeId, userId, "copyChange");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies the planning stage analysis values and the downtime details to the new change
     * 
     * @param changeFormObject
     * @param changeId
     * @param oldChangeId
     * @throws Exception
     */
    void copyPlanningStageDetails(ChangeForm changeFormObject, Long changeId, Long oldChangeId) throws Exception {
        try {
            PlanningForm planningFormObject = changeFormObject.getPlanningForm();
            Map<String, String> impactMap = planningFormObject.getImpactDesc();
            Map<String, String> rollOutPlan = planningFormObject.getRolloutPlan();
            Map<String, String> backOutPlan = planningFormObject.getBackoutPlan();
            Map<String, String> checkList = planningFormObject.getChecklist();
            Map<String, String> resultMap = new HashMap<String, String>();
            Map errorMap = new HashMap();
            // Reading values() here means a null section map throws before anything is copied.
            logger.log(Level.FINE, "In copy change-Planning stage ,existing change" + oldChangeId + " new change" + changeId + " with values impact" + impactMap.values() + " rollout" + rollOutPlan.values() + " backout " + backOutPlan + " checklist "
                    + checkList);
            // The upper-cased names match the keys read below (IMPACTDESC, CHECKLIST, ROLLOUTPLAN,
            // BACKOUTPLAN) and key both result maps.
            String[] module = { "ImpactDesc", "Checklist", "RolloutPlan", "BackoutPlan" };
            for (int i = 0; i < module.length; i++) {
                String result = null;
                if (module[i].equals("ImpactDesc")) {
                    result = impactMap.get("IMPACTDESC");
                }

                else if (module[i].equals("Checklist")) {
                    result = checkList.get("CHECKLIST");
                }

                else if (module[i].equals("RolloutPlan")) {
                    result = rollOutPlan.get("ROLLOUTPLAN");
                }

                else if (module[i].equals("BackoutPlan")) {
                    result = backOutPlan.get("BACKOUTPLAN");
                }
                
                // String.valueOf turns a missing section into the four-character text "null", and
                // that text is what gets copied.
                String desc = String.valueOf(result);
                String modified_desc = getModifiedDesc(desc, module[i].toUpperCase(), changeId, oldChangeId);
                // A shorter result than the input is taken as inline images having been stripped,
                // so the section is marked "Inline image Failure". Equal or longer output counts
                // as "Success".
                if (modified_desc.length() < desc.length()) {
                    errorMap.put(module[i].toUpperCase(), "Inline image Failure");
                } else {
                    errorMap.put(module[i].toUpperCase(), "Success");
                }
                resultMap.put(module[i].toUpperCase(), modified_desc);

            }
            cmQUtil.copyChangeAnalysisValue(changeId, resultMap, errorMap);
            // Downtime is copied only after the analysis values have been saved, and a failure in
            // either step is rethrown.
            copyDownTimeDetails(changeFormObject, changeId, oldChangeId);
        }

        catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying planning stage" + e);
            throw e;
        }
    }
    
    public HashMap getSubmissionStageValues(SubmissionForm submissionFormObject, Long changeId, ArrayList udfDetails,Hashtable availableReq) throws Exception {
        try {
             Long changeTypeId = null;
               Map changeTypeMap = null;
               Long rfcId = null;
               Map reasonForChangeMap = null;
               Long riskID = null;
               Map riskMap = null;
               Long priorityID = null;
               Map priorityMap = null;
               Long impactID = null;
               Map impactMap = null;
               Long urgencyID = null;
               Map urgencyMap = null;
               Long groupId = null;
               Long wfId = null;
               Map workFlowMap = null;
               logger.log(Level.FINE, "In submissionstagevalues for changeId" + changeId);
               HashMap values = new HashMap();
               values.put("TITLE", submissionFormObject.getTitle());
               if (submissionFormObject.getFullDescription() != null) {
                   values.put("FULL_DESCRIPTION", submissionFormObject.getFullDescription());
               }
               changeTypeId = submissionFormObject.getChangeTypeId();
               changeTypeMap = cmQUtil.getActiveChangeTypeDefinition(null);
               // Each lookup value (type, reason, risk, priority, impact, urgency) is copied only
               // if it is still in its active definition map. Inactive values are logged and left
               // out, so the new change takes whatever default addChange applies.
               if (changeTypeId != null && !changeTypeMap.isEmpty() && changeTypeMap.keySet().contains(changeTypeId)) {
                   values.put("CHANGETYPEID", String.valueOf(changeTypeId));
               } else if (changeTypeId != null) {
                   logger.log(Level.INFO, "Change type value is set for not further usage,hence it is not copied ");
               }
               rfcId = submissionFormObject.getRfcId();
               reasonForChangeMap = cmQUtil.getActiveReasonForChangeDetails(null);
               if (rfcId != null && !reasonForChangeMap.isEmpty() && reasonForChangeMap.keySet().contains(rfcId)) {
                   values.put("REASONFORCHANGEID", String.valueOf(rfcId));
               } else if (rfcId != null) {
                   logger.log(Level.INFO, " Reason for change value is set for not further usage,hence it is not copied ");
               }
               riskID = submissionFormObject.getRiskId();
               riskMap = cmQUtil.getActiveRiskDetails(null);
               if (riskID != null && !riskMap.isEmpty() && riskMap.keySet().contains(riskID)) {
                   values.put("RISKID", String.valueOf(riskID));
               } else if (riskID != null) {
                   logger.log(Level.INFO, " Risk value which is set for not further usage,hence it is not copied ");
               }
               priorityID = submissionFormObject.getPriorityId();
               priorityMap = WorkOrderUtil.getInstance().priorityDefinition(null);
               if (priorityID != null && !priorityMap.isEmpty() && priorityMap.keySet().contains(priorityID)) {
                   values.put("PRIORITYID", String.valueOf(priorityID));
               } else if (priorityID != null) {
                   logger.log(Level.INFO, "Priority value : "+ SDUtil.getPriorityName(priorityID, null) +" which is set for not further usage,hence it is not copied ");
               }
               impactID = submissionFormObject.getImpactId();
               impactMap = SDUtil.impactDefinition(null);
               if (impactID != null && !impactMap.isEmpty() && impactMap.keySet().contains(impactID)) {
                   values.put("IMPACTID", String.valueOf(impactID));
               } else if (impactID != null) {
                   logger.log(Level.INFO, "Impact value : "+SDUtil.getImpactName(impactID, null)+" which is set for not further usage,hence it is not copied ");
               }
               urgencyID = submissionFormObject.getUrgencyId();
               urgencyMap = SDUtil.urgencyDefinition(null);
               if (urgencyID != null && !urgencyMap.isEmpty() && urgencyMap.keySet().contains(urgencyID)) {
                   values.put("URGENCYID", String.valueOf(urgencyID));
               } else if (urgencyID != null) {
                   logger.log(Level.INFO, "Urgency value : "+SDUtil.getUrgencyName(urgencyID, null)+" which is set for not further usage,hence it is not copied ");
               }
               copyCSIValues(submissionFormObject, values);
               copyAssetServices(submissionFormObject, values);
               Long siteId = submissionFormObject.getSiteId();
               AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
               // Site is copied only if still valid, and a rejected site also blocks the group
               // below.
               if (siteId != null) {
                   Boolean isvalid = sdpBridge.isValidSite(siteId);
                   if (isvalid) {
                       values.put("SITEID", String.valueOf(siteId));
                   } else {
                       logger.log(Level.INFO, " Site value "+SDUtil.getSiteName(siteId, null)+" which is set for not further usage,hence  not copied ");
                   }
               }
               groupId = submissionFormObject.getGroupId();
               // Group is copied only when the change has no site, or its site was accepted above.
               // isSGRelated may therefore be called with a null site.
               if (groupId != null && ((siteId != null && values.containsKey("SITEID")) || siteId == null)) {
                   Boolean isSGrelated = sdpBridge.isSGRelated(siteId, groupId);
                   if (isSGrelated) {
                       values.put("GROUPID", String.valueOf(groupId));
                   } else {
                       logger.log(Level.INFO, " Group value "+ QueueUtil.getInstance().getQueueName(groupId, null)+"which is set for not further usage,hence  not copied ");
                   }
               }
               copyBasicRoles(submissionFormObject, values,availableReq);
               copyAdditionalFields(submissionFormObject, values, udfDetails);
               // A copy always restarts in the Submission stage with the Requested status,
               // whatever stage the source was in.
               values.put("WFSTATUSID", String.valueOf(ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Submission"), "Requested")));
               values.put("WFSTAGEID", String.valueOf(ChangeAdminUtil.getInstance().getStageId("Submission")));
               try{
            	   Locale locale = ResourcesUtil.getInstance().getLocale(serviceDeskUtil.getUserId());
               	SDResourceBundle bnd = new SDResourceBundle(locale);
               	values.put("STATUSCOMMENTS", bnd.getString("sdp.change.copy.statuscomments"));
               }catch(Exception e){
            	   logger.log(Level.INFO, "Exception while fetching resourcebundle "+e);
            	   values.put("STATUSCOMMENTS", "Error while fetching default statuscomments.kindly update it");
               }
               
               // Always present; a null template id becomes the text "null".
               values.put("TEMPLATEID", String.valueOf(submissionFormObject.getTemplateId()));
               wfId = submissionFormObject.getWorkflowId();
               workFlowMap = cmQUtil.getActiveWorkflows(null);
               // Workflow is copied only if still active; otherwise WFID is absent.
               if (wfId != null && workFlowMap != null && workFlowMap.containsKey(wfId)) {
                   values.put("WFID", String.valueOf(wfId));
               }
               // Stored as a Long, unlike the other values, which are all strings.
               values.put("OLDCHANGEID", changeId);
            return values;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in change management"+e);
            e.printStackTrace();
            throw e;
        }
    }
    
}
