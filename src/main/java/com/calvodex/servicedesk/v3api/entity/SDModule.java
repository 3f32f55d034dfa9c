/*
 * Wraps one module, read from a database Row, as a DynamicEntity. It copies the row's columns into
 * final fields, parses its CONFIGURATIONS text as JSON and turns the portal into a help desk id.
 * Features and the custom permission are fetched through utility classes on first use and then
 * cached in fields, while sub-entities are fetched again on each call. addOperations turns the
 * inherited operations array into SDOperation objects keyed by lower-cased name.
 * getModuleDetailAsJSON combines the fields, visible features, non-internal sub-entities and
 * custom operations into one API object. It reads getOperationMap(), which stays null until
 * addOperations has run, so operations must be added first.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDModule extends DynamicEntity {

    private final Long id;
    private final String apiPluralName;
    private final String displayPluralName;
    private final Long categoryId;
    private final Long createdBy;
    private final Long icon;
    private final String entityType;
    private final Long status;
    private final boolean canBeReferred;
    private final boolean canAssociate;
    private final String primaryField;
    private final boolean isDefault;
    private final boolean isDynamicEntity;
    private final boolean isDefaultCustomizable;
    private final String description;
    private final Long helpdeskId;
    /**
     * Filled by getModulePermission on its first call for a custom module; stays null for other
     * modules.
     */
    private CustomPermission customPermission;
    /**
     * Maps operation name to operation; null until addOperations builds it.
     */
    private Map<String, SDOperation> operationMap;
    /**
     * Modules registered through addChildEntities; getChildEntities hands out this same set, so
     * callers share it and can change it.
     */
    private final Set<SDModule> childEntities = new HashSet<>();
    /**
     * Unmodifiable view cached by getFeatureMap; it stays null while the lookup returns nothing,
     * so each later call tries the lookup again.
     */
    private Map<String, SDFeature> sdFeatureMap;
    private JSONObject configuration = null;
    private boolean isESMModule = false;

    private static final Logger LOGGER = Logger.getLogger(SDModule.class.getName());

    public SDModule(Entity templateEntity, String name, String path, String pluralName, Long moduleId, Long subModuleId,
                    Set<String> combinedUniqueFields, Map<String, JSONObject> fields, String portal, Row entityRow, boolean isDynamicEntity) {
        super(templateEntity, name, (String) entityRow.getString("DISPLAY_NAME"), path, pluralName, moduleId, subModuleId, combinedUniqueFields, fields, portal, isDynamicEntity);
        this.id = (Long) entityRow.get("ENTITY_ID");
        this.apiPluralName = entityRow.getString("API_PLURAL_NAME");
        this.displayPluralName = entityRow.getString("DISPLAY_PLURAL_NAME");
        this.categoryId = (Long) entityRow.get("CATEGORY_ID");
        // isDynamicEntity() reports the same argument that was passed to super.
        this.isDynamicEntity = isDynamicEntity;
        this.entityType = (String) entityRow.get("ENTITY_TYPE");
        this.createdBy = (Long) entityRow.get("CREATED_BY");
        this.status = (Long) entityRow.get("STATUS_ID");
        this.primaryField = entityRow.getString("PRIMARY_FIELD");
        this.icon = (Long) entityRow.get("ICON");
        // CAN_BE_REFERRED, CAN_ASSOCIATE and IS_DEFAULT must be non-null in the row, because
        // unboxing a null Boolean into these boolean fields throws NullPointerException.
        this.canBeReferred = (Boolean) entityRow.get("CAN_BE_REFERRED");
        this.canAssociate = (Boolean) entityRow.get("CAN_ASSOCIATE");
        this.isDefault = (Boolean) entityRow.get("IS_DEFAULT");
        this.description = (String) entityRow.get("DESCRIPTION");
        this.isESMModule = entityRow.getBoolean("IS_ESM");
        // True only when the module is default and the row also sets both LOAD_FROM_DB and
        // IS_CUSTOMIZABLE; for example, a default module with LOAD_FROM_DB false gives false.
        this.isDefaultCustomizable = isDefault && entityRow.getBoolean("LOAD_FROM_DB") && entityRow.getBoolean("IS_CUSTOMIZABLE");
        // A portal of "fw_default" maps to -1; any other portal must be a decimal number, so "12"
        // gives 12, a non-numeric value throws NumberFormatException and a null portal throws
        // NullPointerException.
        this.helpdeskId = portal.equals("fw_default") ? -1L : Long.parseLong(portal);
        // A null column leaves configuration null; text that is not a JSON object makes the
        // constructor throw a JSONException.
        this.configuration = entityRow.getString("CONFIGURATIONS") != null ? new JSONObject(entityRow.getString("CONFIGURATIONS")) : null;
        // The classes its configuration names (a request's child requests) stand before its template's.
        for (String kind : new String[] {"handler", "validator", "transformer"}) {
            if (configuration != null && configuration.has(kind)) {
                definition.put(kind, configuration.getString(kind));
            }
        }
        // Loads the feature map while the module is built, so later feature checks normally read
        // the cache.
        getFeatureMap();
    }

    public SDModule(JSONObject entityJSON, Long moduleId, Long subModuleId, Boolean isDynamicEntity, Row entityRow, String portal) {
        // Builds the same fields from a JSON definition instead of a template; unlike the other
        // constructor it does not copy handler, validator or transformer names from the
        // configuration.
        super(entityJSON, moduleId, subModuleId, isDynamicEntity, portal);
        this.id = (Long) entityRow.get("ENTITY_ID");
        this.apiPluralName = entityRow.getString("API_PLURAL_NAME");
        this.displayPluralName = entityRow.getString("DISPLAY_PLURAL_NAME");
        this.categoryId = (Long) entityRow.get("CATEGORY_ID");
        this.isDynamicEntity = isDynamicEntity;
        this.entityType = (String) entityRow.get("ENTITY_TYPE");
        this.createdBy = (Long) entityRow.get("CREATED_BY");
        this.status = (Long) entityRow.get("STATUS_ID");
        this.primaryField = entityRow.getString("PRIMARY_FIELD");
        this.icon = (Long) entityRow.get("ICON");
        this.canBeReferred = (Boolean) entityRow.get("CAN_BE_REFERRED");
        this.canAssociate = (Boolean) entityRow.get("CAN_ASSOCIATE");
        this.isDefault = (Boolean) entityRow.get("IS_DEFAULT");
        this.description = (String) entityRow.get("DESCRIPTION");
        this.isDefaultCustomizable = isDefault && entityRow.getBoolean("LOAD_FROM_DB") && entityRow.getBoolean("IS_CUSTOMIZABLE");
        this.helpdeskId = portal.equals("fw_default") ? -1L : Long.parseLong(portal);
        this.isESMModule = entityRow.getBoolean("IS_ESM");
        this.configuration = entityRow.getString("CONFIGURATIONS") != null ? new JSONObject(entityRow.getString("CONFIGURATIONS")) : null;
        getFeatureMap();
    }

    /**
     * The module of that id in the help desk's module registry; null when there is none.
     */
    public static SDModule getById(Long moduleId) {
        return SDModuleUtil.getModuleDetails(moduleId);
    }

    public Long getId() {
        return id;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public String getApiPluralName() {
        return apiPluralName;
    }

    public String getDisplayPluralName() {
        // The stored value is a message key passed through the i18n lookup; a null key is returned
        // as null without a lookup.
        if (displayPluralName != null) {
            return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayPluralName);
        }
        return displayPluralName;
    }

    public String getCategoryName() {
        if (categoryId == null) {
            return null;
        }
        return CustomModuleUtil.getCategoryName(categoryId);
    }

    public boolean isCustomModule() {
        // Compares the category's name, so a module with no category, and therefore a null name,
        // is never a custom module.
        return "custom_module".equals(getCategoryName());
    }

    public Long getIcon() {
        return this.icon;
    }

    public String getIconURL() {
        if (icon == null) {
            return null;
        }

        // For example, id 5 and icon 9 give "/api/v3/modules/5/images/9".
        return "/api/v3/modules/" + this.id + "/images/" + this.icon;
    }

    public boolean isActive() {
        // A module counts as active in either the published or the draft status; any other status
        // name, or none, makes it inactive.
        return "published".equals(CustomModuleUtil.getStatusName(getStatusId())) || "draft".equals(CustomModuleUtil.getStatusName(getStatusId()));
    }

    public boolean canBeReferred() {
        // Configuration-type modules can always be referred to, whatever the row's CAN_BE_REFERRED
        // flag says.
        return this.canBeReferred || getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION;
    }

    public boolean canAssociate() {
        return this.canAssociate;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public boolean isDefaultCustomizable() {
        return this.isDefaultCustomizable;
    }

    @Override
    public boolean isDynamicEntity() {
        return isDynamicEntity;
    }

    public String getDescription() {
        return description;
    }

    public CustomModuleConstants.CustomEntityType getCustomEntityType() {
        String entityType = this.entityType;
        CustomModuleConstants.CustomEntityType toRet = CustomModuleConstants.CustomEntityType.DEFAULT;
        // No entity type means DEFAULT; otherwise the upper-cased text must name an enum constant,
        // so "sub_form" gives SUB_FORM and an unknown name makes valueOf throw
        // IllegalArgumentException.
        if (entityType != null)
            toRet = CustomModuleConstants.CustomEntityType.valueOf(entityType.toUpperCase());
        return toRet;
    }

    public Long getStatusId() {
        return this.status;
    }

    public boolean isFeatureEnabled(String configName) {
        // Only the presence of the key is checked, not the feature's own settings.
        return getFeatureMap() != null && getFeatureMap().containsKey(configName);
    }

    public Map<String, SDFeature> getFeatureMap() {
        // Only a non-null lookup result is cached, and it is wrapped so that callers cannot modify
        // it through the returned map.
        if (sdFeatureMap == null) {
            Map<String, SDFeature> featureMap = SDConfigurationUtil.getEntityFeatureMap(this.id, this.categoryId, this.helpdeskId);
            this.sdFeatureMap = featureMap != null ? Collections.unmodifiableMap(featureMap) : null;
        }
        return this.sdFeatureMap;
    }

    public boolean isReportSupported() {
        return isFeatureEnabled("report");
    }

    public String getModuleEntityType() {
        return this.entityType;
    }

    public boolean isDraft() {
        return "draft".equals(CustomModuleUtil.getStatusName(getStatusId()));
    }

    public String getPrimaryField() {
        return primaryField;
    }

    public Long getHelpdeskId() {
        return helpdeskId;
    }

    public boolean isESMModule() {
    	return this.isESMModule;
    }

    public JSONObject getModuleDetailAsJSON() {
        JSONObject moduleObj = new JSONObject();
        // The id is sent as a string, not a number.
        moduleObj.put("id", id.toString());
        moduleObj.put("name", this.getName());
        moduleObj.put("api_plural_name", this.getApiPluralName());
        moduleObj.put("display_name", this.getDisplayValue());
        moduleObj.put("display_plural_name", this.getDisplayPluralName());
        moduleObj.put("entity_type", this.getModuleEntityType());

        // Any failure while building the icon URL is logged and the icon key is left out, so the
        // rest of the object is still produced.
        if (this.getIcon() != null) {
            try {
                String iconURL = InlineImageUtil.getInstance().getCacheContentURL("modules", this.getId(), this.getIcon());
                moduleObj.put("icon", new JSONObject().put("content-url", iconURL).put("id", this.getIcon()));
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while constructing module icon", e);
            }
        }
        moduleObj.put("primary_field", primaryField);
        moduleObj.put("is_default", this.isDefault);
        moduleObj.put("description", this.description);

        JSONObject features = new JSONObject();

        try {
            // Non-technicians never see the workflow feature; features are keyed by name, and an
            // exception anywhere in this block is logged and keeps whatever features were added
            // before it.
            Boolean isTechnician = ServiceDeskUtil.getInstance().isTechnician();
            if (this.getFeatureMap() != null) {
                this.getFeatureMap().values().forEach(feature -> {
                    if (isTechnician || !"workflow".equals(feature.getName())) {
                        features.put(feature.getName(), feature.getFeatureJSON());
                    }
                });
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Error while adding features", e);
        }

        moduleObj.put("features", features);

        JSONObject subEntityObj = new JSONObject();
        // Internal sub-entities are skipped; each entry is keyed by the name of the module it
        // refers to, so when two sub-entities refer to the same module only the last one is kept.
        this.getSubEntities().values().stream().filter(x -> !x.isInternal()).forEach(subEntity -> {
            JSONObject subEntityAsJSON = subEntity.getAsJSON();
            subEntityObj.put(subEntityAsJSON.getJSONObject("sub_entity").getString("name"), subEntityAsJSON);
        });
        moduleObj.put("sub_entities", subEntityObj);

        JSONArray operations = new JSONArray();
        for (Map.Entry<String, SDOperation> entry : this.getOperationMap().entrySet()) {
            SDOperation sdOperation = entry.getValue();
            // Works on a copy so that replacing or removing default values below leaves the
            // operation's stored JSON unchanged.
            JSONObject operationJSON = new JSONObject(sdOperation.getOperationJSON().toMap());
            // Default operations are never listed; a custom operation is listed when it has field
            // attributes or else a custom function, and is dropped when it has neither.
            if (!sdOperation.isDefault() && sdOperation.getFieldAttributes() != null && !sdOperation.getFieldAttributes().isEmpty()) {
                JSONArray fieldAttributes = operationJSON.getJSONArray("field_attributes");
                for (int i = 0; i < fieldAttributes.length(); i++) {
                    JSONObject fieldObj = fieldAttributes.getJSONObject(i);
                    // A default value whose text starts with "{" is parsed as a JSON object; when
                    // it has an id, that id is filled through PlaceHolderUtil for an ADD
                    // operation, so {"id":"x"} becomes the result of autoFill("x", field, ADD).
                    if (!fieldObj.isNull(SDOperation.DEFAULT_VALUE) && fieldObj.get(SDOperation.DEFAULT_VALUE) != null && fieldObj.get(SDOperation.DEFAULT_VALUE).toString().startsWith("{")) {
                        JSONObject defObj = new JSONObject(fieldObj.get(SDOperation.DEFAULT_VALUE).toString());
                        if (!defObj.isNull("id")) {
                            String defaultVal = defObj.getString("id");
                            Field field = EntityFields.getFieldByName(this, fieldObj.getString(SDOperation.FIELD_NAME));
                            try {
                                fieldObj.put(SDOperation.DEFAULT_VALUE, PlaceHolderUtil.autoFill(defaultVal, field, EntityOperation.ADD));
                            } catch (Exception e) {
                                LOGGER.severe("Placeholder failed for field " + field.getName() + " and id " + defaultVal);
                                // If the placeholder cannot be filled, the default value is
                                // removed instead of being sent unresolved.
                                fieldObj.remove(SDOperation.DEFAULT_VALUE);
                            }
                        }
                    }
                }
                operations.put(operationJSON);
            } else if (!sdOperation.isDefault() && sdOperation.getCustomFunction() != null) {
                operations.put(operationJSON);
            }
        }
        moduleObj.put("operations", operations);
        // The status is sent as both its id and its internal status name.
        moduleObj.put("status", new JSONObject().put("id", this.getStatusId()).put("internal_name", CustomModuleUtil.getStatusName(this.getStatusId())));

        return moduleObj;
    }

    public CustomPermission getModulePermission() {
        // Only custom modules whose type is neither SUB_FORM nor SUB_ENTITY have a permission; all
        // others get null.
        if (!isCustomModule() || getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM || getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY) {
            return null;
        }
        // Cached after the first non-null result; a null result is fetched again on the next call.
        if (customPermission == null) {
            customPermission = CustomPermissionUtil.getCustomPermission(id);
        }
        return customPermission;
    }

    public Map<String,SubEntity> getSubEntities() {
        // Not cached: each call asks SDConfigurationUtil again for this module's map.
        return SDConfigurationUtil.getSubEntitiesMap(this);
    }

    public void setParentEntity(SDModule parentEntity) {
        // Only the parent's name is kept, not a reference to the module.
        this.parentEntityName = parentEntity.getName();
    }

    public Set<SDModule> getChildEntities() {
        return childEntities;
    }

    public void addChildEntities(SDModule childEntity) {
        childEntities.add(childEntity);
    }

    public void removeChildEntity(SDModule childEntity) {
        childEntities.remove(childEntity);
    }

    public Map<String, SDOperation> getOperationMap() {
        return operationMap;
    }

    protected void addOperations() {

        // Each call replaces the list, the token map and the operation map with new ones before
        // refilling them from the operations array.
        operationList = new ArrayList<>();
        urlTokenVsOperationNameMap = new HashMap<>();
        operationMap = new HashMap<>();

        for (int i = 0; i < operations.length(); i++) {
            JSONObject operationJSON = operations.getJSONObject(i);
            // Names are lower-cased, and a missing name becomes the empty string; the URL token
            // gets a leading underscore unless it already has one, so "Approve" gets token
            // "_approve" while "_close" stays "_close".
            String operationName = operationJSON.optString("name").toLowerCase();
            String urlToken = operationName;
            if (!operationName.startsWith("_")) {
                urlToken = "_" + urlToken;
            }
            // Written into the JSON before SDOperation is built, so the operation's stored copy
            // also carries url_token.
            operationJSON.put("url_token", urlToken);
            // A name that does not match the pattern is only logged; the operation is still
            // registered.
            if (!NAMING_PATTERN.matcher(operationName).matches()) {
                LOGGER.severe("Incorrect Operation Name: " + operationName + " in entity " + this.getName() + ". " +
                        "Operation Name should only contain lower case, underscore and number. It should begin and end with lower case alphabet.");
            }
            // A repeated name overwrites the earlier entry in both maps, while operationList keeps
            // both operations.
            urlTokenVsOperationNameMap.put(urlToken, operationName);
            SDOperation operation = new SDOperation(operationJSON);
            operationList.add(operation);
            operationJSONMap.put(operation, operationJSON);
            operationMap.put(operationName, operation);
        }
    }

    public JSONObject getGeneralConfigurations() {
        // Returns the parsed object itself, not a copy, so a change made by one caller is seen by
        // every later caller.
        return configuration;
    }

}
