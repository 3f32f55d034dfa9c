/*
 * Names the RequestTemplate_Fields table and its twenty-one columns, each column-name string
 * paired with an int giving its 1-based position in declaration order, from TEMPLATEID at 1 to
 * EDITORID at 21. The values are compile-time constants, so callers carry copies of them and must
 * be recompiled after any edit here.
 */
package com.adventnet.helpdesk;

public final class REQUESTTEMPLATE_FIELDS
{
    /**
     * The private constructor keeps the class from being instantiated, so all access is through
     * its static fields.
     */
    private REQUESTTEMPLATE_FIELDS(){}
    public static final String TABLE = "RequestTemplate_Fields";
    
    public static final String TEMPLATEID = "TEMPLATEID";
    public static final int    TEMPLATEID_IDX = 1;
    
    public static final String STATUSID = "STATUSID";
    public static final int    STATUSID_IDX = 2;
    
    public static final String MODEID = "MODEID";
    public static final int    MODEID_IDX = 3;
    
    public static final String LEVELID = "LEVELID";
    public static final int    LEVELID_IDX = 4;
    
    public static final String GROUPID = "GROUPID";
    public static final int    GROUPID_IDX = 5;
    
    public static final String TECHNICIANID = "TECHNICIANID";
    public static final int    TECHNICIANID_IDX = 6;
    
    /**
     * CATEGORYID, SUBCATEGORYID and ITEMID run consecutively at 7, 8 and 9.
     */
    public static final String CATEGORYID = "CATEGORYID";
    public static final int    CATEGORYID_IDX = 7;
    
    public static final String SUBCATEGORYID = "SUBCATEGORYID";
    public static final int    SUBCATEGORYID_IDX = 8;
    
    public static final String ITEMID = "ITEMID";
    public static final int    ITEMID_IDX = 9;
    
    public static final String PRIORITYID = "PRIORITYID";
    public static final int    PRIORITYID_IDX = 10;
    
    public static final String TITLE = "TITLE";
    public static final int    TITLE_IDX = 11;
    
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int    DESCRIPTION_IDX = 12;
    
    public static final String RESOLUTION = "RESOLUTION";
    public static final int    RESOLUTION_IDX = 13;
    
    public static final String IMPACTID = "IMPACTID";
    public static final int    IMPACTID_IDX = 14;
    
    public static final String IMPACTDETAILS = "IMPACTDETAILS";
    public static final int    IMPACTDETAILS_IDX = 15;
    
    public static final String URGENCYID = "URGENCYID";
    public static final int    URGENCYID_IDX = 16;
    
    public static final String REQUESTTYPEID = "REQUESTTYPEID";
    public static final int    REQUESTTYPEID_IDX = 17;
    
    /**
     * SITEID is the same name string that PROJECTDETAILS declares, where its position is 16.
     * Position 16 in this table is URGENCYID, so an index taken from the other class points at a
     * different column.
     */
    public static final String SITEID = "SITEID";
    public static final int    SITEID_IDX = 18;

     public static final String SERVICEID = "SERVICEID";
    public static final int    SERVICEID_IDX = 19;

    /**
     * EMAILCC and EDITORID take the final positions, 20 and 21.
     */
    public static final String EMAILCC= "EMAILCC";
    public static final int     EMAILCC_IDX= 20;
    public static final String EDITORID= "EDITORID";
    public static final int     EDITORID_IDX= 21;
}
