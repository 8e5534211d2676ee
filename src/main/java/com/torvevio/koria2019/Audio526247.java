/*
 * Runs an audio playlist screen: it binds to a playback service and a download-cache service,
 * listens for local broadcasts from them and from a playlist manager service, and mirrors playback
 * into a seek bar, time labels, a title and play/pause buttons. The playlist is either built at
 * once from string-array resources or, when expandable, loaded from or expanded into a saved JSON
 * file by the manager, whose broadcasts replace the local playlist and push it to the playback
 * service. onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so service-driven updates arrive only between the two. Context-menu actions cover
 * track info dialogs, ringtone saving behind permission checks, downloads and per-track playback,
 * while the shuffle and repeat choices persist in shared preferences.
 */
package com.torvevio.koria2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio playback activity showing a playlist that the user can tap to start playing a track.
 */
public class Audio526247 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ItemMenuListener
{
    /**
     * Enables showing finished track info results
     */
    private static boolean active = true;

    /**
     * Checks whether the parent activity can be reached
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The index of this activity, used for tracking and retrieving information about the class
     */
    int activityIndex = -1;

    /**
     * Preferred color for toolbar
     */
    private int toolbarSwatchColor;

    /**
     * serviceBinding marks a bind request that has been issued but has not connected yet, so
     * onStart does not bind a second time. onStop unbinds a bound or pending connection and clears
     * both flags together.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when playerConnection connects and cleared only in onDestroy, so after onStop it can
     * still point at the last connected service. Most methods check it for null because nothing is
     * bound until the first connection arrives.
     */
    private AudioService audioService;

    /**
     * Set when onStart binds and by cacheConnection, cleared when onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * Assigned in cacheConnection and not cleared in this class; each user checks it for null, and
     * CacheSyncTask also reads it from its background thread.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is non-null only while it is registered: onStart creates and registers it, and
     * onStop unregisters and nulls it. The null check in onStart is what prevents a double
     * registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate, before onStart registers anything through it; all three receivers are
     * registered locally, so they only hear broadcasts sent through LocalBroadcastManager inside
     * this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Started on each cache connection and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Arguments to refresh the view of the track info dialog
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is saved in onSaveInstanceState,
     * reapplied when dialog 2 is prepared, and reset to 0 whenever a new info dialog is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo or restored from the saved state;
     * onPrepareDialog hides each dialog section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read when that dialog is
     * prepared, cleared once the info is shown or the fetch is cancelled, and saved as a
     * parcelable so a recreated activity counts the info as being restored.
     */
    AudioItem pendingItem;
    /**
     * The metadata task running behind dialog 3, kept so cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Saved and restored with the instance state; hasNewBadHtml compares a live stream's uri
     * against it to decide whether remote metadata is fetched. Being volatile, a write on one
     * thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    /**
     * The playlist is expanded from an asset or resources file
     */
    private boolean playlistExpandable;

    /**
     * The playlist is not loaded yet and playback should start on first load
     */
    private boolean autoPlayPending;

    /**
     * The activity instance is being retained across a configuration change
     */
    private boolean configRetained;

    /**
     * List of podcasts or audio streams
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; used to record the first fully visible row and to scroll back to it or
     * to the current track.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item to refresh episode list
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should show while the menu item does not exist yet;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Needs to show menu item to refresh episode list
     */
    private boolean needsRefresh;

    /**
     * True while the track info dialog is showing
     */
    boolean showingTrackInfo;

    /**
     * Current playlist
     */
    private Playlist playlist;

    /**
     * Pending cache work, cleared when the cache service disconnects
     */
    private AudioCacheApi pendingWork;

    /**
     * Display and interact with the current track
     */
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters and then cached. titleView and seekBar are
     * nulled in onStop, and titleView also in playTrackAt, so the next use finds the current view
     * again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Playback control buttons
     */
    private ImageButton playButton;
    /**
     * Looked up in onCreate and again lazily in updatePlayControls, which shows one of the two and
     * hides the other.
     */
    private ImageButton pauseButton;

    /**
     * The permission request waiting for the user, with the track it applies to
     */
    private int pendingPermissionRequest = -1;
    /**
     * Both stay -1 while nothing is pending. The request code is 1, 2 or 3 for ringtone,
     * notification or alarm, the same numbers as the context menu groups that start the save.
     */
    private int pendingPermissionTrack = -1;

    /**
     * The desired streaming quality
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * The last toast shown by this activity
     */
    private Toast toast = null;

    /**
     * Various colors for UI elements, updated whenever a toolbar color is set
     */
    private int accentColor = -536870913;
    /**
     * tintColor starts at the same value as accentColor and is recomputed from the toolbar theme
     * in applyToolbarColors; indicators use the tint when inactive and the accent when active.
     */
    private int tintColor = -536870913;

    /**
     * The current status message, such as a playback error message
     */
    private String statusText;

    /**
     * True if the menu options to set the current item as the ringtone or notification sound should be shown
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag gates one context menu entry and its handler. None of them is changed in this
     * class, so all four entries are offered, the ringtone one only when hasPhoneService is true.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and pinned to the toolbar or
     * removed from the menu.
     */
    private boolean showShareItem = true;

    /**
     * Visibility state of the blinking current time text
     */
    private boolean timeVisible = false;

    /**
     * The main thread handler used for UI updates
     */
    private final Handler handler = new Handler();

    /**
     * The initial display rotation
     */
    private int rotation = -1;

    /**
     * Track to play after the playlist is loaded
     */
    private int autoPlayTrack = -1;

