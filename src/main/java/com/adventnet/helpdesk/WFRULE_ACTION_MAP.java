/*
 * Names the WFRule_Action_Map table: MAPID first, then ACTIONID at position 2 and RULEID at
 * position 3.
 */
package com.adventnet.helpdesk;

public final class WFRULE_ACTION_MAP
{
private WFRULE_ACTION_MAP()
{
}
public static final String TABLE="WFRule_Action_Map";
public static final String MAPID="MAPID";
public static final int MAPID_IDX=1;
public static final String ACTIONID="ACTIONID";
public static final int ACTIONID_IDX=2;
public static final String RULEID="RULEID";
public static final int RULEID_IDX=3;
}
