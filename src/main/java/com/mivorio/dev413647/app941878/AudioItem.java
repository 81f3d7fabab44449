/*
 * One playlist track: its file URI, title, description and track type.
 */
package com.mivorio.dev413647.app941878;

/**
 * One track of a playlist
 */
class AudioItem
{
    String file;
    String title;
    String description;
    String trackType;

    AudioItem(String file, String title, String description, String trackType)
    {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    @Override
    public String toString()
    {
        // The list adapter shows this text, so each row displays the title.
        return title;
    }
}
