/*
 * Holds the settings for one TLS handshake test: the target host and port, an optional proxy, a
 * STARTTLS flag, and whether the handshake runs over a raw socket or an HTTPS client. Requests are
 * built only through the nested Builder, whose build() checks the fields each protocol needs. The
 * trust store is not part of the builder, so callers attach it with setTrustStore after build()
 * and before the request reaches the handshake code.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.calvodex.servicedesk.connection.ProxyConfig;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.security.KeyStore;
import java.util.HashMap;

import org.json.JSONObject;

public class HandshakeRequest {
    private final String host;
    private final int port;
    private final ProxyConfig proxy;
    private final boolean starttls;
    private final PROTOCOL protocol;
    /**
     * Not final and not set by the builder; it stays null until setTrustStore is called.
     */
    private KeyStore trustStore;

    HandshakeRequest(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.proxy = builder.proxy;
        this.starttls = builder.starttls;
        this.protocol = builder.protocol;
    }

    public static Builder builder() {
        return new Builder();
    }

    public enum PROTOCOL {
        SOCKET, HTTPS
    }

    public static class Builder {
        private String host;
        private int port;
        private ProxyConfig proxy;
        private boolean starttls = false;
        /**
         * Defaults to SOCKET, so a builder that never calls setProtocol must supply host and port
         * to pass build().
         */
        private PROTOCOL protocol = PROTOCOL.SOCKET;

        // default constructor
        public Builder() {}

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setProxy(JSONObject proxyJson) {
            this.proxy = ProxyConfig.builder().build(proxyJson);
            return this;
        }

        /**
         * Loads proxy details from HttpClientUtil; a null or empty map is passed on as a null
         * JSONObject, and ProxyConfig decides what a null config means.
         */
        public Builder setProxy() {
            HashMap<String, String> proxyMap = HttpClientUtil.fetchProxyDetails();
            JSONObject convertedProxyJson = null; // need to convert hashmap to jsonobject for adaptability here
            if(proxyMap != null && !proxyMap.isEmpty()) {
                convertedProxyJson = new JSONObject(proxyMap);
            }
            return setProxy(convertedProxyJson);
        }

        public Builder setStartTLS(boolean starttls) {
            this.starttls = starttls;
            return this;
        }

        public Builder setProtocol(PROTOCOL protocol) {
            this.protocol = protocol;
            return this;
        }

        public HandshakeRequest build() {
            // SOCKET needs a non-null host and a positive port; for example, leaving the port at
            // its default of 0 makes build() throw.
            if (protocol == PROTOCOL.SOCKET && (host == null || port <= 0)) {
                throw new IllegalStateException("For SOCKET protocol, host and port must be set");
            }
            if (protocol == PROTOCOL.HTTPS && (host == null || !(host.toLowerCase().startsWith("http")))) {
                throw new IllegalStateException("For HTTPS protocol, host must be a valid HTTPS URL");
            }
            return new HandshakeRequest(this);
        }
    }

    public int getPort() {
        return port;
    }

    public ProxyConfig getProxy() {
        return proxy;
    }

    public String getHost() {
        return host;
    }

    public boolean isStarttls() {
        return starttls;
    }

    public PROTOCOL getProtocol() {
        return protocol;
    }

    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }
}
