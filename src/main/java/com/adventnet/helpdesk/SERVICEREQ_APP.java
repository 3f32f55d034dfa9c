/*
 * Names the ServiceReq_App table and its 49 columns. Each column is a String name plus an int _IDX
 * position, numbered 1 to 49 in declaration order with no gaps. WORKORDERID holds position 1. The
 * other 48 are UDF_ columns, eight LONG, twenty-four CHAR, eight DATE and eight DOUBLE, set out in
 * runs of mixed type. ServiceReq_Comm declares the same column names at the same positions, so a
 * layout change made in only one of them leaves the two out of step.
 */
package com.adventnet.helpdesk;

public final class SERVICEREQ_APP {
	public static final String TABLE = "ServiceReq_App";

	/**
	 * Positions 1 to 49 are all taken, so a new column needs 50. Reusing a number would give two
	 * columns the same position.
	 */
	public static final String WORKORDERID = "WORKORDERID";

	public static final int WORKORDERID_IDX = 1;

	/**
	 * UDF_LONG1 and UDF_LONG2 take 2 and 3, while UDF_LONG3 to UDF_LONG8 come later at 12 to 17. A
	 * LONG column's position is therefore its suffix plus 1 in the first run but its suffix plus 9
	 * in the second (3 + 9 = 12).
	 */
	public static final String UDF_LONG1 = "UDF_LONG1";

	public static final int UDF_LONG1_IDX = 2;

	public static final String UDF_LONG2 = "UDF_LONG2";

	public static final int UDF_LONG2_IDX = 3;

	/**
	 * The first CHAR run covers UDF_CHAR1 to UDF_CHAR6 at 4 to 9, which is suffix plus 3.
	 */
	public static final String UDF_CHAR1 = "UDF_CHAR1";

	public static final int UDF_CHAR1_IDX = 4;

	public static final String UDF_CHAR2 = "UDF_CHAR2";

	public static final int UDF_CHAR2_IDX = 5;

	public static final String UDF_CHAR3 = "UDF_CHAR3";

	public static final int UDF_CHAR3_IDX = 6;

	public static final String UDF_CHAR4 = "UDF_CHAR4";

	public static final int UDF_CHAR4_IDX = 7;

	public static final String UDF_CHAR5 = "UDF_CHAR5";

	public static final int UDF_CHAR5_IDX = 8;

	public static final String UDF_CHAR6 = "UDF_CHAR6";

	public static final int UDF_CHAR6_IDX = 9;

	/**
	 * UDF_DATE1 and UDF_DATE2 are 10 and 11, but UDF_DATE3 is 36, so the date columns are split
	 * across two runs.
	 */
	public static final String UDF_DATE1 = "UDF_DATE1";

	public static final int UDF_DATE1_IDX = 10;

	public static final String UDF_DATE2 = "UDF_DATE2";

	public static final int UDF_DATE2_IDX = 11;

	public static final String UDF_LONG3 = "UDF_LONG3";

	public static final int UDF_LONG3_IDX = 12;

	public static final String UDF_LONG4 = "UDF_LONG4";

	public static final int UDF_LONG4_IDX = 13;

	public static final String UDF_LONG5 = "UDF_LONG5";

	public static final int UDF_LONG5_IDX = 14;

	public static final String UDF_LONG6 = "UDF_LONG6";

	public static final int UDF_LONG6_IDX = 15;

	public static final String UDF_LONG7 = "UDF_LONG7";

	public static final int UDF_LONG7_IDX = 16;

	public static final String UDF_LONG8 = "UDF_LONG8";

	public static final int UDF_LONG8_IDX = 17;

	/**
	 * UDF_CHAR7 to UDF_CHAR24 fill 18 to 35 (7 + 11 = 18). Together with the first run this gives
	 * 24 CHAR columns.
	 */
	public static final String UDF_CHAR7 = "UDF_CHAR7";

	public static final int UDF_CHAR7_IDX = 18;

	public static final String UDF_CHAR8 = "UDF_CHAR8";

	public static final int UDF_CHAR8_IDX = 19;

	public static final String UDF_CHAR9 = "UDF_CHAR9";

	public static final int UDF_CHAR9_IDX = 20;

	public static final String UDF_CHAR10 = "UDF_CHAR10";

