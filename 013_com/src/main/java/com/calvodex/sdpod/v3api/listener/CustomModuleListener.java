/*
 * Holds two private query helpers; the after-event hook does nothing. getRoleId looks up one
 * AaaRole row by name through the helpdesk-scoped data of MDHSettings and returns its ROLE_ID.
 * getDataObject returns account rows joined with their login and SDAuthorizedRole rows. It keeps
 * only logins whose USER_ID appears in a user subquery, and that subquery's criteria come from a
 * rule parsed out of JSON.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.UserHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class CustomModuleListener implements EntityListener
{	
	private static final Logger LOGGER = Logger.getLogger(CustomModuleListener.class.getName());
	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{	
	}
	
	/**
	 * Both ROLE_ID and NAME are selected, but only ROLE_ID from the first AaaRole row in the
	 * result is returned.
	 */
	private Long getRoleId(String roleName) throws DataAccessException {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));
		sql.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sql.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0));
		DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		Row row = dObj.getFirstRow("AaaRole");
		return (Long) row.getLong("ROLE_ID");
	}
	
	/**
	 * Builds an outer query over AaaAccount with two joins, then builds an inner user query from
	 * the user entity's handler and links the two through a derived column.
	 */
	private DataObject getDataObject(JSONArray critJSON) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaAccount"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		Join join = new Join("AaaAccount","AaaLogin",new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		
		join = new Join("AaaAccount","SDAuthorizedRole",new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 1);
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
		
		UserHandler userHandler = (UserHandler) Entity.getByName("user").getHandlerInstance(); 
        // Starts with no select columns, so the inner query returns only USER_ID and can stand as
        // a single-column subquery.
        SelectQuery query = userHandler.getSelectQueryWithoutSelectColumns();
        query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        
        Rule rule = RuleParser.getRule(critJSON);
        // The rule parsed from critJSON is turned into criteria by the same handler whose base
        // query is being filtered.
        Criteria searchCriteria = userHandler.getCriteria(rule, query);
        
        query.setCriteria(searchCriteria);
        
        // Applied to the inner query before it is wrapped in the derived column, so the helpdesk
        // restriction is part of the subquery.
        MDHSettings.getInstance().updateHelpdeskCriteria(query);
		
        // Forming custom derived column
        DerivedColumn derivedCol = new DerivedColumn("USERID", query);
		
		// The outer rows are filtered by comparing AaaLogin.USER_ID with the subquery's column.
		Criteria tmpcrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), derivedCol, 8);
		
		sql.setCriteria(tmpcrit);
		
		DataObject obj = DataAccessUtil.getInstance().get(sql);
		return obj;
	}
}
