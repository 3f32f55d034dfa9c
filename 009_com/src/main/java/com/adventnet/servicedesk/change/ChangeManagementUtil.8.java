package com.adventnet.servicedesk.change;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.change.form.ChangeForm;
import com.calvodex.servicedesk.change.form.ImplementationForm;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeManagementUtil {
	private static ChangeAdminUtil cmAdmin = null;
	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	private ProblemAndChangeUtil pcUtil = null;
	public static CMQueryUtil cmQUtil = null;
	private static ChangeSLAUtil changeSLAUtil = null;
	private static SLAUtil slaUtil = null;
	/**
	 * Each entry of arrList is a list holding the file name at 0, the size at 1, the description
	 * at 4 and the module at 5. error_Exceptions must line up with error_files by index.
	 */
	void copyAttachmentDBwithHistory(ArrayList arrList,Long changeId,String[] error_files,String[] error_Exceptions) throws Exception{
	    try{
	    String names=null;String sizes=null;String desc=null;String moduleName=null;
	    Iterator fileIterator = arrList.listIterator();
	    Map historyDetails = new HashMap();
	    while(fileIterator.hasNext()){
                List fileDetails=(List)fileIterator.next();
                String fileName = (String)fileDetails.get(0);
                boolean isErrFile=false;
                int i=0;
                if(!(error_files.length == 1 && error_files[0]=="All files")){
                for(i = 0; i<error_files.length; i++){
                    if(fileName.equals(error_files[i])){
                        isErrFile = true;
                        break;
                    }
                }
                }
                if(isErrFile){
                    // i still holds the index where the name matched, so the exception at the same
                    // position is used.
                    historyDetails.put(fileName,"Failure:"+error_Exceptions[i]);
                }else if(isErrFile==false ){
                    // Names and sizes are joined with commas and descriptions with "$##". For
                    // example, two files give "a.txt,b.txt". The module is taken from the last
                    // successful file.
                    if(names==null){
                    names =(String)fileDetails.get(0);
                    sizes=(String)fileDetails.get(1);
                    desc=(String)fileDetails.get(4);
                    }
                    else{
                    names =names+","+(String)fileDetails.get(0);
                    sizes=sizes+","+(String)fileDetails.get(1);
                    desc=desc+"$##"+(String)fileDetails.get(4);
                    }
                    historyDetails.put(fileName,"Success");
                    moduleName=(String)fileDetails.get(5);
                }
            }
                AttachmentUtil.getInstance().addAttachments(names,sizes,moduleName,HdServiceDeskUtil.getInstance().getUserId(),changeId,System.currentTimeMillis(),desc);
	    } catch(Exception e){
	    	throw e;
	    }
	}

    	/**
    	 * The task forms of the given ChangeForm are changed in place and re-added under the new
    	 * change. They are reopened as Open, their schedule, actual times, completion, cost and
    	 * comments are cleared, and they are credited to the current user with the current time.
    	 */
    	void copyImplementationDetails(Long oldChangeID, ChangeForm changeFormObject,Long newChangeID) throws Exception{
    	    try{
    	    	 ImplementationForm implementationFormObject = changeFormObject.getImplementationFormObject();
    	    	 List taskList = implementationFormObject.getTaskForms();
    	    	 Long userID = ServiceDeskUtil.getInstance().getUserId();
    	    	 logger.log(Level.FINE,"In copy change-implementation stage for (change to be copied)changeID"+oldChangeID+" copied change"+newChangeID+" with task list"+taskList);
    	    	 if(taskList!=null){
    	    	 for(int i=0; i<taskList.size(); i++){
    	    		logger.log(Level.FINE,"In copying implementation stage : task details"+taskList.get(i));
    	  	   		TaskDetailsForm changeToTaskForm = (TaskDetailsForm) taskList.get(i);
    	  	   		String desc = changeToTaskForm.getDescription();
    	  	   		changeToTaskForm.setDescription(desc);
    	  	   		changeToTaskForm.setAssocentity(newChangeID);
    	  	   		changeToTaskForm.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Open"));
    	  	   		changeToTaskForm.setSchedStartTime(null);
    	  	   		changeToTaskForm.setActualEndTime(null);
    	  	   		changeToTaskForm.setSchedEndTime(null);
    	  	   		changeToTaskForm.setActualStartTime(null);
    	  	   		changeToTaskForm.setPerOfCompletion(null);
    	  	   		changeToTaskForm.setAdditionalCost(null);
    	  	   		changeToTaskForm.setComments(null);
    	  	   		changeToTaskForm.setCreatedBy(userID);
    	  	   		changeToTaskForm.setCreatedDate(System.currentTimeMillis());
    	  	   		TaskUtils.getInstance().addTaskPrePostHandlings(changeToTaskForm);
    	  	   }
    	    	 // Task history for the new change is updated once, after all tasks have been
    	    	 // added, and only when a task list exists.
    	    	 CMQueryUtil.getInstance().updateTaskHistory(newChangeID);
    	    	 }
    	    	}
    	    	catch(Exception e){
    	    		logger.log(Level.INFO,"Exception while copying implementation stage"+e);
    	    		e.printStackTrace();
    	    		throw e;
    	    	}
    	}
    	/**
    	 * Returns true, and records history, when any template mandatory field is absent from the
    	 * keys of values. The field names are first turned into form or DB names through the
    	 * display mapping, and then through UDF display names.
    	 */
    	private Boolean logSkippedMandatoryFields( HashMap values, Long tempId, Long changeId,ArrayList udf_fields ) throws Exception{
                    ChangeTemplateUtil tpltObj = ChangeTemplateUtil.getInstance();
    	    Set manValues=tpltObj.gettemplateMandatoryFields(tempId);
    	    Set manFields=new HashSet();Set tempSet=new HashSet();
    	    HashMap displayDBMap= tpltObj.getdisplayDBNameMapping();
    	    HashMap manDispDB=new HashMap();
            if(displayDBMap !=null && !displayDBMap.isEmpty()){
                Set displaySet=displayDBMap.keySet();
                Iterator displayIter=displaySet.iterator();
                while(displayIter.hasNext()){
                    String fieldName=(String)displayIter.next();
                    if(manValues.contains(fieldName)){
                        manFields.add(displayDBMap.get(fieldName));
                        // Names resolved through the display mapping are removed, so only the
                        // remaining ones are searched among the UDFs.
                        manValues.remove(fieldName);
                    }
                }
            }
            if(manValues !=null && !manValues.isEmpty()){
    	    	    String fieldName=null;
    	    	    Iterator manValueIterator=manValues.iterator();
    	    	    while(manValueIterator.hasNext()){
    	    		    String manValue=(String)manValueIterator.next();
    	    		    Iterator udfIterator=udf_fields.iterator();
    	    		    while(udfIterator.hasNext()){
        	    		    FieldDetail fd=(FieldDetail)udfIterator.next();
        	    		        if(fd.getIsUDF()) {
        				    fieldName=(String)fd.getDisplayName();
        				    // Only the display name is lowercased, so a mandatory value matches
        				    // only if it is already stored in lowercase.
        				    if(fieldName.toLowerCase().equals(manValue)){
        					    manFields.add(fd.getFormName());
        					    break;
        				    }
        		         }
        	    	    }
    	    	    }
            }
            if(!values.keySet().containsAll(manFields)){
                tempSet=new HashSet(manFields);
                Object[] compareFields=tempSet.toArray();
                Boolean retValue=tempSet.removeAll((values.keySet()));
                logger.log(Level.INFO, "Following mandatory fields are not set in the copy change process" + tempSet );
                // After removeAll, tempSet holds only the mandatory fields that are missing from
                // values.
                CMQueryUtil.getInstance().updateHistoryMandatoryFields(tempSet,changeId);
                return true;
            }
            return false;
	}

	/**
	 * Returns null when the lookup throws. The exception is only printed.
	 */
	public DataObject getChangeDOWithSiteRule(String changeId){
		DataObject dataObject = null;
		try {
			dataObject = cmQUtil.getChangeDOWithSiteRule(changeId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObject;
	}

	/**
	 * Re-applies the SLA to one change, but only the parts that the changed fields affect. A new
	 * SLA is matched only when SLA fields changed. SET is recalculated when the SLA, start time or
	 * site changed. Escalations and overdue are also redone when only SET changed. The result is
	 * written to the database and the updated DataObject is returned.
	 */
	public DataObject applySLAForChange(DataObject changeDO, Boolean hasSLAFieldsChanged, Boolean hasSSTChanged, Boolean hasSETChanged, Boolean hasSiteChanged, Long currentSLA) throws Exception{

		Long methodStartTime = System.currentTimeMillis();
		logger.log(Level.FINE,"applySLAForChange() start : "+methodStartTime);
		Row changeRow = changeDO.getRow("ChangeDetails");

		Long closeCompleted = cmAdmin.getStatusId(cmAdmin.getStageId("Close"),"Completed");
		Long closeCancelled = cmAdmin.getStatusId(cmAdmin.getStageId("Close"),"Canceled");

		boolean completed = changeRow.get("WFSTATUSID").equals(closeCompleted);
		boolean cancelled = changeRow.get("WFSTATUSID").equals(closeCancelled);
		logger.log(Level.FINE,"Status id : "+changeRow.get("WFSTATUSID")+" closeCompletedId : "+closeCompleted+" closeCancelled : "+closeCancelled);

		// Closed changes return right away, with no history row and no database update.
		if(completed || cancelled){//sla need not be applied for completed or cancelled change
			return changeDO;
		}		

		boolean hasSLAChanged = false;

		// One history row is created up front so that every diff written in this pass (SLAID,
		// SCHEDULEDENDTIME, ISOVERDUE) shares the same HISTORYID.
		Row historyRow = pcUtil.createHistoryRow((Long)changeRow.get("CHANGEID"),1L,"UPDATE","Change");
		Object hisId = historyRow.get("HISTORYID");
		changeDO.addRow(historyRow);

		//matching sla condition
		if(hasSLAFieldsChanged){//if none of the fields that influence sla matching have been changed we need not apply sla
			logger.log(Level.FINE, "applySLAForChange() : hasSLAFieldsChanged : "+hasSLAFieldsChanged+". Match and set new SLA");

			Long newSLA = getMatchingSLA(changeDO);
			// The SLA counts as changed when exactly one of old and new is null, or when both are
			// set and differ. Both null means no change.
			if((currentSLA != null && newSLA!=null && !currentSLA.equals(newSLA)) || (currentSLA!=null && newSLA==null) || (newSLA!=null && currentSLA==null) ){//change in sla

				hasSLAChanged = true;
				String currentSLAStr=null, newSLAStr=null;

				// A null SLA is recorded as an empty string in the history diff, never as "null".
				if(currentSLA==null){
					currentSLAStr="";
				}
				else{
					currentSLAStr=currentSLA.toString();
				}

				if(newSLA==null){
					newSLAStr="";
				}
				else{
					newSLAStr =newSLA.toString();
				}
				changeRow.set("SLAID",newSLA);
				changeDO.updateRow(changeRow);
				changeDO.addRow(pcUtil.createHistoryDiffRow(hisId,"SLAID",currentSLAStr,newSLAStr,"Change"));

			}
		}

		if(hasSLAChanged || hasSSTChanged || hasSiteChanged){

			logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : "+hasSLAChanged+" hasSSTChanged : "+hasSSTChanged+" hasSiteChanged "+hasSiteChanged+". Calculate and set new SET.");
			// currentSLA is the SLA from before this pass. setScheduledEndTimeBySLA uses it to
			// decide whether an SET derived from that SLA's due time must be cleared.
			setScheduledEndTimeBySLA(changeRow,changeDO,currentSLA,hisId);
		}

		// hasSETChanged alone does not recalculate SET. It only redoes escalations and overdue
		// against the SET the user entered.
		if(hasSLAChanged || hasSSTChanged || hasSETChanged || hasSiteChanged){
			logger.log(Level.FINE, "applySLAForChange() : hasSLAChanged : "+hasSLAChanged+" hasSSTChanged : "+hasSSTChanged+"hasSETChanged : "+hasSETChanged+" hasSiteChanged "+hasSiteChanged+". Calculate new escalations.");
			ArrayList<Row> rows = new ArrayList();
			rows.add(changeRow);

			ArrayList<Long> changeIds = new ArrayList();
			// If CHANGEID is not yet a Long, the id list stays empty, so no existing escalations
			// are cleared by id for this change.
			if(changeRow.get("CHANGEID") instanceof Long){
				changeIds.add((Long)changeRow.get("CHANGEID"));
			}

			HashMap changeToEsc = calculateEscalationsBySLA(rows);
			// Old escalations are cleared before the new ones are inserted. Reversing the order
			// would remove the freshly inserted times.
			slaUtil.clearEscalationsInPipeleine(changeIds, "Change");//clearing existing escalations
			slaUtil.populateEscalations(changeToEsc, "Change");//inserting new escalation time
			checkForOverdue(changeDO,hisId,System.currentTimeMillis());
		}

		// A history row is kept only if some diff row in this pass points at its HISTORYID. This
		// check runs after the SET and overdue steps because both can add diffs under hisId.
		// Without it, every call that changed nothing would still save an empty UPDATE history
		// entry.
		if(changeDO.getRow("ChangeHistoryDiff",new Criteria(new Column("ChangeHistoryDiff","HISTORYID"),hisId,0))==null){//no diff was created, so remove historyrow created
			changeDO.deleteRow(historyRow);
		}
		
		logger.log(Level.FINE, "applySLAForChange() : dataObject to be updated in DB : "+changeDO);
		changeDO = ResourcesUtil.getInstance().update(changeDO);
		logger.log(Level.FINE,"applySLAForChange() end : "+System.currentTimeMillis()+"\nDuration for applySLAForChange() : "+(System.currentTimeMillis()-methodStartTime) );

		return changeDO;
	}

	/**
	 * setScheduledEndTimeBySLA takes changeRow, dObj and previousSLA and based on the new SLA and sst calculates scheduled end time. Row and dObj are updated with the calculated SET. History is also created for the same.
	 * @param changeRow
	 * @param dObj
	 * @param previousSLA
	 * @param hisId
	 * @throws Exception
	 */
	private void setScheduledEndTimeBySLA(Row changeRow,DataObject dObj,Long previousSLA,Object hisId) throws Exception{

		logger.log(Level.FINE , "setScheduledEndTimeBySLA() : changeRow : "+changeRow+" dObj : "+dObj+"previousSLA : "+previousSLA+" hisId : "+hisId);
		if(changeRow==null || dObj==null){
			return ;
		}

		Long slaId = (Long)changeRow.get("SLAID");
		Long siteId = (Long)changeRow.get("SITEID");
		Long scheduledStartTime = (Long)changeRow.get("SCHEDULEDSTARTTIME");
		Long scheduledEndTime = (Long)changeRow.get("SCHEDULEDENDTIME");
		String scheduledEndTimeStr = "";
		if(scheduledEndTime!=null){
			scheduledEndTimeStr=scheduledEndTime.toString();
		}		

		// Without a start time (null or 0), SET cannot be derived, so the row is left as it is and
		// is not updated.
		if(scheduledStartTime==null || scheduledStartTime.equals(0L)){
			logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduledStartTime : "+scheduledStartTime+". returning.");
			return;
		}

		Boolean dueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
		logger.log(Level.FINE , "setScheduledEndTimeBySLA() : slaId : "+slaId+" dueDefined : "+dueDefined);


		// When the SLA defines a due time, SET is the start time plus the SLA's agreed days, hours
		// and minutes, as computed by calculateScheduledEndTime.
		if(dueDefined){

			Long dueTime = calculateScheduledEndTime(scheduledStartTime,slaId,siteId);

			logger.log(Level.FINE , "setScheduledEndTimeBySLA() : calculated dueTime : "+dueTime);

			changeRow.set("SCHEDULEDENDTIME",dueTime);
			dObj.addRow(pcUtil.createHistoryDiffRow(hisId,"SCHEDULEDENDTIME",scheduledEndTimeStr,dueTime.toString(),"Change"));
		}

		else{//when time from the start of change is used in escalation

			Boolean prevSLADueDefined = changeSLAUtil.getIsDueTimeDefined(previousSLA);//whether the previous sla has due defined

			logger.log(Level.FINE , "setScheduledEndTimeBySLA() : previousSLAId : "+previousSLA+" prevSLADueDefined : "+prevSLADueDefined);

			// The new SLA has no due time. If the old SLA had one, the SET came from it and is
			// reset to 0, which is logged as an empty value. Otherwise the user's SET is kept.
			if(prevSLADueDefined){

				changeRow.set("SCHEDULEDENDTIME",0L);
				logger.log(Level.FINE, "setScheduledEndTimeBySLA() : scheduled end time reset");
				dObj.addRow(pcUtil.createHistoryDiffRow(hisId,"SCHEDULEDENDTIME",scheduledEndTimeStr,"","Change"));
			}

		}
		dObj.updateRow(changeRow);
	}
	public void checkForOverdue(DataObject dObj, Object hisId, Long currentTime) throws Exception {
		logger.log(Level.INFO, "checkForOverdue() start :: dObj : " + dObj + " currentTime : " + currentTime);
		Iterator<Row> rows = dObj.getRows("ChangeDetails");
		while (rows.hasNext()) {
			Row changeRow = rows.next();
			Long slaId = (Long) changeRow.get("SLAID");
			Long changeId = (Long) changeRow.get("CHANGEID");
			Long set = (Long) changeRow.get("SCHEDULEDENDTIME");
			Long sst = (Long) changeRow.get("SCHEDULEDSTARTTIME");
			Boolean isOverDue = (Boolean) changeRow.get("ISOVERDUE");
			Boolean newOverDue = false;

			// With no SLA, ISOVERDUE is set to null rather than false. An SET that is null or 0
			// gives false. Only an SET strictly before currentTime gives true. For example,
			// SET=1000 and currentTime=1500 gives true.
			if (slaId == null) {
				newOverDue = null;
			} else if(slaId!=null && set!=null && (!set.equals(0L))){
					if (set < currentTime) {
						newOverDue = true;
					}
				}

			if (newOverDue != isOverDue) {
				changeRow.set("ISOVERDUE", newOverDue);

				Object tempHisId = null;
				// Without a shared hisId, each changed row gets its own history row so that the
				// diff has a parent.
				if (hisId == null) {
					Row hisRow  = pcUtil.createHistoryRow(changeId, 1L, "UPDATE", "Change");
					dObj.addRow(hisRow);
					tempHisId = hisRow.get("HISTORYID");
				} else {
					tempHisId = hisId;
				}
				dObj.addRow(pcUtil.createHistoryDiffRow(tempHisId, "ISOVERDUE", (isOverDue == null) ? null : isOverDue.toString(), (newOverDue == null) ? null : newOverDue.toString(), "Change"));
				dObj.updateRow(changeRow);
			}
					
	logger.log(Level.INFO, "checkForOverdue() end :: dObj(updated with new overdue) : "+dObj);
		}
	}
	/**
	 * calculateEscalationsBySLA takes the list of change rows and returns a mapping of calculated escalations for each change.
	 * It maps the change id to escalation list which in turn holds a map of escalation details like escalationId and escalation time.
	 * @param changeRows
	 * @return
	 * @throws Exception
	 */
	public HashMap calculateEscalationsBySLA(ArrayList<Row> changeRows) throws Exception{

		HashMap changeToEsc = new HashMap();
		Iterator<Row> changeRowItr = changeRows.iterator();

		while(changeRowItr.hasNext()){//calculating for each change row

			Row changeRow = changeRowItr.next();
			Long scheduledStartTime = (Long)changeRow.get("SCHEDULEDSTARTTIME");
			Long scheduledEndTime = (Long)changeRow.get("SCHEDULEDENDTIME");
			Long siteId = (Long)changeRow.get("SITEID");
			Long slaId = (Long)changeRow.get("SLAID");
			Long chId = (Long)changeRow.get("CHANGEID");

			logger.log(Level.INFO, "calculateEscalationsBySLA() :  for change ("+chId+"), changeRow : " +changeRow+ " scheduledStartTime : "+scheduledStartTime+"scheduledEndTime : "+scheduledEndTime+"siteId : "+siteId+"slaId : "+slaId);

			// Rows without a start time, end time or SLA get no entry in the returned map at all,
			// not even an empty list.
			if(scheduledStartTime==null || scheduledEndTime==null || scheduledStartTime.equals(0L) || scheduledEndTime.equals(0L) || slaId==null){//sst and set needs a non-null non-zero value. slaId null means no sla is applied and no need for calculating escalations
				logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ("+chId+"), continue to next change row.");
				continue;
			}
			ArrayList escalations = new ArrayList();
			HashMap<String, Long> escalationMap = null;
			boolean isDueDefined = changeSLAUtil.getIsDueTimeDefined(slaId);
			boolean overrideOH = (Boolean)changeSLAUtil.getAgreedTimeDetails(slaId).get("overrideOH");
			Long durationOfChange = null;

			logger.log(Level.FINE, "calculateEscalationsBySLA() :  for change ("+chId+"), isDueDefined : "+isDueDefined+" overrideOH : "+overrideOH);

			Iterator escItr = changeSLAUtil.getEscalations(slaId).iterator();

			// The change's duration is needed only for percentage-based escalations. For due-based
			// SLAs it stays null and is never read.
			if(!isDueDefined){//durationOfChange is calculated only when due is not defined.
				durationOfChange = slaUtil.getTimeDuration(scheduledStartTime,scheduledEndTime,siteId,overrideOH,overrideOH,overrideOH);
				logger.log(Level.INFO, "calculateEscalationsBySLA() : for change ("+chId+"), calculated duration of change : "+ durationOfChange);
			}

			while(escItr.hasNext()){//calculating for each escalation

				HashMap escalation = (HashMap)escItr.next();
				logger.log(Level.FINE, "calculateEscalationsBySLA() : for change ("+chId+"), for each escalation, escalation : " + escalation);

				Long id = (Long)escalation.get("id");
				Long level = (Long)escalation.get("level");
				Long days = (Long)escalation.get("days");
				Long hours = (Long)escalation.get("hours");
				Long minutes = (Long)escalation.get("minutes");
				Long percentage = (Long)escalation.get("percentage");

				Long escTime = null;
				// With a due time, each escalation is offset by days, hours and minutes from the
				// SET. Without one, it is offset from the start time by a percentage of the
				// change's duration.
				if(isDueDefined){//escalation time is calculated with respect to sla due time
					escTime = slaUtil.findTime(scheduledEndTime, days, hours, minutes, siteId, overrideOH, overrideOH, overrideOH);
				}
				else{//escalation time is calculated with respect to start time of change.
					// Multiplying before dividing keeps the fraction. For example, a duration of
					// 1000 at 33% gives 1000*33/100 = 330, whereas 1000*(33/100) would give 0.
					escTime = slaUtil.findTime(scheduledStartTime,durationOfChange * percentage/100,siteId,overrideOH,overrideOH,overrideOH);
				}

				escalationMap = new HashMap<String, Long>();
				escalationMap.put("id", id);
				escalationMap.put("escalationTime", escTime);
				escalations.add(escalationMap);

				logger.log(Level.INFO, "calculateEscalationsBySLA() :for change ("+chId+"), for escalation("+id+"), calculated escalationMap : " + escalationMap);
			}

			changeToEsc.put(chId, escalations);

		}
		return changeToEsc;
	}

	public Long getMatchingSLA(DataObject dataObject) throws Exception{

		Long methodStartTime = System.currentTimeMillis();
		logger.log(Level.FINE,"getMatchingSLA() start : "+methodStartTime);

		logger.log(Level.FINE,"getMatchingSLA() : dataObject : "+dataObject);
		Row changeRow = dataObject.getRow("ChangeDetails");
		logger.log(Level.FINE,"getMatchingSLA() changeRow at the beginning : "+changeRow);
		Long currSLAId = (Long)changeRow.get("SLAID");

		Long siteId = null;

		if(siteId==null){//if no site is defined, the default one is applied.
			siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		}

		boolean matchFound = false;
		Long newSLAId = null;

		LinkedHashMap slaVsConditionIdMap = changeSLAUtil.getActiveSlaConditionIdMap(siteId);
		Iterator slaItr = slaVsConditionIdMap.keySet().iterator();

		// The active SLAs come in the map's insertion order, so the first one whose criteria match
		// wins. If none match, null is returned.
		while(slaItr.hasNext()){//first matching active sla wins

			Long slaId = (Long)slaItr.next();
			Long conditionQueryId = (Long)slaVsConditionIdMap.get(slaId);
			Criteria crit = QueryUtil.getSelectQuery(conditionQueryId).getCriteria();
			logger.log(Level.FINE,"getMatchingSLA() : for each active sla in order -> slaId : "+slaId+". criteria : "+crit);

			matchFound = WorkOrderUtil.getInstance().matches(dataObject, crit);

			if(matchFound){
				newSLAId = slaId;
				logger.log(Level.FINE,"getMatchingSLA() : matched SLA id : "+newSLAId);
				break;
			}
		}

		logger.log(Level.FINE,"getMatchingSLA() end : "+System.currentTimeMillis()+"\nDuration for getMatchingSLA() : "+(System.currentTimeMillis()-methodStartTime) );

		return newSLAId;
	}

	public Long calculateScheduledEndTime(Long scheduledStartTime, Long slaId, Long siteId) throws Exception{
		HashMap agreedTimeMap = changeSLAUtil.getAgreedTimeDetails(slaId);
		logger.log(Level.FINE , "calculateScheduledEndTime() : agreedTime for this sla : "+agreedTimeMap);
		// The same overrideOH flag is passed for all three working-time options of findTime.
		return slaUtil.findTime(scheduledStartTime, (Long)agreedTimeMap.get("days"), (Long)agreedTimeMap.get("hours"), (Long)agreedTimeMap.get("minutes"), siteId, (Boolean)agreedTimeMap.get("overrideOH"), (Boolean)agreedTimeMap.get("overrideOH"), (Boolean)agreedTimeMap.get("overrideOH"));
	}

}
