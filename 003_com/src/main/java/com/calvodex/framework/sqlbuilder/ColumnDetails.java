/*
 * Mutable holder for one column's settings, with public fields set directly by callers; strings
 * start null and flags false. toString renders "name : alias", e.g. "EMAIL : e".
 */
package com.calvodex.framework.sqlbuilder;

public class ColumnDetails {
	public String name = null;
	public String jsonname = null;
	public String alias = null;
	public String inputField = null;
	public String dvhpattern = null;
	public String type = null;
	public String displayname = null;
	public String regex = null;
	public Boolean hasSubset = false;
	public Boolean dbvalidation = false;
	public Boolean isenddate = false;
	public String hide = null;
	public String replace = null;
	public String replaceWith = null;
	public boolean isStatic = false;
	public String tempName = null;

	@Override
	public String toString() {
		return name + " : " + alias;
	}

	public ColumnDetails() {
		// default constructor
	}

	/**
	 * Sets only name and alias; every other field keeps its default.
	 */
	public ColumnDetails(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}
}
