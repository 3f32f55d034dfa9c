/*
 * Identifies the MSP edition to the versioning framework by overriding name, version and
 * description, so the inherited getPatchType measures server builds against 14501.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {

    @Override
    public String name() {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

    @Override
    public String version() {
        return "14501";
    }
    
    @Override
    public String description() {
        return "ServiceDesk Plus MSP";
    }
}
