/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. The IntentService worker thread handles intents one at a time: LOAD
 * reads a stored playlist file, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a private file. Each step records its status
 * both in a field and in shared preferences, so the static query helpers can answer from any
 * component without a service reference. The static current playlist links the operations, since
 * EXPAND and SAVE act on whatever the last successful LOAD or EXPAND, or the outside setter, left
 * there. A CANCEL intent is caught on the main thread before queuing and flags the work that is
 * running.
 */
package com.torvevio.koria2019;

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

public class Audio526247_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus; it is mirrored in shared preferences, and the error and
     * not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing in this class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Store and expander of the operation in progress, held in fields so that onStartCommand and
     * onDestroy can reach them from the main thread to cancel them.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio526247_PlaylistManager() {
        super("Audio526247_PlaylistManager");
    }

    //========================================== Static Methods
    static Intent createLoadIntent(Context c, String filename) {
        // An explicit intent naming this class, so only this service receives it when started.
        Intent loadIntent = new Intent("com.torvevio.koria2019.Audio526247.PlaylistManager.action.LOAD", null, c, Audio526247_PlaylistManager.class);
        loadIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME", filename);
        // Load playlist even if it is record date is stale
        loadIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Shared start of every action and broadcast string used here; the extra keys use a different
     * prefix without the class tag.
     */
    public static String getActionPrefix() {return "com.torvevio.koria2019.Audio526247.PlaylistManager.";}

    //========================================== Private methods
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null unless the file loads, is not cancelled and passes the age check; on null
        // the status says why (NOT_FOUND, STALE, ERROR_LOADING), except that a store ending FAILED
        // without throwing leaves the status at LOADING.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            try {
                // The age is measured from the moment the read starts.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    long age = now - playlistStore.timestamp;

                    // A max age of zero or less turns the check off. With the 24-hour default of
                    // 86,400,000 ms, a file stamped two days ago gives an age of 172,800,000 and
                    // is stale; a timestamp in the future gives a negative age and is stale too.
                    if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before the caller checks for
                        // cancellation or broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                    // No saved playlist file exists yet
                    setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty or null filename fails at once with ERROR_SAVING and an
        // error broadcast carrying the filename, if there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistStore(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.state = Playlist.PlaylistStore.StoreState.SAVING;
                DataOutputStream dos = null;
                try {
                    // MODE_PRIVATE replaces any earlier file of the same name in the app's private
                    // storage.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistStore.write(dos);
                    playlistStore.state = Playlist.PlaylistStore.StoreState.DONE;
                } catch (IOException e) {
                    // The store is marked FAILED and the exception goes on to the outer catch,
                    // which does the reporting.
                    playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
                    throw e;
                } finally {
                    // Flush, then close; the inner finally still closes if flush throws, and an
                    // IOException from either also lands in the outer catch.
                    if (dos != null) {
                        try {
                            dos.flush();
                        }
                        finally {
                            dos.close();
                        }
                    }
                }

                // Reached only when write, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus givenStatus) {
        status = givenStatus;

        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        SharedPreferences shared = getSharedPreferences("com.torvevio.koria2019.Audio526247.PlaylistManager", MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("STATUS", givenStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the status before calling; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String searchID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) errorIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME", filename);
        if (searchID != null) errorIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.PLAYLIST_ID", searchID);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
     * stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences shared = contextWrapper.getSharedPreferences("com.torvevio.koria2019.Audio526247.PlaylistManager", MODE_PRIVATE);
        if (shared != null && shared.contains("STATUS")) {
            status = PlaylistStatus.valueOf(shared.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    //========================================== Overriden Methods
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so it is ready before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torvevio.koria2019.Audio526247.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME");
                // createLoadIntent always puts 0 here, which loads regardless of age; only intents
                // built without the extra get the default.
                final long maxAgeMillis = intent.getLongExtra("com.torvevio.koria2019.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // The default is 24 hours
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over the result: even a playlist that loaded is reported
                    // as CANCELLED_LOADING and is not made current.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        // With no playlist and no cancellation, the status left by loadPlaylist
                        // travels with the broadcast, so receivers can tell a stale file from a
                        // missing or unreadable one.
                        Intent notFoundIntent = new Intent();
                        notFoundIntent.setAction("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.STATUS", status.name());
                        notFoundIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notFoundIntent);
                    }
                }
                else {
                    // A null or empty filename is reported as a loading error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.torvevio.koria2019.Audio526247.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] track_types = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                // Expansion works on the current playlist, so a LOAD, an earlier EXPAND or
                // setCurrentPlaylist must have set it first.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String searchID = oldPlaylist.id;

                // The four resource ids default to 0, which names no resource, so getStringArray
                // throws Resources.NotFoundException unless the sender supplies all four.
                int files_res_id = intent.getIntExtra("com.torvevio.koria2019.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_res_id = intent.getIntExtra("com.torvevio.koria2019.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_res_id = intent.getIntExtra("com.torvevio.koria2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_res_id = intent.getIntExtra("com.torvevio.koria2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which reports ERROR_SAVING.
                saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra("com.torvevio.koria2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, searchID);
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            files = res.getStringArray(files_res_id);
                            titles = res.getStringArray(titles_res_id);
                            descriptions = res.getStringArray(descriptions_res_id);
                            track_types = res.getStringArray(track_types_res_id);

                            // Position, repeat mode, mode, folder and activity name are copied so
                            // the expanded playlist resumes where the old one stood and keeps its
                            // settings.
                            expander.currentTrack = oldPlaylist.getCurrentIndex();
                            expander.repeatMode = oldPlaylist.repeatMode;
                            expander.mode = oldPlaylist.mode;
                            expander.folder = oldPlaylist.folder;
                            expander.activityName = oldPlaylist.activityName;
                            playlist = expander.setTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // Checked after building, so a CANCEL that arrives during the build discards the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, searchID);
                }
                else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers get the broadcast and before the
                        // optional save.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, searchID);
                    }
                }
            }
            else if ("com.torvevio.koria2019.Audio526247.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.torvevio.koria2019.Audio526247.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // During a save the store is left alone so the file write can finish; otherwise a store
        // still loading or saving is marked CANCELLED for the worker to notice.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null &&
                    (playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING ||
                            playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING))
            {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        // An expander that has not finished is cancelled whatever the status.
        if (expander != null &&
                (expander.state == Playlist.Expander.ExpanderState.PENDING ||
                        expander.state == Playlist.Expander.ExpanderState.RUNNING))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid){
        // Runs on the main thread before the intent is queued, so CANCEL can flag work already
        // running in onHandleIntent; the queued CANCEL itself does nothing there.
        if (intent != null && "com.torvevio.koria2019.Audio526247.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistStore != null) playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (expander != null) expander.cancel();

            // stopSelf with no id stops the service regardless of queued intents, which leads to
            // onDestroy and its cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startid);
    }

    /**
     * Lets other components read or replace the playlist that EXPAND and SAVE act on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Counts EXPANDING as loading too; like the two helpers below it, it reads the persisted
     * status rather than the field, so it needs no service instance.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus playlistState = readStatus(c);
        return playlistState == PlaylistStatus.LOADING || playlistState == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
