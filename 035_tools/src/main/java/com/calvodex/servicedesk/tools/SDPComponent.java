/*
 * Reports the ServiceDesk Plus product to the versioning library, and classifies a candidate
 * version against version() by thousands block, then hundreds block, then plain magnitude.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component{
	
	public String name() {
		return "AdventNet CalvoDex ServiceDesk Plus";
	}
	public String version() {
		return "14980";
	}

	public PatchType getPatchType(String ver) {
		if(ver.equalsIgnoreCase(version())) {
			return PatchType.SAME;
		}
		else if (Math.floor(Double.parseDouble(ver)/1000) > Math.floor(Double.parseDouble(version())/1000)) {
			return PatchType.MAJOR;
		}
		else if(Math.floor(Double.parseDouble(ver)/1000) == Math.floor(Double.parseDouble(version())/1000) && Math.floor((Double.parseDouble(ver)%1000)/100) > Math.floor((Double.parseDouble(version())%1000)/100)) {
			return PatchType.MINOR;
		}
		else if(Double.parseDouble(ver) > Double.parseDouble(version())) {
			return PatchType.MAINTENANCE;
		}
		else {
			return PatchType.LOWER;
		}
	}

	@Override
	public int compare(String ver1, String ver2) {
		// Non-integer strings throw NumberFormatException.
		return new Integer(ver1).compareTo(new Integer(ver2));
	}
	
	public String[] componentType() {
		return new String[]{};
	}
	
	public String[][] dependencies() {
		return new String[][]{{"Versioning","1.0.0"}};
	}
	
	public String description() {
		return "ServiceDesk Plus";
	}
	
}
