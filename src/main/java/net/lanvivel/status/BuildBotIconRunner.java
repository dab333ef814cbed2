/*
 * Reads a config file of builders, triggers and settings, creates one tray icon per builder, then
 * polls them all in a loop. Each pass updates every icon. Then, if a Phidgets board is in use, it
 * sets each trigger output on when any of its builders is past WARN. The loop thread is kept so
 * the Phidgets attach handler can interrupt its sleep. Menu clicks for Exit and About from every
 * icon arrive here.
 */
package net.lanvivel.status;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class BuildBotIconRunner implements ActionListener {
	/**
	 * Sorted by name, so icons update and appear in the about dialog in name order.
	 */
	private TreeMap<String, BuildBotIcon> builders = new TreeMap<String, BuildBotIcon>();
	// trigger (phidget output number) -> builders list
	private TreeMap<Integer, LinkedList<BuildBotIcon>> triggers = new TreeMap<Integer, LinkedList<BuildBotIcon>> ();
	/**
	 * Default 60 s, replaced by polling_interval from the config, given in seconds.
	 */
	private int polling_interval = 60 * 1000;	// in ms
	private BuildBotIconPhidgets phid;
	/**
	 * -1 means any attached board.
	 */
	private int phidgets_serial = -1;
	private Thread loopthread;
	/**
	 * Set only when the second of exactly two arguments is --test; then the loop runs once and
	 * errors print to stderr instead of a dialog.
	 */
	private static boolean testmode;

	private static String woohoo = null, boohoo = null;

	public static void main(String[] args) {
		testmode = (args.length == 2 && args[1].equals("--test"));

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			if(args.length == 0) {
				JOptionPane.showMessageDialog(null, "Usage: buildboticon.jar <config-file>\n\nConfig file syntax (utf-8):\n  <build_id> = <one_box_per_builder_url>\n  trigger_<n> = <build_id> [<build_id> .. ]\n  phidgets_serial = <optional_serial_no>\n  polling_interval = <seconds>", "Usage", JOptionPane.INFORMATION_MESSAGE);
			} else {
				BuildBotIcon.loadResources();
				BuildBotIconRunner main = new BuildBotIconRunner();
				main.loadConfig(args[0]);
				main.mainloop();
			}
			// Reached after the usage text or, in test mode, after one pass; the normal loop does
			// not return.
			System.exit(0);
		} catch(Exception e) {
			if(testmode == false) {
				JOptionPane.showMessageDialog(null, e.getClass() + "\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			} else {
				System.out.flush();
				e.printStackTrace(System.err);
			}
			System.exit(1);
		}
	}
	
	private void loadConfig(String filename) throws Exception {
		BufferedReader file = new BufferedReader(new FileReader(filename));
		// Counts every line read, so the reported line is the file's own 1-based line number.
		int lineno = 0;
		String linebuffer;
		boolean bTrigger = false;
		while((linebuffer = file.readLine()) != null) {
			lineno++;
			if(linebuffer.startsWith("#") || linebuffer.isEmpty()) {
				continue;
			} else {
				// The separator is exactly " = " with single spaces; "a=b", or a value that itself
				// holds " = ", gives a length other than 2 and is rejected.
				String[] a = linebuffer.split(" = ");
				if(a.length == 2) {
					if(a[0].equals("phidgets_serial")) {
						phidgets_serial = Integer.parseInt(a[1]);
					} else if(a[0].startsWith("trigger_")) {
						// The output number is the text after the last underscore, e.g. trigger_3
						// -> 3; a repeated number replaces the earlier list.
						int output_number = Integer.parseInt(a[0].substring(a[0].lastIndexOf('_') + 1));
						LinkedList<BuildBotIcon> trigger = new LinkedList<BuildBotIcon>();
						triggers.put(output_number, trigger);
						// Names are looked up now, so builders must be defined above the trigger
						// line; any other name is refused. Separators may be commas or spaces, e.g.
						// "a, b c" -> a, b, c.
						for(String s : a[1].split("[, ]+")) {
							if(!builders.containsKey(s)) {
								file.close();
								throw new RuntimeException("Unknown build id " + s + " on line: " + lineno);
							}
							trigger.add(builders.get(s));
						}
						bTrigger = true;
						System.out.println("Enabling trigger on " + output_number + " for " + a[1]);
					} else if(a[0].equals("polling_interval")) {
						// E.g. 30 -> 30000 ms.
						polling_interval = Integer.parseInt(a[1]) * 1000;
						System.out.println("Polling interval at " + polling_interval + " ms");
					} else if (a[0].equals("woohoo")) {
						woohoo = a[1];
					} else if(a[0].equals("boohoo")) {
						boohoo = a[1];
					} else {
						// Any other key is a builder name whose value must be a valid URL;
						// creating the icon adds it to the tray at once.
						System.out.println("Adding build " + a[0] + " on " + a[1]);
						builders.put(a[0], new BuildBotIcon(a[0], this, new URL(a[1])));
					}
				} else {
					file.close();
					throw new RuntimeException("Invalid config file format on line: " + lineno);
				}
			}
		}
		file.close();
		// The Phidgets board is opened only when a trigger exists, so configs without triggers run
		// without the library.
		if(bTrigger) {
			try {
				System.out.println("Loading phidgets handler");
				phid = new BuildBotIconPhidgets(this, phidgets_serial);
			} catch(NoClassDefFoundError e) {
				throw new ClassNotFoundException("Unable to create Phidgets handler. phidget jar file not in class path?", e);
			}
		}
	}
	
	private void mainloop() throws Exception {
		System.out.println("Starting main loop" + (testmode ? " in testmode" : ""));
		
		// main loop
		Date prevRun = null;
		loopthread = Thread.currentThread();
		do {
			// check build status
			Date now = new Date();
			// Balloons are suppressed on the first pass and when the gap since the previous pass
			// exceeds three intervals, e.g. over 180000 ms at the default, so a pass after a long
			// pause shows none.
			boolean noBalloons = (prevRun == null || (now.getTime() - prevRun.getTime()) > 3 * polling_interval);
			prevRun = now;
			for(BuildBotIcon bot : builders.values()) {				
				bot.update(noBalloons, woohoo, boohoo);
			}
			
			// send data over phidget
			if(phid != null) {
				for(Map.Entry<Integer, LinkedList<BuildBotIcon>> t : triggers.entrySet()) {
					boolean write = false;
					for(BuildBotIcon b : t.getValue()) {
						// True when any listed builder is FAIL, EXCEPTION or CONNECT_ERROR; a
						// builder never read keeps CONNECT_ERROR and so switches the output on.
						write |= b.getStatus().compareTo(BuildBotIcon.Status.WARN) > 0;
					}
					try {
						phid.setOutputState(t.getKey(), write);
					} catch(Exception e) {
						// do nothing, a failed output write is not critical
					}
				}
			}
			if(testmode) {
				System.out.println("Done");
				return;	// one-shot, produces output
			} else {
				try {
					// An interrupt from the attach handler ends the sleep early and starts the
					// next pass.
					Thread.sleep(polling_interval);
				} catch(InterruptedException ex) {
					// ignore, it's ok
				}
			}
		} while(true);
	}

	/**
	 * Action dispatcher
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		MenuItem item = (MenuItem)ev.getSource();
		// Every icon's Exit and About items share this listener, so the label decides the action.
		if(item.getLabel() == "Exit") {
			System.exit(0);
		} else if(item.getLabel() == "About") {
			showAboutDialog();
		}
	}

	/**
	 * Private about dialog handler
	 */
	private void showAboutDialog() {
		String s = new String();
		s += "BuildBotIcon - Copyright Alex Example 2009 - BSD License\n";
		for(BuildBotIcon b : builders.values()) {
			s += '\n';
			// Each tooltip carries the builder URL, last status and time of the last update.
			s += b.getTrayIcon().getToolTip();
		}
		s += "\n" + "\nPhidgets Interface Kit connection ";
		if(phid != null) {
			s += phid.getInfo();
		} else {
			s += " (not enabled)\n";
		}
		JOptionPane.showMessageDialog(null, s);
	}

	public TreeMap<String, BuildBotIcon> getBuilders() {
		return builders;
	}
	
	public Thread getLoopthread() {
		return loopthread;
	}
}
