/*
 * Describes ServiceDesk Plus to the versioning framework with a fixed name, version and
 * description, no component types and one dependency on Versioning. Version strings given to
 * getPatchType and compare are parsed as numbers.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
	
	@Override
	public String name() {
		return "AdventNet CalvoDex ServiceDesk Plus";
	}

	@Override
	public String version() {
		return "14504";
	}

	@Override
	public PatchType getPatchType(String version) {
		// Equal strings return before any parsing; otherwise a non-numeric argument makes
		// parseDouble throw NumberFormatException.
		if (version.equalsIgnoreCase(this.version())) 
		{
			return PatchType.SAME;
		}
		if ((Double.parseDouble(version) / 1000) > (Double.parseDouble(this.version()) / 1000)) 
		{
			return PatchType.MAJOR;
		}
		if ((Double.parseDouble(version)%1000) / 100 > (Double.parseDouble(this.version())%1000) / 100) 
		{
			return PatchType.MINOR;
		}
		if ((Double.parseDouble(version)%10) > (Double.parseDouble(this.version())%10)) 
		{
			return PatchType.MAINTENANCE;
		}
		return PatchType.LOWER;	}

	@Override
	public int compare(String o1, String o2) {
		// Compares numerically, so "900" sorts before "14504"; non-integer strings throw
		// NumberFormatException.
		return (new Integer(o1)).compareTo(new Integer(o2));
	}

	@Override
	public String description() {
		return "ServiceDesk Plus";
	}

	@Override
	public String[] componentType() {
		String aro[]={};
		return aro;
	}

	
	
	@Override
	public String[][] dependencies() {
		String[][] dependency= {{"Versioning","1.0.0"}};
		return dependency;
	}

}
