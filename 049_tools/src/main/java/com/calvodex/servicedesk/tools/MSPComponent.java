/*
 * Names the MSP edition and reports build 14920; the inherited patch-type checks compare against
 * this build.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent  
{
    public String name()
    {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }
    public String version()
    {
        return "14920";
    }
    public String description()
    {
        return "ServiceDesk Plus MSP";
    }
}
