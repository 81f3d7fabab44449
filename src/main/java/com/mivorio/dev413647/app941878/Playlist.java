/*
 * Holds a playlist's metadata and tracks, and offers two ways to produce one. FileHandler reads or
 * writes the binary file form, and Builder assembles one from parallel arrays. Each helper keeps a
 * volatile state that another thread can set to CANCELLED. Their loops check that state between
 * tracks, and a cancelled helper never reaches DONE. Once a FileHandler has loaded, it is handed
 * to the Playlist constructor, which copies out what was read.
 */
package com.mivorio.dev413647.app941878;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks
 */
class Playlist
{
    String id;
    String name;
    String description;
    String author;
    String imageUrl;
    String link;
    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Create the playlist that a file handler loaded
     */
    Playlist(FileHandler loader, Context context)
    {
        // Reads the handler's loaded playlist, so this needs a finished load or a handler made
        // with a playlist. The tracks are copied into this object's own list, not shared.
        this(loader.loaded.id, loader.loaded.name);
        description = loader.loaded.description;
        author = loader.loaded.author;
        imageUrl = loader.loaded.imageUrl;
        link = loader.loaded.link;
        tracks.addAll(loader.loaded.tracks);
    }

    /**
     * Reads and writes a playlist file: the time of writing, the metadata, then the tracks
     */
    static class FileHandler
    {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long timestamp;
        private Playlist loaded;

        FileHandler()
        {
        }

        FileHandler(Playlist playlist)
        {
            loaded = playlist;
        }

        void load(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            // The layout read here mirrors write: a long, six UTF strings, an int count, then four
            // UTF strings per track. Any change must be made in both.
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
            {
                long time = dis.readLong();
                Playlist playlist = new Playlist(dis.readUTF(), dis.readUTF());
                playlist.description = dis.readUTF();
                playlist.author = dis.readUTF();
                playlist.imageUrl = dis.readUTF();
                playlist.link = dis.readUTF();
                int count = dis.readInt();
                // A negative count marks a damaged file. Zero is allowed and gives an empty
                // playlist.
                if (count < 0)
                {
                    throw new IOException("Bad track count " + count);
                }
                // The per-track check lets a long file stop early, and the partly read playlist is
                // then dropped.
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    playlist.tracks.add(new AudioItem(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
                }
                // Only an uncancelled load publishes its result, so a cancelled handler keeps its
                // earlier timestamp and playlist.
                if (!isCancelled())
                {
                    timestamp = time;
                    loaded = playlist;
                    state = State.DONE;
                }
            }
            catch (IOException e)
            {
                // A cancelled load stays CANCELLED even when reading fails, and the exception is
                // rethrown either way.
                if (!isCancelled())
                {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        void write(DataOutputStream dos) throws IOException
        {
            // Taken at write time, so the stored value is when the file was written, not when the
            // playlist last changed.
            timestamp = System.currentTimeMillis();
            dos.writeLong(timestamp);
            for (String s : new String[] { loaded.id, loaded.name, loaded.description, loaded.author, loaded.imageUrl, loaded.link })
            {
                // writeUTF cannot take null, so null fields are written as empty strings and load
                // returns them as empty strings, not null.
                dos.writeUTF(s != null ? s : "");
            }
            dos.writeInt(loaded.tracks.size());
            for (AudioItem track : loaded.tracks)
            {
                for (String s : new String[] { track.file, track.title, track.description, track.trackType })
                {
                    dos.writeUTF(s != null ? s : "");
                }
            }
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }

    /**
     * Builds a playlist from its metadata and track lists
     */
    static class Builder
    {
        enum State { PENDING, RUNNING, DONE, CANCELLED }

        volatile State state = State.PENDING;
        String description;
        String author;
        String imageUrl;
        String link;
        private final Playlist playlist;

        Builder(String id, String name)
        {
            playlist = new Playlist(id, name);
        }

        /**
         * Add one track for each entry of the four lists
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only PENDING moves to RUNNING here, so an earlier cancel is not overwritten and
            // repeated calls keep adding.
            if (state == State.PENDING)
            {
                state = State.RUNNING;
            }
            // The other three arrays must be at least as long as files, or indexing throws. A
            // cancel stops the loop between tracks and keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies whatever metadata was set on the builder. The same playlist object comes back on
         * every call, even after a cancel.
         */
        Playlist build()
        {
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            if (!isCancelled())
            {
                state = State.DONE;
            }
            return playlist;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
