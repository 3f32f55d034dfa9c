/*
 * Limits which configuration items a request may reference, and which ones a listing may show,
 * according to the user's sites, roles and resource ownership. getCriteriaForAllowedValues narrows
 * the inherited allowed-values criteria for non-system users. Technicians are filtered by
 * ResourceLocation site. Other users may be filtered by ResourceOwner when a default config flag
 * is on. The base select query is extended with the joins those criteria need. Listing queries are
 * separately scoped on CI.SITEID for users with the "Restrict site access" role.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Vector;

import org.json.JSONObject;

public class CIForRequestHandler extends DefaultEntityHandler {

    public CIForRequestHandler(Entity entity)
    {
        super(entity);
    }

    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception
    {
        // Starts from the inherited criteria. The user filter below is ANDed onto it, or used
        // alone when the inherited criteria is null.
        Criteria ciCriteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
        
        Criteria userCriteria = null;
        // The system user gets no user-based filter.
        if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)){
			if(HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) // Criteria for sites check
	        {
	            Vector siteList = ServiceDeskUtil.getInstance().getSites(apiRequest.userId);

	            if(siteList.size() > 0)
	            {
	                // For example, sites [1,2] give SITEID IN (1,2).
	                userCriteria =  new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteList.toArray(), QueryConstants.IN);
	            }    

	            // An admin, an unrestricted technician, or one with "Resources not in any site"
	            // also sees resources with a null site. With sites [1,2] this becomes SITEID IN
	            // (1,2) OR SITEID null. With no sites it is just SITEID null.
	            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || 
	                    ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))// No I18N
	            {
	                Criteria siteCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, QueryConstants.EQUAL);
	                userCriteria =  (userCriteria == null)? siteCriteria : userCriteria.or(siteCriteria);
	            }
	            else if(userCriteria == null)
	            {
	                // A site-restricted technician with no sites can pick no resource.
	                userCriteria = new Criteria(Column.getColumn("CI", "CIID"), null, QueryConstants.EQUAL);
	            }
	        }
	        else{
	        	// Only when the SHOWWSOFREQINSS default is true are non-technicians limited to
	        	// resources they own. Otherwise they get no user filter.
	        	boolean defaultConfigVal  = (Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
				if(defaultConfigVal){
					userCriteria =  new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, QueryConstants.EQUAL);
				}
	        }
        }
        if(ciCriteria != null){
            ciCriteria = (userCriteria == null) ? ciCriteria : ciCriteria.and(userCriteria);
        }else{
            if(userCriteria != null){
                ciCriteria = userCriteria;
            }
        }
        
        return ciCriteria;
    }

    /**
     * The inner joins keep only CIs that have a Resources row with a component definition and
     * component type. The left joins keep resources that have no location or owner row. Without
     * them, the null-site filter could not match unlocated resources. The ResourceLocation and
     * ResourceOwner joins supply the columns that getCriteriaForAllowedValues filters on.
     */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery ciSQL = super.getSelectQueryWithoutSelectColumns();
        String[] resCol = new String [] {"CIID"};
        String[] ciCol = new String[] {"CIID"};
        Join join = new Join("CI", "Resources", ciCol, resCol, Join.INNER_JOIN);
        ciSQL.addJoin(join);
        join = new Join("Resources", "ComponentDefinition", new String [] {"COMPONENTID"},
                new String [] {"COMPONENTID"}, Join.INNER_JOIN);
        ciSQL.addJoin(join);
        join = new Join("ComponentDefinition", "ComponentType", new String [] {"COMPONENTTYPEID"},
                new String [] {"COMPONENTTYPEID"}, Join.INNER_JOIN);
        ciSQL.addJoin(join);
        join = new Join("Resources", "ResourceLocation", new String [] {"RESOURCEID"},
                new String [] {"RESOURCEID"}, Join.LEFT_JOIN);
        ciSQL.addJoin(join);
        join = new Join("Resources", "ResourceOwner", new String [] {"RESOURCEID"},
                new String [] {"RESOURCEID"}, Join.LEFT_JOIN);
        ciSQL.addJoin(join);
        return ciSQL;
    }

    /**
     * Applies only to users with "Restrict site access" and filters on CI.SITEID using the current
     * user's sites. If that user has no sites and lacks "Resources not in any site", no
     * configuration item is in scope.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
        if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")){
            Criteria ciScopeCriteria = null;
            // Sites are looked up for the user id held by ServiceDeskUtil, not taken from
            // apiRequest.
            Vector userSites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
            if(userSites.size()>0){
                ciScopeCriteria = new Criteria(Column.getColumn("CI", "SITEID"), userSites.toArray(), QueryConstants.IN);
            }
            if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
                if(ciScopeCriteria != null){
                    ciScopeCriteria = ciScopeCriteria.or(new Criteria(Column.getColumn("CI", "SITEID"), null, QueryConstants.EQUAL));
                }else{
                    ciScopeCriteria = new Criteria(Column.getColumn("CI", "SITEID"), null, QueryConstants.EQUAL);
                }
            }
            // With no sites and no "Resources not in any site" role, a null-CIID filter is used so
            // no configuration item is in scope.
            if(ciScopeCriteria == null){
                ciScopeCriteria = new Criteria(Column.getColumn("CI", "CIID"), null, QueryConstants.EQUAL);
            }
            if(ciScopeCriteria != null){
                Criteria queryCriteria = query.getCriteria();
                if(queryCriteria != null){
                    // ANDed with the existing criteria, so scoping can only narrow a query, never
                    // widen it.
                    query.setCriteria(queryCriteria.and(ciScopeCriteria));
                }
                else{
                    query.setCriteria(ciScopeCriteria);
                }
            }
        }
    }
}
