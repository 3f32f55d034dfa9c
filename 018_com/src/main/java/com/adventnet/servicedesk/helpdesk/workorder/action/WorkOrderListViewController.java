/*
 * Builds the query and loads the data for the work-order list table. fetchAndCacheSelectQuery
 * decides which view, global view and module to show. It reads request attributes, then request
 * parameters, then saved view state, and asks WorkOrderUtil for the query. It then keeps only the
 * select columns that getSelectedColumnList allows. updateViewModel drives the whole path: it
 * builds that query, clones and adjusts it, and hands it to getViewData. getViewData applies
 * range, sort and search criteria before it fetches rows. State parameters on the ViewContext keep
 * view names, search terms and dashboard filters between requests.
 */
package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.workorder.util.WOAdvancedSearchUtil;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WorkOrderListViewController extends TableRetrieverAction
{

	private static Logger logger = Logger.getLogger(WorkOrderListViewController.class.getName());
	/**
	 * Works out the view name (dataFor), the global view and the source module, then builds the
	 * query. There are three cases: a plain list, an advanced search, or a text search. For a text
	 * search, forwardedFrom holds the search string itself. It also collects extra inputs in
	 * values and strips columns the table will not use.
	 */
	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
	{
		{
			viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
		}

		// Carries extra inputs for WorkOrderUtil.getSelectQuery: the queue filter, the search
		// string and the mapped submodule key.
		HashMap values = new HashMap();
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		HttpServletRequest request = viewCtx.getRequest();
		String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
		String searchsubModule = (String) viewCtx.getRequest().getAttribute("searchsubModule");
		ResourceBundle rUtil = ResourcesUtil.getInstance().getResourceBundle(viewCtx.getRequest());
		String sm = null;

		// The search origin and its submodule are read together, first from the request and
		// otherwise from saved state. This keeps them paired.
		if (forwardedFrom == null)
		{
			forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");
			searchsubModule = (String) viewCtx.getStateParameter("searchsubModule");
		}

		// Saved so that later paging or sorting requests, which lack the attribute, stay in search
		// mode.
		if (forwardedFrom != null)
		{
			viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
			viewCtx.setStateParameter("searchsubModule", searchsubModule);
		}

		logger.log(Level.INFO, "forwarded from : {0}", forwardedFrom);

		String dataFor = null;

		String gView = "All_Requests";
		String fromModule = null;

		if (forwardedFrom == null)
		{
			dataFor = (String) viewCtx.getRequest().getAttribute("viewName");
			gView = (String) viewCtx.getRequest().getAttribute("globalViewName");
			fromModule = viewCtx.getRequest().getParameter("fromModule"); // No I18N

			logger.log(Level.FINE, "DataFor as attrib : {0}", dataFor);

			if (gView == null)
			{
				gView = (String) viewCtx.getStateParameter("globalViewName");
			}
			if (fromModule == null)
			{
				fromModule = (String) viewCtx.getStateParameter("fromModule"); // No I18N

			}
			if (dataFor == null)
			{
				dataFor = viewCtx.getRequest().getParameter("viewName");
				logger.log(Level.FINE, "DataFor as param : {0}", dataFor);
				if (dataFor == null)
				{
					dataFor = (String) viewCtx.getStateParameter("viewName");
				}
				logger.log(Level.FINE, "DataFor as state : {0}", dataFor);
				// A leftover search view name is not reused on the plain list path. It falls
				// through to the default chosen by user type below.
				if ("SearchNWorkOrder".equals(dataFor)) // No I18N
				{
					dataFor = null;
				}
				if (dataFor == null)
				{
					String userType = HdServiceDeskUtil.getInstance().getUserType();

					// Requesters default to Open_Requester and all other user types to
					// Open_System. After this block, dataFor is never null.
					if (userType != null && userType.equals("Requester"))
					{
						dataFor = "Open_Requester";
					}
					else
					{
						dataFor = "Open_System";
					}
				}
			}
			viewCtx.setStateParameter("viewName", dataFor);
			viewCtx.setStateParameter("globalViewName", gView);
			viewCtx.setStateParameter("fromModule", fromModule); // No I18N
			String viewQueueRequests = (String) viewCtx.getRequest().getAttribute("viewQueueRequests");
			if (viewQueueRequests == null)
			{
				viewQueueRequests = (String) viewCtx.getStateParameter("viewQueueRequests");
			}
			// Queue views with no filter default to Unassigned. For example, a dataFor ending in
			// _QUEUE with no attribute or state value gets "Unassigned", which is saved and passed
			// on in values.
			if (dataFor.endsWith("_QUEUE") && viewQueueRequests == null)// No I18N
			{
				viewQueueRequests = "Unassigned";
			}
			if (viewQueueRequests != null)
			{
				viewCtx.setStateParameter("viewQueueRequests", viewQueueRequests);
				values.put("viewQueueRequests", viewQueueRequests);// No I18N
			}

			// Dashboard Scenarios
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
		}
		else
		{
			// An advanced search only gets a view name when the cached query ID maps to a filter.
			// For example, queryID 42 with a filter gives "42_MyView"; otherwise dataFor stays
			// null.
			if (forwardedFrom.equals("advancedsearch"))
			{
				gView = "All_Requests";
				Long queryID = WOAdvancedSearchUtil.getInstance().getAdvSearchCacheInfo();
				logger.log(Level.FINE, "queryID in controller::" + queryID);
				if (queryID != null)
				{
					Long filterId = WOAdvancedSearchUtil.getInstance().getFilterIDFromQID(queryID);
					if (filterId != null)
					{
						dataFor = queryID + "_MyView";
					}
				}

				// Written back as request attributes so that later code handling this request sees
				// the resolved advanced-search view.
				request.setAttribute("viewName", dataFor);
				request.setAttribute("globalViewName", gView);
				request.setAttribute("forwardedFrom", "advancedsearch");
			}
			else
			{
				// Any other origin value is treated as the search text. The search view name is
				// fixed to SearchNWorkOrder.
				dataFor = "SearchNWorkOrder";
				values.put("SearchStr", forwardedFrom);
				values.put("subSearchStr", searchsubModule);
				// The submodule arrives as a localized label, so it is compared with the
				// resource-bundle strings to get a fixed key. A label that matches none adds no
				// subModName.
				if (searchsubModule != null)
				{
					if (searchsubModule.equals(rUtil.getString("sdp.common.notes")))
					{
						sm = "Notes";
						values.put("subModName", sm);
					}
					else if (searchsubModule.equals(rUtil.getString("sdp.common.worklog")))
					{
						sm = "WorkLog";
						values.put("subModName", sm);
					}
					else if (searchsubModule.equals(rUtil.getString("sdp.reportcols.mod1.resolution")))
					{
						sm = "Resolution";
						values.put("subModName", sm);
					}
					else if (searchsubModule.equals(rUtil.getString("sdp.requests.common.requestid")))
					{
						sm = "RequestId";
						values.put("subModName", sm);
					}
				}
			}
		}
		logger.log(Level.FINE, "View name : {0}, user id : {1}, hash map : {2}", new Object[] { dataFor, userID, values });

		// The allowed aliases are gathered before the query is built, so columns can be filtered
		// right after.
		List selectColumnList = getSelectedColumnList(viewCtx.getModel().getViewConfiguration(), viewCtx);

		SelectQuery woListViewQuery = WorkOrderUtil.getInstance().getSelectQuery(gView, dataFor, fromModule, new Long(userID.longValue()), values, request);

		List columnsInQuery = woListViewQuery.getSelectColumns();

		// Select columns whose alias is not in the allowed list are removed from the query.
		for (int i = 0; i < columnsInQuery.size(); i++)
		{
			Column col = (Column) columnsInQuery.get(i);
			if (!selectColumnList.contains(col.getColumnAlias()))
			{
				woListViewQuery.removeSelectColumn(col);
			}
		}

		return woListViewQuery;
	}

	/**
	 * A request parameter takes priority over the saved state value. Whichever is found is saved
	 * to state and copied to a request attribute. When neither exists, nothing changes.
	 */
	private void setStateParamsForDashboard(HttpServletRequest request, ViewContext viewCtx, String param) throws Exception
	{
		String objStr = request.getParameter(param);

		if (objStr == null)
		{
			objStr = (String) viewCtx.getStateParameter(param);
		}

		if (objStr != null)
		{
			viewCtx.setStateParameter(param, objStr);
			request.setAttribute(param, objStr);
		}
	}

	public String getTitle(ViewContext vc)
	{
		// The title is the product name, whatever view is shown.
		return SDDataManager.getInstance().getProductName();
	}

	/*
	 * Implementation of "updateViewModel(ViewContext viewCtx) throws Exception" in TableRetrieverAction
	 * Modification : Custom View Support
	 */
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		initializeReferences();
		// When the context already holds cached data, the view model is left as is and no query
		// runs.
		if (viewCtx.getCachedData() != null)
		{
			return;
		}

		DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
		HttpServletRequest request = viewCtx.getRequest();

		HashMap criteriaMap = getCustomCriteria(tableViewDO, request);

		SelectQuery query = fetchAndCacheSelectQuery(viewCtx);

		// The range, sort and criteria changes made later are applied to this copy, not to the
		// query object just returned.
		query = (SelectQuery) query.clone();

		SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
		RelationalAPI.getInstance().getSelectSQL(qry);

		// criteriaMap comes from the table configuration and the request, and getViewData passes
		// it as template values.
		ViewData viewData = getViewData(qry, viewCtx, criteriaMap);

		TableViewModel viewModel = new TableViewModel(viewData.getModel(), viewCtx);

		viewModel.init();

		// the following method just initializes the request for the Transformer.
		viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());

		viewCtx.setViewModel(viewModel);

		// Runs only after the new view model is set on the context.
		setStateParameters(viewCtx, viewModel);

		updateDCAIfNecessary(viewCtx);

	}

	/**
	 * SEARCH_COLUMN holds comma-separated column aliases and SEARCH_VALUE holds values separated
	 * by "#$#", matched by position. SEARCH_VALUE must have a value for each column. For example,
	 * "SUBJECT,SITEID" with "printer#$#-1" gives a wildcard match on *printer* for a VARCHAR
	 * SUBJECT column and a null test on SITEID.
	 */
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx)
	{

		String searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
		String searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
		Criteria criteria = query.getCriteria();
		if (searchColumns != null)
		{
			String[] columnNames = searchColumns.split(",");
			String[] columnValues = searchValues.split("#\\$#");
			int colSize = columnNames.length;
			for (int count = 0; count < colSize; count++)
			{
				List selectColumns = query.getSelectColumns();
				int size = selectColumns.size();
				for (int i = 0; i < size; i++)
				{
					Column column = (Column) selectColumns.get(i);
					int function = column.getFunction();
					// A select column that wraps a function is replaced by a plain column with the
					// same table, name, alias and type. The criterion then applies to the raw
					// column.
					if (function > 0)
					{
						int type = column.getType();
						column = new Column(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
						column.setType(type);
					}

					String columnAlias = column.getColumnAlias();
					String columnName = column.getColumnName();
					if (columnAlias == null)
					{
						columnAlias = columnName;
					}
					// comparator 0: equality, 2: wildcard match
					int compare = 0;
					int type = column.getType();

					String value = columnValues[count];
					// Text columns get a wildcard match on the value wrapped in asterisks. Other
					// types use equality with the value as given.
					if (type == Types.VARCHAR)
					{
						compare = 2;
						value = "*" + columnValues[count] + "*";
					}
					if (columnAlias.equals(columnNames[count]))
					{
						Criteria crit = new Criteria(column, value, compare, false);
						// For SITEID, -1 means a null site and becomes a null comparison. A value
						// of 0 or "null" adds no criterion.
						if (columnAlias.equals("SITEID"))
						{
							if (value.equals("-1"))
							{
								crit = new Criteria(column, null, 0);
							}
							else if (value.equals("0") || value.equals("null"))
							{
								continue;
							}
						}
						// Each search term is ANDed onto whatever criteria the query already has.
						if (criteria != null)
						{
							criteria = criteria.and(crit);
						}
						else
						{
							criteria = crit;
						}
						// Only the first select column whose alias matches gets the criterion.
						break;
					}
				}
				query.setCriteria(criteria);
			}
			// The search terms are kept in state so they still apply on later pages.
			viewCtx.updateStateParameter("SEARCH_COLUMN", searchColumns);
			viewCtx.updateStateParameter("SEARCH_VALUE", searchValues);
		}
	}

	@Override
	public void setSortColumn(SelectQuery query, ViewContext viewCtx)
	{
		// After the configured sort, WORKORDERID is appended as a final sort key when it is not
		// already present. This gives rows that tie on the chosen sort a fixed order. Nothing is
		// added when WORKORDERID is not a select column.
		super.setSortColumn(query, viewCtx);
		List sortCol = query.getSortColumns();
		boolean woPresent = false;
		Column reqCol = null;
		for (int i = 0; i < sortCol.size(); i++)
		{
			SortColumn scolumn = (SortColumn) sortCol.get(i);
			if (scolumn.getColumnName().equals("WORKORDERID"))
			{
				woPresent = true;
				break;
			}
		}
		if (!woPresent)
		{

			List sColumns = query.getSelectColumns();
			for (int j = 0; j < sColumns.size(); j++)
			{
				Column col = (Column) sColumns.get(j);
				if (col.getColumnName().equals("WORKORDERID"))
				{
					reqCol = col;
					break;
				}
			}
			if (reqCol != null)
			{
				query.addSortColumn(new SortColumn(reqCol, true));
			}
			return;
		}
	}

	@Override
	public ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception
	{
		ViewData viewData = null;

		// Range, sort and criteria are applied in this order to the query before it is wrapped in
		// the custom view request.
		setRange(query, viewCtx);
		setSortColumn(query, viewCtx);
		setCriteria(query, viewCtx);

		CustomViewRequest cvRequest = new CustomViewRequest(query);
		HttpServletRequest request = viewCtx.getRequest();

		if (criteriaMap != null)
		{
			SQTemplateValuesServiceConfiguration serConfig = new SQTemplateValuesServiceConfiguration(criteriaMap);
			cvRequest.putServiceConfiguration(serConfig);
		}

		boolean showCount = true;
		// Only the RequestsView can turn off the row count; every other view keeps it on.
		if (viewCtx.getModel().getViewName().equalsIgnoreCase("RequestsView"))
		{
			showCount = HdServiceDeskUtil.getInstance().getShowCountConfigForListView();
		}
		logger.log(Level.FINE, "Inside getViewData and  showCount is " + showCount);
		if (!showCount)
		{
			// The query is kept in the local cache under WOLISTVIEW_COUNT_QUERY, so the count can
			// be worked out later from it.
			HdServiceDeskUtil.getInstance().setToLocalCache("WOLISTVIEW_COUNT_QUERY", query, request);
			String fromIndexStr = (String) viewCtx.getStateParameter("_FI"); // No I18N
			String pageLengthStr = (String) viewCtx.getStateParameter("_PL"); // No I18N
			String pageNumberStr = (String) viewCtx.getStateParameter("_PN"); // No I18N
			int totalCount = 0;
			// With the count off, TOTAL is set from the page position instead of a count. For
			// example, _FI 51 and _PL 25 give a TOTAL of 76.
			if (fromIndexStr != null && pageLengthStr != null)
			{
				int fromIndex = Integer.parseInt(fromIndexStr);
				int pageLength = Integer.parseInt(pageLengthStr);
				totalCount = fromIndex + pageLength;
				cvRequest.set("TOTAL", new Long(totalCount));
			}
			else
			{
				try
				{
					Row tableRow = viewCtx.getModel().getViewConfiguration().getFirstRow("ACTableViewConfig");
					Integer pageLength = (Integer) tableRow.get("PAGELENGTH"); // No I18N
					if (pageLength != null)
					{
						// With no saved position, TOTAL is the configured page length plus one (25
						// gives 26), or 26 when no length is set.
						totalCount = pageLength + 1;
						cvRequest.set("TOTAL", new Long(totalCount));
					}
					else
					{
						cvRequest.set("TOTAL", new Long(26));
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// Tells the page that the total shown is not a real count.
			request.setAttribute("disableCount", "true"); // No I18N
		}

		// column index 11 of ACTableViewConfig holds the data source name
		String dsname = (String) viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", 11); // No I18N
		// When the table configuration names a data source, the data is fetched through the
		// multi-data-source manager. Otherwise cvMgr is used.
		if (dsname != null)
		{
			ArrayList dsList = new ArrayList();
			dsList.add(dsname);
			cvRequest.set("DATASOURCE_LIST", dsList);
			viewData = LookUpUtil.getCVManagerForMDS().getData(cvRequest);
			return viewData;
		}

		viewData = cvMgr.getData(cvRequest);
		return viewData;

	}

	/**
	 * Returns the aliases allowed in the select query. These are a fixed set used by the list but
	 * not shown as columns, the columns the configuration marks visible, the configured sort
	 * column, and the current search columns. Duplicates such as PRIORITYID do no harm, because
	 * the caller only tests membership.
	 */
	private List getSelectedColumnList(DataObject columnDO, ViewContext viewCtx)  throws DataAccessException,Exception
		{
			List<String> columnList = new ArrayList<String>();
			//column addtion which are required but are not displayed in workorder list view.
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
			if(columnDO != null)
				{
					Criteria visibleCriteria = new Criteria(Column.getColumn("ACTableColumns", "VISIBLE"), Boolean.valueOf(true), 0);

					Iterator columnItr = columnDO.getRows("ACTableColumns", visibleCriteria);

					/*
					 * Code for adding the columns to be added in the select query.
					 */
					Row columnsRow = null;
					while (columnItr.hasNext())
						{
							columnsRow = (Row) columnItr.next();
							String columnAlias = (String) columnsRow.get("COLUMNALIAS");
							columnList.add(columnAlias);
						}

					/*
					 * Adding the sort column to the select query
					 */
					Row tableViewConfig = columnDO.getRow("ACTableViewConfig");
					String sortColumn = (String) tableViewConfig.get("SORTCOLUMN");
					// A blank or missing sort column is not added.
					if(sortColumn != null && !sortColumn.trim().equals(""))
						{
							columnList.add(sortColumn);
						}
				}
			String searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
			// Search columns are kept so that setCriteria can find them among the select columns
			// and attach criteria.
			if(searchColumns != null)
				{
					String[] columnNames = searchColumns.split(",");
					int colSize = columnNames.length;
					for(int count =0 ; count<colSize;count++)
						{
							columnList.add(columnNames[count]);
						}
				}
			return columnList;	
		}
}
