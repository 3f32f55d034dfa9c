/*
 * Answers a POST carrying a user name, handshake key and product name with a JSON body holding
 * "result" and "message". The key is first posted to the named product's HSKeyAuthenticator
 * servlet, if that product is integrated. Only an exact "SUCCESS" reply lets the request go on to
 * resolve the user and run the requested ACTION. Any other handshake reply becomes the message, so
 * remote text and exception messages reach the caller. "result" stays "failure" unless
 * GET_TEMPLATES completes.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.adventnet.servicedesk.utils.HeaderUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SDPAPIUnAuthenticatedServlet extends HttpServlet {

	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger(SDPAPIUnAuthenticatedServlet.class.getName());
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {

	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {

		String userName = request.getParameter("USER_NAME");
		String hand_shake_key = request.getParameter("HANDSHAKE_KEY");
		String product = request.getParameter("PRODUCT_NAME");
		
		String hand_shake_result = null;
		// Only the GET_TEMPLATES branch changes this, so every other path, including errors,
		// reports "failure".
		String result = "failure";
		String message = null;
	    JSONObject outputObj = new JSONObject();
	    
		try {
			hand_shake_result = getHandShakeResult(hand_shake_key, userName, product);
		} catch (Exception e) {
			e.printStackTrace();
			// getHandShakeResult already turns its own exceptions into a returned string, so this
			// catch only covers anything thrown outside its try block.
			hand_shake_result = e.getMessage();
		}

		out.log(Level.INFO,"hand_shake_result::::::::;" + hand_shake_result);

		// The match is exact and case-sensitive: a reply such as "success" or "Product is not
		// integrated with SDP" falls through to the final else and is echoed as the message.
		if ("SUCCESS".equals(hand_shake_result)) //only valid users
		{
			Long userId = null; 

			try {
				userId = ServiceDeskUtil.getInstance().getUserIdForName(userName);
				SDResourceBundle bnd = new SDResourceBundle(request);
				out.log(Level.INFO,"userId::::::::;" + userId);

				if (userId != null) {
					String action = request.getParameter("ACTION");
					out.log(Level.INFO,"action::::" + action);

					if ("GET_TEMPLATES".equals(action)) {
						// Templates are fetched for the resolved user id and nested under
						// "template_obj" next to result and message.
						JSONObject templateObj = ServiceCatalogUtil.getInstance().getUserTemplatesJSON(null,userId);
						result = "success";
						message = "Request Templates fetched succesfully";
						outputObj.put("template_obj",templateObj);
					} else {
						message = "Action is not supported";
					}
					
				} else {
					// A user name that resolves to no id gets the localized message from the
					// request's bundle instead of a result.
					message = bnd.getString("sdp.admin.costcenter.userexists.error");
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
			}
		} else if ("FAILED".equals(hand_shake_result)) {
			message = "Improper Handshake key";
		} else {
			message = hand_shake_result;
		}
	    
	    outputObj.put("result",result);
	    outputObj.put("message",message);
		response.setContentType("text/JSON");
		response.setCharacterEncoding("UTF-8");

	    // This local writer shadows the static logger named out for the rest of the method.
	    PrintWriter out = response.getWriter();
	    out.print(outputObj.toString());
	    out.close();
	    return;
	}
	
	/**
	 * Returns the remote product's response body, a fixed text when the product is not integrated,
	 * or an exception's message, since everything runs inside the try block.
	 */
	private String getHandShakeResult(String hand_shake_key, String loginName, String product_name) throws Exception {

		String result = null;
		String url = null;
		
		try {
			boolean isProductIntegrated = ApplicationsUtil.getInstance().isProductIntegrated(product_name);
			out.log(Level.INFO,"product::::::::;" + product_name + " is integrated with SDP:::" + isProductIntegrated);

			if (isProductIntegrated) {
				url = ApplicationsUtil.getInstance().getBaseProductURL(product_name);
				// String.valueOf turns a missing key into the text "null", which is then
				// form-encoded and sent as the HANDSHAKE_KEY value.
				String postContent = "HANDSHAKE_KEY=" + URLEncoder.encode(String.valueOf(hand_shake_key), "UTF-8");
				result = CommonUtil.getInstance().getResponseObjectFromURL(url + "/servlets/HSKeyAuthenticator", "POST", postContent);
				out.log(Level.INFO,"response from other ME Product:::::::::::" + result);
			} else {
				result = "Product is not integrated with SDP";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = e.getMessage();
		}
		return result;
	}

}
