/*
 * Runs one scheduled report job: it waits for a shared running flag in ReportUtil, reads the
 * schedule rows for the task instance, renders each report and mails it. executeTask drives the
 * flow. generateReport renders a report and leaves the row count, complexity level and row limit
 * in instance fields, so it must run before executeTask or getReportStabilityNote reads them.
 * getReportTaskDetails supplies the schedule rows, joined to site mapping rows when isMSPLicense
 * is true. Each schedule row ends in one of these mails: an inline HTML mail, a plain attachment,
 * password-zipped attachments per recipient, a no-data notice, or an HTML error mail carrying the
 * stack trace.
 */
package com.adventnet.servicedesk.report.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.CIHistoryReportUtil;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RowMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the task engine's Task contract. All work happens in executeTask, and stopTask does
 * nothing.
 */
public class ScheduledReportTask implements Task {

    /**
     * Stays "NA" until generateReport sets it to the sanitized, localized title, which the no-data
     * mail and the error mail then use.
     */
    private String reportTitle = "NA"; // report file name or title
    static Logger logger = Logger.getLogger(ScheduledReportTask.class.getName());
    /**
     * These three are overwritten by every generateReport call from per-user report properties,
     * and are null when the generator recorded nothing.
     */
    private Integer reportRowCount = null;
    private Integer reportLevel = null;
    private Long reportRowLimit = null;

