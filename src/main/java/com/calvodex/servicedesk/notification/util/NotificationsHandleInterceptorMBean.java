package com.calvodex.servicedesk.notification.util;

/**
 * The management interface of the notifications' service (NotificationsHandleInterceptor): its life cycle.
 */
public interface NotificationsHandleInterceptorMBean {

	void createService();

	void startService();

	void stopService();
}
