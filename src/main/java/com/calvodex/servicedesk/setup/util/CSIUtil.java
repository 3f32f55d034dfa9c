/*
 * Reads, checks and adds the category, subcategory and item hierarchy. The details methods query
 * CategoryDefinition, SubCategoryDefinition and ItemDefinition and return ordered maps holding
 * OPERATIONSTATUS, MESSAGE and one entry per row keyed by its id. The API validators resolve an
 * id-or-name JSON against WorkOrderUtil's nested CSI model, and validateCSI chains them so a
 * subcategory is checked under the resolved category and an item under both. getCSI builds and
 * caches a JSON tree of live rows, and addCSI adds missing names and then returns that tree.
 * Protected hooks let the instance chosen in getInstance change getCSI's query, cache key, tables
 * and category objects.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSIUtil {

	/**
	 * The one shared instance; it is written only inside the synchronized getInstance, so
	 * concurrent first calls cannot create two.
	 */
	private static CSIUtil csiUtil = null;
	private static final Logger LOGGER = Logger.getLogger(CSIUtil.class.getName());

	// Singleton: instances are obtained through getInstance()
	protected CSIUtil() {
	}

	/**
	 * Creates the instance lazily under the class lock and returns the same object on every later
	 * call. If the edition's loader throws, including a ClassCastException from the cast, the
	 * error is logged at SEVERE and the base class is used. The decision is made once: a later
	 * call never retries the edition's class.
	 */
	public synchronized static CSIUtil getInstance() {
		if (csiUtil == null) {
			// The edition's own class where it names one (CSI_UTIL), else this one.
			try {
				csiUtil = (CSIUtil) ServiceDeskUtil.getUtilClassInstance("CSI_UTIL", null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "The CSI util class of the edition could not be loaded", e);
			}
			if (csiUtil == null) {
				csiUtil = new CSIUtil();
			}
		}
		return csiUtil;
	}

	/**
	 * Cloning is refused so the singleton cannot be copied, even by a subclass that declares
	 * Cloneable.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Fetches the CategoryDefinition rows whose CATEGORYID equals the id, with all their columns;
	 * an empty DataObject means no such category, which callers test with isEmpty.
	 */
	private DataObject getCategoryDO(Long categoryID) throws Exception {

		LOGGER.entering(this.getClass().getName(), "getCategoryDO", categoryID);
		Criteria criteria = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categoryID, QueryConstants.EQUAL);
		DataObject categoryDO = DataAccessUtil.getInstance().get("CategoryDefinition", criteria);
		LOGGER.exiting(this.getClass().getName(), "getCategoryDO", categoryDO);
		return categoryDO;
	}

	/**
	 * Every category, deleted ones included, with only the id, name and ISDELETED columns, sorted
	 * by name ascending; with no description column loaded, the list view carries no DESCRIPTION.
	 */
	private DataObject getAllCategoryDO() throws Exception {

		LOGGER.entering(this.getClass().getName(), "getAllCategoryDO");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
		sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
		sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
		sql.addSelectColumn(Column.getColumn("CategoryDefinition", "ISDELETED"));
		sql.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
		DataObject categoryDO = DataAccessUtil.getInstance().get(sql);
		LOGGER.exiting(this.getClass().getName(), "getAllCategoryDO", categoryDO);

		return categoryDO;

	}

	/**
	 * Returns null for a null id without querying. Otherwise the map holds OPERATIONSTATUS and
	 * MESSAGE first, then, on success, one entry whose key is the row's CATEGORYID (a Long, beside
	 * the two String keys) and whose value holds ID, NAME, ISDELETED and DESCRIPTION. An unknown
	 * id gives Failure rather than an exception.
	 */
	public LinkedHashMap getCategoryDetails(Long categoryID) throws SDPAPIException, Exception {

		LinkedHashMap hashOutput = null;

		if (categoryID != null) {
			hashOutput = new LinkedHashMap();

			DataObject categoryDO = getCategoryDO(categoryID);

			if (categoryDO.isEmpty()) {
				LOGGER.log(Level.INFO, "No entry is available for the CategoryID: {0}", categoryID);
				hashOutput.put("OPERATIONSTATUS", "Failure");
				hashOutput.put("MESSAGE", "No detail is available for CategoryID: " + categoryID);
			} else {
				hashOutput.put("OPERATIONSTATUS", "Success");
				hashOutput.put("MESSAGE", "Details fetched successfully for CategoryID: " + categoryID);

				if (categoryDO.containsTable("CategoryDefinition")) {

					LinkedHashMap hashRow = new LinkedHashMap();

					// getRow gives the first CategoryDefinition row, and the query matched only
					// rows with this CATEGORYID.
					Row categoryRow = (Row) categoryDO.getRow("CategoryDefinition");

					hashRow.put("ID", categoryRow.get("CATEGORYID"));
					hashRow.put("NAME", categoryRow.get("CATEGORYNAME"));
					hashRow.put("ISDELETED", categoryRow.get("ISDELETED"));
					hashRow.put("DESCRIPTION", categoryRow.get("CATEGORYDESCRIPTION"));

					hashOutput.put(categoryRow.get("CATEGORYID"), hashRow);
				}

			}
		}

		LOGGER.log(Level.FINE, "Details of the CategoryID:{0} is as follows {1}", new Object[]{categoryID, hashOutput});
		return hashOutput;
	}

	/**
	 * Lists every category, deleted ones too, in name order. Unlike the single-id form, an empty
	 * table is still Success, with a message saying nothing is available. Each row goes in under
	 * its CATEGORYID after the two status keys, so iteration yields status, message, then the
	 * categories alphabetically.
	 */
	public LinkedHashMap getCategoryDetails() throws Exception {

		LOGGER.entering(this.getClass().getName(), "getCategoryDetails");

		LinkedHashMap hashOutput = new LinkedHashMap();
		DataObject categoryDO = getAllCategoryDO();

		if (categoryDO.isEmpty()) {

			hashOutput.put("OPERATIONSTATUS", "Success");
			hashOutput.put("MESSAGE", "No detail is available for Category.");
		} else {
			hashOutput.put("OPERATIONSTATUS", "Success");
			hashOutput.put("MESSAGE", "Category details fetched successfully");

			Iterator<Row> itr = categoryDO.getRows("CategoryDefinition");

			while (itr.hasNext()) {

				LinkedHashMap hashRow = new LinkedHashMap();

				Row row = itr.next();

				hashRow.put("ID", row.get("CATEGORYID"));
				hashRow.put("NAME", row.get("CATEGORYNAME"));
				hashRow.put("ISDELETED", row.get("ISDELETED"));
				hashOutput.put(row.get("CATEGORYID"), hashRow);
			}
		}

		LOGGER.exiting(this.getClass().getName(), "getCategoryDetails", hashOutput);

		LOGGER.log(Level.INFO, "Category detail is as follows: {0}", hashOutput);
		return hashOutput;

	}

