package com.adventnet.helpdesk;

/** This is a class representing the SWO table data.
  *
  * column SW.WorkOrderID.WORKORDERID
  * description SW Request Details
  */

public final class SWORKORDER
{

/** This is a table representing the SW Request details, which is stored at the common place
* <p><pre>
	*<table border="1">
*<TR><TD><B>Column Name</B></TD><TD><B>Description</B></TD></TR>
*<TR><TD>WORKORDERID</TD><TD>Reference to WorkOrderID(workorder.workorderid)</TD></TR>
*<TR><TD>REQUESTERID</TD><TD>Reference to SW Requester Details(SWRequesterDetails.REQUESTERID)</TD></TR>
*<TR><TD>CREATEDTIME</TD><TD>Request created time</TD></TR>
	*<TR><TD>TITLE</TD><TD>Request Title</TD></TR>
	*<TR><TD>DESCRIPTION</TD><TD>Request Description</TD></TR>
	*<TR><TD>MODEID</TD><TD>Reference to Mode(Mode.MODEID)</TD></TR>
	*<TR><TD>TEMPLATEID</TD><TD>Reference to SW Template(SWTemplate.TEMPLATEID)</TD></TR>
*<TR><TD>SITEID</TD><TD>Reference to SiteDetails(SiteDetails.SITEID)</TD></TR>
	*<TR><TD>SERVICEID</TD><TD>Reference to the service</TD></TR>
	*<TR><TD>IS_CATALOG_TEMPLATE</TD><TD>Request belongs to Catalog template</TD></TR>
	*</table>
	*
	*</pre></p>
*/

	public static final String TABLE="SWorkOrder";
/** <p> Reference to workorder.workorderid</p>
  */
		public static final String WORKORDERID="WORKORDERID";
		/**
		 * Column indices start at 1 and run without gaps to 10, in declaration order. A new column
		 * takes 11; inserting one in the middle shifts every later index by one.
		 */
		public static final int WORKORDERID_IDX=1;
/** <p> Reference to SW Requester Details(SWRequesterDetails.REQUESTERID)</p>
  */
		public static final String REQUESTERID="REQUESTERID";
		public static final int REQUESTERID_IDX=2;
        /** <p> Created time</p>
         */
		public static final String CREATEDTIME="CREATEDTIME";
		public static final int CREATEDTIME_IDX=3;
        /** <p> Issue title</p>
         */
		public static final String TITLE="TITLE";
		public static final int TITLE_IDX=4;
        /** <p> Issue description</p>
         */
		public static final String DESCRIPTION="DESCRIPTION";
		public static final int DESCRIPTION_IDX=5;
        /** <p> Reference to Mode(Mode.MODEID)</p>
         */
		public static final String MODEID="MODEID";
		public static final int MODEID_IDX=6;
        /** <p>Reference to Template.TemplateID</p>
         */
		public static final String TEMPLATEID="TEMPLATEID";
		public static final int TEMPLATEID_IDX=7;
        /** <p>Reference to siteDetails(CustomerDetails.SiteID)</p>
         */
		public static final String SITEID="SITEID";
		public static final int SITEID_IDX=8;
        /** <p>Reference to the service</p>
         */
		public static final String SERVICEID="SERVICEID";
		public static final int SERVICEID_IDX=9;
        /** <p>Whether the request belongs to catalog template</p>
         */
		public static final String IS_CATALOG_TEMPLATE="IS_CATALOG_TEMPLATE";
		/**
		 * IS_CATALOG_TEMPLATE is the last column, so its index 10 is also the number of columns in
		 * SWorkOrder.
		 */
		public static final int IS_CATALOG_TEMPLATE_IDX=10;

	/**
	 * The class only holds constants, and the private constructor keeps it from being
	 * instantiated.
	 */
	private SWORKORDER()
	{
	}
}
