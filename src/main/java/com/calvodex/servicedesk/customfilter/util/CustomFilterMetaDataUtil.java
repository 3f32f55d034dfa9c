package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The fields a module's custom filters may test beyond its own (its additional fields), kept in
 * CustomFilterMetaData: by module and API name (udf_fields.udf_sline_5), with the name shown, the
 * column (Table:COLUMN), the entity its values refer to and its data type (text, long, double,
 * date, select).
 */
public class CustomFilterMetaDataUtil
{
	private static final Logger LOGGER = Logger.getLogger(CustomFilterMetaDataUtil.class.getName());
	private static CustomFilterMetaDataUtil instance;

	public static synchronized CustomFilterMetaDataUtil getInstance()
	{
		if (instance == null)
		{
			instance = new CustomFilterMetaDataUtil();
		}
		return instance;
	}

	private Criteria entryCriteria(String module, String apiFieldName)
	{
		return new Criteria(Column.getColumn("CustomFilterMetaData", "MODULE"), module, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CustomFilterMetaData", "API_FIELD_NAME"), apiFieldName, QueryConstants.EQUAL));
	}

	public boolean addNewCustomMetaDataEntry(String module, String apiFieldName, String displayName, String columnRef, String referEntity, String dataType)
	{
		try
		{
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("CustomFilterMetaData");
			row.set("MODULE", module);
			row.set("API_FIELD_NAME", apiFieldName);
			row.set("DISPLAY_NAME", displayName);
			row.set("COLUMN_REF", columnRef);
			row.set("REFER_ENTITY", referEntity);
			row.set("DATA_TYPE", dataType);
			dobj.addRow(row);
			DataAccessUtil.getInstance().add(dobj);
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Filter field " + apiFieldName + " of " + module + " not added", ex);
			return false;
		}
	}

	public boolean updateCustomMetaDataEntry(String module, String apiFieldName, String displayName)
	{
		try
		{
			DataObject dobj = DataAccessUtil.getInstance().get("CustomFilterMetaData", entryCriteria(module, apiFieldName));
			if (dobj.containsTable("CustomFilterMetaData"))
			{
				dobj.set("CustomFilterMetaData", "DISPLAY_NAME", displayName);
				DataAccessUtil.getInstance().update(dobj);
			}
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Filter field " + apiFieldName + " of " + module + " not updated", ex);
			return false;
		}
	}

	public boolean deleteCustomMetaDataEntry(String module, String apiFieldName)
	{
		try
		{
			DeleteQueryImpl delete = new DeleteQueryImpl("CustomFilterMetaData");
			delete.setCriteria(entryCriteria(module, apiFieldName));
			DataAccessUtil.getInstance().delete(delete);
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Filter field " + apiFieldName + " of " + module + " not deleted", ex);
			return false;
		}
	}
}
