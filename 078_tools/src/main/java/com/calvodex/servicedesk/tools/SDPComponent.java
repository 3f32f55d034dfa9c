package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
    @Override
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    @Override
    public String version() {
        return "15270";
    }

    @Override
    public PatchType getPatchType(String mediaVersion) {
        // An identical string returns SAME before any parsing; any other input must parse as a
        // number, or Double.parseDouble throws. For 15270 the checks below return LOWER for any
        // smaller number, then compare 15, then 2, then 70 against the same values of mediaVersion.
        if(mediaVersion.equalsIgnoreCase(version()))
            return  PatchType.SAME;
        else if(Double.parseDouble(mediaVersion)<Double.parseDouble(version()))
            return  PatchType.LOWER;
        else if(Math.floor(Double.parseDouble(mediaVersion)/1000)>Math.floor(Double.parseDouble(version())/1000))// No I18N
            return  PatchType.MAJOR;
        else if(Math.floor((Double.parseDouble(mediaVersion) % 1000) / 100)>Math.floor((Double.parseDouble(version()) % 1000)/ 100))
            return  PatchType.MINOR;
        else if((Double.parseDouble(mediaVersion) % 100)>(Double.parseDouble(version()) % 100))
            return  PatchType.MAINTENANCE;
        else
            return  PatchType.LOWER;
    }

    @Override
    public int compare(String s, String t1) {
        // Compares numerically, so "900" sorts before "15270"; both strings must parse as int, or
        // this throws.
        return new Integer(s).compareTo(new Integer(t1));
    }

    @Override
    public String description() {
        return "ServiceDesk Plus";// No I18N
    }

    @Override
    public String[] componentType() {
        return new String[0];
    }

    @Override
    public String[][] dependencies() {
        return new String[][]{
                {"Versioning","1.0.0"}// No I18N
        };// No I18N
    }
}
