/*
 * Produces printed lines and a PNG file, with no assertions. Host.start runs before the activity
 * is built, and the server on port 8941 is stopped only after the info dialog appears.
 */
package com.mivorio.dev413647.app941878;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, with the track files served on this machine: lists the
 * tracks, taps the first one, prints its info dialog and saves the screen as target/screen.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Host.start();
        HttpServer server = Host.serve(8941, true);
        Audio502760 activity = Robolectric.buildActivity(Audio502760.class).setup().get();
        // Runs the services that activity setup started before the list is read.
        Host.runServices();
        ListView list = activity.findViewById(R.id.tracks);
        for (int i = 0; i < list.getCount(); i++)
        {
            System.out.println("Track " + (i + 1) + ": " + list.getItemAtPosition(i));
        }
        list.performItemClick(null, 0, 0);
        // Once infoTitle is set, the info dialog is taken to be the latest dialog shown.
        Host.waitFor(() -> activity.infoTitle != null);
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + Shadows.shadowOf(dialog).getTitle() + "\n" + Shadows.shadowOf(dialog).getMessage());
        server.stop(0);

        View screen = activity.getWindow().getDecorView();
        View window = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The dialog is drawn centred over the screen by shifting half the size difference, e.g. a
        // 1080-wide screen and a 900-wide dialog shift 90 px right.
        canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
        window.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
