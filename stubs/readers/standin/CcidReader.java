/*
 * Stand-in (test and start only, never part of the app): a CCID smart-card reader with one slot.
 * It takes the CCID bulk-OUT messages the app sends (GetSlotStatus, Abort, IccPowerOn,
 * IccPowerOff, SetParameters, XfrBlock, and the vendor Escape that asks for the reader's serial)
 * and queues the bulk-IN answer to each, from the card in its slot.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

public class CcidReader {
	private static final int NOT_SUPPORTED = 0x00, ICC_MUTE = 0xFE;

	public final String serial;
	private ThaiIdCard card;
	private boolean powered;
	private final ArrayDeque<byte[]> answers = new ArrayDeque<>();

	public CcidReader(String serial, ThaiIdCard card) {
		this.serial = serial;
		this.card = card;
	}

	/** Puts a card in the slot, or takes it out with null. */
	public synchronized void insert(ThaiIdCard card) {
		this.card = card;
		powered = false;
	}

	public synchronized boolean hasCard() {
		return card != null;
	}

	/** A message from the host. */
	public synchronized void fromHost(byte[] msg, int len) {
		if (len >= 10)
			answers.add(answer(Arrays.copyOf(msg, len)));
	}

	/** The next answer for the host, or null when none is waiting. */
	public synchronized byte[] toHost() {
		return answers.poll();
	}

	private byte[] answer(byte[] m) {
		byte seq = m[6];
		byte[] data = Arrays.copyOfRange(m, 10, m.length);
		switch (m[0]) {
		case 0x65: // GetSlotStatus
		case 0x72: // Abort
			return message(0x81, seq, 0, 0, new byte[0]);
		case 0x63: // IccPowerOff
			powered = false;
			return message(0x81, seq, 0, 0, new byte[0]);
		case 0x62: // IccPowerOn
			if (card == null)
				return message(0x80, seq, 0x40, ICC_MUTE, new byte[0]);
			powered = true;
			return message(0x80, seq, 0, 0, card.reset());
		case 0x61: // SetParameters
			return message(0x82, seq, 0, 0, data);
		case 0x6F: // XfrBlock
			if (card == null || !powered)
				return message(0x80, seq, 0x40, ICC_MUTE, new byte[0]);
			return message(0x80, seq, 0, 0, card.t1 ? card.transmitT1(data) : card.transmit(data));
		case 0x6B: // Escape: 5A A5 31 31 asks for the serial
			if (data.length == 4 && (data[0] & 0xFF) == 0x5A && (data[1] & 0xFF) == 0xA5)
				return message(0x83, seq, 0, 0, serial.getBytes(StandardCharsets.US_ASCII));
			return message(0x83, seq, 0x40, NOT_SUPPORTED, new byte[0]);
		default:
			return message(0x81, seq, 0x40, NOT_SUPPORTED, new byte[0]);
		}
	}

	/** An RDR_to_PC message; bStatus carries the slot state in its low bits. */
	private byte[] message(int type, byte seq, int commandStatus, int error, byte[] data) {
		int slot = card == null ? 2 : powered ? 0 : 1;
		byte[] out = new byte[10 + data.length];
		out[0] = (byte) type;
		for (int i = 0; i < 4; i++)
			out[1 + i] = (byte) (data.length >> (8 * i));
		out[6] = seq;
		out[7] = (byte) (commandStatus | slot);
		out[8] = (byte) error;
		System.arraycopy(data, 0, out, 10, data.length);
		return out;
	}
}
