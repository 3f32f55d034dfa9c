/*
 * Scheduled task that brings stored attachment files in line with the current password-protection
 * setting, helpdesk by helpdesk. executeTask points the helpdesk thread-local at each helpdesk in
 * turn and restores the caller's value afterwards. For each helpdesk it queries SDeskAttachment
 * rows whose AUTHENTICATIONID is not that helpdesk's current ID and hands each file to
 * processFileAttachment. It stops after about three hours and writes a system-log entry for
 * timeout, full completion or partial completion. Only after a full pass does it change the
 * schedule's status and call deleteUnwantedSecurePassword to remove auth config rows that no
 * helpdesk reported as current.
 */
package com.calvodex.servicedesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordProtectedAttachmentTask implements Task{

	Logger logger = Logger.getLogger(PasswordProtectedAttachmentTask.class.getName());

	public void executeTask(TaskContext tc) throws TaskExecutionException  {
		// Saved because the loop overwrites the helpdesk thread-local; the finally block puts this
		// value back.
		Long oldHelpDeskID =  MDHThreadLocal.getHelpdesk();
		try{
			logger.log(Level.INFO, "Executing PasswordProtectedAttachmentTask in Thread : {0}", Thread.currentThread().getName());
			addSystemLogEntry("STARTED", "Schedule process is started to convert the file attachments as password protected attachments.");
			Map helpdesks = MDHSettings.getInstance().getAllHelpdeskNames();
			// With a null or empty helpdesk map, only the STARTED entry is written and the
			// schedule status is left unchanged.
			if(helpdesks != null && helpdesks.size() > 0){
				Long startTime = System.currentTimeMillis();
				int timeTakenInHrs = 0;
				// The three-hour budget is checked only after each row, so one slow file can push
				// a run past it.
				int timeToStop = 3;
				boolean timeOut = false;
				// Starts true and is cleared when any helpdesk still has matching rows after its
				// pass.
				boolean isCompleted = true;

				// Holds each helpdesk's non-null current auth ID; it later becomes the keep-list
				// for the deletion step.
				List<Long> usedAuthIDs = new ArrayList<Long>();
				DataObject attachmentDO = null;
				Criteria cri = null;
				Row rowObj = null;
				Long helpdeskID = null;
				Long authID = null;
				Long attachmentID = null;
				Long authenticationID = null;
				String filePath = null;
				try{
					for (Object obj : helpdesks.keySet()) { 
						helpdeskID = (Long) obj; 
						// Set before the per-helpdesk lookups below, which are not given a
						// helpdesk ID as an argument.
						MDHThreadLocal.setHelpdeskId(helpdeskID);

						//get the authentication ID of the current helpdesk
						authID = AttachmentUtil.getInstance().getAuthenticationIDForHelpDesk();
						// attachments whose AUTHENTICATIONID differs from the current one (comparator 1), or is null (comparator 0)
						cri = new Criteria(Column.getColumn("SDeskAttachment", "AUTHENTICATIONID"), authID, QueryConstants.NOT_EQUAL);
						// The null branch is added, and the ID recorded as in use, only when the
						// helpdesk has a current auth ID.
						if(authID != null){
							cri = cri.or(Column.getColumn("SDeskAttachment", "AUTHENTICATIONID"), null, QueryConstants.EQUAL);
							usedAuthIDs.add(authID);
						}

						attachmentDO = ResourcesUtil.getInstance().get("SDeskAttachment",cri);
						if(attachmentDO.containsTable("SDeskAttachment")){
							Iterator it = attachmentDO.getRows("SDeskAttachment");
							while(it.hasNext()){
								rowObj = (Row) it.next();
								// Rows without a HELPDESKID are skipped, but they still count
								// toward the time check below.
								if(rowObj.getLong("HELPDESKID")!=null){
									attachmentID = rowObj.getLong("ATTACHMENTID");			
									filePath = rowObj.getString("ATTACHMENTPATH");
									filePath = AttachmentUtil.getInstance().getAbsolutePath(filePath);
									authenticationID = rowObj.getLong("AUTHENTICATIONID");
									processFileAttachment(attachmentID,filePath,authenticationID);
								}
								
								// Integer division truncates, so 2 h 59 min gives 2 and the loop
								// keeps going; the break happens once 3 full hours have passed.
								timeTakenInHrs = (int) (System.currentTimeMillis() - startTime) / (1000*60*60); //Time taken in Hours
                                if (timeTakenInHrs >= timeToStop) {
                                	timeOut = true;
                                    break;
                                }
							}
							// Passes the timeout up to the helpdesk loop, which skips the leftover
							// re-query for this helpdesk.
							if(timeOut){
								break;
							}
						}
						
						//once get all the records, then check whether there are new table records added in middle of processing existing one
						attachmentDO = ResourcesUtil.getInstance().get("SDeskAttachment",cri);
						// The same criteria run again; any row still matching means this pass left
						// work behind, so the run counts as partial.
						if(!attachmentDO.isEmpty()){
							isCompleted = false;
						}
					}
				} catch(Exception ex){
					// Rethrown to the outer catch, which runs after the finally block has restored
					// the helpdesk.
					throw ex;
				} finally {
					MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
				}

				// Timeout is tested first, so a run that times out never reaches the completion
				// branch, whatever isCompleted holds.
				if(timeOut) {
					logger.log(Level.INFO, "########Password protected attachment schedule process is timeout. will start after sleep time########");
					addSystemLogEntry("TIMEOUT", "Schedule process is stopped due to time-out issue.");
                } else if(isCompleted) {
                	// Sets admin status 4 on this schedule and task. Because this happens only
                	// after a complete pass, a partial run stays scheduled.
                	ResourcesUtil.getInstance().getTaskEngine().setScheduledTaskAdminStatus(tc.getScheduleID(), tc.getTaskID(), 4);
                	deleteUnwantedSecurePassword(usedAuthIDs);
                	logger.log(Level.INFO, "########Password protected attachment schedule process is completed########");
                	addSystemLogEntry("COMPLETED", "Schedule process is completed.");
                } else {
                	logger.log(Level.INFO, "########Password protected attachment schedule process is partially completed########");
                	addSystemLogEntry("PARTIALLY COMPLETED", "Schedule process is partially completed and the schedule will resume again on tomorrow early morning.");
                }
			}
		} catch(Exception e){
			// Has its own try so that a failure while logging cannot mask the original error. The
			// exception is not rethrown, so executeTask returns normally.
			try {
				ServiceDeskUtil.getInstance().populateSystemLog("Password protected attachment schedule", "ERROR", "Schedule process is stopped due to the unknown error.", "", 1, 4);
			} catch (Exception e1) {
			}
			logger.log(Level.INFO, "###PasswordProtectedAttachmentTask ::: Error occurred while password protected attachment schedule processing ::: Exception ::: "+e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}
	/**
	 * protect or unprotect the attachment according to the current password protection setting
	 * @param attachmentID
	 * @param filePath
	 * @param authenticationID
	 */
	private void processFileAttachment(Long attachmentID, String filePath, Long authenticationID){
		try{
			// The zip path is derived from the plain path, and each branch checks which of the two
			// files is on disk.
			String zipFilePath = AttachmentUtil.getInstance().getPasswordProtectedFileName(filePath);

			if(AttachmentUtil.getInstance().isAttachmentsStoredAsPasswordProtected()){
				// A stored auth ID means the file is held zipped under that password. It is
				// unzipped with that ID and the zip is deleted, then it is protected again. If
				// either step returns false, nothing further is done.
				if(authenticationID != null){
					if(new File(zipFilePath).exists()){
						//already protected with another password: unzip it and protect it again
						if(AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath,authenticationID) && AttachmentUtil.getInstance().deleteAttachmentFile(zipFilePath)){
							AttachmentUtil.getInstance().makePasswordProtectedAttachment(filePath, attachmentID);
						}
					}
					else{
						logger.log(Level.INFO, "###file doesn't exists ::: "+zipFilePath);
					}
				} else {
					// With no stored ID, the plain file is protected directly.
					if(new File(filePath).exists()){
						AttachmentUtil.getInstance().makePasswordProtectedAttachment(filePath, attachmentID);
					}
					else{
						logger.log(Level.INFO, "###file doesn't exists ::: "+filePath);
					}
				}
			} else{
				// Protection is off, so a zipped file is unzipped with its stored ID and the row's
				// AUTHENTICATIONID is cleared.
				if(new File(zipFilePath).exists()){
					boolean isUpdate = false;
					try{
						if(AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath,authenticationID)){
							UpdateQueryImpl uQuery = new UpdateQueryImpl("SDeskAttachment");
							uQuery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL));
							uQuery.setUpdateColumn("AUTHENTICATIONID", null);
							MDHSettings.getInstance().updateAllHelpdeskData(uQuery);
							isUpdate=true;
						}
					} catch(Exception e){
						throw e;
					} finally {
						// On success the zip is removed and the plain file is kept. If the unzip
						// returned false or the update threw, the plain path is deleted and the
						// zip stays.
						if(isUpdate){
							AttachmentUtil.getInstance().deleteAttachmentFile(zipFilePath);
						}
						else{
							AttachmentUtil.getInstance().deleteAttachmentFile(filePath);
						}
					}
				}
				else{
					logger.log(Level.INFO, "###file doesn't exists ::: "+filePath);
				}
			}
		} catch(Exception ex){
			// Every failure for a single file ends here, so the row loop in executeTask moves on
			// to the next attachment.
			logger.log(Level.INFO, "###PasswordProtectedAttachmentTask ::: Unable to make/unzip password protected zip file for ::: "+filePath+" ::: Exception ::: "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * delete the unwanted secure password
	 * @param usedAuthIDs
	 * @throws Exception
	 */
	private void deleteUnwantedSecurePassword(List<Long> usedAuthIDs) throws Exception{
		// The auth ID from this config parameter, when set, is added to the keep-list so that it
		// is not deleted.
		String authIDStr = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("SECURE_ATTACHMENT_AUTHENTICATION_FOR_ESM_DIR");
		if(authIDStr != null){
			usedAuthIDs.add(Long.valueOf(authIDStr));
		}
		logger.log(Level.INFO, "###PasswordProtectedAttachmentTask ::: USED SECURE PASSWORDS :::: "+usedAuthIDs);
		// delete every ID not in the used list (comparator 9)
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AttachmentAuthConfig", "ID"), usedAuthIDs.toArray(), QueryConstants.NOT_IN));
	}
	/**
	 * add system log for this schedule
	 * @param subModule
	 * @param message
	 * @throws Exception
	 */
	private void addSystemLogEntry(String subModule, String message) throws Exception{
		// All progress entries share this module name and the fixed trailing arguments; only the
		// error path in executeTask passes different ones.
		ServiceDeskUtil.getInstance().populateSystemLog("Password protected attachment schedule", subModule, message, "", 2, 4);
	}
}
