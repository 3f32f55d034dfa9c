/*
 * Constants for the WFNegateAction table: NEGATEID, ACTIONID and COMMENTS column names with
 * positions 1 to 3.
 */
package com.adventnet.helpdesk;

public final class WFNEGATEACTION
{
private WFNEGATEACTION()
{
}
public static final String TABLE="WFNegateAction";
public static final String NEGATEID="NEGATEID";
public static final int NEGATEID_IDX=1;
public static final String ACTIONID="ACTIONID";
public static final int ACTIONID_IDX=2;
public static final String COMMENTS="COMMENTS";
public static final int COMMENTS_IDX=3;
}
