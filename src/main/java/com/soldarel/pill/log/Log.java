package com.soldarel.pill.log;

/**
 * Log calls of the app, written through android.util.Log. A null message (as e.getMessage()
 * often gives) is logged as "null" instead of throwing.
 */
public final class Log
{
    private Log()
    {
    }

    /**
     * Every method here passes its message through this, so all of them accept null.
     */
    private static String text(String msg)
    {
        return msg == null ? "null" : msg;
    }

    public static void v(String tag, String msg)
    {
        android.util.Log.v(tag, text(msg));
    }

    public static void d(String tag, String msg)
    {
        android.util.Log.d(tag, text(msg));
    }

    public static void i(String tag, String msg)
    {
        android.util.Log.i(tag, text(msg));
    }

    public static void w(String tag, String msg)
    {
        android.util.Log.w(tag, text(msg));
    }

    public static void e(String tag, String msg)
    {
        android.util.Log.e(tag, text(msg));
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        // Only the message is replaced; tr is handed on as it is.
        android.util.Log.e(tag, text(msg), tr);
    }
}
