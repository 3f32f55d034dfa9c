/*
 * Builds the list query for milestone templates, optionally narrowed to one project template by
 * the request's project_template parameter and ordered by template id. fetchAndCacheSelectQuery
 * also rebuilds the column alias map that the sort and criteria overrides later hand to
 * SearchSortController, so those two depend on it having run first. Users who are neither SDAdmin
 * nor permitted AddProject get an extra id criterion and an error status on the request's API
 * form.
 */
package com.calvodex.servicedesk.project_template.list;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project_template.util.MilestoneTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.logging.Logger;

public class MilestoneTemplateListController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(MilestoneTemplateListController.class.getName());
    /**
     * Maps a column key to a table, column and name triple; replaced on each
     * fetchAndCacheSelectQuery call and null until the first one.
     */
    private HashMap alisesMap = null;
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null); //Reset the compiled column objects of the view
        initAliasMap();
        // getParameter yields null when the parameter is absent, and then no project template
        // filter is set.
        Object projectTemplateId= viewCtx.getRequest().getParameter("project_template");
        SelectQuery sql = MilestoneTemplateUtil.getInstance().getMilestoneTemplateDetailsSelectQuery();
        sql.addSortColumn(new SortColumn(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID"), true));
        if (projectTemplateId != null) {
            sql.setCriteria(new Criteria(Column.getColumn("MilestoneTemplate", "PROJECTTEMPLATEID"), projectTemplateId, QueryConstants.EQUAL));
        }
        // The permission criterion below is added to the query returned here, not to the one built
        // above.
        sql = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sql);
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject",null,null,null)){
            Criteria criter = new Criteria(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID"), new Long(-1l), QueryConstants.EQUAL);
            // getCriteria is null when no project_template filter was set; otherwise and() keeps
            // that filter and adds the id -1 match rather than replacing it.
            sql.setCriteria(sql.getCriteria() != null ? sql.getCriteria().and(criter) : criter);
            // The failure is reported through the apiForm request attribute, while the query is
            // still returned to the caller.
            SDPAPIForm apiForm = (SDPAPIForm) viewCtx.getRequest().getAttribute("apiForm");
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.common.operation.autherror"));
        }
        return sql;
    }
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
    private void initAliasMap() throws Exception {
        alisesMap = new HashMap();
        alisesMap.put("CREATEDBY", new String[]{"MilestoneTemplate", "CREATEDBY", "UserName"});
        alisesMap.put("STATUSID", new String[]{"MilestoneTemplate", "STATUSID", "ProjectStatusName"});
        alisesMap.put("PRIORITYID", new String[]{"MilestoneTemplate", "PRIORITYID", "PriorityName"});
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        super.setCriteria(query, viewCtx);
        SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
    }

}
