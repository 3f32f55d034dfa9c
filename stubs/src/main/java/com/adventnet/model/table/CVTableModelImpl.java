// Stand-in for the custom view table model (com.adventnet.model.table.CVTableModelImpl): a page of rows fetched through a
// custom view manager, which can fetch another page of the same request.
package com.adventnet.model.table;

import com.adventnet.customview.CustomViewException;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CVTableModelImpl implements CVTableModel {

    private TableModelData data;
    private final DataObject viewConfiguration;
    private final SelectQuery selectQuery;
    private CustomViewRequest customViewRequest;
    private CustomViewManager customViewManager;

    public CVTableModelImpl(TableModelData data, DataObject viewConfiguration, SelectQuery selectQuery) {
        this.data = data;
        this.viewConfiguration = viewConfiguration;
        this.selectQuery = selectQuery;
    }

    /** A model over the same page, request and manager as another. */
    protected CVTableModelImpl(CVTableModelImpl other) {
        this(other.data, other.viewConfiguration, other.selectQuery);
        this.customViewRequest = other.customViewRequest;
        this.customViewManager = other.customViewManager;
    }

    public void setCustomViewRequest(CustomViewRequest customViewRequest) {
        this.customViewRequest = customViewRequest;
    }

    public void setCustomViewManager(CustomViewManager customViewManager) {
        this.customViewManager = customViewManager;
    }

    public DataObject getViewConfiguration() {
        return viewConfiguration;
    }

    @Override
    public int getRowCount() {
        return data.getTableData().size();
    }

    @Override
    public int getColumnCount() {
        return selectQuery.getSelectColumns().size();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return getColumnName((Column) selectQuery.getSelectColumns().get(columnIndex));
    }

    private static String getColumnName(Column column) {
        return column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
    }

    public static String[] getColumnNames(List columns) {
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getColumnName((Column) columns.get(i));
        }
        return names;
    }

    @Override
    public List getColumns() {
        return selectQuery.getSelectColumns();
    }

    public CVTableModelRow getCVTableModelRow(int rowIndex) {
        return (CVTableModelRow) data.getTableData().get(rowIndex);
    }

    /**
     * The value of a cell; null past the last row (a grouped aggregate of no rows has none).
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex >= data.getTableData().size()) {
            return null;
        }
        return getCVTableModelRow(rowIndex).getRowContents().get(columnIndex);
    }

    @Override
    public Map getRow(int rowIndex) {
        HashMap<String, Object> row = new LinkedHashMap<>();
        for (int c = 0; c < getColumnCount(); c++) {
            row.put(getColumnName(c), getValueAt(rowIndex, c));
        }
        return row;
    }

    @Override
    public DataObject getDataObjectForRow(int[] rowIndices) throws Exception {
        DataObject dataObject = new WritableDataObject();
        List columns = getColumns();
        for (int rowIndex : rowIndices) {
            Map<String, Row> rows = new LinkedHashMap<>();
            for (int c = 0; c < columns.size(); c++) {
                Column column = (Column) columns.get(c);
                String tableName = selectQuery.getTableNameForTableAlias(column.getTableAlias());
                if (tableName == null) {
                    continue;
                }
                Row row = rows.computeIfAbsent(column.getTableAlias(), alias -> new Row(tableName));
                row.set(column.getColumnName(), getValueAt(rowIndex, c));
            }
            for (Row row : rows.values()) {
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }

    @Override
    public long getTotalRecordsCount() {
        return data.getTotal();
    }

    public long getStartIndex() {
        return data.getStartIndex();
    }

    public long getEndIndex() {
        return data.getEndIndex();
    }

    /**
     * Fetches the rows from one index to another (both counted from 1) of the same request; a failed
     * fetch is unchecked, as the list views call this outside a try.
     */
    public void showRange(Long fromIndex, Long toIndex) {
        SelectQuery query = customViewRequest.getSelectQuery();
        query.setRange(new Range(fromIndex.intValue(), (int) (toIndex - fromIndex + 1)));
        customViewRequest.set("TOTAL", data.getTotal());
        try {
            CVTableModelImpl page = (CVTableModelImpl) customViewManager.getData(customViewRequest).getModel();
            this.data = page.data;
        }
        catch (CustomViewException e) {
            throw new IllegalStateException("Unable to fetch the rows " + fromIndex + " to " + toIndex, e);
        }
    }
}
