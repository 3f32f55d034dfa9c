/*
 * Builds the asset list query chosen by the "command" parameter. "userasset" lists assets owned by
 * one user, "deptasset" lists assets of that user's department, and "assettype" lists all assets
 * or those of one component type. Any other command logs an error and returns null. Once a query
 * exists, a site filter is added when the access rules in the code call for it. Owner, department
 * and site joins are then added, plus the displayed columns and a sort on asset name.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOAssetListController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(WOAssetListController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.FINE, "WOAssetListController :: fetchAndCacheSelectQuery");
        HttpServletRequest request = viewCtx.getRequest();
        String cmd = request.getParameter("command");
        logger.log(Level.INFO, "WOAssetListController >> command recieved : " + cmd);
        String user = null;
        String assetTypeId = null;
        Long userID = null;
        SelectQuery sql = null;

        // itemId may hold a numeric user ID or a string that getUserID resolves.
        if ("userasset".equals(cmd) || "deptasset".equals(cmd)) {
            user = request.getParameter("itemId");
            String username = request.getParameter("userName");
            try {
                // A null itemId also lands in the catch, because parseLong(null) throws
                // NumberFormatException. Null and empty values leave userID null.
                userID = Long.parseLong(user);
            } catch (NumberFormatException nfe) {
                if (user != null && !user.equals("")) {
                    userID = ServiceDeskUtil.getInstance().getUserID(user);
                }
            }
            logger.log(Level.FINE, "Username :" + username + " userID: " + userID);
            // The name check runs only when userName is sent and is not the literal text "null".
            // It must match the stored name for userID, ignoring case. For example, userName
            // "jsmith" with an ID whose stored name is "JSmith" passes.
            if (username != null && !username.equals("null")) {
                //If the user ID passed is not correct, sql is default to All Assets view
                if (userID == null || !username.equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserName(userID))) {
                    logger.log(Level.SEVERE, "NO USER NAME/ID PROVIDED OR INVALID USERNAME/USERID COMBINATION >> " + userID + "/" + username + " Downgrading to AllAsset");
                    sql = AssetUtil.getInstance().getAllAssetsSQL();
                }
            }
            // sql is still null here when no name was sent or the name matched. Only then are the
            // user- or department-specific queries built.
            if (sql == null) {
                if ("userasset".equals(cmd)) {
                    sql = getUserAssetsSQL(userID);
                } else if ("deptasset".equals(cmd)) {
                    // The department is the one of the requester identified by userID.
                    Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
                    sql = getDepartmentAssetsSQL(deptID);
                }
            }
        } else if ("assettype".equals(cmd)) {
            assetTypeId = request.getParameter("itemId");
            // A missing itemId or "0" selects every asset type.
            if (assetTypeId == null || "0".equals(assetTypeId)) {
                sql = AssetUtil.getInstance().getAllAssetsSQL();
            } else {
                // A non-numeric type id makes getAllAssetsByTypeSQL throw NumberFormatException.
                sql = getAllAssetsByTypeSQL(assetTypeId);
            }
        } else {
            // No command param. This has to be an incorrect page request.
            logger.log(Level.SEVERE, "cammand parameter [{0}] null or invalid", new Object[]{cmd});
        }
        // With no query built, all the steps below are skipped and null is returned.
        if (sql != null) {
            Long siteId = null;
            try {
                // A missing or non-numeric siteId parameter is ignored and leaves siteId null.
                siteId = Long.parseLong(request.getParameter("siteId"));
            } catch (NumberFormatException nf) {
            }

            // The site remembered for the view comes from a request attribute first, then from the
            // view state. It is trimmed and written back to the state so later requests of the
            // same view keep it. When neither exists, the numeric request parameter is remembered
            // instead.
            String contextSearch = (String) request.getAttribute("siteId");
            logger.log(Level.FINE, "contextSearch::: getAttribute {0}", new Object[]{contextSearch});
            if (contextSearch == null) {
                contextSearch = (String) viewCtx.getStateParameter("siteId");
                logger.log(Level.FINE, "contextSearch::: null {0}", new Object[]{contextSearch});
            }
            if (contextSearch != null) {
                logger.log(Level.FINE, "contextSearch:::  != null {0}", new Object[]{contextSearch});
                contextSearch = contextSearch.trim();
                viewCtx.setStateParameter("siteId", contextSearch);
            } else if (siteId != null) {
                viewCtx.setStateParameter("siteId", siteId.toString());
            }
            // A valid siteId request parameter wins for this query. The remembered site is used
            // only when the parameter is absent.
            if (siteId == null && contextSearch != null) {
                try {
                    // A non-numeric remembered site prints a stack trace and leaves siteId null.
                    siteId = new Long(contextSearch.trim());
                } catch (NumberFormatException nf) {
                    nf.printStackTrace();
                }
            }
            Long loggedUser = HdServiceDeskUtil.getInstance().getUserId();
            String user_type = ServiceDeskUtil.getInstance().getUserType(loggedUser);
            logger.log(Level.INFO, "logged in usertype {0}", user_type);
            Vector userSites_Tech = ServiceDeskUtil.getInstance().getUserSiteMappingCache(loggedUser);
            boolean notAssociatedSite = false;
            // notAssociatedSite becomes true when the logged-in user's cached site mapping
            // includes a null entry. It later allows assets without a site to be shown.
            if (userSites_Tech.contains(null)) {
                notAssociatedSite = true;
            }
            // Under an MSP license, the asset-type list is pinned to the requester's own site.
            // This applies unless the global config "View_All_Sites" is on, the user is not a
            // Requester, or the user holds SDAccountManager. Pinning overrides any chosen siteId.
            if (ServiceDeskUtil.getInstance().isMSPLicense() && "assettype".equals(cmd)) {
                if (ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites") || (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType())) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                    // seen as backoffice user
                } else {
                    //requester view
                    siteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedUser);
                }
            }
            // Site criteria are added only with restricted access, for SDAdmin users, or for
            // technicians in the all-access map. Everyone else keeps the query's existing
            // criteria.
            if (HdServiceDeskUtil.getInstance().isRestrictedAccess() || HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(loggedUser)) {

                // The LEFT join keeps assets that have no location row. Their SITEID is null,
                // which the null-site criteria below rely on.
                Join joinResLoc = new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
                sql.addJoin(joinResLoc);

                Vector userSites = HdServiceDeskUtil.getInstance().getSites(loggedUser);
                Map allSites = ServiceDeskUtil.getInstance().getAllActiveSites();
                // Requesters are checked against every active site instead of their own mapped
                // sites.
                if (user_type.equalsIgnoreCase("Requester")) {
                    userSites = new Vector(allSites.keySet());
                }
                Criteria siteCriteria = null;
                // -2 stands for "no site chosen" and adds no equality on SITEID. 0 stands for
                // "assets without a site" and matches a null SITEID.
                if (siteId == null) {
                    siteId = -2L;
                }
                // With allowed sites [1, 2], siteId 2 gives SITEID IN (1,2) AND SITEID = 2. siteId
                // 0 gives SITEID IN (1,2) AND SITEID null. An empty allowed list leaves
                // siteCriteria null.
                if (userSites.size() > 0) {
                    siteCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), userSites.toArray(), QueryConstants.IN);
                    if (!siteId.equals(new Long(-2L)) && !siteId.equals(new Long(0L))) {
                        siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, QueryConstants.EQUAL));
                    } else if (siteId.equals(new Long(0L))) {
                        siteCriteria = siteCriteria.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, QueryConstants.EQUAL));
                    }
                }
                //create the criteria for restricting the site
                if (((!HdServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || notAssociatedSite)
                        && !ServiceDeskUtil.getInstance().isMSPLicense()
                        && (siteId.equals(new Long(-2L)) || siteId.equals(new Long(0L))))
                        || (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && siteId.equals(new Long(-2L)))
                        || (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && siteId.equals(new Long(0L)))) {
                    // Null-site rows are ORed in for two cases. The first is a non-MSP user
                    // without "Restrict site access" (or with a null site mapping) and no specific
                    // site (-2 or 0). The second is any SDAdmin with -2 or 0. Example: an SDAdmin
                    // with sites [1,2] and siteId -2 gets SITEID IN (1,2) OR SITEID null.
                    Criteria noSiteCrit = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, QueryConstants.EQUAL);
                    if (siteCriteria != null) {
                        siteCriteria = siteCriteria.or(noSiteCrit);
                    } else {
                        siteCriteria = noSiteCrit;
                    }
                }
                logger.log(Level.FINE, "siteCriteria " + siteCriteria);
                Criteria cr = sql.getCriteria();
                logger.log(Level.FINE, "existing criteria " + cr);

                // When the user has no allowed sites and the null-site rule did not apply, only
                // the chosen site is used. A real id becomes an equality, 0 becomes SITEID null,
                // and -2 leaves siteCriteria null.
                if (siteCriteria == null) {
                    if (!siteId.equals(new Long(-2L)) && !siteId.equals(new Long(0L))) {
                        siteCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, QueryConstants.EQUAL);
                    } else if (siteId.equals(new Long(0L))) {
                        siteCriteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), null, QueryConstants.EQUAL);
                    }
                }
                sql.setCriteria(cr.and(siteCriteria));
            }


            try {
                // If adding the owner join throws, the exception is printed and the query
                // continues without that join.
                Join joinResOwner = new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
                sql.addJoin(joinResOwner);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //To display the department of the particular owner,we have joined tables with 'Department Definition '

            Join joinDeptDef = new Join("ResourceOwner", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
            // The department join hangs off ResourceOwner, so it needs the owner join just above.
            // It supplies the owner's department name.
            sql.addJoin(joinDeptDef);

            //joined the site columns

            Join joinOrgDef = new Join("ResourceLocation", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN);
            // The site name is taken from SDOrganization by matching the location's SITEID to
            // ORG_ID.
            sql.addJoin(joinOrgDef);

            // The aliases AssetName, SerialNo, Product, ProductType, Department and Site are the
            // names the list view reads. RESOURCEID is selected without an alias.
            sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "AssetName"));
            sql.addSelectColumn(Column.getColumn("Resources", "SERIALNO", "SerialNo"));
            sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "Product"));
            sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME", "ProductType"));
            sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "Department"));
            sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
            sql.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        }
        logger.log(Level.INFO, "Select query is :: " + sql);
        return sql;
    }

    /**
     * setCriteria replaces any criteria already on the owned-assets base query with the single
     * DEPTID equality.
     */
    private SelectQuery getDepartmentAssetsSQL(Long deptID) throws Exception {
        SelectQuery sql = AssetUtil.getInstance().getAllAssetsOwnedSQL();
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        return sql;
    }

    //* Method returns a sql on the lines od AllAssets view limited by the resources owned by a
    //* particular user specified by the userID
    private SelectQuery getUserAssetsSQL(Long userID) throws Exception {
        // userID may be null here when itemId was empty or could not be resolved. The equality is
        // then built against null.
        SelectQuery sql = AssetUtil.getInstance().getAllAssetsOwnedSQL();
        Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, QueryConstants.EQUAL);
        sql.setCriteria(criteria);
        return sql;
    }

    /**
     * The base all-assets query is restricted to the given COMPONENTTYPEID. Server and Workstation
     * types get extra handling.
     */
    private SelectQuery getAllAssetsByTypeSQL(String assetType) throws Exception {
        SelectQuery sql = AssetUtil.getInstance().getAllAssetsSQL();
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), new Long(assetType), QueryConstants.EQUAL);

        String compTypeName = AssetUtil.getInstance().getComponentTypeByName(Long.parseLong(assetType));

        // Both type names are compared with the edited product type names, so renamed types are
        // still recognised.
        if (compTypeName.equals(AssetUtil.getInstance().getEditedProductType("Server"))
                || compTypeName.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))) {
            String workstationId[] = {"WORKSTATIONID"};
            String resourceId[] = {"RESOURCEID"};
            // The INNER join drops assets that have no SystemInfo row. It matches RESOURCEID to
            // SystemInfo's WORKSTATIONID.
            Join join_SystemInfo = new Join("Resources", "SystemInfo", resourceId, workstationId, Join.INNER_JOIN);
            sql.addJoin(join_SystemInfo);

            if (AssetUtil.getInstance().getEditedProductType("Server").equals(compTypeName)) {
                // For Server, any system flagged ISSERVER is included even if its component type
                // differs. For Workstation, only rows of that type with ISSERVER false remain.
                criteria = criteria.or(Column.getColumn("SystemInfo", "ISSERVER"), Boolean.TRUE, QueryConstants.EQUAL);
            } else {
                criteria = criteria.and(Column.getColumn("SystemInfo", "ISSERVER"), Boolean.FALSE, QueryConstants.EQUAL);
            }
        }
        sql.setCriteria(criteria);
        return sql;
    }

    /**
     * The page title is the product name.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
