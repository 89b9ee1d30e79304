package dalmeRia;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import rd.AThaiID.R;

/**
 * Base for settings detail fragments that place themselves in a container and receive the list
 * position as the argument "position".
 */
public abstract class SettingMainFragmentLayout extends Fragment {

    public void runFragment(Activity activity, int position){
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Any fragment under the shared tag is removed first, so only one detail fragment is shown
        // at a time.
        Fragment previous =
                fm.findFragmentByTag(SettingMainListFragment.getFragmentTag());

        if (previous != null) {
            ft.remove(previous);
        }

        // Arguments are set before the transaction attaches this fragment.
        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        setArguments(arguments);
        ft.replace(R.id.reader_setting_main_detail_fragment_container,
                this,
                SettingMainListFragment.getFragmentTag());
        ft.commit();
    }

    /**
     * Sets the activity layout and puts this fragment into container id, using the intent's
     * "position" extra, or 0 when it is absent. A page restored with a recreated activity is
     * replaced, not stacked.
     */
    void runActivity(Activity activity, int res , int id) {

        activity.setContentView(res);

        Intent intent = activity.getIntent();
        int position = intent.getIntExtra("position", 0);

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();

        Bundle arguments = new Bundle();
        arguments.putInt("position", position);
        setArguments(arguments);
        ft.replace(id, this);

        ft.commit();
    }

    /**
     * All detail fragments share this one tag, which runFragment uses to find and replace them.
     */
    public static String getFragmentTag() {
        return "nidSetting.Fragment";
    }

}
