/*
 * Handles the worklog API by mapping API field names to server parameter names and types,
 * resolving the operation and entity to a submit action, and running the worklog server logic
 * through a request wrapper. performOperation builds the wrapper from the first entity input and
 * sets the submit action and id attributes. It answers the new-form GET_ALL itself and turns the
 * time-taken GET_ALL into GET. Any other call goes to invokeServerLogic, which runs only for
 * technicians and hands the returned form to validateAPIResponse and checkPermission. For list
 * views, getManipulatedListViewColumn adds total columns to the required fields, and
 * setManipulatedColumnValue sums time and charge over the rows into a request attribute keyed by
 * the view name.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.worklog;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIWorklogExecutor extends SDPAPIV2ModuleExecutor {
	private static final Logger LOGGER = Logger.getLogger(SDPAPIWorklogExecutor.class.getName());
	private static MessageUtil messageUtil = MessageUtil.getInstance();

	public SDPAPIWorklogExecutor(SDPAPIForm inputForm) {
		super(inputForm);
	}

	/**
	 * Only created_by is reported as non-editable, in a new list on each call.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getNonEditableFields() throws Exception {
		List nonEditableFields=new ArrayList();
		nonEditableFields.add("created_by");
		return nonEditableFields;
	}

	
	/**
	 * Technician is required only when the submit action resolves to AddNew, which is the "add"
	 * operation; every other operation gets an empty list.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		String submitAction=getSubmitAction();
		if("AddNew".equals(submitAction))
		{
		mandatoryFields.add("technician");
		}
		return mandatoryFields;
	}

	/**
	 * Pairs the start field with the end field it is compared against.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getDateComparisonMap() throws Exception
	{
		Map dateFields = new HashMap();
		dateFields.put("starttime", "endtime");
		return dateFields;
	}

	/**
	 * Gives the value type of each API attribute. UDF types are merged last, so a UDF key equal to
	 * a built-in name would replace the built-in type.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = new HashMap();
		attributeToType.put("id", "Integer");
		attributeToType.put("created_by", "ReferEntity_User");
		attributeToType.put("cost_per_hour", "Double");
		attributeToType.put("start_time", "DateTime");
		attributeToType.put("end_time", "DateTime");
		attributeToType.put("description", "String");
		attributeToType.put("task_id", "Integer");
		attributeToType.put("created_time", "DateTime");
		attributeToType.put("technician", "ReferEntity_User");
		attributeToType.put("other_charge", "Double");
		attributeToType.put("tech_charge", "Double");
		attributeToType.put("mark_first_response", "Boolean");
		attributeToType.put("total_charge", "Double");
		attributeToType.put("total_time_spent", "Integer");
		attributeToType.put("add_time_linked_requests", "Boolean");
		attributeToType.put("associated_entity", "String");
		attributeToType.put("request","Entity_Request");
		attributeToType.put("problem","Entity_Problem");
		attributeToType.put("change","Entity_Change");
		attributeToType.put("task","Entity_Task");
		attributeToType.put("inc_nonOperationalHours", "Boolean");
		attributeToType.put("worklog_type", "ReferEntity_WorklogType");
		attributeToType.putAll(getUDFFieldTypeMap());		
		return attributeToType;
	}

	public String getUdfTableName()
	{
		// Worklog UDF columns live in the dynamic table that MDHSettings resolves for
		// "WorkLog_Fields".
		return MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields");
	}

	/**
	 * Maps API names to request parameter names for a single worklog; for example start_time is
	 * sent as ts_starttime and technician as technicianid.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getClientToServerParamMappings() {
		HashMap clientToServerParamMap = new HashMap();
		clientToServerParamMap.put("worklog_id", "chargeid");
		clientToServerParamMap.put("created_by", "createdby");
		clientToServerParamMap.put("start_time", "ts_starttime");
		clientToServerParamMap.put("end_time", "ts_endtime");
		clientToServerParamMap.put("description", "description");
		clientToServerParamMap.put("created_time", "createdtime");
		clientToServerParamMap.put("technician", "technicianid");
		clientToServerParamMap.put("other_charge", "other_charge");
		clientToServerParamMap.put("associated_entity", "associatedEntity");
		clientToServerParamMap.put("total_time_spent", "total_timespent");
		clientToServerParamMap.put("mark_first_response", "markFirstResponse");
		clientToServerParamMap.put("add_time_linked_requests","addTimeForLinkedRequests");		
		clientToServerParamMap.put("request","request");
		clientToServerParamMap.put("change","change");
		clientToServerParamMap.put("problem","problem");
		clientToServerParamMap.put("task","task");
	
		return clientToServerParamMap;
	}

	/**
	 * Maps API names to list-view column names, for example request to WORKORDERID; UDF list
	 * mappings are merged in at the end.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getListClientToServerParamMappings() throws Exception
	{
		HashMap listClientToServerMap = new HashMap();
		listClientToServerMap.put("id", "Chargeid");
		listClientToServerMap.put("created_time", "CREATEDTIME");
		listClientToServerMap.put("created_by", "CREATEDBY");
		listClientToServerMap.put("technician", "TECHNICIANID");
		listClientToServerMap.put("total_time_spent", "TIMESPENT");
		listClientToServerMap.put("other_charge", "OTHER_CHARGE");
		listClientToServerMap.put("total_charge", "TOTAL_CHARGE");
		listClientToServerMap.put("start_time", "TS_STARTTIME");
		listClientToServerMap.put("end_time", "TS_ENDTIME");
		listClientToServerMap.put("tech_charge", "TECH_CHARGE");
		listClientToServerMap.put("description", "DESCRIPTION");
		listClientToServerMap.put("request", "WORKORDERID");
		listClientToServerMap.put("problem", "PROBLEMID");
		listClientToServerMap.put("change", "CHANGEID");
		listClientToServerMap.put("task", "TASKID");
		listClientToServerMap.put("worklog_type", "WORKLOGTYPEID");
		listClientToServerMap.putAll(getUDFListClientToServerMap());
		return listClientToServerMap;
	}

	/**
	 * The time-taken entity keeps its own name; every other entity is reported as "worklog".
	 */
	public String getSingularModuleName() {
		if("worklog_timetaken".equals(apiForm.getEntity()))
		{
			return "worklog_timetaken";
		}
		return "worklog";
	}
	
	/**
	 * Fields returned when the caller names none, including the udf_fields group.
	 */
	public String[] getDefaultFields() {
		String[] defaultFields ={"task","request","change","problem","associated_entity","id","description","created_by","created_time","start_time","end_time","total_time_spent","other_charge","total_charge","tech_charge","technician","inc_nonOperationalHours","worklog_type","udf_fields"};
		return defaultFields;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map getRequestParamMapping() throws Exception {
		Map requestParamMap = new HashMap();
			requestParamMap.put("request", "request");
			requestParamMap.put("problem", "problem");
			requestParamMap.put("change", "change");
			requestParamMap.put("task", "task");
		return requestParamMap;
	}

	/**
	 * These actions, which getSubmitAction gives for GET, update and delete, need an entity id.
	 */
	public String[] getIDRequiredSubmitAction() throws Exception {
		String[] idRequiredSubmitActions = { "ViewWorkLog", "UpdateWorkLog", "DeleteWorkLog" };
		return idRequiredSubmitActions;
	}

	/**
	 * Has a side effect: the four total columns are appended to the form's required fields through
	 * a LinkedList copy, again on each call. UDF columns go only into the returned list, because
	 * they are added after the required fields are set. A failure while loading UDFs only prints
	 * the stack trace, and the totals alone are returned.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList<String> getManipulatedListViewColumn() {
		ArrayList<String> manipulatedListViewColumnns = new ArrayList<String>();
		manipulatedListViewColumnns.add("TIMESPENT_total");
		manipulatedListViewColumnns.add("TOTAL_CHARGE_total");
		manipulatedListViewColumnns.add("TIMESPENT_total_actualValue");
		manipulatedListViewColumnns.add("TOTAL_CHARGE_total_actualValue");
		List fieldsRequired = new LinkedList(apiForm.getFieldsRequired());
		fieldsRequired.addAll(manipulatedListViewColumnns);
		apiForm.setFieldsRequired(fieldsRequired);
		try {
			Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUdfTableName());
			Set<String> keySet = udfMap.keySet();
			for (String key : keySet) {
				manipulatedListViewColumnns.add("udf_fields." + key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return manipulatedListViewColumnns;
	}

	@SuppressWarnings("unchecked")
	public void setManipulatedColumnValue(JSONArray viewData, JSONArray finalJsonArray, ArrayList<Long> worklogIDList) throws Exception {
		Long timeSpend = 0L;
		Double totalCharge = 0.0;
		JSONObject json = new JSONObject();
		HttpServletRequest request = apiForm.getHttpRequest();
		String viewname = getListDispatchMapping();
		List fieldsRequired = apiForm.getFieldsRequired();
		Boolean isAllowedToViewCostPerHour = CommonUtil.getInstance().isAllowedToViewCostPerHour();
		for (int i = 0; i < viewData.length(); i++) {
			JSONObject listViewJSON = viewData.getJSONObject(i);
			if (listViewJSON.has("total_time_spent")) {
				// The cast needs the row value to be a Long; a value stored as Integer would throw
				// ClassCastException. For example, rows of 1800000 and 3600000 give a timeSpend of
				// 5400000.
				timeSpend = timeSpend + (Long) listViewJSON.get("total_time_spent");
			}
			if (listViewJSON.has("total_charge")) {
				totalCharge = totalCharge + (Double) listViewJSON.get("total_charge");
			}
			// When cost per hour may not be shown, the charge fields are removed from the output
			// row, but the row's charge is still added to totalCharge and the charge totals are
			// held back further down.
			if(isAllowedToViewCostPerHour==false)
			{
			JSONObject finalObj =finalJsonArray.getJSONObject(i);
			finalObj.remove("total_charge");
			finalObj.remove("tech_charge");
			}
			JSONObject finalJSON =finalJsonArray.getJSONObject(i);
			JSONObject udfJson = new JSONObject();
			// The UDF definitions are fetched again for every row.
			Map udfMap = ServiceDeskUtil.getInstance().getUserDefinedFieldsAsMap(getUdfTableName());
			Set<String> keySet = udfMap.keySet();
			for (String key : keySet) {
				// Only UDFs the caller asked for as "udf_fields.<key>" are copied, and udf_fields
				// is added only when at least one was copied.
				if (fieldsRequired.contains("udf_fields." + key)) {
					udfJson.put(key, SDPAPIV2Util.getInstance().validateJsonAttributeValue(listViewJSON.opt("udf_fields." + key)));
				}
			}
			if (udfJson.length() > 0) {
				finalJSON.put("udf_fields", udfJson);
			}
			
		}
		// Time is stored both formatted by getHrs_MinsFromMillis and as the raw sum; the charge
		// total is stored twice as the same string.
		json.put("TIMESPENT_total", CommonUtil.getInstance().getHrs_MinsFromMillis(timeSpend, apiForm.getHttpRequest()));
		json.put("TIMESPENT_total_actualValue", timeSpend);
		if(isAllowedToViewCostPerHour) {
		json.put("TOTAL_CHARGE_total", com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(totalCharge));
		json.put("TOTAL_CHARGE_total_actualValue", com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(totalCharge));
		}
		// viewname is "WorkLogListView" only for ViewAllWorkLogs; otherwise it is null and the key
		// becomes "custom_listViewPropsnull".
		request.setAttribute("custom_listViewProps" + viewname, json);
	}

	@Override
	public String getSubmitAction()throws Exception{
		Map apiOperationToTaskAction = new HashMap();
		apiOperationToTaskAction.put("add", "AddNew");
		apiOperationToTaskAction.put("GET", "ViewWorkLog");
		apiOperationToTaskAction.put("update", "UpdateWorkLog");
		apiOperationToTaskAction.put("delete", "DeleteWorkLog");
		apiOperationToTaskAction.put("GET_ALL", "ViewAllWorkLogs");
		if("GET_ALL".equals(apiForm.getOperationName()) && "worklog_newform".equals(apiForm.getEntity()))
		{
			return "worklog_newform";
		}
		if("GET_ALL".equals(apiForm.getOperationName()) && "worklog_timetaken".equals(apiForm.getEntity()))
		{
			return "worklog_timetaken";
		}
		return (String)apiOperationToTaskAction.get(apiForm.getOperationName());
	}

	/**
	 * Only the all-worklogs listing has a list view name.
	 */
	public String getListDispatchMapping() throws Exception{
		String submitAction=getSubmitAction();
		if( "ViewAllWorkLogs".equals(submitAction))
		{
		return "WorkLogListView";
		}
	return null;
	}


	public Object performOperation() throws SDPAPIException, Exception {
				
		// Only the first entity input is used, with UDF values from handleUDFFields merged in
		// before it is wrapped.
		Map inputMap = apiForm.getEntityInputMap(0);
		inputMap.putAll(handleUDFFields(inputMap));
		SDRequestWrapper sdRequest=SDPAPIV2Util.getInstance().getInputAsRequestWrapper(inputMap,apiForm);
		sdRequest.setAttribute("submitaction", getSubmitAction());
		if(null!=apiForm.getEntityID())
		{
			// The entity id is exposed under three attribute names for the server logic to read.
			sdRequest.setAttribute("worklogid", apiForm.getEntityID());
			sdRequest.setAttribute("chargeid", apiForm.getEntityID());
			sdRequest.setAttribute("checkbox", apiForm.getEntityID());
		}
		
		if("GET_ALL".equals(apiForm.getOperationName()))
		{   apiForm.setListInfoRequired(false);
			if("worklog_newform".equals(apiForm.getEntity()))
			{
				// The parent entity must be non-null and not the literal text "null", and the
				// parent id must be present; otherwise a no-parent error is reported.
				if(!"null".equals(apiForm.getParentEntity()) && apiForm.getParentEntity() != null && apiForm.getParentEntityID() != null){
				// The check gets an empty wrapper. On success it outputs a blank form carrying the
				// default inc_nonOperationalHours and asks for allowed values.
				if(WorkLogUtil.getInstance().checkWorkLogPermissions(apiForm.getParentEntity(), apiForm.getParentEntityID(), new SDRequestWrapper(new HashMap<String,String>()), null))
				{
					JSONObject jsonForm=new JSONObject();
					jsonForm.put("inc_nonOperationalHours",new WorkLogForm().getInc_nonOperationalHours());
					apiForm.addOutput("worklog",jsonForm);
					apiForm.setAllowedValuesRequired(true);
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
				}else
				{
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.noprivilege"));
				}
				}else
				{
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.worklog.noparententity"));
				}
				// The new-form request ends here and never reaches the server logic.
				return null;
			}
			else if("worklog_timetaken".equals(apiForm.getEntity()))
			{
				// Replaces the submit action set earlier and turns the operation into GET, so the
				// rest of the flow treats it as a single fetch.
				sdRequest.setAttribute("submitaction", "worklog_timetaken");
				apiForm.setOperationName("GET");
			}
		}
		invokeServerLogic(sdRequest);
		return null;
	}
	/**
	 * Callers who are not technicians get a no-privilege error, and commonExecute is not run.
	 */
	private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception {
		if(HdServiceDeskUtil.getInstance().isTechnician())
		{
			WorkLogUtil.getInstance().commonExecute(sdRequest);
			// The server logic leaves its result form in the "WorkLogForm" attribute and its
			// status in "StatusMessage".
			WorkLogForm returnForm=(WorkLogForm) sdRequest.getAttribute("WorkLogForm");
			validateAPIResponse(returnForm,sdRequest);
			apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
		}else  
		{
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.noprivilege"));
		}
		  
	}

	protected void validateAPIResponse(WorkLogForm form,SDRequestWrapper req) throws Exception {
		// With no form there is no output, and allowed_values is dropped from the response
		// includes.
		if(form==null)
		{
			apiForm.getResponseIncludes().remove("allowed_values");
			return;
		}
		apiForm.setEntityForm(form);
		// The form's entity is set to "worklog", but the output key stays the API entity, for
		// example worklog_timetaken.
		form.setEntity("worklog");
		apiForm.addOutput(apiForm.getEntity(),form.getFormAsJson(apiForm.getFieldsRequired()));
		checkPermission(form,req);
	}

	protected void checkPermission(WorkLogForm form,SDRequestWrapper req) throws Exception {
		Boolean editPermission=false;
		// Edit permission stays false unless the "Update" check succeeds.
		try{
		editPermission = WorkLogUtil.getInstance().checkWorkLogPermissions(form, "Update", req);
		}catch(Exception e)
		{
			// a failed permission check leaves edit permission denied
		}
		if(apiForm.getAllowedValuesRequired() && form!=null && editPermission==false)
		{
			apiForm.addOperationStatus(form.getChargeid().toString(), messageUtil.constructMSGForm("warning", "sdp.common.noprivilege"));
			apiForm.setAllowedValuesRequired(false);
		}
		if(CommonUtil.getInstance().isAllowedToViewCostPerHour()==false)
		{
			JSONObject obj ;
			// Reads the first output element under "worklog", or else under "worklog_timetaken";
			// one of the two must be present.
			if(apiForm.getOutputJson().has("worklog"))
			 obj = ((JSONArray)apiForm.getOutputJson().get("worklog")).getJSONObject(0);
			else
			 obj = ((JSONArray)apiForm.getOutputJson().get("worklog_timetaken")).getJSONObject(0);
			obj.remove("total_charge");
			obj.remove("tech_charge");
		}
	}
}
