/*
 * Stand-in for the Phidgets library's detach listener (the library is not to be had here).
 */
package com.phidgets.event;

public interface DetachListener {
	void detached(DetachEvent ev);
}
