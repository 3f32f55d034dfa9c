/*
 * Runs AI model training for a job, either as a scheduled task or from a direct call. The three
 * handleTrainingJob overloads all end in the four-argument version. That version fetches the
 * TrainingJob through the v3 API call and loads its module, then sets the module's portal as the
 * thread-local helpdesk for the rest of the work. A schedule name starting with
 * AIUserTrainingSchedule sends the job to doUserInitiatedTraining; any other name, or none, sends
 * it to doDefaultModuleTraining. Both paths fill a TrainingParameter and hand it to
 * ZiaOperationHandler.trainData. Exceptions are logged or printed, and none reach the caller.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class AITrainingUtil {
	/**
	 * Shared instance, created by getInstance on its first call and returned on every later call.
	 */
	private static AITrainingUtil aiUtil = null;
	private static Logger logger = Logger.getLogger(AITrainingUtil.class.getName());

	public static AITrainingUtil getInstance() throws Exception {
		logger.entering("AITrainingUtil", "getInstance()");
		if (aiUtil == null) {
			aiUtil = new AITrainingUtil();
		}
		logger.exiting("AITrainingUtil", "getInstance()");
		return aiUtil;
	}

	/**
	 * Resolves a task into a map that always has the keys JOB_ID, USER_ID and SCHEDULE_NAME. The
	 * job and user ids come from AI_Task_Input, matched on the task's INSTANCE_ID, and the name
	 * comes from the Schedule table; each value stays null when its lookup finds nothing.
	 */
	private static HashMap getTaskDetails( TaskContext context ) {
		HashMap taskMap = new HashMap( 3 );
		Long jobId = null;
		Long userId = null;
		String scheduleName = null;
		try {
			DataObject taskDO = context.getTaskInputDO();
			if ( taskDO.containsTable( "Task_Input" ) ) {
				Long taskID = (Long) taskDO.getFirstValue( "Task_Input", "INSTANCE_ID" );
				DataObject jobDO = DataAccessUtil.getInstance().get( "AI_Task_Input", new Criteria( Column.getColumn( "AI_Task_Input", "INSTANCE_ID" ), taskID, 0 ) );
				if ( jobDO.containsTable( "AI_Task_Input" ) ) {
					jobId = (Long) jobDO.getFirstValue( "AI_Task_Input", "JOBID" );
					userId = (Long) jobDO.getFirstValue( "AI_Task_Input", "USERID" );
				}
			}
			// Only a scheduled run has a schedule id, so a task without one gets a null name and
			// takes the default training path.
			if ( context.getScheduleID() != null ) {
				DataObject scheduleDO = DataAccessUtil.getInstance().get( "Schedule", new Criteria( Column.getColumn( "Schedule", "SCHEDULE_ID" ), context.getScheduleID(), 0 ) );
				if ( scheduleDO.containsTable( "Schedule" ) ) {
					scheduleName = (String) scheduleDO.getFirstValue( "Schedule", "SCHEDULE_NAME" );
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		taskMap.put( "JOB_ID", jobId );
		taskMap.put( "USER_ID", userId );
		taskMap.put( "SCHEDULE_NAME", scheduleName );
		logger.log( Level.INFO, "Task Map : " + taskMap );
		return taskMap;
	}

	public static void handleTrainingJob( Long jobId, Long userId, String scheduleName, String operation ) {
		logger.log( Level.FINE, "handletrainingjob::operation::{0}", operation );
		try {
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall( "zia_training_job", jobId, EntityOperation.GET, null, null, false, null );
			TrainingJob job = (TrainingJob) apiRequest.er.getData();
			logger.log( Level.FINE, "job details::" + job );
			// An empty API result means the job id matched nothing; throwing here sends control to
			// the catch below, which only logs the message.
			if ( job == null ) {
				throw new Exception( "Invalid job Id : " + jobId );
			}
			logger.log( Level.FINE, "module::" + job.getModule() );
			AIModule aimodule = AIModuleDAO.getInstance().getModule( job.getModule() );
			// The helpdesk context is set before either training path runs, and the finally block
			// removes it on both success and failure so the thread does not keep it.
			MDHThreadLocal.loadHelpdeskDetails( aimodule.getPortalId() );

			// This is a prefix match: a name such as AIUserTrainingSchedule_7 takes the user path,
			// while a null name (as from the two-argument overload) takes the default path.
			if ( scheduleName != null && scheduleName.startsWith( "AIUserTrainingSchedule" ) ) {
				doUserInitiatedTraining( job, aimodule, operation, userId );
			} else {
				doDefaultModuleTraining( job, aimodule, operation );
			}
		} catch ( Exception e ) {
			logger.log( Level.SEVERE, e.getMessage() );
		} finally {
			MDHThreadLocal.removeHelpdesk();
		}
	}

	/**
	 * Passes no user and no schedule name, so a call through this overload always takes the
	 * default training path.
	 */
	public static void handleTrainingJob( Long jobId, String operation ) {
		handleTrainingJob( jobId, null, null, operation );
	}

	public static void handleTrainingJob( TaskContext context, String operation ) {
		HashMap taskMap = getTaskDetails( context );
		Long jobId = (Long) taskMap.get( "JOB_ID" );
		Long userId = (Long) taskMap.get( "USER_ID" );
		String scheduleName = (String) taskMap.get( "SCHEDULE_NAME" );
		handleTrainingJob( jobId, userId, scheduleName, operation );
	}

	/**
	 * Trains on behalf of the system user. For create, what happens depends on whether the module
	 * already has an active model and on its action; update simply retrains; any other operation
	 * does nothing.
	 */
	public static void doDefaultModuleTraining( TrainingJob job, AIModule aimodule, String operation ) throws Exception {
		logger.log( Level.INFO, "addDefaultModuleTraining started" );
		TrainingParameter trParams = new TrainingParameter();
		trParams.setJob( job );
		trParams.setAimodule( aimodule );
		trParams.setOperation( operation );
		trParams.setActionName( aimodule.getAction() );
		trParams.setUserID( HdServiceDeskUtil.getInstance().getSystemUser() );
		logger.log( Level.FINE, "trparams::" + trParams );
		String modelId = null;
		try {
			if ( operation.equalsIgnoreCase( "create" ) ) {
				ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel( aimodule.getId() );
				logger.log( Level.INFO, "custommodel::" + customModel );
				// When an active model exists, training runs only if its output file at
				// rootDir/ZIA/output/<modelId> is missing; if the file is present, nothing is
				// done.
				if ( customModel != null ) {
					String modelString = customModel.getModelId();
					String modelPath = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "output" + File.separator + modelString;
					logger.log( Level.FINE, "custom modelpath::" + modelPath );
					File mfile = new File( modelPath );
					logger.log( Level.FINE, "custom modelpath::{0}::file exists::{1}", new Object[] { modelPath, mfile.exists() } );
					if ( !mfile.exists() ) {
						if ( ( ( aimodule.getAction().equalsIgnoreCase( "approvalprediction" ) ) || ( aimodule.getAction().equalsIgnoreCase( "reopenprediction" ) ) ) ) {
							// For approval and reopen prediction, a missing model file is rebuilt
							// as an update: the positive and negative JSON are cleared and the run
							// is not marked as initial training.
							trParams.setPositiveJSON( null ).setNegativeJSON( null ).setInitialTraining( false ).setOperation( "update" );
							String datasetType = "custom";
							// Only approvalprediction falls back, and only when its custom dataset
							// file is unavailable: it then uses the default dataset and is marked
							// as initial training. reopenprediction always counts the custom
							// dataset.
							if ( aimodule.getAction().equalsIgnoreCase( "approvalprediction" ) && (!AIUtil.isDatasetFileAvailable( aimodule.getAction(), datasetType )) ) {
								trParams.setInitialTraining( true );
								datasetType = "default";
							}
							// The row count of the chosen dataset is stored on the job before
							// training starts.
							Long recordCount = AIUtil.getTrainingRecordCount( aimodule.getAction(), datasetType );
							job.setRows( recordCount );
							ZiaOperationHandler.getInstance().trainData( trParams );
						} else {
							// Other actions pick an algorithm from the operation and action and
							// build a dataset first; training runs only when the dataset status is
							// exactly success.
							trParams.setAlgorithm( AIUtil.getAlgorithm( trParams.getOperation(), aimodule.getAction() ) );
							JSONObject result = AIUtil.getTrainingDataset( trParams, true );
							if ( result.getString( "status" ).equals( "success" ) ) {
								ZiaOperationHandler.getInstance().trainData( trParams );
							} else {
								logger.log( Level.SEVERE, "Insufficent data to train for " + aimodule.getAction() );
							}
						}
					}
				} else if ( ( ( aimodule.getAction().equalsIgnoreCase( "reopenprediction" ) ) || ( aimodule.getAction().equalsIgnoreCase( "approvalprediction" ) ) ) ) {
					trParams.setPositiveJSON( null ).setNegativeJSON( null ).setInitialTraining( true );
					ZiaOperationHandler.getInstance().trainData( trParams );
				} else {
					trParams.setAlgorithm( AIUtil.getAlgorithm( trParams.getOperation(), aimodule.getAction() ) );
					JSONObject result = AIUtil.getTrainingDataset( trParams, true );
					if ( result.getString( "status" ).equals( "success" ) ) {
						ZiaOperationHandler.getInstance().trainData( trParams );
					} else {
						logger.log( Level.SEVERE, "Insufficent data to train for " + aimodule.getAction() );
					}
				}
			} else if ( operation.equalsIgnoreCase( "update" ) ) {
				// Update clears the positive and negative JSON and trains with the same
				// parameters, without building a dataset here.
				trParams.setPositiveJSON( null ).setNegativeJSON( null );
				ZiaOperationHandler.getInstance().trainData( trParams );
			}

		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		logger.exiting( "addDefaultModuleTraining", "completed" );
		return;
	}

	/**
	 * Acts only when the operation is exactly "create" (case-sensitive, unlike the default path)
	 * and the action is category or template prediction; every other case does nothing. A null
	 * user id falls back to the system user.
	 */
	public static void doUserInitiatedTraining( TrainingJob job, AIModule aimodule, String operation, Long userId ) {
		logger.log( Level.INFO, "user Initiated Training started" );
		try {
			if ( operation.equals( "create" ) ) {
				TrainingParameter trParams = new TrainingParameter();
				trParams.setJob( job );
				trParams.setAimodule( aimodule );
				trParams.setOperation( operation );
				trParams.setActionName( aimodule.getAction() );
				userId = ( userId == null ) ? HdServiceDeskUtil.getInstance().getSystemUser() : userId;
				trParams.setUserID( userId );
				if ( ( ( aimodule.getAction().equalsIgnoreCase( "categoryprediction" ) ) || ( aimodule.getAction().equalsIgnoreCase( "templateprediction" ) ) ) ) {
					trParams.setAlgorithm( AIUtil.getAlgorithm( trParams.getOperation(), aimodule.getAction() ) );
					JSONObject result = AIUtil.getTrainingDataset( trParams, true );
					if ( result.getString( "status" ).equals( "success" ) ) {
						ZiaOperationHandler.getInstance().trainData( trParams );
						// A non-null model id after trainData is treated as success and reported
						// to the tech space as training; otherwise failure is reported.
						if ( trParams.getModelID() != null ) {
							AIUtil.updateStatusInTechSpace( "training", aimodule.getAction() );
						} else {
							AIUtil.updateStatusInTechSpace( "failure", aimodule.getAction() );
						}
					} else {
						logger.log( Level.SEVERE, "Insufficent data to train for " + aimodule.getAction() );
					}
				}
			}
		} catch ( Exception e ) {
			logger.log( Level.SEVERE, "Exception occurred while training a model for " + aimodule.getAction() + " action" );
			e.printStackTrace();
		}
	}
}
