package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.util.UserAgentReader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Counts the logins by browser (BrowserLoginCount), from the User-Agent of the login request.
 */
public class BrowserCountUtil {

	private static final Logger LOGGER = Logger.getLogger(BrowserCountUtil.class.getName());
	private static BrowserCountUtil instance = null;

	public static synchronized BrowserCountUtil getInstance() {
		if (instance == null) {
			instance = new BrowserCountUtil();
		}
		return instance;
	}

	public void storeBrowserLogin(HttpServletRequest request) {
		String browser = getBrowser(request.getHeader("User-Agent"));
		try (Connection conn = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO BrowserLoginCount (BROWSER, LOGINCOUNT) VALUES (?, 1) "
						+ "ON CONFLICT (BROWSER) DO UPDATE SET LOGINCOUNT = BrowserLoginCount.LOGINCOUNT + 1")) {
			ps.setString(1, browser);
			ps.executeUpdate();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to count the login of browser " + browser, e);
		}
	}

	String getBrowser(String userAgent) {
		String browser = new UserAgentReader(userAgent).getBrowserName();
		return browser == null ? "Other" : browser;
	}
}
