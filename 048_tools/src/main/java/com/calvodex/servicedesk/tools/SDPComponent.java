/*
 * Describes the ServiceDesk Plus component to the versioning framework: name, description, build
 * number and one dependency on Versioning. getPatchType checks a given build against version(),
 * which subclasses may override.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {

    public SDPComponent(){

    }
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus";
        //No I18N
    }
    public String description() {
        return "ServiceDesk Plus";  //No I18N
    }
    public String version(){
        return "14610";   //No I18N
    }

    public String[] componentType(){
        return new String[0];
    }

    public String[][] dependencies(){
        return new String[][]{
                {"Versioning", "1.0.0"},   //No I18N
        };
    }

    public PatchType getPatchType(String Version){
        // An equal string returns SAME before any parsing; otherwise non-numeric input throws
        // NumberFormatException. Example: "15000" gives 15.0 > 14.61, so MAJOR.
        if(Version.equalsIgnoreCase(version())) return PatchType.SAME;

        else if((Double.parseDouble(Version)/1000)>(Double.parseDouble(version())/1000))
            return PatchType.MAJOR;

        else if((Double.parseDouble(Version)%1000/100)>(Double.parseDouble(version())%1000/100))
            return PatchType.MINOR;

        else if((Double.parseDouble(Version)%10)>(Double.parseDouble(version())%10))
            return PatchType.MAINTENANCE;

        else return PatchType.LOWER;
    }

    public int compare(String version1, String version2){
        // Compares numerically, so "9" sorts before "10"; an argument that is not an integer
        // throws NumberFormatException.
        return (new Integer(version1)).compareTo(new Integer(version2));
    }
}
