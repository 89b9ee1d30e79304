package obroDex;

import android.os.Environment;

import org.robolectric.shadows.ShadowStatFs;

/** Test helper: a fresh external storage with free space, and ConfigApp built anew on it. */
public class AppFiles {
	public static ConfigApp freshConfig() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		ConfigApp._this = null;
		return ConfigApp.getConfigApp();
	}
}
