/*
 * Names the "RequestTemplate_List" table and its twenty-one columns, pairing each name string with
 * an int _IDX that holds the column's 1-based position, from TEMPLATEID at 1 to
 * TRIGGERTASKONAPPROVE at 21. The positions follow declaration order without gaps, so a column
 * inserted in the middle means renumbering every _IDX after it.
 */
package com.adventnet.helpdesk;

public final class REQUESTTEMPLATE_LIST {
    /**
     * Private so that this class, which holds only constants, cannot be instantiated from outside.
     */
    private REQUESTTEMPLATE_LIST() {
    }

    public static final String TABLE = "RequestTemplate_List";

    public static final String TEMPLATEID = "TEMPLATEID";

    public static final int TEMPLATEID_IDX = 1;

    public static final String TEMPLATENAME = "TEMPLATENAME";

    public static final int TEMPLATENAME_IDX = 2;

    public static final String COMMENTS = "COMMENTS";

    public static final int COMMENTS_IDX = 3;

    public static final String CREATEDBY = "CREATEDBY";

    public static final int CREATEDBY_IDX = 4;

    public static final String CREATEDTIME = "CREATEDTIME";

    public static final int CREATEDTIME_IDX = 5;

    public static final String SHOWTOREQUESTER = "SHOWTOREQUESTER";

    public static final int SHOWTOREQUESTER_IDX = 6;

    public static final String ISDELETED = "ISDELETED";

    public static final int ISDELETED_IDX = 7;

    /**
     * PARENT_SERVICE at 8 and IS_CATALOG_TEMPLATE at 9 are adjacent positions, and any code that
     * reads these columns by index depends on this order.
     */
    public static final String PARENT_SERVICE = "PARENT_SERVICE";

    public static final int PARENT_SERVICE_IDX = 8;

    public static final String IS_CATALOG_TEMPLATE = "IS_CATALOG_TEMPLATE";

    public static final int IS_CATALOG_TEMPLATE_IDX = 9;

    public static final String STATUS = "STATUS";

    public static final int STATUS_IDX = 10;

    public static final String SLAID = "SLAID";

    public static final int SLAID_IDX = 11;

    public static final String ASSIGNTECHIFAPPROVED = "ASSIGNTECHIFAPPROVED";

    public static final int ASSIGNTECHIFAPPROVED_IDX = 12;

    public static final String AUTOAPPROVAL = "AUTOAPPROVAL";

    public static final int AUTOAPPROVAL_IDX = 13;

    public static final String ALLSHOULDAPPROVE = "ALLSHOULDAPPROVE";

    public static final int ALLSHOULDAPPROVE_IDX = 14;

    public static final String TOTAL_COST = "TOTAL_COST";

    public static final int TOTAL_COST_IDX = 15;

    public static final String COST_DESRIPTION = "COST_DESRIPTION";

    public static final int COST_DESRIPTION_IDX = 16;

    public static final String HAS_USER_GROUP = "HAS_USER_GROUP";

    public static final int HAS_USER_GROUP_IDX = 17;

    public static final String HAS_GROUP = "HAS_GROUP";

    public static final int HAS_GROUP_IDX = 18;

    public static final String RESOURCE_VIEW = "RESOURCE_VIEW";

    public static final int RESOURCE_VIEW_IDX = 19;

    /**
     * The two TRIGGERTASK columns close the table at 20 and 21. A column appended after them would
     * take position 22, and no earlier _IDX would change.
     */
    public static final String TRIGGERTASKONCREATE = "TRIGGERTASKONCREATE";

    public static final int TRIGGERTASKONCREATE_IDX = 20;

    public static final String TRIGGERTASKONAPPROVE = "TRIGGERTASKONAPPROVE";

    public static final int TRIGGERTASKONAPPROVE_IDX = 21;

}
