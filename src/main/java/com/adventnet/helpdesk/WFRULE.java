/*
 * Holds the WFRule table name and its eight column names with positions 1 to 8; RULEID matches the
 * column name declared in WFRule_Action_Map and the Transition rule classes.
 */
package com.adventnet.helpdesk;

public final class WFRULE
{
private WFRULE()
{
}
public static final String TABLE="WFRule";
public static final String RULEID="RULEID";
public static final int RULEID_IDX=1;
public static final String NAME="NAME";
public static final int NAME_IDX=2;
public static final String DESCRIPTION="DESCRIPTION";
public static final int DESCRIPTION_IDX=3;
public static final String MODULE="MODULE";
public static final int MODULE_IDX=4;
public static final String IS_OVERRIDE="IS_OVERRIDE";
public static final int IS_OVERRIDE_IDX=5;
public static final String IS_CASCADE="IS_CASCADE";
public static final int IS_CASCADE_IDX=6;
/**
 * Indices mirror declaration order, so ORDERID is 7 and CRITERIAJSON 8.
 */
public static final String ORDERID="ORDERID";
public static final int ORDERID_IDX=7;
public static final String CRITERIAJSON="CRITERIAJSON";
public static final int CRITERIAJSON_IDX=8;
}
