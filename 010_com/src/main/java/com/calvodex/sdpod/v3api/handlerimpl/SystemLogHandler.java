/*
 * Serves the v3 API for ErrorLog records. isAuthorized admits only org admins and SDAdmins, and
 * narrows further by operation and by whether the record has a help desk. handleOperation runs the
 * "purge" bulk delete under a process-wide flag, and reads or updates two cleanup limits in global
 * config for "purge_auto". Scoping and link building add help-desk-specific rules in an MDH setup.
 * The delete permission is read from global config once, when the class loads.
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
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemLogHandler extends DefaultEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(SystemLogHandler.class.getName());

	/**
	 * Fixed for the life of the loaded class, so a later change to ALLOW_ERRORLOG_USER_DELETE is
	 * not picked up here.
	 */
	private static final boolean IS_DELETE_ALLOWED;

	static
	{
		String globalConfigForDelete = null;
		try
		{
			globalConfigForDelete = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_ERRORLOG_USER_DELETE", "ERRORLOG");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the GlobalConfig value", e);
		}
		// If the lookup threw or returned null, parseBoolean gives false, so delete and purge stay
		// blocked; only "true", in any letter case, enables them.
		IS_DELETE_ALLOWED = Boolean.parseBoolean(globalConfigForDelete);
	}

	public SystemLogHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
		boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

		// Users with neither role are refused before any operation-specific rule is checked.
		if(!isOrgAdmin && !isSDAdmin)
		{
			return false;
		}

		// When deletion is disabled, delete and purge are refused even for admins.
		if(!IS_DELETE_ALLOWED && info.operationName != null 
			&& (info.operationName.equals("delete") || info.operationName.equals("purge"))
		)
		{
			return false;
		}

		// The constant-first equals keeps a null operationName from throwing here.
		if("purge_auto".equals(info.operationName) && !isOrgAdmin)
		{
			return false;
		}

		// With no bean object, only the operation-level checks above apply before the parent
		// check.
		if(eob != null)
		{
			boolean isEsmDirectoryRecord = eob.isNull("helpdesk");
			// A record with a null helpdesk needs org admin and any other record needs SDAdmin, so
			// holding only one role gives access to only one kind of record.
			if(isEsmDirectoryRecord && !isOrgAdmin)
			{
				return false;
			}
			else if(!isEsmDirectoryRecord && !isSDAdmin)
			{
				return false;
			}
		}

		// Passing every rule above still requires the parent handler's check.
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		String convenienceOperationName = apiRequest.convenienceOperationName;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
		AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);

		// The check is repeated here with authInfo built for the convenience operation, and
		// failure gives error 4002.
		if(!isAuthorized(authInfo, null, apiRequest.inputData.getCurrentBeanObject(), apiRequest))
		{
			throw new SDPAPIException(4002);
		}

		if(convenienceOperationName.equals("purge"))
		{
			// only one purge may run at a time
			if(IS_PURGE_OPERATION_RUNNING.compareAndSet(false, true))
			{
				try
				{
					handleDeleteAll();
				}
				catch(Exception e)
				{
					LOGGER.log(Level.SEVERE, "Exception occurred During Delete All", e);
					// Any failure during deletion is logged and reported as 4004, so the success
					// message and user audit are only reached after a completed purge.
					throw new SDPAPIException("sdp.support.errorlog.listview.deleteall.failure.defaulterror", 4004);
				}
				finally
				{
					// Cleared in finally so that a failed purge does not leave every later purge
					// refused with "previous request in progress".
					IS_PURGE_OPERATION_RUNNING.set(false);
				}
				EntityMessages messages = new EntityMessages();
				messages.addLocalizedSuccessMessage("sdp.support.errorlog.listview.deleteall.success");
				er.addMessages(messages);
				addUserAuditForConvenienceOperation(apiRequest);
				return new APIResult(er);
			}
			else
			{
				Thread.dumpStack();
				// A second purge arriving while one runs is refused with 4001 rather than waiting.
				throw new SDPAPIException("sdp.admin.previous.request.on.progress", 4001);
			}
		}

		else if("purge_auto".equals(convenienceOperationName))
		{
			// GET returns the stored limits, under the same keys that UPDATE accepts.
			if(apiRequest.operation == EntityOperation.GET)
			{
				int nonErrDelLimit = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("CLEANUP_ERROR_LOG_LIMIT", "CLEANUP_TASK");
				int errDelLimit = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("ERROR_RETAIN_DAYS", "ERRORLOG_CLEANUP_TASK");

				JSONObject result = new JSONObject();
				result.put("non_err_limit", nonErrDelLimit).put("err_limit", errDelLimit);

				er.setData(result);
				return new APIResult(er);
			}

			else if(apiRequest.operation == EntityOperation.UPDATE)
			{
				JSONObject inputJson = apiRequest.inputData.getInputJSON();
				// Missing keys default to the stored values.
				int nonErrDelLimit = inputJson.optInt("non_err_limit", GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("CLEANUP_ERROR_LOG_LIMIT", "CLEANUP_TASK"));
				int errDelLimit = inputJson.optInt("err_limit", GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("ERROR_RETAIN_DAYS", "ERRORLOG_CLEANUP_TASK"));
				EntityMessages messages = new EntityMessages();

				// A positive err_limit may not be below non_err_limit: err_limit 5 with
				// non_err_limit 10 is refused, while err_limit 0 skips the check.
				if(errDelLimit > 0 && errDelLimit < nonErrDelLimit)
				{
					throw new SDPAPIException("system.log.err.limit.less.than", 4001);
				}

				// Current values are read again so that only the keys that changed are written and
				// audited.
				int oldNonErrDelLimit = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("CLEANUP_ERROR_LOG_LIMIT", "CLEANUP_TASK");
				int oldErrDelLimit = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("ERROR_RETAIN_DAYS", "ERRORLOG_CLEANUP_TASK");

				try
				{
					// The transaction is always ended in the finally block, but it is committed
					// only when at least one value changed.
					apiRequest.beginTxn();
					ArrayList<FieldDiff> historyDiff = new ArrayList<FieldDiff>();

					if(nonErrDelLimit != oldNonErrDelLimit)
					{
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("CLEANUP_ERROR_LOG_LIMIT", "CLEANUP_TASK", String.valueOf(nonErrDelLimit));
						historyDiff.add(new FieldDiff("CLEANUP_ERROR_LOG_LIMIT", oldNonErrDelLimit, nonErrDelLimit));
					}

					if(errDelLimit != oldErrDelLimit)
					{
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("ERROR_RETAIN_DAYS", "ERRORLOG_CLEANUP_TASK", String.valueOf(errDelLimit));
						historyDiff.add(new FieldDiff("ERROR_RETAIN_DAYS", oldErrDelLimit, errDelLimit));
					}

					// One admin audit entry records all changed fields together, with their old
					// and new values.
					if(!historyDiff.isEmpty())
					{
						AdminAuditHistoryUtil.getInstance()
							.populateAdminAuditHistory
							(
								historyDiff, null,
								AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "systemlog", 1L, null, null, true)
							);
						// The commit comes after both the config updates and the audit entry have
						// been made.
						apiRequest.commitTxn();
						er.setData(inputJson);
						messages.addLocalizedSuccessMessage("sdp.admin.SettingsAction.success.save");
					}
					else
					{
						// With nothing changed, the stored values overwrite the inputJson keys;
						// for an input of {} the response shows the current limits.
						er.setData
						(
							inputJson
								.put("non_err_limit", oldNonErrDelLimit)
								.put("err_limit", oldErrDelLimit)
						);
						messages.addLocalizedMesasge(MessageType.INFO, "common.nothing.to.save");
					}
					er.addMessages(messages);
				}
				finally
				{
					apiRequest.endTxn();
				}

				return new APIResult(er);
			}
		}
		// Other convenience operations, and purge_auto with operations other than GET and UPDATE,
		// fall through to the parent.
		return super.handleOperation(apiRequest);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		// Parent scoping runs first; the help desk criterion is then added to whatever it set.
		super.applyScopingRulesForSelectQuery(query, apiRequest);

		if
		(
			MDHSettings.getInstance().isMDHSetup() 
			&& !MDHSettings.getInstance().isOrganizationAdmin()
			&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
		)
		{
			// The help desk criterion is ANDed with the criteria set by the parent scoping. This
			// applies to SDAdmins in an MDH setup who are not org admins.
			Criteria criteria = new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"), null, 1);
			// If the parent set no criteria, the help desk criterion becomes the whole filter.
			query.setCriteria(query.getCriteria() == null ? criteria : query.getCriteria().and(criteria));
		}
	}

	/**
	 * Static, so the one-purge-at-a-time rule covers all instances of this handler in the loaded
	 * class.
	 */
	private static final AtomicBoolean IS_PURGE_OPERATION_RUNNING = new AtomicBoolean(false);

	private void handleDeleteAll() throws Exception
	{
		LOGGER.log(Level.INFO, "Going to delete all error log records");
		// The base condition uses the current thread's help desk from MDHThreadLocal.
		Criteria helpdeskCriteria = new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
		if
		(
			(MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin())
			|| (!MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		)
		{
			// An org admin in an MDH setup, or an SDAdmin outside MDH, also matches rows whose
			// HELPDESKID is compared against null.
			helpdeskCriteria = helpdeskCriteria.or( new Criteria(Column.getColumn("ErrorLog", "HELPDESKID"), null, 0) );
		}

		// The OCCURREDTIME bound uses the time taken once, when the criteria is built, rather than
		// when each row is deleted.
		helpdeskCriteria = helpdeskCriteria.and
		(
			new Criteria
			(
				Column.getColumn("ErrorLog", "OCCURREDTIME"),
				System.currentTimeMillis(),
				6
			)
		);

		// Attachments are removed with the same criteria before the records themselves.
		ErrorLogUtil.getInstance().deleteErrorLogAttachments(helpdeskCriteria);
		MDHSettings.getInstance().deleteAllHelpdeskData(helpdeskCriteria);
		LOGGER.log(Level.INFO, "Delete all error log records Completed");
	}

	@Override
	protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception
	{
		return super.getLinks(eid, apiRequest, eob, forListView, includeList);
	}
	
	@Override
	protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path)
	{
		// The purge_auto link is added only in an MDH setup, for a user who counts as an org admin
		// in MDHSettings but is not in the SDOrgAdmin request role.
		if
		(
			MDHSettings.getInstance().isMDHSetup() && !apiRequest.isUserInRole("SDOrgAdmin") && MDHSettings.getInstance().isOrganizationAdmin()
		)
		{
			links.put(apiRequest.er.getLinkAsObject("purge_auto", Operation.getPathForOpertion(path, "purge_auto"), APIFrameworkUtil.getEntityOperationForAction("purge_auto", "put").getHttpMethod()));
		}
		super.addCustomLinks(eid, apiRequest, eob, forListView, includeList, links, path);
	}

	// Adds a user audit entry for non-GET convenience operations from external calls
	private void addUserAuditForConvenienceOperation(APIRequest apiRequest)
	{
		// Audit failures are logged and swallowed, so a purge that already completed still reports
		// success.
		try 
		{
			String convenienceOperationName = apiRequest.convenienceOperationName;
			// Internal calls and GET operations add no audit entry.
			if(!apiRequest.isInternalCall() && !apiRequest.operation.equals(EntityOperation.GET))
			{
				JSONObject userAuditObject = new JSONObject();
				userAuditObject.put("action", convenienceOperationName);
				userAuditObject.put("module", apiRequest.entity.getName());
				UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Error while adding user audit for convenience operation", e);
		}
	}
}
