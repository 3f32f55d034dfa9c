package com.adventnet.servicedesk.change;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.FileGenerator;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ReplicationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.change.form.SubmissionForm;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies a change's fields, attachments and tasks into a new change. The static helpers start as
 * null and are used without checks, so they must be assigned before these methods run.
 */
public class ChangeManagementUtil {
    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    public static ServiceDeskUtil serviceDeskUtil = null; 
    public static HdServiceDeskUtil hdUtil = null; 
    public static CMQueryUtil cmQUtil = null;
    public static CMCrossQueryUtil cmCQUtil = null;

     /**
      * Copies role holders into values only while they are still valid. When values holds GROUPID,
      * the technician must be related to the group; otherwise the technician must belong to the
      * site. With neither a site nor a group, only a technician whose sites include 0 is copied.
      * The change manager must still hold the change manager role. Any other role is copied only
      * when its id is a key of availableReq. Values are stored as strings.
      */
     private void copyBasicRoles(SubmissionForm submissionFormObject, HashMap values, Hashtable availableReq) throws Exception {
        Long groupId = submissionFormObject.getGroupId();
        Long siteId = submissionFormObject.getSiteId();
        AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
        Map<String, Long> roles = null;
        if (submissionFormObject.getBasicRolesDetail() != null) {
            roles = submissionFormObject.getBasicRolesDetail();
            Iterator roleIterator = roles.keySet().iterator();
            while (roleIterator.hasNext()) {
                String key = (String) roleIterator.next();
                Long id = roles.get(key);
                // The site lookup runs for every role key, not only TECHNICIANID.
                Map techSites = HdServiceDeskUtil.getInstance().getUserSites(id);
                if (key.equals("TECHNICIANID") && id != null) {
                    if (values.containsKey("GROUPID")) {
                        if (groupId != null && sdpBridge.isGTRelated(groupId, id)) {
                            values.put(key, String.valueOf(roles.get(key)));
                        }
                    } else if (siteId != null && (techSites != null && techSites.containsKey(siteId))) {
                        values.put(key, String.valueOf(roles.get(key)));
                    }
                    else if (siteId==null&&availableReq.containsKey(key)){
                        values.put(key, String.valueOf(roles.get(key)));
                    }
                    else if (siteId==null&&groupId==null){
                        if (techSites.containsKey(0L)){
                            values.put(key, String.valueOf(roles.get(key)));
                        }
                        logger.log(Level.INFO," Technician value "+serviceDeskUtil.getUserName(id)+" which is set for not further usage,hence  not copied ");
                    }
                } else if (key.equals("CHANGEMANAGERID") && id != null) {
                    LinkedHashMap cmHash = hdUtil.getUsersforRole(cmCQUtil.getSDCMRoleID(), null);
                    if (cmHash != null && cmHash.containsKey(id)) {
                        values.put(key, String.valueOf(roles.get(key)));
                    }
                    else
                     {
                       logger.log(Level.INFO," Change Manager value "+serviceDeskUtil.getUserName(id)+" which is set for not further usage,hence  not copied ");
                     }
                     }
                   else {
                        if (id != null && availableReq.keySet().contains(id)) {
                            values.put(key, String.valueOf(roles.get(key)));
                        }
                        else
                        {
                           logger.log(Level.INFO," Requester value "+serviceDeskUtil.getUserName(id)+"which is set for not further usage,hence  not copied ");
                        }
                    }
            }
        }
        // reqName is always set, and is empty when no initiator was copied.
        if (values.containsKey("INITIATORID") && submissionFormObject.getReqName() != null) {
            values.put("reqName", String.valueOf(submissionFormObject.getReqName()));
        } else {
            values.put("reqName", "");
        }
    }
    /**
     * ASSETID and SERVICEID are stored as String arrays, not single strings. Assets are copied as
     * given. Services are kept only while they remain in the service definitions: [5, 9] with only
     * 5 defined gives {"5"}, and with none defined gives an empty array.
     */
    private void copyAssetServices(SubmissionForm submissionFormObject, HashMap values) throws Exception{
        if (submissionFormObject.getAssetId() != null) {
            String[] elements = new String[submissionFormObject.getAssetId().size()];
            Collection<Long> assetsList = submissionFormObject.getAssetId();
            Object[] asset = assetsList.toArray();
            for (int index = 0; index < submissionFormObject.getAssetId().size(); index++){
                elements[index] = String.valueOf(asset[index]);
            }
            values.put("ASSETID", elements);
        }
        if(submissionFormObject.getServiceId() != null){
            ArrayList<String> elementList = new ArrayList<String>();
            Collection<Long> servicesList = submissionFormObject.getServiceId();
            Object[] services = servicesList.toArray();
            Map serviceMap = SDUtil.serviceDefinition();
            for (int index = 0; index < submissionFormObject.getServiceId().size(); index++){
                Long serviceId = (Long)services[index];
                if(serviceMap.keySet().contains(serviceId)){
                elementList.add(String.valueOf(services[index]));
                }
                else{
                    logger.log(Level.INFO," ServicesAffected has a value which is set for not further usage,hence  not copied "); 
                }
            }
            String[] elements = new String[elementList.size()];
            elementList.toArray(elements);
            values.put("SERVICEID", elements);
        
        }
    }
    /**
     * @method copyAdditionalFields
     * @param submissionFormObject
     * @param values
     * @throws Exception
     * to copy additional fields in change
     */
    private void copyAdditionalFields(SubmissionForm submissionFormObject, HashMap values, List udf_Fields)throws Exception{
        Object fieldValue;
        Map additionalFields = submissionFormObject.getAdditional_fields();
        Set additionalset = additionalFields.keySet();
        for (Iterator keyIterator = additionalset.iterator(); keyIterator.hasNext();) {
            String fieldName = String.valueOf(keyIterator.next());
            fieldValue = additionalFields.get(fieldName);
            if (!fieldName.startsWith("UDF_DATE") && (fieldValue != null)) {
                if (fieldName.startsWith("UDF_CHAR")) {
                    for (Iterator iterator1 = udf_Fields.iterator(); iterator1.hasNext();) {
                        FieldDetail fd = (FieldDetail) iterator1.next();
                        if(fd.getName().equals(fieldName) && fd.getType().equals("Pick List")){
                            List allowedValues = (List) fd.getAllowedValues();
                            if(allowedValues.contains(fieldValue)){
                               values.put(fieldName, String.valueOf(fieldValue)); 
                               break;
                            }
                            else
                            {
                               logger.log(Level.INFO," Additional Field Value "+fieldValue+" is set for not further usage,hence not copied "); 
                            }
                        }
                        else if (fd.getName().equals(fieldName)){
                            values.put(fieldName, String.valueOf(fieldValue));
                            break;
                        }
                    }

                }
                else{
                        values.put(fieldName, String.valueOf(fieldValue));
                }
            }
        }

    }
    
