/*
 * Describes the product to a versioning framework with a fixed name, description, version and one
 * dependency, and ranks a requested minimum version against the fixed version by its thousands,
 * hundreds and last two digits.
 */
package com.calvodex.servicedesk.tools;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;

public class SDPComponent implements Component
{
    @Override
    public String name()
    {
        return "AdventNet CalvoDex ServiceDesk Plus";
    }

    @Override
    public String version()
    {
        return "16020";
    }

    @Override
    public PatchType getPatchType( String minVersion )
    {
        // Exact string match comes first, so a numerically equal value written differently, such
        // as "016020", ends as LOWER.
        if ( minVersion.equalsIgnoreCase( this.version() ) )
        {
            return PatchType.SAME;
        } else {
            // Non-numeric input throws NumberFormatException here.
            if ( Double.parseDouble( minVersion ) < Double.parseDouble( this.version() ) )
            {
                return PatchType.LOWER;
            }
            // "17000" gives 17 against 16, so MAJOR.
            if ( Math.floor( Double.parseDouble( minVersion ) / 1000 ) > Math.floor( Double.parseDouble( this.version() ) / 1000 ) )
            {
                return PatchType.MAJOR;
            } else {
                // "16105" gives 1 against 0, so MINOR.
                if ( Math.floor( Double.parseDouble( minVersion ) % 1000 / 100 ) > Math.floor( Double.parseDouble( this.version() ) % 1000 / 100 ) )
                {
                    return PatchType.MINOR;
                } else {
                    // "16025" gives 25 against 20, so MAINTENANCE.
                    if ( ( Double.parseDouble( minVersion ) % 100 ) > ( Double.parseDouble( this.version() ) % 100 ) )
                    {
                        return PatchType.MAINTENANCE;
                    } else {
                        return PatchType.LOWER;
                    }
                }
            }
        }
    }

    @Override
    public int compare( String v1, String v2 )
    {
        // Both strings must parse as integers or NumberFormatException is thrown.
        return new Integer( v1 ).compareTo( new Integer( v2 ) );
    }

    @Override
    public String description()
    {
        return "ServiceDesk Plus";
    }

    @Override
    public String[] componentType()
    {
        return new String[] {};
    }

    @Override
    public String[][] dependencies()
    {
        return new String[][] {
                                { "Versioning", "1.0.0" }
        };
    }

}
