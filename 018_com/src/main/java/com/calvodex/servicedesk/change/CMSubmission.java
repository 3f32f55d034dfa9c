/*
 * Loads, creates and edits change records held as persistence DataObjects, turning their rows into
 * FieldDetail lists for forms and writing submitted form values back as row changes plus history
 * rows. A single instance is built lazily by getInstance, and its constructor fills the static
 * helper references, so the static getChangeRoleIDsOfUser and the other members need getInstance
 * to have run first. updateBasicChangeDetails walks a fixed column list against the submitted key
 * map, logs each differing value as a history diff, persists, reapplies SLA, adjusts CMDB usage
 * counts and sends role and workflow notifications. Role lookups and the manager, owner and
 * requester trio are cached in the per-thread map from ChangeManagementUtil.thLocalRef, and the
 * save methods clear those entries after writing.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.api.ChangeAPI;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created single instance; every helper it uses is obtained through another getInstance
 * call, so building it twice only reassigns the same shared references.
 */
public class CMSubmission {
    /**
     * Holds the one instance; it stays null until getInstance is first called, and the static
     * getChangeRoleIDsOfUser calls addCRoles through it.
     */
    private static CMSubmission cmSubmn = null;
    private static ChangeManagementUtil cmUtil = null;
    private static ChangeAdminUtil cmAdmin = null;
    private static Logger logger = Logger.getLogger(CMSubmission.class.getName());
    /**
     * Instance-level persistence helper used by saveChangeRoles and saveCmCoCrValues to write
     * their DataObjects.
     */
    private ResourcesUtil rUtil = null;
    private ProblemAndChangeUtil pcUtil = null;
    public static DataAccessUtil dataAccess = null;
    public static ChangeTemplateUtil chgTpltUtil = null;
    public static ServiceDeskUtil serviceDeskUtil = null;
    /**
     * The string "0" is the form's value for "nothing selected": a Long column, role id or
     * pick-list UDF submitted as "0" is cleared rather than stored.
     */
    public static final String STRING_ZERO = "0";
    public static CMQueryUtil cmQUtil = null;
    public static HdCMDBUtil hdCmdbUtil = null;
    public static CMDBUtil cmdbUtil = null;
    private static CMPlanningReview  cmPlngRvw = null;
    public static NotificationUtil nUtil = null;
    private static WorkOrderUtil woUtil = null;

    /**
     * Fills both the instance fields and the shared static helpers; the static ones are read by
     * static methods too, so they are usable only after the first getInstance call has run this
     * constructor.
     */
    private CMSubmission() throws Exception {
        rUtil = ResourcesUtil.getInstance();
        nUtil = NotificationUtil.getInstance();
        pcUtil = ProblemAndChangeUtil.getInstance();
        dataAccess = DataAccessUtil.getInstance();
        chgTpltUtil = ChangeTemplateUtil.getInstance();
        serviceDeskUtil = ServiceDeskUtil.getInstance();
        cmQUtil = CMQueryUtil.getInstance();
        hdCmdbUtil = HdCMDBUtil.getInstance();
        cmdbUtil = CMDBUtil.getInstance();
        cmUtil = ChangeManagementUtil.getInstance();
        cmPlngRvw = CMPlanningReview.getInstance();
        cmAdmin = ChangeAdminUtil.getInstance();
        woUtil = WorkOrderUtil.getInstance();
    }

    /**
     * Creates the instance on first use and returns the same one afterwards; the entering and
     * exiting log entries are tagged with the ChangeManagementUtil class name.
     */
    public static CMSubmission getInstance() throws Exception {
        logger.entering("ChangeManagementUtil", "getInstance()");
        if (cmSubmn == null) {
            cmSubmn = new CMSubmission();
        }
        logger.exiting("ChangeManagementUtil", "getInstance()");
        return cmSubmn;
    }

    /**
     * Loads the change with the site rule applied; the id stays a string and is handed on
     * unchanged.
     */
    public DataObject getChangeDO(String changeId) throws Exception {
        return cmQUtil.getChangeDOWithSiteRule(changeId);
    }

    /**
     * Same as the String overload after converting the id with toString, so a null id throws
     * NullPointerException here.
     */
    public DataObject getChangeDO(Long changeId) throws Exception {
        return cmQUtil.getChangeDOWithSiteRule(changeId.toString());
    }

    /**
     * Returns the change details held for the current thread by ChangeManagementUtil, which
     * resetChangeDetailsInThreadLocal clears after an update.
     */
    public DataObject getChangeDetailsTable(Long changeId) throws Exception {
        return cmUtil.getChangeDetailsFromThreadLocal(changeId);
    }

    /**
     * Reads the change details directly through the query helper, bypassing the per-thread copy
     * that getChangeDetailsTable returns.
     */
    public DataObject fetchChangeDetailsTable(Long changeId) throws Exception {
        return cmQUtil.getChangeDetailsTableDO(changeId);
    }

    /**
     * Fills each FieldDetail in allFields in place from the change's ChangeDetails,
     * ChangeToDescription, ChangeToService, ChangeToAsset and Change_Fields rows; specific field
     * names are checked before the generic UDF and default branches.
     */
    private void getChangeDetails(ArrayList allFields, DataObject dataObject, Long userId) throws Exception {
        logger.entering("CMSubmission","getChangeDetails", new Object[]{dataObject});
        long start = System.currentTimeMillis();
        Row changeRow = dataObject.getRow("ChangeDetails");
        Row descRow = dataObject.getRow("ChangeToDescription");
        Iterator serVals = dataObject.getRows("ChangeToService");
        Iterator assetVals = dataObject.getRows("ChangeToAsset");
        Row udfVals = dataObject.getRow("Change_Fields");
        Long changeId = (Long) changeRow.get("CHANGEID");
        // Holds the stage id once the WFSTAGEID field has been met; the status list is narrowed
        // only when that field comes before WFSTATUSID in allFields.
        Long sgId = null;
        Iterator iter = allFields.iterator();
        while (iter.hasNext()) {
            FieldDetail fd = (FieldDetail) iter.next();
            if (fd.getName().equals("WFSTAGEID")) {
                sgId = (Long) changeRow.get("WFSTAGEID");
                fd.setValue(sgId);
            } else if (fd.getName().equals("WFSTATUSID")) {
                Long stId = (Long) changeRow.get("WFSTATUSID");
                fd.setValue(stId);
                this.logger.log(Level.FINE, "getChangeDetails() " + changeId + " setting status list for the stage: " + sgId);
                // Without a known stage the status field keeps every allowed status, because
                // setStatusListForGivenStage needs the stage id to look up its statuses.
                if(sgId != null)
                {
                    this.setStatusListForGivenStage(sgId, stId, fd);
                }
            } else if (fd.getName().equals("TECHNICIANID")) {
                Long techId = (Long) changeRow.get("TECHNICIANID");
                fd.setValue(techId);
                // Display names come from FIRST_NAME of the ChangeOwner table joined into the
                // DataObject; with no owner the display value is set to empty so no stale name
                // remains.
                if (techId != null) {
                    fd.setDisplayValue((String) dataObject.getFirstValue("ChangeOwner", "FIRST_NAME"));
                } else {
                    fd.setDisplayValue("");
                }
            } else if (fd.getName().equals("INITIATORID")) {
                Long initId = (Long) changeRow.get("INITIATORID");
                fd.setValue(initId);
                // Unlike owner and manager, a null requester leaves the display value as it was
                // rather than blanking it.
                if (initId != null) {
                    fd.setDisplayValue((String) dataObject.getFirstValue("ChangeRequester", "FIRST_NAME"));
                }
            } else if (fd.getName().equals("CHANGEMANAGERID")) {
                Long cmId = (Long) changeRow.get("CHANGEMANAGERID");
                fd.setValue(cmId);
                if (cmId != null) {
                    fd.setDisplayValue((String) dataObject.getFirstValue("ChangeManager", "FIRST_NAME"));
                } else {
                    fd.setDisplayValue("");
                }
            } else if (fd.getName().equals("SUBCATEGORYID")) {
                Long val = (Long) changeRow.get(fd.getName());
                fd.setValue(val);
                fd.setDisplayValue(SDUtil.getSubCategoryName(val,""));
            } else if (fd.getName().equals("ITEMID")) {
                Long val = (Long) changeRow.get(fd.getName());
                fd.setValue(val);
                fd.setDisplayValue(SDUtil.getItemName(val,""));
            } else if (fd.getName().equals("SITEID")) {
                Long val = (Long) changeRow.get(fd.getName());
                // A missing site or group is shown as 0L, which matches the 0 default that the
                // site and group lists use for "none".
                if(val == null)
                {
                    fd.setValue(0L);
                }
                else
                {
                    fd.setValue(val);
                }
            } else if (fd.getName().equals("GROUPID")) {
                Long val = (Long) changeRow.get(fd.getName());
                if(val == null)
                {
                    fd.setValue(0L);
                }
                else
                {
                    fd.setValue(val);
                }
            } else if (fd.getName().equals("ASSETID")) {
                // The asset iterator is drained while building the map, so it is read only once; a
                // change with no asset rows gets a null value.
                if(assetVals != null && assetVals.hasNext())
                {
                    if(assetVals.hasNext())
                    {
                        ArrayList aList = new ArrayList();
                        while(assetVals.hasNext())
                        {
                            Row val = (Row) assetVals.next();
                            Long assetID = (Long) val.get("ASSETID");
                            aList.add(assetID);
                        }
                        this.logger.log(Level.FINE, "getChangeDetails(): " + changeId + "  - given asset list" + aList);
                        // Asset ids are turned into an id-to-name map in one call, and that map
                        // becomes the field's value.
                        HashMap assetMap = AssetUtil.getInstance().getAssetNames(aList);
                        this.logger.log(Level.FINE, "getChangeDetails(): " + changeId + " - produced asset map" + assetMap);
                        fd.setValue(assetMap);
                    }
                }
                else
                {
                    fd.setValue(null);
                }
            } else if (fd.getName().equals("SERVICEID")) {
                if(serVals != null && serVals.hasNext())
                {
                    if(serVals.hasNext())
                    {
                        // Service names are taken from the full service definition table; an id
                        // missing from it maps to a null name rather than being dropped.
                        Hashtable idVsName = SDUtil.serviceDefinition(null,true);
                        HashMap serMap = new HashMap();
                        while(serVals.hasNext())
                        {
                            Row val = (Row) serVals.next();
                            Long serID = (Long) val.get("SERVICEID");
                            serMap.put(serID,idVsName.get(serID));
                        }
                        fd.setValue(serMap);
                    }
                }
                else
                {
                    fd.setValue(null);
                }
            } else if (fd.getName().equals("DESCRIPTION")) {
                fd.setValue(descRow.get("FULL_DESCRIPTION"));
                fd.setDisplayValue((String) descRow.get("FULL_DESCRIPTION"));
            } else if (fd.getName().equals("TITLE")) {
                fd.setValue(changeRow.get("TITLE"));
                fd.setDisplayValue((String) changeRow.get("TITLE"));
            } else if (fd.getName().indexOf("UDF") != -1) {
                // Any field whose name contains "UDF" reads the same-named column of the
                // Change_Fields row; a null value is shown as an empty string.
                Object val = udfVals.get(fd.getName());
                fd.setValue(val);
                if (val == null) {
                    fd.setDisplayValue("");
                } else {
                    fd.setDisplayValue(val.toString());
                }
            } else if(fd.getName().equals("STATUSCOMMENTS")) {
                // Status comments are never prefilled; the form always starts this field empty so
                // each status change asks for a fresh comment.
                fd.setValue("");
                fd.setDisplayValue("");
            } else {
                // Every other field reads the ChangeDetails column of the same name without
                // setting a display value.
                Object val = changeRow.get(fd.getName());
                fd.setValue(val);
            }
        }
        this.logger.log(Level.FINE, "getChangeDetails():" + changeId + " All field list: " + allFields);
        long end = System.currentTimeMillis();
        this.logger.log(Level.FINEST, "Time Taken : getChangeDetails : $0 ms", end - start);
        this.logger.exiting("ChangeManagementUtil","getChangeDetails", new Object[]{dataObject});
    }

    /**
     * Passes a null DataObject so the change is loaded with the site rule before updating.
     */
    public DataObject updateBasicChangeDetails(String changeId, HashMap bfKeyVals,String realPath) throws Exception {
        return updateBasicChangeDetails(changeId, null, bfKeyVals,realPath);
    }

