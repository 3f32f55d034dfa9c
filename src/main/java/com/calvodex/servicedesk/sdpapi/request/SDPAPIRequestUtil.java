package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.servlet.workorder.RequestHandler;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.GroupUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The requests of the older API (/sdpapi/request): a request's details as the servlet API gives them, the answers to
 * its service's resource questions, and a request added from the API's properties (subject,
 * requester, ...).
 */
public class SDPAPIRequestUtil
{
	private static Logger logger = Logger.getLogger(SDPAPIRequestUtil.class.getName());
	private static SDPAPIRequestUtil requestUtil = null;

	public static synchronized SDPAPIRequestUtil getInstance()
	{
		if (requestUtil == null)
		{
			requestUtil = new SDPAPIRequestUtil();
		}
		return requestUtil;
	}

	/**
	 * The request's fields, name to value, with OPERATIONSTATUS and MESSAGE. With "ForActionPlugIn"
	 * (an external action's executor) the user's access is not checked.
	 */
	public LinkedHashMap getRequestDetails(String requestID, String... varArg) throws Exception
	{
		LinkedHashMap details = new LinkedHashMap();
		DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(requestID));
		RequestOperationUtil.getInstance().generateGetDetails(personalityDO, details, requestID, varArg);
		return details;
	}

	/**
	 * Drops the OPERATIONSTATUS and MESSAGE that the details carry, leaving the request's fields.
	 */
	public void removeOperationStatus(LinkedHashMap details)
	{
		details.remove(RequestOperationUtil.STRING_OPERATIONSTATUS);
		details.remove(RequestOperationUtil.STRING_MESSAGE);
	}

	/**
	 * The JSON answer (operation.Details) with the request's resource answers added as
	 * "resources": each question with its answer.
	 */
	public String getResourceInfoInJSON(String requestID, String jsonString) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WO_Resources"));
		query.addJoin(new Join("WO_Resources", "ResourcesQAMapping", new String[] {"UID"}, new String[] {"MAPPINGID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ResourcesQAMapping", "Questions", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("WO_Resources", "*"));
		query.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
		query.addSelectColumn(Column.getColumn("Questions", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WO_Resources", "WOID"), Long.valueOf(requestID), QueryConstants.EQUAL));
		DataObject answers = DataAccessUtil.getInstance().get(query);
		JSONArray resources = new JSONArray();
		Iterator rows = answers.getRows("ResourcesQAMapping");
		while (rows.hasNext())
		{
			Row answer = (Row) rows.next();
			Object question = answers.getValue("Questions", "QUESTION", new Criteria(Column.getColumn("Questions", "QUESTIONID"), answer.get("QUESTIONID"), QueryConstants.EQUAL));
			resources.put(new JSONObject().put("question", question == null ? JSONObject.NULL : question).put("answer", answer.get("ANSWER") == null ? JSONObject.NULL : answer.get("ANSWER")));
		}
		JSONObject response = new JSONObject(jsonString);
		JSONObject operation = response.optJSONObject("operation");
		if (operation == null || resources.length() == 0)
		{
			return jsonString;
		}
		JSONObject details = operation.optJSONObject("Details");
		if (details == null)
		{
			details = new JSONObject();
			operation.put("Details", details);
		}
		details.put("resources", resources);
		return response.toString();
	}

	/**
	 * Adds the request the properties describe; its WORKORDERID (and status Success).
	 */
	public Properties addRequest(Properties requestProp, String operation) throws Exception
	{
		return addRequest(null, requestProp, operation);
	}

	/**
	 * Adds the request the properties describe, with the files the call uploaded (the request
	 * wrapper); its WORKORDERID (and status Success).
	 */
	public Properties addRequest(HttpServletRequest request, Properties requestProp, String operation) throws Exception
	{
		if (requestProp.getProperty("operation") == null)
		{
			requestProp.setProperty("operation", operation);
		}
		WorkOrderForm wof = new WorkOrderForm();
		RequestOperationUtil.getInstance().setPropertyDetailsToForm(requestProp, wof, true);
		DataObject requestDO = WorkOrderOperationUtil.getInstance().constructRequestDO(wof, true, null, wof.getRequestServiceId());
		requestDO = WorkOrderOperationUtil.getInstance().addDOForRequest(wof, request, requestDO, true, null);
		Properties result = new Properties();
		result.setProperty("WORKORDERID", String.valueOf(requestDO.getFirstValue("WorkOrder", "WORKORDERID")));
		result.setProperty("status", "Success");
		logger.log(Level.FINE, "{0}: request {1} added", new Object[] {operation, result.getProperty("WORKORDERID")});
		return result;
	}

	/* ---------------- the request ---------------- */

	/**
	 * Throws when the id is no number or names no request (or one in the trash).
	 */
	public void validateRequest(String requestID) throws Exception
	{
		Long woID;
		try
		{
			woID = Long.valueOf(requestID.trim());
		}
		catch (NumberFormatException e)
		{
			throw new SDPAPIException("Invalid request ID - " + requestID, 3010);
		}
		if (!WorkOrderUtil.getInstance().checkTrash(woID))
		{
			throw new SDPAPIException("Request " + requestID + " does not exist", 3001);
		}
	}

	/**
	 * The requests of a list (filterby, from, limit): OPERATIONSTATUS, MESSAGE and, by id, each
	 * request's requester, technician, subject, status, priority and times.
	 */
	public LinkedHashMap getRequestDetails(Properties detailsProp) throws Exception
	{
		LinkedHashMap details = new LinkedHashMap();
		DataObject personalityDO = new RequestHandler().getAllWOPersonality(detailsProp, false);
		RequestOperationUtil.getInstance().getAllWorkorders(personalityDO, details);
		return details;
	}

	/**
	 * Whether the user may list the requests of the filter (one of getRequestFilters).
	 */
	public boolean searchRequestFiltersAccess(String filterby) throws Exception
	{
		return filterby == null || getRequestFilters().containsKey(filterby);
	}

	/**
	 * The request list's filters: view name to its text.
	 */
	public TreeMap getRequestFilters() throws Exception
	{
		TreeMap filters = new TreeMap();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		LinkedHashMap views = WorkOrderUtil.getInstance().getViewList();
		for (Object view : views.keySet())
		{
			filters.put(view, bnd.getString((String) views.get(view)));
		}
		return filters;
	}

	public String convertToFilterElement(TreeMap filterMap) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		for (Object view : filterMap.keySet())
		{
			buff.append("<Filter><parameter><name>VIEWID</name><value>").append(encode(view)).append("</value></parameter>");
			buff.append("<parameter><name>VIEWNAME</name><value>").append(encode(filterMap.get(view))).append("</value></parameter></Filter>");
		}
		return buff.toString();
	}

	public String wrapFiltersElement(String element)
	{
		return "<Filters>" + element + "</Filters>";
	}

	/**
	 * The answers of the request's service resources as XML (resource, question, answer).
	 */
	public String getResourceInfo(String requestID) throws Exception
	{
		JSONObject answers = new JSONObject(getResourceInfoInJSON(requestID, new JSONObject().put("operation", new JSONObject()).toString()));
		JSONArray resources = answers.getJSONObject("operation").optJSONObject("Details") == null ? null : answers.getJSONObject("operation").getJSONObject("Details").optJSONArray("resources");
		if (resources == null)
		{
			return "";
		}
		StringBuffer buff = new StringBuffer("<resources>");
		for (int i = 0; i < resources.length(); i++)
		{
			JSONObject resource = resources.getJSONObject(i);
			buff.append("<resource><question>").append(encode(resource.opt("question"))).append("</question>");
			buff.append("<answer>").append(encode(resource.opt("answer"))).append("</answer></resource>");
		}
		return buff.append("</resources>").toString();
	}

	/**
	 * The call's resource answers ("resources": {resource title: {question: [answers]}}) as the
	 * request's properties: each resource under its title, its questions in lower case, as the
	 * request form reads them.
	 */
	public Properties setResourceInfonInProps(Properties detailsProp) throws Exception
	{
		String resources = detailsProp.getProperty("resources");
		if (resources == null || resources.trim().isEmpty())
		{
			return detailsProp;
		}
		detailsProp.remove("resources");
		JSONArray resourceArray = resources.trim().startsWith("[") ? new JSONArray(resources) : new JSONArray().put(new JSONObject(resources));
		for (int i = 0; i < resourceArray.length(); i++)
		{
			JSONObject titles = resourceArray.optJSONObject(i);
			if (titles == null)
			{
				continue;
			}
			for (String title : titles.keySet())
			{
				JSONObject questions = titles.optJSONObject(title);
				if (questions == null)
				{
					continue;
				}
				JSONObject lowerCased = new JSONObject();
				for (String question : questions.keySet())
				{
					Object answer = questions.get(question);
					lowerCased.put(question.toLowerCase(), answer instanceof JSONArray ? answer : new JSONArray().put(answer));
				}
				detailsProp.setProperty(title.toLowerCase(), lowerCased.toString());
			}
		}
		return detailsProp;
	}

	/**
	 * The files of the call that could not be added, as a message; null when all were added.
	 */
	public String getFaileAttachmentsMessage(SDHttpRequestWrapper request) throws Exception
	{
		List failed = request == null ? null : request.getFailedUploads();
		if (failed == null || failed.isEmpty())
		{
			return null;
		}
		return "Attachments not added: " + failed;
	}

	public String getNotesURIElement(String requestURL)
	{
		return "<Notes URI=\"" + encode(SDPAPIUtil.getInstance().getURIElement(requestURL, "notes")) + "\"/>";
	}

	public String getWorkLogURIElement(String requestURL)
	{
		return "<Worklogs URI=\"" + encode(SDPAPIUtil.getInstance().getURIElement(requestURL, "worklogs")) + "\"/>";
	}

	/**
	 * Edits the request with the properties, as the web form's edit does; whether it was edited.
	 * With "ForActionPlugIn" (an external action's executor, then whether to skip the custom
	 * triggers: "true" or "false") it is edited as a custom trigger, without the user's access check.
	 */
	public Boolean updateRequest(String requestID, Properties requestProp, String operation, String... varArg) throws Exception
	{
		boolean forActionPlugIn = varArg.length > 0 && "ForActionPlugIn".equals(varArg[0]);
		String woID = WorkOrderUtil.getInstance().getParentRequest(requestID);
		DataObject woDO = RequestOperationUtil.getInstance().getWorkOrderDOforID(woID);
		if (!woDO.containsTable("WorkOrder") || !forActionPlugIn && !WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(woID), woDO))
		{
			throw new SDPAPIException("User does not have permission to update request - " + requestID, 3001);
		}
		requestProp.setProperty(RequestOperationUtil.STRING_WORKORDERID, woID);
		requestProp.setProperty("operation", operation);
		WorkOrderForm wof = new WorkOrderForm();
		RequestOperationUtil.getInstance().setPropertyDetailsToForm(requestProp, wof, false, varArg);
		if (forActionPlugIn)
		{
			return WorkOrderUtil.getInstance().updateRequest(woID, wof, null, false, true, Boolean.valueOf(varArg.length > 1 ? varArg[1] : null), true);
		}
		return WorkOrderUtil.getInstance().updateRequest(woID, wof, null, false, true);
	}

	public void deleteRequest(String requestID) throws Exception
	{
		if (!WorkOrderUtil.getInstance().getParentRequest(requestID).equals(requestID) || !RequestOperationUtil.getInstance().deleteRequest(requestID))
		{
			throw new SDPAPIException("Request " + requestID + " cannot be deleted", 3001);
		}
	}

	/**
	 * Closes the request (closeaccepted, closecomment, closurecode, closurecomment, fcr of the
	 * properties); the result (OPERATIONSTATUS, MESSAGE, workOrderID). Throws when it is not closed.
	 */
	public LinkedHashMap closeRequest(String requestID, Long technicianID, Properties detailsProp) throws Exception
	{
		Properties closeProp = new Properties();
		for (String key : new String[] {"closeaccepted", "closecomment", "closurecode", "closurecomment", "fcr"})
		{
			if (detailsProp != null && detailsProp.getProperty(key) != null)
			{
				closeProp.setProperty(key, detailsProp.getProperty(key));
			}
		}
		closeProp.setProperty(RequestOperationUtil.STRING_WORKORDERID, requestID);
		LinkedHashMap result = new LinkedHashMap();
		if (!new RequestHandler().handleRequestClose(closeProp, result))
		{
			throw new SDPAPIException(result.get(RequestOperationUtil.STRING_MESSAGE) != null ? (String) result.get(RequestOperationUtil.STRING_MESSAGE) : "Request not closed", 3001);
		}
		return result;
	}

	/* ---------------- notes ---------------- */

	/**
	 * The note of the request: its author, date, text and whether requesters see it; empty when
	 * the request has no such note.
	 */
	public Properties getNoteDetails(String requestID, String noteID, Long technicianID) throws Exception
	{
		DataObject noteDO = WorkOrderUtil.getInstance().getNote(Long.valueOf(noteID), Long.valueOf(requestID));
		return noteDO.containsTable("Notes") ? toNoteProperties(noteDO.getFirstRow("Notes")) : new Properties();
	}

	/**
	 * The notes of the request by id, oldest first; a requester sees the public ones only.
	 */
	public TreeMap getAllNotesDetails(String requestID, boolean isTechnician) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("Notes", "WORKORDERID"), Long.valueOf(requestID), QueryConstants.EQUAL);
		if (!isTechnician)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("Notes", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
		}
		TreeMap notes = new TreeMap();
		Iterator rows = DataAccessUtil.getInstance().get("Notes", criteria).getRows("Notes");
		while (rows.hasNext())
		{
			Row note = (Row) rows.next();
			notes.put(note.get("NOTESID"), toNoteProperties(note));
		}
		return notes;
	}

	private Properties toNoteProperties(Row note) throws Exception
	{
		Properties prop = new Properties();
		put(prop, "username", ServiceDeskUtil.getInstance().getUserName((Long) note.get("USERID")));
		put(prop, "notesdate", note.get("NOTESDATE"));
		put(prop, "notestext", note.get("NOTESTEXT"));
		put(prop, "ispublic", note.get("ISPUBLIC"));
		return prop;
	}

	public String getNotesFieldsConvertedElement(Properties noteProp) throws Exception
	{
		return SDPAPIUtil.getInstance().convertToElements(noteProp, "NEW");
	}

	public String wrapNoteElement(String element, String uri)
	{
		return uri == null ? "<Note>" + element + "</Note>" : "<Note URI=\"" + encode(uri) + "\">" + element + "</Note>";
	}

	public String wrapNotesElement(String element)
	{
		return "<Notes>" + element + "</Notes>";
	}

	public String convertToNotesElement(TreeMap notesMap, String requestURL) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		for (Object noteID : notesMap.keySet())
		{
			buff.append(wrapNoteElement(getNotesFieldsConvertedElement((Properties) notesMap.get(noteID)), SDPAPIUtil.getInstance().getURIElement(requestURL, String.valueOf(noteID))));
		}
		return buff.toString();
	}

	/**
	 * Adds the note (notestext, ispublic, notifytech) to the request; its id. An external action's
	 * executor names itself ("ForActionPlugIn"); the note is added the same way.
	 */
	public Long addNote(String requestID, Properties noteProp, Long technicianID, String... varArg) throws Exception
	{
		Long woID = Long.valueOf(WorkOrderUtil.getInstance().getParentRequest(requestID));
		return WorkOrderUtil.getInstance().addNotes(woID, noteProp, technicianID, null);
	}

	public void updateNote(String requestID, String noteID, Properties noteProp, Long technicianID) throws Exception
	{
		if (WorkOrderUtil.getInstance().getNote(Long.valueOf(noteID), Long.valueOf(requestID)).isEmpty())
		{
			throw new SDPAPIException("No notes with ID " + noteID + " present in request " + requestID, 3001);
		}
		WorkOrderUtil.getInstance().updateNote(Long.valueOf(noteID), noteProp, Long.valueOf(requestID));
	}

	public void deleteNote(String requestID, String noteID) throws Exception
	{
		if (WorkOrderUtil.getInstance().getNote(Long.valueOf(noteID), Long.valueOf(requestID)).isEmpty())
		{
			throw new SDPAPIException("No notes with ID " + noteID + " present in request " + requestID, 3001);
		}
		WorkOrderUtil.getInstance().deleteNote(Long.valueOf(noteID), Long.valueOf(requestID));
	}

	/* ---------------- work logs ---------------- */

	/**
	 * Adds the work log (technician, description, starttime, endtime, workhours, workminutes,
	 * cost) to the request; its id.
	 */
	public Long addRequestCharge(String requestID, Properties workLogProp, Long technicianID) throws Exception
	{
		workLogProp.setProperty(RequestOperationUtil.STRING_WORKORDERID, requestID);
		WorkLogForm form = RequestOperationUtil.getInstance().setWorkLogProperty(workLogProp, new WorkLogForm(), new HashMap());
		return WorkLogUtil.getInstance().addWorkLog(form);
	}

	public void updateRequestCharge(String requestID, String workLogID, Properties workLogProp, Long technicianID) throws Exception
	{
		DataObject workLogDO = getRequestWorkLogDO(requestID, workLogID);
		workLogProp.setProperty(RequestOperationUtil.STRING_WORKORDERID, requestID);
		workLogProp.setProperty("requestCostID", workLogID);
		WorkLogForm form = RequestOperationUtil.getInstance().setWorkLogProperty(workLogProp, new WorkLogForm(), new HashMap());
		form.setChargeid(Long.valueOf(workLogID));
		WorkLogUtil.getInstance().updateWorkLogTODB(workLogDO, form);
	}

	public void deleteWorkLog(String requestID, String workLogID) throws Exception
	{
		getRequestWorkLogDO(requestID, workLogID);
		WorkLogForm form = WorkLogUtil.getInstance().viewWorkLog(Long.valueOf(workLogID));
		WorkLogUtil.getInstance().deleteWorkLog(Long.valueOf(workLogID), form);
	}

	/**
	 * The work log of the request by its table's names (technicianid, description, ts_starttime,
	 * ts_endtime, timespent, other_charge, total_charge); empty when the request has none such.
	 */
	public Properties getWorkLogDetails(String requestID, String workLogID) throws Exception
	{
		DataObject workLogDO = getRequestWorkLogsDO(requestID, Long.valueOf(workLogID));
		return workLogDO.containsTable("ChargesTable") ? toWorkLogProperties(workLogDO.getFirstRow("ChargesTable")) : new Properties();
	}

	/**
	 * The work logs of the request by id, each as getWorkLogDetails gives it with the API's names.
	 */
	public TreeMap getAllWorkLogDetails(String requestID) throws Exception
	{
		TreeMap workLogs = new TreeMap();
		Iterator rows = getRequestWorkLogsDO(requestID, null).getRows("ChargesTable");
		while (rows.hasNext())
		{
			Row charge = (Row) rows.next();
			Properties prop = toWorkLogProperties(charge);
			replaceWorkLogClientKeys(prop);
			workLogs.put(charge.get("CHARGEID"), prop);
		}
		return workLogs;
	}

	/**
	 * The work log's names as the API takes them (technician by name, starttime, endtime, othercost,
	 * cost).
	 */
	public void replaceWorkLogClientKeys(Properties workLogProp) throws Exception
	{
		String technicianID = (String) workLogProp.remove("technicianid");
		if (technicianID != null)
		{
			put(workLogProp, "technician", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(technicianID)));
		}
		String[][] names = {{"ts_starttime", "starttime"}, {"ts_endtime", "endtime"}, {"other_charge", "othercost"}, {"total_charge", "cost"}};
		for (String[] name : names)
		{
			Object value = workLogProp.remove(name[0]);
			if (value != null)
			{
				workLogProp.put(name[1], value);
			}
		}
	}

	public String getWLFieldsConvertedElement(Properties workLogProp) throws Exception
	{
		return SDPAPIUtil.getInstance().convertToElements(workLogProp, "NEW");
	}

	public String wrapWorkLogElement(String element, String uri)
	{
		return uri == null ? "<Worklog>" + element + "</Worklog>" : "<Worklog URI=\"" + encode(uri) + "\">" + element + "</Worklog>";
	}

	public String wrapWorkLogsElement(String element)
	{
		return "<Worklogs>" + element + "</Worklogs>";
	}

	public String convertToworkLogsElement(TreeMap workLogsMap, String requestURL) throws Exception
	{
		StringBuffer buff = new StringBuffer();
		for (Object workLogID : workLogsMap.keySet())
		{
			buff.append(wrapWorkLogElement(getWLFieldsConvertedElement((Properties) workLogsMap.get(workLogID)), SDPAPIUtil.getInstance().getURIElement(requestURL, String.valueOf(workLogID))));
		}
		return buff.toString();
	}

	private DataObject getRequestWorkLogDO(String requestID, String workLogID) throws Exception
	{
		DataObject workLogDO = WorkLogUtil.getInstance().getWorkLogDO(Long.valueOf(workLogID));
		if (!workLogDO.containsTable("WorkOrderToCharge") || !Long.valueOf(requestID).equals(workLogDO.getFirstValue("WorkOrderToCharge", "WORKORDERID")))
		{
			throw new SDPAPIException("No work log " + workLogID + " present for request - " + requestID, 3001);
		}
		return workLogDO;
	}

	private DataObject getRequestWorkLogsDO(String requestID, Long workLogID) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		query.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), Long.valueOf(requestID), QueryConstants.EQUAL);
		if (workLogID != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), workLogID, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("ChargesTable", "CHARGEID"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	private Properties toWorkLogProperties(Row charge)
	{
		Properties prop = new Properties();
		String[] columns = {"TECHNICIANID", "DESCRIPTION", "TS_STARTTIME", "TS_ENDTIME", "TIMESPENT", "OTHER_CHARGE", "TOTAL_CHARGE"};
		for (String column : columns)
		{
			put(prop, column.toLowerCase(), charge.get(column));
		}
		return prop;
	}

	/* ---------------- resolution ---------------- */

	/**
	 * The request's resolution (resolution, lastupdatedtime); empty when it has none.
	 */
	public LinkedHashMap getRequestResolution(String requestID) throws Exception
	{
		LinkedHashMap resolution = new LinkedHashMap();
		DataObject resolutionDO = DataAccessUtil.getInstance().get("RequestResolution", new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), Long.valueOf(requestID), QueryConstants.EQUAL));
		if (resolutionDO.containsTable("RequestResolution"))
		{
			Row row = resolutionDO.getFirstRow("RequestResolution");
			resolution.put("resolution", row.get("RESOLUTION"));
			resolution.put("lastupdatedtime", row.get("LASTUPDATEDTIME"));
		}
		return resolution;
	}

	/**
	 * Sets the request's resolution to the text (resolutiontext, else resolution).
	 */
	public void addEditRequestResolution(String requestID, Properties resolutionProp) throws Exception
	{
		String text = resolutionProp.getProperty("resolutiontext", resolutionProp.getProperty("resolution"));
		if (text == null)
		{
			throw new SDPAPIException("No resolution text in the input", 3001);
		}
		WorkOrderUtil.getInstance().enterResolution(Long.valueOf(requestID), text, ServiceDeskUtil.getInstance().getUserId());
	}

	/* ---------------- assignment ---------------- */

	/**
	 * Assigns the request to the technician and group ("pickup": to the user); the status that
	 * WorkOrderUtil.assignOwnerForRequest gives (assign_Failure, tech_NotInSite, assign_OnTime ...).
	 */
	public String assignRequest(String requestID, String operation, String technicianID, String groupID) throws Exception
	{
		WorkOrderForm wof = new WorkOrderForm();
		wof.setWorkOrderID(requestID);
		if ("pickup".equalsIgnoreCase(operation))
		{
			technicianID = String.valueOf(ServiceDeskUtil.getInstance().getUserId());
		}
		if (technicianID != null)
		{
			wof.setTechnician(technicianID);
		}
		if (groupID != null)
		{
			wof.setGroup(groupID);
		}
		return WorkOrderUtil.getInstance().assignOwnerForRequest(wof, null, "pickup".equalsIgnoreCase(operation) ? "pickUp" : "assignTech");
	}

	/**
	 * Assigns the request to the technician and group the properties name (technicianid or
	 * technician by name, groupid or group by name).
	 */
	public String checkTechGrpAssignOperation(Properties detailsProp, String requestID) throws Exception
	{
		String technicianID = detailsProp.getProperty("technicianid");
		if (technicianID == null && detailsProp.getProperty("technician") != null)
		{
			Object id = RequestOperationUtil.getInstance().getTechIdWithName(detailsProp.getProperty("technician"));
			technicianID = id == null ? null : String.valueOf(id);
		}
		String groupID = detailsProp.getProperty("groupid");
		if (groupID == null && detailsProp.getProperty("group") != null)
		{
			Object id = RequestOperationUtil.getInstance().getNameForID("QueueDefinition", "QUEUENAME", detailsProp.getProperty("group"), "QUEUEID");
			groupID = id == null ? null : String.valueOf(id);
		}
		if (technicianID == null && groupID == null)
		{
			return "assign_Failure";
		}
		return assignRequest(requestID, "assign", technicianID, groupID);
	}

	/* ---------------- lists to choose from ---------------- */

	/**
	 * The groups of the site (all when none is named): id to name, with totalRows.
	 */
	public Hashtable getGroupForSite(String siteName) throws Exception
	{
		return withTotalRows(QueueUtil.getInstance().getAllQueues(GroupUtil.getInstance().getSiteIDForName(siteName)));
	}

	/**
	 * The technicians of the group, else of the site, else all: id to name, with totalRows.
	 */
	public Hashtable getTechnicianList(String groupID, String siteName) throws Exception
	{
		Hashtable technicians;
		if (groupID != null && !groupID.isEmpty())
		{
			technicians = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID);
		}
		else if (siteName != null && !siteName.isEmpty())
		{
			Long siteID = GroupUtil.getInstance().getSiteIDForName(siteName);
			technicians = HdServiceDeskUtil.getInstance().getAllTechnician(siteID == null ? Long.valueOf(0) : siteID);
		}
		else
		{
			technicians = HdServiceDeskUtil.getInstance().getAllTechnician(null);
		}
		return withTotalRows(technicians);
	}

	/**
	 * The sites of the user: id to name, with totalRows.
	 */
	public Hashtable getSite() throws Exception
	{
		return withTotalRows(new Hashtable(ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId())));
	}

	/**
	 * The users whose name holds the search text (all when none), of the site when one is named,
	 * at most noOfRows: id to {username, dept, site}, with totalRows.
	 */
	public Hashtable getMatchingUsers(String searchString, String siteName, int noOfRows) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "UserDepartment", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		query.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "DELETED", QueryConstants.NOT_EQUAL, false)
				.or(new Criteria(Column.getColumn("SDUser", "STATUS"), null, QueryConstants.EQUAL));
		if (searchString != null && !searchString.isEmpty())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchString, QueryConstants.CONTAINS, false));
		}
		Long siteID = GroupUtil.getInstance().getSiteIDForName(siteName);
		if (siteID != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		if (noOfRows > 0)
		{
			query.setRange(new Range(1, noOfRows));
		}
		DataObject usersDO = DataAccessUtil.getInstance().get(query);
		Hashtable users = new Hashtable();
		Iterator rows = usersDO.getRows("AaaUser");
		while (rows.hasNext())
		{
			Row user = (Row) rows.next();
			Hashtable details = new Hashtable();
			details.put("username", String.valueOf(user.get("FIRST_NAME")));
			Row dept = usersDO.getRow("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), user.get("USER_ID"), QueryConstants.EQUAL));
			Row deptDef = dept == null ? null : usersDO.getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), dept.get("DEPTID"), QueryConstants.EQUAL));
			details.put("dept", deptDef == null || deptDef.get("DEPTNAME") == null ? "" : (String) deptDef.get("DEPTNAME"));
			String site = deptDef == null || deptDef.get("SITEID") == null ? null : ServiceDeskUtil.getInstance().getSiteName((Long) deptDef.get("SITEID"));
			details.put("site", site == null ? "" : site);
			users.put(user.get("USER_ID"), details);
		}
		return withTotalRows(users);
	}

	private Hashtable withTotalRows(Hashtable table)
	{
		Hashtable result = table == null ? new Hashtable() : table;
		result.put("totalRows", Integer.valueOf(result.size()));
		return result;
	}

	/* ---------------- conversations and notifications ---------------- */

	/**
	 * Replies to the request's requester (description, else text; title, else the request's
	 * subject) by mail, kept among the request's notifications.
	 */
	public void replyRequest(Properties detailsProp) throws Exception
	{
		Long woID = Long.valueOf(detailsProp.getProperty("woID"));
		DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
		if (!woDO.containsTable("WorkOrder"))
		{
			throw new SDPAPIException("Request " + woID + " does not exist", 3001);
		}
		Long requesterID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
		String toAddress = detailsProp.getProperty("to", HdSelectQueryUtil.getInstance().getUserEmailId(requesterID));
		String title = detailsProp.getProperty("title", "Re: " + woDO.getFirstValue("WorkOrder", "TITLE"));
		String description = detailsProp.getProperty("description", detailsProp.getProperty("text", ""));
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		String messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, description, detailsProp.getProperty("cc"), userID);
		Long notificationID = NotificationFactory.getInstance().populateNotificationTable(requesterID, userID, title, description, "REPLY", messageID, toAddress, detailsProp.getProperty("cc"), null, null, "Request");
		HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, woID, "REPLY", false);
	}

	/**
	 * Adds the requester's conversation (title, description) to the request (woID).
	 */
	public void addConversation(Properties detailsProp) throws Exception
	{
		HashMap conversation = new HashMap();
		conversation.put("PARENTWOID", Long.valueOf(detailsProp.getProperty("woID")));
		conversation.put("TITLE", detailsProp.getProperty("title", detailsProp.getProperty("subject", "")));
		conversation.put("DESCRIPTION", detailsProp.getProperty("description", ""));
		conversation.put("REQUESTERID", ServiceDeskUtil.getInstance().getUserId());
		conversation.put("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
		ConversationUtil.getInstance().addConversationEntries(conversation);
	}

	/**
	 * The conversations of the request by id: title, requester and time.
	 */
	public LinkedHashMap getRequestConversation(Long requestID) throws Exception
	{
		return getConversations(new Criteria(Column.getColumn("Conversation", "WORKORDERID"), requestID, QueryConstants.EQUAL));
	}

	/**
	 * The conversation of the request with its description; empty when the request has none such.
	 */
	public LinkedHashMap getRequestConversation(Long requestID, Long conversationID) throws Exception
	{
		LinkedHashMap conversations = getConversations(new Criteria(Column.getColumn("Conversation", "WORKORDERID"), requestID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationID, QueryConstants.EQUAL)));
		LinkedHashMap conversation = (LinkedHashMap) conversations.get(conversationID);
		if (conversation != null)
		{
			conversation.put("DESCRIPTION", WorkOrderUtil.getInstance().getConversationDescription(String.valueOf(conversationID)).get("DESCRIPTION"));
		}
		return conversations;
	}

	private LinkedHashMap getConversations(Criteria criteria) throws Exception
	{
		LinkedHashMap conversations = new LinkedHashMap();
		SelectQuery query = new SelectQueryImpl(Table.getTable("Conversation"));
		query.addSelectColumn(Column.getColumn("Conversation", "*"));
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("Conversation", "CREATEDTIME"), true));
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("Conversation");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			LinkedHashMap conversation = new LinkedHashMap();
			conversation.put("CONVERSATIONID", row.get("CONVERSATIONID"));
			conversation.put("TITLE", row.get("TITLE"));
			conversation.put("FROM", ServiceDeskUtil.getInstance().getUserName((Long) row.get("REQUESTERID")));
			conversation.put("CREATEDTIME", row.get("CREATEDTIME"));
			conversations.put(row.get("CONVERSATIONID"), conversation);
		}
		return conversations;
	}

	/**
	 * The conversations and the replies of the request in time order, numbered from 1: each with
	 * its conversation or notification id, sender, title and time.
	 */
	public LinkedHashMap getAllRequestConversations(Long requestID) throws Exception
	{
		LinkedHashMap all = new LinkedHashMap();
		TreeMap threads = WorkOrderUtil.getInstance().getConversationDetails(requestID, true, HdServiceDeskUtil.getInstance().isTechnician());
		long index = 1;
		for (Object thread : threads.values())
		{
			LinkedHashMap entry = new LinkedHashMap();
			Map details = (Map) thread;
			for (Object key : details.keySet())
			{
				Object value = details.get(key);
				if (value instanceof String || value instanceof Number || value instanceof Boolean)
				{
					entry.put(String.valueOf(key), value);
				}
			}
			all.put(Long.valueOf(index++), entry);
		}
		return all;
	}

	/**
	 * The notifications sent for the request by id: title, sender, recipient address, type, date.
	 */
	public LinkedHashMap getRequestNotification(Long requestID) throws Exception
	{
		LinkedHashMap notifications = new LinkedHashMap();
		SelectQuery query = new SelectQueryImpl(Table.getTable("Notification"));
		query.addJoin(new Join("Notification", "Notify_WorkOrder", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Notification", "*"));
		query.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), requestID, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"), true));
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("Notification");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			LinkedHashMap notification = new LinkedHashMap();
			notification.put("NOTIFICATIONID", row.get("NOTIFICATIONID"));
			notification.put("TITLE", row.get("NOTIFICATIONTITLE"));
			notification.put("FROM", row.get("SENDERID") == null ? null : ServiceDeskUtil.getInstance().getUserName((Long) row.get("SENDERID")));
			notification.put("TYPE", row.get("NOTIFICATIONTYPE"));
			notification.put("DATE", row.get("NOTIFICATIONDATE"));
			notifications.put(row.get("NOTIFICATIONID"), notification);
		}
		return notifications;
	}

	/**
	 * The notification of the request with its description; empty when the request has none such.
	 */
	public LinkedHashMap getRequestNotification(Long requestID, Long notificationID) throws Exception
	{
		LinkedHashMap notifications = getRequestNotification(requestID);
		LinkedHashMap notification = (LinkedHashMap) notifications.get(notificationID);
		LinkedHashMap result = new LinkedHashMap();
		if (notification != null)
		{
			HashMap details = WorkOrderUtil.getInstance().getRequestConversationDetails(String.valueOf(notificationID));
			notification.put("DESCRIPTION", details.get("DESCRIPTION"));
			result.put(notificationID, notification);
		}
		return result;
	}

	/* ---------------- attachments and fields ---------------- */

	/**
	 * Adds the uploaded files (the form fields among them aside) to the request; whether any was
	 * added.
	 */
	public boolean addAttachment(List fileItems, Long requestID, Long technicianID) throws Exception
	{
		StringBuffer names = new StringBuffer();
		StringBuffer sizes = new StringBuffer();
		for (Object itemObject : fileItems)
		{
			FileItem item = (FileItem) itemObject;
			if (item.isFormField() || item.getName() == null || item.getName().isEmpty())
			{
				continue;
			}
			String name = new File(item.getName()).getName();
			int size = AttachmentUtil.getInstance().storeAttachmentInTemp(name, technicianID, new BufferedInputStream(item.getInputStream()), "Request");
			names.append(names.length() == 0 ? "" : ",").append(name);
			sizes.append(sizes.length() == 0 ? "" : ",").append(size);
		}
		if (names.length() == 0)
		{
			return false;
		}
		DataObject added = AttachmentUtil.getInstance().addAttachments(names.toString(), sizes.toString(), "Request", technicianID, requestID, System.currentTimeMillis());
		HdAttachmentUtil.getInstance().updateWOAttachments(requestID);
		return !added.isEmpty();
	}

	/**
	 * The fields of the request's form (its template's): by position, each field's name, label,
	 * type and whether it is mandatory.
	 */
	public LinkedHashMap getRequestFields(String requestID, Long technicianID) throws Exception
	{
		Long templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestID);
		ArrayList fields = WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateID, HdServiceDeskUtil.getInstance().getUserType(), requestID, "edit", null);
		return getFieldsDetails(fields, "Fields of request " + requestID + " fetched successfully");
	}

	/**
	 * The fields (FieldDetail) by position: OPERATIONSTATUS, MESSAGE and each field's NAME, LABEL (in
	 * the user's language), TYPE and MANDATORY.
	 */
	public static LinkedHashMap getFieldsDetails(List fields, String message) throws Exception
	{
		LinkedHashMap details = new LinkedHashMap();
		details.put("OPERATIONSTATUS", "Success");
		details.put("MESSAGE", message);
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		long index = 1;
		for (Object fieldObject : fields)
		{
			FieldDetail field = (FieldDetail) fieldObject;
			if (field.getPosition() == -1)
			{
				continue;
			}
			LinkedHashMap fieldDetails = new LinkedHashMap();
			fieldDetails.put("NAME", field.getName());
			fieldDetails.put("LABEL", field.getDisplayName() == null ? null : bnd.getString(field.getDisplayName()));
			fieldDetails.put("TYPE", field.getType());
			fieldDetails.put("MANDATORY", Boolean.valueOf(field.getMandatory()));
			details.put(Long.valueOf(index++), fieldDetails);
		}
		return details;
	}

	private static void put(Properties prop, String key, Object value)
	{
		if (value != null)
		{
			prop.put(key, String.valueOf(value));
		}
	}

	private static String encode(Object value)
	{
		return value == null ? "" : XSSEncoder.getInstance().encodeXML(String.valueOf(value));
	}

    /**
     * The approver an approval names by a role of its requester: "$DEPT_HEAD$" the head of the
     * requester's department, "$REPORTING_TO$" his reporting manager; null when he has none.
     */
    public Long getApprIdforApproverName(String approverName, DataObject workOrderPersonality) throws Exception {
        Long requesterId = workOrderPersonality == null || !workOrderPersonality.containsTable("WorkOrder") ? null : (Long) workOrderPersonality.getFirstValue("WorkOrder", "REQUESTERID");
        if (requesterId == null) {
            return null;
        }
        if ("$DEPT_HEAD$".equalsIgnoreCase(approverName)) {
            return com.adventnet.servicedesk.setup.util.UserAdminUtil.getInstance().getUserDepartmentHead(requesterId);
        }
        if ("$REPORTING_TO$".equalsIgnoreCase(approverName)) {
            return com.adventnet.servicedesk.setup.util.UserAdminUtil.getInstance().getReportingTo(requesterId);
        }
        return null;
    }
}
