/*
 * Builds the connection settings page from the nidsetting_bluetooth layout, binding two radio
 * groups and two checkboxes to ConfigApp and opening the Rename screen on tap. A radio group
 * stores the chosen button's position in its id array. That number travels as a string through
 * NIDCardAlertFragment.Value, and the setter parses it back to an int.
 */
package dalmeRia;

import obroDex.ConfigApp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import rd.AThaiID.R;

/**
 * Connection page: which readers are used (Bluetooth 0, USB 1, both 2), how the Bluetooth reader
 * is picked (the last one used 0, the first found 1), Bluetooth on at start and off at exit, and
 * the reader nicknames (Rename). Every change saves and refreshes the config.
 */
public class NIDCardBluetoothFragment extends SettingMainFragmentLayout {

	/**
	 * buttonIds must list the buttons in the order of the stored numbers: index 0 stands for the
	 * setting value 0.
	 */
	static void bindRadio(View rootView, int groupId, final int[] buttonIds, final ConfigApp cfg,
			final NIDCardAlertFragment.Value value) {
		RadioGroup rg = rootView.findViewById(groupId);
		// Example: getrg_connectType giving 2 yields "2", which checks rd_connectBoth; a stored
		// value outside the array, such as 5, leaves no button checked.
		int selected = Integer.parseInt(value.get(cfg));
		if (selected >= 0 && selected < buttonIds.length)
			rg.check(buttonIds[selected]);
		// Added after the initial check, so only the user's choice saves.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checkedId of -1, which RadioGroup reports when its check is cleared, matches
				// no button, so nothing is set, though the config is still saved.
				for (int i = 0; i < buttonIds.length; i++)
					if (buttonIds[i] == checkedId)
						value.set(cfg, String.valueOf(i));
				cfg.saveConfig();
				cfg.RefreshConfig();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.nidsetting_bluetooth, container, false);
		final ConfigApp cfg = ConfigApp.getConfigApp();

		// String.valueOf and Integer.parseInt carry the int setting to and from the string that
		// bindRadio works with.
		bindRadio(rootView, R.id.rg_connectType, new int[] { R.id.rd_connectBT, R.id.rd_connectUSB, R.id.rd_connectBoth },
				cfg, new NIDCardAlertFragment.Value() {
					public String get(ConfigApp c) { return String.valueOf(c.getrg_connectType()); }
					public void set(ConfigApp c, String s) { c.setrg_connectType(Integer.parseInt(s)); }
				});
		bindRadio(rootView, R.id.rg_bt, new int[] { R.id.rd_btLast, R.id.rd_btFirst }, cfg,
				new NIDCardAlertFragment.Value() {
					public String get(ConfigApp c) { return String.valueOf(c.getrg_bt()); }
					public void set(ConfigApp c, String s) { c.setrg_bt(Integer.parseInt(s)); }
				});
		NIDCardAlertFragment.bindCheck(rootView, R.id.ckb_ONBluetooth, cfg, new NIDCardAlertFragment.Flag() {
			public boolean get(ConfigApp c) { return c.getONBluetooth(); }
			public void set(ConfigApp c, boolean b) { c.setONBluetooth(b); }
		});
		NIDCardAlertFragment.bindCheck(rootView, R.id.ckb_OffBluetooth, cfg, new NIDCardAlertFragment.Flag() {
			public boolean get(ConfigApp c) { return c.getOffBluetooth(); }
			public void set(ConfigApp c, boolean b) { c.setOffBluetooth(b); }
		});
		// Opens Rename as a new activity, using the tapped view's context.
		rootView.findViewById(R.id.tv_Rename).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), Rename.class));
			}
		});
		return rootView;
	}
}
