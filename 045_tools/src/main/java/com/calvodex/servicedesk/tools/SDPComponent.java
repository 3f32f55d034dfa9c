/*
 * Describes ServiceDesk Plus as a versioning Component: a fixed name, build number and
 * description, plus logic that classifies a server-side build against version() and orders build
 * strings numerically. Subclasses that override version() change the baseline getPatchType uses.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {

    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public String version() {
        return "14502";
    }

    /**
     * Checks run in order and the first match wins. Builds are parsed as doubles, so non-numeric
     * input throws NumberFormatException. The division is not truncated: server 14600 gives 14.6 >
     * 14.502, so the result is MAJOR.
     */
    public PatchType getPatchType(String serversidebuild) {
        if (serversidebuild.equalsIgnoreCase(version())) {
            return PatchType.SAME;
        } else if ((Double.parseDouble(serversidebuild) / 1000d) > (Double.parseDouble(version()) / 1000d)) {
            return PatchType.MAJOR;
        } else if (((Double.parseDouble(serversidebuild) % 1000d) / 100d) > ((Double.parseDouble(version()) % 1000d) / 100d)) {
            return PatchType.MINOR;
        } else if ((Double.parseDouble(serversidebuild) % 10d) > ((Double.parseDouble(version()) % 10d))) {
            return PatchType.MAINTENANCE;
        } else {
            return PatchType.LOWER;
        }
    }

    @Override
    public int compare(String first, String second) {
        // Orders by number rather than by text, so "999" sorts before "14502"; a string that is
        // not an integer throws NumberFormatException.
        return (new Integer(first)).compareTo(new Integer(second));
    }

    public String description() {
        return "ServiceDesk Plus";
    }

    public String[] componentType() {
        return new String[]{};
    }

    public String[][] dependencies() {
        return new String[][]{
            {"Versioning", "1.0.0",}
        };
    }
}
