package ralviNo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import cyraren.CardCmd_BT;
import cyraren.ProtocolExtended_BT;
import cyraren.Tool;

/**
 * The Bluetooth reader: CCID messages over an RFCOMM (serial port profile) link to the bonded
 * reader. APDUs go through ProtocolExtended_BT; SELECT, READ and GET RESPONSE (61xx) are handled
 * as usb_RDJavaCard handles them. The reader's slot-change notices (0x50) reach the Handler given
 * to registerCardStatusMonitoring as what=57345, arg1=1 (card in) or 3 (card out).
 */
public class bt_RDJavaCard implements RDJavaCard {
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int CARD_STATUS = 57345, CARD_IN = 1, CARD_OUT = 3;

	private BluetoothDevice mDevice = null;
	private BluetoothSocket mSocket = null;
	private CardCmd_BT mCmd = null;
	private ProtocolExtended_BT mProto = null;
	private final LinkedBlockingQueue<byte[]> mReplies = new LinkedBlockingQueue<byte[]>();
	private volatile Handler mStatusHandler = null;

	/** usb_RDJavaCard's APDU logic with this link as its transport. */
	private final usb_RDJavaCard mApdu = new usb_RDJavaCard() {
		@Override
		protected ResponseAPDU exchangeAPDU(CommandAPDU capdu) {
			return transmit(capdu);
		}
	};

	public bt_RDJavaCard() {
	}

	public BluetoothDevice GetAttachDevice() {
		return mDevice;
	}

	public boolean AttachDevice(BluetoothDevice device) {
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			mReplies.clear();
			mCmd = new CardCmd_BT(socket.getOutputStream(), mReplies);
			mProto = new ProtocolExtended_BT(mCmd);
			mSocket = socket;
			mDevice = device;
			startReceiver(socket.getInputStream());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			DeattachDevice();
			return false;
		}
	}

	public void DeattachDevice() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mSocket = null;
		mDevice = null;
		mCmd = null;
		mProto = null;
	}

	public void registerCardStatusMonitoring(Handler handler) throws FtBlueReadException {
		if (mDevice == null)
			throw new FtBlueReadException("open device error");
		mStatusHandler = handler;
	}

	/** Sorts what the reader sends: slot-change notices to the Handler, answers to the queue. */
	private void startReceiver(final InputStream in) {
		Thread receiver = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					int type;
					while ((type = in.read()) >= 0) {
						if (type == 0x50) {
							int state = in.read();
							Handler handler = mStatusHandler;
							if (handler != null)
								handler.obtainMessage(CARD_STATUS, (state & 1) != 0 ? CARD_IN : CARD_OUT, 0).sendToTarget();
							continue;
						}
						byte[] header = new byte[10];
						header[0] = (byte) type;
						readFully(in, header, 1, 9);
						byte[] answer = Arrays.copyOf(header, 10 + Tool.dw2i(header, 1));
						readFully(in, answer, 10, answer.length - 10);
						mReplies.add(answer);
					}
				} catch (IOException e) {
					// the link is closed
				}
			}
		}, "bt_RDJavaCard receiver");
		receiver.setDaemon(true);
		receiver.start();
	}

	private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(buf, off, len);
			if (n < 0)
				throw new IOException("link closed");
			off += n;
			len -= n;
		}
	}

	/** One CCID command and its answer, or null. */
	private synchronized byte[] command(int type, byte[] data) {
		if (mCmd == null)
			return null;
		mCmd.BuildCmd(type, data, data.length);
		byte[] buf = new byte[4096];
		int[] len = new int[1];
		if (mCmd.CmdSend() != 0 || mCmd.CmdRecv(buf, len) != 0)
			return null;
		return Arrays.copyOf(buf, len[0]);
	}

	private synchronized ResponseAPDU transmit(CommandAPDU capdu) {
		if (mProto == null)
			return null;
		byte[] in = capdu.toBytes();
		byte[] out = new byte[1024];
		int[] outLen = new int[1];
		if (mProto.protoTransmit(in, in.length, out, outLen) != 0)
			return null;
		return new ResponseAPDU(out, outLen[0]);
	}

	@Override
	public DEVICE getDeviceID() {
		return DEVICE.BT_DEVICE;
	}

	@Override
	public String getManufacturerName() {
		return getReaderName();
	}

	@Override
	public String getReaderName() {
		if (mDevice == null || mDevice.getName() == null)
			return "ไม่พบข้อมูล";
		return mDevice.getName();
	}

	/** The serial the reader gives for the escape command 5A A5 31 31, cut to 16 characters. */
	@Override
	public String getSerialNum() {
		byte[] answer = command(0x6B, new byte[] { 0x5A, (byte) 0xA5, 0x31, 0x31 });
		if (answer == null || answer.length < 20 || (answer[7] & 0x80) != 0)
			return "ไม่พบข้อมูล";
		String serial = "";
		for (int i = 10; i < answer.length && serial.length() < 16; i++)
			serial += (char) answer[i];
		return serial;
	}

	/** The slot state: 0 card powered, 1 card present, 2 no card; 612 when the reader fails. */
	@Override
	public int getLastStatus() {
		byte[] answer = command(0x65, new byte[0]);
		if (answer == null)
			return 612;
		return answer[7] & 0x07;
	}

	@Override
	public int selectFM(String aidHex) {
		return mApdu.selectFM(aidHex);
	}

	@Override
	public byte[] read(int sfi, int offset, int length) {
		return mApdu.read(sfi, offset, length);
	}

	@Override
	public boolean cardConnect() {
		if (getLastStatus() == 2)
			return false;
		byte[] answer = command(0x62, new byte[0]);
		return answer != null && answer.length > 10;
	}

	@Override
	public void cardDisconnect() {
		command(0x63, new byte[0]);
	}
}
