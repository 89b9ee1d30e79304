package obroDex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import rd.AThaiID.R;
import standin.BluetoothCardReader;
import standin.ThaiIdCard;
import standin.UsbCardReader;

/**
 * The start command: the app started under Robolectric as the system starts it, from its
 * launcher activity, on an offline device with the stand-in USB reader attached and the stand-in
 * Bluetooth reader bonded. It follows the screens the app opens by itself (the reader list, the
 * main screen, the first-run agreement, accepted) and writes what each shows, as text and PNG,
 * to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi",
		shadows = { UsbCardReader.Connection.class, BluetoothCardReader.Device.class, BluetoothCardReader.Adapter.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final File out = new File("target/start");
	private int screen = 0;

	@Test
	public void start() throws Exception {
		AppHarness.fresh();
		AppHarness.usbReader(new ThaiIdCard().build());
		AppHarness.btReader(new ThaiIdCard().build());

		ReaderDiscovery discovery = AppHarness.launch();
		write("ReaderDiscovery", discovery.getWindow().getDecorView());

		MainActivity main = AppHarness.follow(discovery);
		write("MainActivity", main.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			write("MainActivity-dialog", dialog.getWindow().getDecorView());

		ShadowActivity.IntentForResult first = shadowOf(main).getNextStartedActivityForResult();
		Agreement agreement = Robolectric.buildActivity(Agreement.class, first.intent).setup().get();
		write("Agreement", agreement.getWindow().getDecorView());
		agreement.findViewById(R.id.ageeBt).performClick();
		AppHarness.returnResult(agreement, main, first.intent);
		AppHarness.idleUntil(() -> false, 2500);
		write("MainActivity-after-agreement", main.getWindow().getDecorView());
		AppHarness.stopReaders();
	}

	private void write(String name, View view) throws IOException {
		String base = String.format("%d-%s", ++screen, name);
		AppHarness.screenshot(view, new File(out, base + ".png"));
		String text = AppHarness.texts(view);
		try (FileOutputStream f = new FileOutputStream(new File(out, base + ".txt"))) {
			f.write(text.getBytes("UTF-8"));
		}
		System.out.println("== " + base + "\n" + text);
	}
}
