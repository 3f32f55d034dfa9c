/*
 * Names the Transition_Node_Map table and its four columns; TRANSITIONID sits last at position 4
 * here, unlike the rule and placeholder tables where it is at position 2.
 */
package com.adventnet.helpdesk;

public final class TRANSITION_NODE_MAP
{
private TRANSITION_NODE_MAP()
{
}
public static final String TABLE="Transition_Node_Map";
public static final String ID="ID";
public static final int ID_IDX=1;
public static final String SOURCE_NODE="SOURCE_NODE";
public static final int SOURCE_NODE_IDX=2;
public static final String TARGET_NODE="TARGET_NODE";
public static final int TARGET_NODE_IDX=3;
public static final String TRANSITIONID="TRANSITIONID";
public static final int TRANSITIONID_IDX=4;
}
