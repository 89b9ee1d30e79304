/*
 * Stand-in (test and start only, never part of the app): a made-up Thai national ID card. It
 * holds a card image built from field values in the version "0003" layout and answers the card
 * APDUs the app sends (SELECT by AID, the proprietary READ that answers 61xx, GET RESPONSE),
 * over T=0 or, when made with t1(), inside ISO 7816-3 T=1 blocks.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ThaiIdCard {
	public static final String THAI_ID_AID = "A000000054480001";
	public static final int PHOTO_WIDTH = 40, PHOTO_HEIGHT = 48;
	static final int IMAGE_SIZE = 5927;

	// Field values; public so that a test can make the card it needs before build().
	public String id = withCheckDigit("110170012345");
	public String thaiName = "นาย#สมชาย##ใจดี";
	public String englishName = "Mr.#Somchai##Jaidee";
	public String birth = "25300115";
	public String sex = "1";
	public String cardCode = "12345678912/12312345";
	public String issuer = "ท้องถิ่นเขตบางรัก/กรุงเทพมหานคร";
	public String issuerCode = "1234567891234";
	public String issue = "25600301";
	public String expiry = "25690114";
	public String cardType = "01";
	public String address = "99/9#หมู่ที่ 4###ถนนสีลม#แขวงสีลม#เขตบางรัก#กรุงเทพมหานคร";
	public String requestNumber = "10012560123456";
	public String aid = THAI_ID_AID;
	public boolean t1;
	public int ifsc = 32; // the T=1 IFSC its answer to reset announces

	private byte[] image;
	private byte[] photo;
	private boolean selected;
	private byte[] pending;
	// T=1 state
	private int hostIfsd = 32;
	private int sendSeq;
	private final ByteArrayOutputStream chainIn = new ByteArrayOutputStream();
	private byte[] chainOut;
	private int chainPos;
	private byte[] lastBlock;

	/** A 13-digit ID: the 12 digits given and their mod-11 check digit. */
	public static String withCheckDigit(String twelve) {
		int sum = 0;
		for (int i = 0; i < 12; i++)
			sum += (twelve.charAt(i) - '0') * (13 - i);
		return twelve + (11 - sum % 11) % 10;
	}

	/** Lays the fields out in the card image (file 0). */
	public ThaiIdCard build() {
		image = new byte[IMAGE_SIZE];
		Arrays.fill(image, 0, 379, (byte) ' ');
		Arrays.fill(image, 5497, IMAGE_SIZE, (byte) ' ');
		put(0, 4, "0003");
		put(4, 13, id);
		put(17, 100, thaiName);
		put(117, 100, englishName);
		put(217, 8, birth);
		put(225, 1, sex);
		put(226, 20, cardCode);
		put(246, 100, issuer);
		put(346, 13, issuerCode);
		put(359, 8, issue);
		put(367, 8, expiry);
		put(375, 2, cardType);
		photo = jpeg();
		System.arraycopy(photo, 0, image, 379, photo.length);
		put(5497, 160, address);
		put(5657, 14, requestNumber);
		return this;
	}

	public byte[] photo() {
		return photo.clone();
	}

	private void put(int offset, int length, String text) {
		try {
			byte[] bytes = text.getBytes("Cp874");
			System.arraycopy(bytes, 0, image, offset, Math.min(length, bytes.length));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] jpeg() {
		BufferedImage img = new BufferedImage(PHOTO_WIDTH, PHOTO_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x9EC5E8));
		g.fillRect(0, 0, PHOTO_WIDTH, PHOTO_HEIGHT);
		g.setColor(new Color(0x5A3A22));
		g.fillOval(10, 8, 20, 26);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (out.size() > 5118)
			throw new IllegalStateException("photo too large");
		return out.toByteArray();
	}

	/** The answer to reset: T=0, or T=1 with IFSC ifsc (TA3). */
	byte[] reset() {
		selected = false;
		pending = null;
		sendSeq = 0;
		chainIn.reset();
		chainOut = null;
		hostIfsd = 32;
		if (!t1)
			return new byte[] { 0x3B, 0x67, 0x00, 0x00, 'T', 'H', 'A', 'I', 'I', 'D', 0x00 };
		byte[] atr = { 0x3B, (byte) 0x84, (byte) 0x81, 0x31, (byte) ifsc, 0x45, 'T', 'H', 'A', 'I', 0 };
		for (int i = 1; i < atr.length - 1; i++)
			atr[atr.length - 1] ^= atr[i];
		return atr;
	}

	/** One command APDU in, its response APDU out. */
	byte[] transmit(byte[] apdu) {
		if (apdu.length < 4)
			return sw(0x6700);
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF;
		if (cla == 0x00 && ins == 0xA4) {
			int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
			if (apdu.length < 5 + lc)
				return sw(0x6700);
			selected = hex(Arrays.copyOfRange(apdu, 5, 5 + lc)).equals(aid);
			pending = null;
			return sw(selected ? 0x9000 : 0x6A82);
		}
		if (cla == 0x80 && ins == 0xB0) {
			if (!selected)
				return sw(0x6985);
			if (apdu.length < 7 || (apdu[4] & 0xFF) != 2)
				return sw(0x6700);
			int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
			int file = apdu[5] & 0xFF, length = apdu[6] & 0xFF;
			if (file != 0)
				return sw(0x6A82);
			if (length == 0 || offset + length > image.length)
				return sw(0x6B00);
			pending = Arrays.copyOfRange(image, offset, offset + length);
			return sw(0x6100 | length);
		}
		if (cla == 0x00 && ins == 0xC0) {
			if (pending == null)
				return sw(0x6985);
			int le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
			if (le == 0)
				le = 256;
			byte[] data = Arrays.copyOf(pending, Math.min(le, pending.length));
			pending = null;
			byte[] out = Arrays.copyOf(data, data.length + 2);
			out[data.length] = (byte) 0x90;
			return out;
		}
		return sw(cla == 0x00 || cla == 0x80 ? 0x6D00 : 0x6E00);
	}

	/** One T=1 block (NAD PCB LEN INF LRC) in, the card's next block out. */
	byte[] transmitT1(byte[] block) {
		if (block.length < 4 || lrc(block, block.length - 1) != block[block.length - 1])
			return lastBlock != null ? lastBlock : t1Block(0x81, new byte[0]);
		int pcb = block[1] & 0xFF;
		byte[] inf = Arrays.copyOfRange(block, 3, 3 + (block[2] & 0xFF));
		if ((pcb & 0xC0) == 0xC0) {
			if ((pcb & 0x3F) == 0x01 && inf.length == 1)
				hostIfsd = inf[0] & 0xFF;
			return lastBlock = t1Block(pcb | 0x20, inf);
		}
		if ((pcb & 0x80) == 0) {
			chainIn.write(inf, 0, inf.length);
			if ((pcb & 0x20) != 0)
				return lastBlock = t1Block(0x80 | ((((pcb >> 6) & 1) ^ 1) << 4), new byte[0]);
			chainOut = transmit(chainIn.toByteArray());
			chainIn.reset();
			chainPos = 0;
			return lastBlock = nextIBlock();
		}
		// An R block: the host asks for the next part of a chained answer.
		if (chainOut != null && chainPos < chainOut.length)
			return lastBlock = nextIBlock();
		return lastBlock;
	}

	private byte[] nextIBlock() {
		int n = Math.min(hostIfsd, chainOut.length - chainPos);
		byte[] inf = Arrays.copyOfRange(chainOut, chainPos, chainPos + n);
		chainPos += n;
		int pcb = (sendSeq << 6) | (chainPos < chainOut.length ? 0x20 : 0);
		sendSeq ^= 1;
		return t1Block(pcb, inf);
	}

	private static byte[] t1Block(int pcb, byte[] inf) {
		byte[] b = new byte[inf.length + 4];
		b[1] = (byte) pcb;
		b[2] = (byte) inf.length;
		System.arraycopy(inf, 0, b, 3, inf.length);
		b[b.length - 1] = lrc(b, b.length - 1);
		return b;
	}

	private static byte lrc(byte[] b, int len) {
		byte x = 0;
		for (int i = 0; i < len; i++)
			x ^= b[i];
		return x;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xFF));
		return s.toString();
	}
}
