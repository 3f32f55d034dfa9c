package com.calvodex.servicedesk.change.db;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.form.ApprovalForm;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.ReviewForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMQueryUtil 
{

    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());

    private ResourcesUtil rUtil = null;

    /**
     * Creating ChangeForm object holding the submission, planning, review, approval,
     * implementation and closure details of the given change.
     */
    public ChangeForm getChangeForm(Long changeId, Long userId) throws RemoteException, DataAccessException, Exception {
        try {
            logger.log(Level.INFO, "In getchangeform for change" + changeId + " for user " + userId);
            ChangeForm changeFormObject = new ChangeForm();
            SubmissionForm submissionFormObject = new SubmissionForm();
            PlanningForm planningFormObject = new PlanningForm();
            ApprovalForm approvalFormObject = new ApprovalForm();
            ImplementationForm implementationFormObject = new ImplementationForm();
            ReviewForm reviewFormObject = new ReviewForm();
            ArrayList<Long> assetList = new ArrayList<Long>();
            ArrayList<Long> serviceList = new ArrayList<Long>();
            HashMap attachmentDetails = new HashMap();
            HashMap<String, Long> basicRolesMap = new HashMap();
            JSONObject changeRolesMap = new JSONObject();
            HashMap additionalFields = new HashMap();
            DataObject changeOb = getChangeDOWithSiteRule(String.valueOf(changeId));
            // An empty result means the change is missing or is filtered out by the site rule.
            if (changeOb.isEmpty()) {
                throw new Exception("Change does not exists");
            }
            Row changeRow = changeOb.getRow("ChangeDetails");
            Row descRow = changeOb.getRow("ChangeToDescription");

            // This assumes a ChangeToDescription row is always present; a null row throws here.
            submissionFormObject.setFullDescription((String) descRow.get("FULL_DESCRIPTION"));
            submissionFormObject.setTitle((String) changeRow.get("TITLE"));
            submissionFormObject.setTemplateId((Long) changeRow.get("TEMPLATEID"));
            if (changeRow.get("WFID") != null) {
                submissionFormObject.setWorkflowId((Long) changeRow.get("WFID"));
            }
            if (changeRow.get("PRIORITYID") != null) {
                submissionFormObject.setPriorityId((Long) changeRow.get("PRIORITYID"));
            }
            if (changeRow.get("SUBCATEGORYID") != null) {
                submissionFormObject.setSubCategoryId((Long) changeRow.get("SUBCATEGORYID"));
            }
            if (changeRow.get("CHANGETYPEID") != null) {
                submissionFormObject.setChangeTypeId((Long) changeRow.get("CHANGETYPEID"));
            }
            if (changeRow.get("CATEGORYID") != null) {
                submissionFormObject.setCategoryId((Long) changeRow.get("CATEGORYID"));
            }
            if (changeRow.get("IMPACTID") != null) {
                submissionFormObject.setImpactId((Long) changeRow.get("IMPACTID"));
            }
            if (changeRow.get("ITEMID") != null) {
                submissionFormObject.setItemId((Long) changeRow.get("ITEMID"));
            }
            if (changeRow.get("RISKID") != null) {
                submissionFormObject.setRiskId((Long) changeRow.get("RISKID"));
            }
            if (changeRow.get("REASONFORCHANGEID") != null) {
                submissionFormObject.setRfcId((Long) changeRow.get("REASONFORCHANGEID"));
            }
            if (changeRow.get("URGENCYID") != null) {
                submissionFormObject.setUrgencyId((Long) changeRow.get("URGENCYID"));
            }
            if (changeRow.get("CREATEDTIME") != null) {
                submissionFormObject.setCreatedTime((Long) changeRow.get("CREATEDTIME"));
            }
            if (changeRow.get("COMPLETEDTIME") != null) {
                submissionFormObject.setCompletedTime((Long) changeRow.get("COMPLETEDTIME"));
            }
            if (changeRow.get("SCHEDULEDENDTIME") != null) {
                submissionFormObject.setScheduledEndTime((Long) changeRow.get("SCHEDULEDENDTIME"));
            }
            if (changeRow.get("SCHEDULEDSTARTTIME") != null) {
                submissionFormObject.setScheduledStartTime((Long) changeRow.get("SCHEDULEDSTARTTIME"));
            }
            if (changeRow.get("SITEID") != null) {
                submissionFormObject.setSiteId((Long) changeRow.get("SITEID"));
            }
	    if (changeRow.get("GROUPID") != null) {
                submissionFormObject.setGroupId((Long) changeRow.get("GROUPID"));
            }           
	    Iterator serIter = changeOb.getRows("ChangeToService");
            while (serIter.hasNext()) {
                Row serRow = (Row) serIter.next();
                serviceList.add((Long) serRow.get("SERVICEID"));
            }
            CMDBUtil cmdbUtil = CMDBUtil.getInstance();
            Iterator assIter = changeOb.getRows("ChangeToCI");
            while (assIter.hasNext()) {
                Row assRow = (Row) assIter.next();
                Long ciid = (Long) assRow.get("CIID");
                assetList.add(ciid);
            }
            // With no linked CIs or services the setters are skipped, so the form keeps its own
            // default rather than an empty list.
            if (assetList.size() > 0) {
                submissionFormObject.setAssetId(assetList);
            }
            if (serviceList.size() > 0) {
                submissionFormObject.setServiceId(serviceList);
            }
            logger.log(Level.FINE, "getchangeform()  The service list's size: " + serviceList.size());


            if (changeRow.get("INITIATORID") != null) {
                basicRolesMap.put("INITIATORID", (Long) changeRow.get("INITIATORID"));
                submissionFormObject.setReqName(ServiceDeskUtil.getInstance().getUserName((Long) changeRow.get("INITIATORID")));
            }
            if (changeRow.get("TECHNICIANID") != null) {
                basicRolesMap.put("TECHNICIANID", (Long) changeRow.get("TECHNICIANID"));
            }
            if (changeRow.get("CHANGEMANAGERID") != null) {
                basicRolesMap.put("CHANGEMANAGERID", (Long) changeRow.get("CHANGEMANAGERID"));
            }
            // Basic roles are attached only when at least one of initiator, technician or change
            // manager is set.
            if (basicRolesMap.size() > 0) {
                submissionFormObject.setBasicRolesDetail(basicRolesMap);
            }

            changeRolesMap = getRolesDetail(changeId);
            submissionFormObject.setChangeRolesDetail(changeRolesMap);

            // getting additional field information
            additionalFields = getAddtionalFieldDetails(changeOb, (Long) changeRow.get("TEMPLATEID"), userId);
            submissionFormObject.setAdditional_fields(additionalFields);

            // all the submission form informations gathered put it into changeform object
            changeFormObject.setSubmissionForm(submissionFormObject);

            // getting planning ,review  stage informations

            DataObject planningObject = ChangeManagementUtil.getInstance().getChangeResolutionDetailsFromThreadLocal(changeId);
            Map planningReviewStageDetails = getCopyChangePlanningStage(changeId, planningObject);
            attachmentDetails = getCopyChangeAttachments(planningObject);

            // getCopyChangeAttachments always returns all six module keys, even with empty lists,
            // so every branch below runs once. The planning texts are set only inside this loop,
            // so dropping a module from its array also drops that plan text.
            Iterator attachIterator = attachmentDetails.keySet().iterator();
            while (attachIterator.hasNext()) {
                String module = (String) attachIterator.next();
                if (module.equals("GENERAL")) {
                    submissionFormObject.setSubmissionAttachmentDetails((ArrayList) attachmentDetails.get(module));
                } else if(module.equals("IMPACTDESC")) {
                    planningFormObject.setImpactdescAttachmentDetails((ArrayList) attachmentDetails.get(module));
                    planningFormObject.setImpactDesc((Map)planningReviewStageDetails.get(module));
                }else if (module.equals("BACKOUTPLAN")) {
                    planningFormObject.setBackoutAttachmentDetails((ArrayList) attachmentDetails.get(module));
                    planningFormObject.setBackoutPlan((Map)planningReviewStageDetails.get(module));
                }else if (module.equals("ROLLOUTPLAN")) {
                    planningFormObject.setRolloutAttachmentDetails((ArrayList) attachmentDetails.get(module));
                    planningFormObject.setRolloutPlan((Map)planningReviewStageDetails.get(module));
                }else if (module.equals("CHECKLIST")) {
                    planningFormObject.setChecklistAttachmentDetails((ArrayList) attachmentDetails.get(module));
                    planningFormObject.setChecklist((Map)planningReviewStageDetails.get(module));
                }else if (module.equals("REVIEW")){
                    reviewFormObject.setReviewAttachments((ArrayList) attachmentDetails.get(module));
                    reviewFormObject.setReviewContent((Map)planningReviewStageDetails.get(module));
                }
            }
            //downtime details
            Map downTimeDetails = getDownTimeDetails(changeId,userId);
            planningFormObject.setDowntimeDetails(downTimeDetails);
            // all the planning stage informations gathered put it into changeform object
            changeFormObject.setPlanningForm(planningFormObject);
            changeFormObject.setReviewFormObject(reviewFormObject);
            // approval stage
            ArrayList CABUsers = getChangeCABAsList(changeId);
            JSONObject cabInfo = getCABUsersDetails(changeId);
            approvalFormObject.setCABUsersList(CABUsers);
            approvalFormObject.setCabInfo(cabInfo);
            changeFormObject.setApprovalFormObject(approvalFormObject);

            // Implementation and closure details are written last onto the same form object, after
            // the submission, planning, review and approval parts are set.
            setImplementationForm(changeId,changeFormObject);

            setChangeClosureDetails(changeId, changeFormObject);

            return changeFormObject;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while creating changeform object" + e);
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Getting the non-null additional field values of the change (except CHANGEID) to store into changeform
     */
    private HashMap getAddtionalFieldDetails(DataObject changeOb, Long template, Long userId) throws Exception {
        try {
            logger.log(Level.INFO, "In form creation for additionalfields :template" + template);
            HashMap additionalFields = new HashMap();
            // Every change is expected to have a Change_Fields row; a null row throws on
            // getColumns.
            Row additional_fields = changeOb.getRow("Change_Fields");
            List additionalFieldName = additional_fields.getColumns();
            Iterator iter = additionalFieldName.iterator();
            while (iter.hasNext()) {
                String rowName = (String) iter.next();
                // CHANGEID is the row key, not an additional field, and null values are dropped so
                // unset fields do not appear in the map.
                if (rowName.equals("CHANGEID")) {
                    continue;
                }
                Object val = additional_fields.get(rowName);
                if (val != null) {
                    additionalFields.put(rowName, val);
                }
            }
            return additionalFields;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting additionalfields for changeform object" + e);
            throw e;
        }
    }

    /**
     * Getting CABUsers list into ArrayList format from change currently setted CAB users
     */
    private ArrayList getChangeCABAsList(Long changeId) throws Exception {
        try {
            logger.log(Level.FINE, "In getchangecabaslist for changeform" + changeId);
            DataObject currentList = getChangeCAB(changeId);
            Iterator<Row> users = currentList.getRows("ChangeToCAB");
            ArrayList<String> list = new ArrayList<String>();
            while (users.hasNext()) {
                Row row = users.next();
                // User ids are stored as strings, not Longs.
                list.add(row.get("USERID").toString());
            }
            return list;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting CABUsers list for changeform object" + e);
            throw e;
        }
    }

    /**
     * getting planing stage and downtime details of the given change id
     */
    private Map getCopyChangePlanningStage(Long changeId, DataObject planningObject) throws Exception {
        try {
            logger.log(Level.FINE, "In planning stage of change form object" + changeId);
            Map planningStageDetails = new HashMap();
            Criteria cri = new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), changeId, 0);
            // The resolution row for this change must be present in planningObject. A null row
            // fails on the first get below.
            Row planningRow = planningObject.getRow("ChangeResolution", cri);
            Map impactDetailsMap = new HashMap();
            impactDetailsMap.put("IMPACTDESC", planningRow.get("IMPACTDESC"));
            impactDetailsMap.put("IMPACTDESC_BY", planningRow.get("IMPACTDESC_BY"));
            impactDetailsMap.put("IMPACTDESC_ON", planningRow.get("IMPACTDESC_ON"));
            planningStageDetails.put("IMPACTDESC", impactDetailsMap);


            Map checkListDetailsMap = new HashMap();
            checkListDetailsMap.put("CHECKLIST", planningRow.get("CHECKLIST"));
            checkListDetailsMap.put("CHECKLIST_BY", planningRow.get("CHECKLIST_BY"));
            checkListDetailsMap.put("CHECKLIST_ON", planningRow.get("CHECKLIST_ON"));
            planningStageDetails.put("CHECKLIST", checkListDetailsMap);

            Map backOutPlanDetailsMap = new HashMap();
            backOutPlanDetailsMap.put("BACKOUTPLAN", planningRow.get("BACKOUTPLAN"));
            backOutPlanDetailsMap.put("BACKOUTPLAN_BY", planningRow.get("BACKOUTPLAN_BY"));
            backOutPlanDetailsMap.put("BACKOUTPLAN_ON", planningRow.get("BACKOUTPLAN_ON"));
            planningStageDetails.put("BACKOUTPLAN", backOutPlanDetailsMap);

            Map rollOutPlanDetailsMap = new HashMap();
            rollOutPlanDetailsMap.put("ROLLOUTPLAN", planningRow.get("ROLLOUTPLAN"));
            rollOutPlanDetailsMap.put("ROLLOUTPLAN_BY", planningRow.get("ROLLOUTPLAN_BY"));
            rollOutPlanDetailsMap.put("ROLLOUTPLAN_ON", planningRow.get("ROLLOUTPLAN_ON"));
            planningStageDetails.put("ROLLOUTPLAN", rollOutPlanDetailsMap);
            
            // This downtime lookup uses the session user, not the caller's userId. getChangeForm
            // never reads the DOWNTIME entry; it loads downtime again itself.
            Map downTimeMap = getDownTimeDetails(changeId, ServiceDeskUtil.getInstance().getUserId() );
            planningStageDetails.put("DOWNTIME", downTimeMap);
            
            return planningStageDetails;
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while getting planning details for change form object" + e);
            throw e;
        }
    }

    /**
     * getting attachment details, grouped by module, from corresponding change planning details
     */
    private HashMap getCopyChangeAttachments(DataObject attachObject) throws Exception {
        try {
            HashMap attachmentDetails = new HashMap();
            logger.log(Level.FINE, "In getting attachments of changeform object ,corresponding attachment object : " + attachObject);

            // The order of this array decides the insertion order only. Each module gets its own
            // list, empty when no attachment matches.
            String[] moduleArray = {"GENERAL", "IMPACTDESC", "ROLLOUTPLAN", "BACKOUTPLAN", "CHECKLIST","REVIEW"};
            for (int i = 0; i < moduleArray.length; i++) {
                Criteria cri = new Criteria(Column.getColumn("ChangeFileAttachment", "MODULE"), moduleArray[i], 0);
                Iterator attachments = attachObject.getRows("ChangeFileAttachment", cri);
                List attachList = new ArrayList();
                while (attachments.hasNext()) {
                    HashMap attachmentMap = new HashMap();
                    Row attRow = (Row) attachments.next();
                    String desc = (String) attRow.get("TITLE");
                    Long attId = (Long) attRow.get("ATTACHMENTID");
                    // Unboxing into a primitive throws NullPointerException when ATTACHED_BY is
                    // null. The same applies to ATTACHMENTSIZE below.
                    long userId = (Long) attRow.get("ATTACHED_BY");
                    String module = (String) attRow.get("MODULE");
                    // Module labels map "GENERAL" to "Change" and every other module to "Change_"
                    // plus its name, for example "Change_ROLLOUTPLAN".
                    if (module.equals("GENERAL")) {
                        module = "Change";
                    } else {
                        module = "Change_" + module;
                    }
                    Criteria cr = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attId, 0);
                    // Each attachment must have a matching SDeskAttachment row in the same
                    // DataObject. Otherwise dets is null and the next line throws.
                    Row dets = attachObject.getRow("SDeskAttachment", cr);
                    String name = (String) dets.get("ATTACHMENTNAME");
                    String key = (String) dets.get("ATTACHMENTKEY");
                    long size = (Long) dets.get("ATTACHMENTSIZE");
                    String attachPath = (String) dets.get("ATTACHMENTPATH");
                    String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
                    // The pattern is a regex: a literal dot followed by any one character, and
                    // only its first match is replaced by the attachment home. For example,
                    // "../files/a.txt" with home "/sd/att" becomes "/sd/att/files/a.txt".
                    // quoteReplacement keeps backslashes and '$' in the home path from being read
                    // as group references.
                    attachPath = attachPath.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));
                    long entryTime = System.currentTimeMillis();

                    attachmentMap.put("attach_size", size);
                    attachmentMap.put("attach_id", attId);
                    attachmentMap.put("attach_key", key);
                    attachmentMap.put("attach_userId", userId);
                    attachmentMap.put("attach_description", desc);
                    attachmentMap.put("attach_path", attachPath);
                    attachmentMap.put("attach_module", module);
                    attachmentMap.put("attach_name", name);
                    attachList.add(attachmentMap);
                }
                attachmentDetails.put(moduleArray[i], attachList);
            }
            return attachmentDetails;
        } catch (Exception e) {
            logger.log(Level.FINE, "exception while getting attachment details for change" + e);
            throw e;
        }
    }

    public JSONObject getRolesDetail(Long changeId) throws Exception {
        try 
        {
            HashMap<Long,ArrayList> existingMap = new HashMap();
            logger.log(Level.FINE, "In getRolesdetail of Change Form" + changeId);
            HashMap<Long,ArrayList> rolesMap = getGivenChangeRoles(changeId);
            ReadOnlyMap<Long, String> roleVsNameMap = getActiveChange_RolesMap(null);
            Set rolesSet = rolesMap.keySet(); 
            Iterator roleIdIterator =rolesSet.iterator();
            JSONObject roleidnamemapping = new JSONObject();
            while(roleIdIterator.hasNext())
            {
                JSONObject rolenameusermapping = new JSONObject();
                JSONObject usermapping = null;
                Long key = (Long)roleIdIterator.next();
                // Role ids with no entry in the active roles map are left out of the result.
                if(roleVsNameMap.containsKey(key))
                {
                    ListIterator valueIterator = rolesMap.get(key).listIterator();
                    ArrayList usersList = new ArrayList();
                    JSONArray userarray = new JSONArray();
                    while(valueIterator.hasNext())
                    {
                        usermapping = new JSONObject();
                        String v = String.valueOf(valueIterator.next());
                        String[] userId = v.split(",");
                        // Each role entry's string form must hold exactly one comma with a single
                        // wrapper character at each end. For example, "[5,Ann]" yields the key "5"
                        // and the value "Ann". An entry without a comma throws
                        // ArrayIndexOutOfBoundsException, and an extra comma cuts the value short.
                        usermapping.put(userId[0].substring(1), userId[1].substring(0,userId[1].length()-1));
                        userarray.put(usermapping);
                        usersList.add(usermapping);
                    }
                    String roleName = (String)roleVsNameMap.get(key);
                    rolenameusermapping.put(roleName,userarray);
                    // Resulting shape: {"<roleId>": {"<roleName>": [{first part: second part},
                    // ...]}}.
                    roleidnamemapping.put(String.valueOf(key),rolenameusermapping);
                }
            }
            return roleidnamemapping;
        } catch (Exception e) {
            throw e;
        }
    }
    public void copyChangeRoles(HashMap roleidVsUsers,Long changeId) throws RemoteException, DataAccessException, Exception 
    {
        try {
            DataObject newDO = rUtil.constructDataObject();
            Iterator itr = roleidVsUsers.keySet().iterator();
            HashMap configuredUsers = new HashMap();
            while(itr.hasNext())
            {                                      
                ArrayList userList = new ArrayList();
                Long roleId = (Long)itr.next();
                // Values must be String arrays; any other type throws ClassCastException. A role
                // with a null array is skipped and left out of the notification map.
                String[] users = (String[]) roleidVsUsers.get(roleId);
                if(users != null){
                for(int ix=0;ix<users.length;ix++){
                // Each user entry must parse as a long, or NumberFormatException aborts the copy
                // before anything is stored.
                Long userID = new Long(users[ix]);
                Row newUser = new Row("ChangeRoleUserMapping");
                newUser.set("CHANGEID", changeId);
                newUser.set("USERID", userID);
                newUser.set("ROLEID", roleId);
                newDO.addRow(newUser);
                userList.add(userID);
                }
                configuredUsers.put(roleId,userList);
             }
            }
            // All mapping rows are stored in one add after the loop. Roles are notified only after
            // that add succeeds, so a failed store sends no notifications.
            rUtil.add(newDO);
            ChangeManagementUtil.getInstance().notifyRoles(configuredUsers,changeId);
        } catch (Exception e) {
            throw e;
        }
        
    }
    public ArrayList getTaskAssociatedToChange(Long changeId) throws Exception
    {
        try
        {
            SelectQueryImpl taskList = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
            taskList.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChangeToTaskDetails", "CHANGEID"), new Long(changeId.longValue()), 0);
                        
            taskList.setCriteria(crit);
            DataObject taskObject = DataAccessUtil.getInstance().get(taskList);
            Iterator iter = taskObject.getRows("ChangeToTaskDetails");
            ArrayList taskIDList = new ArrayList();
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                Long taskId = (Long)row.get("TASKID");
                // Details are fetched one task at a time, and the list holds TaskDetailsForm
                // objects, not task ids. A change with no tasks returns an empty list.
                TaskDetailsForm changeToTaskForm = TaskUtils.getInstance().getTaskDetails(taskId);
                taskIDList.add(changeToTaskForm);
            }
            return taskIDList;
        }
        catch(Exception e)
        {
            throw e;
        }
    }
}
