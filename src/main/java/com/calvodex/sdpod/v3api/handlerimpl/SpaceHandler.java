package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;

/**
 * The handler of spaces (the facilities' rooms, floors and buildings): the space's history also
 * records what happens to its documents, assets, services and room layouts.
 */
public class SpaceHandler extends DefaultEntityHandler {

	public SpaceHandler(Entity entity) {
		super(entity);
	}

	/**
	 * A space module (campus, building, ...) lists its own spaces: those whose type is the module.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if (entity instanceof DynamicEntity) {
			DynamicEntity module = (DynamicEntity) entity;
			Long moduleId = module.getSubModuleId() != null ? module.getSubModuleId() : module.getModuleId();
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("CustomModuleInstanceSpace", "MODULE"), moduleId, QueryConstants.EQUAL)));
		}
	}

	/**
	 * Adds one entry, named operationName, with its differences, to the history of the space that
	 * info's parent is.
	 */
	public void addHistoryForChildEntity(String operation, List<FieldDiff> diffValues, NavigationInfo info, String desc, String operationName) throws Exception {
		if (!entity.isHistoryNeeded() || entity.getHistoryTable() == null || info == null || info.getParentId() == null) {
			return;
		}
		Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row(entity.getHistoryTable());
		fillHistoryRow(historyRow, operationName, APIContext.getLoggedInUserId(), desc, historyDO, null, entityIDMap, null);
		historyRow.set(entity.getHistoryFKCol(), info.getParentId());
		historyDO.addRow(historyRow);
		if (entity.getHistoryDiffTable() != null && diffValues != null) {
			fillHistoryDiffRow(entity, diffValues, entity.getHistoryDiffTable(), historyDO, null, historyRow);
		}
		DataAccessUtil.getInstance().add(historyDO);
	}
}
