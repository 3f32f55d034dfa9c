/*
 * Serves the notification API for technicians: listing, marking read and deleting notifications,
 * reporting or resetting the notification count, and registering or unregistering mobile devices.
 * performOperation passes the form to invokeServerLogic, which checks that the caller is a
 * technician and then routes the request by its "submodule" input, its URL tokens and its
 * operation name. Each handler reads the operation name and the input map from the form's IO
 * wrapper. It then calls MobilePushNotification, TechnicianSpaceUtil or SDPAPIMobileDeviceUtil
 * with the current user id, and those calls write the response into the form, so performOperation
 * itself returns null.
 */
package com.calvodex.servicedesk.sdpapi.notification;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIInputOutputWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This Class contains the methods that execute the notification operations sent by the client:
 * listing, reading and deleting notifications, notification counts and mobile device registration
 */

public class SDPAPINotificationExecutor extends SDPAPIV2ModuleExecutor {
	/**
	 * Failed read updates are logged at INFO before being rethrown, and a missing
	 * single-notification id is logged at FINE.
	 */
	private static Logger logger = Logger.getLogger(SDPAPINotificationExecutor.class.getName());
	private static MessageUtil messageUtil=MessageUtil.getInstance();
	public SDPAPINotificationExecutor(String operationName ,Long technicianId ){
		super(operationName,technicianId);
	}

	@Override
	public boolean isURLCheckRequired() {
		return false;
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "notification";
	}

	@Override
	public Object performOperation(com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm sdpapiForm) throws SDPAPIException, Exception {		
		// The framework form is cast to the v2 SDPAPIForm, which is the type that exposes the IO
		// wrapper and URL tokens used below.
		this.invokeServerLogic((SDPAPIForm) sdpapiForm);
		return null;
	}

	private void invokeServerLogic(SDPAPIForm apiForm) throws Exception{
		SDPAPIInputOutputWrapper ioWrapper=apiForm.getIOWrapper();
		if(HdServiceDeskUtil.getInstance().isTechnician()){
			Map inputs = ioWrapper.getInputAsMap();
			// The bulk path runs when there is no submodule and either there are no URL tokens or
			// the operation is GET, so a GET with an id in the URL still lists. Any submodule goes
			// to the device/count handler. Only a non-GET with URL tokens and no submodule reaches
			// the single-notification handler.
			if (inputs.get("submodule") == null && (apiForm.getURLTokens() == null || apiForm.getURLTokens().isEmpty() || apiForm.getOperationName().equals("GET"))) {								
				this.handleBulkNotificationActions(apiForm);
			} else if(inputs.get("submodule") != null){
				this.handleDeviceRegisterations(apiForm);
			}else{						
				this.handleSingleNotificationActions(apiForm);
			}	
		}else{
			// Callers who are not technicians get status "0" with a no-privilege error, and no
			// handler runs.
			ioWrapper.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error","sdp.common.noprivilege"));
		}
		
	}
	
