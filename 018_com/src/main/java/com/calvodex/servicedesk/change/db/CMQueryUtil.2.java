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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CMQueryUtil{

	private static Logger logger = Logger
			.getLogger(CMQueryUtil.class.getName());
	
	private ResourcesUtil rUtil = null;  
	
	/**
	 * To get initial details of workflow
	 * 
	 * @param wfid
	 * @param stageid
	 * @param selectAll
	 * @return Treemap
	 * @throws Exception
	 */
    public TreeMap getWFConfigurationDetails(Long wfid,Long stageid,Boolean selectAll)throws Exception{
        try
        {
        logger.log(Level.FINER,"getWFConfigurationDetails() wfid ::"+wfid+"stageid ::"+stageid+"selectAll ::"+selectAll);
        List tableNames=new ArrayList();
        tableNames.add("Change_StatusDefinition");
        tableNames.add("ChangeWF_Actions");
        tableNames.add("RolesToNotify");
        tableNames.add("ChangeRoles");
        tableNames.add("Change_StageDefinition");
        TreeMap hash=new TreeMap(); 
        // The cache key is the workflow id plus the selectAll flag, so one cached model serves
        // every stage. Stage filtering happens per row further down, never in the query.
        String name=wfid+"_"+selectAll.toString();
        // The cached model is registered against these table names, so it is tied to changes in
        // those five tables.
        CVTableModel cvmodel=(CVTableModel)CacheUtil.getFromCache("CHANGEWORKFLOW_DETAILS",name,tableNames,true);
        if(cvmodel==null)
         {
        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
        sql.addJoin(new Join("Change_StatusDefinition", "ChangeWF_Actions", new String[] {"WFSTATUSID"}, new String[] {"CURRENTSTATUSID"}, Join.LEFT_JOIN));
        // RolesToNotify is joined twice under separate aliases, once for the current status and
        // once for the next. This keeps the two role lists in separate columns.
        sql.addJoin(new Join("ChangeWF_Actions", "RolesToNotify", new String[] {"CURRENTSTATUSID"}, new String[] {"STATUSID"},"ChangeWF_Actions","CurrentStatusNotifyid",Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeWF_Actions", "RolesToNotify", new String[] {"NEXTSTATUSID"}, new String[] {"STATUSID"},"ChangeWF_Actions","NextStatusNotifyid",Join.LEFT_JOIN));
        // Each alias gets its own ChangeRoles join, so CSrole names the current-status roles and
        // NSrole names the next-status roles.
        sql.addJoin(new Join("RolesToNotify", "ChangeRoles",new String[] {"ROLEID"},new String[] {"ID"},"CurrentStatusNotifyid","CSrole", Join.LEFT_JOIN));
        sql.addJoin(new Join("RolesToNotify", "ChangeRoles",new String[] {"ROLEID"},new String[] {"ID"},"NextStatusNotifyid","NSrole", Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeWF_Actions", "Change_StatusDefinition", new String[] {"CURRENTSTATUSID"}, new String[] {"WFSTATUSID"},"ChangeWF_Actions","CurrentStatusid",Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeWF_Actions", "Change_StatusDefinition", new String[] {"NEXTSTATUSID"}, new String[] {"WFSTATUSID"},"ChangeWF_Actions","NextStatusid",Join.LEFT_JOIN));
        sql.addJoin(new Join("ChangeWF_Actions", "Change_StageDefinition", new String[] {"NEXTSTAGEID"}, new String[] {"WFSTAGEID"},"ChangeWF_Actions","NextStageid",Join.LEFT_JOIN));
        sql.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[] {"WFSTAGEID"}, new String[] {"WFSTAGEID"},"Change_StatusDefinition","CurrentStageid",Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISDELETED","isdeleted"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ACTIONNAME","actionname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID","currentstatusid"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME","currentstatusname"));
        sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION","isprominent"));
        sql.addSelectColumn(Column.getColumn("NextStatusid","WFSTATUSID",  "nextstatusid"));
        sql.addSelectColumn(Column.getColumn("NextStatusid", "STATUSDISPLAYNAME","nextstatusname"));
        sql.addSelectColumn(Column.getColumn("CurrentStageid","WFSTAGEID","currentstageid"));
        sql.addSelectColumn(Column.getColumn("CurrentStageid","DISPLAYNAME","currentstagename"));
        sql.addSelectColumn(Column.getColumn("NextStageid","WFSTAGEID",  "nextstageid"));
        sql.addSelectColumn(Column.getColumn("NextStageid", "DISPLAYNAME","nextstagename"));
        sql.addSelectColumn(Column.getColumn("CurrentStatusNotifyid",  "ROLESTONOTIFYID"));
        sql.addSelectColumn(Column.getColumn("ChangeWF_Actions", "WFID"));
        sql.addSelectColumn(Column.getColumn("ChangeWF_Actions",  "CURRENTSTATUSID"));
        sql.addSelectColumn(Column.getColumn("CSrole","ID","notify_currentstatusid"));
        sql.addSelectColumn(Column.getColumn("CSrole", "DISPLAYNAME","notify_currentstatusname"));
        sql.addSelectColumn(Column.getColumn("NSrole","ID",  "notify_nextstatusid"));
        sql.addSelectColumn(Column.getColumn("NSrole", "DISPLAYNAME","notify_nextstatusname"));
        // comparator 1 against null selects rows whose ACTIONNAME is set; 0 is equality
        Criteria cri=new Criteria(Column.getColumn("Change_StatusDefinition", "ACTIONNAME"), null,1);
        cri=cri.and(new Criteria(Column.getColumn("ChangeWF_Actions", "WFID"), wfid,0));
        if(!selectAll)
        {
          cri=cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false,0));
        }
        sql.setCriteria(cri);
        // Row order matters. The notify strings build up row by row, and the last row seen for a
        // status replaces earlier ones in the result.
        SortColumn sc=new SortColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION"),true);
        sql.addSortColumn(sc);
        sql.setRange(new Range(1, 0));
        logger.log(Level.FINER," sql in wfdetails : "+RelationalAPI.getInstance().getSelectSQL(sql));
                cvmodel=HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
               CacheUtil.addToCache("CHANGEWORKFLOW_DETAILS",name,cvmodel,tableNames);
         }
        
        HashMap hp=new HashMap();
        hash=new TreeMap();
        TreeMap clone=new TreeMap();
        TreeMap hs1 = new TreeMap();
        TreeMap ctTempNotifyName=new TreeMap();
        TreeMap ntTempNotifyName=new TreeMap();
        TreeMap ctTempNotifyId=new TreeMap();
        TreeMap ntTempNotifyId=new TreeMap();
        for(int i=0;i<cvmodel.getRowCount();i++)
        {
        hs1=new TreeMap();
        hp=(HashMap)cvmodel.getRow(i);
        // When a stage is given, rows from other stages leave the row map empty. With no
        // currentstatusid they are never added to the result.
        if(stageid!=null){
        DataObject cvobj=cvmodel.getDataObjectForRow(new int[]{i});
        Row cvrow= cvobj.getRow("CurrentStageid");
        if(cvrow.get("WFSTAGEID").toString().equals(stageid.toString())){
            java.util.Set set=hp.keySet();
            Iterator itr=set.iterator();
             while(itr.hasNext())
            {
                 Object obj=itr.next();
                // Only keys containing a space are copied, and only the token after the first
                // space is kept. For example, "X currentstatusid" becomes "currentstatusid". Null
                // values are skipped, so absent columns leave no key in the row map.
                if(obj.toString().indexOf(" ")!=-1){
            String key[]=obj.toString().split(" ");
            String key1=key[1];
            String value=(String)hp.get(obj.toString());
          if(hp.get(obj)!=null){
            hs1.put(key1, hp.get(obj));
            }
            }
          }
        }
        }
        else{
        java.util.Set set=hp.keySet();
            Iterator itr=set.iterator();
             while(itr.hasNext())
            {
                 Object obj=itr.next(); 
                if(obj.toString().indexOf(" ")!=-1){
            String key[]=obj.toString().split(" ");
            String key1=key[1];
            String value=(String)hp.get(obj.toString());
            if(hp.get(obj)!=null){
            hs1.put(key1, hp.get(obj));
              }
        }
        }
            }
             // The role lists keep accumulating across rows for the same current status, because
             // one joined row exists per role. Names are joined with ", " and a name already
             // present in the text is not repeated. For example, rows naming A, B, A give "A, B".
             if((hs1.get("notify_currentstatusname")!=null)&&(hs1.get("currentstatusid")!=null)){
                String ctRoleName="";
                if(ctTempNotifyName.get(hs1.get("currentstatusid"))!=null){
                String onog= ctTempNotifyName.get(hs1.get("currentstatusid")).toString();
                String fuck1=hs1.get("notify_currentstatusname").toString();
                if(onog.equals(fuck1) || (onog.indexOf(fuck1)!=-1))
                    ctRoleName=onog;
                else{
                ctRoleName=onog+", "+fuck1;
                }
                }else{
                ctRoleName=(String) hs1.get("notify_currentstatusname");
                }
                // The running value is kept per status id, so each later row for that status
                // carries the full list so far.
                ctTempNotifyName.put(hs1.get("currentstatusid"), ctRoleName);
                hs1.put("notify_currentstatusname", ctRoleName);
            }
             if((hs1.get("notify_nextstatusname")!=null)&&(hs1.get("currentstatusid")!=null)){
                String ntRoleName="";
                if(ntTempNotifyName.get(hs1.get("currentstatusid"))!=null){
                String onog= ntTempNotifyName.get(hs1.get("currentstatusid")).toString();
                String fuck1=hs1.get("notify_nextstatusname").toString();
                if(onog.equals(fuck1)|| (onog.indexOf(fuck1)!=-1) )
                    ntRoleName=onog;
                
                
                else{
                ntRoleName=onog+", "+fuck1;
                }
                }else{
                ntRoleName=(String) hs1.get("notify_nextstatusname");
                }
                ntTempNotifyName.put(hs1.get("currentstatusid"), ntRoleName);
                hs1.put("notify_nextstatusname", ntRoleName);
            }
             // Ids accumulate the same way but are joined with "," and no space. For example, role
             // ids 3 then 5 give "3,5".
             if((hs1.get("notify_currentstatusid")!=null)&&(hs1.get("currentstatusid")!=null)){
                String ctRoleId="";
                if(ctTempNotifyId.get(hs1.get("currentstatusid"))!=null){
                String onog= ctTempNotifyId.get(hs1.get("currentstatusid")).toString();
                String fuck1=hs1.get("notify_currentstatusid").toString();
                if(onog.equals(fuck1)|| (onog.indexOf(fuck1)!=-1) )
                    ctRoleId=onog;
                else{
                String oinog= ctTempNotifyId.get(hs1.get("currentstatusid")).toString();
                ctRoleId=oinog+","+fuck1;  
                }
                }else{
                ctRoleId=hs1.get("notify_currentstatusid").toString();
                }
                ctTempNotifyId.put(hs1.get("currentstatusid"), ctRoleId);
                hs1.put("notify_currentstatusid", ctRoleId);
            }
            if((hs1.get("notify_nextstatusid")!=null)&&(hs1.get("currentstatusid")!=null)){
                String ntRoleId="";
                if(ntTempNotifyId.get(hs1.get("currentstatusid"))!=null){
                String onog= ntTempNotifyId.get(hs1.get("currentstatusid")).toString();
                String fuck1=hs1.get("notify_nextstatusid").toString();
                if(onog.equals(fuck1)|| (onog.indexOf(fuck1)!=-1) )
                    ntRoleId=onog;
                else{
                String oinog= ntTempNotifyId.get(hs1.get("currentstatusid")).toString();
                ntRoleId=oinog+","+fuck1;  
                }
                }else{
                ntRoleId=hs1.get("notify_nextstatusid").toString();
                }
                ntTempNotifyId.put(hs1.get("currentstatusid"), ntRoleId);

                hs1.put("notify_nextstatusid", ntRoleId);
            }
       
        clone=(TreeMap)hs1.clone();
        // Rows without a current status id are dropped. When a status has several rows, the last
        // one wins, and it holds the complete accumulated lists.
        if(hs1.get("currentstatusid")!=null){
        Long statusid=(Long)hs1.get("currentstatusid");
            hash.put(statusid, hs1);
           }
        }
        logger.log(Level.FINER,"getWFConfigurationDetails() hash ::"+hash);
        return hash;
        }
        catch(Exception e)
        {
            // The exception is printed and then rethrown unchanged.
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * To updatestage and status
     * 
     * @param changeID
     * @param statusID
     * @param stageID
     * @param userID
     * @throws Exception
     */
    public void updateStageStatusDetails(String changeID,String statusID,String stageID,Long userID) throws Exception{
        
        logger.log(Level.FINER,"updatestagestatusdetails() changeid ::"+changeID+"statusid ::"+statusID+"stageID ::"+stageID+"userid ::"+userID);
        // The string ids are converted with new Long, which throws NumberFormatException for null
        // or non-numeric input before anything is changed.
        Long changeIDL= new Long(changeID);
        Long statusIDL= new Long(statusID);
        Long stageIDL= new Long(stageID);
        // The completed and canceled statuses of the Close stage are looked up by name. Both mark
        // the change as finished.
        Long compStId=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Completed");
        Long cnclStId=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"),"Canceled");
        // The change is read from the thread-local copy, and the updated copy is put back after
        // saving. This lets later calls in the same thread see the new stage and status.
        DataObject dobj=ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeIDL);
        Row detRow = dobj.getRow("ChangeDetails");
        Object prevStValue = detRow.get("WFSTATUSID");
        Object prevSgValue = detRow.get("WFSTAGEID");
        Object prevCompTime = detRow.get("COMPLETEDTIME");
        Object curCompTime = null;
        boolean isCompTimeUpdated=false;
        detRow.set("WFSTATUSID", statusIDL);
        detRow.set("WFSTAGEID", stageIDL);
        // Approval details are updated after the new status and stage are set on the row, so they
        // see the new values.
        ChangeManagementUtil.getInstance().updateApprovalDetails(dobj,detRow,false);
        // Entering a finished status stamps COMPLETEDTIME with the current epoch milliseconds.
        // Leaving a finished status resets it to 0.
        if(statusIDL.equals(compStId)||statusIDL.equals(cnclStId)){
            curCompTime = System.currentTimeMillis();
            detRow.set("COMPLETEDTIME", curCompTime);
            isCompTimeUpdated=true;
        }
        else{
            if(prevStValue.equals(compStId)||prevStValue.equals(cnclStId)){
                curCompTime = 0L;
                detRow.set("COMPLETEDTIME", curCompTime);
                isCompTimeUpdated=true;
            }
        }
        // The row change is recorded on the data object before the object is sent for persistence.
        dobj.updateRow(detRow);
        logger.log(Level.FINER,"updateStagestatusdetails() changedo ::"+dobj);
        DataObject updatedDO=rUtil.getPersistenceRemote().update(dobj);
        ChangeManagementUtil.getInstance().setChangeDetailsInThreadLocal(updatedDO, changeIDL);
        //Adding history details
        if(prevSgValue!=null && !prevSgValue.toString().equals(stageID)) {
            DataObject sgHistoryDO=rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow= ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
            Object hisId=historyRow.get("HISTORYID");
            sgHistoryDO.addRow(historyRow);
            if(prevSgValue != null || stageID != null) {
                if(prevSgValue == null && stageID != null) {
                    sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID","",stageID,"Change"));
                }
                else if(prevSgValue != null && stageID == null){
                    sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID",prevSgValue.toString(),"","Change"));
                }
                else {
                    sgHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTAGEID",prevSgValue.toString(),stageID,"Change"));
                }
            }
            logger.log(Level.FINER,"updateStagestatusdetails() stagedo ::"+sgHistoryDO);
            rUtil.getPersistenceRemote().add(sgHistoryDO);
        }
        // A status history entry follows the same rule as the stage entry, in its own history row.
        if(prevStValue!=null && !prevStValue.toString().equals(statusID)) {
            DataObject stHistoryDO=rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow= ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
            Object hisId = historyRow.get("HISTORYID");
            stHistoryDO.addRow(historyRow);
            if(prevStValue != null || statusID != null) {
                if(prevStValue == null && statusID != null) {
                    stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID","",statusID,"Change"));
                }
                else if(prevStValue != null && statusID == null){
                    stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID",prevStValue.toString(),"","Change"));
                }
                else {
                    stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"WFSTATUSID",prevStValue.toString(),statusID,"Change"));
                }
            }
            logger.log(Level.FINER,"updateStagestatusdetails() statusdo ::"+stHistoryDO);
            rUtil.getPersistenceRemote().add(stHistoryDO);
        }
        
        // A completion-time entry is written only when the time was set above and differs from the
        // stored value. For example, a stored 0 that is reset to 0 adds no entry.
        if(isCompTimeUpdated && (prevCompTime == null || !prevCompTime.equals(curCompTime))){
            DataObject stHistoryDO=rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow= ProblemAndChangeUtil.getInstance().createHistoryRow(changeIDL,userID,"UPDATE","Change");
            Object hisId = historyRow.get("HISTORYID");
            stHistoryDO.addRow(historyRow);
            if(prevCompTime == null && curCompTime != null) {
                stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"COMPLETEDTIME","",curCompTime.toString(),"Change"));
            }
            else {
                stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId,"COMPLETEDTIME",prevCompTime.toString(),curCompTime.toString(),"Change"));
            }
            logger.log(Level.FINER,"updateStagestatusdetails() completedtimedo ::"+stHistoryDO);
            rUtil.getPersistenceRemote().add(stHistoryDO);
        }
        
        // On completion or cancellation, the change's services and assets go to updateCMDB under
        // the "Nochange" key, together with the previous and new status ids.
        if(statusIDL.equals(compStId)||statusIDL.equals(cnclStId)){
         ArrayList serList = new ArrayList();  //No I18N
            ArrayList assList = new ArrayList();  //No I18N
            getServicesAssetsList(changeIDL, serList, assList); 
            HashMap serviceDiffMap=new HashMap(); //No I18N
            HashMap assetDiffMap=new HashMap(); //No I18N
            serviceDiffMap.put("Nochange", serList);
            assetDiffMap.put("Nochange", assList);
            CMSubmission.getInstance().updateCMDB((Long)prevStValue,statusIDL,serviceDiffMap,assetDiffMap);
        }
    }
    /**
     * To insert comments in change
     * @param changeID
     * @param stageID
     * @param statusID
     * @param userID
     * @param comments
     */
    public void updateStatusComments(String changeID,
    		String stageID,String statusID,String userID,String comments) throws Exception{
    	
    	// Any failure is printed and swallowed, including a non-numeric id, so callers never
    	// receive an exception from this method.
    	try {
    		logger.log(Level.FINER,"updatestatuscomments() changeid ::"+changeID+"stageid ::"+stageID+"userid ::"+userID+"comments ::"+comments);
        Long changeIDL= new Long(changeID);
        Long statusIDL= new Long(statusID); 
        Long stageIDL= new Long(stageID);
        Long userIDL=new Long(userID);
        DataObject commentsDO=rUtil.getPersistenceRemote().constructDataObject();
        Row commentsRow=new Row("ChangeStatusComments");
        commentsRow.set("CHANGEID",changeIDL);
        commentsRow.set("WFSTAGEID", stageIDL);
        commentsRow.set("WFSTATUSID", statusIDL);
        commentsRow.set("COMMENTS", comments);
        // COMMENTEDON is the current time in epoch milliseconds.
        commentsRow.set("COMMENTEDON", System.currentTimeMillis());
        commentsRow.set("COMMENTEDBY", userIDL);
        commentsDO.addRow(commentsRow);
        logger.log(Level.FINER,"updatestatuscomments() commentsrow ::"+commentsRow);
        rUtil.add(commentsDO);
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
    
}
