/*
 * Checks ExceptionHandler in one run. The installed default handler keeps a crash's trace and
 * passes the crash on to the handler set before it. A later register with a reachable address
 * posts the kept trace and empties the app's files directory. A local HTTP server records what is
 * posted, and the default handler is cleared at the end so later tests do not inherit it.
 */
package com.soldarel.pill.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest
{
    @Test
    public void anUncaughtTraceIsKeptHandedOnAndPostedLater() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                handedOn[0] = e;
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(before);
        try
        {
            // This register returns false while nothing has been kept; the same call returns true
            // below, once a trace is waiting.
            assertFalse(ExceptionHandler.register(context, "http://crash-reports.example/trace/trace.php"));
            ExceptionHandler.register(context, "http://trace.example/trace/trace.php");
            IllegalStateException crash = new IllegalStateException("pill crash");
            // The default handler is called directly with the exception, as the runtime would call
            // it for an uncaught one, and must hand the same object on.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);

            final BlockingQueue<String> posted = new ArrayBlockingQueue<String>(4);
            // Port 0 lets the system choose a free loopback port, which is read back below to
            // build the address.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/trace", new HttpHandler()
            {
                @Override
                public void handle(HttpExchange exchange) throws java.io.IOException
                {
                    InputStream in = exchange.getRequestBody();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                    // The body is decoded as URL-encoded UTF-8 before its texts are searched.
                    posted.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
                    // A length of -1 sends the 200 with no response body.
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                }
            });
            server.start();
            try
            {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/trace";
                assertTrue(ExceptionHandler.register(context, url));
                String body = posted.poll(20, TimeUnit.SECONDS);
                assertNotNull(body);
                assertTrue(body.contains("IllegalStateException: pill crash"));
                assertTrue(body.contains("package_version=" + context.getPackageName()));
                // Removal of the kept trace can lag behind the post, so this waits up to 100
                // rounds of 50 ms, five seconds in all, for the directory to empty.
                for (int i = 0; i < 100 && context.getFilesDir().list().length > 0; i++)
                    Thread.sleep(50);
                assertEquals(0, context.getFilesDir().list().length);
            }
            finally
            {
                server.stop(0);
            }
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
