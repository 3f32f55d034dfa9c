/*
 * Constants for the TOUR_DETAILS table: its name and seven column names, each followed by an int
 * giving that column's position, numbered 1 to 7 in declaration order.
 */
package com.adventnet.helpdesk;

public final class TOUR_DETAILS
{
/**
 * Private and empty, so the class cannot be instantiated from outside and serves only its static
 * constants.
 */
private TOUR_DETAILS()
{
}
public static final String TABLE="TOUR_DETAILS";
public static final String TOURID="TOURID";
public static final int TOURID_IDX=1;
public static final String TOUR_NAME="TOUR_NAME";
public static final int TOUR_NAME_IDX=2;
public static final String DESCRIPTION="DESCRIPTION";
public static final int DESCRIPTION_IDX=3;
public static final String ROLES="ROLES";
public static final int ROLES_IDX=4;
public static final String LANGUAGE="LANGUAGE";
public static final int LANGUAGE_IDX=5;
public static final String MODULE="MODULE";
public static final int MODULE_IDX=6;
public static final String TOUR_SETTINGS="TOUR_SETTINGS";
public static final int TOUR_SETTINGS_IDX=7;
}
