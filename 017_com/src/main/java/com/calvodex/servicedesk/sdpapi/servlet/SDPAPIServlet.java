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

/**
 * 
 * This is the servlet through which all the REST API communication happens.
 * This servlet performs basic functions of authentication and forwarding the request to the appropriate module executor which gets 
 * the corresponding output.
 * 
 * For all valid requests, the module executor output is printed in the response. 
 * For errors, the corresponding error messages are printed in the response. 
 *
 */
public class SDPAPIServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger(SDPAPIServlet.class.getName());
	
	private SDPAPIAuthenticationUtil authUtil = SDPAPIAuthenticationUtil.getInstance();
	
	/**
	 * GET requests take the same path as POST.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}

    @Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
        // The form is created before the try block so the error handler always has a form to write
        // with, even if an early step fails.
        SDPAPIForm apiForm = new SDPAPIForm();
		try
    	{
			// A missing or empty format parameter becomes "xml". Any other value is passed on
			// unchanged.
			String format = (request.getParameter("format") != null && !"".equals(request.getParameter("format"))) ? request.getParameter("format") : "xml";
			
			apiForm.setFormat(format);
			
			boolean isAuthenticated = authUtil.invokeApiAuthentication(request, response, apiForm, format);
			
			// On false, nothing more is written here. Any reply to the client comes from the
			// authentication call.
			if(!isAuthenticated)
			{
				return;
			}
			
			loadModuleFromRequest(request, apiForm);
			
			invokeModuleExecutor(request, response, apiForm);
		}
		catch(Exception e)
		{
			handleAPIException(e, response, apiForm); 
		}
	}

	/**
     * This method handles the exceptions caught of classes used under this servlet package.
     * 
     * @param apiException
     * @param response
     */
    private void handleAPIException(Exception apiException, HttpServletResponse response, SDPAPIForm apiForm)
    {
    	// The generic unknown-error key is set before writing. The message sent includes the
    	// exception's own message text.
    	apiForm.setAuthenticationResponseKey("sdp.api.unknown.error");
    	try
		{
    		logger.log(Level.SEVERE, "Exception occurred when processing request.", apiException);
			authUtil.setErrorMessageInResponse("Failed", "Error when processing request - "+apiException.getMessage(), response, apiForm, apiForm.getFormat());
		}
		catch (Exception exp)
		{
			// If writing the error response also fails, the failure is only logged.
			logger.log(Level.SEVERE, "Exception occurred when processing request.", exp);
			exp.printStackTrace();
		}
    }

    protected void loadModuleFromRequest(HttpServletRequest request, SDPAPIForm apiForm) throws Exception
    {
    	String reqPath = request.getPathInfo();
		String module = SDPAPIUtil.getInstance().getModuleFromPath(reqPath);
		apiForm.setEntity(module);
    }
    
    /**
     * Input is read from INPUT_DATA. If the requestFrom header equals "sdpmobilenative" (any
     * case), the "data" parameter is used instead. Either may be null.
     */
    protected void loadInputFromRequest(HttpServletRequest request, SDPAPIForm apiForm) throws Exception
    {
    	String xmlContentStr = request.getParameter("INPUT_DATA");
		String requestFrom = request.getHeader("requestFrom");
		if(requestFrom!=null && requestFrom.equalsIgnoreCase("sdpmobilenative"))
		{
			xmlContentStr = request.getParameter("data");
		}
		apiForm.setApiInputString(xmlContentStr);
    }
    
    /**
     * 
     * @param request
     * @param apiForm
     * @return true - if the request was succesfully forwarded or a valid response is returned.
     * @return false - if no further processing needs to be made like an error occurred, rerouting request to v3 and etc.
     * @exception Exception
     */
     protected Boolean redirectToV3(HttpServletRequest request,HttpServletResponse response, SDPAPIForm apiForm)throws Exception 
    {
    	return false;
    }
    
    /**
     * This method invokes the corresponding Module Executor for the module specified in the request.
     * 
     * @param request
     * @param response
     * @param apiForm
     * @return true if response is sent back to the client successfully.
     * @return false if response is not sent back.
     * @exception Exception
     */
	private boolean invokeModuleExecutor( HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		// A technician ID of -1 means the technician lookup failed. getTechnicianID must not
		// return null, because longValue is called on it.
		if(apiForm.getTechnicianID().longValue()!=-1L)
		{
			String module = apiForm.getEntity();
			
			String moduleClassName = SDPAPIUtil.getInstance().getModuleClassName(module);
			if(moduleClassName == null)
			{
				// An unknown module gets a 404, checked before the license check.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return false;
			}
	        if(module!=null&&!module.equals(""))
	        {
	        	if(SDPAPIUtil.getInstance().isAPIModuleEnabled(module))
	        	{
	        		loadInputFromRequest(request, apiForm);
	        		String format = apiForm.getFormat();
	        		// Under an MSP license, the /sdpapiold path serves only JSON through
	        		// redirectToV3. Every other request there gets a 404.
	        		if(ServiceDeskUtil.getInstance().isMSPLicense() && "/sdpapiold".equalsIgnoreCase(request.getServletPath()))
	        		{
	        			if(format != null && format.equals("json"))
	        			{
	        				if(redirectToV3(request, response, apiForm))
	        				{
	        					return true;
	        				}
	        			}
	        			response.sendError(HttpServletResponse.SC_NOT_FOUND);
	        			return false;
	        		}
	        		if(!loadModuleExecutorOutput(request, response, apiForm))
	        		{
	        			return false;
	        		}
	        	}
	        	else
				{
	        		ArrayList paramList = new ArrayList();
	    			paramList.add(apiForm.getEntity());
	    			apiForm.addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error", "sdp.api.authentication.license.nomodule",paramList));
					authUtil.setErrorMessageInResponse("Failed", module+" API request is not enabled in the license. Please buy "+apiForm.getEntity()+" Add On license", response, apiForm, apiForm.getFormat());
				}
	        	// Returns true whether the module ran or a license error was written. False comes
	        	// only from the output step.
	        	return true;
	        }
	        else
	        {
	        	apiForm.setAuthenticationResponseKey("sdp.api.authentication.nomodule.specified");
	        	return authUtil.setErrorMessageInResponse("Failed", "No module specified in the request.", response, apiForm, apiForm.getFormat());
	        }
		}
		else
		{
			apiForm.setAuthenticationResponseKey("sdp.api.authentication.get.techinfo.failed");
			return authUtil.setErrorMessageInResponse("Failed", "Unable to get the technician information. Operation not performed.", response, apiForm, apiForm.getFormat());
		}
	}
	
	/**
	 * This method invokes the method to get the corresponding Module Executor for the specified module.
	 * 
	 * @param request
	 * @param response
	 * @param apiForm
	 * @return moduleExecutor
	 * @exception Exception
	 */
	protected SDPAPIModuleExecutor getModuleExecutor( HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		String operationName = apiForm.getOperationName();
		String moduleClassName = SDPAPIUtil.getInstance().getModuleClassName(apiForm.getEntity());
		SDPAPIModuleExecutor moduleExecutor = getModuleExecutor(request, moduleClassName, operationName, apiForm);
		if(moduleExecutor == null)
		{
			// The error is written here, and null is returned. loadModuleExecutorOutput treats
			// that as already handled.
			authUtil.setErrorMessageInResponse("Failed", "Module provided in the request is not supported.", response, apiForm, apiForm.getFormat());
		}
		else
		{
			moduleExecutor.setRequestURL(request.getRequestURL().toString());
		}
		return moduleExecutor;
	}
	
	/**
	 * This method generates the corresponding Module Executor for the specified module and initiates the module executor object with some values.
	 * 
	 * @param request
	 * @param moduleExecutorClassName
	 * @param operationName
	 * @param apiForm
	 * @return moduleExecutor
	 * @exception Exception
	 */
	private SDPAPIModuleExecutor getModuleExecutor(HttpServletRequest request, String moduleExecutorClassName, String operationName, SDPAPIForm apiForm) throws Exception
	{
		if(moduleExecutorClassName!=null&&!moduleExecutorClassName.equals(""))
		{
			SDPAPIModuleExecutor moduleExecutor = SDPAPIUtil.getInstance().getModuleExecutor(moduleExecutorClassName, operationName, apiForm.getTechnicianID());
			// Messages from the executor use the resource bundle chosen from this request.
			moduleExecutor.setResourceBundle(ResourcesUtil.getInstance().getResourceBundle(request));
			return moduleExecutor;
		}
		return null;
	}
	
	/**
	 * This method loads the response output of the corresponding module executor into the response of the servlet to the client.
	 * 
	 * @param request
	 * @param response
	 * @param apiForm
	 * @exception Exception
	 */
	private boolean loadModuleExecutorOutput(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		SDPAPIModuleExecutor moduleExecutor = getModuleExecutor(request, response, apiForm);
		if(moduleExecutor!=null)
		{	
			try
			{
				Object output = getOutput(request, response, moduleExecutor, apiForm);
				
				if(writeOutputInResponse(request, response, output, apiForm))
				{
					return true;
				}
				return false;
			}
			catch(SDPAPIException sdpex)
			{
				// Executor and output failures are turned into a "Failed" response here, so they
				// never reach doPost's generic handler.
				return authUtil.setErrorMessageInResponse("Failed", sdpex, response, apiForm, apiForm.getFormat());
			}
			catch (Exception e)
			{
				return authUtil.setErrorMessageInResponse("Failed", e, response, apiForm, apiForm.getFormat());
			}
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * This method is used to write the output of the servlet to the client in the format specified in the request .
	 * 
	 * @param request
	 * @param response
	 * @param output
	 * @param apiForm
	 * @exception Exception
	 */
	protected boolean writeOutputInResponse(HttpServletRequest request, HttpServletResponse response, Object output, SDPAPIForm apiForm) throws Exception
	{
		String requestFrom = request.getHeader("requestFrom");;
		String format = apiForm.getFormat();
		// Only the exact string "json" selects JSON. Every other format expects a DOM Document.
		if(format!=null && format.equals("json"))
		{
			String outputJson = output+"";
			// Both null and an empty string are reported as an operation error rather than being
			// written.
			if(output == null || output.equals(""))
			{
				apiForm.setAuthenticationResponseKey("sdp.api.operation.error");
				return authUtil.setErrorMessageInResponse("Failed", "Error when performing required operation.", response, apiForm, format);
			}
			SDPAPIUtil.getInstance().writeOutputResponse(outputJson, response, format, requestFrom);
		}
		else
		{
			// If the output is not a Document, the cast throws. The exception is caught in
			// loadModuleExecutorOutput and reported as an error.
			Document outputXmlDoc = (Document)output;
			if(outputXmlDoc == null || !outputXmlDoc.hasChildNodes())
			{
				return authUtil.setErrorMessageInResponse("Failed", "Error when performing required operation.", response, apiForm, format);
			}
			apiForm.setAuthenticationResponseKey("sdp.api.operation.error");
			SDPAPIUtil.getInstance().writeOutputResponse(outputXmlDoc, response);
		}
		// Also returns false after a successful write. doPost ignores this result, so it does not
		// change the response.
		return false;
	}
	
	/**
	 * This method gets the corresponding output for the request from the specific module executor.
	 * 
	 * @param request
	 * @param response
	 * @param moduleExecutor
	 * @param apiForm
	 * @return output - object output from the module executor 
	 * @throws Exception
	 */
	private Object getOutput( HttpServletRequest request, HttpServletResponse response, SDPAPIModuleExecutor moduleExecutor, SDPAPIForm apiForm) throws Exception
	{
		String reqPath = request.getPathInfo();
		
		ArrayList<String> urlTokenList = SDPAPIUtil.getInstance().getURLTokenList(reqPath);
		
		String operationName = request.getParameter("OPERATION_NAME");
		// The operation name comes straight from the request parameter. For ADD_ATTACHMENT the
		// executor reads the request itself; all other operations get a wrapped request and the
		// stored input string.
		if("ADD_ATTACHMENT".equals(operationName))
		{
			Object fileItems = moduleExecutor.addAttachment(request);
			return moduleExecutor.performOperation(fileItems, urlTokenList, apiForm.getFormat());
		}
		else
		{
			SDHttpRequestWrapper requestWrapper = new SDHttpRequestWrapper(request, apiForm);
			moduleExecutor.setHttpRequest(requestWrapper);
			return moduleExecutor.performOperation(apiForm.getApiInputString(), urlTokenList, apiForm.getFormat());
		}
	}
}
