package com.lanronia.talon.rssnews;

import com.lanronia.talon.notifier.NotificationItem;
import com.lanronia.talon.notifier.NotificationPopupAdapter;
import com.lanronia.talon.notifier.NotificationService;
import com.lanronia.talon.notifier.util.OwlUI;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Single-instance enum. It is first used inside RSSViewer's syncExec, so this constructor's
 * Display and image calls run on the UI thread. They configure the shared NotificationService
 * once.
 */
public enum RSSNotificationManager
{
	INSTANCE;

	private static class RSSNotificationItem extends NotificationItem
	{
		//the detailed description of  this notification item
		private String message;
		//the link to be opened when this item is clicked
		private String link;		
		
		public RSSNotificationItem(String title, String message, ImageDescriptor imageDesc, String link)
		{
			super(title, imageDesc, null);
            this.message = message;
			this.link = link;
		}
		
		@Override
		public int compareTo(NotificationItem other)
		{
			//this comparation is useless.
		    return 1;
		}
		
		public String getDescription()
		{
		    return this.message;
		}
		
		public boolean isLink()
		{
		    return true;
		}
		
		@Override
		public void open(MouseEvent e)
		{
		    //run the default popup behavior
			super.open(e);
			new RSSLinkEvent(link).fire();
		}
	}
	
	//notifications that are to be displayed disappear automatically in 3 minutes time
	private final Long notificationAutoCloseTime = 3 * 60000L;
	//A List containing all RSS Notifications IDs that have already been closed
	private List<Long> closedNotificationIDs;
	//A flag indicating if the RSS history should be updated after closing notifications
	private boolean shouldUpdateHistory;
	
	RSSNotificationManager()
	{
		closedNotificationIDs = new ArrayList<Long>();
		shouldUpdateHistory = false;
		
		String productName = Platform.getProduct().getName();
		NotificationService.INSTANCE.setNotificationAutoCloseTime(notificationAutoCloseTime);
		NotificationService.INSTANCE.setNotificationTitle(productName);
		
		//set the title image of the popup
		ResourceManager resourceManager = JFaceResources.getResources(Display.getDefault());
		NotificationService.INSTANCE.setTitleImage(OwlUI.getImage(new LocalResourceManager(resourceManager), OwlUI.EMBT));
		
		NotificationService.INSTANCE.addNotificationPopupListener(new NotificationPopupAdapter() 
		{
			public void popupClosed()
			{
				// The flag is set only by storeClosedNotification and cleared by RSSViewer after a
				// completed history write. The history is therefore rewritten only when an item
				// was removed since the last save.
				if(RSSNotificationManager.INSTANCE.shouldUpdateHistory()){
					RSSViewer.getInstance().updateHistory();
				}
			}
			
			public void notificationItemRemoved(NotificationItem item)
			{
				// Every removed item's id is kept. RSSViewer maps it back to its NewsItem when
				// saving.
				RSSNotificationManager.this.storeClosedNotification(item.getId());
			}
		} );
	}
	
	/**
	 * add a new notification with the given title, message and link
	 */
	public long addRSSNotification(String title, String description, String link, String imageUrl){
		List<NotificationItem> items = new ArrayList<NotificationItem>();
		
		ImageDescriptor img = null;
		try{
			// A malformed imageUrl is ignored and leaves img null, so the item falls back to
			// OwlUI.EMBT below.
			img = ImageDescriptor.createFromURL( new URL(imageUrl));
		}catch (MalformedURLException e) { /*do nothing*/ }
		
		if(img == null){
			img = OwlUI.EMBT;
		}
		
		RSSNotificationItem rssNotificationItem = new RSSNotificationItem(title, description, img, link);
		items.add(rssNotificationItem);
		
		//show the notification item
		NotificationService.INSTANCE.showItems(items);
		
		// This id is the key RSSViewer stores in newsItemsMap. It is the same id later reported
		// through notificationItemRemoved.
		return rssNotificationItem.getId();
	}
	
	public void storeClosedNotification(long notificationID){
		closedNotificationIDs.add(notificationID);
		this.shouldUpdateHistory = true;
	}
	
	public List<Long> getClosedNotificationIDs(){
		// Returns the live list. Ids are only ever added, never removed here, so every later save
		// sees all ids closed so far.
		return closedNotificationIDs;	
	}
	
	public boolean shouldUpdateHistory(){
		return this.shouldUpdateHistory;
	}
	
	public void setShouldUpdateHistory(boolean shouldUpdateHistory){
		this.shouldUpdateHistory = shouldUpdateHistory;
	}
}
