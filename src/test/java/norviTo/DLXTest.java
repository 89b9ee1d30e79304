/*
 * Runs JUnit checks on DLX licence loading and SSO token validation. Each test builds its own
 * input, and licence files go in a temporary folder that the rule deletes after each test.
 */
package norviTo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence check refuses what is not licence data; a token needs its whole checksum. */
public class DLXTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadLicRefusesAMissingFileAndAShortFile() throws Exception {
		File missing = new File(tmp.getRoot(), "rdnidlib.dla");
		// A path to a file that does not exist gives -1, the same code as the file holding plain
		// text below.
		assertEquals(-1, new DLX().LoadLIC(missing.getPath(), ",MA"));

		File shortFile = tmp.newFile("short.dla");
		try (FileOutputStream out = new FileOutputStream(shortFile)) {
			out.write("not a licence".getBytes("US-ASCII"));
		}
		assertEquals(-1, new DLX().LoadLIC(shortFile.getPath(), ",MA"));
	}

	@Test
	public void tokenPassesOnlyWithItsWholeChecksum() {
		SSO sso = new SSO();
		String token = sso.getToken();
		// The checksum is everything before the first '-'. For a token "C-X-Y", rest is "-X-Y",
		// and split gives "", "X", "Y", so index 1 is "X".
		String checksum = token.substring(0, token.indexOf('-'));
		String rest = token.substring(checksum.length());
		assertEquals(rest.split("-")[1], sso.ValidToken(token));
		assertEquals("false", sso.ValidToken(rest));
		// Dropping only the first checksum character is enough for the token to be refused.
		assertEquals("false", sso.ValidToken(checksum.substring(1) + rest));
	}
}
