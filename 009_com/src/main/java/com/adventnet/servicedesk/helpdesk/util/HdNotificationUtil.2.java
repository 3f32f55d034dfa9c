package com.adventnet.servicedesk.helpdesk.util;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Supplies the placeholder variables that can be inserted into notification templates. Each
 * placeholder is paired with a localized label, and the available set depends on the notification
 * type, the enabled modules, the HTML mail setting and the user-defined fields configured for the
 * entity.
 */
public class HdNotificationUtil implements NotificationUtilInterface
{

    private static Logger logger = Logger.getLogger(NotificationUtil.class.getName());

    /**
     * Returns the template variables for one notification type as the list produced by
     * ServiceDeskUtil.getAsArrayList over a placeholder-to-label map. notifType must not be null,
     * because equals is called on it before any other check. When forSubject is true, entries that
     * only make sense in a message body are left out. These include change links, downtime, change
     * roles, approval links and the e-mail signature. An unknown type gets an empty list. When a
     * step fails, it is logged and the list holds whatever was collected up to that point.
     */
    @Override
    public ArrayList getOptionsForType4Call(HttpServletRequest request, String notifType, boolean forSubject)
    {
        ArrayList list = new ArrayList();
        HashMap map = new HashMap();
        ResourceBundle bnd = null;
        // If the bundle cannot be obtained, bnd stays null and every later getString call throws a
        // NullPointerException. Branches whose label arrays sit inside a try only log this. The
        // others let it reach the caller.
        try {
            bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getResourceBundle.", ex);
        }
        String options[] = null;
        String values[] = null;
        Object udf_Lables[] = null;
        Object udf_Columns[] = null;
        // These are the plain placeholder forms, which are used when HTML mail is off or its
        // setting cannot be read. Templates refer to links by these same strings, so the HTML
        // forms below must keep them inside the markup.
        String requestURL = "$RequestLink";
        String problemURL = "$ProblemLink";
        String changeURL = "$ChangeLink";
        String nonLoginChangeURL = "$NonLoginLink";
        String closeRequestURL = "$RequestCloseLink";
        String requestAge = "$RequestAge";
        String requesterMail = "$RequesterMail";
        String solutionURL = "$SolutionLink";
        String taskURL = "$TaskLink";
        String associatedModuleURL = "$AssociatedLink";
        String projectURL = "$ProjectLink";
        String milestoneURL = "$MileStoneLink";
        String changeApprovalLink="$ApprovalLink";
        try {
            // With HTML mail enabled, each link placeholder becomes an anchor whose href and text
            // are both the placeholder. After substitution, the link is then shown and clickable.
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                requestURL = "<a href='$RequestLink'>$RequestLink</a>";
                problemURL = "<a href='$ProblemLink'>$ProblemLink</a>";
                changeURL = "<a href='$ChangeLink'>$ChangeLink</a>";
                nonLoginChangeURL = "<a href='$NonLoginLink'>$NonLoginLink</a>";
                changeApprovalLink="<a href='$ApprovalLink'>$ApprovalLink</a>";
                solutionURL = "<a href='$SolutionLink'>$SolutionLink</a>";
                // The anchor text for the close link is a localized label, so $RequestCloseLink
                // appears only in the href. If this getString throws (for instance because bnd is
                // null), the links assigned on the lines above stay wrapped, while this one and
                // those after it keep their plain form.
                closeRequestURL = "<a href='$RequestCloseLink'>" + bnd.getString("sdp.admin.notificationrules.customize.notify.closerequest") + "</a>";
                requesterMail = "<a href='$RequesterMail'>$RequesterMail</a>";
                taskURL = "<a href='$TaskLink'>$TaskLink</a>";
                associatedModuleURL = "<a href='$AssociatedLink'>$AssociatedLink</a>";
                projectURL = "<a href='$ProjectLink'>$ProjectLink</a>";
                milestoneURL = "<a href='$MileStoneLink'>$MileStoneLink</a>";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching HTML email configuration.", e);
        }

        // Every type named in this condition is a request notification and goes to the final else
        // branch, which builds the full request variable set. This test runs before the prefix and
        // substring tests below. That is why Auto_IM_RequestUpdated_Technician gets the request
        // set and never reaches the Auto_IM_ branch. A new request notification type has to be
        // added to this list. Otherwise it falls through the chain below and, unless a prefix or
        // substring test matches it, ends at the unsupported-type return with an empty list.
        if (!notifType.equals("Auto_IM_RequestUpdated_Technician") && !notifType.equals("RequestCloseTechNotify_E-Mail") && !notifType.equals("RequestReOpened_E-Mail")
                && !notifType.equals("RequestResolved_E-Mail") && !notifType.equals("RequesterAck_E-Mail") && !notifType.equals("TechIntimation_E-Mail")
                && !notifType.equals("TechIntimation_SMS") && !notifType.equals("Technician_E-Mail") && !notifType.equals("Technician_SMS")
                && !notifType.equals("RequesterUpdate_E-Mail") && !notifType.equals("RequestAssignReqrNotify_E-Mail") && !notifType.equals("RequesterInfo_E-Mail")
                && !notifType.equals("RequesterAck_Thread_E-Mail") && !notifType.equals("Technician_Thread_E-Mail") && !notifType.equals("Technician_RequesterEdit_E-Mail")
                && !notifType.equals("RequestForward_E-Mail") && !notifType.equals("RequestReply_E-Mail") && !notifType.equals("ReqTechNotify_E-Mail")
                && !notifType.equals("QueueReqTechNotify_E-Mail") && !notifType.equals("UnpickedQueueReqTechNotify_E-Mail") && !notifType.equals("Approval_Request")
                && !notifType.equals("TechSLAEscalation_E-Mail") && !notifType.equals("TechFRSLAEscalation_E-Mail") && !notifType.equals("EmailCCUsers_NewRequest_E-Mail")
                && !notifType.equals("EmailCCUsers_ReqResolved_E-Mail") && !notifType.equals("EmailCCUsers_ReqClosed_E-Mail") && !notifType.equals("EditQueueReqTechNotify_E-Mail")
                && !notifType.equals("Notify_Req_On_Tech_Thread_E-Mail")) {
            if (notifType.equals("Share_Tech_E-Mail") || notifType.equals("Share_User_E-Mail")) {
                try {
                    // Lists are used here so that module-dependent placeholders can be appended.
                    // Every add to optionsList needs a matching add to valuesList at the same
                    // position. The module checks at 99 and 104 must therefore stay in step with
                    // those at 131 and 136. With both modules on, each list ends with 41 entries:
                    // 34 base entries, 1 comments entry, 3 for ProblemModule and 3 for Assets.
                    ArrayList<String> optionsList = new ArrayList<String>(Arrays.asList(new String[]
                    {
                        "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                        "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                        "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                        "$Technician", "$RequestType", "$DueResponseTime", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$OBOUserName"
                    }));

                    // Only the two share types reach this point, so the else case means
                    // Share_User_E-Mail.
                    if (notifType.equals("Share_Tech_E-Mail")) {
                        optionsList.add("$TechnicianShareComments");
                    } else {
                        optionsList.add("$UserShareComments");
                    }
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        optionsList.add("$Urgency");
                        optionsList.add("$Impact");
                        optionsList.add("$ImpactDetails");
                    }
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        optionsList.add("$CIName");
                        optionsList.add("$CreatedBy");
                        optionsList.add("$ITService");
                    }

                    ArrayList<String> valuesList = new ArrayList<String>(Arrays.asList(new String[]
                    {
                        bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                        bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                        bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                        bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                        bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                        bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                        bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.request.details.responsetime"),
                        bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                        bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.common.obouser")
                    }));
                    if (notifType.equals("Share_Tech_E-Mail")) {
                        valuesList.add(bnd.getString("sdp.request.share.tech.comments"));
                    } else {
                        valuesList.add(bnd.getString("sdp.request.share.user.comments"));
                    }
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        valuesList.add(bnd.getString("sdp.itil.common.urgency"));
                        valuesList.add(bnd.getString("sdp.problem.impact"));
                        valuesList.add(bnd.getString("sdp.problem.impactdetails"));
                    }
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        valuesList.add(bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"));
                        valuesList.add(bnd.getString("sdp.requests.viewrequest.createdby"));
                        valuesList.add(bnd.getString("sdp.request.serviceaffected"));
                    }

                    options = optionsList.toArray(new String[optionsList.size()]);
                    values = valuesList.toArray(new String[valuesList.size()]);

                    // As read in this method, element 1 of a field vector holds the column entries
                    // and element 3 the label entries. The single-value and multi-value request
                    // fields are fetched separately and merged below.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
                    Vector udfMultiFields=HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
                    Vector columnNames = new Vector();
                    Vector lableNames = new Vector();
                    // size() > 0 only guarantees index 0. Reading indexes 1 and 3 needs at least
                    // four elements. A shorter vector throws, the catch below logs it, and the
                    // user-defined arrays keep their earlier values.
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0)
                    {
                        // From here, columnNames and lableNames are the Vector objects held in
                        // UDF_FIELDS, not the empty ones created above. The addAll calls below
                        // therefore append into those same objects.
                        columnNames = (Vector) UDF_FIELDS.get(1);
                        lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();

                    }
                    // Multi-value fields are appended after the single-value ones, and the arrays
                    // are taken again so they hold both. For example, 2 single-value and 3
                    // multi-value fields give 5 entries, with the single-value ones first. When
                    // only multi-value fields exist, they land in the empty vectors created above.
                    if(udfMultiFields!= null && udfMultiFields.size()>0)
                    {
                        columnNames.addAll((Vector) udfMultiFields.get(1));
                        lableNames.addAll((Vector) udfMultiFields.get(3));
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Notification fields", ev);
                }
            } else if (notifType.equals("DCTaskUpdate")) {
                // The DCTaskUpdate set places $DCProperties second and always offers $CIName and
                // $ITService. The ProblemModule flag only adds $Urgency, $Impact and
                // $ImpactDetails, at the same slot in both arrays.
                try {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        options = new String[]
                        {
                            "$RequestId", "$DCProperties", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                            "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail, "$CIName",
                            "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                            "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$CreatedBy","$DueResponseTime","$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode","$ITService"
                        };

                        values = new String[]
                        {
                            bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.config.dcproperties"), bnd.getString("sdp.requests.common.createddate"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                            bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                            bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"),
                            bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"),
                            bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                            bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                            bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                            bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.viewrequest.createdby"),
                            bnd.getString("sdp.request.details.responsetime"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"),
                            bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                            bnd.getString("sdp.request.serviceaffected")
                        };
                    } else {
                        // This is the same list as the ProblemModule case, minus the three problem
                        // entries. Its values array below drops the matching three labels at the
                        // same position.
                        options = new String[]
                        {
                            "$RequestId", "$DCProperties", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                            "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail, "$CIName",
                            "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                            "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$CreatedBy","$DueResponseTime","$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode","$ITService"
                        };

                        values = new String[]
                        {
                            bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.config.dcproperties"), bnd.getString("sdp.requests.common.createddate"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                            bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                            bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"),
                            bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"),
                            bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                            bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                            bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.requests.viewrequest.createdby"),
                            bnd.getString("sdp.request.details.responsetime"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"),
                            bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                            bnd.getString("sdp.request.serviceaffected")
                        };
                    }
                    // The request field merge works the same way as in the share branch: element 1
                    // gives columns, element 3 gives labels, and multi-value fields are appended
                    // after single-value ones.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
                    Vector udfMultiFields=HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
                    Vector columnNames = new Vector();
                    Vector lableNames = new Vector();
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0)
                    {
                        columnNames = (Vector) UDF_FIELDS.get(1);
                        lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();

                    }
                    if(udfMultiFields!= null && udfMultiFields.size()>0)
                    {
                        columnNames.addAll((Vector) udfMultiFields.get(1));
                        lableNames.addAll((Vector) udfMultiFields.get(3));
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }  
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }
            } else if (notifType.equals("AddedNotes_E-Mail")) {
                try {
                    // Assets adds $ITService at the end. ProblemModule adds $Urgency, $Impact and
                    // $ImpactDetails after $RequestAge. Each of the four combinations has its own
                    // pair of arrays, which must be kept aligned.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                                "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$NoteMadeBy",
                                "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode","$ITService"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                                bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                                bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.notemaker"),
                                bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")
                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                                "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$NoteMadeBy",
                                "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode","$ITService"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                                bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.requests.common.requesttype"),
                                bnd.getString("sdp.requests.common.notemaker"), bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"),
                                bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")
                            };
                        }
                    } else {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                                "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$NoteMadeBy",
                                "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                                bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                                bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.notemaker"),
                                bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")
                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                                "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$NoteMadeBy",
                                "$NoteTime", "$NoteDesc", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                                bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.requests.common.requesttype"),
                                bnd.getString("sdp.requests.common.notemaker"), bnd.getString("sdp.requests.common.notetime"), bnd.getString("sdp.requests.common.notedesc"),
                                bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")
                            };
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception .....", e);
                }
            } else if (notifType.startsWith("Auto_IM_")) {
                // AutoNotifs
                try {
                    // These lists do not vary with the module flags. $Urgency, $Impact,
                    // $ImpactDetails and $ITService are offered in every combination.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                                "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$EditorName"

                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                                bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"),
                                bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"),
                                bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected"),bnd.getString("sdp.requests.newrequest.editor.name")

                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                                "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$EditorName"

                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                                bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"),
                                bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"),
                                bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected"),bnd.getString("sdp.requests.newrequest.editor.name")

                            };
                        }
                    } else {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                                "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$EditorName"

                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                                bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"),
                                bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"),
                                bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected"),bnd.getString("sdp.requests.newrequest.editor.name")

                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                                "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$EditorName"

                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                                bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"),
                                bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                                bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"),
                                bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                                bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"),
                                bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected"),bnd.getString("sdp.requests.newrequest.editor.name")

                            };
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception .....", e);
                }
            } else if (notifType.equals("ApproveAction_Request")) {
                try {
                    // With Assets, $CIName and $ITService are offered. Without it, both are left
                    // out of options and values alike. The ProblemModule flag controls the three
                    // urgency and impact entries.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",
                                "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType"
                                ,"$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"),
                                bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                                bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"),
                                bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),bnd.getString("sdp.request.serviceaffected")

                            };
                        } else {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",
                                "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo","$RequestType","$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"),
                                bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                                bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.request.serviceaffected")
                            };
                        }
                    } else {
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType"
                                , "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"
                            };
                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"),
                                bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                                bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"),
                                bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                                bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")
                            };
                        } else {
                            // Without either module, this list also leaves out $RequestType, along
                            // with the matching label in values.
                            options = new String[]
                            {
                                "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                                "$Category", "$SubCategory", "$Item", "$RequestApprovalStatus", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName",
                                "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName", "$Technician",
                                "$ApproveStatus", "$ActedOn", "$ApproveComments", "$ApprovalSentTo", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"
                            };

                            values = new String[]
                            {
                                bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                                bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),
                                bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.approve.requeststatus"), bnd.getString("sdp.requests.common.queue"),
                                bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                                bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                                bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                                bnd.getString("sdp.approve.apprstatus"), bnd.getString("sdp.approve.appraction"), bnd.getString("sdp.approve.apprcomments"), bnd.getString("sdp.approve.approvalsentto"),
                                bnd.getString("sdp.requests.common.site"),
                                bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                                bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")

                            };
                        }

                    }
                    // Approval-action templates get the merged single-value and multi-value
                    // request fields, exactly as the request branch does.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
                    Vector udfMultiFields=HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
                    Vector columnNames = new Vector();
                    Vector lableNames = new Vector();
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0)
                    {
                        columnNames = (Vector) UDF_FIELDS.get(1);
                        lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();

                    }
                    if(udfMultiFields!= null && udfMultiFields.size()>0)
                    {
                        columnNames.addAll((Vector) udfMultiFields.get(1));
                        lableNames.addAll((Vector) udfMultiFields.get(3));
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }
            } else if (notifType.equals("ProblemCreated") || notifType.equals("ProblemCreated_SMS") || notifType.equals("ProblemAssigned") || notifType.equals("ProblemAssigned_SMS")
                    || notifType.equals("IncidentAssociated") || notifType.equals("IncidentDetached") || notifType.equals("ProblemClosed")
                    || notifType.equals("PR_NOT_TECH") || notifType.equals("PR_NOT_REQ") || notifType.equals("PR_NOT_GNRL")) {
                // problemURL sits at position 19, which matches the problem link label at the same
                // position in values.
                options = new String[]
                {
                    "$ProblemID", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Urgency",
                    "$Category", "$SubCategory", "$Item", "$ReportedBy", "$Solution", "$WorkAround", "$Symptoms", "$RootCause",
                    "$Impact", "$ImpactDesc", problemURL, "$Technician", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode"

                };

                values = new String[]
                {
                    bnd.getString("sdp.problem.problemId"), bnd.getString("sdp.requests.common.createddate"), bnd.getString("sdp.requests.common.duedate"), bnd.getString("sdp.itil.common.title"),
                    bnd.getString("sdp.common.description"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.itil.common.urgency"),
                    bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.problem.details.requestedby"),
                    bnd.getString("sdp.problem.resolution"), bnd.getString("sdp.problem.workaround"), bnd.getString("sdp.problem.symptoms"), bnd.getString("sdp.problem.rootcause"),
                    bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.admin.notification.problem.link"), bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.requests.common.site"),
                    bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                    bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode")
                };
                try {
                    // Problem templates read only the single-value problem fields. No multi-value
                    // merge happens here.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFields("Problem_Fields");
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0) {
                        Vector columnNames = (Vector) UDF_FIELDS.get(1);
                        Vector lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }

            } else if (notifType.equals("Change_Status") || notifType.equals("ChangeCreated") || notifType.equals("ChangeCreated_SMS") || notifType.equals("ChangeAssigned")
                    || notifType.equals("ChangeAssigned_SMS") || notifType.equals("ProblemAssociated") || notifType.equals("ProblemDetached")
                    || notifType.equals("ChangeClosed") || notifType.equals("Approval_Change") || notifType.equals("Notify_Change") || notifType.equals("ApproveAction_Change")
                    || notifType.equals("ChangeIncidentAssociated") || notifType.equals("ChangeIncidentDetached") || notifType.equals("Change_SLA")
                    || notifType.equals("ChangeRoleRemoval") ||notifType.equals("ProjectAssociated") ||notifType.equals("ProjectDetached") ||notifType.equals("Notify_Project_onChange_Closed_Cancelled_Rejected") || notifType.equals("Notify_Project_onChange_Deletion") || notifType.equals("Change_Edit")) {

                map.put("$ChangeID", bnd.getString("sdp.change.changeId"));
                map.put("$CreatedTime", bnd.getString("sdp.change.createdtime"));
                map.put("$ScheduledStartTime", bnd.getString("sdp.common.scheduledstarttime"));
                map.put("$ScheduledEndTime", bnd.getString("sdp.tasks.ScheduledEndTime"));
                map.put("$CompletedTime", bnd.getString("sdp.change.completedtime"));
                map.put("$Title", bnd.getString("sdp.itil.common.title"));
                map.put("$Description", bnd.getString("sdp.common.description"));
                map.put("$Priority", bnd.getString("sdp.requests.common.priority"));
                map.put("$Urgency", bnd.getString("sdp.itil.common.urgency"));
                map.put("$ChangeType", bnd.getString("sdp.home.globalview.changetype"));
                map.put("$Category", bnd.getString("sdp.requests.common.category"));
                map.put("$SubCategory", bnd.getString("sdp.common.subcategory"));
                map.put("$Item", bnd.getString("sdp.common.item"));
                map.put("$BackOut", bnd.getString("sdp.change.backout"));
                map.put("$Impact", bnd.getString("sdp.change.impact"));
                map.put("$ImpactDesc", bnd.getString("sdp.problem.impactdetails"));
                map.put("$Site", bnd.getString("sdp.requests.common.site"));
                map.put("$siteDescription", bnd.getString("sdp.requests.common.sitedescription"));
                map.put("$siteAddress", bnd.getString("sdp.requests.common.siteaddress"));
                map.put("$siteCity", bnd.getString("sdp.requests.common.sitecity"));
                map.put("$sitePostalcode", bnd.getString("sdp.requests.common.sitepostalcode"));
                map.put("$Group", bnd.getString("sdp.common.queue"));
                map.put("$StageName", bnd.getString("sdp.admin.change.stage"));
                map.put("$StatusName", bnd.getString("sdp.admin.change.status"));
                map.put("$RollOut", bnd.getString("sdp.change.rollout"));
                map.put("$CheckList", bnd.getString("sdp.change.checklist"));
                map.put("$SLAName", bnd.getString("sdp.change.sla.slaName"));
                map.put("$Review", bnd.getString("sdp.change.review"));
                // The approval-result variables are offered only for ApproveAction_Change.
                if ("ApproveAction_Change".equals(notifType)) {
                    map.put("$ApproveStatus", bnd.getString("sdp.common.approvalstatus"));
                    map.put("$ActedOn", bnd.getString("sdp.admin.notification.actedon"));
                    map.put("$ApproveComments", bnd.getString("sdp.solution.approvals.approvecomments"));
                    map.put("$ApprovalSentTo", bnd.getString("sdp.approve.approvalsentto"));
                    map.put("$SentOn", bnd.getString("sdp.approve.approval.senton"));
                }
                // The status comments and the user who set the status are offered only for
                // Change_Status.
                if ("Change_Status".equals(notifType)) {
                    map.put("$StatusComments", bnd.getString("sdp.change.statuscomments"));
                    map.put("$StatusSetBy", bnd.getString("sdp.change.statussetby"));
                }
                // The escalation level and time are offered only for Change_SLA.
                if ("Change_SLA".equals(notifType)) {
                    map.put("$SLAEscLevel", bnd.getString("sdp.change.sla.slaEscLevel"));
                    map.put("$SLAEscTime", bnd.getString("sdp.change.sla.slaEscTime"));
                }
                try {
                    // Change templates read only the single-value change fields.
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFields("Change_Fields");
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0) {
                        Vector columnNames = (Vector) UDF_FIELDS.get(1);
                        Vector lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev)
                {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }

                // The entries below belong in a message body only and are skipped when building
                // the subject list.
                if (!forSubject) {
                    // The key is the plain or the HTML form of $ChangeLink, depending on the mail
                    // setting. The removal for project deletion further down uses the same
                    // variable so that it matches.
                    map.put(changeURL, bnd.getString("sdp.admin.notification.change.link"));
                    map.put("$Downtime", bnd.getString("sdp.change.downtime"));
                    map.put("$ChangeRoles",bnd.getString("sdp.admin.change.allchangeroles"));
                    try
                    {
                        // Each active change role becomes its own variable. A role named R gives
                        // the key "$R" with R itself as the label. Each value is read as a String,
                        // so any other type ends the loop with an exception that is logged below.
                        // The roles added before it are kept.
                        Map rolemap= CMQueryUtil.getInstance().getActiveChange_RolesMap(null);
                        Iterator roleItr = rolemap.entrySet().iterator();
                        while ( roleItr.hasNext()) 
                        {
                            Map.Entry<Long,String> rolePair = (Map.Entry) roleItr.next();
                            String value=rolePair.getValue();
                            map.put("$"+value,value);
                        }
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.SEVERE, "Exception while adding change roles into notification variables",e);
                    }
                    // The e-mail signature is offered only for these two change types. Request and
                    // other types get it through the appending step near the end of the method.
                    if ("Notify_Change".equals(notifType) || "Approval_Change".equals(notifType)) {
                        map.put("$EmailSignature", bnd.getString("sdp.msp.notification.mailSignature"));
                    }
                    if ("Approval_Change".equals(notifType)) {
                        map.put("$Submitter", bnd.getString("sdp.admin.notification.cabapprovalsubmitter"));
                    }
                    if("Change_Edit".equals(notifType))
                    {
                        map.put("$EditedFields", bnd.getString("sdp.change.notification.editedFieds"));
                    }
                    // The non-login link is offered for every change type except these four.
                    if (!"ApproveAction_Change".equals(notifType) && !"Approval_Change".equals(notifType) && !"Notify_Change".equals(notifType) && !"ChangeRoleRemoval".equals(notifType)) {
                        map.put(nonLoginChangeURL, bnd.getString("sdp.admin.notification.change.nonlogin.link"));
                    }
                    if ("Approval_Change".equals(notifType)) {
                        map.put("$ApprovalLink", bnd.getString("sdp.admin.notification.approvallink"));
                    }
                }
                // Associated-project fields are added for subject and body alike, outside the
                // forSubject check.
                if(notifType.equals("ProjectAssociated") || notifType.equals("ProjectDetached") || notifType.equals("Notify_Project_onChange_Closed_Cancelled_Rejected"))
                {
                    map.put("$AssocProjectID", bnd.getString("sdp.admin.changenotification.projectid"));
                    map.put("$AssocProjectTitle", bnd.getString("sdp.admin.changenotification.projecttitle"));
                    map.put("$AssocProjectCode", bnd.getString("sdp.admin.changenotification.projectcode"));
                }
                // Project deletion gets the same project fields but loses both change links that
                // were added above. When building a subject the links were never added, so the
                // removals do nothing.
                if(notifType.equals("Notify_Project_onChange_Deletion"))
                {
                    map.put("$AssocProjectID", bnd.getString("sdp.admin.changenotification.projectid"));
                    map.put("$AssocProjectTitle", bnd.getString("sdp.admin.changenotification.projecttitle"));
                    map.put("$AssocProjectCode", bnd.getString("sdp.admin.changenotification.projectcode"));
                    map.remove(changeURL);
                    map.remove(nonLoginChangeURL);
                }
            } else if (notifType.equals("NotifyAssocEntity_AllTask_Close") || notifType.equals("NotifyAssocEntity_TasksOverdue") || notifType.equals("NotifyOwner_TasksOverdue") || notifType.equals("Task_Assign") || notifType.equals("Notify_Task_Reassign") || notifType.equals("Notify_Task_Rescheduled") || notifType.equals("Notify_Task_Worklog") || notifType.equals("Notify_DepTasks_Overdue") || notifType.equals("NotifyAssocEntity_TaskRescheduled") || notifType.equals("NotifyAssocEntity_Task_Close") || notifType.equals("TaskCloseDepNotify_E-Mail") || notifType.equals("TaskCloseDepGroupNotify") || notifType.equals("Task_GroupAssign")) {
                options = new String[]
                {
                    "$TaskId", "$TaskTitle", "$Owner", "$Group", "$Status", "$Priority", "$TaskType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$TaskDescription", "$TaskComments", taskURL, "$AssociatedModule", "$AssociatedID", "$AssociatedTitle", "$AssociatedOwner", associatedModuleURL,"$AdditionalCost","$PercentageOfComplition","$CreatedDate","$CreatedBy","$EstimatedEffort"
                };

                values = new String[]
                {
                    bnd.getString("sdp.task.taskid"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.common.owner"), bnd.getString("sdp.common.queue"), bnd.getString("sdp.tasks.Status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.project.taskattribute.tasktype"), bnd.getString("sdp.tasks.ScheduledStartTime"), bnd.getString("sdp.tasks.ScheduledEndTime"), bnd.getString("sdp.tasks.ActualStartTime"), bnd.getString("sdp.tasks.ActualEndTime"), bnd.getString("sdp.common.desc"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.common.tasklink"), bnd.getString("sdp.tasks.associatedmodule"), bnd.getString("sdp.tasks.associatedid"), bnd.getString("sdp.tasks.associatedtitle"), bnd.getString("sdp.tasks.associatedowner"), bnd.getString("sdp.tasks.associatedlink"),bnd.getString("sdp.project.taskattribute.addtionalcost"),bnd.getString("sdp.project.taskattribute.perofcompletion"),bnd.getString("sdp.requests.common.createddate"),bnd.getString("sdp.requests.viewrequest.createdby"),bnd.getString("sdp.project.taskattribute.estimatedeffort")
                };
            } else if (notifType.equals("Notify_ProjectAssign") || notifType.equals("Notify_ProjectReAssign") || notifType.equals("Notify_ProjectCommets")) {
                // projectURL is the last entry, matching the project link label at the end of
                // values.
                options = new String[]
                {
                    "$ProjectID", "$ProjectCode", "$Title", "$Description", "$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime","$Site","$Comment", projectURL
                };

                values = new String[]
                {
                    bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.description"), bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"),bnd.getString("sdp.requests.common.site"),bnd.getString("sdp.common.comments"), bnd.getString("sdp.project.projectattribute.projectlink")
                };
                try {
                    // Project notifications read only the single-value project fields.
                    Vector udf_fields = HdServiceDeskUtil.getInstance().getUserDefinedFields("Project_Fields");
                    if (udf_fields != null && udf_fields.size()>0) {
                        Vector columnNames = (Vector) udf_fields.get(1);
                        Vector lableNames = (Vector) udf_fields.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ex);
                }
            } else if (notifType.equals("Notify_Change_ProjectClosed_Cancelled") || notifType.equals("Notify_Project_ChangeReject_Closed") || notifType.equals("Notify_Change_to_project_association") || notifType.equals("Notify_Change_to_project_dissociation") )
            {
                options = new String[]   //These are the project table info
                {
                    "$ProjectID", "$ProjectCode", "$Title", "$Description", "$AssocChangeID", "$AssocChangeTitle","$AssocChangeStatus","$AssocChangeStage","$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime","$Site","$Comment", projectURL
                };

                values = new String[]
                {
                    bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.description"),  bnd.getString("sdp.project.associatedchangeid"), bnd.getString("sdp.project.associatedchangetitle"),bnd.getString("sdp.project.associatedchangestatus"),bnd.getString("sdp.project.associatedchangestage"),bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"),bnd.getString("sdp.requests.common.site"),bnd.getString("sdp.common.comments"),bnd.getString("sdp.project.projectattribute.projectlink")
                };
                try {
                    Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFields("Project_Fields");
                    if (UDF_FIELDS != null && UDF_FIELDS.size()>0) {
                        Vector columnNames = (Vector) UDF_FIELDS.get(1);
                        Vector lableNames = (Vector) UDF_FIELDS.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ev) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
                }    
            }else if (notifType.equals("Notify_Change_on_project_deletion")) 
            {
                options = new String[]
                {
                   "$ProjectID", "$ProjectCode", "$Title", "$Description", "$AssocChangeID", "$AssocChangeTitle","$AssocChangeStatus","$AssocChangeStage","$Status", "$Owner", "$Priority", "$ProjectType", "$ScheduleStart", "$ScheduleEnd", "$ActualStart", "$ActualEnd", "$ProjectEnd", "$EstimatedHours", "$ActualHours", "$EstimatedCost", "$ActualCost", "$CreatedBy", "$CreatedTime", "$Site", "$Comment" 
                };

                values = new String[]
                {
                    bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.project.projectattribute.title"), bnd.getString("sdp.project.projectattribute.description"),  bnd.getString("sdp.project.associatedchangeid"), bnd.getString("sdp.project.associatedchangetitle"),bnd.getString("sdp.project.associatedchangestatus"),bnd.getString("sdp.project.associatedchangestage"),bnd.getString("sdp.project.projectattribute.statusid"), bnd.getString("sdp.project.projectattribute.ownerid"), bnd.getString("sdp.project.projectattribute.priorityid"), bnd.getString("sdp.project.projectattribute.projecttypeid"), bnd.getString("sdp.project.projectattribute.scheduledstarttime"), bnd.getString("sdp.project.projectattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.actualstarttime"), bnd.getString("sdp.project.projectattribute.actualendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.projectattribute.estimatedhours"), bnd.getString("sdp.project.projectattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.estimatedcost"), bnd.getString("sdp.project.projectattribute.tot_taskhours_cost"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"),bnd.getString("sdp.requests.common.site"),bnd.getString("sdp.common.comments") 
                };
                try {
                    Vector udf_fields = HdServiceDeskUtil.getInstance().getUserDefinedFields("Project_Fields");
                    if (udf_fields != null && udf_fields.size()>0) {
                        Vector columnNames = (Vector) udf_fields.get(1);
                        Vector lableNames = (Vector) udf_fields.get(3);
                        udf_Lables = lableNames.toArray();
                        udf_Columns = columnNames.toArray();
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while geting Udf names.", ex);
                } 
            }else if(notifType.contains("comment-mention") || notifType.contains("comment-reply"))
            {
                options = new String[]
                {
                    "$Username","$CommentId","$ParentCommentId","$ParentCommentOwner","$CreatedTime","$Entity","$EntityTitle","$ParentEntity","$ParentEntityTitle","$CommentOwner","$EntityLink","$EntityOwner","$Comment"
                };

                values = new String[]
                {
                    bnd.getString("com.me.admin.telephony.user.name"), bnd.getString("sdp.comment.comment.id"),bnd.getString("sdp.comment.parentcomment.id"),bnd.getString("sdp.comment.parentcomment.owner"), bnd.getString("sdp.project.taskattribute.createddate"),bnd.getString("sdp.comment.entity"),bnd.getString("sdp.comment.entity.title"),bnd.getString("sdp.comment.parententity"),bnd.getString("sdp.comment.parententity.title"), bnd.getString("sdp.comment.owner"),bnd.getString("sdp.comment.entity.link"),bnd.getString("sdp.comment.entity.owner"),bnd.getString("sdp.project.projectattribute.comment")
                };
            }
            else if (notifType.equals("Notify_MileStoneAssign") || notifType.equals("Notify_MileStoneReAssign") || notifType.equals("Notify_MileStoneClose") || notifType.equals("Notify_AllMileStoneClose") || notifType.equals("Notify_MileStoneOverDue") || notifType.equals("Notify_Project_MileStoneReScheduled") || notifType.equals("Notify_MileStoneReScheduled") || notifType.equals("Notify_Project_MileStoneProjectionChanged")) {
                // Milestone templates offer both the milestone link and the parent project link,
                // and both follow the HTML mail setting.
                options = new String[]
                {
                    "$MileStoneID", "$Title", "$Description", "$ProjectID", "$ProjectCode", "$ProjectTitle", "$ProjectOwner", "$ScheduleStart", "$ScheduleEnd", "$ProjectEnd", "$ActualStart", "$ActualEnd", "$Status", "$Owner", "$Priority", "$EstimatedHours", "$ActualHours", "$CreatedBy", "$CreatedTime", "$Comment",milestoneURL,projectURL
                };
                values = new String[]
                {
                    bnd.getString("sdp.project.milestoneattribute.milestoneid"), bnd.getString("sdp.project.milestoneattribute.title"), bnd.getString("sdp.project.milestoneattribute.description"), bnd.getString("sdp.project.projectid"), bnd.getString("sdp.project.projectattribute.projectcode"), bnd.getString("sdp.milestone.assocprojecttitle"), bnd.getString("sdp.milestone.assocprojectowner"), bnd.getString("sdp.project.milestoneattribute.scheduledstarttime"), bnd.getString("sdp.project.milestoneattribute.scheduledendtime"), bnd.getString("sdp.project.projectattribute.projectedend"), bnd.getString("sdp.project.milestoneattribute.actualstarttime"), bnd.getString("sdp.project.milestoneattribute.actualendtime"), bnd.getString("sdp.project.milestoneattribute.statusid"), bnd.getString("sdp.project.milestoneattribute.ownerid"), bnd.getString("sdp.project.milestoneattribute.priorityid"), bnd.getString("sdp.project.milestoneattribute.estimatedhours"), bnd.getString("sdp.project.milestoneattribute.actualtaskhours"), bnd.getString("sdp.project.projectattribute.createdby"), bnd.getString("sdp.project.projectattribute.createddate"), bnd.getString("sdp.common.comments"),bnd.getString("sdp.project.milestoneattribute.milestonelink"),bnd.getString("sdp.project.projectattribute.projectlink")
                };
            } else if (notifType.equals("Announcement_Notify")) {
                options = new String[]
                {
                    "$StartDate", "$EndDate", "$AnnouncementTitle", "$CreatedBy", "$AnnouncementDescription"
                };

                values = new String[]
                {
                    bnd.getString("sdp.common.startdate"), bnd.getString("sdp.common.enddate"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.reports.customReport.createdby"), bnd.getString("sdp.common.desc")
                };
            } else if (notifType.equals("Notify_ApproveSolution") || notifType.equals("NotifyAdd_UpdateSolution") || notifType.equals("Notify_NewApprovedSolution") || notifType.equals("AcknowledgeUserSolution")) {
                // solutionURL sits at position 6. Notify_ApproveSolution also receives
                // $EmailSignature further down when building a body.
                options = new String[]
                {
                    "$Created_By", "$LastUpdated_By", "$Title", "$TopicName", "$Public/Private", "$SolutionId", solutionURL, "$No_Of_Hits", "$CreatedTime", "$LastUpdatedTime", "$SolutionStatus", "$SolutionComments", "$Comments_By", "$Commented_On"
                };

                values = new String[]
                {
                    bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.solutions.newsolution.updatedby"), bnd.getString("sdp.itil.common.title"), bnd.getString("sdp.solutions.newtopic.name"), bnd.getString("sdp.solution.notificationfeilds.public/private"), bnd.getString("sdp.solution.notificationfeilds.solutionid"), bnd.getString("sdp.solution.notificationfeilds.solutionlink"), bnd.getString("sdp.solution.notificationfeilds.noofhits"), bnd.getString("sdp.solutions.newsolution.createdon"), bnd.getString("sdp.solutions.newsolution.updatedon"), bnd.getString("sdp.solution.notificationfeilds.solutionstatus"), bnd.getString("sdp.solution.notificationfeilds.solstatuscomment"), bnd.getString("sdp.solution.notificationfeilds.commentedby"), bnd.getString("sdp.solution.notificationfeilds.commentson")
                };
            } else if (notifType.equals("ApplyLeaveNotification_E-mail")) {

                options = new String[]
                {
                    "$AppliedBy", "$AppliedFor", "$LeaveType", "$AppliedDate", "$LeaveDuration", "$Comments", "$Queue"
                };

                values = new String[]
                {
                    bnd.getString("sdp.leave.apply.appliedby"), bnd.getString("sdp.leave.apply.appliedfor"), bnd.getString("sdp.leave.leavetype"), bnd.getString("sdp.leave.apply.createddate"), bnd.getString("sdp.leave.leaveduration"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.leave.queue")
                };
            } else if (notifType.equals("CancelLeaveNotification_E-mail")) {
                options = new String[]
                {
                    "$CancelledBy", "$CancelledFor", "$LeaveType", "$CancelledDate", "$LeaveDuration", "$Comments", "$Queue"
                };

                values = new String[]
                {
                    bnd.getString("sdp.leave.cancel.cancelledby"), bnd.getString("sdp.leave.cancel.cancelledfor"), bnd.getString("sdp.leave.leavetype"), bnd.getString("sdp.leave.cancel.cancelleddate"), bnd.getString("sdp.leave.leaveduration"), bnd.getString("sdp.common.comments"), bnd.getString("sdp.leave.queue")
                };
            } else if (notifType.startsWith(SDUtil.emailBusinessRuleStr)
                    || notifType.startsWith(SDUtil.smsBusinessRuleStr)) {
                options = new String[]
                {
                    "$BusinessRuleName", "$RequestId", "$Title", "$Priority", "$Level", "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                    "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", requestURL, "$ProductName",
                    "$Technician", closeRequestURL, "$RequestAge","$Urgency","$Impact","$ImpactDetails","$RequestType","$CreatedBy"
                };

                values = new String[]
                {
                    bnd.getString("sdp.admin.brule.name"), bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.level"),
                    bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                    bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"),bnd.getString("sdp.itil.common.urgency"),bnd.getString("sdp.problem.impact"),bnd.getString("sdp.problem.impactdetails"),bnd.getString("sdp.requests.common.requesttype"),bnd.getString("sdp.requests.viewrequest.createdby")

                };
            } else {
                // An unmatched type returns an empty list straight away, so neither the signature
                // step nor the user-defined field step runs.
                logger.log(Level.SEVERE, "This notification type is not currently supported : {0}", notifType);
                return list;
            }
        } else {
            // Request notifications
            try {
                // In the request set, Assets adds $CIName, $CreatedBy and $ITService.
                // ProblemModule adds $Urgency, $Impact and $ImpactDetails. Each combination keeps
                // values aligned slot for slot with options.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                        options = new String[]
                        {
                            "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                            "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                            "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                            "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$CreatedBy",
                            "$DueResponseTime", "$Site", "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$OBOUserName"
                        };

                        values = new String[]
                        {
                            bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                            bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                            bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                            bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                            bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"),
                            bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"),
                            bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"), bnd.getString("sdp.problem.impactdetails"),
                            bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.request.details.responsetime"),
                            bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                            bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                            bnd.getString("sdp.request.serviceaffected"), bnd.getString("sdp.common.obouser")
                        };
                    } else {
                        options = new String[]
                        {
                            "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                            "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                            "$CIName", "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                            "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$CreatedBy", "$DueResponseTime", "$Site", "$siteDescription",
                            "$siteAddress", "$siteCity", "$sitePostalcode", "$ITService", "$OBOUserName"
                        };

                        values = new String[]
                        {
                            bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                            bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                            bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                            bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                            bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customizetemplate.ciname"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"), bnd.getString("sdp.requests.viewrequest.resolution"),
                            bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"), bnd.getString("sdp.requests.common.technician"),
                            bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"),
                            bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.requests.viewrequest.createdby"), bnd.getString("sdp.request.details.responsetime"),
                            bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                            bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                            bnd.getString("sdp.request.serviceaffected"), bnd.getString("sdp.common.obouser")
                        };
                    }
                } else if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                    options = new String[]
                    {
                        "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                        "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                        "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                        "$Technician", closeRequestURL, "$RequestAge", "$Urgency", "$Impact", "$ImpactDetails", "$RequestType", "$DueResponseTime", "$Site",
                        "$siteDescription", "$siteAddress", "$siteCity", "$sitePostalcode", "$OBOUserName"
                    };

                    values = new String[]
                    {
                        bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                        bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                        bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                        bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                        bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                        bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                        bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.itil.common.urgency"), bnd.getString("sdp.problem.impact"),
                        bnd.getString("sdp.problem.impactdetails"), bnd.getString("sdp.requests.common.requesttype"), bnd.getString("sdp.request.details.responsetime"),
                        bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"), bnd.getString("sdp.requests.common.siteaddress"),
                        bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"), bnd.getString("sdp.common.obouser")
                    };
                } else {
                    options = new String[]
                    {
                        "$RequestId", "$CreatedDate", "$DueByDate", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level",
                        "$Category", "$SubCategory", "$Item", "$Group", "$RequesterName", "$FirstName", "$LastName", "$MiddleName", requesterMail,
                        "$RequesterMobile", "$RequesterPhone", "$RequesterDepartment", "$Resolution", "$SLAName", requestURL, "$ProductName",
                        "$Technician", closeRequestURL, "$RequestAge", "$RequestType", "$DueResponseTime", "$Site", "$siteDescription", "$siteAddress", "$siteCity",
                        "$sitePostalcode", "$OBOUserName"
                    };

                    values = new String[]
                    {
                        bnd.getString("sdp.requests.common.requestid"), bnd.getString("sdp.requests.common.createddate"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"), bnd.getString("sdp.requests.common.title"),
                        bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"),
                        bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"), bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"),
                        bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.common.reqname"),
                        bnd.getString("sdp.requests.common.firstName"), bnd.getString("sdp.requests.common.LastName"), bnd.getString("sdp.requests.common.MiddleName"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.department"),
                        bnd.getString("sdp.requests.viewrequest.resolution"), bnd.getString("sdp.admin.sla.addsla.name"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),
                        bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.closerequestlink"),
                        bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestage"), bnd.getString("sdp.requests.common.requesttype"),
                        bnd.getString("sdp.request.details.responsetime"), bnd.getString("sdp.requests.common.site"), bnd.getString("sdp.requests.common.sitedescription"),
                        bnd.getString("sdp.requests.common.siteaddress"), bnd.getString("sdp.requests.common.sitecity"), bnd.getString("sdp.requests.common.sitepostalcode"),
                        bnd.getString("sdp.common.obouser")
                    };
                }
                // Request templates merge the single-value and multi-value request fields.
                // Multi-value fields come after single-value ones in both arrays.
                Vector UDF_FIELDS = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
                Vector udfMultiFields=HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
                Vector columnNames = new Vector();
                Vector lableNames = new Vector();
                if (UDF_FIELDS != null && UDF_FIELDS.size()>0)
                {
                    columnNames = (Vector) UDF_FIELDS.get(1);
                    lableNames = (Vector) UDF_FIELDS.get(3);
                    udf_Lables = lableNames.toArray();
                    udf_Columns = columnNames.toArray();
                }
                if(udfMultiFields!= null && udfMultiFields.size()>0)
                {
                    columnNames.addAll((Vector) udfMultiFields.get(1));
                    lableNames.addAll((Vector) udfMultiFields.get(3));
                    udf_Lables = lableNames.toArray();
                    udf_Columns = columnNames.toArray();
                }
            } catch (Exception ev) {
                logger.log(Level.SEVERE, "Exception while geting Udf names.", ev);
            }
        }

        // Only these five types get $EmailSignature appended to their array-based lists. Change
        // types add it through the map instead.
        if (notifType.equals("RequestReply_E-Mail") || notifType.equals("RequestForward_E-Mail") || notifType.equals("Approval_Request") || notifType.equals("PR_NOT_GNRL") || notifType.equals("Notify_ApproveSolution")) {
            // If the branch above failed before options was assigned, the method returns an empty
            // list instead of building from nothing.
            if (options == null) {
                logger.log(Level.SEVERE, "This notification type is not currently supported : {0}", notifType);
                return list;
            }
            // Subject lists never include the signature.
            if (!forSubject) {
                // Both arrays are grown by one and the signature is placed in the new last slot.
                // For example, 36 entries become 37, with $EmailSignature at index 36 in options
                // and its label at index 36 in values.
                int len = options.length;
                String temp1[] = new String[len + 1];
                String temp2[] = new String[len + 1];
                for (int j = 0; j < len; j++) {
                    temp1[j] = options[j];
                    temp2[j] = values[j];
                }
                temp1[len] = "$EmailSignature";
                temp2[len] = bnd.getString("sdp.msp.notification.mailSignature");
                options = temp1;
                values = temp2;
            }
        }
        // options and values are parallel arrays: values[i] is the label for the placeholder
        // options[i]. Every branch must keep them the same length and in the same order, because
        // values is indexed with the bound of options. The change branch fills map directly and
        // leaves options null, so the null test makes this loop do nothing for change types.
        for (int i = 0; options != null && i < options.length; i++) {
            CommonListForm clf = new CommonListForm();
            clf.setId(options[i]);
            clf.setName(values[i]);
            // map is a HashMap keyed by placeholder, so a placeholder listed twice keeps only the
            // label put last. When HTML mail is on, link keys are the whole anchor strings built
            // at the top, not the bare $ names.
            map.put(options[i], values[i]);
        }
        try {
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {}
            // This conversion is the result when there are no user-defined labels. When there are,
            // the list is rebuilt below after they are added. If the conversion throws, list keeps
            // its earlier value: empty from the start of the method, or the first conversion.
            list = ServiceDeskUtil.getAsArrayList(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // udf_Columns is indexed with the same j as udf_Lables. The vectors read from indexes 1
        // and 3 must therefore be the same length. Both arrays are always assigned together above,
        // so when one is set the other is too.
        if (udf_Lables != null) {
            for (int j = 0; j < udf_Lables.length; j++) {
                CommonListForm clf1 = new CommonListForm();
                // The placeholder is built from the entry read at index 3 of the field vector, and
                // the label from the entry read at index 1. For example, "abc" at index 3 and
                // "xyz" at index 1 give the key "$abc" mapped to "xyz".
                clf1.setId("$" + udf_Lables[j].toString());
                clf1.setName(udf_Columns[j].toString());
                logger.log(Level.FINE, "Notification list Column  : {0}", clf1.getId());
                logger.log(Level.FINE, "Notification list Lable : {0}", clf1.getName());
                // User-defined entries are put after the built-in ones, so a user-defined key that
                // equals a built-in placeholder replaces its label.
                map.put("$" + udf_Lables[j].toString(), udf_Columns[j].toString());
            }
            try {
                list = ServiceDeskUtil.getAsArrayList(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

   
}
