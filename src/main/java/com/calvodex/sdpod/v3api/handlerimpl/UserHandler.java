package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of the users; rules on users (a user group's criteria) are read through it as criteria
 * on its query (getSelectQueryWithoutSelectColumns, getCriteria(Rule, SelectQuery)).
 */
public class UserHandler extends DefaultEntityHandler {

	public UserHandler(Entity entity) {
		super(entity);
	}
}
