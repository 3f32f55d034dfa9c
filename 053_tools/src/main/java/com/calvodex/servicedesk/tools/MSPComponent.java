/*
 * Reuses the parent component's patch classification and dependency list, replacing only its name,
 * version and description strings.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent extends SDPComponent {

  public String name() {
    return "AdventNet CalvoDex ServiceDesk Plus - MSP";
  }

  public String version() {
    return "14600";
  }

  public String description() {
    return "ServiceDesk Plus MSP";
  }
}
