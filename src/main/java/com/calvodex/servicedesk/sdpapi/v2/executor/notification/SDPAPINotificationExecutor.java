/*
 * Serves a technician's mobile notifications through the v2 API. performOperation hands off to
 * invokeServerLogic, which rejects non-technicians and then routes on the first input map and the
 * entity ID. The three routes are bulk actions (list, mark read, delete), device registration or
 * count actions when a submodule is given, and single-notification read or delete. Each handler
 * writes its results and statuses into apiForm through the MobilePushNotification,
 * TechnicianSpaceUtil and SDPAPIMobileDeviceUtil singletons for the current user ID.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.notification;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAPINotificationExecutor extends SDPAPIV2ModuleExecutor {

	private static Logger logger = Logger.getLogger(SDPAPINotificationExecutor.class.getName());
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	
	public SDPAPINotificationExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@Override
	public Map getFieldTypeMap() throws Exception {

		// notificationids is typed as a numeric array, but the handlers parse its string form with
		// getNotificationIDsAsLongArray.
		Map attributeToType = new HashMap();
		attributeToType.put("submodule", "String");
		attributeToType.put("resetcount", "Boolean");
		attributeToType.put("deviceid", "String");
		attributeToType.put("osversion", "String");
		attributeToType.put("model", "String");
		attributeToType.put("isproduction", "Boolean");
		attributeToType.put("os", "String");
		attributeToType.put("isread", "Boolean");
		attributeToType.put("notificationids", "Numeric_Array");
		attributeToType.put("startindex","Integer");
		return attributeToType;
	}
	
	/**
	 * Opts out of the base executor's module ID check; invokeServerLogic reads the entity ID
	 * itself to pick a route.
	 */
	@Override
	public boolean skipModuleIDCheck()
	{
		return true;
	}

	@Override
	public String[] getDefaultFields() {

		String[] defaultFields = new String[] { "notificationid", "description", "notificationtype", "module", "moduleid", "notificationtime" };

		return defaultFields;
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "notification";
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		// The result is carried in apiForm; the return value is null.
		this.invokeServerLogic(this.apiForm);
		return null;
	}
/**
 * This method invokes the server logic from various submodules
 * @param apiForm
 * @throws Exception
 */
private void invokeServerLogic(SDPAPIForm apiForm) throws Exception{

	// Non-technicians get only a no-privilege status and no output.
	if(HdServiceDeskUtil.getInstance().isTechnician())
	{
		// Only the first entity input map is consulted for routing and by every handler.
		Map inputs = this.apiForm.getEntityInputMap(0);

		//no input declared - normal with all notifications
		if (inputs.get("submodule") == null && (this.apiForm.getEntityID() == null || this.apiForm.getOperationName().startsWith("GET"))){
			handleBulkNotificationActions(apiForm);				
		}
		else if(inputs.get("submodule") != null){ 
			handleDeviceRegisterations(apiForm);
		}
		else{
			handleSingleNotificationActions(apiForm);
		}
	}
	else{
		this.apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.noprivilege")); //No I18N
	}
}

/**
 * Handles Bulk notification based actions like get, set read and delete
 * @param apiForm
 * @throws Exception
 */
private void handleBulkNotificationActions(SDPAPIForm apiForm) throws Exception{

	String apiOperation = this.apiForm.getOperationName();
	// The user's resource bundle is passed to the listing call, which builds the notification
	// details.
	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

	Map inputMap = this.apiForm.getEntityInputMap(0);
	// Without notificationids, update and delete receive an empty array.
	Long[] notificationIds = inputMap.containsKey("notificationids")? getNotificationIDsAsLongArray(inputMap.get("notificationids").toString()) : new Long[]{};

	if (apiOperation.equals("GET") || apiOperation.equals("GET_ALL")){
		try
		{
			// startindex defaults to 0. Any exception from the first call, including a
			// NumberFormatException from a non-numeric startindex, triggers a second call from
			// index 0.
			MobilePushNotification.getInstance().addNotificationDetailsInOutput(Integer.parseInt(inputMap.get("startindex") != null ? inputMap.get("startindex").toString() : "0"), this.apiForm, bnd);
		}
		catch(Exception e)
		{
			MobilePushNotification.getInstance().addNotificationDetailsInOutput(0, this.apiForm, bnd);
		}
	}

	else if (apiOperation.equals("update")){
		// Only a true isread marks notifications; false leaves them unchanged and adds nothing
		// here.
		try{
			// A missing isread throws inside this try; it is logged at INFO and rethrown to the
			// caller.
			if(Boolean.parseBoolean(inputMap.get("isread").toString())){
				MobilePushNotification.getInstance().setNotificationsRead(notificationIds, ServiceDeskUtil.getInstance().getUserId(), apiForm);
			}
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception while updating the notifications as read. Message ---> " + e.getMessage());
			throw e;
		}
	}

	else if (apiOperation.equals("delete")){
		// The IDs are echoed only when deleteNotifications returns true; Arrays.toString renders
		// {3, 7} as "[3, 7]".
		if(TechnicianSpaceUtil.getInstance().deleteNotifications(notificationIds, ServiceDeskUtil.getInstance().getUserId(), apiForm))
		{
			MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm, "notificationIds", Arrays.toString(notificationIds));
		}
	}

}

