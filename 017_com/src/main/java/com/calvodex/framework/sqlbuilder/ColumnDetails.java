/*
 * Holds the settings of one column as public mutable fields, all null or false by default except
 * metaInfo and lookup, which start true; only name and alias can be set through the constructor.
 */
package com.calvodex.framework.sqlbuilder;

public class ColumnDetails
{
	public String name = null, jsonname = null, alias = null, inputField = null, dvhpattern = null, type = null, displayname = null, regex = null;
	public Boolean hasSubset = false, dbvalidation = false, isenddate = false;
	public String hide = null, replace = null, replaceWith = null; 
	public boolean isStatic = false;
	public String tempName  = null;
	public boolean metaInfo = true, defaultVal = false;
	public boolean lookup = true;
	public boolean ignoreError = false;
	public String formulaColumn = null;
	
	/**
	 * Joins name and alias with " : ", so an unset field prints as "null".
	 */
	public String toString(){
		return this.name + " : " + this.alias;
	}

	public ColumnDetails(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public ColumnDetails() { }
}
