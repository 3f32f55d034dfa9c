/*
 * Runs a record's workflow from its stored position or its current stage, walking connectors and
 * executing approval, notification and field-update statements until it reaches an end node, a
 * statement with no next connector, a status loop or an error. It then stores the statement it
 * stopped on, and the approval level id when that statement is an Approval. One shared instance
 * serves all callers. Runs for the same record are serialized by locking on an interned
 * "<module>_<id>" string. A read-only walk predicts the status a record's next stage move would
 * set. A backward search lists the stages that lead to approval statements.
 */
package com.calvodex.workflow.builder;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-run state apart from the lock-key map, so all run data lives in method locals and
 * the beans passed in.
 */
public class WorkflowProcessor {

    private final Logger logger = Logger.getLogger(WorkflowProcessor.class.getName());

    // lock objects keyed by "<module>_<entity id>" so one entity's workflow runs at a time
    private final Map syncObjectMap = new ConcurrentHashMap();

    /**
     * Built once, eagerly, when the class loads; the private constructor means getInstance always
     * returns this same object.
     */
    private static WorkflowProcessor wfProc = null;

    static {
        wfProc = new WorkflowProcessor();
    }

    public static WorkflowProcessor getInstance() {
        return wfProc;
    }

    private WorkflowProcessor() {

    }

    /**
     * Hook after a record is saved. Runs the workflow only when the record has one and the save
     * was not issued by the walk itself. Stage or workflow changes force a restart from the stage
     * statement, and a status change or an ADD triggers the status mail. Example: an update whose
     * differingValues holds only "status" calls exectuteStatements(bean, false, true).
     */
    public void handleWFPostActivities(APIRequest apiRequest, EntityBeanObject bean, Map differingValues) throws Exception {
        // optLong yields a number whenever the "workflow" object is present, so wfId is null only
        // when the bean's "workflow" is null or absent; the id itself is used only for that test.
        Long wfId = !bean.isNull("workflow") ? bean.optJSONObject("workflow").optLong("id") : null;
        if (wfId != null) {
                logger.log(Level.INFO, "handleWFPostActivities(), module id:" + bean.getId());
                // Updates made by exectuteStatements carry fromWorkflow=true, and skipping them
                // here stops a workflow update from starting a second, nested walk.
                if (apiRequest.getTransientValue("fromWorkflow") == null) {
                    boolean isStageOrWorkflowModified = (differingValues != null && (differingValues.containsKey("stage") || differingValues.containsKey("workflow")));
                    boolean isStatusUpdated = (differingValues != null && differingValues.containsKey("status")) || (EntityOperation.ADD == apiRequest.operation);
                    getInstance().exectuteStatements(bean, isStageOrWorkflowModified, isStatusUpdated);
                }
        }
    }

    /**
     * Every caller for the same key gets the same canonical String as its lock object, whether or
     * not the map entry is present.
     */
    private Object getSyncObject(String key) {
        // The map entry is removed in exectuteStatements's finally block. The lock identity comes
        // from intern(), so that removal does not change which object a later caller locks on.
        syncObjectMap.putIfAbsent(key, key.intern());
        return key.intern();
    }

    /**
     * Same as the four-argument form, with the status mail not marked as workflow-triggered.
     */
    public EntityBeanObject exectuteStatements(EntityBeanObject moduleBean, boolean resetWorkflowExecutioin, boolean statusUpdated) throws Exception {
        return exectuteStatements(moduleBean, resetWorkflowExecutioin, statusUpdated, false);
    }

