package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The requests of the older API: a request's details as the servlet API gives them, the answers to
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
	 * The request's fields, name to value, with OPERATIONSTATUS and MESSAGE.
	 */
	public LinkedHashMap getRequestDetails(String requestID) throws Exception
	{
		LinkedHashMap details = new LinkedHashMap();
		DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(requestID));
		RequestOperationUtil.getInstance().generateGetDetails(personalityDO, details, requestID);
		return details;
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
	 * Adds the request the properties describe; its workorderid (and status Success).
	 */
	public Properties addRequest(Properties requestProp, String operation) throws Exception
	{
		WorkOrderForm wof = new WorkOrderForm();
		RequestOperationUtil.getInstance().setPropertyDetailsToForm(requestProp, wof, true);
		DataObject requestDO = WorkOrderOperationUtil.getInstance().constructRequestDO(wof, true, null, wof.getRequestServiceId());
		requestDO = WorkOrderOperationUtil.getInstance().addDOForRequest(wof, null, requestDO, true, null);
		Properties result = new Properties();
		result.setProperty("workorderid", String.valueOf(requestDO.getFirstValue("WorkOrder", "WORKORDERID")));
		result.setProperty("status", "Success");
		logger.log(Level.FINE, "{0}: request {1} added", new Object[] {operation, result.getProperty("workorderid")});
		return result;
	}
}
