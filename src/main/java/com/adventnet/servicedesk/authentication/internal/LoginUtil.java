/*
 * Tracks failed logins per account and per client address, and moves an account from plain
 * counting to captcha to a timed lock, clearing that state after success or once the lock interval
 * has passed. The state is shared through two tables. AaaAccBadLoginStatus holds a count and
 * last-failure time per host. LockedAccountDetails holds lock and captcha flags per address.
 * checkIfAnyBadLogin reads this state for an incoming request, abort records a failure through
 * updateBadLoginCount and issues a new captcha, and commit clears the host's state through
 * removeBadLoginStatusIfPresent. The global IS_ACCOUNT_LOCK_USER_BASED setting decides whether
 * counts are summed over all hosts or kept per host. The class also handles concurrent-login
 * checks, lock and last-login notifications, and login-form CSRF and password-token checks.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.authentication.UserDTO;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginUtil {

	private static Logger logger = Logger.getLogger(LoginUtil.class.getName());
	/**
	 * Loads the account for loginName, service and the DOMAIN_NAME parameter, then enforces the
	 * stored bad-login state for this request. It may clear or set the captcha flag, write or
	 * clear a lock, invalidate the session, or set the request attributes "account_locked" and
	 * "invalid_captcha". It returns the loaded DataObject, which is null if loading itself failed.
	 * A DataAccessException also sends an error callback; any other exception is printed and the
	 * account is still returned.
	 */
	protected DataObject checkIfAnyBadLogin(HttpServletRequest request,CallbackHandler callbackHandler, String loginName, String service) throws LoginException {
		DataObject accountDO = null;

		try {
			accountDO = AuthDBUtil.getAccountDO(loginName, service,request.getParameter("DOMAIN_NAME"));

			// Without both a bad-login status table and an admin profile there is no failure
			// history or policy, so the account is returned unchanged.
			if(accountDO.containsTable("AaaAccBadLoginStatus") && accountDO.containsTable("AaaAccAdminProfile"))
			{
				String hostName = request.getRemoteAddr();
				// A missing remote address becomes the same placeholder string every method here
				// uses as the host key, so host-matched criteria keep finding the same rows.
				hostName = (hostName==null?"unknwon":hostName);

				// In user-based mode, failures from all hosts add up to one total; otherwise each
				// host's row is counted on its own.
				Boolean isAccountLockUserBased = isAccountLockUserBased();
				Long accountId = (Long)accountDO.getFirstValue("AaaAccount","ACCOUNT_ID");

				boolean isCaptchaEnabled = isCaptchaAuthEnabled(request, accountDO);
				// This two-argument check reads LockedAccountDetails only, with no time window.
				// The three-argument check further down also requires a recent bad-login row from
				// the locked address.
				boolean isAccountLocked = isUserAccountLocked(accountId, hostName);

				Row badLoginRow = null;
				int numof_badlogin = 0;

				Row adminProfileRow = accountDO.getRow("AaaAccAdminProfile");
				int allowed_badlogin = ((Integer)adminProfileRow.get("ALLOWED_BADLOGIN")).intValue();

				if(isAccountLockUserBased) 
				{
					// User-based total is the sum over all hosts: rows of 2 and 1 give 3.
					numof_badlogin = getTotalBadLoginCount(accountId, accountDO);
				}
				
				// When captcha or a lock is already on in user-based mode, the most recently
				// updated row from any host is used, so the timers run from the latest failure
				// wherever it came from.
				if(isAccountLockUserBased && (isCaptchaEnabled || isAccountLocked)) {
					accountDO.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
					badLoginRow = accountDO.getFirstRow("AaaAccBadLoginStatus");
				}
				else
				{
					// Otherwise only this host's row is taken. In user-based mode, a host with no
					// row of its own still gets an unsaved fresh row when the total is already at
					// allowed-1 or more (for example, allowed 5 with 4 failures elsewhere), so the
					// checks below apply to it.
					badLoginRow = accountDO.getRow("AaaAccBadLoginStatus",new Criteria(Column.getColumn("AaaAccBadLoginStatus","HOST"),hostName,QueryConstants.EQUAL));

					if(isAccountLockUserBased && badLoginRow == null && numof_badlogin >= allowed_badlogin -1)
					{
						badLoginRow = getNewBadLoginRow(accountId,hostName);
					}
				}
			
				// With no row there have been no relevant failures, so nothing is enforced.
				if(badLoginRow!=null)
				{
					if(!isAccountLockUserBased)
					{
						// Host mode: the count is just this host's NUMOF_BADLOGIN.
						numof_badlogin = ((Integer)badLoginRow.get("NUMOF_BADLOGIN")).intValue();
					}
					
					// Once the limit is reached the count is clamped to the allowed value so the
					// equality tests below match (allowed 5, count 7 becomes 5). A lock row is
					// written if none is recorded yet.
					if(numof_badlogin>=allowed_badlogin || isAccountLocked)
					{
						numof_badlogin = allowed_badlogin;
						if(!isAccountLocked) {
							isAccountLocked = addAccountLockIfNotExists(accountId, accountDO, badLoginRow, request);
						}
					}

					// UPDATE_INTERVAL, in minutes, serves both as the lock duration and as the
					// captcha window.
					int updateInterval = ((Integer)accountDO.getFirstValue("AaaPasswordProfile","UPDATE_INTERVAL")).intValue();

					// True here only if a lock exists and a bad-login row for the locked address
					// was updated within the interval; otherwise the captcha branch runs.
					if(!isUserAccountLocked(accountId, hostName, updateInterval))
					{
						// The captcha rule applies at the last allowed attempt and at the limit
						// itself: with allowed 5 that means a count of 4 or 5.
						if(numof_badlogin==(allowed_badlogin-1) || numof_badlogin==(allowed_badlogin))
						{
							// A submitted captcha equal to the session text consumes that text, so
							// it cannot match a second request, and clears the captcha flag for
							// this address.
							if (((request.getParameter("CAPTCHA_TEXT")) != null) && ((request.getParameter("CAPTCHA_TEXT")).equals((request.getSession()).getAttribute("captcha_text")))) 
							{
								(request.getSession()).removeAttribute("captcha_text");
								disableCaptchaAuthentication(request, accountId);
							}
							else 
							{
								long statusUpdatedTime=((Long)badLoginRow.get("UPDATEDTIME")).longValue();
								// The window ends at the last failure time plus the interval in
								// milliseconds: 30 minutes adds 1,800,000 ms.
								Long diffTime = statusUpdatedTime + updateInterval*60*1000;
								// After the window has passed since the last failure, this host's
								// counts and lock rows are reset and the captcha and lock markers
								// are dropped.
								if((isCaptchaEnabled || isAccountLocked) && diffTime < System.currentTimeMillis())
								{
									removeBadLoginStatusIfPresent(accountDO, hostName,isAccountLocked);
									(request.getSession()).removeAttribute("captcha_text");
									request.removeAttribute("account_locked");
								}
								else
								{
									// Inside the window, captcha is switched on if it is not
									// already, and a wrong captcha that was actually submitted is
									// flagged as invalid.
									if(!isCaptchaEnabled) 
									{
										enableCaptchaAuthentication(request, accountId);
									}
									if(request.getParameter("CAPTCHA_TEXT")!=null) { 
										request.setAttribute("invalid_captcha","true");	
									}
								}
							}
						}
						else if(numof_badlogin==(allowed_badlogin))
						{
							logger.info("Number of Bad Login is equal to Allowed Bad Login");
						}
					}
					else
					{
						(request.getSession()).removeAttribute("captcha_text");
						// The lock is time-limited. Once UPDATEDTIME plus the interval is in the
						// past the lock flag is cleared; otherwise the session is invalidated and
						// the request is marked as locked.
						long statusUpdatedTime=((Long)badLoginRow.get("UPDATEDTIME")).longValue();
						if((statusUpdatedTime + updateInterval*60*1000) < System.currentTimeMillis())
						{
							unlockAccount(request, accountId);
						}
						else
						{
							(request.getSession()).invalidate();
							request.setAttribute("account_locked","true");
						}
					}	
				}
			}
		} 
		catch (DataAccessException dae)
		{
			// The callback gets a generic message rather than the failure details, which go only
			// to the log.
			sendOutput(TextOutputCallback.ERROR,"Invalid Login Name or Password. Access denied !",callbackHandler);
			String message = formatLogMsg("Exception occured while fetching account details for user : {0} to access service : {1} ",new Object[]{loginName,service});
			logger.info(message);
			dae.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
		return accountDO;
	}

	/**
	 * Passes a null address and -1 so the configured interval is used and locks from any address
	 * count. Returns false on any exception.
	 */
	public boolean isUserAccountLocked(Long accountId)
	{	
		try {
			return isUserAccountLocked(accountId, null, -1);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Joins LockedAccountDetails to AaaAccount and, through an inner join, to
	 * AaaAccBadLoginStatus. It looks for a locked row whose address matches a bad-login host
	 * updated after now minus the interval. With a 30-minute interval at time T, UPDATEDTIME must
	 * exceed T-1,800,000. Returns true if any row matches, and false when none does or on error.
	 */
	private boolean isUserAccountLocked( Long accountId, String ipaddress, int updateInterval) 
	{
		try
		{
			// A negative interval means the configured unlock interval from the password profile
			// is used.
			if(updateInterval < 0) {
				updateInterval = getUnlockIntervalTime();
			}
			Long intervalTime = System.currentTimeMillis() - (updateInterval*60*1000); 

			SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
			query.addSelectColumn(Column.getColumn("LockedAccountDetails","LOCK_ID"));
			query.addSelectColumn(Column.getColumn("LockedAccountDetails","IS_ACCOUNT_LOCKED"));
			query.addSelectColumn(Column.getColumn("LockedAccountDetails","ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus","ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus","HOST"));
			query.addSelectColumn(Column.getColumn("AaaAccBadLoginStatus","UPDATEDTIME"));

			Join account = new Join("LockedAccountDetails","AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN);
			Join badlogin = new Join("AaaAccount","AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN);
			query.addJoin(account);
			query.addJoin(badlogin);

			Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails","IS_ACCOUNT_LOCKED"),(Boolean)true,QueryConstants.EQUAL);
			// This column-to-column match ties the lock to failures from the same address, so only
			// those failures keep the lock alive.
			cri = cri.and(Column.getColumn("LockedAccountDetails","IPADDRESS"),Column.getColumn("AaaAccBadLoginStatus","HOST"),QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("AaaAccBadLoginStatus","UPDATEDTIME"),intervalTime,QueryConstants.GREATER_THAN);
			cri = cri.and(Column.getColumn("LockedAccountDetails","ACCOUNT_ID"),accountId, QueryConstants.EQUAL);

			// Host mode with a known address narrows the check to that address; user-based mode
			// accepts a lock on any address.
			if(!isAccountLockUserBased() && ipaddress!=null) {
				cri = cri.and(Column.getColumn("LockedAccountDetails","IPADDRESS"),ipaddress, QueryConstants.EQUAL);
			}

			query.setCriteria(cri);
			DataObject dObject = DataAccessUtil.getInstance().get(query);

			if(!dObject.containsTable("LockedAccountDetails")){
				return false;
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Has no time window. In host mode it returns the IS_ACCOUNT_LOCKED value of this address's
	 * row, which can be false when the row exists only for captcha. In user-based mode it is true
	 * when any locked row exists. Returns false on error.
	 */
	private boolean isUserAccountLocked( Long accountId, String ipaddress) 
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails","ACCOUNT_ID"),accountId, QueryConstants.EQUAL);

			if(!isAccountLockUserBased()) {
				cri = cri.and(new Criteria(Column.getColumn("LockedAccountDetails","IPADDRESS"),ipaddress, QueryConstants.EQUAL));
			}
			else {
				cri = cri.and(new Criteria(Column.getColumn("LockedAccountDetails","IS_ACCOUNT_LOCKED"),(Boolean)true,QueryConstants.EQUAL));
			}
			DataObject dObject = DataAccessUtil.getInstance().get("LockedAccountDetails",cri);

			if(!dObject.containsTable("LockedAccountDetails")){
				return false;
			}
			return ((Boolean)dObject.getFirstRow("LockedAccountDetails").get("IS_ACCOUNT_LOCKED")).booleanValue();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads UPDATE_INTERVAL of the password profile whose id is 2, cached under
	 * ACCOUNT_LOCKED_INTERVAL_TIME with AaaPasswordProfile as the related table. If neither the
	 * cache nor the table supplies a value, the conversion throws and 0 is returned.
	 */
	public int getUnlockIntervalTime()
	{
		try {
			List tableNames = new ArrayList(1);
			tableNames.add("AaaPasswordProfile");
			Object timeInterval = CacheUtil.getFromCache("ACCOUNT_LOCKED_INTERVAL_TIME", tableNames, Boolean.FALSE.booleanValue());
			if(timeInterval==null){
				Criteria cri = new Criteria(new Column("AaaPasswordProfile", "PASSWDPROFILE_ID"),(Long)2L,QueryConstants.EQUAL);
				DataObject dObject = DataAccessUtil.getInstance().get("AaaPasswordProfile",cri);
				if(dObject.containsTable("AaaPasswordProfile")){
					timeInterval = dObject.getFirstRow("AaaPasswordProfile").get("UPDATE_INTERVAL");
					CacheUtil.addToCache("ACCOUNT_LOCKED_INTERVAL_TIME", timeInterval, tableNames);
				}
			}
			// Converting through toString accepts whatever numeric type the cache or row holds.
			return Integer.valueOf(timeInterval.toString()).intValue();
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private void unlockAccount(HttpServletRequest request, Long accountId) {
		updateAccount(request,accountId,false);	
	}	

	private void lockAccount(HttpServletRequest request, Long accountId)
	{
		updateAccount(request, accountId,true);	
	}

	/**
	 * Only updates existing LockedAccountDetails rows and never inserts, so if no row matches
	 * nothing changes. Unlocking in user-based mode clears every locked row of the account
	 * whatever its address. Locking, and unlocking in host mode, touch only the row for the
	 * request's address.
	 */
	private void updateAccount( HttpServletRequest request, Long accountId, Boolean isAccountLocked) 
	{
		try
		{
			String hostName = request.getRemoteAddr();
			hostName = (hostName==null?"unknwon":hostName);

			UpdateQuery query = new UpdateQueryImpl("LockedAccountDetails");
			query.setUpdateColumn("IS_ACCOUNT_LOCKED",isAccountLocked);

			Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
			if(isAccountLockUserBased() && !isAccountLocked) {
				cri = cri.and(Column.getColumn("LockedAccountDetails","IS_ACCOUNT_LOCKED"),(Boolean)true,QueryConstants.EQUAL);
			}
			else {
				cri = cri.and(Column.getColumn("LockedAccountDetails","IPADDRESS"),hostName,QueryConstants.EQUAL);
			}
			query.setCriteria(cri);
			DataAccessUtil.getInstance().update(query);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void disableCaptchaAuthentication( HttpServletRequest request, Long accountId)
	{
		updateCaptchaAuthentication( request, accountId, false);
	}

	private void enableCaptchaAuthentication( HttpServletRequest request, Long accountId)
	{
		updateCaptchaAuthentication( request, accountId, true);
	}
	
	/**
	 * Creates or updates the LockedAccountDetails row carrying the captcha flag, always rewriting
	 * its address and user agent to the current request's. Enabling always matches on the address.
	 * Disabling in user-based mode matches the first row of the account from any address, so a
	 * captcha set from another host is cleared too.
	 */
	private void updateCaptchaAuthentication( HttpServletRequest request, Long accountId,Boolean isCaptchaAuthEnabled) 
	{
		try
		{
			String hostName = request.getRemoteAddr();
			hostName = (hostName==null?"unknwon":hostName);
			String userAgent = new RememberMeUtil().getUserAgent(request.getHeader("User-Agent"));

			SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails")); 
			query.addSelectColumn(Column.getColumn("LockedAccountDetails", "*"));
			Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
			if(!isAccountLockUserBased() || isCaptchaAuthEnabled) {
				cri = cri.and(Column.getColumn("LockedAccountDetails","IPADDRESS"),hostName,QueryConstants.EQUAL);
			} 
			query.setCriteria(cri);
			DataObject dObj = DataAccessUtil.getInstance().get(query);
			if(dObj.containsTable("LockedAccountDetails")) { 
				Row rowObj = dObj.getRow("LockedAccountDetails");
				rowObj.set("ACCOUNT_ID", accountId);
				rowObj.set("IPADDRESS", hostName);
				rowObj.set("USERAGENT", userAgent);
				rowObj.set("IS_CAPTCHA_AUTH_ENABLED", isCaptchaAuthEnabled);
				dObj.updateRow(rowObj);
			} else{ 
				Row rowObj = new Row("LockedAccountDetails");
				rowObj.set("ACCOUNT_ID", accountId);
				rowObj.set("IPADDRESS", hostName);
				rowObj.set("USERAGENT", userAgent);
				rowObj.set("IS_CAPTCHA_AUTH_ENABLED", isCaptchaAuthEnabled);
				dObj.addRow(rowObj);
			}
			DataAccessUtil.getInstance().update(dObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the account id from the first bad-login row, so an account with no failure rows never
	 * needs a captcha. Host mode requires the flag on this address's row; user-based mode accepts
	 * it on any row of the account.
	 */
	public boolean isCaptchaAuthEnabled(HttpServletRequest request, DataObject accountDO)
	{
		try
		{
			if(!accountDO.containsTable("AaaAccBadLoginStatus")){
				return false;
			}
			Long accountId = (Long) accountDO.getFirstRow("AaaAccBadLoginStatus").get("ACCOUNT_ID");
			String hostName = request.getRemoteAddr();
			hostName = (hostName==null?"unknwon":hostName);

			SelectQuery query = new SelectQueryImpl(Table.getTable("LockedAccountDetails")); 
			query.addSelectColumn(Column.getColumn("LockedAccountDetails","LOCK_ID"));

			Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails","ACCOUNT_ID"),accountId,QueryConstants.EQUAL);
			if(!isAccountLockUserBased()) {
				cri = cri.and(Column.getColumn("LockedAccountDetails","IPADDRESS"),hostName,QueryConstants.EQUAL);
			} 
			cri = cri.and(Column.getColumn("LockedAccountDetails","IS_CAPTCHA_AUTH_ENABLED"),(Boolean)true,QueryConstants.EQUAL);
			query.setCriteria(cri);

			DataObject dObj = DataAccessUtil.getInstance().get(query);		
			if(!dObj.containsTable("LockedAccountDetails")){ 
				return false;
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Any handler failure is rethrown as a LoginException with the original exception as its
	 * cause.
	 */
	protected void sendOutput(int type, String message, CallbackHandler handler) throws LoginException 
	{           
		TextOutputCallback toc = new TextOutputCallback(type, message);
		Callback[] c = { toc };
		try {
			handler.handle(c);
		} catch (Exception e) {
			LoginException le = new LoginException("Could sent login result via callbacks");
			le.initCause(new Throwable(e));		
			throw le;
		}
	}

	/**
	 * Handles a failed attempt. It returns false at once for a concurrent-login rejection, and
	 * returns true without any counting when multi-factor login is past its first factor.
	 * Otherwise it audits and counts the failure unless captcha was already on, then issues a
	 * fresh captcha if one is now required. It returns true only in the multi-factor case or when
	 * captcha was already enabled before this attempt.
	 */
	public boolean abort(HttpServletRequest request, DataObject accountDO, String loginName, String service) 
	throws LoginException
	{
		logger.log(Level.FINE, "#####LoginUtil abort calling : loginName "+loginName);
		// This attribute is set by isUserAlreadyLogin for non-SAML logins. Such a rejection is not
		// a password failure, so nothing is audited or counted.
		if(request.getAttribute("error_message_for_concurrent_login")!=null){return false;}

		HttpSession session=request.getSession();
		TreeMap<Long,JSONObject> multiFactorAuth = (TreeMap)session.getAttribute("MULTI_FACTOR_AUTH");

		if(multiFactorAuth!=null)
		{
			Long currentAuthFactor = ADSAuthenticatorUtil.getCurrentAuthFactor(multiFactorAuth);
			// A current factor above 1 means the first factor already passed, so the failure is
			// not charged to the bad-login count.
			if(currentAuthFactor.longValue()>1L){
				return true;
			}
		}
		boolean result = false;
		String hostName = request.getRemoteAddr();
		hostName = (hostName==null?"unknwon":hostName);
		boolean isCaptchaAuthEnabled = isCaptchaAuthEnabled(request, accountDO);

		// While captcha is on, the attempt is neither audited nor counted; only a new captcha is
		// generated below.
		if(!isCaptchaAuthEnabled){
			try {				
				Properties prop = new Properties();
				prop.put("request", request);
				// A null service is recorded in the audit as "System".
				service = (service == null)?"System":service;
				DataObject auditRecord = AuthUtil.constructAuditRecordDO(loginName,service,hostName,"FAILED","LOGIN",prop);
				AuthUtil.createAuditRecord(auditRecord, null);

				Row accProfileRow = accountDO.getFirstRow("AaaAccAdminProfile");
				int allBadLogin = ((Integer)accProfileRow.get("ALLOWED_BADLOGIN")).intValue();

				// ALLOWED_BADLOGIN of -1 disables counting. Instead a row with count -1 and the
				// current time is stored, so the failure time is still recorded.
				if(allBadLogin!=-1)
					updateBadLoginCount(accountDO,hostName,request);
				else
				{
					Long accountID = accountDO.getRow("AaaAccount").getLong("ACCOUNT_ID");
					Row rowObj = null;

					Criteria cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"),accountID, QueryConstants.EQUAL);
					// In host mode with no lock, the search is restricted to this host; otherwise
					// every row of the account is considered.
					if(!isAccountLockUserBased() && !isUserAccountLocked(accountID, hostName)) {
						cri = cri.and(Column.getColumn("AaaAccBadLoginStatus", "HOST"),hostName, QueryConstants.EQUAL);
					}
					DataObject dObject = ResourcesUtil.getInstance().getPersistenceLite().get("AaaAccBadLoginStatus",cri);
					if (dObject.containsTable("AaaAccBadLoginStatus")) {
						rowObj = dObject.getFirstRow("AaaAccBadLoginStatus");
						// In user-based mode under a lock, the newest row across hosts is the one
						// stamped.
						if(isAccountLockUserBased() && isUserAccountLocked(accountID, hostName)){
							dObject.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
							rowObj = dObject.getFirstRow("AaaAccBadLoginStatus");
						}
						rowObj.set("NUMOF_BADLOGIN", new Integer(-1));
						rowObj.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
						dObject.updateRow(rowObj);
					}
					else {
						rowObj = getNewBadLoginRow(accountID, hostName);
						rowObj.set("NUMOF_BADLOGIN", new Integer(-1));
						dObject.addRow(rowObj);
					}
					// The row is also put into accountDO so that updateLoginDateForUser, which
					// reads the first bad-login row's UPDATEDTIME from it, finds this failure
					// time.
					accountDO.addRow(rowObj);
					ResourcesUtil.getInstance().getPersistenceLite().update(dObject);
				}
			} 
			catch (Exception e)
			{
				LoginException le = new LoginException("Could not create audit record");
				le.initCause(e);
				throw le;
			}
		}
		else {
			result = true;
		}
		logger.log(Level.INFO, "#####LoginUtil abort calling : result "+result);
		try {		
			// Checked again because updateBadLoginCount may have just turned captcha on at
			// allowed-2.
			if(isCaptchaAuthEnabled(request, accountDO)){
				// %08x zero-pads the random int to eight hex digits (0x1a2b becomes "00001a2b").
				// The substring keeps exactly eight characters.
				String captchaText = String.format("%08x", new SecureRandom().nextInt());
				captchaText = captchaText.substring(0, 8);
				// The image goes on the request for display and the text into the session, where
				// checkIfAnyBadLogin compares it with CAPTCHA_TEXT on the next attempt.
				String captchaImage = new CaptchaGenerator().getCaptchaImage(captchaText);	
				if(captchaImage!=null) { 
					request.setAttribute("captcha_image", captchaImage);
					request.getSession().setAttribute("captcha_text", captchaText);
				}
				else{ 
					logger.log(Level.INFO, "#####captcha text : "+captchaText+", #####captcha image : "+captchaImage);
				}
			}
			else {
				logger.log(Level.INFO, "#####Enable captcha authentication : "+isCaptchaAuthEnabled);
			}	
		} 
		catch (Exception re) { 			
			String message = formatLogMsg("RemoteException occured {0}",new Object[]{re.getMessage()});				
			throw new LoginException(message);
		}
		// The false flag makes updateLoginDateForUser record the failure time rather than a
		// success.
		updateLoginDateForUser(request,accountDO,false);
		return result;
	}

	/**
	 * Counts one failure for this host and decides whether it leads to captcha (at allowed-2) or a
	 * lock (at allowed-1 or the limit). Rows and totals are picked the same way as in
	 * checkIfAnyBadLogin. Changes are saved through the persistence layer, and every exception is
	 * printed and swallowed.
	 */
	private void updateBadLoginCount(DataObject accountDO, String hostName, HttpServletRequest request) throws Exception 
	{
		try
		{		
			int attemptsMade = -1;
			int allowedBadLogin = ((Integer)accountDO.getFirstRow("AaaAccAdminProfile").get("ALLOWED_BADLOGIN")).intValue();
			Long accountId = (Long)accountDO.getFirstValue("AaaAccount","ACCOUNT_ID");

			Boolean isUserAccountLocked = isUserAccountLocked(accountId, hostName);
			boolean isAccountLockUserBased = isAccountLockUserBased();

			Row accBadLoginStatusRow = null;
			if(isAccountLockUserBased && isUserAccountLocked) {
				accountDO.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
				accBadLoginStatusRow = accountDO.getFirstRow("AaaAccBadLoginStatus");
			}
			else {
				accBadLoginStatusRow = accountDO.getRow("AaaAccBadLoginStatus",new Criteria(Column.getColumn("AaaAccBadLoginStatus","HOST"),hostName,QueryConstants.EQUAL));
			}

			int updateInterval = ((Integer)accountDO.getFirstValue("AaaPasswordProfile","UPDATE_INTERVAL")).intValue();
			int totalBadLoginCount = -1;

			// The user-based total across hosts is capped at the allowed value, so the equality
			// tests treat any overshoot as the limit.
			if(isAccountLockUserBased) {
				totalBadLoginCount = getTotalBadLoginCount( accountId, accountDO);
				if(totalBadLoginCount>=allowedBadLogin) {
					totalBadLoginCount = allowedBadLogin;
				}
			}
			
			// First failure from this host: a row with count 1 is added and saved. In user-based
			// mode a previous total of allowed-1 locks the account (allowed 5, four failures
			// elsewhere, so this one is the fifth), and allowed-2 turns captcha on.
			if(accBadLoginStatusRow==null)
			{
				accBadLoginStatusRow = getNewBadLoginRow(accountId, hostName);
				accountDO.addRow(accBadLoginStatusRow);
				if(isAccountLockUserBased) 
				{
					if(totalBadLoginCount == allowedBadLogin-1) {
						lockAccount(request,accountId);
						request.setAttribute("account_locked","true");	
						sendNotificationForAccountLocked(request, accountId, accountDO);
					}
					else if(totalBadLoginCount==(allowedBadLogin-2)) {
						enableCaptchaAuthentication(request, accountId);
					}
				}
				accountDO = ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
			}
			else if(!isUserAccountLocked(accountId, hostName, updateInterval))
			{
				attemptsMade = ((Integer)accBadLoginStatusRow.get("NUMOF_BADLOGIN")).intValue();
				// A -1 left over from unlimited mode restarts at 0 once a positive limit applies.
				if(allowedBadLogin>0 && attemptsMade==-1)
				{
					attemptsMade=0;
				}
				
				// In host mode only this host's count matters, clamped to the limit.
				if(!isAccountLockUserBased) 
				{
					if(attemptsMade >= allowedBadLogin) {
						attemptsMade = allowedBadLogin;
					}
					totalBadLoginCount = attemptsMade;
				}

				// When a lock row exists but is outside the interval, this row's own count
				// decides, not the total across hosts.
				if(attemptsMade < allowedBadLogin && isUserAccountLocked) {
					totalBadLoginCount = attemptsMade;
				}
				
				// This failure reaches the limit, so the count is raised, stamped and saved before
				// the lock flag is set. For example, allowed 5 and total 4 gives count 5 and a
				// lock.
				if(totalBadLoginCount==(allowedBadLogin-1))
				{
					accBadLoginStatusRow.set("NUMOF_BADLOGIN",new Integer(attemptsMade+1));
					accBadLoginStatusRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));
					accountDO.updateRow(accBadLoginStatusRow);
					accountDO = ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);	
					lockAccount(request,accountId);
					request.setAttribute("account_locked","true");	
					isUserAccountLocked = true;
						
				}
				else
				{
					// Below that threshold: allowed-2 switches captcha on and the count rises by
					// one. A total already at the limit locks without raising the count. Times are
					// then stamped by updateTimeInBadLogin.
					if(!isUserAccountLocked(accountId, hostName, updateInterval) )
					{
						if(totalBadLoginCount!=(allowedBadLogin))
						{
							if(totalBadLoginCount==(allowedBadLogin-2)) {
								enableCaptchaAuthentication(request, accountId);
							}
							accBadLoginStatusRow.set("NUMOF_BADLOGIN",new Integer(attemptsMade+1));						
						}
						else
						{
							lockAccount(request,accountId);
							request.setAttribute("account_locked","true");	
							isUserAccountLocked = true;
						}
					}
					updateTimeInBadLogin(accountDO, accBadLoginStatusRow, isUserAccountLocked, allowedBadLogin, hostName);
				}
				// Only a lock set during this call, marked with the string "true", sends the
				// notification.
				if("true".equals(request.getAttribute("account_locked"))) {
					sendNotificationForAccountLocked(request, accountId, accountDO);
				}
			}
			else {
				// Already locked within the interval: only the timestamps are refreshed, which
				// pushes back the moment the lock expires.
				updateTimeInBadLogin(accountDO, accBadLoginStatusRow, isUserAccountLocked, allowedBadLogin, hostName);
			}			
		}
		catch (DataAccessException dae)
		{
			dae.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets failure counts to 0 and deletes lock records together with their technician
	 * notifications. With a user-based lock and canUnlockAccont, every host row and every lock of
	 * the account is cleared; otherwise only the given address. Exceptions are ignored.
	 */
	private void removeBadLoginStatusIfPresent(DataObject accountDO, String ipaddress, Boolean canUnlockAccont){
		try
		{	
			if(accountDO.containsTable("AaaAccBadLoginStatus"))
			{
				Boolean isUserBasedLock = isAccountLockUserBased();
				
				Row badLoginRow = null;
				if(isUserBasedLock && canUnlockAccont) 
				{
					accountDO.sortRows("AaaAccBadLoginStatus", new SortColumn[]{new SortColumn(Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME"), false)});
					badLoginRow = accountDO.getFirstRow("AaaAccBadLoginStatus");
				}
				else {
					badLoginRow = accountDO.getRow("AaaAccBadLoginStatus",new Criteria(Column.getColumn("AaaAccBadLoginStatus","HOST"),ipaddress,QueryConstants.EQUAL));
				}
				if(badLoginRow!=null) 
				{
					Long accountId = (Long)badLoginRow.get("ACCOUNT_ID");
					if(isUserBasedLock && canUnlockAccont) 
					{
						Iterator it = accountDO.getRows("AaaAccBadLoginStatus");
						while(it.hasNext()) {
							badLoginRow = (Row)it.next();
							badLoginRow.set("NUMOF_BADLOGIN", Long.valueOf(0));
							accountDO.updateRow(badLoginRow);
						}

						// A null address selects the account's locked rows. Their lock ids are the
						// MODULEID values used by updateTechnicianNotification, so the matching
						// notifications are removed.
						ArrayList<Long> accIds = getAccountLockIds(accountId, null);
						if(accIds != null){
							DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), accIds.toArray(), QueryConstants.IN));
						}
					}
					else {
						badLoginRow.set("NUMOF_BADLOGIN", Long.valueOf(0));
						accountDO.updateRow(badLoginRow);
						DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), getAccountLockId(accountId, ipaddress), QueryConstants.EQUAL));
					}
					ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);

					// The notifications are deleted before the lock rows because their lock ids
					// are looked up from those rows.
					Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"),accountId, QueryConstants.EQUAL);
					if(!isUserBasedLock || !canUnlockAccont) {
						cri = cri.and(Column.getColumn("LockedAccountDetails", "IPADDRESS"),ipaddress, QueryConstants.EQUAL);
					}
					DataAccessUtil.getInstance().delete(cri);
				}
			}
		}catch(Exception e){
		}
	}

	/**
	 * Runs the success path: it clears this address's bad-login state and records the success
	 * time. The false flag limits clearing to the current address even in user-based mode. Any
	 * exception surfaces as a RuntimeException.
	 */
	public boolean commit(DataObject accountDO, HttpServletRequest request, Subject subject) throws LoginException 
	{  
		 
		try {
		String hostName = request.getRemoteAddr();

		if (hostName == null) {
			hostName = AuthUtil.getLocalHostName();
		}	
		removeBadLoginStatusIfPresent(accountDO, hostName, false); //clean up task for bad login
		
		//update last logged in user time for end user
		updateLoginDateForUser(request, accountDO, true);

		return true;
		}
		catch(Exception e)
		{
			throw new RuntimeException("Unable to Commit : SDRelationalLoginModule",e);
		}
		
	}

	/**
	 * Requires AaaUser in accountDO. The two SECURITY_SETTINGS flags decide whether each
	 * technician in NotifyLockedAccountTo gets an in-app notification tied to the lock id, an
	 * email, or both. All email addresses are joined with commas into one message. The lock id is
	 * looked up for the request's address.
	 */
	private void sendNotificationForAccountLocked(HttpServletRequest request, Long accountId, DataObject accountDO) throws Exception 
	{
		try
		{
			if(accountDO.containsTable("AaaUser"))
			{
				SDResourceBundle bnd = new SDResourceBundle(request);
				boolean isEmailNotify = Boolean.FALSE; 
				boolean isTechSpaceNotify = Boolean.FALSE;
				Long userId = (Long)accountDO.getFirstRow("AaaUser").get("USER_ID");
				String hostName = request.getRemoteAddr();
				hostName = (hostName==null?"unknwon":hostName);
				Long lockId = getAccountLockId(accountId, hostName);
				String userName = (String) accountDO.getFirstRow("AaaUser").get("FIRST_NAME");
				
				String emailNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("EMAIL_NOTIFICATION","SECURITY_SETTINGS");
				if(emailNotify!=null){
					isEmailNotify = Boolean.valueOf(emailNotify);
				}
				String techSpaceNotify = GlobalConfigUtil.getInstance().getGlobalConfigValue("TECHNICIAN_SPACE_NOTIFICATION","SECURITY_SETTINGS");
				if(techSpaceNotify!=null){
					isTechSpaceNotify = Boolean.valueOf(techSpaceNotify);
				}
				
				JSONArray notifyTechnicians = getNotifyTechniciansDetails();
				Map<Long,Long> techNotifyList = null;
				Long techId = null;
				String emailId = null;
				String emailIds = null;
				if(notifyTechnicians.length() > 0)
				{
					JSONObject technician = null;
					for(int i=0; i< notifyTechnicians.length(); i++)
					{
						technician = notifyTechnicians.getJSONObject(i);
						techId = technician.getLong("id");
						emailId = technician.getString("email_id");

						if(isTechSpaceNotify)
						{
							if(techNotifyList==null) {
								techNotifyList = new HashMap<Long,Long>();
							}
							techNotifyList.put(techId, lockId);
						}
						if(isEmailNotify) 
						{
							// Empty addresses and the localized "no email" text that
							// getNotifyTechniciansDetails puts in for missing addresses are left
							// out of the recipient list.
							if(emailId!=null && !"".equals(emailId) && !emailId.equals(bnd.getString("sdp.common.no.email"))) {
								if(emailIds==null) {
									emailIds = emailId;
								}
								else {
									emailIds = emailIds + "," + emailId;
								}
							}
						}
					}
					if(techNotifyList!=null && techNotifyList.size() > 0) 
					{
						updateTechnicianNotification(techNotifyList);
					}
					if(emailIds!=null)
					{
						try {
							// Name and host are HTML-encoded because they go into a text/html mail
							// body.
							String subject = "User account " + XSSEncoder.getInstance().encodeHTML(userName) + " is locked";						
							String url = constructUrl(userId,lockId);
							String description = "The user account "+ XSSEncoder.getInstance().encodeHTML(userName) + " has been locked since wrong password has been submitted by the account holder"
									+ " from "+ XSSEncoder.getInstance().encodeHTML(hostName)+". Click <a href="+ url +" >here</a> to view more details.";
							String messageId = NotificationFactory.getInstance().sendMailNotification(emailIds, subject, description, null, "text/html; charset=utf-8");
							// The notification table gets an entry only when sending returned a
							// message id.
							if(messageId!=null) {
								NotificationFactory.getInstance().populateNotificationTable(null, userId, subject, description, null, messageId);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private String constructUrl(Long userId, Long lockId) throws Exception 
	{
		String URL = "";
		try
		{
			URL = ServiceDeskUtil.getInstance().getScheme() + "://" +ServiceDeskUtil.getInstance().getSDWebUrl().concat("/jsp/lockeduserdetails.jsp?userType=");
			
			if(!isTechnician(userId)){
				URL = URL.concat("users");
			}
			if(lockId!=null) {
				URL = URL.concat("&lockid=").concat(lockId.toString());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return URL;
	}
	/**
	 * True when the user id, joined through PortalUsers, has a PortalTechnicians row; false
	 * otherwise or on error.
	 */
	private boolean isTechnician(Long userID) {
		try
		{
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
			sqImpl.addJoin(new Join("PortalTechnicians","PortalUsers", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
			sqImpl.addJoin(new Join("PortalUsers","SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
			Criteria cri = new Criteria(new Column("PortalUsers","USERID"),userID,QueryConstants.EQUAL);
			sqImpl.setCriteria(cri);
			sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "*"));//No I18N
			sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));//No I18N
			DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
			return dObject.containsTable("PortalTechnicians");
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * For each technician, adds a DynamicNotifications row of type account-locked owned by the
	 * system user, with the lock id as MODULEID. A UserNotifications row copies
	 * DYNAMICNOTIFICATIONID from that parent row object, so both go in one add, after which the
	 * cached counts are raised.
	 */
	private void updateTechnicianNotification(Map<Long, Long> techNotifyList){
		try
		{
			DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
			Row dynamicNotificationRow = null;
			Row userNotificationRow = null;

			for(Long techId : techNotifyList.keySet()) 
			{
				dynamicNotificationRow = new Row("DynamicNotifications");
				dynamicNotificationRow.set("MODULE", "security");
				dynamicNotificationRow.set("MODULEID", techNotifyList.get(techId));
				dynamicNotificationRow.set("NOTIFY_TYPE", "account-locked");
				dynamicNotificationRow.set("NOTIFY_TIME", System.currentTimeMillis());
				dynamicNotificationRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
				dObject.addRow(dynamicNotificationRow);
				
				userNotificationRow = new Row("UserNotifications"); 
				userNotificationRow.set("DYNAMICNOTIFICATIONID", dynamicNotificationRow.get("DYNAMICNOTIFICATIONID")); 
				userNotificationRow.set("USERID",techId); 
				dObject.addRow(userNotificationRow);
				
			}
			DataAccessUtil.getInstance().add(dObject);
			updateUserNotificationsCache(dObject);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Raises notifCount by one in the cached per-user map for each recipient, skipping the
	 * notification owner. Users absent from the map are left alone, and nothing happens when the
	 * cache is empty. The map is written back after each recipient.
	 */
	private void updateUserNotificationsCache(DataObject notifDO) throws Exception {
    	HashMap notifUserMap = (HashMap) CacheUtil.getFromCache("USER_NOTIFICATION_COUNT");
    	JSONObject notifJSON =null;
    	try{
    		if(notifUserMap!=null){
    			Iterator userItr = notifDO.get("UserNotifications", "USERID");
    			Object ownerId = notifDO.getFirstValue("DynamicNotifications", "OWNERID");
    			
    			while(userItr.hasNext()){
    				 Object userId = userItr.next();
    				 if(!ownerId.equals(userId)){
    				 notifJSON = (JSONObject)notifUserMap.get(userId);
    				 if(notifJSON!=null){
    					 Integer notifCount = (Integer)notifJSON.get("notifCount");
    					 notifCount++;
    					 notifJSON.put("notifCount", notifCount);
    					 notifUserMap.put(userId, notifJSON);
    				 }
    				 
    				 CacheUtil.addToCache("USER_NOTIFICATION_COUNT", notifUserMap, null);
    				 }
    			}
    		}   		
    		
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
}

	/**
	 * Returns the first lock id found for the account and address, or null when there is none.
	 */
	private Long getAccountLockId(Long accountId, String ipaddress) 
	{
		ArrayList<Long> lockIds = getAccountLockIds( accountId, ipaddress);
		if(lockIds==null) {
			return null;
		}
		return lockIds.get(0);
	}

	//to substitute values in a string	
	public static String formatLogMsg(String logStr, Object[] params)
	{
		StringBuffer strbuf = new StringBuffer();
		for(int i=0;i<params.length;i++)
		{
			params[i] = "{"+i+":"+params[i]+"}";
		}
		return MessageFormat.format(logStr,params);
	}

	/**
	 * When the setting is absent, a GlobalConfig row with "false" is inserted and false is
	 * returned, so later calls read the stored default. Config failures propagate to the caller.
	 */
	public Boolean isAccountLockUserBased() throws Exception 
	{
		String isUserBasedLock = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ACCOUNT_LOCK_USER_BASED","SECURITY_SETTINGS");
		if(isUserBasedLock==null)
		{
			Row row = new Row("GlobalConfig");
			row.set("CATEGORY","SECURITY_SETTINGS");
			row.set("PARAMETER","IS_ACCOUNT_LOCK_USER_BASED");
			row.set("PARAMVALUE","false");
			row.set("DESCRIPTION","This is to configure whether the account lock should be based on user or ip");
			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			dobj.addRow(row);
			ResourcesUtil.getInstance().add(dobj);
			return false;
		}
		return Boolean.valueOf(isUserBasedLock);
	}

	/**
	 * In user-based mode with a null address it collects the account's locked rows; otherwise the
	 * rows for the given address. Returns null rather than an empty list when nothing is found or
	 * on error.
	 */
	private ArrayList<Long> getAccountLockIds( Long accountId, String ipaddress) 
	{
		DataObject dObject = null;
		ArrayList<Long> lockIds = null;
		try
		{
			Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails","ACCOUNT_ID"),accountId, QueryConstants.EQUAL);
			if(isAccountLockUserBased() && ipaddress==null) {
				cri = cri.and(Column.getColumn("LockedAccountDetails","IS_ACCOUNT_LOCKED"),(Boolean)true,QueryConstants.EQUAL);
			}
			else {
				cri = cri.and(Column.getColumn("LockedAccountDetails","IPADDRESS"),ipaddress,QueryConstants.EQUAL);
			}
			dObject = DataAccessUtil.getInstance().get("LockedAccountDetails",cri);
			if(dObject.containsTable("LockedAccountDetails"))
			{
				lockIds = new ArrayList<Long>();
				Iterator<Row> rows = dObject.getRows("LockedAccountDetails");
				while(rows.hasNext())
				{
					Row row = rows.next();
					lockIds.add((Long) row.get("LOCK_ID"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return lockIds;
	}

	/**
	 * Stamps failure time now. In user-based mode under a lock it stamps the bad-login rows of
	 * every locked address plus the current host, leaving out the row passed in. Otherwise it
	 * stamps only that row. accountDO is then saved.
	 */
	private void updateTimeInBadLogin(DataObject accountDO, Row accBadLoginStatusRow,Boolean isAccountLocked, int allowedBadLogin, String hostName) throws Exception {
	    Long failedTime = new Long(System.currentTimeMillis());
		if(isAccountLockUserBased() && isAccountLocked) {
			//Get locked ip addresses
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LockedAccountDetails"));
			sql.addSelectColumn(Column.getColumn("LockedAccountDetails","LOCK_ID"));
			sql.addSelectColumn(Column.getColumn("LockedAccountDetails","IPADDRESS"));

			Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails","IS_ACCOUNT_LOCKED"),(Boolean)true,QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("LockedAccountDetails","ACCOUNT_ID"),accBadLoginStatusRow.get("ACCOUNT_ID"),QueryConstants.EQUAL);
			sql.setCriteria(cri);

			DataObject lockedAccountDO = DataAccessUtil.getInstance().get(sql);

			ArrayList<String> lockedHostNames = new ArrayList<String>(); 
			Iterator<Row> it = lockedAccountDO.getRows("LockedAccountDetails");
			while(it.hasNext()) {
				lockedHostNames.add((String)it.next().get("IPADDRESS"));
			}

			if(!lockedHostNames.contains(hostName)) {	
				lockedHostNames.add(hostName);
			}
			cri = new Criteria(Column.getColumn("AaaAccBadLoginStatus","HOST"),lockedHostNames.toArray(),QueryConstants.IN);
			cri = cri.and(Column.getColumn("AaaAccBadLoginStatus","HOST"),accBadLoginStatusRow.get("HOST"),QueryConstants.NOT_EQUAL);
			it = accountDO.getRows("AaaAccBadLoginStatus", cri);
			while(it.hasNext())
			{
				Row lockedIpBadLoginRow = it.next();
				lockedIpBadLoginRow.set("UPDATEDTIME", failedTime);
				accountDO.updateRow(lockedIpBadLoginRow);
			}
		}
		else
		{
			accBadLoginStatusRow.set("UPDATEDTIME", failedTime);
			accountDO.updateRow(accBadLoginStatusRow);
		}
		accountDO = ResourcesUtil.getInstance().getPersistenceLite().update(accountDO);
	}

	/**
	 * Adds NUMOF_BADLOGIN over every bad-login row held in accountDO; with no rows the total is 0.
	 */
	private int getTotalBadLoginCount(Long accountId, DataObject accountDO) throws DataAccessException 
	{
		int count = 0;
		Iterator<Row> it = accountDO.getRows("AaaAccBadLoginStatus");
		while(it.hasNext())
		{
			Row row = it.next();
			count += (Integer)row.get("NUMOF_BADLOGIN");
		}
		return count;
	}

	/**
	 * Locks the address matching the bad-login row's host, inserting a new locked row for the
	 * request address if there is none, and clears captcha flags because the lock now applies. It
	 * then saves, marks the request locked and notifies technicians. Returns TRUE on success and
	 * FALSE on any exception.
	 */
	private Boolean addAccountLockIfNotExists(Long accountId, DataObject accountDO, Row badLoginRow, HttpServletRequest request)
	{
		try {
			String hostName = getHostName(request);
			Criteria cri = new Criteria(Column.getColumn("LockedAccountDetails", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			DataObject dObj = DataAccessUtil.getInstance().get("LockedAccountDetails", cri);
			
			cri = new Criteria(Column.getColumn("LockedAccountDetails", "IPADDRESS"), badLoginRow.get("HOST"), QueryConstants.EQUAL);
			Row row = dObj.getRow("LockedAccountDetails", cri);
			
			if(row==null)
			{
				row = new Row("LockedAccountDetails");
				row.set("ACCOUNT_ID", accountId);
				row.set("IPADDRESS", hostName);
				row.set("IS_ACCOUNT_LOCKED", true);
				row.set("USERAGENT", new RememberMeUtil().getUserAgent(request.getHeader("User-Agent")));
				dObj.addRow(row);
				
			}
			else
			{
				row.set("IS_ACCOUNT_LOCKED", true);
				dObj.updateRow(row);
			}
			// The criteria are widened to include every captcha-enabled row, so after a lock no
			// row of the account still carries the captcha flag.
			cri = cri.or(Column.getColumn("LockedAccountDetails", "IS_CAPTCHA_AUTH_ENABLED"), true, QueryConstants.EQUAL);
			Iterator<Row> it = dObj.getRows("LockedAccountDetails",cri);
			while (it.hasNext()) {
				row = it.next();
				row.set("IS_CAPTCHA_AUTH_ENABLED", false);
				dObj.updateRow(row);
			}
			dObj = DataAccessUtil.getInstance().update(dObj);
			request.setAttribute("account_locked", true);
			sendNotificationForAccountLocked(request, accountId, accountDO);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * A new unsaved row standing for a first failure: count 1, stamped now.
	 */
	private Row getNewBadLoginRow(Long accountId, String hostName) 
	{
		Row badLoginRow = new Row("AaaAccBadLoginStatus");
		badLoginRow.set("ACCOUNT_ID", accountId);
		badLoginRow.set("HOST", hostName);
		badLoginRow.set("NUMOF_BADLOGIN", Integer.valueOf(1));
		badLoginRow.set("UPDATEDTIME", new Long(System.currentTimeMillis()));	
		return badLoginRow;
	}

	private String getHostName(HttpServletRequest request){
		String hostName = request.getRemoteAddr();
		hostName = (hostName==null?"unknwon":hostName);
		return hostName;
	}

	/**
	 * Builds a JSON array of {id, name, email_id} for each technician listed in
	 * NotifyLockedAccountTo. Technicians without an AaaUser row are skipped, and a missing or
	 * empty address becomes the localized "no email" text. The array is empty when any joined
	 * table is absent from the result, and on error.
	 */
	public JSONArray getNotifyTechniciansDetails() throws Exception
	{
		JSONArray notifyTechnicians = new JSONArray();
		try
		{
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("NotifyLockedAccountTo"));

			sqImpl.addSelectColumn(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
			sqImpl.addJoin(new Join("NotifyLockedAccountTo","AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sqImpl.addJoin(new Join("AaaUser","AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sqImpl.addJoin(new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));

			DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);

			if(dObject.containsTable("NotifyLockedAccountTo") && dObject.containsTable("AaaUserContactInfo") && dObject.containsTable("AaaContactInfo")){
				JSONObject technician = null;
				Row rowObj = null;
				Criteria cri = null;
				Long userId = null;
				Long contactInfoID = null;
				String emailID = null;
				for(Iterator itr = dObject.getRows("NotifyLockedAccountTo"); itr.hasNext();)
				{
					technician = new JSONObject();
					emailID = bnd.getString("sdp.common.no.email");

					rowObj = (Row)itr.next();
					userId = (Long)rowObj.get("TECHNICIANID");
					technician.put("id",userId);

					cri = new Criteria(Column.getColumn("AaaUser","USER_ID"),userId,QueryConstants.EQUAL);
					rowObj = dObject.getRow("AaaUser",cri);

					if(rowObj!=null){
						technician.put("name",(String)rowObj.get("FIRST_NAME"));
					}
					else{
						continue;
					}
					cri = new Criteria(Column.getColumn("AaaUserContactInfo","USER_ID"),userId,QueryConstants.EQUAL);
					rowObj = dObject.getRow("AaaUserContactInfo",cri);

					if(rowObj!=null){
						contactInfoID = (Long)rowObj.get("CONTACTINFO_ID");
						cri = new Criteria(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"),contactInfoID,QueryConstants.EQUAL);
						rowObj = dObject.getRow("AaaContactInfo",cri);

						if(rowObj!=null){
							emailID = (String)rowObj.get("EMAILID");
							if(emailID==null || "".equals(emailID)){
								emailID = bnd.getString("sdp.common.no.email");
							}
						}
					}
					technician.put("email_id", emailID);
					notifyTechnicians.put(technician);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return notifyTechnicians;
	}
	
	/**
	 * When DISABLE_CONCURRENT_LOGIN is on and the user already has a tracked session from a
	 * different remote address, it records the error and the other address and returns true. SAML
	 * logins get these in the session and are marked failed; others get request attributes that
	 * abort checks. The same address, or the setting being off, returns false.
	 */
	public boolean isUserAlreadyLogin(HttpServletRequest request,Long userId,Boolean isSaml) throws Exception
	{			
		Boolean isConcurrentLoginDisabled = false;				
		isConcurrentLoginDisabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS"));
		if(userId != null && isConcurrentLoginDisabled != null && isConcurrentLoginDisabled )
		{
			if(UserDTO.getLoggedInUserSessionDetails().keySet().contains(userId)) { 								
				if(!(UserDTO.getLoggedInUserIPDetails().get(userId)).equals(request.getRemoteAddr()))
				{
					if(isSaml){
						request.getSession()
								.setAttribute("error_message_for_concurrent_login",
										"true");
						request.getSession()
								.setAttribute(
										"already_login_ip_address",
										UserDTO.getLoggedInUserIPDetails().get(
												userId));
						request.getSession(false).removeAttribute("saml");
						request.getSession(false).setAttribute("login_status",
								"failed");
					}
					else {
						request.setAttribute("error_message_for_concurrent_login",
								"true");
						request.setAttribute("already_login_ip_address", UserDTO
								.getLoggedInUserIPDetails().get(userId));
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * This method is used to add new user in the concurrent login check list.
	 * 
	 * @param request
	 * @param userId
	 */

	public void AddUserToConcurrentLoginCheckMap(HttpServletRequest request,Long userId, boolean result) {
		// Stores a UserDTO with the user id and remote address in the session under "UserContext",
		// but only for a successful login while concurrent logins are disabled.
		Boolean isConcurrentLoginDisabled = false;
		try {
			isConcurrentLoginDisabled = Boolean.parseBoolean(GlobalConfigUtil
					.getInstance().getGlobalConfigValue(
							"DISABLE_CONCURRENT_LOGIN", "SECURITY_SETTINGS"));
			if (isConcurrentLoginDisabled && result) {
				if (userId != null) {
					UserDTO userdto = new UserDTO(userId, request.getRemoteAddr());
					request.getSession().setAttribute("UserContext", userdto);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param request
	 * @param accountDO
	 * @param isSuccessTime - flag to indicate 'whether to update the success login time or failed attempt count time?' 
	 */
	private void updateLoginDateForUser(HttpServletRequest request, DataObject accountDO, boolean isSuccessTime) {
		// Runs only on a service desk build with NOTIFY_LAST_LOGIN_DETAILS on, which defaults to
		// "false". A success time is the newest session's OPENTIME; a failure time is the first
		// bad-login row's UPDATEDTIME. A missing time is logged and nothing is sent. Otherwise the
		// per-user cache is updated and the user is notified.
		try {
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS","SECURITY_SETTINGS","false"))){
				Long userID = accountDO.getFirstRow("AaaUser").getLong("USER_ID");
				Long loggedInTime = null;
				String hostName = null;

				if(isSuccessTime) {
					hostName = request.getRemoteAddr();
					hostName = (hostName==null?AuthUtil.getLocalHostName():hostName);

					request.getSession().setAttribute("show_notify_last_login_date", "true");

					Long accountID = accountDO.getFirstRow("AaaAccount").getLong("ACCOUNT_ID");
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaAccSession"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "SESSION_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "ACCOUNT_ID"));
					sql.addSelectColumn(Column.getColumn("AaaAccSession", "OPENTIME"));
					sql.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
					// Descending OPENTIME order makes the first row the most recent session.
					sql.addSortColumn(new SortColumn(Column.getColumn("AaaAccSession", "OPENTIME"), false));
					DataObject dObject = DataAccessUtil.getInstance().get(sql);
					if(dObject.containsTable("AaaAccSession")) {
						loggedInTime = dObject.getFirstRow("AaaAccSession").getLong("OPENTIME");
					}
				}
				else {
					loggedInTime = accountDO.getFirstRow("AaaAccBadLoginStatus").getLong("UPDATEDTIME");
				}

				if(loggedInTime == null) {
					throw new Exception("Login date and time can't be NULL.");
				}
				
				MDHUsers.getInstance().updateLastLoggedInTimeCache(userID, loggedInTime, isSuccessTime);
				// The SSO flag comes from the session attribute's string form; absent means not
				// SSO.
				boolean isSSOAuth=request.getSession(false).getAttribute("sso_Login_Status")==null ? false : Boolean.valueOf(request.getSession(false).getAttribute("sso_Login_Status").toString());
				//Send notification to the user
				sendLastLoginNotificationForUsers(userID, loggedInTime, isSuccessTime, hostName, isSSOAuth);
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, "LoginUtil : addLoginStatusForUser :: Error while adding logged-in details ::: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * @param userID					- users id to whom last logged in details to be sent  
	 * @param loggedInTime				- last logged in time
	 * @param isSuccessTime				- Flag to indicate whether its successful login or wrong password attempt
	 * @param hostName					- IP address of the user
	 */
	private void sendLastLoginNotificationForUsers(Long userID, Long loggedInTime, boolean isSuccessTime, String hostName, boolean  isSSOAuth) {
		// Sends only to this user a JSON message with SHOW, IS_SSO when set, and either SUCCESS
		// with HOSTNAME or FAILED, with times formatted in the user's date format. Errors are
		// logged and swallowed.
		try {	
			JSONObject lastLoggedInDetails = new JSONObject();
			lastLoggedInDetails.put("SHOW", Boolean.TRUE);
			if(isSSOAuth)
			lastLoggedInDetails.put("IS_SSO", isSSOAuth);
			if(isSuccessTime) {
				lastLoggedInDetails.put("SUCCESS",ServiceDeskUtil.getTimeAsString(userID, loggedInTime, "-", ResourcesUtil.getInstance().getUserDateFormat(userID)));
				lastLoggedInDetails.put("HOSTNAME", hostName);
			}
			else {
				lastLoggedInDetails.put("FAILED", ServiceDeskUtil.getTimeAsString(userID, loggedInTime, "-", ResourcesUtil.getInstance().getUserDateFormat(userID)));
			}
			ArrayList<String> userIDs = new ArrayList<String>(Arrays.asList(new String[]{userID.toString()}));
			Message messageObj = new Message(lastLoggedInDetails.toString(), 10000L,userID.toString(), "GeneralNotifications", "notify_last_login_time",userID.toString());
			NotificationServlet.sendUserMessage(userIDs, messageObj, null);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "LoginUtil : sendLastLoginNotificationForUsers :: Error while sending last logged-in notification to users ::: "+e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * isPasswordEncryptEnabled checks if encryption is enabled for password
	 * related operations.
	 *
	 * @return boolean
	 */
	public boolean isPasswordEncryptEnabled() {
		// A missing configuration value reads as false.
		return Boolean.valueOf(PersistenceInitializer.getConfigurationValue("user.password.encrypt"));
	}

	/**
	 * Whether the password matches a digest stored with its salt (AaaPassword of algorithm MD5 or
	 * SHA): the digest is told by its length in hex (32 MD5, 40 SHA-1, 64 SHA-256, else SHA-512).
	 */
	public boolean checkMD5Password(String salt, byte[] password, String storedPassword) throws Exception {
		if (storedPassword == null) {
			return false;
		}
		int length = storedPassword.length();
		String algorithm = length == 32 ? "MD5" : length == 40 ? "SHA-1" : length == 64 ? "SHA-256" : "SHA-512";
		// Password bytes are decoded as UTF-8 and the hex comparison ignores case.
		return AuthUtil.getEncryptedPassword(new String(password, "UTF-8"), salt, algorithm).equalsIgnoreCase(storedPassword);
	}

	/**
	 * All three tokens, from the session, the cookie and the form parameter, must be present and
	 * equal, or the login is refused. Setting the disable_login_page_csrf system property to any
	 * value skips the check. The log records only which tokens were present, never their values.
	 */
	protected void validateLoginPageCSRF(HttpServletRequest request) throws LoginException
	{
		if(System.getProperty("disable_login_page_csrf") == null )
		{
			String cookieToken = null;
			try {
				cookieToken = new RememberMeUtil().getCookieValue(request, "sdplogincsrfcookie");
			} catch(Exception e){
				logger.log(Level.INFO, "Error while getting login cookie value ::: ERROR ::: "+e.getMessage());
				e.printStackTrace();
			}
			HttpSession session = request.getSession();
			String sessionToken = (String) session.getAttribute("sdplogincsrfparam");
			String paramToken = request.getParameter("sdplogincsrfparam");

			if (sessionToken == null || cookieToken == null || paramToken == null || !sessionToken.equals(cookieToken) || !sessionToken.equals(paramToken)) {
				logger.log(Level.INFO, "Invalid login CSRF token provided ::: sessionToken present : {0}; cookieToken present : {1}; paramToken present : {2};", new Object[]{sessionToken != null, cookieToken != null, paramToken != null});
				throw new LoginException("Unauthorised access as the CSRF token is missing in request.");
			}
		}
	}

	/**
	 * When encryption is on, the form value is "password---###---token", decrypted first if the
	 * separator is not visible. The token must equal the session's login token.
	 * "secret---###---abc" with session token abc yields "secret". Any failure, including no
	 * separator after decryption, returns null.
	 */
	protected String getUserPasswordFromForm(HttpServletRequest request, String password) {
		try 
		{
			if (!isPasswordEncryptEnabled() || System.getProperty("disable_login_page_csrf") != null) {
				return password;
			}
			String sessionToken = (String) request.getSession().getAttribute("sdplogincsrfparam");
			if (password.indexOf("---###---") < 0) {
					password = SDAuthUtil.getSDAuthHandler().decryptPassword(password);
			}

			String[] formDataObj = password.split("---###---");
			String formPwd = formDataObj[0];
			String formToken = formDataObj[1];
			
			if (formPwd == null || formToken == null || sessionToken == null || !sessionToken.equals(formToken)) {
				logger.log(Level.INFO, "Invalid token provided ::: token present : {0}; formToken present : {1}", new Object[]{sessionToken != null, formToken != null});
				throw new Exception("Invalid token provided");
			}
			return formPwd;		
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}
}
