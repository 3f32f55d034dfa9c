/*
 * Describes the ServiceDesk Plus component to the versioning library with a fixed name,
 * description and version string, one dependency and no component types, and compares versions by
 * their numeric value.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent  implements Component
{

	@Override
	public String name() {

		return "AdventNet CalvoDex ServiceDesk Plus";
	}
	
	@Override
	public String version() {

		return "16010";
	}
	/**
	 * Returns SAME on a case-insensitive string match; otherwise it tries the MAJOR, MINOR and
	 * MAINTENANCE tests in order and falls back to LOWER when none passes. A non-numeric string
	 * makes parseDouble throw NumberFormatException.
	 */
	@Override
	public PatchType getPatchType(String theversion) {

		if(theversion.equalsIgnoreCase(this.version()))
		{
			return PatchType.SAME;
		}
		else
		{
			if((Double.parseDouble(theversion)/1000) > (Double.parseDouble(this.version())/1000))
			{
				return PatchType.MAJOR;
			}
			else if((Double.parseDouble(theversion)%1000)/100 > (Double.parseDouble(this.version())%1000)/100)
			{
				return PatchType.MINOR;
			}
			else
			{
				if((Double.parseDouble(theversion))%10 > (Double.parseDouble(this.version()))%10)
				{
					return PatchType.MAINTENANCE;
				}
			}
		}
		return PatchType.LOWER;
	}
	
	/**
	 * Orders versions by integer value rather than text, so "9" sorts before "16010"; a string
	 * that is not an int throws NumberFormatException.
	 */
	@Override
	public int compare(String o1, String o2) {
		return new Integer(o1).compareTo(new Integer(o2));
	}
	
	@Override
	public String description() {

		return "ServiceDesk Plus";
	}
	
	/**
	 * Each inner array is a name and version pair, and the versioning library is the only one
	 * listed.
	 */
	@Override
	public String[][] dependencies() {
		String[][] depenArr = {{"Versioning","1.0.0"}};
		return  depenArr;
	}
	
	@Override
	public String[] componentType() {

		return new String[] {};
	}
	
}
