/*
 * Sends outgoing mail through Microsoft Graph, starting from the MIME message produced by the
 * inherited getMimeMessage. send() posts that message as Base64 to /me/messages to create a draft,
 * uploads each attachment to the draft, then sends the draft and returns the Internet message id
 * Graph assigned. Attachments go up in one request or, when large, through an upload session. Each
 * send holds a permit from GraphUtil that is released in a finally block, and sendMail wraps the
 * inherited flow to record a SenderStatistics outcome. sendSampleMail follows the same
 * draft-then-send path for a test message and reports the result as JSON.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAttachment;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.graph.GraphAPILogger;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.AttachmentCreateUploadSessionParameterSet;
import com.microsoft.graph.models.AttachmentItem;
import com.microsoft.graph.models.AttachmentType;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.serializer.DefaultSerializer;
import com.microsoft.graph.tasks.IProgressCallback;
import com.microsoft.graph.tasks.LargeFileUploadTask;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GraphMailSender extends JavaMailSender {
    private static Logger logger = Logger.getLogger(GraphMailSender.class.getName());

    //Attachments larger than this are uploaded through an upload session.
    private static final int SINGLEATTACHMENTLIMIT = 3 * 1024 * 1024;

    GraphMailSender() {
        logger.log(Level.INFO, "Going to send mail using graph sender");
    }

    /**
     * Times the inherited sendMail with a SenderStatistics record. The record finishes as SUCCESS,
     * as FTAP when the error code is 414 (the code send() uses when no lock permit is obtained),
     * or as FAILURE otherwise, and the exception is always rethrown.
     */
    @Override
    public String sendMail(OutgoingMail outgoingMail) throws ServiceDeskException {
        SenderStatistics stat = SenderStatistics.createStat();
        try {
            String messageId = super.sendMail(outgoingMail);
            stat.finish(SenderStatistics.SenderStatus.SUCCESS);
            return messageId;
        } catch (ServiceDeskException sde) {
            if (sde.getErrorCode() == 414) {
                stat.finish(SenderStatistics.SenderStatus.FTAP);
            } else {
                stat.finish(SenderStatistics.SenderStatus.FAILURE);
            }
            throw sde;
        }
    }

    /**
     * Runs entirely under the GraphUtil permit. A MailException keeps its own code, and every
     * other exception, Graph ClientException included, is wrapped with the same message.
     */
    @Override
    String send() throws MailException {
        long startTime = System.currentTimeMillis();
        // Stays false unless acquireLock returns true, so the finally block releases only a permit
        // this call actually holds, even when acquireLock itself throws.
        boolean permitAcquired = false;
        try {
            permitAcquired = GraphUtil.acquireLock();
            if (!permitAcquired) {
                logger.log(Level.INFO, "Failed to acquire lock in specified time. Hence, not sending this mail");
                throw new MailException("Failed to acquire lock in specified time. Hence, not sending this mail", 414);
            }
            String messageId = null;
            logger.log(Level.INFO, "Going to save draft, upload attachments and send mail");
            // The MIME is encoded before the connection may be swapped below, so the swap does not
            // affect the message content.
            String encodedMimeString = getEncodeMIMEString();
            // For sensitive mail with debug on, the inherited senderConnectionMap is replaced by
            // the connection from connectOutgoingGraphMailDebugDisabled. The field keeps that
            // connection after this call returns.
            if (debugEnabled && outgoingMail.isSensitiveEmail) {
                senderConnectionMap = MailUtilities.getInstance().connectOutgoingGraphMailDebugDisabled();
            }
            // Graph creates a draft from a MIME message when the Base64 MIME text is posted as
            // text/plain to the connection host plus /me/messages.
            Request request = new Request.Builder()
                    .url(senderConnectionMap.getHost() + "/me/messages")
                    .header("Content-Type", "text/plain")
                    .method("POST", RequestBody.create(encodedMimeString, MediaType.parse("text/plain")))
                    .build();
            Response response = senderConnectionMap.getHttpClient().newCall(request).execute();
            // Only 201 Created with a body counts as a saved draft; any other status closes the
            // response and throws "Failed to save draft".
            if (response.code() == 201 && response.body() != null) {
                logger.log(Level.INFO, "Draft created in {0} ms", (System.currentTimeMillis() - startTime));
                String responseString = response.body().string();
                DefaultSerializer serializer = new DefaultSerializer(new GraphAPILogger(), false);
                // The JSON reply is parsed into a Graph Message. Its internetMessageId is what
                // send() returns, and its id addresses the draft in the attachment and send calls.
                Message draftMessage = serializer.deserializeObject(responseString, Message.class, response.headers().toMultimap());
                if (draftMessage == null) {
                    throw new MailException("Failed to save draft", null);
                }
                messageId = draftMessage.internetMessageId;
                String draftMessageId = draftMessage.id;
                if (attachments.size() > 0) {
                    long attachmentStart = System.currentTimeMillis();
                    for (MailAttachment attachment : attachments) {
                        // Inline parts are skipped for plain-text mail; regular attachments are
                        // still uploaded.
                        if (isPlainTextMail() && attachment.isInline()) {
                            continue;
                        }
                        // The test is strictly greater than 3,145,728 bytes. A 5,000,000-byte file
                        // goes through an upload session, while a file of exactly 3 MiB is posted
                        // directly.
                        if (attachment.getSize() > SINGLEATTACHMENTLIMIT) {
                            logger.log(Level.INFO, "Uploading using session for {0} - {1} bytes", new Object[]{attachment.getName(), attachment.getSize()});
                            AttachmentItem attachmentItem = new AttachmentItem();
                            attachmentItem.attachmentType = AttachmentType.FILE;
                            if (attachment.getContentType() != null) {
                                attachmentItem.contentType = attachment.getContentType();
                            }
                            attachmentItem.name = attachment.getName();
                            if (attachment.isInline()) {
                                attachmentItem.isInline = true;
                                // Angle brackets are stripped from the content id, so "<img1@x>"
                                // becomes "img1@x".
                                attachmentItem.contentId = attachment.getContentId().replaceAll(">", "").replaceAll("<", "");
                            }
                            InputStream is;
                            // Sources are tried in a fixed order: a file path first, then Base64
                            // inline data, then the in-memory bytes.
                            if (attachment.getFilePath() != null) {
                                is = Files.newInputStream(Paths.get(attachment.getFilePath()));
                            } else if (attachment.isBase64EncodedInline()) {
                                is = new ByteArrayInputStream(Base64Coder.decode(attachment.getBase64EncodedInlineString()));
                            } else {
                                is = new ByteArrayInputStream(attachment.getContentBytes());

                            }
                            try {
                            // The declared size is the stream's available() count taken before any
                            // read, and the same value bounds the upload task.
                            attachmentItem.size = (long) is.available();
                            // Opens an upload session for this attachment on the draft, described
                            // by the attachment item built above.
                            UploadSession uploadSession = senderConnectionMap.getGraphServiceClient().me().messages(draftMessageId).attachments().
                                    createUploadSession(AttachmentCreateUploadSessionParameterSet.newBuilder()
                                            .withAttachmentItem(attachmentItem)
                                            .build())
                                    .buildRequest()
                                    .post();
                            LargeFileUploadTask<AttachmentItem> uploadProvider = new LargeFileUploadTask<>(uploadSession, senderConnectionMap.getGraphServiceClient(), is, attachmentItem.size, AttachmentItem.class);
                            // Create a callback to receive upload progress notifications (optional)
                            IProgressCallback callback = new IProgressCallback() {
                                @Override
                                public void progress(final long current, final long max) {
                                    // Estimates progress on the assumption of 5 MiB chunks. With
                                    // max 8,000,000, current 0 gives 5,242,880 bytes and 65%.
                                    // Current 5,242,880 gives min(10,485,760, 8,000,000) =
                                    // 8,000,000 and 100%. The estimate is logged only when debug
                                    // is on.
                                    long readSoFar;
                                    if (current == 0) {
                                        readSoFar = 5 * 1024 * 1024; //5mb is the first chunk uploaded
                                    } else {
                                        readSoFar = Math.min(current + (5 * 1024 * 1024), max);
                                    }
                                    if (debugEnabled) {
                                        logger.log(Level.INFO, "__DEBUG__: readSoFar ::{0}", readSoFar);
                                        logger.log(Level.INFO, "__DEBUG__: totalSize ::{0}", max);
                                        logger.log(Level.INFO, "__DEBUG__: {0}% uploaded", (readSoFar * 100) / max);
                                    }
                                }
                            };
                            uploadProvider.upload(0, null, callback);
                            } finally {
                                // Closes the stream whether the session upload succeeds or throws.
                                is.close();
                            }
                        } else {
                            logger.log(Level.INFO, "Uploading directly for {0} - {1} bytes", new Object[]{attachment.getName(), attachment.getSize()});
                            FileAttachment fileAttachment = new FileAttachment();
                            // The @odata.type value marks the posted object as a file attachment
                            // for Graph.
                            fileAttachment.oDataType = "#microsoft.graph.fileAttachment";
                            if (attachment.getContentType() != null) {
                                fileAttachment.contentType = attachment.getContentType();
                            }
                            fileAttachment.name = attachment.getName();
                            if (attachment.isInline()) {
                                fileAttachment.isInline = true;
                                fileAttachment.contentId = attachment.getContentId().replaceAll(">", "").replaceAll("<", "");
                            }
                            if (attachment.getFilePath() != null) {
                                fileAttachment.contentBytes = Files.readAllBytes(Paths.get(attachment.getFilePath()));
                            } else if (attachment.isBase64EncodedInline()) {
                                fileAttachment.contentBytes = Base64Coder.decode(attachment.getBase64EncodedInlineString());
                            } else {
                                fileAttachment.contentBytes = attachment.getContentBytes();
                            }
                            // The int cast cannot overflow here, because this branch only handles
                            // sizes up to SINGLEATTACHMENTLIMIT.
                            fileAttachment.size = (int) attachment.getSize();
                            senderConnectionMap.getGraphServiceClient().me().messages(draftMessageId).attachments().buildRequest().post(fileAttachment);
                        }
                    }
                    logger.log(Level.INFO, "Attachments uploaded in {0} ms", (System.currentTimeMillis() - attachmentStart));
                }
                // The draft is sent only after every attachment is uploaded, so a failed upload
                // leaves it unsent. The returned id is the one read from the draft.
                senderConnectionMap.getGraphServiceClient().me().messages(draftMessageId).send().buildRequest().post();
                logger.log(Level.INFO, "__DEBUG__: Notification sent by Graph ---> mail sent in {0} ms ---> messageId {1}", new Object[]{System.currentTimeMillis() - startTime, messageId});
                return messageId;
            } else {
                // The unread response is closed before throwing so its connection is freed.
                response.close();
                throw new MailException("Failed to save draft", null);
            }
        } catch (MailException me) {
            throw me;
        } catch (ClientException ex) {
            throw new MailException("Failed to send mail", ex);
        } catch (Exception ex) {
            throw new MailException("Failed to send mail", ex);
        } finally {
            // Releasing here covers every exit, including the early throw when no permit was
            // obtained, because the flag gates the release.
            if (permitAcquired) {
                GraphUtil.releaseLock();
            }
        }
    }

    /**
     * Builds a JavaMail session with only the host properties set. The host is "sdp-graph", or
     * "ae-graph" when isAssetBuild is true. If the build check throws, the error is logged and the
     * default name is kept.
     */
    Session getSession() {
        Properties props = new Properties();
        String hostname = "sdp-graph";
        try {
            if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                hostname = "ae-graph";
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting build info", ex);
        }
        props.setProperty("mail.host", hostname);
        props.setProperty("mail.smtp.host", hostname);
        return Session.getInstance(props);
    }

    /**
     * Writes the MIME message to memory and encodes it with the basic Base64 encoder, which adds
     * no line breaks.
     */
    String getEncodeMIMEString() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MimeMessage message = getMimeMessage(getSession(), false);
        message.writeTo(baos);
        String encodedMimeString = Base64.getEncoder().encodeToString(baos.toByteArray());
        baos.close();
        return encodedMimeString;
    }

    /**
     * Marks the mail as a system notification, loads the from address and properties into the
     * inherited fields, and forces an HTML body. It then creates and sends a draft with no
     * attachment uploads and without the GraphUtil permit.
     */
    @Override
    public JSONObject sendSampleMail(OutgoingMail outgoingMail) throws MailException {
        JSONObject result = new JSONObject();
        try {
            outgoingMail.systemNotification = true;
            loadFromAddress();
            loadProperties(outgoingMail);
            contentType = "text/html";
            String encodedMimeString = getEncodeMIMEString();
            Request request = new Request.Builder()
                    .url(senderConnectionMap.getHost() + "/me/messages")
                    .header("Content-Type", "text/plain")
                    .method("POST", RequestBody.create(encodedMimeString, MediaType.parse("text/plain")))
                    .build();
            Response response = senderConnectionMap.getHttpClient().newCall(request).execute();
            if (response.code() == 201 && response.body() != null) {
                String responseString = response.body().string();
                DefaultSerializer serializer = new DefaultSerializer(new GraphAPILogger(), false);
                Message draftMessage = serializer.deserializeObject(responseString, Message.class, response.headers().toMultimap());
                // A draft without an id cannot be sent, so that case also counts as a failed save.
                if (draftMessage != null && draftMessage.id != null) {
                    senderConnectionMap.getGraphServiceClient().me().messages(draftMessage.id).send().buildRequest().post();
                    result.put("response_status", MailUtilities.constructResponseMessage("success", bnd.getString("sdp.admin.testmail.outgoing.success")));
                } else {
                    throw new Exception("Failed to save draft for sample mail", null);
                }
            } else {
                response.close();
                throw new Exception("Failed to save draft for sample mail", null);
            }
        } catch (ClientException ce) {
            // A Graph ClientException is mapped to an error message through getGraphErrorCode. Any
            // other exception, including the two thrown above, gives a failure status with no
            // detail.
            String exception = MailUtilities.getInstance().getMailErrorMessage(MailUtilities.getInstance().getGraphErrorCode(ce, false));
            result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.outgoing.failed"), exception));
        } catch (Exception ex) {
            result.put("response_status", MailUtilities.constructResponseMessage("failure", bnd.getString("sdp.admin.testmail.outgoing.failed"), null));
        }
        return result;
    }

    @Override
    public String getSampleMailContent() {
        // Builds an HTML table listing the Graph endpoint (the connection host), the port and the
        // Graph protocol label.
        String content = "<html><body><div>" + bnd.getString("sdp.admin.samplemail.content") + "</div><br>";
        content += "<table><tr><td>" + bnd.getString("mail.graph.endpoint") + "</td>" + "<td>:</td>" + "<td>" + senderConnectionMap.getHost() + "</td></tr>";
        content += "<tr><td>" + bnd.getString("common.server.port") + "</td><td>:</td>" + "<td>" + senderConnectionMap.getPortNumber() + "</td></tr>";
        content += "<tr><td>" + bnd.getString("common.protocol") + "</td><td>:</td>" + "<td>" + bnd.getString("mail.graph.api") + "</td></tr></table></body></html>";
        return content;
    }

    @Override
    public String getSampleSubject() {
        // The Graph protocol label fills the placeholder in the shared sample-subject text.
        return bnd.getString("sdp.admin.samplemail.subject", new String[]{bnd.getString("mail.graph.api")});
    }
}
