package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.ZiaPredictionModule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Static helpers that schedule AI training and solution vectorization. Methods that loop over
 * portals switch the thread's helpdesk and restore it in finally.
 */
public class AIConfigUtil {

    private static AIConfigUtil confUtil = null;
    private static Logger logger = Logger.getLogger(AIConfigUtil.class.getName());

    /**
     * The instance is created on first call and reused after that.
     */
    public static AIConfigUtil getInstance() throws Exception {
        logger.entering("AIConfigUtil", "getInstance()");
        if (confUtil == null) {
            confUtil = new AIConfigUtil();
        }
        logger.exiting("AIConfigUtil", "getInstance()");
        return confUtil;
    }

    /**
     * Only type "Periodic" takes the periodic path. Any other value is calendar-scheduled under
     * "AITrainingSchedule". Errors, including a missing "type", are logged by message only and not
     * rethrown.
     */
    public static void addTrainingJob(Long jobID, JSONObject jsonObject) {

        try {
            String jobClass = null;
            logger.log(Level.INFO, "scheduler json::{0}", jsonObject);
            Object type = jsonObject.get("type");
            if (type.equals("Periodic")) {
                TrainingScheduler.handlePeriodicScheduling(jobID, jsonObject);
            } else {
                TrainingScheduler.handleCalendarScheduling(jobID, jsonObject, "AITrainingSchedule");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage());
        }

    }

