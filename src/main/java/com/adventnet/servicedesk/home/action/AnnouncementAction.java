/*
 * Serves the announcement screens for technicians as a Struts action. It adds, edits, deletes and
 * prefills announcements, and mails them. execute resolves the request's source from the form or
 * the request and picks one path: edit or delete (id plus mode), the add button, the update
 * button, or mode "addnew". Add and update write the row and its user-group mapping inside a user
 * transaction, then mail the announcement, then optionally push it to DC on a background thread,
 * then forward to viewPage with the new id in the query. The AnnouncementForm carries values
 * between the request and the helpers, and setFormValuesNull clears it after a save.
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.home.form.AnnouncementForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Announcement pages for technicians; every public entry point here reads or writes the
 * Announcement table through DataAccessUtil or ResourcesUtil.
 */
public class AnnouncementAction extends Action {

    /**
     * FINEST entries trace form values and paths; INFO entries record caught failures, forward
     * paths and mail details.
     */
    private static Logger logger = Logger.getLogger(AnnouncementAction.class.getName());

    /**
     * Branch precedence matters: an id plus a mode is checked first, so buttons are ignored then.
     * An id with a mode other than edit or delete (for example "addnew") matches neither inner
     * branch and skips the button branches, ending at viewPage1.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse res) throws Exception {
        // Only the "Technician" user type may continue; anyone else gets the AuthError forward
        // before the form is touched.
        if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType())) {
            return mapping.findForward("AuthError");
        }
        Long user = HdServiceDeskUtil.getInstance().getUserId();
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        AnnouncementForm af = (AnnouncementForm) form;
        // The current user id is stamped into the form so addAnnounceInfo can parse it into the
        // row's USERID owner column.
        af.setUserId(user.toString());
        SDResourceBundle bnd = new SDResourceBundle(request);

        logger.log(Level.FINEST, "Announcement action called. : {0}", af);

        String addButton = af.getAddButton();
        String updateButton = af.getUpdateButton();
        String from = af.getFrom();
        String select = af.getSelect();
        String fromsource;
        String annID = request.getParameter("id");
        String mode = request.getParameter("mode");
        // The form value wins over the request parameter; with a null form value and ?from=change,
        // fromsource becomes "change".
        if (from != null) {
            fromsource = from;
        } else {
            fromsource = request.getParameter("from");
        }
        // Runs before any dispatch, so a disabled change module surfaces as an exception to Struts
        // rather than as a forward.
        if ("change".equalsIgnoreCase(fromsource)) {
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                throw new Exception("License Error: Change module is not enabled");
            }
        }
        if (select == null) {
            select = request.getParameter("select");
        }
        // Under isMSPLicense the "account" source is rewritten to "home", so the request attribute
        // and redirect URLs below carry "home".
        if (ServiceDeskUtil.getInstance().isMSPLicense() && "account".equals(fromsource)) {
            fromsource = "home";
        }

        logger.log(Level.FINEST, " get the from data in here: {0}", fromsource);
        logger.log(Level.FINEST, "AnnId : {0}, mode : {1}", new Object[]{annID, mode});

        request.setAttribute("from", fromsource);
        request.setAttribute("select", select);
        // Runs for every branch, with annID possibly null when adding.
        UserGroupUtil.getInstance().setUserGroupsListToRequest(request, annID, "Announcement");

        // Null criteria loads every UserGroups row; the "usergp" flag is set only when at least
        // one row comes back.
        DataObject usergpdaob = DataAccessUtil.getInstance().get("UserGroups", (Criteria) null);
        if (usergpdaob.containsTable("UserGroups")) {
            request.setAttribute("usergp", "yes");
        }
        if (annID != null && mode != null) {
            if (mode.equals("edit")) {
                try {
                    request.setAttribute("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceAction.functionE"));
                    // setDetailsInForm throws ServiceDeskException when no row matches the id; the
                    // catch below turns that into a failure message and the list page.
                    setDetailsInForm(new Long(annID), form, request);
                    String pageset = request.getParameter("page");
                    request.setAttribute("page", pageset);
                    request.setAttribute("announceID", annID);

                } catch (Exception e) {

                    logger.log(Level.INFO, "Exception in edit: {0}", e);
                    HdServiceDeskUtil.addFailureMessage(request, "Error while fetching the announcement details.", true);
                    return mapping.findForward("viewPage1");
                }
                // The add page is reused for editing, now prefilled and carrying announceID and
                // page.
                return mapping.findForward("newaddpage");

            } else if (mode.equals("delete")) {
                try {
                    // A failed delete is reported as a message but still falls through to the same
                    // list forward as a success.
                    deleteAnnouncement(new Long(annID));
                    request.setAttribute("process", "delete");

                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception in Delete: {0}", e);
                    HdServiceDeskUtil.addFailureMessage(request, "Error while deleting the announcement.", true);

                }
                // delete Announcement
                return mapping.findForward("viewPage1");

            }
        } else if (addButton != null) {
            DataObject addedLev = null;
            try {
                // The transaction covers only the insert and its user-group mapping. Mail and DC
                // run after commit, so their failure cannot undo the saved row.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                addedLev = addAnnounceInfo(form);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                // ANNOUNCEID is read from the DataObject returned by add, which holds the
                // generated key.
                Long announceid = (Long) addedLev.getFirstValue("Announcement", "ANNOUNCEID");
                // Read before setFormValuesNull below, which nulls showInDC.
                String show_using_dc = af.getShowInDC();
                try {
                    // Mail errors are caught separately so the user is told the announcement was
                    // still saved.
                    sendAnnouncementAsMail(announceid, request);
                } catch (Exception exp) {
                    HdServiceDeskUtil.addFailureMessage(request, "Announcement saved. Error while sending mail for announcement.", true);
                }
                request.setAttribute("process", "add");
                af.setAddButton(null);
                setFormValuesNull(af);
                ActionForward forward = mapping.findForward("viewPage");
                String path = forward.getPath();
                logger.log(Level.FINEST, " Action forward path : {0}", path);
                // Example: id 5, select null and fromsource "home" give
                // "...?id=5&select=null&from=home", since a null String concatenates as "null".
                path = path + "?id=" + announceid + "&select=" + select + "&from=" + fromsource;
                forward = new ActionForward(path);
                path = forward.getPath();
                logger.log(Level.INFO, " Action forward path : {0}", path);
                // Only the checkbox value "on", in any case, triggers the DC push. It runs on its
                // own thread so the response does not wait, and any error there never reaches this
                // request.
                if (show_using_dc != null && show_using_dc.equalsIgnoreCase("on")) {
                    final Long announce_id = announceid;
                    Thread announceDCAddThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DCUtil.getInstance().addAnnouncementToDC("AddAnnouncement", announce_id, null);
                        }
                    });
                    announceDCAddThread.start();
                }
                return forward;
            } catch (Exception e) {
                // Any failure in the try lands here, the commit included; after rolling back,
                // control falls through to the viewPage1 forward at the end.
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, add new Announcement.");
                HdServiceDeskUtil.addFailureMessage(request, "Error while adding the Announcement details.", true);
                logger.log(Level.INFO, "Exception in add to db: {0}", e);
            }


        } else if (updateButton != null) {
            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // itemId is the hidden id that setDetailsInForm put in the form for editing. A
                // null or non-numeric value throws from new Long and is handled by the rollback
                // catch below.
                String id = af.getItemId();
                // The same id is passed as annID and is also read again from the form inside
                // saveAnnounceInfo.
                saveAnnounceInfo(request, new Long(id), form);
                ResourcesUtil.getInstance().getUserTransaction().commit();
                Long annoid = new Long(id);
                String show_using_dc = af.getShowInDC();
                try {
                    sendAnnouncementAsMail(annoid, request);
                } catch (Exception exp) {
                    HdServiceDeskUtil.addFailureMessage(request, "Announcement saved. Error while sending mail for announcement.", true);
                }
                request.setAttribute("process", "edit");
                af.setUpdateButton(null);
                setFormValuesNull(af);
                logger.log(Level.FINEST, "Values before returning from update button : {0}", af);

                ActionForward forward = mapping.findForward("viewPage");
                String path = forward.getPath();
                logger.log(Level.FINEST, "Action forward path : {0}", path);
                path = path + "?id=" + annoid + "&select=" + select + "&from=" + fromsource;
                forward = new ActionForward(path);
                path = forward.getPath();
                logger.log(Level.INFO, "Action forward path : {0}", path);
                // Same background DC push as in add, with the "EditAnnouncement" action.
                if (show_using_dc != null && show_using_dc.equalsIgnoreCase("on")) {
                    final Long announce_id = annoid;
                    Thread announceDCEditThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DCUtil.getInstance().addAnnouncementToDC("EditAnnouncement", announce_id, null);
                        }
                    });
                    announceDCEditThread.start();
                }
                return forward;
            } catch (Exception e) {
                // As with add, control continues to the final viewPage1 forward after the
                // rollback.
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, update announcement.");
                HdServiceDeskUtil.addFailureMessage(request, "Error while updating the announcement details.", true);
                logger.log(Level.INFO, "Exception in update to db: {0}", e);
            }

        } else if (mode != null) {
            if (mode.equals("addnew")) {
                request.setAttribute("name", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceAction.functionA"));
                setFormValuesNull(af);
                // The start date defaults to the current time in milliseconds, stored as a String
                // like the values from the database.
                Date today = new Date();
                Long settoday = today.getTime();
                af.setDate_from(settoday + "");
                // This uses the form's from, not fromsource, so a source given only as a request
                // parameter does not prefill.
                if ("problem".equals(from)) {
                    String probId = request.getParameter("PROBLEMID");
                    if (probId != null) {
                        Criteria cr1 = new Criteria(Column.getColumn("Problem", "PROBLEMID"), new Long(probId), QueryConstants.EQUAL);
                        DataObject probObj = DataAccessUtil.getInstance().get("Problem", cr1);
                        Row probRow = probObj.getRow("Problem");
                        af.setTitle(probRow.get("TITLE").toString());
                        // getSolDetails returns maps whose SOLUTIONID entry decides among four
                        // message layouts: both links, solution only, workaround only, or
                        // description only. Each ID is encoded separately for the URL and for the
                        // HTML text.
                        HashMap resolMap = ProblemManagementUtil.getInstance().getSolDetails("Solution", new Long(probId));
                        HashMap workMap = ProblemManagementUtil.getInstance().getSolDetails("WorkAround", new Long(probId));
                        if (resolMap.get("SOLUTIONID") != null && workMap.get("SOLUTIONID") != null) {
                            af.setMessage("<b>" + bnd.getString("sdp.common.desc") + " : </b><br>&nbsp;&nbsp;" + probRow.get("DESCRIPTION").toString() + "<br><br><b>" + bnd.getString("sdp.problem.workaround") + " ID : </b><a href='/AddSolution.do?solID=" + XSSEncoder.getInstance().encodeURL(workMap.get("SOLUTIONID").toString()) + "'>" + XSSEncoder.getInstance().encodeHTML(workMap.get("SOLUTIONID").toString()) + "</a><br><br><b>Solution ID: </b><a href='/AddSolution.do?solID=" + XSSEncoder.getInstance().encodeURL(resolMap.get("SOLUTIONID").toString()) + "'>" + XSSEncoder.getInstance().encodeHTML(resolMap.get("SOLUTIONID").toString()) + "</a>");
                        } else if (resolMap.get("SOLUTIONID") != null) {
                            af.setMessage("<b>" + bnd.getString("sdp.common.desc") + " : </b><br>" + probRow.get("DESCRIPTION").toString() + "<br><br><b>" + bnd.getString("sdp.solution.notificationfeilds.solutionid") + " : </b><a href='/AddSolution.do?solID=" + XSSEncoder.getInstance().encodeURL(resolMap.get("SOLUTIONID").toString()) + "'>" + XSSEncoder.getInstance().encodeHTML(resolMap.get("SOLUTIONID").toString()) + "</a>");
                        } else if (workMap.get("SOLUTIONID") != null) {
                            af.setMessage("<b>" + bnd.getString("sdp.common.desc") + " : </b><br>" + probRow.get("DESCRIPTION").toString() + "<br><br><b>" + bnd.getString("sdp.problem.workaround") + " ID: </b><a href='/AddSolution.do?solID=" + XSSEncoder.getInstance().encodeURL(workMap.get("SOLUTIONID").toString()) + "'>" + XSSEncoder.getInstance().encodeHTML(workMap.get("SOLUTIONID").toString()) + "</a>");
                        } else {
                            af.setMessage("<b>" + bnd.getString("sdp.common.desc") + " : </b><br>" + probRow.get("DESCRIPTION").toString());
                        }
                    }
                } else if ("change".equals(from)) {
                    // Checked again because this branch tests the form value from, while the
                    // earlier check used fromsource.
                    if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                        throw new Exception("License Error : Change Module is not enabled");
                    }
                    String chnId = request.getParameter("CHANGEID");
                    if (chnId != null) {
                        Criteria cr1 = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), new Long(chnId), QueryConstants.EQUAL);
                        DataObject chnObj = DataAccessUtil.getInstance().get("ChangeDetails", cr1);
                        Row chnRow = chnObj.getRow("ChangeDetails");
                        af.setTitle(chnRow.get("TITLE").toString());
                        // The change's resolution row is looked up; chnImpRow is null when none
                        // exists.
                        Criteria cr2 = new Criteria(Column.getColumn("ChangeResolution", "CHANGEID"), new Long(chnId), QueryConstants.EQUAL);
                        DataObject chnImpObj = DataAccessUtil.getInstance().get("ChangeResolution", cr2);
                        Row chnImpRow = chnImpObj.getRow("ChangeResolution");
                        if (chnImpRow != null) {
                            af.setMessage("<b>" + bnd.getString("sdp.common.desc") + " : </b><br>" + chnRow.get("DESCRIPTION").toString());
                        } else {
                            af.setMessage("<b>" + bnd.getString("sdp.common.desc") + " : </b><br>" + chnRow.get("DESCRIPTION").toString());
                        }
                    }
                }
                return mapping.findForward("newaddpage");

            }
        }
        // Default for unmatched modes and for failed add or update.
        return mapping.findForward("viewPage1");
    }

    /**
     * Fills the form for editing from the stored row and puts the selected user groups on the
     * request. Dates stay as millisecond strings. A stored DATE_TO of 0 means no end date and
     * becomes a null form value.
     */
    protected void setDetailsInForm(Long annID, ActionForm form, HttpServletRequest request) throws Exception {
        AnnouncementForm af = (AnnouncementForm) form;

        String format = "dd MMM yyyy HH:mm:ss";
        //annDO to get data from db corresponding to that Criteria
        DataObject annDO = getAnnounceInfo(annID);
        UserGroupUtil.getInstance().setSelectedUserGroupsListToRequest(request, annID, "Announcement");

        //if the Announcement Table having values
        if (annDO.containsTable("Announcement")) {

            af.setItemId(annID.toString());
            // A null DATE_FROM becomes an empty string instead of null.
            Long datefrom = (Long) annDO.getFirstValue("Announcement", "DATE_FROM");
            if (datefrom != null) {
                af.setDate_from(datefrom + "");
            } else {
                af.setDate_from("");
            }

            Long dt = (Long) annDO.getFirstValue("Announcement", "DATE_TO");
            Long zero = new Long(0L);
            if (dt.equals(zero)) {
                af.setDate_to(null);
            } else {
                af.setDate_to(dt + "");
            }

            af.setUserId(((Long) annDO.getFirstValue("Announcement", "USERID")).toString());
            // The flag is exposed both as a request attribute and as the checkbox value "on" or
            // null.
            Boolean view = (Boolean) annDO.getFirstValue("Announcement", "ISPUBLIC");
            request.setAttribute("isPublic", view);
            if (view) {
                af.setIsPublic("on");
            } else {
                af.setIsPublic(null);
            }

            af.setMessage((String) annDO.getFirstValue("Announcement", "MESSAGE"));


            String title = (String) annDO.getFirstValue("Announcement", "TITLE");
            // Stored entity forms of the angle brackets are turned back into literal characters,
            // so "a &lt;b&gt;" shows as "a <b>" in the edit field.
            if (title.contains("&lt;") || title.contains("&gt;")) {
                title = title.replaceAll("&lt;", "<");
                title = title.replaceAll("&gt;", ">");
            }
            af.setTitle(title);

        }
        logger.log(Level.FINEST, "Values in set parameters : {0}", annDO);

    }