    /**
     * @method copyCSIValues 
     * @param submissionFormObject
     * @param values
     * @throws Exception
     * to copy category, subcategory, and item details in change
     */
    private void copyCSIValues(SubmissionForm submissionFormObject, HashMap values)throws Exception{

        Long categoryID = submissionFormObject.getCategoryID();
        Long subCategoryID = submissionFormObject.getSubCategoryId();
        Long itemID = submissionFormObject.getItemId();
        AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
        Boolean isvalidCat = sdpBridge.isValidCategory(categoryID);
        if (categoryID != null && isvalidCat) {
            values.put("CATEGORYID", String.valueOf(categoryID));
            if (subCategoryID != null) {
                Boolean isCS = sdpBridge.isCSAssociated(categoryID, subCategoryID);
                if (isCS) {
                    values.put("SUBCATEGORYID", String.valueOf(subCategoryID));
                    if (itemID != null) {
                        Boolean isSI = sdpBridge.isSIAssociated(subCategoryID, itemID);
                            if (isSI) {
                                values.put("ITEMID", String.valueOf(itemID));
                            }
                            else
                            {
                               logger.log(Level.INFO,"Item :"+SDUtil.getItemName(itemID, null)+ " which are set for not further usage,hence  not copied ");
                            }
                    }
                } else if (subCategoryID != null) {
                    logger.log(Level.INFO,"Sub category value : "+ SDUtil.getSubCategoryName(subCategoryID, null)+" which are set for not further usage,hence  not copied ");
                }
            }
        } else if (categoryID != null) {
            logger.log(Level.INFO,"Category value : "+ SDUtil.getCategoryName(categoryID, null)+" which is  set for not further usage,hence  not copied ");
        }

    }


