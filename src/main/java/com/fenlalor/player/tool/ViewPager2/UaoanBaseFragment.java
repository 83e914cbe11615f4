/*
 * Fragment that runs one optional callback on every resume, set through setResume.
 */
package com.fenlalor.player.tool.ViewPager2;

import androidx.fragment.app.Fragment;

/**
 * Fragment base whose setResume callback runs on every onResume.
 */
public class UaoanBaseFragment extends Fragment {
    private OnResume resume;

    public void setResume(OnResume resume) {
        this.resume = resume;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A later setResume replaces the earlier callback; null runs nothing.
        if (resume != null) resume.onResume();
    }

    public interface OnResume {
        void onResume();
    }
}
