/*
 * Serves a media link whose target path arrives encrypted in the videoKey parameter. doGet
 * decrypts it and checks access for solution videos. It then forwards the request to that path, or
 * to the AuthError page with a localized message. A failure before any path is decoded, or an
 * unexpected error, gets a 404 instead.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ViewMediaServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(ViewMediaServlet.class.getName());
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "ViewMediaServlet doGet invoked");
		try {
			String videoKey = request.getParameter("videoKey")!=null ? request.getParameter("videoKey") : null;
			// Access starts as granted whenever a key is present. Only the solutions module
			// narrows it further, and a missing key leads to the error page.
			Boolean isAuthorized = videoKey!=null;
			String videoUrl = null;
			SDResourceBundle bundle = new SDResourceBundle(request);
			if(videoKey!=null) {
				try {
					Map params = SecurityUtil.getInstance().decryptParamValues(videoKey);
					videoUrl = String.valueOf(params.get("videoKey"));
					
					// The module must sit at index 3 and the numeric ids at 4 and 6. For example,
					// "/a/b/solutions/12/v/34" splits into "", "a", "b", "solutions", "12", "v",
					// "34", giving entity 12 and video 34. A shorter path or a non-numeric id
					// throws into the catch below.
					String[] parts = videoUrl.split("/");
					String module = parts[3];
					Long entityId = Long.parseLong(parts[4]);
					Long videoId = Long.parseLong(parts[6]);
					if("solutions".equalsIgnoreCase(module)) {
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						isAuthorized = sdpBridge.validateVideoUrl(entityId, videoId);
					}
				} catch(Exception e) {
					// If decryption threw, videoUrl is still null and the reply is 404. Once a
					// path exists, later errors only deny access. A map without the entry yields
					// the text "null", not null, so it is denied as well.
					if(videoUrl == null) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND, null);
						return;
					} else {
						logger.log(Level.INFO, "Exception while decoding the videoUrl");
						isAuthorized = false;
					}
				}
			} 
			
			if(isAuthorized) {
				// The forward target is the decrypted path itself.
				request.getRequestDispatcher(videoUrl).forward(request, response);
			} else {
				request.setAttribute("ErrorMsg",bundle.getString("solution.video.mail.error.msg"));
				request.getRequestDispatcher("//jsp//AuthError.jsp").forward(request, response);
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			response.sendError(HttpServletResponse.SC_NOT_FOUND,null);
			logger.log(Level.INFO, "Exception occured while retriving media details ",ex.getMessage());
		}
	}
	
}
