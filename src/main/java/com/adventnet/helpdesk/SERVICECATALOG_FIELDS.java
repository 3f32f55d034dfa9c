/*
 * Names the ServiceCatalog_Fields table and its 49 columns as static constants. Each column has a
 * String holding its name and an int _IDX holding its position, and the positions run from 1 to 49
 * in declaration order with no gaps or repeats. WORKORDERID comes first. It is followed by eight
 * LONG, twenty-four CHAR, eight DATE and eight DOUBLE columns, placed in runs of mixed type rather
 * than grouped by type. The positions match the layout of the UDF_ columns in ServiceReq_App and
 * ServiceReq_Comm, with GUDF_ in place of UDF_.
 */
package com.adventnet.helpdesk;

public final class SERVICECATALOG_FIELDS {
	/**
	 * The table name is written in mixed case, unlike the class name and the upper-case column
	 * strings, so the two spellings are not interchangeable.
	 */
	public static final String TABLE = "ServiceCatalog_Fields";

	/**
	 * Each _IDX constant has to stay in step with the name constant it follows. All of these are
	 * compile-time constants, so Java copies their values into every class that reads them, and
	 * changing one also needs those classes to be recompiled.
	 */
	public static final String WORKORDERID = "WORKORDERID";

	public static final int WORKORDERID_IDX = 1;

	/**
	 * Positions do not follow the number in a name. GUDF_LONG1 and GUDF_LONG2 are 2 and 3, but
	 * GUDF_LONG3 is 12, so an index cannot be worked out from a suffix and must be read from its
	 * constant.
	 */
	public static final String GUDF_LONG1 = "GUDF_LONG1";

	public static final int GUDF_LONG1_IDX = 2;

	public static final String GUDF_LONG2 = "GUDF_LONG2";

	public static final int GUDF_LONG2_IDX = 3;

	public static final String GUDF_CHAR1 = "GUDF_CHAR1";

	public static final int GUDF_CHAR1_IDX = 4;

	public static final String GUDF_CHAR2 = "GUDF_CHAR2";

	public static final int GUDF_CHAR2_IDX = 5;

	public static final String GUDF_CHAR3 = "GUDF_CHAR3";

	public static final int GUDF_CHAR3_IDX = 6;

	public static final String GUDF_CHAR4 = "GUDF_CHAR4";

	public static final int GUDF_CHAR4_IDX = 7;

	public static final String GUDF_CHAR5 = "GUDF_CHAR5";

	public static final int GUDF_CHAR5_IDX = 8;

	public static final String GUDF_CHAR6 = "GUDF_CHAR6";

	public static final int GUDF_CHAR6_IDX = 9;

	/**
	 * GUDF_DATE1 and GUDF_DATE2 sit at 10 and 11. That places them between the first six CHAR
	 * columns (4 to 9) and GUDF_LONG3 to GUDF_LONG8 (12 to 17).
	 */
	public static final String GUDF_DATE1 = "GUDF_DATE1";

	public static final int GUDF_DATE1_IDX = 10;

	public static final String GUDF_DATE2 = "GUDF_DATE2";

	public static final int GUDF_DATE2_IDX = 11;

	public static final String GUDF_LONG3 = "GUDF_LONG3";

	public static final int GUDF_LONG3_IDX = 12;

	public static final String GUDF_LONG4 = "GUDF_LONG4";

	public static final int GUDF_LONG4_IDX = 13;

	public static final String GUDF_LONG5 = "GUDF_LONG5";

	public static final int GUDF_LONG5_IDX = 14;

	public static final String GUDF_LONG6 = "GUDF_LONG6";

	public static final int GUDF_LONG6_IDX = 15;

	public static final String GUDF_LONG7 = "GUDF_LONG7";

	public static final int GUDF_LONG7_IDX = 16;

	public static final String GUDF_LONG8 = "GUDF_LONG8";

	public static final int GUDF_LONG8_IDX = 17;

	/**
	 * The second CHAR run starts at GUDF_CHAR7 = 18 and ends at GUDF_CHAR24 = 35. Within this run
	 * the position is the suffix plus 11 (7 + 11 = 18), while in the first run it is the suffix
	 * plus 3.
	 */
	public static final String GUDF_CHAR7 = "GUDF_CHAR7";

	public static final int GUDF_CHAR7_IDX = 18;

	public static final String GUDF_CHAR8 = "GUDF_CHAR8";

	public static final int GUDF_CHAR8_IDX = 19;

	public static final String GUDF_CHAR9 = "GUDF_CHAR9";

	public static final int GUDF_CHAR9_IDX = 20;

