// Stand-in for the framework's data-file migration notice (com.adventnet.persistence.migration.XmlChangeNotifyObject): the rows a patch's data files add, change or delete.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

public class XmlChangeNotifyObject {
    private final DataObject xmlDiffDO;

    public XmlChangeNotifyObject(DataObject xmlDiffDO) {
        this.xmlDiffDO = xmlDiffDO;
    }

    public DataObject getXMLDiffDO() {
        return xmlDiffDO;
    }
}
