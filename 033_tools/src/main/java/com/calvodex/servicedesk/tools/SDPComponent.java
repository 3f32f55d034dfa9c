/*
 * Describes the product to the versioning library with a fixed name and version, and classifies a
 * target version as same, major, minor, maintenance or lower.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component
{
	@Override
	public String name()
	{
		return "AdventNet CalvoDex ServiceDesk Plus";
	}

	@Override
	public String version()
	{
		return "14503";
	}
	
	@Override
	public PatchType getPatchType(String nextVersion)
	{
		if(nextVersion.equalsIgnoreCase(this.version()))
		{
			return PatchType.SAME; 
		}
		else if(Math.floor(Double.parseDouble(nextVersion)/1000) > Math.floor(Double.parseDouble(this.version())/1000))
		{
			return PatchType.MAJOR; 
		}
		else if(Math.floor(Double.parseDouble(nextVersion)/1000) == Math.floor(Double.parseDouble(this.version())/1000)
				&& Math.floor((Double.parseDouble(nextVersion)%1000)/100) > Math.floor((Double.parseDouble(this.version())%1000)/100))
		{
			return PatchType.MINOR; 
		}
		else if(Double.parseDouble(nextVersion) > Double.parseDouble(this.version()))
		{
			return PatchType.MAINTENANCE; 
		}
		return PatchType.LOWER;
	}
	
	@Override
	public int compare(String strVersion1, String strVersion2)
	{	
		// Both strings must parse as integers, otherwise NumberFormatException is thrown.
		return(new Integer(strVersion1).compareTo(new Integer(strVersion2)));
	}

	@Override
	public String description() {
		return "ServiceDesk Plus";
	}

	@Override
	public String[] componentType() {
		return new String[] {};
	}

	@Override
	public String[][] dependencies() {
		return new String[][] { {"Versioning", "1.0.0"} };
	}
}
