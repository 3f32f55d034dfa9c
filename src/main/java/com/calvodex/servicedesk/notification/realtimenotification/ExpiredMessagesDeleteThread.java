package com.calvodex.servicedesk.notification.realtimenotification;

import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run at a fixed rate (NotificationConfig's expiry thread period): drops the real-time chat
 * messages kept in memory whose expiry time has passed (an expiry of 0 never passes).
 */
public class ExpiredMessagesDeleteThread implements Runnable
{
	private static Logger logger = Logger.getLogger(ExpiredMessagesDeleteThread.class.getName());

	@Override
	public void run()
	{
		try
		{
			long now = System.currentTimeMillis();
			List expired = new ArrayList();
			for (Object item : NotificationUtil.getInstance().getChatMemoryMessages())
			{
				Message message = (Message) item;
				if (message.getExpiry() != 0 && message.getExpiry() <= now)
				{
					expired.add(message);
				}
			}
			if (!expired.isEmpty())
			{
				NotificationUtil.getInstance().removeChatMemoryMessages(expired);
				logger.log(Level.FINE, "Dropped {0} expired messages", expired.size());
			}
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Unable to drop the expired messages", e);
		}
	}
}
