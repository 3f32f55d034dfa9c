/*
 * Runs the server's startup and shutdown as a managed service. create makes the checks that can
 * halt the server: the build number, an optional add-on start file, the upgrade state and a cipher
 * built from recent upgrade history. A failed check records the failure, asks LicenseExpire to
 * shut down and throws IllegalStateException. start then aligns sequence counters with the stored
 * ids, refreshes time zone rows, schedules the recurring task-engine jobs and sets their
 * transaction times, and starts a memory-watch thread and an expired-message executor. stop tears
 * that executor down and flushes template counts, and a startup notification subscribed in create
 * triggers the default-password change through onMessage.
 */
package com.adventnet.servicedesk.helpdesk.sla.internal;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.notification.realtimenotification.ExpiredMessagesDeleteThread;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;
import com.calvodex.servicedesk.stats.TemplateUsageCounter;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.zoho.servicedesk.fosagent.MailUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

/**
 * Implements the MBean lifecycle methods and MessageListener. create holds the checks that may
 * stop the server and start holds the setup that follows. onMessage only receives messages after
 * create has subscribed this instance to the startup topic.
 */
public class SLAAuditService implements SLAAuditServiceMBean, MessageListener {

    private static Logger logger = Logger.getLogger(SLAAuditService.class.getName());

    /**
     * Set by ErrorHandler after the first OutOfMemoryError, so the console crash marker prints
     * once per instance. Nothing resets it.
     */
    private boolean crashed = false;

    /**
     * Single-thread executor created in start for deleting expired notification messages. stop
     * shuts it down and sets it to null, so a repeated stop, or a stop before start, skips the
     * shutdown.
     */
    private ScheduledExecutorService scheduler;

    public SLAAuditService() {

        logger.log(Level.INFO, "Inside SLAAuditService constructor ");

    }
  
    /**
     * Makes three list-view columns visible: Site in RequestsView, Account in CABList and Site in
     * WorkstationView. Each view's config id is looked up by name and paired with a column alias.
     * The three pairs are ORed so one fetch returns every matching ACColumnConfiguration row, each
     * row is set VISIBLE, and the whole DataObject is written back in one update; with no match
     * the update has nothing to change.
     */
    private void updateDB() throws Exception{
        
        Long id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO","RequestsView"); 
        Criteria crit = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"),id,QueryConstants.EQUAL);
        crit=crit.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"),"Site",QueryConstants.EQUAL));
        // Reassigning id does not alter crit: the criteria already holds the earlier Long object,
        // so id can be reused for the next view lookup.
        id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO","CABList");
        Criteria crit1 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"),id,QueryConstants.EQUAL);
        crit1=crit1.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"),"Account",QueryConstants.EQUAL));
        id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList","NAME","NAME_NO","WorkstationView");
        Criteria crit3 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"),id,QueryConstants.EQUAL);
        crit3=crit3.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"),"Site",QueryConstants.EQUAL));
        crit=crit.or(crit1);
        crit=crit.or(crit3);  
        DataObject dobj = DataAccessUtil.getInstance().get("ACColumnConfiguration",crit);
        Iterator dbrows = dobj.getRows("ACColumnConfiguration");
        while(dbrows.hasNext())
        {
            Row row = (Row)dbrows.next();
            row.set("VISIBLE",Boolean.TRUE);
            dobj.updateRow(row);
        }
        DataAccessUtil.getInstance().update(dobj);
    }

