package com.calvodex.servicedesk.mcp.auth;

import com.calvodex.servicedesk.mcp.util.MCPServiceUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session Token Manager for MCP module
 * Manages session token lifecycle including creation, validation, and revocation
 */
public class SessionTokenManager {
    
    /**
     * Tokens live in memory only. tokenStore maps tokenId to token, and userTokens maps userId to
     * (sessionId to tokenId). generateToken and removeToken keep both maps in step.
     */
    private static final Logger LOGGER = Logger.getLogger(SessionTokenManager.class.getName());
    private static volatile SessionTokenManager instance;
    
    // In-memory storage for tokens
    private final Map<String, SessionToken> tokenStore;
    
    // In-memory Token Mappings for User Tokens
    private final Map<String, Map<Long, String>> userTokens;
    
    /**
     * Private constructor for singleton pattern
     */
    private SessionTokenManager() {
        this.tokenStore = new ConcurrentHashMap<>();
        this.userTokens = new ConcurrentHashMap<>();
    }
    
    /**
     * Get singleton instance of SessionTokenManager
     * @return SessionTokenManager instance
     */
    public static SessionTokenManager getInstance() {
        if (instance == null) {
            synchronized (SessionTokenManager.class) {
                if (instance == null) {
                    instance = new SessionTokenManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Generate a new session token for a Username
     * @param userId The User ID
     * @return The generated SessionToken
     */
    public SessionToken generateToken(String userId) {
        // -1 selects the default 30-minute lifetime.
        return generateToken(userId, -1L);
    }
    /**
     * Generate a new session token for a GLOBAL/Agent USer with custom expiration time
     * @param userId The Username of the authenticated user
     * @param expirationTimeMs Expiration time in milliseconds from creation
     * @return The generated SessionToken
     */
    public synchronized SessionToken generateToken(String userId, long expirationTimeMs) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("User ID cannot be null or empty");
        }
        
        // Calculate the next session ID for the Token
        Map<Long, String> sessionTokenMap = userTokens.get(userId);
        long sessionIDCounter;
        if (sessionTokenMap != null) {
            // Starts at the session count plus one and steps past ids in use. For sessions {1,3},
            // 3 is taken, so 4 is chosen; for {2}, 3 is chosen.
            sessionIDCounter = sessionTokenMap.size() + 1;
            while (sessionTokenMap.containsKey(sessionIDCounter)) {
                sessionIDCounter++;
            }
        } else {
            // First Session for the user
            sessionIDCounter = 1;
        }
        
        SessionToken token;
        // Create new token
        if (expirationTimeMs > 0) {
            // Custom Expiration
            token = new SessionToken(userId, sessionIDCounter, expirationTimeMs);
        } else {
            // Default Expiration
            token = new SessionToken(userId, sessionIDCounter);
        }
        
        // Store token
        tokenStore.put(token.getTokenId(), token);

        if (sessionTokenMap == null) {
            sessionTokenMap = new ConcurrentHashMap<>();
            userTokens.put(userId, sessionTokenMap);
        }
        sessionTokenMap.put(sessionIDCounter, token.getTokenId());
        LOGGER.log(Level.FINE, "DEBUG:: Generated new SDP-MCP-TOKEN for user: " + userId + ", sessionId: " + sessionIDCounter + ", expiration: " + (token.getExpirationTime() / 1000) + " seconds");
        
        return token;
    }

    /**
     * Validate a session token
     * @param tokenId The SDP-MCP-TOKEN to validate
     * @return true if SDP-MCP TOKEN is valid and active, false otherwise
     */
    public boolean validateToken(String tokenId) {
        // Null or blank ids are rejected without a store lookup.
        if (tokenId == null || tokenId.trim().isEmpty()) {
            return false;
        }
        
        SessionToken token = tokenStore.get(tokenId);
        if (token == null) {
            return false;
        }
        
        // Close the agent connection if token is inactive
        if (!token.isActive()) {
            // The token is left in the store until invalidateToken or cleanupExpiredTokens removes it.
            MCPServiceUtil.closeAgentConnection(token.getUserId(), token.getSessionId());
            return false;
        }
        
        return true;
    }
    
    /**
     * Invalidate (revoke) an SDP-MCP-TOKEN
     * @param tokenId The SDP-MCP-TOKEN to invalidate
     * @return true if SDP-MCP TOKEN was invalidated, false if not found
     */
    public boolean invalidateToken(String tokenId) {
        // The flag is set before removal, so any holder of the token object also sees it inactive.
        if (tokenId == null || tokenId.trim().isEmpty()) {
            return false;
        }
        
        SessionToken token = tokenStore.get(tokenId);
        if (token != null) {
            token.invalidate();
            removeToken(tokenId);
            LOGGER.log(Level.FINE, "Invalidated SDP-MCP-TOKEN for user: {0}", token.getUserId());
            return true;
        }
        
        return false;
    }
    
    /**
     * Clean up the specific tokens asscioated with a user
     * @param userId The User ID whose tokens should be cleared
     * @return true if tokens were cleared, false if none found
     */
    public boolean clearUserTokens(String userId, Long sessionId) {
        // Returns false when the user has no sessions or none under sessionId; otherwise returns
        // the result of invalidateToken.
        if (userId == null || userId.trim().isEmpty()) {
            return false;
        }
        Map<Long, String> sessionTokenMap = userTokens.get(userId);
        
        if (sessionTokenMap != null && !sessionTokenMap.isEmpty()) {
            String tokenId = sessionTokenMap.get(sessionId);
            if (tokenId == null) {
                return false;
            }
            return invalidateToken(tokenId);
        }
        
        return false;
    }
    
    /**
     * Get TokenId given User ID and Session ID
     * @param userId The ID of the Username
     * @param sessionId The Session ID mapped to token
     * @return The ID of the User and SessionId mapped TokenId, or null if none is valid
     */
    public String getUserTokenId(String userId, Long sessionId) {
        // ConcurrentHashMap rejects null keys, so userId and sessionId must be non-null. A
        // successful lookup extends the token to now plus 30 minutes.
        Map<Long, String> sessionTokenMap = userTokens.get(userId);
        
        if (sessionTokenMap != null && !sessionTokenMap.isEmpty()) {
            String tokenId = sessionTokenMap.get(sessionId);
            
            // Validate existing token
            if (validateToken(tokenId)) {
                SessionToken token = tokenStore.get(tokenId);
                if (token != null) {
                    // Extend the token expiration
                    token.extendExpiration();
                    return tokenId;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Remove a private token
     * @param tokenId The Session Token ID to be removed
     */
    private synchronized void removeToken(String tokenId) {
        // Removing a user's last session drops the user's map as well.
        SessionToken token = tokenStore.remove(tokenId);
        if (token != null) {
            // Remove the Token from SessionTOkenMap
            Map<Long, String> sessionTokenMap = userTokens.get(token.getUserId());
            if (sessionTokenMap != null) {
                sessionTokenMap.remove(token.getSessionId());
                if (sessionTokenMap.isEmpty()) {
                    userTokens.remove(token.getUserId());
                }
            }
            LOGGER.log(Level.INFO, "Removed SDP-MCP-TOKEN for user: {0}", token.getUserId());
        }
    }
    
    /**
     * Clean up expired tokens
     */
    public int cleanupExpiredTokens() {
        // Inactive tokens are counted and their agent connections closed, which also removes them
        // from both maps (closeAgentConnection clears the user's token for that session).
        int cleanedCount = 0;
        
        for (Map.Entry<String, SessionToken> entry : tokenStore.entrySet()) {
            SessionToken token = entry.getValue();
            if (!token.isActive()) {
                // Close the agent connection if token is inactive
                MCPServiceUtil.closeAgentConnection(token.getUserId(), token.getSessionId());
                cleanedCount++;
            }
        }
        
        if (cleanedCount > 0) {
            LOGGER.info("Cleaned up " + cleanedCount + " expired SDP-MCP-TOKENs");
        }
        
        return cleanedCount;
    }
    
    /**
     * Get user ID from a valid session token
     * @param tokenId The session token ID
     * @return The User ID, or null if the token is invalid
     */
    public String getUserIdFromToken(String tokenId) {
        if (!validateToken(tokenId)) {
            return null;
        }
        
        // Null-checked again because the token may be removed between validation and this lookup.
        SessionToken token = tokenStore.get(tokenId);
        return token != null ? token.getUserId() : null;
    }

    public void clearAllTokensForAgent(String agentName) {
        // ConcurrentHashMap iteration tolerates invalidateToken removing entries during the loop.
        // A null agentName throws from startsWith.
        for (Map.Entry<String, SessionToken> entry : tokenStore.entrySet()) {
            SessionToken token = entry.getValue();
            if (token.getUserId().startsWith(agentName)) {
                invalidateToken(token.getTokenId());
            }
        }
    }

}
