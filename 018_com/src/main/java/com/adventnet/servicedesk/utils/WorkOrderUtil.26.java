package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil
{	
	
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	
	
    
public static DataObject getAvailableColumnForFilter(Integer mid, String [] filters, Locale locale) throws Exception {

	    Criteria cri = null;
	    
	    SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportSubModules"));
		String [] sourceColumns1 = new String []{"SUBMODULE_ID"};
		String [] targetColumns1 = new String[]{"SUBMODULE_ID"};
	    Join join1 = new Join("ReportSubModules","ReportColumnDetails",sourceColumns1,targetColumns1,2);
		sql.addJoin(join1);
		sql.addSelectColumn(new Column("ReportColumnDetails","*"));
		sql.addSortColumn(new SortColumn("ReportColumnDetails", "ORDERID", true));
		
		Column moduleIdColumn = new Column("ReportSubModules","MODULE_ID");
		cri =  new Criteria(moduleIdColumn, mid,0);
		
		Column oneToManyColumn = new Column("ReportSubModules","ONE2MANYRELATION");
		cri = cri.and(oneToManyColumn,new Boolean(false),0);
		
		if(filters != null){
			String [] sourceColumns2 = new String []{"DATA_TYPE"};
			String [] targetColumns2 = new String[]{"TYPE_ID"};
			Join join2 = new Join("ReportColumnDetails","RDTDefinition",sourceColumns2,targetColumns2,2);
			sql.addJoin(join2);
			
			Column typeNameColumn = new Column("RDTDefinition","TYPE_NAME");
			cri = cri.and(typeNameColumn,filters,8);
			sql.addSelectColumn(new Column("RDTDefinition","*"));
		}
		Column displayStatusColumn = new Column("ReportColumnDetails","DISPLAY_STATUS");
		cri = cri.and(displayStatusColumn, new Boolean(true),0);
		
		Column map2SubmoduleColumn = new Column("ReportColumnDetails","MAP2SUBMODULE");
		cri = cri.and(map2SubmoduleColumn, "-1",0);
		
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			Criteria excludeCriteria = new Criteria(new Column("ReportSubModules","TABLE_NAME"),"SystemInfo",3,false);
			excludeCriteria=excludeCriteria.and(new Criteria(new Column("ReportSubModules","TABLE_NAME"),"ServiceDefinition",3,false));
			if(cri == null){
				cri = excludeCriteria;
			}
			else{
				cri=cri.and(excludeCriteria);
			}
		}
		if(!"Enterprise".equals(ServiceDeskUtil.getInstance().getLicenseType())){
			Criteria excludeCriteria = new Criteria(new Column("ReportSubModules","TABLE_NAME"),"ImpactDefinition",3,false);
			excludeCriteria =excludeCriteria.and(new Criteria(new Column("ReportSubModules","TABLE_NAME"),"UrgencyDefinition",3,false));
			excludeCriteria=excludeCriteria.and(new Criteria(new Column("ReportSubModules","TABLE_NAME"),"RequestTypeDefinition",3,false));			
			if(cri == null){
				cri = excludeCriteria;
			}
			else{
				cri=cri.and(excludeCriteria);
			}
		}
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		return dObject;
	}

