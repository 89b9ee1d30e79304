/*
 * Drives a USB smart-card reader through the Android USB host API using CCID-style bulk messages.
 * Each request is a 10-byte header (message type, length, slot, sequence byte at index 6,
 * parameters) plus a payload, and each reply carries its status in byte 7. open must run first to
 * find the endpoints and claim interface 0. PowerOn then resets the card, parses its ATR and sends
 * parameters, after which transApdu sends APDUs directly for T=0 or through the T=1 layer. Every
 * command goes through _trans, _Write and _Read and takes its sequence number from the shared
 * counter in getAndIncSeq; 0x6B escape messages read the serial, keys and encryption setting,
 * while getUsbDevices and getUsbInfoViaShell list USB devices from sysfs or a shell loop.
 */
package cyraren;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class Card {

	/**
	 * Endpoint type and direction codes compared with UsbEndpoint.getType and getDirection in
	 * open; 128 is 0x80, the USB IN direction bit.
	 */
	public static final int USB_ENDPOINT_XFER_INT = 3;
	private static final int USB_ENDPOINT_XFER_BULK = 2;
	private static final int USB_DIR_OUT = 0;
	private static final int USB_DIR_IN = 128;
	/**
	 * 65546; Apdu_Transmit returns 614 when the payload length exceeds this.
	 */
	static final int CMD_BUF_SIZE = 0x10000 + 10;
	/**
	 * Selects the path in _trans: TRANSAPDU wraps the bytes in a 0x6F message and unwraps the
	 * reply, while TRANSOTHER sends a caller-built message as it is and returns the raw reply.
	 */
	public static final int TRANSAPDU = 1;
	public static final int TRANSOTHER = 2;
	/**
	 * Source of byte 6 in every outgoing message, changed only by getAndIncSeq; _trans compares it
	 * with byte 6 of replies.
	 */
	private int bSeq = 0;
	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice = null;
	public UsbDeviceConnection mConnection = null;
	public UsbEndpoint mIntPointIn;
	private UsbEndpoint mPointIn;
	private UsbEndpoint mPointOut;
	private UsbInterface mIntf;
	/**
	 * Replaced on each successful PowerOn; the ATR getters hand it to Catr as it is, so before the
	 * first PowerOn they pass null.
	 */
	private atr _atr;

	private String mReaderName = "";
	private String mManufacturerName = "";

	/**
	 * Set by PowerOn and cleared by the first T=1 transApdu after it, so only that exchange is
	 * flagged to initialise.
	 */
	private boolean T1cardshouldInit = false;
	private int cardstate = 1;

	public Card(UsbManager mUsbManager, UsbDevice mUsbDevice) {
		this.mUsbManager = mUsbManager;
		this.mUsbDevice = mUsbDevice;
		myUsbDevices = new HashMap<String, SysBusUsbDevice>();
	}

	/**
	 * Returns the current value, then advances it, wrapping 256 back to 0, so callers' byte casts
	 * stay within 0..255; synchronized so concurrent callers get consecutive distinct values.
	 */
	public synchronized int getAndIncSeq() {
		int seq = bSeq;
		bSeq++;
		if (bSeq >= 256) {
			bSeq = 0;
		}
		return seq;
	}

	/**
	 * Sends a 14-byte 0x6B message whose byte 1 (4) counts the payload 5A A5 31 31 after the
	 * header. Returns an empty string on a transport error, on a reply under 20 bytes or when bit
	 * 0x80 of status byte 7 is set; otherwise each payload byte becomes one char, so a 26-byte
	 * reply yields 16 chars.
	 */
	public String getSerialNoFT()
	{
		String sSnbuffer  = "";

		byte[] pbRcvBuf     = new byte[1024];
		byte[] pbSndBuf     = new byte[4 + 10];
		byte[] pbRcvBufTemp = new byte[64 + 10];

		int[] iRcvdlen = new int[2];  /*  iRcvdlen[1] not used  */
		int  iReturn;

		pbSndBuf[0] = 0x6B;
		pbSndBuf[1] = 0x04;

		pbSndBuf[2] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[4] = 0x00;
		pbSndBuf[5] = 0x00;

		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[7] = 0x00;
		pbSndBuf[8] = 0x00;
		pbSndBuf[9] = 0x00;

		pbSndBuf[10] = 0x5A;

		pbSndBuf[11] = (byte) 0xA5;

		pbSndBuf[12] = 0x31;

		pbSndBuf[13] = 0x31;

		iReturn = _trans(pbSndBuf, 14, pbRcvBufTemp, iRcvdlen, TRANSOTHER);
		if (iReturn != 0) {
			return sSnbuffer ;
		}

		if (iRcvdlen[0] < 10 - 2) {
			return sSnbuffer ;
		}

		if ((pbRcvBufTemp[7] & 0x80) != 0) {
			return sSnbuffer ;
		}

		if (iRcvdlen[0] < 20) { /*  length command error  */
			return sSnbuffer ;
		}
		// Payload length is the received count minus the 10 header bytes.
		iRcvdlen[0] = iRcvdlen[0] - 10;

		System.arraycopy(pbRcvBufTemp, 10, pbRcvBuf, 0, iRcvdlen[0]);

		int imalen = iRcvdlen[0];

		for (int i = 0;i < imalen ;i++) {
			sSnbuffer = sSnbuffer + (char)pbRcvBuf[i];
		}
		return sSnbuffer;
	}

	/**
	 * Issues a standard GET_DESCRIPTOR request (6) for a string descriptor (type 3) whose index is
	 * byte 16 of the raw descriptors, the serial-number index in a device descriptor; wIndex is
	 * built from raw bytes 27 and 28. The fixed fallback text is returned for null descriptors, a
	 * reply under 2 bytes, or a reply whose type byte is not 3.
	 */
	public String getSerialNo()
	{
		byte[] buffer = new byte[256];
		String sSerial = "ไม่พบข้อมูล";

		byte[] a = mConnection.getRawDescriptors();
		if (a == null) {
			return sSerial;
		}

		int iswvalue = a[27] + (a[28] << 8);

		/* get serial number string */
		int ret = mConnection.controlTransfer(USB_DIR_IN, 6, 0x0300 | a[16], iswvalue, buffer, 256, 2000);

		if (ret < 2)
		{
			sSerial = "ไม่พบข้อมูล";
		}
		else
		{
			if ((buffer[1]&0xFF) == 0x03)
			{
				sSerial = "";
				// String descriptors hold UTF-16LE text, so stepping by 2 from index 2 up to
				// bLength keeps the low byte of each character; for example bLength 10 reads bytes
				// 2, 4, 6 and 8, giving four chars.
				for (int i = 2;i < (buffer[0]&0xFF);i += 2)
					sSerial = sSerial + (char)buffer[i];
			}
		}
		return sSerial;

	}

	/**
	 * Same string-descriptor read as getSerialNo but with fixed index 2; it rebuilds mReaderName,
	 * which open also fills.
	 */
	public String getReaderName() {
		byte[] buffer = new byte[256];
		mReaderName = "";
		byte[] b = mConnection.getRawDescriptors();
		if (b == null) {
			mReaderName = mReaderName + "ไม่พบข้อมูล";
			return mReaderName;
		}

		int iswvalue = b[27] + (b[28] << 8);
		int ret = mConnection.controlTransfer(USB_DIR_IN, 6,
								0x0302, iswvalue, buffer, 256, 2000);

		if (ret < 2)
		{
			mReaderName = mReaderName + "ไม่พบข้อมูล";
		}
		else
		{
			if ((buffer[1]&0xFF) == 0x03)
			{
				for (int i = 2; i < (buffer[0]&0xFF);i += 2)
					mReaderName = mReaderName + (char)buffer[i];
			}
			else
				mReaderName = "ไม่พบข้อมูล";
		}
		return mReaderName;
	}

	public String getObj() {
		return mUsbDevice.getDeviceName();
	}

	/**
	 * Reads one message from the interrupt IN endpoint, so it depends on open having found one.
	 * Only a 2-byte message counts: second byte 0x03 gives 0 and 0x02 gives 2, while a timeout, an
	 * exception, another length or another value gives -1. In a CCID slot-change notice, bit 0 of
	 * that byte means a card is present and bit 1 means the state changed, so 0 marks an insertion
	 * and 2 a removal.
	 */
	public int checkCardStatus(int timeout) {

		int len = 16;
		byte[] StvMsg = new byte[len];
		try {
			len = mConnection.bulkTransfer(mIntPointIn, StvMsg, StvMsg.length, timeout);
		} catch (Exception e) {
			return -1;
		}

		if (len == 2) {

			if ((StvMsg[1] & 0xFF) == 0x02) {
				return 2;
			} else if ((StvMsg[1] & 0xFF) == 0x03) {
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Releases the interface before closing and nulls the connection, so a second close returns -1
	 * and transfers need a new open.
	 */
	public int close() {
		int iRet = -1;
		if (mConnection != null) {
			mConnection.releaseInterface(mIntf);
			mConnection.close();
			mConnection = null;
			iRet = 0;
		}
		return iRet;
	}

	/**
	 * Closes any earlier connection, then scans interface 0 for a bulk OUT, a bulk IN and an
	 * interrupt IN endpoint, keeping the last of each kind; only the two bulk endpoints are
	 * required. After opening and claiming, it reads string indexes 2 and 1 into mReaderName and
	 * mManufacturerName in the same way getReaderName and getManufacturerName do. Returns 0, or -1
	 * if a bulk endpoint, the connection or the raw descriptors are missing.
	 */
	public int open() {
		close();
		this.mIntf = this.mUsbDevice.getInterface(0);
		int count = this.mIntf.getEndpointCount();
		for (int j = 0; j < count; j++) {
			UsbEndpoint ep = this.mIntf.getEndpoint(j);
			int epDirection = ep.getDirection();
			int epType = ep.getType();

			if (epType == USB_ENDPOINT_XFER_BULK) {
				if (epDirection == USB_DIR_OUT) {
					this.mPointOut = ep;
				} else if (epDirection == USB_DIR_IN) {
					this.mPointIn = ep;
				}
			} else if (epType == USB_ENDPOINT_XFER_INT
					&& epDirection == USB_DIR_IN) {
				mIntPointIn = ep;
			}
		}

		if ((this.mPointIn == null) || (this.mPointOut == null)) {
			return -1;
		}

		mConnection = mUsbManager.openDevice(this.mUsbDevice);
		if (mConnection == null) {
			return -1;
		}

		boolean forceClaim = true;
		// With force set to true, Android detaches a kernel driver holding the interface so the
		// bulk transfers can use it.
		mConnection.claimInterface(this.mIntf, forceClaim);

		byte[] buffer = new byte[256];
		int len = 0;
		byte[] b = mConnection.getRawDescriptors();
		if (b == null) {
			return -1;
		}

		int iswvalue = b[27] + (b[28] << 8);
		len = mConnection
				.controlTransfer(USB_DIR_IN, 6, 0x0302, iswvalue, buffer, 256, 2000);

		mReaderName = "";
		if (len < 2) {
			mReaderName = mReaderName + "ไม่พบข้อมูล";
		} else {
			if ((buffer[1] & 0xFF) == 0x03) {
				for (int i = 2; i < (buffer[0] & 0xFF); i += 2)
					mReaderName = mReaderName + (char) buffer[i];
			} else {
				mReaderName = "ไม่พบข้อมูล";
			}
		}

		len = mConnection
				.controlTransfer(USB_DIR_IN, 6, 0x0301, iswvalue, buffer, 256, 2000);
		if (len < 2) {
			mManufacturerName = mManufacturerName + "ไม่พบข้อมูล";
		}
		else {
			if ((buffer[1] & 0xFF) == 0x03) {
				for (int i = 2; i < (buffer[0] & 0xFF); i += 2)
					mManufacturerName = mManufacturerName + (char) buffer[i];
			} else {
				mManufacturerName = "ไม่พบข้อมูล";
			}
		}

		return 0;
	}

	/**
	 * String index 1 version of getReaderName; resets and rebuilds mManufacturerName.
	 */
	public String getManufacturerName() {
		byte[] buffer = new byte[256];
		mManufacturerName = "";
		byte[] a = mConnection.getRawDescriptors();
		if (a == null) {
			mManufacturerName = mManufacturerName + "ไม่พบข้อมูล";
			return mManufacturerName;
		}

		int iswvalue = a[27] + (a[28] << 8);
		int ret = mConnection.controlTransfer(USB_DIR_IN, 6,
								0x0301, iswvalue, buffer, 256, 2000);

		if (ret < 2)
		{
			mManufacturerName = mManufacturerName + "ไม่พบข้อมูล";
		}
		else
		{
			if ((buffer[1]&0xFF) == 0x03)
			{
				for (int i = 2; i < (buffer[0]&0xFF);i += 2) {
					mManufacturerName = mManufacturerName + (char) buffer[i];
				}
			}
			else
				mManufacturerName = "ไม่พบข้อมูล";
		}
		return mManufacturerName;
	}

	public int getProtocol() {
		return Catr.getProtocol(_atr);
	}

	public byte[] getAtr() {
		return Catr.getAtr(_atr);
	}

	public byte[] getHistory() {
		return Catr.getHistory(_atr);
	}

	public byte[] getXrc() {
		return Catr.getXrc(_atr);
	}

	public int getIfsc() {
		return Catr.getIfsc(_atr);
	}

	/**
	 * -1 when the Card was built without a UsbDevice.
	 */
	public int getVendorId() {
		if (mUsbDevice == null) {
			return -1;
		}

		return mUsbDevice.getVendorId();
	}

	public int getProductId() {
		if (mUsbDevice == null) {
			return -1;
		}

		return mUsbDevice.getProductId();
	}

	/**
	 * Sends a 10-byte 0x65 slot-status request with no payload. Returns 612 on transport failure,
	 * on a reply under 8 bytes or when the failed bit 0x40 is set; otherwise it returns the low
	 * three bits of status byte 7, which CCID uses for the card state (0 active, 1 present but
	 * inactive, 2 absent).
	 */
	public synchronized int getCardStatus() {

		byte[] pbSndBuf = new byte[10];
		byte[] pbRcvBuf = new byte[256 + 256];
		int[] iRcvdlen = new int[2];

		pbSndBuf[0] = 0x65;
		pbSndBuf[4] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[2] = 0x00;
		pbSndBuf[1] = 0x00;
		pbSndBuf[5] = 0x00;
		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[7] = 0x00;
		pbSndBuf[9] = 0x00;
		pbSndBuf[8] = 0x00;
		if (_trans(pbSndBuf, 10, pbRcvBuf, iRcvdlen, TRANSOTHER) != 0) {
			return 612;
		}

		if (iRcvdlen[0] < 10 - 2) { /*  length command error  */
			return 612;
		}
		if ((pbRcvBuf[7] & 0x40) != 0) {
			/* Command Failed and Has Error */
			return 612;
		}
		return (pbRcvBuf[7] & 0x07);
	}

	/**
	 * Makes up to 3 attempts, each sending Abort, PowerOff and then a power-on with automatic
	 * voltage (0). The power-on succeeds only with return 0 and more than 10 bytes received,
	 * meaning a header plus at least one ATR byte; otherwise it returns 612.
	 */
	public int PowerOn() {
		byte[] pbRcvBufTemp = new byte[256];
		int pbRcvLenTemp[] = new int[2];
		pbRcvLenTemp[1] = 0;
		int count = 0;
		int iReturn = 0;

		do {
			Abort();
			PowerOff();
			count++;
			iReturn = cmdPowerOn(pbRcvLenTemp, pbRcvBufTemp, 0);
		} while ((iReturn != 0 || pbRcvLenTemp[0] <= 10)  && (count < 3));

		if (iReturn != 0 || pbRcvLenTemp[0] <= 10) {
			/* Parameter Error */
			return 612;
		}

		// The ATR is the reply minus its header, so a 29-byte reply holds a 19-byte ATR.
		byte[] pbRcvBuf = new byte[pbRcvLenTemp[0] - 10];
		System.arraycopy(pbRcvBufTemp, 10, pbRcvBuf, 0, pbRcvLenTemp[0] - 10);

		_atr = new atr();
		Catr.analysis_atr(pbRcvBuf, pbRcvLenTemp[0] - 10, _atr) ;

		byte[] PpsP = Catr.getPpsParam(_atr);

		// The IFSC from the new ATR reaches the T=1 layer before any T=1 exchange.
		t1_ApduTransmit.setIFSC(Catr.getIfsc(_atr));

		// The PPS result is not checked, so PowerOn returns 0 even if setSpps fails.
		setSpps(PpsP, PpsP.length);

		T1cardshouldInit = true;

		return 0;

	}

	/**
	 * Sends a 0x72 message and reads the reply back into the send array; the outcome is ignored
	 * and 0 is always returned, so PowerOn's loop never stops on it.
	 */
	public int Abort() {
		byte[] pbSndBuf = new byte[10];
		int[] iRcvdlen = new int[2];
		byte[] pbRcvBuf = new byte[0x100];

		/* Abort Command */
		pbSndBuf[0] = 0x72;
		pbSndBuf[1] = 0x00;
		pbSndBuf[2] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[4] = 0x00;
		pbSndBuf[5] = 0x00;
		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[7] = 0x00;
		pbSndBuf[8] = 0x00;
		pbSndBuf[9] = 0x00;

		iRcvdlen[0] = 10;

		_trans(pbSndBuf, 10, pbSndBuf, iRcvdlen, TRANSOTHER);

		System.arraycopy(pbSndBuf, 0, pbRcvBuf, 0, 10);

		return 0;

	}

	/**
	 * Sends the parameter bytes taken from the ATR in a 0x61 message. Only byte 1 carries Len
	 * while bytes 2 to 4 stay 0, so the header states the length only for Len below 256. Returns
	 * 612 on transport failure, on a reply under 8 bytes or when the failed bit is set, else 0.
	 */
	private int setSpps(final byte[] PpsP, final int Len) {
		byte[] pbSndBuf = new byte[Len + 10];
		int[] iRcvdlen = new int[2];

		/* Set PPS Command */
		pbSndBuf[0] = 0x61;
		pbSndBuf[1] = (byte) Len;
		pbSndBuf[4] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[2] = 0x00;
		pbSndBuf[5] = 0x00;
		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[7] = 0x00;
		pbSndBuf[9] = 0x00;
		pbSndBuf[8] = 0x00;

		System.arraycopy(PpsP, 0, pbSndBuf, 10, Len);

		byte[] pbRcvBuf = new byte[256];

		iRcvdlen[0] = Len;
		int iReturn = _trans(pbSndBuf, Len + 10, pbRcvBuf, iRcvdlen, TRANSOTHER);

		if (iReturn != 0) {
			return 612;
		}

		if (iRcvdlen[0] < 10 - 2) { /*  length command error  */
			return 612;
		}
		if ((pbRcvBuf[7] & 0x40) != 0) { /*  other slotstatus error  */
			return 612;
		}
		return 0;
	}

	/**
	 * Sends 0x62 with Voltage in byte 7 and reads into the caller's buffer. The received count is
	 * copied to iRcvdlen before any check, so PowerOn sees it even on failure. Returns 612 on a
	 * transport error, a reply under 8 bytes or the failed bit.
	 */
	private int cmdPowerOn(final int[] iRcvdlen, final byte[] RcvBuff, final int Voltage) {
		int iSndLen = 10;
		byte[] pbSndBuf = new byte[iSndLen];
		int pbRcvLen[] = new int[2];

		pbSndBuf[0] = 0x62;
		pbSndBuf[4] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[2] = 0x00;
		pbSndBuf[1] = 0x00;
		pbSndBuf[5] = 0x00;
		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[7] = (byte) (Voltage & 0xFF);
		pbSndBuf[9] = 0x00;
		pbSndBuf[8] = 0x00;

		pbRcvLen[0] = 0x40;

		int iReturn = _trans(pbSndBuf, iSndLen, RcvBuff, pbRcvLen, TRANSOTHER);
		iRcvdlen[0] = pbRcvLen[0];
		if (iReturn != 0) {
			return 612;
		}
		if (pbRcvLen[0] < 10 - 2) { /*  length command error  */
			return 612;
		}
		if ((RcvBuff[7] & 0x40) != 0) { /*  other slotstatus error  */
			return 612;
		}
		return 0;
	}

	/**
	 * The copied reply is discarded; the result is CmdPowerOff's code.
	 */
	public int PowerOff() {
		byte[] pbRcvBuf = new byte[10];
		return CmdPowerOff(pbRcvBuf);
	}

	/**
	 * Sends 0x63, reads the reply into the send buffer and copies its first 10 bytes to the
	 * caller's array whatever the outcome. Returns 612 on a transport error, a short reply or the
	 * failed bit 0x40, else 0.
	 */
	private int CmdPowerOff(final byte[] pbSndcmddata) {
		int iReturn = 0;
		byte[] pbSndBuf = new byte[10];
		int[] iRcvdlen = new int[2];

		pbSndBuf[0] = 0x63;
		pbSndBuf[4] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[2] = 0x00;
		pbSndBuf[1] = 0x00;
		pbSndBuf[5] = 0x00;
		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[9] = 0x00;
		pbSndBuf[8] = 0x00;
		pbSndBuf[7] = 0x00;
		iRcvdlen[0] = 10;
		iReturn = _trans(pbSndBuf, 10, pbSndBuf, iRcvdlen, TRANSOTHER);

		System.arraycopy(pbSndBuf, 0, pbSndcmddata, 0, 10);

		if (iReturn != 0) {
			return 612;
		}
		if (iRcvdlen[0] < 10 - 2) { /*  length command error  */
			return 612;
		}
		if ((pbSndBuf[7] & 0x40) != 0) { /*  other slotstatus error  */
			return 612;
		}
		return iReturn;
	}

	/**
	 * Wraps InBuff in a 0x6F message: payload length at bytes 1 to 4 via Tool.i2dw, slot 0, next
	 * sequence, byte 7 zero and wLevelParameter little-endian in bytes 8 and 9, so 0x0102 becomes
	 * 02 01. It only writes; Apdu_Receive must read the reply. Returns 614 when Inlen exceeds
	 * CMD_BUF_SIZE, else _Write's code.
	 */
	public int Apdu_Transmit(final int Inlen, final byte[] InBuff,
			final short wLevelParameter, final byte bInnbReadBcc) {
		byte[] abTPDU = new byte[Inlen + 10];
		abTPDU[0] = 0x6F;
		Tool.i2dw(Inlen, abTPDU, 1);
		abTPDU[5] = 0x00;
		abTPDU[6] = (byte) getAndIncSeq();
		abTPDU[7] = 0x00;
		abTPDU[8] = (byte) (wLevelParameter & 0xFF);
		abTPDU[9] = (byte) (wLevelParameter >> 8 & 0xFF);
		if (Inlen > CMD_BUF_SIZE) {
			return 614;
		}
		System.arraycopy(InBuff, 0, abTPDU, 10, Inlen);
		return _Write(abTPDU.length, abTPDU);
	}

	/**
	 * Reads bulk replies into OutBuff until one is final, then checks the length and moves the
	 * payload to the front. Returns 612 for short or inconsistent replies, 699 or 612 for failed
	 * replies by error code, else 0.
	 */
	public int Apdu_Receive(final int[] pcnOutlen, final byte[] OutBuff, byte bInnbReadBcc) {
		int iReturn;
		int[] pabTPDU_Arr = new int[2];

		do {
			pabTPDU_Arr[0] = pcnOutlen.length;
			iReturn = _Read(pabTPDU_Arr, OutBuff);
			if (pabTPDU_Arr[0] < 10 - 2) { /* length command error */
				return 612;
			}
			// The output length is set only when the whole status byte is 0; otherwise pcnOutlen
			// keeps the value it came in with.
			if (OutBuff[7] == 0x00) {
				pcnOutlen[0] = pabTPDU_Arr[0] - 10;
				pcnOutlen[1] = 0;
			}
			if ((OutBuff[7] & 0x40) != 0) { /* other slotstatus error */
				switch (OutBuff[8]) {
				// Error byte 8 values -17 and -16 (0xEF and 0xF0) turn the result into the two
				// bytes 64 01 or 64 00 with length 2, returned without the header shift below; -3
				// (0xFD) gives 699.
				case -17:
					if (pcnOutlen[0] < 2) { /* length command error */
						return 612;
					}

					OutBuff[0] = 0x64;
					OutBuff[1] = 0x01;
					pcnOutlen[0] = 2;

					return 0;
				case -16:
					if (pcnOutlen[0] < 2) { /* length command error */
						return 612;
					}
					OutBuff[0] = 0x64;
					OutBuff[1] = 0x00;
					pcnOutlen[0] = 2;
					return 0;
				case -3:
					return 699;
				default:
					return 612;
				}
				/* receive next data block */
			} else if ((OutBuff[7] & 0x80) != 0) {
				continue;
			}
			break;
		} while (true);
		iReturn = 0;
		// The payload count is compared with the length Tool.dw2i reads from offset 1, where
		// Apdu_Transmit writes it; a mismatch sets 612 but the payload is still moved.
		if (pabTPDU_Arr[0] - 10 != Tool.dw2i(OutBuff, 1)) {
			iReturn = 612;
		}

		if (bInnbReadBcc != 0 && OutBuff[9] != 0) {

		}

		// Bounds the move below: a 512-byte buffer allows at most 502 payload bytes.
		if (pcnOutlen[0] < 0 || pcnOutlen[0] > OutBuff.length - 10) { /* length command error */
			return 612;
		}

		// Moves the payload over the header, so OutBuff starts with the card's response bytes.
		System.arraycopy(OutBuff, 10, OutBuff, 0, pcnOutlen[0]);

		return iReturn;
	}

	/**
	 * Routes by the protocol of the last ATR. Protocol 0 goes through _trans as a wrapped APDU,
	 * and protocol 1 goes to t1_ApduTransmit with the init flag, which is then cleared. Any other
	 * value returns 1 without sending.
	 */
	public synchronized int transApdu(final int Inlen, final byte[] InBuff, final int[] OutLen, final byte[] OutBuff) {
		int protocol = getProtocol();
		if (protocol == 0) {
			return _trans(InBuff, Inlen, OutBuff, OutLen, TRANSAPDU);
		} else if (protocol == 1) {
			int ret = t1_ApduTransmit.transT1(this, InBuff, Inlen, OutBuff, OutLen, 0, T1cardshouldInit);
			T1cardshouldInit = false;
			return ret;
		} else {
			return 1;
		}
	}

	/**
	 * Synchronized, so one request-reply pair finishes before another synchronized call on this
	 * Card starts. In TRANSAPDU mode it reads into a 512-byte scratch buffer and copies the
	 * unwrapped bytes to OutBuff, returning -1 for an empty response and 612 when they do not fit.
	 * Otherwise InBuff is a complete message and the raw reply, header included, lands in OutBuff.
	 */
	public synchronized int _trans(
			final byte[] InBuff,
			final int iSendLen,
			final byte[] OutBuff,
			final int[] pcnOutlen,
			final int iInnReadType) {


		if (iInnReadType == TRANSAPDU) {
			byte[] abTPDU = new byte[0x200];

			int iRet = Apdu_Transmit(iSendLen, InBuff, (short) 0, (byte) 0);

			if (iRet != 0) {
				return iRet;
			}

			iRet = Apdu_Receive(pcnOutlen, abTPDU, (byte) 0);

			if (iRet != 0) {
				return iRet;
			}

			if (pcnOutlen[0] <= 0) {
				return -1;
			}
			if (pcnOutlen[0] > OutBuff.length) { /* length command error */
				return 612;
			}
			System.arraycopy(abTPDU, 0, OutBuff, 0, pcnOutlen[0]);

			return iRet;
		} else {
			// A write exception maps to 612, while a read exception passes through as -1.
			if (_Write(iSendLen, InBuff) != 0) {
				return 612;
			}
			int ret = _Read(pcnOutlen, OutBuff);
			// Drops stale replies left from earlier commands: reads again while the reply's
			// sequence byte (index 6) is behind the request's, counted modulo 256 as getAndIncSeq
			// wraps, and the last read returned data.
			while (((byte) (InBuff[6] - OutBuff[6]) > 0) && pcnOutlen[0] > 0) {
				Log.i("engine", "sequence not match");
				ret = _Read(pcnOutlen, OutBuff);
			}
			return ret;
		}
	}

	//Flash KSN
	public int cmdWriteIKSNFlash(final byte[] kcv) {
		// Sends 22 bytes, the 12 header and tag bytes plus 10 kcv bytes; byte 1 is 0x0C, counting
		// the 5A A8 tag and the 10 data bytes. Before sending, it changes the caller's array: byte
		// 7 keeps only its top 3 bits and bytes 8 and 9 become 0. Returns 61443 if kcv has fewer
		// than 10 bytes, 61441 on transport failure, 612 on a short reply or bit 0x80, else 0; one
		// 74-byte buffer carries both request and reply.
		byte[] pbSndBuf = new byte[12];
		int[] iRcvdlen = new int[2];
		byte[] pbRcvBuf = new byte[64 + 10];

		if (kcv.length < 10)
		{
			return 61443;
		}

		pbSndBuf[0] = 0x6B;
		pbSndBuf[1] = 0x0C;

		pbSndBuf[2] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[4] = 0x00;
		pbSndBuf[5] = 0x00;

		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[7] = 0x00;
		pbSndBuf[8] = 0x00;
		pbSndBuf[9] = 0x00;
		pbSndBuf[10] = 0x5A;
		pbSndBuf[11] = (byte)0xA8;

		System.arraycopy(pbSndBuf, 0, pbRcvBuf, 0, 12);

		kcv[7] &= 0xE0;
		kcv[8] = kcv[9] = 0x00;

		System.arraycopy(kcv, 0, pbRcvBuf, 0+12, 10);
		if (_trans(pbRcvBuf, 22, pbRcvBuf,  iRcvdlen, TRANSOTHER) != 0)
		{
			return 61441;
		}

		if (iRcvdlen[0] < 10 - 2)
		{
			/*  length command error  */
			return 612;
		}
		if ((pbRcvBuf[7] & 0x80) != 0)
		{
			/*  other slotstatus error  */
			return 612;
		}
		return 0;
	}

	//Flash IPEK
	public int cmdWriteIPEKFlash(final byte[] ipek) {
		// Same layout as cmdWriteIKSNFlash but with 16 unmodified ipek bytes: byte 1 is 0x12 (18 =
		// 2 + 16) and 28 bytes are sent. It uses the same return codes, with 61443 for fewer than
		// 16 bytes.
		byte[] pbSndBuf = new byte[12];
		int[] iRcvdlen = new int[2];
		byte[] pbRcvBuf = new byte[64 + 10];



		if (ipek.length < 16)
		{
			return 61443;
		}

		pbSndBuf[0] = 0x6B;
		pbSndBuf[1] = 0x12;

		pbSndBuf[2] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[4] = 0x00;
		pbSndBuf[5] = 0x00;

		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[7] = 0x00;
		pbSndBuf[8] = 0x00;
		pbSndBuf[9] = 0x00;
		pbSndBuf[10] = 0x5A;
		pbSndBuf[11] = (byte)0xA9;

		System.arraycopy(pbSndBuf, 0, pbRcvBuf, 0, 12);

		System.arraycopy(ipek, 0, pbRcvBuf, 0+12, 16);
		if (_trans(pbRcvBuf, 28, pbRcvBuf,  iRcvdlen, TRANSOTHER) != 0)
		{
			return 61441;
		}

		if (iRcvdlen[0] < 10 - 2)
		{
			/*  length command error  */
			return 612;
		}
		if ((pbRcvBuf[7] & 0x80) != 0)
		{
			/*  other slotstatus error  */
			return 612;
		}
		return 0;
	}

	//GetKSN
	public int cmdGetKSN(byte[] ksn, int[] iKsnLen) {
		// Sends only the 5A AA tag, so byte 1 is 2. The reply must hold at least 20 bytes, so the
		// KSN is at least 10 bytes long (reply minus 10, so 20 gives 10), and the 74-byte buffer
		// caps it at 64. Returns 612, leaving ksn and iKsnLen untouched, when ksn is too small.
		byte[] pbSndBuf = new byte[12];
		int[] iRcvdlen = new int[2];
		byte[] pbRcvBuf = new byte[64 + 10],abKsn = new byte[64];

		pbSndBuf[0] = 0x6B;
		pbSndBuf[1] = 0x02;
		pbSndBuf[2] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[4] = 0x00;
		pbSndBuf[5] = 0x00;
		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[7] = 0x00;
		pbSndBuf[8] = 0x00;
		pbSndBuf[9] = 0x00;
		pbSndBuf[10] = 0x5A;
		pbSndBuf[11] = (byte)0xAA;

		if (_trans(pbSndBuf, 12, pbRcvBuf,  iRcvdlen, TRANSOTHER) != 0)
		{
			return 61441;
		}

		if (iRcvdlen[0] < 10 - 2)
		{
			/*  length command error  */
			return 612;
		}
		if ((pbRcvBuf[7] & 0x80) != 0)
		{
			/*  other slotstatus error  */
			return 612;
		}
		if (iRcvdlen[0] < 20)
		{
			/*  length command error  */
			return 612;
		}

		{
			iRcvdlen[0] = iRcvdlen[0] - 10;
			System.arraycopy(pbRcvBuf, 10, abKsn, 0, iRcvdlen[0]);
		}

		if (iRcvdlen[0] > ksn.length)
		{
			/*  length command error  */
			return 612;
		}

		iKsnLen[0] = iRcvdlen[0];
		System.arraycopy(abKsn, 0, ksn, 0, iKsnLen[0]);
		return 0;
	}

	//SetEncrypt
	public int cmdSetEncrypt(boolean bEncrypt) {
		// One flag byte follows the 5A AB tag, so byte 1 is 3 and 13 bytes are sent; the same
		// 42-byte array receives the reply.
		byte[] pbSndBuf = new byte[12+10+20];
		int[] iRcvdlen = new int[2];

		pbSndBuf[0] = 0x6B;
		pbSndBuf[1] = 0x03;

		pbSndBuf[2] = 0x00;
		pbSndBuf[3] = 0x00;
		pbSndBuf[4] = 0x00;
		pbSndBuf[5] = 0x00;

		pbSndBuf[6] = (byte) getAndIncSeq();
		pbSndBuf[7] = 0x00;
		pbSndBuf[8] = 0x00;
		pbSndBuf[9] = 0x00;
		pbSndBuf[10] = 0x5A;
		pbSndBuf[11] = (byte)0xAB;
		pbSndBuf[12] = (byte) (bEncrypt ? 0x01 : 0x00);

		if (_trans(pbSndBuf, 13, pbSndBuf,  iRcvdlen, TRANSOTHER) != 0)
		{
			return 61441;
		}

		if (iRcvdlen[0] < 10 - 2)
		{
			/*  length command error  */
			return 612;
		}
		// A refusal sets the CCID failed bit 0x40, or the 0x80 bit that the other vendor commands
		// test.
		if ((pbSndBuf[7] & 0xC0) != 0)
		{
			/*  other slotstatus error  */
			return 612;
		}
		return 0;
	}

	/**
	 * Fills recBuff from the bulk IN endpoint with a 3000 ms timeout and stores the byte count,
	 * negative for a failed transfer, in pabTPDU_Arr[0]. Only an exception returns -1, so callers
	 * must check the count.
	 */
	private int _Read(final int[] pabTPDU_Arr, final byte[] recBuff) {
		try {
			int timeout = 3000;
			pabTPDU_Arr[0] = mConnection.bulkTransfer(mPointIn, recBuff, recBuff.length, timeout);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * The count returned by bulkTransfer is discarded, so a timed-out send still returns 0; -1
	 * comes back only on an exception.
	 */
	private int _Write(final int buffLenth, final byte[] outData) {
		int timeout = 3000;
		try {
			mConnection.bulkTransfer(mPointOut, outData, buffLenth, timeout);
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Runs the shell loop through ExecTerminal, which prints one block per /sys/bus/usb/devices
	 * entry between the start and end markers, holding its interface classes and, when idVendor
	 * exists, its serial. The replace calls remove exact empty blocks: those with a bare DEVCLASS
	 * line and those with nothing between the markers.
	 */
	public static String getUsbInfoViaShell() {
		ExecTerminal t = new ExecTerminal();
		String b = t.exec(Card.COMMAND_GET_USB_INFO);
		b = b.replace(Card.DEVICE_START + "\nDEVCLASS:\n" + Card.DEVICE_END + "\n", "");
		b = b.replace(Card.DEVICE_START + "\n" + Card.DEVICE_END + "\n", "");
		return b;
	}

	private static final String COMMAND_GET_USB_INFO = "for DEVICE in /sys/bus/usb/devices/*; do  echo __DEV_START__; echo DEVCLASS: $(cat $DEVICE/*/bInterfaceClass); [ -f $DEVICE/idVendor ] && echo SERIAL: $(cat $DEVICE/serial); echo __DEV_END__; done";
	private static final String DEVICE_START = "__DEV_START__";
	private static final String DEVICE_END = "__DEV_END__";

	private static final String PATH_SYS_BUS_USB = "/sys/bus/usb/devices/";

	/**
	 * Rebuilt from scratch by each getUsbDevices call, which returns this same instance, so an
	 * earlier result changes on the next call.
	 */
	private HashMap<String, SysBusUsbDevice> myUsbDevices;

	public HashMap<String, SysBusUsbDevice> getUsbDevices() {
		populateList(PATH_SYS_BUS_USB);
		return myUsbDevices;
	}

	/**
	 * Clears the map, then reads each entry's sysfs attribute files, where a missing file gives an
	 * empty string. Only entries with both busnum and devnum are stored, keyed by the entry's
	 * name.
	 */
	private void populateList(String path) {
		myUsbDevices.clear();
		File f = new File(path);
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (File file : files) {
				if (".".equals(file.getName())) // ignore links
					continue;
				if ("..".equals(file.getName())) // ignore links
					continue;
				String path2 = file.getAbsolutePath() + File.separator;
				SysBusUsbDevice d = new SysBusUsbDevice();
				d.setDevicePath(path2);
				d.setBusNumber(readFileContents(path2 + "busnum"));
				d.setDeviceClass(readFileContents(path2 + "bDeviceClass"));
				d.setDeviceNumber(readFileContents(path2 + "devnum"));
				d.setDeviceProtocol(readFileContents(path2 + "bDeviceProtocol"));
				d.setDeviceSubClass(readFileContents(path2 + "bDeviceSubClass"));
				d.setMaxPower(readFileContents(path2 + "bMaxPower"));
				d.setPID(readFileContents(path2 + "idProduct"));
				d.setReportedProductName(readFileContents(path2 + "product"));
				d.setReportedVendorName(readFileContents(path2 + "manufacturer"));
				d.setSerialNumber(readFileContents(path2 + "serial"));
				d.setSpeed(readFileContents(path2 + "speed"));
				d.setVID(readFileContents(path2 + "idVendor"));
				d.setUsbVersion(readFileContents(path2 + "version"));

				if (d.getBusNumber().length()>0
						&& d.getDeviceNumber().length()>0 ) {
					String key = file.getName();
					myUsbDevices.put(key, d);
				}
			}
		}
	}

	/**
	 * Returns the trimmed file text, or an empty string when the path is missing, is a directory
	 * or cannot be read, printing the stack trace in the read-failure cases.
	 */
	private String readFileContents(String path) {
		File myFile = new File(path);
		String content = "";
		if (!myFile.exists()) {
			return "";
		} else if (myFile.isDirectory()) {
			return "";
		} else {
			StringBuffer sb = new StringBuffer(1000);
			BufferedReader reader;
			try {
				reader = new BufferedReader(new FileReader(path));
				char[] buf = new char[1024];
				int numRead = 0;
				while ((numRead = reader.read(buf)) != -1) {
					String readData = String.valueOf(buf, 0, numRead);
					sb.append(readData);
					buf = new char[1024];
				}
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return "";
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
			content = sb.toString();
			if (content == null)
				content = "";
		}
		return content.trim();
	}
}
