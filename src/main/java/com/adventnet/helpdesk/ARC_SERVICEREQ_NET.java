/*
 * Holds the table name of Arc_ServiceReq_Net and its 49 column names as string constants, each
 * paired with an int giving that column's 1-based position, so a column can be addressed by name
 * or by position. The columns are WORKORDERID followed by eight UDF_LONG, twenty-four UDF_CHAR,
 * eight UDF_DATE and eight UDF_DOUBLE columns. ARC_SERVICEREQ_SW and ARC_SERVICEREQ_USER declare
 * the same names at the same positions, and only TABLE differs.
 */
package com.adventnet.helpdesk;

/**
 * Every field is a compile-time constant, which javac copies into the classes that read it, so
 * changing a value here means those classes must be recompiled too.
 */
public final class ARC_SERVICEREQ_NET
{
	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private ARC_SERVICEREQ_NET() {
	}
	/**
	 * The table name is in mixed case, while each column string is upper case and equals its
	 * constant's name.
	 */
	public final static String TABLE = "Arc_ServiceReq_Net";

	public final static String WORKORDERID = "WORKORDERID";

	/**
	 * Positions start at 1, not 0, and run without gaps to 49 in declaration order.
	 */
	public final static int WORKORDERID_IDX = 1;

	public final static String UDF_LONG1 = "UDF_LONG1";

	/**
	 * Positions follow declaration order, not type: UDF_LONG1 and UDF_LONG2 sit at 2 and 3, but
	 * UDF_LONG3 comes only at 12.
	 */
	public final static int UDF_LONG1_IDX = 2;

	public final static String UDF_LONG2 = "UDF_LONG2";

	public final static int UDF_LONG2_IDX = 3;

	public final static String UDF_CHAR1 = "UDF_CHAR1";

	/**
	 * UDF_CHAR1 to UDF_CHAR6 fill positions 4 to 9, and the UDF_CHAR run resumes at 18.
	 */
	public final static int UDF_CHAR1_IDX = 4;

	public final static String UDF_CHAR2 = "UDF_CHAR2";

	public final static int UDF_CHAR2_IDX = 5;

	public final static String UDF_CHAR3 = "UDF_CHAR3";

	public final static int UDF_CHAR3_IDX = 6;

	public final static String UDF_CHAR4 = "UDF_CHAR4";

	public final static int UDF_CHAR4_IDX = 7;

	public final static String UDF_CHAR5 = "UDF_CHAR5";

	public final static int UDF_CHAR5_IDX = 8;

	public final static String UDF_CHAR6 = "UDF_CHAR6";

	public final static int UDF_CHAR6_IDX = 9;

	public final static String UDF_DATE1 = "UDF_DATE1";

	public final static int UDF_DATE1_IDX = 10;

	public final static String UDF_DATE2 = "UDF_DATE2";

	public final static int UDF_DATE2_IDX = 11;

	public final static String UDF_LONG3 = "UDF_LONG3";

	/**
	 * UDF_LONG3 to UDF_LONG8 fill 12 to 17, so UDF_LONGn with n of 3 or more sits at n + 9, for
	 * example 3 + 9 = 12.
	 */
	public final static int UDF_LONG3_IDX = 12;

	public final static String UDF_LONG4 = "UDF_LONG4";

	public final static int UDF_LONG4_IDX = 13;

	public final static String UDF_LONG5 = "UDF_LONG5";

	public final static int UDF_LONG5_IDX = 14;

	public final static String UDF_LONG6 = "UDF_LONG6";

	public final static int UDF_LONG6_IDX = 15;

	public final static String UDF_LONG7 = "UDF_LONG7";

	public final static int UDF_LONG7_IDX = 16;

	public final static String UDF_LONG8 = "UDF_LONG8";

	public final static int UDF_LONG8_IDX = 17;

	public final static String UDF_CHAR7 = "UDF_CHAR7";

	/**
	 * From here UDF_CHARn sits at n + 11, for example UDF_CHAR7 at 18 and UDF_CHAR24 at 35.
	 */
	public final static int UDF_CHAR7_IDX = 18;

	public final static String UDF_CHAR8 = "UDF_CHAR8";

	public final static int UDF_CHAR8_IDX = 19;

	public final static String UDF_CHAR9 = "UDF_CHAR9";

