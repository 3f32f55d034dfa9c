/*
 * Cleans each exported support group JSON before it is written. For each reference field it does
 * one of three things. A group escalation field has its escalation users trimmed to those also
 * listed as the group's technicians. A deleted group has its technician list replaced with all
 * technicians of its site. Each role association has its support_group link removed. Top-level UDF
 * values whose fields SupportGroupUDFFieldBackupHandler recorded as referencing another entity are
 * also removed, which needs that handler to have processed the UDF fields first.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupBackupHandler extends ExportInstanceAPIHandler {

    public SupportGroupBackupHandler()
    {
    }
    
    @Override
    protected Boolean preInvokeForEntityJSON(final InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, final JSONObject fetchedResultantJSON) throws Exception {
      // The entity's reference fields decide which branches run, and each field matches at most
      // one branch.
      final Entity entityOBj = Entity.getByName(instanceBREntity.getAPIEntityName());
        try {
            List<Field> refEntityFields = EntityFields.getRefEntityFields(entityOBj);
            for (Field field : refEntityFields) {
                // Checks the referenced entity name rather than the field name, so any field
                // pointing to group_escalation is handled.
                if ("group_escalation".equalsIgnoreCase(field.getRefEntityName()) && fetchedResultantJSON.optJSONObject(field.getName()) != null) {
                    JSONArray escaltaionUserArray = fetchedResultantJSON.getJSONObject(field.getName()).getJSONArray("escalation_users");
                    JSONArray technicanArray = fetchedResultantJSON.getJSONArray("technicians");
                    Iterator<Object> escalationIterator = escaltaionUserArray.iterator();
                    while (escalationIterator.hasNext()) {
                        JSONObject escalationUserJSON = (JSONObject) escalationIterator.next();
                        Boolean escalationUserFound = false;
                        for (Object techJSONObject : technicanArray) {
                            final JSONObject techJSON = (JSONObject) techJSONObject;
                            // IDs are compared as primitive longs; for example, escalation user 5
                            // is kept only if some technician has id 5.
                            if ((escalationUserJSON.getLong("id") == techJSON.getLong("id"))) {
                                escalationUserFound = true;
                                break;
                            }
                        }
                        if (!escalationUserFound) {
                            escalationIterator.remove();
                        }
                    }
                } else if ("technicians".equalsIgnoreCase(field.getName())) {
                    // Only deleted groups are changed; a missing "deleted" key throws here and
                    // lands in the catch below.
                    if (fetchedResultantJSON.getBoolean("deleted")) {
                        // A missing or null site leaves siteID null when it is passed to
                        // getAllTechnician.
                        Long siteID = null;
                        if (fetchedResultantJSON.has("site") && !fetchedResultantJSON.isNull("site")) {
                            siteID = fetchedResultantJSON.getJSONObject("site").getLong("id");
                        }
                        final Map<Long, String> techList = ServiceDeskUtil.getInstance().getAllTechnician(siteID);
                        // The technician IDs are written as strings, each in its own object under
                        // "id".
                        JSONArray techJSON = new JSONArray(techList.keySet().stream().map(id -> new JSONObject().put("id", id.toString())).collect(Collectors.toList()));
                        fetchedResultantJSON.put(field.getName(), techJSON);
                    }
                } else if ("role_associations".equalsIgnoreCase(field.getName())) {
                    if (fetchedResultantJSON.has("role_associations") && !fetchedResultantJSON.isNull("role_associations")) {
                        JSONArray roleAssociationArray = fetchedResultantJSON.getJSONArray("role_associations");
                        for (int i = 0; i < roleAssociationArray.length(); i++) {
                            roleAssociationArray.getJSONObject(i).remove("support_group");
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // Any failure is printed and swallowed, so the group's remaining fields are left
            // unprocessed and the method still returns false.
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    protected void modifyEntityJSONFieldValue(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceBREntity, String fieldName, JSONObject fetchedResultantJSON) throws Exception {
        // Only top-level udf_fields that hold at least one value are filtered.
        if (parentInstanceBREntity == null && "udf_fields".equalsIgnoreCase(fieldName) && !fetchedResultantJSON.getJSONObject(fieldName).isEmpty()) {
            List<String> supportGroupUDFFieldsWithReferenceEntityList = (List<String>) getSpecialHandlingObject().get(SupportGroupUDFFieldBackupHandler.SUPPORTGROUP_UDFFIELDS_WITH_REFERENCE_ENTITY);
            if (supportGroupUDFFieldsWithReferenceEntityList != null) {
                //Drop UDF fields that reference another entity
                for (String udfFieldName : supportGroupUDFFieldsWithReferenceEntityList) {
                    fetchedResultantJSON.getJSONObject(fieldName).remove(udfFieldName);
                }
            }
        }
    }
}
