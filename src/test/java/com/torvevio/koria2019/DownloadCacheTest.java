/*
 * Robolectric tests for the track download cache. A StreamServer stub on port 8765 serves the
 * app's assets. Each test launches Audio526247 through Host and waits until the playlist holds the
 * remote track. It then long-presses that row and picks a context entry by menu group. The checks
 * cover AudioCacheService's items, the files on disk, the map saved to audio_cache.dat and the
 * download notification. The last two tests work on AudioCacheMap alone, checking its
 * serialisation and merge.
 */
package com.torvevio.koria2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import com.torvevio.koria2019.CacheItem.ItemStatus;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import stubs.StreamServer;

/** The track context menu's Download, Download and play, Cancel and Delete, and the cache map. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The playlist position used as the remote track. The download tests look it up by FILE_URI,
     * so this item is expected to carry that address unless a test replaces it.
     */
    private static final int TRACK = 2;
    /**
     * The stub serves this file from src/main/assets, so a download can be compared byte for byte
     * with tone_c.wav there.
     */
    private static final String FILE_URI = "http://localhost:8765/files/tone_c.wav";
    private static StreamServer server;
    private Host host;
    private ActivityController<Audio526247> controller;
    private Audio526247 activity;
    private AudioCacheService cache;

    /**
     * Starts the stub once for the whole class. After a BindException, server stays null, so the
     * instance already on the port is used but never stopped here.
     */
    @BeforeClass
    public static void serve() throws Exception {
        try {
            server = StreamServer.start(8765, Paths.get("src/main/assets"));
        } catch (BindException e) {
            // the stub is already running on its port
        }
    }

    @AfterClass
    public static void stopServing() {
        if (server != null) server.stop();
    }

    @Before
    public void launch() throws Exception {
        // Done before launch so the new activity does not pick up a map registered under this name
        // by an earlier test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // static, outlives a test
        host = new Host();
        controller = host.launch(Audio526247.class);
        activity = controller.get();
        // The playlist loads asynchronously. This polls every 20 ms and settles the Host each
        // time, and it fails after 100 tries if the playlist never holds more than TRACK items.
        for (int n = 0; playlist() == null || playlist().size() <= TRACK; n++) {
            assertTrue("no playlist", n < 100);
            Thread.sleep(20);
            host.settle();
        }
        // service() returns null unless the launch already started AudioCacheService, so later
        // calls on cache depend on that.
        cache = host.service(AudioCacheService.class);
    }

    private Playlist playlist() {
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /** Long-presses the remote track and chooses the entry of the group from its context menu. */
    private void menu(int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Advances main-looper time in 100 ms steps, up to 50 times, until the RecyclerView has
        // laid out a row at index TRACK.
        for (int n = 0; list.getChildCount() <= TRACK; n++) {
            assertTrue("the list does not show", n < 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The long-press shows the context menu as an AlertDialog whose list entries are the
        // MenuItems. They are matched by group id, not by position.
        assertTrue(list.getChildAt(TRACK).performLongClick());
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getItem(i);
            if (item.getGroupId() == group) {
                // Hands the item to the activity's handler directly, as tapping the entry would.
                activity.onContextItemSelected(item);
                return;
            }
        }
        fail("the track's menu has no entry of group " + group);
    }

    private String uri() {
        return playlist().getItem(TRACK).uri;
    }

    /**
     * Passes only if the NotificationManager holds no notification under the download id, meaning
     * no download notification is left showing.
     */
    private void assertNoForeground() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadStoresTheFileAndRecordsIt() throws Exception {
        // Group 12 is the Download entry.
        menu(12);
        host.settle();
        String path = cache.getFilePath(FILE_URI);
        // The trailing slash requires the file to lie inside the cache directory, not in a sibling
        // folder whose name merely starts the same way.
        assertTrue(path, path.startsWith(cache.cacheMap.getDirectory() + "/"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tone_c.wav")), Files.readAllBytes(Paths.get(path)));
        assertEquals(ItemStatus.DOWNLOADED, cache.getItem(FILE_URI).status);
        // Reading the map back from its file shows the entry was saved, not only held in memory.
        AudioCacheMap saved = AudioCacheLoader.load(activity, "audio_cache.dat");
        assertTrue(saved.isCached(FILE_URI));
        assertEquals(path, saved.getFilePath(FILE_URI));
        assertNoForeground();
    }

    @Test
    public void downloadAndPlayPlaysTheLocalFile() {
        // Group 11 is Download and play.
        menu(11);
        host.settle();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        // The player's data source must be the cached file path rather than FILE_URI, which shows
        // playback used the download.
        assertEquals(DataSource.toDataSource(cache.getFilePath(FILE_URI)), shadowOf(player).getDataSource());
    }

    /** Downloads the remote track from the stub's slow path and waits until it is running. */
    private void startSlowDownload() throws InterruptedException {
        // Overwrites the item's uri in the live playlist, so the cache keys below come from uri()
        // rather than FILE_URI.
        playlist().getItem(TRACK).uri = "http://localhost:8765/slow/tone_c.wav";
        menu(12);
        // Polls every 10 ms, idling the main looper, for up to 500 tries until the cache reports
        // DOWNLOADING. Cancel therefore arrives during a running download.
        for (int n = 0; cache.getItem(uri()).status != ItemStatus.DOWNLOADING; n++) {
            assertTrue("no download", n < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        startSlowDownload();
        // Group 13 is Cancel.
        menu(13);
        host.settle();
        // The path is still known after the cancel, so the test can check that neither the final
        // file nor its .part file is left behind.
        String path = cache.getFilePath(uri());
        assertEquals(ItemStatus.CANCELLED, cache.getItem(uri()).status);
        assertFalse(cache.isCached(uri()));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertNoForeground();
    }

    @Test
    public void aDownloadOfThePreviousCacheFileStillEndsWhenCancelled() throws Exception {
        startSlowDownload();
        menu(13);
        // Switches the service to another map after Cancel is sent but before it is processed. The
        // download started under the old map must still end and disappear from the current state.
        cache.setCurrentFile("other_cache.dat", false); // the cancel arrives after the switch
        host.settle();
        assertFalse(cache.isPendingDownload(uri()));
        assertFalse(cache.hasItem(uri()));
        assertNoForeground();
        // Resets the registration for the second name, since registrations outlive a test.
        AudioCacheService.registerCacheMap("other_cache.dat", null);
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsWrittenByTheNextSave() throws Exception {
        File file = activity.getFileStreamPath("audio_cache.dat");
        // Deleting the file first means its appearance shows that the background save has reached
        // the disk.
        file.delete();
        cache.save("audio_cache.dat");
        shadowOf(Looper.getMainLooper()).idle(); // the saver writes on its own thread
        for (int n = 0; !file.exists(); n++) {
            assertTrue("no save", n < 500);
            Thread.sleep(10);
        }
        // A short wait after the file appears puts the change below in the window before the
        // saver's completion reaches the service.
        Thread.sleep(5);
        cache.setItemStatus(FILE_URI, ItemStatus.PAUSED); // before the service hears the save ended
        host.settle();
        controller.pause().stop();
        activity.stopService(new Intent(activity, AudioCacheService.class)); // saves what changed as it ends
        host.settle();
        // PAUSED can only be on disk if the save made when the service stopped wrote the change
        // that came during the first save.
        assertEquals(ItemStatus.PAUSED, AudioCacheLoader.load(activity, "audio_cache.dat").getStatus(FILE_URI));
    }

    @Test
    public void deleteRemovesTheFile() {
        menu(12);
        host.settle();
        File file = new File(cache.getFilePath(FILE_URI));
        assertTrue(file.exists());
        // Group 19 is Delete.
        menu(19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(FILE_URI));
    }

    @Test
    public void theNextStartKeepsAnExistingDownloadAndDropsAMissingOne() {
        // Marks external storage as mounted for the restart checks below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menu(12);
        host.settle();
        // A restart with the file still present keeps the entry. After the file is deleted, the
        // next restart drops it.
        restart();
        assertTrue(cache.isCached(FILE_URI));

        assertTrue(new File(cache.getFilePath(FILE_URI)).delete());
        restart();
        assertFalse(cache.isCached(FILE_URI));
    }

    private void restart() {
        // Stops the activity and starts it again, settling after each half, so its full stop and
        // start paths run.
        controller.pause().stop();
        host.settle();
        controller.restart().resume();
        host.settle();
    }

    @Test
    public void downloadWithoutNetworkIsRefused() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection. The download must be refused before
        // any cache item or foreground notification exists.
        shadowOf(cm).setActiveNetworkInfo(null);
        menu(12);
        host.settle();
        assertFalse(cache.hasItem(FILE_URI));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerIsRefused() {
        // The stub's /html path answers with a page instead of audio. The download must end as
        // ERROR with no cached entry, no file and no notification.
        playlist().getItem(TRACK).uri = "http://localhost:8765/html";
        menu(12);
        host.settle();
        assertEquals(ItemStatus.ERROR, cache.getItem(uri()).status);
        assertFalse(cache.isCached(uri()));
        assertFalse(new File(cache.getFilePath(uri())).exists());
        assertNoForeground();
    }

    @Test
    public void mapSurvivesWriteAndRead() throws Exception {
        // x gets a path, availability, DOWNLOADED and progress 42, while y only gets QUEUED. After
        // the round trip only x counts as cached, and every field must survive.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath("http://a/x.mp3", "/d/x.mp3");
        map.setAvailable("http://a/x.mp3", true);
        map.setStatus("http://a/x.mp3", ItemStatus.DOWNLOADED);
        map.setProgress("http://a/x.mp3", 42);
        map.setStatus("http://a/y.mp3", ItemStatus.QUEUED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(new DataOutputStream(bytes));
        AudioCacheMap read = new AudioCacheMap(null);
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(read.isCached("http://a/x.mp3"));
        assertEquals("/d/x.mp3", read.getFilePath("http://a/x.mp3"));
        assertEquals(ItemStatus.DOWNLOADED, read.getStatus("http://a/x.mp3"));
        assertEquals(42, read.getItem("http://a/x.mp3").progress);
        assertEquals(ItemStatus.QUEUED, read.getStatus("http://a/y.mp3"));
        assertFalse(read.isCached("http://a/y.mp3"));
    }

    @Test
    public void mergeTakesNewerEntriesButKeepsDownloadedFiles() {
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setFilePath("k1", "/d/1.mp3");
        loaded.setAvailable("k1", true);
        loaded.setStatus("k2", ItemStatus.DOWNLOADED);
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus("k1", ItemStatus.PLAYING);
        current.setStatus("k2", ItemStatus.QUEUED);
        current.setStatus("k3", ItemStatus.CANCELLED);
        // k1 keeps its file even though current has it PLAYING. k2's DOWNLOADED status, which has
        // no file, gives way to current's QUEUED. k3, known only to current, is added as
        // CANCELLED.
        loaded.mergeFrom(current);
        assertTrue(loaded.isCached("k1"));
        assertEquals("/d/1.mp3", loaded.getFilePath("k1"));
        assertEquals(ItemStatus.QUEUED, loaded.getStatus("k2"));
        assertEquals(ItemStatus.CANCELLED, loaded.getStatus("k3"));
    }
}
