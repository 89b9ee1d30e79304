package obroDex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import ralviNo.RDJavaCard;
import ralviNo.ReaderAccess;
import standin.BluetoothCardReader;
import standin.CcidReader;
import standin.ThaiIdCard;
import standin.UsbCardReader;

/**
 * Test helper: this machine as the app sees it (external storage with free space, offline,
 * location and Bluetooth on), the stand-in readers, and the app started and followed the way the
 * system starts it. MainActivity keeps its reader threads and reader objects in static fields
 * for the life of the process; fresh() ends any left by an earlier test and clears them.
 */
public class AppHarness {
	public static final String BT_NAME = "FT301BT000012345", BT_ADDRESS = "00:11:22:33:44:55";

	public static ConfigApp freshConfig() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		ConfigApp._this = null;
		return ConfigApp.getConfigApp();
	}

	/** A fresh app on an offline device with location and Bluetooth on. */
	public static ConfigApp fresh() {
		stopReaders();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider keeps its roots per authority for the process; this storage is new.
		((java.util.Map<?, ?>) staticField(androidx.core.content.FileProvider.class, "sCache")).clear();
		return freshConfig();
	}

	/** Ends the reader threads an earlier test left running, and clears the static readers. */
	@SuppressWarnings("deprecation")
	static void stopReaders() {
		for (Thread t : new Thread[] { MainActivity.mReadNIDThread, MainActivity.mReadNIDThread_usb }) {
			if (t != null && t.isAlive()) {
				t.stop();
				try {
					t.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		MainActivity.mReadNIDThread = null;
		MainActivity.mReadNIDThread_usb = null;
		MainActivity.mAutoReadNID = null;
		MainActivity.mAutoReadNID_usb = null;
		ReaderAccess.setReader(engine(AutoReadNIDUSB.class), null);
		ReaderAccess.setReader(engine(AutoReadNIDBT.class), null);
	}

	/** A reader thread's static card engine. */
	public static ralviNo.enginNIDCard engine(Class<?> readerClass) {
		return (ralviNo.enginNIDCard) staticField(readerClass, "mNID");
	}

	public static Object staticField(Class<?> cls, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object field(Object target, String name) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands a reader thread's engine its reader from behind the licence gate. */
	public static void handReader(Class<?> readerClass, RDJavaCard reader) {
		ReaderAccess.setReader(engine(readerClass), reader);
	}

	public static CcidReader usbReader(ThaiIdCard card) {
		CcidReader reader = new CcidReader("RD0035000001234", card);
		UsbCardReader.attach(RuntimeEnvironment.getApplication(), reader);
		return reader;
	}

	public static BluetoothCardReader btReader(ThaiIdCard card) {
		return BluetoothCardReader.bond(BT_NAME, BT_ADDRESS, new CcidReader("BT30100012345678", card));
	}

	/** MainActivity as ReaderDiscovery opens it, with the agreement accepted on an earlier run. */
	public static MainActivity startMain(String readerName) {
		RuntimeEnvironment.getApplication().getSharedPreferences("obroDex.MainActivity", Context.MODE_PRIVATE)
				.edit().putBoolean("firstTime", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ReaderName", readerName))
				.setup().get();
		idle();
		return main;
	}

	public static int readCount() {
		return Integer.parseInt(Util.ReadTextFile(ConfigApp.getConfigApp().getNIDReaderFolder() + "/read.cnt"));
	}

	/**
	 * A card read by the USB reader thread, begun behind the licence gate: the thread's engine is
	 * handed an attached reader and the card connected, as the thread's poll does after a bind,
	 * then the thread's own read task runs. Returns when the read counter has moved on.
	 */
	public static void readThroughUsbThread(MainActivity main, ThaiIdCard card) {
		usbReader(card);
		android.hardware.usb.UsbManager manager = (android.hardware.usb.UsbManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.USB_SERVICE);
		ralviNo.usb_RDJavaCard reader = new ralviNo.usb_RDJavaCard();
		reader.AttachDevice(manager, manager.getDeviceList().values().iterator().next());
		handReader(AutoReadNIDUSB.class, reader);
		int before = readCount();
		if (engine(AutoReadNIDUSB.class).ConnectCardNID() != 0)
			throw new IllegalStateException("card did not connect");
		MainActivity.mAutoReadNID_usb.new performBackgroundTask().execute();
		if (!idleUntil(() -> readCount() == before + 1, 20000))
			throw new IllegalStateException("the read did not finish");
	}

	/**
	 * A card read by the Bluetooth reader thread, begun behind the licence gate: once the thread
	 * has attached the bonded reader, its engine is handed that reader and the reader reports
	 * card changes to the thread's handler, as the thread does after a bind. The card goes in.
	 */
	public static void readThroughBluetoothThread(BluetoothCardReader standIn, ThaiIdCard card) {
		final ralviNo.bt_RDJavaCard reader = (ralviNo.bt_RDJavaCard) staticField(AutoReadNIDBT.class, "mCard_BT");
		if (!idleUntil(() -> reader.GetAttachDevice() != null && MainActivity.mAutoReadNID.bUsb != -100, 10000))
			throw new IllegalStateException("the Bluetooth thread did not attach the reader");
		handReader(AutoReadNIDBT.class, reader);
		try {
			reader.registerCardStatusMonitoring((android.os.Handler) field(MainActivity.mAutoReadNID, "mHandler"));
		} catch (ralviNo.FtBlueReadException e) {
			throw new IllegalStateException(e);
		}
		int before = readCount();
		standIn.insert(card);
		if (!idleUntil(() -> readCount() == before + 1, 20000))
			throw new IllegalStateException("the read did not finish");
	}

	/** Runs what should end the process; returns the exit status it asked for, or null. */
	public static Integer exitStatus(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new ExitCalled(status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			action.run();
			return null;
		} catch (RuntimeException e) {
			for (Throwable t = e; t != null; t = t.getCause())
				if (t instanceof ExitCalled)
					return ((ExitCalled) t).status;
			throw e;
		} finally {
			System.setSecurityManager(previous);
		}
	}

	static class ExitCalled extends SecurityException {
		final int status;

		ExitCalled(int status) {
			this.status = status;
		}
	}

	/** The launcher starts ReaderDiscovery; the user allows location when it asks. */
	public static ReaderDiscovery launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), ReaderDiscovery.class.getName());
		ReaderDiscovery discovery = Robolectric.buildActivity(ReaderDiscovery.class, launcher).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(discovery).getLastRequestedPermission();
		if (asked != null) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			discovery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[] { PackageManager.PERMISSION_GRANTED });
		}
		idle();
		return discovery;
	}

	/** The activity that from started next, created and resumed as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			return null;
		try {
			String name = next.getComponent() != null ? next.getComponent().getClassName()
					: from.getPackageManager().resolveActivity(next, 0).activityInfo.name;
			Class<T> cls = (Class<T>) Class.forName(name);
			T activity = Robolectric.buildActivity(cls, next).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands an activity's result back to the one that started it for a result. */
	public static void returnResult(Activity finished, Activity caller, Intent request) {
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done says yes, or about timeoutMs have passed. */
	public static boolean idleUntil(java.util.function.BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			idle();
			if (done.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/** Every text the view tree shows, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** The view drawn into a PNG file (needs native graphics). */
	public static void screenshot(View view, File png) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