	private void handleBulkNotificationActions(SDPAPIForm apiForm) throws Exception	{
		String apiOperation = apiForm.getOperationName();
		Map inputMap = apiForm.getIOWrapper().getInputAsMap();
		// When "notificationids" is absent, update and delete receive an empty array.
		Long[] notificationIds = inputMap.containsKey("notificationids") ? getNotificationIDsAsLongArray(inputMap.get("notificationids").toString()) : new Long[0];
		if(apiOperation.equals("GET")){
			try{
				// If "startindex" is missing or not an integer, toString or parseInt throws.
				// Because the catch takes any exception, including one from the listing call
				// itself, the listing is retried from index 0.
				MobilePushNotification.getInstance().addNotificationDetailsInOutput(Integer.parseInt(inputMap.get("startindex").toString()),apiForm,new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()));
			}catch(Exception e){
				MobilePushNotification.getInstance().addNotificationDetailsInOutput(0,apiForm,new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()));
			}
		}else if(apiOperation .equals("update")) {
			try{
				// Only an "isread" value of "true" (any case) marks the notifications read. A
				// missing "isread" throws a NullPointerException, which is logged and rethrown.
				if(Boolean.parseBoolean(inputMap.get("isread").toString())){	
					MobilePushNotification.getInstance().setNotificationsRead(notificationIds, ServiceDeskUtil.getInstance().getUserId(), apiForm);
				}
			}
			catch(Exception e){logger.log(Level.INFO, "Exception while updating the notifications as read. Message ---> "+e.getMessage()); throw e;}	
		}else if(apiOperation .equals("delete")){
			// Ids are echoed only when the delete reports success, formatted by Arrays.toString,
			// e.g. "[12, 15]".
			if(TechnicianSpaceUtil.getInstance().deleteNotifications(notificationIds, ServiceDeskUtil.getInstance().getUserId(), apiForm))
				MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm,"notificationIds",(Arrays.toString(notificationIds)));
		}
	}

	
	private void handleDeviceRegisterations(SDPAPIForm apiForm) throws Exception	{
		String apiOperation = apiForm.getOperationName();
		Map inputMap = apiForm.getIOWrapper().getInputAsMap();
		if(("device").equals(inputMap.get("submodule")) && (apiOperation .equals("update")||apiOperation .equals("delete"))){
			// "update" registers the device and "delete" unregisters it, both chosen by the
			// inherited operationName field. The response reports the "deviceid" taken from the
			// input map.
			Long devideID = operationName.equals("update") ? SDPAPIMobileDeviceUtil.getInstance().registerDevice(inputMap, ServiceDeskUtil.getInstance().getUserId(), apiForm) : SDPAPIMobileDeviceUtil.getInstance().unregisterDevice(inputMap, ServiceDeskUtil.getInstance().getUserId(), apiForm);
			MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm,"deviceid",String.valueOf(inputMap.get("deviceid")));	
		}else if(("count").equals(inputMap.get("submodule"))){
			handleNotificationCounts(apiForm, inputMap);
		}
	}
	
	private void handleNotificationCounts(SDPAPIForm apiForm, Map inputMap) throws Exception {
		String apiOperation = apiForm.getOperationName();
		if(apiOperation.equals("GET")){
			MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm, "count", String.valueOf(MobilePushNotification.getInstance().getNotificationCount(ServiceDeskUtil.getInstance().getUserId())));
			apiForm.getIOWrapper().addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.notification.count.success"));;
		}else if (apiOperation.equals("update")){
			// The reset happens only when "resetcount" is present and parses as true. Other
			// operations on the count submodule do nothing.
			if( inputMap.get("resetcount")!=null && Boolean.parseBoolean(inputMap.get("resetcount").toString()) ) {
				MobilePushNotification.getInstance().resetNotificationCount( ServiceDeskUtil.getInstance().getUserId(), apiForm );
			}
		}
	}

	private void handleSingleNotificationActions(SDPAPIForm apiForm) throws Exception	{
		List urlTokens = apiForm.getURLTokens();
		Map inputMap = apiForm.getIOWrapper().getInputAsMap();
		try{//checking whether Id is sent in URL or not
			// A non-numeric first token raises NumberFormatException, which is caught below, so
			// the request ends with no action and no status.
			Long notificationID = Long.parseLong(urlTokens.get(0).toString());
			if(operationName.equals("update")){
				try{
					if(Boolean.parseBoolean(inputMap.get("isread").toString())){
						MobilePushNotification.getInstance().setNotificationsRead(new Long[]{notificationID},ServiceDeskUtil.getInstance().getUserId(), apiForm);
					}
				}
				catch(Exception e){logger.log(Level.INFO, "Exception while setting notification as read. Message ---> "+e.getMessage()); throw e;}	
			}else if(operationName.equals("delete")){
				if(TechnicianSpaceUtil.getInstance().deleteNotifications(new Long[]{notificationID}, ServiceDeskUtil.getInstance().getUserId(), apiForm))
					MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm,"notificationId",(notificationID.toString()));
			}
		}catch (NumberFormatException nf){
			logger.log(Level.FINE, "Notification ID not passed");
		}
	}
		
	/**
	 * Expects a bracketed list whose elements each carry one wrapping character. For example,
	 * ["12", "15"] is stripped of its outer brackets, split on commas, trimmed, and each element
	 * stripped of its first and last character, giving 12 and 15. The input "[]" yields one empty
	 * element, and stripping that element throws a StringIndexOutOfBoundsException.
	 */
	private Long[] getNotificationIDsAsLongArray(String notificationIDsString) throws Exception{
		String trimmedIDs = notificationIDsString.trim();
		String[] ids = trimmedIDs.substring(1,trimmedIDs.length()-1).split(",");
		Long[] notificationIDs = new Long[ids.length];
		for(int i=0; i<ids.length; i++) {
			String trimmedID = ids[i].trim();
			notificationIDs[i] = Long.valueOf(trimmedID.substring(1,trimmedID.length()-1));
		}
		return notificationIDs;
	}	
	/**
	 * This overload performs no work and returns null.
	 */
	@Override
	public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException,
			Exception {		
		return null;
	}
}
