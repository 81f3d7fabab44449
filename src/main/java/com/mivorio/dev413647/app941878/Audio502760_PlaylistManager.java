/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * The newest result is kept in a static playlist, which EXPAND and SAVE then read and replace.
 * EXPAND and SAVE act on that playlist, so it must first be set by a LOAD or by
 * setCurrentPlaylist. Each step records its status through setStatus into a private
 * SharedPreferences file, so the static status queries work without a service instance. Results
 * are sent as local broadcasts whose extras carry the filename, playlist id or status name. A
 * CANCEL intent is handled in onStartCommand on the main thread, which sets the volatile fields
 * that the worker checks after loading or expanding.
 */
package com.mivorio.dev413647.app941878;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502760_PlaylistManager extends IntentService
{
    /**
     * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, so it is volatile. Nothing in this class clears it, so for the rest of this
     * instance's life the LOAD and EXPAND checks see it as set.
     */
    private volatile boolean cancelled;
    /**
     * File handler of the load or save in progress, replaced on each one. onDestroy and
     * onStartCommand set its state to CANCELLED to stop it.
     */
    private volatile Playlist.FileHandler loader;
    /**
     * Builder used by the latest EXPAND request; cancel() on it is called from onDestroy and from
     * a CANCEL intent.
     */
    private volatile Playlist.Builder expander;
    
    /**
     * In-memory copy of the last status written by setStatus. Error broadcasts send its name, and
     * the constructor sets it to UNKNOWN, so it is never null there.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager localBroadcaster;
    
    /**
     * Static, so it outlives any one service instance for as long as the process lives, and is
     * shared with the static getter and setter.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Create a new Intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.action.LOAD", null, context, Audio502760_PlaylistManager.class);
        i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept a file of any age; it replaces the default
        // that onHandleIntent uses when this extra is missing.
        i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return i;
    }
    
    /**
     * Load a playlist
     * 
     * @return the loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        
        loader = new Playlist.FileHandler();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured against the moment the
                // load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A load that ends cancelled or FAILED without throwing returns null and leaves
                // the status at LOADING, as set by onHandleIntent.
                if (!loader.isCancelled() && loader.state != Playlist.FileHandler.State.FAILED)
                {
                    // If it's not too old
                    long age = now - loader.timestamp;	// (in milliseconds)
                    // With maxAge 1000 and a timestamp 500 ms before now, the age is 500 and the
                    // playlist counts as fresh. A timestamp in the future gives a negative age and
                    // counts as stale, unless maxAge is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        // Create the playlist
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and stores it as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the general one to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        
        return playlist;
    }
    
    /*
     * Set the status in the current object and in the shared preferences
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
    
    /*
     * Read the status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager", MODE_PRIVATE);
        // Until a status has been stored, readers get UNKNOWN.
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    
    /**
     * Save a playlist
     */
    private void savePlaylist(Playlist playlist,
    		String filename)
    {
    	// A null playlist covers a SAVE before any LOAD or EXPAND. The error broadcast includes
    	// the filename only when it is not null.
    	if (playlist == null ||
    			filename == null ||
    			"".equals(filename))
    	{
    		// Invalid filename or playlist
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    	else
    	{
    		// Save the playlist
    		setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.FileHandler(playlist);
	        if (loader != null)
	        {
	            boolean saved = false;
				try
				{
					// The handler's state moves from RUNNING to DONE on success or to FAILED on an
					// IOException.
					loader.state = Playlist.FileHandler.State.RUNNING;
	                DataOutputStream dos = null;
	                try
	                {
	                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
	                    loader.write(dos);
	                    loader.state = Playlist.FileHandler.State.DONE;
	                }
	                catch (IOException e)
	                {
	                    loader.state = Playlist.FileHandler.State.FAILED;
	                    // Rethrowing sends control to the outer catch, so saved stays false.
	                    throw e;
	                }
	                finally
	                {
	                    if (dos != null)
	                    {
	                        // Flushing inside try and closing in finally closes the stream even if
	                        // flush throws. An IOException from either one reaches the outer catch
	                        // and leaves saved false.
	                        try
	                        {
	                            dos.flush();
	                        }
	                        finally
	                        {
	                            dos.close();
	                        }
	                    }
	                }
	                
	                // All done
	                saved = true;
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
				
	            // saved is true only after writing, flushing and closing have all succeeded.
	            if (saved)
	            {
	            	// Saved OK
	            	setStatus(PlaylistStatus.SAVED);
	            	// Send the status broadcast
	            	Intent i = new Intent();
	            	i.setAction("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            	i.addCategory(Intent.CATEGORY_DEFAULT);
	            	i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.FILENAME", filename);
	            	localBroadcaster.sendBroadcast(i);
	            }
	            else
	            {
	            	// Issue saving file
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	            	broadcastError(filename, null);
	            }
	        }
    	}
    }
    
    
    /*
     * Broadcast an error status
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
    	i.setAction("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.broadcast.ERROR");
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	// Uses the status the caller just set with setStatus, so receivers can tell which
    	// operation failed.
    	i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null)
    	{
    		i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null)
    	{
    		i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	localBroadcaster.sendBroadcast(i);
    }
    
    /*
     * Get the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Package accessible function to check if the PlaylistManager is expanding
     * 
     * @return true if it is presently expanding tracks
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // These queries read the stored status, so they show the last value written by any
        // instance, including one that has already finished.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Package accessible function to check if the PlaylistManager is loading
     * a playlist or expanding tracks
     * 
     * @return true if it is presently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Package accessible function to check if the PlaylistManager is saving
     * a playlist or expanding tracks
     * 
     * @return true if it is presently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Static method to get the playlist manager action prefix
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /*
     * Constructor for creating a playlist manager
     */
    public Audio502760_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio502760_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Every broadcast is sent after onCreate, so this is set before any use.
    	localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // The load handler is not cancelled while the status is SAVING, but a pending or running
        // expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.state == Playlist.FileHandler.State.PENDING ||
                    loader.state == Playlist.FileHandler.State.RUNNING)
            {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }
        
        if (expander != null)
        {
            if (expander.state == Playlist.Builder.State.PENDING ||
                    expander.state == Playlist.Builder.State.RUNNING)
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.action.LOAD".equals(action))
            {
            	// Load playlist
            	String filename;
            	
                // Setting LOADING first makes isLoadingOrExpanding report true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.FILENAME");
            	// This default applies only when the extra is missing; createLoadIntent always
            	// supplies 0.
            	long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
                if (filename != null && !"".equals(filename))
                {
                    // Try to load it
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel takes precedence over a loaded playlist: currentPlaylist is not
                    // updated and CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Check for null playlist
                        if (playlist != null)
                        {
                            // Send broadcast playlist loaded
                        	Intent i = new Intent();
                        	i.setAction("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        	i.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Storing the result here makes it the playlist that later EXPAND and
                        	// SAVE requests work on.
                        	currentPlaylist = playlist;
                        	i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.FILENAME", filename);
                        	i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        	localBroadcaster.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // Error loading it
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: NOT_FOUND, STALE,
                        // ERROR_LOADING, or LOADING when the handler ended FAILED without
                        // throwing.
                        i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.FILENAME", filename);
                        localBroadcaster.sendBroadcast(i);
                    }
                }
                else
                {
                    // Reached when the filename is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.action.EXPAND".equals(action))
            {
            	// Expand the current playlist
            	String filename;
            	boolean saveAfterExpanding;
            	
                setStatus(PlaylistStatus.EXPANDING);

                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

            	String playlistId = null;
            	
                // Expand the playlist
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                	playlistId = playlist.id;

                	// Load the lists from the passed in resources
                    int filesId = intent.getIntExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    // Whether to save after expanding
                	filename = intent.getStringExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.FILENAME");
                	// Only an empty string turns saving off here. A missing filename with the flag
                	// set reaches savePlaylist, which reports ERROR_SAVING.
                	saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before expansion sets playlist to null, so the success
                    // branch below is skipped.
                    if (cancelled)
                    {
                    	// User cancelled the background task
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.Builder(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                files = res.getStringArray(filesId);
                                titles = res.getStringArray(titlesId);
                                descriptions = res.getStringArray(descriptionsId);
                                trackTypes = res.getStringArray(trackTypesId);
                                
                                // The builder is created from only the id and name, so the
                                // remaining metadata is copied across before the tracks are added.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }

                    // Checks whether the builder was cancelled while tracks were being added.
                    if (expander != null && expander.isCancelled())
                    {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);
                        
                        // Send broadcast playlist expanded
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcaster.sendBroadcast(i);
                        }
                        
                        // The save runs on the same worker after the PLAYLIST_EXPANDED broadcast,
                        // so the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                        	// Overwrite the file with the expanded playlist
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // EXPAND with no current playlist has no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.action.SAVE".equals(action))
            {
            	// Save the current playlist
            	Playlist playlist;
            	String filename;
            	
                // savePlaylist sets SAVING again on a valid request, or ERROR_SAVING on an invalid
                // one.
                setStatus(PlaylistStatus.SAVING);

            	playlist = currentPlaylist;
            	filename = intent.getStringExtra("com.mivorio.dev413647.app941878.PlaylistManager.extra.FILENAME");
            	
            	savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
	    	// Handle cancel up front, before the intent is queued
    		String action = intent.getAction();
    		// IntentService handles queued intents one at a time on its worker thread. Acting on
    		// CANCEL here lets it reach a running load or expansion instead of waiting in the
    		// queue behind it.
    		if ("com.mivorio.dev413647.app941878.Audio502760.PlaylistManager.action.CANCEL".equals(action))
    		{
    			// Cancel operation
    		    cancelled = true;
    		    if (loader != null)
	            {
	                loader.state = Playlist.FileHandler.State.CANCELLED;
	            }
	            
	            if (expander != null)
	            {
	                expander.cancel();
	            }
	            
	            // After stopSelf the intent is still passed to super and queued, and
	            // onHandleIntent does nothing with it.
	            stopSelf();
	            
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
