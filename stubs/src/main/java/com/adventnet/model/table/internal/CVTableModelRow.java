// Stand-in for the custom view table model row.
package com.adventnet.model.table.internal;

public class CVTableModelRow {
}
