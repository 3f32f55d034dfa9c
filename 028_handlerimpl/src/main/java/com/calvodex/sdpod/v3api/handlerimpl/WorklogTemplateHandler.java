/*
 * Handles worklog templates through TemplateHandler under the entity name "base_worklog". Access
 * is checked by client type, then by role, then by the MSP/SCP feature flag, before the parent's
 * authorization runs. The total count comes from cached TemplateDefinition rows for that entity,
 * except in MSP/SCP with worklog templates disabled, where the parent count is used.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import org.json.JSONArray;

public class WorklogTemplateHandler extends TemplateHandler {

	public WorklogTemplateHandler (Entity entity) {
		super(entity);
	}

	public String getEntityNameForTemplate() throws SDPAPIException {
		return "base_worklog";
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray roles, EntityBeanObject entityBeanObject,
			APIRequest apiRequest) throws Exception {
		if ((apiRequest.isFromWebClient() || apiRequest.isFromMobileClient() ||
				apiRequest.isInternalCall())) {
			// A media request with no grandparent in its navigation needs the WorkLogConfig role.
			if (apiRequest.entity.getName().equals("media") &&
					apiRequest.navigationInfo.getGrandParentInfo()==null &&
					!ServiceDeskUtil.getInstance().isUserContainsRole("WorkLogConfig")) {
				return false;
			}
			else if (ServiceDeskUtil.isMSPOrSCP()) {
				// With the flag off in MSP/SCP, only GET gets past this check.
				if (!FeatureConfigurator.IS_WORKLOG_TEMPLATES_ENABLED && 
						!apiRequest.operation.equals(EntityOperation.GET)) {
					return false;
				}
				// A GET here also needs the user to be a technician or to hold SDAccountManager.
				if (apiRequest.operation.equals(EntityOperation.GET) &&
						!ServiceDeskUtil.getInstance().isTechnician() &&
						!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
					return false;
				}
			}
			return super.isAuthorized(authInfo, roles, entityBeanObject, apiRequest);
		}
		// Requests that are not from the web client, the mobile client or an internal call are
		// refused.
		return false;
	}

	protected boolean isNewUDFFlow()
	{
		return true;
	}

	protected Criteria getCriteriaForHistoryRecords() throws Exception {
		return new Criteria(Column.getColumn("TemplateDefinition","ENTITY_ID"), CustomModuleUtil.getEntityID("base_worklog"), 0);
	}

	@Override
	protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
		if (ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_WORKLOG_TEMPLATES_ENABLED) {
			return super.getTotalCount(sq);
		}
		int total_templates;
		// Count the cached worklog template definitions
		Criteria entityCrit = new Criteria(Column.getColumn("TemplateDefinition","ENTITY_ID"), CustomModuleUtil.getModuleDetails("base_worklog").getId(), 0);
		// The given query is not used, so the count covers every cached definition for
		// base_worklog. A cache failure surfaces as an unchecked RuntimeException rather than
		// SDPAPIException.
		try {
			total_templates = this.getFromCache().getDataObject("TemplateDefinition", entityCrit).size("TemplateDefinition");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new Long(total_templates);
	}
}
