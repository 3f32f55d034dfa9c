package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.util.concurrent.TimeUnit;

/**
 * A helper class to calculate the expiry time.
 */
public class OauthTokens extends Tokens {
    /**
     * Absolute expiry time, already reduced by FACTOR_OF_SAFETY when computed from a token
     * lifetime.
     */
    private Long accessTokenExpiry; // milliseconds since the start of Epoch
    private static final Integer FACTOR_OF_SAFETY      = 10 * 60; // in seconds. Will refresh tokens before this many seconds of expiry, to make sure it is sent in time

    /**
     * Takes the expiry as given, so a stored value is not shortened a second time.
     */
    public OauthTokens(AccessToken accessToken, RefreshToken refreshToken, Long accessTokenExpiry) {
        super(accessToken, refreshToken);
        this.accessTokenExpiry = accessTokenExpiry;
    }

    public OauthTokens(AccessToken accessToken, RefreshToken refreshToken) {
        super(accessToken, refreshToken);
        // For example, a lifetime of 3600 s gives an expiry of now + 3000 s (3,000,000 ms).
        this.accessTokenExpiry = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis((accessToken.getLifetime() - FACTOR_OF_SAFETY));
    }

    public OauthTokens(Tokens tokens) {
        this(tokens.getAccessToken(), tokens.getRefreshToken());
    }

    public long getAccessTokenExpiry() {
        return this.accessTokenExpiry;
    }
}
