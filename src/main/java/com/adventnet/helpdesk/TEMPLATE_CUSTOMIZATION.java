/*
 * Names the Template_Customization table and its two columns as string constants, with each
 * column's position numbered from 1.
 */
package com.adventnet.helpdesk;

public final class TEMPLATE_CUSTOMIZATION
{
private TEMPLATE_CUSTOMIZATION()
{
}
public static final String TABLE="Template_Customization";
public static final String TEMPLATEID="TEMPLATEID";
public static final int TEMPLATEID_IDX=1;
public static final String CUSTOM_JSON="CUSTOM_JSON";
public static final int CUSTOM_JSON_IDX=2;
}