//-------------------------SubCategory-------------------------------------------------------------	
	private DataObject getSubCategoryDO(Long subCategoryID) throws Exception {

		// Loads the SubCategoryDefinition rows with this SUBCATEGORYID, all columns; the result is
		// empty when the id is unknown, and getItemDetailsForSubCategory uses that to report an
		// invalid subcategory.
		LOGGER.entering(this.getClass().getName(), "getSubCategoryDO", subCategoryID);

		Criteria criteria = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryID, QueryConstants.EQUAL);

		DataObject subCategoryDO = DataAccessUtil.getInstance().get("SubCategoryDefinition", criteria);

		LOGGER.exiting(this.getClass().getName(), "getSubCategoryDO", subCategoryDO);

		return subCategoryDO;
	}

	/**
	 * Subcategories under one category, deleted ones included, with id, name and ISDELETED only,
	 * in name order. getCSI calls it once per live category and drops the deleted rows itself.
	 */
	private DataObject getAllSubCategoryDO(Long categoryID) throws Exception {

		LOGGER.entering(this.getClass().getName(), "getAllSubCategoryDO");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
		sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryID, QueryConstants.EQUAL));

		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
		sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "ISDELETED"));
		sql.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), true));

		DataObject subCategoryDO = DataAccessUtil.getInstance().get(sql);
		LOGGER.exiting(this.getClass().getName(), "getAllSubCategoryDO", subCategoryDO);

		return subCategoryDO;
	}

	/**
	 * Same contract as the single-id getCategoryDetails: a null id gives null, an unknown id gives
	 * Failure, and on success one entry keyed by SUBCATEGORYID holds ID, NAME, ISDELETED and
	 * DESCRIPTION. The parent category is not included.
	 */
	public LinkedHashMap getSubCategoryDetails(Long subCategoryID) throws SDPAPIException, Exception {

		LinkedHashMap hashOutput = null;

		if (subCategoryID != null) {
			hashOutput = new LinkedHashMap();

			DataObject subCategoryDO = getSubCategoryDO(subCategoryID);

			if (subCategoryDO.isEmpty()) {
				LOGGER.log(Level.INFO, "No entry is available for the SubCategoryID: {0}", subCategoryID);
				hashOutput.put("OPERATIONSTATUS", "Failure");
				hashOutput.put("MESSAGE", "No detail is available for SubCategoryID: " + subCategoryID);
			} else {
				hashOutput.put("OPERATIONSTATUS", "Success");
				hashOutput.put("MESSAGE", "Details fetched successfully for SubCategoryID: " + subCategoryID);

				if (subCategoryDO.containsTable("SubCategoryDefinition")) {

					LinkedHashMap hashRow = new LinkedHashMap();
					Row subCategoryRow = (Row) subCategoryDO.getRow("SubCategoryDefinition");

					hashRow.put("ID", subCategoryRow.get("SUBCATEGORYID"));
					hashRow.put("NAME", subCategoryRow.get("NAME"));
					hashRow.put("ISDELETED", subCategoryRow.get("ISDELETED"));
					hashRow.put("DESCRIPTION", subCategoryRow.get("DESCRIPTION"));

					hashOutput.put(subCategoryRow.get("SUBCATEGORYID"), hashRow);
				}

			}
		}

		LOGGER.log(Level.FINE, "Details of the SubCategoryID:{0} is as follows {1}", new Object[]{subCategoryID, hashOutput});
		return hashOutput;
	}

	/**
	 * Both queries run before either is checked, and the category's existence wins: an unknown
	 * categoryID gives Failure even when subcategory rows carry that CATEGORYID. A known category
	 * with no subcategories gives Success with no row entries. For a category holding
	 * subcategories named Network and Mail, the keys come out as OPERATIONSTATUS, MESSAGE, then
	 * Mail's id, then Network's id.
	 */
	public LinkedHashMap getSubCategoryDetailsForCategory(Long categoryID) throws Exception {

		LOGGER.entering(this.getClass().getName(), "getSubCategoryDetails");
		DataObject categoryDO = getCategoryDO(categoryID);
		LinkedHashMap hashOutput = new LinkedHashMap();
		DataObject subCategoryDO = getAllSubCategoryDO(categoryID);

		if (categoryDO.isEmpty()) {
			hashOutput.put("OPERATIONSTATUS", "Failure");
			hashOutput.put("MESSAGE", "Invalid categoryID");

		} else if (subCategoryDO.isEmpty()) {

			hashOutput.put("OPERATIONSTATUS", "Success");
			hashOutput.put("MESSAGE", "No detail is available for SubCategory.");
		} else {

			hashOutput.put("OPERATIONSTATUS", "Success");
			hashOutput.put("MESSAGE", "SubCategory details fetched successfully");

			Iterator<Row> itr = subCategoryDO.getRows("SubCategoryDefinition");

			while (itr.hasNext()) {

				LinkedHashMap hashRow = new LinkedHashMap();
				Row row = itr.next();

				hashRow.put("ID", row.get("SUBCATEGORYID"));
				hashRow.put("NAME", row.get("NAME"));
				hashRow.put("ISDELETED", row.get("ISDELETED"));
				hashOutput.put(row.get("SUBCATEGORYID"), hashRow);
			}

		}

		LOGGER.exiting(this.getClass().getName(), "getSubCategoryDetails", hashOutput);
		LOGGER.log(Level.INFO, "SubCategory detail is as follows: {0}", hashOutput);

		return hashOutput;
	}
	
