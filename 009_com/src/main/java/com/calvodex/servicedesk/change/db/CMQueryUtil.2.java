package com.calvodex.servicedesk.change.db;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads change workflow stages and statuses, and writes status changes, their history rows and
 * status comments for a change. The update methods write through the rUtil field.
 */
public class CMQueryUtil 
{
	private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
	private ResourcesUtil rUtil=null;

 /**
  * Returns status id to status name for one stage, in the order the query returned the rows.
  * Results are cached per stage id, and the cache entry is tied to Change_StatusDefinition.
  */
 public LinkedHashMap getStatusNameForStage(Long stageId) throws Exception    
    {
	 try
	 {
		logger.log(Level.FINER,"getStatusNameForStage() stageid ::"+stageId);
		LinkedHashMap map = new LinkedHashMap();
		List tableNames= new ArrayList();
   		tableNames.add("Change_StatusDefinition"); //NO I18N
        ReadOnlyMap data = (ReadOnlyMap)CacheUtil.getFromCache("STATUSLISTFORSTAGE",stageId,tableNames,true);   //NO I18N
        if(data==null){
    		SelectQueryImpl sql = getStatusSQL();
            sql.setCriteria(new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, 0));
    		DataObject dobj = DataAccessUtil.getInstance().get(sql);
    		Iterator itr = dobj.getRows("Change_StatusDefinition");  //No i18n
    		while(itr.hasNext())
    		{
    			Row stRow = (Row)itr.next();
	    		map.put(stRow.get("WFSTATUSID"), stRow.get("STATUSNAME"));  //NO I18N
    		}
    	data=new ReadOnlyMap(map);
        CacheUtil.addToCache("STATUSLISTFORSTAGE",stageId,data,tableNames);   //NO I18N
  
    }
        else
        {
            // Callers get a new map, so their edits never touch the cached ReadOnlyMap.
            map=new LinkedHashMap(data);
        }
		logger.log(Level.FINER,"getStatusNameForStage() map :: "+map);
		return map;
	 }
	 catch(Exception e)
	 {
		 e.printStackTrace();
		 throw e;
	 }
	 
    }
 
 /**
  * Builds one entry per current status id for workflow wfid. Each entry maps column aliases to
  * values. When stageid is given, only statuses whose current stage equals it are returned.
  */
 public TreeMap getWFConfigurationDetails(Long wfid,Long stageid,Boolean selectAll) throws Exception
 
 {
	 try
	 {
		 logger.log(Level.FINER,"getWFConfigurationDetails() wfid ::"+wfid+"stageid ::"+stageid+"selectAll ::"+selectAll);
		 List tableNames=new ArrayList();
		 tableNames.add("Change_StatusDefinition");   //NO i18N
		 tableNames.add("ChangeWF_Actions");
		 tableNames.add("RolesToNotify");
		 tableNames.add("ChangeRoles");
		 tableNames.add("Change_StageDefinition");
		 TreeMap hash=new TreeMap();
		  // The cache key holds only the workflow and selectAll, for example "5_true". Stage
		  // filtering runs on every call after the cached model is read. selectAll must not be
		  // null, because it is dereferenced here and unboxed below.
		  String name=wfid+"_"+selectAll.toString();
		 CVTableModel cvmodel=(CVTableModel)CacheUtil.getFromCache("CHANGEWORKFLOW_DETAILS",name,tableNames,true);
		 if(cvmodel==null)
		 {
			 SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
			 sql.addJoin(new Join("Change_StatusDefinition","ChangeWF_Actions",new String[]{"WFSTATUSID"},new String[]{"CURRENTSTATUSID"},
					 1));
			 // RolesToNotify, ChangeRoles and Change_StatusDefinition are each joined twice under
			 // separate aliases: once for the current status and once for the next status. The
			 // select columns depend on these aliases.
			 sql.addJoin(new Join("ChangeWF_Actions","RolesToNotify",new String[]{"CURRENTSTATUSID"},new String[]{"STATUSID"},
					 "ChangeWF_Actions","CurrentStatusNotifyid",1));   //NO i18N
			 sql.addJoin(new Join("ChangeWF_Actions","RolesToNotify",new String[]{"NEXTSTATUSID"},new String[]{"STATUSID"},
					 "ChangeWF_Actions","NextStatusNotifyid",1));  //NO i18N
			 sql.addJoin(new Join("RolesToNotify","ChangeRoles",new String[]{"ROLEID"},new String[]{"ID"},
					 "CurrentStatusNotifyid","CSrole",1));    //NO i18N
			 sql.addJoin(new Join("RolesToNotify","ChangeRoles",new String[]{"ROLEID"},new String[]{"ID"},
					 "NextStatusNotifyid","NSrole",1));    //NO i18N
			 sql.addJoin(new Join("ChangeWF_Actions","Change_StatusDefinition",new String[]{"CURRENTSTATUSID"},new String[]{"WFSTATUSID"},
					 "ChangeWF_Actions","CurrentStatusid",1));    //NO i18N
			 sql.addJoin(new Join("ChangeWF_Actions","Change_StatusDefinition",new String[]{"NEXTSTATUSID"},new String[]{"WFSTATUSID"},
					 "ChangeWF_Actions","NextStatusid",1));    //NO i18N
			 sql.addJoin(new Join("ChangeWF_Actions","Change_StageDefinition",new String[]{"NEXTSTAGEID"},new String[]{"WFSTAGEID"},
					 "ChangeWF_Actions","NextStageid",1));    //NO i18N

			 sql.addJoin(new Join("Change_StatusDefinition","Change_StageDefinition",new String[]{"WFSTAGEID"},new String[]{"WFSTAGEID"},
					 "Change_StatusDefinition","CurrentStageid",1));    //NO i18N
			 
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ISDELETED","isdeleted"));
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ACTIONNAME","actionname"));
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","WFSTATUSID","currentstatusid"));
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","STATUSDISPLAYNAME","currentstatusname"));
			 sql.addSelectColumn(Column.getColumn("Change_StatusDefinition","ISPROMINENTACTION","isprominent"));
			 sql.addSelectColumn(Column.getColumn("NextStatusid","WFSTATUSID","nextstatusid"));
			 sql.addSelectColumn(Column.getColumn("NextStatusid","STATUSDISPLAYNAME","nextstatusname"));


			 sql.addSelectColumn(Column.getColumn("CurrentStageid","WFSTAGEID","currentstageid"));
			 sql.addSelectColumn(Column.getColumn("CurrentStageid","DISPLAYNAME","currentstagename"));

			 sql.addSelectColumn(Column.getColumn("NextStageid","WFSTAGEID","nextstageid"));
			 sql.addSelectColumn(Column.getColumn("NextStageid","DISPLAYNAME","nextstagename"));

			 sql.addSelectColumn(Column.getColumn("CurrentStatusNotifyid","ROLESTONOTIFYID"));

			 sql.addSelectColumn(Column.getColumn("ChangeWF_Actions","WFID"));
			 sql.addSelectColumn(Column.getColumn("ChangeWF_Actions","CURRENTSTATUSID"));

			 sql.addSelectColumn(Column.getColumn("CSrole","ID","notify_currentstatusid"));
			 sql.addSelectColumn(Column.getColumn("CSrole","DISPLAYNAME","notify_currentstatusname"));

			 sql.addSelectColumn(Column.getColumn("NSrole","ID","notify_nextstatusid"));
			 sql.addSelectColumn(Column.getColumn("NSrole","DISPLAYNAME","notify_nextstatusname"));

			Criteria cri = new Criteria(Column.getColumn("Change_StatusDefinition", "ACTIONNAME"), null,1);
			cri = cri.and(new Criteria(Column.getColumn("ChangeWF_Actions","WFID"),wfid,0));
			// Deleted statuses are included only when selectAll is true.
			if(!selectAll)
			 {
				cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition","ISDELETED"),Boolean.FALSE,0));
			 }
			sql.setCriteria(cri);
			// The hash built below is a TreeMap keyed by status id, so this sort order does not
			// carry into the returned map.
			SortColumn sc = new SortColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"), true);
			sql.addSortColumn(sc);
			 sql.setRange(new Range(1,0));
			 logger.log(Level.FINER," sql in wfdetails : "+RelationalAPI.getInstance().getSelectSQL(sql));
			 cvmodel=HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
			 CacheUtil.addToCache("CHANGEWORKFLOW_DETAILS",name,cvmodel,tableNames);
		 }
			HashMap hp=new HashMap();
		 hash= new TreeMap();
		 TreeMap clone1=new TreeMap();
			 TreeMap innerHash=new TreeMap();
			 TreeMap ctNotifyName = new TreeMap();
			 TreeMap ntNotifyName = new TreeMap();
			 TreeMap ctNotifyId = new TreeMap();
			 TreeMap ntNotifyId = new TreeMap();

			 for(int i=0;i<cvmodel.getRowCount();i++)
			 {
				 // Each row starts from an empty map. A row from another stage adds no
				 // currentstatusid, so it is never put into hash.
				 innerHash=new TreeMap();
				 hp = (HashMap)cvmodel.getRow(i);
				 if(stageid!=null)
				 {
					DataObject cvobj= cvmodel.getDataObjectForRow(new int[]{i});
					Row cvrow = cvobj.getRow("CurrentStageid");
					// Both ids are compared as strings, so the match does not depend on the
					// numeric type of the column.
					if(cvrow.get("WFSTAGEID").toString().equals(stageid.toString()))
					{
						 Set set = hp.keySet();
						 Iterator itr =set.iterator();
						 while(itr.hasNext())
						 {
							 Object obj = itr.next();
							 // row keys hold "<table> <alias>"; the alias becomes the key
							 if(obj.toString().indexOf(" ")!=-1)
							 {
								 String[] key = obj.toString().split(" ");
								 String key1=key[1];
								 String value=(String)hp.get(obj.toString());
								 if(hp.get(obj)!=null)
								 {
								 	innerHash.put(key1,hp.get(obj));
								 }
							 }
						 }
					}
				}
				else
				{

					 Set set = hp.keySet();
					 Iterator itr =set.iterator();
					 while(itr.hasNext())
					 {
						 Object obj = itr.next();
						 // Same alias extraction as the stage-filtered branch. Null values are
						 // skipped, so an absent key means the value was null.
						 if(obj.toString().indexOf(" ")!=-1)
						 {
							 String[] key = obj.toString().split(" ");
							 String key1=key[1];
							 String value=(String)hp.get(obj.toString());
							 if(hp.get(obj)!=null)
							 {
							 	innerHash.put(key1,hp.get(obj));
							 }
						 }
					 }
				}
				// One status can produce several rows, one per action and role joined. Role names
				// for the same current status are accumulated across those rows. For example,
				// "Approver" and then "Manager" for status 7 give "Approver, Manager". A name that
				// already appears as a substring of the accumulated text is not added again.
				if(innerHash.get("notify_currentstatusname")!=null && innerHash.get("currentstatusid")!=null){
					String ctRoleName = ""; 
					if(ctNotifyName.get(innerHash.get("currentstatusid"))!=null){
						String old = ctNotifyName.get(innerHash.get("currentstatusid")).toString();
						String newValue = innerHash.get("notify_currentstatusname").toString(); 
						if(!old.equals(newValue) && old.indexOf(newValue) == -1){
							ctRoleName = old + ", " + newValue;
						} else {
							ctRoleName = old;
						}
					}
					else{
						ctRoleName = (String)innerHash.get("notify_currentstatusname");
					}	
					ctNotifyName.put(innerHash.get("currentstatusid"),ctRoleName);
					innerHash.put("notify_currentstatusname",ctRoleName);
				}

				if(innerHash.get("notify_nextstatusname")!=null && innerHash.get("currentstatusid")!=null){
					String ntRoleName = ""; 
					if(ntNotifyName.get(innerHash.get("currentstatusid"))!=null){
						String old = ntNotifyName.get(innerHash.get("currentstatusid")).toString();
						String newValue = innerHash.get("notify_nextstatusname").toString(); 
						if(!old.equals(newValue) && old.indexOf(newValue) == -1){
							ntRoleName = old + ", " + newValue;
						} else {
							ntRoleName = old;
						}
					}
					else{
						ntRoleName = (String)innerHash.get("notify_nextstatusname");
					}	
					ntNotifyName.put(innerHash.get("currentstatusid"),ntRoleName);
					innerHash.put("notify_nextstatusname",ntRoleName);
				}
				if(innerHash.get("notify_currentstatusid")!=null && innerHash.get("currentstatusid")!=null){
					String ctRoleId = ""; 
					if(ctNotifyId.get(innerHash.get("currentstatusid"))!=null){
						String old = ctNotifyId.get(innerHash.get("currentstatusid")).toString();
						String newValue = innerHash.get("notify_currentstatusid").toString();
						if(!old.equals(newValue) && old.indexOf(newValue) == -1){
							// Ids are joined with "," and no space, unlike names, which use ", ".
							// For example, 3 then 8 gives "3,8".
							ctRoleId = old + "," + newValue;
						} else {
							ctRoleId = ctNotifyId.get(innerHash.get("currentstatusid")).toString();
						}
					}
					else{
					    ctRoleId = innerHash.get("notify_currentstatusid").toString();
					}	
					ctNotifyId.put(innerHash.get("currentstatusid"),ctRoleId);
					innerHash.put("notify_currentstatusid",ctRoleId);
				}
				if(innerHash.get("notify_nextstatusid")!=null && innerHash.get("currentstatusid")!=null){
					String ntRoleId = ""; 
					if(ntNotifyId.get(innerHash.get("currentstatusid"))!=null){
						String old = ntNotifyId.get(innerHash.get("currentstatusid")).toString();
						String newValue = innerHash.get("notify_nextstatusid").toString();
						if(!old.equals(newValue) && old.indexOf(newValue) == -1){
							ntRoleId = old + "," + newValue;
						} else {
							ntRoleId = old;
						}
					}
					else{
						ntRoleId = innerHash.get("notify_nextstatusid").toString();
					}	
					ntNotifyId.put(innerHash.get("currentstatusid"),ntRoleId);
					innerHash.put("notify_nextstatusid",ntRoleId);
				}
				clone1= (TreeMap)innerHash.clone();
				// A later row for the same status replaces the earlier entry. The kept map
				// therefore holds the last row's other columns together with all accumulated role
				// lists.
				if(innerHash.get("currentstatusid")!=null)
				{
					Long statusid=(Long)innerHash.get("currentstatusid");
					hash.put(statusid,innerHash);
				}
		 }
		 logger.log(Level.FINER,"getWFConfigurationDetails() hash ::"+hash);
 		return hash;
 
	 }catch(Exception e)
	 {
		 e.printStackTrace();
		 throw e;
	 }
 }  
 
 /**
  * Moves a change to a new stage and status. It sets or resets the completed time, writes one
  * history record per changed field, and updates the CMDB when the new status is Completed or
  * Canceled.
  */
 public void updateStageStatusDetails(String changeID,String statusID,String stageID,Long userID) throws Exception
 {
     logger.log(Level.FINER,"updatestagestatusdetails() changeid ::"+changeID+"statusid ::"+statusID+"stageID ::"+stageID+"userid ::"+userID);
	 // Ids that are null or not numeric fail here, before anything is written.
	 Long changeIDL= new Long(changeID);
	 Long statusIDL= new Long(statusID);
	 Long stageIDL= new Long(stageID);
	 // Completed and Canceled under the Close stage are the two statuses that set the completed
	 // time and trigger the CMDB update.
	 Long compStId			= ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
     Long cnclStId			= ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");

	 DataObject dobj=ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIDL); 
	 Row detRow = dobj.getRow("ChangeDetails");
	 Object prevStValue = detRow.get("WFSTATUSID");
	 Object prevSgValue = detRow.get("WFSTAGEID");
	 Object prevCompTime = detRow.get("COMPLETEDTIME");
     Object curCompTime = null;
     boolean isCompTimeUpdated = false;
	 // The new stage and status are set before updateApprovalDetails, so it receives the row with
	 // the new values.
	 detRow.set("WFSTATUSID", statusIDL);
	 detRow.set("WFSTAGEID", stageIDL);	 
	 ChangeManagementUtil.getInstance().updateApprovalDetails(dobj,detRow,false);    
	 // Entering Completed or Canceled stamps the current time, even when moving from one to the
	 // other. Leaving them resets the time to 0.
	 if(statusIDL.equals(compStId) || statusIDL.equals(cnclStId)) {
	 	curCompTime = System.currentTimeMillis();
    	 detRow.set("COMPLETEDTIME",curCompTime);
         isCompTimeUpdated = true;
     } else if(prevStValue.equals(compStId) || prevStValue.equals(cnclStId)){
		 curCompTime = 0L;
    	 detRow.set("COMPLETEDTIME",curCompTime);
         isCompTimeUpdated = true;

	 }
	 dobj.updateRow(detRow); 
	 logger.log(Level.FINER,"updateStagestatusdetails() changedo ::"+dobj); 
	 // The change row is stored first, and the returned object replaces the thread-local copy.
	 // History rows are added separately afterwards.
	 DataObject updatedDO = rUtil.update(dobj);
	 ChangeManagementUtil.getInstance().setChangeDetailsInThreadLocal(updatedDO, changeIDL);
	  
	 // A stage history record is written only when a previous stage exists and differs from
	 // stageID by string form. A null stageID is recorded with an empty new value.
	 if(prevSgValue != null && !prevSgValue.toString().equals(stageID))
 	 {
		DataObject sgHistoryDO = rUtil.constructDataObject();
		Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
		Object hisId = historyRow.get("HISTORYID");
		sgHistoryDO.addRow(historyRow);
		if(prevSgValue != null || stageID != null){
			if(prevSgValue == null && stageID != null){
				sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","",stageID,"Change"));
			}
			else if(prevSgValue != null && stageID == null){
				sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID",prevSgValue.toString(),"","Change"));
			}
			else{
				sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID",prevSgValue.toString(),stageID,"Change"));      
			}
		}
		logger.log(Level.FINER,"updateStagestatusdetails() stagedo ::"+sgHistoryDO);
		rUtil.add(sgHistoryDO);
 	} 
	 // Same rule for status: previous and new values are compared as strings.
	 if(prevStValue != null && !prevStValue.toString().equals(statusID))
 	 {
		DataObject stHistoryDO = rUtil.constructDataObject();
		Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
		Object hisId = historyRow.get("HISTORYID");
		stHistoryDO.addRow(historyRow);
		if(prevStValue != null || statusID != null){
			if(prevStValue == null && statusID != null){
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","",statusID,"Change"));
			}
			else if(prevStValue != null && statusID == null){
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID",prevStValue.toString(),"","Change"));
			}
			else{
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID",prevStValue.toString(),statusID,"Change"));      
			}
		}
		logger.log(Level.FINER,"updateStagestatusdetails() statusdo ::"+stHistoryDO);
		rUtil.add(stHistoryDO);
 	} 
    // No completed-time history is written when the value does not change, for example when the
    // reset is 0 and it was already 0.
    if(isCompTimeUpdated && !curCompTime.equals(prevCompTime))
    {
	   DataObject stHistoryDO = rUtil.constructDataObject();
	   Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
	   Object hisId = historyRow.get("HISTORYID");
	   stHistoryDO.addRow(historyRow);
	   // An empty string stands for the missing previous completed time.
	   if(prevCompTime == null && curCompTime != null){
		   stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"COMPLETEDTIME","",curCompTime.toString(),"Change"));
	   }
	   else
	   {
		   stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"COMPLETEDTIME",prevCompTime.toString(),curCompTime.toString(),"Change"));
	   }
	   logger.log(Level.FINER,"updateStagestatusdetails() completedtimedo ::"+stHistoryDO);
	   rUtil.add(stHistoryDO);
    }
    
    // The services and assets linked to the change are passed under the "Nochange" key, together
    // with the previous and new status ids.
    if(statusIDL.equals(compStId) || statusIDL.equals(cnclStId)){
        Boolean isEmergencyChange = (Boolean)detRow.get("ISEMERGENCY");
     	 ArrayList serList = new ArrayList();
     	 ArrayList assList = new ArrayList();
         getServicesAssetsList(changeIDL,serList,assList);
         HashMap serviceDiffMap = new HashMap();
     	 HashMap assetDiffMap = new HashMap();
         serviceDiffMap.put("Nochange", serList);    	 
         assetDiffMap.put("Nochange", assList);    
         CMSubmission.getInstance().updateCMDB((Long)prevStValue,statusIDL,serviceDiffMap,assetDiffMap,isEmergencyChange);
    }
 }

	/**
	 * Inserts one ChangeStatusComments row. The parameter order is stageID then statusID, the
	 * reverse of updateStageStatusDetails. Failures, including unparsable ids, are printed and not
	 * rethrown, so the caller cannot tell whether the row was stored.
	 */
	public void updateStatusComments(String changeID, String stageID, String statusID, String userID, String comments) throws Exception
	{
		try
		{
			logger.log(Level.FINER,"updatestatuscomments() changeid ::"+changeID+"stageid ::"+stageID+"userid ::"+userID+"comments ::"+comments);
			Long changeIDL = new Long(changeID);
			Long statusIDL = new Long(statusID);
			Long stageIDL  = new Long(stageID);
			Long userIDL   = new Long(userID);
			DataObject commentsDO=rUtil.constructDataObject();
			Row commentsRow = new Row("ChangeStatusComments");     
			commentsRow.set("CHANGEID",changeIDL);
			commentsRow.set("WFSTAGEID",stageIDL);
			commentsRow.set("WFSTATUSID",statusIDL); 
			commentsRow.set("COMMENTS",comments);  
			// COMMENTEDON holds epoch milliseconds.
			commentsRow.set("COMMENTEDON",Long.valueOf(System.currentTimeMillis()));  
			commentsRow.set("COMMENTEDBY",userIDL);  
			commentsDO.addRow(commentsRow);
			logger.log(Level.FINER,"updatestatuscomments() commentsrow ::"+commentsRow);
			rUtil.add(commentsDO); 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
}
