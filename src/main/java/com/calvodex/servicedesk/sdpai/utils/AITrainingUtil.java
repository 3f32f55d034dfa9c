/*
 * Runs model training jobs for AI modules, started either by a scheduled task or directly by job
 * id. The TaskContext entry point reads the job id, user id and schedule name from task tables,
 * then joins the other overloads in the four-argument handleTrainingJob. That method loads the job
 * through the API and the module through AIModuleDAO. It binds the module's portal before training
 * and removes it afterwards. Schedules named with the AIUserTrainingSchedule prefix go to
 * doUserInitiatedTraining and all others to doDefaultModuleTraining. Both build a
 * TrainingParameter and hand it to ZiaOperationHandler.trainData, sometimes after AIUtil has
 * prepared a dataset.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AITrainingUtil
{
	private static AITrainingUtil aiUtil = null;
	
	private static Logger logger = Logger.getLogger(AITrainingUtil.class.getName());
	
	/**
	 * Creates the instance on the first call and returns the stored one on later calls; the
	 * entering and exiting logs trace each call.
	 */
	public static AITrainingUtil getInstance() throws Exception
	{
		logger.entering("AITrainingUtil", "getInstance()");
		if(aiUtil == null)
		{
			aiUtil = new AITrainingUtil();
		}		
		
		logger.exiting("AITrainingUtil", "getInstance()");
		
		return aiUtil;
	}
	
	/**
	 * Always returns a map with JOB_ID, USER_ID and SCHEDULE_NAME keys; any value not found, or
	 * not reached because of an exception, stays null.
	 */
	private static HashMap getTaskDetails(TaskContext context)
	{
		HashMap taskMap = new HashMap(3);
		Long jobId = null;
		Long userId = null;
		String scheduleName = null;		
		
		try
		{
			DataObject taskDO = context.getTaskInputDO();

			if(taskDO.containsTable("Task_Input"))
			{
				// The task instance id links the scheduler's Task_Input row to the AI_Task_Input
				// row that holds the job and user.
				Long taskID = (Long)taskDO.getFirstValue("Task_Input", "INSTANCE_ID");

				DataObject jobDO = DataAccessUtil.getInstance().get("AI_Task_Input", new Criteria(Column.getColumn("AI_Task_Input", "INSTANCE_ID"), taskID, QueryConstants.EQUAL));

				if(jobDO.containsTable("AI_Task_Input"))
				{
					jobId = (Long)jobDO.getFirstValue("AI_Task_Input", "JOBID");
					userId = (Long)jobDO.getFirstValue("AI_Task_Input", "USERID");
				}   			
			}

			// The schedule lookup runs even if the job lookup found nothing, so a schedule name
			// can be returned with a null job id.
			if(context.getScheduleID() != null)
			{
				DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), context.getScheduleID(), QueryConstants.EQUAL));
				if(scheduleDO.containsTable("Schedule"))
				{
					scheduleName = (String)scheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");            	
				}
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		taskMap.put("JOB_ID", jobId);
		taskMap.put("USER_ID", userId);
		taskMap.put("SCHEDULE_NAME", scheduleName);
		
		logger.log(Level.INFO, "Task Map : "+taskMap);

		return taskMap;		
	}
	
	/**
	 * A null job from the API is turned into an exception; it and every other failure are logged
	 * by message only and not rethrown, so callers cannot tell success from failure.
	 */
	public static void handleTrainingJob(Long jobId, Long userId, String scheduleName, String operation) 
	{
		logger.log(Level.FINE, "handletrainingjob::operation::{0}", operation);
		try
		{   
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
			TrainingJob job = (TrainingJob)apiRequest.er.getData();
			
			logger.log(Level.FINE, "job details::"+job);
			
			if(job == null) throw new Exception("Invalid job Id : "+jobId);
			
			logger.log(Level.FINE, "module::"+job.getModule());
			
			AIModule aimodule = AIModuleDAO.getInstance().getModule(job.getModule());
			
			// The portal is loaded before any training call, and the finally block removes it even
			// when loading the module or training fails.
			MDHThreadLocal.loadHelpdeskDetails(aimodule.getPortalId());
			
			// A null schedule name, as from the jobId-only overload, always takes the default
			// training path.
			if(scheduleName != null && scheduleName.startsWith("AIUserTrainingSchedule"))
			{				
				doUserInitiatedTraining(job, aimodule, operation, userId);							
			}
			else
			{				
				doDefaultModuleTraining(job, aimodule, operation);
			}   
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage());
		}
		finally
		{
			MDHThreadLocal.removeHelpdesk();
		}
	}
	
	/**
	 * Passes null user and schedule, so this entry always runs default module training.
	 */
	public static void handleTrainingJob(Long jobId, String operation)
	{
		handleTrainingJob(jobId, null, null, operation);
	}
	
	/**
	 * Resolves the job, user and schedule from the task's input tables before delegating; a null
	 * job id then fails inside the API call and is only logged.
	 */
	public static void handleTrainingJob(TaskContext context, String operation)
	{
		HashMap taskMap = getTaskDetails(context);

		Long jobId = (Long)taskMap.get("JOB_ID");
		Long userId = (Long)taskMap.get("USER_ID");
		String scheduleName = (String)taskMap.get("SCHEDULE_NAME");		
		
		handleTrainingJob(jobId, userId, scheduleName, operation);
	}
	
	/**
	 * Runs as the system user. For "create" it first restores the default approval model if
	 * needed, then trains the active custom model only when its output file is missing, or starts
	 * a first model when none exists. For "update" it retrains directly; any other operation does
	 * nothing. Errors inside are logged, not rethrown.
	 */
	public static void doDefaultModuleTraining(TrainingJob job, AIModule aimodule, String operation) throws Exception
	{   	
		logger.log(Level.INFO, "addDefaultModuleTraining started");   

		TrainingParameter trParams = new TrainingParameter();
		// One TrainingParameter is reused through every step, so flags set earlier stay in place
		// unless a later branch sets them again.
		trParams.setJob(job)
		.setAimodule(aimodule)
		.setOperation(operation)
		.setActionName(aimodule.getAction()) 
		.setUserID(HdServiceDeskUtil.getInstance().getSystemUser());

		logger.log(Level.FINE, "trparams::"+trParams);
		
		String modelId = null;

		// Failures in this block are logged and not rethrown. The exit log follows.
		try
		{
			if(operation.equalsIgnoreCase("create"))
			{
				if(aimodule.getAction().equalsIgnoreCase("approvalprediction"))
				{	
					String defModel = ZIAModelDAO.getInstance().getDefaultApprovalModelID();

					logger.log(Level.INFO,"default model::" + defModel);

					if(defModel != null)
					{	
						// Trained models are looked for as files named by model id under
						// rootDir/ZIA/output; an existing file means that model needs no
						// retraining.
						String modelPath = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "output"+ File.separator +defModel; 

						logger.log(Level.FINE,"default modelpath::"+ modelPath);

						File mfile = new File(modelPath);				

						logger.log(Level.FINE,"default modelpath::{0}::file exists::{1}", new Object[]{modelPath, mfile.exists()});

						if(mfile.exists() != true)
						{
							trParams.setPositiveJSON(null).setNegativeJSON(null).setRestoreToDefault(true);

							ZiaOperationHandler.getInstance().trainData(trParams);
						}
					}
					else
					{	
						// With no default approval model recorded, an initial training restores
						// the default.
						trParams.setInitialTraining(true).setPositiveJSON(null).setNegativeJSON(null).setRestoreToDefault(true);

						ZiaOperationHandler.getInstance().trainData(trParams);
					}
				}

				// The active custom model is checked for every action, including
				// approvalprediction after the default step above.
				ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel(aimodule.getId());

				logger.log(Level.INFO,"custommodel::" + customModel);	

				if(customModel != null)
				{		       
					String modelString = customModel.getModelId();										
					String modelPath = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "output"+ File.separator + modelString; 

					logger.log(Level.FINE,"custom modelpath::"+ modelPath);

					File mfile = new File(modelPath);				

					logger.log(Level.FINE, "custom modelpath::{0}::file exists::{1}", new Object[]{modelPath, mfile.exists()});

					if(mfile.exists() != true)
					{
						// These two actions retrain as an "update" with the row count of the
						// custom data; the other flags are reset because the default step may have
						// set them.
						if(aimodule.getAction().equalsIgnoreCase("approvalprediction") || aimodule.getAction().equalsIgnoreCase("reopenprediction"))
						{  			   					  
							trParams.setPositiveJSON(null).setNegativeJSON(null).setInitialTraining(false).setRestoreToDefault(false).setOperation("update");
							Long recordCount = AIUtil.getTrainingRecordCount(aimodule.getAction(), "custom");
							job.setRows(recordCount);

							ZiaOperationHandler.getInstance().trainData(trParams);
						}
						else
						{
							// Other actions need a dataset first; training starts only if
							// getTrainingDataset reports status "success".
							trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
				
							JSONObject result = AIUtil.getTrainingDataset(trParams, true);
				
							if(result.getString("status").equals("success"))
							{
								ZiaOperationHandler.getInstance().trainData(trParams);
							}
							else
							{
								logger.log(Level.SEVERE, "Insufficent data to train for "+aimodule.getAction());
							}
						}
					} 
				}
				else
				{
					// Approval prediction with no custom model does nothing more here.
					if(aimodule.getAction().equalsIgnoreCase("approvalprediction"))
					{
					}
					else if(aimodule.getAction().equalsIgnoreCase("reopenprediction"))
					{
						trParams.setPositiveJSON(null).setNegativeJSON(null).setInitialTraining(true).setRestoreToDefault(false);

						ZiaOperationHandler.getInstance().trainData(trParams);
					}
					else
					{
						trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
				
						JSONObject result = AIUtil.getTrainingDataset(trParams, true);
				
						if(result.getString("status").equals("success"))
						{
							ZiaOperationHandler.getInstance().trainData(trParams);
						}
						else
						{
							logger.log(Level.SEVERE, "Insufficent data to train for "+aimodule.getAction());
						}
					}
				}
			}
			else if(operation.equalsIgnoreCase("update"))
			{
				// Update retrains with restoreToDefault false, and its initial-training flag left
				// as first set, keeping the current model.
				trParams.setPositiveJSON(null).setNegativeJSON(null).setRestoreToDefault(false);		  

				ZiaOperationHandler.getInstance().trainData(trParams);
			}	     
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occurred while training a model for "+aimodule.getAction()+" action", e);
		}		       

		// Reached whether training succeeded or its exception was logged.
		logger.exiting("addDefaultModuleTraining","completed");
	}
	
	/**
	 * Handles only "create", matched case-sensitively, and only for categoryprediction and
	 * templateprediction; other inputs return without effect. Failures are logged, not rethrown.
	 */
	public static void doUserInitiatedTraining(TrainingJob job, AIModule aimodule, String operation, Long userId) 
	{
		logger.log(Level.INFO, "user Initiated Training started");

		try
		{
			if(operation.equals("create"))
			{
				TrainingParameter trParams = new TrainingParameter();
				trParams.setJob(job).setAimodule(aimodule)
				.setOperation(operation).setActionName(aimodule.getAction());

				// A task with no recorded user trains as the system user.
				userId = userId == null ? HdServiceDeskUtil.getInstance().getSystemUser() : userId;

				trParams.setUserID(userId);
				
				if(aimodule.getAction().equalsIgnoreCase("categoryprediction") || aimodule.getAction().equalsIgnoreCase("templateprediction"))
				{
					trParams.setAlgorithm(AIUtil.getAlgorithm(trParams.getOperation(), aimodule.getAction()));
					
					JSONObject result = AIUtil.getTrainingDataset(trParams, true);
					
					if(result.getString("status").equals("success"))
					{
						ZiaOperationHandler.getInstance().trainData(trParams);
						
						// A model id set on trParams after trainData marks the start as
						// successful, so the status is "training"; otherwise it is "failure".
						if(trParams.getModelID() != null)
						{
							AIUtil.updateStatusInTechSpace("training", aimodule.getAction()); //If the training is started successfully set the status as "training"
						}
						else
						{
							AIUtil.updateStatusInTechSpace("failure", aimodule.getAction());
						}
					}
					else
					{
						// When the dataset is insufficient the status is left unchanged and only a
						// log entry is written.
						logger.log(Level.SEVERE, "Insufficent data to train for "+aimodule.getAction());
					}
				}
			}				    	
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception occurred while training a model for "+aimodule.getAction()+" action");
			e.printStackTrace();
		} 
	}
}
