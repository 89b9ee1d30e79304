/*
 * Robolectric tests that drive the app's main flow the way a user would: reader discovery at
 * launch, the first-run agreement, the main screen's card reads and dialogs, sharing, the gallery
 * and exit. Each test starts from the config that AppHarness.fresh() returns. A test saves any
 * settings it needs before AppHarness launches a screen, so the screen reads them when it starts.
 * Card reads go through the USB or Bluetooth reader threads with a ThaiIdCard built by the test.
 * The tests then check what the read left behind: the screen, ConfigApp, the save-data folder and
 * AThaiID.csv. tearDown stops the reader threads and detaches USB devices, because MainActivity
 * keeps its reader threads in static fields that would otherwise carry over into the next test.
 */
package obroDex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rd.AThaiID.R;
import standin.BluetoothCardReader;
import standin.ThaiIdCard;
import standin.UsbCardReader;

/** The main screens' jobs, each started from the screen a user uses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi",
		shadows = { UsbCardReader.Connection.class, BluetoothCardReader.Device.class, BluetoothCardReader.Adapter.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreensTest {
	// Config for the current test; settings changed through it count for a screen only after
	// saveConfig() runs before that screen starts.
	private ConfigApp cfg;

	@Before
	public void setUp() {
		cfg = AppHarness.fresh();
	}

	@After
	public void tearDown() {
		// Stops the reader threads started by the test, so a live static thread such as
		// MainActivity.mReadNIDThread_usb cannot read into the next test.
		AppHarness.stopReaders();
		UsbCardReader.detachAll(RuntimeEnvironment.getApplication());
	}

	private static AlertDialog latestAlert() {
		// Robolectric keeps the most recently shown alert, so this helper returns null if no alert
		// has been shown yet.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startInUsbModeOpensTheMainScreenForUsb() {
		// Connect type 1 is the one the connection page saves for its USB radio button, so
		// discovery should skip the reader list and go straight to MainActivity.
		cfg.setrg_connectType(1);
		cfg.saveConfig();
		ReaderDiscovery discovery = AppHarness.launch();
		Intent next = shadowOf(discovery).peekNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("USB", next.getStringExtra("ReaderName"));
		// Discovery closes itself after handing off, so Back from the main screen does not return
		// to it.
		assertTrue(discovery.isFinishing());
	}

	@Test
	public void startInBluetoothModePicksTheBondedFtReader() {
		AppHarness.btReader(null);
		ReaderDiscovery discovery = AppHarness.launch();
		// The list row shows the bonded reader's name, while the saved current device is its
		// address, as the last assertion checks.
		ListView list = (ListView) discovery.findViewById(R.id.nidreader_listreader);
		assertEquals(AppHarness.BT_NAME, list.getAdapter().getItem(0));
		Intent next = shadowOf(discovery).peekNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(AppHarness.BT_NAME, next.getStringExtra("ReaderName"));
		assertEquals(AppHarness.BT_ADDRESS, ConfigApp.getConfigApp().getCurrentdevice());
	}

	@Test
	public void tappedReaderWithAHyphenInItsNameIsSavedByItsAddress() {
		BluetoothCardReader.bond("FT-301BT-000123", AppHarness.BT_ADDRESS, new standin.CcidReader("BT30100000000123", null));
		cfg.setCurrentdevice("00:11:22:33:44:99"); // the reader used before, not around now
		cfg.saveConfig();
		ReaderDiscovery discovery = AppHarness.launch();
		ListView list = (ListView) discovery.findViewById(R.id.nidreader_listreader);
		// populateItems lays out the rows so the row index can be clicked; the scan below stops at
		// the first row whose item equals the hyphenated name and would run past the adapter's end
		// if that reader were not listed.
		shadowOf(list).populateItems();
		int row = 0;
		while (!"FT-301BT-000123".equals(list.getAdapter().getItem(row)))
			row++;
		shadowOf(list).performItemClick(row);
		// The click must store the reader's address and not a value cut from its name at the
		// hyphen; it overwrites the older address saved above.
		assertEquals(AppHarness.BT_ADDRESS, ConfigApp.getConfigApp().getCurrentdevice());
	}

	@Test
	public void noReaderFoundTwiceAsksToSearchAgainOrSkipToDemo() {
		// Each pass saves a different connect type and launches a new discovery screen; with no
		// reader attached, both are expected to end at the same search-again prompt.
		for (int connectType : new int[] { 2, 0 }) {
			cfg.setrg_connectType(connectType);
			cfg.saveConfig();
			ReaderDiscovery discovery = AppHarness.launch();
			AlertDialog dialog = latestAlert();
			// The connect type goes into the failure message so that a failed assertion shows
			// which pass failed.
			assertTrue("connect type " + connectType, dialog != null && dialog.isShowing());
			assertEquals("ต้องการค้นหาใหม่หรือไม่", message(dialog));
			// The negative button skips the search, and the next activity is expected to get
			// ReaderName "demo".
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			AppHarness.idle();
			assertEquals("demo", shadowOf(discovery).getNextStartedActivity().getStringExtra("ReaderName"));
		}
	}

	// Returns the Agreement screen and fills main[0] and request[0] through the arrays, because
	// one Java method returns only one value. On a first run, MainActivity must ask for the
	// agreement before it starts any USB reader thread.
	private Agreement firstRunAgreement(MainActivity[] main, Intent[] request) {
		main[0] = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("ReaderName", "USB")).setup().get();
		ShadowActivity.IntentForResult first = shadowOf(main[0]).getNextStartedActivityForResult();
		assertEquals(Agreement.class.getName(), first.intent.getComponent().getClassName());
		assertNull(MainActivity.mReadNIDThread_usb);
		request[0] = first.intent;
		return Robolectric.buildActivity(Agreement.class, first.intent).setup().get();
	}

	@Test
	public void firstRunAgreementAcceptedStartsTheReaders() {
		MainActivity[] main = new MainActivity[1];
		Intent[] request = new Intent[1];
		Agreement agreement = firstRunAgreement(main, request);
		agreement.findViewById(R.id.ageeBt).performClick();
		// Delivers the Agreement's result to MainActivity under the original request intent, the
		// same way the system would when the Agreement finishes.
		AppHarness.returnResult(agreement, main[0], request[0]);
		assertTrue(MainActivity.mReadNIDThread_usb.isAlive());
		// Accepting clears the firstTime preference, so a later start skips the agreement.
		assertFalse(main[0].getPreferences(0).getBoolean("firstTime", true));
		// No card has been read yet, so the status shows the demo card.
		assertEquals("Demo", ((TextView) main[0].findViewById(R.id.tStatus)).getText().toString());
	}

	@Test
	public void firstRunAgreementDeclinedEndsTheApp() {
		MainActivity[] main = new MainActivity[1];
		Intent[] request = new Intent[1];
		Agreement agreement = firstRunAgreement(main, request);
		agreement.findViewById(R.id.IgnoreBt).performClick();
		// Declining is expected to end the process with status 0 as exitStatus reports it, and no
		// reader thread may have started before that.
		assertEquals(Integer.valueOf(0), AppHarness.exitStatus(() -> AppHarness.returnResult(agreement, main[0], request[0])));
		assertNull(MainActivity.mReadNIDThread_usb);
	}

	@Test
	public void mainScreenStartPreparesItsFilesAndShowsTheCount() throws Exception {
		// A count of 41 is written before start; the main screen must show it zero-padded to six
		// digits as "000041".
		Util.WriteTextFile(cfg.getNIDReaderFolder() + "/read.cnt", "41");
		MainActivity main = AppHarness.startMain("USB");
		File system = new File(cfg.getNIDReaderFolder());
		assertTrue(new File(system, "NIDReader.cfg").exists());
		assertTrue(new File(system, "SetNameBluetooth.xml").exists());
		// A note header that has not been set is expected to default to the label followed by its
		// number, here 3.
		assertEquals("บันทึก 3", new HeaderSetting().getHeader("3"));
		try (InputStream asset = main.getAssets().open("AThaiIDManual.pdf")) {
			// The manual PDF in assets must be copied byte for byte to the help path.
			assertArrayEquals(readAll(asset), Files.readAllBytes(new File(cfg.getHelp()).toPath()));
		}
		assertTrue(new File(cfg.getTemplate()).length() > 0);
		assertEquals("000041", ((TextView) main.findViewById(R.id.tReadcnt)).getText().toString());
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Test
	public void demoCardIsDrawnFromTheDemoData() {
		MainActivity main = AppHarness.startMain("USB");
		assertEquals("Demo", ((TextView) main.findViewById(R.id.tStatus)).getText().toString());
		// With no card read, the raw data is the demo data, and the card image is drawn from it.
		assertEquals(cfg.getDummy(), cfg.getRawData());
		BitmapDrawable card = (BitmapDrawable) ((TouchImageView) main.findViewById(R.id.idImgViewNID)).getDrawable();
		assertNotNull(card.getBitmap());
		assertTrue(cfg.getShowCard());
	}

	@Test
	public void offlineStartAsksToConnectForTheLicenceData() {
		AppHarness.startMain("USB");
		AlertDialog dialog = latestAlert();
		assertTrue(dialog.isShowing());
		assertTrue(message(dialog).contains("กรุณาเชื่อมต่ออินเทอร์เน็ต"));
		// With no connection, the positive button is expected to leave the dialog open instead of
		// fetching anything.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("still offline, it stays", dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the dismissal finish before checking that no licence file was written.
		AppHarness.idle();
		assertFalse(dialog.isShowing());
		assertFalse(new File(cfg.getDLJPath()).exists());
	}

	@Test
	public void unregisteredUsbReaderGetsTwoRetriesThenTheDemoCard() throws Exception {
		// Licence data that loads but lists no reader: its header and trailer, no items.
		Files.write(new File(cfg.getDLJPath()).toPath(), new byte[2742 + 185]);
		// The USB reader is attached with a card, so the reader thread starts, loads the licence
		// file written above and finds no entry for this reader.
		AppHarness.usbReader(new ThaiIdCard().build());
		MainActivity main = AppHarness.startMain("USB");
		// Two passes, one per retry: each waits for the connect prompt and dismisses it with the
		// negative button. Only after both does the not-registered message appear, and dismissing
		// that one switches the status to "Demo Mode".
		for (int retry = 0; retry < 2; retry++) {
			assertTrue(AppHarness.idleUntil(() -> latestAlert() != null && latestAlert().isShowing(), 10000));
			assertTrue(message(latestAlert()).contains("กรุณาเชื่อมต่ออินเทอร์เน็ต"));
			Thread.sleep(2000); // the user reads it first, while the reader thread waits
			latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		assertTrue(AppHarness.idleUntil(() -> latestAlert().isShowing(), 10000));
		assertTrue(message(latestAlert()).contains("ยังไม่ได้ลงทะเบียน"));
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TextView status = (TextView) main.findViewById(R.id.tStatus);
		assertTrue(AppHarness.idleUntil(() -> status.getText().toString().equals("Demo Mode"), 10000));
	}

	@Test
	public void usbCardReadIsDrawnSavedLoggedAndCounted() throws Exception {
		MainActivity main = AppHarness.startMain("USB");
		ThaiIdCard card = new ThaiIdCard().build();
		AppHarness.readThroughUsbThread(main, card);
		assertCardRead(main, card, 1);
	}

	@Test
	public void bluetoothCardReadIsDrawnSavedLoggedAndCounted() throws Exception {
		BluetoothCardReader standIn = AppHarness.btReader(null);
		MainActivity main = AppHarness.startMain(AppHarness.BT_NAME);
		ThaiIdCard card = new ThaiIdCard().build();
		AppHarness.readThroughBluetoothThread(standIn, card);
		// Reader index 2 is what a Bluetooth read records, against 1 for a USB read.
		assertCardRead(main, card, 2);
	}

	@Test
	public void savedCardDatesBefore1941TurnBackIntoTheCardsDates() throws Exception {
		MainActivity main = AppHarness.startMain("USB");
		ThaiIdCard card = new ThaiIdCard();
		card.birth = "24730215"; // February of Buddhist year 2473, which ended in March 1931
		AppHarness.readThroughUsbThread(main, card.build());
		File[] data = new File(cfg.getSaveDataFolder()).listFiles((d, n) -> n.endsWith("_Data.txt"));
		// The saved data file stores the birth date as an ISO date between '#' separators.
		assertTrue(new String(Files.readAllBytes(data[0].toPath()), "UTF-8").contains("#1931-02-15#"));

		// Builds a saved record of 28 '#'-joined fields, with dates at indexes 23, 25 and 26 and
		// filler everywhere else.
		String[] record = new String[28];
		java.util.Arrays.fill(record, "x");
		record[23] = "1931-02-15";
		record[25] = "2017-03-01";
		record[26] = "2026-01-14";
		String saved = String.join("#", record);
		// Both the USB and Bluetooth readers must convert 1931-02-15 back to "24730215" in field
		// 18. Adding 543 would give 2474, so this expects 542 for a January to March date before
		// 1941, when the Thai year still began in April.
		assertEquals("24730215", MainActivity.mAutoReadNID_usb.getFormatDataSaveFile(saved).split("#")[18]);
		assertEquals("24730215", MainActivity.mAutoReadNID.getFormatDataSaveFile(saved).split("#")[18]);
	}

	// Shared checks after one card read: the count goes from 0 to "000001" and readerMain matches
	// the reader used. The card image is drawn, and the raw data begins with the card id. A card
	// image and a data file are saved. The CSV begins with a UTF-8 byte order mark and the
	// configured header and contains the id.
	private void assertCardRead(MainActivity main, ThaiIdCard card, int readerMain) throws Exception {
		assertEquals("000001", ((TextView) main.findViewById(R.id.tReadcnt)).getText().toString());
		assertEquals(readerMain, cfg.getReaderMain());
		assertTrue(cfg.getShowCard());
		assertNotNull(((BitmapDrawable) ((TouchImageView) main.findViewById(R.id.idImgViewNID)).getDrawable()).getBitmap());
		assertTrue(cfg.getRawData().startsWith(card.id + "#"));
		File[] saved = new File(cfg.getSaveDataFolder()).listFiles();
		List<String> names = new ArrayList<>();
		for (File f : saved)
			names.add(f.getName());
		// Compares in lower case, because the image is named with "_Card.jpg".
		assertTrue(names.toString(), names.stream().anyMatch(n -> n.toLowerCase().endsWith("_card.jpg")));
		assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("_Data.txt")));
		String csv = new String(Files.readAllBytes(new File(cfg.getmNIDReaderAppFolder(), "AThaiID.csv").toPath()), "UTF-8");
		assertTrue(csv.startsWith("\uFEFF" + cfg.getHeadCSV()));
		assertTrue(csv.contains(card.id));
	}

	@Test
	public void readerStatusDialogOffersSearchAgain() {
		MainActivity main = AppHarness.startMain("USB");
		main.findViewById(R.id.bluetooth_iv).performClick();
		AlertDialog dialog = latestAlert();
		assertTrue(message(dialog).contains("ไม่มีการเชื่อมต่อกับเครื่องอ่าน"));
		// The positive button on the no-reader dialog is expected to exit with status 0 and also
		// start ReaderDiscovery, so the user can search again.
		assertEquals(Integer.valueOf(0), AppHarness.exitStatus(() -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHarness.idle();
		}));
		assertEquals(ReaderDiscovery.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ageDialogShowsTheAgeAndClosesByItself() {
		MainActivity main = AppHarness.startMain("USB");
		TextView year = (TextView) main.findViewById(R.id.tAgeYearStatus);
		year.performClick();
		AlertDialog dialog = latestAlert();
		// The dialog's message must be the year, month and day labels joined in that order.
		String age = year.getText().toString() + ((TextView) main.findViewById(R.id.tAgeMonthStatus)).getText()
				+ ((TextView) main.findViewById(R.id.tAgeDayStatus)).getText();
		assertTrue(age.contains("ปี"));
		assertEquals(age, message(dialog));
		// Idling the main looper for four seconds must be enough for the dialog to close without
		// any tap.
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void addMoreNotesGoToTheCsvAndTheCardsFiles() throws Exception {
		MainActivity main = AppHarness.startMain("USB");
		AppHarness.readThroughUsbThread(main, new ThaiIdCard().build());
		main.findViewById(R.id.bt_addMore).performClick();
		Dialog dialog = main.addMoreDialog;
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.emore1)).setText("Room 5#B");
		dialog.findViewById(R.id.savemore).performClick();
		assertFalse(dialog.isShowing());
		String csv = new String(Files.readAllBytes(new File(cfg.getmNIDReaderAppFolder(), "AThaiID.csv").toPath()), "UTF-8");
		// The note appears as a quoted CSV cell with '#' changed to '*' and a trailing tab.
		assertTrue(csv.contains(",\"Room 5*B\t\""));
		File data = null;
		for (File f : new File(cfg.getSaveDataFolder()).listFiles())
			if (f.getName().endsWith("_Data.txt"))
				data = f;
		assertTrue(new String(Files.readAllBytes(data.toPath()), "UTF-8").contains("Room 5*B"));
		// Extra data holds the first note followed by nine empty slots, all joined by '#'.
		assertEquals("Room 5*B#########", cfg.getExtraData());

		cfg.setAutoSaveLastOnly(false); // this save's timed _Data.txt does not exist yet
		main.findViewById(R.id.bt_addMore).performClick();
		((EditText) main.addMoreDialog.findViewById(R.id.emore1)).setText("Gate 2");
		main.addMoreDialog.findViewById(R.id.savemore).performClick();
		assertTrue(new String(Files.readAllBytes(new File(cfg.getmNIDReaderAppFolder(), "AThaiID.csv").toPath()), "UTF-8")
				.contains(",\"Gate 2\t\""));

		// With the number of notes set to "0", the add-more button must not open a dialog. The
		// field is set to null first so that the earlier dialog cannot pass the check.
		cfg.setTotalAdd("0");
		main.addMoreDialog = null;
		main.findViewById(R.id.bt_addMore).performClick();
		assertNull(main.addMoreDialog);
	}

	@Test
	public void aboutShowsVersionLicenceDataManualAndAgreement() {
		MainActivity main = AppHarness.startMain("USB");
		main.findViewById(R.id.AppN).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("1.0", ((TextView) about.findViewById(R.id.versionName)).getText().toString());
		android.content.res.TypedArray window = about.getContext().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		int text = ((TextView) about.findViewById(R.id.versionName)).getCurrentTextColor();
		// Requires the window background to be much lighter than the version text, by more than
		// 0.5 in luminance.
		assertTrue("its text reads on its window", android.graphics.Color.luminance(window.getColor(0, 0)) - android.graphics.Color.luminance(text) > 0.5f);
		assertEquals("DLA Info: <" + cfg.getDLJPath() + ">", ((TextView) about.findViewById(R.id.PathDLJtv)).getText().toString());
		about.findViewById(R.id.Help).performClick();
		Intent pdf = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		// The manual opens through the app's content provider authority and not through a raw file
		// path.
		assertEquals("rd.AThaiID.provider", pdf.getData().getAuthority());
		about.findViewById(R.id.Agreementbt).performClick();
		// The agreement screen opened from About is marked with the extra Activity = "About".
		assertEquals("About", shadowOf(main).getNextStartedActivity().getStringExtra("Activity"));
	}

	private static Intent sent(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share actions are wrapped in a chooser; this returns the wrapped send intent.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	// Reads every zip entry as UTF-8 text. readAll stops at the end of each entry, because the zip
	// stream's read returns -1 there.
	private static List<String> zipEntries(Uri uri) throws Exception {
		List<String> contents = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				contents.add(new String(readAll(zip), "UTF-8"));
		}
		return contents;
	}

	@Test
	public void shareThisCardCsvZipAndAllDataZip() throws Exception {
		MainActivity main = AppHarness.startMain("USB");
		ThaiIdCard card = new ThaiIdCard().build();
		AppHarness.readThroughUsbThread(main, card);
		String csv = new String(Files.readAllBytes(new File(cfg.getmNIDReaderAppFolder(), "AThaiID.csv").toPath()), "UTF-8");

		// messageDialog with an empty message opens the share choices: this card, the CSV as a
		// zip, or all data as a zip.
		main.messageDialog("", main);
		ShadowDialog.getLatestDialog().findViewById(R.id.Shared_This).performClick();
		Intent share = shadowOf(main).getNextStartedActivity();
		Intent send = sent(share);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(image.getPath().endsWith("_Card.jpg"));
		// Once the share result comes back, the card image copied for sharing must be removed from
		// the NIDReader folder.
		shadowOf(main).receiveResult(share, 0, null);
		assertEquals(0, new File(cfg.getNIDReaderFolder()).listFiles((d, n) -> n.toLowerCase().endsWith("_card.jpg")).length);

		main.messageDialog("", main);
		ShadowDialog.getLatestDialog().findViewById(R.id.Shared_CSV).performClick();
		// The zip is ready only after the looper has run, so the test waits until a started
		// activity is queued.
		assertTrue(AppHarness.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
		List<String> csvZip = zipEntries(sent(shadowOf(main).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(csvZip.contains(csv));

		main.messageDialog("", main);
		ShadowDialog.getLatestDialog().findViewById(R.id.Shared_All).performClick();
		assertTrue(AppHarness.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
		List<String> all = zipEntries(sent(shadowOf(main).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(all.contains(csv));
		// The all-data zip holds one entry for each file in the save-data folder plus the CSV.
		assertEquals(new File(cfg.getSaveDataFolder()).listFiles().length + 1, all.size());
	}

	@Test
	public void demoCardSharesWithBluetoothOnly() {
		// Connect type 0 with the "demo" reader name must create no USB reader and record reader
		// index 0.
		cfg.setrg_connectType(0);
		cfg.saveConfig();
		MainActivity main = AppHarness.startMain("demo");
		assertNull(MainActivity.mAutoReadNID_usb);
		assertEquals(0, cfg.getReaderMain());
		main.messageDialog("", main);
		ShadowDialog.getLatestDialog().findViewById(R.id.Shared_This).performClick();
		Uri image = sent(shadowOf(main).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM);
		// The demo card is shared under a fixed Demo_Card.jpg name.
		assertTrue(image.getPath().endsWith("Demo_Card.jpg"));
	}

	@Test
	public void readWithCsvSavingOffWritesNoCsvRow() {
		cfg.setAutoSaveCSV(false);
		cfg.saveConfig();
		MainActivity main = AppHarness.startMain("USB");
		AppHarness.readThroughUsbThread(main, new ThaiIdCard().build());
		assertFalse(new File(cfg.getmNIDReaderAppFolder(), "AThaiID.csv").exists());
		// Turning CSV saving off skips only the CSV row; the card's files in the save-data folder
		// are still written.
		assertTrue(new File(cfg.getSaveDataFolder()).listFiles().length > 0);
	}

	@Test
	public void galleryListsSavedCardsAndSharesTheSelectedOne() {
		MainActivity main = AppHarness.startMain("USB");
		AppHarness.readThroughUsbThread(main, new ThaiIdCard().build());
		main.findViewById(R.id.lastcard).performClick();
		AndroidCustomGallery gallery = AppHarness.follow(main);
		android.widget.Gallery grid = (android.widget.Gallery) gallery.findViewById(R.id.gridview);
		// The gallery fills its adapter only after the looper has run, so the test waits for the
		// adapter before counting one saved card.
		assertTrue(AppHarness.idleUntil(() -> grid.getAdapter() != null, 10000));
		assertEquals(1, grid.getAdapter().getCount());
		gallery.findViewById(R.id.sharedgellerys_bt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.Shared_This).performClick();
		Intent send = sent(shadowOf(gallery).getNextStartedActivity());
		assertEquals("image/jpeg", send.getType());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(image.getPath().toLowerCase().endsWith("_card.jpg"));
	}

	@Test
	public void galleryKeepsTheCsvWhenItsBackupFailsAndCopesWithNoStorage() throws Exception {
		File csv = new File(cfg.getmNIDReaderAppFolder(), "AThaiID.csv");
		csv.getParentFile().mkdirs();
		Files.write(csv.toPath(), "\uFEFFrows".getBytes("UTF-8"));
		AndroidCustomGallery gallery = Robolectric.buildActivity(AndroidCustomGallery.class).setup().get();
		// A backup result with RESULT_OK but no data must leave the existing CSV in place.
		gallery.onActivityResult(1, android.app.Activity.RESULT_OK, null); // no zip was made to back up
		assertTrue(csv.exists());

		// With storage unmounted, sharing from the empty gallery is expected to show an alert and
		// not crash.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
		AndroidCustomGallery empty = Robolectric.buildActivity(AndroidCustomGallery.class).setup().get();
		android.widget.Gallery grid = (android.widget.Gallery) empty.findViewById(R.id.gridview);
		assertTrue(AppHarness.idleUntil(() -> grid.getAdapter() != null, 10000));
		empty.findViewById(R.id.sharedgellerys_bt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.Shared_This).performClick();
		assertTrue(message(latestAlert()), latestAlert().isShowing());
	}

	@Test
	public void backClearsTheCardThenAsksBeforeExit() {
		MainActivity main = AppHarness.startMain("USB");
		assertTrue(cfg.getShowCard());
		// The first Back only clears the shown card.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle();
		assertFalse(cfg.getShowCard());
		// With no card shown, Back opens the exit dialog; Cancel closes it, the next Back opens it
		// again, and its exit button ends the process with status 0.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("AThaiID: ปิดโปรแกรม", ((TextView) exit.findViewById(R.id.tvTitleExit)).getText().toString());
		exit.findViewById(R.id.cancelexit).performClick();
		assertFalse(exit.isShowing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals(Integer.valueOf(0), AppHarness.exitStatus(() -> again.findViewById(R.id.exit).performClick()));
	}
}
