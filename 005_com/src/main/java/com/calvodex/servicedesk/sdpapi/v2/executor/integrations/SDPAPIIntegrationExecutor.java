/*
 * Serves the V2 REST endpoints for integration services, their actions and the execution of an
 * action. performOperation sends "execute_actions" requests to executeActionHandler without a role
 * check; every other entity needs an SD admin or organization admin and goes to
 * integrationHandler. Each handler reads the URL shape (entity, parent entity, IDs) and operation
 * from the shared apiForm, checks that the IDs exist through IntegrationUtil, saves or reads data,
 * and writes the JSON output and a localized status back into apiForm. Services named "Site24x7
 * Integration" take a separate path that syncs menus and toggles the SITE24x7 technician menu.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.integrations;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.integrations.site24x7.Site24x7API;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIIntegrationExecutor extends SDPAPIV2ModuleExecutor {

    private static Logger logger = Logger.getLogger(SDPAPIIntegrationExecutor.class.getName());

    public SDPAPIIntegrationExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {

        String entity = apiForm.getEntity();
        // Executing an action is the only path that skips the admin check below, so any user who
        // reaches this executor can run an action by its ID.
        if (entity.equals("execute_actions")) {
            executeActionHandler();
        }
        else if (!HdServiceDeskUtil.getInstance().isSDAdmin() && !MDHSettings.getInstance().isOrganizationAdmin()) {
               throw messageUtil.constructSDException("sdp.common.operation.autherror");
        } else {
            integrationHandler();
        }
        // Results travel through apiForm output and status, so the return value carries nothing.
        return null;

    }

    public String[] getDefaultFields() throws Exception {
        return new String[]{"id", "name", "description", "actions","configuration"};
    }

    @Override
    public Map getFieldTypeMap() throws Exception {

        // The id, name and description keys are put twice with the same types, so the map ends
        // with nine distinct entries.
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("name", "String");
        attributeToType.put("description", "String");
        attributeToType.put("actions", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("id", "Integer");
        attributeToType.put("name", "String");
        attributeToType.put("description", "String");
        attributeToType.put("request_configs", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("response_configs", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("isEnabled", "Boolean");
        attributeToType.put("configuration", SDPAPIFieldTypeConstants.OBJECT);
        return attributeToType;
    }

    /**
     * Check the Service ID existence in the table
     * @param serviceID
     * @throws Exception
     */
    private void checkServiceIDExistence(Long serviceID) throws Exception {

        // Throws a localized not-found error with the ID as its only message parameter, so callers
        // can stop without checking a return value.
        if (!IntegrationUtil.getInstance().hasService(serviceID)) {
            logger.log(Level.INFO, "The service with ID [{0}] does not exist in the application.", serviceID);
            List paramsList = new LinkedList();
            paramsList.add(serviceID.toString());
            throw messageUtil.constructSDException("sdp.apiv2.integrations.serviceid.notfound", paramsList);
        }
    }

    /**
     * Check the Action ID existence in the table
     * @param actionID
     * @throws Exception
     */

    private void checkActionIDExistence(Long actionID) throws Exception {

        // Same pattern as the service check, with the action ID as the single message parameter.
        if (!IntegrationUtil.getInstance().hasServiceAction(actionID)) {
            logger.log(Level.INFO, "The action with ID [{0}] does not exist in the application.", actionID);
            List paramsList = new LinkedList();
            paramsList.add(actionID.toString());
            throw messageUtil.constructSDException("sdp.apiv2.integrations.actionid.notfound", paramsList);
        }
    }

    /**
     * Checks existence before membership, so an unknown action gives "not found" rather than the
     * conflict error; the service itself is not checked here.
     */
    private void checkServiceActionAssociation (Long serviceID, Long actionID) throws Exception {

        checkActionIDExistence(actionID);

        // check service action association
        ArrayList allActionIDs = IntegrationUtil.getInstance().getAllActionIDsInAService(serviceID);
        // ArrayList.contains compares with actionID.equals, so a match needs a Long element of the
        // same value.
        if (!allActionIDs.contains(actionID)) {
            logger.log(Level.INFO, "The action with ID [{0}] does not belong to the mentioned Service with ID [{1}]", new Object[]{actionID, serviceID});
            List paramsList = new LinkedList();
            // Parameter order (action, then service) matches the {0}/{1} order in the log line
            // above and the conflict message.
            paramsList.add(actionID.toString());
            paramsList.add(serviceID.toString());
            throw messageUtil.constructSDException("sdp.apiv2.integrations.actionservice.conflict", paramsList);
        }
    }

    /**
     * Dispatches on operation and URL shape: integrations with no parent addresses services, and
     * actions under integrations addresses one service's actions. An operation outside add,
     * update, GET, GET_ALL and delete falls through every branch, producing no output, no status
     * and no error.
     */
    public void integrationHandler() throws Exception {

        logger.log(Level.FINE, "integrationHandler");
        String operation = apiForm.getOperationName();
        String entity = apiForm.getEntity();
        String parentEntity = apiForm.getParentEntity();
        String sOp = apiForm.getSophisticatedOperation();
        Long entityID = apiForm.getEntityID();
        Long parentEntityID = apiForm.getParentEntityID();

        List paramsList = new LinkedList();

        // Any sophisticated operation on this entity is rejected as an invalid URL by the final
        // else.
        if (sOp == null) {

            if ("add".equals(operation)) {

                JSONArray inputArray = apiForm.getEntityInputArray();
                JSONObject outputJson = new JSONObject();

                if (entity.equals("integrations") && parentEntity == null && entityID == null) {

                    // Only the first array element is used as the service; getJSONObject(0) throws
                    // before validation if the input array is empty.
                    JSONObject inputJson = inputArray.getJSONObject(0);

                    // Validating the parsed input JSON
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "addservice");

                    // getString throws when "name" is absent; the name match is exact and
                    // case-sensitive. A Site24x7 service with a non-empty actions array is created
                    // by the sync routine, which writes its own output and status; entityID is
                    // always null here because of the branch condition.
                    if (inputJson.getString("name").equals("Site24x7 Integration") && inputJson.has("actions") && inputJson.getJSONArray("actions").length() > 0) {
                        Site24x7API.Site24x7APIUtil.testConnectionAndSyncMenus(false, inputJson, outputJson, paramsList, apiForm, messageUtil, entityID);
                    } else {
                        // A Site24x7 service without actions is still saved normally below;
                        // isEnabled only toggles the technician menu first, using the value's
                        // string form.
                        if (inputJson.getString("name").equals("Site24x7 Integration") && inputJson.has("isEnabled")) {
                            ApplicationsUtil.getInstance().showHideMenu("SITE24x7", "SITE24X7_TECH_MENU", inputJson.get("isEnabled").toString());
                        }

                        // A null ID makes saveServiceDetails add a new service and return its ID,
                        // which is then reread so the response reflects stored data.
                        Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson, null);

                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID, true);
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.added.success", paramsList));

                        // The system log entry and the bot setup use the stored name, not the
                        // input name; "msTeams" is matched ignoring case, so "MSTEAMS" also
                        // triggers initBotCommands.
                        String serviceName = integrations.has("name")?integrations.getString("name"):null;
                        if (serviceName != null) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", serviceName + " integration is added.", " ", 2, 1);
                            if (serviceName.equalsIgnoreCase("msTeams")) {
                                    SDPBotUtil.getInstance().initBotCommands(serviceID);
                            }
                        }
                    }
                } else if (parentEntity != null && parentEntity.equals("integrations") && entity.equals("actions") && entityID == null) {
                    checkServiceIDExistence(parentEntityID);

                    // Validating the parsed input JSON
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "addaction");

                    inputArray.getJSONObject(0);

                    // The parent's stored name, not the input, decides whether the Site24x7 path
                    // is taken.
                    JSONObject serviceDetails = IntegrationUtil.getInstance().getServiceDetails(parentEntityID);
                    if(serviceDetails.getString("name").equals("Site24x7 Integration"))
                    {
                        // For Site24x7 the whole input array is wrapped as "actions" and synced,
                        // so several actions can be added at once; the other branch saves only the
                        // first element.
                        JSONObject input = new JSONObject().put("actions", inputArray);
                        Site24x7API.Site24x7APIUtil.testConnectionAndSyncMenus(false, input, outputJson, paramsList, apiForm, messageUtil, parentEntityID);
                    }
                    else {
                        JSONObject perAction = inputArray.getJSONObject(0);
                        // Passing null as the action ID adds a new action under parentEntityID.
                        Long actionID = IntegrationUtil.getInstance().saveServiceActionDetails(perAction, parentEntityID, null);

                        JSONObject integrations = IntegrationUtil.getInstance().getServiceActionDetails(actionID, true);
                        outputJson.put("actions", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.added.success", paramsList));
                    }
                } else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }

                apiForm.addOutput(outputJson);
            } else if ("update".equals(operation)) {

                JSONArray inputArray = apiForm.getEntityInputArray();
                // Read before the entity checks, so an empty input array fails here even for an
                // invalid URL.
                JSONObject inputJson = inputArray.getJSONObject(0);
                JSONObject outputJson = new JSONObject();

                if (entity.equals("integrations") && parentEntity == null) {

                    if (entityID == null) {
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    checkServiceIDExistence(entityID);

                    // Validating the parsed input JSON
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "updateservice");

                    // For Site24x7, isEnabled wins over actions: a body with both only toggles the
                    // menu. A body with neither does nothing and returns an empty output without a
                    // status.
                    if(inputJson.has("name") && (inputJson.getString("name").equals("Site24x7 Integration"))) {
                        if (inputJson.has("isEnabled")) {
                            ApplicationsUtil.getInstance().showHideMenu("SITE24x7", "SITE24X7_TECH_MENU", inputJson.get("isEnabled").toString());
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                        } else if (inputJson.has("actions")) {
                            // true marks this sync as an update of the existing service entityID,
                            // unlike the add path which passes false.
                            Site24x7API.Site24x7APIUtil.testConnectionAndSyncMenus(true, inputJson, outputJson, paramsList, apiForm, messageUtil, entityID);
                        }
                    }
                    else {
                        // Non-Site24x7 updates, including bodies without a name, overwrite the
                        // service with entityID and return it as saved.
                        Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson, entityID);

                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID, true);
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));

                        String serviceName = integrations.has("name")?integrations.getString("name"):null;
                        if (serviceName != null) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", serviceName + " integration is updated.", " ", 2, 2);
                        }
                    }
                } else if (parentEntity != null && parentEntity.equals("integrations") && entity.equals("actions")) {
                    if (entityID == null) {
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    // Ensures the action exists and belongs to this service before the update, so
                    // an action cannot be edited through another service's URL.
                    checkServiceActionAssociation(parentEntityID, entityID);

                    // Validating the parsed input JSON
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "updateaction");

                    // Both IDs are passed, so the existing action is updated in place under its
                    // parent service.
                    Long actionID = IntegrationUtil.getInstance().saveServiceActionDetails(inputJson, parentEntityID, entityID);

                    JSONObject integrations = IntegrationUtil.getInstance().getServiceActionDetails(actionID, true);
                    outputJson.put("actions", integrations);
                    paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                } else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }

                apiForm.addOutput(outputJson);
            } else if ("GET".equals(operation) || "GET_ALL".equals(operation)) {

                JSONObject outputJson = new JSONObject();

                // With an ID one service is returned; without it, all services are returned as an
                // array under the same "integrations" key.
                if (entity.equals("integrations") && parentEntity == null) {
                    if (entityID != null) {
                        checkServiceIDExistence(entityID);

                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(entityID, true);
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    } else {
                        ArrayList allServiceIDs = IntegrationUtil.getInstance().getAllServiceIDs();
                        // An empty service list is reported as a not-found error instead of an
                        // empty array, for both GET and GET_ALL.
                        if (allServiceIDs.isEmpty()) {
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            throw messageUtil.constructSDException("api.notfound", paramsList);
                        } else {
                            JSONArray integrationsArray =IntegrationUtil.getInstance().getAllServicesData(true);
                            outputJson.put("integrations", integrationsArray);
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        }
                    }
                } else if (parentEntity != null && parentEntity.equals("integrations") && entity.equals("actions")) {
                    if (entityID != null) {
                        checkServiceActionAssociation(parentEntityID, entityID);

                        JSONObject actions = IntegrationUtil.getInstance().getServiceActionDetails(entityID, true);
                        outputJson.put("actions", actions);
                        paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                    } else {
                        checkServiceIDExistence(parentEntityID);

                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(parentEntityID, true);
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    }
                } else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }

                apiForm.addOutput(outputJson);
                // The fetch status is added only after the branches, so every error thrown above
                // leaves no success status behind.
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
            } else if ("delete".equals(operation)) {

                if (entity.equals("integrations") && parentEntity == null) {
                    if (entityID == null) {
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    checkServiceIDExistence(entityID);
                    
                    // The service is read before anything is deleted, so its name is still
                    // available for the Site24x7 check and the system log afterwards.
                    JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(entityID);
                    // getString throws if the stored service has no name.
                    if(integrations.getString("name").equals("Site24x7 Integration"))
                    {
                        //deleting all menus synced from site24x7 account
                        Site24x7API.SDPMenuAPI.DELETE_ALL_MENUS.getResponse(null);
                        if(integrations.getJSONArray("actions").length() > 0)
                        {
                            IntegrationUtil.getInstance().deleteServiceAction(integrations.getJSONArray("actions").getJSONObject(0).getLong("id"));
                        }
                        Site24x7API.loadSite24x7Configuration();
                    }
                    else
                    {
                        // Other services are removed through deleteService by entityID.
                        IntegrationUtil.getInstance().deleteService(entityID);
                    }
                    paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    // Delete paths add a status but never call addOutput, so the response carries
                    // no entity data.
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));

                    String serviceName = integrations.has("name")?integrations.getString("name"):null;
                    if (serviceName != null) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", serviceName + " integration is removed.", " ", 2, 3);
                    }
                } else if (parentEntity != null && parentEntity.equals("integrations") && entity.equals("actions")) {
                    if (entityID == null) {
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    // The same existence and ownership check as for update, so only an action of
                    // the given service can be removed.
                    checkServiceActionAssociation(parentEntityID, entityID);

                    IntegrationUtil.getInstance().getAllActionIDsInAService(parentEntityID);

                    IntegrationUtil.getInstance().deleteServiceAction(entityID);
                    paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
                } else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }

            }
        } else {
            throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
        }
    }

    /**
     * Handles only /execute_actions/{id}: a parent entity or sophisticated operation is an invalid
     * URL, and a missing ID gives the ID-not-found error.
     */
    public void executeActionHandler() throws Exception {

        List paramsList = new LinkedList();

        logger.log(Level.FINE, "executeActionHandler");
        String operation = apiForm.getOperationName();
        String parentEntity = apiForm.getParentEntity();
        String sOp = apiForm.getSophisticatedOperation();
        Long entityID = apiForm.getEntityID();

        if (sOp == null && parentEntity == null) {

            if (entityID != null) {

                checkActionIDExistence(entityID);

                // The requesting technician's ID is passed as the last argument to executeAction.
                Long userID = apiForm.getTechnicianID();
                JSONObject outputJson = new JSONObject();
                JSONObject response;

                // GET runs the action with null field values; add passes the first input object as
                // field values, and other operations are rejected.
                if ("GET".equals(operation)) {

                    response = IntegrationUtil.getInstance().executeAction(entityID, null, null, null, userID);
                } else if ("add".equals(operation)) {

                    JSONArray servicesArray = apiForm.getEntityInputArray();
                    JSONObject fieldValues = servicesArray.getJSONObject(0);

                    response = IntegrationUtil.getInstance().executeAction(entityID, fieldValues, null, null, userID);
                } else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }

                // A response whose message is exactly "InternalServerErrorInSDP" is turned into a
                // generic operation error instead of being returned.
                if (response.has("message") && response.getString("message").equals("InternalServerErrorInSDP")) {
                    throw messageUtil.constructSDException("sdp.api.operation.error");
                }
                // Whatever executeAction returns is wrapped unchanged under "response" before the
                // success status is added.
                outputJson.put("response", response);
                apiForm.addOutput(outputJson);
                paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.executed.success", paramsList));
            } else {
                throw messageUtil.constructSDException("api.integ.idnotfound");
            }
        } else {
            throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
        }
    }
}
