/*
 * Identifies the desk product to the versioning framework as build 14730 and sorts other build
 * numbers against it, reading the thousands digit as major and the hundreds digit as minor.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public String version() {
        return "14730";
    }

    public PatchType getPatchType(String version) {
        if(version.equalsIgnoreCase(version())){ //compare the bulid no's...
            return PatchType.SAME;
        }
        else if((int)(Double.parseDouble(version)/1000) > (int)(Double.parseDouble(version())/1000)){
            return PatchType.MAJOR;
        }
        else if((int)(Double.parseDouble(version)/1000) == (int)(Double.parseDouble(version())/1000)
                && (int)((Double.parseDouble(version)%1000)/100) > (int)((Double.parseDouble(version())%1000)/100)){
            return PatchType.MINOR;
        }
        else if((int)(Double.parseDouble(version)/100) == (int)(Double.parseDouble(version())/100)
                && Double.parseDouble(version) > Double.parseDouble(version())){
            return PatchType.MAINTENANCE;
        }
        return PatchType.LOWER;
    }

    @Override
    public int compare(String o1, String o2) {
        // Parses whole numbers only, so decimal or non-numeric builds throw NumberFormatException.
        return new Integer(o1).compareTo(new Integer(o2));
    }

    public String description() {
        return "ServiceDesk Plus";
    }

    public String[] componentType() {
        return new String[0];
    }

    public String[][] dependencies() {
        return new String[][]{{"Versioning","1.0.0"}};
    }
}
