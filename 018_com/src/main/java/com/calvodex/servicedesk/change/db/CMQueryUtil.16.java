package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.CloseForm;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.calvodex.servicedesk.change.form.PlanningForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Instance methods use rUtil and pcUtil, so both must be set before any of them is called.
 */
public class CMQueryUtil  {
    private static Logger logger = Logger.getLogger(CMQueryUtil.class.getName());
    private static CMQueryUtil cmQUtil = null;
    private ResourcesUtil rUtil = null;
    private ProblemAndChangeUtil pcUtil = null;

    public JSONObject saveDownTime(LinkedHashMap map, String changeId,String operation) throws Exception {
        logger.log(Level.FINER,"savedowntime() map::"+map+" changeid ::"+changeId);
        try{
            JSONObject idmap = new JSONObject();
            String prevDT="None";
            String action = "ADD";
            for(int i=0;i<map.size();i++){
                DataObject downDO = rUtil.getPersistenceRemote().constructDataObject();
                // Entries are fetched by Integer keys 0 to size-1, so the map must use exactly
                // those keys; a gap yields a null entry and the loop fails on it.
                LinkedHashMap innermap = (LinkedHashMap) map.get(i);
                String desc = (String)innermap.get("desc");
                desc = URLEncoder.encode(desc,"UTF-8");
                desc=StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
                Row downRow = new Row("Change_DownTimeDetails");
                // The row stores the raw description; the URL-encoded form, with "+" turned into
                // "%20", only goes back into the returned entry map.
                downRow.set("DESCRIPTION", (String)innermap.get("desc"));
                downRow.set("STARTTIME", (Long)innermap.get("start"));
                downRow.set("ENDTIME", (Long)innermap.get("end"));
                downRow.set("CHANGEID", new Long((String)innermap.get("changeid")));
                downDO.addRow(downRow);
                // History entries are not written when the change is being copied
                if((operation!=null)&&(!operation.equals("COPY"))){
                    Row historyRow = pcUtil.createHistoryRow(new Long(changeId),HdServiceDeskUtil.getInstance().getUserId(),action,"Change");
                    downDO.addRow(historyRow);

                    downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC",prevDT, (String)innermap.get("desc"),"Change"));

                    // The start and end values are unboxed, so each entry must carry non-null Long
                    // "start" and "end"; a value of 0 or less writes no diff row for that field.
                    if((Long)innermap.get("start")>0){
                        downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME","0", innermap.get("start").toString(),"Change"));
                    }
                    if((Long)innermap.get("end")>0){
                        downDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME","0", innermap.get("end").toString(),"Change"));
                    }
                }
                // Each entry is stored in its own add, so a failure partway leaves the earlier
                // entries saved, and the exception is rethrown.
                rUtil.add(downDO);
                ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
                innermap.put("desc", desc);
                // DTID is read only after the add, so the caller gets the stored row's id in the
                // entry under "dt_" plus its index.
                innermap.put("dtid", (Long)downRow.get("DTID"));
                idmap.put("dt_"+i, innermap);
            }
            logger.log(Level.FINER,"savedowntime() idmap::"+idmap);
            return idmap;		
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    public JSONObject getCABUsersDetails(Long changeId)throws Exception{
        try {
            // The "list", "maillist" and "username" lists are read by the same index, so they must
            // be equally long and in the same order.
            Map userDetails = CMCrossQueryUtil.getInstance().getMailList(changeId);
            List userMap = (List)userDetails.get("list");
            logger.log(Level.FINE,"CABUSers details for change "+changeId+" details"+userMap);
             List mail = (List)userDetails.get("maillist");
             List name = (List)userDetails.get("username");
            JSONObject userDetail = new JSONObject();
             int n = userMap.size();
             ArrayList recommendationHistory = CMCrossQueryUtil.getInstance().getCABRecommendationHistory(changeId);
             for(int j=0; j<n; j++){
                JSONObject userInfo = new JSONObject();
                JSONObject response = new JSONObject();
                String userId = (String)userMap.get(j);
                int recom = recommendationHistory.size();
                for(int i=0; i<recom; i++){
                  ArrayList det = (ArrayList)recommendationHistory.get(i);
                  // A record matches when the user id appears anywhere in it; fields 1, 2 and 3
                  // are taken as date, status and comments, and the first match wins.
                  if(det.contains(userId)){
                  response.put("date", det.get(1));
                  response.put("statusId",det.get(2));
                  response.put("comments", det.get(3));
                  break;
                  }
                }
                // Users without a recommendation get empty strings so every entry always has all
                // three keys.
                if(!response.has("date")){
                    response.put("date","");
                    response.put("statusId","");
                    response.put("comments","");
                }
                userInfo.put("decision", response);
                userInfo.put("mailid", mail.get(j));
                userInfo.put("name", name.get(j));
                // Results are keyed by user id, so a repeated id keeps only its last entry.
                userDetail.put(userId, userInfo);
             }
            return userDetail;
        }
        catch(Exception e){
             logger.log(Level.INFO,"Exception while creating JSONObject for cab users details "+e);
            throw e;
        }
    }
    
    public void updateChangeCAB(Long changeId, List<String> updateList, Long loginUserID,String operation) throws Exception{
        try{
            logger.log(Level.FINER,"updatechangecab() changeid::"+changeId+" list::"+updateList+" uid::"+loginUserID);
            Row row = null;
            DataObject currentList = rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow = null;
            Iterator<String> ir = updateList.iterator();
            while(ir.hasNext()){
                String userId = ir.next();
                Long userIdL = new Long(userId);
                row = new Row("ChangeToCAB");
                row.set("CHANGEID", changeId);
                row.set("USERID", userIdL);
                currentList.addRow(row);
				if((operation!=null)&&(operation.equals("COPY"))){
					logger.log(Level.INFO, "history");
				}
				else{
					// One history row is created lazily and shared by all members added in this
					// call, so an empty list writes no history at all.
					if(historyRow==null){
						historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(changeId), loginUserID,"ADD","Change");
						currentList.addRow(historyRow);
					}
					Object hisId=historyRow.get("HISTORYID");
					currentList.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER","",userId,"Change"));

				}
            }
            logger.log(Level.FINER,"updatechangecab() currentlist::"+currentList);
            // Only "COPY" suppresses history here; a null operation still records each member as a
            // CAB_MEMBER diff.
            currentList = rUtil.getPersistenceRemote().update(currentList);	
        }catch(Exception e){
            throw e;
        }
    }

    public DataObject copyChangeAnalysisValue(Long changeId, Map analysisMap, Map errorMap) throws RemoteException, DataAccessException, Exception
    {
        try{
            logger.log(java.util.logging.Level.INFO, "In change analysis"+analysisMap.size()+analysisMap.get("RolloutPlan"));

            DataObject resolutionDO = cmQUtil.getChangeResolutionDetails(changeId);
            Row planningRow = resolutionDO.getRow("ChangeResolution");

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeHistory"));
            sql.addSelectColumn(Column.getColumn("ChangeHistory", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChangeHistory", "CHANGEID"), new Long(changeId), 0);
            sql.setCriteria(crit);
            DataObject historyObject = DataAccessUtil.getInstance().get(sql);
            Row row = historyObject.getRow("ChangeHistory");
            Long historyId = (Long)row.get("HISTORYID");

            DataObject diffDO = rUtil.getPersistenceRemote().constructDataObject();
            Row diffRow = new Row("ChangeHistoryDiff");
            Long userId = HdServiceDeskUtil.getInstance().getUserId();

            Set modules = analysisMap.keySet();
            Iterator moduleIterator = modules.iterator();
            while (moduleIterator.hasNext())
            {

                String type = String.valueOf(moduleIterator.next()).toUpperCase();
		// The lookup uses the upper-cased key, so keys must already be upper case; a missing key
		// gives a null desc and the equals call fails.
		String desc = (String)analysisMap.get(type);
		// The literal text "null" leaves that column as it is; any other value is written with
		// matching _ON and _BY columns, e.g. ROLLOUTPLAN, ROLLOUTPLAN_ON, ROLLOUTPLAN_BY.
		if(!(desc.equals("null"))){
                    planningRow.set(type, desc);
                    planningRow.set(type + "_ON", new Long(System.currentTimeMillis()));
                    planningRow.set(type + "_BY", userId);
                    logger.log(Level.INFO, type+" : "+errorMap.get(type));
                }
            }
            resolutionDO.updateRow(planningRow);
            rUtil.update(resolutionDO,new ArrayList());
        }catch(Exception e){
            throw e;
        }
        // This always returns null; callers get their result only through the stored row.
        return null;
    }

    //Sets the closure details from ChangeToClosureCode on the change form
    public void setChangeClosureDetails(Long changeID,ChangeForm changeFormObject) throws Exception
    {
        try{
             DataObject closeObject = getChangeToClosureCodeDO(changeID);
             logger.log(Level.FINE, "In setchangeclosuredetails of cmqueryutil for changeID"+changeID);
             Row clsRow = closeObject.getRow("ChangeToClosureCode");
             CloseForm closeFormObject=new CloseForm();
             if(clsRow != null){
             if(clsRow.get("CLOSED_BY")!=null){
  		closeFormObject.setClosedBy((Long)clsRow.get("CLOSED_BY"));
                closeFormObject.setUserName(SDUtil.getTechName((Long)clsRow.get("CLOSED_BY"),"N/A"));
             }
             if(clsRow.get("CLOSED_ON")!=null){
		closeFormObject.setCloseOn((Long)clsRow.get("CLOSED_ON"));
             }
             if(clsRow.get("ID")!=null){
		closeFormObject.setClosureId((Long)clsRow.get("ID"));
             }
             if(clsRow.get("COMMENTS")!=null){
               closeFormObject.setComments((String)clsRow.get("COMMENTS"));
             }
             }
             // A CloseForm is set even when no closure row exists, leaving its fields unset.
             changeFormObject.setCloseFormObject(closeFormObject);
             logger.log(Level.FINE, "values are set in the closeformobject");
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while populating closeForm "+e);
            throw e;
        }

    }
    //Details of the implementation tab are populated such as tasks, project, worklog, downtime details.
    private void setImplementationForm(Long changeId, ChangeForm changeFormObject) throws Exception
    {
         try{

               logger.log(Level.FINE, "Populating implementationForm for changeID"+changeId);
               ImplementationForm implementationFormObject=new ImplementationForm();

               ArrayList taskForms=getTaskAssociatedToChange(changeId);
               // Empty task and worklog lists are not set, so the form keeps its own defaults for
               // them.
               if(taskForms.size()>0)
                 implementationFormObject.setTaskForms(taskForms);

               ProjectForm projectFormObject=ProjectUtil.getInstance().getAssocProjectDetailsForChange(changeId);
               implementationFormObject.setProjectForm(projectFormObject);

               Criteria ch=new Criteria(Column.getColumn("ChangeToCharge","CHANGEID"), changeId, 0);
				Iterator worklogIterator = DataAccess.get("ChangeToCharge", ch).getRows("ChangeToCharge");
				ArrayList worklogForms = new ArrayList();

				while(worklogIterator.hasNext())
				{
					Row worklogRow = (Row)worklogIterator.next();
                    Long worklogId = (Long)worklogRow.get("CHARGEID");
                    WorkLogForm worklogForm = WorkLogUtil.getInstance().viewWorkLog(new Long(worklogId));

                    worklogForms.add(worklogForm);
				}

                if(worklogForms!=null && worklogForms.size()>0)
             	   implementationFormObject.setWorkLogForms(worklogForms);

                 // The planning form must already be set on the change form, since its downtime
                 // details are copied from there.
                 PlanningForm planningFormObject=changeFormObject.getPlanningForm();
                 
                Map downTimeDetails = planningFormObject.getDowntimeDetails();
                if(downTimeDetails!=null && downTimeDetails.size()>0)
                    implementationFormObject.setDownTimeDetails(downTimeDetails);
               
                  changeFormObject.setImplementationFormObject(implementationFormObject);
                
        }catch(Exception e){
            logger.log(Level.INFO, "Exception while populating the implementation Form"+e);
            throw e;
        }

    }

    public void updateTaskHistory(Long changeId) throws RemoteException, DataAccessException, Exception
    {
        Criteria crit = new Criteria(Column.getColumn("ChangeHistory", "CHANGEID"), (new Long(changeId)), 0);
        crit = crit.and(new Criteria(Column.getColumn("ChangeHistory", "OPERATION"), new String("ADD_changetask"), 0));
        // This removes every ADD_changetask history entry of the change, not just the latest.
        rUtil.getPersistenceRemote().delete(crit);
    }
    
    public Boolean isRoleAllUsers(Long roleId) throws RemoteException, DataAccessException, Exception
    {
        DataObject roleObject = getChangeRolesDO();
        if(roleObject !=  null)
        {
            Iterator roleIterator = roleObject.getRows("ChangeRoles");
            while(roleIterator.hasNext())
            {
                Row roleRow = (Row)roleIterator.next();
                if(roleRow != null)
                {
                    Long roleIdAsString = (Long)roleRow.get("ID");
                    // The first role with a matching ID decides; an unknown role or a missing
                    // DataObject gives false.
                    if(roleIdAsString.equals(roleId))
                    {
                        String userType = (String)roleRow.get("USERTYPE");
                        // Only an exact, case-sensitive "ALL" counts as all users.
                        if(userType != null && userType.equals("ALL"))
                            return true;
                        else
                            return false;
                    }
                }
            }
        }

        return false;
    }
    public void updateHistoryMandatoryFields(Set tempSet, Long changeId) throws RemoteException, DataAccessException, Exception
    {

        // A null or empty set writes nothing.
        if(tempSet != null && !tempSet.isEmpty()){
            DataObject changeDO  = rUtil.getPersistenceRemote().constructDataObject();
            Row historyRow = pcUtil.createHistoryRow(changeId, ServiceDeskUtil.getInstance().getUserId(), "COPY_MANDATORYFAILURE", "Change");
      changeDO.addRow(historyRow);
            Iterator iter = tempSet.iterator();
            String vals = new String();
            while(iter.hasNext()){
                vals = (String)iter.next();
                // Each failed field name becomes a diff column with empty old and new values under
                // one COPY_MANDATORYFAILURE history entry.
                changeDO.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"),vals,"","","Change"));
            }
            rUtil.add(changeDO);
        }
    }
    public  ArrayList getValidCABMember(ArrayList copyCABList) throws RemoteException, DataAccessException, Exception
    {
        ArrayList finalCABList = new ArrayList();
        Set CABList = new HashSet();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CABMembers"));
        sql.addSelectColumn(Column.getColumn("CABMembers", "*"));
        Criteria crit = null;
        Iterator copyIterator = copyCABList.iterator();
        while(copyIterator.hasNext()){


            if(crit == null)
                crit = new Criteria(Column.getColumn("CABMembers", "USERID"), String.valueOf(copyIterator.next()), 0);
            else
                crit = crit.or(new Criteria(Column.getColumn("CABMembers", "USERID"), String.valueOf(copyIterator.next()), 0));


        }
        sql.setCriteria(crit);
        DataObject userObject =   DataAccessUtil.getInstance().get(sql);
        Iterator userIterator = userObject.getRows("CABMembers");
        while(userIterator.hasNext()){
            Row userRow = (Row)userIterator.next();
            String id = String.valueOf((userRow.get("USERID")));
            // Ids are compared as strings, so stored USERID values are turned into text the same
            // way as the input.
            CABList.add(id);
        }



        // The result keeps the input order and its duplicates, keeping only ids found in
        // CABMembers; with an empty input it is always empty.
        copyIterator = copyCABList.iterator();
        while(copyIterator.hasNext()){
            // This loop casts each element to String while the query loop used String.valueOf, so
            // the list must hold Strings.
            String id = (String)copyIterator.next();
            if(CABList.contains(id))
                finalCABList.add(id);
        }


        return finalCABList;
    }


    //This Query Should Not be changed unwantedly

    public SelectQueryImpl getChangeTriggerQuery(){
        // A new query is built on each call, so callers may add criteria without affecting others.
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        String[] joinCol31={"CHANGEID"};
        String[] joinCol32={"CHANGEID"};
        Join join3= new Join("ChangeDetails", "ChangeToService", joinCol31, joinCol32, 2);
        sqi.addJoin(join3);
        sqi.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        sqi.addSelectColumn(Column.getColumn("ChangeToService", "*"));
        return sqi;
    }

}
