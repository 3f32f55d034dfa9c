/*
 * Fluent contract for setting host, port, TLS, proxy and timeouts. Each setter returns B, so a
 * chain keeps the concrete builder type until build().
 */
package com.calvodex.servicedesk.connection;

import javax.net.ssl.SSLContext;

public interface AdapterBuilder<T, B extends AdapterBuilder<T, B>> {
	B host(String host);

	B port(int port);

	B sslContext(SSLContext sslContext);

	B proxy(ProxyConfig proxyConfig);

	B connectTimeout(int millis);

	B readTimeout(int millis);

	ProtocolAdapter<T> build();
}
