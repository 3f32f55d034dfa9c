package com.calvodex.servicedesk.mail.fetcher;

import com.microsoft.graph.requests.GraphServiceClient;

import jakarta.mail.Session;
import jakarta.mail.Store;

import java.util.HashMap;

import microsoft.exchange.webservices.data.core.ExchangeService;

import okhttp3.Request;

/**
 * The connection to the incoming mail server that one fetching schedule works on, as
 * MailUtilities.getIncomingConnectionMap opens it: the server type ("javamail", "ews" or "graph"),
 * the result of the connection (1 when connected, else the server's error code), the objects of
 * the open connection (the mail session and store, the Exchange service or the Graph client), the
 * inbox with its pending count, and the error folder with its result and count.
 */
public class FetcherConnectionMap {

    private String mailServer;
    private Long connectionResult;
    private Session sessionObject;
    private Store storeObject;
    private boolean imapConnection;
    private ExchangeService exchangeServiceObject;
    private GraphServiceClient<Request> graphClientObject;
    private Object defaultFolder;
    private Long pendingCount = 0L;
    private Object errorFolder;
    private Long errorConnectionResult;
    private Long errorMailsCount;
    private HashMap<String, Object> commonMailProperties;

    public FetcherConnectionMap(String mailServer) {
        this.mailServer = mailServer;
    }

    public String getMailServer() {
        return mailServer;
    }

    public Long getConnectionResult() {
        return connectionResult;
    }

    public void setConnectionResult(Long connectionResult) {
        this.connectionResult = connectionResult;
    }

    public Session getSessionObject() {
        return sessionObject;
    }

    public void setSessionObject(Session sessionObject) {
        this.sessionObject = sessionObject;
    }

    public Store getStoreObject() {
        return storeObject;
    }

    public void setStoreObject(Store storeObject) {
        this.storeObject = storeObject;
    }

    public boolean isImapConnection() {
        return imapConnection;
    }

    public void setImapConnection(boolean imapConnection) {
        this.imapConnection = imapConnection;
    }

    public ExchangeService getExchangeServiceObject() {
        return exchangeServiceObject;
    }

    public void setExchangeServiceObject(ExchangeService exchangeServiceObject) {
        this.exchangeServiceObject = exchangeServiceObject;
    }

    public GraphServiceClient<Request> getGraphClientObject() {
        return graphClientObject;
    }

    public void setGraphClientObject(GraphServiceClient<Request> graphClientObject) {
        this.graphClientObject = graphClientObject;
    }

    /**
     * The inbox: a jakarta.mail Folder, an Exchange Folder or a Graph MailFolder, by the server.
     */
    public Object getDefaultFolder() {
        return defaultFolder;
    }

    public void setDefaultFolder(Object defaultFolder) {
        this.defaultFolder = defaultFolder;
    }

    public Long getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(Long pendingCount) {
        this.pendingCount = pendingCount;
    }

    /**
     * The error folder when the error folder option is on and it could be opened, else null.
     */
    public Object getErrorFolder() {
        return errorFolder;
    }

    public void setErrorFolder(Object errorFolder) {
        this.errorFolder = errorFolder;
    }

    public Long getErrorConnectionResult() {
        return errorConnectionResult;
    }

    public void setErrorConnectionResult(Long errorConnectionResult) {
        this.errorConnectionResult = errorConnectionResult;
    }

    public Long getErrorMailsCount() {
        return errorMailsCount;
    }

    public void setErrorMailsCount(Long errorMailsCount) {
        this.errorMailsCount = errorMailsCount;
    }

    public HashMap<String, Object> getCommonMailProperties() {
        return commonMailProperties;
    }

    public void setCommonMailProperties(HashMap<String, Object> commonMailProperties) {
        this.commonMailProperties = commonMailProperties;
    }
}
