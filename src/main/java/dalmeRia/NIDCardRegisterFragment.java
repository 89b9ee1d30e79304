/*
 * Read-only screen that shows the registration code and description held in the shared ConfigApp
 * object. It is placed like the other settings fragments. onCreateView copies both values into
 * text views once and adds no listeners, so later config changes appear only after the view is
 * rebuilt.
 */
package dalmeRia;

import obroDex.ConfigApp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rd.AThaiID.R;

public class NIDCardRegisterFragment extends SettingMainFragmentLayout {
	/**
	 * These hold the views from the latest onCreateView and stay null until it first runs.
	 */
	TextView code, des;

	@Override
	public void runFragment(Activity activity, int position) {

		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ftf = fm.beginTransaction();
		// Any fragment under SettingMainListFragment's tag is removed, and this one takes the tag
		// in the detail container.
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

		activity.setContentView(R.layout.nidsetting_register_details_container);

		Intent it = activity.getIntent();
		int position = it.getIntExtra("position", 0);

		FragmentTransaction ftf = activity.getFragmentManager().beginTransaction();
		Bundle arguments = new Bundle();
		arguments.putInt("position", position);
		setArguments(arguments);

		ftf.add(R.id.nidsetting_register_details_container, this);
		ftf.commit();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.nidsetting_register_details_container, container, false);
		ConfigApp cfg = ConfigApp.getConfigApp();

		code = rootView.findViewById(R.id.reg_code);
		code.setText(cfg.getRegisterCode());

		des = rootView.findViewById(R.id.reg_desc);
		des.setText(cfg.getRegisterDesc());

		return rootView;
	}

}
