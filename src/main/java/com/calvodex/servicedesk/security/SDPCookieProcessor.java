/*
 * Tomcat cookie processor that rewrites each Set-Cookie header to carry the SameSite value read
 * from SAMESITECOOKIE and to add Secure on non-HTTP requests.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.http.SameSiteCookies;

public class SDPCookieProcessor extends Rfc6265CookieProcessor{

	private String sameSiteValue = null;

	public SDPCookieProcessor() {
		try{
			sameSiteValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMESITECOOKIE", "SECURITY_SETTINGS");
			sameSiteValue = SameSiteCookies.fromString(sameSiteValue).getValue();
		}
		catch (Exception e) {
			e.printStackTrace();
			// With null, generateHeader still strips the parent's SameSite but appends none.
			sameSiteValue = null;
		}
	}
	
	@Override
	public String generateHeader(Cookie cookie, HttpServletRequest request) {
		String cookieHeader = super.generateHeader(cookie, request);
		// Drop the SameSite attribute added by the parent so the configured one can be applied
		if(cookieHeader.matches(".*(; SameSite=(Strict|Lax|None))$")){
			// The regex requires SameSite to be the last attribute, so the last semicolon starts
			// it: "a=b; Path=/; SameSite=Lax" becomes "a=b; Path=/".
			cookieHeader = cookieHeader.substring(0, cookieHeader.lastIndexOf(";"));
		}
		boolean isNone = "none".equalsIgnoreCase(sameSiteValue);
		boolean isHTTP = request.getScheme().equalsIgnoreCase("http");
		// Only None over plain HTTP is left off; "Strict" or "Lax" is added on every scheme.
		if(sameSiteValue != null && (!isNone || !isHTTP)) {
			cookieHeader += ("; SameSite="+sameSiteValue);
		}
		if(!isHTTP) {
			// Cookies already marked secure are skipped, because the parent header already carries
			// Secure for them.
			if(!cookie.getSecure()) {
				cookieHeader += ("; Secure");
			}
		}
		return cookieHeader;
	}
}
