/*
 * Keeps the notification templates of Approval and Stage workflow statements in step with the
 * statements themselves. Before an add or update, addEditNotificationTemplate moves the subject,
 * content and notify_to values out of the statement bean and attaches them as
 * user_notification_template sub-requests, each of which either creates a template or edits the
 * one already linked. After a delete or update, removeNotificationTemplate deletes templates the
 * statement no longer uses and throws 4004 if a deletion fails. The type check in afterDBEvent
 * reads the old bean, while the one in beforeDBEvent reads the new bean.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * this is the listener which takes care of delete and update of notification templates
 **/
@SuppressWarnings("unchecked")
public class StatementListener implements EntityListener {
  private static final Logger LOGGER = Logger.getLogger(StatementListener.class.getName());

  String clientStatementId = null;

  public void beforeDBEvent(EntityEvent event) throws Exception {

    if (EventType.ADD.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
      String statementType = event.new_beanobj.getJSONObject("type").getString("name");
      if (Arrays.asList("Approval", "Stage").contains(statementType)) {
        StatementListener.addEditNotificationTemplate(event);
      }
    }
  }

  @Override
  public void afterDBEvent(EntityEvent event) throws Exception {
    if (EventType.DELETE.equals(event.getType()) || EventType.UPDATE.equals(event.getType())) {
      String statementType = event.old_ro_beanobj.getJSONObject("type").getString("name");
      if (Arrays.asList("Approval", "Stage").contains(statementType)) {
        StatementListener.removeNotificationTemplate(event);
      }
    }
  }

  public boolean isNotificationNeededForDeleteFailure() {
    return false;
  }

  /**
   * For Approval, one template holds the whole statement's notification; for Stage, each status
   * with override_notification set gets its own template. A null notificationContentId marks a new
   * template, which also needs module and type so it can be created.
   */
  private static void addEditNotificationTemplate(EntityEvent event) throws Exception {
    APIRequest request = event.request;

    EventType eventType = event.getType();
    StatementBean newBean = (StatementBean) event.new_beanobj;
    StatementBean oldBean = (StatementBean) event.old_ro_beanobj;
    String statementType = newBean.getType().getString("name");
    // Only an update has an existing statement id; on an add it stays null.
    Long statementId = (eventType.equals(EventType.UPDATE)) ? (oldBean.getId()) : null;

    if (statementType.equals("Approval")) {

      JSONObject inputJSON = new JSONObject();
      inputJSON.put("subject", newBean.optString("subject"));
      inputJSON.put("content", newBean.optString("content"));
      inputJSON.put("notify_to", newBean.optJSONObject("notify_to"));

      // The fields are removed after being copied, so the statement bean no longer carries the
      // notification text; that content lives only in the sub-request.
      for (String field : new String[] {"subject", "content", "notify_to"}) {
        newBean.remove(field);
      }

      Long notificationContentId = null;
      // The stored content id is reused only on an update and only if the old bean has one;
      // otherwise a fresh template is requested.
      if ((eventType.equals(EventType.UPDATE)) && oldBean.has("notification_content_id")) {
        notificationContentId = oldBean.optLong("notification_content_id");
      }

      if (notificationContentId == null) //  both add and update case
      {
        inputJSON.put("module", NotificationUtil.getNotificationModuleNameForEntityName(newBean.getJSONObject("module").getString("name")))
            .put("type", WorkflowUtil.getNotificationTemplateType(statementType));
      }

      addNotificationContentSubRequest(event.request, statementId, inputJSON, notificationContentId);
    } else if (statementType.equals("Stage")) {
      JSONArray statuses = newBean.optJSONArray("statuses");

      // Statuses whose override_notification is false or absent get no sub-request and keep their
      // fields.
      for (int statusIndex = 0; statusIndex < statuses.length(); statusIndex++) {
        JSONObject statusNew = statuses.getJSONObject(statusIndex);

        Long statusId = statusNew.getLong("id");
        Boolean overrideNotification = statusNew.optBoolean("override_notification");
        if (overrideNotification) {
          JSONObject inputJSON = new JSONObject();
          inputJSON.put("subject", statusNew.getString("subject"));
          inputJSON.put("content", statusNew.getString("content"));
          inputJSON.put("notify_to", statusNew.optJSONObject("notify_to"));

          statusNew.remove("subject");
          statusNew.remove("content");
          statusNew.remove("notify_to");

          Long notificationContentId = null;

          if (eventType.equals(EventType.UPDATE)) {
            JSONArray statusesOld = oldBean.optJSONArray("statuses");
            JSONObject statusOld = null;

            // Finds the old copy of this status by id. Example: if new status 7 matches an old
            // status 7 that overrode with content id 42, template 42 is edited; if old status 7
            // did not override or is absent, a new template typed for status 7 is added.
            for (int oldStatusIndex = 0; oldStatusIndex < statusesOld.length(); oldStatusIndex++) {
              if (statusesOld.getJSONObject(oldStatusIndex).getLong("id") == statusId) {
                statusOld = statusesOld.getJSONObject(oldStatusIndex);
                break;
              }
            }

            if (statusOld != null && statusOld.optBoolean("override_notification")) {
              if (statusOld.has("notification_content_id")) {
                notificationContentId = statusOld.getLong("notification_content_id");
              }
            }

          }

          if (notificationContentId == null) //  both add and update case
          {
            inputJSON.put("module", NotificationUtil.getNotificationModuleNameForEntityName(newBean.getJSONObject("module").getString("name")))
                .put("type", WorkflowUtil.getNotificationTemplateType(statementType, statusId));
          }

          addNotificationContentSubRequest(request, statementId, inputJSON, notificationContentId);
        }
      }
    }
  }


