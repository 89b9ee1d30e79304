/*
 * Packs and unpacks 32-bit ints lowest byte first: i2dw(0x0102, buf, 1) writes 02 01 00 00 into
 * buf[1..4].
 */
package cyraren;

/** 32-bit little-endian values in CCID headers. */
public class Tool {

	public static void i2dw(int value, byte[] buf, int offset) {
		for (int i = 0; i < 4; i++)
			buf[offset + i] = (byte) (value >> (8 * i));
	}

	public static int dw2i(byte[] buf, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++)
			value |= (buf[offset + i] & 0xFF) << (8 * i);
		return value;
	}
}
