/*
 * Names the Transition_BeforeRule table and its ID, TRANSITIONID and RULEID columns, laid out
 * exactly like Transition_PreRule and Transition_PostRule.
 */
package com.adventnet.helpdesk;

public final class TRANSITION_BEFORERULE
{
private TRANSITION_BEFORERULE()
{
}
public static final String TABLE="Transition_BeforeRule";
public static final String ID="ID";
public static final int ID_IDX=1;
public static final String TRANSITIONID="TRANSITIONID";
public static final int TRANSITIONID_IDX=2;
public static final String RULEID="RULEID";
public static final int RULEID_IDX=3;
}
