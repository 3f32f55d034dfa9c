// Stand-in for the workflow engine's host contract (com.adventnet.workengine.service.ClientServiceInterface):
// what the product tells the engine about itself.
package com.adventnet.workengine.service;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.workengine.services.connection.ConnectionInterface;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public interface ClientServiceInterface {
    void trackScriptChange(Long formId, Map<Long, Long> workFlowIdMap, int deleteType);

    void raisePredictEvent(String portalName, Map<Object, Object> userModel);

    void updateFileCnt(String i, Long fileSize) throws Exception;

    void removeCustomLogs(String workflowName);

    void addCustomLogs(String workflowName, Object ruleDeclarationDetails);

    Object getFromCGCache(String cacheType, Object id);

    void invalidate(String cacheName, String keys);

    Object getFromCache(String cacheName, String key) throws Exception;

    void putToCache(String cacheName, String key, Object value) throws Exception;

    void putToCGCache(String cacheName, Object key, Object value);

    Long getFormComponentID(String componentType, String column, String compName, DataObject sharedDO) throws DataAccessException;

    String getFormCompName(String componentType, String column, String formName, DataObject componentValue);

    Row updateDataObjVarTable(String module, String formName, String componentName, String variableName, Row variableRow, DataObject sharedDO) throws DataAccessException;

    boolean isSystemLookupField(int fieldId) throws DataAccessException;

    boolean isFileUploadField(int fieldId) throws DataAccessException;

    List getFileUploadFields(Long formComponentId);

    int getDecimalLength(Long formComponentId, String componentType) throws Exception;

    ConnectionInterface getConnectionMeta();

    List<String> getRelatedTableList(String soapService) throws DataAccessException;

    String getFormName(String componentType);

    int getFormComponentType(String componentType, String column);

    Boolean isFeatureEnabled(int feature) throws DataAccessException;

    void disablePageCache();

    Boolean useNewStringExprFetchCode();

    String getSendMailServerAddr();

    void deleteFiles(String fileType, List<String> events);

    String getExceptionMailFromAddress();

    String getExceptionMailID();

    String getMailServerDomain();

    void notifyUsageLimitSendMail(String package1, String displayNane) throws DataAccessException;

    void notifyUsageLimitSendMail(String subject, String message, int from, String to);

    Boolean triggerCRMWF();

    Boolean isReadOnlyMode();

    Long getZohoSpaceId();

    String getAlignedErrorMessage(List<String> errorMessages);

    String getAggQuerySegmentName();

    String getUserDataSegmentName();

    String getCassandraDCName();

    String getCassandraClusterIps();

    String getCassandraClusterName();

    String getWorkFlowName(Long workflowid);

    String getServiceName();

    String getPageCompName(Long key);

    String getZCPropValue(String key);

    boolean isCacheEnabled();

    Map getDuplicatedPath(String sourceFilePath, String targetFilePath) throws Exception;

    void integrationLog(Long integId, JSONObject variableMap);

    boolean isWriteLog();

    boolean makeUseAppLogs();

    Long getFileSize(String uploadLocation, String path);

    String getMailIdFromZuid(String zuid);

    String getAdminZuid();

    String getOperaterString(int opVal);

    Map<Long, Integer> getFormComponentType(Set<Long> pkeys) throws DataAccessException;

    void addToLiveVariableList(String keyName);

    String getUserTimeZone();

    String getConfigDirPath();

    String filterXssInValAddedViaScript(int actionName, String keys);
}

