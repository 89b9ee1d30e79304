package cyraren;

/**
 * ISO 7816-3 answer-to-reset parsing into an atr, and the values Card takes from it.
 */
public class Catr {

	/**
	 * Parses TS, T0, the interface byte groups (TAi TBi TCi TDi), the historical bytes and TCK.
	 * Returns 0, or -1 when the bytes end before T0 says they should.
	 */
	static int analysis_atr(byte[] atrBytes, int len, atr out) {
		out.atr = new byte[len];
		System.arraycopy(atrBytes, 0, out.atr, 0, len);
		out.length = len;
		out.proto = 0;
		out.pn = 0;
		out.hbn = 0;
		out.TCK = new byte[0];
		if (len < 2)
			return -1;
		out.TS = atrBytes[0];
		out.T0 = atrBytes[1];
		int y = (out.T0 >> 4) & 0x0F;
		int pos = 2;
		boolean tckPresent = false;
		boolean protocolSeen = false;
		for (int i = 0; i < out.ib.length; i++) {
			out.pn = i + 1;
			for (int j = 0; j < 4; j++) {
				if ((y & (1 << j)) == 0)
					continue;
				if (pos >= len)
					return -1;
				out.ib[i][j].present = true;
				out.ib[i][j].value = atrBytes[pos++];
			}
			if (!out.ib[i][3].present)
				break;
			int td = out.ib[i][3].value & 0xFF;
			if (!protocolSeen) {
				out.proto = td & 0x0F;
				protocolSeen = true;
			}
			if ((td & 0x0F) != 0)
				tckPresent = true;
			y = (td >> 4) & 0x0F;
		}
		out.hbn = Math.min(out.T0 & 0x0F, out.hb.length);
		if (pos + out.hbn > len)
			return -1;
		System.arraycopy(atrBytes, pos, out.hb, 0, out.hbn);
		pos += out.hbn;
		if (tckPresent && pos < len)
			out.TCK = new byte[] { atrBytes[pos] };
		out.ifsc = 32;
		// The first TA after a TD that names T=1 is the card's IFSC.
		for (int i = 1; i < out.pn; i++) {
			if ((out.ib[i - 1][3].value & 0x0F) == 1 && out.ib[i][0].present) {
				out.ifsc = out.ib[i][0].value & 0xFF;
				break;
			}
		}
		return 0;
	}

	/** The first protocol the card offers: 0 (T=0) when it names none. */
	static int getProtocol(atr a) {
		return a.proto;
	}

	static byte[] getAtr(atr a) {
		return a.atr.clone();
	}

	static byte[] getHistory(atr a) {
		byte[] history = new byte[a.hbn];
		System.arraycopy(a.hb, 0, history, 0, a.hbn);
		return history;
	}

	static byte[] getXrc(atr a) {
		return a.TCK.clone();
	}

	static int getIfsc(atr a) {
		return a.ifsc;
	}

	/**
	 * The CCID T=0 protocol data for SetParameters: bmFindexDindex (TA1), bmTCCKST0 (inverse
	 * convention bit), bGuardTimeT0 (TC1), bWaitingIntegerT0 (TC2) and bClockStop.
	 */
	static byte[] getPpsParam(atr a) {
		return new byte[] {
				a.ib[0][0].present ? a.ib[0][0].value : 0x11,
				(byte) (a.TS == 0x3F ? 0x02 : 0x00),
				a.ib[0][2].present ? a.ib[0][2].value : 0x00,
				a.ib[1][2].present ? a.ib[1][2].value : 0x0A,
				0x00 };
	}
}
