package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the API framework asks of the product it serves: its user, messages, caches, crypto,
 * date and value formats, additional fields and custom-module entities. The product's class is
 * named by "api_interface" in the entity registry.
 */
public interface ApiInterface {

	boolean isModuleEnabled(String module);

	boolean isDevelopmentBuild();

	/**
	 * The signed-in user, or null.
	 */
	ApiCredential getApiCredential();

	void addToCache(Object key, Object value, String cacheSeg, List tables) throws Exception;

	Object getFromDOCache(Object key, String cacheSeg);

	Object getFromCache(Entity entity, Long id);

	void handleCache(Entity entity, Object cacheObj, Long id, EntityOperation operation) throws Exception;

	String decrypt(String encrypted) throws Exception;

	String encrypt(String object) throws Exception;

	String encrypt(String valueToEncrypt, Field field) throws Exception;

	String decrypt(String encryptedValue, Field field) throws Exception;

	ReadOnlyPersistence getCachedPersistence() throws Exception;

	Persistence getPersistence() throws Exception;

	Persistence getReadOnlyPersistence() throws Exception;

	DButilities getDBUtilitiesInstance();

	String getI18nMsg(String i18NKey);

	String getI18nMsg(String i18NKey, Object[] params);

	/**
	 * The user a call is made for when no one is signed in.
	 */
	Long getMandatoryUserID() throws Exception;

	Object getDoubleObject(Object value);

	Object getDateOrDateTimeObject(Object value, Field field) throws Exception;

	JSONObject getDateTimeObject(Object value) throws Exception;

	Object getTimeDiffObject(Object value);

	Object getPlaceHolderReplaceValue(String toReplace, Field field, EntityOperation operation) throws Exception;

	void addNotiticationJob(HashMap params);

	DynamicField getDynamicField(Field udfHolder, EntityBeanObject udfBean);

	void deleteHTMLFile(Entity entity, Long id, Field field) throws Exception;

	String extractTextFromHTML(String htmlValue) throws Exception;

	String getDescriptionFromFile(DataObject dobj, Field field, String dfsModule, String suffix, Long id) throws Exception;

	Object getFileObject(Object value, Entity entity);

	String getHTMLContentFromFile(Entity entity, Long id, Field field) throws Exception;

	void storeHTMLContentInFile(Entity entity, Long id, Field field, EntityBeanObject bean) throws Exception;

	/**
	 * The additional fields of a holder field, by name.
	 */
	Map<String, Field> getDynamicFields(Field udfHolder) throws Exception;

	boolean hasValueForOperation(String placeHolder, EntityOperation oper);

	void validateDynamicFieldValue(DynamicField dynamicField, Object value, Object currentValuesInDB) throws Exception;

	FileObject getFileObject(Field field, Object value) throws Exception;

	String getDisplayValue(Field field, Object value) throws Exception;

	String getContextSpecificSequenceName(String name);

	Object getFormattedValueForValidation(Field field, Object origValue, Object formattedValue) throws SDPAPIException;

	String longdateToString(long id, String format);

	String getMessageForErrorCode(int errorCode);

	void transformInputUDFPickListValue(Field udfHolder, JSONObject inputObj) throws Exception;

	void transformOutputUDFPickListValue(Field udfHolder, JSONObject udfHolderData);

	/**
	 * A custom-module entity of that name, or null.
	 */
	Entity getEntityByName(String name);

	Entity getEntityByPath(String path);

	Entity getDynamicEntity(String path, Entity parentEntity);

	Map<String, Constraint> getFieldConstraints(Field field);

	String getCurrentPortalType();

	String getSecurityFilterContext() throws Exception;
}
