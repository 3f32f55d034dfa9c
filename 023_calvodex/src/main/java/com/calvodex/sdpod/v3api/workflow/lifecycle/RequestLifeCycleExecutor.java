/*
 * Checks request lifecycle transitions before they run. The constructor turns off the before-role
 * and before-rule checks when the current API request carries an internal entity event. The
 * mandatory-field check calls the parent without throwing, copies the task, checklist and
 * dependency results from the mandatory condition output into fields read through the getters, and
 * only then decides whether to throw. When returnI18NValuesForException is set, failed field names
 * are translated using template field metadata, which is loaded once and cached in
 * templateFieldsJSON.
 */
package com.calvodex.sdpod.v3api.workflow.lifecycle;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.condition.RequestMandatoryConditionOutput;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestLifeCycleExecutor extends LifeCycleExecutor {
    private static Logger logger = Logger.getLogger(RequestLifeCycleExecutor.class.getName());

    /**
     * Template field metadata cached by the first getTemplateJSON call; later calls return it even
     * if they pass a different template id.
     */
    private JSONObject templateFieldsJSON;

    //Status Transition mandatory related Fields
    private Boolean isDependencyReqClosedFailure=false;
    private Boolean isAssociatedTasksClosed=false;
    private ArrayList openTasksList;
    private Boolean isAssociatedChecklistsClosed=false;
    private ArrayList openChecklistsList;
    private JSONArray depends_on_requests;

    /**
     * When true, the mandatory-field exception carries translated field labels instead of the raw
     * field names held in failedMandatoryFields.
     */
    public Boolean returnI18NValuesForException=false;

    private Boolean failureHistoryAdded=false;

    public RequestLifeCycleExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
        super(workFlowExecutionIO);
        skipBeforeForInternalOperations();
    }

    /**
     * The check runs only when an API request is in context; the transient object's
     * entityInternalEvent being present marks the operation as internal, and then both before
     * checks are skipped.
     */
    private void skipBeforeForInternalOperations(){
        if(APIContext.getAPIRequest() != null
                && WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.isPresent()){
            skipBeforeRoleValidation = true;
            skipBeforeRuleValidation = true;
        }
    }

    public Boolean getIsDependencyReqClosedFailure() {
        return isDependencyReqClosedFailure;
    }

    public Boolean getIsAssociatedTasksClosed() {
        return isAssociatedTasksClosed;
    }

    public ArrayList getOpenTasksList() {
        return openTasksList;
    }

    public Boolean getIsAssociatedChecklistsClosed() {
        return isAssociatedChecklistsClosed;
    }

    public ArrayList getOpenChecklistsList() {
        return openChecklistsList;
    }

    public JSONArray getDependsOnRequests() {
        return depends_on_requests;
    }

    @Override
    protected Boolean validateMandatoryFields(Boolean throwExceptionForFailure) throws SDPAPIException,Exception{
        // Passing false makes the parent return a result instead of throwing, so the condition
        // output below is copied even when fields are missing and the getters reflect it before
        // any exception is raised.
        Boolean isRLCMandFieldsFilled = super.validateMandatoryFields(false);
        // When no condition output is present, the task, checklist and dependency fields keep
        // their defaults of false or null.
        if(workFlowExecutionIO.mandatoryConditionOutputObject.isPresent()){
            // The cast assumes a request executor is always given a
            // RequestMandatoryConditionOutput.
            RequestMandatoryConditionOutput mandatoryConditionOutput = (RequestMandatoryConditionOutput)workFlowExecutionIO.mandatoryConditionOutputObject.get();
            openTasksList = mandatoryConditionOutput.openTasksList;
            depends_on_requests = mandatoryConditionOutput.depends_on_requests;
            isAssociatedTasksClosed = mandatoryConditionOutput.isAssociatedTasksClosed;
            isAssociatedChecklistsClosed = mandatoryConditionOutput.isAssociatedChecklistsClosed;
            openChecklistsList = mandatoryConditionOutput.openChecklistsList;
            isDependencyReqClosedFailure = mandatoryConditionOutput.isDependencyReqClosedFailure;
        }
        if(!isRLCMandFieldsFilled){
            if(throwExceptionForFailure){
                // The failure is written to history before the exception, so it is recorded even
                // though the call does not return.
                addFailureToHistory("common.mandatory.fields.notfilled",null,null);
                ArrayList failedFieldsList = failedMandatoryFields;
                if(returnI18NValuesForException){
                    failedFieldsList = getI18nedListForFields(failedMandatoryFields);
                }
                // Error code 4012 carries the list of failed fields, either raw or translated
                // depending on the flag checked above.
                throw new SDPAPIException("api.validation.mandatory",4012,failedFieldsList);
            }else{
                return false;
            }
        }
        return isRLCMandFieldsFilled;
    }

    private JSONObject getTemplateJSON(Long templateID) throws Exception{
        // An ADD operation maps to "add" and any other operation maps to "edit"; the mode only
        // matters on the first load, because the result is cached after that.
        String mode= currentEntityOperation == EntityOperation.ADD?"add":"edit";
        if(templateFieldsJSON==null){
            String userType = HdServiceDeskUtil.getInstance().getUserType(loggedInUserID);
            // The system user is always loaded as a Technician, whatever user type the lookup
            // returned.
            if(loggedInUserID != null && loggedInUserID.equals(HdServiceDeskUtil.getInstance().getSystemUser())){
                userType="Technician"; // No I18N
            }
            templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID,loggedInUserID,mode,userType);
        }
        return templateFieldsJSON;
    }

    protected ArrayList<String> getI18nedListForFields(ArrayList<String> fields) throws Exception{
        if(fields!=null){
            JSONObject templateFields=templateFieldsJSON;
            // If no template has been loaded yet, the template id is taken from the new entity
            // object, and the loaded metadata is cached through getTemplateJSON.
            if(templateFields==null){
                Long templateID = getTemplateID((EntityBeanObject)entityData.getNewEntityObject());
                templateFields = getTemplateJSON(templateID);
            }
            return WorkOrderAPIUtil.getInstance().getI18nedListForFields(fields,templateFields,loggedInUserID);
        }
        // A null field list returns null without loading any template.
        return null;
    }

}
