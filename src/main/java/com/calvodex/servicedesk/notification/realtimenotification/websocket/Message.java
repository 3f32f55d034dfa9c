/*
 * Holds one notification with its text, sender, module, type, id and timing, plus optional chat
 * details. getMessageJSON(userId) turns it into the JSON sent to a given user. The JSON adds extra
 * fields only for certain types, and it formats the time for that user's settings. Recipient,
 * session and technician list are not set by the constructor and start as null until their setters
 * run.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Message implements Serializable
{
    private String     message;
    private long       createTime;
    /**
     * Absolute time in milliseconds when it comes from the constructor with a positive duration;
     * otherwise it holds the value passed in, unchanged.
     */
    private long       expiryTime;
    private String     from;
    private String     toUserId;
    private String     module;
    private String     type;
    private String     modSpId;
    private String     sessionId;
    private ArrayList  techList;
    private long       chat_infoId;
    private String     chat_type;

    /**
     * A positive exp is a duration added to the creation time. For example, exp 60000 with a
     * creation time of 1000000 gives an expiry of 1060000. Zero or a negative exp is stored
     * unchanged.
     */
    public Message(String msg, long exp, String from, String mod, String type, String modMsgId)
    {
        this.message = msg;
        this.from = from;
        this.module = mod;
        this.type = type;
        this.createTime = new Long(System.currentTimeMillis());
        if(exp>0){
            exp += this.createTime;
        }
        this.expiryTime = exp;
        this.modSpId = modMsgId;
    }

    /**
     * userId must parse as a long, because it selects the time format. Any exception is swallowed,
     * and the JSON built up to that point is returned.
     */
    public JSONObject getMessageJSON(String userId)
    {
        JSONObject msg = new JSONObject();
        try
        {
            msg = msg.put("id", modSpId).put("module", module).put("type", type).put("message", message).put(
                    "time", createTime).put("from", from);
            // Chat requests and chat transfers carry the current server time and the expiry, so
            // the receiver can compare the two.
            if("new_chat_request".equals(type) || "new_transfer_chat".equals(type))
            {
                msg.put("server_current_time", new Long(System.currentTimeMillis()));
                msg.put("expiry_time", expiryTime);
            }
            if("new_chat_message".equals(type))
            {
                msg.put("chat_infoid", chat_infoId);
                msg.put("chat_type", chat_type);
            }
            // Chat messages get their time_str from getFormattedTimeValue, and all other modules
            // use getTimeAsString with "N/A" as the fallback.
            if("chat".equals(module))
            {
                msg.put("time_str",ServiceDeskUtil.getInstance().getFormattedTimeValue(new Long(userId),Long.valueOf(createTime)));
            }
            else
            {
                msg.put("time_str",ServiceDeskUtil.getInstance().getTimeAsString(new Long(userId), Long.valueOf(createTime), "N/A"));
            }
        }
        catch (Exception e){
        }
        return msg;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Unlike the constructor, this stores exp as given, without adding the creation time.
     */
    public void setExpiry(long exp)
    {
        this.expiryTime = exp;
    }

    public long getExpiry()
    {
        return expiryTime;
    }

    public void setFrom(String userId)
    {
        this.from = userId;
    }

    public String getFrom()
    {
        return from;
    }

    public void setModule(String mod)
    {
        this.module = mod;
    }

    public String getModule()
    {
        return module;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public void setId(String id)
    {
        this.modSpId = id;
    }

    public String getToUserId()
    {
        return toUserId;
    }

    public void setToUserId(String userId)
    {
        this.toUserId = userId;
    }

    public String getId()
    {
        return modSpId;
    }

    public void setCreationTime(long t)
    {
        this.createTime = t;
    }

    public long getCreationTime()
    {
        return createTime;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String session_id)
    {
        this.sessionId = session_id;
    }

    public void setTechList(ArrayList list)
    {
        this.techList = list;
    }

    public ArrayList getTechList()
    {
        return techList;
    }

    /**
     * Sent only for the "new_chat_message" type, and it stays 0 until set.
     */
    public void setChatInfoId(long id)
    {
        this.chat_infoId = id;
    }

    public long getChatInfoId()
    {
        return chat_infoId;
    }

    public void setChatType(String type)
    {
        this.chat_type = type;
    }

    public String getChatType()
    {
        return chat_type;
    }
}
