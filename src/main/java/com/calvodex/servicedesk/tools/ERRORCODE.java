/*
 * Error codes as AG-prefixed strings, each carrying a flag that marks whether the condition may be
 * skipped; three constants set that flag.
 */
package com.calvodex.servicedesk.tools;

enum ERRORCODE {
    LISTERNER_NOT_CONFIGURED("AG1000"),
    DATABASE_NOT_REPLICATED("AG1001"),
    MISSING_DMK("AG1002"),
    MISSING_CERTIFICATE("AG1003"),
    MISSING_SYMM_KEY("AG1004"),
    MISMATCH_DMK("AG1005"),
    MISMATCH_CERTIFICATE("AG1006"),
    MISMATCH_SYMM_KEY("AG1007"),
    MISMATCH_CREDENTIAL_STORE("AG1008", true),
    VIEW_SERVER_STATE("AG2000"),
    MISSING_VIEW_ANY_DEFINITION("AG3001"),
    MISSING_SELECT_CREDENTIALS("AG3002"),
    MISSING_SELECT_MASTER_KEY_PASSWORDS("AG3003"),
    MISSING_SELECT_BACKUPSET("AG3004"),
    MISSING_CONTROL_SERVER("AG3005"),
    SECONDARY_NOT_READABLE("AG2001", true),
    NODE_NOT_REACHABLE("AG2002", true);

    private String code;
    /**
     * Defaults to false. Only the two-argument constructor changes it, and every constant using
     * that constructor passes true.
     */
    private boolean isSkippable = false;

    ERRORCODE(String code){
        this.code = code;
    }

    /**
     * Delegates to the one-argument constructor to set the code, then overrides the skippable
     * default.
     */
    ERRORCODE(String code, boolean isSkippable){
        this(code);
        this.isSkippable = isSkippable;
    }

    public boolean isSkippable() {
        return isSkippable;
    }

    public String getCode() {
        return code;
    }
}
