// Stand-in for the web client's view model (com.adventnet.client.view.ViewModel): a view's configuration, read from the
// ViewConfiguration, ACTableViewConfig, ACColumnConfiguration and ServiceDeskTableView tables, and the data compiled from it.
package com.adventnet.client.view;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Map;

public class ViewModel {

    private final String viewName;
    private DataObject viewConfiguration;
    private final Map<String, Object> compiledData = new HashMap<>();

    public ViewModel(String viewName) {
        this.viewName = viewName;
    }

    public String getViewName() {
        return viewName;
    }

    /** The view's configuration rows, read once: the view, its table settings and its column settings. */
    public synchronized DataObject getViewConfiguration() throws Exception {
        if (viewConfiguration == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
            query.addJoin(new Join("ViewConfiguration", "ACTableViewConfig", new String[] { "VIEWNAME_NO" }, new String[] { "NAME" }, Join.LEFT_JOIN));
            query.addJoin(new Join("ACTableViewConfig", "ACColumnConfiguration", new String[] { "COLUMNCONFIGLIST" }, new String[] { "CONFIGNAME" }, Join.LEFT_JOIN));
            query.addJoin(new Join("ViewConfiguration", "ServiceDeskTableView", new String[] { "VIEWNAME_NO" }, new String[] { "VIEWNAME_NO" }, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ViewConfiguration", "*"));
            query.addSelectColumn(Column.getColumn("ACTableViewConfig", "*"));
            query.addSelectColumn(Column.getColumn("ACColumnConfiguration", "*"));
            query.addSelectColumn(Column.getColumn("ServiceDeskTableView", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL));
            viewConfiguration = DataAccess.get(query);
        }
        return viewConfiguration;
    }

    public void addCompiledData(String key, Object value) {
        compiledData.put(key, value);
    }

    public Object getCompiledData(String key) {
        return compiledData.get(key);
    }
}