    /**
     * Monitor the service connection state
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread once a bind completes. It stores the service, refreshes the
        // controls, then reconciles playlists: a service playlist with the same identity replaces
        // the local one, while a missing or empty one receives the local one. After that any
        // pending auto-play runs, a track requested by the intent taking precedence over starting
        // at track 0, and both flags are cleared so it happens only once.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes out of the binder's serviceReference; later steps still check
            // audioService for null before using it, while serviceBound is set regardless.
            audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // A paused track of this playlist gets its time blinking, the same state a Paused
            // broadcast produces in AudioServiceReceiver.
            if((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTimeBlink();
            }

            // Make sure showing current playlist
            if((playlist != null) && (audioService != null))
            {
                Playlist updatedPlaylist = audioService.getPlaylist();

                // A null or zero-size service playlist counts as none, so the local playlist is
                // pushed to the service instead.
                if((updatedPlaylist != null) && (updatedPlaylist.size() != 0))
                {
                    // When matches accepts the service copy, it becomes the local playlist and is
                    // handed to the adapter, so activity, adapter and service all share one
                    // instance.
                    if(playlist.matches(updatedPlaylist))
                    {
                        // The service already has a playlist using the same id, update playlist
                        playlist = updatedPlaylist;
                        // As at every other place that hands the service a playlist, startIndex 0
                        // and auto-play off leave the start of playback to an explicit play
                        // request.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(updatedPlaylist);
                    }
                }
                else
                {
                    // The service has no active playlist, use the local version
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Play the track requested by the intent or start from the top
                if(autoPlayTrack >= 0)
                {
                    // Example: an AutoPlayTrack extra of 3 plays track 3 and clears both flags;
                    // without it, a fresh launch with autoPlayPending set plays track 0.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are set from the saved preferences rather than from the service, so
            // both show the persisted modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Monitor the download service connection state
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Takes the cache service from the binder, makes the shared cache file its open file,
        // queues a merge of this activity's own cache file into it, and then starts a
        // CacheSyncTask to reconcile the item states with storage.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheBound is already true from onStart; setting it here also covers a connection
            // that arrives again after a disconnect.
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
            cacheBound = true;

            // Switch to the shared cache file, saving the previous one first
            // The shared cache file replaces whatever file the cache service has open. A cache
            // with no file name is reopened under the shared name. A cache under another name is
            // saved and closed first, so its entries are written out before the switch. With no
            // cache at all, the shared file is simply opened.
            if(audioCacheService.cacheMap != null)
            {
                if(!"audio_cache.dat".equals(audioCacheService.currentFilename))
                {
                    if((audioCacheService.currentFilename == null) || (audioCacheService.currentFilename.length() <= 0))
                    {
                        audioCacheService.setCurrentFile("audio_cache.dat", true);
                    }
                    else
                    {
                        audioCacheService.save(audioCacheService.currentFilename);
                        audioCacheService.closeCache(audioCacheService.currentFilename);
                        audioCacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            }
            else
            {
                audioCacheService.setCurrentFile("audio_cache.dat", false);
            }

            // Merge this activity's own cache file into the shared one
            // This activity's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE,
            // unless wasNotFound reports it or it is already the open file.
            if(!AudioCacheService.wasNotFound(audioCacheService, "Audio526247_cache.dat") &&
                    !"Audio526247_cache.dat".equals(audioCacheService.currentFilename))
            {
                // The merge intent is built and started with the cache service as its context, not
                // with this activity.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.torvevio.koria2019.extra.FILENAME", "Audio526247_cache.dat");
                intent.putExtra("com.torvevio.koria2019.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Bring the tracks' download states in line with the cache
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio526247.this;
            cacheSyncTask.execute();
        }

        // Clearing the flag lets the next onStart bind again.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingWork = null;
        }
    };

    /**
     * Blinks the current time text while playback is paused
     */
    private TimeBlinker timeBlinker = new TimeBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            // timeVisible holds the state to apply on the next tick, so each run flips the
            // current time between visible and invisible.
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself through the seek bar every 1000 ms while the service reports playing,
        // so it stops on its own after a pause or stop, and also once onStop nulls seekBar.
        // refreshPlaybackUi posts the first run. A position of -1 means none is known: the bar is
        // given -1 and the label shows 0:00.
        @Override
        public void run()
        {
            if(audioService == null)
                return;

            if(seekBar != null)
            {
                int position = audioService.getPosition();
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Keep the progress indicator updated as long as we're playing
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Returns a formatted string for the now playing text
     *
     * @param item The AudioItem to format
     * @return the formatted string
     */
    private String getNowPlayingText(AudioItem item)
    {
        // Builds "title (artist, album, year)", leaving out empty parts and dropping the
        // parentheses when all three are empty, optionally appends the uri, and wraps the result
        // in the listening_to string. Example: title "Song", no artist, album "LP", year "1999"
        // gives "Song (LP, 1999)". Without a title the uri alone is used, and with neither the
        // format receives an empty string.
        String nowPlayingText = "";

        if(item != null)
        {
            if(item.title != null && item.title.length() > 0)
            {
                nowPlayingText = item.title;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if(hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";

                    if(hasArtist)
                    {
                        nowPlayingText += artist;

                        if(hasAlbum)
                            nowPlayingText += ", " + album;

                        if(hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        nowPlayingText += album;

                        if(hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if(hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // The uri is appended only for titled items, since the untitled branch already
                // uses the uri as the whole text.
                if(item.shouldShowUri())
                {
                    // Append the uri when the item asks for it
                    if(nowPlayingText.length() > 0)
                        nowPlayingText += " ";

                    nowPlayingText += item.uri;
                }
            }
            else
            {
                // Without a title use the uri for the now playing text
                String uri = item.uri;
                if((uri != null) && (uri.length() > 0))
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Receiver for playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist with the persisted shuffle
         * and repeat modes and hand it to the service; LOADED also saves it and refreshes the
         * playback controls. NOT_LOADED falls back to expanding from resources, and EXPANDED or an
         * expanding error end the refresh progress. SAVED and the other errors change nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if currently playing this playlist
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();

                Playlist newPlaylist = Audio526247_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // The loaded playlist's own modes are overwritten from the preferences, so the
                    // persisted user choice wins over whatever the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.mode = mode;

                    // updateServicePlaylist hands the new list to the service and tries to keep
                    // the service's current track in it.
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load writes the file back through the manager with the
                    // modes just applied.
                    savePlaylist();

                    if(playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startTimeBlink();
                    }
                }
            }
            else if("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is rebuilt from resources; the
                // manager's EXPANDED broadcast then comes back to this receiver.
                expandPlaylist();
            }
            else if("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if currently playing this playlist
                boolean playing = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();

                Playlist newPlaylist = Audio526247_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.mode = mode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager had no playlist, so the refresh progress stops after
                // every expand result.
                hideRefreshMenuItem();
            }
            else if("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.torvevio.koria2019.PlaylistManager.extra.STATUS");
                if(statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus error = PlaylistStatus.valueOf(statusText);

                    switch(error)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:

                            // Only the expanding error needs UI work: it ends the refresh progress
                            // that expandPlaylist started.
                            hideRefreshMenuItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheService broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Saves the track as a ringtone once external storage permission is granted
     *
     * @param permissionType The permission request code, also selecting the ringtone type
     * @param position The track position in the playlist
     */
    private void startSaveWithPermission(final int permissionType, int position)
    {
        // Type and track are stored first because the system permission result arrives later in
        // onRequestPermissionsResult, which reads pendingPermissionTrack, and the rationale dialog
        // reads pendingPermissionRequest.
        pendingPermissionRequest = permissionType;
        pendingPermissionTrack = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Three outcomes: an existing grant saves immediately; a due rationale shows a confirm
        // dialog before asking; otherwise the system prompt is shown directly. The last two return
        // early and leave the pending fields set for the result callback.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Check if there is a reason to ask for permission
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                // One listener serves both buttons, so the switch on "which" tells them apart;
                // backing out of the dialog reaches the cancel listener, which also clears the
                // pending request.
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code passed is pendingPermissionRequest, so
                                        // onRequestPermissionsResult can choose the ringtone type
                                        // from it.
                                        ActivityCompat.requestPermissions(Audio526247.this,
                                                new String[]{Manifest.permission.
                                                WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);

                                        break;
                                    }

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;

                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
                return;
            }

            // Request permission if there is no rationale to show first
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }

        // Permission was previously granted, save track right away
        switch(permissionType)
        {
            case 1:
            {
                saveAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                saveAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                saveAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Load the playlist from a file
     */
    private void loadPlaylist(long expireMilliseconds)
    {
        // expireMilliseconds is passed to the manager as the maximum age of the saved file.
        // initPlaylist passes either a day or 0.
        Intent intent = new Intent("com.torvevio.koria2019.Audio526247.PlaylistManager.action.LOAD", null,
                this, Audio526247_PlaylistManager.class);
        // This is the same file name that expandPlaylist and savePlaylist use, so load, expand and
        // save all work on one JSON file.
        intent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME", "Audio526247_playlist.json");
        intent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMilliseconds);
        // Nothing is returned here; PlaylistManagerReceiver reacts to the LOADED and NOT_LOADED
        // broadcasts.
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and the stream metadata
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // Metadata counts only when it is non-null and not the TrackMetadata.empty() instance,
        // compared by reference. Then the title gains the now-playing text after a blank line, and
        // the stream section lists status, current and total listeners, peak, maximum and bitrate,
        // one per line. Otherwise the stream section is empty, which hides it in the dialog;
        // artist, album, year and description come from the item in both cases.
        if((metadata != null) && (metadata != TrackMetadata.empty()))
        {
            final String separator = System.getProperty("line.separator");

            // Title with now playing information
            if(metadata.getNowPlaying().length() > 0)
                trackInfoTitle = item.title + separator + separator + metadata.getNowPlaying();
            else
                trackInfoTitle = item.title;

            // Shoutcast stream status
            trackInfoShoutcast = getString(metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.totalListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }

    /**
     * Show the track information dialog
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // Clearing the pending fields marks the fetch as finished, so a later cancel of the
        // progress dialog finds no task to cancel. The dialog work is posted to the main-thread
        // handler, so callers on any thread can use this method.
        pendingTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dialog 3 is the progress dialog; removing it before showing dialog 2, the
                    // info dialog, dismisses the progress dialog and has the next showDialog(3)
                    // create it anew.
                    removeDialog(3);

                    fillTrackInfo(item, metadata);

                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the trackInfo fields just
                    // filled into the dialog view.
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the play shuffle mode indicator
     *
     * @param mode The shuffle mode to indicate
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        // SHUFFLE keeps the current drawable and only recolors it with the accent; every other
        // mode resets the shuffle icon and uses the tint color.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if(indicator != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the playlist shuffle mode
     *
     * @param mode The shuffle mode to set
     * @param toastText The text to show in a toast, or null to not show a toast
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText)
    {
        // Applies the mode to the local playlist, then to the service's playlist, refreshes the
        // indicator, stores the mode name under PLAYLIST_MODE and optionally shows a toast.
        // Turning shuffle on reshuffles the local list on every call.
        if((playlist != null))
        {
            playlist.mode = mode;

            if(mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;
        if(audioService != null)
            serviceList = audioService.getPlaylist();

        // The service list can be a different object from the local one, so its mode and shuffle
        // order are set separately.
        if(serviceList != null)
        {
            // Set the mode on the service playlist
            serviceList.mode = mode;

            if(mode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean copied = false;

                if(playlist != null)
                {
                    // Reuse the local shuffle order when the sizes agree
                    // Example: with 10 locally shuffled items and 10 service items, the service
                    // takes the local order; with 9 service items, the service shuffles on its
                    // own. A service list with no items also takes the local order.
                    if(playlist.shuffledItems != null)
                    {
                        if((serviceList.items == null) || (serviceList.items.size() == 0) ||
                                (playlist.shuffledItems.size() == serviceList.items.size()))
                        {
                            // A new ArrayList is made so that reshuffling one playlist later does
                            // not reorder the other.
                            serviceList.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
                            copied = true;
                        }
                    }
                }

                if(!copied)
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save to shared preferences
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously; getShuffleMode reads this value back, so the
                // indicators, menus and later sessions follow it.
                editor.commit();
            }
        }

        // Display the toast
        if((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Update the repeat mode indicator
     *
     * @param mode The repeat mode to indicate
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // ONE_TRACK gets the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
        // accent color; OFF and any other value use the plain icon in the tint color.
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if(indicator != null)
        {
            switch(mode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the repeat mode for the playlist and the service
     *
     * @param mode The repeat mode to set
     * @param toastText The text to show in a toast, or null to not show a toast
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Set the value on the service
        if(audioService != null)
            audioService.setRepeatMode(mode);

        // Set the value on the local playlist
        if(playlist != null)
            playlist.repeatMode = mode;

        // Update the view
        updateRepeatIndicator(mode);

        // Save to shared preferences
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                // Stored by name so getRepeatMode can restore it with valueOf, which throws if the
                // stored name no longer matches a constant.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Display the toast
        if((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Shows a confirm dialog
     *
     * @param message      The confirmation message
     * @param okListener   The listener to handle pressing the ok and cancel buttons
     * @param cancelListener The listener to handle cancel
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        // okListener is attached to both buttons, so it has to switch on the button id; the cancel
        // listener fires on cancellation such as back, not when a button dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update the Play/Pause button
     */
    private void updatePlayControls(boolean playing)
    {
        // Change the visibility of the controls
        boolean showPause = playing && isPlayingCurrentPlaylist();

        // Pause is shown only while playing and while the service's playlist is this activity's;
        // otherwise play is shown. The buttons are looked up lazily in case onCreate found none.
        if(playButton == null)
            playButton = findViewById(R.id.play);

        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the url against the last bad url
     *
     * @param url The url to check
     * @return True if the url is not null and differs from the last bad url
     */
    private boolean hasNewBadHtml(String url)
    {
        // Example: with lastBadHtml "a", the url "b" returns true and "a" returns false; a null
        // url returns false, and any non-null url returns true while lastBadHtml is null.
        if(url != null)
        {
            if(!url.equals(lastBadHtml))
                return true;
        }

        return false;
    }

    /**
     * Returns true if the cached file exists on storage
     */
    private boolean isCachedFileAvailable(String filename)
    {
        // False when the cache service is not bound, the name is null or empty, or no such file
        // exists. CacheSyncTask calls it from its background thread, which keeps the disk check
        // off the main thread.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0) &&
                new File(filename).exists();
    }

    /**
     * Sends the user to the system screen that grants this app permission to modify system
     * settings, which the context menu requires before saving a sound. The type and track are
     * stored so onActivityResult, reached with request code 50, can continue with
     * startSaveWithPermission; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int permissionType, int position)
    {
        // Enable saving item with the provided position
        pendingPermissionRequest = permissionType;
        pendingPermissionTrack = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: data uri opens that screen for this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.torvevio.koria2019"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Makes the service use the given playlist, keeping the current track when the playlist changed
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service. When the service already holds a list that differs
        // field by field from the local playlist, the service's current track is located in
        // newPlaylist so playback keeps its place: first through the service's own index, then by
        // item equality, then by a case-insensitive uri match. A service list with another
        // identity makes the method return without handing anything over.
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.checkState();

                boolean same = true;
                // The same object counts as unchanged without the field-by-field comparison.
                if(playlist != servicePlaylist)
                {
                    if(playlist instanceof Playlist)
                    {
                        if(!EqualsUtil.equal(servicePlaylist.name, playlist.name) ||
                                !EqualsUtil.equal(servicePlaylist.id, playlist.id) ||
                                !EqualsUtil.equal(servicePlaylist.source, playlist.source) ||
                                !EqualsUtil.equal(servicePlaylist.folder, playlist.folder) ||
                                !EqualsUtil.equal(servicePlaylist.mode, playlist.mode) ||
                                !EqualsUtil.equal(servicePlaylist.options, playlist.options) ||
                                !EqualsUtil.equal(servicePlaylist.repeatMode, playlist.repeatMode) ||
                                !EqualsUtil.equal(servicePlaylist.version, playlist.version) ||
                                !EqualsUtil.equal(servicePlaylist.items, playlist.items) ||
                                !EqualsUtil.equal(servicePlaylist.shuffledItems, playlist.shuffledItems))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if(!same)
                {
                    if(!servicePlaylist.matches(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is reused only while that slot still holds the service's
                    // current item; otherwise the new list is searched. Example: the service plays
                    // item X at index 4 and the new list holds X at index 6, so index becomes 6.
                    if((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        index = -1;
                        if(current != null)
                        {
                            if(newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for(int i = 0; i < size; i++)
                                {
                                    if(current.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if(index == -1)
                            {
                                String uri = current.uri;
                                if((newPlaylist.items != null) && (uri != null))
                                {
                                    int size = newPlaylist.items.size();
                                    for(int i = 0; i < size; i++)
                                    {
                                        if(uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When every search fails index stays -1 and is applied only if isValidIndex
                    // accepts it.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state onto the new list; savePlaybackState stores
                // it later as playerState.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Show the text in a toast message
     *
     * @param text The text to show in the toast
     */
    private void showToast(String text)
    {
        // One Toast is reused, so a new message replaces the text of the previous one instead of
        // queueing another; null or empty text shows nothing.
        if((text != null) && (text.length() > 0))
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies toolbar colors to text and buttons
     *
     * @param accentColor The accent color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int accentColor)
    {
        // Example: onCreate passes -1, so the accent comes from the toolbar theme's swatch color;
        // onToolbarSwatchReady passes a real color, which is used as is. Without a toolbar theme
        // attribute the accent keeps its previous value.
        if(accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                int style = ThemeUtils.getThemeStyle(this, toolbarTheme);
                this.accentColor = ThemeUtils.getSwatchColor(style);
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // Get the contrast tint color for toolbar buttons
        tintColor = this.accentColor;

        // The tint stays equal to the accent when no toolbar theme is set; otherwise it is derived
        // from the theme style and the accent.
        int toolbarTheme = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.accentColor);

        // Apply colors to UI elements
        ImageView icon = findViewById(R.id.play);
        if(icon != null)
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        icon = findViewById(R.id.pause);
        if(icon != null)
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(this.accentColor);

        text = findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(this.accentColor);

        icon = findViewById(R.id.prev);
        if(icon != null)
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        icon = findViewById(R.id.next);
        if(icon != null)
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        icon = findViewById(R.id.indicator_shuffle);
        if(icon != null)
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        icon = findViewById(R.id.indicator_repeat);
        if(icon != null)
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        text = findViewById(R.id.time_total);
        if(text != null)
            text.setTextColor(this.accentColor);
    }

    /**
     * Sets up the item in the current playlist as the ringtone
     *
     * @param position The index of the item to use as the ringtone
     * @param type The ringtone type. One of RingtoneManager.TYPE_RINGTONE,
     *   RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
     */
    private void saveAsRingtone(int position, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and for TYPE_RINGTONE a phone radio. Each failure shows a long toast; success hands the
        // item, the playlist folder and the type to SetRingtoneService, whose result comes back
        // through SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if(playlist != null)
            {
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if(item != null)
                {
                    if(item.type.isLive())
                    {
                        String toastText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if(hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
                    {
                        // Start the intent service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torvevio.koria2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torvevio.koria2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torvevio.koria2019.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                    {
                        String toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else
                {
                    String toastText = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                String toastText = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Changes the total time text view
     *
     * @param text The total time text to display
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts playing the given index in the playlist
     */
    private void playTrackAt(int trackIndex)
    {
        // The local current index moves first, so the list marks the track even when no service is
        // bound. The item is taken from the adapter's playlist, which refreshList keeps in step
        // with the local one; without an item or a service nothing is sent.
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // Get the selected item in the current list
        AudioItem item = null;

        if(adapter != null)
        {
            Playlist adapterPlaylist = adapter.playlist;

            if(adapterPlaylist != null)
                item = adapterPlaylist.getItem(trackIndex);
        }

        if((item != null) && (audioService != null))
        {
            // Set playlist on the service
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Playback is requested with startService and the track index, so the service is
            // started and not only bound.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.torvevio.koria2019.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            titleView = null;

            // When not yet bound, the play intent is also used to bind, and playerConnection
            // refreshes the UI on connect; serviceBinding keeps onStart from binding a second
            // time.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // If service is already bound it has already been initialized, update views
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Changes the current time text view
     *
     * @param text The current time text to display
     */
    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Event name used for analytics
     */
    private static String getEventName()
    {
        return "audio_event";
    }

    /**
     * Returns user readable ringtone type
     */
    private String getRingtoneTypeName(int type)
    {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // SetRingtoneReceiver defaults a missing type extra to TYPE_RINGTONE, so its lookup always
        // resolves.
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM:
            {
                return getString(R.string.alarm_sound);
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Initializes or modifies the track title text view
     *
     * @param text The text to display
     */
    private void setTitleText(String text)
    {
        // statusText mirrors the title so it survives recreation and lets other code tell the
        // no_track placeholder apart from real text.
        statusText = text;
        if(titleView == null)
            titleView = findViewById(R.id.track_title);

        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Expands the playlist from the resources in the playlist manager service
     */
    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from four string-array resources and save it to
        // the JSON file afterwards. Before the service is started, an empty playlist with this
        // playlist's id, modes and activity name is set as the manager's current playlist. The
        // refresh progress starts here and stops on EXPANDED or an expanding error.
        Intent intent = new Intent("com.torvevio.koria2019.Audio526247.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio526247_PlaylistManager.class);

        Playlist.Expander factory = new Playlist.Expander(this);
        // initPlaylist uses the same id string, so both ways of building produce a playlist with
        // the same id.
        factory.id = "Audio526247/playlist_967090_828601_526247";
        factory.trigger = Playlist.ExpandTrigger.AUTOMATIC;
        factory.mode = getShuffleMode();
        factory.repeatMode = getRepeatMode();
        factory.activityName = getClass().getName();

        Audio526247_PlaylistManager.setCurrentPlaylist(factory.build());

        intent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526247_track_files);
        intent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526247_track_titles);
        intent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526247_track_descriptions);
        intent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526247_track_types);

        intent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME", "Audio526247_playlist.json");

        // Indicate that playlist should be saved after expanding finishes
        intent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshMenuItem();
    }

    /**
     * Refresh the list using the settings
     */
    private void refreshList()
    {
        // Creates the adapter on first use and otherwise swaps in the current playlist, then
        // scrolls to the row that savePlaybackState stored as listIndex, 0 if none.
        if(recyclerView == null)
            return;

        // Update or create the existing list
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the previous position first if found
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Pending auto-play also resolves here, for when the service connected before the playlist
        // arrived. A track starts only if the service reports active, or is paused on a different
        // playlist, so a paused session of this same list is left alone; the flags are cleared
        // either way.
        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean serviceIsMatch = playlist.matches(audioService.getPlaylist());

                if(audioService.isActive() || (audioService.isPaused() && !serviceIsMatch))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending)
            {
                boolean serviceIsMatch = playlist.matches(audioService.getPlaylist());

                if(audioService.isActive() || (audioService.isPaused() && !serviceIsMatch))
                    playTrackAt(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns the shared preferences of the audio activities
     */
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this file; list position and player state go to
        // getPreferences(Context.MODE_PRIVATE) instead.
        return this.getSharedPreferences("com.torvevio.koria2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the playlist repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the REPEAT_MODE name from getPrefs, defaulting to OFF when nothing is stored;
        // valueOf throws for a stored name that is not a constant.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Returns the playlist mode
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        // Reads the PLAYLIST_MODE name from getPrefs, defaulting to SEQUENTIAL when nothing is
        // stored; valueOf throws for a stored name that is not a constant.
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));

        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.mode;
            else if(audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the scroll position and player state to the preferences
     */
    private void savePlaybackState()
    {
        // Stores the first fully visible row, or 0 when there is none such as with an empty list,
        // in this activity's own preferences, plus the playlist's player state name and current
        // index. It does nothing before onCreate creates the layout manager.
        if(layoutManager == null)
            return;

        int listState = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listState == RecyclerView.NO_POSITION)
            listState = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listState);

                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns true if the service is playing this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Gates all service-driven UI: state broadcasts, seeking, and prev and next reach the
        // service only while this is true.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Returns true if permission to write settings has been granted
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; older releases have no runtime grant to
        // check, so true is returned.
        if(Build.VERSION.SDK_INT >= 23)
            return(Settings.System.canWrite(this));

        return true;
    }

    /**
     * Returns true if the device has a mobile network radio
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio, so only a reported PHONE_TYPE_NONE,
        // as on a Wi-Fi-only tablet, hides the ringtone option.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shows the refresh progress on the refresh menu item
     */
    private void showRefreshMenuItem()
    {
        // Expanding the refresh item's action view shows the progress; before the menu exists the
        // request is remembered and onCreateOptionsMenu replays it.
        if(refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);

        // Show it once the menu item exists
        startProgressWhenActionReady = (refreshMenuItem == null);
    }

    /**
     * Hides the refresh progress on the refresh menu item
     */
    private void hideRefreshMenuItem()
    {
        // The remembered request is cleared too, so a menu created later starts without progress.
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenActionReady = false;
    }

    /**
     * Synchronizes the seek bar, times, title and buttons with the service
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls it. With no service, or a
        // service on another playlist, everything resets to zero and no_track; otherwise the bar
        // and times follow the service and the progress updater starts while playing.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if((audioService == null) || !isPlayingCurrentPlaylist())
            {
                // A service is not available yet, just disable the UI for now
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopTimeBlink();

                // Rows are rebound so they reflect the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                // Duration and position are asked only of a prepared player; before that the bar
                // stays at 0 but is enabled.
                if(audioService.isPrepared())
                {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);

                    // Set the title as it might not be set yet
                    if((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getTitle());

                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Post updated progress as long as the track is playing
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Listen for changes to the seekbar position from the user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. When this list is not the one playing, the label
                        // follows the thumb but the service is left alone.
                        if(fromUser && (audioService != null))
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Saves the current playlist through the playlist manager service
     */
    private void savePlaylist()
    {
        // The intent carries only the file name; the playlist itself is handed over through the
        // manager's static setCurrentPlaylist just before the service is started.
        Intent intent = new Intent(
                "com.torvevio.koria2019.Audio526247.PlaylistManager.action.SAVE", null,
                this, Audio526247_PlaylistManager.class);

        intent.putExtra("com.torvevio.koria2019.PlaylistManager.extra.FILENAME", "Audio526247_playlist.json");

        Audio526247_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts blinking the current time
     */
    private void startTimeBlink()
    {
        // The running flag keeps a second call from posting another first tick; the interval comes
        // from TimeBlinker.
        if(timeBlinker != null)
        {
            if(!timeBlinker.running)
            {
                timeBlinker.handler.postDelayed(timeBlinker.runnable, timeBlinker.interval);
                timeBlinker.running = true;
            }
        }
    }

    /**
     * Stops blinking the current time
     */
    private void stopTimeBlink()
    {
        // Leaves the time visible after stopping; it does nothing until currentTimeView has been
        // looked up.
        if((timeBlinker != null) && (currentTimeView != null))
        {
            timeBlinker.handler.removeCallbacks(timeBlinker.runnable);
            timeBlinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts playback of the tapped track
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu of a track
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, final int position)
    {
        // Every entry uses the track position as its item id and the action code as its group id;
        // onContextItemSelected dispatches on the group and reads the position back from the id.
        if((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);

            // Track info, group 6, is offered only when the item exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(ringtoneMenuEnabled && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if(notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if(alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if(shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

        // Download entries follow the cache state: queued or downloading offers cancel (13), a
        // cached file offers delete (19), anything else offers download and play (11) and download
        // (12). Without a bound cache service, status is null and isCached is not asked, so the
        // two download entries show.
        if((item != null) && item.isDownloadable() && !item.type.isLive())
        {
            CacheItem.ItemStatus status = (audioCacheService != null) ? audioCacheService.getItem(item.uri).status : null;
            if((status == CacheItem.ItemStatus.QUEUED) || (status == CacheItem.ItemStatus.DOWNLOADING))
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            else if((audioCacheService != null) && audioCacheService.isCached(item.uri))
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            else
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }

        // Pause and stop are offered only for the track that is playing or paused
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) &&
                (audioService.isPlaying() || audioService.isPaused());
        // Example: the playing track gets pause (16) and stop (17), a paused current track gets
        // resume (15) and stop, and any other track gets play (14). Rewind (18) is added for every
        // track.
        if(!current)
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        else if(audioService.isPaused())
            menu.add(15, position, 0, R.string.audio_context_menu_resume);

        if(current && audioService.isPlaying())
            menu.add(16, position, 0, R.string.audio_context_menu_pause);

        if(current)
            menu.add(17, position, 0, R.string.audio_context_menu_stop);

        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    }

    /**
     * Loads the playlist from a file or builds it from the resources
     */
    private void initPlaylist(Bundle savedInstanceState, boolean restoredTrackInfo)
    {
        // While the manager is busy, nothing new is started and the receiver takes whatever
        // playlist the manager produces; only the flags are set and the progress shows during an
        // expand. Otherwise an expandable playlist is loaded from its JSON file, and a fixed one
        // is built at once from resources and shown.
        if(!Audio526247_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);

            if(playlistExpandable)
            {
                // Refresh the adapter when loaded
                needsRefresh = true;

                // Never expire the saved playlist while track info is being restored
                long expireMilliseconds = (!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

                loadPlaylist(expireMilliseconds);
            }
            else
            {
                Playlist.Expander factory = new Playlist.Expander(this);
                factory.id = "Audio526247/playlist_967090_828601_526247";
                factory.state = Playlist.Expander.ExpanderState.RESOURCES;

                Resources resources = getResources();
                factory.setTracks(
                        resources.getStringArray(R.array.Audio526247_track_files),
                        resources.getStringArray(R.array.Audio526247_track_titles),
                        resources.getStringArray(R.array.Audio526247_track_descriptions),
                        resources.getStringArray(R.array.Audio526247_track_types));

                factory.trigger = Playlist.ExpandTrigger.AUTOMATIC;
                factory.mode = getShuffleMode();
                factory.repeatMode = getRepeatMode();
                factory.activityName = getClass().getName();

                playlist = factory.build();

                refreshList();
            }
        }
        else
        {
            // With saved state these flags were already restored from the bundle in onCreate.
            if(savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this);

            if(Audio526247_PlaylistManager.isExpanding(this))
                showRefreshMenuItem();
        }
    }

    /**
     * Receiver for audio service broadcasts
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if(!isPlayingCurrentPlaylist())
                return;

            if("com.torvevio.koria2019.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.torvevio.koria2019.extra.STATE");

                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState)
                {
                    // Preparing already shows the pause button and resets progress and time to
                    // zero, before any duration is known.
                    case Preparing:
                    {
                        if(audioService != null)
                            setTitleText(audioService.getTitle());

                        updatePlayControls(true);
                        stopTimeBlink();
                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        // Reset the controls
                        if(seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopTimeBlink();

                        // A real title is blanked when playback stops, while the no_track
                        // placeholder is kept.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    }

                    case Playing:
                    {
                        // Playing reruns the full refresh, so duration, title and the progress
                        // updater are set for the new track.
                        refreshPlaybackUi();

                        updatePlayControls(true);
                        stopTimeBlink();

                        break;
                    }

                    // Paused starts the blinking time, which Preparing, Playing and Stopped all
                    // stop.
                    case Paused:
                    {
                        updatePlayControls(false);

                        startTimeBlink();

                        break;
                    }

                    default:
                        break;
                }

                // Refresh the list so the indicator is added or removed from the playing track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.torvevio.koria2019.broadcast.POSITION_CHANGED".equals(action))
            {
                // Applied only while a seek bar is held; a missing extra moves the bar to 0.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.torvevio.koria2019.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.torvevio.koria2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.torvevio.koria2019.extra.NOW_PLAYING_TEXT");

                // Prevent blank status text
                if((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if(audioService != null)
                {
                    // While stopped, non-empty text is blanked unless the title is null or already
                    // shows the no_track placeholder.
                    AudioService.PlaybackState state = audioService.getState();
                    if((state == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);
            }
            else if("com.torvevio.koria2019.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.torvevio.koria2019.broadcast.ERROR".equals(action))
            {
                // The error replaces the title and stays until the next title change.
                String error = intent.getStringExtra("com.torvevio.koria2019.extra.ERROR_MESSAGE");
                if(error != null)
                    setTitleText(error);
            }
        }
    }

    /**
     * Updates the cached status of the playlist items
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's fields off
         * the main thread.
         */
        Audio526247 activity;

        /**
         * Walks the playlist and reconciles each cached item with storage: an available item whose
         * file is gone turns unavailable, and a DOWNLOADED but unavailable item turns available
         * again if its file exists or is reset to NONE. With a playback service it also starts
         * queued downloads the network allows, clears stale PLAYING or STREAMING marks and marks
         * the current track STREAMING, PLAYING or PAUSED. Cancellation is checked between items,
         * and the result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Check if the storage device is available
                boolean storageMounted = false;
                String state = Environment.getExternalStorageState();

                // Read-only media counts as mounted, since only the existence of files is checked.
                if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    storageMounted = true;

                boolean networkAllowed = ConnectivityChecker.canAutoDownload();

                if(activity.audioService != null)
                {
                    boolean isPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current;

                    // For another playlist AudioItem.empty() is used, and isPlayingList being
                    // false already keeps every row from counting as current below.
                    if(isPlayingList)
                        current = activity.audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();

                    int size = activity.playlist.size();
                    for(int position = 0; (position < size) && !isCancelled(); position++)
                    {
                        AudioItem item = activity.playlist.getItem(position);
                        if(item == null)
                            continue;

                        String uri = item.uri;

                        // Uris are compared after normalizeUri and ignoring case, so two uris that
                        // normalize alike match.
                        final boolean isCurrent = (current != null) && (item.uri != null) && (current.uri != null) &&
                                AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));

                        if(activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem downloadedItem = activity.audioCacheService.getItem(uri);

                            if(downloadedItem.available)
                            {
                                // Mark unavailable when the file is gone
                                if(!(storageMounted && activity.isCachedFileAvailable(downloadedItem.filename)))
                                {
                                    activity.audioCacheService.setItemAvailable(uri, false);
                                    changed = true;
                                }
                            }
                            else if(downloadedItem.status == CacheItem.ItemStatus.DOWNLOADED)
                            {
                                if(storageMounted && activity.isCachedFileAvailable(downloadedItem.filename))
                                    activity.audioCacheService.setItemAvailable(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);

                                changed = true;
                            }

                            CacheItem.ItemStatus itemStatus = downloadedItem.status;

                            // Start queued downloads when allowed on the current network
                            if(networkAllowed && (itemStatus == CacheItem.ItemStatus.QUEUED))
                            {
                                if(item.isDownloadable() && !item.type.isLive())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if((itemStatus == CacheItem.ItemStatus.PLAYING) || (itemStatus == CacheItem.ItemStatus.STREAMING))
                            {
                                // Example: a row still marked PLAYING that is not the service's
                                // current track, or belongs to a list the service is not playing,
                                // is set to STOPPED.
                                if(!isPlayingList || !isCurrent)
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Fix cached status if playing or paused
                        if(isPlayingList && isCurrent)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.PLAYING);

                                changed = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file availability checks run; no
                    // download is started and no playback mark changes.
                    int size = activity.playlist.size();
                    for(int position = 0; (position < size) && !isCancelled(); position++)
                    {
                        AudioItem item = activity.playlist.getItem(position);
                        if(item == null)
                            continue;

                        String uri = item.uri;

                        if(activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem downloadedItem = activity.audioCacheService.getItem(uri);

                            if(downloadedItem.available)
                            {
                                if(!(storageMounted && activity.isCachedFileAvailable(downloadedItem.filename)))
                                {
                                    activity.audioCacheService.setItemAvailable(uri, false);
                                    changed = true;
                                }
                            }
                            else if(downloadedItem.status == CacheItem.ItemStatus.DOWNLOADED)
                            {
                                if(storageMounted && activity.isCachedFileAvailable(downloadedItem.filename))
                                    activity.audioCacheService.setItemAvailable(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.ItemStatus.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is rebound only when something changed and the task was not cancelled
            // meanwhile.
            Boolean changed = (Boolean)result;

            if(!isCancelled() && changed.booleanValue() && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Track information task callback for live streams
     */
    private static class RemoteInfoCallback implements TaskCallback
    {
        /**
         * Holds the activity until the task finishes; active is a static flag shared by all
         * instances of the activity.
         */
        private Audio526247 activity;

        private AudioItem item;

        public RemoteInfoCallback(Audio526247 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void taskFinished(TrackMetadata metadata)
        {
            // A null result shows no info dialog, unlike LocalInfoCallback, which falls back to a
            // dialog with empty metadata; the load still ends and the progress dialog goes.
            if((metadata != null) && active && (activity.handler != null))
                activity.showTrackInfo(item, metadata);
            else if(active && (activity.handler != null))
            {
                activity.pendingTask = null;
                activity.pendingItem = null;
                activity.handler.post(new DismissProgressRunnable(activity));
            }
        }
    }

    /**
     * Track information task callback for local files and assets
     */
    private static class LocalInfoCallback implements TaskCallback
    {
        private Audio526247 activity;

        private AudioItem item;

        public LocalInfoCallback(Audio526247 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A null result falls back to an info dialog built from the item alone, posted to the
         * handler, instead of dropping the dialog as RemoteInfoCallback does.
         */
        @Override
        public void taskFinished(TrackMetadata metadata)
        {
            if(active && (activity.handler != null))
            {
                if(metadata != null)
                    activity.showTrackInfo(item, metadata);
                else
                    activity.handler.post(new FallbackInfoRunnable(activity, item));
            }
        }
    }

    /**
     * Dismisses the progress dialog
     */
    private static class DismissProgressRunnable implements Runnable
    {
        private Audio526247 activity;

        public DismissProgressRunnable(Audio526247 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            // removeDialog dismisses and forgets the dialog, so the next showDialog(3) calls
            // onCreateDialog again.
            activity.removeDialog(3);
        }
    }

    /**
     * Shows the track info without metadata
     */
    private static class FallbackInfoRunnable implements Runnable
    {
        private Audio526247 activity;

        private AudioItem item;

        public FallbackInfoRunnable(Audio526247 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            // TrackMetadata.empty() makes fillTrackInfo leave the stream section empty and use
            // only the item's fields.
            TrackMetadata metadata = TrackMetadata.empty();
            activity.showTrackInfo(item, metadata);
        }
    }

    /**
     * Returns true if the parent activity class can be reached
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save scroll position and selection
        savePlaybackState();

        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns the event type used when tracking user actions
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Continues saving a ringtone after returning from the write settings screen
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The grant is checked with canWriteSettings rather than resultCode; if granted the
        // pending save moves on to the storage permission step, otherwise it is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
                    startSaveWithPermission(pendingPermissionRequest, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves fields that don't survive configuration changes
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Stores the info dialog content, the pending info item, the refresh flags and the title
        // text so onCreate can restore them. The scroll offset is written only while the dialog
        // shows, and a bundle without it restores as 0.
        super.onSaveInstanceState(state);

        if(pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        // These keys must match the ones onCreate reads back.
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position
        if(showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        state.putBoolean("NeedRefreshAction", needsRefresh);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526247_activity_title);

        // Inflate the playback controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout replaces the stub; NO_ID keeps the inflated layout's own id instead
        // of the stub's, and a null inflate result hides the stub.
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View fixedControls = stub.inflate();
            if(fixedControls == null)
                stub.setVisibility(View.GONE);
        }

        // Init the player buttons
        if(playButton == null)
            playButton = findViewById(R.id.play);

        // All control buttons use this activity as click listener; onClick dispatches by view id.
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        // Init the recycler view
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the class list
        if(activityIndex == -1)
        {
            // activityIndex becomes the position of this class in the activity_000_classes array,
            // matched against package-qualified names; it stays -1 when absent and is used to look
            // up the share fallback title.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

            String className = this.getClass().getName();
            String prefix = getPackageName() + ".";

            for(int i = 0, size = classNames.length; i < size; i++)
            {
                if(className.equals(prefix + classNames[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoredTrackInfo = false;

        if(savedInstanceState != null)
        {
            // A showing dialog or an unfinished info fetch both count as restoring track info,
            // which initPlaylist uses to keep the saved playlist from expiring.
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                restoredTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title view is refilled at once from the saved text.
            if(statusText != null)
                setTitleText(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        boolean fromNotification = false;
        if(intent != null)
        {
            // AutoPlayTrack names a track to start once service and playlist are ready; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Playing from the top happens only on a fresh launch not coming from the notification;
        // recreation or opening from the notification leaves playback as it is.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // Must run after the saved flags are read, because it depends on showingTrackInfo and
        // restoredTrackInfo.
        initPlaylist(savedInstanceState, restoredTrackInfo);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));

        // Get the initial display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Prepares dialogs for use before they are displayed
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Runs on every showDialog. Dialog 3, the progress dialog, starts the metadata fetch for
        // pendingItem: a remote task for live items, an asset task when isStream is true, a file
        // task otherwise. Dialog 2, the info dialog, copies the trackInfo fields into its view and
        // hides each section without text.
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId)
        {
            case 3:
            {
                // Start loading the track metadata for the progress dialog
                AudioItem item = pendingItem;
                if(item != null)
                {
                    if(item.type.isLive())
                    {
                        // For live items, a uri equal to lastBadHtml skips the remote fetch and
                        // shows the item's own info at once.
                        if(hasNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            RemoteInfoCallback callback = new RemoteInfoCallback(this, item);

                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        LocalInfoCallback callback = new LocalInfoCallback(this, item);

                        if(item.isStream())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;

                            try
                            {
                                String assetFilename = item.uri;
                                String folder = playlist.folder;

                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder uses the uri alone.
                                if((folder != null) && !"".equals(folder))
                                    assetFilename = folder + "/" + assetFilename;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();

                                // If the asset cannot be opened the fetch is dropped, and the
                                // item-only info is posted so it runs after this prepare call.
                                pendingTask = null;
                                pendingItem = null;

                                if(handler != null)
                                    handler.post(new FallbackInfoRunnable(this, item));
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else if(handler != null)
                {
                    // Without a pending item the progress dialog is dismissed right after it
                    // appears.
                    handler.post(new DismissProgressRunnable(this));
                }

                break;
            }

            case 2:
            {
                // trackInfoView exists only after onCreateDialog(2) has inflated it.
                if(showingTrackInfo && (trackInfoView != null))
                {
                    // Show the title
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null)
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Show any artist names
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if(artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if(artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if(artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if(artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Show album titles
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if(albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if(albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if(albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if(albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // Show the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if(yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if(yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if(yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if(yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // Stream details from shoutcast metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if(shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if(shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if(shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // Finally, the description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if(descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to previous location
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if((scrollView != null))
                            {
                                // Restoring the scroll is posted so it runs after layout, once the
                                // scroll view knows its content height; it happens only when a
                                // description is shown.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if(descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if(descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
        }
    }

    /**
     * Creates dialogs that are managed by the activity
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; OK
        // and cancel both clear showingTrackInfo so it is not restored after recreation. Dialog 3
        // is an indeterminate progress dialog whose cancel also cancels the running metadata task.
        switch(dialogId)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }

                        ).create();
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a task is pending; removing the dialog makes the
                        // next showDialog(3) create a new one.
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Prepares the options menu before it is shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Initialize menu items to match current audio settings
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the persisted modes; any shuffle mode other than
        // SEQUENTIAL checks the "on" entry.
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                Playlist.PlaylistMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                int menuItem;

                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode)
                {
                    // default shares the OFF branch, so an unlisted mode shows repeat off.
                    default:
                    case OFF:

                        menuItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:

                        menuItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        menuItem = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(menuItem);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide the share option if unsupported
        if(showShareItem)
        {
            // When sharing is enabled it is pinned to the toolbar with its icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Keep the refresh item only for expandable playlists
        if(needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A progress request made before the menu existed is started now that the refresh item
            // is known.
            if(startProgressWhenActionReady)
                showRefreshMenuItem();
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Indicates that the activity instance is retained across the configuration change
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves a ringtone once the storage permission has been granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 match the types chosen in startSaveWithPermission; each saves
        // pendingPermissionTrack only when the first result is a grant, and an empty result array
        // counts as denied. The pending fields are cleared for every code, including the ones
        // passed to super.
        switch(requestCode)
        {
            case 1:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    saveAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    saveAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    saveAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Reloads or expands the playlist when coming back to the activity
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed here. The manager's last status decides: after
        // an expand the playlist is expanded again, after a save it is reloaded with a one-day
        // maximum age.
        if(playlistExpandable)
        {
            AdHelper.resetState();

            PlaylistStatus status = Audio526247_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Binds the service, registers broadcast receivers and synchronizes the view
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // serviceBinding prevents a second bind while a request from playTrackAt or an earlier
        // start is still pending; the playback service is only bound here, not started.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.torvevio.koria2019.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.torvevio.koria2019.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Started too, so downloads go on after the activity unbinds
        if(!cacheBound)
        {
            Intent cacheIntent = new Intent("com.torvevio.koria2019.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            // cacheBound is set before the connection arrives so a repeated onStart does not bind
            // again; onStop unbinds on this flag.
            cacheBound = true;
        }

        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.koria2019.broadcast.STATE_CHANGED");

            // Also listen for position and title changes
            filter.addAction("com.torvevio.koria2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvevio.koria2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvevio.koria2019.broadcast.TRACK_CHANGED");

            // And for error messages
            filter.addAction("com.torvevio.koria2019.broadcast.ERROR");

            // Each filter also carries CATEGORY_DEFAULT; a broadcast with no category still
            // matches.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.koria2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvevio.koria2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvevio.koria2019.Audio526247.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The UI is synced now and again when playerConnection connects, since binding completes
        // later.
        refreshPlaybackUi();
    }

    /**
     * Unbinds the service and unregisters broadcast receivers
     */
    @Override
    protected void onStop()
    {
        // Reverses onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the sync task, unbinds both services, unregisters the three receivers
        // and drops cached views so the next start looks them up again.
        super.onStop();

        // Save the playlist if not saving or expanding
        if(playlistExpandable && !Audio526247_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Make sure the async task stops running
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too, since unbindService also withdraws a connection that has
        // not connected yet.
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;

        seekBar = null;

        hideRefreshMenuItem();
    }

    /**
     * Applies toolbar swatch and accent colors
     *
     * @param swatchColor Palette Swatch color
     * @param accentColor The accent text color
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        // A swatch of -1 leaves the controls background untouched; the accent is applied in every
        // case, and -1 there takes the theme accent.
        if(swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            // Use the swatch color as the controls background
            LinearLayout bar = findViewById(R.id.music_controls);
            if(bar != null)
                bar.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handle menu item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // "handled" decides whether super also receives the item; the shuffle entries leave it
        // false, so super gets them after the mode is set.
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Scrolls the current index into view, or toasts no_current_track when there is
                // none.
                if((playlist != null) && (playlist.getCurrentIndex() != -1))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat entries act, and count as handled, only with a loaded playlist.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Saves the scroll position first, then rebuilds from resources; refreshList
                // scrolls back to that row once the EXPANDED broadcast arrives.
                savePlaybackState();

                // Expand the playlist again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String titleText = "";

                // Share text comes from the prepared service title, plus the uri when the current
                // item asks for it; otherwise from the local current item; otherwise from the
                // activity title. Example: a service title "Live" gives the listening_to string
                // filled with "Live".
                if((audioService != null) && audioService.isPrepared())
                {
                    String text = audioService.getTitle();
                    if((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
                        titleText = getString(R.string.listening_to, text);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.shouldShowUri())
                    {
                        if(titleText.length() > 0)
                            titleText += " ";

                        titleText += currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    titleText = getNowPlayingText(playlist.getCurrentItem());
                }

                // Set default share message
                if(titleText.length() == 0)
                    titleText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);

                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        return(handled || super.onOptionsItemSelected(item));
    }

    /**
     * Handles context menu selections
     *
     * @param item The selected item from the menu
     * @return true if the action was handled here
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track position set in onCreateItemMenu. Every handled group
        // returns true even when its guard fails, so super sees only unknown groups and ids of -1.
        int index = item.getItemId();
        if(index == -1)
            return super.onContextItemSelected(item);

        // The group id selects the action
        switch(item.getGroupId())
        {
            case 1:
            {
                // Set as ringtone
                if(ringtoneMenuEnabled)
                {
                    // Write-settings access is checked first; without it the user goes to the
                    // system screen, and onActivityResult continues with the storage permission
                    // step.
                    if(canWriteSettings())
                        startSaveWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }

                return true;
            }

            case 2:
            {
                // Set as notification sound
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                        startSaveWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }

                return true;
            }

            case 3:
            {
                // Set as alarm sound
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                        startSaveWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }

                return true;
            }

            case 4:
            {
                if(shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null)
                        {
                            String titleText = getNowPlayingText(selectedItem);

                            // Set default share message
                            if(titleText.length() == 0)
                                titleText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                        startActivity(shareIntent);
                }

                return true;
            }

            case 6:
            {
                // Show the track info
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if(selectedItem != null)
                    {
                        // Storing the item before showDialog(3) lets onPrepareDialog start the
                        // fetch for it.
                        pendingItem = selectedItem;

                        showDialog(3);
                    }
                }

                return true;
            }

            case 11:
            {
                // Download and play
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLive())
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent from being
                        // matched to an earlier one with the same code and an equal intent.
                        int requestCode = IdGenerator.nextId();

                        String title = selectedItem.title;

                        // The play intent carries the track index, playlist id, manager action
                        // prefix, title and a PendingIntent that reloads the playlist file.
                        Intent serviceIntent = new Intent("com.torvevio.koria2019.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.torvevio.koria2019.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.torvevio.koria2019.extra.PLAYER_TYPE", 0);

                        serviceIntent.putExtra("com.torvevio.koria2019.extra.PLAYLIST_ID", playlist.id);

                        serviceIntent.putExtra("com.torvevio.koria2019.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio526247_PlaylistManager.getActionPrefix());

                        if((title != null) && !title.isEmpty())
                            serviceIntent.putExtra("com.torvevio.koria2019.extra.TITLE", title);

                        // Lets the service reload the playlist
                        Intent loadIntent = Audio526247_PlaylistManager.createLoadIntent(this, "Audio526247_playlist.json");
                        serviceIntent.putExtra("com.torvevio.koria2019.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // Intent the cache service sends to start playback after downloading
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if(playIntent != null)
                        {
                            // When bound, the cache service is called directly; otherwise a
                            // DOWNLOAD intent with the same uri and autoplay intent starts it.
                            if(audioCacheService != null)
                            {
                                audioCacheService.startDownload(selectedItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.torvevio.koria2019.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.torvevio.koria2019.extra.AUTOPLAY", true);
                                intent.putExtra("com.torvevio.koria2019.extra.AUTOPLAY_INTENT", playIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            }

            case 12:
            {
                // Download
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLive())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.torvevio.koria2019.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.torvevio.koria2019.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                return true;
            }

            case 13:
            {
                // Cancel a queued or running download
                if((playlist != null) && (audioCacheService != null))
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if(selectedItem != null)
                    {
                        String uri = selectedItem.uri;
                        // The status is read again from cacheMap, so a download that finished
                        // after the menu opened is not cancelled.
                        if((audioCacheService.cacheMap != null) && (uri != null) && (uri.length() > 0))
                        {
                            CacheItem.ItemStatus status = audioCacheService.cacheMap.getStatus(uri);
                            if((status == CacheItem.ItemStatus.QUEUED) || (status == CacheItem.ItemStatus.DOWNLOADING))
                            {
                                // Cancellation goes to FileDownloader with the uri, the current
                                // time and the open cache file name.
                                Intent intent = new Intent("com.torvevio.koria2019.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", uri);
                                intent.putExtra("com.torvevio.koria2019.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.torvevio.koria2019.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }

                return true;
            }

            case 14:
            case 15:
            {
                // Play and resume both go through playTrackAt, which sends a play request for the
                // index.
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case 16:
            {
                // Pause the track if it is the current one
                if((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;
            }

            case 17:
            {
                // Stop the track if it is the current one
                if((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;
            }

            case 18:
            {
                // Rewind the track to the beginning
                boolean updateProgress = false;
                if((audioService != null) && (playlist != null))
                {
                    // Rewinding the current track seeks the player to 0; any other track only has
                    // its saved progress reset, and only while the cache service is bound.
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);

                        updateProgress = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        updateProgress = true;
                    }

                    if(updateProgress)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                return true;
            }

            case 19:
            {
                // Delete the downloaded file
                if(playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);

                    if(selectedItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.delete(selectedItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.torvevio.koria2019.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.torvevio.koria2019.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Event handler for click events
     */
    @Override
    public void onClick(View view)
    {
        // Dispatches on view id. Play hands the service the local playlist and its current index,
        // 0 without a playlist; prev and next go to the service only while it plays this playlist,
        // otherwise they move the local current index and rebind the rows.
        if(view == null)
            return;

        int id = view.getId();

        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torvevio.koria2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torvevio.koria2019.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            if(isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.TrackAdvance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggle the shuffle setting
            Playlist.PlaylistMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if(mode == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycle through the repeat modes
            Playlist.RepeatMode mode = getRepeatMode();
            // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // each with its own toast.
            switch(mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio526247_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Broadcast receiver for ringtone service results
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Success shows a toast naming the type from the extra, TYPE_RINGTONE when missing; an
            // error shows the service's message, and showToast ignores a null one.
            String action = intent.getAction();

            if("com.torvevio.koria2019.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                int type = intent.getIntExtra("com.torvevio.koria2019.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                showToast(getString(R.string.ringtone_set, getRingtoneTypeName(type)));
            }
            else if("com.torvevio.koria2019.SetRingtoneService.ERROR".equals(action))
            {
                showToast(intent.getStringExtra("com.torvevio.koria2019.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }
}
