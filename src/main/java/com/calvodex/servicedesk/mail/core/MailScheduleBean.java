package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.microsoft.graph.requests.GraphServiceClient;

import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;

import okhttp3.Request;

/**
 * State for one mail fetching schedule: its time limit, processed message ids, connection details
 * and skipped-mail counts.
 */
public class MailScheduleBean {

    private Logger logger = Logger.getLogger(MailScheduleBean.class.getName());

    private FetcherConnectionMap connectionMap = null;
    private ArrayList<String> processedMessageIds = new ArrayList<>();
    private IncomingMail incomingMail = null;
    private HashMap<String, String> connectionProperties = new HashMap<>();
    private boolean processEWSUsingMime = false;
    private boolean processGraphUsingMime = false;
    private final long scheduleTimeLimit;
    private boolean isSkipMailEnabled = false;
    private HashMap<String, Integer> skipMap; //MessageId, SkipCount

    public MailScheduleBean() {
        initDBProps();
        // The schedule times out 1,500,000 ms after construction, which is 25 minutes.
        scheduleTimeLimit = System.currentTimeMillis() + 1500000;
    }

    public boolean isScheduleTimedOut() {
        return (System.currentTimeMillis() > scheduleTimeLimit);
    }

    private void initDBProps() {
        processEWSUsingMime = Boolean.parseBoolean(MailUtilities.getInstance().getMailConfigValue("EMAIL_PROCESSING", "PROCESS_EWS_USING_MIME"));
        isSkipMailEnabled = Boolean.parseBoolean(MailUtilities.getInstance().getMailConfigValue("EMAIL_PROCESSING", "SKIP_MAIL"));
        if(isSkipMailEnabled) {
            // skipMap is only assigned when SKIP_MAIL is true. Otherwise it stays null, and the
            // skip methods below must not be called.
            skipMap = MailFetcher.getSkipMailMap();
        }

        try {
            // The config value is split on bare commas without trimming. An entry must equal the
            // Graph endpoint exactly, so " x" does not match "x". Any exception, such as Graph not
            // being configured, leaves this false.
            processGraphUsingMime = Arrays.asList(MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "GRAPH_DOMAIN_BASED_PROCESSING").split(",")).contains(GraphUtil.getGraphMap(true).get("GRAPHENDPOINT"));
        } catch (Exception e) {
            logger.log(Level.FINE, "Incoming mail server is not configured with Graph, defaulting processGraphUsingMime to false");
            processGraphUsingMime = false;
        }

