package com.adventnet.helpdesk;

/**
 * Class representing column names fields table: ServiceReq_Net
 * 
 */
public final class SERVICEREQ_NET
{
	/**
	 * Constructor
	 */
	private SERVICEREQ_NET()
	{
	}
	
	/** table name */
	public static final String TABLE = "ServiceReq_Net";

	/** field for workorderid in ServiceReq_Net relation */
	public static final String WORKORDERID = "WORKORDERID";
	/** field for long1 in ServiceReq_Net relation */
	public static final String UDF_LONG1 = "UDF_LONG1";
	/** field for long2 in ServiceReq_Net relation */
	public static final String UDF_LONG2 = "UDF_LONG2";
	/** field for char1 in ServiceReq_Net relation */
	public static final String UDF_CHAR1 = "UDF_CHAR1";
	/** field for char2 in ServiceReq_Net relation */
	public static final String UDF_CHAR2 = "UDF_CHAR2";
	/** field for char3 in ServiceReq_Net relation */
	public static final String UDF_CHAR3 = "UDF_CHAR3";
	/** field for char4 in ServiceReq_Net relation */
	public static final String UDF_CHAR4 = "UDF_CHAR4";
	/** field for char5 in ServiceReq_Net relation */
	public static final String UDF_CHAR5 = "UDF_CHAR5";
	/** field for char6 in ServiceReq_Net relation */
	public static final String UDF_CHAR6 = "UDF_CHAR6";
    /** field for date1 in ServiceReq_Net relation */
    public static final String UDF_DATE1 = "UDF_DATE1";
	/** field for date2 in ServiceReq_Net relation */
	public static final String UDF_DATE2 = "UDF_DATE2";
	/** field for long3 in ServiceReq_Net relation */
	public static final String UDF_LONG3 = "UDF_LONG3";
	/** field for long4 in ServiceReq_Net relation */
	public static final String UDF_LONG4 = "UDF_LONG4";
	/** field for long5 in ServiceReq_Net relation */
	public static final String UDF_LONG5 = "UDF_LONG5";
	/** field for long6 in ServiceReq_Net relation */
	public static final String UDF_LONG6 = "UDF_LONG6";
	/** field for long7 in ServiceReq_Net relation */
	public static final String UDF_LONG7 = "UDF_LONG7";
	/** field for long8 in ServiceReq_Net relation */
	public static final String UDF_LONG8 = "UDF_LONG8";
	/** field for char7 in ServiceReq_Net relation */
	public static final String UDF_CHAR7 = "UDF_CHAR7";
	/** field for char8 in ServiceReq_Net relation */
	public static final String UDF_CHAR8 = "UDF_CHAR8";
	/** field for char9 in ServiceReq_Net relation */
	public static final String UDF_CHAR9 = "UDF_CHAR9";
	/** field for char10 in ServiceReq_Net relation */
	public static final String UDF_CHAR10 = "UDF_CHAR10";
	/** field for char11 in ServiceReq_Net relation */
	public static final String UDF_CHAR11 = "UDF_CHAR11";
	/** field for char12 in ServiceReq_Net relation */
	public static final String UDF_CHAR12 = "UDF_CHAR12";
    /** field for char13 in ServiceReq_Net relation */
    public static final String UDF_CHAR13 = "UDF_CHAR13";
	/** field for char14 in ServiceReq_Net relation */
	public static final String UDF_CHAR14 = "UDF_CHAR14";
	/** field for char15 in ServiceReq_Net relation */
	public static final String UDF_CHAR15 = "UDF_CHAR15";
	/** field for char16 in ServiceReq_Net relation */
	public static final String UDF_CHAR16 = "UDF_CHAR16";
	/** field for char17 in ServiceReq_Net relation */
	public static final String UDF_CHAR17 = "UDF_CHAR17";
	/** field for char18 in ServiceReq_Net relation */
	public static final String UDF_CHAR18 = "UDF_CHAR18";
    /** field for char19 in ServiceReq_Net relation */
    public static final String UDF_CHAR19 = "UDF_CHAR19";
	/** field for char20 in ServiceReq_Net relation */
	public static final String UDF_CHAR20 = "UDF_CHAR20";
	/** field for char21 in ServiceReq_Net relation */
	public static final String UDF_CHAR21 = "UDF_CHAR21";
	/** field for char22 in ServiceReq_Net relation */
	public static final String UDF_CHAR22 = "UDF_CHAR22";
	/** field for char23 in ServiceReq_Net relation */
	public static final String UDF_CHAR23 = "UDF_CHAR23";
	/** field for char24 in ServiceReq_Net relation */
	public static final String UDF_CHAR24 = "UDF_CHAR24";
    /** field for date3 in ServiceReq_Net relation */
    public static final String UDF_DATE3 = "UDF_DATE3";
	/** field for date4 in ServiceReq_Net relation */
	public static final String UDF_DATE4 = "UDF_DATE4";
	/** field for date5 in ServiceReq_Net relation */
	public static final String UDF_DATE5 = "UDF_DATE5";
	/** field for date6 in ServiceReq_Net relation */
	public static final String UDF_DATE6 = "UDF_DATE6";
	/** field for date7 in ServiceReq_Net relation */
	public static final String UDF_DATE7 = "UDF_DATE7";
	/** field for date8 in ServiceReq_Net relation */
	public static final String UDF_DATE8 = "UDF_DATE8";
	/**field for udf_double1 ServiceReq_Net ralation**/
	public static final String UDF_DOUBLE1 = "UDF_DOUBLE1";
    /** field for udf_double2 ServiceReq_Net ralation **/
	public static final String UDF_DOUBLE2 = "UDF_DOUBLE2";
	/** field for udf_double3 ServiceReq_Net ralation **/
	public static final String UDF_DOUBLE3 = "UDF_DOUBLE3";
	/** field for udf_double4 ServiceReq_Net ralation **/
	public static final String UDF_DOUBLE4 = "UDF_DOUBLE4";
	/** field for udf_double5 ServiceReq_Net ralation **/
	public static final String UDF_DOUBLE5 = "UDF_DOUBLE5";
	/** field for udf_double6 ServiceReq_Net ralation **/
	public static final String UDF_DOUBLE6 = "UDF_DOUBLE6";
	/** field for udf_double7 ServiceReq_Net ralation **/
    public static final String UDF_DOUBLE7 = "UDF_DOUBLE7";
    /** field for udf_double8 ServiceReq_Net ralation **/
	public static final String UDF_DOUBLE8 = "UDF_DOUBLE8";
   
