/*
 * Serves the v2 API endpoint for broadcast messages, handling two operations on a shared
 * SDPAPIForm. performOperation turns the first entity input into a request wrapper and passes
 * control to invokeServerLogic. invokeServerLogic writes every result back into the form as an
 * operation status or output rather than returning it. The "add" path validates the input, stores
 * a BROADCAST_MESSAGES row, logs the event and pushes the message over the websocket notification
 * channel to the technicians logged in at that moment. The "GET" path first checks that a
 * notification for the broadcast reached the caller, then reads and formats the stored row and
 * marks that notification as read.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.broadcast;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPAPIBroadCastMessageExecutor extends SDPAPIV2ModuleExecutor {
    private static Logger logger = Logger.getLogger(SDPAPIBroadCastMessageExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    private static SDPAPIBroadCastMessageExecutor broadcastUtil = null;
    /**
     * Fixed set of accepted broadcast_to values, built once when the class loads.
     */
    private static ArrayList<String> supportedBroadCastTypes = initBroadCastTypes();

    public SDPAPIBroadCastMessageExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    public static ArrayList<String> initBroadCastTypes() {
        ArrayList<String> supportedBroadCastTypes = new ArrayList<>();
        supportedBroadCastTypes.add("all_technicians");
        supportedBroadCastTypes.add("logged_in_technicians");
        return supportedBroadCastTypes;
    }

    /**
     * Always returns null, so the outcome reaches the caller only through the statuses and output
     * that invokeServerLogic adds to apiForm.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), this.apiForm);

        this.invokeServerLogic(apiForm, sdRequest);

        return null;
    }

    public String[] getDefaultFields() {
        String[] defaultFields = new String[]{};

        return defaultFields;
    }

    /**
     * Only "add" requires message, and every other operation gets an empty list. broadcast_to is
     * not listed here, yet invokeServerLogic reads it with getString, so an add request must still
     * carry it.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        if ("add".equals(this.apiForm.getOperationName())) {
            mandatoryFields.add("message");
        }
        return mandatoryFields;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("message", "String");
        attributeToType.put("broadcast_to", "String");
        return attributeToType;
    }

    public boolean skipModuleIDCheck() throws Exception {
        return true;
    }

    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
        logger.log(Level.INFO, "Inside SDPAPIBroadCastMesgExecutor ");
        // paramsList holds the localized broadcast label used as the argument of the success
        // messages of both operations, so it is built before the operation is known.
        List paramsList = new LinkedList();
        Long userID = ServiceDeskUtil.getInstance().getLoginId();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        paramsList.add(bnd.getString("broadcast.msg.label"));

        // Operation names are compared exactly and case-sensitively ("add" versus "GET"). Any
        // other name falls through and adds no status at all.
        if ("add".equals(apiForm.getOperationName())) {
            String userType = HdServiceDeskUtil.getInstance().getUserType();
            // Only users whose type is exactly "Technician" may send. Every other user type gets
            // the authorization error status and nothing is stored.
            if ("Technician".equals(userType)) {
                JSONObject inputObj = apiForm.getEntityInputArray().getJSONObject(0);
                String intimate_to = inputObj.getString("broadcast_to");
                // Trimming means a message of only whitespace, such as "   ", counts as empty and
                // is rejected before broadcast_to is checked. The trimmed text is what gets
                // pushed, while addBroadCastMessage reads the value from inputObj again for
                // storage, without trimming.
                String message = inputObj.getString("message").trim();
                JSONObject obj;
                if (message.isEmpty()) {
                    this.apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "broadcast.msg.empty.error"));
                    return;
                }
                // For example "all_technicians" passes, while "All_Technicians" returns early with
                // the unsupported-type status and nothing is stored.
                if (!isValidbroadCastType(intimate_to)) {
                    this.apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "broadcast.type.not.supported.msg"));
                    return;
                }

                // The payload carries the sender's ID and user name.
                JSONObject created_by = new JSONObject();
                created_by.put("id", this.apiForm.getTechnicianID());
                created_by.put("name", ServiceDeskUtil.getInstance().getUserName(this.apiForm.getTechnicianID()));

                obj = new JSONObject();
                obj.put("message", message);
                obj.put("created_by", created_by);

                // the message is pushed to the technicians logged in at this moment
                ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();
                // The row is inserted before sending because the pushed payload must carry the new
                // BROADCAST_MESSAGES ID, which a receiver can pass back to the GET operation.
                DataObject b_obj = this.addBroadCastMessage(inputObj);
                obj.put("broadcast_id", b_obj.getFirstValue("BROADCAST_MESSAGES", "ID"));

                ServiceDeskUtil servDeskutil = ServiceDeskUtil.getInstance();
                servDeskutil.populateSystemLog("BroadcastMessage", "-", "Broadcast message sent successfully", "-", 2, 1);

                // The message wraps the JSON payload text with the sender's ID, the
                // GeneralNotifications category and the broad_cast_mesg type. The same category is
                // passed again to sendMessage with the recipient list gathered before the insert.
                Message mesg = new Message(obj.toString(), 0L, this.apiForm.getTechnicianID().toString(), "GeneralNotifications", "broad_cast_mesg", "");
                NotificationUtil.getInstance().sendMessage(intimate_tech_list, mesg, "GeneralNotifications", this.apiForm.getTechnicianID().toString());

                this.apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.added.success", paramsList));
            } else {
                this.apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }

        } else if ("GET".equals(apiForm.getOperationName())) {
            // The broadcast ID comes from the form's entity ID, and access is checked for the
            // calling technician before anything is read.
            Long broadcastMsgId = this.apiForm.getEntityID();
            Long techId = this.apiForm.getTechnicianID();
            if (this.isTechAuthorized(broadcastMsgId, techId)) {
                JSONObject broadcastMsg = this.getBroadCastMessage(broadcastMsgId);
                JSONObject output_json = new JSONObject();
                output_json.put("broadcast_message", broadcastMsg);
                this.apiForm.addOutput(output_json);
                this.apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
            } else {
                this.apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
        }

    }

    /**
     * Matching is exact, so case or spacing differences fail. A null argument also gives false,
     * since the list holds no null entry.
     */
    public Boolean isValidbroadCastType(String broadcast_to) {
        return this.supportedBroadCastTypes.contains(broadcast_to);
    }

    // A technician may read a broadcast only if a notification for it was delivered to him
    private Boolean isTechAuthorized(Long broadcastMsgId, Long techId) throws Exception {

        try {
            // Looks for a DynamicNotifications row of module BROADCAST whose MODULEID is the
            // broadcast ID, joined to a UserNotifications row for this technician.
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
            Join notifJoin = new Join("DynamicNotifications", "UserNotifications", new String[]{"DYNAMICNOTIFICATIONID"}, new String[]{"DYNAMICNOTIFICATIONID"}, Join.LEFT_JOIN);
            sqImpl.addJoin(notifJoin);
            sqImpl.addSelectColumn(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"));
            sqImpl.addSelectColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
            Criteria broadcastMsgIdCrit = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), broadcastMsgId, QueryConstants.EQUAL);
            Criteria moduleCrit = broadcastMsgIdCrit.and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "BROADCAST", QueryConstants.EQUAL));
            // Because the USERID condition sits on the joined table, rows without a matching
            // UserNotifications entry are filtered out, so the left join acts like an inner join
            // here.
            Criteria userIdCrit = moduleCrit.and(new Criteria(Column.getColumn("UserNotifications", "USERID"), techId, QueryConstants.EQUAL));

            sqImpl.setCriteria(userIdCrit);
            DataObject broadcastDO = DataAccessUtil.getInstance().get(sqImpl);
            // An empty result yields false, and the caller then reports an authorization error
            // instead of throwing.
            if (!broadcastDO.isEmpty()) {
                return Boolean.valueOf(true);
            }

            return Boolean.valueOf(false);
        } catch (Exception e) {
            e.printStackTrace();
            throw MessageUtil.getInstance().constructSDException("broadcast.msg.id.not.exists.alert");
        }
    }

    public DataObject addBroadCastMessage(JSONObject broadCastDetails) throws Exception {
        logger.log(Level.INFO, "Broadcast Message Details:" + broadCastDetails);

        DataObject broadcastDO = ResourcesUtil.getInstance().constructDataObject();
        Long createdby = this.apiForm.getTechnicianID();
        // CREATED_TIME is epoch milliseconds, the same unit getBroadCastMessage later returns as
        // the created_time value and formats for display.
        Long createdTime = System.currentTimeMillis();
        String broadcast_to = broadCastDetails.getString("broadcast_to");
        String message = broadCastDetails.getString("message");

        Row broadcastRow = new Row("BROADCAST_MESSAGES");
        broadcastRow.set("MESSAGE", message);
        broadcastRow.set("CREATED_BY", createdby);
        broadcastRow.set("CREATED_TIME", createdTime);
        // TYPE stores the validated broadcast_to value, such as "logged_in_technicians".
        broadcastRow.set("TYPE", broadcast_to);

        broadcastDO.addRow(broadcastRow);
        // The DataObject returned by add replaces the local one, since invokeServerLogic reads the
        // stored row's ID from it.
        broadcastDO = ResourcesUtil.getInstance().add(broadcastDO);

        return broadcastDO;
    }

    public JSONObject getBroadCastMessage(Long broadcastMsgId) throws Exception {
        JSONObject broadcast_msg = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BROADCAST_MESSAGES"));
            query.addSelectColumn(Column.getColumn("BROADCAST_MESSAGES", "*"));
            query.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
            // Links each broadcast to its notifications through MODULEID, and the criteria then
            // keep only BROADCAST-module notifications for the requested ID.
            Join notifJoin = new Join("BROADCAST_MESSAGES", "DynamicNotifications", new String[]{"id"}, new String[]{"MODULEID"}, Join.LEFT_JOIN);
            Criteria moduleCrit = new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "BROADCAST", QueryConstants.EQUAL);
            Criteria broadcastMsgIdCrit = moduleCrit.and(new Criteria(Column.getColumn("BROADCAST_MESSAGES", "ID"), broadcastMsgId, QueryConstants.EQUAL));

            query.addJoin(notifJoin);
            query.setCriteria(broadcastMsgIdCrit);
            DataObject broadcastDO = DataAccessUtil.getInstance().get(query);

            // Only the first row of each table is used. When one broadcast has several
            // notifications, the first DynamicNotifications row decides which notification is
            // marked read.
            Row broadcastRow = broadcastDO.getRow("BROADCAST_MESSAGES");
            String broadcast_message = (String) broadcastRow.get("MESSAGE");
            Long creator_id = (Long) broadcastRow.get("CREATED_BY");
            Long created_unix_time = (Long) broadcastRow.get("CREATED_TIME");
            ServiceDeskUtil servDeskutil = ServiceDeskUtil.getInstance();
            JSONObject created_by = new JSONObject();
            created_by.put("id", creator_id);
            created_by.put("name", servDeskutil.getUserName(creator_id));
            JSONObject created_time = new JSONObject();
            created_time.put("value", created_unix_time);
            // value keeps the raw milliseconds, while display_value is produced by getTimeAsString
            // for the requesting technician's ID.
            created_time.put("display_value", ServiceDeskUtil.getTimeAsString(this.apiForm.getTechnicianID(), created_unix_time, "-"));
            broadcast_msg.put("created_by", created_by);
            broadcast_msg.put("created_time", created_time);
            broadcast_msg.put("message", broadcast_message);

            // reading the broadcast marks its notification as read for the technician
            Row dynamicNotifRow = broadcastDO.getRow("DynamicNotifications");
            Long dynamicNotifId = (Long) dynamicNotifRow.get("DYNAMICNOTIFICATIONID");
            // The notification is marked for the calling technician, not the creator, so a GET
            // changes state as well as reading it.
            TechnicianSpaceUtil.getInstance().markNotificationAsRead(dynamicNotifId, this.apiForm.getTechnicianID());
            return broadcast_msg;
        } catch (Exception e) {
            e.printStackTrace();
            throw MessageUtil.getInstance().constructSDException("broadcast.msg.id.not.exists.alert");
        }
    }
}
