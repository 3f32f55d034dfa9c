package com.calvodex.servicedesk.mail.sender;

import com.microsoft.graph.requests.GraphServiceClient;

import jakarta.mail.Session;

import microsoft.exchange.webservices.data.core.ExchangeService;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The connection to the outgoing mail server that a MailSender sends through, as
 * MailUtilities.getOutgoingConnectionMap makes it from the enabled server's settings: the sender's
 * address and name, the host (the Graph endpoint, the Exchange URL), port and protocol, the proxy,
 * whether mail debug is on, and the objects that send (the SMTP session, the Exchange service, the
 * Graph client with its HTTP client).
 */
public class SenderConnectionMap {

    private final String mailServer;
    private String fromAddress;
    private String fromName;
    private String host;
    private String alternateHost;
    private Integer portNumber;
    private String protocol;
    private Long proxyId;
    private boolean debugEnabled;
    private Session session;
    private ExchangeService exchangeService;
    private GraphServiceClient<Request> graphServiceClient;
    private OkHttpClient httpClient;

    public SenderConnectionMap(String mailServer) {
        this.mailServer = mailServer;
    }

    public String getMailServer() {
        return mailServer;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAlternateHost() {
        return alternateHost;
    }

    public void setAlternateHost(String alternateHost) {
        this.alternateHost = alternateHost;
    }

    public Integer getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(Integer portNumber) {
        this.portNumber = portNumber;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Long getProxyId() {
        return proxyId;
    }

    public void setProxyId(Long proxyId) {
        this.proxyId = proxyId;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public ExchangeService getExchangeService() {
        return exchangeService;
    }

    public void setExchangeService(ExchangeService exchangeService) {
        this.exchangeService = exchangeService;
    }

    public GraphServiceClient<Request> getGraphServiceClient() {
        return graphServiceClient;
    }

    public void setGraphServiceClient(GraphServiceClient<Request> graphServiceClient) {
        this.graphServiceClient = graphServiceClient;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
