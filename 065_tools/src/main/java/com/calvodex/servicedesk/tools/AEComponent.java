/*
 * Describes the AssetExplorer product to the versioning library as a Component, with a fixed name,
 * description and build number, a dependency on Versioning 1.0.0, and rules that classify another
 * build number against its own.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class AEComponent implements Component
{
    @Override
    public String name() {
        return "AdventNet CalvoDex AssetExplorer";
    }

    @Override
    public String version() {    
        return "7850";
    }

    @Override
    public PatchType getPatchType(String version) {
        // Checks the thousands digit, then the hundreds digit, then the whole value. Against 7850,
        // 8100 gives MAJOR, 7920 gives MINOR, 7860 gives MAINTENANCE and 7500 gives LOWER.
        // Non-numeric input throws NumberFormatException.
        if(version.equalsIgnoreCase(version()))
        {
            return PatchType.SAME;
        }
        else if(Math.floor(Double.parseDouble(version)/1000) != Math.floor(Double.parseDouble(version())/1000))
        {
            return Double.parseDouble(version) > Double.parseDouble(version()) ? PatchType.MAJOR : PatchType.LOWER;
        }
        else if(Math.floor((Double.parseDouble(version)%1000)/100) != Math.floor((Double.parseDouble(version())%1000)/100))
        {
            return Double.parseDouble(version) > Double.parseDouble(version()) ? PatchType.MINOR : PatchType.LOWER;
        }
        else if(Double.parseDouble(version) > Double.parseDouble(version()))
        {
            return PatchType.MAINTENANCE;
        }
        return PatchType.LOWER;
    }

    @Override
    public int compare(String first, String second) {
        // Compares the strings as integers, so a decimal or non-numeric string throws
        // NumberFormatException.
        return (new Integer(first).compareTo (new Integer(second)));
    }

    @Override
    public String description(){
    return "Asset Explorer";
    }

    @Override
    public String[] componentType(){
    return new String[0];
    }

    @Override
    public String[][] dependencies() {
        return new String[][]{
            {"Versioning", "1.0.0"},
          };
    }
}
