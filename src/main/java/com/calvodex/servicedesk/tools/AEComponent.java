/*
 * Describes one versioned component to the versioning library: its fixed name, build number and
 * single dependency, and rules for classifying a candidate version against the current one.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class AEComponent implements Component {

    @Override
    public String name() {
        return "AdventNet CalvoDex AssetExplorer";
    }

    @Override
    public String description() {
        return "Asset Explorer";
    }

    @Override
    public String version() {
        return "8030";
    }

    @Override
    public PatchType getPatchType(String newVersion) {
        // Identical strings return SAME before any parsing.
        if (newVersion.equalsIgnoreCase(this.version())) {
            return PatchType.SAME;
        }

        double newNum = Double.parseDouble(newVersion);
        double curNum = Double.parseDouble(this.version());
        // The thousands digit is the major part and the hundreds digit the minor part; against
        // 8030, 9105 gives MAJOR, 8130 gives MINOR, 8035 gives MAINTENANCE and 7999 gives LOWER.
        double newMajor = Math.floor(newNum / 1000);
        double curMajor = Math.floor(curNum / 1000);
        double newMinor = Math.floor(newNum % 1000 / 100);
        double curMinor = Math.floor(curNum % 1000 / 100);

        if(newMajor>curMajor) {
            return PatchType.MAJOR;
        }
        else if(newMajor<curMajor) {
            return PatchType.LOWER;
        }
        else if(newMinor>curMinor) {
            return PatchType.MINOR;
        }
        else if(newMinor<curMinor) {
            return PatchType.LOWER;
        }
        else if(newNum>curNum)
            return PatchType.MAINTENANCE;
        else
            return PatchType.LOWER;
    }

    @Override
    public int compare(String v1, String v2) {
        // Compares as integers, so "900" sorts before "8030"; non-integer input throws
        // NumberFormatException.
        return new Integer(v1).compareTo(new Integer(v2));
    }

    @Override
    public String[] componentType() {
        return new String[] {};
    }

    @Override
    public String[][] dependencies() {
        return new String[][] { { "Versioning", "1.0.0" } };
    }
}
