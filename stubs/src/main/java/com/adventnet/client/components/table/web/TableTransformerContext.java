// Stand-in for the web client's table transformer context (com.adventnet.client.components.table.web.TableTransformerContext).
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.model.table.CVTableModel;

public class TableTransformerContext extends DefaultTransformerContext {

    public TableTransformerContext(ViewContext viewContext, CVTableModel dataModel) {
        super(viewContext, dataModel);
    }
}