	/** index for workorderid in ServiceReq_Net relation */
	public static final int WORKORDERID_IDX = 1;
	/** index for long1 in ServiceReq_Net relation */
	public static final int UDF_LONG1_IDX = 2;
	/** index for long2 in ServiceReq_Net relation */
	public static final int UDF_LONG2_IDX = 3;
	/** index for char1 in ServiceReq_Net relation */
	public static final int UDF_CHAR1_IDX = 4;
	/** index for char2 in ServiceReq_Net relation */
	public static final int UDF_CHAR2_IDX = 5;
	/** index for char3 in ServiceReq_Net relation */
	public static final int UDF_CHAR3_IDX = 6;
	/** index for char4 in ServiceReq_Net relation */
	public static final int UDF_CHAR4_IDX = 7;
	/** index for char5 in ServiceReq_Net relation */
	public static final int UDF_CHAR5_IDX = 8;
	/** index for char6 in ServiceReq_Net relation */
	public static final int UDF_CHAR6_IDX = 9;
    /** index for date1 in ServiceReq_Net relation */
    public static final int UDF_DATE1_IDX = 10;
	/** index for date2 in ServiceReq_Net relation */
	public static final int UDF_DATE2_IDX = 11;
	/** index for long3 in ServiceReq_Net relation */
	public static final int UDF_LONG3_IDX = 12;
	/** index for long4 in ServiceReq_Net relation */
	public static final int UDF_LONG4_IDX = 13;
	/** index for long5 in ServiceReq_Net relation */
	public static final int UDF_LONG5_IDX = 14;
	/** index for long6 in ServiceReq_Net relation */
	public static final int UDF_LONG6_IDX = 15;
	/** index for long7 in ServiceReq_Net relation */
	public static final int UDF_LONG7_IDX = 16;
	/** index for long8 in ServiceReq_Net relation */
	public static final int UDF_LONG8_IDX = 17;
	/** index for char7 in ServiceReq_Net relation */
	public static final int UDF_CHAR7_IDX = 18;
	/** index for char8 in ServiceReq_Net relation */
	public static final int UDF_CHAR8_IDX = 19;
	/** index for char9 in ServiceReq_Net relation */
	public static final int UDF_CHAR9_IDX = 20;
	/** index for char10 in ServiceReq_Net relation */
	public static final int UDF_CHAR10_IDX = 21;
	/** index for char11 in ServiceReq_Net relation */
	public static final int UDF_CHAR11_IDX = 22;
	/** index for char12 in ServiceReq_Net relation */
	public static final int UDF_CHAR12_IDX = 23;
    /** index for char13 in ServiceReq_Net relation */
    public static final int UDF_CHAR13_IDX = 24;
	/** index for char14 in ServiceReq_Net relation */
	public static final int UDF_CHAR14_IDX = 25;
	/** index for char15 in ServiceReq_Net relation */
	public static final int UDF_CHAR15_IDX = 26;
	/** index for char16 in ServiceReq_Net relation */
	public static final int UDF_CHAR16_IDX = 27;
	/** index for char17 in ServiceReq_Net relation */
	public static final int UDF_CHAR17_IDX = 28;
	/** index for char18 in ServiceReq_Net relation */
	public static final int UDF_CHAR18_IDX = 29;
    /** index for char19 in ServiceReq_Net relation */
    public static final int UDF_CHAR19_IDX = 30;
	/** index for char20 in ServiceReq_Net relation */
	public static final int UDF_CHAR20_IDX = 31;
	/** index for char21 in ServiceReq_Net relation */
	public static final int UDF_CHAR21_IDX = 32;
	/** index for char22 in ServiceReq_Net relation */
	public static final int UDF_CHAR22_IDX = 33;
	/** index for char23 in ServiceReq_Net relation */
	public static final int UDF_CHAR23_IDX = 34;
	/** index for char24 in ServiceReq_Net relation */
	public static final int UDF_CHAR24_IDX = 35;
    /** index for date3 in ServiceReq_Net relation */
    public static final int UDF_DATE3_IDX = 36;
	/** index for date4 in ServiceReq_Net relation */
	public static final int UDF_DATE4_IDX = 37;
	/** index for date5 in ServiceReq_Net relation */
	public static final int UDF_DATE5_IDX = 38;
	/** index for date6 in ServiceReq_Net relation */
	public static final int UDF_DATE6_IDX = 39;
	/** index for date7 in ServiceReq_Net relation */
	public static final int UDF_DATE7_IDX = 40;
	/** index for date8 in ServiceReq_Net relation */
	public static final int UDF_DATE8_IDX = 41 ;
	/**index for udf_double1 servcie_net relation **/
	public static final int UDF_DOUBLE1_IDX = 42 ;
	/**index for udf_double2 servcie_net relation **/
	public static final int UDF_DOUBLE2_IDX = 43 ;
	/**index for udf_double3 servcie_net relation **/
	public static final int UDF_DOUBLE3_IDX = 44 ;
	/**index for udf_double4 servcie_net relation **/
	public static final int UDF_DOUBLE4_IDX = 45 ;
	/**index for udf_double5 servcie_net relation **/
	public static final int UDF_DOUBLE5_IDX = 46 ;
	/**index for udf_double6 servcie_net relation **/
	public static final int UDF_DOUBLE6_IDX = 47 ;
	/**index for udf_double7 servcie_net relation **/
	public static final int UDF_DOUBLE7_IDX = 48 ;
	/**index for udf_double8 servcie_net relation **/
	public static final int UDF_DOUBLE8_IDX = 49 ;
}
