/*
 * Prepares notification template JSON for output in several passes over the same object. For
 * listings it first loads escalation users from the notification's stored details. It then cleans
 * the users list and, for request notifications, moves it under notify_to as technicians. Each
 * xpath is wrapped in an object; for change, release and request modules the wrapper gets a
 * display name, and xpaths without one are dropped. Subject and content get their variables
 * replaced from each parent in the navigation path, and HTML is stripped from content when
 * notification HTML is off.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.NotificationActionHandler;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserNotificationTransformer extends EntityTransformer {

    private static Logger logger = Logger.getLogger(UserNotificationTransformer.class.getName());

    public UserNotificationTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // Escalation users are resolved only for listings; a single record keeps the users it
        // already has.
        if(listInfo != null){
            updateEscationUsers(entityJSON);
        }
        Field userField = EntityFields.getFieldByName(entity, "users");
        /* Drop empty entries and the department head placeholder from the users list */
        JSONArray users = entityJSON.optJSONArray(userField);
        if(users!=null){
            // Iterates backwards so removing index i does not shift entries still to be checked;
            // e.g. removing index 2 of 4 leaves indexes 0 and 1 in place.
            for (int i = users.length() - 1; i>=0; i--) {
                if (users.isNull(i) || users.getJSONObject(i).optString("name").equals("$DEPT_HEAD$")) {
                    users.remove(i);
                }
            }

            if ("request".equals(entityJSON.optString("module"))) {  //for requests the users are moved under notify_to as technicians
                // users is moved rather than copied, so request notifications carry the list only
                // under notify_to.
                entityJSON.remove(userField);
                entityJSON.getJSONObject("notify_to").put(NotificationActionHandler.NotifyTo.TECHNICIANS.JsonKey(), users);
            }
        }

        Field xpathField = EntityFields.getFieldByName(entity, "xpaths");
        JSONArray xpaths = entityJSON.optJSONArray(xpathField);
        JSONArray newXPaths = new JSONArray();
        if (xpaths != null) {
            for (int i = 0; i < xpaths.length(); i++) {
                if (!xpaths.isNull(i)) {
                    JSONObject xpath = new JSONObject();
                    // Each non-null entry becomes an object holding it under xpath; null entries
                    // are skipped.
                    xpath.put("xpath", xpaths.get(i));
                    String module = entityJSON.optString("module");
                    if(module.equalsIgnoreCase("change") || module.equalsIgnoreCase("release") || module.equalsIgnoreCase("request") ){
                        // The lookup uses the lower-cased module name, so "Change" and "change"
                        // resolve alike.
                        String name = XPathEvaluator.getXPathDisplayName(xpath.optString("xpath"),module.toLowerCase());
                        if (name == null) {
                            continue;   //avoid this xpath which is the not existing xpath.
                        } else {
                            xpath.put("display_name", name);
                        }
                    }
                    newXPaths.put(xpath);
                }
            }
        }

        // xpaths is always replaced by the rebuilt array, so a missing or null xpaths comes out as
        // an empty array.
        entityJSON.put(xpathField, newXPaths);
        // Variables are replaced only under a parent in the navigation path, and not when that
        // path includes change, release or workflow or their stage or status entities.
        if (navInfo != null && !(navInfo.isEntityInPath("change") || navInfo.isEntityInPath("change_stage") || navInfo.isEntityInPath("change_status")|| navInfo.isEntityInPath("workflow")
                || navInfo.isEntityInPath("release") || navInfo.isEntityInPath("release_stage") || navInfo.isEntityInPath("release_status") )) {
            updateWithReplacedVariables(navInfo, entityJSON);
        }

        // Stripping applies to single records and to listings that request content explicitly.
        if(listInfo == null || (listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("content"))){
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            if(!sdUtil.isHtmlEnabledForNotification()){
                entityJSON.put("content", sdUtil.getHTMLStrippedValue(entityJSON.optString("content")));
            }
        }
    }

    /**
     * Replaces users with the escalation technicians for this notification type. users becomes
     * JSON null when the stored details have no escalation id or no AaaUser rows; otherwise it
     * becomes partial technician data for each AaaUser USER_ID in row order. Details without a
     * NotificationContent table leave users untouched.
     */
    private void updateEscationUsers(EntityBeanObject entityJSON) throws Exception {
        String ntype = entityJSON.getString("type");
        DataObject ndob = NotificationUtil.getInstance().getNotificationDetails(ntype);
        if(ndob.containsTable("NotificationContent")){
            Object escId = ndob.getFirstValue("NotificationContent", "ESCALATETOID");
            Field userField = EntityFields.getFieldByName(entity, "users");
            if(escId ==null){
                entityJSON.put(userField, JSONObject.NULL);
            } else {
                if(ndob.getRow(("AaaUser")) == null){
                    entityJSON.put(userField, JSONObject.NULL);
                    return ;
                }
                Iterator iter = ndob.getRows("AaaUser");
                boolean isFirst = true;
                List<Long> userList = new ArrayList<Long>();
                // Both branches add the row's USER_ID, so every AaaUser row contributes one id.
                while(iter.hasNext()){
                    Row curr = (Row) iter.next();
                    if(!isFirst){
                        userList.add((Long)curr.get("USER_ID"));
                        continue;
                    } else{
                        isFirst = false;
                        userList.add((Long)curr.get("USER_ID"));
                    }
                }
                Entity techEntity = Entity.getByName("technician");
                APIHandler handler = EntityLocator.getEntityHandler(techEntity);
                // The cast requires the technician handler to be a DefaultEntityHandler, whose
                // getPartialData builds the array from the collected ids.
                JSONArray refEntityPartialData = ((DefaultEntityHandler) handler).getPartialData(userList.toArray(new Long[0]));
                entityJSON.put(userField, refEntityPartialData);
            }
        }
    }

    /**
     * Walks up the navigation chain by recursion. At each level it replaces variables in subject
     * and content using that level's parent, then repeats with the grandparent until none remains.
     * The parent bean comes from the object's stored parent objects when present; otherwise it is
     * fetched by id through WorkflowSDPODAPIUtil.
     */
    private void updateWithReplacedVariables(NavigationInfo navInfo, EntityBeanObject entityJSON) throws Exception {
        Entity parentEntity = navInfo.getParentEntity();
        Long parentEntityId = navInfo.getParentId();
        String parentEntityName = parentEntity.getName();
        NavigationInfo grandParentInfo = navInfo.getGrandParentInfo();
        EntityBeanObject parentObject = (EntityBeanObject) entityJSON.getParentObject(parentEntityName);
        if(parentObject == null){
            parentObject = WorkflowSDPODAPIUtil.invokeAPIandGetBeanObject(parentEntityName, parentEntityId, grandParentInfo, true);
        }
        APIHandler handler = EntityLocator.getEntityHandler(parentEntity);
        // Only parents with a DefaultEntityHandler replace variables; for other handlers subject
        // and content stay as they are, but the walk up still continues.
        if(handler instanceof DefaultEntityHandler){
            String subject = (String) entityJSON.opt("subject");
            String content = (String) entityJSON.opt("content");

            subject = ((DefaultEntityHandler)handler).replaceVariables(parentEntityId, subject, parentObject, false);
            content = ((DefaultEntityHandler)handler).replaceVariables(parentEntityId, content, parentObject, true);
           
            // Each level works on the text left by the level below, so a variable the parent
            // leaves in place may still be resolved by the grandparent.
            entityJSON.put("subject", subject);
            entityJSON.put("content", content);
        }

        if(grandParentInfo != null){
            updateWithReplacedVariables(grandParentInfo, entityJSON);
        }
    }
}
