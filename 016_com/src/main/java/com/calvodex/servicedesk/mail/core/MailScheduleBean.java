/*
 * Carries the state of one mail-fetch run: the connection map, the message ids processed so far,
 * the current IncomingMail, and a flat string map describing the connection. Setting the
 * connection map fills that description according to the server type. For "javamail" it copies the
 * session properties plus the store host and protocol. For "ews" it records the service URL, and
 * for "graph" the client's service root.
 */
package com.calvodex.servicedesk.mail.core;

import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.microsoft.graph.requests.GraphServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import microsoft.exchange.webservices.data.core.ExchangeService;

import okhttp3.Request;

public class MailScheduleBean {
    
    private FetcherConnectionMap connectionMap = null;
    private ArrayList<String> processedMessageIds = new ArrayList<String>();
    private IncomingMail incomingMail = null;
    private HashMap<String,String> connectionProperties = new HashMap<>();
    
    public FetcherConnectionMap getConnectionMap() {
        return connectionMap;
    }
    
    /**
     * The connection map must be non-null. Properties are added without clearing earlier entries,
     * so keys from a previous map remain unless they are overwritten.
     */
    public void setConnectionMap(FetcherConnectionMap connectionMap) {
        this.connectionMap = connectionMap;
        populateConnectionProperties();
    }

    public ArrayList<String> getProcessedMessageIds() {
        return processedMessageIds;
    }
    
    /**
     * Duplicates are not filtered, and the list keeps processing order.
     */
    public void addToProcessedMessageIds(String messageId) {
        processedMessageIds.add(messageId);
    }
    
    public void setIncomingMail(IncomingMail incomingMailBean) {
        this.incomingMail = incomingMailBean;
    }
    
    public IncomingMail getIncomingMail() {
        return this.incomingMail;
    }
    
    private void populateConnectionProperties() {
        String mailserver = connectionMap.getMailServer();
        // A null server type records nothing. Any value other than "javamail", "ews" or "graph"
        // records only the "mailserver" entry.
        if(mailserver != null) {
            connectionProperties.put("mailserver", mailserver);
            if("javamail".equals(mailserver)) {
                Session session = connectionMap.getSessionObject();
                Properties properties = session.getProperties();
                // Every session property is copied as a string. The host and protocol entries
                // written afterwards replace any same-named session keys.
                properties.forEach((key, value) -> {
                    connectionProperties.put(key.toString(), value.toString());
                });

                Store store = connectionMap.getStoreObject();
                URLName urlName = store.getURLName();
                
                connectionProperties.put("host", urlName.getHost());
                connectionProperties.put("protocol", urlName.getProtocol());
            }else if("ews".equals(mailserver)) {
                ExchangeService exchangeService = connectionMap.getExchangeServiceObject();
                connectionProperties.put("Connection URL", exchangeService.getUrl().toString());
            }else if("graph".equals(mailserver)) {
                GraphServiceClient<Request> graphServiceClient = connectionMap.getGraphClientObject();
                connectionProperties.put("Graph Endpoint", graphServiceClient.getServiceRoot());
            }
                        
        }
        
    }

    public HashMap<String, String> getConnectionProperties() {
        return connectionProperties;
    }
}
