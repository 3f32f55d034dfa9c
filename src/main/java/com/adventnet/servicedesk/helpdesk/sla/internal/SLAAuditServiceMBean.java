package com.adventnet.servicedesk.helpdesk.sla.internal;

import com.adventnet.mfw.service.Service;

/**
 * 
 * SLA Audit service [ MBean ]
 */
public interface SLAAuditServiceMBean extends Service
{

}
