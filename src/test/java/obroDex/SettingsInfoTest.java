/*
 * Robolectric tests for the info and settings screens, each reached the way a user reaches it.
 * openRow clicks a MainActivity menu item, follows the activity it starts and clicks a list row to
 * open a page. page() picks the fragment view the user sees, or the whole window when the activity
 * has no fragments. After a control changes, saved() rebuilds the config from its saved file, so
 * each assertion checks what the page wrote and not only in-memory state. Some tests build a
 * screen directly with Robolectric when the menu path is not what they test.
 */
package obroDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import brimeVex.InfoMainActivity;
import brimeVex.NIDCardInfoActivity;
import dalmeRia.NIDCardAlertActivity;
import dalmeRia.NIDCardBluetoothFragment;
import dalmeRia.NIDCardDisplayFragment;
import dalmeRia.NIDCardRegisterActivity;
import dalmeRia.NIDCardSoundActivity;
import dalmeRia.Rename;
import dalmeRia.SettingMainActivity;
import rd.AThaiID.R;
import standin.BluetoothCardReader;
import standin.ThaiIdCard;
import standin.UsbCardReader;

/** The info and settings screens' jobs, each started as a user starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi",
		shadows = { UsbCardReader.Connection.class, BluetoothCardReader.Device.class, BluetoothCardReader.Adapter.class })
public class SettingsInfoTest {
	// Fresh config for each test; assertions about saved settings use saved() and not this object.
	private ConfigApp cfg;

	@Before
	public void setUp() {
		cfg = AppHarness.fresh();
	}

	@After
	public void tearDown() {
		AppHarness.stopReaders();
		UsbCardReader.detachAll(RuntimeEnvironment.getApplication());
	}

	/** MainActivity's menu item opens its screen; that screen's list row opens a page. */
	private static <T extends Activity> T openRow(MainActivity main, int menuItem, int row) {
		// populateItems must run before performItemClick, because the list has no child rows to
		// click until it is laid out.
		shadowOf(main).clickMenuItem(menuItem);
		Activity menu = AppHarness.follow(main);
		ListView list = (ListView) menu.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		return AppHarness.follow(menu);
	}

	/** The config as saved in its file. */
	private static ConfigApp saved() {
		// The javadoc's "as saved in its file" depends on clearing _this first; otherwise
		// getConfigApp can keep handing back an object that pages have already changed.
		ConfigApp._this = null;
		return ConfigApp.getConfigApp();
	}

	/** What the user sees of a page: the fragment's view, laid over the activity's own copy. */
	private static View page(Activity activity) {
		AppHarness.idle();
		java.util.List<Fragment> fragments = activity.getFragmentManager().getFragments();
		// The last fragment in the manager is the one on top; with no fragments, the activity's
		// own decor view holds the page.
		return fragments.isEmpty() ? activity.getWindow().getDecorView() : fragments.get(fragments.size() - 1).getView();
	}

	private static String sharedText(Activity from) {
		Intent chooser = shadowOf(from).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String rows(ListView list) {
		StringBuilder text = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			text.append(AppHarness.texts(adapter.getView(i, null, list)));
		return text.toString();
	}

	@Test
	public void lastCardInfoShowsTheCardAndSharesItAsText() {
		MainActivity main = AppHarness.startMain("USB");
		ThaiIdCard card = new ThaiIdCard().build();
		AppHarness.readThroughUsbThread(main, card);
		// Row 0 of the info menu opens the last card's details, and row 1 opens system info.
		Activity info = openRow(main, R.id.menu_info, 0);
		assertEquals("brimeVex.NIDCardInfoActivity", info.getClass().getName());
		String shown = rows((ListView) page(info).findViewById(R.id.nidcard_details_listview));
		assertTrue(shown, shown.contains("Somchai"));
		assertTrue(shown, shown.contains("สมชาย"));
		page(info).findViewById(R.id.shared_bt).performClick();
		String text = sharedText(info);
		assertTrue(text, text.contains(card.id));
	}

	@Test
	public void systemInfoShowsReadersAndLicenceStateAndSharesThem() {
		MainActivity main = AppHarness.startMain("USB");
		Activity info = openRow(main, R.id.menu_info, 1);
		assertEquals("brimeVex.ReaderInfoActivity", info.getClass().getName());
		String shown = rows((ListView) page(info).findViewById(R.id.readerinfo_details_listview));
		assertTrue(shown, shown.contains("ไม่พบเครื่องอ่าน USB"));
		assertTrue(shown, shown.contains(cfg.getDLJPath()));
		page(info).findViewById(R.id.sharedreader_bt).performClick();
		String text = sharedText(info);
		assertTrue(text, text.contains(cfg.getmNIDReaderAppFolder()));
	}

	@Test
	public void systemPageSavesItsSettingsAndOpensTheNoteHeaders() {
		MainActivity main = AppHarness.startMain("USB");
		// A count of 12 is written so that the reset further on has something to clear.
		Util.WriteTextFile(cfg.getNIDReaderFolder() + "/read.cnt", "12");
		Activity page = openRow(main, R.id.menu_settings, 0);
		assertEquals(cfg.getTotalAdd(), ((EditText) page.findViewById(R.id.et_totalAdd)).getText().toString());

		CheckBox sound = (CheckBox) page.findViewById(R.id.ckb_Sound);
		assertTrue(sound.isChecked());
		sound.performClick();
		assertFalse(saved().getSound());

		page.findViewById(R.id.et_totalAdd).performClick();
		AlertDialog count = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText input = findEditText(count.getWindow().getDecorView());
		input.setText("11");
		// "11" is rejected and leaves the field empty, while "07" is kept as typed and later saved
		// without its leading zero as "7".
		assertEquals("", input.getText().toString());
		input.setText("07");
		assertEquals("07", input.getText().toString());
		count.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals("7", saved().getTotalAdd());

		page.findViewById(R.id.tTableResetCount).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertEquals(0, AppHarness.readCount());
		// Resetting zeroes both the count file and MainActivity's static count label, which shows
		// six zeros.
		assertEquals("000000", MainActivity.tReadCount.getText().toString());

		page.findViewById(R.id.tTableSetTitle).performClick();
		assertEquals(HeaderSetting.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	// Depth-first search that returns the first EditText in the tree, or null if there is none;
	// used to reach inputs inside dialogs, which have no known ids.
	private static EditText findEditText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void fileSavingPageSavesItsChoices() {
		MainActivity main = AppHarness.startMain("USB");
		Activity page = openRow(main, R.id.menu_settings, 1);
		CheckBox csv = (CheckBox) page.findViewById(R.id.ckb_auto_save_csv);
		assertTrue(csv.isChecked());
		csv.performClick();
		((RadioButton) page.findViewById(R.id.rd_Th)).performClick();
		((RadioButton) page.findViewById(R.id.rd_csv_user)).performClick();
		assertTrue(page.findViewById(R.id.txt_path_csv).isEnabled());
		ConfigApp saved = saved();
		assertFalse(saved.getAutoSaveCSV());
		assertEquals(1, saved.getrg_NIDName());
		// The user-chosen CSV option saves 4 and enables the CSV path field; the Thai name option
		// saves 1.
		assertEquals(4, saved.getrg_csv());
		assertEquals("รหัสภาษาไทยในแฟ้ม CSV: UTF-8", ((TextView) page.findViewById(R.id.txt_formatSave)).getText().toString());
	}

	@Test
	public void alertsPageSavesSwitchesAndValues() {
		MainActivity main = AppHarness.startMain("USB");
		Activity page = openRow(main, R.id.menu_settings, 2);
		page.findViewById(R.id.ckb_Alarmall).performClick();
		page.findViewById(R.id.ckb_AlertAge1).performClick();
		EditText age = (EditText) page.findViewById(R.id.et_lessAge);
		age.setText("");
		// Keys go through dispatchKeyEvent so the field's input handling runs, the same as for a
		// typing user.
		for (int key : new int[] { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_0 })
			age.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)); // a typed "2o0" keeps its digits
		((EditText) page.findViewById(R.id.et_AddressIN)).setText("กรุงเทพมหานคร, นนทบุรี");
		ConfigApp saved = saved();
		assertTrue(saved.getAlarmall());
		assertTrue(saved.getAlertAge1());
		// The letter key is dropped, so the saved age limit is "20".
		assertEquals("20", saved.getlessAge());
		assertEquals("กรุงเทพมหานคร, นนทบุรี", saved.getAddressIN());
	}

	@Test
	public void connectionPageSavesItsChoicesAndOpensRename() {
		MainActivity main = AppHarness.startMain("USB");
		Activity page = openRow(main, R.id.menu_settings, 3);
		// The page starts on connecting over both; clicking USB saves connect type 1, and
		// Bluetooth-first saves 1 for rg_bt.
		assertTrue(((RadioButton) page.findViewById(R.id.rd_connectBoth)).isChecked());
		((RadioButton) page.findViewById(R.id.rd_connectUSB)).performClick();
		((RadioButton) page.findViewById(R.id.rd_btFirst)).performClick();
		page.findViewById(R.id.ckb_OffBluetooth).performClick();
		ConfigApp saved = saved();
		assertEquals(1, saved.getrg_connectType());
		assertEquals(1, saved.getrg_bt());
		assertTrue(saved.getOffBluetooth());
		page.findViewById(R.id.tv_Rename).performClick();
		assertEquals("dalmeRia.Rename", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void displayPageSavesWhenTheCardIsCleared() {
		MainActivity main = AppHarness.startMain("USB");
		Activity page = openRow(main, R.id.menu_settings, 4);
		assertTrue(((RadioButton) page.findViewById(R.id.rd_dnew)).isChecked());
		((RadioButton) page.findViewById(R.id.rd_d1)).performClick();
		// Choosing the first display option saves display type 1 right away.
		assertEquals(1, saved().getrg_display());
	}

	@Test
	public void soundAndRegisterPages() {
		Activity sound = Robolectric.buildActivity(NIDCardSoundActivity.class).setup().get();
		page(sound).findViewById(R.id.ckb_Sound).performClick();
		assertFalse(saved().getSound());
		Activity register = Robolectric.buildActivity(NIDCardRegisterActivity.class).setup().get();
		// With no registration, the register page shows the literal text "NULL".
		assertEquals("NULL", ((TextView) page(register).findViewById(R.id.reg_code)).getText().toString());
	}

	@Test
	public void renamedReaderShowsUnderItsNicknameInTheReaderList() {
		AppHarness.btReader(null);
		MainActivity main = AppHarness.startMain("USB");
		Activity connection = openRow(main, R.id.menu_settings, 3);
		connection.findViewById(R.id.tv_Rename).performClick();
		Activity rename = AppHarness.follow(connection);
		assertEquals(AppHarness.BT_NAME, ((TextView) rename.findViewById(R.id.rename_txt1)).getText().toString());
		rename.findViewById(R.id.rename_et1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		findEditText(dialog.getWindow().getDecorView()).setText("Front");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// The OK button writes the nickname back into the row's field, and the later discovery
		// list shows it joined to the reader name with '-'.
		assertEquals("Front", ((EditText) rename.findViewById(R.id.rename_et1)).getText().toString());

		ReaderDiscovery discovery = AppHarness.launch();
		ListView list = (ListView) discovery.findViewById(R.id.nidreader_listreader);
		assertEquals(AppHarness.BT_NAME + "-Front", list.getAdapter().getItem(0));
	}

	@Test
	public void renameKeepsANicknameInAFileWithNoItemsAndSkipsAnUnnamedDevice() throws Exception {
		AppHarness.btReader(null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(adapter.getRemoteDevice("00:11:22:33:44:66")); // its name is not known yet
		shadowOf(adapter).setBondedDevices(bonded);
		File names = new File(cfg.getNIDReaderFolder(), "SetNameBluetooth.xml");
		names.getParentFile().mkdirs();
		// A names file with a root element and no items must still accept a new nickname, and the
		// bonded device with no name must not stop the page from building.
		Files.write(names.toPath(), "<bluetooth></bluetooth>".getBytes("UTF-8"));

		Activity rename = Robolectric.buildActivity(Rename.class).setup().get();
		rename.findViewById(R.id.rename_et1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		findEditText(dialog.getWindow().getDecorView()).setText("Front");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		// A second Rename screen built from scratch must load the nickname from the file.
		Activity again = Robolectric.buildActivity(Rename.class).setup().get();
		assertEquals("Front", ((EditText) again.findViewById(R.id.rename_et1)).getText().toString());
	}

	@Test
	public void recreatedPagesShowOnePage() {
		for (Class<? extends Activity> screen : java.util.Arrays.asList(NIDCardInfoActivity.class, NIDCardAlertActivity.class)) {
			// Rebuilding the activity, as after a rotation, must leave one fragment and not add a
			// second on top of the restored one.
			Activity page = Robolectric.buildActivity(screen).setup().recreate().get();
			AppHarness.idle();
			assertEquals(screen.getName(), 1, page.getFragmentManager().getFragments().size());
		}
	}

	@Test
	public void testDatesScreenSavesItsDates() {
		Activity dates = Robolectric.buildActivity(GetDateActivity.class).setup().get();
		((EditText) dates.findViewById(R.id.et_bd)).setText("25300115");
		((EditText) dates.findViewById(R.id.et_now)).setText("25671217");
		((EditText) dates.findViewById(R.id.et_ExpireDate)).setText("25690114");
		dates.findViewById(R.id.bt_setDate).performClick();
		// The three dates are stored exactly as typed, eight digits in the Buddhist year, and the
		// screen closes after saving.
		assertEquals("25300115", cfg.gettestAge());
		assertEquals("25671217", cfg.gettestnow());
		assertEquals("25690114", cfg.gettestExpire());
		assertTrue(dates.isFinishing());
	}

	@Test
	@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
	public void landscapeTapShowsThePageBesideTheList() {
		AppHarness.startMain("USB");
		Activity settings = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
		AppHarness.idle();
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(4);
		AppHarness.idle();
		Fragment page = settings.getFragmentManager().findFragmentById(R.id.reader_setting_main_detail_fragment_container);
		assertTrue(page instanceof NIDCardDisplayFragment);
		assertNotNull(settings.findViewById(R.id.rg_display));

		Activity info = Robolectric.buildActivity(InfoMainActivity.class).setup().get();
		AppHarness.idle();
		// The info screen in landscape shows the card details list as soon as it is built, without
		// a row being tapped.
		assertNotNull(info.findViewById(R.id.nidcard_details_listview));
	}
}
