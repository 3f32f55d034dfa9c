/*
 * Migrates request notifications and drafts. getData records the parent id in a class-wide field,
 * stores the parent URL as a transient value and fetches either request_draft or
 * request_notification data. getTransformedEntityData then fills a missing messageid, maps the
 * type to a target code through a static table, drops attachments, trims the subject and filters
 * the to, cc and bcc addresses. Attribute renames differ for drafts, and subject and messageid are
 * listed as safe-string fields.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHandler extends DefaultEntityMigrationHandler {

        private static Logger logger = Logger.getLogger(NotificationHandler.class.getName());
        /**
         * Static, so the last parent id seen is shared by every instance.
         */
        private static Long woID;

        public NotificationHandler() {
            logger.log(Level.INFO, "NotificationHandler instantiated");
        }
        @Override
        public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {

            Long curr_woID = parentEntityDetails.getPrimaryKeyValue();

            if (curr_woID != woID) {
                woID = curr_woID;
            }

            // For example, a parent entity named request with key 12 gives the url "requests/12/".
            entityDetails.setTransientValue("url", parentEntityDetails.getEntityName() + "s" + "/" + parentEntityDetails.getPrimaryKeyValue() + "/");

            // entityName chooses the source endpoint; any name other than draft is treated as a
            // notification.
            if ("draft".equals(entityName)) {
                JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD("request_draft", entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null, false);
                return getTransformedEntityData(entityData);
            } else {
                JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD("request_notification", entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null, false);
                return getTransformedEntityData(entityData);
            }
        }

        @Override
        public String getPluralName() throws Exception {
                    //FIXME take care of irregular inflection
                    return new String(entityName + "s");
        }

        @Override
        public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception
        {
            logger.log(Level.INFO, "Transformed data is before trans {0}", new Object[]{entityData.toString()});
            
            // The return value is ignored, so only changes the base transform makes to entityData
            // itself carry over.
            super.getTransformedEntityData(entityData);
            
            logger.log(Level.INFO, "Transformed data is after trans {0}", new Object[]{entityData.toString()});

            JSONObject entityJSON = null;
            // Notification data lives under notification; otherwise the data must hold a draft
            // object, or get throws.
            if(entityData.has("notification")){
               entityJSON = (JSONObject) entityData.get("notification");
                if(entityJSON.has("messageid"))
                {
                    // A missing or empty messageid is rebuilt from a type prefix and the time
                    // value. For example, type conversation with time value 1700 gives
                    // "conversation@1700", and without a time key the suffix is empty.
                    if (entityJSON.get("messageid") == null || entityJSON.get("messageid") == JSONObject.NULL || entityJSON.get("messageid").equals("")) {
                       String timestamp = "";
                       if (entityJSON.has("time")) {
                          timestamp = entityJSON.getJSONObject("time").get("value").toString();
                       }
                       // The type is read here before the mapping below, so this compares the
                       // source value, and a missing type key throws.
                       if("conversation".equalsIgnoreCase(entityJSON.get("type").toString()))
                       {
                           entityJSON.put("messageid", "conversation@" + timestamp);
                       }
                       else
                       {
                            entityJSON.put("messageid", "chat_conversation@" + timestamp);
                       }
                    }
                }
            }
            else{
                entityJSON = (JSONObject) entityData.get("draft");
            }

            // The type is lowercased for the lookup, and types missing from opToodAttrMap keep
            // their original value.
            String typeinOD = (String) opToodAttrMap.get(entityJSON.get("type").toString().toLowerCase());
            if (typeinOD != null) {
                entityJSON.put("type", typeinOD);
            }
              /**
               * Removing the attachments in the object to avoid duplication as it would be part of the parent object
               */
              if(entityJSON.has("attachments"))
              {
                  entityJSON.remove("attachments");
              }
              /**
              * Restrict subject to 250 characters
              */
              if(entityJSON.has("subject")){
                  // A 300-character subject keeps its first 250 characters, and shorter subjects
                  // stay as they are.
                  String title = entityJSON.optString("subject");
                  if(title != null && title != JSONObject.NULL)
                  {
                      title = title.substring(0, Math.min(title.length(),250) );
                      entityJSON.put("subject", title);
                  }

              }

              // to, cc and bcc are filtered only when they are non-empty arrays.
              if (entityJSON.has("to")) {
                  // optJSONArray gives null for a value that is not an array, and such a value is
                  // left untouched.
                  JSONArray toArray = entityJSON.optJSONArray("to");
                  if (toArray != null && toArray.length() > 0) {
                      toArray = OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(toArray);
                      entityJSON.put("to", toArray);
                  }
              }
              if (entityJSON.has("cc")) {
                  JSONArray ccArray = entityJSON.optJSONArray("cc");
                  if (ccArray != null && ccArray.length() > 0) {
                      ccArray = OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(ccArray);
                      entityJSON.put("cc", ccArray);
                  }
              }
              if (entityJSON.has("bcc")) {
                  JSONArray bccArray = entityJSON.optJSONArray("bcc");
                  if (bccArray != null && bccArray.length() > 0) {
                      bccArray = OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(bccArray);
                      entityJSON.put("bcc", bccArray);
                  }
              }

            return entityData;
        }
        
    /**
     * Maps lowercased source notification types to target type codes; both conversation kinds map
     * to the same code.
     */
    private static HashMap opToodAttrMap = new HashMap();

    static
    {
        opToodAttrMap.put("reply", "REQREPLY");
        opToodAttrMap.put("forward", "REQFORWARD");
        opToodAttrMap.put("email_technician", "REQTECH");
        opToodAttrMap.put("approval", "REQ_APPROVAL");
        opToodAttrMap.put("resend", "RESEND");
        opToodAttrMap.put("system_notification", "SYSTEM");
        opToodAttrMap.put("chat_conversation","CONVERSATION");
        opToodAttrMap.put("conversation","CONVERSATION");
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {

        // Each entry pairs an attribute name with its replacement. Drafts map sent_time and sender
        // to last_updated_time and created_by, while notifications map sent_time to time.
        Map<String, String> renamedAttributes = new HashMap<>();
        renamedAttributes.put("recipient", "recipent");
        renamedAttributes.put("message_id", "messageid");
        renamedAttributes.put("is_public", "show_to_requester");
        if ("draft".equals(entityName)) {  // to handle corresponding field names for request_draft data with request_notification data
            renamedAttributes.put("sent_time", "last_updated_time");
            renamedAttributes.put("sender", "created_by");
        } else {
            renamedAttributes.put("sent_time", "time");
        }

        return renamedAttributes;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {

        // These are the two values that the transform above builds or trims.
        ArrayList list = new ArrayList();
        list.add("subject");
        list.add("messageid");
        return list;
    }
}
