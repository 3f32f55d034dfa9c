/*
 * Adds no members to Service; it is the management interface that MailFetcherService implements.
 */
package com.adventnet.servicedesk.helpdesk.mail.internal;

import com.adventnet.mfw.service.Service;

public interface MailFetcherServiceMBean extends Service {
	
}
