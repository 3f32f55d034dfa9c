/*
 * Names one table and its single column, giving that column the index constant 1.
 */
package com.adventnet.helpdesk;

public final class ARC_SERVICECATALOG_FIELDS
{
    private ARC_SERVICECATALOG_FIELDS() {
    }
    
    public static final String TABLE = "Arc_ServiceCatalog_Fields";
    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 1;
}
