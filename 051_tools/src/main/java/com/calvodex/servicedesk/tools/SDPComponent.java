/*
 * Describes a component to the versioning library and classifies an incoming version against its
 * own number, read as thousands, hundreds and last two digits.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component{

	public String name()
	{
		return "AdventNet CalvoDex ServiceDesk Plus";
	}
	
	public SDPComponent()
	{
		
	}
	
	public String version()
	{
	    return "14750";
	}
	
	public PatchType getPatchType(String version)
	{

		// Equal strings return before any parsing.
		if(version.equalsIgnoreCase(version()))
		{
			return PatchType.SAME;
		}
		
		
		if(Double.parseDouble(version) < Double.parseDouble(version()))
		{
			return PatchType.LOWER;
		}
		
		// With base 14750: 15000 is MAJOR (15 > 14), 14800 MINOR (8 > 7), 14760 MAINTENANCE (60 >
		// 50).
		if(Math.floor(Double.parseDouble(version)/1000) > Math.floor(Double.parseDouble(version())/1000))
		{
			return PatchType.MAJOR;
		}
		else if(Math.floor(Double.parseDouble(version)%1000/100) > Math.floor(Double.parseDouble(version())%1000/100))
		{
			return PatchType.MINOR;
		}
		else if(Double.parseDouble(version)%100 > Double.parseDouble(version())%100)
		{
			return PatchType.MAINTENANCE;
		}
		
		
		// Reached by numerically equal but differently written strings, such as 14750.0.
		return PatchType.LOWER;
	}
	
	public int compare(String a, String b) {
		
		Integer versionA = new Integer(a);
		
	    Integer versionB = new Integer(b);
	    
	    return versionA.compareTo(versionB);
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
		return new String[][]{{"Versioning","1.0.0"}};
	}
	
}
