/*
 * Maps user profile fields to the lowercase keys an API uses, with static helpers that test a raw
 * key by exact match or look up its constant ignoring case.
 */
package com.calvodex.servicedesk.utils;

public enum UserDefaultField {
    LOGIN_NAME("login_name"),
    DOMAIN("domain"),
    PASSWORD("password"),
    
    /**
     * Keys need not match constant names: DISPLAY_NAME sends "name" and EMAIL sends "email_id".
     */
    DISPLAY_NAME("name"),
    FIRST_NAME("first_name"),
    MIDDLE_NAME("middle_name"),
    LAST_NAME("last_name"),
    PHONE("phone"),
    MOBILE("mobile"),
    EMAIL("email_id"),
    EMPLOYEE_ID("employee_id"),
    JOB_TITLE("jobtitle"),
    DEPARTMENT("department"),
    SITE("site"),
    ACCOUNT("account");
    
    private final String apiFieldName;
    
    UserDefaultField(String apiFieldName) {
        this.apiFieldName = apiFieldName;
    }
    
    public String fieldName() {
        return this.apiFieldName;
    }
    
    /**
     * The match is case-sensitive, and a null argument returns false rather than throwing.
     */
    public static boolean isDomainOrLoginName(String fieldName) {
        return DOMAIN.apiFieldName.equals(fieldName) || LOGIN_NAME.apiFieldName.equals(fieldName);
    }
    
    public static boolean isEmail(String fieldName) {
        return EMAIL.apiFieldName.equals(fieldName);
    }
    
    /**
     * Unlike the checks above, this ignores case, so "EMAIL_ID" returns EMAIL; a null or unknown
     * key returns null, which callers must handle.
     */
    public static UserDefaultField getEnum(String value) {
        for (UserDefaultField v : values()) {
            if (v.fieldName().equalsIgnoreCase(value)){
                return v;
            }
        }
        return null;
    }
}
