/*
 * Adapts java.net.http.HttpClient to ProtocolAdapter. The nested Builder puts its settings into
 * one HttpClient.Builder, and the adapter keeps that builder. preExecute turns it into a client,
 * and raw hands out that client. Calls go in order: Builder setters, build(), preExecute, then
 * raw; postExecute only logs.
 */
package com.calvodex.servicedesk.connection;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * Wraps java.net.http.HttpClient; the client is built once in preExecute and then reused.
 */
public final class JavaNetHttpClientAdapter implements ProtocolAdapter<HttpClient> {

    private static final Logger LOG = Logger.getLogger(JavaNetHttpClientAdapter.class.getName());

    /**
     * This holds a reference to the nested Builder's own HttpClient.Builder, not a copy, so setter
     * calls made on the nested Builder after build() still take effect until preExecute builds the
     * client.
     */
    private final HttpClient.Builder clientBuilder;
    private HttpClient client;

    private JavaNetHttpClientAdapter(Builder builder) {
        this.clientBuilder = builder.clientBuilder;
    }

    public static Builder builder() {
        return new Builder();
    }


    @Override
    public HttpClient raw() {
        // raw() is only usable after preExecute has run.
        if (client == null) {
            throw new IllegalStateException("HttpClient not built yet. Call preExecute first."); //NO I18N
        }
        return client;
    }

    @Override
    public void preExecute() {
        // Repeat calls return here, so sequential calls keep one client and every later raw()
        // returns that same instance.
        if (client != null) {
            LOG.fine("HttpClient already built, reusing instance.");
            return;
        }

        // Builder changes made after this point do not reach the built client.
        client = clientBuilder.build();

        LOG.info("Java HttpClient built and ready.");
    }

    @Override
    public void postExecute() {
        LOG.fine("Java HttpClient operation completed.");
    }


    public static final class Builder implements AdapterBuilder<HttpClient, Builder> {

        private final HttpClient.Builder clientBuilder;

        private Builder() {
            clientBuilder = HttpClient.newBuilder();
        }

        /**
         * host, port and readTimeout leave the HttpClient.Builder untouched and only return this,
         * so a chained call carries on.
         */
        @Override
        public Builder host(String host) {
            return this;
        }

        @Override
        public Builder port(int port) {
            return this;
        }

        @Override
        public Builder sslContext(SSLContext sslContext) {
            clientBuilder.sslContext(sslContext);
            return this;
        }

        @Override
        public Builder proxy(ProxyConfig proxyConfig) {
            if (proxyConfig != null) {
                // Only host and port are used; the config's own Proxy and Authenticator are not. A
                // later authenticator() or proxy(ProxySelector) call replaces what is set here.
                clientBuilder.proxy(ProxySelector.of(new InetSocketAddress(proxyConfig.getProxyHost(), proxyConfig.getProxyPort())));

                if (proxyConfig.requiresAuth()) {
                    // The credentials are read from proxyConfig on each challenge.
                    // ProxyConfig.build() rejects a null password when auth is required, so
                    // toCharArray has a value. Server challenges get null, so these credentials go
                    // only to the proxy.
                    java.net.Authenticator authenticator = new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (getRequestorType() != Authenticator.RequestorType.PROXY) {
                                return null;
                            }
                            return new PasswordAuthentication(proxyConfig.getProxyUsername(),
                                    proxyConfig.getProxyPassword().toCharArray());
                        }
                    };
                    clientBuilder.authenticator(authenticator);
                }
            }
            return this;
        }

        @Override
        public Builder connectTimeout(int millis) {
            // HttpClient.Builder rejects zero or negative durations with IllegalArgumentException,
            // so millis must be at least 1.
            clientBuilder.connectTimeout(Duration.ofMillis(millis));
            return this;
        }

        @Override
        public Builder readTimeout(int millis) {
            return this;
        }


        /**
         * HttpClient.Builder keeps one authenticator, so the last call between this and
         * proxy(ProxyConfig) wins.
         */
        public Builder authenticator(java.net.Authenticator authenticator) {
            clientBuilder.authenticator(authenticator);
            return this;
        }

        public Builder proxy(ProxySelector proxySelector) {
            clientBuilder.proxy(proxySelector);
            return this;
        }

        @Override
        public JavaNetHttpClientAdapter build() {
            return new JavaNetHttpClientAdapter(this);
        }
    }
}
