/*
 * Serves the HTTP API by checking, in order, the caller's host, the remote-server rule, that the
 * path maps to a module, that the API is enabled, the request input, the key or session, the
 * output format, the operation name and the technician's role, and then handing the parsed input
 * to a module executor whose result document is written back as XML or JSON. Input comes either
 * from the body (an INPUT_DATA header or parameter, an uploaded file, or the raw stream) or, when
 * the path has several tokens, from the URL alone. Each failed check sends a coded error reply
 * through SDPAPIUtil and returns at once, so later steps can rely on what earlier ones proved.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.authentication.Credential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class APIServlet extends HttpServlet
{
    
	/**
	 * Shared by all requests; records operation names and failures in the system log.
	 */
	private static Logger logger = Logger.getLogger(APIServlet.class.getName());   
	/**
	 * 10485760 is 10 × 1024 × 1024. It caps both the characters gathered from the stream and the
	 * byte length of the final input string.
	 */
	private static final Long MAXSIZE = 10485760L;

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET is handled exactly like POST, so parameters and input are read the same way for both
        // methods.
        doPost(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Set before any parameter is read so that parameter values are decoded as UTF-8.
        request.setCharacterEncoding("UTF-8");
        boolean bypassAuthentication = false;
        // The client name is taken from the APICLIENT header, then the requestFrom header, then
        // the requestFrom parameter. It decides where the key is read from and is passed on to
        // authenticateTech.
        String apiClient = request.getHeader("APICLIENT");
        if(apiClient == null){
			apiClient = request.getHeader("requestFrom");
			if(apiClient == null){
				apiClient = request.getParameter("requestFrom");
			}
		}
        String operationName = null;
        operationName = request.getParameter("OPERATION_NAME");
        String format = request.getParameter("format");

        // A missing or empty format defaults to json and is lowercased. Only xml and json pass the
        // check further down, but errors sent before that check already use this value.
        if(format == null || format.equals("")){
        	format = "json";
        }
        format = format.toLowerCase();
        
        try
        {
        	String hostAddress = request.getRemoteAddr();        
        	// The host check runs before anything else and always answers in xml.
        	if (!SDPAPIUtil.getInstance().isAllowed(hostAddress)) {
        		SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "API access is not available for the host " + hostAddress, "", response,  "xml", 3015, null);
				return;
        	}
        	// Every "/api" in the decoded URI is removed, so "/api/cmdb/ci" becomes "/cmdb/ci".
        	// Module and URL tokens are then taken from what remains.
        	String reqPath = URLDecoder.decode(request.getRequestURI(),"UTF-8").replaceAll("/api", "");

			// Messages use the request's locale until a key-authenticated technician is known;
			// that technician's locale then replaces it.
			APIResourceBundle bnd = new APIResourceBundle(request.getLocale());
        	String entityName = request.getParameter("ENTITY_NAME");
			// On a server configured as remote, only requests naming an ENTITY_NAME are allowed
			// through.
			if (isRemoteServer() && entityName == null) {
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", bnd.getString("sdp.api.remoteserver.operations.warning"), "", response, format, 3006, null);
				return;
			}
             
            String module = SDPAPIUtil.getInstance().getModuleFromPath(reqPath);
            String executorName = SDPAPIUtil.getInstance().getModuleClassName(module);
            // A path whose module has no executor class is answered with 404 before the
            // API-enabled check runs.
            if(executorName == null){
            	response.sendError(HttpServletResponse.SC_NOT_FOUND);
            	return;
            }
			
			// Tokens are only computed when a module was found in the path.
			ArrayList<String> urlTokenList = null;
			if(module != null && !module.equals("")){
				urlTokenList = SDPAPIUtil.getInstance().getURLTokenList(reqPath);
			}
			
			if( SDPAPIUtil.getInstance().isAPIEnabled() == false){
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "API is disabled. Operation not performed.", operationName, response, "xml", 3017, null);
				return;	
			}
					
		    Boolean isURLRequest = Boolean.FALSE;
			String techKey = request.getParameter("TECHNICIAN_KEY");

			if(techKey != null){
				techKey = techKey.trim();
			}

			// Mobile clients send their token as AUTHTOKEN (header first, then parameter). It
			// replaces any TECHNICIAN_KEY, and a missing token is rejected with 3003.
			if(apiClient != null && (apiClient.equals("sdp_mobile") || apiClient.equals("sdpmobilenative") )){
				techKey = request.getHeader("AUTHTOKEN");
				if(techKey == null){
					techKey = request.getParameter("AUTHTOKEN");
				}
				if(techKey == null){
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "AUTHTOKEN not found in the request", "", response, "xml", 3003, null);
					return;
				}
			}	

			Document inputXmlDoc = null;
			JSONObject inputJSON = null;

			// More than one path token makes this a URL request: no body is read, and the
			// operation is derived from the path further down.
			if( urlTokenList.size() > 1 ) {
			    isURLRequest = Boolean.TRUE;
			}

			if (isURLRequest == Boolean.FALSE){
				
				String xmlContentStr = null;
				// Input source order is the INPUT_DATA header, then the INPUT_DATA parameter, and
				// only if both are absent the body. The body comes from the first uploaded file
				// when a multipart attribute is present, otherwise from the request stream.
				if(request.getHeader("INPUT_DATA") == null && request.getParameter("INPUT_DATA") == null){
					BufferedReader reader = null;
					InputStream inputStream = null;	
					if(request.getAttribute("MULTIPART_FORM_REQUEST") != null){
						 ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>)request.getAttribute("MULTIPART_FORM_REQUEST");
						 UploadedFileItem inputFileItem =  fileList.get(0);
						 // The upload layer marked this file as rejected. The reply uses the
						 // configured attachment size and a message key chosen by whether a
						 // file-extension list is configured.
						 if(inputFileItem.getException() != null){
							 logger.log(Level.SEVERE,"Restricted due to largefilesize or restricted file extention/contenttype");
							 SDResourceBundle sbnd  = new SDResourceBundle(request);
							 String[] error = { fileList.get(0).getFileName() , ServiceDeskUtil.getInstance().getFileAttachmentSize() };
							 String extension = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("FileExtensions");
							 String message = "sdp.api.attachment.fail.reasons";
							 if ( extension != null && !"".equals(extension.trim())){
								 message = "sdp.api.attachment.fail.reasons";
							 }else {
								 message = "sdp.api.attachment.upload.size.failed";
							 }
							 String errorMessage = sbnd.getString(message, error);
							 SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", errorMessage, "", response, "xml", 3003, null);
							 return;
						 }
						inputStream = fileList.get(0).getDiskFileItem().getInputStream();
						reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8")); 
					}else{
						reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8")); 
					}

					// Reads in 8192-character chunks and drops every CR and LF, so the input
					// becomes one line. The size is checked after each chunk, so up to one chunk
					// past 10485760 characters can be buffered before reading stops.
					StringBuilder content = new StringBuilder();
					char[] buffer = new char[8192];
					int read;
					boolean sizeExceeded = false;
					while((read = reader.read(buffer)) != -1){
						for(int c = 0; c < read; c++){
							if(buffer[c] != '\r' && buffer[c] != '\n'){
								content.append(buffer[c]);
							}
						}
						if(content.length() > MAXSIZE){
							sizeExceeded = true;
							break;
						}
					 }
					// Only the uploaded file's stream is closed here; the request stream is left
					// to the container.
					if(inputStream != null){
						inputStream.close();
					}
					if(sizeExceeded){
						SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Maximum size limit exceeded.", "", response, "xml", 3011, null);
						return;
					}
					if(content.length() > 0){
						xmlContentStr = content.toString();
					}
				}else{
					if(request.getHeader("INPUT_DATA") != null){
						xmlContentStr = request.getHeader("INPUT_DATA");
						}else if(request.getParameter("INPUT_DATA") != null){
						xmlContentStr = request.getParameter("INPUT_DATA");
					 }
				}

				if(xmlContentStr == null || "".equals(xmlContentStr)){
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "No XML data specified.", "", response, "xml", 3003, null);
					return;
				}

				// The text must begin with "<?xml version=" or "<API version=" before any parsing
				// is tried.
				if(!xmlContentStr.startsWith("<?xml version=") && !xmlContentStr.startsWith("<API version=")){
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Invalid XML OR request Format.", "", response, "xml", 3004, null);
					return;
				}

				// getBytes() uses the platform default charset, so the limit applies to bytes in
				// that encoding rather than to characters.
				int xmlContentStrLength = xmlContentStr.getBytes().length;
				if (xmlContentStrLength == 0){
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Input xml cannot be empty or null.", "", response, "xml", 3012, null);
					return;
				}
				if (xmlContentStrLength > MAXSIZE) {
				 	SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Maximum size limit exceeded.", "", response, "xml", 3011, null);
					return;
				 }
				try {
					// The string is parsed as XML first. Only if that throws is it parsed as JSON,
					// and a JSON failure just leaves inputJSON null.
					InputSource inputSrc = new InputSource(new StringReader(xmlContentStr));
					inputSrc.setEncoding("UTF-8");
					inputXmlDoc = SecurityUtil.getDocumentBuilder().parse(inputSrc);
				}
				catch (Exception e) {
					e.printStackTrace();
					try {
						inputJSON = new JSONObject(xmlContentStr);//converts json into json object
					}
					catch (Exception je) {
						inputJSON = null;
					}
				}
				// Neither parse produced input, so the request is rejected with the same 3004 used
				// for a bad prefix.
				if (inputXmlDoc == null && inputJSON == null) {
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Invalid XML OR request Format.", "", response, "xml", 3004, null);
					return;
				}
			}		
			
			// A missing, blank or literal "null" key is accepted only when a logged-in session
			// exists (getLoginId is non-null). That session then replaces key authentication, role
			// checks and technician lookup.
			if(techKey == null || (techKey.trim()).equals("") || techKey.equals("null")){
				 bypassAuthentication = ServiceDeskUtil.getInstance().getLoginId() != null ? true : false ;
				if(! bypassAuthentication ) {
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "API key not found in request, API Key should be passed as a POST attribute in the name TECHNICIAN_KEY", "", response, format, 3005, null);
					return;
				}
			}

			// The output format is validated only here, after several error paths may already have
			// used it.
			if( !("xml".equalsIgnoreCase(format) || "json".equalsIgnoreCase(format)) ) {
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Invalid output format '" + format + "' specified.", "", response, "xml", 3014, null);
				return;
			}

			try{
				// Body requests must name read, add, update or delete. For URL requests, any path
				// containing "delete" becomes delete and every other path becomes read.
				if ( isURLRequest == Boolean.FALSE ) {
					if("read".equals(operationName) || "add".equals(operationName) || "update".equals(operationName) || "delete".equals(operationName) == true){
						//operationName matches
					}
					else{
						SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Invalid operation name.", "", response, format, 3006, null);
						return;
					}
				}
				else {
					if( reqPath.indexOf("delete") >= 0  ) {
						operationName = "delete";
					}
					else {
						operationName = "read";
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Operation name is not found or invalid operation name.", "", response, format, 3006, null);
				return;
			}
            
            //All the operations are logged into system log. 

            logger.log(Level.INFO, "SDPAPI ENABLED - operation name "+ operationName );
            
            //Authentication of technician key
            DataObject keyDO = null;
            try{
            	if(!bypassAuthentication) {
					 // The key, client name and operation go to authenticateTech. An
					 // SDPAPIException from it is replied to with its own error code; any other
					 // failure gets 3001.
					 keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey, apiClient, operationName);
					logger.log(Level.INFO, "The KEY DO for technician  - is empty "+keyDO.isEmpty() );
            	}
            }
            catch(SDPAPIException sdpapiex){
            	sdpapiex.printStackTrace();
            	SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", sdpapiex, operationName, response, format, sdpapiex.getErrorCode(), null);
            	return;
            }
            catch (Exception e) {
    			e.printStackTrace();
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", e, operationName, response, format, 3001, null);
				return;
			}
            
            // An empty or null key data object means the key matched nothing, answered with 3007.
            if (!bypassAuthentication && ( keyDO == null || keyDO.isEmpty()) ){
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Authentication failed for input key. Operation not performed.", operationName, response, format, 3007, null);
	    		return;
			}
            
            // The technician id comes from the session, or from the key data object when a key was
            // used. A key-derived id of -1 means the technician could not be resolved.
            Long technicianID = bypassAuthentication ? ServiceDeskUtil.getInstance().getUserId() : SDPAPIUtil.getInstance().getTechnicianID(keyDO);
            
            if( (!bypassAuthentication) && (technicianID == -1)){
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Unable to get the technician information. Operation not performed.", operationName, response, format, 3001, technicianID);
	    		return;
			}
            
            // Key callers need the role matching the operation, for example ViewInventoryWS for
            // read. A missing role throws SDPAPIException, which the outer handler answers in xml
            // with 3015 and the localized denial message.
            if(!bypassAuthentication) {
            Credential crd = SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
            bnd = new APIResourceBundle(getLocale(technicianID));
            String roleName = null;
            if (operationName.equals("read")){ 
            	roleName = "ViewInventoryWS";            			
            }else if (operationName.equals("add")){ 
            	roleName = "CreateInventoryWS";           			
            }else if (operationName.equals("update")){ 
            	roleName = "ModifyInventoryWS";           			
            }else if (operationName.equals("delete")){ 
            	roleName = "DeleteInventoryWS";           			
            }

			if(!crd.getRoles().contains(roleName)){
				Object[] param = {operationName};
				throw new SDPAPIException(bnd.getString("sdp.api.access.denied",param), 3015);
			}          
            }
            
            //If operation name is invoked and not specific module, displaying error message
            if( module == null || module.equals("") ){
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "No module specified in the request.", operationName, response, format, 3010, technicianID);
	    		return;
			}
            // The class name is looked up again from the same module that already passed the 404
            // check.
            String moduleClassName = SDPAPIUtil.getInstance().getModuleClassName(module);
            
            if(moduleClassName == null || moduleClassName.equals("")){
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Module provided in the request is not supported.", operationName, response, format, 3010, technicianID);
	    		return;
			}
            
            // The executor is built for this class, operation and technician, and is given the
            // decoded full request URL.
            SDPAPIModuleExecutor moduleExecutor = SDPAPIUtil.getInstance().getModuleExecutor(moduleClassName, operationName,technicianID);
            moduleExecutor.setRequestURL(URLDecoder.decode(request.getRequestURL().toString(),"UTF-8"));

            try
            {
                Document outputXmlDoc = null;
                // JSON input takes precedence. Otherwise the XML document is passed on, and for
                // URL requests that document is null, so the tokens carry the input.
                if(inputJSON != null){
               		 outputXmlDoc = (Document) moduleExecutor.performOperation(inputJSON, urlTokenList, null);
                }else{
                	outputXmlDoc = (Document) moduleExecutor.performOperation(inputXmlDoc, urlTokenList, null);
                }
				// Output is written only when the executor returns a document with at least one
				// child node; anything else is reported as 3001.
				if(outputXmlDoc != null && outputXmlDoc.hasChildNodes()){
					logger.log(Level.INFO, "Writing output response for operation name - " + operationName );
					SDPAPIUtil.getInstance().writeCMDBOutputResponse(outputXmlDoc, response, format );
				}
				else{
					SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Error when performing required operation." , operationName, response, format, 3001, technicianID);
					return;
				}
			}
            catch(SDPAPIException sdpex)
            {
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", sdpex, operationName, response, format, sdpex.getErrorCode(), technicianID);
			    return;
			}
			catch(Exception e){
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", e, operationName, response, format, 3001, technicianID);
			    return;
			}
        
        }
		catch(SDPAPIException sdex){
			try{
			// Failures thrown outside the inner handlers, such as the role denial, are answered in
			// xml regardless of the requested format. If sending that reply fails too, the error
			// is only logged.
			SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", sdex.getMessage(), operationName, response, "xml", 3015, null);
	    	return;
			}
			catch(Exception exp){
				logger.log(Level.SEVERE, "Exception occurred when processing request." , exp);
				exp.printStackTrace();
				return;
			}
		}
        catch(Exception e){
            e.printStackTrace();
            try{
            	logger.log(Level.SEVERE, "Exception occurred when processing request." , e);
				// Any other failure is answered in xml with 3001 and the exception's message.
				SDPAPIUtil.getInstance().sendXMLErrorResponse("Failed", "Error when processing request - " + e.getMessage(), operationName, response, "xml", 3001, null);
		    	return;
            }
            catch(Exception exp){
            	logger.log(Level.SEVERE, "Exception occurred when processing request." , exp);
            	exp.printStackTrace();
            	return;
            }
        }
        
    }
    
	/**
	 * Falls back to "en_US" when no locale is stored and splits on "_" into language and country,
	 * so "fr_FR" gives Locale("fr", "FR").
	 */
	private Locale getLocale(Long technicianId) throws Exception {
        String localeStr = ResourcesUtil.getInstance().getUserLocale(technicianId);
        if (localeStr == null){
            localeStr = "en_US";
        }
        String[] tmp = localeStr.split("_");
        return new Locale(tmp[0], tmp[1]);
    }
	
	private Boolean isRemoteServer() throws Exception {
		boolean isRemote = false;
		
		// Reads PARAMVALUE for the IsRemoteServer category from the cached global configuration.
		// Boolean.valueOf yields true only for "true" in any case, so any other value means not
		// remote.
		DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		String paramVal = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "IsRemoteServer", QueryConstants.LIKE, false));
		
		if (paramVal != null && Boolean.valueOf(paramVal))  {
			isRemote = true;
		}
		return isRemote;
	}

}
