/*
 * Settings screen whose controls are each bound to a field of the shared ConfigApp object: the
 * checkpoint name source and text, a note, a field count, and three on/off options. onCreateView
 * loads each stored value into its widget, then attaches handlers that write a change back and
 * call saveConfig followed by RefreshConfig. Text values are edited in modal dialogs, where OK
 * commits the edit. runFragment and runActivity place the fragment either in a settings detail
 * pane or as an activity's whole content. One row resets the read counter file and the main
 * screen's counter label, and another opens HeaderSetting.
 */
package dalmeRia;

import obroDex.ConfigApp;
import obroDex.HeaderSetting;
import obroDex.InputFilterMinMax;
import obroDex.MainActivity;
import obroDex.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;

import rd.AThaiID.R;

public class NIDCardReadFragment extends SettingMainFragmentLayout {

	@Override
	public void runFragment(Activity activity, int position) {

		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ftf = fm.beginTransaction();
		// Whatever holds SettingMainListFragment's tag is removed, and this fragment replaces the
		// detail container's content under that same tag.
		Fragment fmf = fm.findFragmentByTag(SettingMainListFragment.getFragmentTag());
		if (fmf != null)
			ftf.remove(fmf);

		Bundle arguments = new Bundle();
		arguments.putInt("position", position);
		setArguments(arguments);
		ftf.replace(R.id.reader_setting_main_detail_fragment_container, this,
				SettingMainListFragment.getFragmentTag());
		ftf.commit();
	}


	void runActivity(Activity activity) {

		// This path inflates nidsetting_system_config as the activity's content and adds the
		// fragment into the view with that id. The position comes from the intent and defaults to
		// 0.
		activity.setContentView(R.layout.nidsetting_system_config);
		Intent it = activity.getIntent();
		int position = it.getIntExtra("position", 0);



		FragmentTransaction ftf = activity.getFragmentManager().beginTransaction();
		Bundle arguments = new Bundle();
		arguments.putInt("position", position);
		setArguments(arguments);
		ftf.add(R.id.nidsetting_system_config, this);
		ftf.commit();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.nidsetting_system_config, container, false);
		final ConfigApp cfg = ConfigApp.getConfigApp();

