/*
 * Describes the ServiceDesk Plus component to the versioning library: a fixed name, version 15320,
 * one dependency, and how another revision compares with that version.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component{

    public String name()
    {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    public String version()
    {
        return "15320";
    }

    public PatchType getPatchType(String revision)
    {
        // Equal strings return SAME before any parsing; otherwise a non-numeric revision throws
        // NumberFormatException.
        if(revision.equalsIgnoreCase(version()))
            return PatchType.SAME;
        else if((Double.parseDouble(revision)/1000D)>(Double.parseDouble(this.version())/1000D)) {
            return PatchType.MAJOR;
        }else if((Double.parseDouble(revision)%1000D/100D)>(Double.parseDouble(this.version())%1000D/100)) {
            return PatchType.MINOR;
        }
        else return (Double.parseDouble(revision)%10D)>(Double.parseDouble(this.version())%10D)?PatchType.MAINTENANCE:PatchType.LOWER;
    }

    @Override
    public int compare(String s1, String s2)
    {
        // Compares numerically, so "9" sorts before "10".
        return (new Integer(s1)).compareTo(new Integer(s2));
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
        return (new String[][] {
            {"Versioning", "1.0.0"}
        });
    }
}
