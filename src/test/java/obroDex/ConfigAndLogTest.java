/*
 * Checks that ConfigApp settings persist and that the Util file helpers behave as expected, on the
 * storage that AppHarness.freshConfig prepares. Each test starts from a newly built ConfigApp
 * singleton, so no setting carries over from another test. The log test checks that the shared CSV
 * head is written once and that rows then accumulate in both output files.
 */
package obroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndLogTest {
	private ConfigApp cfg;

	@Before
	public void setUp() {
		cfg = AppHarness.freshConfig();
	}

	@Test
	public void savedSettingComesBackFromItsFile() {
		cfg.setAutoSaveCSV(false);
		cfg.saveConfig();
		// The value changes after the save, so only reading the file again can bring false back.
		cfg.setAutoSaveCSV(true);
		cfg.RefreshConfig();
		assertFalse(cfg.getAutoSaveCSV());

		// Clearing the singleton makes getConfigApp build a new instance, and that instance must
		// also load false from the saved file.
		ConfigApp._this = null;
		assertFalse(ConfigApp.getConfigApp().getAutoSaveCSV());
	}

	@Test
	public void settingsMissingFromAnOlderFileTakeTheirDefaults() throws Exception {
		cfg.saveConfig();
		File file = new File(cfg.getNIDReaderFolder(), cfg.getConfigFileName());
		String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The saved text is passed as the failure message, so a mismatch shows the whole file.
		assertTrue(saved, saved.contains("\"Currentdevice\":\"NULL\",") && saved.contains("\"Model\":\"\","));
		// Each key is cut together with its trailing comma, as a file written before those
		// settings existed would look.
		Files.write(file.toPath(), saved.replace("\"Currentdevice\":\"NULL\",", "").replace("\"Model\":\"\",", "")
				.getBytes("UTF-8"));
		cfg.RefreshConfig();
		assertEquals("NULL", cfg.getCurrentdevice());
		assertEquals("", cfg.getModel());
	}

	@Test
	public void writeFileReportsAFileItCouldNotWrite() throws Exception {
		File folder = new File(cfg.getSaveDataFolder());
		folder.mkdirs();
		assertEquals(0, Util.writeFile(new byte[] { 7 }, folder + "/a_Card.jpg"));
		assertEquals(1, new File(folder, "a_Card.jpg").length());
		// A path inside a folder that was never created gives -1 and does not throw.
		assertEquals(-1, Util.writeFile(new byte[] { 7 }, folder + "/no such folder/a_Card.jpg"));
	}

	@Test
	public void appendLogWritesHeadAndRowsToBothCsvFiles() throws Exception {
		File cso = new File(cfg.getNIDReaderFolder(), "AThaiID.cso");
		File csv = new File(cfg.getmNIDReaderAppFolder(), "AThaiID.csv");
		String row1 = "\r\n\"1\",\"สมชาย\"";
		String row2 = "\r\n\"2\",\"Somchai\"";

		Util.appendLog(cfg.getHeadCSV(), row1, cfg);
		// The first append starts each file with a UTF-8 byte order mark followed by the head.
		// Rows begin with CRLF, so each row starts on a new line.
		String expected = "\uFEFF" + cfg.getHeadCSV() + row1;
		assertEquals(expected, new String(Files.readAllBytes(cso.toPath()), "UTF-8"));
		assertEquals(expected, new String(Files.readAllBytes(csv.toPath()), "UTF-8"));

		Util.appendLog(cfg.getHeadCSV(), row2, cfg);
		// Later appends add only the row, with no second mark or head, and both files stay
		// identical.
		expected += row2;
		assertEquals(expected, new String(Files.readAllBytes(cso.toPath()), "UTF-8"));
		assertEquals(expected, new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
	}
}
