package com.adventnet.helpdesk;

/**
 * Constants for ChangeTplt_UDF, forty-one columns indexed 1 to 41 with no gaps. TEMPLATEID is 1,
 * and the UDF columns follow grouped by kind: UDF_LONG1 to UDF_LONG8 at 2 to 9, UDF_DATE1 to
 * UDF_DATE8 at 10 to 17, and UDF_CHAR1 to UDF_CHAR24 at 18 to 41. Within a group the index is the
 * group start plus n minus 1. For example, UDF_CHAR10 is 18 + 10 - 1 = 27 and UDF_DATE3 is 10 + 3
 * - 1 = 12.
 */
public final class CHANGETPLT_UDF
{
	/**
	 * Private constructor, so the class cannot be instantiated from outside; it serves only as a
	 * holder for its constants.
	 */
	private CHANGETPLT_UDF(){}
	/**
	 * Every constant here is a compile-time constant, so Java copies its value into each class
	 * that reads it. After changing one, recompile all users or they keep the old value. Adding a
	 * column inside a group shifts all later indices. For example, a ninth UDF_LONG placed at 10
	 * would move UDF_DATE1 to 11 and UDF_CHAR24 to 42. Change_Fields uses the same UDF column
	 * names with other numbers: UDF_LONG3 is 4 here but 12 there. Never apply an index from one
	 * class to the other table; take it from the class for the table at hand.
	 */
	public static final String TABLE = "ChangeTplt_UDF";
	
	/**
	 * IDX Variable for column TEMPLATEID
	 **/
	public static final int TEMPLATEID_IDX = 1;
    
	/**
	 * FIELD for column TEMPLATEID
	 **/
	public static final String TEMPLATEID = "TEMPLATEID";
	
	/**
	 * IDX Variable for column UDF_LONG1
	 **/
	public static final int UDF_LONG1_IDX = 2;
    
	/**
	 * FIELD for column UDF_LONG1
	 **/
	public static final String UDF_LONG1 = "UDF_LONG1";
	
	/**
	 * IDX Variable for column UDF_LONG2
	 **/
	public static final int UDF_LONG2_IDX = 3;
    
	/**
	 * FIELD for column UDF_LONG2
	 **/
	public static final String UDF_LONG2 = "UDF_LONG2";
	
	/**
	 * IDX Variable for column UDF_LONG3
	 **/
	public static final int UDF_LONG3_IDX = 4;
    
	/**
	 * FIELD for column UDF_LONG3
	 **/
	public static final String UDF_LONG3 = "UDF_LONG3";
	
	/**
	 * IDX Variable for column UDF_LONG4
	 **/
	public static final int UDF_LONG4_IDX = 5;
    
	/**
	 * FIELD for column UDF_LONG4
	 **/
	public static final String UDF_LONG4 = "UDF_LONG4";
	
	/**
	 * IDX Variable for column UDF_LONG5
	 **/
	public static final int UDF_LONG5_IDX = 6;
    
	/**
	 * FIELD for column UDF_LONG5
	 **/
	public static final String UDF_LONG5 = "UDF_LONG5";
	
	/**
	 * IDX Variable for column UDF_LONG6
	 **/
	public static final int UDF_LONG6_IDX = 7;
    
	/**
	 * FIELD for column UDF_LONG6
	 **/
	public static final String UDF_LONG6 = "UDF_LONG6";
	
	/**
	 * IDX Variable for column UDF_LONG7
	 **/
	public static final int UDF_LONG7_IDX = 8;
    
	/**
	 * FIELD for column UDF_LONG7
	 **/
	public static final String UDF_LONG7 = "UDF_LONG7";
	
	/**
	 * IDX Variable for column UDF_LONG8
	 **/
	public static final int UDF_LONG8_IDX = 9;
    
	/**
	 * FIELD for column UDF_LONG8
	 **/
	public static final String UDF_LONG8 = "UDF_LONG8";
	
	/**
	 * IDX Variable for column UDF_DATE1
	 **/
	public static final int UDF_DATE1_IDX = 10;
    
	/**
	 * FIELD for column UDF_DATE1
	 **/
	public static final String UDF_DATE1 = "UDF_DATE1";
	
	/**
	 * IDX Variable for column UDF_DATE2
	 **/
	public static final int UDF_DATE2_IDX = 11;
    
