/*
 * Adjusts admin entity handling for records tied to rules, and for audit history that is filtered
 * by module. Partial-data queries for ffr_criteria and ffr_action gain a sort on the rule mapping
 * id. History queries are limited to the module named in the request input. History operations on
 * pagescript modules require the SDAdmin role. Changes to the name field are dropped from history
 * diffs, and deletes are always recorded in history.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FFRHandler extends AdminEntityHandler {



    public FFRHandler(Entity entity) {
        super(entity);
    }

    private static Logger logger = Logger.getLogger(FFRHandler.class.getName());
    @Override
    protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
        SelectQuery query =super.getSelectQueryForPartialData(referringEntity, referringField, partialFieldsRequired);
        List<SortColumn> sortColumns = null;
        // Only the criteria and action entities get the extra sort column; for other entities
        // sortColumns stays null and the query is returned as the parent built it.
        if("ffr_criteria".equals(entity.getName())){
            sortColumns = query.getSortColumns();
            if(sortColumns == null){
                sortColumns = new ArrayList<>();
            }
            sortColumns.add(new SortColumn(Column.getColumn("RuleCriteriaMap", "RULECRITERIAID"), true));
        }
        if("ffr_action".equals(entity.getName())){
            sortColumns = query.getSortColumns();
            if(sortColumns == null){
                sortColumns = new ArrayList<>();
            }
            sortColumns.add(new SortColumn(Column.getColumn("RuleActionsMap", "RULEACTIONID"), true));
        }
        // Sort columns are added only when one of the two entity names above matched.
        if(sortColumns != null){
            query.addSortColumns(sortColumns);
        }
        return query;
    }

    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo)
            throws Exception {
        Criteria crit = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        return crit;
    }

    /**
     * Returning true makes deletes of these records appear in history.
     */
    protected boolean isHistoryToBeCapturedForDelete() {
        return true;
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
        JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
        // The request input must contain a module string; getString throws if it is missing, so
        // history calls fail without it.
        Criteria categoryCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), QueryConstants.EQUAL);
        return SDPAPIUtil.mergeCriteria(crit, categoryCrit);
    }


    @Override
    public boolean isAuthorized(final AuthInfo info, final JSONArray definedRoles, final EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (!isAuthorized) {
            return isAuthorized;
        }

        final String operationName = apiRequest.convenienceOperationName;
        // Only the three history operations get the module check; other operations authorized by
        // the parent pass unchanged.
        if (operationName != null && (operationName.equals("history")||operationName.equals("get_performed_by_for_history")||operationName.equals("get_records_for_history"))) {
            final String module = apiRequest.inputData.getInputJSON().getString("module");
            // Any module name that contains "pagescript" needs SDAdmin. Example: a non-admin
            // asking for history on a pagescript module is refused even though the parent check
            // passed.
            if(module.contains("pagescript") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
               return false;
            }
        }
        return true;
    }


    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue ,boolean isEncrypted) throws Exception{
        // Returning null for the name field keeps name changes out of the transformed history
        // diff; all other fields go through the parent logic.
        if(fieldOrColumnName.equals("name")){
            return null;
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

}
