package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class AEComponent implements Component
{
	public String name()
	{
		return "AdventNet CalvoDex AssetExplorer";
	}
	public String version()
	{
		return "7910";
	}
	public PatchType getPatchType(String inputVersion)
	{
		// Null input throws here; non-numeric input throws NumberFormatException in the parses
		// below. Checks run in order and the first greater part decides.
		if (inputVersion.equalsIgnoreCase(this.version()))
		{
			return PatchType.SAME;
		}
		if (Double.parseDouble(inputVersion)/1000 > Double.parseDouble(this.version())/1000)
		{
			return PatchType.MAJOR;
		}
		// For "7910" this part is 910/100 = 9.1; the maintenance part below is 0.
		if (Double.parseDouble(inputVersion)%1000/100 > Double.parseDouble(this.version())%1000/100)
		{
			return PatchType.MINOR;
		}
		if (Double.parseDouble(inputVersion)%10 > Double.parseDouble(this.version())%10)
		{
			return PatchType.MAINTENANCE;
		}
		return PatchType.LOWER;
	}
	public int compare(String v1, String v2)
	{
		// Compares numerically, so "900" sorts before "7910".
		return new Integer(v1).compareTo(new Integer(v2));
	}
	public String description()
	{
		return "Asset Explorer";
	}
	public String[] componentType()
	{
		String[] components = {};
		return components;
	}
	public String[][] dependencies()
	{
		String[][] dependencies={{"Versioning","1.0.0"}};
		return dependencies;
	}
}
