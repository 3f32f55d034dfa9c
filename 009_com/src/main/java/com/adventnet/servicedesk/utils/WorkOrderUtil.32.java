package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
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
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static AccountUtilStub accountUtil = MSPFactory.getAccountUtil();

    public static Vector getColumnData(String colid) throws Exception {
        Vector col_data = new Vector();

        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));

        String[] bs1 = {"SUBMODULE_ID"};
        String[] rf1 = {"SUBMODULE_ID"};
        Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs1, rf1, 2);
        sql.addJoin(join1);

        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_ID"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "TABLE_NAME"));
        sql.addSelectColumn(new Column("ReportSubModules", "SUBMODULE_ID"));

        Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        Criteria cri = new Criteria(column1, colid, 0);

        sql.setCriteria(cri);

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String table = null;

        String column_name = null;
        if (dObject.containsTable("ReportSubModules")) {
            java.util.Iterator it = dObject.getRows("ReportSubModules");
            Row userRow = null;

            if (it.hasNext()) {
                userRow = (Row) it.next();
                table = userRow.get("TABLE_NAME").toString();
            }
        }

        if (dObject.containsTable("ReportColumnDetails")) {
            java.util.Iterator it = dObject.getRows("ReportColumnDetails");
            Row userRow = null;

            if (it.hasNext()) {
                userRow = (Row) it.next();
                column_name = userRow.get("COLUMN_NAME").toString() ;
            }
        }

        if ((table == null) || (column_name == null)) {
            return col_data;
        }

        Connection conn = null;
        Statement stmt = null;
        try {

            if (("66").equals(colid) || ("367").equals(colid) || ("4083").equals(colid)) {
                // names of active users
                sql = new SelectQueryImpl(new Table("SDUser"));
                
                Column col = new Column("SDUser", "STATUS");
                cri = new Criteria(col, "ACTIVE", 0);
                
                sql.setCriteria(cri);

                String bs2[] = {"USERID"};
                String rf2[] = {"USER_ID"};

                Join join2 = new Join("SDUser","AaaUser", bs2, rf2, 2);
                sql.addJoin(join2);

                sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());

                String qry = RelationalAPI.getInstance().getSelectSQL(sql);

                conn = DBUtilities.getInstance().getConnection("Get column data");
                stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(qry);
                String tmp = null;

                while (rs.next()) {
                    tmp = rs.getString(1);

                    if (tmp != null) {
                        col_data.add(tmp);
                    }
                }

                rs.close();

            } else if (("32").equals(colid) || ("517").equals(colid) || ("4049").equals(colid) || ("5022").equals(colid) || ("6020").equals(colid) ) {        // names of active technicians
                sql = new SelectQueryImpl(new Table("SDUser"));

                Column col = new Column("SDUser", "STATUS");
                cri = new Criteria(col, "ACTIVE", 0);
                
                sql.setCriteria(cri);

                String bs2[] = {"USERID"};
                String rf2[] = {"TECHNICIANID"};

                Join join2 = new Join("SDUser","HelpDeskCrew", bs2, rf2, 2);
                sql.addJoin(join2);
                String bs[] = {"TECHNICIANID"};
                String rf[] = {"USER_ID"};

                Join join3 = new Join("HelpDeskCrew","AaaUser", bs, rf, 2);
                sql.addJoin(join3);


                sql.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
                sql.addSelectColumn(new Column("AaaUser", "FIRST_NAME", column_name).distinct());

                String qry = RelationalAPI.getInstance().getSelectSQL(sql);

                conn = DBUtilities.getInstance().getConnection("Get column data");
                stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(qry);
                String tmp = null;

                while (rs.next()) {
                    tmp = rs.getString(1);

                    if (tmp != null) {
                        col_data.add(tmp);
                    }
                }

                rs.close();
            }
            else {
                sql = new SelectQueryImpl(new Table(table));
                sql.addSelectColumn(new Column(table, column_name, column_name).distinct());
                sql.addSortColumn(new SortColumn(table, column_name, true));

                String qry = RelationalAPI.getInstance().getSelectSQL(sql);

                conn = DBUtilities.getInstance().getConnection("Get column data");
                stmt = conn.createStatement();

                java.sql.ResultSet rs1 = stmt.executeQuery(qry);

                String tmp = null;

                while (rs1.next()) {
                    tmp = rs1.getString(1);

                    if (tmp != null) {
                        col_data.add(tmp);
                    }
                }

                rs1.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stmt.close();
            DBUtilities.getInstance().closeConnection(conn);
        }

        return col_data;
    }

    public static String getPickStatus(String columnid) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ReportColumnDetails"));

        sql.addSelectColumn(new Column("ReportColumnDetails", "*"));

        Column column1 = new Column("ReportColumnDetails", "COLUMN_ID");
        Criteria cri = new Criteria(column1, columnid, 0);

        sql.setCriteria(cri);

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String dt = null;

        if (dObject.containsTable("ReportColumnDetails")) {
            Row row = dObject.getFirstRow("ReportColumnDetails");
            dt = row.get("PICKSTATUS").toString();

            return dt;
        } else {
            throw new Exception("Column type not found!!!");
        }
    }

    /**
     * Checks whether the currently logged-in user is allowed to access the workorder
     * @param woID
     * @throws java.lang.Exception
     * @return true if the user is allowed to access the WorkOrder with the passed woID, else returns false.
     */
    public boolean checkUserAccessPersmission(Long woID)throws Exception{

            DataObject personalityDo = getWorkOrderPersonality(woID);
            return checkUserAccessPersmission(woID, personalityDo, null);
    }

    /**
     * checks whether the client is allowed to access the page with the passed wo id.
     * @param woID
     * @param personalityDO
     * @throws java.lang.Exception
     * @return true if the user is allowed to access the WorkOrder with the passed woID, else returns false.
     */
    public boolean checkUserAccessPersmission(Long woID, DataObject personalityDO)throws Exception{

        return checkUserAccessPersmission(woID, personalityDO, null);
    }


    public boolean checkUserAccessPersmission(Long woID, DataObject personalityDO, String mode)throws Exception{

        return checkUserAccessPersmission( woID, personalityDO, mode, true);

    }

    /**
     * checks whether the client is allowed to access the page with the passed wo id.
     * @param woID
     * @param personalityDO
     * @throws java.lang.Exception
     * @return true if the user is allowed to access the WorkOrder with the passed woID, else returns false.
     */
    public boolean checkUserAccessPersmission(Long woID, DataObject personalityDO, String mode, boolean considerShared)throws Exception{
        logger.log(Level.FINE,"in checkUserAccessRestrictions for woID "+woID);
        Row wosRow = null;
        Long u_id= HdServiceDeskUtil.getInstance().getUserId();
        Long editorId = null;

           if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates") ) {
               wosRow = personalityDO.getFirstRow("WorkOrderStates");
               editorId = (Long)wosRow.get("EDITORID");
            }else {
               HdSDAuthorizationUtil hdAuthutil = HdSDAuthorizationUtil.getInstance();
               editorId = hdAuthutil.getEditorId(woID);
            }

            if(woID != null && editorId != null && editorId.equals(u_id))  
            {
                return true;
            }

            if(considerShared)  {
                if(personalityDO.containsTable("WorkOrder")){
                    boolean isShared = (Boolean)personalityDO.getFirstValue("WorkOrder", "ISSHARED");
                    if(isShared && checkSharedList(woID, u_id)){
                        return true;
                    }
                }
            }

           if(personalityDO.containsTable("WorkOrder") && personalityDO.containsTable("WorkOrderStates") ) {

                Row woRow = null;
                if  ("Requester".equals(HdServiceDeskUtil.getInstance().getUserType()))        
                {
                    woRow = personalityDO.getFirstRow("WorkOrder");
                    Long user_id = u_id;                    // got this earlier
                    Long user_id_in_db = (Long)woRow.get("REQUESTERID");
                    Long onBehalfOf_UserId = (Long)woRow.get("OBOID");
                    if (!user_id.equals(user_id_in_db)) {
                        if(onBehalfOf_UserId == null || "0".equals(onBehalfOf_UserId) || "-1".equals(onBehalfOf_UserId) || !user_id.equals(onBehalfOf_UserId)){
                        //if not requester, check that user is manager of requester
                        Criteria userIsManager = new Criteria(Column.getColumn("UserManager", "USERID"),user_id, 0);
                        DataObject chkManager =  DataAccessUtil.getInstance().get("UserManager", userIsManager);
                        if(chkManager.containsTable("UserManager")){
                        	Integer mRole = (Integer)chkManager.getValue("UserManager","MANAGERROLE", (Criteria)null);
                        	logger.log(Level.FINE,"USERMANAGER role is "+mRole);
                        	if(UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)){		//DEPT HEAD
                                Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(user_id);
                                Long woDeptID   = (Long)woRow.get("DEPTID");
                                logger.log(Level.FINE,"In checkUserAccessPersmission and userDeptID is "+userDeptID+" woDeptID is "+woDeptID);
                                if(userDeptID == null && woDeptID == null){
                                    return true;
                                }else if((userDeptID == null && woDeptID != null)||
                                    (userDeptID != null && woDeptID == null)){
                                    return false;
                                }else if(!userDeptID.equals(woDeptID)) {
                                    wosRow = personalityDO.getFirstRow("WorkOrderStates");
                                    Long editor = (Long)wosRow.get("EDITORID");
                                    if((editor != null) && (user_id.equals(editor))){
                                    	return true;
                                    }
                                    logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : "+user_id+" tried to view request "+woID+", but the request does not belong to his Deprtment "+userDeptID+", it belongs to Deprtment "+woDeptID+".  Entry rejected.");
                                    return false;
                                }
                                else {
                                    return true;
                                }
                        	}else if(UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)){ //SITE HEAD
                                 Long userSiteID=HdServiceDeskUtil.getInstance().getRequesterSite(user_id);
                                 Long woSiteID   = (Long)woRow.get("SITEID");
                               
                                if(userSiteID.equals(new Long(-1L)) && woSiteID == null)     // a normal requester 
                                {
                                    return true;
                                }
                                else if(!userSiteID.equals(woSiteID))       // a managerial requester but does not belong to his site                              
                                {
                                    logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : "+user_id+" tried to view request "+woID+", but the request does not belong to his site "+userSiteID+", it belongs to site "+woSiteID+".  Entry rejected.");
                                    return false;
                                }
                                else // a managerial requester and belongs to his site
                                {
                                    return true;
                                }
                        	}else if(UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole)) { //ACCOUNT HEAD
                        		//MSP - ACCOUNT Check
                        		Long userAccountID = accountUtil.getRequesterAccount(user_id);
                                Long woSiteID      = (Long)woRow.get("SITEID");
                                Long woAccountID   = accountUtil.getAccountForSite(woSiteID);
                           	
                        		if(!userAccountID.equals(woAccountID)){
                        			logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : "+user_id+" tried to view request "+woID+", but the request does not belong to his account "+userAccountID+", it belongs to account "+woAccountID+".  Entry rejected.");
                            		return false;
                        		}
                        		return true;
                        	}else {
                        		logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : "+user_id+" tried to view request "+woID+", but the MANAGERROLE "+mRole+" is not valid.  Entry rejected.");
                        		return false;
                        	}
                        }else{
                            logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : "+user_id+" tried to view request "+woID+", but the user has not raised the request and does not have any Managerial roles.  Entry rejected.");
                            return false;
                        }
                        }
                        else {
                            return true;
                        }
                    }
                    else 
                    {
                        return true;
                    }
                }
                else { 
                    if(mode !=null && 
                        (mode.equals("viewWOResolution")||mode.equals("viewWOHistory")||mode.equals("viewWOApproval"))){
                        return true;
           
                    }
                    //its a technician
                    wosRow = personalityDO.getRow("WorkOrderStates");
                    Long ownerID = (Long)wosRow.get("OWNERID");
                    if(u_id.equals(ownerID)){
                        return true;
                    }else{
                        Criteria roleCriteria = (HdSelectQueryUtil.getInstance()).getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue");
                        
                        logger.log(Level.FINE,"roleCriteria is "+roleCriteria);
                        
                        try {
                            woRow = personalityDO.getRow("WorkOrder", roleCriteria);
                        } catch(Exception invalidTableExp) {
                            ArrayList escapeList = new ArrayList();
                            escapeList.add("RequestResolution");
                            escapeList.add("RequestResolver");
                            escapeList.add("WorkOrder_Fields");
                            escapeList.add("WorkOrder_Multi_Fields");
                            DataObject newWODO = getWorkOrderPersonality(woID,escapeList,roleCriteria);
                            woRow = newWODO.getRow("WorkOrder");
                        }
                        if(woRow == null)    //the request is not in the scope of his roles .
                        {
                            logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Technician with id : "+u_id+" tried to view request "+woID+", but the request is not in the scope of his/her roles.  Entry rejected.");
                            return false;
                        }
                        else{
                                return true;
                        }
                    }
                }
           }else{
               return false;
           }

    }

    public boolean checkRequesterAccessPermission(Long woID)throws Exception{
       logger.log(Level.FINE,"in checkUserAccessRestrictions for woID "+woID);
       Long user_id = ServiceDeskUtil.getInstance().getUserId();
       
       Connection conn = null;
       DataSet dataSet = null;
       RelationalAPI relAPI = RelationalAPI.getInstance();
       try{
           conn = relAPI.getConnection();
           SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
           sq.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
           sq.addSelectColumn(Column.getColumn("WorkOrder", "DEPTID"));
           sq.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
           Join join = new Join("WorkOrder","WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
           sq.addJoin(join);
           sq.addSelectColumn(Column.getColumn("WorkOrderStates", "EDITORID"));
           Criteria c = new Criteria(new Column("WorkOrder", "WORKORDERID"), woID, 0);
           sq.setCriteria(c);
           dataSet = relAPI.executeQuery(sq, conn);
           logger.log(Level.FINE, dataSet.toString());
           if(!dataSet.next()){
               throw new Exception("Invalid Request ID");
           }
           Long editorid = (Long)dataSet.getValue("EDITORID");
           Long woDeptid = (Long)dataSet.getValue("DEPTID");
           Long woSiteid = (Long)dataSet.getValue("SITEID");
           Long requesterId = (Long)dataSet.getValue("REQUESTERID");
           if(user_id.equals(editorid)){
               return true;
           }
           else if(user_id.equals(requesterId)){
               return true;
           }
           
           sq = new SelectQueryImpl(Table.getTable("UserManager"));
           sq.addSelectColumn(Column.getColumn("UserManager", "MANAGERROLE"));
           join = new Join("UserManager","UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 2);
           sq.addJoin(join);
           sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
           c = new Criteria(Column.getColumn("UserManager", "USERID"),user_id, 0);
           sq.setCriteria(c);
           dataSet = relAPI.executeQuery(sq, conn);
           logger.log(Level.FINE, dataSet.toString());
           if(dataSet.next()){
              Integer mRole = (Integer)dataSet.getValue("MANAGERROLE");
              Long userDeptID = (Long)dataSet.getValue("DEPTID");
              if(UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole)){
                boolean isUserDeptNull = userDeptID == null;
                boolean isWoDeptNull = woDeptid == null;
                if(isUserDeptNull && isWoDeptNull){
                    return true;
                }else if((isUserDeptNull && !isWoDeptNull)||
                    (!isUserDeptNull && isWoDeptNull)||
                    !userDeptID.equals(woDeptid)) {
                    logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : "+user_id+" tried to view request "+woID+", but the request does not belong to his Deprtment "+userDeptID+", it belongs to Deprtment "+woDeptid+".  Entry rejected.");
                    return false;
                }
                else {
                    return true;
                }
              }else if(UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole)){
                   Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(user_id);
                   if((userSiteID.equals(new Long(-1L)) && woSiteid == null) || (userSiteID.equals(woSiteid))){
                       return true;
                   }
                   else{
                        logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : "+user_id+" tried to view request "+woID+", but the request does not belong to his site "+userSiteID+", it belongs to site "+woSiteid+".  Entry rejected.");
                         return false;
                   } 
              }else if(UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(mRole)) { //ACCOUNT HEAD

                    //MSP - ACCOUNT Check
                   Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(user_id);
                   Long userAccountID = accountUtil.getAccountForSite(userSiteID);
                   Long woAccountID = accountUtil.getAccountForSite(woSiteid);

                   if(userAccountID.equals(woAccountID)){
                       return true;
                   }
                   else{
                        logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : "+user_id+" tried to view request "+woID+", but the request does not belong to his account "+userAccountID+", it belongs to account "+woAccountID+".  Entry rejected.");
                         return false;
                   }

                }
           }
       }
       finally{
           safeClose(dataSet);
           safeClose(conn);       
       }
       logger.log(Level.WARNING, "UNAUTHORISED ACCESS.  Requester with id : "+user_id+" tried to view request "+woID+", but the user has not raised the request and does not have any Managerial roles.  Entry rejected.");
       return false;
    }
 
    private static void safeClose(Connection conn){
        try{
            if(conn!= null){
                conn.close();
            }
                
        }
        catch(Exception exc){
            exc.printStackTrace();
        }
    }
     
    private static void safeClose(DataSet ds){
        try{
            if(ds != null){
                ds.close();
            }
                
        }
        catch(Exception exc){
            logger.log(Level.FINEST, "Exception occured while closing DataSet {0}", ds);
            logger.log(Level.FINEST, "Exception Stack trace:", exc);
        }
    }
        
    public String getSLAName(Long slaID) throws Exception {
        String slaName = null;
        DataObject slaDO = getSLADO(null);
        Criteria slaCrit = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, 0);
        Row slaRow = slaDO.getRow("SLADefinition",slaCrit);
        if(slaRow != null){
            slaName = (String)slaRow.get("SLANAME");
        }
        else{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
            sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
            sql.addSelectColumn(Column.getColumn("SLADefinition", "SLANAME"));
            sql.setCriteria(slaCrit);
            slaDO = DataAccessUtil.getInstance().get(sql);
            slaName = (String) slaDO.getValue("SLADefinition", "SLANAME", slaCrit);
        }
        logger.log(Level.FINE, "getSLAName  >> "+slaID+":"+slaName);
        return slaName;
    }
    
}