	public final static int UDF_CHAR9_IDX = 20;

	public final static String UDF_CHAR10 = "UDF_CHAR10";

	public final static int UDF_CHAR10_IDX = 21;

	public final static String UDF_CHAR11 = "UDF_CHAR11";

	public final static int UDF_CHAR11_IDX = 22;

	public final static String UDF_CHAR12 = "UDF_CHAR12";

	public final static int UDF_CHAR12_IDX = 23;

	public final static String UDF_CHAR13 = "UDF_CHAR13";

	public final static int UDF_CHAR13_IDX = 24;

	public final static String UDF_CHAR14 = "UDF_CHAR14";

	public final static int UDF_CHAR14_IDX = 25;

	public final static String UDF_CHAR15 = "UDF_CHAR15";

	public final static int UDF_CHAR15_IDX = 26;

	public final static String UDF_CHAR16 = "UDF_CHAR16";

	public final static int UDF_CHAR16_IDX = 27;

	public final static String UDF_CHAR17 = "UDF_CHAR17";

	public final static int UDF_CHAR17_IDX = 28;

	public final static String UDF_CHAR18 = "UDF_CHAR18";

	public final static int UDF_CHAR18_IDX = 29;

	public final static String UDF_CHAR19 = "UDF_CHAR19";

	public final static int UDF_CHAR19_IDX = 30;

	public final static String UDF_CHAR20 = "UDF_CHAR20";

	public final static int UDF_CHAR20_IDX = 31;

	public final static String UDF_CHAR21 = "UDF_CHAR21";

	public final static int UDF_CHAR21_IDX = 32;

	public final static String UDF_CHAR22 = "UDF_CHAR22";

	public final static int UDF_CHAR22_IDX = 33;

	public final static String UDF_CHAR23 = "UDF_CHAR23";

	public final static int UDF_CHAR23_IDX = 34;

	public final static String UDF_CHAR24 = "UDF_CHAR24";

	public final static int UDF_CHAR24_IDX = 35;

	public final static String UDF_DATE3 = "UDF_DATE3";

	/**
	 * UDF_DATE3 to UDF_DATE8 sit at n + 33, that is 36 to 41, after the first two dates at 10 and
	 * 11.
	 */
	public final static int UDF_DATE3_IDX = 36;

	public final static String UDF_DATE4 = "UDF_DATE4";

	public final static int UDF_DATE4_IDX = 37;

	public final static String UDF_DATE5 = "UDF_DATE5";

	public final static int UDF_DATE5_IDX = 38;

	public final static String UDF_DATE6 = "UDF_DATE6";

	public final static int UDF_DATE6_IDX = 39;

	public final static String UDF_DATE7 = "UDF_DATE7";

	public final static int UDF_DATE7_IDX = 40;

	public final static String UDF_DATE8 = "UDF_DATE8";

	public final static int UDF_DATE8_IDX = 41;

	public final static String UDF_DOUBLE1 = "UDF_DOUBLE1";

	/**
	 * UDF_DOUBLE1 to UDF_DOUBLE8 form one unbroken block from 42 to 49, at n + 41.
	 */
	public final static int UDF_DOUBLE1_IDX = 42;

	public final static String UDF_DOUBLE2 = "UDF_DOUBLE2";

	public final static int UDF_DOUBLE2_IDX = 43;

	public final static String UDF_DOUBLE3 = "UDF_DOUBLE3";

	public final static int UDF_DOUBLE3_IDX = 44;

	public final static String UDF_DOUBLE4 = "UDF_DOUBLE4";

	public final static int UDF_DOUBLE4_IDX = 45;

	public final static String UDF_DOUBLE5 = "UDF_DOUBLE5";

	public final static int UDF_DOUBLE5_IDX = 46;

	public final static String UDF_DOUBLE6 = "UDF_DOUBLE6";

	public final static int UDF_DOUBLE6_IDX = 47;

	public final static String UDF_DOUBLE7 = "UDF_DOUBLE7";

	public final static int UDF_DOUBLE7_IDX = 48;

	public final static String UDF_DOUBLE8 = "UDF_DOUBLE8";

	/**
	 * This is the last position; inserting a column earlier would mean renumbering every later one
	 * to keep the run gapless.
	 */
	public final static int UDF_DOUBLE8_IDX = 49;

}
