/*
 * Holds one column's SQL-builder configuration as public mutable fields. toString prints only the
 * name and alias. The two-argument constructor sets just those two, leaving the other fields at
 * their declared defaults.
 */
package com.calvodex.framework.sqlbuilder;

import java.io.Serializable;

public class ColumnDetails implements Serializable{

	@Override
	public String toString() {
		return name+" : "+alias;
	}

	public String name = null;
	public String jsonname = null;
	public String alias = null;
	public String inputField = null;
	public boolean isHtmlField = false;
	public boolean isI18NKey = false;
	public String dvhpattern = null;
	public String type = null;
	public String displayname = null;
	public String regex = null;
	public Boolean hasSubset = false;
	public Boolean dbvalidation = false;
	public Boolean isenddate = false;
	public String hide = null;
	public boolean isSkipColumn = false;
	public String replace = null;
	public String replaceWith = null;
	public boolean isStatic = false;
	public String tempName = null;
	/**
	 * metaInfo and lookup start true, unlike the other primitive flags, so a new instance has both
	 * enabled.
	 */
	public boolean metaInfo = true;
	public boolean defaultVal = false;
	public boolean lookup = true;
	public String lookupTable = null;
	public boolean ignoreError = false;
	public String formulaColumn = null;

	public ColumnDetails() {
	}

	public ColumnDetails(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}
}
