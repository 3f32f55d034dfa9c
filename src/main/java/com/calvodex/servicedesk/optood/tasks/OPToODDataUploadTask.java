/*
 * Runs as a scheduled task that uploads prepared zip files. It binds the configured helpdesk ID to
 * the current thread, hands control to the ZipUploader singleton, and clears the thread-local
 * state in a finally block, so a reused worker thread carries no helpdesk context into its next
 * task.
 */
package com.calvodex.servicedesk.optood.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.optood.ZipUploader;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPToODDataUploadTask implements Task {

	private Logger logger = Logger.getLogger(OPToODDataUploadTask.class.getName());

	public OPToODDataUploadTask() {
		
		logger.log(Level.INFO,"OPToODDataUploadTask instantiated");
	}
	
	public void executeTask(TaskContext tc) throws TaskExecutionException {
		
		try {
			
			logger.log(Level.INFO,"OPToODDataUploadTask is running");
			
			ZipUploader zipUploader = ZipUploader.getInstance();
			
			// A null ID skips the binding, and the upload still starts.
			Long helpdeskID = EntityMetaDataHandler.getCoreConfig().getHelpDeskID();
			if(helpdeskID != null) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);
			}
			
			zipUploader.startZipUploading();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		finally {
			
			// Runs on success and on failure. Exceptions are only printed and not rethrown, so the
			// thread is still cleaned up.
			MDHThreadLocal.remove();
		}
	}
	
	public void stopTask() throws TaskExecutionException {

		logger.log(Level.INFO, "OPToODDataUploadTask ---> stopTask() called ... ");
	}

}
