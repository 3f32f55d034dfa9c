/*
 * Reports this component's name, build "8020" and one dependency to the versioning library, and
 * classifies a patch name against that build by splitting the number into a thousands part (major)
 * and a hundreds part (minor).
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
		return "8020";
	}

	@Override
	public PatchType getPatchType(String patchName) {
		// Only a name equal to the version skips parsing; any other name that is not a number
		// throws NumberFormatException.
		if (patchName.equalsIgnoreCase(version())) {
			return PatchType.SAME;
		} else {
			double patch = Double.parseDouble(patchName);
			double current = Double.parseDouble(version());
			double patchMajor = Math.floor(patch / 1000);
			double currentMajor = Math.floor(current / 1000);
			// For 8020, major is 8 and minor is 0; patch 8100 gives minor 1, so MINOR, while 8025
			// keeps both and is higher, so MAINTENANCE.
			double patchMinor = Math.floor(patch % 1000 / 100);
			double currentMinor = Math.floor(current % 1000 / 100);
			if (patchMajor > currentMajor) {
				return PatchType.MAJOR;
			} else if (patchMajor == currentMajor
					&& patchMinor > currentMinor) {
				return PatchType.MINOR;
			} else {
				if (patchMajor == currentMajor
						&& patchMinor == currentMinor && patch > current) {
					return PatchType.MAINTENANCE;
				} else {
					return PatchType.LOWER;
				}
			}
		}
	}

	@Override
	public int compare(String patchName1, String patchName2) {
		// Compares as integers, so "900" sorts before "8020", unlike string order.
		return ((new Integer(patchName1)).compareTo(new Integer(patchName2)));
	}

	@Override
	public String description() {
		return "Asset Explorer";
	}

	@Override
	public String[] componentType() {
		return new String[] {};
	}

	@Override
	public String[][] dependencies() {
		return new String[][] { { "Versioning", "1.0.0" } };
	}

}
