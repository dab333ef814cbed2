/*
 * Stand-in for the Phidgets library's attach listener (the library is not to be had here).
 */
package com.phidgets.event;

public interface AttachListener {
	void attached(AttachEvent ev);
}
