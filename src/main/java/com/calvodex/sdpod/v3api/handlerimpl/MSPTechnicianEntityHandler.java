/*
 * Adapts the technician handler to accounts. A convenience operation can attach a technician to
 * the instance, and the associated_accounts field falls back to the TECHNICIANID column. Allowed
 * values for three fields are filtered here instead of in the base class. Roles leave out
 * account-manager and point-of-contact, and also account-admin for a site admin who is not an
 * account admin. Accounts are limited to the logged-in user's cached mappings, and all_domain is
 * handled by the MSP user util.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

public class MSPTechnicianEntityHandler extends TechnicianEntityHandler
{
	public MSPTechnicianEntityHandler(Entity entity) throws Exception
	{
		super(entity);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query,  apiRequest);
	}
	
	 // Override this for associated_accounts(Null)
    @Override
    public String getReferringColumnName(Field refField) throws Exception
    {
        // The base result comes first. TECHNICIANID is used only when the base returns null for
        // associated_accounts, so any column the base gives wins.
        String toReturn = super.getReferringColumnName(refField);
        if( toReturn == null && "associated_accounts".equals(refField.getName()) )
        {
           toReturn =  "TECHNICIANID";
        }
    
        return toReturn;
    }
	
    @Override
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
    {
    	SelectQuery query = super.getSelectQueryWithoutSelectColumns();
    		
    	return query;
    }


    // Override to associate technician to instance in case for other actions return to super class
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
    {
        String operation = apiRequest.convenienceOperationName;
        // This operation goes to the MSP user util; every other operation goes on to the
        // technician handler.
        if("associate_to_instance".equals(operation)) // No I18N
        {
            return MSPUserAPIUtil.getInstance().associateTechnicianToInstance(apiRequest);
        }

    	return super.handleOperation(apiRequest);
    }


    // Restricts allowed values for associated roles, accounts and domains
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
    {
        // For the three named fields the base class's modification is not called, so only the
        // filters written here apply to them.
        if("associated_roles".equals(referringField.getName()))  // NO I18N
        {
            // Account manager and point of contact roles are never offered;
            // a site admin who is not an account admin cannot assign the account admin role
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAccountManager",QueryConstants.NOT_EQUAL));
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDPointOfContact",QueryConstants.NOT_EQUAL));

            // Both role tests run on the current user. The account-admin role is hidden only for a
            // site admin who lacks it.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin"))
            	{
            		baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAccountAdmin",QueryConstants.NOT_EQUAL));
            	}

        }
        else if("associated_accounts".equals(referringField.getName())) // NO I18N
        {
            // The account ids come from the technician-account mapping cache for the current user
            // id. The allowed accounts are those ids, put in the IN list on ORG_ID.
            Vector associatedAccIdsOfLoggedInUser = MSPUserAPIUtil.getInstance().getTechnicianAccountMappingCache(ServiceDeskUtil.getInstance().getUserId()); // NO I18N
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), associatedAccIdsOfLoggedInUser.toArray(), QueryConstants.IN));
        }
        else if("all_domain".equals(referringField.getName())) // NO I18N
        {
            baseCrit = MSPUserAPIUtil.getInstance().modifyCriteriaForAllDomainAllowedValues(baseCrit);
        }
        else 
        {
        	baseCrit = super.modifyCriteriaForReferEntityAllowedValues( baseCrit, referEnt, id, referringField, referEntJSON,  currentValueInDB,  apiRequest);
        }
    
        return baseCrit;
    }

}
