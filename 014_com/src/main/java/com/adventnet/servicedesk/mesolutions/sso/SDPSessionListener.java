/*
 * Cleans up per-user state when an HTTP session ends. After the parent listener runs, it resolves
 * the user id from one of two session attributes. It drops cached views for technicians, and
 * clears technician availability unless the user still has another active session. It logs the
 * user out of SSO when that is enabled, and, if a ticket was bound to the session, calls a logout
 * URL on the integrated server. A failed SSO step is logged and the rest continues; any other
 * exception stops the cleanup and is logged.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.AESessionListener;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;

public class SDPSessionListener extends AESessionListener {

    private static Logger logger = Logger.getLogger(SDPSessionListener.class.getName());

    public void sessionDestroyed(HttpSessionEvent se) {
        super.sessionDestroyed(se);
        // The id is read up front so the ticket bound to this session can be looked up at the end.
        String sessId = se.getSession().getId();
        try		{
            Long userID = (Long) se.getSession().getAttribute("userID");
            // Falls back to the second attribute when the first is absent; userID can still be
            // null, so every later use that needs it checks for null.
            if(userID == null){ //No I18N
                userID = (Long) se.getSession().getAttribute("LoggedUserId");
            }
		if (userID != null && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userID))) {
		    ExternalCacheUtil.removeUserSpecificViewsFromExternalCache(userID.toString());
		}
            String userType = HdServiceDeskUtil.getInstance().getUserType(userID);
            // Availability is deleted only for a technician or portal technician with no ACTIVE
            // session left, so closing one of several sessions keeps the status.
            if((userID != null) && (userType != null) && ("Technician".equals(userType) || MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userID)) && !isConcurrentTechnicianLoggedin(userID)){
                TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(userID);
            }

            logger.log(Level.FINE, "userID inside sdpsessionlistener : " + userID); 

            try{
                // Boolean.valueOf(String) gives false for null or any text other than "true" in
                // any case, so a missing setting skips SSO logout.
                Boolean isSSOEnabledFromDB = Boolean.valueOf(ConfigurationInterface.getConfigDetails("isSSOEnabled"));
                if(isSSOEnabledFromDB){
                    ConfigurationInterface.getInstance().logoutZROPUser(userID);
                }
            }catch(Exception exception){
                logger.log(Level.SEVERE,"Exception in Analytics Plus SSO logout of SDPSessionListener",exception);
            }

            // A null ticket means the session had no integration ticket, so there is nothing to
            // log out remotely.
            String ticketId = SDPAuthenticationUtil.getInstance().removeSession(sessId);
            if(ticketId!=null){
                // For ticket T1 this builds
                // "/logout.do?action=dcpluginlogout&integrationMode=true&ticket=T1".
                StringBuffer urlString = new StringBuffer("/logout.do"); //No I18N
                urlString.append("?");
                urlString.append("action=dcpluginlogout");
                urlString.append("&");
                urlString.append("integrationMode=true");
                urlString.append("&");
                urlString.append("ticket=").append(ticketId);

                boolean isDCSeverAndPluginEnabled = DCCommonUtil.getInstance().isDCSeverAndPluginEnabled();
                if(isDCSeverAndPluginEnabled){
                    DCUtil.resetDCMenuMap();
                    URLConnection uc = DCCommonUtil.getInstance().createSDPURLConnection(urlString.toString(), "UTF-8", true, false, false, null); //No I18N;
                    // Opening the connection and its input stream sends the request; the response
                    // body is closed unread.
                    uc.connect();
                    uc.getInputStream().close();
                }
            }

    	}catch(Exception e)	{
            logger.log(Level.SEVERE,"Exception in sessionDestroyed() of SDPSessionListener : "+e.getMessage());
            e.printStackTrace();
    	}
    }

    /**
     * Returns true when at least one session row has STATUS ACTIVE and, joined through account and
     * login, belongs to the given user. Query errors propagate to sessionDestroyed's outer catch.
     */
    private boolean isConcurrentTechnicianLoggedin(Long userID) throws Exception{
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaAccSession"));         //No I18N
        sqlImpl.addSelectColumn(Column.getColumn("AaaAccSession", "SESSION_ID"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaAccSession", "STATUS"));
        sqlImpl.addJoin(new Join("AaaAccSession", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
        sqlImpl.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
        Criteria c1 = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0);
        c1 = c1.and(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0);
        sqlImpl.setCriteria(c1);
        DataObject dobj = DataAccessUtil.getInstance().get(sqlImpl);
        // Only the count is needed; the selected columns are never read.
        if(dobj.getRowsAsStream("AaaAccSession").count() == 0){
            return false;
        }
        return true;
    }

}
