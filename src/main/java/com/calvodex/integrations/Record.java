/*
 * Supplies field values by name; getValue may throw for a field it cannot provide.
 */
package com.calvodex.integrations;

public interface Record 
{
	public String getValue(String field) throws Exception ;
}
