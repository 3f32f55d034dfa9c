// Stand-in for the web client's export table model (com.adventnet.client.components.table.web.ExportTableModel): a table
// model over all the rows of a view, for export.
package com.adventnet.client.components.table.web;

import com.adventnet.model.table.CVTableModelImpl;

public class ExportTableModel extends CVTableModelImpl {

    public ExportTableModel(CVTableModelImpl allRows) {
        super(allRows);
    }
}
