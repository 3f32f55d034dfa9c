/*
 * Reports a fixed build number and classifies another build against it by comparing the thousands
 * part first, then the hundreds digit, then the whole value.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }
    public String version() {
        return "15330";
    }
    /**
     * With 15330 current, 16000 gives MAJOR, 15450 MINOR, 15335 MAINTENANCE and 15200 LOWER;
     * non-numeric text throws NumberFormatException.
     */
    public PatchType getPatchType(String version) {
        if (version.equalsIgnoreCase(version())) {
            return PatchType.SAME;
        } else if (Math.floor(Double.parseDouble(version) / 1000) > Math.floor(Double.parseDouble(version()) / 1000)) {
            return PatchType.MAJOR;
        } else if (Math.floor(Double.parseDouble(version) / 1000) < Math.floor(Double.parseDouble(version()) / 1000)) {
            return PatchType.LOWER;
        } else if (Math.floor((Double.parseDouble(version) % 1000) / 100) > Math.floor((Double.parseDouble(version()) % 1000) / 100)) {
            return PatchType.MINOR;
        } else if (Double.parseDouble(version) > Double.parseDouble(version())) {
            return PatchType.MAINTENANCE;
        } else {
            return PatchType.LOWER;
        }
    }
    @Override
    public int compare(String o1, String o2) {
        // Compares as integers, so "9" sorts before "10".
        return new Integer(o1).compareTo(new Integer(o2));
    }
    public String description() {
        return "ServiceDesk Plus";
    }
    public String[] componentType() {
        return new String[0];
    }
    public String[][] dependencies() {
        return new String[][]{{"Versioning", "1.0.0"}};
    }
}
