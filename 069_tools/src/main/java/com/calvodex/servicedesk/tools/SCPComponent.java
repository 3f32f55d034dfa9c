/*
 * Supplies fixed name, version and description strings for a component that extends MSPComponent,
 * with no other state.
 */
package com.calvodex.servicedesk.tools;

public class SCPComponent extends MSPComponent
{
    public String name(){
        return "AdventNet CalvoDex SupportCenter Plus";
    }

    public String version(){
        // The version is returned as a constant string, not a numeric value.
        return "14820";
    }

    public String description(){
        return "SupportCenter Plus";
    }
}
