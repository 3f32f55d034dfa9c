// Stand-in for the custom view table model data.
package com.adventnet.model.table;

public class TableModelData {
}
