/*
 * Identifies AssetExplorer to the versioning library with version 8000 and one dependency, and
 * ranks other numeric version strings against 8000.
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
		return "8000";
		
	}
	@Override
	public PatchType getPatchType(String version) {
		if(version.equalsIgnoreCase(version())){
			return PatchType.SAME;
		}else{
			//find patch type
			double given = Double.parseDouble(version);
			double current = Double.parseDouble(version());
			// A higher thousands digit means MAJOR, e.g. 9000 against 8000 gives 9 > 8.
			if(Math.floor(given/1000) > Math.floor(current/1000) ){
				return PatchType.MAJOR;
			}else if(Math.floor(given/1000) == Math.floor(current/1000) && Math.floor(given%1000/100) > Math.floor(current%1000/100) ){
				return PatchType.MINOR;	
			}else if(Math.floor(given/100) == Math.floor(current/100) && given > current ){
				return PatchType.MAINTENANCE;	
			}
		}
		return PatchType.LOWER;
	}

	@Override
	public int compare(String first, String second) {
		// The comparison is numeric, so "900" comes before "8000"; non-numeric input throws
		// NumberFormatException.
		return new Integer(first).compareTo(new Integer(second));
	}
	@Override
	public String description() {		
		return "Asset Explorer";
	}	
	@Override
	public String[][] dependencies() {
		return new String[][] { { "Versioning", "1.0.0" } };
	}
	@Override
	public String[] componentType() {
		return new String[0];
	}	
}
