/*
 * Handles the knowledge-base solution entity of the v3 API by overriding DefaultEntityHandler
 * hooks for authorization, input conversion, convenience operations, list queries and history.
 * isAuthorized screens each request against roles, support groups, approval status and global
 * settings, reading the stored bean from AuthInfo.oldBean. handleOperation then sends most
 * convenience operations, such as approve, like or update_comment_count, into edit, which reaches
 * updateDOForEdit to set status, rating and comment counters and update stamps. History hooks
 * rename stored operations and later map them to localized names. Two static tables shared by all
 * instances hold requester-visible fields and status i18n keys.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.customfilter.module.SolutionFilterImpl;
import com.calvodex.servicedesk.kbase.util.SolutionConstants;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields of its own; methods read the request from their APIRequest argument
 * or, where none is passed, from APIContext.getAPIRequest().
 */
public class SolutionHandler extends DefaultEntityHandler {
	private static Logger logger =Logger.getLogger(SolutionHandler.class.getName());
	/**
	 * Read once when the class loads; getMetaInfoFor keeps only these field names in the metadata
	 * shown to non-technicians.
	 */
	private static final ArrayList<String> REQUESTER_FIELDS_LIST = SolutionUtil.getRequesterFields();
	/**
	 * Maps stored approval status names to i18n keys for transformHistoryDiffJson; a status not
	 * listed here gives a null key. It is filled only in the static block below and only read
	 * afterwards in the shown code.
	 */
	private static final Map<String, String>SOLUTION_STATUS_I18N_KEYS = new HashMap<>();
    static {
    	SOLUTION_STATUS_I18N_KEYS.put("Approved", "sdp.common.status.approved");
    	SOLUTION_STATUS_I18N_KEYS.put("UnApproved","sdp.solution.status.unapproved");
    	SOLUTION_STATUS_I18N_KEYS.put("Rejected","sdp.purchase.status.rejected");
    	SOLUTION_STATUS_I18N_KEYS.put("Expired","sdp.solution.settings.mark.expired");
    	SOLUTION_STATUS_I18N_KEYS.put("Approval Pending","sdp.solution.status.approvalpending");
    }

	public SolutionHandler(Entity entity){
		super(entity);
		// Adds an entry to the inherited historyColumns map that ties the description field to the
		// DESCRIPTION column.
		historyColumns.put("description", "DESCRIPTION");
	}

	/**
	 * Joins SolutionQueueMapping on SOLUTIONID and narrows the query's criteria to what a
	 * requester or the given technician may see, then lets the base handler add its own scoping. A
	 * failure in the solution step is logged and swallowed, so the join may already be added while
	 * the criteria are left unchanged.
	 */
	@Override
	 public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception{
		try {
			Criteria criteria = query.getCriteria();
			// SOLUTIONID is the key on both sides; the last argument selects the join type.
			Join join = new Join("Solution","SolutionQueueMapping",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},1);
			query.addJoin(join);
			// The technician test is made for the request's userId; only the technician branch
			// passes that id on, so only its criteria can depend on the user.
			if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
				criteria = SolutionUtil.getInstance().getCriteriaForRequester(criteria);
            } else{
                criteria = SolutionUtil.getInstance().getCriteriaForTechnician(criteria,apiRequest.userId);
            }
			query.setCriteria(criteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while applying scope rules for select query: ",e);
		}
		// Kept outside the try so base scoping is applied even when the solution criteria could
		// not be built.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}

