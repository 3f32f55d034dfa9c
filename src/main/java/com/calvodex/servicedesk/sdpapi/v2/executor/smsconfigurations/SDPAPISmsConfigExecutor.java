/*
 * Saves and reads the service desk's SMS settings. SMS runs either in sms_mail mode, stored with
 * no action id, or through one integration service that provides a send_sms action.
 * smsConfigHandler handles add and update: it removes the previous gateway service, saves the new
 * one, and stores its send_sms action id through SmsConfigUtil. For GET_ALL, it rebuilds the same
 * sms_configurations shape from the stored action id. Both paths require the SD admin role. Save
 * errors surface as ServiceDeskExceptions, while type and permission problems become error
 * statuses on the form.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.smsconfigurations;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.utils.IntegrationUtil;
import com.calvodex.servicedesk.utils.SmsConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPISmsConfigExecutor extends SDPAPIV2ModuleExecutor{
    private static Logger logger=Logger.getLogger(SDPAPISmsConfigExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    IntegrationUtil integUtil = null;
    
    public SDPAPISmsConfigExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }
    @Override
    public Object performOperation() throws SDPAPIException, Exception {
       smsConfigHandler(apiForm);
       return null;
    }
    
    @Override
    public String[] getDefaultFields() {
        String[] defaultFields=new String[0];
        return defaultFields;
    }
    
    public void smsConfigHandler(SDPAPIForm apiForm) throws Exception {
    	 List paramlist = new ArrayList();
    	 Long userid = apiForm.getTechnicianID();
    	 // Bundle localised for the caller; its admin.sms_config text is the parameter of the
    	 // success messages.
    	 SDResourceBundle bnd =new SDResourceBundle(userid);
    	 paramlist.add(bnd.getString("admin.sms_config"));
      	 logger.log(Level.FINE,"Inside smsConfigHandler function of SDPAPISmsConfigExecutor ");
          if ("add".equals(apiForm.getOperationName()) || "update".equals(apiForm.getOperationName())) {
              if(HdServiceDeskUtil.getInstance().isSDAdmin())
              {
                  try{
                		  JSONObject inputJson = apiForm.getAPIInputData();
                		  JSONObject sms_configs = inputJson.getJSONObject("sms_configurations");
                		  String unicode_type = null;
                		  // getBoolean throws when sms_mail is absent, and the outer catch turns
                		  // that into the server-error exception. Update does not list sms_mail as
                		  // mandatory, yet it is still read here.
                		  if(sms_configs.getBoolean("sms_mail"))
                		  {
                  	    	// Removes the previously configured gateway service. The config is
                  	    	// then stored with no action id and no unicode type.
                  	    	deleteExistingSmsService();
                  	    	SmsConfigUtil.getInstance().updateSmsConfigDetails(true, null, null);
  				    		// This branch writes only a status; no output object is added.
  				    		apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success", "api.saved.success", paramlist));
                		  }
                		  else
                		  {
                			  if(sms_configs.has("unicode_type"))
                			     unicode_type = sms_configs.getString("unicode_type"); 
                			  // sms_configs.get throws when integrations is missing, which reaches
                			  // the outer catch. A value that is present but not an object gets
                			  // the typecheck error status instead.
                			  if(sms_configs.get("integrations") instanceof JSONObject){
	                			  JSONObject service = sms_configs.getJSONObject("integrations");
	                			  JSONArray actions = service.getJSONArray("actions");
	                			  // Only the first action named send_sms (any case) is used. If
	                			  // none matches, an error status is added and nothing is changed.
	                			  for(int i=0;i<actions.length();i++) {
		              				 try {
		              					if(actions.getJSONObject(i).getString("name").equalsIgnoreCase("send_sms"))
		              					{
		              						// Must run before updateSmsConfigDetails, because it
		              						// finds the old service through the stored action id.
		              						// After the update, that id would already name the new
		              						// service.
		              						deleteExistingSmsService();
		              						IntegrationUtil.getInstance().saveServiceDetails(service,null);
		              						// The saved service is looked up again by name to get
		              						// its id. Its send_sms action id is what the SMS
		              						// config stores.
		              						Long serviceId = IntegrationUtil.getInstance().getServiceID(service.getString("name"));
		              						SmsConfigUtil.getInstance().updateSmsConfigDetails(false, IntegrationUtil.getInstance().getActionID("send_sms",serviceId),unicode_type);
		              	                    JSONObject output_json = new JSONObject();
		              	                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SMS Settings", "SMS Configurations has been saved successfully ", "", 2, 1);
		              	                    // The echoed configuration swaps the submitted
		              	                    // integrations for the stored full service data.
		              	                    sms_configs.put("sms_mail", false);
		              	                    sms_configs.put("integrations",IntegrationUtil.getInstance().getFullServiceData(serviceId));
                		                    output_json.put("sms_configurations",sms_configs);
                		      				apiForm.addOutput(output_json);
		              					    apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success", "api.saved.success",paramlist));
		              					    return;
		              					}
		              				 }
		              				 catch(Exception e) {
		              		                    // This wrapped exception is thrown inside the outer
		              		                    // try, so the outer catch below replaces it with the
		              		                    // server-error exception.
		              		                    ServiceDeskException sde = new ServiceDeskException("Exception while trying to save SMS Configurations",e);
		              		                    sde.setErrorCode(18009);
		              		                    throw sde;
		              				 }
		              			}
	                			  apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.operation.error"));
	                			  return;
                			  }
                			  else
                			  {
                			    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "admin.sms_conf.service.typecheck.error"));
                			    return;
                			  }
                		  }
                  }
                  catch(Exception e)
                  {
                	  // Any exception above, including a missing sms_configurations object,
                	  // becomes a ServiceDeskException built from the server-error message key.
                	  throw messageUtil.constructSDException("sdp.api.change.server.error");  
                  }
              }
              else
              {
                  apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
              }
          }
          else if ("GET_ALL".equals(apiForm.getOperationName())) {
        	  logger.log(Level.FINE,"Inside get all smsconfigurations");
        	  JSONObject listInfo = null;
        	  apiForm.setListInfoJson(listInfo);
        	  if(HdServiceDeskUtil.getInstance().isSDAdmin())
        	  {
        		  try{
        			  HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
        			  JSONObject output_json = new JSONObject();
        			  JSONObject sms_configs = new JSONObject();
        			  // Without a configured gateway, only sms_mail true is returned.
        			  if(!SmsConfigUtil.getInstance().isSMSGatewayConfigured()) 
        			  {
        				  sms_configs.put("sms_mail", true);
        				  output_json.put("sms_configurations",sms_configs);
    		      		  apiForm.addOutput(output_json);
        				  apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success", "api.fetched.success",paramlist));  
        			  }
        			  else
        			  {
        				  try
        				  {
        					// actionId goes through its string form into a Long, so this works for
        					// any stored value whose text is a whole number.
        					Long serviceId = IntegrationUtil.getInstance().getServiceID(new Long(hmp.get("actionId").toString()));
    	  					sms_configs.put("sms_mail", false);
    	  					// If the stored unicode_type is null, JSONObject.put leaves the key
    	  					// out.
    	  					sms_configs.put("unicode_type", hmp.get("unicode_type"));
    	  					sms_configs.put("integrations",IntegrationUtil.getInstance().getFullServiceData(serviceId));
    	    		        output_json.put("sms_configurations",sms_configs);
    	    		      	apiForm.addOutput(output_json);
    		    		    apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success", "api.fetched.success",paramlist));
        				  }
        				  catch(Exception e) 
        				  {
        					  // Thrown inside the outer try, so the outer catch turns it into the
        					  // server-error exception.
        					  throw messageUtil.constructSDException("sdp.api.operation.error");
        				  }
        			  }
        		  }
        		  catch(Exception e) 
        		  {
        			  throw messageUtil.constructSDException("sdp.api.change.server.error");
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
        attributeToType.put("sms_mail", "Boolean");
        attributeToType.put("integrations", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("unicode_type", "String");
        return attributeToType;
    }

    @Override
    public String getSingularModuleName() throws Exception {
    	return "sms_configurations";
    }
    
    @Override
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        // Only add requires sms_mail; update passes validation without it.
        if(apiForm.getOperationName().equals("add"))
        {
            mandatoryFields.add("sms_mail");
        }
        return mandatoryFields;
    }
    /**
     * Deletes the integration service behind the current gateway config, if any. It acts only when
     * the stored smsMail flag reads "false". The service is found from the stored actionId, and a
     * null service id means nothing is deleted.
     */
    private void deleteExistingSmsService() throws Exception
    {	
    	HashMap hmp = SmsConfigUtil.getInstance().checkSmsConfigDetails();
    	if(hmp.containsKey("smsMail"))
    	{
    		if("false".equals(hmp.get("smsMail").toString()))
    		{
    			Long existingServiceID = IntegrationUtil.getInstance().getServiceID(new Long(hmp.get("actionId").toString()));
    			if(existingServiceID != null)
    			{
    				IntegrationUtil.getInstance().deleteService(existingServiceID);
    			}
    		}
    	}
    }
}
