package com.adventnet.helpdesk;

/** This is a class representing the Workorderdetails table data.
  */
public final class WORKORDER
{

/** This table contains the Workorderdetails table data
	* <table border="1">
	* <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
	*	<tr><td>workorderid</td><td>Primary Key</td></tr>
	*	<tr><td>requesterid</td><td>Reference to requesterid</td></tr>

	*	<tr><td>oboid</td><td>Reference to .oboid </td></tr>
	*	<tr><td>createdbyid</td><td>Reference to .createdbyid</td></tr>
	*	<tr><td>createdtime</td><td>request createdtime</td></tr>
	*	<tr><td>respondedtime</td><td>request respondedtime</td></tr>
	*	<tr><td>duebytime</td><td> request duebytime  </td></tr>
	*	<tr><td>completedtime</td><td> request completedtime</td></tr>
	*	<tr><td>timespentonreq</td><td> timespentonreq </td></tr>
	*	<tr><td>title</td><td>Reference to title</td></tr>
	*	<tr><td>Description</td><td>Reference to description.</td></tr>
	*	<tr><td>Modeid</td><td>Reference to modeid</td></tr>
	*	<tr><td>slaid</td><td>Reference to slaid</td></tr>
	*	<tr><td>ciid</td><td>Reference to ciid</td></tr>
	*	<tr><td>siteid</td><td>Reference to siteid</td></tr>
	*	<tr><td>autoclosetime</td><td>Reference to autoclosetime</td></tr>
	*	<tr><td>closedbydenial</td><td>Reference to closedbydenial</td></tr>
	*	<tr><td>closeauthkey</td><td>Reference to closeauthkey</td></tr>
	*	<tr><td>isparent</td><td> Integer Value  0 for not parent and 1  for parent and 2 for child</td></tr>
	*	<tr><td>TEMPLATEID</td><td> Reference Template.TemplateID  </td></tr>
	*	<tr><td>IS_CATALOG_TEMPLATE</td><td> Whether template belongs to catalog  </td></tr>
	*	<tr><td>SERVICEID</td><td> Reference to Templates.ServiceID</td></tr>
	* </table><p>
	*/

