/*
 * Overrides only the identity strings; the inherited getPatchType calls version(), so MSP
 * candidates are classified against 14620.
 */
package com.calvodex.servicedesk.tools;

public class MSPComponent  extends SDPComponent 
{
   @Override
   public String name() 
   {
       return "AdventNet CalvoDex ServiceDesk Plus - MSP";
   }
   
   public String version() 
   {
       return "14620";
   }
   
   public String description() 
   {
       return  "ServiceDesk Plus MSP";
   }
}
