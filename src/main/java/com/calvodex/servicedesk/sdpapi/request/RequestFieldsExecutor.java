package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Class to show the template fields available for a request for the requesting technician
 * @see SDPAPIV2ModuleExecutor
 */
public class RequestFieldsExecutor extends SDPAPIV2ModuleExecutor {
    
    private static Logger logger = Logger.getLogger(RequestFieldsExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    
    /**
     * Constructor taking form object as input
     * @param apiForm
     */
    public RequestFieldsExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * Used to implement the operation and also to form the messages
     * @return  Object
     * @throws SDPAPIException
     * @throws Exception
     */
    public Object performOperation() throws SDPAPIException, Exception {
        
        String operationName = apiForm.getOperationName();
        Long reqId = apiForm.getParentEntityID();
        
        Long templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(reqId.toString());
        Long userID = apiForm.getTechnicianID();
        
        String type = "view";
        JSONObject inputJson=null;
        if(apiForm.getEntityInputArray().optJSONObject(0)!=null){
            inputJson = apiForm.getEntityInputArray().getJSONObject(0);
        }
        if(inputJson != null && inputJson.has("type")){
            type = (String) inputJson.get("type");
        }
        if("GET_ALL".equals(operationName)) {
            try {
                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                    if(SolutionAssociationUtil.getInstance().isRequestViewable(reqId)) {
                        JSONObject fieldsJson = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID, userID,type);
                    apiForm.addOutput(apiForm.getEntity(), fieldsJson);
                        apiForm.addOperationStatus(apiForm.getParentEntity(), messageUtil.constructMSGForm("success", "api.fetched.success", Arrays.asList(new String[]{"Request fields"}))); //No I18N
                    } else {
                        apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "api.validation.unauthorised")); //No I18N
                    }
                } else {
                    apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "api.validation.unauthorised")); //No I18N
                    logger.log(Level.INFO, "User not allowed to perform get request operation");
                }
            }catch(Exception ex) {
                if(ex instanceof ServiceDeskException) {
                    apiForm.addOperationStatus("0",((ServiceDeskException)ex).getStatusMessageForm());
                }else if(ex instanceof Exception && ex.getMessage() != null && ex.getMessage().contains("NO WORKORDER WITH ID") ){
                  apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "sdp.request.invalidrequestid.error"));
                }
                else {
                    apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "sdp.api.operation.error")); //No I18N
                    logger.log(Level.INFO, "Exception in getting request fields ---> "+ex.getMessage());
                    ex.printStackTrace();
                }
            }
            apiForm.setOperationName("GET"); //NO I18N
        }
	return null;
    }
    
    /**
     * Fields to be present with the request details
     * @return  String[] 
     * @throws Exception
     */
   public String[] getDefaultFields() throws Exception{
        return new String[]{"type"};
   }
   
   
   /**
    * Used to get the field types to be validated
    * @return  HashMap<String,Object>
    * @throws Exception
    */
      @Override
     public HashMap<String,Object> getFieldTypeMap() throws Exception{
        HashMap fieldType = new HashMap();
        fieldType.put("type","String"); //No i18N
        return fieldType;
   }
   
    /**
     * Returning the name of the module
     * @return  String 
     * @throws Exception
     */
      @Override
   public String getSingularModuleName() throws Exception{
       return "request_fields"; //No i18N
    }
}
