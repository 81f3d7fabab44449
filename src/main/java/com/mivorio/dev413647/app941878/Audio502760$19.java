package com.mivorio.dev413647.app941878;

import android.widget.Toast;

final class Audio502760$19
    implements Runnable
{

    final Audio502760 audio;

    Audio502760$19(Audio502760 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is dismissed and a long toast is shown in its place.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
