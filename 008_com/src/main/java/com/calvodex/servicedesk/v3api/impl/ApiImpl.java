/*
 * Implements ApiInterface by passing most calls to platform utilities: module checks, i18n, date
 * and display formatting, HTML text extraction and persistence lookup by bean name. Entity beans
 * go in and out of a per-entity LRU cache keyed by the entity's cacheKey and the record id, and
 * clones are passed each way. Password fields of the orguser, user and technician entities are
 * hashed with bcrypt, and the salt is left on the current APIRequest; other values use reversible
 * CryptoUtil. Selectable dynamic-field values are checked by counting matching picklist rows. Many
 * members return null, an empty string, false or their input unchanged, or do nothing.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

public class ApiImpl implements ApiInterface{
	
	private static Logger logger = Logger.getLogger(ApiImpl.class.getName());

	@Override
	public boolean isModuleEnabled(String module) {
		// Any exception from the lookup counts as "disabled" instead of reaching the caller.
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
		
		// Gives a new ApiCredentialImpl only when AuthUtil reports a user credential; otherwise
		// null, so callers must check for null.
		return AuthUtil.getUserCredential() !=null ? (new ApiCredentialImpl()) : null ;
	}

	@Override
	public void addToCache(Object key, Object value, String cacheSeg,List tables)throws Exception{
		// The key is cast to String, so a key of any other type throws ClassCastException;
		// cacheSeg is not used.
		CacheUtil.addToCache((String)key, value, tables);
	}

	@Override
	public Object getFromDOCache(Object key, String cacheSeg){
		// cacheSeg is ignored here as well, and the key must be a String.
		return CacheUtil.getFromCache((String)key);
	}

	/**
	 * To get cached object from Entity cacheKey.
	 * @param entity
	 * @param id
	 * @return
	 */
	@Override
	public Object getFromCache(Entity entity,Long id){
		EntityBeanObject cachedObj = null;
		// With no cacheKey the entity is not LRU-cached, and the method returns null just as on a
		// miss.
		String cacheKey = entity.getCacheKey();
		if(cacheKey!=null) {
			try {
				EntityBeanObject cachedObject =(EntityBeanObject)CacheUtil.getFromLRUCache(cacheKey,id);
				// The caller gets the result of clone(), not the instance held in the cache.
				cachedObj = cachedObject==null?null:(EntityBeanObject)cachedObject.clone();
			}catch (Exception ex) {
				// The exception is logged without its stack trace and null is returned, so a
				// failure looks like a cache miss.
				logger.log(Level.SEVERE,"Error while gettting LRU cache of cacke key : "+cacheKey);
			}
		}
		return cachedObj;
	}

	/**
	 * To store cache for an Entity that has cacheKey.
	 * @param entity
	 * @param cacheObj
	 * @param id
	 * @param operation
	 * @throws Exception
	 */
	@Override
	public void handleCache(Entity entity,Object cacheObj,Long id,EntityOperation operation)throws Exception{
		// A null object returns before the operation is checked, so even a DELETE does nothing
		// then.
		if(cacheObj == null){
			return;
		}
		// The clone is taken before cacheKey is checked, and the clone is what gets stored, not
		// the caller's object.
		EntityBeanObject beanObj = (EntityBeanObject)((EntityBeanObject)cacheObj).clone();
		String cacheKey = entity.getCacheKey();
		List<String> allTables = entity.getAllTables();
		if(cacheKey!=null) {
			try {
				// DELETE removes the id's entry; every other operation writes the clone along with
				// the entity's full table list.
				if (operation == EntityOperation.DELETE) {
					CacheUtil.removeFromLRUCache(cacheKey, id);
				} else {
					CacheUtil.addToLRUCache(cacheKey, id, beanObj, allTables);
				}
			}catch(DataAccessException e){
				logger.log(Level.SEVERE,"failed to populate the object in cache : ",e);
			}
		}
	}

	@Override
	public String decrypt(String encrypted) throws Exception {
		return CryptoUtil.decrypt(encrypted);
	}

	@Override
	public String encrypt(String object)throws Exception {
		// Cost factor 12 means 2^12 bcrypt rounds per hash.
		String salt = BCrypt.gensalt(12);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null){
			// The salt is kept on the current request as transient "SALT", so later steps of the
			// same request can read it.
			apiRequest.setTransientValue("SALT", salt);
		}
		// bcrypt output is a one-way hash; decrypt cannot reverse it.
		return AuthUtil.getEncryptedPassword(object, salt, "bcrypt");
	}

	@Override
	public String encrypt(String valueToEncrypt, Field field) throws Exception {
		String entityName = field.getEntity().getName();
		// Only PASSWORD fields on the orguser, user or technician entities are hashed. A PASSWORD
		// field on any other entity, and every non-password field, goes through reversible
		// CryptoUtil.
		if(field.getFieldType() == FieldType.PASSWORD && ( entityName.equals("orguser") || entityName.equals("user") || entityName.equals("technician"))){
			return this.encrypt(valueToEncrypt);
		}else{
			return CryptoUtil.encrypt(valueToEncrypt);	
		}
	}

	@Override
	public String decrypt(String encryptedValue, Field field) throws Exception {
		// The field is ignored, so every value goes to CryptoUtil, including bcrypt hashes, which
		// it cannot reverse.
		return CryptoUtil.decrypt(encryptedValue);
	}

	@Override
	public ReadOnlyPersistence getCachedPersistence() throws Exception {
		try {
			return (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
		}catch(DataAccessException de){
			throw de; 
		}catch(Exception ex){
			throw new DataAccessException(ex);
		}
	}

	@Override
	public Persistence getPersistence() throws Exception {
		try {
			return (Persistence) BeanUtil.lookup("Persistence");
		}catch(DataAccessException de){
			throw de;
		}catch(Exception ex){
			throw new DataAccessException(ex);
		}
	}

	@Override
	public Persistence getReadOnlyPersistence() throws Exception {
		try {
			// The bean named "PurePersistenceLite" is returned typed as a writable Persistence.
			return (Persistence) BeanUtil.lookup("PurePersistenceLite");
		}catch(DataAccessException de){
			throw de;
		}catch(Exception ex){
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
		try{
			return PlaceHolderUtil.autoFill(toReplace, field, operation);
		}catch(Exception e){
			// The failure is printed and null is returned, so callers cannot tell it apart from an
			// autofill that yields null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void addNotiticationJob(HashMap params) {

	}

	@Override
	public DynamicField getDynamicField(Field udfHolder,EntityBeanObject udfBean){
		// Always null.
		return null;
	}
	
	@Override
	public void deleteHTMLFile(Entity entity,Long recordId,Field field) throws Exception {}

	@Override
	public String extractTextFromHTML(String htmlValue) throws Exception {
		htmlValue = HtmlParser.getInstance().getPlainTextFromHtml(htmlValue);
		return htmlValue;
	}

	@Override
	public String getDescriptionFromFile(String dfsModule, String suffix, Long id) throws Exception{
		// Always the empty string, whatever the module, suffix or id.
		return "";
	}
	@Override
	public Object getFileObject(Object value, Entity entity) {
		return null;
	}

	@Override
	public String getHTMLContentFromFile(Entity entity, Long recordId, Field field) throws Exception {
		return null;
	}

	@Override
	public void storeHTMLContentInFile(Entity entity, Long recordId, Field field, EntityBeanObject htmlObj) throws Exception {
		
	}

	@Override
	public Map<String,Field> getDynamicFields(Field udfHolder) throws Exception {
		Entity entity = udfHolder.getEntity();
		// Assumes the entity's handler is a DefaultEntityHandler; any other handler type throws
		// ClassCastException.
		Map<String,Field>  dynamicFields=((DefaultEntityHandler)entity.getHandlerInstance()).getDynamicFields(udfHolder);
		return dynamicFields;
	}
	
	@Override
	public boolean hasValueForOperation(String placeHolder, EntityOperation oper) {
		return PlaceHolderUtil.hasValueForOperation(placeHolder, oper);
	}

	@Override
	public boolean validateDynamicFieldValue(DynamicField df, Object val) {
		boolean isValid = true;
		try {
			CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(df.getUdf_type());
			// A count query is run only for selectable types with no allowed-values list; every
			// other case is left to the field's own isValidValue.
			if (cusFieldType.isSelectable() && df.getAllowedValues() == null) {
				Set<String> udfVal = new HashSet<>();
				int inputCnt = 0;
				if (df.isCollection()) {
					// A collection value must be a JSONArray. Set.add returns false on repeats, so
					// ["a","b","a"] gives inputCnt 2.
					JSONArray valArr = (JSONArray) val;
					for (int i = 0; i < valArr.length(); i++) {
						if (udfVal.add(valArr.getString(i))) {
							inputCnt++;
						}
					}
				} else {
					// A single value must be a String, or the cast throws ClassCastException,
					// which is not caught here.
					udfVal.add((String) val);
					inputCnt++;
				}
				
				// The handler's UDF config table name picks which picklist table is queried.
				String udfConfig = ((DefaultEntityHandler)df.getEntity().getHandlerInstance()).getUDFConfigTable(df.getEntity().getName());
				
				SelectQuery query = null;
				Criteria condition = null;
				if ("COLUMNALIASES".equals(udfConfig)) {
					query = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
					query.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID").count());
					String tableName = df.getTableName();
					// When the holder has a UDF template table, picklist rows are matched on the
					// module name instead of the field's own table name.
					if(df.getUdfHolder().getUdfTemplateTableName() != null){
						tableName = df.getUdfHolder().getUdfModuleName();
					}
					condition = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
					condition = condition.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), df.getColumnName(), QueryConstants.EQUAL));
					condition = condition.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), udfVal.toArray(), QueryConstants.IN, false));
					query.setCriteria(condition);
				} else if ("CUSTOMMODULES".equals(udfConfig)) {
					condition = new Criteria(Column.getColumn("CustomPickListValues", "FIELDID"), df.getId(), QueryConstants.EQUAL);
					// Picklist entries marked deleted do not count as matches.
					condition = condition.and(new Criteria(Column.getColumn("CustomPickListValues", "DELETED"), false, QueryConstants.EQUAL));
					condition = condition.and(new Criteria(Column.getColumn("CustomPickListValues", "VALUE"), udfVal.toArray(), QueryConstants.IN,
							false));
					query = new SelectQueryImpl(Table.getTable("CustomPickListValues"));
					query.addSelectColumn(Column.getColumn("CustomPickListValues", "PICKLISTID").count());
					query.setCriteria(condition);
				}
				try {
					long size = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
					// The value is valid only when the match count reaches the number of distinct
					// inputs. For example, 2 distinct inputs and 1 matching row gives 1 < 2, so
					// the value is invalid.
					if (size < inputCnt) {
						isValid = false;
					}
				} catch (Exception ex) {
					// Any query failure makes the value invalid.
					logger.log(Level.SEVERE, ex.getMessage());
					ex.printStackTrace();
					isValid = false;
				}

			} else {
				isValid = df.isValidValue(val);
			}
		} catch (SDPAPIException e) {
			e.printStackTrace();
			isValid = false;
		}
		return isValid;
	}
	public Entity getEntityByName(String name) {
		return null;
	}

	@Override
	public FileObject getFileObject(Field field, Object value) throws Exception {
		// Always null.
		return null;
	}

	@Override
	public String getDisplayValue(Field field, Object value) throws Exception {
		// Passed to SDPAPIUtil unchanged.
		return SDPAPIUtil.getDisplayValue(field, value);
	}

	@Override
	public String getContextSpecificSequenceName(String name) {
		// The name is returned unchanged; no context is applied.
		return name;
	}

	@Override
	public Object getFormattedValueForValidation(Field field, Object origValue, Object formattedValue) throws SDPAPIException {
		// origValue is ignored and the formatted value is passed through.
		return formattedValue;
	}

	@Override
	public String longdateToString(long id, String format) {
		// Formats the long value with the given pattern using DateTime.
		return DateTime.longdateToString(id, format);
	}

	@Override
	public String getMessageForErrorCode(int errorCode) {
		// Builds the key from the code, so error 4001 looks up "apicodes.4001".
		return SDPAPIUtil.getI18NString("apicodes."+errorCode);
	}

	@Override
	public JSONArray getDynamicFieldConstraints(String fieldType, Long id) throws Exception {
		// Always null, as are the two lookups below.
		return null;
	}

	@Override
	public Entity getDynamicEntity(String module, Entity parentEntity) {
		return null;
	}

	@Override
	public Entity getEntityByPath(String path) {
		return null;
	}
	
}
