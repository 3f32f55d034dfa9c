/*
 * Overrides name, version and description; inherited getPatchType then compares target versions
 * against this class's version, 14810.
 */
package com.calvodex.servicedesk.tools;

@SuppressWarnings("unused")
public class MSPComponent extends SDPComponent {

    public String name()
    {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

    public String version()
    {
        return "14810";
    }


    public String description()
    {
        return "ServiceDesk Plus MSP";
    }
}
