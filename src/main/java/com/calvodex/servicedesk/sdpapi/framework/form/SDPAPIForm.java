/*
 * Holds the per-call state of an API request (operation name, version, module executor,
 * credentials, input text and format, list view and output options) for the rest of the API layer
 * to read and fill in. Parameter names are translated through maps from client names to server
 * names. The executor-based map and its reverse are built on first use and then cached, so the
 * module executor must be set before either is first read. A list view's ViewContext state is
 * turned into a cached list_info JSON object, including its sort and search fields. Several
 * getters fill in defaults when nothing was set: input format, list columns and the I/O wrapper.
 */
package com.calvodex.servicedesk.sdpapi.framework.form;

import com.adventnet.client.view.web.ViewContext;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIInputOutputWrapper;
import com.calvodex.servicedesk.sdpapi.framework.SDPAPIValidations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below start empty, false or defaulted, and each is filled in through its setter.
 */
public class SDPAPIForm extends SDPBaseForm {

	private String operationName = null;
	private int apiVersion = 1;
	
	public SDPAPIForm(){	
	}
	
	/**
	 * Version defaults to 1 when the no-argument constructor is used.
	 */
	public SDPAPIForm(String operationName, int version)
	{
		this.operationName = operationName;
		this.apiVersion = version;		
	}
	
	private String apiModule = null;

	/**
	 * The module of the call (requests, tasks, worklog ...), where it differs from the entity.
	 */
	public String getApiModule()
	{
		// Falls back to the base form's entity when no module was set, so a null setting means
		// "same as the entity".
		return apiModule != null ? apiModule : getEntity();
	}

	public void setApiModule(String apiModule)
	{
		this.apiModule = apiModule;
	}

	public int getApiVersion() {
		
		return this.apiVersion;
	}

	private SDPAPIV2ModuleExecutor moduleExecutor = null;
	private List authenticationResponseKeys = new ArrayList();

	/**
	 * Appends rather than replaces, so each call adds one more key to the list and repeated keys
	 * are kept.
	 */
	public void setAuthenticationResponseKey(String authenticationResponseKey) {
		
		authenticationResponseKeys.add(authenticationResponseKey);
	}
	
	public List getAuthenticationResponseKeys() {
		
		return authenticationResponseKeys;
	}
	
	public void setModuleExecutor(SDPAPIV2ModuleExecutor moduleExecutor) {
		
		this.moduleExecutor = moduleExecutor;
	}

	public SDPAPIV2ModuleExecutor getModuleExecutor() {
		
		return this.moduleExecutor;
	}
	
	public void setOperationName(String operationName) {
		
		this.operationName = operationName;
	}
	
	public String getOperationName() {
		
		return this.operationName;
	}
	
