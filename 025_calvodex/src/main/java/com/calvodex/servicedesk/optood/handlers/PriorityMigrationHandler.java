/*
 * Customizes the default entity migration for a group of archive entities; most overrides branch
 * on the inherited entityName, so one handler serves requests, tasks, notes, worklogs,
 * notifications, conversations, task comments and priority. The overrides supply per-entity
 * settings, namely plural names, field lists, field-name pairs, custom-field filters and
 * dependents, and they also reshape records. getTransformedEntityData runs the parent transform
 * first and then edits the JSON object stored under the entity's own name. getSubEntityIdList
 * narrows worklogs under a request with a database query, and every unmatched case falls back to
 * the parent class.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriorityMigrationHandler extends DefaultEntityMigrationHandler {
    
    private static Logger logger = Logger.getLogger(PriorityMigrationHandler.class.getName());
    
    public PriorityMigrationHandler() {
        logger.log(Level.INFO,"PriorityMigrationHandler instantiated");
    }

    @Override
    public List<Map<String,String>> getUdfModuleList() throws Exception {
        // Always returns a one-element list; for entity names other than the two handled here,
        // that single map is empty rather than absent.
        List<Map<String,String>> udfModuleMap = new ArrayList<>();
        Map<String,String> udfMap = new HashMap<>();
        // Requests name only the module, while tasks also give a table-name pattern ending in *.
        if(entityName.equals("archive_request")) {
            udfMap.put("module", "REQUEST");
        }
        else if(entityName.equals("archive_task")) {
            udfMap.put("tablename", "Task_*");
            udfMap.put("module", "TASK");
        }
        udfModuleMap.add(udfMap);
        return udfModuleMap;
    }
    
    @Override
    public Criteria getUDFCriteria() throws Exception {
        // Only requests get a custom-field filter; every other entity gets null from this method.
        if(entityName.equals("archive_request")) {
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Additional_Fields*", 2);
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Multi_Fields*", 2));
            criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Heavy_Fields*", 2));
            Criteria criteria1 = new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), "resources", 1);
            criteria1 = criteria1.or(new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), null, 0));
            // A row must pass all three parts: TABLENAME checked against one of the three request
            // field-table patterns, FIELD_GROUP checked against either "resources" or null, and
            // IS_UDF checked against true.
            Criteria criteria2 = criteria.and(criteria1).and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0));
            return criteria2;
        }
        return null;
    }

    @Override
    public String getPluralName() throws Exception {
        // Entities not listed here keep the plural name the parent class derives.
        if(entityName.equals("archive_note")) {
            return "notes";
        } else if(entityName.equals("archive_task")) {
            return "tasks";
        } else if(entityName.equals("archive_worklog")) {
            return "worklogs";
        } else if(entityName.equals("archive_notification")) {
            return "notifications";
        }    else if(entityName.equals("archive_task_comment")) {
            return "comments";
        }
        return super.getPluralName();
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        // For tasks and notifications, the parent's URL segment is stored as a transient value
        // before delegating. An "s" is appended to the parent name, so a parent named request with
        // key 42 gives "requests/42/".
        if(entityName.equals("archive_task")||entityName.equals("archive_notification")) {
            entityDetails.setTransientValue("url", parentEntityDetails.getEntityName()+"s/"+ parentEntityDetails.getPrimaryKeyValue() + "/");
        } 
        return super.getData(parentEntityDetails);
    }

    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        // The parent transform runs first, so the edits below act on its output. The record sits
        // under the key equal to entityName, so that key must exist or get throws.
        entityData = super.getTransformedEntityData(entityData);
        JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        if(entityName.equals("archive_notification")) {
            // A notification whose messageid key is present but null or empty gets an id built
            // from its time value.
            if(entityJSON.has("messageid") && (entityJSON.get("messageid") == null || entityJSON.get("messageid") == JSONObject.NULL || entityJSON.get("messageid").equals(""))) {
                String timestamp = "";
                if(entityJSON.has("time")) {
                    // Without a time key the suffix stays empty, giving for example
                    // "conversation@".
                    timestamp = entityJSON.getJSONObject("time").get("value").toString();
                }
                // The type key must be present, since JSONObject.get throws when a key is missing.
                // A type matching "conversation" in any case gets the conversation@ prefix;
                // anything else gets chat_conversation@.
                if("conversation".equalsIgnoreCase(entityJSON.get("type").toString())) {
                    entityJSON.put("messageid","conversation@"+timestamp);
                }
                else {
                    entityJSON.put("messageid","chat_conversation@"+timestamp);
                }
            }
            // Request conversations are rewritten as generic conversations, and time must be an
            // object here for the cast. messageid is then overwritten with the raw time value,
            // replacing any id built above. The fixed color also keeps the random color step at
            // the end from running for these records.
            if(entityJSON.get("type").equals("REQ_CONVERSATION"))
            {
                entityJSON.put("type","CONVERSATION");
                entityJSON .put("module","request");              
                entityJSON.put("is_conversation",true);
                entityJSON.put("messageid",((JSONObject)entityJSON.get("time")).get("value"));
                entityJSON.put("color","#ff0000");
            }
        } else if(entityName.equals("archive_request")) {
            // Resolution content longer than 65535 characters is cut to its first 65535, so a
            // 70000-character text loses its last 4465.
            if(entityJSON.has("resolution") && (entityJSON.optJSONObject("resolution") != null) && (entityJSON.optJSONObject("resolution").has("content"))) {
                String resolutionContent = entityJSON.optJSONObject("resolution").optString("content");
                if(resolutionContent.length() > 65535) {
                    entityJSON.optJSONObject("resolution").put("content", resolutionContent.substring(0,65535));
                }
            }
            // Tags are rebuilt into a new array rather than edited in place. Each tag is made
            // safe, stripped of commas and cut to 50 characters, so "a,b" becomes "ab".
            if(entityJSON.optJSONArray("tags") != null) {
                JSONArray tagsArray = entityJSON.optJSONArray("tags");                
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < tagsArray.length(); i++) {
                    String tag = convertToODSDPSafeString(tagsArray.optString(i));
                    tag = tag.replace(",","");                                                  //tag shouldn't have comma
                    if(tag.length() > 50) {
                        tag = tag.substring(0,50);
                    }
                    newArray.put(tag);
                }
                entityJSON.put("tags",newArray);
            }
            // Configuration items are dropped from every migrated request.
            entityJSON.remove("configuration_items");
        } else if(entityName.equals("archive_task")) { 
            // The nested estimated effort object is flattened into three top-level fields and then
            // removed. opt yields null for a missing part, and org.json's put with a null value
            // removes that key.
            if(entityJSON.has("estimated_effort")) {
                JSONObject estimatedEffort = entityJSON.getJSONObject("estimated_effort");
                entityJSON.put("estimated_effort_hours", estimatedEffort.opt("estimated_effort_hours"));
                entityJSON.put("estimated_effort_minutes", estimatedEffort.opt("estimated_effort_minutes"));
                entityJSON.put("estimated_effort_days", estimatedEffort.opt("estimated_effort_days"));
                entityJSON.remove("estimated_effort");
            }
        }
        // Applies to every entity type: a color key that is present but empty or JSON null is
        // replaced with a random palette entry prefixed with "#". A missing color key stays
        // absent.
        if((entityJSON.has("color")) && (("").equals(entityJSON.get("color")) || (entityJSON.get("color") == JSONObject.NULL))) {
            String[] colorsList = {"000000","000033","000066","000099","0000cc","0000ff","006600","006633","006666","006699","0066cc","0066ff","00ff00","00ff33","00ff66","00ff99","00ffcc","00ffff","990000","990033","990066","990099","9900cc","9900ff","996600","996633","996666","996699","9966cc","9966ff","999900","999933","999966","999999","9999cc","9999ff","ff0000","ff0033","ff0066","ff0099","ff00cc","ff00ff","ff6600","ff6633","ff6666","ff6699","ff66cc","ff66ff","ffff00","ffff33","ffff66","ffff99","ffffcc","ffffff","0c0c0c","393939","666666","939393","c0c0c0","cfcfcf"};
            SecureRandom r = new SecureRandom();
            // The palette has 60 entries, so nextInt yields an index from 0 to 59 and any entry
            // can be picked.
            int randomNumber = r.nextInt(colorsList.length);
            entityJSON.put("color", "#"+colorsList[randomNumber]);
        }
        return entityData;
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception{
        // Field names per entity that get the safe-string conversion. Each matching case returns
        // its own fresh list, and an entity without a case gets an empty list.
        ArrayList<String> list = new ArrayList<>();
        if(entityName.equals("archive_request")) {
            list.add("subject");
            list.add("impact_details");
            list.add("sla_violated_group");
            list.add("sla_violated_technician");
            list.add("fr_sla_violated_group");
            list.add("fr_sla_violated_technician");
            list.add("requester_ack_comments");
            list.add("closure_code");
            list.add("closure_comments");
            list.add("impact");
            list.add("status");
            list.add("mode");
            list.add("sla");
            list.add("department");
            list.add("site");
            list.add("service_category");
            list.add("approval_status");
            list.add("group");
            list.add("priority");
            list.add("level");
            list.add("category");
            list.add("subcategory");
            list.add("item");
            list.add("urgency");
            list.add("request_type");
            list.add("primary_asset");
            return list;
        } 
        if(entityName.equals("archive_task")) {
            list.add("title");
            list.add("group");
            list.add("status");
            list.add("priority");
            list.add("type");
            return list;
        }
        
        if(entityName.equals("archive_worklog")) {
            list.add("type");
            return list;
        }
        if(entityName.equals("archive_notification") || entityName.equals("archive_conversation")) {
            list.add("subject");
            return list;
        }
        if(entityName.equals("priority")) {
            list.add("name");
            list.add("description");
        }
        return list;
    }
    
    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        // Entries pair one field name with another for each entity; entities without a case get an
        // empty map.
        Map<String, String> renamedAttributes = new HashMap<>();
        if(entityName.equals("archive_task_comment")) {
            renamedAttributes.put("content", "comment");
        } else if(entityName.equals("archive_worklog")) {
            renamedAttributes.put("other_cost", "other_charge");
            renamedAttributes.put("owner_cost", "tech_charge");
            renamedAttributes.put("total_cost", "total_charge");
            renamedAttributes.put("created_time", "recorded_time");
        } else if(entityName.equals("archive_task")) {
            renamedAttributes.put("type", "task_type");
        }
        return renamedAttributes;
    }
    
    @Override
    public ArrayList<String> getHTMLFieldNames() {
        // Requests list resolution besides description. Task comments use "comment", the name
        // paired with "content" in the attribute map above.
        ArrayList<String> htmlFieldNames = new ArrayList<>();
        if(entityName.equals("archive_task") || entityName.equals("archive_notification") || entityName.equals("archive_conversation") || entityName.equals("archive_note")) {
            htmlFieldNames.add("description");
        }
        if(entityName.equals("archive_request")) {
            htmlFieldNames.add("description");
            htmlFieldNames.add("resolution");
        }
        if(entityName.equals("archive_task_comment")) {
            htmlFieldNames.add("comment");
        }
        return htmlFieldNames;
    }

    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
        // Only worklogs under a request take the query path; all other sub-entities use the parent
        // lookup.
        if( ("archive_worklog".equals(subEntityDetails.getEntityName())) && ("archive_request".equals(subEntityDetails.getParentEntityName())) ){
            Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
            ArrayList<Long> subEntityIdList = new ArrayList<>();
            // Both definitions are read as a table name and a column joined by a colon, so "T:C"
            // gives table T and column C. A definition without a colon makes indexOf return -1,
            // and substring then throws. The foreign key's table part is ignored, and the primary
            // key's table is used for both columns.
            String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
            String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
            int index = primaryKeyDefinition.indexOf(':');
            String tableName = primaryKeyDefinition.substring(0, index);
            String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());
            index = foreignKeyDefinition.indexOf(':');
            String foreignKeyColumn = foreignKeyDefinition.substring(index + 1, foreignKeyDefinition.length());

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            // Matches sub-entity rows whose foreign key column holds this entity's primary key
            // value.
            Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
            // worklogs already linked to a task are left out
            SelectQuery subquery = new SelectQueryImpl(Table.getTable("Arc_TaskToCharge"));            
            subquery.addSelectColumn(Column.getColumn("Arc_TaskToCharge", "CHARGEID"));
            // The CHARGEID values of Arc_TaskToCharge form a subquery, and the primary key column
            // is checked against it.
            DerivedColumn column = new DerivedColumn("CHARGEID",subquery);
            sql.setCriteria(criteria.and(new Criteria(Column.getColumn(tableName, primaryKeyColumn), column, 9)));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            // If the result has no rows for the table, the list comes back empty. Each row's
            // primary key is cast to Long, so that column must hold Long values.
            if (dob.containsTable(tableName)) {
                Iterator itr = dob.getRows(tableName);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    subEntityIdList.add((Long) row.get(primaryKeyColumn));
                }
            }
            return subEntityIdList;
        }
        return super.getSubEntityIdList(subEntityDetails);
    }
    
    @Override
    public List<String> getDependentsList() throws Exception {
        // Requests and tasks name their custom-field entities as dependents; any other entity has
        // none.
        List<String> dependentsList = new ArrayList<String>();
        if(entityName.equals("archive_request")) {
              dependentsList.add("request_udf_field");
        } else if(entityName.equals("archive_task")) {
              dependentsList.add("task_udf_field");
        }
        return dependentsList;
    }
}
