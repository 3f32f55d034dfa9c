/*
 * Handles notifications sent from a release, on top of the generic notification handler. It checks
 * the parent with the GET operation and maps notification types. It stores To and Cc recipients in
 * the release recipient table, reads the stored description back from file when a notification is
 * loaded, and adds the notification type to the parent's history entry.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Entity Handler for ReleaseNotification entity
 */
public class ReleaseNotificationHandler extends NotificationHandler {

    private static Logger logger = Logger.getLogger(ReleaseNotificationHandler.class.getName());

    public ReleaseNotificationHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The parent operation is set to GET on the shared AuthInfo before the inherited check
        // runs, whatever operation is being performed on the notification.
        info.parentOpertionToCheck = EntityOperation.GET;
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    protected void replaceNotificationTypes(NotificationBean notifyBean) {
        ReleaseAPIUtil.getInstance().replaceNotificationTypes(notifyBean, true);
    }

    protected void addRecipientDetails(DataObject notifyDO, NotificationBean notifyBean) throws Exception {
        // to and cc are each written only when present in the bean, into the same recipient table,
        // with TO or CC as the recipient type; a bean with neither writes no recipients.
        if (notifyBean.has("to")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("ReleaseNotification", "ReleaseNotification_Recipients", notifyBean, notifyDO, "TO");
        }
        if (notifyBean.has("cc")) {
            NotificationV3APIUtil.getInstance().addNotificationRecipientsInTable("ReleaseNotification", "ReleaseNotification_Recipients", notifyBean, notifyDO, "CC");
        }
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject notifyDO = super.getEntityDO(id);
        // Fills the DESCRIPTION column of the loaded object from its stored file, so callers of
        // getEntityDO get the description along with the other values.
        NotificationV3APIUtil.getInstance().readDescriptionFromFile("ReleaseNotificationToDesc", notifyDO, "DESCRIPTION");
        return notifyDO;
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        EntityBeanObject eob = super.getPartialFieldsForParentHistory(newdo);
        String type = (String) newdo.getFirstValue("ReleaseNotification", "NOTIFICATIONTYPE");
        eob.put("type", type);
        return eob;
    }
}
