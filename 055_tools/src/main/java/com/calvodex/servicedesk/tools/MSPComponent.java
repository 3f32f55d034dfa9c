/*
 * Overrides the edition's name, version and description, so inherited patch classification
 * measures candidates against 14710.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

    public String version() {
        return "14710";
    }

    public String description() {
        return "ServiceDesk Plus MSP";
    }
}
