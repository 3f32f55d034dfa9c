/*
 * Holds the RequestTemplate_Scripts table name and three columns, TEMPLATEID, PREINVOKE_SCRIPT and
 * POSTINVOKE_SCRIPT, at positions 1 to 3, as static constants.
 */
package com.adventnet.helpdesk;

public final class REQUESTTEMPLATE_SCRIPTS 
{
private REQUESTTEMPLATE_SCRIPTS() 
	{
	}
	public static final String TABLE="RequestTemplate_Scripts";

	public static final String TEMPLATEID="TEMPLATEID";
	public static final int TEMPLATEID_IDX=1;

	public static final String PREINVOKE_SCRIPT="PREINVOKE_SCRIPT";
	public static final int PREINVOKE_SCRIPT_IDX=2;

	public static final String POSTINVOKE_SCRIPT="POSTINVOKE_SCRIPT";
	public static final int POSTINVOKE_SCRIPT_IDX=3;

}
