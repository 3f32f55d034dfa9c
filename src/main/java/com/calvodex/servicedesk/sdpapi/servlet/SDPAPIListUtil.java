/*
 * Turns a list (GET_ALL) call into a forward to a list view. listDispatcher pulls the list_info
 * and module objects out of the input and adds a v2 call's parent id. It then checks list_info,
 * fills the view's ViewContext and forwards to the view with the module's request parameters
 * appended. validateListInfoJson has to run before populateViewContextParameters, because it drops
 * empty keys and turns a fields_required array into the string the view reads. Data passes between
 * the steps only through the JSON objects, the form and the ViewContext.
 */
package com.calvodex.servicedesk.sdpapi.servlet;

import com.adventnet.client.view.web.ViewContext;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDInputValidations;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIListUtil {
	
	private static SDPAPIListUtil sdpApiListUtil = null;
	
	private static final Logger LOGGER = Logger.getLogger(SDPAPIValidations.class.getName());
	
	/**
	 * Lazy singleton; being synchronized, concurrent first calls get one instance.
	 */
	public static synchronized SDPAPIListUtil getInstance() throws Exception{
		if(sdpApiListUtil == null){
			sdpApiListUtil = new SDPAPIListUtil();
		}
		return sdpApiListUtil;
	}
	
	/**
	 * A new map is built on each call, from module name to list view name. A non-v2 module missing
	 * here leaves listDispatcher with a null view name.
	 */
	public static Map getListDispatchMapping() throws Exception{
		Map listDispatchMapping = new HashMap();
		listDispatchMapping.put("tasks", "ShowTaskDetailsApi");
		listDispatchMapping.put("worklog", "ShowWorkLogDetailsApi");
		return listDispatchMapping;
		
	}
	
	/**
	 * For each client name in requestParamMap, takes the value from moduleJson, or from
	 * listInfoJson if moduleJson lacks it, URL-encodes it as UTF-8 and appends serverName=value&.
	 * With requestid mapped to REQ_ID and moduleJson {"requestid":5} the result is "&REQ_ID=5&".
	 * The leading "&" joins it to getasjson=true, and no matches give just "&".
	 */
	private String requestParamCrossMapper(JSONObject moduleJson, JSONObject listInfoJson, Map requestParamMap) throws Exception{
		String requestParams = "&";
		Iterator iter = requestParamMap.keySet().iterator();
		while(iter.hasNext()){
			String requestParamName = (String)iter.next();
			if(moduleJson.has(requestParamName)){
				requestParams += requestParamMap.get(requestParamName)+"="+ URLEncoder.encode(String.valueOf(moduleJson.get(requestParamName)), "UTF-8") +"&";
			}else if(listInfoJson.has(requestParamName)){
				requestParams += requestParamMap.get(requestParamName)+"="+ URLEncoder.encode(String.valueOf(listInfoJson.get(requestParamName)), "UTF-8") +"&";
			}
		}
		return requestParams;
	}
	
	private List getListInfoNumericFields() throws Exception{
		List numericFieldsList = new ArrayList();
		numericFieldsList.add("row_count");
		numericFieldsList.add("start_index");
		numericFieldsList.add("end_index");
		numericFieldsList.add("page_number");
		return numericFieldsList;
	}
	
	/**
	 * Checks list_info in place and reports all bad keys together. Numeric keys must pass
	 * checkNumeric, fields_required must be an array and search_fields an object; other keys pass
	 * unchecked. On failure, one error status naming the keys, e.g. [row_count, search_fields], is
	 * added and false makes listDispatcher stop.
	 */
	private boolean validateListInfoJson(JSONObject listInfoJson,SDPAPIForm apiForm) throws Exception{
		List numericListFields = getListInfoNumericFields();
		List failedAttributes = new ArrayList();
		Iterator iter = listInfoJson.keys();
		while(iter.hasNext()){
			String key = (String)iter.next();
			if(listInfoJson.get(key)!=null && !"".equals(listInfoJson.get(key))){
				if(numericListFields.contains(key)){
					if(SDInputValidations.getInstance().checkNumeric(listInfoJson.get(key)) == null){
						failedAttributes.add(key);
					}
				}else if("fields_required".equals(key)){
					if(listInfoJson.get(key) instanceof JSONArray){
						// Overwriting an existing key keeps the key set, so iteration continues;
						// this string form, e.g. ["subject","status"], becomes req_columns.
						listInfoJson.put(key, listInfoJson.get(key).toString());
					}else{
						failedAttributes.add(key);
					}
				}else if("search_fields".equals(key)){
					if(!(listInfoJson.get(key) instanceof JSONObject)){
						failedAttributes.add(key);
					}
				}
			}else{
				// Removing through the iterator drops the key from list_info, so later has()
				// checks treat an empty value as absent and take their defaults.
				iter.remove();
			}
		}
		if(failedAttributes.size()>0){
			List paramsList = new ArrayList();
			paramsList.add(failedAttributes.toString());
			apiForm.getIOWrapper().addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error","sdp.api.validation.invalid",paramsList));
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Absent keys fall back to 10 rows, total 10, first index 1, page 1 and all columns
	 * ([get_all]). Search and sort field names are turned into server names through the form's
	 * client-to-server map. setListInfo runs last, after every state parameter is set.
	 */
	private void populateViewContextParameters(ViewContext viewCtx, JSONObject listInfoJson, JSONObject moduleJson, SDPAPIForm apiForm) throws Exception{
		
		viewCtx.setStateParameter("_PL", listInfoJson.has("row_count") ? listInfoJson.get("row_count") : "10");
		viewCtx.setStateParameter("_TL", listInfoJson.has("total_count") ? listInfoJson.get("total_count") : "10"); 
		viewCtx.setStateParameter("_FI", listInfoJson.has("start_index") ? listInfoJson.get("start_index") : "1");
		// The last index has no default and is set only when given.
		if(listInfoJson.has("end_index")){
			viewCtx.setStateParameter("_TI",listInfoJson.get("end_index"));
		}
		viewCtx.setStateParameter("_PN",listInfoJson.has("page_number") ? listInfoJson.get("page_number") : "1"); 
		viewCtx.setStateParameter("req_columns", listInfoJson.has("fields_required") ? listInfoJson.get("fields_required") : "[get_all]");
		viewCtx.updateStateParameter("req_columns", listInfoJson.has("fields_required") ? listInfoJson.get("fields_required") : "[get_all]");
		apiForm.setListColumns(listInfoJson.has("fields_required") ? listInfoJson.get("fields_required") : "[get_all]");
		Map clientToServerParamMap = apiForm.getListClientToServerParamMap();
		if(listInfoJson.has("search_fields")){
			JSONObject search = new JSONObject(listInfoJson.get("search_fields")+"");
			String searchcolumns="";
			String searchvalues="";
			Iterator keys = search.keys();
			// columns are joined with "," and values with "#$#"; the trailing separators are cut off below
			while(keys.hasNext()){
				String key = (String) keys.next();
				searchcolumns += clientToServerParamMap.get(key)+",";
				// Both strings are built in one pass, so column n pairs with value n, e.g. "S,T,"
				// with "a#$#b#$#" before trimming.
				searchvalues += search.getString(key)+"#$#";
			}

			// An empty search_fields object sets neither parameter and keeps substring off empty
			// strings.
			if(search.length() > 0){
				viewCtx.setStateParameter("SEARCH_VALUE", searchvalues.substring(0,searchvalues.length()-3));
				viewCtx.setStateParameter("SEARCH_COLUMN", searchcolumns.substring(0,searchcolumns.length()-1));
			}
		}
		if(listInfoJson.has("sort_field")){
			viewCtx.setStateParameter("_SB", clientToServerParamMap.get(listInfoJson.get("sort_field")));
			String sortOrder = "";
			if(listInfoJson.has("sort_order")){
				// D or Desc in any case gives descending; any other value gives A.
				sortOrder = "D".equalsIgnoreCase((String)listInfoJson.get("sort_order")) || "Desc".equalsIgnoreCase((String)listInfoJson.get("sort_order"))? "D" : "A";
			}else{
				sortOrder = "A";
			}
			viewCtx.setStateParameter("_SO", sortOrder);
		}
		apiForm.setListInfo(viewCtx);
	}
	
	public void listDispatcher(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception{
		
		String module = apiForm.getApiModule();
		String inputData = apiForm.getApiInputString();
		// Set first, since populateViewContextParameters reads this map for search and sort names.
		apiForm.setListClientToServerParamMap(apiForm.getModuleExecutor().getListClientToServerParamMappings());
		JSONObject listInfoJson = new JSONObject();
		JSONObject moduleJson = new JSONObject();
		if(inputData != null && !"".equals(inputData.trim())){
			try{
				listInfoJson = (JSONObject) SDPAPIJSONUtil.getInstance().getJsonFromInput(inputData, "list_info"); 
			}catch(Exception e){
				LOGGER.log(Level.INFO, "list_info not found in input data for Get_All operation");
			}
			try{
				moduleJson = (JSONObject) SDPAPIJSONUtil.getInstance().getJsonFromInput(inputData, apiForm.getApiModule());
			}catch(Exception e){
				LOGGER.log(Level.INFO,"module input json not found for Get_All operation");
			}
		}
		// The parent of a v2 call's path (requests/5/tasks) is its list's, as the executors' request parameter mappings
		// name it: by the parent's name, its singular name or its id's name (requests, request, requestid).
		if(apiForm instanceof com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm && ((com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm) apiForm).getParentEntityID() != null){
			String parent = ((com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm) apiForm).getParentEntity();
			String singular = parent.endsWith("s") ? parent.substring(0, parent.length() - 1) : parent;
			for(String name : new String[]{parent, singular, singular + "id"}){
				// A value already given in the input wins over the id from the path.
				if(!moduleJson.has(name)){
					moduleJson.put(name, ((com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm) apiForm).getParentEntityID());
				}
			}
		}
		LOGGER.log(Level.INFO , "list info json for Get_All ---> "+listInfoJson);
		boolean isValidInput = validateListInfoJson(listInfoJson, apiForm);
		if(!isValidInput){
			return;
		}
		// The same mapped name is used as both view-context arguments and as the forward path; a v2
		// executor names its list view itself.
		String viewName = apiForm.getModuleExecutor() instanceof com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor
				? ((com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor) apiForm.getModuleExecutor()).getListDispatchMapping()
				: (String)SDPAPIListUtil.getListDispatchMapping().get(module);
		ViewContext viewCtx = ViewContext.getViewContext(viewName,viewName,request);
		populateViewContextParameters(viewCtx, listInfoJson, moduleJson,apiForm);
		String requestParams = requestParamCrossMapper(moduleJson, listInfoJson, apiForm.getModuleExecutor().getRequestParamMapping());
		
		// The forwarded view reads the form from this request attribute.
		request.setAttribute("apiForm", apiForm);
		request.getRequestDispatcher("/"+viewName+".cc?getasjson=true"+requestParams).forward(request, response);
		
		}
}
