/*
 * Runs Zia AI predictions for requests. Category and template predictions are made from a
 * request's subject and content, and a separate reopen prediction is made on a reply.
 * setRequestAIFields builds an AIWorkOrder from the entity and, for each action name, calls
 * doCategorization or doTemplatePrediction. Each of those calls doQuery against the module's
 * active model, checks the returned id against known categories or templates, and leaves it in the
 * entity's predicted value, which setRequestAIFields then copies into the category or template
 * field. getAllPredictions and getZiaPrediction drive that path and shape its output, and the
 * predicted value is the one slot every action overwrites. doZiaReopenPrediction decides from the
 * status and reopen settings whether a reply may reopen a request before querying, saving and
 * notifying.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIQueryUtil {

    /**
     * Shared instance, created lazily on the first getInstance call.
     */
    private static AIQueryUtil queryUtil = null;
    private static Logger logger = Logger.getLogger(AIQueryUtil.class.getName());

    public static AIQueryUtil getInstance() throws Exception {
        logger.entering("AIQueryUtil", "getInstance()");
        if (queryUtil == null) {
            queryUtil = new AIQueryUtil();
        }
        logger.exiting("AIQueryUtil", "getInstance()");
        return queryUtil;
    }

    /**
     * Each action runs inside its own try, so a failure in one action is logged and the remaining
     * actions still run. Action names other than categoryprediction and templateprediction are
     * ignored. Null or empty actions, or a null entity, do nothing.
     */
    public static void setRequestAIFields(List<String> aiActions, SDPAIEntity entity) {
        logger.log(Level.INFO, "inside setrequestAIFields entity");

        if (aiActions != null && !aiActions.isEmpty() && entity != null) {

            AIWorkOrder workorder = new AIWorkOrder();
            workorder.setSubject(entity.getSubject());
            workorder.setContent(entity.getContent());

            for (String action : aiActions) {
                try {
                    logger.log(Level.INFO, "action value::" + action);
                    if (action.equalsIgnoreCase("categoryprediction")) {
                        doCategorization(entity, workorder);
                        logger.log(Level.INFO, "predicted cat::" + entity.getPredictedValue());
                        String predictedValue = entity.getPredictedValue();
                        // The sentinels "NO-PREDITCION" and "unknown", and an empty string, leave
                        // the category unchanged. Any other value is parsed as a Long id, and a
                        // non-numeric value throws into the catch below.
                        if (predictedValue != null && !predictedValue.equalsIgnoreCase("NO-PREDITCION") && !predictedValue.equalsIgnoreCase("unknown")) {
                            if (!entity.getPredictedValue().isEmpty()) {
                                entity.setCategory(new Long(entity.getPredictedValue()));
                            }
                        }
                    } else if (action.equalsIgnoreCase("templateprediction")) {
                        doTemplatePrediction(entity, workorder);
                        logger.log(Level.INFO, "predicted temp::" + entity.getPredictedValue());
                        String predictedValue = entity.getPredictedValue();
                        if (predictedValue != null && !predictedValue.equalsIgnoreCase("NO-PREDITCION") && !predictedValue.equalsIgnoreCase("unknown")) {
                            if (!entity.getPredictedValue().isEmpty()) {
                                entity.setTemplate(entity.getPredictedValue());
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage());
                }
            }
        }
    }

    /**
     * Only one filter is applied, in this order of precedence: a positive duration with a type,
     * then a from/to date pair, then a from/to id pair. When none is complete, no filter is added.
     * Returns the criteria with the filter added.
     */
    public Criteria setQueryInfoToCriteria(QueryInfo info, Criteria criteria) {
        if (info.getDuration() != null && info.getDuration().intValue() > 0 && info.getDurationType() != null && !info.getDurationType().trim().isEmpty()) {
            Criteria durationCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), AIDAOUtil.getInstance().getDurationCriteria(info.getDuration(), info.getDurationType()), QueryConstants.BETWEEN);
            criteria = criteria.and(durationCriteria);
        } else if (info.getFromDate() != null && info.getToDate() != null) {
            Criteria durationCriteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), AIDAOUtil.getInstance().getDateCriteria(info.getFromDate(), info.getToDate()), QueryConstants.BETWEEN);
            criteria = criteria.and(durationCriteria);
        } else if (info.getFromId() != null && info.getToId() != null) {
            // The id pair is passed as a two-element Long array in from, to order as the BETWEEN
            // bounds on WORKORDERID.
            Criteria durationCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[]{info.getFromId(), info.getToId()}, QueryConstants.BETWEEN);
            criteria = criteria.and(durationCriteria);
        }
        return criteria;
    }

    /**
     * Fills two JSON objects. ziaPrediction holds every predicted id; ziaSuggestion holds only the
     * predictions the UI should offer because they differ from what the request already has.
     * Actions are handled in the order AIUtil.getZiaSuggestionList returns them. The working
     * fields are removed from the entity before it is returned.
     */
    public SDPAIEntity getAllPredictions(SDPAIEntity entity) throws Exception {
        logger.log(Level.INFO, "getallziapredictions started:::");
        JSONObject ziaSuggestion = new JSONObject();
        JSONObject ziaPrediction = new JSONObject();
        JSONObject tempObj = new JSONObject();
        JSONObject catObj = new JSONObject();
        String subject = entity.getSubject();
        String description = entity.getContent();
        WorkOrder woBean = (WorkOrder) entity.getWOBean().get("request");
        logger.log(Level.INFO, "temp::" + woBean.getTemplateID() + "::cat::" + woBean.getCategoryID());
        // 0L marks "nothing selected", so the compareTo calls below never receive a null template
        // or category.
        Long selectedTemplate = 0L;
        if (woBean.getTemplateID() != null) {
            selectedTemplate = woBean.getTemplateID();
        }
        Long selectedCategory = 0L;
        if (woBean.getCategoryID() != null) {
            selectedCategory = woBean.getCategoryID();
        }
        Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();
        Properties props = new Properties();
        if (subject != null) {
            props.setProperty("SUBJECT", subject);
        }
        if (description != null) {
            props.setProperty("DESCRIPTION", description);
        }
        Long templateId = null;
        Long categoryId = null;
        ArrayList allowedList = AIUtil.getZiaSuggestionList();
        for (int i = 0; i < allowedList.size(); i++) {
            String actionname = (String) allowedList.get(i);
            if (actionname.equals("templateprediction")) {
                if (ziaPrediction.has("template") == false) {
                    List actionList = new ArrayList();
                    actionList.add("templateprediction");
                    setRequestAIFields(actionList, entity);

                    if (entity.getTemplate() != null) {
                        templateId = entity.getTemplate();
                        String name = ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId);
                        tempObj = new JSONObject();
                        tempObj.put("id", templateId);
                        tempObj.put("name", name);
                        tempObj.put("iscatalog", ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId));
                        ziaPrediction.put("template", new JSONObject().put("id", templateId));
                        // A template is suggested only while the request still has the default
                        // template and the prediction differs. For example, with default 5:
                        // selected 5 and predicted 7 gives a suggestion, selected 5 and predicted
                        // 5 does not, and selected 9 never does.
                        if ((selectedTemplate.compareTo(defaultTemplate) == 0) && (selectedTemplate.compareTo(templateId) != 0)) {
                            ziaSuggestion.put("template", tempObj);
                        }
                    }
                } else {
                    // Reached when the category step earlier in the list has already run template
                    // prediction. Prediction is not repeated; the suggestion is dropped if the
                    // predicted template is the one already selected.
                    if (templateId != null && (selectedTemplate.compareTo(templateId) == 0)) {
                        logger.log(Level.INFO, "Predicted template is the selected one. Hence removed template property from prediction list");
                        ziaSuggestion.remove("template");
                    }
                }
            }//Predicted Zia Category, checking and populating to the list
            if (actionname.equals("categoryprediction")) {
                List actionList = new ArrayList();
                actionList.add("categoryprediction");
                setRequestAIFields(actionList, entity);
                if (entity.getCategory() != null) {
                    categoryId = entity.getCategory();
                    String name = (String) WorkOrderUtil.getInstance().categoryDefinition().get(categoryId);
                    catObj = new JSONObject();
                    catObj.put("id", categoryId);
                    catObj.put("name", name);
                    ziaPrediction.put("category", new JSONObject().put("id", categoryId));
                }

                // Template prediction is also run here when it is enabled but not yet done,
                // because whether the category suggestion may be shown depends on the predicted
                // template.
                boolean tempActionEnabled = allowedList.contains("templateprediction");
                if (tempActionEnabled && (ziaPrediction.has("template") == false)) {
                    actionList = new ArrayList();
                    actionList.add("templateprediction");
                    setRequestAIFields(actionList, entity);

                    if (entity.getTemplate() != null) {
                        templateId = entity.getTemplate();
                        String name = ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId);
                        tempObj = new JSONObject();
                        tempObj.put("id", templateId);
                        tempObj.put("name", name);
                        tempObj.put("iscatalog", ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId));
                        ziaPrediction.put("template", new JSONObject().put("id", templateId));
                        if ((selectedTemplate.compareTo(defaultTemplate) == 0) && (selectedTemplate.compareTo(templateId) != 0)) {
                            ziaSuggestion.put("template", tempObj);
                        }
                    }
                }
                // The category suggestion is allowed by default. Once a non-default template has
                // been predicted, AIUtil.canDoCategoryPrediction for that template decides.
                boolean canShowCategoryPrediction = true;
                if ((templateId != null) && (templateId.compareTo(defaultTemplate) != 0)) {
                    canShowCategoryPrediction = AIUtil.canDoCategoryPrediction(templateId);
                }

                if (canShowCategoryPrediction) {
                    logger.log(Level.INFO, "Predicted template does not have default category. Hence category prediction is going to show");
                    // A category is suggested only when it differs from the selected one. For
                    // example, selected 0 and predicted 12 is suggested, while selected 12 and
                    // predicted 12 is not.
                    if ((categoryId != null) && (selectedCategory.compareTo(categoryId) != 0)) {
                        ziaSuggestion.put("category", catObj);
                    } else {
                        logger.log(Level.INFO, "Predicted category is same as the selected one. Hence category is not going to show for suggestion");
                    }
                }
            }
        }
        logger.log(Level.INFO, "predicted template::" + templateId + "::predicted category::" + categoryId);
        // Removes the intermediate request bean, raw fields and predicted value, so the returned
        // entity carries the two JSON results instead.
        entity.remove("wobean");
        entity.remove("template");
        entity.remove("category");
        entity.remove("predicted_value");
        entity.setZiaPrediction(ziaPrediction);
        entity.setZiaSuggestion(ziaSuggestion);
        logger.log(Level.FINE, "return entity::" + entity);
        return entity;
    }

    /**
     * Runs the single action named by forPrediction. It then removes a predicted category that is
     * missing from the category definitions, and a predicted template that
     * checkTemplateAvailability4User reports unavailable to the user. Any exception is printed and
     * the entity is returned in whatever state it reached.
     */
    public SDPAIEntity getZiaPrediction(SDPAIEntity entity, String forPrediction) throws Exception {
        try {
            List actionList = new ArrayList();

            actionList.add(forPrediction);


            Hashtable categoryList = WorkOrderUtil.getInstance().categoryDefinition();
            if (!actionList.isEmpty()) {
                setRequestAIFields(actionList, entity);
                logger.log(Level.INFO, "suggestion added:::" + entity);

                if (entity.getCategory() != null) {
                    Long categoryID = entity.getCategory();
                    if (!categoryList.containsKey(categoryID)) {
                        entity.remove("category");
                    }
                }

                if (entity.getTemplate() != null) {
                    Long templateID = entity.getTemplate();
                    boolean tempAvailability = ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateID);
                    logger.log(Level.INFO, "temp availability::" + tempAvailability);
                    if (!tempAvailability) {
                        entity.remove("template");
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    public JSONObject getApprovalNotification(APIRequest apiRequest) throws Exception {
        JSONObject notifications = AIUtil.getZiaApprovalNotifications(apiRequest);
        logger.log(Level.FINE, "return value::" + notifications);
        return notifications;
    }

    public JSONObject getReopenNotification(APIRequest apiRequest) throws Exception {
        JSONObject notifications = AIUtil.getZiaReopenNotifications(apiRequest);
        logger.log(Level.FINE, "return value::" + notifications);
        return notifications;
    }

    public JSONObject doZiaReopenPrediction(DataObject woDO, String content) {
        return doZiaReopenPrediction(woDO, content, false, null);
    }

    /**
     * The result always contains isZiaPredicted, which becomes true only after a prediction has
     * been saved. Null or blank content skips everything and returns false.
     */
    public JSONObject doZiaReopenPrediction(DataObject woDO, String content, boolean isReplyByMail, Long sender) {
        JSONObject resultObj = new JSONObject();
        resultObj.put("isZiaPredicted", false);
        if (content != null && !content.trim().isEmpty()) {
            try {
                Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
                Long statusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                // The sender is the explicit sender if given. Otherwise it is the requester, or
                // the system user when the reply came by mail.
                Long senderID = sender != null ? sender : ((Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"));
                if (isReplyByMail) {
                    senderID = sender != null ? sender : HdServiceDeskUtil.getInstance().getSystemUser();
                }
                boolean isZiaEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction");
                boolean isNonPendingStatus = !HdServiceDeskUtil.getInstance().getIsPending(statusID);
                // Prediction is attempted only when the reopenprediction action is enabled and the
                // current status is not a pending one.
                if (isZiaEnabled && isNonPendingStatus) {
                    boolean canReopenRequest = false;
                    // For a closed request, a mail reply may reopen it unless the global option is
                    // Never. Other replies need Always, or TimePeriod within the configured age.
                    // For any other status, the requester ReOpenOption global setting decides
                    // alone.
                    if (statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
                        String globalReopen = ServiceDeskUtil.getInstance().getGlobalReqReOpenOption();
                        if (isReplyByMail) {
                            if (!globalReopen.equalsIgnoreCase("Never")) {
                                canReopenRequest = true;
                            }
                        } else {
                            if (globalReopen.equalsIgnoreCase("Always")) {
                                canReopenRequest = true;
                            } else if (globalReopen.equalsIgnoreCase("TimePeriod")) {
                                String varReOpenDays = ServiceDeskUtil.getInstance().getReOpenAgingConf();
                                Long coTime = (Long) woDO.getFirstValue("WorkOrder", "COMPLETEDTIME");
                                Long varsysTime = System.currentTimeMillis();
                                // Age in whole days since completion, truncated by integer
                                // division. For example, 2.9 days gives 2, so with a limit of 2 a
                                // request closed 2 days and 23 hours ago can still be reopened.
                                long diffTime = ((varsysTime / 1000) - (coTime / 1000)) / 60 / 60 / 24;
                                if (diffTime <= Long.valueOf(varReOpenDays)) {
                                    canReopenRequest = true;
                                }
                            }
                        }
                    } else {
                        canReopenRequest = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "ReOpenOption");
                    }
                    if (canReopenRequest) {
                        String mailcontent = MailAPI.getInstance().getCurrentMailContent(content);
                        String contentBasedReopenStatus;
                        // If extracting the current reply leaves nothing, Zia is not queried. The
                        // full content is stored instead, with the prediction "Unable to predict".
                        if (mailcontent != null && !mailcontent.trim().isEmpty()) {
                            QueryParameter qrParameter = new QueryParameter();
                            qrParameter.setActionName("reopenprediction").setQueryString(mailcontent);
                            contentBasedReopenStatus = ZiaOperationHandler.getInstance().queryData(qrParameter).getString("prediction");
                        } else {
                            logger.log(Level.INFO, "The mail content is null/empty after signature removal processing, hence zia cannot predict");
                            mailcontent = content;
                            contentBasedReopenStatus = "Unable to predict";
                        }
                        logger.log(Level.INFO, "contentbased reopen::" + contentBasedReopenStatus);
                        // The prediction is stored through AIUtil.setReopenPrediction before the
                        // result is marked. A logged-in technician is then notified with a
                        // zia_action_performed event for this request.
                        Properties ziaReopenProps = new Properties();
                        ziaReopenProps.put("module", "reopenprediction");
                        ziaReopenProps.put("workorderId", woID);
                        ziaReopenProps.put("sender", senderID);
                        ziaReopenProps.put("content", mailcontent);
                        ziaReopenProps.put("prediction", contentBasedReopenStatus);
                        AIUtil.setReopenPrediction(ziaReopenProps);
                        resultObj.put("isZiaPredicted", true);
                        resultObj.put("reopenPrediction", contentBasedReopenStatus);
                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", woID);
                        messageJson.put("module", "Request");
                        messageJson.put("action", "reopenprediction");
                        AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_performed");
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                logger.log(Level.SEVERE, "Exception occurred while doing the request reopening process via ZIA");
            }
        } else {
            logger.log(Level.INFO, "Zia reopen prediction process cannot be proceeded since the mail content is empty or null : "+content);
        }
        return resultObj;
    }

    /**
     * Returns null when the module has no active model or the query throws. Otherwise it sends the
     * subject and the HTML content converted to plain text, with the model id and the query
     * algorithm AIUtil.getAlgorithm gives for the action.
     */
    public static JSONObject doQuery(Long moduleId, AIWorkOrder workorder, String actionname) {
        JSONObject queryValue = null;
        JSONObject responseObject = null;

        ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
        if (ziaModel != null) {
            try {
                queryValue = new JSONObject();
                queryValue.put("subject", workorder.getSubject());
                queryValue.put("description", HtmlParser.getInstance().getPlainTextFromHtml(workorder.getContent()));

                QueryParameter qrParam = new QueryParameter();
                qrParam.setActionName(actionname);
                qrParam.setQueryData(queryValue);
                qrParam.setModelID(ziaModel.getModelId());
                qrParam.setAlgorithm(AIUtil.getAlgorithm("query", actionname));
                responseObject = ZiaOperationHandler.getInstance().queryData(qrParam);

            } catch (Exception ex) {
                ex.printStackTrace();
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
        return responseObject;
    }

    /**
     * The predicted value becomes the category string only when the response message is SUCCESS
     * and the id exists in the category definitions; otherwise it is null. A null response or
     * module throws here, which setRequestAIFields catches and logs. If loading the definitions
     * throws or returns null, the raw prediction is kept.
     */
    public static void doCategorization(SDPAIEntity entity, AIWorkOrder workorder) {
        AIModule aimodule = AIModuleDAO.getInstance().getModule("request", "categoryprediction");
        JSONObject responseObject = doQuery(aimodule.getId(), workorder, "categoryprediction");
        String category = null;
        Hashtable<Long, String> categories = null;

        if (responseObject.get("message").equals("SUCCESS")) {
            category = (String) responseObject.get("prediction");
            if (category != null) {
                try {
                    categories = WorkOrderUtil.getInstance().categoryDefinition();
                    if (categories != null) {
                        if (categories.containsKey(Long.valueOf(category)) == false) {
                            category = null;
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        }
        entity.setPredictedValue(category);
    }

    /**
     * Unlike categorization, nothing is queried or stored when the template module is missing.
     * Otherwise the predicted value becomes the template string only when the response is SUCCESS,
     * the id exists in the template list and AIUtil.getTemplateScope accepts it.
     */
    public static void doTemplatePrediction(SDPAIEntity entity, AIWorkOrder workorder) {
        Hashtable<Long, String> templateList = null;
        String template = null;


        AIModule aimodule = AIModuleDAO.getInstance().getModule("request", "templateprediction");
        if (aimodule != null) {
            JSONObject responseObject = doQuery(aimodule.getId(), workorder, "templateprediction");
            if (responseObject.get("message").equals("SUCCESS")) {
                template = (String) responseObject.get("prediction");

                if (template != null) {
                    try {
                        templateList = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
                        logger.log(Level.FINE, "templatelist::" + templateList);
                        // When the template list is null the first test is false, so the scope
                        // check alone decides. A non-numeric prediction throws into the catch and
                        // keeps the raw value.
                        if (templateList != null && templateList.containsKey(Long.valueOf(template)) == false) {
                            template = null;
                        } else if (AIUtil.getTemplateScope(new Long(template)) == false) {
                            template = null;
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, ex.getMessage(), ex);
                    }
                }
            }
            logger.log(Level.INFO, "predicted value ###" + template);
            entity.setPredictedValue(template);
        }

    }
}
