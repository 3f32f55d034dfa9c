/*
 * Handles the administrator's default-configuration page: a submitted form saves the section named
 * by the defModule request parameter, and any other request loads the stored settings into
 * DefaultConfigForm for display. Saving edits the single DefaultConfigValue row and writes related
 * rows in GlobalConfig, PurchaseConfigValue, SurveyConfigValue, NotificationContent, EscalateToN,
 * the survey rule table and a scheduled task's Task_Input status. Loading reads the same sources
 * and turns stored true/"on" values into "on" and everything else into null, which is what the
 * checkboxes submit. The helper methods share the notifBuf buffer with execute, adding audit text
 * that execute writes to the system log at the end of a notification save. Both paths end by
 * forwarding to the defConfigPage path with the module name as its task parameter.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.form.DefaultConfigForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonRuleUtil;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;

/**
 * <p> This is the action class for the default configurations.
 */
public class DefaultConfigAction extends Action {

    /**
     * The two buffers collect the audit text written to the system log. Both are instance fields,
     * so execute clears them before each use.
     */
    private static Logger logger = Logger.getLogger(DefaultConfigAction.class.getName());
    private ResourcesUtil rUtil = null;
    /**
     * Used by execute to split the submitted comma-separated ID lists and to join user IDs and
     * names for display; the helper methods call StringUtil.getInstance() for the same work
     * instead.
     */
    private StringUtil strUtil = new StringUtil();
    /**
     * Holds the survey audit text as "Name : value" entries. It is logged under "Survey Settings"
     * only when the survey row exists and is saved.
     */
    private StringBuffer surveybuf = new StringBuffer();
    /**
     * Holds the notification audit text. execute, populateErrorNotifyList, populateLeaveList and
     * handleNotificationRow all add to it during one notification save, and execute logs it under
     * "Request Notification". Because execute is synchronized, calls on the same instance run one
     * at a time and their text is never mixed.
     */
    private StringBuffer notifBuf = new StringBuffer();

    /**
     * Method accepts the ActionMapping, the ActionForm,
     * HttpServletRequest and the HttpServletResponse objects
     * and saves the submitted default configuration, or loads the
     * stored values into the form when nothing was submitted.
     */
    @Override
    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        logger.log(Level.INFO, " Inside DefaultConfigAction .......... ");
        // Clearing here stops text from an earlier call reaching this call's system log entry.
        surveybuf.delete(0, surveybuf.length());
        notifBuf.delete(0, notifBuf.length());
        // tabName is set on every call, on both the save and load paths, from the admin header key
        // in the request's resource bundle.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        // The cast depends on the action mapping pairing DefaultConfigForm with this action; any
        // other form type throws ClassCastException before any work is done.
        DefaultConfigForm dcf = (DefaultConfigForm) form;
        // non-null when the form has been submitted
        String submit = dcf.getSubmit();

        // Drop-down lists are set for both the save and load paths. A failure is only logged so
        // the page can still render.
        try {
            // setting all drop-down values
            this.setConfigurationValues(dcf, request);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to get configuration values : {0}", e);
        }
        // Read before the submit branch because it has two jobs: it picks which section the save
        // writes, and at the end it becomes the task parameter of the forward path.
        String defModule = request.getParameter("defModule");
        logger.log(Level.INFO, "defModule : {0}", defModule);

        // A non-empty defModule from the request overrides the form value. It also picks the
        // section saved below and is appended to the forward path.
        if (defModule != null && !defModule.equals("")) {
            dcf.setDefModule(defModule);
            request.setAttribute("defModule", defModule);
        }
        // This second check also covers a module that was set on the form but not sent as a
        // request parameter, so the page receives the defModule attribute in that case too.
        if(dcf.getDefModule() != null && !dcf.getDefModule().equals("")) {
            logger.log(Level.INFO, "dcf.getDefModule : {0}", dcf.getDefModule());
            request.setAttribute("defModule", dcf.getDefModule());
        }

