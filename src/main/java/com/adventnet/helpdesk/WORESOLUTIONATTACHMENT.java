package com.adventnet.helpdesk;

/** This class represents the Work Order Resolution Attachment table.
  *
  * column WorkOrder.WorkOrderResolution.ATTACHMENTID description Association of ResolutionAttachment to a
WorkOrder,to manage cascade delete
  */
public final class WORESOLUTIONATTACHMENT
{

/**
 * The class holds constants only, and the private constructor keeps it from being instantiated.
 */
private WORESOLUTIONATTACHMENT(){}

	public static final String TABLE="WoResolutionAttachment";
/** This class represents the Work Order Resolution Attachment table.
	*	The primary key for this table is  ATTACHMENTID
	*	<table >
	*	<tr><td>ATTACHMENTID</td><td>Primary Key , Foreign Key to WorkOrderResolution Table(AttachmentID)	</td></tr>
	*	<tr><td>WORKORDERID</td><td>Foreign Key to WorkOrder Table(workOrder.WorkOrderID	</td></tr>
	*	</table>
	*/
		
	public static final String ATTACHMENTID="ATTACHMENTID";
	/**
	 * ATTACHMENTID is both the key and index 1. WORKORDERID at 2 links each attachment row to a
	 * work order.
	 */
	public static final int ATTACHMENTID_IDX=1;

	public static final String WORKORDERID="WORKORDERID";
	public static final int WORKORDERID_IDX=2;


}