		final RadioGroup rg_Checkpoint;
		final RadioButton rd_systemCheckpoint, rd_customCheckpoint;
		final EditText et_systemCheckpoint, et_customCheckpoint;
		rg_Checkpoint = rootView.findViewById(R.id.rg_Checkpoint);
		rd_systemCheckpoint = rootView.findViewById(R.id.rd_systemCheckpoint);
		et_systemCheckpoint = rootView.findViewById(R.id.et_systemCheckpoint);
		rd_customCheckpoint = rootView.findViewById(R.id.rd_customCheckpoint);
		et_customCheckpoint = rootView.findViewById(R.id.et_customCheckpoint);
		// Built as titleCase of the brand, a space, the model, " - ", then the serial. It is
		// recomputed on every inflate rather than read from config.
		et_systemCheckpoint.setText(Util.titleCase(android.os.Build.BRAND) + " " + android.os.Build.MODEL + " - "
				+ android.os.Build.SERIAL);
		// 0 checks the system name and disables the custom field, so that field's click dialog
		// cannot open. 1 checks the custom name, and other values check neither. Both buttons are
		// set before the listener is attached, so loading does not save.
		int rg_Checkpoint_get = cfg.getrg_Checkpoint();
		switch (rg_Checkpoint_get) {
			case 0:
				rd_systemCheckpoint.setChecked(true);
				rd_customCheckpoint.setChecked(false);
				et_customCheckpoint.setEnabled(false);
				break;
			case 1:
				rd_systemCheckpoint.setChecked(false);
				rd_customCheckpoint.setChecked(true);

				break;
		}
		rg_Checkpoint.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				// Switching the source also copies the matching text into the active model: the
				// device string for system, and the stored custom name for custom.
				switch (checkedId) {
					case R.id.rd_systemCheckpoint:
						cfg.setrg_Checkpoint(0);
						et_customCheckpoint.setEnabled(false);
						cfg.setModel(et_systemCheckpoint.getText().toString());
						break;
					case R.id.rd_customCheckpoint:
						cfg.setrg_Checkpoint(1);
						et_customCheckpoint.setEnabled(true);
						cfg.setModel(cfg.getCustomModel());
						break;
				}
				cfg.saveConfig();
				cfg.RefreshConfig();
			}
		});
		// The custom name is changed through the dialog that opens when this field is clicked.
		et_customCheckpoint.setText(cfg.getCustomModel());
		et_customCheckpoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("กำหนด ชื่อเครื่อง/จุดตรวจ/สาขา ในแฟ้มข้อมูล");
				final EditText input = new EditText(v.getContext()); // Add a dialog component
				// Input is capped at 200 characters and opens with the current text, with the
				// cursor at the end.
				input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
				input.setText(et_customCheckpoint.getText().toString());
				input.setSelection(input.length(), input.length());
				builder.setView(input);
				builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					// OK removes one trailing backslash and turns every # into *, then stores the
					// result as both the custom name and the active model. For example, Gate\
					// becomes Gate and A#1 becomes A*1; a double trailing backslash loses only
					// one. The emptiness check guards the charAt call, which would throw on an
					// empty string.
					public void onClick(DialogInterface dialog, int which) {
						// drop a trailing backslash
						if (!input.getText().toString().matches("")
								&& input.getText().toString().charAt(input.getText().toString().length() - 1) == '\\')
							input.setText(input.getText().toString().substring(0, input.length() - 1));
						et_customCheckpoint.setText(input.getText().toString().replace("#", "*"));
						cfg.setCustomModel(et_customCheckpoint.getText().toString());
						cfg.setModel(et_customCheckpoint.getText().toString());
						cfg.saveConfig();
						cfg.RefreshConfig();
					}
				});
				builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel saves only when the dialog text was emptied, and then it
						// re-stores the unchanged field text. Edits typed before cancelling are
						// discarded.
						if (input.getText().toString().matches("")) {
							cfg.setCustomModel(et_customCheckpoint.getText().toString());
							cfg.setModel(et_customCheckpoint.getText().toString());
							cfg.saveConfig();
							cfg.RefreshConfig();
						}
					}
				});
				AlertDialog dialog = builder.create();
				// Touching outside does not dismiss the dialog. The back key still cancels it, and
				// that path runs neither button handler.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
		final EditText et_note = rootView.findViewById(R.id.et_note);
		et_note.setText(cfg.getDescription());
		et_note.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("เพิ่ม หมายเหตุ ในแฟ้มข้อมูล");

				// Add a dialog component
				final EditText input = new EditText(v.getContext());
				input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
				input.setText(et_note.getText().toString());
				input.setSelection(input.length(), input.length());
				builder.setView(input);
				builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Same steps as the name dialog without trimming a trailing backslash; #
						// still becomes *.
						et_note.setText(input.getText().toString().replace("#", "*"));
						cfg.setDescription(et_note.getText().toString());
						cfg.saveConfig();
						cfg.RefreshConfig();
					}
				});
				builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (input.getText().toString().matches("")) {
							cfg.setDescription(et_note.getText().toString());
							cfg.saveConfig();
							cfg.RefreshConfig();
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
		final CheckBox chk_autoAddMore = rootView.findViewById(R.id.chk_autoAddMore);
		chk_autoAddMore.setChecked(cfg.getAutoAddMore());
		// A CheckBox toggles before its click listener runs, so isChecked is already the new
		// state. Using a click listener rather than a checked-change listener keeps the setChecked
		// call above from triggering a save.
		chk_autoAddMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cfg.setAutoAddMore(chk_autoAddMore.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();
			}
		});
		// The photo and sound options follow the same click-then-save pattern.
		final CheckBox ckb_Photo = rootView.findViewById(R.id.ckb_Photo);
		ckb_Photo.setChecked(cfg.getPhoto());
		ckb_Photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cfg.setPhoto(ckb_Photo.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();
			}
		});
		// Writes the same sound flag that NIDCardSoundFragment edits.
		final CheckBox ckb_sound = rootView.findViewById(R.id.ckb_Sound);
		ckb_sound.setChecked(cfg.getSound());
		ckb_sound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cfg.setSound(ckb_sound.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();
			}
		});
		TableRow tTableResetCount = rootView.findViewById(R.id.tTableResetCount);
		tTableResetCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setMessage("โปรดยืนยันการล้างค่า 'ลำดับที่' และเริ่มต้นนับใหม่จากศูนย์");
				builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The reset writes the text 0 to read.cnt in the reader folder and sets
						// MainActivity's static counter label to six zeros. Nothing here goes
						// through saveConfig.
						Util.WriteTextFile(cfg.getNIDReaderFolder() + "/read.cnt", "0");
						MainActivity.tReadCount.setText("000000");

					}
				});
				builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
		TableRow tTableSetTitle = rootView.findViewById(R.id.tTableSetTitle);
		tTableSetTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(v.getContext(), HeaderSetting.class);
				// If HeaderSetting is already in the task, the activities above it are finished.
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear backstack
				startActivity(myIntent);
			}
		});

		final EditText et_totalAdd = rootView.findViewById(R.id.et_totalAdd);
		et_totalAdd.setText(cfg.getTotalAdd());
		et_totalAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("จำนวนช่องบันทึก 0-10");

				// Add a dialog component
				final EditText input = new EditText(v.getContext());
				// Entry is limited to two characters and digit keys only, with InputFilterMinMax
				// given the bounds 0 and 10.
				input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2), new InputFilterMinMax("0", "10")});
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
				input.setSingleLine(true);
				input.setText(et_totalAdd.getText().toString());
				input.setSelection(input.length(), input.length());
				builder.setView(input);
				builder.setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Empty input keeps the current value, and a two-digit entry with a
						// leading zero drops that zero: 07 becomes 7 and 00 becomes 0, while 10
						// stays. The # replacement matches the other dialogs, although the digit
						// keys cannot type #.
						String replace = input.getText().toString().replace("#", "*");
						if (replace.compareTo("") == 0) { // บันทึกเข้าค่าเดิมที่เก็บไว้
							replace = et_totalAdd.getText().toString();
						}
						// กรณีใส่ค่ามาสองหลัก ตามวันที่พิมพ์ไป แต่ต้องไม่เริ่มด้วยค่า "0"
						if (replace.length() == 2 && replace.startsWith("0")) {
							replace = String.valueOf(replace.charAt(1));
						}
						et_totalAdd.setText(replace);
						cfg.setTotalAdd(et_totalAdd.getText().toString());
						cfg.saveConfig();
						cfg.RefreshConfig();
					}
				});
				builder.setNegativeButton("ยกเลิก", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// As in the other dialogs, cancel writes only when the input is empty, and
						// then it re-stores the unchanged value.
						if (input.getText().toString().matches("")) {
							cfg.setTotalAdd(et_totalAdd.getText().toString());
							cfg.saveConfig();
							cfg.RefreshConfig();
						}
					}
				});
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});


		return rootView;
	}

}
