/*
 * Serves the load balancer settings API. Reading turns stored string parameters into typed values
 * and appends an other_configurations block of readiness flags. Saving runs a fixed chain of
 * precondition checks and rewrites the submitted scheme and port. Then, inside one user
 * transaction, it persists settings, token, schedule, server row and properties, edits the nginx
 * and cluster files, and marks the load balancer enabled with a restart pending. Deleting works
 * only on an enabled primary with no secondaries, and a toggle_maintenance operation flips
 * maintenance mode; every nginx file edit holds a shared lock and swaps in a fully written temp
 * file.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.ChangeWebPort;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerConstants;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.servicedesk.util.SDPHAUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadbalancerSettingsHandler extends SettingsDefaultHandler{

	private static final Logger LOGGER = Logger.getLogger(LoadbalancerSettingsHandler.class.getName());
	
	public LoadbalancerSettingsHandler(SettingsEntity entity) {
		super(entity);
	}
	
	/**
	 * Types values before super serializes them: the three flag parameters become Boolean and the
	 * two numeric ones become Integer, so "true" gives true and "8080" gives 8080. Any other value
	 * for a flag gives false. A non-numeric port or limit makes Integer.valueOf throw, which fails
	 * the whole conversion.
	 */
	@Override
	protected void convertToJSON(DataObject dObject, EntityOrRelationshipResponse er) throws Exception{
		
		if(dObject.containsTable("LoadbalancerDetails")){
			
			Row rowObj = null;
			String parameter = null;
			
			Iterator<?> it = dObject.getRows("LoadbalancerDetails");
			while(it.hasNext()){
				rowObj = (Row)it.next();
				
				parameter = (String)rowObj.getString("PARAMETER");
				
				if("is_enabled".equals(parameter) || "is_server_started".equals(parameter) || "is_maintenance_mode".equals(parameter)){
					rowObj.set("PARAMVALUE", Boolean.valueOf((String)rowObj.getString("PARAMVALUE")));
				}
				else if("loadbalancer_port".equals(parameter) || "maximum_app_server_limit".equals(parameter)){
					rowObj.set("PARAMVALUE", Integer.valueOf((String)rowObj.getString("PARAMVALUE")));
				}
			}
		}
		
		super.convertToJSON(dObject, er);
	}
	
	@Override
	public void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {

		// super fills er with the stored rows first; the extra configuration is merged into that
		// data below.
		super.getSettings(inputData, er);
		
		JSONObject config = new JSONObject();
		config.put("is_primary", LoadbalancerUtil.getInstance().isPrimary());
		config.put("is_restart_required", LoadbalancerUtil.getInstance().isRestartRequired());
		config.put("is_license_applied", AELoadbalancerUtil.isLBLicense);
		
		// The setup prerequisites (web port, scheme, external database, network path, OS) are
		// reported only while the load balancer is not yet enabled.
		if(!LoadbalancerUtil.getInstance().isEnabled()) {
			JSONObject primaryDetails = new JSONObject();
			primaryDetails.put("port", SDInstallUtil.getWebServerPort());
		
			try {
				// If the scheme lookup throws, the scheme of the current client request is used
				// instead.
				primaryDetails.put("protocol", ServiceDeskUtil.getInstance().getScheme());
			} 
			catch (Exception e) {
				primaryDetails.put("protocol", SDClientUtil.getRequestScheme());
			}
		
			config.put("primaryserver", primaryDetails);
			config.put("is_external_db_configured", LoadbalancerUtil.getInstance().isExternalDatabaseConfigured());
			config.put("is_networkpath_configured", LoadbalancerUtil.getInstance().isNetworkPathUp());
		
			boolean isWindowsSetup = false;
			if (System.getProperty("os.name").indexOf("Windows") >= 0) {
				isWindowsSetup = true;
			}
		
			config.put("is_windows_setup", isWindowsSetup);
		}
		
		if(!config.isEmpty()) {
			// Keeps existing object data and adds other_configurations to it; data of any other
			// shape is replaced by a new object that holds only this block.
			JSONObject responseJson = er.getData() instanceof JSONObject ? (JSONObject) er.getData() : new JSONObject();
			responseJson.put("other_configurations", config);
			er.setData(responseJson);
		}
	}
	
	/**
	 * The audit entry is written before any check, so rejected attempts are audited too; a failing
	 * audit is only printed and never blocks the save. The checks below run in a fixed order, and
	 * each throws its own message and code.
	 */
	@Override
	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
		
		JSONObject userAuditJSON = new JSONObject();
		
		userAuditJSON.put("module",inputData.getEntity().getName());
		userAuditJSON.put("entityId",inputData.getEntityId());
		userAuditJSON.put("action", "POST");
		userAuditJSON.put("name", "Configure Loadbalancer");
		try{
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditJSON, null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		if(LoadbalancerUtil.getInstance().isEnabled()) {
			throw new SDPAPIException("lb.already.configured.msg", 4001);
		}
		
		// Configuration is rejected on non-Windows hosts. The product name for the message falls
		// back to the license's product name when the first lookup throws.
		if(System.getProperty("os.name").indexOf("Windows") == -1){
			
			String productName;
			try {
				productName = ServiceDeskUtil.getInstance().getProductName();
			} catch (Exception e) {
				productName = MDHLicense.getInstance().getProductName();
			}
			
			throw new SDPAPIException("lb.configure.windows.error", new Object[] { productName}, 4004, (String) null);
		}
		
	    // Both an external database and a reachable network path are required; missing either one
	    // gives the same connectivity error.
	    if (!LoadbalancerUtil.getInstance().isExternalDatabaseConfigured() || !LoadbalancerUtil.getInstance().isNetworkPathUp()) {
	    	
			String productName;
			try {
				productName = ServiceDeskUtil.getInstance().getProductName();
			} catch (Exception e) {
				productName = MDHLicense.getInstance().getProductName();
			}
			
			throw new SDPAPIException("lb.configure.connectivity.error.msg", new Object[] { productName}, 4004, (String) null);
	    }
		
		if(LoadbalancerUtil.getInstance().isRestartRequired()) {
			throw new SDPAPIException("lb.reconfigure.restart.msg", 4004);
		}
		
		if(!LoadbalancerUtil.getInstance().isLoadbalancerLicenseEnabled()) {
			throw new SDPAPIException("lb.license.verification", 7001);
		}
		
		String primaryStatus = null;
		// If getAvailableReceiverPort throws, receiverPort stays 0 and the check below rejects
		// with the receiver-port error. If only the status lookup throws, primaryStatus stays null
		// and the save goes on.
		int receiverPort = 0;
		try {
			receiverPort = LoadbalancerUtil.getInstance().getAvailableReceiverPort();
			primaryStatus = LoadbalancerUtil.getInstance().getPrimaryServerStatus();
		} 
		catch(Exception e){
			LOGGER.log(Level.INFO, "Error while fetching status", e);
		}
		
		if("DELETED".equals(primaryStatus)) {
			LOGGER.log(Level.WARNING,"There is already an primary exists with DELETED status, so not saving loadbalancer configuration. This might be due to failure in movement of LuceneIndex from network path to local.");
			throw new SDPAPIException("lb.configure.error.contact.server", 4004);
		}
		
		if(receiverPort == 0) {
			throw new SDPAPIException("lb.tomcat.receiver.port.availability.failure", 4004);
		}
		
		// The running server's own scheme and port, used to validate the request and then written
		// in place of the submitted values.
		JSONObject serverDetails = LoadbalancerUtil.getInstance().getSSLDetails();
		String serverScheme = serverDetails.getString("scheme");
		int serverPort = serverDetails.getInt("port");
		
		JSONArray inputDataObj = inputData.getInputJSON().getJSONArray(this.entity.getName());
		
		JSONObject configObj = null;
		String parameter = null;
		
		String scheme = null;
		int port = 0;
		
		// The requested scheme and port are kept in scheme and port for the new server row and the
		// web port change. The stored parameter values are replaced with the server's current
		// scheme and port. If a parameter is absent, scheme stays null and port stays 0.
		for(int i=0; i<inputDataObj.length(); i++){
			configObj = inputDataObj.getJSONObject(i);
			parameter = configObj.getString("parameter");
			
			if("loadbalancer_scheme".equals(parameter)){
				scheme = configObj.getString("paramvalue");
				
				// Moving an http server to an https request is refused; every other combination is
				// accepted.
				if("http".equals(serverScheme) && "https".equals(scheme)) {
					throw new SDPAPIException(4001);
				}
				
				configObj.put("paramvalue", serverScheme);
			}
			else if("loadbalancer_port".equals(parameter)){
				port = configObj.getInt("paramvalue");
				// Privileged ports are refused except 80 and 443: 1024 is rejected, while 80, 443
				// and 1025 pass this test. A port equal to the server's own or already in use is
				// rejected next.
				if(port <= 1024 && port != 80 && port != 443) {
					throw new SDPAPIException("sdp.security.settings.api.port.outof.range.errmsg", 4001);
				}
				else if(port == serverPort || !new PortCheckerUtil().checkPortAvailability(port)) {
					throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.security.settings.api.port.already.occupied.errmsg", new Object[] { port }), 4001);
				}
				
				configObj.put("paramvalue", serverPort);
			}
		}
		
		// This can store a new tomcat_cluster_ip before the transaction starts, and that value is
		// read back when the cluster config is written.
		if(!validateMulticastingIpIsAvailable()) {
			throw new SDPAPIException("lb.tomcat.multicast.availablility.failture", 4001);
		}
		
		TransactionManager transacion = null;
		try{
			
			String lbHostName = null;
			String hostName = null;
			String ipAddress = null;
			
			// In HA mode the virtual IP serves as both the address and the load balancer host;
			// otherwise the local address is used and the local host name becomes the load
			// balancer host.
			if("Enabled".equals(SDPHAUtil.getInstance().getHAConfigValue("HAMODE"))) {
				ipAddress = SDPHAUtil.getInstance().getHAConfigValue("VIRTUAL_IP");
				hostName = InetAddress.getLocalHost().getHostName();
				lbHostName = ipAddress;
			}
			else {
				ipAddress = InetAddress.getLocalHost().getHostAddress();
				hostName = InetAddress.getLocalHost().getHostName();
				lbHostName = hostName;
			}
			
			JSONObject hostObj = new JSONObject();
			hostObj.put("parameter", "loadbalancer_host");
			hostObj.put("paramvalue", lbHostName);
			
			// Appending the host row to the same input array makes super.saveSettings persist it
			// with the submitted parameters.
			inputDataObj.put(hostObj);
			
			// Database work from here to commit runs in this transaction. Changes written to files
			// on disk are not undone by a rollback.
			transacion = ResourcesUtil.getInstance().getUserTransaction();
			transacion.begin();
			
			super.saveSettings(inputData, er);
			
			// One random encrypted token is stored both as the lb_token row and in the load
			// balancer properties.
			String token = CryptoUtil.encrypt(UUID.randomUUID().toString());
			addLoadbalancerToken(token);
			
			addNginxLogsRotateTask();
			
			LoadbalancerUtil.getInstance().updateAuthenticationService(true);
			
			updateDnsName(lbHostName, serverPort);
			
			DataObject dObject = addLoadbalancerServerEntry(scheme, hostName, ipAddress, port, receiverPort);
			
			// The generated ID and APPSERVER_ID are read from the DataObject that add returned.
			Row rowObj = dObject.getRow("LoadbalancerAppServerDetails");
			Long serverID = (Long)rowObj.getLong("ID");
			
			LoadbalancerUtil.getInstance().backupFilesInLoadbalancer(true);
			
			// Argument order matters: loadbalancer_scheme and loadbalancer_port get the server's
			// current values, and secondary_scheme gets the requested scheme.
			Properties props = updateLoadbalancerProperties(serverID, serverScheme, scheme, serverPort, token, (String)rowObj.getString("APPSERVER_ID"));
			
			// Only after the properties are built is the web server switched to the requested
			// scheme and port.
			changeSchemeAndPort(scheme, port);
			
			LoadbalancerUtil.getInstance().updateLoadbalancerProps(props);
			
			// This copies the template nginx.conf into place, so it must run before the two edits
			// below that read and rewrite that file.
			logFilesCreation(serverScheme);
			
			addPrimaryServerDetailsInNginxConfFile(ipAddress, port);
			updateSecondarySchemeInNginxConf(scheme);
			
			LoadbalancerUtil.getInstance().configureLoadBalancerFileChanges(scheme, hostName, ipAddress, port, serverID);
			
			// The cluster address read here may be the one chosen by the multicast check above.
			LoadbalancerUtil.getInstance().updateServerXMLForClusterConfig(LoadbalancerUtil.getInstance().getLoadbalancerConfigValue("tomcat_cluster_ip"),LoadbalancerUtil.getInstance().getLoadbalancerConfigValue("tomcat_cluster_port"), receiverPort, ipAddress, hostName, scheme, null);
			
			LoadbalancerUtil.getInstance().setLoadbalancer(Boolean.TRUE);
			
			String startRedisServer = GlobalConfigUtil.getInstance().getGlobalConfigValue("START_REDIS_SERVER", "RedisCache");
			// The Redis start flag is changed only when it is exactly "false"; a null or other
			// value is left as is.
			if("false".equals(startRedisServer)) {
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("START_REDIS_SERVER", "RedisCache", "true");
			}
			
			LoadbalancerUtil.getInstance().setRestartRequired();
			
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Load balancer settings","Load balancer configured successfully.", "", Integer.valueOf(2), Integer.valueOf(1));
			
			// The cache is cleared after commit, so the next read of LoadbalancerAppServerDetails
			// sees the new row.
			ResourcesUtil.getInstance().getUserTransaction().commit();
			
			CacheManager.getCacheRepository().removeCachedData(Arrays.asList(new String[]{"LoadbalancerAppServerDetails"}));
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception : ", e);
			try{
				if(transacion!=null && transacion.getStatus() != Status.STATUS_NO_TRANSACTION)transacion.rollback();
				
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Load balancer settings","Load balancer configured Failed.","",Integer.valueOf(1), Integer.valueOf(1));
				
			}catch(Exception ex){
				LOGGER.log(Level.SEVERE,"Exception : ", ex);
			}
			
			throw new SDPAPIException(4004);
		}
	}
	
	/**
	 * Audits like saveSettings, then allows removal only on an enabled primary.
	 */
	public void deleteSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException{
		
		JSONObject userAuditJSON = new JSONObject();
		
		userAuditJSON.put("module",inputData.getEntity().getName());
		userAuditJSON.put("entityId",inputData.getEntityId());
		userAuditJSON.put("action", "DELETE");
		userAuditJSON.put("name", "Remove Loadbalancer");
		try{
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditJSON, null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		if(!LoadbalancerUtil.getInstance().isEnabled() || !LoadbalancerUtil.getInstance().isPrimary()){
			throw new SDPAPIException("mdh.unsupported.operation", 4004);
		}
		
		JSONObject inputDataObj = inputData.getInputJSON().getJSONObject(this.entity.getName());
		
		// Input that is not exactly parameter is_enabled with a false paramvalue returns quietly
		// without a change. For example, {"parameter":"is_enabled","paramvalue":true} does
		// nothing.
		if(!(inputDataObj.has("parameter") && inputDataObj.has("paramvalue") && "is_enabled".equals(inputDataObj.getString("parameter")) && !inputDataObj.getBoolean("paramvalue"))) {
			return;
		}
		
		try{
			// This exception is caught by the handler below, so the caller gets the generic 4004
			// code and a failure system log entry.
			if(LoadbalancerUtil.getInstance().getSecondaryServersCount() > 0){
				throw new SDPAPIException("lb.remove.title", 4004);
			}
			
			LoadbalancerUtil.getInstance().deleteLoadbalancer(false);
			
			ServiceDeskUtil.getInstance().populateSystemLog("Admin","Load balancer settings","Load balancer removed successfully","", Integer.valueOf(2),Integer.valueOf(3));
			
			// An empty message set is added to the response on success.
			er.addMessages(new EntityMessages());
			
		}
		catch(Exception e){
			LOGGER.log(Level.INFO, "Error occurred while deleting loadbalancer setup. EXCEPTION: ",e);
			try{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Load balancer settings", "Load balancer removed Failed","",Integer.valueOf(1),Integer.valueOf(3));
			}
			catch(Exception ex){
				LOGGER.log(Level.INFO, "Exception : ", ex);
			}
			
			throw new SDPAPIException(4004);
		}
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		
		JSONObject userAuditJSON = new JSONObject();
		
		userAuditJSON.put("module",apiRequest.getEntityOrRelationshipName());
		userAuditJSON.put("entityId",apiRequest.entityId);
		
		if("toggle_maintenance".equals(apiRequest.convenienceOperationName)) {
			JSONObject inputData = apiRequest.inputData.getInputJSON().getJSONObject(this.entity.getName());
			
			userAuditJSON.put("action", "TOGGLE");
			// getBoolean throws when is_maintenance_mode is missing or not a boolean, before any
			// audit or update happens.
			userAuditJSON.put("name", "Maintenance Mode " + (inputData.getBoolean("is_maintenance_mode") ? "enabled":"disabled"));
			UserAuditUtil.getInstance().addUserAuditLogs(userAuditJSON, null);
			
			if(LoadbalancerUtil.getInstance().isEnabled()) {
				LoadbalancerUtil.getInstance().updateLoadbalancerConfigValue("is_maintenance_mode", String.valueOf(inputData.getBoolean("is_maintenance_mode")));
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","Load balancer settings", "Maintenance mode updated to " + inputData.getBoolean("is_maintenance_mode"), "", Integer.valueOf(2),Integer.valueOf(2));
				
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
				er.addMessages(new EntityMessages());
				return new APIResult(er);
			}
			
			// When the load balancer is disabled, the audit entry has already been written but
			// nothing changes and 11002 is thrown.
			throw new SDPAPIException("mdh.unsupported.operation", 11002);
		}
		
		return super.handleOperation(apiRequest);
	}
	
	private void addPrimaryServerDetailsInNginxConfFile(String ipaddress, int port) {
		
		String COMMENT_CHAR = "#";
		String secondaryHint = "upstream secondary";
		String primaryHint = "upstream primary";
		
		String addSecondaryContent = "   server "+ipaddress+":"+port+";";
		
		boolean flag = false;
		
		File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
		File temp = null;
		
		boolean success = false;
		
		synchronized (LoadbalancerUtil.NGINX_FILE_LOCK) {

			try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile()));) {
				String line;
				while ((line = br.readLine()) != null) {
					// Inside an upstream block: add the server entry before its closing brace unless it is already present
					if(flag) {
						// Only a line with # in its first column counts as commented; an indented
						// "# }" still counts as the closing brace.
						if(line.trim().contains("}") && !line.startsWith(COMMENT_CHAR)) {
							fw.write(addSecondaryContent + System.lineSeparator());
							flag = false;
						}
						else if(line.trim().startsWith(addSecondaryContent)){
							flag = false;
						}
					}
					
					// The flag is set after the checks above, so the header line itself is never
					// taken as a closing line.
					if(line.trim().startsWith(secondaryHint) || line.trim().startsWith(primaryHint)) {
						flag = true;
					}
					
					// The current line is written after any inserted entry, which places the entry
					// above the closing brace.
					fw.write(line + System.lineSeparator());
					
				}
				fw.flush();
				// Try-with-resources closes both streams before finally runs, so replaceFile sees
				// a complete, closed temp file. On any error the original stays untouched, the
				// temp file remains, and nothing is thrown.
				success = true;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception : ", e);
			} finally {
				if (success) {
					LoadbalancerUtil.getInstance().replaceFile(file, temp);
				}
			}
		}
	}
	
	/**
	 * Copies the template nginx.conf from server.home/conf over the target on every call, so
	 * earlier edits to the target are overwritten. IO errors are logged and rethrown, which makes
	 * saveSettings roll back.
	 */
	private void logFilesCreation(String scheme) throws Exception {

		String to = LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH;

		try {
			File toFile = new File(to);
			// Only on first creation are the logs, temp, ajp_temp and cache folders made. mkdir
			// makes a single level, so the nginx folder under server.home must already exist.
			if (!toFile.exists()) {
				toFile.createNewFile();
				String nginxFolder = System.getProperty("server.home") + File.separator + "nginx"+ File.separator;
				File logsFolder = new File(nginxFolder + "logs");
				if(!logsFolder.exists()) logsFolder.mkdir();
				File tempFold = new File(nginxFolder + "temp");
				if(!tempFold.exists()) tempFold.mkdir();
				File ajpFold = new File(nginxFolder + "ajp_temp");
				if(!ajpFold.exists()) ajpFold.mkdir();
				File cacheFold = new File(nginxFolder + "cache");
				if(!cacheFold.exists()) cacheFold.mkdir();				
			}
			FileUtils.copyFile(new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "nginx.conf"), toFile);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Exception : ", e);
			throw e;
		}

		LoadbalancerUtil.getInstance().findAndReplaceStrings(to, "%", true, scheme);
	}
	
	private void updateSecondarySchemeInNginxConf(String scheme) {
		String schemeHint = "proxy_pass ";
		
		File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
		File temp = null;
		boolean isSuccess = false;
		
		synchronized (LoadbalancerUtil.NGINX_FILE_LOCK) {

			try (BufferedReader br = new BufferedReader(new FileReader(file)); FileWriter fw = new FileWriter(temp = File.createTempFile("nginx_temp", ".tmp", file.getParentFile())) ) {
				String line;
				while ((line = br.readLine()) != null) {
					if(line.trim().startsWith(schemeHint)) {
						if("http".equalsIgnoreCase(scheme) && line.contains("https:")) {
							line = StringUtils.replace(line, "https:", "http:");
						}
						else if("https".equalsIgnoreCase(scheme) && line.contains("http:")) {
							// "http:" is not a substring of "https:", so lines that already use
							// https are not changed twice.
							line = StringUtils.replace(line, "http:", "https:");
						}
					}
					fw.write(line + System.lineSeparator());
				}
				fw.flush();
				isSuccess = true;
			}
			catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception : ", ex);
			}
			finally {
				if(isSuccess) {
					LoadbalancerUtil.getInstance().replaceFile(file, temp);
				}
			}
		}
	}
	
	/**
	 * Moves an existing periodic schedule's start to just before midnight the next day, then
	 * creates the task when none exists or changes its admin status from 4 to 3. Errors are only
	 * logged, so configuration goes on without the rotation task.
	 */
	private void addNginxLogsRotateTask() {
		try{
			String scheduleName = "LoadBalancerLogsRotateSchedule";
			String templateName = "LoadBalancerLogsRotateTemplate";
			Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
			
			GregorianCalendar cal = new GregorianCalendar(Locale.US);
			cal.setTime(new Date(System.currentTimeMillis()));
			// A call at 14:00 starts the schedule at 23:59:00 the next day.
			cal.add(Calendar.DAY_OF_MONTH, 1);
			
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			Long scheduleID = PersistenceUtil.getIDByNameForSchedule(scheduleName);
			
			DataObject dObject =  DataAccessUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			
			// When no Periodic row exists for the schedule, the start date is left unset and only
			// the task scheduling below runs.
			if(dObject.containsTable("Periodic")){
				Row periodicRow = dObject.getFirstRow("Periodic");
				periodicRow.set("START_DATE", new Timestamp(cal.getTimeInMillis()));
				dObject.updateRow(periodicRow);
				dObject = ResourcesUtil.getInstance().update(dObject);
			}
			
			if(scheduler.getAllTaskInput(scheduleName, templateName).size() == 0){
				
				DataObject schTaskDO = ResourcesUtil.getInstance().constructDataObject();
				
				Row taskInputRow = new Row("Task_Input");
				schTaskDO.addRow(taskInputRow);
				
				scheduler.scheduleTask(scheduleName, templateName, schTaskDO, 1, 500, -1, "ServiceDeskCommon");
				scheduler.setScheduledTaskAuditStatus(scheduleName, templateName, Boolean.TRUE);
				
			}
			else{
				if(scheduler.getScheduledTaskAdminStatus(scheduleName, templateName) == 4){
					scheduler.setScheduledTaskAdminStatus(scheduleName, templateName, 3);
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception : ", e);
		}
	}
	
	/**
	 * Inserts this server as the primary app server with a fresh UUID, status CONFIGURED and the
	 * current build number. NAME comes from a new local host name lookup. The returned DataObject
	 * holds the generated ID that saveSettings reads.
	 */
	private DataObject addLoadbalancerServerEntry(String scheme, String name, String ipAddress, int port, int receiverPort) throws Exception{
		
		String appServerID = UUID.randomUUID().toString();
		
		String hostName = InetAddress.getLocalHost().getHostName();
		
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		Row rowObj = new Row("LoadbalancerAppServerDetails");
	    rowObj.set("PROTOCOL", scheme);
	    rowObj.set("NAME", hostName);
	    rowObj.set("IP_ADDRESS", ipAddress); 
	    rowObj.set("PORT", Integer.valueOf(port));
	    rowObj.set("ISPRIMARY", Boolean.TRUE);
	    rowObj.set("TOMCAT_RECEIVER_PORT", Integer.valueOf(receiverPort));
	    rowObj.set("APPSERVER_ID", appServerID);
		rowObj.set("STATUSID", LoadbalancerUtil.getInstance().getLoadbalancerStatusID("CONFIGURED"));
		rowObj.set("BUILDNUMBER", Integer.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("NEW_BUILD_NO", "BuildNumber")));
		dObject.addRow(rowObj);
		
		return ResourcesUtil.getInstance().add(dObject);
	}
	
	/**
	 * Sets the DNS URL only when no WEB_URL alias is stored (null or empty). Host "lbhost" with
	 * port 8443 gives "lbhost:8443"; an existing alias is never overwritten.
	 */
	private void updateDnsName(String hostName, int port) throws Exception{
		
		String aliasURL = GlobalConfigUtil.getInstance().getGlobalConfigValue("WEB_URL", "SDDnsName");
		
		if(aliasURL == null || "".equals(aliasURL)){
			String dnsURL = hostName + ":" + port;
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("WEB_URL", "SDDnsName", dnsURL);
		}
	}
	
	/**
	 * Starts from the SSL properties and adds the load balancer keys. attachment_size is the file
	 * attachment size plus post_size, so 10 plus 2 gives 12 in whatever unit those methods return.
	 * A missing post_size or buffer_size key makes this throw.
	 */
	private Properties updateLoadbalancerProperties(Long serverID, String scheme, String secondaryScheme, int port, String token, String appServerID) throws Exception{
		
		Properties props = AELoadbalancerUtil.getInstance().getSSLPropertiesForHttpsMode(false);
		
		props.setProperty("loadbalancer_scheme", scheme);
		props.setProperty("loadbalancer_port", String.valueOf(port));
		props.setProperty("secondary_scheme", secondaryScheme);
		props.setProperty("lb_token", token);
		props.setProperty("external.nginx.server", "false");
		props.setProperty("enable.load.balancer", "true");
		props.setProperty("is.primary", "true");
		props.setProperty("server_id", serverID.toString());
		props.setProperty("load.balancer.algorithm", LoadbalancerUtil.getInstance().getLoadbalancerConfigValue("algorithm"));
		props.setProperty("app.server.uuid", appServerID);
		
		HashMap<String, Long> sizeMap = LoadbalancerUtil.getInstance().getMaxPostSize();
		Long attachSize = Long.valueOf(ServiceDeskUtil.getInstance().getFileAttachmentSize()) + sizeMap.get("post_size");
		
		props.setProperty("attachment_size", attachSize.toString());
		props.setProperty("client_buffer_size", sizeMap.get("buffer_size").toString());
		
		return props;
	}
	
	/**
	 * For https, SSL is first enabled on the target port. The web server port and scheme change
	 * runs for both schemes.
	 */
	private void changeSchemeAndPort(String scheme, int port) throws Exception{
		
		if("https".equals(scheme)){
			ChangeWebPort.sslSupport(false, Integer.toString(port), true);
		}
		
		new SecuritySettingsUtil().invokeChangeWebServerPort(port, scheme);
	}
	
	/**
	 * Adds a new configuration row holding the token; no existing lb_token row is looked up or
	 * replaced.
	 */
	private void addLoadbalancerToken(String token) throws Exception{
		
		DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
		Row rowObj = new Row("LoadbalancerDetails");
		rowObj.set("CATEGORY", "configuration");
		rowObj.set("PARAMETER", "lb_token");
		rowObj.set("PARAMVALUE", token);
		
		dObject.addRow(rowObj);
		ResourcesUtil.getInstance().add(dObject);
	}
	
	// Tries the configured cluster multicast address and the next 24 addresses, storing the first one without replication members
	private boolean validateMulticastingIpIsAvailable()
	{
		try
		{
			// If the configured address has no replication members, it is accepted as is and no
			// config is written.
			JSONObject obj = LoadbalancerUtil.getInstance().getClusterDetails();
			String startIP = obj.getString("address");
			int port = obj.getInt("port");
			
			if(!LoadbalancerUtil.getInstance().findReplicationMembers(startIP, port)) {
				return true;
			}
			
			
			InetAddress ip = InetAddress.getByName(startIP);
			byte[] ipBytes = ip.getAddress();

			for (int i = 0; i < 24; i++) {

				BigInteger ipValue = new BigInteger(1, ipBytes);

				ipValue = ipValue.add(BigInteger.ONE);

				byte[] newIPBytes = ipValue.toByteArray();

				// When the top bit of the first byte is set, as in 224 to 239, toByteArray adds a
				// leading sign byte. Dropping it keeps four address bytes.
				if (newIPBytes.length > 4) {
					newIPBytes = new byte[] { newIPBytes[1], newIPBytes[2], newIPBytes[3], newIPBytes[4] };
				}

				InetAddress newIP = InetAddress.getByAddress(newIPBytes);
				startIP = newIP.getHostAddress();


				if (!LoadbalancerUtil.getInstance().findReplicationMembers(startIP, port)) {
					// The first free address is saved as tomcat_cluster_ip, which saveSettings
					// later passes to the cluster server.xml update.
					AELoadbalancerUtil.getInstance().updateLoadbalancerConfigValue("tomcat_cluster_ip", startIP);
					return true;
				}

				ipBytes = newIPBytes;
			}
		}
		catch(Exception e)
		{
			// Any lookup or address error counts as no free address, and saveSettings then rejects
			// with the multicast error.
			LOGGER.log(Level.INFO,"Exception at validating multicasting msg : ",e);
			return false;
		}

		return false;
	}
}
