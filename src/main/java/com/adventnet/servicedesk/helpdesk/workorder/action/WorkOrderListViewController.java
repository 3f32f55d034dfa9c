/*
 * Builds and runs the query behind the work order list view. fetchAndCacheSelectQuery works out
 * which view to show from request attributes, request parameters or saved view state. It also
 * checks whether the request came from advanced search or a text search, asks WorkOrderUtil for
 * the matching query, and trims its columns. updateViewModel calls it, clones the result, and
 * fetches rows either as an export model or through getViewData. getViewData applies range, then
 * sort, then search criteria, and may report an estimated total instead of a real count. Choices
 * are kept across requests as ViewContext state parameters, which most methods both read and
 * write.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.ExportTableModel;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.workorder.util.WOAdvancedSearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * <p/>
 * This class loads the work order list view.
 */
public class WorkOrderListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderListViewController.class.getName());

    /**
     * Resolves the view name, global view and module, then builds the query from them. It keeps
     * only the columns the screen or the search needs and fills the LOGGEDINTECH template in the
     * criteria with the current user's first name.
     */
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
        HashMap values = new HashMap();
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        HttpServletRequest request = viewCtx.getRequest();
        // A request attribute takes priority here. The saved state is used only when the attribute
        // is absent.
        String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
        String searchsubModule = (String) viewCtx.getRequest().getAttribute("searchsubModule");
        ResourceBundle rUtil = ResourcesUtil.getInstance().getResourceBundle(viewCtx.getRequest());
        String sm = null;
        // When the request carries no forwardedFrom attribute, both values come from the state, so
        // a searchsubModule attribute sent on its own is ignored.
        if (forwardedFrom == null) {
            forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
            searchsubModule = (String) viewCtx.getStateParameter("searchsubModule");
        }
        // Saving the search mode lets a later call without the attribute, such as paging, still
        // resolve it at the lookup above.
        if (forwardedFrom != null) {
            viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
            viewCtx.setStateParameter("searchsubModule", searchsubModule);
        }
        logger.log(Level.INFO, "forwarded from : {0}", forwardedFrom);
        String dataFor = null;
        // This default survives only on the search branches. The normal branch overwrites it with
        // the attribute or state value, which may be null.
        String gView = "All_Requests";
        String fromModule = null;

        // Normal list view. The view name is looked up as request attribute, then parameter, then
        // state. If the attribute is set, the other sources and the fallbacks below are skipped.
        if (forwardedFrom == null) {

            dataFor = (String) viewCtx.getRequest().getAttribute("viewName");
            gView = (String) viewCtx.getRequest().getAttribute("globalViewName");
            fromModule = viewCtx.getRequest().getParameter("fromModule");
            logger.log(Level.FINE, "DataFor as attrib : {0}", dataFor);
            if (gView == null) {
                gView = (String) viewCtx.getStateParameter("globalViewName");
            }
            if (fromModule == null) {
                fromModule = (String) viewCtx.getStateParameter("fromModule");
            }
            if (dataFor == null) {
                dataFor = viewCtx.getRequest().getParameter("viewName");
                logger.log(Level.FINE, "DataFor as param : {0}", dataFor);
                if (dataFor == null) {
                    dataFor = (String) viewCtx.getStateParameter("viewName");
                }
                logger.log(Level.FINE, "DataFor as state : {0}", dataFor);
                // A leftover search view name from an earlier search is dropped, so the default
                // open view for the user type is shown instead.
                if ("SearchNWorkOrder".equals(dataFor)) {
                    dataFor = null;
                }
                if (dataFor == null) {
                    String userType = HdServiceDeskUtil.getInstance().getUserType();
                    if (userType != null && userType.equals("Requester")) {
                        dataFor = "Open_Requester";
                    } else {
                        dataFor = "Open_System";
                    }
                }
            }

            // Stored so the next request without a viewName attribute or parameter reopens the
            // same view, global view and module.
            viewCtx.setStateParameter("viewName", dataFor);
            viewCtx.setStateParameter("globalViewName", gView);
            viewCtx.setStateParameter("fromModule", fromModule);
            String viewQueueRequests = (String) viewCtx.getRequest().getAttribute("viewQueueRequests");
            if (viewQueueRequests == null) {
                viewQueueRequests = (String) viewCtx.getStateParameter("viewQueueRequests");
            }
            // Because of the fallbacks, dataFor is non-null by now. A view name ending in "_QUEUE"
            // with no queue filter in the request or state is shown as "Unassigned" and that
            // choice is saved.
            if (dataFor.endsWith("_QUEUE") && viewQueueRequests == null) {
                viewQueueRequests = "Unassigned";
            }
            if (viewQueueRequests != null) {
                viewCtx.setStateParameter("viewQueueRequests", viewQueueRequests);
                values.put("viewQueueRequests", viewQueueRequests);
            }
            // Each dashboard drill-down value is copied between request and state through the
            // helper, so a drill-down filter keeps applying on later page loads.
            setStateParamsForDashboard(request, viewCtx, "min");
            setStateParamsForDashboard(request, viewCtx, "day");
            setStateParamsForDashboard(request, viewCtx, "isOD");
            setStateParamsForDashboard(request, viewCtx, "column");
            setStateParamsForDashboard(request, viewCtx, "value");
            setStateParamsForDashboard(request, viewCtx, "table");
            setStateParamsForDashboard(request, viewCtx, "priority");
            setStateParamsForDashboard(request, viewCtx, "level");
            setStateParamsForDashboard(request, viewCtx, "category");
            setStateParamsForDashboard(request, viewCtx, "mode");
            setStateParamsForDashboard(request, viewCtx, "addedIds");
            // A request attribute wins and is saved. Otherwise the saved value, possibly null, is
            // copied back into the request attribute for later use in this request.
            Object overdueToday = request.getAttribute("overdueToday");
            if (overdueToday != null) {
                viewCtx.setStateParameter("overdueToday", overdueToday);
            }
            if (overdueToday == null) {
                overdueToday = viewCtx.getStateParameter("overdueToday");
                request.setAttribute("overdueToday", overdueToday);
            }
        } else {
            // Advanced search: the view name is derived from the cached search's filter ID, e.g.
            // filter 42 gives "42_MyView". With no cached query ID or no filter, dataFor stays
            // null and is passed on as null.
            if (forwardedFrom.equals("advancedsearch")) {
                gView = "All_Requests";
                Long queryID = WOAdvancedSearchUtil.getInstance().getAdvSearchCacheInfo();
                logger.log(Level.FINE, "queryID in controller::" + queryID);
                if (queryID != null) {
                    Long filterId = WOAdvancedSearchUtil.getInstance().getFilterIDFromQID(queryID);
                    if (filterId != null) {
                        dataFor = filterId + "_MyView";
                    }
                }
                request.setAttribute("viewName", dataFor);
                request.setAttribute("globalViewName", gView);
                request.setAttribute("forwardedFrom", "advancedsearch");
            } else {
                // Any other forwardedFrom value is taken as the search text. The chosen sub-module
                // label is compared with localized resource strings and mapped to a fixed key. A
                // label that matches none leaves subModName unset.
                dataFor = "SearchNWorkOrder";
                values.put("SearchStr", forwardedFrom);
                values.put("subSearchStr", searchsubModule);
                if (searchsubModule != null) {
                    if (searchsubModule.equals(rUtil.getString("sdp.common.notes"))) {
                        sm = "Notes";
                        values.put("subModName", sm);
                    } else if (searchsubModule.equals(rUtil.getString("sdp.common.worklog"))) {
                        sm = "WorkLog";
                        values.put("subModName", sm);
                    } else if (searchsubModule.equals(rUtil.getString("sdp.reportcols.mod1.resolution"))) {
                        sm = "Resolution";
                        values.put("subModName", sm);
                    } else if (searchsubModule.equals(rUtil.getString("sdp.requests.common.requestid"))) {
                        sm = "RequestId";
                        values.put("subModName", sm);
                    }
                }
            }
        }

        logger.log(Level.FINE, "View name : {0}, user id : {1}, hash map : {2}", new Object[]{dataFor, userID, values});
        TableViewModel.updateTableWithColumns(viewCtx.getModel().getViewConfiguration());
        // The keep-list includes columns needed by search, sort and row rendering, not just the
        // visible ones.
        List selectColumnList = getSelectedColumnList(viewCtx.getModel().getViewConfiguration(), viewCtx);

        // The values map carries the queue filter or the search text and sub-module into the query
        // builder.
        SelectQuery woListViewQuery = WorkOrderUtil.getInstance().getSelectQuery(gView,dataFor,
                fromModule,new Long(userID.longValue()),values,request);

        List columnsInQuery = woListViewQuery.getSelectColumns();

        // Any select column whose alias is not in the keep-list is removed from the query.
        for (int i = 0; i < columnsInQuery.size(); i++) {
            Column col = (Column) columnsInQuery.get(i);
            if (!selectColumnList.contains(col.getColumnAlias())) {
                woListViewQuery.removeSelectColumn(col);
            }
        }

        Criteria crit = woListViewQuery.getCriteria();
        HashMap valuesForTemplates = new HashMap();
        // The user's first name is cached in the session under LOGGEDINTECH, so the user record is
        // read only when the session lacks it.
        String techName = (String) request.getSession().getAttribute("LOGGEDINTECH");
        if (techName == null) {
            DataObject dobj = UserAdminUtil.getInstance().getUserDO(userID);
            techName = (String) dobj.getFirstValue("AaaUser", "FIRST_NAME");
            request.getSession().setAttribute("LOGGEDINTECH", techName);
        }
        valuesForTemplates.put("LOGGEDINTECH", (String) request.getSession().getAttribute("LOGGEDINTECH"));
        // Occurrences of the LOGGEDINTECH template in the criteria are replaced with that name
        // before the query is returned.
        crit = QueryUtil.getTemplateReplacedCriteria(crit, valuesForTemplates);
        woListViewQuery.setCriteria(crit);
        return woListViewQuery;
    }

    /*
    This method handles refreshing of charts, when the drill down links in dashboard is applied.
     */
    private void setStateParamsForDashboard(HttpServletRequest request, ViewContext viewCtx, String param) throws Exception {

        // A request parameter overrides the saved state. When either source has a value, it is
        // written to both state and the request attribute; when neither has one, nothing changes.
        String objStr = request.getParameter(param);
        if (objStr == null) {
            objStr = (String) viewCtx.getStateParameter(param);
        }
        if (objStr != null) {
            viewCtx.setStateParameter(param, objStr);
            request.setAttribute(param, objStr);
        }
    }

    /**
     * Returns the product name as the title.
     */
    public String getTitle(ViewContext vc) {
        String pcn = SDDataManager.getInstance().getProductName();
        return pcn;
    }

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        // Once the context has cached data, no query is built or run again for it.
        initializeReferences();
        if (viewCtx.getCachedData() != null) {
            // This is already updated. Can get from the cache if required.
            return;
        }
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        HttpServletRequest request = viewCtx.getRequest();
        HashMap criteriaMap = getCustomCriteria(tableViewDO, request);
        SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
        // Range, sort and search criteria are added to this clone later, leaving the returned
        // instance unchanged.
        query = (SelectQuery) query.clone();

        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
        RelationalAPI.getInstance().getSelectSQL(qry);
        ViewData viewData = null;
        TableViewModel viewModel = null;
        // render type 4 fetches the full view data instead of the export model
        if (viewCtx.getRenderType() != 4) {
            ExportTableModel viewExportModel = getViewExportModel(query, viewCtx, criteriaMap);
            viewModel = new TableViewModel(viewExportModel, viewCtx);
        } else {
            viewData = getViewData(query, viewCtx, criteriaMap);
            viewModel = new TableViewModel(viewData.getModel(), viewCtx);
        }
        request.getSession();
        // init is called before the transformer context receives the request and before the model
        // is attached to the view context.
        viewModel.init();
        viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
        viewCtx.setViewModel(viewModel);
        // Runs after setViewModel, passing the built model so view state can be updated from it.
        setStateParameters(viewCtx, viewModel);
        updateDCAIfNecessary(viewCtx);
    }

    /**
     * For each search column, the select columns are scanned for one whose alias, or name when
     * there is no alias, matches. The first match adds one criterion, ANDed with the existing
     * criteria. Example: SEARCH_COLUMN "Subject,SITEID" and SEARCH_VALUE "net,-1" give Subject
     * like "*net*" and SITEID equal to null.
     */
    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        // SEARCH_COLUMN and SEARCH_VALUE are parallel comma-separated lists matched by position. A
        // literal comma inside a value arrives as "&#44;" and is turned back into a comma below.
        String searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
        String searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
        Criteria criteria = query.getCriteria();
        if (searchColumns != null) {
            String[] columnNames = searchColumns.split(",");
            String[] columnValues = searchValues.split(",");
            int colSize = columnNames.length;
            int valSize = columnValues.length;
            for (int count = 0; count < colSize; count++) {
                List selectColumns = query.getSelectColumns();
                int size = selectColumns.size();
                for (int i = 0; i < size; i++) {
                    Column column = (Column) selectColumns.get(i);
                    int function = column.getFunction();
                    // A column wrapped in a function is replaced by a plain column with the same
                    // table, name, alias and type, so the criterion compares the raw value.
                    if (function > 0) {
                        int type = column.getType();
                        column = new Column(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
                        column.setType(type);
                    }
                    String columnAlias = column.getColumnAlias();
                    String columnName = column.getColumnName();
                    if (columnAlias == null) {
                        columnAlias = columnName;
                    }
                    int compare = 0;
                    int type = column.getType();
                    // trailing empty search values are dropped by split
                    String value = count < valSize ? columnValues[count] : "";
                    if (type == java.sql.Types.VARCHAR) {
                        // like comparison with wildcards
                        compare = 2;
                        value = "*" + value + "*";
                    }
                    if (columnAlias.equals(columnNames[count])) {
                        if (value != null) {
                            // When there are fewer values than columns, each extra column is
                            // compared with an empty string.
                            if (colSize != valSize && count > valSize - 1) {
                                value = "";
                            } else if (value.indexOf("&#44;") > -1) {
                                value = value.replaceAll("&#44;", ",");
                            }
                        }
                        Criteria crit = new Criteria(column, value, compare, false);

                        // For SITEID, "-1" searches for a null site, while "0" or "null" adds no
                        // criterion and the scan moves on to the next select column.
                        if (columnAlias.equals("SITEID")) {
                            if (value.equals("-1")) {
                                crit = new Criteria(column, (Object) null, QueryConstants.EQUAL);
                            } else if (value.equals("0") || value.equals("null")) {
                                continue;
                            }

                        }
                        if (criteria != null) {
                            criteria = criteria.and(crit);
                            break;
                        } else {
                            criteria = crit;
                            break;
                        }
                    }
                }
                // The criteria are set after each search column, so the query holds the combined
                // AND of all matches once the loop ends.
                query.setCriteria(criteria);
            }
            // The search is written back to state so the same filter applies on the next page or
            // sort.
            viewCtx.updateStateParameter("SEARCH_COLUMN", searchColumns);
            viewCtx.updateStateParameter("SEARCH_VALUE", searchValues);
        }
    }

    /**
     * After the configured sort, WORKORDERID is appended as an extra sort column if it is selected
     * and not already sorted on. Rows with equal values in the chosen sort then keep a fixed order
     * across pages.
     */
    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        List sortCol = query.getSortColumns();
        boolean woPresent = false;
        Column reqCol = null;
        for (int i = 0; i < sortCol.size(); i++) {
            SortColumn scolumn = (SortColumn) sortCol.get(i);

            if (scolumn.getColumnName().equals("WORKORDERID")) {
                woPresent = true;
                break;
            }
        }
        if (!woPresent) {
            List sColumns = query.getSelectColumns();
            for (int j = 0; j < sColumns.size(); j++) {
                Column col = (Column) sColumns.get(j);

                if (col.getColumnName().equals("WORKORDERID")) {
                    reqCol = col;
                    break;
                }
            }
            if (reqCol != null) {
                query.addSortColumn(new SortColumn(reqCol, true));
            }
            return;
        }

    }

    /**
     * Applies range, sort and search criteria in that order, attaches template values from
     * criteriaMap when present, then fetches rows.
     */
    @Override
    public ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception {
        ViewData viewData = null;
        setRange(query, viewCtx);
        setSortColumn(query, viewCtx);
        setCriteria(query, viewCtx);

        CustomViewRequest cvRequest = new CustomViewRequest(query);
        HttpServletRequest request = viewCtx.getRequest();
        if (criteriaMap != null) {
            SQTemplateValuesServiceConfiguration serConfig = new SQTemplateValuesServiceConfiguration(criteriaMap);
            cvRequest.putServiceConfiguration(serConfig);
        }

        // Only the view named RequestsView can turn off counting. Every other view always gets a
        // real count.
        boolean showCount = true;
        if (viewCtx.getModel().getViewName().equalsIgnoreCase("RequestsView")) {
            showCount = HdServiceDeskUtil.getInstance().getShowCountConfigForListView();
        }
        logger.log(Level.FINE, "Inside getViewData and  showCount is " + showCount);
        // With counting off, the count query is stored in the local cache and TOTAL is set to an
        // estimate instead of a count. Example: _FI 26 and _PL 25 give a TOTAL of 51.
        if (!showCount) {
            HdServiceDeskUtil.getInstance().setToLocalCache("WOLISTVIEW_COUNT_QUERY", query, request);
            String fromIndexStr = (String) viewCtx.getStateParameter("_FI");
            String pageLengthStr = (String) viewCtx.getStateParameter("_PL");
            String pageNumberStr = (String) viewCtx.getStateParameter("_PN");
            int totalCount = 0;
            if (fromIndexStr != null && pageLengthStr != null) {
                int fromIndex = Integer.parseInt(fromIndexStr);
                int pageLength = Integer.parseInt(pageLengthStr);
                totalCount = fromIndex + pageLength;
                cvRequest.set("TOTAL", new Long(totalCount));

            } else {
                // On the first page without paging state, TOTAL is the configured page length plus
                // one, e.g. 25 gives 26, or 26 when no length is configured. Exceptions are
                // printed and leave TOTAL unset.
                try {
                    Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
                    Integer pageLength = (Integer) tableRow.get("PAGELENGTH");
                    if (pageLength != null) {
                        totalCount = pageLength.intValue() + 1;
                        cvRequest.set("TOTAL", new Long(totalCount));
                    } else {
                        cvRequest.set("TOTAL", 26L);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Lets the page know that the total shown is an estimate rather than a real count.
            request.setAttribute("disableCount", "true");
        }

        // If the table config holds a value in this column, it is sent as the only data source and
        // the multi-data-source manager fetches the rows. Otherwise the default manager is used.
        String dsname = (String) viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", 11);
        if (dsname != null) {
            ArrayList dsList = new ArrayList();
            dsList.add(dsname);
            cvRequest.set("DATASOURCE_LIST", dsList);
            viewData = LookUpUtil.getCVManagerForMDS().getData(cvRequest);
        } else {
            viewData = cvMgr.getData(cvRequest);
        }
        return viewData;
    }

    /**
     * Returns the aliases to keep in the query. It starts from a fixed set needed for row flags,
     * links and time columns, then adds each visible configured column, the configured sort column
     * and every current search column.
     */
    private List getSelectedColumnList(DataObject columnDO, ViewContext viewCtx) throws DataAccessException, Exception {
        List<String> columnList = new ArrayList<String>();
        columnList.add("IS_CATALOG_TEMPLATE");
        columnList.add("OWNERID");
        columnList.add("USER_ID");
        columnList.add("ISREAD");
        columnList.add("HASATTACHMENT");
        columnList.add("APPR_STATUSID");
        columnList.add("PRIORITYID");
        columnList.add("TemplateId");
        columnList.add("WOID");
        columnList.add("PRIORITYID");
        columnList.add("PriorityColor");
        columnList.add("LINKEDWORKORDERID");
        columnList.add("EDITING_STATUS");
        columnList.add("EDITORID");
        columnList.add("ISOVERDUE");
        columnList.add("IS_FR_OVERDUE");
        columnList.add("Category");
        columnList.add("RequestID");
        columnList.add("ISPARENT");
        columnList.add("UNREPLIEDCOUNT");
        columnList.add("ISVIPUSER");
        columnList.add("ONBEHALFOFVIP");
        columnList.add("ISFCR");
        columnList.add("CompletedTime");
        columnList.add("RespondedTime");
        columnList.add("DueBy");
        columnList.add("FR_DUETIME");
        columnList.add("CreatedDate");
        columnList.add("ResolvedTime");
        columnList.add("STATUSID");
        if (columnDO != null) {
            Criteria visibleCriteria = new Criteria(Column.getColumn("ACTableColumns", "VISIBLE"), Boolean.valueOf(true), QueryConstants.EQUAL);
            Iterator columnItr = columnDO.getRows("ACTableColumns", visibleCriteria);
            while (columnItr.hasNext()) {
                Row columnsRow = (Row) columnItr.next();
                String columnAlias = (String) columnsRow.get("COLUMNALIAS");
                columnList.add(columnAlias);
            }
            // A blank or whitespace-only sort column is not added.
            Row tableViewConfig = columnDO.getRow("ACTableViewConfig");
            String sortColumn = (String) tableViewConfig.get("SORTCOLUMN");
            if (sortColumn != null && !sortColumn.trim().equals("")) {
                columnList.add(sortColumn);
            }
        }
        // Search columns are kept so setCriteria can still find a select column for each one after
        // trimming.
        String searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
        if (searchColumns != null) {
            String[] columnNames = searchColumns.split(",");
            int colSize = columnNames.length;
            for (int count = 0; count < colSize; count++) {
                columnList.add(columnNames[count]);
            }
        }
        return columnList;
    }
}
