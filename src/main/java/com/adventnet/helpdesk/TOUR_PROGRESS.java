/*
 * Table and column name constants for TOUR_PROGRESS; each of its seven column strings equals its
 * constant's own name and sits beside a position index running 1 through 7.
 */
package com.adventnet.helpdesk;

public final class TOUR_PROGRESS
{
private TOUR_PROGRESS()
{
}
public static final String TABLE="TOUR_PROGRESS";
/**
 * The _IDX values follow declaration order, so keeping the sequence unbroken after inserting a
 * column in the middle means renumbering every later index.
 */
public static final String PROGRESSID="PROGRESSID";
public static final int PROGRESSID_IDX=1;
public static final String USERID="USERID";
public static final int USERID_IDX=2;
public static final String TOURID="TOURID";
public static final int TOURID_IDX=3;
public static final String LAST_SLIDEID="LAST_SLIDEID";
public static final int LAST_SLIDEID_IDX=4;
public static final String VIEWED_TIME="VIEWED_TIME";
public static final int VIEWED_TIME_IDX=5;
public static final String DURATION="DURATION";
public static final int DURATION_IDX=6;
public static final String TOUR_STATE="TOUR_STATE";
public static final int TOUR_STATE_IDX=7;
}
