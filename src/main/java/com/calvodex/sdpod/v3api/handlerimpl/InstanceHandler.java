/*
 * Handles records of custom modules. Listing is scoped by the module's allowed-users setting.
 * Authorization combines the module's active state, its creator, a per-operation permission check
 * and whether the module supports attachments and comments. Trashing sets or clears a deleted_time
 * column and records history before saving. History output replaces known operation codes with
 * objects holding a translated display name. Comment changes are written as diff rows under the
 * single field "comments".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InstanceHandler extends HierarchicalEntityHandler
  {
    
    /**
     * Maps history operation codes to message keys and is filled in the constructor.
     * transformHistoryJson uses it, and operations missing from it keep their plain string.
     */
    protected Map<String, String> historyOperationNames = new HashMap<String, String>();

    public InstanceHandler(Entity targetEntity)
      {
        super(targetEntity);
        historyOperationNames.put("add", "sdp.history.added");
        historyOperationNames.put("edit", "sdp.requests.history.updated");
        historyOperationNames.put("move_to_trash", "sdp.tasks.header.requesttrashed");
        historyOperationNames.put("restore_from_trash", "sdp.requests.history.restored");
        historyOperationNames.put("attachment_add", "sdp.solutions.attachments.addedby");
        historyOperationNames.put("attachment_delete", "sdp.solutions.attachments.deletedby");
        historyOperationNames.put("comment_add", "sdp.admin.survey.history.comment.added");
        historyOperationNames.put("comment_delete", "sdp.admin.survey.history.comment.deleted");
        historyOperationNames.put("comment_edit", "sdp.project.executeaction.commentupdated.lvname");
      }

    public boolean isApiAllowedForCurrentLicense(APIRequest request) 
    {
    	// The check is tied to the "custom_module" entity and does not look at the request.
    	return SDPAPIUtil.validateLicenseForEntity("custom_module");
    }
    
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
      {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(entity.getName());
        CustomPermission perm = module.getModulePermission();
        // In "Associated" mode, a user who did not create the module sees only instances they
        // created. The module creator sees all instances.
        if(perm.getAllowedUsers().equals("Associated") && !module.getCreatedBy().equals(apiRequest.userId))
          {
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("CustomModuleInstance", "CREATED_BY"), apiRequest.userId, QueryConstants.EQUAL)));
          }
      }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject srcBeanObj, APIRequest apiRequest) throws Exception
      {
        // Authorization is skipped when the policy skips authorization or basic validation without
        // requiring a role check. It is also skipped for the "_links" operation.
        if((!apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) && (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation)) || "_links".equals(authInfo.operationName))
          {
            return true;
          }
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(entity.getName());
        // An inactive module is still readable through GET by its creator; every other request on
        // it is refused below.
        if(!module.isActive() && authInfo.originalEntityOperation == EntityOperation.GET && module.getCreatedBy().equals(apiRequest.userId))
          {
            return true;
          }
        if(!module.isActive())
          {
            return false;
          }
        // The parent's check must pass before the module-specific rules are applied.
        boolean isAuthorized = super.isAuthorized(authInfo, definedRoles, srcBeanObj, apiRequest);
        if(isAuthorized)
          {
            module.getModulePermission();
            // The module creator is authorized here; any other user depends on
            // CustomPermissionUtil below.
            isAuthorized = module.getCreatedBy().equals(apiRequest.userId);
            Long createdBy = null;
            // The record's creator is taken from the incoming bean first and the old bean second.
            // It stays null when neither has "created_by".
            if(srcBeanObj != null && !srcBeanObj.isNull("created_by"))
              {
                createdBy = srcBeanObj.getEntityBeanObject("created_by").getId();
              }
            else if(authInfo.oldBean != null && !authInfo.oldBean.isNull("created_by"))
              {
                createdBy = authInfo.oldBean.getEntityBeanObject("created_by").getId();
              }
            isAuthorized = isAuthorized || CustomPermissionUtil.isUserAllowed(entity.getName(), authInfo.originalEntityOperation, createdBy, apiRequest.userId);
            // For child operations, attachments and comments also need the module to support them.
            // The &= means an earlier false is never turned back to true.
            if(authInfo.childOperation)
              {
                if(authInfo.referringField.getName().equals("attachments"))
                  {
                    isAuthorized &= module.isAttachmentSupported();
                  }
                if(authInfo.referringField.getName().equals("comments"))
                  {
                    isAuthorized &= module.isCommentSupported();
                  }
              }
            // Uploads need attachment support even for the module creator.
            if("upload".equals(authInfo.operationName))
              {
                isAuthorized &= module.isAttachmentSupported();
              }
          }
        return isAuthorized;
      }

    protected boolean isTrashable() 
    {
    	return true;
    }
    
    protected boolean isTrashedInstance(EntityBeanObject ebo)
      {
        // True only when deleted_time is present and not 0; a null bean, a missing value or 0 all
        // give false.
        return ebo != null && ebo.getDateTimeValue("deleted_time") != null ? ebo.getDateTimeValue("deleted_time")!=0 : false;
      }
    
    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
      {
        Criteria superCriteria = super.getCriteriaForTrashEntities(excludeTrashCriteria);
        Criteria currentCriteria = null; 
        // The flag selects comparator 0 or 1 against a null deleted_time, and the result is merged
        // with the parent's trash criteria.
        int comparator = excludeTrashCriteria ? 0 : 1;
        Field deletedTimeField = entity.getFieldByName("deleted_time");
        currentCriteria = new Criteria(Column.getColumn(deletedTimeField.getTableName(), deletedTimeField.getColumnName()), null, comparator);
        return SDPAPIUtil.mergeCriteria(superCriteria, currentCriteria);
      }
    
    /**
     * Each id is handled on its own. A failure is added to that id's EntityMessages and logged,
     * and the loop goes on with the rest. entitymesages must hold an entry for every id in
     * entityData.
     */
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception
      {
        Field deletedTimeField = entity.getFieldByName("deleted_time");
        for(Long id : entityData.keySet())
          {
            try
              {
                DataObject oldDO = entityData.get(id).getRight();
                // The clone is changed while oldDO is kept, so history can compare the old and new
                // state.
                DataObject newDO = (DataObject)oldDO.clone();
                Row instanceRow = newDO.getRow(deletedTimeField.getTableName());
                String operation = null;
                if(moveToTrash)
                  {
                    // Trashing stores the current time in milliseconds, which isTrashedInstance
                    // then reads as non-zero.
                    instanceRow.set(deletedTimeField.getColumnName(), System.currentTimeMillis());
                    operation = "move_to_trash";
                  }
                else
                  {
                    instanceRow.set(deletedTimeField.getColumnName(), null);
                    operation = "restore_from_trash";
                  }
                newDO.updateRow(instanceRow);
                // History is recorded against newDO and oldDO before newDO is written to the
                // database.
                addHistoryForOperation(id, operation, null, newDO, oldDO, request.navigationInfo, null, null);
                DataAccessUtil.getInstance().update(newDO);
              }
            catch(Exception e)
              {
                EntityMessages entityMessages = entitymesages.get(id);
                entityMessages.addFailure(e);
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
              }
          }
      }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception
      {
        JSONObject toRet=super.transformHistoryJson(historyJson, rowData);
        // A known operation such as "add" becomes {"name":"add","display_name": the translated
        // "sdp.history.added"}; unknown operations stay strings.
        if(historyOperationNames.containsKey(toRet.getString("operation"))){
      	  JSONObject oper=new JSONObject();
      	  oper.put("name", toRet.getString("operation"));
      	  oper.put("display_name", SDPAPIUtil.getI18NString(historyOperationNames.get(toRet.getString("operation"))));
      	  toRet.put("operation", oper);
        }
        return toRet;
      }
    
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
      {
        // Operations on another entity get its name as a prefix unless they already start with it.
        // For a "comment" entity, "add" becomes "comment_add", which matches a key in
        // historyOperationNames.
        if(!entityObj.equals(entity) && !operation.startsWith(entityObj.getName()))
          {
            return entityObj.getName()+"_"+operation;
          }
        return operation;
      }

    @Override
    protected String getColumnNameForHistoryDiff(Field field)
      {
        // Fields of the comment entity are all recorded under the "comments" column.
        if("comment".equals(field.getEntity().getName()))
          {
            return "comments";
          }
        return super.getColumnNameForHistoryDiff(field);
      }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
      {
        // Each comment change gets its own diff row with field "comments", linked to the history
        // row by its id. A null diff list goes to the parent.
        if("comment".equals(entityObj.getName()) && historyDiffValues != null)
          {
            for(FieldDiff fieldDiff : historyDiffValues)
              {
                Row diffRow = new Row(hisDiff);
                Object oldVal=fieldDiff.getOldValue();
                Object newVal=fieldDiff.getNewValue();
                diffRow.set(historyDiffColumns.get("old_value"), oldVal);
                diffRow.set(historyDiffColumns.get("new_value"), newVal);
                diffRow.set(historyDiffColumns.get("field"), "comments");
                diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
                newDO.addRow(diffRow);
              }
          }
        else
          {
            super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
          }
      }

}
