/*
 * Keeps an in-memory index of registered mobile device ids, grouped by user and device type and
 * split into production and sandbox maps, built from the rows of the MobileNotifications table.
 * registerDevice and unregisterDevice write to that table and then call initMobileDevicesCache,
 * which replaces both maps and reloads them from every row still flagged ISREGISTERED. Readers
 * build lookup keys in the same form that loadCache uses. One shared instance is reached through
 * getInstance, whose first call builds and loads the caches.
 */
package com.calvodex.servicedesk.sdpapi.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAPIMobileDeviceUtil{
    
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    
    private static SDPAPIMobileDeviceUtil mobileDeviceUtil = null;
    
    public enum DeviceType{
        apple,android
    }
    
    /**
     * Keys join the user id, the separator and the device type name: user 42 with an iOS device
     * gives "42####----####apple", and an unrecognised OS gives "42####----####null".
     */
    private Map<String,ArrayList<String>> prodUserDeviceCache = null ;
    
    private Map<String,ArrayList<String>> sandboxUserDeviceCache = null ;
            
    private final String separator = "####----####";
	
    private static Logger logger = Logger.getLogger(SDPAPIMobileDeviceUtil.class.getName());
    
    private SDPAPIMobileDeviceUtil(){
        initMobileDevicesCache();
    }
    
    public synchronized void initMobileDevicesCache(){
        
        // This is an access-ordered map whose removeEldestEntry always returns false, so nothing
        // is evicted however many entries it holds; 1001 is only the initial capacity.
        prodUserDeviceCache = new LinkedHashMap<String,ArrayList<String>>(1001,.75f,true) {
            private static final long serialVersionUID = 1L;
            @Override
            public boolean removeEldestEntry(Map.Entry eldest) {
                return false;
            }
        };
        // Each call assigns a new map, so a reference a caller took before a rebuild still points
        // at the old contents.
        prodUserDeviceCache = Collections.synchronizedMap(prodUserDeviceCache);
        
        sandboxUserDeviceCache = new LinkedHashMap<String,ArrayList<String>>(101,.75f,true) {
            private static final long serialVersionUID = 1L;
            @Override
            public boolean removeEldestEntry(Map.Entry eldest) {
                return false;
            }
        };
        sandboxUserDeviceCache = Collections.synchronizedMap(sandboxUserDeviceCache);
        
        // A failed load is printed and swallowed, so construction and registration still complete,
        // with the caches left partly or fully empty.
        try {
            loadCache();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private synchronized void loadCache() throws Exception{
        Criteria registeredDevicesCrit = new Criteria(Column.getColumn("MobileNotifications","ISREGISTERED"),true,QueryConstants.EQUAL);
        DataObject dataObject = DataAccessUtil.getInstance().get("MobileNotifications",registeredDevicesCrit);
        // With no registered rows, both maps stay empty.
        if(!dataObject.containsTable("MobileNotifications")){
            return;
        }
        Iterator mobileRows = dataObject.getRows("MobileNotifications");
        while(mobileRows.hasNext()){
            Row mobileRow = (Row) mobileRows.next();
            boolean isProduction = (boolean)mobileRow.get("ISPRODUCTION");
            Long userId = (Long)mobileRow.get("USERID");
            DeviceType deviceType = getDeviceType((String)mobileRow.get("OS"));
            // Rows with the same user, mode and OS append to one shared list; a device id is not
            // checked for duplicates.
            ArrayList<String> devices = isProduction ? prodUserDeviceCache.get(userId+separator+deviceType) :sandboxUserDeviceCache.get(userId+separator+deviceType);
            if(devices == null){
                devices = new ArrayList<>();
            }
            if(isProduction) {
                devices.add((String)mobileRow.get("DEVICEID"));
                prodUserDeviceCache.put(userId+separator+deviceType,devices);
            }else{
                devices.add((String)mobileRow.get("DEVICEID"));
                sandboxUserDeviceCache.put(userId+separator+deviceType,devices);
            }
            
        }
    }
    
    /**
     * The method is static and synchronized, so concurrent first calls construct only one
     * instance.
     */
    public synchronized static SDPAPIMobileDeviceUtil getInstance() {
        
        if(mobileDeviceUtil == null) {
           mobileDeviceUtil = new SDPAPIMobileDeviceUtil();
        }
        return mobileDeviceUtil;
    }
    
    public Long registerDevice(Map inputMap, Long userId, SDPAPIForm apiForm) throws Exception{
        Properties props = new Properties();
        props.putAll(inputMap);
		
        logger.log(Level.INFO,"registering device ---> "+props+" userid ---> "+userId);
		
        // The lookup matches on device id alone, so re-registering an existing device rewrites its
        // row, including USERID, instead of adding a second row.
        DataObject deviceDO = getDeviceDO(props.getProperty("deviceid"),null);
        Row deviceRow;
        if(deviceDO.containsTable("MobileNotifications")){
            deviceRow = deviceDO.getRow("MobileNotifications");
            setDevicePropsInRow(deviceRow,props,userId);
            deviceDO.updateRow(deviceRow);
            ResourcesUtil.getInstance().update(deviceDO);
        }else{
            deviceRow = new Row("MobileNotifications");
            setDevicePropsInRow(deviceRow,props,userId);
            deviceDO.addRow(deviceRow);
            ResourcesUtil.getInstance().add(deviceDO);
        }
        // The caches are rebuilt after the write so that the new or changed device appears in
        // lookups.
        initMobileDevicesCache();
        if(apiForm != null) {
            apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success", "sdp.api.notification.device.register.success"));
        }
        // The UID is read from the same DataObject that was just added or updated.
        return (Long) deviceDO.getFirstValue("MobileNotifications","UID");
    }
    
    public Long unregisterDevice(Map inputMap, Long userId, SDPAPIForm apiForm) throws Exception{
        Properties props = new Properties();
        props.putAll(inputMap);
        // Here the match also requires the user id, so a device registered to another user is not
        // found and null is returned.
        DataObject deviceDO = getDeviceDO(props.getProperty("deviceid"),userId);
        Row deviceRow=null;
        if(deviceDO.containsTable("MobileNotifications")){
            deviceRow = deviceDO.getRow("MobileNotifications");
            // The row is kept and only flagged; loadCache selects on ISREGISTERED = true, so the
            // rebuild drops this device.
            deviceRow.set("ISREGISTERED",false);
            deviceDO.updateRow(deviceRow);
            ResourcesUtil.getInstance().update(deviceDO);
            initMobileDevicesCache();
            if(apiForm != null) {
				apiForm.addOperationStatus("0",(deviceRow != null) ? messageUtil.constructMSGForm("success", "sdp.api.notification.device.unregister.success") : messageUtil.constructMSGForm("failure", "sdp.api.notification.device.failure"));
            }
            return (Long)deviceRow.get("UID");
        }
        return null;
    }
    
    private void setDevicePropsInRow(Row deviceRow,Properties props,Long userId){
        deviceRow.set("DEVICEID",props.get("deviceid"));
        deviceRow.set("USERID",userId);
        deviceRow.set("OS",props.get("os"));
        deviceRow.set("OSVERSION",props.get("osversion"));
        deviceRow.set("MODEL",props.get("model"));
        // isproduction may arrive as a Boolean or as a string; for a string, parseBoolean gives
        // true only for "true" in any case, so "TRUE" gives true and "yes" or a missing value
        // gives false.
        deviceRow.set("ISPRODUCTION", (props.get("isproduction") instanceof Boolean) ? props.get("isproduction") : Boolean.parseBoolean((String)props.get("isproduction")));
        deviceRow.set("ISREGISTERED", true);
    }
    
     private DataObject getDeviceDO(String deviceId, Long userId) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("MobileNotifications","DEVICEID"),deviceId,QueryConstants.EQUAL);
        if(userId!=null){
            criteria = criteria.and(new Criteria(Column.getColumn("MobileNotifications","USERID"),userId,QueryConstants.EQUAL));
        }
        return DataAccessUtil.getInstance().get("MobileNotifications", criteria);
    }
     
    /**
     * Matching ignores case, so "IOS" and "android" are recognised; any other OS gives null, and
     * rows with that OS are filed under a key that neither getter builds.
     */
    private DeviceType getDeviceType(String os){
        if("iOS".equalsIgnoreCase(os)){
            return DeviceType.apple;
        }else if("Android".equalsIgnoreCase(os)){
            return DeviceType.android;
        }
        return null;
    }
    
    /**
     * The registered devices of the production or sandbox mode (a copy): user id, separator and device
     * type to the devices' ids.
     */
    public synchronized Map<String, ArrayList<String>> mobileRegisteredUsers(boolean isProduction){
        // Copying iterates over the map, and a synchronizedMap needs the caller to hold its lock
        // while iterating; the copy shares the same device lists as the cache.
        Map<String, ArrayList<String>> cache = isProduction ? prodUserDeviceCache : sandboxUserDeviceCache;
        synchronized (cache) {
            return new LinkedHashMap<String, ArrayList<String>>(cache);
        }
    }

    /**
     * This returns the cached list itself, or null if the user has no Apple devices in that mode.
     */
    public synchronized ArrayList<String> getAppleDevices(Long userId,boolean isProduction){
        
        if(isProduction){
            return (prodUserDeviceCache.get(userId+separator+DeviceType.apple));
        }else{
            return (sandboxUserDeviceCache.get(userId+separator+DeviceType.apple));
        }
    }
    
    /**
     * This returns the live cached list for Android devices, or null when the key is absent.
     */
    public synchronized ArrayList<String> getAndroidDevices(Long userId,boolean isProduction){
        if(isProduction){
            return (prodUserDeviceCache.get(userId+separator+DeviceType.android));
        }else{
            return (sandboxUserDeviceCache.get(userId+separator+DeviceType.android));
        }
    }
}
