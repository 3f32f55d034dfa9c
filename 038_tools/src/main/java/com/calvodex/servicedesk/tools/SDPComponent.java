/*
 * Reports the product's identity to the versioning framework and classifies patch strings against
 * version(), which subclasses may override to shift that baseline.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
	
	public String name() {
		return "AdventNet CalvoDex ServiceDesk Plus";
	}
	
	/**
	 * Numeric build version; getPatchType compares its digit groups.
	 */
	public String version() {
		return "14940";
	}
	
	@Override
	public PatchType getPatchType(String patch) {
		if(patch.equalsIgnoreCase(version())) {
			return PatchType.SAME;
		} else if (Double.parseDouble(patch)/1000 > Double.parseDouble(version())/1000) {
			return PatchType.MAJOR;
		} else if (Double.parseDouble(patch)%1000/100 > Double.parseDouble(version())%1000/100) {
			return PatchType.MINOR;
		} else if (Double.parseDouble(patch)%10 > Double.parseDouble(version())%10) {
			return PatchType.MAINTENANCE;
		} else {
			return PatchType.LOWER;
		}
	}

	@Override
	public String description() {
		return "ServiceDesk Plus";
	}

	@Override
	public String[] componentType() {
		return new String[] {};
	}

	@Override
	public String[][] dependencies() {
		return new String[][] {{"Versioning", "1.0.0"}};
	}

	@Override
	public int compare(String o1, String o2) {
		// Both strings must parse as integers, else NumberFormatException is thrown.
		return new Integer(o1).compareTo(new Integer(o2));
	}

}
