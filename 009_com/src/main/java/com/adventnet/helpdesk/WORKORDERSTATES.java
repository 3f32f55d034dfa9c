/*
 * Gathers, as static constants, the name of the WorkOrderStates table and one pair of constants
 * for each of its 37 columns: a String equal to the column name and an int giving the column's
 * position. The positions start at 1 and rise by one in declaration order, ending at 37, so a
 * column's int can be read off its place in the list. The class keeps no state and has no methods.
 * Every field is a compile-time constant, so classes that read these values get them inlined when
 * they compile, and changing a value means recompiling those classes too.
 */
package com.adventnet.helpdesk;

public final class WORKORDERSTATES
{
    /**
     * The private constructor stops the class from being instantiated from outside. Together with
     * final, this leaves the class as a holder of static constants only.
     */
    private WORKORDERSTATES()
    {
    }

    /**
     * The table name is in mixed case. Every column name below is upper case and is spelled
     * exactly like the identifier of its constant.
     */
    public static final String TABLE = "WorkOrderStates";

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    /**
     * Positions begin at 1, not 0. WORKORDERID, the first column, takes 1, and each later column
     * adds one, so CATEGORYID is 2 and SUBCATEGORYID is 3.
     */
    public static final int WORKORDERID_IDX = 1;

/**
              *CATEGORYID 
              */
    public static final String CATEGORYID = "CATEGORYID";

    public static final int CATEGORYID_IDX = 2;

/**
              *SUBCATEGORYID 
              */
    public static final String SUBCATEGORYID = "SUBCATEGORYID";

    public static final int SUBCATEGORYID_IDX = 3;

/**
              *ITEMID 
              */
    public static final String ITEMID = "ITEMID";

    public static final int ITEMID_IDX = 4;

/**
              *OWNERID 
              */
    public static final String OWNERID = "OWNERID";

    public static final int OWNERID_IDX = 5;

/**
              *ASSIGNEDTIME 
              */
    public static final String ASSIGNEDTIME = "ASSIGNEDTIME";

    public static final int ASSIGNEDTIME_IDX = 6;

/**
              *STATUSID 
              */
    public static final String STATUSID = "STATUSID";

    /**
     * As a worked example of the numbering, STATUSID is the seventh column declared, after
     * WORKORDERID through ASSIGNEDTIME, so its index is 7.
     */
    public static final int STATUSID_IDX = 7;

/**
              *PRIORITYID 
              */
    public static final String PRIORITYID = "PRIORITYID";

    public static final int PRIORITYID_IDX = 8;

/**
              *LEVELID 
              */
    public static final String LEVELID = "LEVELID";

    public static final int LEVELID_IDX = 9;

/**
              *ISOVERDUE 
              */
    public static final String ISOVERDUE = "ISOVERDUE";

    public static final int ISOVERDUE_IDX = 10;

/**
              *ISESCALATED 
              */
    public static final String ISESCALATED = "ISESCALATED";

    public static final int ISESCALATED_IDX = 11;

/**
              *ISREAD 
              */
    public static final String ISREAD = "ISREAD";

    public static final int ISREAD_IDX = 12;

/**
              *SHOWNOTESTOTECH 
              */
    public static final String SHOWNOTESTOTECH = "SHOWNOTESTOTECH";

    public static final int SHOWNOTESTOTECH_IDX = 13;

/**
              *NOTIFICATIONSTATUS 
              */
    public static final String NOTIFICATIONSTATUS = "NOTIFICATIONSTATUS";

    public static final int NOTIFICATIONSTATUS_IDX = 14;

/**
              *UNREPLIEDCOUNT 
              */
    public static final String UNREPLIEDCOUNT = "UNREPLIEDCOUNT";

    public static final int UNREPLIEDCOUNT_IDX = 15;

/**
              *REQAPPROVAL 
              */
    public static final String REQAPPROVAL = "REQAPPROVAL";

    public static final int REQAPPROVAL_IDX = 16;

/**
              *APPR_STATUSID 
              */
    public static final String APPR_STATUSID = "APPR_STATUSID";

