package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotificationFactory {

    private Logger logger = Logger.getLogger(NotificationFactory.class.getName());
    private DBUtilities dbUtil = null;
    private HashMap inlineAttachments = null;
    /**
     * Builds a user ID to address map for one escalation. Only "E-Mail" and "SMS" yield entries,
     * and any other type returns an empty map. Every failure, including a null type or user, is
     * rethrown as error 18020.
     */
    public Hashtable getUsersToNofity(Long escalateToID, String type) throws ServiceDeskException, Exception {
        logger.log(Level.FINE, " inside getUsersToNofity ");
        Hashtable hash = new Hashtable();
        try {
            // Each user in EscalateToN for this escalation ID becomes one entry, keyed by user ID.
            // A user whose address turns out null or blank is left out, so the map can be smaller
            // than this vector or empty.
            Vector users = this.dbUtil.getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToID, 0), "USERID");
            for (int i = 0; i < users.size(); i++) {
                Long uID = (Long) users.get(i);
                DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(uID);
                // A user with no contact-info link is skipped even for SMS, although SMSMAILID
                // comes from SDUser.
                if (userDO.containsTable("AaaUserContactInfo")) {
                    Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                    if (contID != null) {
                        if (type.equals("E-Mail")) {
                            String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                            if (!(temp == null || temp.equals(""))) {
                                hash.put(uID, temp);
                            }
                        } else if (type.equals("SMS")) {
                            // SMSMAILID is the default. In a ServiceDesk build with an SMS gateway
                            // configured, it is replaced by MOBILE. If MOBILE is null there, the
                            // user is dropped rather than falling back to SMSMAILID.
                            String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
							if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
							// The bridge is loaded by class name and instantiated again for every
							// SMS user in the loop.
							AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
							if(sdpBridge.isSMSGatewayConfigured())
								{
								temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
								if(temp != null){
								// Strips brackets, plus, underscore and hyphen, then all
								// whitespace. For example, "+1 (555) 123-4567" becomes
								// "15551234567".
								temp=temp.replaceAll("[()+_-]", "");
								temp=temp.replaceAll("\\s", "");
								}
								}
							}
                            if (!(temp == null || temp.equals(""))) {
                                hash.put(uID, temp);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
            sde.setErrorCode(18020);
            throw sde;
        }
        logger.log(Level.FINE, " hash getUsersToNofity {0}", hash);
        return hash;
    }

    /**
     * Reads from the database instead of the user cache. SMS here always uses SMSMAILID and never
     * looks at MOBILE or the gateway.
     */
    public Hashtable getUsersAddress(Long uID, String type) throws ServiceDeskException {
        logger.log(Level.FINE, " inside getUsersAddress ");
        Hashtable hash = new Hashtable();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
            query.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
            query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
            query.addSelectColumn(Column.getColumn("SDUser", "SMSMAILID"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), uID, 0);
            query.setCriteria(criteria);
            DataObject userDO = DataAccessUtil.getInstance().get(query);
            // E-Mail needs AaaContactInfo rows from the joins, otherwise the map stays empty.
            if (type.equals("E-Mail") && userDO.containsTable("AaaContactInfo")) {
                String temp = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                if (!(temp == null || temp.equals(""))) {
                    hash.put(uID, temp);
                }
            } else if (type.equals("SMS") && userDO.containsTable("SDUser")) {
                String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
                if (!(temp == null || temp.equals(""))) {
                    hash.put(uID, temp);
                }
            }
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to addresses, for which the notification is to be sent.", e);
            sde.setErrorCode(18020);
            throw sde;
        }
        logger.log(Level.FINE, " hash getUsersToNofity {0}", hash);
        return hash;
    }

    /**
     * Resolves one user's address from the cache. It returns null when there is no contact-info
     * link or the type is neither "E-Mail" nor "SMS". Blank values are returned as they are, not
     * filtered.
     */
    public String getNotifyToAddress(Long userID, String type) throws ServiceDeskException, Exception {
        String notifyAddress = null;
        logger.log(Level.FINE, " getUsersToNofity : userID ---> {0}", userID);
        logger.log(Level.FINE, " getUsersToNofity : type ---> {0}", type);
        try {
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
            if (userDO.containsTable("AaaUserContactInfo")) {
                Long contID = (Long) userDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
                if (contID != null) {
                    if (type.equals("E-Mail")) {
                        notifyAddress = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
                        logger.log(Level.FINE, " getUsersToNofity : notifyAddress ---> ", notifyAddress);
                    } else if (type.equals("SMS")) {
						// Unlike getUsersToNofity, this path does not check isServiceDeskBuild
						// before asking the bridge about the gateway.
						AeSdpBridgeInterface sdpBridge=(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						if(sdpBridge.isSMSGatewayConfigured()){
							notifyAddress = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
							// A null or empty MOBILE is returned unchanged. There is no fallback
							// to SMSMAILID when the gateway is configured.
							if(notifyAddress != null && !notifyAddress.equals("")){
								notifyAddress=notifyAddress.replaceAll("[()+_-]", "");
								notifyAddress=notifyAddress.replaceAll("\\s", "");
							}
						}else{
							notifyAddress = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
						}
                        logger.log(Level.FINE, " getUsersToNofity : notifyAddress ---> ", notifyAddress);
                    }
                }
            }
        } catch (Exception e) {
            ServiceDeskException sde = new ServiceDeskException("Problem occured while fetching the to address, for which the notification is to be sent.", e);
            sde.setErrorCode(18020);
            throw sde;
        }
        logger.log(Level.FINE, " notifyAddress: {0}", notifyAddress);
        return notifyAddress;
    }

    public String sendMailNotification(String toAddress, String title, String description) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, null);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, null);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, null);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, null, null, null);
    }

    /**
     * userId and queueId are passed as null, so the threaded reply carries only inReplyTo.
     */
    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, String inReplyTo) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, null, null, inReplyTo);
    }

    public String sendMailNotificationAsHtml(String toAddress, String title, String description, String ccAddress, Long userId) throws ServiceDeskException {
        // userId is typed Long, so this selects the overload taking a user ID. A literal null in
        // that position would also match the inReplyTo overload and fail to compile as ambiguous.
        return sendMailNotification(toAddress, title, description, ccAddress, "text/html", null, userId);
    }

    public String sendMailNotificationAsHtml(String toAddress, String title, String description, String ccAddress, Long userId, Long queueId) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, "text/html", null, userId, queueId, null);
    }

    public String sendMailNotificationAsHtml(String toAddress, String title, String description, String ccAddress, Long userId, Long queueId, HashMap inlineAtt) throws ServiceDeskException {
        // The map is kept on this instance before sending and is not cleared here. It therefore
        // remains set for later sends through the same factory.
        this.inlineAttachments = inlineAtt;
        try {
            return sendMailNotification(toAddress, title, description, ccAddress, "text/html", null, userId, queueId, null, null);
        } catch (ServiceDeskException e) {
            // The failure is only logged at FINE and then rethrown unchanged.
            logger.log(Level.FINE, "Exception occured while sending requester acknowledgement mail with icons as inlineAttachments:: {0}", e.getMessage());
            throw e;
        }
    }

    public String sendMailNotificationAsHtml(String toAddress, String title, String description, Long userId) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, null, "text/html", null, userId);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, userId, null, null);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long queueId, String inReplyTo) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, null, queueId, inReplyTo);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo) throws ServiceDeskException {
        return sendMailNotification(toAddress, title, description, ccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, null);
    }

    public String sendMailNotification(String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle) throws ServiceDeskException {
        // A null sender is passed on to the builder as is.
        return sendMailNotification(null, toAddress, title, description, ccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, reportTitle);
    }

    /**
     * module and moduleId default to null and sendPartial to false.
     */
    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle) throws ServiceDeskException {
        return sendMailNotification(sender, toAddress, title, description, ccAddress, contentType, fileAttachments, userId, queueId, inReplyTo, reportTitle, null, null, false);
    }

    /**
     * The most complete overload; all the others end here. Unset values arrive as null, and every
     * field goes through OutgoingMailBuilder before sending.
     */
    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId, boolean sendPartial) throws ServiceDeskException {
        OutgoingMailBuilder builder = new OutgoingMailBuilder();
        OutgoingMail outgoingMail = builder.setSender(sender).setToAddress(toAddress).setTitle(title).setDescription(description).setCcAddress(ccAddress).setContentType(contentType).setFileAttachments(fileAttachments).setUserId(userId).setQueueId(queueId).setInReplyTo(inReplyTo).setReportTitle(reportTitle).setModule(module).setModuleId(moduleId).setSendPartial(sendPartial).build();
        return sendMail(outgoingMail);
    }
}
