package com.calvodex.servicedesk.loadbalancer.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerConstants;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The help desk's load balancer utility, which AELoadbalancerUtil.getInstance hands out: the app
 * servers of the cluster (LoadbalancerAppServerDetails), the licence check, this machine's part
 * in the nginx and Tomcat cluster files, and the import of a secondary's configuration exported
 * by the primary. The other app servers are hosts reached over HTTP; nothing here runs them.
 */
public class LoadbalancerUtil extends AELoadbalancerUtil {

	private static final Logger LOGGER = Logger.getLogger(LoadbalancerUtil.class.getName());
	private static LoadbalancerUtil instance;

	/** Tomcat's cluster receivers listen on the first free port from here (its NioReceiver's range). */
	private static final int RECEIVER_PORT_START = 4000;
	private static final int RECEIVER_PORT_RANGE = 100;

	/** The primary's crypt tag while a secondary imports its configuration; null otherwise. */
	private String primaryCryptTag;

	protected LoadbalancerUtil() {
		super();
	}

	public static synchronized LoadbalancerUtil getInstance() {
		if (instance == null) {
			instance = new LoadbalancerUtil();
		}
		return instance;
	}

	/** Whether the licence holds the load balancer. */
	public boolean isLoadbalancerLicenseEnabled() {
		return isLBLicense;
	}

	/** Refuses an operation of the load balancer that the licence does not hold. */
	public void checkLbLicense() throws SDPAPIException {
		if (!isLoadbalancerLicenseEnabled()) {
			throw new SDPAPIException("lb.license.verification", 7001);
		}
	}

	/** The app server with that id; null when there is none. */
	public Row getServerDetailsByID(Long serverID) throws Exception {
		DataObject dObject = getAllAppServersDO();
		if (dObject == null || !dObject.containsTable(LoadbalancerConstants.LOADBALANCERAPPSERVERDETAILS)) {
			return null;
		}
		return dObject.getRow(LoadbalancerConstants.LOADBALANCERAPPSERVERDETAILS, new Criteria(Column.getColumn(LoadbalancerConstants.LOADBALANCERAPPSERVERDETAILS, "ID"), serverID, QueryConstants.EQUAL));
	}

	/** Whether an app server that is not deleted already has that host name or address. */
	public boolean isAlreadyConfigured(String name, String ipAddress) throws Exception {
		DataObject dObject = getAllAppServersDO();
		if (dObject == null || !dObject.containsTable(LoadbalancerConstants.LOADBALANCERAPPSERVERDETAILS)) {
			return false;
		}
		String table = LoadbalancerConstants.LOADBALANCERAPPSERVERDETAILS;
		Criteria sameServer = new Criteria(Column.getColumn(table, "NAME"), name, QueryConstants.EQUAL, false).or(Column.getColumn(table, "IP_ADDRESS"), ipAddress, QueryConstants.EQUAL);
		Criteria notDeleted = new Criteria(Column.getColumn(table, "STATUSID"), getLoadbalancerStatusID("DELETED"), QueryConstants.NOT_EQUAL);
		return dObject.getRow(table, sameServer.and(notDeleted)) != null;
	}