    public static final int APPR_STATUSID_IDX = 17;

/**
              *IMPACTID 
              */
    public static final String IMPACTID = "IMPACTID";

    public static final int IMPACTID_IDX = 18;

/**
              *IMPACTDETAILS 
              */
    public static final String IMPACTDETAILS = "IMPACTDETAILS";

    /**
     * IMPACTDETAILS at 19 sits between IMPACTID at 18 and URGENCYID at 20. Inserting a column here
     * would push every later index up by one.
     */
    public static final int IMPACTDETAILS_IDX = 19;

/**
              *URGENCYID 
              */
    public static final String URGENCYID = "URGENCYID";

    public static final int URGENCYID_IDX = 20;

/**
              *REQUESTTYPEID 
              */
    public static final String REQUESTTYPEID = "REQUESTTYPEID";

    public static final int REQUESTTYPEID_IDX = 21;

/**
              *REOPENED 
              */
    public static final String REOPENED = "REOPENED";

    public static final int REOPENED_IDX = 22;

/**
              *CLOSEACCEPTED 
              */
    public static final String CLOSEACCEPTED = "CLOSEACCEPTED";

    public static final int CLOSEACCEPTED_IDX = 23;

/**
              *CLOSE_COMMENTS 
              */
    public static final String CLOSE_COMMENTS = "CLOSE_COMMENTS";

    /**
     * Some column names carry underscores and some do not, such as CLOSE_COMMENTS here and
     * CLOSURECOMMENTS at 31. Each string matches its identifier exactly, so the two are distinct
     * names and must not be confused.
     */
    public static final int CLOSE_COMMENTS_IDX = 24;

/**
              *HASATTACHMENT 
              */
    public static final String HASATTACHMENT = "HASATTACHMENT";

    public static final int HASATTACHMENT_IDX = 25;

/**
              *IS_FR_OVERDUE 
              */
    public static final String IS_FR_OVERDUE = "IS_FR_OVERDUE";

    public static final int IS_FR_OVERDUE_IDX = 26;

/**
              *HASLINKEDREQUEST 
              */
    public static final String HASLINKEDREQUEST = "HASLINKEDREQUEST";

    public static final int HASLINKEDREQUEST_IDX = 27;

/**
              *LINKCOMMENTS 
              */
    public static final String LINKCOMMENTS = "LINKCOMMENTS";

    public static final int LINKCOMMENTS_IDX = 28;

/**
              *LINKEDWORKORDERID 
              */
    public static final String LINKEDWORKORDERID = "LINKEDWORKORDERID";

    public static final int LINKEDWORKORDERID_IDX = 29;

/**
              *CLOSURECODEID 
              */
    public static final String CLOSURECODEID = "CLOSURECODEID";

    public static final int CLOSURECODEID_IDX = 30;

/**
              *CLOSURECOMMENTS 
              */
    public static final String CLOSURECOMMENTS = "CLOSURECOMMENTS";

    public static final int CLOSURECOMMENTS_IDX = 31;

/**
              *EMAIL_CC 
              */
    public static final String EMAIL_CC = "EMAIL_CC";

    public static final int EMAIL_CC_IDX = 32;

/**
              *EDITORID 
              */
    public static final String EDITORID = "EDITORID";

    public static final int EDITORID_IDX = 33;

/**
              *EDITING_STATUS 
              */
    public static final String EDITING_STATUS = "EDITING_STATUS";

    public static final int EDITING_STATUS_IDX = 34;

/**
              *LAST_TECH_UPDATE 
              */
    public static final String LAST_TECH_UPDATE = "LAST_TECH_UPDATE";

    public static final int LAST_TECH_UPDATE_IDX = 35;

/**
              *ISFCR 
              */
    public static final String ISFCR = "ISFCR";

    public static final int ISFCR_IDX = 36;

/**
              *REQ_CHAT_TYPE
              */
    public static final String REQ_CHAT_TYPE = "REQ_CHAT_TYPE";

    /**
     * 37 is the highest index and equals the number of column constants in the class. A column
     * appended after this one would take 38 and keep the sequence unbroken.
     */
    public static final int REQ_CHAT_TYPE_IDX = 37;

}
