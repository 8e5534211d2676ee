/*
 * Tests the audio activity and its playback service together under Robolectric. Each test launches
 * the activity through a Host and waits until the four playlist rows are drawn. It then acts the
 * way a user would, by tapping rows, clicking buttons, choosing menu items or calling the seek-bar
 * listener, and checks both the service state and the views. After each action a helper calls
 * host.settle(), so the assertions run only after the work that action posted. pass() also moves
 * the main looper clock forward, which is what lets playback position and track ends progress.
 */
package com.torvevio.koria2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.torvevio.koria2019.AudioService.PlaybackState;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playback driven through Audio526247's list, controls, seek bar and menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Created anew for each test in setUp, together with the controller and activity it launches.
     */
    private Host host;
    private ActivityController<Audio526247> controller;
    private Audio526247 activity;

    @Before
    public void setUp() {
        host = new Host(); // tracks last 5000 ms
        launch();
    }

    private void launch() {
        // Fields are reassigned here so that a relaunch, as in the shuffle test, replaces the old
        // controller and activity.
        controller = host.launch(Audio526247.class);
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Polls in 100 ms steps for at most 50 rounds, about 5 s of looper time, until all four
        // tracks have attached rows.
        for (int n = 0; list.getChildCount() < 4; n++) {
            assertTrue("the playlist does not show", n < 50);
            pass(100);
        }
    }

    private AudioService service() {
        // Looked up again on every call instead of cached, so a test always sees the instance the
        // host currently holds.
        return host.service(AudioService.class);
    }

    private void pass(long ms) {
        // The clock must advance before settling, so that timed callbacks such as progress updates
        // and completion have fired before the host settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The row is an index among attached children; with all four tracks on screen this matches
        // the playlist position.
        list.getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playing() {
        // Asserts the Playing state before returning the title, so every use also checks that
        // playback is running.
        assertEquals(PlaybackState.Playing, service().getState());
        return service().getCurrentItem().title;
    }

    @Test
    public void tapPlaysTrackAndPositionMoves() {
        tap(1);
        assertEquals("Tone B", playing());
        assertEquals("Tone B", text(R.id.track_title));
        // A 5000 ms track shows its total as minutes and seconds, "0:05".
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(5000, seekBar.getMax());

        pass(2100);
        // 2100 ms of playback shows as "0:02" because the display drops the part below a whole
        // second.
        assertEquals("0:02", text(R.id.time_current));
        // A loose lower bound, so the test does not depend on how often the seek bar is refreshed.
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void pausePlayNextAndPreviousActOnTheService() {
        tap(0);
        pass(1000);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service().getState());
        assertTrue(shown(R.id.play));
        // The position is taken at the pause and must not change during the following second of
        // looper time.
        int position = service().getPosition();
        pass(1000);
        assertEquals(position, service().getPosition());

        click(R.id.play);
        assertEquals("Tone A", playing()); // resumed where it paused
        assertTrue(service().getPosition() >= position);
        assertTrue(shown(R.id.pause));

        click(R.id.next);
        // The short idle lets the track switch posted by next finish before the title is checked.
        pass(10);
        assertEquals("Tone B", playing());
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        pass(10);
        assertEquals("Tone A", playing());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Tapping row 3 picks the last row, so with repeat off the end of the track has no
        // successor.
        tap(3); // the last track, repeat off
        // 5100 ms is just past the 5000 ms track length, so completion is sure to have fired.
        pass(5100);
        assertEquals(PlaybackState.Stopped, service().getState());
        assertTrue(shown(R.id.play));

        // Each click on the indicator moves the repeat mode one step: off, then one track, then
        // all tracks.
        click(R.id.indicator_repeat); // one track
        tap(1);
        pass(5100);
        assertEquals("Tone B", playing());
        // A position under one second shows the same track started again rather than carrying on.
        assertTrue(service().getPosition() < 1000);

        click(R.id.indicator_repeat); // all tracks
        tap(3);
        pass(5100);
        // With all tracks repeating, the end of the last row wraps round to the first track, Tone
        // A.
        assertEquals("Tone A", playing());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void shuffleSurvivesRestartAndPlaysShuffledOrder() {
        click(R.id.indicator_shuffle);
        // Destroying and relaunching the activity checks that the shuffle setting outlives the
        // activity.
        controller.pause().stop().destroy();
        host.settle();
        launch();

        Playlist playlist = service().getPlaylist();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.mode);
        // Relies on each off/on toggle producing a new shuffle; with four tracks an identical
        // order comes up about once in 24 tries.
        while (playlist.shuffledItems.equals(playlist.items)) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        // a track whose shuffled successor is not the next one in the list
        List<AudioItem> order = playlist.shuffledItems;
        // Such a p always exists before the end: if every shuffled pair were adjacent in the list,
        // the order would be 0,1,2,3, the list itself. For example, with order B,A,C,D the search
        // stops at p=0, since A does not follow B in the list.
        int p = 0;
        while (playlist.items.indexOf(order.get(p + 1)) == playlist.items.indexOf(order.get(p)) + 1) p++;
        // Starting from this track makes next in shuffle mode give a different result from next in
        // list order.
        tap(playlist.items.indexOf(order.get(p)));
        click(R.id.next);
        pass(10);
        assertEquals(order.get(p + 1).title, playing());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true to stand in for a drag, which Robolectric
        // does not simulate on the view.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.settle();
        assertTrue(service().getPosition() >= 3000);
        // 3000 ms shows as "0:03".
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, seekBar.getProgress());
    }

    private boolean marked(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Each row has its own current-track indicator view, and that view is visible only on the
        // playing row.
        return list.getChildAt(row).findViewById(R.id.audio_row_current).getVisibility() == View.VISIBLE;
    }

    @Test
    public void stopResetsTheControlsAndDropsTheMark() {
        tap(0);
        // Playback runs a while first, so the reset to "0:00" and a progress of 0 below are real
        // changes.
        pass(2100);
        assertTrue(marked(0));
        menu(R.id.stop);
        for (int row = 0; row < 4; row++)
            assertFalse(marked(row));
        assertEquals(PlaybackState.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // No foreground notification remains once playback is stopped.
        assertEquals(null, shadowOf(service()).getLastForegroundNotification());
    }

    @Test
    public void shareSendsTheCurrentTrack() {
        tap(1);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is built from the title of the current track.
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The titles of a track's context menu, opened by a long press; the entry named title, if any, is chosen. */
    private List<String> trackMenu(int row, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        // The long press is expected to open an AlertDialog whose list entries are the context
        // menu's MenuItems.
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getItem(i);
            titles.add(item.getTitle().toString());
            if (item.getTitle().toString().equals(title)) {
                // Handing the entry to onContextItemSelected plays the part of a user's tap in the
                // dialog. The loop still runs to the end, so every title is collected.
                activity.onContextItemSelected(item);
                host.settle();
            }
        }
        return titles;
    }

    @Test
    public void trackMenuPlaysPausesRewindsAndStops() {
        // Before anything plays, the menu for row 1 offers Play and no Pause.
        assertFalse(trackMenu(1, "Play").contains("Pause"));
        assertEquals("Tone B", playing());
        pass(2100);
        // Rewind after 2.1 s brings the position back under one second.
        trackMenu(1, "Rewind");
        assertTrue(service().getPosition() < 1000);

        // While the track plays, its menu offers both Pause and Stop.
        assertTrue(trackMenu(1, "Pause").contains("Stop"));
        assertEquals(PlaybackState.Paused, service().getState());
        trackMenu(1, "Resume");
        assertEquals("Tone B", playing());
        // A null title chooses nothing and only reads the menu of another row. Pause and Stop must
        // be missing there, because they belong to the playing track.
        List<String> other = trackMenu(0, null);
        assertTrue(other.contains("Play"));
        assertFalse(other.contains("Pause") || other.contains("Stop"));
        trackMenu(1, "Stop");
        assertEquals(PlaybackState.Stopped, service().getState());
    }

    @Test
    public void goToCurrentTrackFindsThePlayingTrackOrSaysThereIsNone() {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Setting -1 leaves the playlist with no current track, so the first menu choice finds
        // none.
        playlist.setCurrentIndex(-1); // the manager's playlist outlives a test
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tap(2);
        // Clearing earlier toasts lets the null check show that a playing track produces no toast.
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void notificationOpensThePlaylistActivity() {
        tap(0);
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // The shadow returns the intent saved in the notification's PendingIntent, so its target
        // and extras can be checked.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio526247.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void downloadedTrackPlaysFromItsFile() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Records every data source handed to the player and reports each one as 5000 ms long with
        // no error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        String uri = "http://localhost:8765/files/tone_c.wav";
        // Before a cached file exists, the player is given the remote URI itself.
        tap(2); // not downloaded: streamed
        assertEquals(DataSource.toDataSource(uri), sources.get(sources.size() - 1));
        assertTrue(service().isStreaming());

        File file = File.createTempFile("tone_c", ".wav");
        // An empty file is enough because the shadow player never decodes the data.
        new FileOutputStream(file).close();
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Registers a cache map under that name when none exists yet. It then marks the URI as
        // available at the temporary file path, so the next tap plays the local file.
        if (cache == null) AudioCacheService.registerCacheMap("audio_cache.dat", cache = new AudioCacheMap(null));
        cache.setFilePath(uri, file.getPath());
        cache.setAvailable(uri, true);
        tap(2);
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        assertFalse(service().isStreaming());
    }

    @Test
    public void playerErrorStopsAndShowsTheMessage() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            // Schedules a player error 1000 ms in, which falls inside the 1500 ms the test waits
            // for.
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        tap(0);
        pass(1500);
        assertEquals(PlaybackState.Stopped, service().getState());
        // The title text doubles as the failure message, and after the error it must still name
        // the track.
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Tone A"));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void playWithAnotherPlaylistIdLoadsOrExpandsItFirst() {
        AudioService service = service();
        String id = service.getPlaylist().id;
        // the saved list is loaded; without a file the activity has the manager expand the arrays
        for (String file : new String[] {"Audio526247_playlist.json", "none.json"}) {
            menu(R.id.stop);
            // Clearing the service's playlist forces the play intent to rebuild it through the
            // load intent before it can play.
            service.setPlaylist(null); // the service holds no playlist
            Intent load = Audio526247_PlaylistManager.createLoadIntent(activity, file);
            // The play intent asks for track index 1 of the playlist with the known id and carries
            // the load intent as a PendingIntent the service can fire.
            Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class)
                    .putExtra("com.torvevio.koria2019.extra.TRACK_INDEX", 1)
                    .putExtra("com.torvevio.koria2019.extra.PLAYLIST_ID", id)
                    .putExtra("com.torvevio.koria2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 7, load,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            activity.startService(play);
            host.settle();
            // The file name is the assertion message, so a failure shows which of the two cases
            // broke.
            assertEquals(file, "Tone B", playing());
            assertEquals(id, service.getPlaylist().id);
        }
    }
}
