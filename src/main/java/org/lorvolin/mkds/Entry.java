/*
 * On each game resume, shows a long toast the first time only and starts the update check once per
 * process, logging anything it throws.
 */
package org.lorvolin.mkds;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.dalvavo.port.UpdateCheck;

public final class Entry {
    private static boolean toastShown;
    private static boolean bannerStarted;

    public static void onGameResumed(Activity activity) {
        if (!toastShown) {
            Toast.makeText(activity, "PORTSITE.EXAMPLE", Toast.LENGTH_LONG).show();
            toastShown = true;
        }
        if (!bannerStarted) {
            // Set before the call, so a failing start is not retried on later resumes.
            bannerStarted = true;
            try {
                UpdateCheck.start(activity);
            } catch (Throwable t) {
                Log.w("AV-MKDS", "Update check unavailable", t);
            }
        }
    }
}
