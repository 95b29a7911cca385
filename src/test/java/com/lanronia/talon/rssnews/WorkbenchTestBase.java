/*
 * startWorkbench statically mocks Platform and PlatformUI so that they answer the temporary
 * workspace, a product named Talon Product and a mocked browser. showNews then installs a fresh
 * registry for the given feeds, runs the news worker on this thread and returns the shells it left
 * open. The label helpers find a popup's children by exact text and send them a synthetic MouseUp.
 * stopWorkbench disposes every shell before closing the mocks.
 */
package com.lanronia.talon.rssnews;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedStatic;

/**
 * Answers the host's statics as the workbench would: the real Display, a real (non-OSGi)
 * extension registry filled from the project's plugin.xml, a temporary folder as the workspace
 * and a mocked external browser. Static mocks hold on this thread only, so the news worker is
 * run here, on the Display's thread.
 */
public abstract class WorkbenchTestBase
{
	/**
	 * Static, so all tests share one Display and the thread that loads this class is its UI
	 * thread.
	 */
	protected static final Display display = Display.getDefault();

	@Rule
	public TemporaryFolder workspace = new TemporaryFolder();

	protected IWebBrowser browser = mock(IWebBrowser.class);
	protected MockedStatic<Platform> platform;
	private MockedStatic<PlatformUI> platformUI;
	/**
	 * Passed as both master and user token when the registry is made, and again to every
	 * addContribution, which must present the same key.
	 */
	private final Object token = new Object();

	@Before
	public void startWorkbench() throws Exception
	{
		IProduct product = mock(IProduct.class);
		when(product.getName()).thenReturn("Talon Product");
		platform = mockStatic(Platform.class);
		platform.when(Platform::getLocation).thenReturn(new Path(workspace.getRoot().getPath()));
		platform.when(Platform::getProduct).thenReturn(product);

		IWorkbenchBrowserSupport browserSupport = mock(IWorkbenchBrowserSupport.class);
		when(browserSupport.getExternalBrowser()).thenReturn(browser);
		IWorkbench workbench = mock(IWorkbench.class);
		when(workbench.getDisplay()).thenReturn(display);
		when(workbench.getBrowserSupport()).thenReturn(browserSupport);
		platformUI = mockStatic(PlatformUI.class);
		platformUI.when(PlatformUI::getWorkbench).thenReturn(workbench);
	}

	@After
	public void stopWorkbench()
	{
		closeWorkbench();
		platformUI.close();
		platform.close();
	}

	//the popups go with the workbench that showed them, and no user closed them
	private static void closeWorkbench()
	{
		// Disposing directly skips NotificationService.close, so no listener hears popupClosed or
		// notificationItemRemoved, while the dispose listener still drops each shell from the
		// stack.
		for(Shell shell : display.getShells()){
			shell.dispose();
		}
	}

	/**
	 * Starts the workbench anew: contributes each feed as its own extension of another plug-in, then runs the news worker
	 * as the plug-in's start does, and returns the popups that are open.
	 */
	protected List<Shell> showNews(String... feedUrls) throws Exception
	{
		// A new registry per call, so feeds contributed by an earlier start don't remain.
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, token);
		try(InputStream in = new FileInputStream("plugin.xml")){
			// Read from the working directory, so tests must run from the project root; the
			// contributor carries the plug-in's id so its extension point is declared in that
			// namespace.
			registry.addContribution(in, ContributorFactorySimple.createContributor("com.lanronia.talon.rssnews"), false, "plugin.xml", null, token);
		}
		for(int i = 0; i < feedUrls.length; i++){
			String xml = "<plugin><extension point=\"com.lanronia.talon.rssnews.rssNewsFeed\"><feed url=\"" + feedUrls[i] + "\"/></extension></plugin>";
			// Each feed gets its own contributor, test.feeds0, test.feeds1 and so on, as if from
			// separate plug-ins.
			registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), ContributorFactorySimple.createContributor("test.feeds" + i), false, "feeds" + i, null, token);
		}
		platform.when(Platform::getExtensionRegistry).thenReturn(registry);
		// Closing first means the returned list holds only this start's popups.
		closeWorkbench();
		// Runs synchronously, so the popups already exist when it returns.
		RSSViewer.getInstance().new NewsFeed().run();
		return popups();
	}

	protected static List<Shell> popups()
	{
		List<Shell> open = new ArrayList<Shell>();
		for(Shell shell : display.getShells()){
			if(!shell.isDisposed()){
				open.add(shell);
			}
		}
		return open;
	}

	protected static List<String> texts(List<Shell> popups)
	{
		List<String> texts = new ArrayList<String>();
		for(Shell popup : popups){
			for(Control child : popup.getChildren()){
				// The cast holds because showItems puts only labels into a popup.
				texts.add(((Label) child).getText());
			}
		}
		return texts;
	}

	//as the user's click on it
	protected static void click(Shell popup, String text)
	{
		// The blank Event reaches the label's MouseUp listeners directly, with no real pointer
		// involved.
		label(popup, text).notifyListeners(SWT.MouseUp, new Event());
	}

	protected static Label label(Shell popup, String text)
	{
		for(Control child : popup.getChildren()){
			if(text.equals(((Label) child).getText())){
				return (Label) child;
			}
		}
		throw new AssertionError("no label " + text);
	}

	protected static Shell popupOf(String itemTitle)
	{
		for(Shell popup : popups()){
			// The title must be a label's whole text, not part of it.
			if(texts(List.of(popup)).contains(itemTitle)){
				return popup;
			}
		}
		throw new AssertionError("no popup shows " + itemTitle);
	}

	protected static String resource(String name)
	{
		// A missing resource makes getResource return null, so toString throws
		// NullPointerException.
		return WorkbenchTestBase.class.getResource("/" + name).toString();
	}

	protected File historyZip()
	{
		return new File(workspace.getRoot(), "history.zip");
	}
}