	/**
	 * Only user_group_mapping is special: its rows are read from SolutionInfo together with
	 * SolutionUGMapping for the given solution id, and every other collection field uses the base
	 * query.
	 */
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field,Long id) throws Exception{
		SelectQuery sql = null;
		if("user_group_mapping".equals(field.getName()))
		{
			List<String> tables = Arrays.asList("SolutionInfo","SolutionUGMapping");
			Criteria condition = new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"),id,0);
			sql = QueryConstructor.get(tables,condition);
		}
		else
		{
			sql = super.getSelectQueryForCollectionField(field,id);
		}

		return sql;
	}

	/**
	 * Returns false at the first failed rule and true only if every rule passes; malformed
	 * approval status input raises SDPAPIException 4001 instead. Rules run in this order: bypass
	 * flags, base check, trash, support groups for technicians, role and referring-field checks,
	 * requester access, per-operation rules for UPDATE, forward permission, approval status in the
	 * input, list filters and notification access. Many rules read info.oldBean, the stored bean
	 * of the target solution.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {

    	// Either policy flag skips every check below, the base handler's included.
    	if(apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation){
    		return true;
    	}

    	// A false from the base handler is final; the solution rules can only narrow what it
    	// allows.
    	Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if(!isAuthorized){
			return false;
		}
		// Id of the bean being acted on; null when there is no bean, and then the trash and
		// forward checks keyed on it are skipped.
		Long configId = eob!=null ? eob.getId() : null;
    	Long userID = apiRequest.userId;

    	boolean isTech = ServiceDeskUtil.getInstance().isTechnicianCheck(userID);
		// Trashed solutions are hidden from non-technicians; this test uses isTechnician() with no
		// user argument, unlike the userID-based test just above.
		if(!(ServiceDeskUtil.getInstance().isTechnician()) && ((configId != null) && isTrashedInstance(configId))) {
			return false;
		}
		// Permissions for get and convenence operations
    	if(((EntityOperation.GET == apiRequest.operation) || (apiRequest.convenienceOperationName != null)) && isTech && !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
    		EntityBeanObject solEBO = info.oldBean != null ? info.oldBean : eob;
			Collection techSG = null;
    		//Oldbean for topic having support groups
			if(solEBO!=null && (solEBO.optJSONObject("topic") != null )&& solEBO.optJSONObject("topic").optBoolean("has_support_group")) {
				EntityBeanObject topicEBO = SDPAPIUtil.getEntityBeanObject("topic",solEBO.optJSONObject("topic").optLong("id"));
				JSONArray topicSG = topicEBO.optJSONArray("support_group_mapping");
				if(topicSG.length()==0) {
					return false;
				}
				// Fetched once and reused by the solution check below, which fetches it only when
				// the topic check did not.
				techSG = QueueUtil.getInstance().getQueuesOfTech(userID).keySet();
    		    if(!SolutionUtil.getInstance().checkUserPermission(topicSG,techSG)) {
    		    	return false;
				}
			}
			//Oldbean for solution having support groups
			if(solEBO != null){
				// The solution's own groups are checked too, so when both topic and solution carry
				// groups the technician must pass both; an empty solution list adds no
				// restriction.
				JSONArray supportGrps = solEBO.optJSONArray("support_group_mapping");
				if(supportGrps.length()>0){
					if (techSG == null) {
						techSG = QueueUtil.getInstance().getQueuesOfTech(userID).keySet();
					}
					if(!SolutionUtil.getInstance().checkUserPermission(supportGrps,techSG)){
						return false;
					}
				}
			}
		}

		// Permissions for convenience operations
		String convenienceOperation = apiRequest.convenienceOperationName;
		EntityOperation entityOperation = apiRequest.operation;
    	Boolean isUpload=convenienceOperation !=null && convenienceOperation.equals("upload");

    	if(isUpload) {
    		// For uploads the incoming bean becomes the stored bean, so later rules reading
    		// info.oldBean see it.
    		info.oldBean = eob;
       	}

    	// Permissions for GET operations
    	if((EntityOperation.GET == entityOperation) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions",apiRequest.userId)) {
    			return false;
		}
		Field referringField = info.referringField;
		// Rules for requests that arrive through a field of another entity, such as comments or
		// attachments under a solution.
		if(referringField != null) {
			String refField = referringField.getName();
			String refEntity = referringField.getRefEntity().getName();
			if(refEntity.equalsIgnoreCase("comment") && ((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE) || (apiRequest.operation == EntityOperation.DELETE))){
				// When the navigation has a grandparent, its parent id is taken as the solution
				// id, otherwise the direct parent id; authenticateComments then decides for add,
				// update and delete on comments.
				Long parentId = (apiRequest.navigationInfo.getGrandParentInfo()!=null) ? apiRequest.navigationInfo.getGrandParentInfo().getParentId() : apiRequest.navigationInfo.getParentId();
				boolean isPermitted = SolutionUtil.getInstance().authenticateComments(parentId);
				if(!isPermitted){
					return false;
				}
			}
			// Requester cannot get mentioned users
			if(!ServiceDeskUtil.getInstance().isTechnician() && "comment".equalsIgnoreCase(refEntity) && "mentions".equalsIgnoreCase(refField)) {
				return false;
			}
			// Attachment downloads need ViewSolutions, checked here without passing a user id.
			if("attachments".equals(refField) && "download".equals(convenienceOperation)  && !(ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions"))) {
				return false;
			}
		}
		Boolean isCommentEntity = Boolean.valueOf("comment".equalsIgnoreCase(apiRequest.entity.getName()));

		// Permission for fectching solutions
		if((EntityOperation.GET == entityOperation) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions",apiRequest.userId)) {
			return false;
		}

		Long solID = apiRequest.entityId;
		// Requesters also need checkRequesterCanAccessSolution to pass; technicians skip it.
		if( !(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) && !(SolutionUtil.getInstance().checkRequesterCanAccessSolution())) {
			return false;
		}
		// Boolean.valueOf on a String is true only for "true" in any case, so a missing setting
		// reads as false.
		boolean isRatingsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("HelpfulnessRating_isEnabled"));

		// Requester updates: only like, dislike and removelike are checked here, and they need
		// ratings enabled with requester permission; any other requester update passes this block
		// untouched.
		if(entityOperation == EntityOperation.UPDATE && ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))) {
			boolean isRatingsRequesterPermission = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("HelpfulnessRating_isRequesterPermission"));
			if(convenienceOperation != null && ("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation))) {
				// Equivalent to ratings disabled or requester permission off.
				if(!isRatingsEnabled || (isRatingsEnabled && !isRatingsRequesterPermission)) {
					return false;
				}
				else {
					// Refuses a rating that would change nothing; see checkAuthForLikeDislike.
					if(!checkAuthForLikeDislike(convenienceOperation, apiRequest)) {
						return false;
					}
				}
			}
		}
		else if(entityOperation == EntityOperation.UPDATE) {
				// approve, reject
				String operationName = info.operationName;
				// Status of the stored solution; both values stay null when there is no stored
				// bean.
				JSONObject approvalObj = info.oldBean != null ? (JSONObject) info.oldBean.get("approval_status") :null;
				Long currentStatusID = approvalObj !=null ? approvalObj.getLong("id") : null ;
				Long expiredStatusID = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");

				// Link operations on an expired solution are refused.
				if(approvalObj !=null && "_links".equals(apiRequest.convenienceOperationName) && (currentStatusID.equals(expiredStatusID))){
					return false;
				}
				//Deactivate and active solution from multi update and drag and drop
				if(info.isFromLinks() && (null == eob)) {
					if(("active".equals(operationName)) || ("expire".equals(operationName))) {
						return false;
					}
				}
				// Activation through links is allowed only for a solution that is currently
				// expired.
				if(info.isFromLinks() && ("active".equals(operationName)) && (!currentStatusID.equals(expiredStatusID))) {
					return false;
				}
				String approvalStatus = approvalObj != null ? approvalObj.getString("name") : null;
				// A plain edit, with no convenience operation, of an expired solution is refused.
				if(convenienceOperation == null && "Expired".equalsIgnoreCase(approvalStatus)) {
					return false;
				}
				// Approve or reject, either called directly or as a links operation whose
				// operation name is approve or reject.
				if(convenienceOperation != null && (("approve".equals(convenienceOperation)) || ("reject".equals(convenienceOperation)) || ("_links".equals(convenienceOperation) && (("approve".equals(operationName))|| ("reject".equals(operationName)))))) {

					// A single request cannot approve an already approved or reject an already
					// rejected solution; bulk requests skip these two tests.
					if(!apiRequest.isBulkOperation()) {
						if("Approved".equalsIgnoreCase(approvalStatus) && "approve".equals(convenienceOperation)) {
							return false;
						}
						if("Rejected".equalsIgnoreCase(approvalStatus) && "reject".equals(convenienceOperation)) {
							return false;
						}
					}
					// Expired solutions cannot be approved or rejected in either mode.
					if("Expired".equalsIgnoreCase(approvalStatus)) {
						return false;
					}
					JSONObject oldBean =  info.oldBean;
					Long createdUser = null;
					if(oldBean!=null) {
						JSONObject  userObj = (JSONObject) oldBean.get("created_by");
						createdUser = userObj.getLong("id");
					}
					String state = "";
					state = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
					// Unless SOLUTIONSELFAPPROVE reads "true", the creator cannot approve or
					// reject; with no stored bean the creator is unknown and the request is
					// refused as well. Example: creator 5 and setting "false": user 5 is refused,
					// user 7 passes this test.
					if(((state == null) || !state.equalsIgnoreCase("true")) && ((createdUser ==null) || userID.equals(createdUser))) {
							return false;
					}

			} // Like, Dislike, Removelike
		else if (convenienceOperation != null && (("like".equals(convenienceOperation)) || ("dislike".equals(convenienceOperation)) || ("removelike".equals(convenienceOperation)))) {
		// Solution must be approved if  liked or disliked and Ratings should be enabled
		if(!"Approved".equalsIgnoreCase(approvalStatus) || !isRatingsEnabled) {
			// For a technician a rating needs an Approved solution with ratings enabled, and then
			// passes the same state test used for requesters.
			return false;
		}
		else {
			// Checking for First like,dislike or duplicate liking, disliking or trying to unlike what is not liked
			if(!checkAuthForLikeDislike(convenienceOperation, apiRequest)) {
				return false;
			}
		}
			} // enable comments
		else if("enablecomment".equals(convenienceOperation)) {
			// Toggling comments needs solution comments enabled globally, and a non-SDAdmin user
			// must be among the solution's owners. Owner ids come from the database as strings, so
			// the user id is compared in its String form.
			List ownerIds = null;
			String[] solutionOwnersInDB = SolutionUtil.getInstance().getSolutionOwnersFromDB(solID);
			if(solutionOwnersInDB != null) {
				 ownerIds = Arrays.asList(solutionOwnersInDB.clone());
			}
			boolean isCommentsEnabled = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("SolutionComments_isEnabled"));
			if(!isCommentsEnabled) {
				return false;
			}
			else if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && (ownerIds == null || !ownerIds.contains(userID.toString()))){
				return false;
			}
		}
		// Expired solutions cannot have their ratings reset or attachments uploaded.
		if("Expired".equals(approvalStatus)&& ("resetratings".equals(apiRequest.convenienceOperationName)|| isUpload)) {
			return false;
		}
		// Expiry needs a solution not yet expired and activation one that is; either mismatch is
		// refused.
		if ((("expire".equals(apiRequest.convenienceOperationName) && "Expired".equals(approvalStatus)) || ("active".equals(apiRequest.convenienceOperationName) && !"Expired".equals(approvalStatus)))) {
			return false;
		  }
		}
		InputData inputData = apiRequest.inputData;
		// Any user type other than Technician, requesters included, needs
		// isUserPermittedForSolutionForward to pass for an existing solution.
		if(configId != null && !"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
			if (!SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(configId)) {
				return false;
			}
		}

		// True only for the solution entity itself, not for child entities reached through it.
		boolean isSolnEntity = apiRequest.entity.getName().equals("solution");

		//approve, reject while creating or updating solution
		if((apiRequest.operation == EntityOperation.ADD) || (apiRequest.operation == EntityOperation.UPDATE)) {
			// Checks an approval status carried in the bean being added or updated, except for
			// uploads.
			if(eob != null && eob.has("approval_status") && !isUpload && isSolnEntity) {
				JSONObject approvalObj = (JSONObject) eob.get("approval_status");
				String approvalStatus = null;
				// The status name is used directly; otherwise the id, expected as a String, is
				// resolved to a name, and a status with neither raises 4001.
				if(approvalObj.has("name")) {
					approvalStatus = (String) approvalObj.get("name");
				}
				else {
					if(approvalObj.has("id")) {
					   Long approvlaId = Long.valueOf((String)approvalObj.get("id"));
				       approvalStatus = SolutionDetailsUtil.getInstance().getSolutionStatusName(approvlaId);
					}
					else {
						throw new SDPAPIException(4001);
					}
				}


				// A new solution, with no configId, may only start as Approved or UnApproved; any
				// other status raises 4001.
				if(!"Approved".equalsIgnoreCase(approvalStatus) && !"UnApproved".equalsIgnoreCase(approvalStatus) && configId ==null) {
					throw new SDPAPIException(4001);
				}
				JSONObject oldBean =  info.oldBean;
				Long createdUser = null;
				if(oldBean!=null) {
					JSONObject  userObj = (JSONObject) oldBean.get("created_by");
					createdUser = userObj.getLong("id");
				}

				JSONObject inputJSON = apiRequest.inputData.getInputJSON();
				// Status as sent in the raw request under solution.approval_status, by name or
				// resolved from its id; null when not sent.
				JSONObject statusObj = (inputJSON !=null && inputJSON.optJSONObject("solution") != null && inputJSON.optJSONObject("solution").optJSONObject("approval_status") != null) ? inputJSON.optJSONObject("solution").optJSONObject("approval_status") : null;
				String status = null;
				if(statusObj != null && statusObj.has("name")) {
					status = statusObj.optString("name");
				} else if (statusObj != null && statusObj.has("id")) {
					status = SolutionDetailsUtil.getInstance().getSolutionStatusName(statusObj.optLong("id"));
				}

				// Setting Approved or Rejected through a plain edit, or calling approve or reject,
				// needs the SolutionsApprove role and then either self-approval or a different
				// creator. Example: user 5 holding the role sets solution created by 5 to
				// Approved: refused with self-approval off, allowed with it on; user 7 is allowed
				// either way.
				if(((  apiRequest.convenienceOperationName == null && ("Rejected".equalsIgnoreCase(status) || "Approved".equalsIgnoreCase(status))) || ("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation))) && (!(HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove", userID)) || (!getSolutionSelfApprove(userID) && (createdUser==null ||(createdUser !=null && userID.equals(createdUser)))))) {
					return false;
				}
			}
		}

		// Non-technicians may not list solutions with a filter_by; the user here comes from
		// APIContext rather than from apiRequest.
		if(info.isGetList)
		{
			ListInfo listInfo = inputData.getListInfo();
			if(listInfo!=null && listInfo.getFilterBy() != null && !ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getAPIRequest().userId)) {
				return false;
			}
		}

		// Requesters need checkRequesterCanAccessForward to reach the notifications field.
		Field field = info.referringField;
		if((field != null) && (("Requester").equals(ServiceDeskUtil.getInstance().getUserType())) && "notifications".equals(info.referringField.getName()) && !(SolutionUtil.getInstance().checkRequesterCanAccessForward())) {
			return false;
		}
		return true;
    }

    /**
     * Tells whether a rating request would change the user's stored rating. With a stored like,
     * like is refused while dislike and removelike pass; with a stored dislike, dislike is
     * refused. With no stored rating, like and dislike pass and removelike is refused. The
     * operation is matched ignoring case, and a lookup failure is logged and refuses.
     */
    private boolean checkAuthForLikeDislike(String convenienceOperation, APIRequest apiRequest) {
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get(SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(apiRequest.entityId,apiRequest.userId));
			Row row = dataObject.getRow("SolutionLikes");
			if(row != null) {
				boolean isLike = row.getBoolean("LIKE_DISLIKE");
				String isLikeCheck = isLike ? "like" : "dislike";
				if(convenienceOperation.equalsIgnoreCase(isLikeCheck)) {
					return false;
				}
				else {
					return true;
				}
			}
			else {
				if(!"removelike".equals(convenienceOperation)) {
					return true;
				}
				else {
					return false;
				}
			}
				}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurs while fetching row from solutionlikes table", ex);
			return false;
	}
    }

	/**
	 * Builds the DataObject through the base handler, then sets a missing status to UnApproved and
	 * HAS_USER_GROUP from whether any SolutionUGMapping rows are present. Missing or non-positive
	 * dates are normalised, and imports merge in a topic count update for the solution's topic.
	 */
	@Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
    	DataObject entityDao = super.convertToDO(apiRequest);

    	Long statusId=(Long)entityDao.getRow("Solution").get("STATUSID");
    	if(statusId==null) {
    		statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
    		entityDao.getRow("Solution").set("STATUSID", statusId);
    	}
    	if(entityDao.containsTable("SolutionUGMapping")){
    		entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.TRUE);
    	}else {
			entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.FALSE);
		}
 		entityDao = handleNotNullValues(entityDao);
		if(apiRequest.requestPolicy.isImport){
			Long topicId = null;
			if(entityDao != null && entityDao.containsTable("Solution")){
				topicId = (Long)entityDao.getRow("Solution").get("TOPICID");
			}
			// The same call is made from updateDOForEdit with true for the topic a solution moves
			// to and false for the one it leaves; a null result merges nothing.
			DataObject countObj = SolutionUtil.getInstance().updateTopicCountDoForImport(topicId,true);
			if(countObj != null){
				entityDao.merge(countObj);
			}
		}

		return entityDao;
    }

	/**
	 * True only when SOLUTIONSELFAPPROVE is "true" in any case and the given user holds
	 * SolutionsApprove; isAuthorized uses it for approval rights.
	 */
	public Boolean getSolutionSelfApprove(Long userId) throws Exception {
        String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
        if("true".equalsIgnoreCase(paramValue) && HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove",userId)) {
        	return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Comment operations get a "_Comment" suffix and return at once, so they never take the
     * "import_" prefix. Example: add on a comment gives "add_Comment", and edit during an import
     * gives "import_edit", which transformHistoryJson labels separately.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap){
		String entityName = entityObj.getName();
		String operationName = operation;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if("comment".equals(entityName)){
			operationName += "_Comment";
			return operationName;
		}
		if(apiRequest.requestPolicy.isImport){
			operationName = "import_" + operationName;
		}
		return operationName;
	}

	/**
	 * Lowercases the name; names containing "comment" become "comment" plus "_edit", "_add" or
	 * "_delete" when they also contain update or edit, add, or delete, tested in that order.
	 * Example: "add_Comment" becomes "comment_add", a key transformHistoryJson localizes. Other
	 * names come back only lowercased, because newop still equals the input and the empty branch
	 * is taken.
	 */
	@Override
	protected String transformOperationName(String operationName, DataObject historyDiffDO)
	{
		operationName = operationName.toLowerCase();
		String newop = operationName;

		if(operationName.contains("comment"))
		{
			newop = "comment";
		}

		if(newop.equals(operationName))
		{
		}
		else if(operationName.contains("update") || operationName.contains("edit"))
		{
			newop += "_edit";
		}
		else if(operationName.contains("add"))
		{
			newop += "_add";
		}
		else if(operationName.contains("delete"))
		{
			newop += "_delete";
		}

		return newop;
	}

	/**
	 * Applies an edit to the loaded DataObject through one branch chosen by convenience operation:
	 * status change, rating, rating removal, comment counters, rating reset, comment toggle or a
	 * general edit. Afterwards most operations get update stamps, every path recomputes
	 * HAS_USER_GROUP, and a changed review_date or expiry_date clears its notified flag. Imports
	 * and date changes read apiRequest.authInfo.oldBean.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		InputData inputData = apiRequest.inputData;
		String convenienceOperation = apiRequest.convenienceOperationName;
		Long statusId = null;

		// Input is unwrapped from its "solution" key when present; an absent body becomes an empty
		// object so the date checks at the end still run.
		JSONObject inputJson = inputData.getInputJSON() == null ? new JSONObject() : inputData.getInputJSON();
		if(inputJson.has("solution")) {
			inputJson = (JSONObject) inputJson.get("solution");
		}
		// approve, reject and expire only set STATUSID; active is not listed here and falls to the
		// general branch at the end.
		if((convenienceOperation!=null && (convenienceOperation.equals("approve") || convenienceOperation.equals("reject") || convenienceOperation.equals("expire")))) {
			if(convenienceOperation.equals("approve")){
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
			}
    		else if("expire".equals(convenienceOperation)) {
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
			}
    		else {
    			statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
    		}
    		dobj.set("Solution", "STATUSID", statusId);
    	}
		else if(convenienceOperation !=null && ("like".equals(convenienceOperation) || ("dislike").equals(convenienceOperation))){
			Boolean isLike = "like".equals(convenienceOperation);
			dobj = updateLikesDislikes(dobj,apiRequest,isLike);

		}
		else if(convenienceOperation != null && ("removelike".equals(convenienceOperation))){
			// Loads the user's rating row into the object, deletes it and lowers the matching
			// counter. Example: LIKESCOUNT 4 with a stored like gives LIKESCOUNT 3 and the row
			// removed; no stored row changes nothing.
			SelectQuery sq = SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(apiRequest.entityId,apiRequest.userId);
			DataObject solLikesdobj = ResourcesUtil.getInstance().get(sq);
			if(solLikesdobj.containsTable("SolutionLikes")) {
				dobj.merge(solLikesdobj);
			}
			//Updating the Solution Statistics of LIKESCOUNT and DISLIKESCOUNT table
			Row row = dobj.getRow("SolutionLikes");
			if(row != null) {
				Row solStatRow  = dobj.getFirstRow("SolutionStatistics");
				Long count = null;
				Boolean isLiked = (Boolean)row.get("LIKE_DISLIKE");
				dobj.deleteRow(row);
				if(isLiked) {
					count = (Long)solStatRow.get("LIKESCOUNT");
					count = count-1;
					dobj.set("SolutionStatistics", "LIKESCOUNT", count);
				}
				else {
					count = (Long)solStatRow.get("DISLIKESCOUNT");
					count = count-1;
					dobj.set("SolutionStatistics", "DISLIKESCOUNT", count);
				}
			}
		}
		else if((apiRequest.convenienceOperationName != null) && (apiRequest.convenienceOperationName.equals("update_comment_count"))){

			// Comment counters: a SolutionStatistics row is created with likes and dislikes at 0
			// when missing, and missing comment counts are treated as 0.
			Row solRow  = dobj.getFirstRow("Solution");
		    Row solStatRow  = null;
			if(!dobj.containsTable("SolutionStatistics")) {
				solStatRow  = new Row("SolutionStatistics");
				solStatRow.set("SOLUTIONID",dobj.getFirstRow("Solution").get("SOLUTIONID"));
				dobj.addRow(solStatRow);
				dobj.set("SolutionStatistics","LIKESCOUNT",0L);
				dobj.set("SolutionStatistics","DISLIKESCOUNT",0L);
			}
			else {
				solStatRow  = dobj.getFirstRow("SolutionStatistics");
			}
			EntityBeanObject  inputJSON=  apiRequest.inputData.getBeanObjectInInput();
			statusId = (Long) solRow.get("STATUSID");
			// Writes the status just read back into the Solution row through column index 6.
			dobj.set("Solution", 6, statusId);
			Long totalCount = ((Long)solStatRow.get("TOTALCOMMENTSCOUNT")!=null) ? (Long) solStatRow.get("TOTALCOMMENTSCOUNT") : 0L;
			Long publicCount = ((Long)solStatRow.get("PUBLICCOMMENTSCOUNT")!=null) ?  (Long) solStatRow.get("PUBLICCOMMENTSCOUNT") : 0L;
			Long commentId = null;
			// Id of the comment concerned, used only when a count goes down so its replies can be
			// counted.
			if(inputJSON.has("commentId")){
				commentId = (Long) inputJSON.get("commentId");
			}
			// Private flag: true adds one to the total. False removes the comment, and when a
			// reply count exists also its replies, from the total, and lowers the public count by
			// getPublicCommentCount. Example: total 10, public 4, 2 replies, public count 1 gives
			// total 7 and public 3.
			if(inputJSON.has("private_comment_count_increase")) {
				if((Boolean) inputJSON.get("private_comment_count_increase")) {
						totalCount = totalCount + 1L;
				}
				else {
						Long replyCount = CommentUtil.getInstance().getReplyCount(commentId, false);
						if(replyCount == null)
						{
							totalCount = totalCount - 1L;
						}
						else{
							Long publicCommentCount = SolutionUtil.getInstance().getPublicCommentCount(commentId);
							totalCount = totalCount - (replyCount+1L);
							publicCount = publicCount - publicCommentCount;
						}
				}
				dobj.set("SolutionStatistics","TOTALCOMMENTSCOUNT",totalCount);
				dobj.set("SolutionStatistics","PUBLICCOMMENTSCOUNT",publicCount);
			}
			else {
				// Without the flag the current total is copied into the input bean as
				// total_comment_count.
				inputJSON.put("total_comment_count", solStatRow.get("TOTALCOMMENTSCOUNT"));
			}
			// Public flag: true adds one to both counts. False with no replies, null or 0,
			// subtracts one from both; otherwise the total loses replies plus one and the public
			// count loses public replies plus one. Example: total 10, public 6, 3 replies, 2
			// public gives total 6 and public 3.
			if(inputJSON.has("public_comment_count_increase")) {
				if((Boolean) inputJSON.get("public_comment_count_increase")) {
					publicCount = publicCount + 1L;
					totalCount  = totalCount + 1L;

				}
				else {
					Long replyCount = CommentUtil.getInstance().getReplyCount(commentId, false);
					if(replyCount == null || replyCount == 0L)
					{
						publicCount = publicCount - 1L;
						totalCount = totalCount - 1L;
					}
					else{
						Long publicCommentCount = SolutionUtil.getInstance().getPublicCommentCount(commentId);
						totalCount = totalCount - (replyCount+1L);
						publicCount = publicCount - (publicCommentCount+1L);
					}
				}
				dobj.set("SolutionStatistics","TOTALCOMMENTSCOUNT",totalCount);
				dobj.set("SolutionStatistics","PUBLICCOMMENTSCOUNT",publicCount);
			}
			else {
				// Without the flag the current public count is copied into the input bean as
				// public_comment_count.
				inputJSON.put("public_comment_count", solStatRow.get("PUBLICCOMMENTSCOUNT"));
			}
		}

		else if((convenienceOperation != null) && ("resetratings".equals(convenienceOperation))){
			// Zeroes both rating counters on the statistics row matching the request's entity id;
			// a solution with no statistics row is left as it is.
			if(dobj.containsTable("SolutionStatistics")){
				Long solID = apiRequest.entityId;
				Criteria cri1 = new Criteria(Column.getColumn("SolutionStatistics", "SOLUTIONID"), solID, 0);
				Row row2 = dobj.getRow("SolutionStatistics", cri1);
				row2.set("LIKESCOUNT",0);
				row2.set("DISLIKESCOUNT",0);
				dobj.updateRow(row2);
			}
		}
		else if("enablecomment".equalsIgnoreCase(convenienceOperation)) {
			// Only the base edit, so the approval status is kept and, by the check below, no
			// update stamps are written.
			super.updateDOForEdit(apiRequest, dobj);

		}
		else {
				// General edit. When the input bean carries no approval_status, the status is set
				// back to UnApproved, so a content edit without a status returns the solution to
				// unapproved.
				super.updateDOForEdit(apiRequest, dobj);
				JSONObject solObj = inputData.getBeanObjectInInput();
				if(solObj == null || !solObj.has("approval_status")){
					statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
					dobj.set("Solution", "STATUSID",statusId);
				}
			}
		// Every operation except comment toggling, comment counts and the rating operations stamps
		// update time and user and normalises dates; status changes are stamped too.
		if((!"enablecomment".equalsIgnoreCase(convenienceOperation)) && (!"update_comment_count".equalsIgnoreCase(convenienceOperation))
				&& (!"resetratings".equals(convenienceOperation)) &&(!"like".equals(convenienceOperation)) && (!"dislike".equals(convenienceOperation))
				&& (!"removelike".equals(convenienceOperation))){
			dobj.set("SolutionInfo", "LASTUPDATEDTIME",System.currentTimeMillis());
			dobj.set("SolutionInfo", "LASTUPDATEDBY",apiRequest.userId);
			dobj = handleNotNullValues(dobj);
			if(apiRequest.requestPolicy.isImport){
				Long oldTopicId = null;
				Long newTopicId = null;
				if(dobj != null && dobj.containsTable("Solution")){
					newTopicId = (Long)dobj.getRow("Solution").get("TOPICID");
				}
				// For imports the stored bean's topic is compared with the new one; on a move the
				// new topic is updated with true and the old one with false, and both results are
				// merged in.
				JSONObject oldTopicJson = (JSONObject) apiRequest.authInfo.oldBean.get("topic");
				if(oldTopicJson != null && oldTopicJson.has("id")){
					oldTopicId = oldTopicJson.getLong("id");
				}
				if(newTopicId != null && oldTopicId != null && !newTopicId.equals(oldTopicId)){
					DataObject countObj = SolutionUtil.getInstance().updateTopicCountDoForImport(newTopicId,true);
					DataObject countObj1 = SolutionUtil.getInstance().updateTopicCountDoForImport(oldTopicId,false);
					countObj.merge(countObj1);
					dobj.merge(countObj);
				}
			}
		}
		// Recomputed on every branch from whether SolutionUGMapping rows remain in the object.
		if(dobj.containsTable("SolutionUGMapping")){
    		dobj.set("SolutionInfo", "HAS_USER_GROUP", Boolean.valueOf(true));
    	}else {
			dobj.set("SolutionInfo", "HAS_USER_GROUP", Boolean.valueOf(false));
		}
		boolean isReviewNotified = dobj.getRow("SolutionInfo").getBoolean("REVIEW_NOTIFIED");
		boolean isExpiryNotified = dobj.getRow("SolutionInfo").getBoolean("EXPIRY_NOTIFIED");
		// When REVIEW_NOTIFIED is set and the input sends a different review_date value, the flag
		// is cleared. The stored Long is unboxed against the long from getLong, so values are
		// compared, not references. Example: stored 1000, input 2000 clears it; input 1000 keeps
		// it.
		if((inputJson.optJSONObject("review_date")!=null) && isReviewNotified){
			JSONObject reviewDate = apiRequest.authInfo.oldBean.optJSONObject("review_date");
			if(reviewDate!=null) {
				Long oldReviewDate = reviewDate.getLong("value");
				if(oldReviewDate!=inputJson.optJSONObject("review_date").getLong("value")){
					dobj.set("SolutionInfo", "REVIEW_NOTIFIED", Boolean.valueOf(false));
				}
			}
		}
		// Same rule for expiry_date and EXPIRY_NOTIFIED.
		if((inputJson.optJSONObject("expiry_date")!=null) && isExpiryNotified){
			JSONObject expiryDate = apiRequest.authInfo.oldBean.optJSONObject("expiry_date");
			if(expiryDate!=null) {
				Long oldExpiryDate = expiryDate.getLong("value");
				if(oldExpiryDate!=inputJson.optJSONObject("expiry_date").getLong("value")){
					dobj.set("SolutionInfo", "EXPIRY_NOTIFIED", Boolean.valueOf(false));
				}
			}
		}
	}

	/**
	 * Dispatches solution convenience operations; anything not handled here falls through to the
	 * base handler at the end. External calls other than metainfo, _links, summary and total_count
	 * first get a user audit log entry under a mapped name.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception{
		//convenience opertaion
		InputData inputdata = apiRequest.inputData;
		String convenienceOperation = apiRequest.convenienceOperationName;
		Long solutionId = apiRequest.entityId;
		if(!(apiRequest.isInternalCall()) && !("metainfo".equals(apiRequest.convenienceOperationName)) && !("_links".equals(apiRequest.convenienceOperationName)) && !("summary".equals(apiRequest.convenienceOperationName))
				&&!("total_count".equals(apiRequest.convenienceOperationName)) && !("summary".equals(apiRequest.convenienceOperationName))){
			String operationName = apiRequest.convenienceOperationName;
			// The audit name for enablecomment follows comment_isenabled in the input: true gives
			// enable_comment, anything else disable_comment.
			if("enablecomment".equals(operationName)){
				JSONObject inputJson  = apiRequest.inputData.getInputJSON();
				Boolean isEnableComment = inputJson!=null ? inputJson.optJSONObject("solution").optBoolean("comment_isenabled") : null;
				operationName = Boolean.TRUE.equals(isEnableComment) ? "enable_comment" : "disable_comment";
			}else if("removelike".equals(operationName)){
				operationName = "remove_reactions";
			}else if("resetratings".equals(operationName)){
				operationName = "reset_ratings";
			}
			SolutionUtil.getInstance().createUserAuditLogs(apiRequest,operationName);
		}
		// Status changes need an entity id or id list in the input; without one they fall through
		// to the base handler.
		if("approve".equals(convenienceOperation) || "reject".equals(convenienceOperation) || "expire".equals(convenienceOperation)|| "active".equals(convenienceOperation)) {
			if (inputdata.getEntityId() != null || inputdata.getEntityIDs() != null) {
				if("expire".equals(convenienceOperation)) {
					// Expiry first runs checkExpireCallHaveComments on the request.
					SolutionPermissionUtil.getInstance().checkExpireCallHaveComments(apiRequest);
				}
				edit(apiRequest);
				return new APIResult(apiRequest.er);
			}
		}
		else if("like".equals(convenienceOperation) || "dislike".equals(convenienceOperation) || "removelike".equals(convenienceOperation) || "resetratings".equals(convenienceOperation))  {
			// Rating operations replace the input with an empty body for the same entity id, so
			// edit takes its changes only from the branches in updateDOForEdit.
			apiRequest.inputData = new InputData(new JSONObject(),entity,apiRequest.entityId);
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if("update_comment_count".equals(convenienceOperation)) {
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		else if(convenienceOperation.equals("notification_templates")) {
			// Requesters need the same checkRequesterCanAccessForward test used for the
			// notifications field in isAuthorized.
			if(("Requester").equals(ServiceDeskUtil.getInstance().getUserType()) && !(SolutionUtil.getInstance().checkRequesterCanAccessForward())) {
				throw new SDPAPIException(4002);
			}
			EntityMessages em = new EntityMessages();
			// With no id parameter, module and type from notification_template select the template
			// list; with an id, the content for this solution and template is returned.
			Long notifyTempID = (apiRequest.convenienceOperationParam !=null) ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
			EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");
			if(notifyTempID ==null ) {
				JSONObject input_data = (apiRequest.inputData.getInputJSON() != null) ? apiRequest.inputData.getInputJSON().getJSONObject("notification_template") : null;
				if(input_data == null || (!input_data.has("module") || !input_data.has("type"))){
					// Raised with the names of the two required keys.
					throw new SDPAPIException(4012, Arrays.asList("module","type"));
				}
				JSONObject[] notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(input_data.optString("module"),input_data.optString("type"));
				entityResponse.setData(notifyTemplateArr);
			}
			else {
				JSONObject notifyTemplateJson = new JSONObject();
				notifyTemplateJson = SolutionUtil.getInstance().getSolutionNotificationContent(solutionId,notifyTempID);
				entityResponse.setData(notifyTemplateJson);
			}
			entityResponse.addMessages(em);
			return new APIResult(entityResponse);
		}

	else if("enablecomment".equals(convenienceOperation)) {
				edit(apiRequest);
				return new APIResult(apiRequest.er);
			}
		else if ("summary".equals(apiRequest.convenienceOperationName)){
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("solution_summary");
			// For a non-technician, a trashed or non-forwardable solution yields a FAILED
			// no-privilege message in the response rather than an exception.
			if(!ServiceDeskUtil.getInstance().isTechnician() && apiRequest.entityId != null && (isTrashedInstance(apiRequest.entityId) || !SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(apiRequest.entityId))) {
				EntityMessages messages = new EntityMessages();
				messages.addLocalizedMesasge(MessageType.FAILED,"sdp.common.noprivilege");
				er.addMessages(messages);
			}
			else {
				JSONObject summaryJson = SolutionUtil.getInstance().getSummaryJson(apiRequest);
				er.setData(summaryJson);
				er.addMessages(new EntityMessages());
			}
			return new APIResult(er);
		}
		else if(("includedata").equals(convenienceOperation)) {
			// Copies a solution into a notification of another module; requesters are refused, and
			// only Approved solutions can be included.
			if(("Requester").equals(ServiceDeskUtil.getInstance().getUserType())) {
				throw new SDPAPIException(4002);
			}
			APIResult result = getEntity(apiRequest.entityId,apiRequest);
			JSONObject entityJSON = (JSONObject)result.er.getData();
			String approvalStatus = (entityJSON.has("approval_status")) ? entityJSON.getJSONObject("approval_status").getString("name") : null;
			if(!"Approved".equalsIgnoreCase(approvalStatus)) {
				 throw new SDPAPIException(4002);
			}
			JSONObject inputJSON = inputdata.getInputJSON().getJSONObject("solution_include");
			String notificationTemplate = inputJSON.getString("copy_to_notification");
			Long moduleId = inputJSON.getLong("moduleId");
			// The notification type selects a NotificationContent row whose MODULE decides,
			// through getModuleRole, which role the user needs.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "MODULE"));
			sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
			sql.setCriteria(new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationTemplate, 0));
			DataObject dObject = ResourcesUtil.getInstance().get(sql);
			String module = null;
			if(dObject !=null) {
			 module = (String) dObject.getFirstValue("NotificationContent", "MODULE");
			}
			Boolean isValid = false;
			String role = (module != null) ? SolutionUtil.getInstance().getModuleRole(module.toLowerCase()) : null;

			// For the request module the user must also pass WorkOrderUtil's access and trash
			// checks on moduleId; other modules need only the role. No module or no role leaves
			// isValid false.
			if((role!=null) && (ServiceDeskUtil.getInstance().isUserContainsRole(role))) {
				isValid = "request".equalsIgnoreCase(module)? (WorkOrderUtil.getInstance().checkUserAccessPersmission(moduleId) && WorkOrderUtil.getInstance().checkTrash(moduleId)  ): true;
			}
			if(!isValid) {
				 throw new SDPAPIException(4002);
			}

			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("includedata");
			JSONArray attachArray = entityJSON.optJSONArray("attachments");
			// Attachments are copied to new ids for the target module; if none come back the call
			// is refused with 4002.
			if((attachArray!=null) && (attachArray.length()>0)) {
					attachArray = SolutionUtil.getInstance ().getNewAttachmentIdsForCopy(attachArray, apiRequest.userId,module.toLowerCase() ,moduleId);
					if(attachArray.isEmpty()) {
						throw new SDPAPIException(4002);

					}
					entityJSON.put("attachments",attachArray);
			}

			entityJSON.put("attachments",attachArray);
			er.setData(entityJSON);
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}

		return super.handleOperation(apiRequest);
    }

	/**
	 * Fills the base history row, then records the current STATUSID of the Solution table, or the
	 * UnApproved id when the changed object has no Solution table, and sets OPERATION to the
	 * operation passed in.
	 */
	@Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO,EntityBeanObject partialChildObj,Map<String,Long> entityIDMap,JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO,partialChildObj,entityIDMap,additionalInfo);

		if(currentOrChildEntityDO.containsTable("Solution")){
			Long statusId = (Long)currentOrChildEntityDO.getRow("Solution").get("STATUSID");
			historyRow.set("STATUSID", statusId);
		}else{
			historyRow.set("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
		}
		historyRow.set("OPERATION", operation);

	}
	/**
	 * Renames two columns in history diffs: COMMENT in any case becomes Comments, and ISPUBLIC
	 * becomes is_public only for comment fields.
	 */
	@Override
	public String getColumnNameForHistoryDiff(Field field){
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();
		if(columnName.equalsIgnoreCase("COMMENT")){
			columnName = "Comments";
		}
		if(columnName.equalsIgnoreCase("ISPUBLIC")&& "comment".equalsIgnoreCase(entityName)) {
			columnName = "is_public";
		}
		return columnName;
	}
	/**
	 * After a successful plain GET, NOOFHITS is read and written back plus one, for example 41
	 * becoming 42. Convenience reads do not count, and any failure in this step is ignored while
	 * the fetched result is still returned.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {

	   	APIResult apiResult = super.getEntity(id, apiRequest);
	   	if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
    		Boolean incrementHitCount = false;

    		if(apiRequest.operation == EntityOperation.GET){
    			incrementHitCount = true;
    		}

    		if(apiRequest.convenienceOperationName == null && incrementHitCount){
				try{

					DataObject dobj = DataAccessUtil.getInstance().get("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"),id,0));
					Long l = (Long) dobj.getFirstRow("SolutionInfo").get("NOOFHITS");
					l= l+1;
					dobj.set("SolutionInfo","NOOFHITS",l);
					UpdateQuery uq = new UpdateQueryImpl("SolutionInfo");
					uq.setUpdateColumn("NOOFHITS", l);
					uq.setCriteria(new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"),id,0));
					ResourcesUtil.getInstance().update(uq);
				}catch(Exception e){
				}
			}
		}

   		return apiResult;
    }


    /**
     * optString gives an empty string when the bean has no operation_comment.
     */
    protected String getHistoryDescription(String operation,EntityBeanObject entityJson) {
    return entityJson.optString("operation_comment");
    }

	/**
	 * Builds a criterion on SolutionHistory.OPERATION against like, dislike and removelike, ANDed
	 * with the base criteria when there are any and used alone otherwise.
	 */
	@Override
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId,NavigationInfo navigationInfo) throws Exception {
		Criteria criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
		Criteria operationsCriteria = new Criteria(Column.getColumn("SolutionHistory", "OPERATION"), new String[]{"like","dislike","removelike"},9);
		if(criteria != null)
		{
			criteria = criteria.and(operationsCriteria);
			return criteria;
		}
		else
		{
			return operationsCriteria;
		}
	}

	/**
	 * Replaces a missing or non-positive REVIEW_DATE or EXPIRY_DATE with "-1"; for example 0
	 * becomes "-1" and a real timestamp is kept. Objects without SolutionInfo come back unchanged,
	 * and the same object is returned.
	 */
	public DataObject handleNotNullValues(DataObject entityDo) throws Exception {
		if(entityDo.containsTable("SolutionInfo"))
		{
			Row solInfoRow = entityDo.getRow("SolutionInfo");
			Long reviewdate = (Long) solInfoRow.get("REVIEW_DATE");
			if( reviewdate== null || reviewdate < 1){
			solInfoRow.set("REVIEW_DATE", "-1");
			}
			Long expDate = (Long) solInfoRow.get("EXPIRY_DATE");
			if(expDate == null || expDate < 1) {
			solInfoRow.set("EXPIRY_DATE", "-1");
			}
			entityDo.updateRow(solInfoRow);
		}
		return entityDo;
	}

	/**
	 * Narrows the users offered for owner and approver, and the groups offered for
	 * support_group_mapping; approver is left alone in the list_view_filter context. Both user
	 * fields are limited to technicians of the relevant support groups or SDAdmin users, and then
	 * to holders of ModifySolutions for owner or SolutionsApprove for approver.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri,Entity referEnt,Long referringEntityId,Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception{
		Criteria baseCrit = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
		String name = referringField.getName();
		EntityBeanObject topic = null;
		int queueSize=0;
        if("owner".equals(name) || ("approver".equals(name) && !"list_view_filter".equals(apiRequest.inputData.getContextParam()))){
        	JSONObject inputJSon = apiRequest.inputData.getInputJSON();
        	// Keys of getQueuesOfTech are the group ids of the requesting user.
        	Collection userSGList =  QueueUtil.getInstance().getQueuesOfTech(apiRequest.userId).keySet();
        	if("owner".equals(name)) {
				List queueIDList = new ArrayList<>();
				// Owner groups come from supportGrpIDs in the input, otherwise from the input
				// topic's mapping when that topic has support groups.
				if(inputJSon!=null && inputJSon.optJSONArray("supportGrpIDs")!=null && inputJSon.optJSONArray("supportGrpIDs").length()>0) {
					queueIDList = inputJSon.optJSONArray("supportGrpIDs").toList();
	        	}
	        	else if(inputJSon != null && inputJSon.optLong("topicID")>0 ) {
	        		topic = SDPAPIUtil.getEntityBeanObject("topic", inputJSon.optLong("topicID"));
	        		if(topic.optBoolean("has_support_group")) {
	        			List topicSG =  topic.optJSONArray("support_group_mapping").toList();
	        			queueIDList = (List)topicSG.stream().map(grp-> Long.parseLong((String)((HashMap)grp).get("id"))).collect(Collectors.toList());
	        		}
	        	}
	        	// Size before intersection; zero sends the owner field into the bean-based branch
	        	// below.
	        	queueSize = queueIDList.size();
	        	if(!queueIDList.isEmpty()) {
	        		if(!userSGList.isEmpty()) {
	        			// An empty technician group list skips the intersection, so the given
	        			// groups are kept whole.
	        			queueIDList.retainAll(userSGList);
	        		}
	        	    Long[] queueIDs = new Long[queueIDList.size()];
	        	    DerivedColumn dc = HdSelectQueryUtil.getDerivedColumn("Queue_Technician","TECHNICIANID","QUEUEID",queueIDList.toArray(queueIDs),8);
	        	    Criteria crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),dc,8);
		        	ArrayList SDAdminList = UserAdminUtil.getInstance().getUsersWithRole("SDAdmin");
		        	baseCrit = baseCrit.and(crit.or(new Criteria(Column.getColumn("AaaUser","USER_ID"),SDAdminList.toArray(),8)));
	        	}
        	}

        	// With no groups from input, which is always the case for approver, groups come from
        	// the stored bean, or the parent's bean for child requests. Approver takes the
        	// solution's own groups first; otherwise the topic's are used.
        	if(queueSize==0 && apiRequest.authInfo != null) {
        		EntityBeanObject bean = apiRequest.authInfo.parentInfo == null ? apiRequest.authInfo.oldBean : apiRequest.authInfo.parentInfo.getParentBean();
            	List SolnSG = (bean == null) ? null : bean.optJSONArray("support_group_mapping").toList();
    			List SGIdList = new ArrayList();
    			JSONObject topicObj = (bean == null) ? null : bean.optJSONObject("topic");
    			if("approver".equals(name) && SolnSG!= null && SolnSG.size()>0) {
    				SGIdList = (List)SolnSG.stream().map(grp-> Long.parseLong((String)((HashMap)grp).get("id"))).collect(Collectors.toList());
    			}
    			else if(topicObj !=null ){
    				topic = SDPAPIUtil.getEntityBeanObject("topic",topicObj.optLong("id"));
    				List topicSG1 =  topic.optJSONArray("support_group_mapping").toList();
    				if(topicSG1.size()>0) {
    					SGIdList = (List)topicSG1.stream().map(grp-> Long.parseLong((String)((HashMap)grp).get("id"))).collect(Collectors.toList());
    				}
    			}
				int SGIDListSize = SGIdList.size();
				// Intersect with the user's groups, or take the user's groups when none were
				// found. Example: solution groups {3,5} with user groups {5,9} gives {5}; user
				// groups {9} gives an empty list, and only SDAdmin users remain.
				if(!SGIdList.isEmpty()  && !userSGList.isEmpty()) {
    				SGIdList.retainAll(userSGList);
    			}
    			else if(!userSGList.isEmpty()) {
    				SGIdList.addAll(userSGList);
    			}
	    		if(!SGIdList.isEmpty()) {
	    			Long[] queueIds = new Long[SGIdList.size()];
	        		DerivedColumn dc = HdSelectQueryUtil.getDerivedColumn("Queue_Technician","TECHNICIANID","QUEUEID",SGIdList.toArray(queueIds),8);
	        		Criteria crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),dc,8);
		        	ArrayList SDAdminList = UserAdminUtil.getInstance().getUsersWithRole("SDAdmin");
		        	Criteria SdAdminCrit = new Criteria(Column.getColumn("AaaUser","USER_ID"),SDAdminList.toArray(),8);
	        		baseCrit = baseCrit.and(crit.or(SdAdminCrit));
	    		}
	    		else if((SGIDListSize !=0) && !userSGList.isEmpty()){
	    			ArrayList SDAdminList = UserAdminUtil.getInstance().getUsersWithRole("SDAdmin");
		        	Criteria SdAdminCrit = new Criteria(Column.getColumn("AaaUser","USER_ID"),SDAdminList.toArray(),8);
	        		baseCrit = baseCrit.and(SdAdminCrit);
	    		}
        	}

    		String role;
    		String cacheKey;
    		if("owner".equals(name)){
        		role = "ModifySolutions";
        		cacheKey="SOLUTION_OWNERS";
        	}
        	else{
        		role = "SolutionsApprove";
        		cacheKey="SOLUTION_APPROVERS";
        	}

        	ArrayList<String> impliedRoles = new ArrayList<String>();
			impliedRoles.add(role);
			// User ids per role are cached under SOLUTION_OWNERS or SOLUTION_APPROVERS and
			// registered with AaaImpliedRole and SDAuthorizedRole.
			ArrayList userIds = (ArrayList) CacheUtil.getFromCache(cacheKey);
			if(userIds == null)
			{
				userIds = RoleUtils.getInstance().getUserIdForImpliedRoles(impliedRoles);
				ArrayList tableList = new ArrayList();
				tableList.add("AaaImpliedRole");
				tableList.add("SDAuthorizedRole");
				CacheUtil.addToCache(cacheKey, userIds, tableList);
			}
			baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaUser","USER_ID"),userIds.toArray(),8));
        }

		// Support groups offered are limited to the input topic's groups; a topic already read
		// earlier in this call is reused.
		if("support_group_mapping".equals(name)) {
			JSONObject inputJSon = apiRequest.inputData.getInputJSON();
        	if(inputJSon != null && inputJSon.optLong("topicID") > 0 ) {
				topic = (topic == null) ? SDPAPIUtil.getEntityBeanObject("topic", (inputJSon.optLong("topicID"))):topic;
        		if(topic.optBoolean("has_support_group")) {
        			List topicSG =  topic.optJSONArray("support_group_mapping").toList();
        			List queueIDList = (List)topicSG.stream().map(grp-> Long.parseLong((String)((HashMap)grp).get("id"))).collect(Collectors.toList());
        			Long[] queueIDs = new Long[queueIDList.size()];
        			baseCrit = baseCrit.and(new Criteria(Column.getColumn("QueueDefinition","QUEUEID"),queueIDList.toArray(queueIDs),8));
        		}

        	}
		}
		return baseCrit;
	}


	/**
	 * Replaces the stored operation string with an object holding a canonical name and a localized
	 * display name, then hands it to the base. The name stays the raw operation except that expire
	 * and active become edit and the XLS import label becomes add; unknown operations keep their
	 * raw text as display name.
	 */
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson,Row rowData) throws Exception
	{
		if(historyJson != null && historyJson.getString("operation")!=null)
		{
			JSONObject operationJSON = new JSONObject();
			String operationDisplayName = historyJson.getString("operation");
			operationJSON.put("name",operationDisplayName);

			if(operationDisplayName.equals("add"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("space.historyOperation.add");
			}
			else if(operationDisplayName.equals("approve")){
				operationDisplayName=SDPAPIUtil.getI18NString("sdp.common.status.approved");
				operationJSON.put("name","approve");
			}
			else if(operationDisplayName.equals("reject")){
				operationDisplayName=SDPAPIUtil.getI18NString("sdp.purchase.status.rejected");
				operationJSON.put("name","reject");
			}
			else if(operationDisplayName.equals("expire")){
				operationDisplayName=SDPAPIUtil.getI18NString("sdp.solution.settings.mark.expired");
				operationJSON.put("name","edit");
			}
			else if(operationDisplayName.equals("active")) {
				operationDisplayName= SDPAPIUtil.getI18NString("sdp.group.listview.markasactive");
				operationJSON.put("name","edit");
			}
			else if(operationDisplayName.equals("edit"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("sdp.solution.commentoperation.edit");
			}
			else if(operationDisplayName.equals("attachment_add"))
			{
				operationDisplayName=SDPAPIUtil.getI18NString("sdp.solutions.attachments.addedby");
				historyJson =SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
			}
			else if(operationDisplayName.equals("attachment_delete"))
			{
				operationDisplayName=SDPAPIUtil.getI18NString("sdp.solutions.attachments.deletedby");
				historyJson =SolutionUtil.getInstance().modifyAttachmentJsonObject(historyJson);
			}
			else if(operationDisplayName.equals("solution_forward"))
			{
				operationDisplayName=SDPAPIUtil.getI18NString("common.newsolution")+" "+ SDPAPIUtil.getI18NString("sdp.requests.viewrequest.forward");
			}
			else if(operationDisplayName.equals("solution_submit_for_approval"))
			{
				operationDisplayName=SDPAPIUtil.getI18NString("sdp.purchase.addNew.view.submit");
			}
			else if(operationDisplayName.equals("Imported From XLS"))
			{
				operationJSON.put("name","add");
			}
			else if(operationDisplayName.equals("comment_add"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentadded0");
			}
			else if(operationDisplayName.equals("comment_edit"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentupdated0");
			}
			else if(operationDisplayName.equals("comment_delete"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentdelete0");
			}
			else if(operationDisplayName.equals("Enable_Comments"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("solution.comments.enable");
			}
			else if(operationDisplayName.equals("Disable_Comments"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("solution.comments.disable");
			}
			else if(operationDisplayName.equals("resetratings"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("solution.reset.ratings");
			}
			else if(operationDisplayName.equals("COMMENT"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("Comment");
			}
			else if(operationDisplayName.equals("solution_relation_add"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("solution.history.linksolution");
				historyJson =SolutionUtil.getInstance().modifySolutionRelationJsonObject(historyJson);
			}
			else if(operationDisplayName.equals("solution_relation_delete"))
			{
				operationDisplayName = SDPAPIUtil.getI18NString("solution.history.delinksolution");
				historyJson =SolutionUtil.getInstance().modifySolutionRelationJsonObject(historyJson);
			}
			else if(operationDisplayName.equals("move_to_trash"))
			{
				operationDisplayName =  SDPAPIUtil.getI18NString("sdp.tasks.header.requesttrashed");
			}
			else if(operationDisplayName.equals("restore_from_trash"))
			{
				operationDisplayName =  SDPAPIUtil.getI18NString("sdp.requests.history.restored");
			}
			else if(operationDisplayName.equals("import_add"))
			{
				operationDisplayName =  SDPAPIUtil.getI18NString("solution.import.created");
			}
			else if(operationDisplayName.equals("import_edit"))
			{
				operationDisplayName =  SDPAPIUtil.getI18NString("solution.import.edited");
			}

			// For comment operations, is_public and show_to_requester diffs get a private-marking
			// label and comments is renamed Comments.
			if(operationJSON.getString("name").indexOf("comment") != -1){
				JSONArray diffJson = historyJson.getJSONArray("diff");
				for(int i = 0;i < diffJson.length();i++){
					JSONObject diffObj = diffJson.getJSONObject(i);
					JSONObject field = diffObj.getJSONObject("field");
					if(field.getString("name").equals("is_public") || field.getString("name").equals("show_to_requester")){
						field.put("display_name", SDPAPIUtil.getI18NString("project.filters.markprivate1"));
					}
					if(field.getString("name").equals("comments")){
						field.put("name", "Comments");
					}
				}
			}

			// Still the raw string here, because the object replaces it only at the end of this
			// method.
			if(historyJson.get("operation").equals("edit")){
				JSONArray diff = historyJson.optJSONArray("diff");
				for(int i=0;i<diff.length();i++){
					JSONObject diffJson = diff.optJSONObject(i);
					if(diffJson.optJSONObject("field").optString("name").equals("support_group_mapping")){
						JSONArray cur_val = diffJson.optJSONArray("current_value");
						JSONArray prev_val = diffJson.optJSONArray("previous_value");
						// Support group diffs: no values at all gives a sharing description; only
						// a current value is labelled as added; only a previous value is moved
						// into current_value with a removed label, so the removed groups are what
						// is listed.
						if(prev_val==null && cur_val==null){
							historyJson.put("description", SDPAPIUtil.getI18NString("solution.share.desc"));
						}else if(prev_val==null && cur_val!=null){
							diffJson.optJSONObject("field").put("display_name", SDPAPIUtil.getI18NString("api.added.success",new Object[]{SDPAPIUtil.getI18NString("sdp.common.supportgroups")}));
						}else if(prev_val!=null && cur_val==null){
							diffJson.put("current_value",prev_val);
							diffJson.put("previous_value","");
							diffJson.optJSONObject("field").put("display_name", SDPAPIUtil.getI18NString("solution.supportgrp.removed"));
						}
					}
				}
			}

			operationJSON.put("display_name", operationDisplayName);
			historyJson.put("operation", operationJSON);
		}
		return super.transformHistoryJson(historyJson, rowData);
	}

	/**
	 * Unless the input's "for" is topic_filter, a topic criterion is widened with OR to the
	 * topic's sub-topics. The criterion's value is cast to a Long topic id; on failure the
	 * criterion is returned unchanged after logging.
	 */
	protected Criteria getAddtionalCriteria(Criteria c,Field field)
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(!(apiRequest.inputData.getInputJSON().optString("for").equals("topic_filter")))
		{
			if("topic".equals(field.getEntity().getName()))
			{
				try
				{
					Long topicID = (Long)c.getValue();
					ArrayList subTopicIDs = TopicUtil.getInstance().getSubTopicIds(topicID);
					Criteria browseCriteria = new Criteria(Column.getColumn("KB_Topics","TOPICID"),subTopicIDs.toArray(),8);
					c = c.or(browseCriteria);
				}
				catch(Exception ex)
				{
					logger.log(Level.SEVERE,"Exception occurs while construciting sub topic criteria",ex);
				}
			}
		}
		return c;
	}

	/**
	 * In the advanced_search_filter and list_view_filter contexts, description, operation_comment
	 * and, without ViewProblems or the problem module, problem_resolution are removed. For
	 * non-technicians the fields are then cut down to REQUESTER_FIELDS_LIST.
	 */
	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
		JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
		JSONObject metaInfoFields = metaInfo.getJSONObject("fields");
		JSONObject filedsObj = new JSONObject();
		if((apiRequest.inputData.getContextParam() != null) && ("advanced_search_filter".equals(apiRequest.inputData.getContextParam()) || "list_view_filter".equals(apiRequest.inputData.getContextParam()))) {
			ArrayList<String> discard_fields = new ArrayList<String>();
			discard_fields.add("description");
			discard_fields.add("operation_comment");
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems") || !ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
			discard_fields.add("problem_resolution");
            }
			for(String discardFields:discard_fields) {
				if(metaInfoFields.has(discardFields)) {
					metaInfoFields.remove(discardFields);
				}
			}
		}
		if((metaInfo != null) && !(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))) {
			for(String reqFields: REQUESTER_FIELDS_LIST) {
				if(metaInfoFields.has(reqFields))
				filedsObj.put(reqFields, metaInfoFields.get(reqFields));
			}
            metaInfo.put("fields", filedsObj);
		}

		return metaInfo;
	}

	/**
	 * Drops LASTUPDATEDTIME and DELETEDTIME changes, so update stamps and trashing do not appear
	 * as field diffs.
	 */
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception{
		List<FieldDiff> origFieldDiffs = super.getDiff(olddo, newdo);
		List<FieldDiff> fieldDiffs = new ArrayList<>();

		for(FieldDiff fieldDiff : origFieldDiffs){

			if("LASTUPDATEDTIME".equals(fieldDiff.getFieldOrColName()) || "DELETEDTIME".equals(fieldDiff.getFieldOrColName())){
				continue;
			}
			fieldDiffs.add(fieldDiff);
		}

		return fieldDiffs;
	}

	/**
	 * Requester list requests go through validateRequesterListInfoFields before the base list
	 * runs.
	 */
	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception
	{
		if(input!= null && !(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)))
		{
			SolutionUtil.getInstance().validateRequesterListInfoFields(input);
		}
		return super.getList(input,apiRequest);
	}

	/**
	 * total_comment_count, likes and dislikes sort on SolutionStatistics, passing the ascending
	 * flag again as the last SortColumn argument. Example: likes descending sorts LIKESCOUNT with
	 * isAsc and the last argument both false. Other fields use the base sort.
	 */
	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception
	{
		String sortField = input.getSortField();
		Map<String,String> columnName = new HashMap<>();
		columnName.put("total_comment_count","TOTALCOMMENTSCOUNT");
		columnName.put("likes","LIKESCOUNT");
		columnName.put("dislikes","DISLIKESCOUNT");

		if(columnName.containsKey(sortField))
		{
			boolean isAsc = input.isAscending();
			boolean isNullFirst = isAsc;
			query.addSortColumn(new SortColumn(new Column("SolutionStatistics",columnName.get(sortField)),isAsc,false,isNullFirst));
		}
		else
		{
			super.handleSortField(input, query);
		}
	}

	/**
	 * Certain new values turn the history row into a named operation: SOLFORWARD gives
	 * solution_forward, Notify_ApproveSolution gives solution_submit_for_approval, and a change of
	 * IS_COMMENTS_ENABLED gives Enable_Comments or Disable_Comments. Setting the list to null ends
	 * the loop and passes null diffs to the base; transformHistoryJson later localizes these
	 * names.
	 */
	@Override
	protected void fillHistoryDiffRow(Entity entityObj,List<FieldDiff> historyDiffValues,String hisDiff,DataObject newDO,DataObject oldDO,Row historyRow) throws Exception
	{
		for(int i = 0; (historyDiffValues != null && i < historyDiffValues.size());i++)
		{
			if(historyDiffValues.get(i).getNewValue() != null)
			{
				if("SOLFORWARD".equalsIgnoreCase(historyDiffValues.get(i).getNewValue().toString())){
					historyRow.set("OPERATION","solution_forward");
					historyDiffValues=null;
				}
				else if("Notify_ApproveSolution".equalsIgnoreCase(historyDiffValues.get(i).getNewValue().toString())){
					historyRow.set("OPERATION","solution_submit_for_approval");
					historyDiffValues=null;
				}
				else if("IS_COMMENTS_ENABLED".equalsIgnoreCase(historyDiffValues.get(i).getFieldOrColName())){

					if(historyDiffValues.get(i).getNewValue().equals(true)){
						historyRow.set("OPERATION", "Enable_Comments");
						historyDiffValues = null;
					}
					else{
						historyRow.set("OPERATION", "Disable_Comments");
						historyDiffValues = null;
					}
				}
			 }
		}
		super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
	}
	/**
	 * User group references and support_group_mapping values are returned as they are, without
	 * resolving a name.
	 */
	@Override
	protected Object getNameForReferEntity(Object value,Field field) throws Exception{

		if("user_group".equals(field.getRefEntityName()) || "support_group_mapping".equals(field.getName())){
			return value;
		}
		return super.getNameForReferEntity(value, field);

	}
	/**
	 * Approval status values in a diff are replaced by localized names through
	 * SOLUTION_STATUS_I18N_KEYS before the base transform runs.
	 */
	@Override
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		if(histDiff != null &&  "approval_status".equals(histDiff.getString("field")))
		{
			String previousStatus = histDiff.getString("previous_value");
			String currentStatus = histDiff.getString("current_value");
			if(previousStatus !=null){
				histDiff.put("previous_value",  SDPAPIUtil.getI18NString(SOLUTION_STATUS_I18N_KEYS.get(previousStatus)));
			}

			if(currentStatus != null)
			{
			    histDiff.put("current_value",  SDPAPIUtil.getI18NString(SOLUTION_STATUS_I18N_KEYS.get(currentStatus)));
			}
		}
		histDiff = super.transformHistoryDiffJson(histDiff);
		return histDiff;

	}

	/**
	 * Records the user's like or dislike and updates the counters on SolutionStatistics, creating
	 * that row with zero comment counts when absent. Switching a stored rating moves one count
	 * across without taking the other below 0; a new rating adds one. Example: likes 3, dislikes
	 * 2, stored dislike, new like gives likes 4 and dislikes 1. Repeating the stored rating leaves
	 * the counters as they were.
	 */
	protected DataObject updateLikesDislikes(DataObject dobj,APIRequest apiRequest,Boolean isLike) throws Exception {
		Long solID = apiRequest.entityId;
		Long likescount = 0L;
		Long dislikesCount = 0L;
		SelectQuery sq = SolutionUtil.getInstance().getSelectQueryForSolutionLikesTable(apiRequest.entityId,apiRequest.userId);
		DataObject solLikesdobj = ResourcesUtil.getInstance().get(sq);
		if(solLikesdobj.containsTable("SolutionLikes")) {
			dobj.merge(solLikesdobj);
		}
		Row countRow = dobj.getRow("SolutionLikes");
		Row solStatRow = null;
		if(dobj.containsTable("SolutionStatistics")) {
			solStatRow = dobj.getFirstRow("SolutionStatistics");
			likescount = (Long) solStatRow.get("LIKESCOUNT");
			dislikesCount  = (Long) solStatRow.get("DISLIKESCOUNT");
		}
		else {
			Row statRow = new Row("SolutionStatistics");
			statRow.set("SOLUTIONID", solID);
			statRow.set("TOTALCOMMENTSCOUNT", 0);
			statRow.set("PUBLICCOMMENTSCOUNT", 0);
			dobj.addRow(statRow);
		}
		if(countRow != null) {
			Boolean isLiked = (Boolean)countRow.get("LIKE_DISLIKE");
			if(isLike && !isLiked) {
				countRow.set("LIKE_DISLIKE", true);
				likescount = likescount+1;
				if(dislikesCount > 0) {
					dislikesCount = dislikesCount -1;
				}
			}
			else if(!isLike && isLiked) {
				countRow.set("LIKE_DISLIKE", false);
				dislikesCount  = dislikesCount + 1;
				if(likescount > 0) {
					likescount =  likescount - 1;
				}
			}
			dobj.set("SolutionStatistics", "LIKESCOUNT", likescount);
			dobj.set("SolutionStatistics", "DISLIKESCOUNT", dislikesCount);
			dobj.updateRow(countRow);
		}
		else {
			countRow = new Row("SolutionLikes");
			countRow.set("SOLUTIONID",solID);
			countRow.set("USERID", apiRequest.userId);
			if(isLike) {
				countRow.set("LIKE_DISLIKE",true);
				likescount = likescount + 1;
			}
			else {
				countRow.set("LIKE_DISLIKE", false);
				dislikesCount = dislikesCount+1;
			}
			dobj.set("SolutionStatistics", "LIKESCOUNT", likescount);
			dobj.set("SolutionStatistics", "DISLIKESCOUNT", dislikesCount);
			dobj.addRow(countRow);
		}
		return dobj;
	}

	/**
	 * update_comment_count writes no history entry.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc,DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
		if("update_comment_count".equals(operation)){
			return null;
		}
		return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
	}

	/**
	 * For solution_relation, the diff is computed from a fresh bean that holds only relationid.
	 */
	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException,Exception{
		if(partialObj != null && entityObj.getName().equals("solution_relation") && partialObj.has("relationid")){
			EntityBeanObject newPartialObj  = EntityBeanObject.getNewBeanObject(entityObj);
			newPartialObj.put("relationid",partialObj.getLong("relationid"));
			return super.getHistoryDiffValuesForChildOperation(entityObj,newPartialObj,childDO);
		}
		return super.getHistoryDiffValuesForChildOperation(entityObj,partialObj,childDO);
	}

	/**
	 * Delegates to isSolutionAuthorizedForNonLogin with the parent bean's id; a missing id or any
	 * failure is logged and denies.
	 */
	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo,EntityBeanObject parentBean,APIRequest apiRequest){
		Boolean isauthorized=false;
		try {
			Long solutionId = parentBean.getLong("id");
			isauthorized = SolutionDetailsUtil.getInstance().isSolutionAuthorizedForNonLogin(solutionId);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while while authenticating non-login attachments: ",e);
			return false;
		}
		return isauthorized;
	}

	/**
	 * For list_view_filter and advanced_search_filter, search_criteria is read from a copy of the
	 * list info, its date fields rewritten by getModifiedDateFieldCriteria, parsed into a Rule and
	 * set on input; the list info JSON itself is left unchanged.
	 */
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		InputData inputData = apiRequest.inputData;
		if (inputData != null) {
			JSONObject apiInputJson = inputData.getInputJSON();
			if (apiInputJson != null) {
				String forStr = apiInputJson.optString("for");
				if (input != null && input.getListInfo() != null && (forStr.equals("list_view_filter") || forStr.equals("advanced_search_filter"))) {
					JSONObject listInfoObj = input.getListInfo();
					JSONObject clonedinput = new JSONObject(listInfoObj.toMap());
					if (clonedinput.has("search_criteria")) {
						Object searchObj = clonedinput.get("search_criteria");
						searchObj = SolutionFilterImpl.getModifiedDateFieldCriteria(searchObj, entity);
						if (searchObj instanceof JSONObject) {
							Rule searchRule = RuleParser.getRule((JSONObject) searchObj, new EntityRuleValidator(entity, null));
							input.setSearchRule(searchRule);
						} else if (searchObj instanceof JSONArray) {
							Rule searchRule = RuleParser.getRule((JSONArray) searchObj, new EntityRuleValidator(entity, null));
							input.setSearchRule(searchRule);
						}
					}
				}
			}
		}
		return super.getSearchCriteria(input, sq);
	}
	/**
	 * Widens or replaces the base criterion for fields whose values live in other tables. valList
	 * is filled only for array values and is read for comparators 14 and 15.
	 */
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception{
		Criteria criteria = super.getCriteriaForField(field, val, comparator);
		List<Object> valList =new ArrayList<>();
		if (val != null && val.getClass().isArray()) {
			valList= Arrays.asList((Object[])val);
		}

		// owner and user_group_mapping with comparator 1: the base is ORed with a SOLUTIONID
		// comparison, comparator 9, against every id in the mapping table.
		if((field.getName().equals("owner") || field.getName().equals("user_group_mapping")) && comparator == 1 && val != null){
				String tableName = field.getName().equals("owner")?"SolutionOwnerDefinition":"SolutionUGMapping";
				String colName = field.getName().equals("owner")?"SOLUTIONID":"SOLUTIONID";
			SelectQuery subquery = new SelectQueryImpl(Table.getTable(tableName));
			subquery.addSelectColumn(Column.getColumn(tableName, colName));
			DerivedColumn derivedColumn = new DerivedColumn("SOLUTIONID", subquery);
			Criteria criteria1=new Criteria(Column.getColumn("Solution", "SOLUTIONID"),derivedColumn,9);
			return criteria.or(criteria1);
		}
		else if(field.getName().equals("keywords") && comparator == 13){
			Criteria criteria1=new Criteria(Column.getColumn("Solution_Keywords", "KEYWORD"),null,0);
			return criteria.or(criteria1);
		}
		else if(field.getName().equals("likes") || field.getName().equals("dislikes")){
			String colName = field.getName().equals("likes") ? "LIKESCOUNT" : "DISLIKESCOUNT";
			// For likes and dislikes the listed comparator and value pairs OR the base with a null
			// test on the counter column. Example: comparator 0 with value 0 on likes gives base
			// OR LIKESCOUNT null. Comparator 1 with value 0 replaces the base entirely.
			if(val != null && ((comparator == 0 && (Long) val == 0l) || (comparator == 4 && (Long) val == 0l) || (comparator == 7 && (Long) val >0) || comparator == 6
					|| (comparator == 14 && (Long) valList.get(0) == 0) || (comparator == 15 && (Long) valList.get(0) != 0))) {
				Criteria criteria1=new Criteria(Column.getColumn("SolutionStatistics", colName), null, 0);
				return criteria.or(criteria1);
			}
			else if(comparator == 1 && val != null && (Long)val == 0l) {
				Criteria criteria1=new Criteria(Column.getColumn("SolutionStatistics", colName), val, 1);
				return criteria1;
			}
			else if(val == null && comparator == 0) {
				Criteria criteria1=new Criteria(Column.getColumn("SolutionStatistics", colName), 0, 0);
				return criteria.or(criteria1);
			}
			else if(comparator == 1 && val==null) {
				Criteria criteria1=new Criteria(Column.getColumn("SolutionStatistics", colName), 0, 1);
				return criteria.and(criteria1);
			}
		}

		else if(field.getName().equals("problem_resolution")) {
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SolutionToWorkAround"));
			subquery.addSelectColumn(Column.getColumn("SolutionToWorkAround","SOLUTIONID"));
			DerivedColumn derivedColumn = new DerivedColumn("SOLUTIONID", subquery);
			// The value is a boolean; each comparator and value pair builds a PROBLEMID null test
			// plus a subquery test on SolutionToWorkAround, replacing the base criterion.
			if((comparator == 1 && val.equals(true)) || (comparator == 0 && val.equals(false))) {
				Criteria criteria1=new Criteria(Column.getColumn("Solution", "SOLUTIONID"),derivedColumn,9);
				criteria=new Criteria(Column.getColumn("SolutionToResolution", "PROBLEMID"), null, 0);
				return criteria.and(criteria1);
			}
			else if((comparator == 0 && val.equals(true)) || (comparator == 1 && val.equals(false))) {
				Criteria criteria1=new Criteria(Column.getColumn("Solution", "SOLUTIONID"),derivedColumn,8);
				criteria=new Criteria(Column.getColumn("SolutionToResolution", "PROBLEMID"), null, 1);
				return criteria.or(criteria1);
			}
		}
		else if(field.getName().equals("no_of_hits") &&  (comparator == 0 || comparator == 1) && val == null) {
			criteria = new Criteria(Column.getColumn("SolutionInfo", "NOOFHITS"), 0, comparator);
		}
		return criteria;
	 }
	@Override
	public String getReferringColumnName(Field refField) throws Exception
	{
		// user_group_mapping refers back through SOLUTIONID.
		if(refField.getName().equals("user_group_mapping")) {
			return "SOLUTIONID";
		}
		return super.getReferringColumnName(refField);

	}

	/**
	 * Filter criteria from the base pass through getModifiedDateFieldCriteria, as search criteria
	 * do; null stays null.
	 */
	@Override
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		Object filterCriteria = super.getCriteriaForFilter(filterBy, module);
		if(filterCriteria != null){
			filterCriteria = SolutionFilterImpl.getModifiedDateFieldCriteria(filterCriteria, entity);
		}
		return filterCriteria;
	}

	protected boolean isTrashable() {
		return true;
	}


	/**
	 * Moving to trash stamps DELETEDTIME on a clone of each stored object, writes history from old
	 * and new, saves and clears the topic tree caches. Restoring clears DELETEDTIME the same way,
	 * deletes SolutionQueueMapping rows of the restored solutions, and runs the same convenience
	 * operation on topics marked deleted. The clone leaves the old object intact for the history
	 * diff.
	 */
	@Override
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest,boolean moveToTrash) throws Exception {
		if(moveToTrash) {
			for(Long solutionID : entityData.keySet()) {
				Pair<EntityBeanObject, DataObject> data = entityData.get(solutionID);
				DataObject oldDO = data.getValue();
				DataObject newDO = (DataObject)oldDO.clone();
				Row row = newDO.getRow("SolutionInfo");
				row.set("DELETEDTIME",Long.valueOf(System.currentTimeMillis()));
				newDO.updateRow(row);
				addHistoryForOperation(solutionID, apiRequest.convenienceOperationName, null, newDO, oldDO, apiRequest.navigationInfo,null,null);
				ResourcesUtil.getInstance().update(newDO);
				CacheUtil.addToCache("ACTIVE_TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList("KB_Topics","TopicHierarchy")));
				CacheUtil.addToCache("TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList("KB_Topics","TopicHierarchy")));
			}
		}
		else {
			HashSet<Long> topicSet = new HashSet<>();
			for(Long solutionID : entityData.keySet()) {
				Pair<EntityBeanObject,DataObject> data = entityData.get(solutionID);
				// Topics whose bean has isdeleted are collected once each in the set.
				if(data.getKey().optJSONObject("topic").optBoolean("isdeleted")) {
					topicSet.add(data.getKey().getJSONObject("topic").getLong("id"));
				}
				DataObject oldDO = data.getValue();
				DataObject newDO = (DataObject)oldDO.clone();
				Row row = newDO.getRow("SolutionInfo");
				row.set("DELETEDTIME",null);
				newDO.updateRow(row);
				addHistoryForOperation(solutionID, apiRequest.convenienceOperationName, null, newDO, oldDO, apiRequest.navigationInfo,null,null);
				ResourcesUtil.getInstance().update(newDO);
			}
			   // Runs once after the loop, for all restored ids together.
			   DeleteQuery deleteQuery = new DeleteQueryImpl("SolutionQueueMapping");
               Criteria crit1 = new Criteria(Column.getColumn("SolutionQueueMapping","SOLUTIONID"),entityData.keySet().toArray(),8);
               deleteQuery.setCriteria(crit1);
               DataAccessUtil.getInstance().delete(deleteQuery);
				//Updating the topic count
			if(topicSet.size() > 0){
				Long topicID[] = topicSet.toArray(new Long[0]);
				SDPAPIUtil.invokeConvenienceOperation("topic", topicID, null, EntityOperation.UPDATE, null, apiRequest.userId, true, true, apiRequest.convenienceOperationName, apiRequest.convenienceOperationParam, false, false, null, false);
			}
		}
		// Both topic tree caches are cleared again after either path.
		CacheUtil.addToCache("ACTIVE_TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList("KB_Topics","TopicHierarchy")));
		CacheUtil.addToCache("TOPIC_TREE_DATA", null, new ArrayList(Arrays.asList("KB_Topics","TopicHierarchy")));
	}

	/**
	 * False for null or for a deleted_time that is missing or JSON null; any other value marks the
	 * bean trashed.
	 */
	public boolean isTrashedInstance(EntityBeanObject ebo ){
		if(ebo==null){
			return false;
		}
		if(ebo.isNull("deleted_time")){
			return false;
		}
		return true;
	}

	/**
	 * A null test on DELETEDTIME; the flag picks comparator 0 or 1.
	 */
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria){
		if(excludeTrashCriteria){
			return new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0);
		}
		return  new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 1);
	}

	/**
	 * Only trashed solutions, whose deleted_time is a JSON object, can be deleted; others get
	 * 4017. A system log entry with the deleted bean follows the base delete.
	 */
	@Override
	public void handleDelete(DataObject entityDO, APIRequest apiRequest , EntityBeanObject entityJSON) throws DataAccessException, Exception
	{
		if(entityJSON.optJSONObject("deleted_time")==null){
			throw new SDPAPIException(4017);
		}
		super.handleDelete(entityDO,apiRequest,entityJSON);
		ServiceDeskUtil.getInstance().populateSystemLog("Solution",null,entityJSON.toString(), "",2, 3);

	}
	/**
	 * sub_module is blank in every system log entry for solutions.
	 */
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON,EntityOperation operation,Map<String, FieldDiff> fieldDiff){
		HashMap<String, String> map = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		map.put("sub_module", "");
		return map;
	}
	/**
	 * When the current or previous value is JSON array text, ids in it that the diff row lacks are
	 * added as placeholders; the current value is tried first and only one side is handled.
	 */
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName,Object curVal,Object prevVal) throws Exception{
		JSONObject diffRow = super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
		if(curVal !=null && curVal.toString().startsWith("[")){
			JSONArray diffArr = diffRow.optJSONArray("current_value");
			JSONArray currValArr = new JSONArray(curVal.toString());
			transformDeteleteGroupInHistory(currValArr,diffArr);
		}else if(prevVal !=null && prevVal.toString().startsWith("[")){
			JSONArray diffArr = diffRow.optJSONArray("previous_value");
			JSONArray prevValArr = new JSONArray(prevVal.toString());
			transformDeteleteGroupInHistory(prevValArr,diffArr);
		}
		return diffRow;
	}
	/**
	 * Adds an entry named "[DeletedGroup_<id>]" for each id in totalArr with no entry in diffArr,
	 * comparing as strings. Example: totalArr [3,7] with diff ids "3" adds id "7" named
	 * "[DeletedGroup_7]".
	 */
	private void transformDeteleteGroupInHistory(JSONArray totalArr,JSONArray diffArr){
		for (int i=0;i<totalArr.length();i++){
			Object curIdObj = totalArr.get(i);
			String curIdStr = String.valueOf(curIdObj);
			boolean found=false;
			for(int j=0;j<diffArr.length();j++){
				JSONObject diffObj = diffArr.getJSONObject(j);
				String diffIdStr = String.valueOf(diffObj.opt("id"));
				if(curIdStr.equals(diffIdStr)){
					found=true;
					break;
				}
			}
			if(!found){
				JSONObject newObj = new JSONObject();
				newObj.put("id",curIdStr);
				newObj.put("name","[DeletedGroup_"+curIdStr+"]");
				diffArr.put(newObj);
			}
		}

	}
	/**
	 * Solution convenience operations never skip field diff validation; other updates ask the base
	 * when navigationInfo is set, and otherwise do not skip.
	 */
	@Override
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean ,EntityBeanObject withChanges){
		APIRequest apiRequest =APIContext.getAPIRequest();
		String convenienceOperation = apiRequest != null && apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName:"";
		if(!SolutionConstants.SOLUTION_CONVENIENCE_OPERATIONS.contains(convenienceOperation) && apiRequest.navigationInfo !=null){
			return super.skipFieldDiffValidationForUpdate(oldBean, withChanges);
		}
		return false;
	}

}