public static HashMap getCriteriasForFilter(String columnid) throws Exception{
		
		String dt = getColumnType(columnid);
		if("java.lang.String".equals(dt) || "javax.lang.Text".equals(dt)) {
			dt = "String";
		} else if("java.lang.Boolean".equals(dt)) {
			dt = "Boolean";
		}else if("java.util.Date".equals(dt)){
			dt = "Date";
		}else 
			dt = "Number";
		
			HashMap hash=new LinkedHashMap();
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportCriteria"));
			String [] sourceColumns = new String []{"CRITERIA_TYPEID"};
			String [] targetColumns = new String[]{"CRITERIA_TYPEID"};
			Join join1 = new Join("ReportCriteria", "ReportCriteriaType", sourceColumns,targetColumns,2);
			sql.addJoin(join1);
			sql.addSelectColumn(new Column("ReportCriteria","CRITERIA_ID"));
			
			sql.addSelectColumn(new Column("ReportCriteria","CRITERIA_TYPEID"));
			sql.addSelectColumn(new Column("ReportCriteria","CRITERIA_NAME"));
			Column criteriaTypeColumn = new Column("ReportCriteriaType", "CRITERIA_TYPE");
			Criteria cri = new Criteria(criteriaTypeColumn, dt,2);
			sql.setCriteria(cri);
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			if(dObject.containsTable("ReportCriteria")){
				Iterator it = dObject.getRows("ReportCriteria");
				while(it.hasNext()){
					Row userRow = (Row)it.next();
					hash.put(userRow.get("CRITERIA_ID"),userRow.get("CRITERIA_NAME"));
					}
				
			}

		return hash;
	}
	
	public static String getColumnType(String columnid) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
		String [] sourceColumns = new String []{"DATA_TYPE"};
		String [] targetColumns = new String[]{"TYPE_ID"};
		Join join1 = new Join("ReportColumnDetails", "RDTDefinition", sourceColumns,targetColumns,2);
		sql.addJoin(join1);
		sql.addSelectColumn(new Column("RDTDefinition","TYPE_ID"));
		sql.addSelectColumn(new Column("RDTDefinition","TYPE_NAME"));
		Column columnIdColumn = new Column("ReportColumnDetails","COLUMN_ID");
		Criteria cri = new Criteria(columnIdColumn, columnid,0);	
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String dt = null;
		if(dObject.containsTable("RDTDefinition")){
			Row row = dObject.getFirstRow("RDTDefinition");
			dt = row.get("TYPE_NAME").toString();
			return dt;
		}else{
			throw new Exception("Column type not found!!!");
		}
		
	}
	
