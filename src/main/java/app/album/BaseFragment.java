package app.album;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.lanlera.screenshot.PlayActivity;

/**
 * A page of PlayActivity. The activity's menu and controls call these actions on whichever
 * fragment it shows.
 */
public class BaseFragment extends Fragment {
    protected Context context;
    protected PlayActivity host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.host = (PlayActivity) context;
    }

    public void delete() {
    }

    public void share() {
    }

    public void edit() {
    }

    public void showDetails() {
    }

    public void onControlsShown() {
    }

    public void onControlsHidden() {
    }

    public void onPageShown() {
    }

    public void onPageHidden() {
    }
}