	public static final String TABLE="WorkOrder";
/** <p> Primary key</p>  */
		public static final String WORKORDERID="WORKORDERID";
		/**
		 * Indices run from 1 to 33 in declaration order, with no gaps.
		 */
		public static final int WORKORDERID_IDX=1;
/** <p> Reference to requesterid</p> */
		public static final String REQUESTERID="REQUESTERID";
		public static final int REQUESTERID_IDX=2;
/** <p> Reference to oboid</p>  */
		public static final String OBOID="OBOID";
		public static final int OBOID_IDX=3;
/** <p> Reference to createdbyid</p>  */
		public static final String CREATEDBYID="CREATEDBYID";
		public static final int CREATEDBYID_IDX=4;
/** <p> request createdtime</p>  */
		public static final String CREATEDTIME="CREATEDTIME";
		public static final int CREATEDTIME_IDX=5;
/** <p> request respondedtime</p>  */
		public static final String RESPONDEDTIME="RESPONDEDTIME";
		public static final int RESPONDEDTIME_IDX=6;
/** <p> request duebytime</p>  */
		public static final String DUEBYTIME="DUEBYTIME";
		public static final int DUEBYTIME_IDX=7;
/** <p> request completedtime</p>  */
		public static final String COMPLETEDTIME="COMPLETEDTIME";
		public static final int COMPLETEDTIME_IDX=8;
/** <p> timespent on request</p>  */
		public static final String TIMESPENTONREQ="TIMESPENTONREQ";
		public static final int TIMESPENTONREQ_IDX=9;
/** <p> Reference to title</p>  */
		public static final String TITLE="TITLE";
		public static final int TITLE_IDX=10;
/** <p> Reference to description.</p>  */
		public static final String DESCRIPTION="DESCRIPTION";
		public static final int DESCRIPTION_IDX=11;
/** <p> Reference to modeid</p>   */
		public static final String MODEID="MODEID";
		public static final int MODEID_IDX=12;
/** <p> Reference to slaid</p>   */
		public static final String SLAID="SLAID";
		public static final int SLAID_IDX=13;
/** <p> Reference to ciid</p>   */
		public static final String CIID="CIID";
		public static final int CIID_IDX=14;
/** <p> refrence to Department </p>   */
		public static final String DEPTID="DEPTID";
		/**
		 * DEPTID at 15 sits between CIID and SITEID. As a result, SITEID is 16 here but 8 in
		 * SWORKORDER.
		 */
		public static final int DEPTID_IDX=15;
/** <p> Reference to siteid if the request belongs to particular site</p>   */
		public static final String SITEID="SITEID";
		public static final int SITEID_IDX=16;
/** <p> Reference to autoclosetime</p>   */
		public static final String AUTOCLOSETIME="AUTOCLOSETIME";
		public static final int AUTOCLOSETIME_IDX=17;
/** <p> Reference to closedbydenial</p>   */
		public static final String CLOSEDBYDENIAL="CLOSEDBYDENIAL";
		public static final int CLOSEDBYDENIAL_IDX=18;
/** <p> Reference to closeauthkey</p>   */
		public static final String CLOSEAUTHKEY="CLOSEAUTHKEY";
		public static final int CLOSEAUTHKEY_IDX=19;
/** <p> Integer Value  0 for not parent and 1  for parent and 2 for child</p>   */
		public static final String ISPARENT="ISPARENT";
		public static final int ISPARENT_IDX=20;
		
/** <p> Reference Template.TemplateID</p>   */
		public static final String TEMPLATEID="TEMPLATEID";
		public static final int TEMPLATEID_IDX=21;
		
/** <p> Reference to Service ID</p>   */
		public static final String SERVICEID="SERVICEID";
		public static final int SERVICEID_IDX=22;

/** <p> Whether Request belongs to catalog template</p>   */
		public static final String IS_CATALOG_TEMPLATE="IS_CATALOG_TEMPLATE";
		/**
		 * IS_CATALOG_TEMPLATE is 23 here and 10 in SWORKORDER, so always use the index from the
		 * class that matches the table.
		 */
		public static final int IS_CATALOG_TEMPLATE_IDX=23;
	/**
	 * FR_DUETIME through ISSHARED take 24 to 33 and follow the columns listed in the class
	 * comment. New columns continue from 34.
	 */
	public static final String FR_DUETIME="FR_DUETIME";

		public static final int FR_DUETIME_IDX=24;
	public static final String HASCHANGE="HASCHANGE";
	public static final int HASCHANGE_IDX=25;
	public static final String HASCAUSEDBYCHANGE="HASCAUSEDBYCHANGE";
	public static final int HASCAUSEDBYCHANGE_IDX=26;
	public static final String HASPROBLEM="HASPROBLEM";
	public static final int HASPROBLEM_IDX=27;
	public static final String HASDEPENDENCY="HASDEPENDENCY";
	public static final int HASDEPENDENCY_IDX=28;
	public static final String SURVEYSTATUS="SURVEYSTATUS";
	public static final int SURVEYSTATUS_IDX=29;
	public static final String HASDRAFT="HASDRAFT";
	public static final int HASDRAFT_IDX=30;
	public static final String RESOLVEDTIME="RESOLVEDTIME";
	public static final int RESOLVEDTIME_IDX=31;
	public static final String HASPROJECT="HASPROJECT";
	public static final int HASPROJECT_IDX=32;
	public static final String ISSHARED="ISSHARED";
	/**
	 * ISSHARED is last at 33, which is the column count for WorkOrder.
	 */
	public static final int ISSHARED_IDX=33;

	/**
	 * The class holds constants only and is never instantiated.
	 */
	private WORKORDER()
	{
	}
}
