/*
 * Gives the change module's v3 API code its shared helpers. These build stage lookup tables, read
 * a change and its sub-entities through SDPAPIUtil, apply role and CAB changes sent by custom
 * triggers, and decide stage-based permissions for a change and its links. Collaborator singletons
 * are fetched once when the class loads, and the lookup maps are built on first use. The request's
 * transient values act as a per-request cache for the parent change, template, user-given status
 * and downtime edit flags, so later calls in one request reuse them. isFieldAllowedForFAFR answers
 * false until getInstance has run at least once.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCloseHandler;
import com.calvodex.servicedesk.changes.handler.CMReleaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCommonHandler;
import com.calvodex.servicedesk.changes.handler.CMImplementationHandler;
import com.calvodex.servicedesk.changes.handler.CMPlanningHandler;
import com.calvodex.servicedesk.changes.handler.CMReviewHandler;
import com.calvodex.servicedesk.changes.handler.CMSubmissionHandler;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.listener.CMCloseListener;
import com.calvodex.servicedesk.changes.listener.CMCommonListener;
import com.calvodex.servicedesk.changes.listener.CMImplementationListener;
import com.calvodex.servicedesk.changes.listener.CMPlanningListener;
import com.calvodex.servicedesk.changes.listener.CMReviewListener;
import com.calvodex.servicedesk.changes.listener.CMSubmissionListener;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCloseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;
import com.calvodex.servicedesk.changes.validator.CMImplementationValidator;
import com.calvodex.servicedesk.changes.validator.CMPlanningValidator;
import com.calvodex.servicedesk.changes.validator.CMReviewValidator;
import com.calvodex.servicedesk.changes.validator.CMSubmissionValidator;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeODAPIUtil
{

  /**
   * The singleton made by getInstance. isFieldAllowedForFAFR reads it directly and never creates
   * it.
   */
  private static ChangeODAPIUtil apiUtil;

  /**
   * Keyed by stage internal name, or "common". The map is built locally and assigned only when
   * complete, and volatile lets other threads see that finished map.
   */
  public static volatile HashMap<String, CMBaseHandler> handlerInstances = null;
  public static volatile HashMap<String, CMBaseValidator> validatorInstances = null;
  public static volatile HashMap<String, CMBaseListener> listenerInstances = null;
  /**
   * Maps a v3 change field name to the upper-case key used by field and form rules, filled by
   * getFafrKeys.
   */
  public static HashMap<String, String> fafrKeysMap = null;
  /**
   * Maps an operation name to the stage key whose handler serves it, filled by
   * getStageSpecificConvOps.
   */
  public static HashMap<String, String> convOps = null;
  private static final Logger LOGGER = Logger.getLogger(ChangeODAPIUtil.class.getName());
  private static ChangeTemplateODAPIUtil ctUtil;
  private static ChangeAdminODAPIUtil chgAdminOD;
  private static HdUserAdminUtil hdUtil;
  private static HdServiceDeskUtil hdSDUtil;
  private static ChangeManagementUtil chgMngtUtil;
  private static AccessTheChange accTheChg;
  private static ChangeTemplateODAPIUtil chgTpltODUtil;
  /**
   * Runs once at class load. If any getInstance call throws, the error is logged and that field
   * and every field assigned after it stay null, so later calls through them fail with
   * NullPointerException.
   */
  static
  {

    try
    {
      chgAdminOD = ChangeAdminODAPIUtil.getInstance();
      hdUtil = HdUserAdminUtil.getInstance();
      ctUtil = ChangeTemplateODAPIUtil.getInstance();
      hdSDUtil = HdServiceDeskUtil.getInstance();
      chgMngtUtil = ChangeManagementUtil.getInstance();
      accTheChg = AccessTheChange.getInstance();
      chgTpltODUtil = ChangeTemplateODAPIUtil.getInstance();
    }
    catch(Exception ex)
    {
      LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
    }

  }

  /**
   * ctUtil is already set by the static block; the constructor assigns it again from the same
   * getInstance call.
   */
  private ChangeODAPIUtil() throws
      Exception
  {
    ctUtil = ChangeTemplateODAPIUtil.getInstance();
  }

  /**
   * Lazily creates the one instance on first call and returns the same object afterwards.
   */
  public static ChangeODAPIUtil getInstance() throws
      Exception
  {
    if ( apiUtil == null )
    {
      apiUtil = new ChangeODAPIUtil();
    }
    return apiUtil;
  }

  /**
   * Synchronized so the map is filled once. Each value is a key of getStageHandlers: "assign" and
   * "pickup" go to Submission, "close_change" to Close, and permission, copy and asset lookups to
   * "common".
   */
  public static synchronized HashMap<String, String> getStageSpecificConvOps()
  {
    if ( convOps == null )
    {
      convOps = new HashMap<String, String>();
      convOps.put("assign", "Submission");
      convOps.put("pickup", "Submission");
      convOps.put("close_change", "Close");
      convOps.put("get_permissions", "common");
      convOps.put("copy", "common");
      convOps.put("get_associated_assets", "common");

    }

    return convOps;
  }

  /**
   * A new map on every call, so callers may change it freely. It maps a sub-entity name to the
   * change field that holds a list of it, e.g. "downtime" to "downtimes".
   */
  public static Map<String, String> getEntityToFieldMap()
  {
    Map<String, String> entityToFieldMap = new HashMap<String, String>();
    entityToFieldMap.put("downtime", "downtimes");
    entityToFieldMap.put("attachment", "attachments");
    return entityToFieldMap;

  }

  /**
   * Strips from the change JSON every field the change's template places in the given stage,
   * except those in mandatoryFields. The template id comes from obj.template.id. Its properties
   * hold STAGE_WISE_FIELDS, keyed by the stage's internal_name. There are three cases: udf fields
   * are removed from udf_fields, descriptive_fields loses only the plans of this stage, and any
   * other field is removed from the top level.
   */
  public void removeFields(JSONObject stageJSON, JSONObject obj, ArrayList mandatoryFields) throws
      Exception
  {
    // optLong gives 0 when the template has no id, and the template lookup then runs for 0.
    Long templateId = obj.optJSONObject("template").optLong("id");
    HashMap templateProperties = ctUtil.getTemplateProperties(templateId);
    HashMap stageWiseFields = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
    ArrayList fieldsInStage = (ArrayList) stageWiseFields.get(stageJSON.optString("internal_name"));
    Iterator fieldsItr = fieldsInStage.iterator();
    while(fieldsItr.hasNext())
    {
      String field = (String) fieldsItr.next();
      // A null mandatoryFields list means no field is kept.
      if ( mandatoryFields != null && mandatoryFields.contains(field) )
      {
        continue;
      }
      if ( !field.startsWith("udf") )
      {
        if ( field.equals("descriptive_fields") )
        {
          JSONArray plans = obj.optJSONArray(field);
          if ( plans != null )
          {
            // Walks backwards so removing an index does not shift the plans still to be visited.
            // With plans of stages [2,5,2] and stage 2, indexes 2 then 0 go and only the stage-5
            // plan remains.
            for ( int index = plans.length() - 1; index >= 0; index-- )
            {
              JSONObject plan = plans.getJSONObject(index);
              Long stageId = plan.getJSONObject("stage").getLong("id");
              if ( stageId.equals(stageJSON.getLong("id")) )
              {
                plans.remove(index);
              }
            }
          }

        }
        else
        {
          obj.remove(field);
        }
      }
      else
      {
        // The change must carry udf_fields whenever the stage lists a udf field; otherwise
        // optJSONObject returns null and remove throws.
        JSONObject udf_fields = obj.optJSONObject("udf_fields");
        udf_fields.remove(field);
        obj.put("udf_fields", udf_fields);
      }
    }

  }

  /**
   * Checks that the given group belongs to the site. QueueUtil resolves the group id it accepts
   * for that site, and a resolved id that differs from the group's own id throws
   * SITE_GROUP_MISMATCH. A null group passes unchecked.
   */
  public void validateSG(Long siteID, JSONObject groupJSON) throws
      Exception
  {
    if ( groupJSON == null )
    {
      return;
    }
    Long modGroupID = QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(groupJSON, siteID, null);
    Long groupID = groupJSON.optLong("id");
    // Objects.equals compares the boxed values, so a null resolved id fails against any given id,
    // and a group with no id is compared as 0.
    if ( !Objects.equals(modGroupID, groupID)  )
    {
      throw new SDPAPIException(APICodes.CodeEnum.SITE_GROUP_MISMATCH.getCode());
    }
  }

  /**
   * An UPDATE that touches neither stage nor status passes at once. Otherwise the chosen status is
   * fetched, and if it names a stage, that stage must equal the change's stage or error 4001 is
   * raised on "status". The method either returns true or throws.
   */
  public boolean validateStatus(Map<String, FieldDiff> diff, JSONObject newBean, APIRequest apiRequest) throws
      Exception
  {
    if ( apiRequest.operation.equals(EntityOperation.UPDATE) && !diff.containsKey("stage") && !diff.containsKey("status") )
    {
      return true;
    }
    // The bean must carry both status and stage objects; a missing one makes the chained optLong
    // call throw NullPointerException.
    Long statusID = newBean.optJSONObject("status").optLong("id");
    Long stageID = newBean.optJSONObject("stage").optLong("id");

    if ( stageID != null && statusID != null )
    {
      // Reads the status entity with authorization applied (skipAuth false) to learn which stage
      // it belongs to.
      APIRequest statusRequest = SDPAPIUtil.invokeAPICall("change_status", statusID, EntityOperation.GET, null, null, false, null);
      JSONObject statusJSON = statusRequest.result.getResultJSON(EntityOperation.GET);
      JSONObject temp = statusJSON.optJSONObject("change_status");
      if ( temp != null && temp.has("stage") )
      {
        JSONObject stageJSON = temp.optJSONObject("stage");
        Long statusStageID = stageJSON.optLong("id");
        if ( !stageID.equals(statusStageID) )
        {
          throw new SDPAPIException(4001, "status");
        }
      }
    }
    return true;
  }

  /**
   * Works out which change manager, owner and requester assignments changed, keyed by role id, and
   * hands them to ChangeManagementUtil for notification. The CHANGE_DO transient value must
   * already be set on the request. Nothing is sent for a list that stays empty.
   */
  public void notifyCMCOCR(EntityEvent event) throws
      Exception
  {
    HashMap<Long, ArrayList> addedUserList = new HashMap<Long, ArrayList>();
    HashMap<Long, ArrayList> removedUserList = new HashMap<Long, ArrayList>();
    constructUsersList(event, "change_manager", "ChangeManager", addedUserList, removedUserList);
    constructUsersList(event, "change_owner", "ChangeOwner", addedUserList, removedUserList);
    constructUsersList(event, "change_requester", "ChangeRequester", addedUserList, removedUserList);
    DataObject changeDO = (DataObject) event.request.getTransientValue("CHANGE_DO");
    if ( addedUserList.size() > 0 )
    {
      chgMngtUtil.notifyRoles(addedUserList, event.new_beanobj.getId(), changeDO);
    }
    if ( removedUserList.size() > 0 )
    {
      chgMngtUtil.notifyRemovedUsers(removedUserList, event.new_beanobj.getId(), changeDO);
    }
  }

  /**
   * On ADD, a filled field counts as an added user. On UPDATE, the field counts only when it
   * differs: a cleared field reports the old user as removed, and a new value reports only the new
   * user as added. Each role id maps to a one-element list of user ids.
   */
  private void constructUsersList(EntityEvent event, String fieldName, String internalName, HashMap<Long, ArrayList> addedUserList, HashMap<Long, ArrayList> removedUserList) throws
      Exception
  {
    EntityBeanObject newBeanObj = event.new_beanobj;
    JSONObject userJSON = newBeanObj.optJSONObject(fieldName);
    EntityOperation operation = event.request.operation;
    ArrayList users = new ArrayList();

    if ( (userJSON != null && operation == EntityOperation.ADD) || (operation == EntityOperation.UPDATE && event.differingValues.containsKey(fieldName)) )
    {
      Long roleID = accTheChg.getRoleID(internalName);
      if ( userJSON == null )
      {
        // Reaching here means the field was cleared on UPDATE, so old_ro_beanobj must hold the
        // previous user or getLong throws.
        userJSON = event.old_ro_beanobj.optJSONObject(fieldName);
        users.add(userJSON.getLong("id"));
        removedUserList.put(roleID, users);
      }
      else
      {
        users.add(userJSON.getLong("id"));
        addedUserList.put(roleID, users);
      }
    }
  }

  /**
   * LinkedHashMap keeps insertion order, so iteration runs Submission, common, Planning,
   * Implementation, Review, Close, Release. Only this map has a Release entry; the validator and
   * listener maps have none.
   */
  public HashMap<String, CMBaseHandler> getStageHandlers() throws
      Exception
  {
    if ( handlerInstances == null )
    {
      HashMap<String, CMBaseHandler> handlers = new LinkedHashMap<String, CMBaseHandler>();
      handlers.put("Submission", CMSubmissionHandler.getInstance());
      handlers.put("common", CMCommonHandler.getInstance());
      handlers.put("Planning", CMPlanningHandler.getInstance());
      handlers.put("Implementation", CMImplementationHandler.getInstance());
      handlers.put("Review", CMReviewHandler.getInstance());
      handlers.put("Close", CMCloseHandler.getInstance());
      handlers.put("Release", CMReleaseHandler.getInstance());
      handlerInstances = handlers;
    }
    return handlerInstances;
  }

  /**
   * A lookup for "Release" returns null here, since no Release validator is registered.
   */
  public HashMap<String, CMBaseValidator> getStageValidators() throws
      Exception
  {
    if ( validatorInstances == null )
    {
      HashMap<String, CMBaseValidator> validators = new LinkedHashMap<String, CMBaseValidator>();
      validators.put("Submission", CMSubmissionValidator.getInstance());
      validators.put("common", CMCommonValidator.getInstance());
      validators.put("Planning", CMPlanningValidator.getInstance());
      validators.put("Review", CMReviewValidator.getInstance());
      validators.put("Close", CMCloseValidator.getInstance());
      validators.put("Implementation", CMImplementationValidator.getInstance());
      validatorInstances = validators;
    }
    return validatorInstances;
  }

  /**
   * Same stage keys as getStageValidators. "Release" has no listener and returns null.
   */
  public HashMap<String, CMBaseListener> getStageListeners() throws
      Exception
  {
    if ( listenerInstances == null )
    {
      HashMap<String, CMBaseListener> listeners = new LinkedHashMap<String, CMBaseListener>();
      listeners.put("Submission", CMSubmissionListener.getInstance());
      listeners.put("common", CMCommonListener.getInstance());
      listeners.put("Planning", CMPlanningListener.getInstance());
      listeners.put("Review", CMReviewListener.getInstance());
      listeners.put("Close", CMCloseListener.getInstance());
      listeners.put("Implementation", CMImplementationListener.getInstance());
      listenerInstances = listeners;
    }
    return listenerInstances;
  }

  /**
   * Synchronized lazy build. Most names map to their upper-case form, but some differ, e.g.
   * change_owner to TECHNICIAN, change_requester to INITIATOR, assets to ASSET and services to
   * SERVICE.
   */
  public synchronized HashMap<String, String> getFafrKeys()
  {
    if ( fafrKeysMap == null )
    {
      fafrKeysMap = new HashMap<String, String>();
      fafrKeysMap.put("stage", "STAGE");
      fafrKeysMap.put("workflow", "WORKFLOW");
      fafrKeysMap.put("template", "TEMPLATE");
      fafrKeysMap.put("urgency", "URGENCY");
      fafrKeysMap.put("impact", "IMPACT");
      fafrKeysMap.put("priority", "PRIORITY");
      fafrKeysMap.put("risk", "RISK");
      fafrKeysMap.put("change_type", "CHANGETYPE");
      fafrKeysMap.put("subcategory", "SUBCATEGORY");
      fafrKeysMap.put("category", "CATEGORY");
      fafrKeysMap.put("title", "TITLE");
      fafrKeysMap.put("group", "GROUP");
      fafrKeysMap.put("assets", "ASSET");
      fafrKeysMap.put("change_manager", "CHANGEMANAGER");
      fafrKeysMap.put("change_owner", "TECHNICIAN");
      fafrKeysMap.put("change_requester", "INITIATOR");
      fafrKeysMap.put("completed_time", "COMPLETEDTIME");
      fafrKeysMap.put("created_time", "CREATEDTIME");
      fafrKeysMap.put("item", "ITEM");
      fafrKeysMap.put("reason_for_change", "REASONFORCHANGE");
      fafrKeysMap.put("scheduled_end_time", "SCHEDULEDENDTIME");
      fafrKeysMap.put("scheduled_start_time", "SCHEDULEDSTARTTIME");
      fafrKeysMap.put("services", "SERVICE");
      fafrKeysMap.put("status", "STATUS");
      fafrKeysMap.put("site", "SITE");
    }
    return fafrKeysMap;

  }

  /**
   * Internal fields are removed from the result before the JSON is read, so the returned "change"
   * object lacks them when removeInternalFields is true.
   */
  public JSONObject getChange(Long changeId, boolean skipAuth, boolean removeInternalFields) throws
      Exception
  {
    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change", changeId, EntityOperation.GET, null, null, skipAuth, null);
    if ( removeInternalFields )
    {
      apiRequest.result.removeInternalFields(apiRequest.entity);
    }
    JSONObject changeJSON = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONObject("change");
    return changeJSON;
  }

  /**
   * Returns the change as SDPAPIUtil.getJSONObjectForEntity shapes a GET of the "change" entity
   * with the given skipAuth.
   */
  public JSONObject getFilteredChange(Long changeId, boolean skipAuth, JSONArray fieldsRequired) throws
      Exception
  {
    return SDPAPIUtil.getJSONObjectForEntity("change", changeId, EntityOperation.GET, null, null, skipAuth, null);
  }

  /**
   * With a null planId, every plan of the change is returned, wrapped as {"descriptive_fields":
   * [...]}. With an id, the single "change_descriptive_field" object is returned.
   */
  public JSONObject getChangePlan(Long changeId, Long planId, boolean skipAuth) throws
      Exception
  {
    String urlPath = "/changes/" + changeId + "/" + "descriptive_fields";
    APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("change_descriptive_field", planId, urlPath, null, skipAuth, false, false, null);
    JSONObject resultJson = apiRequest.result.getResultJSON(EntityOperation.GET);
    JSONObject plan = null;
    if ( planId == null )
    {
      plan = new JSONObject().put("descriptive_fields", resultJson.getJSONArray("descriptive_fields"));
    }
    else
    {
      plan = resultJson.getJSONObject("change_descriptive_field");
    }
    return plan;
  }

  /**
   * Lists the change's role assignments from /changes/{id}/roles with authorization applied.
   */
  public JSONArray getAllRolesOfAChange(Long changeId) throws
      Exception
  {
    String urlPath = "/changes/" + changeId + "/" + "roles";
    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_to_change_role", null, urlPath, null, false, false);
    JSONArray changeRoles = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("roles");
    return changeRoles;
  }

  /**
   * Applies role assignments sent by a custom trigger as {"change":{"roles":[...]}}. Each role is
   * found by id or name, and each member by id or email. Manager, owner and requester go into one
   * change UPDATE, CAB members into approvals, and every other role into one role ADD per member.
   * The workflow then runs. Any error is caught and reported in the returned response_status
   * rather than thrown.
   */
  public JSONObject updateChangeFromCustomTrigger(Long changeId, JSONObject input_data, Long userId) throws
      Exception
  {
    // Created for userId before any getI18nMsg call below.
    new SDResourceBundle(userId);
    JSONArray statusMsgs = new JSONArray();
    JSONArray rolesToBeUpdated = new JSONArray();
    Long cmId = null, crId = null, coId = null;
    boolean success = false;
    // Stays null unless a CAB role is present. With two CAB roles, the later one replaces the
    // array.
    String[] cabUsers = null;
    try
    {
      JSONObject changeData = input_data;
      if ( !input_data.has("change") )
      {
        throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.entity.notfound", new Object[]
        {
          "change"
        }));
      }
      changeData = input_data.getJSONObject("change");

      JSONArray roles = changeData.getJSONArray("roles");
      for ( int i = 0; i < roles.length() && roles != JSONObject.NULL; i++ )
      {
        JSONObject role = roles.getJSONObject(i);
        JSONObject roleJson;
        Long roleId = null;
        if ( role.has("id") )
        {
          roleId = role.getLong("id");
          roleJson = chgAdminOD.getChangeRolesThroAPI(roleId).optJSONObject("change_role");
        }
        else if ( role.has("name") )
        {
          String roleName = role.getString("name");
          // Finds the role by exact name through a list call and takes the first match. No match
          // gives an "invalid values" error naming the role name.
          JSONObject SearchRule = new JSONObject().put("field", "name");
          SearchRule.put("condition", "=");
          SearchRule.put("value", roleName);
          JSONObject listInfo = new JSONObject().put("search_criteria", SearchRule);
          APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("change_role", listInfo, null, null, false, false);
          roleJson = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("change_roles").optJSONObject(0);
          roleId = roleJson != null ? roleJson.getLong("id") : null;
          if ( roleId == null )
          {
            throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.invalid.values", new Object[]
            {
              "roles", "name", roleName
            }));
          }
        }
        else
        {
          throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.notfound", new Object[]
          {
            "roles.id or roles.name"
          }));
        }

        String internalName = roleJson.getString("internal_name");
        String userType = roleJson.getString("user_type");
        JSONArray users = null;
        JSONArray groups = null;
        // SUPGRP roles take their members from "groups" and all other roles from "users". Both
        // lists flow through the same users variable. A role missing its expected list throws a
        // not-found error naming roles.groups or roles.users.
        if ( role.has("users") && !userType.equals("SUPGRP") )
        {
          users = role.getJSONArray("users");
        }
        else if ( role.has("groups") && userType.equals("SUPGRP") )
        {
          users = role.getJSONArray("groups");
        }
        else if ( userType.equals("SUPGRP") )
        {
          throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.notfound", new Object[]
          {
            "roles.groups"
          }));
        }
        else if ( !userType.equals("SUPGRP") )
        {
          throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.notfound", new Object[]
          {
            "roles.users"
          }));
        }

        if ( internalName.equals("CAB") )
        {
          cabUsers = new String[users.length()];
        }

        for ( int j = 0; j < users.length(); j++ )
        {
          JSONObject user = users.getJSONObject(j);
          Long usrid = null;
          if ( user.has("id") )
          {
            usrid = user.getLong("id");
          }
          else if ( user.has("email") )
          {
            String mailId = user.getString("email");
            usrid = hdSDUtil.getUserIdForMail(mailId);
            if ( usrid == null )
            {
              throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.invalid.values", new Object[]
              {
                "roles", "email", mailId
              }));
            }
          }
          else
          {
            throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.error.attribute.notfound", new Object[]
            {
              "roles.users.id or roles.users.mail"
            }));
          }

          // Change owner, manager and requester hold one user each, so only the first listed
          // member is taken and the rest are skipped.
          if ( internalName.equals("ChangeOwner") )
          {
            coId = usrid;
            break;
          }
          else if ( internalName.equals("ChangeManager") )
          {
            cmId = usrid;
            break;
          }
          else if ( internalName.equals("ChangeRequester") )
          {
            crId = usrid;
            break;
          }
          else if ( internalName.equals("CAB") )
          {
            cabUsers[j] = usrid.toString();
          }
          else
          {
            // One ADD payload per member. For example, role 5 with users 10 and 11 gives
            // {role:{id:5},user:{id:10}} and {role:{id:5},user:{id:11}}; group roles use "group"
            // instead of "user".
            JSONObject roleToBeUpdated = new JSONObject();
            roleToBeUpdated.put("id", roleId);
            JSONObject userToBeAssigned = new JSONObject();
            userToBeAssigned.put("id", usrid);
            if ( userType.equals("SUPGRP") )
            {
              rolesToBeUpdated.put(new JSONObject().put("role", roleToBeUpdated).put("group", userToBeAssigned));
            }
            else
            {
              rolesToBeUpdated.put(new JSONObject().put("role", roleToBeUpdated).put("user", userToBeAssigned));
            }
          }
        }
      }

      // A single UPDATE carries only the role fields that were given, performed as userId.
      if ( cmId != null || crId != null || coId != null )
      {
        JSONObject changeJson = new JSONObject();
        if ( cmId != null )
        {
          changeJson.put("change_manager", new JSONObject().put("id", cmId));
        }
        if ( coId != null )
        {
          changeJson.put("change_owner", new JSONObject().put("id", coId));
        }
        if ( crId != null )
        {
          changeJson.put("change_requester", new JSONObject().put("id", crId));
        }
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change", changeId, EntityOperation.UPDATE, changeJson, null, null, false, userId, false, null);
        apiRequest.result.getResultJSON(EntityOperation.UPDATE);
      }

      // Every given CAB id must be a key of getAllCABMembers, or the update fails naming that id.
      // cabUsersToBeRemoved starts as the change's current approvers, and given ids are taken out
      // of it. All given ids are passed to addApprovalViaTrigger.
      if ( cabUsers != null )
      {

        ArrayList<String> cabUsersToBeAdded = new ArrayList();
        ArrayList<String> cabUsersToBeRemoved = new ArrayList();
        Set allCABMembersIds = accTheChg.getAllCABMembers().keySet();
        DataObject approvalsDO = ChangeOldUIUtil.getInstance().getApprovalsDOForEntity(changeId, "change");
        Iterator<Row> iter = approvalsDO.getRows("ApprovalDetails");
        while(iter.hasNext())
        {
          Row row = iter.next();
          cabUsersToBeRemoved.add(row.get("APPROVERID").toString());
        }

        for ( int j = 0; j < cabUsers.length; j++ )
        {
          // Parses the id back from the string stored earlier, so the value always came from a
          // Long.
          Long usrid = new Long(cabUsers[j]);
          if ( !allCABMembersIds.contains(usrid) )
          {
            throw new ServiceDeskException(ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.update.roles.error", new Object[]
            {
              usrid, ""
            }));
          }
          if ( cabUsersToBeRemoved.contains(usrid.toString()) )
          {
            cabUsersToBeRemoved.remove(usrid.toString());
          }
          cabUsersToBeAdded.add(usrid.toString());

        }
        ChangeOldUIUtil.getInstance().addApprovalViaTrigger(changeId, cabUsersToBeAdded, userId);
      }

      // Each collected assignment is added as its own change_to_change_role on
      // /changes/{id}/roles, performed as userId.
      for ( int roleIndex = 0; roleIndex < rolesToBeUpdated.length(); roleIndex++ )
      {
        JSONObject currentRoleJson = rolesToBeUpdated.getJSONObject(roleIndex);

        String urlPath = "/changes/" + changeId + "/" + "roles";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiRequest = SDPAPIUtil.invokeAPICall("change_to_change_role", null, EntityOperation.ADD, currentRoleJson, navInfo, null, false, userId, false, null);
        apiRequest.result.getResultJSON(EntityOperation.UPDATE);
      }

      boolean hasStageChanged = false;
      boolean isStatusUpdate = false;
      // The workflow runs after all role updates, with the stage-changed and status-update flags
      // both false.
      ChangeOldUIUtil.getInstance().executeWorkflowFromUI(changeId, null, isStatusUpdate, hasStageChanged, null);

      JSONObject message = new JSONObject();
      message.put("type", "success");
      message.put("message", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.update.success"));
      statusMsgs.put(message);
      success = true;
    }
    catch(JSONException e)
    {
      LOGGER.log(Level.SEVERE, "JSON parse exception occured when updating Change from custom trigger: " + e.getMessage());
      e.printStackTrace();
      JSONObject message = new JSONObject();
      message.put("type", "failed");
      message.put("message", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.json.parse.error"));
      statusMsgs.put(message);
    }
    catch(ServiceDeskException e)
    {
      LOGGER.log(Level.SEVERE, "SD exception occured when updating Change from custom trigger: " + e.getMessage());
      e.printStackTrace();
      JSONObject message = new JSONObject();
      message.put("type", "failed");
      String statusmsg = e.getMessage();
      // Messages starting with the no-permission key are themselves i18n keys and are translated;
      // any other service desk message is returned as it stands.
      if ( statusmsg != null && statusmsg.startsWith("sdp.api.change.get.nopermission") )
      {
        statusmsg = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(statusmsg);
      }
      message.put("message", statusmsg);
      statusMsgs.put(message);
    }
    catch(Exception e)
    {
      LOGGER.log(Level.SEVERE, "Exception occured when updating Change from custom trigger: " + e.getMessage());
      e.printStackTrace();
      JSONObject message = new JSONObject();
      message.put("type", "failed");
      message.put("message", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.api.change.server.error"));
      statusMsgs.put(message);
    }

    // The response always has the shape {"response_status":{"id","status","messages"}}, whether
    // the update worked or failed.
    JSONObject responseStatus = new JSONObject();
    responseStatus.put("id", changeId);
    responseStatus.put("status", success ? "success" : "failed");
    responseStatus.put("messages", statusMsgs);
    JSONObject response = new JSONObject();
    response.put("response_status", responseStatus);
    return response;
  }

  /**
   * Reshapes a v3 change JSON into the v1 layout in place and returns the same object. Time fields
   * are renamed, stage and status move under "state", owner, manager and requester fold into a
   * full "roles" array, and udf_fields become custom_fields. A null or empty input is returned
   * unchanged.
   */
  public JSONObject convertV3ToV1(JSONObject entityJson) throws
      Exception
  {

    if ( entityJson == null || entityJson.length() == 0 )
    {
      return entityJson;
    }

    // JSONObject.get throws when a key is absent, so the input must hold completed_time,
    // scheduled_start_time, scheduled_end_time, created_time, services, stage and status.
    entityJson.put("completed_on", entityJson.get("completed_time"));
    entityJson.remove("completed_time");
    entityJson.put("scheduled_start_on", entityJson.get("scheduled_start_time"));
    entityJson.remove("scheduled_start_time");
    entityJson.put("scheduled_end_on", entityJson.get("scheduled_end_time"));
    entityJson.remove("scheduled_end_time");
    entityJson.put("created_on", entityJson.get("created_time"));
    entityJson.remove("created_time");
    entityJson.put("services_affected", entityJson.get("services"));
    entityJson.remove("services");
    JSONObject stateJson = new JSONObject();
    stateJson.put("stage", entityJson.get("stage"));
    stateJson.put("status", entityJson.get("status"));
    entityJson.put("state", stateJson);
    entityJson.remove("stage");
    entityJson.remove("status");

    JSONArray roles = entityJson.optJSONArray("roles");

    // Every change role defined is fetched on each call, and every one appears in the output even
    // with no users.
    JSONArray allRoles = SDPAPIUtil.invokeAPICall("change_role", null, EntityOperation.GET, null, null, false, null).result.getResultJSON(EntityOperation.GET).optJSONArray("change_roles");

    for ( int index = 0; index < allRoles.length(); index++ )
    {
      JSONObject changeRoleJson = allRoles.getJSONObject(index);
      String internalName = changeRoleJson.getString("internal_name");
      // internal_name is read and then dropped, so v1 roles do not carry it.
      changeRoleJson.remove("internal_name");
      JSONArray users = new JSONArray();

      // When the matching field is null, the role falls to the generic branch and is filled from
      // the "roles" assignments. That branch needs "roles" to be present.
      if ( internalName.equals("ChangeOwner") && !entityJson.isNull("change_owner") )
      {
        users.put(entityJson.get("change_owner"));
      }
      else if ( internalName.equals("ChangeManager") && !entityJson.isNull("change_manager") )
      {
        users.put(entityJson.get("change_manager"));
      }
      else if ( internalName.equals("ChangeRequester") && !entityJson.isNull("change_requester") )
      {
        users.put(entityJson.get("change_requester"));
      }
      else
      {
        Long roleId = changeRoleJson.getLong("id");
        for ( int roleIndex = 0; roleIndex < roles.length(); roleIndex++ )
        {
          JSONObject roleAssignmentJson = roles.getJSONObject(roleIndex);
          Long roleId2 = roleAssignmentJson.getJSONObject("role").getLong("id");
          // Only assignments with a user are taken, so group assignments of a role are not listed.
          if ( roleId.equals(roleId2) && !roleAssignmentJson.isNull("user") )
          {
            users.put(roleAssignmentJson.getJSONObject("user"));
          }
        }
      }
      changeRoleJson.put("users", users);

    }
    entityJson.remove("change_owner");
    entityJson.remove("change_manager");
    entityJson.remove("change_requester");

    if ( entityJson.has("udf_fields") )
    {
      JSONObject udfFields = entityJson.getJSONObject("udf_fields");
      if ( udfFields.length() > 0 )
      {
        JSONArray custom_fields = new JSONArray();
        Iterator udfIterator = udfFields.keys();
        while(udfIterator.hasNext())
        {
          JSONObject customFieldJson = new JSONObject();
          // Maps each API udf name to its DB alias and its display label. A name missing from a
          // map gives null, and JSONObject.put with null leaves that key out.
          HashMap apiToDbUdfMap = chgTpltODUtil.getCTUDFAPIToAliasMap("ApiToDb", false);
          HashMap apiToDisplayUdfMap = chgTpltODUtil.getCTUDFAPIToAliasMap("ApiToDisplay", false);
          String udfName = (String) udfIterator.next();
          Object udfValue = udfFields.get(udfName);
          customFieldJson.put("name", apiToDbUdfMap.get(udfName));
          customFieldJson.put("label", apiToDisplayUdfMap.get(udfName));
          customFieldJson.put("value", udfValue);
          custom_fields.put(customFieldJson);
        }
        entityJson.put("custom_fields", custom_fields);
      }
      // udf_fields is always removed, while custom_fields is added only when at least one udf
      // value existed.
      entityJson.remove("udf_fields");
    }

    // "roles" is replaced by the full role list built above, each entry with its "users" array.
    entityJson.put("roles", allRoles);

    return entityJson;
  }

  /**
   * A field is offered to the field and form rules when it has a key of getFafrKeys.
   */
  public static boolean isFieldAllowedForFAFR(Field field)
  {
    // Every field answers false until getInstance has created the singleton.
    return apiUtil != null && apiUtil.getFafrKeys().containsKey(field.getName());
  }

  /**
   * The change's field names with their columns, for a history diff row kept under the field's name.
   */
  public Map<String, String> getHistoryNameToColumnNameMap()
  {
    // Fields without a column are skipped, so only column-backed fields can be looked up.
    Map<String, String> nameToColumn = new HashMap<String, String>();
    for ( Field field : Entity.getByName("change").getFields() )
    {
      if ( field.getColumnName() != null )
      {
        nameToColumn.put(field.getName(), field.getColumnName());
      }
    }
    return nameToColumn;
  }

  /**
   * The stages whose permissions decide on a sub-entity of a change (as handleLinks checks them);
   * null for a sub-entity that no stage covers.
   */
  public String[] getStagesToCheckForSubentity(String entityName)
  {
    // Matches the lists in handleLinks, but also accepts "change_downtime", and does not refuse
    // ADD of descriptive fields as handleLinks does.
    if ( entityName.equals("downtime") || entityName.equals("change_downtime") )
    {
      return new String[]{ "Planning", "Implementation" };
    }
    else if ( entityName.equals("change_to_change_role") )
    {
      return new String[]{ "Submission" };
    }
    else if ( entityName.equals("release_change_association") )
    {
      return new String[]{ "Implementation" };
    }
    else if ( entityName.equals("change_descriptive_field") )
    {
      return new String[]{ "Planning", "Review", "Close" };
    }
    return null;
  }

  /**
   * A link of a change's sub-entity is allowed when the user may view (for a GET) or edit (else)
   * one of the given stages of the change.
   */
  public boolean authorizeStageLinks(AuthInfo info, JSONArray stageArray, Map<String, FieldDiff> diff, EntityBeanObject eob, APIRequest apiRequest) throws
      Exception
  {
    // Each stage entry needs an "id" that matches a key of the permission map, that is the stage
    // id as a string. The first stage granting the permission decides, and an empty array gives
    // false.
    JSONObject permissions = getUIPermissionsForAllStages(eob.getId(), apiRequest.userId);
    String permission = EntityOperation.GET.equals(info.originalEntityOperation) ? "view" : "edit";
    for ( int i = 0; i < stageArray.length(); i++ )
    {
      JSONObject stagePerm = permissions.optJSONObject(stageArray.getJSONObject(i).getString("id"));
      if ( stagePerm != null && stagePerm.optBoolean(permission) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds {"<stageId>":{"view","edit","approve"}} for every stage from AccessTheChange's MAIN
   * permissions. When edit is denied on the Submission stage, toAllowGlobalEdit is asked instead.
   * For example, a user without Submission edit but with global edit gets edit true there.
   */
  public JSONObject getUIPermissionsForAllStages(Long changeId, Long userId) throws
      Exception
  {
    JSONObject permResult = new JSONObject();
    JSONArray allStages = chgAdminOD.getAllStages();
    for ( int i = 0; i < allStages.length(); i++ )
    {
      JSONObject stage = allStages.getJSONObject(i);
      Long stageId = Long.parseLong(stage.getString("id"));
      JSONObject permObject = new JSONObject();
      Hashtable permMap = accTheChg.getUIPermissionsForChange(null, null, changeId.toString(), stageId, userId).get("MAIN");
      permObject.put("view", permMap.get("view"));
      // Unboxing requires the MAIN map to hold an "edit" value; a missing one throws
      // NullPointerException.
      boolean edit = (Boolean) permMap.get("edit");
      if ( !edit && stage.getString("internal_name").equals("Submission") )
      {
        edit = accTheChg.toAllowGlobalEdit(userId, changeId, null);
      }
      permObject.put("edit", edit);
      permObject.put("approve", permMap.get("approve"));
      permResult.put(stageId.toString(), permObject);
    }
    return permResult;
  }

  public JSONObject getParentChangeJSON(APIRequest apiRequest) throws
      Exception
  {

    // Cached per request under PARENT_CHANGE_JSON, so the change is fetched at most once for each
    // request.
    JSONObject parentChangeJson = (JSONObject) apiRequest.getTransientValue("PARENT_CHANGE_JSON");
    if ( parentChangeJson == null )
    {
      Long changeIdForSubentity = null;
      NavigationInfo navInfo = apiRequest.navigationInfo;
      // The change id comes from the path's parent, or its grandparent for a nested sub-entity
      // such as a change's task item. When neither is a change, a null id is looked up.
      if ( navInfo.getParentEntity().getName().equals("change") )
      {
        changeIdForSubentity = navInfo.getParentId();
      }
      else if ( navInfo.getGrandParentInfo().getParentEntity().getName().equals("change") )
      {
        changeIdForSubentity = navInfo.getGrandParentInfo().getParentId();
      }
      // The change is read with authorization skipped.
      JSONArray fieldsRequired = new JSONArray().put("id").put("template").put("group").put("site").put("stage").put("status");
      parentChangeJson = getFilteredChange(changeIdForSubentity, true, fieldsRequired);
      apiRequest.setTransientValue("PARENT_CHANGE_JSON", parentChangeJson);
    }
    return parentChangeJson;
  }

  /**
   * As getParentChangeJSON(apiRequest). A change bean given (the change being served itself) is
   * kept as the request's parent change instead; asBean answers the change as a bean of the
   * change entity. A request whose path has no parent (the changes' list) has none, unless kept.
   */
  public JSONObject getParentChangeJSON(APIRequest apiRequest, EntityBeanObject changeBean, Boolean asBean) throws
      Exception
  {
    if ( changeBean != null )
    {
      // The served change bean replaces any cached parent, so later lookups in this request return
      // it.
      apiRequest.setTransientValue("PARENT_CHANGE_JSON", changeBean);
      return changeBean;
    }
    if ( apiRequest.navigationInfo == null || apiRequest.navigationInfo.getParentEntity() == null )
    {
      return (JSONObject) apiRequest.getTransientValue("PARENT_CHANGE_JSON");
    }
    JSONObject parentChangeJson = getParentChangeJSON(apiRequest);
    // The bean conversion is cached, so later calls return the bean directly.
    if ( Boolean.TRUE.equals(asBean) && parentChangeJson != null && !(parentChangeJson instanceof EntityBeanObject) )
    {
      parentChangeJson = Entity.getByName("change").getBeanObject(parentChangeJson);
      apiRequest.setTransientValue("PARENT_CHANGE_JSON", parentChangeJson);
    }
    return parentChangeJson;
  }

  /**
   * Decides a link's authorization. With no change id, only edit is checked, against the
   * ModifyChanges role; anything else gets isAuth. A sub-entity is allowed when any of its stages
   * grants view (for GET) or edit (otherwise). For the change itself: close_change asks
   * toAllowDirectClose, DELETE and GET keep isAuth, UPDATE needs edit on any stage, and all else
   * is denied.
   */
  public boolean handleLinks(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest, boolean isAuth) throws
      Exception
  {
    EntityOperation infoOperation = info.originalEntityOperation;
    String entityName = apiRequest.entity.getName();
    Long changeId = eob != null ? eob.getId() : null;
    Long userId = apiRequest.userId;
    if ( changeId == null )
    {
      if ( info.operationName.equals("edit") )
      {
        return apiRequest.isUserInRole("ModifyChanges");
      }
      return isAuth;
    }

    JSONObject permissions = getUIPermissionsForAllStages(changeId, userId);
    boolean viewPerm = false, editPerm = false;

    if ( !entityName.equals("change") )
    {
      String[] stagesToCheck = null;
      if ( entityName.equals("downtime") )
      {
        stagesToCheck = new String[]
        {
          "Planning", "Implementation"
        };
      }
      else if ( entityName.equals("change_to_change_role") )
      {
        stagesToCheck = new String[]
        {
          "Submission"
        };
      }
      else if ( entityName.equals("release_change_association") )
      {
        stagesToCheck = new String[]
        {
          "Implementation"
        };
      }
      else if ( entityName.equals("change_descriptive_field") )
      {
        // Adding a descriptive field (plan) is always refused, whatever the stage permissions.
        if ( apiRequest.operation.equals(EntityOperation.ADD) )
        {
          return false;
        }
        stagesToCheck = new String[]
        {
          "Planning", "Review", "Close"
        };
      }
      // A sub-entity not named above leaves both flags false, so it is denied.
      if ( stagesToCheck != null )
      {
        JSONArray stageArray = chgAdminOD.getChangeStagesFromInternalNames(stagesToCheck);
        for ( int i = 0; i < stageArray.length(); i++ )
        {
          String id = stageArray.getJSONObject(i).getString("id");
          // getJSONObject throws if a stage id is missing from the permission map.
          JSONObject stagePerm = permissions.getJSONObject(id);
          viewPerm |= stagePerm.getBoolean("view");
          editPerm |= stagePerm.getBoolean("edit");
        }
      }
      return EntityOperation.GET.equals(infoOperation) ? viewPerm : editPerm;
    }

    if ( "close_change".equals(info.operationName) )
    {
      return accTheChg.toAllowDirectClose(userId, changeId, null);
    }
    if ( EntityOperation.DELETE.equals(infoOperation) || EntityOperation.GET.equals(infoOperation) )
    {
      return isAuth;
    }
    if ( EntityOperation.UPDATE.equals(infoOperation) )
    {
      Iterator<String> itr = permissions.keys();
      while(itr.hasNext())
      {
        JSONObject value = permissions.getJSONObject(itr.next());
        if ( value.getBoolean("edit") )
        {
          return true;
        }
      }

      return false;
    }

    return false;
  }

  /**
   * Only ADD, or an UPDATE touching stage, status or comment, is handled; every other case returns
   * null. The status is resolved to an id, its details are fetched, and they are cached under
   * USER_GIVEN_STATUSINFO.
   */
  public JSONObject fetchStatusJSONForAuth(EntityBeanObject eob, Map<String, FieldDiff> diffObject, APIRequest apiRequest) throws
      Exception
  {
    JSONObject statusJSON = null;
    EntityOperation operation = apiRequest.operation;
    if ( EntityOperation.ADD.equals(operation) || (EntityOperation.UPDATE.equals(operation) && (diffObject.containsKey("stage") || diffObject.containsKey("status") || diffObject.containsKey("comment"))) )
    {
      // On ADD with stage or status missing, both are set from the template's default change.
      // putOpt overwrites, so a given stage is replaced as well.
      if ( (eob.isNull("stage") || eob.isNull("status")) && EntityOperation.ADD.equals(operation) )
      {
        JSONObject templateJSON = getTemplateTransientValue(null, apiRequest);
        JSONObject defaultValues = templateJSON.optJSONObject("change_template").optJSONObject("change");
        eob.putOpt("stage", defaultValues.getJSONObject("stage"));
        eob.putOpt("status", defaultValues.getJSONObject("status"));
      }
      JSONObject userStage = eob.optJSONObject("stage");
      JSONObject userStatus = eob.optJSONObject("status");
      if ( userStatus == null )
      {
        throw new SDPAPIException(4012, "status");
      }
      Long userGivenStatusId = userStatus.optLong("id");
      // optLong gives 0 for a status without id. Such a status is resolved by name, within the
      // stage set on it, and the stage must be given. A stage without id is first resolved by
      // name, and the found ids are written back into the bean.
      if ( userGivenStatusId == 0L )
      {
        if ( userStage == null )
        {
          throw new SDPAPIException(4001, "status");
        }
        Long userGivenStageId = userStage.optLong("id");
        if ( userGivenStageId == 0L )
        {
          userGivenStageId = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change"), EntityFields.getFieldByName(Entity.getByName("change"), "stage"), null, userStage, null);
          userStage.put("id", userGivenStageId);
        }
        userStatus.put("stage", new JSONObject().put("id", userGivenStageId));
        userGivenStatusId = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change"), EntityFields.getFieldByName(Entity.getByName("change"), "status"), null, userStatus, null);
        userStatus.put("id", userGivenStatusId);
      }
      statusJSON = chgAdminOD.getChangeStatus(userGivenStatusId);
      apiRequest.setTransientValue("USER_GIVEN_STATUSINFO", statusJSON);
    }
    return statusJSON;
  }

  /**
   * Resolves the change's template id and caches the template details. A template given by name
   * has its id looked up and written back. With none given, ADD uses the default template and
   * merges it into the bean, while UPDATE uses the old bean's template. A template given with an
   * id is used as it is.
   */
  public Long setTransientValueTemplate(EntityBeanObject eob, EntityBeanObject oldBean, APIRequest request) throws
      Exception
  {
    JSONObject templateJSON = eob.optJSONObject("template");
    Long templateID = templateJSON != null ? templateJSON.optLong("id") : 0L;

    if ( templateID == 0L && templateJSON != null )
    {
      templateID = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change"), EntityFields.getFieldByName(Entity.getByName("change"), "template"), null, templateJSON, null);
      templateJSON.put("id", templateID);
    }
    else if ( templateJSON == null )
    {
      EntityOperation operation = request.operation;
      if ( EntityOperation.ADD.equals(operation) )
      {
        templateID = ChangeTemplateUtil.getInstance().getDefaultTemplateID();
        JSONObject id = new JSONObject().put("id", templateID);
        eob.merge(new JSONObject().put("template", id));
      }
      else if ( EntityOperation.UPDATE.equals(operation) )
      {
        templateID = oldBean.optJSONObject("template").getLong("id");
      }
    }
    getTemplateTransientValue(templateID, request);
    return templateID;
  }

  /**
   * Cached under "change_template", so the template that is cached first stays in use for the rest
   * of the request and later templateID arguments are ignored. With a null id, the template comes
   * from the input on ADD or the old bean on UPDATE. Other operations get null and nothing is
   * cached.
   */
  public JSONObject getTemplateTransientValue(Long templateID, APIRequest apiRequest) throws
      Exception
  {
    JSONObject templateDetailsJSON = (JSONObject) apiRequest.getTransientValue("change_template");
    if ( templateDetailsJSON == null )
    {
      if ( templateID == null )
      {
        JSONObject templateJSON;
        EntityOperation operation = apiRequest.operation;
        if ( operation.equals(EntityOperation.ADD) )
        {
          templateJSON = apiRequest.inputData.getCurrentBeanObject().getJSONObject("template");
        }
        else if ( operation.equals(EntityOperation.UPDATE) )
        {
          templateJSON = apiRequest.authInfo.oldBean.getJSONObject("template");
        }
        else
        {
          return null; // Not required for other operations
        }
        templateID = templateJSON.getLong("id");
      }
      templateDetailsJSON = chgTpltODUtil.getChangeTemplate(templateID);
      JSONObject responseStatus = templateDetailsJSON.optJSONObject("response_status");
      // A "failed" response_status means the template could not be read, and is reported as error
      // 4001 on change_template.
      if ( "failed".equalsIgnoreCase(responseStatus.optString("status")) )
      {
        throw new SDPAPIException(4001, "change_template");
      }
      apiRequest.setTransientValue("change_template", templateDetailsJSON);
    }
    return templateDetailsJSON;
  }

  /**
   * A null value or the string "null" stores "". Anything else must parse as a Long, or
   * NumberFormatException escapes, since parsing happens outside the try. The id is replaced by
   * the referred entity's partial data. If that lookup throws, the return in catch still runs
   * finally, which stores the raw value: "42" stays "42".
   */
  public void setReferEntityForHistoryDiff(JSONObject diffJSON, String key, Object value, String referEntityName)
  {
    if ( value == null || value.equals("null") )
    {
      diffJSON.put(key, "");
    }
    else
    {
      Long id = Long.valueOf(value.toString());
      try
      {
        value = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(referEntityName), id);
      }
      catch(Exception e)
      {
        return;
      }
      finally
      {
        diffJSON.put(key, value);
      }
    }
  }

  /**
   * Builds one ChangeHistory row stamped with the current time in milliseconds. DESCRIPTION is set
   * only for a non-null desc.
   */
  public DataObject initializeHistoryDO(Long changeId, Long userId, String operation, String desc) throws
      Exception
  {
    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
    Row historyRow = new Row("ChangeHistory");
    historyRow.set("CHANGEID", changeId);
    historyRow.set("OPERATIONOWNERID", userId);
    historyRow.set("OPERATION", operation);
    historyRow.set("OPERATIONTIME", System.currentTimeMillis());
    if ( desc != null )
    {
      historyRow.set("DESCRIPTION", desc);
    }

    historyDO.addRow(historyRow);

    return historyDO;
  }

  /**
   * Sub-requests are walked up to their outermost parent, which holds COPY_CHANGE. The result is
   * null when no copy is in progress.
   */
  public Long getCopyChangeID(APIRequest apiRequest)
  {
    if ( apiRequest instanceof APIRequest.SubApiRequest )
    {
      return getCopyChangeID(((APIRequest.SubApiRequest) apiRequest).getParentRequest());
    }
    return (Long) apiRequest.getTransientValue("COPY_CHANGE");
  }

  /**
   * Lists mandatory closure rules with authorization skipped, limited to the given stage ids when
   * stageIDs is non-null, and to the first 50 rules. Each rule carries column_name, display_name
   * and stage.
   */
  public JSONArray getClosureRuleForstages(JSONArray stageIDs) throws
      Exception
  {

    JSONObject list_info = new JSONObject();
    list_info.put("fields_required", new JSONArray().put("column_name").put("display_name").put("stage"));
    JSONObject searchCri = new JSONObject().put("field", "mandatory").put("condition", "is").put("values", "true");
    if ( stageIDs != null )
    {
      JSONArray childCriteria = new JSONArray();
      childCriteria.put(new JSONObject().put("field", "stage.id").put("condition", "is").put("values", stageIDs).put("logical_operator", "AND"));
      searchCri.put("children", childCriteria);
    }
    list_info.put("row_count", 50);
    list_info.put("search_criteria", searchCri);
    APIRequest status = SDPAPIUtil.invokeListAPICall("change_closure_rule", list_info, null, null, true, false);
    JSONObject statusIDS = status.result.getResultJSON(EntityOperation.GET);
    JSONArray rules = statusIDS.optJSONArray("change_closure_rules");
    return rules;
  }

  /**
   * Checks the closure rules that apply to a change and throws 4003 listing every unmet column.
   * When the change is, or moves to, Close/Completed, the rules of all close-mandatory stages
   * apply; otherwise only those of the current stage. Rules count only for fields active in the
   * template, plus approvals and attachments. Outside an API request, the template's active fields
   * are read directly.
   */
  public void checkForClosureMandatoryRules(EntityBeanObject changeBean, Long statusOfNextStage, boolean setFieldsInThreadLocal) throws
      Exception
  {

    HashMap template_properties;
    APIRequest apiRequest = APIContext.getAPIRequest();
    Long templateID = changeBean.getJSONObject("template").getLong("id");
    Set activeTpltFields = null;

    if ( apiRequest == null )
    {
      activeTpltFields = ChangeTemplateODAPIUtil.getInstance().getChangeTemplateActiveFields(templateID);
    }
    else
    {
      template_properties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateID);
      activeTpltFields = (Set) template_properties.get("FIELDS");
    }
    ArrayList ErrorFields = new ArrayList();
    ArrayList mandateFieldsDisplayNames = new ArrayList();
    Long changeId = changeBean.getId();
    JSONObject stageJson = changeBean.getJSONObject("stage");
    JSONObject statusJson = changeBean.getJSONObject("status");
    String currStatusName = statusJson.getString("internal_name");
    String currStageName = stageJson.getString("internal_name");
    Long currStageId = stageJson.getLong("id");

    JSONArray stageIDs = null;
    String nextStageName = null, nextStatusName = null;

    if ( statusOfNextStage != null )
    {
      JSONObject statusOfNextStageJSON = ChangeAdminODAPIUtil.getInstance().getChangeStatus(statusOfNextStage);
      nextStageName = statusOfNextStageJSON.getJSONObject("stage").getString("internal_name");
      nextStatusName = statusOfNextStageJSON.getString("internal_name");
    }

    // && binds tighter than ||, so this reads as (current is Close and Completed) or (next is
    // Close and Completed). A null next name never matches.
    if ( "Close".equals(currStageName) && "Completed".equals(currStatusName) || ("Close".equals(nextStageName) && "Completed".equals(nextStatusName)) )
    {
      stageIDs = ChangeOldUIUtil.getInstance().getCloseMandStages(changeId);
    }
    else
    {
      stageIDs = new JSONArray();
      stageIDs.put(currStageId);
    }

    JSONArray rules = getClosureRuleForstages(stageIDs);
    ArrayList<String> planNames = new ArrayList(Arrays.asList(new String[]
    {
      "roll_out_plan", "back_out_plan", "impact_details", "checklist", "review_details"
    }));
    for ( int l = 0; l < rules.length(); l++ )
    {
      JSONObject prop = rules.getJSONObject(l);
      String columnName = prop.getString("column_name");
      Object fieldValue = null;
      if ( activeTpltFields.contains(columnName) || columnName.contains("_APPROVALS") || columnName.contains("attachments") )
      {
        if ( columnName.startsWith("udf") )
        {
          fieldValue = changeBean.optJSONObject("udf_fields") != null ? changeBean.optJSONObject("udf_fields").opt(columnName) : null;
        }
        else if ( planNames.contains(columnName) )
        {
          // For a plan field, its description is checked. getJSONObject throws if the change lacks
          // that plan object.
          fieldValue = changeBean.getJSONObject(columnName).opt("description");
        }
        else if ( columnName.contains("attachments") )
        {
          // A plan attachment rule such as "roll_out_plan.attachments" reads that plan's
          // attachments. Other attachment columns leave the value null, so they count as unmet.
          String planName = columnName.replace(".attachments", "");
          if ( planNames.contains(planName) )
          {
            fieldValue = changeBean.getJSONObject(planName).opt("attachments");
          }
        }
        else if ( "tasks".equals(columnName) )
        {
          JSONArray fieldsReq = (new JSONArray()).put("task_completed_count").put("task_total_count");
          JSONObject summary = getChangeSummary(fieldsReq, changeId);
          long comTasks = summary.getLong("task_completed_count");
          long totTasks = summary.getLong("task_total_count");
          // Tasks pass only when every task is complete. For example, 3 of 5 complete fails, and 0
          // of 0 passes.
          if ( totTasks - comTasks != 0l )
          {
            fieldValue = null;
          }
          else
          {
            fieldValue = new JSONObject();
          }
        }
        else if ( "worklogs".equals(columnName) )
        {
          boolean isWorkLogAdded = WorklogUtil.getInstance().isWorklogAddedForEntity("change", changeId);
          if ( !isWorkLogAdded )
          {
            fieldValue = null;
          }
          else
          {
            fieldValue = new JSONObject();
          }
        }
        else if ( columnName.contains("_APPROVALS") )
        {
          Long stageId = prop.getJSONObject("stage").getLong("id");
          // true from approvalClosureRule counts as unmet for that rule's stage.
          if ( ChangeOldUIUtil.getInstance().approvalClosureRule(changeId, stageId) )
          {
            fieldValue = null;
          }
          else
          {
            fieldValue = new JSONObject();
          }
        }
        else
        {
          fieldValue = changeBean.opt(columnName);
        }
        // An empty JSONArray counts as missing, the same as null.
        fieldValue = fieldValue instanceof JSONArray ? ((JSONArray) fieldValue).length() == 0 ? null : fieldValue : fieldValue;
        if ( fieldValue == null || fieldValue == JSONObject.NULL )
        {
          ErrorFields.add(columnName);
          if ( !columnName.startsWith("udf") )
          {
            // Non-udf display names are i18n keys and are translated; udf labels are shown as
            // stored.
            mandateFieldsDisplayNames.add(SDPAPIUtil.getI18NString(prop.getString("display_name")));
          }
          else
          {
            mandateFieldsDisplayNames.add(prop.getString("display_name"));
          }
        }
      }
    }
    if ( ErrorFields.size() > 0 )
    {
      if ( setFieldsInThreadLocal )
      {
        ChangeManagementUtil.getInstance().setCloseMandFieldsInThreadLocal(new JSONObject().put("mandateFieldsDisplayNames", mandateFieldsDisplayNames));
      }
      // The message lists column names in ArrayList form, e.g. "Following fields are mandatory
      // :[udf_char1, tasks]".
      throw new SDPAPIException(4003, "Following fields are mandatory :" + ErrorFields);
    }
  }

  /**
   * Calls the change_summary handler directly for /changes/{id}/summary with authorization
   * skipped, asking only for fieldsReq.
   */
  public JSONObject getChangeSummary(JSONArray fieldsReq, Long changeId) throws
      Exception
  {
    String urlPath = "/changes/" + changeId + "/" + "summary";
    NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(urlPath);
    JSONObject listInfo = new JSONObject().put("fields_required", fieldsReq);
    Entity entity = Entity.getByName("change_summary");
    APIHandler handler = EntityLocator.getEntityHandler(entity);
    InputData input = new InputData(entity, new ListInfo(entity, listInfo));
    APIRequest apiReq = APIRequest.getInstance(input, navInfo, true, EntityOperation.GET);
    apiReq.requestPolicy.skipAuthorization = Boolean.TRUE;
    handler.handleAPICall(apiReq);
    JSONObject result = apiReq.result.getResultJSON(EntityOperation.GET).getJSONObject("change_summary");
    return result;
  }

  public JSONArray getAssociatedRelease(Long changeId, boolean skipAuth) throws
      Exception
  {
    String urlPath = "/changes/" + changeId + "/" + "releases";
    APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("release_change_association", null, urlPath, null, skipAuth, false, false, null);
    JSONObject resultJson = apiRequest.result.getResultJSON(EntityOperation.GET);
    // null when the result has no "releases" array.
    return resultJson.optJSONArray("releases");
  }

  /**
   * Bulk-deletes the given changes as the system user. Ids whose response status is "failed" are
   * logged as a warning and written to the system log; successes are not recorded.
   */
  public void deleteChangesForCleanUp(Long[] toArray) throws
      Exception
  {
    APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("change", toArray, null, hdSDUtil.getSystemUser(), true, true, false, null, false);
    JSONObject deletedJson = apiRequest.result.getResultJSON(EntityOperation.GET);
    JSONArray responseArray = deletedJson.getJSONArray("response_status");
    ArrayList<Long> failedToDeleteList = new ArrayList();
    if ( responseArray.length() > 0 )
    {
      for ( int i = 0; i < responseArray.length(); i++ )
      {
        JSONObject responseJson = responseArray.getJSONObject(i);
        if ( responseJson != null )
        {
          String status = responseJson.optString("status");
          if ( status != null && status.equalsIgnoreCase("failed") )
          {
            failedToDeleteList.add(responseJson.getLong("id"));
          }
        }
      }
    }
    if ( failedToDeleteList.size() > 0 )
    {
      LOGGER.log(Level.WARNING, "CleanUpSchedule: The following Change Ids failed to delete from Trash: " + failedToDeleteList);
      ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "The following Change Ids failed to delete from Trash: " + failedToDeleteList, "", 3, 3);
    }
  }

  /**
   * The change id is read from the request's "approval_module_id" transient value, and the change
   * is read with authorization skipped. A null or absent workflow gives false.
   */
  public boolean hasWorkFlowConfigured(APIRequest apiRequest) throws
      Exception
  {
    Long changeId = (Long)apiRequest.getTransientValue("approval_module_id");
    boolean skipAuth = true;
    JSONArray fieldsRequired = new JSONArray().put("id").put("workflow");
    JSONObject changeBean = getInstance().getFilteredChange(changeId, skipAuth, fieldsRequired);
    return !changeBean.isNull("workflow");
  }

  /**
   * Compares stage_index values, and a change in the named stage itself gives false. A name that
   * matches no stage leaves the index at 0, so any change with index above 0 counts as crossed.
   */
  public boolean hasStageCrossed(Long changeId, String stageName) throws
      Exception
  {
    JSONArray fieldsRequired = new JSONArray().put("id").put("stage");
    boolean skipAuth = true;
    JSONObject changeBean = getInstance().getFilteredChange(changeId, skipAuth, fieldsRequired);
    int chg_stage_index = changeBean.getJSONObject("stage").getInt("stage_index");
    int stage_index = 0;
    JSONArray stages = chgAdminOD.getAllStages();
    for ( int i = 0; i < stages.length(); i++ )
    {
      String stgName = stages.getJSONObject(i).getString("internal_name");
      if ( stgName.equals(stageName) )
      {
        stage_index = stages.getJSONObject(i).getInt("stage_index");
        break;
      }
    }
    return chg_stage_index > stage_index;
  }
  
  public JSONArray getAssociatedProjectMappingJsons(Long changeId,Long userId) throws
  Exception
  {
    String path = "changes/"+changeId+"/"+"projects";
    
    // At most 100 associations are returned, read as userId with authorization skipped.
    JSONObject listInfo = new JSONObject().put("row_count", 100);
    
    APIRequest projectListReq = SDPAPIUtil.invokeListAPICall("change_project_association", listInfo, path, userId, true, false);
    
    JSONArray projectList = projectListReq.result.getResultJSON(EntityOperation.GET).getJSONArray("projects");
    
    return projectList;
  }
  
  public JSONArray getAssociatedProblemMappingJsons(Long changeId,Long userId) throws
  Exception
  {
    String path = "changes/"+changeId+"/"+"problems";
    
    // At most 100 problem links are returned, read as userId with authorization skipped.
    JSONObject listInfo = new JSONObject().put("row_count", 100);
    
    APIRequest apiReq = SDPAPIUtil.invokeListAPICall("change_problem_association", listInfo, path, userId, true, false);
    
    JSONArray probList = apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("problems");
    
    return probList;
  }
  
  public JSONArray getInitiatedByRequestMappingJsons(Long changeId,Long userId) throws
  Exception
  {
    String path = "changes/"+changeId+"/"+"initiated_by_requests";
    
    // At most 100 requests that initiated the change are returned, with authorization skipped.
    JSONObject listInfo = new JSONObject().put("row_count", 100);
    
    APIRequest apiReq = SDPAPIUtil.invokeListAPICall("change_initiated_by_request", listInfo, path, userId, true, false);
    
    JSONArray reqList = apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("initiated_by_requests");
    
    return reqList;
  }
  
  public JSONArray getInitiatedRequestMappingJsons(Long changeId,Long userId) throws
  Exception
  {
    String path = "changes/"+changeId+"/"+"initiated_requests";
    
    // At most 100 requests caused by the change are returned, with authorization skipped.
    JSONObject listInfo = new JSONObject().put("row_count", 100);
    
    APIRequest apiReq = SDPAPIUtil.invokeListAPICall("request_caused_by_change", listInfo, path, userId, true, false);
    
    JSONArray reqList = apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("initiated_requests");
    
    return reqList;
  }
  
  public JSONArray getAssociatedReleasesMappingJsons(Long changeId, Long userId) throws
  Exception
  {
    String path = "changes/"+changeId+"/"+"releases";
    
    // No list_info is sent, so the list handler's own default row count applies.
    APIRequest apiReq = SDPAPIUtil.invokeListAPICall("release_change_association", null, path, userId, true, false);
    
    JSONArray reqList = apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("releases");
    
    return reqList;
  }
  
  
  public void disassociateBulkProject(Long changeId,Long[] mappingIds,Long userId,boolean skipAuth) throws
  Exception
  {
    String path = "changes/"+changeId+"/"+"projects";
    
    // Removes the given project association ids under the change as userId.
    SDPAPIUtil.invokeBulkDelete("change_project_association",mappingIds,path,userId, skipAuth, false, false, null, false);
  }
  
  /** As disassociateBulkProject with the change's project associations (each with its id). */
  public void disassociateBulkProject(Long changeId, JSONArray mappings, Long userId, boolean skipAuth) throws
  Exception
  {
    // Collects each association's "id" in order; an empty array passes an empty id list.
    Long[] mappingIds = new Long[mappings.length()];
    for (int i = 0; i < mappingIds.length; i++)
    {
      mappingIds[i] = mappings.getJSONObject(i).getLong("id");
    }
    disassociateBulkProject(changeId, mappingIds, userId, skipAuth);
  }

  /** The change's open tasks are cancelled (CMQueryUtil, which the change listener calls too). */
  public void cancelTasksAssociatedToChange(Long changeId) throws
  Exception
  {
    com.calvodex.servicedesk.change.db.CMQueryUtil.getInstance().cancelTasksAssociatedToChange(changeId);
  }

  /**
   * The change's stage is past the stage of that name (Change_StageDefinition.NAME); the stages
   * stand in the order they were made, their ids.
   */
  /**
   * A change's downtime schedule is edited while the parent change has not crossed its Planning
   * stage (kept for the request as CAN_EDIT_SCHEDULED).
   */
  public boolean canEditDowntimeScheduleOnly(APIRequest apiRequest) throws
      Exception
  {
    if ( apiRequest.getTransientValue("CAN_EDIT_SCHEDULED") != null )
    {
      return (Boolean) apiRequest.getTransientValue("CAN_EDIT_SCHEDULED");
    }
    // The parent change is fetched as a bean and cached. With no parent change, isStageCrossed
    // gets null and answers false, so editing is allowed.
    boolean allowed = !isStageCrossed((EntityBeanObject) getParentChangeJSON(apiRequest, null, Boolean.TRUE), "Planning");
    apiRequest.setTransientValue("CAN_EDIT_SCHEDULED", allowed);
    return allowed;
  }

  /**
   * A change's downtime actual times are edited while the parent change is in its Release stage
   * (kept for the request as CAN_EDIT_ACTUAL).
   */
  public boolean canEditDowntimeActualOnly(APIRequest apiRequest) throws
      Exception
  {
    if ( apiRequest.getTransientValue("CAN_EDIT_ACTUAL") != null )
    {
      return (Boolean) apiRequest.getTransientValue("CAN_EDIT_ACTUAL");
    }
    // Needs a parent change for this request; a null parent makes optJSONObject throw
    // NullPointerException.
    JSONObject stage = getParentChangeJSON(apiRequest, null, Boolean.TRUE).optJSONObject("stage");
    boolean allowed = stage != null && "Release".equals(stage.optString("internal_name"));
    apiRequest.setTransientValue("CAN_EDIT_ACTUAL", allowed);
    return allowed;
  }

  /**
   * The change's status is one of the Close stage's closing statuses (Completed, Canceled).
   */
  public boolean isChangeClosed(Long changeId) throws
      Exception
  {
    // Reads the change's WFSTATUSID straight from ChangeDetails. A null status matches no closing
    // status, so the answer is false.
    Object statusId = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL)).getFirstValue("ChangeDetails", "WFSTATUSID");
    JSONArray closed = chgAdminOD.getCloseProminentStatusIDS();
    for ( int i = 0; statusId != null && i < closed.length(); i++ )
    {
      // Ids are compared as long values, since the column value may be any Number type.
      if ( closed.getJSONObject(i).getLong("id") == ((Number) statusId).longValue() )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The change (its bean, or one with its id) is associated with a release.
   */
  public boolean isChangeAssociatedWithRelease(JSONObject change) throws
      Exception
  {
    // A null change gives false. The change must carry "id", and its releases are read with
    // authorization skipped.
    JSONArray releases = change == null ? null : getAssociatedRelease(change.getLong("id"), true);
    return releases != null && !releases.isEmpty();
  }

  /**
   * The criteria that keep the change stages offered to those in which the user may do the
   * operation ("view", "edit" or "approve"), by the UI permissions of the request's parent change.
   */
  public Criteria getStageCriteriaForReferedEntityAllowedValues(APIRequest apiRequest, String operation) throws
  Exception
  {
    // Permission keys are stage ids as strings, and operation selects the flag. For example, with
    // "approve", only stages whose approve flag is true are kept in the IN criteria.
    JSONObject permissions = getUIPermissionsForAllStages(getParentChangeJSON(apiRequest).getLong("id"), apiRequest.userId);
    ArrayList<Long> stageIds = new ArrayList<Long>();
    for ( String stageId : permissions.keySet() )
    {
      if ( permissions.getJSONObject(stageId).optBoolean(operation) )
      {
        stageIds.add(Long.valueOf(stageId));
      }
    }
    return new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), stageIds.toArray(), QueryConstants.IN);
  }

  /**
   * Looks up the named stage's WFSTAGEID and treats a higher id on the change as crossed. With
   * Planning at 2, a change at stage 3 gives true and one at 2 gives false. An unknown name, or a
   * change without a stage id, gives false.
   */
  public boolean isStageCrossed(EntityBeanObject change, String stageName) throws
  Exception
  {
    JSONObject stage = change == null ? null : change.optJSONObject("stage");
    if ( stage == null || !stage.has("id") )
    {
      return false;
    }
    Object stageId = DataAccessUtil.getInstance().get("Change_StageDefinition", new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, QueryConstants.EQUAL)).getFirstValue("Change_StageDefinition", "WFSTAGEID");
    return stageId != null && stage.getLong("id") > (Long) stageId;
  }

  public void dissociateBulkAssociations(Long changeId, String fieldPathName, String entityName, JSONArray entityJsons,Long userId,boolean skipAuth) throws
  Exception
  {
    // Deletes the given association JSONs under changes/{id}/{fieldPathName} as userId.
    String path = "changes/"+changeId+"/"+fieldPathName;
    
    NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(path);
    
    SDPAPIUtil.invokeBulkOperation(entityName,null,EntityOperation.DELETE,entityJsons,navInfo,null,null, skipAuth,false,null,null,userId, true,false,null,false, false);
    
  }
  
  public void deleteRecentItemsForTrashedChange(Long changeId) throws
  Exception
  {
    Set allUsers = ServiceDeskUtil.getInstance().getAllUser().keySet();
    ArrayList usersWithRole = UserAdminUtil.getInstance().getUsersWithRole("ViewChanges");
    // Keeps the users whose id, as a string, is not in the ViewChanges role list, so only their
    // recent items for this change are deleted.
    Set filteredSet = (Set) allUsers.stream().filter(key -> !usersWithRole.contains(key.toString())).collect(Collectors.toSet());
    // comparators: 2 = LIKE, 0 = EQUAL, 8 = IN
    Criteria urlCrit = new Criteria(Column.getColumn("RecentItems", "URL"), "*ChangeDetails.do?CHANGEID=" + changeId + "*", QueryConstants.LIKE, false);
    Criteria changeCrit = new Criteria(Column.getColumn("RecentItems", "MODULENAME"), "Change", QueryConstants.EQUAL);
    Criteria userCrit = new Criteria(Column.getColumn("RecentItems", "USERID"), filteredSet.toArray(new Object[0]), QueryConstants.IN);
    Criteria delCrit = urlCrit.and(changeCrit).and(userCrit);
    DataAccessUtil.getInstance().delete(delCrit);
  }
  
  /**
   * Returns one page of at most 99 tasks starting at startIndex. Callers page through by advancing
   * startIndex.
   */
  public JSONObject getAlltasks(Long changeId, JSONArray fieldsReq, int startIndex, boolean skipAuth) throws
  Exception
  {
    JSONObject list_info = new JSONObject();
    list_info.put("fields_required", fieldsReq);
    list_info.put("row_count", 99);
    list_info.put("start_index", startIndex);
    String urlPath = "changes/"+changeId+"/"+"tasks";
    APIResult result = SDPAPIUtil.invokeListAPICall("task", list_info, urlPath, null, skipAuth, false).result;
    return result.getResultJSON(EntityOperation.GET);
  }

  /** A change setting (ChangeConfigurations' category and parameter), as the change management reads it. */
  public String getChangeConfigParamValue(String category, String parameter) {
    return ChangeManagementUtil.getInstance().getChangeConfigParamValue(category, parameter);
  }
}
