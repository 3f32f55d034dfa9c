/*
 * Builds the query for the changes linked to one configuration item, identified by ciid. The CI's
 * type chooses the path: IT and business services are matched through ChangeToService and
 * ServiceDefinition, and any other type through ChangeToAsset and Resources. Each path filters on
 * that table's CIID. TYPE, which defaults to PENDING, can drop changes in the Close stage's
 * Completed and Canceled statuses, and the query asks for a range of 100 rows starting at 0.
 */
package com.adventnet.servicedesk.change.controller;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangesForAsset extends TableRetrieverAction {

	private static Logger logger = Logger.getLogger(ChangesForAsset.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		viewCtx.getRequest().getParameter("ASSETID");

		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
		// ciid is looked up in the request parameters, then view state, then request attributes.
		// Precondition: one of them must supply a value that parses as a long, since the CI type
		// lookup below parses it unconditionally.
		String ciid = viewCtx.getRequest().getParameter("ciid");
		if (ciid == null) {
			ciid = (String) viewCtx.getStateParameter("ciid");
		}
		if (ciid == null) {
			ciid = (String) viewCtx.getRequest().getAttribute("ciid");
		}
		if (ciid != null) {
			viewCtx.setStateParameter("ciid", ciid);
		}
		String type = viewCtx.getRequest().getParameter("TYPE");
		if (type == null) {
			type = (String) viewCtx.getStateParameter("TYPE");
		}

		// Because the default PENDING is saved to state, a later request without TYPE keeps the
		// last chosen type.
		if (type == null) {
			type = "PENDING";
		}
		if (type != null) {
			viewCtx.setStateParameter("TYPE", type);
		}

		// viewlink is only carried in view state and logged; the query does not use it.
		String viewlink = viewCtx.getRequest().getParameter("viewlink");
		if (viewlink == null) {
			viewlink = (String) viewCtx.getStateParameter("viewlink");
		}
		if (viewlink != null) {
			viewCtx.setStateParameter("viewlink", viewlink);
		}

		Long ciTypeid = CMDBUtil.getInstance().getCITypeId(new Long(ciid));
		String ciType = CMDBUtil.getInstance().getCIType(ciTypeid);

		SelectQuery sql = getSelectQuery(customViewId, viewCtx);
		sql.addJoin(new Join("ChangeDetails", "SDUser", new String[] { "INITIATORID" }, new String[] { "USERID" }, "ChangeDetails", "SDUser", 1));
		sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sql.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER", "ISVIPUSER"));
		Criteria crit = null;
		logger.log(Level.FINE, "fetchandcacheselectquery():: various parameters CIID " + ciid + " type " + type + " citype " + ciType + " view link " + viewlink);
		// ciType is compared with the edited names CMDBUtil returns for IT Service and Business
		// Service. A match selects the service path, and any other type selects the asset path.
		if (!ciType.equals(CMDBUtil.getInstance().getEditedCIType("IT Service")) && !ciType.equals(CMDBUtil.getInstance().getEditedCIType("Business Service"))) {
			sql.addSelectColumn(new Column("ChangeToAsset", "ASSETID"));
			// Asset_PID is the alias for ChangeToAsset.CHANGEID. This branch joins ChangeToAsset
			// with join type 2, while the service branch uses 1.
			sql.addSelectColumn(new Column("ChangeToAsset", "CHANGEID", "Asset_PID"));
			String[] pks = new String[] { "CHANGEID" };
			sql.addJoin(new Join("ChangeDetails", "ChangeToAsset", pks, pks, 2));
			sql.addJoin(new Join("ChangeToAsset", "Resources", new String[] { "ASSETID" }, new String[] { "RESOURCEID" }, 1));
			sql.addSelectColumn(new Column("Resources", "RESOURCEID"));
			sql.addSelectColumn(new Column("Resources", "CIID"));

			crit = new Criteria(Column.getColumn("Resources", "CIID"), new Long(ciid), 0);
		} else {
			sql.addSelectColumn(new Column("ChangeToService", "SERVICEID"));
			sql.addSelectColumn(new Column("ChangeToService", "CHANGEID"));
			String[] pks = new String[] { "CHANGEID" };
			sql.addJoin(new Join("ChangeDetails", "ChangeToService", pks, pks, 1));
			sql.addJoin(new Join("ChangeToService", "ServiceDefinition", new String[] { "SERVICEID" }, new String[] { "SERVICEID" }, 1));
			sql.addSelectColumn(new Column("ServiceDefinition", "SERVICEID"));
			sql.addSelectColumn(new Column("ServiceDefinition", "CIID"));
			crit = new Criteria(Column.getColumn("ServiceDefinition", "CIID"), new Long(ciid), 0);
		}

		Long compID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
		Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled"); // No I18N
		// Only PENDING narrows by status; any other TYPE value lists all linked changes. Both ids
		// belong to the Close stage, and each is compared with comparator 1.
		if (type.equals("PENDING")) {
			crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compID, 1));
			crit = crit.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), rejectedID, 1));
		}
		sql.setCriteria(crit);
		// The row range is applied whatever the type.
		sql.setRange(new Range(0, 100));
		logger.log(Level.FINE, "fetchandcacheselectquery() SQL returned is : " + sql);

		return sql;
	}

	/**
	 * The title is the product name, whatever the view.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

}
