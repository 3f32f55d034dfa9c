package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A product type's values kept in ComponentType. A failed read is logged and answers null.
 */
public class ComponentTypeDOUtil
{
	private static final Logger LOGGER = Logger.getLogger(ComponentTypeDOUtil.class.getName());

	private static ComponentTypeDOUtil util = null;

	public static ComponentTypeDOUtil getInstance()
	{
		if(util == null) {
			util = new ComponentTypeDOUtil();
		}
		return util;
	}

	protected ComponentTypeDO getComponentTypeDO()
	{
		return ComponentTypeDO.getInstance();
	}

	/**
	 * The ComponentType row of the product type; null when there is none.
	 */
	public Row getRow(Long id)
	{
		if(!CommonUtil.isValidLong(id)) {
			return null;
		}
		try {
			DataObject dataObject = getComponentTypeDO().getDataObject(id);
			return dataObject.containsTable(ComponentTypeDO.TABLE) ? dataObject.getFirstRow(ComponentTypeDO.TABLE) : null;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "The product type " + id + " could not be read", e);
		}
		return null;
	}

	protected Object getValue(Long id, String columnName)
	{
		Row row = getRow(id);
		return row == null ? null : row.get(columnName);
	}

	/**
	 * The product type of that internal name; null when there is none.
	 */
	public Long getIDFromInternalName(String internalName)
	{
		if(!CommonUtil.isValidString(internalName)) {
			return null;
		}
		try {
			DataObject dataObject = DataAccessUtil.getInstance().get(ComponentTypeDO.TABLE, new Criteria(Column.getColumn(ComponentTypeDO.TABLE, "INTERNALNAME"), internalName, QueryConstants.EQUAL));
			if(dataObject.containsTable(ComponentTypeDO.TABLE)) {
				return (Long) dataObject.getFirstRow(ComponentTypeDO.TABLE).get("COMPONENTTYPEID");
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "The product type " + internalName + " could not be read", e);
		}
		return null;
	}

	public String getInternalName(Long id)
	{
		return (String) getValue(id, "INTERNALNAME");
	}

	public Long getAssetCategoryID(Long id)
	{
		return CommonUtil.getLong(getValue(id, "RESOURCECATEGORYID"));
	}

	public Long getAssetTypeID(Long id)
	{
		return CommonUtil.getLong(getValue(id, "RESOURCETYPEID"));
	}

	/**
	 * Whether the product type's products are shared with its parent type.
	 */
	public Boolean getParentProductVisibility(Long id)
	{
		return CommonUtil.getBoolean(getValue(id, "PARENTPRODUCTVISIBILITY"));
	}

	/**
	 * Whether the product type's products are shared with its child types.
	 */
	public Boolean getChildProductVisibility(Long id)
	{
		return CommonUtil.getBoolean(getValue(id, "CHILDPRODUCTVISIBILITY"));
	}

	/**
	 * Whether the product type's products are shared with the other children of its parent.
	 */
	public Boolean getSiblingProductVisibility(Long id)
	{
		return CommonUtil.getBoolean(getValue(id, "SIBLINGPRODUCTVISIBILITY"));
	}
}