    /**
     * Applies submitted values to one change: each column in the fixed list is compared with the
     * stored value, the row is changed, a history diff is added for submitted keys, and after
     * saving the method drives approval, SLA, CMDB, status comment, workflow, role and
     * action-trigger follow-ups in that order.
     */
    public DataObject updateBasicChangeDetails(String changeId, DataObject dataObject, HashMap bfKeyVals,String realPath) throws Exception {
        long start = System.currentTimeMillis();
        this.logger.log(Level.FINE, "updateBasicChangeDetails():  ChangeID:: "+changeId+" Values passed from Client: " + bfKeyVals + " Passed (Fetched) DO:: " + dataObject);
        // changeId must parse as a long; a non-numeric id throws NumberFormatException before
        // anything is loaded.
        Long chId = new Long(changeId);
        Long userId = HdServiceDeskUtil.getInstance().getUserId();
        if(dataObject == null)
        {
            dataObject = this.cmQUtil.getChangeDOWithSiteRule(changeId);
        }
        // These three flags tell applySLAForChange which kinds of field changed, so the SLA is
        // recomputed only for the relevant edits.
        Boolean hasSSTChanged = Boolean.valueOf(false);
        Boolean hasSETChanged = Boolean.valueOf(false);
        Boolean hasSLAFieldsChanged = Boolean.valueOf(false);
        // The SLA id is captured before any edit so applySLAForChange can compare it with the SLA
        // it picks afterwards.
        Long currentSLA = (Long) dataObject.getRow("ChangeDetails").get("SLAID");
        boolean isTriggerEnabled = RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change");
        DataObject oldChangeDO = null;
        JSONObject oldChangeJSON = null;
        // When change action triggers are on, a clone of the DataObject and a JSON copy with roles
        // are taken before any edit so the executor can compare old and new states.
        if(isTriggerEnabled)
        {
            oldChangeDO =  (DataObject)dataObject.clone();
            ArrayList fields_required = new ArrayList();
            fields_required.add("roles");
            oldChangeJSON = ChangeAPI.getInstance().getChange(chId, fields_required, userId);
            oldChangeJSON = (JSONObject) oldChangeJSON.get("change");
        }
        List currentSerList = new ArrayList();
        List newSerList = new ArrayList();
        List currentAssetList = new ArrayList();
        List newAssetList = new ArrayList();
        Row changeRow = dataObject.getRow("ChangeDetails");
        Row descRow = dataObject.getRow("ChangeToDescription");
        boolean isPreApprovalReset = false;
        String stComment = null;
        boolean isStUpdated = false;
        boolean isSiteChanged = false;
        Long compTimeL = null;
        Boolean itsClosing = Boolean.valueOf(false);
        Boolean isPrevClosing = Boolean.valueOf(false);
        // notifyCMCOCR maps a role name to its column for roles that gained a user; removedCMCOCR
        // collects the previous user ids that lost a role so their non-login keys are deleted.
        HashMap<String,String> notifyCMCOCR = new HashMap(3);
        ArrayList removedCMCOCR = new ArrayList();
        // Captured before the loop; the WFSTATUSID branch reads it again from the row before
        // changing it, so both hold the pre-update status.
        Long prevStatusID = (Long) changeRow.get("WFSTATUSID");
        Long prevStageID = (Long) changeRow.get("WFSTAGEID");
        Long curStageID = null;
        Long newStatus = null;
        Long groupID = null;
        // columns and types are parallel arrays, index by index; adding a column needs its type at
        // the same index. Order matters: WFSTATUSID comes before COMPLETEDTIME so itsClosing and
        // isPrevClosing are known when the completed time is handled.
        String[] columns = {"TITLE","FULL_DESCRIPTION","STATUSCOMMENTS","ISEMERGENCY","ISRETROSPECTIVE","CHANGEMANAGERID","WFSTAGEID","WFSTATUSID","WFID","TEMPLATEID","REASONFORCHANGEID","IMPACTID",
        "PRIORITYID","RISKID","CATEGORYID","SUBCATEGORYID","ITEMID","TECHNICIANID","SCHEDULEDSTARTTIME","SCHEDULEDENDTIME","URGENCYID","CHANGETYPEID","SERVICEID","ASSETID","COMPLETEDTIME",
        "CREATEDTIME","SITEID","GROUPID","INITIATORID"};

        String[] types = {"String","String","String","Boolean","Boolean","Long","Long","Long","Long","Long","Long","Long","Long","Long","Long","Long","Long","Long","Time","Time","Long","Long","Multiple",
        "Multiple","Time","Time","Long","Long","Long"};
        // One history row serves the whole update and every diff row points at its HISTORYID;
        // updateServiceDetails and updateAssetDetails reuse a ChangeHistory row already present
        // instead of adding their own.
        Row historyRow = this.pcUtil.createHistoryRow(chId, userId, "UPDATE", "Change");
        Object hisId = historyRow.get("HISTORYID");
        dataObject.addRow(historyRow);
        for (int cnt = 0; cnt < columns.length; cnt++) {
            String value = null;
            String type = types[cnt];
            // Boolean and Multiple columns read their values through their own keys below, so only
            // String, Long and Time columns take the plain key here.
            if (!(type.equals("Boolean") || type.equals("Multiple"))) {
                value = (String) bfKeyVals.get(columns[cnt]);
            }
            Object prevValue = null;
            if (type.equals("String")) {
                if (value != null) {
                    // The full description is stored after getModifiedDescription, and DESCRIPTION
                    // gets a plain-text copy cut to 245 characters; prevValue is read before the
                    // write so the history diff shows the old text.
                    if (columns[cnt].equals("FULL_DESCRIPTION")) {
                        prevValue = descRow.get("FULL_DESCRIPTION");
                        value = this.pcUtil.getModifiedDescription(value);
                        descRow.set("FULL_DESCRIPTION", value);
                        dataObject.updateRow(descRow);
                        String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(value, 245);
                        changeRow.set("DESCRIPTION", trimmedDesc);
                        String[] images = null;
                        Object img = bfKeyVals.get("INLINEIMAGES");
                        // INLINEIMAGES may arrive as a single String or a String array depending
                        // on how many values were submitted, so a single value is wrapped into a
                        // one-element array.
                        if(img instanceof String) {
                            images = new String[1];
                            images[0] = (String) img;
                        }
                        else {
                            images = (String[])(String[]) img;
                        }
                        // Inline image URLs are rewritten in the stored description, and the
                        // rewritten text also becomes value so the history diff records the final
                        // text.
                        String fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData((String) descRow.get("FULL_DESCRIPTION"),changeRow.get("CHANGEID"),images,(String) bfKeyVals.get("MOD_IND"),null,realPath);
                        descRow.set("FULL_DESCRIPTION", fullDesc);
                        dataObject.updateRow(descRow);
                        value = fullDesc;
                    }
                    else if(columns[cnt].equals("STATUSCOMMENTS"))
                    {
                        // Status comments are not a ChangeDetails column; the text is kept for
                        // updateChangeStatusComments after saving and never gets its own history
                        // diff.
                        stComment = value;
                    }
                    else {
                        prevValue = changeRow.get(columns[cnt]);
                        changeRow.set(columns[cnt], value);
                    }
                }
            } else if (type.equals("Boolean")) {
                // A key with the "HID" suffix, when present, takes precedence over the plain key;
                // this lets a hidden input carry a checkbox state that is absent when unchecked.
                if(bfKeyVals.containsKey(columns[cnt]+"HID"))
                {
                    value = (String) bfKeyVals.get(columns[cnt]+"HID");
                }
                else {
                    value = (String) bfKeyVals.get(columns[cnt]);
                }
                prevValue = changeRow.get(columns[cnt]);
                // Only the exact strings "true" and "false" change the row; any other value leaves
                // it as stored, while the history check still compares that string with the stored
                // Boolean's text.
                if (value != null && value.equals("true")) {
                    changeRow.set(columns[cnt], Boolean.TRUE);
                } else if (value != null && value.equals("false")) {
                    changeRow.set(columns[cnt], Boolean.FALSE);
                }
            } else if(type.equals("Long"))
            {
                // A null or "0" value skips these branches; "0" counts as cleared and is handled
                // by the containsKey branch below only if the key was actually submitted.
                if (value != null && !value.equals(STRING_ZERO)) {
                    if(columns[cnt].equals("CHANGETYPEID"))
                    {
                        prevValue = changeRow.get(columns[cnt]);
                        Long val = new Long(value);
                        changeRow.set(columns[cnt], val);
                    }
                    else if(columns[cnt].equals("SITEID"))
                    {
                        prevValue = changeRow.get(columns[cnt]);
                        Long val = null;
                        // Here value is already non-null and not "0", so only an empty string
                        // leaves val null; that null then means "no site".
                        if(value != null && !value.equals(STRING_ZERO) && !value.equals(""))
                        {
                            val = new Long(value);
                        }
                        // The row's site is written only when sites are enabled, but isSiteChanged
                        // is still computed so group and technician scope can follow the submitted
                        // site.
                        if(ServiceDeskUtil.getInstance().isSiteEnabled())
                        {
                            changeRow.set(columns[cnt], val);
                        }
                        // Flags a site change when either side is set and they differ; for example
                        // stored 3 and submitted 5 gives true, stored 3 and submitted 3 gives
                        // false.
                        if((val != null || prevValue != null) && (val == null || !val.equals(prevValue)))
                        {
                            isSiteChanged = true;
                        }
                    }
                    else if(columns[cnt].equals("TECHNICIANID"))
                    {
                        prevValue = changeRow.get(columns[cnt]);
                        Long val = new Long(value);
                        changeRow.set(columns[cnt], val);
                        // A new or different owner is queued for the owner notification, and a
                        // replaced owner's id is queued for non-login key removal; for example
                        // stored 8 and submitted 9 does both.
                        if(prevValue == null || (!val.equals((Long)prevValue)))
                        {
                            notifyCMCOCR.put("ChangeOwner", "TECHNICIANID");
                        }
                        if(prevValue != null && !prevValue.equals(val))
                        {
                            removedCMCOCR.add(prevValue);
                        }
                    }
                    else if(columns[cnt].equals("CHANGEMANAGERID"))
                    {
                        prevValue = changeRow.get(columns[cnt]);
                        Long val = new Long(value);
                        changeRow.set(columns[cnt], val);
                        if(prevValue == null || (!val.equals((Long)prevValue)))
                        {
                            notifyCMCOCR.put("ChangeManager", "CHANGEMANAGERID");
                        }
                        if(prevValue != null && !prevValue.equals(val))
                        {
                            removedCMCOCR.add(prevValue);
                        }
                    }
                    else if(columns[cnt].equals("INITIATORID"))
                    {
                        prevValue = changeRow.get(columns[cnt]);
                        // The requester can arrive as an id, a typed name, or both; checkForUser
                        // resolves them to a user id that is stored.
                        String reqId = (String) bfKeyVals.get("INITIATORID");
                        String reqName = (String) bfKeyVals.get("reqName");
                        Long usrId = null;
                        boolean userEmpty = false;
                        // The requester counts as empty when neither a non-empty id nor a
                        // non-empty name was given; value becomes null and the row is left
                        // unchanged.
                        if((reqId == null && (reqName == null || reqName.equals(""))) || (reqId != null && reqId.equals(""))&&(reqName == null || reqName.equals("")))
                        {
                            userEmpty = true;
                        }
                        if(!userEmpty)
                        {
                            Long quesId = null;
                            if(reqId != null && !reqId.equals(""))
                            {
                                quesId = new Long(reqId);
                            }
                            // With only a name submitted, the current user's id is handed to
                            // checkForUser as the id.
                            if(quesId == null)
                            {
                                quesId = userId;
                            }
                            // Under the MSP license the submitted SITEID goes to checkForUser as
                            // well; a non-numeric SITEID here throws NumberFormatException.
                            if(ServiceDeskUtil.getInstance().isMSPLicense())
                            {
                                String siteIdStr = (String) bfKeyVals.get("SITEID");
                                Long siteIdL = null;
                                if(siteIdStr != null)
                                {
                                    siteIdL = new Long(siteIdStr);
                                }
                                reqId = woUtil.checkForUser(quesId,reqName,siteIdL);

                            }
                            else {
                                reqId = woUtil.checkForUser(quesId,reqName);
                            }
                            // When checkForUser returns null the row keeps its old requester and
                            // usrId stays null.
                            if(reqId != null)
                            {
                                value = reqId.toString();
                                changeRow.set("INITIATORID", new Long(reqId));
                                usrId = new Long(reqId);
                            }
                        }
                        else{
                            value = null;
                        }
                        // The requester notification is queued when there was no requester before
                        // or the resolved id differs; the old requester goes to removedCMCOCR
                        // whenever it differs from usrId, including when usrId is null.
                        if(prevValue == null || (!(usrId == null) && !usrId.equals(prevValue)))
                        {
                            notifyCMCOCR.put("ChangeRequester", "INITIATORID");
                        }
                        if(prevValue != null && !prevValue.equals(usrId))
                        {
                            removedCMCOCR.add(prevValue);
                        }
                    }
                    else if(columns[cnt].equals("WFSTATUSID")) {
                        // Both the old and the new status are kept so the COMPLETEDTIME step and
                        // updateCMDB know whether the change is entering or leaving a closed
                        // state.
                        prevStatusID = (Long) changeRow.get(columns[cnt]);
                        newStatus = new Long(value);
                        prevValue = changeRow.get(columns[cnt]);
                        changeRow.set(columns[cnt], new Long(value));
                        ChangeAdminUtil.getInstance();
                        Long compId = ChangeAdminUtil.completedID;
                        ChangeAdminUtil.getInstance();
                        Long cancId = ChangeAdminUtil.canceledID;
                        // Closed means the Completed or Canceled status from ChangeAdminUtil; for
                        // example moving from an open status to completedID sets itsClosing true
                        // and isPrevClosing false.
                        itsClosing = Boolean.valueOf(newStatus.equals(compId) || newStatus.equals(cancId));
                        isPrevClosing = Boolean.valueOf(prevStatusID != null && (prevStatusID.equals(compId) || prevStatusID.equals(cancId)));
                    }
                    else if(columns[cnt].equals("WFSTAGEID"))
                    {
                        // The new stage is stored on the row and kept in curStageID, which appears
                        // in the log after the loop.
                        curStageID = new Long(value);
                        prevValue = changeRow.get(columns[cnt]);
                        changeRow.set(columns[cnt], curStageID);
                    }
                    else if(columns[cnt].equals("GROUPID")) {
                        groupID = new Long(value);
                        prevValue = changeRow.get(columns[cnt]);
                        changeRow.set(columns[cnt], groupID);
                    }
                    else {
                        prevValue = changeRow.get(columns[cnt]);
                        changeRow.set(columns[cnt], new Long(value));
                    }
                }
                else if(bfKeyVals.containsKey(columns[cnt]))
                {
                    // A submitted key with null or "0" clears the column; cleared role ids go to
                    // removedCMCOCR, and a cleared site sets isSiteChanged but is written only
                    // when sites are enabled.
                    prevValue = changeRow.get(columns[cnt]);
                    if((prevValue != null) && ((columns[cnt].equals("CHANGEMANAGERID") || columns[cnt].equals("TECHNICIANID")) || columns[cnt].equals("INITIATORID")))
                    {
                        removedCMCOCR.add(prevValue);
                    }
                    if(columns[cnt].equals("SITEID") && prevValue != null)
                    {
                        isSiteChanged = true;
                    }
                    if(!columns[cnt].equals("SITEID") || ServiceDeskUtil.getInstance().isSiteEnabled())
                    {
                        changeRow.set(columns[cnt], null);
                    }
                    value = null;
                }
                // After any change-type write or clear, approvals are reset only when the type
                // moves from pre-approved to not pre-approved, as isPreApprovalReset decides.
                if(columns[cnt].equals("CHANGETYPEID"))
                {
                    isPreApprovalReset = isPreApprovalReset(prevValue == null ? null : prevValue.toString(),value);
                }
            }
            else if(type.equals("Time"))
            {
                // For Time columns prevValue is always the stored value, which the completed-time
                // cases compare against; it is assumed non-null there.
                prevValue = changeRow.get(columns[cnt]);
                if(columns[cnt].equals("COMPLETEDTIME"))
                {
                    // Closing: the completed time becomes the submitted time, or now if none was
                    // given or it equals the stored time; for example stored 1000 and submitted
                    // 1000 stores the current millis, and the result is written back into
                    // bfKeyVals.
                    if(itsClosing.booleanValue())
                    {
                        Long crTime;
                        if (value != null && !value.equals(""))
                        {
                            crTime = DateTime.dateInLong(value);
                            if(prevValue.equals(crTime))
                            {
                                crTime = System.currentTimeMillis();
                            }
                        }
                        else
                        {
                            crTime = System.currentTimeMillis();
                        }
                        changeRow.set(columns[cnt], crTime);
                        value = crTime.toString();
                        bfKeyVals.put(columns[cnt],value);
                        this.logger.log(Level.FINE, "updateBasicChangeDetails(): Completed Time updated with the value: " + value + " inside Case1 block");
                    }
                    else if(isPrevClosing.booleanValue())
                    {
                        // Reopening: the completed time is reset to 0 unless a different time was
                        // submitted, so a change moved out of Completed or Canceled no longer
                        // shows a completion time.
                        Long crTime;
                        if (value != null && !value.equals(""))
                        {
                            crTime = DateTime.dateInLong(value);
                            if(prevValue.equals(crTime))
                            {
                                crTime = 0L;
                            }
                        }
                        else
                        {
                            crTime = 0L;
                        }
                        changeRow.set(columns[cnt], crTime);
                        value = crTime.toString();
                        bfKeyVals.put(columns[cnt],value);
                        this.logger.log(Level.FINE, "updateBasicChangeDetails(): Completed Time updated with the value: " + value + " inside Case2 block");
                    }
                    else if(value != null && !value.equals(""))
                    {
                        // Neither closing nor reopening: a submitted completed time is stored only
                        // when it differs from the stored one.
                        Long crTime = DateTime.dateInLong(value);
                        if(!prevValue.equals(crTime))
                        {
                            changeRow.set(columns[cnt], crTime);
                            value = crTime.toString();
                        }
                        this.logger.log(Level.INFO, "updateBasicChangeDetails(): Completed Time updated with the value: " + value + " inside Case3 block");
                    }
                    else if(value != null && value.equals(""))
                    {
                        // An empty completed time turns into "0" for the history comparison while
                        // the row keeps its stored time.
                        value = "0";
                    }
                }
                else if(value != null && !value.equals("") && !value.equals("-1")) {
                    // Scheduled, created and similar times are parsed only when a real value came
                    // in; "" and "-1" fall to the else branch.
                    long crTime = DateTime.dateInLong(value);
                    changeRow.set(columns[cnt], new Long(crTime));
                    value = new Long(crTime).toString();
                }
                else
                {
                    // Without a usable time, value is set back to the stored value so the history
                    // check finds no difference.
                    value = prevValue == null ? null : prevValue.toString();
                }
            }
            else if (type.equals("Multiple"))
            {
                // Services and assets are reconciled row by row in their own methods, which also
                // fill the lists later compared for CMDB counts.
                if(columns[cnt].equals("SERVICEID"))
                {
                    // A changed service set counts as an SLA-relevant change, because services are
                    // among the fields the SLA depends on.
                    boolean hasServicesChanged = this.updateServiceDetails(dataObject, (String[]) (String[]) bfKeyVals.get(columns[cnt]), (Long) changeRow.get("CHANGEID"),currentSerList,newSerList);
                    hasSLAFieldsChanged = (Boolean.valueOf(hasSLAFieldsChanged.booleanValue() || hasServicesChanged));
                }
                else if(columns[cnt].equals("ASSETID"))
                {
                    this.updateAssetDetails(dataObject, (String[]) (String[]) bfKeyVals.get(columns[cnt]), (Long) changeRow.get("CHANGEID"),currentAssetList,newAssetList);
                }
            }
            this.logger.log(Level.FINE, "updateBasicChangeDetails(): Column to be updated: " + columns[cnt] + " PrevValue:" + prevValue + "CurrentValue " + value);
            // For any differing value, impact, risk, category, change type, emergency flag or
            // service mark SLA fields as changed, and schedule start and end set their own flags.
            if((prevValue == null && value != null) || (prevValue != null && value == null) || ((prevValue != null && value != null) && (!prevValue.toString().equals(value.toString()))))
            {
                if(columns[cnt].equals("ISEMERGENCY") || columns[cnt].equals("IMPACTID") || columns[cnt].equals("RISKID") || columns[cnt].equals("CATEGORYID") || columns[cnt].equals("CHANGETYPEID") || columns[cnt].equals("SERVICEID"))
                {
                    hasSLAFieldsChanged = Boolean.valueOf(true);
                }
                else if(columns[cnt].equals("SCHEDULEDSTARTTIME"))
                {
                    hasSSTChanged = Boolean.valueOf(true);
                }
                else if(columns[cnt].equals("SCHEDULEDENDTIME"))
                {
                    hasSETChanged = Boolean.valueOf(true);
                }
            }
            // Diff rows are written only for keys actually submitted, plain or with the "HID"
            // suffix; Multiple columns log their own diffs and status comments are never diffed.
            if (!(type.equals("Multiple") || columns[cnt].equals("STATUSCOMMENTS")) && (bfKeyVals.containsKey(columns[cnt]) || bfKeyVals.containsKey(columns[cnt]+"HID"))) {
                if (prevValue == null && value != null) {
                    dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, columns[cnt], "", value.toString(), "Change"));
                } else if (prevValue != null && value == null) {
                    dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, columns[cnt], prevValue.toString(), "", "Change"));
                } else if ((prevValue != null && value != null) && !prevValue.toString().equals(value.toString())) {
                    dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, columns[cnt], prevValue.toString(), value.toString(), "Change"));
                    // isStUpdated is set only when the status goes from one non-null value to a
                    // different non-null value.
                    if(columns[cnt].equals("WFSTATUSID"))
                    {
                        isStUpdated = true;
                    }
                }
            }
        }
        this.logger.log(Level.INFO, "updateBasichChangeDetails():  ChangeID:: "+changeId+"isPreApprovalReset :" + isPreApprovalReset+" stUpdated:"+isStUpdated);
        // Approval rows are updated from the edited change row before saving, using the
        // pre-approval reset decision from the change-type step.
        cmUtil.updateApprovalDetails(dataObject, changeRow, isPreApprovalReset);
        // Each id in toBeDeleted is a numeric attachment id; each deletion is logged in the
        // change's history.
        String[] toBeDeleted = (String[]) (String[]) bfKeyVals.get("toBeDeleted");
        if (toBeDeleted != null) {
            for (int cn = 0; cn < toBeDeleted.length; cn++) {
                this.logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+changeId+" to be deleted attmnts: " + toBeDeleted[cn]);
                String attId = toBeDeleted[cn];
                AttachmentUtil.getInstance().deleteAttachmentWithHistory(new Long(attId), "attName",chId,"Change","Change_Details",userId);
            }
        }
        // Attachment names and sizes are joined with ", ", and each description is followed by
        // "$##", with an empty one written as "&nbsp;". Example: attach ["a.txt","b.png"], attSize
        // ["10","20"] and att_desc ["","x"] give "a.txt, b.png", "10, 20" and "&nbsp;$##x$##".
        // attSize and att_desc must be at least as long as attach.
        if (bfKeyVals.get("attach") != null) {
            String[] attachments = (String[]) (String[]) bfKeyVals.get("attach");
            String[] attachSize = (String[]) (String[]) bfKeyVals.get("attSize");
            String[] descriptions = (String[]) (String[]) bfKeyVals.get("att_desc");
            String atts = "";
            String sizes = "";
            String desc = "";
            for (int i = 0; i < attachments.length; i++) {
                if (i > 0) {
                    atts = atts + ", ";
                    sizes = sizes + ", ";
                }
                atts = atts + attachments[i];
                sizes = sizes + attachSize[i];
                if(descriptions[i].equals(""))
                {
                    desc = desc + "&nbsp;"+"$##";
                }
                else {
                    desc = desc + descriptions[i]+"$##";
                }
                this.logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+changeId+" updated attmnts: "+attachments[i]);
            }
            // All attachments from the request are added in one call with the joined names, sizes
            // and descriptions.
            AttachmentUtil.getInstance().addAttachmentsWithHistory(atts, sizes, "Change", userId, chId, System.currentTimeMillis(), desc, "ADD", "Change_Details");
        }
        // UDF columns are diffed after the fixed columns and share the same history row.
        this.updateUDFDetails(dataObject, changeId, bfKeyVals, hisId);

        this.logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+changeId+" For setapproval null: updated stage" + curStageID + " - updated status " + newStatus);

        // The edited change row is marked updated before the single persistence call; the returned
        // DataObject replaces the local one for all later steps.
        dataObject.updateRow(changeRow);
        dataObject = ResourcesUtil.getInstance().update(dataObject,this.cmUtil.getEscapeList());
        // The SLA is applied only after saving, with the flags gathered in the loop and the SLA id
        // read before the edits.
        this.cmUtil.applySLAForChange(dataObject, hasSLAFieldsChanged.booleanValue(),hasSSTChanged.booleanValue(),hasSETChanged.booleanValue(),isSiteChanged, currentSLA);
        // The per-thread change copy is cleared so later reads in this thread see the saved state.
        this.cmUtil.resetChangeDetailsInThreadLocal();
        this.cmQUtil.getChangeDOWithSiteRule(changeId);
        this.logger.log(Level.FINE, "updateBasicChangeDetails() updated DO"+dataObject);
        // When the site changed, group and technician scope for the change is realigned to the
        // site stored on the row.
        if (isSiteChanged) {
            TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange((Long) changeRow.get("SITEID"), chId, "change");
        }
        // Service and asset differences are computed against the rows present before the update;
        // if no status was submitted the new status equals the old one, so updateCMDB still sees
        // both values.
        if (HdServiceDeskUtil.getInstance().isCMDBEnabled()) {
            HashMap serviceDiffMap = pcUtil.getDifferenceMap(currentSerList, newSerList);
            this.logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+changeId+" cmdb service diff map" + serviceDiffMap);
            HashMap assetDiffMap = pcUtil.getDifferenceMap(currentAssetList, newAssetList);
            this.logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+changeId+" cmdb asset diff map" + assetDiffMap);
            if(newStatus == null) {
                newStatus = prevStatusID;
            }
            this.updateCMDB(prevStatusID,newStatus,serviceDiffMap,assetDiffMap);
        }
        this.logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+changeId+" updating status comments: is status updated:"+isStUpdated);
        // Status comments and workflow follow-up run only when the status value changed; the
        // stage, status and workflow are read from the saved row.
        if (isStUpdated) {
            Row chgR = dataObject.getRow("ChangeDetails");
            Long stageID = (Long) chgR.get("WFSTAGEID");
            Long statusID = (Long) chgR.get("WFSTATUSID");
            Long wfID = (Long) chgR.get("WFID");
            if (chId != null & stageID != null & statusID != null & userId != null) {
                String chIdS = chId.toString();
                String stageIDS = stageID.toString();
                String statusIDS = statusID.toString();
                String userIdS = userId.toString();
                this.logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+chIdS+" updating status comments: stageid:"+stageIDS + "statusid:"+statusIDS + "userIds:"+userIdS + "comment:"+stComment);
                this.cmUtil.updateChangeStatusComments(chIdS, stageIDS, statusIDS, userIdS, stComment);
            }
            this.logger.log(Level.FINE, "updateBasichChangeDetails():  ChangeID:: "+changeId+" calling notifyandprocesswf() - prevStatusID:" + prevStatusID + " statusID:"+statusID);
            // The workflow is processed when the status moves from null to a real status other
            // than -1, or from one status to another.
            if((prevStatusID == null) && (statusID != null && !(statusID.longValue()==-1)) || (!(prevStatusID == null) && (!prevStatusID.equals(statusID))))
            {
                this.cmUtil.notifyAndProcessWorkflow(chId, stageID, statusID, wfID, userId, stComment);
            }
        }
        // Newly assigned manager, owner and requester are notified, then removed users' non-login
        // keys are deleted.
        this.cmUtil.notifyCMCOCR(dataObject, notifyCMCOCR);
        this.cmUtil.deleteNonLoginKeys(chId,removedCMCOCR);
        // The action executor receives the saved DataObject together with the pre-edit clone and
        // JSON so it can evaluate edit rules.
        if(isTriggerEnabled)
        {
           ActionExecutionUtil.getInstance().invokeAutoActionExecutor(dataObject, oldChangeDO, chId, "Edit", "change", oldChangeJSON);
        }
        long end = System.currentTimeMillis();
        this.logger.log(Level.FINEST, "Time Taken : updateChangeDetails : $0 ms", end - start);
        return dataObject;
    }

    /**
     * Returns true only when the previous change type was pre-approved and the new one is not; for
     * example pre-approved to normal gives true, while normal to pre-approved or no previous type
     * gives false.
     */
    public boolean isPreApprovalReset(String prevId,String ctId) throws Exception {
        this.logger.log(Level.FINE, "isPreApprovalReset() : previous change type ID : " + prevId + ", current change type ID" + ctId);
        // With no previous type there is no approval to reset, so the method returns false.
        if(prevId == null)
        {
             this.logger.log(Level.FINE, "isPreApprovalReset() return false since prev type Id is "+prevId);
             return false;
        }
        else
        {
            boolean previousPreApprovalStatus = false;
            boolean currentPreApprovalStatus = false; 
            // A null new type counts as not pre-approved; both ids must otherwise parse as long.
            currentPreApprovalStatus = ctId==null ? false : ChangeManagementUtil.isChangePreApproved(Long.valueOf(Long.parseLong(ctId)));
            previousPreApprovalStatus = ChangeManagementUtil.isChangePreApproved(Long.parseLong(prevId));
            this.logger.log(Level.INFO, "isPreApprovalReset(): Is current change type pre-approved :"+currentPreApprovalStatus+ "Is previous change type pre approved :"+previousPreApprovalStatus);
            if (!currentPreApprovalStatus && previousPreApprovalStatus) {
                this.logger.log(Level.INFO, "isPreApprovalReset() : return true");
                return true;
            } else {
                this.logger.log(Level.INFO, "isPreApprovalReset() : return false");
                return false;
            }
        }
    }

    /**
     * Writes submitted UDF values into the change's Change_Fields row, creating the row when the
     * change has none, and logs one history diff per changed field under hisId.
     */
    private void updateUDFDetails(DataObject dataObject, String changeId, HashMap bfKeyVals, Object hisId) throws Exception
    {
        // The UDF definitions come from the ColumnAliases table for Change_Fields; with no defined
        // UDFs nothing is written.
        DataObject obj = serviceDeskUtil.getUDFDO("Change_Fields");
        this.logger.log(Level.FINE, "updateUDFDetails() UDF DO:"+obj);
        if (obj.containsTable("ColumnAliases"))
        {
            Row udfRow  = null;
            // isPresent decides between updating the loaded row and adding the new one after the
            // loop.
            boolean isPresent = false;
            if (dataObject.containsTable("Change_Fields"))
            {
                udfRow = dataObject.getRow("Change_Fields");
                isPresent = true;
            }
            else
            {
                udfRow = new Row("Change_Fields");
                udfRow.set("CHANGEID", changeId);
            }
            Iterator udffields = obj.getRows("ColumnAliases");
            while (udffields.hasNext())
            {
                Row field = (Row) udffields.next();

                String fieldName = (String) field.get("COLUMNNAME");
                Object fieldValue = bfKeyVals.get(fieldName);
                Object prevValue = udfRow.get(fieldName);
                String fieldType = (String) field.get("FIELD_TYPE");
                this.logger.log(Level.FINE, "updateUDFDetails() fieldName"+fieldName+"fieldValue"+fieldValue+"prevValue:"+prevValue+"fieldtype"+fieldType);
                // Date UDFs are stored as epoch millis; an empty or missing value sets fieldValue
                // to null for the diff but leaves the stored date in the row.
                if (fieldName.indexOf("UDF_DATE") >= 0)
                {
                    if (fieldValue != null && !fieldValue.equals(""))
                    {
                        long crTime = DateTime.dateInLong((String) fieldValue);
                        fieldValue = new Long(crTime);
                        udfRow.set(fieldName, fieldValue);
                    }
                    else
                    {
                        fieldValue = null;
                    }
                }
                else if("Pick List".equals(fieldType))
                {
                	// For pick lists, "0" means no selection and clears the column; any other
                	// value, including a missing key's null, is written as given.
                	if(!STRING_ZERO.equals(fieldValue))
                	{
                    		udfRow.set(fieldName, fieldValue);
                    	}else {
                    		udfRow.set(fieldName, null);
                    		fieldValue = null;
                    	}
                }
                else if(fieldName.indexOf("UDF_LONG") == -1 && fieldName.indexOf("UDF_CHAR") == -1)
                {
                    // Other UDF types are written as submitted, so a field whose key is missing
                    // from bfKeyVals is set to null.
                    udfRow.set(fieldName, fieldValue);
                }
                else
                {
                    // UDF_LONG and UDF_CHAR columns treat an empty string like no value and store
                    // null.
                    if(fieldValue != null && !fieldValue.equals(""))
                    {
                        udfRow.set(fieldName, fieldValue);
                    }
                    else {
                        udfRow.set(fieldName,null);
                        fieldValue = null;
                    }
                }
                this.logger.log(Level.FINE, "updateBasicChangeDetails():UpdateUDFDetails(): Column to be updated: " + fieldName + " PrevValue:" + prevValue + "CurrentValue " + fieldValue);
                // Diffs compare text forms; for example a stored 5 and a submitted "5" count as
                // unchanged.
                if (prevValue == null && fieldValue != null)
                {
                    dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, fieldName, "", fieldValue.toString(), "Change"));
                }
                else if (prevValue != null && fieldValue == null)
                {
                    dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, fieldName, prevValue.toString(), "", "Change"));
                }
                else if (prevValue != null && fieldValue != null && !prevValue.toString().equals(fieldValue.toString()))
                {
                    dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, fieldName, prevValue.toString(),fieldValue.toString(), "Change"));
                }

            }
            // The row is updated when it came from the DataObject and added when it was created
            // here.
            if(isPresent)
            {
                dataObject.updateRow(udfRow);
            }
            else
            {
                dataObject.addRow(udfRow);
            }
        }
    }

    /**
     * Brings the ChangeToService rows in line with the submitted ids and returns true when any row
     * was added or removed; for example stored {1,2} and submitted ["2","3"] adds 3, removes 1 and
     * returns true.
     */
    public boolean updateServiceDetails(DataObject dataObject, String[] values, Long changeId,List<Long> currentSerList,List<Long> newSerList) throws Exception {
        boolean hasServicesChanged = false;
        Row historyRow = dataObject.getRow("ChangeHistory");
        if (historyRow == null) {
            historyRow = this.pcUtil.createHistoryRow(changeId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Change");
            dataObject.addRow(historyRow);
        }
        Object hisId = historyRow.get("HISTORYID");
        // Existing rows are indexed by the string form of their id so they can be matched against
        // the submitted strings; currentSerList gets the ids before the update.
        Iterator serIter = dataObject.getRows("ChangeToService");
        HashMap list = new HashMap();
        while (serIter.hasNext()) {
            Row serRow = (Row) serIter.next();
            list.put(serRow.get("SERVICEID").toString(), serRow);
            currentSerList.add((Long) serRow.get("SERVICEID"));
        }
        this.logger.log(Level.FINE, "updateservicedetails() Updating services list : currentlist:"+currentSerList + "-newserlist:"+newSerList);
        // A null array leaves every existing row in the map, so all services are removed.
        if (values != null) {
            for (int si = 0; si < values.length; si++) {
                if(values[si] != null && !values[si].equals(""))
                {
                    newSerList.add(new Long(values[si]));
                }
                // Matched ids are taken out of the map so only unmatched stored ids remain for
                // deletion; empty entries are skipped.
                if (values[si] == null || values[si].equals("") || list.containsKey(values[si])) {
                    list.remove(values[si]);
                } else {
                    Row serRow = new Row("ChangeToService");
                    serRow.set("CHANGEID", changeId);
                    serRow.set("SERVICEID", new Long(values[si]));
                    dataObject.addRow(serRow);
                    dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, "SERVICEID", "", values[si], "Change"));
                    hasServicesChanged = true;
                }
            }
        }
        this.logger.log(Level.FINE, "updateservicedetails() toremoved"+list);
        // Whatever stays in the map was not submitted; each such row is deleted and logged as a
        // removal.
        Iterator toBeRemoved = list.keySet().iterator();
        while (toBeRemoved.hasNext()) {
            String key = (String) toBeRemoved.next();
            dataObject.deleteRow((Row) list.get(key));
            dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, "SERVICEID", key, "", "Change"));
            hasServicesChanged = true;
        }
        return hasServicesChanged;
    }

    /**
     * Reconciles ChangeToAsset rows with the submitted ids the same way as updateServiceDetails,
     * without returning a change flag, so asset edits do not mark SLA fields as changed.
     */
    public void updateAssetDetails(DataObject dataObject, String[] values, Long changeId, List<Long> currentAssetList,List<Long> newAssetList) throws Exception {
        Row historyRow = dataObject.getRow("ChangeHistory");
        if (historyRow == null) {
            historyRow = this.pcUtil.createHistoryRow(changeId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Change");
            dataObject.addRow(historyRow);
        }
        Object hisId = historyRow.get("HISTORYID");
        Iterator assetIter = dataObject.getRows("ChangeToAsset");
        HashMap list = new HashMap();
        while (assetIter.hasNext()) {
            Row assetRow = (Row) assetIter.next();
            list.put(assetRow.get("ASSETID").toString(), assetRow);
            currentAssetList.add((Long) assetRow.get("ASSETID"));
        }
        this.logger.log(Level.FINE, "updateAssetDetails() currentAssetList:"+currentAssetList + "-newassetlist:"+newAssetList);
        if (values != null) {
            for (int si = 0; si < values.length; si++) {
                if(values[si] != null && !values[si].equals(""))
                {
                    newAssetList.add(new Long(values[si]));
                }
                if (values[si] == null || values[si].equals("") || list.containsKey(values[si])) {
                    list.remove(values[si]);
                } else {
                    Row assetRow = new Row("ChangeToAsset");
                    assetRow.set("CHANGEID", changeId);
                    assetRow.set("ASSETID", new Long(values[si]));
                    dataObject.addRow(assetRow);
                    dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, "ASSETID", "", values[si], "Change"));
                }
            }
        }
        this.logger.log(Level.FINE, "updateAssetDetails() tobe removed:"+list);
        Iterator toBeRemoved = list.keySet().iterator();
        while (toBeRemoved.hasNext()) {
            String key = (String) toBeRemoved.next();
            dataObject.deleteRow((Row) list.get(key));
            dataObject.addRow(this.pcUtil.createHistoryDiffRow(hisId, "ASSETID", key, "", "Change"));
        }

        // After reconciliation, a ChangeToAsset row is added for each asset id that
        // getSiteAssetsForTech returns for this change with "NOT_IN".
        Vector otherSiteAssets = this.pcUtil.getSiteAssetsForTech(new Long(changeId.longValue()), "Change", "NOT_IN");
        this.logger.log(Level.FINE, "updateAssetDetails() othersiteassets:"+otherSiteAssets);
        if (otherSiteAssets != null && otherSiteAssets.size() > 0) {
            for (int i = 0; i < otherSiteAssets.size(); i++) {
                Row assetRow = new Row("ChangeToAsset");
                assetRow.set("CHANGEID", changeId);
                assetRow.set("ASSETID", otherSiteAssets.get(i));
                dataObject.addRow(assetRow);
            }
        }
    }

    /**
     * Replaces the field's allowed statuses with those the stage-status model lists for the stage,
     * keeping the model's order; options whose id is not listed are dropped.
     */
    private void setStatusListForGivenStage(Long sgId, Long stId, FieldDetail fd) throws Exception
    {
        ArrayList allVals = fd.getAllowedValues();
        ArrayList valsPerStage = new ArrayList();
        // The model is a JSON object keyed by stage id whose value is an array of status ids.
        JSONObject stageVsStatus = this.cmAdmin.getStageStatusModel(false, sgId, stId);
        JSONArray ids = (JSONArray) (JSONArray) stageVsStatus.get(sgId.toString());
        // Each listed id is matched against the allowed values by string id; for example ids [4,7]
        // keep only the options with id "4" and "7", in that order.
        for (int i = 0; i < ids.length(); i++) {
            for (int j = 0; j < allVals.size(); j++) {
                CommonListForm aVal = (CommonListForm) allVals.get(j);
                if (aVal.getId().equals(ids.get(i).toString())) {
                    valsPerStage.add(aVal);
                }
            }
        }
        this.logger.log(Level.FINE, "setStatusListForGivenStage(): statuslist-"+valsPerStage+" for stage "+sgId);
        fd.setAllowedValues(valsPerStage);
    }
    /**
     * Creates a change with the "ADD" operation.
     */
    public DataObject addChange(HashMap bfKeyVals, String realPath) throws Exception {
    	return addChange(bfKeyVals, realPath, "ADD");
    }

    /**
     * Creates a change through the query helper, then runs triggers, attachments, associations,
     * CMDB, notifications and workflow against the returned DataObject.
     */
    public DataObject addChange(HashMap bfKeyVals, String realPath,String operation)  throws Exception
    {
        long start = System.currentTimeMillis();
        // The returned DataObject holds the new ChangeDetails row, from which the new change id is
        // read.
        DataObject changeDO = cmQUtil.addChange(bfKeyVals,realPath,operation);
	    Long userId = HdServiceDeskUtil.getInstance().getUserId();
        Long changeID = (Long) changeDO.getFirstValue("ChangeDetails", "CHANGEID");
        // Auto actions fire only for "ADD", in any letter case, with no old state to compare
        // against.
        if(operation != null && operation.equalsIgnoreCase("ADD")) {
            ActionExecutionUtil.getInstance().invokeAutoActionExecutor(changeDO, null, changeID, "Add", "change", null);
        }
        // Attachments and the problem, request or project association are skipped for "COPY" and
        // also when operation is null.
        if(operation != null && !operation.equals("COPY"))
        {
            if (bfKeyVals.get("attach") != null) {
                String[] attachments = (String[]) (String[]) bfKeyVals.get("attach");
                String[] attachSize = (String[]) (String[]) bfKeyVals.get("attSize");
                String[] descriptions = (String[]) (String[]) bfKeyVals.get("att_desc");
                String atts = "";
                String sizes = "";
                String desc = "";
                for (int i = 0; i < attachments.length; i++) {
                    if (i > 0) {
                        atts = atts + ", ";
                        sizes = sizes + ", ";
                    }
                    atts = atts + attachments[i];
                    sizes = sizes + attachSize[i];
                    if(descriptions[i].equals(""))
                    {
                        desc = desc + "&nbsp;"+"$##";
                    }
                    else {
                        desc = desc + descriptions[i]+"$##";
                    }
                    this.logger.log(Level.FINE, "addChange() attachment:"+attachments[i]);
                }
                AttachmentUtil.getInstance().addAttachmentsWithHistory(atts, sizes, "Change", userId, changeID, System.currentTimeMillis(), desc, "ADD", "Change_Details");
            }
            // The association calls take arrays, so the single submitted problem or request id is
            // wrapped into one-element arrays.
            String[] probid = {(String) bfKeyVals.get("PROBLEMID")};
            String[] incid = {(String) bfKeyVals.get("WORKORDERID")};
            // Only one association is made, checked in order problem, request, project; the string
            // "null" is treated the same as no id.
            if(bfKeyVals.get("PROBLEMID")!= null && !bfKeyVals.get("PROBLEMID").equals("null"))
            {
                cmPlngRvw.associateProblemsToChange(changeID.toString(), probid, userId);
            }
            else if(bfKeyVals.get("WORKORDERID") != null && !(bfKeyVals.get("WORKORDERID")).equals("null"))
            {
                cmPlngRvw.associateIncidentsToChange(changeID.toString(), incid, userId,"AssociatedIncident");
            }
            else if(bfKeyVals.get("PROJECTID") != null && !(bfKeyVals.get("PROJECTID")).equals("null"))
            {
                String projIdStr = (String) bfKeyVals.get("PROJECTID");
                Long projId = new Long(projIdStr.trim());
                ProjectUtil.getInstance().associateProjectToChangeInDB(projId,changeID);
            }
        }
        // CMDB links are updated for the new change before notifications are sent.
        pcUtil.updateCMDB("change", "CreateChange", changeDO);
        ArrayList crtTechUsers = new ArrayList();
        // Email and SMS creation notices are independent; each is sent only when enabled and at
        // least one user is configured for it.
        if (nUtil.isNotificationEnabled("ChangeCreated")) {
            crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated");
            if (crtTechUsers != null && crtTechUsers.size() != 0) {
                logger.log(Level.FINE, "addChange(): Notify CreateTech users {0}",Arrays.asList(crtTechUsers));
                cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated", changeDO,null);
            }
        }
        if (nUtil.isNotificationEnabled("ChangeCreated_SMS")) {
            crtTechUsers = cmQUtil.getUsersToBeNotified("ChangeCreated_SMS");
            if (crtTechUsers != null && crtTechUsers.size() != 0) {
                logger.log(Level.FINE, "addChange(): Notify CreateTech_SMS users {0}",Arrays.asList(crtTechUsers));
                cmUtil.notifyUsingTemplate(crtTechUsers, changeID, "ChangeCreated_SMS", changeDO,null);
            }
        }
        // Manager, owner and requester are notified only when submitted and not "0"; a blank
        // requester is skipped as well.
        HashMap<String,String> notifyCMCOCR = new HashMap(2);
        if(bfKeyVals.get("TECHNICIANID") != null && !bfKeyVals.get("TECHNICIANID").equals(STRING_ZERO))
        {
            notifyCMCOCR.put("ChangeOwner", "TECHNICIANID");
        }
        if(bfKeyVals.get("CHANGEMANAGERID") != null && !bfKeyVals.get("CHANGEMANAGERID").equals(STRING_ZERO))
        {
            notifyCMCOCR.put("ChangeManager", "CHANGEMANAGERID");
        }
        if(bfKeyVals.get("INITIATORID") != null && !bfKeyVals.get("INITIATORID").toString().trim().equals("") && !bfKeyVals.get("INITIATORID").equals(STRING_ZERO)){
            notifyCMCOCR.put("ChangeRequester", "INITIATORID");
        }
        cmUtil.notifyCMCOCR(changeDO, notifyCMCOCR);
        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "addChange() Time Taken : addChange : $0 ms", end - start);
        // The workflow starts from the stage, status and workflow stored on the new row, with the
        // submitted status comments.
        Row vals = changeDO.getRow("ChangeDetails");
        Long stageID = (Long) vals.get("WFSTAGEID");
 	    Long statusID = (Long) vals.get("WFSTATUSID");
	    Long wfID = (Long) vals.get("WFID");
	    String stComments = (String) bfKeyVals.get("STATUSCOMMENTS");
	    cmUtil.notifyAndProcessWorkflow(changeID, stageID, statusID, wfID, userId, stComments);
        return changeDO;
    }

    /**
     * Builds the new-change field list for a template and, when id is given, prefills it from a
     * request or problem so a change can be raised from one; the list is sorted by position.
     */
    public ArrayList getFieldsForNewChangeFromModule(Long tpltId,Long id,String module,Long userId)  throws Exception
    {
        long start = System.currentTimeMillis();
        this.logger.log(Level.INFO, "getFieldsForNewChangeFromModule():: Module" + module + " Module ID" + id + "Template ID" + tpltId);
        // The template's default fields are loaded first; prefilled values only replace them when
        // the source record has a value.
        ArrayList allFields = chgTpltUtil.getTemplateFieldDetails(tpltId, null,userId,null);
	    // With a null id the template defaults are returned unchanged apart from sorting.
	    if(id != null)
        {
            String maintableName = null;
            String mainTableColumn = null;
            String relTableName = null;
            String descTable = null;
            String groupTable = null;
            String descColumn = null;
            String groupColumn = null;
            DataObject data = null;
            DataObject impactData = null;
            // Requests read from WorkOrder for title, site and requester, from WorkOrderStates for
            // classification, and from WorkOrder_Queue for the group.
            if(module != null && module.equals("Request"))
            {
                maintableName = "WorkOrder";
                mainTableColumn = "WORKORDERID";
                relTableName = "WorkOrderStates";
                descTable = "WorkOrderToDescription";
                descColumn = "FULLDESCRIPTION";
                groupTable = "WorkOrder_Queue";
                groupColumn = "QUEUEID";
                data = WorkOrderUtil.getInstance().getWorkOrderPersonality(id);
            }
            else if(module != null && module.equals("Problem"))
            {
                // Problems read classification, title and site from the Problem table and impact
                // from ProblemResolution.
                maintableName = "Problem";
                mainTableColumn = "PROBLEMID";
                relTableName = maintableName;
                descTable = "ProblemToDescription";
                descColumn = "FULL_DESCRIPTION";

                Criteria crit = new Criteria(Column.getColumn(maintableName, mainTableColumn), id, 0);
                impactData = DataAccessUtil.getInstance().get("ProblemResolution", crit);
                data = ProblemManagementUtil.getInstance().getProblemDO(String.valueOf(id));

            }
		    this.logger.log(Level.INFO, "getFieldsForNewChangeFromModule():: Module's data:: " + module + ":: Data "+ data);
            Iterator fieldIter = allFields.iterator();
            while(fieldIter.hasNext())
            {
                FieldDetail fd = (FieldDetail)fieldIter.next();
                if (fd.getName().equals("IMPACTID")) {
                    // Impact comes from the request's state row or from the problem's resolution
                    // row.
                    if(module.equals("Request"))
                    {
                        if(data.getFirstValue(relTableName, "IMPACTID") != null)
                        {
                            fd.setValue((Long)data.getFirstValue(relTableName,"IMPACTID"));
                        }
                    }
                    else if(module.equals("Problem"))
                    {
                        if(impactData.getFirstValue("ProblemResolution", "IMPACTID") != null)
                        {
                            fd.setValue((Long)impactData.getFirstValue("ProblemResolution", "IMPACTID"));
                        }
                    }
                }
                else if(fd.getName().equals("CATEGORYID")) {
                    if(data.getFirstValue(relTableName, "CATEGORYID") != null) {
                        fd.setValue((Long)data.getFirstValue(relTableName,"CATEGORYID"));
                    }
                }
                else if(fd.getName().equals("SUBCATEGORYID")) {
                    if(data.getFirstValue(relTableName, "SUBCATEGORYID") != null) {
                        fd.setValue((Long)data.getFirstValue(relTableName,"SUBCATEGORYID"));
                    }
                }
                else if(fd.getName().equals("ITEMID")) {
                    if(data.getFirstValue(relTableName, "ITEMID") != null) {
                        fd.setValue((Long)data.getFirstValue(relTableName,"ITEMID"));
                    }
                }
                else if(fd.getName().equals("TITLE")) {
                    if(data.getFirstValue(maintableName, "TITLE") != null) {
                        fd.setValue((String)data.getFirstValue(maintableName,"TITLE"));
                    }
                }
                else if(fd.getName().equals("DESCRIPTION")) {
                    if(data.getFirstValue(descTable, descColumn) != null) {
                        fd.setValue((String)data.getFirstValue(descTable,descColumn));
                    }
                }
                else if(fd.getName().equals("PRIORITYID")) {
                    if(data.getFirstValue(relTableName, "PRIORITYID") != null) {
                        fd.setValue((Long)data.getFirstValue(relTableName,"PRIORITYID"));
                    }
                }
                else if(fd.getName().equals("URGENCYID")) {
                    if(data.getFirstValue(relTableName, "URGENCYID") != null) {
                        fd.setValue((Long)data.getFirstValue(relTableName,"URGENCYID"));
                    }
                }
                else if(fd.getName().equals("SITEID")) {
                    if(data.getFirstValue(maintableName, "SITEID") != null) {
                        fd.setValue((Long)data.getFirstValue(maintableName,"SITEID"));
                    }
                }
                else if(fd.getName().equals("GROUPID")) {
                    // Problems carry no group here, so the group is prefilled only for requests
                    // whose data includes the queue table.
                    if(!module.equals("Problem"))
                    {
                        if(data.containsTable(groupTable))
                        {
                            if(data.getFirstValue(groupTable, groupColumn) != null)
                            {
                                fd.setValue((Long)data.getFirstValue(groupTable,groupColumn));
                            }
                        }
                    }
                }
                else if(fd.getName().equals("SERVICEID"))
                {
                    // The service field always receives a map, empty when the source has no
                    // services.
                    ArrayList sList = new ArrayList();
                    HashMap<Long, String> serMap = new HashMap();
                    if(data != null)
                    {
                        // A problem contributes every linked service; a request contributes its
                        // single SERVICEID when set.
                        if(data.containsTable("ProblemToService"))
                        {
                            Iterator itr = data.getRows("ProblemToService");
                            while(itr.hasNext()){
                                Row serRow = (Row) itr.next();
                                sList.add(serRow.get("SERVICEID"));
                            }
                        }
                        else if(module != null && module.equals("Request"))
                        {
                            if(data.containsTable("WorkOrder") && data.getFirstValue("WorkOrder", "SERVICEID") != null) {
                                sList.add(data.getFirstValue("WorkOrder", "SERVICEID"));
                            }
                        }
                        Iterator sListItr = sList.iterator();
                        Hashtable<Long, String> idVsName = SDUtil.serviceDefinition(null,true);
                        while(sListItr.hasNext())
                        {
                            Long serID = (Long)sListItr.next();
                            serMap.put(serID, idVsName.get(serID));
                        }
                    }
                    fd.setValue((Object)serMap);
                }
                else if(fd.getName().equals("ASSETID"))
                {
                    // The asset field always receives a map, empty when nothing is linked.
                    ArrayList aList = new ArrayList();
                    HashMap<Long, String> assetMap = new HashMap();
                    if(data != null)
                    {
                        // A problem's linked assets are named through AssetUtil; a request with a
                        // CIID gets the resources of its associated CIs.
                        if(data.containsTable("ProblemToAsset"))
                        {
                            Iterator itr = data.getRows("ProblemToAsset");
                            while(itr.hasNext()){
                                Row assRow = (Row) itr.next();
                                aList.add(assRow.get("ASSETID"));
                            }
                            assetMap = AssetUtil.getInstance().getAssetNames(aList);
                        }
                        else if(data.containsTable("WorkOrder") && data.getFirstValue("WorkOrder", "CIID") != null)
                        {
                            assetMap = WorkOrderToCIUtil.getInstance().getResourceIDForAssociatedCIsAsHashMap(id);
                        }
                    }
                    fd.setValue((Object)assetMap);
                }
                else if(fd.getName().equals("INITIATORID") && module.equals("Request")) {
                    // Only a request copies its requester into the change's initiator, with the
                    // user's name as display value.
                    if(data.getFirstValue(maintableName, "REQUESTERID") != null) {
                        Long reqId = (Long)data.getFirstValue(maintableName,"REQUESTERID");
                        fd.setValue(reqId);
                        String reqName = (String)ServiceDeskUtil.getInstance().getUserName(reqId);
                        fd.setDisplayValue(reqName);
                    }
                }
            }
        }
        this.logger.log(Level.FINE, "getFieldsForNewChangeFromModule():: After update:: Module" + module + "All field details " + allFields);
        // Fields are sorted by their configured position so the form lays them out in order.
        Collections.sort(allFields, com.adventnet.servicedesk.common.FieldDetail.FIELD_POSITION_ASC);
        long end = System.currentTimeMillis();
        this.logger.log(Level.FINEST, "Time Taken : getDetailsForNewChange : $0 ms", end - start);
        return allFields;
    }
    /**
     * Returns the template's fields sorted by position, or null if loading fails; the error is
     * logged.
     */
    public ArrayList getFieldsForNewChange(Object changeTemplate,Long userId)
    {
        try
        {
            ArrayList allFields = chgTpltUtil.getTemplateFieldDetails(changeTemplate,null,userId,null);
            Collections.sort(allFields, com.adventnet.servicedesk.common.FieldDetail.FIELD_POSITION_ASC);
            return allFields;
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE," Exception while getting fields for a new change ",ex);
            return null;
        }
    }

    /**
     * Builds the template and workflow choices with no workflow preselected.
     */
    public HashMap getCommonFieldsForNewChange(String templateVal)
    {
        return getCommonFieldsForNewChange(templateVal,null);
    }

    /**
     * Builds the "ChangeTemplate" and "ChangeWorkFlow" choice fields plus the emergency template
     * id list and flags; when no template is given, the default template and its mapped workflow
     * are preselected. Returns null on any exception after logging it.
     */
    public HashMap getCommonFieldsForNewChange(String templateVal, String wfVal) {
        try {
        	HashMap commonList = new HashMap(4);
            FieldDetail tpltFd = new FieldDetail("TEMPLATEID", "sdp.changeform.choose.template", "template");
        	// A null emergency answer is treated as non-emergency, which limits the workflow list
        	// below to emergency workflows only when true.
        	Boolean isEmergency = chgTpltUtil.isEmergencyTemplate(templateVal);
        	this.logger.log(Level.INFO, "getCommonFieldsForNewChange(): TemplateID Passed: " + templateVal + " IsEmergency " + isEmergency + " WorkfloID : " + wfVal);
            // Normalised so the later unboxing in the template and workflow checks cannot meet a
            // null.
            if(isEmergency == null)
            {
                isEmergency = Boolean.FALSE;
            }
            boolean isTemplateIdPassed = true;
            ArrayList tpltNames = new ArrayList();
            ArrayList<Long> emergencyTpltIds = new ArrayList();
            Long tpltId = null;
            // The given template id must parse as long; it is passed to getTemplatesFullInfo to
            // build the template list.
            if(templateVal != null)
            {
                tpltId = new Long(templateVal);
            }
            // Each template maps to a data map with "name", "wfid", "isdefault" and "isemergency"
            // entries, which the loop reads.
            HashMap<Long,HashMap> tpltMap = chgTpltUtil.getTemplatesFullInfo(tpltId);
            this.logger.log(Level.FINE, "getCommonFieldsForNewChange(): template details"+tpltMap);
            ReadOnlyMap<Long,Long> tpltVsWF = cmAdmin.getMappedTemplateWF();
            this.logger.log(Level.FINE, "getCommonFieldsForNewChange(): mapped tplt wf" + tpltVsWF);
            Iterator outerItr = tpltMap.entrySet().iterator();
            boolean givenTpltIdPresent = false;
            while(outerItr.hasNext())
            {
                Map.Entry<Long,HashMap> aTemplate = (Map.Entry)outerItr.next();
                Long id = aTemplate.getKey();
                HashMap templateData = (HashMap)aTemplate.getValue();
                String name = (String)templateData.get("name");
                // When the given template is listed and no workflow was passed, the template's own
                // workflow becomes the selection.
                if(id.toString().equals(templateVal))
                {
                    givenTpltIdPresent = true;
                    if(wfVal == null)
                    {
                        Long wfId = (Long)templateData.get("wfid");
                        if(wfId != null)
                        {
                            wfVal = wfId.toString();
                        }
                    }
                }
                Boolean isDefault = (Boolean)templateData.get("isdefault");
                // The first default template met while iterating becomes the selection when none
                // was passed; after that templateVal is set, so later defaults are ignored.
                if(isDefault && templateVal == null)
                {
                    templateVal = id.toString();
                    isTemplateIdPassed = false;
                    if(tpltVsWF.get(id) != null)
                    {
                        wfVal = ((Long)tpltVsWF.get(id)).toString();
                    }
                }
                CommonListForm aValue = null;
                aValue = new CommonListForm();
                aValue.setId(id.toString());
                aValue.setName(name);
                if (aValue != null)
                {
                    // Emergency templates are also listed by id so the form can tell which choices
                    // are emergency templates.
                    if((Boolean)templateData.get("isemergency"))
                    {
                        emergencyTpltIds.add(id);
                    }
                    tpltNames.add(aValue);
                }
            }
            this.logger.log(Level.INFO, "getCommonFieldsForNewChange(): TemplateID Passed: " + templateVal + " Variables::  isTemplateIdPassed: " + isTemplateIdPassed + " givenTpltIdPresent:: " + givenTpltIdPresent + " templateVal:: "+ templateVal);
            // A passed template that the listing did not include is still appended with its name,
            // so the change's current template stays selectable.
            if(isTemplateIdPassed && (!givenTpltIdPresent) && templateVal != null)
            {
                CommonListForm givenTplt = new CommonListForm();
                givenTplt.setId(templateVal);
                givenTplt.setName(chgTpltUtil.getTemplateName(new Long(templateVal)));
                if(isEmergency)
                {
                    emergencyTpltIds.add(new Long(templateVal));
                }
                tpltNames.add(givenTplt);
            }
            // The template field holds all listed templates and the chosen id as a string.
            tpltFd.setAllowedValues(tpltNames);
            tpltFd.setValue(templateVal);
            commonList.put("ChangeTemplate", tpltFd);
            commonList.put("ChangeEmergencyTemplateIds", emergencyTpltIds);
            this.logger.log(Level.INFO, "getCommonFieldsForNewChange(): templateid : " + templateVal + " IsEmergency " + isEmergency + " The template FieldDetail Object" + tpltFd);

            FieldDetail cwfFd = new FieldDetail("WORKFLOWID", "sdp.changeform.choose.workflow", "workflow");
            ArrayList wfNames = new ArrayList();
            // Only active workflows are listed; their details come from the full workflow info
            // map.
            ReadOnlyMap<Long,String> wfMap = cmAdmin.getActiveWorkFlows(null);
            HashMap<Long,HashMap> wffullMap = cmAdmin.getWorkFlowsFullInfo();
            Iterator wfRows = wfMap.entrySet().iterator();
            boolean givenWFPresent = false;
            while(wfRows.hasNext())
            {
                Map.Entry<Long,String> wfpair = (Map.Entry)wfRows.next();
                String name = wfpair.getValue();
                Long id = (Long)wfpair.getKey();
                HashMap wfData = (HashMap)wffullMap.get(id);

                Boolean isDefault = (Boolean)wfData.get("isdefault");
                if(id.toString().equals(wfVal))
                {
                    givenWFPresent = true;
                }
                // The default workflow is chosen only when no template was passed and no workflow
                // is set yet; the first default met wins.
                if((wfVal == null) && isDefault && isTemplateIdPassed == false)
                {
                    wfVal = id.toString();
                }
                CommonListForm aValue = null;
                // For an emergency template only emergency workflows are offered.
                if(isEmergency)
                {
                    if((Boolean)wfData.get("isemergency"))
                    {
                        aValue = new CommonListForm();
                        aValue.setId(id.toString());
                        aValue.setName(name);
                    }
                }
                else
                {
                    aValue = new CommonListForm();
                    aValue.setId(id.toString());
                    aValue.setName(name);
                }
                if (aValue != null)
                {
                    wfNames.add(aValue);
                }
            }
            this.logger.log(Level.INFO, "getCommonFieldsForNewChange(): WFID: " + wfVal + " Variables::  isTemplateIdPassed: " + isTemplateIdPassed + " givenWFPresent:: " + givenWFPresent);
            // A given workflow that is not active is still appended by name so an existing change
            // keeps its workflow visible.
            if((isTemplateIdPassed) && (!givenWFPresent) && wfVal != null)
            {
                CommonListForm givenWf = new CommonListForm();
                givenWf.setId(wfVal);
                givenWf.setName(cmAdmin.getWorkFlowName(wfVal));
                wfNames.add(givenWf);
            }
            cwfFd.setAllowedValues(wfNames);
            cwfFd.setValue(wfVal);
            commonList.put("ChangeWorkFlow", cwfFd);
            // IsRetrospective is always false for a new change; callers for existing changes
            // overwrite it.
            commonList.put("IsEmergency", isEmergency);
            commonList.put("IsRetrospective", false);
            return commonList;
        } catch (Exception e) {
        	logger.log(Level.SEVERE," Exception while getting common fields for a new change ",e);
            return null;
        }
    }

    /**
     * Gives the same result as getCommonFieldsForNewChange with only a template.
     */
    public HashMap getCommonFieldsForNewChangeFromModule(String templateVal) {
    	 HashMap vals = this.getCommonFieldsForNewChange(templateVal);
        return vals;
    }
    /**
     * Gathers everything the change detail view needs: template fields, common fields, the
     * emergency template flag, attachments and the requester's VIP flag.
     */
    public HashMap getBasicChangeDetails(String changeId, Long userId) throws Exception {
        HashMap submnData = new HashMap();
        ArrayList tpltFields = new ArrayList();
        ArrayList cmnFields = new ArrayList();

        try
        {
            DataObject chgDO = cmQUtil.getChangeDOWithSiteRule(changeId);
            Row chgRow = chgDO.getRow("ChangeDetails");
            // A missing change is reported as a ServiceDeskException with code 50000, which the
            // catch block rethrows instead of returning null.
            if(chgRow == null)
            {
                ServiceDeskException sde = new ServiceDeskException("No change exists for change id : "+changeId);
                sde.setErrorCode(50000);
                throw sde;
            }
            Long tpltId = (Long)chgRow.get("TEMPLATEID");
            String templateId = null;
            if (tpltId != null) {
                templateId = tpltId.toString();
            }
            // getMeAsSuch is true, so field values come from the stored change rather than
            // template defaults.
            tpltFields = this.getFieldsForGivenChange(changeId, templateId, chgDO, null, true,userId);
            submnData.put("TEMPLATE_FIELDS", tpltFields);
            // The common fields use the stored template and workflow; they also carry the SLA id
            // and overdue flag read from the change.
            HashMap commonFields = this.getCommonFieldsForGivenChange(changeId, templateId, null, chgDO, null, true);
            submnData.put("IS_EMERGENCY_TEMPLATE",ChangeTemplateUtil.getInstance().isEmergencyTemplate(templateId));
            FieldDetail chgTpltFld = (FieldDetail) commonFields.get("ChangeTemplate");
            String tpltVal = (String) chgTpltFld.getValue();
            // Template and workflow values arrive as strings and are turned into Long before being
            // returned.
            if (tpltVal != null) {
                chgTpltFld.setValue(new Long(tpltVal));
            }
            cmnFields.add(chgTpltFld);
            FieldDetail chgWFFld = (FieldDetail) commonFields.get("ChangeWorkFlow");
            String wfVal = (String) chgWFFld.getValue();
            if (wfVal != null) {
                chgWFFld.setValue(new Long(wfVal));
            }
            cmnFields.add(chgWFFld);
            // The SLA field carries the id as text and the SLA name as display value; both are
            // empty when the change has no SLA.
            Long slaId = (Long) commonFields.get("slaId");
            FieldDetail slaIdFld = new FieldDetail("SLAID","sdp.admin.sla.title",slaId == null ? "" : slaId.toString() ,slaId == null ? "" : ChangeSLAUtil.getInstance().getName(slaId),false);
            cmnFields.add(slaIdFld);
            Boolean isOverDue = (Boolean) commonFields.get("isOverDue");
            // The overdue flag is passed as text, or null when the change has none.
            FieldDetail overDueFld = new FieldDetail("ISOVERDUE","sdp.change.listview.slaoverdue",isOverDue==null?null:isOverDue.toString(),"",false);
            cmnFields.add(overDueFld);
            submnData.put("COMMON_FIELDS", cmnFields);
            // Attachments and the VIP flag are added beside the field lists under their own keys.
            ArrayList atts = cmUtil.getAttachments(chgDO);
            submnData.put("ATTACHMENTS", atts);
            pcUtil.checkAndAddBooleanDetail(chgDO, submnData, "SDUser", "INITIATORID", chgRow.get("INITIATORID"), "ISVIPUSER", "ISVIPUSER", Boolean.FALSE);
            logger.log(Level.FINE, "getBasicChangeDetails(): returning data:" + submnData);
            return submnData;
        }
        catch(Exception e)
        {
            // Only an exception of exactly the ServiceDeskException class is rethrown; subclasses
            // and other exceptions are logged and the method returns null.
            if(e.getClass().equals(ServiceDeskException.class))
            {
                throw (ServiceDeskException)e;
            }
            logger.log(Level.SEVERE," Exception while getting fields for a given changeID:: "+changeId,e);
            return null;
        }

    }

    /**
     * Returns the template's fields for an existing change in one of three modes, sorted by
     * position, or null on any exception.
     */
    public ArrayList getFieldsForGivenChange(String changeId, String templateIdStr,DataObject chgDO,String overwrite,boolean getMeAsSuch,Long userId) {
        this.logger.log(Level.FINE, "getFieldsForGivenChange(): arguments: changeid:"+changeId+ " templateid:" +templateIdStr+ " overwrite:" +overwrite+ "getmeassuch:" +getMeAsSuch+"userid:"+userId);
        ArrayList allFields = null;
        try {
            if(chgDO == null)
            {
                chgDO = cmQUtil.getChangeDOWithSiteRule(changeId);
            }
            Row theVals = chgDO.getRow("ChangeDetails");
            Row udfVals = chgDO.getRow("Change_Fields");
            Iterator serVals = chgDO.getRows("ChangeToService");
            Iterator assetVals = chgDO.getRows("ChangeToAsset");
            // With no template given, the change's own template is used.
            if(templateIdStr == null)
            {
                Long tpltId = (Long)theVals.get("TEMPLATEID");
                if(tpltId != null)
                {
                    templateIdStr = tpltId.toString();
                }
            }
            // When overwrite is set to anything but "false" and getMeAsSuch is off, the template's
            // defaults are loaded without the change DataObject, so the stored values do not fill
            // them.
            if(!getMeAsSuch && overwrite != null && !overwrite.equalsIgnoreCase("false"))
            {
                allFields = chgTpltUtil.getTemplateFieldDetails(templateIdStr, null,userId,null);
            }
            else
            {
                allFields = chgTpltUtil.getTemplateFieldDetails(templateIdStr, chgDO,userId,null);
            }
            this.logger.log(Level.FINE, "getFieldsForGivenChange(): Template Field details "+allFields);

            // getMeAsSuch fills every field from the stored change through getChangeDetails,
            // including display names.
            if(getMeAsSuch)
            {
                getChangeDetails(allFields, chgDO,userId);
            }
            else if(overwrite != null && !overwrite.equalsIgnoreCase("false"))
            {
                Long sgId = null;
                Iterator iter = allFields.iterator();
                while (iter.hasNext())
                {
                    FieldDetail fd = (FieldDetail) iter.next();
                    // In the overwrite mode only created time, site choices and status comments
                    // are set; everything else keeps the template default.
                    if (fd.getName().equals("CREATEDTIME"))
                    {
                    	Long createdTime = (Long) theVals.get("CREATEDTIME");
                    	fd.setValue(createdTime);
                    } 
                    else if (fd.getName().equals("SITEID")) {
                    	// Site choices are the user's sites plus a 0 entry for no site.
                    	fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance().getUserSites(userId), 0L));
                    }
                    else if (fd.getName().equals("STATUSCOMMENTS")) {
                        fd.setValue("");
                        fd.setDisplayValue("");
                    }
                }
            }
            else
            {
                // The default mode keeps template values and overlays only the stored values that
                // are not null.
                Long sgId = null;
                Iterator iter = allFields.iterator();
                while (iter.hasNext())
                {
                    FieldDetail fd = (FieldDetail) iter.next();
                    // As in getChangeDetails, the status list is narrowed only when the stage
                    // field came earlier in the list.
                    if (fd.getName().equals("WFSTAGEID")) {
                        sgId = (Long) theVals.get("WFSTAGEID");
                        if(sgId!= null)
                        {
                            fd.setValue(sgId);
                        }
                    } else if (fd.getName().equals("WFSTATUSID")) {
                        // The stored status is set only when present, but the list is still
                        // narrowed for the stage.
                        Long stId = (Long) theVals.get("WFSTATUSID");
                        if(theVals.get("WFSTATUSID") != null)
                        {
                            fd.setValue(stId);
                        }
                        if(sgId != null)
                        {
                            setStatusListForGivenStage(sgId, stId, fd);
                        }
                    }
                    else if(fd.getName().equals("INITIATORID")) {
                        if(theVals.get("INITIATORID") != null)
                        {
                            fd.setValue(theVals.get("INITIATORID"));
                            String usrName = serviceDeskUtil.getUserName((Long)theVals.get("INITIATORID"));
                            fd.setDisplayValue(usrName);
                        }
                    }
                    else if(fd.getName().equals("SCHEDULEDSTARTTIME")) {
                        Long schStart = (Long)theVals.get("SCHEDULEDSTARTTIME");
                        // A scheduled time of -1 means not scheduled and leaves the template value
                        // in place.
                        if(schStart != null && schStart.longValue()!=-1)
                        {
                            fd.setValue(schStart);
                        }
                    }
                    else if(fd.getName().equals("SCHEDULEDENDTIME")) {
                        Long schEnd = (Long)theVals.get("SCHEDULEDENDTIME");
                        if(schEnd != null && schEnd.longValue()!=-1)
                        {
                            fd.setValue(schEnd);
                        }
                    }
                    else if(fd.getName().equals("ASSETID"))
                    {
                        // Stored assets replace the template value only when the change has at
                        // least one asset row.
                        if(assetVals != null && assetVals.hasNext())
                        {
                            if(assetVals.hasNext())
                            {
                                ArrayList aList = new ArrayList();
                                while(assetVals.hasNext())
                                {
                                    Row val = (Row) assetVals.next();
                                    Long assetID = (Long) val.get("ASSETID");
                                    aList.add(assetID);
                                }
                                HashMap assetMap = AssetUtil.getInstance().getAssetNames(aList);
                                fd.setValue(assetMap);
                            }
                        }
                    }
                    else if(fd.getName().equals("SERVICEID"))
                    {
                        if(serVals != null && serVals.hasNext())
                        {
                            if(serVals.hasNext())
                            {
                                Hashtable idVsName = SDUtil.serviceDefinition(null,true);
                                HashMap serMap = new HashMap();
                                while(serVals.hasNext())
                                {
                                    Row val = (Row) serVals.next();
                                    Long serID = (Long) val.get("SERVICEID");
                                    serMap.put(serID,idVsName.get(serID));
                                }
                                fd.setValue(serMap);
                            }
                        }
                    }
                    else if (fd.getName().equals("SITEID")) {
                        // The site choices are reset to the user's sites whether or not the change
                        // has a site.
                        Object val = (Object) theVals.get(fd.getName());
                        if (val != null) {
                            fd.setValue(val);
                        }
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListWithDefault(HdServiceDeskUtil.getInstance().getUserSites(userId), 0L));
                    }
                    else if (fd.getName().equals("GROUPID"))
                    {
                        // Group choices come from the full group definition list.
                        Object val = (Object) theVals.get(fd.getName());
                        if (val != null)
                        {
                        fd.setValue(val);
                        }
                        fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().groupDefinition()));
                    }
                    else if(fd.getName().indexOf("UDF") != -1)
                    {
                        // UDF values are copied only when stored; an empty stored UDF keeps the
                        // template default.
                        if(udfVals.get(fd.getName()) != null)
                        {
                            fd.setValue(udfVals.get(fd.getName()));
                        }
                    }
                    else if(fd.getName().equals("STATUSCOMMENTS")) {
                        fd.setValue("");
                        fd.setDisplayValue("");
                    }
                    else if (fd.getName().equals("ISRETROSPECTIVE")) {
                        // Stored TRUE gives "true"; FALSE or null gives "false", with the yes/no
                        // option list.
                        fd.setValue(String.valueOf(Boolean.TRUE.equals(theVals.get("ISRETROSPECTIVE"))));
                        fd.setAllowedValues(ServiceDeskUtil.getInstance().getYesNoCommonListForm());
                    }
                    else
                    {
                        // Other fields take the same-named ChangeDetails column when it is set.
                        Object val = null;
                        val = (Object) theVals.get(fd.getName());
                        if (val != null)
                        {
                            fd.setValue(val);
                        }
                    }
                }
            }
            // Sorting happens after filling so every mode returns fields in configured order.
            Collections.sort(allFields, com.adventnet.servicedesk.common.FieldDetail.FIELD_POSITION_ASC);
            this.logger.log(Level.FINE, "getFieldsForGivenChange(): Return field vals:"+allFields);
            return allFields;
        } catch (Exception e) {
            // Any failure in the three modes is printed, logged and reported to the caller as
            // null.
            e.printStackTrace();
            logger.log(Level.SEVERE," Exception while getting fields for a given changeID:: "+changeId,e);
            return null;
        }
    }

    /**
     * Builds the template and workflow choices for an existing change and adds its overdue flag
     * and SLA id; the result depends on getMeAsSuch and overwrite, and is null after any logged
     * exception.
     */
    public HashMap getCommonFieldsForGivenChange(String changeId, String templateId, String wfId,DataObject chgDO,String overwrite,boolean getMeAsSuch)
    {
        this.logger.log(Level.FINE, "getCommonFieldsForGivenChange(): changeid:"+changeId+"templateId:"+templateId+"wfid:"+wfId+"overwrite:"+overwrite+"getmeassuch:"+getMeAsSuch);
        HashMap commonData = null;
        String tpltValFromDo = null;
        String wfValFromDo = null;
        Boolean isRetro = null;
        Boolean isEmerg = null;
        Boolean isOverDue = null;
        Long slaId = null;
        try
        {
            // The change is loaded only when no DataObject was passed in.
            if(chgDO == null)
            {
                chgDO = cmQUtil.getChangeDOWithSiteRule(changeId);
            }
            Row theVals = chgDO.getRow("ChangeDetails");
            Long tpltId = (Long)theVals.get("TEMPLATEID");
            if(tpltId != null)
            {
                tpltValFromDo = tpltId.toString();
            }
            Long wfIdVal = (Long)theVals.get("WFID");
            if(wfIdVal != null)
            {
                wfValFromDo = wfIdVal.toString();
            }
            // Overdue, SLA, retrospective and emergency values are read up front because every
            // mode reports some of them.
            isOverDue = (Boolean) theVals.get("ISOVERDUE");
            slaId = (Long) theVals.get("SLAID");
            isRetro = (Boolean)theVals.get("ISRETROSPECTIVE");
            isEmerg = (Boolean) theVals.get("ISEMERGENCY");
            this.logger.log(Level.FINE, "getCommonFieldsForGivenChange(): tpltVal:"+tpltValFromDo + " wfVal:"+wfValFromDo);
            // getMeAsSuch uses the stored template and workflow and defaults missing retrospective
            // and emergency flags to false.
            if(getMeAsSuch)
            {
                commonData = getCommonFieldsForNewChange(tpltValFromDo,wfValFromDo);
                FieldDetail chgTplt = (FieldDetail)commonData.get("ChangeTemplate");
                FieldDetail chgWF = (FieldDetail)commonData.get("ChangeWorkFlow");
                // The stored template and workflow are set again after the build, since the build
                // may have selected a default in their place.
                chgTplt.setValue(tpltValFromDo);
                chgWF.setValue(wfValFromDo);
                if(isRetro == null)
                {
                    commonData.put("IsRetrospective",Boolean.FALSE);
                }
                else
                {
                    commonData.put("IsRetrospective",isRetro);
                }
                if(isEmerg == null)
                {
                    commonData.put("IsEmergency",Boolean.FALSE);
                }
                else
                {
                    commonData.put("IsEmergency",isEmerg);
                }
            }
            else if(overwrite != null && overwrite.equalsIgnoreCase("false"))
            {
                // When overwrite is "false", a stored workflow replaces the passed wfId, so the
                // change keeps its workflow while the template comes from the caller.
                if(wfValFromDo != null)
                {
                    wfId = wfValFromDo.toString();
                }
                // Only the retrospective flag is overlaid here; a null stored flag keeps the false
                // set by the builder.
                commonData = getCommonFieldsForNewChange(templateId,wfId);
                FieldDetail chgTplt = (FieldDetail)commonData.get("ChangeTemplate");
                FieldDetail chgWF = (FieldDetail)commonData.get("ChangeWorkFlow");
                if(isRetro != null)
                {
                    commonData.put("IsRetrospective",isRetro);
                }
            }
            else
            {
                // Any other overwrite value treats the caller's template like a new change,
                // letting its default workflow be chosen.
                commonData = getCommonFieldsForNewChange(templateId);
            }
            // The overdue flag and SLA id are added in every mode, as null when the change has
            // none.
            commonData.put("isOverDue",isOverDue);
            commonData.put("slaId",slaId);
            this.logger.log(Level.FINE, "getCommonFieldsForGivenChange(): returning common data"+commonData);
            return commonData;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE," Exception while getting common fields for a given changeID:: "+changeId,e);
            return null;
        }
    }

    /**
     * Returns the role id to users map for a change, caching it in the thread map under
     * "GivenChangeRoles"; the cached map is returned for any changeId until saveChangeRoles clears
     * it.
     */
    public HashMap<Long,ArrayList> getChangeRoles(Long changeId) throws Exception{
        HashMap hMapLcl = (HashMap)ChangeManagementUtil.thLocalRef.get();
        if(hMapLcl == null)
        {
           hMapLcl = new HashMap();
           ChangeManagementUtil.thLocalRef.set(hMapLcl);
        }
        // The first call in a thread queries and caches; later calls in the same thread skip the
        // query.
        if(hMapLcl.get("GivenChangeRoles") == null)
        {
            HashMap<Long,ArrayList> idVsUsers = cmQUtil.getGivenChangeRoles(changeId);
            hMapLcl.put("GivenChangeRoles", idVsUsers);
            return idVsUsers;
        }
        else
        {
            return (HashMap<Long,ArrayList>)hMapLcl.get("GivenChangeRoles");
        }
    }

    /**
     * Returns three slots for the manager, owner and requester in that order, each a two-item list
     * of id and first name, or null when the role is unset; cached under "CMCOCRValues" until
     * saveCmCoCrValues clears it.
     */
    public ArrayList<ArrayList> getCmCoCrValues(Long changeId) throws Exception
    {
        HashMap hMapLcl = (HashMap)ChangeManagementUtil.thLocalRef.get();
        if(hMapLcl == null)
        {
           hMapLcl = new HashMap();
           ChangeManagementUtil.thLocalRef.set(hMapLcl);
        }
        if(hMapLcl.get("CMCOCRValues") == null)
        {
            DataObject dObj = cmQUtil.getCmCoCrDO(changeId);
            this.logger.log(Level.FINE,"getCmCoCrValues(): dataobj "+dObj);
            Row data = dObj.getRow("ChangeDetails");
            // Slots are added at fixed indexes 0, 1 and 2, so a missing role leaves a null entry
            // and later slots keep their positions.
            ArrayList<ArrayList> allVals = new ArrayList(3);
            Long cmId = (Long)data.get("CHANGEMANAGERID");
            if(cmId != null)
            {
                ArrayList cmVal = new ArrayList();
                cmVal.add(0,cmId);
                cmVal.add(1,dObj.getFirstValue("ChangeManager", "FIRST_NAME"));
                allVals.add(0,cmVal);
            }
            else
            {
                allVals.add(0,null);
            }
            Long techId = (Long)data.get("TECHNICIANID");
            if(techId != null)
            {
                ArrayList coVal = new ArrayList();
                coVal.add(0,techId);
                coVal.add(1,dObj.getFirstValue("ChangeOwner", "FIRST_NAME"));
                allVals.add(1,coVal);
            }
            else
            {
                allVals.add(1,null);
            }
            Long crId = (Long)data.get("INITIATORID");
            if(crId != null)
            {
                ArrayList reqVal = new ArrayList();
                reqVal.add(0,crId);
                reqVal.add(1,dObj.getFirstValue("ChangeRequester", "FIRST_NAME"));
                allVals.add(2,reqVal);
            }
            else
            {
                allVals.add(2,null);
            }
            // The cache entry is keyed only by name, so a later call for another change in the
            // same thread gets these values.
            hMapLcl.put("CMCOCRValues", allVals);
            this.logger.log(Level.FINE,"getCmCoCrValues() return cvals:"+allVals);
            return allVals;
        }
        else
        {
            ArrayList allVals = (ArrayList<ArrayList>)hMapLcl.get("CMCOCRValues");
            this.logger.log(Level.FINE,"getCmCoCrValues() return cvals:"+allVals);
            return allVals;
        }
    }

    /**
     * Turns the three slots into a map from role id to a one-item list holding [id, name]; unset
     * roles are omitted.
     */
    public HashMap<Long,ArrayList> getCmCoCrValuesInHM(Long changeId) throws Exception {
        ArrayList<ArrayList> allVals = getCmCoCrValues(changeId);
        HashMap<Long,ArrayList> allValsHM = new HashMap(3);
        if(allVals.get(0) != null)
        {
            ArrayList<ArrayList> cmList = new ArrayList();
            cmList.add(allVals.get(0));
            allValsHM.put(cmAdmin.getRoleID("ChangeManager"),cmList);
        }
        if(allVals.get(1) != null)
        {
            ArrayList<ArrayList> coList = new ArrayList();
            coList.add(allVals.get(1));
            allValsHM.put(cmAdmin.getRoleID("ChangeOwner"),coList);
        }
        if(allVals.get(2) != null)
        {
            ArrayList<ArrayList> crList = new ArrayList();
            crList.add(allVals.get(2));
            allValsHM.put(cmAdmin.getRoleID("ChangeRequester"),crList);
        }
        this.logger.log(Level.FINE,"getCmCoCrValues() return cvals in hmap:"+allValsHM);
        return allValsHM;
    }

    /**
     * Edits roles in the default "editRoles" mode.
     */
    public void saveChangeRoles(HashMap roleidVsUsers, Long changeId,Long userId) throws Exception
    {
        saveChangeRoles(roleidVsUsers, changeId, userId, "editRoles");
    }

    /**
     * In "editRoles" mode brings the ChangeRoleUserMapping rows for each role in roleidVsUsers in
     * line with the submitted user ids, logs history, saves, clears the role caches, removes
     * non-login keys of removed users and notifies added ones; "copyChange" delegates to
     * copyChangeRoles and any other mode does nothing.
     */
    public void saveChangeRoles(HashMap roleidVsUsers, Long changeId,Long userId,String operation) throws Exception
    {
        if(operation.equals("editRoles"))
        {
            // The change's current role-user rows are loaded once and filtered by role inside the
            // loop.
            DataObject dObj = cmQUtil.getChangeRoleUserMappingDO(changeId);
            this.logger.log(Level.FINE, "saveChangeRoles() available roles"+dObj);
            ArrayList delUsersNK = new ArrayList();
            // A null map changes nothing; roles absent from the map keep their users.
            if(roleidVsUsers != null)
            {
                HashMap<Long,ArrayList> addedUsers = new HashMap();
                HashMap<Long,ArrayList> delUsers = new HashMap();
                Iterator itr = roleidVsUsers.keySet().iterator();
                while(itr.hasNext())
                {
                    Long roleId = (Long)itr.next();
                    Criteria criRole = new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleId, 0);
                    // Existing rows for this role are indexed by user id string so they can be
                    // matched with the submitted strings.
                    Iterator roleItr = dObj.getRows("ChangeRoleUserMapping", criRole);
                    HashMap userIdRows = new HashMap();
                    while(roleItr.hasNext())
                    {
                        Row useridRow = (Row)roleItr.next();
                        userIdRows.put(useridRow.get("USERID").toString(), useridRow);
                    }
                    // Each map value is a String array of user ids; a null array leaves every
                    // existing user of the role in place to be removed below.
                    String[] users = (String[])(String[])roleidVsUsers.get(roleId);
                    if(users != null) {
                        this.logger.log(Level.FINE, "saveChangeRoles():"+changeId + " - Users " + Arrays.asList(users) + " - for given role:" + roleId);
                    }
                    if(users != null)
                    {
                        for(int ix = 0;ix<users.length;ix++)
                        {
                            // Users already mapped are taken out of the index; unknown ones get a
                            // new row and are recorded as added for the role.
                            if(userIdRows.containsKey(users[ix]))
                            {
                                this.logger.log(Level.FINE, "saveChangeRoles():"+changeId + " removing existing userrow:"+ users[ix]);
                            	userIdRows.remove(users[ix]);
                            }
                            else
                            {
                                Row newUser = new Row("ChangeRoleUserMapping");
                                newUser.set("CHANGEID", changeId);
                                newUser.set("USERID", new Long(users[ix]));
                                newUser.set("ROLEID", roleId);
                                ArrayList<Long> usersList = addedUsers.get(roleId);
                                if(usersList == null)
                                {
                                    usersList = new ArrayList();
                                    addedUsers.put(roleId, usersList);
                                }
                                usersList.add(new Long(users[ix]));
                                dObj.addRow(newUser);
                            }
                        }
                    }
                    // Rows left in the index were not submitted, so they are deleted and their
                    // users recorded as removed.
                    Iterator toBeRemoved = userIdRows.keySet().iterator();
                    while(toBeRemoved.hasNext())
                    {
                        String key = (String)toBeRemoved.next();
                        dObj.deleteRow((Row)userIdRows.get(key));
                        ArrayList<Long> usersList = delUsers.get(roleId);
                        if(usersList == null)
                        {
                            usersList = new ArrayList();
                            delUsers.put(roleId, usersList);
                        }
                        usersList.add(new Long(key));
                    }
                }
                this.logger.log(Level.FINE, "saveChangeRoles():"+changeId + "- added users List:" + addedUsers + "delUsers:"+delUsers);
                // The history row and diffs are created only when some user was added or removed.
                if(!addedUsers.isEmpty() || !delUsers.isEmpty())
                {
                    Row historyRow = this.pcUtil.createHistoryRow(changeId, userId, "UPDATE", "Change");
                    dObj.addRow(historyRow);
                    Object hisId = historyRow.get("HISTORYID");
                    Iterator<Long> addItr = addedUsers.keySet().iterator();
                    while(addItr.hasNext())
                    {
                        Long roleId = (Long)addItr.next();
                        ArrayList usrs = addedUsers.get(roleId);
                        StringBuilder usersList = new StringBuilder();
                        int size = usrs.size();
                        // Added ids are joined with commas; for example [4,9] gives "4,9" as the
                        // new value under "ROLEID_" plus the role id.
                        for(int i=0;i<size-1;i++)
                        {
                            usersList.append(usrs.get(i)+",");
                        }
                        usersList.append(usrs.get(size-1));
                        dObj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"ROLEID_"+roleId, "", usersList.toString(), "Change"));
                    }
                    Iterator<Long> delItr = delUsers.keySet().iterator();
                    while(delItr.hasNext())
                    {
                        Long roleId = (Long)delItr.next();
                        ArrayList<Long> usrs = delUsers.get(roleId);
                        StringBuilder usersList = new StringBuilder();
                        int size = usrs.size();
                        // A single removed id is written alone; with several, each id is followed
                        // by a comma, so [5,6] gives "5,6,". Every removed id also goes to
                        // delUsersNK.
                        for(int i=0;i<size;i++)
                        {
                            if(size == 1)
                            {
                                Long uId = usrs.get(size-1);
                                usersList.append(uId);
                                delUsersNK.add(uId);
                            }
                            else {
                                Long uId = usrs.get(i);
                                usersList.append(uId+",");
                                delUsersNK.add(uId);
                            }
                        }
                        dObj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"ROLEID_"+roleId, usersList.toString(), "", "Change"));
                    }
                }
                this.logger.log(Level.FINE, "saveChangeRoles(): "+ changeId + " History DO:"+dObj);
                // Persists only when there is something to write, then clears the thread map's
                // "ChangeRoles" and "GivenChangeRoles" entries.
                if(!dObj.isEmpty())
                {
                    this.rUtil.update(dObj,this.cmUtil.getEscapeList());
                    HashMap hMapLcl = (HashMap)ChangeManagementUtil.thLocalRef.get();
                    if(hMapLcl != null)
                    {
                        hMapLcl.put("ChangeRoles",null);
                        hMapLcl.put("GivenChangeRoles",null);
                    }
                }
                this.logger.log(Level.FINE, "saveChangeRoles(): "+changeId + "users to whom nonloginkeys to be deleted:" + delUsersNK);
                // Non-login keys are deleted only for users removed from a role.
                if(!delUsersNK.isEmpty())
                {
                    cmUtil.deleteNonLoginKeys(changeId, delUsersNK);
                }
                // Only users newly added to a role are notified.
                if(!addedUsers.isEmpty())
                {
                    cmUtil.notifyRoles(addedUsers, changeId);
                }
            }
        }
        else if(operation.equals("copyChange"))
        {
            // Copying hands the role map straight to the query helper, with no history or
            // notifications.
            cmQUtil.copyChangeRoles(roleidVsUsers, changeId);
        }
    }

    /**
     * Stores a new manager, owner and requester and compares them with the old trio; both arrays
     * use index 0 for manager, 1 for owner and 2 for requester.
     */
    public void saveCmCoCrValues(Long[] cmCoCrVals,Long changeId,Long[] oldCmCoCrVals,Long userID) throws Exception {
        Long nCmId = cmCoCrVals[0];
        Long nTechId = cmCoCrVals[1];
        Long nCrId = cmCoCrVals[2];
        // The query helper takes the ids in the order manager, requester, owner, unlike the
        // arrays.
        cmQUtil.saveCmCoCrValues(changeId, nCmId, nCrId, nTechId);
        HashMap<Long,ArrayList> addedUsers = new HashMap();
        ArrayList<Long> delUsersNK = new ArrayList();
        // A fresh DataObject collects the history row and diffs for this save only.
        DataObject cDobj = this.rUtil.getPersistenceRemote().constructDataObject();
        Row historyRow = this.pcUtil.createHistoryRow(changeId, userID, "UPDATE", "Change");
        cDobj.addRow(historyRow);
        Object hisId = historyRow.get("HISTORYID");
        Long oCmId = oldCmCoCrVals[0];
        Long oTechId = oldCmCoCrVals[1];
        Long oCrId = oldCmCoCrVals[2];
        // For each role, clearing logs a removal and queues the old user's key deletion, setting
        // logs an addition and queues a notification, and replacing does both; an unchanged role
        // adds nothing.
        if(oCmId != null && nCmId == null)
        {
            cDobj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"CHANGEMANAGERID", oCmId.toString(), "", "Change"));
            delUsersNK.add(oCmId);
        }
        else if(oCmId == null && nCmId != null)
        {
            cDobj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"CHANGEMANAGERID", "", nCmId.toString(), "Change"));
            ArrayList user = new ArrayList();
            user.add(nCmId);
            addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"),user);
        }
        else if((oCmId != null && nCmId != null) && !oCmId.equals(nCmId))
        {
            cDobj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"CHANGEMANAGERID",oCmId.toString(), nCmId.toString(), "Change"));
            ArrayList user = new ArrayList();
            user.add(nCmId);
            addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeManager"),user);
            delUsersNK.add(oCmId);
        }
        // Owner changes are logged under TECHNICIANID and notified under the ChangeOwner role id.
        if(oTechId != null && nTechId == null)
        {
            cDobj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"TECHNICIANID",oTechId.toString(), "", "Change"));
            delUsersNK.add(oTechId);
        }
        else if(oTechId == null && nTechId != null)
        {
            cDobj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"TECHNICIANID", "", nTechId.toString(), "Change"));
            ArrayList user = new ArrayList();
            user.add(nTechId);
            addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"),user);
        }
        else if((oTechId != null && nTechId != null) && !oTechId.equals(nTechId))
        {
            cDobj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"TECHNICIANID",oTechId.toString(), nTechId.toString(), "Change"));
            ArrayList user = new ArrayList();
            user.add(nTechId);
            addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeOwner"),user);
            delUsersNK.add(oTechId);
        }
        // Requester changes are logged under INITIATORID and notified under the ChangeRequester
        // role id.
        if(oCrId != null && nCrId == null)
        {
            cDobj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"INITIATORID", oCrId.toString(), "", "Change"));
            delUsersNK.add(oCrId);
        }
        else if(oCrId == null && nCrId != null)
        {
            cDobj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"INITIATORID", "", nCrId.toString(), "Change"));
            ArrayList user = new ArrayList();
            user.add(nCrId);
            addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"),user);
        }
        else if((oCrId != null && nCrId != null) && !oCrId.equals(nCrId))
        {
            cDobj.addRow(this.pcUtil.createHistoryDiffRow(hisId,"INITIATORID",oCrId.toString(), nCrId.toString(), "Change"));
            ArrayList user = new ArrayList();
            user.add(nCrId);
            addedUsers.put(ChangeAdminUtil.getInstance().getRoleID("ChangeRequester"),user);
            delUsersNK.add(oCrId);
        }
        this.logger.log(Level.FINE, "savecmcocrvalues() history DO:"+cDobj);
        // The history DataObject is saved even when no role changed, since it always holds the
        // history row.
        this.rUtil.update(cDobj);
        // Clears the cached trio and the per-thread change copy so later reads in this thread see
        // the saved values.
        HashMap hMapLcl = (HashMap)ChangeManagementUtil.thLocalRef.get();
        if(hMapLcl != null)
        {
            hMapLcl.put("CMCOCRValues",null);
        }
        cmUtil.resetChangeDetailsInThreadLocal();
        this.logger.log(Level.FINE, "savecmcocrvalues() users to whom nonloginkeys to be deleted:" + delUsersNK);
        if(!delUsersNK.isEmpty())
        {
            cmUtil.deleteNonLoginKeys(changeId, delUsersNK);
        }
        // notifyRoles is called even when no role was added, with an empty map.
        cmUtil.notifyRoles(addedUsers, changeId);
    }

    /**
     * Returns the query helper's answer for the given DataObject.
     */
    public boolean disableTemplateField(DataObject daObj) throws Exception
    {
        return this.cmQUtil.disableTempField(daObj);
    }

    /**
     * Returns the role ids the user holds on a change: mapped roles plus manager, owner, requester
     * and CAB roles found through addCRoles. The list is cached in the thread map under
     * "RolesOfUser" without the user or change id, so later calls in that thread return it.
     */
    public static ArrayList getChangeRoleIDsOfUser(String userid, String changeid) throws Exception {
        ArrayList roleArr = null;
        HashMap hMapLcl = (HashMap)ChangeManagementUtil.thLocalRef.get();
        if(hMapLcl != null)
        {
            roleArr = (ArrayList)hMapLcl.get("RolesOfUser");
        }
        // A cached list is returned as is; otherwise it is built and stored, creating the thread
        // map if the thread has none.
        if(roleArr == null)
        {
            roleArr = cmQUtil.getChangeRoleIDsOfUser(userid, changeid);
            cmSubmn.addCRoles(roleArr, userid, changeid);
            logger.log(Level.FINE, "getChangeRoleIDsOfUser() full roles list " + roleArr + " of user " + userid);
            if(hMapLcl == null)
            {
                hMapLcl = new HashMap();
                hMapLcl.put("RolesOfUser", roleArr);
                ChangeManagementUtil.thLocalRef.set(hMapLcl);
            }
            else
            {
                hMapLcl.put("RolesOfUser", roleArr);
            }
        }
        return roleArr;
    }
    /**
     * Appends to roleArr the role ids the user holds through the change row itself or CAB
     * membership; the list is changed in place.
     */
    private void addCRoles(ArrayList roleArr,String userid,String changeid) throws Exception
    {
        logger.log(Level.FINE, "addCRoles() The roles "+roleArr + " currently  for the user:" + userid);
        DataObject chgDo = null;
        Long cid = new Long(changeid);

        // The change row is taken from the thread map's "ChangeDetails" entry when present, else
        // from the per-thread change copy.
        HashMap hMapLcl = (HashMap)ChangeManagementUtil.thLocalRef.get();
        if(hMapLcl != null)
        {
            chgDo = (DataObject) hMapLcl.get("ChangeDetails");
        }
        if(chgDo == null)
        {
            chgDo = cmUtil.getChangeDetailsFromThreadLocal(cid);
        }

        Long cmRlId = null;Long coRlId = null;Long crRlId = null;Long cabRlId = null;
        // Role ids are found by their internal names; a name that is not configured leaves its id
        // null.
        ReadOnlyMap<Long,String> idVsName = ChangeAdminUtil.getInstance().getRoleIdVsInternalName();
        Iterator<Long> ir = idVsName.keySet().iterator();
        while(ir.hasNext())
        {
            Long id = ir.next();
            String name = idVsName.get(id);
            if(name.equals("ChangeManager"))
            {
                cmRlId = id;
            }
            if(name.equals("ChangeOwner"))
            {
                coRlId = id;
            }
            if(name.equals("ChangeRequester"))
            {
                crRlId = id;
            }
            if(name.equals("CAB"))
            {
                cabRlId = id;
            }
        }
        Row cdRow = chgDo.getRow("ChangeDetails");
        Long cmId = (Long) cdRow.get("CHANGEMANAGERID");
        Long coId = (Long) cdRow.get("TECHNICIANID");
        Long crId = (Long) cdRow.get("INITIATORID");
        // Ids are compared as strings; a user who is both manager and requester gets both role ids
        // appended.
        if(cmId != null && userid.equals(cmId.toString()))
        {
            roleArr.add(cmRlId);
        }
        if(coId != null && userid.equals(coId.toString()))
        {
            roleArr.add(coRlId);
        }
        if(crId != null && userid.equals(crId.toString()))
        {
            roleArr.add(crRlId);
        }
        // A non-empty result from the CAB check adds the CAB role id.
        DataObject dobj = this.cmQUtil.checkUserAsChangeCAB(userid, changeid);
        if(!dobj.isEmpty())
        {
            roleArr.add(cabRlId);
        }
        logger.log(Level.FINE, "addCRoles() The roles "+roleArr + " added for the user:" + userid);
    }

    /**
     * Wraps getBasicChangeDetails under the "SUBMISSION" key.
     */
    public HashMap<String,HashMap> getChangeDetails(String changeId, Long userId) throws Exception
    {
        HashMap submnVals = getSubmissionDetails(changeId, userId);
        HashMap<String,HashMap> changeDetails = new HashMap();
        changeDetails.put("SUBMISSION",submnVals);
        logger.log(Level.FINE, "getChangeDetails(): Change Details:"+changeDetails+" for given change"+changeId);
        return changeDetails;
    }

    /**
     * Returns getBasicChangeDetails for the same change and user.
     */
    private HashMap getSubmissionDetails(String changeId, Long userId) throws Exception
    {
        return getBasicChangeDetails(changeId,userId);
    }

    /**
     * Returns the service ids for "services" or the asset ids for "assets" from the DataObject's
     * link rows; any other name, or a missing table, yields an empty list.
     */
    public ArrayList<Long> getFieldValuesAsList(String fieldName,DataObject dataObject) throws Exception {
        ArrayList<Long> fieldList = new ArrayList();
        if(fieldName.equals("services") && dataObject.containsTable("ChangeToService"))
        {
            Iterator itr = dataObject.getRows("ChangeToService");
            while(itr.hasNext()){
                Row servRow = (Row) itr.next();
                fieldList.add((Long) servRow.get("SERVICEID"));
            }
        }
        else if(fieldName.equals("assets")) {
            if(dataObject.containsTable("ChangeToAsset")) {
                Iterator itr = dataObject.getRows("ChangeToAsset");
                while (itr.hasNext()) {
                    Row assetRow = (Row) itr.next();
                    fieldList.add((Long) assetRow.get("ASSETID"));
                }
            }
        }
        this.logger.log(Level.FINE, "getFieldValuesAsList(): fieldName:"+fieldName + " values as fieldList:"+fieldList);
        return fieldList;
    }

    /**
     * Adjusts CMDB usage counts of services and assets by status transition; closed means the
     * Completed or Canceled status of the Close stage, and the maps carry "Nochange", "Removed"
     * and "Added" lists from getDifferenceMap.
     */
    public void updateCMDB(Long currentStatus, Long newStatus,HashMap servicesMap, HashMap assetsMap) throws Exception
    {
        this.logger.log(Level.INFO,"updateCMDB():vals passed-- currentStatus:"+currentStatus+" newStatus:" +newStatus+ " servicesmap:"+servicesMap+" assetsMap:"+assetsMap);
        // With neither status known nothing is counted.
        if(currentStatus == null && newStatus == null)
        {
            return;
        }
        List<Long> servicesNochange = null;
        List<Long> servicesRemoved = null;
        List<Long> servicesAdded = null;
        List<Long> assetsNochange = null;
        List<Long> assetsRemoved = null;
        List<Long> assetsAdded = null;
        // A null map leaves its three lists null, and null or empty lists are skipped.
        if(servicesMap != null)
        {
            servicesNochange = (ArrayList)servicesMap.get("Nochange");
            servicesRemoved = (ArrayList)servicesMap.get("Removed");
            servicesAdded = (ArrayList)servicesMap.get("Added");
        }
        if(assetsMap != null)
        {
            assetsNochange = (ArrayList)assetsMap.get("Nochange");
            assetsRemoved = (ArrayList)assetsMap.get("Removed");
            assetsAdded = (ArrayList)assetsMap.get("Added");
        }
        // The closed status ids are looked up by stage and status name on each call.
        Long compStId = (Long)cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Completed");
        Long cnclStId = (Long)cmAdmin.getStatusId(cmAdmin.getStageId("Close"), "Canceled");
        // Open to closed: removed and unchanged links are decremented, and added ones are left
        // alone; for example removed [4], unchanged [5] and added [6] decrement 4 and 5 only.
        if(!currentStatus.equals(compStId) && !currentStatus.equals(cnclStId) && (newStatus.equals(compStId) || newStatus.equals(cnclStId)))
        {
            this.logger.log(Level.FINE, "updateCMDB(): case1: decrementing - currentStId:"+currentStatus + " compstid:"+compStId + " cnclStId:"+cnclStId);
            this.logger.log(Level.FINE, "updateCMDB(): case1: decrementing Removed services:" + servicesRemoved + "AssetRemoved:" + assetsRemoved);
            if(servicesRemoved != null && !servicesRemoved.isEmpty())
            {
                for(Long service:servicesRemoved)
                {
                    hdCmdbUtil.decrementCount(service,"Change","service");
                }
            }
            if(assetsRemoved != null && !assetsRemoved.isEmpty())
            {
                for(Long asset:assetsRemoved)
                {
                    hdCmdbUtil.decrementCount(asset,"Change","asset");
                }
            }
            if(servicesNochange != null && !servicesNochange.isEmpty())
            {
                for(Long service:servicesNochange)
                {
                    hdCmdbUtil.decrementCount(service,"Change","service");
                }
            }
            if(assetsNochange != null && !assetsNochange.isEmpty())
            {
                for(Long asset:assetsNochange)
                {
                    hdCmdbUtil.decrementCount(asset,"Change","asset");
                }
            }
        }

        else if(!currentStatus.equals(compStId) && !currentStatus.equals(cnclStId) && !newStatus.equals(compStId) && !newStatus.equals(cnclStId))
        {
            // Open to open: added links are incremented and removed ones decremented, leaving
            // unchanged links as counted.
            this.logger.log(Level.FINE, "updateCMDB(): case2: incrementing/decrementing - currentStId:"+currentStatus + " compstid:"+compStId + " cnclStId:"+cnclStId);
            this.logger.log(Level.FINE, "updateCMDB(): case2: incrementing/decrementing Added services:" + servicesAdded + "AssetAdded:" + assetsAdded);
            this.logger.log(Level.FINE, "updateCMDB(): case2: incrementing/decrementing Removed services:" + servicesRemoved + "AssetRemoved:" + assetsRemoved);
            if(servicesAdded != null && !servicesAdded.isEmpty())
            {
                for(Long service:servicesAdded)
                {
                    hdCmdbUtil.incrementCount(service,"Change","service");
                }
            }
            if(assetsAdded != null && !assetsAdded.isEmpty())
            {
                for(Long asset:assetsAdded)
                {
                    hdCmdbUtil.incrementCount(asset,"Change","asset");
                }
            }
            if(servicesRemoved != null && !servicesRemoved.isEmpty())
            {
                for(Long service:servicesRemoved)
                {
                    hdCmdbUtil.decrementCount(service,"Change","service");
                }
            }
            if(assetsRemoved != null && !assetsRemoved.isEmpty())
            {
                for(Long asset:assetsRemoved)
                {
                    hdCmdbUtil.decrementCount(asset,"Change","asset");
                }
            }

        }

        else if((currentStatus.equals(compStId) || currentStatus.equals(cnclStId)) && (!newStatus.equals(compStId) && !newStatus.equals(cnclStId)))
        {
            // Closed to open: added and unchanged links are incremented again; removed ones are
            // left alone. Closed to closed matches no case and changes no count.
            this.logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing - currentStId:"+currentStatus + " compstid:"+compStId + " cnclStId:"+cnclStId);
            this.logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing Added services:" + servicesAdded + "AssetAdded:" + assetsAdded);
            this.logger.log(Level.FINE,"updateCMDB(): case3: incrementing/decrementing nochange services:" + servicesNochange + "Assetnochange:" + assetsNochange);
            if(servicesAdded != null && !servicesAdded.isEmpty())
            {
                for(Long service:servicesAdded)
                {
                    hdCmdbUtil.incrementCount(service,"Change","service");
                }
            }
            if(assetsAdded != null && !assetsAdded.isEmpty())
            {
                for(Long asset:assetsAdded)
                {
                    hdCmdbUtil.incrementCount(asset,"Change","asset");
                }
            }
            if(servicesNochange != null && !servicesNochange.isEmpty())
            {
                for(Long service:servicesNochange)
                {
                    hdCmdbUtil.incrementCount(service,"Change","service");
                }
            }
            if(assetsNochange != null && !assetsNochange.isEmpty())
            {
                for(Long asset:assetsNochange)
                {
                    hdCmdbUtil.incrementCount(asset,"Change","asset");
                }
            }
        }
    }

    /**
     * Fills the two passed lists with the change's service and asset ids through the query helper.
     */
    public void getServicesAssetsList(Long changId,ArrayList serList, ArrayList assList) throws Exception {

        this.cmQUtil.getServicesAssetsList(changId,serList,assList);
    }
}
