/*
 * Inherits version comparison, patch classification and dependencies from the parent, overriding
 * only the reported name, version and description.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent
{
    @Override
    public String name()
    {
        return "AdventNet CalvoDex ServiceDesk Plus - MSP";
    }

    @Override
    public String version()
    {
        return "14503";
    }

    @Override
    public String description()
    {
        return "ServiceDesk Plus MSP";
    }
}
