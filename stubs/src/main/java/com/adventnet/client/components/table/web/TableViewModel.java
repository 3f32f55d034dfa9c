// Stand-in for the web client's table view model (com.adventnet.client.components.table.web.TableViewModel): a view's
// table model, and the transformer context its cells are rendered with.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;

public class TableViewModel {

    private final CVTableModel tableModel;
    private final ViewContext viewContext;
    private TableTransformerContext transformerContext;

    public TableViewModel(CVTableModel tableModel, ViewContext viewContext) {
        this.tableModel = tableModel;
        this.viewContext = viewContext;
    }

    public void init() {
        transformerContext = new TableTransformerContext(viewContext, tableModel);
    }

    public CVTableModel getTableModel() {
        return tableModel;
    }

    public TableTransformerContext getTableTransformerContext() {
        return transformerContext;
    }

    /**
     * Brings a view configuration's column settings up to date with its table; the stand-in's view
     * configuration is read fresh from its tables, so there is nothing to bring up to date.
     */
    public static void updateTableWithColumns(DataObject viewConfiguration) {
    }
}
