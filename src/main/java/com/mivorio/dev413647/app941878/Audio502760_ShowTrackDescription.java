/*
 * Runnable that fills the info fields of an Audio502760 with the item's title and description,
 * blanks the other text fields, and shows dialog 2 after removing dialogs 3 and 2 and cancelling
 * the info timeout.
 */
package com.mivorio.dev413647.app941878;

final class Audio502760_ShowTrackDescription
    implements Runnable
{
    final AudioItem item;
    final Audio502760 audio;

    Audio502760_ShowTrackDescription(Audio502760 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.removeDialog(2);
        audio.cancelInfoTimeout();
        audio.infoTitle = item.title;
        audio.infoPrimaryText = "";
        audio.infoSecondaryText = "";
        audio.infoDetailText = "";
        audio.infoNote = "";
        audio.infoDescription = item.description;
        audio.stripDescriptionMarkup();
        audio.infoDialogPending = true;
        audio.showDialog(2);
    }
}
