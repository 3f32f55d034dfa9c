// Stand-in for the custom view table model service settings.
package com.adventnet.customview.table;

public class TableModelServiceConfiguration {
}
