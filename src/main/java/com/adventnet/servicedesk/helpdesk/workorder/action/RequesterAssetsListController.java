/*
 * Supplies the list view query of the assets owned by one user. The user id comes from the userId
 * request parameter or from the view's saved state, and it is written back to state so that later
 * renders without the parameter keep the same user. getUserAssetsSQL starts from the owned-assets
 * query, left-joins the vendor organization and filters by owner. fetchAndCacheSelectQuery then
 * adds the displayed columns, a range and an ascending sort on asset name. A missing or empty user
 * id leads to a null query being returned.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Controller class to retrieve the Assets List owned by the user
 */
public class RequesterAssetsListController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(RequesterAssetsListController.class.getName());

    /**
     * Method to set the Select Query that can be used to retrieve the WorkOrder Assets List Owned by the User
     * @param viewCtx
     *			Instance of the current view context. Useful for obtaining the view details.
     * @return SelectQuery
     * @throws Exception
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
    	logger.log(Level.FINE, "RequesterAssetsListController :: fetchAndCacheSelectQuery");
    	HttpServletRequest request = viewCtx.getRequest();
    	// The request parameter takes precedence over the stored state; whatever results, even
    	// null, is stored back as the state value.
    	String user = request.getParameter("userId");
    	if( user == null )
    	{
    		user = (String)viewCtx.getStateParameter("userId");
    	}
    	viewCtx.setStateParameter("userId",user);
    	logger.log(Level.FINE,"user recieved : "+user);
    	String username = null;
    	Long userID = null;
    	SelectQuery sql = null;
    	String sqlString = null;
        if(user!=null && !user.equals(""))
        {
    		// A userId that is not numeric makes new Long throw a NumberFormatException, which
    		// leaves this method.
    		userID = new Long(user);
    		sql = getUserAssetsSQL(userID);
    		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    		// The aliases AssetName, AssetTag, ComponentName, VendorName and the others are the
    		// property names that the asset list transformer matches on for headers and cells.
    		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "AssetName"));
    		sql.addSelectColumn(Column.getColumn("Resources", "ASSETTAG", "AssetTag"));
    		sql.addSelectColumn(Column.getColumn("Resources", "SERIALNO", "SerialNo"));
    		sql.addSelectColumn(Column.getColumn("Barcodes", "BARCODE", "BarCode"));
    		sql.addSelectColumn(Column.getColumn("Resources", "WARRANTYEXPIRY", "WarrantyExpiry"));
    		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
    		sql.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME", "ComponentType"));
    		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
    		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "ComponentName"));
    		sql.addSelectColumn(Column.getColumn("ComponentDefinition", "MANUFACTURERNAME", "ManufacturerName"));
    		sql.addSelectColumn(Column.getColumn("ResourceType", "RESOURCETYPEID"));
    		sql.addSelectColumn(Column.getColumn("ResourceType", "TYPE", "ResourceType"));
    		sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
    		sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "VendorName"));
    		sql.setRange(new Range(1, 0));
    		sql.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
    		// sqlString is built here only when a query exists, and it is logged below together
    		// with sql.
    		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sql);
    		sqlString = RelationalAPI.getInstance().getSelectSQL(qry);
        }
        else
        {
        	// An empty or missing user leaves sql null, so null is what gets returned.
        	logger.log(Level.SEVERE, "user parameter [{0}] is invalid", user);
        }
		logger.log(Level.FINE, "Select query is :: \n"+sqlString+"\n"+sql);
		return sql;
    }
    /**
     * Both joins are left joins, so assets without a vendor still appear.
     * VendorDefinition.VENDORID links to SDOrganization.ORG_ID, which provides the VendorName
     * column.
     */
    private SelectQuery getUserAssetsSQL( Long userID) throws Exception
    {
    	SelectQuery sql = AssetUtil.getInstance().getAllAssetsOwnedSQL();
    	logger.log(Level.FINE, "getUserAssetsSQL >> \n"+sql);
    	Join joinVendor = new Join("Resources", "VendorDefinition", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.LEFT_JOIN);
    	Join joinOrg = new Join("VendorDefinition", "SDOrganization", new String[]{"VENDORID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN);
    	sql.addJoin(joinVendor);
    	sql.addJoin(joinOrg);
    	Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, QueryConstants.EQUAL);
    	sql.setCriteria(criteria);
    	logger.log(Level.FINE, "getUserAssetsSQL >> \n"+sql);
    	return sql;
    }

    /**
     * Method to set the Title of the List View
     * @param vc
     *          Instance of the view context
     * @return String
     *         Title of the view
     */
    public String getTitle(ViewContext vc)
    {
    	// The list title is the product name rather than a label specific to this view.
    	return SDDataManager.getInstance().getProductName();
    }
}