    /**
     * As above; isWfTriggeredStatusNotification tells the module's mail of the record's status
     * (sent first when statusUpdated) that a workflow set that status.
     */
    public EntityBeanObject exectuteStatements(EntityBeanObject moduleBean, boolean resetWorkflowExecutioin, boolean statusUpdated, boolean isWfTriggeredStatusNotification) throws Exception {
        // existingStatementId and approvalId start as null and are passed into the DB lookup; when
        // that lookup returns a map, its "stmt" and "approval" entries replace them.
        StatementBean currentStatementBean = null;
        StatementBean statementToBeExecuted = null;
        Long existingStatementId = null;
        Long approvalId = null;
        Long entityId = moduleBean.getId();
        String moduleName = moduleBean.getEntityOrRelationName();
        ModuleWFProcessor modulewfProcessor = ModuleWFProcessor.getModuleProcessorInstance(moduleName);
        // Used only to flag the request as updatedViaWorkflow and to attach failure messages; both
        // uses check it for null first.
        APIRequest apirequest = APIContext.getAPIRequest(); //can be null outside an API request
        // Under an MSP license the thread-local account is set from the record's account before
        // any lookups. A bean without an "account" object throws here, before any lock is taken.
        if (ServiceDeskUtil.isMSPLicense()) {
            MSPFactory.getAccountUtil().setThreadLocalAccount(moduleBean.getJSONObject("account").getLong("id"));
        }
        // A record without a workflow is returned untouched and takes no lock.
        if (!moduleBean.isNull("workflow")) {
            // Example: module name M and entity id 42 give the key "M_42". Concurrent calls for
            // that record wait for one another, while other records run in parallel.
            String syncObjectKey = moduleName + "_" + entityId;
            synchronized (getSyncObject(syncObjectKey)) {
                try {
                    logger.log(Level.INFO, "exectuteStatements(), module id:" + moduleBean.getId(), " resetWorkflowExecutioin:" + resetWorkflowExecutioin + " statusUpdated:" + statusUpdated);
                    // Status ids already seen in this run. A stage update that lands on a status
                    // already in this set ends the walk, so two stages that set each other's
                    // status cannot cycle forever.
                    HashSet<Long> visited = new HashSet();
                    boolean loopDetected = false;
                    // These two reads sit outside the inner try, so a record missing "stage" makes
                    // the exception propagate to the caller instead of being recorded in history;
                    // the finally still removes the key.
                    Long wfId = moduleBean.getJSONObject("workflow").getLong("id");
                    Long stageId = moduleBean.getJSONObject("stage").getLong("id");

                    try {
                        String parentEntityName = moduleBean.getEntityOrRelationName();

                        WorkflowDataProvider dataProvider = WorkflowDataProvider.getInstance();
                        // Loads the record's stored statement and approval level id, that is,
                        // where a previous run stopped.
                        Map<String, Long> moduleWFDetails = modulewfProcessor.getCurrentStatementAndApprovalIdFromDB(entityId, existingStatementId, approvalId);
                        if (moduleWFDetails != null) {
                            existingStatementId = moduleWFDetails.get("stmt");
                            approvalId = moduleWFDetails.get("approval");
                        }

                        // Within an API request this reuses the copy cached by getWorkflowBean, so
                        // repeated runs in one request share one workflow object.
                        WorkflowBean workflow = getWorkflowBean(wfId);

                        List<StatementBean> statements = WorkflowUtil.getStatements(workflow);

                        // With no stored position the walk must start from the stage statement;
                        // otherwise, unless a restart was asked for, it resumes from the stored
                        // statement.
                        if (existingStatementId == null) {
                            resetWorkflowExecutioin = true;
                        } else if (!resetWorkflowExecutioin) {
                            currentStatementBean = WorkflowUtil.findCurrentStatement(existingStatementId, statements);
                        }

                        // A status change while parked on a non-Stage statement, for example an
                        // Approval, also restarts from the stage statement, so the new status's
                        // branch is taken.
                        if (!resetWorkflowExecutioin && statusUpdated && !currentStatementBean.getType().getString("name").equals("Stage")) {
                            resetWorkflowExecutioin = true;
                        }

                        // Picks the first statement whose stage_id matches the record's stage.
                        // optLong gives 0 for a missing stage_id and the long is boxed for equals,
                        // so values are compared, not references. If nothing matches,
                        // currentStatementBean keeps its earlier value, which is null when there
                        // was no stored statement.
                        if (resetWorkflowExecutioin) {
                            for (StatementBean statement : statements) {
                                if (stageId.equals(statement.optLong("stage_id"))) {
                                    currentStatementBean = statement;
                                    break;
                                }
                            }
                        }

                        // With no starting statement the walk is skipped, and the stored position
                        // is cleared further down.
                        if (currentStatementBean != null) {
                            // Sends the mail for the record's current status, using the
                            // statement's override for that status when one exists. Seeding
                            // visited with this status lets a later stage that resets it be caught
                            // as a loop.
                            if (statusUpdated) {
                                Long statusId = moduleBean.getJSONObject("status").getLong("id");
                                visited.add(statusId);
                                boolean isStatusNotif = true;

                                executeNotificationStatement(moduleBean,
                                        getNotificationDetailsForStatus(statusId, currentStatementBean, modulewfProcessor),
                                        modulewfProcessor,
                                        isStatusNotif,
                                        null,
                                        isWfTriggeredStatusNotification);
                            }

                            // The next connector is chosen from the current statement, the
                            // record's fields and the current approval level id.
                            ConnectorBean nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, approvalId);
                            // Each pass executes one target statement and then advances. Breaking
                            // on an end node leaves currentStatementBean on the last real
                            // statement, and that statement is what gets stored.
                            while (nextConn != null) {
                                statementToBeExecuted = WorkflowUtil.findCurrentStatement(nextConn.getTargetStatement().getId(), statements);
                                if (WorkflowUtil.isEndNode(statementToBeExecuted)) {
                                    break;
                                }

                                // Once the walk moves past an Approval, its level id no longer
                                // applies, so it is dropped before the next connector is chosen
                                // and before storage.
                                if(currentStatementBean.getType().getString("name").equals("Approval")){
                                    approvalId = null;
                                }

                                // Returns a map whose "operation" selects the case, with "id" for
                                // a notification template or "bean" for the update body. A null
                                // result executes nothing, but the walk still advances to this
                                // statement.
                                HashMap toExecute = dataProvider.getStatementToExecute(statementToBeExecuted, nextConn, moduleBean);
                                if (toExecute != null) {
                                    String operation = (String) toExecute.get("operation");
                                    switch (operation) {
                                        // The new approval level id is kept. If the walk stops on
                                        // this approval, that id is stored with it and used by
                                        // later connector lookups.
                                        case "ADD_APPROVAL":
                                            approvalId = sendApprovalNotification(moduleBean, statementToBeExecuted);
                                            break;
                                        case "NOTIFY":
                                            JSONObject notificationContent = NotificationUtil.getNotificationTemplateDetails((Long) toExecute.get("id"));
                                            executeNotificationStatement(moduleBean, notificationContent, modulewfProcessor, false, statementToBeExecuted.getString("name"), false);
                                            break;
                                        case "PUT":
                                            // fromWorkflow=true on this update makes
                                            // handleWFPostActivities skip it, so the update cannot
                                            // re-enter the walk.
                                            EntityBeanObject bean = (EntityBeanObject) toExecute.get("bean");
                                            HashMap transientValue = new HashMap();
                                            transientValue.put("fromWorkflow", true); // NO I18N
                                            // Only a Stage statement that moves to a higher stage
                                            // id, when no status update has yet been handled in
                                            // this run, calls afterStatusUpdate. It then advances
                                            // stageId and sets statusUpdated, so later stage moves
                                            // in the same run skip this block. Example: stageId 2,
                                            // next stage 3 with status 9 gives
                                            // afterStatusUpdate(record, 9), after which stageId is
                                            // 3.
                                            if (statementToBeExecuted.getType().getString("name").equals("Stage")) {
                                                Long nextStageStatus = bean.getJSONObject("status").getLong("id");
                                                Long nextStageId = bean.getJSONObject("stage").getLong("id");
                                                if (stageId < nextStageId) {
                                                    if (!statusUpdated) {
                                                        modulewfProcessor.afterStatusUpdate(moduleBean, nextStageStatus);
                                                        stageId = nextStageId;
                                                        statusUpdated = true;
                                                    }
                                                }
                                            }
                                            // The update runs as the system user, not as the
                                            // requesting user.
                                            APIRequest apireq = SDPAPIUtil.invokeUpdateAPI(parentEntityName, entityId, null, bean,
                                                    ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, false, transientValue, false);
                                            // A failed update throws an SDPAPIException built from
                                            // its first message. The outer catch turns that into a
                                            // history entry naming this statement.
                                            if (apireq.er.getFinalStatus() == MessageType.FAILED) {
                                                getandThrowErrorMessageFromAPIResult(apireq);
                                            }
                                            // Merges the saved record back, so the following
                                            // connector conditions and updates see the new field
                                            // values.
                                            moduleBean.merge(apireq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject(moduleBean.getEntityOrRelationName()));
                                            // After a stage change, the new status's mail is sent
                                            // and marked as workflow-triggered.
                                            if (statementToBeExecuted.getType().getString("name").equals("Stage")) {
                                                Long statusId = moduleBean.getJSONObject("status").getLong("id");
                                                boolean isStatusNotif = true;

                                                executeNotificationStatement(moduleBean,
                                                        getNotificationDetailsForStatus(statusId, statementToBeExecuted, modulewfProcessor),
                                                        modulewfProcessor,
                                                        isStatusNotif,
                                                        null,
                                                        true);

                                                // Example: visited is {5}, one stage sets 7 and is
                                                // added, and a later stage sets 5 again, which is
                                                // detected here. This break only leaves the switch,
                                                // so loopDetected carries the stop to the check
                                                // after the next connector is computed.
                                                if (visited.contains(statusId)) {
                                                    loopDetected = true;
                                                    logger.log(Level.INFO, "exectuteStatements(), module id:" + moduleBean.getId(), " loopDetected:" + loopDetected + " visited:" + visited);
                                                    break;
                                                }
                                                visited.add(statusId);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Advancing before the loop check means a looping stage still
                                // becomes the stored position.
                                currentStatementBean = statementToBeExecuted;
                                nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, approvalId);
                                if (loopDetected) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "exectuteStatements()- Exception while executing workflow");
                        e.printStackTrace();
                        // A history entry is written only once a target statement has been chosen;
                        // errors before that are just logged. A non-null exception message is used
                        // as the cause. Otherwise, for an API exception, the error code is added
                        // when it is non-zero.
                        if (statementToBeExecuted != null) {
                            String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{statementToBeExecuted.getString("name"), statementToBeExecuted.getType().getString("name")});
                            if (e.getMessage() != null) {
                                historyMessage += " " + SDPAPIUtil.getI18NString("workflow.execution.fail.cause", new String[]{e.getMessage()});
                            } else if (e instanceof SDPAPIException) {
                                SDPAPIException apiEx = (SDPAPIException) e;
                                if (apiEx.getErrorCode() != 0) {
                                    historyMessage += " " + SDPAPIUtil.getI18NString("workflow.execution.fail.errorcode", new Integer[]{apiEx.getErrorCode()});
                                }
                                if (apiEx.getMessage() != null) {
                                    historyMessage += " " + SDPAPIUtil.getI18NString("workflow.execution.fail.cause", new String[]{apiEx.getMessage()});
                                }
                                if (apiEx.getInputField() != null) {
                                    historyMessage += " " + SDPAPIUtil.getI18NString("workflow.execution.fail.field", new String[]{apiEx.getInputField()});
                                }
                            }
                            modulewfProcessor.handleHistoryOnFailure(entityId,historyMessage );
                            // Inside an API request, the same failure text is also returned to the
                            // caller as an INFO message.
                            if (apirequest != null) {
                                EntityMessages messages = new EntityMessages();
                                messages.addLocalizedMesasge(MessageType.INFO, historyMessage);
                                apirequest.er.addMessages(messages);
                            }
                        }
                    }
                    
                    // An approval level id is stored only while the walk rests on an Approval
                    // statement.
                    if(approvalId != null && (currentStatementBean == null || !currentStatementBean.getType().getString("name").equals("Approval"))){
                        approvalId = null;
                    }
                    
                    // The position is written only when the statement differs from the stored one.
                    // In that case the request is also flagged so callers can tell that the
                    // workflow changed the record.
                    if (currentStatementBean != null && !currentStatementBean.getId().equals(existingStatementId)) {
                        if (apirequest != null) {
                            apirequest.setTransientValue("updatedViaWorkflow", true);
                        }
                        modulewfProcessor.updateCurrentStatementAndApprovalId(entityId, currentStatementBean.getId(), approvalId);
                    }

                    // No starting statement was found, but an old position exists, so the stored
                    // statement is cleared.
                    if (currentStatementBean == null && existingStatementId != null) {
                        modulewfProcessor.updateCurrentStatementAndApprovalId(entityId, null, approvalId);
                    }
                } finally {
                    // Runs however the walk ended. The lock object itself is the interned key, so
                    // this only drops the map entry.
                    syncObjectMap.remove(syncObjectKey);
                }
            }
        }

        // The same bean that was passed in, with the results of every executed update merged into
        // it.
        return moduleBean;
    }

    /**
     * Inside an API request the first clone is cached under the transient key "wfBean" and
     * returned on later calls, whatever wfId is passed. Outside a request, each call returns a
     * fresh clone.
     */
    private WorkflowBean getWorkflowBean(Long wfId) throws Exception {
        WorkflowBean workflow = null;
        if (APIContext.getAPIRequest() != null) {
            APIRequest request = APIContext.getAPIRequest();
            if (request.getTransientValue("wfBean") == null) {
                workflow = (WorkflowBean) WorkflowUtil.getWorkflow(wfId).clone();
                request.setTransientValue("wfBean", workflow);
                return workflow;
            } else {
                return (WorkflowBean) request.getTransientValue("wfBean");
            }
        }

        return (WorkflowBean) WorkflowUtil.getWorkflow(wfId).clone();
    }

    /**
     * Sends a notification to its resolved recipients. A user-defined notification that finds no
     * recipient with an email, or that throws, leaves a failure entry in the record's history.
     * Status notifications (isStatusNotification true) in those cases are only logged, and errors
     * are never rethrown.
     */
    public void executeNotificationStatement(EntityBeanObject moduleBean, JSONObject notificationContent, ModuleWFProcessor modulewfProcessor, boolean isStatusNotification, String statementName, boolean isWfTriggeredStatusNotification) throws Exception {
        Long parentId = moduleBean.getId();
        try {
            logger.log(Level.INFO, "executeNotificationStatement(), module id:" + moduleBean.getId(), " isStatusNotification:" + isStatusNotification);
            List<Long> users = null;
            List<String> emails = null;
            // getUsersToSendMail returns a map with both keys only when at least one email was
            // found, so "users" is null when nobody can be mailed. It throws when "notify_to" is
            // missing, which lands in the catch below.
            Map<String, List> userData = getUsersToSendMail(moduleBean, notificationContent, statementName, "Notification");
            users = userData.get("user_ids");
            emails = userData.get("emails");

            if (users != null && users.size() > 0) {
                logger.log(Level.INFO, "executeNotificationStatement(), module id:" + moduleBean.getId(), " users:" + users);
                modulewfProcessor.sendMail(moduleBean, notificationContent, users, emails, isStatusNotification, isWfTriggeredStatusNotification);
            } else if (!isStatusNotification) {
                String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{statementName, "Notification"});
                historyMessage += " " + SDPAPIUtil.getI18NString("workflow.execution.fail.cause", new String[]{SDPAPIUtil.getI18NString("workflow.notification.failure.noemail")});
                ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName()).handleHistoryOnFailure(parentId, historyMessage);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while executing notification statement", ex);
            if (!isStatusNotification) {
                String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{statementName, "Notification"});
                historyMessage += " " + SDPAPIUtil.getI18NString("workflow.execution.fail.cause", new String[]{SDPAPIUtil.getI18NString("workflow.notification.failure.exception")});
                ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName()).handleHistoryOnFailure(parentId, historyMessage);
            }
        }
    }

    /**
     * Uses the statement's own subject, content and notify_to for this status when its entry has
     * override_notification set; otherwise the module's default mail for the status.
     */
    private JSONObject getNotificationDetailsForStatus(Long statusId, StatementBean statementBean, ModuleWFProcessor moduleprocessor) throws Exception {
        JSONArray statuses = statementBean.optJSONArray("statuses");
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject status = statuses.getJSONObject(i);
            // getLong returns a primitive, so statusId is unboxed and the ids are compared by
            // value.
            if (status.getLong("id") == statusId && status.getBoolean("override_notification")) {
                JSONObject notifContent = new JSONObject();
                notifContent.put("subject", status.getString("subject"));
                notifContent.put("content", status.getString("content"));
                notifContent.put("notify_to", status.opt("notify_to"));
                return notifContent;
            }
        }
        return moduleprocessor.getDefaultStatusNotificationDetails(statusId);
    }

    /**
     * Resolves recipients from the "notify_to" object: each xpath is evaluated against the record,
     * then the fixed "users" list is added. Users are de-duplicated by id and must have an email.
     * Example: entries {id 1, a@x}, {id 2, no email} and {id 1, a@x} give user_ids [1], emails
     * [a@x], and one history entry naming user 2. When no email is found, the returned map is
     * empty.
     */
    private Map getUsersToSendMail(EntityBeanObject moduleBean, JSONObject notificationContent, String stmtName, String stmtType) throws Exception {
        if (!notificationContent.has("notify_to")) {
            // Without "notify_to" there is nothing to resolve. This bare exception is caught by
            // executeNotificationStatement, but from sendApprovalNotification it reaches the
            // walk's catch block.
            throw new Exception();
        }
        ModuleWFProcessor modulewfProcessor = ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName());
        Map userData = new HashMap();
        JSONArray xpaths = notificationContent.optJSONObject("notify_to").optJSONArray("xpaths");
        List<Long> userIds = new ArrayList();
        List<String> emailIds = new ArrayList();
        HashSet<String> usersWithNoEmail = new HashSet<>();
        for (int index = 0; index < xpaths.length(); index++) {
            String xpath = xpaths.getJSONObject(index).optString("xpath");

            // The "<module>.cabs" xpath needs the CAB members loaded onto the record before it can
            // be evaluated, so they are fetched and put under "cabs".
            String cabXpath = moduleBean.getEntityOrRelationName() + ".cabs";
            if (cabXpath.equals(xpath)) {
                moduleBean.put("cabs", modulewfProcessor.getCABMembers(moduleBean.getId()));
            }

            // validating change Account and CAB in case of MSP
            if (ServiceDeskUtil.isMSPLicense() && xpath.startsWith("cabs")) {
                XPathEvaluator.XPathItem[] xpathItems = XPathEvaluator.parseXPath(xpath);
                Long cabID = new Long(xpathItems[0].searchCriteria.optString("value")); //NO I18N
                Long chgAccountID = moduleBean.getJSONObject("account").getLong("id"); //NO I18N
                if (!MSPFactory.getMSPDeskUtil().validateChangeAccountAndCAB(chgAccountID, cabID)) {
                    continue;
                }
            }
            // An xpath that fails to evaluate is logged and skipped, and the remaining xpaths are
            // still processed.
            try {
                JSONArray users = modulewfProcessor.evaluateXPath(moduleBean, xpath);
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    String email = user.optString("email_id");
                    // Only ids already accepted are checked. A user without an email is never
                    // added to userIds, so each later sighting re-checks that user, and the set
                    // keeps the name only once.
                    if (!userIds.contains(user.getLong("id"))) {
                        if (email != null && !("".equals(email))) {
                            userIds.add(user.getLong("id"));
                            emailIds.add(email);
                        } else {
                            usersWithNoEmail.add(user.optString("name"));
                        }
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while evaluating xpath {0}", xpath);
                //ignore exception
            }
        }

        // Users listed directly in notify_to go through the same id and email checks as the xpath
        // results.
        JSONArray escUsers = notificationContent.optJSONObject("notify_to").optJSONArray("users");
        if (escUsers != null) {
            for (int userIndex = 0; userIndex < escUsers.length(); userIndex++) {
                JSONObject user = escUsers.getJSONObject(userIndex);
                String email = user.optString("email_id");
                if (!userIds.contains(user.getLong("id"))) {
                    if (email != null && !("".equals(email))) {
                        userIds.add(user.getLong("id"));
                        emailIds.add(email);
                    } else {
                        usersWithNoEmail.add(user.optString("name"));
                    }
                }
            }
        }

        // Both lists are published together, so callers can treat a non-empty map as meaning at
        // least one mailable user.
        if (!emailIds.isEmpty()) {
            userData.put("user_ids", userIds);
            userData.put("emails", emailIds);
        }
        // Users without an email do not stop the mail to the others; they are reported in one
        // history entry that joins their names with commas.
        if (usersWithNoEmail.size() > 0) {
            logger.log(Level.INFO, "getUsersToSendMail(), No email Ids for users " + usersWithNoEmail);
            String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{stmtName, stmtType});
            historyMessage += " " + SDPAPIUtil.getI18NString("workflow.execution.fail.cause", new String[]{SDPAPIUtil.getI18NString("sdp.admin.workflow.comments.notification.failure.noemail", new String[]{StringUtils.join(usersWithNoEmail, ",")})});
            ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName()).handleHistoryOnFailure(moduleBean.getId(), historyMessage);
        }

        return userData;
    }

    /**
     * Adds an approval level to the record's current stage, with every resolved recipient as an
     * approver and the rule type copied from the statement's approval rule. If recipients exist
     * and the module sends automatic mails, it then mails them. Returns the new level's id.
     */
    public Long sendApprovalNotification(EntityBeanObject parentBean, EntityBeanObject statement) throws Exception {
        Long approvalLevelId = null;
        String parentEntityName = parentBean.getEntityOrRelationName();
        Map users = getUsersToSendMail(parentBean, statement, statement.getString("name"), "Approval");
        logger.log(Level.INFO, "sendApprovalNotification(), module id:" + parentBean.getId());
        String entityPath = Entity.getByName(parentEntityName).getPath();

        // add approval with the mapped approvers
        JSONArray approvals = new JSONArray();
        // The map holds both keys or none, so a non-empty map guarantees "user_ids" is present.
        // With no recipients, the level is still added with an empty approvals array.
        if (users != null && users.size() > 0) {
            List<Long> userIds = (List) users.get("user_ids");
            for (Long userId : userIds) {
                JSONObject approval = new JSONObject();
                approval.put("approver", new JSONObject().put("id", userId));
                approvals.put(approval);
            }
        }

        JSONObject inputJSON = new JSONObject();
        inputJSON.put("name", SDPAPIUtil.getI18NString("change.mla.level.name.createdfrom.workflow", new String[]{statement.getString("name")}));
        JSONObject rule = new JSONObject();
        rule.put("type", "percent"); // NO I18N
        EntityBeanObject approvalRule = SDPAPIUtil.getEntityBeanObject("approval_rule", statement.getJSONObject("approval_rule").optLong("id"));
        String apprRuleType = approvalRule.getString("type");
        rule.put("value", apprRuleType);
        inputJSON.put("rule", rule);
        inputJSON.put("approvals", approvals);

        // The level is posted under the record's own path, "<entity path>/<record
        // id>/approval_levels/".
        String url = entityPath + "/" + parentBean.getId() + "/" + "approval_levels" + "/";
        inputJSON.put("stage", parentBean.getJSONObject("stage").getLong("id")); // NO I18N
        APIRequest apiResult = SDPAPIUtil.invokeAddAPI("approval_level", url, inputJSON,
                ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, false, null, false);

        // A failed add throws before the result is read, so the caller never receives an id for a
        // level that was not created.
        if (apiResult.er.getFinalStatus() == MessageType.FAILED) {
            getandThrowErrorMessageFromAPIResult(apiResult);
        }

        JSONObject resultJson = apiResult.result.getResultJSON(EntityOperation.ADD);
        approvalLevelId = resultJson.getJSONObject("approval_level").getLong("id");
        boolean automaticMailEnabled = ModuleWFProcessor.getModuleProcessorInstance(parentBean.getEntityOrRelationName()).sendAutomaticRecoMailOrNot();
        // Mail uses the statement's subject and content. They are passed under the
        // "workflowApproval" transient so the get_notification_content call builds the mail from
        // them, attachments are added, and send_notification is invoked with fromWorkflow set.
        if (automaticMailEnabled && users != null && users.size() > 0) {
            try {
                Map<String, String> notificationContent = new HashMap();
                notificationContent.put("SUBJECT", statement.getString("subject")); // NO I18N
                notificationContent.put("DESCRIPTION", statement.getString("content")); // NO I18N
                HashMap<String, Map> notificationTransientValue = new HashMap();
                notificationTransientValue.put("workflowApproval", notificationContent);  //NO I18N

                String notifyUrl = entityPath + "/" + parentBean.getId() + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";

                NavigationInfo notifyNavInfo = SDPAPIUtil.getNavigationInfo(notifyUrl);

                JSONObject input = new JSONObject();
                APIRequest getNotificationApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET, null,
                        notifyNavInfo, "get_notification_content", Boolean.TRUE, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.TRUE, notificationTransientValue);
                JSONObject notificationInputData = getNotificationApiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray attachments = ModuleWFProcessor.getModuleProcessorInstance(parentBean.getEntityOrRelationName()).getAttachmentsForNotification(parentBean, "approval");
                notificationInputData.getJSONObject("notification").put("attachments", attachments);
                input.put("approval", notificationInputData);
                HashMap transientValue = new HashMap();
                transientValue.put("fromWorkflow", true); // NO I18N
                SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.UPDATE, input, notifyNavInfo, "send_notification", Boolean.FALSE, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.FALSE, transientValue);
            } catch (Exception e) {
                logger.log(Level.INFO, "sendApprovalNotification(), Exception while sending approval mail");
                e.printStackTrace();
                String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{statement.getString("name"), "Approval"});
                historyMessage += " " + SDPAPIUtil.getI18NString("workflow.execution.fail.cause", new String[]{SDPAPIUtil.getI18NString("workflow.notification.failure.exception")});
                ModuleWFProcessor.getModuleProcessorInstance(parentBean.getEntityOrRelationName()).handleHistoryOnFailure(parentBean.getId(), historyMessage);
            }
        }
        return approvalLevelId;
    }

    /**
     * Always throws, because the finally block raises the exception in every case. It uses the
     * first message of the first entity message, giving its error code and "message field" text.
     * If that message is missing, empty or has an unparsable code, error code 0 and the generic
     * "operation failed" text are used.
     */
    private void getandThrowErrorMessageFromAPIResult(APIRequest apireq) throws SDPAPIException {
        int errorCode = 0;
        String msg = SDPAPIUtil.getI18NString("common.operation.failed");
        try {
            List<EntityMessages> messages = apireq.er.getMessages();
            if (messages != null && messages.get(0) != null) {
                EntityMessages em = messages.get(0);
                List<Message> msgList = em.getMessages();
                if (msgList != null && msgList.get(0) != null) {
                    Message message = msgList.get(0);
                    errorCode = Integer.valueOf(message.getErrorCode());
                    msg = message.getMessageJSON().optString("message") + " " + message.getMessageJSON().optString("field");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            throw new SDPAPIException(errorCode, msg);
        }

    }

    /**
     * Walks the workflow from the record's stage statement without executing anything, and returns
     * the status the next forward Stage move would set. Non-stage updates are merged into
     * moduleBean, so later conditions see them and the caller's bean is changed. The walk stops at
     * an end node, an approval or the first Stage update. A Stage move to a lower or equal stage
     * id returns null. Errors are logged and whatever was found is returned.
     */
    public Long closureRuleCheck(String moduleName, Long entityId, EntityBeanObject moduleBean) throws Exception {
        Long nextStatus = null;
        StatementBean currentStatementBean = null;
        StatementBean statementToBeExecuted = null;
        Long wfId = moduleBean.getJSONObject("workflow").getLong("id");
        Long stageId = moduleBean.getJSONObject("stage").getLong("id");

        try {
            WorkflowDataProvider dataProvider = WorkflowDataProvider.getInstance();
            
            WorkflowBean workflow = getWorkflowBean(wfId);

            List<StatementBean> statements = WorkflowUtil.getStatements(workflow);

            for (StatementBean statement : statements) {
                if (stageId.equals(statement.optLong("stage_id"))) {
                    currentStatementBean = statement;
                    break;
                }
            }
                    
            // The approval id is always null here, so connectors are chosen as if no approval
            // level were pending.
            ConnectorBean nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, null);
            
            while (nextConn != null) {
                statementToBeExecuted = WorkflowUtil.findCurrentStatement(nextConn.getTargetStatement().getId(), statements);
                if (WorkflowUtil.isEndNode(statementToBeExecuted)) {
                    break;
                }

                HashMap toExecute = dataProvider.getStatementToExecute(statementToBeExecuted, nextConn, moduleBean);
                if (toExecute != null) {
                    String operation = (String) toExecute.get("operation");
                    if (operation.equals("ADD_APPROVAL")) {
                        break;
                    } else if (operation.equals("PUT")) {
                        if (statementToBeExecuted.getType().getString("name").equals("Stage")) {
                            EntityBeanObject bean = (EntityBeanObject) toExecute.get("bean");
                            if (stageId < bean.getJSONObject("stage").getLong("id")) {
                                nextStatus = bean.getJSONObject("status").getLong("id");
                            }
                            break;
                        }
                        EntityBeanObject bean = (EntityBeanObject) toExecute.get("bean");
                        moduleBean.merge(bean);
                    }

                }

                currentStatementBean = statementToBeExecuted;
                
                nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, null);

            }
            
        } catch (Exception e) {
            
                logger.log(Level.INFO, "closureRuleCheck()- Exception while executing closureRuleCheck");
                e.printStackTrace();
            
        }
        
        return nextStatus;
    }

    // returns Array of Stage ids which have approval statements leading to it.
    public JSONArray getStagesWithApprovals(Long workflowId) throws Exception {
        JSONArray stagesWithApproval = null;
        if (workflowId != null) {
            // Reads a fresh clone rather than using getWorkflowBean, so the "visited" marks below
            // are placed on a copy made for this call alone.
            WorkflowBean workflow = (WorkflowBean) WorkflowUtil.getWorkflow(workflowId).clone();

            List<StatementBean> statements = WorkflowUtil.getStatements(workflow);
            stagesWithApproval = new JSONArray();

            for (StatementBean statement : statements) {
                // The "visited" mark is shared by this loop and the recursive search, so each
                // statement is expanded at most once and a stage reachable from two approvals is
                // listed only once.
                if (statement.getType().getString("name").equals("Approval")
                        && !statement.optBoolean("visited")) {
                    statement.put("visited", true);
                    findStagesLeadingToStatement(statement, statements, stagesWithApproval);
                }
            }
        }
        
        return stagesWithApproval;
    }
    
    /**
     * Searches backward from a statement through its predecessors. It stops at each Stage
     * statement, adding that stage's id, and recurses through every other type. Example: Stage(id
     * 3) to Condition to Approval reaches the Condition, recurses, and then adds 3. Errors are
     * logged and rethrown.
     */
    private void findStagesLeadingToStatement(StatementBean statement, List<StatementBean> allStatements, JSONArray stages) throws Exception{
             try {
                    logger.log(Level.INFO, "findStagesLeadingToStatement()-checking for approval statement "+statement.getId());
                    List<StatementBean> prevStmts = WorkflowUtil.getPrevStatements(statement, allStatements);
                    if (prevStmts != null) {
                        for (StatementBean prevStmt : prevStmts){
                            // Marking a statement before the recursive call stops cycles in the
                            // workflow graph from recursing forever.
                            if(!prevStmt.optBoolean("visited")) {
                                prevStmt.put("visited", true);
                                if (prevStmt.getType().getString("name").equals("Stage")) {
                                        logger.log(Level.INFO, "findStagesLeadingToStatement()-stage found "+prevStmt.getLong("stage_id"));
                                        stages.put(prevStmt.getLong("stage_id"));
                                } else {
                                        findStagesLeadingToStatement(prevStmt, allStatements, stages);
                                }
                            }
                        }    
                    }
            } catch (Exception e) {

                    logger.log(Level.INFO, "findStagesLeadingToStatement()- Exception while executing findStagesLeadingToStatement");
                    e.printStackTrace();
                    throw e;
            }
    }
}