	/** Whether a server answers HTTP at scheme://name:port (under path, else at its root). */
	public boolean isSecondaryServerRunning(String scheme, String name, int port, String path) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(scheme, name, port, path != null ? path : "/").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setInstanceFollowRedirects(false);
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (IOException ex) {
			LOGGER.log(Level.INFO, "App server {0}://{1}:{2} not reachable: {3}", new Object[] {scheme, name, port, ex.getMessage()});
			return false;
		}
	}

	/** Whether the attachments are kept on a network path that this server reaches (the app servers share it). */
	public boolean isNetworkPathUp() {
		try {
			String path = ServiceDeskUtil.getInstance().getAttachmentPath();
			if (path == null || !(path.startsWith("\\\\") || path.startsWith("//"))) {
				return false;
			}
			return new File(path).isDirectory();
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Attachment path not read : ", ex);
			return false;
		}
	}

	/** The first port of the cluster receivers' range that is free on this machine; 0 when none is. */
	public int getAvailableReceiverPort() {
		for (int port = RECEIVER_PORT_START; port < RECEIVER_PORT_START + RECEIVER_PORT_RANGE; port++) {
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException ex) {
				// in use, try the next
			}
		}
		return 0;
	}

	/**
	 * Whether other members already talk on the multicast address: listens on the group for a
	 * few seconds and answers true when anything arrives there.
	 */
	public boolean findReplicationMembers(String ip, int port) {
		try (MulticastSocket socket = new MulticastSocket(port)) {
			InetAddress group = InetAddress.getByName(ip);
			socket.joinGroup(group);
			socket.setSoTimeout(3000);
			try {
				socket.receive(new DatagramPacket(new byte[1024], 1024));
				return true;
			} catch (SocketTimeoutException ex) {
				return false;
			} finally {
				socket.leaveGroup(group);
			}
		} catch (IOException ex) {
			LOGGER.log(Level.INFO, "Multicast address {0}:{1} not joined: {2}", new Object[] {ip, port, ex.getMessage()});
			return true;
		}
	}

	/** Whether the address is one of this machine's. */
	public boolean isSameMachine(String ip) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (Collections.list(networkInterface.getInetAddresses()).contains(address)) {
					return true;
				}
			}
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Address {0} not resolved: {1}", new Object[] {ip, ex.getMessage()});
		}
		return false;
	}

	/**
	 * Takes a secondary out of the load balancer's upstreams in nginx.conf, and has nginx read
	 * the file again while the load balancer runs.
	 */
	public void removeSecondaryServerConfiguration(String ip, int port, Long serverID) throws Exception {
		File file = new File(LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH);
		if (!file.exists()) {
			return;
		}
		String serverLine = "server " + ip + ":" + port + ";";
		synchronized (NGINX_FILE_LOCK) {
			File temp = File.createTempFile(LoadbalancerConstants.NGINX_TEMP_PATH_FILE_NAME, ".tmp", file.getParentFile());
			try (BufferedReader reader = new BufferedReader(new FileReader(file)); FileWriter writer = new FileWriter(temp)) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.trim().equals(serverLine)) {
						writer.write(line + System.lineSeparator());
					}
				}
			}
			replaceFile(file, temp);
		}
		LOGGER.log(Level.INFO, "App server {0} ({1}:{2}) removed from the load balancer", new Object[] {serverID, ip, port});
		if (isEnabled()) {
			reloadLoadbalancerServer();
		}
	}

	/** Drops the certificate that the load balancer kept to trust an https secondary. */
	public void removeCustomTrustStoreConfiguration(Long serverID, String protocol) {
		if (!"https".equalsIgnoreCase(protocol)) {
			return;
		}
		File[] files = new File(LoadbalancerConstants.LOAD_BALANCER_KEYSTORE_TEMP).listFiles((dir, name) -> name.startsWith(serverID + "."));
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Asks the primary named in the exported configuration for its time, with the export's
	 * checksum and handshake token; null when the primary does not answer.
	 */
	public JSONObject getSecondaryServerTimeDiff(JSONObject importData, String checksum) {
		try {
			JSONObject params = new JSONObject();
			params.put("checksum", checksum);
			return notifyToPrimary("get_server_time", importData, params);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception : ", ex);
			return null;
		}
	}

	/**
	 * Has the primary check the exported configuration (its checksum and handshake token); when
	 * it holds, this server takes the primary's database and attachment path and its part in the
	 * cluster, and needs a restart to join it.
	 */
	public JSONObject validateImportConfiguration(JSONObject importData, String checksum) throws Exception {
		JSONObject params = new JSONObject();
		params.put("checksum", checksum);
		JSONObject response = notifyToPrimary("validate_import_configuration", importData, params);
		if (response == null || !"success".equals(response.optString("status"))) {
			throw new SDPAPIException("lb.import.secondary.failed.msg", 4001);
		}
		String serverHome = System.getProperty("server.home");
		backupFilesInLoadbalancer(false);
		File databaseParams = new File(serverHome + File.separator + "conf" + File.separator + "database_params.conf");
		Properties props = new Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream(databaseParams)) {
			props.load(in);
		}
		props.setProperty("url", importData.getString("dbUrl"));
		props.setProperty("username", importData.getString("username"));
		props.setProperty("password", importData.getString("password"));
		try (FileOutputStream out = new FileOutputStream(databaseParams)) {
			props.store(out, null);
		}
		Properties lbProps = new Properties();
		lbProps.setProperty("enable.load.balancer", "true");
		lbProps.setProperty("is.primary", "false");
		lbProps.setProperty("server_id", String.valueOf(importData.getLong("serverID")));
		lbProps.setProperty("app.server.uuid", importData.getString("secondaryID"));
		lbProps.setProperty("lb_token", importData.getString("lb_token"));
		lbProps.setProperty("attachment_path", importData.getString("attachmentPath"));
		updateLoadbalancerProps(lbProps);
		updateServerXMLForClusterConfig(importData.optString("cluster_ip", null), importData.optString("cluster_port", null), importData.getInt("secondaryReceiverPort"),
				importData.getString("secondaryIP"), importData.getString("secondaryHostName"), importData.getString("primary_request_protocol"), serverHome);
		setRestartRequired();
		JSONObject result = new JSONObject();
		result.put("name", "import_configuration");
		result.put("is_restart_required", true);
		return result;
	}

	private JSONObject notifyToPrimary(String action, JSONObject importData, JSONObject params) throws Exception {
		primaryCryptTag = importData.getJSONObject("customerConfig").optString("CryptTag", null);
		String token = primaryCryptTag != null ? CryptoUtil.decrypt(importData.getString("token"), primaryCryptTag) : CryptoUtil.decrypt(importData.getString("token"));
		params.put("server_id", importData.getLong("serverID"));
		return notifyToOtherAppServer(action, importData.getString("primary_request_protocol"), importData.getString("primary_ip"), importData.getInt("primary_port"), params, token, true,
				importData.getLong("serverID"), importData.getLong("primary_id"));
	}

	/** Forgets the primary's crypt tag that an import read its handshake token with. */
	public void resetPrimaryServerCrypTagKey() {
		primaryCryptTag = null;
	}

	/**
	 * Keeps a "backuplb-" copy beside each file that joining the load balancer changes, which
	 * revertBackupFilesForLB puts back when it is removed: the primary's nginx.conf; a
	 * secondary's database_params.conf, customer-config.xml and licence file.
	 */
	public void backupFilesInLoadbalancer(boolean isPrimary) throws IOException {
		String home = System.getProperty("server.home") + File.separator;
		String[] files = isPrimary ? new String[] {LoadbalancerConstants.LOAD_BALANCER_NGINX_CONF_PATH}
				: new String[] {home + "conf" + File.separator + "database_params.conf", home + "conf" + File.separator + "customer-config.xml", home + "lib" + File.separator + "AdventNetLicense.xml"};
		for (String path : files) {
			File file = new File(path);
			if (file.exists()) {
				Files.copy(file.toPath(), new File(file.getParentFile(), "backuplb-" + file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** This server's part in the files the app servers share: its cache throttles and the load balancer's response headers. */
	public void configureLoadBalancerFileChanges(String scheme, String hostName, String ipAddress, int port, Long serverID) {
		addOrRemoveThrottlesCacheConfigurations(ipAddress);
		updateDefaultResponseHeadersForLB();
		LOGGER.log(Level.INFO, "App server {0} ({1}://{2}:{3}) configured for the load balancer", new Object[] {serverID, scheme, hostName, port});
	}

	/**
	 * Adds the Tomcat cluster to server.xml's first Host: session replication among the members
	 * of the multicast address, received on this server's receiver address and port.
	 */
	public void updateServerXMLForClusterConfig(String clusterIp, String clusterPort, int receiverPort, String ipAddress, String hostName, String scheme, String serverHome) throws Exception {
		String home = serverHome != null ? serverHome : System.getProperty("server.home");
		File file = new File(home + File.separator + "conf" + File.separator + "server.xml");
		Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().parse(file);
		Element hostElement = (Element) document.getDocumentElement().getElementsByTagName("Host").item(0);
		while (hostElement.getElementsByTagName("Cluster").getLength() > 0) {
			hostElement.removeChild(hostElement.getElementsByTagName("Cluster").item(0));
		}
		Element cluster = document.createElement("Cluster");
		cluster.setAttribute("className", "org.apache.catalina.ha.tcp.SimpleTcpCluster");
		Element channel = document.createElement("Channel");
		channel.setAttribute("className", "org.apache.catalina.tribes.group.GroupChannel");
		Element membership = document.createElement("Membership");
		membership.setAttribute("className", "org.apache.catalina.tribes.membership.McastService");
		if (clusterIp != null) {
			membership.setAttribute("address", clusterIp);
		}
		if (clusterPort != null) {
			membership.setAttribute("port", clusterPort);
		}
		Element receiver = document.createElement("Receiver");
		receiver.setAttribute("className", "org.apache.catalina.tribes.transport.nio.NioReceiver");
		receiver.setAttribute("address", ipAddress);
		receiver.setAttribute("port", String.valueOf(receiverPort));
		channel.appendChild(membership);
		channel.appendChild(receiver);
		cluster.appendChild(channel);
		hostElement.appendChild(cluster);
		writeToFile(document, file);
		LOGGER.log(Level.INFO, "Cluster configured in {0} for {1} ({2})", new Object[] {file, hostName, scheme});
	}
}
