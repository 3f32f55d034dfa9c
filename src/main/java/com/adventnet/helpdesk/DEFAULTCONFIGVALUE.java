package com.adventnet.helpdesk;

/**
 * DefaultConfigValue maintains the default configuration value for the user 
 * for the adding the work order. It contains default values for those priorities, 
 * categories, level, mode, status and group. 
 *
 *
 */
public final class DEFAULTCONFIGVALUE
{
    /**
     * No instances are made; the class only names the 22 columns of DefaultConfigValue and their
     * positions. The indexes run 1 to 22 with no gaps and follow column order. A column added at
     * any position moves every later index up by one. For example, a new column at 9 makes
     * CURRENCY_IDX 10 and ESCALATETOID_IDX 23. The request defaults for status, priority,
     * category, level, mode and group sit together at 2 to 7. The email settings sit at 11 to 14
     * and the sms settings at 15 to 18. The administrator settings for new requests are at 20 and
     * 21. ENABLESLAESC at 8 and ESCALATETOID at 22 are not next to each other. All values are
     * compile-time constants, so classes that use them hold copies and must be rebuilt together
     * with this one.
     */
    private DEFAULTCONFIGVALUE() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "DefaultConfigValue";
    /**
     * The column name, which holds the configuration id of the form.
     */
    public static final String CONFIGID = "CONFIGID";
    /**
     * The column index, which holds the configuration id of the form.
     */
    public static final int CONFIGID_IDX = 1;


    /**
     * The column name, which holds the work order request status.
     */
    public static final String REQSTATUS = "REQSTATUS";
    /**
     * The column index, which holds the work order request status.
     */
    public static final int REQSTATUS_IDX = 2;


    /**
     * The column name, which holds the priority of that work order request.
     */
    public static final String REQPRIORITY = "REQPRIORITY";
    /**
     * The column index, which holds the priority of that work order request.
     */
    public static final int REQPRIORITY_IDX = 3;

    /**
     * The column name, which holds the category of the work order request.
     */
    public static final String REQCATEGORY = "REQCATEGORY";
    /**
     * The column index, which holds the category of the work order request.
     */
    public static final int REQCATEGORY_IDX = 4;


    /**
     * The column name, which holds the level of the work order request.
     */
    public static final String REQLEVEL = "REQLEVEL";
    /**
     * The column index, which holds the level of the work order request.
     */
    public static final int REQLEVEL_IDX = 5;


    /**
     * The column name, which holds the mode of the work order request.
     */
    public static final String REQMODE = "REQMODE";
    /**
     * The column index, which holds the mode of the work order request.
     */
    public static final int REQMODE_IDX = 6;


    /**
     * The column name, which holds the group of the work order request.
     */
    public static final String REQGROUP = "REQGROUP";
    /**
     * The column index, which holds the group of the work order request.
     */
    public static final int REQGROUP_IDX = 7;


    /**
     * The column name, which holds the details of whether any action can be 
     * taken to escalate on violation of SLA.
     */
    public static final String ENABLESLAESC = "ENABLESLAESC";
    /**
     * The column index, which holds the details of whether any action can be 
     * taken to escalate on violation of SLA.
     */
    public static final int ENABLESLAESC_IDX = 8;


    /**
     * The column name, which holds the currency of the specific user.
     */
    public static final String CURRENCY = "CURRENCY";
    /**
     * The column index, which holds the currency of the specific user.
     */
    public static final int CURRENCY_IDX = 9;


    /**
     * The column name, which holds the details of whether the user is logged 
     * in for the first time.
     */
    public static final String ISFIRSTLOGIN = "ISFIRSTLOGIN";
    /**
     * The column index, which holds the details of whether the user is logged 
     * in for the first time.
     */
    public static final int ISFIRSTLOGIN_IDX = 10;


    /**
     * The column name, which holds the email details of the request created.
     */
    public static final String EMAILREQONCREATE = "EMAILREQONCREATE";
    /**
     * The column index, which holds the email details of the request created.
     */
    public static final int EMAILREQONCREATE_IDX = 11;


    /**
     * The column name, which holds the email details when the request is 
     * updated.
     */
    public static final String EMAILREQONUPDATE = "EMAILREQONUPDATE";
    /**
     * The column index, which holds the email details when the request is 
     * updated.
     */
    public static final int EMAILREQONUPDATE_IDX = 12;


    /**
     * The column name, which holds the email details of request when the request is closed.
     */
    public static final String EMAILREQONCLOSE = "EMAILREQONCLOSE";
    /**
     * The column index, which holds the email details of request when the request is closed.
     */
    public static final int EMAILREQONCLOSE_IDX = 13;


    /**
     * The column name, which holds the email details of the work order when assigned to the technician.
     */
    public static final String EMAILTECHONASSIGN = "EMAILTECHONASSIGN";
    /**
     * The column index, which holds the email details of the work order when assigned to the technician.
     */
    public static final int EMAILTECHONASSIGN_IDX = 14;




    /**
     * The column name, which holds the details of the sms message when the work order is created.
     */
    public static final String SMSREQONCREATE = "SMSREQONCREATE";
    /**
     * The column index, which holds the details of the sms message when the work order is created.
     */
    public static final int SMSREQONCREATE_IDX = 15;


    /**
     * The column name, which holds the details of the sms message when the work order is closed.
     */
    public static final String SMSREQONCLOSE = "SMSREQONCLOSE";
    /**
     * The column index, which holds the details of the sms message when the work order is closed.
     */
    public static final int SMSREQONCLOSE_IDX = 16;


    /**
     * The column name, contains the details of the sms to the technician when 
     * he is assigned to a work order.
     */
    public static final String SMSTECHONASSIGN = "SMSTECHONASSIGN";
    /**
     * The column index, contains the details of the sms to the technician when 
     * he is assigned to a work order.
     */
    public static final int SMSTECHONASSIGN_IDX = 17;



    /**
     * The column name, which holds the details about the address to which the sms 
     * need be sent to.
     */
    public static final String SMSTOADDRESS = "SMSTOADDRESS";
    /**
     * The column index, which holds the details about the address to which the sms 
     * need be sent to.
     */
    public static final int SMSTOADDRESS_IDX = 18;



    /**
     * The column name of the SHOWWSOFREQINSS setting.
     */
    public static final String SHOWWSOFREQINSS = "SHOWWSOFREQINSS";
    /**
     * The column index of the SHOWWSOFREQINSS setting.
     */
    public static final int SHOWWSOFREQINSS_IDX = 19;



    /**
     * The column name, which holds whether the administrator is emailed for new requests.
     */
    public static final String EMAILADMINFORNEWREQ = "EMAILADMINFORNEWREQ";
    /**
     * The column index, which holds whether the administrator is emailed for new requests.
     */
    public static final int EMAILADMINFORNEWREQ_IDX = 20;


    /**
     * The column name, which holds whether the administrator is sent an sms for new requests.
     */
    public static final String SMSADMINFORNEWREQ = "SMSADMINFORNEWREQ";
    /**
     * The column index, which holds whether the administrator is sent an sms for new requests.
     */
    public static final int SMSADMINFORNEWREQ_IDX = 21;


    /**
     * The column name, which holds the id of the user to whom requests are escalated.
     */
    public static final String ESCALATETOID = "ESCALATETOID";
    /**
     * The column index, which holds the id of the user to whom requests are escalated.
     */
    public static final int ESCALATETOID_IDX = 22;


}
