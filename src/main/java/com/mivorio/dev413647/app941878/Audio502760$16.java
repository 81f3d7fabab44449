package com.mivorio.dev413647.app941878;

final class Audio502760$16
    implements InfoRequest.Callback
{
    final AudioItem item;
    final Audio502760 audio;

    Audio502760$16(Audio502760 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onSuccess(InfoResponse response)
    {
        Audio502760.access$3200(audio, item, response);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the message. Code -2 and any other code are dropped without
        // touching the activity.
        switch (i)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        // The message is only stored here; nothing is shown from this callback.
        audio.infoErrorMessage = s;
    }
}
