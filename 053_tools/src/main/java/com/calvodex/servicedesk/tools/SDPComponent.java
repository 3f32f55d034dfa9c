/*
 * Describes a versioned component to the versioning library and classifies an incoming version
 * number against its own version.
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
		return "14600";
	}

	
	public PatchType getPatchType(String version) 
	{
		// Strings that match ignoring case return SAME before any parsing; other non-numeric input
		// makes parseDouble throw.
		if(version.equalsIgnoreCase(version()))
		{
			return PatchType.SAME;
		}
		
		// Thousands give the major part and hundreds the minor: 14600 gives 14 and 6, so 14710
		// yields MINOR.
		double newMajor = Math.floor(Double.parseDouble(version)/1000);
		double curMajor = Math.floor(Double.parseDouble(version())/1000);
		double newMinor = Math.floor((Double.parseDouble(version)%1000)/100);
		double curMinor = Math.floor((Double.parseDouble(version())%1000)/100);
		if(newMajor > curMajor)
		{
			return PatchType.MAJOR;
		}
		
		else if( newMajor == curMajor && newMinor > curMinor )
		{
			return PatchType.MINOR;
		}
		else if( newMajor == curMajor && newMinor == curMinor && Double.parseDouble(version) > Double.parseDouble(version()) )
		{
			return PatchType.MAINTENANCE;
		}
		
		// Anything not newer lands here, e.g. 13900, or 14600.0, which equals numerically but
		// failed the string match.
		return PatchType.LOWER;
		
	}

	public int compare(String o1, String o2) 
	{
		// Orders numerically; non-integer input throws NumberFormatException.
		Integer i1 = new Integer(o1);
		Integer i2 = new Integer(o2);
		return i1.compareTo(i2);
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
		return new String[][] { { "Versioning", "1.0.0" } };
	}
	

}
