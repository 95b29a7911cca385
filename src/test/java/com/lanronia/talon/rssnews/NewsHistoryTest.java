/*
 * Checks that items the user closes are written to history.zip in the workspace location and stay
 * hidden when the workbench starts again, and that a clicked item opens its link. Each showNews
 * call rebuilds the registry and disposes the earlier popups without a user close, so only the
 * closes done through click count.
 */
package com.lanronia.talon.rssnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class NewsHistoryTest extends WorkbenchTestBase
{
	@Test
	public void anItemTheUserClosedIsNotShownAtTheNextStart() throws Exception
	{
		// Each item of feed-a gets its own popup.
		assertEquals(2, showNews(resource("feed-a.xml")).size());
		Shell closed = popupOf("A1 title");
		click(closed, "\u00d7");
		assertTrue(closed.isDisposed());
		assertTrue(historyZip().exists());

		List<Shell> popups = showNews(resource("feed-a.xml"));
		assertEquals(1, popups.size());
		assertTrue(texts(popups).contains("A2 title"));
	}

	@Test
	public void clickingAnItemOpensItsLinkAndClosesItsPopup() throws Exception
	{
		showNews(resource("feed-b.xml"));
		Shell popup = popupOf("B1 title");
		click(popup, "B1 title");

		ArgumentCaptor<URL> url = ArgumentCaptor.forClass(URL.class);
		verify(browser).openURL(url.capture());
		assertEquals("http://localhost/b/1", url.getValue().toString());
		assertTrue(popup.isDisposed());
	}

	@Test
	public void onlyAnItemThatDiffersFromTheClosedOneShowsAgain() throws Exception
	{
		File feedA = workspace.newFile("feed-a.xml");
		// Feed A is copied into the workspace so its text can be changed between the two starts.
		String original = Files.readString(new File(new URL(resource("feed-a.xml")).toURI()).toPath());
		Files.writeString(feedA.toPath(), original);
		showNews(feedA.toURI().toString(), resource("feed-b.xml"));
		//feed A has an image, feed B none: B1, which has no date, is saved after A's items
		for(String title : List.of("A1 title", "A2 title", "B1 title")){
			click(popupOf(title), "\u00d7");
		}
		// Only A2's text changes, so A1 and B1 must stay hidden while A2 shows again.
		Files.writeString(feedA.toPath(), original.replace("A2 text", "A2 text, updated"));

		List<Shell> popups = showNews(feedA.toURI().toString(), resource("feed-b.xml"));
		assertEquals(1, popups.size());
		assertTrue(texts(popups).contains("A2 text, updated"));
	}

	@Test
	public void theHistoryMovesWithItsWorkspace() throws Exception
	{
		showNews(resource("feed-a.xml"));
		click(popupOf("A1 title"), "\u00d7");
		File moved = workspace.newFolder("moved");
		Files.move(historyZip().toPath(), new File(moved, "history.zip").toPath());
		// The workspace location now points at the moved folder, where the history must be found.
		platform.when(Platform::getLocation).thenReturn(new Path(moved.getPath()));

		assertEquals(1, showNews(resource("feed-a.xml")).size());
	}
}
