/*
 * Template handler for worklog templates, tied to the "base_worklog" entity. Access is limited to
 * web, mobile and internal calls before the superclass check. When the entity is "media" and there
 * is no grandparent in the navigation, the user also needs the WorkLogConfig role. History records
 * and the total count are both filtered by the entity ID of base_worklog.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONArray;

/**
 * Handler for WorklogTemplate
 *
 */

public class WorklogTemplateHandler extends TemplateHandler {
	
	public WorklogTemplateHandler(Entity entity) {
		super(entity);
	}
	
	public String getEntityNameForTemplate() throws SDPAPIException {
		return "base_worklog";
	}

	@Override
    public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception{
		if(!apiRequest.isFromWebClient() && !apiRequest.isFromMobileClient() && !apiRequest.isInternalCall())
    	{
    		return false;
    	}
    	if(apiRequest.entity.getName().equals("media")){
    		// Only a top-level media request, one with no grandparent navigation, needs the
    		// WorkLogConfig role.
    		if(apiRequest.navigationInfo.getGrandParentInfo()== null && !ServiceDeskUtil.getInstance().isUserContainsRole("WorkLogConfig")){
    			return false;
    		}
    	}
    	return super.isAuthorized(info, definedRoles, eob, apiRequest);    	
    }
	
	protected boolean isNewUDFFlow()
	{
		return true;
	}
	
	protected  Criteria getCriteriaForHistoryRecords(){
		return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getEntityID("base_worklog"), QueryConstants.EQUAL);
	}
	
	/**
	 * Counts the cached TemplateDefinition rows for base_worklog and ignores the given query. A
	 * lookup failure is rethrown unchecked rather than returned as zero.
	 */
	protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
		Criteria entityCrit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getModuleDetails("base_worklog").getId(), QueryConstants.EQUAL);
		int total_templates = 0;
		try {
			total_templates = getFromCache().getDataObject("TemplateDefinition", entityCrit).size("TemplateDefinition");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new Long(total_templates);
	}
}
