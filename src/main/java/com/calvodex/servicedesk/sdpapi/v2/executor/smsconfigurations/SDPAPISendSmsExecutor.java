/*
 * Handles the "add" operation of the send_sms module: it sends one SMS through NotificationFactory
 * and reports the gateway result on the API form. sendSMSHandler checks the ModifyRequests role,
 * reads message, recipients and the optional sender_id and title from the send_sms input object,
 * sends the SMS, then parses the returned string. A JSON result with a configured gateway is
 * reshaped into provider, response, credits and description. A non-JSON result is wrapped as a
 * messageID from a mobile service. Failures after the input is read end as an error status rather
 * than an exception, and other operation names do nothing.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.IntegrationUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPAPISendSmsExecutor extends SDPAPIV2ModuleExecutor {
    private static Logger logger=Logger.getLogger(SDPAPISmsConfigExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPISendSmsExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {
       sendSMSHandler(apiForm);
       return null;
    }

    @Override
    public String[] getDefaultFields() {
        String[] defaultFields=new String[0];
        return defaultFields;
    }
    
    public void sendSMSHandler(SDPAPIForm apiForm) throws SDPAPIException, Exception {
    	  logger.log(Level.INFO,"Inside sendSMSHandler function of SDPAPISendSmsExecutor ");
    	  String sender_id ="";
    	  String title = "";

          if ("add".equals(apiForm.getOperationName())) {
              // Without ModifyRequests, the call is refused with an auth error status and nothing
              // is sent.
              if(HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))
              {
            	  JSONObject inputData = apiForm.getAPIInputData();
            	  // These reads sit outside the try below, so a missing send_sms object, message
            	  // or recipients throws to the caller instead of producing a status.
            	  JSONObject send_sms = inputData.getJSONObject("send_sms");
            	  String message = send_sms.getString("message");
            	  String recipients = send_sms.getString("recipients");
            	  String from = ""; 
            	  if(send_sms.has("sender_id"))
            	   sender_id = send_sms.getString("sender_id");
            	  if(send_sms.has("title"))
            	   title = send_sms.getString("title");              
            	  String module = new String("Send_SMS_API");
            	  Long moduleId = null;
                  try{
                      Long userID = apiForm.getTechnicianID();
                      String sms_results = NotificationFactory.getInstance().sendSMSNotification(module, moduleId, recipients, title, message, userID);
                      JSONObject output_json = new JSONObject();
                      // Declared outside the inner try so the catch below can tell a send that
                      // reported false from a result that never parsed (null).
                      Boolean is_sms_sent = null;
                      try{
                          JSONObject smsResults = new JSONObject(sms_results);
                          is_sms_sent = (Boolean)smsResults.get("is_sms_sent");
                          if(!is_sms_sent){
                        	  // On a failed send, the gateway detail is held as a string under
                        	  // response. It is parsed again so that data, credits and description
                        	  // are read from it below.
                        	  smsResults = new JSONObject(smsResults.getString("response"));
                          }
                          JSONObject integrations = new JSONObject();
                      	  HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
                      	  if(SmsConfigUtil.getInstance().isSMSGatewayConfigured()){
                      		  // The stored actionId links the gateway configuration to its
                      		  // integration service, whose name is reported as the provider.
                      		  Long serviceID = IntegrationUtil.getInstance().getServiceID((Long)hmp.get("actionId"));
                      	  	  JSONObject service = IntegrationUtil.getInstance().getServiceDetails(serviceID);
                      	  	  String servicename = service.getString("name");
                 			  integrations.put("provider",servicename);
                 			  // Each get here throws if its key is missing, which sends control to
                 			  // the catch below.
                 			  integrations.put("response", smsResults.get("data"));
                 			  integrations.put("credits", smsResults.get("credits"));
                 			  integrations.put("description", smsResults.get("description"));
                 			  output_json.put("send_sms",integrations);
                              // A failed send with a configured gateway returns the gateway
                              // details together with the api.send_sms.failed error status.
                              if(!is_sms_sent){
                            	  apiForm.addOutput(output_json);
                            	  apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "api.send_sms.failed"));
                                  return;
                              }
                      	  }
                      }
                      catch(Exception e){
                    	  // A send that reported false but failed while its details were being
                    	  // built is rethrown to the outer catch, so it ends as a plain failure
                    	  // status with no output.
                    	  if(Boolean.FALSE.equals(is_sms_sent)){
                    		  throw e;
                    	  }
                    	  // result is not a JSON object: treat it as the message id of the mobile service
                    	  JSONObject Results = new JSONObject();
                    	  Results.put("provider", "Mobile Service");
                    	  JSONObject msgID = new JSONObject("{'messageID':" + sms_results+'}');
                    	  Results.put("response", msgID);
                    	  output_json.put("send_sms", Results);
                      }
                      // Reached both after a parsed JSON result and after the message-id fallback.
                      apiForm.addOutput(output_json);
                      apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success", "admin.sms_conf.sendsms.successmsg"));
                      return;
                    }
                  catch(Exception e)
                  {
            	    // Any error from sending, or a rethrown failure, is printed and reported as
            	    // api.send_sms.failed without output.
            	    e.printStackTrace();
            	    apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "api.send_sms.failed"));
            	    return;
                  }
              }
              else
              {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
              }
          }
    }
    
    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("message", "String");
        attributeToType.put("recipients", "String");
        return attributeToType;
    }

    @Override
    public String getSingularModuleName() throws Exception {
    	return "send_sms";
    }
    @Override
        public List getMandatoryInputFields() throws Exception {
        // Both fields are read with getString in sendSMSHandler, which throws if either is absent.
        List fields = new ArrayList();
        fields.add("message");
        fields.add("recipients");
        return fields;
    }
}
