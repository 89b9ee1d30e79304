/*
 * A settings screen fragment that binds its checkboxes and radio groups to the shared ConfigApp
 * instance, and can also inspect and convert the encoding of the app's CSV export. Every control
 * change follows the same path: write the value into cfg, call saveConfig to persist it, then call
 * RefreshConfig. runFragment or runActivity attaches the fragment with a "position" argument, and
 * onCreateView builds and wires the whole view. The encoding tools work on a working copy under
 * the app folder's System directory, copy it back over the CSV, and update the format label and
 * the convert link.
 */
package dalmeRia;

import obroDex.ConfigApp;
import obroDex.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import rd.AThaiID.R;

/**
 * Every listener created in onCreateView captures views from the same root, so their enabled state
 * and labels only change while this view exists.
 */
public class NIDCardConfigFragment extends SettingMainFragmentLayout {

	/**
	 * Set at the start of onCreateView, before any listener is attached, so every click handler
	 * below can assume it is non-null.
	 */
	ConfigApp cfg;

	/**
	 * Removes whatever fragment currently holds SettingMainListFragment's tag, then puts this one
	 * into the detail container under that same tag. The next call can therefore find and remove
	 * it in turn.
	 */
	@Override
	public void runFragment(Activity a, int position) {
		FragmentManager fragManager = a.getFragmentManager();
		FragmentTransaction transaction = fragManager.beginTransaction();

		Fragment f = fragManager
				.findFragmentByTag(SettingMainListFragment.getFragmentTag());
		if (f != null) {
			transaction.remove(f);
		}

		// The index is stored under the key "position", the same key runActivity uses. This file
		// never reads it back.
		Bundle arguments = new Bundle();
		arguments.putInt("position", position);
		// setArguments must run before the transaction commits, because Android rejects new
		// arguments once the fragment has been added and its state saved.
		setArguments(arguments);

		// replace also clears any other fragment in the container, so the explicit remove above
		// only matters when the tagged fragment sits in a different container.
		transaction.replace(R.id.reader_setting_main_detail_fragment_container,
				this, SettingMainListFragment.getFragmentTag());
		transaction.commit();

	}

