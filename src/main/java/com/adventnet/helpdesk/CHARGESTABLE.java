package com.adventnet.helpdesk;

/**
 *
 * A charge table consists of the cost incurred for a service provider and the
 * other charges incurred by him, along with the time spent on the work.
 * */
public final  class CHARGESTABLE
{
    /**
     * No instances are made; the class only names the columns of ChargesTable and their positions.
     * The indexes run 1 to 11 with no gaps, in column order. A column added in the middle
     * therefore moves every later index up by one. For example, a new column at 5 makes
     * TIMESPENT_IDX 6 and TS_ENDTIME_IDX 12. All values are compile-time constants, so classes
     * that read them keep their own copies and must be rebuilt when one changes.
     */
    private CHARGESTABLE()
    {

    }

    /**
     *	The table name.
     */
    public static final String TABLE = "ChargesTable";

    /**
     * The column name, which holds the Chargeid.
     */
    public static final String CHARGEID = "CHARGEID";
    /**
     * The column index, which holds the Chargeid.
     */
    public static final int CHARGEID_IDX = 1;

    /**
     * The column name, which holds the Technicianid.
     */
    public static final String TECHNICIANID = "TECHNICIANID";
    /**
     * The column index, which holds the Technicianid.
     */
    public static final int TECHNICIANID_IDX = 2;

    /**
     * The column name, which holds the user id who created the technician's charge.
     */
    public static final String CREATEDBY = "CREATEDBY";
    /**
     * The column index, which holds the user id who created the technician's charge.
     */
    public static final int CREATEDBY_IDX = 3;

    /**
     * The column name, which holds the charge description that has to be created for the technician.
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    /**
     * The column index, which holds the charge description that has to be created for the technician.
     */
    public static final int DESCRIPTION_IDX = 4;

    /**
     * The column name, which holds the time spent by the technician.
     */
    public static final String TIMESPENT = "TIMESPENT";
    /**
     * The column index, which holds the time spent by the technician.
     */
    public static final int TIMESPENT_IDX = 5;

    /**
     * The column name, which holds the value of the technician's charge.
     */
    public static final String TECH_CHARGE = "TECH_CHARGE";
    /**
     * The column index, which holds the value of the technician's charge.
     */
    public static final int TECH_CHARGE_IDX = 6;

    /**
     * The column name, which holds the value of the other (other than technician's) charge.
     */
    public static final String OTHER_CHARGE = "OTHER_CHARGE";
    /**
     * The column index, which holds the value of the other (other than technician's) charge.
     */
    public static final int OTHER_CHARGE_IDX = 7;

    /**
     * The column name, which holds the total charges of the technician
     */
    public static final String TOTAL_CHARGE = "TOTAL_CHARGE";
    /**
     * The column index, which holds the total charges of the technician.
     */
    public static final int TOTAL_CHARGE_IDX = 8;

    /**
     * The column name, which holds the time during which the charge was created for the technician.
     */
    public static final String CREATEDTIME = "CREATEDTIME";
    /**
     * The column index, which holds the time during which the charge was created for the technician.
     */
    public static final int CREATEDTIME_IDX = 9;

    /**
     * The column name, which holds the time during which the action was started for the technician.
     */
    public static final String TS_STARTTIME = "TS_STARTTIME";
    /**
     * The column index, which holds the time during which the action was started for the technician.
     */
    public static final int TS_STARTTIME_IDX = 10;


    /**
     * The column name, which holds the time during which the action was stopped for the technician.
     */
    public static final String TS_ENDTIME = "TS_ENDTIME";
    /**
     * The column index, which holds the time during which the action was stopped for the technician.
     */
    public static final int TS_ENDTIME_IDX = 11;


}
