/*
 * Runs an action on Android's main thread, either inline or posted to a Handler on the main
 * looper.
 */
package com.privovan.expander;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers the listener callbacks of TouchAreaExpander on the main (UI) thread.
 */
public final class ExpandManager
{
    private ExpandManager()
    {
    }

    /** Runs action at once when called on the main thread, else posts it to the main looper. */
    public static void runOnUIThread(Runnable action)
    {
        // When inline, the action finishes before this method returns; when posted, it runs later
        // on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            new Handler(Looper.getMainLooper()).post(action);
    }
}
