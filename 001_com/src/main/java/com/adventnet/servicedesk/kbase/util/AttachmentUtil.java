package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AttachmentUtil extends AttachmentAPIUtil {
    private static AttachmentUtil aUtil = null;
    private static Logger logger = Logger.getLogger(AttachmentUtil.class.getName());
    private static final String TABLE_NAME = "SDeskAttachment";
    private static final String ATT_PATH = "ATTACHMENTPATH";
    private static final String ATT_ID = "ATTACHMENTID";
    private static final int CONVERSATION_FOLDER_COUNT = 5000;

    protected AttachmentUtil() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance. If the configured
     * "ATTACHMENT_UTIL" class cannot be loaded, the error is only logged and a plain
     * AttachmentUtil is used instead.
     */
    public static synchronized AttachmentUtil getInstance() {
        if (aUtil == null) {
            try {
                ServiceDeskUtil.getInstance();
                aUtil = (AttachmentUtil) ServiceDeskUtil.getUtilClassInstance("ATTACHMENT_UTIL", null);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception getting AttachmentUtil instance::" + ex);
            }

            if (aUtil == null) {
                aUtil = new AttachmentUtil();
            }
        }

        return aUtil;
    }

    public String deleteAttachments(Long attachId) throws Exception {
        return this.deleteAttachments(attachId, Boolean.valueOf(false));
    }

    /**
     * The table row is removed only when a file was actually deleted and the main file is gone
     * afterwards. Otherwise the row is flagged ISDELETED, and handleIsdeletedAttachments retries
     * it later. Returns only the file name, not the full path.
     */
    public String deleteAttachments(Long attachId, Boolean isCommonAttachment) throws Exception {
        File f = null;
        boolean isDeleted = false;
        
	String path = this.getAttachmentPath(attachId, isCommonAttachment);
        logger.log(Level.INFO, "attachPath "+path);
         
        f = new File(path);
        Criteria c = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachId, 0);
        if (f.exists()) {
            f.delete();
            isDeleted = true;
        }
        // The password-protected zip copy is removed too, so it does not outlive its source.
        // Deleting only the zip also counts as a deletion.
        String zipFilePath = getPasswordProtectedFileName(path);                    //NO OUTPUTENCODING
        File exportedZipFile = new File(zipFilePath);
        if(exportedZipFile.exists()){
            exportedZipFile.delete();
            isDeleted = true;
        }
        if (isDeleted && !f.exists()) {
            // Common attachments live in the shared helpdesk store, so both the delete and the
            // update must go to the same store the path was read from.
            if (isCommonAttachment) {
                MDHSettings.getInstance().deleteAllHelpdeskData(c);
            } else {
                ResourcesUtil.getInstance().delete(c);
            }
        } else {
            UpdateQueryImpl sql = new UpdateQueryImpl("SDeskAttachment");
            sql.setCriteria(c);
            sql.setUpdateColumn("ISDELETED", Boolean.TRUE);
            if (!isCommonAttachment) {
                ResourcesUtil.getInstance().update(sql);
            } else {
                MDHSettings.getInstance().updateAllHelpdeskData(sql);
            }
        }

        return f.getName().toString();
    }

    /**
     * Returns an empty string when no row matches. A null attachId fails on toString.
     */
    public String getAttachmentPath(Long attachId, Boolean isCommonAttachment) throws Exception {
    	        logger.log(Level.INFO, "getAttachmentPath " +attachId);
    		DataObject attDO = null;
		Criteria c = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachId.toString(), 0);
		if (isCommonAttachment) {
		    attDO = MDHSettings.getInstance().getAllHelpdeskData("SDeskAttachment", c);
		} else {
		    attDO = DBUtilities.getInstance().getRows("SDeskAttachment", c);
		}
		String attachPath = "";
		logger.log(Level.FINE, "attDO "+attDO+" tableName " +"SDeskAttachment");
		if (attDO.containsTable("SDeskAttachment")) {
	            logger.log(Level.FINE, "attDO "+attDO+" tableName " +"SDeskAttachment");
		    Row row = attDO.getFirstRow("SDeskAttachment");
		    attachPath = (String)row.get("ATTACHMENTPATH");
		    // The stored path is turned into an absolute one before it is returned.
		    attachPath = getAbsolutePath(attachPath);
		}
		return attachPath;
    	}
    
    // Builds the "first_last" sub folder name for the block of IDs the conversation falls into
    public String getFolderNameForID (Long conversationID) throws Exception {
	Long firstID = ((conversationID / (Long.valueOf(CONVERSATION_FOLDER_COUNT) +1)) * Long.valueOf(CONVERSATION_FOLDER_COUNT)) + 1;
	Long lastID = (firstID + Long.valueOf(CONVERSATION_FOLDER_COUNT)) - 1 ;
        String subDir = firstID+"_"+lastID;
	return subDir;
    }

    public void setMoveAttachemntSchedule() throws Exception {
        Row taskInputRow = null;
        Scheduler scheduler = null;
        try {
                // Scheduling only when no task input exists keeps repeated calls from creating
                // duplicate schedules.
                boolean taskExists = checkTaskExists("MoveAttachmentTemplate");
                if (!taskExists) {
                logger.log(Level.INFO,"----->>>>> Going to schedule Moving attachment task");
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
				taskInputRow = new Row("Task_Input");
				spTaskInput.addRow(taskInputRow);
                logger.log(Level.INFO,"----->>>>> Task Input added : "+ spTaskInput);
                scheduler = ResourcesUtil.getInstance().getTaskEngine();
                logger.log(Level.INFO,"----->>>>> Going to schedule Moving attachment task : ");
   
                scheduler.scheduleTask("MoveAttachmentSchedule", "MoveAttachmentTemplate", spTaskInput, 2, 500, -1, "CommonActivities");
				logger.log(Level.INFO,"----->>>>> Task added : "+ spTaskInput);
            }
        } catch (Exception e)
        {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Exception while trying to schedule Moving Attachment!!!");
        }
    }
			

     private boolean checkTaskExists(String taskName) throws Exception {
        boolean exists = false;
        Criteria c = null;
        logger.log(Level.INFO, "Checking Task " + taskName);
        try {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
                sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
                sq.addSelectColumn(Column.getColumn("Task_Input", "*"));

                c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, 0);

                sq.setCriteria(c);

                String[] column1 = {"TASK_ID"};
                String[] column2 = {"TASK_ID"};

                Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, 2);
                sq.addJoin(j1);

                DataObject doObject = DataAccessUtil.getInstance().get(sq);
                if (!doObject.isEmpty()) {
                        Long wfID = (Long) doObject.getFirstValue("Task_Input", "TASK_ID");
                        if (wfID != null) {
                                exists = true;
                                logger.log(Level.INFO, "Task for " + taskName + " exists already ");
                        }
                }
        } catch (Exception e) {
                logger.log(Level.FINE, "Exception while trying to check whether task " + taskName + " has been scheduled already.", e);
                try {
                        ResourcesUtil.getInstance().delete(c);
                }
                catch (Exception se) {
                        logger.log(Level.FINE, "Exception while trying to delete the task scheduled for " + taskName, se);
                }
                // Rethrown after cleanup, so the caller decides how to handle it.
                throw e;
        }
        return exists;
    }

    public void moveAttachsToDesiredPath() throws Exception {
        String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
        String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
        File destPath = new File(attachmentPathHome + File.separator + "fileAttachments" + portalBasedPath);
        // Files are moved only when the new location could be created and is writable, so a bad
        // target leaves the old files in place.
        destPath.mkdirs();
        if(destPath.canWrite()) {
      String defaultPath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "fileAttachments" + portalBasedPath;
      File defaultPathFile = new File(defaultPath);
      if(defaultPathFile.isDirectory())
       copyAttachmentDirectory(defaultPathFile, destPath);
        }
    } 


    /**
     * Recursively moves files, overwriting any with the same name at the target. A source
     * sub-directory is deleted once its content has moved, and that delete fails while anything is
     * still left in it. Returns true if a file was moved at this level, or if the source directory
     * ended up empty.
     */
    public boolean copyAttachmentDirectory(File sourceDir, File destDir) throws Exception {
      boolean isMoved = false;    
      if (!destDir.exists()) {
          destDir.mkdir();
          }
      File[] srcFiles = sourceDir.listFiles();
      // listFiles returns null when sourceDir is not a readable directory. In that case nothing is
      // moved and false is returned.
      if (srcFiles != null && srcFiles.length != 0) {
       for (File sourceFile : srcFiles) {
          String name = sourceFile.getName();
          File destFile = new File(destDir, name);
          if (sourceFile.isDirectory()) {
             copyAttachmentDirectory(sourceFile, destFile); 
             boolean del = sourceFile.delete();
             if (!del) {
             	logger.log(Level.INFO, "Unable to delete the file: {0}",sourceFile.getName());
             }
          } else {   
             Files.move(sourceFile.toPath(), destFile.toPath(),StandardCopyOption.REPLACE_EXISTING);
             isMoved = true;
             }
       }  
           String[] files = sourceDir.list(); 
           if (files.length == 0) {
                isMoved = true;
           }  
   }   
   return isMoved;
  }

  /**
   * Retries rows flagged by deleteAttachments. This always uses the non-common store, and a row
   * whose file still cannot be removed stays flagged for the next run.
   */
  public void handleIsdeletedAttachments() throws Exception {
      DataObject attDO = DBUtilities.getInstance().getRows("SDeskAttachment",new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), Boolean.TRUE, 0));
                if (attDO.containsTable("SDeskAttachment")) {
                        logger.log(Level.INFO, "attDO " + attDO + " tableName " + "SDeskAttachment");
                        Iterator iter = attDO.getRows("SDeskAttachment");
                        while (iter.hasNext()) {
                                Row row = (Row) iter.next();
                                Long attachId = (Long) row.get("ATTACHMENTID");
                                this.deleteAttachments(attachId);
                        }

                }


  }

    public String getFileName(String filename, String useragent) {
         return this.getFileName(filename, useragent, false);
    }
    
    /**
     * Builds the Content-Disposition value. Previews leave out "attachment;" so the browser may
     * show the file inline.
     */
    public String getFileName(String filename, String useragent, boolean isPreview) {
        String encodedFileName = filename;
        String attachment = "";
        if(!isPreview) {
            attachment = "attachment;";
        }
         try {
            // URLEncoder turns spaces into '+' and a literal '+' into %2B. Replacing '+'
            // afterwards restores only the spaces, e.g. "my file+1.pdf" becomes "my file%2B1.pdf".
            encodedFileName = URLEncoder.encode(filename, "UTF-8");
            encodedFileName = encodedFileName.replace("+", " ");
            String ieEncodedFileName = encodedFileName.replace(" ", " ");
            // A null user agent takes the Firefox form. MSIE gets a plain filename; other browsers
            // get the filename*=UTF-8'' form.
            if (useragent != null && useragent.indexOf("Firefox") == -1) {
                if (useragent != null && useragent.indexOf("MSIE") != -1) { // IE
                    return attachment+"filename=\"" + ieEncodedFileName + "\""; //No I18N
                } else { // other browsers
                    return attachment+"filename*=UTF-8''" + encodedFileName; //No I18N
                }
            } else {     // FireFox
                return attachment+"filename*=\"" + encodedFileName + "\""; //No I18N
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while forming Content-Disposition header name ", e);
            return attachment+"filename*=\"" + encodedFileName + "\""; //No I18N
        }
    }

    /**
     * Only PDF gets its real type, so it can open in the browser. Every other extension is sent as
     * a download.
     */
    public String getContentType(String extension) {
        if("pdf".equalsIgnoreCase(extension)) {
            return "application/pdf"; //No I18N
        }
        return "application/x-download"; //No I18N
    }

    /**
     * The base table must have an ATTACHMENTID column, because the join uses that name on both
     * sides.
     */
    public SelectQuery getBaseAttachmentSQL(String baseTableName) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTableName));
        sql.addSelectColumn(Column.getColumn(TABLE_NAME, "ATTACHMENTID")); //No I18N
        sql.addSelectColumn(Column.getColumn(TABLE_NAME, "ATTACHMENTNAME")); //No I18N
        sql.addSelectColumn(Column.getColumn(TABLE_NAME, "ATTACHMENTSIZE")); //No I18N
        sql.addSelectColumn(Column.getColumn(TABLE_NAME, "ATTACHMENTKEY")); //No I18N
        String[] attachId = {ATT_ID};
        Join join = new Join(baseTableName,TABLE_NAME,attachId,attachId,2);
        sql.addJoin(join);
        return sql;
    }

    public boolean isPasswordProtectedAttachmentScheduleRunning() throws Exception{
        Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
        String scheduleName="PasswordProtectedAttachmentSchedule";
        String templateName="PasswordProtectedAttachmentTemplate";
        // Reports true only when task input exists, the admin status matches, and an audit row for
        // the schedule is still PROCESSING.
        if(scheduler.getAllTaskInput(scheduleName,templateName).size()>0 && scheduler.getScheduledTaskAdminStatus(scheduleName,templateName)==3){
            Long scheduleID =
                    PersistenceUtil.getIDByNameForSchedule(scheduleName);
            Criteria cri = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"), scheduleID,0);
            cri = cri.and(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"), "PROCESSING", 0);
            DataObject dObj = ResourcesUtil.getInstance().get("Schedule_Audit",cri);
            if(dObj.size("Schedule_Audit")>0){
                return true;
            }
        }
        return false;
    }

    public String getSecurePasswordForHelpDesk()throws Exception{
         return getSecureAttachmentPassword(getAuthenticationIDForHelpDesk());
    }

    /**
     * The listing path is relative, so it resolves against the process working directory. Names
     * are compared case-insensitively.
     */
    public String checkAndUpdateFileName(String fileName,String module,String userID,String entityid){
        String updatedFileName=fileName;
        try{
         ArrayList<String> fileNameList =new ArrayList<String>();
         if(userID!=null){
              String filSep = System.getProperty("file.separator");
              String filePath="Attachments" + filSep + module + filSep + userID;
              File files = new File(filePath);
              String[] filenameliststrs = files.list();
              if(filenameliststrs !=null){
                  for(int i=0; i <filenameliststrs.length; i++){
                          filenameliststrs[i]= filenameliststrs[i].toLowerCase();
                       }
                      fileNameList = new ArrayList<String>(Arrays.asList(filenameliststrs));
                   }
                }
         if(fileNameList != null && fileNameList.size() > 0 && fileNameList.contains(fileName.toLowerCase())){
              int attIndex = fileName.lastIndexOf(".");
              String name = fileName;
              String ext = "";
              if(attIndex != -1){
                  name = fileName.substring(0, attIndex);
                  ext = fileName.substring(attIndex);

               }
              // Numbers are tried in order until one is free, e.g. "report.pdf" becomes
              // "report(1).pdf", then "report(2).pdf". A name without a dot gets the suffix at its
              // end.
              int i = 1;
              while(fileNameList.contains(updatedFileName.toLowerCase())){
                      updatedFileName = name+"("+i+")"+ext;
                      i = i + 1;
                 }
              }
            }
        catch(Exception e){
                  e.printStackTrace();
                  logger.log(Level.SEVERE,"Exceptions while preocessing the inout param values");
         }
        return updatedFileName;
    }

    /**
     * Gathers both direct fields and UDF dynamic fields whose referenced entity is "attachment";
     * null fields are skipped.
     */
    public List<Field> getAttachmentFields(Entity entity) throws Exception{
        List<Field> fields = EntityFields.getRefEntityFields(entity);
        List<Field> attachmentFields =new ArrayList<>();
        for (Field field : fields) {
            if (field != null && field.getRefEntity() != null && "attachment".equals(field.getRefEntity().getName())) {
                attachmentFields.add(field);
            }
        }
        List<Field> holders = EntityFields.getUDFHolderFields(entity);
        for (Field holderField : holders) {
            for(Field dynamicField : UDFValueHandler.getDynamicFields(holderField).values()){
            if (dynamicField != null && dynamicField.getRefEntity() != null
                    && "attachment".equals(dynamicField.getRefEntity().getName())) {
                attachmentFields.add(dynamicField);
                }
            }
        }
        return attachmentFields;
    }

}
