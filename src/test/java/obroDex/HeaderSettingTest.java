/*
 * Tests HeaderSetting, which shows and stores ten column headers kept in SetHeader.xml in the
 * reader folder. setUp writes a file where each item holds its default name, except item 2, which
 * holds "Plate". This lets the tests tell a value read from the file apart from a default.
 */
package obroDex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rd.AThaiID.R;

@RunWith(RobolectricTestRunner.class)
public class HeaderSettingTest {
	private File headerFile;

	@Before
	public void setUp() throws Exception {
		headerFile = new File(AppHarness.freshConfig().getNIDReaderFolder(), "SetHeader.xml");
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<header>\n");
		// Items are numbered from 1 but defaultHeader is indexed from 0, so item i takes
		// defaultHeader[i - 1]. The number is used both as the address attribute and as the
		// address element.
		for (int i = 1; i <= 10; i++) {
			xml.append("  <item address=\"").append(i).append("\">\n    <address>").append(i)
					.append("</address>\n    <name>").append(i == 2 ? "Plate" : HeaderSetting.defaultHeader[i - 1])
					.append("</name>\n  </item>\n");
		}
		try (FileOutputStream out = new FileOutputStream(headerFile)) {
			out.write(xml.append("</header>\n").toString().getBytes("UTF-8"));
		}
	}

	@Test
	public void screenShowsTheTenHeadersAndSavesAnEdit() {
		HeaderSetting screen = Robolectric.buildActivity(HeaderSetting.class,
				new Intent(RuntimeEnvironment.getApplication(), HeaderSetting.class)).setup().get();
		// The first and tenth fields show default names taken from the file, and the second shows
		// the custom "Plate".
		assertEquals("บันทึก 1", ((EditText) screen.findViewById(R.id.header_et1)).getText().toString());
		assertEquals("Plate", ((EditText) screen.findViewById(R.id.header_et2)).getText().toString());
		assertEquals("บันทึก 10", ((EditText) screen.findViewById(R.id.header_et10)).getText().toString());

		((EditText) screen.findViewById(R.id.header_et3)).setText("Room");
		// Saving writes every field back, so a new HeaderSetting reads both the edited third
		// header and the unchanged second one.
		screen.findViewById(R.id.header_save).performClick();

		assertEquals("Room", new HeaderSetting().getHeader("3"));
		assertEquals("Plate", new HeaderSetting().getHeader("2"));
	}

	@Test
	public void getHeaderIsEmptyForAMissingKeyOrFile() {
		// Key "11" lies beyond the ten items and gives "". Once the file is deleted, even key "1"
		// gives "".
		assertEquals("", new HeaderSetting().getHeader("11"));
		headerFile.delete();
		assertEquals("", new HeaderSetting().getHeader("1"));
	}
}
