/*
 * Adds request-timer rules on top of TimerValidator once its field validation passes. Simple
 * timers must be tied to templates, and the for_all_templates flag and templates list are
 * normalised so that only one of them applies. When templates are given on add or changed on
 * update, validateTimerTemplateAssociations counts the timers already linked to each selected
 * template, plus the timers marked for all templates, and rejects the request if a configured
 * limit would be exceeded.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTimerValidator extends TimerValidator {
    public RequestTimerValidator(Entity entity) {
        super(entity);
    }

    /**
     * Returns the parent's result; the extra checks run only when the parent allows the input, and
     * they can throw SDPAPIException or change the bean's associated_templates section.
     */
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject bean) throws Exception {
        boolean allowInput = super.doFieldValidation(diff, apiRequest, bean);
        if (allowInput) {
            TimerBean timerBean = (TimerBean)bean;
            if (timerBean.isSimpleTimer()) {
                // Since && binds tighter than ||, this throws error 4012 when an add has no
                // user-given associated_templates, or when for_all_templates is not true and
                // templates is missing or empty.
                if (apiRequest.operation == EntityOperation.ADD && !timerBean.isUserGivenField("associated_templates") || (timerBean.getSectionValue("associated_templates", "for_all_templates") == null || Boolean.FALSE.equals(timerBean.getSectionValue("associated_templates", "for_all_templates"))) && (timerBean.getSectionValue("associated_templates", "templates") == null || ((JSONArray)timerBean.getSectionValue("associated_templates", "templates")).length() == 0)) {
                    throw new SDPAPIException(4012, "associated_templates");
                }
            }
            // Association checks run on add only when associated_templates was given, and on
            // update only when the diff touches templates or for_all_templates.
            if (apiRequest.operation == EntityOperation.ADD && timerBean.isUserGivenField("associated_templates") || apiRequest.operation == EntityOperation.UPDATE && (diff.containsKey("templates") || diff.containsKey("for_all_templates"))) {
                // When for_all_templates is true the explicit template list is cleared; otherwise
                // the flag is forced to false, so the bean never holds both.
                if (timerBean.isUserGivenField("for_all_templates") && timerBean.getJSONObject("associated_templates").optBoolean("for_all_templates")) {
                    timerBean.setSectionValue("associated_templates", "templates", new JSONArray());
                } else {
                    timerBean.setSectionValue("associated_templates", "for_all_templates", false);
                }
                this.validateTimerTemplateAssociations(timerBean, diff, apiRequest);
            }
        }
        return allowInput;
    }

    /**
     * Throws timer.max.template.associations when adding this timer would push any selected
     * template, or the timers applying to all templates, past the limit.
     */
    private void validateTimerTemplateAssociations(TimerBean bean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        if (bean.has("associated_templates")) {
            Criteria allTempCriteria = new Criteria(Column.getColumn("RequestTimerAction", "FOR_ALL_TEMPLATES"), Boolean.valueOf(true), QueryConstants.EQUAL);
            // Counts existing timer actions matching FOR_ALL_TEMPLATES = true; these apply to
            // every template, so they are added to each template's own count below.
            int allTempCount = RequestWorkFlowRuleUtil.getInstance().getTimerActionCount(bean, apiRequest, allTempCriteria);
            // The limit comes from the Timer global config and must parse as an integer.
            Integer maxTimersAllowed = Integer.parseInt(ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Timer", "TimerTemplateAssociationLimit").toString());
            // Only when the global value is exactly 10 can a non-null
            // timer_template_association_limit in the request simple-timer workflow config replace
            // it.
            if (maxTimersAllowed.equals(10)) {
                Optional<WorkFlowConfig> timerConfig = WorkFlowConfig.getWorkflowConf("request", WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS);
                if (timerConfig.isPresent() && !timerConfig.get().getAPIValidationJSON().isNull("timer_template_association_limit")) {
                    maxTimersAllowed = Integer.parseInt(timerConfig.get().getAPIValidationJSON().opt("timer_template_association_limit").toString());
                }
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTimerTemplateMap"));
            // The count column is aliased as ID so each grouped row can read its count with
            // getInt("ID"), next to its TEMPLATEID.
            Column col1 = Column.getColumn("RequestTimerTemplateMap", "ID").count();
            col1.setColumnName("ID");
            col1.setTableAlias("RequestTimerTemplateMap");
            query.addSelectColumn(col1);
            query.addSelectColumn(Column.getColumn("RequestTimerTemplateMap", "TEMPLATEID"));
            query.addGroupByColumn(Column.getColumn("RequestTimerTemplateMap", "TEMPLATEID"));
            Criteria templateAssociationCrit = null;
            JSONArray selectedTemplates = bean.getJSONObject("associated_templates").optJSONArray("templates");
            // The query is restricted to the ids of the selected templates; entries without an id
            // are skipped, and if none remain no template filter is applied.
            if (selectedTemplates != null && selectedTemplates.length() > 0) {
                ArrayList<Long> templateIds = new ArrayList<>();
                for (int i = 0; i < selectedTemplates.length(); ++i) {
                    JSONObject tempObj = selectedTemplates.getJSONObject(i);
                    if (tempObj == null || !tempObj.has("id") || tempObj.get("id") == null) continue;
                    templateIds.add(tempObj.getLong("id"));
                }
                if (templateIds.size() > 0) {
                    templateAssociationCrit = new Criteria(Column.getColumn("RequestTimerTemplateMap", "TEMPLATEID"), templateIds.toArray(new Long[0]), QueryConstants.IN);
                }
            }
            // On update the timer's own mappings are left out, so saving an existing timer does
            // not count it twice.
            if (apiRequest.operation == EntityOperation.UPDATE) {
                Criteria timerCrit = new Criteria(Column.getColumn("RequestTimerTemplateMap", "TIMERID"), bean.getId(), QueryConstants.NOT_EQUAL);
                templateAssociationCrit = templateAssociationCrit == null ? timerCrit : templateAssociationCrit.and(timerCrit);
            }
            // A null criteria, as on an add with no template ids, groups the mappings of all
            // templates.
            query.setCriteria(templateAssociationCrit);
            DataObject dob = DataAccessUtil.getInstance().get(query);
            if (dob.containsTable("RequestTimerTemplateMap")) {
                HashMap<Long, Integer> templateTimerCountMap = new HashMap<Long, Integer>();
                Iterator itr = dob.getRows("RequestTimerTemplateMap");
                while (itr.hasNext()) {
                    int count = 0;
                    Row row = (Row)itr.next();
                    // Example: with allTempCount 3 and a limit of 10, a template with 6 mapped
                    // timers gives 3 + 6 + 1 = 10 and passes; with 7 it gives 11 and is recorded.
                    count = allTempCount + row.getInt("ID");
                    if (count + 1 <= maxTimersAllowed) continue;
                    Long templateId = row.getLong("TEMPLATEID");
                    templateTimerCountMap.put(templateId, count);
                }
                // The map is used only to see whether any template went over the limit; the error
                // names the limit and the associated_templates.templates field.
                if (!templateTimerCountMap.isEmpty()) {
                    throw new SDPAPIException("timer.max.template.associations", maxTimersAllowed, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "associated_templates.templates");
                }
            }
            // This check runs even when no mapping rows exist, e.g. 10 timers for all templates
            // and a limit of 10 reject one more timer.
            if (allTempCount + 1 > maxTimersAllowed) {
                throw new SDPAPIException("timer.max.template.associations", maxTimersAllowed, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(), "associated_templates.templates");
            }
        }
    }
}
