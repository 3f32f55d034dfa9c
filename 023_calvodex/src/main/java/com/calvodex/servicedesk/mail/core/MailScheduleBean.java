/*
 * Carries the state of one mail-fetch schedule: the raw connection map, the message ids already
 * processed, the IncomingMail being worked on, and connection details flattened to strings.
 * setConnectionMap copies those details out at once, so the map must be non-null and must hold the
 * entries its mailserver value needs.
 */
package com.calvodex.servicedesk.mail.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import microsoft.exchange.webservices.data.core.ExchangeService;

public class MailScheduleBean {
    
    private HashMap connectionMap=null;
    /**
     * Kept in arrival order; duplicates are not filtered.
     */
    private ArrayList<String> processedMessageIds = new ArrayList<String>();
    private IncomingMail incomingMail=null;
    private HashMap<String,String> connectionProperties=new HashMap<>();

    public HashMap getConnectionMap() {
        return connectionMap;
    }

    public void setConnectionMap(HashMap connectionMap) {
        this.connectionMap = connectionMap;
        populateConnectionProperties();
    }
    
    public ArrayList<String> getProcessedMessageIds() {
        return processedMessageIds;
    }
    
    public void addToProcessedMessageIds(String messageId) {
        this.processedMessageIds.add(messageId);
    }

    public void setIncomingMail(IncomingMail incomingMailBean){
        incomingMail = incomingMailBean;
    }
     
     public IncomingMail getIncomingMail(){
         return incomingMail;
     }
     
     /**
      * For javamail, each session property is copied as a string, followed by the host and
      * protocol from the store's URL; for ews, the service URL is recorded; any other mailserver
      * value records only itself. Entries accumulate, because the map is never cleared.
      */
     private void populateConnectionProperties()
     {
         String mailserver=(String)connectionMap.get("mailserver");
         if(mailserver != null)
         {
            connectionProperties.put("mailserver",mailserver);
            if("javamail".equals(mailserver))
            {
                // The session, storeObj and service entries are cast without checks, so a wrong
                // type fails with ClassCastException.
                Session session=(Session)connectionMap.get("session");
                Properties properties=session.getProperties();
                properties.forEach((key, value) -> { connectionProperties.put(key.toString(), value.toString());});
                Store store=(Store)connectionMap.get("storeObj");
                URLName urlName=store.getURLName();
                connectionProperties.put("host",urlName.getHost());
                connectionProperties.put("protocol",urlName.getProtocol());
            }
            else if("ews".equals(mailserver))
            {
                ExchangeService exchangeService=(ExchangeService)connectionMap.get("service");
                connectionProperties.put("Connection URL",exchangeService.getUrl().toString());
            }
         }
     }
     
     public HashMap<String,String> getConnectionProperties()
     {
         return connectionProperties;
     }
}
