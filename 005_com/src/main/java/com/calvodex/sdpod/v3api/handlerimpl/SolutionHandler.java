/*
 * Applies the generic entity handler to knowledge-base solutions and manages their approval
 * status. For non-technicians, read queries are narrowed to requester criteria. isAuthorized
 * checks each request in turn: user roles, allowed approval-status transitions, the roles of each
 * owner, user groups on public solutions only, and that the review date comes before the expiry
 * date. On writes, convertToDO defaults STATUSID to UnApproved. updateDOForEdit maps approve,
 * expire and reject to their statuses and resets any other edit to UnApproved, and fillHistoryRow
 * records that status with a display operation name. handleOperation sends approve, reject, expire
 * and active through edit, and a successful plain GET raises NOOFHITS by one.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(SolutionHandler.class.getName());

	public SolutionHandler(Entity entity) {
		super(entity);
		// Maps the API field description to the DESCRIPTION column in the inherited historyColumns
		// map.
		historyColumns.put("description", "DESCRIPTION");
	}

	/**
	 * Adds requester criteria for non-technicians, then always applies the inherited scoping
	 * rules.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery sql, APIRequest apiRequest) throws Exception {
		try {
			// Only non-technicians have the query's criteria passed through
			// getCriteriaForRequester; technicians keep the query unchanged.
			if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
				Criteria criteria = sql.getCriteria();
				criteria = SolutionUtil.getInstance().getCriteriaForRequester(criteria);
				sql.setCriteria(criteria);
			}

		} catch (Exception e) {
			// The exception is logged and not rethrown, so the inherited scoping below still runs
			// with whatever criteria the query holds.
			logger.log(Level.INFO, "Exception while applying scope rules for select query: ", e);
		}
		super.applyScopingRulesForSelectQuery(sql, apiRequest);
	}

	/**
	 * The user_group_mapping collection is read by joining SolutionInfo with SolutionUGMapping,
	 * using a criteria on SolutionInfo.SOLUTIONID with the given id; every other collection field
	 * uses the inherited query.
	 */
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		SelectQuery sql = null;
		if ("user_group_mapping".equals(field.getName())) {
			List<String> tables = Arrays.asList(new String[] { "SolutionInfo", "SolutionUGMapping" });
			Criteria condition = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0);
			sql = QueryConstructor.get(tables, condition);
		} else {
			sql = super.getSelectQueryForCollectionField(field, id);
		}
		return sql;
	}

	/**
	 * Runs the checks in order and returns false at the first one that fails; some malformed input
	 * throws SDPAPIException 4001 instead. Returns true only when every applicable check passes.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!isAuthorized) {
			return false;
		}
		// For an upload, the incoming bean is stored as info.oldBean, and the ADD approval-status
		// check further down is skipped.
		Boolean isUpload = apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("upload");
		if (isUpload) {
			info.oldBean = eob;
		}
		// configId stays null when there is no bean, which skips the per-solution permission check
		// and the date checks against stored values.
		Long configId = (eob != null) ? eob.getId() : null;
		Long userID = apiRequest.userId;
		// Non-technicians are refused outright when requesters are not allowed to access
		// solutions.
		if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()) {
			return false;
		}

		EntityOperation operation = apiRequest.operation;

		// Update checks read the current approval status from info.oldBean, not from the request.
		if ((apiRequest.operation == EntityOperation.UPDATE)) {
			JSONObject approvalObj = (JSONObject) info.oldBean.get("approval_status");
			String approvalStatus = (String) approvalObj.get("name");
			// A plain edit, with no convenience operation, is refused once the solution is
			// Expired.
			if (apiRequest.convenienceOperationName == null && "Expired".equalsIgnoreCase(approvalStatus)) {
				return false;
			}
			// Approve and reject are refused when the solution is already in the target state, and
			// both are refused when it is Expired. Example: approving an Approved solution returns
			// false, while rejecting an Approved one goes on to the self-approval check.
			if (apiRequest.convenienceOperationName != null && (apiRequest.convenienceOperationName.equals("approve") || apiRequest.convenienceOperationName.equals("reject"))) {

				if ("Approved".equalsIgnoreCase(approvalStatus) && apiRequest.convenienceOperationName.equals("approve")) {
					return false;
				}
				if ("Rejected".equalsIgnoreCase(approvalStatus) && apiRequest.convenienceOperationName.equals("reject")) {
					return false;
				} else if ("Expired".equalsIgnoreCase(approvalStatus)) {
					return false;
				}
				JSONObject userObj = (JSONObject) info.oldBean.get("created_by");
				Long createdUser = userObj.getLong("id");
				String state = "";
				// Unless SOLUTIONSELFAPPROVE holds "true" (case-insensitive), a user cannot
				// approve or reject a solution that user created.
				state = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
				if (state == null || !state.equalsIgnoreCase("true")) {
					if (userID.equals(createdUser)) {
						return false;
					}
				}

			}
			// Expire is refused on an Expired solution, and active is refused on any solution that
			// is not Expired, so active only applies to expired solutions.
			if (("expire".equals(apiRequest.convenienceOperationName) && "Expired".equals(approvalStatus)) || ("active".equals(apiRequest.convenienceOperationName) && !"Expired".equals(approvalStatus))) {
				return false;
			}

		}
		// Any request whose bean carries an id must pass the per-solution permission check.
		if (configId != null && !SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(configId)) {
			return false;
		}
		// On ADD with an explicit approval_status, the status is taken from its name or looked up
		// from its id; with neither, 4001 is thrown. Only Approved or UnApproved is accepted, and
		// even UnApproved requires the SolutionsApprove role together with self-approval enabled.
		if ((apiRequest.operation == EntityOperation.ADD) && (eob != null && eob.has("approval_status") && !isUpload)) {
			JSONObject approvalObj = (JSONObject) eob.get("approval_status");
			String approvalStatus = null;
			if (approvalObj.has("name")) {
				approvalStatus = (String) approvalObj.get("name");
			} else if (approvalObj.has("id")) {
				// The status id is expected as a string in the request JSON, and is cast before
				// parsing.
				Long approvlaId = Long.valueOf((String) approvalObj.get("id"));
				approvalStatus = SolutionDetailsUtil.getInstance().getSolutionStatusName(approvlaId);
			} else {
				throw new SDPAPIException(4001);
			}
			if (!"Approved".equalsIgnoreCase(approvalStatus) && !"UnApproved".equalsIgnoreCase(approvalStatus)) {
				throw new SDPAPIException(4001);
			}
			if (!HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userID) || !getSolutionSelfApprove(userID)) {
				return false;
			}
		}
		// Every listed owner must hold the ModifySolutions role; a single owner without it refuses
		// the whole request. Owner ids are read as strings.
		if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && (eob != null && eob.has("owner") && !JSONObject.NULL.equals(eob.get("owner")))) {
			JSONArray ownerArr = (JSONArray) eob.get("owner");
			for (int i = 0; i < ownerArr.length(); i++) {
				JSONObject ownerObj = (JSONObject) ownerArr.get(i);
				Long id = Long.valueOf((String) ownerObj.get("id"));
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions", id)) {

					return false;
				}
			}
		}

		// A non-empty user_group_mapping is only allowed on a public solution. On ADD, the request
		// itself must set is_public true. On UPDATE, the stored solution must be public or the
		// request must set is_public true. Example: a stored private solution with is_public true
		// in the request passes.
		if (((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && (eob != null && eob.has("user_group_mapping") && !eob.isNull("user_group_mapping") && (eob.getJSONArray("user_group_mapping").length() > 0)))) {
			if ((apiRequest.operation == EntityOperation.ADD) && (!eob.has("is_public") || !eob.getBoolean("is_public"))) {
				throw new SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
			}
			if (apiRequest.operation == EntityOperation.UPDATE) {
				boolean isPublic = info.oldBean.getBoolean("is_public");
				if (isPublic == Boolean.FALSE && (!eob.has("is_public") || !eob.getBoolean("is_public"))) {
					throw new SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
				}
			}

		}
		// The expiry date may not come before the review date, and an expiry of -1 skips the
		// check. With both dates in the request, review 2000 and expiry 1000 throws 4001, while
		// expiry -1 passes. With only one date sent on an existing solution, the other is read
		// from the stored bean; in the expiry-only case, a stored review date of -1 also skips the
		// check.
		if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && (eob != null && (eob.has("review_date") || eob.has("expiry_date")))) {
			if (eob.has("review_date") && eob.has("expiry_date")) {
				Long reviewDate = ((JSONObject) eob.get("review_date")).getLong("value");
				Long expiryDate = ((JSONObject) eob.get("expiry_date")).getLong("value");
				if (expiryDate != -1 && (expiryDate < reviewDate)) {
					throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
				}
			} else {
				if (configId != null && eob.has("review_date")) {
					Long reviewDate = ((JSONObject) eob.get("review_date")).getLong("value");
					if (info.oldBean.get("expiry_date") != null) {
						Long expiryDate = ((JSONObject) info.oldBean.get("expiry_date")).getLong("value");
						if (expiryDate != -1 && (expiryDate < reviewDate)) {
							throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
						}
					}
				} else if (configId != null && eob.has("expiry_date")) {
					Long expiryDate = ((JSONObject) eob.get("expiry_date")).getLong("value");
					if (info.oldBean.get("review_date") != null) {
						Long reviewDate = ((JSONObject) info.oldBean.get("review_date")).getLong("value");
						if (expiryDate != -1 && reviewDate != -1 && (expiryDate < reviewDate)) {
							throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
						}
					}
				}

			}

		}
		// List requests that carry filter_by are refused for non-technicians; the user id here
		// comes from the request held by APIContext.
		if (info.isGetList) {
			InputData inputData = apiRequest.inputData;
			ListInfo listInfo = inputData.getListInfo();
			if (listInfo != null && listInfo.getFilterBy() != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getAPIRequest().userId)) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Defaults STATUSID to the UnApproved status id when the request gave none. HAS_USER_GROUP is
	 * set according to whether the DataObject holds a SolutionUGMapping table.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject entityDao = super.convertToDO(apiRequest);

		Long statusId = (Long) entityDao.getRow("Solution").get("STATUSID");
		if (statusId == null) {
			statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
			entityDao.getRow("Solution").set("STATUSID", statusId);
		}
		if (entityDao.containsTable("SolutionUGMapping")) {
			entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", true);
		} else {
			entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", false);
		}

		return entityDao;
	}

	/**
	 * Returns true only when SOLUTIONSELFAPPROVE is "true" (case-insensitive) and the user holds
	 * the SolutionsApprove role.
	 */
	public Boolean getSolutionSelfApprove(Long userId) throws Exception {
		String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
		if (("true".equalsIgnoreCase(paramValue) && HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userId))) {
			return true;
		}
		return false;
	}

	/**
	 * Approve, expire and reject set only the matching status and skip the inherited field update.
	 * Any other edit, including active, applies the request fields and then resets the status to
	 * UnApproved. Example: changing the description of an Approved solution leaves it UnApproved.
	 * The last-updated time and user are set in every case.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		InputData inputData = apiRequest.inputData;
		Long statusId = null;
		if (apiRequest.convenienceOperationName != null && (apiRequest.convenienceOperationName.equals("approve") || apiRequest.convenienceOperationName.equals("reject") || apiRequest.convenienceOperationName.equals("expire"))) {
			if (apiRequest.convenienceOperationName.equals("approve")) {
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
			} else if (apiRequest.convenienceOperationName.equals("expire")) {
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
			} else {
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
			}
		} else {
			super.updateDOForEdit(apiRequest, dobj);
			statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
		}
		dobj.set("Solution", "STATUSID", statusId);
		dobj.set("SolutionInfo", "LASTUPDATEDTIME", System.currentTimeMillis());
		dobj.set("SolutionInfo", "LASTUPDATEDBY", apiRequest.userId);

	}

	/**
	 * The four status operations, when given an entity id or a list of ids, go through edit, and
	 * the result is built from apiRequest.er. All other operations use the inherited handling.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		InputData inputdata = apiRequest.inputData;
		String operationName = apiRequest.convenienceOperationName;
		if (("approve".equals(operationName) || "reject".equals(operationName) || "expire".equals(operationName) || "active".equals(operationName)) && (inputdata.getEntityId() != null || inputdata.getEntityIDs() != null)) {
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * STATUSID is taken from the DataObject's Solution row when that table is present, and
	 * defaults to UnApproved otherwise. Operation names are mapped to display names: Expire and
	 * Active (case-insensitive) are recorded as Edited, and unmatched names are stored unchanged.
	 */
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		if (currentOrChildEntityDO.containsTable("Solution")) {
			Long statusId = (Long) currentOrChildEntityDO.getRow("Solution").get("STATUSID");
			historyRow.set("STATUSID", statusId);
		} else {
			historyRow.set("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
		}
		if (operation.equals("add")) {
			operation = "Created";
		} else if (operation.equals("approve")) {
			operation = "Approved";
		} else if (operation.equals("reject")) {
			operation = "Rejected";
		} else if (operation.equals("edit") || operation.equalsIgnoreCase("Expire") || operation.equalsIgnoreCase("Active")) {
			operation = "Edited";
		}
		historyRow.set("OPERATION", operation);

	}

	/**
	 * Reads filter_by as JSON, uses its name as the default view name, and writes that name back
	 * into the ListInfo. A parse or lookup failure throws 4004, and an unknown view (null
	 * criteria) throws 4001 naming filter_by. Without filter_by, the method returns null.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria filterCriteria = null;
		if (input != null && input.getFilterBy() != null) {
			try {
				JSONObject filterJson = new JSONObject(input.getFilterBy());
				String viewName = filterJson.optString("name");
				input.setFilterName(viewName);
				filterCriteria = SolutionUtil.getInstance().getCriteriaForDefaultView(sq, viewName, APIContext.getAPIRequest().userId);
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new SDPAPIException(4004);
			}
			if (filterCriteria == null) {
				throw new SDPAPIException(4001, "filter_by");
			}
		}
		logger.log(Level.INFO, "FilterCriteria : {0}", filterCriteria);
		return filterCriteria;
	}

	/**
	 * After a successful plain GET with no convenience operation, NOOFHITS is read and written
	 * back plus one (for example 7 becomes 8). Any failure in that step is ignored and leaves the
	 * returned result unchanged.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		APIResult apiResult = super.getEntity(id, apiRequest);
		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			Boolean incrementHitCount = false;
			if (apiRequest.operation == EntityOperation.GET) {
				incrementHitCount = true;
			}
			if (apiRequest.convenienceOperationName == null && incrementHitCount == true) { // No I18N
				try {
					DataObject dobj = DataAccessUtil.getInstance().get("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0)); // No I18N
					Long l = (Long) dobj.getFirstRow("SolutionInfo").get("NOOFHITS"); // No I18N
					l = l + 1;

					dobj.set("SolutionInfo", "NOOFHITS", l); // No I18N
					UpdateQuery uq = new UpdateQueryImpl("SolutionInfo"); // No I18N
					uq.setUpdateColumn("NOOFHITS", l);
					uq.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0));
					ResourcesUtil.getInstance().update(uq);
				} catch (Exception e) {
				}

			}

		}
		return apiResult;
	}

	/**
	 * Uses the request's operation_comment as the history description; optString yields an empty
	 * string when it is absent.
	 */
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
		return entityJson.optString("operation_comment");
	}
}
