/*
 * Holds name constants for one table: TABLE gives the table name, and each of fourteen columns has
 * a string constant whose value matches its identifier, paired with an _IDX integer numbered 1
 * through 14 in declaration order. Nothing here is computed or changed at runtime; callers read
 * the fields statically.
 */
package com.adventnet.helpdesk;

/** This is a class representing the SWOrkOrderStates table data.
  *
  * column SW.WorkOrderStates.WORKORDERID description Extended Attributes for SW Requests
  */
public final class SWORKORDERSTATES
{
	public static final String TABLE="SWorkOrderStates";
	public static final String WORKORDERID="WORKORDERID";

	/**
	 * Each _IDX value follows its column name and rises by one with no gaps, so a column appended
	 * after EDITORID would take 15.
	 */
	public static final int WORKORDERID_IDX=1;

	public static final String CATEGORYID="CATEGORYID";

	public static final int CATEGORYID_IDX=2;

	public static final String SUBCATEGORYID="SUBCATEGORYID";

	public static final int SUBCATEGORYID_IDX=3;

	public static final String ITEMID="ITEMID";

	public static final int ITEMID_IDX=4;

	public static final String OWNERID="OWNERID";

	public static final int OWNERID_IDX=5;

	public static final String QUEUEID="QUEUEID";

	public static final int QUEUEID_IDX=6;

	public static final String STATUSID="STATUSID";

	public static final int STATUSID_IDX=7;

	public static final String PRIORITYID="PRIORITYID";

	public static final int PRIORITYID_IDX=8;

	public static final String LEVELID="LEVELID";

	public static final int LEVELID_IDX=9;

	public static final String IMPACTID="IMPACTID";

	public static final int IMPACTID_IDX=10;

	public static final String IMPACTDETAILS="IMPACTDETAILS";

	public static final int IMPACTDETAILS_IDX=11;

	public static final String URGENCYID="URGENCYID";

	public static final int URGENCYID_IDX=12;

	public static final String REQUESTTYPEID="REQUESTTYPEID";

	public static final int REQUESTTYPEID_IDX=13;
	
	public static final String EDITORID="EDITORID";

	public static final int EDITORID_IDX=14;

	/**
	 * Private and empty, so no instance can be made outside the class.
	 */
	private SWORKORDERSTATES()
	{
	}
}
