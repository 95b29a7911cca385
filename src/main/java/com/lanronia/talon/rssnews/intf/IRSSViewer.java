/*
 * Declares two no-argument void operations that any implementing viewer must provide.
 */
package com.lanronia.talon.rssnews.intf;

public interface IRSSViewer {
	
	void 			updateHistory();
	void 			start();
}