	@SuppressWarnings("rawtypes")
	private Map serverToClientParamMap = null;
	@SuppressWarnings("rawtypes")
	public Map getServerToClientParamMap() throws Exception {
		
		// Cached after the first call, so later changes to the client-to-server map or the module
		// executor are not reflected here.
		if(serverToClientParamMap == null) {
			
			serverToClientParamMap = reverseClientServerMappings(getClientToServerParamMap());
		}
		return serverToClientParamMap;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map reverseClientServerMappings(Map apiToHtmlParameter) throws Exception {
		
		// Swaps keys and values, e.g. {"subject":"TITLE"} becomes {"TITLE":"subject"}. If two keys
		// share a value, only one survives, and which one depends on HashMap iteration order.
		Map reverseMap = new HashMap();
		for(Object key : apiToHtmlParameter.keySet()) {
			
			reverseMap.put(apiToHtmlParameter.get(key), key);
		}
		return reverseMap;
	}
	
	private boolean isAllowedValuesRequired = false;
	
	public void setAllowedValuesRequired(boolean isAllowedValuesRequired) {
		
		this.isAllowedValuesRequired = isAllowedValuesRequired;
	}
	
	public boolean getAllowedValuesRequired() {
		
		return this.isAllowedValuesRequired;
	}
	
	@SuppressWarnings("rawtypes")
	private Map clientToServerParams = null;
	@SuppressWarnings("rawtypes")
	public Map getClientToServerParamMap() throws Exception {
		
		// Looked up once through the module executor and then kept, so setModuleExecutor must come
		// first.
		if(clientToServerParams == null) {
			
			clientToServerParams = SDPAPIValidations.getInstance().getClientToServerParametersMap(getModuleExecutor());
		}
		
		return clientToServerParams;
	}
	
	private Long moduleID = null;

	public void setModuleID(Long moduleID) {
		
		this.moduleID = moduleID;
	}
	
	public Long getModuleID(){
		
		return this.moduleID;
	}

	private String apiInputString = "";
	
	public void setApiInputString(String apiInputString){
		
		// Null or blank input is ignored and the earlier value is kept, which starts as "".
		if(apiInputString != null && !"".equals(apiInputString.trim())) {
			
			this.apiInputString = apiInputString;
		}	
	}
	
	public String getApiInputString(){
		
		return this.apiInputString;
	}

	private String inputFormat = null;

	public void setInputFormat(String inputFormat) {
		
		this.inputFormat = inputFormat;
	}
	
	public String getInputFormat(){
		
		// The "json" default is stored in the field, so later reads return it without checking
		// again.
		if(inputFormat == null) {
			
			this.inputFormat = "json";	
		}	
		
		return this.inputFormat;
	}
	
	@SuppressWarnings("rawtypes")
	private List urlTokens = null;

	@SuppressWarnings("rawtypes")
	public void setURLTokens(List urlTokens) {
		
		this.urlTokens = urlTokens;	
	}
	
	@SuppressWarnings("rawtypes")
	public List getURLTokens() {
		
		return this.urlTokens;	
	}
	
	private String userName = null;

	public void setUserName(String userName) {
		
		this.userName = userName;
	}
	
	public String getUserName(){
		
		return this.userName;
	}
	
	private String passWord = null;

	public void setPassword(String passWord) {
		
		this.passWord = passWord;
	}
	
	public String getPassword(){
		
		return this.passWord;
	}

	private Long technicianID = null;

	public void setTechnicianID(Long technicianID) {
		
		this.technicianID = technicianID;
	}
	
	public Long getTechnicianID(){
		
		return this.technicianID;
	}
	
	private ViewContext listInfo = null;
	
	public void setListInfo(ViewContext listInfo){
		
		this.listInfo = listInfo;
		// a list view's list_info is the view's (where it stands), not the call's
		this.listInfoJson = null;
	}
	

	public JSONObject getListInfoJson() throws Exception {
		
		// Built once and cached until setListInfo is called again; with no list view set, the
		// cached object stays empty.
		if(listInfoJson == null) {
			
			listInfoJson = new JSONObject();
			
			if(listInfo == null) {
				return listInfoJson;
			}
			
			Map serverToClientParams = getServerToClientParamMap();
			
			// Missing page state falls back to 10 rows, start index 1 and page 1. Total and end
			// index are put as-is, and org.json drops a key whose value is null.
			listInfoJson.put("row_count", listInfo.getStateParameter("_PL") != null?listInfo.getStateParameter("_PL"):"10");
			listInfoJson.put("total_count", listInfo.getStateParameter("_TL"));
			listInfoJson.put("start_index", listInfo.getStateParameter("_FI") != null?listInfo.getStateParameter("_FI"):"1");
			listInfoJson.put("end_index", listInfo.getStateParameter("_TI"));
			listInfoJson.put("page_number", listInfo.getStateParameter("_PN") != null?listInfo.getStateParameter("_PN"):"1");
			
			// The presence of req_columns only selects the mode; the columns themselves come from
			// setListColumns, or the get_all default.
			listInfoJson.put("fields_required", listInfo.getStateParameter("req_columns") != null?getListColumns():"all");

			// The sort column is a server name and is mapped back to the client name. "-" means no
			// sort, and sort_order (default "A") is added only when a sort column exists.
			listInfoJson.put("sort_field", listInfo.getStateParameter("_SB") != null?serverToClientParams.get(listInfo.getStateParameter("_SB")):"-");
			
			if(listInfo.getStateParameter("_SB") != null)
			{
				listInfoJson.put("sort_order", listInfo.getStateParameter("_SO") != null?listInfo.getStateParameter("_SO"):"A");
			}
			
			addSearchColumns();
		}
		return listInfoJson;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void addSearchColumns() throws Exception {
		
		String searchColumns = (String) listInfo.getStateParameter("SEARCH_COLUMN");
		String searchValues = (String) listInfo.getStateParameter("SEARCH_VALUE");

		JSONObject searchJson = new JSONObject();
		
		if(searchColumns != null) {
			
			String[] columnNames = searchColumns.split(",");
			String[] columnValues = searchValues.split("#\\$#");
			
			// Uses the list-specific mapping, not the executor-based one used for sort_field.
			Map serverToClientParams = getListServerToClientParamMap();
			
			for(int i=0;i<columnNames.length;i++) {
				
				searchJson.put((String) serverToClientParams.get(columnNames[i]), columnValues[i]);
			}
		}
		
		// Always added, as an empty object when there are no search columns.
		listInfoJson.put("search_fields", searchJson);
	}
	
	@SuppressWarnings("rawtypes")
	private Map listClientToServerMap = null;
	@SuppressWarnings("rawtypes")
	public void setListClientToServerParamMap(Map listClientToServerMap){
		
		this.listClientToServerMap = listClientToServerMap;	
	}
	
	@SuppressWarnings("rawtypes")
	public Map getListClientToServerParamMap(){
		
		return this.listClientToServerMap;
	}

	@SuppressWarnings("rawtypes")
	public Map getListServerToClientParamMap() throws Exception {
			// Rebuilt on every call, unlike the cached executor-based reverse map.
			return reverseClientServerMappings(getListClientToServerParamMap());
	}
	
	private JSONArray  listColumns = null;
	
	public void setListColumns(Object  listColumns) throws Exception{
		
		if(listColumns != null) {
			
			// Parses the argument's string form, so a JSONArray or a JSON array string both work;
			// null leaves the previous columns in place.
			this.listColumns = new JSONArray(listColumns.toString());
		}
	}
	
	public JSONArray getListColumns() throws Exception{
		
		if(this.listColumns == null) {
			
			// Returns a new one-element array on each call when no columns were set, and it is not
			// stored.
			return new JSONArray("[get_all]");
		}
		return this.listColumns;
	}
	
	private SDPAPIInputOutputWrapper ioWrapper = null;
	
	public void setIOWrapper(SDPAPIInputOutputWrapper ioWrapper){
		
		this.ioWrapper = ioWrapper;
	}
	
	public SDPAPIInputOutputWrapper getIOWrapper(){
		
		// Created on first access, so callers always get the same non-null wrapper unless a
		// different one is set.
		if(ioWrapper == null) {
			
			ioWrapper = new SDPAPIInputOutputWrapper();
		}
		
		return this.ioWrapper;
	}

	private List responseIncludes =  new LinkedList();
	
	public void setResponseIncludes(String responseInclude) {
		
		// Splits on commas without trimming and appends to the earlier entries, so "a,b" adds "a"
		// and "b", and a later call adds more.
		if(responseInclude.contains(",")) {
			
			String [] includes = responseInclude.split(",");
			for(String include:includes) {
				
				responseIncludes.add(include);
			}
		}
		else {
			responseIncludes.add(responseInclude);	
		}
	}
	
	public List getResponseIncludes() {
		
		return this.responseIncludes;
	}

	private SDHttpRequestWrapper httpWrapper = null;
	public void setHttpWrapper(SDHttpRequestWrapper httpWrapper) {
		
		this.httpWrapper = httpWrapper;
	}
	
	public SDHttpRequestWrapper getHttpWrapper(){
		
		return this.httpWrapper;
	}

	private boolean isMultipartResponse = false;
	
	public void setIsMultipartResponse(boolean isMultipartResponse) {
		
		this.isMultipartResponse = isMultipartResponse;
	}
	
	public boolean getIsMultipartResponse() {
		
		return this.isMultipartResponse;
	}
	
	private boolean skipMickeyList = false;
	
	public boolean getSkipMickeyList() {
		
		return this.skipMickeyList;
	}
	
	public void setSkipMickeyList(boolean skipMickeyList) {
		
		this.skipMickeyList = skipMickeyList;
	}
	
	private Long clientVersion = null;
	
	public void setClientVersion(Long clientVersion) {
		
		this.clientVersion = clientVersion;
	}
	
	public Long getClientVersion() {
		
		return this.clientVersion;
	}
	
	private boolean isBulkOperation = false;
	
	public void setIsBulkOperation(boolean isBulkOperation) {
		
		this.isBulkOperation = isBulkOperation;
	}
	
	public boolean getIsBulkOperation() {
		
		return this.isBulkOperation;
	}
}
