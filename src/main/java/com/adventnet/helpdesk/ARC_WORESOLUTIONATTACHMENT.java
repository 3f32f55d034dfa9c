/*
 * Names one table with two columns, WORKORDERID at index 1 and ATTACHMENTID at index 2, as static
 * constants.
 */
package com.adventnet.helpdesk;

public final class ARC_WORESOLUTIONATTACHMENT
{
    private ARC_WORESOLUTIONATTACHMENT() {
    }
    
    public static final String TABLE = "Arc_WoResolutionAttachment";
    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 1;
    public static final String ATTACHMENTID = "ATTACHMENTID";
    public static final int ATTACHMENTID_IDX = 2;
}
