/*
 * register installs a process-wide default handler chained to the previous one. It then lists the
 * ".stacktrace" files in the app's files directory and starts a thread that posts each one,
 * deleting a file only when the server answers 2xx. uncaughtException writes a file named by the
 * crash time: its first line is the version and the rest is the trace. post splits that file at
 * the first newline into the package_version and stacktrace form fields. The files are the only
 * link between a crash and a later register.
 */
package com.soldarel.pill.log;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Keeps the stack trace of an uncaught exception in the app's files (then hands the exception on
 * to the handler that was there before) and posts the kept traces to a URL. A trace that cannot
 * be posted stays for the next registration.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Names the written files and filters them for posting; changing it leaves traces written
     * under the old suffix unposted.
     */
    private static final String SUFFIX = ".stacktrace";

    private final File dir;
    private final String version;
    /**
     * The handler found at install time, which may be null; each trace is passed on to it.
     */
    private final Thread.UncaughtExceptionHandler previous;

    private ExceptionHandler(File dir, String version, Thread.UncaughtExceptionHandler previous)
    {
        this.dir = dir;
        this.version = version;
        this.previous = previous;
    }

    /**
     * Installs the handler once per process and posts the traces kept so far to url, on a
     * background thread. Returns true when traces were found.
     */
    public static synchronized boolean register(Context context, final String url)
    {
        final File dir = context.getFilesDir();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check keeps a repeated register from wrapping this handler around itself,
        // which would write every trace twice.
        if (!(current instanceof ExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(dir, versionOf(context), current));

        final File[] traces = dir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File d, String name)
            {
                return name.endsWith(SUFFIX);
            }
        });
        // listFiles gives null when the directory cannot be listed; that case is treated like no
        // traces.
        if (traces == null || traces.length == 0)
            return false;
        // Posting runs off the caller's thread. The array is fixed at this point, so traces
        // written later wait for the next register.
        new Thread()
        {
            @Override
            public void run()
            {
                for (File trace : traces)
                    if (post(url, trace))
                        trace.delete();
            }
        }.start();
        return true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        File file = new File(dir, System.currentTimeMillis() + SUFFIX);
        try (OutputStream out = new FileOutputStream(file))
        {
            // The version goes first, and post relies on the first newline to separate it from the
            // trace.
            out.write((version + "\n" + trace).getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            Log.e(ExceptionHandler.class.getName(), e.getMessage());
        }
        // Handing the exception on keeps the earlier handler's own handling of the crash.
        if (previous != null)
            previous.uncaughtException(thread, ex);
    }

    private static boolean post(String url, File trace)
    {
        HttpURLConnection connection = null;
        try (InputStream in = new FileInputStream(trace))
        {
            // The whole file is read into memory; the loop repeats because read may return fewer
            // bytes than asked.
            byte[] text = new byte[(int) trace.length()];
            int read = 0;
            while (read < text.length)
                read += in.read(text, read, text.length - read);
            // A limit of 2 splits only at the first newline: "app 1.2\nat A\nat B" gives "app 1.2"
            // and "at A\nat B". A file with no newline gives one element and an empty stacktrace.
            String[] lines = new String(text, "UTF-8").split("\n", 2);
            byte[] body = ("package_version=" + URLEncoder.encode(lines[0], "UTF-8")
                    + "&stacktrace=" + URLEncoder.encode(lines.length > 1 ? lines[1] : "", "UTF-8"))
                    .getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body);
            }
            // Integer division keeps the hundreds digit: 200 and 204 give 2 and count as sent,
            // while 302 gives 3 and keeps the file.
            return connection.getResponseCode() / 100 == 2;
        }
        catch (IOException e)
        {
            Log.w(ExceptionHandler.class.getName(), "trace not sent: " + e.getMessage());
            return false;
        }
        finally
        {
            // Runs on success and failure alike, so the connection is released either way.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Gives "<package> <versionName>", or just the package name if the lookup throws.
     */
    private static String versionOf(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return context.getPackageName() + " " + info.versionName;
        }
        catch (Exception e)
        {
            return context.getPackageName();
        }
    }
}
