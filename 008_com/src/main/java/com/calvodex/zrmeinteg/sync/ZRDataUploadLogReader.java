/*
 * Scheduled task that follows an external upload by reading the XML status file it writes, then
 * finishes or aborts the sync. Each executeTask run binds the default helpdesk to the thread,
 * raises DataSyncer's checker counter, and gives up with a not-responding notice once the counter
 * passes the configured Minutes divided by five. While the syncer reports "Running" and the file
 * exists, every upload element is checked: one error code triggers a single delayed re-run, other
 * failures stop the upload with a matching message, and a clean pass records success, purges or
 * flags records, deletes the file and stops the checker schedule. Every exception ends in a
 * stopUploadActivities call with its own message.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ZRDataUploadLogReader implements Task
{
    private Logger logger = null;
    private String uploadType = null;
    /**
     * Starts true and is set false when DataSyncer returns a clear list; nothing here sets it
     * back, so for the rest of this instance's life it chooses regular over initial-sync handling.
     */
    private boolean isInitialDataUpload = Boolean.TRUE;
    /**
     * Static but assigned in every constructor call, so all instances share the handler obtained
     * most recently.
     */
    private static ZRMEFrameWorkHandler zrHandler = null;
    private ConfigurationInterface zrConfigurator = null;
    private DataSyncer dataSync = null;
    private IntegCommonUtil commonUtil = null;

    /**
     * Each collaborator comes from its own getInstance call; a failure in any of them aborts
     * construction with that exception.
     */
    public ZRDataUploadLogReader() throws Exception
    {
        zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        logger = zrHandler.getZRLogger();
        dataSync = DataSyncer.getInstance();
        zrConfigurator = ConfigurationInterface.getInstance();
        commonUtil = IntegCommonUtil.getInstance();
    }

    public void executeTask(TaskContext context)
    {
        try
        {
            // Binds the default helpdesk to this thread's MDHThreadLocal before any
            // helpdesk-scoped call below runs.
            MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
            String logFile = dataSync.getLogFileName();
            HashMap clearList = dataSync.getClearList();
            HashMap zrConfig = zrConfigurator.getConfiguredValues();
            // A non-null clear list marks a regular upload whose processed records are purged on
            // success; null leaves the run treated as the initial upload.
            if(clearList != null)
            {
                isInitialDataUpload = Boolean.FALSE;
            }
            // Minutes must be a numeric string; a missing or non-numeric value throws, lands in
            // the generic catch and stops the upload.
            int exitTimeValue = Integer.parseInt((String) zrConfig.get("Minutes"));
            int readCount = dataSync.getLogCheckerCount();
            // The counter is raised before the limit check, so the current run counts toward the
            // limit.
            dataSync.setLogCheckerCount(readCount + 1);
            // Label used in the audit entry on success: the initial-sync text unless the syncer's
            // upload type is "Regular" in any case.
            this.uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
            if (dataSync.getUploadType() != null && dataSync.getUploadType().equalsIgnoreCase("Regular")) 
            {
                uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
            }
            // Integer division: with Minutes "120" the limit is 24, so checks 1 to 24 read the
            // file and the 25th takes the not-responding branch; with Minutes below 5 the limit is
            // 0 and the first check already times out.
            if(readCount+1 <= exitTimeValue / 5)
            {
                File f = null;
                if(logFile != null)
                {
                    f = new File(logFile);
                }
                // Only a run the syncer still reports as "Running" is inspected; a missing file
                // name or any other status goes to the final else.
                if (f != null && dataSync.getUploadStatus().equalsIgnoreCase("Running"))
                {
                    if (f.exists())
                    {
                        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                        // no external entities or DTDs are resolved while reading the status file
                        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        docFactory.setExpandEntityReferences(false);
                        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                        Document doc = docBuilder.parse(logFile);
                        NodeList nodeList  = doc.getElementsByTagName("upload");
                        // The whole document is serialized to a string only to log it at INFO
                        // before the upload elements are evaluated.
                        StringWriter stw = new StringWriter();
                        Transformer serializer = TransformerFactory.newInstance().newTransformer();
                        serializer.transform(new DOMSource(doc), new StreamResult(stw));
                        // Whether a re-run already happened decides between the retry branch and
                        // the stop branch for error code 100001.
                        Boolean reAttemtStatus = dataSync.getReAttemptStatus();
                        logger.log(Level.INFO, "====>>Zoho reports log status start<<=======\n"+stw.toString());
                        boolean uploadStatus = Boolean.TRUE;
                        //checking each upload status for the connector
                        for(int i=0; i<= nodeList.getLength()-1;i++)
                        {
                            // Each upload element must carry status, errorcode and cause
                            // attributes; getNamedItem returns null for a missing one, and the
                            // resulting NullPointerException reaches the generic catch.
                            String status = nodeList.item(i).getAttributes().getNamedItem("status").getNodeValue();
                            String errorCode = nodeList.item(i).getAttributes().getNamedItem("errorcode").getNodeValue();
                            String errorCase = nodeList.item(i).getAttributes().getNamedItem("cause").getNodeValue();
                            // First failure with this code and no earlier retry: the thread sleeps
                            // for ReAttempt_Minutes (for example "2" gives 120000 ms), deletes the
                            // status file, restarts the upload tool with the same clear list,
                            // marks the retry, and stops scanning this file.
                            if(("Failed").equalsIgnoreCase(status) && !reAttemtStatus && "100001".equalsIgnoreCase(errorCode))
                            { 
                                int time = Integer.parseInt(ConfigurationInterface.getConfigDetails("ReAttempt_Minutes"));
                                Thread.sleep(time*60*1000);
                                f.delete();
                                dataSync.invokeDataUploadTool(clearList);
                                dataSync.setReAttemptStatus(Boolean.TRUE);
                                uploadStatus = Boolean.FALSE;
                                break;
                            }
                            else if(("Failed").equalsIgnoreCase(status) && reAttemtStatus && "100001".equalsIgnoreCase(errorCode))
                            {
                                uploadStatus = Boolean.FALSE;
                                String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.sync.failed.networkconnection.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                                String errorMessage = "The data has not been completely synchronized in Zoho Analytics as network connection might has failed.";
                                dataSync.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
                                dataSync.setReAttemptStatus(Boolean.FALSE);
                            }
                            else if(("Failed").equalsIgnoreCase(status) && "6001".equalsIgnoreCase(errorCode) ) // DB row limit error
                            {
                                //dont to reattempt
                                uploadStatus = Boolean.FALSE;
								String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.dblimit.reached.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
								String errorMessage = "Zoho Analytics DB rows have exceeded the maximum limit, hence you cannot add new rows into your database.<br> Kindly Upgrade your plan so that to add more rows of data.";
                                dataSync.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
                            }
                            else if(("Failed").equalsIgnoreCase(status)) // Unknown erros
                            {
                                uploadStatus = Boolean.FALSE;
                                String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.unknown.error.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
								String errorMessage = "Data Synchronization is failed, data have not been completely synchronized in Zoho Analytics due to an unknown error.";
                                dataSync.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
                            }
                        }
                        //checking upload status of the connector ends
                        if(uploadStatus)
                        {
                            // upload status is success for all connectors, so that cleaning the records in the database and updating the status
                            dataSync.updateLastSuccSynctime(commonUtil.getCurrentTime());        
                            // Success path order: record the success time, restart the regular
                            // schedule if its template is off, then either purge the processed
                            // records for a regular upload or flag the initial sync done and send
                            // the notice mail.
                            if(!zrHandler.isScheduleEnabled("ZRScheduleDataUploaderTemplate"))
                            {
                                dataSync.reIinitiateSyncSchedule(); 
                            }
                            if(!isInitialDataUpload)
                            {
                                dataSync.clearProcessedRecords(clearList);
                            }
                            else
                            {
                                dataSync.updateInitialSyncStatus("true");
                                String title = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.subject");
								String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.description");
								// isZROP swaps in the alternate subject and description keys for
								// the success mail.
								if(zrConfigurator.isZROP())
								{
									title = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.subject");
									description = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.description");
								}
                                IntegCommonUtil.getInstance().sendZRMailNotification(title,description);
                            }
                            // If the status file cannot be deleted, the upload is stopped with a
                            // permissions message, but the steps below still run and mark the sync
                            // a success.
                            if(!f.delete())
                            {
                                String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.delete.error.status.file");
								String errorMessage = "Please check read and write permission of the file uploadstatus.xml under the installed servicedesk directory";
                                dataSync.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage);
                            }
                            dataSync.updateSyncStatus("Success");
                            dataSync.setZRToolRunningStatus("Success");
                            zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", (uploadType + " data sync is Completed"), 2, 4);
                            // Failures while refreshing the plan info are only logged; they don't
                            // undo the success already recorded.
                            try
                            {
                                ZRConfigurator.getInstance().fetchAndUpdateZRPlanInfo();
                            }
                            catch(ServerException se)
                            { 
                                logger.log(Level.INFO,"Exception in fectching the zoho reports plan info from reports.zoho.com, check the zoho reports credentials", se);
                            }
                            catch(UnknownHostException uhe)
                            {
                                logger.log(Level.INFO,"There is a problem with your internet connection, please try again later.", uhe);
                            }
                            catch(Exception e)
                            {
                                logger.log(Level.INFO,"Exception in connecting reports.zoho.com, please check the configuration details and network connection", e);
                            }
                            // Stops this checker's schedule, then sets up the retention schedule
                            // only if its template is not already enabled.
                            dataSync.stopSchedule(Boolean.FALSE);
                            if(!zrHandler.isScheduleEnabled("ZRCleanUpScheduleTemplate"))
                            {
                                zrConfigurator.scheduleTheRetentionPolicy(null);
                            }
                        }
                    }
                    else
                    {
                        // The file does not exist yet: the run only logs, and the counter keeps
                        // rising toward the limit until a later run finds the file or times out.
                        logger.log(Level.FINE,logFile+" is not created in the specified location");
                        logger.log(Level.INFO,"UploadStatus.xml is not created in the specified location");
                    }
                }
                else
                {
                    // Reached when there is no file name or the syncer is not "Running": an
                    // unfinished initial sync is stopped as an unknown error, otherwise only the
                    // checker schedule is stopped.
                    if(!dataSync.getInitialSyncstatus())
                    {
                        String errorMessage = "Data Synchronization is failed.<br>Data have not been completely synchronized in Zoho Analytics due to an unknown error.";
                        dataSync.stopUploadActivities(Boolean.TRUE, zrHandler.getResourceBuldleString("sdp.admin.zreports.unknown.error.notification.message",new Object[]{zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync")}),errorMessage);
                    }
                    else
                    {
                        // stop the schedule
                        dataSync.stopSchedule(Boolean.FALSE);
                    }
                }
            }
            else
            {
                // Check limit exceeded: the upload is stopped with the not-responding message and
                // the file is not read.
                String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.sync.notresponding.morethan.twohours.error.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                String erroMessage = "Zoho Analytics synchronization processis not responding for more than two hours";
                dataSync.stopUploadActivities(isInitialDataUpload,keymessage,erroMessage);
            }
        }
        catch(ServerException se)
        {
            // Each catch maps its exception to a notice and stops the upload; a failure while
            // stopping is logged, and the original exception is logged last.
            try
            {
                String message = zrHandler.getResourceBuldleString("sdp.admin.zreports.invalid.credentials",new Object[]{ZRMEHandlerConstant.report_server_product_name,ZRMEHandlerConstant.zr_email_label,ZRMEHandlerConstant.zr_atkey_label});
                String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
                dataSync.stopUploadActivities(isInitialDataUpload,message,errorMessage);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"Exception stopping upload activity ",e);
            }
            logger.log(Level.INFO,"Exception in conneting analytics.zoho.com, may invalid zoho analytics credentials are configured, please check the root user email , Auth Token key and proxy details", se);
        }
        catch(UnknownHostException uhe)
        {
            try
            {
                String message = zrHandler.getResourceBuldleString("sdp.admin.zreports.network.connection.error");
                String errorMessage = "There is a problem with your internet connection, please try again later.";
                dataSync.stopUploadActivities(isInitialDataUpload,message,errorMessage);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"Exception stopping upload activity ",e);
            }
            logger.log(Level.INFO,"Exception in SDP Zoho Reports Synching unknownhostException", uhe);
        }
        catch( IntegrationException integEx )
        {
            // The exception's message is a resource key, looked up in both the localised and the
            // US bundle to build the two message arguments.
            String keyForMessage = integEx.getErrorMessage();
            try
            {
                String message = zrHandler.getResourceBuldleString(keyForMessage);
				String errorMessage = zrHandler.getUSResourceBuldleString(keyForMessage);
                dataSync.stopUploadActivities(isInitialDataUpload, message, errorMessage);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"Exception in stopping upload activity ", e);
            }
            logger.log(Level.INFO,"Exception in SDP Zoho Reports Synching integration Exception", integEx);
        }
        catch(Exception e)
        {
            // Catches parse errors, missing attributes, non-numeric settings and any other failure
            // not handled above.
            try
            {
                String message = zrHandler.getResourceBuldleString("sdp.admin.zreports.logstatus.file.read.error",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                String errorMessage = "Exception in checking the status of data synchronization process into Zoho Analytics.";
                dataSync.stopUploadActivities(isInitialDataUpload,message,errorMessage);
            }
            catch(Exception e1)
            {
                logger.log(Level.INFO,"Exception in stopping upload activity ", e1);
            }
            logger.log(Level.INFO,"Exception in SDP Zoho Reports while reading uploadstatus.xml file", e);
        }
    }
    public void stopTask()
    {
    }
}
