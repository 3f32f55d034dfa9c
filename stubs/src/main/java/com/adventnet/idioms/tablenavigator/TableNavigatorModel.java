// Stand-in for the list view's paged table model (com.adventnet.idioms.tablenavigator.TableNavigatorModel): the
// rows of a view, which the web host's table model gives.
package com.adventnet.idioms.tablenavigator;

public interface TableNavigatorModel {
    long getTotalRecordsCount();

    Object getValueAt(int row, int column);
}
