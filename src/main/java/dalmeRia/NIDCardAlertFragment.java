/*
 * Builds the alert settings page by tying each checkbox and text field of the nidsetting_alert
 * layout to one ConfigApp setting. Each setting is passed as a small Flag or Value object that
 * wraps a getter and a setter. With these, the two bind helpers can load the current value into a
 * view and write the user's changes back without knowing which setting it is. The helpers and both
 * types are package-visible and static, and NIDCardBluetoothFragment reuses them. All listeners
 * share the one ConfigApp fetched in onCreateView.
 */
package dalmeRia;

import obroDex.ConfigApp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import rd.AThaiID.R;

/**
 * Page of the alerts checked when a card is read: the master switch, the age, birth-date, card,
 * address, ID and sex rules with their values. Every change saves and refreshes the config.
 */
public class NIDCardAlertFragment extends SettingMainFragmentLayout {

	/** One boolean setting of ConfigApp. */
	interface Flag {
		/**
		 * Reads the setting's current value; called once, when the checkbox is bound.
		 */
		boolean get(ConfigApp cfg);

		/**
		 * Stores the value in cfg; bindCheck saves it right after.
		 */
		void set(ConfigApp cfg, boolean value);
	}

	/** One text setting of ConfigApp. */
	interface Value {
		/**
		 * Returns the text shown when the field is bound; bindRadio also uses it for integer
		 * settings, as a decimal string.
		 */
		String get(ConfigApp cfg);

		/**
		 * Receives the field's whole current text after each edit, which may be empty.
		 */
		void set(ConfigApp cfg, String value);
	}

