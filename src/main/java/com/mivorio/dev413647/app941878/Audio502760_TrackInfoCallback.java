/*
 * Callback that passes a successful info response to the Audio502760 along with the item, and
 * stores the error message for some error codes.
 */
package com.mivorio.dev413647.app941878;

final class Audio502760_TrackInfoCallback
    implements InfoRequest.Callback
{
    final AudioItem item;
    final Audio502760 audio;

    Audio502760_TrackInfoCallback(Audio502760 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onSuccess(InfoResponse response)
    {
        audio.onTrackInfo(item, response);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message; -2 and every other code return without changing
        // it.
        switch (code)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        audio.infoErrorMessage = message;
    }
}
