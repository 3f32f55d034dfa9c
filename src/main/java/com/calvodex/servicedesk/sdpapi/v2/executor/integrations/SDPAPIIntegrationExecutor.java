/*
 * Handles the integrations API, where a service holds one or more actions. The entity
 * "execute_actions" runs an action for any caller. Every other entity first requires SD admin,
 * then goes to integrationHandler, which branches on the operation name and on the URL shape:
 * "integrations" alone addresses a service, and "actions" under "integrations" addresses an action
 * of that service. Each branch validates ids through the check helpers, which throw localized SD
 * exceptions, and calls IntegrationUtil to parse, save, fetch or delete. It then adds output JSON
 * and a success status to apiForm. Unmatched shapes and any sophisticated operation throw the
 * invalid-URL exception.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.integrations;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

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
    
    /**
     * Results and statuses are written into apiForm, so null is always returned.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        String entity = apiForm.getEntity();
        if (entity.equals(SDPAPIIntegrationConstants.EXECUTEACTION)) {
            executeActionHandler();
        } else {
            // The admin check runs before integrationHandler, so a non-admin gets the auth error
            // before any input is parsed.
            if (HdServiceDeskUtil.getInstance().isSDAdmin() == false) {
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            integrationHandler();
        }
        return null;
    }
    
    public String[] getDefaultFields() throws Exception {
        return new String[]{
                SDPAPIIntegrationConstants.SERVICEID,
                SDPAPIIntegrationConstants.SERVICENAME,
                SDPAPIIntegrationConstants.SERVICEDESC,
                SDPAPIIntegrationConstants.ACTIONSARRAY
        };
    }
    
    @Override
    public Map getFieldTypeMap()throws Exception{
          // ACTIONID, ACTIONNAME and ACTIONDESC have the same strings as the service constants, so
          // those puts overwrite identical keys with identical types. The map ends with six keys:
          // id, name, description, actions, request_configs and response_configs.
          Map attributeToType = new HashMap();	
          attributeToType.put(SDPAPIIntegrationConstants.SERVICEID, "Integer");
          attributeToType.put(SDPAPIIntegrationConstants.SERVICENAME, "String");
          attributeToType.put(SDPAPIIntegrationConstants.SERVICEDESC, "String");
          attributeToType.put(SDPAPIIntegrationConstants.ACTIONSARRAY, SDPAPIFieldTypeConstants.OBJECT);
          
          attributeToType.put(SDPAPIIntegrationConstants.ACTIONID, "Integer");
          attributeToType.put(SDPAPIIntegrationConstants.ACTIONNAME, "String");
          attributeToType.put(SDPAPIIntegrationConstants.ACTIONDESC, "String");
          attributeToType.put(SDPAPIIntegrationConstants.REQUESTCONFIGS, SDPAPIFieldTypeConstants.OBJECT);
          attributeToType.put(SDPAPIIntegrationConstants.RESPONSECONFIGS, SDPAPIFieldTypeConstants.OBJECT);
          return attributeToType;    
    }
    
    //Helper methods
    private void checkServiceIDExistence(Long serviceID) throws Exception {
        // On a miss the id is both logged at INFO and passed as the message parameter, so the
        // client sees which service was not found.
        if(IntegrationUtil.getInstance().hasService(serviceID)==false) {
        logger.log(Level.INFO,"The service with ID [{0}] does not exist in the application.",serviceID);
        List paramsList = new LinkedList();
        paramsList.add(serviceID.toString());
        throw messageUtil.constructSDException("sdp.apiv2.integrations.serviceid.notfound",paramsList);
        }
    }
    
    private void checkActionIDExistence(Long actionID) throws Exception {
        // Same pattern as the service check: the missing action id becomes the message parameter.
        if(IntegrationUtil.getInstance().hasServiceAction(actionID)==false) {
        logger.log(Level.INFO,"The action with ID [{0}] does not exist in the application.",actionID);
        List paramsList = new LinkedList();
        paramsList.add(actionID.toString());
        throw messageUtil.constructSDException("sdp.apiv2.integrations.actionid.notfound",paramsList);
        }
    }
    
    private void checkServiceActionAssociation(Long serviceID,Long actionID) throws Exception {
        // Action existence is checked first so an unknown action reports not-found rather than the
        // conflict message below. The service id itself is not checked here.
        checkActionIDExistence(actionID);
        ArrayList allActionIDs = IntegrationUtil.getInstance().getAllActionIDsInAService(serviceID);
        // ArrayList.contains uses equals, and Long.equals only matches another Long, so the list
        // must hold Long ids for a valid pair to pass.
        if(allActionIDs.contains(actionID)==false) {
        logger.log(Level.INFO,"The action with ID [{0}] does not belong to the mentioned Service with ID [{1}]",new Object[]{actionID,serviceID});
        List paramsList = new LinkedList();
        paramsList.add(actionID.toString());
        paramsList.add(serviceID.toString());
        throw messageUtil.constructSDException("sdp.apiv2.integrations.actionservice.conflict",paramsList);
        }
    }
    
    // Functional Methods

    /**
     * act Handles add, update, get and delete of integrations and their actions
     */
    public void integrationHandler() throws Exception {
        
        logger.log(Level.FINE,"integrationHandler");
        
        String operation = apiForm.getOperationName();
        String entity = apiForm.getEntity();
        String parentEntity = apiForm.getParentEntity();
        String sOp = apiForm.getSophisticatedOperation();
        Long entityID = apiForm.getEntityID();
        Long parentEntityID = apiForm.getParentEntityID();
        // Receives the localized label of the entity touched, which fills the placeholder in the
        // success message.
        List paramsList = new LinkedList();
        
        // Any sophisticated operation falls through to the invalid-URL exception at the bottom.
        if(sOp == null) {
            
            if("add".equals(operation)) {
                
                JSONArray inputArray = apiForm.getEntityInputArray();
                JSONObject outputJson = new JSONObject();
                
                // Adding a service requires a bare "integrations" URL with no parent and no id.
                if(entity.equals(SDPAPIIntegrationConstants.INTEGRATIONS) && parentEntity == null && entityID == null) {
                    
                    // Only the first input object is saved, although parseInputJson below is given
                    // the whole array.
                    JSONObject inputJson = inputArray.getJSONObject(0);
                    
                    /* Parse through the input JSON */
                    IntegrationUtil.getInstance().parseInputJson(inputArray,"addservice");
                    
                    /* Save the Service Details */
                    Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson,null);
                    
                    // saveServiceDetails was called with a null id to create the service; the
                    // returned id is used to reload the full stored service for the response.
                    JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID);
                    
                    outputJson.put(SDPAPIIntegrationConstants.INTEGRATIONS,integrations);
                    paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    apiForm.addOperationStatus(
                            "0",
                            messageUtil.constructMSGForm("success", "api.added.success", paramsList)
                    );
                    
                }
                else if(parentEntity!= null && parentEntity.equals(SDPAPIIntegrationConstants.INTEGRATIONS) && entity.equals(SDPAPIIntegrationConstants.ACTIONS) && entityID == null) {
                    
                    /* Check if the service id is available in the application */
                    checkServiceIDExistence(parentEntityID);
                    
                    // Order matters: the parent service must exist, then parseInputJson runs
                    // before saving, so an exception from either stops the request before anything
                    // is written.
                    IntegrationUtil.getInstance().parseInputJson(inputArray,"addaction");
                    JSONObject perAction = inputArray.getJSONObject(0);
                    // The parent id links the new action to its service, and the null third
                    // argument marks it as new, unlike the update branch.
                    Long actionID = IntegrationUtil.getInstance().saveServiceActionDetails(perAction,parentEntityID,null);
                    
                    JSONObject integrations = IntegrationUtil.getInstance().getServiceActionDetails(actionID);
                    outputJson.put(SDPAPIIntegrationConstants.ACTIONS,integrations);
                    paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                    apiForm.addOperationStatus(
                            "0",
                            messageUtil.constructMSGForm("success", "api.added.success", paramsList)
                    );
                    
                }
                else {
                    // For example, an id on an add URL, or "actions" without an "integrations"
                    // parent.
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                
                // Output is attached only after a branch has finished without throwing.
                apiForm.addOutput(outputJson);
                
            }
            else if("update".equals(operation)) { 
                
                JSONArray inputArray = apiForm.getEntityInputArray();
                // The input is read before the URL is validated, so getJSONObject(0) throws
                // JSONException on an empty array even for an invalid URL.
                JSONObject inputJson = inputArray.getJSONObject(0);
                JSONObject outputJson = new JSONObject();
                
                if(entity.equals(SDPAPIIntegrationConstants.INTEGRATIONS) && parentEntity == null) {
                    
                    // A missing id is reported before the existence check, which needs a non-null
                    // id.
                    if(entityID == null) {
                        /* Throw an error message indicating that the entity id is not found */
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    
                    /* Check if the service id is available in the application */
                    checkServiceIDExistence(entityID);
                    
                    // Sequence: id present, service exists, input parsed, then saveServiceDetails
                    // with the existing id so the service is updated in place.
                    IntegrationUtil.getInstance().parseInputJson(inputArray,"updateservice");
                    
                    /* Update Service Details */
                    Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson,entityID);
                    
                    JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID);
                    
                    outputJson.put(SDPAPIIntegrationConstants.INTEGRATIONS,integrations);
                    paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    apiForm.addOperationStatus(
                            "0",
                            messageUtil.constructMSGForm("success", "api.updated.success", paramsList)
                    );
                    
                }
                else if(parentEntity!= null && parentEntity.equals(SDPAPIIntegrationConstants.INTEGRATIONS) && entity.equals(SDPAPIIntegrationConstants.ACTIONS)) {
                    
                    if(entityID == null) {
                        /* Throw an error message indicating that the entity id is not found */
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    
                    // Covers action existence and its membership in the parent service before any
                    // parsing or saving.
                    checkServiceActionAssociation(parentEntityID,entityID);
                    
                    IntegrationUtil.getInstance().parseInputJson(inputArray,"updateaction");
                    
                    // Both ids are passed so the existing action is updated under its service; the
                    // returned id is reloaded for the response.
                    Long actionID = IntegrationUtil.getInstance().saveServiceActionDetails(inputJson,parentEntityID,entityID);
                    
                    JSONObject integrations = IntegrationUtil.getInstance().getServiceActionDetails(actionID);
                    outputJson.put(SDPAPIIntegrationConstants.ACTIONS,integrations);
                    paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                    apiForm.addOperationStatus(
                            "0",
                            messageUtil.constructMSGForm("success", "api.updated.success", paramsList)
                    );
                    
                }
                else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                
                apiForm.addOutput(outputJson);
                
            }
            else if("GET".equals(operation) || "GET_ALL".equals(operation)) {
                
                // GET and GET_ALL share this branch; which result is built depends on whether the
                // URL carries an id, not on the operation name.
                JSONObject outputJson = new JSONObject();
                
                if(entity.equals(SDPAPIIntegrationConstants.INTEGRATIONS) && parentEntity == null) {
                    if(entityID!=null) {
                        
                        /* Check if the service id is available in the application */
                        checkServiceIDExistence(entityID);
                    
                        /* Returns the complete Service data for a particular service id */
                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(entityID);
                        outputJson.put(SDPAPIIntegrationConstants.INTEGRATIONS,integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    }
                    else {
                        /* Get the available service IDs which are available, if not exists generates a message as No Services found and an error info */
                        ArrayList allServiceIDs = IntegrationUtil.getInstance().getAllServiceIDs();
                        // With no services at all, the call throws api.notfound instead of
                        // returning an empty array.
                        if(allServiceIDs.isEmpty()) {
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            throw messageUtil.constructSDException("api.notfound", paramsList);
                        }
                        
                        /* Returns a complete data JSONArray object for all the services in the application */
                        JSONArray integrationsArray = IntegrationUtil.getInstance().getAllServicesData();
                        // Every service's full data is returned as an array under the
                        // "integrations" key.
                        outputJson.put(SDPAPIIntegrationConstants.INTEGRATIONS,integrationsArray);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    }
                }
                else if(parentEntity!= null && parentEntity.equals(SDPAPIIntegrationConstants.INTEGRATIONS) && entity.equals(SDPAPIIntegrationConstants.ACTIONS)) {
                
                    if(entityID!=null) {
                        
                        // A single action is returned only if it belongs to the service in the
                        // URL.
                        checkServiceActionAssociation(parentEntityID,entityID);
                        
                        JSONObject actions = IntegrationUtil.getInstance().getServiceActionDetails(entityID);
                        
                        outputJson.put(SDPAPIIntegrationConstants.ACTIONS,actions);
                        paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                    }
                    else {
                        
                        /* Check if the service id is available in the application */
                        checkServiceIDExistence(parentEntityID);
                    
                        /* Returns the complete Service data for a particular service id */
                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(parentEntityID);
                        // Without an action id, the whole parent service is returned under
                        // "integrations", not "actions", so the response shape differs from the
                        // single-action case.
                        outputJson.put(SDPAPIIntegrationConstants.INTEGRATIONS,integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    }
                
                }
                else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                
                // The fetched success status uses the one label added by whichever sub-branch ran.
                apiForm.addOutput(outputJson);
                apiForm.addOperationStatus(
                            "0",
                            messageUtil.constructMSGForm("success", "api.fetched.success",paramsList)
                            );
                
            }
            else if("delete".equals(operation)) {
                
                if(entity.equals(SDPAPIIntegrationConstants.INTEGRATIONS) && parentEntity == null) {
                    
                    if(entityID == null) {
                        /* Throw an error message indicating that the entity id is not found */
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    
                    /* Check if the service id is available in the application */
                    checkServiceIDExistence(entityID);
                    
                    // The service is deleted only after its existence is confirmed; no output body
                    // is added for deletes.
                    IntegrationUtil.getInstance().deleteService(entityID);
                    
                    paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    apiForm.addOperationStatus(
                            "0",
                            messageUtil.constructMSGForm("success", "api.deleted.success", paramsList)
                            );
                    
                }
                else if(parentEntity!= null && parentEntity.equals(SDPAPIIntegrationConstants.INTEGRATIONS) && entity.equals(SDPAPIIntegrationConstants.ACTIONS)) {
                    
                    if(entityID == null) {
                        /* Throw an error message indicating that the entity id is not found */
                        throw messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    
                    checkServiceActionAssociation(parentEntityID,entityID);
                    
                    // The list is fetched again after the association check, so it always includes
                    // the target action and its size is at least 1.
                    ArrayList allActionIDs = IntegrationUtil.getInstance().getAllActionIDsInAService(parentEntityID);
                    
                    /* If only the current action remains, delete service and return a generic success message */
                    if(allActionIDs.size() == 1) {
                        
                        IntegrationUtil.getInstance().deleteService(parentEntityID);
                        // This message takes no parameters, so paramsList stays empty on this
                        // path.
                        apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","sdp.apiv2.integrations.lastactiondelete.success"));
                        
                    }
                    else {
                    
                        IntegrationUtil.getInstance().deleteServiceAction(entityID);
                        paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                        apiForm.addOperationStatus(
                            "0",
                            messageUtil.constructMSGForm("success", "api.deleted.success", paramsList)
                            );
                        
                    }
                    
                }
                else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                
            }
            
        }
        else {
            throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
        }
        
    }
    
    public void executeActionHandler() throws Exception {
        
        List paramsList = new LinkedList();
        logger.log(Level.FINE,"executeActionHandler");
        
        String operation = apiForm.getOperationName();
        String parentEntity = apiForm.getParentEntity();
        String sOp = apiForm.getSophisticatedOperation();
        Long entityID = apiForm.getEntityID();
        
        // Execution is allowed only on a top-level execute_actions URL without a sophisticated
        // operation.
        if(sOp == null && parentEntity == null) {
            if(entityID!=null) {
                
                // The action must exist before execution, but it is not tied to any service here.
                checkActionIDExistence(entityID);
                
                // The technician id is passed as the final executeAction argument.
                Long userID = apiForm.getTechnicianID();
                
                JSONObject outputJson = new JSONObject();
                JSONObject response;
                // GET executes with no field values. In both branches the two middle arguments are
                // null.
                if("GET".equals(operation)) {
                    response = IntegrationUtil.getInstance().executeAction(entityID,null,null,null,userID);
                }
                else if("add".equals(operation)) {
                    JSONArray servicesArray = apiForm.getEntityInputArray();
                    // For add, the first input object supplies the field values used by the
                    // executed action.
                    JSONObject fieldValues = servicesArray.getJSONObject(0);
                    response = IntegrationUtil.getInstance().executeAction(entityID,fieldValues,null,null,userID);
                }
                else {
                    throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                
                // A response whose message equals "InternalServerErrorInSDP" becomes a generic
                // operation error. getString throws JSONException if the response has no message
                // key.
                if(response.getString("message").equals("InternalServerErrorInSDP")) {
                    throw messageUtil.constructSDException("sdp.api.operation.error");
                }
                
                // The raw action response is wrapped under the "response" key.
                outputJson.put(SDPAPIIntegrationConstants.RESPONSE,response);
                apiForm.addOutput(outputJson);
                paramsList.add(IntegrationUtil.bnd.getString("common.action"));
                apiForm.addOperationStatus(
                    "0",
                    messageUtil.constructMSGForm("success", "api.executed.success", paramsList)
                    );
                
            }
            else {
                // An execute_actions URL without an action id is rejected with its own message.
                throw messageUtil.constructSDException("api.integ.idnotfound");
            }
        }
        else {
            throw messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
        }
        
    }
    
}
