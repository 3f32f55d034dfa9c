/*
 * Extends the EWS client so that each request can carry an OAuth bearer token, and so that HTTPS
 * can use a custom trust store when a module has one configured. getInstance chooses one of four
 * subclasses by direction and auth type: "incoming" is matched case-insensitively, and every other
 * value selects outgoing. Subclasses supply the trust store module name by overriding
 * getCustomTrustStoreModule. The setters for credential id, proxy and trust store module should be
 * called before requests are sent, because prepareCredentials reads those fields on every request.
 */
package com.calvodex.servicedesk.mailutils.ews;

import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;

import java.net.Proxy;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import microsoft.exchange.webservices.data.core.EwsSSLProtocolSocketFactory;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.request.HttpWebRequest;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;

public class CommonExchangeService extends ExchangeService{
	
	private static final Logger LOGGER = Logger.getLogger(CommonExchangeService.class.getName());
	
	/**
	 * When set, every request gets a bearer token fetched for this id; when null, only the base
	 * class credentials are applied.
	 */
	Long oauthCredentialId;
	Proxy proxy;
	String customTrustStoreModule;
	
	protected CommonExchangeService() {
        super();
    }
	
	protected CommonExchangeService(String emailAddress) {
        super();
        configureImpersonation(emailAddress);
    }
	
	public static CommonExchangeService getInstance(String mailConfig, MailAuthType authType) {
		if ("incoming".equalsIgnoreCase(mailConfig)) {
			return (MailAuthType.OAUTH.equals(authType)) ? new IncomingOAuthExchangeService() : new IncomingBasicExchangeService();
		} else {
			return (MailAuthType.OAUTH.equals(authType)) ? new OutgoingOAuthExchangeService() : new OutgoingBasicExchangeService();
		}
	}

	/**
	 * With an address, only the OAuth variants turn on impersonation; the basic variants are built
	 * without it and ignore the address.
	 */
	public static CommonExchangeService getInstance(String mailConfig, MailAuthType authType, String emailAddress) {
		if ("incoming".equalsIgnoreCase(mailConfig)) {
			return (MailAuthType.OAUTH.equals(authType)) ? new IncomingOAuthExchangeService(emailAddress) : new IncomingBasicExchangeService();
		} else {
			return (MailAuthType.OAUTH.equals(authType)) ? new OutgoingOAuthExchangeService(emailAddress) : new OutgoingBasicExchangeService();
		}
	}
	
	protected void configureImpersonation(String emailAddress) {
        if (emailAddress != null && !emailAddress.trim().isEmpty()) {
            this.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.SmtpAddress, emailAddress.trim()));
            LOGGER.log(Level.INFO, "EWS impersonation configured for mailbox access");
        }
    }

	
	/**
	 * Uses the custom trust store only when the subclass returns a module name and that module has
	 * a trust store configured; otherwise it falls back to the library's default registry. Every
	 * failure is logged and rethrown unchecked, so a GeneralSecurityException is wrapped once at
	 * the inner catch and again at the outer one.
	 */
	@Override
	protected Registry<ConnectionSocketFactory> createConnectionSocketFactoryRegistry() {
		LOGGER.log(Level.INFO, "Inside createConnectionSocketFactoryRegistry");
		try {
			String modulename = getCustomTrustStoreModule();
			if(modulename != null && MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(modulename)) {
				LOGGER.log(Level.INFO, "Inside custom Truststore initialization for the EwsSSLProtocolSocketFactory");
				try {
					//added for ews ssl based request for custom truststore cert
					X509TrustManager trustManager = MailPKIXPathUtil.getInstance().getTrustStoreForModule(modulename);
					final RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
					// Plain HTTP is registered unchanged, so the custom trust manager applies only
					// to https connections.
					registryBuilder.register("http", new PlainConnectionSocketFactory());
					registryBuilder.register("https", EwsSSLProtocolSocketFactory.build(trustManager));
					LOGGER.log(Level.INFO, "Finished setting EwsSSLProtocolSocketFactory for registry");
					return registryBuilder.build();
				} catch (GeneralSecurityException e) {
	                throw new RuntimeException("Could not initialize ConnectionSocketFactory instances for HttpClientConnectionManager", e);
	            }
			}
			return super.createConnectionSocketFactoryRegistry();
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while creating Connection Socket FactoryRegistry", e);
			throw new RuntimeException(e.getMessage(), e);
		}
    }
	
	/**
	 * Returning null here sends the registry down the default path; subclasses override this to
	 * name their module.
	 */
	protected String getCustomTrustStoreModule() {
		return null;
	}
	
	public void setOauthCredentialId(Long oauthCredentialId) {
		this.oauthCredentialId = oauthCredentialId;
	}
	
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
	
	public void setCustomTrustStoreModule(String customTrustStoreModule) {
		this.customTrustStoreModule = customTrustStoreModule;
	}
	
	/**
	 * Runs the base credential setup first, then puts the Authorization header, which replaces any
	 * value the base call set under that key. A token lookup failure becomes a
	 * ServiceLocalException, so the request fails instead of going out without the token.
	 */
	@Override
    protected void prepareCredentials(HttpWebRequest request) throws ServiceLocalException, URISyntaxException {
        super.prepareCredentials(request);

        Map<String, String> httpHeaders = request.getHeaders();
        if (oauthCredentialId != null) {
        	try {
        		LOGGER.log(Level.FINE, "Going to get valid access token");
        		// The lookup receives the module set through setCustomTrustStoreModule, which is a
        		// separate value from the one getCustomTrustStoreModule returns for the socket
        		// registry.
        		OauthTokens tokens = OauthMailUtil.getInstance().getValidAccessToken(oauthCredentialId, proxy, customTrustStoreModule);
        		String accessToken = tokens.getAccessToken().toAuthorizationHeader();
        		httpHeaders.put("Authorization", accessToken);
        		LOGGER.log(Level.FINE, "Authorization header is set");
        	} catch (Exception e) {
        		LOGGER.log(Level.SEVERE, "Exception while getting access token", e);
        		throw new ServiceLocalException("Unable to obtain OAuth access token", e);
        	}
        }
    }

}
