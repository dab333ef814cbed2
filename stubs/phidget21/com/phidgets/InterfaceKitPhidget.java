/*
 * Stand-in for the Phidgets library's InterfaceKitPhidget and its USB board, which are not to be
 * had here. It acts as a board with 8 digital outputs, all off at first, that attaches as soon as
 * it is opened and is never unplugged. Where the board would switch a relay, it prints one line to
 * stdout. Only the members that the program calls are here.
 */
package com.phidgets;

import com.phidgets.event.AttachEvent;
import com.phidgets.event.AttachListener;
import com.phidgets.event.DetachListener;

import java.util.LinkedList;

public class InterfaceKitPhidget {
	private static final int s_boardSerial = 12345;
	private final LinkedList<AttachListener> m_attachListeners = new LinkedList<AttachListener>();
	private final boolean[] m_outputs = new boolean[8];
	private volatile boolean m_attached = false;
	private int m_serial;

	public void addAttachListener(AttachListener listener) {
		m_attachListeners.add(listener);
	}

	/**
	 * The stand-in board is never unplugged, so a detach listener is never called.
	 */
	public void addDetachListener(DetachListener listener) {
	}

	public void openAny() throws PhidgetException {
		open(s_boardSerial);
	}

	/**
	 * Attaches at once. The listeners hear of it on a thread of their own, as events from the
	 * board would come.
	 */
	public void open(int serial) throws PhidgetException {
		m_serial = serial;
		m_attached = true;
		new Thread(() -> {
			for(AttachListener listener : m_attachListeners) {
				listener.attached(new AttachEvent());
			}
		}).start();
	}

	public boolean isAttached() throws PhidgetException {
		return m_attached;
	}

	public String getDeviceName() throws PhidgetException {
		return "Phidget InterfaceKit stand-in 0/0/" + m_outputs.length;
	}

	public int getSerialNumber() throws PhidgetException {
		return m_serial;
	}

	public int getOutputCount() throws PhidgetException {
		return m_outputs.length;
	}

	public synchronized boolean getOutputState(int index) throws PhidgetException {
		checkIndex(index);
		return m_outputs[index];
	}

	public synchronized void setOutputState(int index, boolean state) throws PhidgetException {
		checkIndex(index);
		if(m_outputs[index] != state) {
			m_outputs[index] = state;
			System.out.println("Phidget output " + index + ": " + (state ? "on" : "off"));
		}
	}

	private void checkIndex(int index) throws PhidgetException {
		if(index < 0 || index >= m_outputs.length) {
			throw new PhidgetException("No output " + index + " on this board: it has outputs 0 to " + (m_outputs.length - 1));
		}
	}
}
