/*
 * Holds one short-lived ticket and auth token, mirrored in an external cache under fixed keys.
 * setTicket stores both with an expiry three minutes ahead, isValidTicket compares a presented
 * ticket case-insensitively and needs isAlive to pass, and isAlive clears all three values once
 * the expiry has passed. The getters read the cache first and keep the in-memory copy only as a
 * fallback when the cache returns null, so instances sharing the cache see the same ticket.
 */
package com.calvodex.servicedesk.integrations;

import com.calvodex.externalcache.ExternalCacheRepositoryImpl;

public class ADMPTicketHandler {
    
    private static final String ADMP_TICKET_HANDLER_TICKET             = "ADMP_TICKET_HANDLER_TICKET"; //No I18N
    private static final String ADMP_TICKET_HANDLER_AUTHTOKEN          = "ADMP_TICKET_HANDLER_AUTHTOKEN"; //No I18N
    private static final String ADMP_TICKET_HANDLER_VALIDTIME          = "ADMP_TICKET_HANDLER_VALIDTIME"; //No I18N
    
    private String ticket = null;
    private String authToken = null;
    private Long validTime = 0L;
    /**
     * Single shared instance created on the first getInstance call.
     */
    private static ADMPTicketHandler ticketHandler =null;
        
    public static ADMPTicketHandler getInstance(){
        if (ticketHandler == null) {
                ticketHandler = new ADMPTicketHandler();
        }
        return ticketHandler;
    }
    
    public synchronized void setTicket(String ticket, String authToken) {
        this.ticket = ticket;
        this.authToken = authToken;
        // The ticket expires 180000 ms after it is set, that is 60 × 1000 × 3 ms.
        this.validTime = System.currentTimeMillis() + 60 * 1000 * 3;
        
        ExternalCacheRepositoryImpl.getInstance().addToCache(ADMP_TICKET_HANDLER_TICKET, this.ticket);
        ExternalCacheRepositoryImpl.getInstance().addToCache(ADMP_TICKET_HANDLER_AUTHTOKEN, this.authToken);
        ExternalCacheRepositoryImpl.getInstance().addToCache(ADMP_TICKET_HANDLER_VALIDTIME, this.validTime);
    }
    
    public boolean isValidTicket(String ticket) {
        String currentTicket = getTicket();
        // A null stored ticket never matches. The expiry is checked only after the ticket text
        // matches.
        if (currentTicket != null && currentTicket.equalsIgnoreCase(ticket) && isAlive())
        {
            return true;
        }
        return false;
    }
    
    public synchronized boolean isAlive() {
        // Once the expiry time is past, the ticket, token and expiry are cleared both locally and
        // in the cache. Later checks then fail at once until setTicket is called again.
        if (getValidTime() - System.currentTimeMillis() < 0)
        {
            this.ticket = null;
            this.authToken = null;
            this.validTime = 0l;
            
            ExternalCacheRepositoryImpl.getInstance().addToCache(ADMP_TICKET_HANDLER_TICKET, this.ticket);
            ExternalCacheRepositoryImpl.getInstance().addToCache(ADMP_TICKET_HANDLER_AUTHTOKEN, this.authToken);
            ExternalCacheRepositoryImpl.getInstance().addToCache(ADMP_TICKET_HANDLER_VALIDTIME, this.validTime);
            
            return false;
        }
        return true;
    }
    
    private String getTicket(){
        // When the cache returns null, the last value held in memory is returned instead, so a
        // missing cache entry does not by itself drop the ticket.
        String ticket = (String) ExternalCacheRepositoryImpl.getInstance().getFromCache(ADMP_TICKET_HANDLER_TICKET);
        if(ticket != null){
            this.ticket = ticket;
        }
        
        return this.ticket;
    }
         
    public String getAuthToken(){
        String authToken = (String) ExternalCacheRepositoryImpl.getInstance().getFromCache(ADMP_TICKET_HANDLER_AUTHTOKEN);
        if(authToken != null){
            this.authToken = authToken;
        }
        
        return this.authToken;
    }
    
    private Long getValidTime(){
        // The expiry starts at 0, so before any setTicket call isAlive reports the ticket as
        // expired.
        Long validTime = (Long) ExternalCacheRepositoryImpl.getInstance().getFromCache(ADMP_TICKET_HANDLER_VALIDTIME);
        if(validTime != null){
            this.validTime = validTime;
        }
        
        return this.validTime;
    }
}
