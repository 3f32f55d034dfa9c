package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the walk of a workflow (WorkflowProcessor) reads from its statements and connectors: the
 * connector by which it leaves a statement for the record as it now stands, and what the
 * statement it reaches does.
 */
public class WorkflowDataProvider {

    private static final Logger LOGGER = Logger.getLogger(WorkflowDataProvider.class.getName());
    private static WorkflowDataProvider instance = null;

    public static synchronized WorkflowDataProvider getInstance() {
        if (instance == null) {
            instance = new WorkflowDataProvider();
        }
        return instance;
    }

    /**
     * The connector leaving the statement that the record picks: from an approval, the port of
     * its level's outcome (none while the level is undecided); from a statement on a field, the
     * port of the record's value of it; from a stage, the port of the record's status (its id or
     * internal name); from any other statement its one connector. Null where the walk waits or
     * ends.
     */
    public ConnectorBean getNextConnector(StatementBean statement, EntityBeanObject moduleBean, Long approvalId) throws Exception {
        if (statement == null) {
            return null;
        }
        List<ConnectorBean> outgoing = getOutgoingConnectors(statement, moduleBean);
        if (outgoing.isEmpty()) {
            return null;
        }
        String type = statement.getType() == null ? "" : statement.getType().optString("name");
        if ("Approval".equals(type)) {
            Long levelStatus = getApprovalLevelStatus(approvalId);
            if (levelStatus == null) {
                return null;
            }
            if (levelStatus.equals(MultiLevelApprovalUtil.approved)) {
                return findByPort(outgoing, "approve");
            }
            if (levelStatus.equals(MultiLevelApprovalUtil.denied)) {
                ConnectorBean rejected = findByPort(outgoing, "reject");
                return rejected != null ? rejected : findByPort(outgoing, "den");
            }
            return null;
        }
        if (statement.has("field")) {
            Object value = moduleBean.opt(statement.getString("field"));
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).opt("id");
            }
            return value == null ? null : findByPortValue(outgoing, String.valueOf(value));
        }
        if ("Stage".equals(type)) {
            JSONObject status = moduleBean.optJSONObject("status");
            if (status == null) {
                return null;
            }
            ConnectorBean byId = findByPortValue(outgoing, status.optString("id"));
            return byId != null ? byId : findByPortValue(outgoing, status.optString("internal_name"));
        }
        return outgoing.get(0);
    }

    /**
     * What the statement does for the record: an approval sends one ({"operation":
     * "ADD_APPROVAL"}); a notification sends its template ({"operation": "NOTIFY", "id"}); a stage
     * puts the record in its stage and the status the connector enters it by, else the statement's
     * own ({"operation": "PUT", "bean"}); a statement setting a field puts its value. Null for a
     * statement that does nothing itself (a decision).
     */
    public HashMap getStatementToExecute(StatementBean statement, ConnectorBean connector, EntityBeanObject moduleBean) throws Exception {
        String type = statement.getType() == null ? "" : statement.getType().optString("name");
        HashMap toExecute = new HashMap();
        if ("Approval".equals(type)) {
            toExecute.put("operation", "ADD_APPROVAL");
            return toExecute;
        }
        JSONObject template = statement.optJSONObject("notification_template");
        if (template != null && template.has("id")) {
            toExecute.put("operation", "NOTIFY");
            toExecute.put("id", Long.valueOf(template.get("id").toString()));
            return toExecute;
        }
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(moduleBean.getEntityOrRelationName()));
        if ("Stage".equals(type)) {
            String status = WorkflowUtil.getTargetPort(connector);
            if (status == null || !status.matches("\\d+")) {
                JSONObject ownStatus = statement.optJSONObject("status");
                status = ownStatus != null ? ownStatus.optString("id", null) : statement.optString("status_id", null);
            }
            if (status == null) {
                LOGGER.log(Level.INFO, "Stage statement {0} names no status", statement.getId());
                return null;
            }
            bean.put("stage", new JSONObject().put("id", statement.optLong("stage_id")));
            bean.put("status", new JSONObject().put("id", Long.valueOf(status)));
        } else if (statement.has("field") && statement.has("value")) {
            bean.put(statement.getString("field"), statement.get("value"));
        } else {
            return null;
        }
        toExecute.put("operation", "PUT");
        toExecute.put("bean", bean);
        return toExecute;
    }

    private List<ConnectorBean> getOutgoingConnectors(StatementBean statement, EntityBeanObject moduleBean) throws Exception {
        WorkflowBean workflow = statement.getWorkflow();
        if (workflow == null || !workflow.has("connectors")) {
            workflow = WorkflowUtil.getWorkflow(moduleBean.getJSONObject("workflow").getLong("id"));
        }
        List<ConnectorBean> outgoing = new ArrayList<ConnectorBean>();
        JSONArray connectors = workflow == null ? null : workflow.optJSONArray("connectors");
        for (int i = 0; connectors != null && i < connectors.length(); i++) {
            JSONObject connector = connectors.getJSONObject(i);
            JSONObject source = connector.optJSONObject("source");
            if (source != null && String.valueOf(statement.getId()).equals(source.optString("id"))) {
                ConnectorBean bean = connector instanceof ConnectorBean ? (ConnectorBean) connector : new ConnectorBean();
                if (bean != connector) {
                    for (String key : connector.keySet()) {
                        bean.put(key, connector.get(key));
                    }
                }
                outgoing.add(bean);
            }
        }
        return outgoing;
    }

    private ConnectorBean findByPort(List<ConnectorBean> connectors, String portPart) {
        for (ConnectorBean connector : connectors) {
            String port = WorkflowUtil.getSourcePort(connector);
            if (port != null && port.toLowerCase().contains(portPart)) {
                return connector;
            }
        }
        return null;
    }

    private ConnectorBean findByPortValue(List<ConnectorBean> connectors, String value) {
        for (ConnectorBean connector : connectors) {
            String port = WorkflowUtil.getSourcePort(connector);
            if (value != null && (value.equals(port) || ("output_" + value).equals(port))) {
                return connector;
            }
        }
        return null;
    }

    /** The status of the approval level (ApprovalLevel.status_id); null without one. */
    private Long getApprovalLevelStatus(Long approvalLevelId) throws Exception {
        if (approvalLevelId == null) {
            return null;
        }
        DataObject levelDO = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), approvalLevelId, QueryConstants.EQUAL));
        return levelDO.isEmpty() ? null : (Long) levelDO.getFirstValue("ApprovalLevel", "status_id");
    }
}
