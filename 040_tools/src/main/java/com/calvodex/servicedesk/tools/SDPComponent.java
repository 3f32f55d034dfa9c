/*
 * Describes the product to the versioning framework through the Component interface: name,
 * version, description, one dependency and an empty component type, plus rules that rank another
 * version string against its own.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {

    public String name() {

        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public String version() {
        return "14840";
    }

    public String description() {
        return "ServiceDesk Plus";

    }

    public String[][] dependencies() {

        return new String[][]{{"Versioning","1.0.0"}};
    }

    public String[] componentType() {

        return new String[0];
    }

    /**
     * Checks run in order, so an equal string (ignoring case) yields SAME before any numeric
     * parse; a non-numeric version makes parseDouble throw NumberFormatException.
     */
    public PatchType getPatchType(String version) {
        if(version.equalsIgnoreCase(this.version())) {
            return PatchType.SAME;
        } else if(Double.parseDouble(version) / 1000 > Double.parseDouble(this.version()) / 1000) {  // Major: compared on the whole value scaled by 1000
            return PatchType.MAJOR;
        } else if(Double.parseDouble(version) % 1000 / 100 > Double.parseDouble(this.version()) % 1000 / 100) { // Minor: the last three digits scaled by 100
            return PatchType.MINOR;
        }
        return Double.parseDouble(version) % 10 > Double.parseDouble(this.version()) % 10 ? PatchType.MAINTENANCE : PatchType.LOWER;
    }

    @Override
    public int compare(String o1, String o2) {
        // Both strings are parsed as integers, so a non-integer version throws
        // NumberFormatException.
        return (new Integer(o1)).compareTo(new Integer(o2));
    }
}
