package com.mivorio.dev413647.app941878;

interface TrackDetailsCallback
{
    /**
     * @param details the track's details, or null
     */
    void onTrackDetails(TrackDetails details);
}
