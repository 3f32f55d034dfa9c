/*
 * Guards and announces the link between a problem and a change. On an ADD request, beforeDBEvent
 * rejects the link with SDPAPIException 4008 when the problem id in the request's "problemID"
 * transient value already has a ProblemToChangeMapping row. After the write, afterDBEvent emails
 * the change's technician a "ProblemAssociated" notice on ADD, or "ProblemDetached" for any other
 * event type. It sends only when that notification is enabled and the technician has an email
 * address.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ProblemChangeAssociationListener implements EntityListener {

    private static Logger logger = Logger.getLogger(ProblemChangeAssociationListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityListener.super.afterDBEvent(event);
        // The new bean exists on add and the old bean on removal, so both events can read the
        // change and the problem.
        EntityBeanObject eob = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
        NotificationUtil nUtil = NotificationUtil.getInstance();
        ProblemAndChangeUtil pcUtil = ProblemAndChangeUtil.getInstance();
        ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
        Long changeId= eob.getEntityBeanObject("change").getId();
        // The problem id is read as a string and placed verbatim into the $Problems placeholder.
        String idString = (String)eob.getJSONObject("problem").get("id");
		String noticationAction = EventType.ADD.equals(event.getType()) ? "ProblemAssociated" : "ProblemDetached";
        if (nUtil.isNotificationEnabled(noticationAction)) {
			DataObject notDO = nUtil.getNotificationDetails(noticationAction);
			Row notRow = notDO.getRow("NotificationContent");
			DataObject changeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(String.valueOf(changeId));
			// The recipient is the change's technician. A null or empty email address skips
			// sending.
			Long userid = (Long)changeDO.getFirstValue("ChangeDetails", "TECHNICIANID");
			String emailId = HdServiceDeskUtil.getInstance().getUserEMailID(userid);
			if (emailId != null && !emailId.equals("")) {
				String title = (String)notRow.get("SUBJECT");
				String subject = (String)notRow.get("CONTENT");
				// "$ProblemsCount" is replaced before "$Problems". Otherwise "$ProblemsCount"
				// would become "<id>Count". The count is always "1", because one association is
				// handled per event.
				title = StringUtils.replace(title, "$ProblemsCount", "1");
				title = StringUtils.replace(title, "$Problems", idString);
				title = nUtil.getReplacedString(title, changeDO, nUtil.getReplaceListForChange());
				title = pcUtil.replaceLink(title, changeId, "Change");
				subject = StringUtils.replace(subject, "$ProblemsCount", "1");
				subject = StringUtils.replace(subject, "$Problems", idString);
				subject = cmUtil.getReplacedString(subject, changeDO, nUtil.getReplaceListForChange(), null, null);
				// The returned table supplies the final "subject" and "content" passed to
				// sendNotification.
				Hashtable ht = cmUtil.replaceLink(title, subject, userid, changeId);
				pcUtil.sendNotification(changeId, emailId, (String)ht.get("subject"), (String)ht.get("content"), new Long(1L), null, "CH_NOT_TECH", "Change");
			}

		}

    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

        APIRequest apiRequest = event.request;
        // Only ADD requests are checked. Other operations pass through unchanged.
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            Long problemID = (Long)apiRequest.getTransientValue("problemID");
            // problemID is read from the request's transient values. A problem with any existing
            // mapping row makes the check below fail.
            Criteria crit = new Criteria(Column.getColumn("ProblemToChangeMapping", "PROBLEMID"), problemID, QueryConstants.EQUAL);
            DataObject daOb = DataAccessUtil.getInstance().get("ProblemToChangeMapping", crit);
            if (!daOb.isEmpty()) {
                // The problem is already associated to a change
                throw new SDPAPIException(4008);
            }
        }

    }

}
