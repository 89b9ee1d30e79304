package ralviNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import obroDex.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cyraren.CardCmd_BT;
import cyraren.ProtocolExtended_BT;
import standin.BluetoothCardReader;
import standin.CcidReader;
import standin.ThaiIdCard;

import static org.robolectric.Shadows.shadowOf;

/** The Bluetooth path: bt_RDJavaCard over RFCOMM and ProtocolExtended_BT, behind the gate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothCardReader.Device.class)
public class BluetoothReaderTest {
	private BluetoothCardReader standIn;
	private bt_RDJavaCard reader;

	@Before
	public void setUp() {
		AppHarness.freshConfig();
		standIn = BluetoothCardReader.bond("FT301BT000012345", "00:11:22:33:44:55",
				new CcidReader("BT30100012345678", null));
		reader = new bt_RDJavaCard();
		assertTrue(reader.AttachDevice(standIn.device));
	}

	@After
	public void tearDown() {
		reader.DeattachDevice();
	}

	@Test
	public void bluetoothReadGivesTheCardsFieldsAndPhoto() {
		ThaiIdCard card = new ThaiIdCard().build();
		standIn.insert(card);
		enginNIDCard nid = new enginNIDCard();
		nid.mreader = reader;
		UsbReaderTest.assertReadsCard(nid, card);
		byte[] photo = nid.getOwnerCardPhoto();
		Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(ThaiIdCard.PHOTO_WIDTH, bitmap.getWidth());
		assertEquals(ThaiIdCard.PHOTO_HEIGHT, bitmap.getHeight());
		assertEquals("BT30100012345678", reader.getSerialNum());
		nid.DisconnectNID();
	}

	@Test
	public void cardInAndOutArePostedToTheHandler() throws Exception {
		final List<Integer> seen = new ArrayList<>();
		// Only messages with what 57345 are kept, and arg1 is collected in arrival order, so the
		// assertion below also checks that card-in comes before card-out.
		reader.registerCardStatusMonitoring(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 57345)
					seen.add(msg.arg1);
			}
		});
		standIn.insert(new ThaiIdCard().build());
		standIn.insert(null);
		for (int i = 0; i < 100 && seen.size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(java.util.Arrays.asList(1, 3), seen);
	}

	@Test
	public void readerErrorComesBackAsItsCodeAndTheReadAsNull() {
		// No card: the reader answers XfrBlock with a failed status and bError ICC mute (0xFE).
		java.util.concurrent.LinkedBlockingQueue<byte[]> answers = new java.util.concurrent.LinkedBlockingQueue<>();
		// Ten bytes with a zero length field: type 0x80, as CcidReader uses for XfrBlock answers,
		// and bStatus 0x42, which is command failed (0x40) plus slot state 2, no card.
		byte[] mute = new byte[10];
		mute[0] = (byte) 0x80;
		mute[7] = 0x42;
		mute[8] = (byte) 0xFE;
		answers.add(mute);
		ProtocolExtended_BT proto = new ProtocolExtended_BT(new CardCmd_BT(new java.io.ByteArrayOutputStream(), answers));
		int[] outLen = { -1 };
		assertEquals(61445, proto.protoTransmit(new byte[] { 0, (byte) 0xA4, 4, 0 }, 4, new byte[1024], outLen));
		assertEquals(-1, outLen[0]);

		assertNull(reader.read(0, 0, 4));
		assertEquals(-2, connectWithNoCard());
	}

	private int connectWithNoCard() {
		enginNIDCard nid = new enginNIDCard();
		nid.mreader = reader;
		return nid.ConnectCardNID();
	}
}
