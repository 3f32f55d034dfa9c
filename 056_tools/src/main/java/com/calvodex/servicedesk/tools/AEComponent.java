/*
 * Describes one versioned component to the versioning framework, giving its fixed name, build
 * number, description and one dependency, and ranks other build numbers against its own.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class AEComponent implements Component {

	@Override
	public String name() {
		return "AdventNet CalvoDex AssetExplorer";
	}

	@Override
	public String version() {
		return "7890";
	}

	@Override
	public String[][] dependencies() {
		return new String[][]{{"Versioning", "1.0.0"}};
	}
	
	/**
	 * Thousands digits decide MAJOR, the hundreds digit MINOR, and a higher build within the same
	 * hundred is MAINTENANCE; against 7890, 8001 is MAJOR, 7905 MINOR and 7895 MAINTENANCE.
	 */
	@Override
	public PatchType getPatchType(String compareVersion) {
		if(compareVersion.equalsIgnoreCase(this.version())) return PatchType.SAME;
		double cmp = Double.parseDouble(compareVersion);
		double cur = Double.parseDouble(this.version());
		if(Math.floor(cmp/1000.0)>Math.floor(cur/1000.0)) return PatchType.MAJOR;
		else if(Math.floor(cmp/1000.0)==Math.floor(cur/1000.0) && Math.floor(cmp%1000.0/100.0)>Math.floor(cur%1000.0/100.0)) return PatchType.MINOR;
		else if(Math.floor(cmp/100.0)==Math.floor(cur/100.0) && cmp>cur) return PatchType.MAINTENANCE;
		else return PatchType.LOWER;
	}

	@Override
	public String[] componentType() {
		return new String[]{};
	}
	
	/**
	 * Orders builds by integer value, so non-numeric input throws NumberFormatException.
	 */
	@Override
	public int compare(String b1 ,String b2)
	{
		return new Integer(b1).compareTo(new Integer(b2));
	}
	
	@Override
	public String description() {
		return "Asset Explorer";
	}

}
