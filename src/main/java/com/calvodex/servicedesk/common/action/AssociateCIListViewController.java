/*
 * Builds the select query for a list of asset CIs, choosing a base query by a "category" value
 * ("userasset", "deptasset" or "typewiseasset") and then narrowing it by site.
 * fetchAndCacheSelectQuery reads each input from a request attribute first and falls back to the
 * view's state parameters. It writes chosen values back into the view context so a later call
 * without the attribute finds them. The three private builders each start from an HdCMDBUtil base
 * query and AND one filter onto its existing criteria. After site filtering, shared joins, aliased
 * display columns and a sort by CI name are added; getUserID turns a state string into a Long when
 * no Long attribute is present.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.HdCMDBUtil;

import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AssociateCIListViewController extends SDTableRetrieverAction
{
    private static Logger logger=Logger.getLogger(AssociateCIListViewController.class.getName());
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        logger.log(Level.FINE,"inside fetchAndCacheSelectQuery");
        HttpServletRequest request = (HttpServletRequest) viewCtx.getRequest();
        String category = (String) request.getAttribute("category");
        Long ciTypeId = null;
        String ciType = null;
        String user = null;
        Long userID = null;
        SelectQuery sql = null;
        try {
            // The request attribute wins; the state parameter is only a fallback, and any found
            // value is saved back so the next call without the attribute keeps the same category.
            if (category == null) { 
                category = (String) viewCtx.getStateParameter("category");
            }
            if(category != null){
            	viewCtx.setStateParameter("category", category);
            }
            if("userasset".equals(category) || "deptasset".equals(category)) {
                userID =(java.lang.Long) request.getAttribute("userID");
                user = (String) viewCtx.getStateParameter("userID");
                // The Long attribute is kept if present, otherwise the state string is parsed,
                // e.g. attribute null and state "42" gives 42.
                userID = getUserID(userID,user);
                logger.log(Level.FINE,"UserID : "+userID+" userName : "+ServiceDeskUtil.getInstance().getUserName(userID));
                if(userID != null && userID > 0)
                {
                   viewCtx.setStateParameter("userID", userID.toString());
                   if("userasset".equals(category)) {
                       sql = getUserAssetCIsSQL(userID);
                   }
                   else if( "deptasset".equals(category)){
                       // The department filter uses the department of the given requester, not of
                       // the logged-in user.
                       Long deptID =  DBUtilities.getInstance().getDepartmentOfRequester(userID);
                       sql = getDepartmentAssetCIsSQL(deptID);
                   }
                }
                else {
                    // A null, zero or negative user id drops the owner filter and lists all asset
                    // CIs instead.
                    logger.log(Level.SEVERE,"NO USERID PROVIDED "+userID+" Downgrading to AllAsset");
                    sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
                }
            }
        else if("typewiseasset".equals(category)) {
            // A non-numeric state value is ignored and leaves ciTypeId null, which like 0 selects
            // the all-asset query without a type filter.
            ciTypeId = (Long) request.getAttribute("ciTypeID");
                if(ciTypeId == null){
                        ciType = (String) viewCtx.getStateParameter("ciTypeID");
                        if(ciType!=null)
                        {
                           try{
                                   ciTypeId = Long.parseLong(ciType);
                           }catch(NumberFormatException ex){}
                        }
                    }

                    if(ciTypeId == null || ciTypeId == 0)
                    {
                        sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
                    }
                    else
                    {
                        sql = getAllAssetCIsByTypeSQL(ciTypeId);
                       // The type id is saved to state only when a real type filter was applied.
                       viewCtx.setStateParameter("ciTypeID", ciTypeId.toString());
                    }
                }
            else
            {
                // Any other category leaves sql null, so site filtering, joins and columns are
                // skipped and null is returned.
                logger.log(Level.SEVERE,"category parameter [{0}] null or invalid", category);
            }
            if(sql != null){
               
               // Site id follows the same order: Long attribute first, else the trimmed state
               // string, with a bad number ignored.
               Long siteId = (Long) request.getAttribute("siteID");
               String contextSearch = (String) viewCtx.getStateParameter("siteID");
               if (siteId == null && contextSearch != null) {
            	   try{
            		   siteId = new Long(contextSearch.trim());
            	   }catch(NumberFormatException nf){
            	   }
               }
               if (siteId != null){
                   viewCtx.setStateParameter("siteID", siteId.toString());
               }
               Long loggedUser = HdServiceDeskUtil.getInstance().getUserId(); 
               String user_type = ServiceDeskUtil.getInstance().getUserType(loggedUser);
               
               logger.log(Level.FINE,"logged in User ID "+loggedUser+ " UserName "+ServiceDeskUtil.getInstance().getUserName(loggedUser)+ " UserType "+user_type);
               
               Vector userSites_Tech = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedUser);
               // A null entry in the user's site mapping marks a user without an associated site;
               // the test below then also admits CIs with no site.
               boolean notAssociatedSite = userSites_Tech.contains(null);
               boolean isAccManager = ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",loggedUser);
               // For the type-wise list, a requester without the account manager role gets their
               // own requester site forced when the "View_All_Sites" setting is off, overriding
               // any chosen site.
               if(("typewiseasset".equals(category)) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView" , "View_All_Sites") && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))
               {
            	   siteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUser);
               }
               // Site criteria are built only under restricted access, for SDAdmin users, or for
               // all-access technicians; otherwise the base criteria stay unchanged.
               if(HdServiceDeskUtil.getInstance().isRestrictedAccess() || HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(loggedUser)){
                Vector userSites = null;
                if (ServiceDeskUtil.getInstance().isMSPLicense() ) {
                    // Under an MSP license the allowed sites are those of the account in the
                    // WF_ACCOUNTID session attribute; without it, the user's own sites are used.
                    Long accountId = Long.valueOf(request.getSession().getAttribute("WF_ACCOUNTID").toString());
                    userSites = new Vector(MSPFactory.getAccountUtil().getSitesForAccount(accountId, loggedUser).keySet());
                } else {
                    userSites = HdServiceDeskUtil.getInstance().getSites(loggedUser);
                    Map allSites = ServiceDeskUtil.getInstance().getAllActiveSites();
                    if ("Requester".equalsIgnoreCase(user_type)) {
                        userSites = new Vector(allSites.keySet());     // Requesters get all active sites
                    }
                }
                Criteria siteCriteria = null;
                // -2 means no site chosen, 0 means CIs without a site, and any other value is one
                // specific site.
                if(siteId == null)
                    siteId = -2L;
                // With no allowed sites, siteCriteria stays null here and can only be set by the
                // later null-site or ResourceLocation steps.
                if(userSites.size() > 0){
                  // No site chosen limits CIs to the allowed sites; under MSP, AccountSiteMapping
                  // is inner-joined and, outside the type-wise list with a userID request
                  // parameter, rows of the MSP organization account are OR-ed in.
                  if(siteId == -2) {
                          siteCriteria = new Criteria(Column.getColumn("CI","SITEID"),userSites.toArray(),QueryConstants.IN);
                          
                          if (ServiceDeskUtil.getInstance().isMSPLicense() ) {
                            Join mspAssetJoin = new Join("CI" , "AccountSiteMapping" , new String[] { "SITEID" } , new String[] { "SITEID" } , Join.INNER_JOIN);
                            sql.addJoin(mspAssetJoin);
                            if(!"typewiseasset".equals(category) && request.getParameter("userID")!= null){
                                Criteria orcr = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL);
                                siteCriteria = siteCriteria.or(orcr);
                            } 
                       } 
                 }
                  // siteCriteria is still null here, so with allowed sites {1,2}: site 2 gives
                  // SITEID = 2, while site 5 gives SITEID IN (1,2) AND SITEID = 5, which matches
                  // nothing.
                  if (!siteId.equals(new Long(-2)) && !siteId.equals(new Long(0))) {
                      if (!userSites.contains(siteId))
                              siteCriteria = new Criteria(Column.getColumn("CI","SITEID"),userSites.toArray(),QueryConstants.IN);
                      if(siteCriteria != null)
                              siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("CI","SITEID"), siteId, QueryConstants.EQUAL));
                      else
                              siteCriteria = new Criteria(Column.getColumn("CI","SITEID"), siteId, QueryConstants.EQUAL);
                      if (ServiceDeskUtil.getInstance().isMSPLicense() && request.getParameter("userID")!= null && user_type.equals("Requester") && !isAccManager) {
                            Join mspAssetJoin = new Join("CI" , "AccountSiteMapping" , new String[] { "SITEID" } , new String[] { "SITEID" } , Join.INNER_JOIN);
                            sql.addJoin(mspAssetJoin);
                             if(!"typewiseasset".equals(category)){
                                    Criteria orcr = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL);
                                    siteCriteria = siteCriteria.or(orcr);
                             } 
                       }
                  } else if ( siteId.equals(new Long(0))) {
                      if(siteCriteria != null)
                          siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("CI" , "SITEID"), null, QueryConstants.EQUAL));
                      else
                          siteCriteria = new Criteria(Column.getColumn("CI" , "SITEID"), null, QueryConstants.EQUAL);
                  }
                }
                    // Null-site CIs are OR-ed in for -2 or 0 when the user lacks the "Restrict
                    // site access" role or has an unmapped site, or is SDAdmin; e.g. -2 with sites
                    // {1,2} gives SITEID IN (1,2) OR SITEID null.
                    if((!HdServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || notAssociatedSite) && (siteId.equals(new Long(-2)) || siteId.equals(new Long(0))) || (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && (siteId.equals(new Long(-2)))) || (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && (siteId.equals(new Long(0)))))
                    {
                        if(siteCriteria != null)
                                siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("CI","SITEID"),null,QueryConstants.EQUAL));
                        else
                                siteCriteria = new Criteria(Column.getColumn("CI","SITEID"),null,QueryConstants.EQUAL);
                    }
                    logger.log(Level.FINE,"siteCriteria "+siteCriteria);
                    Criteria cr = sql.getCriteria();
                    logger.log(Level.FINE,"existing criteria "+cr);

                    // If nothing was built, a specific site or 0 falls back to filtering on
                    // ResourceLocation.SITEID; -2 leaves no site filter.
                    if(siteCriteria == null){
                        if(!siteId.equals(new Long(-2)) && !siteId.equals(new Long(0)))
                                siteCriteria = new Criteria(Column.getColumn("ResourceLocation","SITEID"),siteId,QueryConstants.EQUAL);
                        else if(siteId.equals(new Long(0)))
                                siteCriteria = new Criteria(Column.getColumn("ResourceLocation","SITEID"),null,QueryConstants.EQUAL);
                    }
                    
                    // Under MSP on the type-wise list, for a non-account-manager requester or no
                    // chosen site, assets of the MSP organization account owned by the given user
                    // or their department are OR-ed in.
                    if (ServiceDeskUtil.getInstance().isMSPLicense() && "typewiseasset".equals(category) && (((user_type.equals("Requester") && !isAccManager) || siteId == -2))) {
                            userID =  (java.lang.Long) request.getAttribute("userID");
                            user = (String) viewCtx.getStateParameter("userID");
                            userID = getUserID(userID,user);
                            Long deptID =  DBUtilities.getInstance().getDepartmentOfRequester(userID);
                            if(userID != null && userID > 0) {
                                Criteria crit1 = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(), QueryConstants.EQUAL);
                                Criteria crit2 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
                                Criteria crit3 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptID, QueryConstants.EQUAL);                        
                                Criteria mspAccAssetCrit = crit1.and(crit2.or(crit3));
                                siteCriteria = siteCriteria.or(mspAccAssetCrit);
                            }
                    }
                    // The site criteria are ANDed onto the criteria the base query already had.
                    sql.setCriteria(cr.and(siteCriteria));
                }
               // These joins supply the product, owner, user, department and site columns for
               // every category.
               Join compDefJoin = new Join("Resources","ComponentDefinition",new String[]{"COMPONENTID"},new String[]{"COMPONENTID"},Join.LEFT_JOIN);
               sql.addJoin(compDefJoin);
               // ResourceOwner is joined only if the base query lacks it, so it is not joined
               // twice.
               if(!sql.getTableList().contains(Table.getTable("ResourceOwner"))){
                   Join ownerJoin = new Join("Resources","ResourceOwner",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN);
                   sql.addJoin(ownerJoin);
               }
               Join aaUserJoin = new Join("ResourceOwner","AaaUser",new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN);
               sql.addJoin(aaUserJoin);
               Join joinDeptDef=new Join("ResourceOwner","DepartmentDefinition",new String[]{"DEPTID"},new String[] {"DEPTID"},Join.LEFT_JOIN);
               sql.addJoin(joinDeptDef);
               Join joinSite = new Join("CI","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
               sql.addJoin(joinSite);
               
               // The aliased columns give the list its display names; rows are sorted ascending by
               // CI name.
               sql.addSelectColumn(Column.getColumn("CI", "CIID"));
               sql.addSelectColumn(Column.getColumn("CI", "CINAME", "AssetName"));
               sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
               sql.addSelectColumn(Column.getColumn("Resources", "SERIALNO", "SerialNo"));
               sql.addSelectColumn(Column.getColumn("CIType", "TYPEID"));
               sql.addSelectColumn(Column.getColumn("CIType", "TYPENAME", "CIType"));
               sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
               sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "ProductName"));
               sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
               sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
               sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
               sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "User"));
               sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
               sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
               sql.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"),true));
               logger.log(Level.FINE,"Select query is :: "+RelationalAPI.getInstance().getSelectSQL(sql));
            }    
        }
        catch(Exception ex) {
            // The failure is logged and rethrown unchanged.
            logger.log(Level.SEVERE,"Exception while building the associate CI list query",ex);
            throw ex;
        }
        return sql;
	}
	

	/**
	 * Uses the owned-asset base query narrowed by ResourceOwner.DEPTID; with no existing criteria
	 * the department filter is the only one.
	 */
	private SelectQuery getDepartmentAssetCIsSQL(Long deptID) throws Exception{
            SelectQuery sql = HdCMDBUtil.getInstance().getOwnedAssetCIsSQL();
         
            Criteria criteria =sql.getCriteria();
         if(criteria == null)
          criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, QueryConstants.EQUAL);
         else
          criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, QueryConstants.EQUAL));
         Criteria c = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, QueryConstants.EQUAL);
         sql.setCriteria(criteria);
         return sql;
        }

	
	/**
	 * Same pattern as the department query, filtering ResourceOwner.USERID instead.
	 */
	private SelectQuery getUserAssetCIsSQL(Long userID) throws Exception{
            SelectQuery sql = HdCMDBUtil.getInstance().getOwnedAssetCIsSQL();
            Criteria criteria =sql.getCriteria();
            if(criteria == null)
             criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, QueryConstants.EQUAL);
            else
             criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, QueryConstants.EQUAL));
            sql.setCriteria(criteria);
            return sql;
	}
	
	
	
	/**
	 * The type ids filled in by CMDBUtil.getChildCITypeIds are copied into a Long array so they
	 * can feed an IN criterion on CIType.TYPEID.
	 */
	private SelectQuery getAllAssetCIsByTypeSQL(Long ciType) throws Exception{
            SelectQuery sql = HdCMDBUtil.getInstance().getAllAssetCIsSQL();
            Vector childTypesVec =CMDBUtil.getChildCITypeIds(ciType, new Vector());
            Long typeIDs[] = new Long[childTypesVec.size()];
            for(int i=0; i<childTypesVec.size(); i++){
                typeIDs[i]=(Long) childTypesVec.get(i);
            }
            Criteria criteria =sql.getCriteria();
            if(criteria == null)
             criteria = new Criteria(Column.getColumn("CIType", "TYPEID"), typeIDs, QueryConstants.IN);
            else
             criteria = criteria.and(new Criteria(Column.getColumn("CIType", "TYPEID"), typeIDs, QueryConstants.IN));
            sql.setCriteria(criteria);
            return sql;
	}

	public String getTitle(ViewContext vc)
	{
		// The title is the product name, whatever the view or category.
		return SDDataManager.getInstance().getProductName();
	}

        /**
         * A non-null Long is returned as is; otherwise the trimmed string is parsed, e.g. (null, "
         * 17 ") gives 17, and a bad string is logged and yields null.
         */
        public Long getUserID(Long userID,String user)
        {
            if(userID == null && user != null){
                try{
                            userID = Long.parseLong(user.trim());
                }catch(NumberFormatException nf){
                    logger.log(Level.SEVERE,"NumberFormatException",nf);
                }
            }
            return userID;
        }
	
}
