package cyraren;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Runs a shell command and gives back what it printed. */
public class ExecTerminal {

	/** The command's standard output; "" when it cannot run. */
	public String exec(String shellCommand) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Process process = new ProcessBuilder("sh", "-c", shellCommand).start();
			try (InputStream in = process.getInputStream()) {
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			}
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out.toString();
	}
}
