/*
 * Tests the audio cache service against a local HTTP server on a free port. It drives the service
 * through started intents and direct calls, and checks the local broadcasts the service sends.
 * startProcess acts as a new app process: Host.start clears static state, the service is recreated
 * and bound, and a new listener records the eight broadcast actions. heard runs pending services,
 * turns the recorded intents into short "ACTION subject" strings and clears them, so each call
 * sees only newer events. The tests cover downloads, refusals, deletion, saving and loading cache
 * files, status broadcasts and merging two cache maps.
 */
package com.mivorio.dev413647.app941878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private static final String P = "com.mivorio.dev413647.app941878.";
    private static final String EXTRA = P + "extra.";

    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = Host.serve(0, true);
        base = "http://localhost:" + server.getAddress().getPort();
        startProcess();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /**
     * A new process: nothing registered, a new service bound through its binder
     */
    @SuppressWarnings("unchecked")
    private void startProcess() throws Exception
    {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // The binder from onBind returns the service object itself, so the tests can call its
        // methods directly.
        service = ((ServiceBinder<AudioCacheService>)Host.cache.get().onBind(null)).getService();
        heard = Host.listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
            P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR",
            P + "AudioCache.broadcast.STATUS_CHANGE");
    }

    private Intent action(String name)
    {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /**
     * The actions heard since the last call, each with its URI or filename
     */
    private List<String> heard()
    {
        Host.runServices();
        List<String> events = new ArrayList<>();
        for (Intent i : heard)
        {
            // Keeps the last dotted part of the action, such as DOWNLOADED. The subject is the URI
            // with the server base removed, or else the FILENAME extra, or null when neither extra
            // is present.
            String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            String about = i.hasExtra(EXTRA + "FROM_URI") ? i.getStringExtra(EXTRA + "FROM_URI").replace(base, "") : i.getStringExtra(EXTRA + "FILENAME");
            // Status broadcasts are left out here; statusChangesAreBroadcastAndKept reads the raw
            // intents instead.
            if (!name.equals("STATUS_CHANGE"))
            {
                events.add(name + " " + about);
            }
        }
        heard.clear();
        return events;
    }

    @Test
    public void downloadsLandInTheCacheOnce() throws Exception
    {
        // Makes "cache" the current cache file, the name the expected SAVED event carries.
        service.switchCurrent("cache", false);
        Intent play = new Intent("play");
        String one = base + "/tracks/one.mp3";
        String other = base + "/tracks/other/one.mp3";
        // One download goes through a started intent with autoplay and a pending broadcast, the
        // other through a direct call. The "play" broadcast checked below is the autoplay one.
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", one).putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(service.download(other));
        List<String> events = heard();
        // containsAll checks only that the events are present, leaving the order of the two
        // downloads' events open.
        assertTrue(events.toString(), events.containsAll(List.of("DOWNLOADING /tracks/one.mp3", "DOWNLOADED /tracks/one.mp3",
            "DOWNLOADING /tracks/other/one.mp3", "DOWNLOADED /tracks/other/one.mp3", "SAVED cache")));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(service.isCached(one) && service.isCached(other));
        // Both URLs end in one.mp3 but must get different files, and each file holds the path the
        // server echoed back.
        assertNotEquals(service.getPath(one), service.getPath(other));
        assertEquals("/tracks/other/one.mp3", new String(Files.readAllBytes(new File(service.getPath(other)).toPath())));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(one).status);

        // Downloading an already cached URL is still accepted, but reports only ALREADY_IN_CACHE,
        // with no DOWNLOADING or DOWNLOADED event.
        assertTrue(service.download(one));
        assertEquals(List.of("ALREADY_IN_CACHE /tracks/one.mp3"), heard());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A new process loads the saved map
        String path = service.getPath(one);
        // The path was kept from before, so the reloaded map can be checked to point at the same
        // file.
        startProcess();
        service.switchCurrent("cache", false);
        assertEquals(List.of("LOADED cache"), heard());
        assertTrue(service.isCached(one));
        assertEquals(path, service.getPath(one));
    }

    @Test
    public void refusedDownloadsEndInError()
    {
        service.switchCurrent("cache", false);
        // Drains the events from the switch, so the count below sees only the two failures.
        heard();
        String page = base + "/page.html";
        String missing = base + "/tracks/missing.mp3";
        // The server gives the page an HTML type and the missing track a 404, and both must end in
        // ERROR.
        service.download(page);
        service.download(missing);
        assertEquals(2, heard().stream().filter(e -> e.startsWith("ERROR")).count());
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        // Neither failure may leave anything behind: the page is not cached, and no file exists at
        // the missing track's path.
        assertFalse(service.isCached(page) || new File(service.getPath(missing)).exists());

        // With no active network the download returns false, and the service still leaves the
        // foreground.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/tracks/one.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile()
    {
        String one = base + "/tracks/one.mp3";
        service.download(one);
        heard();
        File file = new File(service.getPath(one));
        assertTrue(file.exists());
        app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", one));
        Host.runServices();
        // Waits again in case the DELETED broadcast arrives after the services have run.
        Host.waitFor(() -> !heard.isEmpty());
        assertEquals(List.of("DELETED /tracks/one.mp3"), heard());
        assertFalse(file.exists() || service.isCached(one));
    }

    @Test
    public void saveOnlyWhenChangedAndLoadReportsAMissingFile()
    {
        service.download(base + "/tracks/one.mp3");
        heard();
        // The first save always happens. An ONLY_IF_CHANGED save with nothing new sends nothing. A
        // status change then makes the third save happen again.
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals(List.of("SAVED saved"), heard());
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(List.of(), heard());
        service.setStatus(base + "/tracks/one.mp3", CacheItem.Status.QUEUED);
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(List.of("SAVED saved"), heard());

        app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent"));
        // Loading a file that does not exist reports ERROR, and that intent carries no filename,
        // hence null.
        assertEquals(List.of("ERROR null"), heard());

        // A load of a file that is not current does not block its load once it is current
        app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        // "saved" is not the current file yet, so this load reports nothing.
        assertEquals(List.of(), heard());
        service.switchCurrent("saved", false);
        // With no FILENAME extra, the load uses the current cache file, which is now "saved".
        app.startService(action("LOAD_CACHE"));
        assertEquals(List.of("LOADED saved"), heard());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception
    {
        service.switchCurrent("first", false);
        String one = base + "/tracks/one.mp3";
        service.download(one);
        service.switchCurrent("second", false);
        // After the switch, the download started under "first" is missing from the current map but
        // is recorded in the file "first", and its audio file exists.
        assertTrue(heard().contains("DOWNLOADED /tracks/one.mp3"));
        assertFalse(service.isCached(one));
        AudioCacheMap first = AudioCacheLoader.readMap(app, "first");
        assertTrue(first.isCached(one));
        assertTrue(new File(first.getPath(one)).exists());
    }

    @Test
    public void statusChangesAreBroadcastAndKept()
    {
        String one = base + "/tracks/one.mp3";
        service.setKeep(one, true);
        service.setProgress(one, 40);
        service.setStatus(one, CacheItem.Status.DOWNLOADING);
        service.setStatus(one, CacheItem.Status.DOWNLOADING);
        Host.runServices();
        // Of the four calls, exactly one broadcast results, and it carries DOWNLOADING for this
        // URL.
        assertEquals(1, heard.size());
        assertEquals("DOWNLOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(one, heard.get(0).getStringExtra(EXTRA + "FILE"));
        CacheItem item = service.getItem(one);
        // The entry exists with the set progress and status even though nothing was downloaded.
        assertTrue(service.isCached(one) && item.progress == 40 && item.status == CacheItem.Status.DOWNLOADING);
    }

    @Test
    public void mergeKeepsTheDownloadedEntryAndDeletesTheOtherFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // The listener records each file the kept map deletes, together with its downloaded flag.
        AudioCacheMap kept = new AudioCacheMap((file, path, done) -> deleted.add(file + " " + done));
        AudioCacheMap other = new AudioCacheMap(null);
        new File(kept.getDirectory()).mkdirs();
        // Both maps get an entry for x.mp3 with a real file in that map's directory. Only the
        // other map's entry is then marked downloaded.
        for (AudioCacheMap map : new AudioCacheMap[] { kept, other })
        {
            String name = map.createFilename("http://localhost/x.mp3");
            assertTrue(new File(map.getDirectory(), name).createNewFile());
            map.setFilename("http://localhost/x.mp3", name);
        }
        other.setDownloaded("http://localhost/x.mp3", true);
        other.setFilename("http://localhost/y.mp3", "y.mp3");
        String keptPath = kept.getPath("http://localhost/x.mp3");
        // The merge takes the downloaded entry for x.mp3, deletes kept's own file for it through
        // the listener, and adds y.mp3.
        kept.merge(other);
        assertEquals(other.getPath("http://localhost/x.mp3"), kept.getPath("http://localhost/x.mp3"));
        assertTrue(kept.contains("http://localhost/y.mp3"));
        assertEquals(List.of("http://localhost/x.mp3 true"), deleted);
        assertFalse(new File(keptPath).exists());
    }
}
