/*
 * Subclass that overrides only name, build version and description, so the inherited patch
 * classification compares against this build.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {
    @Override
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

    @Override
    public String version() {
        return "14910";
    }

    @Override
    public String description() {
        return "ServiceDesk Plus MSP";
    }

}
