/*
 * Holds the real-time notification settings in a lazily created singleton whose constructor runs
 * configure once. configure first decides whether websockets are needed from the asset-build and
 * technician-space checks, the PAGE_NOTIFICATIONS global setting and a chat flag from a bridge
 * class loaded by name. Only then does it read conf/CommunicationLayerConfig.xml and conf/web.xml
 * under the server root directory. From the first file it builds the column-to-type map and
 * registers each module with NotificationUtil as a user or page module, and from the second it
 * takes the session timeout as the websocket idle timeout. A failure is logged and leaves the
 * defaults, plus whatever was already set, in place.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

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

public class NotificationConfig {

	private static Logger logger = Logger.getLogger(NotificationConfig.class.getName());
	
	/**
	 * Fixed at 30, both here and in the constructor; nothing in this class changes it later.
	 */
	private int expiry_del_mesg_thread = 30;
	
	/**
	 * Stays null when websockets are off or when configure fails before all operations are parsed.
	 */
	private JSONObject columnObject = null;
	
	/**
	 * Default true; configure overwrites it from PAGE_NOTIFICATIONS only on the non-asset path.
	 */
	private boolean is_pagenotif_enabled = true;
	
	/**
	 * Default 300 is kept when websockets are off or configure fails before the end; otherwise it
	 * takes web.xml's session-timeout, or 300 when that entry is absent.
	 */
	private int websocket_idle_timeout = 300;
	
	private static NotificationConfig instance = null;
	
	private NotificationConfig() {
		expiry_del_mesg_thread = 30;
		configure();
	}
	
	/**
	 * Synchronized so that concurrent first calls create one instance and configure runs only
	 * once.
	 */
	public static synchronized NotificationConfig getInstance() {
        if(instance == null) {
        	instance = new NotificationConfig();
        }
        return instance;
    }
	
	public int getExpiryDelMesgThread() {
		return expiry_del_mesg_thread;
	}
	
	public JSONObject getColumnObject() {
		return columnObject;
	}
	
	public void setColumnObject(JSONObject obj) {
		columnObject = obj;
	}
	
	public boolean isPageNotificationsEnabled() {
		return is_pagenotif_enabled;
	}
	public void setPageNotificationVal(boolean value) {
		is_pagenotif_enabled = value;
	}
	
	public void setWebsocketIdleTimeOut(int t) {
		websocket_idle_timeout = t;
	}
	
	public int getWebsocketIdleTimeout() {
		return websocket_idle_timeout;
	}
	
	private void configure() {
		
		logger.log(Level.INFO, "Real Time Notification configuration : Started");
		
		try {
			
			boolean is_websocket_enabled = false;
			
	
			// On this path the page setting is never read, so is_pagenotif_enabled keeps its
			// default of true.
			if(ServiceDeskUtil.getInstance().isAssetBuild() && TechnicianSpaceUtil.getInstance().isTSEnabled()) {
				
				is_websocket_enabled = true;
				
			} else {

				setPageNotificationVal(isPageNotifEnabled());
				
				// If the bridge class cannot be loaded or created, the catch below ends configure
				// with websockets treated as off, though the page flag set just above is kept.
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				if(TechnicianSpaceUtil.getInstance().isTSEnabled() || is_pagenotif_enabled || sdpBridge.isSDPChatEnabled()) {
					is_websocket_enabled = true;
				}
			}
			
			if(is_websocket_enabled) {
				
				String rootDir = SDDataManager.getInstance().getRootDir();
				String sep = File.separator;
				String filename = rootDir +sep+"conf"+sep+"CommunicationLayerConfig.xml";
	            
				DocumentBuilderFactory docBldFac = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities while reading the config file
				docBldFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBldFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            DocumentBuilder builder = docBldFac.newDocumentBuilder();
	            File file = new File(filename);
				Document doc = builder.parse(file);
				JSONObject obj = new JSONObject();
	            
	            // Each operation adds its first column text as a key and its first type text as
	            // the value, e.g. column A with type B gives {"A":"B"}; a repeated column
	            // overwrites the earlier entry, and an operation lacking either element throws and
	            // ends configure.
	            NodeList operations = doc.getElementsByTagName("operation");
	            
	            for(int i=0; i<operations.getLength(); i++) {
	            	
	            	Element node = (Element) operations.item(i);
	            	NodeList columnList = node.getElementsByTagName("column");
	            	Element columnElement = (Element) columnList.item(0);
					String column = columnElement.getChildNodes().item(0).getNodeValue();
					
					NodeList typeList = node.getElementsByTagName("type");
					Element typeElement = (Element) typeList.item(0);
					String type = typeElement.getChildNodes().item(0).getNodeValue();
					if(column != null && type != null) {
						obj.put(column, type);
					}
	            }
	            // Set only after every operation is parsed, so a parse failure leaves the map null
	            // rather than partial.
	            setColumnObject(obj);
	            
	            // Type "user" goes to subscribeModule and "page" to subscribePageModule, and any
	            // other type is ignored; a failure here leaves the column map set but the later
	            // modules and the timeout unconfigured.
	            NodeList modules = doc.getElementsByTagName("module");
	            
	            for(int i=0; i<modules.getLength(); i++) {
	            	
	            	Element node = (Element) modules.item(i);
	            	NodeList nameList = node.getElementsByTagName("name");
	            	Element nameElement = (Element) nameList.item(0);
					String name = nameElement.getChildNodes().item(0).getNodeValue();
					
					NodeList typeList = node.getElementsByTagName("type");
					Element typeElement = (Element) typeList.item(0);
					String typeName = typeElement.getChildNodes().item(0).getNodeValue();
					if(typeName.equals("user")) {
						NotificationUtil.getInstance().subscribeModule(name);
					} else if(typeName.equals("page")) {
						NotificationUtil.getInstance().subscribePageModule(name);
					}
	            }
				
	            String webFile = rootDir +sep+"conf"+sep+"web.xml";
	           	
	            Document webDoc = CommonUtil.getInstance().getXmlDocument(webFile);
	           	
	           	// The selector names the session-timeout element inside session-config inside
	           	// web-app.
	           	String query = "web-app>session-config>session-timeout";
	           	
	           	Node node = CommonUtil.getInstance().findElement(webDoc, query);
	           	JSONObject sessionObj = CommonUtil.getInstance().convertXmlNodeToJsonObject(node);
	           	int timeOut = 300;
	           	if(sessionObj.has("session-timeout")) {
	           		timeOut = sessionObj.getInt("session-timeout");
	           	}
	           	
	           	setWebsocketIdleTimeOut(timeOut);
	            
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in real time notification config : ",e);
			e.printStackTrace();
		}
		
		logger.log(Level.INFO, "Real Time Notification configuration : Completed");
	}
	
	/**
	 * Same rule as the debug-servlet check: enabled unless a PAGE_NOTIFICATIONS row's PARAMVALUE
	 * equals "false" in any case, and a null value throws into configure's catch.
	 */
	private boolean isPageNotifEnabled() throws Exception{

		boolean isEnabled = true;
		
		DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		
		if(globalConfigDO!=null)
		{
			Criteria globalConfigCategory = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"COMMUNICATION_FRAMEWORK",QueryConstants.EQUAL);
			Criteria globalConfigCriteria = globalConfigCategory.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"PAGE_NOTIFICATIONS",QueryConstants.EQUAL));
			Row row = globalConfigDO.getRow("GlobalConfig",globalConfigCriteria);
			
			if(row!=null) {
				String value = (String) row.get("PARAMVALUE");
				if(value.equalsIgnoreCase("false")) {
					isEnabled = false;
				}
			}
		}
		return isEnabled;
	}
}
