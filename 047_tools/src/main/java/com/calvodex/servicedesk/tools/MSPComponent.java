/*
 * Reports the MSP edition's own name and description, inheriting version 14830, patch
 * classification, comparison and dependencies from its parent.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {

    @Override
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

    @Override
    public String version() {
        return "14830";
    }

    @Override
    public String description() {
        return "ServiceDesk Plus MSP";
    }
}
