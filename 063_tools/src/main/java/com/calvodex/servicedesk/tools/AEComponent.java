/*
 * Reports a fixed name, version 7900 and one dependency to the versioning library, and ranks a
 * candidate version against 7900 by its thousands, hundreds and last two digits.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class AEComponent implements Component{
	@Override
	public String name() {
		return "AdventNet CalvoDex AssetExplorer";
	}

	@Override
	public String version() {
		return "7900";
	}

	@Override
	public PatchType getPatchType(String newVersion) {
		// Tests run in order, so anything not above 7900 is LOWER first; e.g. 8000 gives MAJOR and
		// 7950 gives MAINTENANCE, while non-numeric input throws NumberFormatException.
		if(newVersion.equalsIgnoreCase(version()))return PatchType.SAME;
		else if(Double.parseDouble(newVersion) <= Double.parseDouble(version()))return PatchType.LOWER;
		else if(Math.floor(Double.parseDouble(newVersion)/1000) > Math.floor(Double.parseDouble(version())/1000))return PatchType.MAJOR;
		else if(Math.floor((Double.parseDouble(newVersion)%1000)/100) > Math.floor((Double.parseDouble(version())%1000)/100))return PatchType.MINOR;
		else if((Double.parseDouble(newVersion)%100)>(Double.parseDouble(version())%100))return PatchType.MAINTENANCE;
		else return PatchType.LOWER;
	}
	
	@Override
	public String description() {
		return "Asset Explorer";
	}

	@Override
	public String[] componentType() {
		return new String[]{};
	}

	@Override
	public String[][] dependencies() {
		return new String[][]{{ "Versioning", "1.0.0"}};
	}

	@Override
	public int compare(String v1, String v2) {
		// Both strings must parse as int or NumberFormatException is thrown, so ordering is
		// numeric, not lexical.
		return new Integer(v1).compareTo(new Integer(v2));
	}

}
