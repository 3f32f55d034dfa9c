/*
 * Narrows the list query for request transitions only when the API request carries a true
 * for_preview transient value. It then collects the transition IDs that request-module flows
 * reference and adds an IN filter on them to the query the parent handler built. Without that
 * flag, the parent's query passes through unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class RequestTransitionHandler extends TransitionHandler {
	public RequestTransitionHandler(Entity entity) {
		super(entity);
	}
	
	private static final WFLogger WF_LOGGER = WFLogger.getLogger (TransitionHandler.class.getSimpleName ());
	
	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception 
	{
		SelectQuery modifiedQuery = super.modifyListQuery(input, query, apiRequest);
		try{
			// The flag counts only when the request exists, the value is present and it is Boolean
			// true. A non-Boolean value would throw a ClassCastException, which the catch below
			// logs.
			boolean forPreview = apiRequest != null && apiRequest.getTransientValue("for_preview") != null && (Boolean) apiRequest.getTransientValue("for_preview");
			if(forPreview){
				SelectQuery transitionQuery = new SelectQueryImpl(Table.getTable("Flow_Builder"));
				// Left joins walk from each flow to its statement connectors and then to the
				// transitions those connectors point at, so flows without connectors still match
				// the module filter but add no Transition rows.
				Join connectorJoin = new Join("Flow_Builder", "Flow_Statement_Connector", new String[]{"ID"}, new String[]{"WORKFLOWID"}, Join.LEFT_JOIN);
				Join transitionJoin = new Join("Flow_Statement_Connector", "Transition", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, Join.LEFT_JOIN);
				transitionQuery.addJoin(connectorJoin);
				transitionQuery.addJoin(transitionJoin);
				transitionQuery.addSelectColumn(Column.getColumn("Flow_Builder", "ID"));
				transitionQuery.addSelectColumn(Column.getColumn("Flow_Builder", "MODULEID"));
				transitionQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "WORKFLOWID"));
				transitionQuery.addSelectColumn(Column.getColumn("Flow_Statement_Connector", "TRANSITIONID"));
				transitionQuery.addSelectColumn(Column.getColumn("Transition", "TRANSITIONID"));
				Criteria criteria = new Criteria(Column.getColumn("Flow_Builder","MODULEID"), WorkFlowRuleUtil.getModuleId("request"), QueryConstants.EQUAL);
				transitionQuery.setCriteria(criteria);
				DataObject dataObject = DataAccessUtil.getInstance().get(transitionQuery);
				ArrayList<Long> transitionIds = new ArrayList<>();
				// The containsTable check guards getRows against a result with no Transition
				// table; in that case the ID list stays empty.
				if (dataObject.containsTable("Transition"))
				{
					Iterator iterator = dataObject.getRows("Transition");
					while(iterator.hasNext())
					{
						Row row = (Row) iterator.next();
						transitionIds.add(row.getLong("TRANSITIONID"));
					}
				}
				Criteria transitionCrit = new Criteria(Column.getColumn("Transition", "TRANSITIONID"), transitionIds.toArray(), QueryConstants.IN);
				// The transition filter is ANDed onto any criteria the parent already set, so it
				// narrows those criteria rather than replacing them.
				Criteria finalCrit = modifiedQuery.getCriteria() != null ? modifiedQuery.getCriteria().and(transitionCrit) : transitionCrit;
				modifiedQuery.setCriteria(finalCrit);
			}
		}
		catch(Exception e)
		{
			WF_LOGGER.logSevere("Error while modifying list query", e);
		}
		return modifiedQuery;
	}

}
