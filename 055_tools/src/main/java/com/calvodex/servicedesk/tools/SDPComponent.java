/*
 * Describes the product to the versioning framework as a Component, with its name, version,
 * description and a single Versioning dependency. getPatchType calls version() dynamically, so
 * subclasses that override version() are classified against their own number.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component {
        
        public String name() {
                return "AdventNet CalvoDex ServiceDesk Plus";
        }

        public String version() {
                return "14720";
        }

         /**
          * Reads a version as major (thousands), minor (hundreds) and maintenance (last two
          * digits). For example, against 14720, 14810 is MINOR, 14725 is MAINTENANCE and 13999 is
          * LOWER.
          */
         public PatchType getPatchType(String version) {
                if(version().equalsIgnoreCase(version)) return(PatchType.SAME);
                double cand = Double.parseDouble(version), cur = Double.parseDouble(version());
                double candMajor = Math.floor(cand/1000.0), curMajor = Math.floor(cur/1000.0);
                if(candMajor != curMajor) return(candMajor > curMajor ? PatchType.MAJOR : PatchType.LOWER);
                double candMinor = Math.floor((cand%1000.0)/100.0), curMinor = Math.floor((cur%1000.0)/100.0);
                if(candMinor != curMinor) return(candMinor > curMinor ? PatchType.MINOR : PatchType.LOWER);
                // An equal or smaller maintenance number falls through to LOWER.
                if((cand%100.0) > (cur%100.0)) return(PatchType.MAINTENANCE);
                return(PatchType.LOWER);
        }

        public int compare(String str1, String str2){
                // Strings that are not integers throw NumberFormatException.
                return(new Integer(str1).compareTo(new Integer(str2)));
        }

        public String description(){
                return "ServiceDesk Plus";
        }

        public String[] componentType(){
                return(new String[]{});
        }

        public String[][] dependencies(){
                return new String[][]{{"Versioning","1.0.0"}};
        }

}
