/*
 * Runs a set of named convenience actions on problems, each an enum constant that a caller looks
 * up by URL name through a static map. The caller takes a constant from getOperation and calls the
 * public doOperation(APIRequest). That method first checks authorization, then runs the constant's
 * own doOperation, and finally merges its data and messages into one APIResult. Write actions hand
 * a partly filled Problem bean to the shared single or bulk update APIs. Read actions build JSON
 * or a ListResponse. One static errorMsgKey is shared by every constant, and most actions set it
 * before their work so the wrapper's catch block reports a failure key specific to that action.
 */
package com.calvodex.sdpod.v3api.utils.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.Problem;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.ConversationAPIUtil;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each constant implements doOperation and may override doIsAuthorizedForOperation; apart from the
 * shared static fields, the constants keep no state.
 */
public enum ProblemConvenienceOperations {

  /**
   * Makes the calling user the technician of one or more problems through a bulk update, so one
   * path serves both a single id and an id list.
   */
  PICKUP_OPERATION {
    @Override
    protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
      logger.log(Level.FINE,"convenience op "+name());
      errorMsgKey = "problem.pickup.failure";
      Problem probBean = (Problem) EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
      probBean.setTechnicianID(new Long(apiRequest.userId));
      // A single entity id takes precedence; the input's id list is used only when no single id is
      // present.
      Long[] ids = apiRequest.inputData.getEntityId()!=null ? new Long[]{apiRequest.inputData.getEntityId()} : apiRequest.inputData.getEntityIDs();
      java.util.HashMap transientMap = new java.util.HashMap();
      // apiRequest is reassigned to the request returned by the bulk update, so the er checked and
      // returned below is that update's response, not the incoming one.
      apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("problem",ids,null,probBean,apiRequest.userId, apiRequest.requestPolicy.skipAuthorization,true,true,false, transientMap,false,false );

      if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
        em.addLocalizedSuccessMessage("problem.pickup.success");
      }
      // An empty array means the wrapper copies no record data into the final response; only
      // messages come back.
      apiRequest.er.setData(new JSONObject[]{});
      return apiRequest.er;
    }

  },
  CLOSE_OPERATION{
    @Override
    public boolean doIsAuthorizedForOperation(APIRequest apiRequest, JSONArray definedRoles, EntityBeanObject probBean) throws Exception {
      boolean isAuthorizedForOperation =super.doIsAuthorizedForOperation(apiRequest, definedRoles,probBean);
      if(!isAuthorizedForOperation){
        return false;
      }
      Long statusID = (Long) SDPAPIUtil.getFieldValueFromDB("problem",probBean.getId(),"status");
      // Calling equals on the Closed id rather than on statusID avoids a null dereference when no
      // status is stored.
      if(HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(statusID)){
        throw new SDPAPIException("api.request.update.alreadyclosed",SDPAPIUtil.getI18NString(apiRequest.entity.getDisplayKey()),4001,(String) null);
      }
      return true;
    }


    @Override
    protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
      logger.log(Level.FINE,"convenience op "+name());
      errorMsgKey = "problem.close.failure";
      Long closeID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
      Problem probBean = (Problem) EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
      probBean.setStatusID(closeID);
      // A single-record update through the /problems/{id} path, carrying only the Closed status id
      // on the bean.
      apiRequest = SDPAPIUtil.invokeUpdateAPI("problem",problemID,"/problems/"+problemID,probBean,apiRequest.userId, apiRequest.requestPolicy.skipAuthorization,apiRequest.requestPolicy.skipBasicValidation,true,false,null,false,false);

      if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
        em.addLocalizedSuccessMessage("sdp.itil.problemhisview.problemclosed");
      }
      apiRequest.er.setData(new JSONObject[]{});
      return apiRequest.er;
    }

  },
  ASSIGN_OPERATION {
    @Override
    protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
      logger.log(Level.FINE,"convenience op "+name());
      errorMsgKey = "problem.assign.failure";
      Problem probBean = (Problem) EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
      // Only technician, group and site are copied from the input's problem object; any other keys
      // there are ignored.
      if(apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.getInputJSON().has("problem")){
        JSONObject inputBean = apiRequest.inputData.getInputJSON().getJSONObject("problem");
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(
                "technician", "group", "site"
        ));
        list.forEach((field) ->
        {
          if (inputBean.has(field)) {
            probBean.put(field, inputBean.get(field));
          }
        });
      }

      // If none of the three fields was supplied, the bean stays empty, no update runs, and the
      // response carries only empty data with no message.
      if(!probBean.isEmpty()) {
        Long[] ids = apiRequest.inputData.getEntityId()!=null ? new Long[]{apiRequest.inputData.getEntityId()} : apiRequest.inputData.getEntityIDs();
        java.util.HashMap transientMap = new java.util.HashMap();
        apiRequest = SDPAPIUtil.invokeBulkUpdateAPI("problem", ids, null, probBean, apiRequest.userId, apiRequest.requestPolicy.skipAuthorization, true, true, false, transientMap, false, false);

        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
          em.addLocalizedSuccessMessage("problem.assign.success");
        }
      }
      apiRequest.er.setData(new JSONObject[]{});
      return apiRequest.er;
    }
  },
  CLOSURE_ACTION {
    @Override
    protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
      logger.log(Level.INFO,"convenience op "+name());
      // Loads the stored problem into inputData so that validation and the closure-action helpers
      // work on the current record.
      apiRequest.inputData.setCurrentBeanObject(((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).get(apiRequest.entityId));
      EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("closure_action");
      errorMsgKey = "problem.closure.action.failure";
      // UPDATE validates and then applies the closure action, and GET reads it. Any other
      // operation does nothing and returns apiRequest.er unchanged.
      if(apiRequest.operation.equals(EntityOperation.UPDATE)){
        doValidationForOperation(apiRequest);
        ProblemAPIUtil.getInstance().handleClosureAction(apiRequest);
      }
      else if(apiRequest.operation.equals(EntityOperation.GET)) {
        ProblemAPIUtil.getInstance().handleClosureActionGet(apiRequest);
      }
      return apiRequest.er;
    }

  },
  NOTIFICATION_TEMPLATES{
    @Override
    protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
      logger.log(Level.FINE,"convenience op "+name());
      errorMsgKey="sdp.api.internalerror";
      // template_type, template_id and notification_id are all optional keys, and each is null
      // when absent.
      String notifyType = apiRequest.inputData.getInputJSON().has("template_type")?apiRequest.inputData.getInputJSON().getString("template_type"):null;
      Long tempId = apiRequest.inputData.getInputJSON().has("template_id")?apiRequest.inputData.getInputJSON().getLong("template_id"):null;

      Long notification_id = apiRequest.inputData.getInputJSON().has("notification_id")?apiRequest.inputData.getInputJSON().getLong("notification_id"):null;


      Criteria crit = new Criteria(Column.getColumn("NotificationContent","MODULE"), "Problem", QueryConstants.EQUAL);
      if(notifyType!=null){
        // The general requester and technician types share one stored type. For example,
        // template_type PR_NOT_GNRL_TECH queries PR_NOT_GNRL, while notifyType keeps the unmapped
        // value for the recipient lookup below.
        crit=crit.and(new Criteria(Column.getColumn("NotificationContent","NOTIFICATIONTYPE"), Arrays.asList("PR_NOT_GNRL_REQ","PR_NOT_GNRL_TECH").contains(notifyType)?"PR_NOT_GNRL":notifyType , QueryConstants.EQUAL));
      }
      else {
        // Without a type, a template id is required; a request with neither fails with error 4001.
        if(tempId==null){
          throw new SDPAPIException(4001);
        }
        crit = crit.and(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), tempId, QueryConstants.EQUAL));
      }
      JSONObject notificationTemplate = new JSONObject();
      DataObject notifTempDo = DataAccessUtil.getInstance().get("NotificationContent", crit);
      // When no template matches, no data is set here, though the notification branch below can
      // still add keys to the template object.
      if(!notifTempDo.isEmpty()){
        if(notifyType ==null ) {
          // When the lookup was by id, the type is taken from the stored row. A stored PR_NOT_GNRL
          // then does not match the two types that add default recipients.
          notifyType=notifTempDo.getFirstRow("NotificationContent").getString("NOTIFICATIONTYPE");
        }
        Long problemId = apiRequest.entityId;
        DataObject probDO = ProblemManagementUtil.getInstance().getProblemDO(String.valueOf(problemId));
        NotificationUtil nUtil = NotificationUtil.getInstance();
        ArrayList replaceList = nUtil.getReplaceListForProblem();
        // Placeholders in the subject and content are replaced from the problem's data, and links
        // are rewritten for this problem.
        String replacedSubject=ProblemAndChangeUtil.getInstance().replaceLink(nUtil.getReplacedString(notifTempDo.getFirstRow("NotificationContent").getString("SUBJECT"),probDO,replaceList),problemId,"Problem");
        String replacedContent = ProblemAndChangeUtil.getInstance().replaceLink(nUtil.getReplacedString(notifTempDo.getFirstRow("NotificationContent").getString("CONTENT"),probDO,replaceList),problemId,"Problem");
        notificationTemplate.put("subject",replacedSubject);
        notificationTemplate.put("content",replacedContent);
        if(notifyType.equals("PR_NOT_GNRL_REQ") || notifyType.equals("PR_NOT_GNRL_TECH")){
          // Default recipients are looked up only for the two general types; an empty or missing
          // TO value adds no "to" key.
          HashMap notifyAssociates = ProblemManagementUtil.getInstance().getProbNotification(notifyType, problemID.toString());
          String toIds = (String) notifyAssociates.get("TO");
          if (toIds!= null && !toIds.isEmpty()) {
            notificationTemplate.put("to",toIds);
          }
        }
        apiRequest.er.setData(notificationTemplate);
      }

      // Given a notification id, the template is adapted as a reply to that notification.
      if(notification_id!=null){
        String urlPath = "/problems/" + apiRequest.entityId+"/notifications";
        // Fetches the notification as a child of this problem, using the current API user's id.
        APIRequest newAPIRequest = SDPAPIUtil.invokeGetAPI("notification",notification_id,urlPath,ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),false,false,false,null);
        try {
          // Checks that the notification id fits this problem's notifications URL; any failure is
          // logged and reported as error 4001.
          APIFrameworkUtil.validateURL(newAPIRequest.navigationInfo,newAPIRequest.entity,new Long[]{notification_id});
        }
        catch(Exception e){
          logger.log(Level.SEVERE,"Error while validating Problem Notification",e);
          throw new SDPAPIException(4001);
        }
        NotificationBean notifyBean = (NotificationBean) newAPIRequest.er.getData();
        String description = notificationTemplate.optString("content");
        description = NotificationV3APIUtil.getInstance().replaceConversationDetails(description,notifyBean,notificationTemplate,null,notifyType,false);
        notificationTemplate.put("content",description);
        JSONArray ccArray = notifyBean.getEmailCC();
        // For an outgoing notification, the original sender joins CC and the original TO list is
        // kept. For an incoming one, the reply goes to the sender's address alone.
        if(!notifyBean.getNotificationType().contains("incoming")){
          ccArray.put(notifyBean.getJSONObject("sender"));
        }
        notificationTemplate.put("cc", ccArray);
        notificationTemplate.put("to", notifyBean.getNotificationType().contains("incoming")?notifyBean.getJSONObject("sender").get("email_id"):notifyBean.getEmailTO());
      }
      apiRequest.er.addMessages(em);
      return apiRequest.er;
    }
  },

