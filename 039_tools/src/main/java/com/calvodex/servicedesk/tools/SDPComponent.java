/*
 * Describes ServiceDesk Plus to a versioning framework with a fixed name, version, description and
 * one dependency, and classifies an incoming version string against the current one.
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
		return "14500";
	}

	public PatchType getPatchType(String version)
	{
		// Strings that match ignoring case are SAME; any other input must parse as a number or
		// Double.parseDouble throws NumberFormatException.
		if(version.equalsIgnoreCase(version()))
		{
			return PatchType.SAME;
		}
		else if((Double.parseDouble(version)/1000)>(Double.parseDouble(version())/1000)) 
		{
			return PatchType.MAJOR;
		}
		else if((Double.parseDouble(version)%1000)/100>(Double.parseDouble(version())%1000)/100)
		{
			return PatchType.MINOR;
		}
		else if((Double.parseDouble(version)%10)>(Double.parseDouble(version()))%10)
		{
			return PatchType.MAINTENANCE;
		}
		return PatchType.LOWER;
	}

	public int compare(String version1, String version2)
	{
		// Both strings must be integers, or new Integer throws NumberFormatException.
		return new Integer(version1).compareTo(new Integer(version2));
	}

	public String description()
	{
		return "ServiceDesk Plus";
	}

	public String[][] dependencies()
	{
		return new String[][]{{"Versioning","1.0.0"}};
	}

	public String[] componentType()
	{
		return new String[]{};
	}
}
