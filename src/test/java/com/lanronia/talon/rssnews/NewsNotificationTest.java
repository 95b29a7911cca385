/*
 * Checks that every item of every contributed feed is shown at start, with the product's name and
 * emblem in the header, and that a popup closing by itself records nothing in the history.
 */
package com.lanronia.talon.rssnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.lanronia.talon.notifier.NotificationService;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class NewsNotificationTest extends WorkbenchTestBase
{
	@Test
	public void eachItemOfEveryContributedFeedPopsUpAtStart() throws Exception
	{
		List<Shell> popups = showNews(resource("feed-a.xml"), resource("feed-b.xml"));

		assertEquals(3, popups.size());
		List<String> texts = texts(popups);
		assertTrue(texts.containsAll(List.of("A1 title", "A1 text, caf\u00e9", "A2 title", "A2 text", "B1 title", "B1 <b>text</b>")));
		assertFalse(texts.contains("Channel text is not an item"));
		//header: the emblem and the product's name; the item's malformed image URL gives the emblem too
		Control[] popup = popupOf("A1 title").getChildren();
		// The header fills the first children: 0 is the title image, 1 the title, 2 the close
		// label, and 3 is the first item's image.
		assertEquals("Talon Product", ((Label) popup[1]).getText());
		assertSame(((Label) popup[0]).getImage(), ((Label) popup[3]).getImage());
	}

	@Test
	public void aPopupThatClosesByItselfRemovesNoItem() throws Exception
	{
		NotificationService.INSTANCE.setNotificationAutoCloseTime(100L);
		try{
			showNews(resource("feed-b.xml"));
			// A later timer makes sure display.sleep wakes by the deadline even if no other event
			// comes.
			display.timerExec(5000, () -> { });
			long deadline = System.currentTimeMillis() + 5000;
			while(!popups().isEmpty() && System.currentTimeMillis() < deadline){
				if(!display.readAndDispatch()){
					display.sleep();
				}
			}
		}finally{
			// Restores a long time so later tests' popups stay open.
			NotificationService.INSTANCE.setNotificationAutoCloseTime(3 * 60000L);
		}

		assertTrue(popups().isEmpty());
		assertFalse(historyZip().exists());
		// Since nothing was recorded, B1 is shown again.
		assertEquals(1, showNews(resource("feed-b.xml")).size());
	}
}