  /**
   * Wraps inputJSON as input for the user_notification_template entity, keyed by
   * notificationContentId, and adds it as a sub-request on the statement's notification_template
   * field. The operation is forced to ADD only when the id is null; otherwise the operation set by
   * addSubRequest stands.
   */
  private static void addNotificationContentSubRequest(APIRequest request, Long statementId, JSONObject inputJSON, Long notificationContentId)
      throws Exception {
    InputData inputDataNot = new InputData(inputJSON, Entity.getByName("user_notification_template"), notificationContentId);

    Field fieldNotif = EntityFields.getFieldByName(Entity.getByName("statement"), "notification_template");

    APIRequest subrequest = request.addSubRequest(fieldNotif, inputDataNot, true);
    if (notificationContentId == null) {
      subrequest.operation = EntityOperation.ADD;
    }
  }

  /**
   * Turns an array of objects into an array of their id values, for example [{"id":3},{"id":5}]
   * into [3,5]; every element must be an object with a numeric id.
   */
  private static JSONArray getObjectArrayAsIdArray(JSONArray ids) {
    JSONArray objects = new JSONArray();
    for (int r = 0; r < ids.length(); r++) {
      objects.put(ids.getJSONObject(r).getLong("id"));
    }
    return objects;
  }

  /**
   * An Approval update deletes nothing here; its template is handled only by the sub-request added
   * before the save.
   */
  private static void removeNotificationTemplate(EntityEvent event) throws Exception {
    EventType eventType = event.getType();
    StatementBean oldBean = (StatementBean) event.old_ro_beanobj;
    StatementBean newBean = (StatementBean) event.new_beanobj;
    String statementType = oldBean.getType().getString("name");

    if (eventType.equals(EventType.DELETE) && "Approval".equals(statementType)) {
      Long notificationContentId = null;

      if (oldBean.has("notification_content_id")) {
        notificationContentId = oldBean.optLong("notification_content_id");
      }

      if (notificationContentId != null) {
        APIResult result = NotificationUtil.deleteNotificationTemplate(notificationContentId);

        // A FAILED result is logged and turned into error 4004, so the caller sees the deletion
        // failure.
        if (result.er.getFinalStatus() == MessageType.FAILED) {
          LOGGER.log(Level.SEVERE, "Error while deleting notification content: " + notificationContentId);
          throw new SDPAPIException("sdp.admin.workflow.statement.deletenotificationcontenterror", 4004);
        }
      }

    } else if ("Stage".equals(statementType)) {
      if (eventType.equals(EventType.DELETE)) {
        JSONArray statusesOld = oldBean.optJSONArray("statuses");

        // On a stage delete, each status that overrode its notification has its template deleted;
        // getLong requires each such status to carry notification_content_id.
        for (int oldStatusIndex = 0; oldStatusIndex < statusesOld.length(); oldStatusIndex++) {
          Boolean oldOverrideNotification = statusesOld.getJSONObject(oldStatusIndex).optBoolean("override_notification");
          if (oldOverrideNotification) {
            Long notificationId = statusesOld.getJSONObject(oldStatusIndex).getLong("notification_content_id");
            if (notificationId != null) {
              APIResult result = NotificationUtil.deleteNotificationTemplate(notificationId);

              if (result.er.getFinalStatus() == MessageType.FAILED) {
                LOGGER.log(Level.SEVERE, "Error while deleting notification content: " + notificationId);
                throw new SDPAPIException("sdp.admin.workflow.statement.deletenotificationcontenterror", 4004);
              }
            }
          }
        }
      } else if (eventType.equals(EventType.UPDATE)) {
        JSONArray statusesOld = oldBean.optJSONArray("statuses");
        JSONArray statusesNew = newBean.optJSONArray("statuses");

        // A template is deleted only when no new status with the same id still overrides. Example:
        // if old statuses 1 and 2 both override, and new status 1 still overrides while new status
        // 2 does not, only the template of status 2 is deleted.
        for (int oldStatusIndex = 0; oldStatusIndex < statusesOld.length(); oldStatusIndex++) {
          Long oldStatusId = statusesOld.getJSONObject(oldStatusIndex).getLong("id");

          Boolean oldOverrideNotification = statusesOld.getJSONObject(oldStatusIndex).optBoolean("override_notification");

          if (oldOverrideNotification) {
            boolean toBeDeleted = true;

            // The loop ends as soon as a match that keeps the template is found.
            for (int newStatusIndex = 0; newStatusIndex < statusesNew.length() && toBeDeleted; newStatusIndex++) {
              Long newStatusId = statusesNew.getJSONObject(newStatusIndex).getLong("id");
              Boolean newOverrideNotification = statusesNew.getJSONObject(newStatusIndex).optBoolean("override_notification");

              if (newStatusId.equals(oldStatusId) && newOverrideNotification) {
                toBeDeleted = false;
              }
            }

            if (toBeDeleted) {
              Long notificationId = statusesOld.getJSONObject(oldStatusIndex).getLong("notification_content_id");

              if (notificationId != null) {
                APIResult result = NotificationUtil.deleteNotificationTemplate(notificationId);

                if (result.er.getFinalStatus() == MessageType.FAILED) {
                  LOGGER.log(Level.SEVERE, "Error while deleting notification content: " + notificationId);
                  throw new SDPAPIException("sdp.admin.workflow.statement.deletenotificationcontenterror", 4004);
                }
              }
            }
          }
        }
      }
    }
  }

}
