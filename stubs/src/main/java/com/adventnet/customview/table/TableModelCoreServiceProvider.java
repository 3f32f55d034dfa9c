// Stand-in for the custom view table model service.
package com.adventnet.customview.table;

public abstract class TableModelCoreServiceProvider implements com.adventnet.customview.service.ServiceProvider {
}
