/*
 * Reports its own name, build and description; the inherited getPatchType calls version(), so
 * comparisons use 14720.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent{
    @Override
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

    @Override
    public String version() {
        return "14720";
    }

    @Override
    public String description() {
        return "ServiceDesk Plus MSP";
    }
}
