// Stand-in for the web client's list view controller (com.adventnet.client.components.table.web.TableRetrieverAction):
// builds a view's table model from the controller's select query, paged and sorted by the view's state parameters
// (_FI first row, _PL page length, _SB sort column alias, _SO sort order A or D), through the custom view manager.
package com.adventnet.client.components.table.web;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class TableRetrieverAction extends DefaultViewController {

    private static final int DEFAULT_PAGE_LENGTH = 25;

    protected CustomViewManager cvMgr;

    public TableRetrieverAction() {
        initializeReferences();
    }

    protected void initializeReferences() {
        if (cvMgr == null) {
            cvMgr = LookUpUtil.getCVManagerForTable();
        }
    }

    /** The view's select query: the stored query of its custom view (ACTableViewConfig.CVNAME); a controller may build its own. */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        return getSelectQuery(viewCtx.getModel().getViewConfiguration().getFirstValue("ACTableViewConfig", "CVNAME"), viewCtx);
    }

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        initializeReferences();
        SelectQuery query = (SelectQuery) fetchAndCacheSelectQuery(viewCtx).clone();
        expandAllColumns(query);
        ViewData viewData;
        TableViewModel viewModel;
        if (viewCtx.getRenderType() == ViewContext.RENDER_EXPORT) {
            viewModel = new TableViewModel(getViewExportModel(query, viewCtx, null), viewCtx);
        }
        else {
            viewData = getViewData(query, viewCtx, null);
            viewModel = new TableViewModel(viewData.getModel(), viewCtx);
        }
        viewModel.init();
        viewCtx.setViewModel(viewModel);
        setStateParameters(viewCtx, viewModel);
    }

    /** A query's "table.*" stands for each column of that table: the list's model names its columns one by one. */
    private static void expandAllColumns(SelectQuery query) {
        boolean all = false;
        for (Object column : query.getSelectColumns()) {
            all |= "*".equals(((Column) column).getColumnName());
        }
        if (all) {
            List<Column> columns = SQLGenerator.expandSelectColumns(query);
            for (int i = query.getSelectColumns().size() - 1; i >= 0; i--) {
                query.removeSelectColumn(i);
            }
            query.addSelectColumns(columns);
        }
    }

    /**
     * The stored select query of the custom view (CustomViewConfiguration: its name CVNAME, or its id CVID,
     * names the QUERYID of the SelectQuery table), as ACTableViewConfig.CVNAME names it for a list view.
     */
    protected SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception {
        String column = customViewId instanceof Number ? "CVID" : "CVNAME";
        DataObject cv = DataAccess.get("CustomViewConfiguration", new Criteria(Column.getColumn("CustomViewConfiguration", column), customViewId, QueryConstants.EQUAL));
        if (!cv.containsTable("CustomViewConfiguration")) {
            throw new IllegalStateException("No custom view " + customViewId + " for the view " + viewCtx.getModel().getViewName());
        }
        return QueryUtil.getSelectQuery((Long) cv.getFirstValue("CustomViewConfiguration", "QUERYID"));
    }

    /** The template values of the view's custom criteria; the stand-in's views define none, so null (no values). */
    protected HashMap getCustomCriteria(DataObject viewConfiguration, HttpServletRequest request) throws Exception {
        return null;
    }

    /** Columns added to the view at run time; the stand-in's views have fixed columns, so nothing changes. */
    protected void updateDCAIfNecessary(ViewContext viewCtx) throws Exception {
    }

    /** One page of the view: the query ranged, sorted and filtered by the view's state, with the template values given. */
    protected ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception {
        setRange(query, viewCtx);
        setSortColumn(query, viewCtx);
        setCriteria(query, viewCtx);
        CustomViewRequest cvRequest = new CustomViewRequest(query);
        if (criteriaMap != null) {
            cvRequest.putServiceConfiguration(new SQTemplateValuesServiceConfiguration(criteriaMap));
        }
        return cvMgr.getData(cvRequest);
    }

    /** All the rows of the view, sorted and filtered by the view's state, for export. */
    protected ExportTableModel getViewExportModel(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception {
        setSortColumn(query, viewCtx);
        setCriteria(query, viewCtx);
        query.setRange(new Range(1, Integer.MAX_VALUE));
        CustomViewRequest cvRequest = new CustomViewRequest(query);
        if (criteriaMap != null) {
            cvRequest.putServiceConfiguration(new SQTemplateValuesServiceConfiguration(criteriaMap));
        }
        return new ExportTableModel((CVTableModelImpl) cvMgr.getData(cvRequest).getModel());
    }

    public void setRange(SelectQuery query, ViewContext viewCtx) {
        int fromIndex = parse(viewCtx.getStateParameter("_FI"), 1);
        int pageLength = parse(viewCtx.getStateParameter("_PL"), DEFAULT_PAGE_LENGTH);
        query.setRange(new Range(Math.max(fromIndex, 1), pageLength));
    }

    private static int parse(Object value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString());
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Sorts by the select column whose alias _SB names, descending when _SO is D. */
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        Object sortBy = viewCtx.getStateParameter("_SB");
        if (sortBy == null) {
            return;
        }
        for (Object item : query.getSelectColumns()) {
            Column column = (Column) item;
            if (sortBy.equals(column.getColumnAlias()) || sortBy.equals(column.getColumnName())) {
                query.addSortColumn(new SortColumn(column, !"D".equals(viewCtx.getStateParameter("_SO"))));
                return;
            }
        }
    }

    /** Filters the query by the view's state; the view's own controller adds its criteria. */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
    }

    /** Keeps where the page stands (_FI, _TI, _TL) in the view's state. */
    protected void setStateParameters(ViewContext viewCtx, TableViewModel viewModel) {
        CVTableModel model = viewModel.getTableModel();
        if (model instanceof CVTableModelImpl) {
            viewCtx.setStateParameter("_FI", String.valueOf(((CVTableModelImpl) model).getStartIndex()));
            viewCtx.setStateParameter("_TI", String.valueOf(((CVTableModelImpl) model).getEndIndex()));
        }
        viewCtx.setStateParameter("_TL", String.valueOf(model.getTotalRecordsCount()));
    }
}
