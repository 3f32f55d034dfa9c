/*
 * Defines the per-module contract for multi-level approval handling: each subclass supplies the
 * authorization checks for approval actions, the mapping table, stage and base column names,
 * notification JSON, approval-link replacement and the criteria used to list all approvals.
 * Alongside these abstract members sit overridable hooks with fixed defaults: most authorization
 * hooks allow, removal of started levels and listing to-be-sent approvals are refused, history and
 * notification hooks do nothing, and transform hooks hand back their input unchanged. The class
 * holds no instance state; its only fields are static constants and a logger shared with
 * subclasses.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MLAModuleHandler {

    /**
     * Column names published as constants; nothing in this class reads them.
     */
    public static final String MAPPING_COLUMN_NAME = "LevelID";
    public static final String PARENT_COLUMN_NAME = "EntityID";

    /**
     * Protected and static, so every subclass logs through this one logger.
     */
    protected static final Logger LOGGER = Logger.getLogger(MLAModuleHandler.class.getName());

    public abstract boolean approvalAuthorization(AuthInfo authInfo, JSONArray approvalArr, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception;

    public abstract boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray approvalArr, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception;

    public abstract boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception;

    public boolean authorizeGetNotificationContent(APIRequest apiRequest) throws Exception{
        return true;
    }

    /**
     * Refuses only the convenience operation named "allowed_values" and permits every other name.
     */
    public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The literal is the receiver, so a null operation name makes equals return false and the
        // method allows, e.g. null gives true.
        if("allowed_values".equals(apiRequest.convenienceOperationName)){
            return false;
        }
        return true;
    }

    public abstract Long getSiteIdForEntity(Long moduleId);
    
    public abstract String[] replaceApprovalLink(String description, Long moduleId, String moduleName, Long id, JSONObject approval, Long approvalId) throws Exception;

    /**
     * Empty default: subclasses that send no notification need not override it.
     */
    public void notifyApprovalAction(Long moduleId, JSONObject approvalStage, Long userID){

    }

    public abstract JSONObject getNotificationJSON(Long entityID, Long ID) throws Exception;

    public void addHistoryForApprovalOperation(Object module, String eventConstant, String actionTakenStage,
                                               DataObject dataObject, DataObject beforeOP, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

    }

    public void addHistoryForApprovalDeletion(APIRequest request) throws Exception {

    }

    public abstract String getModuleMappingTable();

    public abstract String getStageColumn();

    public abstract void setStageColumn(String column);

    public abstract boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception;

    /**
     * Default accepts every level whatever the operation, user, status or rule, so no level is
     * excluded unless a subclass narrows it.
     */
    public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject approvalLevel, String configuredRule) throws Exception {
        return true;
    }

    /**
     * Returns null by default, so callers must treat null as "no current stage known".
     */
    public Long getCurrentStageId(Long moduleId) throws Exception {
        return null;
    }

    public boolean authorizeApprovalSummary(APIRequest request) throws Exception {
        return true;
    }

    public boolean authorizeApprovalHistory(APIRequest request) throws Exception {
        return true;
    }

    /**
     * Returns the given criteria unchanged and leaves the joins list untouched.
     */
    public Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity parEntity, Long sharedEntityID, Field parField, Object parFieldId, Object sharedValue, ArrayList<Join> joins, APIRequest request) throws Exception {
        return cri;
    }

    /**
     * Defaults to refusing removal of levels already in progress or completed.
     */
    public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest request) throws Exception {
        return false;
    }
    
    public void prePopulateData(Long compId, EntityBeanObject entityBeanObject, String getNextApprovalStatus, EntityOperation mLAOperation) throws Exception {
       
    }

    /**
     * Identity transform: the same object is returned, not a copy.
     */
    public JSONObject transformHistoryDiffJson(JSONObject historyEntryJson) {
        return historyEntryJson;
    }

    public abstract String getBaseTableName();

    public abstract String getBaseColumnName();

    /**
     * By default approvals still to be sent are left out of the list-all view.
     */
    public boolean includeTobeSentApprovalsInListAll(){
        return false;
    }

    public abstract Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String entityId) throws Exception;

    public abstract boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray approvalArr, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception;

    /**
     * No-op hook that leaves the response as built.
     */
    public void modifyMetaInfo(APIRequest request, JSONObject response){
        return;
    }
    /**
     * Defaults to false, so no field is added to the meta info unless a subclass opts in.
     */
    public boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo navInfo){
        return false;
    }
}
