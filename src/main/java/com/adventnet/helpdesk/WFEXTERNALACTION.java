/*
 * Names the WFExternalAction table and its columns: its own key column first, then ACTIONID at
 * position 2 and COMMAND at 3.
 */
package com.adventnet.helpdesk;

public final class WFEXTERNALACTION
{
private WFEXTERNALACTION()
{
}
public static final String TABLE="WFExternalAction";
public static final String EXTERNAL_ACTION_ID="EXTERNAL_ACTION_ID";
public static final int EXTERNAL_ACTION_ID_IDX=1;
public static final String ACTIONID="ACTIONID";
public static final int ACTIONID_IDX=2;
public static final String COMMAND="COMMAND";
public static final int COMMAND_IDX=3;
}
