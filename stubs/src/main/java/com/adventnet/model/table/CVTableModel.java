// Stand-in for the custom view table model.
package com.adventnet.model.table;

public interface CVTableModel {
}
