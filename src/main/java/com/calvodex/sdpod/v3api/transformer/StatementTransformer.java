/*
 * Converts workflow statement records between stored and API form. transformEntityJSON rewrites
 * each statement attribute field present on the bean into its module-specific value through
 * WorkflowUtil. If any such field was present, WorkflowUtil then transforms the whole statement.
 * putInJSONObject parses untyped fields whose security attributes declare a JSONObject or
 * JSONArray type from their string value before storing them.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatementTransformer extends EntityTransformer{

        public StatementTransformer(Entity entity) {
            super(entity);
        }

        @Override
        public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo,Map additionalInfo,NavigationInfo navInfo) throws Exception {
            super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
            try {
                // The bean must be a StatementBean whose module object carries a name; otherwise
                // the failure is caught below.
                String module = ((StatementBean)entityJSON).getModule().getString("name");
                boolean hasAttributes = false;
                for (Field attr : WorkflowUtil.getStatementAttributeFields()) {
                    if (entityJSON.has(attr)) {
                        Object value = WorkflowUtil.getInstance(module).getTransformedStatementAttributeValue(attr.getName(), (StatementBean) entityJSON);
                        entityJSON.put(attr, value);
                        hasAttributes = true;
                    }
                    
                }
                // The whole-statement transform runs once, after all attributes are converted, and
                // only if at least one attribute field was present.
                if (hasAttributes) {
                    WorkflowUtil.getInstance(module).getTransformedStatement((StatementBean) entityJSON);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure above, including the casts, surfaces as SDPAPIException with code
                // 4004 and the original message.
                throw new SDPAPIException(ex.getMessage(), 4004);
            }
        }

        @Override
        public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
            // Only fields with no declared type but with a security attribute map are parsed here;
            // all others pass straight to the base method unchanged.
            if (field!= null && field.getType() == null && field.getSecurityAttr() != null){
                String type = field.getSecurityAttr().optString("type");
                if ("JSONObject".equals(type)) {
                    // approval_rule holds a bare id, so it is wrapped as {"id": value}; other
                    // JSONObject fields hold JSON text that is parsed, e.g. the string {"a":1}
                    // becomes an object.
                    JSONObject valueObj = "approval_rule".equals(field.getName())?new JSONObject().put("id", value):new JSONObject((String)value);
                    super.putInJSONObject(entityJSON, field, valueObj, listInfo);
                } else if ("JSONArray".equals(type)) {
                    // The string is parsed as a JSON array; a type other than these two leaves the
                    // field unset.
                    super.putInJSONObject(entityJSON, field, new JSONArray((String)value), listInfo);
                }
            } else {
                super.putInJSONObject(entityJSON, field, value, listInfo);
            }
        }
    }
