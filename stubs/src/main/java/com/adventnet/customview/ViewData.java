// Stand-in for the custom view data (com.adventnet.customview.ViewData): the view's configuration and its table model.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;

public class ViewData {

    private final DataObject viewConfiguration;
    private final CVTableModel model;

    public ViewData(DataObject viewConfiguration, CVTableModel model) {
        this.viewConfiguration = viewConfiguration;
        this.model = model;
    }

    public DataObject getViewConfiguration() {
        return viewConfiguration;
    }

    public CVTableModel getModel() {
        return model;
    }
}
