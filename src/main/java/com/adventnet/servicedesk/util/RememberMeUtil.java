/*
 * Manages remember-me logins: one RememberMeDetails row per user and browser/OS pair, plus cookies
 * that let a returning browser be recognised without a password. After a successful login,
 * addOrRemoveDetailsAfterSuccess inserts a placeholder row and puts its USERID and REMEMBERMEID in
 * the session, or deletes the user's row when the checkbox is off. updateRememberMeDetails then
 * gives that row a fresh GUID and token and sets three cookies. On a later visit,
 * hasValidAuthToken finds the row by the GUID cookie, rebuilds the second cookie's name from
 * agent, login name and GUID, and compares its value with a hash of the stored token and time. The
 * session attributes "matchedUserId" and "rememberMeID" carry the row between these calls, and the
 * remove methods clear cookies and rows.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Has no instance fields, only the static logger, so every method works from its arguments, the
 * session and the database.
 */
public class RememberMeUtil{

	private static java.util.logging.Logger logger= java.util.logging.Logger.getLogger(RememberMeUtil.class.getName()); 

	public boolean isEnabled(HttpServletRequest request) throws Exception{
		
		logger.log(Level.INFO, "inside of ---> isEnabled method from RememberMeUtil : {0}", request.getParameter("checkbox"));
		
		// True only when the parameter is present with the exact value "checkbox"; a missing
		// parameter gives null, and equals(null) is false.
		return "checkbox".equals(request.getParameter("checkbox"));
	}
	
