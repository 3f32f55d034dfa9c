/*
 * Describes the ServiceDesk Plus component to the versioning framework, reporting a fixed version
 * of "16000" with one dependency, and classifies a patch id against that version.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
    public String version () {
        return "16000";
    }

    public String description () {
        return "ServiceDesk Plus";
    }

    public String name () {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public  String[] componentType () {
        return new String[]{};
    }

    public  String[][] dependencies () {
        return new String[][]{{"Versioning","1.0.0"}};
    }

    /**
     * Both ids are parsed as integers, so a non-numeric id throws NumberFormatException.
     */
    public int compare(String o1, String o2) {
        return   new Integer(o1) .compareTo(new Integer(o2))  ;
    }

    public PatchType getPatchType(String newPatchId) {
        if(newPatchId.equalsIgnoreCase(version())){
            return PatchType.SAME ;
        }
        // The division is floating-point, so "16100" gives 16.1 > 16.0 and returns MAJOR.
        if(Double.parseDouble(newPatchId)/1000 > Double.parseDouble(version())/1000){
            return PatchType.MAJOR ;
        }
        if(Double.parseDouble(newPatchId)%1000/100 > Double.parseDouble(version())%1000/100){
            return PatchType.MINOR ;
        }
        if(Double.parseDouble(newPatchId)%10 > Double.parseDouble(version())%10){
            return PatchType.MAINTENANCE ;
        }
        // Reached when no earlier test matched.
        return PatchType.LOWER ;
    }
}
