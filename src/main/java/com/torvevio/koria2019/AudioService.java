/*
 * Plays one playlist at a time through a single MediaPlayer, driven by start commands (play,
 * pause, stop, next, previous) and by bound clients through LocalBinder. Playing a track releases
 * the old player, builds a new one with this service as its prepared, completion and error
 * listener, and points it at an asset, a downloaded copy from the shared cache or the remote uri;
 * preparation is asynchronous and onPrepared starts the sound. Each state change is broadcast
 * locally, copied into the playlist and keeps a notification in the foreground until Stopped. A
 * play request for another playlist waits until the playlist manager hands that playlist over
 * through the static hooks.
 */
package com.torvevio.koria2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays a playlist's tracks with MediaPlayer and reports its state by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped goes to Preparing in playCurrent, to Playing in onPrepared and to Paused on PAUSE;
     * stop and errors return to Stopped.
     */
    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION = "com.torvevio.koria2019.audio.action.";
    private static final String BROADCAST = "com.torvevio.koria2019.broadcast.";
    private static final String EXTRA = "com.torvevio.koria2019.extra.";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, reached by the playlist manager's static hooks */
    private static AudioService instance;

    /** Track played when a PLAY request names no valid track, or after setPlaylist with auto play */
    public int startIndex;

    /**
     * Held by reference: setState writes its playerState and setRepeatMode its repeatMode.
     */
    private Playlist playlist;
    private boolean autoPlay;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set in playCurrent and nulled by release; pause, resume, position and seek use it only in
     * Playing or Paused.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only while the current track is played straight from an http or https uri.
     */
    private boolean streaming;
    /** Playlist and track a PLAY request waits for while its playlist is being loaded */
    private String pendingPlaylistId;
    /**
     * -1 means no track was named, which play turns into startIndex.
     */
    private int pendingIndex = -1;

    //========================================== Static hooks of the playlist manager
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** Plays the waiting track once the playlist it needs arrives; the manager calls from its worker thread. */
    private static void handOver(final Playlist loaded) {
        // Posts to the main thread so the pending fields and the player are only touched there,
        // like in onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist being waited for is taken; any other id, or a playlist
                // arriving after the service is gone, is ignored.
                if ((service != null) && (loaded != null) && (service.pendingPlaylistId != null) &&
                        service.pendingPlaylistId.equals(loaded.id)) {
                    // Cleared first so a later load or expansion of the same playlist does not
                    // restart playback.
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    //========================================== Service
    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static hooks and cleared in onDestroy.
        instance = this;
        // On Android O and later the channel has to exist before startForeground can show the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when the extra is absent, which play replaces with startIndex.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Example: holding playlist A, a PLAY for B with a load intent stores B and the index
            // and fires the intent; with no load intent, or when B is already held, the index
            // plays at once.
            if ((id != null) && (loadIntent != null) && ((playlist == null) || !id.equals(playlist.id))) {
                // Not the playlist held here: have the manager load it, then play (see handOver)
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Ignored while preparing, stopped or already paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // advance returns false when there is no next track, and the current playback is then
            // left as it is.
            if ((playlist != null) && playlist.advance(Playlist.TrackAdvance.MANUAL))
                playCurrent();
        } else if (getPrevAction().equals(action)) {
            if ((playlist != null) && playlist.previous())
                playCurrent();
        }
        // The system does not restart the service after killing it; a request must be sent again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player so it does not outlive the service.
        release();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    //========================================== Player listeners
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached only after prepareAsync, so this start is the track's first play.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * When advance with AUTOMATIC reports no following track, the player is released and the state
     * becomes Stopped.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat mode decides what follows
        if ((playlist != null) && playlist.advance(Playlist.TrackAdvance.AUTOMATIC))
            playCurrent();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        stopWithError(getString(R.string.error_unable_to_play, getTitle()));
        return true;
    }

    //========================================== Playback
    /** Resumes the paused track, or plays the given track (startIndex when not valid) */
    private void play(int index) {
        // Dropped without a playlist; a pending request gets one later through handOver.
        if (playlist == null)
            return;
        // An invalid index, including -1, becomes startIndex, which is checked again below.
        if (!playlist.isValidIndex(index))
            index = startIndex;
        // Resumes only when paused on that index and it still holds the same track by uri.
        // Example: paused on 2, PLAY 2 resumes; PLAY 3 starts track 3.
        if ((state == PlaybackState.Paused) && playlist.isCurrentIndex(index) &&
                AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    /** Prepares and starts the playlist's current track */
    private void playCurrent() {
        // Every track gets a new MediaPlayer, so the previous one is freed first.
        release();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            // A null current item ends playback instead of building a player.
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset before each track and set only in the remote branch.
        streaming = false;
        try {
            String uri = currentItem.uri;
            if (currentItem.isStream()) {
                String folder = playlist.folder;
                // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                // opens the uri at the assets root.
                AssetFileDescriptor fd = getAssets().openFd(((folder == null) || folder.isEmpty()) ? uri : folder + "/" + uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed as soon as setDataSource returns.
                fd.close();
            } else {
                // A downloaded copy in the shared cache is played instead of the remote file
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                String path = ((cache != null) && cache.isCached(uri)) ? cache.getFilePath(uri) : "";
                // A cached entry whose file has gone from disk falls back to the uri.
                if (!path.isEmpty() && new File(path).exists()) {
                    uri = path;
                } else {
                    // Only http and https uris count as streaming; other uris go to the player
                    // unchanged.
                    streaming = uri.startsWith("http:") || uri.startsWith("https:");
                }
                player.setDataSource(uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures leave the service Stopped with an ERROR broadcast, and none of the
            // broadcasts below is sent.
            stopWithError(getString(R.string.error_unable_to_play, getTitle()));
            return;
        }
        // Sent only once prepareAsync has been called: track change, then the Preparing state,
        // then the new title.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void stopWithError(String message) {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Records the state, broadcasts it and keeps the service in the foreground while a track is loaded */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
        // Stopped leaves the foreground and removes the notification; any other state posts it
        // again with the current title, but only when a playlist is held.
        if (newState == PlaybackState.Stopped)
            stopForeground(true);
        else if (playlist != null)
            startForeground(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        // Reopens the playlist's activity by class name, reusing it when it is already on top, and
        // marks the intent with fromNotification.
        Intent activityIntent = new Intent().setClassName(this, playlist.activityName)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one pending
        // intent with fresh extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist.name)
                .setContentText(getTitle())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent) {
        // Receivers must list the default category in their filters to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //========================================== Bound clients
    public PlaybackState getState() {return state;}

    public Playlist getPlaylist() {return playlist;}

    /** Uses the playlist; with auto play on, its startIndex track starts at once */
    public void setPlaylist(Playlist newPlaylist) {
        // Replaces the playlist without stopping a track already playing unless auto play starts a
        // new one.
        playlist = newPlaylist;
        if (autoPlay)
            play(startIndex);
    }

    public void setAutoPlay(boolean autoPlay) {this.autoPlay = autoPlay;}

    /** Position in ms, -1 when no track is prepared */
    public int getPosition() {return isPrepared() ? player.getCurrentPosition() : -1;}

    /** Duration in ms, -1 when no track is prepared */
    public int getDuration() {return isPrepared() ? player.getDuration() : -1;}

    public boolean isPlaying() {return state == PlaybackState.Playing;}

    /**
     * The player may be queried or seeked only in these two states.
     */
    public boolean isPrepared() {return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);}

    public boolean isPaused() {return state == PlaybackState.Paused;}

    /** True while a track is loading or playing */
    public boolean isActive() {return (state == PlaybackState.Preparing) || (state == PlaybackState.Playing);}

    /** True when the current track comes from the network rather than the assets or a file */
    public boolean isStreaming() {return streaming;}

    /** The current track's title, or its uri when it has none */
    public String getTitle() {
        if (currentItem == null)
            return "";
        // A null or empty title falls back to the uri.
        return ((currentItem.title != null) && !currentItem.title.isEmpty()) ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int position) {
        // Ignored while preparing or stopped; the broadcast carries the requested position.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {return currentItem;}

    /**
     * Without a playlist the mode reads OFF and setRepeatMode has no effect.
     */
    public Playlist.RepeatMode getRepeatMode() {return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;}

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /**
     * Without a playlist the mode reads SEQUENTIAL.
     */
    public Playlist.PlaylistMode getPlaylistMode() {return (playlist != null) ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;}

    /**
     * All actions share one prefix, and onStartCommand compares against these same strings.
     */
    public String getPlayAction() {return ACTION + "PLAY";}

    public String getPauseAction() {return ACTION + "PAUSE";}

    public String getStopAction() {return ACTION + "STOP";}

    public String getPrevAction() {return ACTION + "PREV";}

    public String getNextAction() {return ACTION + "NEXT";}
}
