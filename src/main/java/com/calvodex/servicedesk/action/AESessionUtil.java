/*
 * A single shared instance queries the account session table for rows whose STATUS is "ACTIVE".
 * One method counts distinct accounts. The other joins the session to the account, login and user
 * tables and maps each user ID to a first name. Both methods run their query through
 * DataAccessUtil.getInstance().get and read the rows from the returned DataObject.
 */
package com.calvodex.servicedesk.action;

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

public class AESessionUtil {
	
	private static Logger logger = Logger.getLogger(AESessionUtil.class.getName());
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static AESessionUtil aeUtil = null;
    
    public static AESessionUtil getInstance()
    {
        if (aeUtil == null) {
            aeUtil = new AESessionUtil();
        }
        return aeUtil;
    }
    
    /**
     * Counts distinct accounts, not sessions, because each ACCOUNT_ID becomes a map key. For
     * example, three active sessions held by two accounts return 2. No active sessions return 0.
     */
    public int getNoOfLoggedInUsers() throws Exception {
        final HashMap map = new HashMap();
        final SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaAccSession"));
        sqImpl.addSelectColumn(Column.getColumn("AaaAccSession", "SESSION_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaAccSession", "ACCOUNT_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaAccSession", "STATUS"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), (Object)"ACTIVE", QueryConstants.EQUAL));
        final DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
        Iterator iter = dObject.getRows("AaaAccSession");
        while (iter.hasNext()) {
            Row row = (Row)iter.next();
            map.put(row.get("ACCOUNT_ID"), row.get("STATUS"));
        }
        final int noOfUsers = map.size();
        return noOfUsers;
    }
    
    /**
     * Inner joins drop any active session that has no matching account, login or user row. The
     * result is keyed by USER_ID, so a user with several sessions appears once.
     */
    public HashMap getLoggedTechnicians() throws Exception {
        final HashMap techsLoggedIn = new HashMap();
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccSession"));
        sql.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
        sql.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sql.addJoin(new Join("AaaAccSession", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
        sql.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
        sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), (Object)"ACTIVE", QueryConstants.EQUAL));
        final DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        // Rows are read from the joined AaaUser table, so each value is that user's FIRST_NAME.
        final Iterator iter = dataObject.getRows("AaaUser");
        while (iter.hasNext()) {
            final Row row = (Row)iter.next();
            techsLoggedIn.put(row.get("USER_ID"), row.get("FIRST_NAME"));
        }
        return techsLoggedIn;
    }

}
