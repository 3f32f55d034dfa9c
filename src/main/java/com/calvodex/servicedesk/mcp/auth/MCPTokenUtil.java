package com.calvodex.servicedesk.mcp.auth;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for MCP SDP-MCP-TOKEN management
 * This class provides convenience methods for token operations
 */
public class MCPTokenUtil {
    
    private static final Logger LOGGER = Logger.getLogger(MCPTokenUtil.class.getName());
    private MCPTokenUtil() {
    }
    /**
     * Generate a SDP-MCP-TOKEN for a Username with default expiration time of 30 minutes
     * @param userId The User ID
     * @return The generated SDP-MCP-TOKEN ID, or empty string on failure
     */
    public static String generateTokenForUser(String userId) {
        // Failures, including a null or blank userId rejected by the manager, yield "" rather than
        // null, so callers must test for empty.
        try {
            SessionToken token = SessionTokenManager.getInstance().generateToken(userId);
            return token.getTokenId();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to generate SDP-MCP-TOKEN for user: " + userId, e);
            return "";
        }
    }
    
    /**
     * Generate TokenId and Mapping SessionId for a User to a external Agent.
     * 
     * @param userId the ID of the user for whom the token is being generated
     * @param expirationTimeMs the expiration time in milliseconds for the generated token
     * @return a Map containing the generated Token ID and Mapping Session ID, or null on failure
     */
    public static Map<String, Object> generateTokenForAgent(String userId, long expirationTimeMs) {
        // A non-positive expirationTimeMs gives the default 30-minute lifetime. Failures return
        // null.
        try {
            SessionToken token = SessionTokenManager.getInstance().generateToken(userId, expirationTimeMs);
            return Map.of("tokenId", token.getTokenId(), "sessionId", token.getSessionId());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to generate SDP-MCP-TOKEN for user: " + userId, e);
            return null;
        }
    }
    
    /**
     * Validate a SDP-MCP-TOKEN
     * @param tokenId The SDP-MCP-TOKEN to validate
     * @return true if token is valid, false otherwise
     */
    public static boolean isValidToken(String tokenId) {
        try {
            return SessionTokenManager.getInstance().validateToken(tokenId);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Error validating SDP-MCP-TOKEN");
            LOGGER.log(Level.WARNING, "Exception while validating SDP-MCP TOken: ",e);
            return false;
        }
    }
    
    /**
     * Invalidate (revoke) a SDP-MCP-TOKEN
     * @param tokenId The SDP-MCP-TOKEN to invalidate
     * @return true if token was invalidated, false otherwise
     */
    public static boolean invalidateToken(String tokenId) {
        try {
            return SessionTokenManager.getInstance().invalidateToken(tokenId);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Error invalidating SDP-MCP-TOKEN");
            LOGGER.log(Level.WARNING, "Exception while invalidating SDP-MCP-TOKEN: ", e);
            return false;
        }
    }
    
    /**
     * Clear specific SDP-MCP TOKENs of a user
     * @param userId The username whose tokens should be cleared
     * @param sessionId Tokens matching this sessionId to be cleared from the tokenMaps
     * @return true if tokens were cleared, false otherwise
     */
    public static boolean clearUserTokens(String userId, Long sessionId) {
        try {
            return SessionTokenManager.getInstance().clearUserTokens(userId, sessionId);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error clearing tokens for user: " + userId, e);
            return false;
        }
    }

    /**
     * Clean up expired tokens manually
     * @return Number of tokens cleaned up
     */
    public static int cleanupExpiredTokens() {
        try {
            return SessionTokenManager.getInstance().cleanupExpiredTokens();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error during manual token cleanup", e);
            return 0;
        }
    }

    /**
     * Reuses the token at session id 1 if it is still valid; that lookup also pushes its expiry to
     * now plus 30 minutes. Otherwise a new token is generated.
     */
    public static String getSessionToken(String userId) {
        if (userId == null) {
            LOGGER.warning("Cannot generate session token for null userId");
            return "";
        }

        SessionTokenManager manager = SessionTokenManager.getInstance();

        // Default Session ID
        String existingTokenId = manager.getUserTokenId(userId, 1L);
        
        if (existingTokenId == null) {
            return MCPTokenUtil.generateTokenForUser(userId);
        }

        return existingTokenId;
    }

    /**
     * Not guarded: returns null for an unknown or inactive token. An inactive one also closes its
     * agent connection.
     */
    public static String getUserIdFromToken(String mcpToken) {
       return SessionTokenManager.getInstance().getUserIdFromToken(mcpToken);
    }

    /**
     * Has the side effect of extending a valid session's expiry by the lookup.
     */
    public static boolean validateSession(String userId, Long sessionId) {
        SessionTokenManager manager = SessionTokenManager.getInstance();

        String existingTokenId = manager.getUserTokenId(userId, sessionId);
        
        if (existingTokenId == null) {
            return false;
        }

        return true;
    }

    /**
     * Matches by user id prefix, so agent "bot" also clears tokens of a user id starting with
     * "bot2".
     */
    public static void clearAllTokensForAgent(String agentName) {
        try {
            SessionTokenManager.getInstance().clearAllTokensForAgent(agentName);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error clearing all tokens for agent: " + agentName, e);
        }
    }
}
