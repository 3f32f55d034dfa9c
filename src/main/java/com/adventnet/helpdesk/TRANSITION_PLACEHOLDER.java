/*
 * Constants for the Transition_Placeholder table: an ID column, then TRANSITIONID and
 * PLACEHOLDERID at positions 2 and 3.
 */
package com.adventnet.helpdesk;

public final class TRANSITION_PLACEHOLDER
{
private TRANSITION_PLACEHOLDER()
{
}
public static final String TABLE="Transition_Placeholder";
public static final String ID="ID";
public static final int ID_IDX=1;
public static final String TRANSITIONID="TRANSITIONID";
public static final int TRANSITIONID_IDX=2;
public static final String PLACEHOLDERID="PLACEHOLDERID";
public static final int PLACEHOLDERID_IDX=3;
}
