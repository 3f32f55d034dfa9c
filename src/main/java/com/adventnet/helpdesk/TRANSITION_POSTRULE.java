/*
 * Names the Transition_PostRule table and its three columns; its names and indices match
 * Transition_PreRule and Transition_BeforeRule apart from the table string.
 */
package com.adventnet.helpdesk;

public final class TRANSITION_POSTRULE
{
private TRANSITION_POSTRULE()
{
}
public static final String TABLE="Transition_PostRule";
public static final String ID="ID";
public static final int ID_IDX=1;
public static final String TRANSITIONID="TRANSITIONID";
public static final int TRANSITIONID_IDX=2;
public static final String RULEID="RULEID";
public static final int RULEID_IDX=3;
}