	public static final int UDF_CHAR10_IDX = 21;

	public static final String UDF_CHAR11 = "UDF_CHAR11";

	public static final int UDF_CHAR11_IDX = 22;

	public static final String UDF_CHAR12 = "UDF_CHAR12";

	public static final int UDF_CHAR12_IDX = 23;

	public static final String UDF_CHAR13 = "UDF_CHAR13";

	public static final int UDF_CHAR13_IDX = 24;

	public static final String UDF_CHAR14 = "UDF_CHAR14";

	public static final int UDF_CHAR14_IDX = 25;

	public static final String UDF_CHAR15 = "UDF_CHAR15";

	public static final int UDF_CHAR15_IDX = 26;

	public static final String UDF_CHAR16 = "UDF_CHAR16";

	public static final int UDF_CHAR16_IDX = 27;

	public static final String UDF_CHAR17 = "UDF_CHAR17";

	public static final int UDF_CHAR17_IDX = 28;

	public static final String UDF_CHAR18 = "UDF_CHAR18";

	public static final int UDF_CHAR18_IDX = 29;

	public static final String UDF_CHAR19 = "UDF_CHAR19";

	public static final int UDF_CHAR19_IDX = 30;

	public static final String UDF_CHAR20 = "UDF_CHAR20";

	public static final int UDF_CHAR20_IDX = 31;

	public static final String UDF_CHAR21 = "UDF_CHAR21";

	public static final int UDF_CHAR21_IDX = 32;

	public static final String UDF_CHAR22 = "UDF_CHAR22";

	public static final int UDF_CHAR22_IDX = 33;

	public static final String UDF_CHAR23 = "UDF_CHAR23";

	public static final int UDF_CHAR23_IDX = 34;

	public static final String UDF_CHAR24 = "UDF_CHAR24";

	public static final int UDF_CHAR24_IDX = 35;

	/**
	 * UDF_DATE3 to UDF_DATE8 occupy 36 to 41, where the position is the suffix plus 33.
	 */
	public static final String UDF_DATE3 = "UDF_DATE3";

	public static final int UDF_DATE3_IDX = 36;

	public static final String UDF_DATE4 = "UDF_DATE4";

	public static final int UDF_DATE4_IDX = 37;

	public static final String UDF_DATE5 = "UDF_DATE5";

	public static final int UDF_DATE5_IDX = 38;

	public static final String UDF_DATE6 = "UDF_DATE6";

	public static final int UDF_DATE6_IDX = 39;

	public static final String UDF_DATE7 = "UDF_DATE7";

	public static final int UDF_DATE7_IDX = 40;

	public static final String UDF_DATE8 = "UDF_DATE8";

	public static final int UDF_DATE8_IDX = 41;

	/**
	 * UDF_DOUBLE1 to UDF_DOUBLE8 end the layout at 42 to 49, so UDF_DOUBLE8_IDX equals the number
	 * of columns.
	 */
	public static final String UDF_DOUBLE1 = "UDF_DOUBLE1";

	public static final int UDF_DOUBLE1_IDX = 42;

	public static final String UDF_DOUBLE2 = "UDF_DOUBLE2";

	public static final int UDF_DOUBLE2_IDX = 43;

	public static final String UDF_DOUBLE3 = "UDF_DOUBLE3";

	public static final int UDF_DOUBLE3_IDX = 44;

	public static final String UDF_DOUBLE4 = "UDF_DOUBLE4";

	public static final int UDF_DOUBLE4_IDX = 45;

	public static final String UDF_DOUBLE5 = "UDF_DOUBLE5";

	public static final int UDF_DOUBLE5_IDX = 46;

	public static final String UDF_DOUBLE6 = "UDF_DOUBLE6";

	public static final int UDF_DOUBLE6_IDX = 47;

	public static final String UDF_DOUBLE7 = "UDF_DOUBLE7";

	public static final int UDF_DOUBLE7_IDX = 48;

	public static final String UDF_DOUBLE8 = "UDF_DOUBLE8";

	public static final int UDF_DOUBLE8_IDX = 49;

	/**
	 * The private constructor, together with final, prevents creating or extending the class.
	 */
	private SERVICEREQ_APP(){
		super();
	}

}
