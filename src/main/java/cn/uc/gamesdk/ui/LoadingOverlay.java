/*
 * Adds a ProgressBar, centred and sized to its content, to an activity's content view, and later
 * detaches it from whatever parent holds it.
 */
package cn.uc.gamesdk.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A progress spinner over the activity's content while the SDK module starts.
 */
public class LoadingOverlay {
    private ProgressBar progress;

    public void show(Activity activity) {
        progress = new ProgressBar(activity);
        activity.addContentView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void dismiss() {
        // Does nothing when show was never called or the bar has already left its parent, so
        // dismiss may be called more than once.
        if (progress != null && progress.getParent() != null) {
            ((ViewGroup) progress.getParent()).removeView(progress);
        }
    }
}
