/*
 * Runs one TLS handshake against the target in a HandshakeRequest and reports the result as a
 * HandshakeResponse. It builds an SSLContext around a recording trust manager, then picks either
 * the HTTP client adapter or the socket adapter by protocol and runs the handshake through
 * ProtocolExecutor. A ConnectionException becomes a failed response that still carries the
 * captured chain; any other exception goes to the caller. Timeouts come from a shared
 * "custom_truststore" config that is read once when the class loads.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.calvodex.servicedesk.connection.ConnectionException;
import com.calvodex.servicedesk.connection.JavaNetHttpClientAdapter;
import com.calvodex.servicedesk.connection.ProtocolAdapter;
import com.calvodex.servicedesk.connection.ProtocolExecutor;
import com.calvodex.servicedesk.connection.SocketType;
import com.calvodex.servicedesk.connection.UnifiedSocketAdapter;
import com.calvodex.servicedesk.setup.util.SDPTrustManager;
import com.calvodex.servicedesk.utils.HTTPTimeoutConfig;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

public class Handshaker {
    private static final Logger LOGGER = Logger.getLogger(Handshaker.class.getName());
    /**
     * Read once in the static initializer; it must hold integer keys connectionTimeout and
     * socketTimeout, or getInt throws on each handshake.
     */
    private static final JSONObject CONNECTION_CONFIG = HTTPTimeoutConfig.getTimeoutConfig("custom_truststore");

    public static HandshakeResponse handshake(HandshakeRequest request) throws Exception {
        LOGGER.log(Level.INFO, "Going to build adapter for handshake " + request.getProtocol().name());
        /*
         * The trust manager is built from the request's trust store and records
         * the certificate chain seen during the handshake, so the chain is
         * available in the response whether or not the handshake succeeds.
         */
        SSLContext context = SSLContext.getInstance("TLS");
        SDPTrustManager tm = SDPTrustManager.newInstance(request.getTrustStore());
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the provider use its default.
        context.init(null, new TrustManager[]{tm}, null);
        int connectTimeout = CONNECTION_CONFIG.getInt("connectionTimeout");
        int readTimeout = CONNECTION_CONFIG.getInt("socketTimeout");

        HandshakeResponse.Builder responsebuilder = new HandshakeResponse.Builder();
        try {
            if(request.getProtocol().equals(HandshakeRequest.PROTOCOL.HTTPS)) {
                JavaNetHttpClientAdapter.Builder builder = JavaNetHttpClientAdapter.builder();
                // The proxy from the request is passed as is, so a request built without one hands
                // null to the adapter.
                builder.proxy(request.getProxy()).sslContext(context).connectTimeout(connectTimeout).readTimeout(readTimeout); // timeouts from the custom_truststore timeout config
                ProtocolAdapter<HttpClient> adapter = builder.build();
                ProtocolExecutor.execute(adapter, (httpclient) -> {
                    // The request host is a full URL here; a plain GET with the body discarded is
                    // enough, because sending it forces the TLS handshake. The per-request timeout
                    // treats readTimeout as seconds.
                    HttpRequest httpRequest = HttpRequest.newBuilder().uri(URI.create(request.getHost()))
                            .GET().timeout(Duration.ofSeconds(readTimeout)).build();
                    LOGGER.log(Level.INFO, "Starting SSL handshake...");
                    httpclient.send(httpRequest, HttpResponse.BodyHandlers.discarding());
                    LOGGER.log(Level.INFO, "No errors, certificate is already trusted");
                });
            } else {
                // With STARTTLS the adapter opens the plain connection before upgrading; otherwise
                // the socket is TLS from the start.
                ProtocolAdapter<Socket> adapter = UnifiedSocketAdapter.builder()
                        .proxy(request.getProxy()).sslContext(context).connectTimeout(connectTimeout)
                        .readTimeout(readTimeout)
                        .host(request.getHost()).port(request.getPort())
                        .socketType(request.isStarttls() ? SocketType.STARTTLS : SocketType.SSL)
                        .build();
                ProtocolExecutor.execute(adapter, (socket) -> {
                    LOGGER.log(Level.INFO, "Starting SSL handshake...");
                    // The cast assumes the adapter hands back an SSLSocket for both socket types.
                    SSLSocket sslSocket = (SSLSocket) socket;
                    // The handshake is started explicitly so that a trust failure surfaces here,
                    // inside the executor, rather than on a later read or write.
                    sslSocket.startHandshake();
                    LOGGER.log(Level.INFO, "No errors, certificate is already trusted");
                });
            }
            // Reached only when the executor returns normally; the chain is read after the
            // handshake so the trust manager has recorded it.
            responsebuilder.setSuccess(true).setCertificateChain(tm.getCertificateChain());
        } catch (ConnectionException e) {
            // Only ConnectionException is caught; the chain is still attached so the failed
            // response can show which certificates were presented.
            responsebuilder.setException(e).setCertificateChain(tm.getCertificateChain());
        }
        return responsebuilder.build();
    }
}
