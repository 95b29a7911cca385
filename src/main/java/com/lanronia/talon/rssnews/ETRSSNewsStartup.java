/*
 * On Eclipse early startup, starts the RSS news reader fetching feeds in the background.
 */
package com.lanronia.talon.rssnews;

import org.eclipse.ui.IStartup;

public class ETRSSNewsStartup implements IStartup
{
	@Override
	public void earlyStartup()
	{
		// start() returns at once, since the feeds are read on a new thread.
		RSSViewer.getInstance().start();
	}
}