    public void start() {
        logger.log(Level.INFO, "Inside startService");
        // resetRequestCounter catches its own failures, so this catch only sees an exception
        // thrown by its failure logging. Such an exception would skip the resets listed after it.
        try {
            //sync the sequence generator counters with the max ids in the tables
            resetRequestCounter("WorkOrder", "WORKORDERID", "WorkOrder.WORKORDERID");
            resetRequestCounter("Problem", "PROBLEMID", "Problem.PROBLEMID");
            resetRequestCounter("ChangeDetails", "CHANGEID", "ChangeDetails.CHANGEID");
            resetRequestCounter("Solution", "SOLUTIONID", "Solution.SOLUTIONID");
            resetRequestCounter("ProjectDetails", "PROJECTID", "ProjectDetails.PROJECTID");
            resetRequestCounter("MileStoneDetails", "MILESTONEID", "MileStoneDetails.MILESTONEID");
            resetRequestCounter("TaskDetails", "TASKID", "TaskDetails.TASKID");
	    resetRequestCounter("Chat", "ID", "Chat.ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Not wrapped in try, because checkTimeZoneEntry catches its own exceptions and only logs
        // them.
        checkTimeZoneEntry();
        
        try
        {
            // The column visibility change applies only under the MSP license. A failure is
            // printed and logged, and startup goes on.
            if(ServiceDeskUtil.getInstance().isMSPLicense()){
               updateDB();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.SEVERE,"Exception while trying setting account to visible in RequestsView");
        }   
        try {
            // Each scheduleTask call has its own try, so a ServiceDeskException is logged and
            // copied into the error log while the following schedules still run. scheduleTask does
            // nothing when the template already has a task with an input row, so restarts add no
            // duplicate tasks.
            scheduleTask("SLAEscalationTemplate", "SLAEscalationSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task SLAEscalationTask ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            scheduleTask("AntisamyTemplate", "AntisamySchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task  AntisamyTask ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            // The third argument names the task-engine thread pool the job runs in. It varies per
            // job here, and scheduleTask substitutes Helpdesk if it is null.
            scheduleTask("AntisamyNotificationTemplate", "AntisamyNotificationSchedule", "CommonActivities");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task  AntisamyNotificationTask ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");   
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
         }        
        try {
                   logger.log(Level.INFO, "Inside LicenseExpireService constructor ");

            scheduleTask("LicenseExpireTemplate", "LicenseExpireSchedule", "CommonActivities");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule task LicenseExpireTask ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            logger.log(Level.INFO, "Setting mail checker ");
            scheduleTask("MailFetchCheckerTemplate", "MailFetchCheckerSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to mail checker task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            logger.log(Level.FINE, "Setting recurring holidays");
            scheduleTask("RecurringHolidaysUpdaterTemplate", "RecurringHolidaysUpdaterSchedule", "CommonActivities");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to recurring holidays task " + sde);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        // The memory watch thread is started first, then the JVM-wide uncaught-exception handler
        // is installed. Neither call throws checked exceptions, so both sit outside try blocks.
        scheduleRecoveryMechanism();
        registerErrorHandling();
        try {
            // Records the current epoch milliseconds as the server start time through
            // HdServiceDeskUtil.
            setServerStartTime(new Long(System.currentTimeMillis()));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding server start up time in GlobalConfig table.", e);
        }
        logger.log(Level.INFO, "Going to resume all the stopped but enabled schedules");
        
        try {
            logger.log(Level.INFO, "Setting Cleanup schedule");
            // setCleanupSchedule already catches Exception itself and logs it, so this outer
            // handler is a second layer around it.
            setCleanupSchedule();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying cleanup  task " + ex);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            logger.log(Level.INFO, "Setting StatisticsCollection thread");
            scheduleTask("StatisticsCollectionTemplate", "StatisticsCollectionSchedule", "CommonActivities");
        } catch (ServiceDeskException tsce) {
            logger.log(Level.SEVERE, "Exception while starting Template Statistics Collection task " + tsce);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", tsce.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        try {
            logger.log(Level.INFO, "Setting StatisticsCollection thread");
            // This template is placed on the Helpdesk pool, while the other jobs use
            // ServiceDeskCommon or CommonActivities.
            scheduleTask("FileAttachmentKeyTemplate", "FileAttachmentKeySchedule", "Helpdesk");
        } catch (ServiceDeskException tsce) {
            logger.log(Level.SEVERE, "Exception while starting FileAttachmentKeyTemplate task " + tsce);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", tsce.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        // for Change SLA escalation
        try {
            logger.log(Level.FINE, "Setting Change SLA escalation ");
            scheduleTask("ChangeSLAEscalationTemplate", "ChangeSLAEscalationSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to schedule Change SLA escalation task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }
        //for Task SLA escalation
        try {
           logger.log(Level.INFO, "Setting task escalation ");
            scheduleTask("TaskEscalationTemplate", "TaskEscalationSchedule", "ServiceDeskCommon");
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to task escalation task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        //for Survey schedule
        try {
           logger.log(Level.INFO, "starting SurveySchedule");
           // Scheduling, survey mail sending and the migration check share one try, so a
           // scheduling failure also skips the mail start and the migration. Migration starts only
           // when GlobalConfig Survey/MigrateSurveyComplete equals exactly "1"; null or any other
           // value skips it.
           scheduleTask("SurveyTemplate", "SurveySchedule", "ServiceDeskCommon");
           SurveyUtil.getInstance().startSendingMail();
           boolean needMigration = "1".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("MigrateSurveyComplete", "Survey"));
           if(needMigration){
               SurveyUtil.getInstance().startSurveyMigration();
           }
        } catch (ServiceDeskException sde) {
            logger.log(Level.SEVERE, "Exception while trying to SurveySchedule task ");
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", sde.getMessage(), "");
            } catch (Exception e) {
                 logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unknown Exception while trying to SurveySchedule task ");
        }
	
	try {
            logger.log(Level.INFO, "Setting timeout for schedules");
            // Runs after the scheduleTask and setCleanupSchedule calls above, so templates
            // scheduled there already have tasks when it looks them up. For some templates that
            // are still missing, it schedules them itself before adjusting their transaction time.
            setScheduleTimeOut();
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to set time out " + ex);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", ex.getMessage(), "");
            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }
        }

        try {
            logger.log(Level.INFO, "Setting ACTIVE sessions in AaaAccSession to CLOSED state to show the logged in technicians count");
            // Every session row left ACTIVE from the previous run becomes CLOSED, so a count of
            // logged-in technicians taken from ACTIVE rows starts from zero after a restart.
            closeSessionStatus();
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to close session status "+e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", "Exception when closing session status - "+e.getMessage(), "");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog - "+ex.getMessage());
            }
        }
        
        //CTI Activation Code
            try {
                // A telephony registration failure is logged by message only, without a stack
                // trace, and startup continues.
                checkAndEnableTelephony();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to register telephony - "+e.getMessage());
            }
           
	//Clear the stored technician availability status
        try {
            TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(new Long(0));
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to delete technicianstatustable." );
        }

        // initialise the real time notification config
        NotificationConfig.getInstance();
        
        
        // Executor service for deleting expired messages
        scheduler = Executors.newScheduledThreadPool(1);
        // The initial delay of 0 runs the first deletion at once. The period in seconds comes from
        // NotificationConfig, which is initialised just above. Per ScheduledExecutorService, if
        // one run throws, all later runs are suppressed.
        scheduler.scheduleAtFixedRate(new ExpiredMessagesDeleteThread(),
                0,
                NotificationConfig.getInstance().getExpiryDelMesgThread(),
                TimeUnit.SECONDS);

        try
        {
            // Unpicked chats are dropped before transferred ones. An exception in the first call
            // skips the second, and it is only printed.
            ChatUtil.getInstance().dropUnpickedChats();
            //Drop transferred chats when service is started.
            ChatUtil.getInstance().dropTransferedChats();
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }

        try {
            logger.log(Level.INFO, "Going to clear the sso.log");
            // Empties logs/sso.log under the server root. Opening a PrintWriter on an existing
            // file truncates it to zero length, and printing an empty string adds nothing. A
            // missing file is only logged.
            String filePath = SDDataManager.getInstance().getRootDir()+File.separator+"logs"+File.separator+"sso.log";
            File ssoLog = new File(filePath);
            if (ssoLog.exists()) {
                logger.log(Level.INFO, "sso log file size ::"+ssoLog.length());
                PrintWriter writer;
                writer = new PrintWriter(ssoLog);
                writer.print("");
                writer.close();
                logger.log(Level.INFO, "Cleared the sso log file");
            } else {
                logger.log(Level.INFO, "No sso log file found in this installation");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occured while trying to clear the sso log");
            ex.printStackTrace();
        }
        
    }

    /** 
     * Changes the default password when the startup notification arrives.
     **/
    @Override
    public void onMessage(Object message) {
        // Only a Properties message whose TopicName is startupNotification triggers the password
        // change. A message of another type throws ClassCastException, one without TopicName
        // throws NullPointerException, and either is caught here and only logged.
        try {
            Properties props = (Properties) message;
            if (props.getProperty("TopicName").equals("startupNotification")) {
                changeDefaultPassword();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while changing the default password for AWS {0}", ex);
        }
    }

    /**
     * Subscribes this instance to the startupNotification topic so onMessage receives it. create
     * calls this, and a failure there is logged without stopping creation.
     */
    private void registerForDeploymentNotification() throws Exception {
       Messenger.subscribe("startupNotification", this, true, null);
    }
    
     /**
      * Any exception from telephony registration is rethrown unchanged to start, which logs its
      * message.
      */
     private void checkAndEnableTelephony() throws Exception{
        try
        {
            TelephonyUtil.getInstance().registerService();
        }
        catch(Exception ee)
        {
            throw ee;
        }
    }
    
    /**
     * Issues a single UPDATE on AaaAccSession that sets STATUS to CLOSED wherever STATUS equals
     * ACTIVE. No rows are read first, and matching zero rows is not an error.
     */
    private void closeSessionStatus() throws Exception {
        Criteria cr = new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL,false);
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("AaaAccSession");
        updateQuery.setCriteria(cr);
        updateQuery.setUpdateColumn("STATUS","CLOSED");
        logger.log(Level.INFO, "Update query to close session info "+updateQuery);
        DataAccessUtil.getInstance().update(updateQuery);
    }
    /**
     * The executor is stopped first; shutdownNow interrupts a deletion in progress and drops any
     * queued run. Template usage counts are then flushed, and a flush failure is logged without
     * rethrowing.
     */
    public void stop() {
        logger.log(Level.INFO, "Inside stopService");
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
	//To ensure that template usage counts are not lost
        try {
            logger.log(Level.FINE, "flushing counter for template statistics");
            TemplateUsageCounter.getInstance().flushCounter();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred while flushing the template statistics counter. Some counts will be lost.", exp);
        }
    }

    /**
     * Runs before start as a gate. If isLatestBuild throws, isLatest stays false and is handled
     * exactly like a build mismatch: a startup-failure record, a shutdown request and
     * IllegalStateException out of create.
     */
    public void create(DataObject d) throws Exception {
        logger.log(Level.INFO, "Inside createService");

        //to check the build number from GlobalConfig and the build xml
        boolean isLatest = false;
        try {
            isLatest = HdServiceDeskUtil.getInstance().isLatestBuild();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while getting build number." + exp.getMessage());
        }
        if(!isLatest) {
            logger.log(Level.SEVERE, "Error: The build number in GlobalConfig and build xml does not match!!!");
            logger.log(Level.SEVERE, "S H U T D O W N CALLED: The build number in GlobalConfig and build xml does not match!!!");
            try {
                ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - The build number in GlobalConfig and build xml does not match");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Error while writing startupfailure file");
            }
	    LicenseExpire.getInstance().invokeShutDown();
	    throw new IllegalStateException();
        }

	//FOS Start check
	try {
            // The add-on checks only act when their start marker file exists; see fosAddonCheck
            // for the rules and what stops startup.
            fosAddonCheck();
        } catch (Exception err) {
	 logger.log(Level.SEVERE, "Exception In FOS check process");
            err.printStackTrace();
        }

        try {
            registerForDeploymentNotification();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is getting while register For DeploymentNotification {0}", ex);
        }

        // upgradeStatus starts true. Any GlobalConfig row with CATEGORY hotfixupgrade and
        // PARAMETER status marks the upgrade as failed, whatever its value. If this lookup throws,
        // the flag stays true and only isPPMFailed can still stop startup.
        boolean upgradeStatus = true;
        try {
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "hotfixupgrade", QueryConstants.EQUAL, false);
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "status", QueryConstants.EQUAL, false);
            c = c.and(c1);
            DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", c);
            if(!dObj.isEmpty()) {
                upgradeStatus = false;
            }
        } catch (Exception iioon) {
            logger.log(Level.INFO, "Exception while obtaining the hotfixupgrade entry from Globalconfig : ");
            iioon.printStackTrace();
        }

        // Either condition leads to the same steps: an error log entry, a startup-failure record,
        // a shutdown request and an IllegalStateException thrown out of create.
        if (!upgradeStatus || isPPMFailed())
        {
            logger.log(Level.SEVERE, "-------------------------------------------------------------------------------------------------------------------------");
            logger.log(Level.SEVERE, "RECENT UPGRADE STATUS FAILED AND HENCE STOPPING THE SERVICEDESK TO START FURTHER. STARTING MAY LEAD TO UNDESIRED EFFECT");
            logger.log(Level.SEVERE, "-------------------------------------------------------------------------------------------------------------------------");

            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", "RECENT UPGRADE STATUS FAILED AND HENCE STOPPING THE SERVICEDESK TO START FURTHER", "");

            } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception while trying to populateErrorLog");
            }

            logger.log(Level.SEVERE, "S H U T D O W N CALLED: Recent Upgrade status failed and hence stopping the servicedesk.");
            try {
                ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - Recent Upgrade status failed and hence stopping the servicedesk");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Error while writing startupfailure file");
            }
            LicenseExpire.getInstance().invokeShutDown();
            throw new IllegalStateException();
        }



    }

    /**
     * Returns false at once without the MSP license. Otherwise it reads UpgradeHistory sorted by
     * UPGRADEID descending, limited by Range(1,3), and builds a key from those rows. The key is
     * encrypted and compared with the GlobalConfig TrackPPM/Cipher value.
     */
    private boolean isPPMFailed() {
        try {

            if( !ServiceDeskUtil.getInstance().isMSPLicense() ){
               return false;
            }

             SelectQuery query = new SelectQueryImpl(new Table("UpgradeHistory"));
             query.addSelectColumn(Column.getColumn("UpgradeHistory","*"));
             query.setRange(new Range(1,3));
             SortColumn sc =new SortColumn(Column.getColumn("UpgradeHistory","UPGRADEID"),false) ;
             query.addSortColumn(sc);
             DataObject dObj	 = DataAccessUtil.getInstance().get(query);
             Iterator it = dObj.getRows("UpgradeHistory");
             Row r = null;
             String key = "";
             while(it.hasNext()) {
                 r = (Row) it.next();
                 // Concatenates BUILD_FROM in row order with no separator. For example, rows with
                 // 9100 then 9000 give the key "91009000". A null BUILD_FROM throws here and is
                 // caught below.
                 key = key + (String) r.get("BUILD_FROM").toString();
             }
             String cipher = AuthUtil.getEncryptedPassword("SDP-MSP", key);
             logger.log(Level.INFO, "key {0}", key);
             String cipherGenInPPM = GlobalConfigUtil.getInstance().getGlobalConfigValue("Cipher", "TrackPPM");

             // A fresh install passes when it has no history and no stored cipher. History without
             // a stored cipher, or a stored cipher that differs from the one just computed, falls
             // through to return true.
             if(cipherGenInPPM == null && dObj.isEmpty()) {
                  return false;
             }

             if (cipher.equals(cipherGenInPPM)) {
                  return false;
             }

            logger.log(Level.SEVERE, "The PPM Check is failed, Your are trying to start the upgrade failed build");
        return true;

        }catch(Exception e) {
            // Any exception makes the check pass (false) rather than block startup.
            logger.log(Level.INFO,"Exception occurred while checking is the ppm failed . ");
            e.printStackTrace();
        }
        return false;
    }
    
    public void destroy() {
        logger.log(Level.INFO, "Inside destoryService");
    }

    
    /**
     * Does nothing unless fos/SDPFosStart.txt exists in the directory next to the user directory.
     * When the file exists, the Fos module must be enabled, or else a startup failure is recorded,
     * a mail is sent, shutdown is requested and IllegalStateException is thrown. With the module
     * enabled it goes on to the path check and the URL rewrite.
     */
    private void fosAddonCheck() throws Exception {
       File fosStartCheck =  new File(ResourcesUtil.getUserDir()+File.separator+".."+File.separator+"fos"+File.separator+"SDPFosStart.txt");
       if(fosStartCheck.exists()) {
            logger.log(Level.INFO, "Inside FOS start check");
	    if(!ServiceDeskUtil.getInstance().isModuleEnabled("Fos")) {
                logger.log(Level.SEVERE, "Error: FOS service can be started only with FOS Add-on license!!!");
                try {
                    ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - FOS service invoked without FOS Add-on license");
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Error while writing startupfailure file");
                }
 	        MailUtil.getInst().sendMail("FOS License Error, Start server failed", "FOS service can be invoked only with a FOS Add-on License, Please upgrade to use this feature!");
		LicenseExpire.getInstance().invokeShutDown();
		throw new IllegalStateException();
            }
	    // The order matters: checkFileAttachmentPath may stop startup before changeURLToPublicIp
	    // writes anything to GlobalConfig.
	    checkFileAttachmentPath();
	    changeURLToPublicIp();
       }
    }

    /**
     * Accepts only an attachment path that begins with two backslashes, a UNC network path such as
     * \\server\share. Anything else records a startup failure, mails the error, requests shutdown
     * and throws IllegalStateException. That includes the empty default kept when
     * getAttachmentPath throws.
     */
    private void checkFileAttachmentPath() throws Exception {
        String fileAttachmentPath = "";
        ServiceDeskUtil.getInstance().getServerHomeDir().replace("..\\", "\\..");
        try{
            fileAttachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
        }catch(Exception err){
	    err.printStackTrace();
            logger.log(Level.INFO, "Error loading the file attachment path");
	}
        if(!fileAttachmentPath.startsWith("\\\\")) {
            logger.log(Level.SEVERE, "Error: FOS service can be started only with the file attachment path set to a network path!!!");
            logger.log(Level.SEVERE, "file attachment path configured : "+fileAttachmentPath);
            try {
                ServiceDeskUtil.getInstance().populateStartupFailure("SERVER SHUTDOWN - FOS build configured and file attachment path is not set as a network path! ");
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.INFO, "Error while writing startupfailure file");
            }
 	    MailUtil.getInst().sendMail("FOS File Attachment Path Error, Start server failed", "FOS service can be invoked only with the file attachment path set as a network path.\nPlease check the path in normal mode and restart service.");
	    LicenseExpire.getInstance().invokeShutDown();
	    throw new IllegalStateException();
        }
    }

    private void changeURLToPublicIp() throws Exception {
	String fosPropFile = ResourcesUtil.getUserDir()+File.separator+".."+File.separator+"fos"+File.separator+"fosInputs.conf";
	FileInputStream file = null;
        try{
	    file = new FileInputStream(fosPropFile);

	    Properties prop = new Properties();
	    prop.load(file);
	    String publicIp = prop.getProperty("commonIP");
	    String publicIPAlias =  prop.getProperty("commonIPAlias");

	    String serverXmlPath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "server.xml";
	    int webPort = SDInstallUtil.getWebServerPort(serverXmlPath);
	    String publicUrl = "http://"+publicIp+":"+Integer.toString(webPort);
	    if(publicIPAlias != null && !publicIPAlias.trim().equals("")) {
	        publicUrl = publicIPAlias;// expecting the public ip  with the port number
	    }

	    logger.log(Level.INFO, "public access URL : "+publicUrl);
	    Column column1 = Column.getColumn("GlobalConfig", "CATEGORY");       
	    Column column2 = Column.getColumn("GlobalConfig", "PARAMETER");       
            Criteria crit1  = new Criteria(column1, "SDDnsName", QueryConstants.EQUAL);
            Criteria crit2  = new Criteria(column2, "WEB_URL", QueryConstants.EQUAL);
            Criteria criteria = crit1.and(crit2);

	    DataObject serverDO	 = DataAccessUtil.getInstance().get("GlobalConfig",criteria);
	    logger.log(Level.FINE, "serverDO : {0}", serverDO);
	    // With no WEB_URL row, a new GlobalConfig row is added through ResourcesUtil. Otherwise
	    // PARAMVALUE is set in the fetched data and written back with update.
	    if(serverDO.isEmpty()) {
		Row nameRow= new Row("GlobalConfig");
                nameRow.set("CATEGORY", "SDDnsName");
                nameRow.set("PARAMETER", "WEB_URL");
                nameRow.set("PARAMVALUE", publicUrl.replace("http://", ""));
                serverDO.addRow(nameRow);

                ResourcesUtil.getInstance().add(serverDO);

	    }
	    else  {
		serverDO.set("GlobalConfig","PARAMVALUE",publicUrl.replace("http://", ""));
		ResourcesUtil.getInstance().update(serverDO);
	    }

	    try{
		ServiceDeskUtil.getInstance().populateSystemLog("FOS", "Alias URL Change", "Alias URL changed to : "+publicUrl , "Public access url for FOS has been configured and set", 2 ,4);
	    }catch(Exception e) {
		logger.log(Level.INFO, "Error Wrinting Logs in the Error Log Table");
	    }

	}catch(Exception e) {
	    logger.log(Level.SEVERE, "Error updating alias URL to public ip ");
	    e.printStackTrace();
        } finally {
            if(file != null)
                file.close();
        }
    }


    /**
     * Schedules a template on the task engine only when checkTaskExists finds no task with an
     * input row for it. Each call adds one empty Task_Input row as the task input.
     */
    private void scheduleTask(String templateName, String scheduleName, String threadPool) throws ServiceDeskException {
        try {
            boolean taskExists = checkTaskExists(templateName);
            if (!taskExists) {
                logger.log(Level.INFO, "Going to schedule template : {0} with schedule name : {1}", new Object[]{templateName,
                            scheduleName});
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                Row taskInputRow = new Row("Task_Input");
                spTaskInput.addRow(taskInputRow);
                logger.log(Level.FINE, "Task Input added : " + spTaskInput);
                // A null pool name falls back to the Helpdesk pool.
                threadPool = threadPool != null ? threadPool : "Helpdesk";
                Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO, "Going to invoke schedule task : ");
                // Called before weSC.scheduleTask. If it throws, nothing is scheduled and the
                // failure is wrapped below like any other.
                ServiceDeskUtil.getInstance().updatePeriodicSchedule(scheduleName);
                // The returned DataObject replaces the input object and is only used for logging.
                spTaskInput = weSC.scheduleTask(scheduleName, templateName, spTaskInput, 2, 500, -1, threadPool);
                logger.log(Level.FINE, "Task added : " + spTaskInput);
            }
        } catch (Exception dae) {
            logger.log(Level.SEVERE, "Exception while trying to schedule " + scheduleName);
            // Every failure, including one from checkTaskExists, is wrapped with the
            // ER_ADD_TASK_FAILED code and the original exception as cause. This is the only
            // exception type callers catch.
            ServiceDeskException sde = new ServiceDeskException("Exception while trying to schedule " + scheduleName + ". " + templateName + " will not happen in the system.", dae);
            sde.setErrorCode(ServiceDeskErrorCode.ER_ADD_TASK_FAILED);
            throw sde;
        }
    }

    /**
     * Looks up tasks by TASK_NAME, which callers pass as the template name. It reports true only
     * when a joined Task_Input row carries a TASK_ID.
     */
    private boolean checkTaskExists(String taskName) throws Exception {
        boolean exists = false;
        Criteria c = null;
        logger.log(Level.INFO, "Checking Task " + taskName);
        try {

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
            sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
            sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
            c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
            sq.setCriteria(c);
            String[] column1 = {"TASK_ID"};
            String[] column2 = {"TASK_ID"};
            // An inner join on TASK_ID, so a task that has no Task_Input row is not returned and
            // counts as absent.
            Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, Join.INNER_JOIN);
            sq.addJoin(j1);
            DataObject doObject = DataAccessUtil.getInstance().get(sq);
            if (!doObject.isEmpty()) {
                // Only the first Task_Input value is examined; several inputs for one task still
                // count as a single existing task.
                Long wfID = (Long) doObject.getFirstValue("Task_Input", "TASK_ID");
                if (wfID != null) {
                    exists = true;
                    logger.log(Level.INFO, "Task for " + taskName + " exists already ");
                }
            }
            return exists;
        } catch (Exception e) {
            logger.log(Level.FINE, "Exception while trying to check whether task " + taskName + " has been scheduled already.", e);
            try {
                // After a failure, the delete is attempted with the task-name criteria before the
                // original exception is rethrown. If the failure came before c was built, c is
                // still null. Any error from the delete is only logged at FINE.
                ResourcesUtil.getInstance().delete(c);
            } catch (Exception se) {
                logger.log(Level.FINE, "Exception while trying to delete the task scheduled for " + taskName, 
                        se);
            }
            throw e;
        }
    }

    /**
     * Loads every TimeZoneDefinition row once and walks all zone IDs the JVM knows. A matching row
     * has its offset and display name refreshed; a missing zone gets a new row. Rows whose codes
     * the JVM does not list are left untouched.
     */
    private void checkTimeZoneEntry() {
        TimeZone defaultZone = TimeZone.getDefault();
		String zoneId = defaultZone.getID();
		logger.log(Level.INFO, "**************************************************");
		logger.log(Level.INFO, "Default Time Zone : " + zoneId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TimeZoneDefinition"));
        sql.addSelectColumn(Column.getColumn("TimeZoneDefinition", "*"));
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            String[] timeZoneIds = TimeZone.getAvailableIDs();
            for (int i = 0; i < timeZoneIds.length; i++) {
                String tzId = timeZoneIds[i];
                Criteria timeZoneCrit = new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONECODE"), tzId, QueryConstants.EQUAL);
                Row timeZoneRow = dataObject.getRow("TimeZoneDefinition", timeZoneCrit);
                TimeZone tz = TimeZone.getTimeZone(tzId);
                String displayName = tz.getDisplayName();
				// The "*" suffix marks zones that observe daylight saving time. Display names come
				// from the JVM's default locale.
				if(tz.useDaylightTime()){
					displayName = displayName + "*";
				}
                if (timeZoneRow != null) {
                    // getRawOffset is in milliseconds and ignores DST. For example,
                    // America/New_York stores -18000000 and its display name ends in "*".
                    timeZoneRow.set("GMTOFFSET", tz.getRawOffset());
                    timeZoneRow.set("DISPLAYNAME",displayName);
                    dataObject.updateRow(timeZoneRow);
                } else {
                    Row row = new Row("TimeZoneDefinition");
                    row.set("TIMEZONECODE", tzId);
                    row.set("DISPLAYNAME", displayName);
                    row.set("GMTOFFSET", tz.getRawOffset());
                    dataObject.addRow(row);
                }
            }
            // A single update writes every added and changed row. On any exception nothing is
            // written, and only the message is logged.
            ResourcesUtil.getInstance().update(dataObject);
            logger.log(Level.INFO, "Time Zone added is " + dataObject);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in checkingTimeZoneEntry : " + ex.getMessage());
        }
		logger.log(Level.INFO, "**************************************************");
    }

    /**
     * Reads MAX(columnName) from the table and, when it is a non-zero value, stores it as
     * CURRENTBATCHEND of the SeqGenState row for seqName. start calls it once per id-bearing
     * table.
     */
    public void resetRequestCounter(String tableName, String columnName, String seqName) throws Exception {
        Object obj = null;
        try {
            logger.log(Level.INFO, "Going to reset the WorkOrderId counter in SeqGenState table.");
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            Column col = Column.getColumn(tableName, columnName);
            Column maxCol = col.maximum();
            sq.addSelectColumn(maxCol);
            CVTableModel reqModel = HdSelectQueryUtil.getInstance().getTableModel(sq);
            logger.log(Level.FINE, "Max id in table model : {0}", reqModel);
            // When the table is empty, SQL MAX returns NULL, which ends the method early below
            // without touching SeqGenState.
            obj = reqModel.getValueAt(0, 0);
            logger.log(Level.INFO, "Max id in request : {0}", obj);
            if (tableName.equals("WorkOrder")) {
                //work order ids also appear as conversation child ids and in the archive tables, so take the max across all of them
                sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
                Column woCol = Column.getColumn("WorkOrder", "WORKORDERID");
                Column maxWOCol = woCol.maximum();
                sq.addSelectColumn(maxWOCol);
                reqModel = HdSelectQueryUtil.getInstance().getTableModel(sq);
                Long woMax = (Long) reqModel.getValueAt(0, 0);
                logger.log(Level.FINE, "query is : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
                sq = new SelectQueryImpl(Table.getTable("Conversation"));
                woCol = Column.getColumn("Conversation", "CHILD_WOID");
                maxWOCol = woCol.maximum();
                sq.addSelectColumn(maxWOCol);
                reqModel = HdSelectQueryUtil.getInstance().getTableModel(sq);
                Long childWOMax = (Long) reqModel.getValueAt(0, 0);
                logger.log(Level.FINE, "query is : {0}", RelationalAPI.getInstance().getSelectSQL(sq));

                // Holds the maxima in descending order, so first() is the largest. Example:
                // WorkOrder 120, Conversation 150, Arc_WorkOrder 90 and Arc_Conversation null give
                // {150, 120, 90}, and obj becomes 150. Null maxima are never added, and equal
                // values collapse into one entry.
                TreeSet<Long> woIdsSet = new TreeSet<>(Collections.reverseOrder());
                if(woMax != null) {
                    woIdsSet.add(woMax);
                }
                if(childWOMax != null) {
                    woIdsSet.add(childWOMax);
                }
                sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
                woCol = Column.getColumn("Arc_WorkOrder", "WORKORDERID");
                maxWOCol = woCol.maximum();
                sq.addSelectColumn(maxWOCol);
                reqModel = HdSelectQueryUtil.getInstance().getTableModel(sq);
                Long arcWOMax = (Long) reqModel.getValueAt(0, 0);
                logger.log(Level.FINE, "query is : {0}", RelationalAPI.getInstance().getSelectSQL(sq));
                
                sq = new SelectQueryImpl(Table.getTable("Arc_Conversation"));
                woCol = Column.getColumn("Arc_Conversation", "CHILD_WOID");
                maxWOCol = woCol.maximum();
                sq.addSelectColumn(maxWOCol);
                reqModel = HdSelectQueryUtil.getInstance().getTableModel(sq);
                Long arcChildWOMax = (Long) reqModel.getValueAt(0, 0);
                logger.log(Level.FINE, "query is : {0}", RelationalAPI.getInstance().getSelectSQL(sq));

                if(arcWOMax != null) {
                    woIdsSet.add(arcWOMax);
                }
                if(arcChildWOMax != null) {
                    woIdsSet.add(arcChildWOMax);
                }
                logger.log(Level.INFO, "woIdsSet is  : {0}", woIdsSet);
                // If all four maxima are null, the set is empty and obj keeps the value from the
                // first query.
                if(woIdsSet.size() > 0) {
                    obj = woIdsSet.first();
                }

                logger.log(Level.INFO, "max obj for workorder : {0}", obj);
            }
            if (obj == null) {
                return;
            }
            Long woId = (Long) obj;
            // Zero is handled like an empty table: the counter is left as it is.
            if (woId == 0) {
                return;
            }
            sq = new SelectQueryImpl(Table.getTable("SeqGenState"));
            // SEQNAME is matched with LIKE against the given sequence name, and only the first
            // returned row is changed. If no row exists, no counter changes, but the success entry
            // is still written to the system log.
            Criteria c = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), seqName, QueryConstants.LIKE);
            sq.setCriteria(c);
            col = Column.getColumn("SeqGenState", "*");
            sq.addSelectColumn(col);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if (dObj.containsTable("SeqGenState")) {
                Row row = dObj.getRow("SeqGenState");
                // Example: with the trace above, CURRENTBATCHEND becomes 150.
                row.set("CURRENTBATCHEND", obj);
                dObj.updateRow(row);
                dObj = DataAccess.update(dObj);
            }
            ServiceDeskUtil.getInstance().populateSystemLog("SERVER_STARTUP", "SEQGENSTATE_UPDATE", "SeqGenState updated successfully::max id:" + obj + " and seqname:" + seqName, "", 2, 2);
        } catch (Exception ee) {
            // Failures go to the logger and to the system log instead of propagating, so start
            // goes on to the next table. Only a failure inside this logging escapes the method.
            logger.log(Level.SEVERE, "Exception while fetching and setting max id for the workorder.", ee);
            ServiceDeskUtil.getInstance().populateSystemLog("SERVER_STARTUP", "SEQGENSTATE_UPDATE", "Exception while setting max id:" + obj + " for seqname:" + seqName, ee.toString(), 1, 2);
        }
    }

    /**
     * Runs only when the system property sdp.java.gc is "true", ignoring case. A background thread
     * then checks heap use every five minutes and calls System.gc when the heap looks tight.
     */
    private void scheduleRecoveryMechanism() {
        String toDoGC = System.getProperty("sdp.java.gc");
        
        if( toDoGC != null && toDoGC.equalsIgnoreCase("true")) {
            Thread cleanThem = new Thread() {

                @Override
                public void run() {
                    try {
                        while (true) {

                            // Sizes are divided by 1,000,000, so the "MB" values in the logs are
                            // decimal megabytes.
                            double total = (double) Runtime.getRuntime().totalMemory() / (double) 1000000;//gets the cuurently allocated memory in JVM
                            double free = (double) Runtime.getRuntime().freeMemory() / (double) 1000000;//gets the Unused memory in total memory    
                            double inUse = total - free;//in-use memory 

                            double max = (double) Runtime.getRuntime().maxMemory() / (double) 1000000;

                            logger.log(Level.INFO, "Total Memory - Currently Acquired --> " + total + "MB");
                            logger.log(Level.INFO, "Free Memory Available - Based on Currently Acquired --> " + free + "MB");
                            logger.log(Level.INFO, "The JVM - Memory Consumption Details ::::: \n Total Memory In Use --> ( Total - Free ) " + inUse + "MB");
                            logger.log(Level.INFO, "Max Memory To Attempt --> " + max + "MB");

                            /*Calculation of GC frequency*/

                            double limit;

                            if (max > 2000) { //if jvm max memory greater than 2GB. consider parameter as 1GB for safety purpose :D
                                limit = 1000;
                            } else {
                                limit = 500; //if less than 2GB., consider parameter as 500MB for safety purpose.
                            }

                            // Example: max 4096 gives a limit of 1000. With total 3000 and free
                            // 800, inUse is 2200; free is below 1000 and inUse above it, so gc
                            // runs. Alternatively, max 1024 and total 900 leave 124 MB of
                            // headroom, which is under 250, so gc runs.
                            if (( free < limit && inUse > limit ) || ( (max - total) < 250 ) ) { /*if current in-use(committed & used) memory is more than : 1. limit (1GB) AND free mem in committed memory has gone below limit (1GB) 2. If there are only little space to acquire more memory for JVM*/

                                System.gc();

                                logger.log(Level.SEVERE, "GC Done <> <> <> <> <> <> <> <> <> <>  ");
                            }

                            // The 300000 ms sleep makes the check run every five minutes.
                            Thread.sleep(300000);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while GC operation " + e.getMessage());
                    }
                }
            };
            // The thread runs at maximum priority and is not marked as a daemon here, so it
            // inherits the creating thread's daemon setting.
            cleanThem.setPriority(Thread.MAX_PRIORITY);
            cleanThem.start();
        }
    }

    /**
     * Replaces the JVM-wide default handler, so it covers every thread that has no handler of its
     * own, not only threads started by this service.
     */
    private void registerErrorHandling() {
        ErrorHandler errHandler = new ErrorHandler();
        Thread.setDefaultUncaughtExceptionHandler(errHandler);
    }

    private void setServerStartTime(Long startTime) throws Exception {
        HdServiceDeskUtil.getInstance().setServerStartTime(startTime);
    }

    class ErrorHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread th, Throwable err) {
        // Only the first OutOfMemoryError prints the low-memory line and the console marker. Later
        // errors of any kind reach only the generic line below.
        if (err instanceof OutOfMemoryError && !crashed) {
            System.err.println("Low Memory detected: Thread: " + th + " Exception:: " + err);
            ConsoleOut.println("SDPCrash-OutOfMemoryError");
            crashed = true;
          }

            System.err.println("Thread " + th + " exited unexpectedly." + err);

        }
    }

    /**
     * Acts only on an AWS instance whose ServerInfo.properties does not yet record a reset. Any
     * exception is logged and leaves the passwords as they are.
     */
    private void changeDefaultPassword() {
        try {
            boolean isAwsInstance = ServiceDeskUtil.getInstance().isAwsInstance();

            logger.log(Level.INFO, "Amazon Instance :" + isAwsInstance);
            if (isAwsInstance && !isDefaultPwdChanged()) {
                String[] loginNames = {"administrator", "guest"};
                // The instance ID becomes the new password for both logins. It is null when the
                // fetch failed or did not return 200, and then no password changes.
                String newPasswd = getInstanceID();
                logger.log(Level.FINE, "Instance ID" + newPasswd);
                if (newPasswd != null) {
                    for (String loginName : loginNames) {
                        AuthUtil.changePasswordForUser(loginName, "AdventNetServiceDesk", null, newPasswd, "-");
                    }
                    // Records the reset in ServerInfo.properties. updateDefaultPassword writes
                    // only when that file already exists, so with the file missing the change
                    // repeats on every later startup notification.
                    updateDefaultPassword();
                    logger.log(Level.INFO, "Password changed to Instance ID");
                } else {
                    logger.log(Level.INFO, "Default Password not changed");
                }
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "default password change exception", exp);
        }
    }

    /**
     * Reports true only when conf/ServerInfo.properties, one directory above user.dir, exists and
     * its Password.Reset equals "true", ignoring case. A missing file gives false. A missing
     * property makes equalsIgnoreCase throw on null; that is logged and also gives false. The
     * stream is closed in finally.
     */
    private boolean isDefaultPwdChanged() {
        File file = null;
        FileInputStream fileInput = null;
        try {
            String serverInfoFilePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "ServerInfo.properties";
            file = new File(serverInfoFilePath);
            if (file.exists()) {
                fileInput = new FileInputStream(file);

                Properties properties = new Properties();
                properties.load(fileInput);
                String value = properties.getProperty("Password.Reset");
                if (value.equalsIgnoreCase("true")) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in checking if default password has been changed {0}", e);
        } finally {

            try {
                if (fileInput != null) {
                    fileInput.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Loads the existing file over a Properties object that already holds Password.Reset, so the
     * file's own value would win. Setting the key again after the load makes sure true is what
     * gets stored.
     */
    private void updateDefaultPassword() {
        FileOutputStream fileOut = null;
        try {
            Properties properties = new Properties();
            properties.setProperty("Password.Reset", "true");
            String serverInfoFilePath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + "ServerInfo.properties";
            File file = new File(serverInfoFilePath);
            if (file.exists()) {
                // The existing keys are kept and Password.Reset is set to true. Nothing is
                // written when the file does not exist.
                try (FileInputStream fileInput = new FileInputStream(file)) {
                    properties.load(fileInput);
                }
                properties.setProperty("Password.Reset", "true");
                fileOut = new FileOutputStream(file);
                properties.store(fileOut, "Update File");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends a GET to the cloud instance metadata service and returns the first line of a 200
     * response as the instance ID. Any other status, or any exception, returns null. The
     * connection is disconnected in finally.
     */
    private String getInstanceID() {
        URL obj;
        String instanceID = null;
        HttpURLConnection con = null;
        try {
           
            String metaDataUrl = "http://169.254.169.254/latest/meta-data/instance-id";
            logger.log(Level.INFO, "MetaDataUrl : " + metaDataUrl);
            obj = new URL(metaDataUrl);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            logger.log(Level.INFO, "Response code", responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader metaDataReader   = new BufferedReader(new InputStreamReader(con.getInputStream()));
                instanceID = metaDataReader.readLine();
                metaDataReader.close();
            } else {
                logger.log(Level.INFO, "Errorenous response code" + responseCode);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting instance ID {0}", e);
        } finally {
            try {
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while closing connection {0}", e);
            }
        }
        return instanceID;
    }
    
    public void enableConversationMigrationSchedule() throws Exception{
        // Returns early once migration is complete. Otherwise it finds the SCHEDULE_ID of
        // ConversationMigrationSchedule, deletes the Task_Input rows tied to it, and then resumes
        // the migration template.
        if (ConversationUtil.getInstance().isConversationMigrationCompleted()) {
            logger.log(Level.INFO, "Conversation migration is already completed hence not enabling the schedule again..");
            return;
        }
        logger.log(Level.INFO,"Going to schedule the conversation migration task");
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "ConversationMigrationSchedule", QueryConstants.EQUAL);
        Long taskId = (Long) DBUtilities.getInstance().getResultObject("Schedule", c, "SCHEDULE_ID");
	// With no such schedule, taskId is null and the delete is skipped.
	if(taskId != null){
	    c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), taskId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(c);
	}
        setConversationSchedule("ConversationMigrationTemplate");
    }
  
    /**
     * Resumes the template at an interval in hours from GlobalConfig
     * CONVERSATION_MIGRATION/WE_MIGRATION_SLEEP_TIME, read from the cached config, with a default
     * of 12. Example: a PARAMVALUE of "6" resumes it every 6 hours.
     */
    private void setConversationSchedule(String template) throws Exception {
        Long scheduleTime = new Long(12);
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria migCategoryCiteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"CONVERSATION_MIGRATION",QueryConstants.EQUAL);
        Criteria migParameterCriteria = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"WE_MIGRATION_SLEEP_TIME",QueryConstants.EQUAL);
        if (!globalConfigDO.isEmpty()) {
            Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", migCategoryCiteria.and(migParameterCriteria));
	    if(globalConfigRow!=null){
            	// A non-numeric PARAMVALUE throws NumberFormatException, which propagates to the
            	// caller.
            	scheduleTime = Long.parseLong((String) globalConfigRow.get("PARAMVALUE"));      
	    }
        }
        AdminUtil.getInstance().resumeTask(template, scheduleTime, "Hours");
    }
    
    //To schedule cleanup tasks 
    private void setCleanupSchedule() {
        
        // Uses the same exists-check as scheduleTask, but with a fixed schedule name, the
        // CommonActivities pool and 18000 as the last numeric argument. It does not call
        // updatePeriodicSchedule. Failures are printed and logged, never thrown.
        try {
              boolean taskExists = checkTaskExists("CleanupTemplate");
              if (!taskExists) {
                  logger.log(Level.INFO,"----->>>>> Going to schedule cleanup task");
                  DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                  Row taskInputRow = new Row("Task_Input");
                  spTaskInput.addRow(taskInputRow);
                  logger.log(Level.INFO,"----->>>>> Task Input added : " + spTaskInput);
                  new InitialContext();
                  Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
                  logger.log(Level.INFO,"----->>>>> Going to schedule cleanup schedule task : ");
                  spTaskInput = weSC.scheduleTask("CleanupSchedule", "CleanupTemplate", spTaskInput, 2, 500, 18000, "CommonActivities");
                  logger.log(Level.INFO,"----->>>>> Task added : " + spTaskInput);
                } 
              
        }catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to schedule cleanuptask!!!");
        }
   }
    
   //To set timeout for tasks
   private void setScheduleTimeOut() {
        // For five templates, it finds or creates the schedule and then raises a TRANSACTION_TIME
        // that is still -1 to a per-template value. Values other than -1 are never changed.
        try{
                ArrayList tmplArray = new ArrayList(3);
                tmplArray.add("SLAEscalationTemplate");
                tmplArray.add("RequestAgingTemplate");
                tmplArray.add("CleanupAudit");
                tmplArray.add("FileAttachmentKeyTemplate");
                tmplArray.add("WoToCITemplate");
		for( int i = 0; i < tmplArray.size(); i++){
                    String tmplName = (String)tmplArray.get(i);
                    boolean taskExists  = checkTaskExists(tmplName);
                    Long sid = null;
                    if (!taskExists) {
                        logger.log(Level.INFO,"----->>>>> Going to add"+tmplName);
                        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                        Row taskInputRow = new Row("Task_Input");
                        spTaskInput.addRow(taskInputRow);
                        logger.log(Level.INFO,"----->>>>> Task Input added : " + spTaskInput);
                        new InitialContext();
                        Scheduler weSC = ResourcesUtil.getInstance().getTaskEngine();
                        // Only SLAEscalation (ServiceDeskCommon pool) and RequestAging
                        // (CommonActivities pool) are created in this branch, each with 3600.
                        // CleanupAudit is created on the AssetNotification pool in the next
                        // branch. The other templates get no scheduleTask call here.
                        if((tmplName != null) && (("SLAEscalationTemplate".equals(tmplName)) || ("RequestAgingTemplate".equals(tmplName)))) {
                            String threadPool =  "SLAEscalationTemplate".equals(tmplName)?"ServiceDeskCommon":"CommonActivities";
                            logger.log(Level.INFO,"----->>>>> Going to schedule "+tmplName+"task");
                            if("SLAEscalationTemplate".equals(tmplName)) {
                                weSC.scheduleTask("SLAEscalationSchedule", "SLAEscalationTemplate", spTaskInput, 2, 500, 3600, threadPool);
                            }else{
                                weSC.scheduleTask("RequestAgingSchedule", "RequestAgingTemplate", spTaskInput, 2, 500, 3600, threadPool);
                            }
                        }else if((tmplName != null) && ("CleanupAudit".equals(tmplName))) {
                                logger.log(Level.INFO,"----->>>>> Going to schedule "+tmplName+"task");
                                weSC.scheduleTask("CleanupAuditSchedule", "CleanupAudit", spTaskInput, 2, 500, 3600, "AssetNotification");
                        }
                        logger.log(Level.INFO,"----->>>>> Task added : " + spTaskInput);                        
                        // Takes SCHEDULE_ID from the Task_Input row held in spTaskInput. If it is
                        // null, the timeout step below is skipped for this template.
                        sid = (Long) spTaskInput.getFirstRow("Task_Input").get("SCHEDULE_ID");
                    }
                    else {
                       sid = getScheduleId(tmplName);
                    } 
                    //to change the transaction time if it is -1 (default 1800 seconds)
                    if (sid != null) {
                         Criteria c = new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), sid, QueryConstants.EQUAL);
                         c = c.and(new Criteria(Column.getColumn("Scheduled_Task", "TRANSACTION_TIME"), new Integer(-1), QueryConstants.EQUAL));
                         DataObject dobj = DataAccessUtil.getInstance().get("Scheduled_Task", c);
                         logger.log(Level.INFO, " Scheduled task is = "+dobj);
                         if(!dobj.isEmpty()) {
                            Row row = dobj.getRow("Scheduled_Task");
                            // Example mapping: SLAEscalation and RequestAging get 3600,
                            // FileAttachmentKey gets 18000, WoToCI gets 7200, and CleanupAudit
                            // falls through to 1800.
                            if((tmplName != null) && (("SLAEscalationTemplate".equals(tmplName)) || ("RequestAgingTemplate".equals(tmplName)))) {
                                row.set("TRANSACTION_TIME", new Integer(3600));
                            }else if((tmplName != null) &&  "FileAttachmentKeyTemplate".equals(tmplName)){
                                row.set("TRANSACTION_TIME", new Integer(18000));
                            }else if((tmplName != null) &&  "WoToCITemplate".equals(tmplName)){
                                row.set("TRANSACTION_TIME", new Integer(7200));
                            }else {
                                row.set("TRANSACTION_TIME", new Integer(1800));
                            }
                            dobj.updateRow(row);
                            ResourcesUtil.getInstance().update(dobj);
                         }
                    }
                } //end for    
        }catch (Exception e) {
            // One exception ends the loop, so templates after the one that failed keep their
            // current settings.
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while trying to set timout!!!");
        }
    }
    
    
     /**
      * Uses the same TASK_ID inner join as checkTaskExists but returns the first Task_Input
      * SCHEDULE_ID. It returns null when there is no row, no id, or an exception, which is logged
      * only at FINE.
      */
     private Long getScheduleId(String taskName) throws Exception {
        Criteria c = null;
        logger.log(Level.INFO, "Checking Task " + taskName);
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
            sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
            sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
            c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
            sq.setCriteria(c);
            String[] column1 = {"TASK_ID"};
            String[] column2 = {"TASK_ID"};
            Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, Join.INNER_JOIN);
            sq.addJoin(j1);
            DataObject doObject = DataAccessUtil.getInstance().get(sq);
            if(doObject.isEmpty()){
                return null;
            }
            Long scID = (Long) doObject.getFirstValue("Task_Input", "SCHEDULE_ID");
            if (scID == null) {
                return null;
            }
            logger.log(Level.INFO,"Schedule id is: "+scID);
            return scID;
        } catch (Exception e) {
           logger.log(Level.FINE, "Exception while getting the task's schedule id.", e);
           return null;
        }
    }
    
    
}
