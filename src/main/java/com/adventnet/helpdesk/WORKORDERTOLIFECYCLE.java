/*
 * Names the WorkOrderToLifecycle table with WORKORDERID, LIFECYCLEID and CURRENT_TRANSITION_ID
 * column names, indexed 1 to 3 in declaration order.
 */
package com.adventnet.helpdesk;

public final class WORKORDERTOLIFECYCLE
{
private WORKORDERTOLIFECYCLE()
{
}
public static final String TABLE="WorkOrderToLifecycle";
public static final String WORKORDERID="WORKORDERID";
public static final int WORKORDERID_IDX=1;
public static final String LIFECYCLEID="LIFECYCLEID";
public static final int LIFECYCLEID_IDX=2;
public static final String CURRENT_TRANSITION_ID="CURRENT_TRANSITION_ID";
public static final int CURRENT_TRANSITION_ID_IDX=3;
}
