/*
 * Validates and preprocesses a link between a service template and an SLA. validate rejects any
 * diff that touches sla or template, then chains the superclass check, the user group check and
 * the deleted check with &&, so each later check runs only if the earlier ones return true. The
 * two private checks either throw SDPAPIException 4001 or return true. validateUserGroup compares
 * the submitted groups with the template's allowed group ids, read from cached
 * ServiceUserGroupMapping rows. preProcess empties the user groups when the association becomes
 * the default SLA.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CriteriaRuleBeanObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SCTemplateSLAAssociationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SCTemplateSLAAssociationValidator extends DefaultEntityValidator 
{
	
	private static Logger logger = Logger.getLogger(SCTemplateSLAAssociationValidator.class.getName());
	
	public SCTemplateSLAAssociationValidator(Entity entity) 
	{
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception 
	{
		SCTemplateSLAAssociationBean associationBean = (SCTemplateSLAAssociationBean) currentBean;
		
		// CHECK IF SLA OR TEMPLATE IS TRYING TO BE UPDATED
		if(diff != null && (diff.containsKey("sla") || diff.containsKey("template")))
		{
			logger.log(Level.SEVERE, "Template or SLA cannot be Updated for a SLA Association");
			throw new SDPAPIException(4001, diff.containsKey("sla") ? "sla" : "template");
		}
		
		// The order matters: the superclass validation runs first, and validateDeleted is reached
		// only after validateUserGroup has passed.
		return super.validate(diff, currentBean, apiRequest) &&
				validateUserGroup(associationBean, apiRequest) &&
				validateDeleted(diff, associationBean, apiRequest);
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception 
	{
		SCTemplateSLAAssociationBean assnBean = (SCTemplateSLAAssociationBean) currentBean;
		
		// This runs only when is_default_sla is part of the diff and its new value is true. Once
		// the groups are an empty array, validateUserGroup's length test skips all of its checks.
		if(diff != null && diff.containsKey("is_default_sla") && assnBean.getIsDefaultSla())
		{
			// For a default SLA, no user group can be associated directly.
			assnBean.setUserGroups(new JSONArray());
		}
	}
	
	private boolean validateUserGroup(SCTemplateSLAAssociationBean currentBean, APIRequest apiRequest) throws Exception
	{
		JSONArray userGroups = currentBean.getUserGroups();
		// A null or empty group list passes without any lookup.
		if(userGroups !=null && userGroups.length() > 0)
		{
			// This rejects only groups the caller supplied in this request. Groups already on a
			// default-SLA bean but not given by the user do not trip this test.
			if(currentBean.isUserGivenField("user_groups") && currentBean.getIsDefaultSla())
			{
				logger.log(Level.SEVERE, "Can not associate user groups to a default service template-sla association");
				Field ugField = this.entity.getFieldByName("user_groups");
				throw new SDPAPIException(4001, ugField.getName());
			}
			
			List<Long> allowedUserGroups = new ArrayList<Long>();
			// Retrieve all user groups associated with this template
			Long templateId = currentBean.getTemplate().getId();
			DataObject tpltUserGroupsDao = RequestTemplateCacheUtil.getInstance().getServiceUserGroupsCache();
			// Filters the cached mapping rows down to those whose SERVICETEMPLATEID equals this
			// template's id, and collects each row's USERGROUPID.
			Criteria tpltCri = new Criteria(Column.getColumn("ServiceUserGroupMapping", "SERVICETEMPLATEID"),templateId,QueryConstants.EQUAL);
			Iterator<Row> itr = tpltUserGroupsDao.getRows("ServiceUserGroupMapping", tpltCri); 
			while(itr.hasNext())
			{					
				allowedUserGroups.add((Long)itr.next().get("USERGROUPID"));
			}
			
			if(allowedUserGroups.size()==0)
			{
				//if no user group is associated with the template, all the user groups are assumed to be allowed.
				allowedUserGroups = UserGroupUtil.getInstance().getUserGroupList();
			}
			// Under an MSP license this replaces the list built above outright, including the
			// all-groups fallback, with the groups allowed for this template in the request's
			// context.
			if (ServiceDeskUtil.getInstance().isMSPLicense())
			{
				allowedUserGroups = UserGroupUtil.getInstance().getAllowedUserGroupsForTemplate(apiRequest, templateId);
			}
			
			//Check if all the user groups are allowed for the template
			for (int i=0; i< userGroups.length(); i++)
			{
				CriteriaRuleBeanObject ugObj = (CriteriaRuleBeanObject) userGroups.opt(i);
				Long ugId = ugObj.getId();
				
				// List.contains uses Long.equals, so ids match by value, not by reference.
				if(!allowedUserGroups.contains(ugId))
				{	
					logger.log(Level.SEVERE, "User group {0} can not be associated", ugId);
					Field ugField = this.entity.getFieldByName("user_groups");
					throw new SDPAPIException(4001,ugField.getName());
				}
			}
		}
		
		return true;
	}
	
	private boolean validateDeleted(Map<String, FieldDiff> diff, SCTemplateSLAAssociationBean currentBean, APIRequest apiRequest) throws SDPAPIException
	{
		// Both flags are unboxed in the conditions below.
		Boolean slaDeleted = currentBean.getSLA().getDeleted();
		Boolean deleted = currentBean.getDeleted();
		
		// The caller may not set deleted to true. A user-given false, or a deleted value not
		// supplied in the request, passes.
		if(currentBean.isUserGivenField("deleted") && deleted)
		{
			throw new SDPAPIException(4001, "deleted");
		}
		Boolean isDefaultSla = currentBean.getIsDefaultSla();
		// check if the user is trying to set an inactive SLA as default
		if(currentBean.isUserGivenField("is_default_sla") && isDefaultSla && (deleted || slaDeleted))
		{
			logger.log(Level.SEVERE, "Can not set inactive SLA as default");
			throw new SDPAPIException(4001, "is_default_sla");
		}
	
		return true;
	}
	
}
