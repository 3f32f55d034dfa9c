/*
 * Builds and renders the list page for one of several change-management setup tables, such as
 * closure codes, reasons, workflows, roles, stages and risk definitions. The framework calls
 * updateViewModel, which refuses access when the change module is off and otherwise asks
 * fetchAndCacheSelectQuery for the base query. That query's table, sort column and optional
 * emergency filter are chosen from the forwardTo and TYPE request parameters. The query is stored
 * in the request-scoped local cache and wrapped in a table view model whose kind depends on the
 * render type.
 */
package com.calvodex.servicedesk.common.controller;

import com.adventnet.client.components.table.web.ExportTableModel;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NewCommonListController extends SDTableRetrieverAction {
    private static Logger logger = Logger.getLogger(NewCommonListController.class.getName());
	

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception{
		// References are initialised before the cached-data check, so they are set up even when
		// the method returns early.
		initializeReferences();
		// A view context that already holds cached data keeps its existing model, and no query is
		// built.
		if (viewCtx.getCachedData() != null)
        {
            return;
        }
		// The module check runs on every uncached request, so a disabled change module yields an
		// exception rather than an empty list.
		if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
		{
		  throw new Exception("Restricted Access : Change Module is not enabled");
		}
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        HttpServletRequest request = viewCtx.getRequest();
       	HashMap criteriaMap = getCustomCriteria(tableViewDO, request);
		logger.log(Level.FINE, "updateViewModel() criteriaMap " + criteriaMap);
        SelectQuery query = this.fetchAndCacheSelectQuery(viewCtx);
        // Later steps use a clone, not the object returned by fetchAndCacheSelectQuery.
        query = (SelectQuery) query.clone();
        logger.log(Level.FINE, "updateViewModel() selectquery " + query);
		SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(query);
        logger.log(Level.FINE, "updateViewModel() modified query " + qry);
        RelationalAPI.getInstance().getSelectSQL(qry);
        ServiceDeskUtil.getInstance().getAccountId();
        // The RelationalAPI-modified query is cached under CHANGE_TEMP_QUERY, but the table model
        // below is built from the unmodified clone.
        ServiceDeskUtil.getInstance().setToLocalCache("CHANGE_TEMP_QUERY",qry,request);
		ViewData viewData = null;
		TableViewModel viewModel = null;
		// Render type 4 gets its model from getViewData, and every other render type goes through
		// the export model; both receive the same criteria map.
		if(viewCtx.getRenderType() != 4){
             ExportTableModel viewExportModel =  this.getViewExportModel(query,viewCtx,criteriaMap);
             viewModel = new TableViewModel(viewExportModel,viewCtx);
		}else {
             viewData = this.getViewData(query,viewCtx,criteriaMap);
             viewModel = new TableViewModel(viewData.getModel(),viewCtx);

       }
       request.getSession();
       logger.log(Level.FINE, "updateViewModel() viewdata " + viewData);
       // The model is initialised before the request is attached to its transformer context and
       // before it is stored in the view context.
       viewModel.init();
       viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
       viewCtx.setViewModel(viewModel);
       this.setStateParameters(viewCtx, viewModel);
       this.updateDCAIfNecessary(viewCtx);
   }

  @Override
  public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
       // The forwardTo values are distinct, so at most one of these independent checks sets
       // tableName.
       String forwardType = viewCtx.getRequest().getParameter("forwardTo");
           String tableName = "";
           if((forwardType != null) && (forwardType.equals("changeclosurecode"))) {
               tableName = "Change_ClosureCode";
           }if((forwardType != null) && (forwardType.equals("reasonforchange"))) {
               tableName = "ReasonForChangeDetails";
           }if((forwardType != null) && (forwardType.equals("changeworkflow"))) {
        	   tableName = "ChangeWF_Definition";
           }if((forwardType != null) && (forwardType.equals("changeroles"))) {
        	   tableName = "ChangeRoles";
           }if((forwardType != null) && (forwardType.equals("changestage"))) {
        	   tableName = "Change_StageDefinition";
           }if((forwardType != null) && (forwardType.equals("risk"))) {
        	   tableName = "RiskDefinition";
           }
           logger.log(Level.FINE, "fetchandcacheselectquery():: The type1"+forwardType+" tableName"+tableName);
           SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			// Only rows 1 to 25 are fetched, one page of the list.
			query.setRange(new Range(1, 25));
           query.addSelectColumn(Column.getColumn(tableName, "*"));
            // Roles and stages sort on DISPLAYNAME, and every other table sorts on NAME, so the
            // chosen table must have that column.
            if((forwardType!=null) && (forwardType.equals("changeroles") || forwardType.equals("changestage"))){
                SortColumn displayNameSortColumn = new SortColumn(Column.getColumn(tableName, "DISPLAYNAME"), true);
                query.addSortColumn(displayNameSortColumn);
            }
           else{
                SortColumn sc = new SortColumn(Column.getColumn(tableName, "NAME"), true);
                query.addSortColumn(sc);
           }
           logger.log(Level.FINE, "fetchandcacheselectquery():: select query"+query);
           DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
           Object customViewId = tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME");
           this.getSelectQuery(customViewId, viewCtx);
           String ftype = "";

           // For workflows, the filter comes from TYPE, then from the saved ChangeWFListView
           // preference, then from viewall. The result is saved back, so a later request without
           // TYPE reuses it. For example, with TYPE absent and a saved viewemergency, ftype
           // becomes viewemergency.
           if( (forwardType!=null) && (forwardType.equals("changeworkflow") )){
               ftype =   viewCtx.getRequest().getParameter("TYPE");
               long uid = ServiceDeskUtil.getInstance().getAccountId();
               if((ftype == null) || (ftype.equals("null")) || (ftype.trim().equals("")))
               {
                  ftype=   UserPersonalizationAPI.getUserPreference("ChangeWFListView",uid) ;
                  if((ftype==null) || (ftype.equals("null")) || (ftype.trim().equals("")))
                   ftype="viewall";
               }
             //save into user persist preference;
             UserPersonalizationAPI.setUserPreference("ChangeWFListView", uid, ftype);
           }
           logger.log(Level.FINE, "fetchandcacheselectquery()::  ftype "+ftype);
           Criteria criteria= null;
           // viewgeneral keeps non-emergency workflows and viewemergency keeps emergency ones. For
           // viewall, any other ftype, and all other tables, criteria stays null.
           if( (forwardType!=null) && (forwardType.equals("changeworkflow") ) && (ftype!=null) && (ftype.equals("viewgeneral")) ){
                criteria = new Criteria(Column.getColumn("ChangeWF_Definition", "ISEMERGENCY"), Boolean.FALSE, QueryConstants.EQUAL);
          
            }
            else if( (forwardType!=null) && (forwardType.equals("changeworkflow") ) && (ftype!=null) && (ftype.equals("viewemergency")) ){
                criteria = new Criteria(Column.getColumn("ChangeWF_Definition", "ISEMERGENCY"), Boolean.TRUE, QueryConstants.EQUAL);
                 
            }
             query.setCriteria(criteria);


           String sql = RelationalAPI.getInstance().getSelectSQL(query);
           logger.log(Level.INFO, "SelectQuery framed for Change Template : {0}", sql);
           return query;
            
	  
  }

	/**
	 * The title is the product name, whatever the view context holds.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
 }
