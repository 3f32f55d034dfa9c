/*
 * Describes ServiceDesk Plus to the versioning library, giving a fixed name, build number,
 * description and dependency, and ranks other build strings against that build.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component
{
 public String name()
 {
  return "AdventNet CalvoDex ServiceDesk Plus";
 }
 public String version()
 {
  return "15310";
 }
 public PatchType getPatchType(String s) {
  if(s.equalsIgnoreCase(version()))
   return PatchType.SAME;
  else
   {
    // The division is in double, so "15311" gives 15.311 against 15.31 and returns MAJOR; a
    // non-numeric string throws NumberFormatException.
    if((Double.parseDouble(s)/(double)1000) > (Double.parseDouble(version())/(double)1000))
     return PatchType.MAJOR;
    else if((((Double.parseDouble(s))%1000)/100) > (((Double.parseDouble(version()))%1000)/100))
     return PatchType.MINOR;
    else if((((Double.parseDouble(s))%10)) > (((Double.parseDouble(version()))%10)))
     return PatchType.MAINTENANCE;
    else return PatchType.LOWER;
   }
 }
 /**
  * Compares as integers, so "900" ranks below "15310".
  */
 public int compare(String s1,String s2)
 {
  Integer i1 = new Integer( s1);
  return i1.compareTo( new Integer(s2));
 }

 public String description()
 {
  return "ServiceDesk Plus";
 }

 public String[] componentType()
 {
  return new String[] {};
 }

 public String[][] dependencies()
 {
  return new String[][] {
   {"Versioning","1.0.0"}
  };
 }
}
