// Stand-in for the custom view table model service settings (com.adventnet.customview.table.TableModelServiceConfiguration).
package com.adventnet.customview.table;

import com.adventnet.customview.service.ServiceConfiguration;

public class TableModelServiceConfiguration implements ServiceConfiguration {

    private final String baseTableName;

    public TableModelServiceConfiguration(String baseTableName) {
        this.baseTableName = baseTableName;
    }

    /** The table whose rows the model lists, or null to take the query's first table. */
    public String getBaseTableName() {
        return baseTableName;
    }

    @Override
    public String getServiceName() {
        return "TABLEMODEL_SERVICE";
    }
}