	public boolean isRememberMeEnabled(HttpServletRequest request) throws Exception{
		
		logger.log(Level.INFO, "inside of ---> isRememberMeEnabled method from RememberMeUtil");
		
		// The agent comes from getUserAgentFromDB, which prefers the one stored on the GUID
		// cookie's row over the one parsed from the header.
		Criteria cri = new Criteria(Column.getColumn("RememberMeDetails", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
		
		cri=cri.and(Column.getColumn("RememberMeDetails", "USERAGENT"), getUserAgentFromDB(request), QueryConstants.EQUAL);
		
		DataObject dObject = DataAccessUtil.getInstance().get("RememberMeDetails", cri);
		
		if (dObject.containsTable("RememberMeDetails")) {
			
			logger.log(Level.INFO, "isRememberMeEnabled : true");
			
			return true;
		}
		
		return false;
	}
	
	public DataObject getRememberMeDetails (HttpServletRequest request) throws Exception{	

		// The GUID in this cookie is the USERUNIQUEID key; rows not yet filled by
		// updateRememberMeDetails hold "-" there instead.
		String guID = this.getCookieValue(request, "febbc30d");
		
		logger.log(Level.INFO, "inside of ---> getRememberMeDetails method from RememberMeUtil, guID : {0}", guID);
		
		Criteria cri = new Criteria(Column.getColumn("RememberMeDetails", "USERUNIQUEID"), guID, QueryConstants.EQUAL);
		
		return DataAccessUtil.getInstance().get("RememberMeDetails",cri);
	}
	
	public boolean hasValidAuthToken(HttpServletRequest request) throws Exception {
		
		return hasValidAuthToken(request, this.getRememberMeDetails(request));
	}

	/**
	 * Takes the already-loaded DataObject so hasValidAuthTokenAndMatches can validate and compare
	 * user ids with a single lookup.
	 */
	private boolean hasValidAuthToken(HttpServletRequest request, DataObject dObject) throws Exception {
		
		logger.log(Level.INFO, "inside of ---> hasValidAuthToken method from RememberMeUtil");

		if (dObject.containsTable("RememberMeDetails")) {

			Row rowObj = dObject.getFirstRow("RememberMeDetails");
			
			// Rows aged out by removeExpiredRememberMeDetails have ISVALID false and fail here
			// even with correct cookies.
			boolean isValid = (Boolean) rowObj.get("ISVALID");
			
			if (isValid) {
				
				String secondaryCookieName = null;
				
				String userAgent = (String)rowObj.get("USERAGENT");
				String loginName = ServiceDeskUtil.getInstance().getLoginNameFor((Long)rowObj.get("USERID")).toString();
				String userUniqueID = (String)rowObj.get("USERUNIQUEID");
				if(userAgent!=null && userUniqueID!=null && loginName!=null){
					// Same naming rule as updateRememberMeDetails: the first 10 hex digits of
					// SHA-256 over agent, login name and GUID, behind the prefix "mesdp". If the
					// digest began 0123456789ab, the cookie would be "mesdp0123456789".
					secondaryCookieName = encryptData(userAgent+loginName+userUniqueID).substring(0, 10);
				}
				
				String secondaryCookieValue = null;

				if (secondaryCookieName != null) {
					secondaryCookieValue = getCookieValue(request, "mesdp"+secondaryCookieName);
				}

				logger.log(Level.INFO, "secondaryCookieName : {0};", secondaryCookieName);
				
				if (secondaryCookieValue != null) {
					
					String authToken = (String) rowObj.get("AUTHTOKEN");
	
					Long lastAuthTime = (Long) rowObj.get("LASTAUTHENTICATEDTIME");
					
					// The cookie must hold SHA-256 of AUTHTOKEN followed by LASTAUTHENTICATEDTIME
					// in decimal, the value updateRememberMeDetails writes; each update changes
					// both, so a cookie from before it no longer matches.
					if (secondaryCookieValue.equals(encryptData(authToken+lastAuthTime.toString()))) {
						
						logger.log(Level.INFO, "######cookie verified");
						
						// These attributes let a following updateRememberMeDetails call find and
						// rotate this same row.
						request.getSession().setAttribute("matchedUserId", rowObj.get("USERID"));
						
						request.getSession().setAttribute("rememberMeID", rowObj.get("REMEMBERMEID"));
						
						return true;
					}
				}
			}

		}
		
		return false;
	}

	/**
	 * Returns the SHA-256 digest of the string's bytes in the platform charset as 64 lowercase hex
	 * characters; any exception is printed and null returned, and callers that take substring(0,
	 * 10) of the result would then throw.
	 */
	public String encryptData(String secretData) throws Exception {

		try {

			MessageDigest md = MessageDigest.getInstance("SHA-256");

			md.update(secretData.getBytes());

			byte[] bytes = md.digest();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {

				// Adding 0x100 makes every value three hex digits so substring(1) keeps exactly
				// two with a leading zero: byte 0x0a gives 10 + 256 = 266, "10a", then "0a".
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			
			logger.log(Level.INFO, "inside of ---> encryptData from RememberMeUtil");

			return sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Ensures a row exists for this user and parsed agent, then records its ids in the session
	 * whether it was found or newly inserted.
	 */
	public void addRememberMeDetails(HttpServletRequest request, Long userId) throws Exception {
		
		String userAgent = getUserAgent(request.getHeader("User-Agent"));
		
		logger.log(Level.INFO, "inside of ---> addRememberMeDetails from RememberMeUtil, USERID : {0}; USERAGENT : {1}", new Object[] {userId, userAgent});

		Row rowObj = null;

		Criteria criteria = new Criteria(Column.getColumn("RememberMeDetails", "USERID"), userId, QueryConstants.EQUAL);
		
		criteria=criteria.and(Column.getColumn("RememberMeDetails", "USERAGENT"), userAgent, QueryConstants.EQUAL);
		
		DataObject dObject = DataAccessUtil.getInstance().get("RememberMeDetails", criteria);
				
		if (!dObject.containsTable("RememberMeDetails")) {
			
			// "-" marks a placeholder row; addOrRemoveDetailsAfterSuccess deletes every row
			// holding it when an insert fails, and updateRememberMeDetails later replaces it with
			// a real GUID and token.
			String emptyData = "-";
			
			dObject = DataAccessUtil.getInstance().constructDataObject();

			rowObj = new Row("RememberMeDetails");

			rowObj.set("USERID", userId);
			rowObj.set("USERUNIQUEID", emptyData);
			rowObj.set("AUTHTOKENID", emptyData);
			rowObj.set("AUTHTOKEN", emptyData);
			// CREATEDTIME is the start point for both the expiry in removeExpiredRememberMeDetails
			// and the shrinking cookie lifetime in updateRememberMeDetails.
			rowObj.set("CREATEDTIME", System.currentTimeMillis());
			rowObj.set("LASTAUTHENTICATEDTIME", System.currentTimeMillis());
			rowObj.set("IPADDRESS",  request.getRemoteAddr());
			rowObj.set("USERAGENT", userAgent);
			
			dObject.addRow(rowObj);
			
			dObject = DataAccessUtil.getInstance().add(dObject);
		}
		
		// REMEMBERMEID is never set above, so on insert it is read from the DataObject that add
		// returns.
		rowObj = dObject.getFirstRow("RememberMeDetails");
		
		request.getSession().setAttribute("matchedUserId", rowObj.get("USERID"));
		
		request.getSession().setAttribute("rememberMeID", rowObj.get("REMEMBERMEID"));
	}
	
	/**
	 * Deletes only rows for this user and the agent from getUserAgentFromDB; cookies and session
	 * attributes are left as they are.
	 */
	public void removeRememberMeDetails(HttpServletRequest request, Long userId) throws Exception {
		
		String userAgent =  getUserAgentFromDB(request);
		
		logger.log(Level.INFO, "inside of ---> ###removeRememberMeDetails from RememberMeUtil, USERID : {0}; USERAGENT : {1}", new Object[] {userId, userAgent});
		
		Criteria criteria = new Criteria(Column.getColumn("RememberMeDetails", "USERID"), userId, QueryConstants.EQUAL);
		
		criteria=criteria.and(Column.getColumn("RememberMeDetails", "USERAGENT"), userAgent, QueryConstants.EQUAL);
		
		DataAccessUtil.getInstance().delete(criteria);
 	}

	/**
	 * With the GUID cookie present, finds the row by GUID, then by agent, user and IP, then by
	 * agent and user, and removes cookies and row; without it, only the other login cookies are
	 * cleared when "username" is set. Exceptions are printed, not rethrown.
	 */
	public void removeRememberMeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {

			try {
				
				String cookieValue = this.getCookieValue(request, "febbc30d");
				
				logger.log(Level.INFO, "inside of ---> ###removeRememberMeDetails from RememberMeUtil, febbc30d cookieValue : {0};", cookieValue);
				
				if(cookieValue!=null){
					
					DataObject dObject = this.getRememberMeDetails(request);
				
					if (!dObject.containsTable("RememberMeDetails")) {
						
						//fallback - match by user agent, user and IP address
						
						Criteria criteria = new Criteria(Column.getColumn("RememberMeDetails", "USERAGENT"), this.getUserAgentFromDB(request), QueryConstants.EQUAL);
						
						criteria=criteria.and(Column.getColumn("RememberMeDetails", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
						
						dObject = DataAccessUtil.getInstance().get("RememberMeDetails", criteria.and(Column.getColumn("RememberMeDetails", "IPADDRESS"), request.getRemoteAddr(), QueryConstants.EQUAL));
						
						if (!dObject.containsTable("RememberMeDetails")) {
							
							//fallback - match without the IP address
							
							dObject = DataAccessUtil.getInstance().get("RememberMeDetails", criteria);
						}		
				}
		
					// dObject can still be empty here, in which case the private overload does
					// nothing.
					removeRememberMeDetails(dObject, request, response);
		}else if(this.getCookieValue(request, "username")!=null) {
			  this.deleteCookie(request, response, "username");
			  this.deleteCookie(request, response, "password");
			  this.deleteCookie(request, response, "singlesignon");
			  this.deleteCookie(request, response, "signedin");
			  this.deleteCookie(request, response, "localAuthWithDomain");
			  this.deleteCookie(request, response, "domainname");
			}
			
		}catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * The "mesdp" cookie name is recomputed from the row's stored agent, user and GUID, so it
	 * matches the name set by updateRememberMeDetails only while those fields are unchanged.
	 * "matchedUserId" stays in the session; only "rememberMeID" is removed.
	 */
	private void removeRememberMeDetails(DataObject dObject, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			
			logger.log(Level.INFO, "inside of ---> ###removeRememberMeDetails from RememberMeUtil, dObject : {0};", dObject);
			
			if (dObject.containsTable("RememberMeDetails")) {
				
				Row rowObj = dObject.getFirstRow("RememberMeDetails");
				
				deleteCookie(request, response, "_rem");
				
				deleteCookie(request, response, "febbc30d");
				
				deleteCookie(request, response, "mesdp"+encryptData(
						(String)rowObj.get("USERAGENT")+ServiceDeskUtil.getInstance().getLoginNameFor( (Long)rowObj.get("USERID"))+rowObj.get("USERUNIQUEID")).substring(0, 10));
				
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERMEID"), rowObj.get("REMEMBERMEID"), QueryConstants.EQUAL));
				
				request.getSession().removeAttribute("rememberMeID");
			}
		}
		
			catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * validity is in days and becomes seconds: 45 gives 60*60*24*45 = 3,888,000. Path "/" matches
	 * the path deleteCookie sets, which expiring a cookie depends on. Values above 24,855 days
	 * overflow int.
	 */
	public void createCookie(HttpServletResponse response, String cookieName, String cookieValue, int validity) throws Exception {
		
		try {
			
			logger.log(Level.INFO, "inside of ---> createCookie from RememberMeUtil, cookieName : {0};", cookieName);
			
			Cookie cookie = new Cookie(cookieName, cookieValue);
			cookie.setPath("/");
			cookie.setMaxAge(60 * 60 * 24 * validity);
			
			cookie.setHttpOnly(true);
			
			response.addCookie(cookie);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteCookie(HttpServletRequest request, HttpServletResponse response, String cookieName) throws Exception {
		
		logger.log(Level.INFO, "inside of ---> deleteCookie from RememberMeUtil, cookieName : {0};", cookieName);
		
		deleteCookie(request, response, cookieName,true);
	}
	
	/**
	 * Expires cookies by sending back the request's own cookie with max age 0 and path "/", so
	 * only cookies the browser sent are affected. With isExactMatch false the name is a prefix:
	 * "mesdp" would expire every cookie starting with it. A null name or no cookies does nothing.
	 */
	public void deleteCookie(HttpServletRequest request, HttpServletResponse response, String cookieName, boolean isExactMatch) throws Exception {
		
		try {
			
			logger.log(Level.INFO, "inside of ---> ####deleteCookie from RememberMeUtil, cookieName : {0};", cookieName);
			
			Cookie[] cookies = request.getCookies();
			if (cookies != null && cookieName!=null) {
				for (Cookie cookie : cookies) {
					if(isExactMatch){
						if (cookieName.equals(cookie.getName())) {
							cookie.setPath("/");
							cookie.setMaxAge(0);
							response.addCookie(cookie);
						}
					}
					else{
						if(cookie.getName().startsWith(cookieName)){
							cookie.setPath("/");
							cookie.setMaxAge(0);
							response.addCookie(cookie);
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Ends the user's sessions, the remember-me ones too (the request that asks it changes nothing). */
	public void removeAllActiveSessions(javax.servlet.http.HttpServletRequest request, Long userId) throws Exception {
		removeAllActiveSessions(userId);
	}

	/**
	 * removeRememberMeDetails(Long) prints its own exceptions, so the MDHUsers call still runs if
	 * the row delete fails.
	 */
	public void removeAllActiveSessions(Long userId) throws Exception {
		
		logger.log(Level.INFO, "inside of ---> removeAllActiveSessions from RememberMeUtil, userId : {0};", userId);
		
		this.removeRememberMeDetails(userId);
				 
		MDHUsers.getInstance().removeAllActiveSessions(userId);
	}

	/**
	 * Left-joins AaaLogin to AaaAccount on LOGIN_ID for this user and returns the first
	 * ACCOUNT_ID, or null when no account row comes back.
	 */
	public Long getAccountID (Long userID) throws Exception{
		
		Long accountID = null;
		
		SelectQueryImpl sql =  new SelectQueryImpl(new Table("AaaLogin"));
			
			sql.addSelectColumn(new Column("AaaLogin","*"));
			
			sql.addSelectColumn(new Column("AaaAccount","*"));
			
			sql.addJoin(new Join ("AaaLogin", "AaaAccount", 	new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"} , Join.LEFT_JOIN));
			
			sql.setCriteria(new Criteria(new Column("AaaLogin","USER_ID"), userID, QueryConstants.EQUAL));
			
			DataObject dObject = DataAccessUtil.getInstance().get(sql);
			
			if(dObject.containsTable("AaaAccount")){
				
				accountID = (Long)dObject.getFirstValue("AaaAccount", "ACCOUNT_ID");
			}
			
			return accountID;
		
		
	}

	public void removeRememberMeDetails(Long userId) throws Exception {
		
		try {
			
			logger.log(Level.INFO, "inside of ---> ##removeRememberMeDetails from RememberMeUtil, userId : {0};", userId);
			
			// Matches on USERID alone, so rows for every agent of this user go.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERID"), userId, QueryConstants.EQUAL));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks rows invalid rather than deleting them; age counts whole days since CREATEDTIME, not
	 * since the last login. The limit is the cached SECURITY_SETTINGS / JUNK_COOKIE_EXPIRE_DATE
	 * value, or 45 when that row is absent.
	 */
	public void removeExpiredRememberMeDetails() throws Exception {
		
		try {
			
			logger.log(Level.INFO, "inside of ---> removeExpiredRememberMeDetails from RememberMeUtil");
			
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RememberMeDetails"));
			
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "REMEMBERMEID"));
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "USERID"));
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "CREATEDTIME"));
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "LASTAUTHENTICATEDTIME"));
			query.addSelectColumn(Column.getColumn("RememberMeDetails", "ISVALID"));
			
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			
			if(dObject.containsTable("RememberMeDetails")){
				
				Long currentTime = System.currentTimeMillis();
				
				Row rowObj = null;
				Long createdTime = null;
				Long lastAuthTime = null;
				Long expiryTime = null;	
				Long expiryDays = null;
				Long maxExpiryDays = 45L;
				
				DataObject cookieDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
	            Criteria crit=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SECURITY_SETTINGS",QueryConstants.EQUAL);
	            crit=crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"JUNK_COOKIE_EXPIRE_DATE",QueryConstants.EQUAL));
	            Row daysRow=cookieDO.getRow("GlobalConfig", crit);
	            if(daysRow != null){
	            	maxExpiryDays = Long.parseLong(daysRow.get("PARAMVALUE").toString());
	            }
	         
				Iterator it = dObject.getRows("RememberMeDetails");
				while(it.hasNext()){
					
					rowObj = (Row)it.next();
			
					createdTime = (Long)rowObj.get("CREATEDTIME");
					lastAuthTime = (Long)rowObj.get("LASTAUTHENTICATEDTIME");
						
					expiryTime = (currentTime - createdTime);
					// Integer division truncates: 45 days 23 hours gives 45, which is not above a
					// limit of 45, so a row stays valid until 46 full days have passed.
					expiryDays = expiryTime/(24*60*60*1000);
					
					if (expiryDays > maxExpiryDays) {

						rowObj.set("ISVALID", false);
						dObject.updateRow(rowObj);
					}
				}
				
				// One update call writes back every row whose ISVALID was changed in the loop.
				DataAccessUtil.getInstance().update(dObject);
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Returns the value of the first cookie whose name matches exactly, or null when there are no
	 * cookies or none match.
	 */
	public String getCookieValue (HttpServletRequest request, String name) throws Exception {		
		logger.log(Level.INFO, "inside of ---> getCookieValue from RememberMeUtil, cookieName : {0};", name);
		Cookie[] cookies = request.getCookies();
		if (cookies!=null) {
			for (Cookie obj : cookies) {
				if (obj.getName().equals(name)) {
					return obj.getValue();
				}				   
			}
		}
		return null;
	}
	
	public void updateRememberMeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		try {
			
			// The id comes from the session attribute set by addRememberMeDetails or
			// hasValidAuthToken; if neither ran, the lookup below is made with a null id.
			Long rememberMeID = request.getSession().getAttribute("rememberMeID") != null ? 
					Long.valueOf(request.getSession().getAttribute("rememberMeID").toString()) : null;
			
			logger.log(Level.INFO, "inside of ---> updateRememberMeDetails from RememberMeUtil, rememberMeID : {0};", rememberMeID);
		
			DataObject dObject = DataAccessUtil.getInstance().get("RememberMeDetails",
					new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERMEID"), rememberMeID, QueryConstants.EQUAL));
			
			if (dObject.containsTable("RememberMeDetails")) {
				
				Row rowObj = dObject.getFirstRow("RememberMeDetails");
				String oldGUID = (String)rowObj.get("USERUNIQUEID");
				Long authenticatedTime = System.currentTimeMillis();
				String userAgent = getUserAgent(request.getHeader("User-Agent"));
				// A random UUID with its dashes removed gives a 32-character hex GUID, replaced on
				// every call.
				String guID = UUID.randomUUID().toString().replaceAll("-", "");
				// authtokenId uses the current session's login name, while the cookie name below
				// uses the login name looked up from USERID.
				String authtokenId = encryptData(userAgent+ServiceDeskUtil.getInstance().getLoginName()+guID).substring(0, 10);
				// The browser never receives this token; the cookie value is a further hash of it
				// with the same time, recomputed in hasValidAuthToken.
				String authtoken = encryptData(authtokenId+authenticatedTime.toString());
				
				rowObj.set("AUTHTOKENID", authtokenId);
				rowObj.set("USERUNIQUEID",guID);
				rowObj.set("AUTHTOKEN", authtoken);
				rowObj.set("LASTAUTHENTICATEDTIME",authenticatedTime);
				rowObj.set("IPADDRESS", request.getRemoteAddr());
				rowObj.set("USERAGENT", userAgent);
				rowObj.set("ISVALID", true);			
				dObject.updateRow(rowObj);	
				DataAccessUtil.getInstance().update(dObject);
				
				int expireDateForCookie = 45;
				
				// A placeholder row holds "-", which is non-null, so this also runs on the first
				// update; the old name is computed with the new agent value.
				if(oldGUID!=null){
					
					deleteCookie(request, response, "febbc30d");
					deleteCookie(request, response, "mesdp"+encryptData(
							userAgent+ServiceDeskUtil.getInstance().getLoginNameFor( (Long)rowObj.get("USERID")).toString()+oldGUID).substring(0, 10));
				}
				
				// The cookie's lifetime shrinks as the row ages: with 45 configured and a row
				// created 10.5 days ago, idleDays is 10 and the cookies last 35 days. A setting of
				// 0 or less is used as is, and no cookies are set.
				int totalNoOfExpireDys = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("JUNK_COOKIE_EXPIRE_DATE", "SECURITY_SETTINGS", "45"));
				if(totalNoOfExpireDys > 0){
					Long createdTime = (Long)dObject.getFirstRow("RememberMeDetails").get("CREATEDTIME");
					Long idleDays = (authenticatedTime - createdTime)/(24*60*60*1000);
					expireDateForCookie = totalNoOfExpireDys - idleDays.intValue() ;
				}
				else{
					expireDateForCookie = totalNoOfExpireDys;
				}
				if(expireDateForCookie > 0){
					createCookie(response, "_rem",Boolean.TRUE.toString(), expireDateForCookie);
					createCookie(response, "febbc30d",guID, expireDateForCookie);		
					createCookie(response, "mesdp"+encryptData(
							userAgent+ServiceDeskUtil.getInstance().getLoginNameFor((Long)rowObj.get("USERID")).toString()+guID).substring(0, 10),encryptData(authtoken+authenticatedTime), expireDateForCookie);
				}
			// Other login cookies are cleared once the remember-me cookies take over.
			if(this.getCookieValue(request, "username")!=null){
				  this.deleteCookie(request, response, "username");
				  this.deleteCookie(request, response, "password");
				  this.deleteCookie(request, response, "singlesignon");
				  this.deleteCookie(request, response, "signedin");
				  this.deleteCookie(request, response, "localAuthWithDomain");
				  this.deleteCookie(request, response, "domainname");
				}
			}
			
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reduces the raw header to "browser-OS", putting "Unknown Browser" or "Unknown OS" in place
	 * of a null part, so rows are keyed by those names rather than the full header. A null header
	 * gives "Unknown Browser-Unknown OS"; if parsing throws, the raw header comes back unchanged.
	 */
	public String getUserAgent (String userAgentData) throws Exception{
	
		try {
			
			if(userAgentData!=null){
				
			UserAgentReader userAgentParser =  new UserAgentReader(userAgentData);
			
			String separator = "-";
			
			userAgentData = (userAgentParser.getBrowserName() == null ? "Unknown Browser" : userAgentParser.getBrowserName())+
					separator+(userAgentParser.getBrowserOperatingSystem()==null ? "Unknown OS" : userAgentParser.getBrowserOperatingSystem() );
			}else{
				logger.log(Level.INFO,"####'User-Agent' headers is NULL from HTTP Request..");
				userAgentData = "Unknown Browser-Unknown OS";
			}
			
			logger.log(Level.INFO, "inside of ---> getUserAgent from RememberMeUtil, userAgentData : {0};", new Object[] {userAgentData});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userAgentData;
	}
	
	
	/**
	 * Polls ServerStatus for a row with STATUS 2 up to 25 times with a one-second sleep between
	 * tries, none before the first, returning true as soon as one appears.
	 */
	public boolean isServerStarted() throws Exception{
		
		try {
			
			boolean condition = true;
			
			int timeLimit = 0;
			
			while(condition){
				
				if(timeLimit != 0){
					
					Thread.sleep(1000);
				}
				
				timeLimit = timeLimit + 1;
				
				Criteria cri = new Criteria(Column.getColumn("ServerStatus", "STATUS"), 2, QueryConstants.EQUAL);
				
				DataObject dObj = DataAccessUtil.getInstance().get("ServerStatus", cri);
				
				if(dObj.containsTable("ServerStatus")){
					
					return true;
					
				}else if(timeLimit == 25){//If it is more than 25 seconds, server is not started properly.
					
					condition = false;
				}
			}
			
			if(timeLimit != 25){
				
				return true;
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Looks up logins by NAME; with several matches and a domain given, picks the one whose
	 * DOMAINNAME matches, else the first row, returning null when there is no login.
	 */
	public Long getUserId(String loginName, String domainName) throws Exception {
		
		DataObject dObject = DataAccessUtil.getInstance().get("AaaLogin",new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
		
		Long userId = null;
		
		if(dObject.containsTable("AaaLogin")) {
			
			if(dObject.size("AaaLogin") > 1  && domainName != null ) {
				
				userId = (Long)dObject.getValue("AaaLogin", "USER_ID", new Criteria(Column.getColumn("AaaLogin","DOMAINNAME"), domainName, QueryConstants.EQUAL));
			}
			else {
				
				userId = (Long)dObject.getFirstRow("AaaLogin").get("USER_ID");
			}
		}
		
		return userId;
	}
	
	/**
	 * Prefers the USERAGENT stored on the GUID cookie's row, so later queries match what was saved
	 * even if the header now parses differently; otherwise uses the parsed header.
	 */
	private String getUserAgentFromDB(HttpServletRequest request) throws Exception{
		
		String userAgentFromHeader = request.getHeader("User-Agent");
		
		logger.log(Level.INFO, "inside of ---> getUserAgent from RememberMeUtil, userAgentFromHeader : {0};", userAgentFromHeader);
		
		String userAgent = getUserAgent(userAgentFromHeader);
		
		logger.log(Level.INFO, "####Trimed#### userAgent : {0};", userAgent);
		
		DataObject dObject = getRememberMeDetails(request);
		
		if(dObject.containsTable("RememberMeDetails")) {
			
			userAgent = (String)dObject.getFirstRow("RememberMeDetails").get("USERAGENT");
		}
		
		return userAgent;
	}
	
	public boolean hasValidAuthTokenAndMatches(HttpServletRequest request,String loginName, String domain) throws Exception {
		
		Long loginUserId = getUserId(loginName, domain);
		
		if(loginUserId == null) {
			
			return false;
		}
		DataObject dObject = this.getRememberMeDetails(request);
		// hasValidAuthToken sets the session attributes before the user id comparison below, so
		// they are set even when this returns false.
		boolean hasValidAuthToken = this.hasValidAuthToken(request, dObject);
		if(!hasValidAuthToken) {
			
			return false;
		}
		if(dObject.containsTable("RememberMeDetails")) {
			
			Long rememberMeUserId = (Long)dObject.getFirstRow("RememberMeDetails").get("USERID");
			
			return loginUserId.equals(rememberMeUserId);
		}
		
		return false;
	}
	
	/**
	 * Refuses when the user is unknown, the request has "account_locked", captcha is required, or
	 * the user reaches no portal; in the last three cases it also deletes this user's row for the
	 * current agent and sets AUTHENTICATE_BYEPASS to false.
	 */
	public boolean isUserAllowedToLogin(HttpServletRequest request, String loginName, String domainName,DataObject accountDO) throws Exception {
		
		Long userId = getUserId(loginName, domainName);
		
		if(userId == null) {

			return false;
		}
		
		int portalCount = MDHSettings.getInstance().getAccessiblePortals(userId).size();
		
		if(request.getAttribute("account_locked") != null || 
				new LoginUtil().isCaptchaAuthEnabled(request, accountDO) || portalCount == 0) {
			
			this.removeRememberMeDetails(request, userId);
			
			request.setAttribute("AUTHENTICATE_BYEPASS", false);
			
			if(portalCount == 0) {
				
				request.setAttribute("user_not_in_any_portal", "true");
			}
			
			return false;
		}
	
		return true;
	}
	
	/**
	 * A DataAccessException on insert deletes every placeholder row, for all users, then retries
	 * once; a second failure propagates to the caller.
	 */
	public void addOrRemoveDetailsAfterSuccess(HttpServletRequest request, String loginName, String domainName) throws Exception {
		
		Long userId = this.getUserId(loginName, domainName);
		
		if(userId == null) {
			
			return;
		}
		
		if(this.isEnabled(request)) {
			
			try {
				
				this.addRememberMeDetails(request, userId);
				
			} catch (DataAccessException dae) {
				
				logger.log(Level.INFO, "Exception thrown while addRememberMeDetails : {0}", dae.getMessage());
				
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERUNIQUEID"), "-", QueryConstants.EQUAL));
				
				this.addRememberMeDetails(request, userId);
			}
		}
		
		else {
			
		  this.removeRememberMeDetails(request, userId);
		}
	}
}
