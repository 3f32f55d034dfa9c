/*
 * Wraps the default entity validation for work orders and adds diagnostics when it fails. On
 * UPDATE, the old work order bean is stored in the request's transient work order object before
 * validation runs. If the default validation throws an SDPAPIException, a warning built from the
 * error code and fields is logged. For an invalid-input error on "status" whose value names a
 * status that exists in the status definitions, that exception is replaced by a permission-style
 * one. All other failures are logged and rethrown unchanged.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorkOrderValidator extends DefaultEntityValidator{

	private static final Logger LOGGER = Logger.getLogger(WorkOrderValidator.class.getName());
	
	public WorkOrderValidator(Entity entity) {
		super(entity);
	}

	@Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        
        APIRequest apiRequest = APIContext.getAPIRequest();
        WorkOrderAPIUtil woAPIUtil = WorkOrderAPIUtil.getInstance();
        if(apiRequest.operation == EntityOperation.UPDATE){
            // Set before the default validation, so the old bean is already in the request-scoped
            // transient object while validation and pre-processing run.
            woAPIUtil.getWOTransientObjFromAPIRequest(apiRequest).setOldWOBean((WorkOrder)oldBean);
        }
        
        try{
            super.validateAndPreProcess(oldBean, newBean);
        }
        catch(SDPAPIException sdpApiEx){
            handleSDPAPIException(sdpApiEx, oldBean, newBean, woAPIUtil, apiRequest);
            throw sdpApiEx;  
        }
        catch(Exception e){
            woAPIUtil.logSevereMessage(this, "Exception occured during Validation and pre processing.");
            throw e;
        }
    }
	
    private void handleSDPAPIException(SDPAPIException sdpApiEx,EntityBeanObject oldBean,EntityBeanObject newBean,WorkOrderAPIUtil woAPIUtil,APIRequest apiRequest) throws SDPAPIException{
        
        int errorCode = sdpApiEx.getErrorCode();
        String fieldName = sdpApiEx.getInputField();
        List fieldList = sdpApiEx.getInputFields();
        
        StringBuilder warningMsg = new StringBuilder();
        warningMsg.append("Validation failed. ").append("Error Code : ").append(errorCode).append(" ");
        
        String errorString = null;
        
        // Codes not listed leave errorString null, so the message keeps only the number. For
        // example, 4011 on field "priority" gives "Validation failed. Error Code : 4011
        // NO_SUCH_FIELD. Field Name : priority. ".
        switch(errorCode){
            
            case 4001:
                errorString = "INVALID_INPUT";
            break;
            case 4004:
                errorString = "INTERNAL_ERROR";
            break;
            case 4008:
                errorString = "NOT_UNIQUE";
            break;
            case 4009:
                errorString = "NON_EDITABLE_FIELDS_GIVEN";
            break;
            case 4010:
                errorString = "TRYING_TO_EDIT_INTERNAL_FIELD";
            break;
            case 4011:
                errorString = "NO_SUCH_FIELD";
            break;
            case 4012:
                errorString = "VALUE_NOT_PROVIDED";
            break;
            
        }
        
        if(errorString != null){
            warningMsg.append(errorString).append(". ");
        }
        
        if(fieldName != null){
            warningMsg.append("Field Name : ").append(fieldName).append(". ");
        }
        
        if(fieldList != null && fieldList.size() > 0){
            warningMsg.append("Field List : ").append(fieldList).append(". ");
        }
        
        if(errorCode == 4001 && fieldName != null && fieldName.equals("status")){
            checkAndThrowUnauthExceptionForStatus(newBean, woAPIUtil, apiRequest, warningMsg);
        }
        
        woAPIUtil.logWarningMessage(this, warningMsg.toString());
        
    }
    
    private void checkAndThrowUnauthExceptionForStatus(EntityBeanObject newBean,WorkOrderAPIUtil woAPIUtil,APIRequest apiRequest,StringBuilder warningMsg) throws SDPAPIException{
        
        try{

            JSONObject statusJSON = newBean.getJSONObject("status");
                
            HashMap<Long, ArrayList<Object>> activeStatuses = StatusUtil.getInstance().getStatusDefinition(false);
            Boolean isValidStatus = false;

            // An id takes precedence over a name when both are given.
            if(statusJSON.has("id")){

                Long statusID = null;

                if(statusJSON.get("id") instanceof Long){
                    statusID = (Long)statusJSON.get("id");
                }
                else{
                    statusID = new Long(statusJSON.get("id").toString());
                }

                if(statusID != null && activeStatuses.containsKey(statusID)){
                        isValidStatus = true;
                }
            }

            else if(statusJSON.has("name")){

                String statusName = statusJSON.getString("name");

                for(Map.Entry<Long, ArrayList<Object>> entry : activeStatuses.entrySet()) {

                    ArrayList<Object> statusDetail = entry.getValue();
                    String name = (String)statusDetail.get(0);
                    if(name.equalsIgnoreCase(statusName)){
                        isValidStatus = true;
                        break;
                    }

                }

            }

            // The status exists but was still rejected as invalid input, so the failure is
            // reported as a permission problem. Technicians get 10002 and everyone else gets 4002.
            if(isValidStatus){

                warningMsg.append("Reason : User does not have permission to set this status.");
                woAPIUtil.logWarningMessage(this, warningMsg.toString());
                if(HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
                    throw new SDPAPIException(10002, "status");
                }
                throw new SDPAPIException(4002, "status");
            }
        }
        catch(SDPAPIException sdpAPIEx){
            // Rethrown explicitly so the new exception is not swallowed by the generic catch
            // below.
            throw sdpAPIEx;
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }
    
}
