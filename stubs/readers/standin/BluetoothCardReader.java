/*
 * Stand-in (test and start only, never part of the app): a bonded Bluetooth card reader. Its
 * name starts with "FT", as ReaderDiscovery and Rename expect. On the far end of the RFCOMM socket
 * that the app opens to it, it answers the CCID messages with the same reader and card logic as
 * the USB stand-in (CcidReader), and it sends a slot-change notice (0x50, bmSlotICCState) when a
 * card goes in or out. Device is the BluetoothDevice shadow that wires the app's socket to it;
 * Adapter is the BluetoothAdapter shadow whose discovery finds the bonded stand-ins. Tests and the
 * start command name both in their Robolectric shadows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BluetoothCardReader {
	static final Map<String, BluetoothCardReader> READERS = new HashMap<>();

	public final BluetoothDevice device;
	public final CcidReader reader;
	private OutputStream toApp;

	private BluetoothCardReader(BluetoothDevice device, CcidReader reader) {
		this.device = device;
		this.reader = reader;
	}

	/** Bonds a reader with this name and address; it answers once the app connects. */
	public static BluetoothCardReader bond(String name, String address, CcidReader reader) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		BluetoothCardReader standIn = new BluetoothCardReader(device, reader);
		READERS.put(address, standIn);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return standIn;
	}

	/** Puts a card in (null takes it out) and tells the app, when it is connected. */
	public void insert(ThaiIdCard card) {
		reader.insert(card);
		send(new byte[] { 0x50, (byte) (card != null ? 0x03 : 0x02) });
	}

	private synchronized void send(byte[] bytes) {
		if (toApp == null)
			return;
		try {
			toApp.write(bytes);
			toApp.flush();
		} catch (IOException e) {
			toApp = null;
		}
	}

	/** Serves one connection: reads each CCID message and sends the reader's answer back. */
	void serve(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		final InputStream fromApp = shadow.getOutputStreamSink();
		synchronized (this) {
			toApp = shadow.getInputStreamFeeder();
		}
		Thread server = new Thread(() -> {
			try {
				byte[] header = new byte[10];
				while (readFully(fromApp, header, 10)) {
					int len = (header[1] & 0xFF) | (header[2] & 0xFF) << 8 | (header[3] & 0xFF) << 16;
					byte[] msg = new byte[10 + len];
					System.arraycopy(header, 0, msg, 0, 10);
					if (!readFully(fromApp, msg, len, 10))
						break;
					reader.fromHost(msg, msg.length);
					send(reader.toHost());
				}
			} catch (IOException e) {
				// the app closed the link
			}
		}, "Bluetooth reader stand-in");
		server.setDaemon(true);
		server.start();
	}

	private static boolean readFully(InputStream in, byte[] buf, int len) throws IOException {
		return readFully(in, buf, len, 0);
	}

	private static boolean readFully(InputStream in, byte[] buf, int len, int off) throws IOException {
		for (int end = off + len; off < end;) {
			int n = in.read(buf, off, end - off);
			if (n < 0)
				return false;
			off += n;
		}
		return true;
	}

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice realDevice;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
			BluetoothCardReader standIn = READERS.get(realDevice.getAddress());
			if (standIn != null)
				standIn.serve(socket);
			return socket;
		}
	}

	@Implements(BluetoothAdapter.class)
	public static class Adapter extends ShadowBluetoothAdapter {
		/** Discovery finds each bonded stand-in, then finishes. */
		@Implementation
		@Override
		protected boolean startDiscovery() {
			boolean started = super.startDiscovery();
			for (BluetoothCardReader standIn : READERS.values()) {
				Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
				found.putExtra(BluetoothDevice.EXTRA_DEVICE, standIn.device);
				found.putExtra(BluetoothDevice.EXTRA_NAME, standIn.device.getName());
				RuntimeEnvironment.getApplication().sendBroadcast(found);
			}
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			return started;
		}
	}
}
