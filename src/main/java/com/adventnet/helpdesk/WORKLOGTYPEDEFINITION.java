package com.adventnet.helpdesk;

/** Table for maintaining WorkLog Types.
 * <p>
 *  <table border="1">
 *  <!--<tr><td><b>Type</b></td><td><b>Description</b></td></tr>-->
 *    <tr><td>WORKLOGTYPEID<td><td>Primary key,worklogtypeid<td><tr>
 *    <tr><td>NAME<td><td>Name of WorkLog Type<td><tr>
 *    <tr><td>DESCRIPTION<td><td>Description for WorkLog Type<td><tr>
 *    <tr><td>COLORCODE<td><td>Color Code<td><tr>
 *    <tr><td>ISDELETED<td><td>Status[Integer]<td><tr>
 *  </table>
 * </p>
 */
public final class WORKLOGTYPEDEFINITION
{

private WORKLOGTYPEDEFINITION(){}
	public static final String TABLE="WorkLogTypeDefinition";
	public static final String WORKLOGTYPEID="WORKLOGTYPEID";
	/**
	 * The padded int declarations still run from 1 to 5 with no gaps. A new column takes 6.
	 */
	public static final int    WORKLOGTYPEID_IDX=1;
	public static final String NAME="NAME";
	public static final int    NAME_IDX=2;
	public static final String DESCRIPTION="DESCRIPTION";
	public static final int    DESCRIPTION_IDX=3;
	public static final String COLORCODE="COLORCODE";
	/**
	 * COLORCODE is at 4 here but at 3 in TECHSTATUSDEFINITION. The same column name does not mean
	 * the same position.
	 */
	public static final int    COLORCODE_IDX=4;
	public static final String ISDELETED="ISDELETED";
	public static final int    ISDELETED_IDX=5;
}
