package com.adventnet.helpdesk;

/**
 * Arc_ChargesTable has eleven columns at positions 1 to 11.
 */
public final class ARC_CHARGESTABLE
{
    private ARC_CHARGESTABLE()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : CHARGES. </p>
     * 
     **/
    public static final String TABLE = "Arc_ChargesTable";
    /**
     * <p> Table Attribute.
     * <br> Description : PRIMARY KEY. </p>
     * 
     **/
    public static final String CHARGEID = "CHARGEID";

    public static final int CHARGEID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : ID OF THE TECHNICIAN ASSIGNED TO THE WORK ORDER. </p>
     * 
     **/
    public static final String TECHNICIANID = "TECHNICIANID";

    /**
     * TECHNICIANID at 2 is the assigned technician, while CREATEDBY at 3 is whoever recorded the
     * charge. These are separate columns and may hold different ids.
     */
    public static final int TECHNICIANID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : ID OF THE TECHNICIAN/USER WHO HAS CREATED THIS CHARGE. </p>
     * 
     **/
    public static final String CREATEDBY = "CREATEDBY";

    public static final int CREATEDBY_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : CHARGE DESCRIPTION. </p>
     * 
     **/
    public static final String DESCRIPTION = "DESCRIPTION";

    public static final int DESCRIPTION_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : TIME SPENT. </p>
     * 
     **/
    public static final String TIMESPENT = "TIMESPENT";

    public static final int TIMESPENT_IDX = 5;

    /**
     * <p> Table Attribute.
     * <br> Description : TECHNICIAN CHARGE </p>
     * 
     **/
    public static final String TECH_CHARGE = "TECH_CHARGE";

    public static final int TECH_CHARGE_IDX = 6;

    /**
     * <p> Table Attribute.
     * <br> Description : OTHER CHARGE </p>
     * 
     **/
    public static final String OTHER_CHARGE = "OTHER_CHARGE";

    public static final int OTHER_CHARGE_IDX = 7;

    /**
     * <p> Table Attribute.
     * <br> Description : TOTAL CHARGE. (Sum of Tech Charge and Other Charge) </p>
     * 
     **/
    public static final String TOTAL_CHARGE = "TOTAL_CHARGE";

    /**
     * TOTAL_CHARGE is described as TECH_CHARGE plus OTHER_CHARGE; for example, 40 and 10 give 50.
     * Nothing in this class computes or enforces that sum.
     */
    public static final int TOTAL_CHARGE_IDX = 8;

    /**
     * <p> Table Attribute.
     * <br> Description : CREATED TIME. </p>
     * 
     **/
    public static final String CREATEDTIME = "CREATEDTIME";

    public static final int CREATEDTIME_IDX = 9;

    /**
     * <p> Table Attribute.
     * <br> Description : TS START TIME. </p>
     * 
     **/
    public static final String TS_STARTTIME = "TS_STARTTIME";

    /**
     * TS_STARTTIME and TS_ENDTIME are columns separate from CREATEDTIME at 9, and these constants
     * impose no order between them.
     */
    public static final int TS_STARTTIME_IDX = 10;

    /**
     * <p> Table Attribute.
     * <br> Description : TS END TIME. </p>
     * 
     **/
    public static final String TS_ENDTIME = "TS_ENDTIME";

    public static final int TS_ENDTIME_IDX = 11;
}
