/*
 * Handles the system error log for admins. It checks each request by role and by a global delete
 * switch, runs a whole-log purge as a custom operation, and reads or saves the two automatic
 * cleanup limits through the purge_auto operation. handleOperation first builds auth info for the
 * custom operation and calls isAuthorized, then branches on the convenience operation name, and
 * passes anything it does not handle to the parent handler. The delete switch is read once when
 * the class loads, and a static flag shared by all instances stops two purges from overlapping.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Handler class for System Log Operations
 */

public class SystemLogHandler extends DefaultEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(SystemLogHandler.class.getName());

	/**
	 * Read once at class load, so a later change to the stored config value does not reach this
	 * field.
	 */
	private static final boolean IS_DELETE_ALLOWED;
	/**
	 * Shared by all handler instances and set while handleDeleteAll runs, so a second purge
	 * request fails at once instead of running alongside the first.
	 */
	private static final AtomicBoolean IS_PURGE_OPERATION_RUNNING = new AtomicBoolean(false);

	static {
		String globalConfigForDelete = null;
		try {
			globalConfigForDelete = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_ERRORLOG_USER_DELETE", "ERRORLOG");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the GlobalConfig value", e);
		}
		// If the lookup threw, the value is still null and Boolean.parseBoolean(null) is false, so
		// delete and purge stay refused; only the text true, in any letter case, enables them.
		IS_DELETE_ALLOWED = Boolean.parseBoolean(globalConfigForDelete);
	}
	public SystemLogHandler(Entity entity) {
		super(entity);
	}
    /**
     * Check whether user is organization admin or SDAdmin or not.If not then authorization fails.
     */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
		// The checks run in order, and any failing one returns false before the parent's role
		// check: the user must be org admin or SDAdmin, delete and purge need the global switch,
		// purge_auto needs org admin, and an existing record is then checked by whether it has a
		// help desk.
		boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		if (!isOrgAdmin && !isSDAdmin) {
			return false;
		}
		if (!IS_DELETE_ALLOWED && info.operationName != null && (info.operationName.equals("delete") || info.operationName.equals("purge"))) {
			return false; // delete isn't allowed unless enabled in the global config
		}
		
		if("purge_auto".equals(info.operationName) && !isOrgAdmin){	//when help desk admin user accessed autopurge link, authorization should be failed.
			return false;
		}
		
		if (eob != null) {	//when eob is not null
			// A record with no helpdesk value is treated as an ESM directory record and needs an
			// org admin; a record tied to a help desk needs the SDAdmin role, so an org admin
			// without SDAdmin is refused there.
			boolean isEsmDirectoryRecord = eob.isNull("helpdesk");
			if(isEsmDirectoryRecord && !isOrgAdmin){
				return false;
			}
			if(!isEsmDirectoryRecord && !isSDAdmin){
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String convenienceOperationName = apiRequest.convenienceOperationName;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
		// The auth info is built for the convenience operation, so isAuthorized sees names such as
		// purge or purge_auto rather than only the plain HTTP operation.
		AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
		if (!isAuthorized(authInfo, null, apiRequest.inputData.getCurrentBeanObject(), apiRequest)) {
			throw new SDPAPIException(4002);
		}

		if (convenienceOperationName.equals("purge"))
		{
			// compareAndSet succeeds for just one caller while the flag is false; a concurrent
			// purge sees true and is rejected with 4001 rather than waiting.
			if(IS_PURGE_OPERATION_RUNNING.compareAndSet(false, true)) {
				try {
					handleDeleteAll();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception occurred During Delete All",e);
					throw new SDPAPIException("sdp.support.errorlog.listview.deleteall.failure.defaulterror", 4004);

				} finally {
					// Cleared on success and on failure alike; without this, one failed purge
					// would block every later purge.
					IS_PURGE_OPERATION_RUNNING.set(false);
				}
				EntityMessages messages = new EntityMessages();
				messages.addLocalizedSuccessMessage("sdp.support.errorlog.listview.deleteall.success");
				er.addMessages(messages);
				return new APIResult(er);
			} else {
				Thread.dumpStack();
				throw new SDPAPIException("sdp.admin.previous.request.on.progress", 4001);
			}

		}
		else if("purge_auto".equals(convenienceOperationName)){
			// GET returns the two stored limits, non_err_limit from CLEANUP_ERROR_LOG_LIMIT and
			// err_limit from ERROR_RETAIN_DAYS.
			if(apiRequest.operation == EntityOperation.GET){
				int nonErrDelLimit = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("CLEANUP_ERROR_LOG_LIMIT", "CLEANUP_TASK");
				int errDelLimit = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("ERROR_RETAIN_DAYS", "ERRORLOG_CLEANUP_TASK");
				JSONObject result = new JSONObject();
				result.put("non_err_limit", nonErrDelLimit)
						.put("err_limit", errDelLimit);
				er.setData(result);
				return new APIResult(er);
			}
			else if(apiRequest.operation == EntityOperation.UPDATE){
				JSONObject inputJson = apiRequest.inputData.getInputJSON();
				// A missing key yields the stored value, so that limit is kept as it is.
				int nonErrDelLimit = inputJson.optInt("non_err_limit", GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("CLEANUP_ERROR_LOG_LIMIT", "CLEANUP_TASK"));
				int errDelLimit = inputJson.optInt("err_limit", GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("ERROR_RETAIN_DAYS", "ERRORLOG_CLEANUP_TASK"));
				EntityMessages messages = new EntityMessages();
				// A zero or negative error limit skips this check; a positive one must be at least
				// the other limit. For example, err_limit 10 with non_err_limit 30 is rejected,
				// while 30 with 10, or 0 with 30, passes.
				if(errDelLimit > 0 && errDelLimit < nonErrDelLimit){
					throw new SDPAPIException("system.log.err.limit.less.than", 4001);
				}
				// The stored values are read again to build the diff; only limits that differ are
				// written and audited.
				int oldNonErrDelLimit = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("CLEANUP_ERROR_LOG_LIMIT", "CLEANUP_TASK");
				int oldErrDelLimit = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("ERROR_RETAIN_DAYS", "ERRORLOG_CLEANUP_TASK");
				try{
					apiRequest.beginTxn();
					ArrayList<FieldDiff> historyDiff = new ArrayList<>();
					if(nonErrDelLimit != oldNonErrDelLimit){
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLEANUP_ERROR_LOG_LIMIT", "CLEANUP_TASK", String.valueOf(nonErrDelLimit));
						historyDiff.add(new FieldDiff("CLEANUP_ERROR_LOG_LIMIT", oldNonErrDelLimit, nonErrDelLimit));
					}
					if(errDelLimit != oldErrDelLimit){
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("ERROR_RETAIN_DAYS", "ERRORLOG_CLEANUP_TASK", String.valueOf(errDelLimit));
						historyDiff.add(new FieldDiff("ERROR_RETAIN_DAYS", oldErrDelLimit, errDelLimit));
					}
					// commitTxn is called only when something changed and was audited; when
					// nothing changed, the response returns the stored values with an info
					// message.
					if(!historyDiff.isEmpty()){
						AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiff, null,
								AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "systemlog", 1L, null, null, true));
						apiRequest.commitTxn();
						er.setData(inputJson);
						messages.addLocalizedSuccessMessage("sdp.admin.SettingsAction.success.save");
					}
					else {
						er.setData(inputJson.put("non_err_limit", oldNonErrDelLimit).put("err_limit", oldErrDelLimit));
						messages.addLocalizedMesasge(MessageType.INFO, "common.nothing.to.save");
					}
					er.addMessages(messages);
					return new APIResult(er);
				}
				finally {
					// endTxn runs on every exit from the try, including the unchanged branch and
					// any exception from the updates or the audit.
					apiRequest.endTxn();
				}
			}
		}
		// Other operation names, and purge_auto with any operation other than GET or UPDATE, fall
		// through to the parent handler.
		return super.handleOperation(apiRequest);
	}

	/*
	 * In an MDH setup, SD admins who are not organization admins only see logs that have a help desk.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if(MDHSettings.getInstance().isMDHSetup()){
			if(!MDHSettings.getInstance().isOrganizationAdmin() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				Criteria criteria = new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"), null, 1);
				// The help desk condition is and-ed onto any criteria the parent already set, so
				// the parent's scoping is kept.
				query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
			}
		}
	}

	/**
	 * Builds one criteria and uses it for both steps: attachments of matching error log rows are
	 * deleted first, then the rows through deleteAllHelpdeskData.
	 */
	private void handleDeleteAll() throws Exception {
		LOGGER.log(Level.INFO, "Going to delete all error log records");
		// Starts from the current thread's help desk id, applied to HELPDESKID.
		Criteria helpdeskCriteria = new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
		// && binds tighter than ||, so the test reads (MDH and org admin) or (not MDH and
		// SDAdmin); only in those cases are rows with a null HELPDESKID added to the match.
		if(MDHSettings.getInstance().isMDHSetup()&& MDHSettings.getInstance().isOrganizationAdmin()|| (!MDHSettings.getInstance().isMDHSetup()&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))){
			helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"), null, 0));
		}
		// The OCCURREDTIME condition on the current time is and-ed onto the combined help desk
		// criteria.
		helpdeskCriteria = helpdeskCriteria.and(new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), System.currentTimeMillis(), 6));
		ErrorLogUtil.getInstance().deleteErrorLogAttachments(helpdeskCriteria);
		MDHSettings.getInstance().deleteAllHelpdeskData(helpdeskCriteria);
		LOGGER.log(Level.INFO, "Delete all error log records Completed");
	}
	
	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
		return super.getLinks(eid, apiRequest, eob, forListView, includeList);
	}
	
	@Override
	protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path) {

		// The purge_auto link is offered only in an MDH setup, to a user whom MDHSettings reports
		// as org admin but who is not in the SDOrgAdmin request role; its HTTP method comes from
		// the action mapping for purge_auto with put, and the parent's links are added after it.
		if(MDHSettings.getInstance().isMDHSetup() && !apiRequest.isUserInRole("SDOrgAdmin") && MDHSettings.getInstance().isOrganizationAdmin()){
			links.put(apiRequest.er.getLinkAsObject("purge_auto", Operation.getPathForOpertion(path, "purge_auto"),APIFrameworkUtil.getEntityOperationForAction("purge_auto", "put").getHttpMethod()));
		}
		super.addCustomLinks(eid, apiRequest, eob, forListView, includeList, links, path);
	}
}
