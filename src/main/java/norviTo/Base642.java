package norviTo;

import android.util.Base64;

/** Base64 for SSO's AES routines, handed on to Android's codec. */
public class Base642 {

	/** Encodes data, split into 76-character lines when lineSep is true. */
	public static String encodeToString(byte[] data, boolean lineSep) {
		return Base64.encodeToString(data, lineSep ? Base64.DEFAULT : Base64.NO_WRAP);
	}

	/** Decodes Base64 text, with or without line separators. */
	public static byte[] decodeFast(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
