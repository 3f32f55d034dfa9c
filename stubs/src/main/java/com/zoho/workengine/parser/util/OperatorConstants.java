// Stand-in for the workflow engine's operators and types (com.zoho.workengine.parser.util.OperatorConstants).
package com.zoho.workengine.parser.util;

import com.zoho.deluge.DataTypes;

public class OperatorConstants {
    public static boolean isDelugeType(String type) {
        for (DataTypes.DelugeType delugeType : DataTypes.DelugeType.values()) {
            if (delugeType.name().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
