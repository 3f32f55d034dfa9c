/*
 * Describes a versioned component to the versioning library: a fixed name and description, current
 * version 7880, one dependency on Versioning 1.0.0, and rules for ranking another version string
 * against the current one.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class AEComponent implements Component{
    public String name() {return "AdventNet CalvoDex AssetExplorer";}
    public String version() {return "7880";}

    public PatchType getPatchType(String version)
    {
		// Compares digit groups of the numeric value: against 7880, 9000 is MAJOR (thousands 9>7),
		// 7950 MINOR (hundreds 9>8), 7890 MAINTENANCE, and 7000 LOWER.
		if(version.equalsIgnoreCase(version())){return PatchType.SAME;}
		else if(Double.parseDouble(version)<Double.parseDouble(version())){return PatchType.LOWER;}
		else if((int)(Double.parseDouble(version)/1000)>(int)(Double.parseDouble(version())/1000)){return PatchType.MAJOR;}
		else if((int)(Double.parseDouble(version)%1000/100)>(int)(Double.parseDouble(version())%1000/100)){return PatchType.MINOR;}
		else if(Double.parseDouble(version)>Double.parseDouble(version())){return PatchType.MAINTENANCE;}
		else {return PatchType.LOWER;}
    }
    @Override
    public int compare(String s1, String s2) {return new Integer(s1).compareTo(new Integer(s2));}
    public String description() {return "Asset Explorer";}
    public String[] componentType() {return new String[0];}
	public String[][] dependencies() {return new String[][]{{"Versioning","1.0.0"}};}
}