//-------------------------Item-------------------------------------------------------------	

    private DataObject getItemDO(Long itemID) throws Exception {

        // Loads the ItemDefinition rows with this ITEMID, all columns; empty when the id is
        // unknown.
        LOGGER.entering(this.getClass().getName(), "getItemDO", itemID);

        Criteria criteria = new Criteria(Column.getColumn("ItemDefinition", "ITEMID"), itemID, QueryConstants.EQUAL);
        DataObject itemDO = DataAccessUtil.getInstance().get("ItemDefinition", criteria);

        LOGGER.exiting(this.getClass().getName(), "getItemDO", itemDO);

        return itemDO;
    }

    /**
     * Items of one subcategory with id, name and ISDELETED, deleted ones included, sorted by NAME;
     * getCSI calls it per live subcategory and filters the deleted ones.
     */
    private DataObject getAllItemDO(Long subCategoryID) throws Exception {

        LOGGER.entering(this.getClass().getName(), "getAllItemDO");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryID, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));

        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ISDELETED"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), true));

        DataObject itemDO = DataAccessUtil.getInstance().get(sql);
        LOGGER.exiting(this.getClass().getName(), "getAllItemDO", itemDO);

        return itemDO;
    }

    /**
     * Mirrors getSubCategoryDetails for items: null for a null id, Failure for an unknown one,
     * else one entry keyed by ITEMID holding ID, NAME, ISDELETED and DESCRIPTION.
     */
    public LinkedHashMap getItemDetails(Long itemID) throws SDPAPIException, Exception {

        LinkedHashMap hashOutput = null;

        if (itemID != null) {
            hashOutput = new LinkedHashMap();

            DataObject itemDO = getItemDO(itemID);

            if (itemDO.isEmpty()) {
                LOGGER.log(Level.INFO, "No entry is available for the ItemID: {0}", itemID);
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "No detail is available for ItemID: " + itemID);
            } else {
                hashOutput.put("OPERATIONSTATUS", "Success");
                hashOutput.put("MESSAGE", "Details fetched successfully for ItemID: " + itemID);

                if (itemDO.containsTable("ItemDefinition")) {

                    LinkedHashMap hashRow = new LinkedHashMap();
                    Row itemRow = (Row) itemDO.getRow("ItemDefinition");

                    hashRow.put("ID", itemRow.get("ITEMID"));
                    hashRow.put("NAME", itemRow.get("NAME"));
                    hashRow.put("ISDELETED", itemRow.get("ISDELETED"));
                    hashRow.put("DESCRIPTION", itemRow.get("DESCRIPTION"));

                    hashOutput.put(itemRow.get("ITEMID"), hashRow);
                }

            }
        }

        LOGGER.log(Level.FINE, "Status detail of the ItemID:{0} is as follows {1}", new Object[]{itemID, hashOutput});
        return hashOutput;
    }

    /**
     * An unknown subcategory gives Failure, checked before the item result; a known one with no
     * items gives Success and no entries; otherwise every item, deleted or not, is keyed by ITEMID
     * in name order.
     */
    public LinkedHashMap getItemDetailsForSubCategory(Long subCategoryID) throws Exception {

        LOGGER.entering(this.getClass().getName(), "getItemDetails");
        LinkedHashMap hashOutput = new LinkedHashMap();
        DataObject subCategoryDO = getSubCategoryDO(subCategoryID);
        DataObject itemDO = getAllItemDO(subCategoryID);

        if (subCategoryDO.isEmpty()) {
            hashOutput.put("OPERATIONSTATUS", "Failure");
            hashOutput.put("MESSAGE", "Invalid subcategoryID");

        } else if (itemDO.isEmpty()) {

            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "No detail is available for Item.");
        } else {

            hashOutput.put("OPERATIONSTATUS", "Success");
            hashOutput.put("MESSAGE", "Item details fetched successfully");

            Iterator<Row> itr = itemDO.getRows("ItemDefinition");

            while (itr.hasNext()) {

                LinkedHashMap hashRow = new LinkedHashMap();

                Row row = itr.next();

                hashRow.put("ID", row.get("ITEMID"));
                hashRow.put("NAME", row.get("NAME"));
                hashRow.put("ISDELETED", row.get("ISDELETED"));
                hashOutput.put(row.get("ITEMID"), hashRow);
            }

        }

        LOGGER.exiting(this.getClass().getName(), "getItemDetails", hashOutput);

        LOGGER.log(Level.INFO, "Item detail is as follows: {0}", hashOutput);

        return hashOutput;
    }
    
    /**
     * Reverse lookup of a category name in the id-to-name map from WorkOrderUtil; addCSI treats a
     * null result as the name not existing and adds the category.
     */
    public Long getCategoryId(String categoryName) throws Exception {
    	Map categories=WorkOrderUtil.getInstance().categoryDefinition(null,false);
    	return (Long) SDUtil.getInstance().getKeyForValueFromMap(categories, categoryName); 
    }
    
    /**
     * Resolves a category from {"id"} or {"name"}, and the id takes precedence: when an id is
     * present the name is ignored, and an id missing from the map yields null without trying the
     * name. An id of -1 counts as absent, so {"id": -1} with no name returns null. The name match
     * ignores case and returns the first match in the map's iteration order. The current category
     * id is passed into WorkOrderUtil's lookup.
     */
    public Long validateAndGetCategoryIdForAPI(JSONObject categoryJSON, Long currentCategoryId) throws Exception {
    	Long catId = categoryJSON.optLong("id", -1L);
    	String catName = categoryJSON.optString("name", null);
    	if (catId.equals(-1L) && catName == null) {
    		return null;
    	}
    	Map<Long,String> categories = WorkOrderUtil.getInstance().categoryDefinition(currentCategoryId,false);
    	if (!catId.equals(-1L)) {
    		if (categories.containsKey(catId)) {
    			return catId;
    		}
    	} else {
    		for (Map.Entry<Long,String> entry : categories.entrySet()) {
    			if (entry.getValue().equalsIgnoreCase(catName)) {
    				return entry.getKey();
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Resolves a subcategory within the given category from the CSI model, where element 1 of the
     * category's array maps subcategory ids, as strings, to arrays holding the name at index 0 and
     * the deleted flag at index 2. A null catId returns null at once, so no subcategory resolves
     * without its category. The id is tried first; if it is absent, unknown here, or deleted and
     * not the current one, the name is tried next. The current subcategory is returned even when
     * deleted; any other deleted match is skipped.
     */
    public Long validateAndGetSubCategoryIdForAPI(JSONObject subcatJSON, Long catId,Long currentSubcatId) throws Exception {
    	if (catId != null) {
        	Long subCatIdIp = subcatJSON.optLong("id", -1L);
        	String subCatNameIp = subcatJSON.optString("name", null);
			JSONObject subcategories;
			JSONObject csiModel;
        	if (!subCatIdIp.equals(-1L)) {
    			csiModel = WorkOrderUtil.getInstance().getCSIModel();
    			// getJSONArray throws rather than returning null when catId is not a key of the
    			// model.
    			subcategories = csiModel.getJSONArray(catId.toString()).getJSONObject(1);
    			JSONArray subcatDef = subcategories.optJSONArray(subCatIdIp.toString());

    			if (subcatDef != null) {
    				Boolean deleted = (Boolean) subcatDef.getBoolean(2);
    				if (currentSubcatId != null) {
	    				if (currentSubcatId.equals(subCatIdIp)) {
	    					return currentSubcatId;
	    				}
    				}
    				if (!deleted) {
    					return subCatIdIp;
    				}
    			}
    		}
        	// Reached when no id was given or the id did not resolve; the model is read again and
        	// every subcategory of the category is scanned. A deleted match that is not the
        	// current one does not end the scan, so of two subcategories named Mail, one deleted,
        	// the live one is returned.
        	if (subCatNameIp != null) {
        		csiModel=WorkOrderUtil.getInstance().getCSIModel();
        		subcategories = csiModel.getJSONArray(catId.toString()).getJSONObject(1);
    			Iterator<String> keys = subcategories.keys();
    			while(keys.hasNext()) {
    				String subCatId = keys.next();
    				JSONArray subcatDef = subcategories.optJSONArray(subCatId.toString());
    				if (subCatNameIp.equalsIgnoreCase(subcatDef.getString(0))) {
    					if(currentSubcatId != null) {
        					if (currentSubcatId.equals(new Long(subCatId))) {
        	    				return currentSubcatId;
        	    			}
        				}
    					Boolean deleted = (Boolean) subcatDef.getBoolean(2);
    					if (!deleted) {
    						return new Long(subCatId);
    					}
    				}
    			}
        	}
    	}
    	return null;
    }
    
    /**
     * Item counterpart of validateAndGetSubCategoryIdForAPI, two levels down: the item map is
     * element 1 of the subcategory's array, which sits in element 1 of the category's array, and
     * each item array holds the name at index 0 and the deleted flag at index 2. Both parent ids
     * must be non-null or null is returned. Precedence matches the subcategory case: id first,
     * then name; the current item passes even when deleted, any other deleted match never does.
     */
    public Long validateAndGetItemIdForAPI(JSONObject itemJSON, Long catId, Long subCatId, Long currentItemId) throws Exception {
    	if (catId != null && subCatId != null) {
        	Long itemIdIp = itemJSON.optLong("id", -1L);
        	String itemNameIp = itemJSON.optString("name", null);
			JSONObject items;
			JSONObject csiModel;
        	if (!itemIdIp.equals(-1L)) {
    			csiModel = WorkOrderUtil.getInstance().getCSIModel();
    			// A category or subcategory key missing from the model makes getJSONArray throw
    			// here instead of returning null.
    			items = csiModel.getJSONArray(catId.toString()).getJSONObject(1).getJSONArray(subCatId.toString()).getJSONObject(1);
    			JSONArray itemDef = items.optJSONArray(itemIdIp.toString());

    			if (itemDef != null) {
    				Boolean deleted = (Boolean) itemDef.getBoolean(2);
    				if (currentItemId != null) {
	    				if (currentItemId.equals(itemIdIp)) {
	    					return currentItemId;
	    				}
    				}
    				if (!deleted) {
    					return itemIdIp;
    				}
    			}
    		}
        	// Name fallback; as for subcategories, the name match ignores case and a deleted
        	// non-current match does not stop the scan.
        	if (itemNameIp != null) {
        		csiModel=WorkOrderUtil.getInstance().getCSIModel();
        		items = csiModel.getJSONArray(catId.toString()).getJSONObject(1).getJSONArray(subCatId.toString()).getJSONObject(1);
    			Iterator<String> keys = items.keys();
    			while(keys.hasNext()) {
    				String itemId = keys.next();
    				JSONArray itemDef = items.optJSONArray(itemId.toString());
    				if (itemNameIp.equalsIgnoreCase(itemDef.getString(0))) {
    					if(currentItemId != null) {
        					if (currentItemId.equals(new Long(itemId))) {
        	    				return currentItemId;
        	    			}
        				}
    					Boolean deleted = (Boolean) itemDef.getBoolean(2);
    					if (!deleted) {
    						return new Long(itemId);
    					}
    				}
    			}
        	}
    	}
    	return null;
    }
    
    /**
     * The category, subcategory and item of an entity must exist and belong together (10004 on
     * the first that does not): on add, and on an update that changes one of them. On update, the
     * old bean's values pass even where they have been deleted since.
     */
    public void validateCSI(Map<String, FieldDiff> diff, EntityBeanObject oldBean, EntityBeanObject currentBean, EntityOperation operation) throws Exception {
    	// An update whose diff touches none of the three fields skips validation entirely, so
    	// other fields can be updated even if the stored CSI values no longer resolve. A null diff
    	// on update does not skip, and every non-update operation validates.
    	if (EntityOperation.UPDATE.equals(operation) && diff != null && !diff.containsKey("category") && !diff.containsKey("subcategory") && !diff.containsKey("item")) {
    		return;
    	}
    	Long categoryId = null;
    	Long subcategoryId = null;
    	// A field absent from the current bean is not checked, but the later levels see null for
    	// it: categoryId stays null when no category is sent, which makes any sent subcategory or
    	// item fail.
    	JSONObject categoryJSON = currentBean.optJSONObject("category");
    	if (categoryJSON != null) {
    		categoryId = validateAndGetCategoryIdForAPI(categoryJSON, getOldId(oldBean, "category"));
    		// No comparison with the sent id is needed here, since validateAndGetCategoryIdForAPI
    		// never falls back to the name when an id is present.
    		if (categoryId == null) {
    			throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "category");
    		}
    	}
    	JSONObject subCategoryJSON = currentBean.optJSONObject("subcategory");
    	if (subCategoryJSON != null) {
    		subcategoryId = validateAndGetSubCategoryIdForAPI(subCategoryJSON, categoryId, getOldId(oldBean, "subcategory"));
    		// The resolved id must equal the sent id when one was sent, which catches the name
    		// fallback: for {"id": 7, "name": "Mail"} where 7 is not under the category but Mail
    		// resolves to 12, the result 12 differs from 7 and 10004 is raised. With no id,
    		// optLong's default is the resolved id itself, so the comparison passes.
    		if (subcategoryId == null || !subcategoryId.equals(subCategoryJSON.optLong("id", subcategoryId))) {
    			throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "subcategory");
    		}
    	}
    	JSONObject itemJSON = currentBean.optJSONObject("item");
    	if (itemJSON != null) {
    		// Uses the resolved category and subcategory ids rather than the raw JSON, so an item
    		// is checked under the parents just accepted; a missing subcategory field leaves
    		// subcategoryId null and the item fails.
    		Long itemId = validateAndGetItemIdForAPI(itemJSON, categoryId, subcategoryId, getOldId(oldBean, "item"));
    		if (itemId == null || !itemId.equals(itemJSON.optLong("id", itemId))) {
    			throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "item");
    		}
    	}
    }

    /**
     * The id stored in the old bean's field, or null when there is no old bean, no such field, or
     * no id in it; the validators receive it as the current value that may be kept.
     */
    private Long getOldId(EntityBeanObject oldBean, String fieldName) {
    	JSONObject old = oldBean == null ? null : oldBean.optJSONObject(fieldName);
    	return old == null || !old.has("id") ? null : old.getLong("id");
    }

    /**
     * The category a subcategory stands under, as {"id", "name"}; null for an unknown subcategory
     * or one under no category.
     */
    public JSONObject getCategoryForSubCategory(Long subCategoryId) throws Exception {
    	// Loads every column of the subcategory; containsTable is false when no row matched.
    	DataObject subCategoryDO = DataAccessUtil.getInstance().get("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryId, QueryConstants.EQUAL));
    	if (!subCategoryDO.containsTable("SubCategoryDefinition")) {
    		return null;
    	}
    	// Passes true as selectAll; a null CATEGORYID on the row makes getTrimmedCategoryForAPI
    	// return null.
    	return getTrimmedCategoryForAPI((Long) subCategoryDO.getFirstValue("SubCategoryDefinition", "CATEGORYID"), true);
    }

    /**
     * Builds {"id", "name"} from WorkOrderUtil's category map, with selectAll forwarded to it;
     * null when the id is null or not a key. The null check comes first because
     * Hashtable.containsKey throws NullPointerException for a null key.
     */
    public JSONObject getTrimmedCategoryForAPI(Long categoryId, Boolean selectAll) throws Exception {
    	JSONObject categoryJSON = null;
    	if (categoryId != null) {
    		Hashtable categories = WorkOrderUtil.getInstance().categoryDefinition(null,selectAll);
    		if (categories.containsKey(categoryId)) {
    			categoryJSON = new JSONObject().put("id", categoryId).put("name", categories.get(categoryId));
    		}
    	}
    	return categoryJSON;
    }
    
    /**
     * Same shape for a subcategory, looked up in a map fetched without a parent category, so the
     * id alone decides.
     */
    public JSONObject getTrimmedSubcategoryForAPI(Long subcategoryId, Boolean selectAll) throws Exception {
    	JSONObject subcategoryJSON = null;
    	if (subcategoryId != null) {
    		Hashtable subcategories = WorkOrderUtil.getInstance().subCategoryDefinition(null,selectAll);
    		if (subcategories.containsKey(subcategoryId)) {
    			subcategoryJSON = new JSONObject().put("id", subcategoryId).put("name", subcategories.get(subcategoryId));
    		}
    	}
    	return subcategoryJSON;
    }
    
    /**
     * Same shape for an item, looked up in the item map without a parent.
     */
    public JSONObject getTrimmedItemForAPI(Long itemId, Boolean selectAll) throws Exception {
    	JSONObject itemJSON = null;
    	if (itemId != null) {
    		Hashtable items = WorkOrderUtil.getInstance().itemDefinition(null,selectAll);
    		if (items.containsKey(itemId)) {
    			itemJSON = new JSONObject().put("id", itemId).put("name", items.get(itemId));
    		}
    	}
    	return itemJSON;
    }
    
    /**
     * Inserts one CategoryDefinition row with the name and description, writes a system log entry,
     * and returns the CATEGORYID read from the DataObject that add returns, not from the input
     * row. No duplicate check is made here; addCSI calls getCategoryId first.
     */
    public Long addCategory(String categoryName, String description) throws Exception {
    	DataObject catDO = ResourcesUtil.getInstance().constructDataObject();
    	Row catRow = new Row("CategoryDefinition");
    	catRow.set("CATEGORYNAME", categoryName);
    	catRow.set("CATEGORYDESCRIPTION", description);
    	catDO.addRow(catRow);
    	DataObject addedDo = ResourcesUtil.getInstance().add(catDO);
    	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Category", "Message - New Category " + categoryName + " has been added", "", 2, 1);
    	return (Long) addedDo.getRow("CategoryDefinition").get("CATEGORYID");
    }

    /**
     * The CSI model: the categories that are not deleted, each with its subcategories and their
     * items ({"categories": [{"id", "name", "subcategories": [{"id", "name", "items": [...]}]}]}).
     */
    public JSONObject getCSI() throws Exception {
        // The cache entry is tied to these table names, which the hook may extend; a null from the
        // cache means the tree is rebuilt and then stored under the same key and tables.
        List tableNames = getModifiedTableNameForCSI(new ArrayList(Arrays.asList("CategoryDefinition", "SubCategoryDefinition", "ItemDefinition")));
        String cacheKey = getCacheKey();
        JSONObject cached = (JSONObject) CacheManager.getCacheRepository().getFromCache(cacheKey, tableNames, false);
        if (cached != null) {
            return cached;
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
        // Live means ISDELETED is FALSE or not set at all; a NULL flag counts as not deleted.
        sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), null, QueryConstants.EQUAL)));
        sql.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
        JSONArray categories = new JSONArray();
        // The query passes through the edition hook before it runs; categories come back in name
        // order.
        Iterator<Row> categoryRows = DataAccessUtil.getInstance().get(getModifiedQueryForCSI(sql)).getRows("CategoryDefinition");
        while (categoryRows.hasNext()) {
            Row category = categoryRows.next();
            // Rows flagged deleted are skipped here too, which still holds if the hook's query
            // lets them through.
            if (Boolean.TRUE.equals(category.get("ISDELETED"))) {
                continue;
            }
            JSONArray subcategories = new JSONArray();
            // One query per live category and one per live subcategory; each comes back sorted by
            // NAME, so every level of the tree is alphabetical.
            Iterator<Row> subcategoryRows = getAllSubCategoryDO((Long) category.get("CATEGORYID")).getRows("SubCategoryDefinition");
            while (subcategoryRows.hasNext()) {
                Row subcategory = subcategoryRows.next();
                if (Boolean.TRUE.equals(subcategory.get("ISDELETED"))) {
                    continue;
                }
                JSONArray items = new JSONArray();
                Iterator<Row> itemRows = getAllItemDO((Long) subcategory.get("SUBCATEGORYID")).getRows("ItemDefinition");
                while (itemRows.hasNext()) {
                    Row item = itemRows.next();
                    if (!Boolean.TRUE.equals(item.get("ISDELETED"))) {
                        // Ids are written as strings at every level; a subcategory with no live
                        // items still appears with an empty items array, as does a category with
                        // no live subcategories.
                        items.put(new JSONObject().put("id", String.valueOf(item.get("ITEMID"))).put("name", item.get("NAME")));
                    }
                }
                subcategories.put(new JSONObject().put("id", String.valueOf(subcategory.get("SUBCATEGORYID"))).put("name", subcategory.get("NAME")).put("items", items));
            }
            // Only the category object goes through the edition hook; subcategory and item objects
            // are not passed to it.
            categories.put(getModifiedCategoryObj(new JSONObject().put("id", String.valueOf(category.get("CATEGORYID"))).put("name", category.get("CATEGORYNAME")).put("subcategories", subcategories)));
        }
        JSONObject csi = new JSONObject().put("categories", categories);
        CacheManager.getCacheRepository().addToCache(cacheKey, csi, tableNames);
        return csi;
    }

    /**
     * The query of the CSI model's categories (those not deleted); an edition narrows it to the
     * categories its user may see.
     */
    protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception {
        return sql;
    }

    /** The tables whose change drops the cached CSI model; an edition adds those its query reads. */
    protected List getModifiedTableNameForCSI(List tableNames) throws Exception {
        return tableNames;
    }

    /** The key the CSI model is cached under; an edition keeps one model per account or user. */
    protected String getCacheKey() throws Exception {
        return "CSI_MODEL_CATEGORIES";
    }

    /** A category of the CSI model as the API shows it; an edition adds its account. */
    protected JSONObject getModifiedCategoryObj(JSONObject categoryobj) throws Exception {
        return categoryobj;
    }

    /**
     * Adds the categories, subcategories and items of the model given (as getCSI shows it) that
     * are not there yet, matched by name under their parent; the model as it then stands, under
     * "csi_model".
     */
    public JSONObject addCSI(JSONObject csiModel) throws Exception {
        // A missing categories, subcategories or items array is skipped, not treated as an error,
        // but every entry needs a name, since getString throws otherwise.
        JSONArray categories = csiModel.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            // Categories match through getCategoryId's map lookup; the description is used only
            // when the category is new, and an existing one keeps its own.
            Long categoryId = getCategoryId(category.getString("name"));
            if (categoryId == null) {
                categoryId = addCategory(category.getString("name"), category.optString("description", null));
            }
            JSONArray subcategories = category.optJSONArray("subcategories");
            for (int j = 0; subcategories != null && j < subcategories.length(); j++) {
                JSONObject subcategory = subcategories.getJSONObject(j);
                // Children match by exact NAME under the parent id; the returned id, existing or
                // new, becomes the parent for this subcategory's items.
                Long subcategoryId = getOrAddChild("SubCategoryDefinition", "SUBCATEGORYID", "CATEGORYID", categoryId, subcategory.getString("name"));
                JSONArray items = subcategory.optJSONArray("items");
                for (int k = 0; items != null && k < items.length(); k++) {
                    getOrAddChild("ItemDefinition", "ITEMID", "SUBCATEGORYID", subcategoryId, items.getJSONObject(k).getString("name"));
                }
            }
        }
        // The result comes from getCSI, so it follows getCSI's rules: deleted rows are left out
        // and ids appear as strings.
        return new JSONObject().put("csi_model", getCSI());
    }

    /**
     * Returns the id of the row whose parent column and NAME both match, or inserts one with
     * ISDELETED FALSE and returns its generated id. A matching row is returned whatever its
     * ISDELETED value, so a deleted subcategory or item of that name is reused rather than added
     * again, and getCSI keeps leaving it out. The table, id column and parent column come from the
     * caller, so one method serves both subcategories and items.
     */
    private Long getOrAddChild(String table, String idColumn, String parentColumn, Long parentId, String name) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(table, parentColumn), parentId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, "NAME"), name, QueryConstants.EQUAL));
        DataObject existing = DataAccessUtil.getInstance().get(table, criteria);
        if (existing.containsTable(table)) {
            return (Long) existing.getFirstValue(table, idColumn);
        }
        DataObject childDO = ResourcesUtil.getInstance().constructDataObject();
        Row child = new Row(table);
        child.set(parentColumn, parentId);
        child.set("NAME", name);
        child.set("ISDELETED", Boolean.FALSE);
        childDO.addRow(child);
        return (Long) ResourcesUtil.getInstance().add(childDO).getFirstValue(table, idColumn);
    }
}
