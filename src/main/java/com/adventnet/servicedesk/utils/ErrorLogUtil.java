/*
 * Records system log entries in the ErrorLog table and manages their attachments.
 * populateSystemLogRetDO writes every entry: it maps numeric type and action codes to text labels,
 * cuts message and cause to 3500 characters, and defaults the owner to 1. It stores the row in
 * common helpdesk data when the thread-local isCommonNotification value is "true", and otherwise
 * through DataAccessUtil. The Common variants set that flag around the call when it is unset, and
 * remove only what they set. Attachments are stored through AttachmentUtil and then linked by
 * ErrorLogAttachments rows that also set HASATTACHMENT, which deleteErrorLogAttachments later uses
 * to find them.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorLogUtil {
    private static Logger logger = Logger.getLogger(ErrorLogUtil.class.getName());
    
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ErrorLogUtil erUtil = null;
    
    /**
     * Type codes and action codes overlap in value (ERROR and ADD are both 1), so a number means a
     * type or an action only by the parameter it is passed in.
     */
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int WARNING = 3;
    /**
     * Action codes: UNKNOWNACTION, and any value outside 1 to 6, are stored as an empty ACTION.
     */
    public static final int ADD = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;
    public static final int UNKNOWNACTION = 4;
    public static final int VISIBLE = 5;
    public static final int HIDE = 6;
    
    public static final String ENDLINESTR = ";\n";
    public static final String NEWLINESTR = "\n";
    
    /**
     * Synchronized, so concurrent first calls still end up sharing one instance.
     */
    public static synchronized ErrorLogUtil getInstance(){
    	if(erUtil != null){
    		return erUtil;
    	}else{
    		erUtil = new ErrorLogUtil();
    		return erUtil;
    	}
    }
        
    
    /**
     * Deletes attachments only for entries that match errorCriteria, have HASATTACHMENT true, and,
     * because of the inner join, have at least one ErrorLogAttachments row. This method issues no
     * delete for the ErrorLog rows themselves.
     */
    public void deleteErrorLogAttachments(Criteria errorCriteria) throws Exception{
		 Criteria errorWithAttachments = errorCriteria.and(new Criteria(Column.getColumn("ErrorLog", "HASATTACHMENT"), true, QueryConstants.EQUAL));
		 SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ErrorLog"));
		 sql.setCriteria(errorWithAttachments);
		 sql.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
		 // Selects every column of the joined table so that ATTACHMENTID can be read back below.
		 sql.addSelectColumn(Column.getColumn("ErrorLogAttachments", "*"));
		 Join j = new Join("ErrorLog","ErrorLogAttachments",new String[]{"ERRORLOGID"},new String[]{"ERRORLOGID"},Join.INNER_JOIN);
		 sql.addJoin(j);
		 DataObject errlogAttDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
		 logger.log(Level.FINE,"ERRORLOGATTACHMENTS DO IS "+errlogAttDO);
		 // When nothing matched, the result has no ErrorLogAttachments table and nothing is
		 // deleted.
		 if(errlogAttDO.containsTable("ErrorLogAttachments")){
			 Iterator iter1 = errlogAttDO.get("ErrorLogAttachments", "ATTACHMENTID");
			 while(iter1.hasNext()){
				 Long attachmentid = (Long)iter1.next();
				 logger.log(Level.FINE,"ATTACHMENT ID to be deleted is "+attachmentid);
				 // Each attachment id is deleted separately; an exception stops the loop and
				 // leaves the remaining attachments in place.
				 AttachmentUtil.getInstance().deleteAttachments(attachmentid,true);
			 }
		 }
	 }
    
    /**
	 * Adds the given attachments for the error log entry and returns the list of
	 * attachment ids through which an attachment can be identified uniquely
	 * 
	 * @return ArrayList
	 * @throws Exception 
	 * 
	 */
    public ArrayList addAndRetAttachmentId(Long errorid, HashMap attDetails) throws Exception{
    	// Under the key "attDetails", attDetails must hold a HashMap from file name to size as a
    	// String. Each entry becomes one stored attachment under module "SystemLog", stamped with
    	// the current time. Ids come back in the map's iteration order, so for {"a.log"="120",
    	// "b.txt"="40"} the list holds two ids, one per file, in no promised order. A missing
    	// "attDetails" entry fails at keySet with a NullPointerException.
    	ArrayList attachid = new ArrayList();
    	HashMap fileNnSize = (HashMap)attDetails.get("attDetails");
        Set keys = fileNnSize.keySet();
        Iterator iter = keys.iterator();
        while(iter.hasNext()){
        	String attachments = (String)iter.next();
        	String attachmentSize = (String)fileNnSize.get(attachments);
        	logger.log(Level.FINE, "Attachment File Name : {0}, File Size : {1}", new Object[]{attachments, attachmentSize});
        	String moduleName = "SystemLog";
        	// Looked up once per file. An exception here propagates to the caller, unlike in the
        	// populate overloads; a null id falls back to 1.
        	Long loginUserId = ServiceDeskUtil.getInstance().getUserId();
        	if(loginUserId == null){
        		loginUserId = 1L;
        	}
        	DataObject doo = AttachmentUtil.getInstance().addAttachments(attachments,attachmentSize,moduleName,loginUserId,errorid,System.currentTimeMillis());
        	// Only the first SDeskAttachment ATTACHMENTID of each returned DataObject is kept.
        	attachid.add((Long)doo.getFirstValue("SDeskAttachment","ATTACHMENTID"));
        }
        return attachid;
    }
    
    /**
	 * adds an ErrorLogAttachments entry for each attachment id and
	 * marks the error log entry as having attachments
	 * 
	 * @throws Exception 
	 * 
	 */
    public void addErroidAttachmentMapping(Long errorid , ArrayList attachid) throws Exception{
        for(int i=0;i<attachid.size(); i++) {
        	DataObject errorAttachDO = ResourcesUtil.getInstance().constructDataObject();
	    	Row errorAttachRow = new Row("ErrorLogAttachments");
	    	errorAttachRow.set("ERRORLOGID", errorid);
	    	errorAttachRow.set("ATTACHMENTID", (Long)attachid.get(i));
	    	errorAttachDO.addRow(errorAttachRow);
	    	// Goes through DataAccessUtil.add, so the mapping row also passes through the
	    	// sanitizing steps.
	    	DataAccessUtil.getInstance().add(errorAttachDO);
        }
        // Sets HASATTACHMENT only after the mapping rows exist; this is the flag
        // deleteErrorLogAttachments filters on.
        UpdateQueryImpl uq = new UpdateQueryImpl("ErrorLog");
        uq.setCriteria(new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"),errorid ,QueryConstants.EQUAL));
        uq.setUpdateColumn("HASATTACHMENT", Boolean.TRUE);
        DataAccessUtil.getInstance().update(uq);
	}

    /**
     * Never throws. Any failure is logged together with the partly built DataObject, which is
     * returned anyway, or null if constructing it failed, so callers must allow for a missing or
     * unsaved row.
     */
    private DataObject populateSystemLogRetDO(String module, String submodule, String message, String cause, int type, int action, Long userId)  {
        DataObject errDO = null;
        String logtype = "";
        String actiontolog ="";
        // Any type other than the three codes is logged as "Info".
        switch(type) {
	        case ERROR : logtype = "Error";
	            		 break;
	        case INFO : logtype = "Info";
						break;
	        case WARNING : logtype = "Warning";
	        			  break;
	        default : logtype = "Info";
						break;
        }
        switch(action) {
	        case ADD : actiontolog = "Add";
	        		   break;
	        case UPDATE : actiontolog = "Update";
						  break;
	        case DELETE : actiontolog = "Delete";
	        			  break;
	        case UNKNOWNACTION : actiontolog = "";
				  			   break;
	        case VISIBLE : actiontolog = "Visible";
				  			   break;
	        case HIDE : actiontolog = "Hide";
				  			   break;
	        default    :  actiontolog = "";
	        			  break;
	    }
        try {
                    errDO = ResourcesUtil.getInstance().constructDataObject();
                    Row elRow = new Row("ErrorLog");
                    elRow.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
                    // Longer texts keep only their first 3500 characters, so a 5000-character
                    // message stores characters 0 to 3499. Null passes through unchanged.
                    if(message!=null && message.length() > 3500) {
                        message = message.substring(0,3500);
                    }
                    if(cause !=null && cause.length() > 3500) {
                        cause = cause.substring(0,3500);
                    }
                    // A missing user id is recorded as owner 1.
                    if(userId == null) {
        	    		userId = 1l;
        	    	}
                    elRow.set("MESSAGE", message);
                    elRow.set("ERRORMODULE", module);
                    elRow.set("PROBABLECAUSE", cause);
                    elRow.set("OWNERID", userId);
                    elRow.set("TYPE", logtype);
                    elRow.set("SUBERRORMODULE",submodule);
                    elRow.set("ACTION", actiontolog);
                    errDO.addRow(elRow);
                    //if the common notification flag is set, the entry goes to the common helpdesk data
                    Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
                    // equals is called on the stored Object, so only a value equal to the String
                    // "true" selects the common store. Any other value, or none, uses
                    // DataAccessUtil.
                    if(isCommonNotification != null && isCommonNotification.equals("true")) {
                    	MDHSettings.getInstance().addAllHelpdeskData(errDO);	
                    }	else {
                    	// The DataObject returned by add is not kept; errDO is what this method
                    	// returns.
                    	DataAccessUtil.getInstance().add(errDO);
                    }
                    
                } catch(DataAccessException dae) {
                    logger.log(Level.SEVERE,"DataAccessException while trying to log "+logtype+" message in table ErrorLog. Details of error log : "+errDO);
                    dae.printStackTrace();
                } catch(RemoteException re) {
                    logger.log(Level.SEVERE,"RemoteException while using PersistenceRemote, to log "+logtype+" message in the table, ErrorLog. Details of error log : "+errDO);
                    re.printStackTrace();
                } catch(Exception dae) {
                    logger.log(Level.SEVERE,"Exception while trying to log "+logtype+" message in table ErrorLog. Details of error log : "+errDO);
                    dae.printStackTrace();
                }
     return errDO;
   }
   
   /**
    * Reads ERRORLOGID from the first ErrorLog row of the returned DataObject. A null DataObject or
    * a failed read is caught, logged with the message, and gives null.
    */
   public Long populateSystemLogRetID(String mode, String submodule, String message,String cause, int type, int action, Long userid){
	   Long errorId = null;
	   DataObject errDO = populateSystemLogRetDO(mode, submodule, message, cause, type, action, userid);
	   try{ 
                 errorId = (Long)errDO.getFirstRow("ErrorLog").get("ERRORLOGID");
               }
                catch(Exception e) {
		logger.log(Level.SEVERE,"Exception while trying to log  message in table ErrorLog. Detais of the error log : "+message);		
	        }
	   return errorId;
	}
   
	/**
	 * A failed user lookup is logged and null is passed on, which the entry writer turns into
	 * owner 1.
	 */
	public Long populateSystemLogRetID(String mode, String submodule, String message,String cause, int type, int action){
		Long userId = null;
		try{
			userId = ServiceDeskUtil.getInstance().getUserId();
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
		}
		return populateSystemLogRetID(mode, submodule, message, cause, type, action, userId);
	}
   
    /**
     * Same write as populateSystemLogRetID, but nothing is returned.
     */
    public void populateSystemLog(String module, String submodule, String message,String cause, int type, int action, Long userId) {
            populateSystemLogRetDO(module,submodule, message, cause, type, action, userId);
    }
    
    public void populateSystemLog(String module, String submodule, String message,String cause, int type, int action) {
    	Long userId = null;
    	try{
   		 	userId = ServiceDeskUtil.getInstance().getUserId();
    	}catch(Exception e){
   			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
    	}
    	populateSystemLog(module, submodule, message, cause, type, action, userId);
	}
    
    /**
	 * Stores the attachments of an error log entry and maps them to that entry
	 * @throws Exception
	 */
	public void addErrorLogEntry(Long errorid, HashMap attDetails) throws Exception{
		addErroidAttachmentMapping(errorid, addAndRetAttachmentId(errorid, attDetails));
	}
	
    public Long populateCommonSystemLogRetID(String mode, String submodule, String message,String cause, int type, int action, Long userid){
 	   	Long errorId =null;
 	   	Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
 	   	// When the flag is already "true", the caller owns it and it is left as it is.
 	   	if(isCommonNotification != null && isCommonNotification.equals("true")) {
 	   		errorId = populateSystemLogRetID(mode, submodule, message, cause, type, action, userid);	
 	   	}	else {
 	   		try {
 	   			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
 	   			errorId = populateSystemLogRetID(mode, submodule, message, cause, type, action, userid);
 	   		} catch (Exception e) {
 	   			logger.log(Level.INFO, "Exception while populating error log");
 	   			e.printStackTrace();
			} finally {
				// Runs even after a failure, so the flag set just above never outlives this call
				// on the thread.
				MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
			}
 	   	}
 	   	return errorId;
		}
    
    public Long populateCommonSystemLogRetID(String mode, String submodule,String message, String cause, int type, int action) {
		Long userId = null;
		try{
			userId = ServiceDeskUtil.getInstance().getUserId();
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
		}
		return populateCommonSystemLogRetID(mode, submodule, message, cause, type, action, userId);
	}
    
    /**
	 * Same as addAndRetAttachmentId, but with the common attachment flag set
	 * for the current thread
	 * 
	 * @return ArrayList
	 * @throws Exception 
	 * 
	 */
    
    public ArrayList addAndRetAttachmentIdCommon(Long errorid, HashMap attDetails) throws Exception{
    	// When isCommonAttachment was already "true", exceptions propagate. When this method sets
    	// the flag itself, they are logged and swallowed, and the result is the empty list created
    	// above, because attachid is only replaced on a successful return.
    	ArrayList attachid = new ArrayList();
    	Object isCommonAttachment = MDHThreadLocal.getAdditionalInfo("isCommonAttachment");
 	   	if(isCommonAttachment != null && isCommonAttachment.equals("true")) {
 	   		attachid = addAndRetAttachmentId(errorid, attDetails);	
 	   	} else{
 	   		try {
 	   			MDHThreadLocal.setAdditionalInfo("isCommonAttachment", "true");
 	   			attachid = addAndRetAttachmentId(errorid, attDetails);
 	   		} catch (Exception e) {
 	   			logger.log(Level.INFO, "Exception while populating error log");
 	   			e.printStackTrace();
			} finally {
				MDHThreadLocal.removeAdditionalInfo("isCommonAttachment");
			}
 	   	}
 	   return attachid;
	}
    
    /**
     * Same flag handling as populateCommonSystemLogRetID, but it calls the entry writer directly
     * and returns nothing.
     */
    public void populateCommonSystemLog(String module, String submodule, String message,String cause, int type, int action, Long userId) {
    	Object isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
    	if(isCommonNotification != null && isCommonNotification.equals("true")) {
    		populateSystemLogRetDO(module, submodule, message, cause, type, action, userId);
    	} else {
    		try {
    			MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
    			populateSystemLogRetDO(module, submodule, message, cause, type, action, userId);
    		} catch (Exception e) {
    			logger.log(Level.INFO, "Exception while populating error log");
    			e.printStackTrace();
			} finally {
				MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
			}
    	}
   }
    
    /**
     * A failed user lookup leaves userId null, so the entry is owned by 1.
     */
    public void populateCommonSystemLog(String module, String submodule, String message,String cause, int type, int action) {
    	Long userId = null;
    	try{
   		 	userId = ServiceDeskUtil.getInstance().getUserId();
    	}catch(Exception e){
   			logger.log(Level.SEVERE,"Exception while getting user credentials in getUserId. Assuming Non-Login view. ");
    	}
    	populateCommonSystemLog(module, submodule, message, cause, type, action, userId);
	}

}
