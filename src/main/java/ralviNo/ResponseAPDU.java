package ralviNo;

/**
 * A response APDU: data, then SW1 SW2. A reply shorter than the two status bytes has status
 * 0xFFFF, which is neither 90xx nor 61xx, and no data.
 */
public class ResponseAPDU {

	private final byte[] apdu;

	public ResponseAPDU(byte[] buf, int len) {
		apdu = new byte[Math.max(0, Math.min(len, buf.length))];
		System.arraycopy(buf, 0, apdu, 0, apdu.length);
	}

	public int getSW() {
		if (apdu.length < 2)
			return 0xFFFF;
		return ((apdu[apdu.length - 2] & 0xFF) << 8) | (apdu[apdu.length - 1] & 0xFF);
	}

	public byte[] getData() {
		byte[] data = new byte[Math.max(0, apdu.length - 2)];
		System.arraycopy(apdu, 0, data, 0, data.length);
		return data;
	}
}
