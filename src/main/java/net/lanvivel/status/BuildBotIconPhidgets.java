package net.lanvivel.status;

import com.phidgets.InterfaceKitPhidget;
import com.phidgets.PhidgetException;
import com.phidgets.event.AttachEvent;
import com.phidgets.event.AttachListener;
import com.phidgets.event.DetachEvent;
import com.phidgets.event.DetachListener;

import java.awt.TrayIcon;

public class BuildBotIconPhidgets implements AttachListener, DetachListener {
	private BuildBotIconRunner runner;
	private InterfaceKitPhidget phid;
	private int serial;
	
	/**
	 * A serial of -1 opens any attached interface kit. Attach and detach are reported through the
	 * listeners.
	 */
	public BuildBotIconPhidgets(BuildBotIconRunner runner, int serial) throws Exception {
		this.runner = runner;
		this.serial = serial;
		phid = new InterfaceKitPhidget();
		phid.addAttachListener(this);
		phid.addDetachListener(this);		
		if(serial == -1) {
			phid.openAny();
		} else {
			phid.open(serial);
		}
	}
	
	public void attached(AttachEvent ev) {
		// Messages go to the first builder in name order, so at least one builder must be
		// configured.
		TrayIcon icon = runner.getBuilders().values().iterator().next().getTrayIcon();
		try {
		icon.displayMessage("Phidget attached", 
								phid.getDeviceName() + " (" + phid.getSerialNumber() + ") successfully connected",
								TrayIcon.MessageType.INFO);
		} catch(PhidgetException ex) {
			icon.displayMessage("Phidget attached with problems.",
					"Error getting serial number: " + ex.getDescription(), TrayIcon.MessageType.WARNING);

		}
		// Wakes the main loop from its sleep so outputs are written now rather than after up to
		// one polling interval. Before the main loop starts there is no loop thread, and its first
		// pass writes them anyway.
		if(runner.getLoopthread() != null) runner.getLoopthread().interrupt();	// wakeup from dormant state
	}

	public void detached(DetachEvent ev) {
		TrayIcon icon = runner.getBuilders().values().iterator().next().getTrayIcon();
		icon.displayMessage("Phidget detached", 
						"USB device disconnected",
						TrayIcon.MessageType.WARNING);
	}
	
	String getInfo() {
		String s = "";
		try {
			if(phid.isAttached()) {
				s += " (ok)\n";
				s += "  (serial: " + phid.getSerialNumber() + ")\n";
				s += "  (name: " + phid.getDeviceName() + ")\n";
				s += "  ";
				// Lists each output index, with "*" marking outputs that are on, e.g. "0* 1 2*".
				for(int i = 0; i < phid.getOutputCount(); i++) {
					s += i + (phid.getOutputState(i) ? "* " : " ");
				}
				s += "\n";
			} else {
				s += " (not attached)\n";
				if(serial != -1) {
					s += " (serial: " + serial + ")\n";
				} else {
					s += " (any device)\n";
				}
			}
		} catch(PhidgetException e) {	// this is not very informative as such
			s += " (error: " + e.getMessage() + ")\n";
		}
		return s;
	}

	/**
	 * Exceptions propagate; the main loop ignores them.
	 */
	public void setOutputState(int output_number, boolean isSet) throws Exception {	// failed call is not critical forget exception
		phid.setOutputState(output_number, isSet);
	}
}
