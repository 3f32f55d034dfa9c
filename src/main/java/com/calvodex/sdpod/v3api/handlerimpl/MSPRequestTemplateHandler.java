/*
 * Narrows request-template lookups to the accounts the caller may see, on top of the base template
 * handler. The allowed-values criteria and the per-field criteria each add a subquery on the
 * template-to-account mapping, joined with a LEFT JOIN. Templates with no mapping row come back
 * with a null ACCOUNTID, so they stay visible next to those mapped to the caller's accounts. The
 * availability check puts the current account id into the shared MSP thread-local map under key
 * "1" while the base check runs. It then restores the earlier value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequestTemplateHandler extends RequestTemplateHandler
{
    private static Logger logger = Logger.getLogger(MSPRequestTemplateHandler.class.getName());

    public MSPRequestTemplateHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception
    {
        SelectQuery query = super.getSelectQueryWithoutSelectColumns();
        Long accountID = AccountThreadLocal.getAccountId();

        if(accountID != null && !((Long) 0L).equals(accountID)  )
        {
            new Join("RequestTemplate_List", "ReqtempAccountMapping", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, Join.LEFT_JOIN);
        }
        return query;
    }

	/**
	 * Takes the base allowed-values criteria and, for a caller who is neither an SDAdmin in the
	 * API context nor the API system user, ANDs on a TEMPLATEID IN (subquery) filter. Admins and
	 * the system user get the base criteria unchanged.
	 */
	@Override
	public Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
        Criteria baseCriteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
       
		boolean isViewAll = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin");
		if(!isViewAll && !ServiceDeskUtil.getInstance().isSystemUserInAPI())
    	{
    	    //show only the templates which is created for the accounts associated to the logged in technician
    	    Set accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());

	    	// The subquery picks template ids from RequestTemplate_List LEFT JOINed to
	    	// ReqtempAccountMapping, so a template without mapping rows still yields one row with
	    	// a null ACCOUNTID.
	    	SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            Join join3 = new Join("RequestTemplate_List", "ReqtempAccountMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
            accmappingQuery.addJoin(join3);
        	accmappingQuery.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
	                
	                
	        // Example: with user accounts {5, 7}, a template mapped to 7 matches here, one mapped
	        // only to 9 does not, and one with no mapping is caught by the null test on the next
	        // line.
	        Criteria accountCriteria = new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), accountList.toArray(), QueryConstants.IN);
	                // The null branch keeps account-neutral templates visible to every technician.
	                accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
	        accmappingQuery.setCriteria(accountCriteria);
	        // The subquery is wrapped as a derived column so it can be the right side of the IN on
	        // the outer template id.
	        DerivedColumn templateIdColumn = new DerivedColumn("TEMPLATEID", accmappingQuery);
	        Criteria accMappingcrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateIdColumn, QueryConstants.IN);
	        baseCriteria = baseCriteria.and(accMappingcrit); //NO I18N
    	}
    	
	    return baseCriteria;
	}

	/**
	 * For the associated_accounts field, ORs onto whatever filter the base class built a match for
	 * templates that have no account mapping. A search by account therefore also returns templates
	 * open to all accounts. Other fields pass through unchanged.
	 */
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		
		Criteria crit = super.getCriteriaForField(field, val, comparator);
		if("associated_accounts".equals(field.getName()))
		{
			SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            Join join3 = new Join("RequestTemplate_List", "ReqtempAccountMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
            accmappingQuery.addJoin(join3);
        	accmappingQuery.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
	                
	                
	        // Only a null ACCOUNTID is selected here: the subquery lists template ids whose LEFT
	        // JOIN found no mapping row.
	        Criteria nullaccountCriteria = new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL) ;
	        accmappingQuery.setCriteria(nullaccountCriteria);
	        DerivedColumn templateIdColumn = new DerivedColumn("TEMPLATEID", accmappingQuery);
	        Criteria accMappingcrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateIdColumn, QueryConstants.IN);
	        // OR rather than AND, so the base field match is widened, not narrowed.
	        crit = crit.or(accMappingcrit);	
		}
			
		return crit;
	}
	
    /**
     * Runs the base availability check with the current account id in key "1" of the MSP
     * thread-local map, then puts back the old value.
     */
    @Override
    public boolean isTemplateAvailableForUser(Long templateID) throws Exception {
        boolean authorized;
        HashMap mspThreadLocalMap = MSPThreadLocal.get();
        // The value already under key "1" is captured before any change, so it can be restored
        // after the base call.
        String persistentAccountId = (String) mspThreadLocalMap.get("1");
        // This sits outside the try. With no account id the base check runs as is and the
        // thread-local map is left untouched.
        Long currentAccountId = AccountThreadLocal.getAccountId();
        if(currentAccountId == null)
        {
            return super.isTemplateAvailableForUser(templateID);
        }
        String accountId = currentAccountId.toString();
        try
        {
            // The id is stored as a String, matching the String cast used when the key is read
            // above.
            mspThreadLocalMap.put("1", accountId);
            MSPThreadLocal.set(mspThreadLocalMap);
            authorized = super.isTemplateAvailableForUser(templateID);
        }
        finally
        {
            // Runs in finally, so the captured value, null included, goes back even when the base
            // check throws.
            mspThreadLocalMap.put("1", persistentAccountId);
            MSPThreadLocal.set(mspThreadLocalMap);
        }
        return authorized;
    }
}
