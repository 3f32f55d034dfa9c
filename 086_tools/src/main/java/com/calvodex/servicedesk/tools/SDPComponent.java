/*
 * Describes the product component to the versioning library, with a fixed name, version and
 * dependency, plus rules that rank another version string against this one.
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
		return "15300";
	}
	
	@Override
	public String description() {
		return "ServiceDesk Plus";
	}

	@Override
	public String[] componentType() {
		return new String[0];
	}

	@Override
	public String[][] dependencies() {
		return new String[][]{{"Versioning","1.0.0"}};
	}
	
	
	@Override
	public PatchType getPatchType(String version) {
		
		// A null version throws here, and a non-numeric one passes this test but makes parseDouble
		// throw.
		if((version.equalsIgnoreCase(version()))){
			return PatchType.SAME;
		}
		else if((Double.parseDouble(version)/1000.0)>(Double.parseDouble(version())/1000.0)){
			return PatchType.MAJOR;
		}
		else if((Double.parseDouble(version)%1000.0/100.0)>(Double.parseDouble(version())%1000.0/100.0)){
			return PatchType.MINOR;
		}
		else if((Double.parseDouble(version)%10.0)>(Double.parseDouble(version())%10.0)){
			return PatchType.MAINTENANCE;
		}
		else {
			return PatchType.LOWER;
		}
	}

	@Override
	public int compare(String o1, String o2) {
		// Both strings must parse as integers, or a NumberFormatException is thrown.
		return new Integer(o1).compareTo(new Integer(o2));
	}
	
	
}
