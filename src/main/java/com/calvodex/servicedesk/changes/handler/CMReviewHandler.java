package com.calvodex.servicedesk.changes.handler;

/**
 * Review-stage handler, obtained through getInstance. The review stage has no operations or
 * fields of its own to authorize, scope or record, so the base handler's steps serve it.
 */
public class CMReviewHandler extends CMBaseHandler {

    private static CMReviewHandler reviewHandler;

    private CMReviewHandler() {

    }

    public static CMReviewHandler getInstance() {
        if (reviewHandler == null) {
            reviewHandler = new CMReviewHandler();
        }
        return reviewHandler;
    }
}
