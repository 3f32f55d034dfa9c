// Stand-in for the custom view table model (com.adventnet.model.table.CVTableModel): a page of a custom view's rows.
package com.adventnet.model.table;

import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.Map;

public interface CVTableModel extends TableNavigatorModel {

    int getRowCount();

    int getColumnCount();

    String getColumnName(int columnIndex);

    Object getValueAt(int rowIndex, int columnIndex);

    /** The select columns, in the order of the model's columns. */
    List getColumns();

    /** A row as column name to value. */
    Map getRow(int rowIndex);

    /** The row at that index, asked by a long index. */
    default Map getRow(long rowIndex) {
        return getRow((int) rowIndex);
    }

    /** The rows as a data object: each row's values grouped into a row of each table they come from. */
    DataObject getDataObjectForRow(int[] rowIndices) throws Exception;

    long getTotalRecordsCount();
}
