/*
 * Drives the main activity end to end under Robolectric against a local HTTP server. The tests
 * check the track list, saving and reloading the playlist, a cached download, and the dialog or
 * toast that a tap brings. Host.start resets static state before each test. launch runs the
 * activity and then its started services, so the list is read only after that work ends.
 */
package com.mivorio.dev413647.app941878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        Host.start();
    }

    @After
    public void tearDown()
    {
        // Null when a test started no server, as the server-down test does.
        if (server != null)
        {
            server.stop(0);
        }
    }

    private static ListView launch(ActivityController<Audio502760> controller)
    {
        controller.setup();
        // Runs after setup so that the services the activity started have finished before the list
        // is read.
        Host.runServices();
        return controller.get().findViewById(R.id.tracks);
    }

    private static String titles(ListView list)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
        {
            // Each item's string form followed by a semicolon, so two tracks give
            // "Morning;Evening;".
            sb.append(list.getItemAtPosition(i)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void firstStartExpandsAndSavesThenSecondStartLoads() throws Exception
    {
        server = Host.serve(8941, true);
        ActivityController<Audio502760> first = Robolectric.buildActivity(Audio502760.class);
        ListView list = launch(first);
        assertEquals("Morning;Evening;", titles(list));
        assertTrue(first.get().getFileStreamPath(Audio502760.PLAYLIST_FILENAME).exists());

        // A long press downloads the track into the bound audio cache
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Host.runServices();
        // Position 1 above is the second track, the one with this URL. The 19 bytes expected are
        // the served body, which is the path "/tracks/evening.mp3".
        String path = first.get().audioCache.getPath("http://localhost:8941/tracks/evening.mp3");
        assertTrue(first.get().audioCache.isCached("http://localhost:8941/tracks/evening.mp3"));
        assertEquals(19, new File(path).length());
        first.pause().stop().destroy();

        // Clears the in-memory playlist, so the second launch must get its tracks elsewhere. The
        // checks below expect FRESH and the same titles.
        Audio502760_PlaylistManager.setCurrentPlaylist(null);
        list = launch(Robolectric.buildActivity(Audio502760.class));
        assertEquals(PlaylistStatus.FRESH, Audio502760_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals("Morning;Evening;", titles(list));
    }

    /**
     * Tap the first track and wait for dialog 3 to end
     */
    private static Audio502760 tapFirstTrack()
    {
        ActivityController<Audio502760> controller = Robolectric.buildActivity(Audio502760.class);
        ListView list = launch(controller);
        list.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // With no server the progress dialog stays up, so the recorded error message is the other
        // way out of this wait.
        Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || controller.get().infoErrorMessage != null);
        return controller.get();
    }

    private static String infoDialog()
    {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void tapShowsTheTrackFileTypeSizeAndDate() throws Exception
    {
        server = Host.serve(8941, true);
        tapFirstTrack();
        // Type, size, date and description are joined with newlines. 19 B is the length of
        // "/tracks/morning.mp3", and the date uses the default locale and zone.
        String expected = "Morning|audio/mpeg\n19 B\n" + DateFormat.getDateTimeInstance().format(new Date(Date.parse("Tue, 01 Dec 2026 10:00:00 GMT"))) + "\nLive recording";
        assertEquals(expected, infoDialog());
    }

    @Test
    public void tapOnAnUndescribedFileShowsTitleAndDescription() throws Exception
    {
        server = Host.serve(8941, false);
        tapFirstTrack();
        // Without the type, size and date headers, only the title and the description remain.
        assertEquals("Morning|Live recording", infoDialog());
    }

    @Test
    public void tapWithTheServerDownEndsInTheToast()
    {
        Audio502760 activity = tapFirstTrack();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
        // Advancing the main looper by the info timeout removes dialog 3 and brings the toast.
        // Before that, neither has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio502760.INFO_TIMEOUT_MILLISECS));
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
