/*
 * Customizes the generic entity handler for knowledge-base solutions. It narrows reads for
 * non-technicians, and `isAuthorized` gates adds, updates, the approve/reject/expire/active
 * operations and filtered lists. When the data object is built or edited, it fills in the status,
 * the user-group flag and the date placeholders. It adds the status-change and
 * notification-template operations. History rows are tagged with solution status and operation,
 * then relabeled with localized names when read back, and a plain GET of one solution also raises
 * its stored hit count.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(SolutionHandler.class.getName());

    /**
     * Field names a requester may see in the metadata response. The static block replaces this
     * empty list with the one from `SolutionUtil.getRequesterFields()`, and `getMetaInfoFor` reads
     * it.
     */
    private static ArrayList<String> requesterFieldsList = new ArrayList<String>();

    /**
     * Maps stored approval-status names to resource-bundle keys so history diffs can show
     * localized status names. Only these five names are mapped.
     */
    private static final Map<String, String> SOLUTION_STATUS_I18N_KEYS;
    static{
        // Runs once when the class loads, so every handler instance shares the same requester
        // field list and status-key map.
        requesterFieldsList = SolutionUtil.getRequesterFields();
        SOLUTION_STATUS_I18N_KEYS=new HashMap<String, String>();
        SOLUTION_STATUS_I18N_KEYS.put("Approved","sdp.common.status.approved");
        SOLUTION_STATUS_I18N_KEYS.put("UnApproved","sdp.solution.status.unapproved");
        SOLUTION_STATUS_I18N_KEYS.put("Rejected","sdp.purchase.status.rejected");
        SOLUTION_STATUS_I18N_KEYS.put("Expired","sdp.solution.settings.mark.expired");
        SOLUTION_STATUS_I18N_KEYS.put("Approval Pending","sdp.solution.status.approvalpending");
    }
    public SolutionHandler(Entity entity) {
        super(entity);
        // Adds description to the inherited history column map under its column name DESCRIPTION.
        historyColumns.put("description", "DESCRIPTION");
    }

    /**
     * For users who fail the technician check, the query's criteria are passed through
     * `SolutionUtil.getCriteriaForRequester` and set back on the query. An exception there is only
     * logged at INFO, and the base scoping rules still run afterwards.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        try {
            if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
                Criteria criteria = query.getCriteria();
                criteria = SolutionUtil.getInstance().getCriteriaForRequester(criteria);
                query.setCriteria(criteria);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while applying scope rules for select query: ", e);
        }
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }

    /**
     * The user_group_mapping collection is read from SolutionInfo together with SolutionUGMapping,
     * filtered on this solution's SOLUTIONID. Every other collection field uses the base query.
     */
    @Override
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        SelectQuery sql = null;
        if ("user_group_mapping".equals(field.getName())) {
            List<String> tables = Arrays.asList("SolutionInfo", "SolutionUGMapping");
            Criteria condition = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, QueryConstants.EQUAL);
            sql = QueryConstructor.get(tables, condition);
        } else {
            sql = super.getSelectQueryForCollectionField(field, id);
        }
        return sql;
    }

    /**
     * The base check runs first, then a chain of solution rules in which any failing rule returns
     * false. Bad approval-status, user-group or date input throws SDPAPIException 4001 instead.
     * The order matters: for uploads, `info.oldBean` is set to the incoming bean before the update
     * rules below read it.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!isAuthorized) {
            return false;
        }
        // For an upload, the incoming bean doubles as the old bean, and the approval-status check
        // further down is skipped.
        Boolean isUpload = (apiRequest.convenienceOperationName != null) && (apiRequest.convenienceOperationName.equals("upload"));
        if(isUpload){
          info.oldBean = eob;
        }
        Field referringField = info.referringField;
        if (referringField != null) {
            String refField = referringField.getName();
            // For the images field, a non-empty "key" parameter is decrypted and split on commas.
            // The part at index 2 is parsed as a user id and must equal the current user, or
            // access is denied. A missing or empty key skips this check.
            if (refField.equals("images")) {
                Map input = apiRequest.inputData.getParams();
                String key = (input != null && input.containsKey("key")) ? ((String[]) input.get("key"))[0] : null;
                if (StringUtils.isNotEmpty(key)) {
                    String paramValue = SDPAPIUtil.decrypt(key);
                    String[] params = paramValue.split(",");
                    Long userIdInParam = Long.parseLong(params[2]);
                    if (!userIdInParam.equals(ServiceDeskUtil.getInstance().getUserId())) {
                        return false;
                    }
                }
            }
        }
        Long configId = eob != null ? eob.getId() : null;
        Long userID = apiRequest.userId;
        // Users who fail the technician check are denied unless `SolutionUtil` reports that
        // requesters may access solutions.
        if (!(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) && !(SolutionUtil.getInstance().checkRequesterCanAccessSolution())) {
            return false;
        }
        EntityOperation operation = apiRequest.operation;
        // Update-only rules. The current approval status is read from the old bean as an object
        // with id and name.
        if(apiRequest.operation == EntityOperation.UPDATE){
        String operationName = info.operationName;
        JSONObject approvalObj = info.oldBean != null ? (JSONObject)info.oldBean.get("approval_status"):null;
        Long currentStatusID = approvalObj != null?Long.valueOf(approvalObj.getLong("id")):null;
        Long expiredStatusID = SolutionDetailsUtil.getInstance().getSolutionStatusID("Expired");
        // Calls made through _links are refused while the solution's current status id equals the
        // Expired status id.
        if((approvalObj != null) && ("_links".equals(apiRequest.convenienceOperationName)) && currentStatusID.equals(expiredStatusID)){
           return false;
         }
          // Link calls named active or expire need an entity bean. Without one they are denied.
          if (info.isFromLinks() && (null == eob) && ("active".equals(operationName) || "expire".equals(operationName))) {
            return false;
          }
          // Through links, active is only allowed when the current status is Expired.
          if (info.isFromLinks() && ("active".equals(operationName)) && !currentStatusID.equals(expiredStatusID)) {
            return false;
          }
            String approvalStatus=null;
           if(approvalObj != null){
              approvalStatus = approvalObj.getString("name");
            }
            // A plain update, with no convenience operation, is refused on an Expired solution.
            if((apiRequest.convenienceOperationName == null) && ("Expired".equalsIgnoreCase(approvalStatus))){
                return false;
            }
            // For approve and reject, a single (non-bulk) request that would set the status the
            // solution already has is denied, while bulk requests skip that check. Expired
            // solutions are always denied. The creator may act on their own solution only when the
            // SOLUTIONSELFAPPROVE setting is "true".
            if ((apiRequest.convenienceOperationName != null) && ((apiRequest.convenienceOperationName.equals("approve")) || (apiRequest.convenienceOperationName.equals("reject")))) {
                if (!apiRequest.isBulkOperation()) {
                    if (("Approved".equalsIgnoreCase(approvalStatus)) && (apiRequest.convenienceOperationName.equals("approve"))) {
                        return false;
                    }
                    if (("Rejected".equalsIgnoreCase(approvalStatus)) && (apiRequest.convenienceOperationName.equals("reject"))) {
                        return false;
                    }
                }              
                if (("Expired".equalsIgnoreCase(approvalStatus))) {
                    return false;
                }
                JSONObject userObj = (JSONObject)info.oldBean.get("created_by");
                Long createdUser = userObj.getLong("id");
                String state ="";
                 state = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE","SOLUTIONS_APPROVAL");
                if((state == null || !state.equalsIgnoreCase("true")) && userID.equals(createdUser)){
                    return false;
                }
            }
            // Because && binds tighter than ||, this denies expire on an already Expired solution,
            // or active on one that is not Expired.
            if (("expire".equals(apiRequest.convenienceOperationName)) && ("Expired".equals(approvalStatus)) || ("active".equals(apiRequest.convenienceOperationName)) && !"Expired".equals(approvalStatus)) {
                return false;
            }
        }
        // Whenever the bean carries an id,
        // `SolutionPermissionUtil.isUserPermittedForSolutionForward` must also accept it.
        if((configId != null) && (!SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(configId))){
            return false;
        }
        // On add or update (not upload), a sent approval_status is resolved by name, or by id
        // through `SolutionDetailsUtil`. Sending neither is rejected with 4001. With no existing
        // id, only Approved or UnApproved are accepted.
        if(((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)) && (eob != null) && (eob.has("approval_status")) && !isUpload){
            JSONObject approvalObj = (JSONObject)eob.get("approval_status");
            String approvalStatus = null;
            if (approvalObj.has("name")) {
                approvalStatus = (String)approvalObj.get("name");
            } else if (approvalObj.has("id")) {
                Long approvlaId = Long.valueOf((String)approvalObj.get("id"));
                approvalStatus = SolutionDetailsUtil.getInstance().getSolutionStatusName(approvlaId);
            } else {
                throw new SDPAPIException(4001);
            }
            if (!"Approved".equalsIgnoreCase(approvalStatus) && !"UnApproved".equalsIgnoreCase(approvalStatus) && (configId == null)) {
                throw new SDPAPIException(4001);
            }
            // Setting approval_status needs the SolutionsApprove role and
            // `getSolutionSelfApprove`, which itself also requires the SOLUTIONSELFAPPROVE setting
            // to be "true". So with that setting off, any request carrying approval_status is
            // denied.
            if (!HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userID) || (!this.getSolutionSelfApprove(userID))) {
                return false;
            }
        }
        // Every listed owner must hold the ModifySolutions role. One owner without it denies the
        // whole request; this matches the owner filter in
        // `modifyCriteriaForReferEntityAllowedValues`.
        if(((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)) && (eob != null) && (eob.has("owner")) && (!JSONObject.NULL.equals(eob.get("owner")))){
            JSONArray ownerArr = (JSONArray)eob.get("owner");
            for (int i =0;i<ownerArr.length();i++){
                JSONObject ownerObj = (JSONObject)ownerArr.get(i);
                Long id = Long.valueOf((String)ownerObj.get("id"));
                if(!(ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions", id))){
                    return false;
                }
            }
        }
          // A non-empty user group mapping needs a public solution. On add, the request must send
          // is_public true. On update, that is required only when the stored solution is private.
          if(((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)) && (eob != null) && (eob.has("user_group_mapping")) && ((!eob.isNull("user_group_mapping")) &&(eob.getJSONArray("user_group_mapping").length() >0))){
           if(apiRequest.operation == EntityOperation.ADD){
          if ((!eob.has("is_public")) || (!(Boolean)eob.getBoolean("is_public"))) {
              throw new SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
            }    
        }
          if(apiRequest.operation == EntityOperation.UPDATE){
            boolean isPublic = info.oldBean.getBoolean("is_public");
            if(isPublic == Boolean.FALSE){
             if ((!eob.has("is_public")) || (!(Boolean)eob.getBoolean("is_public"))) {
              throw new SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
            }   
            }
          }
        }            
        // A date value of -1 means "no date", as set by `handleNotNullValues`. When both dates are
        // sent, an expiry earlier than the review date is rejected unless expiry is -1. For
        // example, review 1000 with expiry 500 throws 4001, while expiry -1 passes. On update with
        // only one date sent, the other comes from the old bean.
        if (((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)) && (eob != null) && ((eob.has("review_date")) || (eob.has("expiry_date")))) {
            Long reviewDate;
            Long expiryDate;
            if (!eob.isNull("review_date") && !eob.isNull("expiry_date")) {
                reviewDate = ((JSONObject)eob.get("review_date")).getLong("value");
                expiryDate = ((JSONObject)eob.get("expiry_date")).getLong("value");
                if (expiryDate != -1 && expiryDate < reviewDate) {
                    throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
                }
            } else if (configId != null && !eob.isNull("review_date")) {
                reviewDate = ((JSONObject)eob.get("review_date")).getLong("value");
                if (info.oldBean.get("expiry_date") != null) {
                    expiryDate = ((JSONObject)info.oldBean.get("expiry_date")).getLong("value");
                    if (expiryDate != -1 && expiryDate < reviewDate) {
                        throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
                    }
                }
            } else if (configId != null && !eob.isNull("expiry_date")) {
               expiryDate = ((JSONObject)eob.get("expiry_date")).getLong("value");
               if (info.oldBean.get("review_date") != null) {
                   reviewDate = ((JSONObject)info.oldBean.get("review_date")).getLong("value");
                   if (reviewDate != -1 && expiryDate < reviewDate) {
                       throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
                   }
               }
            }
        }
        // List requests that carry filter_by are technician-only. The user is taken from the
        // request in `APIContext`, not from the `apiRequest` argument.
        if(info.isGetList){
            InputData inputData = apiRequest.inputData;
          ListInfo listInfo = inputData.getListInfo();
          if(listInfo != null && listInfo.getFilterBy() != null ){
            if(!ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getAPIRequest().userId)){
                return false;
            }
          }
        }
         // Requesters reaching the notifications sub-resource also need forward access from
         // `SolutionUtil`.
         Field field = info.referringField;
        if(field != null){
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) &&("notifications".equals(info.referringField.getName())) && !SolutionUtil.getInstance().checkRequesterCanAccessForward()){
            return false;
            }
        }
        return true;
    }

    /**
     * Builds the data object through the base class, then fills solution defaults. A missing
     * STATUSID becomes UnApproved, and HAS_USER_GROUP records whether a SolutionUGMapping table is
     * present. Empty review and expiry dates become -1 last.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject entityDao = super.convertToDO(apiRequest);
        Long statusId = (Long) entityDao.getRow("Solution").get("STATUSID");
        if (statusId == null) {
            statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
            entityDao.getRow("Solution").set("STATUSID", statusId);
        }
        if (entityDao.containsTable("SolutionUGMapping")) {
            entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.TRUE);
        } else {
            entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.FALSE);
        }
        entityDao = handleNotNullValues(entityDao);
        return entityDao;
    }

    /**
     * Returns true only when the SOLUTIONSELFAPPROVE global setting equals "true" (any case) and
     * the user holds the SolutionsApprove role.
     */
    public Boolean getSolutionSelfApprove(Long userId) throws Exception {
        String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
        if ("true".equalsIgnoreCase(paramValue) && HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Approve, reject and expire only set STATUSID and skip the base field update, so no other
     * input fields are applied. Every other edit, active included, runs the base update. If such
     * an edit does not send approval_status, the status resets to UnApproved. In every case the
     * last-updated time and user are stamped afterwards.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        InputData inputData = apiRequest.inputData;
        Long statusId = null;
        if ((apiRequest.convenienceOperationName != null) && ((apiRequest.convenienceOperationName.equals("approve")) || (apiRequest.convenienceOperationName.equals("reject")) || (apiRequest.convenienceOperationName.equals("expire")))) {
            if (apiRequest.convenienceOperationName.equals("approve")) {
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
            } else if(apiRequest.convenienceOperationName.equals("expire")){
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
            }
            else {
                statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
            }
            dobj.set("Solution", "STATUSID", statusId);
        } else {
            super.updateDOForEdit(apiRequest, dobj);
            JSONObject solObj = inputData.getBeanObjectInInput();
            if((solObj == null) || !(solObj.has("approval_status"))){
            statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
            dobj.set("Solution", "STATUSID", statusId);
            }
        }
        dobj.set("SolutionInfo", "LASTUPDATEDTIME", (System.currentTimeMillis()));
        dobj.set("SolutionInfo", "LASTUPDATEDBY", apiRequest.userId);
        // `handleNotNullValues` changes the given data object in place and returns that same
        // object, so the reassignment here has no further effect.
        dobj = handleNotNullValues(dobj);
    }

    /**
     * The four status operations run through `edit` only when the input names one or more entity
     * ids. Otherwise they fall back to the base handler. An expire is first passed to
     * `checkExpireCallHaveComments` before the edit runs.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        InputData inputdata = apiRequest.inputData;
        String operationName = (apiRequest.convenienceOperationName);
        Long solutionId = (apiRequest.entityId);
        if ("approve".equals(operationName) || "reject".equals(operationName) || "expire".equals(operationName) || "active".equals(operationName)) {
            if (!((inputdata.getEntityId() != null) || (inputdata.getEntityIDs() != null))) {
                return super.handleOperation(apiRequest);
            }
               if("expire".equals(operationName)){
                SolutionPermissionUtil.getInstance().checkExpireCallHaveComments(apiRequest);
            }
            edit(apiRequest);
            return new APIResult(apiRequest.er);
        } else if (operationName.equals("notification_templates")) {
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !SolutionUtil.getInstance().checkRequesterCanAccessForward()){
                 throw new SDPAPIException(4002);
            }
            EntityMessages em = new EntityMessages();
            // `Long.parseLong` throws NumberFormatException on a non-numeric parameter.
            Long notifyTempID = apiRequest.convenienceOperationParam != null ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
            EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");
            if (notifyTempID != null) {
                JSONObject notifyTemplateJson = new JSONObject();
                notifyTemplateJson = SolutionUtil.getInstance().getSolutionNotificationContent(solutionId, notifyTempID);
                entityResponse.setData(notifyTemplateJson);
            } else {
                JSONObject notifyTemplateArr[];
                JSONObject input_data = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().optJSONObject("notification_template") : null;
                if(input_data == null || !input_data.has("module") || !input_data.has("type") ){
                   throw new SDPAPIException(4012, Arrays.asList("module","type"));
                }
                notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(input_data.optString("module"),input_data.optString("type"));
                entityResponse.setData(notifyTemplateArr);
            }
            entityResponse.addMessages(em);
            return new APIResult(entityResponse);
        } else {
            return super.handleOperation(apiRequest);
        }
    }

    /**
     * The history row takes STATUSID from the Solution row when that table is present, and falls
     * back to the UnApproved id otherwise. OPERATION is then overwritten with the given operation
     * name.
     */
    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        if (currentOrChildEntityDO.containsTable("Solution")) {
            Long statusId = (Long) currentOrChildEntityDO.getRow("Solution").get("STATUSID");
            historyRow.set("STATUSID", statusId);
        } else {
            historyRow.set("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
        }
        historyRow.set("OPERATION", operation);
    }

    /**
     * The filter_by value is parsed as JSON, and its name is treated as a view name that is stored
     * back on `ListInfo`. A parse or lookup exception becomes 4004, and an unknown view, which
     * gives null criteria, becomes 4001 naming filter_by. With no filter, null is returned.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria filterCriteria = null;
        if (input != null && input.getFilterBy() != null) {
            try {
                JSONObject filterJson = new JSONObject(input.getFilterBy());
                String viewName = filterJson.optString("name");
                input.setFilterName(viewName);
                filterCriteria = SolutionUtil.getInstance().getCriteriaForDefaultView(sq, viewName, APIContext.getAPIRequest().userId);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new SDPAPIException(4004);
            }
            if (filterCriteria == null) {
                throw new SDPAPIException(4001, "filter_by");
            }
        }
        logger.log(Level.INFO, "FilterCriteria : {0}", filterCriteria);
        return filterCriteria;
    }
    
    /**
     * After a successful fetch through a plain GET with no convenience operation, the solution's
     * NOOFHITS is raised by one in the database. Any failure of that update is ignored, so the
     * fetched result is still returned.
     */
    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        APIResult apiResult = super.getEntity(id, apiRequest);
        if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
            Boolean incrementHitCount = false;
            if (apiRequest.operation == EntityOperation.GET) {
                incrementHitCount = true;
            }
            if ((apiRequest.convenienceOperationName == null) && (incrementHitCount)) {
                try {
                    UpdateQuery uq = new UpdateQueryImpl("SolutionInfo");
                    // The database adds one to the stored count, so concurrent reads lose no hit.
                    Column oper = Column.createOperation(Operation.operationType.ADD, Column.getColumn("SolutionInfo", "NOOFHITS"), 1);
                    // Types the added expression as an integer for the generated update statement.
                    oper.setType(Types.INTEGER);
                    uq.setUpdateColumn("NOOFHITS", oper);
                    // Limits the counter update to the fetched solution's row.
                    uq.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().update(uq);
                } catch (Exception e) {
                }
            }
        }
        return apiResult;
    }
     /**
      * The history description is the request's operation_comment, or an empty string when it is
      * absent, since `optString` defaults to "".
      */
     protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        return entityJson.optString("operation_comment");
    }
    /**
     * Review and expiry dates that are null or below 1 are replaced with the -1 placeholder on the
     * SolutionInfo row, so 0 becomes -1. The object is changed in place. Without a SolutionInfo
     * table it is returned untouched.
     */
    public DataObject handleNotNullValues(DataObject entityDo) throws Exception {
        if (entityDo.containsTable("SolutionInfo")) {
            Row solInfoRow = entityDo.getRow("SolutionInfo");
            Long reviewdate = (Long) solInfoRow.get("REVIEW_DATE");
            if (reviewdate == null || reviewdate < 1l) {
                solInfoRow.set("REVIEW_DATE", "-1");
            }
            Long expDate = (Long) solInfoRow.get("EXPIRY_DATE");
            if (expDate == null || expDate < 1l) {
                solInfoRow.set("EXPIRY_DATE", "-1");
            }
            entityDo.updateRow(solInfoRow);
        }
        return entityDo;
    }
   /**
    * For the owner field, the allowed accounts are narrowed to those whose authorized role,
    * through its implied role, resolves to ModifySolutions. The left joins are appended to the
    * caller's join list so its query can reach AaaRole.
    */
   @Override
       protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
       Criteria baseCrit = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
       String name = referringField.getName();
       if("owner".equals(name)){
           joins.add(new Join("AaaAccount", "SDAuthorizedRole",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
           joins.add(new Join("SDAuthorizedRole", "AaaImpliedRole",new String[]{"ROLE_ID"},new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
           joins.add(new Join("AaaImpliedRole", "AaaRole",new String[]{"IMPLIEDROLE_ID"},new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
           Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "ModifySolutions", QueryConstants.EQUAL);
           baseCrit = baseCrit.and(criteria);  
       }
       return baseCrit;
   } 
      /**
       * Replaces the operation string with an object holding name and display_name, and localizes
       * the display name. Expire and active are reported under the name edit, and Imported From
       * XLS under add, while its display name stays the raw string. Attachment entries are also
       * reshaped by `SolutionUtil`, and unknown operations keep their raw name as the display
       * name.
       */
      @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
        if ((historyJson != null) && (historyJson.getString("operation") != null)) {
            JSONObject operationJSON = new JSONObject();
            String operationDisplayName = historyJson.getString("operation");
            operationJSON.put("name", operationDisplayName);
            if (operationDisplayName.equals("add")) {
                operationDisplayName = bnd.getString("space.historyOperation.add");
            } else if (operationDisplayName.equals("approve")) {
                operationDisplayName = bnd.getString("sdp.common.status.approved");
                operationJSON.put("name", "approve");
            } else if (operationDisplayName.equals("reject")) {
                operationDisplayName = bnd.getString("sdp.purchase.status.rejected");
                operationJSON.put("name", "reject");
            } else if(operationDisplayName.equals("expire")) {
                operationDisplayName = bnd.getString("sdp.solution.settings.mark.expired");
                operationJSON.put("name", "edit");
            }else if(operationDisplayName.equals("active")) {
                operationDisplayName = bnd.getString("sdp.group.listview.markasactive");
                operationJSON.put("name", "edit");
            }else if (operationDisplayName.equals("edit")) {
                operationDisplayName = bnd.getString("sdp.solution.commentoperation.edit");
            } else if (operationDisplayName.equals("attachment_add")) {
                operationDisplayName = bnd.getString("sdp.solutions.attachments.addedby");
                historyJson = SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
            } else if (operationDisplayName.equals("attachment_delete")) {
                operationDisplayName = bnd.getString("sdp.solutions.attachments.deletedby");
                historyJson = SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
            } else if (operationDisplayName.equals("solution_forward")) {
                operationDisplayName = bnd.getString("common.newsolution") + " " + bnd.getString("sdp.requests.viewrequest.forward");
            } else if (operationDisplayName.equals("solution_submit_for_approval")) {
                operationDisplayName = bnd.getString("sdp.purchase.addNew.view.submit");
            }else if (operationDisplayName.equals("Imported From XLS")) {
                operationJSON.put("name", "add");
            }
            operationJSON.put("display_name", operationDisplayName);
            historyJson.put("operation", operationJSON);
        }
        return super.transformHistoryJson(historyJson, rowData);
    }
   
   /**
    * For topic fields, the criteria is widened with an IN over the topic's sub-topic ids, so
    * filtering by a topic also matches solutions in its sub-topics. The criteria value is cast to
    * Long. Any exception is logged, and the original criteria is returned.
    */
   protected Criteria getAddtionalCriteria(Criteria c, Field field) {
        if ("topic".equals(field.getEntity().getName())) {
            try {
                Long topicID = (Long) c.getValue();
                ArrayList subTopicIDs = TopicUtil.getInstance().getSubTopicIds(topicID);
                Criteria browseCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), subTopicIDs.toArray(), QueryConstants.IN);
                c = c.or(browseCriteria);
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception occurs while construciting sub topic criteria {0}", ex);
            }
        }
        return c;
    }
    /**
     * For users who fail the technician check, the fields object is rebuilt with only the
     * requester fields present in the metadata. Technicians get the base metadata unchanged.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject metaInfoFields = metaInfo.getJSONObject("fields");
        JSONObject filedsObj = new JSONObject();
        if (metaInfo != null && !(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))) {
            for (String reqFields : requesterFieldsList) {
                if (metaInfoFields.has(reqFields)) {
                    filedsObj.put(reqFields, metaInfoFields.get(reqFields));
                }
            }
            metaInfo.put("fields", filedsObj);
        }
        return metaInfo;
    }
    /**
     * LASTUPDATEDTIME diffs are dropped. `updateDOForEdit` stamps that column on every edit, so
     * without this each edit would record a time change.
     */
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> origFieldDiffs = super.getDiff(olddo, newdo);
        List<FieldDiff> fieldDiffs = new ArrayList<FieldDiff>();
        for(FieldDiff fieldDiff : origFieldDiffs) {
            if(!"LASTUPDATEDTIME".equals(fieldDiff.getFieldOrColName())) {
                fieldDiffs.add(fieldDiff);
            }
        }
        return fieldDiffs;
    }   
    /**
     * If any diff's new value is SOLFORWARD or Notify_ApproveSolution, the operation becomes
     * solution_forward or solution_submit_for_approval. The diffs are nulled, which ends the loop
     * and hands the base method no field diffs to record.
     */
    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        for (int i=0; historyDiffValues != null && i<historyDiffValues.size(); i++){
            if(historyDiffValues.get(i).getNewValue() != null){
                if("SOLFORWARD".equalsIgnoreCase((historyDiffValues.get(i).getNewValue()).toString())){
                    historyRow.set("OPERATION", "solution_forward");
                    historyDiffValues = null;
                }else if("Notify_ApproveSolution".equalsIgnoreCase((historyDiffValues.get(i).getNewValue()).toString())){
                    historyRow.set("OPERATION", "solution_submit_for_approval");
                    historyDiffValues = null;
                }
            }
        }
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
    }
   /**
    * User group references are returned as given instead of being resolved to a name by the base
    * class.
    */
   @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        if("user_group".equals(field.getRefEntityName())){
            return value;
        }
        return super.getNameForReferEntity(value, field);
    }
   /**
    * For approval_status diffs, both the previous and the current status names are looked up in
    * the status-key map and replaced with localized text before the base transform runs.
    */
   @Override   
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(APIContext.getLoggedInUserId());
        if((histDiff !=null) && ("approval_status".equals(histDiff.getString("field")))){
            String previousStatus=histDiff.getString("previous_value");
            String currentStatus=histDiff.getString("current_value");
            if(previousStatus != null){
                histDiff.put("previous_value", bnd.getString(SOLUTION_STATUS_I18N_KEYS.get(previousStatus)));		
            }
            if(currentStatus != null){
                histDiff.put("current_value", bnd.getString(SOLUTION_STATUS_I18N_KEYS.get(currentStatus)));
            }			
        }
        return super.transformHistoryDiffJson(histDiff);
    }

}
