/*
 * Reads the real-time notification settings once and holds them in a lazily created shared
 * instance. The private constructor runs configure(), which first decides whether WebSocket
 * notifications are needed at all. That check uses the build type, the technician-space flag, the
 * page-notification setting from the global config cache and the chat setting. Only when they are
 * needed does it parse CommunicationLayerConfig.xml and web.xml under the root conf directory.
 * From those it fills the column-to-type map, subscribes modules through NotificationUtil, and
 * sets the idle timeout and development mode. Callers then read these values through the getters.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotificationConfig
{

    private static Logger logger = Logger.getLogger(NotificationConfig.class.getName());
    /**
     * Fixed at 30 with no setter, so every caller sees the same value.
     */
    private final int  expiry_del_mesg_thread  = 30;
    /**
     * Maps each operation's column text to its type text from CommunicationLayerConfig.xml; it
     * stays null when WebSocket support is off or parsing fails before it is set.
     */
    private JSONObject columnObject = null;
    /**
     * Starts true and is overwritten from the global config only on the non-asset or
     * non-technician-space path of configure().
     */
    private boolean is_pagenotif_enabled       = true;
    /**
     * Default of 300 is kept when web.xml has no session-timeout or configure() skips or fails
     * before reaching it.
     */
    private int websocket_idle_timeout = 300;
    /**
     * Created on the first getInstance() call; later calls reuse it, so the configuration is read
     * only once per class loading.
     */
    private static NotificationConfig instance = null;
    /**
     * Becomes true only when web.xml has both the development and the reloading init-params set to
     * true.
     */
    private boolean is_developmet_mode = false;

    private NotificationConfig()
    {

        configure();
    }

    /**
     * The first call does all the work, including file parsing and module subscription, inside the
     * constructor.
     */
    public static NotificationConfig getInstance()
    {
        if (instance == null)
        {
            instance = new NotificationConfig();
        }
        return instance;
    }

    public int getExpiryDelMesgThread()
    {
        return expiry_del_mesg_thread;
    }

    public JSONObject getColumnObject()
    {
        return columnObject;
    }

    public void setColumnObject(JSONObject obj)
    {
        this.columnObject = obj;
    }

    public boolean isPageNotificationsEnabled()
    {
        return is_pagenotif_enabled;
    }

    public void setPageNotificationVal(boolean value)
    {
        this.is_pagenotif_enabled = value;
        
    }
    
    public void setWebsocketIdleTimeOut(int t){
        websocket_idle_timeout = t;
    }
    
    
    public int getWebsocketIdleTimeout(){
        return websocket_idle_timeout;
    }

    public void setDevelopmentMode(boolean isDevelopmentMode) {
        this.is_developmet_mode = isDevelopmentMode;
    }

    public boolean isDevelepmentModeEnabled() {
        return is_developmet_mode;
    }

    /**
     * Any exception in this method is logged and swallowed. Values set before the failure are
     * kept, and the rest keep their field defaults. For example, a bad module entry leaves
     * columnObject filled but the timeout at 300.
     */
    private void configure()
    {
        try
        {
            boolean is_websocket_enabled = false;

            // An asset build with technician space enabled always turns WebSocket support on and
            // never reads the page-notification setting, so is_pagenotif_enabled stays true there.
            if(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isAssetBuild() && TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                is_websocket_enabled = true;
            } else {
                // This must run before the check below, which reads is_pagenotif_enabled to decide
                // whether WebSocket support is needed.
                setPageNotificationVal(isPageNotifEnabled());
                // The chat bridge is loaded by class name at run time, so a missing class ends
                // configure() through the catch block.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                if(TechnicianSpaceUtil.getInstance().isTSEnabled() || is_pagenotif_enabled || sdpBridge.isSDPChatEnabled()) {
                    is_websocket_enabled = true;
                }

            }

            // When nothing needs WebSockets, no file is read and every setting keeps its default.
            if(is_websocket_enabled) {
                String rootDir = SDDataManager.getInstance().getRootDir();
                String sep = File.separator;
                String filename = rootDir + sep + "conf" + sep + "CommunicationLayerConfig.xml";

                DocumentBuilderFactory docBldFac = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                docBldFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBldFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBldFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = docBldFac.newDocumentBuilder();
                File file = new File(filename);
                Document doc = builder.parse(file);
                JSONObject obj = new JSONObject();
                // For each operation, only the first column and the first type element are used,
                // and each one's first child node supplies the text.
                NodeList operations = doc.getElementsByTagName("operation");
                for (int i = 0; i < operations.getLength(); i++)
                {
                    Element node = (Element) operations.item(i);
                    NodeList columnList = node.getElementsByTagName("column");
                    Element columnElement = (Element) columnList.item(0);
                    String column = columnElement.getChildNodes().item(0).getNodeValue();
                    NodeList typeList = node.getElementsByTagName("type");
                    Element typeElement = (Element) typeList.item(0);
                    String type = typeElement.getChildNodes().item(0).getNodeValue();
                    // A repeated column overwrites the earlier type in the map, so the last
                    // operation with that column wins.
                    if (column != null && type != null)
                    {
                        obj.put(column, type);
                    }
                }

                setColumnObject(obj);

                // Each module is subscribed by its first name element. The type "user" and the
                // type "page" go to different subscription lists, and any other type is ignored.
                NodeList modules = doc.getElementsByTagName("module");
                for (int i = 0; i < modules.getLength(); i++)
                {
                    Element node = (Element) modules.item(i);
                    NodeList nameList = node.getElementsByTagName("name");
                    Element nameElement = (Element) nameList.item(0);
                    String name = nameElement.getChildNodes().item(0).getNodeValue();
                    NodeList typeList = node.getElementsByTagName("type");
                    Element typeElement = (Element) typeList.item(0);
                    String typeName = typeElement.getChildNodes().item(0).getNodeValue();
                    if (typeName.equals("user"))
                    {
                        NotificationUtil.getInstance().subscribeModule(name);
                    }
                    else if (typeName.equals("page"))
                    {
                        NotificationUtil.getInstance().subscribePageModule(name);
                    }
                }
                
                String webFile         = rootDir + sep + "conf" + sep + "web.xml";
                Document webDoc        = com.calvodex.servicedesk.utils.CommonUtil.getInstance().getXmlDocument(webFile);
                // A path of nested tag names that CommonUtil resolves inside web.xml to the
                // session-timeout element.
                String query = "web-app>session-config>session-timeout";
                Node node = com.calvodex.servicedesk.utils.CommonUtil.getInstance().findElement(webDoc, query);
                JSONObject sessionObj = com.calvodex.servicedesk.utils.CommonUtil.getInstance().convertXmlNodeToJsonObject(node);
                // The number from web.xml is stored unchanged. Per the servlet standard,
                // session-timeout is given in minutes.
                int timeOut = 300;
                if(sessionObj.has("session-timeout")){
                   timeOut = sessionObj.getInt("session-timeout");
                }                        
                setWebsocketIdleTimeOut(timeOut);


                // Matches init-param elements anywhere in web.xml, so the params of every servlet
                // or filter are scanned. A later param with the same name overwrites an earlier
                // one.
                NodeList initParams = webDoc.getElementsByTagName("init-param");

                int initParamsLength = initParams.getLength();

                boolean developmentParam = false;

                boolean reloadingParam = false;

                for(int i = 0; i < initParamsLength; i++) {
                    Element initParam = (Element) initParams.item(i);
                    String paramName = initParam.getElementsByTagName("param-name").item(0).getTextContent();

                    if("development".equals(paramName))
                        developmentParam = Boolean.parseBoolean(initParam.getElementsByTagName("param-value").item(0).getTextContent());
                    else if("reloading".equals(paramName))
                        reloadingParam = Boolean.parseBoolean(initParam.getElementsByTagName("param-value").item(0).getTextContent());
                }
                
                // Both flags are needed; development=true with reloading=false still leaves
                // development mode off.
                setDevelopmentMode( (developmentParam && reloadingParam) ? true : false);


            }
        }
        catch (Exception e)
        {
            // Failures are reported both to the logger and to standard error.
            logger.log(Level.SEVERE, "Exception in real time notification config : ", e);
            e.printStackTrace();
        }

        // Logged whether configuration succeeded, failed or was skipped.
        logger.log(Level.INFO, "Real Time Notification configuration : Completed");
    }

    //internals
    private boolean isPageNotifEnabled() throws Exception
    {
        // Defaults to enabled. Only a COMMUNICATION_FRAMEWORK / PAGE_NOTIFICATIONS row whose
        // PARAMVALUE is "false" in any letter case disables it, and a missing cache or row keeps
        // it enabled.
        boolean isEnabled = true;
        DataObject globalConfigDO = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getGlobalConfigCache();
        if(globalConfigDO != null)
        {
            // The trailing 0 is the comparator argument that matches the category and parameter
            // names exactly.
            Criteria globalConfigCategory = new Criteria(com.adventnet.ds.query.Column.getColumn("GlobalConfig","CATEGORY"),"COMMUNICATION_FRAMEWORK",0);
            Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(com.adventnet.ds.query.Column.getColumn("GlobalConfig","PARAMETER"),"PAGE_NOTIFICATIONS",0));
            Row row = globalConfigDO.getRow("GlobalConfig",globalConfigCriteria);
            if(row !=null)
            {
                Object value = row.get("PARAMVALUE");
                // PARAMVALUE is cast to String, so a non-string value throws out to configure(),
                // which then skips all further setup.
                if( ((String)value).equalsIgnoreCase("false"))
                {
                    isEnabled = false;
                }
            }
        }

        return isEnabled;
    }

}