	/**
	 * FIELD for column UDF_DATE2
	 **/
	public static final String UDF_DATE2 = "UDF_DATE2";
	
	/**
	 * IDX Variable for column UDF_DATE3
	 **/
	public static final int UDF_DATE3_IDX = 12;
    
	/**
	 * FIELD for column UDF_DATE3
	 **/
	public static final String UDF_DATE3 = "UDF_DATE3";
	
	/**
	 * IDX Variable for column UDF_DATE4
	 **/
	public static final int UDF_DATE4_IDX = 13;
    
	/**
	 * FIELD for column UDF_DATE4
	 **/
	public static final String UDF_DATE4 = "UDF_DATE4";
	
	/**
	 * IDX Variable for column UDF_DATE5
	 **/
	public static final int UDF_DATE5_IDX = 14;
    
	/**
	 * FIELD for column UDF_DATE5
	 **/
	public static final String UDF_DATE5 = "UDF_DATE5";
	
	/**
	 * IDX Variable for column UDF_DATE6
	 **/
	public static final int UDF_DATE6_IDX = 15;
    
	/**
	 * FIELD for column UDF_DATE6
	 **/
	public static final String UDF_DATE6 = "UDF_DATE6";
	
	/**
	 * IDX Variable for column UDF_DATE7
	 **/
	public static final int UDF_DATE7_IDX = 16;
    
	/**
	 * FIELD for column UDF_DATE7
	 **/
	public static final String UDF_DATE7 = "UDF_DATE7";
	
	/**
	 * IDX Variable for column UDF_DATE8
	 **/
	public static final int UDF_DATE8_IDX = 17;
    
	/**
	 * FIELD for column UDF_DATE8
	 **/
	public static final String UDF_DATE8 = "UDF_DATE8";
	
	/**
	 * IDX Variable for column UDF_CHAR1
	 **/
	public static final int UDF_CHAR1_IDX = 18;
    
	/**
	 * FIELD for column UDF_CHAR1
	 **/
	public static final String UDF_CHAR1 = "UDF_CHAR1";
	
	/**
	 * IDX Variable for column UDF_CHAR2
	 **/
	public static final int UDF_CHAR2_IDX = 19;
    
	/**
	 * FIELD for column UDF_CHAR2
	 **/
	public static final String UDF_CHAR2 = "UDF_CHAR2";
	
	/**
	 * IDX Variable for column UDF_CHAR3
	 **/
	public static final int UDF_CHAR3_IDX = 20;
    
	/**
	 * FIELD for column UDF_CHAR3
	 **/
	public static final String UDF_CHAR3 = "UDF_CHAR3";
	
	/**
	 * IDX Variable for column UDF_CHAR4
	 **/
	public static final int UDF_CHAR4_IDX = 21;
    
	/**
	 * FIELD for column UDF_CHAR4
	 **/
	public static final String UDF_CHAR4 = "UDF_CHAR4";
	
	/**
	 * IDX Variable for column UDF_CHAR5
	 **/
	public static final int UDF_CHAR5_IDX = 22;
    
	/**
	 * FIELD for column UDF_CHAR5
	 **/
	public static final String UDF_CHAR5 = "UDF_CHAR5";
	
	/**
	 * IDX Variable for column UDF_CHAR6
	 **/
	public static final int UDF_CHAR6_IDX = 23;
    
	/**
	 * FIELD for column UDF_CHAR6
	 **/
	public static final String UDF_CHAR6 = "UDF_CHAR6";
	
	/**
	 * IDX Variable for column UDF_CHAR7
	 **/
	public static final int UDF_CHAR7_IDX = 24;
    
	/**
	 * FIELD for column UDF_CHAR7
	 **/
	public static final String UDF_CHAR7 = "UDF_CHAR7";
	
	/**
	 * IDX Variable for column UDF_CHAR8
	 **/
	public static final int UDF_CHAR8_IDX = 25;
    
	/**
	 * FIELD for column UDF_CHAR8
	 **/
	public static final String UDF_CHAR8 = "UDF_CHAR8";
	
	/**
	 * IDX Variable for column UDF_CHAR9
	 **/
	public static final int UDF_CHAR9_IDX = 26;
    
	/**
	 * FIELD for column UDF_CHAR9
	 **/
	public static final String UDF_CHAR9 = "UDF_CHAR9";
	
