package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.authentication.PAM;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIServletRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class SDPAPIServlet extends HttpServlet  {
	
	private static Logger logger = Logger.getLogger(SDPAPIServlet.class.getName());

	private Long technicianID = null;
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
	
	//method is invoked for post operations
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, java.io.IOException{
		
		//create SDPAPIForm object to store the user input details and other details
		SDPAPIForm apiForm = new SDPAPIForm();
		
		try{
			
			//invoke Authentication operations
			if(!invokeApiAuthentication(request, response,apiForm)) return;
			//load module information from request. ex: requesttemplate
			loadModuleFromRequest(request, apiForm);
			//check module executor response
			 invokeModuleExecutor(request, response,apiForm);
			 
			 return;
			 
		}catch(Exception e){
			//log exceptions that occured while in operation
			handleAPIException(e,response,apiForm);
			
		}
		
	}
	
	//method to log & display APIException
	protected void handleAPIException(Exception apiException,HttpServletResponse response,SDPAPIForm apiForm){
		
		apiForm.setAuthenticationResponseKey("sdp.api.unknown.error");
		
		
		try{
			logger.log(Level.SEVERE,"Exception occurred when processing request.",apiException);
			setErrorMessageInResponse("Failed","Error when processing request - "+apiException.getMessage(),response,apiForm);
			
		}catch (Exception exp){
			logger.log(Level.SEVERE,"Exception occurred when processing request.",exp);
			
			exp.printStackTrace();
		}

	}
	
	
	//invokes operations related to API authentication
	protected boolean invokeApiAuthentication(HttpServletRequest request, HttpServletResponse response,SDPAPIForm apiForm) throws Exception{
		
		//get operation name
		if(apiForm.getOperationName()==null) apiForm.setOperationName(request.getParameter("OPERATION_NAME"));
		
		//get format to send response
		String format = (request.getParameter("format")!=null && !"".equals(request.getParameter("format")))?request.getParameter("format"):"xml";
		
		//if the user directly logging in, set format to JSON
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if(userId!=null && userId.longValue()!=-1l && (request.getParameter("format")==null || "".equals(request.getParameter("format")))){
			format = "json";
		}
		
		if(apiForm.getApiVersion()<2) apiForm.setInputFormat(format);
			
		return authenticateAPIRequest(request,response,apiForm);
		
	}
	
	
	//authenticates the API request & populates technician details.
	private boolean authenticateAPIRequest(HttpServletRequest request,HttpServletResponse response,SDPAPIForm apiForm) throws Exception{
			
		if(!SDPAPIUtil.getInstance().isSDPAPIEnabled()){ //check if SDP API is enabled
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.notenabled");
			return setErrorMessageInResponse("Failed","SDP API is disabled. Operation not performed.",response,apiForm);
		}else if(request.getPathInfo()!=null && request.getPathInfo().indexOf("auth")!=-1){
			
			//authentication using username and password
			//perform authentication function only if \auth\ in pathinfo
			if(!invokeAuthenticationFunctions(request,response,apiForm)) return false;
			
			
		}else{ //perform other operations
			//check if SD Internal Authentication module has already authenticated. If so no need to invoke technician key related methods.
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			
			//check if current user is a valid technician in SD
			if(userId!=null && userId.longValue()!=-1l){
				//userID in session represents a tech. set techID and conitnue execution
				apiForm.setTechnicianID(userId);
				
			}else{
				if(!validateTechnicianKey(request,response,apiForm)) return false;
			}
			
		}
		
		return true;
	}

	//invokes operations related to authentication functions
	private boolean invokeAuthenticationFunctions(HttpServletRequest request,HttpServletResponse response,SDPAPIForm apiForm) throws Exception{
		
		//Authenticate using username and password
		String userName = request.getParameter("username");
		String password = request.getParameter("password");
		String format = apiForm.getInputFormat();
			
		if((userName==null || userName.equals("")) || ((password==null || password.equals("")))){
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.wronguserpass");
			setErrorMessageInResponse("Failed","Username and/or password provided is wrong","",response,apiForm);
			return false;
		}else{
				
			try{
				
				String loginName = userName;
				if(ServiceDeskUtil.isIT360 && userName.indexOf("\\")>0){
					String[] loggedinName =userName.split("\\\\");
					loginName = loggedinName[1];			// actual loggedIN Name without domain
				}
				
				apiForm.setUserName(userName);
				apiForm.setPassword(password);
				
				if(!authenticatePluginModules(request,response,apiForm)) return false;
				apiForm.setUserName(loginName);
				
			}catch(Exception ee){
				apiForm.setAuthenticationResponseKey("sdp.api.authentication.wronguserpass");
				setErrorMessageInResponse("Failed","Username and/or password provided is wrong","",response,apiForm);
				return false;
			}

			//authentication & roleCheck success
			if(!authenticateTechRoles(request,response,apiForm)) return false;

			
		}
		
		return true;
	}



	//authenticates the incoming request & plugin modules
	private boolean authenticatePluginModules(HttpServletRequest req,HttpServletResponse response,SDPAPIForm apiForm) throws Exception{
		
		boolean isADEnabled = isADEnabled(req);
		String userName = apiForm.getUserName();
		
		if(ServiceDeskUtil.isIT360 && userName.indexOf("\\")>0){
			isADEnabled = true;
		}
		
			if(!isADEnabled){ //perform tech pwd authentication if AD plugin is disabled
				authenticateMSPPlugin(req,apiForm);
			}else{
				if(!authenticateIT360Plugin(req,response,apiForm)) return false;
				
			}
		
		return true;
	}

	//checks if AD login is enabled
	private boolean isADEnabled(HttpServletRequest request) throws Exception{		
		String osName = System.getProperty("os.name").toLowerCase();
		boolean isADEnabled = false;
		if(osName!=null && osName.indexOf("windows")!=-1){
			isADEnabled = SDPAPIUtil.getInstance().isADAuthenticationEnabled();
		}
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			isADEnabled &= (request.getParameter("domain")!=null);
		}
		return isADEnabled;
	}


	//authenticates using MSP plugin
	private void authenticateMSPPlugin(HttpServletRequest req,SDPAPIForm apiForm) throws Exception{

		String userName = apiForm.getUserName();
		String password =  apiForm.getPassword();
		if(ServiceDeskUtil.getInstance().isMSPLicense()){//if MSP based application
			String userDomain = req.getParameter("domain");

			if(userDomain==null){//check if domain is provided in input form. If not search it on the server.
				userDomain = SDPAPIUtil.getInstance().searchDomain(userName);
			}

			if(userDomain!=null && !userDomain.equals("")){//so domain is found
				Map domainMap = new TreeMap();
				domainMap.put("DOMAIN_NAME",new String[]{userDomain});
				SDPAPIServletRequestWrapper wrappedRequest = new SDPAPIServletRequestWrapper(req,domainMap);
				PAM.authenticate(userName,password,"AdventNetServiceDesk",wrappedRequest);

			}else{
				PAM.authenticate(userName,password,"AdventNetServiceDesk",req);

			}

		}else{
			PAM.authenticate(userName,password,"AdventNetServiceDesk",req);
		}
	}
	
	//authenticates using IT360 plugin
	private boolean authenticateIT360Plugin(HttpServletRequest req,HttpServletResponse response,SDPAPIForm apiForm) throws Exception{
		String userName = apiForm.getUserName();
		String domName=null;
		if(ServiceDeskUtil.isIT360 && userName.indexOf("\\")>0){
			String[] loggedinName =userName.split("\\\\");
			userName = loggedinName[1];
			domName = loggedinName[0];			// actual loggedIN domain Name 			
		}
		String password = apiForm.getPassword();
		String format = apiForm.getInputFormat();
		
		boolean authenticate = false;
		if(ServiceDeskUtil.isIT360){
			ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
			String protocol = sdutil.getScheme();
	        String urlStr = protocol+"://"+sdutil.getSDWebUrl();
	        if(domName==null){
	        	domName="";
	        }
	        String servlet = "/servlet/ITMSRequestHandlerServlet?requestType=autheticateInConsole";
	        PostMethod post =null;
			try{
				 post = new PostMethod(urlStr+servlet);			// No I18N
				 post.addParameter("userName", userName);
				 post.addParameter("password", password);
				 post.addParameter("domainName", domName);
		        HttpClient httpclient = new HttpClient();
		        httpclient.executeMethod(post);
		        String respStr = post.getResponseBodyAsString();
		        if("true".equals(respStr.trim())){
		        	authenticate = true;
		        }
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				if(post!=null)post.releaseConnection();
			}
		}else{
			authenticate = SDPAPIUtil.getInstance().authenticate(userName,password,req.getParameter("domain"));
		}
		if(!authenticate){
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.failed");
			return setErrorMessageInResponse("Failed","User authentication failed. Try again.","",response,apiForm);
			
		}
		
		return true;
	}

	//authenticates user allowed only for technicians
	private boolean authenticateTechRoles(HttpServletRequest req,HttpServletResponse response,SDPAPIForm apiForm) throws Exception{
		
		String requestFrom = req.getHeader("requestFrom");
		
		String responseString = SDPAPIUtil.getInstance().authenticateUserAndPopulateRoles(apiForm.getUserName(),apiForm.getInputFormat(),requestFrom);
		
		if(responseString!=null && responseString.indexOf("Login Failed")!=-1){
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.login.failed.techkey.notgenerated");
			return setErrorMessageInResponse("Failed",responseString,responseString,response,apiForm);
			
			
		}else if(responseString!=null && (responseString.indexOf("Requesters are not allowed") != -1)) { // Requester Not Allowed
				apiForm.setAuthenticationResponseKey("sdp.admin.ssp.mobile.apps.requesters.notallowedmsg");
				return setErrorMessageInResponse("Failed",responseString,responseString,response,apiForm);
			
		} else {
			setErrorMessageInResponse(responseString,response,apiForm.getInputFormat(),requestFrom,apiForm);
		}
		
		return true;
	}
	
	
	//invokes operations related to Technician Key authentication
	private boolean validateTechnicianKey(HttpServletRequest req,HttpServletResponse response,SDPAPIForm apiForm) throws Exception{
		String requestFrom = req.getHeader("requestFrom");
		String format = apiForm.getInputFormat();
		String operationName = apiForm.getOperationName();
		if(operationName==null || "".equals(operationName) || "null".equalsIgnoreCase(operationName)) //if no operation name was provided in request
			return setErrorMessageInResponse("Failed","No operation name specified in request. Invalid request.","",response,apiForm); 

			//log SDP API Request to server
			logger.log(Level.INFO,"SDPAPI ENABLED - operation name "+operationName);
	
			// Logging SDPAPI request parameters
			ArrayList parameterList = Collections.list(req.getParameterNames());
			logger.log(Level.INFO,"List of parameters received in API Request "+parameterList);

			//get techKey from request
			//from version 2 the API has the technician key in header
			String techKey = (apiForm.getApiVersion()>1)?((req.getHeader("TECHNICIAN_KEY")!=null)?req.getHeader("TECHNICIAN_KEY"):req.getParameter("TECHNICIAN_KEY")):req.getParameter("TECHNICIAN_KEY");
			// Technician key can be generated in mobile, if the request is from mobile, get the technician key with AUTHTOKEN key

			if(requestFrom!=null && requestFrom.equals("sdpmobilenative")){
				techKey = ((apiForm.getApiVersion()>1)?(req.getHeader("AUTHTOKEN")!=null)?req.getHeader("AUTHTOKEN"):req.getParameter("AUTHTOKEN"):req.getParameter("AUTHTOKEN"));
			}
		

			try{
			DataObject keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey,requestFrom,operationName,apiForm);
			logger.log(Level.INFO,"The KEY DO for technician  - is empty "+(keyDO==null || keyDO.isEmpty()));

			if(keyDO==null || keyDO.isEmpty()){
				apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.failed");
				return setErrorMessageInResponse("Failed","Authentication failed for input key. Operation not performed.",response,apiForm);

			}else{
				if(!validateTechnicianDO(keyDO,req,response,apiForm))return false;
			}

	
		}catch(SDPAPIException sdpapiex){
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.error");
			return setErrorMessageInResponse("Failed",sdpapiex,response,apiForm);
			
		}catch(Exception e){
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.error");
			return setErrorMessageInResponse("Failed",e,response,apiForm);
		}


		if("VALIDATE_KEY".equals(operationName)){ //if the request contained only techincian key info or VALIDATE_KEY as input
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.invalid");
			return setErrorMessageInResponse("Success","Technician key in the request is invalid.",response,apiForm);
			
		}
		
		return true;
	}

	//validate technician data object
	private boolean validateTechnicianDO(DataObject keyDO,HttpServletRequest request,HttpServletResponse response,SDPAPIForm apiForm) throws Exception{
		String requestFrom = request.getHeader("requestFrom");
		String format = apiForm.getInputFormat();
		SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
		Long technicianID = SDPAPIUtil.getInstance().getTechnicianID(keyDO);
		
		//inject TechnicianID to APIForm
		apiForm.setTechnicianID(technicianID);
		//Role check for mobile native apps
		if(requestFrom!=null && requestFrom.equalsIgnoreCase("sdpmobilenative")) {
			//get the role code from request object
			String roleCode = request.getHeader("roleCode");
			if(roleCode==null) {
				apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.noroles");
				return setErrorMessageInResponse("Roles_Changed","No role code received. So could not authenticate.","",response,apiForm);
				
				
			}else {
				try {
					if(SDPAPIUtil.getInstance().checkForRoleCode(Integer.parseInt(roleCode), technicianID)) {
						//roles were not changed. proceed with this request
						
					}else {
						//roles were changed. return roles changed message to the user
						apiForm.setAuthenticationResponseKey("sdp.api.authentication.roles.changed");
						return setErrorMessageInResponse("Roles_Changed","Roles for the current user had changed. Login again.","",response,apiForm);
						
						
					}
					
				}catch(Exception ee) {
					apiForm.setAuthenticationResponseKey("sdp.api.authentication.roles.changed");
					return setErrorMessageInResponse("Roles_Changed","Roles for the current user had changed. Login again.","",response,apiForm);
					
				}
			}
		}
		
		return true;
	}

	//loads the API module to be executed from request
	protected void loadModuleFromRequest(HttpServletRequest request,SDPAPIForm apiForm) throws Exception{
		String reqPath = request.getPathInfo();
		// get the Module using a common util method (SDPAPIUtil) here
		String module = SDPAPIUtil.getInstance().getModuleFromPath(reqPath);
		apiForm.setApiModule(module);
	}

	//gets XML content from request
	protected void loadInputFromRequest(HttpServletRequest request,SDPAPIForm apiForm) throws Exception{
		String xmlContentStr = request.getParameter("INPUT_DATA");	
		
		String requestFrom = request.getHeader("requestFrom");
		if(requestFrom!=null && requestFrom.equalsIgnoreCase("sdpmobilenative")){
			xmlContentStr = request.getParameter("data");
		}
		//set the request input String to the API form
		apiForm.setApiInputString(xmlContentStr);
		logger.log(Level.FINE,"API - INPUT_DATA - "+xmlContentStr);
		
		String reqPath = request.getPathInfo();
		ArrayList<String> urlTokenList = SDPAPIUtil.getInstance().getURLTokenList(reqPath);
		
		//set url token list in API form
		apiForm.setURLTokens(urlTokenList);
		
	}

	protected boolean invokeModuleExecutor(HttpServletRequest request,HttpServletResponse response,SDPAPIForm apiForm) throws Exception{

		Long technicianID = apiForm.getTechnicianID();
		if(technicianID.longValue()!=-1l){
			//set API Request module name to request
			String module = apiForm.getApiModule();

			if(module==null || module.equals("")){
				apiForm.setAuthenticationResponseKey("sdp.api.authentication.nomodule.specified");
				return setErrorMessageInResponse("Failed","No module specified in the request.",response,apiForm);
				
			}else{
				//check if requested module is supported in installed version of SDP
				if(SDPAPIUtil.getInstance().isAPIModuleEnabled(module)){
					//load XML input to APIForm
					loadInputFromRequest(request, apiForm);

					//get output from particular operation
					if(!loadModuleExecutorOutput(request, response,apiForm)) return false;	

				}else{


					ArrayList paramList = new ArrayList();
					paramList.add(apiForm.getApiModule());
					apiForm.getIOWrapper().addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error","sdp.api.authentication.license.nomodule",paramList)); //No I18N
					setErrorMessageInResponse("Failed",module+" API request is not enabled in the license. Please buy "+apiForm.getApiModule()+" Add On license",response,apiForm);

				}

			}

		}else{
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.get.techinfo.failed");
			return setErrorMessageInResponse("Failed","Unable to get the technician information. Operation not performed.",response,apiForm);
				}
		return true;
	}

	//gets the appropriate module to be invoked for performing operations
	protected SDPAPIModuleExecutor getModuleExecutor(HttpServletRequest request,HttpServletResponse response,SDPAPIForm apiForm) throws Exception{
		SDPAPIModuleExecutor moduleExecutor;

		String operationName = apiForm.getOperationName();

		//get ModuleExecutor Class Name
		String moduleClassName = SDPAPIUtil.getInstance().getModuleClassName(apiForm.getApiModule());

		//get particular module executor
		moduleExecutor = getModuleExecutor(request,moduleClassName,operationName,apiForm);

		if(moduleExecutor==null){
			setErrorMessageInResponse("Failed","Module provided in the request is not supported.",response,apiForm);
		}else{
			moduleExecutor.setRequestURL(request.getRequestURL().toString());
		}

		return moduleExecutor;
	}

	//get module executor for moduleExecutorName & operation type
	protected SDPAPIModuleExecutor getModuleExecutor(HttpServletRequest request,String moduleExecutorClassName,String operationName,SDPAPIForm apiForm) throws Exception{

		SDPAPIModuleExecutor moduleExecutor;
		if(moduleExecutorClassName==null || moduleExecutorClassName.equals("")) return null;

		Long technicianID = apiForm.getTechnicianID();

		moduleExecutor = SDPAPIUtil.getInstance().getModuleExecutor(moduleExecutorClassName,operationName,technicianID);

		//set Resource bundle to each module executor
		moduleExecutor.setResourceBundle(ResourcesUtil.getInstance().getResourceBundle(request));


		return moduleExecutor;
	}


	//loads the output from appropriate module executor
	private boolean loadModuleExecutorOutput(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception{

		//create module object & get appropriate module executor
		SDPAPIModuleExecutor moduleExecutor = getModuleExecutor(request,response,apiForm);

		if(moduleExecutor!=null){
			try{
				Object output = getOutput(request, response, moduleExecutor,apiForm);

				if(!writeOutputInResponse(request, response, output,apiForm)) return false;

			}catch(SDPAPIException sdpex){

				return setErrorMessageInResponse("Failed",sdpex,response,apiForm);

			}catch(Exception e){

				return setErrorMessageInResponse("Failed",e,response,apiForm);
			}

		}
		return true;
	}


	//writes output in response & ends output stream
	protected boolean writeOutputInResponse(HttpServletRequest request,HttpServletResponse response,Object output,SDPAPIForm apiForm) throws Exception{

		//send the file as attachment for multipart responses
		if(apiForm.getIsMultipartResponse()){
			JSONObject detailsJson = (JSONObject)apiForm.getIOWrapper().getOutPut().get(apiForm.getApiModule());
			if(detailsJson.has("filePath")){
				String filePath = (String)detailsJson.get("filePath");
				ReportRequestHandler rrHandler = new ReportRequestHandler();
				rrHandler.sendAttachement(filePath, request, response,(String)detailsJson.get("fileName"));
				return true;
			}
		}
		
		String format = apiForm.getInputFormat();
		String requestFrom = request.getHeader("requestFrom");
		if(format!=null && format.equals("json")){
			//if the output is in JSON format
			String outputJson = output+"";
			if(output!=null && !output.equals("")){
				SDPAPIUtil.getInstance().writeOutputResponse(outputJson,response,format,requestFrom);
			}else{
				//error in the operation
				//send error message to user
				apiForm.setAuthenticationResponseKey("sdp.api.operation.error");
				return setErrorMessageInResponse("Failed","Error when performing required operation.",response,apiForm);

			}

		}else{

			//get output XMLDoc
			Document outputXmlDoc = (Document) output;

			//write XML in output
			if(outputXmlDoc!=null && outputXmlDoc.hasChildNodes()){
				logger.log(Level.INFO,"Writing output response for operation name - "+apiForm.getOperationName());

				//write output XML in response
				apiForm.setAuthenticationResponseKey("sdp.api.operation.error");
				SDPAPIUtil.getInstance().writeOutputResponse(outputXmlDoc, response);
			}else{
				//error in the operation
				//send error message to user
				return setErrorMessageInResponse("Failed","Error when performing required operation.",response,apiForm);

			}

		}
		return false;
	}


	//gets output from executors
	private Object getOutput(HttpServletRequest request,
			HttpServletResponse response,SDPAPIModuleExecutor moduleExecutor,SDPAPIForm apiForm) throws Exception{
		
		String xmlContentStr = apiForm.getApiInputString();
		
		ArrayList<String> urlTokenList = (ArrayList)apiForm.getURLTokens();
		String operationName = request.getParameter("OPERATION_NAME");
		String format = apiForm.getInputFormat();
		
		//Check for attachment operations to send the object
		if("ADD_ATTACHMENT".equals(operationName) || "APPLY_LICENSE".equals(operationName)){
			Object fileItems = moduleExecutor.addAttachment(request);
			return moduleExecutor.performOperation(fileItems, urlTokenList, format);			
		}else{
			SDHttpRequestWrapper requestWrapper = new SDHttpRequestWrapper(request,apiForm);
			moduleExecutor.setHttpRequest(requestWrapper); 
			return moduleExecutor.performOperation(xmlContentStr, urlTokenList, format);
		}
	}


	//writes the given output in response for API version 1
	protected void setErrorMessageInResponse(String output,HttpServletResponse response,String format,String requestFrom,SDPAPIForm apiForm) throws Exception{
		if(apiForm.getApiVersion()==1)
			SDPAPIUtil.getInstance().writeOutputResponse(output,response,(format!=null)?format:"xml",(requestFrom!=null)?requestFrom:"");
	}
	
	//sets error message in response
	protected boolean setErrorMessageInResponse(String apiConstant,String errorMsg,HttpServletResponse response,SDPAPIForm apiForm)
	throws Exception{
		return setErrorMessageInResponse(apiConstant,errorMsg,apiForm.getOperationName(),response,apiForm);
	}

	protected boolean setErrorMessageInResponse(String apiConstant,String errorMsg,String operation,HttpServletResponse response,SDPAPIForm apiForm)
	throws Exception{
		if(apiForm.getApiVersion()==1)
			SDPAPIUtil.getInstance().sendErrorResponse(apiConstant,errorMsg,operation,response,apiForm.getInputFormat());
		return false;
	}



	protected boolean setErrorMessageInResponse(String apiConstant,Exception ex,HttpServletResponse response,SDPAPIForm apiForm)
	throws Exception{
		if(apiForm.getApiVersion()==1)
			SDPAPIUtil.getInstance().sendErrorResponse(apiConstant,ex,apiForm.getOperationName(),response,apiForm.getInputFormat());
			return false;
	}


}