public static Vector getColumnData(String colid) throws Exception{
		
		Vector col_data = new Vector();
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
		String [] sourceColumns1 = new String []{"SUBMODULE_ID"};
		String [] targetColumns1 = new String[]{"SUBMODULE_ID"};
		Join join1 = new Join("ReportColumnDetails","ReportSubModules",sourceColumns1,targetColumns1,2);
		sql.addJoin(join1);
		sql.addSelectColumn(new Column("ReportColumnDetails","COLUMN_ID"));
		sql.addSelectColumn(new Column("ReportColumnDetails","COLUMN_NAME"));
		sql.addSelectColumn(new Column("ReportSubModules","TABLE_NAME"));
		sql.addSelectColumn(new Column("ReportSubModules","SUBMODULE_ID"));
		Column columnIdColumn = new Column("ReportColumnDetails","COLUMN_ID");
		Criteria cri = new Criteria(columnIdColumn, colid,0);		
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String table = null;
		String column_name = null;
        if(dObject.containsTable("ReportSubModules")){	
			Iterator it = dObject.getRows("ReportSubModules");
			Row userRow = null;
	        if(it.hasNext()){
	        	userRow = (Row)it.next();
	        	table = userRow.get("TABLE_NAME").toString();
	        	
	        }
        }
        if(dObject.containsTable("ReportColumnDetails")){	
			Iterator it = dObject.getRows("ReportColumnDetails");
			Row userRow = null;
	        if(it.hasNext()){
	        	userRow = (Row)it.next();
	        	column_name = userRow.get("COLUMN_NAME").toString();
	        	
	        }
        }

        

		if(table!=null && column_name !=null) {
			Connection conn = null;
			 Statement stmt = null;			
			 try{
				 if("66".equals(colid) || "367".equals(colid) || "4083".equals(colid)){
						sql = new SelectQueryImpl(new Table("SDUser"));				
						Column col=new Column("SDUser","STATUS");
						cri=new Criteria(col,"ACTIVE",0);				
						sql.setCriteria(cri);
						
						String [] sourceColumns2 = new String []{"USERID"};
						String [] targetColumns2 = new String[]{"USER_ID"};
						Join join2 = new Join("SDUser","AaaUser",sourceColumns2,targetColumns2,2);
						sql.addJoin(join2);
						sql.addSortColumn(new SortColumn("AaaUser","FIRST_NAME",true));
						sql.addSelectColumn(new Column("AaaUser","FIRST_NAME",column_name).distinct());
						
						String query = RelationalAPI.getInstance().getSelectSQL(sql);
						RelationalAPI.getInstance();
						conn = DBUtilities.getInstance().getConnection("Get column data");
						stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(query);
						String tmp = null;
						while(rs.next()) {
							tmp = rs.getString(1);
							if(tmp != null) {
								col_data.add(tmp);
							}
						}
						rs.close();
				 }else if("32".equals(colid) || "517".equals(colid) || "4049".equals(colid) || "5022".equals(colid) || "6020".equals(colid)){
						sql = new SelectQueryImpl(new Table("SDUser"));				
						Column col=new Column("SDUser","STATUS");
						cri=new Criteria(col,"ACTIVE",0);				
						sql.setCriteria(cri);
						
						String [] sourceColumns2 = new String []{"USERID"};
						String [] targetColumns2 = new String[]{"TECHNICIANID"};
						Join join2 = new Join("SDUser","HelpDeskCrew",sourceColumns2,targetColumns2,2);
						sql.addJoin(join2);
						String [] sourceColumns3 = new String []{"TECHNICIANID"};
						String [] targetColumns3 = new String[]{"USER_ID"};
						Join join3 = new Join("HelpDeskCrew","AaaUser",sourceColumns3,targetColumns3,2);
						sql.addJoin(join3);
						sql.addSortColumn(new SortColumn("AaaUser","FIRST_NAME",true));
						sql.addSelectColumn(new Column("AaaUser","FIRST_NAME",column_name).distinct());
						
						String query = RelationalAPI.getInstance().getSelectSQL(sql);
						RelationalAPI.getInstance();
						conn = DBUtilities.getInstance().getConnection("Get column data");
						stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(query);
						String tmp = null;
						while(rs.next()) {
							tmp = rs.getString(1);
							if(tmp != null) {
								col_data.add(tmp);
							}
						}
						rs.close();
				 }else{					
					    sql = new SelectQueryImpl(new Table(table));
						sql.addSelectColumn(new Column(table,column_name,column_name).distinct());
						sql.addSortColumn(new SortColumn(table,column_name,true));
						
						String query = RelationalAPI.getInstance().getSelectSQL(sql);
						RelationalAPI.getInstance();
						conn = DBUtilities.getInstance().getConnection("Get column data");
						stmt = conn.createStatement();
						ResultSet rs = stmt.executeQuery(query);
						String tmp = null;
						while(rs.next()) {
							tmp = rs.getString(1);
							if(tmp != null) {
								col_data.add(tmp);
							}
						}
						rs.close();
				 }
				
			 }catch(Exception e){
				 e.printStackTrace();
			 }finally{
				 stmt.close();
					DBUtilities.getInstance().closeConnection(conn);
			 }		
		}
		return col_data;
	}
