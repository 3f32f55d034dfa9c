package com.calvodex.servicedesk.perf;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkMonitoringUtil {

    //Timeout for ping operations in milliseconds
    private static final int PING_TIMEOUT = 3000;

    // Declared before HIGH_LATENCY_THRESHOLD so it is available while the threshold is loaded
    private static final Logger LOGGER = Logger.getLogger(NetworkMonitoringUtil.class.getName());

    //Threshold for high latency detection in milliseconds
    private static final int HIGH_LATENCY_THRESHOLD = getHighLatencyThreshold();
    
    private static final Logger ACCESS_SLOW_IP_LOGGER = Logger.getLogger("AccessLogSlowIPs");

    // Static tracking of unique subnets (no duplicates)
    private static final ConcurrentHashMap<String, String> IP_STORAGE_BY_SUBNET = new ConcurrentHashMap<>();
    private static final int MAX_STORAGE_SIZE = 500; // Maximum number of subnets to track

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_IN_MS = 24 * 60 * 60 * 1000L;
    private static long last_notification_time_client = 0;
    private static long last_notification_time_db = 0;

   // Read high latency threshold from config, default to 30ms if not found
    private static int getHighLatencyThreshold() {
        try {
            String thresholdValue = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("HIGH_LATENCY_THRESHOLD", "PerformanceMonitor");
            int value = Integer.parseInt(thresholdValue.trim());
            // A zero or negative value falls back to 30, and a missing value throws into the
            // catch, which also returns 30.
            return value > 0 ? value : 30; // Return default if value is invalid
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to load HIGH_LATENCY_THRESHOLD from config, using default value of 30ms", e);
            return 30; // Default value
        }
    }

    /**
     * Calculate subnet mask from IP address
     * Supports both IPv4 and IPv6
     * @param ipAddress the IP address to calculate subnet for
     * @return subnet mask in CIDR notation (e.g., "192.168.1.0/24" or "2001:db8:1::/64")
     */
    private static String getSubnetMask(String ipAddress) {
        if (ipAddress == null || ipAddress.isEmpty()) {
            return null;
        }
        
        // Check if IPv6
        if (ipAddress.contains(":")) {
            // IPv6 address - use /64 subnet
            String[] hextets = ipAddress.split(":");
            if (hextets.length >= 4) {
                StringBuilder subnet = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    if (i > 0) subnet.append(":");
                    // An empty hextet becomes "0": "2001:db8:1:2::5" gives "2001:db8:1:2::/64". A
                    // form that splits into fewer than four parts, such as "::1", gives null.
                    subnet.append(hextets[i].isEmpty() ? "0" : hextets[i]);
                }
                return subnet.toString() + "::/64";
            }
        } 
        // IPv4 address - use /24 subnet
        else if (ipAddress.contains(".")) {
            String[] octets = ipAddress.split("\\.");
            if (octets.length == 4) {
                return octets[0] + "." + octets[1] + "." + octets[2] + ".0/24";
            }
        }
        
        return null;
    }

    /**
     * Store the client ip address keyed by its subnet mask.
     * Only one IP is kept per subnet mask.
     */
    public static void storeIPAddress(String ipAddress) {
        // The cap is checked before the put, so once 500 subnets are held every new IP is dropped,
        // even one for a subnet already stored, until checkNetworkLatency drains the map.
        if (ipAddress == null || ipAddress.isEmpty() || IP_STORAGE_BY_SUBNET.size() >= MAX_STORAGE_SIZE) {
            return;
        }
        
        // Calculate subnet mask for this IP
        String subnetMask = getSubnetMask(ipAddress);
        if (subnetMask == null) {
            LOGGER.log(Level.FINEST, "Unable to determine subnet for IP: {0}", ipAddress);
            return;
        }
        
        // A later IP of the same subnet replaces the earlier one
        IP_STORAGE_BY_SUBNET.put(subnetMask, ipAddress);
        LOGGER.log(Level.FINEST, "Stored IP {0} for subnet {1}", new Object[]{ipAddress, subnetMask});
    }

    public static void sendPingLatencyNotification(String sourceType, String address, Long timing) {
        try {
            long currentTime = new Date().getTime();
            // Each source type notifies at most once per day, starting from 0 so the first call
            // qualifies; any other sourceType never notifies, and a null one throws into the catch
            // below.
            if ((((currentTime - last_notification_time_client) > ONE_DAY_IN_MS) && sourceType.equals("Client"))
                    || (((currentTime - last_notification_time_db) > ONE_DAY_IN_MS) && sourceType.equals("DB host"))) {
                boolean isNotificationRequired = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
                if (isNotificationRequired) {
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    // Values that go into the HTML notification are encoded, but timing is a Long
                    // and is passed as is.
                    String title = bnd.getString("sdp.notification.performace.networkLatency.warning", new Object[]{XSSEncoder.getInstance().encodeHTML(sourceType)});
                    StringBuilder content = new StringBuilder();
                    if (RebrandUtil.getInstance().isRebrand()) {
                        content.append(bnd.getString("sdp.notification.performace.networkLatency.content1", new Object[]{XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getProductName()), XSSEncoder.getInstance().encodeHTML(sourceType), XSSEncoder.getInstance().encodeHTML(address)}));
                    } else {
                        // Without a rebrand the first argument comes from the bundle instead of
                        // the product name.
                        content.append(bnd.getString("sdp.notification.performace.networkLatency.content1", new Object[]{bnd.getString("common.calvodex"), XSSEncoder.getInstance().encodeHTML(sourceType), XSSEncoder.getInstance().encodeHTML(address)}));
                    }
                    content.append(bnd.getString("sdp.notification.performace.networkLatency.content2", new Object[]{XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getProductName()), XSSEncoder.getInstance().encodeHTML(sourceType), XSSEncoder.getInstance().encodeHTML(address), timing}));
                    content.append(bnd.getString("sdp.notification.performace.networkLatency.content3"));
                    DBMonitoring.getInstance().notifySystemError(title, content.toString());
                    if (sourceType.equals("Client")) {
                        // The time is stamped only after notifySystemError returns, so a disabled
                        // setting or a failed send leaves the next call free to try again.
                        last_notification_time_client = currentTime;
                    } else {
                        last_notification_time_db = currentTime;
                    }
                    ServiceDeskUtil.getInstance().populateSystemLog("Performance", "Network", "Network latency crossed threshold. Notification sent.", "Threshold crossed.", 3, 1);
                }
            }
        } catch (Exception e) {
            try {
                ServiceDeskUtil.getInstance().populateSystemLog("Performance", "Network", "Error while notifying users regarding PING latency", e.toString(), 1, 1);
            } catch (Exception e1) {
                LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
            }
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Check network latency to all stored subnet IPs and log slow IPs via logger
     * High latency or failed pings are retried once after a 5 second wait
     * Each checked subnet is removed from the storage
     */
    public static void checkNetworkLatency() {
        ACCESS_SLOW_IP_LOGGER.log(Level.INFO, "Checking network latency for {0} subnets", IP_STORAGE_BY_SUBNET.size());

        // The map iterator is weakly consistent, so IPs stored while this loop runs may or may not
        // be visited in this pass.
        Iterator<Map.Entry<String, String>> iterator = IP_STORAGE_BY_SUBNET.entrySet().iterator();
        
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String subnetMask = entry.getKey();
            String ipAddress = entry.getValue();
            
            long latency = pingIpAddress(ipAddress);
            
            // Check if timeout or high latency detected
            if (latency > HIGH_LATENCY_THRESHOLD || latency == -1) {
                // Sleep 5 seconds before retry
                try 
                {
                    // A slow entry can hold this thread for up to 3s + 5s + 3s = 11s.
                    Thread.sleep(5000);
                    // Single retry
                    long secondLatency = pingIpAddress(ipAddress);
                    // Only a retry that succeeds and is still above the threshold is reported; a
                    // retry that returns -1 is neither logged nor notified.
                    if(secondLatency > HIGH_LATENCY_THRESHOLD)
                    {
                        // Still high latency after retry
                        logLatencyIssue(ipAddress, subnetMask, secondLatency);
                        sendPingLatencyNotification("Client",ipAddress+" (Subnet Mask "+subnetMask+")",secondLatency);
                    }
                } 
                catch (InterruptedException e) 
                {
                    ACCESS_SLOW_IP_LOGGER.log(Level.WARNING, "Interrupted while waiting to retry ping {0}",e.getStackTrace());
                    // Restoring the interrupt flag makes every later Thread.sleep in this loop
                    // throw at once, so the remaining slow entries get no retry but are still
                    // removed.
                    Thread.currentThread().interrupt();
                }
            }
            // Every entry is removed whatever its result, so each subnet is checked once per run
            // and the 500-entry cap frees up for new IPs.
            iterator.remove();
        }
    }

    /**
     * Ping an IP address and return the latency in milliseconds
     * @param ipAddress the IP address to ping
     * @return latency in milliseconds, or -1 if ping failed/timeout
     */
    public static long pingIpAddress(String ipAddress) {
        try {
            InetAddress address = InetAddress.getByName(ipAddress);
            long startTime = System.currentTimeMillis();
            // The clock starts after getByName, so any name lookup is not counted in the latency;
            // a reply slower than PING_TIMEOUT counts as unreachable.
            boolean reachable = address.isReachable(PING_TIMEOUT);
            long endTime = System.currentTimeMillis();
            
            if (reachable) {
                long latency = endTime - startTime;
                LOGGER.log(Level.FINE, "Ping to {0} successful, latency: {1}ms", new Object[]{ipAddress, latency});
                return latency;
            } else {
                LOGGER.log(Level.FINE, "Ping to {0} failed (timeout)", ipAddress);
                return -1;
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Error pinging " + ipAddress, e.getStackTrace());
            return -1;
        }
    }

    /**
     * Log latency issue with timestamp and IP
     * Written to the slow IP access logger
     */
    public static void logLatencyIssue(String ipAddress, String subnetMask, long latency) {
        try {
            // SimpleDateFormat is not thread-safe, so a new one is made on each call instead of
            // sharing a static one.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timestamp = dateFormat.format(new Date());
            
            ACCESS_SLOW_IP_LOGGER.log(Level.INFO, timestamp + " - High latency detected for IP: " + ipAddress + " (Subnet: " + subnetMask + ") - Latency: " + latency + "ms\n");
        } catch (Exception e) {
            ACCESS_SLOW_IP_LOGGER.log(Level.SEVERE, "Error writing to latency log file {0}",e.getStackTrace());
        }
    }

    /**
     * Check DB host latency using ping (sends notification if latency exceeds the threshold)
     */
    public static void checkDBHostLatency() {
        Logger dbLogger = Logger.getLogger("CheckDBConnection");
        try {
            // Postgres is skipped, and the settings are always read from the "mssql" entry.
            if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
                return;
            }
            // SystemInfoUtil is loaded by name, so if it is absent the ClassNotFoundException
            // lands in the catch below and is logged as SEVERE.
            Class<?> sysInfoClazz = Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
            Object sysInfoInstance = sysInfoClazz.getMethod("getInstance").invoke(null);
            @SuppressWarnings("unchecked")
            Map<String, Object> dbConf = (Map<String, Object>) sysInfoClazz.getMethod("getDBDetailsFromConf", String.class).invoke(sysInfoInstance, "mssql");
            // A null dbConf throws here and is logged by the catch below.
            String host = (String) dbConf.get("HOST");
            if (host == null || host.isEmpty()) {
                dbLogger.log(Level.WARNING, "DB host is not configured.");
                return;
            }
            long latency = pingIpAddress(host);
            if (latency > HIGH_LATENCY_THRESHOLD || latency == -1) {
                Thread.sleep(5000);
                long secondLatency = pingIpAddress(host);
                if(secondLatency > HIGH_LATENCY_THRESHOLD)
                {
                    dbLogger.log(Level.WARNING, "High DB host latency detected: " + secondLatency + " ms (host: " + host + ")");
                    // Send notification when DB host latency exceeds threshold
                    sendPingLatencyNotification("DB host", host, secondLatency);
                }
            } else {
                // Only a first ping within the threshold is logged here; a slow first ping
                // followed by a normal retry logs nothing.
                dbLogger.log(Level.INFO, "DB host latency is normal: " + latency + " ms (host: " + host + ")");
            }
        } catch (Exception e) {
            dbLogger.log(Level.SEVERE, "Error while checking DB host latency", e);
        }
    }

    /**
     * Check network client latency from stored IP addresses
     * Does nothing if no IPs are stored, otherwise delegates to checkNetworkLatency
     */
    public static void checkClientNetworkLatency() {
        // An empty map returns before the INFO count line that checkNetworkLatency always writes.
        if (IP_STORAGE_BY_SUBNET.isEmpty()) {
            LOGGER.log(Level.FINE, "No IPs stored for network monitoring");
            return;
        }
        LOGGER.log(Level.FINE, "Checking network latency for {0} subnets from stored IPs", IP_STORAGE_BY_SUBNET.size());
        checkNetworkLatency();
    }
}
