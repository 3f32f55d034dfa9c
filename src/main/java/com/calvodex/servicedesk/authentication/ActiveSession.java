/*
 * Struts action that can first close one account session and then returns, as JSON, the active
 * sessions of the user given by the userId parameter. When killUserSessionId is present, the
 * matching AaaAccSession row is set to CLOSED and saved, and the HttpSession that UserDTO holds
 * for userId is invalidated. The listing then joins session, account, login and user tables. Each
 * session is written with its host details plus the login NAME and DOMAINNAME. Because the close
 * is saved before the query runs, a session closed in the same request is already missing from the
 * result.
 */
package com.calvodex.servicedesk.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveSession extends Action {
	private static Logger logger = Logger.getLogger(ActiveSession.class.getName());
	private static ActiveSession activeSession = null;

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The close branch needs a numeric killUserSessionId and a numeric userId; a missing or
		// non-numeric value makes Long.parseLong throw out of execute.
		if(request.getParameter("killUserSessionId")!=null) {
		Criteria c1 = new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"),Long.valueOf(Long.parseLong(request.getParameter("killUserSessionId").toString())),QueryConstants.EQUAL);
       DataObject updtUserSessionState =  DataAccessUtil.getInstance().get("AaaAccSession", c1);
       updtUserSessionState.set("AaaAccSession", "STATUS", "CLOSED");
       ResourcesUtil.getInstance().update(updtUserSessionState);
       request.removeAttribute("killUserSessionId");
       // The UserDTO map is keyed by user ID, not by the closed session's ID, so the session
       // invalidated is the one stored for that user.
       if(UserDTO.getLoggedInUserSessionDetails().get(Long.parseLong(request.getParameter("userId")))!=null) {
        UserDTO.getLoggedInUserSessionDetails().get(Long.parseLong(request.getParameter("userId"))).invalidate();
       }
		}
		JSONArray getAllActiveUsers = new JSONArray();

		// The three inner joins go from session to account to login to user, so a session with no
		// matching account, login or user row is left out.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccSession"));
		sql.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "*"));

		sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));

		sql.addSelectColumn(Column.getColumn("AaaUser", "*"));

		sql.addJoin(new Join("AaaAccSession", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" },
				Join.INNER_JOIN));

		sql.addJoin(
				new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));

		sql.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));

		// The second setCriteria ANDs the user filter onto this ACTIVE filter, so only that user's
		// open sessions come back. For example, userId=5 gives STATUS='ACTIVE' AND USER_ID=5.
		sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("AaaUser","USER_ID"), Long.valueOf(Long.parseLong(request.getParameter("userId"))),QueryConstants.EQUAL)));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);

		// The DataObject holds each joined table's rows separately, so the login name is matched
		// back to each session by hand in the loops below.
		Iterator iter = dataObject.getRows("AaaAccSession");

		while (iter.hasNext()) {
			JSONObject obj = new JSONObject();
			Row row = (Row) iter.next();

			obj.put("SESSION_ID", row.get("SESSION_ID"));
			obj.put("ACCOUNT_ID", row.get("ACCOUNT_ID"));
			
			obj.put("USER_HOST", row.get("USER_HOST"));
			obj.put("APPLICATION_HOST", row.get("APPLICATION_HOST"));
			obj.put("STATUS", row.get("STATUS"));
			obj.put("USER_HOST_NAME", row.get("USER_HOST_NAME"));
			
			dataObject.getRows("AaaAccSession");

			// The match is made by comparing ACCOUNT_ID and then LOGIN_ID as strings in nested
			// linear scans. If several login rows match, the last one wins, because put overwrites
			// NAME and DOMAINNAME.
			Iterator iteraccounts = dataObject.getRows("AaaAccount");

			while (iteraccounts.hasNext()) {
				Row accountRow = (Row) iteraccounts.next();
				if (accountRow.get("ACCOUNT_ID").toString().equals(row.get("ACCOUNT_ID").toString())) {
					Iterator iterloginusers = dataObject.getRows("AaaLogin");
					while (iterloginusers.hasNext()) {
						Row loginuserRow = (Row) iterloginusers.next();
						if (loginuserRow.get("LOGIN_ID").toString().equals(accountRow.get("LOGIN_ID").toString())) {
							obj.put("NAME", loginuserRow.get("NAME"));
							obj.put("DOMAINNAME", loginuserRow.get("DOMAINNAME"));

						}

					}
				}
			}
			getAllActiveUsers.put(obj);
		}	
		// The JSON array is written straight to the response, and returning null tells Struts not
		// to forward anywhere.
		response.setContentType("application/json");
	  	   response.setCharacterEncoding("UTF-8");
	  	   response.getWriter().write(getAllActiveUsers.toString());
		return null;
	}

}
