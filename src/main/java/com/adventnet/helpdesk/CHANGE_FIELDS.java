package com.adventnet.helpdesk;

/**
 * Constants for Change_Fields, twenty-one columns indexed 1 to 21. The UDF columns are not grouped
 * by kind: UDF_LONG1 and UDF_LONG2 are at 2 and 3, UDF_CHAR1 to UDF_CHAR6 at 4 to 9, and UDF_DATE1
 * and UDF_DATE2 at 10 and 11. After them come UDF_LONG3 and UDF_LONG4 at 12 and 13, UDF_CHAR7 to
 * UDF_CHAR12 at 14 to 19, and UDF_DATE3 and UDF_DATE4 at 20 and 21. An index cannot be worked out
 * from the name, so read it from its constant.
 */
public final class CHANGE_FIELDS
{
	/**
	 * Private constructor, because the class only holds constants.
	 */
	private CHANGE_FIELDS(){}
	/**
	 * These values are compile-time constants and are copied into the classes that read them, so
	 * recompile those classes after any change. ChangeTplt_UDF gives the same column names
	 * different indices (UDF_LONG3 is 4 there and 12 here), so never mix indices between the two.
	 */
	public static final String TABLE = "Change_Fields";
	
	/**
	 * IDX Variable for column CHANGEID
	 **/
	public static final int CHANGEID_IDX = 1;
    
	/**
	 * FIELD for column CHANGEID
	 **/
	public static final String CHANGEID = "CHANGEID";
	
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
	 * IDX Variable for column UDF_CHAR1
	 **/
	public static final int UDF_CHAR1_IDX = 4;
    
	/**
	 * FIELD for column UDF_CHAR1
	 **/
	public static final String UDF_CHAR1 = "UDF_CHAR1";
	
	/**
	 * IDX Variable for column UDF_CHAR2
	 **/
	public static final int UDF_CHAR2_IDX = 5;
    
	/**
	 * FIELD for column UDF_CHAR2
	 **/
	public static final String UDF_CHAR2 = "UDF_CHAR2";
	
	/**
	 * IDX Variable for column UDF_CHAR3
	 **/
	public static final int UDF_CHAR3_IDX = 6;
    
	/**
	 * FIELD for column UDF_CHAR3
	 **/
	public static final String UDF_CHAR3 = "UDF_CHAR3";
	
	/**
	 * IDX Variable for column UDF_CHAR4
	 **/
	public static final int UDF_CHAR4_IDX = 7;
    
	/**
	 * FIELD for column UDF_CHAR4
	 **/
	public static final String UDF_CHAR4 = "UDF_CHAR4";
	
	/**
	 * IDX Variable for column UDF_CHAR5
	 **/
	public static final int UDF_CHAR5_IDX = 8;
    
	/**
	 * FIELD for column UDF_CHAR5
	 **/
	public static final String UDF_CHAR5 = "UDF_CHAR5";
	
	/**
	 * IDX Variable for column UDF_CHAR6
	 **/
	public static final int UDF_CHAR6_IDX = 9;
    
	/**
	 * FIELD for column UDF_CHAR6
	 **/
	public static final String UDF_CHAR6 = "UDF_CHAR6";
	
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
	 * IDX Variable for column UDF_LONG3
	 **/
	public static final int UDF_LONG3_IDX = 12;
    
	/**
	 * FIELD for column UDF_LONG3
	 **/
	public static final String UDF_LONG3 = "UDF_LONG3";
	
	/**
	 * IDX Variable for column UDF_LONG4
	 **/
	public static final int UDF_LONG4_IDX = 13;
    
	/**
	 * FIELD for column UDF_LONG4
	 **/
	public static final String UDF_LONG4 = "UDF_LONG4";
	
	/**
	 * IDX Variable for column UDF_CHAR7
	 **/
	public static final int UDF_CHAR7_IDX = 14;
    
	/**
	 * FIELD for column UDF_CHAR7
	 **/
	public static final String UDF_CHAR7 = "UDF_CHAR7";
	
	/**
	 * IDX Variable for column UDF_CHAR8
	 **/
	public static final int UDF_CHAR8_IDX = 15;
    
	/**
	 * FIELD for column UDF_CHAR8
	 **/
	public static final String UDF_CHAR8 = "UDF_CHAR8";
	
	/**
	 * IDX Variable for column UDF_CHAR9
	 **/
	public static final int UDF_CHAR9_IDX = 16;
    
	/**
	 * FIELD for column UDF_CHAR9
	 **/
	public static final String UDF_CHAR9 = "UDF_CHAR9";
	
	/**
	 * IDX Variable for column UDF_CHAR10
	 **/
	public static final int UDF_CHAR10_IDX = 17;
    
	/**
	 * FIELD for column UDF_CHAR10
	 **/
	public static final String UDF_CHAR10 = "UDF_CHAR10";
	
	/**
	 * IDX Variable for column UDF_CHAR11
	 **/
	public static final int UDF_CHAR11_IDX = 18;
    
	/**
	 * FIELD for column UDF_CHAR11
	 **/
	public static final String UDF_CHAR11 = "UDF_CHAR11";
	
	/**
	 * IDX Variable for column UDF_CHAR12
	 **/
	public static final int UDF_CHAR12_IDX = 19;
    
	/**
	 * FIELD for column UDF_CHAR12
	 **/
	public static final String UDF_CHAR12 = "UDF_CHAR12";
	
	/**
	 * IDX Variable for column UDF_DATE3
	 **/
	public static final int UDF_DATE3_IDX = 20;
    
	/**
	 * FIELD for column UDF_DATE3
	 **/
	public static final String UDF_DATE3 = "UDF_DATE3";
	
	/**
	 * IDX Variable for column UDF_DATE4
	 **/
	public static final int UDF_DATE4_IDX = 21;
    
	/**
	 * FIELD for column UDF_DATE4
	 **/
	public static final String UDF_DATE4 = "UDF_DATE4";

	

}
