package ralviNo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import obroDex.AppHarness;
import obroDex.ConfigApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CcidReader;
import standin.ThaiIdCard;
import standin.UsbCardReader;

/** The USB path: usb_RDJavaCard over cyraren.Card's CCID, handed to the engine behind the gate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCardReader.Connection.class)
public class UsbReaderTest {
	private Context context;
	private ConfigApp cfg;
	private enginNIDCard nid;
	private CcidReader ccid;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		cfg = AppHarness.freshConfig();
	}

	@After
	public void tearDown() {
		UsbCardReader.detachAll(context);
	}

	private usb_RDJavaCard attach(ThaiIdCard card) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		usb_RDJavaCard reader = new usb_RDJavaCard();
		ccid = new CcidReader("RD0035000001234", card);
		assertTrue(reader.AttachDevice(manager, UsbCardReader.attach(context, ccid)));
		return reader;
	}

	/** The engine with the reader set from behind the licence gate, as no licence lists it. */
	private enginNIDCard engineWith(ThaiIdCard card) {
		nid = new enginNIDCard();
		nid.mreader = attach(card);
		return nid;
	}

	static void assertReadsCard(enginNIDCard nid, ThaiIdCard card) {
		assertEquals(0, nid.ConnectCardNID());
		assertEquals(card.id, nid.getNID());
		// The limit of -1 keeps empty fields such as the blank middle name. The 22 fields are 1
		// ID, 4 Thai name parts, 4 English name parts, 8 address parts and 5 single fields (sex,
		// birth, issuer, issue, expiry).
		String[] all = nid.getAllData().split("#", -1);
		assertEquals(22, all.length);
		assertEquals(card.id, all[0]);
		assertEquals(card.thaiName, all[1] + "#" + all[2] + "#" + all[3] + "#" + all[4]);
		assertEquals(card.englishName, all[5] + "#" + all[6] + "#" + all[7] + "#" + all[8]);
		assertEquals(card.address, String.join("#", java.util.Arrays.copyOfRange(all, 9, 17)));
		assertEquals(card.sex, all[17]);
		assertEquals(card.birth, all[18]);
		assertEquals(card.issuer, all[19]);
		assertEquals(card.issue, all[20]);
		assertEquals(card.expiry, all[21]);
		// "0003" is the layout version that build() writes at the start of the card image.
		assertEquals("0003#" + card.cardCode + "#" + card.issuerCode + "#" + card.cardType + "#"
				+ card.requestNumber, nid.getNIDExtraDataRD());
	}

	@Test
	public void usbReadGivesTheCardsFieldsAndPhoto() {
		ThaiIdCard card = new ThaiIdCard().build();
		assertReadsCard(engineWith(card), card);
		byte[] photo = nid.getOwnerCardPhoto();
		// jpeg() caps the photo at 5118 bytes, so a length of 5120 shows the engine returns a
		// fixed-size buffer rather than the JPEG's own length.
		assertEquals(5120, photo.length);
		Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(ThaiIdCard.PHOTO_WIDTH, bitmap.getWidth());
		assertEquals(ThaiIdCard.PHOTO_HEIGHT, bitmap.getHeight());
		nid.DisconnectNID();
	}

	@Test
	public void t1CardGivesTheSameData() {
		ThaiIdCard card = new ThaiIdCard();
		card.t1 = true;
		assertReadsCard(engineWith(card.build()), card);
	}

	@Test
	public void readOfWholeChunksGivesAllItsBytes() {
		ThaiIdCard card = new ThaiIdCard().build();
		assertEquals(0, engineWith(card).ConnectCardNID());
		byte[] longer = nid.mreader.read(0, 0, 500);
		// Two reads from offset 0 with different lengths must agree on their shared first 496
		// bytes.
		assertArrayEquals(Arrays.copyOf(longer, 496), nid.mreader.read(0, 0, 496));
	}

	@Test
	public void t1LongCommandsAndALostCard() throws Exception {
		ThaiIdCard card = new ThaiIdCard();
		card.t1 = true;
		card.aid = AID_28_BYTES; // a 33-byte APDU, over the card's IFSC of 32: sent chained
		usb_RDJavaCard reader = attach(card.build());
		assertTrue(reader.cardConnect());
		assertEquals(0x9000, reader.selectFM(AID_28_BYTES));

		card = new ThaiIdCard();
		card.t1 = true;
		card.ifsc = 254;
		card.aid = AID_28_BYTES + AID_28_BYTES + AID_28_BYTES + AID_28_BYTES + AID_28_BYTES;
		reader = attach(card.build());
		assertTrue(reader.cardConnect());
		assertEquals(0x9000, reader.selectFM(card.aid)); // one block of 145 bytes

		ccid.insert(null);
		final usb_RDJavaCard lost = reader;
		final int[] sw = { 0 };
		Thread select = new Thread(() -> sw[0] = lost.selectFM(AID_28_BYTES));
		select.setDaemon(true);
		select.start();
		select.join(20000);
		assertFalse("the exchange gives up", select.isAlive());
		assertEquals(0xffff, sw[0]);
	}

	/**
	 * 56 hex digits make 28 bytes, so a SELECT carrying it is 4 header bytes, Lc and 28 data
	 * bytes, 33 in all.
	 */
	private static final String AID_28_BYTES = "A0000000544800010203040506070809101112131415161718192021";

	@Test
	public void slotStatusPowersTheCardOffAndSkipsAStaleReply() throws Exception {
		usb_RDJavaCard reader = attach(new ThaiIdCard().build());
		assertTrue(reader.cardConnect());
		assertEquals(1, reader.getLastStatus());
		assertFalse("APDUs are refused until the card is powered again", reader.mreader.isPowerOn());

		cyraren.Card card = (cyraren.Card) AppHarness.field(reader.mreader, "mCard");
		// Advances the card's sequence counter until the next message goes out with sequence 128.
		while (card.getAndIncSeq() != 127)
			;
		ThaiIdCard inSlot = new ThaiIdCard().build();
		ccid.insert(null);
		// The slot is empty when this answer is queued, so it carries slot state 2, and reading it
		// would make the next assertion fail.
		ccid.fromHost(new byte[] { 0x65, 0, 0, 0, 0, 0, 127, 0, 0, 0 }, 10); // never read: stale
		ccid.insert(inSlot);
		assertEquals(1, reader.getLastStatus()); // the answer to sequence 128, not the stale one

		assertEquals(612, reader.mreader.setEncrypt(true)); // the reader refuses it
	}

	@Test
	public void connectReportsNoCardAndARefusedSelect() {
		assertEquals(-2, engineWith(null).ConnectCardNID());
		UsbCardReader.detachAll(context);

		ThaiIdCard other = new ThaiIdCard();
		// The card accepts a SELECT only for its own aid, so with this one it answers 6A82 and
		// connecting gives -3.
		other.aid = "A0000000031010";
		assertEquals(-3, engineWith(other.build()).ConnectCardNID());
	}

	@Test
	public void bindReaderKeepsTheLicenceGate() throws Exception {
		usb_RDJavaCard reader = attach(new ThaiIdCard().build());
		assertEquals("RD0035000001234", reader.getSerialNum());
		// No licence data is in place yet, so binding is refused with -1.
		assertEquals(-1, new enginNIDCard().BindReader(context, reader));

		// Licence data that loads but lists no reader: header, no items, signed trailer.
		ByteBuffer dla = ByteBuffer.allocate(2742 + 4 + 16 + 5 + 32 + 128).order(ByteOrder.LITTLE_ENDIAN);
		dla.position(2742);
		dla.put("EXFZ".getBytes("US-ASCII")).position(dla.position() + 16);
		dla.put(new byte[] { 'V', '1', '.', '0', '0' }).put(",MA".getBytes("US-ASCII"));
		try (FileOutputStream out = new FileOutputStream(new File(cfg.getDLJPath()))) {
			out.write(dla.array());
		}
		enginNIDCard engine = new enginNIDCard();
		assertEquals(-2, engine.BindReader(context, reader));
		// The failed bind leaves the engine without a reader, so connecting gives -1.
		assertEquals(-1, engine.ConnectCardNID());
	}
}
