/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev413647.app941878;

import android.widget.Toast;

final class Audio502760_TrackInfoTimeout
    implements Runnable
{

    final Audio502760 audio;

    Audio502760_TrackInfoTimeout(Audio502760 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
