/*
 * Reuses the parent's patch and dependency rules under its own name, description and build 15140,
 * which the inherited getPatchType compares against.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {

    @Override
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

	 @Override
    public String version() {
        return "15140";
    }

	@Override
    public String description() {
        return "ServiceDesk Plus MSP";
    }
}
