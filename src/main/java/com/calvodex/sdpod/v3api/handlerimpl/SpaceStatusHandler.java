/*
 * Cached handler for space statuses that lists id, name and color as allowed-value fields and
 * returns null for internal_name history diffs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SpaceStatusHandler extends CachedEntityHandler {


    public SpaceStatusHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    protected String[] getFieldsForAllowedValues()
	{
		return new String[] {"id","name","color"};
	}
    
    @Override
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		// internal_name short-circuits with null; every other field is transformed by the parent.
		if(fieldOrColumnName.equals("internal_name")) {
			return null;
		}
		return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}
}