    /**
     * Returns a non-empty DataObject for the id, or throws ServiceDeskException with the
     * ER_NO_DATA_EXISTS code, so callers never see an empty result.
     */
    private DataObject getAnnounceInfo(Long annID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annID, QueryConstants.EQUAL);
        DataObject annDO = DataAccessUtil.getInstance().get("Announcement", criteria);
        if (annDO.isEmpty()) {
            ServiceDeskException sde = new ServiceDeskException("Announcement does not exist.");
            sde.setErrorCode(HdServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));//No I18n
            throw sde;
        }
        logger.exiting("Announcement", "getAnnounceInfo", annDO);
        return annDO;
    }

    /**
     * Updates an existing row from the form. DateTime.dateInLong converts the date strings, and an
     * empty end date is stored as 0, matching what setDetailsInForm maps back to null. Unlike add,
     * the message is saved without newline conversion.
     */
    private DataObject saveAnnounceInfo(HttpServletRequest request, Long annID, ActionForm form) throws Exception {
        AnnouncementForm af = (AnnouncementForm) form;

        String format = "dd MMM yyyy HH:mm:ss";
        String announceid = af.getItemId();

        String datefrom = af.getDate_from();
        long date_from = DateTime.dateInLong(datefrom);

        String dateto = af.getDate_to();
        long date_to = 0;
        if (dateto.equals("")) {
            date_to = 0;
        } else {
            date_to = DateTime.dateInLong(dateto);
        }

        String message = af.getMessage();
        String title = af.getTitle();
        String viewto = af.getIsPublic();

        Boolean ispublic = false;
        if (viewto != null && viewto.equals("on")) {
            ispublic = true;
        }

        // HAS_USER_GROUP is true only when the announcement is public and a group array was
        // posted; "on" with no groups yields false.
        Boolean hasusergp = false;
        String[] ugp = af.getSelectedUserGroupsId();
        if (ugp != null && ispublic) {
            hasusergp = true;
        }

        // Re-reading the row and setting only these columns keeps CREATEDDATE and USERID as they
        // were.
        DataObject annDO_before = getAnnounceInfo(annID);
        logger.log(Level.FINEST, "in update  {0}", annDO_before);
        if (annDO_before.containsTable("Announcement")) {
            annDO_before.set("Announcement", "DATE_FROM", date_from);
            annDO_before.set("Announcement", "DATE_TO", date_to);
            annDO_before.set("Announcement", "MESSAGE", message);
            annDO_before.set("Announcement", "TITLE", title);
            annDO_before.set("Announcement", "ISPUBLIC", ispublic);
            annDO_before.set("Announcement", "HAS_USER_GROUP", hasusergp);
        }
        logger.log(Level.FINEST, "in update on the do {0}", annDO_before);
        DataObject annDO_after = ResourcesUtil.getInstance().update(annDO_before);
        // With no effective groups, a non-isMSPLicense install deletes every mapping row for the
        // id, while isMSPLicense still runs handleUserGroups in "edit" mode. Here the id comes
        // from the form's itemId, which execute passes in as annID too.
        if (!hasusergp) {
            if (!HdServiceDeskUtil.getInstance().isMSPLicense()) {
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AnnouncementUGMapping", "ANNOUNCEID"), new Long(announceid), QueryConstants.EQUAL));
            } else {
                UserGroupUtil.getInstance().handleUserGroups(annDO_after, af.getSelectedUserGroupsId(), "edit", "Announcement");
            }
        } else {
            UserGroupUtil.getInstance().handleUserGroups(annDO_after, af.getSelectedUserGroupsId(), "edit", "Announcement");
        }
        logger.log(Level.FINEST, "in update after {0}", annDO_after);
        logger.exiting("AnnouncementForm", "saveAnnounceInfo", annDO_after);
        return annDO_after;
    }

    /**
     * Builds and inserts one new Announcement row from the form, then records its user-group
     * mapping. The generated row is returned for execute to read the new ANNOUNCEID.
     */
    private DataObject addAnnounceInfo(ActionForm form) throws Exception {
        String format = "dd MMM yyyy HH:mm:ss";
        AnnouncementForm af = (AnnouncementForm) form;
        String datefrom = af.getDate_from();
        long date_from = DateTime.dateInLong(datefrom);


        String dateto = af.getDate_to();
        long date_to;
        if (dateto.equals("")) {
            date_to = 0;
        } else {
            date_to = DateTime.dateInLong(dateto);
        }

        String message = af.getMessage();
        if (message != null) {
            // "\r\n" must be replaced first: "a\r\nb" becomes "a<br>b". Doing "\n" first would
            // leave "a\r<br>b".
            message = message.replaceAll("\r\n", "<br>");
            message = message.replaceAll("\n", "<br>");
        }

        String title = af.getTitle();
        String viewto = af.getIsPublic();
        String use = af.getUserId();
        af.getShowInDC();
        // Parses the id set in execute; a missing or non-numeric value throws and aborts the add
        // transaction.
        Long userid = new Long(use);

        Boolean ispublic = false;
        if (viewto != null && viewto.equals("on")) {
            ispublic = true;
        }

        Boolean hasusergp = false;
        String[] ugp = af.getSelectedUserGroupsId();
        if (ugp != null && ispublic) {
            hasusergp = true;
        }

        // CREATEDDATE is set only here, on insert, in milliseconds.
        Date create = new Date();
        long createddate = create.getTime();

        DataObject addLevDO = null;
        DataObject dobj1 = ResourcesUtil.getInstance().constructDataObject();
            Row r_announce = new Row("Announcement");

            r_announce.set("DATE_FROM", date_from);
            r_announce.set("DATE_TO", date_to);
            r_announce.set("MESSAGE", message);
            r_announce.set("TITLE", title);
            r_announce.set("ISPUBLIC", ispublic);
            r_announce.set("CREATEDDATE", createddate);
            r_announce.set("USERID", userid);
            r_announce.set("HAS_USER_GROUP", hasusergp);
            dobj1.addRow(r_announce);
        // The returned DataObject carries the generated ANNOUNCEID needed by handleUserGroups and
        // by execute.
        addLevDO = ResourcesUtil.getInstance().add(dobj1);
        // Without effective groups, only an isMSPLicense install writes any mapping; otherwise no
        // mapping rows are created.
        if (!hasusergp) {
            if (HdServiceDeskUtil.getInstance().isMSPLicense()) {
                UserGroupUtil.getInstance().handleUserGroups(addLevDO, af.getSelectedUserGroupsId(), "add", "Announcement");
            }
        } else {
            UserGroupUtil.getInstance().handleUserGroups(addLevDO, af.getSelectedUserGroupsId(), "add", "Announcement");
        }
        logger.exiting("Announcement", "addannounceInfo", addLevDO);
        return addLevDO;

    }

    /**
     * Clears the editable fields only; userId, the buttons, the selected groups, from and select
     * keep their values.
     */
    private void setFormValuesNull(AnnouncementForm af) {
        af.setDate_from(null);
        af.setItemId(null);
        af.setDate_to(null);
        af.setMessage(null);
        af.setTitle(null);
        af.setIsPublic(null);
        af.setShowInDC(null);

    }

    /**
     * Loads the notification rows for the announcement, left-joined to their recipients. The loop
     * overwrites on each row, so the result is the RECIPIENT_EMAIL of the last row iterated, or
     * null when there are no recipient rows.
     */
    public String getmailIds(Long announceid) throws Exception {
        logger.entering("AnnouncementAction", "getmailIds", new Object[]{announceid});
        SelectQueryImpl announceQuery = new SelectQueryImpl(Table.getTable("Notify_Announcement"));
        announceQuery.addSelectColumn(Column.getColumn("Notify_Announcement", "*"));
        announceQuery.addSelectColumn(Column.getColumn("Notification_Recipients", "*"));
        Join announcementnotifyToRecipients = new Join("Notify_Announcement", "Notification_Recipients", new String[]{"NOTIFICATIONID"},
                new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
        announceQuery.addJoin(announcementnotifyToRecipients);
        Criteria cr = new Criteria(Column.getColumn("Notify_Announcement", "ANNOUNCEID"), announceid, QueryConstants.EQUAL);
        announceQuery.setCriteria(cr);
        DataObject daob = DataAccessUtil.getInstance().get(announceQuery);
        Iterator itr = daob.getRows("Notification_Recipients");
        String emailIds=null;
        while (itr.hasNext()) {
            Row announceRow = (Row) itr.next();
            emailIds =  announceRow.get("RECIPIENT_EMAIL").toString();
        }
        logger.exiting("AnnouncementAction", "getmailIds", new Object[]{emailIds});
        return emailIds;
    }

    /**
     * Sends one mail per entry in notTypes, which holds only "Announcement_Notify", so the loop
     * runs once. titleM carries the template's SUBJECT column and subject its CONTENT column. Both
     * have placeholders filled from daob using the announcement replace list.
     */
    public static void sendMailNotification(String toAddress, DataObject daob,Row announceRow, String ccAddress) throws Exception {
        NotificationUtil nUtil = NotificationUtil.getInstance();
        ArrayList notTypes = new ArrayList();
        notTypes.add("Announcement_Notify");
        for (int count = 0; count < notTypes.size(); count++) {
            String notType = (String) notTypes.get(count);
            DataObject notDO = nUtil.getNotificationDetails(notType);
            Row notRow = notDO.getRow("NotificationContent");
            String type = "E-Mail";
            String titleM = (String) notRow.get("SUBJECT");
            String subject = (String) notRow.get("CONTENT");
            titleM = nUtil.getReplacedString(titleM, daob, NotificationUtil.getReplaceListForAnnouncement());
            logger.log(Level.INFO, "annoucement Id={0}", announceRow.get("ANNOUNCEID"));
            logger.log(Level.INFO, "$$$$$Title$$$$$$" + titleM);
            subject = nUtil.getReplacedString(subject, daob, NotificationUtil.getReplaceListForAnnouncement());
            logger.log(Level.INFO, "$$$$$subject$$$$$$" + subject);
            // In HTML mode, relative links in the body are made absolute before sending as
            // "text/html"; otherwise the plain overload is used.
            if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                subject = nUtil.relativeToAbsoluteURL(subject);
                NotificationFactory.getInstance().sendMailNotification(toAddress, titleM, subject, ccAddress, "text/html");
            } else {
                NotificationFactory.getInstance().sendMailNotification(toAddress, titleM, subject, ccAddress);
            }


        }
    }

    /**
     * Reloads the announcement and mails it only when the TO parameter is non-empty and isPublic1
     * is "on". The two branches on MESSAGE differ only in what they log. execute catches anything
     * thrown here and reports that the announcement was saved.
     */
    public static void sendAnnouncementAsMail(Long announceid,HttpServletRequest request) throws Exception {
        String announceMessage = null;
        String announceTitle = null;
        if (announceid != null) {
            SelectQueryImpl announceQuery = new SelectQueryImpl(Table.getTable("Announcement"));
            announceQuery.addSelectColumn(Column.getColumn("Announcement", "*"));
            Criteria cr = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announceid, QueryConstants.EQUAL);
            announceQuery.setCriteria(cr);
            DataObject daob = DataAccessUtil.getInstance().get(announceQuery);
            Row announceRow = daob.getRow("Announcement");
            // announceTitle and announceMessage are built for logging; the mail itself is rendered
            // from daob by sendMailNotification.
            announceTitle ="Announcement made="+ (String) announceRow.get("TITLE");
            if (announceRow.get("MESSAGE") != null) {
                announceMessage = (String) announceRow.get("MESSAGE");
                String toAddress = null;
                String ccAddress = null;
                String check =request.getParameter("TO");
                String sendMail = request.getParameter("isPublic1");
                 // The CC parameter is read only after TO and the checkbox pass this test.
                 if(request.getParameter("TO")!=null && !check.equals("") && sendMail!=null && sendMail.equals("on")){
                 toAddress = request.getParameter("TO").toString();
                 ccAddress =  request.getParameter("CC").toString();
                 sendMailNotification(toAddress, daob, announceRow, ccAddress);
                 }
                logger.log(Level.INFO, "Announcement message: " + announceMessage + ">> To:" + toAddress + ",CC:" + ccAddress);

            } else {
                announceMessage = null;
                String toAddress = null;
                String ccAddress = null;
                String check =request.getParameter("TO");
                String sendMail = request.getParameter("isPublic1");
                if(request.getParameter("TO")!=null && !check.equals("") && sendMail!=null && sendMail.equals("on")){
                 toAddress = request.getParameter("TO").toString();
                 ccAddress =  request.getParameter("CC").toString();
                sendMailNotification(toAddress, daob, announceRow, ccAddress);
                }
                logger.log(Level.INFO, "Announcement message: ==null >> To:" + toAddress + ",CC:" + ccAddress);
            }
            
        
        }
    }

     /**
      * DC is told about the deletion synchronously, with the same criteria, before the row is
      * removed, so the row still exists during that call. Returns true whenever no exception
      * occurs; exceptions propagate to execute.
      */
     protected boolean deleteAnnouncement(Long annID) throws Exception {
         boolean deleteSuccess  = false;
         Criteria delCriteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), new Long(annID), QueryConstants.EQUAL);
         DCUtil.getInstance().addAnnouncementToDC("DeleteAnnouncement",null,delCriteria);
         ResourcesUtil.getInstance().delete(delCriteria);
         deleteSuccess = true;
        return deleteSuccess;
    }
}
