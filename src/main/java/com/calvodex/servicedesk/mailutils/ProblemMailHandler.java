/*
 * Problem-module variant of the custom-module handler. It tags incoming conversations as
 * PB_INCOMING and, after each one is added, asks ProblemAPIUtil to check and trigger the
 * PB_REPLY_NOTIFY notification for that problem and sender.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemMailHandler extends CustomModuleMailHandler
{
    private final static Logger LOGGER = Logger.getLogger(ProblemMailHandler.class.getName());

    @Override
    public String getNotificationType()
    {
        return "PB_INCOMING";
    }

    @Override
    public void postMailHandling(IncomingMail mail) throws FetcherException
    {
        try
        {
            ArrayList notifTypes = new ArrayList();
            notifTypes.add("PB_REPLY_NOTIFY");
            ProblemAPIUtil.getInstance().checkAndTriggerNotification(mail.entityId, notifTypes, mail.userId);
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, so a notification failure does not turn the
            // conversation that was already added into a failed fetch.
            LOGGER.log(Level.SEVERE, "Exception occurred in postMailHandling(): ", e);
        }
    }
}
