/*
 * Stand-in for the Phidgets library's attach event (the library is not to be had here). The program
 * reads nothing from it.
 */
package com.phidgets.event;

public class AttachEvent {
}
