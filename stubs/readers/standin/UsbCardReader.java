/*
 * Stand-in (test and start only, never part of the app): a USB CCID card reader on Robolectric's
 * USB host. attach() puts a device of interface class 0x0B (smart card) with bulk OUT, bulk IN
 * and interrupt IN endpoints in UsbManager's list, with permission granted. Connection is the
 * shadow of UsbDeviceConnection that answers for it: raw descriptors, string descriptors through
 * controlTransfer, and bulk transfers routed by endpoint direction to the CCID reader.
 * Tests and the start command name Connection in their Robolectric shadows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class UsbCardReader {
	public static final String MANUFACTURER = "Stand-in Readers", PRODUCT = "CCID USB Reader 3500";
	static final Map<String, CcidReader> READERS = new HashMap<>();

	/** Plugs the reader in; returns the device the app will find. */
	public static UsbDevice attach(Context context, final CcidReader reader) {
		UsbInterface intf = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16) });
		UsbConfiguration config = new UsbConfiguration(1, "CCID", 0x80, 50);
		config.setInterfaces(new Parcelable[] { intf });
		String name = "/dev/bus/usb/001/00" + (READERS.size() + 2);
		UsbDevice device = new UsbDevice.Builder(name, 0x096E, 0x0608, 0, 0, 0, MANUFACTURER, PRODUCT,
				"1.00", new UsbConfiguration[] { config }, reader.serial, false, false, false, false,
				false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return reader.serial;
					}
				});
		READERS.put(name, reader);
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** Unplugs every reader attached here. */
	public static void detachAll(Context context) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : new java.util.ArrayList<>(manager.getDeviceList().values()))
			shadowOf(manager).removeUsbDevice(device);
		READERS.clear();
	}

	@Implements(UsbDeviceConnection.class)
	public static class Connection {
		private CcidReader reader;

		@Implementation
		protected void __constructor__(UsbDevice device) {
			reader = READERS.get(device.getDeviceName());
		}

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			return reader != null;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface intf) {
			return true;
		}

		@Implementation
		protected void close() {
		}

		/** Device (18 bytes), configuration (9) and interface (9) descriptors, then endpoints. */
		@Implementation
		protected byte[] getRawDescriptors() {
			return new byte[] {
					18, 1, 0x10, 0x01, 0, 0, 0, 64, 0x6E, 0x09, 0x08, 0x06, 0x00, 0x01, 1, 2, 3, 1,
					9, 2, 57, 0, 1, 1, 0, (byte) 0x80, 50,
					9, 4, 0, 0, 3, 0x0B, 0, 0, 0,
					7, 5, 0x02, 2, 64, 0, 0,
					7, 5, (byte) 0x81, 2, 64, 0, 0,
					7, 5, (byte) 0x83, 3, 8, 0, 16 };
		}

		/** GET_DESCRIPTOR(string): 1 manufacturer, 2 product, 3 serial, as UTF-16LE. */
		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index,
				byte[] buffer, int length, int timeout) {
			if (reader == null || requestType != 0x80 || request != 6 || (value >> 8) != 3)
				return -1;
			String text;
			switch (value & 0xFF) {
			case 1: text = MANUFACTURER; break;
			case 2: text = PRODUCT; break;
			case 3: text = reader.serial; break;
			default: return -1;
			}
			byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
			int n = Math.min(length, Math.min(255, utf16.length + 2));
			buffer[0] = (byte) n;
			buffer[1] = 3;
			System.arraycopy(utf16, 0, buffer, 2, n - 2);
			return n;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (reader == null)
				return -1;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				reader.fromHost(buffer, length);
				return length;
			}
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				return -1;
			byte[] answer = reader.toHost();
			if (answer == null)
				return -1;
			int n = Math.min(length, answer.length);
			System.arraycopy(answer, 0, buffer, 0, n);
			return n;
		}
	}
}
