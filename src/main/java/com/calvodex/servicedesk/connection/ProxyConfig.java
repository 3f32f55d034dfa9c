/*
 * Holds checked HTTP proxy settings built through Builder, either from setter calls or from a JSON
 * object. build() checks host, port and credentials, then creates the java.net.Proxy. When
 * authentication is required it also creates an Authenticator, which ProxyConfig only exposes
 * through getAuthenticator and does not register itself.
 */
package com.calvodex.servicedesk.connection;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

import org.json.JSONObject;

public final class ProxyConfig {

    private final Proxy proxy;
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;
    private final boolean requiresAuth;
    private final Authenticator authenticator;

    private ProxyConfig(Builder builder) {
        this.proxyHost = builder.proxyHost;
        this.proxyPort = builder.proxyPort;
        this.proxyUsername = builder.proxyUsername;
        this.proxyPassword = builder.proxyPassword;
        this.requiresAuth = builder.requiresAuth;
        this.proxy = builder.proxy;
        this.authenticator = builder.authenticator;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public boolean requiresAuth() {
        return requiresAuth;
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String proxyHost;
        /**
         * -1 makes build() fail unless port is set, since no default port is assumed.
         */
        private int proxyPort = -1;
        private String proxyUsername;
        private String proxyPassword;
        private boolean requiresAuth = false;
        private Proxy proxy;
        private Authenticator authenticator;

        public Builder host(String proxyHost) {
            this.proxyHost = proxyHost;
            return this;
        }

        public Builder port(int proxyPort) {
            this.proxyPort = proxyPort;
            return this;
        }

        public Builder username(String username) {
            this.proxyUsername = username;
            return this;
        }

        public Builder password(String password) {
            this.proxyPassword = password;
            return this;
        }

        public Builder withAuth() {
            this.requiresAuth = true;
            return this;
        }

        /**
         * Overwrites host and port from the JSON; a missing proxyPort gives 0 from optInt and
         * fails the check. A non-empty proxyUsername makes getString require proxyPassword too,
         * throwing JSONException if it is absent. An empty username turns auth off even after
         * withAuth().
         */
        public ProxyConfig build(JSONObject json) {
            this.proxyHost = json.optString("proxyHost");
            this.proxyPort = json.optInt("proxyPort");
            if (!json.optString("proxyUsername").isEmpty()) {
                this.proxyUsername = json.getString("proxyUsername");
                this.proxyPassword = json.getString("proxyPassword");
                this.requiresAuth = true;
            } else {
                this.requiresAuth = false;
            }
            return this.build();
        }

        public ProxyConfig build() {
            if (proxyHost == null || proxyHost.isBlank()) {
                throw new IllegalStateException("Proxy host is required");
            }
            // Accepts 1 to 65535; 0, -1 and 70000 are all rejected.
            if (proxyPort <= 0 || proxyPort > 65535) {
                throw new IllegalStateException("Proxy port is invalid: " + proxyPort);
            }
            // Auth needs both credentials; either may be empty, but neither may be null.
            if (requiresAuth && (proxyUsername == null || proxyPassword == null)) {
                throw new IllegalStateException("Proxy auth requires username and password");
            }

            // The proxy type is always HTTP.
            proxy = new Proxy(Proxy.Type.HTTP, new java.net.InetSocketAddress(proxyHost, proxyPort));
            if (requiresAuth) {
                authenticator = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Credentials go only to proxy challenges, so a server that asks for
                        // authentication gets null.
                        if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                            return null;
                        }
                        // Username and password are read from the builder when the challenge
                        // arrives, so changing them on the same Builder after build() changes what
                        // is sent.
                        return new PasswordAuthentication(Builder.this.proxyUsername,
                                Builder.this.proxyPassword.toCharArray());
                    }
                };
            }

            return new ProxyConfig(this);
        }
    }
}
