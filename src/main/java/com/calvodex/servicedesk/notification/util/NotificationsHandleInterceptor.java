/*
 * Listens for persistence change messages and passes changed data objects to
 * NotificationOperationHandler. The constructor looks up a remote persistence proxy once.
 * startService subscribes to topic/PersistenceTopic and stopService unsubscribes, so messages
 * arrive only between those calls. Each message is handled under the instance lock and is skipped
 * on asset builds.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.mfw.message.MessageListener;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.ejb.PersistenceRemote;
import com.adventnet.persistence.ejb.PersistenceRemoteHome;
import com.adventnet.service.ServiceMBeanSupport;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class NotificationsHandleInterceptor extends ServiceMBeanSupport implements NotificationsHandleInterceptorMBean, MessageListener {
	
    private Logger logger = Logger.getLogger(NotificationsHandleInterceptor.class.getName());
    /**
     * Stays null until the lookup in init succeeds, and is passed as it stands to
     * NotificationOperationHandler.
     */
    private PersistenceRemote proxy = null;
    
	public NotificationsHandleInterceptor() {
    	logger.log(Level.INFO,"Inside NotificationsHandleInterceptor");
    	try {
			// Failures are only printed, so the object is still built with a null proxy.
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
  
    private void init() throws Exception {
	  try {
	      	logger.log(Level.INFO,"Inside init method is calling1"+this.proxy);
			// The lookup runs only while no proxy is held.
			if (this.proxy==null){
				logger.log(Level.INFO,"Inside init method is calling1 ");
				InitialContext initialcontext = new InitialContext();
				Object obj = initialcontext.lookup("Persistence");
				logger.log(Level.INFO,"Inside init method is calling"+obj);
				PersistenceRemoteHome home = (PersistenceRemoteHome)obj;
				this.proxy = (PersistenceRemote)home.create();
	      	}
		} catch (CommunicationException ex) {
			logger.log(Level.INFO,"init exception is calling"+ex);
		}   
	}

	public void startService() {
    	logger.log(Level.INFO,"Inside Notification Service ");
    	try{
    		registerListener();
    	}catch(Exception exp){
    		logger.log(Level.SEVERE, "Unable to register notification listener", exp);
    		// Rethrown so a failed subscription makes the service start fail instead of running
    		// without a listener.
    		throw new RuntimeException(exp.getMessage(), exp);
    	}
    }
    
    public void stopService() {
    	logger.log(Level.INFO, "Inside stopService");
    	try {
    		Messenger.unsubscribe("topic/PersistenceTopic", this);
    	} catch (Exception exp) {
    		logger.log(Level.WARNING, exp.getMessage(), exp);
    	}
	}
    
    public void createService() {
    	logger.log(Level.INFO, "Inside createService");  
    }
    
    public void destoryService(){
    	logger.log(Level.INFO, "Inside destoryService");
    }

    private void registerListener() throws NamingException {
        try {
            Messenger.subscribe("topic/PersistenceTopic", this,true,null);
        }catch(Exception exp){
        	throw new RuntimeException(exp.getMessage(), exp);
        }
    }

    /**
     * Must be synchronized because notify() below needs this object's monitor; without it notify()
     * throws IllegalMonitorStateException.
     */
    public synchronized void onMessage(Object message) {
        try {  
        	if(!ServiceDeskUtil.getInstance().isAssetBuild()){
        		OperationInfo notificationOInfo = (OperationInfo) message;
        		DataObject dObj = (DataObject)notificationOInfo.getDataObject();
        		if(dObj != null && !dObj.getOperations().isEmpty()){
            		List involvedTables = dObj.getTableNames();
					// Forwards only when at least one table is involved and isTSEnabled returns
					// true.
					if (involvedTables.size() > 0 && TechnicianSpaceUtil.getInstance().isTSEnabled()) {
						NotificationOperationHandler.getInstance().addNotificationDO(dObj, this.proxy);
					}
					// Wakes one thread waiting on this object, and runs whether or not the data
					// object was forwarded.
					notify();
            	}
        	}
        } catch (final Exception exc) {
            logger.log(Level.WARNING, exc.getMessage(), exc);
            // Rethrown after logging so the failure also reaches the messaging caller.
            throw new RuntimeException(exc.getMessage(), exc);
        } 
    }
}
