/*
 * A scheduled task that, for each helpdesk, checks integration keys with a positive validity. It
 * sends a "before_expiry" notice when a key is exactly the configured number of days from expiry,
 * and an "after_expired" notice during the first day after it expires. It runs only when this is
 * not an asset build and the global notification flag is true. The thread's helpdesk context is
 * switched for each helpdesk and restored afterwards. Any failure ends the run and is logged, not
 * passed back to the task engine.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task to send email to the technician before expiry days and after expired
 * days.
 */
public class IntegrationKeyExpiredNotificationTask implements Task {

    Logger logger = Logger.getLogger(IntegrationKeyExpiredNotificationTask.class.getName());

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
            // Do not start the task if Integration key expiry notification is not enabled.
            if (!MDHSettings.getInstance().isAssetBuild() && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_EXPIRED_NOTIFICATION_ENABLED", "INTEGRATION_KEY"))) {

                logger.log(java.util.logging.Level.INFO, "Executing IntegrationKeyExpiredNotificationTask in Thread : {0}", Thread.currentThread().getName());
            
                Map helpdesks = MDHSettings.getInstance().getAllHelpdeskNames();
            
                if (helpdesks != null && (helpdesks.size() > 0)) {
                    // Saved so the finally block can restore the thread's earlier helpdesk after
                    // the loop.
                    Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
                    Long helpdeskID = null;
                    // One timestamp is used for all keys in this run, so every key is measured
                    // against the same moment.
                    Long currentTime = System.currentTimeMillis();
                    // Integer.valueOf throws when the setting is missing or not numeric. The outer
                    // catch then ends the run before any notice is sent.
                    int notifyDays = Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("BEFORE_NOTIFY_DAYS", "INTEGRATION_KEY"));
                    DataObject dObject = null;
                    Row rowObj = null;
                    Long integrationID = null;
                    String name = null;
                    String key = null;
                    Long validity = null;
                    Long technicianID = null;
                    try {
                        for(Object obj : helpdesks.keySet()) {
                            helpdeskID = (Long) obj;
                            // The thread-local helpdesk is set before that helpdesk's key data is
                            // fetched.
                            MDHThreadLocal.setHelpdeskId(helpdeskID);
                            dObject = IntegrationKeyUtil.getInstance().getIntegrationKeyCacheDO();
                            if (dObject.containsTable("IntegrationKeyDefinition")) {
                                // Rows whose VALIDITY is zero or negative are skipped.
                                for (Iterator it = dObject.getRows("IntegrationKeyDefinition", new Criteria(Column.getColumn("IntegrationKeyDefinition", "VALIDITY"), 0, QueryConstants.GREATER_THAN)); it.hasNext();) {
                                    rowObj = (Row) it.next();
                                    integrationID = rowObj.getLong("ID");
                                    name = rowObj.getString("NAME");
                                    // A decryption failure here throws out of both loops, so the
                                    // remaining keys and helpdesks are not checked in this run.
                                    key = CryptoUtil.decrypt(rowObj.getString("INTEGRATIONKEY"));
                                    validity = rowObj.getLong("VALIDITY");
                                    // Floor division rounds down, so 2.9 days left gives 2 and
                                    // 0.5 days past expiry gives -1. A key therefore matches a
                                    // given count only during one 24-hour window.
                                    Long dateDiff = Math.floorDiv(validity - currentTime, (long) (1000 * 60 * 60 * 24));
                                    technicianID = rowObj.getLong("TECHNICIANID");
                                    // The Long is unboxed, so this is a numeric comparison with
                                    // the int.
                                    if (dateDiff == notifyDays) {
                                        logger.log(java.util.logging.Level.INFO, "Integration key [ NAME : \"" + name + "\"; VALIDITY : \"" + ServiceDeskUtil.getTimeAsString(validity, "-") + "\" ] is about to expiry in " + dateDiff + " days from \"" + MDHSettings.getInstance().getHelpdeskName(helpdeskID) + "\" instance.");
                                        IntegrationKeyUtil.getInstance().sendIntegrationKeyNotifications("before_expiry", integrationID, technicianID, name, key, validity);
                                    } else if (dateDiff == -1) {
                                        logger.log(java.util.logging.Level.INFO, "Integration key [ NAME : \"" + name + "\"; VALIDITY : \"" + ServiceDeskUtil.getTimeAsString(validity, "-") + "\" ] is expired from \"" + MDHSettings.getInstance().getHelpdeskName(helpdeskID) + "\" instance.");
                                        IntegrationKeyUtil.getInstance().sendIntegrationKeyNotifications("after_expired", integrationID, technicianID, name, key, validity);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Rethrown after the finally block restores the helpdesk, and then caught
                        // by the outer handler.
                        throw ex;
                    } finally {
                        MDHThreadLocal.setHelpdeskId(oldHelpdeskID);
                    }
                }
            }
            
        } catch (Exception e) {
            // Failures are logged at INFO level and their stack traces printed, and the task
            // returns normally.
            logger.log(java.util.logging.Level.INFO, "Error while sending expired notification from IntegrationKeyExpiredNotificationTask..");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing, so a run already under way is not interrupted by this call.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }

}
