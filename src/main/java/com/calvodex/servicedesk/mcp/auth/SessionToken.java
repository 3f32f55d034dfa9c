package com.calvodex.servicedesk.mcp.auth;

import java.util.UUID;

/**
 * Session Token model for MCP module authentication
 * Represents an authenticated user session with token-based access
 */
public class SessionToken {
    
    /**
     * Equality and hash use tokenId alone.
     */
    private final String tokenId;
    private final String userId;
    private final long createdTime;
    private long expirationTime;
    private boolean isActive;
    private final long sessionId;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final long DEFAULT_EXPIRATION_TIME = 30 * 60 * 1000L; // 30 minutes in milliseconds

    /**
     * Constructor to create a new session token with default expiration time
     * @param userId The ID of the authenticated user
     */
    public SessionToken(String userId, long sessionId) {
        // Default-lifetime ids join two UUID strings, 72 characters. The custom-lifetime
        // constructor uses one, 36 characters.
        this.tokenId = UUID.randomUUID().toString() + UUID.randomUUID().toString();
        this.userId = userId;
        this.createdTime = System.currentTimeMillis();
        this.expirationTime = this.createdTime + DEFAULT_EXPIRATION_TIME;
        this.isActive = true;
        this.sessionId = sessionId;
    }

    /**
     * Constructor to create a new session token with custom expiration time
     * @param userId The ID of the authenticated user
     * @param expirationTimeMs Expiration time in milliseconds from creation
     */
    public SessionToken(String userId, long sessionId, long expirationTimeMs) {
        this.tokenId = UUID.randomUUID().toString();
        this.userId = userId;
        this.createdTime = System.currentTimeMillis();
        // The manager calls this constructor only with a positive lifetime.
        this.expirationTime = this.createdTime + expirationTimeMs;
        this.isActive = true;
        this.sessionId = sessionId;
    }
    
    /**
     * Get the SDP-MCP TOKEN ID
     * @return The unique SDP-MCP TOKEN ID
     */
    public String getTokenId() {
        return tokenId;
    }
    
    /**
     * Get the authenticated User ID
     * @return The User ID
     */
    public String getUserId() {
        return userId;
    }
    
    /**
     * Get the token creation time
     * @return Creation timestamp in milliseconds
     */
    public long getCreatedTime() {
        return createdTime;
    }
    
    /**
     * Get the token expiration time
     * @return Expiration timestamp in milliseconds
     */
    public long getExpirationTime() {
        return expirationTime;
    }
    
    /**
     * Check if the token is active
     * @return true if token is active, false otherwise
     */
    public boolean isActive() {
        // The isActive field stays true after expiry; only this method combines it with the clock.
        return isActive && !isExpired();
    }
    
    /**
     * Check if the token has expired
     * @return true if token has expired, false otherwise
     */
    public boolean isExpired() {
        // Strictly greater: the token still counts as live at exactly expirationTime.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Get Session Id mapped to the token
     * @return the session id associated with the token
     */
    public long getSessionId() {
        return sessionId;
    }
    
    /**
     * Invalidate the SDP-MCP-TOKEN
     */
    public void invalidate() {
        this.isActive = false;
    }
    
    /**
     * Extend the SDP-MCP TOKen expiration
     */
    public void extendExpiration() {
        // Checks only the invalidate flag, not expiry. The new deadline is always now plus 30
        // minutes, even for tokens created with a custom lifetime.
        if (isActive) {
            this.expirationTime = System.currentTimeMillis() + DEFAULT_EXPIRATION_TIME;
        } else {
            throw new IllegalStateException("Cannot extend expiration of an inactive token");
        }
    }
    
    /**
     * Get remaining time before expiration in milliseconds
     * @return Remaining time in milliseconds, 0 if expired
     */
    public long getRemainingTime() {
        long remaining = expirationTime - System.currentTimeMillis();
        return Math.max(0, remaining);
    }
    
    @Override
    public String toString() {
        // Omits sessionId and timestamps.
        return "SessionToken{" +
                "tokenId='" + tokenId + '\'' +
                ", userId='" + userId + '\'' +
                ", isActive=" + isActive +
                ", isExpired=" + isExpired() +
                '}';
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SessionToken that = (SessionToken) obj;
        return tokenId.equals(that.tokenId);
    }
    
    @Override
    public int hashCode() {
        return tokenId.hashCode();
    }
}
