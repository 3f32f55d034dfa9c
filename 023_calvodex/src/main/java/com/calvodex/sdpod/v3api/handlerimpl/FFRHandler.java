/*
 * Adds an ascending sort on the mapping id to the partial-data query, for the ffr_criteria and
 * ffr_action entities only, so their rows come back in id order. Any other entity gets the
 * inherited query unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class FFRHandler extends DefaultEntityHandler {

	public FFRHandler(Entity entity) {
		super(entity);
	}
	
	private static Logger logger = Logger.getLogger(FFRHandler.class.getName());

	@Override
	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
		// The inherited query is built first, and the extra sort column is appended to it.
		SelectQuery query = super.getSelectQueryForPartialData(referringEntity, referringField, partialFieldsRequired);
		List<SortColumn> sortColumns = null;
		if("ffr_criteria".equals(this.entity.getName())) {
			sortColumns = query.getSortColumns();
			if(sortColumns == null) {
				sortColumns = new ArrayList<>();
			}
			sortColumns.add(new SortColumn(Column.getColumn("RuleCriteriaMap", "RULECRITERIAID"), true));
		}
		if("ffr_action".equals(this.entity.getName())) {
			sortColumns = query.getSortColumns();
			if(sortColumns == null) {
				sortColumns = new ArrayList<>();
			}
			sortColumns.add(new SortColumn(Column.getColumn("RuleActionsMap", "RULEACTIONID"), true));
		}
		// The list stays null when the entity name matches neither case, so the query is then
		// returned exactly as the parent built it.
		if(sortColumns != null) {
			query.addSortColumns(sortColumns);
		}
		return query;
	}
	
}
