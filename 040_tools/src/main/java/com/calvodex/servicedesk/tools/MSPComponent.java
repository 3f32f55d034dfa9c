/*
 * Overrides only the name and description of SDPComponent; version, dependencies, patch-type and
 * comparison logic stay inherited.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {

    @Override
    public String name() {

        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

    @Override
    public String version() {
        return "14840";
    }

    @Override
    public String description() {
        return  "ServiceDesk Plus MSP";
    }
}
