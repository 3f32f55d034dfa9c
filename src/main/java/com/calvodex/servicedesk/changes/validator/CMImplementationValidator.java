package com.calvodex.servicedesk.changes.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implementation-stage validator, obtained through getInstance. The stage's own data are the
 * projects that implement the change (ChangeToProjects).
 */
public class CMImplementationValidator extends CMBaseValidator {

    private static CMImplementationValidator validator = null;
    private static final Logger LOGGER = Logger.getLogger(CMImplementationValidator.class.getName());

    private CMImplementationValidator() {

    }

    public static CMImplementationValidator getInstance() {
        if (validator == null) {
            validator = new CMImplementationValidator();
        }
        return validator;
    }

    @Override
    public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return true;
    }

    /**
     * A project association being added must name a project, and one not yet associated with the
     * parent change.
     */
    public boolean validateProjectAssociation(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        JSONObject association = input.optJSONObject(apiRequest.entity.getName()) != null ? input.optJSONObject(apiRequest.entity.getName()) : input;
        JSONObject project = association.optJSONObject("project");
        if (project == null || !project.has("id")) {
            return false;
        }
        Long changeId = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest).getLong("id");
        Criteria criteria = new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), project.getLong("id"), QueryConstants.EQUAL));
        boolean associated = !DataAccessUtil.getInstance().get("ChangeToProjects", criteria).isEmpty();
        if (associated) {
            LOGGER.log(Level.INFO, "Project {0} is already associated with change {1}", new Object[]{project.get("id"), changeId});
        }
        return !associated;
    }
}
