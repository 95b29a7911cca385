/*
 * Holds the fixed text, image and description of one popup entry plus a session-unique id. When
 * NotificationService shows the item it stores its popup's close action in closeByUser, and open
 * runs that action, so clicking a shown item closes its popup and reports it removed. Subclasses
 * supply compareTo and may answer isLink.
 */
package com.lanronia.talon.notifier;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.MouseEvent;

/**
 * One entry of a popup notification: an image, a text and a description.
 */
public abstract class NotificationItem implements Comparable<NotificationItem>
{
	/**
	 * Shared by all items, so ids start at 1 and stay distinct even across threads.
	 */
	private static final AtomicLong NEXT_ID = new AtomicLong();

	//unique in this session; reported back through notificationItemRemoved
	private final long id = NEXT_ID.incrementAndGet();
	private final String text;
	private final ImageDescriptor image;
	private final String description;
	//closes the popup that shows this item, set by NotificationService
	Runnable closeByUser;

	public NotificationItem(String text, ImageDescriptor image, String description)
	{
		this.text = text;
		this.image = image;
		this.description = description;
	}

	public long getId()
	{
		return id;
	}

	public String getText()
	{
		return text;
	}

	public ImageDescriptor getImage()
	{
		return image;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isLink()
	{
		return false;
	}

	/**
	 * Called when the user clicks the item. Closes its popup as the user's close does.
	 */
	public void open(MouseEvent e)
	{
		if(closeByUser != null){
			closeByUser.run();
		}
	}
}
