/*
 * Exposes service desk operations to integration plug-ins through one shared singleton. Plug-in
 * handler classes are listed in an XML file, which is parsed once and cached in PLUGHANDLEROBJ;
 * getHandler and getAllHandlers look entries up there, and invokeMethodByClassName instantiates
 * and calls the named class reflectively. Other methods wrap API calls for requests, notes,
 * approvals, users and notifications, and several of them switch the thread's portal or credential
 * and restore it in a finally block. Email OTPs are kept in memory in serviceOTPs and handled only
 * by synchronized methods, so sending and verifying for one email cannot interleave.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.integrations.AppIntegrationHandler;
import com.calvodex.servicedesk.integrations.WhatsAppHandler;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

@SuppressWarnings("unchecked")
public class PluginHandler {

	/**
	 * Built eagerly when the class loads, so getInstance never returns null and every caller
	 * shares the same serviceOTPs map.
	 */
	private static final PluginHandler PLUGINHANDLER = new PluginHandler();
	/**
	 * Shared by every caller in this JVM: getAllHandlers caches the parsed handler list under the
	 * key "integrationsArray", and setPlugVariable writes into the same object, so a plug-in
	 * writing that key replaces the cached list.
	 */
	public static final JSONObject PLUGHANDLEROBJ = new JSONObject(); 
	private static Logger logger = Logger.getLogger(PluginHandler.class.getName());
	/**
	 * Maps an email address to a JSONObject keyed by service name, whose values hold "OTP" and
	 * "Expiry" (epoch milliseconds). It lives only in memory, so pending OTPs are lost on restart.
	 */
	private HashMap serviceOTPs = new HashMap();

	public static PluginHandler getInstance() throws Exception {
		return PLUGINHANDLER;
	}

	/**
	 * Encodes as application/x-www-form-urlencoded in UTF-8, so "a b&c" becomes "a+b%26c"; a null
	 * value throws inside the try and yields null.
	 */
	public String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void sendMail(String userMail, String title, String content) throws Exception {
		OutgoingMailBuilder outgoingMailBuilder = new OutgoingMailBuilder();
		// Takes its settings from mailBuilder, so the sender is null, the recipient is userMail,
		// and the mail is tied to the thread's current user.
		OutgoingMail outgoingMail = mailBuilder(new JSONObject().put("userMail", userMail).put("title", title).put("content", content)).build();
		// A non-null message ID is only logged; a failed send surfaces as an exception from the
		// notification factory, not as a return value.
		String messageID = NotificationFactory.getInstance().sendMail(outgoingMail);
		if(messageID != null){
			logger.log(Level.INFO,"OTP to login into a service is sent to the user");
		}
	}

	/**
	 * The cc and bcc addresses default to null when absent, and the content type is set only when
	 * "contentType" is present, so the builder's own default applies otherwise.
	 */
	public OutgoingMailBuilder mailBuilder(JSONObject options) {
		OutgoingMailBuilder outgoingMailBuilder = new OutgoingMailBuilder();
		outgoingMailBuilder.setSender(null).setToAddress(options.optString("userMail")).setTitle(options.optString("title")).setDescription(options.optString("content")).setCcAddress(options.optString("ccAddress", null))
		.setBccAddress(options.optString("bccAddress", null)).setAttachmentIds(null).setUserId(MDHThreadLocal.getUserId()).setSystemNotification(false);
		if(options.has("contentType")) {
			outgoingMailBuilder.setContentType(options.optString("contentType"));
		}
		return outgoingMailBuilder;
	}

	public void sendMail(String userMail, String title, String content, String[] fileAttachmentPaths) throws Exception {
		NotificationFactory nf = NotificationFactory.getInstance();
		// The attachments come from buildWithAttachments with the paths array; mailBuilder reads
		// only the keys listed there.
		OutgoingMail mail = mailBuilder(new JSONObject().put("userMail", userMail).put("title", title).put("content", content).put("attachmentPaths", fileAttachmentPaths)).buildWithAttachments(fileAttachmentPaths);
		String messageID = nf.sendMail(mail);
		if (messageID != null) {
			logger.log(Level.INFO,"mail send to user ");
		}

	}

	/**
	 * Hands the options to a new PDFExport on each call and returns its string result unchanged.
	 */
	public String exportPdf(JSONObject options)throws Exception {
		PDFExport pdfExport = new PDFExport();
		return pdfExport.excutePdf(options);
	}

	public File writeFile(JSONObject options) throws Exception{	
		SecurityUtil securityUtil = SecurityUtil.getInstance();
		String folderName = options.getString("folderName");
		// Every write is confined under <root>custom/plugins; both the folder and the file are
		// checked against this folder's canonical path.
		String PluginFolder = SDDataManager.getInstance().getRootDir() + "custom" + File.separator +"plugins";
		String canonicalPluginFolder = new File(PluginFolder).getCanonicalPath();
		String FolderPath = PluginFolder + File.separator+ securityUtil.removeDirectoryTraversalChars(folderName);
		String content = options.getString("content");
		String fileName = options.getString("fileName");
		File temPlateFiles = new File(FolderPath);
		// The canonical form resolves any ".." or links left after the traversal-character
		// removal, and a result outside the plugins folder throws before anything is created.
		if(!temPlateFiles.getCanonicalPath().startsWith(canonicalPluginFolder)) {
			throw new Exception("Invalid folder path");
		}

		// Missing nested folders are created before the file is opened, because FileWriter does
		// not create parent directories.
		if(!temPlateFiles.exists()){
			boolean success = temPlateFiles.mkdirs();
		}
		String filePath = FolderPath + File.separator +securityUtil.removeDirectoryTraversalChars(fileName);;
		File file = new File(filePath);
		if(!file.getCanonicalPath().startsWith(canonicalPluginFolder)) {
			throw new Exception("Invalid file path");
		}
		
		// FileWriter(File) truncates an existing file, so the content replaces the old file
		// instead of being appended.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(content);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// The IOException is rethrown after logging, so callers see the failure and no File is
			// returned.
			logger.log(Level.SEVERE, "Exception while Writing a file in PluginHandler", e.getMessage());
			throw e;
		}
	}

	/**
	 * Merges saveObj into the JSON config file under integration/conf and returns false when the
	 * resolved path falls outside that folder.
	 */
	public boolean writeFile(JSONObject saveObj, String fileName) throws Exception {
		String integrationFolderPath = SDDataManager.getInstance().getRootDir()+File.separator+"integration"+ File.separator+"conf"+File.separator;
		String filePath = integrationFolderPath + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
		File integrationFolder = new File(integrationFolderPath);
		File fileToWrite = new File(filePath);
		String canonicalFilePath,canonicalIntegrationFolderPath;
		try {
			canonicalFilePath= fileToWrite.getCanonicalPath();
			canonicalIntegrationFolderPath = integrationFolder.getCanonicalPath();
			// A file resolving outside the conf folder returns false and nothing is written.
			if(canonicalFilePath.startsWith(canonicalIntegrationFolderPath) == false) {
				return false;
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
		}
		JSONObject existingConfig = readFile(fileName);
		// The merge is shallow: a top-level key in saveObj replaces the stored value whole. For
		// example, stored {"a":1,"b":{"x":1}} merged with {"b":{"y":2}} becomes
		// {"a":1,"b":{"y":2}}.
		for(String key : saveObj.keySet()){
			existingConfig.put(key,saveObj.get(key));
		}
		// The merged object is written back as one string, replacing the file's whole contents.
		CommonUtil.getInstance().writeFile(filePath, String.valueOf(existingConfig),integrationFolderPath);
		return true;
	}

	/**
	 * Reads a text file at <root>/integration/<folderName>/<fileName>; both names pass through
	 * removeDirectoryTraversalChars first.
	 */
	public String readFile(JSONObject opts)throws Exception{
		SecurityUtil securityUtil = SecurityUtil.getInstance();
		String intergrationFolder = SDDataManager.getInstance().getRootDir() + File.separator + "integration";
		String templatePath = intergrationFolder+ File.separator+ securityUtil.removeDirectoryTraversalChars(opts.getString("folderName")) + File.separator+ securityUtil.removeDirectoryTraversalChars(opts.getString("fileName"));
		// Defaults to true when the option is absent and is passed straight to
		// CommonUtil.readFile.
		boolean isNewLine = opts.optBoolean("isNewLine", true);
		return CommonUtil.getInstance().readFile(templatePath, isNewLine);
	}

	/**
	 * Returns the portal chosen by the service's handler for this user, or 0 when the user has no
	 * chat for the service, no handler matches, or the reflective call fails.
	 */
	public long portalForPluginUserChat(String serviceName,Long userID) throws Exception {
				if (SDPBotUtil.getInstance().getIntegrationChatID(userID,serviceName) != null) {
					try {
						JSONObject integrationObject = getInstance().getHandler(serviceName);
						if(integrationObject == null){
							return 0;
						}
						String className = integrationObject.getString("handler");
						String methodName = "getPortalForPluginUser";
						Class<?>[] portalParams = {Long.class};
						// The handler's getPortalForPluginUser must be declared on the handler
						// class itself with a single Long parameter, because
						// invokeMethodByClassName uses getDeclaredMethod.
						Object result = invokeMethodByClassName(className, methodName, portalParams,userID);
						return (Long) result;
					} catch (Exception e) {
						logger.log(Level.SEVERE,"AppIntegrations_Handler_Custom.xml not found");
						return 0;
					}
				}
		return 0;
	}

	/**
	 * Runs an internal v3 API call as the thread's current user, limited to four entity names and
	 * three operations; anything else returns null.
	 */
	public APIRequest invokeInternalAPICall(String operation,JSONObject data) throws Exception {
		HashMap transObj = new HashMap();
		Long userID = MDHThreadLocal.getUserId();
		// Entries of the optional "transObj" object are copied into a plain map, which is passed
		// on to each SDPAPIUtil call.
		if(data.has("transObj")){
			transObj.putAll(data.optJSONObject("transObj").toMap());
		}
		JSONArray entities = new JSONArray();
		entities.put("announcement");
		entities.put("request");
		entities.put("task");
		entities.put("solution");
		boolean isValidEntity = false;
		int entitiesLen = entities.length();
		// Exact, case-sensitive match against the allowed list, so "Request" or a missing
		// entityName is rejected.
		for(int i=0; i<entitiesLen; i++){
			if(entities.getString(i).equals(data.optString("entityName"))){
				isValidEntity = true;
				break;
			}
		}
		if(isValidEntity == false){
			return null;
		}
		switch(operation){
		case "GET":
			// The options fromClient default to true, fromReport to false and the path and token
			// fields to null when the data omits them.
			return SDPAPIUtil.invokeListAPICall(data.optString("entityName"),data.optJSONObject("inputData"), null, data.optString("reqPath",null), data.optString("firstToken",null), userID, false, data.optBoolean("fromClient",true) ,data.optString("convOpName",null), data.optString("convOpParam",null),transObj,false ,data.optBoolean("fromReport",false));
		case "ADD":
			return SDPAPIUtil.invokeAddAPI(data.optString("entityName"), data.optString("reqPath",null), data.optJSONObject("inputData"), userID, false, false,data.optBoolean("trackKeys",false), data.optBoolean("fromClient",true), transObj, data.optBoolean("isImport", false),true);
		case "UPDATE":
			// entityID falls back to 0 through optLong when missing.
			return SDPAPIUtil.invokeUpdateAPI(data.optString("entityName"), data.optLong("entityID"), data.optString("reqPath",null), data.optJSONObject("inputData"), userID, false, false, data.optBoolean("trackKeys",false), data.optBoolean("fromClient",true), transObj, data.optBoolean("isImport", false), true);
		default :
			return null;
		}
	}


	/**
	 * The plain key is encrypted first, because the login info is looked up by its encrypted form;
	 * an unknown key gives null, a known one its DataObject under "techKeyDO".
	 */
	public JSONObject validateTechnicianKey(String techKey) throws Exception {
		String encryptedTechKey = TechnicianKeyUtil.getInstance().getEncryptedTechKey(techKey);
		DataObject keyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(encryptedTechKey);
		if(keyDO == null) {
			return null;
		}
		return new JSONObject().put("techKeyDO", keyDO);
	}

	/**
	 * Unlike the technician key, this key is looked up as given; the result is wrapped under
	 * "keyDO", or null when no record exists.
	 */
	public JSONObject validateIntegrationKey(String integrationKey) throws Exception {
		DataObject keyDO = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(integrationKey);
		if(keyDO == null) {
			return null;
		}
		return new JSONObject().put("keyDO", keyDO);
	}

	/**
	 * Only classes assignable to AppIntegrationHandler are run; any other class name returns null
	 * without creating an instance.
	 */
	public Object invokeMethodByClassName(String className, String methodName, Class<?>[] methodParamTypes, Object... methodArgs) throws Exception{
		Class<?> integrationClass = Class.forName(className);
		if(AppIntegrationHandler.class.isAssignableFrom(integrationClass)){
			// A fresh instance is built through the no-argument constructor on each call, so a
			// handler keeps no instance state between calls.
			Object integrationInstance = integrationClass.getDeclaredConstructor().newInstance();
			// getDeclaredMethod finds only methods declared on the class itself, not inherited
			// ones; reflection errors and exceptions thrown by the method propagate to the caller.
			return integrationClass.getDeclaredMethod(methodName, methodParamTypes).invoke(integrationInstance, methodArgs);
		}
		return null;
	}

	/**
	 * Asks the plug-in's handler to authenticate the request and returns its verdict; a missing
	 * handler or any failure returns false.
	 */
	public boolean handlePluginUserAuthentication(HttpServletRequest request,Long userID,String pluginName) {
		try {
			boolean userVerified;
			JSONObject integrationObject = getInstance().getHandler(pluginName);
			if(integrationObject == null){
				return false;
			}
			String className = integrationObject.getString("handler");
			String methodName = "handleUserAuthentication";
			Class<?>[] authParams = {Long.class,HttpServletRequest.class,JSONObject.class};
			// Starts as verified, so the handler only has to set "userVerified" to false to reject
			// the user.
			JSONObject postObj = new JSONObject().put("userVerified",true);
			Object result = invokeMethodByClassName(className, methodName, authParams,userID,request,postObj);
			// A handler that returns a JSONObject without the key counts as unverified, since
			// optBoolean defaults to false.
			userVerified = ((JSONObject) result).optBoolean("userVerified");
			return userVerified;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
		}
		return false;
	}

	/**
	 * Parses a JSON file from integration/conf, returning null when its canonical path lies
	 * outside that folder or cannot be resolved.
	 */
	public JSONObject readFile(String fileName) throws Exception {
		String integrationFolderPath = SDDataManager.getInstance().getRootDir()+File.separator+"integration"+ File.separator+"conf"+File.separator;
		String filePath = integrationFolderPath + SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
		File integrationFolder = new File(integrationFolderPath);
		File fileToRead = new File(filePath);
		String canonicalFilePath,canonicalIntegrationFolderPath;
		try {
			canonicalFilePath= fileToRead.getCanonicalPath();
			canonicalIntegrationFolderPath = integrationFolder.getCanonicalPath();
			if(canonicalFilePath.startsWith(canonicalIntegrationFolderPath) == false) {
				return null;
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
			return null;
		}
		return CommonUtil.getInstance().readJSONFile(filePath);
	}

	public JSONObject executeAPICall(HashMap<String,Object> hmpConnectionDetails) throws Exception {
		// The response is expected to be a JSON object string; other text makes the JSONObject
		// constructor throw.
		String response = (String) CommonUtil.getInstance().getResponseObject(hmpConnectionDetails);
		return new JSONObject(response);
	}

	public JSONObject getPlugVariable() {
		return PLUGHANDLEROBJ;
	}

	/**
	 * Writes into the shared static object, so the value is seen by every later caller of
	 * getPlugVariable in this JVM.
	 */
	public void setPlugVariable(String key, JSONObject setObj) {
		if(PLUGHANDLEROBJ==null) {
			PLUGHANDLEROBJ.put(key, setObj);
		}
		PLUGHANDLEROBJ.put(key, setObj);
	}

	public JSONObject getSDPUserDetails(JSONObject searchCriteria) throws Exception {
		JSONObject list_info = new JSONObject(); 
		// The list call asks for the total count along with the users matching searchCriteria.
		list_info.put("get_total_count", true);
		list_info.put("search_criteria", searchCriteria);
		APIResult userDetails = SDPAPIUtil.invokeListAPICall("user",list_info, null, null,false, false).result;
		return userDetails.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Creates a request for requestObj's userID, choosing the template by name; the
	 * mandatory-field flag passed last is always true.
	 */
	public JSONObject handleCreateRequest(JSONObject requestObj) throws Exception {
		JSONObject inputData = new JSONObject();
		// org.json accepts the single-quoted text, so a userID of 42 gives {"id":42}; a missing
		// userID becomes 0.
		inputData.put("requester",new JSONObject("{'id':"+requestObj.optLong("userID")+"}"));
		inputData.put("subject",requestObj.optString("subject"));
		if(requestObj.has("description")){
			inputData.put("description",requestObj.optString("description"));
		}
		if(requestObj.has("template")) {
			inputData.put("template",new JSONObject().put("name",requestObj.optString("template")));
		}
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request",null,inputData,requestObj.optLong("userID"),false,false,true,false,null,false,true);
		return apiRequest.er.getResultJSON(EntityOperation.ADD);
	}

	/**
	 * A request added for a plug-in's user: its template by id, and the template's mandatory
	 * fields left unchecked when the service's settings say so.
	 */
	public JSONObject handleCreateRequest(JSONObject requestObj, boolean skipMandatoryFields) throws Exception {
		JSONObject inputData = new JSONObject();
		// A missing userID becomes 0 through optLong, both here and as the acting user below.
		inputData.put("requester", new JSONObject().put("id", requestObj.optLong("userID")));
		inputData.put("subject", requestObj.optString("subject"));
		if(requestObj.has("description")) {
			inputData.put("description", requestObj.optString("description"));
		}
		if(requestObj.has("template")) {
			// This overload takes the template by numeric id; a template name in this field would
			// make optLong fall back to 0.
			inputData.put("template", new JSONObject().put("id", requestObj.optLong("template")));
		}
		// The last argument is the inverse of skipMandatoryFields, so passing true sends false;
		// the one-argument overload always sends true.
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, inputData, requestObj.optLong("userID"), false, false, true, false, null, false, !skipMandatoryFields);
		return apiRequest.er.getResultJSON(EntityOperation.ADD);
	}

	public String getUsernameForID(long userID)throws Exception {
		return ServiceDeskUtil.getInstance().getUserName(userID);
	}

	public DataObject getUserLRUCache(Object userID)throws Exception {
		return ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
	}

	public boolean isTechnician(long userID) throws Exception {
		return ServiceDeskUtil.getInstance().isTechnicianCheck(userID);
	}

	public void loadSDPBotCredential(long userID) throws Exception {
		SDPBotUtil.getInstance().loadCredential(userID);
	}

	/**
	 * Returns true when the user has no chat ID for the service in the default portal, false when
	 * one exists or the lookup fails.
	 */
	public boolean getPluginIntegrationChatID(long userID,String serviceName) throws Exception {
		boolean isChatIDnull;
		// remembering the current portal before switching
		Long selectedPortalID = getMDHThreadHelpDesk();
		try {
			// setting default portal for getting chat id
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			// The check runs while the default portal is set; the finally block then restores the
			// caller's portal in every case, including the early return.
			isChatIDnull = (SDPBotUtil.getInstance().getIntegrationChatID(userID,serviceName)) == null;
			return isChatIDnull;
		} catch(Exception e){
			logger.log(Level.INFO,"Exception while getting chat ID");
		}
		finally {
			// switched back to earlier portal 
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
		}
		return false;
	}

	/**
	 * A timestamp takes precedence over a notification ID; with both null an empty object is
	 * returned, and non-numeric text throws NumberFormatException.
	 */
	public JSONObject getDisplayMessageForNotifications(String timeStamp,String notificationID) throws Exception {
		JSONObject notificationsData = new JSONObject();
		if(timeStamp != null) {
			notificationsData = TechnicianSpaceUtil.getInstance().getDisplayMessageForNotifications(Long.valueOf(timeStamp),null);
		} else if(notificationID != null) {
			notificationsData = TechnicianSpaceUtil.getInstance().getDisplayMessageForNotifications(null,Long.valueOf(notificationID));
		}

		return notificationsData;
	}

	public void endPluginIntegrationChat(long userID,String serviceName) throws Exception {
		// Captured before the call so that the finally block can restore the thread's portal
		// whatever endIntegrationChat changes; errors are logged, not thrown.
		Long selectedPortalID = getMDHThreadHelpDesk();
		try{
			SDPBotUtil.getInstance().endIntegrationChat(userID,serviceName);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while ending chat");
		} finally {
			// switched back to earlier portal 
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
		}
	}

	public Map<Long,String> getPluginUserPortals(long userId) throws Exception {
		return MDHSettings.getInstance().getAccessiblePortals(userId);
	}

	public Map<Long,String> getPluginUserProductionPortals(){
	    return MDHSettings.getInstance().getProductionPortals();
	}

	public long getPluginDefaultHelpdesk(){
	    return MDHSettings.getInstance().getDefaultHelpdeskId();
	}

	public long getMDHThreadHelpDesk(){
		return MDHThreadLocal.getHelpdesk();
	}

	/**
	 * Together with setMDHThreadUser, sets the thread-local context that MDHThreadLocal-based
	 * calls in this class read, such as invokeInternalAPICall's user and the portal switches.
	 */
	public void setMDHThreadHelpDesk(long portalID){
		MDHThreadLocal.setHelpdeskId(portalID);
	}

	public void setMDHThreadUser(long userID) {
		MDHThreadLocal.setUserId(userID);
	}

	public JSONObject handlePluginIntegrationChat(long userID, JSONObject replyObj, String serviceName) throws Exception {
		return SDPBotUtil.getInstance().handleIntegrationChat(userID,replyObj,serviceName);
	}

	/**
	 * Returns at most the first ten pending approvals in the bot utility's order.
	 */
	public JSONArray pendingApprovalsForPlugin(long userID) throws Exception {
		JSONArray allPendingApprovals = SDPBotUtil.getInstance().getPendingApprovals(userID);
		JSONArray limitedPendingApprovals = new JSONArray();

		// Define the limit as 10
		int limit = 10;

		// Calculate the number of elements to include in the new array
		int endIndex = Math.min(limit, allPendingApprovals.length());

		// Copy the first 'endIndex' elements from the original array to the new array
		for (int i = 0; i < endIndex; i++) {
			// With 25 pending approvals endIndex is min(10, 25) = 10; with 3 it is 3, and with
			// none the loop is skipped and an empty array is returned.
			limitedPendingApprovals.put(allPendingApprovals.getJSONObject(i));
		}

		return limitedPendingApprovals;	
	}

	public JSONObject openRequestsForPlugin(long userID) throws Exception{
		return SDPBotUtil.getInstance().getOpenRequests(userID);
	}

	/**
	 * Calls initAction on every configured handler and returns true if at least one returned an
	 * ActionForward.
	 */
	public boolean initPlugin() throws Exception {
		boolean isActionForward = false;
		try {
			JSONArray integrationArray = getAllHandlers();
			int arrayLen = integrationArray.length();
			for (int i = 0; i < arrayLen; i++) {
				JSONObject integrationObject = integrationArray.getJSONObject(i);
				try {
					String className = integrationObject.getString("handler");
					String methodName = "initAction";
					// initAction must take no parameters; a handler missing the class or method is
					// logged and skipped while the loop continues.
					Object result = invokeMethodByClassName(className, methodName, new Class<?>[]{});
					// Once true the flag stays true, so a later handler returning something else
					// cannot clear it.
					isActionForward = isActionForward || result instanceof ActionForward;
				} catch (ClassNotFoundException | NoSuchMethodException e) {
					logger.log(Level.SEVERE, "AppIntegrations_Handler_Custom.xml not found");
				}
			}
		} catch(Exception e) {
			// Any other failure, including an invocation error or a null handler list, stops the
			// loop and returns false even if an earlier handler returned an ActionForward.
			return false;
		}
		return isActionForward;
	}

	public String generateOTP(Long userID) throws Exception {
		// A UUID string begins with eight hex digits before its first hyphen, so the result is
		// eight characters of 0-9 and A-F; userID does not affect it.
		return UUID.randomUUID().toString().toUpperCase().substring(0, 8);
	}

	public JSONObject handleAddNote(JSONObject noteObj) {
		// getString and getLong sit outside the try, so a missing content, requestID or userID
		// throws JSONException instead of returning null.
		String noteContent = noteObj.getString("content");
		noteContent = StringEscapeUtils.escapeHtml4(noteContent);
		// Escaping must come before this replacement, otherwise the inserted <br> tags would be
		// escaped too; "a<b\nc" becomes "a&lt;b<br>c".
		noteContent = noteContent.replace("\n", "<br>");
		Long requestID = noteObj.getLong("requestID");
		Long userID = noteObj.getLong("userID");
		JSONObject inputData = new JSONObject();
		StringUtil util = new StringUtil();
		try {
			inputData.put("description", noteContent);
			// The note is always added with show_to_requester true.
			inputData.put("show_to_requester", true);
			String urlPath = "/requests/" + requestID + "/notes";
			NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
			// The note is added as userID through the nested /requests/{id}/notes path; any
			// failure is printed and null is returned.
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputData, navInfo, null, null, false, false, false, userID, false,null,false);
			return apiRequest.er.getResultJSON(EntityOperation.ADD);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public JSONObject getRequestDetails(Long requestID) throws Exception {
		APIResult apiResult = SDPAPIUtil.invokeGetAPI("request", requestID, null, null, false, false, false,null).result;
		return apiResult.getResultJSON(EntityOperation.GET).getJSONObject("request");

	}

	/**
	 * Approves or rejects a request or change approval as the given user, running inside the
	 * portal that owns the entity.
	 */
	public JSONObject handleApprovalAction(JSONObject appObject) throws Exception {
		Long appID = appObject.getLong("appID");
		Long appLevelID = appObject.getLong("appLevelID");
		Long entityID = appObject.getLong("entityID");
		Long approverID = appObject.getLong("userID");
		boolean action = appObject.optBoolean("action");
		Long previousPortalID = MDHThreadLocal.getHelpdesk();
		// Looked up before the try, so a failure here propagates and the thread's portal has not
		// yet been changed.
		Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(entityID);
		MDHThreadLocal.setHelpdeskId(rangePortalId);
		try {
			// The value "request" goes through ApprovalUtil; any other entity is treated as a
			// change.
			if(appObject.getString("entity").equals("request")) {
				return ApprovalUtil.getInstance().requestApprovalAction(action, appObject.getString("comment"), entityID, appLevelID, appID, approverID);
			} else {
				String url = "/api/v3/changes/" + entityID + "/approval_levels/" + appLevelID + "/approvals/" + appID + "/";
				String actionName = "_reject";
				if (action) {
					actionName = "_approve";
				}
				// For entityID 5, level 2, approval 9 and action true the URL is
				// "/api/v3/changes/5/approval_levels/2/approvals/9/_approve"; false ends in
				// "_reject".
				url = url + actionName;
				JSONObject inputData = new JSONObject().put("approval", new JSONObject().put("comments", appObject.getString("comment")));
				APIRequest approvalActionApiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", appID,url, EntityOperation.UPDATE, inputData, approverID,String.valueOf(action),null, false, false, false,false,null,false);
				return approvalActionApiRequest.er.getResultJSON(EntityOperation.UPDATE);
			}
		} catch(Exception e) {
			logger.log(Level.INFO,"Exception while taking action on approval"+e.getMessage());
			return null;
		} finally {
			// Restores the caller's portal after either branch, including when an exception is
			// turned into a null result.
			MDHThreadLocal.setHelpdeskId(previousPortalID);
		}
	}

	/**
	 * Adds a clarification to a request approval, addressed to the request's requester when one
	 * can be found; mode defaults to "whatsapp".
	 */
	public JSONObject handleApprovalClarification(JSONObject appObject) throws Exception {
		Long appID = appObject.getLong("appID");
		Long appLevelID = appObject.getLong("appLevelID");
		Long entityID = appObject.getLong("entityID");
		Long approverID = appObject.getLong("userID");
		Long requesterID = appObject.optLong("requesterID", -1L);
		String mode = appObject.optString("mode", "whatsapp");
		String comment = appObject.optString("comment");

		JSONObject response = new JSONObject();
		Long previousPortalID = MDHThreadLocal.getHelpdesk();
		Long rangePortalId = null;
		try {
			// A failed portal lookup leaves rangePortalId null, and the call then runs in the
			// caller's current portal.
			rangePortalId = MDHSettings.getInstance().getHelpdeskId(entityID);
		} catch(Exception e) {}

		// When no requesterID is supplied the request is fetched to find it; this fetch runs
		// before the portal switch, in the caller's portal, and its errors are ignored.
		if (requesterID == null || requesterID <= 0) {
			try {
				JSONObject requestDetails = getRequestDetails(entityID);
				if (requestDetails != null && requestDetails.optJSONObject("requester") != null) {
					requesterID = requestDetails.optJSONObject("requester").optLong("id", -1L);
				}
			} catch(Exception e) {
			}
		}

		try {
			if (rangePortalId != null) {
				MDHThreadLocal.setHelpdeskId(rangePortalId);
			}
			JSONObject inputData = new JSONObject();
			inputData.put("content", comment);

			// When no requester can be found the "users" array is left out and the clarification
			// is added without recipients.
			if (requesterID != null && requesterID > 0) {
				JSONArray usersArray = new JSONArray();
				usersArray.put(new JSONObject().put("id", requesterID));
				inputData.put("users", usersArray);
			}

			inputData.put("mode", mode);

			String url = "/requests/" + entityID + "/approval_levels/" + appLevelID + "/approvals/" + appID + "/clarifications";

			APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("approval_clarification", url, inputData, approverID, false, false, false, true, null, false, false);

			// The nested result is preferred when the call succeeded; otherwise the top-level
			// error result is used, and when neither exists an empty object is returned.
			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest) && apiRequest.result != null && apiRequest.result.er != null) {
				response = apiRequest.result.er.getResultJSON(EntityOperation.ADD);
			} else if (apiRequest.er != null) {
				response = apiRequest.er.getResultJSON(EntityOperation.ADD);
			}

		} catch(Exception e) {
			logger.log(Level.INFO, "Exception while adding approval clarification" + e.getMessage());
			// Unlike handleApprovalAction, failures are rethrown after logging instead of
			// returning null.
			throw e;
		} finally {
			// Always switch back to previous portal
			MDHThreadLocal.setHelpdeskId(previousPortalID);
		}
		return response;
	}

	public boolean isLoginEnabled(Long userID) throws Exception {
		// A user counts as able to log in exactly when a login row exists.
		Row loginRow = HdSDAuthorizationUtil.getInstance().hasLogin(userID);
		if (loginRow == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Offers the notification to each handler with notification enabled, stops at the first one
	 * returning a JSONObject, and otherwise falls back to WhatsApp.
	 */
	public JSONObject sendNotification(JSONObject desktopObj,Long userID) throws Exception {
		JSONArray integrationArray = getAllHandlers();
		if(integrationArray != null) {
			int arrayLen = integrationArray.length();
			// Order follows the configuration file, so when several handlers reply only the first
			// one's result is returned.
			for (int i = 0; i < integrationArray.length(); i++) {
				JSONObject integrationObject = integrationArray.getJSONObject(i);	
				boolean isNotificationEnabled = integrationObject.optBoolean("notification",false);
				if (isNotificationEnabled && integrationObject.has("handler")) { 
					try {
						String className = integrationObject.getString("handler");
						String methodName = "sendNotification";
						Class<?>[] notifParams = {JSONObject.class,Long.class};
						Object result = invokeMethodByClassName(className, methodName, notifParams,desktopObj,userID);
						if(result != null && result instanceof JSONObject) {
							// Returning here skips the WhatsApp push; it runs only when no handler
							// produced a JSONObject.
							return (JSONObject) result;
						}
					}catch (ClassNotFoundException | NoSuchMethodException e) {
						// Only a missing class or method is skipped; other reflective failures
						// propagate out of this method before the WhatsApp fallback.
						logger.log(Level.SEVERE,"AppIntegrations_Handler_Custom.xml not found");
					}
				}
			}
		}
		try {
			WhatsAppHandler.getInstance().sendNotification(desktopObj,userID);
		} catch (Exception e) {
			logger.log(Level.INFO,"Unable to push WhatsApp notifications");
		}
		// The WhatsApp path always ends in null, so callers cannot tell a WhatsApp send from no
		// send.
		return null;
	}

	/**
	 * Returns the configured handler list, reading the XML only the first time and null when
	 * reading or parsing fails.
	 */
	public JSONArray getAllHandlers() throws Exception {
		JSONArray integrationsArray = new JSONArray();
		// Added Plugin Handler Object to avoid Repetive File Read
		if(PLUGHANDLEROBJ.has("integrationsArray")) {
			// Once cached, later edits to the XML file are not seen until the "integrationsArray"
			// key is replaced.
			integrationsArray = PLUGHANDLEROBJ.optJSONArray("integrationsArray");
		}
		else
		{
			try {
				JSONObject plugins = readConfigurationXML("AppIntegrations_Handler_Custom.xml");
				// The converted XML holds "integration" as an array or as a single object; both
				// forms are normalized to an array here.
				if(plugins.optJSONArray("integration") != null) {
					integrationsArray = plugins.getJSONArray("integration");
				}
				else {
					JSONObject integrationObject = plugins.getJSONObject("integration");
					integrationsArray.put(integrationObject);
				}
				// A failure leaves the cache unset, so the next call tries to read the file again.
				PLUGHANDLEROBJ.put("integrationsArray",integrationsArray);
			}
			catch (Exception e) {
				logger.log(Level.INFO, "File not found");
				return null;
			}
		}
		return integrationsArray;
	}

	/**
	 * Returns the first handler entry whose "name" exactly equals serviceName, or null when none
	 * matches.
	 */
	public JSONObject getHandler(String serviceName) throws Exception {
		JSONArray integrationArray = getAllHandlers();
		JSONObject handlerObject = null;
		int arrayLen = integrationArray.length();
		for (int i = 0; i < arrayLen; i++) {
			JSONObject integrationObject = integrationArray.getJSONObject(i);	
			String integrationName = integrationObject.optString("name");
			if(integrationName.equals(serviceName) ){
				handlerObject = integrationObject;
				break;
			}
		}
		return handlerObject;
	}

	private JSONObject readConfigurationXML(String fileName) throws Exception {		
		try {
			// Resolved from the working directory's parent, not from getRootDir as the other file
			// methods here are.
			String xmlPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "integration" + File.separator + "conf" + File.separator + fileName;
			Document xmlFile = CommonUtil.getInstance().getXmlDocument(xmlPath);
			String query = "integrations";
			Node node = CommonUtil.getInstance().findElement(xmlFile, query);
			// Returns the content of the "integrations" element; any failure is logged and gives
			// null.
			return (CommonUtil.getInstance().convertXmlNodeToJsonObject(node)).getJSONObject("integrations");
		}
		catch(Exception e) {
			logger.log(Level.INFO, "{0} not found", new Object[]{fileName});
		}
		return null;
	}

	public String encryptValue(String value) throws Exception
	{
		return IntegrationUtil.getInstance().getEncryptedValue(value);
	}

	public String decryptValue(String value) throws Exception
	{	
		return IntegrationUtil.getInstance().getDecryptedValue(value);
	}

	/**
	 * Errors are printed and turned into null, so callers must handle a null ID.
	 */
	public Long getCurrentUserId() {
		try {
			return ServiceDeskUtil.getInstance().getUserId();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getUserTypeinSDP(Long userID) {
		try {
			return ServiceDeskUtil.getInstance().getUserType(userID);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Long getUserChatID(Long userID,String serviceName) throws Exception {
		return SDPBotUtil.getInstance().getIntegrationChatID(userID,serviceName);
	}

	/**
	 * Loads the bot's credential for userID on this thread, sends the message as plain text, and
	 * flushes the credential in the finally block whether the send succeeded or not.
	 */
	public void sendMessagetoSDPChat(Long chatID,Long userID,String message_type,String message) throws Exception {
		try {
			SDPBotUtil.getInstance().loadCredential(userID);
			ChatUtil.getInstance().sendMessageToChat(chatID, "text", message);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			flushCredentials();
		}
	}

	/**
	 * Flushes only when a credential is present on the thread, so it can be called after a failed
	 * load.
	 */
	public void flushCredentials(){
		Credential cred=AuthUtil.getUserCredential();
		if(cred != null){
			AuthUtil.flushCredentials();
		}
	}

	private Boolean checkifOTPisExpired(JSONObject otpObject) {
		Long OTP_expiry=otpObject.getLong("Expiry");
		// The boundary counts as expired: an OTP with Expiry t is rejected at exactly time t.
		if(System.currentTimeMillis() >= OTP_expiry){
			return true;
		}
		return false;
	}

	/**
	 * Sends a fresh eight-character OTP by mail and returns it, or null when sending fails.
	 */
	private String sendOTPtoUser(String mail_id,String serviceName,JSONObject mailObj){
		try {
			String OTP= UUID.randomUUID().toString().toUpperCase().substring(0,8);

			String mailsub="";
			String maildesc="";
			if(mailObj!=null && !mailObj.isEmpty()) {
				mailsub= mailObj.optString("subject");
				maildesc= mailObj.optString("description");
				// The subject and description templates may contain ${{service}} and ${{OTP}}, and
				// every occurrence is replaced.
				mailsub=mailsub.replaceAll("\\$\\{\\{service}}", serviceName);
				mailsub=mailsub.replaceAll("\\$\\{\\{OTP}}", OTP);
				maildesc=maildesc.replaceAll("\\$\\{\\{service}}", serviceName);
				maildesc=maildesc.replaceAll("\\$\\{\\{OTP}}", OTP);
			}
			// An empty or missing template field falls back to the default text that carries the
			// service name and OTP.
			String subject= mailsub.equals("")?"Login to SDP from "+serviceName:mailsub;
			String content= maildesc.equals("")? "To login into the SDP from "+serviceName+",Please use the OTP "+OTP+".":maildesc;
			sendMail(mail_id,subject,content);

			return OTP;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The expiry also acts as a resend cooldown, and the status code tells which path was taken:
	 * 200 new, 210 re-sent, 400 cooldown, 500 mail failure.
	 */
	public synchronized JSONObject sendEmailOTPtoUser(String serviceName,String email,Long validity,JSONObject mailObj) {
		if(validity==null) {
			// Defaults to 300000 ms, five minutes: an OTP sent at time t expires at t+300000, and
			// a resend request at t+120000 gets status 400.
			validity=300000L;
		}
		JSONObject OTPstatus=new JSONObject();
		if(serviceOTPs.containsKey(email)) {
			JSONObject user_services=(JSONObject)serviceOTPs.get(email);
			if(user_services.has(serviceName)==true) {
				JSONObject user_OTPs=user_services.getJSONObject(serviceName);
				// While the OTP is still valid no new one is sent, so a second request within the
				// validity window cannot replace it.
				if(checkifOTPisExpired(user_OTPs)==false) {
					OTPstatus.put("status_code", 400).put("message","OTP cooldown is not yet finished");
					return OTPstatus;
				}
				String otp=sendOTPtoUser(email,serviceName,mailObj);
				if(otp==null) {
					OTPstatus.put("status_code", 500).put("message","error while sending email");
					return OTPstatus;
				}
				// The stored entry is updated only after the mail is sent, so a failed send keeps
				// the old, expired OTP in place.
				user_OTPs.put("OTP", otp)
				.put("Expiry", System.currentTimeMillis()+validity);
				((JSONObject)serviceOTPs.get(email)).put(serviceName, user_OTPs);
				OTPstatus.put("status_code", 210).put("message","OTP re-sent");
				return OTPstatus;
			}
			else {
				String otp=sendOTPtoUser(email,serviceName,mailObj);
				if(otp==null) {
					OTPstatus.put("status_code", 500).put("message","error while sending email");
					return OTPstatus;
				}
				JSONObject otp_obj=new JSONObject().put("OTP", otp)
						.put("Expiry", System.currentTimeMillis()+validity);
				((JSONObject)serviceOTPs.get(email)).put(serviceName, otp_obj);
				OTPstatus.put("status_code", 200).put("message","new OTP sent");
				return OTPstatus;
			}
		}
		else {
			String otp=sendOTPtoUser(email,serviceName,mailObj);
			if(otp==null) {
				OTPstatus.put("status_code", 500).put("message","error while sending email");
				return OTPstatus;
			}
			JSONObject otp_obj=new JSONObject().put("OTP", otp)
					.put("Expiry", System.currentTimeMillis()+validity);
			JSONObject user_obj=new JSONObject().put(serviceName, otp_obj);
			// The first OTP for an email creates its per-service map.
			serviceOTPs.put(email, user_obj);
			OTPstatus.put("status_code", 200).put("message","new OTP sent");
			return OTPstatus;
		}


	}

	/**
	 * Checks an OTP and removes the entry once it matches or has expired, so a matched OTP cannot
	 * be used twice.
	 */
	public synchronized JSONObject verifyUserOTP(String serviceName,String mail,String otp) {
		JSONObject OTPstatus=new JSONObject();
		if(serviceOTPs.containsKey(mail)) {
			JSONObject user_services=(JSONObject)serviceOTPs.get(mail);
			if(user_services.has(serviceName)==true) {
				JSONObject user_OTPs=user_services.getJSONObject(serviceName);
				// The OTP is compared before its expiry, so a correct but late OTP gives 210 while
				// a wrong, late one gives 230.
				if(otp.equals(user_OTPs.getString("OTP"))) {
					if(checkifOTPisExpired(user_OTPs)) {
						((JSONObject)serviceOTPs.get(mail)).remove(serviceName);
						OTPstatus.put("status_code", 210).put("message","OTP expired");
						return OTPstatus;
					}
					else {
						((JSONObject)serviceOTPs.get(mail)).remove(serviceName);
						OTPstatus.put("status_code", 200).put("message","OTP is valid");
						return OTPstatus;
					}
				}else if(checkifOTPisExpired(user_OTPs)) {
					((JSONObject)serviceOTPs.get(mail)).remove(serviceName);
					OTPstatus.put("status_code", 230).put("message","OTP expired prompt to re-generate");
					return OTPstatus;
				}else {
					// A wrong OTP that has not expired stays stored, so the user may retry until
					// the expiry time.
					OTPstatus.put("status_code", 220).put("message","OTP invalid prompt to re-try");
					return OTPstatus;
				}
			} else{
				// Both the unknown-email and the unknown-service cases return the same 400 status.
				OTPstatus.put("status_code", 400).put("message","no OTP found for user");
				return OTPstatus;
			}

		}else {
			OTPstatus.put("status_code", 400).put("message","no OTP found for user");
			return OTPstatus;
		}

	}

	//getting user's notifications
	public JSONArray getUserLatestNotifications(Long userID,JSONObject list_info) {
		JSONArray notifications=new JSONArray();
		try {
			// The list runs under the bot's credential for userID, which the finally block
			// flushes; any error returns an empty array.
			loadSDPBotCredential(userID);
			 APIResult apiResult = SDPAPIUtil.invokeListAPICall("user_notification",list_info,null,null, true, false).result;
			notifications = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("user_notifications");
		}catch(Exception e) {
			e.printStackTrace();
			return notifications;
		}finally {
			flushCredentials();
		}
		return notifications;
	}

	public Boolean isSupportGroupMandated() throws Exception{
		return ChatUtil.getInstance().isSupportGroupMandate();
	}

	//getting support groups for chat
	public JSONArray getSupportGroupsforChat() {
		JSONArray supportGroupArray= new JSONArray();
		try {
			JSONObject listInfo= new JSONObject();
			// Asks for the first 100 support groups sorted by name in ascending order through the
			// chats/group path, and returns an empty array on any error.
			listInfo.put("start_index",1);
			listInfo.put("row_count",100);
			listInfo.put("sort_field","name");
			listInfo.put("sort_order","asc");
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("support_group",listInfo,"chats/group",null,false,false).result;
			supportGroupArray = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("group");
		}catch(Exception e) {
			e.printStackTrace();
		}
		return supportGroupArray;
	}
}
