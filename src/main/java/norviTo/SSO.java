/*
 * Provides MD5 hex digests, AES encryption keyed by such a digest, and time-stamped tokens checked
 * with CRC32. endCrptMD5 both derives the AES key for encryptAES and decryptAES and hashes the
 * card keys DLX matches. Tokens have the form crcHex-timeHex-uuid; getToken stores the latest one
 * in mTokenCrc, which getTokenEnCrypKey reads, and ValidToken checks a token's CRC and its age
 * against LimitTime hours.
 */
package norviTo;

import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

public class SSO {
	String mTokenCrc = UUID.randomUUID().toString();
	/**
	 * Token lifetime in hours used by ValidToken.
	 */
	int LimitTime = 24;
	private static Key generateKey(String key) throws Exception {
		// The 32-character hex digest gives 32 key bytes, an AES-256 key.
		return new SecretKeySpec(key.getBytes(), "AES");
	}

	public static String encryptAES(String stringData, String endCrypKey) throws Exception {
		String key = endCrptMD5(endCrypKey);
		// Error strings contain 'r', which is not a hex digit, so a real digest never matches.
		if (key.contains("error"))
			return key;
		Key aesKey;
		Cipher cipher;
		try {
			aesKey = generateKey(key);
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
		} catch (Exception e1) {
			return "error:initAES";			
		}
		byte[] encrypted;
		try {
			encrypted = cipher.doFinal(stringData.getBytes());
		} catch (Exception e1) {
			return "error:encryptAES";
		}
		String encryptedString;
		try {
			encryptedString = Base64.encodeToString(encrypted, Base64.DEFAULT);
		} catch (Exception e) {
			return "error:encryptAESbase64";
		}
		return encryptedString;
	}

	/**
	 * Uses the same key derivation as encryptAES, but any failure is thrown instead of returned as
	 * an error string.
	 */
	public static String decryptAES(String secure, String endCrypKey) throws Exception {
		String key = endCrptMD5(endCrypKey);
		Key aesKey = generateKey(key);
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, aesKey);
		byte[] decrypted = cipher.doFinal(Base64.decode(secure, Base64.DEFAULT));
		return new String(decrypted);
	}

	public static String endCrptMD5(String sourceStr) {
		MessageDigest md;
		String endCryp = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch ( Exception e) {
			return "errorMD5:1";
		}
		byte[] bs;
		try {
			bs = md.digest(sourceStr.getBytes());
			BigInteger bi = new BigInteger(1, bs);
			endCryp = bi.toString(16);
			// BigInteger drops leading zero digits, so a digest starting with byte 0x0a prints as
			// "a…" and needs a "0" in front to keep 32 characters.
			while(endCryp.length() < 32) {
				endCryp = "0" + endCryp;
			}
		} catch (Exception e) {
			return "errorMD5:2";
		}
		return endCryp;
	}

	public static byte[] hexStringToByteArray(String s) {
		// "0aff" gives {10, -1}; an odd last character is ignored.
		int len = s.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			data[i] = (byte) Integer.parseInt(s.substring(pos, pos + 2), 16);
		}
		return data;
	}

	public String getTokenEnCrypKey() {
		// Before getToken, mTokenCrc is a bare UUID and this returns its second group; afterwards
		// it returns the time field of the stored token.
		String[] splits = mTokenCrc.split("-");
		return splits[1];
	}

	public String genInvalidToken() {
		String t1 = UUID.randomUUID().toString();
		Date dateCurrent = new Date();
		long d1 = dateCurrent.getTime();
		String date1 = Long.toHexString(d1);
		String t2 = date1 + "-" + t1;
		byte bytes[] = t2.getBytes();
		Checksum checksum = new CRC32();
		checksum.update(bytes,0,bytes.length);
		Long crc32 = checksum.getValue();
		// x * x equals x only for 0 and 1, so for any other CRC this field differs from what
		// ValidToken recomputes and the token is rejected.
		crc32 = crc32 * crc32;
		String crcStr = Long.toHexString(crc32);
		t2 = crcStr + "-" + t2;
		return t2;
	}

	public String getToken() {
		String t1 = UUID.randomUUID().toString();
		Date dateCurrent = new Date();
		long d1 = dateCurrent.getTime();
		String date1 = Long.toHexString(d1);
		String t2 = date1 + "-" + t1;

		byte bytes[] = t2.getBytes();
		Checksum checksum = new CRC32();
		checksum.update(bytes,0,bytes.length);
		Long crc32 = checksum.getValue();
		String crcStr = Long.toHexString(crc32);
		t2 = crcStr + "-" + t2;
		mTokenCrc = t2;
		return mTokenCrc;
	}

	public String ValidToken(String strToken) {
		String t2 = strToken;
		String[] splits = t2.split("-");
		String ccrc = splits[0];
		String crc2 = "";
		// Rejoins everything after the first field with "-", rebuilding the timeHex-uuid text the
		// CRC was taken over.
		for(int i = 1; i < splits.length; i++) {
			if (i > 1) {
				crc2 += "-";
			}
			crc2 += splits[i];
		}
		byte bytes[] = crc2.getBytes();
		Checksum checksum = new CRC32();
		checksum.update(bytes,0,bytes.length);
		String crcStr = Long.toHexString(checksum.getValue());
		if (!crcStr.equals(ccrc))
			return "false";

		String date2 = splits[1];
		long d1 = Long.parseLong(date2, 16);

		Date dateCurrent = new Date();
		long d2 = dateCurrent.getTime(); 
		// Integer division truncates, so 23 h 59 min counts as 23 and passes, while 25 hours or a
		// time in the future fails.
		long hours = (d2-d1)/(1000*60*60);
		if (hours >= 0 && hours < LimitTime) 
			return splits[1];
		return "false";
	}
}
