package cyraren;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * CCID messages to a Bluetooth reader: builds one PC_to_RDR message, sends it down the link and
 * takes the reader's next RDR_to_PC answer from the queue the link's receiver fills.
 * Returns 0 on success; 612 when nothing usable arrives, 61441 when the reader reports a failed
 * command (its bError stays in byte 8 of the answer).
 */
public class CardCmd_BT {
	static final int TIMEOUT_MS = 5000;

	private final OutputStream mOut;
	private final BlockingQueue<byte[]> mReplies;
	private byte[] mCmd = new byte[10];
	private int bSeq = 0;

	public CardCmd_BT(OutputStream out, BlockingQueue<byte[]> replies) {
		mOut = out;
		mReplies = replies;
	}

	/** A message of type bMessageType for slot 0 with len bytes of data (data may be null). */
	public int BuildCmd(int bMessageType, byte[] data, int len) {
		mCmd = new byte[10 + len];
		mCmd[0] = (byte) bMessageType;
		Tool.i2dw(len, mCmd, 1);
		mCmd[6] = (byte) bSeq;
		bSeq = (bSeq + 1) & 0xFF;
		if (len > 0)
			System.arraycopy(data, 0, mCmd, 10, len);
		return 0;
	}

	/** PC_to_RDR_XfrBlock: bBWI x in byte 7, the level (chaining) parameter in bytes 8-9. */
	public int BuildApdu(byte[] data, int len, int wLevelParameter, int x) {
		BuildCmd(0x6F, data, len);
		mCmd[7] = (byte) x;
		mCmd[8] = (byte) wLevelParameter;
		mCmd[9] = (byte) (wLevelParameter >> 8);
		return 0;
	}

	public int CmdSend() {
		try {
			mOut.write(mCmd);
			mOut.flush();
			return 0;
		} catch (IOException e) {
			return 612;
		}
	}

	/** One answer into buf; len[0] is its length with the 10-byte header. */
	public int CmdRecv(byte[] buf, int[] len) {
		byte[] answer;
		try {
			answer = mReplies.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return 612;
		}
		if (answer == null || answer.length < 10)
			return 612;
		if (answer.length > buf.length)
			return 61441;
		Arrays.fill(buf, (byte) 0);
		System.arraycopy(answer, 0, buf, 0, answer.length);
		len[0] = answer.length;
		if ((buf[7] & 0x40) != 0)
			return 61441;
		return 0;
	}
}