        logger.log(Level.INFO, "Initializing mailfetchingschedule params : processEWSUsingMime = {0}, skipMailEnabled = {1}, processGraphUsingMime = {2} ", new Object[]{processEWSUsingMime, isSkipMailEnabled, processGraphUsingMime});
    }

    public boolean isSkipMailEnabled() {
        return isSkipMailEnabled;
    }

    /**
     * mailServer must be non-null. The match ignores case, and servers other than ews and graph
     * always return false.
     */
    public boolean canProcessUsingMime(String mailServer) {
        if (mailServer.equalsIgnoreCase("ews")) {
            return processEWSUsingMime;
        } else if (mailServer.equalsIgnoreCase("graph")) {
            return processGraphUsingMime;
        }
        return false;
    }

    public FetcherConnectionMap getConnectionMap() {
        return connectionMap;
    }

    public void setConnectionMap(FetcherConnectionMap connectionMap) {
        this.connectionMap = connectionMap;
        // Entries are added but never cleared, so keys from an earlier connection map remain.
        populateConnectionProperties();
    }

    public ArrayList<String> getProcessedMessageIds() {
        return processedMessageIds;
    }

    public void addToProcessedMessageIds(String messageId) {
        processedMessageIds.add(messageId);
    }

    public void setIncomingMail(IncomingMail incomingMailBean) {
        incomingMail = incomingMailBean;
    }

    public IncomingMail getIncomingMail() {
        return incomingMail;
    }

    private void populateConnectionProperties() {
        String mailserver = connectionMap.getMailServer();
        if(mailserver != null) {
            connectionProperties.put("mailserver", mailserver);
            if("javamail".equals(mailserver)) {
                // Requires non-null session and store objects. All session properties are copied
                // as strings before host and protocol are added, so a property named "host" or
                // "protocol" is overwritten.
                Session session = connectionMap.getSessionObject();
                Properties properties = session.getProperties();
                properties.forEach((key, value) -> connectionProperties.put(key.toString(), value.toString()));

                Store store = connectionMap.getStoreObject();
                URLName urlName = store.getURLName();
                connectionProperties.put("host", urlName.getHost());
                connectionProperties.put("protocol", urlName.getProtocol());
            } else if("ews".equals(mailserver)) {
                ExchangeService exchangeService = connectionMap.getExchangeServiceObject();
                connectionProperties.put("Connection URL", exchangeService.getUrl().toString());
            } else if("graph".equals(mailserver)) {
                GraphServiceClient<Request> graphServiceClient = connectionMap.getGraphClientObject();
                connectionProperties.put("Graph Endpoint", graphServiceClient.getServiceRoot());
            }
        }
    }

    public HashMap<String, String> getConnectionProperties() {
        return connectionProperties;
    }

    public HashMap<String,Integer> getSkipMap() {
        return skipMap;
    }

    public boolean isSkippedMail(String messageId) {
        return skipMap.containsKey(messageId);
    }

    public boolean isSkipMapThresholdReached() {
        // True only when the map holds exactly 10 entries.
        return skipMap.size() == 10;
    }

    /**
     * Returns true to skip the mail for now. The count goes 1 on the first error and 2 on the
     * second. On the third it would be 3, which is above 2, so the entry is removed and false is
     * returned.
     */
    public boolean skipThisMail(String messageID) {
        int threshold = 0;
        if(isSkippedMail(messageID)) {
            threshold = skipMap.get(messageID);
            threshold++;
            if(threshold > 2) {
                logger.log(Level.SEVERE, "__errormail__ : Mail skip threshold {0} is reached, Moving the mail to Error Folder or stopping the mailfetching schedule", threshold);
                skipMap.remove(messageID);
                return false;
            }
            skipMap.put(messageID, threshold);
            logger.log(Level.INFO, "__errormail__ : Mail is already processed {0} times but, it doesn't reached the SKIP_THRESHOLD. Hence skipping it to process again.", threshold);
        } else {
            skipMap.put(messageID, ++threshold);
            logger.log(Level.INFO, "__errormail__ : Error Mail is encountered for the first time. Skipping it to process again");
        }
        return true;
    }

    public void removeSkippedMail(String messageId) {
        if(isSkippedMail(messageId)) {
            // The value logged is the skip count removed from the map.
            logger.log(Level.INFO, "Removing the previously skipped mail with message-id \"{0}\" after {1} skips.", new Object[]{messageId, skipMap.remove(messageId)});
        }
    }

    /**
     * Drops every entry whose message id does not occur in the summary. The check is a substring
     * match, so an id found inside a longer id is kept.
     */
    public void clearSkipMapEntries(String summaryOfProcessedMails) {
        StringBuilder clearingEntries = new StringBuilder();
        Iterator<Map.Entry<String, Integer>> iterator = skipMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> iterMap = iterator.next();
            if (!summaryOfProcessedMails.contains(iterMap.getKey())) {
                clearingEntries.append(iterMap.getKey()).append("(").append(iterMap.getValue()).append("), ");
                iterator.remove();
            }
        }
        String totalEntries = clearingEntries.toString();
        if (!totalEntries.isEmpty()) {
            logger.log(Level.INFO, "__errormail__ : Clearing Skipped Mails processed (n) times that is not present in the current schedule.  : " + clearingEntries);
        }
    }

    public String getSummaryOfSkippedMails() {
        StringBuilder sb = new StringBuilder();
        if (isSkipMailEnabled) {
            // Empty when skipping is disabled or nothing was skipped. Numbering in the summary
            // starts at 1.
            if(skipMap.isEmpty()) {
                return sb.toString();
            }
            sb.append("\n__errormail__ : Mails Skipped in this Schedule");
            int index = 0;
            for (String key : skipMap.keySet()) {
                sb.append("\n ").append(++index).append(" . ").append(key).append(" : ").append(skipMap.get(key)).append(" times");
            }
        }
        return sb.toString();
    }
}
