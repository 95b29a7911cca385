package com.lanronia.talon.notifier;

/**
 * Listener of the popups that NotificationService opens; override what is needed.
 */
public class NotificationPopupAdapter
{
	/**
	 * A popup closed, by the user or by its auto-close time.
	 */
	public void popupClosed()
	{
	}

	/**
	 * The user closed the popup that showed this item.
	 */
	public void notificationItemRemoved(NotificationItem item)
	{
	}
}
