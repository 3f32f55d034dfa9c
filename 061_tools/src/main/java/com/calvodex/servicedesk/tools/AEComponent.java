/*
 * Identifies a component to a versioning framework by a fixed name, version and description, and
 * classifies a candidate version string against that fixed version by its numeric digit groups.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class AEComponent implements Component {
    public String name() {
        return "AdventNet CalvoDex AssetExplorer";
    }

    public String version() {
        return "8010";
    }

    public PatchType getPatchType(String newVersion) {
        // Against 8010, 9000 gives MAJOR by its thousands, 8105 gives MINOR by its hundreds digit,
        // 8015 gives MAINTENANCE by its last two digits, and 8005 gives LOWER; a non-numeric
        // string throws NumberFormatException.
        if (newVersion.equalsIgnoreCase(version())) {
            return PatchType.SAME;
        } else if (Math.floor(Double.parseDouble(newVersion)/1000) > Math.floor(Double.parseDouble(version())/1000)) {
            return PatchType.MAJOR;
        } else if (Math.floor(Double.parseDouble(newVersion)/1000) == Math.floor(Double.parseDouble(version())/1000)
                && Math.floor((Double.parseDouble(newVersion) % 1000)/100) > Math.floor((Double.parseDouble(version()) % 1000)/100)) {
            return PatchType.MINOR;
        } else if (Math.floor(Double.parseDouble(newVersion)/100) == Math.floor(Double.parseDouble(version())/100)
                && (Double.parseDouble(newVersion) % 100) > (Double.parseDouble(version()) % 100)) {
            return PatchType.MAINTENANCE;
        }
        return PatchType.LOWER;
    }

    @Override
    public int compare(String first, String second) {
        // Orders the two strings by integer value, so a decimal or non-numeric string throws
        // NumberFormatException.
        return new Integer(first).compareTo(new Integer(second));
    }

    public String description() {
        return "Asset Explorer";
    }

    public String[] componentType() {
        return new String[0];
    }

    public String[][] dependencies() {
        return new String[][]{{"Versioning", "1.0.0"}};
    }
}
