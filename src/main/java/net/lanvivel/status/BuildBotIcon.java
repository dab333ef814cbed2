/*
 * Shows one build's state as a system tray icon, fed by polling a status page. The runner calls
 * update, which fetches the page through computeBuildStatus and picks the most severe status word
 * found. That status sets the image, balloon text and tooltip, and a change to success or failure
 * plays a sound. The images are shared statics, so loadResources must run before any instance is
 * built, because the constructor puts the error image in the tray. The tray menu's View item opens
 * the page in a browser, while About and Exit go to the listener passed in.
 */
package net.lanvivel.status;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.swing.JOptionPane;

public class BuildBotIcon implements ActionListener {
	private static Image s_errorImage;
	private static Image s_successImage;
	private static Image s_failImage;
	private static Image s_warnImage;
	private static Image s_exceptionImage;
	/**
	 * One matcher serves all instances and is reset on each line, so no match state carries
	 * between lines; case-insensitive, so "FAIL" or "Success" also count.
	 */
	private static Matcher s_matcher =  Pattern.compile("(success|warn|fail|exception)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher("");
	private TrayIcon trayIcon;
	private PopupMenu popup;
	private MenuItem exitItem, aboutItem;
	private Image m_current;	
	private URL	url;
	/**
	 * Declared in rising severity; computeBuildStatus and the runner compare ordinals, so
	 * reordering changes which status wins and which outputs switch on.
	 */
	enum Status { SUCCESS, WARN, FAIL, EXCEPTION, CONNECT_ERROR };
	/**
	 * Stays CONNECT_ERROR until a page yields a status word, so the first good read counts as a
	 * change.
	 */
	private Status status = Status.CONNECT_ERROR;
	/**
	 * Set when a poll gives a different status, and cleared by the next playSound call.
	 */
	private boolean statusChanged = false;
	private MenuItem viewItem;
	private String toolTip;
	
	static void loadResources() throws IOException {
		s_errorImage = loadImage("buildbot.gif");
		s_successImage = loadImage("buildbot-good.gif");
		s_failImage = loadImage("buildbot-bad.gif");
		s_warnImage = loadImage("buildbot-warn.gif");
		s_exceptionImage = loadImage("buildbot-exception.gif");
	}
	
	public BuildBotIcon(String builderName, ActionListener listener, URL builderUrl) throws Exception {
		url = builderUrl;
		popup = new PopupMenu();
		popup.add(builderName);
		popup.addSeparator();
		viewItem = new MenuItem("View build");
		popup.add(viewItem);
		viewItem.addActionListener(this);
		aboutItem = new MenuItem("About");
		popup.add(aboutItem);
		aboutItem.addActionListener(listener);
		exitItem = new MenuItem("Exit");
		popup.add(exitItem);
		exitItem.addActionListener(listener);
		toolTip = "Listening to " + url;
		trayIcon = new TrayIcon(s_errorImage, toolTip);
		trayIcon.setPopupMenu(popup);
		SystemTray.getSystemTray().add(trayIcon);
	}

	public synchronized void playSound(String soundFile) {		
		// A sound plays only once per status change; polls that repeat the status stay silent.
		if(statusChanged == false) return;
		statusChanged = false;
		try {
			Clip clip = AudioSystem.getClip();
			try(AudioInputStream stream = AudioSystem.getAudioInputStream(new File(soundFile))) {
				clip.open(stream);
			}
			// The line is released once the sound has played.
			clip.addLineListener(e -> { if(e.getType() == LineEvent.Type.STOP) clip.close(); });
			clip.start();
		} catch (Exception e) {
			// not possible to play audio
		}
	}
	
	void update(boolean noBalloons, String woohoo_sound, String boohoo_sound) {
		String caption, balloon_text, status_text;
		TrayIcon.MessageType type;
		Image image;
		
		// Indicate activity
		getTrayIcon().setImage(s_errorImage);
		try {			
			computeBuildStatus();
			switch(status) {
			case SUCCESS:
				playSound(woohoo_sound);
				image = s_successImage;
				caption = "Build ok.";
				status_text = "ok";
				balloon_text = "A build at " + url + " has completed sucessfully.";
				type = TrayIcon.MessageType.INFO;
				break;
			case WARN:
				image = s_warnImage;
				caption = "Build has warnings!";
				balloon_text = "A build at " + url + " has completed with warnings.";
				status_text = "warnings";
				type = TrayIcon.MessageType.WARNING;
				break;
			case FAIL:
				playSound(boohoo_sound);
				image = s_failImage;
				caption = "Build failed!";
				balloon_text = "A build at " + url + " has failed.";
				status_text = "failed";
				type = TrayIcon.MessageType.WARNING;
				break;
			case EXCEPTION:
				image = s_exceptionImage;
				caption = "Build failed with exception!";
				balloon_text = "A build at " + url + " has failed with an exception.";
				status_text = "exception";
				type = TrayIcon.MessageType.WARNING;
				break;
			case CONNECT_ERROR:
				throw new IOException("Unknown connect error");
			default:
				throw new Error("Unknown error");
			}
		} catch (Exception e) {
			// Any failure, including a page with no status word, leaves status as it was and shows
			// the error image.
			image = s_errorImage;
			caption = "Error: " + e.getClass() + " " + e.getMessage();
			balloon_text = e.getMessage() + " at " + url;
			status_text = "problem";
			type = TrayIcon.MessageType.ERROR;
			System.err.println(caption);
		}
		
		// change icon
		if(m_current != image) {
			if(!noBalloons) {
				getTrayIcon().displayMessage(caption, balloon_text, type);
			}
			m_current = image;
		}
		
		// updates
		getTrayIcon().setToolTip(toolTip + " (" + status_text + ")" + " at " + (new SimpleDateFormat("HH:mm:ss").format(new Date())));
		getTrayIcon().setImage(image);
	}
	
	private void computeBuildStatus() throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
		String line;
		Status lastStatus = null;
		try {
			while((line = reader.readLine()) != null) {
				s_matcher.reset(line);
				// Every match on every line is weighed; e.g. a page with "success" then "fail"
				// ends as FAIL, and a later "warn" cannot lower it.
				while(s_matcher.find()) {
					String word = s_matcher.group(1);
					// keep the most severe status found on the page
					for(Status s : Status.values()) {
						// A status is taken only if its ordinal exceeds the current one, so the
						// most severe word seen wins.
						if(lastStatus == null || s.ordinal() > lastStatus.ordinal()) {
							if(word.equalsIgnoreCase(s.name())) {
								lastStatus = s;
							}
						}
					}
				}
			}
		} finally {
			reader.close();
		}
		// Throwing here skips the assignment below, so the previous status and statusChanged stay
		// as they were.
		if(lastStatus == null) throw new Exception("Unable to read status from page contents");		
		if(lastStatus.equals(status) == false) {
			statusChanged = true;
		}
		status = lastStatus;
	}
	
	private static Image loadImage(String name) throws IOException {
		Image image = Toolkit.getDefaultToolkit().getImage(BuildBotIcon.class.getResource(name));
		if(image == null) {
			throw new IOException("Unable to find image: " + name);
		}
		return image;
	}
	
	public Status getStatus() {
		return status;
	}

	public TrayIcon getTrayIcon() {
		return trayIcon;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// Only View build is handled here; About and Exit are wired to the runner's listener.
		if(ev.getSource() == viewItem) {
			try {
				Desktop.getDesktop().browse(url.toURI());
			} catch(Exception e) {
				JOptionPane.showMessageDialog(null, e.getClass().getName() + " when launching browser: " + e.getMessage());
			}
		}
	}
}
