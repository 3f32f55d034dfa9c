/*
 * Adapts the generic v3 API framework's ApiInterface to the help desk by answering its calls for
 * module status, credentials, caching, persistence beans, encryption, i18n messages, value
 * formatting, entity lookup and user-defined field (UDF) handling, mostly by delegating to
 * existing utilities. The class keeps no per-call state in fields; per-request data comes from
 * APIContext, which the encryption and picklist-validation paths read. UDF picklist values pass
 * through three steps: transformInputUDFPickListValue turns incoming {id, name} objects into
 * stored option names, validateDynamicFieldValue checks those names against UDF_PickListValues,
 * and transformOutputUDFPickListValue turns stored names back into {id, name} objects. Several
 * hooks return a fixed null or false, or return the input unchanged.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Some of the properties defined here are interface specific and has to be
 * implemented accordingly
 *
 */
public class ApiImpl implements ApiInterface {

    private static final Logger LOGGER = Logger.getLogger(ApiImpl.class.getName());

    @Override
    public boolean isModuleEnabled(String module) {
        // Any failure while checking the module, including a lookup error, is reported as the
        // module being disabled instead of being propagated.
        try {
            return ServiceDeskUtil.getInstance().isModuleEnabled(module);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isDevelopmentBuild() {
        return false;
    }

    @Override
    public ApiCredential getApiCredential() {
        // A credential object is created only when the authentication layer reports a current user
        // credential; otherwise the caller gets null.
        return AuthUtil.getUserCredential() != null ? new ApiCredentialImpl() : null;
    }

    @Override
    public void addToCache(Object key, Object value, String cacheSeg, List tables) throws Exception {
        // The cache segment argument is ignored and the key must be a String, since it is cast
        // before delegating; the table list is handed to CacheUtil together with the value.
        CacheUtil.addToCache((String) key, value,tables);
    }

    @Override
    public Object getFromDOCache(Object key, String cacheSeg) {
        // Uses the same String cast of the key as addToCache, and cacheSeg plays no part in the
        // lookup.
        return CacheUtil.getFromCache((String) key);
    }

    /**
     * Reads an entity bean from the LRU cache under the entity's cache key and the record id, and
     * returns a clone so callers can change the result without altering the cached copy. Returns
     * null when the entity has no cache key, when nothing is cached for the id, or when the lookup
     * or clone throws; only the last case is logged.
     */
    public Object getFromCache(Entity entity, Long id) {
        EntityBeanObject cachedObj = null;
        String cacheKey = entity.getCacheKey();
        if (cacheKey != null) {
            try {
                EntityBeanObject cachedObject = (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, id);
                cachedObj = cachedObject == null ? null : (EntityBeanObject) cachedObject.clone();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error while gettting LRU cache of cacke key : " + cacheKey);
            }            
        }
        return cachedObj;
    }

    @Override
    public void handleCache(Entity entity, Object cacheObj, Long id, EntityOperation operation) throws Exception {
        if (cacheObj == null) {
            return;
        }
        // Cloning before storing keeps the cached bean independent of the caller's object, which
        // may keep changing after this call; the clone is made before the cache-key check, so it
        // also happens for entities without a key.
        EntityBeanObject beanObj = (EntityBeanObject) ((EntityBeanObject) cacheObj).clone();
        String cacheKey = entity.getCacheKey();
        List<String> allTables = entity.getAllTables();
        if (cacheKey != null) {
            try {
                // A delete evicts the id, and any other operation stores the clone under the id
                // together with all of the entity's tables. Only DataAccessException is caught and
                // logged here; other exceptions reach the caller.
                if (operation == EntityOperation.DELETE) {
                    CacheUtil.removeFromLRUCache(cacheKey, id);
                } else {
                    CacheUtil.addToLRUCache(cacheKey, id, beanObj, allTables);
                }
            } catch (DataAccessException e) {
            	LOGGER.log(Level.SEVERE, "failed to populate the object in cache : ", e);
            }
        }
    }

    @Override
    public String decrypt(String encrypted) throws Exception {
        return CryptoUtil.decrypt(encrypted);
    }

    /**
     * Produces a one-way bcrypt hash with a fresh salt of cost 12 on every call. When APIContext
     * returns a request, the salt is also stored on it as the transient value SALT, where code
     * handling the same request can read the salt that was used.
     */
    @Override
    public String encrypt(String object) throws Exception {
        String salt = BCrypt.gensalt(12);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            apiRequest.setTransientValue("SALT", salt);
        }
        return AuthUtil.getEncryptedPassword(object, salt, "bcrypt");
    }

    @Override
    public String encrypt(String valueToEncrypt, Field field) throws Exception {
        String entityName = field.getEntity().getName();
        // Password fields of the orguser, user and technician entities are hashed with bcrypt and
        // cannot be decrypted; every other field value is encrypted reversibly with CryptoUtil.
        // Example: a PASSWORD field on technician goes to encrypt(String), while a PASSWORD field
        // on any other entity name goes to CryptoUtil.encrypt.
        if(field.getFieldType() == FieldType.PASSWORD && (entityName.equals("orguser") || entityName.equals("user") || entityName.equals("technician"))){
            return encrypt(valueToEncrypt);
        }
        return CryptoUtil.encrypt(valueToEncrypt);
    }

    @Override
    public String decrypt(String encryptedValue, Field field) throws Exception {
        // The field is not consulted; the value is decrypted with CryptoUtil whatever its type or
        // entity.
        return CryptoUtil.decrypt(encryptedValue);
    }

    @Override
    public ReadOnlyPersistence getCachedPersistence() throws Exception {
        // A DataAccessException from the lookup is rethrown as is, so it is not wrapped twice. Any
        // other failure, including a ClassCastException from the cast inside the try, is wrapped
        // in a DataAccessException, so callers deal with one exception type.
        try {
            return (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
        } catch (DataAccessException de) {
            throw de;
        } catch (Exception ex) {
            throw new DataAccessException(ex);
        }
    }

    @Override
    public Persistence getPersistence() throws Exception {
        try {
            return (Persistence) BeanUtil.lookup("Persistence");
        } catch (DataAccessException de) {
            throw de;
        } catch (Exception ex) {
            throw new DataAccessException(ex);
        }
    }

    @Override
    public Persistence getReadOnlyPersistence() throws Exception {
        try {
            // Looks up the bean registered as PurePersistenceLite and maps exceptions the same way
            // as getCachedPersistence.
            return (Persistence) BeanUtil.lookup("PurePersistenceLite");
        } catch (DataAccessException de) {
            throw de;
        } catch (Exception ex) {
            throw new DataAccessException(ex);
        }
    }

    @Override
    public DButilities getDBUtilitiesInstance() {
        return DBUtilitiesOP.getInstance();
    }

    @Override
    public String getI18nMsg(String i18NKey) {
        return SDPAPIUtil.getI18NString(i18NKey);
    }

    @Override
    public String getI18nMsg(String i18NKey, Object[] params) {
        return SDPAPIUtil.getI18NString(i18NKey, params);
    }

    @Override
    public Long getMandatoryUserID() throws Exception {
        // The system user id from ServiceDeskUtil is returned as the mandatory user id.
        return ServiceDeskUtil.getInstance().getSystemUser();
    }

    @Override
    public Object getDoubleObject(Object value) {
        return SDPAPIUtil.getDoubleObject(value);
    }

    @Override
    public Object getDateOrDateTimeObject(Object value, Field field) throws Exception {
        return SDPAPIUtil.getDateOrDateTimeObject(value, field);
    }

	@Override
	public JSONObject getDateTimeObject(Object value) throws Exception {
		return SDPAPIUtil.getDateTimeObject(value);
	}

    @Override
    public Object getTimeDiffObject(Object value) {
        return SDPAPIUtil.getTimeDiffObject(value);
    }

    @Override
    public Object getPlaceHolderReplaceValue(String toReplace, Field field, EntityOperation operation) throws Exception {
        try {
            // Any failure during placeholder auto-fill is printed and turned into null, so the
            // caller receives no replacement value instead of an exception.
            return PlaceHolderUtil.autoFill(toReplace, field, operation);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void addNotiticationJob(HashMap params) {
    }

    @Override
    public DynamicField getDynamicField(Field udfHolder, EntityBeanObject udfBean) {
        return null;
    }

    @Override
    public void deleteHTMLFile(Entity entity, Long id, Field field) throws Exception {
        
    }

    @Override
    public String extractTextFromHTML(String htmlValue) throws Exception {
         htmlValue = HtmlParser.getInstance().getPlainTextFromHtml(htmlValue);
         return htmlValue;
    }

   @Override
    public String getDescriptionFromFile(DataObject dobj, Field field, String dfsModule, String suffix, Long id) throws Exception {
    	// Reads the field's description from an attachment: the attachment id comes from the first
    	// row of the field's table in the given DataObject, and the content is read through
    	// AttachmentUtil. Returns an empty string when the table is absent, the attachment column
    	// is null or the content is empty; the dfsModule, suffix and id arguments are not used.
    	String description = "";
        if(dobj.containsTable(field.getTableName())) {
        	Iterator tmpItr=dobj.getRows(field.getTableName());
        	Row tmpRow=(Row)tmpItr.next();
        	Long attachID=(Long)tmpRow.get(field.getAttachmetColumnName());
        	if(attachID != null) {
        		String content=AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
        		if(content.length()>0) {
        			description=content;
        		}
        	}
        }
        return description;
    }

    @Override
    public Object getFileObject(Object value, Entity entity) {
        return null;
    }

    @Override
    public String getHTMLContentFromFile(Entity entity, Long id, Field field) throws Exception {
        return null;
    }

    @Override
    public void storeHTMLContentInFile(Entity entity, Long id, Field field, EntityBeanObject bean) throws Exception {
    }

    @Override
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        Entity entity = udfHolder.getEntity();
        // Delegates to the entity's handler, which must be a DefaultEntityHandler, because any
        // other handler type makes this cast throw ClassCastException.
        Map<String, Field> dynamicFields = ((DefaultEntityHandler) entity.getHandlerInstance()).getDynamicFields(udfHolder);
        return dynamicFields;
    }

    @Override
    public boolean hasValueForOperation(String placeHolder, EntityOperation oper) {
        return PlaceHolderUtil.hasValueForOperation(placeHolder, oper);
    }

    /**
     * Accepts http, https, ftp, ftps, gopher, telnet and nntp URLs written with "://", plus
     * mailto: and news: links, each followed by one or more percent-escaped bytes or allowed URL
     * characters. The pattern is anchored at both ends, so the whole value has to fit.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
    	    "^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))" +
    	            "(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)" +
    	            "([).!';/?:,][[:blank:]])?$");

    /**
     * Validates one UDF value with three independent checks: URL format, the selection-count limit
     * for multi-valued category fields, and membership of picklist values in UDF_PickListValues. A
     * failure throws SDPAPIException carrying the field name.
     */
    @Override
    public void validateDynamicFieldValue(DynamicField dynamicField, Object value, Object currentValuesInDB) throws Exception {
        CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(dynamicField.getDisplayType());
        if (cusFieldType.equals(CustomModuleConstants.CustomFieldType.URL)) {
            // The value must be a String here, because it is cast directly. A value that does not
            // match URL_PATTERN is still accepted if File.exists reports true for it as a path;
            // otherwise code 4001 is thrown.
            String url = (String) value;
            Matcher matcher = URL_PATTERN.matcher(url);
            if (!matcher.matches()) {
                File file = new File(url);
                if(!file.exists()) {
                    throw new SDPAPIException(4001, dynamicField.getName());
                }
            }
        }
        //Checking Allowed Options Length in case of UDF Selection fields
        String category = null;
        JSONObject additionalInfo = dynamicField.getAdditionalInfo();
        // A field with additional info belongs to a category, whose name is read here and reused
        // below to map template tables. For collections, a non-empty selection larger than the
        // category agent's maximum is rejected; for example, four options against a limit of three
        // throw UDF_OPTION_SELECTION_LIMIT_EXCEEDED. An empty array skips the limit lookup.
        if (additionalInfo != null) {
            JSONObject categoryObj = additionalInfo.getJSONObject("category");
            category = categoryObj.getString("name");
            if (dynamicField.isCollection()) {
                int selectedOptionsCount = ((JSONArray) value).length();
                if (selectedOptionsCount > 0) {
                    AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
                    int allowedLimit = udfAgent.getMaxOptionsAllowedToSelect();
                    if (selectedOptionsCount > allowedLimit) {
                        throw new SDPAPIException(APICodes.CodeEnum.UDF_OPTION_SELECTION_LIMIT_EXCEEDED.getCode(), dynamicField.getName());
                    }
                }
            }
        }
        //Validate that the given values are among the allowed PickList values
        if (cusFieldType.isSelectable() && dynamicField.getRefEntityName() == null) {
            // Collecting into a Set removes duplicate selections, so the count compared with the
            // database below is the number of distinct values.
            Set<String> valueList = new HashSet<>();
            if (dynamicField.isCollection()) {
                JSONArray valArr = (JSONArray) value;
                for (int index = 0; index < valArr.length(); index++) {
                    valueList.add(valArr.getString(index));
                }
            } else {
                valueList.add((String) value);
            }
            // Values equal to what is already stored are removed, so only new values are checked
            // against the database. Example: stored ["A","B"] and input ["A","C"] leave {"C"}; if
            // nothing new remains, the query is skipped.
            if (currentValuesInDB != null) {
                //if this is an update we can avoid fetching data
                if (dynamicField.isCollection()) {
                    JSONArray currentValuesArray = new JSONArray(currentValuesInDB.toString());
                    for (int index = 0; index < currentValuesArray.length(); index++) {
                        valueList.remove(currentValuesArray.getString(index));
                    }
                } else {
                    valueList.remove(currentValuesInDB.toString());
                }
            }
            if (!valueList.isEmpty()) {
                // Use valueList only for selecting values from db
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
                // Counts matching picklist rows instead of fetching them, restricted to the
                // field's table and column, the candidate values, and rows not marked deleted.
                selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID").count());
                Field udfHolder = dynamicField.getUdfHolder();
                String tableName = dynamicField.getTableName();
                // When the holder uses a template table, picklist rows are stored under a
                // different table name. For category fields, the category's map from UDF table to
                // template table is searched in reverse for the field's table; otherwise the
                // holder's UDF module name is used. If no map entry matches, the field's own table
                // name stays.
                if (udfHolder.getUdfTemplateTableName() != null) {
                    if (additionalInfo != null) {
                        Map<String, String> udfTableVsTemplateTableMap = AdditionalFieldUtil.getUDFTableVsTemplateTableMap(category, APIContext.getAPIRequest().entity.getName());
                        for (Entry<String, String> entry : udfTableVsTemplateTableMap.entrySet()) {
                            if (tableName.equals(entry.getValue())) {
                                tableName = entry.getKey();
                                break;
                            }
                        }
                    } else {
                        tableName = udfHolder.getUdfModuleName();
                    }
                }
                Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), dynamicField.getColumnName(), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), valueList.toArray(), QueryConstants.IN, false));
                criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "IS_DELETED"), false, QueryConstants.EQUAL));
                selectQuery.setCriteria(criteria);
                // The count must equal the number of distinct values: with {"C"} it must be 1, and
                // 0, meaning the option is unknown or deleted, throws 4001.
                long size = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
                if (size != valueList.size()) {
                    throw new SDPAPIException(4001, dynamicField.getName());
                }
            }
        }
    }

    @Override
    public FileObject getFileObject(Field field, Object value) throws Exception {
        return null;
    }

    @Override
    public String getDisplayValue(Field field, Object value) throws Exception {
        return SDPAPIUtil.getDisplayValue(field, value);
    }

    @Override
    public String getContextSpecificSequenceName(String name) {
        return name;
    }

    @Override
    public Object getFormattedValueForValidation(Field field, Object origValue, Object formattedValue) throws SDPAPIException {
        // A double field is validated against its original input in string form instead of the
        // formatted value; every other type gets the formatted value back.
        if(field.getType().equals("double")) {
            return origValue.toString();
        }
        
        return formattedValue;
    }

    @Override
    public String longdateToString(long id, String format) {
        return DateTime.longdateToString(id, format);
    }

    @Override
    public String getMessageForErrorCode(int errorCode){
        // Builds the i18n key from the code; for example, 4001 becomes apicodes.4001.
        return SDPAPIUtil.getI18NString("apicodes."+ errorCode);
    }

    /**
     * Lists the ten entity names whose UDF picklist values the two transform methods convert; for
     * any other entity both methods leave the JSON unchanged.
     */
    private final List<String> entitiesForUdfPickListConv = Arrays.asList("change", "change_template", "project", "project_template", "worklog", "orguser", "user", "technician","problem","purchase_order");

    /**
     * Rewrites incoming picklist values in place so that each holds the stored option name instead
     * of an {id, name} object. Unknown keys throw 4011 and ids that match no picklist row throw
     * 4001. Null values and fields that are not selectable or that refer to another entity are
     * left unchanged.
     */
    @Override
    public void transformInputUDFPickListValue(Field udfHolder, JSONObject inputObj) throws Exception {
        if (entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
            Map<Field, Long> fieldVsPickListId = new HashMap<>();
            Map<Field, List<Long>> fieldVsMultiSelectIds = new HashMap<>();
            String pickListTable = null, multiSelectTable = null;
            // JSONObject.getNames returns null for an object with no keys, so an empty array is
            // used instead and the loop does nothing.
            String[] keys = JSONObject.getNames(inputObj) == null ? new String[] {} : JSONObject.getNames(inputObj);
            fieldLoop:
            for (String key : keys) {
                if (!inputObj.isNull(key)) {
                    Object value = inputObj.get(key);
                    DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, key);
                    if (dynamicField == null) {
                        throw new SDPAPIException(4011, key);
                    }
                    if (dynamicField.isSelectable() && dynamicField.getRefEntity() == null) {
                        JSONObject jsonObject = null;
                        List<Long> pickListIds = new ArrayList<>();
                        JSONArray jsonArray;
                        // MultiSelect and CheckBox values arrive as arrays, and any other
                        // selectable type is wrapped in a one-element array so that one loop walks
                        // both. Only the table of the last field seen of each kind is kept, and
                        // that table is used for the lookups below.
                        if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
                            jsonArray = (JSONArray) value;
                            multiSelectTable = dynamicField.getTableName();
                        } else {
                            jsonArray = new JSONArray();
                            jsonArray.put(value);
                            pickListTable = dynamicField.getTableName();
                        }
                        for (int index = 0; index < jsonArray.length(); index++) {
                            try {
                                // Each element must parse as a JSON object that passes the
                                // IDNameJson template. A template failure throws 4001, while a
                                // JSONException skips the whole field through the label and leaves
                                // its input as given; for example, a single picklist sent as the
                                // plain string "High" cannot be parsed as an object, so it stays
                                // "High".
                                ParameterRule parameterRule = new ParameterRule("input", null);
                                if (dynamicField.getRefEntity() != null) {
                                    parameterRule.setJSONTemplate(dynamicField.getRefEntityName() + "_unique");
                                } else {
                                    parameterRule.setJSONTemplate("IDNameJson");
                                }
                                jsonObject = JSONTemplateRule.validateJSONObject(new JSONObject(jsonArray.get(index).toString()), parameterRule);
                            } catch (IAMSecurityException exception) {
                                throw new SDPAPIException(4001, key);
                            } catch (JSONException jsonException) {
                                continue fieldLoop;
                            }
                            // For Pick List and Radio fields only the first element is used: a
                            // name replaces the value directly, while an id alone is queued for a
                            // database lookup. For multi-valued fields only id-only entries are
                            // collected, and named entries are handled in the second pass below.
                            if ((!jsonObject.isNull("name")) && (dynamicField.getDisplayType().equals("Pick List") || dynamicField.getDisplayType().equals("Radio"))) {
                                inputObj.put(key, jsonObject.get("name"));
                                break;
                            } else if (jsonObject.isNull("name") && (dynamicField.getDisplayType().equals("Pick List") || dynamicField.getDisplayType().equals("Radio"))) {
                                fieldVsPickListId.put(dynamicField, jsonObject.getLong("id"));
                                break;
                            } else if (jsonObject.isNull("name")) {
                                pickListIds.add(jsonObject.getLong("id"));
                            }
                        }
                        // The id list is stored even when it is empty, so every multi-valued field
                        // that reaches this point is rewritten below, including one sent with
                        // names only.
                        if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
                            fieldVsMultiSelectIds.put(dynamicField, pickListIds);
                        }
                    }
                }
            }
            if (!fieldVsPickListId.isEmpty()) {
                // When the holder uses a template table, single-select rows are looked up under
                // the holder's UDF module name instead of the field's table.
                if (udfHolder.getUdfTemplateTableName() != null) {
                    pickListTable = udfHolder.getUdfModuleName();
                }
                // One query fetches all queued single-select ids, and each field's row is then
                // found in memory by id and column name. Example: an input of {"id": 7} becomes
                // "Low" if row 7 for that column holds Low. A missing row makes row.get fail,
                // which is turned into 4001.
                SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
                selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), pickListTable, QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), fieldVsPickListId.values().toArray(), QueryConstants.IN)));
                DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
                for (Entry<Field, Long> entry : fieldVsPickListId.entrySet()) {
                    Field field = entry.getKey();
                    Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), entry.getValue(), QueryConstants.EQUAL);
                    filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), field.getColumnName(), QueryConstants.EQUAL));
                    Row row = null;
                    try {
                        row = dataObject.getRow("UDF_PickListValues", filterCriteria);
                        inputObj.put(field.getName(), row.get("VALUE"));
                    } catch (Exception exception) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                }
            }
            // Multi-valued fields are rebuilt from their input arrays: names are copied, and ids
            // are resolved from one batch query over the multi-select table. The query is skipped
            // when no ids were sent, which happens only when every element has a name, so
            // dataObject is never read in that case. Example: [{"id": 5}, {"name": "Blue"}]
            // becomes ["Red", "Blue"] when row 5 holds Red.
            if (!fieldVsMultiSelectIds.isEmpty()) {
                List<Long> pickListIds = new ArrayList<>();
                fieldVsMultiSelectIds.forEach((k, v) -> pickListIds.addAll(v));
                DataObject dataObject = null;
                if (!pickListIds.isEmpty()) {
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
                    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                    Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), multiSelectTable, QueryConstants.EQUAL);
                    selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), pickListIds.toArray(), QueryConstants.IN)));
                    dataObject = DataAccessUtil.getInstance().get(selectQuery);
                }
                for (Entry<Field, List<Long>> entry : fieldVsMultiSelectIds.entrySet()) {
                    Field dynamicField = entry.getKey();
                    JSONArray convertedArray = new JSONArray();
                    JSONArray jsonArray = inputObj.getJSONArray(dynamicField.getName());
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jsonObject = new JSONObject(jsonArray.get(index).toString());
                        if (!jsonObject.isNull("name")) {
                            convertedArray.put(jsonObject.get("name"));
                        } else {
                            Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), jsonObject.get("id"), QueryConstants.EQUAL);
                            filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), dynamicField.getColumnName(), QueryConstants.EQUAL));
                            Row row = null;
                            try {
                                row = dataObject.getRow("UDF_PickListValues", filterCriteria);
                                convertedArray.put(row.get("VALUE"));
                            } catch (Exception exception) {
                                throw new SDPAPIException(4001, dynamicField.getName());
                            }
                        }
                    }
                    inputObj.put(dynamicField.getName(), convertedArray);
                }
            }
        }
    }

    /**
     * Works in the opposite direction to the input transform: stored option names in the record's
     * JSON are replaced by {id, name} objects. Any exception is logged and stops the conversion,
     * so fields already processed keep their new form and the rest keep their stored names.
     */
    @Override
    public void transformOutputUDFPickListValue(Field udfHolder, JSONObject udfHolderData) {
        if (entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
            try {
                Map<DynamicField, Set<String>> pickListValuesMap = new HashMap<>();
                String[] keys = JSONObject.getNames(udfHolderData) == null ? new String[] {} : JSONObject.getNames(udfHolderData);
                String pickListTable = null, multiSelectTable = null;
                for (String key : keys) {
                    DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, key);
                    // Only selectable fields with a non-null value are collected; multi-valued
                    // fields contribute every array entry and single values are read as strings.
                    // As in the input transform, only the last table of each kind is kept.
                    if (dynamicField.isSelectable() && !udfHolderData.isNull(key)) {
                        Set<String> pickListValues = new HashSet<>();
                        if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
                            JSONArray jsonArray = udfHolderData.getJSONArray(key);
                            for (int index = 0; index < jsonArray.length(); index++) {
                                pickListValues.add(jsonArray.getString(index));
                            }
                            multiSelectTable = dynamicField.getTableName();
                        } else {
                            pickListValues.add(udfHolderData.getString(key));
                            pickListTable = dynamicField.getTableName();
                        }
                        pickListValuesMap.put(dynamicField, pickListValues);
                    }
                }
                if (!pickListValuesMap.isEmpty()) {
                    if (udfHolder.getUdfTemplateTableName() != null) {
                        pickListTable = udfHolder.getUdfModuleName();
                    }
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
                    selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
                    // One query fetches rows whose table is either the single-select or the
                    // multi-select table and whose value is any collected name. Each field is then
                    // matched in memory by its own values, column and table.
                    Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), new String[] { pickListTable, multiSelectTable }, QueryConstants.IN);
                    List<String> pickListValues = new ArrayList<>();
                    pickListValuesMap.forEach((k, v) -> pickListValues.addAll(v));
                    criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), pickListValues.toArray(), QueryConstants.IN));
                    selectQuery.setCriteria(criteria);
                    DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
                    for (Entry<DynamicField, Set<String>> entry : pickListValuesMap.entrySet()) {
                        DynamicField dynamicField = entry.getKey();
                        Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), entry.getValue().toArray(), QueryConstants.IN);
                        filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), entry.getKey().getColumnName(), QueryConstants.EQUAL));
                        // A multi-valued field becomes an array with one {id, name} object per
                        // matching row, so stored names that have no row drop out of the output. A
                        // single-valued field with no matching row keeps its stored string;
                        // otherwise it becomes an {id, name} object.
                        if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) {
                            filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), multiSelectTable, QueryConstants.EQUAL));
                            Iterator<Row> iterator = dataObject.getRows("UDF_PickListValues", filterCriteria);
                            JSONArray jsonArray = new JSONArray();
                            while (iterator.hasNext()) {
                                Row row = iterator.next();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("id", row.get("PickListID"));
                                jsonObject.put("name", row.get("VALUE"));
                                jsonArray.put(jsonObject);
                            }
                            udfHolderData.put(dynamicField.getName(), jsonArray);
                        } else {
                            filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), pickListTable, QueryConstants.EQUAL));
                            Row row = dataObject.getRow("UDF_PickListValues", filterCriteria);
                            if (row == null) {
                                continue;
                            }
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", row.get("PickListID"));
                            jsonObject.put("name", row.get("VALUE"));
                            udfHolderData.put(dynamicField.getName(), jsonObject);
                        }
                    }
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Error occurred in deconversion layer of udf pick list values", exception);
            }
        }
    }

    @Override
    public Entity getEntityByName(String name) {
        // A null or blank name returns null without consulting SDModuleUtil.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        // The modules made on the help desk (custom modules, associations) as SDModuleUtil makes them.
        return SDModuleUtil.getModuleDetails(name);
    }

    @Override
    public Entity getEntityByPath(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        // Everything after the first slash is used as the API plural name, and a path with no
        // slash is used whole because indexOf returns -1. Example: "/changes" and "changes" both
        // look up "changes".
        String pathToken = path.substring(path.indexOf("/") + 1);
        return SDModuleUtil.getModuleDetailByApiPluralName(pathToken);
    }

    @Override
    public Entity getDynamicEntity(String path, Entity parentEntity) {
        // The parent entity is ignored, so resolution depends on the path alone.
        return getEntityByPath(path);
    }

    @Override
    public Map<String, Constraint> getFieldConstraints(Field field) {
        return null;
    }

    @Override
    public String getCurrentPortalType() {
        String portal = null;
        try {
            // A failure to read the portal short name is logged at FINE level and yields null.
            portal = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Cannot get Portal Type : ", e);
        }
        return portal;
    }

	@Override
	public String getSecurityFilterContext() throws Exception {
		// Returns the context path of the request that SecurityUtil reports as current.
		return SecurityUtil.getContextPath(SecurityUtil.getCurrentRequest());
	}
}
