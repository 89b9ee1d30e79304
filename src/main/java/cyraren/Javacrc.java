package cyraren;

/** The T=1 longitudinal redundancy check. */
public class Javacrc {

	/** XORs in[0..len-1], stores the result at out[outOffset] and returns it. */
	public static int csum_lrc_compute(byte[] in, int len, byte[] out, int outOffset) {
		byte lrc = 0;
		for (int i = 0; i < len; i++)
			lrc ^= in[i];
		out[outOffset] = lrc;
		return lrc & 0xFF;
	}
}
