package com.mivorio.dev413647.app941878;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for the app under Robolectric: it creates the audio cache service for
 * binding, runs each service that the app starts, and serves files over HTTP on loopback.
 */
final class Host
{
    static ServiceController<AudioCacheService> cache;
    private static final List<Service> running = new ArrayList<>();

    /**
     * Forget what an earlier run left in static state, and create the audio cache service that
     * the app binds
     */
    static void start() throws ReflectiveOperationException
    {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheMaps", null);
        Audio502760_PlaylistManager.setCurrentPlaylist(null);
        running.clear();
        Application app = RuntimeEnvironment.getApplication();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    private static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Run the services that the app started until none is left to run and every intent service
     * has stopped
     */
    static void runServices()
    {
        waitFor(() -> {
            // What the stopped services posted is run before the check for newly started ones
            running.removeIf(s -> shadowOf(s).isStoppedBySelf());
            boolean quiet = running.isEmpty();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null)
            {
                run(next);
            }
            return quiet && next == null;
        });
    }

    @SuppressWarnings("unchecked")
    private static void run(Intent intent)
    {
        try
        {
            Class<? extends Service> c = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
            if (c == AudioCacheService.class)
            {
                cache.withIntent(intent).startCommand(0, 1);
                return;
            }
            Service service = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService)
            {
                running.add(service);
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Run the main looper until the condition holds; fail after ten seconds
     */
    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("Timed out");
            }
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Record the local broadcasts with these actions
     */
    static List<Intent> listen(String... actions)
    {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Serve each request for a path under /tracks/ as an MP3 file with the path's bytes, its
     * size and a fixed date, or with none of them when not described; other paths get an HTML
     * page, and paths with "missing" in them a 404
     */
    static HttpServer serve(int port, boolean described) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean track = path.startsWith("/tracks/");
            byte[] body = path.getBytes();
            if (described)
            {
                exchange.getResponseHeaders().set("Content-Type", track ? "audio/mpeg" : "text/html");
                exchange.getResponseHeaders().set("Last-Modified", "Tue, 01 Dec 2026 10:00:00 GMT");
            }
            if ("HEAD".equals(exchange.getRequestMethod()))
            {
                if (described)
                {
                    exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
                }
                exchange.sendResponseHeaders(200, -1);
            }
            else
            {
                exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
