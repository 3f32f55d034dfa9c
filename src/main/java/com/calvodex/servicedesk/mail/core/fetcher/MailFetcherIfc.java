package com.calvodex.servicedesk.mail.core.fetcher;

import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.FetcherException;

/**
 * The steps of one mail fetching schedule, in the order startFetching runs them: init, the fetching
 * and processing of the mails (each failure of a mail through handleMailException, a failure of the
 * schedule through handleScheduleException), then onComplete.
 */
public interface MailFetcherIfc {

    void init() throws FetcherException;

    void startFetching();

    void fetchAndProcessMails(MailScheduleBean scheduleBean) throws FetcherException;

    void handleMailException(MailScheduleBean scheduleBean, FetcherException me) throws FetcherException;

    void handleScheduleException(MailScheduleBean scheduleBean, FetcherException me);

    void onComplete(MailScheduleBean scheduleBean);
}
