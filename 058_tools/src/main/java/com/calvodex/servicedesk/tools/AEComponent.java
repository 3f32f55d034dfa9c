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
		// below. Checks run in order and the first differing part decides.
		if (inputVersion.equalsIgnoreCase(this.version()))
		{
			return PatchType.SAME;
		}
		double input = Double.parseDouble(inputVersion);
		double current = Double.parseDouble(this.version());
		if (Math.floor(input/1000) != Math.floor(current/1000))
		{
			return Math.floor(input/1000) > Math.floor(current/1000) ? PatchType.MAJOR : PatchType.LOWER;
		}
		// For "7910" this part is 9; a higher version with equal parts is a maintenance patch.
		if (Math.floor(input%1000/100) != Math.floor(current%1000/100))
		{
			return Math.floor(input%1000/100) > Math.floor(current%1000/100) ? PatchType.MINOR : PatchType.LOWER;
		}
		if (input > current)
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
