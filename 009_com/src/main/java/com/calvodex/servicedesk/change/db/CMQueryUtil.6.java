package com.calvodex.servicedesk.change.db;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CMQueryUtil {
	
	private static Logger logger 		= Logger.getLogger(CMQueryUtil.class.getName());
	private ResourcesUtil rUtil 	        = null;
	private ProblemAndChangeUtil pcUtil         = null;
	public static ChangeTemplateUtil chgTpltUtil = null;
   
    /**
     * Gets the Details of change roles
     * @return - Map<Long, ArrayList> - {key - Role ID , ArrayList <displayname, usertype>} in ascending order of role_order
     * @throws Exception
     */
	public HashMap getAllChangeRolesWithType(long changeId, boolean selectAll, HashMap<Long,ArrayList> activeIds)throws Exception{
		try{
			logger.log(Level.FINER,"getallchangeroleswithtype() selectall ::"+selectAll+" activeids ::"+activeIds);

			// TEMPLATEID is unboxed into a long, so a null template ID throws here.
			long tempId = (Long) ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(changeId).getRow("ChangeDetails").get("TEMPLATEID");
			
			// chgTpltUtil starts as null and must be assigned before this method is called.
			final HashMap<Long,Long> tempRoles = chgTpltUtil.getChangeTemplateRoles(tempId);
			
			// Roles missing from the template's order map sort ahead of ordered roles, and ordered
			// roles sort by their template order value. The TreeMap treats keys as equal when this
			// returns 0, so template order values are expected to be distinct per role.
			Map map = new TreeMap<Long,ArrayList>(new Comparator<Long>() {
				public int compare(Long roleid1, Long roleid2) {
					if(!tempRoles.containsKey(roleid1)) {
						return Integer.MIN_VALUE;
					}
					if (!tempRoles.containsKey(roleid2)) {
						return Integer.MAX_VALUE;
					}
					return (int) (tempRoles.get(roleid1)-tempRoles.get(roleid2));
				}
			});

			
			DataObject dataObject = getChangeRolesDO();
			Criteria crit = null; 
			// The criteria group as (not deleted AND in template) OR mandatory name.
			// ChangeManager, ChangeOwner and ChangeRequester are therefore returned even when
			// deleted or outside the template. When selectAll is true the criteria stay null and
			// every role row is read.
			if(!selectAll){
				crit = new Criteria(Column.getColumn("ChangeRoles", "ISDELETED"), false, 0);
				crit = crit.and(new Criteria(Column.getColumn("ChangeRoles", "ID"), tempRoles.keySet().toArray(), 8));
				String[] mandatoryRoles = {"ChangeManager", "ChangeOwner","ChangeRequester"};
				crit = crit.or(new Criteria(Column.getColumn("ChangeRoles", "NAME"), mandatoryRoles, 8));
			}
		
			Iterator iter = dataObject.getRows("ChangeRoles", crit);
			
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				Long roleid = (Long)row.get("ID");
				ArrayList<String> nameType = null;
				nameType = (ArrayList)map.get(roleid);
				if(nameType==null) {
					nameType = new ArrayList<String>(2);
					map.put(roleid, nameType);
				}
				// For a new list this gives [displayName, userType]. Adding at index 0 and 1
				// shifts any earlier entries back rather than replacing them.
				nameType.add(0, (String)row.get("DISPLAYNAME"));
				nameType.add(1, (String)row.get("USERTYPE"));
				map.put(roleid,nameType);
			}
			// Copying into a LinkedHashMap keeps the sorted order but drops the comparator. The
			// roles added below are then appended after the template roles, and containsKey uses
			// ID equality instead of template order.
			map = new LinkedHashMap(map);
			ArrayList<Long> deletedList = new ArrayList<Long>();			
			// Active IDs that the filter dropped, such as deleted roles or roles no longer in the
			// template, are read without the filter so roles already in use keep their name and
			// type.
			if(activeIds != null && activeIds.size() >0){
				Iterator<Long> activeIdLst = activeIds.keySet().iterator();
				while(activeIdLst.hasNext()){
					Long roleid = activeIdLst.next();
					if(!map.containsKey(roleid)){
						deletedList.add(roleid);
					}
				}
				if(!deletedList.isEmpty()){
					Criteria crit1 = new Criteria(Column.getColumn("ChangeRoles", "ID"), deletedList.toArray(), 8);
					Iterator ir = getChangeRolesDO().getRows("ChangeRoles",crit1);				  
					while(ir.hasNext()){
						Row row = (Row)ir.next();
						Long roleid = (Long)row.get("ID");
						ArrayList<String> nameType = null;
						nameType = (ArrayList)map.get(roleid);
						if(nameType==null) {
							nameType = new ArrayList<String>(2);
							map.put(roleid, nameType);
						}
						nameType.add(0, (String)row.get("DISPLAYNAME"));
						nameType.add(1, (String)row.get("USERTYPE"));
						map.put(roleid,nameType);
					}
				}
			}
			logger.log(Level.FINER,"getallchangeroleswithtype() map::"+map);
			return (LinkedHashMap)map;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}  
   
    /**
     * Gets the SQL Query for getting details of change non login key
     * @return - SelectQuery
     * @throws Exception
     */
   public SelectQueryImpl getNonLoginKeySQL() throws Exception{
   	SelectQueryImpl sql =new SelectQueryImpl(new Table("Change_NonLoginKeys"));
   	sql.addSelectColumn(Column.getColumn("Change_NonLoginKeys", "*"));
   	return sql;
   }
   
   /**
    * Gets the details of Approval 
    * @param cri
    * @return - DataObject containing details of Approval - ApprStageToChange, ApprovalDetails
    * @throws Exception
    */
   public DataObject getApprovalDetailsDO(Criteria cri) throws Exception{
   	logger.log(Level.FINER,"getapprovaldetailsdo() cri::"+cri);
   	SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
   	sql1.addSelectColumn(Column.getColumn("ApprStageToChange", "*"));
   	sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
   	sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
   	sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
   	sql1.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
   	Join join21 = new Join("ApprStageToChange", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, 1);
   	sql1.addJoin(join21);
   	sql1.setCriteria(cri);
   	DataObject dObj1 = DataAccessUtil.getInstance().get(sql1);
   	logger.log(Level.FINER,"getapprovaldetailsdo() dobj::"+dObj1);
   	return dObj1;
   }
   /**
    * Authenticates Userid and authkey for Change
    * @param authkey
    * @param userid
    * @param changeid
    * @return true - if Authenticated
    * @return false - if Not Authenticated
    * @throws Exception
    */
   public Boolean checkKeyWithUserid (String authkey,String userid, String changeid) throws Exception {
   	logger.log(Level.FINER,"checkkeywithuserid() userid ::"+userid+" changeid ::"+changeid);
   	// These conversions run outside the try, so a non-numeric userid or changeid throws instead of
   	// returning false.
   	Long useridL=new Long(userid);
   	Long changeidL=new Long(changeid);
   	DataObject dObj = null;
   	try{
   		SelectQueryImpl sql = getNonLoginKeySQL();
   		Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeidL, 0);
   		cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), useridL, 0));
   		cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "AUTHKEY"), authkey, 0));
   		sql.setCriteria(cri);
   		dObj = DataAccessUtil.getInstance().get(sql);
   		logger.log(Level.INFO,"checkKeyWithUserID() userid::"+userid+" changeid::"+changeid+" Object \n"+dObj);
   		// The non-login key table is checked first. The approval key of an approver on this change
   		// is tried only when that finds no row, and either match authenticates.
   		if(dObj == null || dObj.isEmpty()){
   			Row row1 = null;
   			Criteria crit1 = new Criteria(Column.getColumn("ApprStageToChange", "CHANGEID"), changeidL, 0);
   			crit1 = crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), useridL, 0));
   			crit1=crit1.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), authkey, 0));
   			dObj = getApprovalDetailsDO(crit1);
   			logger.log(Level.INFO,"checkKeyWithUserID():Old:  userid::"+userid+" changeid::"+changeid+" Object \n"+dObj);
   		}
   		if(dObj.isEmpty())
   			return false;
   		else return true;
   	}
   	catch(Exception e){
   		e.printStackTrace();
   		return false;
   	}
   }
   
   /**
    * Gets the key for the combination of Userid and change
    * @param userId
    * @param changeId
    * @return - key if exists
    * @return - null - if not exists
    * @throws Exception
    */
   public String getUserKeyForChange(Long userId, Long changeId) throws Exception{
   	logger.log(Level.FINER,"getuserkeyforchange() userid::"+userId+" changeid::"+changeId);
   	String key = null;
   	SelectQueryImpl sql = getNonLoginKeySQL();
   	Criteria cri = new Criteria(Column.getColumn("Change_NonLoginKeys", "CHANGEID"), changeId, 0);
   	cri = cri.and(new Criteria(Column.getColumn("Change_NonLoginKeys", "USERID"), userId, 0));
   	sql.setCriteria(cri);
   	DataObject dObj = DataAccessUtil.getInstance().get(sql);
   	// Only the first matching row's key is returned, and null when there is none.
   	Row row = dObj.getRow("Change_NonLoginKeys");
   	if(row != null){
   		key = (String)row.get("AUTHKEY");
   	}
   	logger.log(Level.FINER,"getuserkeyforchange() key found::"+(key != null));
   	return key;
   }
   
   /**
    * Gets the SQL Query for getting details of role vs stage permission table 
    * @return - SelectQuery
    * @throws Exception
    */
   public SelectQueryImpl getRoleVsStagePermissionSQL() throws Exception{
   	SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("ChangeRolesVsStages"));
   	sql.addSelectColumn(Column.getColumn("ChangeRolesVsStages", "*"));
   	return sql;
   }
   
   /**
    * Gets the details of role vs stage permission 
    * @return - DataObject
    * @throws Exception
    */
   public DataObject getRoleVsStagePermissionDO() throws Exception{
       ArrayList tableNames = new ArrayList();
       tableNames.add("ChangeRolesVsStages");
       // On a cache miss the whole ChangeRolesVsStages table is loaded and cached, so every stage
       // is served from one cached object.
       DataObject roleDO = (DataObject) CacheUtil.getFromCache("CHANGEROLESVSSTAGES_DETAILS",tableNames,true);
       if(roleDO == null){
           SelectQueryImpl roleSQL = getRoleVsStagePermissionSQL();
           roleDO = DataAccessUtil.getInstance().get(roleSQL);
           CacheUtil.addToCache("CHANGEROLESVSSTAGES_DETAILS", roleDO, tableNames);
       }
   	logger.log(Level.FINER,"getrolevsstagepermissiondo() roledo::"+roleDO);
   	return roleDO;
   }
   
   /**
    * Gets the details of role vs stage permission with respect to stage id
    * @param stageid
    * @return - JSONObject with role id as key and viewPermission, editPermission, approvePermission as values
    * @throws Exception
    */
   public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception{
   	logger.log(Level.FINER,"getrolevsstagepermissionmodel() stageid::"+stageid);
   	JSONObject permJson = new JSONObject();
   	// A non-numeric stageid throws here, outside the try, instead of returning an empty model.
   	Long stageIdL = new Long(stageid);
   	try{
   		DataObject permObj = getRoleVsStagePermissionDO();
   		Iterator it1 = permObj.getRows("ChangeRolesVsStages");
   		while(it1.hasNext()){
   			Row row = (Row)it1.next();
   			Long sgId = (Long)row.get("STAGEID");
   			// Rows are filtered by stage in memory because the cached object holds all stages.
   			if(sgId.equals(stageIdL)){
   				String roleId = row.get("ROLEID").toString();
   				Boolean view = (Boolean)row.get("VIEWPERMISSION");
   				Boolean edit = (Boolean)row.get("EDITPERMISSION");
   				Boolean approve = (Boolean)row.get("APPROVEPERMISSION");
   				Hashtable ht = new Hashtable();
   				ht.put("viewPermission", view);
   				ht.put("editPermission", edit);
   				ht.put("approvePermission", approve);
   				permJson.put(roleId, ht);
   			}
   		}
   	}catch(Exception e){
   		logger.log(Level.SEVERE,"Exception getting stage vs permission model",e);
   		// On failure the roles collected so far are returned, so the result may be partial.
   		return permJson;
   	}
   	logger.log(Level.FINER,"getrolevsstagepermissionmodel() permjson::"+permJson);
   	return permJson;
   }
   
   /**
    * Add details of Change Downtime
    * @param map
    * @param changeId
    * @return - {"dt_keyid": keyid exceeds by 1 starting with 0, "desc": Description, "startStr": Downtime Start value as String, "endStr": Downtime End value as String, "dtid": downtime id from db, "changeid": change id}
    * @throws Exception
    */
   public JSONObject saveDownTime(LinkedHashMap map, String changeId) throws Exception{
   	logger.log(Level.FINER,"savedowntime() map::"+map+" changeid ::"+changeId);
   	try{
   		JSONObject idmap = new JSONObject();
   		String prevDT = "None";
   		String action = "ADD";
   		for(int i=0; i<map.size(); i++){
   			DataObject downDO = rUtil.constructDataObject();
   			// The map must be keyed by Integer 0..size-1, because get(i) boxes i to an Integer. A
   			// missing index gives null and fails on the next line.
   			LinkedHashMap innermap = (LinkedHashMap)map.get(i);
   			String desc = (String)innermap.get("desc");
   			// Only the returned copy is URL-encoded. The row stores the raw text. Replacing "+"
   			// turns encoded spaces into %20, for example "db down" becomes "db+down" and then
   			// "db%20down".
   			desc = URLEncoder.encode(desc, "UTF-8");
   			desc = StringUtil.getInstance().replaceSomeString(desc, "+", "%20");
   			Row downRow = new Row("Change_DownTimeDetails");
   			downRow.set("DESCRIPTION" , (String)innermap.get("desc"));
   			downRow.set("STARTTIME" , (Long)innermap.get("start"));
   			downRow.set("ENDTIME" , (Long)innermap.get("end"));
   			downRow.set("CHANGEID" , new Long((String)innermap.get("changeid")));
   			downDO.addRow(downRow);
   			
   			Row historyRow = this.pcUtil.createHistoryRow(new Long(changeId), HdServiceDeskUtil.getInstance().getUserId(), action, "Change");
   			downDO.addRow(historyRow);
   			
   			downDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC", prevDT, (String)innermap.get("desc"), "Change"));
   			String startStr = ChangeManagementUtil.getInstance().getTimeAsString(null, (Long)innermap.get("start"));
   			String endStr = ChangeManagementUtil.getInstance().getTimeAsString(null, (Long)innermap.get("end"));
   			// Start and end history entries are written only for values above 0. Unboxing a null
   			// start or end throws.
   			if((Long.valueOf((Long)innermap.get("start"))).compareTo(Long.valueOf("0")) > 0){
   				downDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME", "0", innermap.get("start").toString(), "Change"));
   			}
   			if((Long.valueOf((Long)innermap.get("end"))).compareTo(Long.valueOf("0")) > 0){
   				downDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME", "0", innermap.get("end").toString(), "Change"));
   			}
   			// Each entry is added in its own DataObject, so entries saved before a failing one
   			// stay saved.
   			rUtil.add(downDO);
                        // The thread-local downtime cache is reset after each add so later reads
                        // within the thread see the new row.
                        ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
   			innermap.put("desc" , desc);
   			innermap.put("dtid", (Long)downRow.get("DTID"));
   			innermap.put("startStr", startStr);
   			innermap.put("endStr", endStr);
   			// Result keys are "dt_0", "dt_1" and so on, following the input indexes.
   			idmap.put("dt_"+i, innermap);
   		}
   		logger.log(Level.FINER,"savedowntime() idmap::"+idmap);
   		return idmap;
   	}catch(Exception e){
   		e.printStackTrace();
   		throw e;
   	}	
   }
   
   /**
    * Gets the SQL Query for getting details of change downtime
    * @return - SelectQuery
    * @throws Exception
    */
   public SelectQueryImpl getDownTimeSQL() throws Exception{
   	SelectQueryImpl sql =new SelectQueryImpl(Table.getTable("Change_DownTimeDetails"));
   	sql.addSelectColumn(Column.getColumn("Change_DownTimeDetails", "*"));
   	return sql;
   }
   
   /**
    * Gets the details of change downtime with respect to change id
    * @param changeId
    * @return - DataObject for Change_DownTimeDetails containing details of change downtime
    * @throws Exception
    */
   public DataObject getDownTimeDO(Long changeId) throws Exception{
   	SelectQueryImpl sql = getDownTimeSQL();
   	sql.setCriteria(new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeId, 0));
   	DataObject dobj = DataAccessUtil.getInstance().get(sql);
   	return dobj;
   }
   
   /**
    * Gets the details of change downtime in the format of map
    * @param changeId
    * @param userID
    * @return - Map - {keyid: {"desc": Description, "start": downtime start value, "end" : downtime end value, "startL": downtime start value as long, "endL": downtime end value as long, "dtid" : downtime id}}
    * @throws Exception
    */
   public LinkedHashMap getDownTimeDetails(Long changeId, Long userID) throws Exception{
   	logger.log(Level.FINER,"getdowntimedetails() changeid::"+changeId+" userID::"+userID);
   	LinkedHashMap outermap = new LinkedHashMap();
   	LinkedHashMap innermap = new LinkedHashMap();
   	int count = 0;
    	DataObject dobj = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeId);
   	Iterator itr = dobj.getRows("Change_DownTimeDetails");
   	while(itr.hasNext()){
   		innermap = (LinkedHashMap)outermap.get(count);
   		if(innermap == null) {
   			innermap = new LinkedHashMap();
   		}
   		Row row = (Row)itr.next();
   		innermap.put("desc", row.get("DESCRIPTION"));
   		innermap.put("start", ChangeManagementUtil.getInstance().getTimeAsString(userID, (Long)row.get("STARTTIME")));
   		innermap.put("end", ChangeManagementUtil.getInstance().getTimeAsString(userID, (Long)row.get("ENDTIME")));
   		innermap.put("startL", row.get("STARTTIME"));
   		innermap.put("endL", row.get("ENDTIME"));
   		innermap.put("dtid", row.get("DTID"));
   		// Keys are Integer 0..n-1 in row order, the same shape saveDownTime reads with get(i).
   		outermap.put(count, innermap);
   		count++;
   	}
   	logger.log(Level.FINER,"getdowntimedetails() outermap::"+outermap);
   	return outermap;
   }
   
   /**
    * Delete downtime details
    * @param changeid
    * @param dtid
    * @throws Exception
    */
   public void deleteDownTime(String changeid, String dtid) throws Exception{
   	logger.log(Level.FINER,"deletedowntime() changeid ::"+changeid+" dtid ::"+dtid);
   	try{
   		Long changeidL = new Long(changeid);
   		Long dtidL = new Long(dtid);
   		// The delete matches both change and downtime ID, so a dtid belonging to another change
   		// deletes nothing.
   		Criteria crit = new Criteria(Column.getColumn("Change_DownTimeDetails", "CHANGEID"), changeidL, 0);
   		Criteria crit1 = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtidL, 0);
   		crit = crit.and(crit1);
                DataObject oldDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeidL);
                // The description is read from the thread-local copy before the delete, because
                // the row no longer exists afterwards. A dtid that is not in this change's
                // downtime gives a null row and throws before anything is deleted.
                Row dtRow = oldDO.getRow("Change_DownTimeDetails",crit1);
   		String desc = dtRow.get("DESCRIPTION").toString();
   		logger.log(Level.FINER,"deletedowntime() cri::"+crit);
   		rUtil.delete(crit);
   		DataObject downDO = rUtil.constructDataObject();
   		Row historyRow = this.pcUtil.createHistoryRow(new Long(changeid), HdServiceDeskUtil.getInstance().getUserId(), "DELETE", "Change");
   		historyRow.set("DESCRIPTION" , desc);
   		downDO.addRow(historyRow);
		downDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC_DEL", "", HdServiceDeskUtil.getInstance().getUserId().toString(), "Change"));
   		rUtil.add(downDO);
   	}catch(Exception e){
   		e.printStackTrace();
   		throw e;
   	}
   }
   
   /**
    * Gets the details of change downtime with respect to change id and downtime id
    * @param changeid
    * @param dtid
    * @return - Hashtable - {"desc": Description, "start" : downtime start value, "end" : downtime end value}
    * @throws Exception
    */
   public Hashtable getSingleDownTimeInfo(String changeid, String dtid) throws Exception{
   	try{
   	   	logger.log(Level.FINER,"getsingledowntimeinfo() changeid ::"+changeid+" dtid ::"+dtid);
   	   	Long changeidL = new Long(changeid);
   		Long dtidL = new Long(dtid);
	   	Hashtable ht = new Hashtable();
            // Everything, including the numeric conversions, is inside the try. A non-numeric ID
            // or an unknown dtid therefore returns null rather than throwing.
            DataObject dobj = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeidL);
   		Criteria dtcri = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtidL, 0);
   		Row row = dobj.getRow("Change_DownTimeDetails", dtcri);
   		ht.put("desc", row.get("DESCRIPTION"));
   		ht.put("start", row.get("STARTTIME"));
   		ht.put("end", row.get("ENDTIME"));
   		logger.log(Level.FINER,"getsingledowntimeinfo() hash::"+ht);
   		return ht;
   	}catch(Exception e){
   		e.printStackTrace();
   		return null;
   	}
   }
   
   /**
    * Update the change downtime details
    * @param changeid
    * @param dtid
    * @param desc
    * @param start
    * @param end
    * @throws Exception
    */
   public void updateSingleDownTimeInfo(String changeid, String dtid, String desc, String start, String end)throws Exception{
   	logger.log(Level.FINER,"updatesingledowntimeinfo() changeid::"+changeid+" dtid::"+dtid+" desc::"+desc+" start ::"+start+" end::"+end);
   	try{
   		Long changeidL = new Long(changeid);
   		Long dtidL = new Long(dtid);
                DataObject oldDO = ChangeManagementUtil.getInstance().getChangeDownTimeDetailsFromThreadLocal(changeidL);
   		Criteria dtcri = new Criteria(Column.getColumn("Change_DownTimeDetails", "DTID"), dtidL, 0);
   		Row dtRow = oldDO.getRow("Change_DownTimeDetails", dtcri);
	   	String prevDesc = "None";
   		Long prevStart = new Long(0);
   		Long prevEnd = new Long(0);
   		Long startL = new Long("0");
		Long endL = new Long("0");
   		// A blank start or end is stored as 0.
   		if(!start.trim().equals("")) {
   			startL = new Long(start);
   		}
   		if(!end.trim().equals("")){
   			endL = new Long(end);
   		}
   		String action = "UPDATE";
   		
   		// A null stored description makes the equals check below throw.
   		prevDesc = (String)dtRow.get("DESCRIPTION");
   		prevStart = (Long)dtRow.get("STARTTIME");
   		prevEnd = (Long)dtRow.get("ENDTIME");
   		dtRow.set("DESCRIPTION",desc);
   		dtRow.set("STARTTIME", startL);
   		dtRow.set("ENDTIME", endL);
   		oldDO.updateRow(dtRow);
   		// History is added and rUtil.update runs only when the description, start or end actually
   		// changed. An unchanged call writes nothing to the database.
   		if(!prevDesc.equals(desc) || !prevStart.equals(startL) || !prevEnd.equals(endL)){
   			Row historyRow = this.pcUtil.createHistoryRow(changeidL, HdServiceDeskUtil.getInstance().getUserId(), action, "Change" );
   			historyRow.set("DESCRIPTION" , desc);
   			oldDO.addRow(historyRow);
   			if(!prevDesc.equals(desc)) {
   				oldDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_DESC", prevDesc, desc, "Change"));
   			}
   			if(prevStart.compareTo(startL)!= 0){
   				// The diff records the raw input string, so a blank start is logged as "" while 0
   				// is stored. The same holds for end.
   				oldDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_STARTTIME", prevStart.toString(), start, "Change" ));
   			}
   			if(prevEnd.compareTo(endL)!= 0){
   				oldDO.addRow(this.pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "DT_ENDTIME", prevEnd.toString(), end, "Change" ));
   			}
   			rUtil.update(oldDO);	
   		}
                // The reset runs whether or not anything was written, so the next read reloads
                // from the database.
                ChangeManagementUtil.getInstance().resetChangeDownTimeDetailsInThreadLocal();
   		logger.log(Level.FINER,"updatesingledowntimeinfo() row::"+dtRow);
   	}catch(Exception e){
   		e.printStackTrace();
   		throw e;
   	}
   }

}
