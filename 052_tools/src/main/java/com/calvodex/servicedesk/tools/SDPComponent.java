/*
 * Describes the ServiceDesk Plus component to the versioning library. It gives identity strings,
 * an empty type list and one dependency, and it classifies a candidate version against version()
 * by splitting the number into thousands, hundreds and last-two-digit fields.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component
{

    public String name()
    {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public String version()
    {
        return "14630";
    }

    public PatchType getPatchType(String newVersion)
    {
        if (newVersion.equalsIgnoreCase(this.version()))
        {
            return PatchType.SAME;
        }
        else if (Double.parseDouble(newVersion) < Double.parseDouble(this.version()))
        {
            return PatchType.LOWER;
        }
        else if (Math.floor(Double.parseDouble(newVersion) / 1000) > Math.floor(Double.parseDouble(this.version()) / 1000))
        {
            return PatchType.MAJOR;
        }
        else if (Math.floor((Double.parseDouble(newVersion) % 1000) / 100) > Math.floor((Double.parseDouble(this.version()) % 1000) / 100))
        {
            return PatchType.MINOR;
        }
        else if ((Double.parseDouble(newVersion) % 100) > ((Double.parseDouble(this.version()) % 100)))
        {
            return PatchType.MAINTENANCE;
        }
        return PatchType.LOWER;
    }

    @Override
    public int compare(String newVersion1, String newVersion2)
    {
        return new Integer(newVersion1).compareTo(new Integer(newVersion2));
    }

    public String description()
    {
        return "ServiceDesk Plus";
    }

    public String[] componentType()
    {
        return new String[]
        {
        };
    }

    public String[][] dependencies()
    {
        return new String[][]
        {
            {"Versioning", "1.0.0"}
        };
    }
}
