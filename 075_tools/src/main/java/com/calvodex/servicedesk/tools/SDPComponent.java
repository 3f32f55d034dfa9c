/*
 * Reports a fixed build number to the versioning library and classifies patch builds against it:
 * the thousands part marks major, the hundreds digit minor, any other higher number maintenance.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component
{
	public String name()
	{
		return("AdventNet CalvoDex ServiceDesk Plus");
	}
	public String version()
	{
		return("15340");
	}
	/**
	 * With version 15340, "16000" gives MAJOR (16>15), "15410" gives MINOR (same 15, hundreds
	 * 4>3), "15350" gives MAINTENANCE; a non-numeric string throws NumberFormatException.
	 */
	public PatchType getPatchType(String patchVersion)
	{
		if (patchVersion.equalsIgnoreCase(version()))
		{
			return PatchType.SAME;
		}
		else if (Math.floor(Double.parseDouble(patchVersion)/1000)>Math.floor(Double.parseDouble(version())/1000))
		{
			return PatchType.MAJOR;
		}
		else if (Math.floor(Double.parseDouble(patchVersion)/1000)==Math.floor(Double.parseDouble(version())/1000)
			&& Math.floor((Double.parseDouble(patchVersion)%1000)/100)>Math.floor((Double.parseDouble(version())%1000)/100))
		{
			return PatchType.MINOR;
		} 
		else if (Double.parseDouble(patchVersion)>Double.parseDouble(version()))
		{
			return PatchType.MAINTENANCE;
		}
		return PatchType.LOWER;
	}
	/**
	 * Compares as whole integers, so "900" sorts below "15340"; decimals throw
	 * NumberFormatException.
	 */
	public int compare(String version1, String version2)
	{
		return(new Integer(version1).compareTo(new Integer(version2)));
	}
	public String description()
	{
		return("ServiceDesk Plus");
	}
	public String[] componentType()
	{
		return new String[] {};
	}
	public String[][] dependencies()
	{
		return(new String[][]{{"Versioning", "1.0.0"}});
	}
}
