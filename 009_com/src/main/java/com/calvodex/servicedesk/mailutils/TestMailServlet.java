/*
 * Runs the admin mail-server tests and reports each result as JSON. doGet answers only the
 * "getPendingCount" command: it returns the pending mail count and also stores it in
 * CommonMailProperties. doPost looks up the "command" parameter in a map built by init. It then
 * either reads the first message from the incoming server or sends a test message through the
 * outgoing server. The "mailServer" parameter chooses between JavaMail and EWS for both tests.
 * Each test first checks that the matching server table has rows, then writes a JSON object
 * holding status, protocol, detail fields and a localized message, and closes the writer.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.SMTPAuthenticator;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

import org.json.JSONObject;

/**
 * One servlet instance serves all three commands. The only instance state is the command map,
 * which init fills once and requests only read.
 */
public class TestMailServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(TestMailServlet.class.getName());

    /**
     * Maps a command name to its test case number. The map is raw, so doPost reads each value as
     * an Object and parses it back into an int.
     */
    private Map queries;

    @Override
    public void init() throws ServletException {
        super.init();

        // doPost reads this map on every request, so it must be built here, before any request
        // arrives.
        this.queries = new HashMap();
        this.queries.put("fetchSampleMail", 1);
        this.queries.put("sendSampleMail", 2);
        this.queries.put("getPendingCount", 3);

    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "Inside doGet of testmail servlet");
        String command = request.getParameter("command");
        // Every other GET command falls through, and the response gets no body at all.
        if ("getPendingCount".equals(command)) {
            JSONObject resultObj = new JSONObject();
            try {
                Long pendingCount = MailUtilities.getInstance().getPendingMailCount();
                // A null count is turned into an exception so that the catch below writes status
                // "failure" instead of a pending count.
                if (pendingCount == null) {
                    throw new Exception("Failed to get Pending Mail Count");
                } else {
                    resultObj.put("status", "success");
                    resultObj.put("pendingCount", pendingCount);
                    try {
                        // The update has no criteria, so it sets PENDINGMAILSCOUNT on every row of
                        // CommonMailProperties. If it fails, the failure is only logged and the
                        // response still reports success with the count.
                        UpdateQuery uquery = new UpdateQueryImpl("CommonMailProperties");
                        uquery.setUpdateColumn("PENDINGMAILSCOUNT", pendingCount);
                        DataAccessUtil.getInstance().update(uquery);
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception while trying to update the pendingMailCount");
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception occurred while getting pending mail count");
                resultObj.put("status", "failure");
            }
            // Both branches reach this point, so a getPendingCount request always gets a JSON body
            // with a status.
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");

            PrintWriter out = response.getWriter();
            out.println(resultObj);
            out.close();
		}
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String commandStr = request.getParameter("command");
            logger.log(Level.INFO, "inside TestMailServlet doPost method. command ::" + commandStr);

            // An unknown or missing command yields null here, so nothing is written. Any exception
            // from a test is logged by the catch below, and an error status is sent if nothing has
            // been written yet.
            Object test = this.queries.get(commandStr);
            if (test != null) {
                // The stored value is an Integer, so toString and parseInt give back the case
                // number. For example, "sendSampleMail" gives 2.
                int testCase = Integer.parseInt(test.toString());
                logger.log(Level.FINE, "testCase is " + testCase);
                switch (testCase) {
                    case 1:
                        fetchSampleMail(request, response);
                        break;
                    case 2:
                        sendSampleMail(request, response);
                        break;
                    // Case 3 ("getPendingCount") lands here and writes nothing, because the
                    // pending count is served by doGet.
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in TestMailServlet doPost", e);
            // The tests write their JSON themselves, so sendError is only tried while nothing has
            // been committed yet. This avoids an IllegalStateException after output has gone out.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Reads at most one message from the configured incoming server. On success the JSON holds its
     * subject, sender, recipients and sent date, or a "mailbox empty" text when the mailbox has no
     * messages. On failure it holds an exceptionMessage. A localized summary is added under
     * "message" in every case.
     */
    private void fetchSampleMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "inside fetchSampleMail");

        SDResourceBundle bnd = new SDResourceBundle(request);

        HashMap connMap = null;
        ProcessMessageHandler pmm = ProcessMessageHandler.getInstance();
        PrintWriter out = response.getWriter();

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        JSONObject json = new JSONObject();
        String mailServer = request.getParameter("mailServer");
        // Only the exact value "javamail" selects IncomingMailServer. Any other value, including
        // null, checks IncomingEWSServer instead.
        String tableName = "javamail".equals(mailServer) ? "IncomingMailServer" : "IncomingEWSServer";
        if (!isMailServerConfigured(tableName)) {
            logger.log(Level.FINE, "Mail server is not configured");
            json.put("status", "failure");
            json.put("exceptionMessage", bnd.getString("sdp.admin.testmail.nomailserver"));
        } else if ("javamail".equalsIgnoreCase(mailServer)) {
            // The returned map carries "connresult", "protocol" and "folderObj". A connresult of 1
            // means the folder was opened.
            connMap = MailUtilities.getInstance().tryFolderConnection(false);

            // This line sits outside the try below. A map without "connresult" therefore throws
            // straight up to doPost, which logs it and sends a 500 error if nothing has been
            // written.
            int conRes = ((Integer) connMap.get("connresult")).intValue();
            logger.log(Level.FINE, "Got connection object from MailUtilities. connMap is ::" + connMap);

            String protocol = (String) connMap.get("protocol");
            if (protocol != null) {
                // Removes every "3" from the protocol name before it is reported. For example,
                // "pop3" becomes "pop", "pop3s" becomes "pops", and "imap" stays the same.
                protocol = protocol.replace("3", "");
                json.put("protocol", protocol);
            }
            try {
                if (conRes == 1) {
                    logger.log(Level.FINE, "Got connected successfully");

                    Folder folder = (Folder) connMap.get("folderObj");
                    int total_msg_count = folder.getMessageCount();
                    logger.log(Level.FINE, "Total message count is ::" + total_msg_count);
                    if (total_msg_count > 0) {
                        // JavaMail numbers messages from 1, so getMessages(1, 1) fetches only the
                        // first message, however large the total count is.
                        Message message[] = folder.getMessages(1, 1);
                        Message messObj = message[0];
                        // getProperties fills the handler's message map, and getMessageMap returns
                        // that map next. The two calls must stay in this order.
                        pmm.getProperties(messObj);

                        HashMap messageMap = pmm.getMessageMap();
                        String subject = (String) messageMap.get("subject");
                        String fromAddress = (String) messageMap.get("fromAddress");
                        String toAddress = (String) messageMap.get("toAddress");
                        Long sentDate = (Long) messageMap.get("sentdateL");
                        // The sent date is formatted for the current user's id, with "N/A" passed
                        // as the last argument.
                        String sentDateStr = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), sentDate, "N/A");

                        json.put("status", "success");
                        json.put("subject", subject);
                        json.put("fromAddress", fromAddress);
                        json.put("toAddress", toAddress);
                        json.put("sentDate", sentDateStr);
                    } else {
                        json.put("status", "success");
                        json.put("mailMessage", bnd.getString("sdp.admin.testmail.mailbox.empty"));
                    }
                } else {
                    json.put("status", "failure");
                    // Any connection result other than 1 is turned into a readable error text by
                    // MailUtilities.
                    json.put("exceptionMessage", MailUtilities.getInstance().getMailErrorMessage(conRes));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                logger.log(Level.SEVERE, "Error while connecting java mail");
                json.put("status", "failure");
                // The exception text is joined to the generic error after a "<br>", so the client
                // is expected to render this field as HTML.
                json.put("exceptionMessage", bnd.getString("sdp.admin.testmail.error") + "<br>" + ex.getMessage());
            } finally {
                // Runs on success and on failure alike. It closes the folder and then its store,
                // and close(false) does not expunge deleted messages. When the connection failed
                // and no folder was stored, nothing is closed.
                Folder openFolder = (Folder) connMap.get("folderObj");
                if (openFolder != null) {
                    try {
                        if (openFolder.isOpen()) {
                            openFolder.close(false);
                        }
                        openFolder.getStore().close();
                    } catch (MessagingException me) {
                        logger.log(Level.INFO, "Exception while closing the mail folder", me);
                    }
                }
            }
        } else {
            try {
                logger.log(Level.FINE, "Going to fetch mail through EWS");
                connMap = MailUtilities.getInstance().tryIncomingEWSServer();
                int conRes = ((Integer) connMap.get("connresult")).intValue();
                json.put("protocol", "EWS");
                if (conRes == 1) {
                    ExchangeService service = (ExchangeService) connMap.get("service");
                    // A view of size 1 returns one item per search, so the loop below runs at most
                    // once. getTotalCount still counts the whole inbox.
                    ItemView view = new ItemView(1);
                    FindItemsResults<Item> findResults = service.findItems(WellKnownFolderName.Inbox, view);

                    int total_msg_count = findResults.getTotalCount();
                    if (total_msg_count > 0) {
                        for (Item inboxItems : findResults) {

                            // The item is bound again with first-class properties, and then as an
                            // EmailMessage, so that getEWSProperties gets a fully loaded message
                            // rather than the summary the search returned.
                            Item inboxBoundItem = Item.bind(service, inboxItems.getId(), PropertySet.FirstClassProperties);
                            EmailMessage emailMessage = EmailMessage.bind(service, inboxBoundItem.getId());

                            pmm.getEWSProperties(emailMessage, null);

                            HashMap messageMap = pmm.getMessageMap();
                            String subject = (String) messageMap.get("subject");
                            String fromAddress = (String) messageMap.get("fromAddress");
                            String toAddress = (String) messageMap.get("toAddress");
                            Long sentDate = (Long) messageMap.get("sentdateL");
                            String sentDateStr = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), sentDate, "N/A");

                            json.put("status", "success");
                            json.put("subject", subject);
                            json.put("fromAddress", fromAddress);
                            json.put("toAddress", toAddress);
                            json.put("sentDate", sentDateStr);
                        }

                    } else {
                        json.put("status", "success");
                        json.put("mailMessage", bnd.getString("sdp.admin.testmail.mailbox.empty"));
                    }

                } else {
                    json.put("status", "failure");
                    json.put("exceptionMessage", MailUtilities.getInstance().getMailErrorMessage(conRes));
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Error while connecting EWS");
                json.put("status", "failure");
                json.put("exceptionMessage", bnd.getString("sdp.admin.testmail.error") + "<br>" + e.getMessage());
            }
        }

        // The summary text depends only on the final status. Every path above sets a status, so
        // one of the two texts is always added.
        if ("success".equals(json.get("status"))) {
            json.put("message", bnd.getString("sdp.admin.testmail.incoming.success"));
        } else {
            json.put("message", bnd.getString("sdp.admin.testmail.incoming.failed"));
        }
        out.println(json);
        logger.log(Level.INFO, "response from fetchSampleMail ::" + json);

        // Closing the writer ends the response, so nothing may be written after this point.
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends one test message to the "testMailAddress" parameter, either through SMTP or through
     * EWS. It reports status, protocol and a localized message. When SMTP fell back to the
     * alternate host, that message also names the primary and alternate hosts.
     */
    private void sendSampleMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Transport tr = null;
        SDResourceBundle bnd = new SDResourceBundle(request);
        logger.log(Level.INFO, "inside sendSampleMail");

        String mailServer = request.getParameter("mailServer");
        String toAddress = request.getParameter("testMailAddress");

        JSONObject json = new JSONObject();
        PrintWriter out = response.getWriter();

        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        // A missing or empty address skips every server check. The reply then holds only status
        // "failure" and "statusmessage", with no "message" key.
        if (toAddress != null && !"".equals(toAddress)) {
            Boolean sentUsingAlternateHost = false;
            String host = null;
            String alternateHost = null;
            // As in fetchSampleMail, only the exact value "javamail" checks OutgoingMailServer,
            // and any other value checks OutgoingEWSServer.
            String tableName = "javamail".equals(mailServer) ? "OutgoingMailServer" : "OutgoingEWSServer";
            if (!isMailServerConfigured(tableName)) {
                json.put("status", "failure");
                json.put("exceptionMessage", bnd.getString("sdp.admin.testmail.nomailserver"));
            } else if ("javamail".equalsIgnoreCase(mailServer)) {
                logger.log(Level.FINE, "going to send mail through javamailserver");
                // System.getProperties returns the JVM-wide properties object itself, and its
                // settings persist across requests. That is why the else branches below remove the
                // keys a previous TLS or smtps test may have left behind.
                Properties props = System.getProperties();

                boolean tlsEnabled = false;
                Long port = null;
                String emailType = null;
                try {
                    DataObject outgoingDO = MailUtilities.getInstance().getOutgoingMailServerDetails();
                    Row outgoingRow = outgoingDO.getRow("OutgoingMailServer");
                    host = (String) outgoingRow.get("HOSTNAME");
                    alternateHost = (String) outgoingRow.get("ALTERNATEHOSTNAME");
                    Long portId = (Long) outgoingRow.get("PORTID");

                    DataObject aliasesDO = MailUtilities.getInstance().getOutgoingMailAliases();
                    String fromAddress = (String) aliasesDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID");

                    // With no PORTID, port stays null. port.toString then throws a
                    // NullPointerException, which the generic catch reports as "Exception : " plus
                    // its message.
                    if (portId != null) {
                        DataObject portDO = MailUtilities.getInstance().getMailPortDetails();

                        Criteria criteria1 = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, 0);
                        logger.log(Level.FINEST, "Port criteria : {0}", criteria1);

                        Row portRow = portDO.getRow("MailPortDetails", criteria1);

                        port = (Long) portRow.get("PORT");
                        emailType = (String) portRow.get("EMAILTYPE");
                        json.put("protocol", emailType);
                        // The Boolean is unboxed directly, so a null TLSENABLED would throw and
                        // end up in the generic catch.
                        tlsEnabled = ((Boolean) portRow.get("TLSENABLED")).booleanValue();
                        logger.log(Level.FINE, " emailType ---------> "
                                                        + emailType + " tlsEnabled ---------> " + tlsEnabled);
                    }
                    props.put("mail.host", host);
                    props.put("mail.smtp.host", host);
                    props.put("mail.smtp.port", port.toString());
                    if (tlsEnabled) {
                        props.put("mail.smtp.starttls.enable", "true");
                    } else {
                        props.remove("mail.smtp.starttls.enable");
                    }

                    // For "smtps", the connection uses an SSL socket on the configured port, and
                    // with fallback set to false it will not drop back to a plain socket. Every
                    // other type clears these three keys.
                    if ((emailType != null) && ("smtps".equals(emailType))) {
                        props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                        props.setProperty("mail.smtp.socketFactory.port", port.toString());
                        props.setProperty("mail.smtp.socketFactory.fallback", "false");
                    } else {
                        props.remove("mail.smtp.socketFactory.class");
                        props.remove("mail.smtp.socketFactory.port");
                        props.remove("mail.smtp.socketFactory.fallback");
                    }

                    MailUtilities.getInstance().checkAndAddMailProperties(emailType, props);

                    SMTPAuthenticator authenticator = MailUtilities.getInstance().getSMTPAuthenticator(props);
                    Session session = Session.getInstance(props, authenticator);

                    // Debug mode makes JavaMail print the whole SMTP exchange to its debug output,
                    // which is standard output by default.
                    session.setDebug(true);
                    // The primary host is only probed when an alternate exists. If connect fails,
                    // the mail and SMTP host keys are switched to the alternate and the session is
                    // rebuilt, and the flag records the fallback for the final message. The flag
                    // is set before sending, so a failed send through the alternate still produces
                    // the alternate-host text.
                    if (alternateHost != null && !"".equals(alternateHost)) {
                        // Fall back to the alternate host when the primary one can't be reached
                        try {
                            tr = session.getTransport("smtp");
                            tr.connect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            sentUsingAlternateHost = true;
                            props.setProperty("mail.host", alternateHost);
                            props.setProperty("mail.smtp.host", alternateHost);
                            session = Session.getInstance(props, authenticator);
                            tr.close();
                        }
                    }
                    // The message is bound to the current session, so after a fallback it carries
                    // the alternate host settings.
                    MimeMessage message = new MimeMessage(session);
                    message.setFrom(new InternetAddress(fromAddress));
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddress));
                    message.setSubject("Test mail for ServiceDeskPlus SMTP(S) configuration");
                    String content = "Test mail for ServiceDeskPlus SMTP(S) configuration:\n";
                    content = content + "Server Name : " + host + "\n";
                    content = content + "Server Port : " + port + "\n";
                    content = content + "Protocol : " + emailType;

                    message.setText(content);
                    logger.log(Level.FINE, "Going to send message");
                    // If the probe connected, that open transport is reused. Otherwise
                    // Transport.send opens its own connection from the session's settings: the
                    // primary host when no alternate is configured, or the alternate after a
                    // fallback.
                    if (tr != null && tr.isConnected()) {
                        // sendMessage, unlike Transport.send, does not call saveChanges, so the
                        // headers must be updated here first.
                        message.saveChanges();
                        tr.sendMessage(message, message.getAllRecipients());
                        tr.close();
                    } else {
                        Transport.send(message);
                    }
                    json.put("status", "success");
                } catch (SendFailedException ex) {
                    ex.printStackTrace();

                    json.put("exceptionMessage", bnd.getString("sdp.admin.outgoing.sendingex"));
                } catch (AuthenticationFailedException ex) {
                    ex.printStackTrace();
                    json.put("exceptionMessage", bnd.getString("sdp.admin.testmail.incoming.31"));
                } catch (MessagingException e) {
                    e.printStackTrace();
                    Exception ex = null;
                    // JavaMail wraps the cause as the next exception. An UnknownHostException
                    // there means the host name could not be resolved, and it gets its own text.
                    if (e.getNextException() != null) {
                        ex = e.getNextException();
                    }
                    if ((ex != null) && ((ex instanceof UnknownHostException))) {
                        json.put("exceptionMessage", bnd.getString("sdp.admin.testmail.incoming.32"));
                    } else {
                        json.put("exceptionMessage", bnd.getString("sdp.admin.outgoing.sendingex"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    json.put("exceptionMessage", "Exception : " + ex.getMessage());
                } finally {
                    // Closes the transport on every path, including the case where it was already
                    // closed after sending or after a failed probe.
                    if (tr != null) {
                        tr.close();
                    }
                }
                // Every catch above writes only exceptionMessage, so a missing status here means
                // the send failed.
                if (!json.has("status")) {
                    json.put("status", "failure");
                }
            } else {
                json.put("protocol", "EWS");
                try {

                    // Reads the OutgoingEWSServer table with no criteria and uses its first row
                    // for the URL, credentials and sender.
                    DataObject ewsDO = DataAccessUtil.getInstance().get("OutgoingEWSServer", (Criteria) null);
                    Row incomingRow = ewsDO.getRow("OutgoingEWSServer");
                    String ewsURL = (String) incomingRow.get("SERVERURL");
                    String ewsUsername = (String) incomingRow.get("USERNAME");
                    String ewsPassword = (String) incomingRow.get("USERPWD");
                    String fromAddress = (String) incomingRow.get("FROMEMAILID");

                    ExchangeService service = new ExchangeService();
                    URI uri = new URI(ewsURL);
                    service.setUrl(uri);
                    ExchangeCredentials credentials = new WebCredentials(ewsUsername, ewsPassword);
                    service.setCredentials(credentials);

                    EmailMessage emailMessage = new EmailMessage(service);
                    EmailAddress fromEmailAddress = new EmailAddress(fromAddress);
                    emailMessage.setFrom(fromEmailAddress);
                    emailMessage.getToRecipients().add(toAddress);
                    emailMessage.setSubject("Test mail for ServiceDeskPlus EWS configuration");
                    String content = "Test mail for ServiceDeskPlus EWS configuration:\n";
                    content = content + "Server Name : " + ewsURL + "\n";
                    emailMessage.setBody(MessageBody.getMessageBodyFromText(content));

                    emailMessage.send();
                    json.put("status", "success");
                    // The EWS path sets an empty exceptionMessage on success, while the SMTP path
                    // leaves the key out.
                    json.put("exceptionMessage", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    json.put("status", "failure");
                    json.put("exceptionMessage", bnd.getString("sdp.admin.outgoing.sendingex"));
                }
            }

            // Picks one of four texts, from status and fallback. For example, if the primary host
            // fails to connect and the send through the alternate succeeds, the result is the
            // "alternatehost" template filled with the outgoing-success text, host and
            // alternateHost. The EWS path never sets the flag, so it always gets the plain success
            // or failure text.
            json.put("message", "success".equals(json.get("status")) ? sentUsingAlternateHost.booleanValue() ? bnd.getString("sdp.admin.alternatehost", new String[]{bnd.getString("sdp.admin.testmail.outgoing.success"), host, alternateHost}) : bnd.getString("sdp.admin.testmail.outgoing.success") : sentUsingAlternateHost.booleanValue() ? bnd.getString("sdp.admin.alternatehost", new String[]{bnd.getString("sdp.admin.testmail.outgoing.failed"), host, alternateHost}) : bnd.getString("sdp.admin.testmail.outgoing.failed"));
        } else {
            json.put("status", "failure");
            json.put("statusmessage", bnd.getString("sdp.admin.testmail.invalidto"));
        }
        out.print(json);
        logger.log(Level.INFO, "Response from sendSampleMail ::" + json);
        // As in fetchSampleMail, closing the writer ends the response after the JSON is printed.
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the table has at least one row. An empty table name, an empty result
     * or a lookup exception all give false, so the callers report "no mail server" instead of
     * trying to connect.
     */
    private boolean isMailServerConfigured(String mailServerTable) {
        if ("".equals(mailServerTable)) {
            return false;
        }
        try {
            DataObject mailServerDO = DataAccessUtil.getInstance().get(mailServerTable, (Criteria) null);
            if (!mailServerDO.isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting mail server rows from DB");
        }
        return false;
    }
}
