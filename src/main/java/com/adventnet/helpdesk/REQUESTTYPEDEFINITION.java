/*
 * Names the "RequestTypeDefinition" table and its five columns, pairing each name with an int _IDX
 * that holds its 1-based position: REQUESTTYPEID at 1, then NAME, DESCRIPTION and COLORCODE at 2
 * to 4, with ISDELETED last at 5.
 */
package com.adventnet.helpdesk;

public final class REQUESTTYPEDEFINITION {
    private REQUESTTYPEDEFINITION() {
    }

    public static final String TABLE = "RequestTypeDefinition";

    public static final String REQUESTTYPEID = "REQUESTTYPEID";

    public static final int REQUESTTYPEID_IDX = 1;

    public static final String NAME = "NAME";

    public static final int NAME_IDX = 2;

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final int DESCRIPTION_IDX = 3;

    public static final String COLORCODE = "COLORCODE";

    public static final int COLORCODE_IDX = 4;

    public static final String ISDELETED = "ISDELETED";

    public static final int ISDELETED_IDX = 5;

}
