/*
 * Describes a ServiceDesk Plus component to the versioning library with a fixed name, version
 * "14910", description, no component types and one "Versioning" dependency. getPatchType
 * classifies a given version string against version(), and compare orders version strings as
 * integers.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component{

	@Override
	public String name() 
	{
		return "AdventNet CalvoDex ServiceDesk Plus";
	}

	@Override
	public String version() 
	{
		return "14910";
	}

	@Override
	public PatchType getPatchType(String version) 
	{
		// Tests run in order, and the first one that holds decides the result: exact match, then
		// value/1000, then hundreds, then last digit. For example, "15000" gives 15.0 > 14.91,
		// which is MAJOR. A null version throws here, and a non-numeric one throws
		// NumberFormatException below.
		if(version.equalsIgnoreCase(version())){
			return PatchType.SAME;
		}
		else if(Double.parseDouble(version)/1000 > Double.parseDouble(version())/1000){
			return PatchType.MAJOR;
		}
		else if(Double.parseDouble(version)%1000/100 > Double.parseDouble(version())%1000/100){
			return PatchType.MINOR;
		}
		else if(Double.parseDouble(version)%10 > Double.parseDouble(version())%10){
			return PatchType.MAINTENANCE;
		}
		return PatchType.LOWER;
	}

	@Override
	public int compare(String o1, String o2) 
	{
		// Both strings must parse as integers, otherwise NumberFormatException is thrown.
		return new Integer(o1).compareTo(new Integer(o2));
	}

	@Override
	public String description() 
	{
		return "ServiceDesk Plus";
	}

	@Override
	public String[] componentType() 
	{
		return new String[]{};
	}

	@Override
	public String[][] dependencies() 
	{
		return new String[][]{{"Versioning", "1.0.0"}};//No I18N
	}
}
