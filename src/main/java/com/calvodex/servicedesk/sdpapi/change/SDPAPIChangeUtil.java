/*
 * Maps REST-API change requests onto the change-management layer and converts stored changes back
 * into plain maps for the response. Reads go through getChangeMap, which loads each change's
 * DataObject and has getChangeDetails flatten it into a LinkedHashMap keyed by lowercase API
 * names, emitting only the fields the change's template places. Add and update both go through
 * setChangePropToDO. It resolves the template and has getAssociatedFields describe it as five maps
 * (TEMPLATE_FIELDS, MANDATORY_FIELDS, DEFAULT_VALUES, UDF_PICKLISTVALUES, UDF_FIELDS), then fills
 * a values map keyed by database column names through addOtherChangeFields and its helpers.
 * Rejected inputs collect in valuesNotAdded, while hard errors go through
 * SDPAPIUtil.logAndThrowAPIException. Deletion, copying and attachment upload are gated by the
 * site-restriction check on pcUtil.
 */
package com.calvodex.servicedesk.sdpapi.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;

/**
 * <p> Change utilities for REST-API.
 */
public class SDPAPIChangeUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIChangeUtil.class.getName());
    /**
     * Lazily created single instance; it is only assigned inside the synchronized getInstance, and
     * clone is blocked below so no second copy can be made.
     */
    private static SDPAPIChangeUtil sdpApiChangeUtil = null;
    /**
     * Set once in the constructor and only read afterwards; it supplies the site-restriction
     * checks and the detail-copying helper used by getChangeDetails.
     */
    private ProblemAndChangeUtil pcUtil = null;
    /**
     * Set once in the constructor; checkCloseMandatory uses it to fetch the fields that must be
     * filled before a change may close.
     */
    private AccessTheChange cmAcc = null;
    /**
     * getChangeDetailsAsHashMap drops any field whose value prints as this string, so an unset ID
     * stored as zero reads as absent rather than as a real value.
     */
    private static final String STRING_ZERO = "0";

    /**
     * SDPAPIChangeUtil constructor that sets the instances of ProblemAndChangeUtil and AccessTheChange.
     *
     */
    private SDPAPIChangeUtil() throws Exception{
        // The constructor is private so only getInstance builds the object; a failure to obtain
        // either collaborator propagates out of getInstance and leaves the holder null, so the
        // next call retries.
        pcUtil = ProblemAndChangeUtil.getInstance();
        cmAcc = AccessTheChange.getInstance();
    }

    /** Gets and returns the only instance of the SDPAPIChangeUtil class.
     *
     * @return This class singleton object
     */
    public static synchronized SDPAPIChangeUtil getInstance() throws Exception {
        // The class-level lock from synchronized stops two first callers from each building an
        // instance.
        if (sdpApiChangeUtil == null) {
            sdpApiChangeUtil = new SDPAPIChangeUtil();
        }
        return sdpApiChangeUtil;
    }

    /**
     * <p> Returns details regarding a change with the given change details in LinkedHashMap format.
     * <p> Change details are returned as LinkedHashMap.
     *
     * @param changeId              Id of the change
     * @param dataObject            DataObject containing the change details
     * @param operation             Operation performed using REST-API
     * @return LinkedHashMap         Change details
     */
    public LinkedHashMap getChangeDetails(Long changeId, DataObject dataObject, String operation)throws Exception {
        // Insertion order here is the order the fields appear in the API response, which is why a
        // LinkedHashMap is used.
        LinkedHashMap<String, Object> details = new LinkedHashMap<String, Object>();
        CMQueryUtil cmUtil = CMQueryUtil.getInstance();

        try {
            LOGGER.log(Level.INFO, "In getchangeDetails for changeID" + changeId + " the corresponding dataObject" + dataObject + " and the operation is " + operation);

            // Title and state live in the ChangeDetails row, while the long description sits in
            // its own ChangeToDescription row of the same DataObject. If ChangeDetails is absent,
            // the whole branch below is skipped and an empty map is returned.
            Row chgRow = dataObject.getRow("ChangeDetails");
            Row descRow = dataObject.getRow("ChangeToDescription");
            // Empty string passed as the fallback label to the name lookups below, so an
            // unresolved category, priority or site shows as "" in the response.
            String notAssigned = "";
            Long userID = ServiceDeskUtil.getInstance().getUserId();

            if (chgRow != null) {
                details.put("changeid", changeId);
                details.put("title", chgRow.get("TITLE"));
                details.put("description", descRow.get("FULL_DESCRIPTION"));

                // A change without a template gets an empty template name, but the null ID is
                // still handed to getTemplateFieldDetails below to decide which fields to emit.
                Long templateId = (Long) chgRow.get("TEMPLATEID");
                if (templateId != null) {
                    details.put("templatename", ChangeTemplateUtil.getInstance().getTemplateName(templateId));
                } else {
                    details.put("templatename", "");
                }

                String userTyp = ServiceDeskUtil.getInstance().getUserType();
                // The returned FieldDetail list drives the loop further down: only entries with a
                // position other than -1 are written out, so a field the template hides never
                // appears in the response.
                List changeInfo = ChangeTemplateUtil.getInstance().getTemplateFieldDetails(templateId, dataObject, userID, userTyp);


                Long wfID = (Long) chgRow.get("WFID");
                if (wfID != null) {
                    details.put("workflowname", ChangeAdminUtil.getInstance().getWFName(wfID));
                } else {
                    details.put("workflowname", "");
                }

                // Stage and status names come from full definition maps keyed by ID; an ID missing
                // from the map puts a null value under the key instead of omitting it.
                Map stageMap = cmUtil.getAllStageDefinition();
                details.put("stagename", stageMap.get((Long) chgRow.get("WFSTAGEID")));

                Long stageId = (Long) chgRow.get("WFSTAGEID");
                Map statusMap = cmUtil.getAllStatusDefinition();
                details.put("statusname", statusMap.get((Long) chgRow.get("WFSTATUSID")));

                Long createdDate = (Long) chgRow.get("CREATEDTIME");
                // This pattern is the same one checkDateFormat parses, so any time returned here
                // can be sent back unchanged in an update.
                String createdDt = DateTime.longdateToString(createdDate, "dd MMM yyyy, HH:mm:ss");
                details.put("createdtime", createdDt);

                Long completedDate = (Long) chgRow.get("COMPLETEDTIME");
                // COMPLETEDTIME is only set once the change finishes; an open change yields no
                // string and is reported as "".
                String completedDt = DateTime.longdateToString(completedDate, "dd MMM yyyy, HH:mm:ss");

                if (completedDt != null) {
                    details.put("completedtime", completedDt);
                } else {
                    details.put("completedtime", "");
                }

                // checkAndAddDetail reads the user's FIRST_NAME from the joined requester and
                // owner tables into requestedBy and technician; the id keys it may also add are
                // stripped just below so the response carries names only.
                pcUtil.checkAndAddDetail(dataObject, details, "ChangeRequester", "requesterid", chgRow.get("INITIATORID"), "FIRST_NAME", "requestedBy", notAssigned);
                pcUtil.checkAndAddDetail(dataObject, details, "ChangeOwner", "technicianid", chgRow.get("TECHNICIANID"), "FIRST_NAME", "technician", notAssigned);

                if (details.containsKey("requesterid")) {
                    details.remove("requesterid");
                }

                if (details.containsKey("technicianid")) {
                    details.remove("technicianid");
                }

                // The change manager is stored by user ID and turned into a user name here.
                Long chmanId = (Long) chgRow.get("CHANGEMANAGERID");
                if (chmanId != null) {
                    String userName = ServiceDeskUtil.getInstance().getUserName(chmanId);
                    details.put("changemanager", userName);
                } else {
                    details.put("changemanager", "");
                }

                // Urgency and change-type tables are loaded once before the loop rather than once
                // per field.
                Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
                Hashtable changeTypes = new Hashtable<Long, String>(AccessTheChange.getAllChangeTypeDefinition());

                Iterator<FieldDetail> iter = changeInfo.iterator();

                while (iter.hasNext()) {
                    FieldDetail fd = iter.next();
                    // A position of -1 marks a field the template does not place, so it is left
                    // out of the response.
                    if (fd.getPosition() != -1) {
                        // Branches match on the field type, not its label; built-in types get
                        // fixed response keys, and anything else reaches the final else, where
                        // only user-defined fields are emitted.
                        String dispName = fd.getType().toLowerCase();
                        if (dispName.equalsIgnoreCase("category")) {
                            details.put("category", SDUtil.getCategoryName((Long) chgRow.get("CATEGORYID"), notAssigned));
                        } else if (dispName.equalsIgnoreCase("subcategory")) {
                            details.put("subcategory", SDUtil.getSubCategoryName((Long) chgRow.get("SUBCATEGORYID"), notAssigned));
                        } else if (dispName.equalsIgnoreCase("item")) {
                            details.put("item", SDUtil.getItemName((Long) chgRow.get("ITEMID"), notAssigned));
                        } else if (dispName.equalsIgnoreCase("priority")) {
                            details.put("priority", SDUtil.getPriorityName((Long) chgRow.get("PRIORITYID"), notAssigned));
                        } else if (dispName.equalsIgnoreCase("scheduledstarttime")) {
                            Long scheduledStDate = (Long) chgRow.get("SCHEDULEDSTARTTIME");
                            String schStDt = DateTime.longdateToString(scheduledStDate, "dd MMM yyyy, HH:mm:ss");
                            details.put("scheduledstarttime", schStDt);
                        } else if (dispName.equalsIgnoreCase("scheduledendtime")) {
                            Long scheduledEndDate = (Long) chgRow.get("SCHEDULEDENDTIME");
                            String schEnDt = DateTime.longdateToString(scheduledEndDate, "dd MMM yyyy, HH:mm:ss");
                            details.put("scheduledendtime", schEnDt);
                        } else if (dispName.equalsIgnoreCase("urgency")) {

                            // An urgency ID missing from the definitions leaves a null value; a
                            // change with no urgency gets "".
                            String urgency = notAssigned;
                            if (chgRow.get("URGENCYID") != null) {
                                urgency = (String) urgencies.get(chgRow.get("URGENCYID"));
                            }
                            details.put("urgency", urgency);

                        } else if (dispName.equalsIgnoreCase("changetype")) {

                            String changeType = notAssigned;
                            if (chgRow.get("CHANGETYPEID") != null) {
                                changeType = (String) changeTypes.get(chgRow.get("CHANGETYPEID"));
                            }
                            details.put("changetype", changeType);

                        } else if (dispName.equalsIgnoreCase("reasonforchange")) {

                            // The reason lookup is keyed by the same ID, so the name is read back
                            // from the returned map with reasonID; a reason absent from that map
                            // gives null.
                            Long reasonID = (Long) chgRow.get("REASONFORCHANGEID");
                            if (reasonID != null) {
                                Map rfcMap = cmUtil.getActiveReasonForChangeDetails(reasonID);
                                details.put("reasonforchange", rfcMap.get(reasonID));
                            } else {
                                details.put("reasonforchange", "");
                            }

                        } else if (dispName.equalsIgnoreCase("risk")) {

                            Long riskID = (Long) chgRow.get("RISKID");
                            if (riskID != null) {
                                Map riskMap = cmUtil.getActiveRiskDetails(riskID);
                                details.put("risk", riskMap.get(riskID));
                            } else {
                                details.put("risk", "");
                            }

                        } else if (dispName.equalsIgnoreCase("service")) {

                            // Keyed by SERVICEID, so several rows for the same service collapse to
                            // one name; only the names are exposed, and no linked services gives
                            // "".
                            LinkedHashMap serviceMap = new LinkedHashMap();
                            if (dataObject.containsTable("ChangeToService")) {
                                Iterator seriter = dataObject.getRows("ChangeToService");
                                Hashtable serMap = SDUtil.serviceDefinition(null, true);
                                while (seriter.hasNext()) {
                                    Row serRow = (Row) seriter.next();
                                    serviceMap.put(serRow.get("SERVICEID"), serMap.get(serRow.get("SERVICEID")));
                                }
                            }
                            if (serviceMap.size() > 0) {
                                details.put("servicesaffected", serviceMap.values());
                            } else {
                                details.put("servicesaffected", "");
                            }

                        } else if (dispName.equalsIgnoreCase("asset")) {

                            // Asset names are resolved one row at a time and assets whose name
                            // lookup returns null are left out; because this is a HashMap, the
                            // listed order is not the row order.
                            HashMap assetMap = new HashMap();
                            if (dataObject.containsTable("ChangeToAsset")) {
                                Iterator assetiter = dataObject.getRows("ChangeToAsset");
                                while (assetiter.hasNext()) {
                                    Row assetRow = (Row) assetiter.next();
                                    String assetName = AssetUtil.getInstance().getAssetName(new Long(assetRow.get("ASSETID").toString()));
                                    if (assetName != null) {
                                        assetMap.put(assetRow.get("ASSETID"), assetName);
                                    }
                                }
                            }
                            if (assetMap.size() > 0) {
                                details.put("assets", assetMap.values());
                            } else {
                                details.put("assets", "");
                            }

                        } else if (dispName.equalsIgnoreCase("site")) {

                            // The site key is added only when sites are enabled, so on a
                            // single-site installation the response has no sitename at all.
                            if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
                                details.put("sitename", SDUtil.getSiteName((Long) chgRow.get("SITEID"), notAssigned));
                            }

                        } else if (dispName.equalsIgnoreCase("group")) {

                            if (chgRow.get("GROUPID") != null) {
                                // The group name is looked up with both the group and the site of
                                // the change.
                                details.put("groupname", QueueUtil.getInstance().getQueueName((Long) chgRow.get("GROUPID"), (Long) chgRow.get("SITEID")));
                            } else {
                                details.put("groupname", "");
                            }

                        } else {
                            if (fd.getIsUDF()) {

                                String dbColumnName = fd.getName();
                                Object val = null;
                                // User-defined values sit in the Change_Fields row under the
                                // column name from FieldDetail.getName(), while the response key
                                // is the display name as written, not lowercased.
                                Row udfRow = dataObject.getRow("Change_Fields");

                                if (udfRow.get(dbColumnName) != null) {
                                    // Date/Time fields are stored as epoch milliseconds and turned
                                    // into the API date text; other types are returned as stored,
                                    // and a missing value becomes "".
                                    if (fd.getType().equals("Date/Time Field")) {
                                        val = udfRow.get(dbColumnName);
                                        String udfDate = DateTime.longdateToString((Long) val, "dd MMM yyyy, HH:mm:ss");
                                        val = udfDate;
                                    } else {
                                        val = udfRow.get(dbColumnName);
                                    }
                                } else {
                                    val = "";
                                }
                                details.put(fd.getDisplayName(), val);

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
         	 	// The failure is logged at FINE and rethrown unchanged, so the caller sees the
         	 	// original exception.
         	 	LOGGER.log(Level.FINE,"Exception while processing getchangemap  of changeapi "+e);
         	 	throw e;
     	}

        return details;
    }

    /**
     * <p> Returns change details (data and description separated) in LinkedHashMap format for all changes in the product.
     *
     * @param changeId  Id of the change
     * @return LinkedHashMap    Change details in LinkedHashMap format
     */
       public LinkedHashMap<Long, HashMap> getChangeMap(String changeId)throws Exception {
        // Keyed by change ID; a single-change request that fails the site check or finds nothing
        // returns this map empty rather than throwing.
        LinkedHashMap<Long, HashMap> changeDetails = new LinkedHashMap<Long, HashMap>();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        LOGGER.log(Level.INFO, "In change api GEtchangeMap for changeId" + changeId + " by user " + userId);

        // null, "", "0" and "-1" all mean "list every change", so only a positive-looking ID takes
        // the single-change branch.
        if ((changeId != null) && !("".equals(changeId)) && !("0".equals(changeId)) && !("-1").equals(changeId)) {
            // The site check runs before loading; a change outside the user's sites quietly yields
            // an empty result.
            if (pcUtil.checkSiteRestriction("ChangeDetails", new Long(changeId))) {
                List<Long> changeIDList = new ArrayList<Long>();
                Long changeID = Long.valueOf(changeId);

                changeIDList.add(changeID);

                // getALLChangeDO takes a list, so the single ID is wrapped in a one-element list
                // and its DataObject pulled back out by key.
                HashMap<Long, DataObject> changeDOMap = ChangeManagementUtil.getInstance().getALLChangeDO(changeIDList);
                DataObject dObject = changeDOMap.get(changeID);

                // An empty DataObject means the ID matched no change; nothing is added to the
                // result.
                if (!dObject.isEmpty()) {
                    changeDetails.put(changeID, getChangeDetails(changeID, dObject, "GET"));
                }
            }
        } else {
            // Only changes visible to this user are listed; iterating the ID list keeps the
            // response in that list's order.
            List<Long> changeIDList = CMQueryUtil.getInstance().getAllChangeID(userId);
            HashMap<Long, DataObject> changeDOMap = ChangeManagementUtil.getInstance().getALLChangeDO(changeIDList);

            for (Iterator<Long> changeIDIterator = changeIDList.iterator(); changeIDIterator.hasNext(); ) {
                Long id = changeIDIterator.next();

                DataObject dObject = changeDOMap.get(id);
                changeDetails.put(id, getChangeDetails(id, dObject, "GET_ALL"));
            }
        }
        LOGGER.log(Level.INFO , "In change api get api for change "+ changeId +" \n the corresponding change details "+changeDetails);
        return changeDetails;
    }

    /** <p> Adds a new change and returns change details (as String) in LinkedHashMap format.
     *
     * @param changeProp    Change details that has to be added (Properties format)
     * @return LinkedHashMap    New change details in LinkedHashMap format
     * @exception Exception InValid change details
     */
    public LinkedHashMap addChange(Properties changeProp) throws Exception {
    	LinkedHashMap changeDetails = new LinkedHashMap();

        ServiceDeskUtil.getInstance().getUserId();
        // ADD passes no change ID or existing details; mandatory-field violations raise
        // SDPAPIException from inside setChangePropToDO and reach the caller instead of the Failed
        // branch below.
        JSONObject result = setChangePropToDO(changeProp, null, null, "ADD");
        Long changeId = (Long) result.get("changeId");

        if (changeId != null) {
            changeDetails.put("OPERATIONSTATUS", "Success");
            changeDetails.put("MESSAGE", "New Change Added Successfully  ");

            Map changeIdMap = new LinkedHashMap();
            // The new ID is nested under its own Long key beside the string status keys, so the
            // response map mixes key types.
            changeIdMap.put("CHANGEID", changeId.toString());
            changeDetails.put(changeId, changeIdMap);
        } else {
            changeDetails.put("OPERATIONSTATUS", "Failed");
            changeDetails.put("MESSAGE", "Change Not Added");
        }
        return changeDetails;
    }

    /**
     * <p> Updates change with details mentioned in the Properties and returns status of the operation and message.
     * <p> Change details that need to be updated are passed as Properties.
     *
     * @param changeProp            Change details that has to be updated (Properties format)
     * @param changeId              Id of the change
     * @return LinkedHashMap     Status of the operation and status message
     * @exception                    Exception InValid permission
     */
    public LinkedHashMap updateChange(Properties changeProp, String changeId) throws Exception{
    	LinkedHashMap changeDetails = new LinkedHashMap();
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        // Long.valueOf throws NumberFormatException for a non-numeric ID before any permission
        // check runs.
        Boolean isUpdated = checkUserPerAndEdit(Long.valueOf(changeId), userId, changeProp);
        // A result other than Success leaves the returned map empty; failures the caller can act
        // on arrive as exceptions thrown from checkUserPerAndEdit.
        if (isUpdated) {
            changeDetails.put("OPERATIONSTATUS", "Success");
            changeDetails.put("MESSAGE", "Change With ID :" + changeId + " updated successfully");
        }

        return changeDetails;
    }

    /** <p> Updates change with details mentioned in the passed change property if the user may edit it, and returns the status of the operation.
     *
     * @param changeId      Id of the change
     * @param userID        Id of the user
     * @param changeProp    Change details that has to be updated (Properties format)
     * @return Boolean  Operation status
     * @exception Exception User does not have permission
     */
    private Boolean checkUserPerAndEdit(Long changeId, Long userID, Properties changeProp) throws Exception {
       	 	LOGGER.log(Level.FINE,"In checkuserPERAndEdit of update change api"+ changeId +" by the user "+userID+" for the fields "+changeProp);

        	AccessTheChange accObject = AccessTheChange.getInstance();
        	Boolean globalCheck = false;
        	try{
        		// Any failure of the global-edit check is reported as a missing change, whatever
        		// the underlying cause.
        		globalCheck = accObject.toAllowGlobalEdit(userID, changeId, null);
        	}catch(Exception e){
        		SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Change does not exist");
        	}
        	String result = "Failure";
        	// The current values are loaded first because setChangePropToDO takes the template,
        	// current stage and category chain from them during an UPDATE.
        	HashMap<String, Object> changeDetails = getChangeDetailsAsHashMap(changeId, userID);

        	// UI permissions are evaluated against the Submission stage's ID, and the flags are
        	// read from the Hashtable stored under "MAIN".
        	Long stagePosId = ChangeAdminUtil.getInstance().getStageId("Submission");

        	Map accessPer = new HashMap();
        	try{
        		accessPer = accObject.getUIPermissionsForChange(null, null, String.valueOf(changeId), stagePosId, userID);
        	}catch(Exception e){
        		SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, e.getMessage());
        	}
        	Hashtable permission = (Hashtable) accessPer.get("MAIN");
        	Boolean editPermission = (Boolean) permission.get("edit");

        	JSONObject changeResult = null;

        	// Either the global-edit right or the per-change edit flag is enough; without both,
        	// the edit is refused with an API exception.
        	if (globalCheck || editPermission) {
                changeResult = setChangePropToDO(changeProp, changeId, changeDetails, "UPDATE");
        	}
        	else{
        		SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "You dont have permission to edit this change");
        	}
        	// The UPDATE branch of setChangePropToDO writes "Success" into the result, so a
        	// completed update returns true here.
        	result = changeResult.getString("success");
        	if (result.equalsIgnoreCase("Success")) {
                return true;
        	}
        	return false;
    }

    /**
     * Gets and returns details of a change. These details are the details of the change that need to be updated.
     *
     * @param changeId  Id of the change whose details are needed
     * @return HashMap
     */
    private HashMap<String, Object> getChangeDetailsAsHashMap(Long changeId, Long userID)throws Exception  {
       	 	LOGGER.log(Level.FINE,"In getchangedetailsashashmap for change "+changeId+" by user "+userID);

        	HashMap<String, Object> changeDetails = new HashMap<String, Object>();
        	try{
	        	// getBasicChangeDetails returns two lists: TEMPLATE_FIELDS for fields placed on
	        	// the template and COMMON_FIELDS for template and workflow.
	        	HashMap<String, List> changeInfo = CMSubmission.getInstance().getBasicChangeDetails(String.valueOf(changeId), userID);
	        	ArrayList<FieldDetail> templateInfo = (ArrayList) changeInfo.get("TEMPLATE_FIELDS");
	        	Iterator<FieldDetail> iter = templateInfo.iterator();

	        	changeDetails.put("CHANGEID", changeId);
	        	while (iter.hasNext()) {
	            	FieldDetail fd = iter.next();
	            	String displayName = new String();
	            	// Keys are renamed to the API names used elsewhere: user-defined fields by
	            	// lowercased display name, site as sitename, workflow status as status, stage
	            	// as stage, services as servicesaffected, assets as assets, and every other
	            	// field by its raw type.
	            	if (fd.getName().contains("UDF")) {
	                	displayName = fd.getDisplayName().toLowerCase();
	            	} else if (fd.getName().equalsIgnoreCase("statuscomments")) {
	                	displayName = fd.getName().toLowerCase();
	            	} else if (fd.getType().equalsIgnoreCase("site")) {
	                	displayName = "sitename";
	            	} else if (fd.getType().equalsIgnoreCase("wfstatus")) {
	                	displayName = "status";
	            	} else if (fd.getType().equalsIgnoreCase("wfstage")) {
	                	displayName = "stage";
	            	} else if (fd.getType().equalsIgnoreCase("service")) {
	                	displayName = "servicesaffected";
	            	} else if (fd.getType().equalsIgnoreCase("asset")) {
	                	displayName = "assets";
	            	} else {
	                	displayName = fd.getType();
	            	}

	            	Object value = fd.getValue();
	            	// Null values and values printing as "0" are skipped, so an unset category,
	            	// for instance, has no key and setChangePropToDO treats it as absent.
	            	if (value != null && !STRING_ZERO.equals(value.toString())) {
	                	changeDetails.put(displayName, value);
	            	}
	        	}

	        	ArrayList<FieldDetail> commonFields = (ArrayList) changeInfo.get("COMMON_FIELDS");
	        	Iterator<FieldDetail> commonIterator = commonFields.iterator();
	        	while (commonIterator.hasNext()) {
	            	FieldDetail fd = commonIterator.next();
	            	String fieldName = fd.getName();

	            	// The template ID, not its name, is stored under "templatename";
	            	// setChangePropToDO, addOtherChangeFields and checkCloseMandatory all cast
	            	// this entry back to Long.
	            	if (fieldName.equalsIgnoreCase("TemplateID")) {
	                	changeDetails.put("templatename", fd.getValue());
	            	} else if (fieldName.equalsIgnoreCase("wfid")) {
	                	changeDetails.put("workflowname", fd.getValue());
	            	}
	        	}
	        	LOGGER.log(Level.FINE,"Change map "+changeDetails);
        	}catch(Exception e){
        		LOGGER.log(Level.FINE,"Exception while getting changedetails "+e);
        		throw e;
        	}
        	return changeDetails;
    }

    public LinkedHashMap deleteChange(String changeId) throws Exception {
        LOGGER.log(Level.FINE, "In delete change api for changeId" + changeId);

        LinkedHashMap changeStatus = new LinkedHashMap();
        boolean isChangeDeleted = false;

    	try {
            List<Long> changeIDList = new ArrayList<Long>();
            Long changeID = Long.valueOf(changeId);

            changeIDList.add(changeID);

            // The change is loaded first so an unknown ID can be reported separately from a
            // refused deletion.
            HashMap<Long, DataObject> changeDOMap = ChangeManagementUtil.getInstance().getALLChangeDO(changeIDList);
            DataObject dObject = changeDOMap.get(changeID);

            if (!dObject.isEmpty()) {
                // The site check receives the loaded DataObject; if it fails, isChangeDeleted
                // stays false and the reply is "not deleted" rather than "does not exists".
                if (pcUtil.checkSiteRestriction("ChangeDetails", new Long(changeId), null, dObject)){
                    isChangeDeleted = ChangeManagementUtil.getInstance().deleteChange(Long.parseLong(changeId));
                }
                if (isChangeDeleted) {
                    changeStatus.put("OPERATIONSTATUS", "Success");
                    changeStatus.put("MESSAGE", "Change with ID : " + changeId + " Deleted Successfully");
                } else {
                    changeStatus.put("OPERATIONSTATUS", "Failed");
                    changeStatus.put("MESSAGE", "Change with ID : " + changeId + " not deleted");
                }
            } else {
                changeStatus.put("OPERATIONSTATUS", "Failed");
                changeStatus.put("MESSAGE", "Change with ID : " + changeId + " does not exists");
            }
    	} catch(Exception e){
    		changeStatus.put("OPERATIONSTATUS", "Failed");
    		changeStatus.put("MESSAGE", "Change with ID : " + changeId + " does not exists");
    	}

        return changeStatus;
    }

    /** <p> Adds values that are in Change property to Change DataObject .
     *
     * @param changeProp Change details (Properties format)
     * @param changeId Id of the change
     * @param changeDetails Details of change that need to be updated
     * @param operation Operation performed using REST-API
     * @return JSONObject
     * @exception Exception Mandatory fields are not provided
     */
    public JSONObject setChangePropToDO(Properties changeProp, Long changeId, HashMap changeDetails, String operation) throws  Exception{
    	CMQueryUtil.getInstance();
        // Admin, query and template utilities are fetched once and reused for the name-to-ID
        // lookups through the rest of the method.
        ChangeAdminUtil chadUtil = ChangeAdminUtil.getInstance();
        CMQueryUtil cmQUtil = CMQueryUtil.getInstance();
        ChangeTemplateUtil chgtpltUtil = ChangeTemplateUtil.getInstance();
        ChangeAdminUtil.getInstance();

        Long templateId = null;
        String templateName = null;
        Boolean validTemplate = false;
        Boolean isEmergency = false;
        HashMap templateFields = new HashMap();

        // Keyed by database column name (TITLE, WFID, TEMPLATEID and so on), mostly with string
        // values; this map is what CMSubmission finally persists.
        HashMap<String, Object> values = new HashMap<String, Object>();

        // Keyed by API field name with a human-readable reason; returned to the caller in the
        // result and logged at the end, rather than failing the request.
        HashMap<String, String> valuesNotAdded = new HashMap<String, String>();

        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);


        // Active templates as ID to name; a template name in the request is matched against this
        // case-insensitively.
        ReadOnlyMap<Long, String> activeTemplateMap = chgtpltUtil.getActiveTemplates(null);

        LOGGER.log(Level.INFO,"In setchangeproptoDO for changeId" + changeId + " with the property map" + changeProp + "\n Change Active Templates present in the product " + activeTemplateMap);

        // A template name is honoured only on ADD. If no name matches, the loop leaves templateId
        // at the last key, which the else branch then replaces with the default template.
        if (changeProp.containsKey("templatename") && (changeProp.getProperty("templatename") != null) && !"".equals(changeProp.getProperty("templatename").trim()) && operation.equalsIgnoreCase("ADD")) {
            templateName = changeProp.getProperty("templatename");
            Iterator<Long> templateIterator = activeTemplateMap.keySet().iterator();
            while(templateIterator.hasNext()){
                templateId = templateIterator.next();
                String value = activeTemplateMap.get(templateId);
                if (value.equalsIgnoreCase(templateName)) {
                    validTemplate = true;
                    break;
                }
            }
            if (validTemplate) {
                templateFields = getAssociatedFields(templateId, userId);
                values.put("TEMPLATEID", templateId.toString());
            } else {
            	LOGGER.log(Level.INFO, "Template with ID"+templateId+"is not active  so default template is used ");
            	valuesNotAdded.put("templatename", "Template with Name " + templateName + " is not valid so default template is used ");
            	
                templateName = chgtpltUtil.getDefaultTemplateName();
                templateId = chgtpltUtil.getDefaultTemplateID();
                templateFields = getAssociatedFields(templateId, userId);
                values.put("TEMPLATEID", templateId.toString());
            }
        }
        else if (operation.equalsIgnoreCase("ADD")){
        	valuesNotAdded.put("templatename","Template Field is not mentioned/Empty space is provided as template name ,Hence default template is used ");
        	templateName = chgtpltUtil.getDefaultTemplateName();
        	templateId = chgtpltUtil.getDefaultTemplateID();
        	templateFields = getAssociatedFields(templateId, userId);
        	values.put("TEMPLATEID", templateId.toString());
        	checktemplateMandatory(changeProp.keySet(), templateName, templateFields, changeDetails, operation, "FIELDS_CHECK");
        	
        }
        // On UPDATE a supplied template name is reported as ignored; the template stays whatever
        // the change already has.
        if (changeProp.containsKey("templatename") && (changeProp.getProperty("templatename") != null) && !"".equals(changeProp.getProperty("templatename").trim()) && operation.equalsIgnoreCase("update")){
        	valuesNotAdded.put("templatename", "Template cannot be updated through api");
        }

        // UPDATE takes the template ID from the existing details, so changeDetails must be the map
        // built by getChangeDetailsAsHashMap.
        if (operation.equalsIgnoreCase("update")) {
            templateId = (Long) changeDetails.get("templatename");
            templateName = chgtpltUtil.getTemplateName(templateId);
            templateFields = getAssociatedFields(templateId, userId);
        }
        
        LOGGER.log(Level.FINE,"The template used for the operation"+operation+" for the change "+changeId+" is "+templateId);
        HashMap defaultFields = (HashMap)templateFields.get("DEFAULT_VALUES");



        	// A non-blank title is taken as given, except that the literal "null" is ignored on
        	// UPDATE, so the title can never be cleared; on ADD the text "null" is stored as the
        	// title.
        	if (changeProp.containsKey("title") && (changeProp.getProperty("title")!=null) && !("".equals(changeProp.getProperty("title").trim()))) {
            String title = changeProp.getProperty("title");
            
            if(!title.equalsIgnoreCase("null") || !operation.equalsIgnoreCase("UPDATE")){
            	values.put("TITLE", title);
            }
        } 
        else if(defaultFields.containsKey("title") && operation.equalsIgnoreCase("ADD")){
        	values.put("TITLE", defaultFields.get("title").toString());
        }
        else if (operation.equalsIgnoreCase("add")) {
            SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Title is a mandatory field, it should not be empty");
        }
        
        // An emergency template restricts the workflow lookup below to emergency workflows.
        isEmergency = chgtpltUtil.isEmergencyTemplate(templateId.toString());

        if (changeProp.containsKey("workflowname") && (changeProp.getProperty("workflowname") != null) && !"".equals(changeProp.getProperty("workflowname").trim())) {
            String workflow = changeProp.getProperty("workflowname");
            // A workflow name that matches nothing in the applicable list is recorded in
            // valuesNotAdded, not raised as an error.
            Long wfId = checkWorkflow(isEmergency, workflow);

            if (wfId != null) {
                values.put("WFID", wfId.toString());
            } else {
                valuesNotAdded.put("workflowname", workflow + " is not a valid Workflow");
            }
        }
        // ADD without a usable workflow takes the one configured on the template; IDs are compared
        // as strings because the two Long objects are distinct instances.
        if (operation.equalsIgnoreCase("ADD") && !values.containsKey("WFID")) {

            HashMap<Long, HashMap> tpltMap = chgtpltUtil.getTemplatesFullInfo(templateId);
            Long wfId = null;
            for (Iterator<Map.Entry<Long, HashMap>> outerItr = tpltMap.entrySet().iterator(); outerItr.hasNext(); ) {

                Map.Entry<Long, HashMap> aTemplate = outerItr.next();

                Long id = aTemplate.getKey();
                HashMap templateData = aTemplate.getValue();
                String name = (String) templateData.get("name");

                if (id.toString().equals(templateId.toString())) {
                    wfId = (Long) templateData.get("wfid");
                    break;
                }
            }

            if (wfId != null) {
                values.put("WFID", wfId.toString());
            }
        }

        if (operation.equalsIgnoreCase("ADD")) {
            // ADD passes null details because there is no existing change, while UPDATE passes the
            // current details so unchanged values can be reused or cleared consistently.
            values = addOtherChangeFields(changeProp, values, templateFields, valuesNotAdded, "ADD", null);
        } else if (operation.equalsIgnoreCase("UPDATE")) {
            values = addOtherChangeFields(changeProp, values, templateFields, valuesNotAdded, "UPDATE", changeDetails);
        }

        String stageName = null;
        Long stageId = null;
        // The stage name is matched case-insensitively and replaced by its stored spelling;
        // stageId is kept for the status lookup below.
        if (changeProp.containsKey("stagename") && (changeProp.getProperty("stagename") != null) && !"".equals(changeProp.getProperty("stagename").trim())) {
            stageName = changeProp.getProperty("stagename");

            Map<Long, String> stageMap = chadUtil.getAllStageDefinition();
            Iterator<Long> stageIterator = stageMap.keySet().iterator();

            while (stageIterator.hasNext()) {
                stageId = stageIterator.next();
                if (stageName.equalsIgnoreCase(stageMap.get(stageId))) {
                    values.put("WFSTAGEID", stageId.toString());
                    stageName = stageMap.get(stageId);
                    break;
                }
            }

            // The loop leaves stageId at the last key when nothing matched, so it is reset to null
            // to stop the status lookup using an unrelated stage.
            if (!values.containsKey("WFSTAGEID")) {
                valuesNotAdded.put("stagename", stageName + " is not valid ");
                stageId = null;
            }
        }

        //STATUS NAME
        if (changeProp.containsKey("statusname") && (changeProp.getProperty("statusname") != null) && !"".equals(changeProp.getProperty("statusname").trim())) {
            String statusName = changeProp.getProperty("statusname");
            // On UPDATE without a stage name, the change's current stage from the details map is
            // used for the status lookup and also written into WFSTAGEID.
            if (operation.equalsIgnoreCase("update") && !(changeProp.containsKey("stagename"))) {
                stageId = (Long) changeDetails.get("stage");
                values.put("WFSTAGEID", stageId.toString());
            }
            if (stageId != null) {
                // A status is accepted only if it belongs to the chosen stage; for example, a
                // status name valid in another stage is reported here as not valid.
                Map statusMap = cmQUtil.getStatusListForStage(stageId, false, null, null, null);
                Iterator statusIterator = statusMap.keySet().iterator();
                while (statusIterator.hasNext()) {
                    Long statusId = (Long) statusIterator.next();
                    String actionName = (String) statusMap.get(statusId);
                    if (statusName.equalsIgnoreCase(actionName)) {
                        values.put("WFSTATUSID", statusId.toString());
                        break;
                    }
                }
            }
            if (!values.containsKey("WFSTATUSID")) {
                valuesNotAdded.put("statusname", statusName + " is not valid ");
            }
        }
        // Any UPDATE that ends with a stage but no status is refused, which also covers a valid
        // stage paired with a status that failed to resolve.
        if (operation.equalsIgnoreCase("UPDATE") && values.containsKey("WFSTAGEID") && !values.containsKey("WFSTATUSID")) {
            SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Stage alone cannot be updated.Please provide appropriate stage and status");
        }
        // On ADD, if stage or status is missing, both are replaced together: first by the template
        // defaults when both exist, otherwise by the Submission stage with its Requested status,
        // so a valid stage given alone is discarded.
        if (operation.equalsIgnoreCase("ADD")) {
            if (!values.containsKey("WFSTATUSID") || !values.containsKey("WFSTAGEID")) {
            	HashMap defaultValues = (HashMap)templateFields.get("DEFAULT_VALUES");
            	
            	Object defaultStageId = defaultValues.get("stagename");
            	Object defaultStatusId = defaultValues.get("statusname");
            	
            	if(defaultStageId!=null && defaultStatusId!=null){
            		values.put("WFSTAGEID", defaultStageId.toString());
            		values.put("WFSTATUSID", defaultStatusId.toString());
            	}
            	else{
            		Long subId = chadUtil.getStageId("Submission");
            		Long statusId = chadUtil.getStatusId(subId, "Requested");

            		values.put("WFSTAGEID", subId.toString());
            		values.put("WFSTATUSID", statusId.toString());
            	}
            }
            // ADD always sends a description column, empty if nothing else supplied one.
            if (!values.containsKey("FULL_DESCRIPTION")) {
                values.put("FULL_DESCRIPTION", "");
            }
        }



        String changeType = null;
        if (changeProp.containsKey("changetype")) {
            changeType = changeProp.get("changetype").toString();
        }
        // Status comments are written whenever the stage or status changes or the change type is
        // "standard"; without a supplied comment, a localized default text from the user's
        // resource bundle is used, with separate keys for add and update.
        if (values.containsKey("WFSTAGEID") || values.containsKey("WFSTATUSID") || ((changeType != null) && changeType.equalsIgnoreCase("standard"))) {
            String statusComments = null;
            if (changeProp.containsKey("statuscomments") && (changeProp.getProperty("statuscomments") != null) && !"".equals(changeProp.getProperty("statuscomments").trim())) {
                statusComments = changeProp.getProperty("statuscomments");
                values.put("STATUSCOMMENTS", statusComments);
            } else {
                if (operation.equalsIgnoreCase("ADD")) {
                statusComments = bnd.getString("sdp.change.restapi.statuscomments");
                } else {
                	statusComments = bnd.getString("sdp.change.restapi.updatestatuscomments");
                }
                values.put("STATUSCOMMENTS", statusComments);
            }
        }

        //Checking for close mandatory fields.
        checkCloseMandatory(changeId, userId, changeDetails, values, operation);

        JSONObject result = new JSONObject();
        if (operation.equalsIgnoreCase("ADD")) {
            // The new change's ID is read back from the ChangeDetails row of the DataObject
            // returned by CMSubmission.
            DataObject changeObject = CMSubmission.getInstance().addChange(values, "");
            Row changeRow = changeObject.getRow("ChangeDetails");
            Long newChangeId = (Long) changeRow.get("CHANGEID");
            result.put("changeId", newChangeId);
            result.put("valuesNotAdded", valuesNotAdded);
            // Called after persisting because it removes the matched keys from changeProp's key
            // set as it computes the unknown ones.
            checkUserFields(templateFields, changeProp, operation);
        } else if (operation.equalsIgnoreCase("UPDATE")) {
        	// Moving into an approved or rejected status requires approve permission, so this
        	// check must come before the update is written.
        	checkUserStageApprove(values,userId,changeId);
            CMSubmission.getInstance().updateBasicChangeDetails(String.valueOf(changeId), values, "");

            result.put("success", "Success");
            result.put("valuesNotAdded", valuesNotAdded);
            checkUserFields(templateFields, changeProp, operation);
        }

        if(valuesNotAdded.size() > 0){
        	LOGGER.log(Level.INFO, "\n Fields which are not added because of Invalid values are listed below \n\t" + valuesNotAdded);
        }
        return result;
    }
    
    private Boolean checkUserStageApprove(HashMap<String,Object> values, Long userId, Long changeId) throws Exception{
    	try{
    		CMQueryUtil cmQObj = CMQueryUtil.getInstance(); 
    		
    		// Only runs when the request resolved both stage and status; both are stored as ID
    		// strings at this point.
    		if(values.containsKey("WFSTATUSID") && values.containsKey("WFSTAGEID")){
    			
    			String stageId = (String) values.get("WFSTAGEID");
    			String statusId = (String) values.get("WFSTATUSID");
    			
    			Long stage = Long.parseLong(stageId);
    			Long status = Long.parseLong(statusId);
    			
    			Long appId = cmQObj.getApprovedStatusId(stage);
    			Long rejId = cmQObj.getRejectedStatusId(stage);
    			
    			// Both status IDs belong to the target stage; a match with either one requires the
    			// approve flag from the "MAIN" permission table.
    			if(status.compareTo(appId)==0 || status.compareTo(rejId)==0){
    				Map accessPer = AccessTheChange.getInstance().getUIPermissionsForChange(null, null, String.valueOf(changeId), stage, userId);
    		    	Hashtable permission = (Hashtable) accessPer.get("MAIN");
    		    	Boolean approvePermission = (Boolean) permission.get("approve");
    		    	
    		    	if(approvePermission){
    		    		return true;
    		    	}
    		    	else{
    		    		SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "You dont have permission to approve the change");
    		    	}	
    			}
    		}
    	}
    	catch(Exception e){
    		LOGGER.log(Level.INFO, "Exception while checking user Approval permision ");
    		e.printStackTrace();
    		throw e;
    	}
    	return true;
    }
    
    
    
    /**
     * On UPDATE, copies the change's current user-defined, service and asset values into values
     * when the request did not set them, so updateBasicChangeDetails receives the complete set for
     * these columns.
     */
    private void includeExistingData(HashMap values, HashMap changeDetails, HashMap templateInfo){
    	HashMap templateFields = (HashMap)templateInfo.get("TEMPLATE_FIELDS");
    	
    	Iterator<String> dispIterator = templateFields.keySet().iterator();
		while(dispIterator.hasNext()){
			String fieldName = dispIterator.next();
			String dbName = (String)templateFields.get(fieldName);
			changeDetails.get(fieldName);
			// The test is on the database column name, so a user-defined column is one whose name
			// contains "UDF".
			if(dbName.indexOf("UDF")!=-1){
				if(!values.containsKey(dbName) && changeDetails.containsKey(fieldName)){
					Object val = changeDetails.get(fieldName);
					values.put(dbName, val.toString());
				}
			}
			else if(dbName.contains("SERVICE") || dbName.contains("ASSET")){
				if(!values.containsKey(dbName) && changeDetails.containsKey(fieldName)){
					// The existing services or assets are held as a map keyed by ID; its keys
					// become the string array the column expects, for example keys 12 and 15 give
					// ["12", "15"].
					HashMap detMap = (HashMap)changeDetails.get(fieldName);
					String[] valArray = new String[detMap.size()];
					
					Set keySet = detMap.keySet();
					Iterator keyIterator = keySet.iterator();
					int i=0;
					while(keyIterator.hasNext()){
						Object value1 = keyIterator.next();
						valArray[i]= value1.toString();
						i++;
					}
					
					values.put(dbName, valArray);
				}
			}
		}
    }
    
    /**
     * Logs request keys that are not template fields; removeAll works on the live key set, so
     * those keys are also removed from changeProp itself.
     */
    private void checkUserFields(HashMap templateFields, Properties changeProp, String operation){
    	HashMap templateInfo = (HashMap)templateFields.get("TEMPLATE_FIELDS");
    	if(!templateInfo.keySet().containsAll(changeProp.keySet())){
    		Set changePropSet = changeProp.keySet();
    		changePropSet.removeAll(templateInfo.keySet());
    		LOGGER.log(Level.INFO, "Fields which are not added are shown below \n Fields which are not present in the change" + changePropSet);
    	}
    }

    /**
     * Compares API field names: the mandatory keys must all be found among the template default
     * keys and the request keys, and the check only applies to ADD with the FIELDS_CHECK type.
     */
    private void checktemplateMandatory(Set values, String templateName, HashMap templateFields, HashMap changeDetails, String operation, String checktype) throws SDPAPIException{
    	
    	HashMap mandatoryFields = (HashMap)templateFields.get("MANDATORY_FIELDS");
    	HashMap defaultFields = (HashMap)templateFields.get("DEFAULT_VALUES");
    	
    	Set tempSet = defaultFields.keySet();
    	Set finalSet = new HashSet();
    	finalSet.addAll(tempSet);
    	finalSet.addAll(values);
    	if (operation.equalsIgnoreCase("ADD") && checktype.equalsIgnoreCase("FIELDS_CHECK")) {
            if (finalSet.containsAll(mandatoryFields.keySet()) == false) {
            SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "All Mandatory Fields for the template "+templateName +" are not entered" + "\n Please enter all the mandatory fields with their corresponding values  .\n The mandatory Fields are " + mandatoryFields.keySet() + "");
            }
        }
    }
    
    
    private void checkCloseMandatory(Long changeId, Long userID, HashMap changeDetails, HashMap values, String operation) throws Exception{
    	ChangeTemplateUtil chgtpltUtil =  ChangeTemplateUtil.getInstance();
    	Locale locale = ResourcesUtil.getInstance().getLocale(userID);
    	SDResourceBundle bnd = new SDResourceBundle(locale);
    	new AeSdpBridgeImpl();
    	
    	ChangeAdminUtil chngAdmin = ChangeAdminUtil.getInstance();
    	// The Close stage and its Completed status are found by name; the mandatory-field list
    	// below is enforced only when the change is being moved to exactly that pair.
    	Long closeStageId = chngAdmin.getStageId("Close");
    	Long completedStatusId = chngAdmin.getStatusId(closeStageId, "Completed");

    	// Both stage and status must be in values; otherwise the change is not moving to a new
    	// state and nothing is checked.
    	if(values.containsKey("WFSTAGEID") && values.containsKey("WFSTATUSID")){
    		String stageID = (String)values.get("WFSTAGEID");
        	Long currStage = null;
        	if(stageID!=null){
        		currStage = Long.parseLong(stageID);
        	}
        	
        	String statusID = (String)values.get("WFSTATUSID");
        	Long currStatus = null;
        	if(statusID!=null){
        		currStatus = Long.parseLong(statusID);
        	}

        	JSONObject clsObject = null;
        	
        	// ADD has no change yet, so the close-mandatory list comes from the template ID in
        	// values; UPDATE asks for the list for this change and the target status.
        	if(operation.equalsIgnoreCase("ADD")){
        		clsObject = cmAcc.getAllCloseMandFields(changeId, Long.parseLong((String)values.get("TEMPLATEID")));
        	}
        	else{
        		clsObject = cmAcc.getCloseMandFields(changeId, null, null, currStatus);
        	}
        	if(currStage.compareTo(closeStageId) == 0 && currStatus.compareTo(completedStatusId) == 0){
        		if (clsObject != null && clsObject.length() > 0) {
        			String mandatoryNames = "";

                	// A field counts as provided if it is a column key in values or, on UPDATE, an
                	// API-name key in the existing details.
                	Set<String> changeValues = new HashSet(values.keySet());

                	if(operation.equalsIgnoreCase("UPDATE")){
                		changeValues.addAll(changeDetails.keySet());
                	}

            		// The JSON groups fields by stage; each entry carries stage_name and a fields
            		// object of field name to display name, and built-in display names are
            		// resource keys translated through the bundle.
            		Iterator<String> outerKeys = clsObject.keys();
            		while (outerKeys.hasNext()) {
                        String key = outerKeys.next();
                        JSONObject stageWiseList = clsObject.getJSONObject(key);
                        String stageName = stageWiseList.getString("stage_name");
                        JSONObject fieldsList = stageWiseList.getJSONObject("fields");

                        StringBuilder builder = new StringBuilder("");

                        Iterator<String> fieldsItr = fieldsList.keys();
                        while (fieldsItr.hasNext()) {
                            String fldName = fieldsItr.next();
                            if (!changeValues.contains(fldName)) {

                                String displayname = fieldsList.getString(fldName);
                                if (fldName.indexOf("UDF_") < 0) {
                                    displayname = bnd.getString(displayname);
                                }
                                builder.append(displayname + ", ");
                            }
                        }

                        if (builder.length() > 0) {
                            // Builds text such as "Implementation: Risk, Impact, " per stage; the
                            // trailing comma and space are cut off with lastIndexOf before the
                            // message is thrown.
                            mandatoryNames += stageName + ": " + builder.toString();
                        }
                	}
            		if (!mandatoryNames.equals("")) {
            			Object templateID = null;
            			String templateName = null;
            			
            			// The template name shown in the error comes from values when TEMPLATEID
            			// is present, which is the ADD path, otherwise from the existing change.
            			if (changeDetails!=null && changeDetails.containsKey("templatename")) {
                            templateID = (Long) changeDetails.get("templatename");
                            templateName = chgtpltUtil.getTemplateName((Long) templateID);
                        }
            			if (values != null && values.containsKey("TEMPLATEID")) {
							templateID = (String) values.get("TEMPLATEID");
							templateName = chgtpltUtil.getTemplateName(Long.parseLong(templateID.toString()));
                        }
            			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "All the  Mandatory Fields neccessary for closing the change with the template name as  "+ templateName+" are not entered. " + "\n Please enter all the mandatory fields with their corresponding values  .\n The mandatory Fields are " + mandatoryNames.substring(0, mandatoryNames.lastIndexOf(", ")));
                	}
                }
        	}
    	}
    }

    /** <p> Add other Change field values for ADD or UPDATE operation.
     *
     * @param changeProp Change details (Properties format)
     * @param values HashMap of values collected so far
     * @param templateFieldInfo HashMap of template field information
     * @param valuesNotAdded HashMap of values that could not be added
     * @param operation String
     * @param changeDetails Details of change that need to be updated
     * @return HashMap
     * @exception  Exception
     */
    private HashMap<String, Object> addOtherChangeFields(Properties changeProp, HashMap<String, Object> values, HashMap templateFieldInfo, HashMap valuesNotAdded, String operation, HashMap changeDetails) throws Exception{

    	AeSdpBridgeImpl sdpBridge = new AeSdpBridgeImpl();
        // Unpacks the three maps built by getAssociatedFields; every lookup below uses lowercase
        // API names as keys and the TEMPLATE_FIELDS values as database column names.
        HashMap templateFields = (HashMap)templateFieldInfo.get("TEMPLATE_FIELDS");
        HashMap mandatoryFields = (HashMap) templateFieldInfo.get("MANDATORY_FIELDS");
        HashMap defaultFields = (HashMap)templateFieldInfo.get("DEFAULT_VALUES");
        
        HdServiceDeskUtil hdUtil = HdServiceDeskUtil.getInstance();
        CMCrossQueryUtil cmCQUtil = CMCrossQueryUtil.getInstance();
        ServiceDeskUtil serviceUtil = ServiceDeskUtil.getInstance();
        SDUtil sdUtil = SDUtil.getInstance();
        APIUtil apiUtil = APIUtil.getInstance();
        CMQueryUtil cmUtil =  CMQueryUtil.getInstance();

        String tempId=null;
        // TEMPLATEID is in values only on ADD; UPDATE reads the template ID from the existing
        // details instead. The name is used only in error messages.
        tempId = (String) values.get("TEMPLATEID");
        String templateName=null;
        if(tempId!=null){
        	templateName = ChangeTemplateUtil.getInstance().getTemplateName(Long.valueOf(tempId));
        }
        else{
        	Object tmpId = changeDetails.get("templatename");
        	templateName = ChangeTemplateUtil.getInstance().getTemplateName((Long)tmpId);
        }
        
        //For REQUESTER.
        Boolean checkUserPer = false;
        	// The requester is resolved by user name; a known user sets INITIATORID and reqName, a
        	// literal "NULL" on UPDATE clears it, and an unknown name is kept with an empty
        	// INITIATORID only if the caller holds the AddingRequester role.
        	if (changeProp.containsKey("requestedby") && (changeProp.getProperty("requestedby") != null) && !"".equals(changeProp.getProperty("requestedby").trim())) {
            
                String reqName = changeProp.getProperty("requestedby").trim();
                Boolean isMandatory = mandatoryFields.containsKey("requestedby");
             	  	
             	if(reqName!=null && !"".equals(reqName)){
             		
            		Long reqId = serviceUtil.getUserID(reqName);
                 	
                 	if (reqId != null && operation!=null) {
                 		values.put("INITIATORID", reqId.toString());
                 		values.put("reqName", reqName);
                 	} 
                 	else if(operation.equalsIgnoreCase("update") && reqName.equalsIgnoreCase("NULL")){
                 		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "requestedby");
                 	}
                 	else {
                 		checkUserPer = HdServiceDeskUtil.getInstance().isUserContainsRole("AddingRequester");
                 		if (checkUserPer) {
                 			values.put("reqName", reqName);
                 			values.put("INITIATORID", "");
                 		} 
                 		else {
                 			valuesNotAdded.put("requestedby", "User does not have permission");
                 		}
                 	}
             	}
             }
        	
            // After the request value is handled, checkAndAddValues applies the template default
            // and mandatory rules; on UPDATE this happens only when the request named the field.
            if (operation.equalsIgnoreCase("ADD")) {
            	checkAndAddValues(values, changeProp, templateFieldInfo, "requestedby", valuesNotAdded, "ADD");
            } 
            else if(operation.equalsIgnoreCase("update") && changeProp.containsKey("requestedby")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "requestedby", valuesNotAdded, "update");
            }

            //Site name value
            Object siteId = addSiteToChange(changeDetails, values, changeProp, operation,  templateFieldInfo, valuesNotAdded);

            //Group value
            Object groupId = addGroupTochange(changeDetails, values, changeProp, operation, templateFieldInfo, valuesNotAdded);

            //For technician
            Long techId = null;
            // The named user must be a technician. Without a group in this request the technician
            // must belong to the site, and with a group must belong to that group; otherwise
            // TECHNICIANID is simply not set.
            if (changeProp.containsKey("technician") && (changeProp.getProperty("technician") != null) && !"".equals(changeProp.getProperty("technician").trim()) ) {
            	
                Boolean isMandatory = mandatoryFields.containsKey("technician");
                String techName = changeProp.getProperty("technician").trim();
                techId = serviceUtil.getUserID(techName);
                Boolean isTech = UserAdminUtil.getInstance().isTechnician(techId);
                
                Long techGroup = null;
                if(groupId!=null){
                	techGroup = (Long)groupId;
                }
                else if(groupId==null && changeDetails!=null && changeDetails.containsKey("groupname")){
                    Object val = changeDetails.get("groupname");
                    Long valID = Long.parseLong(val.toString());
                    if(valID!=0){
                    	techGroup = valID;
                    }
                }
                	
                if (techId!=null && groupId==null && isTech) {
                	// siteId is whatever addSiteToChange returned, so it is null when the request
                	// named no valid site.
                	Boolean isTechInGroup =  HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(techId, (Long)siteId);
                	if(isTechInGroup){
                		values.put("TECHNICIANID", techId.toString());
                	}
                }
                else if (techId!=null && groupId!=null && isTech){
                	Boolean isTechInGroup =  sdpBridge.isGTRelated((Long)groupId, techId);
                	if(isTechInGroup){
                		values.put("TECHNICIANID", techId.toString());
                	}
                }
                else if(operation.equalsIgnoreCase("UPDATE") && techName.equalsIgnoreCase("NULL")){
                	checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "technician");
                }
            }
            //technician default value
            if(defaultFields.containsKey("technician") && operation.equalsIgnoreCase("ADD") && !values.containsKey("TECHNICIANID"))
            {
                if (values.containsKey("GROUPID")) {
                    String gId = (String) values.get("GROUPID");
                    Object tecId = defaultFields.get("technician");
                    Boolean isTechInGroup = sdpBridge.isGTRelated(Long.parseLong(gId), (Long) tecId);
                    if (isTechInGroup) {
                        values.put("TECHNICIANID", tecId.toString());
                    }
                } else if (values.containsKey("SITEID")) {
                    String sid = (String) values.get("SITEID");
                    Object tecId = defaultFields.get("technician");
                    Boolean isTechInGroup =  HdServiceDeskUtil.getInstance().isTechAssociatedtoSite((Long) tecId, Long.parseLong(sid));
                    if (isTechInGroup) {
                        values.put("TECHNICIANID", tecId.toString());
                    }
                }
            }
            else if(operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("technician")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "technician", valuesNotAdded, "UPDATE");
            }



            //Adding category
            if(operation.equalsIgnoreCase("ADD")){
            	// On ADD the category chain runs through addCategoryValues, which calls
            	// addSubCatValues, which calls addItemValues, each level filtered by its parent's
            	// ID.
            	addCategoryValues(changeProp, templateFieldInfo, values, valuesNotAdded);
            }

            // UPDATE edits the category chain here. A new category clears subcategory and item, a
            // new subcategory clears item, and "NULL" clears its level and those below; each lower
            // level must belong to the new parent or to the one already on the change.
            if(operation.equalsIgnoreCase("UPDATE") && (changeProp.containsKey("category") || changeProp.containsKey("subcategory") || changeProp.containsKey("item"))){

            	Long subCatId = null;
            	Long prevItemId = null;
            	Long itemId = null;

            	Boolean isCatMandatory = mandatoryFields.containsKey("category");
            	Boolean isSubMandatory = mandatoryFields.containsKey("subcategory");
            	Boolean isItemMandatory = mandatoryFields.containsKey("item");

            	Long categoryId = null;
            	if(changeProp.containsKey("category") && templateFields.containsKey("category")){
            		String catName = changeProp.getProperty("category").trim();
            		if(catName.equalsIgnoreCase("NULL")){
            			values.put("CATEGORYID", null);
            			values.put("SUBCATEGORYID", null);
            			values.put("ITEMID", null);
            		}
            		else{
            			// getKeyForValue maps a name to its ID in the definition table; both null
            			// and -1 are treated as "not found".
            			categoryId = (Long) sdUtil.getKeyForValue(WorkOrderUtil.getInstance().categoryDefinition(), catName);
            			if (categoryId!=null && categoryId!=-1) {
            				values.put("CATEGORYID", categoryId.toString());
            				values.put("SUBCATEGORYID", null);
            				values.put("ITEMID", null);
            			}
            		}
            		// A key present with a null value, as after "NULL", counts as handled; only a
            		// name that did not resolve leaves the key absent and is reported.
            		if(!values.containsKey("CATEGORYID")){
            			valuesNotAdded.put("Category", catName + " is a Invalid category");
            		}
            	}
            	else{
            		// When the category is not being changed, the current one from the details map
            		// is the parent used for the subcategory lookup.
            		categoryId = (Long)changeDetails.get("category"); 
            	}

            	//adding subcategory
            	Long subCategoryId = null;
                if(changeProp.containsKey("subcategory") && templateFields.containsKey("subcategory")){
                	String subCategory = changeProp.getProperty("subcategory").trim();
                	if(subCategory.equalsIgnoreCase("NULL")){
                		values.put("SUBCATEGORYID", null);
                		values.put("ITEMID", null);	
                	}
                	else{
                		Hashtable<Long, String> subTable = WorkOrderUtil.getInstance().subCategoryDefinition();
                		Long subcatActiveId = (Long)sdUtil.getKeyForValue(subTable,subCategory);
                		if(subcatActiveId!=null && subcatActiveId!=-1){
                			// The stored spelling of the subcategory name is looked up again under
                			// the chosen category, since the same name can exist under several
                			// categories.
                			String subNameAsInDb = subTable.get(subcatActiveId);
                			if(categoryId!=null && categoryId!=-1){
                				subCategoryId =  WorkOrderUtil.getInstance().getSubcategoryIDForSubCategoryName(subNameAsInDb, categoryId);
                			}
                			if (subCategoryId!=null && subCategoryId!=-1) {
                				values.put("SUBCATEGORYID", subCategoryId.toString());
                				values.put("ITEMID", null);
                			}
                		}
                	}

                	// The subcategory is reported both when it failed to resolve and when its
                	// column holds null, whether cleared by "NULL" or by a category change above.
                	if(!values.containsKey("SUBCATEGORYID")){
                		valuesNotAdded.put("Subcategory", subCategory + " is an invalid Subcategory");
                	}
                	else if(values.get("SUBCATEGORYID")==null){
                		valuesNotAdded.put("Subcategory", subCategory + "is an invalid Subcategory");
                	}
                }
                else{
                	subCategoryId = (Long)changeDetails.get("subcategory"); 
                }

                //adding item
                if(changeProp.containsKey("item") && templateFields.containsKey("item")){
                	String item = changeProp.getProperty("item").trim();
                	if(item.equalsIgnoreCase("NULL")){
                		values.put("ITEMID", null);
                	}
                	else{
                		Long itemActiveId =  (Long)sdUtil.getKeyForValue(WorkOrderUtil.getInstance().itemDefinition(), item);
                		
                		WorkOrderUtil.getInstance().itemDefinition();
                		if(itemActiveId!=null && itemActiveId!=-1){
                			// The item's stored name is used to find its ID within the chosen
                			// subcategory; an item under another subcategory leaves ITEMID absent.
                			item = SDUtil.getItemName(itemActiveId, null);
                			if(subCategoryId!=null && subCategoryId!=-1){
                				itemId =  WorkOrderUtil.getInstance().getItemIDForItemName(item, subCategoryId);
                			}
                			if (itemId!=null && itemId!=-1) {
                				values.put("ITEMID", itemId.toString());
                			}
                		}
                	}
                	if(!values.containsKey("ITEMID")){
                		valuesNotAdded.put("Item", item + " is an Invalid item");
                	}
                	else if(values.get("ITEMID")==null)
                	{
                		valuesNotAdded.put("Item", item + " is an Invalid item");	
                	}
                		
                }
                
                // Run after all three levels, so clearing a mandatory level, including through the
                // cascade from a new category, is refused; for example a new category alone clears
                // a mandatory subcategory and raises the error.
                if(isCatMandatory && values.get("CATEGORYID") == null){
                    SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "category is a mandatory field. Please provide a valid value for the field. \nThe mandatory Fields for this template " + templateName + " are "+ mandatoryFields.keySet() +"");
                }
                if(isSubMandatory && values.get("SUBCATEGORYID")==null){
                	 SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "subcategory is a mandatory field. Please provide a valid value for the field. \nThe mandatory Fields for this template " + templateName + " are "+ mandatoryFields.keySet() +"");
                }
                if(isItemMandatory && values.get("ITEMID")==null){
                	SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "item is a mandatory field. Please provide a valid value for the field. \nThe mandatory Fields for this template " + templateName + " are "+ mandatoryFields.keySet() +"");
                }
            }

            //adding priority
            if (changeProp.containsKey("priority") && (changeProp.getProperty("priority") != null) && !"".equals(changeProp.getProperty("priority").trim())) {
            	
            	// Priority is applied only if the template shows the field; a name that does not
            	// resolve leaves PRIORITYID unset for checkAndAddValues to report.
            	if(templateFields.containsKey("priority")){
                    String priority = changeProp.getProperty("priority").trim();
                    Object priorityId = sdUtil.getKeyForValue(WorkOrderUtil.getInstance().priorityDefinition(), priority);
                  
                    Boolean isMandatory = templateFields.containsKey("PRIORITYID") ;
                    if (priorityId != null) {
                              values.put("PRIORITYID", priorityId.toString());
                    } 
                    else if(operation.equalsIgnoreCase("UPDATE") && priority.equalsIgnoreCase("NULL")){
                		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "priority");
                	}
            	}
            }
            if(operation.equalsIgnoreCase("ADD")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "priority", valuesNotAdded, "ADD");
            }
            else if(operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("priority")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "priority", valuesNotAdded, "UPDATE");
            }

            //adding description
            if(changeProp.containsKey("description") && (changeProp.getProperty("description") != null) && !"".equals(changeProp.getProperty("description").trim()) ){
                // The description is stored untrimmed; on UPDATE the literal "NULL" clears it to
                // an empty string, while on ADD that text is stored as written.
                String desc = changeProp.getProperty("description");
                
                if(desc != null){
                	values.put("FULL_DESCRIPTION", desc);
                }
               
                if(desc.equalsIgnoreCase("NULL") && operation.equalsIgnoreCase("UPDATE")){
                	values.put("FULL_DESCRIPTION", ""); 
                }
            }
            if(operation.equalsIgnoreCase("ADD")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "description", valuesNotAdded, "ADD");
            }
            else if(operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("description")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "description", valuesNotAdded, "UPDATE");
            }


            //adding urgency
            if (changeProp.containsKey("urgency") && (changeProp.getProperty("urgency") != null) && !"".equals(changeProp.getProperty("urgency").trim())) {
            	
            	if(templateFields.containsKey("urgency")){
            		String urgency = changeProp.getProperty("urgency").trim();
            		// Urgency follows the same pattern as priority: lookup by name in the urgency
            		// definitions, then "NULL" on UPDATE clears a non-mandatory field.
            		Object urgencyId = sdUtil.getKeyForValue(SDUtil.urgencyDefinition(), urgency);
            		
            		Boolean isMandatory = templateFields.containsKey("urgency");
            		if (urgencyId != null) {
            			values.put("URGENCYID", urgencyId.toString());
            		} 
            		else if(operation.equalsIgnoreCase("UPDATE") && urgency.equalsIgnoreCase("NULL")){
                		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "urgency");
            		}	
            	}
            }
            if(operation.equalsIgnoreCase("ADD")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "urgency", valuesNotAdded, "ADD");
            }
            else if(operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("urgency")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "urgency", valuesNotAdded, "UPDATE");
            }
            //adding change type
            Object changeTypeId = null;
            // Unlike the other fields this test does not trim, so a blank change type still enters
            // this block; lookup uses only active change types.
            if (changeProp.containsKey("changetype") && (changeProp.getProperty("changetype") != null) && !"".equals(changeProp.getProperty("changetype")) ) {
            	
            	if(templateFields.containsKey("changetype")){
                    String changeType = changeProp.getProperty("changetype").trim();
                    changeTypeId = sdUtil.getKeyForValue(new Hashtable<Long, String>(AccessTheChange.getActiveChangeTypeDefinition(null)), changeType);
                    Boolean isMandatory = mandatoryFields.containsKey("changetype");

                    if (changeTypeId != null) {
                        values.put("CHANGETYPEID", changeTypeId.toString());
                    } 
                    else if(operation.equalsIgnoreCase("UPDATE") && changeType.equalsIgnoreCase("NULL")){
                		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "changetype");
                	}
            	}
            }
            if(operation.equalsIgnoreCase("ADD")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "changetype", valuesNotAdded, "ADD");
            }
            else if(operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("changetype")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "changetype", valuesNotAdded, "UPDATE");
            }

            //adding impact value
            if (changeProp.containsKey("impact") && (changeProp.getProperty("impact") != null) && !"".equals(changeProp.getProperty("impact").trim())) {
            	
            	if(templateFields.containsKey("impact")){
                    String impact = changeProp.getProperty("impact").trim();
                    // Impact names are resolved against the impact definitions; an unmatched name
                    // is left for checkAndAddValues to report.
                    Object impactId = sdUtil.getKeyForValue(SDUtil.impactDefinition(), impact);
                    Boolean isMandatory = mandatoryFields.containsKey("impact");

                    if (impactId != null) {
                        values.put("IMPACTID", impactId.toString());
                    } 
                    else if(operation.equalsIgnoreCase("UPDATE") && impact.equalsIgnoreCase("NULL")){
                		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "impact");
                	}
            	}
            }
            if(operation.equalsIgnoreCase("ADD")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "impact", valuesNotAdded, "ADD");
            }
            else if(operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("impact")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "impact", valuesNotAdded, "UPDATE");
            }

            //scheduled start and end time
            String scheduledStartTime = null;
            String scheduledEndTime = null;
            Date startDate = null;
            Date endDate = null;
            // When both times are sent, each must parse and start must come strictly before end;
            // equal or reversed times are reported for both fields, and an unparsable one is left
            // for checkAndAddValues. This branch does not check the template fields.
            if(changeProp.containsKey("scheduledstarttime") && changeProp.containsKey("scheduledendtime")){

            	if(changeProp.getProperty("scheduledstarttime")!=null && !"".equals(changeProp.getProperty("scheduledstarttime").trim())){
            		scheduledStartTime = changeProp.getProperty("scheduledstarttime").trim();
                	startDate = checkDateFormat(scheduledStartTime);
            	}
            	if(changeProp.getProperty("scheduledendtime")!=null && !"".equals(changeProp.getProperty("scheduledendtime").trim())){
            		scheduledEndTime = changeProp.getProperty("scheduledendtime").trim();
            		endDate = checkDateFormat(scheduledEndTime);
            	}
                if ((startDate!=null && endDate!=null) && startDate.before(endDate)) {
 					values.put("SCHEDULEDSTARTTIME", apiUtil.convertDateToLong(scheduledStartTime)); 
 					values.put("SCHEDULEDENDTIME", apiUtil.convertDateToLong(scheduledEndTime));
                } else if(startDate!=null && endDate!=null) {
                    valuesNotAdded.put("ScheduledStartTime", "start date is ahead of end date");
                    valuesNotAdded.put("ScheduledEndTime", "start date is ahead of end date");
                }
             }
                else if(changeProp.containsKey("scheduledstarttime") && (changeProp.getProperty("scheduledstarttime") != null) && !"".equals(changeProp.getProperty("scheduledstarttime").trim()) && templateFields.containsKey("scheduledstarttime"))
                	{
                	scheduledStartTime = changeProp.getProperty("scheduledstarttime").trim();
                	startDate = checkDateFormat(scheduledStartTime);
                    if (startDate!=null && operation.equalsIgnoreCase("ADD")) {
                        values.put("SCHEDULEDSTARTTIME", apiUtil.convertDateToLong(scheduledStartTime));
                    }else if(startDate!=null && operation.equalsIgnoreCase("UPDATE")){
                    	updateSchDate("scheduledstarttime", "scheduledendtime", values, valuesNotAdded, changeDetails, changeProp, templateFields);
                    }
                }
                else if(changeProp.containsKey("scheduledendtime") && (changeProp.getProperty("scheduledendtime") != null) && !"".equals(changeProp.getProperty("scheduledendtime").trim()) && templateFields.containsKey("scheduledendtime")){
                	scheduledEndTime = changeProp.getProperty("scheduledendtime").trim();
                	endDate = checkDateFormat(scheduledEndTime);
                	// Only the end time sent: ADD stores it if it parses, while UPDATE checks it
                	// against the existing start time.
                	if(operation.equalsIgnoreCase("ADD")){
                		if (endDate!=null) {
                    		values.put("SCHEDULEDENDTIME", apiUtil.convertDateToLong(scheduledEndTime)); 
                    	}
                	}
                    else if(operation.equalsIgnoreCase("UPDATE")){
                    	updateSchDate("scheduledendtime", "scheduledstarttime", values, valuesNotAdded, changeDetails, changeProp, templateFields);
                    }
                }
            
            // On ADD this applies defaults and mandatory rules to both times even when neither was
            // sent; on UPDATE the mandatory error needs the field to be in the request.
            if(operation.equalsIgnoreCase("ADD")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "scheduledstarttime", valuesNotAdded, "ADD");
            	checkAndAddValues(values, changeProp, templateFieldInfo, "scheduledendtime", valuesNotAdded, "ADD");
            }	
            else if(operation.equalsIgnoreCase("UPDATE")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "scheduledstarttime", valuesNotAdded, "UPDATE");
            	checkAndAddValues(values, changeProp, templateFieldInfo, "scheduledendtime", valuesNotAdded, "UPDATE");
            }
           

            //risk value

            if (changeProp.containsKey("risk") && (changeProp.getProperty("risk") != null) && !"".equals(changeProp.getProperty("risk").trim())) {
            	
            	if(templateFields.containsKey("risk")){
                    String riskName = changeProp.getProperty("risk").trim();
                    // Risk is matched case-insensitively among active risks only; no match leaves
                    // RISKID unset, and "NULL" on UPDATE clears the field unless it is mandatory.
                    ReadOnlyMap riskMap = cmUtil.getActiveRiskDetails(null);

                    Boolean isMandatory = mandatoryFields.containsKey("risk");
                    Long riskId = null;
                    Iterator riskIterator = riskMap.keySet().iterator();
                    while (riskIterator.hasNext()) {
                        riskId = (Long) riskIterator.next();
                        if (riskName.equalsIgnoreCase((String) riskMap.get(riskId))) {
                            values.put("RISKID", riskId.toString());
                            break;
                        }
                    }
                    if(operation.equalsIgnoreCase("UPDATE") && riskName.equalsIgnoreCase("NULL")){
                		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "risk");
                	}
            	}
                                     
            }
            
            if(operation.equalsIgnoreCase("ADD")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "risk", valuesNotAdded, "ADD");
            }
            else if(operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("risk")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "risk", valuesNotAdded, "UPDATE");
            }
            
            //reason for change value
            
            if (changeProp.containsKey("reasonforchange") && (changeProp.getProperty("reasonforchange") != null) && !"".equals(changeProp.getProperty("reasonforchange").trim())) {
            	
            	if(templateFields.containsKey("reasonforchange")){

            		String riskName = changeProp.getProperty("reasonforchange").trim();
            		// Reasons for change use the same lookup pattern as risk, against the active
            		// reason list.
            		ReadOnlyMap riskMap = cmUtil.getActiveReasonForChangeDetails(null);

            		Boolean isMandatory = mandatoryFields.containsKey("reasonforchange");
            		Long riskId = null;
            		Iterator riskIterator = riskMap.keySet().iterator();
            		while (riskIterator.hasNext()) {
            			riskId = (Long) riskIterator.next();
            			if (riskName.equalsIgnoreCase((String) riskMap.get(riskId))) {
            				values.put("REASONFORCHANGEID", riskId.toString());
            				break;
            			}
            		}
            		if(operation.equalsIgnoreCase("UPDATE") && riskName.equalsIgnoreCase("NULL")){
                		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "reasonforchange");
                	}	
            	}
            } 
            if(operation.equalsIgnoreCase("ADD")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "reasonforchange", valuesNotAdded, "ADD");
            }
            else if(operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("reasonforchange")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "reasonforchange", valuesNotAdded, "UPDATE");
            }

            // Loaded once and shared by the request value and the template default below.
            Hashtable serviceMap = SDUtil.serviceDefinition();
            //services affected
            if (changeProp.containsKey("servicesaffected") && (changeProp.getProperty("servicesaffected") != null) && !"".equals(changeProp.getProperty("servicesaffected").trim()) ) {
            	
            	if(templateFields.containsKey("servicesaffected")){
                    String[] value = null;
                    String service = changeProp.getProperty("servicesaffected");
                    if(operation.equalsIgnoreCase("UPDATE") && service.equalsIgnoreCase("NULL")){
                    	checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "servicesaffected");
                    }
                    else{
                		// addServiceValuedFields accepts either a bracketed comma list or one
                		// name; an empty result is reported here unless the helper already
                		// recorded which names failed.
                		value = addServiceValuedFields(service, "servicesaffected",serviceMap, valuesNotAdded);
                		if (value != null && value.length > 0) {
                			values.put("SERVICEID", value);
                		}else if(!valuesNotAdded.containsKey("servicesaffected")) {
                			valuesNotAdded.put("servicesaffected", "Invalid Services "+service);
                		}
                    }
            	}
            }
            if(!values.containsKey("SERVICEID") && defaultFields.containsKey("servicesaffected") && operation.equalsIgnoreCase("ADD")){
            	String[] value = null;
                // The default was stored by getAssociatedFields as a list printed with toString,
                // such as "[Email, VPN]", so it passes through the same bracketed parser.
                String service = (String)defaultFields.get("servicesaffected");
           		value = addServiceValuedFields(service, "servicesaffected", serviceMap, valuesNotAdded);
           		if (value != null) {
           			values.put("SERVICEID", value);
           		}
            }          
            
            // On UPDATE this runs only when the request names services, because
            // includeExistingData later copies the change's current services.
            if (mandatoryFields.containsKey("servicesaffected") && !values.containsKey("SERVICEID") && (operation.equalsIgnoreCase("ADD") || changeProp.containsKey("servicesaffected"))) {
                SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "servicesaffected is a mandatory field. Please provide a valid value for the field. \nThe mandatory Fields for this change  are " + mandatoryFields.keySet() + "");
            }

            // Assets follow the services pattern, but addassetValues accepts only assets inside
            // the user's sites.
            Boolean isAssetMandatory = mandatoryFields.containsKey("assets");
            //asset value
            if (changeProp.containsKey("assets") && (changeProp.getProperty("assets") != null) && !"".equals(changeProp.getProperty("assets").trim()) ) {
                
            	if(templateFields.containsKey("assets")){
                    String[] value = null;
                    String asset = changeProp.getProperty("assets");
                    if(operation.equalsIgnoreCase("UPDATE") && asset.equalsIgnoreCase("NULL")){
                    	checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "assets");
                    }
                    else{
                		value = addassetValues(asset, valuesNotAdded);
                        if (value != null && value.length > 0) {
                            values.put("ASSETID", value);
                      
                        }else if(!valuesNotAdded.containsKey("assets")) {
                            valuesNotAdded.put("assets", "Invalid Assets "+asset);
                        }
                    }
            	}
            }
            
            if(!values.containsKey("ASSETID") && defaultFields.containsKey("assets") && operation.equalsIgnoreCase("ADD")){
            	String[] value = null;
                String asset = (String)defaultFields.get("assets");
           		value = addassetValues(asset, valuesNotAdded);
           		if (value != null) {
           			values.put("ASSETID", value);
           		}
            }          
            
            if (!values.containsKey("ASSETID") && isAssetMandatory && (operation.equalsIgnoreCase("ADD") || changeProp.containsKey("assets"))) {
                SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "assets is a mandatory field. Please provide a valid value for the field. \nThe mandatory Fields for this change  are " + mandatoryFields.keySet() + "");
            }

            // changemanager
            if (changeProp.containsKey("changemanager") && (changeProp.getProperty("changemanager") != null) && !"".equals(changeProp.getProperty("changemanager").trim()) ) {
            	
        			// Only users holding the change-manager role qualify; the name is compared
        			// case-insensitively but is not trimmed first.
        			Map cmHash = hdUtil.getUsersforRole(cmCQUtil.getSDCMRoleID(), null);
            		String manager = changeProp.getProperty("changemanager");
            		Iterator managerIterator = cmHash.keySet().iterator();
            		Boolean isMandatory = mandatoryFields.containsKey("changemanager");
            		while (managerIterator.hasNext()) {
            			Long id = (Long) managerIterator.next();
            			String value = (String) cmHash.get(id);
            			if (manager.equalsIgnoreCase((String) cmHash.get(id))) {
            				values.put("CHANGEMANAGERID", id.toString());
            				break;
            			}
            		}
            		if(operation.equalsIgnoreCase("UPDATE") && manager.equalsIgnoreCase("NULL")){
                		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "changemanager");
                	}	
            }
            
            if(operation.equalsIgnoreCase("ADD")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "changemanager", valuesNotAdded, "ADD");
            }
            else if(operation.equalsIgnoreCase("UPDATE") && changeProp.containsKey("changemanager")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "changemanager", valuesNotAdded, "UPDATE");
            }
            //completed time
            if (changeProp.containsKey("completedtime") && (changeProp.getProperty("completedtime") != null) && !"".equals(changeProp.getProperty("completedtime").trim()) && operation.equalsIgnoreCase("UPDATE")) {
                String compTime = changeProp.getProperty("completedtime").trim();
                Date compDate = checkDateFormat(compTime);
                if (compDate!=null) {
                	values.put("COMPLETEDTIME", apiUtil.convertDateToLong(compTime));
                }
                else{
                	valuesNotAdded.put("Completedtime", "check date format");
                }
                
            } 
            //UDF FIELDS
            if(operation.equalsIgnoreCase("ADD")){
            	addUDFFieldsToMap(templateFieldInfo, changeProp, values, valuesNotAdded, "ADD");	
            }
            else{
            	addUDFFieldsToMap(templateFieldInfo, changeProp, values, valuesNotAdded, "UPDATE");
            	includeExistingData(values, changeDetails, templateFieldInfo);
            }
        
        return values;
    }
    
    private String[] addServiceValuedFields(String val, String fieldName, Hashtable inputMap, HashMap valuesNotAdded){
    	
    	List list = new ArrayList();
    	String[] value; 
    	// A bracketed value is split on commas and each trimmed name matched case-insensitively;
    	// unmatched names are joined for the message, e.g. "[Email, Foo]" keeps Email's ID and
    	// records " Foo " after the trailing comma is cut.
    	if (val.startsWith("[") && val.endsWith("]")) {
			val = val.substring(1, val.length() - 1);
			List<String> valueList = new ArrayList<String>(Arrays.asList(val.split(",")));

			String invalidServices = new String();
			for (Iterator<String> valueListIterator = valueList.iterator(); valueListIterator.hasNext();) {

				String name = valueListIterator.next().trim();
				Iterator valueIterator = inputMap.keySet().iterator();
				Boolean validService = false;
				while (valueIterator.hasNext()) {
					Long id = (Long) valueIterator.next();
					String sName = (String) inputMap.get(id);
					if (name.equalsIgnoreCase(sName)) {
						list.add(id);
						validService = true;
						break;
					}
				}
				if(!validService){
					invalidServices += " " + name + " ,";
				}
			}
			if (invalidServices.length() > 0) {
				valuesNotAdded.put("servicesaffected", "Following are not valid servicesaffected "
						+ invalidServices.substring(0, invalidServices.length() - 1));
			}
		} else {
			// A single unbracketed name that matches nothing yields an empty array without a
			// message, so the caller's generic invalid-services message applies.
			Iterator serviceIterator = inputMap.keySet().iterator();
			while (serviceIterator.hasNext()) {
				Long id = (Long) serviceIterator.next();
				String sName = val.trim();
				if (sName.equalsIgnoreCase((String) inputMap.get(id))) {
					list.add(id);
					break;
				}
			}
		}
    	value = convertListToStringArray(list);
    	return value;	
    }
    
    /**
     * Checks a new scheduled time against the other bound already on the change. A start later
     * than the existing end, or an end earlier than the existing start, is rejected; an equal time
     * passes, unlike the stricter rule when both are sent together.
     */
    private void updateSchDate(String valueToBeStored, String valueToBeChecked, HashMap<String, Object> values, HashMap valuesNotAdded, HashMap changeDetails, Properties changeProp, HashMap templateFields)throws Exception{
    	APIUtil apiUtil = APIUtil.getInstance();
    	
    	String value = changeProp.getProperty(valueToBeStored).trim();
        Date toBeChecked = checkDateFormat(value);
        String dbName = (String)templateFields.get(valueToBeStored);
        if(changeDetails.containsKey(valueToBeChecked)){
       	 	// The existing bound is epoch milliseconds, with 0 meaning unset, in which case the
       	 	// new value is stored without comparison.
       	 	Long prevEndDate = (Long) changeDetails.get(valueToBeChecked);
        	if(prevEndDate!=0){
        		Long userId = ServiceDeskUtil.getInstance().getUserId();
                // The stored time is printed and parsed back with the API pattern so both sides
                // are compared at whole-second precision.
                String prevdt = DateTime.longdateToString(prevEndDate, "dd MMM yyyy, HH:mm:ss");
                Date prevEnDate = checkDateFormat(prevdt);

                if ((valueToBeStored.equalsIgnoreCase("scheduledstarttime") && toBeChecked.after(prevEnDate)) || (valueToBeStored.equalsIgnoreCase("scheduledendtime") && toBeChecked.before(prevEnDate))) {
                    valuesNotAdded.put(valueToBeStored, "start time ahead of end time");
                } else {
                    values.put(dbName, apiUtil.convertDateToLong(value));
                }
        	}
        	else{
        		values.put(dbName, apiUtil.convertDateToLong(value));
        	}
        }
        else{
       	 values.put(dbName, apiUtil.convertDateToLong(value));
        }
    	
        if (!values.containsKey(dbName)) {
            // The message is always keyed as "scheduled start time", whichever of the two values
            // was being stored.
            valuesNotAdded.put("scheduled start time", "Invalid date format");
        }
    }
    
    
    /* Assets
     * Explanantion find out whether assets are site based or not
     * 
     * Get the site based Assets
     * 
     * Get the input assetIds and store the id's only if they are site based.
     * Can't add assets which are not in the site based assets
    */ 
    private String[] addassetValues(String asset, HashMap valuesNotAdded) throws Exception {
		
    	Long uId = ServiceDeskUtil.getInstance().getUserId();
		// Only assets in the site-restricted table for this user are accepted; an empty table
		// makes every named asset invalid.
		Criteria siteCrit = ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(uId, "ResourceLocation");
		Hashtable ht = AssetUtil.getInstance().getSiteAssets(siteCrit);
		
		List list = new ArrayList();
		if (asset.startsWith("[") && asset.endsWith("]")) {
			asset = asset.substring(1, asset.length() - 1);
			// Each name is trimmed, resolved to a resource ID and accepted only if that ID is in
			// the user's site table; failures are gathered into one message with the trailing
			// comma removed.
			List<String> assetsList = new ArrayList<String>(Arrays.asList(asset.split(",")));

			String invalidAssets = new String();
			for (int i = 0; i < assetsList.size(); i++) {
				String aName = assetsList.get(i).trim();
				Long assetId = AssetUtil.getInstance().getResourceID(aName.trim());
				
				if (ht.keySet().size() > 0 && assetId != null && ht.keySet().contains(assetId)) {
					list.add(assetId.toString());
				}
				else{
					invalidAssets += " " + aName + " ,";
				}
			}
			if (!invalidAssets.equals("")) {
				valuesNotAdded.put("assets", "Following are not valid assets "+ invalidAssets.substring(0, invalidAssets.length() - 1));
			}
		} else {

			// A single unbracketed asset that fails lookup produces an empty array and no message
			// here.
			String aName = asset.trim();
			Long assetId = AssetUtil.getInstance().getResourceID(aName.trim());
			
			if (ht.keySet().size() > 0) {
				if (assetId != null && ht.keySet().contains(assetId)) {
					list.add(assetId.toString());
				}
			}
		}
		return convertListToStringArray(list);
	}

    /**
     * Converts each element with toString in list order; an empty list gives an empty array, which
     * the callers treat as "nothing valid".
     */
    private String[] convertListToStringArray(List valList){
    	String[] val;
    	val = new String[valList.size()];
		Iterator listIterator = valList.iterator();
		int index = 0;
		while (listIterator.hasNext()) {
			Object id = listIterator.next();
			val[index] = id.toString();
			index++;
		}
		return val;
    }
    
    private Long checkWorkflow(Boolean isEmergency, String workflowName) throws Exception {

        Map<Long, String> workflowInfo = new ReadOnlyMap();
        ChangeAdminUtil chngAdmin = ChangeAdminUtil.getInstance();
        // Emergency templates choose from the active emergency workflows, all others from the
        // active regular workflows.
        if (!isEmergency) {
            workflowInfo = chngAdmin.getActiveWorkFlows(null);
        } else {
            workflowInfo = chngAdmin.getActiveEmergencyWorkFlows(null);
        }

        Iterator<Long> workflowIterator = workflowInfo.keySet().iterator();
        Boolean validwf = false;
        Long wfid = null;

        while (workflowIterator.hasNext()) {
            wfid = workflowIterator.next();
            if (workflowName.equalsIgnoreCase(workflowInfo.get(wfid))) {
                validwf = true;
                break;
            }
        }
        // The flag is needed because the loop leaves wfid at the last key even when nothing
        // matched; a miss returns null.
        if (validwf) {
            return wfid;
        }
        return null;
    }
    private Date checkDateFormat(String dateToBeChecked) throws Exception{
    	LOGGER.log(Level.FINE,"In checkdateFormat "+dateToBeChecked);
        String API_DATE_FORMAT = "dd MMM yyyy, HH:mm:ss";
        Date date = null;
        
        // A new formatter is built per call because SimpleDateFormat instances are not
        // thread-safe; "MMM" is parsed in the JVM's default locale, and parse errors are logged
        // and turned into a null return.
        DateFormat formatter = new SimpleDateFormat(API_DATE_FORMAT);
        try {
            date = formatter.parse(dateToBeChecked);    
        } catch (Exception e) {
        	LOGGER.log(Level.INFO,"Entered date is not valid"+e);
        }
        return date;
    }

    private Object addGroupTochange(HashMap changeDetails, HashMap values, Properties changeProp, String operation, HashMap templateFieldInfo, HashMap valuesNotAdded) throws Exception{
       Object siteId = null;
       // SITEID was placed in values by addSiteToChange; when absent, the queue list is fetched
       // with a null site.
       if(values.containsKey("SITEID")){
    	   siteId = Long.parseLong((String) values.get("SITEID"));
       }

        Long groupId = null;
        HashMap templateFields = (HashMap)templateFieldInfo.get("TEMPLATE_FIELDS");
        HashMap mandatoryFields = (HashMap)templateFieldInfo.get("MANDATORY_FIELDS");
        Boolean isgroupMan = mandatoryFields.containsKey("groupname");
        HashMap defaultFields = (HashMap)templateFieldInfo.get("DEFAULT_VALUES");
        	
        	Hashtable queues = QueueUtil.getInstance().getAllQueues((Long)siteId);
        	if (changeProp.containsKey("groupname") && (changeProp.getProperty("groupname") != null) && !"".equals(changeProp.getProperty("groupname").trim()) && templateFields.containsKey("groupname")) {
            
        			String groupName = changeProp.getProperty("groupname").trim();
                    Iterator<Long> queueIterator = queues.keySet().iterator();
                    while (queueIterator.hasNext()) {
                        Long id = queueIterator.next();
                        String val = (String) queues.get(id);
                        if (val.equalsIgnoreCase(groupName)) {
                            groupId = id;
                            break;
                        }
                    }
                    // On ADD a group is taken only when a site was also resolved; on UPDATE a new
                    // group also clears the technician so a technician from the old group is not
                    // kept.
                    if (groupId != null && operation.equalsIgnoreCase("Add") && values.containsKey("SITEID")) {
                        values.put("GROUPID", groupId.toString());
                    } else if(groupId != null && operation.equalsIgnoreCase("update")) {
                    	values.put("GROUPID", groupId.toString());
                    	values.put("TECHNICIANID", null);
                    }
            
            
        	}
        	
        	// This check runs before the template default below is applied, so on ADD a mandatory
        	// group is not satisfied by its default alone.
        	if (!values.containsKey("GROUPID") && isgroupMan && (operation.equalsIgnoreCase("ADD") || changeProp.containsKey("groupname"))) {
        		SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Group is a mandatory field. Please provide a valid value for the field. \nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");
            }
        	
            if (defaultFields.containsKey("groupname") && operation.equalsIgnoreCase("ADD") && values.containsKey("SITEID") && !values.containsKey("GROUPID")) {
            	String group = (String) defaultFields.get("groupname");
                // The default group ID is used only if it appears among the queues for the chosen
                // site.
                if (!queues.isEmpty() && group!=null && queues.containsKey(Long.parseLong(group))) {
                    values.put("GROUPID", group);
                    groupId = Long.parseLong(group);
                }
            }
            
            if(operation.equalsIgnoreCase("update") && changeProp.containsKey("groupname")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "groupname", valuesNotAdded, "update");
            }
        // Returns the group resolved from the request or the default, or null, which
        // addOtherChangeFields uses to pick the technician check.
        return groupId;
    }

    private Object addSiteToChange(HashMap changeDetails, HashMap values, Properties changeProp, String operation, HashMap templateFieldInfo, HashMap valuesNotAdded) throws Exception {
        Object siteId = null;
        Long changeId = null;
        
        HashMap templateFields = (HashMap)templateFieldInfo.get("TEMPLATE_FIELDS");
        HashMap mandatoryFields = (HashMap)templateFieldInfo.get("MANDATORY_FIELDS");
        HashMap defaultFields = (HashMap)templateFieldInfo.get("DEFAULT_VALUES");
       
        	Long userId = ServiceDeskUtil.getInstance().getUserId();
        
        	// The user's sites as ID to name; a requested site must be one of these.
        	Map siteMap = ServiceDeskUtil.getInstance().getUserSites(userId);
        	if (changeProp.containsKey("sitename") && (changeProp.getProperty("sitename") != null) && !"".equals(changeProp.getProperty("sitename").trim()) && templateFields.containsKey("sitename")) {
        		String siteName = changeProp.getProperty("sitename").trim();
        		if (!siteMap.isEmpty()) {
        			Iterator<Long> siteIterator = siteMap.keySet().iterator();
        			while (siteIterator.hasNext()) {
        				Long id = siteIterator.next();
                    String val = (String) siteMap.get(id);
                    if (val.equalsIgnoreCase(siteName)) {
                        siteId = id;
                        break;
                    }
        			}
        		}
        		// On UPDATE a new site also clears group and technician, since both are scoped by
        		// site.
        		if (siteId != null && operation.equalsIgnoreCase("ADD")) {
        			values.put("SITEID", siteId.toString());
        		} else if(siteId != null && operation.equalsIgnoreCase("update")) {
        			values.put("SITEID", siteId.toString());
        			values.put("GROUPID", null);
        			values.put("TECHNICIANID", null);
        		}
        		else if(operation.equalsIgnoreCase("UPDATE") && siteName.equalsIgnoreCase("NULL")){
        			checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, "sitename");
        		}
        	}
            // On ADD the template's default site is used if the user has it. Otherwise, when
            // isUserCanAccessSite(null) is false, the site whose name sorts first is chosen; sites
            // {3: "Paris", 7: "Berlin"} give ID 7.
            if (defaultFields.containsKey("sitename") && operation.equalsIgnoreCase("ADD") && !values.containsKey("SITEID")) {
            	String siteDefId = (String) defaultFields.get("sitename");
        		if (siteMap.keySet().contains(Long.parseLong(siteDefId))) {
        			values.put("SITEID", siteDefId);
        			siteId = Long.parseLong(siteDefId);
        		} else if (!ServiceDeskUtil.getInstance().isUserCanAccessSite(null)) {
        			Collection mapIdSet = siteMap.values();
        			List sortedList = new ArrayList(mapIdSet);
        			Collections.sort(sortedList);
        			Iterator<Long> siteIterator = siteMap.keySet().iterator();
        			while (siteIterator.hasNext()) {
        				Long id = siteIterator.next();
        				String val = (String) siteMap.get(id);
        				if (val.equalsIgnoreCase((String) sortedList.get(0))) {
        					siteId = id;
        					break;
        				}
        			}
        			if (siteId != null) {
        				values.put("SITEID", siteId.toString());
        			}
        		}
        	}
            
            if(operation.equalsIgnoreCase("update") && changeProp.containsKey("sitename")){
            	checkAndAddValues(values, changeProp, templateFieldInfo, "sitename", valuesNotAdded, "update");
            }
        // Returns the site resolved from the request or default, or null when none was set.
        return siteId;
    }
    /**
     * Describes a template as five maps keyed by lowercase API names: TEMPLATE_FIELDS (API name to
     * column name), MANDATORY_FIELDS, DEFAULT_VALUES, UDF_PICKLISTVALUES (user-field name to
     * allowed values) and the UDF_FIELDS name set. Every add and update step reads from them.
     */
    private HashMap getAssociatedFields(Long templateId, Long userId) throws Exception{
    	LOGGER.log(Level.FINE,"In getting tempalte fields for tempalte"+templateId+" for user "+userId);
    	ChangeTemplateUtil chgtpltUtil =  ChangeTemplateUtil.getInstance();
    	
    	HashMap templateInfoMap = new HashMap();
    	HashMap templateFieldsMap = new HashMap();
    	HashMap mandatoryFields = new HashMap();
    	HashMap defaultValues = new HashMap();
    	HashMap UDF_pickListValues = new HashMap();
    	Set udfFieldsMap = new HashSet();
    	try{
        	ArrayList templateFields = chgtpltUtil.getTemplateFieldDetails(templateId, userId, null);
        	Iterator iter = templateFields.iterator();

        	while (iter.hasNext()) {
            	FieldDetail fd = (FieldDetail) iter.next();
            	int position = fd.getPosition();
            	// Fields the template does not place are skipped entirely, so they are neither
            	// accepted, defaulted nor required.
            	if (position != -1) {
                	List pickListValues = new ArrayList();
                	if (fd.getIsUDF()) {
                    	udfFieldsMap.add(fd.getDisplayName().toLowerCase());
                    	templateFieldsMap.put(fd.getDisplayName().toLowerCase(),fd.getName());
                    	if(fd.getMandatory()){
                    		mandatoryFields.put(fd.getDisplayName().toLowerCase(), fd.getName());
                    	}
                    	Object value = fd.getDefaultValue();
                    	// A user-defined default is kept if it is among the allowed values, or,
                    	// for types other than pick lists, if it is not blank.
                    	if(value!=null && fd.getAllowedValues().contains(value)){
                    		defaultValues.put(fd.getDisplayName().toLowerCase(), value);	
                    	}
                    	else if(value!=null && !fd.getType().equalsIgnoreCase("Pick List") && !value.toString().trim().equals("")){
                    		defaultValues.put(fd.getDisplayName().toLowerCase(), value);
                    	}
                    	pickListValues = fd.getAllowedValues();
                    	String fieldType = fd.getType(); 
                    	if (fieldType.equalsIgnoreCase("Pick List")) {
                        	UDF_pickListValues.put(fd.getDisplayName().toLowerCase(), pickListValues);
                    	}
                	}
                	else if (fd.getName().equalsIgnoreCase("STATUSCOMMENTS")){
                		if(fd.getMandatory()){
                    		mandatoryFields.put(fd.getName().toLowerCase(), fd.getName());
                    	}
                		templateFieldsMap.put(fd.getName().toLowerCase(),fd.getName());
                		defaultValues.put("statuscomments", "");
                		
                	}
                	else {
                	// a site field is also handled by the generic branch below
                	if(fd.getType().equalsIgnoreCase("site")){
                		templateFieldsMap.put("sitename",fd.getName());
                		if(fd.getDefaultValue()!=null){
                    		defaultValues.put("sitename", fd.getDefaultValue().toString());	
                    	}
                    	if(fd.getMandatory()){
                    		mandatoryFields.put("sitename", fd.getName());
                    	}
                	}
                	// Group is stored under "groupname" and is the only entry here kept as an if
                	// rather than an else-if, so a group field takes this branch and no other.
                	if(fd.getType().equalsIgnoreCase("group")){
                		templateFieldsMap.put("groupname",fd.getName());
                		if (fd.getDefaultValue() != null) {
                            defaultValues.put("groupname", fd.getDefaultValue().toString());
                        }
                        if(fd.getMandatory()){
                    		mandatoryFields.put("groupname", fd.getName());
                    	}
                	}
                    else if(fd.getType().equalsIgnoreCase("subcategory")){
                    	Object value = fd.getDefaultValue();
                    	templateFieldsMap.put("subcategory",fd.getName());
                    	if(fd.getMandatory()){
                    		mandatoryFields.put("subcategory", fd.getName());
                    	}
                    	Boolean isValid = false;
                    	// A subcategory default is kept only if its ID is in the subcategory
                    	// table; the item default below is checked the same way.
                    	if (fd.getDefaultValue() != null && !"".equals(fd.getDefaultValue().toString().trim())) {
                    		Hashtable subTable = WorkOrderUtil.getInstance().subCategoryDefinition();
                    		if(subTable.containsKey(fd.getDefaultValue())){
                    			defaultValues.put(fd.getType().toLowerCase(), fd.getDefaultValue());
                    		}
                    	}	
                    }
                	else if(fd.getType().equalsIgnoreCase("item")){
                		Object value = fd.getDefaultValue();
                		templateFieldsMap.put("item",fd.getName());
                		if(fd.getMandatory()){
                    		mandatoryFields.put("item", fd.getName());
                    	}
                		Boolean isValid = false;
                		if (fd.getDefaultValue() != null && !"".equals(fd.getDefaultValue().toString().trim())) {
                			Hashtable itemMap = WorkOrderUtil.getInstance().itemDefinition();
                			if(itemMap.containsKey(fd.getDefaultValue())){
                				defaultValues.put(fd.getType().toLowerCase(), fd.getDefaultValue());
                			}
                        }
                	}
                	else if (fd.getType().equalsIgnoreCase("wfstatus")) {
                		templateFieldsMap.put("statusname",fd.getName());
                		if(fd.getMandatory()){
                    		mandatoryFields.put("statusname", fd.getName());
                    	}
                		if(fd.getDefaultValue()!=null){
                			Object value = fd.getDefaultValue();
                			fd.getAllowedValues();
                			// A default status is kept only if it is an active status.
                			Map statusMap = ChangeAdminUtil.getInstance().getActiveStatusDefinition(null);
                			if (statusMap.containsKey(value)) {
                				defaultValues.put("statusname", fd.getDefaultValue());
                			}
                		}
            		}
                	else if (fd.getType().equalsIgnoreCase("wfstage")) {
                		templateFieldsMap.put("stagename",fd.getName());
                		if(fd.getMandatory()){
                    		mandatoryFields.put("stagename", fd.getName());
                    	}
                		if(fd.getDefaultValue()!=null){
                			defaultValues.put("stagename", fd.getDefaultValue());	
                		}
                	}
                	else if(fd.getType().equalsIgnoreCase("service")){
                		templateFieldsMap.put("servicesaffected", fd.getName());
                		// The default services arrive as an ID-to-name map and are stored as the
                		// names list printed with toString, e.g. {4: "Email"} becomes "[Email]",
                		// which addServiceValuedFields parses.
                		Map serviceMap = (Map)fd.getDefaultValue();
                		if(fd.getDefaultValue()!=null && serviceMap.size() > 0){
                			Iterator<Long> sIterator = serviceMap.keySet().iterator();
                			List serList = new ArrayList();
                			while (sIterator.hasNext()) {
                				Long id = sIterator.next();
                				String val = (String) serviceMap.get(id);
                				serList.add(val);
                			}
                			if (serList.size() > 0) {
                				defaultValues.put("servicesaffected", serList.toString());
                			}
                		}
                		if(fd.getMandatory()){
                    		mandatoryFields.put("servicesaffected", fd.getName());
                    	}
                		
                	}
                	else if(fd.getType().equalsIgnoreCase("description")){
                		// The description always maps to FULL_DESCRIPTION, the column
                		// setChangePropToDO fills.
                		templateFieldsMap.put("description","FULL_DESCRIPTION");
                		if(fd.getDefaultValue()!=null){
                			defaultValues.put("description", fd.getDefaultValue());	
                		}
                		if(fd.getMandatory()){
                    		mandatoryFields.put("description", "FULL_DESCRIPTION");
                    	}
                	}
                	else if(fd.getType().equalsIgnoreCase("asset")){
                		// Default assets are stored as a printed names list, the same as services,
                		// so addassetValues can parse them.
                		templateFieldsMap.put("assets", fd.getName());
                		if(fd.getDefaultValue()!=null){
               			 	Map assetMap = (Map)fd.getDefaultValue();
               			 	Iterator assetIterator = assetMap.keySet().iterator();
               			 	List assetList = new ArrayList();
               			 	while(assetIterator.hasNext()){
               			 		Long asset = (Long)assetIterator.next();
               			 		String aName = (String)assetMap.get(asset);
               			 		assetList.add(aName);
               			 	}
               			 	if(assetList.size() > 0){
               			 		defaultValues.put("assets", assetList.toString());
               			 	}
               		 	}
                		if(fd.getMandatory()){
                    		mandatoryFields.put("assets", fd.getName());
                    	}
                	}
                	else{
                		// Remaining fields are keyed by lowercased type, such as priority or
                		// category. A default must match an allowed value's ID as text when such a
                		// list exists, and is kept as is when there is none.
                		templateFieldsMap.put(fd.getType().toLowerCase(),fd.getName());
                		Boolean isValid = false;
                		if (fd.getDefaultValue() != null && !"".equals(fd.getDefaultValue().toString().trim())) {
                			List allList = fd.getAllowedValues();
                			if(allList!=null && allList.size() > 0){
                				Iterator allListIterator = allList.iterator();
                    			while(allListIterator.hasNext()){
                    				CommonListForm val = (CommonListForm) allListIterator.next();
                    				if(val.getId().equalsIgnoreCase(fd.getDefaultValue().toString())){
                    					isValid = true;
                    					break;
                    				}
                    			}
                    			if (isValid) {
                    				defaultValues.put(fd.getType().toLowerCase(), fd.getDefaultValue());
                    			}
                			}
                			else{
                				defaultValues.put(fd.getType().toLowerCase(), fd.getDefaultValue());
                			}
                        }
                		if(fd.getMandatory()){
                    		mandatoryFields.put(fd.getType().toLowerCase(), fd.getName());
                    	}
                	}
                	}
                
            	}
        	}
        	// Template and workflow are added so checkUserFields treats them as known request
        	// keys.
        	templateFieldsMap.put("templatename","template");
        	templateFieldsMap.put("workflowname","workflow");
        	
        	templateInfoMap.put("TEMPLATE_FIELDS", templateFieldsMap);
        	templateInfoMap.put("MANDATORY_FIELDS", mandatoryFields);
        	templateInfoMap.put("DEFAULT_VALUES", defaultValues);
        	templateInfoMap.put("UDF_PICKLISTVALUES", UDF_pickListValues);
        	templateInfoMap.put("UDF_FIELDS", udfFieldsMap);
        	
        	LOGGER.log(Level.INFO,"\n\nTemplate map"+templateFieldsMap+"\n"+defaultValues+" \n"+mandatoryFields);
    	}catch(Exception e){
    		LOGGER.log(Level.INFO,"Exception while getting template fields "+e);
    		throw e;
    	}
    	return templateInfoMap;  	
    }
    
    /**
     * Applies the request value for every user-defined field on the template, then runs
     * checkAndAddValues on each, so defaults and mandatory rules also cover user fields the
     * request omitted.
     */
    public HashMap addUDFFieldsToMap(HashMap templateFieldInfo, Properties changeProp, HashMap values, HashMap valuesNotAdded, String operation) throws Exception{
    	
    	HashMap templateFields = (HashMap)templateFieldInfo.get("TEMPLATE_FIELDS");
    	HashMap mandatoryFields = (HashMap)templateFieldInfo.get("MANDATORY_FIELDS");
    	Set availableUDF = (Set) templateFieldInfo.get("UDF_FIELDS");
    	HashMap udfValues = (HashMap) templateFieldInfo.get("UDF_PICKLISTVALUES");
    	
    	HashMap defaultValues = (HashMap) templateFieldInfo.get("DEFAULT_VALUES");
    	
    	Iterator availableIterator = availableUDF.iterator();
        if (availableUDF.size() > 0) {
            while (availableIterator.hasNext()) {
            	
                String key = (String) availableIterator.next();
                String fieldName = (String) templateFields.get(key);
                
                if(changeProp.containsKey(key) && (changeProp.getProperty(key) != null) && !"".equals(changeProp.getProperty(key).trim())){
                	String value = (String)changeProp.get(key);
                    Long val = null;
                    Date add_Date = null;

                    // The column type is read from the column name minus its last character, so a
                    // column such as UDF_LONG1 counts as numeric and UDF_DATE1 as a date.
                    if (fieldName.substring(0, fieldName.length() - 1).endsWith("LONG")) {

                        // "0" and "-1" are skipped without a message; "NULL" clears a
                        // non-mandatory field on either operation, and a non-numeric value raises
                        // NumberFormatException, whose handler lets checkAndAddValues report it.
                        if ((value != null) && !value.equals("0") && !value.equals("-1")) {
                            try {
                            	if(value.equalsIgnoreCase("NULL")){
                            		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, key);
                            	}
                            	else{
                            		val = Long.parseLong(value);
                                	values.put(fieldName, value);
                            	}

                            } catch (Exception e) {
                            	if(operation.equalsIgnoreCase("ADD")){
                        			checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "ADD");
                        		}
                        		else if(operation.equalsIgnoreCase("UPDATE")){
                        			checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "UPDATE");
                        			
                        		}
                            }
                        } 

                    } else if (fieldName.substring(0, fieldName.length() - 1).endsWith("DATE")) {

                        // Dates must match the API pattern and are stored as epoch milliseconds.
                        add_Date = checkDateFormat(value);

                        if (add_Date!=null) {
                            values.put(fieldName, APIUtil.getInstance().convertDateToLong(value));
                        } else {
                            if(operation.equalsIgnoreCase("ADD")){
                    			checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "ADD");
                            }
                    		else if(operation.equalsIgnoreCase("UPDATE")){
                    			checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "UPDATE");
                    		}
                        }

                    } else if(udfValues.size() > 0 && udfValues.containsKey(key)) {

                        String valToBeChecked = changeProp.getProperty(key);

                    	if (!valToBeChecked.equalsIgnoreCase("NULL")) {
                    		List udf = (List) udfValues.get(key);
                            for (Iterator udfIterator = udf.iterator(); udfIterator.hasNext();) {
                                String temp = (String) udfIterator.next();
                                // Pick-list values are matched case-insensitively and stored in
                                // the list's own spelling; no match leaves the column unset for
                                // checkAndAddValues to report.
                                if (temp.equalsIgnoreCase(valToBeChecked)) {
                                    values.put(fieldName, temp);
                                    break;
                                }
                            }
                            if(operation.equalsIgnoreCase("ADD")){
                    			checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "ADD");
                    		}
                    		else if(operation.equalsIgnoreCase("UPDATE")){
                    			checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "UPDATE");
                    			
                    		}
                    		
                    	} else {
                    		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, key);
                    	}
                    } else {

                    	// Free-text user fields are stored as given unless the value is the
                    	// literal "NULL".
                    	if(!value.equalsIgnoreCase("NULL")){
                    		values.put(fieldName, value);
                    	}
                    	else{
                    		checkUpdateOnNull(changeProp, values, valuesNotAdded, templateFieldInfo, key);
                    	}
                       
                    }
                }
                
                if(operation.equalsIgnoreCase("ADD")){
        			checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "ADD");
        		}
                else if(operation.equalsIgnoreCase("UPDATE")){
                	checkAndAddValues(values, changeProp, templateFieldInfo, key, valuesNotAdded, "UPDATE");
        		}
            }
        }
        return values;
    }
    
    /*
     * Add attachments to change if the sizeof the attachment is less than the available size
     */
    public boolean addAttachment(List<FileItem> items, Long changeID, Long technicianID) throws Exception {

        boolean isAttached = false;
        // A change outside the user's sites is refused before any upload work.
        if(!pcUtil.checkSiteRestriction("ChangeDetails", new Long(changeID.longValue()))){
        	 return isAttached;
        }

        int p = 0;
        // Fallback limit of 3 × 1024 × 1024 bytes; a configured AttachmentSize is in megabytes, so
        // a setting of 10 becomes 10485760 bytes.
        long maxSize = 3145728;
        FileItem attachmentItem = null;
        String fileName = null;

        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AttachmentSize", QueryConstants.EQUAL);
        Object globalObj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", cri);
        if (globalObj != null) {
            maxSize = Long.parseLong(globalObj.toString());
            maxSize = maxSize * 1024 * 1024;
            LOGGER.log(Level.INFO, "file maxSize : " + maxSize);
        }

        // The last file item in the list wins; wrapping the name in File and taking getName keeps
        // only the final path segment of the client's file name.
        for (FileItem item : items) {
            if (!item.isFormField()) {
                try {
                    fileName = new File(item.getName()).getName();
                    attachmentItem = item;
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (attachmentItem == null) {
            return isAttached;
        }
        long sizeInBytes = attachmentItem.getSize();
        // The size must be strictly below the limit; an oversized file is only logged and false is
        // returned.
        if(sizeInBytes < maxSize) {
            long crTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "crTime : " + crTime);

            String targetPath = getTargetPath(crTime, changeID);

            List<Long> changeIDList = new ArrayList<Long>();
            changeIDList.add(changeID);

            HashMap<Long, DataObject> changeDOMap = ChangeManagementUtil.getInstance().getALLChangeDO(changeIDList);
            DataObject dataObject = changeDOMap.get(changeID);
            // The file is written only if the change row loads; a missing change returns false
            // without touching the disk.
            Row chgRow = dataObject.getRow("ChangeDetails");

            if (chgRow != null) {
                File mkdir = new File(targetPath);
                mkdir.mkdirs();

                File uploadedFile = new File(targetPath + File.separator + fileName);
                attachmentItem.write(uploadedFile);

                // The attachment record uses the size of the file as written to disk, together
                // with the current time.
                AttachmentUtil.getInstance().addAttachmentsWithHistory(fileName, String.valueOf(uploadedFile.length()), "Change", technicianID, changeID, System.currentTimeMillis(), null, "ADD", "Change_Details");

                isAttached = true;
            }
        } else {
            LOGGER.log(Level.SEVERE, "File size is too large");
        }

        return isAttached;
    }
    private String getTargetPath(Long crTime, Long changeID) {
        Date dt = new Date(crTime.longValue());
        LOGGER.log(Level.INFO, "Current time : dt : " + dt);
        // Locale.US makes the month folder name independent of the server locale, so the same
        // month always lands in one folder such as "Mar" followed by the year.
        SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
        String date = sd.format(dt);
        LOGGER.log(Level.INFO, "Format : date : " + date);

        // The path is relative to the process working directory, one folder up, then grouped by
        // month and change ID.
        String attPath = ".." + File.separator + "fileAttachments" + File.separator + "Change" + File.separator + date + File.separator + changeID.toString();
        LOGGER.log(Level.INFO, "targetPath : " + attPath);

        return attPath;
    }

    /**
     * Shared finishing step for one field. A sent value with no resulting column is reported; on
     * ADD a template default fills a missing or rejected value; a still-missing mandatory field
     * then raises an error on ADD, or on UPDATE if it was sent.
     */
    private void checkAndAddValues(HashMap values, Properties changeProp, HashMap templateInfo, String fieldName, HashMap valuesNotAdded, String operation) throws Exception{

    	try{
    		LOGGER.log(Level.FINE,"In checkAndAddValues for fieldName"+fieldName);
    		HashMap mandatoryFields = (HashMap)templateInfo.get("MANDATORY_FIELDS");
    		Boolean isMandatory = mandatoryFields.containsKey(fieldName);
    		HashMap templateFields = (HashMap)templateInfo.get("TEMPLATE_FIELDS");
        	HashMap defaultFields = (HashMap)templateInfo.get("DEFAULT_VALUES");
        	String dbName = (String)templateFields.get(fieldName);
    		// containsKey counts a column set to null as present, so a field cleared with "NULL"
    		// is not reported as invalid here.
    		if(!values.containsKey(dbName) && changeProp.containsKey(fieldName)){
    			Object st = changeProp.get(fieldName);
    			if(!valuesNotAdded.containsKey(fieldName)){
    				valuesNotAdded.put(fieldName, st + " is not a valid value");
    			}
    		}
    		if(defaultFields.containsKey(fieldName) && ((!changeProp.containsKey(fieldName)) || !values.containsKey(dbName)) && operation.equalsIgnoreCase("ADD")){
    			Object value = defaultFields.get(fieldName);
    			if(fieldName.equalsIgnoreCase("requestedby")){
    				// A default requester is stored as a user ID and also written as a name under
    				// "ReqName"; a non-numeric stored default raises NumberFormatException, which
    				// is rethrown.
    				String reqName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(Long.parseLong(value.toString())));
    				values.put("ReqName", reqName);
    			}
    			values.put(dbName, value.toString());
    		}

    		if(!values.containsKey(dbName)){
    			if(isMandatory && operation.equalsIgnoreCase("ADD")){
    				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, fieldName + " is a mandatory field. Please provide a valid value for the field. " + "\nThe mandatory Fields for this change  are " + mandatoryFields.keySet() + "");
    			}
        		if(isMandatory && changeProp.containsKey(fieldName) && operation.equalsIgnoreCase("UPDATE")){
        			Object st = changeProp.get(fieldName);
        			SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, fieldName + " is a mandatory field. The value given "+st +" is not valid. "+"Please provide a valid value to update the change. " + "\nThe mandatory Fields for this change  are " + mandatoryFields.keySet() + "");
        		}

    		}
    	}catch(NumberFormatException e){
    		LOGGER.log(Level.FINE,"Exception caused because of default requestor value"+e);
    		throw e;
    	}catch(SDPAPIException e){

    		throw e;
    	}catch(Exception e){
    		LOGGER.log(Level.FINE,"Exception in checkAdnAddValues"+e);
    		throw e;
    	}
    }

    /**
     * Handles the literal "NULL" sent on UPDATE: a non-mandatory field has its column set to null,
     * and the requester also gets an empty reqName; a mandatory field raises an API exception.
     */
    private void checkUpdateOnNull(Properties changeProp, HashMap values, HashMap valuesNotAdded, HashMap templateInfo, String fieldName)throws SDPAPIException{
    		LOGGER.log(Level.FINE,"In checkUpdateOnNull for"+fieldName);
    		HashMap mandatoryFields = (HashMap)templateInfo.get("MANDATORY_FIELDS");
    		Boolean isMandatory = mandatoryFields.containsKey(fieldName);

    		HashMap templateFields = (HashMap)templateInfo.get("TEMPLATE_FIELDS");
        	HashMap defaultFields =  (HashMap)templateInfo.get("DEFAULT_FIELDS");
        	String dbName = (String)templateFields.get(fieldName);

        	try{
        		if(!isMandatory){
        			values.put(dbName, null);
        			if(fieldName.equalsIgnoreCase("requestedby")){
            			values.put("reqName", "");
            		}
        		}
    			else{
    				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, fieldName + " is a mandatory field. Please provide a value for the field. " + "\nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");
    			}
        		
    		}catch(SDPAPIException sdpx){
    			throw sdpx;
    		}
    }
    
    /**
     * ADD-only category step: a valid requested category wins, otherwise the template default is
     * looked up by ID, converted to its name and back to an ID, and a mandatory category that is
     * still missing raises an error.
     */
    private void addCategoryValues(Properties changeProp, HashMap templateInfo, HashMap values, HashMap valuesNotAdded) throws Exception{
    	HashMap mandatoryFields = (HashMap)templateInfo.get("MANDATORY_FIELDS");
    	HashMap templateFields = (HashMap)templateInfo.get("TEMPLATE_FIELDS");
        HashMap defaultFields = (HashMap)templateInfo.get("DEFAULT_VALUES");
        try{
        	 Boolean isCatMandatory = mandatoryFields.containsKey("category");

             SDUtil sdUtil = SDUtil.getInstance();
             String category = null;
             Object categoryId = null;
             
             LOGGER.log(Level.FINE,"In adding category with the change property"+changeProp);
             	
             if (changeProp.containsKey("category") && (changeProp.getProperty("category") != null) && !"".equals(changeProp.getProperty("category").trim()) && templateFields.containsKey("category")) {
                 category = changeProp.getProperty("category").trim();
                 categoryId = sdUtil.getKeyForValue(WorkOrderUtil.getInstance().categoryDefinition(), category);

                 if (categoryId != null) {
                     values.put("CATEGORYID", categoryId.toString());
                     // Subcategory resolution starts only after a category is set, because
                     // subcategory IDs are looked up within that category.
                     addSubCatValues(changeProp, templateInfo, (Long)categoryId, values, valuesNotAdded);
                 } 
                 else{
                	 valuesNotAdded.put("category", category + " is a invalid value");
                 }
             }
             if(defaultFields.containsKey("category") && !values.containsKey("CATEGORYID")){
            	 Long catID = (Long) defaultFields.get("category");
            	 category = SDUtil.getCategoryName(catID, (String)null);
            	 categoryId = sdUtil.getKeyForValue(WorkOrderUtil.getInstance().categoryDefinition(), category);
            	 if(categoryId != null){
            		 values.put("CATEGORYID", categoryId.toString());
                     addSubCatValues(changeProp, templateInfo, (Long)categoryId, values, valuesNotAdded);
            	 }
             }
             if(!values.containsKey("CATEGORYID") && isCatMandatory){
                 SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "category is a mandatory field. Please provide a valid value for the field. \nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");
             }
        }catch(SDPAPIException sdpx){
        	throw sdpx;
        }
        catch(Exception e){
        	LOGGER.log(Level.FINE, "Exception while adding category"+e);
        	throw e;
        }
    }

    /**
     * Resolves the item within the given subcategory, falling back to the template default, and
     * raises an error when a mandatory item is still missing.
     */
    private void addItemValues(Properties changeProp, HashMap templateInfo, Long subCategoryId, HashMap values, HashMap valuesNotAdded) throws Exception{

        HashMap mandatoryFields = (HashMap)templateInfo.get("MANDATORY_FIELDS");
    	HashMap templateFields = (HashMap)templateInfo.get("TEMPLATE_FIELDS");
        HashMap defaultFields = (HashMap)templateInfo.get("DEFAULT_VALUES");
        try{

        Boolean isSubDef = false;
        Boolean isItemDef = false;

        SDUtil sdUtil = SDUtil.getInstance();
        Hashtable itemMap = WorkOrderUtil.getInstance().itemDefinition();
        Boolean isItemMandatory = mandatoryFields.containsKey("item");
        LOGGER.log(Level.FINE,"In add item values with properties"+changeProp+" and for subcategory"+subCategoryId+". Items present "+itemMap);

        if (changeProp.containsKey("item") && (changeProp.getProperty("item") != null) && !"".equals(changeProp.getProperty("item").trim()) && templateFields.containsKey("item")) {
            String item = changeProp.getProperty("item").trim();
            Long itemActiveId =  (Long)sdUtil.getKeyForValue(itemMap, item);
            // An unknown item name is reported, but a known item that is not under this
            // subcategory yields -1 and is left out without a message.
            if(itemActiveId!=null && subCategoryId!=-1){
            	String itemName = (String)itemMap.get(itemActiveId);
                Long itemId = WorkOrderUtil.getInstance().getItemIDForItemName(itemName, subCategoryId);
                
                if (itemId != -1) {
                    values.put("ITEMID", itemId.toString());
                }
            }
            else{
                valuesNotAdded.put("Item", item + " is not valid item ");
            }
        }
        if(!values.containsKey("ITEMID") && defaultFields.containsKey("item")){
       	 Long defaultItemId = (Long) defaultFields.get("item");
       	 String itemName = (String)itemMap.get(defaultItemId);
       	 Long itemId = WorkOrderUtil.getInstance().getItemIDForItemName(itemName, subCategoryId);
       	 if (itemId != -1) {
       	 	values.put("ITEMID", itemId.toString());
       	 }
        }
        if(!values.containsKey("ITEMID") && isItemMandatory){
            SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "item is a mandatory field. Please provide a valid value for the field. \nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");
        }
        }catch(SDPAPIException sdpx){
        	throw sdpx;
        }
        catch(Exception e){
        	LOGGER.log(Level.FINE,"Exception while processing item"+e);
        	throw e;
        }
    }
    
    /**
     * Resolves the subcategory within the given category by its stored name, falls back to the
     * template default, and calls addItemValues once a subcategory ID is set.
     */
    private void addSubCatValues(Properties changeProp, HashMap templateInfo, Long categoryId, HashMap values, HashMap valuesNotAdded) throws Exception{
    	LOGGER.log(Level.FINE,"Add subcategory with properties"+changeProp+" and category "+categoryId);
    	try{
        	HashMap mandatoryFields = (HashMap)templateInfo.get("MANDATORY_FIELDS");
        	HashMap templateFields = (HashMap)templateInfo.get("TEMPLATE_FIELDS");
            HashMap defaultFields = (HashMap)templateInfo.get("DEFAULT_VALUES");
            SDUtil sdUtil = SDUtil.getInstance();

            Hashtable subTable = WorkOrderUtil.getInstance().subCategoryDefinition();
            Boolean isSubMandatory = mandatoryFields.containsKey("subcategory");
            if (changeProp.containsKey("subcategory") && (changeProp.getProperty("subcategory") != null) && !"".equals(changeProp.getProperty("subcategory").trim()) && templateFields.containsKey("subcategory")) {
                String subCategory = changeProp.getProperty("subcategory").trim();
                Long subcatActiveId =  (Long)sdUtil.getKeyForValue(subTable, subCategory);
                if (subcatActiveId != null) {
                   	subCategory = (String) subTable.get(subcatActiveId);
                    Long subCategoryId = WorkOrderUtil.getInstance().getSubcategoryIDForSubCategoryName(subCategory, categoryId);

                    // -1 means the name exists but not under this category; that case is reported
                    // in valuesNotAdded.
                    if (subCategoryId != -1) {
                        values.put("SUBCATEGORYID", subCategoryId.toString());
                        addItemValues(changeProp, templateInfo, subCategoryId, values, valuesNotAdded);
                    } 
                    else if(changeProp.containsKey("subcategory")){
                    	valuesNotAdded.put("Subcategory", subCategory+ "is not valid subcategory");
                    }
                }
            }
            if(!values.containsKey("SUBCATEGORYID") && defaultFields.containsKey("subcategory")){
            	 Long defaultSubId = (Long) defaultFields.get("subcategory");
            	 String subCategory = (String) subTable.get(defaultSubId);
            	 Long subcatActiveId =  (Long)sdUtil.getKeyForValue(subTable, subCategory);
            	 if (subcatActiveId != null) {
            		 Long subCategoryId = WorkOrderUtil.getInstance().getSubcategoryIDForSubCategoryName(subCategory, categoryId);
            		 if (subCategoryId != -1) {
                         values.put("SUBCATEGORYID", subCategoryId.toString());
                         addItemValues(changeProp, templateInfo, subCategoryId, values, valuesNotAdded);
            		 }
            	 }
            }
            if(!values.containsKey("SUBCATEGORYID") && isSubMandatory){
                SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "subcategory is a mandatory field. Please provide a valid value for the field. \nThe mandatory Fields for this change are " + mandatoryFields.keySet() + "");
            }
    	}catch(SDPAPIException sdpex){
    		throw sdpex;
    	}catch(Exception e){
    		LOGGER.log(Level.FINE,"Exception while manipulating subcategory"+e);
    		throw e;
    	}
    }

    /**
     * Cloning is refused so the singleton cannot be duplicated.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    public LinkedHashMap copyChange(String changeID)throws Exception {
        LinkedHashMap changeDetails = new LinkedHashMap();

        Long userID = null;
        try {
            userID = ServiceDeskUtil.getInstance().getUserId();
            // Copying is allowed only for changes inside the user's sites; otherwise an API
            // exception says the change is out of scope.
            Boolean siteCheck = ProblemAndChangeUtil.getInstance().checkSiteRestriction("ChangeDetails", Long.valueOf(Long.parseLong(changeID)), null, null);
            if(siteCheck)
            {
	            Locale locale = ResourcesUtil.getInstance().getLocale(userID);
	            SDResourceBundle bnd = new SDResourceBundle(locale);
	            // copyChange returns the new ID under CHANGEID and a MANDATORYSKIPPED flag telling
	            // whether mandatory fields were left unset on the copy.
	            Map newChange = ChangeManagementUtil.getInstance().copyChange(Long.parseLong(changeID), userID);
	            changeDetails.put("OPERATIONSTATUS", "Success");
	            Boolean skipStatus = (Boolean)newChange.get("MANDATORYSKIPPED");
	            if(skipStatus){
	            	changeDetails.put("MESSAGE", "New Change Added Successfully .But some mandatory fields are not set"+ "."+"kindly refer log for the details ");
	            }else
	            {
	            changeDetails.put("MESSAGE", "New Change Added Successfully  ");
	            }
	            Map changeIdMap = new LinkedHashMap();
	            Long newChangeId = (Long)newChange.get("CHANGEID");
                changeIdMap.put("CHANGEID", newChangeId.toString());
                changeDetails.put(newChangeId, changeIdMap);
            }
            else
            {
            	 SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Change is not under your scope");
            }
        }
        catch (SDPAPIException sdpe)
		{
			throw sdpe;
		}
        catch (Exception e) {
        	// The message "Template is deleted" from the copy is turned into an API exception
        	// explaining the template may no longer be used; other exceptions are printed and
        	// rethrown.
        	if("Template is deleted".equals(e.getMessage()))
        	{
        		 SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Change is not copied as template is set as not for further usage");
        	}
            e.printStackTrace();
            throw e;
        }

        return changeDetails;
    }
}
