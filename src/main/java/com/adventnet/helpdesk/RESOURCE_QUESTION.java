/*
 * Names the "Resource_Question" table and its six columns, each paired with its 1-based position,
 * from UID at 1 to QUESTION_ORDER at 6.
 */
package com.adventnet.helpdesk;

public final class RESOURCE_QUESTION {
    private RESOURCE_QUESTION() {
    }

    public static final String TABLE = "Resource_Question";

    public static final String UID = "UID";

    public static final int UID_IDX = 1;

    /**
     * The constant name is upper case but its value is the mixed-case "CatResID", so code that
     * matches this column by name should use the constant rather than retype the string.
     */
    public static final String CATRESID = "CatResID";

    public static final int CATRESID_IDX = 2;

    public static final String QUESTIONID = "QUESTIONID";

    public static final int QUESTIONID_IDX = 3;

    public static final String MANDATORY = "MANDATORY";

    public static final int MANDATORY_IDX = 4;

    public static final String QUESTION_COLUMN = "QUESTION_COLUMN";

    public static final int QUESTION_COLUMN_IDX = 5;

    public static final String QUESTION_ORDER = "QUESTION_ORDER";

    public static final int QUESTION_ORDER_IDX = 6;

}
