/*
 * Gives survey radio translation entities the admin handler behaviour, with no primary field
 * value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

public class SurveyRadioI18NHandler extends AdminEntityHandler {
    public SurveyRadioI18NHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String getPrimaryFieldValue(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        return null;
    }

}
