package com.mivorio.dev413647.app941878;

/**
 * What a track file's server said of the file; null or -1 where it said nothing
 */
class InfoResponse
{
    final String contentType;
    final long contentLength;
    final long lastModified;

    InfoResponse(String contentType, long contentLength, long lastModified)
    {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.lastModified = lastModified;
    }
}
