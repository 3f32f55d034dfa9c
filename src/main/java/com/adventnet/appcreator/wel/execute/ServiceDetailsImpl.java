/*
 * Implements the workflow engine's client-service callbacks by returning fixed values instead of
 * consulting any cache, database, mail server or configuration. Every void method does nothing.
 * Every query returns null, false or 0 whatever its arguments. The one exception is
 * getConnectionMeta, which builds a ConnectionInterfaceImpl. The class has no fields, so calls
 * share no state and can come in any order.
 */
package com.adventnet.appcreator.wel.execute;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.service.ClientServiceInterface;
import com.calvodex.deluge.connection.ConnectionInterfaceImpl;
import com.zoho.workengine.services.connection.ConnectionInterface;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Because there are no instance fields, every instance behaves the same way and no call can see
 * the effect of an earlier one.
 */
public class ServiceDetailsImpl implements ClientServiceInterface {
    @Override
    public void trackScriptChange(Long formId, Map<Long, Long> workFlowIdMap, int deleteType) {
    }

    @Override
    public void raisePredictEvent(String portalName, Map<Object, Object> userModel) {

    }

    @Override
    public void updateFileCnt(String i, Long fileSize) throws Exception {

    }

    @Override
    public void removeCustomLogs(String workflowName) {

    }

    @Override
    public void addCustomLogs(String workflowName, Object ruleDeclarationDetails) {
    }

    /**
     * Returns null for every cache type and id, so each lookup reads as a miss. putToCGCache
     * discards its value, so a put followed by a get with the same key still yields null.
     */
    @Override
    public Object getFromCGCache(String cacheType, Object id) {
        return null;
    }

    @Override
    public void invalidate(String cacheName, String keys) {

    }

    /**
     * Like the CG cache pair, putToCache stores nothing, so this always returns null.
     * isCacheEnabled reports false to match.
     */
    @Override
    public Object getFromCache(String cacheName, String key) throws Exception {
        return null;
    }

    @Override
    public void putToCache(String cacheName, String key, Object value) throws Exception {

    }

    @Override
    public void putToCGCache(String cacheName, Object key, Object value) {

    }

    /**
     * Returns null for any component, whatever sharedDO holds. The declared DataAccessException is
     * never thrown here.
     */
    @Override
    public Long getFormComponentID(String componentType, String column, String compName, DataObject sharedDO) throws DataAccessException {
        return null;
    }

    @Override
    public String getFormCompName(String componentType, String column, String formName, DataObject componentValue) {
        return null;
    }

    @Override
    public Row updateDataObjVarTable(String module, String formName, String componentName, String variableName, Row variableRow, DataObject sharedDO) throws DataAccessException {
        return null;
    }

    @Override
    public boolean isSystemLookupField(int fieldId) throws DataAccessException {
        return false;
    }

    @Override
    public boolean isFileUploadField(int fieldId) throws DataAccessException {
        return false;
    }

    /**
     * Returns null rather than an empty list, so a caller iterating the result directly gets a
     * NullPointerException.
     */
    @Override
    public List getFileUploadFields(Long formComponentId) {
        return null;
    }

    /**
     * Yields 0 for every component id and type. The declared Exception is never raised.
     */
    @Override
    public int getDecimalLength(Long formComponentId, String componentType) throws Exception {
        return 0;
    }

    /**
     * This is the only method that builds a real object. It creates a new ConnectionInterfaceImpl
     * on each call, so two calls return distinct instances and nothing is kept between them.
     */
    @Override
    public ConnectionInterface getConnectionMeta() {
        return new ConnectionInterfaceImpl();
    }

    @Override
    public List<String> getRelatedTableList(String soapService) throws DataAccessException {
        return null;
    }

    @Override
    public String getFormName(String componentType) {
        return null;
    }

    @Override
    public int getFormComponentType(String componentType, String column) {
        return 0;
    }

    /**
     * The wrapper Boolean is null here. Unboxing it, as in if (isFeatureEnabled(f)), throws a
     * NullPointerException; useNewStringExprFetchCode behaves the same way.
     */
    @Override
    public Boolean isFeatureEnabled(int feature) throws DataAccessException {
        return null;
    }

    @Override
    public void disablePageCache() {
    }

    @Override
    public Boolean useNewStringExprFetchCode() {
        return null;
    }

    @Override
    public String getSendMailServerAddr() {
        return null;
    }

    @Override
    public void deleteFiles(String fileType, List<String> events) {

    }

    @Override
    public String getExceptionMailFromAddress() {
        return null;
    }

    @Override
    public String getExceptionMailID() {
        return null;
    }

    @Override
    public String getMailServerDomain() {
        return null;
    }

    /**
     * Neither overload of notifyUsageLimitSendMail sends anything, and this one never throws its
     * declared DataAccessException.
     */
    @Override
    public void notifyUsageLimitSendMail(String package1, String displayNane) throws DataAccessException {
    }

    @Override
    public void notifyUsageLimitSendMail(String subject, String message, int from, String to) {
    }

    /**
     * Autoboxing turns the literal into Boolean.FALSE. Unlike isFeatureEnabled, unboxing this
     * result yields false; isReadOnlyMode works the same way.
     */
    @Override
    public Boolean triggerCRMWF() {
        return false;
    }

    @Override
    public Boolean isReadOnlyMode() {
        return false;
    }

    @Override
    public Long getZohoSpaceId() {
        return null;
    }

    @Override
    public String getAlignedErrorMessage(List<String> errorMessages) {
        return null;
    }

    @Override
    public String getAggQuerySegmentName() {
        return null;
    }

    @Override
    public String getUserDataSegmentName() {
        return null;
    }

    @Override
    public String getCassandraDCName() {
        return null;
    }

    @Override
    public String getCassandraClusterIps() {
        return null;
    }

    @Override
    public String getCassandraClusterName() {
        return null;
    }

    @Override
    public String getWorkFlowName(Long workflowid) {
        return null;
    }

    @Override
    public String getServiceName() {
        return null;
    }

    @Override
    public String getPageCompName(Long key) {
        return null;
    }

    @Override
    public String getZCPropValue(String key) {
        return null;
    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

    /**
     * Returns null rather than a map, even when the source and target paths are equal.
     */
    @Override
    public Map getDuplicatedPath(String sourceFilePath, String targetFilePath) throws Exception {
        return null;
    }

    @Override
    public void integrationLog(Long integId, JSONObject variableMap) {
    }

    @Override
    public boolean isWriteLog() {
        return false;
    }

    @Override
    public boolean makeUseAppLogs() {
        return false;
    }

    @Override
    public Long getFileSize(String uploadLocation, String path) {
        return null;
    }

    @Override
    public String getMailIdFromZuid(String zuid) {
        return null;
    }

    @Override
    public String getAdminZuid() {
        return null;
    }

    @Override
    public String getOperaterString(int opVal) {
        return null;
    }

    /**
     * This set-based overload returns null. The String overload of getFormComponentType returns 0
     * instead.
     */
    @Override
    public Map<Long, Integer> getFormComponentType(Set<Long> pkeys) throws DataAccessException {
        return null;
    }

    @Override
    public void addToLiveVariableList(String keyName) {

    }

    @Override
    public String getUserTimeZone() {
        return null;
    }

    @Override
    public String getConfigDirPath() {
        return null;
    }

    /**
     * Returns null instead of the given keys, so a caller expecting its input string back receives
     * nothing.
     */
    @Override
    public String filterXssInValAddedViaScript(int actionName, String keys) {
        return null;
    }
}
