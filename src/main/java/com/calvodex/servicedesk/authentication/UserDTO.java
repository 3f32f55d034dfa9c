/*
 * Bound into an HTTP session at login, this object tracks one session and one remote IP per user
 * id in two static maps that all instances share. When it is bound, it either records the new
 * session, replaces a same-IP session, or flags a different-IP login as already logged in. When it
 * is unbound, it clears the maps only if it was not flagged, so a flagged login never removes the
 * entries of the session that is still tracked.
 */
package com.calvodex.servicedesk.authentication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class UserDTO implements HttpSessionBindingListener {

	private boolean alreadyLoggedIn;
	private Long userId;

	public String remoteIPAddress = null;

	/**
	 * Keyed by user id; ActiveSession reads this map to invalidate a user's session.
	 */
	private static Map<Long, HttpSession> loggedInUserSessionDetails = Collections.synchronizedMap(new HashMap<Long, HttpSession>());
	private static Map<Long, String> loggedInUserIPDetails = Collections.synchronizedMap(new HashMap<Long, String>());

	public UserDTO(Long userId, String remoteUserIP) {
		super();
		this.userId = userId;
		this.remoteIPAddress=remoteUserIP;
	}

	 public boolean isAlreadyLoggedIn() {
        return alreadyLoggedIn;
    }

    public void setAlreadyLoggedIn(boolean alreadyLoggedIn) {
        this.alreadyLoggedIn = alreadyLoggedIn;
    }

    public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getRemoteIPAddress() {
		return remoteIPAddress;
	}

	public void setRemoteIPAddress(String remoteIPAddress) {
		this.remoteIPAddress = remoteIPAddress;
	}

	public static Map<Long, HttpSession> getLoggedInUserSessionDetails() {
		return loggedInUserSessionDetails;
	}

	public static void setLoggedInUserSessionDetails(Map<Long, HttpSession> loggedInUserSessionDetails) {
		UserDTO.loggedInUserSessionDetails = loggedInUserSessionDetails;
	}

	public static Map<Long, String> getLoggedInUserIPDetails() {
		return loggedInUserIPDetails;
	}

	public static void setLoggedInUserIPDetails(Map<Long, String> loggedInUserIPDetails) {
		UserDTO.loggedInUserIPDetails = loggedInUserIPDetails;
	}


   /**
    * Two instances with the same non-null userId are equal; with a null userId only the same
    * object is equal.
    */
   @Override
   public boolean equals(Object object)
   {
      if ((object instanceof UserDTO) && (userId != null)) {
          return userId.equals(((UserDTO) object).getUserId());
      } else {
          return (object == this);
      }
   }

   @Override
   public int hashCode()
   {
      // Equal userIds give equal hashes, which matches equals for instances of this class.
      return (userId != null) ? (this.getClass().hashCode() + userId.hashCode()) :
                                    super.hashCode();
   }

	public void valueBound(HttpSessionBindingEvent event) {
		// Sessions and remote IPs are tracked per user id.
	HttpSession oldSession = getLoggedInUserSessionDetails().get(userId);
		// If a session already exists for this user, the user is flagged as already
		// logged in, unless the login comes from the same IP; then the old session
		// is invalidated and replaced by the new one.
		if (oldSession != null) {
			// Worked case: user 5 is tracked from IP A. A login from IP B sets the flag and leaves
			// both maps unchanged. A login from IP A clears the flag and replaces the old session.
			alreadyLoggedIn = true;
			// In this class the IP entry is put together with every session entry, so it is
			// present whenever oldSession is.
			if(getLoggedInUserIPDetails().get(userId).equals(remoteIPAddress))
			{
				alreadyLoggedIn =  false;
				// The old session is invalidated before the puts. If it holds a UserDTO for the
				// same user, that object's valueUnbound removes the entries, and the puts below
				// then add them again for the new session.
				loggedInUserSessionDetails.get(userId).invalidate();
				loggedInUserIPDetails.put(userId, remoteIPAddress);
				loggedInUserSessionDetails.put(userId, event.getSession());
			}
		}
		else {
		    loggedInUserSessionDetails.put(userId, event.getSession());
		    loggedInUserIPDetails.put(userId, remoteIPAddress);
		}
	}

	@Override
	public void valueUnbound(HttpSessionBindingEvent event) {
	    // A flagged instance never recorded its own session, so removing the entries here would
	    // drop those of the session still tracked.
	    if(!alreadyLoggedIn){
		    loggedInUserSessionDetails.remove(userId);
		    loggedInUserIPDetails.remove(userId);
	    }
	}
}
