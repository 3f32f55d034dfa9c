/*
 * Builds StatusMessageForm objects and delivers them three ways: as the "StatusMessage" request
 * attribute, wrapped in a ServiceDeskException, or as JSON for API responses built from an
 * SDPAPIForm's operational status map. The singleton and typeMap are static state filled only
 * inside getInstance, so getInstance must run before constructMSGForm or constructSDException is
 * used. The JSON path reads a properties file of API error codes on each call, groups messages per
 * entity, and picks one overall status per entity by severity.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageUtil {
	
	private static Logger logger = Logger.getLogger(MessageUtil.class.getName());
	
	private static MessageUtil messageUtil = null;
	/**
	 * Maps the short type names callers pass ("error", "warning", "info", "success") to the
	 * status-type strings stored on forms.
	 */
	private static HashMap typeMap = null;
	
	//For Singleton implementation
	public static synchronized MessageUtil getInstance(){
		// The map is filled in the same synchronized block that creates the instance, so any
		// caller holding the instance also sees the filled map.
		if(messageUtil == null) {
			messageUtil = new MessageUtil();
			typeMap = new HashMap();
			typeMap.put("error","operation_failed");
			typeMap.put("warning","operation_warning");
			typeMap.put("info","operation_info");
			typeMap.put("success","operation_success");
		}	
		return messageUtil;
	}
  
	public StatusMessageForm constructMSGForm(String type , String messageKey) throws Exception{
		return constructMSGForm(type, messageKey, (Object[])null, (List)null);
	}

	public StatusMessageForm constructMSGForm(String type , String messageKey,Object[] concatParams) throws Exception{
		return constructMSGForm(type, messageKey, concatParams , (List)null);
	}
	
	public StatusMessageForm constructMSGForm(String type , String messageKey,List paramsList) throws Exception{
		return constructMSGForm(type, messageKey, (Object[])null, paramsList);
	}
	
	public StatusMessageForm constructMSGForm(String type, String messageKey,Object[] concatParams,List paramsList ) throws Exception{
		StatusMessageForm statusMSGForm = new StatusMessageForm();
		statusMSGForm.setMessageKey(messageKey);
		// A type outside the four keys, such as "fatal", maps to null, and that null replaces the
		// form's default status type.
		statusMSGForm.setStatusType((String)typeMap.get(type));
		statusMSGForm.setConcatParams(concatParams);
		statusMSGForm.setParamsList(paramsList);
		return statusMSGForm;
	}

	public void constructUnExpectedEror(SDRequestWrapper request) throws Exception {
		request.setAttribute("StatusMessage", constructMSGForm("error" , "sdp.common.unexpectederror" ));
	}
	
	public void appendMessageForm(SDRequestWrapper request, StatusMessageForm msgForm) throws Exception {
		// The attribute holds null, a single form, or an ArrayList of forms; the first append
		// stores the form itself, and later appends add to a list.
		if(request.getAttribute("StatusMessage") == null) {
			request.setAttribute("StatusMessage", msgForm);
		} else if(request.getAttribute("StatusMessage") instanceof ArrayList) {
			(((ArrayList) request.getAttribute("StatusMessage"))).add(msgForm);
		} else {
			// On the second append the lone form becomes a two-element list, keeping the first
			// message ahead of the new one.
			ArrayList list = new ArrayList();
			list.add(request.getAttribute("StatusMessage"));
			list.add(msgForm);
			request.setAttribute("StatusMessage", list);
		}
	}

	/**
	 * Overwrites the attribute outright, dropping any list built by appendMessageForm.
	 */
	public void setErorrMessageForm(SDRequestWrapper request, StatusMessageForm msgForm) throws Exception {
		request.setAttribute("StatusMessage", msgForm);
	}
	
	public void loadMessageFromForm(SDRequestWrapper request , SDPBaseForm form) throws Exception{
		// The form's whole list replaces the attribute; a null list leaves any existing message in
		// place.
		if(form.getStatusMSG() != null){
			request.setAttribute("StatusMessage", form.getStatusMSG());
		}
	}
	
	public void handleServiceDeskException(SDRequestWrapper request,Exception exp) throws Exception{
		// A ServiceDeskException supplies its own message form; every other exception type becomes
		// the generic unexpected-error message.
		if(exp instanceof ServiceDeskException){
			setErorrMessageForm(request,((ServiceDeskException)exp).getStatusMessageForm());
		}else{
			constructUnExpectedEror(request);
		}
	}
	
	public ServiceDeskException constructSDException(String msgKey) throws Exception{
		ServiceDeskException sde = new ServiceDeskException();
		// Reads the static singleton field directly, so this works only after getInstance has
		// created it.
		sde.setStatusMessageForm(messageUtil.constructMSGForm("error", msgKey));
		return sde;
	}
	
	public ServiceDeskException constructSDException(String msgKey, List paramsList) throws Exception{
		ServiceDeskException sde = new ServiceDeskException();
		sde.setStatusMessageForm(messageUtil.constructMSGForm("error", msgKey, (Object[])null, paramsList));
		return sde;
	}
	
	/**
	 * Severity order is failed, then warning, then info; a list with none of these, including an
	 * empty list, yields success.
	 */
	public String getStatusTypeBasedOnPriority(List statusTypes){
		 if(statusTypes.contains("operation_failed")){
			return "operation_failed";
		}else if(statusTypes.contains("operation_warning")){
			return "operation_warning";
		}else if(statusTypes.contains("operation_info")){
			return "operation_info";
		}else{
			return "operation_success";
		}
	}
	
	private Map getOperationToAPIDisplayNames() throws Exception{
	   Map operationResultToStatusType = new HashMap();
	   operationResultToStatusType.put("operation_success", "Success");
	   operationResultToStatusType.put("operation_failed", "Failed");
	   operationResultToStatusType.put("operation_info", "Info");
	   operationResultToStatusType.put("operation_warning", "Warning");
	   return operationResultToStatusType;
   }
	
	private Map getApiErrorCodesMap() throws Exception{
		FileInputStream fipStream=null;
		try{
		// The path is the server root dir plus server/default/conf/SDPAPIErrorCodes.properties.
		fipStream = new FileInputStream(SDDataManager.getInstance().getRootDir()+File.separator+"server"+File.separator+"default"+File.separator+"conf"+File.separator+"SDPAPIErrorCodes.properties");
		Properties errorCodeProperties = new Properties();
		errorCodeProperties.load(fipStream);
		// The finally block still closes the stream after this return.
		return new HashMap(errorCodeProperties);
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Exception when trying to close file input stream when getting error codes map",ex);
		}finally{
			if(fipStream!=null){
				fipStream.close();
			}
		}
		// Reached only when opening or loading failed, so messages then carry no statuscode.
		return new HashMap();
	}
	
    /**
     * Returns one JSON object per entity key of the operational status map, each holding that
     * entity's messages.
     */
    public Object getStatusMessagesAsJson(SDPAPIForm apiForm) throws Exception{
    	Map statusMessages = apiForm.getIOWrapper().getOperationalStatus();
    	Long technicianID = apiForm.getTechnicianID();
    	JSONArray returnArray = new JSONArray();
    	Map errorCodes = getApiErrorCodesMap();
    	for(Iterator iter = statusMessages.keySet().iterator();iter.hasNext();){
    		String entityID = (String)iter.next();
    		// A fresh resource bundle for the technician is built for each entity.
    		returnArray.put(getStatusJson(entityID, (List)statusMessages.get(entityID), errorCodes, new SDResourceBundle(technicianID)));
    	}
    	// Unwraps only when the operation is not bulk and there is exactly one entity: one
    	// non-bulk entity gives a bare object, while zero entities, two or more, or any bulk call
    	// give the array.
    	if(!(apiForm.getIsBulkOperation() || returnArray.length() <= 0 || returnArray.length() >= 2)){
    		return returnArray.get(0);
    	}else{
    	    return returnArray;
    	}
    }
    
    private JSONObject getStatusJson(String entityID,List statusList,Map errorCodes,SDResourceBundle bnd) throws Exception{
    	 List statusTypesList = new ArrayList();
         Map operationTypeToDisplayName =  getOperationToAPIDisplayNames();
         List statusMessagesList = new LinkedList();
         for(int i=0;i< statusList.size();i++){
        	 StatusMessageForm statusForm = (StatusMessageForm)statusList.get(i);
        	 // Types are gathered so the entity's overall status can be chosen by severity after
        	 // the loop.
        	 statusTypesList.add(statusForm.getStatusType());
        	 Map statusMessageMap = new LinkedHashMap();
        	 statusMessageMap.put("type", operationTypeToDisplayName.get(statusForm.getStatusType()));
        	 statusMessageMap.put("message", statusForm.getMSGi8nValue(bnd));
        	 // A statuscode appears only when the message key is listed in the error-code
        	 // properties.
        	 if(errorCodes.containsKey(statusForm.getMessageKey())){
        		 statusMessageMap.put("statuscode", errorCodes.get(statusForm.getMessageKey()));
        	 }
        	 statusMessagesList.add(statusMessageMap);
         }
         
         String mainStatusType = getStatusTypeBasedOnPriority(statusTypesList);
         JSONObject resultObj = new JSONObject();
         // An entity ID of "0" produces a result with no "id" field.
         if(!("0".equals(entityID))) {
        	 resultObj.put("id", entityID);
         }
         resultObj.put("status", operationTypeToDisplayName.get(mainStatusType));
         resultObj.put("messages", statusMessagesList);
         return resultObj;
    }
    
    /**
     * The codes follow severity order but not numeric order: failed 1, warning 3, info 2, success
     * 0.
     */
    public int getStatusTypeCodeBasedOnPriority(List statusTypes){
    	if(statusTypes.contains("operation_failed")){
    		return 1;
    	}else if(statusTypes.contains("operation_warning")){
    		return 3;
    	}else if(statusTypes.contains("operation_info")){
    		return 2;
    	}else{
    		return 0;
    	}
    }
    
    public ServiceDeskException getSDException(String messageKey,String param1,String param2) throws Exception{
    	List paramsList = new LinkedList();
    	// Null parameters are skipped, so the list holds zero, one or two entries in argument
    	// order.
    	if(param1!=null){
    		paramsList.add(param1);
    	}
    	if(param2!=null){
    		paramsList.add(param2);
    	}
		// The exception text is the same fixed string whatever messageKey is; the key only reaches
		// the attached message form.
		ServiceDeskException sde = new ServiceDeskException("attachmentid not found");
		sde.setStatusMessageForm( MessageUtil.getInstance().constructMSGForm("error", messageKey,paramsList) ); 		
		return sde;
    }
}