	/**
	 * Finds the checkbox by id, shows the current value and installs the click listener; the id
	 * must exist in the inflated layout, or setChecked is called on null.
	 */
	static void bindCheck(View rootView, int id, final ConfigApp cfg, final Flag flag) {
		final CheckBox ckb = rootView.findViewById(id);
		ckb.setChecked(flag.get(cfg));
		// A click listener runs only on user taps, so the setChecked call above does not save.
		ckb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the state after the tap has toggled it, so the stored value matches what
				// the user now sees.
				flag.set(cfg, ckb.isChecked());
				// The setter runs first so saveConfig writes the new value, and RefreshConfig
				// follows the save.
				cfg.saveConfig();
				cfg.RefreshConfig();
			}
		});
	}

	/**
	 * Same pattern as bindCheck for an EditText, but the listener fires on every change to the
	 * text, not only on a finished entry.
	 */
	static void bindText(View rootView, int id, final ConfigApp cfg, final Value value) {
		EditText et = rootView.findViewById(id);
		et.setText(value.get(cfg));
		// Added after the initial text, so only the user's edits save.
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs once per edit, so typing "18" stores and saves "1" and then "18"; clearing
				// the field stores an empty string.
				value.set(cfg, s.toString());
				cfg.saveConfig();
				cfg.RefreshConfig();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the view is returned to the framework, which adds it to
		// container itself.
		final View rootView = inflater.inflate(R.layout.nidsetting_alert, container, false);
		// The one ConfigApp every listener on this page uses; the anonymous getters and setters
		// receive it as c.
		final ConfigApp cfg = ConfigApp.getConfigApp();

		// Master switch; it is bound like the other boxes and does not disable them on this page.
		bindCheck(rootView, R.id.ckb_Alarmall, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlarmall(); }
			public void set(ConfigApp c, boolean b) { c.setAlarmall(b); }
		});
		// Each AlertAge box is followed by the field holding its age as text, as ckb_AlertAge1
		// with et_lessAge.
		bindCheck(rootView, R.id.ckb_AlertAge1, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlertAge1(); }
			public void set(ConfigApp c, boolean b) { c.setAlertAge1(b); }
		});
		bindText(rootView, R.id.et_lessAge, cfg, new Value() {
			public String get(ConfigApp c) { return c.getlessAge(); }
			public void set(ConfigApp c, String s) { c.setlessAge(s); }
		});
		bindCheck(rootView, R.id.ckb_AlertAge2, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlertAge2(); }
			public void set(ConfigApp c, boolean b) { c.setAlertAge2(b); }
		});
		bindText(rootView, R.id.et_elessAge, cfg, new Value() {
			public String get(ConfigApp c) { return c.getelessAge(); }
			public void set(ConfigApp c, String s) { c.setelessAge(s); }
		});
		bindCheck(rootView, R.id.ckb_AlertAge3, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlertAge3(); }
			public void set(ConfigApp c, boolean b) { c.setAlertAge3(b); }
		});
		bindText(rootView, R.id.et_equalAge, cfg, new Value() {
			public String get(ConfigApp c) { return c.getequalAge(); }
			public void set(ConfigApp c, String s) { c.setequalAge(s); }
		});
		bindCheck(rootView, R.id.ckb_AlertAge4, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlertAge4(); }
			public void set(ConfigApp c, boolean b) { c.setAlertAge4(b); }
		});
		bindText(rootView, R.id.et_moreAge, cfg, new Value() {
			public String get(ConfigApp c) { return c.getmoreAge(); }
			public void set(ConfigApp c, String s) { c.setmoreAge(s); }
		});
		bindCheck(rootView, R.id.ckb_AlertAge5, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlertAge5(); }
			public void set(ConfigApp c, boolean b) { c.setAlertAge5(b); }
		});
		bindText(rootView, R.id.et_emoreAge, cfg, new Value() {
			public String get(ConfigApp c) { return c.getemoreAge(); }
			public void set(ConfigApp c, String s) { c.setemoreAge(s); }
		});
		// Alert1 to Alert5 pair with the date and value fields bound right after each of them.
		bindCheck(rootView, R.id.ckb_Alert1, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert1(); }
			public void set(ConfigApp c, boolean b) { c.setAlert1(b); }
		});
		bindText(rootView, R.id.et_beforeDate, cfg, new Value() {
			public String get(ConfigApp c) { return c.getbeforeDate(); }
			public void set(ConfigApp c, String s) { c.setbeforeDate(s); }
		});
		bindCheck(rootView, R.id.ckb_Alert2, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert2(); }
			public void set(ConfigApp c, boolean b) { c.setAlert2(b); }
		});
		bindText(rootView, R.id.et_ebeforeDate, cfg, new Value() {
			public String get(ConfigApp c) { return c.getebeforeDate(); }
			public void set(ConfigApp c, String s) { c.setebeforeDate(s); }
		});
		bindCheck(rootView, R.id.ckb_Alert3, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert3(); }
			public void set(ConfigApp c, boolean b) { c.setAlert3(b); }
		});
		bindText(rootView, R.id.et_equal, cfg, new Value() {
			public String get(ConfigApp c) { return c.getequal(); }
			public void set(ConfigApp c, String s) { c.setequal(s); }
		});
		bindCheck(rootView, R.id.ckb_Alert4, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert4(); }
			public void set(ConfigApp c, boolean b) { c.setAlert4(b); }
		});
		bindText(rootView, R.id.et_eafter, cfg, new Value() {
			public String get(ConfigApp c) { return c.geteafter(); }
			public void set(ConfigApp c, String s) { c.seteafter(s); }
		});
		bindCheck(rootView, R.id.ckb_Alert5, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert5(); }
			public void set(ConfigApp c, boolean b) { c.setAlert5(b); }
		});
		bindText(rootView, R.id.et_after, cfg, new Value() {
			public String get(ConfigApp c) { return c.getafter(); }
			public void set(ConfigApp c, String s) { c.setafter(s); }
		});
		// Alert6 has no field of its own; the next box, Alert7, pairs with et_bexpire.
		bindCheck(rootView, R.id.ckb_Alert6, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert6(); }
			public void set(ConfigApp c, boolean b) { c.setAlert6(b); }
		});
		bindCheck(rootView, R.id.ckb_Alert7, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert7(); }
			public void set(ConfigApp c, boolean b) { c.setAlert7(b); }
		});
		bindText(rootView, R.id.et_bexpire, cfg, new Value() {
			public String get(ConfigApp c) { return c.getbexpire(); }
			public void set(ConfigApp c, String s) { c.setbexpire(s); }
		});
		// Alert8, Alert9 and Livelong are checkboxes only.
		bindCheck(rootView, R.id.ckb_Alert8, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert8(); }
			public void set(ConfigApp c, boolean b) { c.setAlert8(b); }
		});
		bindCheck(rootView, R.id.ckb_Alert9, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert9(); }
			public void set(ConfigApp c, boolean b) { c.setAlert9(b); }
		});
		bindCheck(rootView, R.id.ckb_Livelong, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getLivelong(); }
			public void set(ConfigApp c, boolean b) { c.setLivelong(b); }
		});
		// Alert10 and Alert11 pair with the address fields et_AddressIN and et_AddressOUT.
		bindCheck(rootView, R.id.ckb_Alert10, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert10(); }
			public void set(ConfigApp c, boolean b) { c.setAlert10(b); }
		});
		bindText(rootView, R.id.et_AddressIN, cfg, new Value() {
			public String get(ConfigApp c) { return c.getAddressIN(); }
			public void set(ConfigApp c, String s) { c.setAddressIN(s); }
		});
		bindCheck(rootView, R.id.ckb_Alert11, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert11(); }
			public void set(ConfigApp c, boolean b) { c.setAlert11(b); }
		});
		bindText(rootView, R.id.et_AddressOUT, cfg, new Value() {
			public String get(ConfigApp c) { return c.getAddressOUT(); }
			public void set(ConfigApp c, String s) { c.setAddressOUT(s); }
		});
		bindCheck(rootView, R.id.ckb_Alert12, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert12(); }
			public void set(ConfigApp c, boolean b) { c.setAlert12(b); }
		});
		// The ID value is stored as typed, as text; no digit check happens here.
		bindText(rootView, R.id.et_First_PID, cfg, new Value() {
			public String get(ConfigApp c) { return c.getFirst_PID(); }
			public void set(ConfigApp c, String s) { c.setFirst_PID(s); }
		});
		bindCheck(rootView, R.id.ckb_Alert13, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert13(); }
			public void set(ConfigApp c, boolean b) { c.setAlert13(b); }
		});
		bindText(rootView, R.id.et_Sex, cfg, new Value() {
			public String get(ConfigApp c) { return c.getSex(); }
			public void set(ConfigApp c, String s) { c.setSex(s); }
		});
		// The last rule, with no value field.
		bindCheck(rootView, R.id.ckb_Alert14, cfg, new Flag() {
			public boolean get(ConfigApp c) { return c.getAlert14(); }
			public void set(ConfigApp c, boolean b) { c.setAlert14(b); }
		});
		// The listeners hold cfg, so every change saves for as long as this view lives.
		return rootView;
	}
}
