/*
 * Thin facade over DataSyncer: each method forwards to the DataSyncer reference set by
 * getInstance, sometimes under another name, so doInstantSync runs scheduleRegularSync and
 * scheduleTheUpload runs enableSchedule. getInstance must be called first, because until then
 * dataSyncer is null.
 */
package com.calvodex.zrmeinteg.sync;

import java.util.HashMap;

public class SyncOperations
{
    private static SyncOperations dataSyncerAPI = null;
    private static DataSyncer dataSyncer = null;

    /**
     * The facade object is made once, but dataSyncer is fetched again from
     * DataSyncer.getInstance() on every call, so callers get whatever that returns at the time;
     * there is no locking.
     */
    public static SyncOperations getInstance() throws Exception {
        if( dataSyncerAPI == null )
        {
            dataSyncerAPI = new SyncOperations();
        }
        dataSyncer = DataSyncer.getInstance();
        return dataSyncerAPI;
        }

    public void doInitialSync(long fromDate) throws Exception
    {
        dataSyncer.doInitialSync(fromDate);
    }

    /**
     * Runs the syncer's scheduleRegularSync rather than a separate one-off upload.
     */
    public void doInstantSync() throws Exception
    {
        dataSyncer.scheduleRegularSync();
    }
    public String getUploadStatus() throws Exception
    {
        return dataSyncer.getUploadStatus();
    }
    public int getInstantSyncCount() throws Exception
    {
        return dataSyncer.getZRInstantSyncCount();
    }

    public HashMap getDynamicValues() throws Exception
    {
        return dataSyncer.getZRDynamicValues();
    }

    public boolean isRegualarSyncEnabled() throws Exception
    {
        return  dataSyncer.isRegualarSyncEnabled();
    }

    public void stopUploadActivities(boolean isStopAllProcess,String message,String errorMessage) throws Exception 
    {
        dataSyncer.stopUploadActivities(isStopAllProcess,message,errorMessage);
    }

    public String getOnGoingUploadType()
    {
        return dataSyncer.getUploadType();
    }

    public boolean isInstantSyncCountLimitReached() throws Exception
    {
        return dataSyncer.isInstantSyncCountLimitReached();    
    }

    public void scheduleTheUpload(String type,String time) throws Exception 
    {
        dataSyncer.enableSchedule(type, time);    
    }

    public String getNextUploadTime() throws Exception
    {
        return dataSyncer.getNextUploadTime();
    }

    public String getLastSyncStatus() throws Exception
    {
        return dataSyncer.getLastSyncStatus();
    }

    /**
     * Reads the stored dynamic value under group "ZRSync" and key "SyncError".
     */
    public String getLastSyncStatusMessage() throws Exception
    {
        return dataSyncer.getZReportsZRDynamicValueInfo("ZRSync", "SyncError");
    }
    
    /**
     * The criteria string is passed to the syncer unchanged.
     */
    public void updateData(String moduleName, HashMap columnValues, String crtieria) throws Exception
	{
		dataSyncer.updateData(moduleName, columnValues, crtieria);
	}
}
