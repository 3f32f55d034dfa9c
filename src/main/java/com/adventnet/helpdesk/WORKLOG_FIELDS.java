package com.adventnet.helpdesk;

/** This is a class representing the Fields table data.The fields is added as a Extensible
  * field to worklog along other custom fields.
  */

public final class WORKLOG_FIELDS
{

/** This class represents the Extensible Info (Fields) respected with each worklog.
	*	The primary key for this table is WORKLOGID
	* <table border="1">
	* <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
	*<tr><td>WORKLOGID</td><td> Primary Key.</td></tr>
	*<tr><td>UDF_LONG1</td><td> Long for UDF1</td></tr>
	*<tr><td>UDF_LONG2</td><td>Long for UDF2</td></tr>
	*<tr><td>UDF_CHAR1</td><td>Char for UDF1</td></tr>
	*<tr><td>UDF_CHAR2</td><td>Char for UDF2</td></tr>
	*<tr><td>UDF_CHAR3</td><td>Char for UDF3</td></tr>
	*<tr><td>UDF_CHAR4</td><td>Char for UDF4</td></tr>
	*<tr><td>UDF_CHAR5</td><td>Char for UDF5</td></tr>
	*<tr><td>UDF_CHAR6</td><td>Char for UDF6</td></tr>
	*<tr><td>UDF_DATE1</td><td>Date for UDF1</td></tr>
	*<tr><td>UDF_DATE2</td><td>Date for UDF2</td></tr>
	*<tr><td>UDF_LONG3</td><td> Long for UDF3</td></tr>
	*<tr><td>UDF_LONG4</td><td>Long for UDF4</td></tr>
	*<tr><td>UDF_LONG5</td><td>Long for UDF5</td></tr>
	*<tr><td>UDF_LONG6</td><td>Long for UDF6</td></tr>
	*<tr><td>UDF_LONG7</td><td>Long for UDF7</td></tr>
	*<tr><td>UDF_LONG8</td><td>Long for UDF8</td></tr>
	*<tr><td>UDF_CHAR7</td><td> Char for UDF7</td></tr>
	*<tr><td>UDF_CHAR8</td><td>Char for UDF8</td></tr>
	*<tr><td>UDF_CHAR9</td><td>Char for UDF9</td></tr>
	*<tr><td>UDF_CHAR10</td><td>Char for UDF10</td></tr>
	*<tr><td>UDF_CHAR11</td><td>Char for UDF11</td></tr>
	*<tr><td>UDF_CHAR12</td><td>Char for UDF12</td></tr>
	*<tr><td>UDF_CHAR13</td><td> Char for UDF13</td></tr>
	*<tr><td>UDF_CHAR14</td><td>Char for UDF14</td></tr>
	*<tr><td>UDF_CHAR15</td><td>Char for UDF15</td></tr>
	*<tr><td>UDF_CHAR16</td><td>Char for UDF16</td></tr>
	*<tr><td>UDF_CHAR17</td><td>Char for UDF17</td></tr>
	*<tr><td>UDF_CHAR18</td><td>Char for UDF18</td></tr>
	*<tr><td>UDF_CHAR19</td><td>Char for UDF19</td></tr>
	*<tr><td>UDF_CHAR20</td><td> Char for UDF20</td></tr>
	*<tr><td>UDF_CHAR21</td><td>Char for UDF21</td></tr>
	*<tr><td>UDF_CHAR22</td><td>Char for UDF22</td></tr>
	*<tr><td>UDF_CHAR23</td><td>Char for UDF23</td></tr>
	*<tr><td>UDF_CHAR24</td><td>Char for UDF24</td></tr>
	*<tr><td>UDF_DATE3</td><td>Date for UDF3</td></tr>
	*<tr><td>UDF_DATE4</td><td>Date for UDF4</td></tr>
	*<tr><td>UDF_DATE5</td><td> Date for UDF5</td></tr>
	*<tr><td>UDF_DATE6</td><td>Date for UDF6</td></tr>
	*<tr><td>UDF_DATE7</td><td>Date for UDF7</td></tr>
	*<tr><td>UDF_DATE8</td><td>Date for UDF8</td></tr>
	*<tr><td>UDF_DOUBLE1</td><td>Double for UDF1</td></tr>
	*<tr><td>UDF_DOUBLE2</td><td>Double for UDF2</td></tr>
	*<tr><td>UDF_DOUBLE3</td><td>Double for UDF3</td></tr>
	*<tr><td>UDF_DOUBLE4</td><td>Double for UDF4</td></tr>
	*<tr><td>UDF_DOUBLE5</td><td>Double for UDF5</td></tr>
	*<tr><td>UDF_DOUBLE6</td><td>Double for UDF6</td></tr>
	*<tr><td>UDF_DOUBLE7</td><td>Double for UDF7</td></tr>
	*<tr><td>UDF_DOUBLE8</td><td>Double for UDF8</td></tr>
	* </table><p>
	*/

