/*
 * Presents the product to the versioning library as a Component with a fixed name, description and
 * numeric build string, one dependency on Versioning 1.0.0, and rules that rank other build
 * strings.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {

    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public String version() {
        return "15150";
    }

    /**
     * Branches are tried in order and the first match wins; values are parsed as doubles, so with
     * current 15150 a new 15160 gives 15.16 > 15.15 and returns MAJOR; non-numeric input throws
     * NumberFormatException.
     */
    public PatchType getPatchType(String newVersion) {
        if (newVersion.equalsIgnoreCase(version())) {
            return PatchType.SAME;
        } else if (((Double.parseDouble(newVersion) / 1000)) > ((Double.parseDouble(version()) / 1000))) {
            return PatchType.MAJOR;
        } else if (((Double.parseDouble(newVersion) % 1000) / 100) > ((Double.parseDouble(version()) % 1000) / 100)) {
            return PatchType.MINOR;
        } else if ((Double.parseDouble(newVersion) % 10) > (Double.parseDouble(version()) % 10)) {
            return PatchType.MAINTENANCE;
        } else {
            return PatchType.LOWER;
        }
    }

    /**
     * Orders builds numerically, so compare("15140", "15150") is negative.
     */
    @Override
    public int compare(String currentVersion, String newVersion) {
        Integer currentVersionInteger = new Integer(currentVersion);
        Integer newVersionInteger = new Integer(newVersion);

        return currentVersionInteger.compareTo(newVersionInteger);
    }

    public String description() {
        return "ServiceDesk Plus";
    }

    public String[] componentType() {
        return new String[]{};
    }

    public String[][] dependencies() {
        return new String[][]{{"Versioning", "1.0.0"}};
    }
}
