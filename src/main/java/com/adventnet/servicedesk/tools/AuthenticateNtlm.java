/*
 * A Tomcat valve that records each request's arrival time and URI, and runs an NTLM challenge on
 * form-login posts. For a POST to a j_security_check URL whose Authorization header carries an
 * NTLM Type 1 message, it replies with a Type 2 challenge and an empty 401, which commits the
 * response. A committed response stops the chain here. Any other request passes unchanged to the
 * next valve.
 */
package com.adventnet.servicedesk.tools;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.util.Base64;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class AuthenticateNtlm extends ValveBase
{
	private static Logger logger = Logger.getLogger(AuthenticateNtlm.class.getName());

	/**
	 * Shared by all requests; supplies the eight random challenge bytes put into each Type 2
	 * message.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private String defaultDomain;

	private boolean enableBasic = true;

	private boolean insecureBasic = true;

	private String realm = "PasswordManager Pro";

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		 HttpServletRequest req = (HttpServletRequest) request;
		 // Arrival time in milliseconds, exposed to later code as the request attribute
		 // "RequestTimeLapse".
		 Long timeLapse = System.currentTimeMillis();
		 req.setAttribute("RequestTimeLapse", timeLapse);
	     HttpServletResponse resp = (HttpServletResponse) response;
		 // Must run before any request parameter is read, or the servlet container has already
		 // chosen the body's decoding.
		 req.setCharacterEncoding("UTF-8");//No I18N	     
		 String url = req.getRequestURI();
	     
		 // getSession() creates a session when none exists, so every request through this valve
		 // ends up with one holding "baseURL".
		 HttpSession ssn = req.getSession();
		logger.log(Level.FINE,  "req url::{0}", url);
	     ssn.setAttribute("baseURL", url);
		logger.log(Level.FINE,  "url inside AuthenticateNtlm--->" + url);
		
		if(url.contains("j_security_check"))
		{
			// The challenge is skipped only when the session's SkipNV2Filter attribute is the
			// String "true".
			if(ssn.getAttribute("SkipNV2Filter") == null || !"true".equals(ssn.getAttribute("SkipNV2Filter")))
			{
				if(request instanceof HttpServletRequest && ((HttpServletRequest)request).getMethod().equalsIgnoreCase("POST")) {
					logger.log(Level.INFO, "NTLM Challenge to get postdata from IE After validation");//No I18N
					//If Url Contains j_security_check.do then that is post data from IE. So ensure that post data also gone through NTML Challenge.
					HttpServletRequest httpRequest = (HttpServletRequest)request;
					String msg = httpRequest.getHeader("Authorization");//No I18N
		            
					if(msg != null && msg.startsWith("NTLM ")) //No I18N
			   		{
						// Strips the five-character "NTLM " prefix before decoding the base64
						// token.
						byte[] src = Base64.decode(msg.substring(5));
						// NTLMSSP messages begin with an eight-byte signature, so byte 8 is the
						// low byte of the message type; 1 marks a Type 1 (negotiate) message.
						if(src[8] == 1)
						{	
							logger.log(Level.INFO, "url inside AuthenticateNtlm--->" + url);
							
							HttpServletResponse httpResponse = (HttpServletResponse) response;
							Type1Message type1 = new Type1Message(src);
							byte[] challenge = new byte[8];
							RANDOM.nextBytes(challenge);
							// The Type 2 message takes its flags from the client's Type 1 message;
							// the target is passed as null.
							Type2Message type2 = new Type2Message(type1, challenge, null);
							msg = Base64.encode(type2.toByteArray());
							httpResponse.setHeader("WWW-Authenticate", "NTLM " + msg);//No I18N
							httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
							httpResponse.setContentLength(0);
							// Flushing commits the 401 with its WWW-Authenticate header. The
							// client's next request is meant to carry the NTLM Type 3 answer.
							httpResponse.flushBuffer();
						}
					}
				}
			}
		}
		
		// Only a request that got the Type 2 challenge above has a committed response at this
		// point, so only that request is kept from later valves.
		if( !response.isCommitted() ){
		   
		    getNext().invoke(request, response);   
		}    
	}
	
	
}
