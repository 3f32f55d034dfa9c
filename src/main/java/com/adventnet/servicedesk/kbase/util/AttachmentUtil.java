package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.AttachmentForm;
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
import com.adventnet.servicedesk.util.AttachmentUtilInterface;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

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
        Criteria c = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachId, QueryConstants.EQUAL);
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
		Criteria c = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachId.toString(), QueryConstants.EQUAL);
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

                c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);

                sq.setCriteria(c);

                String[] column1 = {"TASK_ID"};
                String[] column2 = {"TASK_ID"};

                Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, Join.INNER_JOIN);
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
      DataObject attDO = DBUtilities.getInstance().getRows("SDeskAttachment",new Criteria(Column.getColumn("SDeskAttachment", "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL));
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
                    return attachment+"filename*=UTF-8''" + encodedFileName.replace(" ", "%20"); //No I18N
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
        Join join = new Join(baseTableName,TABLE_NAME,attachId,attachId,Join.INNER_JOIN);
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
            Criteria cri = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"), scheduleID,QueryConstants.EQUAL);
            cri = cri.and(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"), "PROCESSING", QueryConstants.EQUAL);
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
     * The name under which a file is kept in the given folder: the name given, or "(n)" put before its
     * extension while the folder holds a file by that name (compared case-insensitively).
     */
    public String checkAndUpdateFileName(String path, String fileName) {
        String[] names = new File(path).list();
        List<String> taken = new ArrayList<String>();
        for (int i = 0; names != null && i < names.length; i++) {
            taken.add(names[i].toLowerCase());
        }
        int dot = fileName.lastIndexOf(".");
        String name = dot == -1 ? fileName : fileName.substring(0, dot);
        String ext = dot == -1 ? "" : fileName.substring(dot);
        String updatedFileName = fileName;
        for (int i = 1; taken.contains(updatedFileName.toLowerCase()); i++) {
            updatedFileName = name + "(" + i + ")" + ext;
        }
        return updatedFileName;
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


    /* ================= the attachments of the modules' records ================= */

    /**
     * The help desk's per-module joins and rows of attachments (HdAttachmentUtil in this edition).
     */
    private AttachmentUtilInterface getModuleUtil() throws Exception {
        return (AttachmentUtilInterface) ServiceDeskUtil.getUtilClassInstance("HDATTACHMENT_UTIL", "com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil");
    }

    /**
     * Deletes the attachments stored at those paths (as getAttachmentsPathList gives them): their
     * files and rows.
     */
    public void deleteAttachments(List attachmentPaths) throws Exception {
        for (Object path : attachmentPaths) {
            DataObject attDO = DataAccessUtil.getInstance().get(TABLE_NAME, new Criteria(Column.getColumn(TABLE_NAME, ATT_PATH), toStoredPath((String) path), QueryConstants.EQUAL));
            if (attDO.containsTable(TABLE_NAME)) {
                Iterator rows = attDO.getRows(TABLE_NAME);
                while (rows.hasNext()) {
                    deleteAttachments((Long) ((Row) rows.next()).get(ATT_ID));
                }
            } else {
                deleteAttachmentFile((String) path);
            }
        }
    }

    /**
     * Ties the uploaded attachments of those ids to the record that the attachments' URL path
     * names (&lt;module&gt;/&lt;id&gt;/.../&lt;entity&gt;/&lt;entityId&gt;/attachments), as attached by the
     * user who uploaded each.
     */
    public void associateAttachments(String urlPath, List attachmentIds) throws Exception {
        if (attachmentIds == null || attachmentIds.isEmpty()) {
            return;
        }
        String[] parts = urlPath.split("/");
        String entity = parts[parts.length - 3];
        Long entityId = Long.valueOf(parts[parts.length - 2]);
        DataObject attDO = getSDeskAttachmentAsDO(new ArrayList<Long>(attachmentIds));
        DataObject linkDO = DataAccessUtil.getInstance().constructDataObject();
        Iterator rows = attDO.getRows(TABLE_NAME);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("IS_ENTITY_ASSOCIATED", Boolean.TRUE);
            attDO.updateRow(row);
            linkDO = getModuleUtil().addModuleRow(linkDO, entity, entityId, row, (Long) row.get("ATTACHEDBY"), System.currentTimeMillis(), null);
        }
        DataAccessUtil.getInstance().update(attDO);
        if (!linkDO.isEmpty()) {
            DataAccessUtil.getInstance().add(linkDO);
        }
    }

    /**
     * The path as the rows keep it (relative to the server's bin folder) of an absolute one.
     */
    private String toStoredPath(String path) {
        String bin = new File(ResourcesUtil.getUserDir()).getAbsolutePath();
        File file = new File(path);
        return file.isAbsolute() ? new File(bin).toPath().relativize(file.toPath()).toString() : path;
    }

    public String getAttachmentPath(Long attachId) throws Exception {
        return getAttachmentPath(attachId, Boolean.FALSE);
    }

    /**
     * The attachment operation that the call's submitaction names, when the user may do it:
     * addAttachment (the files the call uploaded, its uploadDetails, to the record that TYPE and
     * ENTITYID name), LoadAttachments (that record's attachments), downloadAttachment and
     * deleteAttachment (the record's attachment ATTACH_ID). The AttachmentForm it answers with is
     * the request's "AttachmentForm"; a refusal is its "StatusMessage" instead.
     */
    public void commonExecute(SDRequestWrapper request) throws Exception {
        String action = String.valueOf(request.getAttribute("submitaction"));
        AttachmentForm form = new AttachmentForm();
        form.setOperation(action);
        form.setModule(request.getAttribute("TYPE"));
        form.setEntityID(request.getAttribute("ENTITYID") == null ? null : String.valueOf(request.getAttribute("ENTITYID")));
        Long attachId = request.getAttribute("ATTACH_ID") == null ? null : Long.valueOf(String.valueOf(request.getAttribute("ATTACH_ID")));
        form.setAttachmentID(attachId);
        Long userId = request.getAttribute("UserID") == null ? ServiceDeskUtil.getInstance().getUserId() : Long.valueOf(String.valueOf(request.getAttribute("UserID")));
        form.setUserID(userId);
        String module = form.getModule();
        Long entityId = form.getEntityID();
        boolean allowed;
        if ("addAttachment".equals(action)) {
            allowed = entityId != null && form.isAllowedToAddAttachment();
            if (allowed) {
                Map upload = (Map) request.getAttribute("uploadDetails");
                DataObject added = addAttachments(upload == null ? null : (String) upload.get("attach"), upload == null ? null : (String) upload.get("attSize"), module, userId, entityId, System.currentTimeMillis());
                Iterator rows = added.getRows(TABLE_NAME);
                while (rows.hasNext()) {
                    form.setAddedAttachment(getAttachmentDetails((Row) rows.next()));
                }
            }
        } else if ("LoadAttachments".equals(action)) {
            allowed = entityId != null && form.isAllowedToViewAttachment();
            if (allowed) {
                ArrayList details = new ArrayList();
                Iterator rows = getAttachmentDO(module, entityId).getRows(TABLE_NAME);
                while (rows.hasNext()) {
                    details.add(getAttachmentDetails((Row) rows.next()));
                }
                Hashtable<String, List<List>> attachmentsDetails = new Hashtable<String, List<List>>();
                if (!details.isEmpty()) {
                    attachmentsDetails.put(module, details);
                }
                form.setAttachmentsDetails(attachmentsDetails);
            }
        } else {
            boolean ofRecord = entityId != null && attachId != null && getAttachments(module, entityId).containsKey(attachId);
            allowed = ofRecord && ("downloadAttachment".equals(action) ? form.isAllowedToDownloadAttachment() : "deleteAttachment".equals(action) && form.isAllowedToDeleteAttachment());
            if (allowed && "downloadAttachment".equals(action)) {
                form.setFileName(getAttachmentName(attachId));
            } else if (allowed) {
                deleteAttachments(attachId);
                form.setAttachmentActionResponse("deleted");
            }
        }
        if (allowed) {
            request.setAttribute("AttachmentForm", form);
        } else {
            request.setAttribute("StatusMessage", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.noprivilege"));
        }
    }

    /**
     * An attachment as the attachment form lists it: its id, key, name and size ({size, units}).
     */
    private ArrayList getAttachmentDetails(Row row) {
        ArrayList details = new ArrayList();
        details.add(row.get(ATT_ID));
        details.add(row.get("ATTACHMENTKEY"));
        details.add(row.get("ATTACHMENTNAME"));
        long bytes = row.get("ATTACHMENTSIZE") == null ? 0L : ((Number) row.get("ATTACHMENTSIZE")).longValue();
        Hashtable size = new Hashtable();
        size.put("size", bytes < 1024 ? String.valueOf(bytes) : String.valueOf((bytes + 1023) / 1024));
        size.put("units", bytes < 1024 ? "bytes" : "KB");
        details.add(size);
        return details;
    }

    /**
     * The folder a user's uploads for a module wait in before they are attached:
     * Attachments/&lt;module&gt;/&lt;user id&gt; under the server's bin folder.
     */
    public String getTempDir(String module, Long userId) {
        return ResourcesUtil.getUserDir() + File.separator + "Attachments" + File.separator + module + File.separator + userId;
    }

    /**
     * The SDeskAttachment rows of the record's attachments in the module (Request, WOResolution,
     * Problem, Change_…, Conversation, Notification…).
     */
    public DataObject getAttachmentDO(String module, Long modId) throws Exception {
        return getAttachmentDO(module, modId, null);
    }

    private DataObject getAttachmentDO(String module, Long modId, Criteria crit) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(TABLE_NAME));
        sql.addSelectColumn(Column.getColumn(TABLE_NAME, "*"));
        sql = getModuleUtil().addModuleJoins(sql, module, modId);
        if (crit != null) {
            sql.setCriteria(sql.getCriteria() == null ? crit : sql.getCriteria().and(crit));
        }
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * The record's attachments by id: each a list of its name, size (Long), path and id.
     */
    public Hashtable getAttachments(String module, Long modId) throws Exception {
        return getAttachments(module, modId, null);
    }

    public Hashtable getAttachments(String module, Long modId, Criteria crit) throws Exception {
        Hashtable attachments = new Hashtable();
        DataObject attDO = getAttachmentDO(module, modId, crit);
        if (attDO.containsTable(TABLE_NAME)) {
            Iterator rows = attDO.getRows(TABLE_NAME);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                ArrayList details = new ArrayList();
                details.add(row.get("ATTACHMENTNAME"));
                details.add(row.get("ATTACHMENTSIZE") == null ? Long.valueOf(0) : row.getLong("ATTACHMENTSIZE"));
                details.add(getAbsolutePath((String) row.get(ATT_PATH)));
                details.add(row.get(ATT_ID));
                attachments.put(row.get(ATT_ID), details);
            }
        }
        return attachments;
    }

    public ArrayList getAttachmentNames(String module, Long modId) throws Exception {
        ArrayList names = new ArrayList();
        for (Object details : getAttachments(module, modId).values()) {
            names.add(((ArrayList) details).get(0));
        }
        return names;
    }

    public String getAttachmentName(Long attachId) throws Exception {
        DataObject attDO = DataAccessUtil.getInstance().get(TABLE_NAME, new Criteria(Column.getColumn(TABLE_NAME, ATT_ID), attachId, QueryConstants.EQUAL));
        return attDO.containsTable(TABLE_NAME) ? (String) attDO.getFirstValue(TABLE_NAME, "ATTACHMENTNAME") : null;
    }

    /**
     * The paths of the attachments of the records (one id or a list of ids) of the module
     * (request, problem, change, task…); sub module names the part of the record ("Attach",
     * "ROOTCAUSE"…) where it has several.
     */
    public List getAttachmentsPathList(String module, Object modIds, String subModule) throws Exception {
        String moduleName = getModuleName(module, subModule);
        List paths = new ArrayList();
        List ids = modIds instanceof List ? (List) modIds : Arrays.asList(modIds);
        for (Object id : ids) {
            for (Object details : getAttachments(moduleName, Long.valueOf(id.toString())).values()) {
                paths.add(((ArrayList) details).get(2));
            }
        }
        return paths;
    }

    private String getModuleName(String module, String subModule) {
        String name = module.substring(0, 1).toUpperCase() + module.substring(1).toLowerCase();
        if ("Request".equals(name) || "Workorder".equals(name)) {
            name = "Request";
        } else if ("Milestone".equals(name)) {
            name = "MileStone";
        }
        return subModule == null ? name : name + "_" + subModule;
    }

    /**
     * The attachments of those ids, each as a map of its id, name, path and key (all texts).
     */
    public ArrayList<HashMap> getAttachmentDetailsForId(ArrayList<Long> attachIds) throws Exception {
        ArrayList<HashMap> details = new ArrayList<>();
        DataObject attDO = getSDeskAttachmentAsDO(attachIds);
        if (attDO.containsTable(TABLE_NAME)) {
            Iterator rows = attDO.getRows(TABLE_NAME);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                HashMap map = new HashMap();
                map.put("id", String.valueOf(row.get(ATT_ID)));
                map.put("name", row.get("ATTACHMENTNAME"));
                map.put("path", row.get(ATT_PATH));
                map.put("key", String.valueOf(row.get("ATTACHMENTKEY")));
                details.add(map);
            }
        }
        return details;
    }

    /**
     * The attachments of the data object's table, each as a map of its id, name, size, path and
     * the link to download it from the module's record.
     */
    public List getAttachmentsDetails(String baseTableName, Long modId, DataObject attDO, String tableName, String module) throws Exception {
        ArrayList filesInfo = new ArrayList();
        if (attDO != null && attDO.containsTable(tableName)) {
            Iterator rows = attDO.getRows(tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                HashMap info = new HashMap();
                info.put("id", row.get(ATT_ID));
                info.put("name", row.get("ATTACHMENTNAME"));
                info.put("size", row.get("ATTACHMENTSIZE"));
                info.put("path", row.get(ATT_PATH));
                info.put("content_url", "/" + module + "/" + (modId != null ? modId + "/" : "") + "_attachments/" + row.get(ATT_ID));
                filesInfo.add(info);
            }
        }
        return filesInfo;
    }

    /**
     * Attaches the files named (a comma separated list, their sizes likewise) to the module's
     * record: each is moved from the user's upload folder to fileAttachments/&lt;module&gt;/&lt;id&gt;
     * and gets an SDeskAttachment row and the module's link row. Answers the rows added.
     */
    public DataObject addAttachments(String attachments, String attSize, String module, Long userId, Long modId, long time) throws Exception {
        return addAttachments(attachments, attSize, module, userId, modId, time, null, false);
    }

    public DataObject addAttachments(String attachments, String attSize, String module, Long userId, Long modId, Long time) throws Exception {
        return addAttachments(attachments, attSize, module, userId, modId, time.longValue(), null, false);
    }

    public DataObject addAttachments(String attachments, String attSize, String module, Long userId, Long modId, long time, String desc) throws Exception {
        return addAttachments(attachments, attSize, module, userId, modId, time, desc, false);
    }

    /**
     * The same; the notification's details are the caller's and stay as they are.
     */
    public DataObject addAttachments(String attachments, String attSize, String module, Long userId, Long modId, long time, String desc, boolean isDescAsAttachment, JSONObject notificationJson) throws Exception {
        return addAttachments(attachments, attSize, module, userId, modId, time, desc, isDescAsAttachment);
    }

    /**
     * The same; isDescAsAttachment marks the file as the record's long description (kept as a
     * file), which a request or conversation does not list among its attachments.
     */
    public DataObject addAttachments(String attachments, String attSize, String module, Long userId, Long modId, long time, String desc, boolean isDescAsAttachment) throws Exception {
        DataObject attDO = DataAccessUtil.getInstance().constructDataObject();
        if (attachments == null) {
            return attDO;
        }
        String[] names = attachments.split(",");
        String[] sizes = attSize == null ? new String[0] : attSize.split(",");
        String folder = ".." + File.separator + "fileAttachments" + File.separator + module + File.separator + modId;
        File target = new File(getAbsolutePath(folder));
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            if (name.isEmpty()) {
                continue;
            }
            File source = new File(getTempDir(module, userId), name);
            target.mkdirs();
            File stored = new File(target, name);
            if (source.isFile()) {
                Files.move(source.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Row row = new Row(TABLE_NAME);
            row.set("ATTACHMENTNAME", name);
            row.set(ATT_PATH, folder + File.separator + name);
            row.set("ATTACHMENTSIZE", i < sizes.length && !sizes[i].trim().isEmpty() ? Long.valueOf(sizes[i].trim()) : Long.valueOf(stored.length()));
            row.set("ATTACHEDBY", userId);
            row.set("MODULE", module);
            row.set("ATTACHMENTKEY", getAttachmentKey());
            row.set("ISDELETED", Boolean.FALSE);
            attDO.addRow(row);
        }
        if (attDO.isEmpty()) {
            return attDO;
        }
        attDO = DataAccessUtil.getInstance().add(attDO);
        DataObject linkDO = DataAccessUtil.getInstance().constructDataObject();
        Iterator rows = attDO.getRows(TABLE_NAME);
        while (rows.hasNext()) {
            getModuleUtil().addModuleRow(linkDO, module, modId, (Row) rows.next(), userId, time, desc, isDescAsAttachment);
        }
        if (!linkDO.isEmpty()) {
            DataAccessUtil.getInstance().add(linkDO);
        }
        return attDO;
    }

    /**
     * Puts the attachment's file (or, when only that is kept, its password-protected zip copy) at
     * the path of the attachment's row (relative to the server's bin folder, as the row holds it).
     * The source stays where it is: the record it came from keeps its own (a copied change's
     * attachments). With an authentication id, the attachment's row is keyed by it, so that its
     * protected copy opens with that id's password.
     */
    public void moveAttachments(File source, String newFilePath, Long attachmentId, Long authenticationID) throws Exception {
        File target = new File(getAbsolutePath(newFilePath));
        target.getParentFile().mkdirs();
        if (source.isFile()) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (isPasswordProtectedZipFileExist(source.getPath())) {
            Files.copy(new File(getPasswordProtectedFileName(source.getPath())).toPath(), new File(getPasswordProtectedFileName(target.getPath())).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (authenticationID != null) {
            DataObject attDO = DataAccessUtil.getInstance().get(TABLE_NAME, new Criteria(Column.getColumn(TABLE_NAME, "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));
            if (attDO.containsTable(TABLE_NAME)) {
                Row row = attDO.getFirstRow(TABLE_NAME);
                row.set("AUTHENTICATIONID", authenticationID);
                attDO.updateRow(row);
                DataAccessUtil.getInstance().update(attDO);
            }
        }
    }

    /**
     * The same; each file keeps the authentication id that the map gives for its name (the files
     * of a chat or a request copied to another record).
     */
    public DataObject addAttachments(String attachments, String attSize, String module, Long userId, Long modId, long time, String desc, Map<String, Long> authenticationIDs) throws Exception {
        DataObject attDO = addAttachments(attachments, attSize, module, userId, modId, time, desc, false);
        if (authenticationIDs != null && attDO.containsTable(TABLE_NAME)) {
            Iterator rows = attDO.getRows(TABLE_NAME);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long authId = authenticationIDs.get(row.get("ATTACHMENTNAME"));
                if (authId != null) {
                    row.set("AUTHENTICATIONID", authId);
                    attDO.updateRow(row);
                }
            }
            attDO = DataAccessUtil.getInstance().update(attDO);
        }
        return attDO;
    }

    /**
     * Records the content type of each attachment of the rows (SDeskAttachment.CONTENTTYPE), as
     * its stored file tells it, else as its extension does (getContentType); attachments whose
     * file is not (yet) there keep none.
     */
    public void updateAttachmentContentType(DataObject attachmentDO) throws Exception {
        if (attachmentDO == null || !attachmentDO.containsTable(TABLE_NAME)) {
            return;
        }
        Iterator rows = attachmentDO.getRows(TABLE_NAME);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            File file = new File(getAbsolutePath((String) row.get(ATT_PATH)));
            if (!file.isFile()) {
                continue;
            }
            String name = (String) row.get("ATTACHMENTNAME");
            String contentType = Files.probeContentType(file.toPath());
            if (contentType == null) {
                contentType = getContentType(name.substring(name.lastIndexOf('.') + 1));
            }
            row.set("CONTENTTYPE", contentType);
            attachmentDO.updateRow(row);
        }
        DataAccessUtil.getInstance().update(attachmentDO);
    }

    /**
     * A random key that a link to the attachment must carry (a forwarded attachment is matched by
     * its id and key).
     */
    /**
     * Gives an attachment that has no key yet (SDeskAttachment.ATTACHMENTKEY) a new one, written to its row in the
     * data object and in the database; the key.
     */
    public String updateAttachmentKey(DataObject dataObject, Row attachment) throws Exception {
        String key = getAttachmentKey();
        attachment.set("ATTACHMENTKEY", key);
        dataObject.updateRow(attachment);
        DataObject stored = DataAccessUtil.getInstance().get(TABLE_NAME, new Criteria(Column.getColumn(TABLE_NAME, "ATTACHMENTID"), attachment.get("ATTACHMENTID"), QueryConstants.EQUAL));
        stored.set(TABLE_NAME, "ATTACHMENTKEY", key);
        DataAccessUtil.getInstance().update(stored);
        return key;
    }

    public String getAttachmentKey() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Attaches the files as addAttachments does and writes the change's history: the operation
     * on the sub module's attachments, with the names added.
     */
    public DataObject addAttachmentsWithHistory(String attachments, String attSize, String module, Long userId, Long modId, long time, String desc, String operation, String subModule) throws Exception {
        DataObject attDO = addAttachments(attachments, attSize, module, userId, modId, time, desc);
        if (attDO.containsTable(TABLE_NAME)) {
            ArrayList names = new ArrayList();
            Iterator rows = attDO.getRows(TABLE_NAME);
            while (rows.hasNext()) {
                names.add(((Row) rows.next()).get("ATTACHMENTNAME"));
            }
            addChangeHistory(module, modId, userId, operation, subModule, "", String.join(", ", names));
        }
        return attDO;
    }

    /**
     * Deletes the attachment (file and row) and writes the change's history of it.
     */
    public String deleteAttachmentWithHistory(Long attachId, String attName, Long modId, String module, String subModule, Long userId) throws Exception {
        String name = deleteAttachments(attachId);
        addChangeHistory(module, modId, userId, "DELETE", subModule, attName != null ? attName : name, "");
        return name;
    }

    private void addChangeHistory(String module, Long modId, Long userId, String operation, String subModule, String prevValue, String currentValue) throws Exception {
        if (!"Change".equals(module)) {
            return;
        }
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row history = new Row("ChangeHistory");
        history.set("CHANGEID", modId);
        history.set("OPERATIONOWNERID", userId);
        history.set("OPERATIONTIME", System.currentTimeMillis());
        history.set("OPERATION", "ATTACHMENT_" + operation);
        history.set("DESCRIPTION", subModule);
        historyDO.addRow(history);
        historyDO = DataAccessUtil.getInstance().add(historyDO);
        DataObject diffDO = DataAccessUtil.getInstance().constructDataObject();
        Row diff = new Row("ChangeHistoryDiff");
        diff.set("HISTORYID", historyDO.getFirstValue("ChangeHistory", "HISTORYID"));
        diff.set("COLUMNNAME", "ATTACHMENT");
        diff.set("PREV_VALUE", prevValue);
        diff.set("CURRENT_VALUE", currentValue);
        diffDO.addRow(diff);
        DataAccessUtil.getInstance().add(diffDO);
    }

    /**
     * Copies the files of the attachments listed (as getAttachments gives them: name, size, path)
     * to the record of the module, where addAttachments has put their rows.
     */
    public void copyAttachments(ArrayList attachList, Long time, String module, Long modId) throws Exception {
        File target = new File(getAbsolutePath(".." + File.separator + "fileAttachments" + File.separator + module + File.separator + modId));
        target.mkdirs();
        for (Object item : attachList) {
            ArrayList details = (ArrayList) item;
            File source = new File((String) details.get(2));
            if (source.isFile()) {
                Files.copy(source.toPath(), new File(target, (String) details.get(0)).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Copies the attachments listed (each with its id) to the module of the navigation (its
     * entity's attachments, as /solutions/attachments names them): a new attachment row of the
     * module, its file copied beside the original. The new attachments' ids.
     */
    public ArrayList copyAttachmentsUsingAPIReturnsAttachmentIds(org.json.JSONArray attachments, com.calvodex.sdpod.v3api.handler.NavigationInfo navInfo) throws Exception {
        ArrayList newIds = new ArrayList();
        String module = navInfo == null || navInfo.getParentEntity() == null ? "attachment" : navInfo.getParentEntity().getName();
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            Long attachmentId = attachments.getJSONObject(i).getLong("id");
            DataObject attDO = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));
            if (!attDO.containsTable("SDeskAttachment")) {
                continue;
            }
            Row source = attDO.getFirstRow("SDeskAttachment");
            Row copy = new Row("SDeskAttachment");
            for (String column : new String[] { "ATTACHMENTNAME", "ATTACHMENTSIZE", "CONTENTTYPE", "HELPDESKID" }) {
                copy.set(column, source.get(column));
            }
            copy.set("ATTACHEDBY", ServiceDeskUtil.getInstance().getUserId());
            copy.set("MODULE", module);
            String sourcePath = (String) source.get("ATTACHMENTPATH");
            if (sourcePath != null) {
                File sourceFile = new File(getAbsolutePath(sourcePath));
                File target = new File(sourceFile.getParentFile(), module + "_" + System.nanoTime() + "_" + sourceFile.getName());
                if (sourceFile.isFile()) {
                    Files.copy(sourceFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                copy.set("ATTACHMENTPATH", new File(new File(sourcePath).getParent() == null ? "" : new File(sourcePath).getParent(), target.getName()).getPath());
            }
            DataObject copyDO = DataAccessUtil.getInstance().constructDataObject();
            copyDO.addRow(copy);
            copyDO = DataAccessUtil.getInstance().add(copyDO);
            newIds.add(copyDO.getFirstValue("SDeskAttachment", "ATTACHMENTID"));
        }
        return newIds;
    }

    /**
     * The text of a description kept as an attachment file; null when there is none.
     */
    public String readDescriptionAsAttachment(Long attachId) throws Exception {
        String path = getAttachmentPath(attachId, Boolean.FALSE);
        if (path == null || path.isEmpty() || !new File(path).isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(new File(path).toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Writes a description too long for its column into a file in the upload folder of the
     * module, from where addAttachments attaches it (the user is the one signed in, else the
     * record's).
     */
    public void tempFileCreationForRequest(String desc, String fileName, String module) throws Exception {
        tempFileCreationForRequest(desc, fileName, module, ServiceDeskUtil.getInstance().getUserId());
    }

    public void tempFileCreationForRequest(String desc, String fileName, String module, Long userId) throws Exception {
        File dir = new File(getTempDir(module, userId));
        dir.mkdirs();
        Files.write(new File(dir, fileName).toPath(), (desc == null ? "" : desc).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Writes the content into a file of that name, in a new folder of the system's temporary
     * folder, for the caller to attach and delete.
     */
    public File createTempFile(Object content, String fileName) throws Exception {
        File file = new File(Files.createTempDirectory("attachment").toFile(), new File(fileName).getName());
        Files.write(file.toPath(), String.valueOf(content).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Copies the attachments (each as getAttachments lists it: name, size, path, id) into the
     * signed-in user's upload folder of the module, so that a new record made from them (a copied
     * request) attaches them as its own.
     */
    public void tempFileCreationForRequest(ArrayList attachList, String module) throws Exception {
        File dir = new File(getTempDir(module, ServiceDeskUtil.getInstance().getUserId()));
        dir.mkdirs();
        for (Object details : attachList) {
            ArrayList attachment = (ArrayList) details;
            Files.copy(new File((String) attachment.get(2)).toPath(), new File(dir, (String) attachment.get(0)).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Keeps a notification's or conversation's long content as a file attached to it, marked as
     * its description; a notification's description row (NotificationToDesc) points at it.
     */
    public void handleNotifConvDescAsAttachment(String content, String module, Long modId, DataObject modDO) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String fileName = module + "_" + modId + ".html";
        tempFileCreationForRequest(content, fileName, module, userId);
        DataObject attDO = addAttachments(fileName, String.valueOf(content == null ? 0 : content.getBytes(java.nio.charset.StandardCharsets.UTF_8).length), module, userId, modId, System.currentTimeMillis(), null, true);
        if (modDO != null && modDO.containsTable("NotificationToDesc") && attDO.containsTable(TABLE_NAME)) {
            Row descRow = modDO.getFirstRow("NotificationToDesc");
            descRow.set(ATT_ID, attDO.getFirstValue(TABLE_NAME, ATT_ID));
            modDO.updateRow(descRow);
            DataAccessUtil.getInstance().update(modDO);
        }
    }

    /**
     * Stores a file arriving with a mail in the user's upload folder of the module; answers its
     * size.
     */
    public int storeAttachmentInTemp(String fileName, Long userId, BufferedInputStream input, String module) throws Exception {
        File dir = new File(getTempDir(module, userId));
        dir.mkdirs();
        File file = new File(dir, new File(fileName).getName());
        return (int) Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void deleteFromTemp(String fileName, String module, Long userId) throws Exception {
        deleteAttachmentFile(new File(getTempDir(module, userId), new File(fileName).getName()).getPath());
    }

    /**
     * Checks a file in the folder: 1 for an extension the help desk refuses (GlobalConfig
     * Attachments RESTRICTED_EXTENSIONS, comma separated), 3 for an empty or missing file, 0 when
     * it may be kept.
     */
    public int validateFile(String fileName, String dirPath) throws Exception {
        File file = new File(dirPath, fileName);
        String restricted = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Attachments", "RESTRICTED_EXTENSIONS");
        int dot = fileName.lastIndexOf('.');
        if (restricted != null && dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase();
            for (String ext : restricted.toLowerCase().split(",")) {
                if (ext.trim().equals(extension)) {
                    return 1;
                }
            }
        }
        if (!file.isFile() || file.length() == 0) {
            return 3;
        }
        return 0;
    }

    /**
     * Moves the inline images of a mail (name to file in the upload folder) to the notification's
     * inline images folder (inlineimages/&lt;module&gt;/&lt;id&gt;).
     */
    public void storeInlineImages(JSONObject inlineMap, Long notificationId, String module) throws Exception {
        File target = new File(ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "inlineimages" + File.separator + module + File.separator + notificationId);
        for (String name : inlineMap.keySet()) {
            File source = new File(String.valueOf(inlineMap.get(name)));
            if (source.isFile()) {
                target.mkdirs();
                Files.move(source.toPath(), new File(target, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Whether the help desk keeps its attachments as password-protected zips (it has a secure attachment key,
     * ESMSecureAttachmentConfig).
     */
    public boolean isAttachmentsStoredAsPasswordProtected() throws Exception {
        return getAuthenticationIDForHelpDesk() != null;
    }

    /**
     * Keeps the attachment's file as a zip protected with the help desk's key (the plain file removed once the zip is
     * there), and marks its row with that key (SDeskAttachment.AUTHENTICATIONID).
     */
    public void makePasswordProtectedAttachment(String filePath, Long attachmentID) throws Exception {
        Long authenticationID = getAuthenticationIDForHelpDesk();
        String password = getSecureAttachmentPassword(authenticationID);
        if (password == null) {
            return;
        }
        ReportUtil.getInstance().zipTheFile(filePath, getPasswordProtectedFileName(filePath), password);
        if (isPasswordProtectedZipFileExist(filePath)) {
            deleteAttachmentFile(filePath);
            UpdateQueryImpl update = new UpdateQueryImpl(TABLE_NAME);
            update.setCriteria(new Criteria(Column.getColumn(TABLE_NAME, "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL));
            update.setUpdateColumn("AUTHENTICATIONID", authenticationID);
            DataAccessUtil.getInstance().update(update);
        }
    }

    /**
     * The approvers of the purchase order (its approval levels' approvals, Purchase_ApprovalLevel and ApprovalDetails),
     * who may open its attachments.
     */
    public ArrayList<Long> getAllApproversIDArrayListOfPurchaseOrder(long purchaseOrderId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
        query.addJoin(new Join("Purchase_ApprovalLevel", "ApprovalDetails", new String[]{"LEVELID"}, new String[]{"APPROVAL_LEVEL_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Purchase_ApprovalLevel", "ENTITYID"), purchaseOrderId, QueryConstants.EQUAL));
        return getApproverIDs(DataAccessUtil.getInstance().get(query), "ApprovalDetails");
    }

    /**
     * The approvers of the purchase request (its levels' approvals, PRLevelInfo and PurchaseApprovalDetails), who may
     * open its attachments.
     */
    public ArrayList<Long> getAllApproversIDArrayListOfPurchaseRequest(long requestId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PRLevelInfo"));
        query.addJoin(new Join("PRLevelInfo", "PurchaseApprovalDetails", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"), requestId, QueryConstants.EQUAL));
        return getApproverIDs(DataAccessUtil.getInstance().get(query), "PurchaseApprovalDetails");
    }

    private ArrayList<Long> getApproverIDs(DataObject approvals, String tableName) throws Exception {
        ArrayList<Long> approverIDs = new ArrayList<Long>();
        if (approvals.containsTable(tableName)) {
            Iterator rows = approvals.getRows(tableName);
            while (rows.hasNext()) {
                Long approverID = ((Row) rows.next()).getLong("APPROVERID");
                if (approverID != null && !approverIDs.contains(approverID)) {
                    approverIDs.add(approverID);
                }
            }
        }
        return approverIDs;
    }

    /**
     * Whether the file is kept as a password-protected zip copy.
     */
    public boolean isPasswordProtectedZipFileExist(String filePath) {
        return filePath != null && new File(getPasswordProtectedFileName(filePath)).isFile();
    }

    /**
     * The AttachmentAuthConfig id of the attachment stored at that path; the help desk's when its
     * row names none.
     */
    public Long getAuthenticationIDForMailAttachments(String path) throws Exception {
        DataObject attDO = DataAccessUtil.getInstance().get(TABLE_NAME, new Criteria(Column.getColumn(TABLE_NAME, ATT_PATH), path, QueryConstants.EQUAL));
        Object authId = attDO.containsTable(TABLE_NAME) ? attDO.getFirstValue(TABLE_NAME, "AUTHENTICATIONID") : null;
        return authId != null ? (Long) authId : getAuthenticationIDForHelpDesk();
    }


    /**
     * The text of an upload's failure (an upload error code such as a size limit) in the user's
     * language; the code itself when the resource bundle has no text for it.
     */
    public String getErrorMessage(String errorCode) {
        try {
            return new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(errorCode);
        } catch (Exception e) {
            return errorCode;
        }
    }

    /**
     * The attachment's size for display: "size" (two decimals past bytes) and "units" (bytes, KB or MB).
     */
    public Hashtable getFormattedAttachmentSize(Long fileSize) {
        Hashtable formatted = new Hashtable();
        long bytes = fileSize == null ? 0L : fileSize.longValue();
        if (bytes < 1024L) {
            formatted.put("size", String.valueOf(bytes));
            formatted.put("units", "bytes");
        } else if (bytes < 1024L * 1024L) {
            formatted.put("size", String.format(java.util.Locale.ROOT, "%.2f", bytes / 1024.0));
            formatted.put("units", "KB");
        } else {
            formatted.put("size", String.format(java.util.Locale.ROOT, "%.2f", bytes / (1024.0 * 1024.0)));
            formatted.put("units", "MB");
        }
        return formatted;
    }
}
