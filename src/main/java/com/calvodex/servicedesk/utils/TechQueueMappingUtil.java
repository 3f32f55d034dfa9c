package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Which technicians stand in which support groups (Queue_Technician: QUEUEID, TECHNICIANID).
 */
public class TechQueueMappingUtil
{
	private static final Logger LOGGER = Logger.getLogger(TechQueueMappingUtil.class.getName());

	private static TechQueueMappingUtil instance = null;

	public static synchronized TechQueueMappingUtil getInstance()
	{
		if (instance == null)
		{
			instance = new TechQueueMappingUtil();
		}
		return instance;
	}

	/**
	 * The technicians of the support group.
	 */
	public ArrayList<Long> getGroupAssociatedTechs(Long groupId)
	{
		return getColumnValues("QUEUEID", groupId, "TECHNICIANID");
	}

	/**
	 * The support groups the technician stands in.
	 */
	public ArrayList<Long> getGroupsForTechnician(Long technicianId)
	{
		return getColumnValues("TECHNICIANID", technicianId, "QUEUEID");
	}

	/**
	 * The support groups (QueueDefinition) within the user's scope: those the user stands in.
	 */
	public Criteria getSupportGroupRestrictedCriteriaBasedOnScope(Long userId)
	{
		ArrayList<Long> groups = getGroupsForTechnician(userId);
		// no group: a group id no group has
		return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groups.isEmpty() ? null : groups.toArray(new Long[0]), groups.isEmpty() ? 0 : 8);
	}

	private ArrayList<Long> getColumnValues(String keyColumn, Long key, String valueColumn)
	{
		ArrayList<Long> values = new ArrayList<Long>();
		if (key == null)
		{
			return values;
		}
		try
		{
			DataObject mappings = DataAccess.get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", keyColumn), key, QueryConstants.EQUAL));
			Iterator<?> rows = mappings.getRows("Queue_Technician");
			while (rows.hasNext())
			{
				Long value = ((Row) rows.next()).getLong(valueColumn);
				if (value != null && !values.contains(value))
				{
					values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Support group technicians could not be read for " + keyColumn + " " + key, e);
		}
		return values;
	}
}