public static String getPickStatus(String columnid) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));
		sql.addSelectColumn(new Column("ReportColumnDetails","*"));		
		Column columnIdColumn = new Column("ReportColumnDetails","COLUMN_ID");
		Criteria cri = new Criteria(columnIdColumn, columnid,0);	
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		String dt = null;
		if(dObject.containsTable("ReportColumnDetails")){
			Row row = dObject.getFirstRow("ReportColumnDetails");
			dt = row.get("PICKSTATUS").toString();
			return dt;
		}else{
			throw new Exception("Column type not found!!!");
		}
		
	}

  public boolean checkUserAccessPersmission(Long woID,DataObject personalityDO) throws Exception{
	  
	  	return checkUserAccessPersmission(woID,personalityDO,null);
	  	
  }
  public boolean checkUserAccessPersmission(Long woID,DataObject personalityDO,String mode) throws Exception{
	  
	  logger.log(Level.FINE,"in checkUserAccessRestrictions for woID "+woID);
		Long u_id=HdServiceDeskUtil.getInstance().getUserId();
		Long user_id_in_db =null;
		Long onBehalfOf_UserId=null;
		Long editorId = null;
		Long userDeptID = null;
		Long woDeptID = null;
		Long userSiteID = null;
		Long woSiteID = null;
		Criteria userIsManager = null;
		DataObject chkManager = null;
		Integer mRole = null;
		
		if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")) {
			Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
			editorId = (Long)wosRow.get("EDITORID");
		}
		else {
		 editorId  = HdSDAuthorizationUtil.getInstance().getEditorId(woID);
		}
		
		if (woID != null && editorId != null && editorId.equals(u_id)){
			// Techncian who is the editor is always alowed to get access to the wo in his task list.
			
			return true;
			} 
			
		if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates")) {
				Row woRow = null;
				if("Requester".equals(HdServiceDeskUtil.getInstance().getUserType())) {
							woRow = personalityDO.getFirstRow("WorkOrder");
							user_id_in_db = (Long)woRow.get("REQUESTERID");
							onBehalfOf_UserId = (Long)woRow.get("OBOID");
							if (!(u_id.equals(user_id_in_db))){
								if(onBehalfOf_UserId != null && !"0".equals(onBehalfOf_UserId) && !"-1".equals(onBehalfOf_UserId)){
									if (u_id.equals(onBehalfOf_UserId)) {
										return true;
									}
								}
								userIsManager=new Criteria(Column.getColumn("UserManager","USERID"),u_id,0);
						
								chkManager=DataAccessUtil.getInstance().get("UserManager",userIsManager);
								if(chkManager.containsTable("UserManager")){
									mRole=(Integer)chkManager.getValue("UserManager", "MANAGERROLE", (Criteria)null);
									logger.log(Level.FINE,"USERMANAGER role is "+mRole);
									if(UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)){
										userDeptID=HdServiceDeskUtil.getInstance().getUserDeptID(u_id);
							woDeptID=(Long)woRow.get("DEPTID");
										logger.log(Level.FINE,"In checkUserAccessPersmission and userDeptID is "+userDeptID+" woDeptID is "+woDeptID);
										if(userDeptID == null && woDeptID == null) {
									     return true;
										}
										else if ((userDeptID == null && woDeptID != null) ||((userDeptID != null && woDeptID == null))) {
									
									return false;
										}
										else if(!(userDeptID.equals(woDeptID))){
											
											Row wosRow = personalityDO.getFirstRow("WorkOrderStates");
											Long editor = (Long)wosRow.get("EDITORID");
											
											if(editor != null){
												if(u_id.equals(editor)){
													return true;
												}
											}
											logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : "+u_id+" tried to view request "+woID+", but the request does not belong to his Deprtment "+userDeptID+", it belongs to Deprtment "+woDeptID+".  Entry rejected.");
								return false;
								}
										else {
										return true;
								}
									}
									else if(UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)){
							userSiteID=HdServiceDeskUtil.getInstance().getRequesterSite(u_id);
							woSiteID=(Long)woRow.get("SITEID");
										if(userSiteID.equals(new Long(-1L)) && woSiteID == null) {
								return true;
									    }
										else if(!(userSiteID.equals(woSiteID))){
							// User does not belong to the site where the workrequest was raised
							// so no access allowed.
							logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : "+u_id+" tried to view request "+woID+", but the request does not belong to his site "+userSiteID+", it belongs to site "+woSiteID+".  Entry rejected.");
								return false;
								}
								else {
								return true;
						}
									} else {
									logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : "+u_id+" tried to view request "+woID+", but the MANAGERROLE "+mRole+" is not valid.  Entry rejected.");
								return false;
								}
									
								} else {
								logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Requester with id : "+u_id+" tried to view request "+woID+", but the user has not raised the request and does not have any Managerial roles.  Entry rejected.");
								return false;
									}
						
							}
							else{
								return true;
							}	
					}
				else{
						if(mode!= null && (mode.equals("viewWOResolution") || mode.equals("viewWOHistory") || mode.equals("viewWOApproval"))){
							return true;
						}
					Row wosRow = personalityDO.getRow("WorkOrderStates");
					Long ownerID = (Long)wosRow.get("OWNERID");
					
					if(u_id.equals(ownerID)){
						return true;
					}				
					Criteria roleCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder","WorkOrderStates","WorkOrder_Queue");
					logger.log(Level.FINE,"roleCriteria is "+roleCriteria);
					DataObject newWODO = null;
					try {
					    	woRow = personalityDO.getRow("WorkOrder", roleCriteria);
				}
					catch(Exception invalidTableExp) {
						ArrayList escapeList = new ArrayList();
						escapeList.add("RequestResolution");
						escapeList.add("RequestResolver");
						escapeList.add("WorkOrder_Fields");
						newWODO = getWorkOrderPersonality(woID,escapeList, roleCriteria);
						woRow = newWODO.getRow("WorkOrder");
					}
						
						if(woRow == null){
							logger.log(Level.WARNING,"UNAUTHORISED ACCESS.  Technician with id : "+u_id+" tried to view request "+woID+", but the request is not in the scope of his/her roles.  Entry rejected.");
							return false;
						}else{
							return true;
		}
				}
	    }
		else{
			return false;
		}
  }
