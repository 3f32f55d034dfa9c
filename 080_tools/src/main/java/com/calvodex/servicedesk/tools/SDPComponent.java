/*
 * Describes this product to a versioning framework through fixed name, version, description and
 * dependency values, and ranks another numeric version string against its own version as same,
 * major, minor, maintenance or lower.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {

	public String name() {
		return "AdventNet CalvoDex ServiceDesk Plus";
	}

	public String version() {
		return "16030";
	}

	/**
	 * Checks run in order and the first match wins; a non-numeric version throws
	 * NumberFormatException.
	 */
	public PatchType getPatchType(String version) {
		if (version.equalsIgnoreCase(version())) {
			return PatchType.SAME;
		}
//		Major version update.
		if (Double.parseDouble(version) / 1000 > Double.parseDouble(version()) / 1000) {
			return PatchType.MAJOR;
		}
//		Minor version update.
		if ((Double.parseDouble(version) % 1000) / 100 > (Double.parseDouble(version()) % 1000) / 100) {
			return PatchType.MINOR;
		}
//		Maintenance update.
		if ((Double.parseDouble(version) % 10) > (Double.parseDouble(version()) % 10)) {
			return PatchType.MAINTENANCE;
		}
//		Otherwise treated as a lower version.
		return PatchType.LOWER;
	}

	@Override
	public int compare(String v1, String v2) {
		// Compares numerically, so "900" sorts before "16030".
		return (new Integer(v1)).compareTo(new Integer(v2));
	}

	public String description() {
		return "ServiceDesk Plus";
	}

	public String[] componentType() {
		return new String[0];
	}

	public String[][] dependencies() {
		// Each entry pairs a component name with its required version.
		return new String[][] { { "Versioning", "1.0.0" } };
	}

}
