/*
 * Admin-only servlet for testing the configured mail servers and managing mails that were moved to
 * an error folder. doGet and doPost first check the SDAdmin role, then dispatch on the "command"
 * request parameter to one private handler. Most handlers build a JSONObject whose
 * "status"/"message" pairs come from constructResponseMessage or the
 * writeSuccess/writeFailure/writeInfo helpers, and then pass it to writeResponse. The incoming and
 * outgoing tests choose between JavaMail and EWS using the "mailServer" parameter. Connection maps
 * from MailUtilities carry the objects and result codes, with "connresult" 1 meaning connected.
 * The error-mail zip is created through reflection and streamed back as a file download.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.SMTPAuthenticator;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.mail.Address;
import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

import org.json.JSONObject;

/**
 * Stateless apart from the shared static logger, so a single servlet instance can serve concurrent
 * requests; every handler keeps its JSON, connections and bundle in local variables.
 */
public class TestMailServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(TestMailServlet.class.getName());

    /**
     * GET supports only the getErrorMailZip command; any other value, including a missing one,
     * produces the localized "operation not supported" JSON from notfound.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.log(Level.INFO, "Inside doGet of testmail servlet");
        // The role check comes before the command is read, so a non-admin request gets a 403 and
        // returns without running any handler.
        if(!request.isUserInRole("SDAdmin")){
            logger.log(Level.INFO, "UnAuthorized User");
            response.sendError(403, "UNAUTHORISED");
            return;
        }
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "inside TestMailServlet doGet method. command ::"+commandStr);
        // Calling equals on the literal keeps a null command from throwing, so a missing parameter
        // takes the notfound branch.
        if("getErrorMailZip".equals(commandStr)){
            try {
                this.getErrorMailZip(request,response);
            } catch (Exception ex) {
                // This failure object is flat ("status"/"message" at the top level) and has no
                // "response_status" wrapper, so its shape differs from the failure JSON returned
                // by the POST handlers.
                JSONObject failure = new JSONObject();
                this.writeFailure(failure, "Failed to generate errormail logs zip for download");
                this.writeResponse(response, failure);
                ex.printStackTrace();
            }
        }else{
            this.notfound(request,response);
        }
    }
    
    /**
     * Sends any result object as the whole response body. A JSONObject is sent as application/json
     * and anything else as text/plain, always in UTF-8. println writes the object's toString form.
     * Write errors are only printed, so callers never see them, and the writer is closed in
     * finally so nothing more can be added to the body.
     */
    private void writeResponse(HttpServletResponse response, Object result){
        PrintWriter out = null;
        try{
            if (result instanceof JSONObject) {
                response.setContentType("application/json");
            } else {
                response.setContentType("text/plain");
            }
            response.setCharacterEncoding("UTF-8");
            out = response.getWriter();
            out.println(result);
        }catch(Exception ex){
            ex.printStackTrace();
            return;
        }finally{
            if(out!=null){out.close();}
        }
    }

    /**
     * POST dispatches the four interactive commands. Each handler writes its own response, so the
     * catch blocks here only print the exception or, for fetchSampleMail, write a flat failure
     * object.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        if(!request.isUserInRole("SDAdmin")){
            logger.log(Level.INFO, "UnAuthorized User");
            response.sendError(403, "UNAUTHORISED");
            // The attribute is set after sendError has already committed the 403; if the resource
            // bundle cannot be built, the error is printed and the method still returns.
            try {
                request.setAttribute("ErrorMsg", (new SDResourceBundle(request)).getString("sdp.common.header.autherror"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "inside TestMailServlet doPost method. command ::"+commandStr);
        switch (commandStr) {
            case "fetchSampleMail":
                try {
                    this.fetchSampleMail(request,response);
                } catch (Exception ex) {
                    JSONObject failure = new JSONObject();
                    this.writeFailure(failure, "Failed to fetch sample mail");
                    this.writeResponse(response, failure);
                    ex.printStackTrace();
                }break;
            // sendSampleMail catches its own send errors and writes the response itself, so an
            // exception reaching this point is only printed and no body is written here.
            case "sendSampleMail":
                try {
                    this.sendSampleMail(request, response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }break;
            case "getPendingCount":
                // No try block is needed because getPendingCount catches every Exception
                // internally and still writes a response.
                this.getPendingCount(request, response);break;
            case "moveMails": 
                try {
                    this.moveMails(request, response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }break;
            default:
                this.notfound(request,response);break;
        }
    }
    
    /**
     * Tests the incoming server by connecting and reading the subject, sender and sent date of a
     * single message. The result JSON carries "protocol", "response_status" and, when a message
     * was read, "samplemail". An unconfigured table returns early with a "no mail server" failure.
     */
    private void fetchSampleMail(HttpServletRequest request, HttpServletResponse response) throws Exception{
        logger.log(Level.INFO, "inside fetchSampleMail");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String mailServer = request.getParameter("mailServer");
        // Only the exact string "javamail" selects the IncomingMailServer table; every other
        // value, including null, is checked against IncomingEWSServer.
        String tableName = "javamail".equals(mailServer) ? "IncomingMailServer" : "IncomingEWSServer";
        if(!isMailServerConfigured(tableName)){
            logger.log(Level.FINE, "Mail server is not configured");
            JSONObject result = new JSONObject();
            result.put("response_status",constructResponseMessage("failure",bnd.getString("sdp.admin.testmail.incoming.failed"), bnd.getString("sdp.admin.testmail.nomailserver")));
            writeResponse(response, result);
            return;
        }
        if("javamail".equalsIgnoreCase(mailServer)){
            JSONObject json = new JSONObject();
            JSONObject result = new JSONObject();
            // The map returned here holds the result code under "connresult", the protocol name
            // and the opened folder under "folderObj"; it is released in the finally block
            // whatever happens.
            HashMap connMap = MailUtilities.getInstance().tryFolderConnection(false);
            int conRes = (Integer)connMap.get("connresult");
            logger.log(Level.FINE,"Got connection object from MailUtilities. connMap is ::"+connMap);
            String protocol = (String)connMap.get("protocol");
            if(protocol != null){
                // Every '3' character is removed before upper-casing, so "pop3" is shown as "POP"
                // and "imap" as "IMAP" inside the localized protocol label.
                protocol = protocol.replace("3", "");
                result.put("protocol",bnd.getString("sdp.admin.testmail.protocol",new String[]{protocol.toUpperCase()}) + " "+bnd.getString("sdp.admin.email.outgoing.emailtype"));
            }
            try {
                if(conRes==1){
                    logger.log(Level.FINE,"Got connected successfully");
                    Folder folder = (Folder)connMap.get("folderObj");
                    int total_msg_count = folder.getMessageCount();
                    logger.log(Level.FINE,"Total message count is ::"+total_msg_count);
                    // JavaMail message numbers start at 1, so getMessages(1, 1) returns only the
                    // first message; the count check comes first because requesting message 1 from
                    // an empty folder would throw.
                    if(total_msg_count > 0){
                        Message[] message = folder.getMessages(1, 1);
                        MimeMessage messObj = (MimeMessage) message[0];
                        json.put("subject",messObj.getSubject());
                        json.put("fromAddress",this.getFromAddress(messObj));
                        json.put("sentDate", this.getSentDate(messObj));
                        result.put("response_status", constructResponseMessage("success",bnd.getString("sdp.admin.testmail.incoming.success")));
                        result.put("samplemail",json);
                    }else{
                        result.put("response_status", constructResponseMessage("success",bnd.getString("sdp.admin.testmail.mailbox.empty")));
                    }
                }else{
                    // Any connresult other than 1 is turned into a localized reason by
                    // getMailErrorMessage and put in the response's "exception" field.
                    result.put("response_status", constructResponseMessage("failure",bnd.getString("sdp.admin.testmail.incoming.failed"), MailUtilities.getInstance().getMailErrorMessage(conRes)));
                }
            }catch(Exception ex){
                ex.printStackTrace();
                logger.log(Level.SEVERE, "Error while connecting java mail");
                // Exceptions raised while reading the folder or message are reported with their
                // raw message appended to the localized error prefix.
                result.put("response_status",constructResponseMessage("failure",bnd.getString("sdp.admin.testmail.incoming.failed"), bnd.getString("sdp.admin.testmail.error") +" "+ ex.getMessage()));
            }finally{
                // closeResources runs on both success and failure, and it runs before
                // writeResponse, so the mail connection is released before the response is sent.
                MailUtilities.getInstance().closeResources(connMap);
            }
            this.writeResponse(response, result);
        }else if(("ews").equalsIgnoreCase(mailServer)){
            JSONObject json = new JSONObject();
            JSONObject result = new JSONObject();
            HashMap connMap = null;
            try{
                logger.log(Level.FINE,"Going to fetch mail through EWS");
                // The EWS variant of the map carries the connected ExchangeService under
                // "service", and it uses the same "connresult" code convention.
                connMap = MailUtilities.getInstance().tryIncomingEWSServer();
                int conRes = (Integer)connMap.get("connresult");
                result.put("protocol",bnd.getString("sdp.admin.testmail.protocol",new String[]{bnd.getString("sdp.admin.mailserver.option.ewsapi")}));
                if(conRes == 1){                         
                    ExchangeService service = (ExchangeService) connMap.get("service");
                    // A one-item view sorted ascending by DateTimeReceived asks only for the
                    // earliest received inbox item.
                    ItemView view = new ItemView(1);
                    view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Ascending);
                    FindItemsResults<Item> findResults = service.findItems(WellKnownFolderName.Inbox, view);
                    // getTotalCount reports how many items matched in the whole inbox, not how
                    // many the view returned, so a non-zero value means the inbox has mail even
                    // though only one item is fetched.
                    int total_msg_count = findResults.getTotalCount();
                    if(total_msg_count != 0){
                        // Items returned by findItems do not carry every property, so the
                        // first-class properties are loaded before subject, sender and sent date
                        // are read.
                        service.loadPropertiesForItems(findResults, PropertySet.FirstClassProperties);
                        // The view size of 1 limits this loop to a single pass. An inbox item that
                        // is not an EmailMessage throws ClassCastException, which the catch below
                        // turns into a failure response.
                        for(Item inboxItem : findResults){
                            EmailMessage emailMessage = (EmailMessage) inboxItem;
                            json.put("subject", emailMessage.getSubject());
                            json.put("fromAddress",this.getFromAddress(emailMessage));
                            json.put("sentDate", this.getSentDate(emailMessage));
                            result.put("response_status", constructResponseMessage("success",bnd.getString("sdp.admin.testmail.incoming.success")));
                            result.put("samplemail",json);
                        }
                    }else{
                        result.put("response_status", constructResponseMessage("success",bnd.getString("sdp.admin.testmail.mailbox.empty")));
                    }
                }else{
                    result.put("response_status", constructResponseMessage("failure",bnd.getString("sdp.admin.testmail.incoming.failed"),MailUtilities.getInstance().getMailErrorMessage(conRes)));
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "Error while connecting EWS");
                result.put("response_status", constructResponseMessage("failure",bnd.getString("sdp.admin.testmail.incoming.failed"), bnd.getString("sdp.admin.testmail.error") +" "+ e.getMessage()));
            }finally{
                // connMap is null when tryIncomingEWSServer itself throws, so both null checks are
                // needed before the service is closed.
                if(connMap != null && connMap.get("service") != null){
                    ((ExchangeService) connMap.get("service")).close();
                }
            }
            this.writeResponse(response, result);
        }
    }
    
    /**
     * Sends an HTML sample mail to the "testMailAddress" parameter through the enabled outgoing
     * server and reports the outcome in "response_status", adding "protocol" when it is known.
     * Every path except the unconfigured early return ends at the single writeResponse at the
     * bottom.
     */
    private void sendSampleMail(HttpServletRequest request, HttpServletResponse response) throws Exception{
        SDResourceBundle bnd = new SDResourceBundle(request);
        logger.log(Level.INFO, "inside sendSampleMail");
        String mailServer = request.getParameter("mailServer");
        String toAddress = request.getParameter("testMailAddress");
        JSONObject result = new JSONObject();
        String exception = null;
        // A null or empty recipient skips both send paths and produces the "invalid to address"
        // failure.
        if(toAddress!=null && !"".equals(toAddress)){
            // As with the incoming test, only the exact "javamail" value checks
            // OutgoingMailServer; every other value checks OutgoingEWSServer.
            String tableName = "javamail".equals(mailServer) ? "OutgoingMailServer" : "OutgoingEWSServer";
            if(!isMailServerConfigured(tableName)){
                result.put("response_status",constructResponseMessage("failure",bnd.getString("sdp.admin.testmail.outgoing.failed"), bnd.getString("sdp.admin.testmail.nomailserver")));
                this.writeResponse(response, result);
                return; 
            }
            if("javamail".equalsIgnoreCase(mailServer)){
                logger.log(Level.FINE, "going to send mail through javamailserver");
                Properties props = new Properties();
                boolean tlsEnabled = false;
                Long port = null;
                String emailType = null;
                Transport tr = null;
                // Set once the primary host has failed and the session has been switched to the
                // alternate host; the final success or failure text depends on it.
                boolean sentUsingAlternateHost = false;
                boolean success = false;
                String host = null;
                String alternateHost = null;
                Long proxyId = null;
                try {
                    // Only the row with ISENABLED true is used. If there is none, the
                    // NullPointerException below reaches the generic catch and the failure reads
                    // "Exception : Outgoing Row not found!".
                    Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
                    DataObject outgoingDO = MailUtilities.getInstance().getOutgoingMailServerDetails();
                    Row outgoingRow = outgoingDO.getRow("OutgoingMailServer", isEnabledCriteria);
                    if(outgoingRow == null){
                        throw new NullPointerException("Outgoing Row not found!");
                    }
                    host = (String)outgoingRow.get("HOSTNAME");
                    alternateHost = (String)outgoingRow.get("ALTERNATEHOSTNAME");
                    Long portId = (Long)outgoingRow.get("PORTID");
                    proxyId = (Long) outgoingRow.get("PROXYID");
                    
                    DataObject aliasesDO = MailUtilities.getInstance().getOutgoingMailAliases();
                    Criteria serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), outgoingRow.get("SERVERID"), QueryConstants.EQUAL);
                    // The sender address is taken from the alias row that shares the enabled
                    // server's SERVERID, not from the server row itself.
                    String fromAddress = (String)aliasesDO.getValue("OutgoingMailAliases","FROMEMAILID",serverIdCriteria);
                    
                    // When PORTID is null, port, emailType and tlsEnabled keep their initial
                    // values of null, null and false.
                    if(portId != null){
                        DataObject portDO = MailUtilities.getInstance().getMailPortDetails();
                        Criteria criteria1 = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, QueryConstants.EQUAL);
                        logger.log(Level.FINEST, "Port criteria : {0}", criteria1);
                        Row portRow = portDO.getRow("MailPortDetails", criteria1);
                        port = (Long)portRow.get("PORT");
                        emailType = (String)portRow.get("EMAILTYPE");
                        result.put("protocol",bnd.getString("sdp.admin.testmail.protocol",new String[]{emailType.toUpperCase()}) + " "+bnd.getString("sdp.admin.email.outgoing.emailtype"));
                        tlsEnabled = ((Boolean)portRow.get("TLSENABLED")).booleanValue();
                        logger.log(Level.FINE, " emailType ---------> " + emailType + " tlsEnabled ---------> " + tlsEnabled);
                    }
                    
                    props.put("mail.host", host);
                    props.put("mail.smtp.host", host);
                    // The port is stored as a String because JavaMail reads it from the
                    // Properties; String.valueOf turns a Long such as 587 into "587".
                    props.put("mail.smtp.port", String.valueOf(port));
                    // TLSENABLED turns on STARTTLS, which upgrades a plain connection after it
                    // opens. An "smtps" port type instead sets mail.smtp.ssl.enable so the smtp
                    // transport uses SSL from the start of the connection.
                    if(tlsEnabled) {
                        props.put("mail.smtp.starttls.enable","true");
                    }
                    if("smtps".equals(emailType)){
                        props.setProperty("mail.smtp.ssl.enable","true");
                    }
                    // The proxy is used only when the server row references one. Host and port
                    // must both be non-empty, and credentials are added only when a proxy username
                    // exists.
                    if(proxyId != null){
                        HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                        if (proxyDetails != null) {
                            String proxyHost = proxyDetails.get("proxyHost");
                            String proxyPort = proxyDetails.get("proxyPort");
                            String proxyUsername = proxyDetails.get("proxyUsername");
                            String proxyPassword = proxyDetails.get("proxyPassword");
                            if (!"".equals(proxyHost) && !"".equals(proxyPort)) {
                               props.setProperty("mail.smtp.proxy.host", proxyHost);
                               props.setProperty("mail.smtp.proxy.port", proxyPort);
                               if (!"".equals(proxyUsername)) {
                                   props.setProperty("mail.smtp.proxy.user", proxyUsername);
                                   props.setProperty("mail.smtp.proxy.password", proxyPassword);
                               } 

                               logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from JAVAMAIL through the proxy server");
                            }
                        }
                    }
                    // Extra properties for the port type are added before the authenticator is
                    // built, so getSMTPAuthenticator receives the finished property set.
                    MailUtilities.getInstance().checkAndAddMailProperties(emailType, props);
                    SMTPAuthenticator authenticator = MailUtilities.getInstance().getSMTPAuthenticator(props);
                    Session session = Session.getInstance(props, authenticator);
                    // Debug mode makes JavaMail print the full SMTP dialogue, which shows up in
                    // the server's standard output when a test fails.
                    session.setDebug(true);
                    // With an alternate host configured, the primary host is tried first with an
                    // explicit connect. If that fails, both host properties are pointed at the
                    // alternate host and a new Session is built. The failed transport is closed
                    // but stays non-null, so the send step below falls through to Transport.send
                    // on the new session.
                    if(alternateHost != null && !"".equals(alternateHost)){
                        try{
                            tr = session.getTransport("smtp");
                            tr.connect();
                        }catch(Exception ex){
                            ex.printStackTrace();
                            sentUsingAlternateHost = true;
                            props.setProperty("mail.host", alternateHost);
                            props.setProperty("mail.smtp.host", alternateHost);
                            session =  Session.getInstance(props,authenticator);
                            if(tr != null){
                                tr.close();
                            }
                        }
                    }
                    // The message is bound to whichever session is current at this point, which is
                    // the primary one or the rebuilt alternate-host one.
                    MimeMessage message = new MimeMessage(session);
                    message.setFrom(new InternetAddress(fromAddress));
                    message.addRecipient(Message.RecipientType.TO, new InternetAddress(toAddress));
                    message.setSubject(bnd.getString("sdp.admin.samplemail.subject",new String[]{emailType.toUpperCase()+" "+bnd.getString("sdp.admin.email.outgoing.emailtype")}));
                    String content = "<html><body><div>"+bnd.getString("sdp.admin.samplemail.content")+"</div><br>";
                    content += "<table><tr><td>"+bnd.getString("sdp.admin.email.outgoing.servername")+"</td><td>:</td><td>"+host+"</td></tr>";
                    content += "<tr><td>"+bnd.getString("common.server.port")+"</td><td>:</td><td>"+port+"</td></tr>";
                    content += "<tr><td>"+bnd.getString("common.protocol")+"</td><td>:</td><td>"+emailType.toUpperCase()+"</td></tr></table></body></html>";
                    Multipart mp = new MimeMultipart();
                    MimeBodyPart mbp = new MimeBodyPart();
                    mbp.setContent(content, "text/html;charset=\"UTF-8\"");
                    mp.addBodyPart(mbp);
                    message.setContent(mp);
                    logger.log(Level.FINE,"Going to send message");
                    // Reusing the already connected primary transport requires saveChanges first,
                    // because Transport.sendMessage does not update the headers the way the static
                    // Transport.send does. Without an alternate host, tr is null and
                    // Transport.send opens and closes its own connection.
                    if(tr!=null && tr.isConnected()){
                        message.saveChanges();
                        tr.sendMessage(message, message.getAllRecipients());
                        tr.close();
                    }else{
                        Transport.send(message);
                    }
                    success = true;
                }catch(SendFailedException ex){
                    ex.printStackTrace();
                    exception = bnd.getString("sdp.admin.testmail.incoming.30") + " " + bnd.getString("common.referlogs");
                }catch(AuthenticationFailedException ex){
                    ex.printStackTrace();
                    exception = bnd.getString("sdp.admin.testmail.incoming.31");
                }catch(MessagingException e){
                    e.printStackTrace();
                    // The MessagingException is classified by its nested cause:
                    // UnknownHostException gets the "unknown host" text, and a ConnectException
                    // while a proxy is configured is mapped through getErrorIdForProxyException.
                    // Every other cause gets the generic failure plus "refer logs".
                    Exception ex = null;
                    if(e.getNextException() != null){
                        ex = e.getNextException();
                    }
                    if(ex instanceof UnknownHostException){
                        exception = bnd.getString("sdp.admin.testmail.incoming.32");
                    } else if(proxyId != null && ex instanceof ConnectException) {
                        Integer errorId = MailUtilities.getInstance().getErrorIdForProxyException(e, "javamail");
                        // -36 and -37 are the only proxy error ids with their own localized texts
                        // here; any other id falls back to the generic message.
                        if(errorId.equals(-36)){
                            exception = bnd.getString("admin.testmail.incoming.36");
                        } else if(errorId.equals(-37)){
                            exception = bnd.getString("admin.testmail.incoming.37");
                        } else{
                            exception = bnd.getString("sdp.admin.testmail.incoming.30") + " " + bnd.getString("common.referlogs");
                        }
                    } else{
                        exception = bnd.getString("sdp.admin.testmail.incoming.30") + " " + bnd.getString("common.referlogs");
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    exception = "Exception : "+ex.getMessage();
                }finally{
                    if(tr != null){
                        tr.close();
                    }
                }
                // When the alternate host was used, the success text names both hosts, alternate
                // first and primary second. A failure after the switch uses the separate failed2
                // text.
                if(success){
                    result.put("response_status",constructResponseMessage("success"
                            ,sentUsingAlternateHost ? bnd.getString("sdp.admin.alternatehost",new String[]{alternateHost,host}) : bnd.getString("sdp.admin.testmail.outgoing.success")));
                }else{
                    result.put("response_status",constructResponseMessage("failure",sentUsingAlternateHost ? bnd.getString("sdp.admin.testmail.outgoing.failed2") : bnd.getString("sdp.admin.testmail.outgoing.failed"),exception));
                }
            }else{
                // The protocol label is set before the try block, so it also appears in failure
                // responses.
                result.put("protocol",bnd.getString("sdp.admin.testmail.protocol",new String[]{bnd.getString("sdp.admin.mailserver.option.ewsapi")}));
                Long proxyId = null;
                ExchangeService service = null;
                try{
                    Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
                    // Only an enabled OutgoingEWSServer row is fetched, and getRow takes the first
                    // row of the result; no row leads to the NullPointerException below, which the
                    // catch maps to an error id.
                    DataObject ewsDO = DataAccessUtil.getInstance().get("OutgoingEWSServer", isEnabledCriteria);
                    Row outgoingRow = ewsDO.getRow("OutgoingEWSServer");
                    if(outgoingRow == null){
                        throw new NullPointerException("Outgoing Row not found!");
                    }
                    String ewsURL = (String)outgoingRow.get("SERVERURL");
                    String ewsUsername = (String)outgoingRow.get("USERNAME");
                    String fromAddress = (String)outgoingRow.get("FROMEMAILID");
                    proxyId = (Long) outgoingRow.get("PROXYID");
                    service = new ExchangeService();
                    URI uri = new URI(ewsURL);
                    service.setUrl(uri);
                    // An invalid proxy port makes Integer.parseInt throw NumberFormatException;
                    // that reaches the catch below and is mapped by the proxy error mapper because
                    // proxyId is set.
                    if(proxyId != null) {
                        HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                        if (proxyDetails != null) {
                            String proxyHost = proxyDetails.get("proxyHost");
                            String proxyPort = proxyDetails.get("proxyPort");
                            String proxyUsername = proxyDetails.get("proxyUsername");
                            String proxyPassword = proxyDetails.get("proxyPassword");
                            WebProxyCredentials webProxyCredentials = null;
                            if (!"".equals(proxyUsername)) {
                                webProxyCredentials = new WebProxyCredentials(proxyUsername, proxyPassword, null);
                            }
                            if (!"".equals(proxyHost) && !"".equals(proxyPort)) {
                                int proxyPortInt = Integer.parseInt(proxyPort);
                                WebProxy webProxy = webProxyCredentials == null ?
                                                    new WebProxy(proxyHost, proxyPortInt) :
                                                    new WebProxy(proxyHost, proxyPortInt, webProxyCredentials);
                                service.setWebProxy(webProxy);
                                logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from EWS through the proxy server");
                            }
                        }
                    }
                    // OAuth servers get their authorization header from OauthMailUtil using the
                    // stored credential id; every other auth type uses basic WebCredentials built
                    // from the stored username and password.
                    if(MailAuthType.oauthId().equals(outgoingRow.getLong("AUTHTYPEID"))) {
                        OauthMailUtil.getInstance().setHeader(service, outgoingRow.getLong("OAUTHCREDENTIALID"), false, "ews");
                    } else {
                        String ewsPassword = (String)outgoingRow.get("USERPWD");
                        ExchangeCredentials credentials = new WebCredentials(ewsUsername, ewsPassword);
                        service.setCredentials(credentials);
                    }
                    EmailMessage emailMessage = new EmailMessage(service);
                    EmailAddress fromEmailAddress = new EmailAddress(fromAddress);
                    emailMessage.setFrom(fromEmailAddress);
                    emailMessage.getToRecipients().add(toAddress);
                    emailMessage.setSubject(bnd.getString("sdp.admin.samplemail.subject",new String[]{bnd.getString("sdp.admin.mailserver.option.ewsapi")}));
                    String content = "<html><body><div>"+bnd.getString("sdp.admin.samplemail.content")+"</div><br>";
                    content += "<table><tr><td>"+bnd.getString("sdp.admin.mailserver.ewsurl")+"</td><td>:</td><td>"+ewsURL+"</td></tr>";
                    // The body shows a fixed port of 443 for EWS; the port is not parsed from the
                    // configured URL.
                    content += "<tr><td>"+bnd.getString("common.server.port")+"</td><td>:</td><td>443</td></tr>";
                    content += "<tr><td>"+bnd.getString("common.protocol")+"</td><td>:</td><td>"+bnd.getString("sdp.admin.mailserver.option.ewsapi")+"</td></tr></table></body></html>";
                    emailMessage.setBody(new MessageBody(BodyType.HTML,content));
                    emailMessage.send();
                    result.put("response_status",constructResponseMessage("success",bnd.getString("sdp.admin.testmail.outgoing.success")));
                }catch(Exception e){
                    e.printStackTrace();
                    // Failures are translated into an error id, by the proxy mapper when a proxy
                    // is configured and otherwise by the EWS mapper, and that id is turned into
                    // the localized reason.
                    Integer errorId = null;
                    if(proxyId != null){
                        errorId = MailUtilities.getInstance().getErrorIdForProxyException(e, "ews");
                    } else {
                        errorId = MailUtilities.getInstance().getEWSErrorIdForException(e);
                    }
                    result.put("response_status",constructResponseMessage("failure",bnd.getString("sdp.admin.testmail.outgoing.failed"),MailUtilities.getInstance().getMailErrorMessage(errorId)));
                }finally{
                    // The ExchangeService is closed on success and on failure; it stays null only
                    // if the code failed before the service was created.
                    if(service != null){
                        service.close();
                    }
                }
            }
        }else{
            logger.log(Level.SEVERE,"Invalid toaddress");
            result.put("response_status",constructResponseMessage("failure",bnd.getString("sdp.admin.testmail.outgoing.failed"), bnd.getString("sdp.admin.testmail.invalidto")));
        }
        this.writeResponse(response, result);
    }
    
    /**
     * Reports how many mails are waiting in the inbox and, when the error folder option is on, how
     * many are in the error folder. The response has an "inbox" object and an optional
     * "errorFolder" object, each with its own status. Any exception, including a null
     * ERRORFOLDERENABLED property being unboxed, is reported as a failure inside "inbox".
     */
    private void getPendingCount(HttpServletRequest request, HttpServletResponse response){
        JSONObject resultObj = new JSONObject();
        SDResourceBundle bnd = null;
        try{
           bnd = new SDResourceBundle(request);
           // getConnectionMap(true) fills "pendingCount" and, for the error folder,
           // "errorfolderresult" and "errorMailsCount"; as with the other maps, a result of 1
           // means success.
           HashMap connMap = MailUtilities.getInstance().getConnectionMap(true);
           JSONObject inbox = new JSONObject();
           int conRes = ((Integer)connMap.get("connresult")).intValue();
           Boolean errorFolderOption = (Boolean) MailUtilities.getInstance().getCommonMailProperty("ERRORFOLDERENABLED");
           // The error folder is examined only when the inbox connected, so a failed inbox
           // connection never produces an "errorFolder" entry.
           if(conRes != 1){
             this.writeFailure(inbox, bnd.getString("mail.inbox.folder.connectivity",new String[]{MailUtilities.getInstance().getMailErrorMessage(conRes)}));
           }else{
             inbox.put("status","success");
             inbox.put("pendingCount", (Long) connMap.get("pendingCount"));
             if(errorFolderOption){
                JSONObject errorFolder = new JSONObject();
                Integer errRes = (Integer)connMap.get("errorfolderresult");
                if(errRes != null && errRes.intValue() == 1){
                    errorFolder.put("status","success");
                    errorFolder.put("errorMailsCount", (Long)connMap.get("errorMailsCount"));
                } else{
                    // errRes can be null here, and it is passed to getErrorFolderExceptionMessage
                    // as it is to build the localized reason.
                    this.writeFailure(errorFolder, bnd.getString("mail.error.folder.connectivity",new String[]{MailUtilities.getInstance().getErrorFolderExceptionMessage(errRes)}));
                }
                resultObj.put("errorFolder", errorFolder);
            }
          }
          resultObj.put("inbox", inbox);
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception occurred while getting pending mail count");
            JSONObject inbox = new JSONObject();
            // The bundle may not exist if its own construction threw, so a fixed English text is
            // used in that case.
            this.writeFailure(inbox, (bnd!=null ? bnd.getString("mail.pending.count.error") : "Unknown error occurred while getting pending count"));
            resultObj.put("inbox",inbox);
        }
        this.writeResponse(response, resultObj);
    }
    
    /**
     * Moves every mail in the error folder back to the inbox and reports the new counts under
     * "count". It works only when the error folder option is enabled and the connection reports a
     * non-zero "errorMailsCount". The connection map is released in finally on every path that
     * obtained one.
     */
    private void moveMails(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject resultObj = new JSONObject();
        HashMap connectionMap = null;
        SDResourceBundle bnd = new SDResourceBundle(request);
        try {
            if ((Boolean)MailUtilities.getInstance().getCommonMailProperty("ERRORFOLDERENABLED")) {
                connectionMap = MailUtilities.getInstance().getConnectionMap(false);
                if (connectionMap == null) {
                    throw new Exception("Connection Map is null. Hence, mails aren't moved");
                }
                Long errorMailsCount = (Long)connectionMap.get("errorMailsCount");
                // A null or zero count means there is nothing to move, so an info message is
                // returned instead.
                if (errorMailsCount != null && errorMailsCount != 0) {
                    if ("javamail".equals(connectionMap.get("mailserver"))) {
                        // Only IMAP connections are handled on the JavaMail path; for any other
                        // JavaMail connection, or a missing error folder, no status is written and
                        // the response is an empty JSON object.
                        if ((Boolean) connectionMap.get("isIMAP")) {
                            Folder inbox = (Folder) connectionMap.get("folderObj");
                            Folder errorFolder = (Folder) connectionMap.get("errorFolderObj");
                            if (errorFolder != null) {
                                // The error folder is opened read-write because moving messages
                                // out of it changes its contents.
                                errorFolder.open(Folder.READ_WRITE);
                                Message[] msgs = errorFolder.getMessages();
                                MailUtilities.getInstance().moveMails(errorFolder, inbox, msgs);
                                // Both counts are read from the folders after the move, so they
                                // show the actual state on the server.
                                resultObj.put("count", new JSONObject().put("inbox", inbox.getMessageCount()));
                                resultObj.getJSONObject("count").put("errorFolder", errorFolder.getMessageCount());
                                this.writeSuccess(resultObj, bnd.getString("mail.error.folder.move.success"));
                            }
                        }
                    } else {
                        microsoft.exchange.webservices.data.core.service.folder.Folder errorFolder = (microsoft.exchange.webservices.data.core.service.folder.Folder) connectionMap.get("errorFolderObj");
                        microsoft.exchange.webservices.data.core.service.folder.Folder inbox = (microsoft.exchange.webservices.data.core.service.folder.Folder) connectionMap.get("folderObj");
                        if(errorFolder != null) {
                            // The view is sized to the reported error count so that a single
                            // findItems call returns every counted mail.
                            ItemView view = new ItemView(errorMailsCount.intValue());
                            FindItemsResults<Item> findItemsResults = errorFolder.findItems(view);
                            // The EWS counts are computed rather than read again: with 10 mails in
                            // the inbox and 3 in the error folder, the response reports 13 and 0.
                            // The inbox total is taken before the move.
                            long inboxCount = inbox.getTotalCount() + errorMailsCount;
                            MailUtilities.getInstance().moveMails(inbox, findItemsResults.getItems().toArray(new Item[0]));
                            resultObj.put("count", new JSONObject().put("inbox", inboxCount));
                            resultObj.getJSONObject("count").put("errorFolder", 0);
                            this.writeSuccess(resultObj, bnd.getString("mail.error.folder.move.success"));
                        }
                    }
                } else{
                    this.writeInfo(resultObj, bnd.getString("mail.error.folder.move.info.1"));
                }
            } else{
                this.writeFailure(resultObj, bnd.getString("mail.error.folder.move.failure.1"));
            }
        } catch (Exception ex){
            ex.printStackTrace();
            this.writeFailure(resultObj, bnd.getString("mail.error.folder.move.failure"));
        } finally {
            if(connectionMap != null){
                MailUtilities.getInstance().closeResources(connectionMap);
            }
        }
        this.writeResponse(response, resultObj);
    }
    
    /**
     * Loads ErrorMailUtil by name at run time, so this class does not link against it at compile
     * time. createErrorMailZip returns the path of a zip or null when there is nothing to pack.
     */
    private void getErrorMailZip(HttpServletRequest request, HttpServletResponse response) throws Exception{
        Class ErrorMailUtil = Class.forName("com.calvodex.servicedesk.mail.core.util.ErrorMailUtil");
        Method getInstanceMethod = ErrorMailUtil.getMethod("getInstance");
        // getInstance is static, so the receiver argument passed to invoke is ignored and the
        // returned singleton becomes the target for the next call.
        Object utilObject = getInstanceMethod.invoke(ErrorMailUtil);
        Method getErrorMailsZipMethod = ErrorMailUtil.getMethod("createErrorMailZip");
        String errorMailZip = (String) getErrorMailsZipMethod.invoke(utilObject);
        // A null path gives an info JSON. A non-null path whose file does not exist writes no body
        // at all.
        if(errorMailZip != null){
            File errorMailZipFile = new File(errorMailZip);
            if(errorMailZipFile.exists()){
             try {
                this.downloadFile(errorMailZipFile, request, response);
             } catch (Exception ex) {
                 ex.printStackTrace();
             } finally {
                 // The delete in finally also removes the zip when streaming fails partway;
                 // downloadFile already deletes it after a full copy, hence the exists check.
                 if(errorMailZipFile.exists()){
                     errorMailZipFile.delete();
                 }
             }
            }
        } else{
            JSONObject resultObj = new JSONObject();
            this.writeInfo(resultObj, "No errormail files available to generate zip file");
            this.writeResponse(response, resultObj);
        }
    }
    
    /**
     * Streams a file as an attachment in 4096-byte chunks and deletes it after a complete copy.
     * Errors are only printed, and both streams are closed in finally.
     */
    public static void downloadFile(File f, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ServletOutputStream outs = null;
        BufferedInputStream bis = null;
        try {
            if(f.exists()){
                String fileName = f.getName();
                int BUF_LEN = 4096;
                byte[] bufr = new byte[BUF_LEN];
                int c   = 0;   
                // The length is cast to int, so Content-Length is only correct for files smaller
                // than 2^31 bytes.
                int fileLength = (int)f.length();
                bis = new BufferedInputStream(new FileInputStream(f),BUF_LEN);
                response.setDateHeader ("Expires", 0);
                response.setHeader("Pragma","noCache");
                if ( request.getProtocol().equals( "HTTP/1.1" ) ){
                    response.setHeader("Cache-Control", "no-cache");
                }
                String agent = request.getHeader("USER-AGENT");
                // For "errormails.zip" the extension is "zip"; a name with no dot gives
                // lastIndexOf -1, so the whole name is used as the extension.
                String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
                String encodedFileName = AttachmentUtil.getInstance().getFileName(fileName,agent,false);
                // AttachmentUtil builds the Content-Disposition value from the name and the
                // browser's user agent; a ";" is appended to that value.
                response.setHeader ("Content-Disposition", encodedFileName+ ";");
                response.setHeader("Pragma","public");
                response.setHeader("Cache-Control", "max-age=0");
                response.setContentType(AttachmentUtil.getInstance().getContentType(extension));
                response.setContentLength(fileLength);
                outs = response.getOutputStream();
                while((c = bis.read(bufr,0,BUF_LEN)) != -1) {
                    outs.write(bufr,0,c);
                }
                // The file is deleted only after the read loop reaches end of file, so a partial
                // copy keeps it for the caller's cleanup.
                f.delete();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            if(outs!=null) {
                outs.flush(); outs.close();
            }
            if(bis!=null) { bis.close(); }
        }
    }
    
    /**
     * The four status helpers differ only in the status string. A null object is ignored, and
     * calling one again on the same object overwrites both keys, since put replaces existing
     * values.
     */
    private void writeSuccess(JSONObject resultObj, String message){
        if(resultObj != null){
            resultObj.put("status","success");
            resultObj.put("message",message);
        }
    }
    
    private void writeFailure(JSONObject resultObj, String message){
        if(resultObj != null){
            resultObj.put("status","failure");
            resultObj.put("message",message);
        }
    }
    
    private void writeInfo(JSONObject resultObj, String message){
        if(resultObj != null){
            resultObj.put("status","info");
            resultObj.put("message",message);
        }
    }
    
    private void writeWarning(JSONObject resultObj, String message){
        if(resultObj != null){
            resultObj.put("status","warning");
            resultObj.put("message",message);
        }
    }
    
    /**
     * Writes the localized "operation not supported" failure inside "response_status"; a failure
     * to build the bundle is only printed and leaves the response empty.
     */
    private void notfound(HttpServletRequest request, HttpServletResponse response){
        try{
            SDResourceBundle bnd = new SDResourceBundle(request);
            JSONObject result = new JSONObject();
            result.put("response_status",constructResponseMessage("failure",bnd.getString("sdp.api.errormessage.operation.notsupported")));
            this.writeResponse(response, result);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    private String getFromAddress(Object message){
        String fromAddress = null;
        if (message!=null) {
            try{
                if (message instanceof MimeMessage) {
                    Address[] address ;
                    if((address = ((MimeMessage)message).getFrom())!=null){
                        String  fH = (address[0]).toString();
                        InternetAddress in = new InternetAddress(fH);
                        fromAddress = in.getAddress();
                    }else{
                        fromAddress = "Not Provided";
                    }
                } else if (message instanceof EmailMessage) {
                    fromAddress = ((EmailMessage) message).getFrom().getAddress();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return fromAddress;
    }
    
    /**
     * Formats the sent date in the current user's time settings through ServiceDeskUtil, passing
     * "N/A" as the fallback argument. A missing or unreadable date is replaced by the current
     * time, and a formatting error leaves the result null.
     */
    private String getSentDate(Object message){
        String sentDateStr = null;
        Date sentDate = null;
        if (message!=null) {
            if (message instanceof MimeMessage) {
                try {
                    sentDate = ((MimeMessage) message).getSentDate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (message instanceof EmailMessage) {
                try {
                    sentDate = ((EmailMessage) message).getDateTimeSent();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                sentDateStr = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), sentDate==null?new Date().getTime():sentDate.getTime(), "N/A");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sentDateStr;
    }
    
    /**
     * Treats a table as configured when it has at least one row. The query uses no criteria, so
     * disabled rows count too. A null or empty table name, or any database error, gives false.
     */
    private boolean isMailServerConfigured(String mailServerTable){
        if(mailServerTable != null && !"".equals(mailServerTable)){
            try{
                DataObject mailServerDO = DataAccessUtil.getInstance().get(mailServerTable, (Criteria)null);
                if(mailServerDO.isEmpty()){
                    return false;
                }
                return true;
            }catch(Exception ex){
                logger.log(Level.INFO,"Exception while getting mail server rows from DB");
                return false;
            }
        }
        return false;
    }
    
    /**
     * Delegates with a null exception, so the result never has an "exception" key.
     */
    private JSONObject constructResponseMessage(String status, String messageStr){
        return this.constructResponseMessage(status, messageStr, null);
    }
    
    /**
     * Builds the object stored under "response_status". Known statuses go through the matching
     * write helper, and any other status string is copied as it is with the same two keys. For
     * example, ("failure", "Failed", "Timeout") gives
     * {"status":"failure","message":"Failed","exception":"Timeout"}.
     */
    private JSONObject constructResponseMessage(String status, String messageStr, String exception){
        JSONObject response = new JSONObject();
            switch (status) {
                case "success":
                    writeSuccess(response, messageStr);break;
                case "failure":
                    writeFailure(response, messageStr);break;
                case "info":
                    writeInfo(response, messageStr);break;
                case "warning":
                    writeWarning(response, messageStr);break;
                default:
                    response.put("status",status);
                    response.put("message",messageStr);break;
            }
       // The "exception" key is added only when a reason exists, which lets a client tell a plain
       // message from one with a detailed failure cause.
       if(exception != null){
           response.put("exception",exception);
       }
        return response;
    }
}
