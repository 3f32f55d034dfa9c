/*
 * Resolves product type properties and works out which product types share products with each
 * other. Most lookups forward to the entity returned by getEntityUtil and return null when that
 * entity is null; name-based variants first turn the name into an ID and then reuse the ID-based
 * call. On top of this, the hierarchy checks compare parent lists and API names. The sharing logic
 * expands an ID through child, sibling and parent visibility flags from ComponentTypeDOUtil, and
 * keeps expanding every newly reached ID until no new IDs appear. An instance may also carry an
 * ID, name or bean chosen by the static factories.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductTypeEntityUtil implements ProductTypeEntity {

    private static final Logger LOGGER = Logger.getLogger(ProductTypeEntityUtil.class.getName());

    /**
     * Shared instance with no ID, name or bean, returned when a factory gets no usable input.
     */
    private static ProductTypeEntityUtil util = null;

    /**
     * The ID and name set here take priority over the values read from beanObject; see getID and
     * getName.
     */
    protected Long id = null;
    protected String name = null;
    protected ProductTypeBean beanObject = null;

    protected ProductTypeEntityUtil() {
    }

    protected  ProductTypeEntityUtil(Long id) {
        setID(id);
    }

    protected  ProductTypeEntityUtil(String name) {
        setName(name);
    }

    protected  ProductTypeEntityUtil(ProductTypeBean beanObject) {
        setBeanObject(beanObject);
    }

    protected  ProductTypeEntityUtil(Long id, String name, ProductTypeBean beanObject) {
        setID(id);
        setName(name);
        setBeanObject(beanObject);
    }

    /**
     * If construction throws, the error is logged, null is returned and the field stays null, so
     * the next call tries again.
     */
    public static ProductTypeEntityUtil getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new ProductTypeEntityUtil();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * A valid ID gives a fresh instance holding that ID; anything else falls back to the shared
     * instance, which carries no ID.
     */
    public static ProductTypeEntityUtil getInstance(Long id) {
        ProductTypeEntityUtil util = null;
        if (CommonUtil.isValidLong(id)) {
            return new ProductTypeEntityUtil(id);
        } else {
            return getInstance();
        }
    }

    public static ProductTypeEntityUtil getInstance(String name) {
        ProductTypeEntityUtil util = null;
        if (CommonUtil.isValidString(name)) {
            return new ProductTypeEntityUtil(name);
        } else {
            return getInstance();
        }
    }

    /**
     * Inputs are checked in a fixed order: bean first, then ID (with the name if that is valid
     * too), then name alone, and finally the shared instance. For example, an invalid bean with ID
     * 12 and name "x" builds an instance with all three values, and the invalid bean is kept as
     * given.
     */
    public static ProductTypeEntityUtil getInstance(Long id, String name, ProductTypeBean beanObject) {
        ProductTypeEntityUtil util = null;
        if (CommonUtil.isValid(beanObject)) {
            util = new ProductTypeEntityUtil(id, name, beanObject);
        } else if (CommonUtil.isValidLong(id)) {
            if (CommonUtil.isValidString(name)) {
                util = new ProductTypeEntityUtil(id, name, beanObject);
            } else {
                util = new ProductTypeEntityUtil(id);
            }
        } else if (CommonUtil.isValidString(name)) {
            util = new ProductTypeEntityUtil(name);
        } else {
            util = getInstance();
        }
        return util;
    }

    /**
     * The stored ID wins when CommonUtil.isValidLong accepts it; otherwise the ID comes from the
     * bean, and null is returned when neither is usable.
     */
    protected Long getID() {
        Long id = null;
        if (CommonUtil.isValidLong(this.id)) {
            id = this.id;
        } else if (CommonUtil.isValidEntityBeanObject(beanObject)) {
            id = beanObject.fetchID(null);
        }
        return id;
    }

    protected void setID(Long id) {
        this.id = id;
    }

    /**
     * Same fallback as getID: the stored name first, then the bean's name, then null.
     */
    protected String getName() {
        String name = null;
        if (CommonUtil.isValidString(this.name)) {
            name = this.name;
        } else if (CommonUtil.isValidEntityBeanObject(beanObject)) {
            name = beanObject.fetchName(null);
        }
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected ProductTypeBean getBeanObject() {
        return beanObject;
    }

    protected void setBeanObject(ProductTypeBean beanObject) {
        this.beanObject = beanObject;
    }

    /**
     * All three overloads ignore their argument and return the same ProductTypeEntityDOUtil
     * instance, so every forwarding method below reaches the same delegate.
     */
    public ProductTypeEntity getEntityUtil(Long id) {
        return ProductTypeEntityDOUtil.getInstance();
    }

    public ProductTypeEntity getEntityUtil(String apiName) {
        return ProductTypeEntityDOUtil.getInstance();
    }

    public ProductTypeEntity getEntityUtil() {
        return ProductTypeEntityDOUtil.getInstance();
    }

    /**
     * The forwarding methods from here on all follow this pattern: fetch the delegate, and if it
     * is null return null without calling it.
     */
    @Override
    public Long getID(String apiName) {
        ProductTypeEntity entityUtil = getEntityUtil(apiName);
        return entityUtil == null ? null : entityUtil.getID(apiName);
    }

    @Override
    public Long getIDFromDisplayName(String displayName) {
        ProductTypeEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getIDFromDisplayName(displayName);
    }

    @Override
    public Long getIDFromInternalName(String internalName) {
        ProductTypeEntity entityUtil = getEntityUtil();
        return entityUtil == null ? null : entityUtil.getIDFromInternalName(internalName);
    }

    @Override
    public ProductTypeBean getBeanObject(Long id) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getBeanObject(id);
    }

    /**
     * This is a two-step lookup: the API name becomes an ID, then the bean is fetched by that ID.
     * If the name is unknown, whatever the delegate's getBeanObject does with a null ID is what
     * the caller gets.
     */
    public ProductTypeBean getBeanObject(String apiName) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(apiName);
        Long id = entityUtil == null ? null : entityUtil.getID(apiName);
        return entityUtil == null ? null : entityUtil.getBeanObject(id);
    }

    /**
     * Same two steps, but the ID is resolved from the internal name.
     */
    public ProductTypeBean getBeanObjectFromInternalName(String internalName) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil();
        Long id = entityUtil == null ? null : entityUtil.getIDFromInternalName(internalName);
        return entityUtil == null ? null : entityUtil.getBeanObject(id);
    }

    @Override
    public String getApiName(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getApiName(id);
    }

    @Override
    public String getApiPluralName(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getApiPluralName(id);
    }

    @Override
    public String getDisplayName(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getDisplayName(id);
    }

    @Override
    public String getDisplayName(String apiName) {
        ProductTypeEntity entityUtil = getEntityUtil(apiName);
        return entityUtil == null ? null : entityUtil.getDisplayName(apiName);
    }

    /**
     * Resolves the ID from the internal name and then asks for the display name by that ID.
     */
    public String getDisplayNameFromInternalName(String internalName) {
        ProductTypeEntity entityUtil = getEntityUtil();
        Long id = entityUtil == null ? null : entityUtil.getIDFromInternalName(internalName);
        return entityUtil == null ? null : entityUtil.getDisplayName(id);
    }

    @Override
    public String getDisplayPluralName(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getDisplayPluralName(id);
    }

    @Override
    public String getInternalName(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getInternalName(id);
    }

    @Override
    public Long getCategoryID(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getCategoryID(id);
    }

    /**
     * Unlike the other lookups, this one goes straight to CustomModuleUtil instead of the
     * delegate, and an invalid category name gives null without any query.
     */
    public Long getCategoryID(String categoryName) {
        Long categoryID = null;
        if (CommonUtil.isValidString(categoryName)) {
            categoryID = CustomModuleUtil.getCategoryId(categoryName);
        }
        return categoryID;
    }

    @Override
    public String getCategoryName(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getCategoryName(id);
    }

    @Override
    public Long getParentID(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getParentID(id);
    }

    @Override
    public Long getAssetCategoryID(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getAssetCategoryID(id);
    }

    @Override
    public String getAssetCategoryName(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getAssetCategoryName(id);
    }

    @Override
    public Long getAssetTypeID(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getAssetTypeID(id);
    }

    @Override
    public String getAssetTypeName(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getAssetTypeName(id);
    }

    @Override
    public Long getIconID(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getIconID(id);
    }

    @Override
    public String getIconURL(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getIconURL(id);
    }

    @Override
    public Boolean isActive(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.isActive(id);
    }

    @Override
    public Boolean isActive(String apiName) {
        ProductTypeEntity entityUtil = getEntityUtil(apiName);
        return entityUtil == null ? null : entityUtil.isActive(apiName);
    }

    @Override
    public Boolean isTrashed(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.isTrashed(id);
    }

    @Override
    public Boolean isChildAllowed(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.isChildAllowed(id);
    }

    @Override
    public Boolean isDefault(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.isDefault(id);
    }

    @Override
    public Boolean isDeletable(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.isDeletable(id);
    }

    @Override
    public Integer getHierarchyLevel(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getHierarchyLevel(id);
    }

    @Override
    public String getEntityType(Long id) {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getEntityType(id);
    }

    @Override
    public Collection<Long> getParentIDs(Long id) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getParentIDs(id);
    }

    /**
     * The name-based overloads of getParentIDs, getParentApiNames, getChildIDs and
     * getAllChildrenIDs all resolve the API name to an ID first and then call the ID-based
     * delegate method.
     */
    public Collection<Long> getParentIDs(String apiName) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(apiName);
        Long id = entityUtil == null ? null : entityUtil.getID(apiName);
        return entityUtil == null ? null : entityUtil.getParentIDs(id);
    }

    @Override
    public Collection<String> getParentApiNames(Long id) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getParentApiNames(id);
    }

    public Collection<String> getParentApiNames(String apiName) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(apiName);
        Long id = entityUtil == null ? null : entityUtil.getID(apiName);
        return entityUtil == null ? null : entityUtil.getParentApiNames(id);
    }

    @Override
    public Collection<Long> getChildIDs(Long id) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getChildIDs(id);
    }

    public Collection<Long> getChildIDs(String apiName) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(apiName);
        Long id = entityUtil == null ? null : entityUtil.getID(apiName);
        return entityUtil == null ? null : entityUtil.getChildIDs(id);
    }

    @Override
    public Collection<Long> getAllChildrenIDs(Long id) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(id);
        return entityUtil == null ? null : entityUtil.getAllChildrenIDs(id);
    }

    public Collection<Long> getAllChildrenIDs(String apiName) throws Exception {
        ProductTypeEntity entityUtil = getEntityUtil(apiName);
        Long id = entityUtil == null ? null : entityUtil.getID(apiName);
        return entityUtil == null ? null : entityUtil.getAllChildrenIDs(id);
    }

    /**
     * The asset category ID is found first, then AssetCategoryEntityUtil is asked about it; a null
     * category ID is passed on as it is.
     */
    public Boolean isIT(Long id) {
        Long assetCategoryID = getAssetCategoryID(id);
        return AssetCategoryEntityUtil.getInstance().isIT(assetCategoryID);
    }

    public Boolean isNONIT(Long id) {
        Long assetCategoryID = getAssetCategoryID(id);
        return AssetCategoryEntityUtil.getInstance().isNONIT(assetCategoryID);
    }

    /**
     * Works like isIT, but goes through the asset type ID and AssetTypeEntityUtil.
     */
    public Boolean isAsset(Long id) {
        Long assetTypeID = getAssetTypeID(id);
        return AssetTypeEntityUtil.getInstance().isAsset(assetTypeID);
    }

    public Boolean isComponent(Long id) {
        Long assetTypeID = getAssetTypeID(id);
        return AssetTypeEntityUtil.getInstance().isComponent(assetTypeID);
    }

    /**
     * True only when the child's parent-ID collection passes isValidCollection and contains the
     * given parent ID; an empty or null collection gives false.
     */
    public boolean isChildOf(Long parentModuleID, Long childModuleID) throws Exception {
        Collection<Long> parentModuleIDs = getParentIDs(childModuleID);
        return CommonUtil.isValidCollection(parentModuleIDs) && parentModuleIDs.contains(parentModuleID);
    }

    /**
     * The same membership test, but it compares API names against getParentApiNames of the child.
     */
    public boolean isChildOf(String parentModuleApiName, Long childModuleID) throws Exception {
        Collection<String> parentModuleApiNames = getParentApiNames(childModuleID);
        return CommonUtil.isValidCollection(parentModuleApiNames) && parentModuleApiNames.contains(parentModuleApiName);
    }

    /**
     * Counts a module as part of its own hierarchy: equal API names give true before any parent
     * lookup, for example ("laptop", 9, "laptop").
     */
    public boolean isHierarchy(String parentModuleApiName, Long childModuleID, String childModuleApiName) throws Exception {
        return CommonUtil.isEqual(parentModuleApiName, childModuleApiName) || isChildOf(parentModuleApiName, childModuleID);
    }

    /**
     * The child's API name is looked up from its ID before the three-argument check runs.
     */
    public boolean isHierarchy(String parentModuleApiName, Long childModuleID) throws Exception {
        String childModuleApiName = getApiName(childModuleID);
        return isHierarchy(parentModuleApiName, childModuleID, childModuleApiName);
    }

    /**
     * Only a DynamicEntity is checked, using its sub-module ID and name. Any other entity type
     * gives false, and so does null, because instanceof is false for null.
     */
    public boolean isHierarchy(String parentModuleApiName, Entity entity) throws Exception {
        if  (entity instanceof DynamicEntity dynamicEntity) {
            Long childModuleID = dynamicEntity.getSubModuleId();
            String childModuleApiName = dynamicEntity.getName();
            return isHierarchy(parentModuleApiName, childModuleID, childModuleApiName);
        }
        return Boolean.FALSE;
    }

    /**
     * The component type counts if it is the fixed software API name or has it among its parent
     * API names.
     */
    public boolean isSoftwareHierarchy(Long componentTypeID) throws Exception {
        return isHierarchy("software_product_software", componentTypeID);
    }

    /**
     * Starts from the ID itself and adds related IDs according to the visibility flags stored for
     * that ID: its children if child visibility passes, its parent's children (its siblings,
     * itself included) if sibling visibility passes, and its parent if parent visibility passes.
     * For example, with ID 5, parent 2, children of 5 = {7} and children of 2 = {5, 6}, all three
     * flags passing gives {5, 7, 6, 2}. An invalid ID gives null.
     */
    public Collection<Long> getSharedProductTypeIDs(Long id) throws Exception {
        Collection<Long> sharedIDs = null;
        if (CommonUtil.isValidLong(id)) {
            sharedIDs = new HashSet<>();
            sharedIDs.add(id);
            ComponentTypeDOUtil componentTypeDOUtil = ComponentTypeDOUtil.getInstance();
            if (CommonUtil.isValidBoolean(componentTypeDOUtil.getChildProductVisibility(id))) {
                Collection<Long> childIDs = getChildIDs(id);
                if (CommonUtil.isValidCollection(childIDs)) {
                    sharedIDs.addAll(childIDs);
                }
            }
            // The sibling and parent steps need a valid parent ID; a root type only ever gets
            // itself and, if allowed, its children.
            Long parentID = getParentID(id);
            if (CommonUtil.isValidLong(parentID)) {
                if (CommonUtil.isValidBoolean(componentTypeDOUtil.getSiblingProductVisibility(id))) {
                    Collection<Long> childIDs = getChildIDs(parentID);
                    if (CommonUtil.isValidCollection(childIDs)) {
                        sharedIDs.addAll(childIDs);
                    }
                }
                if (CommonUtil.isValidBoolean(componentTypeDOUtil.getParentProductVisibility(id))) {
                    sharedIDs.add(parentID);
                }
            }
        }
        return sharedIDs;
    }

    /**
     * Removes already-known IDs from tempSharedIDs, which changes the caller's collection. It then
     * adds the remaining new IDs to sharedIDs and expands each new ID through
     * getSharedProductTypeIDs. The recursion ends because an ID is only expanded once it is new,
     * and it joins sharedIDs before any deeper call, so no ID is expanded twice.
     */
    public void populateHierarchicalSharedProductTypeIDs(Collection<Long> tempSharedIDs, Collection<Long> sharedIDs) throws Exception {
        if (CommonUtil.isValidCollection(tempSharedIDs) && CommonUtil.isValid(sharedIDs)) {
            tempSharedIDs.removeAll(sharedIDs);
            if (CommonUtil.isValidCollection(tempSharedIDs)) {
                // All new IDs are added before any of them is expanded, so the deeper calls
                // already treat these siblings as known and skip them.
                sharedIDs.addAll(tempSharedIDs);
                Iterator<Long> iterator = tempSharedIDs.iterator();
                while (iterator.hasNext()) {
                    Long id = iterator.next();
                    populateHierarchicalSharedProductTypeIDs(getSharedProductTypeIDs(id), sharedIDs);
                }
            }
        }
    }

    /**
     * Builds the full closure of sharing. With the example under getSharedProductTypeIDs, 5 seeds
     * {5}; 7, 6 and 2 are added and each is expanded in turn, and the set keeps growing until an
     * expansion yields nothing new.
     */
    public Collection<Long> getHierarchicalSharedProductTypeIDs(Long id) throws Exception {
        Collection<Long> sharedIDs = null;
        if (CommonUtil.isValidLong(id)) {
            sharedIDs = new HashSet<>();
            sharedIDs.add(id);
            populateHierarchicalSharedProductTypeIDs(getSharedProductTypeIDs(id), sharedIDs);
        }
        return sharedIDs;
    }

    /**
     * Any exception is logged with its message only (no stack trace), and null is returned, the
     * same as for an invalid ID.
     */
    public Collection<Long> getProductCompatibleProductTypeIDs(Long moduleID) {
        try {
            return getHierarchicalSharedProductTypeIDs(moduleID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
        }
        return null;
    }

    /**
     * Checks whether productTypeID is in the closure built from instanceProductTypeID, so the
     * direction matters. If either ID fails isValidLong, the result is null rather than false.
     */
    public Boolean isCompatibleForInstance(Long productTypeID, Long instanceProductTypeID) throws Exception {
        if (CommonUtil.isValidLong(productTypeID) && CommonUtil.isValidLong(instanceProductTypeID)) {
            Collection<Long> compatibleProductTypeIDs = getHierarchicalSharedProductTypeIDs(instanceProductTypeID);
            if (compatibleProductTypeIDs != null) {
                return compatibleProductTypeIDs.contains(productTypeID);
            } else {
                return false;
            }
        }
        return null;
    }

    /**
     * Fills the bean and then its parent. A parent already attached to the bean is populated
     * directly. Otherwise the parent ID is looked up, and a temporary bean of the same entity name
     * is built, populated and attached. If that fails, the error is logged and the bean is left
     * without a parent.
     */
    public void populateModuleBeanObject(ProductTypeBean productTypeBeanObject) {
        if (CommonUtil.isValidEntityBeanObject(productTypeBeanObject)) {
            productTypeBeanObject.populateBeanObject();
            ProductTypeBean parentProductTypeBeanObject = productTypeBeanObject.fetchParent(null);
            if (CommonUtil.isValidEntityBeanObject(parentProductTypeBeanObject)) {
                parentProductTypeBeanObject.populateBeanObject();
            } else {
                Long productTypeID = productTypeBeanObject.getId();
                Long parentID = getParentID(productTypeID);
                if (CommonUtil.isValidLong(parentID)) {
                    try {
                        parentProductTypeBeanObject = (ProductTypeBean) EntityBeanUtil.getTempObject(productTypeBeanObject.getEntityOrRelationName(), parentID);
                        parentProductTypeBeanObject.populateBeanObject();
                        productTypeBeanObject.setParent(parentProductTypeBeanObject);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Parent cannot be populated to ProductTypeBeanObject", e);
                    }
                }
            }
        }
    }

    /**
     * Walks the criteria tree and always takes the right branch when there is one, otherwise the
     * left, so the left branch is never examined once a right branch exists. Only a leaf is
     * tested: if its column is ENTITY_ID of Resources or of EntityDefinition, its value is
     * converted with CommonUtil.getLong. Any other leaf gives null.
     */
    public Long getProductTypeIDFromCriteria(Criteria criteria) {
        if (criteria.getRightCriteria() != null) {
            return getProductTypeIDFromCriteria(criteria.getRightCriteria());
        } else if (criteria.getLeftCriteria() != null) {
            return getProductTypeIDFromCriteria(criteria.getLeftCriteria());
        } else if (criteria.getLeftCriteria() == null && criteria.getRightCriteria() == null) {
            if (criteria.getColumn().equals(Column.getColumn("Resources", "ENTITY_ID")) ||
                    criteria.getColumn().equals(Column.getColumn("EntityDefinition", "ENTITY_ID"))) {
                return CommonUtil.getLong(criteria.getValue());
            }
        } else {
            if (criteria.getColumn().equals(Column.getColumn("Resources", "ENTITY_ID")) ||
                    criteria.getColumn().equals(Column.getColumn("EntityDefinition", "ENTITY_ID"))) {
                return CommonUtil.getLong(criteria.getValue());
            }
        }
        return null;
    }

}
