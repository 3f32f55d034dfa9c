// Stand-in for the web client's transformer context (com.adventnet.client.components.web.DefaultTransformerContext): the
// cell being rendered, set by the table view model as it walks the rows and columns.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DefaultTransformerContext implements TransformerContext {

    protected final ViewContext viewContext;
    protected HttpServletRequest request;
    protected CVTableModel dataModel;
    private final HashMap renderedAttributes = new HashMap();
    private final HashMap rendererConfigProps = new HashMap();
    private DataObject columnConfiguration;
    private Row columnConfigRow;
    private String displayName;
    private String propertyName;
    private int rowIndex = -1;
    private int columnIndex = -1;

    public DefaultTransformerContext(ViewContext viewContext, CVTableModel dataModel) {
        this.viewContext = viewContext;
        this.dataModel = dataModel;
        this.request = viewContext == null ? null : viewContext.getRequest();
    }

    @Override
    public ViewContext getViewContext() {
        return viewContext;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public CVTableModel getDataModel() {
        return dataModel;
    }

    @Override
    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    @Override
    public HashMap getRendererConfigProps() {
        return rendererConfigProps;
    }

    @Override
    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    @Override
    public Row getColumnConfigRow() {
        return columnConfigRow;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Object getPropertyValue() {
        Integer index = getPropertyIndex(propertyName);
        return index == null || rowIndex < 0 ? null : dataModel.getValueAt(rowIndex, index);
    }

    /** The index of the model's column with that name, or null. */
    @Override
    public Integer getPropertyIndex(String name) {
        for (int c = 0; name != null && c < dataModel.getColumnCount(); c++) {
            if (name.equals(dataModel.getColumnName(c))) {
                return c;
            }
        }
        return null;
    }

    /** The value of another column in the row being rendered. */
    @Override
    public Object getAssociatedPropertyValue(String name) {
        Integer index = getPropertyIndex(name);
        return index == null ? null : dataModel.getValueAt(rowIndex, index);
    }

    @Override
    public Object getAssociatedIndexedValue(Object columnIndex) {
        return columnIndex == null ? null : dataModel.getValueAt(rowIndex, ((Number) columnIndex).intValue());
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    @Override
    public int getColumnIndex() {
        return columnIndex;
    }

    /** Points the context at a column (its configuration row and the data object holding it) and a row (-1 for the header). */
    public void setCell(DataObject columnConfiguration, Row columnConfigRow, String propertyName, int columnIndex, int rowIndex) {
        this.columnConfiguration = columnConfiguration;
        this.columnConfigRow = columnConfigRow;
        this.propertyName = propertyName;
        this.displayName = propertyName;
        this.columnIndex = columnIndex;
        this.rowIndex = rowIndex;
        renderedAttributes.clear();
    }
}