    public String getModifiedDesc(String description, String moduleName, Long changeID, Long oldChangeId) throws Exception {
        try {
            boolean error = false;
            String modDesc = null;
            if (description != null) {
                String[] descriptionParts = description.split("<img");
                String inline_image = null;
                modDesc = description;
                // Splitting on "<img" leaves the text before the first image at index 0, so the
                // loop starts at 1. Each later part begins inside one img tag.
                for (int i = 1; i < descriptionParts.length; i++) {
                    // This is the offset just after the opening quote of src, because "src= " has
                    // the same length (5) as the searched "src=\"". The src value ends at "\" />"
                    // or, failing that, at "\">".
                    int srcPosition = descriptionParts[i].indexOf("src=\"") + "src= ".length();
                    int endPosition = descriptionParts[i].indexOf("\" />");
                    if (endPosition == -1) {
                        endPosition = descriptionParts[i].indexOf("\">");
                    }
                    String srcPath = descriptionParts[i].substring(srcPosition, endPosition);
                    String destPath = new String();
                    String attachmentPathHome = serviceDeskUtil.getServerHomeDir();
                    if (!moduleName.equals("Change")) {
                        int moduleIndex = srcPath.indexOf(moduleName);
                        // Keeps the path after "<moduleName>/". For example, srcPath
                        // "inlineimages/Problem/12/a.png" with module "Problem" gives "12/a.png",
                        // which is copied under .../Change/<changeID>/PROBLEM.
                        inline_image = srcPath.substring(moduleIndex + 1 + moduleName.length());
                        destPath = attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + changeID + File.separator + moduleName.toUpperCase();
                    } else {
                        int length = srcPath.indexOf(String.valueOf(oldChangeId));
                        // Keeps the path after "<oldChangeId>/". For example, ".../Change/7/a.png"
                        // with old id 7 gives "a.png", which is copied straight into the new
                        // change's folder. The first occurrence of the id's digits in the path is
                        // the one used.
                        inline_image = srcPath.substring(length + (String.valueOf(oldChangeId)).length() + 1);
                        destPath = attachmentPathHome + File.separator + "inlineimages" + File.separator + "Change" + File.separator + changeID;
                    }
                    try {
                        FileGenerator fileGen = new FileGenerator();
                        // The source under the server home and the target under the new change's
                        // folder must both stay inside their base. Otherwise an IOException is
                        // thrown here and caught below, so the image is dropped from the
                        // description like any failed copy.
                        if (!isWithinDirectory(attachmentPathHome, attachmentPathHome + File.separator + srcPath)
                                || !isWithinDirectory(destPath, destPath + File.separator + inline_image)) {
                            throw new IOException("Inline image path is outside the attachment directory: " + srcPath);
                        }
                   fileGen.createDirectoryOrFile(destPath, "");
                                           destPath = destPath+File.separator+inline_image;
                                           fileGen.copyFile(attachmentPathHome + File.separator + srcPath, destPath);
                                           // The replication event is logged only after the copy
                                           // has succeeded.
                                           ReplMasterModule.logCreateEvent(2, ReplicationUtil.pathFromInlineImagesDir(destPath));
                                           
                    } catch (Exception e) {
                        e.printStackTrace();
                        error = true;
                    }
                    // A failed image is removed only when its tag is written exactly as <img
                    // src="..." />. The flag is reset so that each later image is judged on its
                    // own.
                    if (error) {
                        int nextImg = descriptionParts[i].indexOf("<br />");
                        String sub = "<img src=\"" + srcPath + "\" />";
                        modDesc = modDesc.replace(sub, "");
                        logger.log(Level.FINE, "the modified desc" + modDesc);
                        error = false;
                    } else {
                        // On success the src points at the copy, relative to the server home
                        // directory.
                        destPath = destPath.replace(attachmentPathHome, "");
                        modDesc = modDesc.replace(srcPath, destPath);
                    }
                }
            }
            // Returns null when description is null.
            return modDesc;
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Both paths are resolved canonically, so ".." segments and links are followed before the
     * check. The prefix ends with a separator so that a sibling such as "/home/sd2" is not taken
     * as inside "/home/sd". The base itself also counts as inside.
     */
    private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
    // changes to copy attachments
    private void copyChangeAttachments(ChangeForm changeFormObject,Long changeId,String stage) throws Exception {
        try {
            ArrayList changeAttachments = new ArrayList();
            
            SubmissionForm submissionFormObject = changeFormObject.getSubmissionForm();
                 PlanningForm planningFormObject = changeFormObject.getPlanningForm();   
            // Any stage other than "SUBMISSION" copies the four planning attachment groups. The
            // submission group is copied only for "SUBMISSION".
            if(!stage.equals("SUBMISSION")){
                changeAttachments.add(planningFormObject.getImpactdescAttachmentDetails());
                changeAttachments.add(planningFormObject.getRolloutAttachmentDetails());
                changeAttachments.add(planningFormObject.getBackoutAttachmentDetails());
                changeAttachments.add(planningFormObject.getChecklistAttachmentDetails());
            }
            else{
                changeAttachments.add(submissionFormObject.getSubmissionAttachmentDetails());
            }
            ListIterator iterator = changeAttachments.listIterator();
            while (iterator.hasNext()) {
                String moduleName = null;
                String error_message = new String();
                ArrayList arrList = new ArrayList();
                ArrayList changeAttachment = (ArrayList) iterator.next();
                // Empty groups are skipped without calling copyAttachments.
                if (changeAttachment.size() > 0) {
                    ListIterator attachIterator = changeAttachment.listIterator();
                    while (attachIterator.hasNext()) {
                        HashMap attachMap = (HashMap) attachIterator.next();
                        ArrayList attachList = new ArrayList();
                        // The module of the last attachment in the group is the one passed to
                        // copyAttachments.
                        moduleName = (String) attachMap.get("attach_module");
                        // The order matters: copyAttachmentDBwithHistory reads the name at 0, the
                        // size at 1, the description at 4 and the module at 5.
                        attachList.add((String) attachMap.get("attach_name"));
                        attachList.add(String.valueOf(attachMap.get("attach_size")));
                        attachList.add(String.valueOf(attachMap.get("attach_path")));
                        attachList.add(String.valueOf(attachMap.get("attach_key")));
                        attachList.add(String.valueOf(attachMap.get("attach_description")));
                        attachList.add(String.valueOf(attachMap.get("attach_module")));
                        arrList.add(attachList);
                        logger.log(Level.INFO, "Attachment list" + arrList);
                    }
                    try {
                            AttachmentUtil.getInstance().copyAttachments(arrList, System.currentTimeMillis(), moduleName, changeId);
                            logger.log(Level.FINE, "Attachment list" + arrList);
                    } catch (Exception e) {
                        error_message = e.getMessage();
                        logger.log(Level.FINE, "In copying attachments for stage " + stage + " is " + e.getMessage());

                    }
                    String[] error_content = null;
                    String[] error_fileNames = null;
                    String[] error_Exceptions = null;
                    // The failure message is read as comma-separated "file=exception" pairs,
                    // possibly opened by "{". Each exception text keeps its leading "=". A message
                    // without "=" marks the whole group as "All Files". In every case the group is
                    // still passed on, so files not named as failed are recorded.
                    if (error_message.length() > 0 && (error_message.contains("="))) {
                        int n = error_message.split(",").length;
                        error_content = new String[n];
                        error_content = error_message.split(",");
                        error_fileNames = new String[n];
                        error_Exceptions = new String[n];
                        for (int j = 0; j < n; j++) {
                            error_fileNames[j] = error_content[j].substring(0, error_content[j].indexOf("="));
                            error_Exceptions[j] = error_content[j].substring(error_content[j].indexOf("="));
                            if (error_fileNames[j].charAt(0) == '{') {
                                error_fileNames[j] = error_fileNames[j].substring(1);
                                logger.log(Level.FINE, "File causing exception" + error_fileNames[j]);
                            }
                        }
                        copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
                    } else if (error_message.length() > 0) {
                        error_fileNames = new String[1];
                        error_Exceptions = new String[1];
                        error_fileNames[0] = "All Files";
                        error_Exceptions[0] = error_message;
                        copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
                    } else {
                        // With no error, the single null entries match no file name, so every file
                        // is recorded.
                        error_fileNames = new String[1];
                        error_Exceptions = new String[1];
                        copyAttachmentDBwithHistory(arrList, changeId, error_fileNames, error_Exceptions);
                    }
                }
            }

        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Records every file not named in error_files with a single addAttachments call. Names and
     * sizes are joined with ",", and descriptions with "$##". When every file failed, names stays
     * null.
     */
    void copyAttachmentDBwithHistory(ArrayList arrList, Long changeId, String[] error_files, String[] error_Exceptions) throws Exception {
         
        try{
            String names = null;
            String sizes = null;
            String desc = null;
            String moduleName = null;
            String fileName;
            boolean isErrFile = false;
        Iterator fileIterator = arrList.listIterator();
        Map<String,String> historyDetails = new HashMap();
        while (fileIterator.hasNext()) {
            
            List fileDetails = (List) fileIterator.next();
            fileName = (String)fileDetails.get(0);
            isErrFile = false;
            int i=0;
            if(!(error_files.length==1&&error_files[0]=="All files")){
            // On a match, i stays at the matching index, so that file is paired with its own
            // exception text.
            for ( i = 0; i < error_files.length; i++) {
                if (fileName.equals(error_files[i])) {
                    isErrFile = true;
                    break;
                }
            }
        }
            if (isErrFile) {
                historyDetails.put(fileName,"Failure"+":"+error_Exceptions[i]);
                continue;
            }
            else if(!isErrFile)
            {
                if (names == null) {
                    names = (String) fileDetails.get(0);
                    sizes = (String) fileDetails.get(1);
                    desc = (String) fileDetails.get(4);
                } else {
                    names = names + "," + (String) fileDetails.get(0);
                    sizes = sizes + "," + (String) fileDetails.get(1);
                    desc = desc + "$##" + (String) fileDetails.get(4);
                }
                historyDetails.put(fileName,"Success");
                moduleName = (String) fileDetails.get(5);
            }
        }
        
            AttachmentUtil.getInstance().addAttachments(names, sizes, moduleName, HdServiceDeskUtil.getInstance().getUserId(), changeId, System.currentTimeMillis(), desc);
        
        
        }catch(Exception e)
        {
            throw e;
        }
    }
    // changes to copy implementation stage
    void copyImplementationDetails(Long oldChangeID, ChangeForm changeFormObject, Long newChangeID) throws Exception {
        try {
            ImplementationForm implementationFormObject = changeFormObject.getImplementationFormObject();
            List taskList = (List) implementationFormObject.getTaskForms();
            
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            logger.log(Level.FINE, "In copy change-implementation stage for (change to be copied)changeID" + oldChangeID + " copied change" + newChangeID + " with task list" + taskList);
            if (taskList != null) {
                for (int i = 0; i < taskList.size(); i++) {
                    logger.log(Level.FINE, "In copying implementation stage : task details" + taskList.get(i));
                    TaskDetailsForm changeToTaskForm = (TaskDetailsForm) taskList.get(i);
                    String desc = changeToTaskForm.getDescription();
                    if (desc != null && desc.length() > 0) {
                        desc = desc.replace("<br>", "\n");
                    }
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
                // Task history for the new change is updated once after all tasks, and only when a
                // task list exists.
                CMQueryUtil.getInstance().updateTaskHistory(newChangeID);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while copying implementation stage" + e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns true when some template mandatory field is absent from values, after recording the
     * missing fields in the change history. Mandatory display names are first mapped to DB names.
     * The rest are matched against UDF display names and mapped to form names.
     */
    private Boolean logSkippedMandatoryFields(HashMap values, Long tempId, Long changeId, ArrayList udf_fields) throws Exception {

        ChangeTemplateUtil tpltObj = ChangeTemplateUtil.getInstance();
        Set manValues = tpltObj.gettemplateMandatoryFields(tempId);
        Set manFields  = new HashSet();
        HashMap displayDBMap = tpltObj.getdisplayDBNameMapping();
        if (displayDBMap != null && !displayDBMap.isEmpty()) {
            Set displaySet = displayDBMap.keySet();
            String fieldName;
            Iterator displayIter = displaySet.iterator();
            while (displayIter.hasNext()) {
                fieldName = (String) displayIter.next();
                if (manValues.contains(fieldName)) {
                    manFields.add(displayDBMap.get(fieldName));
                    // Removes names from the set returned by gettemplateMandatoryFields, so only
                    // unmapped names remain for the UDF pass.
                    manValues.remove(fieldName);
                }
            }
        }

        if(manValues!=null && !manValues.isEmpty())
        {
            String fieldName =null;
            Iterator manValueIterator = manValues.iterator();
            while(manValueIterator.hasNext()){
                String manValue = (String)manValueIterator.next();

                for (Iterator iterator1 = udf_fields.iterator(); iterator1.hasNext();){
                    FieldDetail fd = (FieldDetail) iterator1.next();
                    if(fd.getIsUDF())
                    {
                        fieldName = fd.getDisplayName();
                        // Only the field's display name is lowered. manValue is compared as it
                        // stands.
                        if(fieldName.toLowerCase().equals(manValue))
                    {
                        manFields.add(fd.getFormName());
                        break;
                    }
                    }

                }
            }
        }
        
        if (!values.keySet().containsAll(manFields)) {
            Set tempSet = new HashSet(manFields);
            tempSet.removeAll((Collection<?>)values.keySet());
            logger.log( Level.INFO, "Following mandatory fields are not set in the copy change process"+tempSet);
            CMQueryUtil.getInstance().updateHistoryMandatoryFields(tempSet,changeId);
            return true;
        }
        else
        {
            return false;
        }

    }
    /**
     * Returns null when the lookup throws; the exception is only printed.
     */
    public DataObject getChangeDOWithSiteRule(String changeId) {
        DataObject dataObject = null;
        try{
            dataObject = cmQUtil.getChangeDOWithSiteRule(changeId);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dataObject;
    }
}
