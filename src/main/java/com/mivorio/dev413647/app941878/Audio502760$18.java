package com.mivorio.dev413647.app941878;

final class Audio502760$18
    implements Runnable
{
    final AudioItem item;
    final Audio502760 audio;

    Audio502760$18(Audio502760 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first; dialog 2 then shows only the title and description.
        audio.removeDialog(3);
        Audio502760.access$5000(audio);
        Audio502760.access$5300(audio);
        audio.infoTitle = item.title;
        // Detail fields are cleared so text from an earlier item does not carry over.
        audio.infoPrimaryText = "";
        audio.infoSecondaryText = "";
        audio.infoDetailText = "";
        audio.infoNote = "";
        audio.infoDescription = item.description;
        Audio502760.access$4700(audio);
        audio.infoDialogPending = true;
        audio.showDialog(2);
    }
}
