/*
 * Checks how BuildBotIcon turns one builder's page into a status and tooltip. A single icon reads
 * a temporary file by URL; each assertStatus rewrites that file, forces an update, and compares
 * getStatus and the tooltip text, so successive checks in one test see the status left by the
 * previous one.
 */
package net.lanvivel.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The status scan of one builder's page, read through the tray icon as the user sees it. Needs an
 * X display with a system tray.
 */
public class BuildBotIconTest {
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();
	private File m_page;
	private BuildBotIcon m_icon;

	@Before
	public void createIcon() throws Exception {
		BuildBotIcon.loadResources();
		m_page = m_folder.newFile("builder.html");
		m_icon = new BuildBotIcon("builder", null, m_page.toURI().toURL());
	}

	@After
	public void removeIcon() {
		// Takes this test's icon back out of the system tray, since each test creates a new one in
		// createIcon.
		SystemTray.getSystemTray().remove(m_icon.getTrayIcon());
	}

	@Test
	public void mostSevereStatusWordWins() throws Exception {
		assertStatus("<td>build successful</td>\n<td>FAILED test</td>", BuildBotIcon.Status.FAIL, "(failed)");
		assertStatus("<td>build successful</td> <td>exception</td> <td>warnings</td>", BuildBotIcon.Status.EXCEPTION, "(exception)");
		assertStatus("<td>2 warnings</td>", BuildBotIcon.Status.WARN, "(warnings)");
	}

	@Test
	public void pageWithoutStatusWordKeepsStatusAndShowsProblem() throws Exception {
		assertStatus("build successful", BuildBotIcon.Status.SUCCESS, "(ok)");
		// "building" has no status word, so the SUCCESS set by the line above is kept and only the
		// tooltip reports a problem; swapping these two lines would change what is checked.
		assertStatus("building", BuildBotIcon.Status.SUCCESS, "(problem)");
	}

	private void assertStatus(String page, BuildBotIcon.Status status, String toolTipPart) throws Exception {
		Files.write(m_page.toPath(), page.getBytes("UTF-8"));
		m_icon.update(true, null, null);
		assertEquals(status, m_icon.getStatus());
		String toolTip = m_icon.getTrayIcon().getToolTip();
		assertTrue(toolTip, toolTip.contains(toolTipPart));
	}
}
