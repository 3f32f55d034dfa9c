/*
 * Serves API requests by funnelling every HTTP method into one flow, which sends each request down
 * one of two paths. Requests with a v3 Accept header, attachment URLs under most parents, and URLs
 * the v2 parser rejects go to handleCall. That path builds an APIRequest, checks ETags, runs the
 * APIHandler and writes the APIResult as JSON or as a streamed file. Other requests are parsed
 * into an SDPAPIForm (entity, ID, operation, parents), then authenticated, version-checked, loaded
 * with input, run through the module executor and written out. The form is the shared state that
 * carries parsed values between these steps, so URL parsing must run first: it picks the executor
 * that later steps read.
 */
package com.calvodex.servicedesk.sdpapi.v2.servlet;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.servlet.SDPAPIListUtil;
import com.calvodex.servicedesk.sdpapi.servlet.SDPAPIResponseConstructor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIV2Servlet extends HttpServlet{
	private static Logger logger = Logger.getLogger(SDPAPIV2Servlet.class.getName());
	/**
	 * Maps the operation strings passed by the do* methods to EntityOperation values for the v3
	 * path and for sendResponse; lookups are case-sensitive, with "GET" in upper case and the
	 * others in lower case.
	 */
	private static HashMap<String, EntityOperation> operationMap=null;
	
	static
	{
		operationMap=new HashMap<String, EntityOperation>(); 
		operationMap.put("GET", EntityOperation.GET);
		operationMap.put("add", EntityOperation.ADD);
		operationMap.put("update", EntityOperation.UPDATE);
		operationMap.put("delete", EntityOperation.DELETE);
	}

	
	/**
	 * Each do* method passes a fixed operation string. Any exception escaping doOperation is
	 * logged and answered with 500 only if nothing is committed yet; otherwise the client keeps
	 * whatever was already written.
	 */
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			doOperation(request, response, "GET");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	/**
	 * PUT is handled as "update", with the same 500 fallback as doGet.
	 */
	public void doPut(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			doOperation(request, response, "update");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	/**
	 * POST is handled as "add", and DELETE below as "delete".
	 */
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			doOperation(request, response, "add");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	public void doDelete(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			doOperation(request, response, "delete");
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if(!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	/**
	  * This method will work as main method for handling the API request,
	  * all the methods in flow will be invoked from this method.
	  */
	private void doOperation(HttpServletRequest request,HttpServletResponse response,String operation) throws Exception
	{
		// The operation name given here can later be rewritten to GET_ALL, or back to GET, while
		// the URL tokens are parsed.
		SDPAPIForm apiForm = new SDPAPIForm(operation, 2);
		
		// The old servlet path always ends with an error message in the v2 format. A path of
		// /notifications gets the version-incompatibility message instead of the not-supported
		// one.
		if("/sdpapiv2".equalsIgnoreCase(request.getServletPath())) {
			String errorMgs = "sdp.api.v2.notsupported";
			if("/notifications".equalsIgnoreCase(request.getPathInfo())) {
				errorMgs = "sdp.api.v2.version.notcompatible";
			}
			ServiceDeskException apiException = MessageUtil.getInstance().constructSDException(errorMgs);
			MessageUtil.getInstance().handleServiceDeskException(apiForm, apiException);
			writeOutputInResponse(request,response,apiForm);
			return;
		}
		
		// A matching Accept header sends the whole request to the v3 path, skipping every v2
		// parsing and authentication step below.
		String acceptHeader = request.getHeader("Accept");
		if(acceptHeader != null && (acceptHeader.endsWith("vnd.calvodex.v3+json") || acceptHeader.equals("application/vnd.calvodex.sdp.v3+json"))) {
			handleCall(request, response, operationMap.get(operation));
			return;
		}
		
		apiForm.setHttpRequest(request);
		
		List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), apiForm);
		// The activities shortcut applies only when the path has exactly one token, "activities";
		// on a build where isServiceDeskBuild is false the method returns without writing
		// anything.
		if (urlTokenList.size() == 1 && urlTokenList.contains("activities"))
		{
			if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				// If this class lookup fails, the exception leaves doOperation before the inner
				// try, and the do* method logs it and answers 500.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				try
				{
					// input_data is optional and a null JSON object is passed when it is absent.
					// Any failure is answered as a failure message under the "activities" entity
					// name rather than as a 500.
					Boolean isRequestFromClient = isRequestFromClient(request);
					String inputString = request.getParameter("input_data");
					JSONObject inputJson = (inputString == null) ? null : new JSONObject(inputString);
					ListResponse listResponse = sdpBridge.getActivityList(inputJson, isRequestFromClient);
					APIResult result = new APIResult(listResponse);
					sendResponse(request, response, result, operationMap.get(operation));
				}
				catch (Exception apiException)
				{
					logger.log(Level.SEVERE, apiException.getMessage(), apiException);
					EntityMessages messages = new EntityMessages();
					messages.addFailure(apiException);
					EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("activities");
					er.addMessages(messages);
					APIResult result = new APIResult(er);
					sendResponse(request, response, result, operationMap.get(operation));
				}
			}
			return;
		}
		
		try
		{
			// URL parsing has its own try, so any exception here, an invalid-URL error included,
			// reroutes the request to the v3 handler instead of producing a v2 error.
			loadURLInputsToForm(request, apiForm);
			
			//attachments of other parents and of release notifications are served by the v3 handler
			boolean isReleaseNotification = "notifications".equals(apiForm.getParentEntity()) && "releases".equals(apiForm.getGrandParent()); 
			
			// For example, attachments under parent "requests" go to the v3 handler. Attachments
			// under "notifications" go there only when the grandparent is "releases". Attachments
			// with no parent stay on the v2 path.
			if("attachments".equals(apiForm.getEntity()) && (apiForm.getParentEntity() != null && (!apiForm.getParentEntity().equals("notifications")||isReleaseNotification)))
			{
				handleCall(request, response, operationMap.get(operation));
				return;
			}
		}
		catch(Exception ex)
		{
			handleCall(request, response, operationMap.get(operation));
			return;
		}
	
		try
		{
			// Authentication runs first, so a rejected caller reaches nothing else. Input loading
			// needs the executor chosen during URL parsing. An exception from any of the four
			// steps is logged at INFO and turned into error output on the form, which is still
			// written below.
			invokeUserAuthentication(request,response,apiForm);
			checkMCVersionCompatibility(request,response,apiForm);
			loadInputDataFromRequest(request, response, apiForm);
			invokeModuleExecutor(request,response,apiForm);
		}
		catch(Exception apiException)
		{
			logger.log(Level.INFO, "Exception while processing api request. Message ---> "+apiException.getMessage());
			MessageUtil.getInstance().handleServiceDeskException(apiForm, apiException);
		}
		writeOutputInResponse(request,response,apiForm);
		
	}
	/**
	 * Serves the v3 path: it builds an APIRequest, applies the entity and ETag checks, runs the
	 * entity's handler and writes the result. Every failure becomes a failure-message response
	 * through exceptionHandling.
	 */
	private void handleCall(HttpServletRequest request,HttpServletResponse response,EntityOperation operation)
	throws ServletException,IOException
	{
		long startTime=System.currentTimeMillis();
		
		// The Accept info is held in the thread-local APIContext, which the finally block clears
		// so the next request on the same thread doesn't see it.
		APIContext.storeAcceptsHeaderInfo(request);


		APIResult result=null;
		String entityName = null;

		// "start" holds the absolute start time, while the other entries hold milliseconds elapsed
		// since then. The map is logged once in finally.
		HashMap<String, Long> time=new HashMap<String, Long>();
		time.put("start", startTime);

		try{

			// The cast requires the request to be wrapped by SecurityRequestWrapper; otherwise the
			// ClassCastException is caught below and becomes an error response. A rule whose path
			// ends in the generic pattern counts as having no specific rule and fails with 4007.
			ActionRule rule=((SecurityRequestWrapper) request).getURLActionRule();
			if(rule.getPath().endsWith("/[a-z0-9_/]+"))
			{
				logger.severe("URL Rule for the given path is not configured");		
				throw new SDPAPIException(4007);

			}
			time.put("init", System.currentTimeMillis()-startTime);

			// A request that resolves to no entity is rejected with 4007 before any handler is
			// looked up.
			APIRequest apiRequest=APIRequest.getInstance(request , response, operation);//No I18N
			
			// The web-client flag and Referer are kept as transient values on the APIRequest for
			// the handler to read.
			boolean fromWebClient = isRequestFromClient(request);
			apiRequest.setTransientValue("fromWebClient",fromWebClient); //No I18N
			apiRequest.setTransientValue("Referer",request.getHeader("Referer")); //No I18N
            SDResourceBundle bnd=new SDResourceBundle(request);
            MDHThreadLocal.setAdditionalInfo("SDResourceBundle",bnd); //No I18N

            

			if(apiRequest.entity == null)
			{
				throw new SDPAPIException(4007);
			}

			// Add, update and delete calls carrying this exact User-Agent are refused with 4002
			// when the entity belongs to the Admin group; GETs with that agent still pass.
			if("Deluge".equalsIgnoreCase(request.getHeader("User-Agent")) && ((EntityOperation.ADD.equals(operation))|| (EntityOperation.UPDATE.equals(operation)) || (EntityOperation.DELETE.equals(operation))) && "Admin".equalsIgnoreCase(apiRequest.entity.getGroup())) //No I18N
			{
				throw new SDPAPIException(4002);
			}

			boolean validETag=false;
			String incomingETag = request.getHeader("If-None-Match");

	        // The ETag is checked only for a GET of a convenience operation or of a single id.
	        // List reads always run the handler.
	        if(apiRequest.convenienceOperationName !=null && apiRequest.operation.equals(EntityOperation.GET))
	        {
	        	validETag=ETagStore.isETagValid(apiRequest.entity, apiRequest.entityId, apiRequest.convenienceOperationName, incomingETag);
	        }
	        else if(apiRequest.operation.equals(EntityOperation.GET) && apiRequest.entityId !=null)
	        {
	        	validETag=ETagStore.isETagValid(apiRequest.entity, apiRequest.entityId, incomingETag);
	        }

	        // A matching ETag answers 304 with no body, and the handler is never invoked.
	        if(validETag)
	        {
	        	writeResponse(response, null, "application/json", HttpServletResponse.SC_NOT_MODIFIED, null);
	        	return;
	        }

	        time.put("got entityObj", System.currentTimeMillis()-startTime);

			APIHandler handler = apiRequest.getAPIHandler();

			time.put("getting handler", System.currentTimeMillis()-startTime);

			handler.handleAPICall(apiRequest);

			time.put("getting response obj", System.currentTimeMillis()-startTime);
			
			// Internal fields are stripped only from plain entity calls. When a non-blank
			// convenience operation name is set, the result is sent as the handler built it.
			if((apiRequest.convenienceOperationName==null || apiRequest.convenienceOperationName.trim().isEmpty()) && apiRequest.result !=null)
			{
				apiRequest.result.removeInternalFields(apiRequest.entity);
			}

			sendResponse(request, response, apiRequest.result, operation);

		}catch(SDPAPIException sdpException) {
			exceptionHandling(request,response,operation,sdpException);
			return;
		}catch(Exception exception) {
			logger.log(Level.SEVERE, exception.getMessage(),exception);
			exceptionHandling(request,response,operation,exception);
			return;
		}
		finally
		{
        	time.put("after writing response", System.currentTimeMillis()-startTime);
			APIContext.clearThreadLocal();
			logger.info("time taken:"+time);
		}
	}
	
	/**
	 * Wraps the exception as a single failure message in a response with no entity name; the HTTP
	 * status comes from the APIResult for the given operation.
	 */
	private void exceptionHandling(HttpServletRequest request,HttpServletResponse response,EntityOperation operation,Exception exception) {
		EntityMessages messages = new EntityMessages();
		messages.addFailure(exception);
		EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(null);
		entityOrRelationshipResponse.addMessages(messages);
		APIResult apiResult = new APIResult(entityOrRelationshipResponse);
		sendResponse(request, response, apiResult, operation);
	}
	
	/**
	 * A header takes precedence over a parameter of the same name. The result is true only when
	 * neither TECHNICIAN_KEY nor AUTHTOKEN is present; for example, a request with only an
	 * AUTHTOKEN parameter returns false.
	 */
	private boolean isRequestFromClient(HttpServletRequest req) {
		String techKey = (req.getHeader("TECHNICIAN_KEY") != null) ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
		if (techKey == null) {
			techKey = (req.getHeader("AUTHTOKEN") != null) ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
		}
		return techKey == null;
	}
	
	 /**
		 * To validate the user with the technician key/authtoken and authorization header token along with scope checks.
		 */
		private void invokeUserAuthentication(HttpServletRequest request,HttpServletResponse response,SDPAPIForm apiForm) throws Exception
		{
			// Entities that need login always go through token authentication. Non-login entities
			// first ask their executor and fall back to token authentication only when it refuses.
			if(!apiForm.isNonLoginEntity())
			{
				SDPAPIAuthenticationUtil.getInstance().invokeApiAuthentication(request,response,apiForm,"json");
				logger.log(Level.FINE, "Api request passed through the authentication");
			}
			else
			{
				Boolean isAuthenticated=apiForm.getModuleExecutor().hasNonloginAuthorization(apiForm);
				if(isAuthenticated)
				{
					logger.log(Level.FINE, "Api request passed through the non login-authentication");
				}
				else
				{
					SDPAPIAuthenticationUtil.getInstance().invokeApiAuthentication(request,response,apiForm,"json");
				    logger.log(Level.FINE, "Api request passed through the authentication");
				}
			}
		}
		
		/**
		 * To load the URL inputs like entity name, entity id to corresponding form object. 
		 * @param request
		 * @param apiForm
		 * @throws Exception
		 */
	private void loadURLInputsToForm(HttpServletRequest request,SDPAPIForm apiForm) throws Exception
	{
			// The ids parameter is loaded before the tokens are parsed, because the token parsing
			// and the ID check below read the size of getEntityIDs.
			apiForm.setEntityIDs(request.getParameter("ids")); //No I18N
			String requestFrom = request.getHeader("requestFrom");
			// Mobile clients are recognised here by a case-insensitive match on the requestFrom
			// header.
			if("sdpmobilenative".equalsIgnoreCase(requestFrom)) {
				apiForm.setMobileClient(Boolean.TRUE);
			}
			loadURLTokensToForm(request, apiForm);
			
			// A GET that ends up with neither a single ID nor an ID list is treated as a list
			// read. The chosen executor must then accept the raw path info, or the URL is
			// rejected.
			if("GET".equals(apiForm.getOperationName()) && apiForm.getEntityID()==null && apiForm.getEntityIDs().size()==0)
			{
				apiForm.setOperationName("GET_ALL");
			}
			if(!apiForm.getModuleExecutor().isValidAPIRequest(request.getPathInfo()))
			{
				throwInvalidURLException();
			}
		
	}
	
	/**
	 * Get the URL tokens from the servlet request and load the URL tokens into the form object. 
	 * @param request
	 * @param apiForm
	 * @throws Exception
	 */
	private void loadURLTokensToForm(HttpServletRequest request,SDPAPIForm apiForm) throws Exception
	{
		List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), apiForm);
		
		int urlLength = urlTokenList.size();
		// An empty path is rejected, as are asset_loans with history, approval_levels with
		// changes, and any path containing checklists.
		if(urlLength==0 || (urlTokenList.contains("asset_loans") && urlTokenList.contains("history")) //No I18N
				|| (urlTokenList.contains("approval_levels") && urlTokenList.contains("changes")) //No I18N
				|| urlTokenList.contains("checklists")
				) //No I18N
		{
			throwInvalidURLException();
		}
		loadEntityOperationTokensToForm(urlTokenList, urlLength, apiForm);
		
		loadParentTokensToForm(apiForm,urlTokenList);
		
	}
	
	/**
	 * Load the tokens recieved for entity operation URL tokens into the form object.
	 * 
	 * @param urlTokenList
	 * @param urlLength
	 * @param apiForm
	 * @throws Exception
	 */
	private void loadEntityOperationTokensToForm(List urlTokenList,int urlLength,SDPAPIForm apiForm) throws Exception
	{
		// Only paths whose first token is one of these modules may end in "history".
		List<String> historyModules=Arrays.asList("requests", "tasks", "milestones", "projects", "ziaconfigurations");
		// urlLength now holds the index of the last token, and each later decrement moves one
		// token to the left.
		urlLength--;
		String token = (String)urlTokenList.get(urlLength);
		
		// A GET whose last token isn't numeric is first assumed to be a list read.
		if("GET".equals(apiForm.getOperationName()) && !StringUtil.isNumeric(token))
		{
			apiForm.setOperationName("GET_ALL");
			
			if("history".equals(token)) //No I18N
			{
				if(!historyModules.contains(urlTokenList.get(0)))
					throwInvalidURLException();
			}
			
			// If no executor matches that token, it must be an operation on a single entity, so
			// the name reverts to GET.
			if(!hasModuleExecutor(apiForm, token))
			{
				apiForm.setOperationName("GET");
			}
		}
		// Each successful lookup replaces the form's executor, so the executor left in place comes
		// from the last token that matched.
		if(hasModuleExecutor(apiForm, token))
		{
			apiForm.setEntity(token);
		}
		else if(urlLength>0) 
		{
			// Example: requests/12 where "12" matches no executor: the ID becomes 12, and
			// "requests" becomes the entity if an executor matches it.
			if(StringUtil.isNumeric(token))
			{
				apiForm.setEntityID(Long.parseLong(token));
				if(urlLength<1)
					throwInvalidURLException();
				
				urlLength--;
				if(hasModuleExecutor(apiForm, (String)urlTokenList.get(urlLength)))
					apiForm.setEntity((String)urlTokenList.get(urlLength));
			}
			else
			{
				// A last token that is neither numeric nor an entity is the sophisticated
				// operation. Example: requests/12/close with no ids parameter sets the operation
				// to "close", the ID to 12 and the entity to "requests".
				apiForm.setSophisticatedOperation(token);
				
				if((apiForm.getEntityIDs().size()==0 && urlLength<2) || (apiForm.getEntityIDs().size()>0 && urlLength<1))	// 2 in case of [entity][id][sophisticatedOperation]
																				// 1  in case of [entity][sophisticatedOperation]
				{
					throwInvalidURLException();
				}
				
				// When the ids parameter is present, no ID token is expected between the entity
				// and the operation.
				if(apiForm.getEntityIDs().size()==0)
				{
					urlLength--;
					if(StringUtil.isNumeric((String)urlTokenList.get(urlLength)))
					{
						apiForm.setEntityID(Long.parseLong((String)urlTokenList.get(urlLength)));
					}
					else
					{
						throwInvalidURLException();
					}
				}
				urlLength--;
				if(hasModuleExecutor(apiForm, (String)urlTokenList.get(urlLength)))
					apiForm.setEntity((String)urlTokenList.get(urlLength));
			}
		}
		// The ID check runs only once an executor has been found; a missing required ID fails with
		// the id-required message.
		if(apiForm.getModuleExecutor() !=null && !check_If_EntityIdRequired(apiForm)) //[Entity ID/IDs validation]
		{
			throw MessageUtil.getInstance().constructSDException("sdp.api.validation.id.required"); //No I18N
		}
	}
	
	/**
	 * Load the tokens recieved for parent entity operation URL tokens into the form object.
	 * 
	 * @param urlTokenList
	 * @param apiForm
	 * @throws Exception
	 */
	private void loadParentTokensToForm(SDPAPIForm apiForm,List urlTokenList) throws Exception
	{
		// The entity and operation are removed by value, and the ID by its last position. For
		// example, requests/5/notes/5 removes index 3, which leaves requests and 5 as the parent.
		urlTokenList.remove(apiForm.getEntity());
		if(apiForm.getEntityID()!= null)
		{
			urlTokenList.remove(urlTokenList.lastIndexOf(apiForm.getEntityID().toString()));
		}
		if(apiForm.getSophisticatedOperation()!= null)
		{
			urlTokenList.remove(apiForm.getSophisticatedOperation());
		}
		
		int urlLength = urlTokenList.size();
		if(urlLength>0)
		{
			// The tokens left over must be [parent, parentId] or [grandparent, grandparentId,
			// parent, parentId]; any other count, or a non-numeric ID, is an invalid URL.
			if(urlLength!=2 && urlLength!=4)
				throwInvalidURLException();
			
			urlLength--;
			String token = (String)urlTokenList.get(urlLength);
			if(StringUtil.isNumeric(token))
			{
				apiForm.setParentEntityID(Long.parseLong(token));
			}
			else
			{
				throwInvalidURLException();
			}
			
			urlLength--;
			
			apiForm.setParentEntity((String)urlTokenList.get(urlLength));
			if(urlLength>0)
			{
				urlLength--;
				token = (String)urlTokenList.get(urlLength);
				if(StringUtil.isNumeric(token))
				{
					apiForm.setGrandParentId(Long.parseLong(token));
				}
				else
				{
					throwInvalidURLException();
				}
				urlLength--;
				apiForm.setGrandParent((String)urlTokenList.get(urlLength));
			}
		}
	}
	/**
	 * Has a side effect: a match also stores the executor on the form, so this is more than a
	 * lookup.
	 */
	private boolean hasModuleExecutor(SDPAPIForm apiForm,String token) throws Exception
	{
		SDPAPIV2ModuleExecutor v2Executor=SDPAPIV2Util.getInstance().getV2APIModuleExecutor(token, apiForm);
		if(v2Executor !=null)
		{
			apiForm.setModuleExecutor(v2Executor);
			return true;
		}
		return false;
	}
	
	/**
	 * Always throws; callers rely on it to end URL parsing with the invalid-URL message.
	 */
	private void throwInvalidURLException() throws Exception
	{
		throw MessageUtil.getInstance().constructSDException("sdp.api.validation.url.invalid");
	}
	/**
	 * Checks whether the Entity ID/IDs are required for the corresponding API request or not.
	 * @param apiForm
	 * @return
	 * @throws Exception
	 */
	private boolean check_If_EntityIdRequired(SDPAPIForm apiForm) throws Exception{
		
		// The result is false only when no ids were given, the submit action needs IDs, and either
		// no single ID is set or the action doesn't also accept one. For example, an IDs-only
		// action called with a single ID and no ids list fails.
		String submitAction=apiForm.getModuleExecutor().getSubmitAction();
		ArrayList idRequiredSubmitActions=new ArrayList(Arrays.asList(apiForm.getModuleExecutor().getIDRequiredSubmitAction()));
		ArrayList idsRequiredSubmitActions=new ArrayList(Arrays.asList(apiForm.getModuleExecutor().getIDsRequiredSubmitAction()));
		boolean idRequired=idRequiredSubmitActions.contains(submitAction);
		boolean idsRequired=idsRequiredSubmitActions.contains(submitAction);
		
		if(apiForm.getEntityIDs().size()==0 && idsRequired)
		{
			if(apiForm.getEntityID()==null || !idRequired)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * To check the mobile client version compatibility with the SDP build. 
	 * @param request
	 * @param response
	 * @param apiForm
	 * @throws Exception
	 */
	private void checkMCVersionCompatibility(HttpServletRequest request,HttpServletResponse response,SDPAPIForm apiForm) throws Exception
	{
		// The client version comes from the App_Version header. With no version the check is
		// skipped, while 3999 fails and 4000 passes.
		apiForm.setClientVersion(request.getHeader("App_Version"));
		Long clientVersion = apiForm.getClientVersion();
		if(clientVersion == null)
			return;
		

		if(clientVersion < 4000)
		{
			throw MessageUtil.getInstance().constructSDException("sdp.api.v2.version.notcompatible");
		}
	}
	
	/**
	 * Get the input data string from the request and assign it to the form object. Form the Entity input JSONObject.
	 * @param request
	 * @param response
	 * @param apiForm
	 * @throws Exception
	 */
	private void loadInputDataFromRequest(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		// The raw input string is stored first, then parsed into the entity JSON array, and only
		// after that are entity details from the form merged into it.
		String inputString = loadInputFromRequest(request,apiForm);
		apiForm.setApiInputString(inputString);
		SDPAPIV2Util.getInstance().loadEntityInputAsJsonArray(apiForm, inputString);
		SDPAPIV2Util.getInstance().populateEntityDetailsInInput(apiForm);
	}
	
	/**
	 * Input string can be recieved in different format.
	 * 1.Form params,
	 * 2.Body,
	 * @param request
	 * @param apiForm
	 * @return
	 * @throws Exception
	 */
	private String loadInputFromRequest(HttpServletRequest request, SDPAPIForm apiForm) throws Exception
	{
		// The wrapper is kept on the form, and file upload is set up with the module's attachment
		// name before the payload or any parameter is read through it.
		apiForm.setHttpWrapper(new SDHttpRequestWrapper(request, apiForm));
		String attachmentModuleName=apiForm.getModuleExecutor().getAttachmentModuleName();
		apiForm.getHttpWrapper().initFileUpload(attachmentModuleName);
		
		String payloadString = apiForm.getHttpWrapper().getPayloadString();
		String requestFrom = request.getHeader("requestFrom");
		String inputString = "";
		
		// A body payload always wins. Otherwise a mobile client (exact, case-sensitive requestFrom
		// match) uses "data" and other clients use "INPUT_DATA", with "input_data" as the final
		// fallback. The result can still be null.
		String inputDataKey = ("sdpmobilenative".equals(requestFrom)) ? "data" : "INPUT_DATA";		
		if(payloadString !=null && !"".equals(payloadString))
			inputString = payloadString;
		else 
		{
			inputString = apiForm.getHttpWrapper().getParameter(inputDataKey);
			
			if(inputString == null || "".equals(inputString))
				inputString = apiForm.getHttpWrapper().getParameter("input_data");
		}
		
		return inputString;
	}
	
	/**
	 * To invoke the corresponding module executor class for the request.
	 * @param request
	 * @param response
	 * @param apiForm
	 * @throws Exception
	 */
	private void invokeModuleExecutor(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		SDPAPIV2ModuleExecutor moduleExecutor = apiForm.getModuleExecutor();
		
		// When validation returns false, no operation runs and no exception is raised; the form's
		// existing state is what gets written.
		Boolean isValidationNeeded = moduleExecutor.isValidationNeeded();
		Boolean validationSuccess = true;
		if(isValidationNeeded)
		{
			validationSuccess = SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm);
		}	
		if(validationSuccess){
			// Executors with a list dispatch mapping are served by the list dispatcher; all others
			// run their own operation.
			if(moduleExecutor.getListDispatchMapping()!=null){
			SDPAPIListUtil.getInstance().listDispatcher(request,response, apiForm);
		}
		else {
			moduleExecutor.invokeOperation();
		}
		}
	}
	
	/**
	 * Write the output JSONObject in response.
	 * @param request
	 * @param response
	 * @param apiForm
	 * @throws Exception
	 */
	private void writeOutputInResponse(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		try
		{
			// For a multipart response, the first object in the output array under the entity name
			// is checked. If it has a filePath, that file is sent and nothing else is written;
			// without one, the normal JSON response is built.
			if(apiForm.getIsMultipartResponse())
			{
				JSONObject detailsJson = ((JSONArray)apiForm.getOutputJson().get(apiForm.getEntity())).getJSONObject(0);
				if(detailsJson.has("filePath")){
				String filePath = (String)detailsJson.get("filePath");				
					new ReportRequestHandler();
					// The authentication ID is passed along only when the details carry one.
					if(detailsJson.has("authenticationID")){
						SDPAPIUtil.getInstance().sendAttachement(filePath,request, response,(String)detailsJson.get("fileName"),null,Long.valueOf(detailsJson.getLong("authenticationID")));
					}
					else{
						SDPAPIUtil.getInstance().sendAttachement(filePath,request, response,(String)detailsJson.get("fileName"),null);
					}
					return;
			}
			}
			// The JSON is built from the form, written, and then the form's cookies are added to
			// the response.
			SDPAPIResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
			writeOutput(apiForm.getResponseOutput().toString(), response);
			addCookies(response,apiForm.getCookies());
		}
		catch(Exception e)
		{
			writeOutput("Error occured while constructing response", response);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * JSON Object and response objects will be passed to this method. Write the JSON Object in response.
	 * @param output
	 * @param response
	 * @throws Exception
	 */
	private void writeOutput(String output,HttpServletResponse response) throws Exception
    {
    	// Sets a JSON content type with UTF-8 and prints the output; the writer is left open.
    	response.setHeader("Content-Type", "application/json"); //No I18N
    	response.setCharacterEncoding("UTF-8"); //No I18N
		PrintWriter pout = response.getWriter();
		pout.print(output);
    }
		
	
	/**
	 * A null result writes nothing and leaves the status at its default. A file result is streamed
	 * with its own headers. Any other result is written as JSON, and its status becomes 304 when
	 * the request's If-None-Match equals the response's ETag.
	 */
	private void sendResponse(HttpServletRequest request, HttpServletResponse response, APIResult result, EntityOperation operation) {
        int responseCode = HttpServletResponse.SC_OK;
        if (result != null) {
            if (result.er instanceof FileResponse) {
                try {
                    writeResponse(request, response, (FileResponse) result.er);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
            } else {
                responseCode = result.getFinalHttpStatusCode(operation);
                JSONObject responseJsonObj = result.getResultJSON(operation);
                if (responseJsonObj != null) {
                    String incomingETag = (request.getHeader("If-None-Match"));//No I18N
                    String responseETag = result.er.getETag();
                    if (incomingETag != null && incomingETag.equals(responseETag)) {
                        responseCode = HttpServletResponse.SC_NOT_MODIFIED;
                    }
                    writeResponse(response, responseJsonObj.toString(), "application/json", responseCode, result.er.getETag());
                }
            }
        }
    }
	
	private void writeResponse(HttpServletResponse response,String result,String contentType,int responseCode, String etag)
	{
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		response.setStatus(responseCode);
		// A 304 sets only the cache header and returns before the writer is opened, so no body is
		// sent.
		if(responseCode == HttpServletResponse.SC_NOT_MODIFIED){
			response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate"); //No I18N
			return;
		}
		// The ETag and revalidation header are added only when the result carries a non-empty
		// ETag.
		if(etag!=null && !etag.isEmpty())
		{
			response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate"); //No I18N
			response.setHeader("ETag", etag);
		}
		PrintWriter pout = null;
		try
		{
			pout = response.getWriter();
			pout.print(result);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally
		{
			if (pout != null)
			{
				pout.close();
			}
		}
	}
	
	/**
	 * Streams the file named by the FileResponse. If the file doesn't exist, nothing is written
	 * and the status is left unchanged.
	 */
	private void writeResponse(HttpServletRequest request,HttpServletResponse response, FileResponse fr) throws Exception
	{
		ServletOutputStream outs = null;
		BufferedInputStream bis = null;
		
		boolean isSecureFileExist = false;
		
		try {
			String path = fr.getFilePath();
			File f = new File(path);
			
			// When a password-protected zip exists for the path, it is unzipped with the
			// response's authentication ID. A successful unzip is remembered so that the finally
			// block deletes the extracted file.
			if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(path)){
				isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(path, fr.getAuthenticationID());	
			}
			
			if(f.exists())
			{
				String fileName = fr.getFileName();
				
				int BUF_LEN = 4096; 
		        byte[] bufr = new byte[BUF_LEN];
		        int c = 0;
		        int fileLength = (int) f.length();
		        bis = new BufferedInputStream(new FileInputStream(f), BUF_LEN);
		        response.setDateHeader("Expires", 0);
		        response.setHeader("Pragma", "noCache");
		        if(request.getProtocol().equals("HTTP/1.1")){
		        	response.setHeader("Cache-Control", "no-cache");
		        }
		        response.setHeader("Content-Disposition", com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getContentDispositionForFileResponse(request, fileName));
		        response.setHeader("Pragma", "public");
		        response.setHeader("Cache-Control", "max-age=0");
		        response.setContentType(com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getContentTypeForFileResponse(request, fileName));
				response.setContentLength(fileLength);
				outs = response.getOutputStream();
				// The file is copied in 4096-byte chunks until read returns -1.
				while((c=bis.read(bufr,0,BUF_LEN))!=-1) {
					outs.write(bufr,0,c);
				}
				// For a file marked for deletion, the input stream is closed before the delete so
				// the file isn't still held open.
				if(fr.isToDelete())
				{
					bis.close();
					f.delete();
				}
			}
	}catch (Exception e) {
		logger.log(Level.SEVERE,e.getMessage(),e);
	}finally
		{
			if(outs!=null) {
				outs.flush();
				outs.close();
			}
			if(bis!=null) {
				bis.close();
			}
			// The extracted file is removed even when streaming failed.
			if(isSecureFileExist){
				AttachmentUtil.getInstance().deleteAttachmentFile(fr.getFilePath());
			}
		}
	}
	/**
	 * A null cookie list adds nothing.
	 */
	private void addCookies(HttpServletResponse response , List<Cookie> cookies) {
		if(cookies!= null) {
			for(Cookie c : cookies) {
				response.addCookie(c);
			}
		}
	}
}
