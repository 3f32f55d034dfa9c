/*
 * Thin shared facade over DataSyncer for starting, scheduling, stopping and inspecting uploads,
 * and for updating sync data and status. getInstance must be called first, because every method
 * delegates to the static dataSyncer it sets, which is null until then. The facade object is
 * created once, but DataSyncer.getInstance is read again on every getInstance call.
 */
package com.calvodex.zrmeinteg.sync;

import java.util.HashMap;

public class SyncOperations {
    
    private static SyncOperations dataSyncerAPI = null;
    
    private static DataSyncer dataSyncer = null;
    
    public static SyncOperations getInstance() throws Exception {
        
        if(dataSyncerAPI == null) {
            dataSyncerAPI = new SyncOperations();
        }
        dataSyncer = DataSyncer.getInstance();
        return dataSyncerAPI;
    }
    
    public void doInitialSync(long fromDate) throws Exception {
        
        dataSyncer.doInitialSync(fromDate);       
    }
    
    /**
     * Delegates to scheduleRegularSync; no other sync entry point is called here.
     */
    public void doInstantSync() throws Exception {
        
        dataSyncer.scheduleRegularSync();
    }
    
    public String getUploadStatus() throws Exception{
        
        return dataSyncer.getUploadStatus();
    }
    
    public int getInstantSyncCount() throws Exception {
        
        return dataSyncer.getZRInstantSyncCount();
    }
    
    public HashMap getDynamicValues() throws Exception {
        
        return dataSyncer.getZRDynamicValues();
    }
    
    public boolean isRegualarSyncEnabled() throws Exception {
        
        return dataSyncer.isRegualarSyncEnabled();
    }
    
    public void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage) throws Exception {
        
        dataSyncer.stopUploadActivities(isStopAllProcess, message, errorMessage);
    }
    
    /**
     * Unlike the other methods, this one declares no checked exception, yet it still needs
     * getInstance to have run first.
     */
    public String getOnGoingUploadType() {
        
        return dataSyncer.getUploadType();
    }
    
    public boolean isInstantSyncCountLimitReached() throws Exception {
        
        return dataSyncer.isInstantSyncCountLimitReached();
    }
    
    public void scheduleTheUpload(String type, String time) throws Exception {
        
        dataSyncer.enableSchedule(type, time);
    }
    
    public String getNextUploadTime() throws Exception {
        
        return dataSyncer.getNextUploadTime();
    }
    
    public String getLastSyncStatus() throws Exception {
        
        return dataSyncer.getLastSyncStatus();
    }
    
    public String getLastSyncStatusMessage() throws Exception {
        
        // The message is read as the dynamic value stored under ZRSync and SyncError.
        return dataSyncer.getZReportsZRDynamicValueInfo("ZRSync", "SyncError");
    }
    
    public void updateData(String moduleName, HashMap columnValues, String crtieria) throws Exception{
        
        dataSyncer.updateData(moduleName, columnValues, crtieria);
    }
    
    /**
     * Forwards to updateSyncStatus with status and message passed through unchanged.
     */
    public void updateAASyncStatus(String status, String message) throws Exception {
        
        dataSyncer.updateSyncStatus(status, message);
    }
}
