/*
 * Serves API calls over HTTP. Each of GET, PUT, POST and DELETE builds a form with version
 * argument 2 and its own operation name, then runs the same pipeline in doOperation. The pipeline
 * loads the module and authenticates, picks the module executor, parses the JSON input and
 * validates it for add and update. It then maps parameter names, checks the URL tokens, reads
 * include and App_Version, and runs either the executor or the list dispatcher. Most failures add
 * a status message with code "0" to the form's IO wrapper and stop the pipeline early, and the
 * final stage builds the response from whatever the form holds.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIInputOutputWrapper;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * getModuleExecutor, handleAPIException, writeOutputInResponse, loadModuleFromRequest and
 * loadInputFromRequest are not declared here, so they come from the parent class.
 */
public class SDPAPIV2Servlet extends SDPAPIServlet
{
	private static Logger logger = Logger.getLogger(SDPAPIV2Servlet.class.getName());

	/**
	 * Any exception from doOperation is discarded, so the client receives only what doOperation
	 * already wrote. The other three HTTP methods do the same.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			doOperation(request, response,SDPAPIConstants.GET);
		}
		catch (Exception e)
		{
		   //ignore exception
		}		
	}
	
	/**
	 * PUT maps to the UPDATE operation, which requires a body and one URL token.
	 */
	public void doPut(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException
    {
		try
		{
			doOperation(request, response,SDPAPIConstants.UPDATE);
		}
	    catch (Exception e)
		{
		   // Ignore
		}   
    }

	/**
	 * POST maps to ADD, which requires a body but no URL token.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			doOperation(request, response,SDPAPIConstants.ADD);
		}
		catch (Exception e)
		{
	      // Ignore		
		}
	}

	/**
	 * DELETE needs one URL token, and no input validation is run for it.
	 */
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			doOperation(request, response,SDPAPIConstants.DELETE);
		}
		catch (Exception e)
		{
		  //ignore
		}	
	}

	private void doOperation(HttpServletRequest request, HttpServletResponse response, String operation) throws Exception
	{
		// The form is created before the try so the catch and the response stage can still use it.
		SDPAPIForm apiForm = new SDPAPIForm(operation, 2);
		try
		{
			if (invokeApiAuthentication(request, response, apiForm)) // handles entire login & module specific authorization
			{
				logger.log(Level.FINE, "Api request passed through the authentication");
				processAPIRequest(request, response, apiForm);
			}
			else
			{
				loadAuthenticationFailureMessageInResponse(apiForm);
			}
		}
		catch(Exception apiException)
		{
			// After the exception is handled, the authentication keys are loaded too, so keys
			// recorded before the failure also appear in the response.
			handleAPIException(apiException, response, apiForm);
			loadAuthenticationFailureMessageInResponse(apiForm);
		}
		//construct response
		try
		{
			// A response is written unless the operation is GET_ALL and the skip flag is false. In
			// that case the list dispatcher or the version check is left to write it.
			if (!SDPAPIConstants.GET_ALL.equals(apiForm.getOperationName()) || apiForm.getSkipMickeyList())
			{
				Object executorOutPut = SDPAPIResponseConstructor.getInstance().constructResponse(apiForm);
				writeOutputInResponse(request, response, executorOutPut, apiForm);
			}
		}
		catch (Exception e)
		{
			// This fallback sends a plain message in the request's input format.
			SDPAPIUtil.getInstance().writeOutputResponse("Error occured while constructing response", response, apiForm.getInputFormat(),null);
			e.printStackTrace();              //No I18N
		}
	}
	
	private void processAPIRequest(HttpServletRequest request,HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		List inputOperations = getInputBasedOperations(); //Type of Operations which requires input
		
		String moduleExecutorName = SDPAPIUtil.getInstance().getModuleClassName(apiForm.getApiModule());
		SDPAPIV2ModuleExecutor moduleExecutor = (SDPAPIV2ModuleExecutor) getModuleExecutor(request, moduleExecutorName,apiForm.getOperationName(),apiForm);
		
		// The not-supported key is added to the form's list and all keys are loaded, including any
		// recorded earlier.
		if (moduleExecutor == null)
		{
			apiForm.setAuthenticationResponseKey("sdp.api.module.notsupported");
			loadAuthenticationFailureMessageInResponse(apiForm);
			return;
		}
		
		// Input validation runs only for add and update.
		if(!loadModuleInputs(apiForm, moduleExecutor, inputOperations))
		{
			return;
		}
		
		if(inputOperations.contains(apiForm.getOperationName()) && !invokeInputValidation(apiForm)) // Validation layer
		{
			return;
		}
		
		// Names are converted after validation, so the validators see the parameter names as the
		// client sent them.
		apiForm.getIOWrapper().convertParameterNames(apiForm.getClientToServerParamMap());

		// This check may rename GET to GET_ALL and set the module id, which the executor stage
		// relies on.
		if(!checkURLLength(apiForm)) // Url Length checking
		{
			return;
		}
		logger.log(Level.FINE, "URL Length satisfied for the operation");
		
		if(request.getParameter("include") != null && !"".equals(request.getParameter("include")))	//No I18N
		{
			apiForm.setResponseIncludes(request.getParameter("include"));		//No I18N
		}
		
		if(request.getHeader("App_Version") != null && !"".equals(request.getHeader("App_Version")))	//No I18N
		{
			// A non-numeric header makes new Long throw NumberFormatException, which reaches the
			// catch in doOperation. For example, "3004" gives 3004.
			apiForm.setClientVersion(new Long(request.getHeader("App_Version")));	//No I18N
		}
		
		invokeModuleExecutor(request, response, apiForm); 	//module specific operation
	}
	
	private void loadAuthenticationFailureMessageInResponse(SDPAPIForm apiForm)throws Exception
	{
		// Each key becomes its own error status with code "0".
		if(apiForm.getAuthenticationResponseKeys() != null)
		{
			List responseKeys = apiForm.getAuthenticationResponseKeys();
			for(int i=0;i<responseKeys.size();i++)
			{
				apiForm.getIOWrapper().addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error",(String)responseKeys.get(i)));
			}
		}
	}
	
	private boolean loadModuleInputs(SDPAPIForm apiForm,SDPAPIV2ModuleExecutor moduleExecutor,List inputOperations)throws Exception
	{
		apiForm.setModuleExecutor(moduleExecutor);
		
		SDPAPIInputOutputWrapper ioWrapper = apiForm.getIOWrapper();
		
		// The ids come from the "ids" key and are read for every operation, before the body data.
		ioWrapper.setInputIDs(SDPAPIJSONUtil.getInstance().getEntityIDsFromInput(apiForm.getApiInputString(),"ids"));
		
		try
		{
			ioWrapper.setInputData(SDPAPIJSONUtil.getInstance().getJsonArrayFromInput(apiForm));
		}
		catch(Exception e)
		{
			// A parse failure stops only add and update; for other operations it is ignored and
			// the method returns true.
			if(inputOperations.contains(apiForm.getOperationName()))
			{
				//Error message reqd
				addStatusMessage(apiForm, "error", "sdp.api.v2.input.module.notfound", apiForm.getApiModule());
				return false;
			}
		}
		return true;
	}
	
	private boolean checkURLLength(SDPAPIForm apiForm)throws Exception
	{
		// An executor that opts out skips every URL check below.
		if(!apiForm.getModuleExecutor().isURLCheckRequired())
		{
			return true;
		}

		int requiredCount = getRequiredURLCount(apiForm);					
		List urlToken = apiForm.getURLTokens();		
		
		// Example: a GET with no tokens needs 1, so it becomes GET_ALL, which needs 0, and the
		// method returns true. A GET with token "15" keeps GET and sets module id 15.
		if(((requiredCount>0 && urlToken == null) || (urlToken != null && urlToken.size() < requiredCount)) && SDPAPIConstants.GET.equals(apiForm.getOperationName())) 	//a GET without an id in the URL is treated as GET_ALL
		{
			apiForm.setOperationName(SDPAPIConstants.GET_ALL);
			requiredCount = getRequiredURLCount(apiForm);
		}
		
		if (requiredCount > 0)
		{
			try
			{
				// An empty token list throws here and lands in the general catch below. A null
				// list with a nonzero count, such as an UPDATE with no tokens, throws
				// NullPointerException, which is caught there as well.
				if(urlToken.size() < 1)
				{
					throw new Exception();
				}
				apiForm.setModuleID(new Long((String)urlToken.get(0)));
			}
			catch (NumberFormatException ex)
			{
				// A non-numeric first token passes if it names a module-specific operation.
				// Otherwise it passes only when the body held ids; for example, PUT with token
				// "abc" and body ids falls through to true.
				if (apiForm.getModuleExecutor().getModuleSpecificOperations().contains((String) urlToken.get(0)))
				{
					return true;
				}
				if(apiForm.getIOWrapper().getInputIDs().length() == 0)
				{
					//No ID value present, Key={0}
					addStatusMessage(apiForm, "error", "sdp.api.validation.id.required",apiForm.getOperationName().toLowerCase());
					return false;
				}
			}
			catch (Exception e)
			{
				//{0} request is not enough to process
				addStatusMessage(apiForm, "error", "sdp.api.validation.url.length.failed",apiForm.getOperationName().toLowerCase());
				return false;
			}
		}
		return true;
	}

	protected boolean invokeApiAuthentication(HttpServletRequest request,HttpServletResponse response, SDPAPIForm apiForm) throws Exception
	{
		// The module is loaded before authentication so that module-specific authorization can use
		// it, and the input is read only after authentication succeeds.
		loadModuleFromRequest(request, apiForm);
		if(!SDPAPIAuthenticationUtil.getInstance().invokeApiAuthentication(request, response, apiForm, apiForm.getFormat()))
		{
			return false;
		}
		loadInputFromRequest(request, apiForm);
		return true;
	}
	
	private boolean invokeInputValidation(SDPAPIForm apiForm) throws Exception
	{
		// Input made only of whitespace counts as missing and gets the input-required message.
		if(apiForm.getApiInputString() != null && !"".equals(apiForm.getApiInputString().trim()))
		{
			return SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm);
		}
		else
		{
			//No Input provided
			addStatusMessage(apiForm, "error", "sdp.api.validation.input.required", apiForm.getOperationName().toLowerCase());
		}
		return false;
	}
	
	protected boolean invokeModuleExecutor(HttpServletRequest request,HttpServletResponse response,SDPAPIForm apiForm) throws Exception
	{
		// A version failure returns true without running the executor.
		if(!handleVersionProblems(request, response, apiForm)) // handles version based problems.
		{
			return true;
		}
		
		SDPAPIV2ModuleExecutor moduleExecutor = (SDPAPIV2ModuleExecutor) apiForm.getModuleExecutor();
		
		// The HTTP wrapper is built only when the executor asks for it.
		if(moduleExecutor.getIsHttpLayerRequired())
		{
			SDHttpRequestWrapper httpWrapper = new SDHttpRequestWrapper(request,apiForm);
			apiForm.setHttpWrapper(httpWrapper);
		}
		
		// GET_ALL goes to the list dispatcher only for modules in its mapping; every other case
		// goes to the executor.
		if(SDPAPIConstants.GET_ALL.equals(apiForm.getOperationName()) && SDPAPIListUtil.getInstance().getListDispatchMapping().containsKey(apiForm.getApiModule()))
		{
			SDPAPIListUtil.getInstance().listDispatcher(request, response, apiForm);
			return true;
		}

		moduleExecutor.performOperation(apiForm);
		return true;
	}
	
	private boolean handleVersionProblems(HttpServletRequest request,HttpServletResponse response,SDPAPIForm apiForm) throws Exception
	{
		Long clientVersion = apiForm.getClientVersion();
		boolean isFailed = false;
		
		// Without an App_Version header no version check is applied.
		if(clientVersion == null)
		{
			return true;
		}
		
		// older clients are not compatible with the tasks and notifications modules
		if(("tasks".equals(apiForm.getApiModule()) || "notifications".equals(apiForm.getApiModule())) && clientVersion < 3004L)
		{
			apiForm.getIOWrapper().addOperationStatus("0",MessageUtil.getInstance().constructMSGForm("error","sdp.api.v2.version.notcompatible"));
			apiForm.setIsBulkOperation(true);
			isFailed = true;
		}
		
		if(isFailed)
		{
			// The response is written here because doOperation does not write one for GET_ALL when
			// the skip flag is false.
			if(SDPAPIConstants.GET_ALL.equals(apiForm.getOperationName()))
			{
				Object executorOutPut = SDPAPIResponseConstructor.getInstance().constructResponse(apiForm);
				writeOutputInResponse(request, response, executorOutPut, apiForm);
			}
			return false;
		}
		
		return true;
	}
	
	private List getInputBasedOperations()throws Exception
	{
		// Only ADD and UPDATE require input.
		List inputOperations = new ArrayList();
		inputOperations.add(SDPAPIConstants.ADD);
		inputOperations.add(SDPAPIConstants.UPDATE);
		
		return inputOperations;
	}
	
	private int getRequiredURLCount(SDPAPIForm apiForm)throws Exception
	{
		// The map is rebuilt on each call. An operation name missing from it makes get return
		// null, and the intValue call then throws NullPointerException.
		Map operationToURLCount = new HashMap();		
		operationToURLCount.put(SDPAPIConstants.ADD,new Integer(0));						
		operationToURLCount.put(SDPAPIConstants.GET,new Integer(1));		
		operationToURLCount.put(SDPAPIConstants.UPDATE,new Integer(1));	
		operationToURLCount.put(SDPAPIConstants.DELETE,new Integer(1));	
		operationToURLCount.put(SDPAPIConstants.GET_ALL,new Integer(0));					
		
		return ((Integer)operationToURLCount.get(apiForm.getOperationName())).intValue();		
	}

	private void addStatusMessage(SDPAPIForm apiForm,String type, String i18nKey, String param)throws Exception
	{
		// The single parameter fills the message placeholder, and the status is always recorded
		// with code "0".
		List paramsList = new ArrayList();
		paramsList.add(param);
		apiForm.getIOWrapper().addOperationStatus("0",MessageUtil.getInstance().constructMSGForm(type,i18nKey, paramsList));		
	}
}
