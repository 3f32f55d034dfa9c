package com.calvodex.servicedesk.connection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Unified socket adapter implementation for all socket types.
 * Supports plain TCP, SSL, and STARTTLS socket modes through a single class.
 * 
 */
public final class UnifiedSocketAdapter implements ProtocolAdapter<Socket> {

    /**
     * For SSL and STARTTLS the Builder must be given an sslContext. A null context throws
     * NullPointerException when the socket factory is fetched, before any network I/O.
     */
    private static final Logger LOGGER = Logger.getLogger(UnifiedSocketAdapter.class.getName());

    // Connection parameters
    private final String host;
    private final int port;
    private final SocketType socketType;
    private final SSLContext sslContext;
    private final Optional<ProxyConfig> proxyConfig;
    private final int connectTimeout;
    private final int readTimeout;

    // Connection state
    private Socket socket;

    // ========================================================================
    // CONSTRUCTOR
    // ========================================================================

    /**
     * Constructor is private - use builder
     */
    private UnifiedSocketAdapter(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.socketType = builder.socketType;
        this.sslContext = builder.sslContext;
        // The Builder's proxy may be null. Wrapping it here lets the connect methods test
        // isPresent() instead of checking for null.
        this.proxyConfig = Optional.ofNullable(builder.proxyConfig);
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    /**
     * Create a new builder instance
     * 
     * @return Builder for configuring adapter
     */
    public static Builder builder() {
        return new Builder();
    }

    // ========================================================================
    // PROTOCOLADAPTER INTERFACE METHODS
    // ========================================================================

    @Override
    public Socket raw() {
        // Return Socket type
        return socket;
    }

    /**
     * Validates host and port first, so a bad configuration fails before any connection attempt. A
     * second call keeps the existing socket instead of opening another.
     */
    @Override
    public void preExecute() throws Exception {
        validateConfiguration();
        if (isConnected()) {
            LOGGER.info("Socket already connected, reusing existing connection");
            return;
        }
        try {

            // The Builder lets socketType be set to null. A null value throws NullPointerException
            // at this switch, before the default branch is reached.
            switch (socketType) {
                case PLAIN:
                    socket = connectPlainSocket();
                    break;
                case SSL:
                    socket = connectSslSocket();
                    break;
                case STARTTLS:
                    socket = connectStartTlsSocket();
                    break;
                default:
                    throw new IllegalStateException("Unknown socket type: " + socketType);
            }
            LOGGER.log(Level.INFO, "Socket connection established - type: {0}, host: {1}:{2}",
                    new Object[] {socketType, host, port });
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Socket Connection failed: {0}", e);
            // The field is assigned only after a connect method returns, so a failed attempt
            // leaves the previous socket value untouched. The original exception is rethrown to
            // the caller.
            throw e;
        }
    }

    @Override
    public void postExecute() {
        LOGGER.fine("Socket adapter: post-execute hook");
        // Clean up socket connection after operation
        if (socket != null) {
            // Close errors are logged and swallowed, so this hook never throws.
            try {
                if (!socket.isClosed()) {
                    socket.close();
                    LOGGER.log(Level.INFO, "Socket connection closed - host: {0}:{1}",
                            new Object[] {host, port });
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Error closing socket connection", e);
            }
        }
    }

    // ========================================================================
    // SOCKET OPERATIONS
    // ========================================================================

    /**
     * Send SMTP command over the socket
     * 
     * @param writer writer of the socket output stream
     * @param msg SMTP command string
     * @throws IOException if write fails
     */
    private void sendCommand(BufferedWriter writer, String msg) throws IOException {

        if (writer == null) {
            throw new IllegalStateException("Socket streams not initialized");
        }

        // Write and flush
        writer.write(msg);
        // BufferedWriter holds the command until its buffer fills. Without the flush the server
        // never receives it, and the next read blocks until the read timeout expires.
        writer.flush();

    }

    /**
     * Read SMTP response from the socket
     * 
     * @return Response string
     * @throws IOException          if read fails
     * @throws SocketTimeoutException if timeout occurs
     */
    private String readResponse(BufferedReader reader) throws IOException {

        // Read response line (format: "250 OK" or "250-OK" for multi-line)
        StringBuilder fullResponse = new StringBuilder();
        String response;

        // Collects lines until the SMTP final line, whose code is not followed by a hyphen. An
        // immediately closed stream yields an empty string.
        while ((response = reader.readLine()) != null) {

            // readLine strips the terminator, so CRLF is appended to keep lines separated in the
            // joined text.
            fullResponse.append(response).append("\r\n");

            if (response.length() < 4 || response.charAt(3) != '-') {
                break; // Final line of the reply
            }
        }

        return fullResponse.toString();
    }

    /**
     * Check if socket is connected
     * 
     * @return true if connected
     */
    public boolean isConnected() {
        // A null socket means preExecute has not connected yet.
        return socket != null && socket.isConnected();
    }

    // ========================================================================
    // INTERNAL METHODS
    // ========================================================================

    /**
     * Validate adapter configuration
     * 
     * @throws IllegalStateException if configuration is invalid
     */
    private void validateConfiguration() {

        // isBlank also rejects hosts that are only whitespace.
        if (host == null || host.isBlank()) {
            throw new IllegalStateException("Host is not configured");
        }
        // Only 1 to 65535 pass. The Builder's default port of 0 is rejected.
        if (port <= 0 || port > 65535) {
            throw new IllegalStateException("Port is invalid: " + port);
        }
    }

    /**
     * Creates a plain TCP socket connection (no encryption).
     * 
     * @return Connected plain Socket
     * @throws IOException if connection fails or socket configuration fails
     */
    private Socket connectPlainSocket() throws IOException {

        LOGGER.fine("Connecting plain TCP socket");

        Socket socket = null;

        if (proxyConfig.isPresent()) {

            // Connection with proxy
            ProxyConfig proxy = proxyConfig.get();
            if (proxy.requiresAuth()) {
                // Authenticator.setDefault is process-wide. These proxy credentials answer every
                // proxy challenge in the JVM, not just this socket's.
                Authenticator.setDefault(proxy.getAuthenticator());
            }
            socket = new Socket(proxy.getProxy());
            // The destination host goes to connect(); the proxy is reached through the Proxy given
            // to the constructor. A connectTimeout of 0, the Builder default, means wait
            // indefinitely.
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            LOGGER.log(Level.INFO, "Connected via proxy - {0}:{1}",
                    new Object[] {proxy.getProxyHost(), proxy.getProxyPort() });
        }
        else {

            // Direct connection
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            LOGGER.log(Level.INFO, "Connected plain TCP socket directly - {0}:{1}",
                    new Object[] {host, port });
        }

        // Configure socket
        socket.setSoTimeout(readTimeout);
        // Sends each small command write immediately instead of waiting to coalesce it with later
        // data. A readTimeout of 0 on the line above means reads block without limit.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);

        return socket;
    }

    /**
     * Connect SSL socket with optional proxy support
     * 
     * @return Connected SSLSocket
     * @throws Exception if connection fails or SSL configuration fails
     */
    private SSLSocket connectSslSocket() throws Exception {

        LOGGER.fine("Connecting SSL socket");

        System.currentTimeMillis();
        // Fetched before connecting, so a missing context fails without opening a socket.
        SSLSocketFactory factory = sslContext.getSocketFactory();
        SSLSocket sslSocket = null;

        try {

            // Connect through proxy if configured
            if (proxyConfig.isPresent()) {

                ProxyConfig proxy = proxyConfig.get();
                if (proxy.requiresAuth()) {
                    Authenticator.setDefault(proxy.getAuthenticator());
                }

                // Connect through the configured proxy
                Socket proxySocket = new Socket(proxy.getProxy());
                proxySocket.connect(new InetSocketAddress(host, port), connectTimeout);

                // Wrap with SSL
                sslSocket = (SSLSocket) factory.createSocket(proxySocket, host, port, true);

                LOGGER.log(Level.INFO, "Connected SSL via proxy - {0}:{1}",
                        new Object[] {proxy.getProxyHost(), proxy.getProxyPort() });

            }
            else {
                // Direct SSL connection
                Socket underlying = new Socket();
                underlying.connect(new InetSocketAddress(host, port), connectTimeout);
                // Same layering as the proxy path. The host is passed so the handshake can be
                // checked against it.
                sslSocket = (SSLSocket) factory.createSocket(underlying, host, port, true);
            }

            // Configure SSL socket
            configureSSLSocket(sslSocket);

            return sslSocket;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Socket Creation", e);
            throw e;
        }

    }

    /**
     *  Connects STARTTLS socket (plain connection + upgrade to SSL).
     * 
     * Implementation Steps:
     * 1. Creates **plain TCP socket** using connectPlainSocket()
     * 2. Sets up I/O streams (BufferedReader/BufferedWriter)
     * 3. Reads server greeting (220)
     * 4. Sends EHLO command
     * 5. Checks if server supports STARTTLS (looks for "STARTTLS" in EHLO response)
     * 6. Sends STARTTLS command
     * 7. Reads the 220 "Ready to start TLS" response
     * 8. Upgrades socket to SSL using sslContext.getSocketFactory().createSocket()
     * 9. Returns the upgraded SSL socket
     */
    private SSLSocket connectStartTlsSocket() throws Exception {

        LOGGER.fine("Connecting STARTTLS socket");

        // Obtained before the plain connection, so a null context fails before any SMTP exchange
        // takes place.
        SSLSocketFactory factory = sslContext.getSocketFactory();
        Socket underlying = null;
        try {

            // Phase 1: Establish plain TCP connection
            underlying = this.connectPlainSocket();

            BufferedReader reader = new BufferedReader(new InputStreamReader(underlying.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(underlying.getOutputStream()));
            String response;

            // Read Server Greeting and other details(220)
            response = this.readResponse(reader);
            LOGGER.log(Level.FINE, "Server Greeting: {0}", response);

            // Sent EHLO
            this.sendCommand(writer, "EHLO " + host + "\r\n");

            // Get Response
            response = this.readResponse(reader);
            LOGGER.log(Level.FINE, "Server EHLO response: {0} ", response);

            //Check for STARTTLS Command
            if (!response.contains("STARTTLS")) {
                // The capability check is a case-sensitive substring match over the whole EHLO
                // reply.
                throw new IOException("STARTTLS not supported by server");
            }

            LOGGER.log(Level.INFO, "Server supports STARTTLS");

            // Sent STARTTLS Command
            this.sendCommand(writer, "STARTTLS\r\n");

            // Response for STARTTLS
            response = this.readResponse(reader);
            LOGGER.log(Level.FINE, "Server STARTTLS response: {0} ", response);
            if (!response.startsWith("220")) {
                throw new IOException("STARTTLS rejected by server: " + response.trim());
            }

            // Upgrade TCP connection to SSL Connection
            LOGGER.log(Level.INFO, "Returning SSLSocket for STARTTLS");
            // autoClose true: closing the returned socket also closes the plain one. The TLS
            // handshake starts on first read or write.
            return (SSLSocket) factory.createSocket(underlying, host, port, true);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in Socket Creation for STARTTLS", e);
            if (underlying != null) {
                try {
                    underlying.close();
                } catch (IOException closeEx) {
                    e.addSuppressed(closeEx);
                }
            }
            throw e;
        }

    }

    /**
     * Configure SSL socket with hostname verification and timeouts
     * 
     * @param sslSocket SSL socket to configure
     * @throws Exception if configuration fails
     */
    private void configureSSLSocket(SSLSocket sslSocket) throws Exception {

        // Enable hostname verification
        SSLParameters sslParams = new SSLParameters();
        // "HTTPS" makes JSSE match the server certificate against the host passed to createSocket.
        // A fresh SSLParameters leaves protocols and cipher suites null, and setSSLParameters
        // ignores null values, so the socket keeps its defaults.
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");

        sslSocket.setSSLParameters(sslParams);

        // Set timeouts
        sslSocket.setSoTimeout(readTimeout);

        LOGGER.fine("SSL socket configured");

    }

    // ========================================================================
    // BUILDER CLASS
    // ========================================================================

    /**
     * Builder for creating UnifiedSocketAdapter instances.
     * 
     * <p>Provides fluent API for configuring socket connection parameters including
     * connection type (plain/SSL/STARTTLS), SSL context, proxy settings, and timeouts.
     */
    public static final class Builder implements AdapterBuilder<Socket, Builder> {

        private String host;
        private int port;
        /**
         * PLAIN is used unless socketType() is called.
         */
        private SocketType socketType = SocketType.PLAIN;
        private SSLContext sslContext;
        private ProxyConfig proxyConfig;
        /**
         * Both timeouts default to 0, which Java sockets treat as no timeout.
         */
        private int connectTimeout;
        private int readTimeout;
        @SuppressWarnings("unused")
        private boolean captureOnException;

        private Builder() {
            // Private constructor
        }

        @Override
        public Builder host(String host) {
            this.host = host;
            return this;
        }

        @Override
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        @Override
        public Builder sslContext(SSLContext sslContext) {
            this.sslContext = sslContext;
            return this;
        }

        @Override
        public Builder proxy(ProxyConfig proxyConfig) {
            this.proxyConfig = proxyConfig;
            return this;
        }

        @Override
        public Builder connectTimeout(int timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        @Override
        public Builder readTimeout(int timeout) {
            this.readTimeout = timeout;
            return this;
        }

        /**
         * Set the socket connection type (defaults to PLAIN)
         * 
         * @param socketType Connection type (PLAIN, SSL, or STARTTLS)
         * @return this Builder instance for method chaining
         */
        public Builder socketType(SocketType socketType) {
            // Null is accepted here but fails when preExecute switches on the type.
            this.socketType = socketType;
            return this;
        }

        /**
         * Set the exception capture flag
         * 
         * @param capture Whether to enable exception capture
         * @return this Builder instance for method chaining
         */
        public Builder captureOnException(boolean capture) {
            this.captureOnException = capture;
            return this;
        }

        @Override
        public UnifiedSocketAdapter build() {

            // No validation happens here. Host and port are checked in preExecute, and sslContext
            // only when an SSL or STARTTLS connection is made.
            return new UnifiedSocketAdapter(this);
        }
    }

}
