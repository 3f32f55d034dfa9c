package com.adventnet.servicedesk.problem;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility for the Problem Management module. Provides methods for creating,
 * editing and updating a Problem. Also provides methods for associating
 * requests to a problem
 */

public class ProblemManagementUtil {

	private static ProblemManagementUtil pmUtil = null;

	private static Logger logger = Logger.getLogger(ProblemManagementUtil.class.getName());

	private ProblemAndChangeUtil pcUtil = null;

	/**
	 * The shared ProblemAndChangeUtil is fetched once here. Every query and history helper in this
	 * class depends on it.
	 */
	private ProblemManagementUtil() throws Exception {
		pcUtil = ProblemAndChangeUtil.getInstance();
	}

	/**
	 * To get the only instance of ProblemManagementUtil
	 *
	 * @return The Instance of ProblemManagementUtil class
	 */
	public static ProblemManagementUtil getInstance() throws Exception {
		// The single instance is created lazily on first call, and every later call returns the
		// same object.
		if (pmUtil == null) {
			pmUtil = new ProblemManagementUtil();
		}
		return pmUtil;
	}

	/**
	 * To get all the problema details
	 *
	 * @param problemId
	 *            The problem id of the Problem
	 * @return The DataObject containing all the problem details
	 */
	public DataObject getProblemDO(String problemId) throws Exception {

		/*
		 * This is a single function which retrieve all the Problem details(all details in all table's related to the Problem)
		 * And then, before return the problem details, removes the unwanted datas
		 * -- Unwanted datas are, the asset details belongs to other sites, which are not associated by technician
		 */
		long startTime = System.currentTimeMillis();
		// This loads the problem with every related table in one query. It then drops the
		// ProblemToAsset rows for assets outside the logged-in technician's sites. problemId must
		// parse as a long, or a NumberFormatException is thrown.
		String[] pks = { "PROBLEMID" };
		String[] sol = { "SOLUTIONID" };
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));
		sql.addSelectColumn(Column.getColumn("Problem", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "*"));
		sql.addSelectColumn(Column.getColumn("Problem_Fields", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemResolution", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemToAsset", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemToService", "*"));
		sql.addSelectColumn(Column.getColumn("SolutionToWorkAround", "*"));
		sql.addSelectColumn(Column.getColumn("SolutionToResolution", "*"));
		sql.addSelectColumn(Column.getColumn("Solution", "*"));
		sql.addSelectColumn(Column.getColumn("WorkAround", "*"));
		sql.addSelectColumn(Column.getColumn("ProblemToDescription", "*"));
		sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		pcUtil.addAaaUserToSQL(sql, "OWNERID", "Problem", "ProblemOwner");
		pcUtil.addAaaUserToSQL(sql, "ORIGINATORID", "Problem", "AaaUser");
		pcUtil.addSdUserToSQL(sql, "USER_ID", "AaaUser", "SDUser");
        pcUtil.addSDeskAttachmentToSQL(sql,"Problem","ProblemFileAttachment","PROBLEMID","PROBLEMID");

		sql.addJoin(new Join("Problem", "ProblemResolution", pks, pks, Join.LEFT_JOIN));
		sql.addJoin(new Join("Problem", "ProblemToIncidentMapping", pks, pks, Join.LEFT_JOIN));
		sql.addJoin(new Join("Problem", "Problem_Fields", pks, pks, Join.LEFT_JOIN));
		sql.addJoin(new Join("Problem", "ProblemToAsset", pks, pks, Join.LEFT_JOIN));
		sql.addJoin(new Join("Problem", "ProblemToService", pks, pks, Join.LEFT_JOIN));
		sql.addJoin(new Join("Problem", "ProblemToDescription", pks, pks, Join.LEFT_JOIN));
		sql.addJoin(new Join("Problem", "SolutionToResolution", pks, pks, Join.LEFT_JOIN));
		sql.addJoin(new Join("Problem", "SolutionToWorkAround", pks, pks, Join.LEFT_JOIN));
		// Solution is joined twice under two aliases: "Solution" through SolutionToResolution and
		// "WorkAround" through SolutionToWorkAround. Callers read the two through these names.
		sql.addJoin(new Join("SolutionToResolution", "Solution", sol, sol, "SolutionToResolution", "Solution", Join.LEFT_JOIN));
		sql.addJoin(new Join("SolutionToWorkAround", "Solution", sol, sol, "SolutionToWorkAround", "WorkAround", Join.LEFT_JOIN));
		sql.addJoin(new Join("Problem", "SiteDefinition", new String[] { "SITEID" }, new String[] { "SITEID" }, "Problem", "SiteDefinition", Join.LEFT_JOIN));
		sql.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), new Long(problemId), QueryConstants.EQUAL));

		DataObject dataObject = LookUpUtil.getPersistence().get(sql);

		/*
		 * This logic will remove the asset details which are not in the sites of the logged in technician
		 */
		Vector userAssets = getSiteAssetsForTech(new Long(problemId), "IN");
		// Rows are collected first and deleted after the loop, so the DataObject is never changed
		// while its iterator is in use. The removal affects only the returned object, and
		// updateAssetDetails relies on it.
		Iterator temp = dataObject.getRows("ProblemToAsset");
		List<Row> deleteRowList = new ArrayList<Row>();
		while (temp.hasNext()) {
			Row row = (Row) temp.next();

			Long assetId = (Long) row.get("ASSETID");
			if (!userAssets.contains(assetId)) {
				deleteRowList.add(row);
			}
		}
		for (Row deleteRow : deleteRowList) {
			dataObject.deleteRow(deleteRow);
		}
		long endTime = System.currentTimeMillis();
		return dataObject;
	}

	/**
	 * To get the problem details in a hashmap
	 *
	 * @param problemId
	 *            The problem id of the Problem
	 * @param request
	 *            The HttpServletRequest containing resource bundle
	 * @return The HashMap containing all the required details of the problem
	 */
	public HashMap getProblemDetails(String problemId, HttpServletRequest request) throws Exception {
		return getProblemDetails(getProblemDO(problemId), request);
	}

	/**
	 * To get the problem details in a hashmap
	 *
	 * @param dataObject
	 *            DataObject containing all the details of the problem
	 * @param request
	 *            The HttpServletRequest containing resource bundle
	 * @return The HashMap containing all the required details of the problem
	 */
	public HashMap getProblemDetails(DataObject dataObject, HttpServletRequest request) throws Exception {

		SDResourceBundle bnd = new SDResourceBundle(request);

		Row problemRow = dataObject.getRow("Problem");
		Row resolutionRow = dataObject.getRow("ProblemResolution");
		Row descRow = dataObject.getRow("ProblemToDescription");
		String notAssigned = bnd.getString("sdp.common.notassigned");
		bnd.getString("sdp.itil.common.notanalysed");
		String none = bnd.getString("sdp.admin.requesterDef.none");
		String noSite = bnd.getString("sdp.admin.org.technician.organizationdefault");

		Long problemId = (Long) problemRow.get("PROBLEMID");

		HashMap details = new HashMap();
		details.put("PROBLEMID", problemId);
		details.put("TITLE", problemRow.get("TITLE"));
		details.put("DESCRIPTION", problemRow.get("DESCRIPTION"));
		details.put("FULL_DESCRIPTION", descRow.get("FULL_DESCRIPTION"));
		details.put("DUEBYTIME", (Long) problemRow.get("DUEBYTIME"));
		details.put("REPORTEDTIME", (Long) problemRow.get("REPORTEDTIME"));
		details.put("UPDATEDTIME", (Long) problemRow.get("UPDATEDTIME"));
		details.put("CLOSEDTIME", (Long) problemRow.get("CLOSEDTIME"));
		if(ServiceDeskUtil.getInstance().isSiteEnabled()){
			// An empty SITEID is returned as null. The raw value is also placed on the request for
			// the page.
			if(problemRow.get("SITEID")!=null && !problemRow.get("SITEID").equals(""))
			{
				details.put("SITEID", problemRow.get("SITEID"));//No I18N
			}
			else{
				details.put("SITEID",null);//No I18N
			}
			request.setAttribute("SITEID", problemRow.get("SITEID"));//No I18N
		}
		String unassigned = bnd.getString("sdp.common.notassigned");
		String notanalyzed = bnd.getString("sdp.itil.common.notanalysed");

		pcUtil.checkAndAddDetail(dataObject, details, "AaaUser", "ORIGINATORID", problemRow.get("ORIGINATORID"), "FIRST_NAME", "ORIGINATORNAME", notAssigned);
		pcUtil.checkAndAddDetail(dataObject, details, "ProblemOwner", "OWNERID", problemRow.get("OWNERID"), "FIRST_NAME", "TECHNICIAN", notAssigned);
		pcUtil.checkAndAddBooleanDetail(dataObject, details, "SDUser","ORIGINATORID", problemRow.get("ORIGINATORID"), "ISVIPUSER", "ISVIPUSER", Boolean.FALSE);
		
		details.put("CATEGORYID", problemRow.get("CATEGORYID"));
		details.put("CATEGORY", SDUtil.getCategoryName((Long) problemRow.get("CATEGORYID"), unassigned));
		details.put("SUBCATEGORYID", problemRow.get("SUBCATEGORYID"));
		details.put("SUBCATEGORY", SDUtil.getSubCategoryName((Long) problemRow.get("SUBCATEGORYID"), unassigned));
		details.put("ITEMID", problemRow.get("ITEMID"));
		details.put("ITEM", SDUtil.getItemName((Long) problemRow.get("ITEMID"), unassigned));
		details.put("PRIORITYID", problemRow.get("PRIORITYID"));
		details.put("PRIORITY", SDUtil.getPriorityName((Long) problemRow.get("PRIORITYID"), unassigned));
		details.put("STATUSID", problemRow.get("STATUSID"));
		details.put("STATUS", SDUtil.getStatusName((Long) problemRow.get("STATUSID"), unassigned));
		details.put("IMPACTID", resolutionRow.get("IMPACTID"));
		details.put("IMPACT", SDUtil.getImpactName((Long) resolutionRow.get("IMPACTID"), notanalyzed));
		if(ServiceDeskUtil.getInstance().isSiteEnabled())
			details.put("SITE",SDUtil.getSiteName((Long)problemRow.get("SITEID"),noSite));
		// URGENCY stays the "not assigned" text when no urgency is set. URGENCYID is then left out
		// of the map.
		String urgency = unassigned;
		if (problemRow.get("URGENCYID") != null) {
			Hashtable urgencies = SDUtil.urgencyDefinition((Long) problemRow.get("URGENCYID"));
			urgency = (String) urgencies.get(problemRow.get("URGENCYID"));
			details.put("URGENCYID", problemRow.get("URGENCYID"));
		}
		details.put("URGENCY", urgency);

		HashMap serID = new HashMap();
		HashMap assID = new HashMap();

		if (dataObject.containsTable("ProblemToService")) {
			Iterator itr = dataObject.getRows("ProblemToService");
			Hashtable serMap = SDUtil.serviceDefinition(null, true);

			while (itr.hasNext()) {
				Row servRow = (Row) itr.next();

				serID.put(servRow.get("SERVICEID"), serMap.get(servRow.get("SERVICEID")));
			}
		}
		details.put("SERVICEID", serID);

		if (dataObject.containsTable("ProblemToAsset")) {
			Iterator itr = dataObject.getRows("ProblemToAsset");
			while (itr.hasNext()) {
				Row assRow = (Row) itr.next();
				// Assets whose name cannot be resolved are left out of the map.
				String assetName = AssetUtil.getInstance().getAssetName(new Long(assRow.get("ASSETID").toString()));
				if (assetName != null)
					assID.put(assRow.get("ASSETID"), assetName);
			}
		}
		details.put("ASSETID", assID);

		if (dataObject.containsTable("ProblemResolution")) {
			details.put("RESOLUTION", dataObject.getFirstValue("ProblemResolution", "RESOLUTION"));
			details.put("ROOTCAUSE", dataObject.getFirstValue("ProblemResolution", "ROOTCAUSE"));
			details.put("WORKAROUND", dataObject.getFirstValue("ProblemResolution", "WORKAROUND"));
			details.put("IMPACTID", dataObject.getFirstValue("ProblemResolution", "IMPACTID"));
			details.put("IMPACTDESC", dataObject.getFirstValue("ProblemResolution", "IMPACTDESC"));

			if (dataObject.getFirstValue("ProblemResolution", "IMPACTID") != null)
				details.put("IMPACT", SDUtil.getImpactName(new Long(dataObject.getFirstValue("ProblemResolution", "IMPACTID").toString()), "Not Analysed"));

			boolean isError = ((Boolean) dataObject.getFirstValue("ProblemResolution", "KNOWNERROR")).booleanValue();

			// Print preview shows Yes or No, and "From" is removed so the next call in the same
			// request renders the checkbox form. Otherwise the value is "checked" or empty, for a
			// checkbox.
			Object from = request.getAttribute("From");
			if (from != null && "PrintPreView".equals(from.toString())) {
				if (isError) {
					details.put("KNOWNERROR", "Yes");
				} else {
					details.put("KNOWNERROR", "No");
				}
				request.removeAttribute("From");
			} else if (isError) {
				details.put("KNOWNERROR", "checked");
			} else {
				details.put("KNOWNERROR", "");
			}

			details.put("KNOWNERROR_COMMENTS", dataObject.getFirstValue("ProblemResolution", "KNOWNERROR_COMMENTS"));
			details.put("KNOWNERROR_BY", dataObject.getFirstValue("ProblemResolution", "KNOWNERROR_BY"));
			details.put("KNOWNERROR_ON", dataObject.getFirstValue("ProblemResolution", "KNOWNERROR_ON"));
		} else {
			details.put("RESOLUTION", none);
			details.put("ROOTCAUSE", none);
			details.put("WORKAROUND", none);
			details.put("KNOWNERROR", "");
		}
		return details;
	}

	/**
	 * Counts the requests mapped to the problem through the All_Requests view.
	 */
	public Long getAssociatedIncidentDetails(Long problemId) throws Exception {
		SelectQuery mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery("All_Requests", new HashMap());
		mappingSql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
		mappingSql.addJoin(new Join("WorkOrder", "WorkOrder_Fields", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "wo", "WorkOrder_Fields", Join.LEFT_JOIN));
		mappingSql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"));
		mappingSql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));
		mappingSql.addJoin(new Join("WorkOrder", "ProblemToIncidentMapping", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, "wo", "ProblemToIncidentMapping", Join.LEFT_JOIN));

		// The problem criteria is ANDed onto whatever criteria the All_Requests view already
		// carries, so view-level filters still apply to the count.
		Criteria existing = mappingSql.getCriteria();
		if (existing == null) {
			mappingSql.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, QueryConstants.EQUAL));
		} else {
			mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, QueryConstants.EQUAL)));
		}
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);

		RelationalAPI.getInstance().getSelectSQL(qry);
		CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
		return impl.getTotalRecordsCount();
	}
	
	/**
	 * Counts mappings in the archive mapping table only.
	 */
	public Long getAssociatedArcIncidentCount(Long problemId) throws Exception{
		String tableName = "Arc_ProbToIncidentMapping";
		SelectQueryImpl mappingSql = new SelectQueryImpl(Table.getTable(tableName));
		mappingSql.addSelectColumn(Column.getColumn(tableName, "PROBLEMID"));
		mappingSql.addSelectColumn(Column.getColumn(tableName, "WORKORDERID"));
		mappingSql.setCriteria(new Criteria(Column.getColumn(tableName, "PROBLEMID"), problemId, QueryConstants.EQUAL));
		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);

		RelationalAPI.getInstance().getSelectSQL(qry);
		CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
		return impl.getTotalRecordsCount();
	}

	/**
	 * This function gets the problem details to be necessary for editing
	 *
	 * @param dataObject
	 *            DataObject containing the problem details
	 * @return HashMap containing the details
	 */
	public HashMap getProblemDetailsForEdit(DataObject dataObject) throws Exception {
		// This returns raw ids for the edit form. Assets map id to id, and the names are filled in
		// elsewhere.
		Row problemRow = dataObject.getRow("Problem");
		Long problemId = (Long) problemRow.get("PROBLEMID");

		HashMap details = new HashMap();
		details.put("PROBLEMID", problemId);
		details.put("TITLE", problemRow.get("TITLE"));
		pcUtil.checkAndAddDetail(dataObject, details, "ProblemToDescription", "PROBLEMID", problemId, "FULL_DESCRIPTION", "FULL_DESCRIPTION", "");
		details.put("DUEBYTIME", (Long) problemRow.get("DUEBYTIME"));
		details.put("REPORTEDTIME", (Long) problemRow.get("REPORTEDTIME"));
		details.put("UPDATEDTIME", (Long) problemRow.get("UPDATEDTIME"));
		details.put("CLOSEDTIME", (Long) problemRow.get("CLOSEDTIME"));

		pcUtil.checkAndAddDetail(dataObject, details, "AaaUser", "ORIGINATORID", problemRow.get("ORIGINATORID"), "FIRST_NAME", "ORIGINATORNAME", "Not Assigned");
		pcUtil.checkAndAddDetail(dataObject, details, "ProblemOwner", "OWNERID", problemRow.get("OWNERID"), "FIRST_NAME", "TECHNICIAN", "None");

		details.put("CATEGORYID", problemRow.get("CATEGORYID"));
		details.put("SUBCATEGORYID", problemRow.get("SUBCATEGORYID"));
		details.put("ITEMID", problemRow.get("ITEMID"));
		details.put("PRIORITYID", problemRow.get("PRIORITYID"));
		details.put("STATUSID", problemRow.get("STATUSID"));
		details.put("URGENCYID", problemRow.get("URGENCYID"));
		if(ServiceDeskUtil.getInstance().isSiteEnabled())
			details.put("SITEID",problemRow.get("SITEID"));

		HashMap serID = new HashMap();
		HashMap assID = new HashMap();

		if (dataObject.containsTable("ProblemToService")) {
			Iterator itr = dataObject.getRows("ProblemToService");
			Hashtable serMap = SDUtil.serviceDefinition(null, new Boolean(true).booleanValue());

			while (itr.hasNext()) {
				Row servRow = (Row) itr.next();

				serID.put(servRow.get("SERVICEID"), serMap.get(servRow.get("SERVICEID")));
			}
		}
		details.put("SERVICEID", serID);

		if (dataObject.containsTable("ProblemToAsset")) {
			Iterator itr = dataObject.getRows("ProblemToAsset");
			while (itr.hasNext()) {
				Row assRow = (Row) itr.next();
				assID.put(assRow.get("ASSETID"), assRow.get("ASSETID"));
			}
		}
		details.put("ASSETID", assID);

		if (dataObject.containsTable("ProblemResolution")) {
			details.put("IMPACTID", dataObject.getFirstValue("ProblemResolution", "IMPACTID"));
			details.put("IMPACTDESC", dataObject.getFirstValue("ProblemResolution", "IMPACTDESC"));
		}
		return details;
	}

	/**
	 * This function responsible for updating the problem details after the
	 * modification.
	 *
	 * @param dataObject
	 *            DataObject containing the problem details
	 * @param request
	 *            the HttpServletRequest containing the modified problem details
	 * @return DataObject containing the modified problem details
	 */
	public DataObject updateProblemDetails(DataObject dataObject, HttpServletRequest request) throws Exception {
		
		String STRING_ZERO = "0";
		logger.log(Level.FINE, " in updateProblemDetails");
		Long uid = HdServiceDeskUtil.getInstance().getUserId();
		long currTime = System.currentTimeMillis();
		Row problemRow = dataObject.getRow("Problem");
		Row resolutionRow = dataObject.getRow("ProblemResolution");
		Row descRow = dataObject.getRow("ProblemToDescription");
		Long problemId = (Long) problemRow.get("PROBLEMID");

		Long oldStatusId = (Long) problemRow.get("STATUSID");
		Long newStatusid = 0l;
		if (request.getParameter("STATUSID") != null) {
			try {
				// newStatusid stays 0 when STATUSID is missing or not a number. Code that checks
				// for a new status treats 0 as none given.
				newStatusid = Long.parseLong(request.getParameter("STATUSID").toString());
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception in parsing statusid");
			}
		}
		
		Long oldClosedTime = Long.parseLong(problemRow.get("CLOSEDTIME").toString());
		Boolean isOldStatusPending = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);

		// This snapshot is taken before any change so addUpdatedTime can diff the edited
		// DataObject against it after the update.
		DataObject oldDO = (DataObject) dataObject.clone();
		Boolean isSiteChanged = false;
		// The service and asset lists must be captured before the loop, because
		// updateServiceDetails and updateAssetDetails change these rows in place.
		List<Long> servicesBeforeEdit = getFieldValuesAsList("services", dataObject);	//No I18N
		List<Long> assetsBeforeEdit = getFieldValuesAsList("assets", dataObject);	//No I18N

		List<Long> servicesAfterEdit = new ArrayList<Long>();
		List<Long> assetsAfterEdit = new ArrayList<Long>();

		// columns and types are parallel arrays, so an entry added to one needs its type at the
		// same index in the other. IMPACTID is listed twice; on the second pass the stored value
		// already equals the parameter, so no second diff row is written.
		String[] columns = { "TITLE", "FULL_DESCRIPTION", "STATUSID", "IMPACTID", "PRIORITYID", "CATEGORYID", "SUBCATEGORYID", "ITEMID", "OWNERID", "REPORTEDTIME", "CLOSEDTIME", "DUEBYTIME", "URGENCYID", "IMPACTID", "IMPACTDESC", "SERVICEID", "ASSETID", "SITEID" };//No I18N
		String[] types = { "String", "String", "Long", "Long", "Long", "Long", "Long", "Long", "Long", "Time", "Time", "Time", "Long", "Long", "String", "Multiple", "Multiple", "Long" };//No I18N

		// The history row is added before the field loop so updateServiceDetails and
		// updateAssetDetails find it through getRow("ProblemHistory"). All diffs of this edit then
		// share one HISTORYID.
		Row historyRow = pcUtil.createHistoryRow(problemId, uid, "UPDATE", "Problem");//No I18N
		Object hisId = historyRow.get("HISTORYID");

		dataObject.addRow(historyRow);

		for (int cnt = 0; cnt < columns.length; cnt++) {
			String colName = columns[cnt];
			String value = request.getParameter(columns[cnt]);
			String type = types[cnt];
			Object prevValue = null;

			if (type.equals("String")) {
				if (value != null) {
					if (columns[cnt].equals("IMPACTDESC")) {
						prevValue = resolutionRow.get("IMPACTDESC");
						resolutionRow.set("IMPACTDESC", value);
						resolutionRow.set("IMPACTDESC_ON", new Long(System.currentTimeMillis()));
						resolutionRow.set("IMPACTDESC_BY", uid);
					} else if (columns[cnt].equals("FULL_DESCRIPTION")) {
						// The description is normalised before storing. DESCRIPTION holds an
						// HTML-stripped copy cut to 245 characters. Inline image URLs are then
						// rewritten, and the rewritten text is what the history records.
						value = pcUtil.getModifiedDescription(value);
						prevValue = descRow.get("FULL_DESCRIPTION");
						descRow.set("FULL_DESCRIPTION", value);
						dataObject.updateRow(descRow);
						String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(value, 245);
						problemRow.set("DESCRIPTION", trimmedDesc);
						String fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData((String) descRow.get("FULL_DESCRIPTION"), problemRow.get("PROBLEMID"), request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), null, request.getRealPath("/"));
						descRow.set("FULL_DESCRIPTION", fullDesc);
						dataObject.updateRow(descRow);
						value = fullDesc;
					} else {
						prevValue = problemRow.get(columns[cnt]);
						problemRow.set(columns[cnt], value);
					}
				}
			} else if (type.equals("Long")) {
				// A missing value or the "-1" no-selection marker clears the column, and the
				// history records the old value against an empty one.
				if (value != null && !(value.equals("-1"))) {
					if (columns[cnt].equals("IMPACTID")) {
						prevValue = resolutionRow.get("IMPACTID");
						resolutionRow.set("IMPACTID", new Long(value));
					} else if (columns[cnt].equals("STATUSID")) {
						// Choosing Closed in the edit form does not close the problem here. The
						// old status is kept, and value is reset to it so no status diff is
						// recorded.
						Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Closed");//No I18N
						if (statusId.toString().equals(value)) {
							prevValue = problemRow.get(columns[cnt]);
							value = prevValue.toString();
							problemRow.set(columns[cnt], new Long(prevValue.toString()));

						} else {
						prevValue = problemRow.get(columns[cnt]);
						problemRow.set(columns[cnt], new Long(value));
						}
					} else if (columns[cnt].equals("OWNERID")) {
						prevValue = problemRow.get(columns[cnt]);
						Long val = new Long(value);
						problemRow.set(columns[cnt], val);
						// The assignment notification goes out only when the owner actually
						// changes, or when there was no owner before.
						if (prevValue == null || !(val.equals((Long) prevValue))) {
							pcUtil.assignOwnerNotification(problemId, new Long(request.getParameter("OWNERID")), "Problem", dataObject);
						}
					}
					else if(columns[cnt].equals("SITEID")){
					prevValue = problemRow.get(columns[cnt]);
					Long val=null;
					// Both "0" and "-1" mean no site and store null. The row is changed only when
					// sites are enabled.
					if(value!=null && !value.equals(STRING_ZERO) && !value.equals("-1"))//No I18N
						val = new Long(value);
					if(ServiceDeskUtil.getInstance().isSiteEnabled())
							problemRow.set(columns[cnt], val);  
					if((val!=null && !val.equals(prevValue)) || (val==null && prevValue!=null)) {
						isSiteChanged=new Boolean(true);
					}
					}
					else {
						prevValue = problemRow.get(columns[cnt]);
						problemRow.set(columns[cnt], new Long(value));
					}
				} else {
					if (columns[cnt].equals("IMPACTID")) {
						prevValue = resolutionRow.get(columns[cnt]);
						resolutionRow.set(columns[cnt], null);
					} else {
						prevValue = problemRow.get(columns[cnt]);
						problemRow.set(columns[cnt], null);
					}
					value = null;
				}
			} else if (type.equals("Time")) {
				prevValue = problemRow.get(columns[cnt]);
				if (value != null && (!value.equals(""))) {
					long crTime = DateTime.dateInLong(value);
					// the closed time from the form is used only when a new status other than Closed is given
					if (!columns[cnt].equalsIgnoreCase("CLOSEDTIME") || ((newStatusid != 0) && (newStatusid != 0) && !(newStatusid.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))))) {
						problemRow.set(columns[cnt], new Long(crTime));
						value = new Long(crTime).toString();
					}
				} else {
					// An empty date leaves the row untouched. "0" is used only for the history
					// comparison, so a stored 0 against an empty field gives no diff.
					value = "0";
				}
			} else if (type.equals("Multiple")) {
				if (columns[cnt].equals("SERVICEID")) {
					updateServiceDetails(dataObject, request.getParameterValues(columns[cnt]), (Long) problemRow.get("PROBLEMID"), request);
					String[] services = request.getParameterValues(columns[cnt]);
					if (services != null) {
						for (int i = 0; i < services.length; i++) {
							servicesAfterEdit.add(new Long(services[i]));
						}
					}
				}
				if (columns[cnt].equals("ASSETID")) {
					updateAssetDetails(dataObject, request.getParameterValues(columns[cnt]), (Long) problemRow.get("PROBLEMID"), request);
					String[] assets = request.getParameterValues(columns[cnt]);
					if (assets != null) {
						for (int i = 0; i < assets.length; i++) {
							assetsAfterEdit.add(new Long(assets[i]));
						}
					}
				}
			}
			// These are history rules for single-valued columns. Nothing is recorded when both
			// sides are null. A missing side is written as an empty string, and a diff is added
			// only when the string forms differ. Multiple-valued columns write their own diffs in
			// the update*Details methods.
			if (!type.equals("Multiple")) {
				if (prevValue == null && value == null) {
					continue;
				} else if (prevValue == null && value != null) {
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, columns[cnt], "", value.toString(), "Problem"));
				} else if (prevValue != null && value == null) {
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, columns[cnt], prevValue.toString(), "", "Problem"));
				} else if (!(prevValue.toString().equals(value.toString()))) {
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, columns[cnt], prevValue.toString(), value.toString(), "Problem"));
				}
			}
		}

		/*** Getting requester details ***/

		String reqId = request.getParameter("REQID");
		String reqName = request.getParameter("reqName");
		if (reqName == null) {
			reqName = "";
		}
		boolean userEmpty = false;
		// The requester counts as empty only when both the id and the name are blank. A name alone
		// is enough to look up or create the user.
		if ((reqId == null && reqName.equals("")) || (reqId != null && reqId.equals("") && reqName.equals(""))) {
			userEmpty = true;
		}

		if (!userEmpty) {
			Long rId = null;
			if (reqId != null && !reqId.equals("")) {
				rId = new Long(reqId);
			}
			// checkForUser returns null when the lookup fails, and the originator is then left
			// unchanged.
			reqId = checkForUser(rId, reqName, request.getParameter("SITEID"));
			if (reqId != null) {
				problemRow.set("ORIGINATORID", new Long(reqId));
			}
		}

		// for attachments which are to be deleted
		String[] toBeDeleted = request.getParameterValues("toBeDeleted");//No I18N
		if (toBeDeleted != null) {
			for (int cn = 0; cn < toBeDeleted.length; cn++) {
				String attId = toBeDeleted[cn];
				Criteria attCrit = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), new Long(attId), QueryConstants.EQUAL);//No I18N
				Row attRow = dataObject.getRow("SDeskAttachment", attCrit);//No I18N
				dataObject.deleteRow(attRow);
				problemRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));//No I18N
			}
		}
		/*** Getting attachments details ***/

		if (request.getParameter("attach") != null) {//No I18N
			String[] attachments = request.getParameterValues("attach");//No I18N
			String[] attachSize = request.getParameterValues("attSize");//No I18N
			String[] descriptions = request.getParameterValues("att_desc");//No I18N

			String atts = "";//No I18N
			String sizes = "";//No I18N
			String desc = "";//No I18N
			// The three arrays are read by the same index, so each attach entry needs a matching
			// attSize and att_desc. Example: files a and b with descriptions "" and "x" give
			// "a,b,", sizes "10,20," and " $##x$##".
			for (int i = 0; i < attachments.length; i++) {
				atts += attachments[i] + ",";
				sizes += attachSize[i] + ",";
				if (descriptions[i].equals("")) {//No I18N
					// A char plus a String concatenates, so an empty description becomes " $##".
					// Every file still contributes one $## entry.
					desc += ' ' + "$##";//No I18N
				} else {
					desc += descriptions[i] + "$##";//No I18N
				}
			}
			AttachmentUtil.getInstance().addAttachments(atts, sizes, "Problem", uid, problemId, System.currentTimeMillis(), desc);//No I18N
			problemRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));//No I18N
		}
		/*** History Timings ***/
		
		/*
		 * When the status changes to one that is neither pending nor Resolved,
		 * the closed time is set to the current time unless it was changed in
		 * the form or the new status is Closed. Otherwise the closed time is
		 * reset to 0.
		 */	

		if (newStatusid != null && newStatusid != 0) {
			if (!(oldStatusId.equals(newStatusid))) {
				Long newClosedTime = (Long) problemRow.get("CLOSEDTIME");
				boolean isNewStatusPending = HdServiceDeskUtil.getInstance().getIsPending(newStatusid);
				String resolvedID = HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString();//No I18N

				if (!isNewStatusPending && !resolvedID.equalsIgnoreCase(newStatusid.toString())) {
					// An unchanged CLOSEDTIME means the form did not set one. Only then is the
					// current time used, and only for a status other than Closed.
					if (newClosedTime.equals(oldClosedTime)) {
						if (!newStatusid.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
							problemRow.set("CLOSEDTIME", new Long(System.currentTimeMillis()));
							Long currentClosedTime = System.currentTimeMillis();

							dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "CLOSEDTIME", oldClosedTime.toString(), currentClosedTime.toString(), "Problem"));//No I18N
						}
					}
				} else {
					problemRow.set("CLOSEDTIME", 0);//No I18N
					if (oldClosedTime != 0 && oldClosedTime != 0){
						dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "CLOSEDTIME", oldClosedTime.toString(), "", "Problem"));//No I18N
					}
				}
			}
		}
		dataObject.updateRow(problemRow);
		dataObject.updateRow(resolutionRow);

		/*** UDF FIELDS ***/

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));//No I18N
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));//No I18N
		sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Problem_Fields", QueryConstants.EQUAL));//No I18N

		DataObject obj = DataAccessUtil.getInstance().get(sql);//No I18N

		if (obj.containsTable("ColumnAliases")) {
			Row udfRow = null;
			boolean isPresent = false;

			if (dataObject.containsTable("Problem_Fields")) {
				udfRow = dataObject.getRow("Problem_Fields");
				isPresent = true;
			} else {
				udfRow = new Row("Problem_Fields");
				udfRow.set("PROBLEMID", problemId);
			}
			Iterator udffields = obj.getRows("ColumnAliases");//No I18N

			while (udffields.hasNext()) {
				Row field = (Row) udffields.next();
				String fieldName = (String) field.get("COLUMNNAME");//No I18N
				Object fieldValue = request.getParameter(fieldName);
				Object prevValue = udfRow.get(fieldName);
				String fieldType = (String) field.get("FIELD_TYPE");
				// The handling of each field is chosen by its column name or type. UDF_DATE values
				// are parsed to milliseconds. An empty UDF_LONG leaves the column as it was and
				// compares as "0". A Pick List "-1" and an empty text both store null.
				if (fieldName.indexOf("UDF_DATE") >= 0) {//No I18N
					if (fieldValue != null && !(fieldValue.equals(""))) {
						long crTime = DateTime.dateInLong((String) fieldValue);
						fieldValue = new Long(crTime);
						udfRow.set(fieldName, fieldValue);
					} else {
						udfRow.set(fieldName, null);
					}
				} else if (fieldName.indexOf("UDF_LONG") >= 0) {//No I18N
					if (fieldValue != null && !(fieldValue.equals(""))) {
						udfRow.set(fieldName, new Long(fieldValue.toString()));
					} else {
						fieldValue = "0";
					}
				} else if ("Pick List".equals(fieldType)) {//No I18N
					if (!("-1".equals(fieldValue))) {//No I18N
						udfRow.set(fieldName, fieldValue);
					} else {
						udfRow.set(fieldName, null);
					}
				} else {
					if (fieldValue != null && !(fieldValue.toString().equals(""))) {
						udfRow.set(fieldName, fieldValue);
					} else {
						udfRow.set(fieldName, null);
					}
				}

				// A missing previous value compares as an empty string, so a field that is still
				// unset gives no diff.
				if (prevValue == null) {
					prevValue = "";
				}
				if (!(prevValue.toString().equals(fieldValue.toString()))) {
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, fieldName, prevValue.toString(), fieldValue.toString(), "Problem"));
					problemRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
				}
			}
			// Problem_Fields may have no row for this problem yet. Then the row built above is
			// added instead of updated.
			if (isPresent) {
				dataObject.updateRow(udfRow);
			} else {
				dataObject.addRow(udfRow);
			}
		}

		// This is the single write for the edit. Everything staged in dataObject above is
		// persisted here, and the returned object replaces the local one.
		dataObject = ResourcesUtil.getInstance().update(dataObject);
		addUpdatedTime(dataObject, oldDO, problemId);
		
		if(isSiteChanged) {
			TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange((Long)problemRow.get("SITEID"),problemId,"problem");
		}
		
		// The status is read back from the stored row, because the edit may have kept the old
		// status when Closed was chosen.
		if(HdServiceDeskUtil.getInstance().isCMDBEnabled()){
			Long newStatusID = (Long) dataObject.getRow("Problem").get("STATUSID");        //NO I18N
			Boolean isNewStatusPending = HdServiceDeskUtil.getInstance().getIsPending(newStatusID);

			HashMap serviceDiffMap =  pcUtil.getDifferenceMap(servicesBeforeEdit, servicesAfterEdit);
			HashMap assetDiffMap =  pcUtil.getDifferenceMap(assetsBeforeEdit, assetsAfterEdit);
			changesInCounter(isOldStatusPending,isNewStatusPending,serviceDiffMap,assetDiffMap);
		}
		
		// This second attachment path takes comma-joined names and sizes without descriptions.
		if (request.getParameter("attachments") != null)//No I18N
		{
			AttachmentUtil.getInstance().addAttachments(request.getParameter("attachments"), request.getParameter("attSize"), "Problem", uid, new Long(problemId), System.currentTimeMillis());//No I18N
		}

		return dataObject;
	}

	/**
	 * This function is for adding new problem The problem can be created
	 * directly, from an Incident
	 *
	 * @param request
	 *            the HttpServletRequest containing the entered details
	 * @return DataObject containing the problem details
	 */
	public DataObject addProblem(HttpServletRequest request) throws Exception {
		logger.log(Level.FINE, "in addProblem");
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		ResourcesUtil rUtil = ResourcesUtil.getInstance();
		DataObject problemDO = rUtil.constructDataObject();

		Row problemRow = new Row("Problem");//No I18N
		// Missing or "-1" ids use the no-selection marker passed to setValueToRow.
		problemRow.set("TITLE", request.getParameter("TITLE"));//No I18N
		pcUtil.setValueToRow(problemRow, request, "STATUSID", "-1", "Long");//No I18N
		pcUtil.setValueToRow(problemRow, request, "PRIORITYID", "-1", "Long");//No I18N
		pcUtil.setValueToRow(problemRow, request, "CATEGORYID", "-1", "Long");//No I18N
		pcUtil.setValueToRow(problemRow, request, "SUBCATEGORYID", "-1", "Long");//No I18N
		pcUtil.setValueToRow(problemRow, request, "ITEMID", "-1", "Long");//No I18N
		pcUtil.setValueToRow(problemRow, request, "OWNERID", "-1", "Long");//No I18N
		pcUtil.setValueToRow(problemRow, request, "URGENCYID", "-1", "Long");//No I18N
		pcUtil.setValueToRow(problemRow, request, "SITEID", "-1", "Long");//No I18N
		String reqId = request.getParameter("REQID");//No I18N
		String reqName = request.getParameter("reqName");//No I18N
		if (reqName == null) {
			reqName = "";
		}

		boolean userEmpty = false;
		if ((reqId == null && reqName.equals("")) || (reqId != null && reqId.equals("") && reqName.equals(""))) {
			userEmpty = true;
		}

		if (!userEmpty) {
			Long rId = null;
			if (reqId != null && !reqId.equals("")) {
				rId = new Long(reqId);
			}
			reqId = checkForUser(rId, reqName, request.getParameter("SITEID"));
			if (reqId != null) {
				problemRow.set("ORIGINATORID", new Long(reqId));
			}
		}

		// Child rows copy PROBLEMID from the new problem row so they are linked to it when the
		// DataObject is added.
		Row resRow = new Row("ProblemResolution");//No I18N
		resRow.set("PROBLEMID", problemRow.get("PROBLEMID"));//No I18N
		if (request.getParameter("IMPACTID") != null && !(request.getParameter("IMPACTID").equals("-1"))) {//No I18N
			resRow.set("IMPACTID", new Long(request.getParameter("IMPACTID")));//No I18N
		}
		if (request.getParameter("IMPACTDESC") != null && !request.getParameter("IMPACTDESC").equals("")) {//No I18N
			resRow.set("IMPACTDESC", request.getParameter("IMPACTDESC"));//No I18N
			resRow.set("IMPACTDESC_BY", userId);//No I18N
			resRow.set("IMPACTDESC_ON", new Long(System.currentTimeMillis()));//No I18N
		}
		problemDO.addRow(resRow);

		String[] services = request.getParameterValues("SERVICEID");//No I18N
		String[] assets = request.getParameterValues("ASSETID");//No I18N

		if (request.getParameter("SERVICEID") != null) {//No I18N
			for (int cnt = 0; cnt < services.length; cnt++) {
				Row serRow = new Row("ProblemToService");//No I18N
				serRow.set("PROBLEMID", problemRow.get("PROBLEMID"));//No I18N
				serRow.set("SERVICEID", new Long(services[cnt]));//No I18N
				problemDO.addRow(serRow);
			}
		}
		logger.log(Level.FINE, "ASSETID :: " + request.getParameter("ASSETID"));//No I18N
		if (request.getParameter("ASSETID") != null) {//No I18N
			logger.log(Level.FINE, "Assets are : " + assets);//No I18N
			for (int cnt = 0; cnt < assets.length; cnt++) {
				Row pTOaRow = new Row("ProblemToAsset");//No I18N
				pTOaRow.set("PROBLEMID", problemRow.get("PROBLEMID"));//No I18N
				pTOaRow.set("ASSETID", new Long(assets[cnt]));//No I18N
				problemDO.addRow(pTOaRow);
			}
		}
		pcUtil.addUDFFields("Problem_Fields", "PROBLEMID", problemRow.get("PROBLEMID"), request, problemDO);//No I18N

		// REPORTEDTIME is always the server time at creation and never a form value.
		problemRow.set("REPORTEDTIME", new Long(System.currentTimeMillis()));//No I18N

		String dueByTime = request.getParameter("DUEBYTIME");//No I18N
		String closedTime = request.getParameter("CLOSEDTIME");//No I18N

		if (dueByTime != null && (!dueByTime.equals(""))) {
			long crTime = DateTime.dateInLong(dueByTime);
			problemRow.set("DUEBYTIME", new Long(crTime));//No I18N
		}

		if (closedTime != null && (!closedTime.equals(""))) {
			long crTime = DateTime.dateInLong(closedTime);
			problemRow.set("CLOSEDTIME", new Long(crTime));//No I18N
		}

		String fullDesc = request.getParameter("FULL_DESCRIPTION");//No I18N
		fullDesc = pcUtil.getModifiedDescription(fullDesc);
		// DESCRIPTION holds an HTML-stripped copy cut to 245 characters, and ProblemToDescription
		// holds the full text.
		String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(fullDesc, 245);
		problemRow.set("DESCRIPTION", trimmedDesc);

		problemDO.addRow(problemRow);

		Row descRow = new Row("ProblemToDescription");//No I18N
		descRow.set("PROBLEMID", problemRow.get("PROBLEMID"));//No I18N
		descRow.set("FULL_DESCRIPTION", fullDesc);//No I18N
		problemDO.addRow(descRow);

		// The first add stores the problem and its child rows. The inline-image rewrite and the
		// CREATE history below are written by the later update.
		problemDO = rUtil.add(problemDO);

		// Inline image URLs in the description are rewritten only after the add, using the
		// problem's PROBLEMID from the stored row.
		fullDesc = ServiceDeskUtil.getInstance().updateImageURLInData((String) descRow.get("FULL_DESCRIPTION"), problemRow.get("PROBLEMID"), request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), null, request.getRealPath("/"));
		descRow.set("FULL_DESCRIPTION", fullDesc);
		problemDO.updateRow(descRow);

		Long problemID = (Long) problemDO.getFirstValue("Problem", "PROBLEMID");
		// Creation is recorded as one CREATE history row with a single placeholder diff.
		Row historyRow = pcUtil.createHistoryRow(problemID, userId, "CREATE", "Problem");
		problemDO.addRow(historyRow);
		problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "ProblemDetails", "", "", "Problem"));
		problemDO = rUtil.update(problemDO);

		// attachments
		if (request.getParameter("attach") != null) {//No I18N
			String[] attachments = request.getParameterValues("attach");//No I18N
			String[] attachSize = request.getParameterValues("attSize");//No I18N
			String[] descriptions = request.getParameterValues("att_desc");//No I18N

		    String atts = "";//No I18N
			String sizes = "";//No I18N
			String descr = "";//No I18N
			for (int i = 0; i < attachments.length; i++) {
				atts += attachments[i] + ",";
				sizes += attachSize[i] + ",";
				if (descriptions[i].equals("")) {//No I18N
					descr += ' ' + "$##";//No I18N
				} else {
					descr += descriptions[i] + "$##";//No I18N
				}
			}
			AttachmentUtil.getInstance().addAttachments(atts, sizes, "Problem", userId, problemID, System.currentTimeMillis(), descr);//No I18N
		}

		// associating Request To Problem

		if (request.getParameter("WORKORDERID") != null) {//No I18N
			associateIncidentsToProblem(problemID.toString(), request.getParameterValues("WORKORDERID"), userId);//No I18N
		}

		/* Sending Notifications to EscalateToN's List of Users */
		NotificationUtil nUtil = NotificationUtil.getInstance();
		ArrayList notTypes = new ArrayList();
		notTypes.add("ProblemCreated");//No I18N
		notTypes.add("ProblemCreated_SMS");//No I18N
		for (int count = 0; count < notTypes.size(); count++) {
			String notType = (String) notTypes.get(count);
			if (nUtil.isNotificationEnabled(notType)) {
				DataObject notDO = nUtil.getNotificationDetails(notType);
				Row notRow = notDO.getRow("NotificationContent");//No I18N
				Object escid = notRow.get("ESCALATETOID");//No I18N
				if (escid != null) {
					SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));//No I18N
					sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));//No I18N
					Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, QueryConstants.EQUAL);//No I18N
					sqlimpl.setCriteria(escCrit);
					DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);//No I18N

					Iterator iter = escDo.getRows("EscalateToN");//No I18N
					String emailIds = "";//No I18N
					String type = "E-Mail";//No I18N
					while (iter.hasNext()) {
						Row escRow = (Row) iter.next();
						String mailId = null;
						Long ownerId = (Long) escRow.get("USERID");//No I18N
						// Notification types ending in _SMS send to each user's SMS address; the
						// rest use E-Mail addresses. Users without an address are skipped.
						if (notType.indexOf("_SMS") > 0) {//No I18N
							mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "SMS");//No I18N
							type = "SMS";//No I18N
						} else {
							mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "E-Mail");//No I18N
						}
						if (mailId != null && (!mailId.equals(""))) {//No I18N
							// A comma is added only between addresses, so the list never begins
							// with one.
							if (emailIds != null && !emailIds.equals("")) {
								emailIds += ',';
							}
							emailIds += mailId;
						}
					}
					if (emailIds != null && (!emailIds.equals(""))) {
						String title = (String) notRow.get("SUBJECT");//No I18N
						String subject = (String) notRow.get("CONTENT");//No I18N
						title = nUtil.getReplacedString(title, problemDO, nUtil.getReplaceListForProblem());
						title = pcUtil.replaceLink(title, problemID, "Problem");//No I18N
						subject = nUtil.getReplacedString(subject, problemDO, nUtil.getReplaceListForProblem());
						subject = pcUtil.replaceLink(subject, problemID, "Problem");//No I18N

						pcUtil.sendNotification(problemID, emailIds, title, subject, new Long(1), null, "PR_NOT_TECH", "Problem", type);
					}
				}
			}
		}

		// Assign Owner
		if (request.getParameter("OWNERID") != null && !(request.getParameter("OWNERID").equals("-1"))) {//No I18N
			pcUtil.assignOwnerNotification(problemID, new Long(request.getParameter("OWNERID")), "Problem", problemDO);//No I18N
		}

		// To change the Status to close only if nothing is missing
		
		Long statusID = (Long) problemDO.getFirstValue("Problem", "STATUSID");//No I18N
		Long closeStatID = HdServiceDeskUtil.getInstance().getStatusID("Closed");//No I18N
		if (statusID != null && statusID.toString().equals(closeStatID.toString())) {
			ArrayList manFields = pcUtil.checkManFields("Problem", getProblemDO(problemID.toString()), request);//No I18N
			if (manFields.size() > 0) {
				StringBuilder builder = new StringBuilder();
				SDResourceBundle bnd = new SDResourceBundle(request);
				for (int cnt = 0; cnt < manFields.size(); cnt++) {
					if (cnt > 0) {
						builder.append(", ");//No I18N
					}
					if ("Tasks".equals((String) manFields.get(cnt))) {//No I18N
						builder.append("<br><br>. All the Tasks should be closed before closing the problem");//No I18N
					} else if ("WORKLOG".equals((String) manFields.get(cnt))) {
						builder.append(bnd.getString("sdp.admin.common.close.rule.worklognotadded"));
					} else {
						builder.append(manFields.get(cnt));
					}
				}
				request.setAttribute("PROBLEM_ERROR", builder.toString());//No I18N
				request.getSession().setAttribute("PROBLEM_ERROR", builder.toString());//No I18N
				Row prRow = problemDO.getRow("Problem");//No I18N
				// Setting the status back to Open is persisted by the update below before the CMDB
				// is told about the new problem.
				prRow.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));//No I18N
				problemDO.updateRow(prRow);
				problemDO = rUtil.update(problemDO);
				pcUtil.updateCMDB("problem", "CreateProblem", problemDO);
			}
		} else if(HdServiceDeskUtil.getInstance().getIsPending(statusID)) {	//No I18N
			pcUtil.updateCMDB("problem", "CreateProblem", problemDO);
		}

		return problemDO;
	}

	/**
	 * This function is for deleting list of problems
	 *
	 * @param probIds
	 *            The problem ids of the problems to be deleted
	 */
	public void deleteProblems(String[] probIds) throws Exception {
		Criteria crit = null;
		StringBuffer delBuf = new StringBuffer();
		delBuf.append("User " + HdServiceDeskUtil.getInstance().getLoginName() + " trying to delete Problem(s): \n");//No I18N
		Iterator woIdList = null;
		List problemIDsList = new ArrayList();
		List woRowList = new ArrayList();
		for (int i = 0; i < probIds.length; i++) {
			String probId = probIds[i];
			problemIDsList.add(new Long(probId));
			DataObject dataObject = getProblemDO(probId);
			if (dataObject.containsTable("Problem")) {//No I18N
				pcUtil.updateCMDB("problem","DeleteProblem",dataObject);//No I18N
			}
			delBuf.append(probId + ",");
			if (dataObject.containsTable("ProblemToIncidentMapping")) {
				Iterator mapRows = dataObject.getRows("ProblemToIncidentMapping");
				while (mapRows.hasNext()) {
					woRowList.add(mapRows.next());
				}
			}
			Criteria curr = new Criteria(Column.getColumn("Problem", "PROBLEMID"), new Long(probId), QueryConstants.EQUAL);//No I18N
			// The criteria for all ids are OR-ed so one delete call removes every selected
			// problem.
			if (crit == null) {
				crit = curr;
			} else {
				crit = crit.or(curr);
			}
		}
		if (!woRowList.isEmpty()) {
			woIdList = woRowList.iterator();
		}
		// This drops the trailing comma left by the id loop.
		delBuf.deleteCharAt(delBuf.length() - 1);
		// Attachment paths are gathered before the rows are deleted and removed from disk only
		// after the delete succeeds.
		List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("problem", problemIDsList, null);//No I18N
		ResourcesUtil.getInstance().delete(crit);
		AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
		if (woIdList != null) {
			WorkOrderUtil.getInstance().detachMappedIncidents(woIdList, "HASPROBLEM");
		}
		ServiceDeskUtil.getInstance().populateSystemLog("Problem", "", delBuf.toString(), "", 2, 3);
	}

	/**
	 * This function is for deleting a problem
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @return boolean value indicating the operation happened successfully or not
	 */
	public boolean deleteProblem(Long problemId) throws Exception {
		DataObject dataObject = getProblemDO(problemId.toString());
		StringBuffer delBuf = new StringBuffer();
		delBuf.append("User " + HdServiceDeskUtil.getInstance().getLoginName() + " trying to delete Problem : " + problemId);//No I18N
		Iterator woIdList = null;
		if (dataObject.containsTable("ProblemToIncidentMapping")) {
			woIdList = dataObject.getRows("ProblemToIncidentMapping");
		}
		// A problem id with no Problem row returns false without touching anything.
		if (dataObject.containsTable("Problem")) {
			pcUtil.updateCMDB("problem","DeleteProblem",dataObject);//No I18N
			List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("problem", problemId, null);//No I18N
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Problem", "PROBLEMID"), new Long(problemId.longValue()), QueryConstants.EQUAL));//No I18N
			AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
			if (woIdList != null) {
				WorkOrderUtil.getInstance().detachMappedIncidents(woIdList, "HASPROBLEM");
			}
			ServiceDeskUtil.getInstance().populateSystemLog("Problem", "", delBuf.toString(), "", 2, 3);
			return true;
		}
		return false;
	}

	/**
	 * This function is for associating a problem and a incidents
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @param incidents
	 *            Array of incidents to be associated to the problem
	 * @param userId
	 *            Id of the user
	 */
	public void associateIncidentsToProblem(String problemId, String[] incidents, Object userId) throws Exception {
        
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
         
		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();

		// An empty or null list of incidents returns before any history is written.
		if (incidents == null || incidents.length == 0) {
			return;
		}

		// One ATTACH history row covers the whole call. Each incident gets its own diff row
		// holding its id as the current value.
		Row historyRow = new Row("ProblemHistory");//No I18N
		historyRow.set("PROBLEMID", new Long(problemId));//No I18N
		historyRow.set("OPERATIONOWNERID", userId);//No I18N
		historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));//No I18N
		historyRow.set("OPERATION", "ATTACH");//No I18N

		mappingDO.addRow(historyRow);
		String idString = "";

		for (int count = 0; count < incidents.length; count++) {
			Row mappingRow = new Row("ProblemToIncidentMapping");//No I18N
			mappingRow.set("PROBLEMID", new Long(problemId));//No I18N
			mappingRow.set("WORKORDERID", new Long(incidents[count]));//No I18N
            long valueid = new Long(incidents[count]);
			mappingDO.addRow(mappingRow);
			// The HASPROBLEM flag is set on each work order as it is processed, before the mapping
			// rows are stored by the add below.
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", true, new Long(incidents[count]).longValue());//No I18N
			if ("".equals(idString)) {//No I18N
				idString = incidents[count];
			} else {
				idString = idString + "," + incidents[count];//No I18N
			}

			Row historyDiffRow = new Row("ProblemHistoryDiff");//No I18N
			historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));//No I18N
			historyDiffRow.set("COLUMNNAME", "Incident");//No I18N
			historyDiffRow.set("PREV_VALUE", "");//No I18N
			historyDiffRow.set("CURRENT_VALUE", incidents[count]);//No I18N

			mappingDO.addRow(historyDiffRow);
            String operationDetail = bnd.getString("sdp.notification.request.associateProblem",new Object[]{valueid, problemId});//No I18N
            QueueUtil.getInstance().checkAndSendQEditNotification(valueid, operationDetail);
		}
		ResourcesUtil.getInstance().add(mappingDO);
		if (NotificationUtil.getInstance().isNotificationEnabled("IncidentAssociated")) {//No I18N
			DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("IncidentAssociated");//No I18N
			Row notRow = notDO.getRow("NotificationContent");//No I18N
			DataObject problemDO = getProblemDO(problemId);
			String emailId = HdServiceDeskUtil.getInstance().getUserEMailID((Long) problemDO.getFirstValue("Problem", "OWNERID"));//No I18N
			if (emailId != null && (!emailId.equals(""))) {//No I18N
				String title = (String) notRow.get("SUBJECT");//No I18N
				String subject = (String) notRow.get("CONTENT");//No I18N
				// $IncidentsCount must be replaced before $Incidents. $Incidents is a prefix of
				// $IncidentsCount, so the other order would turn "$IncidentsCount" into
				// "101,102Count".
				title = title.replaceAll("\\$IncidentsCount", incidents.length + "");//No I18N
				title = title.replaceAll("\\$Incidents", idString);//No I18N
				title = NotificationUtil.getInstance().getReplacedString(title, problemDO, NotificationUtil.getInstance().getReplaceListForProblem());
				title = pcUtil.replaceLink(title, new Long(problemId), "Problem");
				subject = subject.replaceAll("\\$IncidentsCount", incidents.length + "");//No I18N
				subject = subject.replaceAll("\\$Incidents", idString);//No I18N
				subject = NotificationUtil.getInstance().getReplacedString(subject, problemDO, NotificationUtil.getInstance().getReplaceListForProblem());
				subject = pcUtil.replaceLink(subject, new Long(problemId), "Problem");
				pcUtil.sendNotification(new Long(problemId), emailId, title, subject, new Long(1), null, "PR_NOT_TECH", "Problem");

			}
		}
	}

	/**
	 * This function is for dis-associating a problem and a incidents
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @param incidents
	 *            Array of incidents to be dis-associated to the problem
	 * @param userId
	 *            Id of the user
	 */
	public void dissociateIncidentsFromProblem(String problemId, String[] incidents, Object userId) throws Exception {

        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
         
		if (incidents == null || incidents.length == 0) {
			return;
		}

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));//No I18N
		sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"));//No I18N
		sql.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));//No I18N

		sql.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), new Long(problemId), QueryConstants.EQUAL));//No I18N
		DataObject dataObject = LookUpUtil.getPersistence().get(sql);

		Row historyRow = pcUtil.createHistoryRow(new Long(problemId), (Long) userId, "DETACH", "Problem");//No I18N
		dataObject.addRow(historyRow);
		String idString = "";
		for (int count = 0; count < incidents.length; count++) {
			Row mappingRow = new Row("ProblemToIncidentMapping");//No I18N
			mappingRow.set("PROBLEMID", new Long(problemId));//No I18N
			mappingRow.set("WORKORDERID", new Long(incidents[count]));//No I18N
            long valueid = new Long(incidents[count]);
			// Each mapping is found by matching a row built with the same PROBLEMID and
			// WORKORDERID against the loaded mappings.
			Row reqRow = dataObject.getRow("ProblemToIncidentMapping", mappingRow);//No I18N

			dataObject.deleteRow(reqRow);
			// The detached incident id is written as the current value with an empty previous
			// value, the same form the attach history uses.
			dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Incident", "", incidents[count], "Problem"));//No I18N

			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROBLEM", false, new Long(incidents[count]).longValue());//No I18N
			if ("".equals(idString)) {//No I18N
				idString = incidents[count];
			} else {
				idString = idString + "," + incidents[count];//No I18N
			}
            String operationDetail = bnd.getString("sdp.notification.request.dissociateProblem",new Object[]{problemId,valueid});//No I18N
            QueueUtil.getInstance().checkAndSendQEditNotification(valueid, operationDetail);
		}

		ResourcesUtil.getInstance().update(dataObject);

		if (NotificationUtil.getInstance().isNotificationEnabled("IncidentDetached")) {//No I18N
			DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("IncidentDetached");//No I18N
			Row notRow = notDO.getRow("NotificationContent");//No I18N
			DataObject problemDO = getProblemDO(problemId);
			String emailId = HdServiceDeskUtil.getInstance().getUserEMailID((Long) problemDO.getFirstValue("Problem", "OWNERID"));//No I18N
			if (emailId != null && (!emailId.equals(""))) {//No I18N
				String title = (String) notRow.get("SUBJECT");//No I18N
				String subject = (String) notRow.get("CONTENT");//No I18N
				title = title.replaceAll("\\$IncidentsCount", incidents.length + "");//No I18N
				title = title.replaceAll("\\$Incidents", idString);//No I18N
				title = NotificationUtil.getInstance().getReplacedString(title, problemDO, NotificationUtil.getInstance().getReplaceListForProblem());
				title = pcUtil.replaceLink(title, new Long(problemId), "Problem");
				subject = subject.replaceAll("\\$IncidentsCount", incidents.length + "");//No I18N
				subject = subject.replaceAll("\\$Incidents", idString);//No I18N
				subject = NotificationUtil.getInstance().getReplacedString(subject, problemDO, NotificationUtil.getInstance().getReplaceListForProblem());
				subject = pcUtil.replaceLink(subject, new Long(problemId), "Problem");
				pcUtil.sendNotification(new Long(problemId), emailId, title, subject, new Long(1), null, "PR_NOT_TECH", "Problem");

			}
		}
	}

	/**
	 * This function returns the impact details of a problem
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @return DataObject containing the details
	 */
	public DataObject getImpactDetails(Long problemId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));//No I18N
		sql.addSelectColumn(Column.getColumn("Problem", "*"));//No I18N
		sql.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), problemId, QueryConstants.EQUAL));//No I18N
		return LookUpUtil.getPersistence().get(sql);
	}

	/**
	 * This function adds the impact details of a problem
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @param request
	 *            the HttpServletRequest containing the impact details
	 * @return DataObject containing the details
	 */
	public DataObject addImpactDetails(Long problemId, HttpServletRequest request) throws Exception {
		String probId = request.getParameter("PROBLEMID");//No I18N
		String description = request.getParameter("DESCRIPTION");//No I18N
		String impactId = request.getParameter("IMPACTID");//No I18N
		DataObject problemDO = getProblemDO(problemId.toString());
		Row problemRow = problemDO.getRow("Problem");//No I18N
		problemRow.set("IMPACTDETAILS", request.getParameter("DESCRIPTION"));//No I18N

		Row historyRow = pcUtil.createHistoryRow(new Long(problemId), HdServiceDeskUtil.getInstance().getUserId(), "ADD", "Problem");//No I18N
		problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Impact", "", description, "Problem"));//No I18N
		problemDO.addRow(historyRow);

		// "-1" means no impact was chosen, so IMPACTID is left unset and gets no diff.
		if (!(impactId.equals("-1"))) {//No I18N
			problemRow.set("IMPACTID", new Long(impactId));//No I18N
			problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "IMPACTID", "", impactId, "Problem"));//No I18N
		}

		problemDO.updateRow(problemRow);

		return ResourcesUtil.getInstance().update(problemDO);
	}

	/**
	 * This function updates the impact details of a problem
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @param request
	 *            the HttpServletRequest containing the impact details
	 * @return DataObject containing the details
	 */
	public DataObject updateImpactDetails(Long problemId, HttpServletRequest request) throws Exception {
		String probId = request.getParameter("PROBLEMID");//No I18N
		String description = request.getParameter("DESCRIPTION");//No I18N
		String impactId = request.getParameter("IMPACTID");//No I18N
		Long uid = HdServiceDeskUtil.getInstance().getUserId();
		DataObject problemDO = getProblemDO(problemId.toString());
		Row problemRow = problemDO.getRow("Problem");//No I18N
		String prevImpactId = "";//No I18N
		if (problemRow.get("IMPACTID") != null) {
			prevImpactId = problemRow.get("IMPACTID").toString();//No I18N
		}
		boolean modified = false;
		// "-1" clears IMPACTID. A diff for it is written only when the submitted id differs from
		// the stored one.
		if (!prevImpactId.equals(impactId)) {
			if (!(impactId.equals("-1"))) {//No I18N
				problemRow.set("IMPACTID", impactId);//No I18N
			} else {
				problemRow.set("IMPACTID", null);//No I18N
			}
			modified = true;
		}
		String prevValue = (String) problemRow.get("IMPACTDETAILS");//No I18N
		if (!prevValue.equals(description)) {
			problemRow.set("IMPACTDETAILS", description);//No I18N
			Row historyRow = pcUtil.createHistoryRow(new Long(problemId), uid, "UPDATE", "Problem");//No I18N

			problemDO.addRow(historyRow);
			problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Impact Description", prevValue, description, "Problem"));//No I18N

			if (modified) {
				problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "IMPACTID", prevImpactId, impactId, "Problem"));//No I18N
			}

		} else {
			if (modified) {
				Row historyRow = pcUtil.createHistoryRow(new Long(problemId), uid, "UPDATE", "Problem");//No I18N
				problemDO.addRow(historyRow);
				problemDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "IMPACTID", prevImpactId, impactId, "Problem"));//No I18N
			}
		}
		problemDO.updateRow(problemRow);
		return ResourcesUtil.getInstance().update(problemDO);
	}

	/**
	 * This function gets the details of the resolution tab
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @return DataObject containing the details
	 */
	public DataObject getResolutionDetails(Long problemId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProblemResolution"));//No I18N
		sql.addSelectColumn(Column.getColumn("ProblemResolution", "*"));//No I18N
		sql.setCriteria(new Criteria(Column.getColumn("ProblemResolution", "PROBLEMID"), problemId, QueryConstants.EQUAL));//No I18N
		return LookUpUtil.getPersistence().get(sql);
	}

	/**
	 * This function is for adding work around for a problem
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @param request
	 *            the HttpServletRequest containing the details
	 * @return DataObject containing the details
	 */
	public DataObject addWorkAround(Long problemId, HttpServletRequest request) throws Exception {
		String probId = request.getParameter("PROBLEMID");//No I18N
		String workAround = request.getParameter("WORKAROUND");//No I18N
		String isError = request.getParameter("KNOWNERROR");//No I18N

		DataObject workAroundDO = getResolutionDetails(problemId);
		Row rootRow = null;
		String prevRes = "None";
		String action = "ADD";

		if (workAroundDO.containsTable("ProblemResolution")) {
			rootRow = workAroundDO.getRow("ProblemResolution");//No I18N
			prevRes = (String) rootRow.get("WORKAROUND");
			if (prevRes == null) {
				prevRes = "None";
			}
			action = "UPDATE";
			rootRow.set("WORKAROUND", workAround);//No I18N
			// KNOWNERROR follows only the presence of the parameter, as with a checkbox. Its value
			// is ignored.
			if (isError != null) {
				rootRow.set("KNOWNERROR", new Boolean(true));//No I18N
			} else {
				rootRow.set("KNOWNERROR", new Boolean(false));//No I18N
			}
			workAroundDO.updateRow(rootRow);
		} else {
			rootRow = new Row("ProblemResolution");//No I18N
			rootRow.set("PROBLEMID", problemId);//No I18N
			rootRow.set("WORKAROUND", workAround);//No I18N
			if (isError != null) {
				rootRow.set("KNOWNERROR", new Boolean(true));//No I18N
			} else {
				rootRow.set("KNOWNERROR", new Boolean(false));//No I18N
			}
			workAroundDO.addRow(rootRow);
		}
		// History is written, and the DataObject persisted, only when the workaround text differs
		// from the previous one. A missing previous value compares as "None".
		if (!prevRes.equals(workAround)) {
			Row historyRow = pcUtil.createHistoryRow(new Long(problemId), HdServiceDeskUtil.getInstance().getUserId(), action, "Problem");//No I18N
			workAroundDO.addRow(historyRow);
			workAroundDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "WorkAround", prevRes, workAround, "Problem"));//No I18N
			ResourcesUtil.getInstance().update(workAroundDO);
		}
		return workAroundDO;
	}

	/**
	 * This function gets the Problem id of the problem associated to a incident
	 *
	 * @param incidentId
	 *            The incident id of the incident which is associated to the problem
	 * @return Problem id of the problem
	 */
	public Long getProblemIdForIncident(Long incidentId) throws Exception {
		// A work order for which checkTrash returns false yields null without querying the
		// mappings.
		if (WorkOrderUtil.getInstance().checkTrash(incidentId) == false) {
			return null;
		}
		Criteria crit = new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), incidentId, QueryConstants.EQUAL);//No I18N
		DataObject object = DataAccessUtil.getInstance().get("ProblemToIncidentMapping", crit);//No I18N
		if (!object.containsTable("ProblemToIncidentMapping")) {
			return null;
		}
		// Only the first mapped problem is returned.
		return (Long) object.getFirstValue("ProblemToIncidentMapping", "PROBLEMID");//No I18N
	}

	/**
	 * This function is for closing the problem
	 *
	 * @param problemId
	 *            The problem id of the problem which is to be closed
	 * @param request
	 *            the HttpServletRequest containing the current closed time
	 */
	public void closeProblem(Long problemId, HttpServletRequest request) throws Exception {
		DataObject dataObject = getProblemDO(problemId.toString());
		String status = "None";//No I18N
        Long oldClosedTime = (Long) dataObject.getFirstValue("Problem", "CLOSEDTIME");
		if (dataObject.getFirstValue("Problem", "STATUSID") != null) {//No I18N
			status = dataObject.getFirstValue("Problem", "STATUSID").toString();//No I18N
		}

		// Closing always records a Status diff from the previous status id, or "None" if there was
		// none.
		Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Closed");//No I18N
		dataObject.set("Problem", "STATUSID", new Long(statusId.longValue()));//No I18N
		dataObject.set("Problem", "UPDATEDTIME", new Long(System.currentTimeMillis()));//No I18N

		Row historyRow = pcUtil.createHistoryRow(problemId, HdServiceDeskUtil.getInstance().getUserId(), "CLOSE", "Problem");//No I18N
		dataObject.addRow(historyRow);
        Long currentClosedTime = System.currentTimeMillis();
		if (request.getParameter("CLOSEDTIME") != null) {//No I18N
			try {
				currentClosedTime = Long.parseLong(request.getParameter("CLOSEDTIME"));//No I18N
                // A submitted closed time equal to the stored one is treated as unchanged and
                // replaced with the current time. A value that does not parse also falls back to
                // the current time.
                if (currentClosedTime.equals(oldClosedTime)) {
                    currentClosedTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
				logger.log(Level.INFO, "Invalid closed time , so taking closing time as current time");//No I18N
			}
		}

		dataObject.set("Problem", "CLOSEDTIME", currentClosedTime.toString());//No I18N

		dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Status", status, statusId.toString(), "Problem"));//No I18N

		ResourcesUtil.getInstance().update(dataObject);
		pcUtil.updateCMDB("problem","CloseProblem", dataObject);//No I18N
		NotificationUtil nUtil = NotificationUtil.getInstance();
		if (nUtil.isNotificationEnabled("ProblemClosed")) {
			DataObject notDO = nUtil.getNotificationDetails("ProblemClosed");//No I18N
			Row notRow = notDO.getRow("NotificationContent");//No I18N
			Object escid = notRow.get("ESCALATETOID");//No I18N
			if (escid != null) {
				SelectQueryImpl sqlimpl = new SelectQueryImpl(Table.getTable("EscalateToN"));//No I18N
				sqlimpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));//No I18N
				Criteria escCrit = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escid, QueryConstants.EQUAL);//No I18N
				sqlimpl.setCriteria(escCrit);
				DataObject escDo = DataAccessUtil.getInstance().get(sqlimpl);//No I18N

				Iterator iter = escDo.getRows("EscalateToN");//No I18N
				String emailIds = "";//No I18N
				while (iter.hasNext()) {
					Row escRow = (Row) iter.next();
					Long ownerId = (Long) escRow.get("USERID");//No I18N
					String mailId = NotificationFactory.getInstance().getNotifyToAddress(ownerId, "E-Mail");//No I18N
					if (mailId != null && (!mailId.equals(""))) {//No I18N
						// Addresses are joined with a trailing comma, e.g. "a@x,b@x,".
						emailIds += mailId + ',';
					}
				}

				if (emailIds != null && (!emailIds.equals(""))) {//No I18N
					String title = (String) notRow.get("SUBJECT");//No I18N
					String subject = (String) notRow.get("CONTENT");//No I18N
					title = nUtil.getReplacedString(title, dataObject, nUtil.getReplaceListForProblem());
					title = pcUtil.replaceLink(title, problemId, "Problem");//No I18N
					subject = nUtil.getReplacedString(subject, dataObject, nUtil.getReplaceListForProblem());
					subject = pcUtil.replaceLink(subject, problemId, "Problem");//No I18N

					pcUtil.sendNotification(problemId, emailIds, title, subject, new Long(1), null, "PR_NOT_TECH", "Problem", "E-Mail");
				}
			}
		}

	}

	/**
	 * This function gets the details of a problem required to fill the defaults
	 * in add problem page. This function is for adding a problem directly from
	 * the Incident page, it takes the workOrderId of the request
	 *
	 * @param workOrderId
	 *            The work order id of the incident
	 * @return HashMap containing the details
	 */
	public HashMap getDetailsForNewProblem(Long workOrderId) throws Exception {
		HashMap details = new HashMap();

		if (workOrderId != null) {

			/* Getting all the required details of the request */

			DataObject requestDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(workOrderId);

			// -1 is the no-selection default for each id. It is replaced only when the source
			// request has a value.
			details.put("CATEGORYID", new Long("-1"));//No I18N
			if (requestDO.getFirstValue("WorkOrderStates", "CATEGORYID") != null) {//No I18N
				details.put("CATEGORYID", (Long) requestDO.getFirstValue("WorkOrderStates", "CATEGORYID"));//No I18N
			}

			details.put("SUBCATEGORYID", new Long("-1")); //No I18N
			if (requestDO.getFirstValue("WorkOrderStates", "SUBCATEGORYID") != null) {
				details.put("SUBCATEGORYID", (Long) requestDO.getFirstValue("WorkOrderStates", "SUBCATEGORYID"));//No I18N
			}

			details.put("ITEMID", new Long("-1"));//No I18N
			if (requestDO.getFirstValue("WorkOrderStates", "ITEMID") != null) {//No I18N
				details.put("ITEMID", (Long) requestDO.getFirstValue("WorkOrderStates", "ITEMID"));//No I18N
			}

			details.put("TITLE", "");
			if (requestDO.getFirstValue("WorkOrder", "TITLE") != null) {//No I18N
				details.put("TITLE", requestDO.getFirstValue("WorkOrder", "TITLE").toString());//No I18N
			}
			details.put("FULL_DESCRIPTION", "");
			if (requestDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION") != null) {//No I18N
				details.put("FULL_DESCRIPTION", requestDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION").toString());//No I18N
			}

			details.put("PRIORITYID", new Long("-1"));//No I18N
			if (requestDO.getFirstValue("WorkOrderStates", "PRIORITYID") != null) {//No I18N
				details.put("PRIORITYID", (Long) requestDO.getFirstValue("WorkOrderStates", "PRIORITYID"));//No I18N
			}

			details.put("URGENCYID", new Long("-1"));//No I18N
			if (requestDO.getFirstValue("WorkOrderStates", "URGENCYID") != null) {//No I18N
				details.put("URGENCYID", (Long) requestDO.getFirstValue("WorkOrderStates", "URGENCYID"));//No I18N
			}
			details.put("IMPACTID", new Long("-1"));//No I18N
			if (requestDO.getFirstValue("WorkOrderStates", "IMPACTID") != null) {//No I18N
				details.put("IMPACTID", (Long) requestDO.getFirstValue("WorkOrderStates", "IMPACTID"));//No I18N
			}
			details.put("SITEID", new Long("-1"));//No I18N
			if (requestDO.getFirstValue("WorkOrder", "SITEID") != null) {//No I18N
				details.put("SITEID", (Long) requestDO.getFirstValue("WorkOrder", "SITEID"));//No I18N
			}

			details.put("SERVICEID", new HashMap());//No I18N
			if (requestDO.getFirstValue("WorkOrder", "SERVICEID") != null) {//No I18N
				HashMap serviceId = new HashMap();
				Hashtable serMap = SDUtil.serviceDefinition(null, true);
				serviceId.put((Long) requestDO.getFirstValue("WorkOrder", "SERVICEID"), serMap.get((Long) requestDO.getFirstValue("WorkOrder", "SERVICEID")));//No I18N
				details.put("SERVICEID", serviceId);
			}
			details.put("ASSETID", new HashMap());//No I18N
			if (requestDO.getFirstValue("WorkOrder", "CIID") != null) {//No I18N
				HashMap<Long, String> assetList = WorkOrderToCIUtil.getInstance().getResourceIDForAssociatedCIsAsHashMap(workOrderId, "problem");
				details.put("ASSETID", assetList);
			}
		} else {

			/* Defaults values */

			details.put("CATEGORYID", new Long("-1"));//No I18N
			details.put("SUBCATEGORYID", new Long("-1"));//No I18N
			details.put("ITEMID", new Long("-1"));//No I18N
			details.put("TITLE", "");//No I18N
			details.put("FULL_DESCRIPTION", "");//No I18N
			details.put("PRIORITYID", new Long("-1"));//No I18N
			details.put("IMPACTID", new Long("-1"));//No I18N
			details.put("URGENCYID", new Long("-1"));//No I18N
			details.put("SITEID", new Long("-1"));//No I18N
			details.put("SERVICEID", new HashMap());//No I18N
			details.put("ASSETID", new HashMap());//No I18N
		}

		// A new problem always starts Open with no owner, whatever the source request holds.
		details.put("OWNERID", new Long("-1"));//No I18N

		Long statusId = HdServiceDeskUtil.getInstance().getStatusID("Open");//No I18N
		details.put("STATUSID", statusId);//No I18N

		details.put("REPORTEDTIME", "");//No I18N
		details.put("DUEBYTIME", "");//No I18N
		details.put("CLOSEDTIME", "");//No I18N
		details.put("KNOWNERROR", "");//No I18N

		return details;
	}

	/**
	 * This function gives the details of the table containing all the required details of the Resolution Tab
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @param columnName
	 *            The name of the column which is changed, actually column in 'ProblemResolution' table
	 * @param request
	 *            the HttpServletRequest containing the required details
	 *
	 * @return DataObject containing the newly added/modified details if nothing is modified, it will return the previous details
	 */
	public DataObject add(Long problemId, String columnName, HttpServletRequest request) throws Exception {
		String columnValue = request.getParameter(columnName);
		DataObject resolutionDO = getResolutionDetails(problemId);
		Row resRow = resolutionDO.getRow("ProblemResolution");//No I18N
		String prevRes = "None";
		String action = "ADD";

		/* If row is already present, it will modify it if not create a new row */

		if (resRow != null) {
			// An existing ProblemResolution row is updated; otherwise a new one is created.
			// History is recorded even when the value is unchanged.
			resRow = resolutionDO.getRow("ProblemResolution");//No I18N
			prevRes = (String) resRow.get(columnName);
			action = "UPDATE";
			resRow.set(columnName, columnValue);
			resolutionDO.updateRow(resRow);
		} else {
			resRow = new Row("ProblemResolution");//No I18N
			resRow.set("PROBLEMID", problemId);//No I18N
			resRow.set(columnName, columnValue);
			resolutionDO.addRow(resRow);
		}

		/* Adding to history table */

		Row historyRow = pcUtil.createHistoryRow(new Long(problemId), HdServiceDeskUtil.getInstance().getUserId(), action, "Problem");//No I18N
		resolutionDO.addRow(historyRow);
		resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), columnName, prevRes, columnValue, "Problem"));//No I18N

		return ResourcesUtil.getInstance().update(resolutionDO);
	}

	/**
	 * This function checks if the user is there in the aaauser table if it is
	 * not there, new user will be added
	 *
	 * @param userID
	 *            The user id of the user
	 * @param userName
	 *            The username of the user
	 * @param siteIdStr
	 *            The site id
	 * @return UserId of the originator
	 */
	private String checkForUser(Long userID, String userName, String siteIdStr) {
		String userIDStr = null;
		try {
			// Under MSP licensing, siteIdStr must parse as a long, or the lookup fails and null is
			// returned.
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				userIDStr = WorkOrderUtil.getInstance().checkForUser(userID, userName, new Long(siteIdStr));//Site based Scenario
			} else {
				String name = HdServiceDeskUtil.getInstance().getUserName(userID);
				// Outside MSP licensing, the id is trusted only when it belongs to a user with
				// exactly the given name. Otherwise the name is looked up, and a new user is added
				// if none exists.
				if (name != null && name.equals(userName)) {
					userIDStr = userID.toString();
				} else {
					Long id = HdServiceDeskUtil.getInstance().getUserID(userName);
					if (id == null) {
						userIDStr = (HdServiceDeskUtil.getInstance().addNewUser(userName)).toString();
					} else {
						userIDStr = id.toString();
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while checkForUser ", e);//No I18N
		}
		return userIDStr;
	}

	/**
	 * To get the Data Object that contains the updated details of the problem
	 *
	 * @param problemId
	 *            The problem id of the problem
	 * @param request
	 *            the HttpServletRequest containing the required details
	 * @return DataObject containing the edited details if nothing is modified, it will return the previous details
	 */
	public DataObject addValueFor(Long problemId, HttpServletRequest request, String type) throws Exception {
		String probID = request.getParameter("PROBLEMID");//No I18N
		String value = request.getParameter(type);
		DataObject resolutionDO = getResolutionDetails(problemId);
		Row resRow = resolutionDO.getRow("ProblemResolution");//No I18N

		Long userId = HdServiceDeskUtil.getInstance().getUserId();

		Row problemRow = new Row("Problem");//No I18N
		String prevRes = "None";
		String action = "ADD";

		// ADD is recorded only when the column was empty. type names a ProblemResolution column
		// that must have matching _ON and _BY columns, e.g. RESOLUTION, RESOLUTION_ON and
		// RESOLUTION_BY.
		if (resRow.get(type) != null) {
			prevRes = (String) resRow.get(type);
			action = "UPDATE";
		}

		// Image URLs are rewritten before the description is normalised, and the stored value is
		// what goes into the history.
		value = ServiceDeskUtil.getInstance().updateImageURLInData(value, problemId, request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), type, request.getRealPath("/"));
		value = pcUtil.getModifiedDescription(value);

		resRow.set(type, value);
		resRow.set(type + "_ON", new Long(System.currentTimeMillis()));//No I18N
		resRow.set(type + "_BY", userId);//No I18N

		resolutionDO.updateRow(resRow);

		Row historyRow = pcUtil.createHistoryRow(new Long(problemId), userId, action, "Problem");//No I18N
		resolutionDO.addRow(historyRow);
		resolutionDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), type, prevRes, value, "Problem"));//No I18N

		// UPDATEDTIME is set with a direct update because the Problem row is not part of
		// resolutionDO.
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("Problem");//No I18N
		updateQuery.setUpdateColumn("UPDATEDTIME", System.currentTimeMillis());//No I18N
		updateQuery.setCriteria(new Criteria(Column.getColumn("Problem", "PROBLEMID"), probID, QueryConstants.EQUAL));//No I18N
		DataAccessUtil.getInstance().update(updateQuery);

		return ResourcesUtil.getInstance().update(resolutionDO);
	}

	/**
	 * This function syncs the services of the problem in the given DataObject with
	 * the submitted values and adds the changes to the history.
	 *
	 * @param dataObject
	 *            DataObject containing the problem details
	 * @param values
	 *            The submitted service ids
	 * @param problemId
	 *            The problem id of the problem
	 * @param request
	 *            the HttpServletRequest containing the service details
	 */
	public void updateServiceDetails(DataObject dataObject, String[] values, Long problemId, HttpServletRequest request) throws Exception {

		Row historyRow = (Row) dataObject.getRow("ProblemHistory");
		if (historyRow == null) {
			historyRow = pcUtil.createHistoryRow(problemId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Problem");//No I18N
			dataObject.addRow(historyRow);
		}

		Object hisId = historyRow.get("HISTORYID");//No I18N
		Iterator serIter = dataObject.getRows("ProblemToService");//No I18N
		HashMap list = new HashMap();
		while (serIter.hasNext()) {
			Row serRow = (Row) serIter.next();
			list.put(serRow.get("SERVICEID").toString(), serRow);//No I18N
		}
		if (values != null) {
			for (int si = 0; si < values.length; si++) {
				// The map is keyed by the string form of SERVICEID, to match the submitted
				// strings. Example: stored {1,2}, submitted {2,3} adds 3, deletes 1 and keeps 2. A
				// null values array removes every service.
				if (list.containsKey(values[si])) {
					list.remove(values[si]);
				} else {
					Row serRow = new Row("ProblemToService");//No I18N
					serRow.set("PROBLEMID", problemId);//No I18N
					serRow.set("SERVICEID", new Long(values[si]));//No I18N
					dataObject.addRow(serRow);

					// add to history diff
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, "SERVICEID", "", values[si], "Problem"));//No I18N
				}
			}
		}

		Iterator toBeRemoved = list.keySet().iterator();
		while (toBeRemoved.hasNext()) {
			String key = (String) toBeRemoved.next();
			dataObject.deleteRow((Row) list.get(key));
			// add to history diff
			dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, "SERVICEID", key, "", "Problem"));//No I18N

		}
	}

	/**
	 * This function syncs the assets of the problem in the given DataObject with
	 * the submitted values and adds the changes to the history. Assets of other
	 * sites are added back.
	 *
	 * @param dataObject
	 *            DataObject containing the problem details
	 * @param values
	 *            The submitted asset ids
	 * @param problemId
	 *            The problem id of the problem
	 * @param request
	 *            the HttpServletRequest containing the asset details
	 */
	public void updateAssetDetails(DataObject dataObject, String[] values, Long problemId, HttpServletRequest request) throws Exception {
		logger.log(Level.FINE, "in updateAssetDetails");//No I18N

		Row historyRow = (Row) dataObject.getRow("ProblemHistory");
		if (historyRow == null) {
			historyRow = pcUtil.createHistoryRow(problemId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE", "Problem");//No I18N
			dataObject.addRow(historyRow);
		}

		Object hisId = historyRow.get("HISTORYID");//No I18N
		Iterator serIter = dataObject.getRows("ProblemToAsset");//No I18N
		HashMap list = new HashMap();
		while (serIter.hasNext()) {
			Row serRow = (Row) serIter.next();
			list.put(serRow.get("ASSETID").toString(), serRow);//No I18N
		}
		if (values != null) {
			for (int si = 0; si < values.length; si++) {
				// This uses the same sync as the services: submitted ids already stored are kept,
				// new ones are added with a diff, and the rest are deleted with a diff.
				if (list.containsKey(values[si])) {
					list.remove(values[si]);
				} else {
					Row assetRow = new Row("ProblemToAsset");//No I18N
					assetRow.set("PROBLEMID", problemId);//No I18N
					assetRow.set("ASSETID", new Long(values[si]));//No I18N
					dataObject.addRow(assetRow);

					// add to history diff
					dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, "ASSETID", "", values[si], "Problem"));//No I18N
				}
			}
		}

		Iterator toBeRemoved = list.keySet().iterator();
		while (toBeRemoved.hasNext()) {
			String key = (String) toBeRemoved.next();
			dataObject.deleteRow((Row) list.get(key));
			dataObject.addRow(pcUtil.createHistoryDiffRow(hisId, "ASSETID", key, "", "Problem"));//No I18N

		}

		// getProblemDO strips assets outside the technician's sites, so the sync above never sees
		// them and would treat them as removed. They are added back here so an edit keeps
		// associations the editor cannot see.
		Vector otherSiteAssets = getSiteAssetsForTech(new Long(problemId), "NOT_IN");
		if (otherSiteAssets != null && otherSiteAssets.size() > 0) {
			for (int i = 0; i < otherSiteAssets.size(); i++) {
				Row assetRow = new Row("ProblemToAsset");//No I18N
				assetRow.set("PROBLEMID", problemId);//No I18N
				assetRow.set("ASSETID", otherSiteAssets.get(i));//No I18N
				dataObject.addRow(assetRow);
			}
		}
	}

	/**
	 * This function gets the solution or workaround details of the problem
	 *
	 * @param type
	 *            "WorkAround" for the workaround, otherwise the solution
	 * @param problemID
	 *            The problem id of the problem
	 * @return Hashmap containing all the details
	 */
	public HashMap getSolDetails(String type, Long problemID) throws Exception {
		String tabName = "SolutionToResolution";//No I18N
		String solID = null;
		String solDesc = "";//No I18N
		String solTime = "";//No I18N
		String solBy = "";//No I18N
		String solUpBy = "";//No I18N
		HashMap solDetails = new HashMap();

		if (type != null) {
			if ("WorkAround".equals(type)) {//No I18N
				tabName = "SolutionToWorkAround";//No I18N
			}
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tabName));
		sql.addJoin(new Join(tabName, "Solution", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" }, Join.LEFT_JOIN));//No I18N
		sql.addJoin(new Join("Solution", "SolutionInfo", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" }, Join.LEFT_JOIN));//No I18N
		sql.addSelectColumn(Column.getColumn("Solution", "*"));//No I18N
		sql.addSelectColumn(Column.getColumn("SolutionInfo", "*"));//No I18N

		Criteria problemIDCriteria = new Criteria(Column.getColumn(tabName, "PROBLEMID"), problemID, QueryConstants.EQUAL);//No I18N

		sql.setCriteria(problemIDCriteria);
		DataObject solObj = DataAccessUtil.getInstance().get(sql);

		// When no solution is linked, only an empty DESCRIPTION is returned. The other keys are
		// absent.
		if (solObj.containsTable("Solution") && (solObj.getFirstValue("Solution", "SOLUTIONID") != null)) {//No I18N
			solDesc = solObj.getFirstValue("Solution", "DESCRIPTION").toString();//No I18N
			solID = solObj.getFirstValue("Solution", "SOLUTIONID").toString();//No I18N
			solTime = solObj.getFirstValue("SolutionInfo", "CREATEDTIME").toString();//No I18N
			solBy = solObj.getFirstValue("SolutionInfo", "CREATEDBY").toString();//No I18N
			if (solObj.containsTable("SolutionInfo")) {
				solUpBy = solObj.getFirstValue("SolutionInfo", "LASTUPDATEDBY").toString();//No I18N
				solDetails.put("UpdatedBy", SDUtil.getUserName(new Long(solUpBy), "Not Defined"));//No I18N
			}

			solDetails.put("SOLUTIONID", solID);//No I18N
			solDetails.put("DESCRIPTION", solDesc);//No I18N
			solDetails.put("CreatedBy", SDUtil.getUserName(new Long(solBy), "Not Defined"));//No I18N
			solDetails.put("CreatedTime", solTime);//No I18N
			// The log copy holds raw user ids in place of the resolved names.
			HashMap solDetailsForLog = new HashMap(solDetails);			
			solDetailsForLog.put("UpdatedBy", solUpBy);//No I18N
			solDetailsForLog.put("CreatedBy", solBy);//No I18N
			logger.log(Level.INFO, "iam inside."+solDetailsForLog);		
			Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Solutions", new Long(solID));
			solDetails.put("ATTACH", attDetails);//No I18N
			return solDetails;

		} else {
			solDetails.put("DESCRIPTION", "");//No I18N
			return solDetails;
		}
	}

	/**
	 * This function return the count of the problems assigned to the particular
	 * user which have the status id 1
	 *
	 * @param userId
	 *            The user id of the user
	 * @return Integer containing the counts
	 */
	public Integer getMyOpenProblemsCount(Long userId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Problem"));//No I18N
		Column col = Column.getColumn("Problem", "PROBLEMID");//No I18N
		sql.addSelectColumn(col.count());

		// Counts problems owned by the user whose STATUSID is exactly 1.
		Criteria stCrit = new Criteria(Column.getColumn("Problem", "STATUSID"), new Long(1), QueryConstants.EQUAL);//No I18N
		Criteria userCrit = new Criteria(Column.getColumn("Problem", "OWNERID"), userId, QueryConstants.EQUAL);//No I18N
		sql.setCriteria(stCrit.and(userCrit));

		CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sql);
		return (Integer) impl.getValueAt(0, 0);
	}

	/**
	 * To get the problem details for associated requests
	 *
	 * @param probID
	 *            The problem ID of the problem
	 * @return The DataObject containing all the problem details
	 */
	public DataObject getProblemIncidentDO(String probID) throws Exception {

		SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ProblemToIncidentMapping"));//No I18N
		sql1.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));//No I18N
		sql1.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));//No I18N
		sql1.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));//No I18N

		sql1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));//No I18N

		sql1.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));//No I18N
		
		sql1.addSelectColumn(Column.getColumn("REQAUC", "USER_ID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("REQAUC", "CONTACTINFO_ID"));//No I18N
		
		sql1.addSelectColumn(Column.getColumn("REQACI", "CONTACTINFO_ID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("REQACI", "EMAILID"));//No I18N
		
		sql1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));//No I18N
		
		sql1.addSelectColumn(Column.getColumn("AU", "USER_ID"));//No I18N
		sql1.addSelectColumn(Column.getColumn("AU", "FIRST_NAME"));//No I18N

		Join woJoin = new Join("ProblemToIncidentMapping", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN);//No I18N
		Join wosJoin = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.INNER_JOIN);//No I18N

		Join ownerAUCIJoin = new Join("WorkOrderStates", "AaaUserContactInfo", new String[] { "OWNERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);//No I18N
		Join ownerACIJoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN);//No I18N
		
		Join reqAUCIJoin = new Join("WorkOrder", "AaaUserContactInfo", new String[] {"REQUESTERID"},new String[] {"USER_ID"}, "WorkOrder", "REQAUC", Join.LEFT_JOIN);// No I18N
		Join reqACIJoin = new Join("AaaUserContactInfo", "AaaContactInfo",new String[] {"CONTACTINFO_ID"},new String[] {"CONTACTINFO_ID"}, "REQAUC", "REQACI", Join.LEFT_JOIN);// No I18N
		
		Join userJoin = new Join("AaaUserContactInfo","AaaUser",new String[] {"USER_ID"},new String[] {"USER_ID"}, Join.LEFT_JOIN);// No I18N
		Join userJoin1 =new Join("AaaUserContactInfo", "AaaUser",new String[] {"USER_ID"},new String[] {"USER_ID"}, "REQAUC", "AU", Join.LEFT_JOIN);// No I18N

		sql1.addJoin(woJoin);
		sql1.addJoin(wosJoin);
		sql1.addJoin(ownerAUCIJoin);
		sql1.addJoin(ownerACIJoin);
		sql1.addJoin(reqAUCIJoin);
		sql1.addJoin(reqACIJoin);
		sql1.addJoin(userJoin);
		sql1.addJoin(userJoin1);

		// Only parent work orders are returned. Owner and requester contacts are joined
		// separately; the requester's go through the aliases REQAUC, REQACI and AU.
		sql1.setCriteria(new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), new Long(probID), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), QueryConstants.EQUAL)));//No I18N

		DataObject dataObject = LookUpUtil.getPersistence().get(sql1);
		return dataObject;
	}

	/**
	 * This function will return the hashmap containing notification to user and details Will be used for problem module only.
	 *
	 * @param notifyType
	 *            Notification Type
	 * @param probID
	 *            The problem id of the problem
	 * @return HashMap containing notification details
	 */
	public HashMap getProbNotification(String notifyType, String probID) throws Exception {

		String sendTo = ""; // --To list--//No I18N

		HashMap probNotifyHM = new HashMap();
        
		DataObject dataObject = getProblemIncidentDO(probID);
		ArrayList list = new ArrayList();
		Iterator iter = dataObject.getRows("AaaUserContactInfo");

		if (("PR_NOT_TECH".equals(notifyType)) || "PR_NOT_GNRL_TECH".equals(notifyType)) {//No I18N
			StringBuffer techIds = new StringBuffer();
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long userId = (Long) row.get("USER_ID");
				// To get contact info id of a user from usercontact table

				Row contact = new Row("AaaContactInfo");//No I18N
				contact.set("CONTACTINFO_ID", row.get("CONTACTINFO_ID"));//No I18N
				Row reqRow = dataObject.getRow("AaaContactInfo", contact);//No I18N
				String email = (String) reqRow.get("EMAILID");//No I18N
				// Null and duplicate addresses are skipped, and the trailing comma is trimmed
				// below, e.g. "a@x,b@x".
				if ((email != null) && (!list.contains(email))) {
					techIds.append(email + ",");//No I18N
					list.add(email);
				}
			}
			sendTo = techIds.toString();
			if (sendTo.endsWith(",")) {//No I18N
				int n = sendTo.length();
				sendTo = sendTo.substring(0, n - 1);
			}
		}

		if (("PR_NOT_REQ".equals(notifyType)) || "PR_NOT_GNRL_REQ".equals(notifyType)) {//No I18N
			StringBuffer reqIds = new StringBuffer();
			// The REQ variants read the requester aliases REQAUC and REQACI, not the owner's
			// contact rows. The list is shared with the TECH branch, so an address appears at most
			// once.
			iter = dataObject.getRows("REQAUC");//No I18N
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				Long userId = (Long) row.get("USER_ID");
				// To get contact info id of a user from usercontact table

				Row contact = new Row("AaaContactInfo", "REQACI");//No I18N
				contact.set("CONTACTINFO_ID", row.get("CONTACTINFO_ID"));//No I18N
				Row reqRow = dataObject.getRow("REQACI", contact);//No I18N
				String email = (String) reqRow.get("EMAILID");//No I18N
				if ((email != null) && (!list.contains(email))) {
					reqIds.append(email + ",");//No I18N
					list.add(email);
				}
			}
			sendTo = reqIds.toString();
			if (sendTo.endsWith(",")) {//No I18N
				int n = sendTo.length();
				sendTo = sendTo.substring(0, n - 1);

			}
		}

		probNotifyHM.put("TO", sendTo);//No I18N

		DataObject problemDO = getProblemDO(probID);

		// The GNRL variants are folded into PR_NOT_GNRL only after the recipients are chosen.
		// Recipient selection above depends on the original REQ or TECH suffix.
		if ("PR_NOT_GNRL_REQ".equals(notifyType) || "PR_NOT_GNRL_TECH".equals(notifyType)) {//No I18N
			notifyType = "PR_NOT_GNRL";//No I18N
		}

		if ("PR_NOT_REQ".equals(notifyType) || "PR_NOT_TECH".equals(notifyType) || "PR_NOT_GNRL".equals(notifyType)) {//No I18N

			NotificationUtil nUtil = NotificationUtil.getInstance();
			DataObject notDO = nUtil.getNotificationDetails(notifyType);
			Row notRow = notDO.getRow("NotificationContent");//No I18N
			String title = (String) notRow.get("SUBJECT");//No I18N
			String subject = (String) notRow.get("CONTENT");//No I18N

			title = nUtil.getReplacedString(title, problemDO, nUtil.getReplaceListForProblem());
			title = ProblemAndChangeUtil.getInstance().replaceLink(title, new Long(probID), "Problem");
			subject = nUtil.getReplacedString(subject, problemDO, nUtil.getReplaceListForProblem());
			subject = ProblemAndChangeUtil.getInstance().replaceLink(subject, new Long(probID), "Problem");

			probNotifyHM.put("SUBJECT", title);//No I18N
			probNotifyHM.put("CONTENT", subject);//No I18N

		} else {
			probNotifyHM.put("SUBJECT", "");//No I18N
			probNotifyHM.put("CONTENT", "");//No I18N
		}

		return probNotifyHM;
	}// end of getProbNotification()

	/**
	 * This function will send mail to the associates of the problem
	 *
	 * @param notifyType
	 *            Notification Type
	 * @param probID
	 *            The problem id of the problem
	 */
	public void notifyProbAssociates(String notifyType, String probID) throws Exception {

		HashMap notifyAssociates = getProbNotification(notifyType, probID);

		String sendTo = (String) notifyAssociates.get("TO");
		String subject = (String) notifyAssociates.get("SUBJECT");
		String content = (String) notifyAssociates.get("CONTENT");
		String ccAddress = null;
		// Sending is skipped when no address was collected or the address is the string "null".
		if (!"".equals(sendTo) && !("null".equals(sendTo))) {
			pcUtil.sendNotification(new Long(probID), sendTo, subject, content, new Long(1), null, notifyType, "Problem", "E-Mail");
		} else {
			System.out.println("There is no MailId's");
		}
	}// end of notifyProbAssociates()

	/**
	 * This function is for adding a problem solution & workaround
	 *
	 * @param probID
	 *            Problem id of the problem
	 * @param request
	 *            HttpServletRequest containing the details
	 */

	public void addProblemSolution(String probID, HttpServletRequest request) throws Exception {
		DataObject problemDO = getProblemDO(probID);
		SDRequestWrapper requestWrapper = new SDRequestWrapper(request);
		request.setAttribute("From", "Problem");//No I18N
		SDResourceBundle bnd = new SDResourceBundle(request);
		String solution = "";
		String workAround = "";
		Row solutionRow = null;
		Row workaroundRow = null;
		Long workaroundID = null;
		Long solutionID = null;
		if (problemDO.containsTable("Solution")) {//No I18N
			solutionRow = problemDO.getRow("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONTYPE"), "Solution", QueryConstants.EQUAL));//No I18N
			if (solutionRow != null) {
				solution = (String) solutionRow.get("DESCRIPTION");//No I18N
			}
			workaroundRow = problemDO.getRow("WorkAround", new Criteria(Column.getColumn("WorkAround", "SOLUTIONTYPE"), "WorkAround", QueryConstants.EQUAL));//No I18N

			if (workaroundRow != null) {
				workAround = (String) workaroundRow.get("DESCRIPTION");//No I18N
			}

		}

		DataObject probInciDO = getProblemIncidentDO(probID);

		if (probInciDO.containsTable("ProblemToIncidentMapping")) {
			// This only runs when the problem has mapped incidents and at least one of the
			// solution and workaround texts is non-empty.
			if (!"".equals(solution) || !"".equals(workAround)) {

				Iterator itr = probInciDO.getRows("ProblemToIncidentMapping");

				while (itr.hasNext()) {
					Row servRow = (Row) itr.next();
					Long woID = (Long) servRow.get("WORKORDERID");

					Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);//No I18N
					DataObject woDO = ResourcesUtil.getInstance().getForPersonality("WorkOrder", c);//No I18N
					if (woDO.containsTable("RequestResolution")) {
						Row woRow = woDO.getRow("RequestResolution");
						String woResolution = (String) woRow.get("RESOLUTION");//No I18N

						// The workaround and then the solution are appended to the request's
						// existing resolution, each after two line breaks. A request with no
						// RequestResolution starts from an empty text.
						if (!"".equals(workAround)) {
							woResolution += "<br><br>" + bnd.getString("sdp.problem.problem") + " " + bnd.getString("sdp.problem.workaround") + " :" + workAround;//No I18N
						}
						if (!"".equals(solution)) {
							woResolution += "<br><br>" + bnd.getString("sdp.problem.problem") + " " + bnd.getString("sdp.problem.solution") + " :  " + solution;//No I18N
						}
						WorkOrderUtil.getInstance().enterResolution(woID, woResolution, ServiceDeskUtil.getInstance().getSystemUser());

					} else if (!"".equals(solution) || !"".equals(workAround)) {
						DataObject clone = ResourcesUtil.getInstance().constructDataObject();
						String woResolution = "";
						if (!"".equals(workAround)) {
							woResolution += "<br><br>" + bnd.getString("sdp.problem.problem") + " " + bnd.getString("sdp.problem.workaround") + " :" + workAround;//No I18N
						}
						if (!"".equals(solution)) {
							woResolution += "<br><br>" + bnd.getString("sdp.problem.problem") + " " + bnd.getString("sdp.problem.solution") + " :  " + solution;//No I18N
						}
						WorkOrderUtil.getInstance().enterResolution(woID, woResolution, ServiceDeskUtil.getInstance().getSystemUser());
					}

					// The same form is reused: the workaround is associated first, then the
					// solution, each as "applied" to this request.
					SolutionAssociationForm assocForm = new SolutionAssociationForm();
					assocForm.setRequestID(woID);
					assocForm.setAssociationType("applied");//No I18N
					if (workaroundRow != null) {
						workaroundID = (Long) workaroundRow.get("SOLUTIONID");//No I18N
						assocForm.setSolutionID(workaroundID);
						SolutionAssociationUtil.getInstance().associateSolutionToRequest(requestWrapper, assocForm);

					}
					if (solutionRow != null) {
						solutionID = (Long) solutionRow.get("SOLUTIONID");//No I18N
						assocForm.setSolutionID(solutionID);
						SolutionAssociationUtil.getInstance().associateSolutionToRequest(requestWrapper, assocForm);
					}
					// Attachments are copied from both the solution and the workaround to the
					// request resolution. An id stays null when its row is missing.
					HdAttachmentUtil hdAttachObj = HdAttachmentUtil.getInstance();
					hdAttachObj.copyAttachments(solutionID, woID, "Solutions", "WOResolution", null);
					hdAttachObj.copyAttachments(workaroundID, woID, "Solutions", "WOResolution", null);
				}
			}
		}

	}// end of addProblemSolution()

	/**
	 * This function closes the mapped Incidents which can be closed and returns
	 * the missing mandatory fields of the others. Will be used for problem module only.
	 *
	 * @param probID
	 *            Problem ID
	 * @return HashMap containing incidents which could not be closed
	 */
	public HashMap probIncidentClose(String probID, HttpServletRequest request) throws Exception {

		HashMap woCloseManHM = new HashMap();
		SDResourceBundle bnd = new SDResourceBundle(request);
		DataObject probInciDO = getProblemIncidentDO(probID);

		if (probInciDO.containsTable("ProblemToIncidentMapping")) {
			Iterator itr = probInciDO.getRows("ProblemToIncidentMapping");

			while (itr.hasNext()) {
				Row servRow = (Row) itr.next();
				Long woID = (Long) servRow.get("WORKORDERID");
				ArrayList woCloseManFields = new ArrayList();
				String fldName = "";
				Boolean woClosability = WorkOrderUtil.getInstance().checkClosability(woID.toString(), woCloseManFields);
				// check if WO is closable, then close it.
				// else send it

				System.out.println("woClosability--" + woClosability + " woID=" + woID);
				System.out.println("woCloseManFields--" + woCloseManFields);
				// Closable work orders are closed as the system user. For the rest, the missing
				// field keys are turned into localized labels and returned per work order id.
				if (woClosability) {
					WorkOrderUtil.getInstance().closeRequest(woID.toString(), ServiceDeskUtil.getInstance().getSystemUser(), request.getScheme());
				} else {

					ArrayList woCloseManFieldsTemp = new ArrayList();
					for (int i = 0; i < woCloseManFields.size(); i++) {
						fldName = (String) woCloseManFields.get(i);
						if (fldName != null) {
							if (fldName.equals("mode")) {
								fldName = bnd.getString("sdp.requests.common.mode");
							} else if (fldName.equals("level")) {
								fldName = bnd.getString("sdp.requests.common.level");
							} else if (fldName.equals("technician")) {
								fldName = bnd.getString("sdp.requests.common.technician");
							} else if (fldName.equals("group")) {
								fldName = bnd.getString("sdp.requests.common.queue");
							} else if (fldName.equals("category")) {
								fldName = bnd.getString("sdp.requests.common.category");
							} else if (fldName.equals("subcategory")) {
								fldName = bnd.getString("sdp.common.subcategory");
							} else if (fldName.equals("item")) {
								fldName = bnd.getString("sdp.common.item");
							} else if (fldName.equals("priority")) {
								fldName = bnd.getString("sdp.requests.common.priority");
							} else if (fldName.equals("description")) {
								fldName = bnd.getString("sdp.requests.common.desc");
							} else if (fldName.equals("resolution")) {
								fldName = bnd.getString("sdp.requests.viewrequest.resolution");
							} else if (fldName.equals("timespent")) {
								fldName = bnd.getString("sdp.requests.viewrequest.timespent");
							} else if (fldName.equals("urgency")) {
								fldName = bnd.getString("sdp.itil.common.urgency");
							} else if (fldName.equals("impact")) {
								fldName = bnd.getString("sdp.problem.impact");
							} else if (fldName.equals("requestType")) {
								fldName = bnd.getString("sdp.requests.common.requesttype");
							} else if (fldName.equals("CloseComment")) {
								fldName = bnd.getString("sdp.problem.impact");
							} else if (fldName.equals("tasks")) {
								fldName = bnd.getString("sdp.admin.task.title");
							} else if (fldName.equals("service")) {
								fldName = bnd.getString("sdp.request.serviceaffected");
							}
						}
						// Keys with no label mapping are passed through unchanged.
						woCloseManFieldsTemp.add(fldName);
					}
					woCloseManHM.put(woID, woCloseManFieldsTemp);
				}
			}
		}
		return woCloseManHM;
	}// end of probIncidentClose()
	
	/**
	 * Only "services" and "assets" are recognised. Any other name, or a missing table, gives an
	 * empty list.
	 */
	public ArrayList<Long> getFieldValuesAsList (String fieldName, DataObject dataObject) throws Exception{
		
		ArrayList<Long> fieldList = new ArrayList<Long>();
		
		if(fieldName.equals("services")) {
			
			if (dataObject.containsTable("ProblemToService")) {					//No I18N
				Iterator itr = dataObject.getRows("ProblemToService");			//No I18N

				while (itr.hasNext()) {
					Row servRow = (Row) itr.next();			
					fieldList.add((Long) servRow.get("SERVICEID"));				//No I18N
				}
			}
		}else if(fieldName.equals("assets")) {
			
			if (dataObject.containsTable("ProblemToAsset")) {					//No I18N
				Iterator itr = dataObject.getRows("ProblemToAsset");			//No I18N

				while (itr.hasNext()) {
					Row assetRow = (Row) itr.next();			
					fieldList.add((Long) assetRow.get("ASSETID"));				//No I18N
				}
			}
		}
		
		return fieldList;
	}
	
	/**
	 * Each map holds the lists Removed, Added and Nochange, as built by getDifferenceMap. Any of
	 * them may be null or empty.
	 */
	public void changesInCounter (Boolean isOldStatusPending, Boolean isNewStatusPending, HashMap servicesMap, HashMap assetsMap) throws Exception {
		
		/**
		 * servicesMap and assetsMap have the keys Removed, Added & Nochange
		 */
		
		//It may return empty array list
		
		List<Long> servicesNochange = (ArrayList<Long>) servicesMap.get("Nochange");
		List<Long> servicesRemoved = (ArrayList<Long>) servicesMap.get("Removed");
		List<Long> servicesAdded = (ArrayList<Long>) servicesMap.get("Added");
		
		List<Long> assetsNochange = (ArrayList<Long>) assetsMap.get("Nochange");
		List<Long> assetsRemoved = (ArrayList<Long>) assetsMap.get("Removed");
		List<Long> assetsAdded = (ArrayList<Long>) assetsMap.get("Added");
		
		// Counts for services and assets are held only while the problem is in a pending status.
		// Leaving pending decrements everything counted before the edit, which is the removed plus
		// unchanged items; added items were never counted.
		if(isOldStatusPending && !isNewStatusPending) {
			
			if(servicesRemoved != null && !(servicesRemoved.isEmpty())) {
				
				for(Long service : servicesRemoved) {
					
					HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");			//No I18N
				}
			}
			if(assetsRemoved != null && !assetsRemoved.isEmpty()) {
				
				for(Long asset : assetsRemoved) {
					
					HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");				//No I18N
				}
			}
			if(servicesNochange != null && !(servicesNochange.isEmpty())) {
				
				for(Long service : servicesNochange) {
					
					HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");			//No I18N
				}
			}
			if(assetsNochange != null && !assetsNochange.isEmpty()) {
				
				for(Long asset : assetsNochange) {
					
					HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");				//No I18N
				}
			}
		}else if(isOldStatusPending && isNewStatusPending) {
			
			// Staying pending adjusts only the difference. Example: before {1,2}, after {2,3}
			// increments 3, decrements 1 and leaves 2 alone. When the problem stays non-pending,
			// no branch runs and no count changes.
			if(servicesAdded != null && !(servicesAdded.isEmpty())) {
				
				for(Long service : servicesAdded) {
					
					HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");			//No I18N
				}
			}
			if(assetsAdded != null && !assetsAdded.isEmpty()) {
				
				for(Long asset : assetsAdded) {
					
					HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");				//No I18N
				}
			}
			if(servicesRemoved != null && !(servicesRemoved.isEmpty())) {
				
				for(Long service : servicesRemoved) {
					
					HdCMDBUtil.getInstance().decrementCount(service, "Problem", "service");			//No I18N
				}
			}
			if(assetsRemoved != null && !assetsRemoved.isEmpty()) {
				
				for(Long asset : assetsRemoved) {
					
					HdCMDBUtil.getInstance().decrementCount(asset, "Problem", "asset");				//No I18N
				}
			}
		}else if(!isOldStatusPending && isNewStatusPending) {
			
			// Entering pending counts everything present after the edit, which is the added plus
			// unchanged items. Removed items were never counted, so they are left alone.
			if(servicesAdded != null && !(servicesAdded.isEmpty())) {
				
				for(Long service : servicesAdded) {
					
					HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");			//No I18N
				}
			}
			if(assetsAdded != null && !assetsAdded.isEmpty()) {
				
				for(Long asset : assetsAdded) {
					
					HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");				//No I18N
				}
			}
			if(servicesNochange != null && !(servicesNochange.isEmpty())) {
				
				for(Long service : servicesNochange) {
					
					HdCMDBUtil.getInstance().incrementCount(service, "Problem", "service");			//No I18N
				}
			}
			if(assetsNochange != null && !assetsNochange.isEmpty()) {
				
				for(Long asset : assetsNochange) {
					
					HdCMDBUtil.getInstance().incrementCount(asset, "Problem", "asset");				//No I18N
				}
			}
		}
		
	}//end of changesInCounter

	public Boolean isUserHasSpecificPermission(String problemId, String userid, String operation) throws Exception
	{
		// Any null argument returns false. A missing credential or a failed site check throws
		// instead. true is returned only when the user holds the role for "view" or "edit"; other
		// operations return false.
		if (problemId!=null && userid!=null && operation != null)
		{
			try{
               if (!(AuthUtil.getUserCredential()==null)) 
			{
					Boolean siteRestriction = ProblemAndChangeUtil.getInstance().checkSiteRestriction("Problem", Long.parseLong(problemId), new Long(userid), null);
					// The site check runs before the role check, so a user outside the problem's
					// site is refused whatever their roles.
					if(!siteRestriction) {
						throw new RuntimeException("You do not have permission to this site's problem");
					} else if (operation.equalsIgnoreCase("view")) {
						if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems", new Long(userid))) {
							return true;
						}
					}
					else if ( operation.equalsIgnoreCase("edit"))
					{
						if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyProblems", new Long(userid))){
							return true;
						}

					}
				}	
				else throw new RuntimeException("You don't have permission in this problem");
				return false;
			}
			catch (Exception  e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		return false;
	}


    public void addUpdatedTime(DataObject newDO, DataObject oldDO, long problemID)
    {
        boolean modified = false;
        try
        {
            // UPDATEDTIME is written with a direct update query when the edited DataObject differs
            // from the snapshot, or when an operation touches the service or asset mapping tables.
            // Failures are logged and not rethrown, so the edit itself still stands.
            DataObject diffDO = newDO.diff(oldDO);
            List operations = diffDO.getOperations();
            int length = operations.size();
            if (diffDO.isEmpty())
            {
                for (int i = 0; i < length; i++)
                {
                    ActionInfo ai = (ActionInfo)operations.get(i);
                    logger.log(Level.FINE,"Operation : {0}", new Integer(ai.getOperation()));
                    Row row = ai.getValue();
                    String modifiedTable = row.getTableName();
                    if ("problemtoservice".equalsIgnoreCase(modifiedTable) || "problemtoasset".equalsIgnoreCase(modifiedTable))//No I18N
                    {
                        modified = true;
                        break;
                    }
                }
            }
            else
            {
                modified = true;
            }

            if (modified)
            {
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("Problem");//No I18N
                updateQuery.setCriteria(new Criteria(Column.getColumn("Problem","PROBLEMID"), problemID,QueryConstants.EQUAL));//No I18N
                updateQuery.setUpdateColumn("UPDATEDTIME",System.currentTimeMillis());//No I18N
                DataAccessUtil.getInstance().update(updateQuery);

            }
        }
        catch (Exception  e)
        {
			logger.log(Level.SEVERE, "Exception while updating field UPdatedTime in problem ");//No I18N
            e.printStackTrace();
        }
    }

    /**
     * oper is passed to the site restriction criteria. IN gives the problem's assets within the
     * logged-in technician's sites, and NOT_IN gives the others.
     */
    public Vector getSiteAssetsForTech(Long id,String oper)throws Exception{
		Vector assetVec = new Vector();
    	String baseTable = "Problem";		//No I18N
    	String assetTable = "ProblemToAsset";		//No I18N
    	String baseColumn = "PROBLEMID"; 		//No I18N

    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTable));
    	Join assetJoin = new Join(baseTable,assetTable,new String[]{baseColumn}, new String[]{baseColumn}, Join.LEFT_JOIN);
    	sql.addJoin(assetJoin);

    	Join resLocation = new Join(assetTable,"ResourceLocation",new String[]{"ASSETID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN);
    	sql.addJoin(resLocation);

    	sql.addSelectColumn(Column.getColumn(assetTable,"*"));
    	sql.addSelectColumn(Column.getColumn(baseTable,"*"));
    	sql.addSelectColumn(Column.getColumn("ResourceLocation","*"));

    	Criteria crit = new Criteria(Column.getColumn(baseTable,baseColumn),id,QueryConstants.EQUAL);
    	Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
    	Criteria siteCrit = pcUtil.getSiteRestrictionCritWithOper(loggedUser,"ResourceLocation",oper);

    	// When the technician has no site restriction, nothing lies outside their sites, so NOT_IN
    	// returns an empty list. IN with no restriction falls through and returns every asset of
    	// the problem.
    	if(siteCrit == null && "NOT_IN".equals(oper)){
    		return assetVec;
    	}

    	if((crit != null) && (siteCrit != null))
    		crit = crit.and(siteCrit);

    	sql.setCriteria(crit);
    	DataObject dataObject = DataAccessUtil.getInstance().get(sql);

    	if(dataObject.containsTable(assetTable)){
    		Iterator iter = dataObject.getRows(assetTable);
    		while(iter.hasNext()){
    			Row assetRow = (Row)iter.next();
    			// Only assets whose name AssetUtil can resolve are returned. getProblemDO
    			// therefore also drops asset rows whose name does not resolve.
    			String assetName = AssetUtil.getInstance().getAssetName(new Long(assetRow.get("ASSETID").toString()));
    			if(assetName != null){
    				assetVec.add((Long)assetRow.get("ASSETID"));
    			}
    		}
    	}

    	return assetVec;
    }

}
