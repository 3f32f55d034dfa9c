/*
 * Holds the RequestTemplateTask table name and two columns, REQTEMPLATEID at position 1 and
 * TEMPLATEID at 2.
 */
package com.adventnet.helpdesk;

public final class REQUESTTEMPLATETASK 
{
private REQUESTTEMPLATETASK() 
	{
	}
	public static final String TABLE="RequestTemplateTask";

	public static final String REQTEMPLATEID="REQTEMPLATEID";
	public static final int REQTEMPLATEID_IDX=1;

	public static final String TEMPLATEID="TEMPLATEID";
	public static final int TEMPLATEID_IDX=2;

}
