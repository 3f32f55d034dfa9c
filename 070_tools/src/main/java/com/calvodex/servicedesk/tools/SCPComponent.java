/*
 * Reports this component's own name, version and description by overriding those three methods,
 * and takes everything else unchanged from MSPComponent.
 */
package com.calvodex.servicedesk.tools;

public class SCPComponent extends MSPComponent{

    public SCPComponent() {
        super();
        
    }

    @Override
    public String name() {
        return "AdventNet CalvoDex SupportCenter Plus";
    }

    @Override
    public String version() {
        return "14620";
    }

    @Override
    public String description() {
        return "SupportCenter Plus";
    }
}
