/*
 * Keeps one static switch shared by every caller: Debug reads it on each call, and Error ignores
 * it.
 */
package com.privovan.expander;

import android.util.Log;

/**
 * Writes TouchAreaExpander's log through android.util.Log. Error lines are always written, Debug
 * lines only while logging is on. Logging is off until a caller turns it on with SetEnabled.
 */
public final class Logger
{
    /**
     * Marked volatile so a change made on one thread is seen by Debug calls on other threads
     * without locking.
     */
    private static volatile boolean enabled = false;

    private Logger()
    {
    }

    public static void SetEnabled(boolean on)
    {
        enabled = on;
    }

    public static boolean IsEnabled()
    {
        return enabled;
    }

    public static void Debug(String tag, String message)
    {
        if (enabled)
            Log.d(tag, message);
    }

    public static void Error(String tag, String message)
    {
        Log.e(tag, message);
    }
}