    public ScheduledReportTask() {

        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    /**
     * Runs before each report is generated so the report is built with the schedule owner's
     * technician credentials; the caller catches and only logs any failure.
     */
    public void loadcredential(Long userId) throws Exception {
        // Loading the loginName for particular user
        String loginName = String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userId));
        ServiceDeskUtil.getInstance().loadTechCredentials(userId, loginName);
    }

    /**
     * Claims the running flag, loads the schedule rows for the Task_Input instance id, and for
     * each row generates the report and picks a mail path from the outcome.
     */
    public void executeTask(TaskContext context) {
        boolean canExecuteTask = false;
        try {
            logger.log(Level.INFO, "Executing Schedule Report in thread : {0}", Thread.currentThread().getName());
            // The flag is tested and set inside one synchronized block on the class, so two
            // instances in this JVM cannot both claim it. The sleep sits outside the lock so a
            // waiting run does not block the others; polling is once a second with no timeout.
            while(!canExecuteTask)
            {
                boolean alreadyRunning;
                synchronized (ScheduledReportTask.class)
                {
                    alreadyRunning = ReportUtil.getInstance().getScheduleReportRunningStatus();
                    if(!alreadyRunning)
                    {
                        //Satisfies the condition for executing the task
                        ReportUtil.getInstance().setScheduleReportRunningStatus(true);
                        canExecuteTask = true;
                    }
                }
                if(alreadyRunning)
                {
                    //Waiting for the another report to get completed
                    logger.log(Level.INFO, "Another report is running.. Hence this Schedule report is waiting...");
                    Thread.sleep(1000);
                }
            }

            DataObject taskDO = context.getTaskInputDO();
            Long taskID = null;

            // Without a Task_Input table there is no instance id to look up, so the flag is
            // cleared and the task ends at the else branch.
            if (taskDO.containsTable("Task_Input")) {
                taskID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
                Long reportId = null;
                Long userId = null;
                Long accountId = null;
                Long siteId = null;
                String mailIds = null;
                String reportFormat = null;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                String subject = null;
                String message = null;
                Long helpdeskId = null;
                String productName = ServiceDeskUtil.getInstance().getProductName();
                // Default support address for the error mail, replaced below for three specific
                // product names.
                String supportMailId = "helpdesk-support@vendor.example";
                String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
                DataObject dObject = getReportTaskDetails(taskID);
                if (dObject.containsTable("ReportScheduleTask")) {
                    if (productName.equals("AdventNet CalvoDex AssetExplorer")) {
                        supportMailId = "asset-support@vendor.example";
                    } else if (productName.equals("AdventNet CalvoDex FacilitiesDesk Plus")) {
                        supportMailId = "facility-support@vendor.example";
                    } else if (productName.equals("AdventNet CalvoDex SupportCenter Plus")) {
                        supportMailId = "center-support@vendor.example";
                    }
                    // Keeps the text after the prefix. If the product name lacks the prefix, split
                    // returns one element, [1] throws, and the outer catch ends the task.
                    productName = productName.split("AdventNet CalvoDex ")[1];
                    System.out.println(" productName = " + productName);
                    System.out.println(" supportMailId = " + supportMailId);
                    // This try wraps the whole loop, so an exception escaping one row, such as a
                    // null MAILID on toString, stops all remaining rows.
                    try {
                        Iterator it = dObject.getRows("ReportScheduleTask");
                    //Loading help desk properies
                    while (it.hasNext()) {
                        Row userRow = (Row) it.next();
                        helpdeskId = (Long) userRow.get("HELPDESKID");
                        userId = (Long) userRow.get("OWNERID");
                        // Helpdesk and user are set on the thread-local before credentials are
                        // loaded or the report generated; they are cleared only in the finally
                        // block.
                        MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                        MDHThreadLocal.setUserId(userId);
                        reportId = (Long) userRow.get("REPORTID");
                        mailIds = userRow.get("MAILID").toString();
                        reportFormat = userRow.get("REPORT_TYPE").toString();
                        subject = userRow.get("SUBJECT").toString();
                        message = userRow.get("MESSAGE").toString();
                        // bytes collects the stack trace text for the error mail.
                        // byteArrayOutputStream is reset per row so that a failed generation
                        // leaves it empty, which sends the row down the error-mail branch.
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        try {
                            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                // Only the first ScheduleSiteMapping row is read. Without a
                                // mapping, siteId and accountId keep their earlier values (null on
                                // the first row), and a mapping without an account gets 0.
                                if(dObject.containsTable("ScheduleSiteMapping")) {
                                    Row scheduleMapping = dObject.getRow("ScheduleSiteMapping");
                                    if (scheduleMapping != null) {
                                        siteId = (Long) scheduleMapping.get("SITEID");
                                        accountId = (Long) scheduleMapping.get("ACCOUNTID");
                                        if (accountId == null) {
                                            accountId = new Long("0");
                                        }
                                    }
                                }

                            }
                            try
                            {
                                loadcredential(userId);
                            }
                            catch (Exception e)
                            {
                                logger.log(Level.INFO, "Exception while loading credentials in scheduled reports\n"+e.getMessage());
                            }
                            byteArrayOutputStream = generateReport(subject,  reportId, userId, reportFormat, accountId, siteId);

                            // A count of 0 means the generator found no rows. A null count is
                            // treated as data present. Throwing 70006 here lets an empty result
                            // share the no-data handling with a 70006 thrown by the generator.
                            if(reportRowCount!=null && reportRowCount.intValue() == 0)
                            {
                                throw new ReportException("No data available to generate the report for the given criteria ...",70006L);
                            }
                        } catch (ReportException re) {
                            // For no data, the subject is prefixed and the message extended in the
                            // owner's locale, falling back to fixed English text if the bundle
                            // lookup fails. A plain notice then goes out with no attachment. The
                            // return leaves executeTask entirely, so later schedule rows are not
                            // processed; finally still releases the flag.
                            if (re.getErrorCode().longValue() == 70006L) {
                                SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                                try {
                                    subject = bnd.getString("sdp.reports.GReportSurveyDis.nodata") + ": " + subject;
                                    message = message + "\n\n" + bnd.getString("sdp.reports.schedule.nodata.message");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    subject = "No data available to generate report: " + subject;
                                    message = message + "\n\nThe scheduled report was not generated due to lack of data.";
                                }
                                try {
                                    NotificationFactory.getInstance().sendMailNotification(mailIds, subject, message, null, "text/plain", null, null, null, null, this.reportTitle);
                                } catch (Exception ex) {
                                    logger.log(Level.INFO, "Exception while sending mail ");
                                    ex.printStackTrace();
                                }
                                logger.log(Level.FINE, "Ignoring attachment as the report has no data");
                                return;
                            }
                            // Other report errors are only printed; unlike the generic catch
                            // below, the trace is not copied into bytes, so the error mail's trace
                            // cell stays empty.
                            re.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // The trace is written into bytes so the error mail below can include
                            // it.
                            PrintStream print = new PrintStream(bytes);
                            ex.printStackTrace(print);
                        }

                        // Mail Notification
                        NotificationFactory nf = NotificationFactory.getInstance();

                        ReportUtil reportUtil = ReportUtil.getInstance();
                        // A non-empty stream is the only success test; an empty one, whatever the
                        // cause, produces the critical error mail.
                        if (byteArrayOutputStream.size() > 0) {
                            // 31457280 bytes is 30 MiB; an inline body larger than that is sent as
                            // an HTML attachment instead.
                            if ("INLINEHTML".equals(reportFormat) && byteArrayOutputStream.size() > 31457280) {
                                reportFormat = "HTML";
                            }
                            if ("INLINEHTML".equals(reportFormat)) {
                                // CRLF is replaced before LF so that "a\r\nb" becomes "a<br>b"; in
                                // the other order it would become "a\r<br>b".
                                message = message.replaceAll("\r\n", "<br>");
                                message = message.replaceAll("\n", "<br>");
                                OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(mailIds).setTitle(subject).setDescription(message + "<br>" + byteArrayOutputStream).setContentType("text/html").setHasBase64InlineImage(true).build();
                                nf.sendMail(outgoingMail);
                                byteArrayOutputStream.flush();
                            } else {
                                // This local shadows the field and holds the unsanitized title,
                                // tried as a resource key and kept as is when the lookup fails.
                                String reportTitle = null;
                                RowMap<String, Object> reportMap = CustomReportUtil.getInstance().getReports().get(reportId);
                                reportTitle = reportMap.getString("REPORT_TITLE");
                                try {
                                    reportTitle = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId)).getString(reportTitle);
                                } catch (Exception e) {
                                    logger.log(Level.INFO, "reportTitle ===>> " + reportTitle);
                                }
                                // The row-limit note is added only on attachment paths, never to
                                // inline HTML or no-data mails.
                                message = message + getReportStabilityNote(userId);
                                if (isFileProtectionReq.equals("true")) {
                                    // Each comma-separated recipient gets a separate mail.
                                    // messageForUser restarts from message on every pass, so
                                    // privacy notes do not pile up.
                                    String[] mailIdList = mailIds.split(",");
                                    int noOfMailIds = mailIdList.length;
                                    String emailPassword = null;
                                    for (int i = 0; i < noOfMailIds; i++) {
                                        String messageForUser = message;
                                        String mailId = mailIdList[i].trim();
                                        SDResourceBundle bnd = null;
                                        // The recipient's own locale is used when the address maps
                                        // to a user, otherwise the schedule owner's.
                                        Long emailUserId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId); //to send localized mail
                                        if(emailUserId!=null){
                                            bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(emailUserId));
                                        } else {
                                            bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                                        }
                                        messageForUser = messageForUser + "\n\n" + bnd.getString("sdp.reports.mail.privacy.message");
                                        emailPassword = ReportUtil.getInstance().getPasswordForUserId(emailUserId);
                                        // A recipient with no password, including an address with
                                        // no user, gets no mail. The log line at 246 prints the
                                        // owner's id, not the recipient's.
                                        if (emailPassword != null) {
                                            try {
                                                // each recipient gets the original report zipped with their own password
                                                ByteArrayOutputStream zippedStream = ReportUtil.getInstance().zipTheStream(byteArrayOutputStream, emailPassword, reportFormat);
                                                logger.log(Level.INFO, "mail send for password protected zip file");
                                                reportUtil.sendMailNotification(mailId,
                                                        subject,
                                                        messageForUser,
                                                        "text/plain",
                                                        reportTitle,
                                                        zippedStream,
                                                        "zip");
                                            } catch (Exception e) {
                                                logger.log(Level.INFO, "Exception while trying to zip report file for userID " + emailUserId);
                                                e.printStackTrace();
                                            }
                                        } else {
                                            logger.log(Level.INFO, "password obtained for userID " + userId + " is null");
                                        }

                                    }
                                } else {
                                    // Without file protection, one mail goes to the whole address
                                    // list, with the lower-cased format as the attachment type.
                                    reportUtil.sendMailNotification(mailIds,
                                            subject,
                                            message,
                                            "text/plain",
                                            reportTitle,
                                            byteArrayOutputStream,
                                            reportFormat.toLowerCase());
                                }
                            }
                        } else {

                            // Each inserted value passes through encodeHTML, so characters like <
                            // in the title, message or trace show as text and do not become
                            // markup.
                            String msg = "<html><title></title><style type=\"text/css\">table { border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px; }</style><body><table width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">Message</td><td>Dear user,<br><ol>Unable to generate the report you have scheduled, So please contact your Administrator [OR] <br>servicedesk support for further assistance to resolve the issue and forward this mail and support file(s) to <font color=\"#0000FF\">" + XSSEncoder.getInstance().encodeHTML(supportMailId) + "<br><br>Report Title : " + XSSEncoder.getInstance().encodeHTML(this.reportTitle) + "<br>Your Message : " + XSSEncoder.getInstance().encodeHTML(message) + "<br></font></ol></td></tr> <tr width=\"100%\"><td>Error Trace</td><td><ol>" + XSSEncoder.getInstance().encodeHTML(bytes.toString()) + "</ol></td></tr> </table></body></html>";

                            nf.sendMailNotification(mailIds, "Critical : Unable to generate scheduled report",
                                    msg, null, "text/html", null);
                        }
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ReportUtil.getInstance().setScheduleReportRunningStatus(false);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally
        {
            // Release the shared running flag if this run set it, and always clear the
            // thread-local helpdesk and user, even after a return or an exception. The wait loop above spins while the flag is
            // set, so leaving it set would keep every later scheduled report waiting.
            if (canExecuteTask) {
                ReportUtil.getInstance().setScheduleReportRunningStatus(false);
            }
            MDHThreadLocal.remove();
        }

    }

    /**
     * There is no cancellation: a report already being generated runs to completion.
     */
    public void stopTask() {
    }

    /**
     * Builds a Properties set for the generator, picks a generator from the report's REPORTTYPE_ID
     * and returns its output. Any failure propagates to executeTask, which then sends the error
     * mail.
     */
    private ByteArrayOutputStream generateReport(String subject, Long reportId, Long userId, String reportFormat,Long accountId,Long siteId) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);

        // Setting up the properties to generate the report file
        Properties prop = new Properties();
        // Concatenation with "" turns a null id into the string "null" rather than throwing.
        prop.setProperty("user_id", userId + "");
        prop.setProperty("reportId", reportId + "");
        prop.setProperty("report_type", reportFormat);
        
        if(ReportUtil.getInstance().isOrgLogoEnabled()) {
        	String icon = SDDataManager.getInstance().getRootDir() + "custom";
            icon = icon + File.separator + "customimages" + File.separator + "CompanyLogo.gif";
        	prop.setProperty("logo", icon);
        }

        // mkdir creates only the last level, so this relies on the root directory already
        // existing.
        String fpath = SDDataManager.getInstance().getRootDir() + "temp";
        if (!new File(fpath).isDirectory()) {
            new File(fpath).mkdir();
        }

        // An unknown reportId gives a null row and a NullPointerException on the next line, which
        // reaches the caller's generic catch.
        RowMap<String, Object> reportRow = CustomReportUtil.getInstance().getReports().get(reportId);
        reportTitle = reportRow.getString("REPORT_TITLE");
        // Commas, both quote kinds and ampersands become underscores, so "Tom's, A&B" becomes
        // "Tom_s_ A_B".
        reportTitle = reportTitle.replace(',', '_');
        reportTitle = reportTitle.replace('\'', '_');
        reportTitle = reportTitle.replace('"', '_');
        reportTitle = reportTitle.replace('&', '_');

        // The random suffix keeps repeated or concurrent runs of the same report from overwriting
        // each other's files. For report 12 in csv, the file is temp/12<uuid>.csv, and the graph
        // beside it is 12<uuid>.png.
        String randomFileName = UUID.randomUUID().toString();

        prop.setProperty("graph_path", fpath + File.separator + reportRow.get("REPORTID") + randomFileName + ".png");

        SDResourceBundle bnd = new SDResourceBundle(locale);
        try {
            // The sanitized title is tried as a resource key; a missing key keeps the sanitized
            // text.
            reportTitle = bnd.getString(reportTitle);
        } catch (Exception e) {
        }
        // Only the local copy changes, so the caller still sees INLINEHTML and mails the result
        // inline.
        if ("INLINEHTML".equals(reportFormat)) {
            reportFormat = "html";
        }

        prop.setProperty("report_file", fpath + File.separator + reportRow.get("REPORTID") + randomFileName + "." + reportFormat.toLowerCase()); // file type
        Long reportType = reportRow.getLong("REPORTTYPE_ID");

        System.out.println("REPORT_TYPE = " + reportType);

        // Clearing before generation keeps row counts from an earlier run for this user out of the
        // reads at the end. Clearing again after the reads leaves nothing behind.
        ReportUtil.getInstance().clearUserProperties(userId);

        CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
	// Account and site go both to the designer's own properties and to prop. A null account
	// becomes 0, while a null site is passed as the text "null".
	if (ServiceDeskUtil.getInstance().isMSPLicense()) {
	    Properties crdProp = crd.getProperties();
	    if (crdProp == null) {
	        crdProp = new Properties();
	        crd.setProperties(crdProp);
	    }
	    if (accountId == null) {
	        accountId = new Long(0);
	    }
	    crdProp.setProperty("account_id", accountId + "");
	    crdProp.setProperty("site_id", siteId + "");
	    prop.setProperty("account_id", accountId + "");
	    prop.setProperty("site_id", siteId + "");
	}
        // Types 3 and 4 share the matrix generator; 1, 5, 6 and 7 each have their own. Any other
        // type, including a null id, falls through to the SQL report, which exports every page.
        if (reportType.equals(new Long(3)) || reportType.equals(new Long(4))) {
            byteArrayOutputStream = crd.generateMatrixReportCompiledJasper(null, prop);
        }
        else if (reportType.equals(new Long(1))) {
            byteArrayOutputStream = crd.generateReportCompiledJasper(null, prop);
        }
        else if (reportType.equals(new Long(5))) {
            byteArrayOutputStream = crd.generateCompiledSummaryReport(null, prop);
        }
        else if (reportType.equals(new Long(6))) {
            AuditReportUtil autil = new AuditReportUtil(userId);
            byteArrayOutputStream = autil.generateCompiledReport(null, prop);
        }
        else if (reportType.equals(new Long(7))) {
        	// The CI history generator takes the owner's locale explicitly, besides the
        	// properties.
        	CIHistoryReportUtil ciHis = new CIHistoryReportUtil(userId);
        	Locale loc = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId));
        	byteArrayOutputStream = ciHis.generateCompiledReport(null, prop,loc);
        }
        else {
            prop.setProperty("EXPORT_ALL_PAGES", "true");
            byteArrayOutputStream = DesignerObject.getDesignerObject(userId).generateSQLReport(null, reportTitle, false, prop);
        }

        // These reads must follow generation, since the generator records the statistics under
        // keys prefixed with the user id.
        reportRowCount = (Integer)ReportUtil.getInstance().getUserReportProperties(userId+"_report_row_count");
        reportLevel = (Integer)ReportUtil.getInstance().getUserReportProperties(userId+"_report_complexity_level");
        reportRowLimit = (Long)ReportUtil.getInstance().getUserReportProperties(userId+"_report_row_limit");
        ReportUtil.getInstance().clearUserProperties(userId);
        return byteArrayOutputStream;
    }

    /**
     * Selects every ReportScheduleTask column for the instance id. Under isMSPLicense it adds the
     * ScheduleSiteMapping columns, joined on TASKID with a left join plus a matching TASKID
     * criterion.
     */
    private DataObject getReportTaskDetails(Long instanceId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
        sql.addSelectColumn(Column.getColumn("ReportScheduleTask", "*"));
        Column column = Column.getColumn("ReportScheduleTask", "INSTANCE_ID");
        Criteria cri = new Criteria(column, instanceId, QueryConstants.EQUAL);
        
        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
        	sql.addSelectColumn(new Column("ScheduleSiteMapping", "*"));
        	cri.and(new Criteria(new Column("ScheduleSiteMapping", "TASKID"), new Column("ReportScheduleTask", "TASKID"), QueryConstants.EQUAL));
        	String[] colName = { "TASKID" };
        	Join join = new Join("ReportScheduleTask", "ScheduleSiteMapping", colName, colName, Join.LEFT_JOIN);
        	sql.addJoin(join);
        }
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Returns an empty string unless the level, limit and count are all known and the count equals
     * the row limit, i.e. the output stopped at the limit. The note then starts with the
     * "important note" heading.
     */
    private String getReportStabilityNote(Long userId) throws Exception{
        ReportStabilityUtil reportStabilityUtil = ReportStabilityUtil.getInstance();
        String message = "";
        if(reportLevel!=null && reportRowLimit!=null && reportRowCount!=null && reportRowCount.equals(reportRowLimit.intValue())){
            SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
            message = message + "\n\n"+bnd.getString("sdp.reports.importantNote") + " : ";
            // Asset builds always use the max-row message. Otherwise the level and the configured
            // limit that the count matches choose the text, checked in this order. For example, at
            // level 2 with a count of 5000 equal to both the UDF character limit and the request
            // limit, the UDF message wins. When no branch matches, the note holds only the
            // heading.
            if(ServiceDeskUtil.getInstance().isAssetBuild()){
                message = message  + bnd.getString("ae.reports.rowLimitMessage", new String[] {(reportStabilityUtil.getMaxRowLimit()).toString()});
            }
            else if(reportLevel.equals(1)&&reportRowCount.equals(reportStabilityUtil.getDescRowLimit())){
                message = message  + bnd.getString("sdp.reports.descRowLimitMessage", new String[] {(reportStabilityUtil.getDescRowLimit()).toString()});
            }
            else if(reportLevel.equals(2)&&reportRowCount.equals(reportStabilityUtil.getUDFCharRowLimit())){
                message = message  + bnd.getString("sdp.reports.udfCharRowLimitMessage", new String[] {(reportStabilityUtil.getUDFCharRowLimit()).toString()});
            }
            else if(reportLevel.equals(2)&&reportRowCount.equals(reportStabilityUtil.getRequestRowLimit())){
                message = message  + bnd.getString("sdp.reports.maxRowLimitMessage", new String[] {(reportStabilityUtil.getRequestRowLimit()).toString()});
            }
            else if(reportLevel.equals(3)&&reportRowCount.equals(reportStabilityUtil.getMaxRowLimit())){
                message = message  + bnd.getString("sdp.reports.maxRowLimitMessage", new String[] {(reportStabilityUtil.getMaxRowLimit()).toString()});
            }
        }
        return message;
    }
}
