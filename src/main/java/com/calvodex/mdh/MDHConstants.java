/*
 * Holds shared constants for the helpdesk code: status labels, keys and property names, helpdesk
 * short names, and a per-helpdesk row limit.
 */
package com.calvodex.mdh;

public class MDHConstants {

    public static final String PRODUCTION = "Production";
    public static final String PREPRODUCTION = "Pre-Production";
    public static final String RETIRED = "Retired";
    public static final String AUTHENTICATIONCREDENTIAL = "com.adventnet.authentication.Credential";
    public static final String PORTALID = "PORTALID";
    public static final String NEW = "New";
    /**
     * The limit is one hundred million, stored as a Long.
     */
    public static final Long MAX_NO_OF_ROWS_PER_HELPDESK = 100000000L;
    public static final String LICENSE_EXPIRED = "License expired";
    public static final String CURRENT_PORTALID = "CURRENTLY_SELECTED_PORTALID";
    public static final String IT_SHORTNAME = "it";
    public static final String HR_SHORTNAME = "hr";
    public static final String FACILITY_SHORTNAME = "facility";
    public static final String BLANK_SHORTNAME = "blank";
    public static final String HELPDESKID = "HELPDESKID";
    /**
     * MDH and ESM hold the same string, so comparing against either one matches the same value.
     */
    public static final String MDH = "ESM";
    public static final String SDORGADMIN = "SDOrgAdmin";
    public static final String ISUSERLOGGINGIN = "isUserLoggingIn";
    public static final String COMMON_ROLE = "Common_Role";
    public static final String MAX_HELPDESK_COUNT = "MAX_HELPDESK_COUNT";
    public static final String MAX_CUSTOM_HELPDESK_COUNT = "MAX_CUSTOM_HELPDESK_COUNT";
    public static final String ESM = "ESM";
    /**
     * Protected, so only classes in com.calvodex.mdh and subclasses can read it;
     * INSTANCE_CREATE_TABLE below has the same reach.
     */
    protected static final String CREATION_HELPDESKID = "CREATION_HELPDESKID";
    public static final String CUSTOM = "Custom";
    public static final String ESM_PORTAL_CUSTOMIZATION = "ESMPortalCustomization";
    public static final String IS_USER_ALLOW_TO_REORDER_INSTANCE = "IS_USER_ALLOW_TO_REORDER_INSTANCE";
    protected static final String INSTANCE_CREATE_TABLE = "INSTANCE_CREATE_TABLE";
}
