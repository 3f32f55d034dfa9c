/*
 * Describes ServiceDesk Plus to the versioning Component interface: fixed name, version,
 * description and one dependency, plus rules that classify a target version against version(),
 * which subclasses may override.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

@SuppressWarnings("unused")
public class SDPComponent implements Component {

    public String name()
    {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public String version()
    {
        return "14820";
    }

    public PatchType getPatchType(String toVersion)
    {
        // Equal strings return SAME before parsing; otherwise non-numeric input makes parseDouble
        // throw NumberFormatException.
        String fromVersion = version();
        if (toVersion.equalsIgnoreCase(fromVersion)) {
            return PatchType.SAME;
        }
        else if (Double.parseDouble(toVersion) / 1000 > Double.parseDouble(fromVersion) / 1000) {
            return PatchType.MAJOR;
        }
        else if (Double.parseDouble(toVersion) % 1000 / 100 > Double.parseDouble(fromVersion) % 1000 / 100) {
            return PatchType.MINOR;
        }
        else if (Double.parseDouble(toVersion) % 10 > Double.parseDouble(fromVersion) % 10) {
            return PatchType.MAINTENANCE;
        }
        else {
            return PatchType.LOWER;
        }
    }

    public int compare(String version, String toVersion)
    {
        // Compares numerically, so "9" sorts before "10".
        return new Integer(version).compareTo(new Integer(toVersion));
    }

    public String description()
    {
        return "ServiceDesk Plus";
    }

    public String[] componentType()
    {
        return new String[0];
    }


    public String[][] dependencies()
    {
        return new String[][]{{"Versioning", "1.0.0"}};
    }
}
