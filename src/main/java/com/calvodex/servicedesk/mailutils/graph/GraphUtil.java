package com.calvodex.servicedesk.mailutils.graph;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mailutils.MailConstants;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.requests.GraphServiceClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The Microsoft Graph mail servers (GraphMailServer: one row for incoming, one for outgoing, each
 * with its endpoint, mailbox, OAuth credential and proxy): their settings, the Graph clients made
 * from them (kept until the settings or the proxy change), the fields that fetching selects, and
 * the permits that bound how many mails are sent through Graph at once.
 */
public class GraphUtil {

    private static final Logger LOGGER = Logger.getLogger(GraphUtil.class.getName());
    private static final GraphUtil INSTANCE = new GraphUtil();

    /** Mails sent through Graph at the same time, and how long a send waits for its turn. */
    private static final int SEND_PERMITS = 4;
    private static final long SEND_PERMIT_WAIT_SECONDS = 60;
    private static final Semaphore SEND_SEMAPHORE = new Semaphore(SEND_PERMITS, true);

    private static final String BASIC_SELECT = "id,subject,internetMessageId,from,receivedDateTime";
    private static final String ALL_SELECT = "id,subject,internetMessageId,from,sender,replyTo,toRecipients,ccRecipients,bccRecipients,"
            + "receivedDateTime,sentDateTime,body,internetMessageHeaders,hasAttachments,importance,isReadReceiptRequested,flag";
    private static final String SAMPLE_MAIL_SELECT = "id,subject,from,receivedDateTime";

    /** The clients by "incoming"/"outgoing" and debug. */
    private final ConcurrentHashMap<String, GraphServiceClient<Request>> clients = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, OkHttpClient> httpClients = new ConcurrentHashMap<>();

    private GraphUtil() {
    }

    public static GraphUtil getInstance() {
        return INSTANCE;
    }

    public static String getBasicSelect() {
        return BASIC_SELECT;
    }

    public static String getAllSelect() {
        return ALL_SELECT;
    }

    public static String getSampleMailSelect() {
        return SAMPLE_MAIL_SELECT;
    }

    /**
     * Waits up to a minute for a permit to send; false when none came.
     */
    public static boolean acquireLock() {
        try {
            return SEND_SEMAPHORE.tryAcquire(SEND_PERMIT_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void releaseLock() {
        SEND_SEMAPHORE.release();
    }

    /**
     * The enabled Graph server of the direction, as MailConstants names its values (GRAPHENDPOINT,
     * GRAPHEMAILID, GRAPHOAUTHCREDID, GRAPHPROXYID, GRAPHPROXY, ISINCOMING, ISDEBUGENABLED); empty
     * when none is enabled.
     */
    public static HashMap<String, Object> getGraphMap(boolean isIncoming) throws Exception {
        HashMap<String, Object> graphMap = new HashMap<>();
        Criteria criteria = new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), isIncoming, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GraphMailServer", "ISENABLED"), true, QueryConstants.EQUAL));
        DataObject graphDO = DataAccessUtil.getInstance().get("GraphMailServer", criteria);
        if (graphDO.isEmpty()) {
            return graphMap;
        }
        Row row = graphDO.getFirstRow("GraphMailServer");
        graphMap.put(MailConstants.GRAPHENDPOINT, row.get("ENDPOINT"));
        graphMap.put(MailConstants.GRAPHEMAILID, row.get("EMAILID"));
        graphMap.put(MailConstants.GRAPHOAUTHCREDID, row.get("OAUTHCREDENTIALID"));
        graphMap.put(MailConstants.GRAPHPROXYID, row.get("PROXYID"));
        graphMap.put(MailConstants.ISINCOMING, isIncoming);
        graphMap.put(MailConstants.ISDEBUGENABLED, MailUtilities.getInstance().isMailDebugEnabled());
        if (row.get("PROXYID") != null) {
            HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
            if (proxyDetails != null && !"".equals(proxyDetails.get("proxyHost")) && !"".equals(proxyDetails.get("proxyPort"))) {
                graphMap.put(MailConstants.GRAPHPROXY, new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyDetails.get("proxyHost"), Integer.parseInt(proxyDetails.get("proxyPort")))));
            }
        }
        return graphMap;
    }

    private static String getKey(boolean isIncoming, boolean debugEnabled) {
        return (isIncoming ? "incoming" : "outgoing") + (debugEnabled ? "_debug" : "");
    }

    /**
     * The HTTP client of the direction's Graph server: each request carries the OAuth credential's
     * access token and is sent for the configured mailbox (GraphInterceptor), through the proxy.
     */
    public OkHttpClient getHttpClient(boolean isIncoming, boolean debugEnabled) throws Exception {
        String key = getKey(isIncoming, debugEnabled);
        OkHttpClient client = httpClients.get(key);
        if (client == null) {
            HashMap<String, Object> graphMap = getGraphMap(isIncoming);
            if (graphMap.isEmpty()) {
                throw new Exception("No Graph mail server is enabled for " + (isIncoming ? "incoming" : "outgoing") + " mails");
            }
            final Object credId = graphMap.get(MailConstants.GRAPHOAUTHCREDID);
            final Proxy proxy = (Proxy) graphMap.get(MailConstants.GRAPHPROXY);
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        try {
                            String token = OauthMailUtil.getInstance().getValidAccessToken(credId, proxy).getAccessToken().getValue();
                            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "Exception while getting the access token for Graph", ex);
                            throw new IOException("Could not get the access token for Graph", ex);
                        }
                        return chain.proceed(request);
                    })
                    .addInterceptor(GraphInterceptor.builder().withUserContext((String) graphMap.get(MailConstants.GRAPHEMAILID)).build());
            if (proxy != null) {
                builder.proxy(proxy);
            }
            client = builder.build();
            httpClients.put(key, client);
        }
        return client;
    }

    /**
     * The Graph client of the direction's server, its service root the configured endpoint.
     */
    public GraphServiceClient<Request> getGraphServiceClient(boolean isIncoming, boolean debugEnabled) throws Exception {
        String key = getKey(isIncoming, debugEnabled);
        GraphServiceClient<Request> client = clients.get(key);
        if (client == null) {
            GraphAPILogger graphLogger = new GraphAPILogger();
            graphLogger.setLoggingLevel(debugEnabled ? LoggerLevel.DEBUG : LoggerLevel.ERROR);
            client = GraphServiceClient.builder()
                    .httpClient(getHttpClient(isIncoming, debugEnabled))
                    .authenticationProvider(url -> CompletableFuture.completedFuture(null))
                    .logger(graphLogger)
                    .buildClient();
            String endpoint = (String) getGraphMap(isIncoming).get(MailConstants.GRAPHENDPOINT);
            if (endpoint != null) {
                client.setServiceRoot(endpoint);
            }
            clients.put(key, client);
        }
        return client;
    }

    /**
     * Drops the clients made so far, so that the next use makes them from the current settings.
     */
    public void clearGraphObjects(String reason) {
        LOGGER.log(Level.INFO, "Clearing the Graph clients: {0}", reason);
        clients.clear();
        httpClients.clear();
    }
}
