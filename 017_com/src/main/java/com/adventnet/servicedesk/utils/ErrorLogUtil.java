/*
 * Writes rows to the ErrorLog table and attaches files to them. Each populate method maps the
 * numeric type and action codes to text and builds one ErrorLog row. It stores the row through
 * MDHSettings.addAllHelpdeskData when the thread-local flag "isCommonNotification" is "true", and
 * through DataAccessUtil otherwise; the RetID variants then read ERRORLOGID from the resulting
 * DataObject. The Common variants set that flag, or "isCommonAttachment", around the call and
 * remove it in a finally block, but only when no outer call has already set it. For attachments,
 * addErrorLogEntry first hands each file to AttachmentUtil and then sets the row's HASATTACHMENT
 * to true.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

public class ErrorLogUtil 
{
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ErrorLogUtil.class.getName());
	/**
	 * Created lazily by the synchronized getInstance, so one instance is shared by all callers.
	 */
	private static ErrorLogUtil erUtil = null;

	public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    /**
     * Action codes reuse the numbers of the type codes (ADD and ERROR are both 1); they are told
     * apart only by which parameter of the populate methods they are passed in.
     */
    public static final int ADD = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int UNKNOWNACTION = 4;
    public static final int VISIBLE = 5;
    public static final int HIDE = 6;
    public static final String ENDLINESTR = ";\n";
    public static final String NEWLINESTR = "\n";

    public static synchronized ErrorLogUtil getInstance()
    {
        if (erUtil == null)
        {
            erUtil = new ErrorLogUtil();
        }
        return erUtil;
    }
    public void deleteErrorLogAttachments(Criteria errorCriteria) throws Exception
    {
        //Get all the error logs with attachments
        Criteria errorWithAttachments = (errorCriteria.and(new Criteria(Column.getColumn("ErrorLog","HASATTACHMENT"),Boolean.valueOf(true),0)));
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ErrorLog"));
        sql.setCriteria(errorWithAttachments);
        sql.addSelectColumn(Column.getColumn("ErrorLog","ERRORLOGID"));
        sql.addSelectColumn(Column.getColumn("ErrorLogAttachments", "*"));
        Join j = new Join("ErrorLog","ErrorLogAttachments",new String[] {"ERRORLOGID"},new String[] {"ERRORLOGID"},2);
        sql.addJoin(j);
        DataObject errorlogAttachmentsDO=MDHSettings.getInstance().getAllHelpdeskData(sql);
        logger.log(Level.FINE,"ERRORLOGATTACHMENTS DO IS "+errorlogAttachmentsDO);
        // When no log matches, the result has no ErrorLogAttachments table and nothing is deleted.
        if(errorlogAttachmentsDO.containsTable("ErrorLogAttachments"))
        {
            Iterator iter1=errorlogAttachmentsDO.get("ErrorLogAttachments","ATTACHMENTID");
            while(iter1.hasNext())
            {
                Long attachmentid = (Long)iter1.next();
                logger.log(Level.FINE, "ATTACHMENT ID to be deleted is " + attachmentid);
                // Each attachment is deleted by its own id; the ErrorLog rows and their
                // HASATTACHMENT flag are left unchanged here.
                AttachmentUtil.getInstance().deleteAttachments(attachmentid, true);
            }
        }
    }
    public ArrayList addAndRetAttachmentId(Long errorid,HashMap attDetails) throws Exception  {   //HashMap with key as files and value as size of the file.
       ArrayList attachid = new ArrayList();
       // attDetails must hold, under the key "attDetails", a HashMap from file name to size
       // string; without that key keySet throws a NullPointerException.
       HashMap fileNnSize=(HashMap)attDetails.get("attDetails");
       Set  keys = fileNnSize.keySet();
       Iterator iter = keys.iterator();
       while(iter.hasNext())
       {
            String attachments=(String)iter.next();
            String attachmentSize = (String)fileNnSize.get(attachments);
            logger.log(Level.FINE, "Attachment File Name : {0}, File Size : {1}", new Object[]{attachments, attachmentSize});
            String moduleName = "SystemLog";
            Long loginUserId= ServiceDeskUtil.getInstance().getUserId();
            if(loginUserId == null){
            	// A missing user id falls back to 1, which also selects the folder the file is
            	// read from.
            	loginUserId = 1l;
            }
           
            // This runs after the size lookup because the map key is the unmodified name.
            attachments = SecurityUtil.getInstance().removeDirectoryTraversalChars(attachments);
             
            // For example, user 7 and file "a.txt" give <server
            // home>/bin/Attachments/SystemLog/7/a.txt.
            String tempDirFile=ServiceDeskUtil.getInstance().getServerHomeDir()+File.separator+"bin"+File.separator+"Attachments"+File.separator+moduleName+File.separator+loginUserId+File.separator+attachments ;             
            Entity sysLog = Entity.getByName("systemlog");
            File file = new File(tempDirFile);
            // Attaches the file to the "attachments" field of the systemlog record whose id is
            // errorid.
            EntityOrRelationshipResponse eResp = AttachmentUtil.getInstance().handleAttachments(file, null, null, sysLog, errorid, sysLog.getFieldByName("attachments"), loginUserId, null);
            // Only on success is the temporary file deleted and the id collected; a failed file
            // stays on disk and is left out of the list without an exception.
            if(eResp.getFinalStatus().equals(MessageType.SUCCESS)){
              	if(file.exists()){
	              	file.delete();
            	}
            	EntityBeanObject entityObj =(EntityBeanObject)eResp.getData(); 
            	
            	attachid.add(entityObj.optLong("id") );
            }
       }
        return attachid;
    }
	public void addErroidAttachmentMapping(Long errorid,ArrayList attachid) throws Exception  {
           UpdateQueryImpl uq = new UpdateQueryImpl("ErrorLog");
           // Marks only the ErrorLog row with this id; deleteErrorLogAttachments later filters on
           // this flag.
           uq.setCriteria(new Criteria(Column.getColumn("ErrorLog","ERRORLOGID"),errorid,0));
           uq.setUpdateColumn("HASATTACHMENT",true);
           DataAccessUtil.getInstance().update(uq);
               
    }
    /**
     * Never throws: any failure is logged and the DataObject is still returned, either unsaved or
     * null if constructDataObject itself failed.
     */
    private DataObject populateSystemLogRetDO(String module, String submodule, String message, String cause, int type, int action, Long userId) 
	{
        DataObject errDO=null;
		String logtype="";
        String actiontolog="";
        
        switch (type) 
		{
            case ERROR: logtype = "Error";
		break;
            case INFO: logtype = "Info";
		break;
            case WARNING: logtype = "Warning";
		break;
            // Unknown type codes are logged as "Info".
            default: logtype = "Info";
		break;
        }
        switch (action) 
        {
            case ADD: actiontolog = "Add";
		break;
            case UPDATE: actiontolog = "Update";
		break;
            case DELETE: actiontolog = "Delete";
		break;
            // UNKNOWNACTION and any unlisted code both store an empty action.
            case UNKNOWNACTION: actiontolog = "";
		break;
            case VISIBLE: actiontolog = "Visible";
		break;
            case HIDE: actiontolog = "Hide";
		break;
            default: actiontolog = "";
		break;
        }
        try {
            errDO = ResourcesUtil.getInstance().constructDataObject();
            Row elRow = new Row("ErrorLog");
            elRow.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
            // Message and cause are cut to their first 3500 characters, so a 5000-character
            // message is stored as characters 0 to 3499.
            if((message!=null)&&(message.length()>3500))     {
                message = message.substring(0, 3500);
            }
            if((cause!=null)&&(cause.length()>3500))     {
                cause = cause.substring(0, 3500);
            }
            if(userId == null) {
            	// A null owner is stored as user 1.
            	userId = 1l;
            }
		    
		    elRow.set("MESSAGE", message);
            elRow.set("ERRORMODULE", module);
            elRow.set("PROBABLECAUSE", cause);
            elRow.set("OWNERID", userId);
            elRow.set("TYPE", logtype);
            elRow.set("SUBERRORMODULE", submodule);
            elRow.set("ACTION", actiontolog);
            errDO.addRow(elRow);
			Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
	    	 // The thread-local flag set by the Common methods chooses which store receives the
	    	 // row.
	    	 if(isCommonNotification != null && isCommonNotification.equals("true")){
	   			MDHSettings.getInstance().addAllHelpdeskData(errDO);
		    }else{
            	DataAccessUtil.getInstance().add(errDO);
	    	}
        } 
		catch (DataAccessException dae) 		   {            
			logger.log(Level.SEVERE,"DataAccessException while trying to log " + logtype + " message in table ErrorLog. Details of error log : "+ errDO);
            dae.printStackTrace();
		}
		catch (RemoteException re) 
		{
            logger.log(Level.SEVERE,"RemoteException while using PersistenceRemote, to log " + logtype + " message in the table, ErrorLog. Details of error log : "+ errDO);
            re.printStackTrace();
        } catch (Exception dae) {
            logger.log(Level.SEVERE,"Exception while trying to log " + logtype + "" + " message in table ErrorLog. Details of error log : "+ errDO);
            dae.printStackTrace();
        }
		return errDO; 
    }

    public Long populateSystemLogRetID(String mode, String submodule, String message, String cause, int type, int action, Long userid) 
    {
        Long errorId = null; 
        DataObject errDO=populateSystemLogRetDO(mode, submodule, message, cause, type, action, userid) ;
        try
        {
            // If errDO is null or has no ErrorLog row, the exception is caught and null is
            // returned.
            errorId= (Long)errDO.getFirstRow("ErrorLog").get("ERRORLOGID");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while trying to log  message in table ErrorLog. Detais of the error log : "+message);
            
        }
         return errorId;
      }   
    public Long populateSystemLogRetID(String mode, String submodule, String message, String cause, int type, int action) 
    {
        Long userId = null;
        try 
        {
            // A failed lookup leaves userId null, and the row is then owned by user 1.
            userId = ServiceDeskUtil.getInstance().getUserId();
        } 
        catch (Exception e) 
        {
            logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
        }
         return populateSystemLogRetID(mode,submodule,message,cause,type,action,userId);
      }    
    public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action,Long userId)
    {
        populateSystemLogRetDO(module, submodule, message, cause, type, action, userId);
    }
    
    public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action)
    {
        Long userId = null;

		try
		{
	        userId = ServiceDeskUtil.getInstance().getUserId();
		}catch(Exception e)
		{	
			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
		}
        populateSystemLog(module,submodule,message,cause,type,action,userId);
    }
	 //ErrorLog,ErrorLogAttachments
     public void addErrorLogEntry(Long errorid,HashMap attDetails) throws Exception {
        // Attachments are handled first; if that throws, HASATTACHMENT is never set.
        ArrayList attId = addAndRetAttachmentId(errorid,attDetails);
        addErroidAttachmentMapping(errorid,attId);
    }
	 
	 /**
     * To avoid adding multiple error log wrt entry
     * method to add common wf notification error log
     */
    public Long populateCommonSystemLogRetID(String mode, String submodule, String message, String cause, int type, int action, Long userid)
    {
		Long errorId = null; 
    	Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
    	// A "true" flag means an outer call owns it, so it is neither set nor removed here.
    	if(isCommonNotification != null && isCommonNotification.equals("true")){
    		errorId =  populateSystemLogRetID(mode,submodule,message,cause,type,action, userid);
    	}else{
    	
	    	try
	    	{
	    		// Setting the flag makes populateSystemLogRetDO store the row through MDHSettings.
	    		MDHThreadLocal.setAdditionalInfo("isCommonNotification","true");
	    		
	    		errorId =  populateSystemLogRetID(mode,submodule,message,cause,type,action, userid);
	    	}catch(Exception e)
	    	{
	    		logger.log(Level.INFO,"Exception while populating error log");
	    		e.printStackTrace();    	
	    	}finally
	    	{
	    		// Removed in finally so the flag does not stay on the thread for later, unrelated
	    		// logging.
	    		MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
	    		
	    	}
    	}
		return errorId;
    }
	
	/**
     * To avoid adding multiple error log wrt entry
     * method to add common wf notification error log
     */
    public Long populateCommonSystemLogRetID(String mode, String submodule, String message, String cause, int type, int action)
    {
        Long userId = null;

		try
		{
	        userId = ServiceDeskUtil.getInstance().getUserId();
		}catch(Exception e)
		{	
			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
		}
        return populateCommonSystemLogRetID( mode,  submodule,  message,  cause,  type,  action,  userId);
      }
	public ArrayList addAndRetAttachmentIdCommon(Long errorid,HashMap attDetails) throws Exception  {
		ArrayList arrId = new ArrayList();
		Object isCommonAttachment = MDHThreadLocal.getAdditionalInfo("isCommonAttachment");
		// In the nested case exceptions propagate to the caller; in the outer case they are caught
		// below and an empty list is returned.
		if(isCommonAttachment != null && isCommonAttachment.equals("true")){
			arrId = addAndRetAttachmentId( errorid,attDetails) ;
		}
		else
		{
	    	try
	    	{
	    		// The flag stays set only while addAndRetAttachmentId runs and is removed
	    		// afterwards even on failure.
	    		MDHThreadLocal.setAdditionalInfo("isCommonAttachment","true");
	    		
	    		arrId = addAndRetAttachmentId( errorid,attDetails) ;
		    	
				
	    	}catch(Exception e)
	    	{
	    		logger.log(Level.INFO,"Exception while populating error log");
	    		e.printStackTrace();    	
	    	}finally
	    	{
	    		MDHThreadLocal.removeAdditionalInfo("isCommonAttachment");
	    		
	    	}
    	}
		return arrId;
	}
	/**
     * To avoid adding multiple error log wrt entry
     * method to add common wf notification error log
     */
    
    public void populateCommonSystemLog(String module, String submodule, String message, String cause, int type, int action,Long userId){
    	
    	Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
    	// Same ownership rule as populateCommonSystemLogRetID, without returning the id.
    	if(isCommonNotification != null && isCommonNotification.equals("true")){
    		populateSystemLogRetDO(module,submodule,message,cause,type,action, userId);
		}
		else{
	    	try
	    	{
	    		MDHThreadLocal.setAdditionalInfo("isCommonNotification","true");
	    		
	    		populateSystemLogRetDO(module,submodule,message,cause,type,action, userId);
		    	
				
	    	}catch(Exception e)
	    	{
	    		logger.log(Level.INFO,"Exception while populating error log");
	    		e.printStackTrace();    	
	    	}finally
	    	{
	    		MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
	    		
	    	}
    	}
	}
	 /**
     * To avoid adding multiple error log wrt entry
     * method to add common wf notification error log
     */
    public void populateCommonSystemLog(String module, String submodule, String message, String cause, int type, int action){
    	Long userId = null;
        try 
        {
            // On failure userId stays null and the logged row falls back to owner 1.
            userId = ServiceDeskUtil.getInstance().getUserId();
        } 
        catch (Exception e) 
        {
            logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
        }
		populateCommonSystemLog(module,submodule,message,cause,type,action,userId);
	}
	
  
	 
}
