// Stand-in for the custom view table model service (com.adventnet.customview.table.TableModelCoreServiceProvider): the
// helpers that the web application's own table model service builds on.
package com.adventnet.customview.table;

import com.adventnet.customview.service.ServiceProvider;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TableModelCoreServiceProvider implements ServiceProvider {

    private static final Logger LOGGER = Logger.getLogger(TableModelCoreServiceProvider.class.getName());

    /** For each table alias of the query, the names of its table's primary key columns. */
    protected HashMap getTableAliasToPKColsMapping(SelectQuery selectQuery) {
        HashMap<String, List<String>> mapping = new HashMap<>();
        for (Object item : selectQuery.getTableList()) {
            Table table = (Table) item;
            try {
                TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table.getTableName());
                if (definition != null && definition.getPrimaryKey() != null && !definition.getPrimaryKey().getColumnList().isEmpty()) {
                    mapping.put(table.getTableAlias(), new ArrayList<>(definition.getPrimaryKey().getColumnList()));
                }
            }
            catch (Exception e) {
                LOGGER.log(Level.FINE, "No table definition for " + table.getTableName(), e);
            }
        }
        return mapping;
    }

    /** The query's count: the same tables, joins and criteria, selecting count(*). */
    protected SelectQuery getSelectQueryForTotal(SelectQuery selectQuery) {
        SelectQuery total = (SelectQuery) ((SelectQueryImpl) selectQuery).clone();
        total.setRange(null);
        for (Object sortColumn : new ArrayList<>(total.getSortColumns())) {
            total.removeSortColumn((com.adventnet.ds.query.SortColumn) sortColumn);
        }
        for (Object column : new ArrayList<>(total.getSelectColumns())) {
            total.removeSelectColumn((Column) column);
        }
        total.addSelectColumn(Column.getColumn(null, "*").count());
        return total;
    }

    /** Closes the data set, then the connection. */
    protected void cleanup(DataSet dataSet, Object connection) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                ((Connection) connection).close();
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to close the data set or connection", e);
        }
    }
}
