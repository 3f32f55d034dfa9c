/*
 * Extends MSPComponent and returns fixed strings for the component's name, version and
 * description.
 */
package com.calvodex.servicedesk.tools;

public class SCPComponent extends MSPComponent
{
  public String name()
  {
    return "AdventNet CalvoDex SupportCenter Plus";
  }
  
  public String version()
  {
    // The version is returned as a plain digit string.
    return "14900";
  }
  
  public String description()
  {
    return "SupportCenter Plus";
  }
}
