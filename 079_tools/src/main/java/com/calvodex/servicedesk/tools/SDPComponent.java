/*
 * Describes a versioned component with a fixed build number, 15280, and one dependency. It
 * classifies an incoming build number against that build by comparing the thousands, then the
 * hundreds, then the last two digits.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public String version() {
        return "15280";
    }

    public PatchType getPatchType(String newVersion) {
        if(newVersion.equalsIgnoreCase(version())) {
            return PatchType.SAME;
        }
        // Versions parse as doubles, so a non-numeric string throws NumberFormatException here.
        if(Double.parseDouble(newVersion) < Double.parseDouble(version())) {
            return PatchType.LOWER;
        }
        // For 16001, 16 beats 15 and gives MAJOR; for 15310, hundreds 3 beats 2 and gives MINOR;
        // for 15285, 85 beats 80 and gives MAINTENANCE.
        if(Math.floor(Double.parseDouble(newVersion)/1000) > Math.floor(Double.parseDouble(version())/1000)) {
            return PatchType.MAJOR;
        } else if(Math.floor(Double.parseDouble(newVersion)%1000/100) > Math.floor(Double.parseDouble(version())%1000/100)) {
            return PatchType.MINOR;
        } else if(Double.parseDouble(newVersion) % 100 > Double.parseDouble(version()) % 100) {
            return PatchType.MAINTENANCE;
        }
        return PatchType.LOWER;
    }

    @Override
    public int compare(String version1, String version2) {
        // Compares as integers, so "900" sorts before "15280".
        return new Integer(version1).compareTo(new Integer(version2));
    }

    public String description() {
        return "ServiceDesk Plus";
    }

    public String[] componentType() {
        return new String[0];
    }

    public String[][] dependencies() {
        return new String[][]{
                {"Versioning","1.0.0"}
        };
    }
}
