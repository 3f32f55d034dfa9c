/*
 * Holds compile-time constants describing the columns of the Arc_ServiceCatalog_Fields table. Each
 * column has a String constant whose value equals its own identifier and an int _IDX constant
 * giving that column's position. Positions run from 1 to 49 with no gaps. WORKORDERID comes first,
 * followed by GUDF_ columns in runs of LONG, CHAR, DATE, LONG, CHAR, DATE and DOUBLE. Nothing is
 * computed or mutable, so the class only supplies names for other code to refer to.
 */
package com.adventnet.helpdesk;

/**Client class for table - Arc_ServiceCatalog_Fields .*/
 public final class ARC_SERVICECATALOG_FIELDS
{
	/**
	 * The empty private constructor prevents any instance from being created, so the class is used
	 * only through its static constants.
	 */
	private ARC_SERVICECATALOG_FIELDS(){
    //Do nothing
	
}
  /**
   * TABLE is mixed case, while every column value below is upper case and identical to the
   * identifier holding it; for example, GUDF_CHAR1 holds "GUDF_CHAR1".
   */
  public final static String TABLE = "Arc_ServiceCatalog_Fields";
  /**
   * WORKORDERID takes position 1, so the GUDF_ columns are numbered from 2. Indices are 1-based
   * and none of them is 0.
   */
  public final static String WORKORDERID = "WORKORDERID";
  public final static int   WORKORDERID_IDX = 1;
  /**
   * Numeric suffixes do not follow positions. GUDF_LONG1 and GUDF_LONG2 sit at 2 and 3, but
   * GUDF_LONG3 does not appear until 12, after six CHAR and two DATE columns.
   */
  public final static String GUDF_LONG1 = "GUDF_LONG1";
  public final static int   GUDF_LONG1_IDX = 2;
  public final static String GUDF_LONG2 = "GUDF_LONG2";
  public final static int   GUDF_LONG2_IDX = 3;
  public final static String GUDF_CHAR1 = "GUDF_CHAR1";
  public final static int   GUDF_CHAR1_IDX = 4;
  public final static String GUDF_CHAR2 = "GUDF_CHAR2";
  public final static int   GUDF_CHAR2_IDX = 5;
  public final static String GUDF_CHAR3 = "GUDF_CHAR3";
  public final static int   GUDF_CHAR3_IDX = 6;
  public final static String GUDF_CHAR4 = "GUDF_CHAR4";
  public final static int   GUDF_CHAR4_IDX = 7;
  public final static String GUDF_CHAR5 = "GUDF_CHAR5";
  public final static int   GUDF_CHAR5_IDX = 8;
  public final static String GUDF_CHAR6 = "GUDF_CHAR6";
  public final static int   GUDF_CHAR6_IDX = 9;
  public final static String GUDF_DATE1 = "GUDF_DATE1";
  public final static int   GUDF_DATE1_IDX = 10;
  public final static String GUDF_DATE2 = "GUDF_DATE2";
  public final static int   GUDF_DATE2_IDX = 11;
  /**
   * GUDF_LONG3 through GUDF_LONG8 occupy 12 to 17, so here the index is the suffix plus 9; for
   * example, GUDF_LONG5 is 14.
   */
  public final static String GUDF_LONG3 = "GUDF_LONG3";
  public final static int   GUDF_LONG3_IDX = 12;
  public final static String GUDF_LONG4 = "GUDF_LONG4";
  public final static int   GUDF_LONG4_IDX = 13;
  public final static String GUDF_LONG5 = "GUDF_LONG5";
  public final static int   GUDF_LONG5_IDX = 14;
  public final static String GUDF_LONG6 = "GUDF_LONG6";
  public final static int   GUDF_LONG6_IDX = 15;
  public final static String GUDF_LONG7 = "GUDF_LONG7";
  public final static int   GUDF_LONG7_IDX = 16;
  public final static String GUDF_LONG8 = "GUDF_LONG8";
  public final static int   GUDF_LONG8_IDX = 17;
  /**
   * GUDF_CHAR7 through GUDF_CHAR24 occupy 18 to 35, so the index is the suffix plus 11; for
   * example, GUDF_CHAR10 is 21.
   */
  public final static String GUDF_CHAR7 = "GUDF_CHAR7";
  public final static int   GUDF_CHAR7_IDX = 18;
  public final static String GUDF_CHAR8 = "GUDF_CHAR8";
  public final static int   GUDF_CHAR8_IDX = 19;
  public final static String GUDF_CHAR9 = "GUDF_CHAR9";
  public final static int   GUDF_CHAR9_IDX = 20;
  public final static String GUDF_CHAR10 = "GUDF_CHAR10";
  public final static int   GUDF_CHAR10_IDX = 21;
  public final static String GUDF_CHAR11 = "GUDF_CHAR11";
  public final static int   GUDF_CHAR11_IDX = 22;
  public final static String GUDF_CHAR12 = "GUDF_CHAR12";
  public final static int   GUDF_CHAR12_IDX = 23;
  public final static String GUDF_CHAR13 = "GUDF_CHAR13";
  public final static int   GUDF_CHAR13_IDX = 24;
  public final static String GUDF_CHAR14 = "GUDF_CHAR14";
  public final static int   GUDF_CHAR14_IDX = 25;
  public final static String GUDF_CHAR15 = "GUDF_CHAR15";
  public final static int   GUDF_CHAR15_IDX = 26;
  public final static String GUDF_CHAR16 = "GUDF_CHAR16";
  public final static int   GUDF_CHAR16_IDX = 27;
  public final static String GUDF_CHAR17 = "GUDF_CHAR17";
  public final static int   GUDF_CHAR17_IDX = 28;
  public final static String GUDF_CHAR18 = "GUDF_CHAR18";
  public final static int   GUDF_CHAR18_IDX = 29;
  public final static String GUDF_CHAR19 = "GUDF_CHAR19";
  public final static int   GUDF_CHAR19_IDX = 30;
  public final static String GUDF_CHAR20 = "GUDF_CHAR20";
  public final static int   GUDF_CHAR20_IDX = 31;
  public final static String GUDF_CHAR21 = "GUDF_CHAR21";
  public final static int   GUDF_CHAR21_IDX = 32;
  public final static String GUDF_CHAR22 = "GUDF_CHAR22";
  public final static int   GUDF_CHAR22_IDX = 33;
  public final static String GUDF_CHAR23 = "GUDF_CHAR23";
  public final static int   GUDF_CHAR23_IDX = 34;
  public final static String GUDF_CHAR24 = "GUDF_CHAR24";
  public final static int   GUDF_CHAR24_IDX = 35;
  public final static String GUDF_DATE3 = "GUDF_DATE3";
  public final static int   GUDF_DATE3_IDX = 36;
  public final static String GUDF_DATE4 = "GUDF_DATE4";
  public final static int   GUDF_DATE4_IDX = 37;
  public final static String GUDF_DATE5 = "GUDF_DATE5";
  public final static int   GUDF_DATE5_IDX = 38;
  public final static String GUDF_DATE6 = "GUDF_DATE6";
  public final static int   GUDF_DATE6_IDX = 39;
  public final static String GUDF_DATE7 = "GUDF_DATE7";
  public final static int   GUDF_DATE7_IDX = 40;
  public final static String GUDF_DATE8 = "GUDF_DATE8";
  public final static int   GUDF_DATE8_IDX = 41;
  /**
   * The eight DOUBLE columns close the list at 42 to 49. That gives 49 positions in all:
   * WORKORDERID, 8 LONG, 24 CHAR, 8 DATE and 8 DOUBLE.
   */
  public final static String GUDF_DOUBLE1 = "GUDF_DOUBLE1";
  public final static int   GUDF_DOUBLE1_IDX = 42;
  public final static String GUDF_DOUBLE2 = "GUDF_DOUBLE2";
  public final static int   GUDF_DOUBLE2_IDX = 43;
  public final static String GUDF_DOUBLE3 = "GUDF_DOUBLE3";
  public final static int   GUDF_DOUBLE3_IDX = 44;
  public final static String GUDF_DOUBLE4 = "GUDF_DOUBLE4";
  public final static int   GUDF_DOUBLE4_IDX = 45;
  public final static String GUDF_DOUBLE5 = "GUDF_DOUBLE5";
  public final static int   GUDF_DOUBLE5_IDX = 46;
  public final static String GUDF_DOUBLE6 = "GUDF_DOUBLE6";
  public final static int   GUDF_DOUBLE6_IDX = 47;
  public final static String GUDF_DOUBLE7 = "GUDF_DOUBLE7";
  public final static int   GUDF_DOUBLE7_IDX = 48;
  /**
   * These are static final literals, so Java copies their values into every class that reads them.
   * Changing a value therefore needs those classes recompiled. Inserting a column would also mean
   * shifting every later index to keep 1 to 49 gapless.
   */
  public final static String GUDF_DOUBLE8 = "GUDF_DOUBLE8";
  public final static int   GUDF_DOUBLE8_IDX = 49;

}
