package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.action.OperHoursDefAction;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

	private static int buf_len = 1024;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    
	private static List dcvTabNames = new ArrayList();
	private static List defItiltableList = new ArrayList();
	
	//THIS METHOD RETURNS HASHTABLE OF MODE  
	public Hashtable modeDefinition(Long modeID, boolean selectAll) throws Exception {
										 
		List tableNames = new ArrayList();			  
		tableNames.add("ModeDefinition");			  
		// The cache key includes selectAll, so lists with and without deleted modes are cached
		// separately, both registered against ModeDefinition.
		Hashtable hash  = (Hashtable)CacheManager.getCacheRepository().getFromCache("MODE_NAMES_"+selectAll,tableNames, true);                              
		if(  hash == null )
		{                         
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModeDefinition"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
            if(selectAll == false)
            {
                sql.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "ISDELETED"),false,0));
            }
            DataObject dataObject  = DataAccessUtil.getInstance().get(sql);
            Iterator iter          = dataObject.getRows("ModeDefinition");
			hash                   = new Hashtable();
			while(iter.hasNext())
			{
							Row row = (Row)iter.next();
							hash.put(row.get("MODEID"),row.get("MODENAME"));
			}   
            CacheManager.getCacheRepository().addToCache("MODE_NAMES_"+selectAll,hash,tableNames);
		}
		// A requested mode missing from the list, for instance a deleted one when selectAll is
		// false, is added through getDeletedDefinition.
		if(modeID != null && hash.get(modeID) == null)
        {
            hash = getDeletedDefinition(hash,"ModeDefinition","MODEID","MODENAME",modeID);
        }
        
        logger.log(Level.FINE, " ModeDefinition : "+hash);
		return hash;
	}
    public Long[] getRequesterIds(Long[] woIds) throws Exception
    {
        // The result is aligned by index with woIds. Each id costs one fetch of the work order.
        Long userIds[] = new Long[woIds.length]; 
        for(int i = 0; i < woIds.length; i++)
        {
            DataObject woDO = getWorkOrderDOforID(woIds[i]);
            Long reqId = (Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
            userIds[i] = reqId;
        }
        return userIds;
    }

	//THIS METHOD RETURNS HASHTABLE OF SITE  
    public Map siteDefinition() throws Exception
	{
        return siteDefinition(null);
    }
    
    //THIS METHOD RETURNS HASHTABLE OF SITE  
    public Map siteDefinition(Long siteID) throws Exception
	{
        return siteDefinition(siteID,false,null);
    }
                         
    //THIS METHOD RETURNS HASHTABLE OF SITE  
    public Map siteDefinition(Long siteID, boolean selectAll, Long loggedUserID) throws Exception
	{
        // Falls back to the current user. With no user at all, an empty map is returned.
        if(loggedUserID == null)
        {
            loggedUserID = ServiceDeskUtil.getInstance().getUserId(); //NO I18N
        }
        if(loggedUserID == null)
        {
            return new HashMap();
        }
        Map hash = HdServiceDeskUtil.getInstance().getUserSites(loggedUserID); 
		// A site outside the user's sites is still added by name, so the given siteID is always
		// present as a key.
		if(siteID != null && hash.get(siteID) == null)
        {
                hash.put(siteID, SDUtil.getSiteName(siteID, null)); //No I18N
        }
        
        logger.log(Level.FINE, " SiteDefinition : "+hash);
		return hash;
	}
    
	public Long getDefaultStatus() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 // On a cache miss the defaults are loaded once and read again. If they are still absent,
		 // null is returned. The same pattern is used by the other getDefault methods.
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQSTATUS"); //No I18N
				}
         }
		else
        {
             defaultValue = (Long)defaultRow.get("REQSTATUS"); //No I18N
        }
        return defaultValue;
    }
	
