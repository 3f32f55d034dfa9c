package com.calvodex.servicedesk.additionalfields;

import java.util.ArrayList;

/**
 * Where an additional field's column stands: its table (WorkOrder_Fields, a service's table...),
 * the tables that keep the same column beside it (the archive and the scheduled copies), and the
 * list views that show it.
 */
public class AdditionalFieldTableDetails
{
	private String tableNameForUDF;
	private ArrayList relatedTableNames = new ArrayList();
	private ArrayList listViewNames = new ArrayList();

	public String getTableNameForUDF()
	{
		return tableNameForUDF;
	}

	public void setTableNameForUDF(String tableNameForUDF)
	{
		this.tableNameForUDF = tableNameForUDF;
	}

	public ArrayList getRelatedTableNames()
	{
		return relatedTableNames;
	}

	public void setRelatedTableNames(ArrayList relatedTableNames)
	{
		this.relatedTableNames = relatedTableNames == null ? new ArrayList() : relatedTableNames;
	}

	public ArrayList getListViewNames()
	{
		return listViewNames;
	}

	public void setListViewNames(ArrayList listViewNames)
	{
		this.listViewNames = listViewNames == null ? new ArrayList() : listViewNames;
	}
}
