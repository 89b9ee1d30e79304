package ralviNo;

/**
 * A short command APDU: CLA INS P1 P2, then Lc and data, or Le. Each header value keeps only its
 * low 8 bits, so sign-extended bytes pass as they are.
 */
public class CommandAPDU {

	private final byte[] apdu;

	/** Case 3: data, no Le. */
	public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
		apdu = new byte[5 + data.length];
		header(cla, ins, p1, p2);
		apdu[4] = (byte) data.length;
		System.arraycopy(data, 0, apdu, 5, data.length);
	}

	/** Case 2: no data, Le = ne (256 is written as 00). */
	public CommandAPDU(int cla, int ins, int p1, int p2, int ne) {
		apdu = new byte[5];
		header(cla, ins, p1, p2);
		apdu[4] = (byte) ne;
	}

	private void header(int cla, int ins, int p1, int p2) {
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
	}

	public byte[] toBytes() {
		return apdu.clone();
	}
}
