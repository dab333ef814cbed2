/*
 * Stand-in for the Phidgets library's exception (the library is not to be had here): an error
 * from the stand-in board, with its description.
 */
package com.phidgets;

public class PhidgetException extends Exception {
	public PhidgetException(String description) {
		super(description);
	}

	public String getDescription() {
		return getMessage();
	}
}
