/*
 * Runs as a scheduled task that builds migration zip files under the identity of the configured
 * user. It resolves that user's ID and login name, binds the user and helpdesk details to the
 * thread, loads the user's technician credentials, and then runs the ZipCreator singleton. The
 * finally block undoes the credential and thread-local setup whether zip creation succeeded or
 * failed.
 */
package com.calvodex.servicedesk.optood.tasks;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.optood.ZipCreator;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPToODZipCreationTask implements Task{

	private Logger logger = Logger.getLogger(OPToODZipCreationTask.class.getName());
	
	public OPToODZipCreationTask() {
		
		logger.log(Level.INFO,"OPToODZipCreationTask Task instantiated");
	}
	
	public void executeTask(TaskContext tc) throws TaskExecutionException {
		
		try {
			
			logger.log(Level.INFO,"OPToODZipCreationTask is running");

			ZipCreator zipCreator = ZipCreator.getInstance();
			
			Long userID = EntityMetaDataHandler.getCoreConfig().getUserID();
			// The login name is resolved first because the credential load needs both the ID and
			// the name.
			String userName = ServiceDeskUtil.getInstance().getLoginNameFor(userID);
			MDHThreadLocal.setUserId(userID);
			
			Long helpdeskID = EntityMetaDataHandler.getCoreConfig().getHelpDeskID();
			// Helpdesk details are loaded only for a non-null ID. Otherwise creation runs without
			// them.
			if(helpdeskID != null) {
				MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
			}
			ServiceDeskUtil.getInstance().loadTechCredentials(userID, userName);
			
			zipCreator.startZipCreation();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		finally {
			
			// Credentials are flushed only when some are set, and then the thread-local state is
			// cleared. Exceptions are printed, not rethrown, so the task engine never sees this
			// run fail.
			Credential cred = AuthUtil.getUserCredential();
			if(cred != null){
				AuthUtil.flushCredentials();
			}
			MDHThreadLocal.remove();
		}
	}
	
	public void stopTask() throws TaskExecutionException {

		logger.log(Level.INFO, "OPToODZipCreationTask ---> stopTask() called ... ");
	}
}
