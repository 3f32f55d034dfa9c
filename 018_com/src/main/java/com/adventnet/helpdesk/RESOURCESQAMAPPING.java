/*
 * Holds the table name "ResourcesQAMapping" and its four column names, each paired with an _IDX
 * constant giving the column's 1-based position, from UID at 1 through ANSWER at 4.
 */
package com.adventnet.helpdesk;

public final class RESOURCESQAMAPPING {
    private RESOURCESQAMAPPING() {
    }

    public static final String TABLE = "ResourcesQAMapping";

    public static final String UID = "UID";

    public static final int UID_IDX = 1;

    public static final String MAPPINGID = "MAPPINGID";

    public static final int MAPPINGID_IDX = 2;

    public static final String QUESTIONID = "QUESTIONID";

    public static final int QUESTIONID_IDX = 3;

    public static final String ANSWER = "ANSWER";

    public static final int ANSWER_IDX = 4;

}
