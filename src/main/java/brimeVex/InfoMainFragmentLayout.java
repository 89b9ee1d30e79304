/*
 * Base for detail pages that can appear either in the info screen's detail pane or as a screen of
 * their own. Both paths pass the chosen menu position on as the "position" argument.
 */
package brimeVex;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import rd.AThaiID.R;

public abstract class InfoMainFragmentLayout  extends Fragment{

    /**
     * Puts this page into the detail pane of the given activity. getFragmentTag is static and
     * constant, so every subclass shares one tag, and whichever detail page was shown before is
     * found and removed first.
     */
    public void runFragment(Activity activity, int position) {
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Fragment fragment = manager.findFragmentByTag(this.getFragmentTag());
        if(fragment != null){
            ft.remove(fragment);
        }
        Bundle arg = new Bundle();
        arg.putInt("position", position);

        // Arguments are set before the commit, while this instance is not yet attached. Callers
        // create a fresh instance for each call.
        this.setArguments(arg);
        
        ft.replace(R.id.readinfo_main_detail_fragment_container, this, this.getFragmentTag());
        ft.commit();
    }

    /**
     * Standalone-screen path: the activity's "position" extra (default 0) is passed on as the
     * fragment argument. A page restored with a recreated activity is replaced, not stacked.
     */
    void runActivity(Activity activity, int layoutResResID, int container) {
        activity.setContentView(layoutResResID);
        int position = activity.getIntent().getIntExtra("position", 0);
        FragmentManager manager = activity.getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Bundle arg = new Bundle();

        arg.putInt("position", position);

        this.setArguments(arg);
        // No tag is given here, so runFragment's tag lookup will not find this copy.
        ft.replace(container, this);
        ft.commit();
    }

    public static String getFragmentTag() {
        return "nidSetting.Fragment";
    }
}
