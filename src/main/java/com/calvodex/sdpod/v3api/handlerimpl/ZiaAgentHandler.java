/*
 * API handler for AI agent records, served through the cached entity handler. Both isAuthorized
 * and handleOperation first check the license and, for "run" and "enable", check that some AI
 * vendor is configured. "enable" and "disable" go to a toggle utility and "run" executes the
 * agent. Other named operations are passed to the superclass, and requests with no operation name
 * get an empty response. When user_id is the referring field, its allowed values are limited to
 * active portal users.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZIAAgentUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaAgentHandler extends CachedEntityHandler
{
	private static final Logger LOGGER = Logger.getLogger(ZiaAgentHandler.class.getName());
	
	public ZiaAgentHandler(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{
		validateLicenseAndVendorStatus(apiRequest);
		
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		// The license and vendor check runs here as well as in isAuthorized.
		validateLicenseAndVendorStatus(apiRequest);
		
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_agent");
		String convenienceOperationName = apiRequest.convenienceOperationName;
		Long agentID = apiRequest.entityId;
		if (convenienceOperationName != null)
		{	
			LOGGER.log(Level.INFO, "ZiaAgentHandler ---> handleOperation() called for operation: {0}", convenienceOperationName); //No I18N
			switch(convenienceOperationName) 
			{
				case "enable":	//No I18N
				case "disable":	//No I18N
					ZIAAgentUtil.toggleZiaAgents(agentID, convenienceOperationName, em, er);
					break;
				case "run":		//No I18N
					ZIAAgentUtil.getInstance().executeAgent(agentID, apiRequest ,em, er);
					break;
				default:
					// Operations other than these three return the superclass result directly,
					// with no audit entry added here.
					return super.handleOperation(apiRequest);
			}
		}
		er.addMessages(em);
		UserAuditUtil.getInstance().addUserAuditLogEntryForAPIConvenienceOperation(apiRequest);
		
		return new APIResult(er);
	}
	
	@Override
	@SuppressWarnings("unchecked") 
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit,Entity referEnt,Long id,Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins ,APIRequest apiRequest) throws Exception
    {
		// For user_id, the base criteria are replaced, not combined: the user must be ACTIVE and
		// match the "id" in the referenced data. optLong gives 0 when "id" is absent.
		if(referringField.getName().equalsIgnoreCase("user_id"))
		{
			Criteria statusActive = new Criteria(new Column("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
			Criteria userIdIn = new Criteria(new Column("AaaUser","USER_ID"), new Object[]{Long.valueOf(((JSONObject) referEntData).optLong("id"))}, QueryConstants.IN);
			Criteria finalCriteria = statusActive.and(userIdIn);
			return finalCriteria;
		}
		else
		{
			return super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,id,referringField,referEntData,currentValueInDB,joins,apiRequest);
		}
    }
	
	/**
	 * Every call needs the agent license. Only "run" and "enable" also need a configured AI
	 * vendor. Both failures throw code 4510 with different message keys, and "disable" passes
	 * without the vendor check.
	 */
	private void validateLicenseAndVendorStatus(APIRequest apiRequest) throws Exception
	{
		if(!AIUtil.isZiaAgentEnabled()) {
			throw new SDPAPIException("zia.agent.license.alert", 4510);
		}
		if("run".equals(apiRequest.convenienceOperationName) || "enable".equals(apiRequest.convenienceOperationName))
		{
			boolean isVendorEnabled = PlatformAIUtil.isAnyPlatformAIVendorConfigured();
			if(!isVendorEnabled) {
				LOGGER.info("None of the AI Vendors are configured. Hence this operation cannot be performed. Operation:::" + apiRequest.convenienceOperationName);
				throw new SDPAPIException("zia.agent.enable.alert", 4510);
			}
		}
	}
	
}