	/**
	 * IDX Variable for column UDF_CHAR10
	 **/
	public static final int UDF_CHAR10_IDX = 27;
    
	/**
	 * FIELD for column UDF_CHAR10
	 **/
	public static final String UDF_CHAR10 = "UDF_CHAR10";
	
	/**
	 * IDX Variable for column UDF_CHAR11
	 **/
	public static final int UDF_CHAR11_IDX = 28;
    
	/**
	 * FIELD for column UDF_CHAR11
	 **/
	public static final String UDF_CHAR11 = "UDF_CHAR11";
	
	/**
	 * IDX Variable for column UDF_CHAR12
	 **/
	public static final int UDF_CHAR12_IDX = 29;
    
	/**
	 * FIELD for column UDF_CHAR12
	 **/
	public static final String UDF_CHAR12 = "UDF_CHAR12";
	
	/**
	 * IDX Variable for column UDF_CHAR13
	 **/
	public static final int UDF_CHAR13_IDX = 30;
    
	/**
	 * FIELD for column UDF_CHAR13
	 **/
	public static final String UDF_CHAR13 = "UDF_CHAR13";
	
	/**
	 * IDX Variable for column UDF_CHAR14
	 **/
	public static final int UDF_CHAR14_IDX = 31;
    
	/**
	 * FIELD for column UDF_CHAR14
	 **/
	public static final String UDF_CHAR14 = "UDF_CHAR14";
	
	/**
	 * IDX Variable for column UDF_CHAR15
	 **/
	public static final int UDF_CHAR15_IDX = 32;
    
	/**
	 * FIELD for column UDF_CHAR15
	 **/
	public static final String UDF_CHAR15 = "UDF_CHAR15";
	
	/**
	 * IDX Variable for column UDF_CHAR16
	 **/
	public static final int UDF_CHAR16_IDX = 33;
    
	/**
	 * FIELD for column UDF_CHAR16
	 **/
	public static final String UDF_CHAR16 = "UDF_CHAR16";
	
	/**
	 * IDX Variable for column UDF_CHAR17
	 **/
	public static final int UDF_CHAR17_IDX = 34;
    
	/**
	 * FIELD for column UDF_CHAR17
	 **/
	public static final String UDF_CHAR17 = "UDF_CHAR17";
	
	/**
	 * IDX Variable for column UDF_CHAR18
	 **/
	public static final int UDF_CHAR18_IDX = 35;
    
	/**
	 * FIELD for column UDF_CHAR18
	 **/
	public static final String UDF_CHAR18 = "UDF_CHAR18";
	
	/**
	 * IDX Variable for column UDF_CHAR19
	 **/
	public static final int UDF_CHAR19_IDX = 36;
    
	/**
	 * FIELD for column UDF_CHAR19
	 **/
	public static final String UDF_CHAR19 = "UDF_CHAR19";
	
	/**
	 * IDX Variable for column UDF_CHAR20
	 **/
	public static final int UDF_CHAR20_IDX = 37;
    
	/**
	 * FIELD for column UDF_CHAR20
	 **/
	public static final String UDF_CHAR20 = "UDF_CHAR20";
	
	/**
	 * IDX Variable for column UDF_CHAR21
	 **/
	public static final int UDF_CHAR21_IDX = 38;
    
	/**
	 * FIELD for column UDF_CHAR21
	 **/
	public static final String UDF_CHAR21 = "UDF_CHAR21";
	
	/**
	 * IDX Variable for column UDF_CHAR22
	 **/
	public static final int UDF_CHAR22_IDX = 39;
    
	/**
	 * FIELD for column UDF_CHAR22
	 **/
	public static final String UDF_CHAR22 = "UDF_CHAR22";
	
	/**
	 * IDX Variable for column UDF_CHAR23
	 **/
	public static final int UDF_CHAR23_IDX = 40;
    
	/**
	 * FIELD for column UDF_CHAR23
	 **/
	public static final String UDF_CHAR23 = "UDF_CHAR23";
	
	/**
	 * IDX Variable for column UDF_CHAR24
	 **/
	public static final int UDF_CHAR24_IDX = 41;
    
	/**
	 * FIELD for column UDF_CHAR24
	 **/
	public static final String UDF_CHAR24 = "UDF_CHAR24";

	

}
