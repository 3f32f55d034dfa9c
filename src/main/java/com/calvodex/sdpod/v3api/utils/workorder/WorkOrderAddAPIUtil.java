/*
 * Sets up and carries through the creation of a new request (work order) sent through the API.
 * setAddRequestPreDefaultValues fills the WorkOrder bean with defaults and derived values.
 * invokeAddRequestDOHandling runs business rules, priority, SLA, assignment and status handling on
 * the request's DataObject. invokePostDBHandlingForAdd then sends notifications, runs workflows
 * and approvals, and builds history through handleHistoryForAdd. A WorkOrderTransientObject
 * carries flags between these steps: the timer-stopped flag set during DataObject handling is read
 * when the history rows are written.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;

public class WorkOrderAddAPIUtil extends WorkOrderAPIUtil
{
  private static Logger logger = Logger.getLogger(WorkOrderAddAPIUtil.class.getName());
  /**
   * Cached singleton; getInstance is synchronized, so only one thread creates it.
   */
  private static WorkOrderAddAPIUtil woAddAPIUtil = null;
  /**
   * Static and assigned in the constructor. This is the only constructor, so any subclass built by
   * getInstance also runs it and sets woUtil.
   */
  private static WorkOrderUtil woUtil = null;

  protected WorkOrderAddAPIUtil() throws Exception {
    woUtil = WorkOrderUtil.getInstance();
  }

  /**
   * Returns the cached instance, creating it on first call. The cast throws ClassCastException if
   * the configured class is not a WorkOrderAddAPIUtil.
   */
  public static synchronized WorkOrderAddAPIUtil getInstance()
    throws Exception
  {
    if (woAddAPIUtil == null) {
      // The edition's class named WORKORDERADDAPI_UTIL, else this one.
      woAddAPIUtil = (WorkOrderAddAPIUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERADDAPI_UTIL", null);
    }
    // Falls back to this class when the lookup yields null.
    if (woAddAPIUtil == null) {
      woAddAPIUtil = new WorkOrderAddAPIUtil();
    }
    return woAddAPIUtil;
  }

  /**
   * Applies defaults in a fixed order because later steps read earlier results. The template comes
   * first, then the requester, then the site and department derived from them, then the
   * service-request fields derived from the template.
   */
  public void setAddRequestPreDefaultValues(WorkOrder woBean) throws Exception {
    // With no template given, the default template is used, unless it is disabled; then the add
    // fails with error 4012 on "template".
    if (woBean.getTemplateID() == null) {
      if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
        throw new SDPAPIException(4012, "template");
      }
      Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
      woBean.setTemplateID(defaultTemplateId);
    }

    Long templateSite = getTemplateSite(woBean.getTemplateID());

    // A requester cannot file for someone else: the requester becomes the logged-in user, and a
    // missing mode defaults to the "Web Form" mode.
    Boolean isRequester = Boolean.valueOf(ServiceDeskUtil.getInstance().getUserType().equals("Requester"));

    if (isRequester.booleanValue()) {
      woBean.setRequesterID(APIContext.getLoggedInUserId());
      if (woBean.getModeID() == null) {
        woBean.setModeID((Long)SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().modeDefinition(), "Web Form"));
      }
    }
    // The client's site is kept only for non-requesters who sent "site". For example, a requester
    // who sends any site, or a technician who sends none, gets the template's site, or the
    // requester's site if the template has none.
    if ((!woBean.has("site")) || (isRequester.booleanValue())) {
      if (templateSite != null) {
        woBean.setSiteID(templateSite);
      }
      else {
        assignRequesterSite(woBean);
      }
    }

    woBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woBean.getRequesterID()));
    woBean.setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate(woBean.getTemplateID()));

    // The service category is the catalog template's parent service; non-catalog templates leave
    // it unset.
    if (ServiceCatalogUtil.getInstance().isCatalogTemplate(woBean.getTemplateID())) {
      Long serviceId = ServiceTemplateUtil.getInstance().getParentService(woBean.getTemplateID());
      woBean.setServiceCategoryID(serviceId);
    }

    // Created time defaults to now unless the client supplied created_time.
    if (!woBean.isUserGivenField("created_time")) {
      woBean.setCreatedTime(System.currentTimeMillis());
    }

    // Any client-supplied due-by and first-response due-by times are dropped from the bean.
    woBean.remove("due_by_time");
    woBean.remove("first_response_due_by_time");
  }

  /**
   * The request takes its requester's site.
   */
  protected void assignRequesterSite(WorkOrder woBean) throws Exception {
    Long requesterSite = ServiceDeskUtil.getInstance().getUserSite(woBean.getRequesterID());
    // A site of -1 from getUserSite is stored as null, so the request gets no site.
    requesterSite = requesterSite.equals(Long.valueOf(-1L)) ? null : requesterSite;
    woBean.setSiteID(requesterSite);
  }

  public void invokeAddRequestDOHandling(APIRequest apiRequest, WorkOrder woBean, DataObject woDO) throws Exception {
    WorkOrderTransientObject woTransObj = getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

    // Addresses are de-duplicated and joined with commas into EMAIL_CC. For example, a, b, a
    // becomes "a,b".
    if (woBean.has("email_ids_to_notify")) {
      JSONArray emailIds = woBean.getEmailIdsToNotify();
      String emailIdsString = removeDuplicatesAndGetString(emailIds, ",");
      woDO.set("WorkOrderStates", "EMAIL_CC", emailIdsString);
    }

    super.handleNullValuesInDO(apiRequest, woDO);

    // Resource answers are stored only for service requests that include "resources".
    if ((woBean.getIsServiceRequest().booleanValue()) && (woBean.has("resources"))) {
      String[] resourcesInfo = getResourceInfo(woBean, true, woBean.getTemplateID());

      ServiceCatalogUtil.getInstance().addWorkOrderResourcesInfo(woDO, resourcesInfo);
    }

    super.updateCloseAccepted(woDO);

    // Adds a WorkOrder_Threaded row whose THD_WOID and WORKORDERID are both the new request's id.
    Row woThdRow = new Row("WorkOrder_Threaded");
    woThdRow.set("THD_WOID", woDO.getFirstValue("WorkOrder", "WORKORDERID"));
    woThdRow.set("WORKORDERID", woDO.getFirstValue("WorkOrder", "WORKORDERID"));
    woDO.addRow(woThdRow);

    super.addUDFRowIfNotAvail(woBean, woDO);
    super.setPrimaryCIForRequest(woBean, woDO);

    // The status is captured before business rules run, so handleStatusChange can fall back to it
    // if the rule-set status cannot be applied.
    Long statusIdBeforeUpdate = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");

    super.applyBusinessRule(apiRequest, woBean, woDO, EventType.ADD);

    woUtil.applyPriorityMatrix(woDO);
    // The template id is re-read from the DataObject because business rules may have changed it.
    // Template defaults are applied only when they did not, so rule changes are not overwritten.
    Long newTemplateID = (Long)woDO.getFirstValue("WorkOrder", "TEMPLATEID");
    if (!woTransObj.getIsTemplateChangedInBR().booleanValue()) {
      woUtil.applyRequestDefaultValues(woDO, newTemplateID.toString());
    }
    // The SLA is looked up after the priority matrix and template defaults have settled the
    // DataObject.
    woUtil.getSLAID(woDO);

    super.handleTechnicianAssignment(woDO, woTransObj, EntityOperation.ADD);
    super.invokeTechAutoAssign(null, woDO, woTransObj, EventType.ADD);

    // Runs after rules and technician assignment, on whatever status they left.
    handleStatusChange(woDO, statusIdBeforeUpdate);

    if ((woBean.getIsServiceRequest().booleanValue()) && (woBean.getReferEntityID("editor") != null)) {
      Long newStatus = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
      if (HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
        woDO.set("WorkOrderStates", "EDITING_STATUS", Integer.valueOf(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val()));

        Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Onhold");
        WorkOrderUtil.getInstance().requestHoldOperation(woDO, "hold", null, statusId.toString());
        woTransObj.setIsTimerStoppedBySystem(true);
      }
      else
      {
        woDO.set("WorkOrderStates", "EDITING_STATUS", Integer.valueOf(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val()));
      }
    }
    super.handleOnHoldScheduler(woDO.getFirstValue("WorkOrder", "WORKORDERID"), woDO, null, apiRequest.userId, woTransObj, EventType.ADD);

    super.processDescriptionContent(woDO, woTransObj, EventType.ADD);
  }

  /**
   * Checks a non-pending status against the closability rules. If the request can close, the
   * resolve or complete times are set. If it cannot, the status reverts to oldStatus and those
   * times are zeroed. In all cases, a clock-stopping status other than Resolved puts the request
   * on hold.
   */
  private void handleStatusChange(DataObject woDO, Long oldStatus) throws Exception
  {
    Long newStatus = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");

    if (!HdServiceDeskUtil.getInstance().getIsPending(newStatus)) {
      ArrayList toFillFields = new ArrayList();
      // checkClosability decides whether the request may take a non-pending status at creation.
      Boolean canClose = woUtil.checkClosability(null, toFillFields, woDO);
      if (canClose.booleanValue()) {
        Long currentTime = Long.valueOf(System.currentTimeMillis());
        // Resolved sets only RESOLVEDTIME. Any other closable non-pending status also sets
        // COMPLETEDTIME, with zero time spent.
        if (newStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
          woDO.set("WorkOrder", "RESOLVEDTIME", currentTime);

          String agingDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays", "RequestAgingConfiguration");

          // An auto-close time is set only when AgingDays is configured and not "0". For example,
          // "3" gives 3 days, 0 hours and 0 minutes from now, computed for the request's site. A
          // non-numeric value makes new Long throw NumberFormatException, which propagates.
          if ((agingDays != null) && (!agingDays.equals("0"))) {
            HashMap escalateHashMap = new HashMap();
            escalateHashMap.put("escAfterDays", new Long(agingDays));
            escalateHashMap.put("escAfterHrs", new Long(0L));
            escalateHashMap.put("escAfterMins", new Long(0L));

            Long siteId = (Long)woDO.getFirstValue("WorkOrder", "SITEID");
            Long ctime = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, Long.valueOf(System.currentTimeMillis()), siteId, Boolean.valueOf(false));

            woDO.set("WorkOrder", "AUTOCLOSETIME", ctime);
          }
        }
        else {
          woDO.set("WorkOrder", "COMPLETEDTIME", currentTime);
          woDO.set("WorkOrder", "RESOLVEDTIME", currentTime);
          woDO.set("WorkOrder", "TIMESPENTONREQ", new Long(0L));
        }

      }
      else
      {
        woDO.set("WorkOrderStates", "STATUSID", oldStatus);
        woDO.set("WorkOrder", "COMPLETEDTIME", new Long(0L));
        woDO.set("WorkOrder", "RESOLVEDTIME", new Long(0L));
        woDO.set("WorkOrder", "TIMESPENTONREQ", new Long(0L));
      }
    }
    // The status is re-read because the branch above may have reverted it.
    Long statusId = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
    if ((HdServiceDeskUtil.getInstance().getStatusStopClock(new Long(statusId.longValue()))) && (!statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))))
      WorkOrderUtil.getInstance().requestHoldOperation(null, woDO, "hold", null, statusId.toString());
  }

  /**
   * Runs follow-up work for the created request in order: history, description attachment,
   * notifications, post workflows, auto actions, status or CMDB handling, approvals, and then task
   * and leave handling.
   */
  public void invokePostDBHandlingForAdd(WorkOrder woBean, DataObject woDO, EntityEvent event)
    throws Exception
  {
    WorkOrderTransientObject woTransObj = super.getWOTransientObjFromEntityEvent(event);

    super.handleHistory(woTransObj);
    moveDescriptionAsAttachment(woDO, event, woTransObj);

    // When a technician is assigned, both the technician and the requester are notified of the
    // assignment.
    if (woBean.getTechnicianID() != null) {
      woUtil.notifyOnRequest(woBean.getId(), woBean.getTechnicianID(), "Technician", woDO);

      woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequestAssignReqrNotify", woDO);
    }
    if (woBean.getReferEntityID("group") != null) {
      // A failure in group notification is logged and swallowed, so the remaining notifications
      // and steps still run. Failure to write the error log is caught separately for the same
      // reason.
      try {
        QueueUtil.getInstance().checkAndSendQNotification(woBean.getId());
      }
      catch (Exception ex) {
        String msg = "Exception while trying to send notification to group members, when a new request is added to the group.";
        logSevereMessage(this, msg);
        ex.printStackTrace();
        try {
          HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
        }
        catch (Exception se) {
          logSevereMessage(this, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.");
          se.printStackTrace();
        }
      }
    }
    woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "RequesterAck", woDO);
    // The on-behalf-of user also gets the requester acknowledgement.
    if (woBean.getReferEntityID("on_behalf_of") != null) {
      woUtil.notifyOnRequest(woBean.getId(), woBean.getReferEntityID("on_behalf_of"), "RequesterAck", woDO);
    }

    woUtil.notifyOnRequest(woBean.getId(), woBean.getRequesterID(), "EmailCCUsers_NewRequest", woDO);
    woUtil.notifyOnRequest(woBean.getId(), null, "TechIntimation", woDO);

    woTransObj.getWorkFlow().executeAllPostWorkFlows();
    woUtil.invokeAutoActionExecutor(woDO, null, woBean.getId(), "Add", null);

    // Non-pending requests get status-related notifications. Pending ones instead update the CMDB
    // and, when an editor is set, send waiting IMs to the editor and to the requester.
    if (!HdServiceDeskUtil.getInstance().getIsPending(woBean.getStatusID())) {
      super.processStatusRelatedNotifications(woDO, woBean, event);
    }
    else {
      WorkOrderUtil.getInstance().updateCMDB("CreateRequest", woDO);
      if (woBean.getReferEntityID("editor") != null) {
        DataObject woDoForNotification = WorkOrderUtil.getInstance().getRequestNotificationDO(woBean.getId(), null, null);
        NotificationUtil.getInstance().sendIMNotification(woDoForNotification, woBean.getReferEntityID("editor"), "Auto_IM_RequestWaiting_Editor");
        NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester");
      }
    }

    // Approvals are raised only for service requests.
    if (woBean.getIsServiceRequest().booleanValue()) {
      sendApproval(woDO, woTransObj);
    }
    super.handleRoboPwdReset(event, woBean, null);

    super.handleTaskOperations(woBean.getId(), woBean, event, woTransObj);

    super.handleTechOnLeave(event, woBean, null, woDO);
  }

  /**
   * Builds, but does not save, the history rows for a new request. Chat-originated requests
   * (REQ_CHAT_TYPE above 0) are logged as CHAT_CREATE instead of CREATE, at the request's created
   * time, by the API user.
   */
  public DataObject handleHistoryForAdd(DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception
  {
    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();

    Object woID = woDO.getFirstValue("WorkOrder", "WORKORDERID");

    String operation = "CREATE";
    Integer chatRequest = (Integer)woDO.getFirstValue("WorkOrderStates", "REQ_CHAT_TYPE");

    if (chatRequest.intValue() > 0) {
      operation = "CHAT_CREATE";
    }
    Long createdTime = (Long)woDO.getFirstValue("WorkOrder", "CREATEDTIME");

    Row historyRow = super.createWOHistoryRow(woID, APIContext.getAPIRequest().userId, operation, createdTime, null);
    historyDO.addRow(historyRow);

    // An on-behalf-of row is written with the OBO user as actor and the current time.
    if (woDO.getFirstValue("WorkOrder", "OBOID") != null) {
      Long oboID = (Long)woDO.getFirstValue("WorkOrder", "OBOID");

      operation = "ONBEHALFOF";
      historyDO.addRow(super.createWOHistoryRow(woID, oboID, operation, System.currentTimeMillis(), null));
    }

    // When technician auto-assign chose the technician, a TECHAUTOASSIGN diff row is attached to
    // the creation row through its HISTORYID.
    if (woTransObj.getIsTechAssignedByTAA().booleanValue()) {
      historyDO.addRow(super.createWOHistoryDiffRow(historyRow.get("HISTORYID"), "TECHAUTOASSIGN", null, "YES"));
    }

    if (((Boolean)woDO.getFirstValue("WorkOrderStates", "ISFCR")).booleanValue()) {
      operation = "FCR";
      String description = "FCR MARKED";
      historyDO.addRow(super.createWOHistoryRow(woID, APIContext.getAPIRequest().userId, operation, System.currentTimeMillis(), description));
    }

    // Workflow history rows take the request id and a time 1 ms before creation. For example,
    // created at 5000, they get 4999, so they precede the CREATE row in time.
    DataObject workFlowHistoryDO = woTransObj.getRequestEntityData().getHistoryDO();
    if ((workFlowHistoryDO != null) && (!workFlowHistoryDO.isEmpty())) {
      workFlowHistoryDO.set("WorkOrderHistory", "WORKORDERID", woID);

      workFlowHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", Long.valueOf(createdTime.longValue() - 1L));

      historyDO.append(workFlowHistoryDO);
    }

    if (woTransObj.getIsTimerStoppedBySystem().booleanValue()) {
      historyDO.addRow(super.createWOHistoryRow(woID, ServiceDeskUtil.getInstance().getSystemUser(), "STOPTIMER", System.currentTimeMillis(), "System, Onhold"));
    }

    return historyDO;
  }

  /**
   * Fills assets with the CIs of the on-behalf-of user, or of the requester when there is none. It
   * applies only when canSetAsset allows it, and only if at least one CI is found.
   */
  private void setAssetDefaultValue(WorkOrder woBean) throws Exception {
    if (WorkOrderUtil.getInstance().canSetAsset())
    {
      LinkedHashMap<Long, String> userCIs = new LinkedHashMap();
      if (woBean.getOBOUserId() != null)
        userCIs = HdCMDBUtil.getInstance().getAssetCIsByUser(woBean.getOBOUserId());
      else {
        userCIs = HdCMDBUtil.getInstance().getAssetCIsByUser(woBean.getRequesterID());
      }
      if ((userCIs != null) && (userCIs.size() > 0)) {
        JSONArray assets = getAssetJsonFromMap(userCIs);
        woBean.setAssets(assets);
      }
    }
  }

  /**
   * Turns each id-to-name entry into a ciforrequest bean with id and name, following the map's
   * iteration order. A LinkedHashMap keeps insertion order. A null map gives an empty array.
   */
  private JSONArray getAssetJsonFromMap(HashMap map) throws Exception {
    JSONArray array = new JSONArray();
    if (map != null) {
      Iterator<Long> mapIterator = map.keySet().iterator();
      while (mapIterator.hasNext()) {
        Long id = mapIterator.next();
        EntityBeanObject jsonObj = EntityBeanObject.getNewBeanObject(Entity.getByName("ciforrequest"));
        jsonObj.put("id", id);
        jsonObj.put("name", map.get(id));
        array.put(jsonObj);
      }
    }
    return array;
  }

  /**
   * Gathers the approvers: the listed users plus the users that the org roles resolve to for the
   * requester. It passes them as an array, or null when there are none, then stops the request's
   * timer.
   */
  private void sendApproval(DataObject woDO, WorkOrderTransientObject woTransientObject) throws Exception
  {
    ArrayList<String> approversList = woTransientObject.getApproveUserList();
    ArrayList orgRolesList = woTransientObject.getOrgRoleList();
    String[] servApprovers = null;
    Long requesterId = (Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
    Long woId = (Long)woDO.getFirstValue("WorkOrder", "WORKORDERID");

    if (orgRolesList.size() > 0) {
      HashMap roleUsers = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(orgRolesList, requesterId);
      approversList.addAll(roleUsers.values());
    }
    if ((approversList != null) && (approversList.size() > 0)) {
      servApprovers = new String[approversList.size()];
      for (int i = 0; i < approversList.size(); i++) {
        try {
          servApprovers[i] = approversList.get(i);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    ApprovalUtil.getInstance().addServiceApproval(woDO, servApprovers);

    WorkOrderUtil.getInstance().stopTimer(woId);
  }

  /**
   * Runs only when the flag is set and a full description exists. The full text is moved into an
   * attachment, and the description row keeps a copy trimmed by getUnHTMLTrimmedString to the
   * configured description size. An existing row is updated; otherwise one is added.
   */
  private void moveDescriptionAsAttachment(DataObject woDO, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception
  {
    if (woTransObj.getMoveDescriptionAsAttachment().booleanValue()) {
      String fullDescription = woTransObj.getFullDescription();
      if (fullDescription != null) {
        woUtil.moveRequestDescriptionAsAttachment(fullDescription, woDO);
        int descSizeLimit = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
        if (woDO.containsTable("WorkOrderToDescription")) {
          Row descRow = woDO.getFirstRow("WorkOrderToDescription");
          descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(fullDescription, descSizeLimit));
          woDO.updateRow(descRow);
        } else {
          Row descRow = new Row("WorkOrderToDescription");
          descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(fullDescription, descSizeLimit));
          woDO.addRow(descRow);
        }
        ResourcesUtil.getInstance().update(woDO);
      }
    }
  }
}
