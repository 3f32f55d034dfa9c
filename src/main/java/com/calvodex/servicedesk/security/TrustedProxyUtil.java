package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Single source of truth for "who is the real client IP?" across SDP.
 * Reads the operator-registered trusted-proxy allow-list from
 * {@code GlobalConfig} so that every call-site that needs a client IP
 * delegates here.
 *
 * <p>An empty list means no proxy is trusted; {@link #getClientIP} returns
 * the socket peer verbatim. Only IPs an administrator has explicitly
 * registered as trusted proxies are honored.
 */
public final class TrustedProxyUtil {

	private static final String X_FORWARDED_FOR = "X-Forwarded-For";
	private static final String SECURITY_SETTINGS = SecurityConstants.SECURITYSETTINGS;
	private static final String PROXY_CONFIGURED = SecurityConstants.PROXYCONFIGURED;
	private static final String TRUSTED_PROXY_IPS = SecurityConstants.TRUSTEDPROXYIPS;

	private static final Logger LOGGER = Logger.getLogger(TrustedProxyUtil.class.getName());

	private TrustedProxyUtil() {
	}

	/**
	 * Resolves the client IP with the acknowledgment guard:
	 *
	 * <ol>
	 *   <li>Read the operator acknowledgment flag from the global
	 *       configuration.  If the flag is not {@code "true"} an external
	 *       proxy is not configured, so XFF is never trusted regardless of
	 *       the IP allow-list.</li>
	 *   <li>Read the trusted-proxy allow-list only when external proxy presence is
	 *       acknowledged.  If the operator enabled the acknowledgment but left the
	 *       allow-list empty, no IPs are trusted and every request resolves to the
	 *       socket peer.</li>
	 *   <li>Trust XFF only when external proxy is acknowledged and the socket peer
	 *       IS in the allow-list; walk the XFF list right-to-left, skipping all
	 *       trusted-proxy hops, and return the first untrusted hop.</li>
	 * </ol>
	 *
	 * <p>On config unavailability this method fails closed:
	 * no external proxy is trusted, so XFF is ignored and the socket peer is
	 * returned immediately.
	 *
	 * @param request    the inbound HTTP request (must not be null)
	 * @param remoteAddr socket peer supplied by the security framework
	 * @return the real client IP, or {@code remoteAddr} when no trusted proxy applies
	 */
	public static String getClientIP(HttpServletRequest request, String remoteAddr) {
		String xff = request.getHeader(X_FORWARDED_FOR);

		boolean proxyConfigured;
		Set<String> trustedIps;
		try {
		    GlobalConfigUtil gc = GlobalConfigUtil.getInstance();
		    // An absent value defaults to "false". parseBoolean accepts only "true" in any case,
		    // so "yes" counts as false.
		    proxyConfigured = Boolean.parseBoolean(gc.getGlobalConfigValue(
		            PROXY_CONFIGURED, SECURITY_SETTINGS, "false"));
			// The allow-list is read only while the flag is on.
			trustedIps = proxyConfigured ? parseIPs(gc.getGlobalConfigValue
		            (TRUSTED_PROXY_IPS, SECURITY_SETTINGS, "")) : Collections.emptySet();
		} catch (Exception e) {
			// Fail closed: treat as not configured so XFF is never trusted.
			LOGGER.log(Level.WARNING, "Edge-device config unavailable; falling back to socket peer", e);
			proxyConfigured = false;
			trustedIps      = Collections.emptySet();
		}
		if (!proxyConfigured) {
			 // The sighting is recorded only while no proxy is acknowledged. The isSeen check
			 // avoids a shared-cache write on every such request.
			 if (hasXff(request) && !XffSeenFlag.isSeen()) {
				// XFF traffic was observed but no edge-proxy is acknowledged.
				// Record the sighting so the filter can surface a one-time admin hint
				XffSeenFlag.markSeen();
			}
			return remoteAddr;
		}

		// Matching is exact string equality against the configured entries, with no ranges and no
		// address normalization.
		if (remoteAddr == null || !trustedIps.contains(remoteAddr)) {
			// Transport peer is not an acknowledged proxy -- do not read XFF
			return remoteAddr;
		}
		if (xff == null || xff.isEmpty()) {
			return remoteAddr;
		}
		// The list is walked right to left, skipping trusted hops. For trusted {P1, P2}, peer P2
		// and XFF "C, X, P1", X is returned. The leftmost entries are client-supplied and are
		// never preferred.
		String[] hops = xff.split(",");
		for (int i = hops.length - 1; i >= 0; i--) {
			String ip = hops[i].trim();
			// Empty hops, as in "C,,X", are skipped.
			if (ip.isEmpty() || trustedIps.contains(ip)) {
				continue;
			}
			return ip;
		}
		// All XFF hops were trusted proxies -- return the socket peer
		return remoteAddr;
	}

	/**
	 * Convenience overload using {@code request.getRemoteAddr()} as baseline.
	 *
	 * @param request the inbound HTTP request
	 * @return the real client IP, or the socket peer address if no XFF is trusted
	 */
	public static String getClientIP(HttpServletRequest request) {
		return getClientIP(request, request.getRemoteAddr());
	}

	/**
	 * @param request the inbound HTTP request
	 * @return {@code true} when any non-empty {@code X-Forwarded-For} header is present
	 */
	public static boolean hasXff(HttpServletRequest request) {
		String xff = request.getHeader(X_FORWARDED_FOR);
		return xff != null && !xff.trim().isEmpty();
	}

	/**
	 * Parses a comma-separated IP list into a trimmed, non-empty set.
	 *
	 * @param proxyIps comma-separated IP string
	 * @return the resolved trusted-IP set; empty when input is blank
	 */
	private static Set<String> parseIPs(String proxyIps) {
		Set<String> ips = new HashSet<>();
		// Entries are trimmed and blanks dropped, so " A , ,B" gives {A, B} and "" gives the empty
		// set.
		String[] configuredIps = proxyIps.split(",");
		for (String configuredIp : configuredIps) {
			String trimmedIp = configuredIp.trim();
			if (!trimmedIp.isEmpty()) {
				ips.add(trimmedIp);
			}
		}
		return ips;
	}

	/**
	 * Reads the operator acknowledgment flag from the global configuration
	 * with keys {@code "PROXY_CONFIGURED"} / {@code "SECURITY_SETTINGS"}.
	 * Returns {@code false} on missing record or error so callers fail closed.
	 *
	 * @return {@code true} iff external proxy presence has been explicitly acknowledged.
	 */
	public static boolean isExternalProxyConfigured() {
		// This mirrors the flag read in getClientIP. Keep the key, the default and the fallback in
		// step with it.
		try {
			GlobalConfigUtil gc = GlobalConfigUtil.getInstance();
			return Boolean.parseBoolean(gc.getGlobalConfigValue(
					PROXY_CONFIGURED, SECURITY_SETTINGS, "false"));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Edge-device config unavailable; treating edge device as not configured", e);
			return false;
		}
	}
}
