/*
 * Callback that fills the info fields of an Audio502760 from the item and the received track
 * details, then removes dialogs 3 and 2, cancels the info timeout and shows dialog 2.
 */
package com.mivorio.dev413647.app941878;

final class Audio502760_TrackDetailsCallback
    implements TrackDetailsCallback
{
    final AudioItem item;
    final Audio502760 audio;

    Audio502760_TrackDetailsCallback(Audio502760 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        audio.removeDialog(3);
        audio.removeDialog(2);
        audio.infoTitle = item.title;
        // Null details still show the dialog, with the three detail texts set to empty strings.
        if (details != null)
        {
            audio.infoPrimaryText = details.primaryText;
            audio.infoSecondaryText = details.secondaryText;
            audio.infoDetailText = details.detailText;
        } else
        {
            audio.infoPrimaryText = "";
            audio.infoSecondaryText = "";
            audio.infoDetailText = "";
        }
        audio.infoNote = "";
        audio.infoDescription = item.description;
        audio.stripDescriptionMarkup();
        audio.infoDialogPending = true;
        audio.cancelInfoTimeout();
        audio.showDialog(2);
    }
}
