/*
 * Supplies this product's version metadata to the versioning framework: a fixed name, version and
 * one dependency pair. It also ranks other version strings against the fixed one. getPatchType
 * splits numbers into thousands, hundreds and last-two-digit fields, and compare orders two
 * strings as integers.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class AEComponent implements Component {

    public String name()
    {
        return "AdventNet CalvoDex AssetExplorer";
    }

    public String version()
    {
        return "7840";
    }

    /**
     * Fields are checked from largest down, so the first larger field decides: against 7840, 8000
     * gives MAJOR, 7900 gives MINOR and 7845 gives MAINTENANCE, while anything not above 7840 is
     * LOWER.
     */
    public PatchType getPatchType(String toVersion)
    {
        // An identical string returns SAME before any parsing happens.
        if (toVersion.equalsIgnoreCase(version()))
        {
            return PatchType.SAME;
        }
        else if ( Double.parseDouble(toVersion) <= Double.parseDouble(version()) )
        {
            return PatchType.LOWER;
        }
        else if ( Math.floor( Double.parseDouble(toVersion) / 1000 ) > Math.floor( Double.parseDouble(version()) / 1000 ) )
        {
            return PatchType.MAJOR;
        }
        else if ( Math.floor( ( Double.parseDouble(toVersion) % 1000 ) / 100 ) > Math.floor( ( Double.parseDouble(version()) % 1000 ) / 100 ) )
        {
            return PatchType.MINOR;
        }
        else if ( Double.parseDouble(toVersion) % 100 > Double.parseDouble(version()) % 100 )
        {
            return PatchType.MAINTENANCE;
        }
        else
        {
            return PatchType.LOWER;
        }
    }

    @Override
    public int compare(String fromVersion, String toVersion)
    {
        // Input that is not an integer, such as 7840.5, throws NumberFormatException here,
        // although getPatchType accepts decimals.
        Integer pfromVersion = new Integer(fromVersion); 
        Integer ptoVersion = new Integer(toVersion); 
        return pfromVersion.compareTo(ptoVersion);
    }

    public String description()
    {
        return "Asset Explorer";
    }

    public String[] componentType()
    {
        return new String[]{};
    }

    public String[][] dependencies()
    {
        String componentVersionNumberforDependency = "1.0.0"; 
        String componentNameforDependency = "Versioning";
        String[][] componentList = 
        {
            {
                componentNameforDependency, componentVersionNumberforDependency
            }
        }
        ;
        return componentList;
    }
}
