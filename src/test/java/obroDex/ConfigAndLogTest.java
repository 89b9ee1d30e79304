package obroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
		cfg.setAutoSaveCSV(true);
		cfg.RefreshConfig();
		assertFalse(cfg.getAutoSaveCSV());

		ConfigApp._this = null;
		assertFalse(ConfigApp.getConfigApp().getAutoSaveCSV());
	}

	@Test
	public void appendLogWritesHeadAndRowsToBothCsvFiles() throws Exception {
		File cso = new File(cfg.getNIDReaderFolder(), "AThaiID.cso");
		File csv = new File(cfg.getmNIDReaderAppFolder(), "AThaiID.csv");
		String row1 = "\r\n\"1\",\"สมชาย\"";
		String row2 = "\r\n\"2\",\"Somchai\"";

		Util.appendLog(cfg.getHeadCSV(), row1, cfg);
		String expected = "\uFEFF" + cfg.getHeadCSV() + row1;
		assertEquals(expected, new String(Files.readAllBytes(cso.toPath()), "UTF-8"));
		assertEquals(expected, new String(Files.readAllBytes(csv.toPath()), "UTF-8"));

		Util.appendLog(cfg.getHeadCSV(), row2, cfg);
		expected += row2;
		assertEquals(expected, new String(Files.readAllBytes(cso.toPath()), "UTF-8"));
		assertEquals(expected, new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
	}
}
