/*
 * Struts action that shows announcements for a selected filter and optionally deletes the
 * announcements ticked in the form. execute first normalises the select filter to a numeric
 * string, defaulting to "1". When a delete was requested, it builds an OR criteria over the chosen
 * ids, records it through DCUtil, deletes the matching rows and sets the outcome messages. It then
 * loads the announcement view for the filter and the filter options into the request and forwards
 * to announcePage.
 */
package com.adventnet.servicedesk.home.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.home.form.AnnouncementShowForm;
import com.adventnet.servicedesk.home.util.AnnounceUtilSelectQuery;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 * Action to show and delete the Announcements of the ServiceDesk
 */
public class AnnouncementShowAction extends Action {

    private static Logger logger = Logger.getLogger(AnnouncementShowAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse res) throws Exception {
        // The returned user id is discarded.
        HdServiceDeskUtil.getInstance().getUserId();
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.home"));
        AnnouncementShowForm asf = (AnnouncementShowForm) form;
        String deleteAnnouncement = asf.getDeleteAnnouncement();
        // Default filter used when the form gives none or an unparseable value.
        String select = "1";
        String selStr = asf.getSelect();

        // Parsing normalises the value, so "03" becomes "3". "abc" and " 2 " both keep "1",
        // because parseInt does not trim.
        if (selStr != null && selStr.trim().length() != 0) {
            try {
                Integer selectID = Integer.parseInt(selStr);
                select = selectID.toString();
            } catch (NumberFormatException nfe) {
                logger.log(Level.WARNING, "Invalid select no " + selStr + " : " + nfe.getMessage());
            }
        }
        // Any non-null value triggers the delete path; an empty selection only resets the form.
        if (deleteAnnouncement != null) {
            String[] selectAnn = asf.getSelectAnn();
            // Clears the ticked ids on the form so they do not carry over into the next render.
            String[] temp = new String[0];
            asf.setSelectAnn(temp);
            if (selectAnn != null && selectAnn.length > 0) {
                // A non-numeric id throws NumberFormatException here, before the guarded delete,
                // so it escapes execute.
                Criteria criteria = getCriteria(selectAnn);
                // Records the deletion criteria before the rows are removed, whether or not the
                // delete later succeeds.
                DCUtil.getInstance().addAnnouncementToDC("DeleteAnnouncement", null, criteria);
                request.setAttribute("operationName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.OpDelete"));
                try {
                    // On failure the state and failure message are set, but the list is still
                    // loaded below.
                    deleteAnnouncement(criteria, selectAnn);
                    request.setAttribute("operationState", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.OpDeleteS"));
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.INFO, "Exception while deleting Announcement ");
                    request.setAttribute("operationState", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.OpDeleteF"));
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.deleteErr"), true);
                }
            }
            // Resets the delete flag so a later submission deletes only if it sets the flag again.
            asf.setDeleteAnnouncement(null);
            asf.setSelect(select);
        }

        logger.log(Level.FINEST, " select value is : {0}", select);
        try {

            // Loads the announcements for the chosen filter into the request.
            AnnounceUtilSelectQuery.getInstance().setCVToRequest("announce", select, request);
            ArrayList list = getAsArrayList(request);

            request.setAttribute("SelectArrayList", list);
            request.setAttribute("select", select);
            asf.setSelect(select);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while loading announcements", e);
            // Load failures are logged and rethrown, so no forward is returned.
            throw e;
        }

        return mapping.findForward("announcePage");
    }

    /**
     * Builds id and name pairs for the filter drop-down from the resource bundle. Requesters get
     * three options, because key "3" and its label are dropped; other user types get all four.
     */
    private ArrayList getAsArrayList(HttpServletRequest request) throws Exception {
        logger.log(Level.FINEST, " To get select option as array list.");
        String[] key = {"1", "2", "3", "4"};
        String[] value = {
            ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.select1"),
            ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.select2"),
            ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.select3"),
            ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.select4")
        };
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        if ("Requester".equals(userType)) {

            key = new String[]{"1", "2", "4"};
            value = new String[]{ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.select1"),
                ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.select2"),
                ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.home.announcement.announceShowAction.select4")};

        }
        ArrayList list = new ArrayList();
        // The loop counts from 1, so each index is shifted down by one to read the parallel key
        // and value arrays.
        for (int i = 1; i <= key.length; i++) {
            CommonListForm clf = new CommonListForm();
            clf.setId(key[i - 1]);
            clf.setName(value[i - 1]);
            list.add(clf);
        }
        // Logged at FINER level through the standard exiting call.
        logger.exiting("AnnouncementShowAction", "getAsArrayList", list);
        return list;
    }

    /**
     * ORs one equality per id: ["5","9"] yields ANNOUNCEID = 5 OR ANNOUNCEID = 9. An empty array
     * returns null, which the caller avoids by checking the length first.
     */
    private Criteria getCriteria(String[] selectAnn) {
        Criteria criteria = null;
        for (int i = 0; i < selectAnn.length; i++) {
            logger.log(Level.FINE, "The selected request id is " + selectAnn[i]);
            Criteria c = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), new Long(selectAnn[i]), QueryConstants.EQUAL);
            if (criteria != null) {
                criteria = criteria.or(c);
            } else {
                criteria = c;
            }
        }
        logger.log(Level.FINE, " criteria " + criteria);
        return criteria;
    }

    /**
     * Deletes all rows matching the criteria and returns true once the delete call returns; any
     * exception reaches the caller, which reports the failure.
     */
    protected boolean deleteAnnouncement(Criteria criteria, String[] selectAnn) throws Exception {
        boolean deleteSuccess = false;
        ResourcesUtil.getInstance().delete(criteria);
        deleteSuccess = true;
        return deleteSuccess;
    }

}
