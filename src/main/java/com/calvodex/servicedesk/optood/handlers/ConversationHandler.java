/*
 * Fetches one conversation, a notification nested under a parent entity, through the migration
 * utility and reshapes it for the target side. getData builds a request typed "conversation" and
 * records a URL on the inherited entityDetails. It then fetches the response and passes it to
 * getTransformedEntityData. That method edits the nested "notification" object in place, renaming
 * keys by getOPtoODAtrributeMap, and returns the whole response.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ConversationHandler extends DefaultEntityMigrationHandler {

    private static Logger logger = Logger.getLogger(ConversationHandler.class.getName());

    public ConversationHandler() {
        logger.log(Level.INFO, "ConversationHandler instantiated");
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {

        JSONObject inputJSON = new JSONObject();
        inputJSON.put("type", "conversation");

        // Parent name is pluralised by appending "s", so a parent "request" with key 12 gives
        // "requests/12/"; it is stored before the fetch below.
        entityDetails.setTransientValue("url", parentEntityDetails.getEntityName() + "s/" + parentEntityDetails.getPrimaryKeyValue() + "/");

        // The call gets this entity's plural "notifications" and key, the parent's plural and key,
        // the typed input and the API framework.
        JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(getPluralName(), entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName() + "s", parentEntityDetails.getPrimaryKeyValue(), inputJSON, null, entityDetails.getApiFramework());
        return getTransformedEntityData(entityData);

    }

    @Override
    public String getPluralName() throws Exception {
        return "notifications";
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {

        Map<String, String> optoodAttributeMap = this.getOPtoODAtrributeMap();
        // Edits to this nested object show up in entityData, which is what gets returned.
        JSONObject entityJSON = (JSONObject) entityData.get("notification");

        JSONObject userJSON = new JSONObject();

        // The user with id 4 is read from cache; if its DataObject is empty, sender stays an empty
        // JSON object.
        DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache((long) 4);

        if (!userDO.isEmpty()) {

            userJSON.put("id", String.valueOf(4));
            userJSON.put("name", (String) userDO.getFirstValue("AaaUser", "FIRST_NAME"));
            Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER");
            String email_id = null;
            // Without the contact table the email stays null, and org.json's put with a null value
            // drops the key.
            if(userDO.containsTable("AaaContactInfo")) {
                email_id = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
            }
            userJSON.put("email_id", email_id);
            userJSON.put("is_vipuser", isVIPUser);
        }

        // The rename loop maps "sender" to "recipent" and "from" to "sender"; HashMap iteration
        // order decides which runs first.
        entityJSON.put("sender", userJSON);


        entityJSON.put("type", "CONVERSATION");
        entityJSON.put("module", "request");
        // Read before the loop, which moves "sent_time" to "time"; afterwards get("sent_time")
        // would throw.
        entityJSON.put("messageid", ((JSONObject) entityJSON.get("sent_time")).get("value"));
//        Renaming the Attribute Keys based on the OPTOOD transformation mappings
        if (optoodAttributeMap != null) {
            for (Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
                String attributeName = entry.getKey();
                // Only keys present are moved: the value is copied to the target name, overwriting
                // any value there, then the old key is removed.
                if (entityJSON.has(attributeName)) {
                    entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
                    entityJSON.remove(attributeName);
                }
            }
        }

        if (entityJSON.has("attachments")) {
            entityJSON.remove("attachments");
        }

        if (entityJSON.has("subject")) {
            String title = entityJSON.optString("subject");
            if (title != null && title != JSONObject.NULL){
                // Caps the subject at 250 characters, so a 300-character subject keeps its first
                // 250.
                title = title.substring(0, Math.min(title.length(), 250));
                entityJSON.put("subject", title);
            }
        }

        // Only non-empty recipient arrays are replaced with the filtered result of
        // removeinvalidmailaddress.
        if(entityJSON.has("to") && entityJSON.optJSONArray("to").length() > 0) {
            entityJSON.put("to",OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("to")));
        }

        if(entityJSON.has("cc") && entityJSON.optJSONArray("cc").length() > 0) {
            entityJSON.put("cc",OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("cc")));
        }
        return entityData;
    }

    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        // Keys are source attribute names and values are target names; a fresh map is built on
        // each call.
        Map<String, String> renamedAttributes = new HashMap<String, String>();
        renamedAttributes.put("title", "subject");
        renamedAttributes.put("from", "sender");
        renamedAttributes.put("sender", "recipent");
        renamedAttributes.put("sent_time", "time");
        return renamedAttributes;
    }

    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list=new ArrayList<String>();
        list.add("subject");
        list.add("messageid");

        return list;
    }
}
