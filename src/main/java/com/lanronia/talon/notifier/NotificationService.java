/*
 * Builds each batch of notification items into one borderless, always-on-top shell and stacks it
 * above the popups already open at the bottom-right of the primary monitor. The title, title
 * image, auto-close time and listeners are read when showItems runs, so they must be set before
 * it. A popup ends either by the user's close, which reports every item to notificationItemRemoved
 * and then closes, or by the timer, which only closes. close disposes the shell and tells each
 * listener popupClosed.
 */
package com.lanronia.talon.notifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.lanronia.talon.notifier.util.OwlUI;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows notification items in small popups at the bottom-right of the display.
 */
public enum NotificationService
{
	INSTANCE;

	private static final int WIDTH = 360;

	//milliseconds after which a popup closes by itself
	private Long autoCloseTime;
	private String title;
	private Image titleImage;
	/**
	 * Copy-on-write, so a listener may add another listener while being notified without breaking
	 * the loop.
	 */
	private final List<NotificationPopupAdapter> listeners = new CopyOnWriteArrayList<NotificationPopupAdapter>();
	//the shells of the popups open now, the oldest first
	private final List<Shell> openPopups = new ArrayList<Shell>();

	public void setNotificationAutoCloseTime(Long autoCloseTime)
	{
		this.autoCloseTime = autoCloseTime;
	}

	public void setNotificationTitle(String title)
	{
		this.title = title;
	}

	public void setTitleImage(Image titleImage)
	{
		this.titleImage = titleImage;
	}

	public void addNotificationPopupListener(NotificationPopupAdapter listener)
	{
		listeners.add(listener);
	}

	/**
	 * Opens one popup with the given items. Must be called on the UI thread.
	 */
	public void showItems(final List<NotificationItem> items)
	{
		Display display = Display.getCurrent();
		final Shell shell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL);
		shell.setLayout(new GridLayout(3, false));
		shell.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		shell.setBackgroundMode(SWT.INHERIT_FORCE);
		// Tied to the shell, so the item images made through it are freed when the popup is
		// disposed.
		LocalResourceManager resources = new LocalResourceManager(JFaceResources.getResources(display), shell);

		final Runnable closeByUser = new Runnable()
		{
			public void run()
			{
				// A second click, or a click after the timer closed the popup, reports nothing
				// again.
				if(shell.isDisposed()){
					return;
				}
				for(NotificationItem item : items){
					for(NotificationPopupAdapter listener : listeners){
						listener.notificationItemRemoved(item);
					}
				}
				close(shell);
			}
		};

		//header: title image, title and the close control
		new Label(shell, SWT.NONE).setImage(titleImage);
		Label titleLabel = new Label(shell, SWT.NONE);
		titleLabel.setText(title == null ? "" : title);
		titleLabel.setFont(JFaceResources.getBannerFont());
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Label closeLabel = new Label(shell, SWT.NONE);
		closeLabel.setText("\u00d7");
		closeLabel.setToolTipText("Close");
		closeLabel.addListener(SWT.MouseUp, e -> closeByUser.run());

		for(final NotificationItem item : items){
			// Every item of this popup gets the same action, so clicking any one of them reports
			// and closes them all together.
			item.closeByUser = closeByUser;
			Label imageLabel = new Label(shell, SWT.NONE);
			imageLabel.setImage(OwlUI.getImage(resources, item.getImage()));
			// With three columns, the image takes the first column over two rows and the text and
			// description each span the other two, so each item fills two rows under the one-row
			// header.
			imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 2));
			Label textLabel = new Label(shell, SWT.WRAP);
			textLabel.setText(item.getText() == null ? "" : item.getText());
			textLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
			if(item.isLink()){
				textLabel.setForeground(display.getSystemColor(SWT.COLOR_LINK_FOREGROUND));
				textLabel.setCursor(display.getSystemCursor(SWT.CURSOR_HAND));
				textLabel.addListener(SWT.MouseUp, e -> item.open(new MouseEvent(e)));
			}
			Label descriptionLabel = new Label(shell, SWT.WRAP);
			descriptionLabel.setText(item.getDescription() == null ? "" : item.getDescription());
			descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		}

		//stack it above the popups that are open already
		Point size = shell.computeSize(WIDTH, SWT.DEFAULT);
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		int bottom = area.y + area.height;
		// bottom ends at the highest top edge of the open popups; e.g. a client area from y 0 with
		// height 1040 and one popup at y 800 places a 200-high popup at y 800 - 200 - 10 = 590.
		for(Shell open : openPopups){
			bottom = Math.min(bottom, open.getBounds().y);
		}
		shell.setBounds(area.x + area.width - size.x - 10, bottom - size.y - 10, size.x, size.y);
		openPopups.add(shell);
		// Any dispose, not only close, drops the shell from the stack, so a later popup is placed
		// as if this one had never been there.
		shell.addListener(SWT.Dispose, e -> openPopups.remove(shell));
		shell.open();

		// Null, or a value of 0 or less, leaves the popup open until the user closes it.
		if(autoCloseTime != null && autoCloseTime > 0){
			//closing by itself removes no item
			display.timerExec(autoCloseTime.intValue(), () -> close(shell));
		}
	}

	private void close(Shell shell)
	{
		if(shell.isDisposed()){
			return;
		}
		shell.dispose();
		for(NotificationPopupAdapter listener : listeners){
			listener.popupClosed();
		}
	}
}
