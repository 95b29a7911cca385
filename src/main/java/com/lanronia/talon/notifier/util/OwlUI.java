/*
 * Gives the notifier its images: the emblem descriptor loaded from the class path, and getImage,
 * which makes an image from a descriptor through the caller's resource manager, so the image lives
 * exactly as long as that manager.
 */
package com.lanronia.talon.notifier.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

public class OwlUI
{
	//the product's emblem (the shipped icon is a blank placeholder)
	public static final ImageDescriptor EMBT = ImageDescriptor.createFromURL(OwlUI.class.getResource("/icons/embt.png"));

	/**
	 * Makes the image through the given manager, which disposes it; an image that can't be
	 * loaded gives the missing-image picture.
	 */
	public static Image getImage(ResourceManager resourceManager, ImageDescriptor descriptor)
	{
		return resourceManager.createImageWithDefault(descriptor);
	}
}
