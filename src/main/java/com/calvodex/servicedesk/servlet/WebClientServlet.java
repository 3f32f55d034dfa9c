/*
 * Routes every GET and POST through one dispatcher that looks up the request path's module in a
 * JSON route table, cached under "UI_ROUTES" and loaded from conf/ui_routes.json on a cache miss.
 * A module entry is one of three kinds: a plain target string; a "struts" block that builds a
 * form, calls a method on a shared action instance and then forwards or redirects to the returned
 * path; or a "paths" block that maps the next URI segment to a page and may append a numeric
 * entity id. Action instances are created once per class name and reused across requests through a
 * synchronized map.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WebClientServlet extends HttpServlet {
	private String defaultFormFile = "com.calvodex.servicedesk.mvc.ActionForm";
	/**
	 * These URIs skip segment-based parsing, and the whole URI minus its leading slash becomes the
	 * module key.
	 */
	String multiPathActions[] = {"/RestAPI/TwoFactorAction.do","/RestAPI/WC/TwoFactorAction.do","/change/EditBF.do","/change/EditChangeRoles.do"};

	/**
	 * Holds one action instance per class name, shared by all requests, so any field of an action
	 * is seen by concurrent requests.
	 */
	private HashMap instanceMap = new HashMap();

	
	private void process(HttpServletRequest request ,HttpServletResponse response)
	throws IOException, ServletException
	{
		
		try {
			boolean isRedirect = false;
			JSONObject globalForwards = new JSONObject();
			globalForwards.put("AuthError", "/jsp/AuthError.jsp");
			String returnJsp = "/HomePage.do?view_type=my_view";
			String url = SecurityUtil.getRequestURI(request);
			// Example: "/app/requests/5" splits to ["", "app", "requests", "5"], so the module is
			// "requests" at index 2, while "/home" splits to ["", "home"] with the module at index
			// 1.
			String[] modules = url.split("/");
			String module = "home";
			int modIdx = 1;
			boolean isMultiPathAction = Arrays.asList(multiPathActions).contains(url);
			if(!isMultiPathAction){
				if(modules.length > 2){
					module = modules[2];
					modIdx = 2;
				}else if(modules.length == 2){
					module = modules[1];
				}
			}else{
				// Example: "/change/EditBF.do" yields the module key "change/EditBF.do".
				module = url.substring(1);
			}
			JSONObject configObj = getWebclientJSPConfigJSON();
			// A module missing from the table keeps the home page default as its target.
			if(configObj.has(module)){
				Object config = configObj.get(module);
				if(config instanceof JSONObject){
					JSONObject moduleConfig = (JSONObject) config;
					if(moduleConfig.has("struts")){
						JSONObject strutsConfig = moduleConfig.getJSONObject("struts");
						JSONObject forwardConfig = strutsConfig.optJSONObject("forwards");
						// Module-specific forwards are combined with the global AuthError forward.
						ActionMapping mapping = new ActionMapping(forwardConfig, globalForwards);
						String actionClassFile = strutsConfig.getString("actionClass");
						String param = strutsConfig.optString("parameter");
						// Only these three parameter names let the request choose which action
						// method runs; any other value calls execute.
						boolean isParamConfigured = ( param.equals("action") || param.equals("method") || param.equals("execute"));
						String actionFormFile = strutsConfig.optString("form", defaultFormFile);
						Class formClass = Class.forName(actionFormFile);
						Object formInstance = formClass.newInstance();
						// Only a custom form class is filled from the request; the default form
						// stays unpopulated.
						if (!defaultFormFile.equals(actionFormFile)) {
							Class actionFormSetterParams[] = new Class[2];
							actionFormSetterParams[0] = HttpServletRequest.class;
							actionFormSetterParams[1] = HttpServletResponse.class;
							Method formSetter = formClass.getMethod("populateFormValues",actionFormSetterParams);
							formSetter.invoke(formInstance, request, response);
						}
						Class actionClass = Class.forName(actionClassFile);
						Class execParams[] = new Class[4];
						execParams[0] = ActionMapping.class;
						execParams[1] = ActionForm.class;
						execParams[2] = HttpServletRequest.class;
						execParams[3] = HttpServletResponse.class;
						Object acionInstance = null;
						// The lock keeps check-then-create atomic, so concurrent first requests
						// still create one instance per class.
						synchronized(instanceMap){
						if(instanceMap.containsKey(actionClassFile)){
							acionInstance = instanceMap.get(actionClassFile);
						}else{
							acionInstance = actionClass.newInstance();
							instanceMap.put(actionClassFile, acionInstance);
						}
						}
						String methodName = "execute";
						if(isParamConfigured) {
							// The chosen method must accept (ActionMapping, ActionForm,
							// HttpServletRequest, HttpServletResponse), or getMethod throws and
							// the request ends in ServletException.
							methodName =  com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeOSCommandInjectionChars(request.getParameter(param));
							methodName = methodName!=null && !"".equals(methodName) ? methodName : "unspecified";
						}
						ActionForward forward = (ActionForward)actionClass.getMethod(methodName, execParams).invoke(acionInstance, mapping,formInstance,request,response);
						// A null forward keeps the home page default and forwards rather than
						// redirects.
						if(forward!=null){
							returnJsp = forward.getPath();
							isRedirect = forward.getRedirect();
						}
						String scope = strutsConfig.optString("scope", "request");
						String formName = strutsConfig.optString("formBeanName");
						if (formName != null && !formName.equals("")) {
							associateFormBean(request, formInstance, formName, scope);
						}
						request.setAttribute("sdp.taglib.MODULE", configObj);
						request.getServletContext().setAttribute("sdp.taglib.MODULE", configObj);
					}else if(moduleConfig.has("paths")){
						JSONObject pathConfig = moduleConfig.getJSONObject("paths");
						// Example: for "/app/tasks/overdue/7" with modIdx 2, path is "overdue" and
						// modIdx becomes 3, and the numeric next segment "7" then gives
						// "?entityId=7"; if the module segment is last, the "default" entry is
						// used.
						String path = modIdx == modules.length-1 ? "default" : modules[++modIdx];
						if(pathConfig.has(path)){
							returnJsp = pathConfig.getString(path);
						}else{
							returnJsp = pathConfig.getString("default");
						}
						Long page = null;
						// A numeric path such as "42" serves as both the lookup key and the entity
						// id.
						if(StringUtil.isNumeric(path)){
							page = Long.parseLong(path);
						}else if(modIdx != modules.length-1){
							modIdx++;
							if(StringUtil.isNumeric(modules[modIdx])){
								page = Long.parseLong(modules[modIdx]);
							}
						}
						if(page != null){
							returnJsp += "?entityId="+page;
						}
					}
				}else{
					// A non-object entry is the target path itself.
					returnJsp = (String) config;
				}
			}
			if(returnJsp!=null){
				request.setAttribute("ORIGINAL_URI", "/" + module);
				if(isRedirect){
					// Context-relative targets get the context path prepended, while other targets
					// pass through unchanged.
					if(returnJsp.startsWith("/")){
						returnJsp = request.getContextPath()+returnJsp;
					}
					response.sendRedirect(response.encodeRedirectURL(returnJsp));
				}else{
					ServletContext context = request.getServletContext();
					// Skips the forward when the action has already committed the response, for
					// example by writing output directly.
					if(!response.isCommitted()) {
						context.getRequestDispatcher(returnJsp).forward(request, response);
					}
				}
					
			}
		}
		catch(Exception e) {
			// Every failure, reflection errors included, reaches the container as a
			// ServletException.
			throw new ServletException(e);
		}
	}
	
	/**
	 * Stores the form under the configured bean name in request, session or application scope,
	 * matched case-insensitively, then records the name under sdp.taglib.MAPPING; an unknown scope
	 * throws IllegalArgumentException.
	 */
	private void associateFormBean(HttpServletRequest request, Object form, String name, String scope) {
		switch (scope.toLowerCase()) {
			case "request":
				request.setAttribute(name, form);
			break;
			case "session":
				request.getSession().setAttribute(name, form);
			break;
			case "application":
				this.getServletContext().setAttribute(name, form);
			break;
			default:
				throw new IllegalArgumentException("jsp.error.page.invalid.scope");
		}
		request.setAttribute("sdp.taglib.MAPPING", name);
	}
	
	public void doPost(HttpServletRequest request ,HttpServletResponse response)
	throws IOException, ServletException
	{
		process(request, response);
	}
	
	public void doGet(HttpServletRequest request ,HttpServletResponse response)
	throws IOException, ServletException
	{
		process(request, response);
	}
	
	private JSONObject getWebclientJSPConfigJSON() throws Exception {
		JSONObject configObj = (JSONObject) CacheUtil.getFromCache("UI_ROUTES");
		try {
			if (configObj == null) {
				// The file is resolved against a conf directory beside the working directory; if
				// it does not exist, null is returned and nothing is cached.
				String config_filepath = System.getProperty("user.dir") + File.separator +".."+File.separator+"conf"+File.separator+"ui_routes.json";
				File file = new File(config_filepath);
				if (file.exists()) {
					configObj = CommonUtil.getInstance().readJSONFile(config_filepath);
					ArrayList list = new ArrayList();
					CacheUtil.addToCache("UI_ROUTES", configObj, list);
				}
			}
		} 
		catch (Exception e) {
			throw e;
		}
		return configObj;
	}

}
