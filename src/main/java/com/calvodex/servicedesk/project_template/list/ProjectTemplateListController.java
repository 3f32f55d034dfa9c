/*
 * Builds the list query for project templates, ordered by template id, and supplies the alias map
 * used for searching and sorting. fetchAndCacheSelectQuery resets the view's compiled column
 * objects, rebuilds the alias map, and passes the utility's base query through
 * RelationalAPI.getModifiedQuery. When the caller is neither SDAdmin nor permitted AddProject, the
 * query gets an extra id criterion and the request's API form gets an authorization error status.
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
import com.calvodex.servicedesk.project_template.util.ProjectTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.logging.Logger;

public class ProjectTemplateListController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(ProjectTemplateListController.class.getName());
    /**
     * Filled by initAliasMap during fetchAndCacheSelectQuery; setSortColumn and setCriteria read
     * it, so it is null if they run before that call.
     */
    private HashMap alisesMap = null;
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null); //Reset the compiled column objects of the view
        initAliasMap();
        SelectQuery sql = ProjectTemplateUtil.getInstance().getProjectTemplateDetailsSelectQuery();
        sql.addSortColumn(new SortColumn(Column.getColumn("ProjectTemplate", "PROJECTTEMPLATEID"), true));
        sql = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sql);
        // Either the SDAdmin role or the AddProject permission is enough to skip the restriction
        // below.
        if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject",null,null,null)){
            Criteria criter = new Criteria(Column.getColumn("ProjectTemplate", "PROJECTTEMPLATEID"), new Long(-1l), QueryConstants.EQUAL);
            // Any criteria already on the query are kept by and(), with the id -1 match added to
            // them rather than replacing them.
            sql.setCriteria(sql.getCriteria() != null ? sql.getCriteria().and(criter) : criter);
            SDPAPIForm apiForm = (SDPAPIForm) viewCtx.getRequest().getAttribute("apiForm");
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","sdp.common.operation.autherror"));
        }
        return sql;
    }
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
    private void initAliasMap() throws Exception {
        // Five entries, two more than the milestone list (project type and site), each keyed by
        // column name to a table, column and name triple.
        alisesMap = new HashMap();
        alisesMap.put("CREATEDBY", new String[]{"ProjectTemplate", "CREATEDBY", "UserName"});
        alisesMap.put("STATUSID", new String[]{"ProjectTemplate", "STATUSID", "ProjectStatusName"});
        alisesMap.put("PRIORITYID", new String[]{"ProjectTemplate", "PRIORITYID", "PriorityName"});
        alisesMap.put("PROJECTTYPEID", new String[]{"ProjectTemplate", "PROJECTTYPEID", "ProjectType"});
        alisesMap.put("SITEID", new String[]{"ProjectTemplate", "SITEID", "SiteName"});
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        super.setSortColumn(query, viewCtx);
        SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        // The base class criteria are set before SearchSortController adds its own using the alias
        // map.
        super.setCriteria(query, viewCtx);
        SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
    }

}