    /**
     * For each portal, every prediction except "approvalprediction" uses its "request" module
     * bean. Only beans with their action enabled, on portals that are not retired or
     * license-expired, are considered.
     */
    public static void addDefaultAITraining() throws Exception {
        Long moduleId = null;
        String action = "";
        HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> portalwisePrediction = AIUtil.getZiaModulePredictions();
        Long helpdeskid = MDHThreadLocal.getHelpdesk();
        try {
            if (portalwisePrediction != null) {
                for (Long portalid : portalwisePrediction.keySet()) {
                    HashMap<String, HashMap<String, ZiaPredictionModule>> predictionmap = portalwisePrediction.get(portalid);
                    for (String prediction : predictionmap.keySet()) {
                        if (!prediction.equals("approvalprediction")) {
                            HashMap<String, ZiaPredictionModule> modulewisepredictionbean = predictionmap.get(prediction);
                            ZiaPredictionModule predictionbean = (ZiaPredictionModule) modulewisepredictionbean.get("request");
                            if (predictionbean.getActionEnabled()) {
                                moduleId = predictionbean.getId();
                                action = predictionbean.getAction();
                                // The thread's helpdesk is switched to this portal before its
                                // checks and scheduling. The finally block puts back the caller's
                                // value.
                                MDHThreadLocal.setHelpdeskId(portalid);
                                logger.log(Level.INFO, "Training started for portalid::{0}::moduleid::{1}", new Object[]{portalid, moduleId});
                                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalid)) {
                                    logger.log(Level.INFO, "Training started for the active portals::{0}", new Object[]{portalid});
                                    Long jobId = null;
                                    logger.log(Level.INFO, "action::{0}", action);
                                    JSONObject dataJson = null;
                                    boolean needTraining;
                                    if ("parser".equals(action)) {
                                        dataJson = ZiaParser.getInstance().readParserDataJson();
                                        // Parser training is needed only when no parser data JSON
                                        // exists, not when a model check fails.
                                        needTraining = dataJson == null;
                                    } else {
                                        needTraining = !AIUtil.modelAvailable(action, moduleId);
                                    }
                                    if (needTraining) {
                                        logger.log(Level.INFO, "Going to add default training for {0}", action);
                                        jobId = AIUtil.getTrainingJobID(moduleId);
                                        // A null job id means nothing is scheduled for this
                                        // module.
                                        if (jobId != null) {
                                            addTrainingSchedule(jobId, "AITrainingSchedule");
                                        }
                                    } else {
                                        logger.log(Level.INFO, "Model already available for {0}", action);
                                        if ("parser".equals(action)) {
                                            logger.log(Level.INFO, "Going to initialise the NLBot for {0} in a schedule", portalid);
                                            jobId = AIUtil.getTrainingJobID(moduleId);
                                            if (jobId != null) {
                                                addTrainingSchedule(jobId, "AIParserInitSchedule");
                                            }
                                        }
                                    }

                                } else {
                                    logger.log(Level.INFO, "Default training is not done for the retired/expired portal::{0}", new Object[]{portalid});
                                }
                            }
                        }
                    }
                }
            }

        } finally {
            MDHThreadLocal.setHelpdeskId(helpdeskid);
        }
    }

    /**
     * Assumes every portal has an "approvalprediction" entry with a "request" bean. The portal id
     * comes from the bean, not from the map key.
     */
    public static void addApprovalPredictionTraining() throws Exception {
        HashMap<Long, HashMap<String, HashMap<String, ZiaPredictionModule>>> portalwisePrediction = AIUtil.getZiaModulePredictions();
        Long helpdeskid = MDHThreadLocal.getHelpdesk();
        try {
            if (portalwisePrediction != null) {
                for (Long portalid : portalwisePrediction.keySet()) {
                    HashMap<String, HashMap<String, ZiaPredictionModule>> predictionmap = portalwisePrediction.get(portalid);
                    HashMap<String, ZiaPredictionModule> modulewisepredictionbean = predictionmap.get("approvalprediction");
                    ZiaPredictionModule predictionbean = (ZiaPredictionModule) modulewisepredictionbean.get("request");
                    Long portalID = predictionbean.getPortalId();
                    Long moduleId = predictionbean.getId();
                    MDHThreadLocal.setHelpdeskId(portalID);
                    if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)) {
                        logger.log(Level.INFO, "Approval Prediction training started for the active portal::{0}", portalID);
                        Long jobId = AIUtil.getTrainingJobID(moduleId);
                        if (jobId != null) {
                            addTrainingSchedule(jobId, "AITrainingSchedule");
                            logger.log(Level.INFO, "Approval Prediction training is scheduled during startup");
                        }
                    } else {
                        logger.log(Level.INFO, "Approval Prediction training is not done for the retired/expired portal::{0}", portalID);
                    }
                }
            }
        } finally {
            MDHThreadLocal.setHelpdeskId(helpdeskid);
        }
    }

    /**
     * An empty id means the bulk schedule for all solutions.
     */
    public static void addVectorSolutionSearchSchedule() {
        addVectorSolutionSearchSchedule("");
    }

    //schedules vectorization of all solutions, or of a single solution when solutionId is given
    public static void addVectorSolutionSearchSchedule(String solutionId) {
            String scheduleFrequency = "Once";
            //solution ID is appended to the schedule name to map each solution ID with a schedule
		//if solution ID is empty, create bulk schedule, else create schedule for single solution
            String scheduleName = solutionId.isEmpty() ? "ZiaSolVecSearchTask" : "ZiaSolVecSearchTask" + "_" + solutionId;

            // Date parts come from today's date formatted as dd-MM-yyyy, e.g. "05-03-2024" gives
            // day 05, month 03, year 2024.
            SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
            java.util.Calendar calInsta = java.util.Calendar.getInstance();
            java.util.Date date = calInsta.getTime();
            String formattedDate = dateFormater.format(date);

            Properties prop = new Properties();
            prop.put("workflowName", "ZiaSolVecSearchTemplate");
            prop.put("scheduleName", scheduleName);
            prop.put("scheduleType", scheduleFrequency);
            // A one-time run set one minute ahead of now, e.g. 14:30 schedules 14:31.
            prop.put("timeOfDay", com.adventnet.servicedesk.setup.util.CalendarScheduler.getConvertedTime(calInsta.get(Calendar.HOUR_OF_DAY), calInsta.get(Calendar.MINUTE) + 1));
            prop.put("dateOfMonth", com.adventnet.servicedesk.setup.util.CalendarScheduler.getDayOfDate(formattedDate));
            prop.put("monthOfYear", com.adventnet.servicedesk.setup.util.CalendarScheduler.getMonthOfDate(formattedDate));
            prop.put("yearOfDecade", com.adventnet.servicedesk.setup.util.CalendarScheduler.getYearOfDate(formattedDate));

            logger.log(Level.INFO, "Schedule {0} Properties : {1}", new Object[]{scheduleFrequency, prop});

            com.adventnet.servicedesk.setup.util.CalendarScheduler scheduler = new com.adventnet.servicedesk.setup.util.CalendarScheduler();
            // Only single-solution schedules are deleted first, so saving a solution again
            // replaces its pending schedule instead of adding a second one.
            if(scheduleName.contains("_")){ //remove any existing schedule for this solution before adding it again
                deleteVectorSolutionSearchSchedule(scheduleName);
            }
		scheduler.addSchedule(prop);
    }
    
    /**
     * Failures are logged and not rethrown.
     */
    public static void deleteVectorSolutionSearchSchedule(String scheduleName){
        try{
            logger.log(Level.INFO,"ZIA:: Deleting Schedule : {0}",scheduleName);
            com.adventnet.servicedesk.setup.util.CalendarScheduler scheduler = new com.adventnet.servicedesk.setup.util.CalendarScheduler();
            scheduler.deleteExistingCalendarSchedules(scheduleName);
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"ZIA:: Exception occurred while deleting schedule "+scheduleName,e);
        }
    }

    /**
     * A one-time schedule at the current hour and minute under the given name, e.g.
     * "AITrainingSchedule" or "AIParserInitSchedule".
     */
    public static void addTrainingSchedule(Long jobId, String scheduleName) throws Exception {
        JSONObject scheduler = new JSONObject();
        SimpleDateFormat dateFormater = new SimpleDateFormat("dd-MM-yyyy");
        Calendar calInsta = Calendar.getInstance();
        Date date = calInsta.getTime();
        scheduler.put("type", "Once");
        scheduler.put("date", dateFormater.format(date));
        scheduler.put("hour", date.getHours());
        scheduler.put("minutes", date.getMinutes());
        TrainingScheduler.handleCalendarScheduling(jobId, scheduler, scheduleName);
    }
}
