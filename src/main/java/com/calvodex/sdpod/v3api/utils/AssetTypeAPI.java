package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.AssetTypeBean;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The asset types (Asset, Component, Consumable) as the API gives them (an id and a name), answered from ResourceType.
 */
public class AssetTypeAPI
{
	private static final Logger LOGGER = Logger.getLogger(AssetTypeAPI.class.getName());

	private static AssetTypeAPI api = null;

	public static AssetTypeAPI getInstance()
	{
		if(api == null) {
			api = new AssetTypeAPI();
		}
		return api;
	}

	/**
	 * The id of that name; null when there is none or it can't be read.
	 */
	public Long getID(String name)
	{
		if(!CommonUtil.isValidString(name)) {
			return null;
		}
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "TYPE"), name, QueryConstants.EQUAL));
			if(dataObject.containsTable("ResourceType")) {
				return (Long) dataObject.getFirstRow("ResourceType").get("RESOURCETYPEID");
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "ResourceType " + name + " could not be read", e);
		}
		return null;
	}

	/**
	 * Its id and name; null when there is none.
	 */
	public AssetTypeBean getBeanObject(Long id) throws Exception
	{
		if(!CommonUtil.isValidLong(id)) {
			return null;
		}
		DataObject dataObject = DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), id, QueryConstants.EQUAL));
		if(!dataObject.containsTable("ResourceType")) {
			return null;
		}
		Row row = dataObject.getFirstRow("ResourceType");
		AssetTypeBean beanObject = new AssetTypeBean();
		beanObject.put("id", String.valueOf(id));
		beanObject.put("name", row.get("TYPE"));
		return beanObject;
	}
}