public String getSLAName(Long slaID) throws Exception{
    
	String slaName = null;
	DataObject slaDO = getSLADO(null);
	Criteria slaCrit=new Criteria(Column.getColumn("SLADefinition", "SLAID"),slaID,0);
	Row slaRow=slaDO.getRow("SLADefinition",slaCrit);
	if(slaRow!=null){
	slaName=(String)slaRow.get("SLANAME");
		}else{

	SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
	sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));		
	sql.addSelectColumn(Column.getColumn("SLADefinition", "SLANAME"));		
	sql.setCriteria(slaCrit);
	slaDO=DataAccessUtil.getInstance().get(sql);
	slaName=(String)slaDO.getValue("SLADefinition", "SLANAME", slaCrit);
		}
    logger.log(Level.FINE ,"getSLAName  >> "+slaID+":"+ slaName);
	return slaName;

}
public boolean checkSGTCompliance(DataObject woDO) throws Exception{

	boolean isCompatible = false;
	Long siteID=(Long)woDO.getValue("WorkOrder", "SITEID", (Criteria)null);
	Long groupID=(Long)woDO.getValue("WorkOrder_Queue", "QUEUEID", (Criteria)null);
	Long techID=(Long)woDO.getValue("WorkOrderStates", "OWNERID", (Criteria)null);
	Long woID=(Long)woDO.getValue("WorkOrder", "WORKORDERID", (Criteria)null);
	
	int s=4;
	int g=groupID!=null?2:0;
	int t=techID!=null?1:0;

	int result = s|g|t;

    logger.log(Level.FINE ,"checkSGTCompliance DO test case is "+result);
	switch(result){
	
			                  case 5:                                                //siteid, technicianid
                                                              isCompatible = checkSiteTechMap(woDO);
							      break;

			                  case 6: 						//siteid, groupid
							      isCompatible = checkSiteGroupMap(woDO);
							      break;
							      
								    
			                  case 7:			        //siteid, group id, technicianid
				                                                      isCompatible = checkSiteGroupTechMap(woDO);
										      break;
	}
	return isCompatible;
}
public Long getCategoryIDForCategoryName(String categoryName) {
	Long categoryID = -1L;
	SelectQueryImpl sql = new SelectQueryImpl(new Table("CategoryDefinition"));
	sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
	sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), categoryName, 0));
	try {
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		Iterator iter = dataObject.getRows("CategoryDefinition");
		while (iter.hasNext()) {
			Row row = (Row)iter.next();
			categoryID = (Long)row.get("CATEGORYID");
		}
	}
	catch (Exception e) {
		System.err.println("Error when getting category ID for category name " + e);
			e.printStackTrace();
	}
	return categoryID;
}

public Long getSubcategoryIDForSubCategoryName(String subcategoryName) {
	return getSubcategoryIDForSubCategoryName(subcategoryName, null);
}

}
