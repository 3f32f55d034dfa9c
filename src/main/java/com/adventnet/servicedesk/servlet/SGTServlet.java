/*
 * Answers a JSON request for technicians, either those mapped to a site or those in a group, for
 * pickers that need id and label pairs. The one service method builds a select on AaaUser sorted
 * by first name. The command parameter picks which inner join and equality filter are added. The
 * query then runs on a connection from DBUtilities, and each row becomes an object in an "options"
 * array beside a "status" field. Nothing is written unless the category is "technicians".
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SGTServlet extends HttpServlet {

	private static final long serialVersionUID = 2752135849284111345L;
	private static Logger logger = Logger.getLogger(SGTServlet.class.getName());
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String command = request.getParameter("command"); // get_technicians_for_site, get_technicians_for_group
		String category = request.getParameter("category"); // only technicians is handled
		response.setContentType("application/json");
		JSONObject returnValue = new JSONObject();
		try {
			// If this call throws, the outer catch logs it and the response body stays empty.
			ServiceDeskUtil.getInstance().getUserId();
			if ("technicians".equals(category)) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
				query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
				Column nameColumn = Column.getColumn("AaaUser", "FIRST_NAME");
				query.addSelectColumn(nameColumn);
				query.addSortColumn(new SortColumn(nameColumn, true));

				if ("get_technicians_for_site".equals(command)) {
					query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
					query.addSelectColumn(Column.getColumn("UserSiteMapping","*"));
					// A missing or non-numeric siteId makes the Long constructor throw, so the
					// filter falls back to SITEID 0; for example, siteId=abc queries site 0.
					Long siteId = 0L; 
					try {
						siteId = new Long(request.getParameter("siteId"));
					} catch (Exception ex) {
						logger.log(Level.INFO,"Exception parsing siteId {0}",siteId);
					}
					query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping","SITEID"), siteId, QueryConstants.EQUAL));
				} else if ("get_technicians_for_group".equals(command)) {
					query.addJoin(new Join("AaaUser", "Queue_Technician", new String[]{"USER_ID"}, new String[]{"TECHNICIANID"}, Join.INNER_JOIN));
					query.addSelectColumn(Column.getColumn("Queue_Technician","*"));
					// Same fallback as for sites: a bad or absent groupId filters on QUEUEID 0.
					Long queueId = 0L; 
					try {
						queueId = new Long(request.getParameter("groupId"));
					} catch (Exception ex) {
						logger.log(Level.INFO,"Exception parsing queueId {0}",queueId);
					}
					query.setCriteria(new Criteria(Column.getColumn("Queue_Technician","QUEUEID"), queueId, QueryConstants.EQUAL));
				}
				// With any other command, no join or criteria are added, so every AaaUser row is
				// returned.
				Connection conn = null;
				DataSet techsSet = null;
				try {
					conn = DBUtilities.getInstance().getConnection("SGTServlet - "+command);
					techsSet = RelationalAPI.getInstance().executeQuery(query, conn);
					JSONArray techJSONArray = new JSONArray();
					while (techsSet.next()) {
						// Values are read by column name, and the casts expect USER_ID as Long and
						// FIRST_NAME as String.
						Long techId = (Long)techsSet.getValue("USER_ID");
						String techName = (String)techsSet.getValue("FIRST_NAME");
						JSONObject techJSON = new JSONObject();
						techJSON.put("id", techId);
						techJSON.put("label", techName);
						techJSONArray.put(techJSON);
					}
					returnValue.put("options", techJSONArray);
					returnValue.put("status","success");
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Exception executing query",e);
					// On any query or conversion failure, only status "error" is sent, with no
					// "options" key.
					returnValue.put("status","error");
				} finally {
					// Null checks cover failures before the connection or result set was assigned;
					// the result set is closed before the connection it came from.
					if (techsSet != null) {
						techsSet.close();
					}
					if (conn != null) {
						conn.close();
					}
				}
				// Reached after both success and error, so the client always gets a status once
				// the category matched.
				PrintWriter out = response.getWriter();
				out.print(returnValue.toString());
				out.close();
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception",e);
		}
	}
}
