/*
 * Describes the desk product to the versioning library: its name, version and description, plus a
 * single dependency on the versioning component. It also classifies a given version string against
 * this component's own version and orders version strings numerically.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {

  public String name() {
    return "AdventNet CalvoDex ServiceDesk Plus";
  }

  public String version() {
    return "14506";
  }

  /**
   * Equal strings, ignoring case, return SAME before any parsing; a null argument fails at this
   * first check.
   */
  public PatchType getPatchType(String version) {
    if (version.equalsIgnoreCase(version())) {
      return PatchType.SAME;
    }
    // Uses double division, so "15000" gives 15.0, which exceeds 14.506 and returns MAJOR; "14000"
    // fails every test and returns LOWER.
    if(Double.parseDouble(version)/1000 > Double.parseDouble(version())/1000) {
    	return PatchType.MAJOR;
    }
    if(Double.parseDouble(version)%1000/100 > Double.parseDouble(version())%1000/100) {
    	return PatchType.MINOR;
    }
    if(Double.parseDouble(version)%10 > Double.parseDouble(version())%10) {
    	return PatchType.MAINTENANCE;
    }
    return PatchType.LOWER;
  }

  @Override
  public int compare(String o1, String o2) {
    // Both strings must parse as int, or NumberFormatException is thrown.
    return new Integer(o1).compareTo(new Integer(o2));
  }

  public String description() {
    return "ServiceDesk Plus";
  }

  public String[] componentType() {
    return new String[] {};
  }

  public String[][] dependencies() {
    return new String[][] {{"Versioning", "1.0.0"}};
  }
}
