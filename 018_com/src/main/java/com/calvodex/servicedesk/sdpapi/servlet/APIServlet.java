/*
 * Serves API calls over HTTP: each request is checked against the caller's host, a remote-server
 * flag and an API-enabled switch, then its input document is read, the caller is authenticated,
 * and the work is handed to a module executor. The module comes from the request path, and the
 * input comes either from path tokens or from an XML document. That document is taken, in order,
 * from an INPUT_DATA header, an INPUT_DATA parameter, an uploaded file or the raw body.
 * Authentication uses a TECHNICIAN_KEY plus a role check, or skips both when no key is sent but a
 * login id is already available. Every failure ends in one sendXMLErrorResponse call with a
 * numeric code, and the method returns.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.w3c.dom.Document;

/**
 * GET and POST share one handler, so the whole flow lives in doPost.
 */
public class APIServlet extends HttpServlet{
    
	private static Logger logger = Logger.getLogger(APIServlet.class.getName());
	
	/**
	 * Delegates so that a query-string call goes through exactly the same checks and error codes
	 * as a form post.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse
			response)throws ServletException, IOException{
		doPost(request, response);		
	}

	/**
	 * Holds items up to 1 MB in memory and spills larger ones to disk. Returns the stream of the
	 * first file item, skipping ordinary form fields. Returns null when there is no file item or
	 * parsing fails; the error is written to the servlet log and is not rethrown.
	 */
	private InputStream getInputStream(HttpServletRequest request) {
		
		final int THRESHOLD_SIZE     = 1024 * 1024; // 1 MB; larger than this, the file content will be buffered to disk
		InputStream uis = null;
		DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
		fileItemFactory.setSizeThreshold(THRESHOLD_SIZE);
		ServletFileUpload uploadHandler = new ServletFileUpload(fileItemFactory);
		Iterator itr = null;
		try {
			
			// Parsing consumes the request body, so the raw body cannot be read again afterwards.
			List items = uploadHandler.parseRequest(request);
			itr = items.iterator();
			while(itr.hasNext()) {
				
				FileItem item = (FileItem) itr.next();
				// the first non-form-field item carries the input data
				if(!item.isFormField()){
					uis = item.getInputStream();
					return uis;
				}
			}
			
		} catch (FileUploadException ex) {
			log("Error encountered while parsing the request", ex);
		} catch (Exception ex) {
			log("Error encountered while uploading file", ex);
		}
		
		// The caller treats null as "No XML data specified" with code 3003.
		return null;
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		// Must run before the first getParameter call, or parameters would be decoded with the
		// container's default charset.
		request.setCharacterEncoding("UTF-8");
		
		boolean bypassAuthentication = false;
		
		String operationName = null;
		operationName = request.getParameter("OPERATION_NAME");
		String format = request.getParameter("format");
		
		// A missing or empty format becomes json. Lowercasing turns "XML" into "xml". Validation
		// against xml/json only happens later, so error replies sent before that step pass this
		// value as given.
		if(format == null || format.equals("")) {
			format = "json";
		}
		
		format = format.toLowerCase();

		try {

		 String hostAddress = request.getRemoteAddr();
		 // Runs first, and its reply is always xml with code 3015.
		 if(!SDPAPIUtil.getInstance().isAllowed(hostAddress))
		 {
			 SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","API access is not available for the host "+hostAddress,"", response,"xml", 3015, null);
			 return ;
		 }
		 
		 // replaceAll removes every "/api" substring, not only a prefix. For example
		 // "/api/x/api/y" becomes "/x/y", and the result is used for both module and token lookup.
		 String reqPath = URLDecoder.decode(request.getRequestURI(), "UTF-8").replaceAll("/api","");
		 // Starts with the request's locale. It is replaced by the technician's stored locale once
		 // key authentication succeeds.
		 APIResourceBundle bnd = new APIResourceBundle(request.getLocale());
		 // Throws if the config cannot be read; the outer generic catch then replies with code
		 // 3001 in xml.
		 if(isRemoteServer()) {
			 SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed",bnd.getString("sdp.api.remoteserver.operations.warning"),"", response,format, 3006, null);
			 return ;
		 }
		 
		 String module = SDPAPIUtil.getInstance().getModuleFromPath(reqPath);
		 
		 ArrayList urlTokenList = null;
		 
		 // Tokens are gathered only when a module was resolved, so a path without a module is
		 // never treated as a URL request.
		 if(module!=null && !module.equals("")) {
			 
			 //Part after module name is considered as url tokens
			 urlTokenList = SDPAPIUtil.getInstance().getURLTokenList(reqPath);
		 }
		 	
			if(!SDPAPIUtil.getInstance().isAPIEnabled()){
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","API is disabled. Operation not performed.",operationName,response,"xml", 3017,null);
				return ;
			}
			
			Boolean isURLRequest = Boolean.FALSE;
			
			String techKey = request.getParameter("TECHNICIAN_KEY");
			
			if(techKey != null){
				techKey = techKey.trim();
			}

			Document inputXmlDoc = null;
			
			// More than one token marks a URL request: no XML input is read and the operation
			// comes from the path. For example, a list of size 2 is a URL request, while size 1
			// still needs XML input.
			if(urlTokenList != null && urlTokenList.size()>1) {
				isURLRequest = Boolean.TRUE;
			}
			
			if(!isURLRequest)
			{
				
				String xmlContentStr = null;
				// The header wins over the parameter. Only when both are absent is a file upload
				// or the raw body read.
				if((request.getHeader("INPUT_DATA") == null) && ((request.getParameter("INPUT_DATA") == null))){
					BufferedReader reader = null;
					if(ServletFileUpload.isMultipartContent(request)) {
						InputStream inputStream = null;
						try{
							inputStream = getInputStream(request);
						}catch(Exception experr) {
							experr.printStackTrace();
						}
						
						if(inputStream == null) {
							SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","No XML data specified.","",response,"xml", 3003,null);
							return ;
						}
						reader = new BufferedReader(new java.io.InputStreamReader(inputStream));
					}else {
						reader = new BufferedReader(new java.io.InputStreamReader(request.getInputStream()));
					}
					// Lines are joined without separators, so line breaks are dropped: "<a>" then
					// "</a>" gives "<a></a>". An empty body leaves the string null, which produces
					// code 3003 below.
					String message = null;
					while((message = reader.readLine()) != null)
					{
						if(xmlContentStr != null)
						{
							xmlContentStr += message;
						}
						else
						{
							xmlContentStr = message;
						}
					}
					// Only the upload stream opened by this servlet is closed; the request's own
					// stream is left open.
					if(ServletFileUpload.isMultipartContent(request)) {
						reader.close();
					}
				}
				else if(request.getHeader("INPUT_DATA") != null){
					xmlContentStr = request.getHeader("INPUT_DATA");
				}
				else if(request.getParameter("INPUT_DATA") != null){
					xmlContentStr = request.getParameter("INPUT_DATA");
				}
				
				if(xmlContentStr == null){
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","No XML data specified.","",response,"xml", 3003,null);
					return ;
				}
				
				inputXmlDoc = SDPAPIUtil.getInstance().getXMLDoc(xmlContentStr);
				
				if(inputXmlDoc == null){
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","Invalid XML OR request Format.","",response,"xml", 3004,null);
					return ;
				}
			}
			
			// A key that is missing, blank or the literal text "null" counts as absent. It then
			// passes only if ServiceDeskUtil reports a login id; otherwise the reply is code 3005.
			if(techKey == null || techKey.trim().equals("") || techKey.equals("null")){
				
				bypassAuthentication = ServiceDeskUtil.getInstance().getLoginId() != null;
				
				if(!bypassAuthentication) {
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","API key not found in request, API Key should be passed as a POST attribute in the name TECHNICIAN_KEY","",response,format, 3005,null);
					return ;
					}
			}
			
			if (!"xml".equalsIgnoreCase(format) && !"json".equalsIgnoreCase(format))
			{
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","Invalid output format '"+format+"' specified.","",response,"xml", 3014, null);
				return ;
			}
			try
			{
				// For XML requests the name must be exactly read, add, update or delete. The match
				// is case-sensitive, so "READ" fails with 3006.
				if(!isURLRequest) {	
					if(!"read".equals(operationName) && !"add".equals(operationName) && !"update".equals(operationName) && !"delete".equals(operationName)) {
						
						SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","Invalid operation name.","",response,format, 3006, null);
						return ;
					}
				}
				else	{
					
					// Any "delete" substring anywhere in the decoded path selects delete; every
					// other URL request is read. URL requests therefore never add or update.
					if(reqPath.indexOf("delete")>=0) {
						
						operationName = "delete";
					}				
					else {
						
						operationName = "read";
					}	
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","Operation name is not found or invalid operation name.","",response,format, 3006,null);
				return ;
			}
			logger.log(Level.INFO,"SDPAPI ENABLED - operation name "+operationName);
			DataObject keyDO = null;
			try
			{
				if(!bypassAuthentication){
					keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey, operationName);
					logger.log(Level.INFO,"The KEY DO for technician  - is empty "+keyDO.isEmpty());
				}
			}
			catch(SDPAPIException sdpapiex)
			{
				sdpapiex.printStackTrace();
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed",sdpapiex,operationName,response,format, sdpapiex.getErrorCode(),null);
				return ;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed",e,operationName,response,format, 3001, null);
				return ;
			}
			// Applies only on the key path: an empty result means the key matched no technician,
			// giving code 3007.
			if(!bypassAuthentication && (keyDO == null || keyDO.isEmpty()))
			{
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","Authentication failed for input key. Operation not performed.",operationName,response,format, 3007, null);
				return ;
			}
			// The id comes from ServiceDeskUtil when bypassing and from the key's data otherwise.
			// -1 is checked only on the key path.
			Long technicianID = bypassAuthentication?ServiceDeskUtil.getInstance().getUserId():SDPAPIUtil.getInstance().getTechnicianID(keyDO);
			if(!bypassAuthentication && technicianID == -1)
			{
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","Unable to get the technician information. Operation not performed.",operationName,response,format, 3001,technicianID);
				return ;
			}
			
			// Each operation needs its own role, for example update needs ModifyInventoryWS. A
			// missing role raises SDPAPIException 3015, which the outer catch turns into an xml
			// reply carrying the localized message.
			if(!bypassAuthentication) {
				
				Credential crd = SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
				
				bnd = new APIResourceBundle(getLocale(technicianID));
				
				String roleName = null;
				if(operationName.equals("read")){
					roleName = "ViewInventoryWS";
				}
				else if(operationName.equals("add")){
					roleName = "CreateInventoryWS";
				}
				else if(operationName.equals("update")){
					roleName = "ModifyInventoryWS";
				}
				else if(operationName.equals("delete")){
					roleName = "DeleteInventoryWS";
				}
				
				if(!crd.containsRole(roleName)) {
					Object[] param = new Object[1];
					param[0] = operationName; 
					throw new SDPAPIException(bnd.getString("sdp.api.access.denied",param),3015);
				}
			}
			
			// Checked only after authentication, so an unauthenticated caller gets an auth error
			// before any module error.
			if(module == null || module.equals("")) {
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","No module specified in the request.",operationName,response,format, 3010,technicianID);
				return ;
				
			}
			String moduleClassName = SDPAPIUtil.getInstance().getModuleClassName(module);
			
			if(moduleClassName == null || moduleClassName.equals("")) {
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","Module provided in the request is not supported.",operationName,response,format, 3010,technicianID);
				return ;
			}
			
			// Builds a fresh executor for this request, bound to the chosen operation and
			// technician.
			SDPAPIModuleExecutor moduleExecutor = SDPAPIUtil.getInstance().getModuleExecutor(moduleClassName, operationName, technicianID);
			
			moduleExecutor.setRequestURL(URLDecoder.decode(request.getRequestURL().toString(), "UTF-8"));
			
			try
			{
				// Success needs a returned document with at least one child node. A null or empty
				// document is reported as code 3001.
				Document outputXmlDoc = (Document)moduleExecutor.performOperation(inputXmlDoc,urlTokenList,null);
				
				if(outputXmlDoc != null && outputXmlDoc.hasChildNodes())
				{
					logger.log(Level.INFO,"Writing output response for operation name - "+operationName);
					SDPAPIUtil.getInstance().writeCMDBOutputResponse(outputXmlDoc,response,format);
				}
				else
				{
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","Error when performing required operation.",operationName,response,format, 3001,technicianID);
					return ;
					
				}
			}
			catch(SDPAPIException sdpex)
			{
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed",sdpex,operationName,response,format, sdpex.getErrorCode(),technicianID);
			}
			catch(Exception e)
			{
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed",e,operationName,response,format, 3001,technicianID);
			}
		
		}catch(SDPAPIException sdex) {
			try {
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed",sdex.getMessage(),operationName,response,"xml",3015, null);
					return;
				} catch (Exception exp) {
						logger.log(Level.SEVERE,"Exception occurred when processing request.",exp);
						exp.printStackTrace();
					}
		}catch(Exception e) {
			e.printStackTrace();
			try{
				logger.log(Level.SEVERE,"Exception occurred when processing request.",e);
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed","Error when processing request - "+e.getMessage(),operationName,response,"xml", 3001, null);
			}catch(Exception exp) {
				logger.log(Level.SEVERE,"Exception occurred when processing request.",exp);
				exp.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Expects a language_country value: "en_US" gives Locale("en","US"), and anything after a
	 * second underscore is ignored. A null value falls back to en_US.
	 */
	private Locale getLocale(Long technicianId) throws Exception {
		
		String localeStr = ResourcesUtil.getInstance().getUserLocale(technicianId);
		
		if(localeStr == null) {
			
			localeStr = "en_US";
		}
		
		String[] tmp = localeStr.split("_");
		
		return new Locale(tmp[0],tmp[1]);
	}
	
	/**
	 * Reads the cached GlobalConfig row whose CATEGORY is IsRemoteServer. Returns true only when
	 * PARAMVALUE parses as true under Boolean.valueOf, which ignores case; a missing value gives
	 * false.
	 */
	private Boolean isRemoteServer() throws Exception {
		
		boolean isRemote = false;
		
		DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		
		String paramVal = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"IsRemoteServer",2,false));
		
		if (paramVal != null && Boolean.valueOf(paramVal)) {
			isRemote = true;
		}
		
		return isRemote;
	}
}
