/*
 * Specialises the generic downtime handler for downtimes that belong to a change. Access is
 * decided from the parent change's stage, the caller's governor role and whether OPM downtime sync
 * is enabled. Reads are narrowed in two ways: rows are filtered by their scheduled/actual time
 * type, and fields in stages the user may not view are stripped. Metadata marks fields mandatory
 * or read-only depending on whether the caller may edit only scheduled or only actual times. A
 * user limited to actual times who deletes a combined row gets its actual window cleared rather
 * than losing the row. Lookups for configuration items and services are limited to those linked to
 * the change taken from the navigation's grandparent info.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DowntimeOPMSyncUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeDowntimeHandler extends DowntimeHandler {

    private ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
    private ChangeAdminODAPIUtil chgAdminOD = ChangeAdminODAPIUtil.getInstance();
    /**
     * Static but reassigned by every constructor call, so all instances share the latest singleton
     * reference that scopeDowntimeFields uses.
     */
    private static AccessTheChange acChange;
    /**
     * TIME_TYPE values: a SCHEDULED_ACTUAL row carries both windows, while the other two values
     * carry only one.
     */
    public static final String SCHEDULED_ACTUAL_DOWNTIME = "SCHEDULED_ACTUAL";
    public static final String SCHEDULED_DOWNTIME = "SCHEDULED";
    public static final String ACTUAL_DOWNTIME = "ACTUAL";
    private static final Logger LOGGER = Logger.getLogger(ChangeDowntimeHandler.class.getName());

    public ChangeDowntimeHandler(Entity entity) throws Exception {
        super(entity);
        acChange = AccessTheChange.getInstance();
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
        Boolean IsSyncDowntimeEnabled, isTrashedChange, isClosedChange;
        // List requests are flagged as report requests before any of the checks below.
        if (apiRequest.authInfo != null && apiRequest.authInfo.isGetList) {
          apiRequest.requestPolicy.fromReport = true;
        }
        // Writes are checked against the parent change's stage; getJSONObject throws if the parent
        // JSON has no stage object.
        if (!EntityOperation.GET.equals(apiRequest.operation)) {
            JSONObject stageJSON = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE).getJSONObject("stage");
            String stageInternalName = stageJSON.optString("internal_name");
            // The OPM sync operation returns here, before the stage rules, and needs all four
            // conditions: sync enabled, caller is change governor, change not trashed and change
            // not closed.
            if("sync_downtimes_with_opm".equals(info.operationName))
            {
               IsSyncDowntimeEnabled = DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();
               Boolean isSuperUser = AccessTheChange.getInstance().isChangeGovernor(apiRequest.userId, info.parentInfo.getParentId(), null, null);
               isTrashedChange = AccessTheChange.getInstance().isTrashedChange(info.parentInfo.getParentId());
               isClosedChange = ChangeODAPIUtil.getInstance().isChangeClosed(info.parentInfo.getParentId());
               return IsSyncDowntimeEnabled && isSuperUser && !isTrashedChange && !isClosedChange;
            }
           // Add/delete stage limits are bypassed only when the caller is the system user and the
           // request is a sub-request; any other caller may add or delete only in Submission or
           // Planning.
           if (!apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) || !apiRequest.isSubRequest())
            {
               if ((EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation)) && !stageInternalName.equals("Submission") && !stageInternalName.equals("Planning")) {
                  return false;
               }
            }
           // Updates get no system-user bypass, but Release is allowed in addition to Submission
           // and Planning.
           if (EntityOperation.UPDATE.equals(apiRequest.operation) && !stageInternalName.equals("Submission") && !stageInternalName.equals("Planning") && !stageInternalName.equals("Release")) {
              return false;
           }
        }
        // Link-based authorization repeats the sync check because GET requests skip the block
        // above.
        if(info.isFromLinks()){
            if("sync_downtimes_with_opm".equals(info.operationName))
            {
               IsSyncDowntimeEnabled = DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();
               Boolean isSuperUser = AccessTheChange.getInstance().isChangeGovernor(apiRequest.userId, info.parentInfo.getParentId(), null, null);
               isTrashedChange = AccessTheChange.getInstance().isTrashedChange(info.parentInfo.getParentId());
               isClosedChange = ChangeODAPIUtil.getInstance().isChangeClosed(info.parentInfo.getParentId());
               return IsSyncDowntimeEnabled && isSuperUser && !isTrashedChange && !isClosedChange;
            }
            // Stages are tried in order and the first one that authorizes returns true. Because
            // Planning is tried first, a Planning grant succeeds even for a change tied to a
            // release.
            String[] stagesToCheck = new String[]{"Planning", "Release"};
            for(String stageToCheck : stagesToCheck){
                // On the Release pass, any non-GET request on a change associated with a release
                // is refused outright.
                if(stageToCheck.equals("Release") && !apiRequest.operation.equals(EntityOperation.GET)){
                    if(chgODUtil.isChangeAssociatedWithRelease(eob != null ? eob : info.parentInfo.getParentBean())){
                        return false;
                    }
                }
                // Adding is never granted through the Release stage.
                if(stageToCheck.equals("Release") && apiRequest.operation.equals(EntityOperation.ADD)){
                    return false;
                }
                JSONArray stageArray = chgAdminOD.getChangeStagesFromInternalNames(stageToCheck);
                if(chgODUtil.authorizeStageLinks(info, stageArray, null, info.parentInfo.getParentBean(), apiRequest)){
                    return true;
                }
            }
            // Reached when neither Planning nor Release authorized the link.
            return Boolean.FALSE;
        }
        
        // Non-link requests that passed the stage rules fall back to the base handler's role
        // check.
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }//End of isAuthorized
    
     @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper){
        // Adds to the base list rather than replacing it; if both edit-only flags are true, both
        // sets of fields become read-only.
        JSONArray fields = super.getNonEditableFields(eid, eob, oper);
        APIRequest apiRequest = APIContext.getAPIRequest();
        try {
          boolean canEditScheduled = chgODUtil.canEditDowntimeScheduleOnly(apiRequest);
          boolean canEditAactual = chgODUtil.canEditDowntimeActualOnly(apiRequest);
          boolean isDTSyncEnabled=DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();
          // A user limited to scheduled times cannot touch the actual windows.
          if (canEditScheduled) {
            fields.put("deployment_actual_start");
            fields.put("deployment_actual_end");
            fields.put("downtime_actual_start");
            fields.put("downtime_actual_end");
          }
          // A user limited to actual times loses the scheduled windows and every descriptive
          // field.
          if (canEditAactual) {
            fields.put("deployment_scheduled_start");
            fields.put("deployment_scheduled_end");
            fields.put("downtime_scheduled_start");
            fields.put("downtime_scheduled_end");
            fields.put("description");
            fields.put("downtime_type");
            fields.put("service_to_be_down");
            fields.put("is_downtime");
            fields.put("configuration_items");
            fields.put("patch_version");
          }
          // Integration id and status stay read-only unless OPM sync is on.
          if(!isDTSyncEnabled){
            fields.put("integ_downtimeid");
            fields.put("integ_syncstatus");
          }
     } catch (Exception ex) {
          LOGGER.log(Level.SEVERE, "Exception while getting downtime non editable fields", ex);
        }
      return fields;
    }//End of getNonEditableFields
    
    @Override
    public void applyScopingRulesForSelectQuery(final SelectQuery query, final APIRequest apiRequest) throws Exception
    {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
                
        // Stays null when no flag applies, so the query is left unfiltered. The transient flags
        // must be the exact string "true".
        Criteria crit = null;
        if(chgODUtil.canEditDowntimeScheduleOnly(apiRequest) || "true".equals(apiRequest.getTransientValue("CAN_VIEW_SCHEDULE_DOWNTIMES"))){
            crit = new Criteria(Column.getColumn("Change_DownTimeDetails", "TIME_TYPE"), SCHEDULED_ACTUAL_DOWNTIME, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(Column.getColumn("Change_DownTimeDetails", "TIME_TYPE"), SCHEDULED_DOWNTIME, QueryConstants.EQUAL));
        }
        // This block overwrites crit instead of combining with it. For example, a caller with both
        // view flags set ends up seeing only SCHEDULED_ACTUAL and ACTUAL rows.
        if(chgODUtil.canEditDowntimeActualOnly(apiRequest) || "true".equals(apiRequest.getTransientValue("CAN_VIEW_ACTUAL_DOWNTIMES"))){
            crit = new Criteria(Column.getColumn("Change_DownTimeDetails", "TIME_TYPE"), SCHEDULED_ACTUAL_DOWNTIME, QueryConstants.EQUAL);
            crit = crit.or(new Criteria(Column.getColumn("Change_DownTimeDetails", "TIME_TYPE"), ACTUAL_DOWNTIME, QueryConstants.EQUAL));
        }
        if(crit != null){
            Criteria origCrit = query.getCriteria();
            // ANDed with any existing criteria so that the base scoping is preserved.
            query.setCriteria(origCrit == null ? crit : origCrit.and(crit));
        }
    }
    
     @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray result = super.converToJSONArray(apiRequest, query, listInfo);
        LOGGER.log(Level.INFO, "Scoping Entity List Data.");
        // The list is wrapped under "downtimes" and merged with the parent change JSON, so field
        // removal sees the change's template and stage context.
        JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        EntityBeanObject obj = EntityBeanObject.getNewBeanObject(apiRequest.entity, new JSONObject().put("downtimes", result));
        obj.merge(parentChangeJson);
        scopeDowntimeFields(apiRequest, obj);
        return result;
    }
    
    /**
     * For each stage relevant to this entity, strips that stage's fields from obj unless the user
     * has view permission on it.
     */
    private void scopeDowntimeFields(APIRequest apiRequest, EntityBeanObject obj) throws Exception{
        JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        String[] stagesToCheck = chgODUtil.getStagesToCheckForSubentity(apiRequest.entity.getName());
        JSONArray stages = chgAdminOD.getChangeStagesFromInternalNames(stagesToCheck);
        
        for(int i = 0; i < stages.length(); i++){
            JSONObject stageJSON = stages.getJSONObject(i);
            Boolean viewPermission = false;
            HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
            try {
                // If the permission check throws, viewPermission stays false and the stage's
                // fields are removed.
                viewPermission = acChange.authorizeUserOperation(stageJSON, parentChangeJson, "view", nonLogin, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(!viewPermission){
               chgODUtil.removeFields(stageJSON, obj, null);
            }
        }

    }
    
    @Override
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj){
        super.scopeEntityData(apiRequest, obj);
        LOGGER.log(Level.INFO, "Scoping Entity Data.");
        try{
            JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
            // The change template is attached only while fields are removed, then taken off so it
            // does not appear in the response.
            obj.put("template", parentChangeJson.optJSONObject("template"));
            
            scopeDowntimeFields(apiRequest, obj);
            
            obj.remove("template");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
   
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
      // Example: an actual-only editor deleting a SCHEDULED_ACTUAL row keeps the row. The actual
      // start and end are nulled and the type becomes SCHEDULED, so only the scheduled window
      // survives. Every other case is a real delete.
      if (chgODUtil.canEditDowntimeActualOnly(apiRequest) && "SCHEDULED_ACTUAL".equals(entityJSON.optString("time_type"))) {
        Long id = apiRequest.inputData.getCurrentEntityID();
        Field field = entity.getIdentifierField();
        String mainTable = field.getTableName();
        UpdateQueryImpl uq = new UpdateQueryImpl(mainTable);
        // Matches only the current entity id on the identifier column, so exactly that downtime
        // row is updated.
        uq.setCriteria(new Criteria(Column.getColumn(mainTable, field.getColumnName()), id, QueryConstants.EQUAL));
        uq.setUpdateColumn("ACTUALSTARTTIME", null);
        uq.setUpdateColumn("ACTUALENDTIME", null);
        uq.setUpdateColumn("TIME_TYPE", "SCHEDULED");
        DataAccessUtil.getInstance().update(uq);
     } else {
      super.handleDelete(entityDO, apiRequest, entityJSON);
     }
    }
    
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
    JSONObject metainfo = super.getMetaInfoFor(apiRequest);
    JSONObject metainfoFields = metainfo.getJSONObject("fields");
     // Applies only to requests nested under a change path when the caller may edit only actual
     // times; getJSONObject throws if a named field is missing from the metadata.
     if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getEntityIdInPath("change") != null && chgODUtil.canEditDowntimeActualOnly(apiRequest)) {
       metainfoFields.getJSONObject("deployment_actual_start").put("mandatory", true);
       metainfoFields.getJSONObject("deployment_actual_end").put("mandatory", true);
       // Downtime actual times become mandatory only when the stored row is flagged ISDOWNTIME,
       // which requires a lookup by the downtime id.
       if (apiRequest.getEntityOrRelationshipName().contains("downtime") && apiRequest.entityId != null) {
         SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_DownTimeDetails"));
         sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails", "DTID"));
         sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails", "ISDOWNTIME"));
         sql.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), apiRequest.entityId, QueryConstants.EQUAL));
         DataObject dObject = ResourcesUtil.getInstance().get(sql);
         Boolean is_downtime = (Boolean)dObject.getFirstValue("Change_DownTimeDetails", "ISDOWNTIME");
        if (is_downtime) {
          metainfoFields.getJSONObject("downtime_actual_start").put("mandatory", true);
          metainfoFields.getJSONObject("downtime_actual_end").put("mandatory", true);
         }
      }
    }
   return metainfo;
  }
    @Override
   protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
    Criteria onlyCIinChange = super.modifyCriteriaForReferEntityAllowedValues(criteria, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
     // Outside these two request paths the base criteria are returned unchanged.
     if (apiRequest.reqPath.contains("configuration_items") || apiRequest.reqPath.contains("service_to_be_down")) {
      // The base criteria are replaced, not ANDed: allowed CIs become those whose CIID appears in
      // ChangeToCI for the grandparent change id.
      if ("configuration_items".equals(referringField.getName())) {
        Criteria ci_criteria = new Criteria(Column.getColumn("CI", "CIID"), Column.getColumn("ChangeToCI", "CIID"), QueryConstants.EQUAL);
        Criteria change_criteria = new Criteria(Column.getColumn("ChangeToCI", "CHANGEID"), APIContext.getNavigationInfo().getGrandParentInfo().getParentId(), QueryConstants.EQUAL);
         ci_criteria = change_criteria.and(ci_criteria);
         SelectQuery subQuery = new SelectQueryImpl(Table.getTable("CI"));
         subQuery.addJoin(new Join("CI", "ChangeToCI", ci_criteria, Join.INNER_JOIN));
         subQuery.addSelectColumn(Column.getColumn("CI", "CIID"), 0);
         DerivedColumn column = new DerivedColumn("CIID", subQuery);
         onlyCIinChange = new Criteria(Column.getColumn("CI", "CIID"), column, QueryConstants.IN);
      } 
      // Same pattern for services: only SERVICEIDs linked to the change through ChangeToService
      // are allowed.
      if ("service_to_be_down".equals(referringField.getName())) {
         Criteria service_criteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), Column.getColumn("ChangeToService", "SERVICEID"), QueryConstants.EQUAL);
         Criteria change_criteria = new Criteria(Column.getColumn("ChangeToService", "CHANGEID"), APIContext.getNavigationInfo().getGrandParentInfo().getParentId(), QueryConstants.EQUAL);
         service_criteria = change_criteria.and(service_criteria);
         SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
         subQuery.addJoin(new Join("ServiceDefinition", "ChangeToService", service_criteria, Join.INNER_JOIN));
         subQuery.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"), 0);
         DerivedColumn column = new DerivedColumn("SERVICEID", subQuery);
         onlyCIinChange = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), column, QueryConstants.IN);
      } 
    } 
    return onlyCIinChange;
  }
    @Override
  protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
   boolean toInclude = super.includeFieldInMetainfo(field, inputData, parentInfo);
   boolean isDTSyncEnabled = false;
   // Only the two integration fields are affected; every other field keeps the base decision.
   if(field.getName().equalsIgnoreCase("integ_downtimeid") || field.getName().equalsIgnoreCase("integ_syncstatus"))
   {
       isDTSyncEnabled=DowntimeOPMSyncUtil.getInstance().isSyncDowntimeEnabled();       
       // When sync is off the expression evaluates to false for these fields, hiding them from the
       // metadata.
       if(!isDTSyncEnabled){
            toInclude = toInclude && !field.getName().equalsIgnoreCase("integ_downtimeid") && !field.getName().equalsIgnoreCase("integ_syncstatus"); 
        }
    }
  return toInclude;
  }
}
