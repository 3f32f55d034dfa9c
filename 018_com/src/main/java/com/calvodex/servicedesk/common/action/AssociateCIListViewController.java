/*
 * Builds the select query behind a table view of asset CIs. It first picks a base query by the
 * "category" value: a user's assets, a department's assets, or assets of a CI type and its related
 * types. It then narrows that query by site. Each chosen value comes from the request attribute
 * first and from the view's state parameter otherwise, and is written back to the state parameter
 * so later fetches of the same view reuse it. The three private builders each take a base query
 * from HdCMDBUtil and AND one more criterion onto its existing criteria. After the site filter,
 * joins and display columns are added and rows are ordered by CI name.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AssociateCIListViewController extends TableRetrieverAction{

	private static Logger logger = Logger.getLogger(AssociateCIListViewController.class.getName());
    /**
     * The whole body sits in one try block. Any exception is printed and rethrown. sql is null
     * when no base query was chosen, and also for an unknown category.
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        logger.log(Level.FINE,"inside fetchAndCacheSelectQuery");
        HttpServletRequest request = viewCtx.getRequest();
        String category = (String) request.getAttribute("category");
    	Long ciTypeId=null;
        String ciType = null;
        String user = null;
        Long userID=null;
        SelectQuery sql = null;
        
        try{
        // A request attribute wins; the stored state parameter is used only when the attribute is
        // absent.
        if (category == null) {
            category = (String) viewCtx.getStateParameter("category");
        }
        if (category != null) {
            // Stored back so a later request without the attribute keeps the same category.
            viewCtx.setStateParameter("category", category );
        }
        if ("userasset".equals(category) || "deptasset".equals(category)) {
            userID = (Long) request.getAttribute("userID");
            if (userID == null) {
                user = (String) viewCtx.getStateParameter("userID");
                // A value that fails to parse is ignored and leaves userID null, which sends the
                // flow to the all-asset fallback below.
                if (user != null){
                        try {
                                userID = Long.parseLong(user.trim());
                        }
                        catch (NumberFormatException nf) {
                        }
                }
            }   
            logger.log(Level.FINE,"UserID : "+userID+" userName : "+ServiceDeskUtil.getInstance().getUserName(userID));
            // Zero or negative IDs count as missing. Only a usable ID is saved to the state;
            // otherwise the view falls back to every asset CI instead of returning nothing.
            if (userID != null && userID > 0) {
                    viewCtx.setStateParameter("userID", userID.toString());
                    if ("userasset".equals(category)) {
                        sql = getUserAssetCIsSQL(userID);        
                    }
                    else if ("deptasset".equals(category)) {
                        // The department is looked up from the requester, so deptasset lists CIs
                        // whose ResourceOwner row carries that department rather than only the
                        // user's own CIs.
                        Long deptID =  DBUtilities.getInstance().getDepartmentOfRequester(userID );
                        sql = getDepartmentAssetCIsSQL(deptID);        
                    }
            }
            else
            {
                    logger.log(Level.SEVERE, "NO USERID PROVIDED "+userID+" Downgrading to AllAsset");
                    sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
            }
        }
        else if("typewiseasset".equals(category)){
        	ciTypeId = (Long) request.getAttribute("ciTypeID");
            if (ciTypeId == null) {
            	ciType = (String) viewCtx.getStateParameter("ciTypeID");
                if (ciType != null) {
                        try {
                                ciTypeId = Long.parseLong(ciType);
                        }
                        catch (NumberFormatException ex) {
                        }
                }
            }
            // A missing, unparsable or zero type ID lists all asset CIs, and in that case the type
            // is not stored in the state.
            if (ciTypeId == null || ciTypeId==0) {
            	sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
            }
            else {
                    sql = getAllAssetCIsByTypeSQL(ciTypeId);
                    viewCtx.setStateParameter("ciTypeID",ciTypeId.toString());
            }
        }
        else {
                // sql stays null here, so the site filter, joins and columns are skipped and null
                // is returned.
                logger.log(Level.SEVERE, "category parameter [{0}] null or invalid", category);
                
        }
        if( sql != null ){
            Long siteId = (Long) request.getAttribute("siteID");
            String contextSearch = (String) viewCtx.getStateParameter("siteID");
            // An explicit siteID attribute beats the stored one; a blank or non-numeric stored
            // value leaves siteId null.
            if (siteId == null && contextSearch != null) {
                try {
                		siteId = new Long(contextSearch.trim());
                }
                catch (NumberFormatException nf) {
	            }   
            }
            if (siteId != null) {
	            viewCtx.setStateParameter("siteID", siteId.toString());
            }

            Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
            String user_type = ServiceDeskUtil.getInstance().getUserType(loggedUser);
            logger.log(Level.FINE,"logged in User ID "+loggedUser+" UserName "+ ServiceDeskUtil.getInstance().getUserName(loggedUser)+" UserType "+ user_type);			
            Vector userSites_Tech=ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedUser);		
            // True when the user's site mapping holds a null entry; it is used below to also admit
            // CIs that have no site.
            boolean notAssociatedSite=userSites_Tech.contains(null);
            // Site filtering happens only in restricted-access mode, for SDAdmin users, or for
            // technicians in the all-access map; anyone else gets the base query with no site
            // criterion at all.
            if( HdServiceDeskUtil.getInstance().isRestrictedAccess() || HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") 
            		||ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(loggedUser)) {                
                Vector userSites = HdServiceDeskUtil.getInstance().getSites(loggedUser);
                Map allSites = ServiceDeskUtil.getInstance().getAllActiveSites();			
                // Requesters are given every active site rather than their own mapped sites.
                if("Requester".equalsIgnoreCase(user_type)){
               	  userSites=new Vector(allSites.keySet());
                }                
                Criteria siteCriteria = null;
                // From here on, -2 means no site was chosen and selects the user's sites. 0
                // selects CIs whose SITEID is null, and any other value selects that one site
                // within the user's sites.
                if(siteId == null) {
                	siteId = -2l;
                }
                // With an empty site list this block adds nothing, and siteCriteria stays null
                // until the checks below.
                if(userSites.size()>0){
                	// Worked cases with user sites {5,7}: -2 gives a criterion on CI.SITEID built
                	// from the site list; 0 adds nothing here and takes the null branch below; 5
                	// gives CI.SITEID equal to 5 alone; 9, outside the list, gives the list
                	// criterion ANDed with 9, which no row can satisfy.
                	if (siteId.longValue() == -2 || (siteId.longValue() != 0 && !userSites.contains(siteId))) {	               
                    	siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), userSites.toArray(), 8);
                	}

                	if (!siteId.equals(new Long(-2)) && !siteId.equals(new Long(0)) )
                	{
                        if(siteCriteria != null) {
                            siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("CI", "SITEID"), siteId, 0));
                    	}
                    	else
                    	{
                    		siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), siteId, 0);
                    	}
                	}
                	else if(siteId.equals(new Long(0))) {
                        if(siteCriteria != null) {
                            siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("CI", "SITEID"), null, 0));
                    	}
                    	else
                    	{
                    		siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), null, 0);
                    	}
                	}
                }	                
                // && binds tighter than ||, so this reads: siteId is -2 or 0, and the user lacks
                // the "Restrict site access" role, has a null site mapping, or holds SDAdmin. In
                // that case CIs without a site are ORed in; for example, -2 with sites {5,7}
                // yields the {5,7} criterion OR SITEID null.
                if( ( (!HdServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") ) || notAssociatedSite )
                		&& ( siteId.equals(new Long(-2) ) || siteId.equals(new Long(0)) )  ||  
                	( ( HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && siteId.equals(new Long(-2)) ) || 
                 			( HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && siteId.equals(new Long(0)) ) )	) {
                	if(siteCriteria != null) {
                		siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("CI", "SITEID"), null, 0));
                	}
                	else {
                		siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), null, 0);
                	}
                }
                logger.log(Level.FINE, "siteCriteria "+siteCriteria);

                Criteria cr = sql.getCriteria();
                logger.log(Level.FINE, "existing criteria "+cr);

                // Fallback when no CI.SITEID criterion was built, for instance with an empty site
                // list. It filters on ResourceLocation.SITEID instead, by the chosen site, or by
                // null for 0; for -2 nothing is added.
                if (siteCriteria == null) {
                	if (!siteId.equals(new Long(-2) ) && !siteId.equals(new Long(0)) )
                	{
                		siteCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
                	}
                	else if(siteId.equals(new Long(0))){
                		siteCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, 0);
                	}
                }		

                // The site criterion is ANDed onto whatever the base builder set, so category and
                // site filters both apply.
                sql.setCriteria(cr.and(siteCriteria));
            }

            // add the other tables:
            Join compDefJoin = new Join("Resources", "ComponentDefinition",
                            new String[] {"COMPONENTID" }, new String[] {"COMPONENTID" }, 1);
            sql.addJoin(compDefJoin);
            // Checked so ResourceOwner is not joined a second time when the base query already has
            // it. The AaaUser and DepartmentDefinition joins below hang off ResourceOwner, so it
            // must be in the query before them.
            if(!sql.getTableList().contains(Table.getTable("ResourceOwner"))){
                    Join ownerJoin = new Join("Resources", "ResourceOwner",
                                    new String[] {"RESOURCEID" }, new String[] {"RESOURCEID" }, 1);
                    sql.addJoin(ownerJoin);
            }
            Join aaUserJoin = new Join("ResourceOwner", "AaaUser",
                            new String[] {"USERID" }, new String[] {"USER_ID" }, 1);
            sql.addJoin(aaUserJoin);
            Join joinDeptDef = new Join("ResourceOwner", "DepartmentDefinition", new String[] { "DEPTID" }, 
                                                new String[] { "DEPTID" }, 1);
            sql.addJoin(joinDeptDef);
            // Site names come from SDOrganization, matched by CI.SITEID against ORG_ID.
            Join joinSite = new Join("CI", "SDOrganization", new String[] { "SITEID" }, 
                                                new String[] { "ORG_ID" }, 1);
            sql.addJoin(joinSite);

            // For each lookup table both the ID and the display name are selected.
            sql.addSelectColumn(Column.getColumn("CI", "CIID"));
            sql.addSelectColumn(Column.getColumn("CI", "CINAME", "AssetName"));
            sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sql.addSelectColumn(Column.getColumn("Resources", "SERIALNO", "SerialNo"));
            sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
            sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME", "CIType")); 

            sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
            sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "ProductName")); 
            sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
            sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME","Department"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "User"));		
		
            sql.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
            sql.addSelectColumn(Column.getColumn("SDOrganization","NAME","Site"));	
    	
            // Rows come back ordered by CI name, ascending.
            sql.addSortColumn( new SortColumn( Column.getColumn("CI", "CINAME"), true ) );
            logger.log(Level.FINE, "Select query is :: "+RelationalAPI.getInstance().getSelectSQL(sql));
        }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	throw ex;
        }
        return sql;

    }


    

    /**
     * Starts from the owned-asset query and restricts it to ResourceOwner rows whose DEPTID equals
     * deptID. If the base query has no criteria, this criterion stands alone; otherwise it is
     * ANDed on.
     */
    private SelectQuery getDepartmentAssetCIsSQL(Long deptID) throws Exception {
        SelectQuery sql = HdCMDBUtil.getInstance().getOwnedAssetCIsSQL();
        Criteria criteria = sql.getCriteria();
        if (criteria == null) {
            criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"),deptID,0);
        }
        else {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"),deptID,0));
        }
        Criteria crit = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"),deptID,0);
        
        sql.setCriteria(criteria);

        return sql;
    }
   
    /**
     * Same shape as the department builder, but the criterion matches ResourceOwner.USERID against
     * the given user.
     */
    private SelectQuery getUserAssetCIsSQL(Long userID) throws Exception {
        SelectQuery sql = HdCMDBUtil.getInstance().getOwnedAssetCIsSQL();
        Criteria criteria = sql.getCriteria();
        if (criteria == null) {
            criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"),userID,0);
        }
        else {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "USERID"),userID,0));
        }
        sql.setCriteria(criteria);

        return sql;
    }

    /**
     * Collects the type IDs that CMDBUtil returns for ciType into a fresh Vector and copies them
     * into a Long array for the criterion. It then restricts CIType.TYPEID to that set on top of
     * the all-asset query.
     */
    private SelectQuery getAllAssetCIsByTypeSQL(Long ciType) throws Exception {
        SelectQuery sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
        Vector childTypesVec = CMDBUtil.getChildCITypeIds(ciType, new Vector());
        Long typeIDs[] = new Long[childTypesVec.size()];
        for(int i=0;i < childTypesVec.size() ; i++){	
            typeIDs[i] = (Long)childTypesVec.get(i);
        }
        Criteria criteria = sql.getCriteria();
        if (criteria == null) {
            criteria = new Criteria(Column.getColumn("CIType", "TYPEID"),typeIDs, 8);
        }
        else {
            criteria = criteria.and(new Criteria(Column.getColumn("CIType", "TYPEID"), typeIDs, 8));
        }
        sql.setCriteria(criteria);
        return sql;
    }

    /**
     * The view title is the product name, whatever the category.
     */
    public String getTitle(ViewContext vc)
    {
        return SDDataManager.getInstance().getProductName();
    }
}
