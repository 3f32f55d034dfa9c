/*
 * Only wraps ReleaseBaseHandler in a lazily created shared instance: getInstance constructs it
 * when it is still null and returns the same object afterwards.
 */
package com.calvodex.servicedesk.release.handler;

import java.util.logging.Logger;

public class ReleaseReviewHandler extends ReleaseBaseHandler
{    private static final Logger LOGGER = Logger.getLogger(ReleaseReviewHandler.class.getName());

    private static ReleaseReviewHandler reviewHandler = null;

    public static ReleaseReviewHandler getInstance() throws Exception
    {

        if(reviewHandler == null)
        {
            reviewHandler = new ReleaseReviewHandler();
        }

        return reviewHandler;
    }
}