	public static final String GUDF_CHAR10 = "GUDF_CHAR10";

	public static final int GUDF_CHAR10_IDX = 21;

	public static final String GUDF_CHAR11 = "GUDF_CHAR11";

	public static final int GUDF_CHAR11_IDX = 22;

	public static final String GUDF_CHAR12 = "GUDF_CHAR12";

	public static final int GUDF_CHAR12_IDX = 23;

	public static final String GUDF_CHAR13 = "GUDF_CHAR13";

	public static final int GUDF_CHAR13_IDX = 24;

	public static final String GUDF_CHAR14 = "GUDF_CHAR14";

	public static final int GUDF_CHAR14_IDX = 25;

	public static final String GUDF_CHAR15 = "GUDF_CHAR15";

	public static final int GUDF_CHAR15_IDX = 26;

	public static final String GUDF_CHAR16 = "GUDF_CHAR16";

	public static final int GUDF_CHAR16_IDX = 27;

	public static final String GUDF_CHAR17 = "GUDF_CHAR17";

	public static final int GUDF_CHAR17_IDX = 28;

	public static final String GUDF_CHAR18 = "GUDF_CHAR18";

	public static final int GUDF_CHAR18_IDX = 29;

	public static final String GUDF_CHAR19 = "GUDF_CHAR19";

	public static final int GUDF_CHAR19_IDX = 30;

	public static final String GUDF_CHAR20 = "GUDF_CHAR20";

	public static final int GUDF_CHAR20_IDX = 31;

	public static final String GUDF_CHAR21 = "GUDF_CHAR21";

	public static final int GUDF_CHAR21_IDX = 32;

	public static final String GUDF_CHAR22 = "GUDF_CHAR22";

	public static final int GUDF_CHAR22_IDX = 33;

	public static final String GUDF_CHAR23 = "GUDF_CHAR23";

	public static final int GUDF_CHAR23_IDX = 34;

	public static final String GUDF_CHAR24 = "GUDF_CHAR24";

	public static final int GUDF_CHAR24_IDX = 35;

	/**
	 * GUDF_DATE3 to GUDF_DATE8 take 36 to 41, directly after the last CHAR column, so here the
	 * position is the suffix plus 33.
	 */
	public static final String GUDF_DATE3 = "GUDF_DATE3";

	public static final int GUDF_DATE3_IDX = 36;

	public static final String GUDF_DATE4 = "GUDF_DATE4";

	public static final int GUDF_DATE4_IDX = 37;

	public static final String GUDF_DATE5 = "GUDF_DATE5";

	public static final int GUDF_DATE5_IDX = 38;

	public static final String GUDF_DATE6 = "GUDF_DATE6";

	public static final int GUDF_DATE6_IDX = 39;

	public static final String GUDF_DATE7 = "GUDF_DATE7";

	public static final int GUDF_DATE7_IDX = 40;

	public static final String GUDF_DATE8 = "GUDF_DATE8";

	public static final int GUDF_DATE8_IDX = 41;

	/**
	 * The DOUBLE columns close the list at 42 to 49, so GUDF_DOUBLE8_IDX = 49 is both the highest
	 * position and the column count. A new column would take 50.
	 */
	public static final String GUDF_DOUBLE1 = "GUDF_DOUBLE1";

	public static final int GUDF_DOUBLE1_IDX = 42;

	public static final String GUDF_DOUBLE2 = "GUDF_DOUBLE2";

	public static final int GUDF_DOUBLE2_IDX = 43;

	public static final String GUDF_DOUBLE3 = "GUDF_DOUBLE3";

	public static final int GUDF_DOUBLE3_IDX = 44;

	public static final String GUDF_DOUBLE4 = "GUDF_DOUBLE4";

	public static final int GUDF_DOUBLE4_IDX = 45;

	public static final String GUDF_DOUBLE5 = "GUDF_DOUBLE5";

	public static final int GUDF_DOUBLE5_IDX = 46;

	public static final String GUDF_DOUBLE6 = "GUDF_DOUBLE6";

	public static final int GUDF_DOUBLE6_IDX = 47;

	public static final String GUDF_DOUBLE7 = "GUDF_DOUBLE7";

	public static final int GUDF_DOUBLE7_IDX = 48;

	public static final String GUDF_DOUBLE8 = "GUDF_DOUBLE8";

	public static final int GUDF_DOUBLE8_IDX = 49;

	/**
	 * A private constructor on a final class means no instance or subclass can exist; the class is
	 * used only through its static constants.
	 */
	private SERVICECATALOG_FIELDS(){
		super();
	}

}
