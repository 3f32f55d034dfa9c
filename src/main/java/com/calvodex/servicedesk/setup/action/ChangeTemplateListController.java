/*
 * Builds the table view model for the change template list screen, refusing to run unless the
 * change module is licensed. updateViewModel asks fetchAndCacheSelectQuery for a query over
 * templates with their creator, change manager and workflow, filtered by an emergency or general
 * type taken from the request or the user's saved preference. A modified form of that query is
 * kept in the local cache, and the table model is then built from either the export model or the
 * view data, depending on the render type. getTitle supplies the product name as the page title.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.components.table.web.ExportTableModel;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeTemplateListController extends SDTableRetrieverAction 
{
	private static Logger logger = Logger.getLogger(ChangeTemplateListController.class.getName());
	
	public void updateViewModel( ViewContext viewCtx ) throws Exception { 
		// The license check comes first, so a disabled change module raises an exception and no
		// view model is attached to the context.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			throw new Exception("License Error : Change module is not enabled");
		}
		 initializeReferences();
		 
	     // Cached data means the model was already built for this context, so the method returns
	     // without rebuilding the query or the model.
	     if (viewCtx.getCachedData() != null) 
		 {
			 return;
         }
	     
	     ViewData viewData = null;
	     TableViewModel viewModel = null;
	     
         DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
         HttpServletRequest request = viewCtx.getRequest();
         HashMap criteriaMap = getCustomCriteria(tableViewDO, request);
         SelectQuery query = this.fetchAndCacheSelectQuery(viewCtx);
         // The later steps work on a clone of the built query. The clone is what the table models
         // receive, and its modified form is what gets cached.
         query = (SelectQuery)query.clone();
         SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);
         logger.log(Level.FINE,"query in listcontroller::"+RelationalAPI.getInstance().getSelectSQL(qry));
         RelationalAPI.getInstance().getSelectSQL(qry);
         ServiceDeskUtil.getInstance().getAccountId();
         // The modified query is stored with the request under the key CHANGE_TEMP_QUERY.
         ServiceDeskUtil.getInstance().setToLocalCache("CHANGE_TEMP_QUERY" ,qry,request);

		 // render type 4 is served from the view data model, all others from the export model
		 if (viewCtx.getRenderType() != 4) {
			 // Both branches receive the same criteria map, which getCustomCriteria builds from
			 // the view configuration and the request.
			 ExportTableModel viewExportModel = this.getViewExportModel(query, viewCtx, criteriaMap);
			 viewModel = new TableViewModel(viewExportModel, viewCtx);
		 }
		 else {
			 viewData = this.getViewData(query, viewCtx, criteriaMap);
			 viewModel = new TableViewModel(viewData.getModel(), viewCtx);
		 }

		 // The model is initialised and given the request before it is attached to the context and
		 // handed to setStateParameters.
		 viewModel.init();
		 viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
		 viewCtx.setViewModel(viewModel);
         this.setStateParameters(viewCtx, viewModel);
         this.updateDCAIfNecessary(viewCtx);
	   }

public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
	Table chtempTable = Table.getTable("ChangeTemplate");
	SelectQuery sq = new SelectQueryImpl(chtempTable);
	// All four joins are LEFT joins, so a template with no creator, manager or workflow still
	// appears, with nulls in those columns.
	Join join1 = new Join("ChangeTemplate", "AaaUser", new String[] { "CREATEDBY" }, new String[] { "USER_ID" }, Join.LEFT_JOIN);
	sq.addJoin(join1);
	//查询chtemp的manager：
	Join join2 = new Join("ChangeTemplate", "ChangeTplt_ChangeManager", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.LEFT_JOIN);
	sq.addJoin(join2);
	Join join3 = new Join("ChangeTemplate", "ChangeWF_Definition", new String[] { "WFID" }, new String[] { "ID" }, Join.LEFT_JOIN);
	sq.addJoin(join3);
	// The second join to AaaUser is aliased AaaUser1 so the manager's first name (CHANGEMANAGER)
	// stays separate from the creator's first name (CREATEDBY).
	Join join4 = new Join("ChangeTplt_ChangeManager", "AaaUser", new String[] { "CHANGEMANAGERID" }, new String[] { "USER_ID" }, "ChangeTplt_ChangeManager", "AaaUser1", Join.LEFT_JOIN);
	sq.addJoin(join4);
	// The range starts at row 1 and holds 25 rows, and the rows are sorted ascending by template
	// name.
	sq.setRange(new Range(1, 25));
	sq.addSelectColumn(Column.getColumn("ChangeTemplate", "TEMPLATEID"));
	sq.addSelectColumn(Column.getColumn("ChangeTemplate", "NAME"));
	sq.addSelectColumn(Column.getColumn("ChangeTemplate", "COMMENTS"));
	// The raw creator id is aliased chtmpcreatedby because the alias CREATEDBY is used for the
	// creator's first name below.
	sq.addSelectColumn(Column.getColumn("ChangeTemplate", "CREATEDBY","chtmpcreatedby"));
	sq.addSelectColumn(Column.getColumn("ChangeTemplate", "ISDELETED"));
	sq.addSelectColumn(Column.getColumn("ChangeTemplate", "ISDEFAULT"));
	sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "CREATEDBY"));
	sq.addSelectColumn(Column.getColumn("ChangeTplt_ChangeManager", "CHANGEMANAGERID"));
	sq.addSelectColumn(Column.getColumn("AaaUser1", "FIRST_NAME", "CHANGEMANAGER"));
	sq.addSelectColumn(Column.getColumn("ChangeWF_Definition", "ID"));
    sq.addSelectColumn(Column.getColumn("ChangeWF_Definition", "NAME","WORKFLOW"));
	SortColumn sc = new SortColumn(Column.getColumn("ChangeTemplate", "NAME"), true);
	sq.addSortColumn(sc);
	DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
	Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
	this.getSelectQuery(customViewId, viewCtx);
	// The type is resolved in this order: the TYPE request parameter, then the stored
	// ChangeTempListView preference, then viewall. The result is saved back, so a later request
	// without TYPE reuses the last choice.
	String type = viewCtx.getRequest().getParameter("TYPE");
	long uid = ServiceDeskUtil.getInstance().getAccountId();
	if ((type == null) || (type.trim().equals(""))) {
		type = UserPersonalizationAPI.getUserPreference("ChangeTempListView", uid);
		if ((type == null) || (type.trim().equals(""))) {
			type = "viewall";
		}
	}
	UserPersonalizationAPI.setUserPreference("ChangeTempListView", uid, type);
	Criteria newCriteria = null;

	if ((type != null) && (type.equals("viewgeneral"))) {
		newCriteria = new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.FALSE, QueryConstants.EQUAL);
	} else if ((type != null) && (type.equals("viewemergency"))) {
		newCriteria = new Criteria(Column.getColumn("ChangeTemplate", "ISEMERGENCY"), Boolean.TRUE, QueryConstants.EQUAL);
	}
	// The criteria stays null for viewall or any unrecognised type. For example, viewemergency
	// gives ISEMERGENCY = TRUE and viewgeneral gives ISEMERGENCY = FALSE.
	sq.setCriteria(newCriteria);
	logger.log(Level.INFO, "SelectQuery framed for Change Template : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
	return sq;
}

/**
 * Returns the product name whatever the view context is.
 */
public String getTitle(ViewContext vc)
{
	String title = SDDataManager.getInstance().getProductName();
	return title;
}
	 }