	private WORKLOG_FIELDS()
	{
	}
	/**
	 * WORKLOGID is the key at index 1, and the user-defined columns fill 2 through 49.
	 */
	public static final String TABLE="WorkLog_Fields";
	public static final String WORKLOGID="WORKLOGID";
		public static final int WORKLOGID_IDX=1;
		public static final String UDF_LONG1="UDF_LONG1";
		/**
		 * UDF_LONG1 and UDF_LONG2 take 2 and 3. The number in a UDF name counts within its type,
		 * while the index follows declaration order.
		 */
		public static final int UDF_LONG1_IDX=2;
		public static final String UDF_LONG2="UDF_LONG2";
		public static final int UDF_LONG2_IDX=3;
		public static final String UDF_CHAR1="UDF_CHAR1";
		public static final int UDF_CHAR1_IDX=4;
		public static final String UDF_CHAR2="UDF_CHAR2";
		public static final int UDF_CHAR2_IDX=5;
		public static final String UDF_CHAR3="UDF_CHAR3";
		public static final int UDF_CHAR3_IDX=6;
		public static final String UDF_CHAR4="UDF_CHAR4";
		public static final int UDF_CHAR4_IDX=7;
		public static final String UDF_CHAR5="UDF_CHAR5";
		public static final int UDF_CHAR5_IDX=8;
		public static final String UDF_CHAR6="UDF_CHAR6";
		public static final int UDF_CHAR6_IDX=9;
		public static final String UDF_DATE1="UDF_DATE1";
		public static final int UDF_DATE1_IDX=10;
		public static final String UDF_DATE2="UDF_DATE2";
		public static final int UDF_DATE2_IDX=11;
		/**
		 * UDF_LONG3 is 12, not 4, because it follows UDF_DATE2 at 11. So UDF_LONG2 is 3 but
		 * UDF_LONG3 is 12; never compute an index from the number in the name.
		 */
		public static final String UDF_LONG3="UDF_LONG3";
		public static final int UDF_LONG3_IDX=12;
		public static final String UDF_LONG4="UDF_LONG4";
		public static final int UDF_LONG4_IDX=13;
		public static final String UDF_LONG5="UDF_LONG5";
		public static final int UDF_LONG5_IDX=14;
		public static final String UDF_LONG6="UDF_LONG6";
		public static final int UDF_LONG6_IDX=15;
		public static final String UDF_LONG7="UDF_LONG7";
		public static final int UDF_LONG7_IDX=16;
		public static final String UDF_LONG8="UDF_LONG8";
		public static final int UDF_LONG8_IDX=17;
		/**
		 * The char series resumes here at 18, right after UDF_LONG8 at 17. UDF_CHAR6 sits at 9, so
		 * the two char runs are not contiguous.
		 */
		public static final String UDF_CHAR7="UDF_CHAR7";
		public static final int UDF_CHAR7_IDX=18;
		public static final String UDF_CHAR8="UDF_CHAR8";
		public static final int UDF_CHAR8_IDX=19;
		public static final String UDF_CHAR9="UDF_CHAR9";
		public static final int UDF_CHAR9_IDX=20;
		public static final String UDF_CHAR10="UDF_CHAR10";
		public static final int UDF_CHAR10_IDX=21;
		public static final String UDF_CHAR11="UDF_CHAR11";
		public static final int UDF_CHAR11_IDX=22;
		public static final String UDF_CHAR12="UDF_CHAR12";
		public static final int UDF_CHAR12_IDX=23;
		public static final String UDF_CHAR13="UDF_CHAR13";
		public static final int UDF_CHAR13_IDX=24;
		public static final String UDF_CHAR14="UDF_CHAR14";
		public static final int UDF_CHAR14_IDX=25;
		public static final String UDF_CHAR15="UDF_CHAR15";
		public static final int UDF_CHAR15_IDX=26;
		public static final String UDF_CHAR16="UDF_CHAR16";
		public static final int UDF_CHAR16_IDX=27;
		public static final String UDF_CHAR17="UDF_CHAR17";
		public static final int UDF_CHAR17_IDX=28;
		public static final String UDF_CHAR18="UDF_CHAR18";
		public static final int UDF_CHAR18_IDX=29;
		public static final String UDF_CHAR19="UDF_CHAR19";
		public static final int UDF_CHAR19_IDX=30;
		public static final String UDF_CHAR20="UDF_CHAR20";
		public static final int UDF_CHAR20_IDX=31;
		public static final String UDF_CHAR21="UDF_CHAR21";
		public static final int UDF_CHAR21_IDX=32;
		public static final String UDF_CHAR22="UDF_CHAR22";
		public static final int UDF_CHAR22_IDX=33;
		public static final String UDF_CHAR23="UDF_CHAR23";
		public static final int UDF_CHAR23_IDX=34;
		public static final String UDF_CHAR24="UDF_CHAR24";
		public static final int UDF_CHAR24_IDX=35;
		/**
		 * UDF_DATE3 at 36 follows UDF_CHAR24 at 35, while UDF_DATE1 and UDF_DATE2 sit back at 10
		 * and 11.
		 */
		public static final String UDF_DATE3="UDF_DATE3";
		public static final int UDF_DATE3_IDX=36;
		public static final String UDF_DATE4="UDF_DATE4";
		public static final int UDF_DATE4_IDX=37;
		public static final String UDF_DATE5="UDF_DATE5";
		public static final int UDF_DATE5_IDX=38;
		public static final String UDF_DATE6="UDF_DATE6";
		public static final int UDF_DATE6_IDX=39;
		public static final String UDF_DATE7="UDF_DATE7";
		public static final int UDF_DATE7_IDX=40;
		public static final String UDF_DATE8="UDF_DATE8";
		public static final int UDF_DATE8_IDX=41;
		/**
		 * The double columns are the only type declared in one run, at 42 to 49.
		 */
		public static final String UDF_DOUBLE1="UDF_DOUBLE1";
		public static final int UDF_DOUBLE1_IDX=42;
		public static final String UDF_DOUBLE2="UDF_DOUBLE2";
		public static final int UDF_DOUBLE2_IDX=43;
		public static final String UDF_DOUBLE3="UDF_DOUBLE3";
		public static final int UDF_DOUBLE3_IDX=44;
		public static final String UDF_DOUBLE4="UDF_DOUBLE4";
		public static final int UDF_DOUBLE4_IDX=45;
		public static final String UDF_DOUBLE5="UDF_DOUBLE5";
		public static final int UDF_DOUBLE5_IDX=46;
		public static final String UDF_DOUBLE6="UDF_DOUBLE6";
		public static final int UDF_DOUBLE6_IDX=47;
		public static final String UDF_DOUBLE7="UDF_DOUBLE7";
		public static final int UDF_DOUBLE7_IDX=48;
		public static final String UDF_DOUBLE8="UDF_DOUBLE8";
		/**
		 * The last index is 49: 1 key plus 8 long, 24 char, 8 date and 8 double columns. A new
		 * field continues at 50, or every later index shifts.
		 */
		public static final int UDF_DOUBLE8_IDX=49;
}
