/*
 * Groups one module's configuration: string-keyed table and subset maps, permissions, base table,
 * primary-key column and a FrameworkNotification callback, all starting null.
 */
package com.calvodex.framework.sqlbuilder;

import java.io.Serializable;
import java.util.Map;

public class ModuleDetails implements Serializable{

	public Map<String, TableDetails> tableDetails = null;
	public Map<String, String> permissions = null;
	public Map<String, TableDetails> subsets = null;
	public String name = null;
	public String fileName = null;
	public String baseTable = null;
	public String jsonname = null;
	public FrameworkNotification notifyObj = null;
	public ColumnDetails pkcolumnObj = null;
}
