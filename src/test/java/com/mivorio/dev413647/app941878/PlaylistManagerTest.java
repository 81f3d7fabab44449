/*
 * Tests the playlist service by starting it with action intents and checking the broadcasts it
 * sends, together with the static current playlist and the stored status. Each intent is built
 * from the action and extra prefixes. setUp collects broadcasts into one shared list, and run
 * clears that list, starts the service, runs it and requires exactly one broadcast. The current
 * playlist is static state shared across tests, so each test sets it before acting. Files written
 * by SAVE are read back by LOAD from the app's file storage.
 */
package com.mivorio.dev413647.app941878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The prefixes are joined with a name, e.g. ACTION + "SAVE"; the action and broadcast prefixes
     * contain the Audio502760 segment but the extra prefix does not, and the assertions compare
     * these strings exactly.
     */
    private static final String ACTION = "com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev413647.app941878.PlaylistManager.extra.";

    private Application app;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception
    {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        // Only these five broadcast actions land in heard, so any other broadcast the service
        // sends is not counted.
        heard = Host.listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    private Intent intent(String action, String filename)
    {
        Intent i = new Intent(ACTION + action, null, app, Audio502760_PlaylistManager.class);
        // A null filename leaves the extra absent, which the SAVE and EXPAND failure cases rely
        // on; an empty string is still put, as in the unnamed LOAD case.
        return filename != null ? i.putExtra(EXTRA + "FILENAME", filename) : i;
    }

    /**
     * Start the intent, run it, and return the one broadcast that it sent
     */
    private Intent run(Intent intent)
    {
        heard.clear();
        app.startService(intent);
        Host.runServices();
        // A run that sends no broadcast or two fails here, so the two-broadcast EXPAND case starts
        // the service directly instead.
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private static Playlist playlist()
    {
        Playlist.Builder builder = new Playlist.Builder("p1", "Mix");
        builder.author = "Ann";
        builder.link = "http://localhost/mix";
        // The four arrays are parallel, one entry per track, so this builds a playlist with
        // exactly one track.
        return builder.addTracks(new String[] { "http://localhost/a.mp3" }, new String[] { "A" }, new String[] { "First" }, new String[] { "audio/mpeg" }).build();
    }

    @Test
    public void savedPlaylistLoadsFresh()
    {
        Audio502760_PlaylistManager.setCurrentPlaylist(playlist());
        Intent saved = run(intent("SAVE", "mix"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        assertEquals("mix", saved.getStringExtra(EXTRA + "FILENAME"));

        // Clearing the in-memory playlist makes the checks below see what was read from the "mix"
        // file.
        Audio502760_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(Audio502760_PlaylistManager.createLoadIntent(app, "mix"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio502760_PlaylistManager.readStatus(app));
        Playlist p = Audio502760_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix|Ann|http://localhost/mix|1", p.name + "|" + p.author + "|" + p.link + "|" + p.tracks.size());
        AudioItem track = p.tracks.get(0);
        assertEquals("http://localhost/a.mp3|A|First|audio/mpeg", track.file + "|" + track.title + "|" + track.description + "|" + track.trackType);
    }

    @Test
    public void expandFillsTheTracksAndSavesThem()
    {
        Audio502760_PlaylistManager.setCurrentPlaylist(playlist());
        heard.clear();
        // The four resource arrays supply the added track, and SAVE_AFTER_EXPANDING makes the
        // service send two broadcasts, expanded then saved, which run would reject.
        app.startService(intent("EXPAND", "expanded").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Host.runServices();
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", heard.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", heard.get(1).getAction());
        Playlist p = Audio502760_PlaylistManager.getCurrentPlaylist();
        // Expansion keeps id, name and author and grows the playlist from 1 track to 2, the second
        // one titled "Evening".
        assertEquals("p1|Mix|Ann|2|Evening", p.id + "|" + p.name + "|" + p.author + "|" + p.tracks.size() + "|" + p.tracks.get(1).title);
        // The playing side is handed the expanded playlist
        assertSame(p, AudioService.playlist);

        Audio502760_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", run(Audio502760_PlaylistManager.createLoadIntent(app, "expanded")).getAction());
        // Reloading shows that the saved file includes the expanded track, whose URL uses the port
        // 8941 that StartApp serves on.
        assertEquals("http://localhost:8941/tracks/evening.mp3", Audio502760_PlaylistManager.getCurrentPlaylist().tracks.get(1).file);
    }

    @Test
    public void loadFailuresAreReportedWithTheirStatus() throws Exception
    {
        Audio502760_PlaylistManager.setCurrentPlaylist(playlist());
        run(intent("SAVE", "old"));
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS, so the load reports
        // STALE.
        Thread.sleep(5);
        Intent stale = run(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        assertEquals("NOT_FOUND", run(intent("LOAD", "missing")).getStringExtra(EXTRA + "STATUS"));

        // Three bytes that do not form a playlist file give NOT_LOADED with ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("damaged", 0))
        {
            out.write(new byte[] { 0, 0, 1 });
        }
        Intent damaged = run(intent("LOAD", "damaged"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", damaged.getAction());
        assertEquals("ERROR_LOADING", damaged.getStringExtra(EXTRA + "STATUS"));

        // An empty name gives the same ERROR_LOADING status, but as an ERROR broadcast rather than
        // NOT_LOADED.
        Intent unnamed = run(intent("LOAD", ""));
        assertEquals(BROADCAST + "ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveAndExpandFailuresBroadcastErrors()
    {
        Audio502760_PlaylistManager.setCurrentPlaylist(playlist());
        Intent unnamed = run(intent("SAVE", null));
        assertEquals(BROADCAST + "ERROR", unnamed.getAction());
        assertEquals("ERROR_SAVING", unnamed.getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, EXPAND fails, and the loading-or-expanding flag must be
        // cleared afterwards.
        Audio502760_PlaylistManager.setCurrentPlaylist(null);
        Intent nothing = run(intent("EXPAND", null));
        assertEquals(BROADCAST + "ERROR", nothing.getAction());
        assertEquals("ERROR_EXPANDING", nothing.getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio502760_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void cancelStopsWaitingLoadAndExpansion()
    {
        Audio502760_PlaylistManager.setCurrentPlaylist(playlist());
        run(intent("SAVE", "mix"));
        // A service built directly receives commands in the given order with start ids 1, 2 and 3;
        // CANCEL arrives before LOAD, so the waiting load is cancelled.
        ServiceController<Audio502760_PlaylistManager> manager = Robolectric.buildService(Audio502760_PlaylistManager.class).create();
        heard.clear();
        manager.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        manager.withIntent(intent("LOAD", "mix")).startCommand(0, 2);
        Host.waitFor(() -> heard.size() == 1);
        assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));

        manager.withIntent(intent("EXPAND", null)).startCommand(0, 3);
        // Stopping with id 3 marks the expand command as finished, after which exactly one more
        // broadcast is expected.
        Host.waitFor(() -> shadowOf(manager.get()).getStopSelfId() == 3);
        assertEquals(2, heard.size());
        assertEquals("p1", heard.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The cancelled expansion still reports the playlist id, carries no filename and leaves
        // the single track unchanged.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio502760_PlaylistManager.readStatus(app));
        assertNull(heard.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(Audio502760_PlaylistManager.getCurrentPlaylist().tracks.size() == 1);
    }
}
