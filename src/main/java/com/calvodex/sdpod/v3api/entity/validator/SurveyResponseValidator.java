/*
 * Adds a survey comment rule on top of the inherited validation. When the input names a survey,
 * its settings row is looked up in the survey list. A response is rejected if that survey both
 * requires and mandates comments at 100 percent while the supplied response_comment is blank.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SurveyResponseValidator extends DefaultEntityValidator {

    private static Logger logger = Logger.getLogger(SurveyResponseValidator.class.getName());

    public SurveyResponseValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);

        if (newBean.has("survey")) {
            JSONObject surveyJSON = newBean.getJSONObject("survey");
            Long surveyId = surveyJSON.getLong("survey_id");

            // The survey row is taken from the survey list data object by matching SURVEYID,
            // rather than through a separate query.
            DataObject surveyDO = SurveyUtil.getInstance().getSurveyListDO();

            Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL);

            Row sRow = surveyDO.getRow("Survey_Main", crit);

            boolean isCommentMandatory = (Boolean) sRow.get("IS_COMMENTS_MANDATORY");
            boolean isCommentRequired = (Boolean) sRow.get("IS_COMMENTS_REQUIRED");
            Integer commentPercentage = (Integer) sRow.getInt("COMMENT_PERCENTAGE");

            // All conditions must hold for a rejection. A missing or null response_comment passes,
            // and only a present string that trims to empty, such as "  ", is rejected.
            if (isCommentRequired && isCommentMandatory && commentPercentage == 100 && newBean.has("response_comment") && !newBean.isNull("response_comment") && newBean.getString("response_comment").trim().isEmpty()) {
                String errorMsg = SDPAPIUtil.getI18NString("sdp.common.emptymessage", new Object[]{SDPAPIUtil.getI18NString("common.comments")});
                throw new SDPAPIException(errorMsg, 4001);
            }
        }
    }
}
