/*
 * Describes ServiceDesk Plus as a versioning Component with a fixed name, description and version
 * and one dependency on Versioning 1.0.0, and parses version strings as numbers both to order them
 * and to classify an incoming version against the current one.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {

    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public String version() {
        return "14830";
    }

    public PatchType getPatchType(String versionNumber) {
        if (versionNumber.equalsIgnoreCase(version())) {
            return PatchType.SAME;
        } else if (Double.parseDouble(versionNumber) / 1000 > Double.parseDouble(version()) / 1000) {
            return PatchType.MAJOR;
        } else if ((Double.parseDouble(versionNumber) % 1000) / 100 > (Double.parseDouble(version()) % 1000) / 100) {
            return PatchType.MINOR;
        } else if ((Double.parseDouble(versionNumber) % 10) > (Double.parseDouble(version()) % 10)) {
            return PatchType.MAINTENANCE;
        }
        return PatchType.LOWER;
    }

    @Override
    public int compare(String versionNumber1, String versionNumber2) {
        // Parsing as integers orders the strings numerically, so "900" sorts before "14830", and
        // text that is not an integer throws NumberFormatException.
        Integer v1 = new Integer(versionNumber1);
        Integer v2 = new Integer(versionNumber2);
        return v1.compareTo(v2);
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
