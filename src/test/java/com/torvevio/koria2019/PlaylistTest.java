/*
 * Tests how the activity's playlist comes into being, and then the Playlist rules on their own.
 * The first group launches the activity and compares the drawn rows, the adapter's playlist and
 * the saved JSON file. Between launches it changes the artist tag the metadata shadow reports for
 * the remote Tone C. That artist shows whether the list was expanded again, which reads fresh
 * tags, or loaded from the file, which keeps the old tag. The second group builds three-track
 * playlists directly through Playlist.Expander. It checks advance and previous under repeat and
 * shuffle, the store round trip, a missing file, and tag reading and cancellation during
 * expansion.
 */
package com.torvevio.koria2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The playlist built, expanded, saved, reloaded and refreshed through Audio526247; then the playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The name the activity saves its playlist under, in app-private file storage.
     */
    private static final String FILE = "Audio526247_playlist.json";
    /**
     * The remote track whose artist tag the tests vary. The same URI keys the metadata shadow.
     */
    private static final String TONE_C = "http://localhost:8765/files/tone_c.wav";
    /**
     * The expected row titles in list order. The size, four, is also the number of rows launch
     * waits for.
     */
    private static final List<String> TITLES = Arrays.asList("Tone A", "Tone B", "Tone C (download)", "Live stream");

    private Host host;
    private ActivityController<Audio526247> controller;

    @Before
    public void setUp() {
        host = new Host();
        // Registered before any launch, so the first expansion records "Artist C".
        artist("Artist C");
    }

    private static void artist(String name) {
        // The tests rely on a later call for the same URI replacing the earlier artist value.
        ShadowMediaMetadataRetriever.addMetadata(TONE_C, MediaMetadataRetriever.METADATA_KEY_ARTIST, name);
    }

    private Audio526247 launch() {
        controller = host.launch(Audio526247.class);
        Audio526247 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Polls in 100 ms steps for at most 50 rounds until every title has a row.
        for (int n = 0; list.getChildCount() < TITLES.size(); n++) {
            assertTrue("the playlist does not show", n < 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.settle();
        }
        return activity;
    }

    private void close() {
        controller.pause().stop().destroy();
        host.settle();
    }

    private static RecyclerView list(Audio526247 a) {return a.findViewById(R.id.recycler);}

    /**
     * The playlist the adapter actually draws, which may differ from the one in the file.
     */
    private static Playlist shown(Audio526247 a) {return ((PlaylistAdapter) list(a).getAdapter()).playlist;}

    private static List<String> rows(Audio526247 a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(a).getChildCount(); i++)
            titles.add(((TextView) list(a).getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        return titles;
    }

    /**
     * Reads the file through the same store and constructor the app uses, so the comparison covers
     * real loading.
     */
    private static Playlist saved(Context c) throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(c, FILE);
        return new Playlist(store, c);
    }

    private static void ageFile(Context c, long millis) throws Exception {
        File f = c.getFileStreamPath(FILE);
        JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        // Only the timestamp field changes: it is set to now minus millis, so the file looks that
        // old and the rest of its content is kept.
        o.put("timestamp", System.currentTimeMillis() - millis);
        Files.write(f.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsEveryTrackAndLeavesTheFile() throws Exception {
        Audio526247 a = launch();

        assertEquals(TITLES, rows(a));
        assertEquals("Artist C", shown(a).getItem(2).artist);
        assertEquals(PlaylistStatus.SAVED, Audio526247_PlaylistManager.readStatus(a));
        Playlist saved = saved(a);
        assertEquals(shown(a).items, saved.items);
        // The saved id and activity name tie the file to this activity.
        assertEquals("Audio526247/playlist_967090_828601_526247", saved.id);
        assertEquals(Audio526247.class.getName(), saved.activityName);
    }

    @Test
    public void secondStartWithinADayShowsTheSavedList() throws Exception {
        launch();
        close();
        // 23 hours is still under a day, so the launch that follows must use the file and keep the
        // old artist.
        ageFile(RuntimeEnvironment.getApplication(), 23 * 3600_000L);
        artist("Artist D");

        Audio526247 a = launch();

        assertEquals(TITLES, rows(a));
        assertEquals("loaded, not expanded again", "Artist C", shown(a).getItem(2).artist);
    }

    @Test
    public void anOlderFileIsExpandedAgain() throws Exception {
        launch();
        close();
        // 25 hours is over a day, so the file counts as stale and the list is expanded again with
        // the new tag.
        ageFile(RuntimeEnvironment.getApplication(), 25 * 3600_000L);
        artist("Artist D");

        Audio526247 a = launch();

        assertEquals(TITLES, rows(a));
        assertEquals("Artist D", shown(a).getItem(2).artist);
        assertEquals("Artist D", saved(a).getItem(2).artist);
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpanded() throws Exception {
        Audio526247 a = launch();
        artist("Artist D");
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        // Checked before settling: the action view, a progress indicator, stays expanded while the
        // manager works.
        assertTrue("progress shows while the manager works", refresh.isActionViewExpanded());
        host.settle();

        // After settling, the refresh has finished, the progress is gone, and both the view and
        // the file hold the new tag.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Artist D", shown(a).getItem(2).artist);
        assertEquals("Artist D", saved(a).getItem(2).artist);
    }

    @Test
    public void restartReloadsASavedListAndExpandsAnExpandedOne() throws Exception {
        Audio526247 a = launch();
        artist("Artist D");
        // Stopping without destroying keeps the same activity, so the later restart reuses it.
        controller.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, Audio526247_PlaylistManager.readStatus(a));
        File f = a.getFileStreamPath(FILE);
        // The file is edited to a value no expansion could produce, so seeing "Artist S" proves
        // the list was reloaded.
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                .replace("Artist C", "Artist S").getBytes(StandardCharsets.UTF_8));
        controller.restart().resume();
        host.settle();
        assertEquals("reloaded", "Artist S", shown(a).getItem(2).artist);

        controller.pause().stop();
        host.settle();
        // Marks the status EXPANDED directly in the manager's preferences. The next restart then
        // expands again and shows the retriever's "Artist D" instead of the file's value.
        a.getSharedPreferences("com.torvevio.koria2019.Audio526247.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.restart().resume();
        host.settle();
        assertEquals("expanded", "Artist D", shown(a).getItem(2).artist);
    }

    @Test
    public void offlineTheListIsBuiltAtOnceFromTheArrays() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the list is built straight from the resource arrays.
        shadowOf(cm).setActiveNetworkInfo(null);

        Audio526247 a = launch();

        assertEquals(TITLES, rows(a));
        // No remote tag is read, so the artist stays null, and no file is written.
        assertNull(shown(a).getItem(2).artist);
        assertFalse(a.getFileStreamPath(FILE).exists());
    }

    @Test
    public void tapPlaysAndMarksTheTrackLongPressOpensItsMenu() {
        Audio526247 a = launch();

        list(a).getChildAt(1).performClick();
        host.settle();
        // A further idle lets row updates posted after the tap run before the marks are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("Tone B", host.service(AudioService.class).getCurrentItem().title);
        for (int i = 0; i < TITLES.size(); i++)
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE,
                    list(a).getChildAt(i).findViewById(R.id.audio_row_current).getVisibility());

        assertTrue(list(a).getChildAt(2).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        assertEquals("Track info", entries.getItem(0).toString());
        // The dialog is titled with the long-pressed track's title.
        assertEquals("Tone C (download)", shadowOf(menu).getTitle().toString());
    }

    // ---- the rules the activity and the service rest on

    private static Playlist three(Playlist.RepeatMode repeat, Playlist.PlaylistMode mode) {
        // Setting the state to RESOURCES directly lets build() work from the given arrays.
        Playlist.Expander e = new Playlist.Expander("p", "P");
        e.state = Playlist.Expander.ExpanderState.RESOURCES;
        e.repeatMode = repeat;
        e.mode = mode;
        // Every playlist made here starts on the last of its three tracks, index 2.
        e.currentTrack = 2;
        // The third track is remote with an empty title. The type strings turn into track types,
        // which the store test checks as REMOTE.
        return e.setTracks(new String[] {"a.wav", "b.wav", "http://localhost/c"}, new String[] {"A", "B", ""},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "remote"}).build();
    }

    @Test
    public void repeatDecidesWhatComesAfterTheLastTrack() {
        Playlist off = three(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SEQUENTIAL);
        // With repeat off and the last track current, neither kind of advance moves on, and the
        // index stays 2.
        assertFalse(off.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertFalse(off.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // At index 0, previous also fails and the index stays put.
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = three(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SEQUENTIAL);
        // Repeating all tracks wraps both ways: from 2 forward to 0, and from 0 back to 2.
        assertTrue(all.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist one = three(Playlist.RepeatMode.ONE_TRACK, Playlist.PlaylistMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 when the track ends by itself, but a manual advance still moves
        // on to 2.
        assertTrue(one.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysTheShuffledOrder() {
        Playlist p = three(Playlist.RepeatMode.OFF, Playlist.PlaylistMode.SHUFFLE);
        // Shuffled order is c, a, b, and the current track is c, the first in that order. Indices
        // reported are list positions: advance gives a (0), then b (1), and stops at b because it
        // is last in shuffled order.
        p.shuffledItems = new ArrayList<>(Arrays.asList(p.items.get(2), p.items.get(0), p.items.get(1)));

        assertTrue(p.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertFalse("the last in shuffled order ends play", p.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void storeKeepsTheWholePlaylist() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Playlist p = three(Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistMode.SHUFFLE);
        // Every field gets a value that differs from the default, so a field the store drops would
        // fail the comparison.
        p.folder = "music";
        p.activityName = "x.Y";
        p.options = 3;
        p.version = 7;
        p.items.get(2).artist = "Someone";
        p.items.get(2).year = "2019";
        long before = System.currentTimeMillis();
        // Writes through the store in mode 0, which is private, to the same file name the app
        // uses.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.openFileOutput(FILE, 0)))) {
            new Playlist.PlaylistStore(p).write(out);
        }

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(c, FILE);
        Playlist q = new Playlist(store, c);

        // The timestamp is set when the store writes, so it cannot be earlier than just before the
        // write.
        assertTrue(store.timestamp >= before);
        assertEquals(Playlist.PlaylistStore.StoreState.DONE, store.state);
        // Compares the scalar fields as two lists, so one assertion reports any field that
        // differs.
        assertEquals(Arrays.asList(p.id, p.name, p.source, p.folder, p.activityName, p.mode, p.repeatMode, p.options, p.version),
                Arrays.asList(q.id, q.name, q.source, q.folder, q.activityName, q.mode, q.repeatMode, q.options, q.version));
        assertEquals(p.items, q.items);
        assertEquals(p.shuffledItems, q.shuffledItems);
        assertEquals(AudioItem.TrackType.REMOTE, q.getItem(2).type);
        // The current index of 2 survives the round trip.
        assertEquals(2, q.getCurrentIndex());
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void loadingWithoutAFileSaysSo() throws Exception {
        // Nothing has written the file in this test, so load throws instead of returning an empty
        // store.
        new Playlist.PlaylistStore().load(RuntimeEnvironment.getApplication(), FILE);
    }

    @Test
    public void expansionReadsRemoteTagsAndStopsWhenCancelled() {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost/c", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged C");
        // The remote track has no title in the array, so build() takes the title from the tag
        // registered for its URI.
        Playlist.Expander e = new Playlist.Expander("p", "P").setTracks(new String[] {"a.wav", "http://localhost/c"},
                new String[] {"A", ""}, new String[] {"", ""}, new String[] {"asset", "remote"});
        assertEquals("the title the array lacks", "Tagged C", e.build().getItem(1).title);

        Playlist.Expander cancelled = new Playlist.Expander("p", "P").setTracks(new String[] {"a.wav"},
                new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        // Cancelling before build makes build return null instead of a playlist.
        cancelled.cancel();
        assertNull(cancelled.build());
    }
}
