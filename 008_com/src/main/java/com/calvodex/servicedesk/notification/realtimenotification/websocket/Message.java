/*
 * Holds one real-time notification's text and routing data, and turns it into the JSON sent to a
 * recipient. The constructor stamps the creation time and turns a positive relative expiry into an
 * absolute time. getMessageJSON then builds a separate object for each recipient, because the
 * readable time string is formatted for that user. Chat fields such as the chat info id are set
 * through setters before serializing.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class Message {
    private String message;
    private long createTime;
    /**
     * Epoch milliseconds once the constructor has converted a positive offset; zero or negative
     * values stay as passed, and setExpiry stores its argument without converting it.
     */
    private long expiryTime;
    private String from;
    private String module;
    private String type;
    private String toUserId;
    private String modSpId;
    private String sessionId;
    private long chat_infoId;
    private String chat_type;
    private ArrayList techList;

    /**
     * exp is an offset in milliseconds from now, e.g. exp 5000 created at time 1000 gives
     * expiryTime 6000.
     */
    public Message(String msg, long exp, String from, String mod, String type, String modMsgId) {
        this.message = msg;
        this.from = from;
        this.module = mod;
        this.type = type;
        this.createTime = new Long(System.currentTimeMillis());

        // Only positive offsets are shifted, so 0 or a negative value is stored unchanged.
        if (exp > 0) {
            exp = exp + this.createTime;
        }

        this.expiryTime = exp;
        this.modSpId = modMsgId;
    }

    /**
     * userId must parse as a long for the time string; any exception is caught and the partly
     * filled object is still returned, e.g. without time_str.
     */
    public JSONObject getMessageJSON(String userId) {
        JSONObject msg = new JSONObject();

        try {
            msg.put("id", modSpId).put("module", module).put("type", type).put("message", message).put("time", createTime).put("from", from); //No I18N

            // Chat requests and transfers carry the server's current time next to the expiry, so a
            // receiver can measure time left against the server clock.
            if ("new_chat_request".equals(type) || "new_transfer_chat".equals(type)) { //No I18N
                msg.put("server_current_time", new Long(System.currentTimeMillis()));
                msg.put("expiry_time", expiryTime); //NO I18N
            }

            if ("new_chat_message".equals(type)) { //No I18N
                msg.put("chat_infoid", chat_infoId); //NO I18N
            }

            // Chat messages use getFormattedTimeValue; every other module uses getTimeAsString
            // with "N/A" as its fallback text.
            if ("chat".equals(module)) { //No I18N
                msg.put("time_str", ServiceDeskUtil.getInstance().getFormattedTimeValue(new Long(userId), createTime)); //NO I18N
            } else {
                msg.put("time_str", ServiceDeskUtil.getInstance().getTimeAsString(new Long(userId), createTime, "N/A")); //NO I18N
            }

        } catch (Exception e) {
        }

        return msg;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setExpiry(long exp) {
        this.expiryTime = exp;
    }

    public long getExpiry() {
        return expiryTime;
    }

    public void setFrom(String userId) {
        this.from = userId;
    }

    public String getFrom() {
        return from;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getModule() {
        return module;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setId(String id) {
        this.modSpId = id;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String userId) {
        this.toUserId = userId;
    }

    public String getId() {
        return modSpId;
    }

    public void setCreationTime(long t) {
        this.createTime = t;
    }

    public long getCreationTime() {
        return createTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String session_id) {
        this.sessionId = session_id;
    }

    public void setTechList(ArrayList list) {
        this.techList = list;
    }

    public ArrayList getTechList() {
        return this.techList;
    }

    public void setChatInfoId(long id) {
        this.chat_infoId = id;
    }

    public long getChatInfoId() {
        return chat_infoId;
    }

    public void setChatType(String type) {
        this.chat_type = type;
    }

    public String getChatType() {
        return chat_type;
    }
}
