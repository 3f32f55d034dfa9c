package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Handler of the entities whose members are chosen by a criteria rule over another entity (user
 * groups over the users). The rule is kept as a stored select query that the entity's row points
 * to through QUERYID. Each criteria field of the entity holds that query's criteria (and
 * <field>_old the query's id) until its bean turns it into its JSON form
 * (CriteriaRuleBeanObject.getAsCriteria).
 */
public class CERuleHandler extends DefaultEntityHandler {

	public CERuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * The criteria of the stored select query queryId.
	 */
	protected Criteria getCriteriaQuery(Long queryId) throws Exception {
		SelectQuery query = QueryUtil.getSelectQuery(queryId);
		return query.getCriteria();
	}

	/**
	 * The entity the rule is written on.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		return entity;
	}

	/**
	 * The fields that hold the rule.
	 */
	protected String[] getCriteraiFields() {
		return new String[0];
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject toRet = super.convertToJSON(apiRequest, dobj);
		Object queryId = dobj.getFirstValue(getIdentifier().getTableName(), "QUERYID");
		if (queryId != null) {
			Criteria criteria = getCriteriaQuery(Long.valueOf(queryId.toString()));
			for (String field : getCriteraiFields()) {
				toRet.put(field + "_old", queryId);
				toRet.put(field, criteria == null ? JSONObject.NULL : criteria);
			}
		}
		return toRet;
	}
}
