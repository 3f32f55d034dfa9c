package com.adventnet.servicedeskplus;

/**
 * Class to hold static fields for MOBILENOTIFICATIONS
 */
public final class MOBILENOTIFICATIONS
{
    /**
     * Private Constructor
     */
    private MOBILENOTIFICATIONS() {}
        
    /**
     * Name of the table
     */
    public static final String TABLE = "MobileNotifications";
        
    /**
     * Field UID
     */
    public static final String UID = "UID";
        
    /**
     * Field UID Index
     */
    public static final int UID_IDX = 1;
    
    /**
     * Field USERID
     */
    public static final String USERID = "USERID";
        
    /**
     * Field USERID Index
     */
    public static final int USERID_IDX = 2;
    
    /**
     * Field DEVICEID
     */
    public static final String DEVICEID = "DEVICEID";
        
    /**
     * Field DEVICEID Index
     */
    public static final int DEVICEID_IDX = 3;
    
    /**
     * Field OS
     */
    public static final String OS = "OS";
        
    /**
     * Field OS Index
     */
    public static final int OS_IDX = 4;
    
    /**
     * Field OSVERSION
     */
    public static final String OSVERSION = "OSVERSION";
        
    /**
     * Field OSVERSION Index
     */
    public static final int OSVERSION_IDX = 5;
    
    /**
     * Field MODEL
     */
    public static final String MODEL = "MODEL";
        
    /**
     * Field MODEL Index
     */
    public static final int MODEL_IDX = 6;
    
    /**
     * Field ISREGISTERED
     */
    public static final String ISREGISTERED = "ISREGISTERED";
        
    /**
     * Field ISREGISTERED Index
     */
    public static final int ISREGISTERED_IDX = 7;
    
    /**
     * Field ISPRODUCTION
     */
    public static final String ISPRODUCTION = "ISPRODUCTION";
        
    /**
     * Field ISPRODUCTION Index
     */
    public static final int ISPRODUCTION_IDX = 8;
    
    /**
     * Field CREATEDTIME
     */
    public static final String CREATEDTIME = "CREATEDTIME";
        
    /**
     * Field CREATEDTIME Index
     */
    public static final int CREATEDTIME_IDX = 9;
    
}
