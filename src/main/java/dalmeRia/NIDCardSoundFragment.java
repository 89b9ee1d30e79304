/*
 * Settings screen with a single checkbox for the sound flag in the shared ConfigApp object, the
 * same flag NIDCardReadFragment edits. It is shown either in a detail pane through runFragment or
 * as an activity's content through runActivity, where the position comes from the intent and
 * defaults to 0.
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
import android.widget.CheckBox;

import rd.AThaiID.R;

public class NIDCardSoundFragment extends SettingMainFragmentLayout {

	@Override
	public void runFragment(Activity activity, int position) {

		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ftf = fm.beginTransaction();
		// The fragment holding SettingMainListFragment's tag is swapped out so that this one owns
		// the tag.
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

		activity.setContentView(R.layout.nidsetting_sound);
		Intent it = activity.getIntent();
		int position = it.getIntExtra("position", 0);


	
		FragmentTransaction ftf = activity.getFragmentManager().beginTransaction();
		Bundle arguments = new Bundle();
		arguments.putInt("position", position);
		setArguments(arguments);
		ftf.add(R.id.nidsetting_sound, this);
		ftf.commit();
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.nidsetting_sound, container, false);
		final ConfigApp cfg = ConfigApp.getConfigApp();
		final CheckBox ckb_sound = rootView.findViewById(R.id.ckb_Sound);
		ckb_sound.setChecked(cfg.getSound());
		// The click fires after the box toggles, so isChecked is the new value; it is saved, then
		// RefreshConfig runs. The earlier setChecked call does not trigger a save.
		ckb_sound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cfg.setSound(ckb_sound.isChecked());
				cfg.saveConfig();
				cfg.RefreshConfig();
			}
		});
	
		return rootView;
	}

}