/**
 * Handles Device and Counts based actions
 * @param apiForm
 * @throws Exception
 */ 
private void handleDeviceRegisterations(SDPAPIForm apiForm) throws Exception{

	String apiOperation = this.apiForm.getOperationName();
	Long devideID = null;

	Map inputMap = this.apiForm.getEntityInputMap(0);


	// For the device submodule, update registers and delete unregisters. Other operations, and
	// submodules other than device or count, produce no output or status.
	if("device".equals(inputMap.get("submodule"))  && (apiOperation.equals("update") || apiOperation.equals("delete"))){

		devideID = apiOperation.equals("update")? SDPAPIMobileDeviceUtil.getInstance().registerDevice(inputMap, ServiceDeskUtil.getInstance().getUserId(), apiForm) : 
			SDPAPIMobileDeviceUtil.getInstance().unregisterDevice(inputMap, ServiceDeskUtil.getInstance().getUserId(), apiForm);

		// Echoes the client's deviceid; String.valueOf turns a missing value into "null".
		MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm, "deviceid", String.valueOf(inputMap.get("deviceid")));

	}
	else if("count".equals(inputMap.get("submodule"))){
		handleNotificationCounts(apiForm, inputMap);
	}
}

/**
 * Handles count based actions like getting count and resetting the counts
 * @param apiForm
 * @param inputMap
 * @throws Exception
 */
private void handleNotificationCounts(SDPAPIForm apiForm,Map inputMap) throws Exception{

	String apiOperation = this.apiForm.getOperationName();

	// GET adds the count as a string along with a success status. Update resets the count only
	// when resetcount is present and parses as true; anything else does nothing.
	if (apiOperation.equals("GET") || apiOperation.equals("GET_ALL")){
		MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm, "count", String.valueOf(MobilePushNotification.getInstance().getNotificationCount(ServiceDeskUtil.getInstance().getUserId())));
		this.apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.notification.count.success"));
	}
	else if (apiOperation.equals("update") && inputMap.get("resetcount") != null && Boolean.parseBoolean(inputMap.get("resetcount").toString())){
		MobilePushNotification.getInstance().resetNotificationCount(ServiceDeskUtil.getInstance().getUserId(), apiForm);
	}
}

/**
 * Handles notification based action to a single notification like mark as read and delete
 * @param apiForm
 * @throws Exception
 */
private void handleSingleNotificationActions(SDPAPIForm apiForm) throws Exception {

	String apiOperation = this.apiForm.getOperationName();
	Map inputMap = this.apiForm.getEntityInputMap(0);
	try
	{
		// The entity ID names the single notification. A NumberFormatException thrown anywhere in
		// this block is logged at FINE and swallowed, so no status is added.
		Long notificationID = this.apiForm.getEntityID(); 
		if (apiOperation.equals("update")){
			try{
				// A missing isread raises an exception here, which is logged at INFO and rethrown.
				if(Boolean.parseBoolean(inputMap.get("isread").toString())){
					MobilePushNotification.getInstance().setNotificationsRead(new Long[]{notificationID}, ServiceDeskUtil.getInstance().getUserId(), apiForm);
				}
			}
			catch(Exception e){
				logger.log(Level.INFO, "Exception while setting notification as read. Message ---> " + e.getMessage());
				throw e;
			}
		}
		else if (apiOperation.equals("delete")){
			if(TechnicianSpaceUtil.getInstance().deleteNotifications(new Long[]{notificationID}, ServiceDeskUtil.getInstance().getUserId(), apiForm))
			{
				// The response key is the singular notificationId, unlike the bulk delete's
				// notificationIds.
				MobilePushNotification.getInstance().addNotificationsResponseMap(apiForm, "notificationId", notificationID.toString());
			}
		}
	}
	catch(NumberFormatException nf)
	{
		logger.log(Level.FINE, "Notification ID not passed");
	}
}

/**
 * Utility method is get the multiple notification ids as a array
 * @param notificationIDsString
 * @return Long[] notificationIds 
 * @throws Exception
 */
private Long[] getNotificationIDsAsLongArray(String notificationIDsString) throws Exception {
	// Strips the first and last characters, then splits on commas. For example, "[12, 34]" becomes
	// "12, 34", which yields {12, 34} after each token is trimmed.
	String[] ids = notificationIDsString.trim().substring(1, notificationIDsString.length() - 1).split(",");
	Long[] notificationIDs = new Long[ids.length];
	for (int i = 0; i < ids.length; i++) {
		notificationIDs[i] = new Long(ids[i].trim());
	}
	return notificationIDs;
}

/**
 * This overload does nothing and returns null.
 */
@Override
public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException, Exception {
  return null;
}

}