CONVERSATIONS {
  @Override
  protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
    logger.log(Level.FINE,"convenience op "+name());
    // Loads the stored problem into inputData as the current bean before the conversations are
    // read.
    apiRequest.inputData.setCurrentBeanObject(((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).get(apiRequest.entityId));
    // A missing input body is treated as an empty object.
    JSONObject inputData = apiRequest.inputData.getInputJSON()==null ? new JSONObject() : apiRequest.inputData.getInputJSON();
    Boolean isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();

    inputData.put("is_system_user", isSystemUser);
    // The normalized input must contain start_index and sort_order, because getInt and getBoolean
    // throw when a key is absent.
    inputData = ConversationAPIUtil.getInstance().getInputJSON(inputData);
    JSONObject convJson = ProblemAPIUtil.getInstance().getAllConversationDetails(apiRequest.entityId, inputData);
    JSONArray convArray = convJson.optJSONArray("conversation");
    boolean hasMoreRows = convJson.optBoolean("has_more_rows");
    ListInfo listInfo = new ListInfo();
    listInfo.setStartIndex(inputData.getInt("start_index"));
    listInfo.setAscending(inputData.getBoolean("sort_order"));
    // The row count is the array length. The wrapper returns this ListResponse in place of its own
    // response.
    ListResponse response = new ListResponse(apiRequest.convenienceOperationName,convArray,listInfo,em,convArray.length(),hasMoreRows);
    return response;
  }
},
SOLUTIONS {
  @Override
  public boolean doIsAuthorizedForOperation(APIRequest apiRequest, JSONArray definedRoles, EntityBeanObject probBean) throws Exception {

    // definedRoles acts as a list of required roles, and the user must hold every one. The wrapper
    // in this enum passes null, which skips the loop and leaves only the common check.
    List userRoles = ServiceDeskUtil.getInstance().getRolesForUser();
    if(definedRoles!=null) {
      for (int i = 0; i < definedRoles.length(); i++) {
        String role = (String) definedRoles.get(i);
        if (!userRoles.contains(role)) {
          return false;
        }
      }
    }

    boolean isAuthorized = super.doIsAuthorizedForOperation(apiRequest, definedRoles, probBean);
    return  isAuthorized;
  }

  @Override
  protected EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long problemID, EntityMessages em) throws Exception {
    // The list always has two entries, resolution then workaround. Each gets a solution object
    // only when a solution is linked to the problem.
    JSONArray solArr = new JSONArray();
    JSONObject resolution = new JSONObject();
    resolution.put("name","resolution");
    resolution.put("display_name","common.newsolution");
    JSONObject workaround = new JSONObject();
    workaround.put("name","workaround");
    workaround.put("display_name","sdp.problem.workaround");

    solArr.put(resolution);
    solArr.put(workaround);
    Long resolId=null;
    Long WAId=null;
    Criteria crit = new Criteria(Column.getColumn("SolutionToResolution", "PROBLEMID"), problemID, QueryConstants.EQUAL);
    SelectQueryImpl sq = new SelectQueryImpl(new Table("SolutionToResolution"));
    sq.addSelectColumn(Column.getColumn("SolutionToResolution", "SOLUTIONID"));
    sq.addSelectColumn(Column.getColumn("SolutionToResolution", "PROBLEMID"));
    sq.setCriteria(crit);
    DataObject resolObj = DataAccessUtil.getInstance().get(sq);
    if(resolObj.containsTable("SolutionToResolution")){
      // Only the first linked solution id is used; the workaround lookup below works the same way.
      resolId = (Long) resolObj.getFirstValue("SolutionToResolution","SOLUTIONID");
    }
    crit = new Criteria(Column.getColumn("SolutionToWorkAround", "PROBLEMID"), problemID, QueryConstants.EQUAL);
    sq = new SelectQueryImpl(new Table("SolutionToWorkAround"));
    sq.addSelectColumn(Column.getColumn("SolutionToWorkAround", "SOLUTIONID"));
    sq.addSelectColumn(Column.getColumn("SolutionToWorkAround", "PROBLEMID"));
    sq.setCriteria(crit);
    DataObject waObj = DataAccessUtil.getInstance().get(sq);
    if(waObj.containsTable("SolutionToWorkAround")){
      WAId = (Long) waObj.getFirstValue("SolutionToWorkAround","SOLUTIONID");
    }



    if(resolId!=null){
      // A failed fetch returns that request's response at once. The wrapper then gets no list, and
      // it passes those failure messages through.
      APIRequest resolReq =SDPAPIUtil.invokeGetAPI("solution",resolId,"/solutions",apiRequest.userId,true,true,false,null);
      if (!resolReq.er.getFinalStatus().equals(MessageType.SUCCESS)) {
        return resolReq.er;
      } else {
        resolution.put("solution",(JSONObject) resolReq.er.getData());
      }
    }
    if(WAId!=null){
      APIRequest waReq =SDPAPIUtil.invokeGetAPI("solution",WAId,"/solutions",apiRequest.userId,true,true,false,null);
      if(! waReq.er.getFinalStatus().equals(MessageType.SUCCESS))
      {
        return waReq.er;
      }
      else {
        workaround.put("solution",(JSONObject)waReq.er.getData());
      }
    }
    em.addLocalizedSuccessMessage("sdp.api.solution.get.success");
    ListInfo li = new ListInfo();
    // Uses the list info from the request when one was given, else a default.
    if(apiRequest.inputData.listInfoObj!=null){
      li = apiRequest.inputData.listInfoObj;
    }
    ListResponse lr= new ListResponse(apiRequest.convenienceOperationName,solArr,li,em,solArr.length(),false);
    return lr;
  }
};

  private static Logger logger;
  /**
   * Shared by all constants and all calls. Each action overwrites it, and the wrapper's catch
   * block reports whatever value was set last.
   */
  private static String errorMsgKey;
  /**
   * Maps the lowercase URL action names, which differ from the constant names, to constants; the
   * map cannot be changed after class initialization.
   */
  public static final Map<String,ProblemConvenienceOperations> CONVIENCE_OPERATIONS_MAP;

  static{
    logger = Logger.getLogger(ProblemConvenienceOperations.class.getName());
    errorMsgKey="sdp.api.internalerror";
    Map<String, ProblemConvenienceOperations> tempMap = new HashMap<>();
    tempMap.put("pickup", PICKUP_OPERATION);
    tempMap.put("close", CLOSE_OPERATION);
    tempMap.put("assign", ASSIGN_OPERATION);
    tempMap.put("closure_action", CLOSURE_ACTION);
    tempMap.put("conversations",CONVERSATIONS);
    tempMap.put("solutions",SOLUTIONS);
    tempMap.put("notification_templates",NOTIFICATION_TEMPLATES);
    CONVIENCE_OPERATIONS_MAP = Collections.unmodifiableMap(tempMap);
  }
  /**
   * Returns null for a name that is not in the map.
   */
  public static ProblemConvenienceOperations getOperation(String operationName){
    return CONVIENCE_OPERATIONS_MAP.get(operationName);
  }

  /**
   * entityID receives apiRequest.entityId from the wrapper. The returned response carries the
   * action's data and messages, and a thrown exception becomes a failure message in the wrapper.
   */
  protected abstract EntityOrRelationshipResponse doOperation(APIRequest apiRequest, Long entityID,EntityMessages entityMessages) throws Exception;

  /**
   * Grants access when the request policy skips either authorization or basic validation.
   * Otherwise it builds an AuthInfo from the entity, operation and navigation info, stores it on
   * the request and asks the entity handler. The bean checked is the one already in inputData, not
   * the probBean argument.
   */
  public boolean doIsAuthorizedForOperation(APIRequest apiRequest, JSONArray definedRoles, EntityBeanObject probBean) throws Exception {
    boolean isAuthorized = apiRequest.requestPolicy.skipAuthorization||apiRequest.requestPolicy.skipBasicValidation;
    if(!isAuthorized){
        EntityBeanObject obj = apiRequest.inputData.getCurrentBeanObject();
        AuthInfo authInfo = new AuthInfo(apiRequest.entity,apiRequest.operation);
        authInfo.parentInfo = apiRequest.navigationInfo;
        authInfo.referringField = (apiRequest.navigationInfo!=null)?apiRequest.navigationInfo.getRefField():null;
        apiRequest.authInfo=authInfo;

        isAuthorized = ((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).isAuthorized(authInfo,definedRoles,obj,apiRequest);
    }
    return isAuthorized;
  }

  /**
   * Authorizes the request, runs the constant's action, copies its data into a response, turns
   * exceptions into messages and merges the messages into one result.
   */
  public APIResult doOperation(APIRequest apiRequest) throws Exception {
    Long problemID = apiRequest.entityId;
    // A partial bean holding only the problem id is what the authorization overrides receive;
    // CLOSE reads its id to find the stored status.
    Problem probBean = (Problem) EntityBeanObject.getNewBeanObject(Entity.getByName("problem"));
    probBean.setProblemID(apiRequest.entityId);
    probBean.setPartialObject(true);
    // Authorization runs outside the try, so a refusal (4002) or an exception from an override,
    // such as CLOSE's already-closed error, goes to the caller instead of becoming a message.
    if (!doIsAuthorizedForOperation(apiRequest,null,probBean)) {
      throw new SDPAPIException(4002);
    }
    // Resetting the key on each call stops an earlier action's key from being reused; actions that
    // set no key of their own fail with this generic one.
    errorMsgKey = "sdp.api.internalerror";
    EntityMessages em = new EntityMessages();
    EntityOrRelationshipResponse response;
    // These two actions name the response after themselves; every other action answers as
    // "problem".
    if("notification_templates".equals(apiRequest.convenienceOperationName)||"closure_action".equals(apiRequest.convenienceOperationName)){
      response = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
    }
    else{
      response = new EntityOrRelationshipResponse("problem");
    }
    // This placeholder is named after the constant and is kept when doOperation throws, so the
    // caught messages have a response to attach to.
    EntityOrRelationshipResponse individualResp = new EntityOrRelationshipResponse(name());

    try {
      individualResp = doOperation(apiRequest,problemID,em);
      // Only a single object or an object array is copied; other data kinds are left out here.
      if(individualResp.getData()!=null){
        if(individualResp.getData() instanceof JSONObject){
          response.setData((JSONObject) individualResp.getData());
        }
        else if(individualResp.getData() instanceof JSONObject[]){
          response.setData((JSONObject[]) individualResp.getData());
        }
      }
    }
    catch (Exception e){
      if (e instanceof SDPAPIException) {
        int errorCode = ((SDPAPIException) e).getErrorCode();
        // For codes 4002, 4001 and 10007, addFailure keeps the exception's own message. Any other
        // code, or a non-API exception, is logged and reported with errorMsgKey.
        if (4002 != errorCode && 4001 != errorCode && 10007 != errorCode) {
          em.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
          logger.log(Level.SEVERE, "Error while Executing API convenience operation", e);
        }
        else {
          em.addFailure(e);
        }
      }
      else {
        em.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
        logger.log(Level.SEVERE, "Error while executing convenience operation", e);
      }
      individualResp.addMessages(em);
    }
    finally {
      // If every message on the action's response succeeded and em has entries, em's messages are
      // used; a successful pickup, for example, shows problem.pickup.success. If any message
      // failed, the action's own messages pass through, such as a failed bulk update's errors.
      if(individualResp.getMessages()!=null){
        boolean hasFailure=false;
        List<EntityMessages> msgs = individualResp.getMessages();
        for(EntityMessages msg:msgs){
          if(MessageType.SUCCESS!=msg.getFinalStatus()){
            hasFailure=true;
          }
        }
        if(!hasFailure && !em.getMessages().isEmpty()){
          response.addMessages(em);
        }
        else{
          response.addMessages(individualResp.getMessages());
        }
      }
      // A list action's ListResponse replaces the wrapper's response outright, together with its
      // own messages.
      if(individualResp instanceof ListResponse) {
        response = individualResp;
      }
    }
    return new APIResult(response);
  }

  /**
   * Validates the current bean only for the closure_action operation; for any other name it does
   * nothing.
   */
  private static void doValidationForOperation(APIRequest apiRequest) throws Exception{
    if("closure_action".equals(apiRequest.convenienceOperationName)){
      EntityValidatorUtil.getEntityValidatorInstance(apiRequest.entity).validateAndPreProcess(apiRequest.inputData.getCurrentBeanObject(),null);
    }
  }
}
