// Stand-in for the framework's data-file migration notice (com.adventnet.persistence.migration.XmlChangeNotifyObject): the rows a patch's data files add, change or delete, which a migration hook may replace.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

public class XmlChangeNotifyObject {
    private DataObject xmlDiffDO;

    public DataObject getXMLDiffDO() {
        return xmlDiffDO;
    }

    public void setXMLDiffDO(DataObject xmlDiffDO) {
        this.xmlDiffDO = xmlDiffDO;
    }
}
