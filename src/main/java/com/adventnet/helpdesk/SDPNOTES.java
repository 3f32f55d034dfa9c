/*
 * Names the "SDPNotes" table and its five columns, pairing each name with its 1-based position:
 * NOTESID at 1, USERID at 2, RECORDEDDATE at 3, DESCRIPTION at 4 and ISPUBLIC at 5.
 */
package com.adventnet.helpdesk;

public final class SDPNOTES {
    private SDPNOTES() {
    }

    public static final String TABLE = "SDPNotes";

    public static final String NOTESID = "NOTESID";

    public static final int NOTESID_IDX = 1;

    public static final String USERID = "USERID";

    public static final int USERID_IDX = 2;

    public static final String RECORDEDDATE = "RECORDEDDATE";

    public static final int RECORDEDDATE_IDX = 3;

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final int DESCRIPTION_IDX = 4;

    public static final String ISPUBLIC = "ISPUBLIC";

    public static final int ISPUBLIC_IDX = 5;

}
