/*
 * Describes ServiceDesk Plus to the versioning framework with a fixed name, version and
 * description and numeric version ordering. Because getPatchType calls version() dynamically, a
 * subclass overriding it is classified against its own value.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component
{
	public String name() {
		return "AdventNet CalvoDex ServiceDesk Plus";
	}

	public String version() {
		return "14810";
	}

	public PatchType getPatchType(String versionnumber) {
		// An exact case-insensitive match returns SAME before any parsing; past that, non-numeric
		// input throws NumberFormatException.
		if (versionnumber.equalsIgnoreCase(this.version()))
			return PatchType.SAME;
		else if ((Double.parseDouble(versionnumber)/1000) > (Double.parseDouble(this.version())/1000))
			return PatchType.MAJOR;
		else if (((Double.parseDouble(versionnumber) % 1000)/100) > ((Double.parseDouble(this.version()) % 1000)/100))
			return PatchType.MINOR;
		else if((Double.parseDouble(versionnumber) % 10) > (Double.parseDouble(this.version()) % 10))
			return PatchType.MAINTENANCE;
		else
			return PatchType.LOWER;
	}

	@Override
	public int compare(String version1, String version2)
	{
		// Ordering is numeric, not textual, so "900" sorts before "14810"; non-integer strings
		// throw NumberFormatException.
		return (new Integer(version1).compareTo(new Integer(version2)));
	}

	public String description() {
		return "ServiceDesk Plus";
	}

	public String[] componentType()
	{
		return new String[0];
	}

	// Each entry is a dependency component name and its minimum version
	public String[][] dependencies() {
		return new String[][]{{"Versioning", "1.0.0"}};
	}

}
