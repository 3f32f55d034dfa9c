/*
 * Builds one joined select over the session, account, login, user and HelpDeskCrew tables, runs it
 * through DataAccessUtil, and turns the user rows of the result into a map of logged-in
 * technicians. The single shared instance is created on the first getInstance call and reused
 * afterwards, and the query method keeps no state between calls.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class SDPSessionUtil {

    private static Logger logger = Logger.getLogger(SDPSessionUtil.class.getName());

    /**
     * Holds the shared instance; stays null until getInstance first runs.
     */
    private static SDPSessionUtil sdpUtil = null;


    public static SDPSessionUtil getInstance(){

        if(sdpUtil == null){
            sdpUtil = new SDPSessionUtil();
        }
        return sdpUtil;
    }



    /**
     * Returns USER_ID to FIRST_NAME for users with an ACTIVE session, following the chain session,
     * account, login, user, HelpDeskCrew. A user with several sessions appears once.
     */
    public HashMap getLoggedTechnicians() throws Exception{

        HashMap techsLoggedIn = new HashMap();
        SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("AaaAccSession"));
        sql.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
        sql.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sql.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));

        sql.addJoin(new Join("AaaAccSession", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaLogin", "AaaUser", new String[] {"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        // The inner join on TECHNICIANID drops users without a HelpDeskCrew row, so only
        // technicians remain in the result.
        sql.addJoin(new Join("AaaUser", "HelpDeskCrew", new String[] {"USER_ID"}, new String[]{"TECHNICIANID"}, Join.INNER_JOIN));
        // Sessions whose STATUS is anything other than ACTIVE are filtered out by the query before
        // any rows reach the DataObject.
        sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        // Iterating AaaUser rows, not session rows, is what collapses several sessions per user.
        Iterator iter = dataObject.getRows("AaaUser");
        while (iter.hasNext()){
            Row row = (Row)iter.next();
            // Keying by USER_ID means a repeated ID would replace its entry rather than add a
            // second one.
            techsLoggedIn.put(row.get("USER_ID"), row.get("FIRST_NAME"));
        }


        // With no active technician sessions the map comes back empty, not null.
        return techsLoggedIn;
    }

}
