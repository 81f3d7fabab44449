package com.mivorio.dev413647.app941878;

final class Audio502760$17
    implements TrackDetailsCallback
{
    final AudioItem item;
    final Audio502760 audio;

    Audio502760$17(Audio502760 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new info fields.
        audio.removeDialog(3);
        Audio502760.access$5000(audio);
        audio.infoTitle = item.title;
        // When details are null, the dialog is still shown, with empty text fields.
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
        Audio502760.access$4700(audio);
        // The pending flag is set before showDialog(2), so the dialog is built with the fields
        // filled above.
        audio.infoDialogPending = true;
        Audio502760.access$5300(audio);
        audio.showDialog(2);
    }
}
