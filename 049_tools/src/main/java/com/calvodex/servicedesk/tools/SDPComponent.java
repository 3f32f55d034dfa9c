/*
 * Describes the ServiceDesk Plus product to the Versioning library: its name, build number and
 * dependency, plus rules for ranking another build string against this one.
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
        return "14960";
    }
    /**
     * Compares against version(), so a subclass that overrides it shifts the baseline. For
     * example, 14950 against 14960 gives 14.95 not above 14.96, then 9.5 not above 9.6, then 0 not
     * above 0, so LOWER.
     */
    public PatchType getPatchType(String version)
    {
    	if(version.equalsIgnoreCase(version()))
        {
        	return PatchType.SAME;
        }
        else if((Double.parseDouble(version)/1000)>(Double.parseDouble(version())/1000))
        {
        	return PatchType.MAJOR;
        }
        else if(((Double.parseDouble(version)%1000)/100)>((Double.parseDouble(version())%1000)/100))
        {
        	return PatchType.MINOR;
        }
        else if((Double.parseDouble(version)%10)>(Double.parseDouble(version())%10))
        {
        	return PatchType.MAINTENANCE;
        }
		return PatchType.LOWER;
    }
    public int compare(String a,String b)
    {
        // Parses both strings as decimal ints, so non-numeric input throws NumberFormatException.
        return (new Integer(a)).compareTo(new Integer(b));
    }
    public String description()
    {
        return "ServiceDesk Plus";
    }
    public String[] componentType()
    {
        return new String[]{};
    }
    public String[][] dependencies()
    {
        return new String[][]{{"Versioning","1.0.0"}};
    }
}