public Long getDefaultPriority() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQPRIORITY"); //No I18N
				}
         }
		else
        {
             defaultValue = (Long)defaultRow.get("REQPRIORITY"); //No I18N
        }
        return defaultValue;
    }
	
	public Long getDefaultCategory() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQCATEGORY"); //No I18N
				}
         }
		else
        {
             defaultValue = (Long)defaultRow.get("REQCATEGORY"); //No I18N
        }
        return defaultValue;
    }
	public Long getDefaultLevel() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQLEVEL"); //No I18N
				}
         }
		else
        {
             defaultValue = (Long)defaultRow.get("REQLEVEL"); //No I18N
        }
        return defaultValue;
    }
	public Long getDefaultMode() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQMODE"); //No I18N
				}
          }
		else
        {
             defaultValue = (Long)defaultRow.get("REQMODE"); //No I18N
        }
        return defaultValue;
    }
	public Long getDefaultGroup() throws Exception {
        Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
        Long defaultValue = null;
		 if(  defaultRow == null )
		 {
				initReqDefaultValues();
				defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames, true); //No I18N
				if(defaultRow!=null)
				{
				defaultValue = (Long)defaultRow.get("REQGROUP"); //No I18N
				}
          }
		else
        {
             defaultValue = (Long)defaultRow.get("REQGROUP"); //No I18N
        }
        return defaultValue;
    }
	public Long getDefaultImpact()
	{
		Long defImpact = null;
		Hashtable defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
		 if(  defItilMap == null )
		 {
				initITILReqDefaultValues();
				defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
				if(defItilMap!=null)
				{
					// The ITIL defaults are held as strings. A missing entry makes new Long throw
					// NumberFormatException, which is unchecked and not caught here.
					defImpact = new Long((String)defItilMap.get("DefaultImpactValue")); //No I18N
				}
         }
		else
        {
             defImpact = new Long((String)defItilMap.get("DefaultImpactValue")); //No I18N
        }
         return defImpact;
	}
	public Long getDefaultUrency()
	{
		Long defUrgency = null;
		Hashtable defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
		 if(  defItilMap == null )
		 {
				initITILReqDefaultValues();
				defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
				if(defItilMap!=null)
				{
					defUrgency = new Long((String)defItilMap.get("DefaultUrgencyValue")); //No I18N
				}
         }
		else
        {
             defUrgency = new Long((String)defItilMap.get("DefaultUrgencyValue")); //No I18N
        }
         return defUrgency;
	}
	
	public Long getDefaultReqType()
	{
		Long defReqType = null;
		Hashtable defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
		 if(  defItilMap == null )
		 {
				initITILReqDefaultValues();
				defItilMap = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITILRequestDefaultValues",defItiltableList, true); //No I18N
				if(defItilMap!=null)
				{
					defReqType = new Long((String)defItilMap.get("DefaultRequestTypeValue")); //No I18N
				}
         }
		else
        {
             defReqType = new Long((String)defItilMap.get("DefaultRequestTypeValue")); //No I18N
        }
         return defReqType;
	}
	public Hashtable getDaysOfOperation(Long siteId) throws Exception {
		Map DaysOfOperation = OperHoursDefAction.getOperData(siteId);
		logger.log(Level.FINE, " DaysOfOperation is : "+DaysOfOperation);
        // Hashtable rejects null keys and values, so a null in the operation data throws
        // NullPointerException.
        return new Hashtable(DaysOfOperation);
	}
	private static File resolveAttachmentFile(String dir, String name) throws IOException
	{
		File base = new File(dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// Both paths are canonical, so a name such as "../x" or a symbolic link is judged by where
		// it really points. Path.startsWith compares whole name elements, so a sibling folder
		// whose name merely begins with the base name is rejected. A name that resolves to the
		// folder itself, such as an empty name, is rejected too.
		if(target.equals(base) || !target.toPath().startsWith(base.toPath()))
		{
			throw new IOException("Attachment name resolves outside the attachment folder : "+name); //No I18N
		}
		return target;
	}
 	public void storeAttachments(Vector fileNamesVec,Vector fileVector,Long crTime,Long woID, Long userID ) throws Exception 
	{
		Hashtable fileHash     = (Hashtable)fileVector.get(0);
		Hashtable fileSizeHash = (Hashtable)fileVector.get(1);
		
		Date dt = new Date(crTime.longValue());
		logger.log(Level.FINE, "WOUTIL : dt : "+dt);
		// Locale.US keeps the folder name as a three-letter English month followed by the
		// four-digit year, whatever the server locale is.
		SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",Locale.US); //No I18N
		String date=sd.format(dt);
		logger.log(Level.FINE, "WOUTIL : date : "+date); //No I18N
		// The path is relative to the working directory:
		// ../fileAttachments/Request/<month><year>/<woID>.
		String appHome = ".."+File.separator+"fileAttachments"+File.separator+"Request"+File.separator+date+File.separator+woID.toString(); //No I18N
		logger.log(Level.FINE, "WOUTIL : appHome : "+appHome); //No I18N
		File f1 = new File(appHome);
		f1.mkdirs();
		
		String attachments=null;
		String attSize=null;
		for(int px=0;px<fileNamesVec.size();px++)
		{
			logger.log(Level.FINE, "WOUTIL : px : "+px);
			FileOutputStream fos = null;
			String fileName=(String)fileNamesVec.elementAt(px);
			logger.log(Level.FINE, "WOUTIL : fileName : "+fileName);
			try
			{
				// Commas are stripped because the stored names are joined into one comma-separated
				// list below. The stripped name is also the key used for both fileHash and
				// fileSizeHash.
				fileName = fileName.replaceAll(",", "");
	                	fos = new FileOutputStream(resolveAttachmentFile(appHome, fileName));
				int c  = 0;
				int br = 0;
				byte bufr[] = (byte[])fileHash.get(fileName);
				// The size comes from fileSizeHash, not from the length of bufr. Any exception in
				// this block, including a missing entry, silently drops that file from both lists.
				br =((Integer)fileSizeHash.get(fileName)).intValue();
				fos.write(bufr);
				if(attachments !=null)
				{
					attachments=attachments+","+fileName;
				}
				else{
					attachments=fileName;
				}
				if(attSize !=null)
				{
					attSize=attSize+","+new Integer(br).toString();
				}
				else{
					attSize=new Integer(br).toString();
				}
			}
			catch(Exception e){
			}
			finally
			{
				if( fos !=  null) { fos.close();}
			}
		}
		AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Request", userID, woID, crTime.longValue());
		HdAttachmentUtil.getInstance().updateWOAttachments(new Long(woID.longValue()));	
	}
	public Hashtable storeAttachments(Vector fileNamesVec,Hashtable fileHash,Long crTime,Long woID, Long userID ) throws Exception 
	{
		return storeAttachments(fileNamesVec, fileHash, crTime, woID, userID, "Request");
	}
	public Hashtable storeAttachments(Vector fileNamesVec,Hashtable fileHash,Long crTime,Long modID, Long userID, String module ) throws Exception 
	{
		
		// A null or empty module is stored as "Request".
		if(module == null || module.equals(""))
		{
			module = "Request";
		}
		logger.log(Level.FINE, "module : "+module);
		
		Date dt = new Date(crTime.longValue());
		logger.log(Level.FINE, "WOUTIL : dt : "+dt);
		SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy",Locale.US); //No I18N
		String date=sd.format(dt);
		logger.log(Level.FINE, "WOUTIL : date : "+date); //No I18N
		
		String appHome = null;
		String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
		// Conversation attachments are grouped by getFolderNameForID instead of by month. Every
		// other module uses the month folder of crTime.
		if(module.equals("Conversation"))
		{
			appHome = attachmentPathHome+File.separator+"fileAttachments"+File.separator+module+File.separator+AttachmentUtil.getInstance().getFolderNameForID(modID)+File.separator+modID.toString(); //No I18N
		}
		else
		{
			appHome = attachmentPathHome+File.separator+"fileAttachments"+File.separator+module+File.separator+date+File.separator+modID.toString(); //No I18N
		}
		logger.log(Level.FINE, "WOUTIL : appHome : "+appHome); //No I18N
		File f1 = new File(appHome);
		f1.mkdirs();	
		
		String attachments=null;
		String attSize=null;
		
		
		String strForReplace = ","; //No I18N
		String replaceWith = "_"; //No I18N
		String fileNameNew = null;
		Object value = null;
		
		for(int px=0;px<fileNamesVec.size();px++)
		{
			logger.log(Level.FINE, "WOUTIL : px : "+px);
			FileOutputStream fos = null;
			BufferedInputStream bis = null;
			String fileName=(String)fileNamesVec.elementAt(px);
			fileNameNew = null;
			if(fileName!=null && fileName.contains(strForReplace))
			{
				logger.log(Level.FINE, "WOUTIL : Inside fileName contains strForReplace");
				fileNameNew = fileName.replaceAll(strForReplace,replaceWith);
			}
			try
			{
				// The entry in the caller's fileHash is moved to the new key, so the stream lookup
				// below and the names returned both use the comma-free name. For example,
				// "a,b.txt" becomes "a_b.txt".
				if(fileNameNew != null)
				{
					value = fileHash.get(fileName);
					fileHash.remove(fileName);
					fileHash.put(fileNameNew,value);
					fileName = fileNameNew;
				}
				// The cast requires every value in fileHash to be a BufferedInputStream. It is
				// read in chunks of buf_len (1024) bytes, so br counts the bytes actually written
				// rather than a declared size.
				bis =(BufferedInputStream)fileHash.get(fileName);
				fos = new FileOutputStream(resolveAttachmentFile(appHome, fileName));
				int c  = 0;
				int br = 0;
				byte bufr[] = new byte[buf_len];
				while ((c = bis.read(bufr, 0, buf_len)) != -1)
				{
					fos.write(bufr, 0, c);
					br+=c;
				}
				if(attachments !=null)
				{
					attachments=attachments+","+fileName;
				}
				else{
					attachments=fileName;
				}
				if(attSize !=null)
				{
					attSize=attSize+","+new Integer(br).toString();
				}
				else{
					attSize=new Integer(br).toString();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally
			{
				if(fos != null) { fos.close(); }
				// Both streams are closed here, including the input stream the caller put in
				// fileHash.
				if(bis != null) { bis.close(); }
			}
		}
		AttachmentUtil.getInstance().addAttachments(attachments, attSize, module, userID, modID, crTime.longValue());
		if(module.equals("Request"))
		{
			HdAttachmentUtil.getInstance().updateWOAttachments(new Long(modID.longValue()));
		}
		if(module.equals("Conversation"))
		{
			HdAttachmentUtil.getInstance().updateConversationAttachments(new Long(modID.longValue()));
		}
		
		logger.log(Level.FINE, "storeAttachments() attachmentName {0}, attachmentPath {1}, attachmentSize {2}",new Object[]{attachments, appHome, attSize});
		
		// SRC_PATH is always present. ATTACHMENT_NAMES and ATTACHMENT_SIZES appear only if at
		// least one file was written.
		Hashtable ht = new Hashtable();
		ht.put("SRC_PATH", appHome); //No I18N
		if(attachments != null)
		{
			ht.put("ATTACHMENT_NAMES", attachments); //No I18N
		}
		if(attSize != null)
		{
			ht.put("ATTACHMENT_SIZES", attSize); //No I18N
		}
		
		return ht;
	}
	
	/**
	 * Returns null for a null slaid or when the query fails.
	 */
	public DataObject getSLAInformation(Long slaid){
		DataObject slaDefDO = null;
		try{
			if(slaid != null){
				 SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLADefinition")); //No I18N
				 sqi.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaid, 0)); //No I18N
				 sqi.addSelectColumn(Column.getColumn("SLADefinition", "*")); //No I18N
				 slaDefDO = DataAccessUtil.getInstance().get(sqi);
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,"Unable to get SLA Def info for SLA "+slaid,e); //No I18N
		}
		return slaDefDO;
	}
	public long getDueByTimeForReopenedRequests(Long siteId, Long slaId, long completedTime, long oldDueByTime, Boolean isOD, Long workorderID, boolean isCatalogTemplate){
		long newDueByTime = -1;
		try{
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("RequestOnHold")); //No I18N
			sqi.setCriteria(new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), workorderID, 0)); //No I18N
			SortColumn sc= new SortColumn(Column.getColumn("RequestOnHold", "HOLDID"),false); //No I18N
			sqi.addSortColumn(sc);
			sqi.addSelectColumn(Column.getColumn("RequestOnHold", "*")); //NO i18n
			DataObject rohDO = DataAccessUtil.getInstance().get(sqi);

			Boolean addNewEntry = false;
			long endTime = System.currentTimeMillis();

			// The sort on HOLDID is descending, so this first row is the latest hold. An ENDTIME
			// of 0 marks it as still open, and it is closed at the current time. Otherwise a new
			// hold from completedTime to now is recorded, but only when completedTime is positive.
			if(!rohDO.isEmpty() && rohDO.containsTable("RequestOnHold")){ //NO i18n
				Row rohFirstRow = rohDO.getRow("RequestOnHold");
				Long endTimeLong = (Long) rohFirstRow.get("ENDTIME");
				logger.log(Level.FINE, " rohDO is not empty. endTimeLong:"+endTimeLong);
				if(endTimeLong != 0){
					addNewEntry = true;
				}
				else{
					rohFirstRow.set("ENDTIME", endTime);
					removeOnHoldSchedule(workorderID);
					rohDO.updateRow(rohFirstRow);
					ResourcesUtil.getInstance().update(rohDO);
				}
			}
			else{	
				addNewEntry = true;				
			}			
			
			if(addNewEntry && completedTime > 0){
				Row reqHoldRow = new Row("RequestOnHold"); //NO i18n
				reqHoldRow.set("WORKORDERID",workorderID); //NO i18n
				reqHoldRow.set("STARTTIME",new Long(completedTime)); //NO i18n
				reqHoldRow.set("ENDTIME",new Long(endTime)); //NO i18n
				removeOnHoldSchedule(workorderID);
				if(isOD != null && isOD){
					reqHoldRow.set("ISAFTEROVERDUE",true); //NO i18n
				}		
				DataObject reqHoldDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				reqHoldDO.addRow(reqHoldRow);		
				ResourcesUtil.getInstance().add(reqHoldDO);
			}
						
			HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId,siteId,"SLA",null,isCatalogTemplate);
			boolean isOverRideOH = false;
			if(slaDetails != null)
			{
				// When IS24HourSLA is set, operational hours are overridden for the calculation.
				// With no SLA details the default is false.
				isOverRideOH = (Boolean)slaDetails.get("IS24HourSLA"); //No i18n			
			}
			else
			{
				logger.log(Level.FINE,"SLAID :{0} do not exists under the given siteID {1} called from getDueByTimeForReopenedRequests()",new Object[]{slaId,siteId});//NO I18N
			}
			TimeZone timeZone    = ServiceDeskUtil.getInstance().getTimeZone(siteId);
			HashMap operationalDetails         = WorkOrderTimerUtil.getInstance().getDayOperationalDetails( timeZone, completedTime, isOverRideOH , siteId);
			long workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(completedTime, endTime, siteId, operationalDetails);
			// Only requests not yet overdue, with a non-zero working-hours gap between completion
			// and now, get a new due time. That gap is added to oldDueByTime using the operating
			// hours around that time. In every other case, including an exception, -1 is returned.
			if(((isOD == null) || !isOD) && workingDelta != 0){
				//oldDueByTime is not just old dueByTime but as we will recalculate overDue will be current overDue time on reopenedRequest.
				operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails( timeZone, oldDueByTime, isOverRideOH , siteId);
				newDueByTime = WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails,oldDueByTime, siteId, workingDelta);
			}
		}
		catch(Exception e){
			logger.log(Level.INFO," Exception getting duebytime for reopened request",e); //NO i18N
		}
		return newDueByTime;
	}
}