	/**
	 * Used when the screen runs as its own activity. It sets the activity's layout and then adds
	 * this fragment into the container with the same id.
	 */
	void runActivity(Activity a) {
		a.setContentView(R.layout.nidsetting_config_details_container);

		// If the launching intent carries no "position" extra, the value defaults to 0.
		int position = a.getIntent().getIntExtra(
				"position", 0);

		FragmentTransaction transaction = a.getFragmentManager()
				.beginTransaction();
		Bundle arguments = new Bundle();
		arguments.putInt("position", position);

		setArguments(arguments);

		transaction.add(R.id.nidsetting_config_details_container, this);
		transaction.commit();

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		final View rootView = inflater.inflate(
				R.layout.nidsetting_config_details_container, container, false);

		cfg = ConfigApp.getConfigApp();
		final RadioGroup rg_save = rootView.findViewById(R.id.rg_save);
		final RadioButton rd_NID = rootView.findViewById(R.id.rd_NID);
		final RadioButton rd_Th = rootView.findViewById(R.id.rd_Th);
		final RadioButton rd_Name_LastEn = rootView.findViewById(R.id.rd_Name_LastEn);
		final RadioButton rd_Last_NameEn = rootView.findViewById(R.id.rd_Last_NameEn);
		final RadioButton rd_Head2 = rootView.findViewById(R.id.rd_Head2);
		final TextView hd_Save=rootView.findViewById(R.id.hd_Save);
		
		// The naming radio group is enabled only when at least one of the photo, data, card or
		// text auto-save flags is on; the CSV and last-only flags are ignored. For example, if
		// only CSV auto-save is on, all five buttons and the header turn grey and are disabled.
		if(!cfg.getAutoSavePhoto() && !cfg.getAutoSaveData() && !cfg.getAutoSaveCard() && !cfg.getAutoSaveText()){//disable
			// The cast assumes every child of rg_save is a RadioButton. Any other child type would
			// throw ClassCastException here.
			for(int i=0;i<rg_save.getChildCount();i++)
				((RadioButton)rg_save.getChildAt(i)).setEnabled(false);	
			rd_NID.setTextColor(Color.GRAY);
			rd_Th.setTextColor(Color.GRAY);
			rd_Name_LastEn.setTextColor(Color.GRAY);
			rd_Last_NameEn.setTextColor(Color.GRAY);
			rd_Head2.setTextColor(Color.GRAY);
			hd_Save.setTextColor(Color.GRAY);
		}else{ //enable
			for(int i=0;i<rg_save.getChildCount();i++)
				((RadioButton)rg_save.getChildAt(i)).setEnabled(true);
			// C1 is the colour that marks the enabled state; the same colour is restored in every
			// enable branch below.
			rd_NID.setTextColor(getResources().getColor(R.color.C1));
			rd_Th.setTextColor(getResources().getColor(R.color.C1));
			rd_Name_LastEn.setTextColor(getResources().getColor(R.color.C1));
			rd_Last_NameEn.setTextColor(getResources().getColor(R.color.C1));
			rd_Head2.setTextColor(getResources().getColor(R.color.C1));
			hd_Save.setTextColor(getResources().getColor(R.color.C1));
		}
		
		//ckb_auto_save_csv
		final CheckBox ckb_auto_save_csv = rootView.findViewById(R.id.ckb_auto_save_csv);
		// The box starts from the stored flag. The listener uses click rather than check-change,
		// so this call does not trigger a save.
		ckb_auto_save_csv.setChecked(cfg.getAutoSaveCSV());
		ckb_auto_save_csv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean ckb_Check = ((CheckBox) v).isChecked();
				// By the time onClick runs, the click has already toggled the box, so isChecked
				// returns the new value. saveConfig runs before RefreshConfig in every handler.
				cfg.setAutoSaveCSV(ckb_auto_save_csv.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();	
			}
		});	
		
		//ckb_auto_save_data 
		final CheckBox ckb_auto_save_data = rootView.findViewById(R.id.ckb_auto_save_data);
		ckb_auto_save_data.setChecked(cfg.getAutoSaveData());
		ckb_auto_save_data.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    CheckBox ckb_Check = ((CheckBox) v);
				boolean ckb = ckb_Check.isChecked();
				// Persists the data flag first, so any later reads of cfg see the updated state.
				cfg.setAutoSaveData(ckb_auto_save_data.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();	
				
				
				boolean ckb_Check1 = ckb_Check.isChecked();
				// Repeats the enable rule from view creation, but uses this box's own new value in
				// place of the data flag. Example: unchecking data while photo, card and text are
				// all off disables the group; if any of them is on, the group stays enabled.
				if(!ckb_Check1 &&!cfg.getAutoSavePhoto() && !cfg.getAutoSaveCard()  && !cfg.getAutoSaveText()){//disable
					for(int i=0;i<rg_save.getChildCount();i++)
						((RadioButton)rg_save.getChildAt(i)).setEnabled(false);	
					rd_NID.setTextColor(Color.GRAY);
					rd_Th.setTextColor(Color.GRAY);
					rd_Name_LastEn.setTextColor(Color.GRAY);
					rd_Last_NameEn.setTextColor(Color.GRAY);
					rd_Head2.setTextColor(Color.GRAY);
					hd_Save.setTextColor(Color.GRAY);
				}else{ //enable
					for(int i=0;i<rg_save.getChildCount();i++)
						((RadioButton)rg_save.getChildAt(i)).setEnabled(true);
					rd_NID.setTextColor(getResources().getColor(R.color.C1));
					rd_Th.setTextColor(getResources().getColor(R.color.C1));
					rd_Name_LastEn.setTextColor(getResources().getColor(R.color.C1));
					rd_Last_NameEn.setTextColor(getResources().getColor(R.color.C1));
					rd_Head2.setTextColor(getResources().getColor(R.color.C1));
					hd_Save.setTextColor(getResources().getColor(R.color.C1));
				}
			}
		});	
		
		//ckb_auto_save_text
		CheckBox ckb_auto_save_text = rootView.findViewById(R.id.ckb_auto_save_text);
		ckb_auto_save_text.setChecked(cfg.getAutoSaveText());
		ckb_auto_save_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox ckb_Check = ((CheckBox) v);
				boolean ckb = ckb_Check.isChecked();
				cfg.setAutoSaveText(ckb_auto_save_text.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();	
				
				boolean ckb_Check1 = ckb_Check.isChecked();
				// Same rule as the data handler, with the text box's own value taking the place of
				// the text flag.
				if(!ckb_Check1 &&!cfg.getAutoSavePhoto() && !cfg.getAutoSaveCard()  && !cfg.getAutoSaveData()){//disable
					for(int i=0;i<rg_save.getChildCount();i++)
						((RadioButton)rg_save.getChildAt(i)).setEnabled(false);	
					rd_NID.setTextColor(Color.GRAY);
					rd_Th.setTextColor(Color.GRAY);
					rd_Name_LastEn.setTextColor(Color.GRAY);
					rd_Last_NameEn.setTextColor(Color.GRAY);
					rd_Head2.setTextColor(Color.GRAY);
					hd_Save.setTextColor(Color.GRAY);
				}else{ //enable
					for(int i=0;i<rg_save.getChildCount();i++)
						((RadioButton)rg_save.getChildAt(i)).setEnabled(true);
					rd_NID.setTextColor(getResources().getColor(R.color.C1));
					rd_Th.setTextColor(getResources().getColor(R.color.C1));
					rd_Name_LastEn.setTextColor(getResources().getColor(R.color.C1));
					rd_Last_NameEn.setTextColor(getResources().getColor(R.color.C1));
					rd_Head2.setTextColor(getResources().getColor(R.color.C1));
					hd_Save.setTextColor(getResources().getColor(R.color.C1));
				}
			}
		});	
		
		//ckb_auto_save_photo
		CheckBox ckb_auto_save_photo = rootView.findViewById(R.id.ckb_auto_save_photo);
		ckb_auto_save_photo.setChecked(cfg.getAutoSavePhoto());
		ckb_auto_save_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    CheckBox ckb_Check = ((CheckBox) v);
				boolean ckb = ckb_Check.isChecked();
				cfg.setAutoSavePhoto(ckb_auto_save_photo.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();	
				
				boolean ckb_Check1 = ckb_Check.isChecked();
				// Same rule, with the photo box's value taking the place of the photo flag.
				if(!ckb_Check1 &&!cfg.getAutoSaveData() && !cfg.getAutoSaveCard()  && !cfg.getAutoSaveText()){//disable
					for(int i=0;i<rg_save.getChildCount();i++)
						((RadioButton)rg_save.getChildAt(i)).setEnabled(false);	
					rd_NID.setTextColor(Color.GRAY);
					rd_Th.setTextColor(Color.GRAY);
					rd_Name_LastEn.setTextColor(Color.GRAY);
					rd_Last_NameEn.setTextColor(Color.GRAY);
					rd_Head2.setTextColor(Color.GRAY);
					hd_Save.setTextColor(Color.GRAY);
				}else{ //enable
					for(int i=0;i<rg_save.getChildCount();i++)
						((RadioButton)rg_save.getChildAt(i)).setEnabled(true);
					rd_NID.setTextColor(getResources().getColor(R.color.C1));
					rd_Th.setTextColor(getResources().getColor(R.color.C1));
					rd_Name_LastEn.setTextColor(getResources().getColor(R.color.C1));
					rd_Last_NameEn.setTextColor(getResources().getColor(R.color.C1));
					rd_Head2.setTextColor(getResources().getColor(R.color.C1));
					hd_Save.setTextColor(getResources().getColor(R.color.C1));
				}
				
				
				
			}
		});	
		
		//ckb_auto_save_card
		final CheckBox ckb_auto_save_card = rootView.findViewById(R.id.ckb_auto_save_card);
		ckb_auto_save_card.setChecked(cfg.getAutoSaveCard());
		ckb_auto_save_card.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {		
			    CheckBox ckb_Check = ((CheckBox) v);
				boolean ckb = ckb_Check.isChecked();
				cfg.setAutoSaveCard(ckb_auto_save_card.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();	
				
				boolean ckb_Check1 = ckb_Check.isChecked();
				// Same rule, with the card box's value taking the place of the card flag.
				if(!ckb_Check1 &&!cfg.getAutoSaveData() && !cfg.getAutoSavePhoto()  && !cfg.getAutoSaveText()){//disable
					for(int i=0;i<rg_save.getChildCount();i++)
						((RadioButton)rg_save.getChildAt(i)).setEnabled(false);	
					rd_NID.setTextColor(Color.GRAY);
					rd_Th.setTextColor(Color.GRAY);
					rd_Name_LastEn.setTextColor(Color.GRAY);
					rd_Last_NameEn.setTextColor(Color.GRAY);
					rd_Head2.setTextColor(Color.GRAY);
					hd_Save.setTextColor(Color.GRAY);
				}else{ //enable
					for(int i=0;i<rg_save.getChildCount();i++)
						((RadioButton)rg_save.getChildAt(i)).setEnabled(true);
					rd_NID.setTextColor(getResources().getColor(R.color.C1));
					rd_Th.setTextColor(getResources().getColor(R.color.C1));
					rd_Name_LastEn.setTextColor(getResources().getColor(R.color.C1));
					rd_Last_NameEn.setTextColor(getResources().getColor(R.color.C1));
					rd_Head2.setTextColor(getResources().getColor(R.color.C1));
					hd_Save.setTextColor(getResources().getColor(R.color.C1));
				}
			}
		});	
		
		//ckb_auto_save_lastonly
		CheckBox ckb_auto_save_lastonly = rootView.findViewById(R.id.ckb_auto_save_lastonly);
		// The last-only flag is saved like the others, but it does not affect whether the naming
		// group is enabled.
		ckb_auto_save_lastonly.setChecked(cfg.getAutoSaveLastOnly());
		ckb_auto_save_lastonly.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox ckb_Check = ((CheckBox) v);
				boolean ckb = ckb_Check.isChecked();
				cfg.setAutoSaveLastOnly(ckb_auto_save_lastonly.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();	
			}
		});	
		
		//rg_save
		
		switch (cfg.getrg_NIDName()) {
		case 0:
			rd_NID.setChecked(true);
			rd_Th.setChecked(false);
			rd_Name_LastEn.setChecked(false);
			rd_Last_NameEn.setChecked(false);
			rd_Head2.setChecked(false);
			break;
		case 1:
			rd_NID.setChecked(false);
			rd_Th.setChecked(true);
			rd_Name_LastEn.setChecked(false);
			rd_Last_NameEn.setChecked(false);
			rd_Head2.setChecked(false);
			break;
		case 2:
			rd_NID.setChecked(false);
			rd_Th.setChecked(false);
			rd_Name_LastEn.setChecked(true);
			rd_Last_NameEn.setChecked(false);
			rd_Head2.setChecked(false);
			break;
		case 3:
			rd_NID.setChecked(false);
			rd_Th.setChecked(false);
			rd_Name_LastEn.setChecked(false);
			rd_Last_NameEn.setChecked(true);
			rd_Head2.setChecked(false);
			break;
		case 4:
			rd_NID.setChecked(false);
			rd_Th.setChecked(false);
			rd_Name_LastEn.setChecked(false);
			rd_Last_NameEn.setChecked(false);
			rd_Head2.setChecked(true);
			break;
		}
		// Translates the checked button id back into the same 0 to 4 index used above. An
		// unrecognised id leaves the stored index unchanged, but the config is still saved and
		// refreshed.
		rg_save.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId) {
				case R.id.rd_NID:
					cfg.setrg_NIDName(0);
					break;
				case R.id.rd_Th:
					cfg.setrg_NIDName(1);
					break;
				case R.id.rd_Name_LastEn:
					cfg.setrg_NIDName(2);
					break;
				case R.id.rd_Last_NameEn:
					cfg.setrg_NIDName(3);
					break;
				case R.id.rd_Head2:
					cfg.setrg_NIDName(4);
					break;
				}
				cfg.saveConfig();
				cfg.RefreshConfig();

			}
		});
		
		
		
		//rg_csv
		final RadioGroup csvGroup = rootView.findViewById(R.id.rg_csv);
		final RadioButton rdCsvAndroid = rootView.findViewById(R.id.rd_csv_android);
		final RadioButton rdCsvPc = rootView.findViewById(R.id.rd_csv_pc);
		final RadioButton rdCsvUser = rootView.findViewById(R.id.rd_csv_user);
		final RadioButton rdCsvXp = rootView.findViewById(R.id.rd_csv_xp);
		final RadioButton rdCsv7 = rootView.findViewById(R.id.rd_csv_7);
		final TextView txt_path_csv = rootView.findViewById(R.id.txt_path_csv);

		// The stored index order is android 0, pc 1, xp 2, 7 3, user 4; this differs from the
		// order in which the buttons are looked up. Only index 4 enables the path field.
		switch (cfg.getrg_csv()) {
		case 0:
			rdCsvAndroid.setChecked(true);
			rdCsvPc.setChecked(false);
			rdCsvXp.setChecked(false);
			rdCsv7.setChecked(false);
			rdCsvUser.setChecked(false);
			txt_path_csv.setEnabled(false);
			break;
		case 1:
			rdCsvAndroid.setChecked(false);
			rdCsvPc.setChecked(true);
			rdCsvXp.setChecked(false);
			rdCsv7.setChecked(false);
			rdCsvUser.setChecked(false);
			txt_path_csv.setEnabled(false);
			break;
		case 2:
			rdCsvAndroid.setChecked(false);
			rdCsvPc.setChecked(false);
			rdCsvXp.setChecked(true);
			rdCsv7.setChecked(false);
			rdCsvUser.setChecked(false);
			txt_path_csv.setEnabled(false);
			break;
		case 3:
			rdCsvAndroid.setChecked(false);
			rdCsvPc.setChecked(false);
			rdCsvXp.setChecked(false);
			rdCsv7.setChecked(true);
			rdCsvUser.setChecked(false);
			txt_path_csv.setEnabled(false);
			break;
		case 4:
			rdCsvAndroid.setChecked(false);
			rdCsvPc.setChecked(false);
			rdCsvXp.setChecked(false);
			rdCsv7.setChecked(false);
			rdCsvUser.setChecked(true);
			txt_path_csv.setEnabled(true);
			break;
		}

		// Keeps the path field's enabled state in step with the selection, so a path can only be
		// edited while the user option is chosen.
		csvGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rd_csv_android:
					cfg.setrg_csv(0);
					txt_path_csv.setEnabled(false);
					break;
				case R.id.rd_csv_pc:
					cfg.setrg_csv(1);
					txt_path_csv.setEnabled(false);
					break;
				case R.id.rd_csv_xp:
					cfg.setrg_csv(2);
					txt_path_csv.setEnabled(false);
					break;
				case R.id.rd_csv_7:
					cfg.setrg_csv(3);
					txt_path_csv.setEnabled(false);
					break;
				case R.id.rd_csv_user:
					cfg.setrg_csv(4);
					txt_path_csv.setEnabled(true);
					break;
				}
				cfg.saveConfig();
				cfg.RefreshConfig();
			}
		});// end rg_csv

		//Path
		txt_path_csv.setText(cfg.getPath_csv());
		txt_path_csv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle("");
				final EditText input = new EditText(v.getContext());
				// The editor is capped at 256 characters and prefilled with the current path. The
				// cursor is placed at the end.
				input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(256) });
				input.setText(txt_path_csv.getText().toString());
				input.setSelection(input.length(), input.length());
				builder.setView(input);
				builder.setPositiveButton("",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// matches("") is true only for empty input. Non-empty input loses
								// exactly one trailing slash or backslash before it is saved. For
								// example, "/sdcard/out/" becomes "/sdcard/out", but "a//" becomes
								// "a/".
								if (!input.getText().toString().matches("")) {
									if (input.getText().toString().charAt(input.getText().toString().length()-1) == '\\'
										|| input.getText().toString().charAt(input.getText().toString().length()-1) == '/') {
										input.setText(input.getText().toString().substring(0, input.length()-1));
									}
									txt_path_csv.setText(input.getText());
									cfg.setPath_csv(txt_path_csv.getText().toString());
									cfg.saveConfig();
									cfg.RefreshConfig();
								}else {
									// Confirming with an empty editor clears the displayed path
									// and stores the empty value.
									txt_path_csv.setText("");
									cfg.setPath_csv(txt_path_csv.getText().toString());
									cfg.saveConfig();
									cfg.RefreshConfig();
								}
							}
					});

				builder.setNegativeButton("",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel writes to the config only when the editor is empty, and
								// then it re-saves the path that is already displayed. Any other
								// edit is discarded.
								if(input.getText().toString().matches("")){
									cfg.setPath_csv(txt_path_csv.getText().toString());
									cfg.saveConfig();
									cfg.RefreshConfig();
								}
								}
					});
				AlertDialog dialog = builder.create();
				// Touching outside the dialog does not close it, so it ends only through one of
				// its two buttons.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});

		//ckb_Excel_Comp
		CheckBox ckb_Excel_Comp = rootView.findViewById(R.id.ckb_Excel_Comp);
		ckb_Excel_Comp.setChecked(cfg.getExcel_Comp());
		ckb_Excel_Comp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the box rather than v, but both refer to the same view, which already
				// holds the toggled value.
				cfg.setExcel_Comp(ckb_Excel_Comp.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();	
			}
		});
		
		//UTF-8
		final TextView txt_formatSave=rootView.findViewById(R.id.txt_formatSave);
		final TextView tv_UTF=rootView.findViewById(R.id.tv_UTF);
		final  TextView tvRecoverCsv = rootView.findViewById(R.id.tv_recoverCSV);
		
		// Reads the first three bytes of the CSV to choose which conversion direction the
		// confirmation message describes. If the file is missing, the exception is caught, no
		// message is set, and the dialog is still shown.
		tv_UTF.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SimpleDateFormat df_csv = new SimpleDateFormat("", Locale.getDefault());
				String currentTS = df_csv.format(new Date());
				AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
				
				try {
					File DIR_CsoFile =new File(Environment.getExternalStorageDirectory()+"/"+cfg.AppName+"/AThaiID.csv");
					// These three bytes are the UTF-8 byte-order mark. A file that starts with
					// them is treated as UTF-8, and any other file as Windows-874.
					byte[] BOM={(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
					byte[] check=new byte[3];
					FileInputStream Rd=new FileInputStream(DIR_CsoFile);
					// The return value of read is ignored. If the file is shorter than three
					// bytes, the unread slots stay zero, so it compares as having no byte-order
					// mark.
					Rd.read(check, 0,3);	
				    Rd.close();
					if(Arrays.equals(check,BOM) || Arrays.equals(check,BOM))
						b.setMessage("แปลงรหัสภาษาไทยในแฟ้ม CSV"+"\n"+"UTF-8 >> Windows-874");						
					else 
						b.setMessage("แปลงรหัสภาษาไทยในแฟ้ม CSV"+"\n"+"Windows-874 >> UTF-8");	

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}				
				
				   b.setPositiveButton("", new DialogInterface.OnClickListener() {
						
						 // These fields are initialised when the listener object is built, not on
						 // each click. CSOFile is the working copy and CSVFile is the exported
						 // file.
						 File CSOFile = new File(Environment.getExternalStorageDirectory()+"/"+cfg.AppName+"/System/AThaiID.cso");
						 File CSVFile = new File(Environment.getExternalStorageDirectory()+"/"+cfg.AppName+"/AThaiID.csv");
						 byte[] BOM={(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
						 byte[] headCSO=new byte[4];
						 byte[] headCSV=new byte[4];
						 
						 ConfigApp mConfigApp = ConfigApp.getConfigApp();	
						 
						@Override
					public void onClick(DialogInterface dialog, int which) {
						// This is the same path as CSOFile; the conversion steps below read from
						// it and rename it.
						File currentFile = new File(Environment.getExternalStorageDirectory()+"/"+cfg.AppName+"/System/AThaiID.cso");
						try {
							// Makes sure a working copy exists before converting. If neither file
							// exists, it creates one holding the byte-order mark followed by the
							// header from getHeadCSV.
							if(!CSOFile.exists())
							{	
								if(!CSVFile.exists()){
							 		CSOFile.createNewFile();
							 		// The byte-order mark is written by one stream. The header is
							 		// then written by a second stream opened in append mode, so
							 		// the header follows the mark.
							 		FileOutputStream getBOM =new FileOutputStream(CSOFile);
							 		getBOM.write(BOM);
							 		OutputStreamWriter fileCSO = new OutputStreamWriter(new FileOutputStream(CSOFile, true),"UTF-8");
							 		BufferedWriter WriCSO = new BufferedWriter(fileCSO);
							 		WriCSO.append(mConfigApp.getHeadCSV());
							 		WriCSO.flush();
							 		WriCSO.close();								  							    					
							 	  }else{
							 		  	FileInputStream Rd=new FileInputStream(CSVFile);
							 			Rd.read(headCSV, 0,4);
							 			Rd.close();
		
							 			// Depending on this header check, the working copy is
							 			// either given a fresh mark and header or becomes a
							 			// byte-for-byte copy of the CSV.
							 			if(!Arrays.equals(headCSV,BOM) && !Arrays.equals(headCSV,BOM)){
						 			  		CSOFile.createNewFile();
								 	  		FileOutputStream getBOM =new FileOutputStream(CSOFile);
								 	  		getBOM.write(BOM);
								 	  		OutputStreamWriter fileCSO = new OutputStreamWriter(new FileOutputStream(CSOFile, true),"UTF-8");
								 	  		BufferedWriter WriCSO = new BufferedWriter(fileCSO);
								 	  		WriCSO.append(mConfigApp.getHeadCSV());
								 	  		WriCSO.flush();
								 	  		WriCSO.close();
							 			  }
										else{
											Util.copyFile(CSVFile, CSOFile);												
										}  							   					
							 	  }
							  }
							}catch (IOException e) {
								e.printStackTrace();
							}				
						try {
					    		byte[] chB_=new byte[3];
								FileInputStream Rd=new FileInputStream(currentFile);
								Rd.read(chB_, 0,3);
								Rd.close();
								  // No byte-order mark means the file is decoded as Windows-874,
								  // rewritten in UTF-8 with the mark, and the labels are switched
								  // so the next offer is the reverse conversion.
								  if(!Arrays.equals(chB_,BOM)){//Windows-874 => UTF-8
										StringBuilder rst = new StringBuilder();
										long start = System.currentTimeMillis();
										BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile),"windows-874"));
										String rr;
										File perWT;
										try {
										String line;
											while ((line = br.readLine()) != null) {
										        // The separator is added only between lines, so
										        // every line ending becomes CRLF and the trailing
										        // newline is dropped. For example, lines "a" and "b"
										        // become "a\r\nb".
										        if (rst.length() != 0) rst.append("\r\n");
										        rst.append(line);
										    }
											rr = new String(rst.toString());
										    long end = System.currentTimeMillis();
										    double elapsedMs=end-start;
										    double elapsedSec=elapsedMs/1000;
										    String elapsedText= String.format("", elapsedSec);
										    
											// The original is moved aside as a Windows-874 backup
											// in the app folder. This frees the working-copy path
											// so createNewFile below makes a new, empty file.
											perWT=new File(Environment.getExternalStorageDirectory()+"/"+cfg.AppName+"/AThaiID_Backup_Windows-874.csv");
											currentFile.renameTo(perWT);
										}catch (Exception e) {
											// If reading fails, the click ends here, before the
											// final copy onto the CSV, so the CSV is left as it
											// was.
											return;
										}
										    File CSOFile = new File(Environment.getExternalStorageDirectory()+"/"+cfg.AppName+"/System/AThaiID.cso");
										   try{
													CSOFile.createNewFile();
													FileOutputStream getBOM =new FileOutputStream(CSOFile);
											 		getBOM.write(BOM);
													OutputStreamWriter filecs1 = new OutputStreamWriter(new FileOutputStream(CSOFile, true),"UTF-8");
													BufferedWriter WriterC_1 = new BufferedWriter(filecs1);
													WriterC_1.append(rr);
													WriterC_1.flush();
													WriterC_1.close();
													txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: UTF-8");
													tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น Windows-874");
													tv_UTF.setClickable(true);
													tv_UTF.setTextColor(getResources().getColor(R.color.C1));
										   	}catch (Exception e) {
										    		// If writing fails, the backup is renamed back to
										    		// the working-copy path, which restores the original
										    		// file.
										    		perWT.renameTo(CSOFile);
											}
									
								 }else{//UTF-8 => Windows-874
										StringBuilder rst = new StringBuilder();
										long start = System.currentTimeMillis();
										BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile),"UTF-8"));
										String rs1;
										File perUTF;
										try {
											String line;
												while ((line = br.readLine()) != null) {
											           // InputStreamReader keeps a leading byte-order mark
											           // as the character U+FEFF. It is stripped only while
											           // nothing has been collected yet, so it does not end
											           // up in the converted text.
											           if (rst.length() != 0) rst.append("\r\n");
											           else if(line.charAt(0)=='\ufeff')//remove the BOM from the first line
											        	   line =line.substring(1);												           
											        rst.append(line);											       
											    }
											rs1 = new String(rst.toString());
										    long end = System.currentTimeMillis();
										    double elapsedMs=end-start;
										    double elapsedSec=elapsedMs/1000;
										    String elapsedText= String.format("", elapsedSec);
											// The UTF-8 original is moved aside as its own backup
											// before the working copy is recreated.
											perUTF=new File(Environment.getExternalStorageDirectory()+"/"+cfg.AppName+"/AThaiID_Backup_UTF-8.csv");
											currentFile.renameTo(perUTF);
										}catch (Exception e) {
											return;
										}
										    File CSOFile = new File(Environment.getExternalStorageDirectory()+"/"+cfg.AppName+"/System/AThaiID.cso");										    	
										    try{
										    		CSOFile.createNewFile();
													// Nothing is written ahead of the text in this
													// direction. The result therefore has no byte-order
													// mark, and the next click detects it as Windows-874
													// and offers to convert it back.
													OutputStreamWriter filecs1 = new OutputStreamWriter(new FileOutputStream(CSOFile, true),"windows-874");
													BufferedWriter WriterC_1 = new BufferedWriter(filecs1);
													WriterC_1.append(rs1);
													WriterC_1.flush();
													WriterC_1.close();
													txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: Windows-874");
													tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น UTF-8");
													tv_UTF.setClickable(true);
													tv_UTF.setTextColor(getResources().getColor(R.color.C1));
										    }catch (Exception e) {
										    		// A failed write puts the UTF-8 backup back in place
										    		// of the working copy.
										    		perUTF.renameTo(CSOFile);
											}
								 }
						}catch (IOException e) {
							e.printStackTrace();
							return;
						}
					 	  		try{											
					 			// This runs after either branch, including after a write failure
					 			// was handled, and copies the working copy over the CSV so both
					 			// files match. The early returns above skip it.
					 			Util.copyFile(CSOFile, CSVFile);																  
					 			}catch (IOException e){
					 				e.printStackTrace();
					 			}
						}
				});
				   b.setNegativeButton("", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						            dialog.dismiss();
						    }
				});	
		        b.show();
			}
		});
		
		// Rebuilds the working copy when it is missing, using the same rules as the convert
		// action. It then copies the working copy over the CSV and refreshes the format label.
		tvRecoverCsv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
				b.setMessage("กู้คืนแฟ้ม CSV ที่อาจเสียหาย");
				b.setPositiveButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File DIR_CsoFile =new File(Environment.getExternalStorageDirectory() + "/" + cfg.AppName + "/System/AThaiID.cso");
						File DIR_CsvFile =new File(Environment.getExternalStorageDirectory() + "/" + cfg.AppName + "/AThaiID.csv");
						byte[] BOM ={(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
						byte[] headCSO =new byte[4];
						ConfigApp mConfigApp = ConfigApp.getConfigApp();	
						try {
							
							// An existing working copy is left untouched and becomes the source
							// for the copy below.
							if(DIR_CsoFile.exists()){
								//สำรองข้อมูล cso เป็นCSV
							}else{
								if(!DIR_CsvFile.exists()){
									DIR_CsoFile.createNewFile();
									FileOutputStream getBOM =new FileOutputStream(DIR_CsoFile);
							 		getBOM.write(BOM);
							 		OutputStreamWriter fileCSO =new OutputStreamWriter(new FileOutputStream(DIR_CsoFile, true), "UTF-8");
							 		BufferedWriter WriCSO =new BufferedWriter(fileCSO);
							 		WriCSO.append(mConfigApp.getHeadCSV());
							 		WriCSO.flush();
							 		WriCSO.close();
								}else{
									FileInputStream Rd =new FileInputStream(DIR_CsvFile);
						  			Rd.read(headCSO, 0,4);
						  			Rd.close();

						  			if(!Arrays.equals(headCSO,BOM) && !Arrays.equals(headCSO,BOM)){
						  				DIR_CsoFile.createNewFile();
										FileOutputStream getBOM =new FileOutputStream(DIR_CsoFile);
										getBOM.write(BOM);
										OutputStreamWriter fileCSO =new OutputStreamWriter(new FileOutputStream(DIR_CsoFile, true), "UTF-8");
										BufferedWriter WriCSO =new BufferedWriter(fileCSO);
										WriCSO.append(mConfigApp.getHeadCSV());
										WriCSO.flush();
										WriCSO.close();
						  			}else
						  				Util.copyFile(DIR_CsvFile, DIR_CsoFile);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
						// Copies the working copy over the CSV. When the working copy still does
						// not exist, the IOException skips the label refresh as well.
						Util.copyFile(DIR_CsoFile, DIR_CsvFile);
						// The working copy is inspected if it exists, otherwise the CSV. If
						// neither exists, the UTF-8 label is shown and the convert link is greyed
						// out and made unclickable.
						if(DIR_CsoFile.exists()){
								FileInputStream Rd =new FileInputStream(DIR_CsoFile);
					  			Rd.read(BOM, 0,3);
					  			Rd.close();
					  			if(!Arrays.equals(BOM,new byte[]{}) && !Arrays.equals(BOM,new byte[]{})){
					  				txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: Windows-874");
					  				tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น UTF-8");
										tv_UTF.setClickable(true);
										tv_UTF.setTextColor(getResources().getColor(R.color.C1));
					  			}else{
					  				txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: UTF-8");
					  				tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น Windows-874");
										tv_UTF.setClickable(true);
										tv_UTF.setTextColor(getResources().getColor(R.color.C1));
					  			}
							}else{
								if(DIR_CsvFile.exists()){
									FileInputStream Rd =new FileInputStream(DIR_CsvFile);
						  			Rd.read(BOM, 0,3);
						  			Rd.close();
						  			if(!Arrays.equals(BOM,new byte[]{}) && !Arrays.equals(BOM,new byte[]{})){
						  				txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: Windows-874");
						  				tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น UTF-8");
										tv_UTF.setClickable(true);
										tv_UTF.setTextColor(getResources().getColor(R.color.C1));
						  			}else{
						  				txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: UTF-8");
						  				tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น Windows-874");
										tv_UTF.setClickable(true);
										tv_UTF.setTextColor(getResources().getColor(R.color.C1));
						  			}
								}else{
									txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: UTF-8");
					  				tv_UTF.setClickable(false);
									tv_UTF.setTextColor(Color.GRAY);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
				b.setNegativeButton("", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				        dialog.dismiss();
				    }
				});	
				b.show();
			}
		});
		
		// Sets the initial label state when the view is created, preferring the working copy over
		// the CSV. A leading byte-order mark shows the UTF-8 label and offers conversion to
		// Windows-874; anything else shows the Windows-874 label and offers conversion to UTF-8.
		try {
			File DIR_CsoFile =new File(Environment.getExternalStorageDirectory()+"/"+cfg.AppName+"/System/AThaiID.cso");
			File DIR_CsvFile =new File(Environment.getExternalStorageDirectory() + "/" + cfg.AppName + "/AThaiID.csv");
			if(!DIR_CsoFile.exists()){
				// With no file at all there is nothing to convert, so the link is disabled until
				// one of the files exists.
				if(!DIR_CsvFile.exists()){
					txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: UTF-8");
					tv_UTF.setClickable(false);
					tv_UTF.setTextColor(Color.GRAY);
				}else{			
					byte[] check=new byte[3];
					byte[] BOM ={(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
					FileInputStream Rd =new FileInputStream(DIR_CsvFile);
					Rd.read(check, 0,3);	
		 			Rd.close();
		 			if(!Arrays.equals(check,BOM) && !Arrays.equals(check,BOM)){
		 				txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: Windows-874");
		 				tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น UTF-8");
						tv_UTF.setClickable(true);
						tv_UTF.setTextColor(getResources().getColor(R.color.C1));
		 			}else{
		 				txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: UTF-8");
		 				tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น Windows-874");
						tv_UTF.setClickable(true);
						tv_UTF.setTextColor(getResources().getColor(R.color.C1));		 				
		 			}
				}				
			}else{				
				byte[] check=new byte[3];
				byte[] BOM ={(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
				FileInputStream Rd =new FileInputStream(DIR_CsoFile);
				Rd.read(check, 0,3);	
		 			Rd.close();
	 			if(!Arrays.equals(check,BOM) && !Arrays.equals(check,BOM)){
	 				txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: Windows-874");
	 				tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น UTF-8");
					tv_UTF.setClickable(true);
					tv_UTF.setTextColor(getResources().getColor(R.color.C1));
	 			}else{
	 				txt_formatSave.setText("รหัสภาษาไทยในแฟ้ม CSV: UTF-8");
	 				tv_UTF.setText("> แปลงรหัสภาษาไทยเป็น Windows-874");
					tv_UTF.setClickable(true);
					tv_UTF.setTextColor(getResources().getColor(R.color.C1));		 				
	 			}
			}
		} catch (IOException e) {
			// If a read fails, the labels keep whatever the layout or the earlier branches set.
			e.printStackTrace();
		}

		// The view returned here holds every listener set up above. Each one writes straight into
		// the config singleton, so nothing needs saving when the fragment is destroyed.
		return rootView;
	}

}
