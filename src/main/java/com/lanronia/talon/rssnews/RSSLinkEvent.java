/*
 * Keeps a news item's link and, on fire, opens it in the workbench's external browser; any failure
 * to build or open the URL ends fire without an error.
 */
package com.lanronia.talon.rssnews;

import java.net.URL;

import org.eclipse.ui.PlatformUI;

/**
 * Opens the link of a clicked news item in the user's browser.
 */
public class RSSLinkEvent
{
	private final String link;

	public RSSLinkEvent(String link)
	{
		this.link = link;
	}

	public void fire()
	{
		try{
			PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(link));
		}catch (Exception e) { /*the link can't be opened*/ }
	}
}
