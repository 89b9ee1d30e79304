/*
 * Settings screen that lets the user pick one of four display options, held as an integer 0 to 3
 * in the shared ConfigApp object. runFragment swaps the fragment into a host's detail pane, while
 * runActivity makes it the activity's whole content; both store the position in the fragment
 * arguments before committing. onCreateView shows the stored value in the radio group, and each
 * later selection writes the new index back, then calls saveConfig followed by RefreshConfig.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;

import rd.AThaiID.R;

public class NIDCardDisplayFragment extends SettingMainFragmentLayout {
   
    @Override
    public void runFragment(Activity activity, int position) {

        // Any fragment already registered under SettingMainListFragment's tag is removed in the
        // same transaction, and this one then takes that tag, so the next runFragment call finds
        // and removes it in turn.
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ftf = fm.beginTransaction();
        Fragment fmf = fm.findFragmentByTag(SettingMainListFragment.getFragmentTag());
        if (fmf != null)
            ftf.remove(fmf);

        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        // Arguments are attached while the fragment is still detached, because the platform can
        // refuse setArguments once a fragment is active.
        this.setArguments(arguments);
        ftf.replace(R.id.reader_setting_main_detail_fragment_container, this, SettingMainListFragment.getFragmentTag());
        ftf.commit();
    }

    void runActivity(Activity activity) {
        activity.setContentView(R.layout.nidsetting_display);
        Intent it = activity.getIntent();
        int position = it.getIntExtra("position", 0);
        FragmentTransaction ftf = activity.getFragmentManager().beginTransaction();
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        this.setArguments(arguments);
        ftf.add(R.id.nidsetting_display, this);
        ftf.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.nidsetting_display, container, false);
        final ConfigApp cfg = ConfigApp.getConfigApp();
        RadioGroup rg_display;
        RadioButton rd_dnow, rd_d1, rd_d5, rd_dnew;
        rg_display = rootView.findViewById(R.id.rg_display);
        rd_dnow = rootView.findViewById(R.id.rd_dnow);
        rd_d1 = rootView.findViewById(R.id.rd_d1);
        rd_d5 = rootView.findViewById(R.id.rd_d5);
        rd_dnew = rootView.findViewById(R.id.rd_dnew);
        // A value outside 0 to 3 matches no case and leaves the buttons as the layout defines
        // them. The buttons are set before the listener is attached, so loading them does not
        // write anything back.
        int display = cfg.getrg_display();
        switch (display) {
            case 0:
                rd_dnow.setChecked(true);
                rd_d1.setChecked(false);
                rd_d5.setChecked(false);
                rd_dnew.setChecked(false);
                break;
            case 1:
                rd_dnow.setChecked(false);
                rd_d1.setChecked(true);
                rd_d5.setChecked(false);
                rd_dnew.setChecked(false);
                break;
            case 2:
                rd_dnow.setChecked(false);
                rd_d1.setChecked(false);
                rd_d5.setChecked(true);
                rd_dnew.setChecked(false);
                break;
            case 3:
                rd_dnow.setChecked(false);
                rd_d1.setChecked(false);
                rd_d5.setChecked(false);
                rd_dnew.setChecked(true);
                break;
        }
        rg_display.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                // checkedId is the view id of the chosen button, mapped back to the same 0 to 3
                // index read above. An id that matches no case, such as -1 when the group is
                // cleared, changes nothing but still reaches the save below.
                switch (checkedId) {
                    case R.id.rd_dnow:
                        cfg.setrg_display(0);
                        break;
                    case R.id.rd_d1:
                        cfg.setrg_display(1);

                        break;
                    case R.id.rd_d5:
                        cfg.setrg_display(2);

                        break;
                    case R.id.rd_dnew:
                        cfg.setrg_display(3);
                        break;
                }
                cfg.saveConfig();
                cfg.RefreshConfig();
            }
        });
        return rootView;
    }
}
