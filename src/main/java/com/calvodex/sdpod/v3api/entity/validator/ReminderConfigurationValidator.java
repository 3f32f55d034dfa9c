/*
 * Validates and prepares a reminder configuration that sits under a parent entity such as a
 * survey. On add, validateAndPreProcess builds a daily scheduler starting at the next occurrence
 * of the remind_at time, stores the parent entity name as the module, and for a survey_main parent
 * fills in the notification template's type, name, module and display name. On update, it rebuilds
 * the scheduler only when the reminder is enabled and remind_at changed; otherwise it reverts
 * changed fields. Both paths then run the base preprocessing. validate adds range checks on the
 * limits, the time of day, and the survey reminder template's subject and content.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReminderConfigurationValidator extends DefaultEntityValidator{

    private static final Logger LOGGER = Logger.getLogger(ReminderConfigurationValidator.class.getName());

    public ReminderConfigurationValidator(Entity entity){
        super(entity);
    }


    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        LOGGER.log(Level.INFO,  "Inside validateAndPreProcess for ReminderConfigurationValidator");
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The operation and navigation info come from the request held in APIContext, not from the
        // beans, so this method only works inside an API call.
        EntityOperation operation = apiRequest.operation;
        NavigationInfo info = apiRequest.navigationInfo;
        // A null newBean skips everything, including the base preprocessing at the end.
        if(newBean!=null){
            if( EntityOperation.ADD.equals(operation)){

                // remind_at is a time of day given as hours, minutes and seconds; getNextStartTime
                // treats any missing part as 0.
                JSONObject timeDiff = newBean.getJSONObject("remind_at");
                JSONObject scheduleJson = new JSONObject();
                scheduleJson.put("start_time",new JSONObject().put("value",getNextStartTime(timeDiff)));
                // Fills scheduleJson in place; the returned reference is the same object and is
                // not needed.
                getDefaultScheduleJSON(scheduleJson);

                // getModule throws 4001 when there is no parent entity, so an add outside a parent
                // fails here before the scheduler is attached.
                newBean.put("module",getModule(info));
                newBean.put("scheduler", EntityBeanObject.getNewBeanObject(Entity.getByName("scheduler"), scheduleJson));
                if(info.getParentEntity() != null && "survey_main".equals(info.getParentEntity().getName())){
                    EntityBeanObject notificationTemplate = newBean.getEntityBeanObject("notification_template");
                    notificationTemplate.put("type","Survey_Reminder_Template");
                    // getSurveyNameForTemplate casts the request to a sub-request and reads the
                    // parent survey's name, so this branch relies on being reached through a
                    // nested survey call.
                    String surveyName = getSurveyNameForTemplate(apiRequest);
                    notificationTemplate.put("name",surveyName);
                    notificationTemplate.put("module","Reminder");
                    notificationTemplate.put("display_name","sdp.calendar.reminder");
                }

            } else if(EntityOperation.UPDATE.equals(operation)){


                // The diff tells which fields the update touched; both branches below act only on
                // those keys.
                Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);

                // A missing is_enabled counts as disabled and takes the revert branch.
                if(newBean.has("is_enabled") && newBean.getBoolean("is_enabled")){
                    JSONObject scheduler = new JSONObject();

                    // The start time is recomputed only when remind_at itself changed; an
                    // unchanged time leaves the scheduler map empty.
                    if(diff.containsKey("remind_at")){
                        Long newRemindTime = getNextStartTime(newBean.getJSONObject("remind_at"));
                        scheduler.put("start_time",new JSONObject().put("value",newRemindTime));
                    }

                    // With an empty map no scheduler is put on the bean, so the stored schedule
                    // stays as it was.
                    if(!scheduler.isEmpty()){
                        if(!scheduler.has("start_time")){
                            scheduler.put("start_time",new JSONObject().put("value",getNextStartTime(oldBean.getJSONObject("remind_at"))));
                        }
                        getDefaultScheduleJSON(scheduler);
                        newBean.put("scheduler", EntityBeanObject.getNewBeanObject(Entity.getByName("scheduler"), scheduler));
                    }
                } else{
                    // reminder disabled: keep the old values for everything except the enabled flag
                    for(String key: diff.keySet()){
                        // is_enabled is the one changed field kept, so a disable request still
                        // takes effect; the match ignores case.
                        if(!key.equalsIgnoreCase("is_enabled")){
                            newBean.put(key,oldBean.get(key));
                        }
                    }
                }
            }
            // Runs after the scheduler bean is attached, so the base preprocessing sees the built
            // schedule.
            super.validateAndPreProcess(oldBean, newBean);
        }

    }


    @Override
    public boolean validate(Map<String, FieldDiff> map, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
        LOGGER.log(Level.INFO,  "Inside validate for ReminderConfigurationValidator");
        // The base result is returned unchanged; this method only adds checks that fail by
        // throwing.
        boolean isValidated = super.validate(map, currentBean, apiRequest);

        // The checks apply only when the bean is the reminder configuration itself, not a related
        // entity passing through the same validator.
        if("reminder_configuration".equals(currentBean.getEntityOrRelationName())){

            // Absent or null fields fail with 4012, while present but out-of-range values fail
            // with 4001.
            if(!currentBean.has("is_enabled") || currentBean.isNull("is_enabled")){
                throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.enabled"), 4012);
            }

            Long notifyLimit = currentBean.has("notification_limit")? currentBean.getLong("notification_limit") : null;
            // Accepted range is 1 to 9 inclusive; for example 0 and 10 are both rejected.
            if(notifyLimit == null || notifyLimit <= 0 || notifyLimit > 9){
                throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.notification.limit",new Object[]{"1","9"}), 4001);
            }

            JSONObject remindAtJson = currentBean.getJSONObject("remind_at");
            long hours = remindAtJson.has("hours") ? remindAtJson.getLong("hours") : 0;
            long minutes = remindAtJson.has("minutes") ? remindAtJson.getLong("minutes") : 0;
            long seconds = remindAtJson.has("seconds") ? remindAtJson.getLong("seconds") : 0;
            // Each part must be a valid clock value: 23:59:59 is the latest accepted time, and
            // hours 24 or minutes 60 are rejected.
            if(hours < 0 || hours>=24 || minutes < 0 || minutes>=60 || seconds < 0 || seconds>=60){
                throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.invalid.time"),4001);
            }

            Long remindAfterDays = currentBean.has("remind_after_days")? currentBean.getLong("remind_after_days") : null;
            // Same 1 to 9 inclusive range as notification_limit.
            if(remindAfterDays == null || remindAfterDays <= 0 || remindAfterDays > 9){
                throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.days.limit",new Object[]{"1","9"}), 4001);
            }

            JSONObject notifyTemplate = currentBean.getJSONObject("notification_template");
            String type = null;
            if(notifyTemplate.has("type")){
                type = notifyTemplate.getString("type");
            }
            // Templates with no type or another type skip the subject and content checks entirely.
            if(type != null){
                if(type.equals("Survey_Reminder_Template")){

                    if(!notifyTemplate.has("subject") || notifyTemplate.isNull("subject")){
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.subject.empty"), 4012);
                    }
                    String subject = notifyTemplate.getString("subject");
                    // The subject must be 1 to 150 characters.
                    if(subject.isEmpty()){
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.survey.email.subject.error"), 4001);
                    } else if (subject.length() > 150){
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.subject.limit"), 4001);
                    }

                    if(!notifyTemplate.has("content") || notifyTemplate.isNull("content")){
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("admin.survey.reminder.content.empty"),4012);
                    }
                    String content = notifyTemplate.getString("content");
                    if(content.isEmpty()){
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.survey.email.description.error"), 4001);
                    } else if ( ! content.contains("$SurveyLink") ) {
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.admin.survey.necessary.surveylink"), 4001);
                    }

                }
            }
        }

        return isValidated;
    }
    /**
     * Takes the current date and time in the default time zone and sets only hour, minute and
     * second, so milliseconds remain from the current time. If that moment is not after now, it
     * moves one day ahead. For example, at 14:00 an input of {hours:9} gives tomorrow 09:00, while
     * {hours:18} gives today 18:00.
     */
    public Long getNextStartTime(JSONObject timeDiff){
        LOGGER.log(Level.INFO, "getting the next occurring time for schedule");
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, timeDiff.has("hours") ? timeDiff.getInt("hours"):0);
        calendar.set(Calendar.MINUTE, timeDiff.has("minutes") ? timeDiff.getInt("minutes"):0);
        calendar.set(Calendar.SECOND, timeDiff.has("seconds") ? timeDiff.getInt("seconds"):0);
        if(calendar.getTimeInMillis() <= System.currentTimeMillis()){
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the parent entity's name, for example survey_main, which becomes the reminder's
     * module value.
     */
    public String getModule(NavigationInfo info) throws Exception{
        if(info == null || info.getParentEntity() == null){
            throw new SDPAPIException("parent module cannot be empty",4001);
        }
        return info.getParentEntity().getName();
    }

    public String getSurveyNameForTemplate(APIRequest apiRequest){
        // The cast fails for a request that is not a sub-request; the survey bean is taken from
        // the parent request's input.
        EntityBeanObject surveyMainBean = ((APIRequest.SubApiRequest) apiRequest).getParentRequest().inputData.getCurrentBeanObject();
        if(surveyMainBean != null && surveyMainBean.has("survey_name") && !surveyMainBean.isNull("survey_name")){
            String surveyName = surveyMainBean.getString("survey_name");
            // The result is "Survey:" + the survey name with the current helpdesk's string form
            // appended directly; null is returned when the survey has no name.
            return "Survey:"+surveyName+MDHThreadLocal.getHelpdesk().toString();
        }
        return null;
    }

    /**
     * Overwrites these four keys on the given object to make a never-ending daily schedule named
     * survey_reminder, and returns the same object.
     */
    public JSONObject getDefaultScheduleJSON(JSONObject scheduleJSON )  throws Exception {
        scheduleJSON.put("repeat_every","1");
        scheduleJSON.put("repeat_end",new JSONObject().put("never",true));
        scheduleJSON.put("frequency","daily");
        scheduleJSON.put("schedule_name","survey_reminder");

        return scheduleJSON;
    }

}
