/*
 * Implements ClientServiceInterface with fixed answers. Every method except getConnectionMeta
 * returns null, false or zero, or does nothing if it is void. No method reads its parameters, so
 * callers get the same answer for any arguments, null included. The class has no fields, so calls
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
 * Holds no fields, so separate instances behave identically.
 */
public class ServiceDetailsImpl implements ClientServiceInterface {
    @Override
    public void addToLiveVariableList(String s) {

    }

    @Override
    public Map getDuplicatedPath(String s, String s1) throws Exception {
        return null;
    }

    @Override
    public String getZCPropValue(String s) {
        return null;
    }

    @Override
    public void updateFileCnt(String s, Long aLong) throws Exception {

    }

    @Override
    public void deleteFiles(String s, List<String> list) {

    }

    @Override
    public Long getFileSize(String s, String s1) {
        return null;
    }

    @Override
    public String getOperaterString(int i) {
        return null;
    }

    @Override
    public String getWorkFlowName(Long aLong) {
        return null;
    }

    @Override
    public String getFormName(String s) {
        return null;
    }

    @Override
    public String getCassandraClusterName() {
        return null;
    }

    @Override
    public String getCassandraClusterIps() {
        return null;
    }

    @Override
    public String getCassandraDCName() {
        return null;
    }

    @Override
    public String getSendMailServerAddr() {
        return null;
    }

    @Override
    public String getMailServerDomain() {
        return null;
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
    public String getAdminZuid() {
        return null;
    }

    @Override
    public boolean isWriteLog() {
        return false;
    }

    @Override
    public void integrationLog(Long aLong, JSONObject jsonObject) {

    }

    @Override
    public ConnectionInterface getConnectionMeta() {
        return new ConnectionInterfaceImpl();
    }

    @Override
    public String getUserDataSegmentName() {
        return null;
    }

    @Override
    public String getAggQuerySegmentName() {
        return null;
    }

    @Override
    public int getDecimalLength(Long aLong, String s) throws Exception {
        return 0;
    }

    @Override
    public List getFileUploadFields(Long aLong) {
        return null;
    }

    @Override
    public int getFormComponentType(String s, String s1) {
        return 0;
    }

    /**
     * putToCGCache keeps nothing, so a get after a put with the same cacheName and key still
     * returns null.
     */
    @Override
    public Object getFromCGCache(String cacheName, Object key) {
        return null;
    }

    @Override
    public void putToCGCache(String cacheName, Object key, Object value) {

    }

    /**
     * Always a miss, which matches putToCache keeping nothing and isCacheEnabled reporting false.
     */
    @Override
    public Object getFromCache(String cacheName, String key) throws Exception {
        return null;
    }

    @Override
    public void invalidate(String cacheName, String key) {

    }

    @Override
    public void putToCache(String cacheName, String key, Object value) throws Exception {

    }

    @Override
    public String getFormCompName(String appLinkName, String formLinkName, String tableName, DataObject dataObject) {
        return null;
    }

    @Override
    public Long getFormComponentID(String appLinkName, String formLinkName, String complinkName, DataObject dataObject) throws DataAccessException {
        return null;
    }

    @Override
    public Row updateDataObjVarTable(String comppath, String format, String value, String compLinkname, Row newRow, DataObject dataObject) throws DataAccessException {
        return null;
    }

    @Override
    public String filterXssInValAddedViaScript(int i, String s) {
        return null;
    }

    /**
     * The Boolean result is null, not false, so unboxing it throws a NullPointerException.
     */
    @Override
    public Boolean useNewStringExprFetchCode() {
        return null;
    }

    @Override
    public Long getZohoSpaceId() {
        return null;
    }

    @Override
    public String getMailIdFromZuid(String userID) {
        return null;
    }

    @Override
    public String getUserTimeZone() {
        return null;
    }

    @Override
    public String getPageCompName(Long appLinkName) {
        return null;
    }

    @Override
    public String getServiceName() {
        return null;
    }

    /**
     * False here is autoboxed to Boolean.FALSE, so unlike useNewStringExprFetchCode this result
     * unboxes without error.
     */
    @Override
    public Boolean triggerCRMWF() {
        return false;
    }

    @Override
    public String getAlignedErrorMessage(List<String> messagesList) {
        return null;
    }

    @Override
    public boolean makeUseAppLogs() {
        return false;
    }

    @Override
    public void notifyUsageLimitSendMail(String zuid, String limitType, int usageCount, String service) {

    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

    /**
     * Like the four-argument overload, this sends no mail and throws no DataAccessException
     * despite declaring it.
     */
    @Override
    public void notifyUsageLimitSendMail(String moduleName, String serviceName) throws DataAccessException {

    }

    @Override
    public Boolean isFeatureEnabled(int i) throws DataAccessException {
        return null;
    }

    @Override
    public void trackScriptChange(Long appLinkName, Map<Long, Long> pagePropsMap, int changeAction) {

    }

    @Override
    public void raisePredictEvent(String eventName, Map<Object, Object> data) {

    }

    @Override
    public List<String> getRelatedTableList(String s) throws DataAccessException {
        return null;
    }

    @Override
    public String getConfigDirPath() {
        return null;
    }

    @Override
    public Map<Long,Integer> getFormComponentType(Set<Long> compIds) throws DataAccessException {
        return null;
    }

    @Override
    public void disablePageCache(){}

    /**
     * Always false, autoboxed, so read-only mode is never reported.
     */
    @Override
    public Boolean isReadOnlyMode(){
        return false;
    }

    /**
     * Both field-type checks answer false for any compType.
     */
    @Override
    public boolean isFileUploadField(int compType) throws DataAccessException{
        return false;
    }

    @Override
    public boolean isSystemLookupField(int compType) throws DataAccessException{
        return false;
    }
}
