package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.AssetCategoryBean;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The asset categories (IT, Non-IT) as the API gives them (an id and a name), answered from ResourceCategory.
 */
public class AssetCategoryAPI
{
	private static final Logger LOGGER = Logger.getLogger(AssetCategoryAPI.class.getName());

	private static AssetCategoryAPI api = null;

	public static AssetCategoryAPI getInstance()
	{
		if(api == null) {
			api = new AssetCategoryAPI();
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
			DataObject dataObject = DataAccessUtil.getInstance().get("ResourceCategory", new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), name, QueryConstants.EQUAL));
			if(dataObject.containsTable("ResourceCategory")) {
				return (Long) dataObject.getFirstRow("ResourceCategory").get("RESOURCECATEGORYID");
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "ResourceCategory " + name + " could not be read", e);
		}
		return null;
	}

	/**
	 * Its id and name; null when there is none.
	 */
	public AssetCategoryBean getBeanObject(Long id) throws Exception
	{
		if(!CommonUtil.isValidLong(id)) {
			return null;
		}
		DataObject dataObject = DataAccessUtil.getInstance().get("ResourceCategory", new Criteria(Column.getColumn("ResourceCategory", "RESOURCECATEGORYID"), id, QueryConstants.EQUAL));
		if(!dataObject.containsTable("ResourceCategory")) {
			return null;
		}
		Row row = dataObject.getFirstRow("ResourceCategory");
		AssetCategoryBean beanObject = new AssetCategoryBean();
		beanObject.put("id", String.valueOf(id));
		beanObject.put("name", row.get("CATEGORY"));
		return beanObject;
	}
}
