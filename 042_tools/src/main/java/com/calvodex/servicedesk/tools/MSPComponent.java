/*
 * Extends the base desk component for the MSP edition, changing only the reported name, version
 * number and description.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {

	  @Override
	  public String name() {
	    return "AdventNet CalvoDex ServiceDesk Plus - MSP";
	  }

	
	  @Override
	  public String version() {
	    return "14507";
	  }

	  @Override
	  public String description() {
	    return "ServiceDesk Plus MSP";
	  }
}
