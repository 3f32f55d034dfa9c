/*
 * Marks stored translations as outdated when a record of a translatable entity is added, or when
 * an update changes one of its translated fields. Entities without translated fields, and requests
 * that carry the for_translation transient value, are skipped. The module name comes from the
 * category of a udf_field or from the field that owns an option. A thread-local ignore_operation
 * flag is held around the translation calls, and any exception is logged rather than thrown.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class TranslationListener implements EntityGlobalListener {

    private static final Logger LOGGER = Logger.getLogger(TranslationListener.class.getName());

    @Override
    public void listen(EntityEvent event) {
        try {
            Entity entity = event.getEntity();
            List translatedFields = EntityFields.getTranslatedFields(entity);

            boolean isTranslatedValueChanged = false;
            // For Translation Flag will be used to tell that this request is to update translation . if this is true then we will not mark any translation as out dated
            Object forTranslation = event.request.getTransientValue("for_translation");
            if(!translatedFields.isEmpty() && forTranslation == null) {

                if (event.getType().equals(EventType.UPDATE)) {
                    // The keys of differingValues are the changed field names, so one translated
                    // field among them is enough to set the flag.
                    Set<String> translationFieldValuesChanged = event.differingValues.keySet();
                    for(Object transateableObj : translatedFields) {
                        Field transateableField = (Field) transateableObj;
                        if(translationFieldValuesChanged.contains(transateableField.getName())) {
                            isTranslatedValueChanged = true;
                            break;
                        }
                    }
                }

                // Adds always continue past this point. Updates continue only when a translated
                // field changed, and other event types stop here.
                if (event.getType().equals(EventType.ADD) || isTranslatedValueChanged) {

                    boolean isFeatureUser = false;
                    String moduleName = null;

                    // For Feature User UDF base Category is sufficient
                    if (entity.getName().equals("udf_field") && event.new_beanobj.has("category")) {
                        isFeatureUser = true;
                        moduleName =  event.new_beanobj.getEntityBeanObject("category").getString("name").toLowerCase();
                        // Task and worklog categories get a request_ prefix, so "Task" becomes
                        // "task" and then "request_task", while "Incident" stays "incident".
                        moduleName =  !"task".equals(moduleName) && !"worklog".equals(moduleName) ? moduleName : "request_"+moduleName;
                    }
                    // If Option entity then need to find the Module
                    if (entity.isDescendantOf(Entity.getByName("option")) && event.new_beanobj.has("field")) {
                        String fieldId = event.new_beanobj.getEntityBeanObject("field").getString("id");
                        // get the module
                        Long moduleID = CustomModuleUtil.getEntityIDForField(Long.valueOf(fieldId));
                        moduleName =  SDModuleUtil.getModuleDetails(moduleID).getName();
                    }
                    // The flag is removed in the finally block, so later operations on this thread
                    // do not see it even when the translation calls throw.
                    APIContext.getThreadLocal().put("ignore_operation",true);
                    try {
                    // moduleName is still null for entities matched by neither branch above, and
                    // the request_ form is what gets checked here.
                    if(TranslationUtil.getInstance().isTranslationEnabled(moduleName, entity.getName(),isFeatureUser)){
                        if ("request_task".equals(moduleName) || "request_worklog".equals(moduleName)) {
                            // After the enabled check passes, "request_task" becomes "base_task"
                            // and "request_worklog" becomes "base_worklog" for the outdating call.
                            moduleName = StringUtils.replace(moduleName, "request_","base_");
                        }
                        // translated field value has been changed so we will mark all enabled translation as outDated
                        TranslationUtil.getInstance().handleOutDatedTranslations(entity.getName(), moduleName, false);
                    }
                    } finally {
                        APIContext.getThreadLocal().remove("ignore_operation");
                    }
                }
            }

        } catch (Exception e) {
            // Failures are logged and swallowed, so listen never throws to its caller.
            LOGGER.log(Level.SEVERE, "Error while moving translation status to outdated", e);
        }
    }
}
