// Stand-in for the update manager's patch descriptor (com.adventnet.tools.update.XmlData): product name and the file groups per product.
package com.adventnet.tools.update;

import java.util.Hashtable;

public class XmlData {
    private final String productName;
    private final Hashtable<String, UpdateData> contextTable = new Hashtable<>();

    public XmlData(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Product name to its UpdateData.
     */
    public Hashtable<String, UpdateData> getContextTable() {
        return contextTable;
    }
}
