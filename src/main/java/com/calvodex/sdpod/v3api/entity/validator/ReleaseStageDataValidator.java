/*
 * Validates release stage data. Before saving, it passes the scheduled and actual end and start
 * time fields of the new bean to ReleaseUtil's date comparison, each pair with its own error key.
 * During validation, it rejects any operation whose stage internal name is in the excluded-stages
 * set, logging the set and throwing code 4001 on the stage field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReleaseStageDataValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(ReleaseStageDataValidator.class.getName());
    public ReleaseStageDataValidator(Entity e) {
        super(e);
    }


    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
        // Each call names the later-time field first, the earlier-time field second, then the
        // error key to raise.
        ReleaseUtil.getInstance().validateGreaterEqualDate("scheduled_end_time","scheduled_start_time","api.validation.scheduledstart.scheduledend",newBean);
        ReleaseUtil.getInstance().validateGreaterEqualDate("actual_end_time","actual_start_time","api.validation.actualstart.actualend",newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // The parent's boolean result is ignored; this method returns true unless an exception is
        // thrown.
        super.validate(diff, currentBean, apiRequest);
        // currentBean must carry a stage object, because its internal_name is read directly to
        // test for exclusion.
        String stageName =currentBean.optJSONObject("stage").optString("internal_name");
        if(ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES.contains(stageName)) {
            LOGGER.log(Level.SEVERE,"Stage data entity operation cannot be performed in {0} stages",ReleaseConstants.EXCLUDE_STAGE_DATA_FOR_STAGES);
            throw new SDPAPIException(4001, "stage");
        }
        return true;
    }
}
