/*
 * Constants for the Transition_Mandatefields table, whose first column is TRANSITIONID rather than
 * a separate ID, followed by mandatory and optional field columns at positions 2 and 3.
 */
package com.adventnet.helpdesk;

public final class TRANSITION_MANDATEFIELDS
{
private TRANSITION_MANDATEFIELDS()
{
}
public static final String TABLE="Transition_Mandatefields";
public static final String TRANSITIONID="TRANSITIONID";
public static final int TRANSITIONID_IDX=1;
public static final String MANDATORY_FIELDS="MANDATORY_FIELDS";
public static final int MANDATORY_FIELDS_IDX=2;
public static final String OPTIONAL_FIELDS="OPTIONAL_FIELDS";
public static final int OPTIONAL_FIELDS_IDX=3;
}
