/*
 * Supplies the MSP edition's name, version and description; the patch-type comparison is inherited
 * and calls this class's version().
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
        return "14500";
      }

      public String description()
      {
        return "ServiceDesk Plus MSP";
      }
}
