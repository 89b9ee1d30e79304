package ralviNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
		assertTrue(reader.AttachDevice(manager, UsbCardReader.attach(context, new CcidReader("RD0035000001234", card))));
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
		assertEquals("0003#" + card.cardCode + "#" + card.issuerCode + "#" + card.cardType + "#"
				+ card.requestNumber, nid.getNIDExtraDataRD());
	}

	@Test
	public void usbReadGivesTheCardsFieldsAndPhoto() {
		ThaiIdCard card = new ThaiIdCard().build();
		assertReadsCard(engineWith(card), card);
		byte[] photo = nid.getOwnerCardPhoto();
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
	public void connectReportsNoCardAndARefusedSelect() {
		assertEquals(-2, engineWith(null).ConnectCardNID());
		UsbCardReader.detachAll(context);

		ThaiIdCard other = new ThaiIdCard();
		other.aid = "A0000000031010";
		assertEquals(-3, engineWith(other.build()).ConnectCardNID());
	}

	@Test
	public void bindReaderKeepsTheLicenceGate() throws Exception {
		usb_RDJavaCard reader = attach(new ThaiIdCard().build());
		assertEquals("RD0035000001234", reader.getSerialNum());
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
		assertEquals(-1, engine.ConnectCardNID());
	}
}