        // A non-null submit selects the save path; otherwise stored values are loaded into the
        // form.
        if (submit != null) {
            // Every submitted value is read first. The section tests below use the local defModule
            // request parameter, not the form value, so a save writes a section only when that
            // parameter is sent.
            logger.log(Level.INFO, " Inside submit != null ");
            dcf.getProperty1();
            dcf.getProperty2();
            dcf.getProperty3();
            dcf.getProperty4();
            dcf.getProperty5();
            // Properties 6 to 9 are used only in the purchase section, and 15, 16, 19, 20 and 22
            // only in the notification section.
            String property6 = dcf.getProperty6();
            String property7 = dcf.getProperty7();
            String property8 = dcf.getProperty8();
            String property9 = dcf.getProperty9();
            dcf.getProperty12();
            String property15 = dcf.getProperty15();
            String property16 = dcf.getProperty16();
            String property19 = dcf.getProperty19();
            String property20 = dcf.getProperty20();
            String property22 = dcf.getProperty22();
            // Like the other string checkbox values, these are "on" when ticked; the conversions
            // below treat any other value, null included, as unticked.
            String emailTechNewReq = dcf.getEmailTechNewReq();
            String smsTechNewReq = dcf.getSmsTechNewReq();
            // select menu values (list values)
            String selected = dcf.getSelected();
            dcf.getSelectedError();
            String emailReqOnUpdate = dcf.getEmailReqOnUpdate();
            String emailReqOnLoginInfo = dcf.getEmailReqOnLoginInfo();
            String emailReqOnThread = dcf.getEmailReqOnThread();
            String emailTechOnThread = dcf.getEmailTechOnThread();
            // This checkbox is already a boolean on the form, so it needs no "on" conversion and
            // is written with Boolean.toString.
            boolean emailTechOnRequesterEdit = dcf.getEmailTechOnRequesterEdit();
            String emailTechOnUnpickedQReq = dcf.getEmailTechOnUnpickedQReq();
            String emailTechOnQAdd = dcf.getEmailTechOnQAdd();
            String emailTechOnQEdit = dcf.getEmailTechOnQEdit();
            dcf.getEmailCCUserRecReceived();
            dcf.getEmailCCUserRecResolved();
            dcf.getEmailCCUserRecClosed();
            // surFrequency1 goes with the EVERYNOREQ mode and surFrequency2 with EVERYUSERNOREQ;
            // only the one that matches the submitted mode is stored.
            String enableSurvey = dcf.getEnableSurvey();
            String surveyMode = dcf.getSurveyMode();
            String surFrequency1 = dcf.getSurFrequency1();
            String surFrequency2 = dcf.getSurFrequency2();

            // The survey message texts are copied to the SurveyConfigValue row exactly as
            // received, null included.
            String message = dcf.getMessage();
            String sender = dcf.getSender();
            String succMessage = dcf.getSuccMessage();
            String failMessage = dcf.getFailMessage();
            String thankMessage = dcf.getThankMessage();
            // Terms and signing authority are used only in the purchase section.
            String terms = dcf.getTerms();
            String signAuth = dcf.getSigningAuthority();

            dcf.getGroupProperty();
            String surveyDescription = dcf.getSurveyDescription();
            // The description is cleaned before it is stored and before it goes into the audit
            // text.
            surveyDescription = StringUtil.getInstance().removeJunkInNotification(surveyDescription);
            surveyDescription = StringUtil.getInstance().getCleanHTML(surveyDescription);
            // "on" when ticked; it is used only in the survey section.
            String excludeTechnician = dcf.getExcludeTechnician();
            dcf.getDefaultImpact();
            dcf.getDefaultRequestType();
            dcf.getDefaultUrgency();
            // Group leave flags, stored in GlobalConfig under the LeaveQueueNotification category
            // as "on"/"off", separate from the tech-list leave flags that populateLeaveList
            // stores.
            String emailGroupAppOnLeave = dcf.getLeaveApplyGroupNotify();
            String emailGroupCanOnLeave = dcf.getLeaveCancelGroupNotify();
            dcf.getEmailShareTech();
            dcf.getEmailShareUser();
            // All save steps run inside this one try. The three catches below turn any failure
            // into a page message instead of letting it leave execute, and setSubmit(null) still
            // runs after them.
            try {
                //  status, priority, level and group data objects  
                DataObject dcvDO = DBUtilities.getInstance().getRows("DefaultConfigValue", null);

                // Returns a boolean true if the table with the given name exists in the DataObject.
                if (dcvDO.containsTable("DefaultConfigValue")) {
                    // The first DefaultConfigValue row is the one edited. Every section changes
                    // this same row object, and it is written back once after the section code.
                    Row row = dcvDO.getFirstRow("DefaultConfigValue");
                    // update purchase config value                    
                    if (defModule != null && defModule.equals("purDefconfig")) {
                        // Read with no criteria; the first PurchaseConfigValue row is the one the
                        // terms and signing authority are written to.
                        DataObject dpcDO = DBUtilities.getInstance().getRows("PurchaseConfigValue", null);
                        Row pcvRow = dpcDO.getFirstRow("PurchaseConfigValue");
                        if (property6 != null && !property6.equals("") && !property6.equals("null") && !property6.equals("0")) {
                        }

                        if (property6 != null && !property6.equals("") && property6.equals("0")) {
                        }
                        // A ticked checkbox arrives as "on" and an unticked one is absent (null);
                        // both become "true"/"false" strings.
                        if (property7 != null && property7.equals("on")) {
                            property7 = "true";
                        } else {
                            property7 = "false";
                        }
                        if (property8 != null && !property8.equals("null") && !property8.equals("0")) {
                        }
                        if (property9 != null && !property9.equals("null") && !property9.equals("0")) {
                        }
                        // Terms and signing authority are stored only when not null and not the
                        // literal strings "null" or "0"; otherwise the old value stays.
                        if (terms != null && !terms.equals("null") && !terms.equals("0")) {
                            pcvRow.set("TERMS", terms);
                        }
                        if (signAuth != null && !signAuth.equals("null") && !signAuth.equals("0")) {
                            pcvRow.set("SIGNAUTHORITY", signAuth);
                        }
                        dpcDO.updateRow(pcvRow);

                        // Merging brings the purchase row change into dcvDO, so the single update
                        // below persists both tables.
                        dcvDO.merge(dpcDO);
                    } 

                    // Notification section: each checkbox below is turned into "true"/"false",
                    // stored in a DefaultConfigValue column or a GlobalConfig row, and described
                    // in notifBuf for the audit entry.
                    if (defModule != null && defModule.equals("notDefconfig")) {
                        //update the notification settings
                        if (property15 != null && property15.equals("on")) {
                            property15 = "true";
                            notifBuf.append("\nEmail requester on request closing: \"true\"");
                        } else {
                            property15 = "false";
                            notifBuf.append("\nEmail requester on request closing: \"false\"");
                        }
                        // new Boolean(String) gives true only for "true", ignoring case, so the
                        // converted strings map directly to the column.
                        row.set("EMAILREQONCLOSE", new Boolean(property15));
                        // EMAILTECHONASSIGN holds the tech-on-assign email flag, and the load path
                        // shows it again as property16.
                        if (property16 != null && property16.equals("on")) {
                            property16 = "true";
                            notifBuf.append("\nEmail tech on request assign: \"true\"");
                        } else {
                            property16 = "false";
                            notifBuf.append("\nEmail tech on request assign: \"false\"");
                        }

                        row.set("EMAILTECHONASSIGN", new Boolean(property16));
                        // SMSTECHONASSIGN is the SMS version of the assign flag and is shown again
                        // as property19 on load.
                        if (property19 != null && property19.equals("on")) {
                            property19 = "true";
                            notifBuf.append("\nSMS tech on request assign: \"true\"");
                        } else {
                            property19 = "false";
                            notifBuf.append("\nSMS tech on request assign: \"false\"");
                        }

                        row.set("SMSTECHONASSIGN", new Boolean(property19));

                        if (property20 != null && property20.equals("on")) {
                            property20 = "true";
                            notifBuf.append("\nEmail requester on new request: \"true\"");
                        } else {
                            property20 = "false";
                            notifBuf.append("\nEmail requester on new request: \"false\"");
                        }
                        // EMAILREQONCREATE holds the requester-on-new-request flag, and the load
                        // path reads it back into property20.
                        row.set("EMAILREQONCREATE", new Boolean(property20));
                        logger.log(Level.FINE, " property22 " + property22);
                        // taskState starts at 4, so the unticked value is also the default.
                        Integer taskState = 4;
                        if (property22 != null && property22.equals("on")) {                            
                            taskState = 3;
                        } else {// 4 i.e. disabled     
                            taskState = 4;
                        }
                        // ADMIN_STATUS 3 is written for a ticked box and 4 for an unticked one;
                        // the load path reads the same two values back. Nothing is written when
                        // the task or its Task_Input row is missing.
                        DataObject doObject = getScheduleTask("PurchaseNotificationTemplate");
                        if (!doObject.isEmpty() && doObject.containsTable("Task_Input")) {
                            Row row1 = doObject.getFirstRow("Task_Input");
                            row1.set("ADMIN_STATUS", taskState);
                            doObject.updateRow(row1);
                            // The task status is written here in its own update, apart from the
                            // DefaultConfigValue update at the end of the save.
                            ResourcesUtil.getInstance().update(doObject);
                        }

                        if (emailTechNewReq != null && emailTechNewReq.equals("on")) {
                            emailTechNewReq = "true";
                            notifBuf.append("\nEmail tech on new request: \"true\"");
                        } else {
                            emailTechNewReq = "false";
                            notifBuf.append("\nEmail tech on new request: \"false\"");
                        }
                        // EMAILADMINFORNEWREQ and SMSADMINFORNEWREQ hold the "new request" tech
                        // flags, which the load path reads back into emailTechNewReq and
                        // smsTechNewReq.
                        row.set("EMAILADMINFORNEWREQ", new Boolean(emailTechNewReq));


                        if (smsTechNewReq != null && smsTechNewReq.equals("on")) {
                            smsTechNewReq = "true";
                            notifBuf.append("\nSMS tech on new request: \"true\"");
                        } else {
                            smsTechNewReq = "false";
                            notifBuf.append("\nSMS tech on new request: \"false\"");
                        }
                        row.set("SMSADMINFORNEWREQ", new Boolean(smsTechNewReq));

                        // The existing users under this ESCALATETOID are deleted before the
                        // submitted ones are added. The list is replaced, not merged, and an empty
                        // selection leaves it empty.
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), row.get("ESCALATETOID"), QueryConstants.EQUAL));
                        Vector notifyList = new Vector();    //list of notify users
                        if (selected != null && !selected.equals("")) {
                            // selected holds comma-separated user IDs, and each one is parsed with
                            // new Long. The new rows reach the database with the dcvDO update at
                            // the end of this block.
                            notifyList = strUtil.makeVector(selected, ",");
                            if (notifyList.size() > 0) {
                                for (int j = 0; j < notifyList.size(); j++) {
                                    logger.log(Level.FINE, " USER_ID " + (String) notifyList.get(j));
                                    Row escalateToNRow = new Row("EscalateToN");  // No I18N
                                    escalateToNRow.set("ESCALATETOID", row.get("ESCALATETOID")); // No I18N
                                    // Example: selected "12,40" adds two EscalateToN rows under
                                    // the same ESCALATETOID with USERID 12 and 40. A non-numeric
                                    // entry throws NumberFormatException, and the generic catch
                                    // shows the default failure message.
                                    escalateToNRow.set("USERID", new Long((String) notifyList.get(j))); // No I18N
                                    dcvDO.addRow(escalateToNRow);
                                }
                                logger.log(Level.FINE, " escalateToNRow ---> dcvDO " + dcvDO);
                            }
                            // The audit text records the raw ID string, not user names.
                            notifBuf.append("\nTechs to be notified: \"" + selected + "\"");
                        }
                        //setting system error notify list
                        populateErrorNotifyList(dcf);

                        if (emailReqOnUpdate != null && emailReqOnUpdate.equals("on")) {
                            emailReqOnUpdate = "true";
                            notifBuf.append("\nEmail requester on request update: \"true\"");
                        } else {
                            emailReqOnUpdate = "false";
                            notifBuf.append("\nEmail requester on request update: \"false\"");
                        }
                        // EMAILREQONUPDATE is a DefaultConfigValue column, so unlike the login and
                        // thread flags that follow it needs no GlobalConfig lookup.
                        row.set("EMAILREQONUPDATE", new Boolean(emailReqOnUpdate));

                        if (emailReqOnLoginInfo != null && emailReqOnLoginInfo.equals("on")) {
                            emailReqOnLoginInfo = "true";
                            notifBuf.append("\nSelf-service login details: \"true\"");
                        } else {
                            emailReqOnLoginInfo = "false";
                            notifBuf.append("\nSelf-service login details: \"false\"");
                        }
                        logger.log(Level.INFO, "Email requester on login entry value : {0}", emailReqOnLoginInfo);
                        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Requester_On_Login_Info", QueryConstants.LIKE);  // No I18N
                        c = c.and(c1);
                        DataObject DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                        logger.log(Level.FINE, "Data for Requester e mail notification : {0}", DO);
                        // A missing GlobalConfig row is read as unchecked on load, so a "false"
                        // value needs no row. A row is created only for "true", and an existing
                        // row is written only when its value changes.
                        if (DO.isEmpty()) {
                            if (emailReqOnLoginInfo.equalsIgnoreCase("false")) {
                                //nothing to do
                            } else {
                                Row globalRow = new Row("GlobalConfig");
                                globalRow.set("CATEGORY", "EMailNotification");
                                globalRow.set("PARAMETER", "EMail_Requester_On_Login_Info");
                                globalRow.set("PARAMVALUE", emailReqOnLoginInfo);
                                DO.addRow(globalRow);
                                // This write is separate from the dcvDO update at the end of the
                                // save.
                                ResourcesUtil.getInstance().add(DO);
                            }
                        } else {
                            Row globalRow = DO.getFirstRow("GlobalConfig");
                            // The comparison is exact and case-sensitive. A stored "true" next to
                            // a submitted "true" writes nothing, but a stored "TRUE" is rewritten
                            // as "true".
                            if (!((String) globalRow.get("PARAMVALUE")).equals(emailReqOnLoginInfo)) {
                                globalRow.set("PARAMVALUE", emailReqOnLoginInfo);
                                // updateRow records the change in DO, and update writes it at
                                // once, independent of the DefaultConfigValue update later in the
                                // save.
                                DO.updateRow(globalRow);
                                ResourcesUtil.getInstance().update(DO);
                            }
                        }

                        if (emailReqOnThread != null && emailReqOnThread.equals("on")) {
                            emailReqOnThread = "true";
                            notifBuf.append("\nEmail requester on email reply: \"true\"");
                        } else {
                            emailReqOnThread = "false";
                            notifBuf.append("\nEmail requester on email reply: \"false\"");
                        }
                        logger.log(Level.INFO, "Ack requester on thread : {0}", emailReqOnThread);
                        // Same create-on-true, update-on-change handling as the login-info flag,
                        // here for the requester acknowledgement on an email reply, kept under
                        // RequesterAck_Thread_E-Mail.
                        c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                        c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_E-Mail", QueryConstants.LIKE);  // No I18N
                        c = c.and(c1);
                        DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                        logger.log(Level.FINE, "Data for Requester e mail notification on thread update: {0}", DO);
                        if (DO.isEmpty()) {
                            if (emailReqOnThread.equalsIgnoreCase("false")) {
                                //nothing to do
                            } else {
                                Row globalRow = new Row("GlobalConfig");
                                globalRow.set("CATEGORY", "EMailNotification");
                                globalRow.set("PARAMETER", "RequesterAck_Thread_E-Mail");
                                globalRow.set("PARAMVALUE", emailReqOnThread);
                                DO.addRow(globalRow);
                                ResourcesUtil.getInstance().add(DO);
                            }
                        } else {
                            Row globalRow = DO.getFirstRow("GlobalConfig");
                            if (!((String) globalRow.get("PARAMVALUE")).equals(emailReqOnThread)) {
                                globalRow.set("PARAMVALUE", emailReqOnThread);
                                DO.updateRow(globalRow);
                                ResourcesUtil.getInstance().update(DO);
                            }
                        }

                        if (emailTechOnThread != null && emailTechOnThread.equals("on")) {
                            emailTechOnThread = "true";
                            notifBuf.append("\nEmail tech on reply from requester: \"true\"");
                        } else {
                            emailTechOnThread = "false";
                            notifBuf.append("\nEmail tech on reply from requester: \"false\"");
                        }
                        logger.log(Level.INFO, "Notify tech on thread : {0}", emailTechOnThread);
                        // Same handling again, for the technician notification when the requester
                        // replies, kept under Technician_Thread_E-Mail.
                        c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                        c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_E-Mail", QueryConstants.LIKE);  // No I18N
                        c = c.and(c1);
                        DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                        logger.log(Level.FINE, "Data for Requester e mail notification on thread update: {0}", DO);
                        if (DO.isEmpty()) {
                            if (emailTechOnThread.equalsIgnoreCase("false")) {
                                //nothing to do
                            } else {
                                Row globalRow = new Row("GlobalConfig");
                                globalRow.set("CATEGORY", "EMailNotification");
                                globalRow.set("PARAMETER", "Technician_Thread_E-Mail");
                                globalRow.set("PARAMVALUE", emailTechOnThread);
                                DO.addRow(globalRow);
                                ResourcesUtil.getInstance().add(DO);
                            }
                        } else {
                            Row globalRow = DO.getFirstRow("GlobalConfig");
                            if (!((String) globalRow.get("PARAMVALUE")).equals(emailTechOnThread)) {
                                globalRow.set("PARAMVALUE", emailTechOnThread);
                                DO.updateRow(globalRow);
                                ResourcesUtil.getInstance().update(DO);
                            }
                        }
                        //setting email flags
                        notifBuf.append("\nEmail tech on request edit by requester: \" "+emailTechOnRequesterEdit+"\"");
                        // This flag comes from a boolean form property and is written through
                        // addOrUpdateGlobalConfig rather than the lookup used for the other flags.
                        ServiceDeskUtil.getInstance().addOrUpdateGlobalConfig("EMailNotification", "Technician_RequesterEdit_E-Mail", Boolean.toString(emailTechOnRequesterEdit));

                        // The next three queue flags (request added to a group, request edited,
                        // request left unpicked) each have their own GlobalConfig parameter, with
                        // the same create-on-true, update-on-change handling as above.
                        if (emailTechOnQAdd != null && emailTechOnQAdd.equals("on")) {
                            emailTechOnQAdd = "true";
                            notifBuf.append("\nEmail group on new request: \"true\"");
                        } else {
                            emailTechOnQAdd = "false";
                            notifBuf.append("\nEmail group on new request: \"false\"");
                        }
                        logger.log(Level.INFO, "Email tech on request addition to queue : {0}", emailTechOnQAdd);
                        Criteria qc = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                        Criteria qc1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_ReqAddToQ", QueryConstants.LIKE);  // No I18N
                        qc = qc.and(qc1);
                        DataObject qAddDObject = DataAccessUtil.getInstance().get("GlobalConfig", qc);
                        logger.log(Level.FINE, "Data for tech e mail notification : {0}", qAddDObject);
                        if (qAddDObject.isEmpty()) {
                            if (emailTechOnQAdd.equalsIgnoreCase("false")) {
                                //nothing to do
                            } else {
                                Row globalRow = new Row("GlobalConfig");
                                globalRow.set("CATEGORY", "EMailNotification");
                                globalRow.set("PARAMETER", "EMail_Tech_On_ReqAddToQ");
                                globalRow.set("PARAMVALUE", emailTechOnQAdd);
                                qAddDObject.addRow(globalRow);
                                ResourcesUtil.getInstance().add(qAddDObject);
                            }
                        } else {
                            Row globalRow = qAddDObject.getFirstRow("GlobalConfig");
                            if (!((String) globalRow.get("PARAMVALUE")).equals(emailTechOnQAdd)) {
                                globalRow.set("PARAMVALUE", emailTechOnQAdd);
                                qAddDObject.updateRow(globalRow);
                                ResourcesUtil.getInstance().update(qAddDObject);
                            }
                        }

                        if (emailTechOnQEdit != null && emailTechOnQEdit.equals("on")) {
                            emailTechOnQEdit = "true";
                            notifBuf.append("\nEmail group on editing request: \"true\"");
                        } else {
                            emailTechOnQEdit = "false";
                            notifBuf.append("\nEmail group on editing request: \"false\"");
                        }
                        logger.log(Level.INFO, "Email queue tech while request updation : {0}", emailTechOnQEdit);
                        // Parameter EMail_Tech_On_ReqEditToQ holds the group-on-edit flag; the
                        // load path reads it back into emailTechOnQEdit.
                        Criteria editQc = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                        Criteria editQc1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_ReqEditToQ", QueryConstants.LIKE);  // No I18N
                        editQc = editQc.and(editQc1);
                        DataObject qEditDObject = DataAccessUtil.getInstance().get("GlobalConfig", editQc);
                        logger.log(Level.FINE, "Data for tech e mail notification : {0}", qEditDObject);
                        if (qEditDObject.isEmpty()) {
                            if (emailTechOnQEdit.equalsIgnoreCase("false")) {
                                //nothing to do
                            } else {
                                Row globalRow = new Row("GlobalConfig");
                                globalRow.set("CATEGORY", "EMailNotification");
                                globalRow.set("PARAMETER", "EMail_Tech_On_ReqEditToQ");
                                globalRow.set("PARAMVALUE", emailTechOnQEdit);
                                qEditDObject.addRow(globalRow);
                                ResourcesUtil.getInstance().add(qEditDObject);
                            }
                        } else {
                            Row globalRow = qEditDObject.getFirstRow("GlobalConfig");
                            if (!((String) globalRow.get("PARAMVALUE")).equals(emailTechOnQEdit)) {
                                globalRow.set("PARAMVALUE", emailTechOnQEdit);
                                qEditDObject.updateRow(globalRow);
                                ResourcesUtil.getInstance().update(qEditDObject);
                            }
                        }

                        if (emailTechOnUnpickedQReq != null && emailTechOnUnpickedQReq.equals("on")) {
                            emailTechOnUnpickedQReq = "true";
                            notifBuf.append("\nEmail group on unpicked request: \"true\"");
                        } else {
                            emailTechOnUnpickedQReq = "false";
                            notifBuf.append("\nEmail group on unpicked request: \"false\"");
                        }
                        logger.log(Level.INFO, "Email tech on request addition to queue : {0}", emailTechOnUnpickedQReq);
                        // Parameter EMail_Tech_On_UnpickedReqInQ holds the unpicked-request flag,
                        // shown again through emailTechOnUnpickedQReq on load.
                        Criteria unpickqc = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                        Criteria unpickqc1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_UnpickedReqInQ", QueryConstants.LIKE);  // No I18N
                        unpickqc = unpickqc.and(unpickqc1);
                        DataObject unpickedDObject = DataAccessUtil.getInstance().get("GlobalConfig", unpickqc);
                        logger.log(Level.FINE, "Data for unpicked requests tech e mail notification : {0}", unpickedDObject);
                        if (unpickedDObject.isEmpty()) {
                            if (emailTechOnUnpickedQReq.equalsIgnoreCase("false")) {
                                //nothing to do
                            } else {
                                Row globalRow = new Row("GlobalConfig");
                                globalRow.set("CATEGORY", "EMailNotification");
                                globalRow.set("PARAMETER", "EMail_Tech_On_UnpickedReqInQ");
                                globalRow.set("PARAMVALUE", emailTechOnUnpickedQReq);
                                unpickedDObject.addRow(globalRow);
                                ResourcesUtil.getInstance().add(unpickedDObject);
                            }
                        } else {
                            Row globalRow = unpickedDObject.getFirstRow("GlobalConfig");
                            if (!((String) globalRow.get("PARAMVALUE")).equals(emailTechOnUnpickedQReq)) {
                                globalRow.set("PARAMVALUE", emailTechOnUnpickedQReq);
                                unpickedDObject.updateRow(globalRow);
                                ResourcesUtil.getInstance().update(unpickedDObject);
                            }
                        }

                        // Leave flags are stored as "on"/"off", not "true"/"false", and the load
                        // path compares against "on". Both sides must keep the same spelling.
                        if (emailGroupAppOnLeave != null && emailGroupAppOnLeave.equals("on")) {
                            emailGroupAppOnLeave = "on";
                            notifBuf.append("\nEmail on Adding leave for group: \"true\"");
                        } else {
                            emailGroupAppOnLeave = "off";
                            notifBuf.append("\nEmail on Adding leave for group: \"false\"");
                        }
                        logger.log(Level.INFO, "Notify group on leave : {0}", emailGroupAppOnLeave);
                        c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveQueueNotification", QueryConstants.LIKE);
                        c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QueueApplyLeave", QueryConstants.LIKE);  // No I18N
                        c = c.and(c1);
                        DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                        logger.log(Level.FINE, "Data for Requester e mail notification on leave application : {0}", DO);
                        // Unlike the email flags, a missing row plus "off" writes nothing; only
                        // "on" creates the row.
                        if (DO.isEmpty()) {
                            if (emailGroupAppOnLeave.equalsIgnoreCase("on")) {
                                Row globalRow = new Row("GlobalConfig");
                                globalRow.set("CATEGORY", "LeaveQueueNotification");
                                globalRow.set("PARAMETER", "QueueApplyLeave");
                                globalRow.set("PARAMVALUE", emailGroupAppOnLeave);
                                DO.addRow(globalRow);
                                ResourcesUtil.getInstance().add(DO);
                            }
                        } else {
                            Row globalRow = DO.getFirstRow("GlobalConfig");
                            // The comparison is against "on"/"off", so an existing row holding any
                            // other text, for example "true", is overwritten on the next save.
                            if (!((String) globalRow.get("PARAMVALUE")).equals(emailGroupAppOnLeave)) {
                                globalRow.set("PARAMVALUE", emailGroupAppOnLeave);
                                DO.updateRow(globalRow);
                                ResourcesUtil.getInstance().update(DO);
                            }
                        }
                        // Same handling for the leave-cancellation flag, kept under
                        // QueueCancelLeave.
                        if (emailGroupCanOnLeave != null && emailGroupCanOnLeave.equals("on")) {
                            emailGroupCanOnLeave = "on";
                            notifBuf.append("\nEmail on Cancelling leave for group: \"true\"");
                        } else {
                            emailGroupCanOnLeave = "off";
                            notifBuf.append("\nEmail on Cancelling leave for group: \"false\"");
                        }
                        logger.log(Level.INFO, "Notify group on leave cancellation : {0}", emailGroupCanOnLeave);
                        c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveQueueNotification", QueryConstants.LIKE);
                        c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QueueCancelLeave", QueryConstants.LIKE);  // No I18N
                        c = c.and(c1);
                        DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                        logger.log(Level.FINE, "Data for queue e mail notification on leave cancellation : {0}", DO);
                        if (DO.isEmpty()) {
                            if (emailGroupCanOnLeave.equalsIgnoreCase("on")) {
                                Row globalRow = new Row("GlobalConfig");
                                globalRow.set("CATEGORY", "LeaveQueueNotification");
                                globalRow.set("PARAMETER", "QueueCancelLeave");
                                globalRow.set("PARAMVALUE", emailGroupCanOnLeave);
                                DO.addRow(globalRow);
                                ResourcesUtil.getInstance().add(DO);
                            }
                        } else {
                            Row globalRow = DO.getFirstRow("GlobalConfig");
                            if (!((String) globalRow.get("PARAMVALUE")).equals(emailGroupCanOnLeave)) {
                                globalRow.set("PARAMVALUE", emailGroupCanOnLeave);
                                DO.updateRow(globalRow);
                                ResourcesUtil.getInstance().update(DO);
                            }
                        }
                        //setting leave notification list
                        populateLeaveList(dcf);
                        // Under an MSP license only the id, escalation, type and enabled columns
                        // are selected and updated. Without one, all columns are selected.
                        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
                        if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
                            sql.addSelectColumn(Column.getColumn("NotificationContent", "*")); // No I18N
                        } else {
                            sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID")); // No I18N
                            sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID")); // No I18N
                            sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE")); // No I18N
                            sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED")); // No I18N
                        }
                        // Only Request and General notifications are saved here. Under MSP the
                        // BusinessRule_ types are also excluded by pattern.
                        Criteria crit = new Criteria(Column.getColumn("NotificationContent", "MODULE"), "Request", QueryConstants.EQUAL);// No I18N
                        crit = crit.or(new Criteria(Column.getColumn("NotificationContent", "MODULE"), "General", QueryConstants.EQUAL));// No I18N
                        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                            Criteria businessRule_exclude_criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "BusinessRule_*", QueryConstants.NOT_LIKE, false);  // No I18N
                            crit = crit.and(businessRule_exclude_criteria);
                        }
                        sql.setCriteria(crit);
                        DataObject daob = DataAccessUtil.getInstance().get(sql);
                        // With no matching rows the loop does nothing, and the update below has no
                        // changed rows to write.
                        Iterator nots = daob.getRows("NotificationContent");
                        while (nots.hasNext()) {
                            Row currRow = (Row) nots.next();
                            // handleNotificationRow sets ISENABLED from the request parameter and
                            // may replace the close-notification escalation list. The rows are
                            // then written in one update.
                            currRow = this.handleNotificationRow(currRow, request);
                            daob.updateRow(currRow);
                        }
                        // The returned DataObject is used only for logging.
                        DataObject upDO = ResourcesUtil.getInstance().update(daob);
                        logger.log(Level.FINE, "updated do is:" + upDO);
                        // The audit entry holds every flag appended to notifBuf during this save,
                        // including those from the helper methods.
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Notification", notifBuf.toString(), "", 2, 2);
                    } //update survey settings                   
                    else if (defModule != null && defModule.equals("surveyconfig")) {
                        // Survey config
                        DataObject scDO = DataAccessUtil.getInstance().get("SurveyConfigValue", (Criteria) null);
                        // Survey settings are saved only when the SurveyConfigValue row exists;
                        // otherwise no survey audit entry is written.
                        if (scDO.containsTable("SurveyConfigValue")) {
                            // The first SurveyConfigValue row is the one edited, the same row the
                            // load path reads.
                            Row scRow = scDO.getFirstRow("SurveyConfigValue");
                            if (enableSurvey != null && enableSurvey.equals("on")) {
                                // Example: a ticked box stores true and logs "EnableSurvey :
                                // true"; an absent box stores false.
                                scRow.set("ISSURVEYENABLED", new Boolean(true));
                                surveybuf.append("EnableSurvey : true\n");
                            } else {
                                scRow.set("ISSURVEYENABLED", new Boolean(false));
                                surveybuf.append("EnableSurvey : false\n");
                            }
                            // A null mode leaves both mode and frequency unchanged. EVERYNOREQ
                            // takes its frequency from surFrequency1 and EVERYUSERNOREQ from
                            // surFrequency2; any other mode stores 0. The load path splits the
                            // stored value back into the same two fields.
                            if (surveyMode != null) {
                                scRow.set("SURVEYMODE", surveyMode);
                                if (surveyMode.equals("EVERYNOREQ")) {
                                    // The frequency must be numeric; a blank or non-numeric value
                                    // throws NumberFormatException, which is caught by the generic
                                    // handler below.
                                    scRow.set("FREQUENCY", new Long(surFrequency1));
                                    surveybuf.append("SurveyMode :" + surveyMode.toLowerCase() + ", Frequency:" + surFrequency1);
                                } else if (surveyMode.equals("EVERYUSERNOREQ")) {
                                    scRow.set("FREQUENCY", new Long(surFrequency2));
                                    surveybuf.append("SurveyMode :" + surveyMode.toLowerCase() + ", Frequency:" + surFrequency2);
                                } else {
                                    // For any mode other than the two counted modes, 0 is stored,
                                    // and the load path then shows "0" in both frequency fields.
                                    scRow.set("FREQUENCY", new Long(0));
                                    surveybuf.append("SurveyMode :" + surveyMode.toLowerCase());
                                }
                            }
                            // EXCLUDETECHNICIAN takes a plain boolean: true when the box is
                            // ticked, false otherwise.
                            if (excludeTechnician != null && excludeTechnician.equals("on")) {
                                scRow.set("EXCLUDETECHNICIAN", true);
                                surveybuf.append("EnableSurvey : true\n");
                            } else {
                                scRow.set("EXCLUDETECHNICIAN", false);
                                surveybuf.append("EnableSurvey : false\n");
                            }
                            // The texts are written as received, so a field missing from the
                            // submit is stored as null.
                            scRow.set("MESSAGE", message);
                            scRow.set("SENDER", sender);
                            scRow.set("SUCCESSMESSAGE", succMessage);
                            scRow.set("FAILUREMESSAGE", failMessage);
                            scRow.set("THANKYOUMESSAGE", thankMessage);
                            scRow.set("DESCRIPTION", surveyDescription); //No I18N
                            surveybuf.append("\nMessage : " + message + "\n");
                            surveybuf.append("SuccessMessage : " + succMessage + "\n");
                            surveybuf.append("FailureMessage : " + failMessage + "\n");
                            surveybuf.append("ThankMessage : " + thankMessage + "\n");
                            surveybuf.append("Description : " + surveyDescription + "\n");
                            // The row change is only recorded here; it is written by the update of
                            // scDO after the rules are saved.
                            scDO.updateRow(scRow);
                            // Stored survey rules are deleted before the submitted ones are saved.
                            // A submit without ruleArray therefore leaves the survey with no
                            // rules.
                            DataObject RuleDO = DataAccessUtil.getInstance().get("CommonRule_SelectQuery", new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", QueryConstants.EQUAL)); //No I18N
                            if (RuleDO.containsTable("CommonRule_SelectQuery")) {
                                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CommonRule_SelectQuery", "MODULENAME"), "survey", QueryConstants.EQUAL)); //No I18N
                            }
                            // The new rules are built in a fresh, empty DataObject, so the rule
                            // save starts from nothing after the delete above.
                            RuleDO = ResourcesUtil.getInstance().constructDataObject();
                            String jsonString = request.getParameter("ruleArray");
                            JSONArray surveyCritJson = new JSONArray();
                            if (jsonString != null && !jsonString.isEmpty()) {
                                // The parameter is wrapped in brackets so it parses as an array.
                                // Its first element is then taken as a string and parsed again as
                                // the array of criteria.
                                JSONArray critJson = new JSONArray('[' + jsonString + ']');
                                JSONArray critValueJson = new JSONArray(critJson.getString(0));
                                // saveCommonRuleSelectQuery fills RuleDO from the parsed criteria
                                // under the module name "survey", and the add writes them; the
                                // object it returns feeds the JSON below.
                                RuleDO = CommonRuleUtil.getInstance().saveCommonRuleSelectQuery(critValueJson, "survey", RuleDO);
                                RuleDO = ResourcesUtil.getInstance().add(RuleDO);
                                if (RuleDO.containsTable("CommonRule_SelectQuery")) {
                                    // The JSON is built from the object returned by the add, so
                                    // the page shows the rules as they were saved.
                                    surveyCritJson = CommonRuleUtil.getInstance().getCommonRuleJSON("survey", RuleDO, request);
                                }
                            }
                            // An empty array is set when no rules were saved, so the page always
                            // receives a ruleCriteria attribute.
                            request.setAttribute("ruleCriteria", surveyCritJson);
                            // The survey row is written only after the rules. If saving the rules
                            // throws, the stored survey settings stay unchanged and no survey
                            // audit entry is made.
                            ResourcesUtil.getInstance().update(scDO);
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Survey Settings", surveybuf.toString(), "", 2, 2);
                        }
                    }
                    // This runs for every module, including the survey and purchase paths, so the
                    // DefaultConfigValue row is always written back along with anything merged or
                    // added to dcvDO.
                    dcvDO.updateRow(row);
                    // The success message that follows is added whenever no exception reaches the
                    // catches, even when DefaultConfigValue was missing and nothing was saved.
                    ResourcesUtil.getInstance().update(dcvDO);
                    // The survey buffer is replaced after every save, whichever module was saved.
                    surveybuf = new StringBuffer();
                }
                //setting success message
                HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.save.success"));
            } catch (ServiceDeskException se) {
                logger.log(Level.SEVERE, "ServiceDesk exception :", se);
                // The exception's own message is shown rather than text from the resource bundle.
                HdServiceDeskUtil.addFailureMessage(request, se.getMessage(), false);
            } catch (DataAccessException dae) {
                logger.log(Level.SEVERE, "Exception occurred.", dae);
                // The messages are keyed for the shared handler, which picks one by the database
                // error code. Default_Message is the fallback.
                Hashtable ht = new Hashtable();
                ht.put("ER_NO_REFERENCED_ROW", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.noreference"));
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"));
                handleException(dae.getErrorCode(), request, ht);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to add values for Default Configuration table", e);
                // Every other exception ends here with the default failure message. That includes
                // a NumberFormatException from a non-numeric user ID or survey frequency, and a
                // RuntimeException from the helper methods.
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
            }
            // Submit is reset so the form reads as not submitted afterwards.
            dcf.setSubmit(null);
        } else {
            // Load path: it only reads, filling the form and request attributes from the stored
            // settings.
            logger.log(Level.INFO, " Inside submit == null ");
            try {
                // checking and setting the system error notifications
                checkSystemErrorNotification(dcf);
                //fetching the DataObject which contains DefaultConfigValue table
                Criteria criteria = null;
                // A null Criteria fetches every DefaultConfigValue row. Declaring the variable
                // with type Criteria fixes which overload of get is called, as the (Criteria) cast
                // does for SurveyConfigValue below.
                DataObject dcvDO = DataAccessUtil.getInstance().get("DefaultConfigValue", criteria);

                DataObject pcvDO = DBUtilities.getInstance().getRows("PurchaseConfigValue", null);
                DataObject scDO = DataAccessUtil.getInstance().get("SurveyConfigValue", (Criteria) null);
                // For default ITIL values
                Criteria defaultITILcr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DefaultITILRequestValues", QueryConstants.EQUAL);
                // The three ITIL defaults come from one fetch of the DefaultITILRequestValues
                // category, and each is then picked out of the fetched rows by PARAMETER.
                DataObject defItilDO = DataAccessUtil.getInstance().get("GlobalConfig", defaultITILcr);
                Criteria defImpCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DefaultImpactValue", QueryConstants.EQUAL);
                Criteria defUrgenCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DefaultUrgencyValue", QueryConstants.EQUAL);
                Criteria defReqTypCr = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DefaultRequestTypeValue", QueryConstants.EQUAL);
                Row impRow = defItilDO.getRow("GlobalConfig", defImpCr);
                Row urgRow = defItilDO.getRow("GlobalConfig", defUrgenCr);
                Row reqTypRow = defItilDO.getRow("GlobalConfig", defReqTypCr);
                // A missing row falls back to "0", and the same applies to urgency and request
                // type below.
                if (impRow != null) {
                    dcf.setDefaultImpact((String) impRow.get("PARAMVALUE"));
                } else {
                    dcf.setDefaultImpact("0");
                }
                if (urgRow != null) {
                    dcf.setDefaultUrgency((String) urgRow.get("PARAMVALUE"));
                } else {
                    dcf.setDefaultUrgency("0");
                }
                if (reqTypRow != null) {
                    dcf.setDefaultRequestType((String) reqTypRow.get("PARAMVALUE"));
                } else {
                    dcf.setDefaultRequestType("0");
                }
                // checking whether the DataObjects contain DefaultConfigValue and SurveyConfigValue
                // if true gets the corresponding rows and sets the values on the form
                if (dcvDO.containsTable("DefaultConfigValue") && scDO.containsTable("SurveyConfigValue")) {
                    Row scRow = scDO.getFirstRow("SurveyConfigValue");
                    // These columns are unboxed directly, so a null value throws and the generic
                    // handler below reports a fetch failure.
                    boolean enableSurvey = (Boolean) scRow.get("ISSURVEYENABLED");
                    String surveyMode = (String) scRow.get("SURVEYMODE");
                    Long surFrequency = (Long) scRow.get("FREQUENCY");
                    String message = (String) scRow.get("MESSAGE");
                    String sender = (String) scRow.get("SENDER");
                    String succMessage = (String) scRow.get("SUCCESSMESSAGE");
                    String failMessage = (String) scRow.get("FAILUREMESSAGE");
                    String thankMessage = (String) scRow.get("THANKYOUMESSAGE");
                    String surveyDescription = (String) scRow.get("DESCRIPTION"); //No I18N
                    boolean excludeTechnician = (Boolean) scRow.get("EXCLUDETECHNICIAN");
                    if (enableSurvey) {
                        dcf.setEnableSurvey("on");
                    } else {
                        dcf.setEnableSurvey(null);
                    }
                    if (excludeTechnician) {
                        dcf.setExcludeTechnician("on");
                    } else {
                        dcf.setExcludeTechnician(null);
                    }
                    dcf.setSurveyMode(surveyMode);
                    // Example: mode EVERYNOREQ with FREQUENCY 5 sets surFrequency1 to "5" and
                    // surFrequency2 to "0", the reverse of how the save path picked the field.
                    if (surveyMode.equals("EVERYNOREQ")) {
                        dcf.setSurFrequency1(surFrequency.toString());
                        dcf.setSurFrequency2("0");
                    } else if (surveyMode.equals("EVERYUSERNOREQ")) {
                        dcf.setSurFrequency1("0");
                        dcf.setSurFrequency2(surFrequency.toString());
                    } else {
                        dcf.setSurFrequency1("0");
                        dcf.setSurFrequency2("0");
                    }
                    dcf.setMessage(message);
                    dcf.setSender(sender);
                    dcf.setSuccMessage(succMessage);
                    dcf.setFailMessage(failMessage);
                    dcf.setThankMessage(thankMessage);
                    dcf.setSurveyDescription(surveyDescription); //No I18N

                    //getting the first and only row for the table DefaultConfigValue
                    Row row = dcvDO.getFirstRow("DefaultConfigValue");
                    // getting values for reqstatus priority etc using variables for each field
                    Long reqStatus = (Long) row.get("REQSTATUS");
                    Long reqPriority = (Long) row.get("REQPRIORITY");
                    Long reqCategory = (Long) row.get("REQCATEGORY");
                    Long reqLevel = (Long) row.get("REQLEVEL");
                    Long reqMode = (Long) row.get("REQMODE");
                    Long reqGroup = (Long) row.get("REQGROUP");
                    // These columns map back to the checkbox properties: EMAILREQONCLOSE to
                    // property15, EMAILTECHONASSIGN to property16, SMSTECHONASSIGN to property19
                    // and EMAILREQONCREATE to property20, as on the save path.
                    boolean notifyReqEmail = (Boolean) row.get("EMAILREQONCLOSE");
                    boolean notifyTechEmail = (Boolean) row.get("EMAILTECHONASSIGN");
                    boolean notifyReqCreateEmail = (Boolean) row.get("EMAILREQONCREATE");
                    boolean notifyTechSMS = (Boolean) row.get("SMSTECHONASSIGN");
                    boolean emailTechNewReq = (Boolean) row.get("EMAILADMINFORNEWREQ");
                    boolean smsTechNewReq = (Boolean) row.get("SMSADMINFORNEWREQ");
                    boolean emailReqOnUpdate = (Boolean) row.get("EMAILREQONUPDATE");
                    Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                    Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Requester_On_Login_Info", QueryConstants.LIKE);  // No I18N
                    c = c.and(c1);
                    DataObject DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                    logger.log(Level.FINE, "Data for Requester e mail notification : {0}", DO);
                    // A missing row means unchecked, matching the save path, which writes no row
                    // for "false".
                    if (!DO.isEmpty()) {
                        Row globalRow = DO.getFirstRow("GlobalConfig");
                        String emailReqOnLoginInfo = (String) globalRow.get("PARAMVALUE");
                        // equalsIgnoreCase means a stored "TRUE" also shows as ticked; this
                        // action's save path writes only lowercase "true" or "false".
                        if (emailReqOnLoginInfo.equalsIgnoreCase("true")) {
                            dcf.setEmailReqOnLoginInfo("on");
                        } else {
                            dcf.setEmailReqOnLoginInfo(null);
                        }
                    } else {
                        dcf.setEmailReqOnLoginInfo(null);
                    }
                    // Same lookup for the requester acknowledgement on an email reply.
                    c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                    c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "RequesterAck_Thread_E-Mail", QueryConstants.LIKE);  // No I18N
                    c = c.and(c1);
                    DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                    logger.log(Level.FINE, "Data for Requester e mail notification on thread: {0}", DO);
                    if (!DO.isEmpty()) {
                        Row globalRow = DO.getFirstRow("GlobalConfig");
                        String emailReqOnThread = (String) globalRow.get("PARAMVALUE");
                        if (emailReqOnThread.equalsIgnoreCase("true")) {
                            dcf.setEmailReqOnThread("on");
                        } else {
                            dcf.setEmailReqOnThread(null);
                        }
                    } else {
                        dcf.setEmailReqOnThread(null);
                    }
                    // Same lookup for the technician notification on a requester reply.
                    c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                    c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Technician_Thread_E-Mail", QueryConstants.LIKE);  // No I18N
                    c = c.and(c1);
                    DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                    logger.log(Level.FINE, "Data for Requester e mail notification on thread: {0}", DO);
                    if (!DO.isEmpty()) {
                        Row globalRow = DO.getFirstRow("GlobalConfig");
                        String emailTechOnThread = (String) globalRow.get("PARAMVALUE");
                        if (emailTechOnThread.equalsIgnoreCase("true")) {
                            dcf.setEmailTechOnThread("on");
                        } else {
                            dcf.setEmailTechOnThread(null);
                        }
                    } else {
                        dcf.setEmailTechOnThread(null);
                    }

                    // Only a true value is copied; false leaves the form's current value as it is.
                    boolean emailTechOnRequesterEdit = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EMailNotification", "Technician_RequesterEdit_E-Mail");
                    if (emailTechOnRequesterEdit) {
                        dcf.setEmailTechOnRequesterEdit(true);
                    }

                    // The three queue flags are read the same way: a missing row or any value
                    // other than "true" shows the box unticked.
                    c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                    c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_UnpickedReqInQ", QueryConstants.LIKE);  // No I18N
                    c = c.and(c1);
                    DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                    logger.log(Level.FINE, "Data for technician e mail notification on a unpicked request : {0}", DO);
                    if (!DO.isEmpty()) {
                        Row globalRow = DO.getFirstRow("GlobalConfig");
                        String emailTechOnUnpickedReqInQ = (String) globalRow.get("PARAMVALUE");
                        if (emailTechOnUnpickedReqInQ.equalsIgnoreCase("true")) {
                            dcf.setEmailTechOnUnpickedQReq("on");
                        } else {
                            dcf.setEmailTechOnUnpickedQReq(null);
                        }
                    } else {
                        dcf.setEmailTechOnUnpickedQReq(null);
                    }

                    c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                    c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_ReqAddToQ", QueryConstants.LIKE);  // No I18N
                    c = c.and(c1);
                    DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                    logger.log(Level.FINE, "Data for technician e mail notification on a addition of request queue : {0}", DO);
                    if (!DO.isEmpty()) {
                        Row globalRow = DO.getFirstRow("GlobalConfig");
                        String emailTechOnAddReqInQ = (String) globalRow.get("PARAMVALUE");
                        if (emailTechOnAddReqInQ.equalsIgnoreCase("true")) {
                            dcf.setEmailTechOnQAdd("on");
                        } else {
                            dcf.setEmailTechOnQAdd(null);
                        }
                    } else {
                        dcf.setEmailTechOnQAdd(null);
                    }

                    c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMailNotification", QueryConstants.LIKE);
                    c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMail_Tech_On_ReqEditToQ", QueryConstants.LIKE);  // No I18N
                    c = c.and(c1);
                    DO = DataAccessUtil.getInstance().get("GlobalConfig", c);
                    logger.log(Level.FINE, "Data for technician e mail notification on editing a request in queue : {0}", DO);
                    if (!DO.isEmpty()) {
                        Row globalRow = DO.getFirstRow("GlobalConfig");
                        String emailTechOnEditReqInQ = (String) globalRow.get("PARAMVALUE");
                        if (emailTechOnEditReqInQ.equalsIgnoreCase("true")) {
                            dcf.setEmailTechOnQEdit("on");
                        } else {
                            dcf.setEmailTechOnQEdit(null);
                        }
                    } else {
                        dcf.setEmailTechOnQEdit(null);
                    }

                    // Leave flags come from the global config cache. A missing row leaves the
                    // form's current value untouched; only an empty cache clears both flags.
                    DO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                    logger.log(Level.FINE, "Data for Group e mail notification on leave application : {0}", DO);
                    if (!DO.isEmpty()) {
                        c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveQueueNotification", QueryConstants.LIKE);
                        c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QueueApplyLeave", QueryConstants.LIKE);  // No I18N
                        // The cache is searched in memory with the same category and parameter the
                        // save path uses when it fetches from the database.
                        Row queueLeaveApplyRow = DO.getRow("GlobalConfig", c.and(c1));
                        if (queueLeaveApplyRow != null) {
                            String emailGroupOnLeaveApp = (String) queueLeaveApplyRow.get("PARAMVALUE");
                            // The save path stores "on"/"off" here, so "on", in any case, is the
                            // only value that ticks the box.
                            if (emailGroupOnLeaveApp.equalsIgnoreCase("on")) {
                                dcf.setLeaveApplyGroupNotify("on");
                            } else {
                                dcf.setLeaveApplyGroupNotify(null);
                            }
                        }
                        c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveQueueNotification", QueryConstants.LIKE);
                        c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "QueueCancelLeave", QueryConstants.LIKE);  // No I18N
                        Row queueLeaveCancelRow = DO.getRow("GlobalConfig", c.and(c1));
                        if (queueLeaveCancelRow != null) {
                            String emailGroupOnLeaveCan = (String) queueLeaveCancelRow.get("PARAMVALUE");
                            if (emailGroupOnLeaveCan.equalsIgnoreCase("on")) {
                                dcf.setLeaveCancelGroupNotify("on");
                            } else {
                                dcf.setLeaveCancelGroupNotify(null);
                            }
                        }
                    } else {
                        dcf.setLeaveApplyGroupNotify(null);
                        dcf.setLeaveCancelGroupNotify(null);
                    }
                    //getting leave notification list
                    checkLeaveList(dcf);

                    Double taxRate = null;
                    boolean taxShipping = false;
                    String shipAddress = null;
                    String billAddress = null;
                    String currency = (String) row.get("CURRENCY");
                    // SHOWWSOFREQINSS is shown through property12.
                    boolean showWS = (Boolean) row.get("SHOWWSOFREQINSS");
                    // This is the same escalation key whose EscalateToN users the notification
                    // save replaces.
                    Long escToID = (Long) row.get("ESCALATETOID");
                    //obtaining the users to be notified
                    Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
                    logger.log(Level.FINE, " getNotifyUsers " + hash);
                    String escUser = null;
                    String userNameStr = null;
                    if (hash.size() > 0) {
                        escUser = strUtil.makeString(hash);
                        logger.log(Level.FINE, " escUser " + escUser);

                        // FIRST_NAME values are looked up in AaaUser by USER_ID for each ID in
                        // hash.
                        Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
                        // Names are joined with a quoted separator, unlike the plain ", " used by
                        // the system error and leave lists.
                        userNameStr = strUtil.makeSeparatedString(userName, "\", \""); //no I18N
                    }
                    // With no users, both fields are set to null, clearing any earlier selection
                    // on the form.
                    dcf.setSelected(escUser);
                    dcf.setNotifyList(userNameStr);
                    // The six ID columns may be null. Each is copied only when it is set, so a
                    // null column leaves the form's current value unchanged.
                    if (reqStatus != null) {
                        dcf.setProperty1(reqStatus.toString());
                    }
                    if (reqPriority != null) {
                        dcf.setProperty2(reqPriority.toString());
                    }
                    if (reqCategory != null) {
                        dcf.setProperty3(reqCategory.toString());
                    }
                    if (reqLevel != null) {
                        dcf.setProperty4(reqLevel.toString());
                    }
                    if (reqMode != null) {
                        dcf.setProperty5(reqMode.toString());
                    }
                    if (reqGroup != null) {
                        dcf.setGroupProperty(reqGroup.toString());
                    }

                    if (taxRate != null) {
                        dcf.setProperty6(taxRate.toString());
                    }
                    if (taxShipping) {
                        dcf.setProperty7("on");
                    } else {
                        dcf.setProperty7(null);
                    }
                    dcf.setProperty8(shipAddress);
                    dcf.setProperty9(billAddress);
                    // Terms and signing authority are copied only when present, so a null column
                    // keeps the form's value.
                    if (pcvDO.containsTable("PurchaseConfigValue")) {
                        Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue");
                        String terms = (String) pcvRow.get("TERMS");
                        if (terms != null) {
                            dcf.setTerms(terms);
                        }
                        String property10 = (String) pcvRow.get("SIGNAUTHORITY");
                        if (property10 != null) {
                            dcf.setSigningAuthority(property10);
                        }
                    }
                    // Each flag maps true to "on" and false to null, the same values a ticked and
                    // an unticked checkbox send on submit, so a save without changes stores the
                    // same flags.
                    if (notifyReqEmail) {
                        dcf.setProperty15("on");
                    } else {
                        dcf.setProperty15(null);
                    }
                    if (notifyTechEmail) {
                        dcf.setProperty16("on");
                    } else {
                        dcf.setProperty16(null);
                    }
                    if (notifyTechSMS) {
                        dcf.setProperty19("on");
                    } else {
                        dcf.setProperty19(null);
                    }
                    if (notifyReqCreateEmail) {
                        dcf.setProperty20("on");
                    } else {
                        dcf.setProperty20(null);
                    }
                    if (emailTechNewReq) {
                        dcf.setEmailTechNewReq("on");
                    } else {
                        dcf.setEmailTechNewReq(null);
                    }
                    if (smsTechNewReq) {
                        dcf.setSmsTechNewReq("on");
                    } else {
                        dcf.setSmsTechNewReq(null);
                    }

                    // property12 is read here but not written by any save section in this action.
                    if (showWS) {
                        dcf.setProperty12("on");
                    } else {
                        dcf.setProperty12(null);
                    }

                    if (emailReqOnUpdate) {
                        dcf.setEmailReqOnUpdate("on");
                    } else {
                        dcf.setEmailReqOnUpdate(null);
                    }
                }

                // Under MSP the selected columns and the BusinessRule_ exclusion match the save
                // query. This load query applies no module filter.
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
                if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
                    sql.addSelectColumn(Column.getColumn("NotificationContent", "*")); // No I18N
                } else {
                    sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID")); // No I18N
                    sql.addSelectColumn(Column.getColumn("NotificationContent", "ESCALATETOID")); // No I18N
                    sql.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE")); // No I18N
                    sql.addSelectColumn(Column.getColumn("NotificationContent", "ISENABLED")); // No I18N
                    Criteria businessRule_exclude_criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "BusinessRule_*", QueryConstants.NOT_LIKE, false);  // No I18N
                    sql.setCriteria(businessRule_exclude_criteria);
                }
                // Every row the query returns is mapped below, so the page can show types that the
                // save only writes for the Request and General modules.
                DataObject daob = DataAccessUtil.getInstance().get(sql);
                Iterator nots = daob.getRows("NotificationContent");
                while (nots.hasNext()) {
                    Row currRow = (Row) nots.next();
                    String notName = (String) currRow.get("NOTIFICATIONTYPE");
                    // Maps each stored notification type to its form property or request attribute
                    // name. It has to stay in step with handleNotificationRow, which reads the
                    // same names back as request parameters on save.
                    if (notName.equals("RequestResolved_E-Mail")) {
                        notName = "emailRequesterOnResolved";
                    } else if (notName.equals("RequestReOpened_E-Mail")) {
                        notName = "emailTechOnReqReopen";
                    } else if (notName.equals("RequestCloseTechNotify_E-Mail")) {
                        notName = "emailTechOnReqClose";
                    } else if (notName.equals("EmailCCUsers_NewRequest_E-Mail")) {
                        notName = "emailCCUserRecReceived";
                    } else if (notName.equals("EmailCCUsers_ReqResolved_E-Mail")) {
                        notName = "emailCCUserRecResolved";
                    } else if (notName.equals("EmailCCUsers_ReqClosed_E-Mail")) {
                        notName = "emailCCUserRecClosed";
                    } else if (notName.equals("Auto_IM_RequestWaiting_Editor")) {
                        notName = "waitingEditor";
                    } else if (notName.equals("RequestAssignReqrNotify_E-Mail")) {
                        notName = "emailReqOnAssignTech";
                    } else if (notName.equals("Auto_IM_RequestWaiting_Requester")) {
                        notName = "waitingRequester";
                    } else if (notName.equals("Auto_IM_RequestUpdated_Requester")) {
                        notName = "updatedRequester";
                    } else if (notName.equals("Auto_IM_RequestUpdated_Technician")) {
                        notName = "updatedTechnician";
                    } else if (notName.equals("Auto_IM_RequestWaiting_Requester_EditorModified")) {
                        notName = "modifiedRequester";
                    } else if (notName.equals("Auto_IM_RequestWaiting_EditorCancelled")) {
                        notName = "cancelledEditor";
                    } else if (notName.equals("Auto_IM_RequestWaiting_EditorModified")) {
                        notName = "modifiedEditor";
                    } else if (notName.equals("Notify_Req_On_Tech_Thread_E-Mail")) {
                        notName = "notifyReqOnTechMail";
                    } else if (notName.equals("Task_Assign")) {
                        notName = "taskAssign";
                    } else if (notName.equals("Task_Close")) {
                        notName = "taskClose";
                    } else if (notName.equals("TaskCloseDepNotify_E-Mail")) {
                        notName = "emaildeptaskclose";
                    } else if (notName.equals("DCTaskUpdate")) {
                        notName = "updateDCTask";
                    } else if (notName.equals("EmailCCUsers_ReqReply_E-Mail")) {
                        notName = "emailCCReqReply";
                    } else if (notName.equals("Share_Tech_E-Mail")) {
                        notName = "emailShareTech";
                    } else if (notName.equals("Share_User_E-Mail")) {
                        notName = "emailShareUser";
                    }
                    // Only enabled rows change the page. A disabled row leaves its form property
                    // or request attribute as it was.
                    Boolean isChecked = ((Boolean) currRow.get("ISENABLED")).booleanValue();
                    if (isChecked) {
                        logger.log(Level.INFO, "NotificationContent >> notification-name:" + notName + "  enabled:" + isChecked);
                        // Names with a String setter on the form are set through reflection; every
                        // other enabled type only becomes a "checked" request attribute. Example:
                        // "emailShareTech" is capitalised to "setEmailShareTech" and called with
                        // "on".
                        if (notName.equals("emailRequesterOnResolved") || notName.equals("emailTechOnReqReopen") || notName.equals("taskAssign") || notName.equals("taskClose") || notName.equals("emailTechOnReqClose") || notName.equals("emaildeptaskclose") || notName.equals("updateDCTask") || notName.equals("emailCCUserRecReceived") || notName.equals("emailCCUserRecResolved") || notName.equals("emailCCUserRecClosed") || notName.equals("waitingRequester") || notName.equals("waitingEditor") || notName.equals("emailReqOnAssignTech") || notName.equals("updatedRequester") || notName.equals("updatedTechnician") || notName.equals("cancelledEditor") || notName.equals("modifiedEditor") || notName.equals("modifiedRequester") || notName.equals("notifyReqOnTechMail") || notName.equals("emailCCReqReply") || notName.equals("emailShareTech") || notName.equals("emailShareUser")) {
                            String methodName = "set" + notName.substring(0, 1).toUpperCase() + notName.substring(1, notName.length());
                            try {
                                // The setter must take a single String. A missing or failing
                                // setter is only logged, so one bad name does not stop the
                                // remaining rows.
                                Method mthd = dcf.getClass().getMethod(methodName, new String().getClass());
                                // The argument "on" is what a ticked checkbox sends, so on the
                                // next submit the save path reads the box as ticked.
                                mthd.invoke(dcf, "on");
                            } catch (NoSuchMethodException nsme) {
                                logger.log(Level.SEVERE, "no such method " + methodName + " found ", nsme);
                            } catch (Exception invExp) {
                                logger.log(Level.SEVERE, "Excepting invoking the method " + methodName + "\n", invExp);
                            }
                        } else {
                            // Types outside the setter list, including any unmapped raw
                            // NOTIFICATIONTYPE, become request attributes named after the type.
                            request.setAttribute(notName, "checked");
                        }

                        // The close-notification user list is loaded from this row's own
                        // ESCALATETOID, not from the DefaultConfigValue escalation list.
                        if (notName.equals("emailTechOnReqClose")) {
                            Long escToID = (Long) currRow.get("ESCALATETOID");
                            if (escToID != null) {
                                //obtaining the users to be notified
                                Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
                                logger.log(Level.FINE, " getNotifyUsers " + hash);
                                String escUser = null;
                                String userNameStr = null;
                                if (hash.size() > 0) {
                                    escUser = strUtil.makeString(hash);
                                    logger.log(Level.FINE, " escUser " + escUser);

                                    Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
                                    userNameStr = strUtil.makeSeparatedString(userName, "\", \""); //no I18N
                                }
                                // Unlike the default escalation list above, these two fields are
                                // set only when the row has a key, and are then null when that key
                                // has no users.
                                dcf.setSelectedCloseNotify(escUser);
                                dcf.setRequestCloseNotifyList(userNameStr);
                            }
                        }
                    }
                }
                // Get the purchase notification task status
                DataObject doObject = this.getScheduleTask("PurchaseNotificationTemplate");
                if (!doObject.isEmpty() && doObject.containsTable("Task_Input")) {
                    // 3 shows the box ticked and 4 shows it unticked. Any other value leaves the
                    // form's current value as it is.
                    Integer operStatus = (Integer) doObject.getFirstValue("Task_Input", "ADMIN_STATUS");
                    // Example: ADMIN_STATUS 3 shows property22 ticked, matching the value the save
                    // path writes for a ticked box.
                    if (operStatus.intValue() == 3) {
                        dcf.setProperty22("on");
                    } else if(operStatus.intValue() == 4) {
                        dcf.setProperty22(null);
                    }
                }

                // Checking if AgingEnabled is enabled
                Boolean agingEnabled = WorkOrderUtil.getInstance().isAgingEnabled();
                // The aging flag is read on every load. Turning off the resolved-request email on
                // save can disable aging through handleNotificationRow.
                request.setAttribute("AgingEnabled", agingEnabled);

            } catch (DataAccessException dae) {
                logger.log(Level.SEVERE, "Exception occurred.", dae);
                Hashtable ht = new Hashtable();
                // The load failure uses the fetch message for every error code, since no
                // code-specific key is put in the table.
                ht.put("Default_Message", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"));
                handleException(dae.getErrorCode(), request, ht);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to get values from Default Configuration table", e);
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.fetch.failure.defaulterror"), true);
            }
        }
        // A new forward is built from the configured path rather than changing the configured one.
        // defModule is stripped of directory traversal characters and URL-encoded before going
        // into the task query parameter.
        ActionForward af = mapping.findForward("defConfigPage");
        String str = af.getPath();
        // Example: defModule "surveyconfig" gives the configured path followed by
        // "?task=surveyconfig".
        str = str + "?task=" + XSSEncoder.getInstance().encodeURL(SecurityUtil.getInstance().removeDirectoryTraversalChars(defModule));
        logger.log(Level.FINE, " str : {0}", str);

        return new ActionForward(str);
    }

    /**
     * Method accepts the DefaultConfigForm object and HttpServletRequest
     * and sets the values for the drop down lists.
     */
    private void setConfigurationValues(DefaultConfigForm f, HttpServletRequest request)
            throws Exception {
        // status definition
        HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition(), request, "statusArrayList");
        // priority definition
        HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(), request, "priorityArrayList");
        // category definition
        HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(), request, "categoryArrayList");
        // level definition
        HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(), request, "levelArrayList");
        // mode definition
        HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(), request, "modeArrayList");
        // group definition
        HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().groupDefinition(), request, "groupArrayList");
        // urgency definition
        HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(), request, "urgencyArrayList");
        // impact definition
        HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(), request, "impactArrayList");
        // request type definition
        HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(), request, "requestTypeArrayList");
        // creating list of values for the unread selection
        Vector unReadHash = new Vector();
        // The unread choices are fixed values, shown in this order.
        unReadHash.add("NONE");
        unReadHash.add("ANALYST");
        unReadHash.add("TECHNICIAN");
        // unReadArrayList is built from these three fixed strings, not from a table like the other
        // lists.
        HdServiceDeskUtil.getAsArrayList(unReadHash, request, "unReadArrayList");
    }
    
    /**
     * Joins TaskEngine_Task to Task_Input on TASK_ID for the named task and returns columns from
     * both tables. Callers check isEmpty and containsTable("Task_Input") before reading
     * ADMIN_STATUS.
     */
    protected DataObject getScheduleTask(String taskName) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
        // Selecting both tables' columns makes the joined Task_Input row part of the returned
        // DataObject, which is where the callers read ADMIN_STATUS.
        sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
        sq.addSelectColumn(Column.getColumn("Task_Input", "*")); // No I18N
        // Matches the task name exactly; both callers pass "PurchaseNotificationTemplate".
        Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);        
        sq.setCriteria(c);
        String[] column1 = {"TASK_ID"};
        String[] column2 = {"TASK_ID"};
        // With an inner join, a task that has no Task_Input row returns nothing, so isEmpty is
        // true both when the task is missing and when its input is missing.
        Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, Join.INNER_JOIN); // No I18N
        sq.addJoin(j1);
        DataObject doObject = DataAccessUtil.getInstance().get(sq);
        return doObject;
    }

    /**
     * Adds a failure message for the given database error code.
     */
    private void handleException(int errorCode, HttpServletRequest request, Hashtable ht) {

        try {
            HdServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
        } catch (Exception innerE) {
            logger.log(Level.SEVERE, "Exception while handling exception.", innerE);
            // If the shared handler itself throws, the bundle's default failure text is tried
            // next. If that also fails, a fixed English text is used, so the page still gets a
            // failure message.
            try {
                //try to update the page with message
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.defaultconfiguration.failure.defaulterror"), true);
            } catch (Exception e) {
                HdServiceDeskUtil.addFailureMessage(request, "Database exception setting default configuration.", true);
                e.printStackTrace();
            }
        }
    }

    //Populates the system error notification list
    private void populateErrorNotifyList(DefaultConfigForm setting) {
        // The flag is stored as "on" or "off", and "off" is used whenever the box is not ticked.
        String toNotify = setting.getEmailSystemError();
        String notificationList = setting.getErrorNotifyList();    //This property variable is for display purpose..
        // select menu values (list values)
        String selectedError = setting.getSelectedError();
        logger.log(Level.INFO, "tontify : {0} :: notificationList : {1} :: selected : {2}", new Object[]{toNotify, notificationList, selectedError});
        try {
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", QueryConstants.EQUAL); // No i18n
            // All SystemErrorNotification rows come back in one fetch, and an empty result marks
            // the first save.
            DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            logger.log(Level.INFO, "globalconfDO {0}", globalconfDO);
            if (toNotify != null && toNotify.equals("on")) {
                notifBuf.append("Email on application error: \"true\"");
            } else {
                // Forcing "off" here means this method stores only "on" or "off", never null.
                toNotify = "off";
                notifBuf.append("Email on application error: \"false\"");
            }
            // First save: a new EscalateToMediator row is created, and its ESCALATETOID is set on
            // the GlobalConfig parameter and on each user row before anything is stored. The
            // single add then writes the mediator, both GlobalConfig rows and the users together.
            if (globalconfDO.isEmpty()) {
                logger.log(Level.INFO, "Inside empty globalconfDO");
                Row escmedrow = new Row("EscalateToMediator");
                globalconfDO.addRow(escmedrow);

                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", "SystemErrorNotification");
                nameRow.set("PARAMETER", "ESCALATETOID");
                nameRow.set("PARAMVALUE", escmedrow.get("ESCALATETOID"));
                globalconfDO.addRow(nameRow);

                Row eserow = new Row("GlobalConfig");
                eserow.set("CATEGORY", "SystemErrorNotification");
                eserow.set("PARAMETER", "EmailSystemError");
                eserow.set("PARAMVALUE", toNotify);
                globalconfDO.addRow(eserow);

                Vector notifyList = new Vector();    //list of notify users
                if (selectedError != null && !selectedError.equals("")) {
                    // Example: selectedError "3,8" adds two EscalateToN rows with USERID 3 and 8
                    // under the new mediator's key.
                    notifyList = StringUtil.getInstance().makeVector(selectedError, ",");
                    logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
                    if (notifyList.size() > 0) {
                        for (int j = 0; j < notifyList.size(); j++) {
                            logger.log(Level.INFO, " USER_ID " + (String) notifyList.get(j));
                            Row escalateToNRow = new Row("EscalateToN");  // No I18N
                            escalateToNRow.set("ESCALATETOID", escmedrow.get("ESCALATETOID")); // No I18N
                            escalateToNRow.set("USERID", new Long((String) notifyList.get(j))); // No I18N
                            globalconfDO.addRow(escalateToNRow);
                        }
                    }
                }
                DataObject addDO = ResourcesUtil.getInstance().add(globalconfDO);
                logger.log(Level.INFO, "addDO {0}", addDO);
            } else {
                logger.log(Level.INFO, "globalconfDO not empty");
                // Later saves expect both the EmailSystemError row and the ESCALATETOID row to
                // exist already. The stored key is a string and is parsed with new Long before the
                // users under it are replaced.
                Criteria cr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", QueryConstants.EQUAL); // No i18n
                Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EmailSystemError", QueryConstants.EQUAL);

                cr1 = cr1.and(cr2);
                // getRow searches the rows already fetched into globalconfDO, so no further query
                // is made.
                Row resultRow = globalconfDO.getRow("GlobalConfig", cr1);
                logger.log(Level.INFO, "resultRow is {0}", resultRow);
                resultRow.set("PARAMVALUE", toNotify);
                // update resultRow
                globalconfDO.updateRow(resultRow);

                // criteria still holds the category condition, and adding PARAMETER = ESCALATETOID
                // narrows it to the key row.
                criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", QueryConstants.EQUAL);
                Row gcrow = globalconfDO.getRow("GlobalConfig", criteria);
                logger.log(Level.INFO, "GCrow is {0}", gcrow);

                Vector notifyList = new Vector();    //list of notify users
                if (selectedError != null && !selectedError.equals("")) {
                    notifyList = StringUtil.getInstance().makeVector(selectedError, ",");
                    logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
                    if (notifyList.size() > 0) {
                        for (int j = 0; j < notifyList.size(); j++) {
                            logger.log(Level.INFO, " USER_ID " + (String) notifyList.get(j));
                            Row escalateToNRow = new Row("EscalateToN");  // No I18N
                            // Example: a stored PARAMVALUE "15" with selection "3,8" adds the rows
                            // (15, 3) and (15, 8).
                            escalateToNRow.set("ESCALATETOID", new Long((String) gcrow.get("PARAMVALUE"))); // No I18N
                            escalateToNRow.set("USERID", new Long((String) notifyList.get(j))); // No I18N
                            globalconfDO.addRow(escalateToNRow);
                        }
                    }
                }
                // Users under the stored key are deleted once the selection is read, so the
                // submitted selection replaces the old one, and an empty selection clears it.
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long((String) gcrow.get("PARAMVALUE")), QueryConstants.EQUAL));
                // The update runs after the delete, so the new user rows held in memory are
                // written after the old ones are removed and are not deleted with them.
                DataObject updateDO = ResourcesUtil.getInstance().update(globalconfDO);
                logger.log(Level.INFO, "updateDO {0}", updateDO);
            }

        } catch (Exception ssen) {
            logger.log(Level.INFO, "Exception while setting system error notification {0}", ssen);
            // The original exception is kept as the cause, so the log from execute's catch shows
            // it.
            throw new RuntimeException(ssen);
        }

    }

    /**
     * Sets the system error notification and the Admins to be notified.
     *
     */
    public void checkSystemErrorNotification(DefaultConfigForm setting) {

        try {
            logger.log(Level.INFO, "checkSystemErrorNotification called");
            Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", QueryConstants.EQUAL); // No i18n
            DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig", cr);
            logger.log(Level.INFO, "globalconfDO is {0}", globalconfDO);
            // An empty result means the feature has never been saved, so all three form fields are
            // cleared.
            if (globalconfDO.isEmpty()) {
                setting.setEmailSystemError(null);
                setting.setSelectedError(null);
                setting.setErrorNotifyList(null);
            } else {
                cr = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"), "EmailSystemError", QueryConstants.EQUAL);
                // Adding PARAMETER to cr narrows the match to the EmailSystemError row.
                Row result = globalconfDO.getRow("GlobalConfig", cr);
                logger.log(Level.INFO, "result row is {0} ", result);
                if (result != null) {
                    String notify = (String) result.get("PARAMVALUE");
                    // The stored text is copied as is, so the form holds "on" or "off" rather than
                    // "on" or null.
                    setting.setEmailSystemError(notify);
                } else {
                    setting.setEmailSystemError(null);
                }
                //getting the notify users list
                Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", QueryConstants.EQUAL); // No i18n
                cr2 = cr2.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", QueryConstants.EQUAL);

                // If this row is missing, result is null and the next line throws. The catch below
                // only logs it, leaving selectedError and errorNotifyList as they were.
                result = globalconfDO.getRow("GlobalConfig", cr2);
                // The ESCALATETOID parameter is stored as a string and must parse as a long.
                Long escToID = new Long((String) result.get("PARAMVALUE"));
                Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
                logger.log(Level.INFO, " getNotifyUsers " + hash);
                String escUser = null;
                String userNameStr = null;
                if (hash.size() > 0) {
                    escUser = StringUtil.getInstance().makeString(hash);
                    logger.log(Level.INFO, " escUser " + escUser);

                    Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
                    // This display list is joined with a plain ", ", unlike the escalation list in
                    // execute, which uses a quoted separator.
                    userNameStr = StringUtil.getInstance().makeSeparatedString(userName, ", "); //no I18N
                }
                // With no users, both fields are set to null.
                setting.setSelectedError(escUser);
                setting.setErrorNotifyList(userNameStr);

            }
        } catch (Exception csen) {
            // Exceptions are logged and not rethrown, so the load path in execute continues.
            logger.log(Level.INFO, "Exception while checking System Error Notification {0}", csen);
        }
    }


    //Populates the leave notification list
    private void populateLeaveList(DefaultConfigForm setting) {
        // Tech-list leave flags, stored as "on"/"off" under the LeaveListNotification category,
        // apart from the group flags that execute stores under LeaveQueueNotification.
        String toNotifyC = setting.getLeaveCancelAdminNotify();
        String toNotifyA = setting.getLeaveApplyAdminNotify();
        String notificationList = setting.getLeaveList();    //This property variable is for display purpose..
        // select menu values (list values)
        String selectedLeave = setting.getSelectedLeave();
        logger.log(Level.INFO, "tonotify : {0} :: notificationList : {1} :: selected : {2}", new Object[]{toNotifyA, toNotifyC, notificationList, selectedLeave});
        try {
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", QueryConstants.EQUAL); // No i18n
            // All LeaveListNotification rows come back in one fetch; an empty result marks the
            // first save.
            DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig", criteria);
            logger.log(Level.FINE, "globalconfDO {0}", globalconfDO);
            if (toNotifyC != null && toNotifyC.equals("on")) {
                notifBuf.append("\nEmail on Canceling leave for tech list: \"true\"");
            } else {
                toNotifyC = "off";
                notifBuf.append("\nEmail on Canceling leave for tech list: \"false\"");
            }
            if (toNotifyA != null && toNotifyA.equals("on")) {
                notifBuf.append("\nEmail on Adding leave for tech list: \"true\"");
            } else {
                toNotifyA = "off";
                notifBuf.append("\nEmail on Adding leave for tech list: \"false\"");
            }
            // First save creates the mediator, the ESCALATETOID parameter, both flag rows and the
            // users in one add, the same way as populateErrorNotifyList.
            if (globalconfDO.isEmpty()) {
                logger.log(Level.INFO, "Inside empty globalconfDO");
                Row escmedrow = new Row("EscalateToMediator");
                globalconfDO.addRow(escmedrow);

                Row nameRow = new Row("GlobalConfig");
                nameRow.set("CATEGORY", "LeaveListNotification");
                nameRow.set("PARAMETER", "ESCALATETOID");
                nameRow.set("PARAMVALUE", escmedrow.get("ESCALATETOID"));
                globalconfDO.addRow(nameRow);

                Row elcrow = new Row("GlobalConfig");
                elcrow.set("CATEGORY", "LeaveListNotification");
                elcrow.set("PARAMETER", "CancelLeave");
                elcrow.set("PARAMVALUE", toNotifyC);
                globalconfDO.addRow(elcrow);

                Row elarow = new Row("GlobalConfig");
                elarow.set("CATEGORY", "LeaveListNotification");
                elarow.set("PARAMETER", "ApplyLeave");
                elarow.set("PARAMVALUE", toNotifyA);
                globalconfDO.addRow(elarow);

                Vector notifyList = new Vector();    //list of notify users
                if (selectedLeave != null && !selectedLeave.equals("")) {
                    notifyList = StringUtil.getInstance().makeVector(selectedLeave, ",");
                    logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
                    if (notifyList.size() > 0) {
                        for (int j = 0; j < notifyList.size(); j++) {
                            logger.log(Level.INFO, " USER_ID " + (String) notifyList.get(j));
                            Row escalateToNRow = new Row("EscalateToN");  // No I18N
                            escalateToNRow.set("ESCALATETOID", escmedrow.get("ESCALATETOID")); // No I18N
                            // Example: selectedLeave "4,7" adds two EscalateToN rows with USERID 4
                            // and 7 under the new mediator's key.
                            escalateToNRow.set("USERID", new Long((String) notifyList.get(j))); // No I18N
                            globalconfDO.addRow(escalateToNRow);
                        }
                    }
                }
                DataObject addDO = ResourcesUtil.getInstance().add(globalconfDO);
                logger.log(Level.INFO, "addDO {0}", addDO);
            } else {
                // Later saves expect the CancelLeave, ApplyLeave and ESCALATETOID rows to exist.
                // Users under the stored key are deleted and then re-added from the selection.
                logger.log(Level.INFO, "globalconfDO not empty");
                // Getting Cancel Leave
                Criteria cr1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", QueryConstants.EQUAL); // No i18n
                Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CancelLeave", QueryConstants.EQUAL);

                // cr1 keeps only the category condition so it can be combined again for ApplyLeave
                // below.
                cr2 = cr1.and(cr2);
                Row resultRowC = globalconfDO.getRow("GlobalConfig", cr2);
                logger.log(Level.INFO, "resultRow is {0}", resultRowC);
                resultRowC.set("PARAMVALUE", toNotifyC);
                // update resultRow
                globalconfDO.updateRow(resultRowC);

                // Getting Apply Leave
                cr2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ApplyLeave", QueryConstants.EQUAL);
                cr2 = cr1.and(cr2);
                Row resultRowA = globalconfDO.getRow("GlobalConfig", cr2);
                logger.log(Level.INFO, "resultRow is {0}", resultRowA);
                resultRowA.set("PARAMVALUE", toNotifyA);
                // update resultRow
                globalconfDO.updateRow(resultRowA);

                // criteria still holds the category condition, so adding the PARAMETER test picks
                // out the key row.
                criteria = criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", QueryConstants.EQUAL);
                Row gcrow = globalconfDO.getRow("GlobalConfig", criteria);
                logger.log(Level.INFO, "GCrow is {0}", gcrow);

                Vector notifyList = new Vector();    //list of notify users
                if (selectedLeave != null && !selectedLeave.equals("")) {
                    notifyList = StringUtil.getInstance().makeVector(selectedLeave, ",");
                    logger.log(Level.INFO, "Notify list size {0}", notifyList.size());
                    if (notifyList.size() > 0) {
                        for (int j = 0; j < notifyList.size(); j++) {
                            logger.log(Level.INFO, " USER_ID " + (String) notifyList.get(j));
                            Row escalateToNRow = new Row("EscalateToN");  // No I18N
                            // The stored key is text and is parsed once for each user row; for
                            // example "22" with selection "4" adds (22, 4).
                            escalateToNRow.set("ESCALATETOID", new Long((String) gcrow.get("PARAMVALUE"))); // No I18N
                            escalateToNRow.set("USERID", new Long((String) notifyList.get(j))); // No I18N
                            globalconfDO.addRow(escalateToNRow);
                        }
                    }
                }
                // The delete runs after the new rows are built in memory but before the update
                // writes them, so only the old users under the key are removed.
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), new Long((String) gcrow.get("PARAMVALUE")), QueryConstants.EQUAL));
                DataObject updateDO = ResourcesUtil.getInstance().update(globalconfDO);
                logger.log(Level.FINE, "updateDO {0}", updateDO);
            }

        } catch (Exception ssen) {
            logger.log(Level.INFO, "Exception while setting Leave Cancel notification {0}", ssen);
            // The original exception is kept as the cause, and execute's generic catch reports the
            // default failure message.
            throw new RuntimeException(ssen);
        }

    }

    // checking the values for Cancel and Apply Leave and getting users to be notified      
    public void checkLeaveList(DefaultConfigForm setting) throws Exception {

        try {
            // Unlike checkSystemErrorNotification, this reads the global config cache rather than
            // querying the database.
            DataObject globalconfDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            logger.log(Level.INFO, "checkLeaveList called");
            logger.log(Level.INFO, "globalconfDO is {0}", globalconfDO);
            // An empty cache clears all four leave fields on the form.
            if (globalconfDO.isEmpty()) {
                setting.setLeaveCancelAdminNotify(null);
                setting.setLeaveApplyAdminNotify(null);
                setting.setSelectedLeave(null);
                setting.setLeaveList(null);

            } else {
                // getting Cancel notifys
                Criteria crc = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", QueryConstants.EQUAL); // No i18n
                crc = crc.and(Column.getColumn("GlobalConfig", "PARAMETER"), "CancelLeave", QueryConstants.EQUAL);
                Row result = globalconfDO.getRow("GlobalConfig", crc);
                logger.log(Level.INFO, "result row is {0} ", result);
                if (result != null) {
                    String notify = (String) result.get("PARAMVALUE");
                    // The stored "on"/"off" text is copied as is, like the system error flag.
                    setting.setLeaveCancelAdminNotify(notify);
                } else {
                    setting.setLeaveCancelAdminNotify(null);
                }

                //getting the Apply Notifys
                Criteria cra = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", QueryConstants.EQUAL); // No i18n
                cra = cra.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ApplyLeave", QueryConstants.EQUAL);
                Row result1 = globalconfDO.getRow("GlobalConfig", cra);
                logger.log(Level.INFO, "result row is {0} ", result1);
                if (result1 != null) {
                    String notify = (String) result1.get("PARAMVALUE");
                    setting.setLeaveApplyAdminNotify(notify);
                } else {
                    setting.setLeaveApplyAdminNotify(null);
                }

                //getting the notify users list
                Criteria cr2 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LeaveListNotification", QueryConstants.EQUAL); // No i18n
                cr2 = cr2.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", QueryConstants.EQUAL);

                result = globalconfDO.getRow("GlobalConfig", cr2);
                String escUser = null;
                String userNameStr = null;
                // Without an ESCALATETOID row, both the user IDs and the names are set to null.
                if (result != null) {
                    // Example: PARAMVALUE "22" is parsed to 22, and the users under that key are
                    // loaded.
                    Long escToID = new Long((String) result.get("PARAMVALUE"));
                    Vector hash = HdServiceDeskUtil.getInstance().getNotifyUsers(escToID);
                    logger.log(Level.INFO, " getNotifyUsers " + hash);
                    if (hash.size() > 0) {
                        escUser = StringUtil.getInstance().makeString(hash);
                        logger.log(Level.INFO, " escUser " + escUser);
                        Vector userName = DBUtilities.getInstance().getResultVector("AaaUser", null, "USER_ID", "FIRST_NAME", hash);
                        // This display list uses a plain ", " separator, like the system error
                        // list.
                        userNameStr = StringUtil.getInstance().makeSeparatedString(userName, ", "); //no I18N
                    }

                }
                // These two are set on every non-empty cache, so a missing key row or a key with
                // no users clears them.
                setting.setSelectedLeave(escUser);
                setting.setLeaveList(userNameStr);
            }
        } catch (Exception csen) {
            // Logged only, so execute's load continues.
            logger.log(Level.INFO, "Exception while checking Leave Cancel Notification {0}", csen);
        }
    }

    //This method handles the notification
    protected Row handleNotificationRow(Row currRow, HttpServletRequest request) throws Exception {
        // The mapped names double as request parameter names and must match the mapping used when
        // the page is loaded; otherwise a saved box would read back as unchecked. Types not listed
        // keep their raw NOTIFICATIONTYPE as the parameter name.
        String notName = (String) currRow.get("NOTIFICATIONTYPE");
        if (notName.equals("RequestResolved_E-Mail")) {
            notName = "emailRequesterOnResolved";
        } else if (notName.equals("RequestReOpened_E-Mail")) {
            notName = "emailTechOnReqReopen";
        } else if (notName.equals("RequestCloseTechNotify_E-Mail")) {
            notName = "emailTechOnReqClose";
        } else if (notName.equals("EmailCCUsers_NewRequest_E-Mail")) {
            notName = "emailCCUserRecReceived";
        } else if (notName.equals("EmailCCUsers_ReqResolved_E-Mail")) {
            notName = "emailCCUserRecResolved";
        } else if (notName.equals("EmailCCUsers_ReqClosed_E-Mail")) {
            notName = "emailCCUserRecClosed";
        } else if (notName.equals("Auto_IM_RequestWaiting_Editor")) {
            notName = "waitingEditor";
        } else if (notName.equals("RequestAssignReqrNotify_E-Mail")) {
            notName = "emailReqOnAssignTech";
        } else if (notName.equals("Auto_IM_RequestWaiting_Requester")) {
            notName = "waitingRequester";
        } else if (notName.equals("Auto_IM_RequestUpdated_Requester")) {
            notName = "updatedRequester";
        } else if (notName.equals("Auto_IM_RequestUpdated_Technician")) {
            notName = "updatedTechnician";
        } else if (notName.equals("Auto_IM_RequestWaiting_EditorCancelled")) {
            notName = "cancelledEditor";
        } else if (notName.equals("Auto_IM_RequestWaiting_EditorModified")) {
            notName = "modifiedEditor";
        } else if (notName.equals("Notify_Req_On_Tech_Thread_E-Mail")) {
            notName = "notifyReqOnTechMail";
        } else if (notName.equals("Auto_IM_RequestWaiting_Requester_EditorModified")) {
            notName = "modifiedRequester";
        } else if (notName.equals("Task_Assign")) {
            notName = "taskAssign";
        } else if (notName.equals("Task_Close")) {
            notName = "taskClose";
        } else if (notName.equals("TaskCloseDepNotify_E-Mail")) {
            notName = "emaildeptaskclose";
        } else if (notName.equals("DCTaskUpdate")) {
            notName = "updateDCTask";
        } else if (notName.equals("Auto_IM_RequestUpdated_Technician")) {
            notName = "updatedTechnician";
        } else if (notName.equals("EmailCCUsers_ReqReply_E-Mail")) {
            notName = "emailCCReqReply";
        } else if (notName.equals("Share_Tech_E-Mail")) {
            notName = "emailShareTech";
        } else if (notName.equals("Share_User_E-Mail")) {
            notName = "emailShareUser";
        }
        // Example: for a RequestResolved_E-Mail row, the parameter read is
        // emailRequesterOnResolved.
        String isChecked = request.getParameter(notName);
        logger.log(Level.FINE, "Notificationcontent::: notification-type >> " + notName + " checked=" + isChecked);
        // Any value counts as checked, because a checkbox is sent only when ticked. The "checked"
        // attribute lets the page re-render the saved state without reloading.
        if (isChecked != null) {
            currRow.set("ISENABLED", Boolean.TRUE);
            request.setAttribute(notName, "checked");
            // The audit text uses the mapped name, so an unmapped type appears under its raw
            // NOTIFICATIONTYPE, and only enabled rows add an entry.
            notifBuf.append("\n" + notName + ": \"true\"");
            // Only this notification carries its own user list, and only when the form sends
            // selectedCloseNotify; without that parameter the row keeps its current ESCALATETOID.
            // Steps run in order: add a fresh mediator row so its key exists, add the users under
            // that key, point this row at it, then delete the old mediator. The row therefore
            // never refers to a mediator that has already been removed.
            if (notName.equals("emailTechOnReqClose") && (request.getParameter("selectedCloseNotify") != null)) {
                DataObject dataObject = new WritableDataObject();
                Row escRow = new Row("EscalateToMediator");
                dataObject.addRow(escRow);
                // The add returns the stored mediator, and its ESCALATETOID is read below as the
                // new key.
                dataObject = ResourcesUtil.getInstance().add(dataObject);
                String userIds = request.getParameter("selectedCloseNotify");
                // The parameter is a comma-separated list of user IDs such as "5,9", which gives
                // two EscalateToN rows. An empty value splits into one empty entry, and new Long
                // then throws NumberFormatException.
                String[] userList = userIds.split(",");
                for (int cnt = 0; cnt < userList.length; cnt++) {
                    Row usrRow = new Row("EscalateToN");
                    // Every user row takes the same new key from the returned mediator.
                    usrRow.set("ESCALATETOID", dataObject.getFirstValue("EscalateToMediator", "ESCALATETOID"));
                    usrRow.set("USERID", new Long(userList[cnt]));
                    dataObject.addRow(usrRow);
                }
                // The update writes the user rows that were added to the object returned by the
                // add.
                ResourcesUtil.getInstance().update(dataObject);
                // The old key is read before it is overwritten so its mediator can be deleted once
                // the new list is in place.
                Long prevValue = (Long) currRow.get("ESCALATETOID");
                // The new key is set only on currRow here; execute writes it together with the
                // other notification rows after its loop.
                currRow.set("ESCALATETOID", dataObject.getFirstValue("EscalateToMediator", "ESCALATETOID"));
                if (prevValue != null) {
                    Criteria cr = new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), prevValue, QueryConstants.EQUAL);
                    // The old mediator is deleted at once, before execute's update writes the new
                    // key to the row.
                    ResourcesUtil.getInstance().delete(cr);
                }
            }
        } else {
            // Disabling leaves ESCALATETOID as it is, so if the notification is turned on again
            // without a new list, it keeps the old users.
            currRow.set("ISENABLED", Boolean.FALSE);
            // Turning off the resolved-request email also turns off request aging when aging is
            // on. A failure here is only logged, so the notification row is still saved as
            // disabled.
            if (notName.equals("emailRequesterOnResolved") && WorkOrderUtil.getInstance().isAgingEnabled()) {
                //If email on resolve is false and Aging is enable, then disable the Aging
                try {
                    // The aging check runs only after the box was found unticked, so a ticked
                    // resolved-request email never touches aging.
                    WorkOrderUtil.getInstance().disableAging();
                } catch (Exception eda) {
                    logger.log(Level.SEVERE, "Exception occured while disabling Request Aging", eda);
                }
            }
        }
        // The same Row object is returned, changed in place, so execute's reassignment keeps the
        // reference it already had.
        return currRow;
    }
}
