/*
 * String constants naming the SolutionOwnerDefinition table and its two columns, each column
 * paired with its position counted from 1.
 */
package com.adventnet.helpdesk;

public final class SOLUTIONOWNERDEFINITION
{
private SOLUTIONOWNERDEFINITION()
{
}
public static final String TABLE="SolutionOwnerDefinition";
public static final String SOLUTIONID="SOLUTIONID";
public static final int SOLUTIONID_IDX=1;
public static final String OWNERID="OWNERID";
public static final int OWNERID_IDX=2;
}
