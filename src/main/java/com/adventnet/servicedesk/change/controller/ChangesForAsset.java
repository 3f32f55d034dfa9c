/*
 * Builds the list query of changes linked to one configuration item, given by ciid. Service-type
 * items are matched through ChangeToService and ServiceDefinition; all other items are matched
 * through ChangeToCI and CI. TYPE defaults to PENDING, which drops changes whose status is
 * Completed or Canceled in the Close stage. ciid, TYPE and viewlink are kept as state parameters,
 * and the result is capped at 100 rows.
 */
package com.adventnet.servicedesk.change.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangesForAsset extends SDTableRetrieverAction
{

    private static Logger logger = Logger.getLogger(ChangesForAsset.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        viewCtx.getRequest().getParameter("ASSETID");
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");

        // ciid comes from the request parameter, then saved state, then a request attribute. It
        // must end up numeric, or new Long below throws.
        String ciid = viewCtx.getRequest().getParameter("ciid");
        if(ciid == null){
            ciid =(String) viewCtx.getStateParameter("ciid");
        }

        if(ciid == null){
            ciid = (String) viewCtx.getRequest().getAttribute("ciid");
        }

        if(ciid != null){
            viewCtx.setStateParameter("ciid",ciid);
        }

        // Only PENDING filters on status. Any other value lists changes in every status.
        String type = viewCtx.getRequest().getParameter("TYPE");
        if(type == null){
            type =(String) viewCtx.getStateParameter("TYPE");
        }

        if(type == null){
            type = "PENDING";
        }

        if(type != null){
            viewCtx.setStateParameter("TYPE",type);
        }

        // viewlink is only carried in state and logged here. It does not change the query.
        String viewlink = viewCtx.getRequest().getParameter("viewlink");

        if(viewlink == null)
        {
            viewlink =(String)viewCtx.getStateParameter("viewlink");
        }

        if(viewlink != null)
        {
            viewCtx.setStateParameter("viewlink",viewlink);
        }

        // The item's type name is compared with the edited names of the IT Service and Business
        // Service types to pick the join path.
        Long ciTypeid = CMDBUtil.getInstance().getCITypeId(new Long(ciid));
        String ciType = CMDBUtil.getInstance().getCIType(ciTypeid);

        SelectQuery sql = getSelectQuery(customViewId, viewCtx);
        sql.addJoin(new Join("ChangeDetails", "SDUser", new String[] {"INITIATORID"},
                    new String[] {"USERID"}, "ChangeDetails", "SDUser", Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER","ISVIPUSER"));

        Criteria crit = null;
        logger.log(Level.FINE, "fetchandcacheselectquery():: various parameters CIID "+ciid +" type "+type+" citype "+ciType+" view link "+viewlink);

        //CIs other than services are linked through ChangeToCI, services through ChangeToService
        if( !ciType.equals(CMDBUtil.getInstance().getEditedCIType("IT Service")) && !ciType.equals(CMDBUtil.getInstance().getEditedCIType("Business Service")))
        {
            sql.addSelectColumn(new Column("ChangeToCI", "CIID"));
            sql.addSelectColumn(new Column("ChangeToCI", "CHANGEID", "Asset_PID"));
            String[] pks={"CHANGEID"};
            // An inner join, so only changes with a ChangeToCI row are returned. The criterion
            // below then matches the CI's id against ciid.
            sql.addJoin(new Join("ChangeDetails", "ChangeToCI",pks,pks, Join.INNER_JOIN));
            sql.addJoin(new Join("ChangeToCI", "CI", new String[]{"CIID"},
                    new String[]{"CIID"}, Join.LEFT_JOIN));
            crit = new Criteria(Column.getColumn("CI", "CIID"), new Long(ciid), QueryConstants.EQUAL);
        }
        else
        {
            sql.addSelectColumn(new Column("ChangeToService", "SERVICEID"));
            sql.addSelectColumn(new Column("ChangeToService", "CHANGEID"));
            String[] pks={"CHANGEID"};
            // A left join, but the criterion on ServiceDefinition.CIID still drops changes without
            // a matching service row.
            sql.addJoin(new Join("ChangeDetails", "ChangeToService",pks,pks, Join.LEFT_JOIN));
            sql.addJoin(new Join("ChangeToService", "ServiceDefinition",
                  new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN));
            sql.addSelectColumn(new Column("ServiceDefinition","SERVICEID"));
            sql.addSelectColumn(new Column("ServiceDefinition","CIID"));
            crit = new Criteria(Column.getColumn("ServiceDefinition", "CIID"), new Long(ciid), QueryConstants.EQUAL);
        }
        Long compID=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
        Long rejectedID=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
        // For example, PENDING on item 7 gives CIID = 7 AND status not Completed AND status not
        // Canceled.
        if(type.equals("PENDING")){
            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, QueryConstants.NOT_EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, QueryConstants.NOT_EQUAL));
        }

        sql.setCriteria(crit);
        // Caps the list at 100 changes.
        sql.setRange(new Range(0, 100));

        logger.log(Level.FINE, "fetchandcacheselectquery() SQL returned is : " + sql);

        return sql;
    }

    /**
     * The page title is the product name.
     */
    public String getTitle(ViewContext vc)
    {
        return SDDataManager.getInstance().getProductName();
    }
}
