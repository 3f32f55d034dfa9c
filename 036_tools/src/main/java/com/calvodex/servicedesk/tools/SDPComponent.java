/*
 * Describes ServiceDesk Plus to the versioning library with a fixed name, version and description,
 * no component types and one dependency, and classifies or orders version strings numerically.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

/***
 * This class is used for versioning in ServiceDesk Plus.
 *
 */
public class SDPComponent implements Component
{
	public String name()
	{
		return "AdventNet CalvoDex ServiceDesk Plus";
	}	
	
	public String version() 
	{
		return "14505";
	}
	public PatchType getPatchType(String version) 
	{
	
		// Equal strings, ignoring case, give SAME without parsing; a null version throws here, and
		// non-numeric text makes parseDouble throw NumberFormatException.
		if(version.equalsIgnoreCase(this.version())){
			return PatchType.SAME;
		}
		else if(Double.parseDouble(version)/1000 > Double.parseDouble(this.version())/1000)
		{
			return PatchType.MAJOR;
		}
		else if((Double.parseDouble(version)%1000)/100 > (Double.parseDouble(this.version())%1000)/100)
		{
			return PatchType.MINOR;
		}
		else if((Double.parseDouble(version)%10) > (Double.parseDouble(this.version())%10))
		{
			return PatchType.MAINTENANCE;
		}
		return PatchType.LOWER;
	}
	
	public int compare(String patch1 , String patch2)
	{
		// Both patches must parse as int, else NumberFormatException; the sign of the result
		// orders patch1 against patch2.
		return (new Integer(patch1)).compareTo(new Integer(patch2));
	}
	public String description() 
	{
		return "ServiceDesk Plus";
	}
	public String[] componentType() {
		return new String[0];
	}
	public String[][] dependencies()
	{
		return new String[][] {
			{"Versioning","1.0.0"}
		};
	}
}
