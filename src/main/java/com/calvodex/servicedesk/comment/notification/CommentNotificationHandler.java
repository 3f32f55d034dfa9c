/*
 * Declares the two comment operations that read mentions from a comment form and send tech-space
 * notifications.
 */
package com.calvodex.servicedesk.comment.notification;

import com.calvodex.servicedesk.comment.form.CommentsForm;

public interface CommentNotificationHandler {
    public CommentsForm getMentions(CommentsForm commentsForm) throws Exception;
    public void sendTechSpaceNotification(CommentsForm commentsForm) throws Exception;
}
