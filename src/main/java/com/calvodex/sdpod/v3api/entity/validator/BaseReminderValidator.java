/*
 * Prepares reminders for add and update before the base validation runs. A date is required. When
 * the reminder is new, or its date or remind_before changed, a one-time "Reminder" scheduler is
 * attached. New reminders get their module from the navigation's parent entity, and updates that
 * change nothing are rejected. Unless basic validation is skipped, a notify time in the past is
 * refused and the scheduler start is moved to that notify time.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class BaseReminderValidator extends DefaultEntityValidator
{
    public BaseReminderValidator(Entity entity)
    {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityOperation op = apiRequest.operation;

        if (newBean != null)
        {
            // A missing or JSON-null date fails with 4001 on "date" before anything else.
            if (!newBean.has("date") || newBean.isNull("date"))
            {
                throw new SDPAPIException("date", 4001);
            }

            long newDate = newBean.optJSONObject("date").optLong("value");

            // On ADD a scheduler is always built; on UPDATE only when the date value or
            // remind_before differs from the stored reminder, e.g. the same date with
            // remind_before changed from 10 to 30 rebuilds it.
            if( op.equals(EntityOperation.ADD) || oldBean.optJSONObject("date").optLong("value") != newDate
                    || oldBean.optLong("remind_before") != newBean.optLong("remind_before"))
            {
                JSONObject scheduler= new JSONObject();
                scheduler.put("schedule_name", "Reminder");
                scheduler.put("start_time", new JSONObject().put("value",newDate));
                scheduler.put("frequency", "once");
                newBean.put("scheduler", EntityBeanObject.getNewBeanObject(Entity.getByName("scheduler"), scheduler));
            }
            NavigationInfo info = apiRequest.navigationInfo;
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
            // New reminders get their associated module from the parent entity in the navigation
            // info.
            if(op.equals(EntityOperation.ADD))
            {
                newBean.put("associated_module",getModule(info));
            }
            else if (op.equals(EntityOperation.UPDATE))
            {
                if(diff.isEmpty())
                {
                    throw new SDPAPIException("common.nothing.to.save",4001);
                }
                // A status in the diff whose internal_name is unchanged still counts as nothing to
                // save.
                if(diff.keySet().contains("status"))
                {
                    String oldStatus  = oldBean.getJSONObject("status").getString("internal_name");
                    String newStatus  = newBean.getJSONObject("status").getString("internal_name");
                    if(oldStatus.equals(newStatus))
                    {
                        throw new SDPAPIException("common.nothing.to.save",4001);
                    }
                }
            }

            if (!apiRequest.requestPolicy.skipBasicValidation)
            {
                // The notify time derived from date and remind_before must not lie in the past, or
                // error 5002 is raised.
                Long new_notification_time = ReminderAPIUtil.getInstance().calculateNotifyMillis(newBean.optJSONObject("date"), newBean.optLong("remind_before"));
                if (new_notification_time < System.currentTimeMillis())
                {
                    throw new SDPAPIException("sdp.reminder.remtimeerr", 5002);
                }
                // Only a scheduler rebuilt above carries its start; one kept from the stored reminder has its id alone.
                if(newBean.has("scheduler") && !newBean.isNull("scheduler") && newBean.optJSONObject("scheduler").has("start_time")){
                    // The scheduler then fires at the notify time, not at the reminder date
                    // itself.
                    newBean.optJSONObject("scheduler").optJSONObject("start_time").put("value",new_notification_time);
                }
            }
            super.validateAndPreProcess(oldBean, newBean);
        }
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return super.validate(diff, currentBean, apiRequest);
    }

    /**
     * Returns null without navigation info; a parent entity with no module id fails with 4001 on
     * associated_module.
     */
    public EntityBeanObject getModule(NavigationInfo info) throws Exception
    {
        if(info!=null)
        {
            JSONObject module=new JSONObject();
            Long moduleID= SDModuleUtil.getEntityID(info.getParentEntity().getName());
            if(moduleID==null)
            {
                throw new SDPAPIException(4001,"associated_module");
            }
            module.put("id",moduleID);
            return EntityBeanObject.getNewBeanObject(Entity.getByName("module"),module);
        }
        return null;
    }
}
