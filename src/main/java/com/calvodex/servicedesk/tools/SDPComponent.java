package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

/**
 * this Class is SDP Version info class. get version details of SDP
 * 
 */
public class SDPComponent implements Component {

	public String name() {
		return "AdventNet CalvoDex " + "ServiceDesk Plus";
	}

	public String version() {
		return "16040";
	}

	/*
	 * Compares the given numeric version with the current one:
	 * the whole part of version / 1000 for the major part, of (version % 1000) / 100 for the minor
	 * part, and a higher version with both parts equal is a maintenance patch.
	 */
	public PatchType getPatchType(String version) {
		// Textual match only, so "016040" misses SAME; a null version throws here, a non-numeric
		// one throws NumberFormatException below.
		if (version.equalsIgnoreCase(version())) {
			return PatchType.SAME;
		} else if (Math.floor(Double.parseDouble(version) / 1000.0) > Math.floor(Double.parseDouble(version()) / 1000.0)) {
			return PatchType.MAJOR;
		} else if (Math.floor(Double.parseDouble(version) / 1000.0) < Math.floor(Double.parseDouble(version()) / 1000.0)) {
			return PatchType.LOWER;
		} else if (Math.floor(Double.parseDouble(version) % 1000.0 / 100.0) > Math.floor(Double.parseDouble(version()) % 1000.0 / 100.0)) {
			return PatchType.MINOR;
		} else if (Double.parseDouble(version) > Double.parseDouble(version())) {
			return PatchType.MAINTENANCE;
		}

		// Reached when no checked part of the given version is higher.
		return PatchType.LOWER;
	}

	@Override
	public int compare(String s, String t) {
		// Numeric ordering, so "9" sorts before "16040"; a non-integer argument throws
		// NumberFormatException.
		return new Integer(s).compareTo(new Integer(t));
	}

	public String description() {
		return "ServiceDesk Plus";
	}

	public String[] componentType() {
		return new String[] {};
	}

	public String[][] dependencies() {
		String data[][] =
				new String[][] {
						new String[] {
								"Versioning", "1.0.0"
						}
				};
		return data;
	}
}
