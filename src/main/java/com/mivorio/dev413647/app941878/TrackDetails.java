/*
 * Holds the three texts shown for a track file; the fields stay writable after construction.
 */
package com.mivorio.dev413647.app941878;

/**
 * Texts that describe a track file
 */
class TrackDetails
{
    String primaryText;
    String secondaryText;
    String detailText;

    TrackDetails(String primaryText, String secondaryText, String detailText)
    {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.detailText = detailText;
    }
}
