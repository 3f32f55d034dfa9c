/*
 * Handles API requests made by GET or POST: it picks the response format, authenticates, finds the
 * module from the path info, and passes the request to a module executor whose result is written
 * back as JSON text or as an XML Document. A new SDPAPIForm is made for each request and carries
 * the format, entity, input string, technician id and response key through the helper methods. The
 * format is set before authentication, the entity is loaded before dispatch, and the input is read
 * only once the module is known to be enabled. Errors are written through AUTHUTIL, and any
 * Exception escaping the try block reaches handleAPIException.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SDPAPIServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(SDPAPIServlet.class.getName());
	/**
	 * A single shared instance, fetched once when the class loads, that writes error responses for
	 * every request.
	 */
	private static final SDPAPIAuthenticationUtil AUTHUTIL = SDPAPIAuthenticationUtil.getInstance();

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests go through the same path as POST.
		doPost(request, response);
	}

	/**
	 * doPost
	 * 
	 * @return void
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// The form is created before the try block so the catch block can still pass it to
		// handleAPIException.
		SDPAPIForm apiForm = new SDPAPIForm();
		try {

			// A missing or empty parameter falls back to "xml"; for example, format=json gives
			// "json" and format= gives "xml". Any other value is kept unchanged.
			String format = ((request.getParameter("format") != null && !"".equals(request.getParameter("format"))) ? request.getParameter("format") : "xml" );
			apiForm.setFormat(format);

			// Module loading and dispatch run only when authentication returns true; on false this
			// method writes nothing more.
			if (AUTHUTIL.invokeApiAuthentication(request, response, apiForm, format)) {
				loadModuleFromRequest(request, apiForm);
				invokeModuleExecutor(request, response, apiForm);
			}
		} catch (Exception e) {
			handleAPIException(e, response, apiForm);
		}
	}

	protected void handleAPIException(Exception apiException, HttpServletResponse response, SDPAPIForm apiForm) {
		// The key is set before the error is written. If getMessage() is null, string
		// concatenation puts the word "null" in the message.
		apiForm.setAuthenticationResponseKey("sdp.api.unknown.error");
		try {
			logger.log(Level.SEVERE, "Exception occurred when processing request.", apiException);
			AUTHUTIL.setErrorMessageInResponse("Failed",
					"Error when processing request - " + apiException.getMessage(), response, apiForm, apiForm.getFormat());
		} catch (Exception exp) {
			// A failure while writing the error response is only logged, so the response stays in
			// whatever state it reached.
			logger.log(Level.SEVERE,"Exception occurred when processing request.", exp);
			exp.printStackTrace();
		}
	}

	/**
	 * loadModuleFromRequest
	 * 
	 * @return void
	 * @param request
	 * @param apiForm
	 * @throws Exception
	 */
	protected void loadModuleFromRequest(HttpServletRequest request, SDPAPIForm apiForm)
			throws Exception {
		String reqPath = request.getPathInfo();
		// The result may be null or empty; invokeModuleExecutor checks for both before using it.
		String module = SDPAPIUtil.getInstance().getModuleFromPath(reqPath);
		apiForm.setEntity(module);
	}

	/**
	 * loadInputFromRequest - Reads the XML string from the servlet request
	 * parameter. Mobile clients send the input in the "data" parameter.
	 * 
	 * @return void
	 * @param request
	 * @param apiForm
	 * @throws Exception
	 */
	protected void loadInputFromRequest(HttpServletRequest request, SDPAPIForm apiForm)
			throws Exception {
		// INPUT_DATA is the default source of the input.
		String xmlContentStr = request.getParameter("INPUT_DATA");
		String apiClient = request.getHeader("APICLIENT");
        // The requestFrom header is read only when APICLIENT is absent.
        if(apiClient == null) {
        	apiClient = request.getHeader("requestFrom");
        }
        if(apiClient != null && (apiClient.equalsIgnoreCase("sdp_mobile") || apiClient.equalsIgnoreCase("sdpmobilenative") ) ){
        	// For the two mobile client values, matched ignoring case, the "data" parameter
        	// replaces INPUT_DATA, even when "data" is null.
        	xmlContentStr = request.getParameter("data");
        }
		
		apiForm.setApiInputString(xmlContentStr);
	}
   
	protected Boolean redirectToV3(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception {
		
		// Always returns false here, so the MSP JSON branch in invokeModuleExecutor still ends in
		// a 404.
		return false;
		
	}
	
	/**
	 * invokeModuleExecutor
	 * 
	 * @return boolean
	 * @param request
	 * @param response
	 * @param apiForm
	 * @throws Exception
	 */
	private boolean invokeModuleExecutor(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm)
			throws Exception {

		// A technician id of -1 means no technician was resolved, so an error is written instead.
		if (apiForm.getTechnicianID() != -1l) {
			String module = apiForm.getEntity();
			String moduleClassName = SDPAPIUtil.getInstance().getModuleClassName(module);
			// The class-name lookup runs before the empty-module check, so an unknown module gets
			// a bare 404.
			if(moduleClassName == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return false;
			}
			if (module != null && !module.equals("")) {

				if(SDPAPIUtil.getInstance().isAPIModuleEnabled(module))  {
					
					loadInputFromRequest(request, apiForm);
					String format = apiForm.getFormat();
					
					// With an MSP license on the /sdpapiold servlet path, only JSON requests can
					// be redirected; every other request gets a 404.
					if ( (ServiceDeskUtil.getInstance().isMSPLicense()) && ("/sdpapiold".equalsIgnoreCase(request.getServletPath())) ){
						
						if( format != null && format.equals("json") ) {
							
							if(redirectToV3(request, response, apiForm)) {
								return true;
							}
						}
												
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
						return false;
						
					}
					
					
					// A false result is returned as is; a true result falls through to the final
					// return true.
					if (loadModuleExecutorOutput(request, response, apiForm)) {
					} else {
						return false;
					}
					
				}
				else {
					// When the module is not enabled in the license, the module name is added to
					// the operation status before the error is written.
					ArrayList paramList = new ArrayList();
					paramList.add(apiForm.getEntity());
					apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error","sdp.api.authentication.license.nomodule",paramList));
	    			AUTHUTIL.setErrorMessageInResponse("Failed", module +" API request is not enabled in the license. Please buy "+apiForm.getEntity()+" Add On license" , response, apiForm, apiForm.getFormat());
				}
			} else {
				apiForm.setAuthenticationResponseKey("sdp.api.authentication.nomodule.specified");
				return AUTHUTIL.setErrorMessageInResponse("Failed", "No module specified in the request.", response, apiForm, apiForm.getFormat());
			}
		} else {
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.get.techinfo.failed");
			return AUTHUTIL.setErrorMessageInResponse("Failed",
					"Unable to get the technician information. Operation not performed.", response, apiForm, apiForm.getFormat());
		}
		
		// Also reached after the license error above, because that branch does not return.
		return true;
	}

	/**
	 * getModuleExecutor
	 * 
	 * @return SDPAPIModuleExecutor
	 * @param request
	 * @param response
	 * @param apiForm
	 * @throws Exception
	 */
	protected SDPAPIModuleExecutor getModuleExecutor(HttpServletRequest request, HttpServletResponse response,
			SDPAPIForm apiForm) throws Exception {

		// The operation name comes from the form here, while getOutput reads the OPERATION_NAME
		// parameter directly.
		String operationName = apiForm.getOperationName();
		String moduleClassName = SDPAPIUtil.getInstance().getModuleClassName(apiForm.getEntity());

		SDPAPIModuleExecutor executor = getModuleExecutor(request, moduleClassName, operationName, apiForm);

		// When there is no executor, the error is written here and null is returned;
		// loadModuleExecutorOutput then returns true without writing anything more.
		if (executor == null) {
			AUTHUTIL.setErrorMessageInResponse("Failed", "Module provided in the request is not supported.", response,
					apiForm, apiForm.getFormat());
		} else {
			executor.setRequestURL(request.getRequestURL().toString());	
		}
		return executor;
	}

	/**
	 * Gets the module executor instance for the given API module and initializes it
	 * 
	 * @return SDPAPIModuleExecutor
	 * @param request
	 * @param moduleExecutorClassName
	 * @param operationName
	 * @param apiForm
	 * @throws Exception
	 */
	protected SDPAPIModuleExecutor getModuleExecutor(HttpServletRequest request, String moduleExecutorClassName,
			String operationName, SDPAPIForm apiForm) throws Exception {

		// A null or empty class name returns null without calling SDPAPIUtil.
		if (moduleExecutorClassName != null && !moduleExecutorClassName.equals("")) {
			SDPAPIModuleExecutor moduleExecutor = SDPAPIUtil.getInstance().getModuleExecutor(moduleExecutorClassName,
					operationName, apiForm.getTechnicianID());

			// The resource bundle is taken from the request so that executor messages use that
			// request's locale settings.
			moduleExecutor.setResourceBundle(ResourcesUtil.getInstance().getResourceBundle(request));
			return moduleExecutor;
		}

		return null;
	}

	/**
	 * loadModuleExecutorOutput
	 * 
	 * @return boolean
	 * @param request
	 * @param response
	 * @param apiForm
	 * @throws Exception
	 */
	private boolean loadModuleExecutorOutput(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm)
			throws Exception {
		SDPAPIModuleExecutor moduleExecutor = getModuleExecutor(request, response, apiForm);
		if (null != moduleExecutor) {
			try {
				Object output = getOutput(request, response, moduleExecutor, apiForm);
				// A successful write makes writeOutputInResponse return false, so this method then
				// reaches return false at the end.
				if (writeOutputInResponse(request, response, output, apiForm)) {
					return true;
				}
			} catch (SDPAPIException sdpex) {
				// SDPAPIException and other exceptions go to separate setErrorMessageInResponse
				// overloads that take the exception itself.
				return AUTHUTIL.setErrorMessageInResponse("Failed", sdpex, response, apiForm, apiForm.getFormat());
			} catch (Exception e) {
				return AUTHUTIL.setErrorMessageInResponse("Failed", e, response, apiForm, apiForm.getFormat());
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * writeOutputInResponse
	 * 
	 * @return boolean
	 * @param request
	 * @param response
	 * @param output
	 * @param apiForm
	 * @throws Exception
	 */
	protected boolean writeOutputInResponse(HttpServletRequest request, HttpServletResponse response, Object output, SDPAPIForm apiForm)
				throws Exception {
		// Uses the same header fallback as loadInputFromRequest.
		String requestFrom = request.getHeader("APICLIENT");
		if(requestFrom == null) {
			requestFrom = request.getHeader("requestFrom");
		}
		String format = apiForm.getFormat() ;
		if( format != null && format.equals("json")){
			// String concatenation turns null into "null", but the check below rejects null output
			// before anything is written.
			String outputJson = output + "";
			// For JSON, null output or an empty string is treated as a failed operation.
			if (output == null || output.equals("")) {
				apiForm.setAuthenticationResponseKey("sdp.api.operation.error");
				return AUTHUTIL.setErrorMessageInResponse("Failed", "Error when performing required operation.", response, apiForm, format);
			}
			SDPAPIUtil.getInstance().writeOutputResponse(outputJson, response,format, requestFrom);
			// Returns false after a successful write.
			return false;
		}
		// For any format other than json the output must be a Document; anything else throws
		// ClassCastException, which loadModuleExecutorOutput catches as a general Exception.
		Document outputXmlDoc = (Document) output;
		// A Document with no child nodes counts as a failure, just like null.
		if (outputXmlDoc != null && outputXmlDoc.hasChildNodes()) {
			apiForm.setAuthenticationResponseKey("sdp.api.operation.error");
			SDPAPIUtil.getInstance().writeOutputResponse(outputXmlDoc, response);
			return false;	
		}
		return AUTHUTIL.setErrorMessageInResponse("Failed", "Error when performing required operation.", response, apiForm, format);
	}

	/**
	 * getOutput
	 * 
	 * @return Object
	 * @param request
	 * @param response
	 * @param moduleExecutor
	 * @throws Exception
	 */
	private Object getOutput(HttpServletRequest request, HttpServletResponse response,
			SDPAPIModuleExecutor moduleExecutor, SDPAPIForm apiForm) throws Exception {
		String reqPath = request.getPathInfo();
		// The path info is split into tokens that are passed to every performOperation call.
		ArrayList<String> urlTokenList = SDPAPIUtil.getInstance().getURLTokenList(reqPath);
		String operationName = request.getParameter("OPERATION_NAME");
		if ("ADD_ATTACHMENT".equals(operationName)) {
			// For attachments, the executor reads file items from the raw request, and those items
			// replace the input string.
			Object fileItems = moduleExecutor.addAttachment(request);
			return moduleExecutor.performOperation(fileItems, urlTokenList, apiForm.getFormat());
		} else {
			// Other operations get the request wrapped together with the form, and the input
			// string loaded by loadInputFromRequest.
			SDHttpRequestWrapper requestWrapper = new SDHttpRequestWrapper(request, apiForm);
			moduleExecutor.setHttpRequest(requestWrapper);
			return moduleExecutor.performOperation(apiForm.getApiInputString(), urlTokenList, apiForm.getFormat());
		}
	}

}
