/*
 * Serves the /getNotifications WebSocket endpoint and keeps a static registry of open connections,
 * keyed by user id, then login session id, then one endpoint instance per browser tab. onOpen
 * expects a User under its class name in the endpoint config's user properties, and registers the
 * connection there. A user's first connection broadcasts a login notice, and onClose removes the
 * connection and prunes empty levels. When a user's last session goes, onClose broadcasts a logout
 * notice. The static send methods check that the module is enabled and resolve each recipient
 * through NotificationUtil. They serialize the Message once per recipient and write it to every
 * open tab of that user. Registry changes in onOpen and onClose lock the map, and each instance
 * serializes its own writes.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.NotificationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;

@ServerEndpoint(value = "/getNotifications", configurator = WebSocketConfigurator.class)
public class NotificationServlet {

    /**
     * Example: one user logged in twice with three tabs in one login gives one outer entry, two
     * inner entries, and vectors of sizes 3 and 1.
     */
    private static Hashtable<String, Hashtable<String, Vector<NotificationServlet>>> user_websockets = new Hashtable(); //user_id-->user_session_id-->multiple tabs
    private static Logger logger = Logger.getLogger(NotificationServlet.class.getName());
    /**
     * Per-connection identity set in onOpen; onClose uses userId and sessionId to find this
     * instance's entry again.
     */
    private String userId = null;
    private Session session = null;
    private String sessionId = null;
    private User user = null;

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) throws Exception {
        user = (User) config.getUserProperties().get(User.class.getName());
        userId = user.getId();
        sessionId = user.getSessionId();
        this.session = session;
       
        // The configured timeout is in minutes and is converted to milliseconds below, e.g. 30
        // becomes 1,800,000.
        int websocket_timeOut = NotificationConfig.getInstance().getWebsocketIdleTimeout();

        // The lock keeps simultaneous opens and closes for the same user from replacing each
        // other's inner maps or vectors.
        synchronized (user_websockets) {
        Hashtable<String, Vector<NotificationServlet>> userHash = user_websockets.get(userId);

        // Only a user's very first connection triggers the login broadcast; further tabs or new
        // login sessions for a known user do not.
        if (userHash == null) { //no tabs for the user,so put user info
            userHash = new Hashtable<String, Vector<NotificationServlet>>();
            Vector<NotificationServlet> user_session_vector = new Vector<NotificationServlet>();
            user_session_vector.add(this);
            userHash.put(sessionId, user_session_vector);
            user_websockets.put(userId, userHash);
            session.setMaxIdleTimeout(websocket_timeOut * 60 * 1000);
            sendUserLogINMessage(userId);
        } else { //tabs already opened for the user
            Vector<NotificationServlet> user_session_vector = userHash.get(sessionId);

            if (user_session_vector == null) { //session id is not available,put the session info
                user_session_vector = new Vector<NotificationServlet>();
            }

            user_session_vector.add(this); //add the websocket
            session.setMaxIdleTimeout(websocket_timeOut * 60 * 1000);
            // The put is needed when the vector was newly created above; for an existing vector it
            // stores the same object again.
            userHash.put(sessionId, user_session_vector);
        }
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason reason) throws Exception {
        try {
            synchronized (user_websockets) {
            Hashtable<String, Vector<NotificationServlet>> userHash = user_websockets.get(userId); //get users websockets

            // The user may already be gone, e.g. removed by removeUserInfo; returning here also
            // skips the close-code check below.
            if (userHash == null) {
                return;
            }

            Vector<NotificationServlet> user_session_vector = userHash.get(sessionId);

            if (user_session_vector != null) {
                user_session_vector.remove(this);
            }

            if (user_session_vector != null) {
                int size = user_session_vector.size();

                // The last tab of this login session closed, so the session entry is dropped and
                // NotificationUtil forgets the session too.
                if (size == 0) { //if there are no tabs for the user_id
                    userHash.remove(sessionId);
                    NotificationUtil.getInstance().removeUserSessionId(userId, sessionId);
                }
            }

            int userSize = userHash.size();

            // No login sessions remain for the user, so the user is removed from memory and a
            // logout notice is broadcast while the lock is still held.
            if (userSize == 0) {
                user_websockets.remove(userId);//remove the cache
                logger.log(Level.INFO, "Removing user info from memory for the user:::::" + userId);
                NotificationUtil.getInstance().removeUserFromMemory(userId);
                sendUserLogOutMessage(userId);
            }
            }
            // The close code's string form is compared with enum constant names; a null code
            // matches neither.
            String close_code_reason = null;
            if (reason.getCloseCode() != null) {
                close_code_reason = reason.getCloseCode().toString();
            }
            //abrupt or policy-violating closes also clear the user's channel info
            if ("CLOSED_ABNORMALLY".equals(close_code_reason) || "VIOLATED_POLICY".equals(close_code_reason)) {
                NotificationUtil.getInstance().removeUserChannelInfo(sessionId, userId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Only parses the incoming message for its action; no action is handled here
    @OnMessage
    public String onMessage(String message, Session session) {
        try {
            JSONObject jsonObj = new JSONObject(message);
            jsonObj.getString("action"); //No I18N
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @OnError
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    public Session getSession() {
        return this.session;
    }

    /**
     * Tabs whose session is no longer open are removed from the vector and skipped. The keys and
     * each vector are copied first, so removing tabs does not disturb the loops. An unknown techId
     * sends nothing.
     */
    public static void sendMessage(String techId, String message) {
        Hashtable<String, Vector<NotificationServlet>> userHash = user_websockets.get(techId);

        if (userHash == null) {
            return;
        }

        Set<String> keys = userHash.keySet();
        for (String key : new ArrayList<String>(keys)) {
            Vector<NotificationServlet> user_session_vector = userHash.get(key);
            if (user_session_vector == null) {
                continue;
            }
            ArrayList<NotificationServlet> tabList = new ArrayList(user_session_vector);
            for (NotificationServlet notif_servlet : tabList) {
                if (!notif_servlet.getSession().isOpen()) {
                    logger.log(Level.INFO, "session is already closed in sendMessage for user :::::" + techId);
                    user_session_vector.remove(notif_servlet); //remove if the session is closed
                    continue;
                }

                notif_servlet.sendMessage(message); //sending messages for multiple tabs
            }
        }

    }

    /**
     * Synchronized per instance so two threads never write to the same session at once; a failed
     * send is only logged, so the loop over the other tabs continues.
     */
    public synchronized void sendMessage(String message) {
        try {
            session.getBasicRemote().sendText(message);
        } catch (Exception e1) {
            logger.log(Level.INFO, "Exception while sending message to the user :::::" + userId);
            e1.printStackTrace();
        }
    }

    /**
     * Each list element is cast to String and resolved through getUser; ids with no user are
     * skipped. JSON is built per recipient because time_str depends on the recipient's id.
     */
    public static void sendUserMessage(ArrayList userList, Message message) {
        String module = message.getModule();

        if (!NotificationUtil.getInstance().isModuleEnabled(module)) {
            logger.log(Level.WARNING, "Unregistered module. Module : {0}", module);
            return;
        }

        int size = userList.size();

        for (int i = 0; i < size; i++) {
            String techId = (String) userList.get(i);
            User user = NotificationUtil.getInstance().getUser(techId);
            if (user != null) {
                String technicianId = user.getId();
                sendMessage(technicianId, message.getMessageJSON(technicianId).toString());
            }
        }
    }

    /**
     * ignoreUserId is skipped, and a null value skips no one. Known users also get a mobile push;
     * unknown users only get their chat count updated. Each of these calls catches its own
     * exception so the loop goes on.
     */
    public static void sendUserMessage(ArrayList userList, Message message, String ignoreUserId) {
        String module = message.getModule();
        

        if (!NotificationUtil.getInstance().isModuleEnabled(module)) {
            logger.log(Level.WARNING, "Unregistered module. Module : {0}", module);
            return;
        }

        int size = userList.size();

        for (int i = 0; i < size; i++) {
            String techId = (String) userList.get(i);

            if (techId.equals(ignoreUserId)) { //ignore the user Id
                continue;
            }
            User user = NotificationUtil.getInstance().getUser(techId);
            if (user != null) {
                String technicianId = user.getId();
                sendMessage(technicianId, message.getMessageJSON(technicianId).toString());
                try {
                    NotificationUtil.getInstance().pushChatNotificationToUserMobileDevices(techId, message, user);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    NotificationUtil.getInstance().updateUserChatCount(techId, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The "request" module is checked against page-module enablement; every other module is
     * checked against the general module list.
     */
    public static void sendUserMessage(String userId, Message message) {
        String module = message.getModule();
        boolean is_module_enabled = false;
        if ("request".equals(module)) { //no i18n
            is_module_enabled = NotificationUtil.getInstance().isPageModuleEnabled(module);
        } else {
            is_module_enabled = NotificationUtil.getInstance().isModuleEnabled(module);
        }
        if (!is_module_enabled) {
            logger.log(Level.WARNING, "Unregistered module. Module : {0}", module);
            return;
        }

        User user = NotificationUtil.getInstance().getUser(userId);

        if (user != null) {
            String technicianId = user.getId();
            sendMessage(technicianId, message.getMessageJSON(technicianId).toString());
        }
    }

    /**
     * Sends to each user registered on the given module page except userId. Each send goes through
     * sendUserMessage, which checks enablement again using the message's own module, not the
     * module argument.
     */
    public static void sendUserPageMessage(String userId, Message message, String module, String moduleId) {
        if (!NotificationUtil.getInstance().isPageModuleEnabled(module)) {
            logger.log(Level.WARNING, "Unregistered module. Module : {0}", module);
            return;
        }

        HashMap usersMap = NotificationUtil.getInstance().getPageUsersMap(module, moduleId);

        if (usersMap != null) {
            Iterator it = usersMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String pageUserId = (String) pair.getKey();

                if (userId != null && userId.equals(pageUserId)) {
                    continue;
                }

                sendUserMessage(pageUserId, message);
            }
        }
    }

    /**
     * A technician is announced only if the bridge reports them online; any other user type is
     * always announced. The notice expires 5000 ms after creation and goes to all logged-in users
     * except this one.
     */
    public static void sendUserLogOutMessage(String userId) {
        try {
            String status = null;
            if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))) {
                // The bridge is created by reflection from its class name on every call.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                if (sdpBridge.isTechnicianOnline(new Long(userId), "Technician")) { //No I18N
                    status = "user_logout";
                }
            } else {
                status = "user_logout";
            }

            if ("user_logout".equals(status)) { //No I18N
                Message logout_msg = new Message(ServiceDeskUtil.getInstance().getUserName(new Long(userId)), 5000, userId, "chat", "user_logout", userId);
                ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();
                sendUserMessage(intimate_tech_list, logout_msg, userId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A login is announced by default; for a technician it is suppressed when the bridge reports
     * them offline.
     */
    public static void sendUserLogINMessage(String userId) {
        try {
            String status = "user_login"; //No i18n
            if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                if (!sdpBridge.isTechnicianOnline(new Long(userId), "Technician")) { //No I18N

                    status = "user_logout"; //No i18n
                }
            }

            if ("user_login".equals(status)) { //No i18n
                Message login_msg = new Message(ServiceDeskUtil.getInstance().getUserName(new Long(userId)), 5000, userId, "chat", "user_login", userId);
                ArrayList intimate_tech_list = NotificationUtil.getInstance().getLoggedInUsers();
                sendUserMessage(intimate_tech_list, login_msg, userId);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops a whole login session with all its tabs from the registry without closing their
     * sockets. If no session remains, it does the same cleanup and logout broadcast as onClose. It
     * returns early, without calling removeUserSessionId, when the user is not registered.
     */
    public static void removeUserInfo(String loggedInUserId, String loggedInUserSessionId) {
        logger.log(Level.INFO, "Removing user info from the memory for the user :::::" + loggedInUserId);
        Hashtable<String, Vector<NotificationServlet>> userHash = user_websockets.get(loggedInUserId);
        if (userHash == null) {
            logger.log(Level.INFO, "NotificationServlet is empty in for removing for the user :::::" + loggedInUserId);
            return;
        }

        if (userHash.containsKey(loggedInUserSessionId)) {
            userHash.remove(loggedInUserSessionId);
            int userSize = userHash.size();

            if (userSize == 0) {
                user_websockets.remove(loggedInUserId);
                NotificationUtil.getInstance().removeUserFromMemory(loggedInUserId);
                sendUserLogOutMessage(loggedInUserId);
            }
        }
        NotificationUtil.getInstance().removeUserSessionId(loggedInUserId, loggedInUserSessionId);
    }
}
